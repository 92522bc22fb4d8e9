package dev.evrevik.inkwright.common.entity.serpent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry of the magma serpent: the column it coils around and the beads along its body.
 */
public final class SerpentSpine {

    private SerpentSpine() {}

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Beads along the coil. */
    public static final int COIL = 108;
    /** Beads along the neck. */
    public static final int NECK = 10;

    public static final double BODY_R = 3.4;
    public static final double TIP_R = 1.0;
    /** Share of the coil, from the tail tip, over which the radius tapers. */
    public static final double TAIL = 0.18;
    public static final double NECK_R = 2.6;
    public static final double HEAD_SCALE = 1.5;
    public static final double HEAD_LENGTH = 8.25;
    public static final double HEAD_DROP = 2.7;

    /** Height fraction of the coil at spine fraction {@code s}: a blend of linear and
     *  ease-out, weighted by the spire's {@code tight}. */
    public static double rise(Spire spire, double s) {
        // Both terms are 0 at s = 0 and 1 at s = 1 for any tight. With the standard tight 0.34 and
        // s = 0.5: 0.34 × 0.5 + 0.66 × 0.75 = 0.665.
        return spire.tight() * s + (1 - spire.tight()) * (1 - (1 - s) * (1 - s));
    }

    /** Body radius at {@code s}: a smooth taper from TIP_R to BODY_R over the TAIL share. */
    public static double bodyRadius(double s) {
        if (s >= TAIL) return BODY_R;
        double t = s / TAIL;
        // A smoothstep: TIP_R at s = 0, meeting BODY_R with zero slope at s = TAIL. At s = 0.09, t
        // = 0.5 and the radius is 1.0 + 2.4 × 0.5 = 2.2.
        return TIP_R + (BODY_R - TIP_R) * t * t * (3 - 2 * t);
    }

    /**
     * Point on the coil at spine fraction {@code s} (0 = tail tip, 1 = top), rotated about the
     * axis by {@code turn}; it sits outside the column by the body radius plus the gap.
     */
    public static Vec3 coil(Spire spire, double s, double turn) {
        double y = spire.coilFoot() + (spire.coilTop() - spire.coilFoot()) * rise(spire, s);
        // Uses the column radius at this height, so the coil follows the column's taper.
        double rs = spire.radiusAt(y) + bodyRadius(s) + spire.gap();
        // At s = 1 the angle is angle + turn; lower down the spine winds back, by turns × 2π at
        // the tail tip. With 3.5 turns, the tip lands half a turn from the top.
        double theta = spire.angle() + turn - 2 * Math.PI * spire.turns() * (1 - s);
        return new Vec3(spire.axisX() + rs * Math.cos(theta), y, spire.axisZ() + rs * Math.sin(theta));
    }

    /** Neck curve control points, as shares of the distance from the coil top to the head. */
    static final double NECK_ALONG = 0.25;
    static final double NECK_OUT = 0.6;
    static final double NECK_UP = 0.7;
    static final double NECK_BACK = 0.5;
    static final double NECK_OVER = 0.5;

    /** Steps used to integrate the coil's arc length. */
    private static final int SAMPLES = 1024;

