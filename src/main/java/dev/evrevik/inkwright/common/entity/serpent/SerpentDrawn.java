package dev.evrevik.inkwright.common.entity.serpent;

import net.minecraft.world.phys.Vec3;

/**
 * The magma serpent's body as drawn in one frame: the layout's beads resampled into rings, tail
 * tip first, each with its centre, radius and frame, the last ones bent onto the head's neck cut.
 *
 * <p>A ring vertex at angle θ sits at {@code p + r (cos θ · u + sin θ · s)}, where {@code u} points
 * away from the column along the coil and turns to the head's up at the joint, {@code s = u × t}
 * and {@code t} is the unit tangent toward the head. Nothing here touches the client, so the same
 * body can be asked about on either side.</p>
 */
public final class SerpentDrawn {

    /** Rings per bead interval. */
    private static final int SUB = 2;
    /** Length, in blocks, over which the body bends onto the neck cut. */
    private static final double JOIN = 4.5;
    /** Spacing, in blocks, of the rings that bridge the last bead and the neck cut. */
    private static final double BRIDGE_STEP = 1.5;
    /** Beads closer than this, in blocks, to the cut's plane are taken by the head. */
    private static final double CLEAR = 0.75;
    /** How far a full squeeze narrows the rings inside the open breach. */
    private static final double PINCH = 0.3;
    /** The squeeze's ripple, on top of the pinch. */
    private static final double PULSE = 0.08;

    /**
     * The head's neck opening, in head-local coordinates (x right, y up, z forward): where the
     * body attaches, the direction back along the neck, and the head's up across the opening.
     */
    public record Cut(double[] centre, double[] back, double[] up) {
    }

    public final int n;
    /** The twist that carries the body's frame onto the head's, unwrapped near the hint given. */
    public final double roll;
    /** Arc length from the tail tip. */
    public final double[] arc;
    /** Texture coordinate along the body, in blocks; never decreases. */
    public final double[] v;
    public final double[] px, py, pz;
    public final double[] radius;
    public final double[] ux, uy, uz;
    public final double[] sx, sy, sz;
    public final double[] tx, ty, tz;
    /** 0 along the body, rising to 1 at the neck cut. */
    public final double[] join;

    private SerpentDrawn(int n, double roll) {
        this.n = n;
        this.roll = roll;
        this.arc = new double[n];
        this.v = new double[n];
        this.px = new double[n];
        this.py = new double[n];
        this.pz = new double[n];
        this.radius = new double[n];
        this.ux = new double[n];
        this.uy = new double[n];
        this.uz = new double[n];
        this.sx = new double[n];
        this.sy = new double[n];
        this.sz = new double[n];
        this.tx = new double[n];
        this.ty = new double[n];
        this.tz = new double[n];
        this.join = new double[n];
    }

