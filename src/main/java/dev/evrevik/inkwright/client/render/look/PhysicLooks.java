/*
 * Draws the figures for the physic spells on the client. Each nested look handles only certain
 * Sfx.Effect kinds and returns false for the rest, so the caller can offer the effect elsewhere.
 * For kinds it handles, it emits lines, beads, hoops, flares and sheets through Shapes at offsets
 * from the effect's anchor. Colour, anchor and end point always come from BookLooksA through the
 * private helpers, so every look reads them the same way. The looks treat t as progress, mostly
 * fading with 1 - t. Some override standing to map how long a lingering effect has stood to a
 * value, and SecondSkin also puts marks and a body film on players through EffekMarks and
 * BodyShellLayer.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.BodyShellLayer;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Figure looks for the physic spells.
 */
public final class PhysicLooks {

    /**
     * Only static helpers and nested looks live here, so no instance is ever made.
     */
    private PhysicLooks() {}

    /**
     * The three colour channels are delegated to BookLooksA, so these looks tint exactly as the
     * looks there do.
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

    /**
     * This is the anchor point of the effect, and every look places its shapes as offsets from it.
     */
    private static Vec3 at(Sfx.Effect fx) {
        return BookLooksA.at(fx);
    }

    /**
     * This is the far end of a path, used by the looks for ARC kinds as the second point of their
     * line or pulse.
     */
    private static Vec3 end(Sfx.Effect fx) {
        return BookLooksA.end(fx);
    }

