package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.BakedProp;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx.Effect;
import dev.evrevik.inkwright.common.spell.Sfx.Kind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The <b>warrior</b> figures: a struck line, a turning blade, a quill, a mortar, and the slams that
 * sweep the ground and raise a wall.
 */
public final class WarLooks {

    private WarLooks() {}

    /** Skyward for the pieces here and there. */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Dust puff texture, shared by the pieces here where a puff is a small cloud (mortar, turning waste). */
    static final ResourceLocation DUST = InkCover.generated("dust_puff");

    /** Channel of the effect's own tint. */
    private static float red(Effect fx) { return BookLooksA.red(fx); }

    private static float green(Effect fx) { return BookLooksA.green(fx); }

    private static float blue(Effect fx) { return BookLooksA.blue(fx); }

    private static Vec3 at(Effect fx) { return BookLooksA.at(fx); }

    /** Lerp one channel toward white: the hot core of this figure's own colour. */
    private static float hot(float channel, float share) {
        // E.g. a channel of 0.2 with share 0.7 gives 0.2 + 0.8 × 0.7 = 0.76; share 0 keeps the
        // channel, share 1 gives white.
        return channel + (1.0F - channel) * share;
    }

    /** A unit vector perpendicular to {@code dir}, for laying wide strokes across a line. */
    private static Vec3 side(Vec3 dir) {
        // When dir is nearly parallel to UP the first result has squared length under 1e-6 and
        // could not be normalised, so the x axis is used instead.
        Vec3 s = dir.m_82537_(UP);
        if (s.m_82556_() < 1.0E-6) {
            s = dir.m_82537_(new Vec3(1, 0, 0));
        }
        return s.m_82541_();
    }

    /**
     * Multiplication binds tighter than XOR, so each scaled coordinate is multiplied by its own
     * constant before the three are XORed; int overflow simply wraps. The seed depends on position
     * alone, so the seeded jitter drawn from it is the same every frame. Positions in the same
     * 1/13 block in x (1/7 in y, 1/11 in z) share a seed.
     */
    private static int seedOf(Effect fx) {
        return (int) Math.floor(fx.x() * 13) * 73856093 ^ (int) Math.floor(fx.y() * 7) * 19349663
                ^ (int) Math.floor(fx.z() * 11) * 83492791;
    }

    /** Fade over the last slice of life; full brightness before it. */
    private static float tail(float t, float from) {
        // E.g. from 0.8 and t 0.9 gives 0.1 / 0.2 = 0.5; t = 1 gives 0, and the max keeps anything
        // past 1 at 0.
        return t <= from ? 1.0F : Math.max(0.0F, (1.0F - t) / (1.0F - from));
    }

    /**
     * A strike along the aim: the glowing line, the chips it throws up, and the scorched run it
     * leaves on the ground. BURST opens a hoop with a streak through it.
     */
    public static final class StraightLine implements FigureLook {

