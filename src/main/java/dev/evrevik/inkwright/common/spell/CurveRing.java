package dev.evrevik.inkwright.common.spell;

import net.minecraft.world.phys.Vec3;

/**
 * The magic circle's rim as a closed loop of cubic Bezier arcs, each ending
 * exactly where the next begins, each {@linkplain Curve knowing its own length}.
 *
 * <p>A {@link RingShape} bends the loop off a true circle: lobed or pinched at
 * the joints, leaning by stretching the handles with the angle, or woven by
 * tilting alternate joints' handles out of the ring's plane, in proportion to
 * its {@code displacement}.</p>
 */
public final class CurveRing {

    /** Below three arcs there is no enclosed space, just a degenerate sliver. */
    private static final int MIN_SEGMENTS = 3;

    private final Vec3 centre;
    /** The unit normal of the ring's plane. */
    private final Vec3 normal;
    /** The plane's own axes, unit and mutually perpendicular. */
    private final Vec3 across, through;
    private final double radius;
    private final RingShape shape;
    private final double displacement;

    private final Curve[] arcs;
    /** Cumulative arc length at each joint, at index 0..segments. */
    private final double[] ends;
    private final double total;

    /**
     * The rim of a magic circle in the horizontal plane, its {@code normal}
     * straight up.
     */
    public static CurveRing of(Vec3 centre, double radius, int segments,
                               RingShape shape, double displacement) {
        return of(centre, Sfx.UP, radius, segments, shape, displacement);
    }

    /**
     * A rim facing along {@code normal}.
     *
     * @param normal     the axis the circle faces along, any length
     * @param displacement how far {@code shape} reaches, [0,1]
     */
    public static CurveRing of(Vec3 centre, Vec3 normal, double radius,
                                   int segments, RingShape shape, double displacement) {
        return new CurveRing(centre, normal, radius, segments, shape, displacement);
    }

    private CurveRing(Vec3 centre, Vec3 normal, double radius, int segments,
                          RingShape shape, double displacement) {
        // Fewer than three segments are raised to three.
        int n = Math.max(MIN_SEGMENTS, segments);
        this.centre = centre;
        this.normal = unit(normal);
        this.across = across(normal);
        this.through = through(normal);
        this.radius = Math.max(0, radius);
        this.shape = shape;
        // A CIRCLE ignores displacement, so it stays a true circle whatever is passed.
        this.displacement = shape == RingShape.CIRCLE ? 0 : clamp01(displacement);

        double step = 2.0 * Math.PI / n;
        // A cubic arc of radius r spanning a central angle t carries handles of
        // (4/3) tan(t/4) r, the standard cubic approximation of a circular arc.
        double kappa = (4.0 / 3.0) * Math.tan(step / 4.0) * this.radius;
        // The lean in blocks: a fraction of a radius, scaled up by the shape's gain.
        double lean = this.displacement * this.shape.gain() * this.radius;

        this.arcs = new Curve[n];
        for (int i = 0; i < n; i++) {
            double t1 = step * i;
            double t2 = step * (i + 1);

            Vec3 p1 = on(t1);
            Vec3 p4 = on(t2);
            Vec3 out1 = tangent(t1).m_82490_(kappa * leanScale(t1));
            Vec3 in4 = tangent(t2).m_82490_(kappa * leanScale(t2));

            // Each arc ends at on(t2), where the next one starts. The last arc's t2 is 2π, which
            // lands back on the first joint. Its incoming offset takes joint 0's index through the
            // modulo.
            arcs[i] = new Curve(p1,
                    p1.m_82549_(out1).m_82549_(offset(i, t1, lean, true)),
                    p4.m_82546_(in4).m_82549_(offset((i + 1) % n, t2, lean, false)),
                    p4);
        }

        this.ends = new double[n + 1];
        for (int i = 0; i < n; i++) {
            // ends[i] is the length run before arc i, and ends[n] is the whole rim.
            this.ends[i + 1] = this.ends[i] + arcs[i].length();
        }
        this.total = this.ends[n];
    }

    /** The joints, around the rim. */
    public int segments() {
        return arcs.length;
    }

    /** The rim's total arc length. */
    public double length() {
        return total;
    }

    /** One arc of the loop. */
    public Curve arc(int i) {
        return arcs[Math.floorMod(i, arcs.length)];
    }