    /**
     * A tapered column the serpent coils around, together with the coil's shape: where it
     * starts and tops out, how many turns it makes, how it tightens and its gap off the column.
     */
    public record Spire(double axisX, double axisZ, double footY, double footRadius,
                        double crownY, double crownRadius, double arenaRadius,
                        double coilFoot, double coilTop, double turns, double tight, double angle,
                        double gap) {
        /** The column's radius at height {@code y}: linear from foot to crown, clamped. */
        public double radiusAt(double y) {
            // crownY must differ from footY. If they are equal, y = footY gives a NaN radius.
            double t = (y - footY) / (crownY - footY);
            return footRadius + (crownRadius - footRadius) * Math.min(1, Math.max(0, t));
        }

        /** One block above the crown. */
        public double floor() {
            return crownY + 1;
        }

        public Vec3 axisAt(double y) {
            return new Vec3(axisX, y, axisZ);
        }

        /** A copy shifted by {@code (dx, dy, dz)}; radii and coil shape stay. */
        public Spire moved(double dx, double dy, double dz) {
            // Shifts the same six fields that load offsets for a Relative tag.
            return new Spire(this.axisX + dx, this.axisZ + dz,
                    this.footY + dy, this.footRadius,
                    this.crownY + dy, this.crownRadius, this.arenaRadius,
                    this.coilFoot + dy, this.coilTop + dy,
                    this.turns, this.tight, this.angle, this.gap);
        }

        /**
         * Never writes a Relative flag.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128347_("AxisX", axisX);
            tag.m_128347_("AxisZ", axisZ);
            tag.m_128347_("FootY", footY);
            tag.m_128347_("FootRadius", footRadius);
            tag.m_128347_("CrownY", crownY);
            tag.m_128347_("CrownRadius", crownRadius);
            tag.m_128347_("ArenaRadius", arenaRadius);
            tag.m_128347_("CoilFoot", coilFoot);
            tag.m_128347_("CoilTop", coilTop);
            tag.m_128347_("Turns", turns);
            tag.m_128347_("Tight", tight);
            tag.m_128347_("Angle", angle);
            tag.m_128347_("Gap", gap);
            return tag;
        }

        /** Positions are offset by {@code from} when the tag is flagged {@code Relative}. */
        public static Spire load(CompoundTag tag, Vec3 from) {
            boolean relative = tag.m_128471_("Relative");
            double dx = relative ? from.f_82479_ : 0;
            double dy = relative ? from.f_82480_ : 0;
            double dz = relative ? from.f_82481_ : 0;
            return new Spire(tag.m_128459_("AxisX") + dx, tag.m_128459_("AxisZ") + dz,
                    tag.m_128459_("FootY") + dy, tag.m_128459_("FootRadius"),
                    tag.m_128459_("CrownY") + dy, tag.m_128459_("CrownRadius"),
                    tag.m_128459_("ArenaRadius"),
                    tag.m_128459_("CoilFoot") + dy, tag.m_128459_("CoilTop") + dy,
                    tag.m_128459_("Turns"), tag.m_128459_("Tight"),
                    tag.m_128459_("Angle"), tag.m_128459_("Gap"));
        }

        /** Writes every component in declaration order; {@link #read} reads them back. */
        public void write(FriendlyByteBuf buf) {
            // This order must match the constructor order read uses: 13 doubles, 104 bytes.
            for (double v : new double[] {axisX, axisZ, footY, footRadius, crownY, crownRadius,
                    arenaRadius, coilFoot, coilTop, turns, tight, angle, gap})
                buf.writeDouble(v);
        }

        public static Spire read(FriendlyByteBuf buf) {
            return new Spire(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble());
        }

        /** The default spire for a crown at {@code crownY}, with its sizes scaled by {@code size}. */
        public static Spire standard(double axisX, double crownY, double axisZ, double size) {
            // At size 1 with crownY 100: foot at 4, foot radius 13, crown radius 10.5, coil from 6
            // to 90, gap 1.2. Turns, tight and angle do not scale.
            double upright = 96 * size;
            double foot = crownY - upright;
            double wallInset = 16.5 * size;
            return new Spire(axisX, axisZ, foot, 13 * size, crownY, 10.5 * size, wallInset,
                    foot + 2 * size, crownY - 10 * size, 3.5, 0.34,
                    Math.PI / 2, 1.2 * size);
        }
    }

    public enum Kind { TAIL, SEGMENT, BAND }

    /** One bead: its position and frame, radius and length along the spine. */
    public record Piece(Vec3 pos, Vec3 forward, Vec3 up, double radius, double length, Kind kind) {}

    /**
     * Samples the coil once by arc length: {@code COIL} beads spaced evenly from the tail tip,
     * then {@code NECK} beads along a cubic Bezier up to the head.
     */
    public static final class Layout {
        private final Spire spire;
        private final double[] at = new double[COIL];
        private final double step;
        private final double[] run = new double[SAMPLES + 1];