        @Override
        public float standing(Effect fx, float stood) {
            return fx.kind() == Kind.SLASH ? BookLooksA.aged(fx, stood, 0.97F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            switch (fx.kind()) {
                case SLASH -> cut(fx, t, pose, buffers, eye);
                case BURST -> through(fx, t, pose, buffers, eye);
                case FRACTURE -> Shapes.sparks(pose, buffers, at(fx), seedOf(fx), 6,
                        0.5F, t, 0.05F, hot(red(fx), 0.5F), hot(green(fx), 0.5F),
                        hot(blue(fx), 0.5F), 1.0F - t);
                default -> { return false; }
            }
            return true;
        }

        /**
         * SLASH. The strike along the line, a dark scar left behind it, chips thrown off both sides
         * of each station, and a scorched run on the ground beneath.
         */
        private static void cut(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 from = at(fx);
            Vec3 dir = Shapes.along(fx.yaw(), fx.pitch());
            // Even a zero or negative radius draws a one-block line.
            float length = Math.max(1.0F, fx.radius());
            Vec3 to = from.m_82549_(dir.m_82490_(length));

            float strike = 1.0F - InkCover.ramp(t, 0.02F, 0.2F);
            float alive = tail(t, 0.8F);
            float hr = hot(r, 0.7F);
            float hg = hot(g, 0.7F);
            float hb = hot(b, 0.7F);

            // The dark scar left along the line.
            float scar = InkCover.ramp(t, 0.06F, 0.25F) * alive;
            InkCover.stroke(pose, buffers, from, to, eye, 0.07F,
                    r * 0.18F, g * 0.18F, b * 0.18F, 0.75F * scar);

            // The strike: a glowing strip and a bright string along the line.
            Shapes.glowStrip(pose, buffers, Shapes.RAY_SMOOTH, from, to, eye,
                    0.10F + 0.34F * strike, 2.0F, -t * 8.0F, r, g, b, alive * (0.55F + 0.45F * strike));
            Shapes.string(pose, buffers, from, to, eye, 0.03F + 0.05F * strike,
                    hr, hg, hb, alive * (0.55F + 0.45F * strike));
            if (strike > 0.01F) {
                Shapes.flare(pose, buffers, from, 1.5F * strike, fx.roll(), hr, hg, hb, strike);
            }

            Vec3 across = side(dir);
            // Perpendicular to both the line and the side, flipped to point upward.
            Vec3 lift = across.m_82537_(dir).m_82541_();
            // Flipping keeps the chips arcing upward whatever sign the cross products give for
            // this aim.
            if (lift.f_82480_ < 0) {
                lift = lift.m_82490_(-1);
            }
            // One station per block of line, kept between 2 and 32: a length of 5.7 gives 5, a
            // length of 1 still gives 2.
            int stations = Math.max(2, Math.min(32, (int) (length / 1.0F)));
            int seed = seedOf(fx);

            float thrown = InkCover.ramp(t, 0.0F, 0.45F);
            float chips = 1.0F - InkCover.ramp(t, 0.3F, 0.6F);
            // At each station chips arc up and out to both sides; the ground under the stations
            // collects into runs of scorched strokes.
            List<Vec3> ground = new ArrayList<>();
            for (int s = 0; s < stations; s++) {
                // Stations sit at segment midpoints: 5 stations over 5 blocks land at 0.5, 1.5 …
                // 4.5.
                double along = (s + 0.5) / stations * length;
                Vec3 p = from.m_82549_(dir.m_82490_(along));
                for (int k = -1; k <= 1; k += 2) {
                    float h = Shapes.hash(seed + s, k + 5);
                    double out = (0.15 + 1.1 * thrown) * (0.6 + 0.8 * h);
                    // A parabola in thrown: it peaks at thrown = 0.375 with 0.225 (before the 0.5
                    // + h scale), is back to zero at 0.75 and is -0.4 at 1, below the station.
                    double up = (1.2 * thrown - 1.6 * thrown * thrown) * (0.5 + h);
                    Vec3 chip = p.m_82549_(across.m_82490_(k * out)).m_82549_(lift.m_82490_(up));
                    if (chips > 0.01F) {
                        InkCover.drop(pose, buffers, chip, 0.06F + 0.04F * h, 0.14F, 0.12F, 0.10F, chips);
                        Shapes.spark(pose, buffers, chip.m_82549_(across.m_82490_(k * 0.2)),
                                0.06F, fx.roll() + s * 40.0F, hr, hg, hb, chips * 0.9F);
                    }
                }
                if (t > 0.12F) {
                    // The scar flickering along the line.
                    float flicker = 0.55F + 0.45F * (float) Math.sin(t * 40.0F + s * 1.7F);
                    Shapes.bead(pose, buffers, p, 0.06F, r, g, b, scar * 0.7F * flicker);
                }
                // The ground strokes follow the terrain station by station; a station with no
                // ground under it closes the current run so it breaks at the edge.
                Vec3 under = underfoot(p);
                if (under != null) {
                    ground.add(under);
                } else if (ground.size() > 1) {
                    scorched(pose, buffers, ground, eye, r, g, b, strike, scar, t);
                    // A fresh list rather than clear(), so the list just handed to scorched is not
                    // emptied under it.
                    ground = new ArrayList<>();
                } else {
                    // A lone point cannot make a stroke, so it is dropped.
                    ground.clear();
                }
            }
            // The last run has no gap after it to close it, so it is flushed here.
            if (ground.size() > 1) {
                scorched(pose, buffers, ground, eye, r, g, b, strike, scar, t);
            }
        }

        /** One run of scorched ground strokes. */
        private static void scorched(PoseStack pose, MultiBufferSource buffers, List<Vec3> ground, Vec3 eye,
                float r, float g, float b, float strike, float scar, float t) {
            InkCover.strokes(pose, buffers, ground, eye, 0.09F,
                    r * 0.12F, g * 0.10F, b * 0.08F, 0.8F * Math.max(scar, 1.0F - strike));
            Shapes.glowPath(pose, buffers, Shapes.RAY_SMOOTH, ground, eye, 0.05F + 0.10F * strike,
                    2.0F, -t * 4.0F, 0.6F, hot(r, 0.4F), hot(g, 0.4F), hot(b, 0.4F),
                    0.9F * (1.0F - 0.6F * InkCover.ramp(t, 0.2F, 1.0F)));
        }

        /** The ground under station {@code p}, slightly raised, or null when none is found. */
        private static Vec3 underfoot(Vec3 p) {
            // Without a loaded level, answer with a floor 1.5 blocks down.
            boolean world;
            // Any failure while reaching the client instance counts as having no level.
            try { world = Minecraft.m_91087_() != null
                    && Minecraft.m_91087_().f_91073_ != null; }
            catch (Throwable noGame) { world = false; }
            // With no level every station gets a floor, so the run never breaks.
            if (!world) return new Vec3(p.f_82479_, p.f_82480_ - 1.5 + 0.03, p.f_82481_);
            // The probe starts 1.37 below the station; the search range of 3.5 is passed as is.
            Vec3 probe = p.m_82492_(0, 1.37, 0);
            double y = GroundDecals.groundY(probe, 3.5);
            // An answer equal to the probe's own height is taken as no ground found and gives
            // null. The 0.03 raise lifts the stroke just off the surface.
            return y == probe.f_82480_ ? null : new Vec3(p.f_82479_, y + 0.03, p.f_82481_);
        }

        /** BURST. A hoop opening at the point, with a bright streak through it along the aim. */
        private static void through(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            float hr = hot(r, 0.7F);
            float hg = hot(g, 0.7F);
            float hb = hot(b, 0.7F);
            Vec3 c = at(fx);
            Vec3 n = Shapes.along(fx.yaw(), fx.pitch());

            float open = InkCover.ramp(t, 0.0F, 0.25F);
            float flash = 1.0F - InkCover.ramp(t, 0.0F, 0.18F);
            Shapes.hoop(pose, buffers, c, 0.35F + 0.9F * open, n, r, g, b, (1.0F - t) * 0.9F);
            Shapes.flare(pose, buffers, c, 1.0F * flash + 0.2F, fx.roll(), hr, hg, hb,
                    Math.max(flash, 0.3F) * (1.0F - t));
            // A bright streak through the hoop.
            float streak = 1.0F - InkCover.ramp(t, 0.1F, 0.45F);
            // The streak starts 0.6 ahead of the centre and reaches 1.2 behind it, stretching to
            // 3.2 as the hoop opens.
            Shapes.shard(pose, buffers, c.m_82549_(n.m_82490_(0.6)),
                    c.m_82546_(n.m_82490_(1.2 + 2.0 * open)), eye, 0.08F, hr, hg, hb, streak);
            Shapes.sparks(pose, buffers, c, seedOf(fx), 8, 0.9F, open,
                    0.06F, hr, hg, hb, 1.0F - t);
        }
    }

