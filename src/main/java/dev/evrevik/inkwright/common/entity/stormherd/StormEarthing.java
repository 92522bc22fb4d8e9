package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The branching storm pattern drawn on the ground around a dragon: a grid of lit cells plus the strokes
 * that lit them, drawn from a seed so the same inputs always give the same picture.
 *
 * <p>A lit cell is kept only if some dark cell lies within {@code SAFE} of it.
 */
public final class StormEarthing {

    private StormEarthing() {}

    /** Pattern radius at a render scale of 11. */
    public static final double RADIUS = 24.0;

    /** A cell's side. */
    public static final double CELL = 2.0;

    /** Distance within which a lit cell must have a dark cell, or it is cleared. */
    public static final double SAFE = 4.0;

    /** Trunk stroke width at full radius. */
    public static final double MAIN_WIDTH = 2.0;

    /** Fork stroke width at full radius. */
    public static final double SIDE_WIDTH = 1.0;

    /** Number of trunks walked out from the centre. */
    private static final int BRANCHES = 7;

    /** Chance per step that a stroke throws off a fork. */
    private static final double SIDE_CHANCE = 0.12;

    /** Random spread of each trunk's starting direction. */
    private static final double JITTER = Math.toRadians(14.0);

    /** Random bend per step. */
    private static final double TURN = Math.toRadians(16.0);

    /** Angle at which a fork leaves its parent stroke. */
    private static final double SIDE_TURN = Math.toRadians(55.0);

    /** A lit cell: its grid index, its centre and the tick it lit on. */
    public record Cell(int i, int j, double x, double z, int litTick) {}

    /**
     * One strand of the bolt, recorded as it was walked.
     *
     * @param ax      where it starts
     * @param az      where it starts
     * @param bx      where it ends
     * @param bz      where it ends
     * @param reach   distance walked from the centre to this stroke's end
     * @param depth   {@code 0} the trunk, {@code 1} a fork off it, {@code 2} a fork off a fork
     */
    public record Segment(double ax, double az, double bx, double bz, double reach, int depth) {}

    /** One full pattern: the board it lit and the strokes it was walked as. */
    public static final class Pattern {

        /** Block coordinates of the grid origin. */
        public final int cx;
        public final int cz;

        /** Cells in each direction from the origin. */
        public final int n;

        /** How far the walk reaches from the centre. */
        public final double radius;

        /** Height the nodes are placed at. */
        public final double y;

        /**
         * Flat row-major grid of (2n+1)² cells; index() maps (i, j) into it, and inGrid() must
         * hold first because nothing checks bounds here.
         */
        private final boolean[] lit;

        /** The tick each cell lights on — nearer the centre, sooner. */
        private final int[] litTick;

        /** Every stroke walked. */
        public final List<Segment> segments;

        /** Fork points and the end of every walk. */
        public final List<Vec3> nodes;

        /** The lit cells, row by row. */
        public final List<Cell> cells;

        /**
         * lit and litTick are kept as the arrays passed in, not copied, so the shell in pattern()
         * and the final Pattern share them. cells is built once, here, so later writes to lit
         * never show in it.
         */
        Pattern(int cx, int cz, int n, double radius, double y, boolean[] lit, int[] litTick,
                List<Segment> segments, List<Vec3> nodes) {
            this.cx = cx;
            this.cz = cz;
            this.n = n;
            this.radius = radius;
            this.y = y;
            this.lit = lit;
            this.litTick = litTick;
            this.segments = List.copyOf(segments);
            this.nodes = List.copyOf(nodes);
            List<Cell> out = new ArrayList<>();
            for (int j = -n; j <= n; j++) {
                for (int i = -n; i <= n; i++) {
                    int k = index(i, j);
                    if (lit[k]) {
                        out.add(new Cell(i, j, centreX(i), centreZ(j), litTick[k]));
                    }
                }
            }
            this.cells = List.copyOf(out);
        }

