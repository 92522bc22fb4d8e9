/*
 * Builds weapon figures out of solids, ribbons, ink strokes and flares. Each nested look
 * implements FigureLook: its draw method picks a routine by the effect's kind and returns false
 * for kinds it does not handle, and its standing method runs ARC and, where used, SLASH or
 * SHOCKWAVE once, handing other kinds to FigureLook.heldAt. Every routine works from a time t that
 * out() treats as running 0 to 1. The static helpers at the top supply easing curves, frame
 * vectors and the slab, rod and coin solids. No field is written after initialisation, so each
 * frame is computed afresh from the effect and t.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

public final class WeaponLooks {

    /**
     * Point in t where one-shot figures start to fade: out() holds full alpha up to here, and
     * once() passes it on to CraftProps.oneShot.
     */
    static final float DONE = 0.85f;

    private WeaponLooks() {}

    /**
     * Fixed key-light direction, normalised once, that slab and coin shade against; it leans up
     * and off to one side, so the faces of a box each get a different brightness.
     */
    private static final Vec3 KEY = new Vec3(0.35, 1.0, 0.25).m_82541_();
    /**
     * World up, used as the reference when building side vectors and as the fallback normal for a
     * coin.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Standing value for kinds that play once, taken from CraftProps.oneShot with the effect's
     * tick length and DONE.
     */
    static float once(Sfx.Effect fx, float stood) {
        return CraftProps.oneShot(stood, fx.ticks(), DONE);
    }

    /**
     * Alpha envelope that stays 1 until DONE and then falls linearly to 0 at t = 1; t = 0.925
     * gives 0.075 / 0.15 = 0.5, and anything past 1 clamps to 0.
     */
    static float out(float t) {
        return t <= DONE ? 1f : Math.max(0f, (1f - t) / (1f - DONE));
    }

    /**
     * Quadratic ease-out on x clamped to [0,1]: it moves fast at first and flattens at the end, so
     * x = 0.5 already gives 0.75.
     */
    static float ease(float x) {
        float c = Math.max(0f, Math.min(1f, x));
        return 1f - (1f - c) * (1f - c);
    }

    /**
     * Smoothstep on x clamped to [0,1]: slow at both ends, with 0.5 mapping to 0.5 and 0.25 to
     * 0.15625.
     */
    static float smooth(float x) {
        float c = Math.max(0f, Math.min(1f, x));
        return c * c * (3f - 2f * c);
    }

    /**
     * Returns a + (b − a)·f; f is not clamped, so values outside [0,1] extrapolate past the ends.
     */
    static Vec3 lerp(Vec3 a, Vec3 b, double f) {
        return a.m_82549_(b.m_82546_(a).m_82490_(f));
    }

    /**
     * Unit side vector square to both dir and world up; when dir points straight up or down, or is
     * zero, that product vanishes and the x axis stands in.
     */
    static Vec3 across(Vec3 dir) {
        Vec3 side = dir.m_82537_(UP);
        if (side.m_82556_() < 1.0e-8) {
            side = new Vec3(1, 0, 0);
        }
        return side.m_82541_();
    }

    /**
     * Completes a frame with dir by crossing its across() side with dir; for any horizontal dir
     * the result is world up.
     */
    static Vec3 upOf(Vec3 dir) {
        return across(dir).m_82537_(dir.m_82541_()).m_82541_();
    }

    /**
     * Per-channel blend of the first three entries: k = 0 gives a, k = 1 gives b, and 0.5 gives
     * the midpoint colour.
     */
    static float[] mix(float[] a, float[] b, float k) {
        return new float[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    /**
     * A box of flat-shaded faces around {@code c}, half-extents {@code hx, hy, hz} along the given axes, each face
     * lit by how much it turns toward a fixed key light. Only faces turned toward the eye are drawn; a null eye
     * draws all six.
     */
    static void slab(PoseStack pose, MultiBufferSource buffers, Vec3 c, Vec3 x, Vec3 y, Vec3 z, double hx, double hy,
                     double hz, Vec3 eye, float red, float green, float blue, float alpha) {
        // Slabs that are all but invisible are skipped before any render type or vertex work.
        if (alpha <= 0.003f) {
            return;
        }
        RenderType solid = InkwrightRenderTypes.solid(Shapes.FLAT);
        Vec3[] axes = {x, y, z};
        double[] h = {hx, hy, hz};
        // i walks the three axes and s both signs, so each of the six faces has outward normal
        // axis·s and its centre sits half-extent h[i] out from c.
        for (int i = 0; i < 3; i++) {
            for (int s = -1; s <= 1; s += 2) {
                Vec3 n = axes[i].m_82490_(s);
                Vec3 face = c.m_82549_(n.m_82490_(h[i]));
                // Back faces are culled: when the vector from the face centre to the eye does not
                // point along the face's outward normal, the face is skipped.
                if (eye != null && eye.m_82546_(face).m_82526_(n) <= 0.0) {
                    continue;
                }
                // The other two axes, scaled by their half-extents, span the face, so its corners
                // are face ± u ± v, taken in cyclic order.
                Vec3 u = axes[(i + 1) % 3].m_82490_(h[(i + 1) % 3]);
                Vec3 v = axes[(i + 2) % 3].m_82490_(h[(i + 2) % 3]);
                // Brightness runs from 0.42 for faces turned away from KEY up to 1.0 for a face
                // pointing straight at it, so no face goes fully black.
                float light = 0.42f + 0.58f * (float) Math.max(0.0, n.m_82526_(KEY));
                Billboards.quad(pose, buffers, solid, face.m_82546_(u).m_82546_(v), face.m_82549_(u).m_82546_(v),
                        face.m_82549_(u).m_82549_(v), face.m_82546_(u).m_82549_(v), 0, 1, 0, 1,
                        red * light, green * light, blue * light, alpha,
                        red * light, green * light, blue * light, alpha);
            }
        }
    }

    /**
     * A square-section rod from {@code from} to {@code to}, drawn as a slab along its axis.
     */
    static void rod(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to, float half, Vec3 eye,
                    float red, float green, float blue, float alpha) {
        Vec3 axis = to.m_82546_(from);
        double len = axis.m_82553_();
        // A rod shorter than 1e-6 is skipped, since its direction cannot be normalised.
        if (len < 1.0e-6) {
            return;
        }
        Vec3 f = axis.m_82490_(1 / len);
        // The side axis comes from the rod direction crossed with up, unless the rod lies within
        // about 18 degrees of vertical (|y| ≥ 0.95); there the x axis is used so the cross product
        // stays well clear of zero.
        Vec3 side = Math.abs(f.f_82480_) < 0.95 ? f.m_82537_(UP) : f.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        // u is square to both side and f, giving slab three mutually perpendicular unit axes.
        Vec3 u = side.m_82537_(f).m_82541_();
        Vec3 mid = from.m_82549_(axis.m_82490_(0.5));
        // Widen the cross-section with distance so the rod never thins to nothing on screen.
        float h = Math.max(half, Shapes.minWidth(eye, mid, 0.7071f));
        // Half-extents are h across both side axes and half the length along f, centred on the
        // midpoint, so the box runs exactly from `from` to `to`.
        slab(pose, buffers, mid, side, f, u, h, len * 0.5, h, eye, red, green, blue, alpha);
    }

    /**
     * A flat disc facing {@code normal}, at least {@code radius} wide and widened with distance so it stays
     * visible. Seen nearly face-on it also flashes.
     */
    static void coin(PoseStack pose, MultiBufferSource buffers, Vec3 c, Vec3 normal, float radius, Vec3 eye,
                     float red, float green, float blue, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        // A zero-length normal falls back to facing up instead of producing a NaN frame.
        Vec3 n = normal.m_82556_() < 1.0e-8 ? UP : normal.m_82541_();
        // The first tangent uses the x axis as its reference when n lies within about 26 degrees
        // of vertical (|y| > 0.9), which keeps the cross product well conditioned.
        Vec3 t1 = n.m_82537_(Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : UP).m_82541_();
        Vec3 t2 = n.m_82537_(t1).m_82541_();
        // The drawn radius is at least 1.6 times the distance-based minimum width, so a far-off
        // coin still reads as a disc.
        float r = Math.max(radius, Shapes.minWidth(eye, c, 1f) * 1.6f);
        // The absolute value lights both faces of the disc alike, from 0.5 when it is edge-on to
        // KEY up to 1.0 when it faces it.
        float light = 0.5f + 0.5f * (float) Math.abs(n.m_82526_(KEY));
        // A fan of wedges, brighter at the centre than at the rim.
        RenderType solid = InkwrightRenderTypes.solid(Shapes.FLAT);
        // Twelve wedges of 30 degrees each; each quad repeats the centre as two of its corners, so
        // it fills a triangle.
        int segments = 12;
        for (int i = 0; i < segments; i++) {
            double a0 = 2 * Math.PI * i / segments;
            double a1 = 2 * Math.PI * (i + 1) / segments;
            Vec3 p0 = c.m_82549_(t1.m_82490_(Math.cos(a0) * r)).m_82549_(t2.m_82490_(Math.sin(a0) * r));
            Vec3 p1 = c.m_82549_(t1.m_82490_(Math.cos(a1) * r)).m_82549_(t2.m_82490_(Math.sin(a1) * r));
            // The rim colour is 72 percent of the centre colour.
            Billboards.quad(pose, buffers, solid, c, c, p1, p0, 0, 1, 0, 1,
                    red * light, green * light, blue * light, alpha,
                    red * light * 0.72f, green * light * 0.72f, blue * light * 0.72f, alpha);
        }
        if (eye != null) {
            Vec3 see = eye.m_82546_(c);
            if (see.m_82556_() > 1.0e-8) {
                // facing is |cos| of the angle between the line of sight and the disc normal: 1
                // face-on, 0 edge-on.
                float facing = (float) Math.abs(see.m_82541_().m_82526_(n));
                if (facing > 0.75f) {
                    // Flare size rises from zero at facing 0.75 to 3.2·r face-on; at facing 0.875
                    // it is 1.6·r.
                    Shapes.flare(pose, buffers, c, r * 3.2f * (facing - 0.75f) / 0.25f, 20f,
                            1f, 0.95f, 0.8f, alpha * 0.9f);
                }
            }
        }
    }

    /**
     * Points of an arc in the plane spanned by {@code a,b} around {@code c}, angles {@code from..to}
     * in radians.
     */
    static List<Vec3> arc(Vec3 c, Vec3 a, Vec3 b, double radius, double fromRad, double toRad, int count) {
        // Returns count points with both ends included; count 1 gives only the point at fromRad,
        // and count 0 gives an empty list.
        List<Vec3> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Math.max keeps the divisor at least 1, so a single-point arc does not divide by
            // zero.
            double th = fromRad + (toRad - fromRad) * i / Math.max(1, count - 1);
            out.add(c.m_82549_(a.m_82490_(Math.cos(th) * radius)).m_82549_(b.m_82490_(Math.sin(th) * radius)));
        }
        return out;
    }

    /** The proof press: a platen screwed down onto its target, leaving a print. */
    public static final class ProofPress implements FigureLook {

        /**
         * Half-width of the square platen; stamp uses the same value, so the print matches the
         * plate that made it.
         */
        static final double PLATE = 0.55;
        /**
         * Half-thickness of the plate; on landing its centre ends this far above the crown, so its
         * underside rests on it.
         */
        static final double THICK = 0.08;
        /**
         * Length of the screw shaft standing above the plate.
         */
        static final double SCREW = 1.25;
        /**
         * Fraction of t at which the platen lands; the bounce, impact flare, shards and the stamp
         * all time themselves from it.
         */
        static final float LAND = 0.22f;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // ARC (the platen) and SHOCKWAVE (the print) play once; any other kind uses
            // FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SHOCKWAVE ? once(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Only ARC reports true here.
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.ARC) {
                // The EffekMarks result goes in as played, so platen draws the solid press either
                // way but skips its streaks and impact when it is true.
                platen(fx, t, pose, buffers, eye, EffekMarks.figure(fx, "fig_weapon_proof_press_arc"));
                return true;
            }
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                stamp(fx, t, pose, buffers, eye);
                return true;
            }
            return false;
        }

        private static void platen(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                                   Vec3 eye, boolean played) {
            float a = out(t);
            if (a <= 0.003f) {
                return;
            }
            Vec3 top = BookLooksA.at(fx);
            Vec3 crown = BookLooksA.end(fx);
            // Screw turns come from the effect's roll, rounded and clamped to 1..12; a roll of 0
            // still gives one turn.
            int turns = Math.max(1, Math.min(12, Math.round(fx.roll())));
            // The platen drops as the screw turns, then settles with a small bounce.
            float fall = Math.min(1f, t / LAND);
            // Squaring makes the fall speed up as it goes; at t = 0.11, half of LAND, the plate
            // has covered only a quarter of the drop.
            float f = fall * fall;
            // Settle is a dip of at most 0.05 that makes one half sine every 0.12 of t and decays
            // to nothing 0.24 after landing; at t = LAND + 0.06 it is −0.05·1·0.75 = −0.0375.
            double settle = t > LAND ? -0.05 * Math.sin((t - LAND) / 0.12 * Math.PI) * Math.max(0f, 1f - (t - LAND) / 0.24f) : 0;
            // The plate drops from the top point to THICK above the crown, then takes the settle
            // offset.
            Vec3 plate = lerp(top, crown.m_82520_(0, THICK, 0), f).m_82520_(0, settle, 0);
            Vec3 x = new Vec3(1, 0, 0);
            Vec3 z = new Vec3(0, 0, 1);
            float br = 0.74f, bg = 0.63f, bb = 0.4f;
            // The platen itself.
            slab(pose, buffers, plate, x, UP, z, PLATE, THICK, PLATE, eye, br, bg, bb, a);
            // Brass rim around the platen's top.
            Vec3 lid = plate.m_82520_(0, THICK + 0.005, 0);
            // Corners of the plate's top face, listed in order around the square so that
            // consecutive pairs make its four edges.
            Vec3[] corner = {lid.m_82520_(-PLATE, 0, -PLATE), lid.m_82520_(PLATE, 0, -PLATE),
                    lid.m_82520_(PLATE, 0, PLATE), lid.m_82520_(-PLATE, 0, PLATE)};
            for (int i = 0; i < 4; i++) {
                Shapes.string(pose, buffers, corner[i], corner[(i + 1) % 4], eye, 0.018f, 1f, 0.86f, 0.52f, a * 0.8f);
            }
            // foot is the top face of the plate and head the top of the screw shaft.
            Vec3 foot = plate.m_82520_(0, THICK, 0);
            Vec3 head = foot.m_82520_(0, SCREW, 0);
            rod(pose, buffers, foot, head, 0.035f, eye, 0.34f, 0.33f, 0.31f, a);
            // The screw thread, coiling up the shaft as it turns; coils from the ninth on are red.
            double spin = f * turns * (Math.PI * 2) + (t > LAND ? turns * (Math.PI * 2) : 0);
            for (int coil = 0; coil < turns; coil++) {
                List<Vec3> thread = new ArrayList<>();
                // The coils divide the shaft from 0.1 to SCREW − 0.1 equally; with 4 turns each
                // one climbs 1.05 / 4 = 0.2625.
                double from = 0.1 + (SCREW - 0.2) * coil / turns;
                double run = (SCREW - 0.2) / turns;
                // Eleven points trace one full revolution per coil at radius 0.07, shifted by spin
                // so the thread turns along with the handle.
                for (int i = 0; i <= 10; i++) {
                    double k = i / 10.0;
                    double th = spin + (coil + k) * Math.PI * 2;
                    thread.add(foot.m_82520_(Math.cos(th) * 0.07, from + run * k, Math.sin(th) * 0.07));
                }
                boolean blood = coil >= 8;
                Shapes.ribbon(pose, buffers, thread, eye, 0.016f,
                        blood ? 0.95f : 0.98f, blood ? 0.22f : 0.82f, blood ? 0.16f : 0.46f, a);
            }
            // The handle bar it turns by.
            Vec3 bar = new Vec3(Math.cos(spin) * 0.5, 0, Math.sin(spin) * 0.5);
            rod(pose, buffers, head.m_82546_(bar), head.m_82549_(bar), 0.03f, eye, br, bg, bb, a);
            Shapes.string(pose, buffers, head.m_82546_(bar), head.m_82549_(bar), eye, 0.01f, 1f, 0.86f, 0.52f, a * 0.6f);
            // When EffekMarks reported true, only the solid press is drawn.
            if (played) {
                return;
            }
            // Streaks rising from each corner while the platen drops.
            if (t < LAND) {
                // drop is how far the plate has fallen so far; each streak is 0.8·drop + 0.1 long,
                // capped at 0.9, and grows more opaque with fall.
                double drop = top.f_82480_ - plate.f_82480_;
                for (int i = 0; i < 4; i++) {
                    Vec3 c = corner[i].m_82492_(0, 0, 0);
                    Shapes.string(pose, buffers, c, c.m_82520_(0, Math.min(0.9, drop * 0.8 + 0.1), 0),
                            eye, 0.012f, 1f, 0.9f, 0.65f, 0.5f * fall);
                }
            }
            // Impact progress runs from LAND to t = 0.38; the flare and shards show only within
            // that window.
            float hit = Deeds.between(t, LAND, 0.38f);
            if (t >= LAND && hit < 1f) {
                Shapes.flare(pose, buffers, crown, 0.9f * (1f - hit), 45f, 1f, 0.9f, 0.6f, 1f - hit);
                Vec3 under = crown.m_82520_(0, 0.03, 0);
                Vec3[] edge = {x, x.m_82490_(-1), z, z.m_82490_(-1)};
                for (Vec3 e : edge) {
                    // Shards start at 0.9 of the plate half-width out from the centre and slide to
                    // 1.5, growing from 0.35 to 0.75 long.
                    Vec3 from = under.m_82549_(e.m_82490_(PLATE * (0.9 + 0.6 * hit)));
                    Shapes.shard(pose, buffers, from, from.m_82549_(e.m_82490_(0.35 + 0.4 * hit)),
                            eye, 0.012f, 1f, 0.9f, 0.62f, (1f - hit) * 0.9f);
                }
            }
        }

        /** The print left on the ground where the platen landed. */
        private static void stamp(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // The print does not exist until the platen has landed.
            if (t < LAND) {
                return;
            }
            float a = out(t);
            Vec3 c = BookLooksA.at(fx);
            // The spreading front reaches at least 0.6, which is still past PLATE.
            float reach = Math.max(0.6f, fx.radius());
            double half = PLATE;
            float ink = a * 0.9f;
            // The die's outline and its text rows, inked as it presses.
            float press = Deeds.between(t, LAND, LAND + 0.04f);
            // Four bars trace the square outline of the die, corner to corner.
            InkCover.bar(pose, buffers, c.m_82520_(-half, 0, -half), c.m_82520_(half, 0, -half), 0.05f, 0.05f, 0.045f, 0.04f, ink * press);
            InkCover.bar(pose, buffers, c.m_82520_(half, 0, -half), c.m_82520_(half, 0, half), 0.05f, 0.05f, 0.045f, 0.04f, ink * press);
            InkCover.bar(pose, buffers, c.m_82520_(half, 0, half), c.m_82520_(-half, 0, half), 0.05f, 0.05f, 0.045f, 0.04f, ink * press);
            InkCover.bar(pose, buffers, c.m_82520_(-half, 0, half), c.m_82520_(-half, 0, -half), 0.05f, 0.05f, 0.045f, 0.04f, ink * press);
            for (int row = 0; row < 5; row++) {
                // Five rows 0.18 apart, starting 0.18 in from the edge; with half at 0.55 they
                // fall at z = −0.37 to 0.35.
                double zz = -half + 0.18 + row * 0.18;
                // Each row runs 0.55 + 0.45·hash(row, 7) times the inner width 2·half − 0.3, so
                // the rows end at different lengths like lines of type.
                double len = (half * 2 - 0.3) * (0.55 + 0.45 * Shapes.hash(row, 7));
                InkCover.bar(pose, buffers, c.m_82520_(-half + 0.15, 0, zz), c.m_82520_(-half + 0.15 + len, 0, zz),
                        0.035f, 0.06f, 0.05f, 0.045f, ink * press * 0.85f);
            }
            // A square front spreads out from the die to the effect's reach, fading as it goes.
            float s = ease(Deeds.between(t, LAND, 0.6f));
            // The front's half-width grows from PLATE out to reach as s goes from 0 to 1.
            double h = half + (reach - half) * s;
            // The front fades to a quarter of a by the time it reaches its full size.
            float front = a * (1f - 0.75f * s);
            // The front sits 0.05 above the print, so it does not fight with the ground ink.
            Vec3 y = new Vec3(0, 0.05, 0);
            Vec3[] q = {c.m_82520_(-h, 0, -h).m_82549_(y), c.m_82520_(h, 0, -h).m_82549_(y),
                    c.m_82520_(h, 0, h).m_82549_(y), c.m_82520_(-h, 0, h).m_82549_(y)};
            for (int i = 0; i < 4; i++) {
                InkCover.bar(pose, buffers, q[i], q[(i + 1) % 4], 0.09f, 0.2f, 0.16f, 0.09f, front * 0.55f);
                Shapes.bar(pose, buffers, q[i], q[(i + 1) % 4], eye, 0.035f, 0.98f, 0.82f, 0.46f, front);
            }
            // Dust near each corner.
            float life = Deeds.between(t, LAND, 0.95f);
            for (int i = 0; i < 4; i++) {
                // One dust puff sits 85 percent of the way toward each front corner, raised 0.15.
                Vec3 at = lerp(c, q[i], 0.85).m_82520_(0, 0.15, 0);
                Deeds.dust(pose, buffers, at, 0.55f, life, 40f * i, 0.74f, 0.63f, 0.4f, 0.9f);
            }
        }
    }

    /** The unbroken stroke: a ruled line of wet ink that dries from behind. */
    public static final class UnbrokenStroke implements FigureLook {

        /**
         * Fraction of t at which the nib reaches the far end of the line.
         */
        static final float RULED = 0.28f;
        /**
         * Fraction of t at which the ink starts drying from the start of the line.
         */
        static final float DRY = 0.55f;
        /**
         * Near-black ink colour shared by every stroke, tick and drop in this look.
         */
        static final float[] INK = {0.05f, 0.06f, 0.09f};

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // ARC (the ruled line) and SLASH (the cuts) play once; other kinds use
            // FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SLASH ? once(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        /**
         * Position of the nib as a 0..1 fraction along the line, eased so it slows as it arrives
         * and reaches 1 at t = RULED.
         */
        static float nib(float t) {
            return ease(t / RULED);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = BookLooksA.red(fx);
            float g = BookLooksA.green(fx);
            float b = BookLooksA.blue(fx);
            float a = out(t);
            if (fx.kind() == Sfx.Kind.ARC) {
                Vec3 from = BookLooksA.at(fx);
                Vec3 to = BookLooksA.end(fx);
                Vec3 dir = to.m_82546_(from).m_82541_();
                float head = nib(t);
                // The ink dries from behind.
                float tail = ease(Deeds.between(t, DRY, 0.97f));
                // Once the dry tail catches the nib, nothing is left to draw, so the line is gone
                // a little before t = 1.
                if (head <= tail) {
                    return true;
                }
                Vec3 h = lerp(from, to, head);
                Vec3 s = lerp(from, to, tail);
                // Wet ink over a glowing line.
                Shapes.string(pose, buffers, s, h, eye, 0.11f, r, g, b, a * 0.9f);
                InkCover.stroke(pose, buffers, s, h, eye, 0.016f, INK[0], INK[1], INK[2], a);
                // End ticks across the line.
                Vec3 up = upOf(dir).m_82490_(0.22);
                // The start tick shows only until drying begins.
                if (tail <= 0f) {
                    InkCover.stroke(pose, buffers, from.m_82546_(up), from.m_82549_(up), eye, 0.025f,
                            INK[0], INK[1], INK[2], a);
                }
                // The far tick appears once the nib arrives; before then the moving nib is marked
                // by a flare and a bead instead.
                if (head >= 1f) {
                    InkCover.stroke(pose, buffers, to.m_82546_(up), to.m_82549_(up), eye, 0.025f,
                            INK[0], INK[1], INK[2], a);
                } else {
                    Shapes.flare(pose, buffers, h, 0.5f, 0, 1f, 1f, 1f, 1f);
                    Shapes.bead(pose, buffers, h, 0.16f, r, g, b, 1f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SLASH) {
                // A cut across the line, appearing when the nib reaches it and drying in turn.
                float along = Math.max(0f, Math.min(1f, fx.roll()));
                // This inverts nib(): 1 − (1 − x)² = along gives x = 1 − √(1 − along), scaled by
                // RULED, so the cut appears just as the nib passes it. along = 0.75 gives 0.28·(1
                // − 0.5) = 0.14.
                float reached = RULED * (1f - (float) Math.sqrt(Math.max(0f, 1f - along)));
                if (t < reached) {
                    return true;
                }
                float dried = ease(Deeds.between(t, DRY, 0.97f));
                // The cut disappears once the drying tail passes its place on the line.
                if (dried >= along) {
                    return true;
                }
                Vec3 c = BookLooksA.at(fx);
                Vec3 dir = Shapes.along(fx.yaw(), fx.pitch());
                // The cut runs along the diagonal between the facing's up and side vectors, so it
                // crosses the line at a slant.
                Vec3 up = upOf(dir).m_82549_(across(dir)).m_82541_();
                float grow = ease(Deeds.between(t, reached, reached + 0.05f));
                // The cut's half-length is at least 0.3 and grows in over 0.05 of t after it
                // appears.
                double len = Math.max(0.3f, fx.radius()) * grow;
                Vec3 lo = c.m_82546_(up.m_82490_(len));
                Vec3 hi = c.m_82549_(up.m_82490_(len));
                Shapes.string(pose, buffers, lo, hi, eye, 0.09f, r, g, b, a * 0.85f);
                InkCover.stroke(pose, buffers, lo, hi, eye, 0.02f, INK[0], INK[1], INK[2], a);
                // Ink drops flung off the cut.
                float fly = Deeds.between(t, reached, reached + 0.3f);
                if (fly < 1f) {
                    Vec3 side = across(dir);
                    for (int i = 0; i < 5; i++) {
                        double sx = (Shapes.hash(i, 3) - 0.5) * 0.9;
                        double sy = 0.25 + Shapes.hash(i, 5) * 0.3;
                        // Each drop moves sideways by its spread and forward by 0.3, rising by
                        // sy·fly less 1.4·fly², so it arcs up and then falls.
                        Vec3 p = c.m_82549_(side.m_82490_(sx * fly)).m_82549_(dir.m_82490_(0.3 * fly))
                                .m_82520_(0, sy * fly - 1.4 * fly * fly, 0);
                        InkCover.drop(pose, buffers, p, 0.06f, INK[0], INK[1], INK[2], (1f - fly) * a);
                    }
                }
                return true;
            }
            return false;
        }
    }

    /** The fugitive edge: the coat goes grey before the edge does. */
    public static final class FugitiveEdge implements FigureLook {

        /**
         * Colour the coat and its flakes fade toward.
         */
        static final float[] GREY = {0.74f, 0.72f, 0.7f};
        /**
         * Dark core colour under the red coat.
         */
        static final float[] DEEP = {0.45f, 0.1f, 0.05f};

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SLASH ? once(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Effect colour packed as an array so mix can blend it toward GREY.
            float[] red = {BookLooksA.red(fx), BookLooksA.green(fx), BookLooksA.blue(fx)};
            if (fx.kind() == Sfx.Kind.ARC) {
                coat(fx, t, pose, buffers, eye, red);
                return true;
            }
            if (fx.kind() == Sfx.Kind.SLASH) {
                bite(fx, t, pose, buffers, eye, red);
                return true;
            }
            return false;
        }

        private static void coat(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                                 Vec3 eye, float[] red) {
            float a = out(t);
            Vec3 hilt = BookLooksA.at(fx);
            Vec3 tip = BookLooksA.end(fx);
            // The coat runs down the blade, then the coloured part shrinks back toward the hilt.
            float laid = ease(t / 0.2f);
            float leaving = Deeds.between(t, 0.25f, 0.95f);
            // pale shrinks the coloured span back to the hilt, hitting zero once leaving reaches
            // 1/1.15 ≈ 0.87, near t = 0.86.
            float pale = 1f - Math.min(1f, leaving * 1.15f);
            // Red covers hilt to edge and grey covers edge to wet; at t = 0.6, leaving is 0.5 and
            // pale 0.425, so the first 42.5 percent is red and the rest grey.
            Vec3 edge = lerp(hilt, tip, Math.min(laid, pale));
            Vec3 wet = lerp(hilt, tip, laid);
            // Alpha sinks to half as the coat leaves.
            float held = 1f - 0.5f * leaving;
            if (pale > 0.01f) {
                Shapes.string(pose, buffers, hilt, edge, eye, 0.045f, red[0], red[1], red[2], a * held);
                InkCover.stroke(pose, buffers, hilt, edge, eye, 0.02f, DEEP[0], DEEP[1], DEEP[2], a * held);
            }
            if (laid > pale) {
                Shapes.string(pose, buffers, edge, wet, eye, 0.04f, GREY[0], GREY[1], GREY[2], a * 0.55f * held);
                InkCover.stroke(pose, buffers, edge, wet, eye, 0.016f, 0.55f, 0.52f, 0.5f, a * 0.5f * held);
            }
            // A flare marks the running front while the coat is still being laid.
            if (laid < 1f) {
                Shapes.flare(pose, buffers, lerp(hilt, tip, laid), 0.25f, 0f, 1f, 0.85f, 0.7f, 1f);
            }
            // Flakes of coat falling off and greying.
            Vec3 side = across(tip.m_82546_(hilt));
            for (int i = 0; i < 10; i++) {
                // Ten flakes set off 0.055 apart from t = 0.25, each living 0.35, so the last is
                // gone by t = 1.095.
                float start = 0.25f + 0.055f * i;
                float dt = Deeds.between(t, start, start + 0.35f);
                if (t < start || dt >= 1f) {
                    continue;
                }
                // Each flake starts at a fixed point in the outer 80 percent of the blade, taken
                // from hash(i, 11).
                Vec3 from = lerp(hilt, tip, 0.2 + 0.8 * Shapes.hash(i, 11));
                double sway = Math.sin(dt * 7 + i) * 0.08;
                Vec3 p = from.m_82549_(side.m_82490_((Shapes.hash(i, 13) - 0.5) * 0.5 * dt + sway))
                        .m_82520_(0, -0.9 * dt * dt, 0);
                float[] c = mix(red, GREY, dt);
                Shapes.spark(pose, buffers, p, 0.09f, 90f * i + 400f * dt, c[0], c[1], c[2], (1f - dt) * a);
                // The core lightens from DEEP by up to 0.3–0.5 per channel as the flake ages.
                InkCover.drop(pose, buffers, p, 0.035f, DEEP[0] + 0.3f * dt, DEEP[1] + 0.5f * dt,
                        DEEP[2] + 0.5f * dt, (1f - dt) * a * 0.8f);
            }
        }

        private static void bite(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                                 Vec3 eye, float[] red) {
            Vec3 centre = BookLooksA.at(fx);
            Vec3 facing = Shapes.along(fx.yaw(), fx.pitch());
            // Deeds.plane supplies two axes for the facing and roll; the math below runs the arc's
            // chord along ab[0] and bows it along ab[1].
            Vec3[] ab = Deeds.plane(facing, fx.roll());
            // The bite spans 1.4 times the radius, with the radius floored at 0.6.
            double reach = Math.max(0.6f, fx.radius()) * 1.4;
            double span = Math.toRadians(62);
            // The radius is chosen so the chord between −62 and +62 degrees, 2·radius·sin(span),
            // equals reach.
            double radius = (reach * 0.5) / Math.sin(span);
            // Subtracting radius·cos(span) along ab[1] below puts both arc ends at ±reach/2 along
            // ab[0] from the centre, so the middle bows out by radius·(1 − cos span).
            double bow = Math.cos(span);
            // The bite sweeps along the arc; chips break off behind it one after another.
            float sweep = 0.16f;
            // The sweep head travels the arc by t = 0.16.
            float head = ease(t / sweep);
            int chips = 12;
            for (int i = 0; i < chips; i++) {
                // Chip i breaks 0.035 after the one before it, the first at t = 0.19, and each
                // takes 0.5 to fall away.
                float breakAt = sweep + 0.03f + 0.035f * i;
                float dt = Deeds.between(t, breakAt, breakAt + 0.5f);
                // Each chip opens a gap at its ends as it breaks away.
                float gap = 0.1f * Math.min(1f, dt * 5f);
                float u0 = (i + gap) / chips;
                float u1 = (i + 1f - gap) / chips;
                // u0 rises with i, so once one chip starts beyond the sweep head, all later ones
                // do too and the loop stops.
                if (u0 > head) {
                    break;
                }
                float um = (u0 + u1) * 0.5f;
                if (dt >= 1f) {
                    continue;
                }
                // Chip fractions map to angles −span..span; th1 is cut at the head, so the chip
                // under the sweep grows with it.
                double th0 = -span + 2 * span * u0;
                double th1 = -span + 2 * span * Math.min(head, u1);
                double thm = -span + 2 * span * um;
                Vec3 outward = ab[0].m_82490_(Math.sin(thm)).m_82549_(ab[1].m_82490_(Math.cos(thm)));
                // The breaking chip drifts 0.45 outward and 0.2 forward while falling 1.1·dt².
                Vec3 drift = outward.m_82490_(0.45 * dt).m_82549_(facing.m_82490_(0.2 * dt))
                        .m_82520_(0, -1.1 * dt * dt, 0);
                Vec3 p0 = centre.m_82549_(ab[0].m_82490_(Math.sin(th0)).m_82549_(ab[1].m_82490_(Math.cos(th0))).m_82490_(radius))
                        .m_82546_(ab[1].m_82490_(radius * bow)).m_82549_(drift);
                Vec3 p1 = centre.m_82549_(ab[0].m_82490_(Math.sin(th1)).m_82549_(ab[1].m_82490_(Math.cos(th1))).m_82490_(radius))
                        .m_82546_(ab[1].m_82490_(radius * bow)).m_82549_(drift);
                // Each chip shrinks toward its middle and twists as it falls.
                Vec3 mid = lerp(p0, p1, 0.5);
                // Chips shrink to 40 percent of their length by the time they vanish.
                double keep = 1.0 - 0.6 * dt;
                // The twist is square to the facing and to the chip, with alternate chips twisting
                // opposite ways.
                Vec3 twist = facing.m_82537_(p1.m_82546_(p0)).m_82490_(0.6 * dt * (i % 2 == 0 ? 1 : -1));
                Vec3 q0 = mid.m_82549_(p0.m_82546_(mid).m_82490_(keep)).m_82546_(twist.m_82490_(0.5));
                Vec3 q1 = mid.m_82549_(p1.m_82546_(mid).m_82490_(keep)).m_82549_(twist.m_82490_(0.5));
                // Fat at the centre of the arc, thinner toward its ends.
                float body = (float) Math.pow(Math.sin(Math.PI * um), 0.8);
                float[] c = mix(red, GREY, dt);
                // Alpha falls as 1 − dt², so chips stay bright early in their fall.
                float a = (1f - dt * dt) * out(t);
                Shapes.string(pose, buffers, q0, q1, eye, 0.03f + 0.05f * body, c[0], c[1], c[2], a);
                // A dark core inside each chip.
                float[] d = mix(DEEP, GREY, dt);
                InkCover.stroke(pose, buffers, q0, q1, eye, 0.012f + 0.02f * body, d[0], d[1], d[2], a * 0.9f);
                // The bright cut edge shows only on chips that have not begun breaking, and only
                // until 0.05 after the sweep ends.
                if (dt <= 0f && t < sweep + 0.05f) {
                    // A bright edge along the fresh cut.
                    Shapes.shard(pose, buffers, p0.m_82549_(outward.m_82490_(0.02)),
                            p1.m_82549_(outward.m_82490_(0.02)), eye, 0.008f, 1f, 0.9f, 0.8f, 0.8f);
                }
            }
        }
    }

    /** The fallow pike: a stake driven into the ground, and roots spreading from it. */
    public static final class FallowPike implements FigureLook {

        /**
         * Dull earth colour of the roots' ink trail.
         */
        static final float[] TIRED = {0.36f, 0.33f, 0.28f};

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // ARC (the climbing beads) and SHOCKWAVE (planting or roots) play once; other kinds
            // use FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SHOCKWAVE ? once(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Only SHOCKWAVE reports true here.
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = BookLooksA.red(fx);
            float g = BookLooksA.green(fx);
            float b = BookLooksA.blue(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A radius under one means the pike is being planted; otherwise the roots spread.
                boolean planting = fx.radius() < 1f;
                // The mark name follows the same planting test, so EffekMarks is asked about the
                // stage being shown.
                if (EffekMarks.figure(fx, planting ? "fig_weapon_fallow_pike_shockwave"
                        : "fig_weapon_fallow_pike_draw_shockwave")) {
                    // With the effect playing, only the pike itself is drawn.
                    spike(pose, buffers, BookLooksA.at(fx),
                            planting ? ease(t / 0.12f) : 1f, eye, out(t));
                } else if (planting) {
                    plant(fx, t, pose, buffers, eye);
                } else {
                    roots(fx, t, pose, buffers, eye, r, g, b);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC) {
                climb(fx, t, pose, buffers, eye, r, g, b);
                return true;
            }
            return false;
        }

        /**
         * The pike head down, with an iron collar and a wooden shaft above. {@code drive} is how far it has sunk:
         * 1 is fully planted.
         */
        static void spike(PoseStack pose, MultiBufferSource buffers, Vec3 at, float drive, Vec3 eye, float a) {
            // The tip starts 0.45 above `at` with drive 0 and ends 0.15 below it with drive 1.
            Vec3 tip = at.m_82520_(0, 0.45 - 0.6 * drive, 0);
            // The pike is 0.42 of iron head, a 0.06 collar band, then 0.84 of wooden shaft.
            Vec3 collar = tip.m_82520_(0, 0.42, 0);
            rod(pose, buffers, tip, collar, 0.026f, eye, 0.3f, 0.31f, 0.33f, a);
            rod(pose, buffers, collar, collar.m_82520_(0, 0.06, 0), 0.05f, eye, 0.36f, 0.37f, 0.39f, a);
            rod(pose, buffers, collar.m_82520_(0, 0.06, 0), collar.m_82520_(0, 0.9, 0), 0.04f, eye, 0.46f, 0.33f, 0.19f,
                    a);
            // A faint pale highlight runs the whole length, from tip to shaft top.
            Shapes.string(pose, buffers, tip, collar.m_82520_(0, 0.9, 0), eye, 0.012f, 0.95f, 0.84f, 0.58f, a * 0.35f);
        }

        private static void plant(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float a = out(t);
            Vec3 at = BookLooksA.at(fx);
            // The stake drives in.
            float drive = ease(t / 0.12f);
            spike(pose, buffers, at, drive, eye, a);
            // Before the stake lands, only the stake is drawn.
            if (t < 0.12f) {
                return;
            }
            // The crack radius is floored at 0.3.
            float r = Math.max(0.3f, fx.radius());
            // Cracks and a ring spread from where it landed.
            float hit = Deeds.between(t, 0.12f, 0.3f);
            // The radial cracks grow from 0.6·r to r over the impact window.
            InkCover.stamp(pose, buffers, Deeds.CRACK_RADIAL, at, r * (0.6f + 0.4f * hit),
                    37f, 0.25f, 0.2f, 0.14f, a * 0.9f);
            // The ring's outer edge widens from 0.75·r to 1.1·r while its inner edge stays at
            // 0.55·r.
            InkCover.ring(pose, buffers, at, r * 0.55f, r * (0.75f + 0.35f * hit), 0f, 360f,
                    0.3f, 0.24f, 0.16f, a * 0.7f);
            float life = Deeds.between(t, 0.12f, 0.9f);
            for (int i = 0; i < 3; i++) {
                // Three puffs at 0.4, 2.5 and 4.6 radians, about 120 degrees apart, at 0.6·r from
                // the stake.
                double ang = i * 2.1 + 0.4;
                Deeds.dust(pose, buffers, at.m_82520_(Math.cos(ang) * r * 0.6, 0.06, Math.sin(ang) * r * 0.6),
                        0.24f, life, 60f * i, 0.73f, 0.64f, 0.43f, 0.9f);
            }
            if (hit < 1f) {
                Shapes.flare(pose, buffers, at.m_82520_(0, 0.05, 0), 0.5f * (1f - hit), 0, 1f, 0.92f, 0.7f, 1f - hit);
            }
        }

        private static void roots(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                                  Vec3 eye, float r, float g, float b) {
            float a = out(t);
            Vec3 at = BookLooksA.at(fx);
            // Here the radius is 1 or more, since smaller radii take the planting branch.
            float reach = fx.radius();
            // The planted stake.
            spike(pose, buffers, at, 1f, eye, a);
            // Roots crawl inward from the edge of the reach toward the stake.
            Vec3 lift = new Vec3(0, 0.04, 0);
            int roots = 10;
            for (int i = 0; i < roots; i++) {
                // Ten roots at even angles, each shifted by up to 0.35·hash of its slot so they
                // look irregular.
                double ang = 2 * Math.PI * (i + 0.35 * Shapes.hash(i, 2)) / roots;
                List<Vec3> path = new ArrayList<>();
                int steps = 7;
                for (int k = 0; k <= steps; k++) {
                    // f runs from 1 at k = 0 to 0 at k = 7, so each path starts at the reach and
                    // ends 0.12 from the stake.
                    double f = 1.0 - (double) k / steps;
                    double rr = 0.12 + (reach - 0.12) * f;
                    // sin(f·π) is zero at both ends, so the wobble leaves the outer start and the
                    // inner end fixed.
                    double wob = (Shapes.hash(i * 17 + k, 4) - 0.5) * 0.5 * Math.sin(f * Math.PI);
                    // Dividing the sideways wobble by the radius turns it into an angle; the 0.3
                    // floor keeps it from swinging wildly near the stake.
                    double aa = ang + wob / Math.max(0.3, rr);
                    path.add(at.m_82520_(Math.cos(aa) * rr, 0, Math.sin(aa) * rr));
                }
                // Roots start 0.015 of t apart and each grows over 0.38.
                float start = 0.015f * i;
                float p = ease(Deeds.between(t, start, start + 0.38f));
                if (p <= 0f) {
                    continue;
                }
                List<Vec3> done = partial(path, p);
                InkCover.trail(pose, buffers, done, UP, 0.08f, 0.03f, TIRED[0], TIRED[1], TIRED[2], a * 0.75f);
                // While still growing, the tip of each root glows.
                List<Vec3> lit = new ArrayList<>();
                for (Vec3 v : partial(path, p)) {
                    lit.add(v.m_82549_(lift));
                }
                if (p < 1f) {
                    // The glow covers the last three points of the grown part; a ribbon needs at
                    // least two.
                    List<Vec3> glow = lit.subList(Math.max(0, lit.size() - 3), lit.size());
                    if (glow.size() >= 2) {
                        Shapes.ribbon(pose, buffers, glow, eye, 0.025f, r, g, b, a);
                    }
                    Shapes.bead(pose, buffers, lit.get(lit.size() - 1), 0.14f, 1f, 0.9f, 0.6f, a);
                }
            }
        }

        /** The first {@code f} of a path by length, ending on an interpolated point. */
        static List<Vec3> partial(List<Vec3> path, float f) {
            // Total polyline length, summed segment by segment.
            double total = 0;
            for (int i = 1; i < path.size(); i++) {
                total += path.get(i).m_82554_(path.get(i - 1));
            }
            // want is f, clamped to [0,1], times the total length.
            double want = total * Math.max(0f, Math.min(1f, f));
            List<Vec3> out = new ArrayList<>();
            // The first point is always included, so the path must not be empty.
            out.add(path.get(0));
            double run = 0;
            for (int i = 1; i < path.size(); i++) {
                double seg = path.get(i).m_82554_(path.get(i - 1));
                // With segments of length 1 and 1 and f = 0.75, want is 1.5: the first segment
                // ends at 1 and is kept whole, then the second is cut at (1.5 − 1) / 1 = 0.5.
                if (run + seg >= want) {
                    // A zero-length segment takes its end point instead of dividing by zero; f = 0
                    // yields the first point twice.
                    out.add(lerp(path.get(i - 1), path.get(i), seg <= 1e-9 ? 1 : (want - run) / seg));
                    return out;
                }
                run += seg;
                out.add(path.get(i));
            }
            // Reached only when rounding leaves want just past the summed length, which returns
            // the whole path.
            return out;
        }

        private static void climb(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                                  Vec3 eye, float r, float g, float b) {
            Vec3 butt = BookLooksA.at(fx);
            Vec3 grip = BookLooksA.end(fx);
            float a = out(t);
            // A faint line from the top of the shaft to the grip.
            float rise = Deeds.between(t, 0.3f, 0.4f);
            // The faint line starts 0.9 above the butt and fades in between t = 0.3 and 0.4.
            Shapes.string(pose, buffers, butt.m_82520_(0, 0.9, 0), grip, eye, 0.02f, r, g, b, a * 0.35f * rise);
            // Beads climbing one after another from the shaft to the grip.
            for (int i = 0; i < 7; i++) {
                // Seven beads start 0.05 apart from t = 0.32, each crossing in 0.2 with smoothstep
                // motion.
                float start = 0.32f + 0.05f * i;
                float s = smooth(Deeds.between(t, start, start + 0.2f));
                if (t < start || s >= 1f) {
                    continue;
                }
                Vec3 p = lerp(butt, grip, s);
                Shapes.bead(pose, buffers, p, 0.13f, r, g, b, a);
                Shapes.spark(pose, buffers, p, 0.1f, -90f, 1f, 0.92f, 0.7f, a * 0.8f);
            }
            // A flare at the grip shrinks away between t = 0.5 and 0.9.
            float got = Deeds.between(t, 0.5f, 0.9f);
            if (t >= 0.5f && got < 1f) {
                Shapes.flare(pose, buffers, grip, 0.35f * (1f - got), 0f, 1f, 0.9f, 0.65f, (1f - got) * a);
            }
        }
    }

    /** The tithe blade: coins fly from the wound back to the hand. */
    public static final class TitheBlade implements FigureLook {

        /**
         * Coin colour, used for the slit, the coins and their flares.
         */
        static final float[] GOLD = {0.96f, 0.78f, 0.3f};

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Only ARC plays once; other kinds use FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.ARC ? once(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Only ARC reports true here.
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            // When played is true, the slit, flashes and threads are skipped, while the coins are
            // still drawn.
            boolean played = EffekMarks.figure(fx, "fig_weapon_tithe_blade_arc");
            float r = BookLooksA.red(fx);
            float g = BookLooksA.green(fx);
            float b = BookLooksA.blue(fx);
            float a = out(t);
            Vec3 wound = BookLooksA.at(fx);
            Vec3 hand = BookLooksA.end(fx);
            Vec3 dir = hand.m_82546_(wound);
            double len = dir.m_82553_();
            Vec3 side = across(dir);
            // Coin count from the roll; four when it is unset.
            int coins = fx.roll() <= 0f ? 4 : Math.max(1, Math.min(7, Math.round(fx.roll() / 2f)));
            // The coins' arc is higher the farther the hand is from the wound.
            double lift = 0.45 + 0.15 * len;
            // The slit at the wound closes behind them.
            float slit = 1f - Deeds.between(t, 0.45f, 0.8f);
            if (!played) {
                Shapes.shard(pose, buffers, wound.m_82520_(0, -0.18, 0), wound.m_82520_(0, 0.18, 0), eye, 0.018f,
                        GOLD[0], GOLD[1], GOLD[2], slit * a);
            }
            // The opening flash at the wound shrinks to nothing by t = 0.12.
            if (!played && t < 0.12f) {
                Shapes.flare(pose, buffers, wound, 0.5f * (1f - t / 0.12f), 0f, 1f, 0.9f, 0.6f, 1f);
            }
            for (int k = 0; k < coins; k++) {
                // Coin k leaves at 0.04 + 0.07·k and lands 0.34 later; with seven coins the last
                // one lands at t = 0.80.
                float start = 0.04f + 0.07f * k;
                float fly = 0.34f;
                float s = smooth(Deeds.between(t, start, start + fly));
                if (t < start) {
                    continue;
                }
                if (s >= 1f) {
                    // Caught: a brief wink at the hand.
                    float wink = Deeds.between(t, start + fly, start + fly + 0.08f);
                    if (!played && wink < 1f) {
                        Shapes.flare(pose, buffers, hand, 0.35f * (1f - wink), 45f, 1f, 0.88f, 0.5f, (1f - wink) * a);
                    }
                    continue;
                }
                // Each coin follows a hump of height lift and a sideways bow set by hash(k, 9),
                // both zero at the wound and at the hand.
                Vec3 p = lerp(wound, hand, s)
                        .m_82520_(0, Math.sin(Math.PI * s) * lift, 0)
                        .m_82549_(side.m_82490_(Math.sin(Math.PI * s) * (Shapes.hash(k, 9) - 0.5) * 0.4));
                // t·ticks counts ticks elapsed, so coins turn 0.7 radians per tick with a
                // 1.3-radian phase per coin; ticks is floored at 1.
                double turn = t * Math.max(1, fx.ticks()) * 0.7 + k * 1.3;
                // The normal swings around in the plane of side and up, so each coin tumbles as it
                // flies and its face-on flare flickers.
                Vec3 normal = side.m_82490_(Math.cos(turn)).m_82549_(UP.m_82490_(Math.sin(turn)));
                // Each coin's thread starts 0.22 behind it along the path.
                float back = Math.max(0f, s - 0.22f);
                // A thread trails each coin back along its path.
                Vec3 q = lerp(wound, hand, back).m_82520_(0, Math.sin(Math.PI * back) * lift, 0);
                if (!played) {
                    Shapes.string(pose, buffers, q, p, eye, 0.012f, r, g, b, a * 0.7f);
                }
                coin(pose, buffers, p, normal, 0.12f, eye, GOLD[0], GOLD[1], GOLD[2], a);
            }
            return true;
        }
    }

    /** The seam hook: a hook that unpicks a knot, and threads drawn back to the wielder. */
    public static final class SeamHook implements FigureLook {

        /**
         * Colour of the hook.
         */
        static final float[] STEEL = {0.82f, 0.85f, 0.9f};
        static final float PULL = 0.25f;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // ARC (the threads) and SHOCKWAVE (the knot) play once; other kinds use
            // FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SHOCKWAVE ? once(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Only SHOCKWAVE reports true here.
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = BookLooksA.red(fx);
            float g = BookLooksA.green(fx);
            float b = BookLooksA.blue(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                knot(fx, t, pose, buffers, eye, r, g, b, EffekMarks.figure(fx, "fig_weapon_seam_hook_shockwave"));
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC) {
                threads(fx, t, pose, buffers, eye, r, g, b);
                return true;
            }
            return false;
        }

        private static void knot(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                                 Vec3 eye, float r, float g, float b, boolean played) {
            float a = out(t);
            Vec3 k = BookLooksA.at(fx);
            Vec3 n = Shapes.along(fx.yaw(), fx.pitch());
            Vec3 side = across(n);
            Vec3 up = upOf(n);
            float size = Math.max(0.3f, fx.radius());
            // The knot unpicks: the rose draws less of itself and shrinks.
            float unpick = Deeds.between(t, 0.25f, 0.8f);
            float gone = 1f - unpick;
            // The rose turns at 2 radians per unit of t.
            double turnK = t * 2;
            List<Vec3> rose = new ArrayList<>();
            int pts = 48;
            // The drawn span shrinks from a full turn to 5 percent of one as the knot unpicks.
            double drawn = 2 * Math.PI * Math.max(0.05, gone);
            for (int i = 0; i <= pts; i++) {
                double th = turnK + drawn * i / pts;
                // |cos(1.5θ)| repeats every 120 degrees, giving three lobes whose radius runs from
                // 0.35 to 1.0 of size; the whole rose shrinks to 55 percent.
                double rr = size * (0.35 + 0.65 * Math.abs(Math.cos(1.5 * th)))
                        * (0.55 + 0.45 * gone);
                rose.add(k.m_82549_(side.m_82490_(Math.cos(th) * rr)).m_82549_(up.m_82490_(Math.sin(th) * rr)));
            }
            // The knot and stitches fade in by t = 0.1.
            float grip = ease(t / 0.1f);
            if (!played) {
                Shapes.ribbon(pose, buffers, rose, eye, 0.022f, r, g, b, a * grip);
                // Short dark stitches sit on every other segment of the rose.
                for (int i = 0; i + 1 < rose.size(); i += 2) {
                    InkCover.stroke(pose, buffers, rose.get(i), rose.get(i + 1), eye, 0.008f, 0.2f, 0.3f, 0.42f, a * grip * 0.6f);
                }
            }
            // Cross-stitches flying off outward.
            for (int i = 0; i < 6 && !played; i++) {
                // Six stitches, 60 degrees apart and offset 0.3 radians; each flies over 0.32 of
                // t, starting 0.03 after the one before.
                double th = 2 * Math.PI * i / 6 + 0.3;
                float fly = Deeds.between(t, 0.18f + 0.03f * i, 0.5f + 0.03f * i);
                if (fly >= 1f) {
                    continue;
                }
                Vec3 o = side.m_82490_(Math.cos(th)).m_82549_(up.m_82490_(Math.sin(th)));
                // Stitches move out from 1.1·size to 2.3·size and back 0.4 along −n.
                Vec3 c = k.m_82549_(o.m_82490_(size * (1.1 + 1.2 * fly))).m_82549_(n.m_82490_(-0.4 * fly));
                double x = 0.07;
                // Two diagonals of half-length 0.07 form each cross.
                Vec3 d1 = side.m_82549_(up).m_82541_().m_82490_(x);
                Vec3 d2 = side.m_82546_(up).m_82541_().m_82490_(x);
                float sa = a * (1f - fly) * grip;
                Shapes.string(pose, buffers, c.m_82546_(d1), c.m_82549_(d1), eye, 0.012f, r, g, b, sa);
                Shapes.string(pose, buffers, c.m_82546_(d2), c.m_82549_(d2), eye, 0.012f, r, g, b, sa);
            }
            // The hook rises into the knot and pulls back as it unpicks.
            float rise = ease(t / 0.14f);
            Vec3 back = n.m_82490_(-0.45 * smooth(unpick));
            // The hook's bend point starts 0.7 below its rest place and rises by t = 0.14, then
            // pulls back 0.45 along −n as the knot unpicks.
            Vec3 s1 = k.m_82546_(up.m_82490_(size * 0.15)).m_82549_(up.m_82490_(-0.7 * (1f - rise))).m_82549_(back);
            // A straight shank runs 1.6·size below the bend point.
            Vec3 s0 = s1.m_82546_(up.m_82490_(size * 1.6));
            List<Vec3> hook = new ArrayList<>();
            hook.add(s0);
            double bend = size * 0.3;
            // The bend goes to 1.15π: at π it is 2·bend to the side at its start height, and at
            // the end it dips 0.45·bend below that, so the tip turns back down like a barb.
            for (int i = 0; i <= 10; i++) {
                double ph = Math.PI * 1.15 * i / 10;
                hook.add(s1.m_82549_(side.m_82490_(bend * (1 - Math.cos(ph)))).m_82549_(up.m_82490_(bend * Math.sin(ph))));
            }
            Shapes.ribbon(pose, buffers, hook, eye, 0.028f, STEEL[0], STEEL[1], STEEL[2], a * rise);
            for (int i = 0; i + 1 < hook.size(); i++) {
                InkCover.stroke(pose, buffers, hook.get(i), hook.get(i + 1), eye, 0.014f, 0.18f, 0.2f, 0.24f, a * rise);
            }
            // A flash where the hook catches.
            if (!played && t >= 0.12f && t < 0.3f) {
                float snag = Deeds.between(t, 0.12f, 0.3f);
                // hook.size() − 4 is the curve point at about 0.8π, near the top of the bend,
                // where the flash shows.
                Shapes.flare(pose, buffers, hook.get(hook.size() - 4), 0.5f * (1f - snag), 30f, 1f, 1f, 1f, 1f - snag);
            }
        }

        private static void threads(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                                   Vec3 eye, float r, float g, float b) {
            float a = out(t);
            Vec3 knot = BookLooksA.at(fx);
            Vec3 chest = BookLooksA.end(fx);
            Vec3 dir = chest.m_82546_(knot);
            Vec3 side = across(dir);
            Vec3 up = upOf(dir);
            // Wavy threads run from around the knot to the chest; their count comes from the roll.
            int count = fx.roll() <= 0f ? 3 : Math.max(2, Math.min(6, 2 + Math.round(fx.roll() / 5f)));
            for (int j = 0; j < count; j++) {
                // Thread j starts 0.06 after the one before it; its head travels over 0.3 of t,
                // and its tail follows 0.18 later over 0.24.
                float start = 0.25f + 0.06f * j;
                float head = smooth(Deeds.between(t, start, start + 0.3f));
                float tail = smooth(Deeds.between(t, start + 0.18f, start + 0.42f));
                if (t < start || tail >= 1f) {
                    continue;
                }
                double th = 2 * Math.PI * j / count;
                // Threads start on a ring of radius 0.18 around the knot, evenly spaced by angle.
                Vec3 off = side.m_82490_(Math.cos(th) * 0.18).m_82549_(up.m_82490_(Math.sin(th) * 0.18));
                Vec3 from = lerp(knot.m_82549_(off), chest, tail);
                // The head stays at least 0.02 ahead of the tail, so the wave never collapses to a
                // point.
                Vec3 to = lerp(knot.m_82549_(off), chest, Math.max(tail + 0.02f, head));
                // The wave's amplitude settles from 0.14 to 0.02 as the head arrives.
                float amp = 0.12f * (1f - head) + 0.02f;
                Shapes.wave(pose, buffers, from, to, eye, amp, 2.5f, t * 30f + j, 0.014f, r, g, b, a);
                if (head < 1f) {
                    Shapes.bead(pose, buffers, to, 0.08f, r, g, b, a);
                }
            }
            float took = Deeds.between(t, 0.55f, 0.9f);
            if (t >= 0.55f && took < 1f) {
                // A flare in the effect colour shrinks at the chest between t = 0.55 and 0.9.
                Shapes.flare(pose, buffers, chest, 0.3f * (1f - took), 0f, r, g, b, (1f - took) * a);
            }
        }
    }

    /** A letting-fleam: a cut at the wrist and a jet of blood. */
    public static final class LettingFleam implements FigureLook {

        /**
         * Colour of the ink strokes and drops for the jet.
         */
        static final float[] BLOOD = {0.42f, 0.02f, 0.05f};
        /**
         * Colour of the motes drawn back to the wrist.
         */
        static final float[] WEFT = {0.66f, 0.88f, 1f};
        /**
         * Age in ticks at which the ground mark begins.
         */
        static final float LANDS = 8f;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC ? once(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.SCORCH) {
                // With 40 ticks and t = 0.5, age is 20, so the mark gets (20 − 8) / 40 = 0.3.
                float age = t * Math.max(1, fx.ticks());
                if (age >= LANDS) {
                    GroundDecals.mark(fx, (age - LANDS) / Math.max(1, fx.ticks()), pose, buffers);
                }
                // SCORCH counts as drawn even before the mark starts.
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            float r = BookLooksA.red(fx);
            float g = BookLooksA.green(fx);
            float b = BookLooksA.blue(fx);
            float a = out(t);
            Vec3 wrist = BookLooksA.at(fx);
            Vec3 land = BookLooksA.end(fx);
            Vec3 dir = land.m_82546_(wrist);
            Vec3 side = across(dir);
            // Height of the jet's arc.
            double hop = 0.35;
            // The cut at the wrist.
            {
                // The cut at the wrist fades out by t = 0.3.
                float cut = Deeds.between(t, 0f, 0.3f);
                Shapes.shard(pose, buffers, wrist.m_82546_(side.m_82490_(0.1)), wrist.m_82549_(side.m_82490_(0.1)),
                        eye, 0.012f, 1f, 0.5f, 0.5f, (1f - cut) * a);
            }
            // The jet grows along its path between t = 0.03 and 0.22, then fades between 0.26 and
            // 0.4.
            float jet = ease(Deeds.between(t, 0.03f, 0.22f));
            float jetOut = 1f - Deeds.between(t, 0.26f, 0.4f);
            if (jet > 0f && jetOut > 0f) {
                List<Vec3> run = new ArrayList<>();
                for (int i = 0; i <= 12; i++) {
                    // Thirteen samples cover only the first jet fraction of the path, so the jet
                    // lengthens from the wrist.
                    double s = jet * i / 12.0;
                    run.add(path(wrist, land, hop, s));
                }
                Shapes.ribbon(pose, buffers, run, eye, 0.022f, r, g, b, a * jetOut * 0.8f);
                for (int i = 0; i + 1 < run.size(); i++) {
                    // The stroke tapers from 0.03 at the wrist to about 0.0064 at the last segment
                    // (i = 11).
                    InkCover.stroke(pose, buffers, run.get(i), run.get(i + 1), eye,
                            0.03f * (1f - i / 14f), BLOOD[0], BLOOD[1], BLOOD[2], a * jetOut);
                }
            }
            // Drops that fall short of the landing point.
            float flight = 0.22f;
            for (int i = 0; i < 12; i++) {
                // Twelve drops set off 0.02 apart from t = 0.05, each flying 0.22 of t.
                float start = 0.05f + 0.02f * i;
                float s = Deeds.between(t, start, start + flight);
                if (t < start || s >= 1f) {
                    continue;
                }
                double spread = (Shapes.hash(i, 21) - 0.5) * 0.5 * s;
                double shortfall = 0.75 + 0.3 * Shapes.hash(i, 23);
                // Each drop aims at a point shortfall of the way to the landing, pushed sideways
                // by a spread that grows as it flies.
                Vec3 p = path(wrist, lerp(wrist, land, shortfall).m_82549_(side.m_82490_(spread)), hop, s);
                float size = 0.035f + 0.02f * Shapes.hash(i, 25);
                InkCover.drop(pose, buffers, p, size, BLOOD[0], BLOOD[1], BLOOD[2], a);
                Shapes.bead(pose, buffers, p, size * 0.5f, r, g, b, a * 0.4f);
            }
            // Pale motes drawn back along the path toward the wrist.
            for (int m = 0; m < 6; m++) {
                float start = 0.3f + 0.06f * m;
                float s = smooth(Deeds.between(t, start, start + 0.28f));
                if (t < start || s >= 1f) {
                    continue;
                }
                double from = 0.55 + 0.4 * Shapes.hash(m, 31);
                // Motes start at fraction 0.55 + 0.4·hash(m, 31) along the path and slide back to
                // the wrist, bowing up to 0.25 higher midway.
                Vec3 p = path(wrist, land, hop, from * (1 - s))
                        .m_82520_(0, 0.25 * Math.sin(Math.PI * s), 0)
                        .m_82549_(side.m_82490_((Shapes.hash(m, 33) - 0.5) * 0.3 * (1 - s)));
                Shapes.bead(pose, buffers, p, 0.05f, WEFT[0], WEFT[1], WEFT[2], a);
                Shapes.spark(pose, buffers, p, 0.06f, 0, 1f, 1f, 1f, a * 0.8f);
            }
            return true;
        }

        /** A point {@code s} along the line, lifted into a parabolic arc of height {@code hop}. */
        static Vec3 path(Vec3 from, Vec3 to, double hop, double s) {
            // Parabolic lift peaking at hop when s = 0.5; with hop 0.35 and s = 0.25 the point
            // rises 0.35·4·0.25·0.75 = 0.2625.
            return lerp(from, to, s).m_82520_(0, hop * 4.0 * s * (1 - s), 0);
        }
    }

    /** The common bill: a billhook reaping across the ground. */
    public static final class CommonBill implements FigureLook {

        /**
         * Haft and blade colours of the billhook.
         */
        static final float[] WOOD = {0.46f, 0.33f, 0.19f}, IRON = {0.4f, 0.46f, 0.44f};
        /** Fraction of the effect the swing takes. */
        static final float SWEPT = 0.34f;
        /**
         * The swing runs from −70 to +70 degrees about the facing.
         */
        static final double HALF_ARC = Math.toRadians(70);

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // ARC (the pour) and SLASH (the reap) play once; other kinds use FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SLASH ? once(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Both SLASH and ARC report true here.
            return fx.kind() == Sfx.Kind.SLASH || fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = BookLooksA.red(fx);
            float g = BookLooksA.green(fx);
            float b = BookLooksA.blue(fx);
            if (fx.kind() == Sfx.Kind.SLASH) {
                reap(fx, t, pose, buffers, eye, r, g, b,
                        EffekMarks.figure(level(fx), "fig_weapon_common_bill_slash"));
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC) {
                pour(fx, t, pose, buffers, eye, r, g, b,
                        EffekMarks.figure(fx, "fig_weapon_common_bill_arc"));
                return true;
            }
            return false;
        }

        /** The same effect with pitch and roll set to zero. */
        private static Sfx.Effect level(Sfx.Effect fx) {
            // Every other field is copied unchanged from fx.
            return new Sfx.Effect(fx.kind(), fx.x(), fx.y(), fx.z(), fx.yaw(), 0, 0,
                    fx.radius(), fx.colorARGB(), fx.ticks(), fx.figure(), fx.standing(), fx.actor());
        }

        /** Turns {@code f} about the vertical axis by {@code th}, flattened to the horizontal. */
        private static Vec3 turn(Vec3 f, double th) {
            // Rotates f's x and z in the horizontal plane; th = 0 returns f with its y dropped.
            double c = Math.cos(th), s = Math.sin(th);
            return new Vec3(f.f_82479_ * c + f.f_82481_ * s, 0, -f.f_82479_ * s + f.f_82481_ * c);
        }

        private static void reap(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                                 Vec3 eye, float r, float g, float b, boolean played) {
            float a = out(t);
            Vec3 c = BookLooksA.at(fx);
            // The swing is built from yaw alone, so it stays horizontal.
            Vec3 f = Shapes.along(fx.yaw(), 0);
            // The reach is at least 1.5, which keeps the billhook parts below in order along dir.
            double reach = Math.max(1.5f, fx.radius());
            // One sweep across the arc.
            float swing = ease(t / SWEPT);
            // The head angle goes from −70 degrees at t = 0 to +70 degrees at t = 0.34.
            double th = -HALF_ARC + 2 * HALF_ARC * swing;
            Vec3 dir = turn(f, th);
            // lead points 90 degrees ahead of the swing, the way the hook curves.
            Vec3 lead = turn(f, th + Math.PI / 2);
            // The crescent fades out between the end of the swing and t = 0.8.
            float fadeTail = 1f - Deeds.between(t, SWEPT, 0.8f);
            // The swept crescent trailing up to 120 degrees behind the head.
            double from = Math.max(-HALF_ARC, th - Math.toRadians(120));
            // The crescent needs more than 0.02 radians swept, so nothing is drawn at the very
            // start of the swing.
            if (!played && th - from > 0.02 && fadeTail > 0f) {
                int n = 20;
                Vec3[] mid = new Vec3[n + 1];
                Vec3[] rim = new Vec3[n + 1];
                Vec3[] inner = new Vec3[n + 1];
                for (int i = 0; i <= n; i++) {
                    // Twenty-one samples across the swept angle at 0.42, 0.7 and 1.0 times the
                    // reach.
                    double ang = from + (th - from) * i / n;
                    Vec3 d = turn(f, ang);
                    mid[i] = c.m_82549_(d.m_82490_(reach * 0.7));
                    rim[i] = c.m_82549_(d.m_82490_(reach));
                    inner[i] = c.m_82549_(d.m_82490_(reach * 0.42));
                }
                float[] band = new float[n + 1], bandWide = new float[n + 1];
                float[] edge = new float[n + 1], edgeWide = new float[n + 1];
                float[] thin = new float[n + 1];
                for (int i = 0; i <= n; i++) {
                    // The body band is 0.28·reach wide, with an underlay 8 percent wider.
                    band[i] = (float) (reach * 0.28);
                    bandWide[i] = band[i] * 1.08f;
                    // The rim is at least 0.06 wide and the inner line at least 0.03, and both
                    // widen with distance through minWidth.
                    edge[i] = Math.max(0.06f, Shapes.minWidth(eye, rim[i]));
                    edgeWide[i] = edge[i] * 1.5f;
                    thin[i] = Math.max(0.03f, Shapes.minWidth(eye, inner[i]));
                }
                float deep = Shapes.deep(r, g, b);
                float fa = a * fadeTail;
                // Each lit strip sits over a darker decal strip coloured with the squared channels
                // times Shapes.deep.
                Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), mid, bandWide,
                        n + 1, eye, UP, false, r * r * deep, g * g * deep, b * b * deep, 0f, fa * 0.3f);
                Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, r, g, b), mid, band,
                        n + 1, eye, UP, false, r, g, b, 0f, fa * 0.6f);
                Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), rim, edgeWide,
                        n + 1, eye, null, true, r * r * deep, g * g * deep, b * b * deep, 0f, fa * 0.6f);
                Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, r, g, b), rim, edge,
                        n + 1, eye, null, true, r, g, b, 0f, fa);
                Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, r, g, b), inner, thin,
                        n + 1, eye, null, true, r, g, b, 0f, fa * 0.6f);
            }
            // The billhook itself, fading out after the swing.
            float held = a * (1f - Deeds.between(t, SWEPT + 0.08f, 0.64f));
            if (held > 0.003f) {
                // The grip is at least 0.6 from the centre, and the neck sits 0.85 short of the
                // tip.
                Vec3 grip = c.m_82549_(dir.m_82490_(Math.max(0.6, reach - 2.2)));
                Vec3 neck = c.m_82549_(dir.m_82490_(reach - 0.85));
                Vec3 tip = c.m_82549_(dir.m_82490_(reach));
                rod(pose, buffers, grip, neck, 0.035f, eye, WOOD[0], WOOD[1], WOOD[2], held);
                rod(pose, buffers, neck, tip, 0.05f, eye, IRON[0], IRON[1], IRON[2], held);
                List<Vec3> hook = new ArrayList<>();
                for (int i = 0; i <= 8; i++) {
                    // The hook curves up to 0.42 forward along lead and bends back toward the
                    // centre by as much as 0.38·(1 − cos 0.9π) ≈ 0.74.
                    double ph = Math.PI * 0.9 * i / 8;
                    hook.add(tip.m_82549_(lead.m_82490_(0.42 * Math.sin(ph))).m_82549_(dir.m_82490_(-0.38 * (1 - Math.cos(ph)))));
                }
                Shapes.ribbon(pose, buffers, hook, eye, 0.04f, r, g, b, held);
                for (int i = 0; i + 1 < hook.size(); i++) {
                    InkCover.stroke(pose, buffers, hook.get(i), hook.get(i + 1), eye, 0.03f,
                            IRON[0] * 0.5f, IRON[1] * 0.5f, IRON[2] * 0.5f, held);
                }
                Shapes.shard(pose, buffers, neck.m_82549_(lead.m_82490_(0.05)), tip.m_82549_(lead.m_82490_(0.05)),
                        eye, 0.01f, r, g, b, held * 0.9f);
                // Up to three beads on the haft, one per fifty of the roll.
                int reaps = Math.max(0, Math.min(3, Math.round(fx.roll()) / 50));
                for (int i = 0; i < reaps; i++) {
                    Shapes.bead(pose, buffers, lerp(grip, neck, 0.15 + 0.12 * i), 0.1f, r, g, b, held);
                }
            }
            // Chevrons pushed outward along the part of the arc already swept.
            float push = Deeds.between(t, SWEPT * 0.6f, 0.69f);
            if (!played && push > 0f && push < 1f) {
                for (int i = 0; i < 5; i++) {
                    // Five chevron angles run from −56 to +56 degrees in 28-degree steps.
                    double ang = -HALF_ARC + 2 * HALF_ARC * (i + 0.5) / 5;
                    // Only chevrons the swing has already passed are drawn.
                    if (ang > th) {
                        continue;
                    }
                    Vec3 d = turn(f, ang);
                    Vec3 s = turn(f, ang + Math.PI / 2);
                    // Chevron tips move from reach + 0.1 out to reach + 0.9, sitting 0.3 below the
                    // centre.
                    Vec3 point = c.m_82549_(d.m_82490_(reach + 0.1 + 0.8 * push)).m_82520_(0, -0.3, 0);
                    Vec3 back = point.m_82546_(d.m_82490_(0.28));
                    float ca = (1f - push) * a;
                    // Two arms reach 0.24 either side of a point 0.28 back from the tip, forming
                    // an outward-pointing chevron.
                    Shapes.string(pose, buffers, back.m_82549_(s.m_82490_(0.24)), point, eye, 0.02f, r, g, b, ca);
                    Shapes.string(pose, buffers, back.m_82546_(s.m_82490_(0.24)), point, eye, 0.02f, r, g, b, ca);
                }
            }
        }

        private static void pour(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                                 Vec3 eye, float r, float g, float b, boolean played) {
            float a = out(t);
            Vec3 from = BookLooksA.at(fx);
            Vec3 head = BookLooksA.end(fx);
            // Beads poured along a sagging path to the head.
            double len = from.m_82554_(head);
            // The sag below the straight line grows with the distance to the head.
            double sag = 0.15 + 0.1 * len;
            // Ten beads start 0.035 apart from t = 0.03, each travelling over 0.22.
            for (int i = 0; i < 10 && !played; i++) {
                float start = 0.03f + 0.035f * i;
                float s = smooth(Deeds.between(t, start, start + 0.22f));
                if (t < start || s >= 1f) {
                    continue;
                }
                Vec3 p = lerp(from, head, s).m_82520_(0, -sag * Math.sin(Math.PI * s), 0);
                Shapes.bead(pose, buffers, p, 0.08f, r, g, b, a);
                Shapes.spark(pose, buffers, p, 0.06f, 0, 1f, 1f, 1f, a * 0.7f);
            }
            // A gauge ring at the head, filling from the previous amount to the roll, out of cap.
            float cap = 200f;
            float now = Math.max(0f, Math.min(cap, fx.roll()));
            // With a roll of 90, the gauge starts at 70 and the fill rises from 0.35 to 0.45 of
            // the ring between t = 0.15 and 0.5.
            float was = Math.max(0f, now - 20f);
            float fill = (was + (now - was) * smooth(Deeds.between(t, 0.15f, 0.5f))) / cap;
            // The line of sight to the head orients the ring; with no eye, or the eye exactly at
            // the head, it falls back to the z axis.
            Vec3 see = eye == null ? new Vec3(0, 0, 1) : eye.m_82546_(head);
            if (see.m_82556_() < 1.0e-6) {
                see = new Vec3(0, 0, 1);
            }
            // x and y span the plane square to the line of sight, so the ring faces the viewer.
            Vec3 x = across(see);
            Vec3 y = upOf(see.m_82541_());
            double rr = 0.22;
            float appear = ease(t / 0.1f) * a;
            // The faint full ring uses 33 points; the bright filled arc starts at the same point.
            List<Vec3> whole = arc(head, y, x, rr, 0, Math.PI * 2, 33);
            Shapes.ribbon(pose, buffers, whole, eye, 0.012f, r * 0.5f, g * 0.5f, b * 0.5f, appear * 0.5f);
            if (fill > 0.005f) {
                // The filled arc's point count scales with the fill, with at least 3; a fill of
                // 0.5 gives 16 + 2 = 18.
                List<Vec3> full = arc(head, y, x, rr, 0, Math.PI * 2 * fill, Math.max(3, (int) (33 * fill) + 2));
                Shapes.ribbon(pose, buffers, full, eye, 0.035f, r, g, b, appear);
            }
            // Four quarter marks, each lit once the fill reaches it.
            for (int q = 1; q <= 4; q++) {
                double th = Math.PI / 2 * q;
                // Mark q sits at angle q·90 degrees on the same parameter as the arc, so it lights
                // when the fill reaches q/4; q = 4 falls on the arc's start.
                Vec3 o = y.m_82490_(Math.cos(th)).m_82549_(x.m_82490_(Math.sin(th)));
                // The 1e-3 slack lets a fill that float rounding leaves just under a quarter still
                // light its mark.
                boolean reached = fill >= q / 4f - 1e-3f;
                Shapes.bead(pose, buffers, head.m_82549_(o.m_82490_(rr)), reached ? 0.07f : 0.045f,
                        reached ? 1f : r * 0.5f, reached ? 1f : g * 0.5f, reached ? 1f : b * 0.5f, appear);
            }
        }
    }
}
