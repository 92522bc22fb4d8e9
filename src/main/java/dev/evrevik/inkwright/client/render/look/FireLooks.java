/*
 * Draws the fire and smoke figure looks, each a FigureLook whose draw first checks the effect's
 * Sfx.Kind, returns false untouched for kinds it does not handle and true once it has handled one.
 * Colour, centre and end point come from BookLooksA through the small helpers below, and the
 * geometry is built from Shapes, InkCover and GroundDecals calls placed by the effect radius and
 * the progress value t, which most looks turn into an alpha of (1 - t) so they fade out as t
 * reaches 1. BankedFire, Fireproof, Kiln and EmberLine also ask EffekMarks.figure for a named
 * effect and, when it answers true, skip their hand-built particles but still draw their shimmer,
 * shell or ground marks. No look keeps a mutable field; fixed salts passed to Shapes.hash together
 * with the particle index place the scattered pieces.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Fire and smoke figure looks. Each one draws only the effect kinds it
 * claims and returns false for the rest.
 */
public final class FireLooks {
    /**
     * Only holds the nested look classes and static helpers, so it is never instantiated.
     */
    private FireLooks() {
    }

    /**
     * These five helpers pass straight through to BookLooksA, so every look here reads colour,
     * centre and end point the same way that class does.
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

    private static Vec3 end(Sfx.Effect fx) {
        return BookLooksA.end(fx);
    }

    /**
     * Claims HAZE effects and, like the other looks that consult EffekMarks, answers ownDrawing
     * true for exactly the kind it draws.
     */
    public static final class BankedFire implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) {
                return false;
            }
            // A haze that is not standing is still claimed (true) but draws nothing at all, not
            // even the shimmer below.
            if (fx.standing() == 0) {
                return true;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // When the named effect is present, the ember loop and the dome are both skipped
            // through the !vfx checks; only the shimmer is drawn by hand.
            boolean vfx = EffekMarks.figure(fx, "fig_banked_fire_haze");
            // five swaying embers circling the centre, fading as t runs out;
            // skipped when the vfx effect draws them instead
            for (int i = 0; i < 5 && !vfx; i++) {
                // Five evenly spaced feet at 72 degrees apart, all turned together by t * 0.4
                // radians, so the ring rotates about 0.4 radians over a full life.
                double angle = i * Math.PI * 2.0 / 5.0 + t * 0.4;
                double out = fx.radius() * 0.45;
                Vec3 foot = c.m_82520_(Math.cos(angle) * out, 0.05, Math.sin(angle) * out);
                // Each ember leans up to 0.22 sideways, with the index added to the phase so
                // neighbours sway out of step.
                double lean = Math.sin(t * 3.0 + i) * 0.22;
                Shapes.string(pose, buffers, foot,
                        foot.m_82520_(lean, 0.9 + Shapes.hash(410, i) * 0.5, lean * 0.5),
                        eye, 0.05f, r, g, b, (1f - t) * 0.35f);
            }
            if (!vfx) {
                Shapes.dome(pose, buffers, c, fx.radius() * 0.5f, 0.25f, r, g, b, (1f - t) * 0.22f);
            }
            // The shimmer sits just above the centre and is drawn whether or not the vfx effect is
            // present.
            Shapes.shimmer(pose, c.m_82520_(0, 0.05, 0), eye, 1.1f, fx.radius() * 0.45f, 0.04f,
                    Shapes.envelope(t, 0.15f, 0.3f));
            return true;
        }
    }

    /**
     * Handles two kinds: ARC gives a taut line with hanging strands, FLAME a blink and plume; any
     * other kind falls through to false.
     */
    public static final class DrawAir implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                // the line pulled taut, with strands hanging down onto it
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                for (int i = 0; i < 6; i++) {
                    double side = (Shapes.hash(411, i) - 0.5) * 2.4;
                    // Strand feet sit at fractions 0.15, 0.28, 0.41, 0.54, 0.67 and 0.80 of the
                    // way from start to end, so none lands on either endpoint.
                    Vec3 out = from.m_82549_(to.m_82546_(from).m_82490_(0.15 + i * 0.13));
                    Shapes.string(pose, buffers,
                            out.m_82520_(side, 0.7 + Shapes.hash(412, i), side * 0.6),
                            out, eye, 0.049f, r, g, b, (1f - t) * 0.75f);
                }
                // The main line is drawn last with a lower alpha (0.5) than the strands (0.75), so
                // the strands read as the stronger marks.
                Shapes.string(pose, buffers, from, to, eye, 0.05f, r, g, b, (1f - t) * 0.5f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.FLAME) {
                // a white blink and a plume in the effect's colour
                Vec3 c = at(fx);
                // The flare is white regardless of the effect colour; only the plume uses r, g, b.
                Shapes.flare(pose, buffers, c, fx.radius() * 0.9f, t * 2f, 1f, 1f, 1f, (1f - t) * 0.9f);
                Shapes.plume(pose, buffers, c, eye, fx.radius() * 1.4f, 0.09f, 0, 0, r, g, b, (1f - t) * 0.6f);
                return true;
            }
            return false;
        }
    }

    /**
     * Claims both FROST and SMOKE and draws the same steam ring for either.
     */
    public static final class Quench implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FROST && fx.kind() != Sfx.Kind.SMOKE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // steam puffs spreading outward and rising as they shrink
            int puffs = 12;
            for (int i = 0; i < puffs; i++) {
                double angle = i * Math.PI * 2.0 / puffs;
                // Puffs start at 0.3 of the radius and reach 1.8 of it at t = 1, rising from 0.12
                // to 0.32 while their size falls from 0.16 to zero.
                double out = fx.radius() * (0.3 + t * 1.5);
                Vec3 tip = c.m_82520_(Math.cos(angle) * out, 0.12 + t * 0.2, Math.sin(angle) * out);
                Shapes.bead(pose, buffers, tip, 0.16f * (1f - t), r, g, b, (1f - t) * 0.7f);
            }
            // The hoop grows from 0.4 to 1.6 of the radius over the life, just inside the
            // outermost puffs.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.1, 0), fx.radius() * (0.4f + t * 1.2f),
                    r, g, b, (1f - t) * 0.5f);
            return true;
        }
    }

    /**
     * Claims SMOKE and HAZE and draws the same falling ash for both.
     */
    public static final class Ashfall implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SMOKE && fx.kind() != Sfx.Kind.HAZE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // flakes falling from above and settling into the ground
            for (int i = 0; i < 14; i++) {
                double angle = Shapes.hash(413, i) * Math.PI * 2;
                double out = fx.radius() * Shapes.hash(414, i + 40);
                // The fall is capped at 1.6, reached when t * 1.4 hits 1, that is at t of about
                // 0.71; after that the flakes rest at the centre's height and only fade.
                double drop = 1.6 * Math.min(1f, t * 1.4f);
                // Flakes start 1.6 above the centre, so with the cap above they end level with it
                // rather than below.
                Vec3 flake = c.m_82520_(Math.cos(angle) * out, 1.6 - drop, Math.sin(angle) * out);
                Shapes.bead(pose, buffers, flake, 0.09f, r, g, b, (1f - t) * 0.8f);
            }
            Shapes.dome(pose, buffers, c, fx.radius() * 0.8f, 0.12f, r, g, b, (1f - t) * 0.3f);
            return true;
        }
    }

    /**
     * Claims FLAME and BURST alike and draws one flare with a ring of six sparks.
     */
    public static final class ForgeHand implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FLAME && fx.kind() != Sfx.Kind.BURST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // a forge hammer's rhythm banked into the fire: three strikes
            float beat = t < 0.33f ? 1f : (t < 0.66f ? 0.6f : 0.3f);
            // The flare shrinks from 1.2 to 0.6 of the radius as t goes from 0 to 1.
            Shapes.flare(pose, buffers, c, fx.radius() * (1.2f - t * 0.6f), t * 3f,
                    r, g, b, beat * 0.9f);
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3.0 + t * 2.0;
                // Sparks circle at a fixed 0.35 from the centre, stepping 0.05 higher per index so
                // the six form a low spiral, and the ring turns 2 radians over the life.
                Vec3 spark = c.m_82520_(Math.cos(angle) * 0.35, 0.05 * i, Math.sin(angle) * 0.35);
                Shapes.spark(pose, buffers, spark, 0.07f, (float) angle, r, g, b, beat * 0.7f);
            }
            return true;
        }
    }

    /**
     * Claims BURST only.
     */
    public static final class Cinder implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // cinders thrown out and falling, each its own small arc
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0;
                // Each cinder travels out to 1.6 radii by t = 1 and drops by 0.22 times the square
                // of that distance, giving a parabola: with radius 2 and t = 0.5, out is 1.6, fall
                // is about 0.56 and the tip sits near 0.34 above the centre.
                double out = fx.radius() * t * 1.6;
                double fall = out * out * 0.22;
                Vec3 tip = c.m_82520_(Math.cos(angle) * out,
                        0.9 - fall, Math.sin(angle) * out);
                // A line from the centre to each tip plus a bead on the tip, so each cinder shows
                // its trail.
                Shapes.string(pose, buffers, c, tip, eye, 0.035f, r, g, b, (1f - t) * 0.7f);
                Shapes.bead(pose, buffers, tip, 0.12f, r, g, b, (1f - t) * 0.9f);
            }
            return true;
        }
    }

    /**
     * Claims ARC and draws a burning fuse that runs from the start point toward the end.
     */
    public static final class SlowMatch implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            // The head reaches the end when t * 1.3 hits 1, about t = 0.77, and then stays there
            // for the rest of the life.
            Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1f, t * 1.3f)));
            // The burnt trail keeps a fixed alpha of 0.55 instead of fading with t.
            Shapes.string(pose, buffers, from, head, eye, 0.03f, r, g, b, 0.55f);
            // The head flare uses a fixed warm colour, not the effect colour.
            Shapes.flare(pose, buffers, head, 0.22f, t * 6f, 1f, 0.9f, 0.6f, 0.95f);
            for (int i = 0; i < 3; i++) {
                Shapes.spark(pose, buffers, head.m_82520_(0, 0.1 + i * 0.12, 0), 0.05f,
                        t * 4f + i, r, g, b, (1f - t) * 0.6f);
            }
            return true;
        }
    }

    /**
     * Claims HAZE and draws a shell around the centre plus sparks climbing over it.
     */
    public static final class Fireproof implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) {
                return false;
            }
            boolean vfx = EffekMarks.figure(fx, "fig_fireproof_haze");
            Vec3 c = at(fx);
            // The shell is drawn before the vfx check takes effect, so it appears whether or not
            // the named effect is present.
            Shells.dome(fx, "sheen", "fig_fireproof_sheen_haze", c, Sfx.UP, 0.62f, 1.05f);
            // Fades in over the first eighth of the life and out over the last 40 percent: t =
            // 0.05 gives 0.4, t = 0.3 gives 1, t = 0.8 gives (0.2 / 0.4) = 0.5.
            float alpha = Math.min(1f, t * 8f) * (t < 0.6f ? 1f : (1f - t) / 0.4f);
            // Converts progress back to elapsed ticks; the Math.max keeps a zero tick count from
            // collapsing every spark onto the same phase.
            float ticks = t * Math.max(1, fx.ticks());
            for (int i = 0; i < 6 && !vfx; i++) {
                // Each spark loops every 16 ticks, its phase offset by its own hash so the six do
                // not move together.
                double f = (ticks / 16.0 + Shapes.hash(943, i)) % 1.0;
                double angle = 2 * Math.PI * (i + Shapes.hash(944, i)) / 6;
                // Latitude runs from 60 degrees down to -50 degrees as f goes 0 to 1.
                double lat = Math.toRadians(60 - f * 110);
                // Below the equator the path bulges outward: at -50 degrees the extra is sin(50
                // degrees) * 0.35, about 0.27, so out is about 0.93 against 0.66 above the
                // equator.
                double out = 0.66 + Math.max(0, -Math.sin(lat)) * 0.35;
                Vec3 p = c.m_82520_(Math.cos(angle) * Math.cos(lat) * out,
                        Math.sin(lat) * 1.1,
                        Math.sin(angle) * Math.cos(lat) * out);
                // sin(f * pi) makes each spark invisible at the start and end of its loop and
                // brightest halfway round.
                Shapes.spark(pose, buffers, p, 0.08f, (float) Math.toDegrees(angle),
                        1f, 0.62f, 0.25f, alpha * (float) Math.sin(f * Math.PI));
            }
            return true;
        }
    }

    /**
     * Claims FLAME and BURST and draws a five-ray fan with a flare at its root.
     */
    public static final class Bellows implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FLAME && fx.kind() != Sfx.Kind.BURST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // air fanned outward in a forward wedge, then the fire
            Shapes.fan(pose, buffers, c, new Vec3(1, 0, 0), eye,
                    5, 70f, fx.radius() * 1.6f, 0.05f, r, g, b, (1f - t) * 0.85f);
            Shapes.flare(pose, buffers, c, fx.radius() * 0.8f, t * 4f, r, g, b, (1f - t) * 0.7f);
            return true;
        }
    }

    /**
     * Claims FLAME only; the five posts, their height and the hoop use fixed sizes and do not
     * scale with the radius.
     */
    public static final class Smoulder implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FLAME) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 5; i++) {
                double angle = i * Math.PI * 2.0 / 5.0;
                Vec3 foot = c.m_82520_(Math.cos(angle) * 0.22, 0, Math.sin(angle) * 0.22);
                Shapes.string(pose, buffers, foot, foot.m_82520_(0, 0.34, 0), eye, 0.05f,
                        r, g, b, (1f - t) * 0.8f);
            }
            // The hoop sits at 0.36, just above the 0.34 tops of the posts, capping them.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.36, 0), 0.32f, r, g, b, (1f - t) * 0.6f);
            return true;
        }
    }

    /**
     * Claims ARC and draws a scorched trail with a bright crossbar moving along it.
     */
    public static final class Char implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            // The head reaches the end when t * 1.2 hits 1, about t = 0.83.
            double along = Math.min(1f, t * 1.2f);
            Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(along));
            // The trail uses half the effect colour at a fixed alpha of 0.8, so it stays dark and
            // does not fade.
            Shapes.string(pose, buffers, from, head, eye, 0.07f, r * 0.5f, g * 0.5f, b * 0.5f, 0.8f);
            // A horizontal direction square to the line, 0.55 long, so the crossbar spans 1.1
            // centred on the head.
            Vec3 across = to.m_82546_(from).m_82541_().m_82537_(new Vec3(0, 1, 0)).m_82490_(0.55);
            Shapes.string(pose, buffers, head.m_82546_(across), head.m_82549_(across),
                    eye, 0.05f, 1f, 0.55f, 0.2f, (1f - t) * 0.9f);
            return true;
        }
    }

    /**
     * HAZE draws air being pulled in, BURST draws it being pushed out; any other kind is refused.
     */
    public static final class Backdraught implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE && fx.kind() != Sfx.Kind.BURST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            boolean drawingIn = fx.kind() == Sfx.Kind.HAZE;
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0;
                // Drawing in, each stroke runs from a point that closes on the centre to the fixed
                // rim; pushing out, the stroke is a 0.35-radius segment whose inner end moves from
                // the centre to the rim.
                double near = drawingIn ? fx.radius() * (1.0 - t) : fx.radius() * t;
                double far = drawingIn ? fx.radius() : fx.radius() * (t + 0.35);
                Vec3 a = c.m_82520_(Math.cos(angle) * near, 0.5, Math.sin(angle) * near);
                Vec3 z = c.m_82520_(Math.cos(angle) * far, 0.5, Math.sin(angle) * far);
                // Inward strokes are fainter (0.55) than outward ones (0.95).
                Shapes.string(pose, buffers, a, z, eye, 0.063f, r, g, b,
                        (1f - t) * (drawingIn ? 0.55f : 0.95f));
            }
            return true;
        }
    }

    /**
     * Claims FROST only: seven shards at 0.6 of the radius inside a hoop at 0.9 of it.
     */
    public static final class ColdForge implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FROST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // a ring of upright shards with a hoop at their feet
            for (int i = 0; i < 7; i++) {
                double angle = i * Math.PI * 2.0 / 7.0;
                Vec3 foot = c.m_82520_(Math.cos(angle) * fx.radius() * 0.6, 0.05,
                        Math.sin(angle) * fx.radius() * 0.6);
                Shapes.shard(pose, buffers, foot, foot.m_82520_(0, 0.45, 0), eye, 0.05f,
                        r, g, b, (1f - t) * 0.75f);
            }
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.06, 0), fx.radius() * 0.9f, r, g, b,
                    (1f - t) * 0.5f);
            return true;
        }
    }

    /**
     * Claims FLAME only; the ring has a fixed 0.5 radius and turns 1.2 radians over the life.
     */
    public static final class Firewalk implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FLAME) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // a slowly turning ring of little flames at the feet
            for (int i = 0; i < 9; i++) {
                double angle = i * Math.PI * 2.0 / 9.0 + t * 1.2;
                Vec3 foot = c.m_82520_(Math.cos(angle) * 0.5, 0, Math.sin(angle) * 0.5);
                Shapes.string(pose, buffers, foot,
                        foot.m_82520_(0, 1.5 + Shapes.hash(415, i) * 0.4, 0), eye, 0.04f,
                        r, g, b, (1f - t) * 0.8f);
            }
            return true;
        }
    }

    /**
     * Claims HAZE and draws either the kiln prop or a fallback dome with circling bead rings.
     */
    public static final class Kiln implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) {
                return false;
            }
            boolean vfx = EffekMarks.figure(fx, "fig_kiln_haze");
            // The prop path ignores the colour and dome below entirely.
            if (Props.get("kiln") != null) {
                // with the kiln prop available, a standing effect draws the
                // prop; otherwise only a heat shimmer is left
                if (fx.standing() != 0) {
                    // The result of CraftProps.kiln is returned as is, so this look answers false
                    // whenever that call does.
                    return CraftProps.kiln(pose, buffers, fx, t, eye, vfx);
                }
                Shapes.shimmer(pose, at(fx).m_82520_(0, 0.6, 0), eye, 2f, fx.radius() * 0.4f, 0.1f,
                        Shapes.envelope(t, 0.1f, 0.3f));
                return true;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // a heat dome with three circling rings of beads inside
            if (!vfx) {
                Shapes.dome(pose, buffers, c, fx.radius() * 0.9f, fx.radius() * 0.7f,
                        r, g, b, (1f - t) * 0.4f);
            }
            // Three rings spaced a third of a turn apart, their centres circling 0.4 radii out and
            // turning 1.6 radians over the life; the !vfx check skips them all when the named
            // effect is present.
            for (int loop = 0; loop < 3 && !vfx; loop++) {
                double base = loop * Math.PI * 2 / 3 + t * 1.6;
                List<Vec3> ring = Shapes.crescent(
                        c.m_82520_(Math.cos(base) * fx.radius() * 0.4, 0.6,
                                Math.sin(base) * fx.radius() * 0.4),
                        0.42f, 0f, 360f, 10);
                Shapes.beads(pose, buffers, ring, 0.07f, r, g, b, (1f - t) * 0.7f);
            }
            // The shimmer is drawn on both the vfx and hand-drawn paths.
            Shapes.shimmer(pose, c.m_82520_(0, fx.radius() * 0.35, 0), eye, 1.8f,
                    fx.radius() * 0.5f, 0.1f, Shapes.envelope(t, 0.1f, 0.3f));
            return true;
        }
    }

    /**
     * Claims BURST only and delays its flares to the last 88 percent of the life.
     */
    public static final class Flashover implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // nothing for a short moment, then scattered flares that fade
            if (t < 0.12f) {
                // Answers true during the pause so the burst stays claimed while nothing is shown.
                return true;
            }
            // Rescales the remaining life to 0..1: t = 0.56 gives (0.44 / 0.88) = 0.5.
            float after = (t - 0.12f) / 0.88f;
            for (int i = 0; i < 16; i++) {
                double angle = Shapes.hash(416, i) * Math.PI * 2;
                // Each flare sits between 0.3 and 1 radius from the centre and up to 1.2 above it,
                // chosen per index by the hashes.
                double out = fx.radius() * (0.3 + Shapes.hash(417, i) * 0.7);
                Vec3 point = c.m_82520_(Math.cos(angle) * out, Shapes.hash(418, i) * 1.2,
                        Math.sin(angle) * out);
                Shapes.flare(pose, buffers, point, 0.5f, after * 3f, 1f, 0.95f, 0.8f,
                        (1f - after) * 0.95f);
            }
            return true;
        }
    }

    /**
     * Claims ARC and lays a scorched line of ground marks with side rails and rising sparks.
     */
    public static final class EmberLine implements FigureLook {
        // Share of the effect's life spent laying the line when it stands.
        private static final float FORMED = 0.3f;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // For an arc, the held point grows with how long it has stood, reaching FORMED after
            // 10: stood = 5 gives 0.3 * 0.5 = 0.15; other kinds defer to FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.ARC
                    ? FORMED * Math.min(1f, stood / 10f)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            boolean vfx = EffekMarks.figure(fx, "fig_ember_line_arc");
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // A standing arc is laid out over the first FORMED share of the life and then held; a
            // plain one is laid in the first quarter and fades as 1 - t.
            boolean keyed = fx.standing() != 0;
            // For example a standing arc at t = 0.15 has run = 0.15 / 0.3 = 0.5, half the line
            // laid.
            float run = keyed ? Math.min(1f, t / FORMED) : Math.min(1f, t * 4f);
            float alpha = keyed ? FigureLook.held(t, FORMED) : 1f - t;
            Vec3 floor = new Vec3(0, -0.18, 0); // lowers the line onto the ground
            Vec3 from = at(fx).m_82549_(floor);
            Vec3 span = end(fx).m_82549_(floor).m_82546_(from);
            double length = span.m_82553_();
            // Stops before the division by length below, and skips all drawing once the line is
            // practically invisible.
            if (length < 0.001 || alpha <= 0.003f) {
                return true;
            }
            Vec3 along = span.m_82490_(1.0 / length);
            Vec3 to = from.m_82549_(span.m_82490_(run));
            Vec3 across = along.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.48);
            float clock = RoadLooks.Ferry.Clock.now();
            float spin = (float) Math.toDegrees(Math.atan2(along.f_82481_, along.f_82479_));
            // Stamps start half a block in and step one block at a time up to the laid length:
            // length 3 with run 1 gives stamps at 0.5, 1.5 and 2.5.
            for (double s = 0.5; s <= length * run; s += 1.0) {
                Vec3 c = from.m_82549_(along.m_82490_(s)); // one scorch stamp per block along the line
                // The seed comes from the stamp position, so the art, the turn and the heat phase
                // stay tied to each spot as the line grows.
                long seed = GroundDecals.seedOf(c.f_82479_, c.f_82480_, c.f_82481_);
                ResourceLocation art = GroundDecals.pick(GroundDecals.SCORCH_RIM, seed);
                float turn = spin + 90f * (seed & 3L); // quarter turn picked by the position seed
                GroundDecals.lay(pose, buffers, art, c, 0.6f, turn, 1f, 1f, 1f, alpha * 0.9f);
                // Heat pulses between 0.5 and 1, with the low six bits of the seed offsetting each
                // stamp's phase.
                float heat = 0.75f + 0.25f * (float) Math.sin(clock * 0.35f + (seed & 63L));
                GroundDecals.glow(pose, buffers, art, 0f, 1f, 0f, 1f, c.m_82520_(0, 0.01, 0),
                        GroundDecals.UP, 0.6f, turn, 1f, 0.45f, 0.12f, alpha * heat * 0.8f);
                for (int k = 0; k < 2 && !vfx; k++) {
                    // Each spark climbs 0.9 over one cycle of its life value and fades as it goes,
                    // two per stamp offset sideways by their own hashes.
                    float life = (clock * 0.04f + GroundDecals.hash(seed, 20 + k)) % 1f;
                    Vec3 spark = c.m_82549_(across.m_82490_((GroundDecals.hash(seed, 30 + k) - 0.5f) * 1.2f))
                            .m_82520_(0, 0.1 + life * 0.9, 0);
                    Shapes.flare(pose, buffers, spark, 0.12f, life * 180f, 1f, 0.6f, 0.2f, alpha * (1f - life));
                }
            }
            // With the named effect present, the stamps and glow above are kept but the rails are
            // left out.
            if (vfx) {
                return true;
            }
            // A rail either side of the line, with a bright edge along its top.
            Vec3 rail = new Vec3(0, 0.06, 0);
            Vec3 top = new Vec3(0, 0.13, 0);
            // Thick bars 0.48 to either side of the centre line, each with a thin pale line above
            // it as the bright edge.
            Shapes.bar(pose, buffers, from.m_82549_(across).m_82549_(rail),
                    to.m_82549_(across).m_82549_(rail), eye, 0.04f, r, g, b, alpha * 0.95f);
            Shapes.bar(pose, buffers, from.m_82546_(across).m_82549_(rail),
                    to.m_82546_(across).m_82549_(rail), eye, 0.04f, r, g, b, alpha * 0.95f);
            Shapes.string(pose, buffers, from.m_82549_(across).m_82549_(top),
                    to.m_82549_(across).m_82549_(top), eye, 0.02f, 1f, 0.9f, 0.7f, alpha * 0.8f);
            Shapes.string(pose, buffers, from.m_82546_(across).m_82549_(top),
                    to.m_82546_(across).m_82549_(top), eye, 0.02f, 1f, 0.9f, 0.7f, alpha * 0.8f);
            return true;
        }
    }

    /**
     * Claims SHOCKWAVE, SMOKE and HAZE; only the latter two draw.
     */
    public static final class LowSmoke implements FigureLook {
        // Shockwaves are claimed here but draw nothing.
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                return true;
            }
            if (fx.kind() != Sfx.Kind.SMOKE && fx.kind() != Sfx.Kind.HAZE) {
                return false;
            }
            // Pale blue-grey smoke, fading in and out over the effect's life.
            float gr = 0.75f, gg = 0.94f, gb = 1f;
            // The two ramps multiply, so the smoke rises over the first tenth and falls away over
            // the last 30 percent.
            float fade = InkCover.ramp(t, 0f, 0.1f) * (1f - InkCover.ramp(t, 0.7f, 1f));
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.HAZE) {
                // A low smoke front spreading outward from the centre.
                Vec3 floor = c.m_82492_(0, 0.3, 0);
                // The front is the radius times (0.25 + 0.75 * ramp): a ramp of 0 gives a quarter
                // radius, a ramp of 1 the full radius.
                float front = fx.radius() * (0.25f + 0.75f * InkCover.ramp(t, 0f, 0.7f));
                InkCover.disc(pose, buffers, floor, front, 0.4f, 0.39f, 0.37f, 0.25f * fade);
                for (int i = 0; i < 22; i++) {
                    // Twenty-two puffs around the front, each nudged off even spacing by its hash,
                    // sitting between 0.85 and 1.05 of the front.
                    double angle = Math.PI * 2 * (i + Shapes.hash(419, i) * 0.6) / 22;
                    double out = front * (0.85 + 0.2 * Shapes.hash(420, i));
                    Vec3 roll = floor.m_82520_(Math.cos(angle) * out,
                            0.22 + Shapes.hash(421, i) * 0.14,
                            Math.sin(angle) * out);
                    InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, roll,
                            0.55f + 0.5f * t, InkCover.played(t, Shapes.hash(422, i + 40), 16, 48),
                            i * 33f, gr, gg, gb, 0.8f * fade);
                }
                return true;
            }
            // Five puffs drifting outward in a ring, alternating heights.
            for (int i = 0; i < 5; i++) {
                // fx.roll() turns the whole ring, so separate effects need not line up.
                double angle = Math.PI * 2 * i / 5 + fx.roll();
                double out = fx.radius() * (0.10 + 0.5 * InkCover.ramp(t, 0f, 0.8f));
                Vec3 roll = c.m_82520_(Math.cos(angle) * out,
                        0.1 + i % 2 * 0.12,
                        Math.sin(angle) * out);
                InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, roll,
                        0.50f + 0.4f * t, InkCover.played(t, Shapes.hash(423, i + 40), 12, 48),
                        i * 72f, gr, gg, gb, 0.8f * fade);
            }
            return true;
        }
    }

    /**
     * Claims SHOCKWAVE and BURST and draws eight marks, 0.7 above the centre, that a highlight
     * steps around.
     */
    public static final class Tempering implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE && fx.kind() != Sfx.Kind.BURST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // eight waypoints around a ring; a bright one walks them in time
            Vec3 c = at(fx).m_82520_(0, 0.7, 0);
            // The lit mark moves one step per eighth of the life: t = 0.5 gives mark 4, and the
            // modulo turns t = 1 back to mark 0.
            int lit = (int) (t * 8f) % 8;
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0;
                Vec3 mark = c.m_82520_(Math.cos(angle) * 0.6, 0, Math.sin(angle) * 0.6);
                boolean now = i == lit;
                Shapes.bead(pose, buffers, mark, now ? 0.13f : 0.07f, r, g, b,
                        (1f - t) * (now ? 1f : 0.35f));
            }
            Shapes.flare(pose, buffers, c, 0.3f, t * 2f, r, g, b, (1f - t) * 0.6f);
            return true;
        }
    }

    /**
     * Claims BURST only.
     */
    public static final class Wildfire implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // scattered pairs of ignitions that leap and go, chance-placed
            for (int i = 0; i < 7; i++) {
                double a1 = Shapes.hash(422, i) * Math.PI * 2;
                // The second point of each pair lies 0.7 rad plus up to a further 1.1 rad (scaled
                // by the hash) round from the first, so each leap crosses part of the circle.
                double a2 = a1 + 0.7 + Shapes.hash(423, i) * 1.1;
                double r1 = fx.radius() * (0.3 + Shapes.hash(424, i) * 0.7);
                double r2 = fx.radius() * (0.3 + Shapes.hash(425, i) * 0.7);
                Vec3 from = c.m_82520_(Math.cos(a1) * r1, 0.1, Math.sin(a1) * r1);
                Vec3 to = c.m_82520_(Math.cos(a2) * r2, 0.1, Math.sin(a2) * r2);
                // The midpoint of the pair, raised 0.8, so the two strings form a peaked hop from
                // one point to the other.
                Vec3 over = from.m_82549_(to).m_82490_(0.5).m_82520_(0, 0.8, 0);
                Shapes.string(pose, buffers, from, over, eye, 0.035f, r, g, b, (1f - t) * 0.8f);
                Shapes.string(pose, buffers, over, to, eye, 0.035f, r, g, b, (1f - t) * 0.8f);
                // The flare marks where each leap lands, at the second point only.
                Shapes.flare(pose, buffers, to, 0.24f, t * 3f, r, g, b, (1f - t) * 0.9f);
            }
            return true;
        }
    }
}