    /**
     * The body for one frame.
     *
     * @param origin   the head's position, where the head is drawn
     * @param forward  the head's facing
     * @param squeeze  0 to 1: how hard the body is pressed through the open breach
     * @param time     ticks, with the partial tick; drives the squeeze's ripple
     * @param rollHint the previous frame's {@link #roll} for this serpent, 0 at first
     * @param openSite the open breach site, or -1
     */
    public static SerpentDrawn of(SerpentSpine.Layout layout, double turn, Vec3 origin, Vec3 forward,
                                  Cut cut, double squeeze, double time, double rollHint, int openSite) {
        SerpentSpine.Piece[] beads = layout.pieces(turn, origin, forward);

        // The head's frame, as the head is drawn: right = up × forward.
        Vec3 f = forward.m_82541_();
        Vec3 hu = SerpentSpine.headUp(f);
        Vec3 hr = hu.m_82537_(f);
        double[] c = toWorld(cut.centre(), hr, hu, f);
        double cx = origin.f_82479_ + c[0], cy = origin.f_82480_ + c[1], cz = origin.f_82481_ + c[2];
        double[] back = unit(toWorld(cut.back(), hr, hu, f));
        double[] cup = toWorld(cut.up(), hr, hu, f);
        // The cut's up, made square to the neck.
        double d0 = dot(cup, back);
        cup = unit(new double[] {cup[0] - back[0] * d0, cup[1] - back[1] * d0, cup[2] - back[2] * d0});

        // Beads that reach past the cut's plane lie inside the head and are dropped; the coil's
        // beads always stay, so at least two remain.
        int kept = beads.length;
        while (kept > SerpentSpine.COIL) {
            Vec3 p = beads[kept - 1].pos();
            double behind = (p.f_82479_ - cx) * back[0] + (p.f_82480_ - cy) * back[1] + (p.f_82481_ - cz) * back[2];
            if (behind >= CLEAR) {
                break;
            }
            kept--;
        }

        // The bridge from the last bead to the cut, in rings about BRIDGE_STEP apart.
        SerpentSpine.Piece lastBead = beads[kept - 1];
        Vec3 cutAt = new Vec3(cx, cy, cz);
        Vec3 into = new Vec3(-back[0], -back[1], -back[2]);
        double gap = lastBead.pos().m_82554_(cutAt);
        int bridge = Math.max(1, (int) Math.ceil(gap / BRIDGE_STEP));

        int rings = (kept - 1) * SUB + 1 + bridge;
        int last = rings - 1;
        double[][] pos = new double[rings][];
        double[][] tan = new double[rings][];
        double[][] up = new double[rings][];
        double[] rad = new double[rings];
        for (int b = 0; b < kept - 1; b++) {
            SerpentSpine.Piece a = beads[b], z = beads[b + 1];
            double span = a.pos().m_82554_(z.pos());
            for (int k = 0; k < SUB; k++) {
                double h = (double) k / SUB;
                int i = b * SUB + k;
                // A cubic Hermite between the two beads, with their tangents scaled by the span,
                // so the rings follow the curve rather than its chords.
                pos[i] = hermite(a.pos(), a.forward(), z.pos(), z.forward(), span, h);
                tan[i] = unit(lerp(a.forward(), z.forward(), h));
                up[i] = lerp(a.up(), z.up(), h);
                rad[i] = a.radius() + (z.radius() - a.radius()) * h;
            }
        }
        int first = (kept - 1) * SUB;
        for (int k = 0; k <= bridge; k++) {
            double h = (double) k / bridge;
            int i = first + k;
            // The same curve carries the last bead into the cut, arriving along the neck's line.
            pos[i] = hermite(lastBead.pos(), lastBead.forward(), cutAt, into, gap, h);
            tan[i] = k == 0 ? unit(vec(lastBead.forward())) : k == bridge ? vec(into)
                    : unit(hermiteSlope(lastBead.pos(), lastBead.forward(), cutAt, into, gap, h));
            // The frame is carried along the bridge, not turned by it; the twist comes after.
            up[i] = k == 0 ? vec(lastBead.up()) : square(up[i - 1], tan[i]);
            rad[i] = lastBead.radius();
        }

        // Arc length from the tail tip, which lies half a step behind the first bead.
        double[] run = new double[rings];
        run[0] = layout.step() * 0.5;
        for (int i = 1; i < rings; i++) {
            run[i] = run[i - 1] + dist(pos[i - 1], pos[i]);
        }

        // The twist that turns the carried frame onto the head's up at the cut, unwrapped to the
        // turn nearest the previous frame's, so the neck never flips from one frame to the next.
        double[] tc = tan[last];
        double[] carried = square(up[last], tc);
        double twist = Math.atan2(dot(cross(carried, cup), tc), dot(carried, cup));
        twist += 2 * Math.PI * Math.rint((rollHint - twist) / (2 * Math.PI));

        SerpentDrawn d = new SerpentDrawn(rings, twist);
        boolean breach = SpireBreach.valid(openSite) && squeeze > 0;
        SerpentSpine.Spire sp = layout.spire();
        for (int i = 0; i < rings; i++) {
            double[] p = pos[i];
            double[] t = tan[i];
            double w = 0;
            double toCut = run[last] - run[i];
            if (toCut < JOIN) {
                // Smoothstep from the start of the joint span to the cut.
                double k = 1 - toCut / JOIN;
                w = k * k * (3 - 2 * k);
            }
            // Across the joint the frame turns by its share of the twist; the cut ring takes the
            // head's up outright.
            double[] u = i == last ? cup : square(rotate(up[i], t, twist * w), t);
            double[] s = cross(u, t);

            double r = rad[i];
            if (breach && SpireBreach.inWindow(sp, openSite, p[0], p[1], p[2])) {
                // Pressed through the breach: the pinch ripples toward the head.
                double pinch = squeeze * (PINCH + PULSE * Math.sin(time * 0.9 - run[i] * 0.6));
                r *= 1 - pinch * (1 - w);
            }

            d.arc[i] = run[i];
            d.v[i] = run[i];
            d.px[i] = p[0];
            d.py[i] = p[1];
            d.pz[i] = p[2];
            d.radius[i] = r;
            d.ux[i] = u[0];
            d.uy[i] = u[1];
            d.uz[i] = u[2];
            d.sx[i] = s[0];
            d.sy[i] = s[1];
            d.sz[i] = s[2];
            d.tx[i] = t[0];
            d.ty[i] = t[1];
            d.tz[i] = t[2];
            d.join[i] = w;
        }
        return d;
    }