    /**
     * A blade turning on a ring about its hub, snapped to the spoke nearest the target; BURST is a
     * crescent facing the viewer.
     */
    public static final class Wheel implements FigureLook {

        /** Radians per clock step; the ring's phase wraps every 40 steps. */
        private static final double TURN = 0.15707963267948966;
        /** Spacing between the spokes the blade snaps to. */
        private static final double STEP = 1.0471975511965976;

        /** BURST. A crescent arc facing the viewer. */
        private static void crescent(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            float hr = hot(r, 0.7F);
            float hg = hot(g, 0.7F);
            float hb = hot(b, 0.7F);
            Vec3 c = at(fx);
            // Without an eye position the crescent faces along +z.
            Vec3 view = eye == null ? new Vec3(0, 0, 1) : eye.m_82546_(c).m_82541_();
            Vec3 u = side(view);
            Vec3 v = u.m_82537_(view).m_82541_();
            float sweep = InkCover.ramp(t, 0.0F, 0.2F);
            float alpha = 1.0F - InkCover.ramp(t, 0.2F, 0.7F);
            // One arc of the crescent, on a plane facing the viewer.
            double tilt = Shapes.hash(seedOf(fx), 3) * Math.PI;
            List<Vec3> arc = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                // The arc grows from a single point at sweep 0 to 2.4 rad, centred on the seeded
                // tilt, at sweep 1.
                double a = tilt - 1.2 + 2.4 * sweep * i / 10.0;
                arc.add(c.m_82549_(u.m_82490_(Math.cos(a) * 0.8)).m_82549_(v.m_82490_(Math.sin(a) * 0.8)));
            }
            Shapes.ribbon(pose, buffers, arc, eye, 0.16F, r, g, b, 0.8F * alpha);
            Shapes.ribbon(pose, buffers, arc, eye, 0.06F, hr, hg, hb, alpha);
            Shapes.sparks(pose, buffers, c, seedOf(fx), 7, 0.8F, sweep, 0.06F, hr, hg, hb, alpha);
        }

        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            switch (fx.kind()) {
                case ARC -> blade(fx, t, pose, buffers, eye);
                case BURST -> crescent(fx, t, pose, buffers, eye);
                // Sparks where the blade bit.
                case FRACTURE -> Shapes.sparks(pose, buffers, at(fx), seedOf(fx), 6,
                        0.5F, t, 0.05F, hot(red(fx), 0.5F), hot(green(fx), 0.5F),
                        hot(blue(fx), 0.5F), 1.0F - t);
                default -> { return false; }
            }
            return true;
        }

