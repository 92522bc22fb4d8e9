package dev.evrevik.inkwright.common.strain.world;

import dev.evrevik.inkwright.common.strain.Strain;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The world-altering rungs. While a player's strain is high enough, the land around them degrades, by rung:
 * fracture sinks fallow ground cover and sheds leaves, split fells trees, rupture crumbles loose ground, and
 * the undoing widens all of them. Every change goes through one per-pass budget and the guarded break.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class StrainWorld {

    // The rungs at which each kind of degradation begins.
    private static final int RUNG_FRACTURE = 2;
    private static final int RUNG_SPLIT = 3;
    private static final int RUNG_RUPTURE = 4;
    private static final int RUNG_UNDOING = 5;

    /** The ambient fracture cadence. */
    private static final int AMBIENT_INTERVAL_TICKS = 20;
    /** The cadence of the heavier structural rungs. */
    private static final int STRUCTURE_INTERVAL_TICKS = 60;

    /** The fracture rung's reach. */
    private static final int FRACTURE_RADIUS = 12;

    /** The split rung's reach. */
    private static final int SPLIT_RADIUS = 16;

    /** The rupture rung's reach. */
    private static final int RUPTURE_RADIUS = 20;
    /** The worst of it. */
    private static final int UNDOING_RADIUS = 32;

    /** The split rung fells one tree per pass; the undoing fells two. */
    private static final int TREES_PER_PASS = 1;
    private static final int TREES_PER_PASS_UNDOING = 2;

    private StrainWorld() {
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Spectators and dead players change nothing.
        if (!(player.m_9236_() instanceof ServerLevel level) || player.m_5833_() || !player.m_6084_()) {
            return;
        }

        // Below the fracture rung nothing in the world changes.
        int rung = Strain.rungOf(player);
        if (rung < RUNG_FRACTURE) {
            return;
        }

        // Because 60 is a multiple of 20, every structural tick is also an ambient tick. Ticks 20
        // and 40 run fracture alone, while tick 60 runs every rung the player has reached.
        boolean structural = player.f_19797_ % STRUCTURE_INTERVAL_TICKS == 0;
        boolean ambient = player.f_19797_ % AMBIENT_INTERVAL_TICKS == 0;
        if (!ambient && !structural) {
            return;
        }

        float strain = Strain.valueOf(player);
        // At the undoing rung every rung's radius widens to 32 and felling takes two trees.
        boolean undoing = rung >= RUNG_UNDOING;

        // One budget serves each player's pass, in order. Fracture spends breaks, then felling and
        // crumbling draw on the same fall units, with felling first.
        Budget budget = new Budget();

        if (ambient) {
            Fracture.run(level, player, undoing ? UNDOING_RADIUS : FRACTURE_RADIUS, strain, budget);
        }

        // The heavier rungs run only on the structural cadence.
        if (!structural) {
            return;
        }

        if (rung >= RUNG_SPLIT) {
            int radius = undoing ? UNDOING_RADIUS : SPLIT_RADIUS;
            Felling.run(level, player, radius, undoing ? TREES_PER_PASS_UNDOING : TREES_PER_PASS, budget);
        }

        if (rung >= RUNG_RUPTURE) {
            int radius = undoing ? UNDOING_RADIUS : RUPTURE_RADIUS;
            Crumbling.run(level, player, radius, strain, budget);
        }
    }

}