    /**
     * A point measured by arc length around the whole rim, from the first joint.
     * Distance wraps: it is modulo the rim, so the clock may run without bound.
     */
    public Vec3 pointAtDistance(double distance) {
        if (total <= 0) return centre;

        // Java's % keeps the sign of the distance, so negatives are lifted into 0..total: −1 on a
        // rim of 10 reads 9.
        double s = distance % total;
        if (s < 0) s += total;

        int i = 0;
        int j = arcs.length;
        while (i + 1 < j) {
            int k = (i + j) >>> 1;
            // Finds the last joint at or before s, so s − ends[i] falls within arc i.
            if (ends[k] <= s) i = k;
            else j = k;
        }
        return arcs[i].pointAtDistance(s - ends[i]);
    }

    /**
     * {@code count} points spaced evenly by arc length around the rim, starting
     * at the first joint.
     */
    public Vec3[] points(int count) {
        // A count below 1 still yields one point.
        int n = Math.max(1, count);
        Vec3[] out = new Vec3[n];
        // The last point stops one step short of the start, so the start is not repeated.
        double step = total / n;
        for (int i = 0; i < n; i++) {
            out[i] = pointAtDistance(step * i);
        }
        return out;
    }

    /**
     * The first of an orthonormal pair spanning the plane of {@code normal},
     * which may be any length.
     */
    public static Vec3 across(Vec3 normal) {
        Vec3 n = unit(normal);
        // Straight down has no rotation from up, so it takes fixed axes.
        if (n.f_82480_ <= -1.0 + 1e-6) return new Vec3(1, 0, 0);
        // A floor facing up has its across along east and its through along south.
        double k = 1.0 / (1.0 + n.f_82480_);
        // For a normal along +x: k = 1, across = (0, −1, 0), through = (0, 0, 1).
        return new Vec3(n.f_82480_ + n.f_82481_ * n.f_82481_ * k, -n.f_82479_, -n.f_82479_ * n.f_82481_ * k);
    }

    /** The second of the pair, perpendicular to {@link #across} in the same plane. */
    public static Vec3 through(Vec3 normal) {
        Vec3 n = unit(normal);
        // Paired with across's fixed (1, 0, 0) for a normal straight down.
        if (n.f_82480_ <= -1 + 1e-6) return new Vec3(0, 0, -1);
        double k = 1.0 / (1.0 + n.f_82480_);
        return new Vec3(-n.f_82479_ * n.f_82481_ * k, -n.f_82481_, n.f_82480_ + n.f_82479_ * n.f_82479_ * k);
    }

    /** The rim point at angle {@code t} off {@code across}. */
    private Vec3 on(double t) {
        return centre.m_82549_(radial(t).m_82490_(radius));
    }

    /** The radial direction at angle {@code t}, a unit of the plane. */
    private Vec3 radial(double t) {
        return across.m_82490_(Math.cos(t)).m_82549_(through.m_82490_(Math.sin(t)));
    }

    /** The tangent at angle {@code t}, perpendicular to the radial and of unit length. */
    private Vec3 tangent(double t) {
        return across.m_82490_(-Math.sin(t)).m_82549_(through.m_82490_(Math.cos(t)));
    }

    /**
     * How much to stretch the control handle at angle {@code t}. Only a
     * {@link RingShape#LEANING} rim stretches them, by the cosine of the angle,
     * so the handles grow on one side of the rim and shrink on the other.
     */
    private double leanScale(double t) {
        if (shape != RingShape.LEANING) return 1.0;
        // At displacement 0.5 with gain g, handles stretch by 1 + 0.5g at t = 0 and by 1 − 0.5g at
        // t = π.
        return 1.0 + displacement * shape.gain() * Math.cos(t);
    }

    /** The offset a shape shifts one joint's control point by. */
    private Vec3 offset(int joint, double t, double lean, boolean outgoing) {
        return switch (shape) {
            case CIRCLE, LEANING -> Vec3.f_82478_;
            // A bulge reaches out at the knot, a waist reaches in.
            case LOBED -> radial(t).m_82490_(lean);
            case PINCHED -> radial(t).m_82490_(-lean);
            // Alternate joints tilt their handles out of the plane one way or the other.
            case WOVEN -> {
                // Even joints push one way and odd joints the other. At each joint the outgoing
                // and incoming handles move in opposite directions, so the rim slants across the
                // plane there.
                double s = (joint & 1) == 0 ? lean : -lean;
                yield normal.m_82490_(outgoing ? -s : s);
            }
        };
    }

    private static Vec3 unit(Vec3 v) {
        double m = v.m_82553_();
        // A normal too short to normalise falls back to straight up.
        return m < 1e-6 ? Sfx.UP : v.m_82490_(1.0 / m);
    }

    private static double clamp01(double d) {
        return d <= 0.0 ? 0.0 : d >= 1.0 ? 1.0 : d;
    }
}
