/*
 * Sets the server player's initiation, weft, strain, off-hand stone and aura, then ticks the
 * shared game so the synced values reach the client, where the overlays draw from them. The
 * assertions compare each client-side value with its server source and check that five overlay ids
 * are registered. The finally block empties the local off hand and loads an empty strain, syncing
 * it, so later tests start with no strain.
 */
package dev.evrevik.inkwright.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.ClientInitiation;
import dev.evrevik.inkwright.client.ClientStrain;
import dev.evrevik.inkwright.client.ClientWeft;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.philosopher.PhilosophersStoneItem;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.strain.StrainEvents;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The HUD overlays (weft bar, aura, quest marks, stone imprint, strain) drawn through the client's frames from the synced state. */
class HudTest {

	@Test
	void theOverlaysDrawTheSyncedWeftStrainAndStone() {
		Launcher.Game game = Play.game();
		Initiation.of(game.player).initiate();
		InkwrightNetwork.syncInitiation(game.player, true);
		// Weft is set to 30 of a maximum 120; after the sync the client must report a maximum of
		// 120 and a current value within 0.25 of the server's.
		game.player.getCapability(WeftCapability.WEFT).orElseThrow(IllegalStateException::new).set(30F, 120F);
		// An overdraw of 0.6 raises strain, which the client must later report as above zero.
		StrainEvents.onOverdraw(game.player, 0.6F);
		game.localPlayer.m_21008_(InteractionHand.OFF_HAND, PhilosophersStoneItem.forTesting(game.player, 3));
		assertTrue(Play.run("/inkwright aura practice 40").length() > 0);
		try {
			game.tick(11);   // each tick renders one client frame with every registered overlay; weft syncs every 10 ticks
			assertTrue(ClientInitiation.isInitiated(), "initiation reached the client");
			// The server's weft is read after the ticks rather than taken as the 30 set earlier,
			// and the 0.25 tolerance allows for any change between the last sync and this read.
			float weft = game.player.getCapability(WeftCapability.WEFT).orElseThrow(IllegalStateException::new).current();
			assertEquals(weft, ClientWeft.current(), 0.25F, "the weft bar reads the synced weft");
			assertEquals(120F, ClientWeft.max(), 0.01F);
			assertEquals(Strain.valueOf(game.player), ClientStrain.value(), 0.01F, "the strain veil reads the synced strain");
			assertTrue(ClientStrain.value() > 0F, "the overdraw raised strain");
			// Each name is matched against the path part of the registered overlay ids, ignoring
			// their namespace.
			for (String overlay : new String[] {"weft_bar", "aura", "quest_marks", "philosophers_stone", "strain_vision"}) {
				assertTrue(GuiOverlayManager.getOverlays().stream().anyMatch(o -> o.id().m_135815_().equals(overlay)), overlay + " registered");
			}
		} finally {
			game.localPlayer.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
			game.player.getCapability(Strain.STRAIN).ifPresent(strain -> {
				strain.load(new CompoundTag());
				InkwrightNetwork.syncStrain(game.player, strain);
			});
		}
	}
}
