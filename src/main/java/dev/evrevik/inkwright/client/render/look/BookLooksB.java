package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Figure looks drawn with {@link Shapes}, {@link Models} and {@link Props}.
 */
public final class BookLooksB {

    private BookLooksB() {}

    /**
     * Colour and positions come from BookLooksA, so both files read an effect the same way.
     */
    private static float red(Sfx.Effect fx) { return BookLooksA.red(fx); }

    private static float green(Sfx.Effect fx) { return BookLooksA.green(fx); }

    private static float blue(Sfx.Effect fx) { return BookLooksA.blue(fx); }

    private static Vec3 at(Sfx.Effect fx) { return BookLooksA.at(fx); }

    private static Vec3 end(Sfx.Effect fx) { return BookLooksA.end(fx); }

    /** An arm parts and drops, then ink spreads on the floor. */
    public static final class ArmsPrice implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 feet = at(fx);
            Vec3 shoulder = feet.m_82520_(0.4, 1.3, 0.0);
            // The arm separates and falls.
            Vec3 gone = shoulder.m_82520_(0.5 * t, -1.2 * t, 0.0);
            Shapes.shard(pose, buffers, gone, gone.m_82520_(0.0, -0.6, 0.0), eye,
                    0.05F, r, g, b, (1.0F - t) * 0.9F);
            // Ink drops from the shoulder, then pools where it fell.
            float fall = Math.max(0.0F, Math.min(1.0F, (t - 0.10F) / 0.4F));
            // fall stays 0 until t = 0.10 and reaches 1 at t = 0.50 (t = 0.30 gives 0.5). Until
            // then the drop hangs at the shoulder.
            if (fall < 1.0F) {
                // The shoulder's 0.4 plus this 0.25 equals the pool's 0.65, and 1.3 · fall²
                // matches the shoulder's 1.3 at fall = 1, so the drop ends where the pool is
                // stamped. Squaring makes the drop speed up as it falls.
                Vec3 drop = shoulder.m_82520_(0.25 * fall, -1.3 * fall * fall, 0.0);
                InkCover.drop(pose, buffers, drop, 0.20F, 0.030F, 0.020F, 0.03F, 1.0F);
            } else {
                // The pool starts spreading at t = 0.5, the moment the drop lands, and grows from
                // 0.3 to 0.5 by t = 0.62. It dries out over the last fifth of t.
                float spread = InkCover.ramp(t, 0.5F, 0.62F);
                float dry = 1.0F - InkCover.ramp(t, 0.8F, 1.0F);
                float[] black = InkCover.blackInk(0, 0, 0);
                InkCover.stamp(pose, buffers, InkCover.POOL_2, feet.m_82520_(0.65, 0.0, 0.0),
                        0.3F + 0.2F * spread, fx.roll(), black[0], black[1], black[2], dry);
            }
            return true;
        }
    }

    /** The smoke gutters and goes dark. */
    public static final class Guttering implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The plume shrinks and fades while it wavers.
            double lean = Math.sin(t * 40.0) * 0.25 * (1.0F - t);
            // The plume shrinks from 0.5 to 0.15 high, and its lean swings with an amplitude that
            // dies to 0 at t = 1.
            Shapes.plume(pose, buffers, at(fx), eye, 0.5F * (1.0F - t * 0.7F), 0.06F,
                    lean, Math.cos(t * 31.0) * 0.15, r, g, b, 1.0F - t);
            return true;
        }
    }

    /** A ring of bone stakes rises and tips over. */
    public static final class LongDebt implements FigureLook {

        /** Scale of each bone stake. */
        private static final float STAKE = 1.3F;

        /** Draws its own shockwave. */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            // Twelve stakes punched up around the ring, laid over as it sets.
            EffekMarks.figure(fx, "fig_long_debt_shockwave");
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);

            for (int i = 0; i < 12; i++) {
                // π · i / 6 places the twelve stakes 30° apart around a full circle.
                double angle = Math.PI * i / 6.0;
                Vec3 foot = c.m_82520_(Math.cos(angle) * fx.radius() * 0.5, 0.0, Math.sin(angle) * fx.radius() * 0.5);
                // Stake i rises while t runs from 0.6i/14 to (0.6i + 1)/14, and tips while t runs
                // from i/12 to (i + 1)/12. Stake 11 rises at t ≈ 0.47 and lies down at t = 1.
                // Stake 0 starts tipping while it is still rising.
                float fallen = Math.max(0.0F, Math.min(1.0F, t * 12.0F - i));
                float risen = Math.max(0.0F, Math.min(1.0F, t * 14.0F - i * 0.6F));
                // Stakes that have not started rising are skipped rather than drawn fully sunk.
                if (risen <= 0.0F) continue;

                // The sink is 0.9 of STAKE times what is left to rise. fallen tips the stake
                // through at most 78°, so it never lies flat.
                Models.pose(pose, buffers, "bone_stake",
                        foot.m_82492_(0, STAKE * (1.0F - risen) * 0.9, 0), (float) Math.toDegrees(angle), 0, -fallen * 78.0F,
                        STAKE, r, g, b, 1.0F - t * 0.5F);
            }
            return true;
        }
    }

    /** Rings folding inward, and a shrinking bead. */
    public static final class QuietHour implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // Stacked rings, each tighter than the last.
                    Vec3 c = at(fx);
                    for (int i = 0; i < 4; i++) {
                        // Rings shrink to 1, 0.75, 0.5 and 0.25 of half the radius as they stack
                        // 0.6 apart.
                        float ring = 1.0F - i / 4.0F;
                        // Ring i fades out by t = 1/(4 − i): the widest at 0.25, the tightest at
                        // 1.0. The rings vanish from the outside in.
                        float dim = Math.max(0.0F, 1.0F - t * (4.0F - i));
                        Shapes.hoop(pose, buffers, c.m_82520_(0, i * 0.6, 0), fx.radius() * 0.5F * ring, r, g, b,
                                dim * 0.5F);
                    }
                    return true;
                }
                case BURST -> {
                    Shapes.bead(pose, buffers, at(fx).m_82520_(0, 1.3, 0), 0.3F * (1.0F - t), r, g, b, 1.0F - t);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
    }

    /** Eight strokes and a closing ring; as smoke, a ring with a tally beside it. */
    public static final class Reckoning implements FigureLook {

        /** Cap on the held shockwave's standing. */
        private static final float WRITTEN = 0.72F;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The held shockwave's standing climbs by 1/62 per tick and stops at WRITTEN (0.72)
            // after about 45 ticks.
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? Math.min(WRITTEN, stood / 62.0F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.SMOKE) {
                owed(fx, t, pose, buffers, eye, r, g, b);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;

            Vec3 c = at(fx);
            float reach = fx.radius() * 0.5F;
            // Strokes and ring fade together over the last quarter of t, from 0.76.
            float fade = 1.0F - InkCover.ramp(t, 0.76000005F, 1.0F);

            // Eight wet strokes strike outward, one after another.
            for (int i = 0; i < 8; i++) {
                // Stroke i grows while t runs from i/16 to (i + 1)/16, so all eight are out by t =
                // 0.5, just as the ring starts closing.
                float drawn = Math.max(0.0F, Math.min(1.0F, t * 16.0F - i));
                // Strokes start in order, so the first unstarted one ends the loop.
                if (drawn <= 0.0F) break;
                double angle = Math.PI * i / 4.0;
                Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));

                InkCover.wetTrail(pose, buffers, java.util.List.of(c.m_82549_(dir.m_82490_(0.4)),
                        c.m_82549_(dir.m_82490_(0.4 + (reach - 0.4) * drawn))), UP, 0.13F, 0.08F, r, g, b, 0.95F * fade);
            }
            // The ring caps it.
            float closed = InkCover.ramp(t, 0.50F, 0.66F);
            if (closed > 0.0F) {
                // The ring is a band 0.2 wide centred on reach, swept through 360 · closed
                // degrees.
                InkCover.ring(pose, buffers, c, reach - 0.10F, reach + 0.10F, 0.0F, 360.0F * closed, r, g, b, 0.9F * fade);
            }
            return true;
        }

        /** Normal of the wet trails. */
        private static final Vec3 UP = new Vec3(0, 1, 0);

        /** A ring on the ground with a tally of five strokes beside it, toward the viewer. */
        private static void owed(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
            Vec3 feet = at(fx).m_82492_(0, 0.05, 0);
            // The ring radius is never below 0.6, so a tiny radius still leaves room for it.
            float ring = Math.max(0.6F, fx.radius() * 0.55F);
            float fade = 1.0F - InkCover.ramp(t, 0.85F, 1.0F);
            float closed = InkCover.ramp(t, 0.0F, 0.18F);

            InkCover.disc(pose, buffers, feet, ring, r, g, b, 0.30F * closed * fade);
            // The ring closes first.
            InkCover.ring(pose, buffers, feet, ring - 0.09F, ring + 0.05F, fx.roll(), fx.roll() + 360.0F * closed, r, g, b,
                    0.95F * fade);

            Vec3 toEye = new Vec3(eye.f_82479_ - feet.f_82479_, 0, eye.f_82481_ - feet.f_82481_);
            // Below 1.0E-6 the fixed direction (0, 0, 1) is used, so a viewer standing right over
            // the ring still gets a tally placement.
            toEye = toEye.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : toEye.m_82541_();
            // Swapping the two outer components and negating one gives a level direction at right
            // angles to toEye.
            Vec3 across = new Vec3(-toEye.f_82481_, 0, toEye.f_82479_);
            Vec3 foot = feet.m_82549_(toEye.m_82490_(ring + 0.35)).m_82520_(0, 0.03, 0);
            // Then the tally strokes, one after another.
            for (int k = 0; k < 5; k++) {
                // Tally stroke k draws over 0.06 of t starting at 0.18 + 0.09k, after the ring has
                // closed at 0.18. The fifth, diagonal stroke runs from 0.54 to 0.60. Later strokes
                // start later, so the loop can stop at the first unstarted one.
                float stroke = InkCover.ramp(t, 0.18F + k * 0.09F, 0.24F + k * 0.09F);
                if (stroke <= 0.0F) break;

                Vec3 a;
                Vec3 z;
                if (k < 4) {
                    // The four uprights sit 0.18 apart, at −0.27, −0.09, 0.09 and 0.27 across,
                    // each 0.40 long. The diagonal spans ±0.42, past both outer uprights.
                    a = foot.m_82549_(across.m_82490_(-0.27 + k * 0.18)).m_82549_(toEye.m_82490_(0.20));
                    z = foot.m_82549_(across.m_82490_(-0.27 + k * 0.18)).m_82549_(toEye.m_82490_(-0.20));
                } else {
                    // The diagonal.
                    a = foot.m_82549_(across.m_82490_(-0.42)).m_82549_(toEye.m_82490_(-0.14));
                    z = foot.m_82549_(across.m_82490_(0.42)).m_82549_(toEye.m_82490_(0.14));
                }
                InkCover.bar(pose, buffers, a, a.m_82549_(z.m_82546_(a).m_82490_(stroke)), 0.045F, r, g, b, 0.95F * fade);
            }
        }
    }

    /** A held line of salt that scatters when broken. */
    public static final class SaltLine implements FigureLook {

        private static final int STEPS = 12;

        /** The arc's arrows would trace it; the grains lay themselves. */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.BURST || fx.kind() == Sfx.Kind.FRACTURE;
        }

        /**
         * A held arc's standing reaches 0.5 after 10 ticks; other kinds use the shared held value.
         */
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The salt line holds; the breaking flashes once.
            return fx.kind() == Sfx.Kind.ARC ? 0.5F * Math.min(1.0F, stood / 10.0F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.ARC) {
                // A held line of grains along the tether.
                EffekMarks.figure(fx, "fig_salt_line_arc");
                Vec3 from = at(fx);
                Vec3 span = end(fx).m_82546_(from);
                // Laying it grows it; holding it is steady; letting go lets it dissolve.
                float in = fx.standing() != 0 ? Math.min(1.0F, t / 0.5F) : 1.0F;
                float fade = fx.standing() != 0 ? FigureLook.held(t, 0.5F) : 1.0F - t;

                // i runs to 24 inclusive, giving 25 patches with one at each end of the span.
                for (int i = 0; i <= 24; i++) {
                    GroundDecals.saltGrains(pose, buffers, from.m_82549_(span.m_82490_(i / 24.0)), 0.55F,
                            fade * Math.min(1.0F, in * 2.0F));
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // The line breaks: grains burst outward.
                Vec3 c = at(fx);
                // When EffekMarks.figure returns true, only the settling grains are drawn; the
                // flash, column and flying shards are skipped.
                if (EffekMarks.figure(fx, "fig_salt_line_burst")) {
                    GroundDecals.saltGrains(pose, buffers, c.m_82492_(0, 0.1, 0), 1.0F, 1.0F - t);
                    return true;
                }

                // The flash is gone by t = 0.4.
                float flash = Math.max(0.0F, 1.0F - t * 2.5F);
                Shapes.flare(pose, buffers, c.m_82520_(0, 0.25, 0), 1.6F * (0.6F + t), t * 60.0F, 1.0F, 1.0F, 1.0F, flash);
                Shapes.column(pose, buffers, c, eye, 2.4F * Math.min(1.0F, t * 5.0F), 0.18F, 1.0F, 0.95F, 0.97F, 1.0F, flash * 0.8F);
                // The grains fly and settle.
                for (int k = 0; k < 10; k++) {
                    // Ten shards sit 36° apart, each turned by up to 0.6 radians of hash.
                    double a = k * Math.PI * 2.0 / 10.0 + Shapes.hash(k, 77) * 0.6;
                    double out = (0.3 + Shapes.hash(k, 78) * 0.9) * t;
                    // Height follows half a sine: highest at t ≈ 0.36, back down at t ≈ 0.71, and
                    // resting there after.
                    double up = Math.sin(Math.min(1.0, t * 1.4) * Math.PI) * (0.4 + Shapes.hash(k, 79) * 0.6);
                    Shapes.shard(pose, buffers, c.m_82520_(Math.cos(a) * out, up, Math.sin(a) * out),
                            c.m_82520_(Math.cos(a) * (out + 0.08), up + 0.1, Math.sin(a) * (out + 0.08)), eye,
                            0.020F, 0.9F, 0.95F, 1F, 1.0F - t);
                }
                GroundDecals.saltGrains(pose, buffers, c.m_82492_(0, 0.1, 0), 1.0F, 1.0F - t);
                return true;
            }
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;

            // The grains scatter and lie where they fell.
            EffekMarks.figure(fx, "fig_salt_line_fracture");
            Vec3 c = at(fx).m_82492_(0, 0.1, 0);
            float strewn = Math.min(1.0F, t * 12.0F);
            // The grains stay fully visible until t = 0.8, then fade linearly to 0 at t = 1.
            float fade = t < 0.8F ? 1.0F : (1.0F - t) / 0.2F;
            // The spread is at least 0.3 and opens from half to full size by t = 1/12.
            GroundDecals.saltGrains(pose, buffers, c, Math.max(0.3F, fx.radius()) * (0.5F + 0.5F * strewn), fade);
            return true;
        }
    }

    /** A page held up and written on, or flown along the arc. */
    public static final class SecondReading implements FigureLook {

        /** Row offsets of the writing on the page. */
        private static final float[] ROWS = PropLooks.rows(6, 0.22F, -0.22F);

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // A held sheet with rows written on it.
                    EffekMarks.figure(fx, "fig_second_reading_shockwave");
                    Vec3 c = at(fx).m_82520_(0, 1.15, 0).m_82549_(Shapes.along(fx.yaw(), 0).m_82490_(0.45));
                    Vec3 dir = PropLooks.toEye(c, eye);
                    float fade = PropLooks.fadeFrom(t, 0.80F);
                    // If the page cannot be drawn, this returns false before any writing, so the
                    // rows never appear without a page.
                    if (!Props.draw("page", pose, buffers, Props.at(c).facing(dir).pitch(-90).scale(1.3F).alpha(fade))) {
                        return false;
                    }
                    // The written row count climbs to all six by t = 0.85; t = 0.425 gives three.
                    PropLooks.written(pose, buffers, eye, c, dir, 0.19F, ROWS, Math.min(1.0F, t / 0.85F) * ROWS.length,
                            0.012F, r, g, b, fade * 0.95F);
                    return true;
                }
                case ARC -> {
                    // The page flies from one end to the other, rising and turning as it goes.
                    Vec3 from = at(fx);
                    Vec3 to = end(fx);
                    float f = PropLooks.ease(t);
                    // The page lifts 0.9 plus a sine hump, highest (1.4) halfway along.
                    Vec3 here = from.m_82549_(to.m_82546_(from).m_82490_(f)).m_82520_(0, 0.9 + Math.sin(t * Math.PI) * 0.5, 0);
                    Vec3 dir = PropLooks.toEye(here, eye);
                    // A trail of beads behind it, unless an effect stands in for it.
                    if (!EffekMarks.figure(fx, "fig_second_reading_arc")) {
                        Shapes.beads(pose, buffers, Shapes.line(from.m_82520_(0, 0.9, 0), here, 6), 0.04F, r, g, b,
                                (1.0F - t) * 0.6F);
                    }
                    // Pitch starts 25° off −90 and flattens as f nears 1, with a roll wobble of
                    // ±8°.
                    return Props.draw("page", pose, buffers, Props.at(here).facing(dir)
                            .pitch(-90 + 25 * (1.0F - f)).roll((float) Math.sin(t * 9.0) * 8.0F));
                }
                default -> {
                    return false;
                }
            }
        }
    }

    /** An upright hoop ahead, or a column pouring up. */
    public static final class TruthsAddress implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // A hoop stood up ahead, facing along the yaw.
                    Vec3 dir = Shapes.along(fx.yaw(), 0);
                    Shapes.hoop(pose, buffers, at(fx).m_82549_(dir.m_82490_(1.2)).m_82520_(0, 1.0, 0),
                            fx.radius() * 0.4F, (float) dir.f_82479_, 0, (float) dir.f_82481_, r, g, b, (1.0F - t) * 0.8F);
                    return true;
                }
                case BURST -> {
                    // A column pours up from this point.
                    Shapes.column(pose, buffers, at(fx), eye, 3.0F, 0.2F, Math.min(1.0F, t * 2.0F), r, g, b, (1.0F - t) * 0.9F);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
    }

    /** A helix of beads that unwinds. */
    public static final class Unpicking implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The helix loses its turns as it fades.
            Shapes.beads(pose, buffers, Shapes.helix(at(fx), fx.radius() * 0.3F, 1.8F, 4.0F * (1.0F - t), 0.0F, 30),
                    0.07F, r, g, b, (1.0F - t) * 0.9F);
            return true;
        }
    }

    /** A wave along the arc. */
    public static final class Unstringing implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The string waves harder as it fades.
            Shapes.wave(pose, buffers, at(fx), end(fx), eye, 0.45F * t, 2.5F, 0.0F, 0.04F, r, g, b, (1.0F - t) * 0.9F);
            return true;
        }
    }

    /** Two rails and a tally; held, a road with moving chevrons. */
    public static final class CartersLine implements FigureLook {

        /** Spacing between chevrons. */
        private static final double CHEVRON_GAP = 2.0;

        /** How fast the chevrons run along the road. */
        private static final double CHEVRON_RUN = 0.055;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);

            // A held line draws only the road.
            if (fx.standing() != 0) {
                road(fx, from, to, pose, buffers, eye, r, g, b, FigureLook.held(t, 0.0F));
                return true;
            }
            // Two rails with the tally of how far the line goes walking between them.
            Vec3 side = to.m_82546_(from).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.45);
            Shapes.string(pose, buffers, from.m_82549_(side), to.m_82549_(side), eye, 0.056F, r, g, b, (1.0F - t) * 0.7F);
            Shapes.string(pose, buffers, from.m_82546_(side), to.m_82546_(side), eye, 0.056F, r, g, b, (1.0F - t) * 0.7F);
            // There is one tally mark per 4 of radius, truncated, plus one: radius 10 gives 3.
            Shapes.tally(pose, buffers, from.m_82549_(side.m_82490_(2)), to.m_82546_(from), eye, (int) (fx.radius() / 4.0F) + 1,
                    4.0F, 0.5F, 0.056F, r, g, b, (1.0F - t) * 0.8F);
            return true;
        }

        /**
         * The line held: scraped ruts, two rails, and chevrons running between them.
         */
        private static void road(Sfx.Effect fx, Vec3 from, Vec3 to, PoseStack pose, MultiBufferSource buffers, Vec3 eye, float r, float g, float b, float alpha) {
            Vec3 span = to.m_82546_(from);
            double length = span.m_82553_();
            // A span this short has no usable direction, and the check also guards the division by
            // length below.
            if (length < 1.0E-3) return;

            Vec3 along = span.m_82490_(1.0 / length);
            Vec3 across = along.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            Vec3 floor = new Vec3(0, -0.15, 0);
            Vec3 rut = across.m_82490_(0.55);
            // The scrapes lie a little below the rails.
            Vec3 ground = new Vec3(0, -0.2, 0);
            float spin = (float) Math.toDegrees(Math.atan2(along.f_82481_, along.f_82479_));
            // A pair of scrapes is laid every block from 0.5, one 0.55 to each side.
            for (double s = 0.5; s < length; s += 1.0) {
                Vec3 c = from.m_82549_(ground).m_82549_(along.m_82490_(s));

                for (int side = -1; side <= 1; side += 2) {
                    Vec3 on = c.m_82549_(rut.m_82490_(side));
                    // Each scrape is seeded from its own position, so its pick and its 180° flip
                    // (by the seed's low bit) depend only on where it lies.
                    long seed = GroundDecals.seedOf(on.f_82479_, on.f_82480_, on.f_82481_);
                    GroundDecals.lay(pose, buffers, GroundDecals.pick(GroundDecals.SCRAPE, seed), on, 0.55F, spin + 180.0F * (seed & 1), 1.0F, 1.0F, 1.0F, alpha * 0.75F);
                }
            }
            Shapes.string(pose, buffers, from.m_82549_(floor).m_82549_(rut), to.m_82549_(floor).m_82549_(rut), eye, 0.07F, r, g, b, alpha * 0.9F);
            Shapes.string(pose, buffers, from.m_82549_(floor).m_82546_(rut), to.m_82549_(floor).m_82546_(rut), eye, 0.07F, r, g, b, alpha * 0.9F);
            // The chevron offset advances CHEVRON_RUN per unit of the clock and wraps every
            // CHEVRON_GAP, so the procession repeats every 2 blocks.
            double run = RoadLooks.Ferry.Clock.now() * CHEVRON_RUN % CHEVRON_GAP;

            for (double s = run; s < length; s += CHEVRON_GAP) {
                // Chevrons fade in over the first block and out over the last: at 0.4 from either
                // end they show at 0.4 of alpha.
                double edge = Math.min(1.0, Math.min(s, length - s));
                // The tip sits 0.3 ahead and the arms 0.3 behind and 0.4 to each side, so each
                // chevron points from the start toward the end.
                Vec3 tip = from.m_82549_(floor).m_82549_(along.m_82490_(s + 0.3));
                Vec3 back = from.m_82549_(floor).m_82549_(along.m_82490_(s - 0.3));
                float a = (float) (alpha * edge);
                Shapes.string(pose, buffers, back.m_82549_(across.m_82490_(0.4)), tip, eye, 0.06F, r, g, b, a);
                Shapes.string(pose, buffers, back.m_82546_(across.m_82490_(0.4)), tip, eye, 0.06F, r, g, b, a);
            }
        }
    }

    /** A column comes down to a spot on the ground. */
    public static final class DrawDown implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // The field sinks into the floor.
                    double drop = t * 1.2;
                    Vec3 seat = at(fx).m_82492_(0, drop, 0);
                    // A hoop is drawn until drop reaches 0.25 (t ≈ 0.21); after that an overlay
                    // ring is drawn.
                    if (drop < 0.25) {
                        Shapes.hoop(pose, buffers, seat, fx.radius() * 0.6F, r, g, b, (1.0F - t) * 0.8F);
                    } else {
                        Overlay.ring(seat, fx.radius() * 0.6, 0.06F, 20, r, g, b, (1.0F - t) * 0.8F);
                    }
                    return true;
                }
                case ARC -> {
                    // The drop itself: a column from the high end down to the spot.
                    Vec3 top = at(fx).f_82480_ > end(fx).f_82480_ ? at(fx) : end(fx);
                    Vec3 foot = at(fx).f_82480_ > end(fx).f_82480_ ? end(fx) : at(fx);
                    // The head runs from the top down to the foot as t goes from 0 to 1.
                    double head = top.f_82480_ - (top.f_82480_ - foot.f_82480_) * Math.min(1.0, t);
                    Shapes.column(pose, buffers, new Vec3(foot.f_82479_, head, foot.f_82481_), eye,
                            (float) Math.max(0.05, top.f_82480_ - head), 0.25F, 1.0F, r, g, b, 0.85F * (1.0F - t * 0.4F));
                    Overlay.line(new Vec3(foot.f_82479_, head, foot.f_82481_), foot, 0.10F, r, g, b, (1.0F - t) * 0.8F);
                    Overlay.ring(new Vec3(foot.f_82479_, head, foot.f_82481_), 0.55, 0.05F, 14, r, g, b, (1.0F - t) * 0.9F);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
    }

    /** Panels rising along the arc. */
    public static final class Fold implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            Vec3 dir = to.m_82546_(from);
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            // There are at least two panels, one per 2 of radius, truncated, and each sits at the
            // middle of its share of the arc. Radius 7 gives 3 panels, at 1/6, 1/2 and 5/6.
            int panels = Math.max(2, (int) (fx.radius() / 2.0F));

            for (int i = 0; i < panels; i++) {
                Vec3 p = from.m_82549_(dir.m_82490_((i + 0.5) / panels));
                // Panels rise from the ground.
                Shapes.sheet(pose, buffers, p.m_82520_(0, 0.8 * Math.min(1.0F, t * 2.0F), 0), side,
                        1.0F, 0.8F * Math.min(1.0F, t * 2.0F), r, g, b, (1.0F - t) * 0.7F);
            }
            return true;
        }
    }

    /** The arc walks a backtrack; the shockwave leaves footprints behind. */
    public static final class LongWalk implements FigureLook {

        /**
         * One Backtrack is shared by every LongWalk, and arcs and standing are handed to it.
         */
        private static final RoadLooks.Backtrack SOLE = new RoadLooks.Backtrack();

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return SOLE.standing(fx, stood);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.ARC) return SOLE.draw(fx, t, pose, buffers, eye);
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);

            // Five footprints behind, on alternating sides.
            Vec3 back = Shapes.along(fx.yaw() + 180.0F, 0);
            Vec3 side = back.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.2);

            for (int i = 0; i < 5; i++) {
                // Footprint i appears at t = i/5; the first one is there at once.
                if ((t * 5.0F) < i) break;
                // Prints step 0.6 back and alternate 0.2 to either side.
                Vec3 print = c.m_82549_(back.m_82490_(0.6 * i)).m_82549_(side.m_82490_(i % 2 == 0 ? 1 : -1)).m_82520_(0, 0.02, 0);
                Shapes.hoop(pose, buffers, print, 0.18F, r, g, b, (1.0F - t) * 0.8F);
            }
            return true;
        }
    }

    /** Four walls around the caster; hits ripple on them while held. */
    public static final class QuietRoom implements FigureLook, Shield.Wearer {

        private static final float TALL = 12.0F;

        /** How far below the field the held walls start; also the height of a cast one. */
        private static final float SUNK = 2.0F;

        /** Cap on the held shockwave's standing. */
        private static final float RISEN = 0.5F;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? RISEN * Math.min(1.0F, stood / 20.0F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean isHit(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
        }

        /** Draws its own shockwave. */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        /**
         * Held arcs are reported as hits by isHit and shown as ripples on the walls. draw returns
         * true for them so nothing else draws them.
         */
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // A held arc is a hit; it draws nothing of its own.
            if (fx.kind() == Sfx.Kind.ARC && fx.standing() != 0) return true;
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            EffekMarks.figure(fx, "fig_quiet_room_shockwave");

            red(fx);
            green(fx);
            blue(fx);
            Vec3 c = at(fx);
            // The reach is at least 1, so a zero radius still puts the walls a block out.
            float reach = Math.max(1.0F, fx.radius());
            // Only a held room collects hits, within 1.5 times its reach. Otherwise the ripples
            // get an empty list.
            boolean standing = fx.standing() != 0;
            // Both branches reach full height at t = 0.5.
            float rise = standing ? Math.min(1.0F, t / 0.5F) : Math.min(1.0F, t * 2.0F);
            // Held walls are TALL (12) high; a cast room's walls are only SUNK (2).
            float tall = standing ? TALL : SUNK;
            float alpha = standing ? FigureLook.held(t, 0.5F) : (1.0F - t) * 0.9F;
            // Hits on the held room.
            java.util.List<Shield.Hit> hits = standing ? Shield.hits(fx.figure(), fx.standing(), c, reach * 1.5) : java.util.List.of();

            // Held walls start SUNK below the field. The lift tall · 0.5 · rise is the same value
            // passed as the last size to Shells.panel, so change the two together.
            for (int i = 0; i < 4; i++) {
                double angle = i * Math.PI / 2.0;
                // Rounding makes each axis component exactly 0 or ±1. cos(π/2) on its own comes
                // out as a tiny nonzero value.
                Vec3 dir = new Vec3(Math.round(Math.cos(angle)), 0, Math.round(Math.sin(angle)));
                // Held, the walls rise from below the ground.
                Vec3 middle = c.m_82549_(dir.m_82490_(reach)).m_82520_(0, (standing ? -SUNK : 0.0) + tall * 0.5 * rise, 0);
                // One panel per side.
                Shells.panel(fx, "wall" + i, "fig_quiet_room_wall_shockwave", middle, dir, null, reach, Math.max(0.05F, tall * 0.5F * rise));
            }
            // Ripples where the walls were hit.
            Shells.ripples(hits, c, null, fx.colorARGB(), 1.4F);
            return true;
        }
    }

    /** Rings sinking into a funnel. */
    public static final class Sump implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Concentric rings dropping away: the circle opens and the edges fall.
            Vec3[] rim = new Vec3[5];
            double[] radius = new double[5];

            for (int i = 0; i < 4; i++) {
                // Rings sit 0.5 apart in depth, and all of them sink a further 0.5 over t.
                double drop = i * 0.5 + t * 0.5;
                // Radii step down by 0.12 of the radius: 0.6, 0.48, 0.36, 0.24.
                radius[i] = fx.radius() * (0.6 - i * 0.12);
                rim[i] = c.m_82492_(0, drop, 0);
                float alpha = (1.0F - t) * (0.8F - i * 0.15F);
                if (i == 0) Shapes.hoop(pose, buffers, rim[i], (float) radius[i], r, g, b, alpha);
                else Overlay.ring(rim[i], radius[i], 0.06F, 20, r, g, b, alpha);
            }
            // The seams: ridges running from the lip down to the bottom point.
            radius[4] = 0;
            // The fifth point is the funnel's tip: radius 0, 2.4 down, which is 0.9 below the
            // deepest ring.
            rim[4] = c.m_82492_(0, 2.4 + t * 0.5, 0);

            for (int slant = 0; slant < 4; slant++) {
                // Four seams run 90° apart, turned by 0.4 radians.
                double angle = slant * Math.PI / 2.0 + 0.4;
                Vec3[] run = new Vec3[5];

                for (int i = 0; i < 5; i++) {
                    // Each seam visits the four rims at its angle and ends at the tip, where
                    // radius 0 collapses the offset.
                    run[i] = rim[i].m_82520_(Math.cos(angle) * radius[i], 0, Math.sin(angle) * radius[i]);
                }
                Overlay.path(run, 0.05F, r, g, b, (1.0F - t) * 0.6F);
            }
            return true;
        }
    }

    /** A hoop that lifts and falls, then sparks. */
    public static final class Borrowing implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The hoop goes up and comes down; sparks in the second half.
            float lift = (float) Math.sin(Math.min(1.0F, t * 1.4F) * Math.PI) * 1.5F;
            // The lift rises and falls as half a sine, peaking at t ≈ 0.36 and back to 0 at t ≈
            // 0.71, after which it stays down.
            Shapes.hoop(pose, buffers, c.m_82520_(0, lift, 0), fx.radius() * 0.6F, r, g, b, (1.0F - t) * 0.8F);

            if (t > 0.5F) {
                Shapes.sparks(pose, buffers, c.m_82520_(0, lift, 0), 61, 8, fx.radius() * 0.5F, 0.0F, 0.07F, r, g, b, (1.0F - t) * 0.9F);
            }
            return true;
        }
    }

    /** A deck of planks laid row by row. */
    public static final class Causeway implements FigureLook {

        /** Cap on the held shockwave's standing, and how long laying takes. */
        private static final float LAID = 0.7F;

        /** Ticks to reach full standing. */
        private static final float LAYING = 16.0F;

        /** Its deck is painted straight onto the ground under it. */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // Held standing climbs to LAID over LAYING (16) ticks.
                return LAID * Math.min(1.0F, stood / LAYING);
            }
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            EffekMarks.figure(fx, "fig_causeway_shockwave");

            float r = red(fx), g = green(fx), b = blue(fx);
            boolean keyed = fx.standing() != 0;
            // Held, the deck is laid by t = LAID (0.7); cast, it is laid by t = 0.625.
            float laid = keyed ? Math.min(1.0F, t / LAID) : Math.min(1.0F, t * 1.6F);
            float alpha = keyed ? FigureLook.held(t, LAID) : 1.0F - t;

            // Snap the way to the nearest flat axis.
            Vec3 way = Shapes.along(fx.yaw(), fx.pitch());
            // A tie between the two horizontal components goes to the first one.
            way = Math.abs(way.f_82479_) >= Math.abs(way.f_82481_)
                    ? new Vec3(Math.signum(way.f_82479_), 0, 0)
                    : new Vec3(0, 0, way.f_82481_ == 0 ? 1 : Math.signum(way.f_82481_));
            Vec3 across = new Vec3(-way.f_82481_, 0, way.f_82479_);
            // A wide cast starts half a block back; a narrow one further back and half a block lower.
            boolean cast = fx.radius() > 2.0F;
            Vec3 deck = cast ? at(fx).m_82549_(way.m_82490_(-0.5)) : at(fx).m_82549_(way.m_82490_(-1.5)).m_82492_(0, 0.5, 0);
            int rows = cast ? 16 : 12;

            for (int k = 0; k < rows; k++) {
                // The deck unrolls along the way, each row set in turn.
                float due = k / (float) rows;
                // Row k is due at k / rows. It starts dropping when laid passes due · 0.85 and
                // lands 0.15 later. With 16 rows, row 8 starts at laid 0.425 and lands at 0.575.
                // The last row lands near 0.95, so the whole deck is down before laid reaches 1.
                float drop = Math.max(0.0F, Math.min(1.0F, (laid - due * 0.85F) / 0.15F));
                // Rows fall due in order, so once one has not started, no later row has either.
                if (drop <= 0.0F) break;

                // Each row drops onto the deck as it lands.
                Vec3 row = deck.m_82549_(way.m_82490_(0.125 + 0.25 * k)).m_82520_(0, 0.002 + (1.0F - drop) * (1.0F - drop) * 0.5, 0);
                boolean drawn = true;
                // &= does not short-circuit. All three planks are attempted even after one reports
                // false, and any false brings in the fallback string below.
                for (int j = -1; j <= 1; j++) {
                    drawn &= LineWorks.plank(pose, buffers, row.m_82549_(across.m_82490_(j)), across, 1.0F, alpha * Math.min(1.0F, drop * 2.0F));
                }
                if (!drawn) {
                    Shapes.string(pose, buffers, row.m_82549_(across.m_82490_(-1.5)), row.m_82549_(across.m_82490_(1.5)), eye, 0.06F, r, g, b, alpha * 0.8F);
                }
                // A thin rail over rows still landing, and over the last row until the deck is laid.
                if (drop < 1.0F || (k == rows - 1 && laid < 1.0F)) {
                    Shapes.string(pose, buffers, row.m_82549_(across.m_82490_(-1.5)).m_82520_(0, 0.07, 0), row.m_82549_(across.m_82490_(1.5)).m_82520_(0, 0.07, 0),
                            eye, 0.03F, r, g, b, alpha * 0.7F);
                }
            }
            return true;
        }
    }

    /** Three lines out from a point; held, a measuring staff. */
    public static final class Datum implements FigureLook {

        private static final float FORMED = 0.5F;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Held standing climbs to FORMED over 20 ticks.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) return FORMED * Math.min(1.0F, stood / 20.0F);
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1.0F, fx.radius());

            boolean keyed = fx.standing() != 0;
            // Held, the lines reach full length at t = FORMED (0.5); cast, they do so at t = 1/3.
            // Posts appear only once the lines are full.
            float grow = keyed ? Math.min(1.0F, t / FORMED) : Math.min(1.0F, t * 3.0F);
            float alpha = keyed ? FigureLook.held(t, FORMED) : 1.0F - t;

            // Held, the lines are laid on the ground.
            Vec3 foot = keyed ? LineWorks.grounded(c) : c;

            for (int i = 0; i < 3; i++) {
                // The three lines lie 120° apart, at 90°, 210° and 330°.
                double a = Math.toRadians(90 + i * 120.0);
                Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 end = foot.m_82549_(dir.m_82490_(reach * grow)).m_82520_(0, 0.04, 0);
                LineWorks.fading(pose, buffers, foot.m_82520_(0, 0.04, 0), end, eye, 0.05F, r, g, b,
                        alpha * 0.95F, alpha * 0.45F);
                if (grow >= 1.0F) {
                    Shapes.post(pose, buffers, end.m_82492_(0, 0.04, 0), eye, 0.35F, 0.04F, r, g, b, alpha * 0.8F);
                }
            }

            // Held, a staff of half-block bars in alternating colour rises from the foot.
            if (!keyed) return true;

            // The staff grows to 2 blocks in four half-block bars, and the topmost bar is cut at
            // height while it grows. With grow = 0.6 the height is 1.2, giving bars 0–0.5, 0.5–1.0
            // and 1.0–1.2.
            double height = 2.0 * grow;
            for (int k = 0; k < 4; k++) {
                double lo = k * 0.5;
                if (lo >= height) break;
                double hi = Math.min(height, lo + 0.5);
                // Even bars use a fixed red; odd bars take the effect's colour.
                boolean red = (k & 1) == 0;
                Shapes.bar(pose, buffers, foot.m_82520_(0, lo, 0), foot.m_82520_(0, hi, 0), eye, 0.06F,
                        red ? 0.9F : r, red ? 0.2F : g, red ? 0.12F : b, alpha);
            }
            Shapes.flare(pose, buffers, foot.m_82520_(0, height + 0.05, 0), 0.45F, 0.0F, r, g, b, alpha * 0.8F);
            return true;
        }
    }

    /** Four corner posts and a hoop between them. */
    public static final class Plinth implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            double half = fx.radius() * 0.4;
            // One post at each corner.
            for (int i = 0; i < 4; i++) {
                // Bit 0 of i picks the side on the first axis and bit 1 the side on the third,
                // giving each corner once.
                Vec3 corner = c.m_82520_((i & 1) == 0 ? -half : half, 0, (i & 2) == 0 ? -half : half);
                Shapes.post(pose, buffers, corner, eye, 0.5F * Math.min(1.0F, t * 2.0F), 0.05F, r, g, b, (1.0F - t) * 0.9F);
            }
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.03, 0), (float) half * 0.8F, r, g, b, (1.0F - t) * 0.6F);
            return true;
        }
    }

    /** A crescent of posts facing the yaw. */
    public static final class Entrenchment implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // Posts along a crescent ahead.
            java.util.List<Vec3> line = Shapes.crescent(at(fx), fx.radius() * 0.5F, fx.yaw() - 60.0F, fx.yaw() + 60.0F, 9);

            for (Vec3 p : line) {
                // Each post rises over the first half.
                Shapes.post(pose, buffers, p, eye, 0.6F * Math.min(1.0F, t * 2.0F), 0.05F, r, g, b, (1.0F - t) * 0.85F);
            }
            return true;
        }
    }

    /** A boulder thrown along the arc. */
    public static final class FarStone implements FigureLook {

        private static final float SIZE = 5.5F;

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 tail = at(fx), head = end(fx), step = head.m_82546_(tail);
            float fade = 1.0F - t;
            // A dim string along the arc, unless an effect stands in for it.
            if (!EffekMarks.figure(fx, "fig_far_stone_arc")) {
                Shapes.string(pose, buffers, tail, head, eye, 1.21F, r * 0.5F, g * 0.5F, b * 0.5F, fade * 0.35F);
            }

            // lived counts ticks, and the boulder is drawn only while lived < 1, that is while t
            // is below 1/ticks. With 20 ticks that is the first 5% of t.
            float lived = t * Math.max(1, fx.ticks());
            if (lived >= 1.0F) return true; // Landed.
            Vec3 stone = tail.m_82549_(step.m_82490_(lived));
            // Roll follows the stone's height, 11° per block.
            float yaw = Models.yawTo(tail, head) + 90,
                    roll = (float) (stone.f_82480_ * 11);
            Models.pose(pose, buffers, "boulder_mid", stone, yaw, 0, roll, SIZE, r, g, b, 1);
            return true;
        }
    }

    /** A siege ram beating along the arc. */
    public static final class Ram implements FigureLook {

        private static final float LENGTH = 6.5F;

        private static final double FRONT = 0.5;

        private static final float BACK = 1.1F;

        private static final double EYE = 1.62;

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The arc's standing follows its progress in ticks but is capped just under 1 (0.999),
            // so it never reports fully stood. For example, 70 of 140 ticks gives 0.5.
            return fx.kind() == Sfx.Kind.ARC ? Math.min(0.999F, stood / Math.max(1, fx.ticks())) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            // The ram strikes up to twelve blows, drawing back between them.
            EffekMarks.figure(fx, "fig_ram_arc");

            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), dir = Shapes.along(fx.yaw(), fx.pitch());
            // The ram runs flat along the ground toward the face.
            Vec3 face = from.m_82549_(dir.m_82490_(fx.radius()));
            Vec3 flat = new Vec3(face.f_82479_ - from.f_82479_, 0, face.f_82481_ - from.f_82481_);
            // With no horizontal reach there is no direction to run along. Nothing is drawn, but
            // the effect still counts as handled.
            if (flat.m_82556_() < 1.0E-6) return true;

            double far = flat.m_82553_();
            flat = flat.m_82490_(1.0 / far);

            // stood is counted in ticks. Math.max(1, …) stops a zero or negative tick count from
            // collapsing every blow into the first instant.
            float stood = t * Math.max(1, fx.ticks());
            int beat = 14;
            int blow = (int) Math.floor(stood / beat);
            // Back slow, forward fast; each blow reaches a little further.
            float swing;
            // After twelve 14-tick beats (168 ticks) the ram stays drawn back at −BACK.
            if (blow >= 12) {
                swing = -BACK;
            } else {
                float p = (stood - blow * beat) / beat;
                // Within a beat, p runs from 0 to 1. For the first 70% the ram eases back to −BACK
                // (p = 0.35 gives −1.1 · 0.75 ≈ −0.83). In the last 30% it returns to 0, slowly at
                // first and fastest at the strike. Both halves meet at −BACK when p = 0.7.
                swing = p < 0.7F ? -BACK * (1.0F - (1.0F - p / 0.7F) * (1.0F - p / 0.7F))
                        : -BACK * (1.0F - (p - 0.7F) / 0.3F * ((p - 0.7F) / 0.3F));
            }
            // Each finished blow pushes the reach 0.9 further, up to blow 11, so the deepest reach
            // is far + 9.9.
            double reached = far + 0.9 * Math.min(blow, 11) + swing;

            Vec3 feet = from.m_82492_(0, EYE, 0);
            // Setting the model's middle LENGTH / 2 short of reached puts its front end at
            // reached.
            Vec3 middle = new Vec3(feet.f_82479_, feet.f_82480_, feet.f_82481_).m_82549_(flat.m_82490_(reached - LENGTH / 2.0));
            // The ram fades in over the first 4 ticks and out over the last eighth of t, from t =
            // 0.875.
            float alpha = Math.min(1.0F, stood / 4.0F) * Math.min(1.0F, (1.0F - t) * 8.0F);

            Models.pose(pose, buffers, "siege_ram", middle, (float) Math.toDegrees(Math.atan2(-flat.f_82479_, flat.f_82481_)),
                    0, 0, LENGTH, r, g, b, alpha);
            return true;
        }
    }

    /**
     * A thread that corkscrews down into the ground.
     */
    public static final class Undermining implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Turning inward and sinking: the thread corkscrews down.
            double reach = fx.radius() * 0.5;
            int steps = 60;
            Vec3[] thread = new Vec3[steps + 1];

            for (int i = 0; i <= steps; i++) {
                double along = i / (double) steps;
                // The thread makes three full turns (6π) from top to bottom and turns a further
                // 2.4 radians over t.
                double angle = along * Math.PI * 6 + t * 2.4;
                // The radius narrows to 8% of reach at the bottom, 3.2 down.
                double out = reach * (1.0 - along * 0.92);
                thread[i] = c.m_82520_(Math.cos(angle) * out, -along * 3.2, Math.sin(angle) * out);
            }
            Overlay.path(thread, 0.06F, r, g, b, (1.0F - t) * 0.8F);
            Shapes.hoop(pose, buffers, c, (float) reach, r, g, b, (1.0F - t) * 0.5F);
            return true;
        }
    }
}