        /**
         * Example: n = 12 gives w = 25, and the centre cell (0, 0) is index 12 * 25 + 12 = 312.
         */
        int index(int i, int j) {
            int w = 2 * n + 1;
            return (j + n) * w + (i + n);
        }

        /** World X of the centre of column {@code i}. */
        public double centreX(int i) {
            // The 2.0 and 1.0 are CELL and half of it; keep them in step with cellI if CELL
            // changes.
            return cx + 2.0 * i + 1.0;
        }

        public double centreZ(int j) {
            return cz + 2.0 * j + 1.0;
        }

        /** Which column an X falls in. */
        public int cellI(double x) {
            return Mth.m_14107_((x - cx) / CELL);
        }

        public int cellJ(double z) {
            return Mth.m_14107_((z - cz) / CELL);
        }

        public boolean inGrid(int i, int j) {
            return Math.abs(i) <= n && Math.abs(j) <= n;
        }

        /** A cell the pattern radius covers at all. */
        boolean inRadius(int i, int j) {
            // Distance is taken from the middle of the centre block, the same point the walks
            // start from, not from the grid corner.
            double dx = centreX(i) - (cx + 0.5);
            double dz = centreZ(j) - (cz + 0.5);
            return dx * dx + dz * dz <= radius * radius;
        }

        /** Did the storm climb onto this cell? */
        public boolean lit(int i, int j) {
            return inGrid(i, j) && lit[index(i, j)];
        }

        /** Is the cell under this point lit? */
        public boolean litAt(double x, double z) {
            return lit(cellI(x), cellJ(z));
        }

        /** How wide a stroke is — trunk or fork, scaled with the radius. */
        public double width(int depth) {
            return (depth == 0 ? MAIN_WIDTH : SIDE_WIDTH) * radius / RADIUS;
        }

        /** A stroke counts as drawn when the cell under its midpoint is lit. */
        public boolean drawn(Segment s) {
            // Only the midpoint is checked, so a stroke whose middle cell was cleared drops out
            // whole even if its ends are still lit.
            return litAt((s.ax() + s.bx()) * 0.5, (s.az() + s.bz()) * 0.5);
        }

        /**
         * Is this point on a lit cell and touching the band of a drawn stroke?
         *
         * @param half how wide the body is, so the point counts when the body touches the stroke rather than
         *             only where the centreline runs through it
         */
        public boolean burnsAt(double x, double z, double half) {
            if (!litAt(x, z)) return false;
            for (Segment s : segments) {
                if (drawn(s) && onBand(s, x, z, width(s.depth()) * 0.5, half)) return true;
            }
            return false;
        }

        /** Distance from a point to the nearest drawn stroke's band. */
        public double outside(double x, double z) {
            // Double.MAX_VALUE when no stroke is drawn; negative inside a band.
            double best = Double.MAX_VALUE;
            for (Segment s : segments) {
                if (!drawn(s)) continue;
                best = Math.min(best, bandDistance(s, x, z, width(s.depth()) * 0.5));
            }
            return best;
        }

        /** The tick this cell was reached, {@code -1} where the storm missed it. */
        public int litTickAt(double x, double z) {
            int i = cellI(x);
            int j = cellJ(z);
            return lit(i, j) ? litTick[index(i, j)] : -1;
        }

        /** True when every lit cell in the radius has a dark cell within {@code SAFE}. */
        public boolean everyCellNearDark() {
            for (int j = -n; j <= n; j++) {
                for (int i = -n; i <= n; i++) {
                    if (inRadius(i, j) && lit(i, j) && !darkWithin(i, j)) return false;
                }
            }
            return true;
        }

        /** Does any dark cell — unlit, outside the radius or off the grid — sit within {@code SAFE} of this cell? */
        boolean darkWithin(int i, int j) {
            // With CELL 2 and SAFE 4 this scans a 5×5 block, and the test below keeps offsets with
            // di² + dj² ≤ 4.
            int reach = (int) Math.ceil(SAFE / CELL);
            for (int dj = -reach; dj <= reach; dj++) {
                for (int di = -reach; di <= reach; di++) {
                    if (CELL * CELL * (di * di + dj * dj) > SAFE * SAFE) continue;
                    int a = i + di;
                    int b = j + dj;
                    // Cells off the grid or beyond the radius count as dark, so rim cells always
                    // pass. inGrid is tested first so index() is never out of range.
                    if (!inGrid(a, b) || !inRadius(a, b) || !lit[index(a, b)]) return true;
                }
            }
            return false;
        }
    }

