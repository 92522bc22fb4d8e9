package dev.evrevik.inkwright.common.spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A compaction spread over ticks: the ground within a radius sinks column by
 * column, deepest at the centre and easing to nothing at the rim, and the
 * displaced earth is then raised as a rampart just outside the rim, on the
 * bearing it came from. Now and then a surface block is flung outward as a
 * falling block.
 */
public final class Compaction {
    private final ServerLevel level;
    private final BlockPos centre;
    private final int radius;
    private final int depth;
    private final List<BlockPos> columns = new ArrayList<>();

    private int next;
    private int displaced;
    private int raised;

    /** Block update flags for every placement: clients are told, neighbour shapes are left alone. */
    private static final int QUIET = 18;

    /** The cap on loose blocks flung into the world per compaction. */
    private static final int MOST_FLUNG = 110;

    /** The angular slices around the centre the displaced earth is tallied in. */
    private static final int BEARINGS = 64;

    /** How many rings wide the rampart is laid. */
    private static final int RINGS = 3;

    /** What each bearing owes, in blocks of displaced earth. */
    private final double[] owedBy = new double[BEARINGS];
    private List<BlockPos> rampart;
    private int laid;

    /** Blocks already flung into the world, capped at {@link #MOST_FLUNG}. */
    private int flung;

    /** Rampart blocks that found no free space to be laid in. */
    private int refused;

    /**
     * Whether this compaction is a crater: the surface block is not set back at
     * the bottom of a sunken column, and blocks are flung more often and harder.
     * Off by default.
     */
    private boolean crater;

    public Compaction(ServerLevel level, BlockPos centre, int radius, int depth) {
        this.level = level;
        this.centre = centre;
        // Radius is at least 2 and depth at least 1, whatever the caller passes.
        this.radius = Math.max(2, radius);
        this.depth = Math.max(1, depth);
        // The footprint is fixed when the compaction is made.
        // Columns nearest the centre go first, so the sinking spreads outward.
        for (int dx = -this.radius; dx <= this.radius; dx++)
            for (int dz = -this.radius; dz <= this.radius; dz++)
                if (dx * dx + dz * dz <= this.radius * this.radius)
                    this.columns.add(centre.m_7918_(dx, 0, dz));
        // Squared distance sorts in the same order as distance. List.sort is stable, so columns at
        // equal distance keep their x-then-z order.
        this.columns.sort(Comparator.comparingDouble(p -> p.m_123331_(centre)));
    }

    /** Mark this compaction as a crater. */
    public Compaction asCrater() {
        this.crater = true;
        return this;
    }

    /**
     * How many blocks the floor falls at the given distance from the centre:
     * the full depth at the centre, easing to nothing at the radius.
     */
    public int fallAt(double distance) {
        // The floor falls by depth × (1 − t²)², rounded. For depth 6, radius 10 and distance 5: t
        // = 0.5, rise = 0.75, and 6 × 0.5625 + 0.5 = 3.875, floored to 3.
        double t = distance / this.radius;
        if (t >= 1.0) return 0;
        double rise = 1.0 - t * t;
        return Mth.m_14107_(this.depth * rise * rise + 0.5);
    }

    /** How many blocks this column falls. */
    private int fallOf(BlockPos column) {
        // This is the same curve as fallAt, measured from the column's squared distance to the
        // centre.
        double t = Math.sqrt(column.m_123331_(this.centre)) / this.radius;
        if (t >= 1.0) return 0;
        double rise = 1.0 - t * t;
        return Mth.m_14107_(this.depth * rise * rise + 0.5);
    }

    /**
     * Apply one column, or lay one rampart block once every column is done.
     *
     * @return whether anything remains, columns first and then the rampart.
     */
    public boolean step() {
        if (this.next < this.columns.size()) {
            applyColumn();
            return true;
        }
        // The rampart is planned once, only after every column has been pressed, so owedBy is
        // complete when it is read.
        if (this.rampart == null) planRampart();
        if (this.laid < this.rampart.size()) {
            layRampart();
            // The step that lays the last block already returns false, so the caller needs no
            // extra call.
            return this.laid < this.rampart.size();
        }
        return false;
    }

