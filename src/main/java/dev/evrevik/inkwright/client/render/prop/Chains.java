package dev.evrevik.inkwright.client.render.prop;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Chains and cords built from props laid end to end: hung between two points
 * along a sagging parabola, or coiled in a ring about a centre.
 */
public final class Chains {

    private Chains() {}

    /** Prop id of a single chain link. */
    public static final String LINK = "chain_link";

    /** Link pitch in model pixels per unit of scale. */
    public static final float PITCH_UNITS = 4f;

    /** Samples used to measure the hang's arc length. */
    private static final int WALK = 96;

    /**
     * The sag of a hang of {@code length} blocks between points {@code span}
     * apart: the parabola's drop at the midpoint, or zero when there is no
     * slack.
     */
    public static double sagFor(double span, double length) {
        // Solving L ≈ span + 8h²/(3·span) for h. For example, span 2 and length 2.1 give h =
        // √0.075 ≈ 0.27.
        if (length <= span || span <= 1e-6) return 0;
        // a parabola dropping h over span/2 has length 8h²/(3·span) + span
        return Math.sqrt(3 * span * (length - span) / 8);
    }

    /**
     * The distance between links at a given scale.
     */
    public static double pitch(float scale) {
        // At scale 1 a link pitch is 0.25 blocks.
        return PITCH_UNITS / 16d * scale;
    }

