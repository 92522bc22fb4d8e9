package dev.evrevik.inkwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The mod's start: registries, capabilities and common setup on the server side, and the client start. */
class StartTest {

	@Test
	void modStartRegistersContentAndAttachesCapabilities() {
		Launcher.Game game = Play.game();
		// Common setup ran its consistency checks (Separation, Semblance, FigureVfx...) without throwing, or boot failed.
		assertEquals(new ResourceLocation("inkwright", "the_notation"),
				BuiltInRegistries.f_257033_.m_7981_(ModItems.THE_NOTATION.get()));
		assertNotNull(ModBlocks.MEDITATION_MAT.get());
		assertTrue(ModSpells.all().size() > 400, "figures registered: " + ModSpells.all().size());
		assertTrue(game.player.getCapability(WeftCapability.WEFT).isPresent(), "the player carries weft");
	}

	@Test
	void clientStartOpensTheWorldWithTheModsKeysAndSkies() {
		Launcher.Game game = Play.game();
		assertNotNull(game.client.f_91074_, "the client has its local player");
		assertTrue(game.clientCommands.getRoot().getChild("inkmark") != null, "client commands registered");
		assertTrue(KeyMapping.all().stream().anyMatch(k -> k.name().equals("key.inkwright.cast_crest")), "the mod's keys registered");
		assertTrue(game.dimensionEffects.containsKey(new ResourceLocation("inkwright", "college_ashfall")), "the campus skies registered");
		assertTrue(game.dimensionEffects.containsKey(new ResourceLocation("inkwright", "truth")), "the Truth's sky registered");
	}
}