        /**
         * ARC. The blade on the ring at the spoke nearest the target, with a fading trail swept
         * behind it and a faint line back to the hub.
         */
        private static void blade(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            float hr = hot(r, 0.7F);
            float hg = hot(g, 0.7F);
            float hb = hot(b, 0.7F);
            Vec3 hub = at(fx);
            Vec3 seat = BookLooksA.end(fx);

            // Ring radius and bearing from the hub to the end point.
            double dx = seat.f_82479_ - hub.f_82479_;
            double dz = seat.f_82481_ - hub.f_82481_;
            // The radius floor keeps the blade off the hub when the end point sits on it or
            // straight above or below it.
            double radius = Math.max(0.5, Math.sqrt(dx * dx + dz * dz));
            double sent = Math.atan2(dz, dx);

            // The ring turns with the clock; the blade sits on the spoke closest to the bearing.
            double phase = RoadLooks.Ferry.Clock.now() % 40.0F * TURN;
            // Rounds the bearing to the nearest spoke measured from the ring's current phase, so
            // the blade always lands on a spoke. Since six STEPs make a full turn, the unwrapped
            // difference needs no wrapping: any whole number of steps is a spoke. E.g. phase 0 and
            // bearing 1.2 rad give 1.2 / 1.047 ≈ 1.15, rounded to 1, so the blade sits at π/3.
            double angle = phase + Math.round((sent - phase) / STEP) * STEP;
            float alpha = 1.0F - t;

            // The trail swept behind the blade.
            List<Vec3> trail = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                // The trail runs from 1.0996 rad behind the blade up to the blade itself at i =
                // 10.
                double a = angle - 1.0995574287564276 * (1.0 - i / 10.0);
                trail.add(hub.m_82520_(Math.cos(a) * radius, 0.0, Math.sin(a) * radius));
            }
            Shapes.glowPath(pose, buffers, Shapes.RAY_SMOOTH, trail, eye, 0.16F, 1.5F, 0.0F, 0.9F, r, g, b,
                    0.6F * alpha);

            // The blade: a bellied outer edge over a slightly inset spine.
            List<Vec3> edge = new ArrayList<>();
            List<Vec3> spine = new ArrayList<>();
            for (int i = 0; i <= 8; i++) {
                double s = i / 8.0;
                // The blade spans from 0.1 rad behind the spoke to 0.45 ahead of it.
                double a = angle - 0.1 + 0.55 * s;
                // Belly is 0 at both ends and 1 at the middle, so the edge bulges 0.28 out and
                // 0.06 up there and meets the spine's line at the ends.
                double belly = Math.sin(Math.PI * s);
                edge.add(hub.m_82520_(Math.cos(a) * (radius + 0.28 * belly), 0.06 * belly,
                        Math.sin(a) * (radius + 0.28 * belly)));
                spine.add(hub.m_82520_(Math.cos(a) * (radius - 0.05 * belly), 0.0,
                        Math.sin(a) * (radius - 0.05 * belly)));
            }
            Shapes.ribbon(pose, buffers, spine, eye, 0.13F, r, g, b, 0.9F * alpha);
            Shapes.ribbon(pose, buffers, edge, eye, 0.06F, hr, hg, hb, alpha);
            // The tip is the last edge point, where belly is back to about 0, so it sits on the
            // ring.
            Vec3 tip = edge.get(edge.size() - 1);
            Shapes.flare(pose, buffers, tip, 0.35F, (float) Math.toDegrees(angle), hr, hg, hb, 0.8F * alpha);

