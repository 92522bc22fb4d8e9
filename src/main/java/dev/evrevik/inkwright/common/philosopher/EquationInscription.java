package dev.evrevik.inkwright.common.philosopher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The figure: six points set round a bell, joined by lines that are walked.
 * Checks where the points may stand and judges each walked stroke.
 */
public final class EquationInscription {

    private EquationInscription() {}

    /** The verdict on one stroke: which link it scribes, or why it did not. */
    public record Verdict(int link, String why) {
        /**
         * A rejection has link -1 and a reason; an acceptance has a link index and a null reason.
         */
        public boolean accepted() {
            return link >= 0;
        }
    }

    /** How far, horizontally, a point may stand from the bell. */
    public static final int MIN_REACH = 36;
    /**
     * The message in vertexProblem spells out 36 and 64, so change it together with these bounds.
     */
    public static final int MAX_REACH = 64;

    /** How far a point may sit above or below the bell. */
    public static final int MAX_RISE = 12;

    /** The least horizontal distance between two points. */
    public static final int VERTEX_GAP = 20;

    /** How near a stroke's ends must come to the points they join. */
    public static final double JUNCTION = 4.0;

    /** How near the trail must pass to a sample on the line to cover it. */
    public static final double COVER = 5.0;

    /** The share of the line's samples a stroke must cover. */
    public static final double COVERAGE = 0.80;

    /** How much longer than the line a stroke may be walked. */
    public static final double WANDER = 1.6;

    /** How far any step of a stroke may stray from the line. */
    public static final double STRAY = 12.0;

    // ----------------------------------------------------------- the vertices

