/*
 * Checks that the booted game came up with the mod's content. The server side must have its
 * registered item, block and figures and the player's weft capability. The client side must have
 * its local player, client commands, key mappings, dimension skies and shaders. Every test uses
 * the one game that Play.game() returns, and the last test runs the impact-frame command and
 * clears the effects afterwards.
 */
package dev.evrevik.inkwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.client.render.AuraRimMaterial;
import dev.evrevik.inkwright.client.render.Bloom;
import dev.evrevik.inkwright.client.render.InkwrightShaders;
import dev.evrevik.inkwright.client.render.light.LightPass;
import dev.evrevik.inkwright.client.render.serpent.SerpentAssets;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.lang.reflect.Field;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.ShaderInstance;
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
		// The bound is loose: any count above 400 passes, and on failure the message shows the
		// actual count.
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

	@Test
	void clientStartLoadsTheShadersAndLooksAndAnImpactFrameDrawsThroughTheScreenPass() throws ReflectiveOperationException {
		Launcher.Game game = Play.game();
		// The shader fields are static and not public, so shaderIn reads each by reflection; a
		// null field means that pass did not load.
		for (String pass : new String[] {"plain", "add", "screen"}) assertNotNull(shaderIn(Bloom.class, pass), "the glow pass's " + pass);
		assertNotNull(shaderIn(LightPass.Shader.class, "instance"), "the world light");
		assertNotNull(InkwrightShaders.distort(), "the distortion");
		assertTrue(InkwrightShaders.throughReady(), "the see-through pair");
		assertTrue(InkwrightShaders.softReady(), "the soft pair");
		assertNotNull(InkwrightShaders.moteCover(), "the covering particles");
		assertNotNull(InkwrightShaders.bodyShell(), "the body shell");
		assertNotNull(InkwrightShaders.groundDecal(), "the ground decal");
		assertNotNull(SerpentAssets.model(), "the magma serpent's look");
		assertTrue(AuraRimMaterial.ready(), "the aura shell's skin");

		ShaderInstance screen = InkwrightShaders.screen();
		// Mode is set to 0 first, so reading 17 afterwards can only come from a draw during the
		// tick below and not from an earlier one.
		screen.m_173348_("Mode").m_5985_(0);
		assertTrue(Play.run("/inkwright vfx hit quake").startsWith("Impact frame: quake"));
		// One tick is run so the impact frame gets its draw before Mode is read back.
		game.tick(1);
		// Mode 17 is set only by the impact frame's pass, just before it draws its quad.
		assertEquals(17, screen.m_173348_("Mode").floats()[0], "the impact frame drew through the screen pass");
		// Clears the effect so it does not carry into other tests that share the game.
		Play.run("/inkwright vfx clear");
	}

	/**
	 * Reads a static field by name whatever its access; get(null) works only for static fields,
	 * and a wrong name throws NoSuchFieldException.
	 */
	private static Object shaderIn(Class<?> owner, String name) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
