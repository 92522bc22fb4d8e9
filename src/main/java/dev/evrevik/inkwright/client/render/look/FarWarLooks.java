/*
 * Holds the figure looks for the far-war family, each a FigureLook whose draw method picks a
 * branch from fx.kind() and builds its figure from Shapes calls. Colour and the start and end
 * points all come from the private helpers, which pass through to BookLooksA. Each draw returns
 * false for kinds it does not handle and true once it has drawn, so a look answers only for its
 * own kinds. Counterbattery and Windage also override standing, and Counterbattery and RangeCard
 * override ownDrawing. RangeCard keeps one static value between calls, written by its ARC branch
 * and read by its HAZE branch.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx.Effect;
import dev.evrevik.inkwright.common.spell.Sfx.Kind;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Looks for the far-war figures, each drawn from an effect's kind, colour and endpoints.
 */
public final class FarWarLooks {

    /**
     * Holds only static helpers and nested look classes, so no instance is ever made.
     */
    private FarWarLooks() {
    }

    /**
     * The colour and point helpers read nothing themselves; each passes the effect to BookLooksA,
     * so every look here shares its colour and endpoint rules.
     */
    private static float red(Effect fx) {
        return BookLooksA.red(fx);
    }

    private static float green(Effect fx) {
        return BookLooksA.green(fx);
    }

    private static float blue(Effect fx) {
        return BookLooksA.blue(fx);
    }

    private static net.minecraft.world.phys.Vec3 at(Effect fx) {
        return BookLooksA.at(fx);
    }

    private static net.minecraft.world.phys.Vec3 end(Effect fx) {
        return BookLooksA.end(fx);
    }