    /** Horizontal distance between two positions. */
    public static double flat(final BlockPos a, final BlockPos b) {
        final double dx = a.m_123341_() - b.m_123341_();
        final double dz = a.m_123343_() - b.m_123343_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The point nearest the given position within the given distance, or -1. */
    public static int nearestVertex(final List<BlockPos> vertices, final BlockPos feet, final double within) {
        int best = -1;
        double bestD = within;
        for (int i = 0; i < vertices.size(); i++) {
            final double d = flat(vertices.get(i), feet);
            // With <=, a distance exactly equal to within still counts, and a tie goes to the
            // later point.
            if (d <= bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Why a point may not stand here, or null if it may. */
    public static String vertexProblem(final BlockPos bell, final BlockPos p, final List<BlockPos> set) {
        final double d = flat(bell, p);
        if (d < MIN_REACH || d > MAX_REACH) {
            return "A point stands 36 to 64 blocks from the bell; this is " + (int) d + ".";
        }
        if (Math.abs(p.m_123342_() - bell.m_123342_()) > MAX_RISE) {
            return "This ground is too far above or below the bell.";
        }
        // With an empty set, only reach and height are checked.
        for (final BlockPos q : set) {
            if (flat(q, p) < VERTEX_GAP) {
                return "Too close to another point.";
            }
        }
        return null;
    }

    /** The points sorted clockwise round the bell, starting north. */
    public static List<BlockPos> clockwise(final BlockPos bell, final List<BlockPos> points) {
        final List<BlockPos> out = new ArrayList<>(points);
        out.sort(java.util.Comparator.comparingDouble(p -> bearing(bell, p)));
        return out;
    }

    /** Bearing from the bell in [0, 2π), 0 at north (negative Z), increasing clockwise. */
    static double bearing(final BlockPos bell, final BlockPos p) {
        // atan2(dz, dx) is -π/2 at north, so adding π/2 puts north at 0. East (positive X) then
        // comes at π/2. That is clockwise seen from above, since Z grows southward.
        double b = Math.atan2(p.m_123343_() - bell.m_123343_(), p.m_123341_() - bell.m_123341_()) + Math.PI / 2;
        while (b < 0) {
            b += Math.PI * 2;
        }
        while (b >= Math.PI * 2) {
            b -= Math.PI * 2;
        }
        return b;
    }

    /**
     * Why the six points do not make the figure, or null if they do: each point
     * must be valid, consecutive points must be evenly spread, and the six must
     * go once round the bell.
     */
    public static String figureProblem(final BlockPos bell, final List<BlockPos> vertices) {
        if (vertices.size() != 6) {
            return "The figure needs six points.";
        }
        for (int i = 0; i < 6; i++) {
            // Each point is checked only against those before it, so every pair meets the gap test
            // once.
            final String p = vertexProblem(bell, vertices.get(i), vertices.subList(0, i));
            if (p != null) {
                return p;
            }
        }
        double turning = 0;
        for (int i = 0; i < 6; i++) {
            final BlockPos a = vertices.get(i);
            final BlockPos b = vertices.get((i + 1) % 6);
            final double ax = a.m_123341_() - bell.m_123341_();
            final double az = a.m_123343_() - bell.m_123343_();
            final double bx = b.m_123341_() - bell.m_123341_();
            final double bz = b.m_123343_() - bell.m_123343_();
            // This is the signed angle from a to b about the bell. A positive angle means b lies
            // clockwise of a, so the list must already run clockwise, as clockwise() orders it.
            // The bounds of 0.52 to 1.66 radians are about 30 to 95 degrees around the even 60.
            final double angle = Math.atan2(ax * bz - az * bx, ax * bx + az * bz);
            if (angle < 0.52 || angle > 1.66) {
                return "The six points must be spread evenly round the bell.";
            }
            turning += angle;
        }
        return Math.abs(turning - Math.PI * 2) < 0.12 ? null : "The six points must go once round the bell.";
    }

    /** Point-in-polygon test by ray casting, using block centres as the polygon's corners. */
    public static boolean inside(final List<BlockPos> poly, final double x, final double z) {
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            final double xi = poly.get(i).m_123341_() + 0.5;
            final double zi = poly.get(i).m_123343_() + 0.5;
            final double xj = poly.get(j).m_123341_() + 0.5;
            final double zj = poly.get(j).m_123343_() + 0.5;
            // The first test holds only when zi and zj differ, so the division never meets zero.
            // An empty list yields false.
            if ((zi > z) != (zj > z) && x < (xj - xi) * (z - zi) / (zj - zi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /** Which link, if any, joins these two points: rim and chords both. */
    public static int linkOf(final int a, final int b) {
        for (int i = 0; i < EquationState.LINKS.length; i++) {
            final int[] l = EquationState.LINKS[i];
            if (l[0] == a && l[1] == b) {
                return i;
            }
            // Rim links (0-5) have a direction; the rest may be walked either way.
            if (i >= 6 && l[0] == b && l[1] == a) {
                return i;
            }
        }
        return -1;
    }

    /** Six points of a regular hexagon round the centre, starting north. */
    public static List<BlockPos> hexagon(final BlockPos centre, final int radius) {
        final List<BlockPos> out = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {

            final double a = -Math.PI / 2 + i * Math.PI / 3.0;
            // Rounding shifts corners by up to half a block. With radius 48 the second point lands
            // at (+42, -24), 48.4 blocks out. Every point keeps the centre's height.
            out.add(centre.m_7918_((int) Math.round(Math.cos(a) * radius), 0, (int) Math.round(Math.sin(a) * radius)));
        }
        return out;
    }

    /** A block-by-block straight line between two points, grid-bound and so a staircase. */
    public static List<BlockPos> straight(final BlockPos a, final BlockPos b) {
        // There is one step per block of horizontal length, so neighbouring entries sit about a
        // block apart. There is always at least one step, so equal ends give two copies of a.
        // Height is spread over the same steps.
        final int n = Math.max(1, (int) Math.ceil(flat(a, b)));
        final List<BlockPos> out = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            final double t = (double) i / n;
            out.add(new BlockPos(
                    (int) Math.floor(a.m_123341_() + (b.m_123341_() - a.m_123341_()) * t + 0.5),
                    a.m_123342_() + (int) Math.round((b.m_123342_() - a.m_123342_()) * t),
                    (int) Math.floor(a.m_123343_() + (b.m_123343_() - a.m_123343_()) * t + 0.5)));
        }
        return out;
    }

    // ---------------------------------------------------------------- judging

    /**
     * Which link a finished stroke scribes, or why not. The rim must be closed
     * before the chords, and the stroke must be straight enough, stay near its
     * line and cover most of it.
     */
    public static Verdict judge(final List<BlockPos> points, final List<BlockPos> trail, final boolean[] done) {
        if (points.size() != 6) {
            return new Verdict(-1, "Set all six points before drawing lines.");
        }
        if (trail.size() < 2) {
            return new Verdict(-1, "The stroke is too short.");
        }

        // Ends and link are settled before anything reads done, so done is never indexed with -1.
        final int from = nearestVertex(points, trail.get(0), JUNCTION);
        final int to = nearestVertex(points, trail.get(trail.size() - 1), JUNCTION);
        if (from < 0) {
            return new Verdict(-1, "The line did not begin at a point.");
        }
        if (to < 0) {
            return new Verdict(-1, "The line did not end at a point.");
        }
        if (from == to) {
            return new Verdict(-1, "The line returned to where it began.");
        }

        final int link = linkOf(from, to);
        if (link < 0) {
            // A rim line walked the wrong way round is told its direction.
            return linkOf(to, from) >= 0
                    ? new Verdict(-1, "Rim lines are walked clockwise: from point " + (to + 1) + " to point " + (from + 1) + ".")
                    : new Verdict(-1, "Points " + (from + 1) + " and " + (to + 1) + " are not joined in the figure.");
        }

        // done needs an entry for every link. Chords are refused until entries 0 to 5 are all set.
        if (link >= 6) {
            for (int i = 0; i < 6; i++) {
                if (!done[i]) {
                    return new Verdict(-1, "Close the six rim lines before the chords.");
                }
            }
        }
        if (done[link]) {
            return new Verdict(-1, "That line is already drawn.");
        }

        final BlockPos a = points.get(from);
        final BlockPos b = points.get(to);
        final double ax = a.m_123341_() + 0.5;
        final double az = a.m_123343_() + 0.5;
        final double bx = b.m_123341_() + 0.5;
        final double bz = b.m_123343_() + 0.5;
        final double span = Math.hypot(bx - ax, bz - az);

        double walked = 0;
        for (int i = 1; i < trail.size(); i++) {
            walked += flat(trail.get(i - 1), trail.get(i));
        }
        // Only horizontal path length counts. A 48-block line allows up to 92.8 blocks walked,
        // that is 1.6 × 48 + 16.
        if (walked > WANDER * span + 16) {
            return new Verdict(-1, "The line wandered. Walk it straighter.");
        }

        // Every trail step, ends included, must lie within STRAY of the segment itself, not of its
        // endless line.
        for (final BlockPos p : trail) {
            if (offLine(ax, az, bx, bz, p.m_123341_() + 0.5, p.m_123343_() + 0.5) > STRAY) {
                return new Verdict(-1, "The line strayed too far from its course.");
            }
        }

        // Sample the line about every two blocks and count the samples the trail passes near.
        final int samples = Math.max(2, (int) Math.ceil(span / 2.0));
        int covered = 0;
        for (int s = 0; s <= samples; s++) {
            final double t = (double) s / samples;
            final double mx = ax + (bx - ax) * t;
            final double mz = az + (bz - az) * t;
            for (final BlockPos p : trail) {
                final double dx = p.m_123341_() + 0.5 - mx;
                final double dz = p.m_123343_() + 0.5 - mz;
                if (dx * dx + dz * dz <= COVER * COVER) {
                    covered++;
                    break;
                }
            }
        }
        // For example, a span of 48 gives 25 samples, and at least 20 of them must be covered.
        if (covered < COVERAGE * (samples + 1)) {
            return new Verdict(-1, "The line has gaps. Walk the whole of it.");
        }

        return new Verdict(link, null);
    }

    /** Distance from a point to the segment between two others. */
    static double offLine(final double ax, final double az, final double bx, final double bz, final double px, final double pz) {
        final double dx = bx - ax;
        final double dz = bz - az;
        final double len2 = dx * dx + dz * dz;
        // A zero-length segment measures from a. Clamping t makes points past either end measure
        // to that end.
        final double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / len2));
        return Math.hypot(px - (ax + dx * t), pz - (az + dz * t));
    }

    /** At most {@code max} samples of a trail, evenly spaced. */
    public static List<BlockPos> thin(final List<BlockPos> trail, final int max) {
        if (trail.size() <= max) {
            // Returns a copy even when no thinning is needed.
            return new ArrayList<>(trail);
        }
        final List<BlockPos> out = new ArrayList<>(max);
        for (int i = 0; i < max; i++) {
            // The first and last entries are always kept; for example, 10 entries thinned to 4
            // keep indexes 0, 3, 6 and 9.
            out.add(trail.get((int) Math.round((double) (i * (trail.size() - 1)) / (max - 1))));
        }
        return out;
    }


}
