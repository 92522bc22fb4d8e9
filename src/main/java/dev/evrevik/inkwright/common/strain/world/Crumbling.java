package dev.evrevik.inkwright.common.strain.world;

import dev.evrevik.inkwright.common.particle.MoteOptions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The crumbling rung. The ground shivers around the player, and loose ground - land with free air beneath
 * it - is detached into falling entities, up to the shared budget. A block that is not allowed to be touched
 * simply survives.
 */
final class Crumbling {
    private static final int SAMPLES = 32;
    private static final int VERTICAL_REACH = 12;

    /** The colour of the torn earth motes. */
    private static final int DUST_COLOR = -6383732;
    /** Glyph motes rising from the torn ground at full strain. */
    private static final int SHAKE_MOTES = 10;

    private Crumbling() {
    }

    static void run(ServerLevel level, ServerPlayer player, int radius, float strain, Budget budget) {
        shake(level, player, radius, strain);
        crumble(level, player, player.m_20183_(), radius, VERTICAL_REACH, SAMPLES, budget);
    }

    /**
     * Shake the loose ground near {@code centre} into free tumbling: topple grounded blocks with air beneath
     * them, up to the shared budget. Returns how many fell.
     */
    static int crumble(ServerLevel level, ServerPlayer player, BlockPos centre, int radius,
                       int verticalReach, int samples, Budget budget) {
        RandomSource random = level.f_46441_;
        int fell = 0;
        // The fall budget may already be partly spent by earlier work in the same pass, and it is
        // rechecked every sample so the loop stops as soon as it runs out.
        for (int i = 0; i < samples && !budget.fallingSpent(); i++) {
            // Offsets fall in [-radius, radius] and [-verticalReach, verticalReach]. Radius 20
            // with reach 12 samples a 41 by 41 square, 25 blocks tall.
            BlockPos pos = centre.m_7918_(
                    random.m_188503_(radius * 2 + 1) - radius,
                    random.m_188503_(verticalReach * 2 + 1) - verticalReach,
                    random.m_188503_(radius * 2 + 1) - radius);
            // Skips the two lowest rows and everything from the top limit up, so the block beneath
            // a candidate is always inside the build range for the air test.
            if (pos.m_123342_() <= level.m_141937_() + 1 || pos.m_123342_() >= level.m_151558_()) {
                continue;
            }
            if (!Breaking.loaded(level, pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            // Only loose ground gives way: a ground block with air directly beneath it.
            if (!Breaking.isGround(state) || !level.m_8055_(pos.m_7495_()).m_60795_()) {
                continue;
            }
            // A refusal by policy or budget just skips the block. A block 5 east of centre gets an
            // x shove of 0.02, and from 15 out the shove is pinned at 0.06.
            FallingBlockEntity fall = Breaking.topple(level, player, pos, budget);
            if (fall == null) {
                continue;
            }
            // Shrug them outward on a faint per-block tilt, so they scatter as they fall.
            fall.m_20334_(
                    Mth.m_14008_((pos.m_123341_() - centre.m_123341_()) * 0.004, -0.06, 0.06),
                    0.0,
                    Mth.m_14008_((pos.m_123343_() - centre.m_123343_()) * 0.004, -0.06, 0.06));
            level.m_8767_(new MoteOptions(DUST_COLOR, 0.7f, 4, 50, 2),
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    3, 0.3, 0.3, 0.3, 0.01);
            fell++;
        }
        // The sound plays once per call, and only when something fell.
        if (fell > 0) {
            level.m_5594_(null, centre, SoundEvents.f_12442_, SoundSource.BLOCKS,
                    1.5f, 0.35f + level.f_46441_.m_188501_() * 0.1f);
        }
        return fell;
    }

    /** The omen before anything tears: the ground shivers around the player. */
    private static void shake(ServerLevel level, ServerPlayer player, int radius, float strain) {
        // Radius 20 spreads the motes 9 blocks each way.
        double spread = radius * 0.45;
        // There are never fewer than two motes. Strain 0 gives 2, 0.5 gives 5, and 1 or more gives
        // 10.
        int motes = Math.max(2, Math.round(SHAKE_MOTES * Mth.m_14036_(strain, 0f, 1f)));
        level.m_8767_(new MoteOptions(DUST_COLOR, 0.8f, 4, 80, 2),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                motes, spread, 2.5, spread, 0.006);
        level.m_8767_(new MoteOptions(DUST_COLOR, 1.1f, 4, 90, 8),
                player.m_20185_(), player.m_20186_() + 1.8, player.m_20189_(),
                2, spread * 0.6, 1.0, spread * 0.6, 0.0);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144108_, SoundSource.BLOCKS, 1.2f, 0.3f);
    }
}