    /**
     * Which side of the centre a column is on, in whole bearings, counted
     * around from due west.
     */
    private int bearingOf(BlockPos column) {
        double angle = Math.atan2(column.m_123343_() - this.centre.m_123343_(),
                column.m_123341_() - this.centre.m_123341_()); // [-pi, pi], due east at zero
        // atan2 gives −π..π. Adding π moves that to 0..2π, so bearing 0 begins due west (angle −π)
        // and the count runs round to 63.
        int side = (int) Math.floor((angle + Math.PI) / (2.0 * Math.PI) * BEARINGS);
        return Math.floorMod(side, BEARINGS); // a full turn reads 64 back on itself
    }

    private void applyColumn() {
        BlockPos column = this.columns.get(this.next++);
        int sink = fallOf(column);
        if (sink <= 0) return;

        int top = this.level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.m_123341_(), column.m_123343_());
        // Columns whose surface lies within two blocks of the world's bottom are left alone.
        if (top <= this.level.m_141937_() + 2) return;

        // The surface is read before the column is cleared, because the set-back and the fling
        // both need it.
        BlockState surface = this.level.m_8055_(new BlockPos(column.m_123341_(), top - 1, column.m_123343_()));

        int ledger = 0;
        // This clears sink blocks from top − 1 down to top − sink. Only blocks that were not air
        // count toward the ledger.
        for (int y = top - 1; y >= top - sink; y--) {
            BlockPos here = new BlockPos(column.m_123341_(), y, column.m_123343_());
            if (!this.level.m_8055_(here).m_60795_()) ledger++;
            this.level.m_7731_(here, Blocks.f_50016_.m_49966_(), QUIET);
        }
        // Outside a crater, the surface block is set back at the bottom of the
        // sunken column, and that block is not owed to the rampart.
        if (!this.crater && !surface.m_60795_() && ledger > 0) {
            // The surface goes one below the lowest cleared block, replacing whatever is there.
            this.level.m_7731_(
                    new BlockPos(column.m_123341_(), top - 1 - sink, column.m_123343_()),
                    surface, QUIET);
            ledger--;
        }
        this.displaced += ledger;
        // Each column's owed earth goes to the single bearing slice it lies in.
        this.owedBy[bearingOf(column)] += ledger;