    /**
     * The radius of ring {@code i} at the angle whose cosine and sine are given: the ring's own,
     * shaped by the look's map, handed over to the cut's profile across the joint.
     */
    public double ringRadius(int i, double cos, double sin, double mapMultiplier, double cutRadius) {
        double body = radius[i] * mapMultiplier;
        return body + (cutRadius - body) * join[i];
    }

    /**
     * Whether a point sits in the spire's stone: within the column between its foot and crown,
     * unless it is in the window of the open breach {@code site}.
     */
    public static boolean inStone(SerpentSpine.Spire sp, double x, double y, double z, int site) {
        if (y < sp.footY() || y > sp.crownY()) {
            return false;
        }
        if (Math.hypot(x - sp.axisX(), z - sp.axisZ()) >= sp.radiusAt(y)) {
            return false;
        }
        return !(SpireBreach.valid(site) && SpireBreach.inWindow(sp, site, x, y, z));
    }

    private static double[] toWorld(double[] local, Vec3 r, Vec3 u, Vec3 f) {
        return new double[] {
                local[0] * r.f_82479_ + local[1] * u.f_82479_ + local[2] * f.f_82479_,
                local[0] * r.f_82480_ + local[1] * u.f_82480_ + local[2] * f.f_82480_,
                local[0] * r.f_82481_ + local[1] * u.f_82481_ + local[2] * f.f_82481_};
    }

    private static double[] hermite(Vec3 a, Vec3 ta, Vec3 b, Vec3 tb, double span, double h) {
        double h2 = h * h, h3 = h2 * h;
        double pa = 2 * h3 - 3 * h2 + 1, ma = (h3 - 2 * h2 + h) * span;
        double pb = -2 * h3 + 3 * h2, mb = (h3 - h2) * span;
        return new double[] {
                pa * a.f_82479_ + ma * ta.f_82479_ + pb * b.f_82479_ + mb * tb.f_82479_,
                pa * a.f_82480_ + ma * ta.f_82480_ + pb * b.f_82480_ + mb * tb.f_82480_,
                pa * a.f_82481_ + ma * ta.f_82481_ + pb * b.f_82481_ + mb * tb.f_82481_};
    }

    /** The Hermite curve's direction at {@code h}, unscaled. */
    private static double[] hermiteSlope(Vec3 a, Vec3 ta, Vec3 b, Vec3 tb, double span, double h) {
        double h2 = h * h;
        double pa = 6 * h2 - 6 * h, ma = (3 * h2 - 4 * h + 1) * span;
        double pb = -6 * h2 + 6 * h, mb = (3 * h2 - 2 * h) * span;
        return new double[] {
                pa * a.f_82479_ + ma * ta.f_82479_ + pb * b.f_82479_ + mb * tb.f_82479_,
                pa * a.f_82480_ + ma * ta.f_82480_ + pb * b.f_82480_ + mb * tb.f_82480_,
                pa * a.f_82481_ + ma * ta.f_82481_ + pb * b.f_82481_ + mb * tb.f_82481_};
    }

    private static double[] vec(Vec3 v) {
        return new double[] {v.f_82479_, v.f_82480_, v.f_82481_};
    }

    private static double[] lerp(Vec3 a, Vec3 b, double h) {
        return new double[] {
                a.f_82479_ + (b.f_82479_ - a.f_82479_) * h,
                a.f_82480_ + (b.f_82480_ - a.f_82480_) * h,
                a.f_82481_ + (b.f_82481_ - a.f_82481_) * h};
    }

    /** {@code a} rotated about the unit axis {@code k} by {@code angle}. */
    private static double[] rotate(double[] a, double[] k, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double[] kxa = cross(k, a);
        double kda = dot(k, a) * (1 - cos);
        return new double[] {
                a[0] * cos + kxa[0] * sin + k[0] * kda,
                a[1] * cos + kxa[1] * sin + k[1] * kda,
                a[2] * cos + kxa[2] * sin + k[2] * kda};
    }

    /** {@code a} made square to the unit {@code t} and unit length, or any square unit if it is parallel. */
    private static double[] square(double[] a, double[] t) {
        double d = dot(a, t);
        double[] out = {a[0] - t[0] * d, a[1] - t[1] * d, a[2] - t[2] * d};
        if (dot(out, out) < 1e-12) {
            out = Math.abs(t[1]) < 0.9 ? cross(t, new double[] {0, 1, 0}) : cross(t, new double[] {1, 0, 0});
        }
        return unit(out);
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double[] unit(double[] a) {
        double len = Math.sqrt(dot(a, a));
        return len < 1e-12 ? new double[] {0, 1, 0} : new double[] {a[0] / len, a[1] / len, a[2] / len};
    }
}
