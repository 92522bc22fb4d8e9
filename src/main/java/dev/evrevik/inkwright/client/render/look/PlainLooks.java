/*
 * Draws the effects for a group of simpler spells, one FigureLook per spell. Each draw first
 * checks fx.kind() and returns false for kinds it does not handle, so the caller can use some
 * other drawing. It returns true once it has handled the effect, even when nothing visible was
 * drawn. The parameter t is treated as progress from 0 to 1 by the fades and ramps. Colour and
 * anchor come from BookLooksA through the private helpers, and any random-looking spread comes
 * from Shapes.hash with fixed seeds rather than from stored state.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/** Looks for the plainer spell effects. */
public final class PlainLooks {

    /**
     * Only holds the nested looks and static helpers, so it is never instantiated.
     */
    private PlainLooks() {}

    /**
     * These four helpers just forward to BookLooksA, so every look here reads its colour and
     * anchor point the same way.
     */
    private static float red(Sfx.Effect fx) {
        return BookLooksA.red(fx);
    }

    private static float green(Sfx.Effect fx) {
        return BookLooksA.green(fx);
    }

    private static float blue(Sfx.Effect fx) {
        return BookLooksA.blue(fx);
    }

    private static Vec3 at(Sfx.Effect fx) {
        return BookLooksA.at(fx);
    }

    /* Bellstroke — an expanding ring along the facing; the bell figure and prop are tried first. */
    public static final class Bellstroke implements FigureLook {
        /**
         * For SLASH the standing value comes from CraftProps.oneShot(stood, 36, 0.85F). Every
         * other kind gets FigureLook.heldAt for that kind.
         */
        @Override
        public float standing(Sfx.Effect fx, float stood) { return fx.kind() == Sfx.Kind.SLASH ? CraftProps.oneShot(stood, 36, 0.85F) : FigureLook.heldAt(fx.kind()); }