        fling(column, surface, ledger);
    }

    /**
     * Now and then, throw the column's surface block outward from the centre
     * as a falling block, up to {@link #MOST_FLUNG} per compaction.
     */
    private void fling(BlockPos column, BlockState surface, int ledger) {
        if (ledger <= 0 || surface.m_60795_()) return;
        if (this.flung >= MOST_FLUNG) return;
        if (surface.m_155947_()) return; // block entities are never thrown
        // Only large compactions throw debris.
        if (this.columns.size() < 200) return;
        // Only every 25th column throws, every 6th for a crater.
        if (this.next % (this.crater ? 6 : 25) != 0) return;

        double dx = column.m_123341_() - this.centre.m_123341_(), dz = column.m_123343_() - this.centre.m_123343_();
        // The distance is at least 0.5, so the centre column does not divide by zero below.
        double away = Math.max(0.5, Math.sqrt(dx * dx + dz * dz));
        // The height is re-read after clearing, so the block spawns at the new, lower surface.
        int top = this.level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.m_123341_(), column.m_123343_());
        BlockPos raised = new BlockPos(column.m_123341_(), top, column.m_123343_());
        FallingBlockEntity lifted = FallingBlockEntity.m_201971_(this.level, raised, surface);
        // It hurts what it lands on, and drops no item if it cannot be placed.
        lifted.m_149656_(3.0f, 40);
        lifted.f_31943_ = false;

        // Columns nearer the centre are thrown harder; a crater throws harder still.
        double close = 1.0 - Math.min(1.0, away / this.radius);
        // Power runs from 0.9 at the rim to 1.6 at the centre, and a crater multiplies it by 2.5,
        // up to 4.0.
        double power = (0.9 + 0.7 * close) * (this.crater ? 2.5 : 1.0);
        // Horizontal speed is the outward unit direction times power; upward speed is 0.55 + 0.35
        // × power, so 0.865 at power 0.9.
        lifted.m_20334_(dx / away * power, 0.55 + 0.35 * power, dz / away * power);
        this.flung++;
    }

    // ---------- The rampart ----------

    private void planRampart() {
        // One block for every block of earth owed, laid just outside the rim on
        // the bearing it came from.
        this.rampart = new ArrayList<>();
        for (int bearing = 0; bearing < BEARINGS; bearing++) {
            int owed = Mth.m_14107_(this.owedBy[bearing]);
            if (owed <= 0) continue;
            // This aims at the middle of the slice, the reverse of bearingOf: bearing 0 gives −π +
            // π/64.
            double angle = (bearing + 0.5) / BEARINGS * 2.0 * Math.PI - Math.PI;
            for (int i = 0; i < owed; i++) {
                // Each block takes one of the rings by its index, and each group of
                // rings steps a little to one side of the bearing or the other.
                int reach = 1 + i % RINGS;
                // Indices 0–2 shift by −π/64, 3–5 by 0 and 6–8 by +π/64 (half a bearing either
                // way), then the pattern repeats. The y of 0 is only a placeholder, because
                // layRampart reads the surface height.
                double palm = (i / RINGS % RINGS - 1) * (Math.PI / BEARINGS);
                this.rampart.add(new BlockPos(
                        this.centre.m_123341_() + (int) Math.round(Math.cos(angle + palm) * (this.radius + reach)),
                        0,
                        this.centre.m_123343_() + (int) Math.round(Math.sin(angle + palm) * (this.radius + reach))));
            }
        }
    }

    private void layRampart() {
        BlockPos at = this.rampart.get(this.laid++);

        // Fill the first free block within four of the surface, copying the
        // block beneath it, or dirt if that is air.
        int top = this.level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                at.m_123341_(), at.m_123343_());
        // Scans from the surface height up to four above it. A rampart block can land on one
        // placed earlier at the same spot.
        for (int y = 0; y <= 4; y++) {
            BlockPos over = new BlockPos(at.m_123341_(), top + y, at.m_123343_());
            if (!this.level.m_8055_(over).m_60795_()) continue;
            BlockState below = this.level.m_8055_(over.m_7495_());
            BlockState colour = below.m_60795_() ? Blocks.f_50493_.m_49966_() : below;
            this.level.m_7731_(over, colour, QUIET);
            this.raised++;
            return;
        }
        // No free block within reach.
        this.refused++;
    }

    /** Rampart blocks that could not be laid. */
    public int refused() {
        return this.refused;
    }

    /** Rampart blocks planned in total, or -1 until the rampart is planned. */
    public int rampartSize() {
        return this.rampart == null ? -1 : this.rampart.size();
    }

    /** Total earth owed across all bearings. */
    public double owedTotal() {
        double total = 0;
        for (double b : this.owedBy) total += b;
        return total;
    }

    /** Blocks of earth displaced so far. */
    public int displaced() {
        return this.displaced;
    }

    /** Rampart blocks laid so far. */
    public int raised() {
        return this.raised;
    }

    /** The fraction of columns pressed so far. */
    public float progress() {
        return this.columns.isEmpty() ? 1f : Math.min(1f, (float) this.next / this.columns.size());
    }

    /** How far from the centre the pressing has reached: {@code radius * sqrt(progress)}. */
    public double ringRadius() {
        // The footprint grows with the square of the radius, so the front moves as the square root
        // of progress: a quarter done reaches half the radius.
        return this.radius * Math.sqrt(progress());
    }

    /**
     * Hand the work to the tick bank, spread over roughly {@code durationTicks},
     * with a per-tick budget clamped between 2 and 40.
     */
    public void run(int durationTicks) {
        // Only columns enter the estimate; rampart blocks are laid after them at the same rate.
        // With radius 10 (317 columns) over 20 ticks, this gives 15 per tick.
        int perTick = Math.max(1, this.columns.size() / Math.max(1, durationTicks));
        int slots = Math.max(2, Math.min(40, perTick));
        Toil.start(this.level, this::step, slots);
    }
}