    /**
     * The curve a hang makes: straight between the points when {@code sag} is
     * zero, the parabola sagging below the chord otherwise.
     *
     * @param t the fraction along the chord, 0 at {@code from} to 1 at {@code to}
     */
    public static Vec3 hang(Vec3 from, Vec3 to, double sag, double t) {
        Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(t));
        // the drop is zero at both ends
        return sag == 0 ? p : p.m_82492_(0, sag * 4 * t * (1 - t), 0);
    }

    /**
     * Run a hanging chain between two points, one link per step of the walk.
     * Zero-length steps are skipped.
     *
     * @param sag    the curve's drop below the straight line, in blocks
     * @param offset the first link's place in the roll alternation
     * @return the links drawn
     */
    public static int links(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to,
                                  double sag, float scale, int light, float alpha, int offset) {
        BakedProp link = Props.get(LINK);
        if (link == null) return 0;
        double len = pitch(scale);
        // walk the hang by arc length; each link lies along its own chord
        Vec3[] pts = walk(from, to, sag, len);
        int drawn = 0;
        for (int i = 0; i + 1 < pts.length; i++) {
            Vec3 a = pts[i], b = pts[i + 1];
            Vec3 delta = b.m_82546_(a);
            if (delta.m_82556_() < 1e-10) continue; // skip zero-length steps
            Props.draw(link, pose, buffers,
                    along(Props.at(a.m_82549_(delta.m_82490_(0.5))), delta)
                            // alternate links are rolled a quarter turn
                            .roll((i + offset & 1) == 0 ? 0f : 90f)
                            .scale(scale)
                            .light(light).alpha(alpha));
            drawn++;
        }
        return drawn;
    }

    /**
     * A chain coiled in a plane about a centre, each link set along the
     * circle.
     *
     * @param normal the plane's normal
     * @param turn   spins the whole ring about that normal, degrees
     * @return the links drawn
     */
    public static int loop(PoseStack pose, MultiBufferSource buffers, Vec3 centre, Vec3 normal,
                           double radius, float scale, float turn, int light, float alpha) {
        BakedProp link = Props.get(LINK);
        if (link == null || radius <= 0) return 0;
        Vec3 n = normal.m_82541_();
        // Crossing with up fails near vertical normals, so +x is used there instead.
        Vec3 u = Math.abs(n.f_82480_) < 0.9 ? n.m_82537_(new Vec3(0, 1, 0)).m_82541_()
                : n.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();
        // an even count keeps the alternating rolls matched where the loop closes
        int count = Math.max(6, (int) Math.round(2 * Math.PI * radius
                / pitch(scale)));
        // Adds one when the count is odd.
        count += count & 1;
        // re-space on the chosen count so the loop closes without a gap
        radius = count * pitch(scale) / (2 * Math.PI);
        for (int i = 0; i < count; i++) {
            double a = Math.toRadians(turn) + 2 * Math.PI * i / count;
            double b = a + 2 * Math.PI / count;
            Vec3 p = centre.m_82549_(u.m_82490_(Math.cos(a) * radius)).m_82549_(v.m_82490_(Math.sin(a) * radius));
            Vec3 q = centre.m_82549_(u.m_82490_(Math.cos(b) * radius)).m_82549_(v.m_82490_(Math.sin(b) * radius));
            Vec3 delta = q.m_82546_(p);
            Props.draw(link, pose, buffers,
                    along(Props.at(p.m_82549_(delta.m_82490_(0.5))), delta)
                            .roll((i & 1) == 0 ? 0f : 90f)
                            .scale(scale)
                            .light(light).alpha(alpha));
        }
        return count;
    }

    /**
     * A hang of the given prop, drawn as a curve of short straight pieces
     * along the sag parabola.
     *
     * @param spans how many pieces to lay end to end
     * @return false when the prop is missing
     */
    public static boolean cord(PoseStack pose, MultiBufferSource buffers, String prop,
                               Vec3 from, Vec3 to, double sag, int spans,
                               float scale, int light, float alpha) {
        BakedProp cord = Props.get(prop);
        if (cord == null) return false;
        // Fewer than one span is drawn as one straight piece.
        int n = Math.max(1, spans);
        Vec3 a = from;
        for (int i = 1; i <= n; i++) {
            Vec3 b = hang(from, to, sag, i / (double) n);
            Vec3 delta = b.m_82546_(a);
            double length = delta.m_82553_();
            if (length > 1e-5) {
                Props.draw(cord, pose, buffers,
                        along(Props.at(a.m_82549_(delta.m_82490_(0.5))), delta)
                                // stretch the piece to the segment's length
                                .scale(scale)
                                .stretch((float) (length / scale))
                                .light(light).alpha(alpha));
            }
            a = b;
        }
        return true;
    }

    /** Turn a prop onto a direction: yaw to face it, pitch to meet its slope. */
    public static Props.Placement along(Props.Placement p, Vec3 delta) {
        // A purely vertical delta gives a pitch of ±90 degrees.
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        p.facing(delta);
        return p.pitch((float) Math.toDegrees(Math.atan2(delta.f_82480_, horizontal)));
    }

    /**
     * The hang, walked off by arc length in equal chords of about
     * {@code step}; the endpoints are kept exactly.
     */
    static Vec3[] walk(Vec3 from, Vec3 to, double sag, double step) {
        // The arc length comes from 96 straight samples, which run a little short of the true
        // curve.
        Vec3[] fine = new Vec3[WALK + 1];
        double total = 0;
        for (int i = 0; i <= WALK; i++) {
            fine[i] = hang(from, to, sag, i / (double) WALK);
            if (i > 0) total += fine[i].m_82554_(fine[i - 1]);
        }
        // the chord count that best fits the arc length at this step
        int count = Math.max(1, (int) Math.round(total / step));
        double each = total / count;
        Vec3[] out = new Vec3[count + 1];
        out[0] = from;
        int k = 1;
        double run = 0, want = each;
        for (int i = 1; i <= WALK && k < count; i++) {
            double seg = fine[i].m_82554_(fine[i - 1]);
            // place interior points where the running length reaches each target
            while (k < count && run + seg >= want) {
                // Guards the division when two samples coincide.
                double f = seg <= 0 ? 0 : (want - run) / seg;
                out[k++] = fine[i - 1].m_82549_(fine[i].m_82546_(fine[i - 1]).m_82490_(f));
                want += each;
            }
            run += seg;
        }
        while (k < count) out[k++] = to;
        // The end is pinned exactly, whatever the walk reached.
        out[count] = to;
        return out;
    }
}
