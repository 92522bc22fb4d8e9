/*
 * Draws the figures for the seeing kinds. Each nested FigureLook checks the effect's kind, returns
 * false for any kind it does not draw, and otherwise emits strings, hoops, beads, shards or ink
 * strokes through Shapes, InkCover or Ghosts before returning true. Colour and anchor points come
 * from the shared BookLooksA helpers below. Alpha mostly falls as (1 - t), t being the effect's
 * progress. Afterimage also overrides standing and fade, so it controls how far its ghost gathers
 * and how long it lingers.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/** Figures of the seeing kinds. */
public final class SeeingLooks {
    private SeeingLooks() {}

    /**
     * The channels are read through BookLooksA so every look here takes the effect's colour the
     * same way.
     */
    private static float red(Sfx.Effect fx)   { return BookLooksA.red(fx); }
    private static float green(Sfx.Effect fx) { return BookLooksA.green(fx); }
    private static float blue(Sfx.Effect fx)  { return BookLooksA.blue(fx); }

    /**
     * at is the cast point that most looks centre on; end is the far point that the ARC looks run
     * to.
     */
    private static Vec3 at(Sfx.Effect fx)  { return BookLooksA.at(fx); }
    private static Vec3 end(Sfx.Effect fx) { return BookLooksA.end(fx); }

    /**
     * Afterimage: a ghost that takes shape and then melts away.
     */
    public static final class Afterimage implements FigureLook {
        /** Fraction of the breath the ghost spends gathering its light. */
        static final float FORMED = 0.10f;
        /** Ticks of standing for the ghost to gather. */
        static final float ARRIVE = 6f;
        /**
         * BODY and RIM are the full values of the first and fourth Phase arguments once the ghost
         * has gathered; SHIMMER stays constant in every phase.
         */
        static final float BODY = 0.55f, RIM = 0.9f, SHIMMER = 0.02f;
        /** Ticks the melt lingers. */
        static final int DISSOLVE = 40;

        /** A gather-then-melt phase at {@code t} in [0,1]. */
        static Ghosts.Phase phase(float t) {
            // Gathering: k runs from 0 to 1 over the first FORMED of t. For example, t = 0.05
            // gives k = 0.5, so body is 0.275, the second argument is 0.5 and rim is 0.45, while
            // the third stays at 0.7.
            if (t < FORMED) {
                float k = t / FORMED;
                return new Ghosts.Phase(BODY * k, 1f - k, 0.7f, RIM * k, SHIMMER);
            }
            // Melting: k runs from 0 to 1 over the rest of t, and min clamps any t past 1. For
            // example, t = 0.55 gives k = 0.45 / 0.9 = 0.5, so body is 0.275 and the second
            // argument is 0.5, with rim held full.
            if (t > FORMED) {
                float k = Math.min(1f, (t - FORMED) / (1f - FORMED));
                return new Ghosts.Phase(BODY * (1f - k), k, 0.0f, RIM, SHIMMER);
            }
            // Reached only when t is exactly FORMED, or is NaN, since neither comparison holds
            // then.
            return new Ghosts.Phase(BODY, 0f, 0f, RIM, SHIMMER);
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.GHOST) return false;
            // The same t drives both the ghost's position from Ghosts.at and its phase, which
            // keeps movement and gather or melt in step.
            return Ghosts.draw(pose, buffers, fx, Ghosts.at(fx, t), eye, phase(t));
        }

        /**
         * For GHOST the value rises linearly and caps at FORMED after ARRIVE ticks, which is
         * exactly where phase turns from gathering to melting. For example, stood = 3 gives 0.05.
         */
        @Override public float standing(Sfx.Effect fx, float stood) {
            // The ghost gathers: a faint thing at first, gaining its light over the ticks.
            return fx.kind() == Sfx.Kind.GHOST ? FORMED * Math.min(1f, stood / ARRIVE)
                                               : FigureLook.heldAt(fx.kind());
        }

