package dev.evrevik.inkwright.common.strain.world;

import dev.evrevik.inkwright.common.particle.MoteOptions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The tree-felling rung. A real tree falls as one piece: each connected log detaches into a falling block.
 *
 * <p>Aimed with {@code MOTION_BLOCKING}, stepping down from the top of the column until a log is found. Each
 * topple is a falling block seeded with a gentle sideways shove in one drift direction, growing toward the
 * treetop, so the whole tree leans the same way as it goes down.
 */
final class Felling {
    private static final int SAMPLES = 8;
    /** How far below the surface to look for the trunk. */
    private static final int TRUNK_SEARCH_DEPTH = 24;
    /** Below this many logs it is a bush or a stump, not a tree. */
    private static final int MIN_TRUNK_LOGS = 4;
    /** The most logs gathered from one tree. */
    private static final int MAX_LOGS_PER_TREE = 20;
    /** The cap on the trunk scan. */
    private static final int MAX_TRUNK_SCAN = 256;
    /** How far out from the trunk's anchor column a connected block may be, so a branch cannot chain forever. */
    private static final int TRUNK_SPREAD = 2;
    /** How far above the trunk base a connected block may sit. */
    private static final int TRUNK_REACH = 24;
    /** Each log is shoved at most its height above the base times this, capped at {@link #TOPPLE_MAX}. */
    private static final double TOPPLE_PER_BLOCK = 0.020;
    private static final double TOPPLE_MAX = 0.35;

    private Felling() {
    }

    static void run(ServerLevel level, ServerPlayer player, int radius, int maxTrees, Budget budget) {
        int felled = 0;
        // Only trees that actually fell count toward maxTrees, so empty or refused samples do not
        // use it up. There are at most SAMPLES tries per pass.
        for (int i = 0; i < SAMPLES && felled < maxTrees; i++) {
            // With no fall units left no tree can topple, so the remaining samples are skipped.
            if (budget.fallingSpent()) {
                return;
            }
            BlockPos base = findTrunkBase(level, player, radius);
            if (base != null && fell(level, player, base, budget)) {
                felled++;
            }
        }
    }