            // A faint line from the hub out toward the blade, and a glow at the hub.
            Vec3 inner = hub.m_82520_(Math.cos(angle) * radius * 0.92, 0.0, Math.sin(angle) * radius * 0.92);
            Shapes.string(pose, buffers, hub, inner, eye, 0.025F, r, g, b, 0.35F * alpha);
            Shapes.flare(pose, buffers, hub, 0.22F, 0.0F, r, g, b, 0.25F * alpha);
        }
    }

    /**
     * A quill striking down at a seeded slant off the aim; FRACTURE adds pale sparks where it
     * lands.
     */
    public static final class Quillstorm implements FigureLook {

        /** Scale of the quill prop. */
        private static final float QUILL_SIZE = 2.0F;

        @Override
        public boolean ownDrawing(Effect fx) {
            return fx.kind() == Kind.BURST;
        }

        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            switch (fx.kind()) {
                case BURST -> quill(fx, t, pose, buffers, eye);
                // The quills landing.
                case FRACTURE -> Shapes.sparks(pose, buffers, at(fx), seedOf(fx), 4,
                        0.4F, t, 0.05F, 0.95F, 0.92F, 0.85F, 1.0F - t);
                default -> { return false; }
            }
            return true;
        }

        /**
         * BURST. The quill prop along its slanted axis; unless the effect already played, a glow
         * along the shaft, a bead at the point, a strike flare and pale landing sparks.
         */
        private static void quill(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Asked before the prop is drawn; the prop is drawn either way, and only the glow,
            // bead, flare and sparks depend on the answer.
            boolean played = EffekMarks.figure(fx, "fig_quillstorm_burst");
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            Vec3 n = Shapes.along(fx.yaw(), fx.pitch());

            // Each quill leans off the aim by its own bearing and angle, read off the seed.
            int seed = seedOf(fx);
            Vec3 u = side(n);
            Vec3 v = u.m_82537_(n).m_82541_();
            double bearing = Shapes.hash(seed, 1) * Math.PI * 2;
            double lean = Math.toRadians(18.0 + 20.0 * Shapes.hash(seed, 2));
            // n, u and v are mutually perpendicular unit vectors, so the sum is unit length apart
            // from rounding; a lean of 0 would give n itself.
            Vec3 axis = n.m_82490_(Math.cos(lean)).m_82549_(u.m_82490_(Math.sin(lean) * Math.cos(bearing)))
                    .m_82549_(v.m_82490_(Math.sin(lean) * Math.sin(bearing))).m_82541_();
            float alpha = tail(t, 0.7F);
            // The quill prop itself, set just behind the point.
            Vec3 foot = c.m_82546_(axis.m_82490_(0.12));
            BakedProp prop = Props.get("quill");
            if (prop != null) {
                // Heading from the axis' flat part, tilt from its vertical part.
                Vec3 flat = new Vec3(axis.f_82479_, 0, axis.f_82481_);
                // The clamp keeps rounding from pushing the y part past ±1, where acos would give
                // NaN. Tilt is 0 for an upright axis and 90 for a flat one.
                float tilt = (float) Math.toDegrees(Math.acos(
                        Math.max(-1.0, Math.min(1.0, axis.f_82480_))));
                float[] paint = Models.wash(r, g, b, 0.5F);
                Props.Placement place = Props.at(foot).scale(QUILL_SIZE)
                        .tint(paint[0], paint[1], paint[2]).turn("quill", 50.0F, 0, 0);
                // With an upright axis the flat part is nearly zero and cannot be normalised, so
                // the facing and pitch calls are skipped.
                if (flat.m_82556_() > 1.0E-6) {
                    place = place.facing(flat.m_82541_()).pitch(-tilt);
                }
                // Alpha is set on the placement only once the fade has begun.
                if (alpha < 0.999F) {
                    place = place.alpha(alpha);
                }
                Props.draw(prop, pose, buffers, place);
            }
            if (played) {
                return;   // The played effect covers the rest.
            }
            // A glow laid along the shaft.
            Shapes.glowStrip(pose, buffers, Shapes.RAY_SMOOTH, foot,
                    foot.m_82549_(axis.m_82490_(QUILL_SIZE * 0.75)), eye, 0.24F, 2.0F, 0.0F, r, g, b, 0.6F * alpha);
            Shapes.string(pose, buffers, foot, foot.m_82549_(axis.m_82490_(QUILL_SIZE * 0.75)), eye,
                    0.03F, hot(r, 0.5F), hot(g, 0.5F), hot(b, 0.5F), 0.6F * alpha);
            Shapes.bead(pose, buffers, c, 0.08F, hot(r, 0.6F), hot(g, 0.6F), hot(b, 0.6F), 0.8F * alpha);
            float strike = 1.0F - InkCover.ramp(t, 0.0F, 0.12F);
            if (strike > 0.01F) {
                Shapes.flare(pose, buffers, c, 0.6F * strike, fx.roll(),
                        hot(r, 0.7F), hot(g, 0.7F), hot(b, 0.7F), strike);
            }
            // The landing: pale sparks up the shaft.
            float down = InkCover.ramp(t, 0.0F, 0.5F);
            Shapes.sparks(pose, buffers, foot.m_82549_(axis.m_82490_(QUILL_SIZE * 0.6)), seed, 5,
                    0.6F, down, 0.05F, 0.96F, 0.94F, 0.9F, 1.0F - InkCover.ramp(t, 0.3F, 0.7F));
        }
    }

    /**
     * A mortar: a target marker while the shockwave is standing, then the blast, the landing dust
     * ring and the crack it leaves.
     */
    public static final class Mortarfall implements FigureLook {

        @Override
        public boolean ownDrawing(Effect fx) {
            return fx.kind() == Kind.SHOCKWAVE && fx.standing() == 0;
        }

        @Override
        public float standing(Effect fx, float stood) {
            return fx.kind() == Kind.SHOCKWAVE ? BookLooksA.aged(fx, stood, 0.99F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            switch (fx.kind()) {
                // The shell landing.
                case BURST -> blast(fx, t, pose, buffers, eye);
                // The ground cracks open at the mark.
                case FRACTURE -> {
                    Vec3 c = at(fx).m_82520_(0, 0.03, 0);
                    GroundDecals.lay(pose, buffers,
                            GroundDecals.pick(GroundDecals.CRACK_RADIAL, seedOf(fx)),
                            c, 1.5F, fx.roll(), 0.9F, 0.85F, 0.8F, 0.9F * tail(t, 0.6F));
                    // A glow along the crack in the effect's colour, fading out.
                    GroundDecals.glow(pose, buffers,
                            GroundDecals.pick(GroundDecals.CRACK_RADIAL, seedOf(fx)),
                            0, 1, 0, 1, c.m_82520_(0, 0.01, 0), WarLooks.UP, 1.5F,
                            fx.roll(), red(fx), green(fx), blue(fx),
                            0.8F * (1.0F - InkCover.ramp(t, 0, 0.5F)));
                }
                // Standing: the target marker. Otherwise the landing dust ring, unless the effect
                // played it.
                case SHOCKWAVE -> {
                    // A non-zero standing value draws the marker; only the landed shockwave
                    // reaches the dust ring.
                    if (fx.standing() != 0) {
                        target(fx, t, pose, buffers, eye);
                    } else if (!EffekMarks.figure(fx, "fig_mortarfall_dust_shockwave")) {
                        dustRing(fx, t, pose, buffers);   // Dust hitting the ground, rolling out.
                    }
                }
                default -> { return false; }
            }
            return true;
        }

        /** The target marker: a shrinking hoop with turning spurs over a darkening disc. */
        private static void target(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 0.05, 0);
            float wide = fx.radius();
            // The hoop closes from the full radius to 35% of it at t = 1 while the disc widens
            // from 25% to 60% and the marker grows more opaque.
            float ring = wide * (1.0F - 0.65F * t);
            float alpha = 0.55F + 0.45F * t;
            InkCover.disc(pose, buffers, c, wide * (0.25F + 0.35F * t),
                    r * 0.15F, g * 0.12F, b * 0.1F, 0.25F + 0.5F * t);
            Shapes.hoop(pose, buffers, c, ring, r, g, b, alpha);
            Shapes.hoop(pose, buffers, c, ring * 0.35F, hot(r, 0.5F), hot(g, 0.5F), hot(b, 0.5F), alpha * 0.8F);
            // The four lock spurs turning as the fuse burns.
            double turn = t * Math.PI * 0.5;
            for (int i = 0; i < 4; i++) {
                double a = turn + i * Math.PI * 0.5;
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Each spur runs from 0.55 to 1.2 of the hoop radius, so it crosses the hoop.
                Shapes.string(pose, buffers, c.m_82549_(d.m_82490_(ring * 0.55)),
                        c.m_82549_(d.m_82490_(ring * 1.2)), eye, 0.05F, r, g, b, alpha);
            }
        }

        /** The shot landing: a ring of dust puffs rolling out from the strike. */
        private static void dustRing(Effect fx, float t, PoseStack pose, MultiBufferSource buffers) {
            Vec3 c = at(fx);
            float out = InkCover.ramp(t, 0.0F, 0.6F);
            float alpha = 0.55F * (1.0F - InkCover.ramp(t, 0.4F, 1.0F));
            int seed = seedOf(fx);
            // Ten puffs spaced round the ring, each with a little seeded jitter.
            for (int i = 0; i < 10; i++) {
                // Ten puffs 36 degrees apart, each pushed on by 0.4 rad times its hash.
                double a = i * Math.PI * 2 / 10 + Shapes.hash(seed, i) * 0.4;
                double rr = fx.radius() * (0.35 + 0.65 * out);
                Vec3 p = c.m_82520_(Math.cos(a) * rr, 0.3 + 0.3 * out, Math.sin(a) * rr);
                InkCover.puff(pose, buffers, DUST, p, 0.30F + 0.35F * out,
                        InkCover.played(t, Shapes.hash(seed, i + 20), 6), i * 37.0F,
                        0.9F, 0.85F, 0.78F, alpha);
            }
        }

        /** BURST. Where the shot landed: flash, flames, smoke, thrown clods and a scorch glow. */
        private static void blast(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            int seed = seedOf(fx);

            // The flash of the blast.
            float flash = 1.0F - InkCover.ramp(t, 0.0F, 0.14F);
            if (flash > 0.01F) {
                // Red is held at 1 whatever the effect's tint, so the flash leans warm.
                Shapes.flare(pose, buffers, c.m_82520_(0, 0.6, 0), 2.8F * flash + 0.4F,
                        fx.roll(), 1.0F, hot(g, 0.6F), hot(b, 0.4F), flash);
            }
            // Flames licking up off the ground.
            float fire = 1.0F - InkCover.ramp(t, 0.25F, 0.6F);
            for (int i = 0; i < 3; i++) {
                double a = i * 2.1 + Shapes.hash(seed, i) * 0.6;
                Vec3 foot = c.m_82520_(Math.cos(a) * 0.45, 0, Math.sin(a) * 0.45);
                // Runs through the 64 frames 1.6 times as fast as the life, and the cap holds the
                // index at 63: flame 0 reaches the last frame near t = 0.62 (63 / 102.4), and each
                // later flame starts 5 frames ahead so the three are out of step.
                int frame = Math.min(63, (int) (t * 64 * 1.6F) + i * 5);
                ArmLooks.lick(pose, buffers, foot, 0.95F - 0.35F * t, frame, i * 9.0F - 9.0F,
                        1.0F, hot(g, 0.55F), hot(b, 0.3F), fire);
            }
            // Smoke billowing up out of the blast.
            float rise = InkCover.ramp(t, 0.05F, 1.0F);
            float smoke = 0.8F * InkCover.ramp(t, 0.06F, 0.22F) * (1.0F - InkCover.ramp(t, 0.65F, 1.0F));
            for (int i = 0; i < 5; i++) {
                double drift = Shapes.hash(seed, i + 7) - 0.5;
                // Each puff sits 0.3 above the one before, the first 0.7 up, and the stack
                // stretches as it rises: at rise 1 puff i sits at 1.9 + 1.05 i.
                Vec3 p = c.m_82520_(drift * 0.8 * rise,
                        0.7 + i * 0.75 * (0.4 + rise) + rise * 1.2,
                        drift * 0.5 * rise);
                InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, p, (0.45F + 0.22F * i) * (0.5F + rise),
                        InkCover.played(t, Shapes.hash(seed, i + 30), 6, 48), i * 71.0F + fx.roll(),
                        0.42F, 0.4F, 0.38F, smoke);
            }

            // Clods and sparks thrown out of the blast, rising on an arc and falling away.
            float arc = InkCover.ramp(t, 0.0F, 0.55F);
            float live = 1.0F - InkCover.ramp(t, 0.45F, 0.65F);
            int shots = 12;
            for (int i = 0; i < shots; i++) {
                double a = i * Math.PI * 2 / shots + Shapes.hash(seed, i + 40) * 0.5;
                double reach = (1.2 + 1.8 * Shapes.hash(seed, i + 50)) * arc;
                // Peaks near arc = 0.47 at about 1.05 and turns negative past arc = 0.9375 (-0.3
                // at 1); the max on the next line holds the piece 0.05 above the centre's height,
                // so it comes to rest there.
                double height = (4.5 * arc - 4.8 * arc * arc) * (0.6 + 0.8 * Shapes.hash(seed, i + 60));
                Vec3 p = c.m_82520_(Math.cos(a) * reach, Math.max(0.05, height), Math.sin(a) * reach);
                // Slots 0, 3, 6 and 9: four sparks and eight clods.
                if (i % 3 == 0) {
                    // Every third is a spark; the rest are dark clods.
                    Shapes.spark(pose, buffers, p, 0.10F, i * 30.0F, 1.0F,
                            hot(g, 0.5F), hot(b, 0.2F), live);
                } else {
                    InkCover.drop(pose, buffers, p, 0.11F + 0.06F * Shapes.hash(seed, i),
                            0.16F, 0.12F, 0.09F, live);
                }
            }

            // A scorch glow on the ground in the effect's colour, fading out.
            GroundDecals.glow(pose, buffers,
                    GroundDecals.pick(GroundDecals.SCORCH_RIM, seed),
                    0, 1, 0, 1, c.m_82520_(0, 0.03, 0), WarLooks.UP, 1.7F, fx.roll(),
                    r, g, b, 0.9F * (1.0F - InkCover.ramp(t, 0.15F, 0.9F)));
        }
    }

    /**
     * A spinning sweep across the ground: a scrape decal, three spiral arms of dust, and a hoop at
     * the edge.
     */
    public static final class TurningWaste implements FigureLook {

        @Override
        public float standing(Effect fx, float stood) {
            return fx.kind() == Kind.SHOCKWAVE ? BookLooksA.aged(fx, stood, 0.97F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            float reach = fx.radius();
            float grow = InkCover.ramp(t, 0.0F, 0.25F);
            float alpha = tail(t, 0.65F);
            int seed = seedOf(fx);
            // The scrape decal, spinning with the sweep.
            double spin = t * Math.PI * 3;   // 1.5 turns over the effect's life.
            GroundDecals.lay(pose, buffers,
                    GroundDecals.pick(GroundDecals.SCRAPE, seed), c.m_82520_(0, 0.02, 0),
                    reach * (0.6F + 0.4F * grow), (float) Math.toDegrees(spin),
                    0.8F, 0.78F, 0.72F, 0.7F * alpha);
            // Three spiral arms of dust puffs, a third of a turn apart.
            for (int arm = 0; arm < 3; arm++) {
                for (int j = 0; j < 13; j++) {
                    double s = j / 12.0;
                    // Arms run from 20% of the reach out to the whole reach, and the spiral starts
                    // at half size while grow is 0.
                    double radius = reach * (0.2 + 0.8 * s) * (0.5 + 0.5 * grow);
                    double a = spin + arm * Math.PI * 2 / 3 + s * 2.4;   // The arm curving to trail.
                    Vec3 p = c.m_82520_(Math.cos(a) * radius, 0.25 + 0.6 * s * grow, Math.sin(a) * radius);
                    InkCover.puff(pose, buffers, WarLooks.DUST, p, 0.3F + 0.4F * (float) s,
                            InkCover.played(t, Shapes.hash(seed, arm * 10 + j), 8, 40),
                            (float) Math.toDegrees(a), 0.95F, 0.9F, 0.82F, 0.8F * alpha * grow);
                    // Streaks in the effect's colour on every other puff.
                    if (j % 2 == 1) {
                        // Tangent to the circle in the direction a increases; the streak runs 0.45
                        // back along it to the puff.
                        Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
                        Shapes.string(pose, buffers, p.m_82546_(tangent.m_82490_(0.45)), p, eye,
                                0.03F, r, g, b, 0.7F * alpha * grow);
                    }
                }
            }
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), reach * (0.7F + 0.3F * grow),
                    r, g, b, 0.6F * alpha);
            return true;
        }
    }

    /**
     * The bastion: a wall of posts rising in a ring around the effect.
     */
    public static final class Bastion implements FigureLook {

        @Override
        public float standing(Effect fx, float stood) {
            return fx.kind() == Kind.SHOCKWAVE ? BookLooksA.aged(fx, stood, 0.97F) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            float reach = fx.radius();
            float rise = PropLooks.ease(InkCover.ramp(t, 0.0F, 0.35F));
            float alpha = tail(t, 0.75F);
            // A closed ring of low stones, then taller posts on every other of 24 slots, tallest
            // every sixth.
            int stones = Math.max(24, (int) Math.ceil(reach * Math.PI * 2 / 0.7));
            // Half the arc between stone centres plus 0.02, so neighbouring stones overlap and the
            // ring reads as closed. E.g. reach 5 with 45 stones gives 5π / 45 + 0.02 ≈ 0.37.
            float stoneHalf = (float) (reach * Math.PI / stones) + 0.02F;
            for (int i = 0; i < stones; i++) {
                double a = i * Math.PI * 2 / stones;
                Vec3 foot = c.m_82520_(Math.cos(a) * reach, 0, Math.sin(a) * reach);
                Shapes.post(pose, buffers, foot, eye, 1.0F * rise, stoneHalf,
                        r * 0.8F, g * 0.8F, b * 0.8F, 0.45F * alpha);
            }
            int merlons = 24;
            // Only even slots get posts, 12 in all; slots 0, 6, 12 and 18 get the tall, wide ones.
            for (int i = 0; i < merlons; i += 2) {
                double a = i * Math.PI * 2 / merlons;
                Vec3 foot = c.m_82520_(Math.cos(a) * reach, 0, Math.sin(a) * reach);
                float tall = i % 6 == 0 ? 2.6F : 1.5F;
                Shapes.post(pose, buffers, foot, eye, tall * rise,
                        i % 6 == 0 ? 0.34F : 0.24F, r, g, b, 0.9F * alpha);
            }
            // The upper hoop rides at the stones' height, 1.0 × rise, so it tops the stone ring as
            // it grows.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 1.0 * rise, 0), reach, r, g, b, 0.8F * alpha);
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.04, 0), reach, hot(r, 0.4F), hot(g, 0.4F), hot(b, 0.4F), 0.7F * alpha);
            return true;
        }
    }

}
