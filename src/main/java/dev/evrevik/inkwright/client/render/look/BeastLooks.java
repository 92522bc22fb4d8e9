/*
 * Gives each beast and trapcraft book entry its own drawing, one FigureLook per nested class. Each
 * draw checks fx.kind(), returns false for kinds the look does not handle and true once it has
 * taken the effect, and mostly fades alpha with (1 - t) so it reaches zero at t = 1. Colours and
 * anchor points all come from BookLooksA through the private forwarders. Several looks also
 * override ownDrawing and standing, and some first try an authored path (EffekMarks marks,
 * TrapLooks, CraftProps or a Props entry) before falling back to figures built from Shapes calls.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/** Beast and trapcraft book entries, given a look each (colours and points from look library A). */
public final class BeastLooks {
    /**
     * Holder for the nested looks only; never instantiated.
     */
    private BeastLooks() {}

    /**
     * These five forwarders are the only route to colour and points, so changing what BookLooksA
     * returns changes every look below at once.
     */
    private static float red(Sfx.Effect fx) { return BookLooksA.red(fx); }
    private static float green(Sfx.Effect fx) { return BookLooksA.green(fx); }
    private static float blue(Sfx.Effect fx) { return BookLooksA.blue(fx); }
    private static Vec3 at(Sfx.Effect fx) { return BookLooksA.at(fx); }
    private static Vec3 end(Sfx.Effect fx) { return BookLooksA.end(fx); }

