package dev.evrevik.inkwright.common.strain.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Leaves an area scoured and crumbling. It reuses the same actions as the strain rungs ({@link Crumbling}
 * topples loose ground, {@link Breaking} deletes cover), so the same guarded break decides every change.
 */
public final class Wreckage {
    private static final int SAMPLES = 14;
    private static final int VERTICAL_REACH = 4;

    private Wreckage() {
    }

    /**
     * Shake the {@code radius} around {@code centre}: crumble the loose ground first, then strip exposed
     * cover, all under one attributed budget. {@code attribution} is the player the changes are made as, so
     * any protection decides exactly as it would for that player's own move; without one nothing happens.
     */
    public static void scour(ServerLevel level, @Nullable ServerPlayer attribution, BlockPos centre, int radius) {
        // Without a player to act as, no change is made, since every check runs as that player.
        if (attribution == null) {
            return;
        }
        // One budget covers both steps, but crumbling spends falls and cover stripping spends
        // breaks, so neither can exhaust the other.
        Budget budget = new Budget();
        // A reach of 4 keeps the crumble within 4 blocks above or below centre, tighter than the
        // rupture rung's 12.
        Crumbling.crumble(level, attribution, centre, radius, VERTICAL_REACH, SAMPLES, budget);
        shedCover(level, attribution, centre, radius, budget);
    }

    /** Strip a little of the canopy and ground cover, so the scoured patch actually reads as scoured. */
    private static void shedCover(ServerLevel level, ServerPlayer attribution, BlockPos centre, int radius, Budget budget) {
        RandomSource random = level.f_46441_;
        // Up to 14 columns are sampled, but at most 8 blocks are removed because of the break cap.
        for (int i = 0; i < SAMPLES; i++) {
            BlockPos column = centre.m_7918_(
                    random.m_188503_(radius * 2 + 1) - radius, 0,
                    random.m_188503_(radius * 2 + 1) - radius);
            if (!Breaking.loaded(level, column)) {
                continue;
            }
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING, column);
            BlockState surface = level.m_8055_(top);
            if (Breaking.isGroundcover(surface)) {
                Breaking.crumbleAway(level, attribution, top, budget);
            } else {
                // Leaves just under the surface block are deleted in place rather than toppled.
                BlockState upper = level.m_8055_(top.m_7495_());
                if (Breaking.isLeaves(upper)) {
                    Breaking.crumbleAway(level, attribution, top.m_7495_(), budget);
                }
            }
        }
    }
}