    /**
     * The lowest log of a trunk near the player, or {@code null} when the sampled column holds no log near
     * its top. The motion-blocking top is where the search starts; it steps down until it meets a log.
     */
    private static BlockPos findTrunkBase(ServerLevel level, ServerPlayer player, int radius) {
        RandomSource random = level.f_46441_;
        BlockPos centre = player.m_20183_();
        int dx = random.m_188503_(radius * 2 + 1) - radius;
        int dz = random.m_188503_(radius * 2 + 1) - radius;
        BlockPos column = centre.m_7918_(dx, 0, dz);
        if (!Breaking.loaded(level, column)) {
            return null;
        }
        // The first step down happens before the first read, so the block at the heightmap
        // position itself is never tested, only the 24 below it.
        BlockPos.MutableBlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING, column).m_122032_();
        for (int i = 0; i < TRUNK_SEARCH_DEPTH; i++) {
            pos.m_122173_(Direction.DOWN);
            // Reaching the minimum build height ends the search with no trunk.
            if (pos.m_123342_() <= level.m_141937_()) {
                return null;
            }
            if (Breaking.isLog(level.m_8055_(pos))) {
                // Walk to the bottom log.
                while (pos.m_123342_() > level.m_141937_() && Breaking.isLog(level.m_8055_(pos.m_7495_()))) {
                    pos.m_122173_(Direction.DOWN);
                }
                return pos.m_7949_();
            }
        }
        return null;
    }

    private static boolean fell(ServerLevel level, ServerPlayer player, BlockPos base, Budget budget) {
        // A real tree stands on ground; a trunk without ground under its base is not felled.
        if (!Breaking.isGround(level.m_8055_(base.m_7495_()))) {
            return false;
        }
        List<BlockPos> trunk = new ArrayList<>();
        // gather clears the list when it rejects, so a false here leaves trunk empty.
        if (!gather(level, base, trunk)) {
            return false;
        }
        // The whole trunk must fit the budget or none of it falls. At most 20 logs against 24
        // units means one tree always fits a fresh budget, but a second tree in the same pass may
        // not.
        if (!budget.affords(trunk.size())) {
            return false;
        }
        // One drift direction for the whole tree: every log leans the same way, with the tilt growing with
        // height so the crown carries the fall.
        RandomSource random = level.f_46441_;
        double dir = random.m_188500_() * Math.PI * 2.0;
        double dirX = Math.cos(dir);
        double dirZ = Math.sin(dir);
        int fell = 0;
        for (BlockPos pos : trunk) {
            // A log refused on its own stays put while the rest still fall, so a protected log can
            // leave part of the trunk standing.
            FallingBlockEntity fall = Breaking.topple(level, player, pos, budget);
            if (fall == null) {
                continue;
            }
            // The base log gets no sideways shove, a log 10 up gets 0.2, and from 18 up the shove
            // is pinned at 0.35.
            double tilt = Math.min(TOPPLE_MAX, (pos.m_123342_() - base.m_123342_()) * TOPPLE_PER_BLOCK);
            fall.m_20334_(dirX * tilt, 0.02, dirZ * tilt);
            fell++;
        }
        // If every log was refused, the tree does not count as felled, so run keeps sampling.
        if (fell == 0) {
            return false;
        }
        groan(level, base, fell);
        return true;
    }

    /**
     * Collect the connected run of logs above {@code base}, lowest first. A tree needs leaves, so a gather
     * that touched none is a stray log, not a tree, and is rejected.
     */
    private static boolean gather(ServerLevel level, BlockPos base, List<BlockPos> out) {
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(base);
        seen.add(base);
        boolean hasLeaves = false;
        int scanned = 0;
        // This is a breadth-first search from the base over the six face neighbours, so diagonal
        // logs are not joined. It stops at 20 logs, leaving the rest of a bigger tree standing.
        while (!queue.isEmpty() && scanned < MAX_TRUNK_SCAN && out.size() < MAX_LOGS_PER_TREE) {
            BlockPos pos = queue.poll();
            scanned++;
            out.add(pos);
            for (Direction d : Direction.values()) {
                BlockPos next = pos.m_121945_(d);
                if (seen.contains(next)) {
                    continue;
                }
                // Keeps the gather to a 5 by 5 footprint around the base column.
                if (Math.abs(next.m_123341_() - base.m_123341_()) > TRUNK_SPREAD
                        || Math.abs(next.m_123343_() - base.m_123343_()) > TRUNK_SPREAD) {
                    continue;
                }
                // A connected block is never below the base and never more than 24 above it.
                if (next.m_123342_() < base.m_123342_() || next.m_123342_() - base.m_123342_() > TRUNK_REACH) {
                    continue;
                }
                // Only blocks in loaded chunks are read.
                if (!Breaking.loaded(level, next)) {
                    continue;
                }
                BlockState state = level.m_8055_(next);
                // Leaves are marked seen but never queued, so they prove a tree without extending
                // the search, and each leaf is counted once.
                if (Breaking.isLeaves(state)) {
                    hasLeaves = true;
                    seen.add(next);
                } else if (Breaking.isLog(state)) {
                    seen.add(next);
                    queue.add(next);
                }
            }
        }
        // A gather with fewer than 4 logs, or with no leaf touched, is rejected and the list is
        // emptied.
        if (!hasLeaves || out.size() < MIN_TRUNK_LOGS) {
            out.clear();
            return false;
        }
        // Topple the lowest logs first.
        out.sort((a, b) -> Integer.compare(a.m_123342_(), b.m_123342_()));
        return true;
    }

    /** The sound and dust of the tree going. */
    private static void groan(ServerLevel level, BlockPos base, int blocks) {
        level.m_5594_(null, base, SoundEvents.f_12630_, SoundSource.BLOCKS,
                1.4f, 0.4f + level.f_46441_.m_188501_() * 0.1f);
        // The mote count tracks the logs felled, kept within 4 to 12. Two logs give 4 and 20 logs
        // give 12.
        int motes = Mth.m_14045_(blocks, 4, 12);
        level.m_8767_(new MoteOptions(-7570850, 0.8f, 4, 60, 2),
                base.m_123341_() + 0.5, base.m_123342_() + 0.5, base.m_123343_() + 0.5,
                motes, 0.8, 0.4, 0.8, 0.01);
    }
}
