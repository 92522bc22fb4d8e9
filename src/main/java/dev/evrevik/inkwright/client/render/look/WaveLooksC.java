/*
 * Holds a batch of figure looks, each drawing one spell effect's figure in world space for the Sfx
 * kinds it recognises. A look's draw returns false for any kind it does not handle. Otherwise it
 * returns true, either after drawing or, for some kinds, without drawing anything. Each draw
 * receives progress t, and most fade with 1 - t. Colour and endpoints come through the shared
 * helpers, which forward to BookLooksA. Several looks also override ownDrawing and standing. Some
 * start a named EffekMarks figure first and use its boolean result to decide whether their own
 * inline shapes are still drawn.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.render.prop.Chains;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Figure looks, batch C. */
public final class WaveLooksC {

    /**
     * Only nested looks and static helpers live here, so the class is never instantiated.
     */
    private WaveLooksC() {}

    /**
     * This and the next four helpers forward to BookLooksA, so every look in this batch reads
     * colour, start point and end point the same way.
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

    /** A glowing lamp with fading hoops hanging below it. */
    public static final class Lantern implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            // Only FLAME effects are drawn; any other kind returns false.
            if (fx.kind() != Sfx.Kind.FLAME) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 lamp = at(fx);
            // Alpha fades linearly: fully opaque at t = 0 and invisible at t = 1.
            float a = 1f - t;
            Shapes.bead(s, buf, lamp, 0.22f, r, g, b, 0.95f * a);
            // Hoop i hangs 0.6 * i below the lamp, with radius 0.5 * i and alpha 0.35 / i. For i =
            // 3 at t = 0 that is 1.8 down, radius 1.5, alpha about 0.117.
            for (int i = 1; i <= 3; i++) {
                Shapes.hoop(s, buf, lamp.m_82492_(0, i * 0.6, 0), 0.5f * i, r, g, b, 0.35f / i * a);
            }
            return true;
        }
    }

    /** An eye whose lids open over the first half of the effect. */
    public static final class Nightsight implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The eye centre sits 1.5 above the effect point.
            Vec3 c = at(fx).m_82520_(0, 1.5, 0);
            Vec3 dir = Shapes.along(fx.yaw(), 0f);
            // side is the cross product of the facing with world up, normalised, and spreads the
            // beads across the eye.
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            // open eases from 0 to 0.18 along a quarter sine over the first half of t, then holds
            // at 0.18. For example, t = 0.25 gives sin(pi/4) * 0.18, about 0.127.
            float open = (float) Math.sin(Math.min(1f, t * 2f) * Math.PI / 2) * 0.18f;
            for (int i = -3; i <= 3; i++) {
                double x = i * 0.09;
                // Lid height falls off as a parabola across the seven bead columns. Column i = 0
                // gets the full open value, i = ±1 gets 8/9 of it, and i = ±3 gets zero, so the
                // two lids meet at the corners.
                double lid = open * (1 - (double) (i * i) / 9);
                // Upper and lower lid beads mirror each other about the centre, one raised by lid
                // and the other lowered by it.
                Shapes.bead(s, buf, c.m_82549_(side.m_82490_(x)).m_82520_(0, lid, 0), 0.04f, r, g, b, (1f - t) * 0.9f);
                Shapes.bead(s, buf, c.m_82549_(side.m_82490_(x)).m_82492_(0, lid, 0), 0.04f, r, g, b, (1f - t) * 0.9f);
            }
            // A white centre bead is drawn in fixed white and ignores the effect colour.
            Shapes.bead(s, buf, c, 0.08f, 1f, 1f, 1f, 1f - t);
            return true;
        }
    }

    /** Two shutters closing in front of the eye point. */
    public static final class ShutteredEye implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 1.5, 0);
            Vec3 dir = Shapes.along(fx.yaw(), 0f);
            // gap shrinks from 0.4 at t = 0 to 0 at t = 0.5 and stays 0 after that, so the
            // shutters close during the first half and then hold.
            double gap = 0.4 * (1f - Math.min(1f, t * 2f));
            // Both sheets sit 0.4 ahead of the centre along the facing, moved up and down by gap +
            // 0.15. Even when fully closed, their centres stay 0.3 apart.
            Shapes.sheet(s, buf, c.m_82549_(dir.m_82490_(0.4)).m_82520_(0, gap + 0.15, 0), dir, 0.35f, 0.12f, r, g, b, 0.8f);
            Shapes.sheet(s, buf, c.m_82549_(dir.m_82490_(0.4)).m_82492_(0, gap + 0.15, 0), dir, 0.35f, 0.12f, r, g, b, 0.8f);
            return true;
        }
    }

    /** A dark ground spot, and a person-shaped shadow lying behind the mark. */
    public static final class CastShadow implements FigureLook {
        /**
         * The horizontal distance from the mark back to where the shadow's feet lie. thrower also
         * uses it as the distance at which it expects the casting entity.
         */
        private static final double THROW = 1.4;

        /**
         * Claims SMOKE and the standing SHOCKWAVE. BURST is also drawn by draw but is not claimed
         * here.
         */
        @Override public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SMOKE
                    || (fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0);
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.BURST) {
                // A dark ring on the ground where the cast landed.
                float r = Math.max(0.2f, fx.radius());
                Vec3 c = at(fx).m_82492_(0, 0.05, 0);
                InkCover.ring(s, buf, c, r * 0.65f, r, 0, 360, 0.05f, 0.05f, 0.1f, (1f - t) * 0.95f);
                return true;
            }
            // Returning true without drawing marks the standing shockwave as handled, which
            // matches ownDrawing.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0) {
                return true; // nothing drawn for the standing shockwave
            }
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            // The result of the named figure is ignored, so the silhouette below is drawn whether
            // it played or not.
            EffekMarks.figure(fx, "fig_cast_shadow_smoke");
            // The shadow lies THROW blocks back from the mark along the away direction.
            Vec3 middle = at(fx).m_82492_(0, 0.05, 0);
            Vec3 away = Shapes.along(fx.yaw(), 0f);
            // Default height when no thrower is found; 1.8 makes silhouette's scale k exactly 1.5.
            double tall = 1.8;
            LivingEntity body = thrower(middle);
            if (body != null) {
                // Take the away direction and height from the nearby thrower.
                Vec3 feet = body.m_20182_();
                // A horizontal vector from the thrower's feet to the mark, with y dropped so the
                // shadow direction stays flat.
                Vec3 f = new Vec3(middle.f_82479_ - feet.f_82479_, 0, middle.f_82481_ - feet.f_82481_);
                // It is normalised only when the thrower stands more than 0.01 horizontally from
                // the mark (squared length 1e-4). Otherwise the yaw direction is kept, so a zero
                // vector is never normalised.
                if (f.m_82556_() > 1e-4) away = f.m_82541_();
                // The bounding-box height of the thrower replaces the default, so taller or
                // shorter bodies cast a longer or shorter shadow.
                tall = body.m_20206_();
            }
            // Feet go THROW back against away. With a thrower exactly 1.4 behind the mark, the
            // feet land under the thrower and the head, 1.62 * k = 2.43 along for height 1.8, lies
            // past the mark.
            silhouette(s, buf, middle.m_82546_(away.m_82490_(THROW)), away, tall, (1f - t) * 0.9f);
            return true;
        }

        /** The living entity whose horizontal distance from the mark best matches THROW. */
        @Nullable
        private static LivingEntity thrower(Vec3 middle) {
            Minecraft mc = Minecraft.m_91087_();
            // Returns null when there is no client instance or no loaded level.
            if (mc == null || mc.f_91073_ == null) return null;
            LivingEntity best = null;
            // Only entities whose horizontal distance lies within 0.6 of THROW qualify. The strict
            // comparison means the first-found entity keeps a tie.
            double miss = 0.6;
            // The search box is the mark inflated by 2 on every axis, so entities more than 2 away
            // on x, y or z are never considered.
            for (LivingEntity e : mc.f_91073_.m_45976_(LivingEntity.class,
                    new AABB(middle, middle).m_82400_(2.0))) {
                double dx = e.m_20185_() - middle.f_82479_, dz = e.m_20189_() - middle.f_82481_;
                // For example, an entity 1.0 away gives an offset of 0.4 and qualifies. One 2.0
                // away gives exactly 0.6, which fails the strict test.
                double off = Math.abs(Math.sqrt(dx * dx + dz * dz) - THROW);
                if (off < miss) { miss = off; best = e; }
            }
            return best;
        }

        /** A dark figure lying flat along the away direction: legs, torso, arms and head. */
        private static void silhouette(PoseStack s, MultiBufferSource buf, Vec3 feet, Vec3 away,
                                       double tall, float alpha) {
            // Nothing is drawn once the figure has almost completely faded.
            if (alpha <= 0.003f) return;
            Vec3 up = new Vec3(0, 1, 0);
            // side is away rotated a quarter turn in the horizontal plane, with the same
            // horizontal length as away.
            Vec3 side = new Vec3(-away.f_82481_, 0, away.f_82479_);
            double k = tall * 1.5 / 1.8; // proportions, scaled to the caster's true height
            // With tall = 1.8, k is 1.5 and w is 2.25. A body 0.9 tall halves both, to 0.75 and
            // 1.125.
            float w = (float) k * 1.5f; // trail width scales with the figure
            // Lifted 0.03 so the body trails sit just above the ground. The head disc below is
            // placed from feet without this lift.
            Vec3 floor = feet.m_82520_(0, 0.03, 0);
            // Each leg runs from the feet (along 0) to the hip (along 0.9) on the leg's side. It
            // splays to 0.11 at the knee and comes back to 0.1 at the hip.
            for (int leg = -1; leg <= 1; leg += 2) { // the two legs
                InkCover.trail(s, buf, List.of(
                        on(floor, away, side, k, 0.0, leg * 0.07),
                        on(floor, away, side, k, 0.48, leg * 0.11),
                        on(floor, away, side, k, 0.9, leg * 0.1)),
                        up, 0.07f * w, 0.09f * w, 0.05f, 0.05f, 0.1f, alpha);
            }
            // The torso and every other part use a fixed near-black colour (0.05, 0.05, 0.1); the
            // effect's own colour is never used in the shadow.
            InkCover.trail(s, buf, List.of( // the torso: hips, waist, shoulders
                    on(floor, away, side, k, 0.85, 0.0),
                    on(floor, away, side, k, 1.15, 0.0),
                    on(floor, away, side, k, 1.42, 0.0)),
                    up, 0.17f * w, 0.21f * w, 0.05f, 0.05f, 0.1f, alpha);
            // Each arm starts near the shoulder (along 1.4, 0.25 out) and runs back down toward
            // the hips (along 0.8, 0.3 out), so it lies beside the torso.
            for (int arm = -1; arm <= 1; arm += 2) { // an arm out of each shoulder
                InkCover.trail(s, buf, List.of(
                        on(floor, away, side, k, 1.4, arm * 0.25),
                        on(floor, away, side, k, 1.1, arm * 0.3),
                        on(floor, away, side, k, 0.8, arm * 0.3)),
                        up, 0.065f * w, 0.055f * w, 0.05f, 0.05f, 0.1f, alpha);
            }
            InkCover.disc(s, buf, on(feet, away, side, k, 1.62, 0.0), 0.15f * w,
                    0.05f, 0.05f, 0.1f, alpha); // the head
        }

        /** A point at (along, brush) in the away/side frame, scaled by k. */
        private static Vec3 on(Vec3 feet, Vec3 away, Vec3 side, double k,
                               double along, double brush) {
            // Both coordinates scale by k. along 1.62 with k 1.5 puts the head 2.43 from the feet
            // along away.
            return feet.m_82549_(away.m_82490_(along * k)).m_82549_(side.m_82490_(brush * k));
        }
    }

    /** A dark dome with a dark floor disc. */
    public static final class DarkLantern implements FigureLook {
        /**
         * The dome radius is the effect radius times SCALE, so radius 1 gives a dome 6 blocks
         * across its base radius.
         */
        private static final float SCALE = 6f;
        /**
         * A fixed near-black colour used for both the floor and the dome, in place of the effect
         * colour.
         */
        private static final float R = 0.04f, G = 0.035f, B = 0.07f;
        private static final int ROUND = 32; // longitude steps
        /**
         * Together with ROUND this gives 10 * 32 = 320 dome quads each frame.
         */
        private static final int UP = 10;   // latitude steps (a dome, not a sphere)

        @Override public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SMOKE;
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            // The figure's result is ignored, so the dome is always drawn inline.
            EffekMarks.figure(fx, "fig_dark_lantern_smoke");
            float a = 1f - t;
            // The dome's base sits 0.5 below the effect point.
            Vec3 base = at(fx).m_82492_(0, 0.5, 0);
            float reach = fx.radius() * SCALE;
            // A faint dark floor under the dome.
            InkCover.disc(s, buf, base, reach, R, G, B, 0.3f * a);
            // Latitude bands run from the base circle (lat 0) up to the apex (pi/2), which gives a
            // half sphere.
            for (int j = 0; j < UP; j++) {
                double lat0 = (Math.PI / 2) * j / UP;
                double lat1 = (Math.PI / 2) * (j + 1) / UP;
                for (int k = 0; k < ROUND; k++) {
                    double a0 = 2 * Math.PI * k / ROUND;
                    double a1 = 2 * Math.PI * (k + 1) / ROUND;
                    Vec3 p00 = point(base, reach, lat0, a0);
                    Vec3 p10 = point(base, reach, lat1, a0);
                    Vec3 p11 = point(base, reach, lat1, a1);
                    Vec3 p01 = point(base, reach, lat0, a1);
                    // Each cell's four corners take their own alpha from edge, so opacity varies
                    // smoothly across the dome with viewing angle.
                    Billboards.quadCorners(s, buf,
                            InkwrightRenderTypes.dark(Billboards.CORE),
                            p00, p10, p11, p01,
                            0.5f, 0.5f, 0.5f, 0.5f,
                            R, G, B,
                            1f, 1f, 1f, 1f,
                            edge(base, p00, eye) * a,
                            edge(base, p10, eye) * a,
                            edge(base, p11, eye) * a,
                            edge(base, p01, eye) * a);
                }
            }
            return true;
        }

        /** A point on the spherical dome over base. */
        private static Vec3 point(Vec3 base, float reach, double lat, double angle) {
            // cos(lat) shrinks the ring toward the top. lat 0 gives a point on the base circle of
            // radius reach; lat pi/2 gives the apex, reach above the base.
            double ring = Math.cos(lat) * reach;
            return base.m_82520_(Math.cos(angle) * ring, Math.sin(lat) * reach, Math.sin(angle) * ring);
        }

        /** Corner alpha: dense where the dome grazes the view, faint where it faces the eye. */
        private static float edge(Vec3 base, Vec3 p, Vec3 eye) {
            Vec3 n = p.m_82546_(base).m_82541_();
            Vec3 v = eye.m_82546_(p);
            // When the eye sits on the point it counts as fully facing, so a zero vector is never
            // normalised. abs makes the inner and outer faces behave alike.
            double facing = v.m_82556_() < 1e-8 ? 1 : Math.abs(n.m_82526_(v.m_82541_()));
            double grazing = 1 - facing;
            // Alpha runs from 0.2 where the dome faces the eye to 0.9 where it grazes the view.
            // The cube keeps most of the surface faint: grazing 0.5 gives 0.2 + 0.7 * 0.125, about
            // 0.29.
            return (float) (0.2 + 0.7 * grazing * grazing * grazing);
        }
    }

    /** A ghost figure that stands and holds. */
    public static final class Lookback implements FigureLook {
        /**
         * The formed point passed to Ghosts.Phase.stand, together with the other phase values in
         * draw.
         */
        static final float FORMED = 0.1f;

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.GHOST) return false;
            return Ghosts.draw(s, buf, fx, Ghosts.at(fx, t), eye,
                    Ghosts.Phase.stand(t, FORMED, 0.42f, 0.6f, 0f));
        }

        /**
         * GHOST effects take their held value from Ghosts.Phase.held with 6 and 0.1. Every other
         * kind falls back to FigureLook.heldAt.
         */
        @Override public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.GHOST
                    ? Ghosts.Phase.held(stood, 6f, 0.1f) : FigureLook.heldAt(fx.kind());
        }
    }

    /** A spinning flare with rays. */
    public static final class Signal implements FigureLook {
        /**
         * The value a BURST effect holds at, and the stood count over which it grows to that
         * value.
         */
        static final float FORMED = 0.5f, RUN = 22f;
        @Override public float standing(Sfx.Effect fx, float stood) {
            // The value grows linearly and is capped at FORMED. stood 11 gives 0.25; stood 22 or
            // more gives 0.5.
            return fx.kind() == Sfx.Kind.BURST ? Math.min(FORMED, FORMED * stood / RUN) : FigureLook.heldAt(fx.kind());
        }

        @Override public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0;
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            // The standing shockwave is claimed by ownDrawing and returns true here without
            // drawing.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0) return true;
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The flare's spin argument grows with t, by 30 per unit of progress.
            Shapes.flare(s, buf, c, 0.6f, t * 30f, r, g, b, 0.95f);
            for (int i = 0; i < 8; i++) {
                // Eight rays spaced 45 degrees apart, rotating slowly by t * 0.5 radians.
                double a = i * Math.PI / 4 + t * 0.5;
                // The ray tips lie in the world x-y plane at half the effect radius. They do not
                // turn with the effect's yaw.
                Vec3 tip = c.m_82520_(Math.cos(a) * fx.radius() * 0.5, Math.sin(a) * fx.radius() * 0.5, 0);
                Shapes.string(s, buf, c, tip, eye, 0.03f, r, g, b, 0.6f);
            }
            return true;
        }
    }

    /** A row of panes lit in order along the arc, with a smear running through them. */
    public static final class Glare implements FigureLook {
        @Override public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx);
            Vec3 dir = Shapes.along(fx.yaw(), fx.pitch());
            // One pane for every 3 blocks of radius, and never fewer than 2. Radius 10 gives 3
            // panes; radius 4 gives 2.
            int panels = Math.max(2, (int) (fx.radius() / 3));
            // The panes are only drawn inline when no effect played.
            boolean played = EffekMarks.figure(fx, "fig_glare_arc");
            // When the figure played, the loop never runs and only the smear below is drawn.
            for (int i = 0; i < panels && !played; i++) {
                // Pane i appears once t * panels reaches i. With 3 panes, pane 0 shows at once,
                // pane 1 at t = 1/3 and pane 2 at t = 2/3.
                if (t * panels < i) break; // the panes appear in order
                // Pane centres sit at the middle of each 3-block step along the arc: 1.5, 4.5, 7.5
                // and so on.
                Shapes.sheet(s, buf, from.m_82549_(dir.m_82490_((i + 0.5) * 3)), dir, 1.2f, 1f, r, g, b, (1f - t) * 0.7f);
            }
            // The smear reaches one pane past the furthest lit one.
            float nose = Math.min(panels, t * panels + 1f) * 3f;
            // Smear alpha ramps in over the first 0.05 of t and then fades with 1 - t. With 3
            // panes at t = 0.5, the nose reaches min(3, 2.5) * 3 = 7.5.
            Shapes.smear(s, from, dir, nose, eye, 1.3f, 0.3f, (1f - t) * Math.min(1f, t / 0.05f));
            return true;
        }
    }

    /** A hoop standing across the facing direction. */
    public static final class Silhouette implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 dir = Shapes.along(fx.yaw(), 0f);
            // The hoop sits 1.0 above the effect point. The facing's x and z, with y set to 0, are
            // passed as the hoop's orientation triple.
            Shapes.hoop(s, buf, at(fx).m_82520_(0, 1.0, 0), 0.9f, (float) dir.f_82479_, 0f, (float) dir.f_82481_, r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /** A wall panel raised by the standing shockwave, with ripples where it is hit. */
    public static final class FalseWall implements FigureLook, Shield.Wearer {
        /**
         * A standing ARC counts as a hit on this shield wearer.
         */
        @Override public boolean isHit(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
        }

        @Override public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            // The standing ARC and every FRACTURE return true without drawing anything.
            if (fx.kind() == Sfx.Kind.ARC && fx.standing() != 0) return true;
            if (fx.kind() == Sfx.Kind.FRACTURE) return true;
            if (fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0) {
                EffekMarks.figure(fx, "fig_false_wall_shockwave");
                float r = red(fx), g = green(fx), b = blue(fx);
                Vec3 c = at(fx);
                Vec3 n = Shapes.along(fx.yaw(), fx.pitch());
                // The panel's half size is the effect radius, with a floor of 0.5.
                float half = Math.max(0.5f, fx.radius());
                Shells.panel(fx, "wall", "fig_false_wall_wall_shockwave", c, n, null, half, half);
                // Hits are looked up by the figure and its standing value. They are searched over
                // the panel's full width (half * 2) around its centre.
                Shells.ripples(Shield.hits(fx.figure(), fx.standing(), c, half * 2), c, n,
                        fx.colorARGB(), 0.5f);
                return true;
            }
            return false;
        }
    }

    /** A plumb bob hanging from the upper end of the arc, swinging as it settles. */
    public static final class PlumbBob implements FigureLook {
        private static final float FORMED = 0.3f;
        private static final float SETTLE = 40f;
        private static final float BOB_SCALE = 2.2f;

        /**
         * ARC and BURST rise linearly to FORMED over SETTLE stood units. For example, stood 20
         * gives 0.15.
         */
        @Override public float standing(Sfx.Effect fx, float stood) {
            return (fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.BURST)
                    ? FORMED * Math.min(1f, stood / SETTLE) : FigureLook.heldAt(fx.kind());
        }

        @Override public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // settle reaches 1 when t reaches FORMED (0.3). The swing below is driven by it.
            float a = FigureLook.held(t, FORMED), settle = Math.min(1f, t / FORMED);
            // Short-circuit evaluation means only an ARC effect starts the named figure.
            boolean played = fx.kind() == Sfx.Kind.ARC
                    && EffekMarks.figure(fx, "fig_plumb_bob_arc");
            if (fx.kind() == Sfx.Kind.BURST) {
                // A small hoop on the floor.
                Shapes.hoop(s, buf, at(fx).m_82520_(0, 0.02, 0), 0.22f, r, g, b, a * 0.8f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            // The higher endpoint becomes the top and the other becomes the foot. On equal
            // heights, end is the top and at is the foot.
            Vec3 top = at(fx).f_82480_ > end(fx).f_82480_ ? at(fx) : end(fx);
            Vec3 foot = at(fx).f_82480_ > end(fx).f_82480_ ? end(fx) : at(fx);
            // A decaying sideways swing of the bob.
            double swing = Math.sin(settle * Math.PI * 3) * 0.3 * (1f - settle);
            Vec3 tip = foot.m_82520_(swing, 0, 0);
            if (Props.get("plumb_bob") != null) {
                // Model bob, leaning toward the top; the cord runs from the top to the
                // bob's attachment point.
                Vec3 top2 = top;
                Vec3 lead = top2.m_82546_(tip);
                // Tilt in degrees from vertical toward the top. y is clamped at 0.1 so that a top
                // level with or below the bob does not flip the lean. For example, a lead of (0.3,
                // 1.0) gives about -16.7 degrees.
                float tilt = (float) Math.toDegrees(Math.atan2(-lead.f_82479_, Math.max(0.1, lead.f_82480_)));
                double totlen = 0.825f; // attachment point's distance above the bob
                // The anchor sits 0.825 up the tilted axis from the tip, in the x-y plane.
                Vec3 anchor = tip.m_82520_(-Math.sin(Math.toRadians(tilt)) * totlen,
                        Math.cos(Math.toRadians(tilt)) * totlen, 0);
                // Chains.cord is tried only when the figure played. If it did not play, or the
                // cord call returns false, a plain string is drawn instead.
                if (!played || !Chains.cord(s, buf, "rope", top2, anchor, 0.0, 1,
                        1f, Props.lightAt(anchor), Math.min(1f, a))) {
                    Shapes.string(s, buf, top2, anchor, eye, 0.05f, r, g, b, a * 0.9f);
                }
                Props.draw("plumb_bob", s, buf, Props.at(tip).roll(tilt).scale(BOB_SCALE)
                        .part("cord", false).alpha(Math.min(1f, a)));
                // The tip bead is drawn only when no figure played.
                if (!played) Shapes.bead(s, buf, tip, 0.06f, r, g, b, a * 0.8f);
                return true;
            }
            // Without the model: a plumb drawn from strings, a shard and a bead.
            Vec3 shoulder = tip.m_82520_(0, 0.34, 0);
            Shapes.string(s, buf, top, shoulder, eye, 0.08f, r, g, b, a * 0.9f);       // the line down to the bob
            Shapes.string(s, buf, shoulder, tip.m_82520_(0, 0.22, 0), eye, 0.09f, r, g, b, a);  // the upper body
            Shapes.string(s, buf, tip.m_82520_(0, 0.22, 0), tip.m_82520_(0, 0.1, 0), eye, 0.08f, r, g, b, a); // the waist
            Shapes.shard(s, buf, tip.m_82520_(0, 0.1, 0), tip, eye, 0.08f, r, g, b, a); // the point
            Shapes.bead(s, buf, shoulder, 0.07f, r, g, b, a * 0.8f);                    // the knob on top
            return true;
        }
    }

    /** Two interlocked hoops. */
    public static final class Bond implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 0.6, 0);
            // Hoops of radius 0.3 sit 0.3 apart on x, so each passes through the other's centre.
            // They take different orientation triples (0,0,1 and 1,0,0).
            Shapes.hoop(s, buf, c.m_82520_(-0.15, 0, 0), 0.3f, 0f, 0f, 1f, r, g, b, (1f - t) * 0.9f);
            Shapes.hoop(s, buf, c.m_82520_(0.15, 0, 0), 0.3f, 1f, 0f, 0f, r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /** A salvage crate on the standing shockwave and a rising piece on the burst. */
    public static final class Salvage implements FigureLook {
        @Override public float standing(Sfx.Effect fx, float stood) {
            // A SHOCKWAVE takes its held value from CraftProps.oneShot with 200 and 0.9; every
            // other kind uses the shared default.
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? CraftProps.oneShot(stood, 200, 0.9f) : FigureLook.heldAt(fx.kind());
        }

        @Override public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE || fx.kind() == Sfx.Kind.BURST;
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A non-standing shockwave is claimed and returns true with nothing drawn.
                if (fx.standing() == 0) return true;
                boolean played = EffekMarks.figure(fx, "fig_salvage_shockwave");
                // The crate is always attempted after the figure. The look reports success if
                // either the crate or the figure showed.
                return CraftProps.salvageCrate(s, buf, fx, t) || played;
            }
            if (fx.kind() != Sfx.Kind.BURST) return false;
            boolean played = EffekMarks.figure(fx, "fig_salvage_burst");
            // The fallback bead is drawn only when neither the salvage piece nor the figure
            // showed.
            if (CraftProps.salvagePiece(s, buf, fx, t) || played) return true;
            // Fallback: a rising bead.
            float r = red(fx), g = green(fx), b = blue(fx);
            // The fallback bead rises 1.2 over the effect while fading with 1 - t.
            Shapes.bead(s, buf, at(fx).m_82520_(0, t * 1.2, 0), 0.12f, r, g, b, 1f - t);
            return true;
        }
    }

    /** A beam that rises into place between the arc's ends. */
    public static final class Rafter implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // lift falls from 1.5 at t = 0 to 0 at t = 0.5, so the beam starts below both ends and
            // rises into them. At t = 0.25 it is 0.75 below.
            double lift = (1f - Math.min(1f, t * 2f)) * 1.5;
            Shapes.string(s, buf, from.m_82492_(0, lift, 0), to.m_82492_(0, lift, 0), eye, 0.1f, r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /** A row of tally strokes across the facing direction. */
    public static final class Firebreak implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 dir = Shapes.along(fx.yaw(), 0f);
            // The five strokes are centred one block back from the effect point, against the
            // facing.
            Shapes.tally(s, buf, at(fx).m_82546_(dir.m_82490_(1.0)), dir, eye, 5, 0.5f, 0.25f, 0.04f,
                    r, g, b, (1f - t) * 0.8f);
            return true;
        }
    }

    /** A post sinking down into the ground. */
    public static final class SunkPost implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // sink falls from 2 at t = 0 to 0 at t = 2/3 and stays 0, so the column's base
            // descends onto the effect point.
            double sink = 2.0 * (1f - Math.min(1f, t * 1.5f));
            Shapes.column(s, buf, at(fx).m_82520_(0, sink, 0), eye, 1.5f, 0.15f, 1f, r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /** Three concentric ground hoops. */
    public static final class LevelGround implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 0.05, 0);
            for (int i = 1; i <= 3; i++) {
                // The radii are radius/6, radius/3 and radius/2, so radius 6 gives hoops of 1, 2
                // and 3.
                Shapes.hoop(s, buf, c, fx.radius() * 0.5f * i / 3, r, g, b, (1f - t) * 0.45f);
            }
            return true;
        }
    }

    /** A wall face growing up from the ground. */
    public static final class RenderedFace implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 dir = Shapes.along(fx.yaw(), 0f);
            // The height grows from 0 to 2 by t = 2/3. The sheet is centred at half the current
            // height, and 0.4 of the radius is passed as its width.
            float wall = 2.0f * Math.min(1f, t * 1.5f);
            Shapes.sheet(s, buf, at(fx).m_82520_(0, wall / 2, 0), dir, fx.radius() * 0.4f, wall / 2, r, g, b, (1f - t) * 0.7f);
            return true;
        }
    }

    /** Two rising posts joined by a crossbar. */
    public static final class Scaffold implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // rise reaches 1 at t = 0.5. The posts stand 1 block apart on x, and the crossbar sits
            // at 1.9 * rise, just under the post tops at 2.0 * rise.
            float rise = Math.min(1f, t * 2f);
            Shapes.post(s, buf, c.m_82520_(-0.5, 0, 0), eye, 2.0f * rise, 0.05f, r, g, b, (1f - t) * 0.9f);
            Shapes.post(s, buf, c.m_82520_(0.5, 0, 0), eye, 2.0f * rise, 0.05f, r, g, b, (1f - t) * 0.9f);
            Shapes.string(s, buf, c.m_82520_(-0.5, 1.9 * rise, 0), c.m_82520_(0.5, 1.9 * rise, 0), eye, 0.05f, r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /** A stone dropping into place. */
    public static final class Drystone implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // drop falls from 0.6 at t = 0 to 0 at t = 1/3 and is clamped there. The stone then
            // rests 0.1 above the effect point.
            double drop = Math.max(0, 0.6 * (1.0 - t * 3.0));
            // Alpha fades only to 0.5 by the end, so the stone stays visible.
            Shapes.bead(s, buf, at(fx).m_82520_(0, drop + 0.1, 0), 0.14f, r, g, b, 1f - t * 0.5f);
            return true;
        }
    }

    /** A fence drawn along the arc. */
    public static final class Boundary implements FigureLook {
        @Override public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack s, MultiBufferSource buf, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            boolean played = EffekMarks.figure(fx, "fig_boundary_arc");
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // played is handed to the fence rather than used to skip it, so the fence call runs
            // whether or not the figure played.
            LineWorks.fence(s, buf, from, to, eye, 2.0, 0.7, 0.95f, 1f, r, g, b, 1f - t, played);
            return true;
        }
    }
}
