package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.BakedProp;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.prop.PropModel;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

public final class OtherHandsLooks {

    private OtherHandsLooks() {}

    /**
     * These helpers forward to BookLooksA, so colour and end points are read the same way as in
     * the looks there.
     */
    private static float red(Sfx.Effect fx) { return BookLooksA.red(fx); }
    private static float green(Sfx.Effect fx) { return BookLooksA.green(fx); }
    private static float blue(Sfx.Effect fx) { return BookLooksA.blue(fx); }
    private static Vec3 at(Sfx.Effect fx) { return BookLooksA.at(fx); }
    private static Vec3 end(Sfx.Effect fx) { return BookLooksA.end(fx); }

    /** A wave stretched between the two ends, settling as it fades, with a
     *  bead at each end. */
    public static final class Cosigned implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // The 0.22f * (1f - t) argument falls from 0.22 at t = 0 to zero at t = 1, which is
            // the wave settling as the effect ends.
            Shapes.wave(pose, buffers, from, to, eye,
                    0.22f * (1f - t), 1.5f, 0f, 0.045f, r, g, b, 0.85f);
            Shapes.bead(pose, buffers, from, 0.11f, r, g, b, 0.9f);
            Shapes.bead(pose, buffers, to, 0.11f, r, g, b, 0.9f);
            return true;
        }
    }

    /** A sheet of ink carried from one end to the other; a burst shows as a
     *  fading sheet. */
    public static final class Handover implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.BURST) {
                float br = red(fx), bg = green(fx), bb = blue(fx);
                // A burst takes this branch before the ARC check, so a burst sent to this look is
                // drawn instead of rejected.
                Shapes.sheet(pose, buffers, at(fx), new Vec3(1, 0, 0),
                        0.3f, 0.38f, br, bg, bb, (1f - t) * 0.9f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            Vec3 carried = from.m_82549_(to.m_82546_(from).m_82490_(t));
            // The carried sheet, with a thread running ahead to its target.
            Shapes.string(pose, buffers, carried, to, eye, 0.03f, r, g, b, 0.5f);
            Shapes.sheet(pose, buffers, carried, to.m_82546_(from), 0.16f, 0.2f, r, g, b, 0.95f);
            return true;
        }
    }

    /** Three posts circling the centre above a floor ring. */
    public static final class SecondChair implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Three posts turning around the centre.
            for (int i = 0; i < 3; i++) {
                // The posts are a third of a turn apart (i / 3.0) and the group turns half a
                // circle over the effect (t * 0.5).
                double angle = Math.PI * 2 * (i / 3.0 + t * 0.5);
                Vec3 p = c.m_82520_(Math.cos(angle) * 0.95, 0.3, Math.sin(angle) * 0.95);
                Shapes.post(pose, buffers, p, eye, 0.34f, 0.045f, r, g, b, 0.8f);
            }
            // The ring on the floor beneath them.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), 0.95f, r, g, b, 0.55f);
            return true;
        }
    }

    /** A sheet hung above the target, written over with five lines of
     *  differing length. */
    public static final class WitnessMark implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 1.3, 0);
            // The page, then its lines.
            Shapes.sheet(pose, buffers, c, new Vec3(0, 0, 1), 0.55f, 0.7f, r, g, b, 0.45f);
            float[] runs = {0.72f, 0.46f, 0.88f, 0.34f, 0.6f};
            for (int i = 0; i < runs.length; i++) {
                // Rows step down by 0.21 from y 0.42, so the five lines span 0.42 to -0.42, and
                // each sits 0.02 off the sheet's plane.
                double y = 0.42 - i * 0.21;
                // Every line starts at x -0.42 and covers runs[i] of a 0.84 width; the longest
                // (0.88) ends near x 0.32.
                Shapes.string(pose, buffers, c.m_82520_(-0.42, y, 0.02), c.m_82520_(-0.42 + runs[i] * 0.84, y, 0.02),
                        eye, 0.022f, r, g, b, 0.85f - i * 0.06f);
            }
            return true;
        }
    }

    /** A line drawn quickly out towards the target with a fading white bead
     *  at its tip; haze shows as a faint sheet. */
    public static final class OverTheShoulder implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.HAZE) {
                float br = red(fx), bg = green(fx), bb = blue(fx);
                Shapes.sheet(pose, buffers, at(fx), new Vec3(0, 0, 1),
                        Math.max(0.4f, fx.radius()), Math.max(0.4f, fx.radius()),
                        br, bg, bb, 0.22f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx);
            // The tip reaches the target at t of about 0.45 (1 / 2.2) and is then held there by
            // Math.min.
            Vec3 to = from.m_82549_(end(fx).m_82546_(from).m_82490_(Math.min(1f, t * 2.2f)));
            // The line grows out to the target and dims a little over time.
            Shapes.string(pose, buffers, from, to, eye, 0.028f, r, g, b, 1f - t * 0.4f);
            // The bead at the line's tip.
            Shapes.bead(pose, buffers, to, 0.045f, 1f, 1f, 1f, (1f - t) * 0.8f);
            return true;
        }
    }

    /** A floor ring with two fans of three spokes on opposite sides. */
    public static final class SharedCircle implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1f, fx.radius());
            // The floor ring.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), reach * 0.92f, r, g, b, 0.6f);
            // Three spokes on each side, running from the rim inward.
            for (int i = 0; i < 6; i++) {
                // The first three spokes fan around angle PI and the last three around 0, each fan
                // at offsets of -0.34, 0 and 0.34 radians.
                double angle = Math.PI * (i < 3 ? 1.0 : 0.0) + (i % 3 - 1) * 0.34;
                Vec3 rim = c.m_82520_(Math.cos(angle) * reach * 0.92, 0.4, Math.sin(angle) * reach * 0.92);
                Vec3 in = c.m_82520_(Math.cos(angle) * reach * 0.34, 0.4, Math.sin(angle) * reach * 0.34);
                Shapes.string(pose, buffers, rim, in, eye, 0.035f, r, g, b, 0.55f);
            }
            return true;
        }
    }

    /** A small cross drawn at the target. */
    public static final class DebtNote implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Shapes.string(pose, buffers, c.m_82520_(-0.13, -0.13, 0), c.m_82520_(0.13, 0.13, 0),
                    eye, 0.028f, r, g, b, 0.95f);
            Shapes.string(pose, buffers, c.m_82520_(-0.13, 0.13, 0), c.m_82520_(0.13, -0.13, 0),
                    eye, 0.028f, r, g, b, 0.95f);
            return true;
        }
    }

    /** Five floor rings set in a pentagon, lit one at a time as the effect
     *  runs. */
    public static final class Chorus implements FigureLook {
        private static final float ROUND = 22f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SCORCH) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1f, fx.radius());
            // At t 0.45 ring 2 is lit; at t = 1 the index wraps to 0, so the first ring lights
            // again at the very end.
            int lit = ((int) (t * 5f)) % 5;
            for (int i = 0; i < 5; i++) {
                double angle = Math.PI * 2 * i / 5.0;
                Vec3 p = c.m_82520_(Math.cos(angle) * reach * 0.6, 0.05, Math.sin(angle) * reach * 0.6);
                Shapes.hoop(pose, buffers, p, reach * 0.22f, r, g, b, i == lit ? 0.9f : 0.25f);
            }
            return true;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Standing scorches loop every ROUND units of stood: stood 33 gives t 0.5.
            return fx.kind() == Sfx.Kind.SCORCH
                    ? (stood / ROUND) % 1f : FigureLook.heldAt(fx.kind());
        }
    }

    /** A faint check-shaped trace with a bright shard sweeping across it
     *  from left to right. */
    public static final class Correction implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(0.4f, fx.radius());
            // The fading trace.
            Shapes.string(pose, buffers, c.m_82520_(-reach, -0.10, 0), c.m_82520_(0, 0.16, 0),
                    eye, 0.028f, r, g, b, (1f - t) * 0.5f);
            Shapes.string(pose, buffers, c.m_82520_(0, 0.16, 0), c.m_82520_(reach, -0.04, 0),
                    eye, 0.028f, r, g, b, (1f - t) * 0.5f);
            // The bright stroke sweeping across.
            Vec3 rightTo = c.m_82520_(-reach + 2 * reach * Math.min(1f, t * 1.8f), 0, 0);
            Shapes.shard(pose, buffers, c.m_82520_(-reach, 0, 0), rightTo, eye, 0.034f, r, g, b, 0.95f);
            return true;
        }
    }

    /** Five marks fly outward from the centre and fall, then lie as fading
     *  wet trails, while a stamp of a dark pool and two crossed bars, turned
     *  by the effect's roll, flashes on the ground below. */
    public static final class Refusal implements FigureLook {
        private static final double MIDDLE = 1.0;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // MIDDLE matches the -1.0 that rise reaches when flight is 1, so landed marks lie on
            // this ground level.
            Vec3 ground = c.m_82492_(0.0, MIDDLE, 0.0);
            float ring = Math.max(0.6f, fx.radius());
            // Flight is over at t = 0.4. From then on the marks are wet trails that fade between t
            // 0.55 and 1.
            float flight = Math.min(1f, t / 0.4f);
            float lie = 1f - InkCover.ramp(t, 0.55f, 1f);
            // The marks: each flies outward in an arc, then lies as a wet
            // trail once it has landed.
            for (int i = 0; i < 5; i++) {
                double angle = Math.PI * 2 * i / 5.0 + 0.3;
                // This eases out: flight 0 gives 0.5 * ring, flight 0.5 gives about 1.93 * ring,
                // and flight 1 gives 2.4 * ring.
                double out = ring * (0.5 + 1.9 * (1 - (1 - flight) * (1 - flight)));
                double rise = 0.35 * Math.sin(Math.PI * Math.min(1.0, flight * 1.4))
                        - 1.0 * flight * flight;
                // Laid tangentially and turning as it flies, alternating direction.
                double turn = angle + Math.PI / 2 + flight * 2.2 * (i % 2 == 0 ? 1 : -1);
                Vec3 p = c.m_82520_(Math.cos(angle) * out, rise, Math.sin(angle) * out);
                List<Vec3> arc = new ArrayList<>(4);
                for (int k = 0; k < 4; k++) {
                    // Here k - 1.5 runs -1.5, -0.5, 0.5, 1.5, spreading the four points ±0.34 *
                    // ring along the turned direction.
                    double a = turn + (k - 1.5) * 0.28;
                    // The bend is zero at the two ends and 0.12 * ring at the two inner points,
                    // pushing the middle of each mark outward.
                    double bend = ring * 0.18 * (1 - Math.abs(k - 1.5) / 1.5);
                    arc.add(p.m_82520_(Math.cos(a) * ring * 0.34 * (k - 1.5) / 1.5
                                    + Math.cos(angle) * bend,
                            0.0,
                            Math.sin(a) * ring * 0.34 * (k - 1.5) / 1.5
                                    + Math.sin(angle) * bend));
                }
                // The switch happens once flight reaches 1, so a mark is never drawn both in
                // flight and as a trail.
                if (flight < 1f) {
                    InkCover.strokes(pose, buffers, arc, eye, 0.06f, r, g, b, 1f);
                } else {
                    InkCover.wetTrail(pose, buffers, arc, new Vec3(0, 1, 0),
                            0.07f, 0.05f, r, g, b, lie);
                }
            }
            // The stamp: appears at once, shrinks as it settles, then fades out.
            float stamp = InkCover.ramp(t, 0.0f, 0.035f);
            // The stamp starts 1.28 times its size, shrinks to 1 between t 0.035 and 0.1, and held
            // fades it out between t 0.3 and 0.5.
            float settle = 1f + 0.28f * (1f - InkCover.ramp(t, 0.035f, 0.1f));
            float held = stamp * (1f - InkCover.ramp(t, 0.3f, 0.5f));
            double arm = ring * 0.8 * settle;
            float spin = fx.roll();
            double s = Math.toRadians(spin);
            // The bars lie at roll ± 45 degrees, a right angle apart, so they cross. Each spans
            // floor - one to floor + one, a length of 2 * arm.
            Vec3 one = new Vec3(Math.cos(s + Math.PI / 4), 0, Math.sin(s + Math.PI / 4)).m_82490_(arm);
            Vec3 two = new Vec3(Math.cos(s - Math.PI / 4), 0, Math.sin(s - Math.PI / 4)).m_82490_(arm);
            // Lifting the bars 0.03 above the pool's ground point keeps them drawn over it.
            Vec3 floor = ground.m_82520_(0, 0.03, 0);
            // A darker pool under a cross of two bars, both laid on the ground.
            InkCover.stamp(pose, buffers, InkCover.POOL, ground,
                    (float) (ring * 0.55 * settle), spin, r * 0.6f, g * 0.6f, b * 0.6f, held * 0.8f);
            InkCover.bar(pose, buffers, floor.m_82546_(one), floor.m_82549_(one),
                    0.14f * settle, r, g, b, held);
            InkCover.bar(pose, buffers, floor.m_82546_(two), floor.m_82549_(two),
                    0.14f * settle, r, g, b, held);
            return true;
        }
    }

    /** A faint line between the ends with three beads speeding along it. */
    public static final class Apprentice implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // The faint line.
            Shapes.string(pose, buffers, from, to, eye, 0.056f, r, g, b, 0.35f);
            // Three beads following each other along it, each dimmer than the last.
            for (int i = 0; i < 3; i++) {
                // Later beads start further along (0.14 each) and are squared for easing: at t = 0
                // they sit at 0, 0.0196 and 0.0784. The lead bead arrives at t of about 0.51 and
                // the first at about 0.71.
                float along = Math.min(1f, t * 1.4f + i * 0.14f);
                float eased = along * along;
                Shapes.bead(pose, buffers,
                        from.m_82549_(to.m_82546_(from).m_82490_(eased)), 0.075f,
                        r, g, b, 0.9f - i * 0.18f);
            }
            return true;
        }
    }

    /** Four streaks running down inside a floor ring. */
    public static final class TollShared implements FigureLook {
        private static final float DRAWN = 0.6f, DRAWS = 22f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SCORCH) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1f, fx.radius());
            for (int i = 0; i < 4; i++) {
                double angle = Math.PI / 2 * i + 0.35;
                Vec3 p = c.m_82520_(Math.cos(angle) * reach * 0.55, 0.6, Math.sin(angle) * reach * 0.55);
                // Each streak runs 0.6 down at t = 0 and 1.1 down at t = 1.
                Shapes.string(pose, buffers, p, p.m_82520_(0, -0.6 - t * 0.5, 0),
                        eye, 0.045f, r, g, b, FigureLook.held(t, DRAWN) * 0.8f);
            }
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.04, 0), reach * 0.88f, r, g, b, 0.45f);
            return true;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The standing value rises with stood and is capped at DRAWN: stood 11 gives 0.3, and
            // any stood of 22 or more gives 0.6.
            return fx.kind() == Sfx.Kind.SCORCH
                    ? Math.min(DRAWN, DRAWN * stood / DRAWS) : FigureLook.heldAt(fx.kind());
        }
    }

    /** A faint line with two beads passing each other along it, one above
     *  and one below. */
    public static final class BlindTrust implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            Vec3 going = from.m_82549_(to.m_82546_(from).m_82490_(t));   // start towards end
            Vec3 coming = to.m_82549_(from.m_82546_(to).m_82490_(t));    // end towards start
            Shapes.string(pose, buffers, from, to, eye, 0.028f, r, g, b, 0.3f);
            // The two beads meet at the middle when t is 0.5. The ±0.18 lift keeps them 0.36 apart
            // so they pass instead of overlapping.
            Shapes.bead(pose, buffers, going.m_82520_(0, 0.18, 0), 0.09f, r, g, b, 0.9f);
            Shapes.bead(pose, buffers, coming.m_82520_(0, -0.18, 0), 0.09f, r, g, b, 0.9f);
            return true;
        }
    }

    /** A broken arc of nine dashes hung above the target. */
    public static final class Answer implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FROST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 1.1, 0);
            float ring = Math.max(0.6f, fx.radius());
            for (int i = 0; i < 9; i++) {
                // Dashes span 0.15 PI to about 1.80 PI. The gap is left around angle 0, and each
                // dash fills 72% of its slot.
                double a0 = Math.PI * (0.15 + 1.7 * i / 9);
                double a1 = Math.PI * (0.15 + 1.7 * (i + 0.72) / 9);
                Shapes.string(pose, buffers,
                        c.m_82520_(Math.cos(a0) * ring, Math.sin(a0) * ring, 0),
                        c.m_82520_(Math.cos(a1) * ring, Math.sin(a1) * ring, 0),
                        eye, 0.035f, r, g, b, 0.75f);
            }
            return true;
        }
    }

    /** A quill writes a short run of strokes at the target, ink dripping from
     *  the low end of each finished stroke, then lifts away. Draws its own
     *  bursts. */
    public static final class Signature implements FigureLook {
        /** Stroke points as (sideways, up) offsets from the centre. */
        private static final double[][] STROKES = {
                {-0.34, 0.00}, {0.07, 0.34},
                {-0.17, 0.51}, {0.37, 0.58},
        };
        private static final double DRAWN_AT = 0.3;

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // This look claims bursts as its own drawing, and draw below handles only bursts.
            return fx.kind() == Sfx.Kind.BURST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Vec3 dir = PropLooks.toEye(c, eye);
            Vec3 side = PropLooks.across(dir);
            float fade = PropLooks.fadeFrom(t, 0.8f);
            // When the figure mark exists, this branch returns true without running the stroke and
            // drip code below.
            if (EffekMarks.figure(fx, "fig_signature_burst")) {
                // The strokes themselves come from the figure mark: only the quill
                // is drawn here, laid out by the effect's roll and scaled by its
                // radius, following the strokes in effect ticks.
                float ftRel = t * fx.ticks();
                double spin = Math.toRadians(fx.roll());
                Vec3 across = new Vec3(Math.cos(spin), 0, Math.sin(spin));
                Vec3 face = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
                // Negating face when its m_82526_ with dir is negative keeps the quill's lean on
                // one side relative to dir for every roll.
                if (face.m_82526_(dir) < 0) face = face.m_82490_(-1);
                // At radius DRAWN_AT the table is used as written; radius 0.6 doubles every
                // offset, and radius 0 collapses the strokes onto the centre.
                double k = fx.radius() / DRAWN_AT;
                // In effect ticks the writing starts at 2 and ends at 22: ftRel 12 gives (36 - 6)
                // / 60 = 0.5, so run is 1.5.
                float run = Math.min(1f, Math.max(0f, (ftRel * 3f - 6f) / 60f)) * (STROKES.length - 1);
                // Capping i at length - 2 keeps i + 1 inside STROKES. At run 3, i is 2 and lin is
                // 1, so the quill rests on the last point.
                int i = Math.min(STROKES.length - 2, (int) run);
                float lin = Math.min(1f, run - i);
                // For example, lin 0.25 gives 0.15625 and lin 0.5 gives 0.5.
                float share = lin * lin * (3f - 2f * lin); // smoothstep
                Vec3 a = c.m_82549_(across.m_82490_(STROKES[i][0] * k)).m_82520_(0, STROKES[i][1] * k, 0);
                Vec3 z = c.m_82549_(across.m_82490_(STROKES[i + 1][0] * k)).m_82520_(0, STROKES[i + 1][1] * k, 0);
                Vec3 at = a.m_82549_(z.m_82546_(a).m_82490_(share));
                BakedProp pen = Props.get("quill");
                if (pen != null) {
                    PropModel.Motion nod = pen.motion("quill");
                    // The lift follows t, not ticks: it starts at t 0.5 and reaches 0.35 once the
                    // eased input passes 1, at t 0.75.
                    float up = run >= STROKES.length - 1
                            ? PropLooks.ease((t - 0.5f) / 0.25f) * 0.35f : 0f;
                    Props.draw(pen, pose, buffers, Props.at(at.m_82520_(0, up, 0))
                            .facing(PropLooks.quillLean(face)).alpha(fade)
                            .turn(nod, nod == null ? 0f : nod.swing(ftRel)));
                }
                return true;
            }
            // The strokes are written between t 0.05 (progress 0) and t 0.5 (progress 3), taking
            // 0.15 of t each.
            float progress = Math.min(1f, Math.max(0f, (t - 0.05f) / 0.45f)) * (STROKES.length - 1);

            Vec3 nib = c.m_82549_(side.m_82490_(STROKES[0][0])).m_82520_(0, STROKES[0][1], 0);
            for (int i = 0; i + 1 < STROKES.length; i++) {
                // Each segment's share is clamped to 0..1: progress 1.5 gives segment 0 a share of
                // 1 and segment 1 a share of 0.5.
                float share = Math.max(0f, Math.min(1f, progress - i));
                Vec3 a = c.m_82549_(side.m_82490_(STROKES[i][0])).m_82520_(0, STROKES[i][1], 0);
                Vec3 z = c.m_82549_(side.m_82490_(STROKES[i + 1][0])).m_82520_(0, STROKES[i + 1][1], 0);
                Vec3 to = a.m_82549_(z.m_82546_(a).m_82490_(share));
                if (share > 0) InkCover.stroke(pose, buffers, a, to, eye, 0.032f, r, g, b, fade);
                // Once a stroke is finished, ink runs down from its lower end
                // and a drop falls free from there.
                if (share >= 1f) {
                    // The drip hangs from whichever end has the smaller f_82480_.
                    Vec3 low = a.f_82480_ < z.f_82480_ ? a : z;
                    // Stroke i finishes at t 0.05 + 0.15 * (i + 1), matching the pace of progress,
                    // so since counts from that moment.
                    float since = Math.max(0f, t - 0.05f - 0.15f * (i + 1));
                    float run = Math.min(1f, since / 0.25f);
                    // The run grows over 0.25 of t, then the drop falls for 0.30. Fall is not
                    // clamped, but the drop fades out as fall goes from 0.8 to 1.
                    float fall = Math.max(0f, since - 0.25f) / 0.30f;
                    if (run > 0f) {
                        Vec3 foot = low.m_82520_(0, -0.14 * run, 0);
                        InkCover.stroke(pose, buffers, low, foot, eye, 0.012f, r, g, b, fade);
                        InkCover.drop(pose, buffers, foot.m_82520_(0, -0.9 * fall * fall, 0),
                                0.028f + 0.012f * run, r, g, b,
                                fade * (1f - InkCover.ramp(fall, 0.8f, 1f)));
                    }
                }
                nib = to;
                // Stopping at the unfinished stroke keeps nib on its moving tip and leaves later
                // strokes undrawn.
                if (share < 1f) break; // drawing in progress: the nib still moves
            }
            BakedProp quill = Props.get("quill");
            // Without a quill prop the strokes already drawn still count as drawn.
            if (quill == null) return true;
            PropModel.Motion nod = quill.motion("quill");
            // Once the last stroke is done, the quill lifts off.
            float lift = progress >= STROKES.length - 1
                    ? PropLooks.ease((t - 0.5f) / 0.25f) * 0.35f : 0f;
            Props.draw(quill, pose, buffers, Props.at(nib.m_82520_(0, lift, 0))
                    .facing(PropLooks.quillLean(dir)).alpha(fade)
                    .turn(nod, nod == null ? 0f : nod.swing(t * fx.ticks())));
            return true;
        }
    }
}