    /**
     * Draws the pattern for a seed around a centre, keeping the cells around each footing dark.
     */
    public static Pattern pattern(int seed, Vec3 centre, double radius, float facing, List<BlockPos> footings) {
        int cx = Mth.m_14107_(centre.f_82479_);
        int cz = Mth.m_14107_(centre.f_82481_);
        // Example: radius 24 gives n = 12, a 25×25 grid of 625 cells.
        int n = (int) Math.ceil(radius / CELL);
        int w = 2 * n + 1;
        boolean[] lit = new boolean[w * w];
        int[] when = new int[w * w];
        // MAX_VALUE lets light() keep the earliest tick with min. Unlit cells are reset to -1 at
        // the end.
        Arrays.fill(when, Integer.MAX_VALUE);
        // Same seed, same pattern, but only while the number and order of rng draws in walk() stay
        // unchanged.
        Random rng = new Random(seed);
        List<Segment> segments = new ArrayList<>();
        List<Vec3> nodes = new ArrayList<>();
        // Walks start from the middle of the centre block.
        double ox = cx + 0.5;
        double oz = cz + 0.5;
        // Trunks walk about half the radius: radius 24 gives 6 steps of 2 blocks, 12 blocks. At
        // least one step for tiny radii.
        int mainSteps = Math.max(1, (int) Math.round(radius * 0.5 / CELL));

        // A grid view over the arrays being filled, so walking can light cells before the final pattern exists.
        Pattern shell = new Pattern(cx, cz, n, radius, centre.f_82480_, lit, when, List.of(), List.of());
        for (int k = 0; k < BRANCHES; k++) {
            // Trunks are spread evenly in degrees (360 / 7 ≈ 51.4° apart), each shifted by up to
            // ±14°.
            double yaw = facing + k * 360.0 / BRANCHES + Math.toDegrees((rng.nextDouble() - 0.5) * 2.0 * JITTER);
            walk(rng, shell, lit, when, segments, nodes,
                    ox, oz, Math.toRadians(yaw), mainSteps, 0.0, 0, radius);
        }

        // Clear lit cells with no dark cell within SAFE, so every lit cell borders dark ground.
        for (int j = -n; j <= n; j++) {
            for (int i = -n; i <= n; i++) {
                int k = shell.index(i, j);
                if (lit[k] && !shell.darkWithin(i, j)) lit[k] = false;
            }
        }

        // The cells around each footing never light.
        for (BlockPos f : footings) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int i = shell.cellI(f.m_123341_() + dx + 0.5);
                    int j = shell.cellJ(f.m_123343_() + dz + 0.5);
                    if (shell.inGrid(i, j)) lit[shell.index(i, j)] = false;
                }
            }
        }
        for (int k = 0; k < when.length; k++) if (!lit[k]) when[k] = -1;
        return new Pattern(cx, cz, n, radius, centre.f_82480_, lit, when, segments, nodes);
    }

    public static Pattern pattern(StormherdEntity dragon, List<BlockPos> footings) {
        // Scales linearly: render scale 11 gives radius 24, and 5.5 gives 12.
        double radius = RADIUS * dragon.renderScale() / 11.0;
        return pattern(dragon.moveSeed(), dragon.aim(), radius, dragon.facing(), footings);
    }

    /** Walks a stroke out from (x, z), lighting cells as it goes and sometimes forking. */
    private static void walk(Random rng, Pattern grid, boolean[] lit, int[] when, List<Segment> segments,
                             List<Vec3> nodes, double x, double z, double yaw, int steps, double reach, int depth, double radius) {
        for (int s = 0; s < steps; s++) {
            // Yaw 0 steps along +z. StrictMath gives the same results on every JVM, which keeps
            // seeded patterns identical.
            double nx = x - StrictMath.sin(yaw) * CELL;
            double nz = z + StrictMath.cos(yaw) * CELL;
            // Stop once the next step leaves the flat radius.
            double dist = Math.hypot(nx - (grid.cx + 0.5), nz - (grid.cz + 0.5));
            if (dist > radius) break;
            // reach carries on from the parent, so a fork's reach counts the path back to the
            // centre.
            reach += CELL;
            segments.add(new Segment(x, z, nx, nz, reach, depth));
            // Tick runs from 0 at the centre to 10 at the radius; for example dist 12 of radius 24
            // gives tick 5.
            int tick = (int) Math.floor(10.0 * Math.min(1.0, dist / radius));
            light(grid, lit, when, grid.cellI(nx), grid.cellJ(nz), tick);
            // Trunks light a plus of five cells; forks light only the cell they step onto.
            if (depth == 0) {
                light(grid, lit, when, grid.cellI(nx) + 1, grid.cellJ(nz), tick);
                light(grid, lit, when, grid.cellI(nx) - 1, grid.cellJ(nz), tick);
                light(grid, lit, when, grid.cellI(nx), grid.cellJ(nz) + 1, tick);
                light(grid, lit, when, grid.cellI(nx), grid.cellJ(nz) - 1, tick);
            }
            x = nx;
            z = nz;
            yaw += (rng.nextDouble() - 0.5) * 2.0 * TURN;
            // depth < 2 stops forks at two levels.
            if (depth < 2 && rng.nextDouble() < SIDE_CHANCE) {
                int left = steps - s - 1;
                // Fork length is the steps left times 1/3 to 1/2, rounded, plus one. For example,
                // 4 left gives 2 or 3.
                int len = Math.max(1, (int) Math.round(left * (1.0 / 3.0 + rng.nextDouble() / 6.0)) + 1);
                double side = (rng.nextBoolean() ? 1.0 : -1.0) * SIDE_TURN;
                nodes.add(new Vec3(x, grid.y, z));
                // The fork shares rng, so it uses up its draws before the parent goes on.
                walk(rng, grid, lit, when, segments, nodes, x, z, yaw + side, len, reach, depth + 1, radius);
            }
        }
        // The end node is added even when the walk stopped at the radius or took no steps.
        nodes.add(new Vec3(x, grid.y, z));
    }

    /**
     * Is a point within {@code body} of the stroke's band of half-width {@code half}?
     */
    static boolean onBand(Segment s, double x, double z, double half, double body) {
        return bandDistance(s, x, z, half) <= body;
    }

    /** Distance from a point to a stroke's band of half-width {@code half} — negative inside it, {@link Double#MAX_VALUE} for a zero-length stroke. */
    static double bandDistance(Segment s, double x, double z, double half) {
        double dx = s.bx() - s.ax();
        double dz = s.bz() - s.az();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-9) return Double.MAX_VALUE;
        double ux = dx / len;
        double uz = dz / len;
        double px = x - s.ax();
        double pz = z - s.az();
        double along = px * ux + pz * uz;
        // Cross product with the unit direction gives the perpendicular distance.
        double across = Math.abs(px * uz - pz * ux);
        // How far past the stroke's ends the point is, and how far off its side; past a corner both count.
        double outAlong = along < 0 ? -along : (along > len ? along - len : 0);
        double outAcross = across - half;
        if (outAlong <= 0) return outAcross;
        // Past a corner, both overshoots combine: 3 past the end and 4 beyond the half-width gives
        // 5.
        return outAcross <= 0 ? outAlong : Math.hypot(outAlong, outAcross);
    }

    private static void light(Pattern grid, boolean[] lit, int[] when, int i, int j, int tick) {
        if (!grid.inGrid(i, j) || !grid.inRadius(i, j)) return;
        int k = grid.index(i, j);
        lit[k] = true;
        when[k] = Math.min(when[k], tick);
    }
}