        public Layout(Spire spire) {
            this.spire = spire;
            // Cumulative arc length of the coil, so the beads can be spaced evenly along it.
            double[] run = this.run;
            // Sampled at turn 0. A turn only rotates the coil about the axis and leaves its arc
            // length unchanged, so this table and at[] serve every turn passed to pieces.
            Vec3 last = coil(spire, 0, 0);
            for (int k = 1; k <= SAMPLES; k++) {
                Vec3 p = coil(spire, (double) k / SAMPLES, 0);
                run[k] = run[k - 1] + p.m_82554_(last);
                last = p;
            }
            // run[0] stays 0, so run[SAMPLES] is the whole coil length.
            this.step = run[SAMPLES] / COIL;
            // at[i]: the spine fraction at the centre of bead i.  Monotone in i, so one
            // forward walk places them all.
            int k = 0;
            for (int i = 0; i < COIL; i++) {
                // Centres sit half a step in: the first bead is half a step from the tail tip, the
                // last half a step below the top.
                double want = (i + 0.5) * this.step;
                while (k < SAMPLES - 1 && run[k + 1] < want) k++;
                // The floor keeps a zero-length sample from dividing by zero.
                double f = (want - run[k]) / Math.max(1e-9, run[k + 1] - run[k]);
                this.at[i] = (k + f) / SAMPLES;
            }
        }

        public Spire spire() { return this.spire; }

        /** The arc-length spacing between coil beads. */
        public double step() { return this.step; }

        /** Arc length of the coil from the tail tip to its top. */
        public double coilLength() { return this.run[SAMPLES]; }

        /** The spine fraction at the given arc length from the tail tip, clamped to [0, 1]. */
        public double sAtArc(double arc) {
            if (arc <= 0) return 0;
            if (arc >= this.run[SAMPLES]) return 1;
            int lo = 0;
            int hi = SAMPLES;
            // Keeps run[lo] <= arc < run[hi]; the clamps above make that hold on entry.
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (this.run[mid] <= arc) lo = mid; else hi = mid;
            }
            double f = (arc - this.run[lo]) / Math.max(1e-12, this.run[hi] - this.run[lo]);
            return (lo + f) / SAMPLES;
        }

        /** The spine fraction coil bead {@code i} sits at. */
        public double sOf(int i) { return this.at[i]; }

