package dev.evrevik.inkwright.common.strain.world;

import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The light end of the unbinding. Ground cover standing on fallow ground sinks away ({@link Sinking}),
 * leaves over open columns shed particles, and dust sifts around the player.
 */
final class Fracture {
    /** Surface columns sampled each pass. */
    private static final int SAMPLES = 10;

    /** The colour of the dust motes. */
    private static final int DUST_COLOR = -6056316;
    /** Dust motes around the player at full strain. */
    private static final int DUST_MOTES = 6;
    private static final int DUST_LIFE = 70;

    private Fracture() {
    }

    static void run(ServerLevel level, ServerPlayer player, int radius, float strain, Budget budget) {
        dust(level, player, radius, strain);

        RandomSource random = level.f_46441_;
        BlockPos centre = player.m_20183_();
        // Ten columns per pass, each anywhere in the square of side 2 * radius + 1.
        for (int i = 0; i < SAMPLES; i++) {
            int dx = random.m_188503_(radius * 2 + 1) - radius;
            int dz = random.m_188503_(radius * 2 + 1) - radius;
            BlockPos column = centre.m_7918_(dx, 0, dz);
            if (!Breaking.loaded(level, column)) {
                continue;
            }
            // Only the block at the heightmap position and the one under it are read, never
            // anything deeper.
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING, column);
            BlockState atTop = level.m_8055_(top);
            if (Breaking.isGroundcover(atTop)) {
                // Ground cover on fallow ground sinks away.
                if (depleted(level, top)) {
                    // Sinking spends the break budget, not the fall budget, so it never starves
                    // the felling and crumbling that run later in the same pass.
                    Sinking.sink(level, player, top, budget);
                }
            } else {
                // Leaves just below the column's top shed particles.
                BlockPos leaf = top.m_7495_();
                BlockState below = level.m_8055_(leaf);
                if (Breaking.isLeaves(below)) {
                    // Shedding changes nothing in the world and costs no budget.
                    shed(level, leaf, below);
                }
            }
        }
    }

    /** Whether this chunk has a weft record and it reports the ground as fallow. */
    private static boolean depleted(ServerLevel level, BlockPos pos) {
        ChunkWeft record = ChunkWeftCapability.at(level, pos);
        // A chunk with no weft record is never fallow, so nothing sinks there.
        return record != null && record.isFallow(level.m_46467_());
    }

    /** Leaf particles drifting down from the block; the block itself stays. */
    private static void shed(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                pos.m_123341_() + 0.5, pos.m_123342_() - 0.1, pos.m_123343_() + 0.5,
                4, 0.35, 0.05, 0.35, 0.0);
    }

    /** Dust motes around the player; the count climbs with strain. */
    private static void dust(ServerLevel level, ServerPlayer player, int radius, float strain) {
        // There is always at least one mote. Strain 0 gives 1, 0.5 gives 3, and 1 or more gives 6.
        int motes = Math.max(1, Math.round(DUST_MOTES * Mth.m_14036_(strain, 0f, 1f)));
        double spread = radius * 0.4;
        level.m_8767_(new MoteOptions(DUST_COLOR, 0.6f, 4, DUST_LIFE, 2),
                player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(),
                motes, spread, 1.5, spread, 0.004);
    }
}