        /**
         * A GHOST fades over 40 ticks, against 10 for every other kind.
         */
        @Override public int fade(Sfx.Effect fx) {
            // The ghost dissolves over a longer fade than other kinds.
            return fx.kind() == Sfx.Kind.GHOST ? DISSOLVE : 10;
        }
    }

    /** Mirror: a pane line with a bent leg beside it. */
    public static final class Mirror implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The figure sits one block above the cast point.
            Vec3 c = at(fx).m_82520_(0, 1.0, 0);
            Vec3 face = new Vec3(0, 0, 1); // the glass lies along +Z
            // The pane line runs 1.1 either side of the centre along Z, so it is 2.2 long.
            Shapes.string(pose, buffers, c.m_82546_(face.m_82490_(1.1)), c.m_82549_(face.m_82490_(1.1)),
                    eye, 0.06f, r, g, b, (1f - t) * 0.7f);
            // Both legs meet the centre from 0.9 towards -X, one from above and one going below,
            // so they form a thinner V that opens to -X beside the pane.
            double swing = 0.9;
            Shapes.string(pose, buffers, c.m_82520_(-swing, 0.9, 0),
                    c, eye, 0.035f, r, g, b, (1f - t) * 0.9f); // return leg
            Shapes.string(pose, buffers, c, c.m_82520_(-swing, -0.9, 0), eye, 0.035f, r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /** Dazzle: a scatter of sparkles around the caster. */
    public static final class Dazzle implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Each offset depends only on fixed seeds and the index, not on t, so the nine
            // sparkles hold still while they blink, spread over a 1.6 by 1.4 by 1.6 box.
            for (int i = 0; i < 9; i++) {
                Vec3 p = c.m_82520_((Shapes.hash(701, i) - 0.5) * 1.6,
                        (Shapes.hash(702, i) - 0.5) * 1.4,
                        (Shapes.hash(703, i) - 0.5) * 1.6);
                // blink ranges from 0.4 to 1.0, and the 1.7 step per index keeps the sparkles out
                // of phase. For example, t = 0 and i = 0 give 0.4.
                float blink = 0.4f + 0.6f * (float) Math.abs(Math.sin(t * 9.0 + i * 1.7));
                // The sparkles use a fixed near-white colour rather than the effect's colour.
                Shapes.flare(pose, buffers, p, 0.22f, t * 5 + i, 1f, 1f, 0.95f, (1f - t) * blink);
            }
            // A faint bead in the effect's colour marks the caster, at no more than 0.25 alpha.
            Shapes.bead(pose, buffers, c, 0.5f, r, g, b, (1f - t) * 0.25f);
            return true;
        }
    }

    /** Longlook: a chain of rings reaching along the cast. */
    public static final class LongLook implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                Vec3 from = at(fx), to = end(fx);
                Vec3 gaze = to.m_82546_(from);
                // The hoops start at f = 1/7, so none sits on the cast point and the last sits on
                // the end. The radius shrinks from about 1.33 to 0.3, and the alpha factor drops
                // from about 0.76 to 0.25.
                for (int i = 1; i <= 7; i++) {
                    float f = i / 7f;
                    Vec3 out = from.m_82549_(gaze.m_82490_(f));
                    float rr = 1.5f * (1f - f * 0.8f);
                    // Passing gaze lets each hoop face along the cast rather than lying flat.
                    Shapes.hoop(pose, buffers, out, rr, gaze, r, g, b, (1f - t) * (0.85f - f * 0.6f));
                }
                return true;
            }
            return false;
        }
    }

    /** Ghostlight: a small cross of light hung at the point. */
    public static final class Ghostlight implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // two crossed strings just above the point
            Shapes.string(pose, buffers, c.m_82520_(-0.3, 0.03, 0), c.m_82520_(0.3, 0.03, 0),
                    eye, 0.03f, r, g, b, (1f - t) * 0.8f);
            Shapes.string(pose, buffers, c.m_82520_(0, 0.03, -0.3), c.m_82520_(0, 0.03, 0.3),
                    eye, 0.03f, r, g, b, (1f - t) * 0.8f);
            return true;
        }
    }

    /** Sealed eye: an ink line drawn across the point, then a drop gathering under it and falling. */
    public static final class SealedEye implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Vec3 look = c.m_82546_(eye);
            // horizontal direction across the view
            Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
            // side is the view direction turned a quarter in the horizontal plane, so the stroke
            // runs across the screen. When the eye is straight above or below, the horizontal part
            // vanishes and +X is used instead.
            side = side.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            // The half-length is never under 0.3. For example, a radius of 2 gives 1.2.
            double half = Math.max(0.3, fx.radius() * 0.6);
            float drawn = InkCover.ramp(t, 0f, 0.2f);
            float alpha = 1f - InkCover.ramp(t, 0.7f, 1f);
            Vec3 from = c.m_82546_(side.m_82490_(half));
            // The stroke grows from one end as drawn rises, so a drawn of 0.5 puts its tip on the
            // centre.
            Vec3 to = from.m_82549_(side.m_82490_(2.0 * half * drawn));
            InkCover.stroke(pose, buffers, from, to, eye, 0.085f, r, g, b, alpha);
            // The drop appears only after the line is fully drawn. gather runs over t from 0.2 to
            // 0.45, then fall rises from 0 to 1 and the drop sinks by 1.4 times its square. For
            // example, t = 0.725 gives fall = 0.5, a sink of 0.35.
            if (t > 0.2f) {
                float gather = InkCover.ramp(t, 0.2f, 0.45f);
                float fall = Math.max(0f, t - 0.45f) / 0.55f;
                Vec3 under = c.m_82520_(0, -0.1 - 0.05 * gather - 1.4 * fall * fall, 0);
                // The thin stem stays under the line while the drop falls, lengthening with gather
                // to end 0.18 below the centre.
                InkCover.stroke(pose, buffers, c.m_82520_(0, -0.05, 0), c.m_82520_(0, -0.1 - 0.08 * gather, 0),
                        eye, 0.022f, r, g, b, alpha);
                InkCover.drop(pose, buffers, under, 0.035f + 0.03f * gather, r, g, b, alpha);
            }
            return true;
        }
    }

    /** Maker's mark: a letter-like caret with a crossbar, struck quickly at the point. */
    public static final class MakersMark implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // struck reaches 1 at t = 0.2 and scales every offset, so the mark grows out from the
            // point.
            float struck = Math.min(1f, t * 5f);
            Shapes.string(pose, buffers, c.m_82520_(-0.24 * struck, 0, 0), c.m_82520_(0, 0.24 * struck, 0), eye,
                    0.035f, r, g, b, (1f - t) * 0.9f);
            Shapes.string(pose, buffers, c.m_82520_(0, 0.24 * struck, 0), c.m_82520_(0.24 * struck, 0, 0), eye,
                    0.035f, r, g, b, (1f - t) * 0.9f);
            // The crossbar sits at half the caret's 0.24 height, where the legs are 0.12 from the
            // centre, so its 0.14 half-width runs slightly past them.
            Shapes.string(pose, buffers, c.m_82520_(-0.14 * struck, 0.12 * struck, 0),
                    c.m_82520_(0.14 * struck, 0.12 * struck, 0), eye, 0.03f, r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /** Colour line: a steady string from the cast to its end. */
    public static final class ColourLine implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // t is not used, so the alpha holds at 0.85 for the whole draw.
            Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.08f, r, g, b, 0.85f);
            return true;
        }
    }

    /** Overlook: narrowing rungs that climb from the cast towards its end. */
    public static final class Overlook implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            int rungs = 10;
            // climbed reaches 1 at t of about 0.714. Rung i shows once (i + 1) / 10 is at most
            // climbed; for example, t = 0.5 gives climbed = 0.7 and seven rungs. Since f only
            // grows, break stops at the first hidden rung.
            float climbed = Math.min(1f, t * 1.4f);
            for (int i = 0; i < rungs; i++) {
                float f = (float) (i + 1) / rungs;
                if (f > climbed) break;
                Vec3 out = from.m_82549_(to.m_82546_(from).m_82490_(f));
                // The half-width narrows from 0.9 towards 0.225 at the end. Every rung lies along
                // world X whatever the cast's direction.
                float wide = 0.9f * (1f - f * 0.75f);
                Shapes.string(pose, buffers, out.m_82520_(-wide, 0, 0), out.m_82520_(wide, 0, 0), eye, 0.08f,
                        r, g, b, (1f - t) * 0.8f);
            }
            return true;
        }
    }

    /** Bright hour: a ring of posts topped by a hoop. */
    public static final class BrightHour implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The 24 posts stand 15 degrees apart on a circle of the effect's radius, each 2.4
            // tall, and the hoop at that height joins their tops.
            int posts = 24;
            for (int i = 0; i < posts; i++) {
                double angle = 2 * Math.PI * i / posts;
                Vec3 foot = c.m_82520_(Math.cos(angle) * fx.radius(), 0, Math.sin(angle) * fx.radius());
                Shapes.string(pose, buffers, foot, foot.m_82520_(0, 2.4, 0), eye, 0.04f, r, g, b, (1f - t) * 0.6f);
            }
            Shapes.hoop(pose, buffers, c.m_82520_(0, 2.4, 0), fx.radius(), r, g, b, (1f - t) * 0.7f);
            return true;
        }
    }

    /** Blind spot: a dome with four shards rising around its rim. */
    public static final class BlindSpot implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                      MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The dome is raised 0.2 above the point and sized from 0.9 and 1.4 times the radius.
            Vec3 c = at(fx).m_82520_(0, 0.2, 0);
            Shapes.dome(pose, buffers, c, fx.radius() * 0.9f, fx.radius() * 1.4f, r, g, b, (1f - t) * 0.5f);
            for (int i = 0; i < 4; i++) {
                // The four shards stand a quarter turn apart, turned by 0.4 radians, at 0.9 of the
                // radius. Their height grows from 0.6 to 1.4 times the radius as t goes from 0 to
                // 1.
                double angle = Math.PI / 2 * i + 0.4;
                double out = fx.radius() * 0.9;
                Vec3 foot = c.m_82520_(Math.cos(angle) * out, 0, Math.sin(angle) * out);
                Shapes.shard(pose, buffers, foot, foot.m_82520_(0, fx.radius() * (0.6 + t * 0.8), 0), eye, 0.03f,
                        r, g, b, (1f - t) * 0.8f);
            }
            return true;
        }
    }
}