        /**
         * Every bead for this pose, tail tip first: the coil beads rotated by {@code turn},
         * then the neck beads up to {@code head}.
         */
        public Piece[] pieces(double turn, Vec3 head,
                              Vec3 forward) {
            Piece[] out = new Piece[COIL + NECK];
            Vec3 axis = new Vec3(spire.axisX(), 0, spire.axisZ());
            for (int i = 0; i < COIL; i++) {
                double s = at[i];
                Vec3 p = coil(spire, s, turn);
                // A central difference, clamped at both ends, gives the tangent.
                Vec3 f = coil(spire, Math.min(1, s + 1e-3), turn).m_82546_(coil(spire, Math.max(0, s - 1e-3), turn)).m_82541_();
                // The horizontal direction from the axis out to the bead, so the frame's up points
                // away from the column.
                Vec3 out0 = new Vec3(p.f_82479_ - axis.f_82479_, 0, p.f_82481_ - axis.f_82481_).m_82541_();
                // Bead 0 is TAIL, then odd beads are SEGMENT and even beads BAND.
                out[i] = new Piece(p, f, upFor(f, out0), bodyRadius(s), step, i == 0 ? Kind.TAIL : (i % 2 == 1 ? Kind.SEGMENT : Kind.BAND));
            }
            // The neck: a cubic Bezier from the top of the coil to the head, leaving the coil
            // along its tangent and arriving along the head's forward.
            Vec3 start = coil(spire, 1, turn);
            Vec3 startTangent = start.m_82546_(coil(spire, 1 - 1e-3, turn)).m_82541_();
            Vec3 out0 = new Vec3(start.f_82479_ - axis.f_82479_, 0, start.f_82481_ - axis.f_82481_).m_82541_();
            Vec3 forwardUnit = forward.m_82541_();
            // Every control offset scales with the straight distance from the coil top to the
            // head, so the neck keeps its shape as the head moves.
            double span = head.m_82554_(start);
            Vec3 ctrl1 = start.m_82549_(startTangent.m_82490_(NECK_ALONG * span)).m_82549_(out0.m_82490_(NECK_OUT * span)).m_82549_(UP.m_82490_(NECK_UP * span));
            Vec3 ctrl2 = head.m_82546_(forwardUnit.m_82490_(NECK_BACK * span)).m_82549_(UP.m_82490_(NECK_OVER * span));
            // Arc-length table of the neck curve, so its beads are spaced evenly too.
            int n = 64;
            double[] run = new double[n + 1];
            Vec3 last = start;
            for (int k = 1; k <= n; k++) {
                Vec3 p = bezier(start, ctrl1, ctrl2, head, (double) k / n);
                run[k] = run[k - 1] + p.m_82554_(last);
                last = p;
            }
            double nstep = run[n] / 10;
            int k = 0;
            // The 10 here and in nstep must equal NECK, since out has room for exactly NECK neck
            // beads. COIL is even, so neck indices keep the SEGMENT/BAND alternation across the
            // join.
            for (int j = 0; j < 10; j++) {
                double want = (j + 0.5) * nstep;
                while (k < n - 1 && run[k + 1] < want) k++;
                double t = (k + (want - run[k]) / Math.max(1e-9, run[k + 1] - run[k])) / n;
                Vec3 p = bezier(start, ctrl1, ctrl2, head, t);
                Vec3 f = bezier(start, ctrl1, ctrl2, head, Math.min(1, t + 1e-3)).m_82546_(bezier(start, ctrl1, ctrl2, head, Math.max(0, t - 1e-3))).m_82541_();
                // The frame's up turns from the coil's outward direction at the join to world up
                // at the head.
                Vec3 blend = out0.m_82490_(1 - t).m_82549_(UP.m_82490_(t)).m_82541_();
                // The neck tapers from BODY_R at the coil to NECK_R at the head.
                out[COIL + j] = new Piece(p, f, upFor(f, blend), BODY_R + (NECK_R - BODY_R) * t, nstep, (COIL + j) % 2 == 1 ? Kind.SEGMENT : Kind.BAND);
            }
            return out;
        }
    }

    /** World up made perpendicular to the heading. */
    public static Vec3 headUp(Vec3 forward) {
        return upFor(forward.m_82541_(), UP);
    }

    /** The mouth point: ahead of the head along {@code forward} and below it along the head's up. */
    public static Vec3 mouth(Vec3 head, Vec3 forward) {
        Vec3 f = forward.m_82541_();
        // 6.6 is 0.8 × HEAD_LENGTH and 1.215 is 0.45 × HEAD_DROP. These literals do not follow
        // changes to those constants.
        return head.m_82549_(f.m_82490_(6.6000000000000005)).m_82546_(headUp(f).m_82490_(1.215));
    }

    /** A point on the cubic Bezier a-b-c-d at {@code t}. */
    static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        double u = 1 - t;
        // Gives a at t = 0 and d at t = 1.
        return a.m_82490_(u * u * u).m_82549_(b.m_82490_(3 * u * u * t)).m_82549_(c.m_82490_(3 * u * t * t)).m_82549_(d.m_82490_(t * t * t));
    }

    /** The up for a frame along {@code f}: {@code want} made perpendicular to it, falling back
     *  to world up and then +X when that degenerates. */
    static Vec3 upFor(Vec3 f, Vec3 want) {
        // Projects want off f, which assumes f is unit length; callers here normalise it first.
        Vec3 u = want.m_82546_(f.m_82490_(want.m_82526_(f)));
        // A want parallel to f leaves nothing, so world up is tried next, then +X when f is
        // vertical.
        if (u.m_82556_() < 1e-10) {
            u = UP.m_82546_(f.m_82490_(UP.m_82526_(f)));
            if (u.m_82556_() < 1e-10) u = new Vec3(1, 0, 0);
        }
        return u.m_82541_();
    }
}