    /**
     * Two posts with bars wrapping shut between them, one after another.
     */
    public static final class Splint implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only shockwave effects are drawn; other kinds return false, so the caller does not
            // treat them as handled.
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The two posts.
            for (int side = -1; side <= 1; side += 2) {
                // The loop steps by two, so side is only -1 and 1, placing posts at x -0.42 and
                // +0.42, one unit tall.
                Vec3 post = c.m_82520_(side * 0.42, 0.35, 0.0);
                // Post alpha fades from 0.7 at t = 0 to 0.42 at t = 1, since 0.7 * (1 - 0.4) =
                // 0.42.
                Shapes.string(pose, buffers, post, post.m_82520_(0, 1.0, 0), eye, 0.05f, r, g, b, 0.7f * (1f - t * 0.4f));
            }
            // Four crossed bars, each closing in on its turn.
            for (int wrap = 0; wrap < 4; wrap++) {
                // Bar number wrap starts at t = wrap * 0.18, which gives 0, 0.18, 0.36 and 0.54;
                // earlier bars are skipped entirely.
                float due = wrap * 0.18f;
                if (t < due) continue;
                // Each bar takes 0.22 of t to close. For example, bar 1 at t = 0.29 gives (0.29 -
                // 0.18) / 0.22 = 0.5, so its half-width is 0.23.
                float closed = Math.min(1f, (t - due) / 0.22f);
                // The bars sit at heights 0.45, 0.73, 1.01 and 1.29, evenly spaced up the posts.
                double y = 0.45 + wrap * 0.28;
                double half = 0.46 * closed;
                // The two strings swap their z ends (-0.1 and +0.1), so from above each bar is a
                // shallow X.
                Shapes.string(pose, buffers, c.m_82520_(-half, y, -0.1), c.m_82520_(half, y, 0.1), eye, 0.045f, r, g, b, 0.85f);
                Shapes.string(pose, buffers, c.m_82520_(-half, y, 0.1), c.m_82520_(half, y, -0.1), eye, 0.045f, r, g, b, 0.85f);
            }
            return true;
        }
    }

    /**
     * Droplets falling under one firm line.
     */
    public static final class BloodStopper implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only smoke effects are drawn here.
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // A ring of droplets, falling together and not far.
            float fall = Math.min(1f, t * 2.4f);
            for (int i = 0; i < 5; i++) {
                // Five droplets are spaced a fifth of a turn apart, and the whole ring turns 0.4
                // radians over the effect.
                double a = Math.PI * 2 * i / 5 + t * 0.4;
                // Each droplet's depth is scaled by 0.6 + 0.1 * i. At full fall, droplet 0 sits
                // 0.27 below and droplet 4 sits 0.45 below, so they hang staggered.
                Vec3 p = c.m_82520_(Math.cos(a) * 0.35, -0.45 * fall * (0.6 + i * 0.1), Math.sin(a) * 0.35);
                Shapes.bead(pose, buffers, p, 0.09f, r, g, b, 0.9f - t * 0.2f);
            }
            // The firm line is 1.1 wide at the anchor's height and does not fade with t.
            Shapes.string(pose, buffers, c.m_82520_(-0.55, 0, 0), c.m_82520_(0.55, 0, 0), eye, 0.07f, r, g, b, 0.95f);
            return true;
        }
    }

    /**
     * A thin thread in flight, a bead where it lands, and two hoops while it lasts.
     */
    public static final class SlowDraught implements FigureLook {

        /**
         * Three kinds are handled: HAZE as the lingering hoops, ARC as the flight, and BURST as
         * the landing. Any other kind returns false.
         */
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // The lingering haze: two hoops, one above the other.
            if (fx.kind() == Sfx.Kind.HAZE) {
                float hr = red(fx), hg = green(fx), hb = blue(fx);
                // The radius is floored at 0.2, so a zero or negative radius still shows a hoop;
                // the upper hoop is 80 percent of that size, 0.22 higher.
                Shapes.hoop(pose, buffers, at(fx), Math.max(0.2f, fx.radius()), hr, hg, hb, 0.30f);
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.22, 0), Math.max(0.2f, fx.radius()) * 0.8f, hr, hg, hb, 0.22f);
                return true;
            }
            // The draught in flight: one thin thread.
            if (fx.kind() == Sfx.Kind.ARC) {
                float vr = red(fx), vg = green(fx), vb = blue(fx);
                // The thread is very thin and its alpha runs from 0.4 at t = 0 down to nothing at
                // t = 1.
                Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.022f, vr, vg, vb, (1f - t) * 0.4f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);

            // The landing bead grows from 0.13 to 0.18 while its alpha falls from 1 to 0.5.
            Shapes.bead(pose, buffers, c, 0.13f + t * 0.05f, r, g, b, 1f - t * 0.5f);
            // The flare's turn argument grows to 90 over the effect while its alpha fades from
            // 0.45.
            Shapes.flare(pose, buffers, c, 0.28f, t * 90f, r, g, b, (1f - t) * 0.45f);
            // A faint vertical thread runs from 0.3 below the landing point to 0.7 above it.
            Shapes.string(pose, buffers, c.m_82520_(0, -0.3, 0), c.m_82520_(0, 0.7, 0), eye, 0.02f, r, g, b, 0.22f);
            return true;
        }
    }

    /**
     * Plumes of fire rising around the feet.
     */
    public static final class SecondWind implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // A flame effect is a single plume 0.85 tall, capped by a bead at that same height,
            // both fading with 1 - t.
            if (fx.kind() == Sfx.Kind.FLAME) {
                float fr = red(fx), fg = green(fx), fb = blue(fx);
                Vec3 f = at(fx);
                Shapes.plume(pose, buffers, f, eye, 0.85f, 0.08f, 0, 0, fr, fg, fb, (1f - t) * 0.8f);
                Shapes.bead(pose, buffers, f.m_82520_(0, 0.85, 0), 0.09f, fr, fg, fb, (1f - t) * 0.7f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Four plumes, leaning outward.
            for (int i = 0; i < 4; i++) {
                // The four plumes are a quarter turn apart, offset by 0.4 radians so none lines up
                // with the x or z axis.
                double a = (Math.PI / 2) * i + 0.4;
                // The bases sit on a 0.42 ring, 0.7 below the anchor, near the feet.
                Vec3 base = c.m_82520_(Math.cos(a) * 0.42, -0.7, Math.sin(a) * 0.42);
                // The lean arguments repeat the plume's own direction scaled to 0.14, so each
                // plume leans away from the centre.
                Shapes.plume(pose, buffers, base, eye, 1.15f, 0.09f, Math.cos(a) * 0.14, Math.sin(a) * 0.14, r, g, b, (1f - t) * 0.8f);
            }
            return true;
        }
    }

    /**
     * Two halves of a bone closing the gap between them, with a flash as it sets.
     */
    public static final class SetBone implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only fracture effects are drawn.
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Two ends across a break, closing as the effect runs.
            double gap = 0.34 * (1f - t);
            Shapes.string(pose, buffers, c.m_82520_(-0.75, 0, 0), c.m_82520_(-gap, 0, 0), eye, 0.10f, r, g, b, 0.9f);
            // The right half is raised 0.1, so the two halves meet offset rather than in one
            // straight line.
            Shapes.string(pose, buffers, c.m_82520_(gap, 0.1, 0), c.m_82520_(0.75, 0.1, 0), eye, 0.10f, r, g, b, 0.9f);
            if (t > 0.7f) { // shut, and a small flash where the bone set
                // Shut runs from 0 to 1 over the last 0.3 of t. At t = 0.85 it is 0.5, giving a
                // white flare of size 0.575 at alpha 0.425.
                float shut = (t - 0.7f) / 0.3f;
                Shapes.flare(pose, buffers, c, 0.3f + shut * 0.55f, 0f, 1f, 1f, 1f, (1f - shut) * 0.85f);
            }
            return true;
        }
    }

    /**
     * Five tethers drawn in to beads around a fading ring.
     */
    public static final class Numb implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only haze effects are drawn.
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 5; i++) {
                double a = Math.PI * 2 * i / 5;
                // Each tether rises from a 0.5 ring 0.55 below the anchor to a 0.3 ring 0.05 below
                // it, so all five slope inward to their beads.
                Vec3 from = c.m_82520_(Math.cos(a) * 0.5, -0.55, Math.sin(a) * 0.5);
                Vec3 to = c.m_82520_(Math.cos(a) * 0.3, -0.05, Math.sin(a) * 0.3);
                Shapes.string(pose, buffers, from, to, eye, 0.035f, r, g, b, 0.55f);
                Shapes.bead(pose, buffers, to, 0.055f, r, g, b, 0.7f);
            }
            // Only the ring fades with t; the tethers and beads keep constant alpha.
            Shapes.hoop(pose, buffers, c.m_82520_(0, -0.05, 0), 0.4f, r, g, b, (1f - t) * 0.4f);
            return true;
        }
    }

    /**
     * Nine forked threads climbing around the caster, rising as they turn; the longer it stands,
     * the stronger it shows.
     */
    public static final class Fever implements FigureLook {

        /**
         * This is the highest value standing returns for the haze.
         */
        private static final float FORKED = 0.6f;

        /**
         * This is how long the haze must stand to reach FORKED.
         */
        private static final float CLIMB = 10f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The reach is floored at 1, so a small or zero radius still spreads the threads.
            float reach = Math.max(1f, fx.radius());
            for (int i = 0; i < 9; i++) {
                // Nine threads are a ninth of a turn apart, and the whole set turns 1.1 radians
                // over the effect.
                double a = Math.PI * 2 * i / 9 + t * 1.1;
                // The value i % 3 picks one of three distances: 0.35, 0.59 or 0.83 times the
                // reach.
                double out = reach * (0.35 + (i % 3) * 0.24);
                Vec3 base = c.m_82520_(Math.cos(a) * out, -0.9, Math.sin(a) * out);
                // The stem height grows from 1 at t = 0 to 1.9 at t = 1, so the threads climb as
                // they turn.
                float rise = 1f + t * 0.9f;
                Vec3 mid = base.m_82520_(0, rise, 0);
                Shapes.string(pose, buffers, base, mid, eye, 0.05f, r, g, b, 0.45f);
                // The two forks split 0.26 each way along x only and rise 0.4, regardless of the
                // thread's angle.
                Shapes.string(pose, buffers, mid, mid.m_82520_(0.26, 0.4, 0), eye, 0.035f, r, g, b, 0.35f);
                Shapes.string(pose, buffers, mid, mid.m_82520_(-0.26, 0.4, 0), eye, 0.035f, r, g, b, 0.35f);
            }
            return true;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // For haze the value ramps linearly with time stood and caps at FORKED: stood 5 gives
            // 0.3, and stood 10 or more gives 0.6. Other kinds use FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.HAZE ? Math.min(FORKED, FORKED * stood / CLIMB)
                    : FigureLook.heldAt(fx.kind());
        }
    }

    /**
     * Two hoops at the chest a breath apart, side lines joining them, and a bead held above.
     */
    public static final class HeldBreath implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only shockwave effects are drawn, and nothing here varies with t.
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 1.1, 0); // the chest, not the feet
            // The lower hoop is brighter (0.8) than the one 0.3 above (0.6). The side lines at x
            // plus and minus 0.44 sit on both hoops' rims.
            Shapes.hoop(pose, buffers, c, 0.44f, r, g, b, 0.8f);
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.3, 0), 0.44f, r, g, b, 0.6f);
            Shapes.string(pose, buffers, c.m_82520_(-0.44, 0, 0), c.m_82520_(-0.44, 0.3, 0), eye, 0.03f, r, g, b, 0.5f);
            Shapes.string(pose, buffers, c.m_82520_(0.44, 0, 0), c.m_82520_(0.44, 0.3, 0), eye, 0.03f, r, g, b, 0.5f);
            // The held breath: a bead above the hoops.
            Shapes.bead(pose, buffers, c.m_82520_(0, 0.62, 0), 0.10f, r, g, b, 0.9f);
            return true;
        }
    }

    /**
     * A shaking line settling between two brackets; the slash is a single fading shard.
     */
    public static final class SteadyHand implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // A slash effect is a single horizontal shard, reach either side of the anchor. The
            // reach is floored at 0.4 and the shard fades linearly to nothing.
            if (fx.kind() == Sfx.Kind.SLASH) {
                float sr = red(fx), sg = green(fx), sb = blue(fx);
                Vec3 s = at(fx);
                float reach = Math.max(0.4f, fx.radius());
                Shapes.shard(pose, buffers, s.m_82520_(-reach, 0, 0), s.m_82520_(reach, 0, 0), eye, 0.035f, sr, sg, sb,
                        1f - t);
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Shake runs from 0.16 at t = 0 to nothing at t = 1, so the wave between x -0.65 and
            // +0.65 flattens as the effect ends.
            float shake = (1f - t) * 0.16f;
            Shapes.wave(pose, buffers, c.m_82520_(-0.65, 0, 0), c.m_82520_(0.65, 0, 0), eye, shake, 5f, t * 12f, 0.04f,
                    r, g, b, 0.85f);
            // The two short brackets stand at the wave's ends, 0.2 tall, and do not move.
            Shapes.string(pose, buffers, c.m_82520_(-0.65, -0.1, 0), c.m_82520_(-0.65, 0.1, 0), eye, 0.03f, r, g, b, 0.7f);
            Shapes.string(pose, buffers, c.m_82520_(0.65, -0.1, 0), c.m_82520_(0.65, 0.1, 0), eye, 0.03f, r, g, b, 0.7f);
            return true;
        }
    }

    /**
     * A widening ring sinking toward the ground, three beads turning above it; the shockwave is a
     * shrinking hoop.
     */
    public static final class Sleep implements FigureLook {

        /** Highest standing alpha. */
        private static final float LAID = 0.8f;

        /** Time stood to reach it. */
        private static final float SINKS = 30f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                float sr = red(fx), sg = green(fx), sb = blue(fx);
                // The hoop's radius is the floored effect radius times (1.4 - t), shrinking from
                // 1.4 times to 0.4 times while its alpha fades from 0.75.
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.05, 0), Math.max(0.2f, fx.radius()) * (1.4f - t), sr,
                        sg, sb, (1f - t) * 0.75f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The haze sinks from 0.55 above the anchor at t = 0 down to the anchor at t = 1.
            float down = 0.55f * (1f - t);
            // A single alpha from FigureLook.held with LAID scales both the ring and the beads.
            float alpha = FigureLook.held(t, LAID);
            // The ring widens from 0.35 to 0.7 while it sinks.
            Shapes.hoop(pose, buffers, c.m_82520_(0, down, 0), 0.35f + t * 0.35f, r, g, b, alpha * 0.7f);
            for (int i = 0; i < 3; i++) {
                // The three beads are a third of a turn apart and turn 0.6 radians over the
                // effect, always 0.3 above the ring.
                double a = Math.PI * 2 * i / 3 + t * 0.6;
                Vec3 p = c.m_82520_(Math.cos(a) * 0.3, down + 0.3, Math.sin(a) * 0.3);
                Shapes.bead(pose, buffers, p, 0.07f, r, g, b, alpha * 0.8f);
            }
            return true;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // For haze the value ramps with time stood and caps at LAID: stood 15 gives 0.4, and
            // 30 or more gives 0.8. Other kinds use FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.HAZE ? Math.min(LAID, LAID * stood / SINKS) : FigureLook.heldAt(fx.kind());
        }
    }

    /**
     * A ring at the feet, six threads drawn in to its rim, each with a fading spur.
     */
    public static final class Constitution implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only shockwave effects are drawn.
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The ring radius is fixed at 1.15, and the threads' rim points use the same value so
            // they land on the ring.
            float ring = 1.15f;
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.06, 0), ring, r, g, b, 0.8f);
            for (int i = 0; i < 6; i++) {
                double a = Math.PI * 2 * i / 6;
                // the threads start outside the ring and draw in over time.
                double in = 1.8 - t * 0.55;
                Vec3 from = c.m_82520_(Math.cos(a) * in, 0.5, Math.sin(a) * in);
                Vec3 rim = c.m_82520_(Math.cos(a) * ring, 0.35, Math.sin(a) * ring);
                Shapes.string(pose, buffers, from, rim, eye, 0.04f, r, g, b, 0.6f);
                // The spur heads along (-sin a, cos a), at right angles to the thread's direction,
                // 0.45 long and 0.28 up, and it fades with 1 - t.
                Vec3 off = rim.m_82520_(-Math.sin(a) * 0.45, 0.28, Math.cos(a) * 0.45);
                Shapes.string(pose, buffers, rim, off, eye, 0.03f, r, g, b, 0.45f * (1f - t));
            }
            return true;
        }
    }

    /**
     * A white strike with a flash, then a fading line to where it struck.
     */
    public static final class Shock implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only arc effects are drawn.
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // The first fifth of t is the strike. After that only the fading line remains, so the
            // two branches never overlap.
            if (t < 0.2f) { // the strike itself: a line drawn by light, then a flash
                // Hit falls from 1 to 0 across the strike. At t = 0.1 it is 0.5, giving a white
                // shard of width 0.12 and a flare of size 0.375.
                float hit = 1f - t / 0.2f;
                Shapes.shard(pose, buffers, from, to, eye, 0.16f * hit + 0.04f, 1f, 1f, 1f, 0.95f);
                Shapes.flare(pose, buffers, from, 0.75f * hit, 0f, r, g, b, hit * 0.9f);
            } else { // then a fading line
                // After rescales the remaining 0.8 of t to run from 0 to 1. At t = 0.6 it is 0.5,
                // so the line's alpha is 0.175.
                float after = (t - 0.2f) / 0.8f;
                Shapes.string(pose, buffers, from, to, eye, 0.02f, r, g, b, (1f - after) * 0.35f);
            }
            return true;
        }
    }

    /**
     * Embers rising across a scorched patch, inside a ring at its edge.
     */
    public static final class LongConvalescence implements FigureLook {

        /**
         * LIFT sets both the ember hold passed to FigureLook.held and the wrap length of standing.
         * PACE divides time stood in standing.
         */
        private static final float LIFT = 1f / 3f;
        private static final float PACE = 24f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SCORCH) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1f, fx.radius());
            for (int i = 0; i < 10; i++) { // the embers, rising and spent
                // Each ember's angle gets an extra i * 0.31 on top of the even tenth-turn step, so
                // the ten embers are spaced unevenly.
                double a = Math.PI * 2 * i / 10 + i * 0.31;
                // The value i % 4 picks one of four distances: 0.25, 0.45, 0.65 or 0.85 times the
                // reach. The reach is floored at 1.
                double out = reach * (0.25 + (i % 4) * 0.20);
                Vec3 base = c.m_82520_(Math.cos(a) * out, 0.05, Math.sin(a) * out);
                // Lift cycles through its 0.35 to 0.9 range three times over the effect, taking
                // the fractional part of i + 3t.
                float lift = 0.35f + ((i + t * 3f) % 1f) * 0.55f;
                Shapes.string(pose, buffers, base, base.m_82520_(0.1, lift, 0), eye, 0.035f, r, g, b,
                        FigureLook.held(t, LIFT) * 0.5f);
            }
            // the ring at the edge.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.04, 0), reach * 0.92f, r, g, b, 0.35f);
            return true;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // For scorch the value is a sawtooth that rises and wraps every 8 units stood. For
            // example, stood 12 gives 0.5 % (1/3), about 0.167. Other kinds use FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.SCORCH ? (stood / PACE) % LIFT : FigureLook.heldAt(fx.kind());
        }
    }

    /**
     * Twelve bright spines flung outward, fading after a short hold.
     */
    public static final class Adrenaline implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only burst effects are drawn.
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Hard stays at 1 for the first 0.15 of t and then falls linearly to 0 at t = 1; at t
            // = 0.575 it is 0.5.
            float hard = t < 0.15f ? 1f : 1f - (t - 0.15f) / 0.85f;
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * 2 * i / 12;
                // The value i % 3 sets one of three heights: -0.4, 0.02 or 0.44. Neighbouring
                // spines therefore step up and down around the 0.34 ring.
                Vec3 base = c.m_82520_(Math.cos(a) * 0.34, (i % 3) * 0.42 - 0.4, Math.sin(a) * 0.34);
                // Each tip extends a further 0.36 outward along the spine's own angle and 0.1
                // upward.
                Vec3 tip = base.m_82520_(Math.cos(a) * 0.36, 0.1, Math.sin(a) * 0.36);
                Shapes.shard(pose, buffers, base, tip, eye, 0.05f, r, g, b, hard * 0.9f);
            }
            return true;
        }
    }

    /**
     * A shell worn by a player, its film flaring while a hit on it is fresh.
     */
    public static final class SecondSkin implements FigureLook, Shield.Wearer {

        /** Effect ids by plate count, zero to three. */
        private static final String[] PLATES = {
                "fig_second_skin_one_haze", "fig_second_skin_one_haze",
                "fig_second_skin_two_haze", "fig_second_skin_haze" };

        /**
         * For Shield.Wearer, an arc counts as a hit on the shell only when the effect has a
         * non-zero standing value.
         */
        @Override
        public boolean isHit(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
        }

        /**
         * A haze with a non-zero standing value is reported as drawn by this look itself, the same
         * case draw handles as the shell.
         */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.HAZE && fx.standing() != 0;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Hits on a standing shell draw nothing here.
            if (fx.kind() == Sfx.Kind.ARC && fx.standing() != 0) return true;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The shell: an effect mark on the wearer, and a film on the body.
            if (fx.kind() == Sfx.Kind.HAZE && fx.standing() != 0) {
                Vec3 sent = at(fx);
                // The radius is rounded and clamped to the array range. For example, 2.4 rounds to
                // 2 and picks the two-plate id, while a negative radius gives index 0.
                String id = PLATES[Math.max(0, Math.min(PLATES.length - 1, Math.round(fx.radius())))];
                // When Shield.wornByTheEye holds, the mark is placed without feet or facing at a
                // fixed height of 1.8. The method returns early, so no body film is drawn in that
                // case.
                if (Shield.wornByTheEye(fx, sent)) {
                    EffekMarks.worn(fx, id, null, null, 1.8f);
                    return true;
                }
                Vec3 feet = Shield.wornFeet(fx, sent);
                // Who may be null. The mark is still placed from feet, but the film step below is
                // then skipped.
                Player who = Shield.wornBy(fx, sent);
                EffekMarks.worn(fx, id, feet, NearWarLooks.Worn.front(who, feet, eye),
                        NearWarLooks.Worn.height(who));

                Vec3 centre = feet.m_82520_(0, 0.95, 0);
                // The film grows with the plates and flares while a hit is fresh.
                float plates = Math.max(0f, Math.min(3f, fx.radius()));
                List<Shield.Hit> hits = Shield.wornHits(fx.figure(), fx.standing(), centre);
                float film = (1f - t) * (0.4f + 0.2f * plates);
                if (who != null) {
                    // A hit younger than the struck threshold multiplies the film alpha by 1.6 for
                    // that frame.
                    float flare = struck(hits) ? 1.6f : 1f;
                    // The film is keyed by the player's m_19879_ value and given alpha film * 0.6
                    // * flare.
                    BodyShellLayer.wear(who.m_19879_(), BodyShellLayer.FILM, r, g, b, film * 0.6f * flare, 0.006f);
                }
                return true;
            }
            // The breaking draws nothing.
            if (fx.kind() == Sfx.Kind.FRACTURE) return true;
            // A brief flash of film on the nearest player.
            if (fx.kind() == Sfx.Kind.FROST) {
                // K rescales the first 0.15 of t to run from 0 to 1. From k = 1 onward the method
                // returns without drawing.
                float k = t / 0.15f;
                if (k >= 1f) return true;
                Vec3 centre = at(fx).m_82520_(0, 0.95, 0);
                // quickly in, then out again.
                float alpha = Math.min(1f, k * 6f) * (1f - k);
                // The search looks for the nearest living body within 1.5 of the anchor, and only
                // a player gets the film. Any other body, or none, draws nothing.
                LivingEntity body = NearWarLooks.Worn.nearest(at(fx), 1.5, null);
                if (body instanceof Player player)
                    BodyShellLayer.wear(player.m_19879_(), BodyShellLayer.FILM, r, g, b, alpha, 0.02f);
                return true;
            }
            return false;
        }
    }

    /**
     * Whether any hit on the shell is younger than eight.
     */
    static boolean struck(List<Shield.Hit> hits) {
        // An empty list returns false, and the loop stops at the first hit with age under 8.
        for (Shield.Hit hit : hits) if (hit.age() < 8f) return true;
        return false;
    }

    /**
     * Three legs under the caster, trembling where they ought to stand.
     */
    public static final class Palsy implements FigureLook {

        /**
         * SHAKE is the length that standing wraps at, and PACE divides time stood.
         */
        private static final float SHAKE = 0.24166097f;
        private static final float PACE = 22f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 3; i++) {
                double a = Math.PI * 2 * i / 3;
                // The wobble swings up to 0.10 each way, and each leg's phase is offset by 2.1 so
                // the three legs tremble out of step.
                double wob = Math.sin(t * 26 + i * 2.1) * 0.10;
                // The foot moves by +wob and the top by -wob along x, so each leg rocks about its
                // middle instead of sliding.
                Vec3 from = c.m_82520_(Math.cos(a) * 0.3 + wob, -0.3, Math.sin(a) * 0.3);
                Vec3 to = c.m_82520_(Math.cos(a) * 0.44 - wob, 0.34, Math.sin(a) * 0.44);
                Shapes.string(pose, buffers, from, to, eye, 0.035f, r, g, b, 0.7f);
            }
            return true;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // For haze the value is 0.15 plus a sawtooth of stood / PACE modulo SHAKE, so it never
            // drops below 0.15 and wraps back each cycle. Other kinds use FigureLook.heldAt.
            return fx.kind() == Sfx.Kind.HAZE ? 0.15f + ((stood / PACE) % SHAKE) : FigureLook.heldAt(fx.kind());
        }
    }

    /**
     * One crisp seam flaring open and drawing itself closed.
     */
    public static final class CleanWound implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only slash effects are drawn.
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Open rises from 0 to 1 by t = 0.4 and falls back to 0 at t = 1. At t = 0.7 it is
            // 0.5, making the white seam 0.045 thick.
            float open = t < 0.4f ? t / 0.4f : 1f - (t - 0.4f) / 0.6f;
            Shapes.string(pose, buffers, c.m_82520_(-0.26, 0, 0), c.m_82520_(0.26, 0, 0), eye, 0.02f + open * 0.05f, 1f,
                    1f, 1f, 0.9f);
            // the bead climbs past the line: it is leaving, not landing.
            Shapes.bead(pose, buffers, c.m_82520_(0, 0.2 + t * 0.75, 0), 0.1f * (1f - t * 0.6f), r, g, b,
                    (1f - t) * 0.9f);
            return true;
        }
    }

    /**
     * A ring of six sheets, rising and fading.
     */
    public static final class Sober implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only smoke effects are drawn.
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 6; i++) {
                double a = Math.PI * 2 * i / 6;
                // Face is a horizontal unit direction for each sixth of a turn. It both places the
                // sheet and is passed as its facing, so every sheet faces outward.
                Vec3 face = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Each sheet's centre is 0.34 out along face and rises 1.2 over the effect, fading
                // from 0.7 alpha.
                Shapes.sheet(pose, buffers, c.m_82549_(face.m_82490_(0.34)).m_82520_(0, t * 1.2, 0), face, 0.24f, 0.16f,
                        r, g, b, (1f - t) * 0.7f);
            }
            return true;
        }
    }

    /**
     * Two upright lines bridged by four bars, with a pulsing bead between them.
     */
    public static final class GraftedHand implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only fracture effects are drawn.
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The far line is raised 0.16, so the bars joining the two lines slope upward.
            Vec3 near = c.m_82520_(-0.34, 0, 0), far = c.m_82520_(0.34, 0.16, 0);
            Shapes.string(pose, buffers, near.m_82520_(0, -0.42, 0), near.m_82520_(0, 0.42, 0), eye, 0.05f, r, g, b,
                    0.85f);
            Shapes.string(pose, buffers, far.m_82520_(0, -0.42, 0), far.m_82520_(0, 0.42, 0), eye, 0.05f, r, g, b, 0.85f);
            for (int i = 0; i < 4; i++) {
                double y = -0.3 + i * 0.22;
                Shapes.string(pose, buffers, near.m_82520_(0, y, 0), far.m_82520_(0, y + 0.12, 0), eye, 0.03f, r, g, b,
                        0.6f + (i % 2) * 0.2f);
            }
            // The bead pulses between alpha 0.5 and 0.9, following the absolute value of sin(6t).
            Shapes.bead(pose, buffers, c.m_82520_(0, 0.08, 0), 0.09f, r, g, b, 0.5f + (float) Math.abs(Math.sin(t * 6)) * 0.4f);
            return true;
        }
    }

    /**
     * A thread reaching out to a bead; the burst is a line with beads appearing one by one.
     */
    public static final class Marrow implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // The arc reaches out along its path.
            if (fx.kind() == Sfx.Kind.ARC) {
                float ar = red(fx), ag = green(fx), ab = blue(fx);
                Vec3 from = at(fx), to = end(fx);
                // The moving point reaches the end once t passes 0.625, which is 1 / 1.6, and then
                // stays there while its bead fades.
                Vec3 travelling = from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1f, t * 1.6f)));
                Shapes.string(pose, buffers, from, travelling, eye, 0.055f, ar, ag, ab, 0.8f);
                Shapes.bead(pose, buffers, travelling, 0.1f, ar, ag, ab, (1f - t) * 0.9f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);

            // The long line ends at x 0.1, where a short upright cross line stands. The beads
            // continue to its right.
            Shapes.string(pose, buffers, c.m_82520_(-0.62, 0, 0), c.m_82520_(0.1, 0, 0), eye, 0.07f, r, g, b, 0.9f);
            Shapes.string(pose, buffers, c.m_82520_(0.1, -0.16, 0), c.m_82520_(0.1, 0.16, 0), eye, 0.04f, r, g, b, 0.8f);
            // Beads appearing one at a time.
            List<Vec3> dashes = new ArrayList<>(3);
            for (int i = 0; i < 3; i++) {
                // Bead i appears at t = 0, 0.22 or 0.44, at x 0.26, 0.46 or 0.66. The list holds
                // one to three points depending on t.
                float due = i * 0.22f;
                if (t < due) continue;
                dashes.add(c.m_82520_(0.26 + i * 0.20, 0, 0));
            }
            Shapes.beads(pose, buffers, dashes, 0.08f, r, g, b, 0.75f);
            return true;
        }
    }

    /**
     * A pulse travelling along a thread; the burst is a turning flare with a white core.
     */
    public static final class WakingNerve implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.BURST) {
                float br = red(fx), bg = green(fx), bb = blue(fx);
                // On a burst, the flare grows from 0.26 to 0.40 while turning, with a white bead
                // at its core; both fade with 1 - t.
                Shapes.flare(pose, buffers, at(fx), 0.26f + t * 0.14f, t * 40f, br, bg, bb, (1f - t) * 0.9f);
                Shapes.bead(pose, buffers, at(fx), 0.09f, 1f, 1f, 1f, (1f - t) * 0.8f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            Shapes.string(pose, buffers, from, to, eye, 0.025f, r, g, b, 0.55f);
            // the pulse, carried from start to end over the effect's life
            Vec3 travelling = from.m_82549_(to.m_82546_(from).m_82490_(t));
            Shapes.bead(pose, buffers, travelling, 0.1f, r, g, b, 0.95f);
            Shapes.hoop(pose, buffers, from, 0.34f, 0f, 0f, 1f, r, g, b, 0.6f);
            return true;
        }
    }

    /**
     * Stepped rings with eight posts standing at the rim.
     */
    public static final class Rigor implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only frost effects are drawn.
            if (fx.kind() != Sfx.Kind.FROST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1f, fx.radius());
            // The four rings have radii of 0.35, 0.57, 0.79 and 1.01 times the reach. The reach is
            // floored at 1. Each ring sits 0.02 higher than the last, and their alpha drops from
            // 0.5 to 0.26.
            for (int ring = 0; ring < 4; ring++) { // the rings, stepping up outward
                Shapes.hoop(pose, buffers, c.m_82520_(0, 0.03 + ring * 0.02, 0),
                        reach * (0.35f + ring * 0.22f), r, g, b, 0.5f - ring * 0.08f);
            }
            for (int i = 0; i < 8; i++) { // the posts at the rim
                double a = Math.PI * 2 * i / 8;
                // The eight posts stand at 0.99 times the reach, just inside the outermost ring,
                // and they fade with 1 - t.
                Vec3 nail = c.m_82520_(Math.cos(a) * reach * 0.99, 0, Math.sin(a) * reach * 0.99);
                Shapes.post(pose, buffers, nail, eye, 0.34f, 0.04f, r, g, b, (1f - t) * 0.7f);
            }
            return true;
        }
    }
}