        /**
         * Claims its own drawing for SLASH only, which is the only kind draw handles.
         */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) { return fx.kind() == Sfx.Kind.SLASH; }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            // The bell's own figure when it plays, else the bell prop; the rings below are
            // the fallback when neither draws.
            if (EffekMarks.figureAt(fx, "fig_bellstroke_slash", CraftProps.bellMouth(fx)))
                { CraftProps.bellstroke(pose, buffers, fx, t, eye, false); return true; }
            // A true result from the prop call ends the draw, so the fallback rings below are
            // drawn only when both the figure and the prop decline.
            if (CraftProps.bellstroke(pose, buffers, fx, t, eye)) return true;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Vec3 dir = Shapes.along(fx.yaw(), 0);
            // The core hoop keeps radius 0.35 and fades linearly, with alpha 0.9 at t=0 and 0.45
            // at t=0.5.
            Shapes.hoop(pose, buffers, c, 0.35F, (float) dir.f_82479_, 0, (float) dir.f_82481_, r, g, b, (1 - t) * 0.9f);
            for (int i = 0; i < 3; i++) {
                // The three rings are phased a third apart and wrap with % 1. At t=0.5 they sit at
                // f = 0.5, 0.833 and 0.167, with radii 0.35 + f·fx.radius() and alpha (1 − f)·0.4.
                float f = (t + i / 3f) % 1;
                Shapes.hoop(pose, buffers, c, 0.35F + f * fx.radius(), (float) dir.f_82479_, 0, (float) dir.f_82481_,
                        r, g, b, (1 - f) * 0.4f);
                // The refraction strength ramps in over the first 0.08 of each ring's cycle, so a
                // ring that has just wrapped back to radius 0.35 does not appear at full strength.
                // For example, f = 0.04 gives 0.96 × 0.5 = 0.48.
                Shapes.refractRing(pose, c, new Vec3(dir.f_82479_, 0, dir.f_82481_), 0.35F + f * fx.radius(), 0.08F, (1 - f) * Math.min(1, f / 0.08f));
            }
            return true;
        }
    }

    /* Scouring — a sheet of dust and streaks blown across the area by a steady wind. */
    public static final class Scouring implements FigureLook {
        /**
         * HAZE stands at a constant 0.2. Other kinds defer to FigureLook.heldAt.
         */
        @Override
        public float standing(Sfx.Effect fx, float stood) { return fx.kind() == Sfx.Kind.HAZE ? 0.2F : FigureLook.heldAt(fx.kind()); }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            float reach = fx.radius();
            // quick fade-in, held to the midpoint, then fading out
            float alpha = Math.min(1, t / 0.05f) * (t < 0.5f ? 1f : (1 - t) / 0.5f);
            // Still returns true while nearly invisible, so the effect stays claimed during its
            // faded frames.
            if (alpha <= 0.01f) return true;
            // A wind seeded by the position, steady for the whole effect.
            int seed = (int) Math.floor(c.f_82479_) * 73856093 ^ (int) Math.floor(c.f_82481_) * 19349663;
            double bearing = Shapes.hash(seed, 1) * Math.PI * 2;
            Vec3 wind = new Vec3(Math.cos(bearing), 0, Math.sin(bearing));
            // across is built as (−z, 0, x) from wind's f_82481_ and f_82479_, so its dot product
            // with wind is zero.
            Vec3 across = new Vec3(-wind.f_82481_, 0, wind.f_82479_);
            // The clock adds t·40 to the shared RoadLooks.Ferry.Clock value, so the drift
            // continues across frames instead of restarting with each effect.
            float clock = RoadLooks.Ferry.Clock.now() + t * 40;
            // The sheet — loose dust drifting across the whole circle.
            int puffs = Math.max(10, Math.min(28, (int) (reach * 3.5f)));
            for (int i = 0; i < puffs; i++) {
                // Each puff has its own hash offset into a cycle that wraps at 1, so the puffs do
                // not move in step.
                double run = ((clock * 0.012 + Shapes.hash(seed + 11, i)) % 1.0);
                double side = (Shapes.hash(seed + 12, i) - 0.5) * 2.0 * reach * 0.85;
                // span is half the chord at this sideways offset, so (run·2 − 1)·span runs from
                // −span to +span and stays inside the circle. With reach 4 and side 2.4, span =
                // √(16 − 5.76) = 3.2.
                double span = Math.sqrt(Math.max(0, reach * reach - side * side));
                Vec3 p = c.m_82549_(wind.m_82490_((run * 2 - 1) * span))
                        .m_82549_(across.m_82490_(side))
                        .m_82520_(0, 0.35 + 1.8 * Shapes.hash(seed + 13, i)
                                * Shapes.hash(seed + 14, i), 0);   // mostly low
                float edge = (float) Math.sin(Math.PI * run);    // dissolves at both ends of the run
                // The colour is brightened by 10% and clamped to 1. The integer argument cycles
                // through 16..31 as the clock advances, offset by 5 for each puff.
                InkCover.puff(pose, buffers, WarLooks.DUST, p,
                        0.9f + 0.7f * Shapes.hash(seed + 15, i),
                        16 + (int) ((clock * 0.2f + i * 5) % 16), i * 47f,
                        Math.min(1, r * 1.1f), Math.min(1, g * 1.1f), Math.min(1, b * 1.1f),
                        0.55f * alpha * edge);
            }
            // The streaks — fast grains whipping past.
            for (int i = 0; i < 36; i++) {
                // The streaks advance at 0.045 against the puffs' 0.012, about 3.75 times faster.
                // Seeds from +21 keep their hashes apart from the puffs'.
                double run = ((clock * 0.045 + Shapes.hash(seed + 21, i)) % 1.0);
                double side = (Shapes.hash(seed + 22, i) - 0.5) * 2.0 * reach * 0.8;
                double span = Math.sqrt(Math.max(0, reach * reach - side * side));
                Vec3 p = c.m_82549_(wind.m_82490_((run * 2 - 1) * span))
                        .m_82549_(across.m_82490_(side))
                        .m_82520_(0, 0.15 + 1.9 * Shapes.hash(seed + 23, i), 0);
                float edge = (float) Math.sin(Math.PI * run);
                // Each streak spans from 0.7 back along wind up to p, and its width is 0.018.
                Shapes.string(pose, buffers, p.m_82546_(wind.m_82490_(0.7)), p, eye,
                        0.018f, Math.min(1, r * 1.2f), Math.min(1, g * 1.2f),
                        Math.min(1, b * 1.2f), 0.7f * alpha * edge);
            }
            return true;
        }
    }

    /* Long Cry — a white throat flare on the burst, then hoops travelling outward along the
       aim with three wailing ribbons and a refracting cone. */
    public static final class LongCry implements FigureLook {
        /**
         * No kind check comes first. The switch handles BURST, SCORCH and ARC and returns false
         * for every other kind.
         */
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case BURST -> {
                    // The throat flare — brief and white.
                    float flash = 1 - InkCover.ramp(t, 0, 0.15F);
                    // The flare's size is 1.2·flash + 0.2, so it stays at least 0.2 while its
                    // alpha follows flash.
                    Shapes.flare(pose, buffers, at(fx), 1.2F * flash + 0.2F, fx.roll(),
                            1.0F, 0.98F, 0.94F, flash);
                    return true;
                }
                case SCORCH -> { return true; }   // nothing drawn for the scorch
                case ARC -> {
                    // The cry going out: outward hoops, and three ribbons swaying
                    // about the travel axis.
                    Vec3 mouth = at(fx);
                    Vec3 aim = Shapes.along(fx.yaw(), fx.pitch());
                    float reach = fx.radius();
                    float alive = 1 - InkCover.ramp(t, 0.75F, 1);
                    for (int k = 0; k < 9; k++) {
                        // The nine hoops are staggered by 0.07 in run. Hoop k shows while 0 < 1.6t
                        // − 0.07k < 1, so hoop 0 is done by t = 0.625 and hoop 8 shows from t =
                        // 0.35 to about t = 0.975.
                        float run = t * 1.6f - k * 0.07f;
                        if (run <= 0 || run >= 1) continue;
                        double d = run * reach;
                        // The hoop widens with distance. At d = 2, wide = 0.45 + 0.84 = 1.29.
                        float wide = 0.45F + (float) d * 0.42f;
                        float a = (float) Math.sin(Math.PI * run) * alive;
                        Vec3 at = mouth.m_82549_(aim.m_82490_(d));
                        Shapes.hoop(pose, buffers, at, wide, aim, r, g, b, 0.85f * a);
                        // A thinner white hoop at 0.94 of the width, drawn at 0.35 of the coloured
                        // hoop's alpha.
                        Shapes.hoop(pose, buffers, at, wide * 0.94f, aim, 1, 1, 1, 0.35f * a);
                        Shapes.refractRing(pose, at, aim, wide, 0.12f, 0.8f * a);
                    }
                    Vec3 side = aim.m_82537_(new Vec3(0, 1, 0));
                    // When the vector built from aim and (0, 1, 0) has an m_82556_ below 1e-6, the
                    // fixed (1, 0, 0) keeps side and up usable.
                    side = side.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
                    Vec3 up = side.m_82537_(aim).m_82541_();
                    // The ribbons lengthen until out reaches 1 at t ≈ 0.56.
                    float out = Math.min(1, t * 1.8f);
                    for (int w = 0; w < 3; w++) {
                        // The three ribbons are set a third of a turn apart around the travel
                        // axis.
                        double turn = w * Math.PI * 2 / 3;
                        List<Vec3> wail = new ArrayList<>();
                        for (int i = 0; i <= 16; i++) {
                            double s = i / 16.0 * out;
                            // The swing amplitude grows along the ribbon, from 0.2 at the mouth to
                            // 0.2 + 0.3·reach at its end. The −t·30 term moves the wave along over
                            // time.
                            double swing = Math.sin(s * 14 - t * 30 + turn) * (0.2 + s * reach * 0.3);
                            Vec3 off = side.m_82490_(Math.cos(turn) * swing)
                                    .m_82549_(up.m_82490_(Math.sin(turn) * swing));
                            wail.add(mouth.m_82549_(aim.m_82490_(s * reach)).m_82549_(off));
                        }
                        Shapes.ribbon(pose, buffers, wail, eye, 0.035F, r, g, b, 0.45f * alive);
                    }
                    // The ripple in the air, a refracting cone.
                    Shapes.refractCone(pose, mouth.m_82520_(0, -0.6, 0),
                            new Vec3(aim.f_82479_, 0, aim.f_82481_).m_82541_(),
                            1.2F, reach * out, 60, 12, 4, t * 3, 0.09F, alive * Math.min(1, t / 0.05f));
                    return true;
                }
                default -> { return false; }
            }
        }
    }

    /* Palisade — a row of rising posts in front of the caster. */
    public static final class Palisade implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only FRACTURE is drawn here.
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 dir = Shapes.along(fx.yaw(), 0);
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            Vec3 front = at(fx).m_82549_(dir.m_82490_(1.5));
            // Seven posts at 0.5 spacing span 3 units, centred 1.5 along the facing. They reach
            // full height 1.4 at t = 0.5 and fade as (1 − t)·0.9.
            for (int i = -3; i <= 3; i++) {
                Shapes.post(pose, buffers, front.m_82549_(side.m_82490_(i * 0.5)), eye,
                        1.4F * Math.min(1, t * 2), 0.05F, r, g, b, (1 - t) * 0.9f);
            }
            return true;
        }
    }

    /* Blank Page — a page held up facing the viewer, swaying gently. */
    public static final class BlankPage implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.BURST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            // whether the figure's own effect played
            boolean played = EffekMarks.figure(fx, "fig_blank_page_burst");
            Vec3 c = at(fx).m_82549_(Shapes.along(fx.yaw(), 0).m_82490_(0.35));
            Vec3 dir = PropLooks.toEye(c, eye);
            // t is converted to ticks, and max(1, …) keeps a zero tick count from freezing the
            // motion. The ±6 sway repeats about every 18 ticks, and the 0.03 bob about every 31
            // ticks.
            float ticks = t * Math.max(1, fx.ticks());
            float sway = (float) Math.sin(ticks * 0.35) * 6f;
            // The page holds full opacity to t = 0.8; t = 0.9 gives 0.5.
            float fade = PropLooks.fadeFrom(t, 0.8F);
            return Props.draw("page", pose, buffers, Props.at(c.m_82520_(0,
                            Math.sin(ticks * 0.2) * 0.03, 0))
                    .facing(dir).pitch(-90).roll(sway).scale(1.2F).alpha(fade)) || played;
        }
    }

    /* Cold Trail — a fading line of small hoops along the facing. */
    public static final class ColdTrail implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The anchor is raised by (0, 0.02, 0). Six hoops 0.6 apart run 3.0 along the facing,
            // with base alphas from 0.9 down to 0.25 in steps of 0.13.
            Vec3 c = at(fx).m_82520_(0, 0.02, 0);
            Vec3 dir = Shapes.along(fx.yaw(), 0);
            for (int i = 0; i < 6; i++) {
                Shapes.hoop(pose, buffers, c.m_82549_(dir.m_82490_(i * 0.6)), 0.16F, r, g, b, (1 - t) * (0.9f - i * 0.13f));
            }
            return true;
        }
    }

    /* Foulweather — a low cloud forms, rain reaches the ground and leaves wet marks, and
       for the larger sizes lightning strikes twice. */
    public static final class Foulweather implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            Vec3 c = at(fx);
            float size = fx.radius();
            // fade in quickly, fade out over the last part
            float in = Math.min(1, t / 0.12F), out = 1 - Deeds.between(t, 0.72F, 1);
            float cloud = in * out;
            Vec3 ground = c.m_82492_(0, 2.2, 0);
            // Sizes under 0.6 draw only a rising wisp and skip the cloud, rain and lightning.
            if (size < 0.6F) {     // small sizes get a single wisp
                InkCover.wisp(pose, buffers, c.m_82520_(0, t * 0.4, 0), 0.5F + 0.4F * t,
                        fx.roll(), 0.6f, 0.62f, 0.66f, 0.8f * (1 - t));
                return true;
            }
            float wide = size * 1.6F;
            // For example, size 1 gives wide 1.6 and lift 0.54, while size 0.6 gives wide 0.96 and
            // lift ≈ 0.124.
            double lift = Math.max(0, wide * 0.65 - 0.5);
            Vec3 cc = c.m_82520_(0, lift, 0);
            // The cloud — dark soft puffs.
            for (int i = 0; i < 9; i++) {
                // The seeds here are fixed constants, not derived from the position, so every
                // Foulweather cloud has the same layout.
                double a = Shapes.hash(501, i) * Math.PI * 2;
                double d = Math.sqrt(Shapes.hash(502, i)) * wide * 0.8;
                Vec3 p = cc.m_82520_(Math.cos(a) * d,
                        (Shapes.hash(503, i) - 0.3) * wide * 0.25, Math.sin(a) * d);
                // The grey shade is tinted toward blue by the multipliers 0.8, 0.95 and 1.3.
                float shade = 0.24F + 0.08F * Shapes.hash(504, i);
                InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, p,
                        wide * (0.45F + 0.2F * Shapes.hash(505, i)),
                        InkCover.played(0.35F, Shapes.hash(506, i), 4, 24),
                        Shapes.hash(507, i) * 360 + t * 20,
                        shade * 0.8F, shade * 0.95F, shade * 1.3F, 0.95f * cloud);
            }
            // wisps around the cloud
            for (int i = 0; i < 4; i++) {
                double a = Math.PI / 2 * i + 0.4;
                InkCover.wisp(pose, buffers, cc.m_82520_(Math.cos(a) * wide * 0.4, wide * 0.3,
                        Math.sin(a) * wide * 0.4), wide * 0.5F, i * 90f, 0.62f, 0.64f, 0.7f, 0.55f * cloud);
            }
            // Rain — streaks falling from the cloud to the ground, each leaving a wet mark.
            int drops = size > 1.2F ? 26 : 14;
            float[] rain = {0.55F, 0.62F, 0.75F};
            for (int i = 0; i < drops; i++) {
                double x = (Shapes.hash(511, i) - 0.5) * wide * 1.3;
                double z = (Shapes.hash(512, i) - 0.5) * wide * 1.3;
                // Each drop falls 3.2 times per effect, offset by its own hash.
                float fall = (t * 3.2f + Shapes.hash(513, i)) % 1;
                // At fall 0 the top is lift − 0.1; at fall 1 it reaches −2.2, the same depth used
                // for ground. The streak's lower end is clamped there too.
                double top = lift - 0.1 - (2.1 + lift) * fall;
                Vec3 a0 = c.m_82520_(x, top, z);
                Vec3 a1 = c.m_82520_(x + 0.05, Math.max(-2.2, top - 0.45), z);
                Shapes.string(pose, buffers, a0, a1, eye, 0.012F, rain[0], rain[1], rain[2],
                        0.8f * cloud);
                // The wet mark grows from 0.12 to 0.26, is fully faded in by t = 1/3 and then
                // follows the closing fade.
                InkCover.stamp(pose, buffers, InkCover.WET_SOIL,
                        ground.m_82520_(x, 0, z), 0.12F + 0.14F * t,
                        Shapes.hash(514, i) * 360, 0.8f, 0.8f, 0.8f, 0.75f * Math.min(1, t * 3) * out);
            }
            // Lightning — only for the large size: two strikes.
            if (size > 1.2F) {
                float[] at = {0.28F, 0.6F};
                for (int k = 0; k < at.length; k++) {
                    // The strikes start at t = 0.28 and t = 0.6 and last 0.14 each. For example, t
                    // = 0.35 gives u = 0.5 for the first strike, and the second is skipped.
                    float u = (t - at[k]) / 0.14F;
                    if (u < 0 || u >= 1) continue;
                    Vec3 foot = ground.m_82520_((Shapes.hash(515, k) - 0.5) * wide, 0,
                            (Shapes.hash(516, k) - 0.5) * wide);
                    // The bolt's start shares the foot's first and third offsets and sits at lift
                    // − 0.2 relative to c, so it drops from the cloud's height to the foot.
                    Strikes.bolt(pose, buffers, c.m_82520_(foot.f_82479_ - c.f_82479_,
                            lift - 0.2, foot.f_82481_ - c.f_82481_), foot, eye,
                            0.8F, u, 0.4f, 0.8f, 0.85f, 1f);
                }
            }
            return true;
        }
    }

    /* Returning Stream — a wound water stream circling above the caster, with a gleam
       along it and drops flung from its head. */
    public static final class ReturningStream implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only SMOKE is drawn here.
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 axis = at(fx).m_82520_(0, 1.1, 0);
            float radius = fx.radius() * 0.6F;
            float alpha = Math.min(1, t / 0.15F) * (1 - Deeds.between(t, 0.7F, 1));
            // head turns 2.4π over the effect, and the stream trails 290° (about 5.06 rad) behind
            // it.
            double head = t * Math.PI * 2.4, span = Math.toRadians(290);
            int n = 40;
            var p = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // Point 0 lies at head − span and point n − 1 at head, so p[n − 1] is the stream's
                // head. The middle offset ripples by ±0.05, three waves per turn.
                double a = head - span * (1 - (double) i / (n - 1));
                p[i] = axis.m_82520_(Math.cos(a) * radius, Math.sin(a * 3 + t * 9) * 0.05, Math.sin(a) * radius);
            }
            // A dark under-layer and a brighter top layer, both flowing along the arc.
            float flow = -Waters.age(fx, t) * 0.06f;
            // laps is the arc length divided by 0.8. For example, radius 1.2 gives 1.2 × 5.06 /
            // 0.8 ≈ 7.6.
            float laps = (float) (radius * span / 0.8);
            // The darker, wider under-layer is drawn first and the brighter top layer second, both
            // with the same flow range.
            Deeds.wound(pose, buffers, Deeds.WATER, true, axis, p, n,
                    0.12F, flow, flow + laps, r * 0.25f, g * 0.35f, b * 0.4f, 0.45f * alpha);
            Deeds.wound(pose, buffers, Deeds.WATER, false, axis, p, n,
                    0.1F, flow, flow + laps, Math.min(1, r * 0.7f + 0.2f),
                    Math.min(1, g * 0.7f + 0.3f), Math.min(1, b * 0.7f + 0.3f), 0.9f * alpha);
            // A gleam riding the leading part of the line, so the direction reads.
            List<Vec3> gleam = new ArrayList<>();
            // The gleam uses points 13 to 39 when n = 40, the two thirds nearest the head, offset
            // by (0, 0.03, 0).
            for (int i = n / 3; i < n; i++) gleam.add(p[i].m_82520_(0, 0.03, 0));
            Shapes.ribbon(pose, buffers, gleam, eye, 0.008F, 0.85f, 1f, 0.95f, 0.35f * alpha);
            // Drops flung off the head of the stream, falling away.
            Vec3 tangent = new Vec3(-Math.sin(head), 0, Math.cos(head));
            Vec3 outward = new Vec3(Math.cos(head), 0, Math.sin(head));
            for (int i = 0; i < 8; i++) {
                // Each of the eight drops repeats four times per effect.
                float age = (t * 4 + Shapes.hash(521, i)) % 1;
                // The vertical term 0.2·age − 1.1·age² rises briefly, peaking near age 0.09, then
                // falls to −0.9 at age 1.
                Vec3 d = p[n - 1].m_82549_(tangent.m_82490_(age * 0.9)).m_82549_(outward.m_82490_(age * 0.4))
                        .m_82520_(0, 0.2 * age - 1.1 * age * age, 0);
                Shapes.bead(pose, buffers, d, 0.045F, Math.min(1, r + 0.2f), Math.min(1, g + 0.2f), Math.min(1, b + 0.2f), (1 - age) * alpha);
            }
            return true;
        }
    }
}