    /** drover — a short slanted stroke from the point. */
    public static final class Drover implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            // Only BURST draws: one stroke of width 0.04 from c to the point built with (0.4,
            // 0.55, 0.0), alpha 0.85 at t = 0 and 0.425 at t = 0.5.
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Shapes.string(pose, buffers, c, c.m_82520_(0.4, 0.55, 0.0), eye,
                    0.04F, r, g, b, (1f - t) * 0.85f);
            return true;
        }
    }

    /** bell_wether — bell and beast conjured into being. */
    public static final class BellWether implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() == Sfx.Kind.ARC) {
                // The coming: the bell-wether prop.
                if (EffekMarks.figure(fx, "fig_bell_wether_arc")) {
                    CraftProps.bellWether(pose, buffers, fx, t, eye, false);
                    return true;
                }
                return CraftProps.bellWether(pose, buffers, fx, t, eye);
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            // The peal: the cast-bell when authored, the drawn stand-in without it.
            if (Props.get("bell_small") != null) {
                return CraftProps.wetherPeal(pose, buffers, fx, t);
            }
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Swing is sin(7t) times 0.22; at t = 0.25 sin(1.75) is about 0.984, giving 0.216.
            // Both bead and string use the same swing so the string's lower end follows the bead
            // while its top stays 0.3 above c.
            double swing = Math.sin(t * 7.0) * 0.22;
            Shapes.bead(pose, buffers, c.m_82520_(swing, 0, 0), 0.14F, r, g, b,
                    (1f - t) * 0.95f);
            Shapes.string(pose, buffers, c.m_82520_(0, 0.3, 0), c.m_82520_(swing, 0, 0), eye,
                    0.02F, r, g, b, (1f - t) * 0.6f);
            return true;
        }
    }

    /** cull — two hoops, low and high. */
    public static final class Cull implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            // Two hoops: radius 0.7 at height 0.1 and radius 0.5 at height 1.0, the upper one
            // fainter (0.7 against 0.9 before the fade).
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.1, 0), 0.7F, r, g, b, (1f - t) * 0.9f);
            Shapes.hoop(pose, buffers, c.m_82520_(0, 1.0, 0), 0.5F, r, g, b, (1f - t) * 0.7f);
            return true;
        }
    }

    /** broken_in — the enclosure hoop converging. */
    public static final class BrokenIn implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // True only for HAZE with standing() equal to 0; draw returns false in exactly that
            // case, since it is neither BURST nor settled.
            return fx.kind() == Sfx.Kind.HAZE && fx.standing() == 0;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            // Standing HAZE frames draw the settled ring, not the converging hoop.
            boolean settled = fx.kind() == Sfx.Kind.HAZE && fx.standing() != 0;
            // Only BURST and standing HAZE get past this point.
            if (fx.kind() != Sfx.Kind.BURST && !settled) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            if (settled) {
                // The settled ring uses three quarters of the effect's radius, and its alpha comes
                // from FigureLook.held with HAZE's hold value instead of the plain (1 - t) fade.
                Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), fx.radius() * 0.75F,
                        r, g, b, FigureLook.held(t, FigureLook.heldAt(Sfx.Kind.HAZE)) * 0.8f);
                return true;
            }
            // The hoop shrinks as t rises: radius 1.2 at t = 0, 0.75 at t = 0.5 and 0.3 at t = 1.
            Shapes.hoop(pose, buffers, c, 1.2F * (1f - t * 0.75f), r, g, b, (1f - t) * 0.8f);
            return true;
        }
    }

    /** lure — eyes pulling in along spokes around the ring. */
    public static final class Lure implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // A standing effect is keyed to the shared Ferry clock instead of t, so spokes keep
            // turning and eyes keep walking for as long as it stands.
            boolean keyed = fx.standing() != 0;
            float clock = RoadLooks.Ferry.Clock.now();
            // Unkeyed alpha ramps in over the first sixth of t and then fades; at t = 0.1 it is
            // min(1, 0.6) times 0.9, giving 0.54.
            float alpha = keyed ? 1.0F - t : Math.min(1f, t * 6f) * (1f - t);
            double turn = keyed ? clock * 0.004 : t * 0.3;
            // Spokes start at 3.4 times the radius and end 0.8 from c.
            double far = fx.radius() * 3.4;
            // Six spokes, 60 degrees apart, all rotated together by turn.
            for (int i = 0; i < 6; i++) {
                double angle = Math.PI * 2 * i / 6 + turn;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                Vec3 from = c.m_82520_(cos * far, 0.12, sin * far);
                Vec3 to = c.m_82520_(cos * 0.8, 0.12, sin * 0.8);
                // Each spoke is drawn with alpha scaled by 0.25 at its outer end argument and 0.85
                // at its inner one.
                LineWorks.fading(pose, buffers, from, to, eye, 0.05F, r, g, b,
                        alpha * 0.25F, alpha * 0.85F);
                // The eyes walking each spoke inward.
                for (int k = 0; k < 3; k++) {
                    // Walk is a fraction in [0, 1): k / 3 spaces the three eyes a third apart on a
                    // spoke, i * 0.17 staggers neighbouring spokes, and % 1.0 wraps an eye back
                    // out once it arrives. At t = 0.2, k = 1, i = 2 it is 0.3 + 0.333 + 0.34,
                    // about 0.973.
                    float walk = ((keyed ? clock * 0.02F : t * 1.5F)
                            + k / 3.0F + i * 0.17F) % 1.0F;
                    // Distance goes linearly from far at walk 0 to 0.8 at walk 1; the bead's
                    // sin(walk * PI) alpha is zero at both ends, so the wrap is invisible.
                    double d = far + (0.8 - far) * walk;
                    Shapes.bead(pose, buffers,
                            c.m_82520_(cos * d, 0.14, sin * d), 0.14F,
                            r, g, b, alpha * (float) Math.sin(walk * Math.PI));
                }
            }
            return true;
        }
    }

    /** kennel — the pen's ring of beads, left open at one side. */
    public static final class Kennel implements FigureLook {
        /**
         * For a shockwave that has stood 6 frames this gives 0.25 * 0.4 = 0.1; from 15 frames on
         * it stays at 0.25.
         */
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Shockwaves ramp up to a quarter while standing; other kinds keep their hold.
            return fx.kind() == Sfx.Kind.SHOCKWAVE
                    ? 0.25F * Math.min(1.0F, stood / 15.0F)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // With the mark present, TrapLooks.kennel's result is ignored and the look reports
            // true; without it, a false from kennel falls through to the bead ring.
            if (EffekMarks.figure(fx, "fig_kennel_shockwave")) {
                TrapLooks.kennel(pose, buffers, fx, t, eye, c, fx.radius());
                return true;
            }
            if (TrapLooks.kennel(pose, buffers, fx, t, eye, c, fx.radius())) {
                return true;
            }
            // Eighteen slots 20 degrees apart at the effect's radius; skipping slots 0 and 1
            // leaves 16 beads and the open side between 340 and 40 degrees.
            for (int i = 0; i < 18; i++) {
                double angle = Math.PI * 2 * i / 18;
                if (i == 0 || i == 1) continue;
                Shapes.bead(pose, buffers, c.m_82520_(Math.cos(angle) * fx.radius(), 0.06,
                        Math.sin(angle) * fx.radius()), 0.09F, r, g, b, (1f - t) * 0.75f);
            }
            return true;
        }
    }

    /** blood_trail — one drop. */
    public static final class BloodTrail implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The drop sits 0.03 above the point and shrinks from radius 0.1 to 0.07 by t = 1.
            Shapes.bead(pose, buffers, at(fx).m_82520_(0, 0.03, 0),
                    0.1F * (1f - t * 0.3f), r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /** hobbled_beast — four hobble posts around the beast. */
    public static final class HobbledBeast implements FigureLook {
        /**
         * A shockwave that has stood 4 frames gets 0.1 * 0.5 = 0.05; from 8 frames on it stays at
         * 0.1.
         */
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Shockwaves ramp up to a tenth while standing; other kinds keep their hold.
            return fx.kind() == Sfx.Kind.SHOCKWAVE
                    ? 0.1F * Math.min(1.0F, stood / 8.0F)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Same order as Kennel: the marked case ignores hobble's result, the unmarked case
            // draws posts only when hobble returns false.
            if (EffekMarks.figure(fx, "fig_hobbled_beast_shockwave")) {
                TrapLooks.hobble(pose, buffers, fx, t, c);
                return true;
            }
            if (TrapLooks.hobble(pose, buffers, fx, t, c)) return true;
            for (int i = 0; i < 4; i++) {
                // Four posts a quarter turn apart starting at 0.7 radians, each 0.42 from c and
                // 0.22 tall.
                double angle = Math.PI * 0.5 * i + 0.7;
                Vec3 foot = c.m_82520_(Math.cos(angle) * 0.42, 0.03,
                        Math.sin(angle) * 0.42);
                Shapes.string(pose, buffers, foot, foot.m_82520_(0, 0.22, 0), eye,
                        0.05F, r, g, b, (1f - t) * 0.9f);
            }
            return true;
        }
    }

    /** milking — the thread running home. */
    public static final class Milking implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            Shapes.string(pose, buffers, from, to, eye, 0.028F, r, g, b, (1f - t) * 0.7f);
            // The bead's position is built from from, to and the factor min(1, 1.6t), which stops
            // changing once t reaches 0.625, so the bead then rests while the thread fades.
            Shapes.bead(pose, buffers, from.m_82549_(to.m_82546_(from)
                    .m_82490_(Math.min(1f, t * 1.6f))), 0.09F, r, g, b, (1f - t) * 0.95f);
            return true;
        }
    }

    /** beast_speech — a dashed line crossing the gap. */
    public static final class BeastSpeech implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // i takes 0, 2 and 4, so three dashes use factor pairs (0, 1/6), (2/6, 3/6) and (4/6,
            // 5/6); dashes and gaps are each a sixth, and the last sixth is left empty.
            for (int i = 0; i < 6; i += 2) {
                Vec3 a = from.m_82549_(to.m_82546_(from).m_82490_(i / 6.0));
                Vec3 z = from.m_82549_(to.m_82546_(from).m_82490_((i + 1) / 6.0));
                Shapes.string(pose, buffers, a, z, eye, 0.042F, r, g, b, (1f - t) * 0.7f);
            }
            return true;
        }
    }

    /** stand — the marks bracketing the animal. */
    public static final class Stand implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Two flares mirrored across c at x offsets -0.12 and 0.12, with identical constant
            // arguments after the size instead of r, g, b.
            Shapes.flare(pose, buffers, c.m_82520_(-0.12, 0, 0), 0.13F, 0, 1, 0.9F,
                    0.6F, (1f - t) * 0.95f);
            Shapes.flare(pose, buffers, c.m_82520_(0.12, 0, 0), 0.13F, 0, 1, 0.9F,
                    0.6F, (1f - t) * 0.95f);
            return true;
        }
    }

    /** rut — a short hard push, resolving. */
    public static final class Rut implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // Only the first instants read: warmth arriving, then gone.
            if (t > 0.35f) return true;
            // Quick falls from 1 to 0 over the first 0.35 of t; at t = 0.175 it is 0.5, giving
            // dome alpha 0.35.
            float quick = 1f - t / 0.35f;
            Shapes.dome(pose, buffers, at(fx), 0.55F, 0.4F, r, g, b, quick * 0.7f);
            return true;
        }
    }

    /** sheepfold — the fold's ring holding. */
    public static final class Sheepfold implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Both hoops share the effect's radius; the one at height 0.6 is fainter (0.55 against
            // 0.85).
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.1, 0), fx.radius(),
                    r, g, b, (1f - t) * 0.85f);
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.6, 0), fx.radius(),
                    r, g, b, (1f - t) * 0.55f);
            return true;
        }
    }

    /** carrion_call — crows turning.
     *
     * <p>Standing, they keep circling: the hold repeats once per {@link #LAP lap}. */
    public static final class CarrionCall implements FigureLook {
        /** Frames per standing lap. */
        static final float LAP = 94.0F;

        private static final float SPAN = 0.5F * 2.2F;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            if (fx.kind() != Sfx.Kind.HAZE) return FigureLook.heldAt(fx.kind());
            // A sawtooth from 0 up to just under 0.5 that restarts every 94 frames: stood 47 and
            // stood 141 both give 0.25.
            return 0.5F * (stood % LAP) / LAP;
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            // The mark's result is ignored; the crows below are drawn whether or not it reports a
            // figure.
            EffekMarks.figure(fx, "fig_carrion_call_haze");
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            boolean standing = fx.standing() != 0;
            // Standing, the flock turns 4 PI radians over t; otherwise it turns 2 radians across
            // the whole effect.
            double lap = standing
                    ? t * Math.PI * 4.0
                    : t * 2.0;
            float alpha = standing
                    ? FigureLook.held(t, 0.5F) * 0.8F
                    : (1f - t) * 0.8f;
            // Eight crows on a descending spiral: radius 3.0 - 0.3i (3.0 down to 0.9), height 4.0
            // - 0.45i (4.0 down to 0.85), each 0.8 radians behind the previous one.
            for (int i = 0; i < 8; i++) {
                double turn = lap + i * 0.8;
                double out = 3.0 - i * 0.3;
                Vec3 bird = c.m_82520_(Math.cos(turn) * out, 4.0 - i * 0.45,
                        Math.sin(turn) * out);
                // Yaw follows the crow's angle on its circle, and bank swings between 16 and 28
                // degrees with a per-crow phase i.
                float yaw = (float) Math.toDegrees(turn);
                float bank = 22.0F + 6.0F * (float) Math.sin(lap * 3 + i);
                Models.pose(pose, buffers, "crow_wings_spread", bird, yaw,
                        (float) (-4.0 - i * 0.6), bank, 1.1F, r, g, b, alpha);
            }
            return true;
        }
    }

    /** rein — the line with its tally marks. */
    public static final class Rein implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // ARC returns 0 while standing; other kinds keep FigureLook's default hold.
            return fx.kind() == Sfx.Kind.ARC ? 0.0F : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // Marked ARC ignores TrapLooks.rein's result; unmarked ARC falls back to the line and
            // tally only when rein returns false.
            if (EffekMarks.figure(fx, "fig_rein_arc")) {
                TrapLooks.rein(pose, buffers, fx, t, from, to);
                return true;
            }
            if (TrapLooks.rein(pose, buffers, fx, t, from, to)) return true;
            Shapes.string(pose, buffers, from, to, eye, 0.035F, r, g, b, (1f - t) * 0.9f);
            // The tally is laid along to minus from, with a count of 7 and the constant sizes
            // shown.
            Shapes.tally(pose, buffers, from, to.m_82546_(from), eye, 7, 1.4F, 0.35F,
                    0.035F, r, g, b, (1f - t) * 0.65f);
            return true;
        }
    }

    /** skinning — the cut, then up to three rules beneath it as it runs. */
    public static final class Skinning implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Shapes.string(pose, buffers, c.m_82520_(-0.7, 0, 0), c.m_82520_(0.7, 0, 0), eye,
                    0.04F, r, g, b, (1f - t) * 0.9f);
            // Rule i appears once t reaches 0.2i, so at t = 0.45 two rules show; break is enough
            // because the thresholds only rise. Widths are 0.47, 0.34 and 0.21, each 0.18 lower
            // than the last.
            for (int i = 1; i <= 3; i++) {
                if (t < i * 0.2f) break;
                double wide = 0.6 - i * 0.13;
                Shapes.string(pose, buffers, c.m_82520_(-wide, -i * 0.18, 0),
                        c.m_82520_(wide, -i * 0.18, 0), eye, 0.03F, r, g, b, (1f - t) * 0.7f);
            }
            return true;
        }
    }

    /** quiet_herd — scent rings spreading, fading. */
    public static final class QuietHerd implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 3; i++) {
                // Phase is (2t + 0.33i) mod 1, and only phases up to 0.45 draw; at t = 0.1 the
                // phases are 0.2, 0.53 and 0.86, so one ring shows.
                float phase = (t * 2 + i * 0.33f) % 1.0f;
                if (phase > 0.45f) continue;
                // Radius grows from 0.2 to 0.695 across the drawn range while (0.45 - phase) takes
                // alpha to zero at the cutoff, so rings vanish before being skipped.
                Shapes.hoop(pose, buffers, c.m_82520_(0, 0.8, 0), 0.2f + phase * 1.1f,
                        r, g, b, (1f - t) * (0.45f - phase) * 1.6f);
            }
            return true;
        }
    }

    /** bolt_hole — the mouths, opening and going quiet. */
    public static final class BoltHole implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 5; i++) {
                // Each mouth's angle, distance, depth and lean come from Shapes.hash with a
                // constant seed (901 to 904) and the index i only, so none of them depend on t.
                double angle = Shapes.hash(901, i) * Math.PI * 2;
                double out = fx.radius() * Shapes.hash(902, i);
                Vec3 mouth = c.m_82520_(Math.cos(angle) * out, -0.6 - Shapes.hash(903, i),
                        Math.sin(angle) * out);
                float alpha = (1f - t) * 0.8f;
                // These calls go through Overlay with points alone, not through the pose and
                // buffers the other looks use.
                Overlay.ring(mouth, 0.35, 0.05F, 14, r, g, b, alpha);
                double lean = 0.25 + Shapes.hash(904, i) * 0.4;
                Vec3 foot = mouth.m_82520_(Math.cos(angle) * lean, -1.2,
                        Math.sin(angle) * lean);
                Overlay.line(mouth, foot, 0.045F, r, g, b, alpha * 0.8f);
                Overlay.ring(foot, 0.2, 0.04F, 10, r, g, b, alpha * 0.7f);
            }
            return true;
        }
    }

    /** hunts_end — the finisher's edge. */
    public static final class HuntsEnd implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            // Colour and centre are read before the kind check, for every kind.
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // SLASH draws one long diagonal from (-1, 0.7) to (1, -0.7) in a fixed near-white
            // colour, ignoring the effect's colour.
            if (fx.kind() == Sfx.Kind.SLASH) {
                Shapes.string(pose, buffers, c.m_82520_(-1.0, 0.7, 0),
                        c.m_82520_(1.0, -0.7, 0), eye, 0.05F, 1f, 0.95F, 0.9F,
                        (1f - t) * 0.95f);
                return true;
            }
            // BURST draws a short diagonal of the same slant in the effect's own colour, at half
            // alpha; other kinds return false.
            if (fx.kind() == Sfx.Kind.BURST) {
                Shapes.string(pose, buffers, c.m_82520_(-0.18, 0.1, 0),
                        c.m_82520_(0.18, -0.1, 0), eye, 0.02F, r, g, b, (1f - t) * 0.5f);
                return true;
            }
            return false;
        }
    }

    /** packbond — a line drawn between the two ends. */
    public static final class Packbond implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // A single string from at to end, the thickest arc line in this set at width 0.056.
            Shapes.string(pose, buffers, at(fx), end(fx), eye,
                    0.056F, r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /** long_watch — a ghost figure. */
    public static final class LongWatch implements FigureLook {
        /** Formed fraction handed to the ghost phase. */
        static final float FORMED = 0.10F;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.GHOST) return false;
            // Both the drawn phase and standing's held value use FORMED, so changing it moves the
            // formed point in both places together.
            return Ghosts.draw(pose, buffers, fx, Ghosts.at(fx, t), eye,
                    Ghosts.Phase.stand(t, FORMED, 0.38F, 0.50F, 0.0F));
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // GHOST hold comes from Ghosts.Phase.held with 6.0 and FORMED; other kinds keep
            // FigureLook's default hold.
            return fx.kind() == Sfx.Kind.GHOST
                    ? Ghosts.Phase.held(stood, 6.0F, FORMED) : FigureLook.heldAt(fx.kind());
        }
    }

    /** stillbirth — a fading dome. */
    public static final class Stillbirth implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // Alpha starts at 0.45, lower than most looks here, and fades to zero with t.
            Shapes.dome(pose, buffers, at(fx), 0.6F, 0.8F, r, g, b, (1f - t) * 0.45f);
            return true;
        }
    }
}
