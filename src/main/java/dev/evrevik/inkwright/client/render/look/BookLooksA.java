/*
 * Draws the figure effects for a set of book spells on the client. Each nested look implements
 * FigureLook, checks fx.kind() in draw, renders only the kinds it handles and returns false for
 * the rest. The static helpers at the top unpack the ARGB colour, the origin and the far endpoint
 * of a Sfx.Effect. aged turns elapsed time into a capped fraction of the effect's ticks for the
 * standing overrides that use it. Looks that override ownDrawing first ask EffekMarks.figure for a
 * named figure, then may return at once or leave out parts of their own drawing depending on the
 * answer. Scatter comes from Shapes.hash with fixed seeds, so each index lands in the same place
 * every frame.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BookLooksA {
    private BookLooksA() {}

    /**
     * Each channel is shifted down, masked to one byte and divided by 255, and the alpha byte is
     * never read; for 0xFF8040 this gives red 1.0, green 128/255 ≈ 0.502 and blue 64/255 ≈ 0.251.
     */
    static float red(Sfx.Effect fx) { return ((fx.colorARGB() >> 16) & 0xff) / 255F; }
    static float green(Sfx.Effect fx) { return ((fx.colorARGB() >> 8) & 0xff) / 255F; }
    static float blue(Sfx.Effect fx) { return (fx.colorARGB() & 0xff) / 255F; }

    static Vec3 at(Sfx.Effect fx) { return new Vec3(fx.x(), fx.y(), fx.z()); }

    /**
     * Steps from the origin along Shapes.along(yaw, pitch) scaled by fx.radius(), so for ARC looks
     * the radius field serves as the reach of the line rather than a circle size.
     */
    static Vec3 end(Sfx.Effect fx) {
        return at(fx).m_82549_(Shapes.along(fx.yaw(), fx.pitch()).m_82490_(fx.radius()));
    }

    /** Spent to this point in its own clock, never past the cap. */
    static float aged(Sfx.Effect fx, float stood, float cap) {
        // The divisor is floored at 1, so a zero or negative tick count cannot divide by zero;
        // with ticks 20 and stood 10 this gives 0.5, and the cap (0.999, 0.97 or a FORMED
        // constant) keeps the result below the point where the look would be spent.
        return Math.min(cap, stood / Math.max(1, fx.ticks()));
    }

    public static final class Slice implements FigureLook {
        /**
         * True only for SLASH, the same kind that draw hands to EffekMarks before falling back to
         * the hand-built cut.
         */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) { return fx.kind() == Sfx.Kind.SLASH; }

        /** A roll of 55 marks the follow-through swing. */
        private static boolean followThrough(Sfx.Effect fx) {
            // Compares with a 0.01 tolerance instead of ==, so a float roll that arrives as 54.999
            // still counts as the follow-through.
            return Math.abs(fx.roll() - 55F) < 1e-2F;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            // When EffekMarks reports that it drew the named figure, the method returns true at
            // once and the fallback cut below is never drawn.
            if (EffekMarks.figure(fx, followThrough(fx) ? "fig_slice_slash" : "fig_slice_bite")) return true;
            // Fallback reach is 2.2 times the radius, and the sweep shortens with longer effects:
            // 10 ticks give 4/10 = 0.4, while 2 ticks are raised to 4, giving 4/4 = 1, which the
            // 0.9 cap trims.
            Deeds.cut(pose, buffers, at(fx), Shapes.along(fx.yaw(), fx.pitch()), fx.roll(),
                    fx.radius() * 2.2F, 0.075F, Math.min(0.9F, 4F / Math.max(4, fx.ticks())),
                    t, eye, red(fx), green(fx), blue(fx), 1F);
            return true;
        }
    }

    /** A step: a pressed mark at the feet, or a leaping arc to the landing. */
    public static final class Step implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Only ARC ages with the effect's own clock (capped at 0.999); every other kind defers
            // to FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.ARC ? aged(fx, stood, 0.999F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.SLASH) {
                // The SLASH kind of Step is the pressed mark, drawn one block below the origin.
                Vec3 feet = at(fx).m_82492_(0, 1, 0);
                float press = InkCover.ramp(t, 0, 0.5F);
                // The hoop is lifted 0.03 off the ground and tightens from radius 0.95 at press 0
                // to 0.40 at press 1, while its alpha falls linearly with 1 - t.
                Shapes.hoop(pose, buffers, feet.m_82520_(0, 0.03, 0), 0.95F - 0.55F * press,
                        new Vec3(0, 1, 0), r, g, b, 1F - t);
                InkCover.stamp(pose, buffers, Deeds.SCRAPE, feet, 0.45F, 90F - fx.yaw(), 1F, 1F, 1F,
                        0.7F * (1F - t));
                // Five dust puffs sit 72 degrees apart on a circle of radius 0.4, 0.15 up; their
                // age is clamped to 0.99 so it never reaches 1, and their colour is 30% of the
                // effect colour.
                for (int i = 0; i < 5; i++) {
                    double a = Math.PI * 2 * i / 5.0;
                    Deeds.dust(pose, buffers, feet.m_82520_(Math.cos(a) * 0.4, 0.15, Math.sin(a) * 0.4), 0.55F,
                            Math.min(0.99F, t), i * 72F, r * 0.3F, g * 0.3F, b * 0.3F, 0.85F);
                }
                return true;
            }
            // Kinds other than SLASH and ARC are left to the caller by returning false.
            if (fx.kind() != Sfx.Kind.ARC) return false;
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            // Only the horizontal distance is measured, so a landing far above or below the start
            // does not by itself raise the arc.
            double flat = Math.sqrt((to.f_82479_ - from.f_82479_) * (to.f_82479_ - from.f_82479_)
                    + (to.f_82481_ - from.f_82481_) * (to.f_82481_ - from.f_82481_));
            // longer leaps arc higher
            double apex = 0.4 + 0.28 * flat;
            int n = 20;
            List<Vec3> path = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // s runs from 0 to 1 over the 20 points, and the lift 0.9 + 4·apex·s·(1-s) is 0.9
                // at both ends and 0.9 + apex at the middle; a 5-block leap gives apex 1.8 and a
                // peak 2.7 above the straight line.
                double s = (double) i / (n - 1);
                path.add(from.m_82549_(to.m_82546_(from).m_82490_(s))
                        .m_82520_(0, 0.9 + 4.0 * apex * s * (1.0 - s), 0));
            }
            float fade = 1F - t;
            Shapes.ribbon(pose, buffers, path, eye, 0.08F, r, g, b, 0.85F * fade);
            // chevrons along the path pointing the way
            for (int k = 0; k < 3; k++) {
                // Chevrons sit at path indices 5, 10 and 15, and each takes its heading from the
                // neighbours i-1 and i+1, which stay inside the 0..19 range of the 20-point path.
                int i = 5 + k * 5;
                Vec3 at = path.get(i);
                Vec3 ahead = path.get(i + 1).m_82546_(path.get(i - 1)).m_82541_();
                // The side vector is the heading crossed with straight up; a vertical heading
                // makes it zero length, so the x axis is used instead of normalising it.
                Vec3 across = ahead.m_82537_(new Vec3(0, 1, 0));
                across = across.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : across.m_82541_();
                // The back point is 0.22 behind the path point, and the two strings run from 0.2
                // to either side of it into the path point, forming a V whose tip points along the
                // leap.
                Vec3 back = at.m_82546_(ahead.m_82490_(0.22));
                Shapes.string(pose, buffers, back.m_82549_(across.m_82490_(0.2)), at, eye, 0.035F, 1F, 1F, 1F,
                        0.9F * fade);
                Shapes.string(pose, buffers, back.m_82546_(across.m_82490_(0.2)), at, eye, 0.035F, 1F, 1F, 1F,
                        0.9F * fade);
            }
            // The landing hoop grows from radius 0.3 to 1.0 as the ramp goes from 0 to 1, and
            // fades with the ribbon.
            float land = 0.3F + 0.7F * InkCover.ramp(t, 0, 0.5F);
            Shapes.hoop(pose, buffers, to.m_82520_(0, 0.03, 0), land, new Vec3(0, 1, 0), r, g, b, 0.8F * fade);
            return true;
        }
    }

    /** Blindside: a quick cut, or bars closing in on a point. */
    public static final class Blindside implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // The SLASH cut is the same call as Slice's fallback but with reach 2 times the
            // radius, width 0.08 and a sweep of 3/max(3, ticks) capped at 0.9.
            if (fx.kind() == Sfx.Kind.SLASH) {
                Deeds.cut(pose, buffers, at(fx), Shapes.along(fx.yaw(), fx.pitch()), fx.roll(),
                        fx.radius() * 2F, 0.08F, Math.min(0.9F, 3F / Math.max(3, fx.ticks())),
                        t, eye, r, g, b, 1F);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            Vec3 c = at(fx);
            // Deeds.plane returns the two axes ab[0] and ab[1] that the bars are laid out in,
            // built around the facing direction.
            Vec3[] ab = Deeds.plane(Shapes.along(fx.yaw(), fx.pitch()), 0);
            float close = InkCover.ramp(t, 0, 0.35F);
            float fade = 1F - Deeds.between(t, 0.55F, 1F);
            // The bars close inward as close rises: at close 1 the reach is 1.1·(1-0.82) = 0.198
            // times the radius.
            double reach = fx.radius() * 1.1 * (1 - 0.82 * close);
            for (int i = 0; i < 7; i++) {
                // At close 0 the seven bars fan 24 degrees apart from 88 to 232 degrees; at close
                // 1 both angle terms vanish, so every bar points at 90 degrees, along ab[1].
                double a = Math.toRadians(90.0 + (i - 3) * 24.0 * (1.0 - close) + 70.0 * (1.0 - close));
                Vec3 out = ab[0].m_82490_(Math.cos(a)).m_82549_(ab[1].m_82490_(Math.sin(a)));
                Vec3 outer = c.m_82549_(out.m_82490_(reach + 0.2));
                // The inner end is floored at 0.02 so a bar never crosses the centre once the
                // reach drops below 0.16.
                Vec3 inner = c.m_82549_(out.m_82490_(Math.max(0.02, reach - 0.14)));
                // Besides the late fade, the bars also fade out between t 0.3 and 0.42, clearing
                // them before the flare.
                Shapes.bar(pose, buffers, outer, inner, eye, 0.03F, r, g, b,
                        fade * (1F - Deeds.between(t, 0.3F, 0.42F)));
            }
            // The flare only appears once close has reached 1, so it marks the moment the bars
            // meet.
            if (close >= 1F) {
                float k = 1F - Deeds.between(t, 0.35F, 0.6F);
                Shapes.flare(pose, buffers, c, 0.45F * k + 0.1F, t * 90F, 1F, 1F, 1F, k);
            }
            return true;
        }
    }

    /** A feint: a scuffed start on the shockwave, a smoke-veiled cord on the arc. */
    public static final class Feint implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // Feint's SHOCKWAVE kind is the scuffed start: a mark and dust just ahead of the
                // feet, raised 0.02.
                Vec3 feet = at(fx).m_82520_(0, 0.02, 0);
                Vec3 away = Shapes.along(fx.yaw(), fx.pitch());
                Vec3 flat = new Vec3(away.f_82479_, 0, away.f_82481_);
                // Only the horizontal part of the facing is kept; straight up or down has none, so
                // the x axis is used.
                flat = flat.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : flat.m_82541_();
                // The heading is atan2(z, x) in degrees, and the stamp is turned by 90 minus it,
                // the same form Step uses with 90 minus yaw.
                float heading = (float) Math.toDegrees(Math.atan2(flat.f_82481_, flat.f_82479_));
                InkCover.stamp(pose, buffers, Deeds.SCRAPE, feet.m_82549_(flat.m_82490_(0.4)), 0.7F,
                        90F - heading, 1F, 1F, 1F, 0.85F * (1F - Deeds.between(t, 0.6F, 1F)));
                for (int i = 0; i < 6; i++) {
                    // Seeds 721 to 723 fix each puff's side spread (±0.3 after scaling), forward
                    // speed and spin, so the six puffs move out along the heading from 0.2 to at
                    // most 1.1 ahead as t grows.
                    double spread = (Shapes.hash(721, i) - 0.5) * 1.2;
                    Vec3 side = new Vec3(-flat.f_82481_, 0, flat.f_82479_);
                    Vec3 p = feet.m_82549_(flat.m_82490_(0.2 + 0.9 * t * Shapes.hash(722, i)))
                            .m_82549_(side.m_82490_(spread * 0.5)).m_82520_(0, 0.2, 0);
                    Deeds.dust(pose, buffers, p, 0.7F, Math.min(0.99F, t * 1.1F),
                            Shapes.hash(723, i) * 360F, r * 0.3F, g * 0.3F, b * 0.3F, 0.9F);
                }
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            // The smoke is offset 0.35 sideways from the cord, across the line horizontally; a
            // vertical line falls back to a fixed x offset.
            Vec3 off = to.m_82546_(from).m_82537_(new Vec3(0, 1, 0));
            off = off.m_82556_() < 1e-8 ? new Vec3(0.35, 0, 0) : off.m_82541_().m_82490_(0.35);
            // Converts progress into elapsed ticks so the snap and the smoke run on fixed tick
            // times whatever the effect length; t 0.1 of a 20-tick effect gives 2 ticks.
            float ticks = t * Math.max(1, fx.ticks());
            // swirl is 1 minus Deeds.between over ticks 0.5 to 3, and the smoke is skipped
            // entirely once it reaches 0.
            float swirl = 1F - Deeds.between(ticks, 0.5F, 3F);
            if (swirl > 0F) {
                for (int k = 0; k < 2; k++) {
                    Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(0.25 + 0.5 * k)).m_82549_(off)
                            .m_82520_(0, 0.15, 0);
                    // Two puffs sit at a quarter and three quarters of the way along, 0.15 up, and
                    // swell from 0.3 to 0.55 as swirl drops while their alpha falls with it.
                    InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, p, 0.3F + 0.25F * (1F - swirl),
                            InkCover.played(t, Shapes.hash(724, k), 6), k * 90F, 0.8F, 0.82F, 0.8F, 0.7F * swirl);
                }
            }
            // The cord head starts 0.3 of the way along and reaches the end 0.7 ticks later; at
            // 0.35 ticks it is at 0.65.
            float snap = Math.min(1F, 0.3F + ticks);
            float truth = 1F - Deeds.between(t, 0.75F, 1F);
            Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(snap));
            // The cord is two strings over the same span: a wide one in the pressed colour and a
            // thin one brightened by 0.2 per channel, capped at 1, and both fade between t 0.75
            // and 1.
            float[] cord = InkCover.press(r, g, b, 0.12F);
            Shapes.string(pose, buffers, from, head, eye, 0.1F, cord[0], cord[1], cord[2], 0.95F * truth);
            Shapes.string(pose, buffers, from, head, eye, 0.045F,
                    Math.min(1F, r + 0.2F), Math.min(1F, g + 0.2F), Math.min(1F, b + 0.2F), 0.9F * truth);
            return true;
        }
    }

    /** A sighted ray to a target, or a bracket framing the body at the spot. */
    public static final class Sightline implements FigureLook {
        /**
         * FORMED is 4/30 ≈ 0.133 of the effect's life; it is both when the ray finishes growing
         * and the cap that standing applies to ARC and SHOCKWAVE.
         */
        static final float FORMED = 4F / 30F;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SHOCKWAVE
                    ? aged(fx, stood, FORMED) : FigureLook.heldAt(fx.kind());
        }

        private static void bracket(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                Vec3 eye, float r, float g, float b) {
            Vec3 feet = at(fx);
            double half = fx.radius(), tall = 1.9;
            // Looks for a living entity within 1.2 of the spot; without one, the bracket uses the
            // effect radius as half-width and a height of 1.9.
            LivingEntity body = FoundingLooks.nearestLiving(feet, 1.2, null);
            if (body != null) {
                // Uses the body's position interpolated by the frame's partial tick, so the
                // bracket follows a moving body between ticks; a body 0.6 wide gives half-width
                // 0.45, and the 0.35 floor holds narrow ones.
                feet = body.m_20318_(Minecraft.m_91087_().getPartialTick());
                tall = body.m_20206_();
                half = Math.max(0.35, body.m_20205_() * 0.5 + 0.15);
            }
            Vec3 line = Shapes.along(fx.yaw(), fx.pitch());
            Vec3 side = FoundingLooks.across(FoundingLooks.flat(line));
            // in reaches 1 at t = 4/30, the same moment as FORMED, so the bracket fades in while
            // the ray kind would be travelling.
            float in = Math.min(1F, t / (4F / 30F));
            float alpha = FigureLook.held(t, 4F / 30F) * in;
            double arm = 0.22, top = tall + 0.12;
            // s takes -1 and then 1, one side each: a post up to the top, then an arm of 0.22
            // pointing inward at the top and another at the foot, so the two sides face each other
            // like a pair of square brackets.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 foot = feet.m_82549_(side.m_82490_(s * half));
                Shapes.string(pose, buffers, foot, foot.m_82520_(0, top, 0), eye, 0.03F, r, g, b, alpha);
                Shapes.string(pose, buffers, foot.m_82520_(0, top, 0), foot.m_82549_(side.m_82490_(-s * arm)).m_82520_(0, top, 0), eye, 0.03F, r, g, b, alpha);
                Shapes.string(pose, buffers, foot.m_82520_(0, 0.02, 0), foot.m_82549_(side.m_82490_(-s * arm)).m_82520_(0, 0.02, 0), eye, 0.03F, r, g, b, alpha);
            }
            Vec3 g0 = feet.m_82520_(0, 0.03, 0);
            // A ground line spans 1.5 times the half-width to each side, wider than the posts.
            Shapes.string(pose, buffers, g0.m_82549_(side.m_82490_(-half * 1.5)), g0.m_82549_(side.m_82490_(half * 1.5)), eye, 0.035F, r, g, b, 0.9F * alpha);
            Shapes.bead(pose, buffers, feet.m_82520_(0, top + 0.25, 0), 0.1F, 1F, 1F, 1F, alpha);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                bracket(fx, t, pose, buffers, eye, r, g, b);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            // travel reaches 1 at FORMED; at t 0.0667 the ray has covered half its length.
            float travel = Math.min(1F, t / FORMED);
            float alpha = FigureLook.held(t, FORMED);
            Vec3 d = to.m_82546_(from);
            // tapered beam fan along the ray
            int n = 9;
            Vec3[] p = new Vec3[n];
            float[] half = new float[n];
            for (int i = 0; i < n; i++) {
                // Sample points spread only over the travelled part; the 0.02 floor keeps the
                // first point just off the origin, and each half-width grows 0.04 + 0.7·s but
                // never goes below Shapes.minWidth, so the beam stays visible from far away.
                double s = (double) i / (n - 1) * travel;
                p[i] = from.m_82549_(d.m_82490_(Math.max(0.02, s)));
                half[i] = Math.max((float) (0.04 + 0.7 * s), Shapes.minWidth(eye, p[i]));
            }
            // The strip's two alpha values (0.05 and 0.16) both scale with alpha.
            Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, r, g, b),
                    p, half, n, eye, null, true, r, g, b, 0.05F * alpha, 0.16F * alpha);
            // crisp core down the ray, hanging tick every 5 blocks
            Shapes.shard(pose, buffers, from, to, eye, 0.03F, r, g, b, 0.75F * alpha);
            // When the ray has zero length the tick loop never runs, since 5 < 0 is false, so at /
            // length is never divided by zero.
            double length = d.m_82553_();
            Vec3 across = new Vec3(-d.f_82481_, 0, d.f_82479_);
            across = across.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : across.m_82541_();
            for (double at = 5; at < length * travel; at += 5) {
                Vec3 q = from.m_82549_(d.m_82490_(at / length));
                // Ticks widen with distance: 0.18 to each side at 5 blocks and 0.24 at 10, laid
                // across the ray horizontally.
                double w = 0.12 + 0.012 * at;
                Shapes.string(pose, buffers, q.m_82549_(across.m_82490_(-w)), q.m_82549_(across.m_82490_(w)), eye, 0.025F, r, g, b, 0.8F * alpha);
            }
            Vec3 bead = from.m_82549_(d.m_82490_(travel));
            // The moving head bead is drawn only while the ray is still growing; once travel is 1
            // the finial takes over.
            if (travel < 1F) Shapes.bead(pose, buffers, bead, Math.max(0.12F, Shapes.minWidth(eye, bead) * 2.2F), r, g, b, 1F);
            // the far end gets the bright finial
            float marker = Math.max(0.4F, Shapes.minWidth(eye, to) * 10F) * (0.6F + 0.4F * travel);
            // The end hoop faces the viewer, or looks back toward the origin when no eye position
            // is given, and it grows from 60% to full size as travel completes.
            Vec3 face = (eye == null ? from : eye).m_82546_(to);
            Shapes.hoop(pose, buffers, to, marker, face, r, g, b, 0.95F * alpha * travel);
            Shapes.bead(pose, buffers, to, marker * 0.2F, 1F, 1F, 1F, 0.85F * alpha * travel);
            return true;
        }
    }

    /** A bandage wound round the body; wide ones only raise a wisp. */
    public static final class FieldDressing implements FigureLook {
        /**
         * A radius at or above BAND selects the wisp; smaller radii draw the wound bandage.
         */
        static final float BAND = 0.45F;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Only SMOKE ages with the effect clock; other kinds defer to FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.SMOKE ? aged(fx, stood, 0.999F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            Vec3 c = at(fx);
            // Wide bands draw only the risen wisp.
            if (fx.radius() >= BAND) {
                // The wisp rises 0.6 over the life, grows from 0.25 to 0.6 and fades as (1 -
                // t)·0.8.
                InkCover.wisp(pose, buffers, c.m_82520_(0, t * 0.6, 0), 0.25F + 0.35F * t, fx.roll(),
                        0.86F, 0.88F, 0.86F, (1F - t) * 0.8F);
                return true;
            }
            float wound = InkCover.ramp(t, 0F, 0.4F);
            float fade = 1F - Deeds.between(t, 0.78F, 1F);
            // the wrap grows from 2 to 54 points
            int n = Math.max(2, (int) (54 * wound));
            Vec3[] p = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // f divides by 53 rather than n-1, so a partial wrap draws the first stretch of
                // the full 2.5-turn helix instead of squeezing all of it; 27 points reach f ≈
                // 0.49. The roll term multiplies degrees by about π/180.
                double f = i / 53.0;
                double a = f * Math.PI * 2.0 * 2.5 + fx.roll() * 0.0174;
                // The band keeps radius 0.34 and climbs from 0.42 below the centre to 0.38 above
                // it.
                p[i] = c.m_82520_(Math.cos(a) * 0.34, -0.42 + f * 0.8, Math.sin(a) * 0.34);
            }
            Deeds.wound(pose, buffers, Shapes.FLAT, true, c, p, n, 0.085F, 0F, 1F,
                    0.94F, 0.93F, 0.88F, 0.92F * fade);
            // The knot and tails appear only once the wrap is complete, and they start from its
            // last point.
            if (wound >= 1F) {
                // A knot and two loose tails.
                Vec3 knot = p[n - 1];
                // The outward direction is taken from the centre to the knot in the horizontal
                // plane; the knot always sits 0.34 out, so it is never zero length.
                Vec3 out = new Vec3(knot.f_82479_ - c.f_82479_, 0, knot.f_82481_ - c.f_82481_).m_82541_();
                for (int s = -1; s <= 1; s += 2) {
                    // Each tail ends 0.08 further out and 0.22 lower, splayed 0.07 to one side or
                    // the other.
                    Vec3 tailEnd = knot.m_82549_(out.m_82490_(0.08)).m_82520_(0, -0.22, 0)
                            .m_82549_(out.m_82537_(new Vec3(0, 1, 0)).m_82490_(0.07 * s));
                    Deeds.wound(pose, buffers, Shapes.FLAT, true, c, new Vec3[]{knot, tailEnd}, 2,
                            0.035F, 0F, 1F, 0.9F, 0.89F, 0.84F, 0.9F * fade);
                }
            }
            return true;
        }
    }

    /** A line grown out to a marked spot, or a ground ring spreading out. */
    public static final class OpenCountry implements FigureLook {
        /**
         * FORMED is when the line reaches the marked spot, and also the cap standing applies to
         * ARC.
         */
        static final float FORMED = 0.12F;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC ? aged(fx, stood, FORMED) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // out eases in as 1 - (1-t)², so t 0.5 gives 0.75; dividing by 0.79 makes the hoop
                // radius about 1.27 times radius·out.
                float out = 1F - (1F - t) * (1F - t);
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.05, 0), fx.radius() * out / 0.79F,
                        new Vec3(0, 1, 0), r, g, b, (1F - t) * 0.5F);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            // The line reaches full length at t = 0.12 and then stays at full length.
            float grow = Math.min(1F, t / FORMED);
            float alpha = FigureLook.held(t, FORMED);  // held period, then fade
            Shapes.string(pose, buffers, from, from.m_82549_(to.m_82546_(from).m_82490_(grow)), eye, 0.02F, r, g, b, 0.5F * alpha);
            // The end marker, bead and tail appear only after the line has reached the spot.
            if (grow >= 1F) {
                // ring and bead at the far end, with a hanging tail
                float marker = Math.max(0.3F, Shapes.minWidth(eye, to) * 9F);
                Vec3 face = from.m_82546_(to);
                Shapes.hoop(pose, buffers, to, marker, face, r, g, b, 0.95F * alpha);
                Shapes.bead(pose, buffers, to, marker * 0.22F, 1F, 1F, 1F, 0.8F * alpha);
                // The tail runs from 0.8 marker-sizes below the end to 0.42 below; at the 0.3
                // minimum that is from 0.24 to 0.42 down.
                Shapes.string(pose, buffers, to.m_82492_(0, marker * 0.8, 0), to.m_82492_(0, 0.42, 0), eye, 0.012F, r, g, b, 0.6F * alpha);
            }
            return true;
        }
    }

    /** Ink rain: drops land and spread into pools. */
    public static final class Blotting implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only HAZE is drawn, and the radius picks one of three looks: rain at 2 or more, a
            // single pool from 1.1 up to 2, a smoke cloud below 1.1.
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float[] ink = InkCover.press(red(fx), green(fx), blue(fx), 0.1F);
            float r = ink[0], g = ink[1], b = ink[2];
            Vec3 c = at(fx);
            // dry fades every branch out over the last 20% of the life.
            float dry = 1F - InkCover.ramp(t, 0.8F, 1F);

            if (fx.radius() >= 2F) {
                for (int i = 0; i < 12; i++) {
                    // Twelve drops land within ±0.45 times the radius of the centre, each at its
                    // own landing time between 0.05 and 0.35, fixed by seeds 21 to 23.
                    double x = (Shapes.hash(21, i) - 0.5) * fx.radius() * 0.9;
                    double z = (Shapes.hash(22, i) - 0.5) * fx.radius() * 0.9;
                    float land = 0.05F + 0.3F * Shapes.hash(23, i);
                    // Landing spots sit 1.4 below the effect origin.
                    Vec3 ground = c.m_82520_(x, -1.4, z);
                    if (t < land) {
                        // the drop falls onto its landing spot
                        float s = t / land;
                        // Height 2.2·(1 - s²) accelerates as it falls: halfway through the fall (s
                        // 0.5) the drop is 1.65 up, and at s 1 it touches down.
                        InkCover.drop(pose, buffers, ground.m_82520_(0, 2.2 * (1.0 - s * s), 0), 0.13F, r, g, b, 1F);
                        continue;
                    }
                    // After landing, a pool spreads over the next 0.33 of the life, from 35% to
                    // full of its hashed size between 0.55 and 1.15.
                    float spread = InkCover.ramp(t, land, land + 0.33F);
                    float size = (0.55F + 0.6F * Shapes.hash(24, i)) * (0.35F + 0.65F * spread);
                    float[] black = InkCover.blackInk(r, g, b);
                    // Even and odd drops use different pool textures so neighbours do not match.
                    InkCover.stamp(pose, buffers, i % 2 == 0 ? InkCover.POOL : InkCover.POOL_2, ground,
                            size, Shapes.hash(25, i) * 360F, black[0], black[1], black[2], dry);
                }
                return true;
            }

            // The middle band draws one pool 0.4 below the origin, spreading from 40% to 100% of
            // the radius.
            if (fx.radius() >= 1.1F) {
                float spread = InkCover.ramp(t, 0, 0.33F);
                float[] black = InkCover.blackInk(r, g, b);
                InkCover.stamp(pose, buffers, InkCover.POOL, c.m_82492_(0, 0.4, 0),
                        fx.radius() * (0.4F + 0.6F * spread), fx.roll(),
                        black[0], black[1], black[2], dry);
                return true;
            }

            // small radius: a rising ink-smoke cloud
            float open = InkCover.ramp(t, 0, 0.5F);
            for (int i = 0; i < 3; i++) {
                // Each puff's frame runs at 50 per unit of t, and the i·9 offset keeps the three
                // out of step.
                InkCover.puff(pose, buffers, InkCover.INK_SMOKE, c.m_82520_(0, i * 0.12, 0),
                        fx.radius() * (0.5F + 0.6F * open), (int) (t * 50F) + i * 9,
                        i * 120F + fx.roll(), 0.45F, 0.45F, 0.5F, 0.9F * dry);
            }
            return true;
        }
    }

    /** Holdfast: cords coil round the body and cinch. */
    public static final class Holdfast implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Only SHOCKWAVE ages, capped at 0.97; other kinds defer to FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? aged(fx, stood, 0.97F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 feet = at(fx);
            // Body height comes from the radius, floored at 0.8.
            float tall = Math.max(0.8F, fx.radius());
            float cinch = PropLooks.ease(InkCover.ramp(t, 0, 0.45F));
            // The coil radius shrinks as cinch rises and scales with height beyond 1.8 (floor
            // 0.6); height 1.8 at full cinch gives 0.45.
            float wrap = (0.95F - 0.5F * cinch) * Math.max(0.6F, tall / 1.8F);
            // Alpha ramps in over the first 0.06, holds until 0.75, then falls linearly; t 0.875
            // gives 0.5.
            float alpha = Math.min(1F, t / 0.06F) * (t < 0.75F ? 1F : (1F - t) / 0.25F);
            // three cords coil up the body and cinch tight
            for (int cord = 0; cord < 3; cord++) {
                // The three cords start 120 degrees apart and twist a further 1.2 radians as cinch
                // goes to 1; the middle cord's negative turn rate winds it the opposite way, so
                // the cords cross.
                float phase = (float) (cord * Math.PI * 2 / 3) + cinch * 1.2F;
                List<Vec3> coil = Shapes.helix(feet.m_82520_(0, 0.1, 0), wrap, tall * 0.9F, cord == 1 ? -1.25F : 1.25F, phase, 24);
                Shapes.ribbon(pose, buffers, coil, eye, 0.09F, r, g, b, 0.5F * alpha);    // glow body
                Shapes.ribbon(pose, buffers, coil, eye, 0.035F, Math.min(1F, r + 0.5F), Math.min(1F, g + 0.5F), Math.min(1F, b + 0.5F), alpha); // bright core
            }
            // The top and foot beads brighten with cinch, marking where the cords tighten.
            Shapes.bead(pose, buffers, feet.m_82520_(0, tall * 1.0, 0), 0.14F, 1F, 1F, 1F, alpha * cinch);
            Shapes.bead(pose, buffers, feet.m_82520_(0, 0.1, 0), 0.12F, r, g, b, alpha * cinch);
            // ring at the feet
            Shapes.hoop(pose, buffers, feet.m_82520_(0, 0.04, 0), wrap + 0.25F, r, g, b, 0.6F * alpha);
            return true;
        }
    }

    /** The long second opens a stilled bubble. */
    public static final class LongSecond implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The dome uses 60% of the effect radius, and the bead hangs 1.6 above the cast spot.
            float radius = fx.radius() * 0.6F;
            Shapes.dome(pose, buffers, c, radius, 3F, r, g, b, 0.5F);    // soft interior glow
            // single crisp beacon above the cast spot
            Shapes.bead(pose, buffers, c.m_82520_(0, 1.6, 0), 0.2F, 1F, 1F, 1F, 0.9F);
            return true;
        }
    }

    /** Cobbling: ink gathers in and a frame is stitched shut. */
    public static final class Cobbling implements FigureLook {
        /**
         * GROW scales the whole frame, stitches and flare by 1.8.
         */
        static final float GROW = 9F / 5F;  // expand

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Only SHOCKWAVE ages, capped at 0.999.
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? aged(fx, stood, 0.999F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Vec3[] ab = Deeds.plane(Shapes.along(fx.yaw(), fx.pitch()), 45F);
            // pull falls from 1.35 to 1.0 as the ramp completes, then GROW makes it 2.43 to 1.8,
            // so the frame visibly tightens.
            float pull = (1.25F + 0.10F) - 0.35F * InkCover.ramp(t, 0, 0.6F);
            pull *= GROW;
            float alpha = 1F - Deeds.between(t, 0.85F, 1F);
            // the pull: ink drawn into the lines
            float gather = Deeds.between(t, 0, 0.3F);
            if (gather < 1F) {
                // Twelve short streaks are drawn inward from 0.5 to 1.0 out, each running from its
                // point to 80% of that distance; they shrink toward the centre as gather rises and
                // are skipped once it reaches 1.
                for (int i = 0; i < 12; i++) {
                    double a = Shapes.hash(711, i) * Math.PI * 2;
                    double out = (0.5 + 0.5 * Shapes.hash(712, i)) * (1.0 - gather);
                    Vec3 from = c.m_82549_(ab[0].m_82490_(Math.cos(a) * out)).m_82549_(ab[1].m_82490_(Math.sin(a) * out));
                    Vec3 to = c.m_82549_(ab[0].m_82490_(Math.cos(a) * out * 0.8)).m_82549_(ab[1].m_82490_(Math.sin(a) * out * 0.8));
                    Shapes.shard(pose, buffers, from, to, eye, 0.02F, r, g, b, 0.9F * (1 - gather));
                }
            }
            // the drawn frame
            double len = 0.3 * pull;
            // The frame is a diamond: tip and grip 0.3·pull out along ab[0], left and right
            // 0.09·pull along ab[1] and shifted 0.05·pull toward the tip; the four strings go
            // grip, left, tip, right and back to grip.
            Vec3 tip = c.m_82549_(ab[0].m_82490_(len)), grip = c.m_82546_(ab[0].m_82490_(len));
            Vec3 left = c.m_82549_(ab[1].m_82490_(0.09 * pull)).m_82549_(ab[0].m_82490_(0.05 * pull));
            Vec3 right = c.m_82546_(ab[1].m_82490_(0.09 * pull)).m_82549_(ab[0].m_82490_(0.05 * pull));
            // The soft flare behind the frame fades in between t 0.1 and 0.3 and turns at 40
            // degrees per unit of t.
            Shapes.flare(pose, buffers, c, 0.5F * pull, t * 40F, r, g, b, 0.4F * alpha * InkCover.ramp(t, 0.1F, 0.3F));
            Shapes.string(pose, buffers, grip, left, eye, 0.022F, r, g, b, 0.75F * alpha);
            Shapes.string(pose, buffers, left, tip, eye, 0.022F, r, g, b, 0.75F * alpha);
            Shapes.string(pose, buffers, tip, right, eye, 0.022F, r, g, b, 0.75F * alpha);
            Shapes.string(pose, buffers, right, grip, eye, 0.022F, r, g, b, 0.75F * alpha);
            // stitches sewn one at a time along the frame
            float sewing = Math.max(0, t - 0.15F);
            // One stitch per 0.055 after t 0.15, at most 8: t 0.3 gives (int)(0.15/0.055) = 2, and
            // all 8 are in by t 0.59.
            int sewn = Math.min(8, (int) (sewing / 0.055F));
            for (int k = 0; k < sewn; k++) {
                // Stitches step 0.075 from x -0.27; width tapers toward the ends, so k 0 gets
                // 0.1·(1 - 0.24/0.34) ≈ 0.029, and the sign flips each stitch to make a zigzag.
                double x = -0.27 + k * 0.075;
                double w = 0.1 * (1 - Math.abs(x + 0.03) / 0.34);
                Vec3 from = c.m_82549_(ab[0].m_82490_(x * pull)).m_82549_(ab[1].m_82490_((k % 2 == 0 ? w : -w) * pull));
                Vec3 to = c.m_82549_(ab[0].m_82490_((x + 0.075) * pull)).m_82549_(ab[1].m_82490_((k % 2 == 0 ? -w : w) * pull));
                // Until t 0.62 the latest stitch draws at full alpha with a spark, and its spray
                // progress is how far the current 0.055 slot has run.
                boolean newest = (k == sewn - 1) && t < 0.62F;
                Shapes.shard(pose, buffers, from, to, eye, 0.04F, r, g, b, alpha * (newest ? 1F : 0.9F));
                if (newest) {
                    Shapes.spark(pose, buffers, to, 0.12F, k * 40F, 1F, 1F, 1F, 0.95F);
                    Shapes.sparks(pose, buffers, to, 715 + k, 7, 0.3F,
                            (sewing % 0.055F) / 0.055F, 0.05F, 1F, 0.85F, 0.55F, 0.9F);
                }
            }
            // the gleam: a bright seam runs the thread, leaving it polished
            float gleam = Deeds.between(t, 0.62F, 0.8F);
            // The gleam is drawn only strictly between 0 and 1, so it is absent before t 0.62 and
            // after 0.8.
            if (gleam > 0F && gleam < 1F) {
                Vec3 at = grip.m_82549_(tip.m_82546_(grip).m_82490_(gleam));
                Shapes.flare(pose, buffers, at, 0.22F, gleam * 180F, 1F, 1F, 1F, 1F);
                // A white thread trails 0.3 of the frame's length behind the gleam, clamped at the
                // grip.
                Shapes.string(pose, buffers, grip.m_82549_(tip.m_82546_(grip).m_82490_(Math.max(0, gleam - 0.3F))),
                        at, eye, 0.02F, 1F, 1F, 1F, 0.9F);
            }
            // the closing flash
            if (t >= 0.78F && t < 0.9F) {
                // The closing flash runs only from t 0.78 to 0.9, with k falling from 1 to 0
                // across that window.
                float k = 1F - (t - 0.78F) / 0.12F;
                Shapes.flare(pose, buffers, c, 0.45F * k + 0.1F, 0, r, g, b, k);
            }
            return true;
        }
    }

    /** Cleave: a run-through cut for small radii, a parting split otherwise. */
    public static final class Cleave implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) { return fx.kind() == Sfx.Kind.SLASH; }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            // The 1.2 radius threshold picks both the EffekMarks figure name and, below, which
            // fallback is drawn.
            if (EffekMarks.figure(fx, fx.radius() < 1.2F ? "fig_cleave_run" : "fig_cleave_slash")) return true;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Vec3 facing = Shapes.along(fx.yaw(), fx.pitch());
            // Same sweep as Slice: 4/max(4, ticks), capped at 0.9.
            float sweep = Math.min(0.9F, 4F / Math.max(4, fx.ticks()));
            if (fx.radius() < 1.2F) {
                // The run-through is two cuts over each other: a wide one in the effect colour and
                // a thin white one at 92% of the reach.
                float reach = fx.radius() * 2.9F;
                Deeds.cut(pose, buffers, c, facing, fx.roll(), reach, 0.21F, sweep, t, eye, r, g, b, 1F);
                Deeds.cut(pose, buffers, c, facing, fx.roll(), reach * 0.92F, 0.05F, sweep, t, eye, 1F, 1F, 1F, 0.85F);
                return true;
            }
            Vec3[] ab = Deeds.plane(facing, fx.roll());
            float reach = fx.radius() * 2.4F;
            // two halves part sideways
            float part = InkCover.ramp(t, 0.12F, 0.55F);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 half = c.m_82549_(ab[1].m_82490_(s * 0.42 * part));
                Deeds.cut(pose, buffers, half, facing, fx.roll(), reach, 0.14F, sweep, t, eye, r, g, b, 1F);
            }
            // The white seam is off before t 0.1, then fades out between 0.3 and 0.85; it spans
            // half the reach to each side.
            float seam = (t >= 0.1F ? 1F : 0F) * (1F - Deeds.between(t, 0.3F, 0.85F));
            Vec3 tipA = c.m_82549_(ab[0].m_82490_(-reach * 0.5));
            Vec3 tipB = c.m_82549_(ab[0].m_82490_(reach * 0.5));
            Shapes.string(pose, buffers, tipA, tipB, eye, 0.035F, 1F, 1F, 1F, seam);
            // chips flung off both sides
            float fly = Deeds.between(t, 0.1F, 0.9F);
            if (fly > 0F && fly < 1F) {
                // Twelve chips alternate sides; seeds 701 to 703 fix where each starts along the
                // cut, how fast it flies out and how far it drifts.
                for (int i = 0; i < 12; i++) {
                    int s = i % 2 == 0 ? 1 : -1;
                    double along = (Shapes.hash(701, i) - 0.5) * reach * 0.8;
                    double speed = 0.4 + 1.1 * Shapes.hash(702, i);
                    double drift = (Shapes.hash(703, i) - 0.5) * 1.2;
                    Vec3 p = chip(c, ab, along, s, speed, drift, fly);
                    // Each chip is a streak from where it was 0.12 earlier in fly (clamped at 0)
                    // to where it is now.
                    Vec3 was = chip(c, ab, along, s, speed, drift, Math.max(0F, fly - 0.12F));
                    // Chips cool from white toward orange as they fly, with green going 1 to 0.7
                    // and blue 1 to 0.5, and alpha falls to 0.4.
                    Shapes.shard(pose, buffers, was, p, eye, 0.04F, 1F, 0.7F + 0.3F * (1F - fly),
                            0.5F + 0.5F * (1F - fly), 1F - fly * 0.6F);
                }
            }
            float run = Deeds.between(t, 0.1F, 0.8F);
            // The ring eases out from 0.35 to 1.3 times the radius between t 0.1 and 0.8, and is
            // hidden before 0.1.
            float ring = fx.radius() * (0.35F + 0.95F * (1F - (1F - run) * (1F - run)));
            float fade = (1F - run) * (t >= 0.1F ? 1F : 0F);
            Shapes.hoop(pose, buffers, c, ring, facing, r, g, b, fade * 0.45F);
            Shapes.refractRing(pose, c, facing, ring, 0.08F, fade);
            return true;
        }

        /**
         * The height 0.5·fly - 1.4·fly² peaks near fly 0.18 at about 0.045, then drops to 0.9
         * below the centre at fly 1; the drift term slides the chip along the cut as it flies.
         */
        private static Vec3 chip(Vec3 c, Vec3[] ab, double along, int side, double speed, double drift, float fly) {
            return c.m_82549_(ab[0].m_82490_(along + drift * fly)).m_82549_(ab[1].m_82490_(side * speed * fly))
                    .m_82520_(0, 0.5 * fly - 1.4 * fly * fly, 0);
        }
    }

    /** Striking: flint and steel throw sparks, then a flame catches at the foot. */
    public static final class Striking implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only FLAME is drawn: tools strike, sparks fly, then a flame catches at the foot.
            if (fx.kind() != Sfx.Kind.FLAME) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Vec3 foot = c.m_82492_(0, 0.1, 0);
            Vec3 strike = c.m_82520_(0, 0.55, 0);
            float draw = InkCover.ramp(t, 0, 0.15F);
            // Flint and steel show only while held is above 0, which fades between t 0.2 and 0.35.
            float held = 1F - Deeds.between(t, 0.2F, 0.35F);
            if (held > 0F) {
                Vec3 flint = strike.m_82520_(-0.08, 0, 0);
                Shapes.bar(pose, buffers, flint.m_82520_(-0.12, -0.05, 0), flint.m_82520_(0.1, 0.07, 0), eye, 0.04F,
                        0.22F, 0.22F, 0.24F, held);
                // The steel slides down 0.35 as draw completes, from 0.25 above the strike point
                // to 0.1 below.
                Vec3 steel = strike.m_82520_(0.14, 0.25 - 0.35 * draw, 0);
                Shapes.bar(pose, buffers, steel, steel.m_82520_(-0.3, 0.05, 0), eye, 0.03F, 0.85F, 0.87F, 0.9F, held);
            }
            float fly = Deeds.between(t, 0.02F, 0.5F);
            if (fly > 0F && fly < 1F) {
                // Twenty-two sparks fly from the strike point in hashed directions (seeds 731 to
                // 733), reaching 0.9 to 2.0 out and arcing down through -1.4·fly²; each streak
                // starts at 70% of its position to leave a trail.
                for (int i = 0; i < 22; i++) {
                    double a = Shapes.hash(731, i) * Math.PI * 2;
                    double out = (0.9 + 1.1 * Shapes.hash(732, i)) * fly;
                    double up = (0.5 + 0.6 * Shapes.hash(733, i)) * fly - 1.4 * fly * fly;
                    Vec3 p = strike.m_82520_(Math.cos(a) * out, up, Math.sin(a) * out);
                    Vec3 back = strike.m_82520_(Math.cos(a) * out * 0.7, up * 0.7 + 0.05, Math.sin(a) * out * 0.7);
                    // Sparks cool as fly grows: green 1 to 0.75 and blue 0.95 to 0.35.
                    float hot = 1F - fly;
                    Shapes.shard(pose, buffers, back, p, eye, 0.045F, 1F, 0.75F + 0.25F * hot, 0.35F + 0.6F * hot,
                            1F - fly * 0.5F);
                }
            }
            // The strike flash lasts only the first 0.2 of the life, fading linearly as it spins.
            if (t < 0.2F) {
                Shapes.flare(pose, buffers, strike, 1.2F, t * 200F, 1F, 1F, 0.9F, 1F - t / 0.2F);
            }
            float catchUp = InkCover.ramp(t, 0.18F, 0.65F);
            float out = 1F - Deeds.between(t, 0.85F, 1F);
            if (catchUp > 0F) {
                // The flame's half-size grows from 0.18 to 0.78 as it catches, times the radius
                // floored at 0.6.
                float half = (0.18F + 0.6F * catchUp) * Math.max(0.6F, fx.radius());
                // The frame moves 1.5 per tick and wraps into 8..55; with 40 ticks at t 0.5 that
                // is 30, giving 30 % 48 + 8 = 38.
                int frame = (int) (t * Math.max(1, fx.ticks()) * 1.5F) % 48 + 8;
                ArmLooks.lick(pose, buffers, foot, half, frame, 0F, Math.min(1F, 0.7F + 0.3F * r),
                        Math.min(1F, 0.45F + 0.3F * g), Math.min(1F, 0.2F + 0.2F * b), out);
                Shapes.flare(pose, buffers, foot.m_82520_(0, 0.2, 0), half * 1.8F, 0F, 1F, 0.55F, 0.2F,
                        0.6F * out * catchUp);
            }
            return true;
        }
    }

    /** Survey: measuring lines and distance rings with labelled cards. */
    public static final class Survey implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Only SHOCKWAVE ages, capped at 0.999.
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? aged(fx, stood, 0.999F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) { return fx.kind() == Sfx.Kind.SHOCKWAVE; }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            // When EffekMarks draws the figure, the cross lines, hoops and label sheets are
            // skipped, but the distance text is still written.
            boolean vfx = EffekMarks.figure(fx, "fig_survey_shockwave");
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 0.04, 0);
            float spread = InkCover.ramp(t, 0, 0.2F);
            float fade = 1F - Deeds.between(t, 0.8F, 1F);
            // The rings spread to their full reach over the first 0.2 of the life.
            float reach = fx.radius() * spread;
            if (!vfx) {
                Shapes.string(pose, buffers, c.m_82520_(-reach, 0, 0), c.m_82520_(reach, 0, 0), eye, 0.015F,
                        r, g, b, 0.6F * fade);
                Shapes.string(pose, buffers, c.m_82520_(0, 0, -reach), c.m_82520_(0, 0, reach), eye, 0.015F,
                        r, g, b, 0.6F * fade);
            }
            // labels turn toward the viewer, flat on the ground plane
            Vec3 toEye = eye == null ? new Vec3(1, 0, 0)
                    : new Vec3(eye.f_82479_ - c.f_82479_, 0, eye.f_82481_ - c.f_82481_);
            // Labels face the viewer across the ground; with no eye, or with the viewer straight
            // above, they face along x.
            toEye = toEye.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : toEye.m_82541_();
            // The three rings sit at a quarter, a half and all of the reach.
            float[] at = {0.25F, 0.5F, 1F};
            for (float share : at) {
                float ring = reach * share;
                if (!vfx) {
                    // The 0.79 divisor makes each hoop radius about 1.27 times its share of the
                    // reach.
                    Shapes.hoop(pose, buffers, c, ring / 0.79F, new Vec3(0, 1, 0), r, g, b, 0.7F * fade);
                }
                // Labels appear only once the rings have finished spreading.
                if (spread >= 1F) {
                    float d = fx.radius() * share;
                    Vec3 card = c.m_82549_(toEye.m_82490_(ring)).m_82520_(0, 0.2, 0);
                    if (!vfx) {
                        Shapes.sheet(pose, buffers, card, toEye, 0.2F, 0.13F, r, g, b, 0.6F * fade);
                    }
                    // Whole distances print as integers, others with one decimal; radius 6 gives
                    // "1.5", "3" and "6". Locale.ROOT keeps '.' as the decimal mark, and the 0.02
                    // offset toward the viewer puts the text in front of its sheet.
                    Deeds.write(pose, buffers, card.m_82549_(toEye.m_82490_(0.02)), toEye,
                            d == Math.round(d) ? Integer.toString(Math.round(d))
                                    : String.format(Locale.ROOT, "%.1f", d), 0.016F,
                            Math.min(1F, r * 0.3F + 0.7F), Math.min(1F, g * 0.3F + 0.7F),
                            Math.min(1F, b * 0.3F + 0.7F));
                }
            }
            return true;
        }
    }

    /** Waking: moss spreads behind a rolling front, or a dust wave rolls out. */
    public static final class Waking implements FigureLook {
        /**
         * ROLL is the point in progress where the front completes; WAVE is the tick count the HAZE
         * front takes to do so.
         */
        static final float ROLL = 0.75F;
        static final float WAVE = 50F;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? aged(fx, stood, 0.999F) : FigureLook.heldAt(fx.kind());
        }

        /** Eased front position, reaching full at ROLL. */
        static float front(float u) {
            // Eases out: u 0.375 gives k 0.5 and a front of 0.75; u at or past ROLL gives 1.
            float k = Math.min(1F, u / ROLL);
            return 1F - (1F - k) * (1F - k);
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) { return fx.kind() == Sfx.Kind.HAZE; }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.HAZE) {
                // The EffekMarks result is not checked here, so the moss below is drawn either
                // way.
                EffekMarks.figure(fx, "fig_waking_haze");
                Vec3 ground = at(fx).m_82492_(0, 1, 0);
                // The front runs on elapsed ticks over WAVE: 100 ticks at t 0.25 give waveU 0.5, k
                // 0.667 and front ≈ 0.889, times a reach of radius/0.6.
                float reach = fx.radius() / 0.6F;
                float waveU = t * fx.ticks() / WAVE;
                float passed = front(waveU) * reach;
                float fade = 1F - Deeds.between(t, 0.7F, 1F);
                // moss patches appear once the front has passed them
                for (int i = 0; i < 14; i++) {
                    // Taking the square root of the hash spreads patches evenly over the disc's
                    // area, and 0.92 keeps them inside the reach.
                    double d = Math.sqrt(Shapes.hash(301, i)) * reach * 0.92;
                    // A patch is drawn once its distance is at most the front's; patches the front
                    // has not reached are skipped.
                    if (!(d > passed)) {
                        double a = Shapes.hash(302, i) * Math.PI * 2;
                        // Patches grow from nothing at the front to full size 2 blocks behind it.
                        float grow = Math.min(1F, (float) (passed - d) / 2F);
                        GroundDecals.lay(pose, buffers, GroundDecals.MOSS[i % 2],
                                ground.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d),
                                (0.6F + 0.7F * Shapes.hash(303, i)) * grow, Shapes.hash(304, i) * 360F, 0.9F, 1F,
                                0.9F, 0.7F * fade);
                    }
                }
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            Vec3 c = at(fx);
            // The SHOCKWAVE dust wave uses progress itself, so its front completes at t 0.75.
            float f = front(t);
            float reach = fx.radius() * f;
            float fade = 1F - Deeds.between(t, 0.75F, 1F);
            int puffs = 30;
            for (int i = 0; i < puffs; i++) {
                // Thirty puffs are spaced evenly around the ring, each jittered by up to 0.6 of
                // its slot, and sit from 0.9 to 1.02 times the reach.
                double a = Math.PI * 2 * (i + Shapes.hash(311, i) * 0.6) / puffs;
                double d = reach * (0.9 + 0.12 * Shapes.hash(312, i));
                // Each puff's life cycles 2.2 times over the effect, offset by its hash so they
                // are out of step.
                float life = (t * 2.2F + Shapes.hash(313, i)) % 1F;
                Deeds.dust(pose, buffers, c.m_82520_(Math.cos(a) * d, 0.25, Math.sin(a) * d), 0.75F + 0.4F * f, life,
                        Shapes.hash(314, i) * 360F, r * 0.2F, g * 0.2F, b * 0.2F, 0.85F * fade);
            }
            // grit rising behind the front
            for (int i = 0; i < 24; i++) {
                double a = Shapes.hash(321, i) * Math.PI * 2;
                // Grit rises inside the front, at 0.7 to 0.95 of the reach, climbing 0.9 and
                // fading as it goes; each grain repeats 3 times over the life.
                double d = reach * (0.7 + 0.25 * Shapes.hash(322, i));
                float rise = (t * 3F + Shapes.hash(323, i)) % 1F;
                Shapes.bead(pose, buffers, c.m_82520_(Math.cos(a) * d, 0.1 + rise * 0.9, Math.sin(a) * d), 0.05F, 0.16F,
                        0.14F, 0.12F, (1F - rise) * 0.9F * fade);
            }
            // The ground hoop matches the front and dims to half as the front completes.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), reach / 0.79F, new Vec3(0, 1, 0), r, g, b,
                    0.3F * fade * (1F - f * 0.5F));
            return true;
        }
    }

    /** WetPath: a bolt between two points with a water ribbon along the ground. */
    public static final class WetPath implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            // The bolt runs 1.6 times as fast as t, so it is complete by t 0.625.
            Strikes.bolt(pose, buffers, from, to, eye, 0.7F, Math.min(1F, t * 1.6F), 0.5F, r, g, b);
            Vec3 a = footOf(from);
            Vec3 z = footOf(to);
            // Water fades in over the first 0.1, holds until 0.6, then falls linearly; t 0.8 gives
            // 0.5.
            float wet = Math.min(1F, t / 0.1F) * (t < 0.6F ? 1F : (1F - t) / 0.4F);
            float age = t * fx.ticks();
            float[] water = {0.55F, 0.72F, 0.92F};
            // The ribbon colour is 60% fixed water blue and 40% effect colour, and its texture
            // scrolls with elapsed ticks.
            Shapes.painted(pose, buffers, Shapes.WATER_RIBBON, Shapes.line(a, z, 8), eye, new Vec3(0, 1, 0), 0.5F,
                    1.6F, -age * 0.12F, 0F, 1F, 0.6F, water[0] * 0.6F + r * 0.4F, water[1] * 0.6F + g * 0.4F,
                    water[2] * 0.6F + b * 0.4F, 0.85F * wet, 0.4F * wet);
            for (Vec3 foot : new Vec3[]{a, z}) {
                // The ripple repeats twice over the life, widening from 0.3 to 1.2 while fading;
                // both ends ripple in step.
                float ripple = t * 2F % 1F;
                Shapes.hoop(pose, buffers, foot, 0.3F + 0.9F * ripple, r, g, b, wet * (1F - ripple) * 0.9F);
            }
            // The seed comes from the floored start x and end z in 1/7-block cells; * binds before
            // ^, so each is multiplied by its constant before the XOR, and the spark spots stay
            // fixed while the ends stay in the same cells.
            int seed = (int) Math.floor(a.f_82479_ * 7.0) * 73856093 ^ (int) Math.floor(z.f_82481_ * 7.0) * 19349663;
            for (int i = 0; i < 4; i++) {
                // Four spark bursts sit at hashed fractions along the ground line, each cycling 4
                // times over the life and offset by 0.3 per burst.
                Vec3 on = a.m_82549_(z.m_82546_(a).m_82490_(Shapes.hash(seed, i)));
                Shapes.sparks(pose, buffers, on, seed + i, 5, 0.45F, (t * 4F + i * 0.3F) % 1F, 0.05F,
                        Math.min(1F, r + 0.3F), Math.min(1F, g + 0.3F), 1F, wet);
            }
            return true;
        }

        /** The ground under an eye-height point, or a fixed drop when none is found. */
        private static Vec3 footOf(Vec3 eyePoint) {
            // The probe starts 1.37 below the given point and searches within 3.0.
            Vec3 probe = eyePoint.m_82492_(0, 1.37, 0);
            double y = GroundDecals.groundY(probe, 3.0);
            // When groundY returns the probe's own height, the point is dropped a fixed 1.55
            // instead; either way the result is lifted 0.04 off the ground.
            return new Vec3(eyePoint.f_82479_, (y == probe.f_82480_ ? eyePoint.f_82480_ - 1.55 : y) + 0.04,
                    eyePoint.f_82481_);
        }
    }

    /** Unquenched: a stacked pale fire with rising embers. */
    public static final class Unquenched implements FigureLook {
        private static final ResourceLocation PALE = InkCover.generated("fire_lick_pale");

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FLAME) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The fire's size follows the radius but never goes below 0.5.
            float size = Math.max(0.5F, fx.radius());
            // The flame clock adds the elapsed ticks of this effect to
            // RoadLooks.Ferry.Clock.now().
            float clock = RoadLooks.Ferry.Clock.now() + t * fx.ticks();
            // The fire fades in over the first 0.08 and out over the last 0.15.
            float alive = Math.min(1F, t / 0.08F) * (t < 0.85F ? 1F : (1F - t) / 0.15F);
            float deep = Shapes.deep(r, g, b);
            // Same seed form as WetPath, but with 5 cells per block on the effect's x and z.
            int seed = (int) Math.floor(c.f_82479_ * 5.0) * 73856093 ^ (int) Math.floor(c.f_82481_ * 5.0) * 19349663;
            float[] heights = {0F, 0.55F, 1.05F};
            float[] halves = {1.1F, 0.85F, 0.6F};
            // three tiers: dark underlay, flame, bright inner core
            for (int i = 0; i < 3; i++) {
                float half = size * halves[i];
                // Tier centres stack upward: with size 1 the lowest is at -0.35 + 0 + 0.77, so
                // 0.42 above the origin.
                double cy = c.f_82480_ - size * 0.35 + size * heights[i] + half * 0.7;
                // Each tier steps through frames 16..47 of an 8×8 sheet at 0.9 per clock tick,
                // phased by i·11 and its hash so the tiers do not flicker in step.
                int cell = 16 + (int) ((clock * 0.9F + i * 11 + Shapes.hash(seed, i) * 32F) % 32F);
                float roll = (float) Math.sin(clock * 0.13F + i) * 9F;
                // The underlay squares each channel and multiplies by Shapes.deep, darkening it,
                // and is 10% larger than the flame at half alpha.
                Billboards.facing(pose, buffers, InkwrightRenderTypes.decal(PALE), c.f_82479_, cy, c.f_82481_,
                        half * 1.1F, half * 1.1F, roll, cell, 8, 8, r * r * deep, g * g * deep, b * b * deep,
                        0.5F * alive);
                Billboards.facing(pose, buffers, InkwrightRenderTypes.trail(PALE), c.f_82479_, cy, c.f_82481_, half,
                        half, roll, cell, 8, 8, r, g, b, alive);
                // The core sits 0.18 of the half-size lower and is narrower, with green forced to
                // 1 and red and blue lifted by 0.5.
                Billboards.facing(pose, buffers, InkwrightRenderTypes.trail(PALE), c.f_82479_, cy - half * 0.18,
                        c.f_82481_, half * 0.55F, half * 0.62F, roll, cell, 8, 8, Math.min(1F, r + 0.5F), 1F,
                        Math.min(1F, b + 0.5F), 0.5F * alive);
            }
            for (int i = 0; i < 10; i++) {
                // Ember height cycles from 0.2·size below to 2.4·size above while spiralling;
                // alpha sin(π·rise) is 0 at both ends of the cycle, so the wrap back to the bottom
                // is never seen.
                double rise = (clock * 0.03 + Shapes.hash(seed + 5, i)) % 1.0;
                double a = Shapes.hash(seed + 6, i) * Math.PI * 2 + rise * 3.0;
                Vec3 p = c.m_82520_(Math.cos(a) * size * 0.5, -size * 0.2 + rise * size * 2.6, Math.sin(a) * size * 0.5);
                Shapes.sprite(pose, buffers, Shapes.EMBER, (int) ((clock * 0.5F + i) % 8F), p, 0.14F * size,
                        i * 40F, true, Math.min(1F, r + 0.2F), Math.min(1F, g + 0.2F), b,
                        alive * (float) Math.sin(Math.PI * rise));
            }
            return true;
        }
    }

    /** Levy: cracked ground, flung clods and hands rising from the soil. */
    public static final class Levy implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Only FRACTURE ages, capped at 0.97.
            return fx.kind() == Sfx.Kind.FRACTURE ? aged(fx, stood, 0.97F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) { return fx.kind() == Sfx.Kind.FRACTURE; }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;
            // When EffekMarks draws the figure, the clods, the flare and the rising strings are
            // skipped; the ground decals and the hands are always drawn.
            boolean vfx = EffekMarks.figure(fx, "fig_levy_fracture");
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 0.03, 0);
            // Same position seed as WetPath, with 7 cells per block.
            int seed = (int) Math.floor(c.f_82479_ * 7.0) * 73856093 ^ (int) Math.floor(c.f_82481_ * 7.0) * 19349663;
            float open = InkCover.ramp(t, 0, 0.2F);
            float stay = t < 0.8F ? 1F : (1F - t) / 0.2F;
            float spin = Shapes.hash(seed, 1) * 360F;
            // The soil, crack and crack glow share one hashed spin (the crack and glow turned a
            // further 40), and they grow as open rises.
            GroundDecals.lay(pose, buffers, InkCover.WET_SOIL, c, 0.9F + 0.4F * open, spin, 0.55F, 0.5F, 0.45F,
                    0.9F * stay);
            GroundDecals.lay(pose, buffers, InkCover.CRACK_SPIDER, c.m_82520_(0, 0.005, 0), 0.7F + 0.6F * open,
                    spin + 40F, 0.3F, 0.3F, 0.3F, stay);
            GroundDecals.glow(pose, buffers, InkCover.CRACK_SPIDER, 0F, 1F, 0F, 1F, c.m_82520_(0, 0.01, 0),
                    new Vec3(0, 1, 0), 0.7F + 0.6F * open, spin + 40F, r, g, b, 0.6F * stay);
            float arc = InkCover.ramp(t, 0, 0.35F);
            float clods = 1F - InkCover.ramp(t, 0.3F, 0.45F);
            for (int i = 0; i < 8 && !vfx; i++) {
                // Eight clods leave 45 degrees apart, each jittered by up to 0.5 radians and
                // thrown 0.4 to 1.3 out as arc grows.
                double a = i * Math.PI / 4.0 + Shapes.hash(seed, i + 3) * 0.5;
                double reach = (0.4 + 0.9 * Shapes.hash(seed, i + 13)) * arc;
                // Clod height follows 1.6·arc - 2·arc²: arc 0.4 gives 0.32, and by arc 1 it would
                // be -0.4, so the 0.05 floor leaves them resting on the ground.
                Vec3 p = c.m_82520_(Math.cos(a) * reach, Math.max(0.05, 1.6 * arc - 2.0 * arc * arc),
                        Math.sin(a) * reach);
                InkCover.drop(pose, buffers, p, 0.08F, 0.2F, 0.15F, 0.1F, clods);
            }
            // rise eases up between t 0.05 and 0.35 and back down between 0.6 and 0.9, and the
            // hands are skipped while it is at 0.01 or below.
            float rise = PropLooks.ease(InkCover.ramp(t, 0.05F, 0.35F))
                    * (1F - PropLooks.ease(InkCover.ramp(t, 0.6F, 0.9F)));
            if (rise > 0.01F) {
                for (int k = 0; k < 3; k++) {
                    double a = Math.toRadians(spin + k * 120F);
                    // Three hands, 120 degrees apart on a 0.5 circle, climb from 0.9 below the
                    // ground to 0.25 above.
                    Vec3 at = c.m_82520_(Math.cos(a) * 0.5, -0.9 + 1.15 * rise, Math.sin(a) * 0.5);
                    Models.pose(pose, buffers, "closing_hand", at, spin + k * 120F + 90F, 14F, 0F, 1.4F, 0.95F,
                            0.93F, 0.86F, Math.min(1F, rise * 1.5F));
                }
                if (!vfx) {
                    Shapes.flare(pose, buffers, c.m_82520_(0, 0.2, 0), 1.6F * rise, spin, r, g, b, 0.8F * rise);
                }
                for (int i = 0; i < 6 && !vfx; i++) {
                    // Six upward streaks cycle 2.5 times over the life, rising 2.2 and fading at
                    // both ends through sin(π·up).
                    double up = (t * 2.5 + Shapes.hash(seed, i + 50)) % 1.0;
                    double a = Shapes.hash(seed, i + 60) * Math.PI * 2;
                    Vec3 p = c.m_82520_(Math.cos(a) * 0.4, 0.2 + up * 2.2, Math.sin(a) * 0.4);
                    Shapes.string(pose, buffers, p, p.m_82520_(0, 0.5, 0), eye, 0.05F, Math.min(1F, r + 0.4F),
                            Math.min(1F, g + 0.4F), Math.min(1F, b + 0.4F),
                            0.6F * rise * (float) Math.sin(Math.PI * up));
                }
            }
            return true;
        }
    }

    /** Answering sky: a bolt from the higher end down, sparking at the foot. */
    public static final class AnsweringSky implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            // The higher endpoint becomes the bolt's top; at equal heights the far end is the top
            // and the origin the foot.
            Vec3 top = from.f_82480_ > to.f_82480_ ? from : to;
            Vec3 foot = from.f_82480_ > to.f_82480_ ? to : from;
            Strikes.bolt(pose, buffers, top, foot, eye, 1.8F, t, 0.35F, r, g, b);
            if (t > 0.08F) {
                // Foot sparks start at t 0.08, their progress running twice as fast as t.
                Shapes.sparks(pose, buffers, foot, 31, 10, 0.8F, (t - 0.08F) * 2F, 0.09F, r, g, b, (1F - t) * 0.9F);
            }
            return true;
        }
    }

    /** Iron rain: bars falling along the line. */
    public static final class IronRain implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            for (int i = 0; i < 10; i++) {
                // Ten bars sit at fixed hashed fractions along the line (seed 41), each
                // phase-shifted by seed 42.
                Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(Shapes.hash(41, i)));
                // (t·2 + hash) % 1 cycles twice over the life, so each bar falls from 3 above its
                // spot to 0 and then starts over.
                double fall = Math.max(0.0, 3.0 * (1.0 - (t * 2.0 + Shapes.hash(42, i)) % 1.0));
                Vec3 tip = p.m_82520_(0, fall, 0);
                // streak above the falling bar
                Shapes.string(pose, buffers, tip.m_82520_(0, 0.6, 0),
                        tip.m_82520_(0, 0.6 + Math.min(1.4, fall * 0.5), 0), eye, 0.04F, r, g, b, 0.35F);
                // Each bar is 0.6 long above its tip, and the streak above it lengthens with the
                // remaining drop, up to 1.4.
                Shapes.bar(pose, buffers, tip.m_82520_(0, 0.6, 0), tip, eye, 0.06F, r, g, b, 0.9F);
            }
            return true;
        }
    }

    /** Standing wave: a rippling water wall in a ring, or a surging water line. */
    public static final class StandingWave implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Waters.age supplies the animation time used for the wave bumps and texture scrolling
            // in both kinds.
            float age = Waters.age(fx, t);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                float alpha = Shapes.envelope(t, 0.06F, 0.4F);
                // The wall rises to full height by t 0.25 (0.875 of it) and then settles to half
                // by t 1.
                float rise = Math.min(1F, t * 4F) * (1F - 0.5F * t);
                List<Vec3> ring = Shapes.loop(at(fx).m_82520_(0, 0.02, 0), Waters.UP, 1.3F, 28, 0F, 0, 0F);
                float[] tall = new float[ring.size()];
                for (int i = 0; i < tall.length; i++) {
                    // Angles span 2π over length - 1 steps, so the last ring point gets the same
                    // height as the first.
                    double a = i * Math.PI * 2 / (tall.length - 1);
                    // Three bumps of ±0.35 on a base of 1.1 travel round the ring as age advances.
                    tall[i] = rise * (1.1F + 0.35F * (float) Math.sin(a * 3.0 + age * 0.35));
                }
                // ring circumference at radius 1.3
                float circumference = 8.168141F;
                Shapes.curtain(pose, buffers, Shapes.WATER, ring, tall, circumference / 5F, age * 0.02F, -age * 0.04F,
                        Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.8F, alpha * 0.5F);
                Waters.crest(pose, buffers, ring, tall, age * 0.04F, alpha);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            // The water line starts at 15% of the way and reaches the end by t ≈ 0.283.
            float grow = Math.min(1F, 0.15F + t * 3F);
            Vec3 from = at(fx);
            Vec3 head = from.m_82549_(end(fx).m_82546_(from).m_82490_(grow));
            List<Vec3> run = Shapes.line(from, head, 6);
            float alpha = Shapes.envelope(t, 0.04F, 0.4F);
            // A second, foam pass covers only the last 30% of the run up to the head, slightly
            // wider and scrolling faster.
            Shapes.painted(pose, buffers, Shapes.WATER, run, eye, null, 0.32F, 1.2F, -age * 0.25F, 0F, 1F, 0.3F,
                    Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.9F, alpha * 0.3F);
            // foam on the leading stretch
            Shapes.painted(pose, buffers, Shapes.FOAM,
                    Shapes.line(from.m_82549_(head.m_82546_(from).m_82490_(0.7)), head, 3), eye, null, 0.36F, 1F,
                    -age * 0.3F, 0F, 1F, 0.2F, 1F, 1F, 1F, alpha * 0.85F, alpha * 0.4F);
            return true;
        }
    }

    /** Sundering: the ground splits and boulders heave, or dust billows round. */
    public static final class Sundering implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) { return fx.kind() == Sfx.Kind.SLASH; }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SLASH: {
                    boolean vfx = EffekMarks.figure(fx, "fig_sundering_slash");
                    // The split is drawn one block below the origin.
                    Vec3 lip = at(fx).m_82492_(0, 1, 0);
                    // Pitch is passed as 0 so the split direction lies along the ground; spin is
                    // that direction's heading in degrees.
                    Vec3 dir = Shapes.along(fx.yaw(), 0F);
                    Vec3 side = dir.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                    float open = InkCover.ramp(t, 0, 0.3F);
                    float stay = t < 0.7F ? 1F : (1F - t) / 0.3F;
                    float spin = (float) Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_));
                    Vec3 c = lip.m_82520_(0, 0.04, 0);
                    // Crack decals lie one block to either side along the split, turned 90 from
                    // its heading and seeded by their own positions.
                    for (int k = -1; k <= 1; k += 2) {
                        Vec3 at = c.m_82549_(dir.m_82490_(k * 1.0));
                        GroundDecals.laid(pose, buffers, InkCover.CRACK_LINEAR, at, new Vec3(0, 1, 0),
                                1.2F + 0.4F * open, spin + 90F, 0.25F, 0.22F, 0.2F, stay,
                                GroundDecals.seedOf(at.f_82479_, at.f_82480_, at.f_82481_));
                    }
                    if (!vfx) {
                        // Unless EffekMarks drew the figure, a glowing strip spans half the radius
                        // to each side of the centre and widens as open rises.
                        Shapes.glowStrip(pose, buffers, Shapes.RAY_SMOOTH,
                                c.m_82546_(dir.m_82490_(fx.radius() * 0.5)),
                                c.m_82549_(dir.m_82490_(fx.radius() * 0.5)), eye, 0.08F + 0.14F * open, 2F,
                                -t * 3F, r, g, b, 0.9F * stay);
                    }
                    // boulders thrown up to either side
                    float arc = InkCover.ramp(t, 0, 0.6F);
                    float chunks = 1F - InkCover.ramp(t, 0.55F, 0.7F);
                    // One seed from the split centre fixes all four boulders' spread, reach,
                    // height, spin and size.
                    int seed = (int) GroundDecals.seedOf(c.f_82479_, c.f_82480_, c.f_82481_);
                    for (int i = 0; i < 4; i++) {
                        // Boulders alternate sides of the split, each within 1.5 along it and
                        // thrown 0.5 to 1.9 out.
                        int k = i % 2 == 0 ? 1 : -1;
                        double along = (Shapes.hash(seed, i) - 0.5) * 3.0;
                        double out = (0.5 + 1.4 * Shapes.hash(seed, i + 9)) * arc;
                        // Height 3.2·arc - 3.6·arc² peaks near arc 0.44 at about 0.71 times its
                        // factor, and by arc 1 it is -0.4, so the 0.1 floor lands them.
                        double up = (3.2 * arc - 3.6 * arc * arc) * (0.7 + 0.6 * Shapes.hash(seed, i + 19));
                        Vec3 p = c.m_82549_(dir.m_82490_(along)).m_82549_(side.m_82490_(k * out))
                                .m_82520_(0, Math.max(0.1, up), 0);
                        // Boulders are posed only while chunks is above 0.01, tumbling faster as t
                        // grows; the clod drop beside each is skipped when EffekMarks drew the
                        // figure.
                        if (chunks > 0.01F) {
                            Models.pose(pose, buffers, "boulder_mid", p, Shapes.hash(seed, i + 29) * 360F,
                                    t * 400F * k, t * 200F, 0.35F + 0.25F * Shapes.hash(seed, i + 39), r, g, b,
                                    chunks);
                        }
                        if (!vfx) {
                            InkCover.drop(pose, buffers, p.m_82549_(side.m_82490_(k * 0.3)), 0.07F, 0.2F, 0.17F,
                                    0.13F, chunks);
                        }
                    }
                    return true;
                }
                case SHOCKWAVE: {
                    Vec3 c = at(fx);
                    float heave = InkCover.ramp(t, 0, 0.5F);
                    float dust = 0.7F * (1F - InkCover.ramp(t, 0.4F, 1F));
                    for (int i = 0; i < 6; i++) {
                        // Six dust puffs sit 60 degrees apart, offset by 0.4 radians, and heave
                        // outward from 0.8 to 1.7 and upward from 0.3 to 0.7.
                        double a = i * Math.PI / 3.0 + 0.4;
                        Vec3 p = c.m_82520_(Math.cos(a) * (0.8 + 0.9 * heave), 0.3 + 0.4 * heave,
                                Math.sin(a) * (0.8 + 0.9 * heave));
                        InkCover.puff(pose, buffers, WarLooks.DUST, p, 0.45F + 0.4F * heave,
                                InkCover.played(t, Shapes.hash(i, 77), 6), i * 50F, 0.95F, 0.9F, 0.82F, dust);
                    }
                    return true;
                }
                // Any kind other than SLASH and SHOCKWAVE is left to the caller.
                default:
                    return false;
            }
        }
    }
}
