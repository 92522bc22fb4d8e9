/*
 * Supplies figure looks for one group of spells: each nested class implements FigureLook and turns
 * an effect plus its progress t into strings, beads, hoops, decals and sprites through the Shapes,
 * InkCover and GroundDecals helpers. draw returns true when the look handled the effect's kind and
 * false to leave that kind to the caller. ownDrawing reports the kinds a look claims as its own,
 * and standing overrides map a value s for chosen kinds, falling back to FigureLook.heldAt
 * otherwise. Colours and the start and end points come from BookLooksA through the private
 * forwarding helpers, and some looks first ask EffekMarks.figure for a named particle figure and
 * skip their own geometry when it succeeds.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

public final class WaveLooksA {
    /**
     * Holds only static helpers and nested look types, so it is never instantiated.
     */
    private WaveLooksA() {}

    /**
     * These helpers forward to BookLooksA, so every look here reads colour and positions the same
     * way as the looks defined there.
     */
    private static float red(Sfx.Effect fx) { return BookLooksA.red(fx); }

    private static float green(Sfx.Effect fx) { return BookLooksA.green(fx); }

    private static float blue(Sfx.Effect fx) { return BookLooksA.blue(fx); }

    private static net.minecraft.world.phys.Vec3 at(Sfx.Effect fx) {
        return BookLooksA.at(fx);
    }

    private static net.minecraft.world.phys.Vec3 end(Sfx.Effect fx) {
        return BookLooksA.end(fx);
    }

    public static final class LongFurrow implements FigureLook {
        /**
         * Share of t at which a standing furrow reaches full length, and also the ceiling of the
         * standing value for ARC.
         */
        private static final float FORMED = 0.5f;

        @Override
        public float standing(Sfx.Effect fx, float s) {
            if (fx.kind() == Sfx.Kind.ARC)
                return FORMED * Math.min(1f, s / Math.max(1f, fx.radius()));
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Claims exactly the two kinds that draw handles, ARC and FRACTURE.
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.FRACTURE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // FRACTURE lays a single wet decal that fades in and out; the particle figure is
            // requested but its result does not change what is drawn.
            if (fx.kind() == Sfx.Kind.FRACTURE) {
                EffekMarks.figure(fx, "fig_long_furrow_fracture");
                net.minecraft.world.phys.Vec3 c = at(fx).m_82492_(0, 0.45, 0);
                // Fades in over the first tenth of t, holds, then fades out linearly over the last
                // quarter; t 0.05 gives 0.5, t 0.5 gives 1, t 0.875 gives 0.5 and t 1 gives 0.
                float fade = t < 0.75f ? Math.min(1f, t * 10f) : (1f - t) / 0.25f;
                // Both the decal choice and its rotation come from a seed of the decal position,
                // so the same spot keeps the same decal and angle from frame to frame.
                GroundDecals.lay(pose, buffers, GroundDecals.pick(GroundDecals.WET,
                                GroundDecals.seedOf(c.f_82479_, c.f_82480_, c.f_82481_)),
                        c, 0.62f, GroundDecals.hash(GroundDecals.seedOf(c.f_82479_, c.f_82480_, c.f_82481_), 9) * 360f,
                        1f, 1f, 1f, 0.85f * fade);
                // Returning true tells the caller this kind is handled here.
                return true;
            }
            // Only ARC continues past this point; every other kind is left to the caller.
            if (fx.kind() != Sfx.Kind.ARC) return false;
            // The particle figure result is kept because the wet decals are laid either way; only
            // the line geometry below is skipped when it succeeds.
            boolean vfx = EffekMarks.figure(fx, "fig_long_furrow_arc");
            net.minecraft.world.phys.Vec3 from = at(fx), to = end(fx);
            net.minecraft.world.phys.Vec3 span = to.m_82546_(from);
            double length = span.m_82553_();
            // A zero-length arc has no direction, so the method stops before the division that
            // normalizes span and still reports the effect as handled.
            if (length < 0.001) return true;
            net.minecraft.world.phys.Vec3 along = span.m_82490_(1.0 / length);
            net.minecraft.world.phys.Vec3 side = along.m_82537_(new net.minecraft.world.phys.Vec3(0, 1, 0)).m_82541_();
            // A nonzero standing value switches to the held mode: the furrow grows to full length
            // by t = FORMED and keeps FigureLook.held alpha. Otherwise it grows 1.3 times as fast
            // and fades as 1 - t; for example t 0.5 gives run 0.65 and alpha 0.5, while held mode
            // at t 0.25 gives run 0.5.
            boolean keyed = fx.standing() != 0;
            float run = keyed ? Math.min(1f, t / FORMED) : Math.min(1f, t * 1.3f);
            float alpha = keyed ? FigureLook.held(t, FORMED) : 1f - t;
            // Wet decals are laid along the furrow up to the current head.
            net.minecraft.world.phys.Vec3 floor = new net.minecraft.world.phys.Vec3(0, -0.02, 0);
            net.minecraft.world.phys.Vec3 head = from.m_82549_(span.m_82490_(run));
            // Steps 0.6 apart from the start up to the grown length; s = 0 is always included, so
            // one decal appears even when run is 0. A length of 3 with run 0.5 lays decals at 0,
            // 0.6 and 1.2.
            for (double s = 0; s <= length * run; s += 0.6) {
                net.minecraft.world.phys.Vec3 c = from.m_82549_(along.m_82490_(s)).m_82549_(floor);
                // Seeding from the decal position keeps each decal stable across frames; the
                // rotation follows the furrow heading from atan2 of the z and x parts, plus 90
                // degrees when the seed is odd, so neighbouring decals vary.
                long seed = GroundDecals.seedOf(c.f_82479_, c.f_82480_, c.f_82481_);
                GroundDecals.lay(pose, buffers, GroundDecals.pick(GroundDecals.WET, seed), c, 0.6f,
                        (float) Math.toDegrees(Math.atan2(along.f_82481_, along.f_82479_))
                                + 90f * (seed & 1), 1f, 1f, 1f, 0.8f * alpha);
            }
            // With a particle figure in place, only the decals are drawn.
            if (vfx) return true;
            // Two ridge lines, then the plough head with flying clods while it still moves.
            net.minecraft.world.phys.Vec3 ridge = side.m_82490_(0.42);
            net.minecraft.world.phys.Vec3 lift = new net.minecraft.world.phys.Vec3(0, 0.08, 0);
            Shapes.string(pose, buffers, from.m_82549_(ridge).m_82549_(lift),
                    head.m_82549_(ridge).m_82549_(lift), eye, 0.06f, r, g, b, alpha * 0.75f);
            Shapes.string(pose, buffers, from.m_82546_(ridge).m_82549_(lift),
                    head.m_82546_(ridge).m_82549_(lift), eye, 0.06f, r, g, b, alpha * 0.75f);
            // The plough head, flare and clods show while the head still advances in held mode, or
            // for the whole life otherwise, where go fades them as 1 - t.
            if (run < 1f || !keyed) {
                float go = keyed ? 1f : 1f - t;
                Shapes.shard(pose, buffers, head.m_82520_(0, 0.55, 0).m_82546_(along.m_82490_(0.35)),
                        head.m_82549_(along.m_82490_(0.2)), eye, 0.05f, r, g, b, go);
                Shapes.flare(pose, buffers, head.m_82520_(0, 0.05, 0), 0.35f,
                        RoadLooks.Ferry.Clock.now() * 20f, 1f, 0.95f, 0.85f, 0.6f * go);
                // The clod cycle and flare spin follow the shared RoadLooks clock rather than t,
                // so they keep moving even while a held furrow stands still.
                float clock = RoadLooks.Ferry.Clock.now();
                for (int k = 0; k < 4; k++) {
                    // Four clods are staggered by a quarter cycle each. Over one phase a clod
                    // moves from 0.2 to 0.7 out to one side, rises on a sine arc that peaks 0.35
                    // higher at phase 0.5, drifts 0.3 back along the furrow and fades as 1 -
                    // phase. Even k go to one side and odd k to the other.
                    float phase = (clock * 0.25f + k * 0.25f) % 1f;
                    double out = (k & 1) == 0 ? 1.0 : -1.0;
                    net.minecraft.world.phys.Vec3 clod = head.m_82549_(side.m_82490_(out * (0.2 + phase * 0.5)))
                            .m_82520_(0, 0.05 + Math.sin(phase * Math.PI) * 0.35, 0)
                            .m_82546_(along.m_82490_(phase * 0.3));
                    // Clods use the effect colour darkened to 45 percent.
                    InkCover.drop(pose, buffers, clod, 0.07f, r * 0.45f, g * 0.45f, b * 0.45f,
                            go * (1f - phase));
                }
            }
            return true;
        }
    }

    public static final class StandingHay implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // SLASH and SHOCKWAVE get their own shapes; every other kind returns false for the
            // caller.
            switch (fx.kind()) {
                case SLASH -> {
                    net.minecraft.world.phys.Vec3 c = at(fx);
                    // Five strands run from a ring of radius 0.25 around the point to one apex 0.7
                    // above it, 72 degrees apart, fading as 1 - t.
                    for (int i = 0; i < 5; i++) {
                        double angle = i * Math.PI * 2 / 5;
                        net.minecraft.world.phys.Vec3 foot =
                                c.m_82520_(Math.cos(angle) * 0.25, 0, Math.sin(angle) * 0.25);
                        Shapes.string(pose, buffers, foot, c.m_82520_(0, 0.7, 0), eye, 0.035f,
                                r, g, b, (1f - t) * 0.9f);
                    }
                    return true;
                }
                case SHOCKWAVE -> {
                    // An arc of 60 degrees, drawn as 8 beads at half the radius, sweeps one full
                    // turn over the life; at t 0.5 it covers 180 to 240 degrees.
                    float sweep = t * 360f;
                    Shapes.beads(pose, buffers,
                            Shapes.crescent(at(fx).m_82520_(0, 0.4, 0), fx.radius() * 0.5f,
                                    sweep, sweep + 60f, 8),
                            0.09f, r, g, b, 0.9f);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
    }

    public static final class Windrow implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only ARC is drawn; other kinds are left to the caller.
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx), to = end(fx);
            net.minecraft.world.phys.Vec3 dir = to.m_82546_(from);
            // side is derived from the arc direction and the world up vector and spaces the rake
            // tines across the arc.
            net.minecraft.world.phys.Vec3 side =
                    dir.m_82537_(new net.minecraft.world.phys.Vec3(0, 1, 0)).m_82541_();
            // The rake head travels from the far end back toward the start.
            net.minecraft.world.phys.Vec3 head = to.m_82549_(from.m_82546_(to).m_82490_(t));
            // The handle joins the start to the moving head and fades as the head closes in.
            Shapes.string(pose, buffers, from, head, eye, 0.056f, r, g, b, (1f - t) * 0.8f);
            // Five tines sit at -0.44 to 0.44 along side, each 0.2 tall, with a fixed alpha of 0.9
            // so the head stays clear while the handle fades.
            for (int i = -2; i <= 2; i++) {
                net.minecraft.world.phys.Vec3 tine = head.m_82549_(side.m_82490_(i * 0.22));
                Shapes.string(pose, buffers, tine.m_82520_(0, 0.2, 0), tine, eye, 0.056f, r, g, b, 0.9f);
            }
            return true;
        }
    }

    public static final class Rootfast implements FigureLook {
        /**
         * Upper bound for the ARC standing value, and also the FORMED argument passed to
         * FigureLook.held when the coil is drawn.
         */
        private static final float FORMED = 0.72f;

        @Override
        public float standing(Sfx.Effect fx, float s) {
            // ARC grows as s / 28 up to FORMED; s 14 gives 0.5, and any s from about 20.2 gives
            // 0.72.
            if (fx.kind() != Sfx.Kind.ARC) return FigureLook.heldAt(fx.kind());
            return Math.min(FORMED, s / 28f);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // FROST is only drawn when pitch is above 45; FROST at a lower pitch falls through to
            // the ARC test and returns false.
            if (fx.kind() == Sfx.Kind.FROST && fx.pitch() > 45f) {
                float r = red(fx), g = green(fx), b = blue(fx);
                net.minecraft.world.phys.Vec3 c = at(fx);
                float alpha = (1f - t) * 0.7f;
                Shapes.hoop(pose, buffers, c, fx.radius(), r, g, b, alpha);
                // Three posts 0.45 tall stand on the hoop, 120 degrees apart and turned 0.5
                // radians off the axis.
                for (int i = 0; i < 3; i++) {
                    double angle = i * Math.PI * 2 / 3 + 0.5;
                    net.minecraft.world.phys.Vec3 foot = c.m_82520_(Math.cos(angle) * fx.radius(), 0,
                            Math.sin(angle) * fx.radius());
                    Shapes.string(pose, buffers, foot, foot.m_82520_(0, 0.45, 0), eye, 0.08f, r, g, b, alpha);
                }
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The base is whichever endpoint has the lower y and the height is the vertical gap,
            // so the coil always climbs upward, whichever way the arc points.
            net.minecraft.world.phys.Vec3 base = at(fx).f_82480_ < end(fx).f_82480_ ? at(fx) : end(fx);
            float height = (float) Math.abs(end(fx).f_82480_ - at(fx).f_82480_);
            List<net.minecraft.world.phys.Vec3> coil = Shapes.helix(base, 0.8f, height, height * 0.8f, 0, 30);
            // The coil lights up bead by bead.
            int lit = Math.max(1, (int) (30 * Math.min(1f, t * 1.4f)));
            Shapes.beads(pose, buffers, coil.subList(0, lit), 0.08f, r, g, b, FigureLook.held(t, FORMED) * 0.9f);
            return true;
        }
    }

    public static final class Grafting implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only FRACTURE is drawn here.
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            // The wave flattens into one seam as the joint seals.
            Shapes.wave(pose, buffers, c.m_82520_(0, -0.5, 0), c.m_82520_(0, 0.5, 0), eye,
                    0.2f * (1f - t), 5f, 0, 0.035f, r, g, b, 0.9f);
            return true;
        }
    }

    public static final class Coppice implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only ARC is drawn; the base and height use the lower endpoint and the vertical gap,
            // as in Rootfast.
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 base = at(fx).f_82480_ < end(fx).f_82480_ ? at(fx) : end(fx);
            float height = (float) Math.abs(end(fx).f_82480_ - at(fx).f_82480_);
            Shapes.column(pose, buffers, base, eye, height, 0.2f, 1f - t, r, g, b, 0.8f); // stool + erupting stems
            for (int i = 0; i < 4; i++) {
                // Each of the four beads starts i * 0.5 below the top and sinks as t grows,
                // clamped at the base; with height 2 and t 0.2 the drops are 1.4, 0.9, 0.4 and 0,
                // and all four reach the base by t = 2/3.
                double drop = Math.max(0, height * (1 - t * 1.5) - i * 0.5); // sap running down
                Shapes.bead(pose, buffers, base.m_82520_(0.7, drop, i * 0.3 - 0.45), 0.14f, r, g, b, (1f - t) * 0.8f);
            }
            return true;
        }
    }

    public static final class DryYear implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Claims SCORCH, the only kind this look draws.
            return fx.kind() == Sfx.Kind.SCORCH;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SCORCH) return false;
            // The particle figure is requested, but the parched field is laid whether or not it
            // succeeds.
            EffekMarks.figure(fx, "fig_dry_year_scorch");
            // age converts progress into ticks so the spread is timed in ticks and does not depend
            // on how long the effect lasts.
            float age = t * fx.ticks();
            // Holds full strength until t 0.85, then fades out linearly; t 0.925 gives 0.5.
            float fade = t < 0.85f ? 1f : (1f - t) / 0.15f;
            // The field spreads to full over the first 40 ticks of age, and its seed comes from
            // the effect position so the pattern stays fixed between frames.
            GroundDecals.field(pose, buffers, GroundDecals.PARCHED, at(fx),
                    fx.radius(), GroundDecals.seedOf(fx.x(), fx.y(), fx.z()),
                    Math.min(1f, age / 40f), true, fade);
            return true;
        }
    }

    public static final class WetYear implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Claims HAZE; SHOCKWAVE is also drawn by this look but is not claimed.
            return fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.HAZE) {
                EffekMarks.figure(fx, "fig_wet_year_haze");
                net.minecraft.world.phys.Vec3 top = at(fx).m_82492_(0, 0.15, 0);
                // Strength is the product of a rise over the first quarter of t and a fall over
                // the last quarter, so the decal holds full strength in between.
                float wet = InkCover.ramp(t, 0.00f, 0.25f) * (1f - InkCover.ramp(t, 0.75f, 1f));
                // roll picks the decal and also serves as its rotation: a remainder below 1 when
                // divided by 2 chooses WET[0], otherwise WET[1]; a negative roll leaves a negative
                // remainder and so always chooses WET[0].
                GroundDecals.lay(pose, buffers, fx.roll() % 2f < 1f ? GroundDecals.WET[0]
                                : GroundDecals.WET[1], top, 0.62f, fx.roll(), 0.9f, 0.86f, 0.82f, 0.9f * wet);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            // The front reaches the full radius at t 0.9; the ring is a band up to 0.9 wide behind
            // the front, with the inner edge clamped at 0 while the front is still smaller than
            // that.
            float front = fx.radius() * InkCover.ramp(t, 0.00f, 0.90f);
            // Drawn at half colour, with alpha falling from 0.6 once t passes 0.6.
            InkCover.ring(pose, buffers, at(fx), Math.max(0f, front - 0.9f), front, 0, 360f,
                    r * 0.5f, g * 0.5f, b * 0.5f, 0.6f * (1f - InkCover.ramp(t, 0.60f, 1f)));
            return true;
        }
    }

    public static final class Pollen implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            // Ticks are floored at 1 so age still advances for an effect with zero ticks.
            float age = t * Math.max(1, fx.ticks());
            float fade = Shapes.envelope(t, 0.12f, 0.25f);
            // pr, pg and pb are the washed-out colours used for the main sprite pass.
            float pr = Shapes.wash(r, 0.35f), pg = Shapes.wash(g, 0.35f), pb = Shapes.wash(b, 0.35f);

            InkCover.wisp(pose, buffers, c.m_82520_(0, 0.70 - t * 0.4, 0),
                    1.1f, age * 2.0f, r * 0.9f, g * 0.85f, b * 0.5f, fade * 0.16f);

            // Every one of the 84 grains takes fixed hash values from salts 83 to 87 and its
            // index, so each grain keeps its place, speed and size from frame to frame while age
            // makes it orbit and sway.
            for (int i = 0; i < 84; i++) {
                double angle = Shapes.hash(83, i) * Math.PI * 2 + age * 0.03;
                double out = Math.sqrt(Shapes.hash(84, i)) * 1.3;
                // Each grain falls at 0.9 to 1.4 times t, capped at 1, and drops up to 1.2 from a
                // starting height of 0.4 plus up to 1.4.
                double fall = Math.min(1.0, t * (0.9 + Shapes.hash(85, i) * 0.5)); // staggered fall speeds
                net.minecraft.world.phys.Vec3 p = c.m_82520_(
                        Math.cos(angle) * out + Math.sin(age * 0.15 + i) * 0.12,
                        1.4 * Shapes.hash(86, i) + 0.4 - fall * 1.2,
                        Math.sin(angle) * out);
                // Drift frames 0-3 while hovering, fall frames from 4 on the way down.
                int frame = fall < 0.7 ? (int) (age * 0.2f + i) % 4 : 4 + (int) ((fall - 0.7) / 0.3 * 3.99);
                // Sizes range from 0.13 to 0.2, and i * 37 gives each grain its own fixed
                // rotation.
                float size = 0.13f + 0.07f * Shapes.hash(87, i);
                // A washed-out pass, then a faint pass in the true color.
                Shapes.sprite(pose, buffers, Shapes.POLLEN, frame, p, size, i * 37f, false, pr, pg, pb, fade * 0.9f);
                Shapes.sprite(pose, buffers, Shapes.POLLEN, frame, p, size, i * 37f, true, r, g, b, fade * 0.3f);
            }
            return true;
        }
    }

    public static final class BeekeepersWord implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only BURST is drawn.
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            // Six bees circling the point, bobbing up and down.
            for (int i = 0; i < 6; i++) {
                // The angle grows 6 radians over the life, a little short of one turn, with the
                // bees 60 degrees apart; each bobs 0.25 around a height of 0.6, twice per orbit.
                double angle = t * 6.0 + i * Math.PI / 3;
                net.minecraft.world.phys.Vec3 bee = c.m_82520_(
                        Math.cos(angle) * (0.8), 0.6 + Math.sin(angle * 2) * 0.25, Math.sin(angle) * (0.8));
                Shapes.bead(pose, buffers, bee, 0.06f, r, g, b, (1f - t) * 0.95f);
            }
            return true;
        }
    }

    public static final class FrostWatch implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only FLAME is drawn.
            if (fx.kind() != Sfx.Kind.FLAME) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // Two hoops slowly growing and shrinking together.
            float breath = 1f + 0.15f * (float) Math.sin(t * Math.PI * 2);
            Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.35, 0), 1.4f * breath, r, g, b, 0.35f);
            Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.45, 0), 0.9f * breath, r, g, b, 0.3f);
            return true;
        }
    }

    public static final class Scarecrow implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Claims ARC; HAZE is only ever absorbed, and only while the scarecrow prop exists.
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // The particle figure is requested only for ARC at a pitch of 45 or less;
            // short-circuiting means other cases never call EffekMarks.
            boolean vfx = fx.kind() == Sfx.Kind.ARC && Math.abs(fx.pitch()) <= 45f
                    && EffekMarks.figure(fx, "fig_scarecrow_arc");
            // While the scarecrow prop is present, HAZE returns true with nothing drawn, a steep
            // ARC returns true with nothing drawn, and a level ARC is drawn by CraftProps; if that
            // returns false, control falls through to the line figure below.
            if (Props.get("scarecrow") != null) {
                if (fx.kind() == Sfx.Kind.HAZE) return true;
                if (fx.kind() == Sfx.Kind.ARC) {
                    return Math.abs(fx.pitch()) > 45f || CraftProps.scarecrow(pose, buffers, fx, t, eye, vfx);
                }
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 foot = at(fx);
            net.minecraft.world.phys.Vec3 dir = Shapes.along(fx.yaw(), 0);
            // side is derived from the yaw direction and the world up vector and spans the
            // crossbar.
            net.minecraft.world.phys.Vec3 side =
                    dir.m_82537_(new net.minecraft.world.phys.Vec3(0, 1, 0)).m_82541_();
            // A post as tall as the radius, a crossbar 1.2 wide at three quarters of that height,
            // and a head bead 0.2 above the top make the fallback figure.
            Shapes.string(pose, buffers, foot, foot.m_82520_(0, fx.radius(), 0), eye, 0.06f, r, g, b, 0.9f);
            net.minecraft.world.phys.Vec3 shoulders = foot.m_82520_(0, fx.radius() * 0.75, 0);
            Shapes.string(pose, buffers, shoulders.m_82546_(side.m_82490_(0.6)),
                    shoulders.m_82549_(side.m_82490_(0.6)), eye, 0.05f, r, g, b, 0.9f);
            Shapes.bead(pose, buffers, foot.m_82520_(0, fx.radius() + 0.2, 0), 0.22f, r, g, b, 0.9f);
            return true;
        }
    }

    public static final class Chaff implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only ARC is drawn.
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            for (int i = 0; i < 10; i++) {               // the scatter drifts upward
                // Each bead rises 1.5 times over the life, wrapping from 1.4 back to 0, and its
                // hash offset staggers the cycle; the sideways scatter is fixed at up to 0.2 from
                // the point.
                double lift = (t * 1.5 + Shapes.hash(91, i)) % 1.0 * 1.4;
                Shapes.bead(pose, buffers, c.m_82520_((Shapes.hash(92, i) - 0.5) * 0.4, lift,
                        (Shapes.hash(93, i) - 0.5) * 0.4), 0.06f, r, g, b, (1f - t) * 0.9f);
            }
            return true;
        }
    }

    public static final class Silage implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float s) {
            // SHOCKWAVE takes its standing value from CraftProps.oneShot with 100 and 0.85; other
            // kinds use the default.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) return CraftProps.oneShot(s, 100, 0.85f);
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only SHOCKWAVE is drawn, trying in order the prop drawing, then the particle figure,
            // then the fallback hoop.
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            boolean vfx = EffekMarks.figure(fx, "fig_silage_shockwave");
            if (CraftProps.silage(pose, buffers, fx, t, eye, vfx)) return true;
            if (vfx) return true;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The fallback hoop is dimmed to 60 percent colour and cut off abruptly at t 0.85
            // rather than fading out.
            Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.02, 0), fx.radius() * 0.5f,
                    r * 0.6f, g * 0.6f, b * 0.6f, t < 0.85f ? 0.35f : 0f);
            return true;
        }
    }

    public static final class SapLine implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only ARC is drawn.
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx), to = end(fx);
            Shapes.string(pose, buffers, from, to, eye, 0.03f, r, g, b, (1f - t) * 0.7f);
            for (int i = 0; i < 4; i++) {                 // sap traveling the line
                // Four beads set a quarter of the line apart each travel the whole line twice over
                // the life, wrapping back to the start.
                double f = (t * 2.0 + i / 4.0) % 1.0;
                Shapes.bead(pose, buffers, from.m_82549_(to.m_82546_(from).m_82490_(f)),
                        0.08f, r, g, b, 0.9f);
            }
            return true;
        }
    }

    public static final class DeepRoot implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Every shape in this look uses the effect colour passed through InkCover.press with
            // 0.26.
            float[] root = InkCover.press(red(fx), green(fx), blue(fx), 0.26f);
            float r = root[0], g = root[1], b = root[2];
            net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0, 1, 0);
            if (fx.kind() == Sfx.Kind.SMOKE) {
                // Three short strands spreading out from the point.
                net.minecraft.world.phys.Vec3 top = at(fx);
                float grown = InkCover.ramp(t, 0.00f, 0.25f);
                float fade = 1f - InkCover.ramp(t, 0.80f, 1.00f);
                // Rounding roll gives a fixed seed, so the three strand angles and their wander
                // stay the same each frame.
                int seed = Math.round(fx.roll());
                // Strands grow to 0.62 over the first quarter of t and fade over the last fifth.
                for (int k = 0; k < 3; k++) {
                    double a = Shapes.hash(seed, k) * Math.PI * 2;
                    strand(pose, buffers, top, a, 0.62 * grown, 0.12f, seed + k, up, r, g, b, fade);
                }
                return true;
            }
            // Only SMOKE and SHOCKWAVE are drawn; any other kind returns false.
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            net.minecraft.world.phys.Vec3 c = at(fx);
            float grown = InkCover.ramp(t, 0.00f, 0.70f);
            float fade = 1f - InkCover.ramp(t, 0.80f, 1.00f);
            for (int i = 0; i < 5; i++) {
                // The five main roots start 72 degrees apart from the yaw, each with up to 0.6
                // radians of hashed jitter, and grow to 2.6 over 70 percent of t.
                double a = Math.toRadians(fx.yaw()) + i * Math.PI * 2 / 5
                        + Shapes.hash(351, i) * 0.6;
                List<net.minecraft.world.phys.Vec3> main = strand(pose, buffers, c, a, 2.6 * grown, 0.16f, 350 + i, up, r, g, b, fade);
                // strand returns either eight points or none, so a lateral appears only once its
                // main root is drawn; it branches from the fourth point, turned 0.7 radians to
                // alternating sides, and grows to 1.1.
                if (main.size() > 4) { // fibrous laterals off the main root
                    strand(pose, buffers, main.get(3), a + (i % 2 == 0 ? 0.7 : -0.7),
                            1.1 * grown, 0.1f, 360 + i, up, r, g, b, fade);
                }
            }
            return true;
        }

        /**
         * Builds eight points: a start raised 0.03, then seven equal steps of length / 7 at a
         * constant height, with the heading drifting by a hashed amount at each step. The tapered
         * trail is drawn from half width down to 15 percent of it. A length of 0.02 or less
         * returns an empty list with nothing drawn, so callers must check the size before
         * indexing.
         */
        private static List<net.minecraft.world.phys.Vec3> strand(PoseStack pose, MultiBufferSource buffers,
                                                                  net.minecraft.world.phys.Vec3 from, double angle, double length, float half, int seed,
                                                                  net.minecraft.world.phys.Vec3 up, float r, float g, float b, float alpha) {
            List<net.minecraft.world.phys.Vec3> points = new ArrayList<>(8);
            if (length <= 0.02) return points;
            net.minecraft.world.phys.Vec3 p = from.m_82520_(0, 0.03, 0);
            points.add(p);
            var a = angle;
            for (int k = 1; k < 8; k++) {
                a += (Shapes.hash(seed, k + 20) - 0.5) * 0.7;
                p = p.m_82520_(Math.cos(a) * length / 7, 0, Math.sin(a) * length / 7);
                points.add(p);
            }
            InkCover.trail(pose, buffers, points, up, half, half * 0.15f, r, g, b, alpha);
            return points;
        }
    }

    public static final class OrchardRule implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // SHOCKWAVE and BURST get their own shapes; every other kind returns false.
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // A web of half the radius with a smaller ring inside it.
                    net.minecraft.world.phys.Vec3 c = at(fx).m_82520_(0, 0.04, 0);
                    // The web has 4 spokes at half the radius and the hoop sits at a quarter of
                    // it, both fading as 1 - t.
                    Shapes.web(pose, buffers, c, eye, 4, fx.radius() * 0.5f, 0.03f,
                            (float) (Math.PI / 4), r, g, b, (1f - t) * 0.6f);
                    Shapes.hoop(pose, buffers, c, fx.radius() * 0.25f, r, g, b, (1f - t) * 0.6f);
                    return true;
                }
                case BURST -> {
                    // A BURST with a radius above 0.5 draws a bead that rises 0.8 and fades; a
                    // smaller one draws a steady bead just above the point.
                    if (fx.radius() > 0.5f) {
                        // The bead rises as it fades.
                        Shapes.bead(pose, buffers, at(fx).m_82520_(0, t * 0.8, 0), 0.14f, r, g, b, 1f - t);
                    } else {
                        Shapes.bead(pose, buffers, at(fx).m_82520_(0, 0.05, 0), 0.12f, r, g, b, 0.9f);
                    }
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
    }

    public static final class Windfall implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only BURST is drawn.
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The drop goes from 1.5 at t 0 to 0 at t = 1/1.2, about 0.83, and then rests while
            // alpha falls from 1 to 0.5.
            double fall = 1.5 * (1 - Math.min(1.0, t * 1.2));  // a fruit dropping from above
            Shapes.bead(pose, buffers, at(fx).m_82520_(0, fall, 0), 0.13f, r, g, b, 1f - t * 0.5f);
            return true;
        }
    }

    public static final class FallowHand implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only SHOCKWAVE is drawn; the column's growth parameter reaches 1 at t 0.5, and the
            // hoop uses 40 percent colour at half the radius.
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            Shapes.column(pose, buffers, c, eye, 1.8f, 0.35f, Math.min(1f, t * 2), r, g, b, (1f - t) * 0.9f);
            Shapes.hoop(pose, buffers, c, fx.radius() * 0.5f, r * 0.4f, g * 0.4f, b * 0.4f, (1f - t) * 0.5f);
            return true;
        }
    }

    public static final class Weeding implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only SMOKE is drawn; three strands run from a ring of radius 0.2 to a point that
            // rises from 0.3 to 1.1.
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            net.minecraft.world.phys.Vec3 pull = c.m_82520_(0, 0.3 + t * 0.8, 0); // rising pull point
            for (int i = 0; i < 3; i++) {
                double angle = i * Math.PI * 2 / 3;
                Shapes.string(pose, buffers, c.m_82520_(Math.cos(angle) * 0.2, 0, Math.sin(angle) * 0.2), pull, eye,
                        0.025f, r, g, b, (1f - t) * 0.9f);
            }
            return true;
        }
    }

    public static final class LongRow implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SLASH -> {                // a row of beads sown along the facing
                    net.minecraft.world.phys.Vec3 c = at(fx);
                    net.minecraft.world.phys.Vec3 dir = Shapes.along(fx.yaw(), 0);
                    // The bead count grows with radius and t and reaches its full value at t =
                    // 2/3; radius 4 at t 0.5 gives (int)(12 * 0.75) + 1 = 10 beads, and t 0 still
                    // gives 1.
                    int sown = (int) (fx.radius() * 3 * Math.min(1f, t * 1.5f)) + 1;
                    Shapes.beads(pose, buffers, Shapes.line(c, c.m_82549_(dir.m_82490_(fx.radius())), sown),
                            0.06f, r, g, b, (1f - t) * 0.9f);
                    return true;
                }
                case BURST -> {
                    // For BURST, the post's size argument grows from 0.1 to 0.5 over the life.
                    Shapes.post(pose, buffers, at(fx), eye, 0.1f + t * 0.4f, 0.035f, r, g, b, 0.9f);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
    }

    public static final class SheepsWord implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Only BURST is drawn; the tuft is always white and rises from 0.6 to 1.3, while the
            // hoop uses the effect colour.
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Shapes.bead(pose, buffers, at(fx).m_82520_(0, 0.6 + t * 0.7, 0), 0.4f, 1f, 1f, 1f, (1f - t) * 0.8f); // a rising white tuft
            Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.5, 0), 0.35f, r, g, b, (1f - t) * 0.6f);
            return true;
        }
    }
}