    /**
     * A line from start to mark, a bead at the mark and a ring at the start.
     */
    public static final class RangingShot implements FigureLook {
        /**
         * BURST is tested before ARC, so a BURST effect never reaches the line drawing. Any other
         * kind gets false.
         */
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                Shapes.flare(pose, buffers, at(fx), 0.34f, t * 30f, br, bg, bb, 0.9f);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            // For ARC, all three parts share one colour. The line and bead use the effect's two
            // endpoints, and the ring sits at the start with half alpha.
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.03f, r, g, b, 0.9f);
            Shapes.bead(pose, buffers, end(fx), 0.13f, r, g, b, 0.95f);
            Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.05, 0), 0.5f, r, g, b, 0.5f);
            return true;
        }
    }

    /**
     * A line to the mark with a short stroke sideways from its end.
     */
    public static final class Enfilade implements FigureLook {
        /**
         * Three kinds are drawn here: SLASH, FRACTURE and ARC, tested in that order. Anything else
         * returns false.
         */
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Kind.SLASH) {
                // A fading shard along the x axis, as wide as the radius.
                float sr = red(fx);
                float sg = green(fx);
                float sb = blue(fx);
                net.minecraft.world.phys.Vec3 s = at(fx);
                // The half-width never drops below 0.5, so a zero radius still gives a shard 1.0
                // across, and a radius of 2 gives 4.0. Alpha is 1 - t, so the shard is invisible
                // at t = 1.
                float reach = Math.max(0.5f, fx.radius());
                Shapes.shard(pose, buffers, s.m_82520_(-reach, 0, 0), s.m_82520_(reach, 0, 0),
                        eye, 0.04f, sr, sg, sb, 1f - t);
                return true;
            }
            if (fx.kind() == Kind.FRACTURE) {
                float kr = red(fx);
                float kg = green(fx);
                float kb = blue(fx);
                net.minecraft.world.phys.Vec3 k = at(fx);
                // FRACTURE ignores the radius: the stroke is always 0.8 across, centred on the
                // start, and fades as 1 - t.
                Shapes.string(pose, buffers, k.m_82520_(-0.4, 0, 0), k.m_82520_(0.4, 0, 0), eye, 0.035f, kr, kg, kb, 1f - t);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            // The side stroke's direction is built from the line's own direction as (-z, 0, x).
            // That vector is level and at right angles to the line. For a line running along +x it
            // points along +z.
            net.minecraft.world.phys.Vec3 along = to.m_82546_(from);
            net.minecraft.world.phys.Vec3 aside =
                    new net.minecraft.world.phys.Vec3(-along.f_82481_, 0, along.f_82479_).m_82541_().m_82490_(0.5);
            // The main line, then a side stroke from its end.
            Shapes.string(pose, buffers, from, to, eye, 0.05f, r, g, b, 0.9f);
            Shapes.string(pose, buffers, to, to.m_82549_(aside), eye, 0.04f, r, g, b, 0.7f);
            return true;
        }
    }

    /**
     * A bead travelling from start toward the mark, and a widening ring where it lands.
     */
    public static final class DroppedRound implements FigureLook {
        /**
         * SCORCH and SHOCKWAVE share one ring. Its radius is max(0.5, radius) * (0.4 + 0.8t): a
         * radius of 2 at t = 0.5 gives 2 * 0.8 = 1.6. Its alpha falls from 0.85 to 0.
         */
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Kind.SCORCH || fx.kind() == Kind.SHOCKWAVE) {
                float sr = red(fx);
                float sg = green(fx);
                float sb = blue(fx);
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.05, 0),
                        Math.max(0.5f, fx.radius()) * (0.4f + t * 0.8f), sr, sg, sb, (1f - t) * 0.85f);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // The bead moves toward the end while the trail's top rises above the start.
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            // Progress is min(1, 1.6t), so the bead reaches the mark at t = 0.625 and stays there
            // while it fades. At t = 0.25 it is 40% of the way.
            net.minecraft.world.phys.Vec3 going = from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1f, t * 1.6f)));
            Shapes.string(pose, buffers, from.m_82520_(0, t * 4.0, 0), going, eye, 0.035f, r, g, b, (1f - t) * 0.7f);
            Shapes.bead(pose, buffers, going, 0.12f, r, g, b, (1f - t) * 0.9f);
            return true;
        }
    }

    /**
     * A sight-line traced from the caster to the mark, held while the effect stands.
     */
    public static final class Counterbattery implements FigureLook {
        /** Fraction of the standing phase at which the trace reaches the mark. */
        private static final float FORMED = 0.5f;
        /** Standing time over which the phase climbs to {@link #FORMED}. */
        private static final float TRACE = 5f;
        /** Chest height the ranging ray is traced from. */
        private static final double CHEST = 1.2;

        /**
         * Non-ARC kinds fall back to FigureLook.heldAt. For ARC the phase is 0.5 * min(1, stood /
         * 5): stood = 2.5 gives 0.25, and any stood of 5 or more holds at 0.5.
         */
        @Override
        public float standing(Effect fx, float stood) {
            if (fx.kind() != Kind.ARC) {
                return FigureLook.heldAt(fx.kind());
            }
            // The phase grows to FORMED over TRACE units of standing time and stays there.
            return FORMED * Math.min(1f, stood / TRACE);
        }

        /**
         * Only a standing ARC is claimed as this look's own drawing. A zero standing value, or any
         * other kind, leaves it false.
         */
        @Override
        public boolean ownDrawing(Effect fx) {
            return fx.kind() == Kind.ARC && fx.standing() != 0;
        }

        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // The BURST ring grows from 0.3 to 0.8 in radius as t goes from 0 to 1, and fades to
            // 0. The three numbers after the radius are passed as 0, 0, 1.
            if (fx.kind() == Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                Shapes.hoop(pose, buffers, at(fx), 0.3f + t * 0.5f, 0f, 0f, 1f, br, bg, bb, (1f - t) * 0.85f);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // Caster to mark: a sight-line traced out over time.
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            // Whether the effect stands decides both the start point and how t is read. A
            // non-standing ARC traces straight through, with t as the fraction and full fade.
            boolean stands = fx.standing() != 0;
            if (stands) {
                // Anchor the start to the wearer's feet at chest height; a played effect replaces the drawing.
                from = SnareLooks.feetOfWearer(fx, from.m_82492_(0, CHEST, 0)).m_82520_(0, CHEST, 0);
                // When EffekMarks.spanning reports a played effect, the method returns true at
                // once, so neither the line nor the bead is drawn.
                if (EffekMarks.spanning(fx, "fig_counterbattery_arc", from, to)) {
                    return true;
                }
            }
            // While standing, t is read against FORMED: t = 0.25 gives a trace halfway along, and
            // any t of 0.5 or more gives the full length. The fade factor comes from
            // FigureLook.held with the same FORMED.
            float along = stands ? Math.min(1f, t / FORMED) : t;
            float fade = stands ? FigureLook.held(t, FORMED) : 1f;
            net.minecraft.world.phys.Vec3 tracing = from.m_82549_(to.m_82546_(from).m_82490_(along));
            // The line runs only from the start to the current tracing point, and the bead rides
            // at that tip. Both alphas are scaled by the same fade.
            Shapes.string(pose, buffers, from, tracing, eye, 0.08f, r, g, b, 0.55f * fade);
            Shapes.bead(pose, buffers, tracing, 0.09f, r, g, b, 0.95f * fade);
            return true;
        }
    }

    /**
     * A line from the start whose far end creeps back from the mark, and a ground ring on scorch.
     */
    public static final class LongPull implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // SCORCH draws a flat ring whose radius is at least 0.4 and does not change with t.
            // Only its alpha falls, from 0.6 to 0.
            if (fx.kind() == Kind.SCORCH) {
                float sr = red(fx);
                float sg = green(fx);
                float sb = blue(fx);
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.04, 0),
                        Math.max(0.4f, fx.radius()), sr, sg, sb, (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // The far end moves from the mark halfway back toward the start.
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            // The fraction is 0.5t measured from the end, so at t = 0 the line reaches the mark.
            // At t = 1 it stops at the midpoint, and at t = 0.4 it stops 20% short of the mark.
            net.minecraft.world.phys.Vec3 coming = to.m_82549_(from.m_82546_(to).m_82490_(t * 0.5));
            Shapes.string(pose, buffers, from, coming, eye, 0.08f, r, g, b, 0.9f);
            return true;
        }
    }

    /**
     * A spark at the burst, a raised ring on shockwave, and a shard racing along the arc.
     */
    public static final class VolleyFire implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // BURST's spark shrinks from size 0.3 to 0 as t rises, while its alpha falls as 1 - t.
            if (fx.kind() == Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                Shapes.spark(pose, buffers, at(fx), 0.3f * (1f - t), t * 200f, br, bg, bb, 1f - t);
                return true;
            }
            if (fx.kind() == Kind.SHOCKWAVE) {
                float sr = red(fx);
                float sg = green(fx);
                float sb = blue(fx);
                // The SHOCKWAVE ring radius is max(0.6, radius) * (0.4 + t). For a radius of 1 it
                // grows from 0.4 to 1.4, and its alpha goes from 0.7 to 0.
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 1.2, 0),
                        Math.max(0.6f, fx.radius()) * (0.4f + t), sr, sg, sb, (1f - t) * 0.7f);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            // Progress saturates at t = 1/3. The shard spans from 0.7 to 1.0 of that progress: at
            // t = 0.2 it runs from 0.42 to 0.6 of the way, and after t = 1/3 it stays between 0.7
            // and 1.0. Alpha is 1 - 0.6t, so it never falls below 0.4.
            float along = Math.min(1f, t * 3f);
            Shapes.shard(pose, buffers, from.m_82549_(to.m_82546_(from).m_82490_(along * 0.7)),
                    from.m_82549_(to.m_82546_(from).m_82490_(along)), eye, 0.08f, r, g, b, 1f - t * 0.6f);
            return true;
        }
    }

    /**
     * A bead that grows at the burst point, and a thinning shard along the arc.
     */
    public static final class HeldShot implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // ARC is tested first here, unlike most looks. The shard's thickness 0.06(1 - t) and
            // alpha both reach 0 at t = 1.
            if (fx.kind() == Kind.ARC) {
                float ar = red(fx);
                float ag = green(fx);
                float ab = blue(fx);
                Shapes.shard(pose, buffers, at(fx), end(fx), eye, 0.06f * (1f - t), ar, ag, ab, 1f - t);
                return true;
            }
            if (fx.kind() != Kind.BURST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // The BURST bead grows in radius from 0.08 to 0.30 while its alpha rises from 0.5 to
            // 1. The flare's alpha rises from 0 to 0.5, so the flare is invisible at t = 0.
            Shapes.bead(pose, buffers, at(fx), 0.08f + t * 0.22f, r, g, b, 0.5f + t * 0.5f);
            Shapes.flare(pose, buffers, at(fx), 0.2f + t * 0.5f, t * 120f, r, g, b, t * 0.5f);
            return true;
        }
    }

    /**
     * A shard along the arc and a widening ring at each burst.
     */
    public static final class SkippingStone implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // BURST draws a ring from radius 0.24 to 0.64 that fades to 0. ARC draws a constant
            // shard, thickness 0.04 and alpha 0.85, that does not change with t.
            if (fx.kind() == Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                Shapes.hoop(pose, buffers, at(fx), 0.24f + t * 0.4f, br, bg, bb, (1f - t) * 0.9f);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            Shapes.shard(pose, buffers, from, to, eye, 0.04f, r, g, b, 0.85f);
            return true;
        }
    }

    /**
     * A ticked range line to the mark, and a card facing the eye that shows the last range.
     */
    public static final class RangeCard implements FigureLook {
        /**
         * HAZE is reported as this look's own drawing, matching the HAZE branch of draw.
         */
        @Override
        public boolean ownDrawing(Effect fx) {
            return fx.kind() == Kind.HAZE;
        }

        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Kind.BURST) {
                // A small cross at the burst point.
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                net.minecraft.world.phys.Vec3 c = at(fx);
                Shapes.string(pose, buffers, c.m_82520_(-0.24, 0, 0), c.m_82520_(0.24, 0, 0), eye, 0.018f, br, bg, bb, 0.85f);
                Shapes.string(pose, buffers, c.m_82520_(0, -0.24, 0), c.m_82520_(0, 0.24, 0), eye, 0.018f, br, bg, bb, 0.85f);
                return true;
            }
            if (fx.kind() == Kind.HAZE) {
                // A played figure replaces the sheet; the range is written either way.
                boolean played = EffekMarks.figure(fx, "fig_range_card_haze");
                float hr = red(fx);
                float hg = green(fx);
                float hb = blue(fx);
                net.minecraft.world.phys.Vec3 face = PropLooks.toEye(at(fx), eye);
                if (!played) {
                    Shapes.sheet(pose, buffers, at(fx), face, 0.4f, 0.3f, hr, hg, hb, 0.3f);
                }
                // The text is placed a little along the facing direction so it sits in front of
                // the sheet. A negative lastRange, meaning no ARC has been drawn yet, shows "--".
                // Otherwise the range is formatted with Locale.ROOT to one decimal, for example
                // 12.345 becomes "12.3".
                write(pose, buffers, at(fx).m_82549_(face.m_82490_(0.02)), face, lastRange < 0f
                        ? "--" : String.format(Locale.ROOT, "%.1f", lastRange), hr, hg, hb);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            // The card's number is the ARC effect's radius, stored before drawing. Any HAZE drawn
            // afterwards shows the radius of the most recently drawn ARC.
            lastRange = fx.radius();
            Shapes.string(pose, buffers, from, to, eye, 0.02f, r, g, b, 0.45f);
            // Six tick beads sit at 1/7 through 6/7 of the way, so they are evenly spaced and none
            // lands on either endpoint.
            for (int i = 1; i <= 6; i++) {
                net.minecraft.world.phys.Vec3 tick = from.m_82549_(to.m_82546_(from).m_82490_(i / 7.0));
                Shapes.bead(pose, buffers, tick, 0.04f, r, g, b, 0.6f);
            }
            // The end ring is given the line's direction, start to end, as its extra vector
            // argument.
            Shapes.hoop(pose, buffers, to, 0.34f, to.m_82546_(from), r, g, b, 0.7f);
            return true;
        }

        /**
         * The last known range, so the card keeps its number between ARC beats.
         */
        private static float lastRange = -1f;

        /**
         * Scale applied to the glyphs in write, negated on the first two axes.
         */
        private static final float TEXT = 0.028f;

        /**
         * Writes {@code text} centred on a plane turned toward {@code face}, upright to the viewer.
         */
        private static void write(PoseStack pose, MultiBufferSource buffers, net.minecraft.world.phys.Vec3 at,
                net.minecraft.world.phys.Vec3 face, String text, float r, float g, float b) {
            // If fetching the client instance throws, or it or its font is null, the method
            // returns without writing anything.
            Minecraft minecraft;
            try {
                minecraft = Minecraft.m_91087_();
            } catch (Throwable none) {
                return;
            }
            if (minecraft == null || minecraft.f_91062_ == null) {
                return;
            }
            Font font = minecraft.f_91062_;
            pose.m_85836_();
            pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
            // The turn angle is atan2(-x, -z) of the facing vector. For a face of (0, 0, 1) that
            // is atan2(-0, -1), about pi, a half turn.
            pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(-face.f_82479_, -face.f_82481_)));
            pose.m_85841_(-TEXT, -TEXT, TEXT);
            // Each channel is lifted toward white as 0.6 + 0.4c, capped at 1, with full alpha on
            // top. For example, r = 0.5 gives 0.8, which becomes 204 (0xCC) in the red byte.
            int colour = 0xFF000000
                    | ((int) (Math.min(1f, r * 0.4f + 0.6f) * 255f) << 16)
                    | ((int) (Math.min(1f, g * 0.4f + 0.6f) * 255f) << 8)
                    | (int) (Math.min(1f, b * 0.4f + 0.6f) * 255f);
            // Shifting x by half the string's width centres the text, and -4.5 shifts it
            // vertically.
            font.m_271703_(text, -font.m_92895_(text) / 2f, -4.5f, colour, false,
                    pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0,
                    15728880);
            pose.m_85849_();
        }
    }

    /**
     * A spark burst, and two still rings over the covered area.
     */
    public static final class Suppression implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // BURST passes t straight into Shapes.sparks, along with its other fixed numbers, and
            // fades the sparks as 1 - t.
            if (fx.kind() == Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                Shapes.sparks(pose, buffers, at(fx), 23, 6, 0.3f, t, 0.07f, br, bg, bb, 1f - t);
                return true;
            }
            if (fx.kind() != Kind.SCORCH && fx.kind() != Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            // Both rings are static in size and alpha. The outer ring has a radius of at least 1,
            // and the inner ring is 0.6 of that, drawn slightly higher and fainter.
            float reach = Math.max(1f, fx.radius());
            // An outer ring at the full reach and a fainter inner one.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.04, 0), reach, r, g, b, 0.45f);
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), reach * 0.6f, r, g, b, 0.25f);
            return true;
        }
    }

    /**
     * A widening ground ring and a rising column at the impact.
     */
    public static final class BracketedShot implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Only SCORCH and SHOCKWAVE are drawn, and both get the same ring and column.
            if (fx.kind() != Kind.SCORCH && fx.kind() != Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            float reach = Math.max(0.6f, fx.radius());
            // The ring runs from 0.5 to 1.2 times the reach: a reach of 2 gives 1.0 at t = 0 and
            // 2.4 at t = 1. The column's growth argument min(1, 1.6t) saturates at t = 0.625.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), reach * (0.5f + t * 0.7f), r, g, b, (1f - t) * 0.9f);
            Shapes.column(pose, buffers, c, eye, 3f, 0.2f, Math.min(1f, t * 1.6f), r, g, b, (1f - t) * 0.6f);
            return true;
        }
    }

    /**
     * A row of upright posts along the line, every other one with a sideways bar.
     */
    public static final class Interdiction implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            net.minecraft.world.phys.Vec3 along = to.m_82546_(from);
            // The bar direction is (-z, 0, x) of the line direction: level and at right angles to
            // the line.
            net.minecraft.world.phys.Vec3 face = new net.minecraft.world.phys.Vec3(-along.f_82481_, 0, along.f_82479_).m_82541_();
            // Nine posts stand at i/8 along the line, both ends included, each 2.0 high. The bars
            // at even i go on posts 0, 2, 4, 6 and 8, five in all, each at height 0.9 from the
            // post toward the side.
            for (int i = 0; i <= 8; i++) {
                net.minecraft.world.phys.Vec3 p = from.m_82549_(along.m_82490_(i / 8.0));
                Shapes.string(pose, buffers, p, p.m_82520_(0, 2.0, 0), eye, 0.056f, r, g, b, 0.35f);
                if (i % 2 == 0) {
                    Shapes.string(pose, buffers, p.m_82549_(face.m_82490_(0.5)).m_82520_(0, 0.9, 0),
                            p.m_82520_(0, 0.9, 0), eye, 0.056f, r, g, b, 0.75f);
                }
            }
            return true;
        }
    }

    /**
     * Three rings, one around each axis, growing slightly as they fade.
     */
    public static final class WallBreaker implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Kind.FRACTURE && fx.kind() != Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            // The ring size is max(0.8, radius) * (1 + 0.2t): a radius of 0.5 gives 0.8 at t = 0
            // and 0.96 at t = 1.
            float side = Math.max(0.8f, fx.radius()) * (1f + t * 0.2f);
            // The loop passes each unit axis in turn (x, then y, then z) as the ring's orientation
            // components, giving three rings that share one centre and size.
            for (int axis = 0; axis < 3; axis++) {
                net.minecraft.world.phys.Vec3 face = axis == 0 ? new net.minecraft.world.phys.Vec3(1, 0, 0)
                        : axis == 1 ? new net.minecraft.world.phys.Vec3(0, 1, 0)
                        : new net.minecraft.world.phys.Vec3(0, 0, 1);
                Shapes.hoop(pose, buffers, c, side, (float) face.f_82479_, (float) face.f_82480_, (float) face.f_82481_,
                        r, g, b, (1f - t) * 0.7f);
            }
            return true;
        }
    }

    /**
     * A gridded sheet at head height above the point.
     */
    public static final class Spotter implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // The sheet is centred 1.4 above the point and given a fixed (0, 0, 1) facing, so it
            // does not turn toward the eye.
            net.minecraft.world.phys.Vec3 c = at(fx).m_82520_(0, 1.4, 0);
            Shapes.sheet(pose, buffers, c, new net.minecraft.world.phys.Vec3(0, 0, 1), 0.55f, 0.55f, r, g, b, 0.25f);
            // i = -1, 0 and 1 give three vertical and three horizontal grid lines, 0.28 apart and
            // spanning ±0.55. Each is set 0.02 along z so it lies in front of the sheet.
            for (int i = -1; i <= 1; i++) {
                Shapes.string(pose, buffers, c.m_82520_(i * 0.28, -0.55, 0.02), c.m_82520_(i * 0.28, 0.55, 0.02),
                        eye, 0.014f, r, g, b, 0.5f);
                Shapes.string(pose, buffers, c.m_82520_(-0.55, i * 0.28, 0.02), c.m_82520_(0.55, i * 0.28, 0.02),
                        eye, 0.014f, r, g, b, 0.5f);
            }
            return true;
        }
    }

    /**
     * A faint line whose points drip downward over time, and ground rings on impact.
     */
    public static final class FallingLine implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // SHOCKWAVE and SCORCH each take their own branch. The SHOCKWAVE ring grows from 0.6
            // to 1.2 times max(0.4, radius), while the SCORCH ring keeps a fixed radius of at
            // least 1 and only fades.
            if (fx.kind() == Kind.SHOCKWAVE) {
                float sr = red(fx);
                float sg = green(fx);
                float sb = blue(fx);
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.05, 0),
                        Math.max(0.4f, fx.radius()) * (0.6f + t * 0.6f), sr, sg, sb, (1f - t) * 0.85f);
                return true;
            }
            if (fx.kind() == Kind.SCORCH) {
                float gr = red(fx);
                float gg = green(fx);
                float gb = blue(fx);
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.04, 0),
                        Math.max(1f, fx.radius()), gr, gg, gb, (1f - t) * 0.45f);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            Shapes.string(pose, buffers, from, to, eye, 0.08f, r, g, b, 0.3f);
            // Nine drips hang from points at i/8 along the line, ends included. Each is 1.4t long
            // downward, so 0.7 at t = 0.5, and fades as the drips lengthen.
            for (int i = 0; i <= 8; i++) {
                net.minecraft.world.phys.Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(i / 8.0));
                Shapes.string(pose, buffers, p, p.m_82520_(0, -1.4 * t, 0), eye, 0.08f, r, g, b, (1f - t) * 0.7f);
            }
            return true;
        }
    }

    /**
     * A fan of strokes at the burst, and a fading line along the arc.
     */
    public static final class Grapeshot implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                // The fan is always given (1, 0, 0) as its direction, whatever the effect's
                // endpoints. Its length argument grows from 1.2 to 2.6 with t.
                Shapes.fan(pose, buffers, at(fx), new net.minecraft.world.phys.Vec3(1, 0, 0),
                        eye, 9, 80f, 1.2f + t * 1.4f, 0.07f, br, bg, bb, (1f - t) * 0.8f);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.07f, r, g, b, 1f - t);
            return true;
        }
    }

    /**
     * A coloured line under a white one along the arc, and a wide spark burst on fracture.
     */
    public static final class Overshoot implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Kind.FRACTURE) {
                float fr = red(fx);
                float fg = green(fx);
                float fb = blue(fx);
                // FRACTURE passes t * 1.5 into Shapes.sparks, so that argument runs ahead of t,
                // and the sparks fade as 1 - t.
                Shapes.sparks(pose, buffers, at(fx), 61, 14, 1f, t * 1.5f, 0.13f, fr, fg, fb, 1f - t);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // The coloured line, then a white line over it.
            Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.07f, r, g, b, 1f - t);
            // The white line is slightly thicker than the coloured one (0.08 against 0.07), is
            // drawn second, and uses 0.9 of the same fade.
            Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.08f, 1f, 1f, 1f, (1f - t) * 0.9f);
            return true;
        }
    }

    /**
     * A line split at its middle, thick then thin, with a bead at the end.
     */
    public static final class Ricochet implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            // The midpoint is computed separately for each half. The first half is thicker (0.045)
            // and brighter (0.9 alpha factor) than the second (0.028, 0.55).
            Shapes.string(pose, buffers, from, from.m_82549_(to.m_82546_(from).m_82490_(0.5)), eye, 0.045f, r, g, b,
                    (1f - t) * 0.9f);
            Shapes.string(pose, buffers, from.m_82549_(to.m_82546_(from).m_82490_(0.5)), to, eye, 0.028f, r, g, b,
                    (1f - t) * 0.55f);
            Shapes.bead(pose, buffers, to, 0.07f, r, g, b, (1f - t) * 0.7f);
            return true;
        }
    }

    /**
     * A short vertical stroke moving along the arc, and two close ground rings on impact.
     */
    public static final class StandingBarrage implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Kind.ARC) {
                // The stroke moves from start to end during the first part of the effect.
                float ar = red(fx);
                float ag = green(fx);
                float ab = blue(fx);
                net.minecraft.world.phys.Vec3 from = at(fx);
                net.minecraft.world.phys.Vec3 to = end(fx);
                // Progress is min(1, 2.5t), so the stroke reaches the end at t = 0.4 and stays
                // there. At t = 0.2 it is halfway. It hangs from 1.2 above that point down to it.
                net.minecraft.world.phys.Vec3 falling = from.m_82549_(to.m_82546_(from).m_82490_(
                        Math.min(1f, t * 2.5f)));
                Shapes.string(pose, buffers, falling.m_82520_(0, 1.2, 0), falling, eye, 0.04f, ar, ag, ab, 0.9f);
                return true;
            }
            if (fx.kind() != Kind.SHOCKWAVE && fx.kind() != Kind.SCORCH) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            // The two rings differ by only 2% in radius and 0.01 in height, so they read as one
            // thick band. Neither changes with t.
            float reach = Math.max(0.6f, fx.radius());
            // Two nearly equal rings forming a band.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), reach, r, g, b, 0.9f);
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.06, 0), reach * 0.98f, r, g, b, 0.6f);
            return true;
        }
    }

    /**
     * Stacked wave strokes drifting across the reach.
     */
    public static final class Windage implements FigureLook {
        @Override
        public float standing(Effect fx, float stood) {
            // HAZE loops once every STILL units of standing time.
            return fx.kind() == Kind.HAZE ? (stood % STILL) / STILL : FigureLook.heldAt(fx.kind());
        }

        private static final float STILL = 22f;

        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Kind.HAZE && fx.kind() != Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            float reach = Math.max(1f, fx.radius());
            // Seven strokes are stacked 0.35 apart, from a height of 0.4 up to 2.5.
            for (int i = 0; i < 7; i++) {
                double y = 0.4 + i * 0.35;
                // Each stroke's x offset wraps through -reach to +reach as t advances, staggered
                // by 0.13 per stroke. With reach 2, t = 0.5 and i = 3: (0.89 % 1) * 4 - 2 = 1.56.
                double drift = ((t + i * 0.13f) % 1f) * reach * 2.0 - reach;
                Shapes.wave(pose, buffers, c.m_82520_(drift, y, -reach * 0.6),
                        c.m_82520_(drift + reach * 0.5, y, reach * 0.6), eye,
                        0.18f, 1.5f, t * 8f, 0.042f, r, g, b, 0.35f);
            }
            return true;
        }
    }

    /**
     * A widening ground ring, and a bead with a small ring at each burst.
     */
    public static final class MarkedField implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Kind.SHOCKWAVE) {
                float sr = red(fx);
                float sg = green(fx);
                float sb = blue(fx);
                // The SHOCKWAVE ring grows from 0.7 to 1.0 times max(1, radius), a narrower range
                // than the other looks' rings, and fades from 0.5.
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.05, 0),
                        Math.max(1f, fx.radius()) * (0.7f + t * 0.3f), sr, sg, sb, (1f - t) * 0.5f);
                return true;
            }
            if (fx.kind() != Kind.BURST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // The BURST bead and small ring are fixed in size and alpha, so t has no effect on
            // them.
            Shapes.bead(pose, buffers, at(fx), 0.1f, r, g, b, 0.85f);
            Shapes.hoop(pose, buffers, at(fx), 0.2f, 0f, 0f, 1f, r, g, b, 0.6f);
            return true;
        }
    }

    /**
     * A line to the mark with a crossbar at its end, a shard along z on slash and a ring on frost.
     */
    public static final class Broadside implements FigureLook {
        @Override
        public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Kind.SLASH) {
                float sr = red(fx);
                float sg = green(fx);
                float sb = blue(fx);
                net.minecraft.world.phys.Vec3 s = at(fx);
                float reach = Math.max(0.5f, fx.radius());
                // SLASH mirrors Enfilade's shard but along z instead of x, and twice as thick. Its
                // half-width is at least 0.5.
                Shapes.shard(pose, buffers, s.m_82520_(0, 0, -reach), s.m_82520_(0, 0, reach),
                        eye, 0.08f, sr, sg, sb, 1f - t);
                return true;
            }
            if (fx.kind() == Kind.FROST) {
                float tr = red(fx);
                float tg = green(fx);
                float tb = blue(fx);
                // FROST draws a ring with a radius of at least 0.2, passes 0, 0, 1 as its
                // orientation and does not grow, only fades.
                Shapes.hoop(pose, buffers, at(fx), Math.max(0.2f, fx.radius()),
                        0f, 0f, 1f, tr, tg, tb, (1f - t) * 0.8f);
                return true;
            }
            if (fx.kind() != Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx);
            net.minecraft.world.phys.Vec3 to = end(fx);
            Shapes.string(pose, buffers, from, to, eye, 0.08f, r, g, b, 0.9f);
            // A short crossbar at the end, level and perpendicular to the line.
            net.minecraft.world.phys.Vec3 along = to.m_82546_(from).m_82541_();
            // The crossbar direction is (-z, 0, x) of the line's direction, times 0.22. It is
            // applied to both sides of the end point, so the bar is centred on the mark.
            net.minecraft.world.phys.Vec3 tick = new net.minecraft.world.phys.Vec3(-along.f_82481_, 0, along.f_82479_).m_82490_(0.22);
            Shapes.string(pose, buffers, to.m_82546_(tick), to.m_82549_(tick), eye, 0.08f, r, g, b, 0.8f);
            return true;
        }
    }
}
