package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.book.OrientedFigures;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A traced figure that, once its beat has passed, carves the drawn strokes into the blocks it faces, at the size
 * they were drawn, a limited number of blocks per tick. When every cell is done it sends a shockwave and removes
 * itself.
 */
public class IntaglioEntity extends TracedFigureEntity {

    /** Most cells a single carve may rasterise. */
    public static final int CUT_CAP = 200;

    /** Blocks removed per tick at most. */
    public static final int CUT_PER_TICK = 20;

    /** Half the carved wall's thickness along its normal. */
    private static final double HALF_THICK = 0.6;

    private int beat = 40;              // ticks before the carving begins

    /** The rasterised cells to cut, in walk order; null until staged. */
    private List<int[]> cells;
    private int cursor;
    private Vec3 cutRight, cutUp;       // the wall's in-plane axes

    public IntaglioEntity(EntityType<? extends IntaglioEntity> type, Level level) {
        super(type, level);
    }

    public void setBeat(int ticks) {
        beat = Math.max(1, ticks);
    }

    public int beat() {
        return beat;
    }

    /** Whether the carving has begun. */
    public boolean cutting() {
        return age() >= beat;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || m_213877_()) {
            return;
        }
        if (age() < beat || !(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // cells and cursor aren't saved, so after a reload staging runs again from the first cell.
        // Cells already cut are air and get skipped without using the budget.
        boolean first = cells == null;
        if (first) {
            stage(server);          // staging plays its own sound, so the cut sound is skipped this tick
        }
        int budget = CUT_PER_TICK;
        boolean cut = false;
        // Skipped cells cost nothing, so one tick may walk the whole list, which is bounded by
        // CUT_CAP.
        while (budget > 0 && cursor < cells.size()) {
            int[] at = cells.get(cursor++);
            // Adding 0.5 samples the centre of each grid cell in the wall plane, measured from the
            // entity's position.
            Vec3 along = m_20182_().m_82549_(cutRight.m_82490_(at[0] + 0.5)).m_82549_(cutUp.m_82490_(at[1] + 0.5));
            BlockPos pos = BlockPos.m_274446_(along);
            var state = server.m_8055_(pos);
            if (!carvable(server, pos, state)) continue;          // skipped cells don't use the budget
            server.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            budget--;
            cut = true;
        }
        if (cut && !first) {
            server.m_5594_(null, m_20183_(), SoundEvents.f_144108_,
                    SoundSource.PLAYERS, 0.9F, 0.7F);
        }
        // This is also true on the staging tick when the list is empty or nothing was carvable, so
        // the shockwave and removal can follow the fracture at once.
        if (cursor >= cells.size()) {
            try (Sfx.As as = Sfx.as(OrientedFigures.INTAGLIO)) {
                Sfx.shockwave(server, m_20182_(), normal(), extent() * 0.8, colorARGB());
            }
            m_146870_();
        }
    }

    private void stage(ServerLevel server) {
        float[] look = lookDirection(m_146908_(), m_146909_());
        Vec3 out = new Vec3(look[0], look[1], look[2]);
        // horizontal axis across the facing; falls back to +X when looking straight up or down
        Vec3 right = out.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        cutRight = right;
        // right is horizontal and of unit length. Crossing it with the facing gives the in-plane
        // up axis, perpendicular to both.
        cutUp = right.m_82537_(out);
        cells = rasterise(strokes(), extent(), CUT_CAP).cells();
        cursor = 0;
        try (Sfx.As as = Sfx.as(OrientedFigures.INTAGLIO)) {
            Sfx.fracture(server, m_20182_(), normal(), extent() * 0.6, colorARGB(), Sfx.Voice.SPEAK);
        }
    }

    /** Out of the wall, opposite the look direction. */
    private Vec3 normal() {
        float[] look = lookDirection(m_146908_(), m_146909_());
        return new Vec3(-look[0], -look[1], -look[2]);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A stored value below 1, including 0, becomes 1, as in setBeat.
        beat = Math.max(1, tag.m_128451_("Beat"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Beat", beat);
    }

    /** The rasterised cells, and whether the pass stopped at the cap. */
    public record Raster(List<int[]> cells, boolean capped) {}

    /**
     * Walks every stroke segment through the block grid (DDA), keeping cells in first-visit order. Stops as soon as
     * {@code cap} cells are taken.
     */
    public static Raster rasterise(List<Stroke> strokes, float radius, int cap) {
        // The ordered set drops cells shared by segments and strokes while keeping first-visit
        // order, which is the carve order.
        LinkedHashSet<Long> seen = new LinkedHashSet<>();
        boolean capped = false;
        stroke:
        for (Stroke s : strokes) {
            // A stroke with fewer than two points adds no cells.
            for (int i = 1; i < s.size(); i++) {
                // Stroke coordinates are scaled by radius into blocks, and y is negated before
                // walking.
                double x0 = s.x(i - 1) * radius, y0 = -s.y(i - 1) * radius;
                double x1 = s.x(i) * radius, y1 = -s.y(i) * radius;
                if (!walk(x0, y0, x1, y1, seen, cap)) {
                    capped = true;
                    // Reaching the cap ends every remaining stroke, not just this one.
                    break stroke;
                }
            }
        }
        List<int[]> cells = new ArrayList<>(seen.size());
        for (long key : seen) {
            // The high 32 bits hold i. Casting the low half back to int restores j's sign, so (-1,
            // -2) round-trips.
            cells.add(new int[]{(int) (key >> 32), (int) key});
        }
        return new Raster(cells, capped);
    }

    private static boolean walk(double x0, double y0, double x1, double y1, Set<Long> seen, int cap) {
        // floor is used rather than a cast, so -0.3 lands in cell -1, not 0.
        int i = (int) Math.floor(x0), j = (int) Math.floor(y0);
        int iEnd = (int) Math.floor(x1), jEnd = (int) Math.floor(y1);
        double dx = x1 - x0, dy = y1 - y0;
        int stepI = dx > 0 ? 1 : -1, stepJ = dy > 0 ? 1 : -1;
        // tDelta is the fraction of the segment spent crossing one cell on that axis. tMax is the
        // fraction at which the next boundary on that axis is reached.
        double tDeltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        double tDeltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        double tMaxX = dx == 0 ? Double.POSITIVE_INFINITY : ((stepI > 0 ? i + 1 - x0 : x0 - i) * tDeltaX);
        double tMaxY = dy == 0 ? Double.POSITIVE_INFINITY : ((stepJ > 0 ? j + 1 - y0 : y0 - j) * tDeltaY);
        // A zero-length segment takes only its start cell, and the loop is skipped.
        if (!take(i, j, seen, cap)) return false;
        while (i != iEnd || j != jEnd) {
            // An axis already at its end cell is never stepped again, so the walk can't overshoot
            // and always ends. On a tie it steps j, so the path stays edge-connected.
            boolean alongX = i != iEnd && (j == jEnd || tMaxX < tMaxY);
            if (alongX) {
                tMaxX += tDeltaX;
                i += stepI;
            } else {
                tMaxY += tDeltaY;
                j += stepJ;
            }
            if (!take(i, j, seen, cap)) return false;
        }
        return true;
    }

    private static boolean take(int i, int j, Set<Long> seen, int cap) {
        // j is masked so its sign extension doesn't overwrite i in the high half.
        long key = ((long) i << 32) | (j & 0xFFFFFFFFL);
        // This check comes before the cap, so a full set still accepts cells it already holds.
        if (seen.contains(key)) return true;
        if (seen.size() >= cap) return false;
        seen.add(key);
        return true;
    }

    /**
     * Whether a box overlaps the carved wall: a slab {@link #HALF_THICK} deep either side along the horizontal
     * normal (nx, nz), {@code radius} wide across it and {@code radius} tall, centred on (cx, cy, cz).
     */
    public static boolean standsInside(double nx, double nz, double cx, double cy, double cz, double radius,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double bx = (minX + maxX) * 0.5;
        double bz = (minZ + maxZ) * 0.5;
        double hx = (maxX - minX) * 0.5;
        double hz = (maxZ - minZ) * 0.5;
        // These are projections onto the horizontal normal. With (nx, nz) of unit length, boxHalfN
        // is the box's half-depth along it.
        double wallN = nx * cx + nz * cz;
        double boxN = nx * bx + nz * bz;
        double boxHalfN = hx * Math.abs(nx) + hz * Math.abs(nz);
        if (Math.abs(wallN - boxN) > HALF_THICK + boxHalfN) {
            return false;
        }
        // (-nz, nx) is the normal turned a quarter turn, giving the wall's horizontal width axis.
        double tx = -nz;
        double tz = nx;
        double wallT = tx * cx + tz * cz;
        double boxT = tx * bx + tz * bz;
        double boxHalfT = hx * Math.abs(tx) + hz * Math.abs(tz);
        if (Math.abs(wallT - boxT) > radius + boxHalfT) {
            return false;
        }
        // This checks vertical overlap first, then overlap with the wall's world-axis bounds. Each
        // half size mixes thickness and radius by that axis's share.
        if (!(cy - radius > maxY) && !(cy + radius < minY)) {
            double wallHalfX = HALF_THICK * Math.abs(nx) + radius * Math.abs(tx);
            if (!(cx - wallHalfX > maxX) && !(cx + wallHalfX < minX)) {
                double wallHalfZ = HALF_THICK * Math.abs(nz) + radius * Math.abs(tz);
                return !(cz - wallHalfZ > maxZ) && !(cz + wallHalfZ < minZ);
            }
            return false;
        }
        return false;
    }

    /** What a carve may take: not air, no fluid, breakable, and without a block entity. */
    public static boolean carvable(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && state.m_60800_(level, pos) >= 0
                && !state.m_155947_();
    }
}
