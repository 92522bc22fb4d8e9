package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.book.SnareFigures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Spell Snare drawings.
 */
public final class SnareLooks {

    /** Wearers farther than this many blocks from the sent point are not followed. */
    private static final double FOLLOW = 48;

    private SnareLooks() {
    }

    /**
     * The colour and point helpers pass straight through to BookLooksA.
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

    // The figure follows its wearer: a worn ward has to stand on them and move
    // with them. The wearer is looked up from the book and read fresh each
    // frame; the sent point is used unchanged when they cannot be found.

    /** The nearest player wearing a held ward, if they are near the sent point. */
    static Player wearer(Sfx.Effect fx, Vec3 sentAt) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A standing of 0 marks an unheld figure, so there is no wearer to look for. With no level
        // loaded the same null is returned, and both callers below then fall back to the sent
        // point.
        if (level == null || fx.standing() == 0) {
            return null;
        }
        Player found = null;
        // nearest starts at FOLLOW squared, so away is compared as a squared distance. A wearer
        // exactly 48 blocks off gives 2304 and is not taken. The strict less-than keeps the first
        // of two equally near wearers.
        double nearest = FOLLOW * FOLLOW;
        for (AbstractClientPlayer player : level.m_6907_()) {
            // Only players the book lists as wearing this standing count. Any other player near
            // the point is passed over, however close.
            if (!SnareFigures.wornBy(fx.standing(), player.m_20148_())) {
                continue;
            }
            double away = player.m_20182_().m_82557_(sentAt);
            if (away < nearest) {
                nearest = away;
                found = player;
            }
        }
        return found;
    }

    /** A wearer's feet this frame, or the sent point when they are gone. */
    static Vec3 feetOfWearer(Sfx.Effect fx, Vec3 sentFeet) {
        // The search is centred on the sent feet, so a wearer who has moved more than FOLLOW from
        // them is no longer followed and the figure stays at the sent point.
        Player wearer = wearer(fx, sentFeet);
        return wearer == null
                ? sentFeet
                : wearer.m_20318_(Minecraft.m_91087_().getPartialTick());
    }

    /**
     * A wearer's eye this frame, or the sent point when they are gone. When the
     * wearer is the camera entity in first person, the camera position is used.
     */
    static Vec3 eyeOfWearer(Sfx.Effect fx, Vec3 sentEye, Vec3 camera) {
        Player wearer = wearer(fx, sentEye);
        if (wearer == null) {
            return sentEye;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (wearer == minecraft.m_91288_()
                && minecraft.f_91066_.m_92176_().m_90612_()) {
            return camera;
        }
        return wearer.m_20299_(minecraft.getPartialTick());
    }

    /**
     * The Turnstile: two posts at the casting point with a bar turning between
     * their tops.
     */
    public static final class Turnstile implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // reach is at least 1, so the posts never stand closer than 1 apart.
            float reach = Math.max(1, fx.radius());
            Shapes.post(pose, buffers, c.m_82520_(-reach * 0.5, 0, 0), eye, 2f, 0.05f, r, g, b, 0.8f);
            Shapes.post(pose, buffers, c.m_82520_(reach * 0.5, 0, 0), eye, 2f, 0.05f, r, g, b, 0.8f);
            // The bar turns a quarter turn as t goes from 0 to 1. Its ends are reach/2 from the
            // centre, 1 above the point.
            double turn = t * Math.PI * 0.5;
            Vec3 arm = new Vec3(Math.cos(turn), 0, Math.sin(turn)).m_82490_(reach * 0.5);
            Shapes.string(pose, buffers, c.m_82549_(arm).m_82520_(0, 1, 0), c.m_82546_(arm).m_82520_(0, 1, 0),
                    eye, 0.05f, r, g, b, 0.9f);
            return true;
        }
    }

    /**
     * Toll Gate: a bar across the point with a pile of hoops beside it; a
     * falling bead on burst.
     */
    public static final class TollGate implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                // The bead falls from 0.6 above the point down to it.
                Shapes.bead(pose, buffers, at(fx).m_82520_(0, (1 - t) * 0.6, 0), 0.08f, br, bg, bb, 0.9f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1, fx.radius());
            Shapes.string(pose, buffers, c.m_82520_(-reach, 0.4, 0), c.m_82520_(reach, 0.4, 0), eye, 0.035f, r, g, b, 0.7f);
            Vec3 pile = c.m_82520_(1.5, 0.05, 0);
            Shapes.hoop(pose, buffers, pile, 0.4f, r, g, b, 0.8f);
            Shapes.hoop(pose, buffers, pile.m_82520_(0, 0.16, 0), 0.26f, r, g, b, 0.7f);
            Shapes.hoop(pose, buffers, pile.m_82520_(0, 0.30, 0), 0.12f, r, g, b, 0.6f);
            return true;
        }
    }

    /**
     * Caltrops: the trap look's caltrops over the reach, or a spray of sparks
     * on the ground; a shrinking spark on burst.
     */
    public static final class Caltrops implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Frost is drawn by this look, effect mark included.
            return fx.kind() == Sfx.Kind.FROST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                Shapes.spark(pose, buffers, at(fx), 0.24f * (1 - t), t * 180,
                        br, bg, bb, 1 - t);
                return true;
            }
            if (fx.kind() != Sfx.Kind.FROST) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1, fx.radius());
            // The mark is placed before the trap look is tried, so it is set whichever drawing
            // follows.
            EffekMarks.figure(fx, "fig_caltrops_frost");
            if (TrapLooks.caltrops(pose, buffers, t, c, reach)) {
                return true;
            }
            // Scattered sparks when the trap look does not take the figure.
            for (int i = 0; i < 14; i++) {
                // Fourteen sparks are placed 2.4 radians apart. Their distance cycles through 0.2,
                // 0.37, 0.54, 0.71 and 0.88 of reach.
                double angle = i * 2.4;
                double out = reach * (0.2 + (i % 5) * 0.17);
                Vec3 p = c.m_82520_(Math.cos(angle) * out, 0.04, Math.sin(angle) * out);
                Shapes.spark(pose, buffers, p, 0.10f, (float) Math.toDegrees(angle),
                        r, g, b, 0.55f);
            }
            return true;
        }
    }

    /**
     * Held Door: while held, a shell face on both sides of the doorway with
     * ripples where it was hit; a short bar with end beads otherwise.
     */
    public static final class HeldDoor implements FigureLook, Shield.Wearer {

        private static final double PROUD = 0.02;

        @Override
        public boolean isHit(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0;
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            // A held hit draws nothing here yet still returns true, unlike the false returned for
            // kinds this look does not take.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0) {
                return true;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC && fx.standing() != 0) {
                EffekMarks.figure(fx, "fig_held_door_arc");
                Vec3 low = at(fx);
                Vec3 high = end(fx);
                Vec3 size = high.m_82546_(low);
                Vec3 centre = low.m_82549_(size.m_82490_(0.5));
                // The smallest span is the door's thickness; the other two span its face.
                Vec3 normal;
                Vec3 across;
                float wide;
                float tall;
                double thin;
                // Ties go to y first, then to x over z, so a cube-shaped span is treated as lying
                // flat with an upward normal. Size (1, 2, 0.2), for example, picks z as thin, with
                // wide 0.5 and tall 1.0.
                if (size.f_82480_ <= size.f_82479_ && size.f_82480_ <= size.f_82481_) {
                    normal = new Vec3(0, 1, 0);
                    across = new Vec3(1, 0, 0);
                    wide = (float) size.f_82479_ * 0.5f;
                    tall = (float) size.f_82481_ * 0.5f;
                    thin = size.f_82480_;
                } else if (size.f_82479_ <= size.f_82481_) {
                    normal = new Vec3(1, 0, 0);
                    across = new Vec3(0, 0, 1);
                    wide = (float) size.f_82481_ * 0.5f;
                    tall = (float) size.f_82480_ * 0.5f;
                    thin = size.f_82479_;
                } else {
                    normal = new Vec3(0, 0, 1);
                    across = new Vec3(1, 0, 0);
                    wide = (float) size.f_82479_ * 0.5f;
                    tall = (float) size.f_82480_ * 0.5f;
                    thin = size.f_82481_;
                }
                // side -1 and +1 give the back and front faces. Each is pushed out along its own
                // normal by half the thickness plus PROUD, so a door 0.2 thick has faces 0.12
                // either side of its centre.
                for (int side = -1; side <= 1; side += 2) {
                    Shells.panel(fx, side < 0 ? "back" : "front", "fig_held_door_face_haze",
                            centre.m_82549_(normal.m_82490_((thin * 0.5 + PROUD) * side)),
                            normal.m_82490_(side), across, wide, tall);
                }
                // Only hits within 2.5 of the door's centre make ripples.
                Shells.ripples(Shield.hits(fx.figure(), fx.standing(), centre, 2.5),
                        centre, null, fx.colorARGB(), 0.35f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST && fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return false;
            }
            Vec3 c = at(fx);
            Shapes.string(pose, buffers, c.m_82520_(0, -0.42, 0), c.m_82520_(0, 0.42, 0), eye, 0.05f, r, g, b, 0.9f * (1 - t));
            Shapes.bead(pose, buffers, c.m_82520_(0, 0.42, 0), 0.09f, r, g, b, 0.95f * (1 - t));
            Shapes.bead(pose, buffers, c.m_82520_(0, -0.42, 0), 0.09f, r, g, b, 0.95f * (1 - t));
            return true;
        }
    }

    /**
     * Dead Man's Line: a line between two points that grows thicker and
     * brighter the longer it stands; sparks when it breaks and a fading ring on
     * scorch.
     */
    public static final class DeadmansLine implements FigureLook {

        /** The point in the line's life past which it stops growing. */
        private static final float TAUT = 0.35f;

        /** The standing time over which the line grows to {@link #TAUT}. */
        private static final float RUN = 20f;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The line's look grows with the time it has stood, up to TAUT.
            if (fx.kind() == Sfx.Kind.ARC) {
                // Growth is linear in stood: 10 of standing gives 0.175, and from 20 on it stays
                // at TAUT.
                return Math.min(TAUT, TAUT * stood / RUN);
            }
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.FRACTURE) {
                float fr = red(fx);
                float fg = green(fx);
                float fb = blue(fx);
                Shapes.sparks(pose, buffers, at(fx), 41, 10, 0.6f, t, 0.1f, fr, fg, fb, 1 - t);
                return true;
            }
            if (fx.kind() == Sfx.Kind.SCORCH) {
                float sr = red(fx);
                float sg = green(fx);
                float sb = blue(fx);
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.04, 0), Math.max(0.4f, fx.radius()),
                        sr, sg, sb, (1 - t) * 0.5f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // Thicker and brighter the longer it stands.
            if (fx.standing() != 0) {
                // When held, t is capped at TAUT, so width tops out at 0.0305 and alpha at 0.46
                // before the hold factor. Unheld lines use t up to 1 and reach width 0.05 and
                // alpha 0.85.
                float s = Math.min(t, TAUT);
                Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.02f + s * 0.03f, r, g, b, (0.25f + s * 0.6f) * FigureLook.held(t, TAUT));
                return true;
            }
            Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.02f + t * 0.03f, r, g, b, 0.25f + t * 0.6f);
            return true;
        }
    }

    /**
     * Weighted Floor: a bead running along the arc, and a grid of lines over
     * the pad.
     */
    public static final class WeightedFloor implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.ARC) {
                float ar = red(fx);
                float ag = green(fx);
                float ab = blue(fx);
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                Shapes.string(pose, buffers, from, to, eye, 0.056f, ar, ag, ab, 0.25f);
                Shapes.bead(pose, buffers, from.m_82549_(to.m_82546_(from).m_82490_(t)), 0.06f, ar, ag, ab, (1 - t) * 0.8f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SCORCH) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1, fx.radius());
            for (int i = -2; i <= 2; i++) {
                // Five lines run each way, 0.4 reach apart. Reach 2 gives offsets from -1.6 to
                // 1.6, each line spanning -2 to 2.
                double off = i * reach * 0.4;
                Shapes.string(pose, buffers, c.m_82520_(off, 0.05, -reach), c.m_82520_(off, 0.05, reach), eye, 0.056f, r, g, b, 0.35f);
                Shapes.string(pose, buffers, c.m_82520_(-reach, 0.05, off), c.m_82520_(reach, 0.05, off), eye, 0.056f, r, g, b, 0.35f);
            }
            return true;
        }
    }

    /**
     * Backstop: a shell pane between the arc's two anchors, with ripples where
     * a held pane was hit; a fading hoop for an unheld hit.
     */
    public static final class Backstop implements FigureLook, Shield.Wearer {

        @Override
        public boolean isHit(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0;
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                if (fx.standing() == 0) {
                    // An unheld hit widens from its radius, at least 0.3, to twice that while
                    // fading out. A held hit draws nothing here.
                    Shapes.hoop(pose, buffers, at(fx), Math.max(0.3f, fx.radius()) * (1 + t),
                            0, 0, 1, r, g, b, (1 - t) * 0.9f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            Vec3 along = to.m_82546_(from);
            double length = along.m_82553_();
            // Anchors closer than 0.001 give the pane no direction. Nothing is drawn and no effect
            // mark is placed, but the kind still counts as handled.
            if (length < 0.001) {
                return true;
            }
            EffekMarks.figure(fx, "fig_backstop_arc");
            // A pane between the two anchors, raised a little off the ground.
            Vec3 middle = from.m_82549_(along.m_82490_(0.5));
            Vec3 centre = middle.m_82520_(0, 0.3, 0);
            // Turning along a quarter turn about the vertical gives a horizontal normal. along's
            // height is dropped, so a sloped arc still gets an upright pane: along (3, 0, 4) gives
            // normal (-4, 0, 3).
            Vec3 normal = new Vec3(-along.f_82481_, 0, along.f_82479_);
            // A half width of half the length plus 0.25 lets the pane overhang each anchor by
            // 0.25.
            Shells.panel(fx, "pane", "fig_backstop_pane_arc", centre, normal,
                    along, (float) (length * 0.5 + 0.25), 1.3f);
            if (fx.standing() != 0) {
                Shells.ripples(Shield.hits(fx.figure(), fx.standing(), centre, length),
                        centre, normal, fx.colorARGB(), 0.6f);
            }
            return true;
        }
    }

    /**
     * The Choke: a line shrinking toward the arc's end, and a ring drawn shut
     * where it lands.
     */
    public static final class Choke implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.ARC) {
                float ar = red(fx);
                float ag = green(fx);
                float ab = blue(fx);
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                // The line's start slides along to the end, so the line is gone at t = 1.
                Shapes.string(pose, buffers, from.m_82549_(to.m_82546_(from).m_82490_(t)), to, eye, 0.035f, ar, ag, ab, 0.85f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1, fx.radius());
            // The ring closes to 15% of reach at t = 1 rather than to nothing.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.4, 0), reach * (1 - t * 0.85f), r, g, b, 0.8f);
            return true;
        }
    }

    /**
     * The Pitfall: a cracked rim over the square while armed, dust rising from
     * it as it opens, and its edges crumbling into the hole when it breaks.
     */
    public static final class Pitfall implements FigureLook {

        private static final double HALF = 2.5;
        private static final double DEEP = 2.0;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.FRACTURE) {
                crumble(fx, t, pose, buffers, eye, c, r, g, b);
                return true;
            }
            if (fx.kind() != Sfx.Kind.HAZE) {
                return false;
            }
            // Held: the armed rim. Small: the rim fading in and out. Otherwise dust.
            if (fx.standing() != 0) {
                armed(pose, buffers, c.m_82492_(0, 0.05, 0), fx.roll(), r, g, b, FigureLook.held(t, 0.15f));
            } else if (fx.radius() < 1f) {
                armed(pose, buffers, c.m_82492_(0, 0.2, 0), fx.roll(), r, g, b,
                        InkCover.ramp(t, 0f, 0.25f) * (1 - InkCover.ramp(t, 0.6f, 1f)));
            } else {
                dust(fx, t, pose, buffers, c);
            }
            return true;
        }

        /** The armed ground: a rim ring and crack stamps turned by {@code spin}. */
        private static void armed(PoseStack pose, MultiBufferSource buffers, Vec3 floor,
                float spin, float r, float g, float b, float alpha) {
            // Alpha at or below 0.003 draws nothing.
            if (alpha <= 0.003f) {
                return;
            }
            float edge = 2.5f;
            InkCover.ring(pose, buffers, floor, edge * 0.88f, edge * 1f, 0f, 360f, r, g, b, 0.35f * alpha);
            InkCover.stamp(pose, buffers, InkCover.CRACK_SPIDER, floor, edge * 0.7f,
                    spin, r, g, b, 0.26f * alpha);
            InkCover.stamp(pose, buffers, InkCover.CRACK_LINEAR, floor, edge * 1.1f,
                    spin + 55f, r, g, b, 0.30f * alpha);
            InkCover.stamp(pose, buffers, InkCover.CRACK_LINEAR, floor, edge * 1.05f,
                    spin - 40f, r, g, b, 0.26f * alpha);
        }

        /** The square's edges crack, and chunks of them sink into the hole. */
        private static void crumble(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye, Vec3 c, float r, float g, float b) {
            // The point is snapped to the centre of its block column, so x 10.7 becomes 10.5. The
            // square around it is 2 * HALF = 5 blocks wide.
            Vec3 mid = new Vec3(Math.floor(c.f_82479_) + 0.5, c.f_82480_, Math.floor(c.f_82481_) + 0.5);
            float fade = 1 - InkCover.ramp(t, 0.6f, 1f);
            // Cracks along the four edges, some segments left out.
            for (int side = 0; side < 4; side++) {
                for (int k = 0; k < 5; k++) {
                    // Segments whose hash falls under 0.3 are left out. The seeds depend only on
                    // side and k.
                    if (Shapes.hash(611 + side, k) < 0.3f) {
                        continue;
                    }
                    // Each segment covers the middle 84% of its fifth of the side, which leaves
                    // small gaps at the joints.
                    Vec3 a = edgePoint(mid, side, (k + 0.08) / 5.0);
                    Vec3 z = edgePoint(mid, side, (k + 0.92) / 5.0);
                    InkCover.trail(pose, buffers, List.of(a, z), new Vec3(0, 1, 0),
                            0.07f, 0.07f, r, g, b, 0.85f * fade);
                }
            }
            // Chunks that leave the edge, move inward and sink into the hole.
            float[] earth = InkCover.press(0.42f, 0.34f, 0.26f, 0.42f);
            for (int i = 0; i < 20; i++) {
                int side = i % 4;
                // i / 4 is integer division. With i % 4 picking the side, each side gets five
                // chunks, one in each fifth of it, and each chunk lies within the middle 60% of
                // its fifth.
                double along = (i / 4 + 0.2 + 0.6 * Shapes.hash(612, i)) / 5.0;
                Vec3 rim = edgePoint(mid, side, along);
                float start = 0.35f * Shapes.hash(613, i);
                // Each chunk waits a hashed delay of up to 0.35 and then takes 0.35 of t to sink.
                // It is drawn only while s is between 0 and 1.3. For example, a start of 0.1 at t
                // 0.45 gives s 1.0, a chunk sunk its full 2 blocks.
                float s = Math.max(0, t - start) / 0.35f;
                if (s <= 0f || s >= 1.3f) {
                    continue;
                }
                // Inward is flattened to the ground before normalising, so chunks slide level
                // toward mid while the sink is added apart from it.
                Vec3 inward = mid.m_82546_(rim).m_82542_(1, 0, 1).m_82541_();
                Vec3 p = rim.m_82549_(inward.m_82490_(0.2 + 0.25 * s))
                        .m_82520_(0, -2.0 * Math.min(1, s * s), 0);
                float size = 0.16f + 0.14f * Shapes.hash(614, i);
                InkCover.puff(pose, buffers, InkCover.ROCK_CHIPS, p, size * 1.6f,
                        (int) (s * 20) + i * 3, i * 37f, earth[0], earth[1], earth[2], fade);
                InkCover.drop(pose, buffers, p, size * 0.8f,
                        r * 0.6f + earth[0] * 0.4f, g * 0.6f + earth[1] * 0.4f, b * 0.6f + earth[2] * 0.4f,
                        fade * (s < 1f ? 1f : 1.3f - s));
            }
        }

        /** A point {@code along} (0 to 1) of the way along side {@code side} of the square around {@code mid}. */
        private static Vec3 edgePoint(Vec3 mid, int side, double along) {
            // along 0 to 1 maps u from -HALF to HALF. Sides 2 and 3 run u backwards, so the four
            // sides walk round the square without a jump: along 1 on side 0 and along 0 on side 1
            // are both the corner (HALF, -HALF).
            double u = -HALF + 2 * HALF * along;
            return switch (side) {
                case 0 -> mid.m_82520_(u, 0, -HALF);
                case 1 -> mid.m_82520_(HALF, 0, u);
                case 2 -> mid.m_82520_(-u, 0, HALF);
                default -> mid.m_82520_(-HALF, 0, -u);
            };
        }

        /** Dust puffs rising out of the square. */
        private static void dust(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 c) {
            float[] earth = InkCover.press(0.55f, 0.47f, 0.38f, 0.55f);
            Vec3 mid = new Vec3(Math.floor(c.f_82479_) + 0.5, c.f_82480_, Math.floor(c.f_82481_) + 0.5);
            float fade = InkCover.ramp(t, 0f, 0.1f) * (1 - InkCover.ramp(t, 0.5f, 1f));
            for (int i = 0; i < 10; i++) {
                // Dust spreads within ±0.8 HALF, ±2 blocks, and rises from 1.2 below the point.
                double x = (Shapes.hash(615, i) - 0.5) * HALF * 1.6;
                double z = (Shapes.hash(616, i) - 0.5) * HALF * 1.6;
                Vec3 p = mid.m_82520_(x, -1.2 + t * (1.6 + Shapes.hash(617, i)), z);
                InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, p, 0.45f + t * 0.6f,
                        (int) (t * 40) + i * 5, i * 53f,
                        earth[0] * 1.6f, earth[1] * 1.6f, earth[2] * 1.6f, 0.45f * fade);
            }
        }
    }

    /**
     * Ward Bell: rings spreading from above the point, and a flare for the
     * strike.
     */
    public static final class WardBell implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.BURST) {
                // The strike: a flare that blooms and fades.
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                Shapes.flare(pose, buffers, at(fx), 0.5f + t * 0.4f, 0,
                        br, bg, bb, (1 - t) * 0.9f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 1.4, 0);
            float reach = Math.max(1, fx.radius());
            for (int i = 0; i < 4; i++) {
                // Four rings sit a quarter apart in phase, each growing from 0 to reach as it
                // fades. At t 0.9 the second has wrapped to 0.15.
                float phase = (t + i * 0.25f) % 1f;
                Shapes.hoop(pose, buffers, c, reach * phase, r, g, b, (1 - phase) * 0.7f);
            }
            return true;
        }
    }

    /**
     * Trip: the trap look's trip plate along the arc, or a wave between its
     * ends; a ring on the ground when stamped and a spark thrown off on burst.
     */
    public static final class Trip implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // The stamp: a ring opening on the ground.
                float sr = red(fx);
                float sg = green(fx);
                float sb = blue(fx);
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.05, 0),
                        Math.max(0.3f, fx.radius()) * (0.5f + t), sr, sg, sb, (1 - t) * 0.8f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // A spark thrown off and falling back.
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                Shapes.spark(pose, buffers, at(fx).m_82520_(t * 0.4, -t * t * 0.6, 0),
                        0.14f, t * 220, br, bg, bb, 1 - t * 0.5f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // The flash is added only when the trap look takes the plate. Otherwise the wave below
            // is drawn instead.
            if (TrapLooks.trip(pose, buffers, t, at(fx), end(fx))) {
                // An unheld trip with no effect mark flashes along its line.
                if (fx.standing() == 0 && !EffekMarks.figure(fx, "fig_trip_arc")) {
                    Vec3 a = at(fx);
                    Vec3 z = end(fx);
                    Vec3 mid = a.m_82549_(z).m_82490_(0.5);
                    // run reaches 1 at t = 1/3, so the shard grows from the middle out to both
                    // ends in the first third. flash falls as (1 - t)², to 0.25 at t = 0.5.
                    float run = Math.min(1f, t * 3f);
                    float flash = (1 - t) * (1 - t);
                    Shapes.shard(pose, buffers, mid.m_82549_(a.m_82546_(mid).m_82490_(run)),
                            mid.m_82549_(z.m_82546_(mid).m_82490_(run)), eye, 0.03f,
                            r, g, b, flash);
                    Shapes.flare(pose, buffers, mid, 0.9f * (1 - t * 0.5f),
                            t * 90, 1f, 1f, 1f, flash * 0.9f);
                }
                return true;
            }
            Shapes.wave(pose, buffers, at(fx), end(fx), eye, 0.14f, 0.5f, 0,
                    0.028f, r, g, b, 0.55f);
            return true;
        }
    }

    /**
     * Hedge: stems with leaf sprites over the reach, or only the leaves, higher
     * up, as a crown for haze.
     */
    public static final class Hedge implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SCORCH && fx.kind() != Sfx.Kind.HAZE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1, fx.radius());
            boolean crown = fx.kind() == Sfx.Kind.HAZE;
            // Leaves take a washed-out tint of the figure's colour.
            float lr = Shapes.wash(r, 0.75f) * 0.9f + 0.1f;
            float lg = Shapes.wash(g, 0.55f);
            float lb = Shapes.wash(b, 0.75f) * 0.9f + 0.1f;
            for (int i = 0; i < 22; i++) {
                // 2.399963 radians is the golden angle. With the radius growing as the square root
                // of the index, the 22 stems spread evenly over the disc. At reach 1 the first
                // stem sits at 0.15 and the last at about 0.99.
                double angle = i * 2.399963;
                double out = reach * Math.sqrt((i + 0.5) / 22.0);
                Vec3 base = c.m_82520_(Math.cos(angle) * out, 0, Math.sin(angle) * out);
                float tall = 0.6f + (i % 5) * 0.22f;
                Vec3 tip = base.m_82520_(Math.cos(angle * 3.1) * 0.18, tall, Math.sin(angle * 2.7) * 0.18);
                // The stems exist only where there is no crown.
                if (!crown) {
                    Shapes.string(pose, buffers, base, tip, eye, 0.028f, r, g, b, 0.6f);
                }
                // Leaf sprites placed, sized and turned by seed.
                int leaves = crown ? 2 : 2;
                for (int k = 0; k < leaves; k++) {
                    // Stem leaves sit 42% and 66% of the way up. Crown leaves sit at 98% and 112%,
                    // just past the tip.
                    double along = crown ? 0.98 + k * 0.14 : 0.42 + k * 0.24;
                    // Crown leaves take seeds offset by 2, so they never reuse a stem leaf's
                    // seeds. Stem i uses i*4 and i*4+1; its crown uses i*4+2 and i*4+3.
                    int seed = i * 4 + k + (crown ? 2 : 0);
                    Vec3 p = base.m_82549_(tip.m_82546_(base).m_82490_(along))
                            .m_82520_((Shapes.hash(891, seed) - 0.5) * (crown ? 0.34 : 0.2),
                                    0, (Shapes.hash(892, seed) - 0.5) * (crown ? 0.34 : 0.2));
                    // For a hash below 1, multiplying by 6.99 and truncating gives frames 0 to 6.
                    int frame = (int) (Shapes.hash(893, seed) * 6.99f);
                    Shapes.sprite(pose, buffers, Shapes.LEAF_PALE, frame, p, crown ? 0.28f : 0.24f,
                            Shapes.hash(894, seed) * 360f, false, lr, lg, lb, crown ? 0.8f : 0.9f);
                }
            }
            return true;
        }
    }

    /**
     * Cordon: two posts at the arc's ends with a line strung between their
     * tops.
     */
    public static final class Cordon implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            Shapes.post(pose, buffers, from, eye, 1.1f, 0.05f, r, g, b, 0.85f);
            Shapes.post(pose, buffers, to, eye, 1.1f, 0.05f, r, g, b, 0.85f);
            Shapes.string(pose, buffers, from.m_82520_(0, 0.9, 0), to.m_82520_(0, 0.9, 0), eye, 0.049f, r, g, b, 0.8f);
            return true;
        }
    }

    /**
     * Dead Air: a grey cylinder of walls over a floor disc; a ring when a held
     * ward is hit, and two brush strokes sliding apart when it breaks.
     */
    public static final class DeadAir implements FigureLook {

        private static final float R = 0.52f, G = 0.54f, B = 0.57f;
        private static final float REACH = 5f / 3f;
        private static final double HIGH = 2.6;
        private static final int ROUND = 36;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.FRACTURE) {
                // Two half-ring strokes sliding apart and fading.
                Vec3 c = at(fx);
                float ring = Math.max(0.5f, fx.radius());
                for (int half = 0; half < 2; half++) {
                    double slide = (half == 0 ? 1 : -1) * t * 0.7;
                    List<Vec3> arc = new ArrayList<>(9);
                    for (int i = 0; i <= 8; i++) {
                        double a = Math.PI * (half + (i / 8.0) * 0.9);
                        arc.add(c.m_82520_(Math.cos(a) * ring + slide, Math.sin(a) * ring, 0));
                    }
                    InkCover.strokes(pose, buffers, arc, eye, 0.05f,
                            0.039f * 8, 0.0405f * 8, 0.04275f * 8, 1f - t);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0) {
                float edge = Math.max(1, fx.radius());
                // The ring is a band 0.25 wide just inside the reach, which is at least 1.
                InkCover.ring(pose, buffers, at(fx), edge - 0.25f, edge,
                        0f, 360f, 0.182f * 2, 0.189f * 2, 0.1995f * 2, 0.5f * (1 - t));
                return true;
            }
            if (fx.kind() != Sfx.Kind.HAZE) {
                return false;
            }
            // The floor disc and the walls rising from its edge.
            Vec3 floor = at(fx).m_82492_(0, 1, 0);
            // Radius is scaled by REACH, 5/3, with a floor of 1, so radius 3 gives a wall ring of
            // 5.
            float reach = Math.max(1, fx.radius() * REACH);
            float alpha = fx.standing() != 0
                    ? FigureLook.held(t, 0.15f)
                    : InkCover.ramp(t, 0f, 0.15f) * (1 - InkCover.ramp(t, 0.8f, 1f));
            // When fully faded, nothing is drawn, but the kind is still reported as handled.
            if (alpha <= 0.003f) {
                return true;
            }
            InkCover.disc(pose, buffers, floor, reach, R, G, B, 0.12f * alpha);
            // Each wall segment fades from its foot to its top, by how it faces the eye.
            for (int j = 0; j < ROUND; j++) {
                // ROUND 36 gives segments of 10 degrees each. Neighbouring segments share a
                // corner, so their foot alphas meet.
                double a0 = 2 * Math.PI * j / ROUND, a1 = 2 * Math.PI * (j + 1) / ROUND;
                Vec3 lo0 = floor.m_82520_(Math.cos(a0) * reach, 0, Math.sin(a0) * reach);
                Vec3 lo1 = floor.m_82520_(Math.cos(a1) * reach, 0, Math.sin(a1) * reach);
                Vec3 hi0 = lo0.m_82520_(0, HIGH, 0), hi1 = lo1.m_82520_(0, HIGH, 0);
                float s0 = side(floor, lo0, eye) * alpha;
                float s1 = side(floor, lo1, eye) * alpha;
                // Corner alphas run foot, top, top, foot, matching lo0, hi0, hi1, lo1, so each
                // segment fades to nothing at HIGH.
                Billboards.quadCorners(pose, buffers, InkwrightRenderTypes.dark(Billboards.CORE),
                        lo0, hi0, hi1, lo1, 0.5f, 0.5f, 0.5f, 0.5f, R, G, B, 1f,
                        1f, 1f, 1f, s0, 0f, 0f, s1);
            }
            return true;
        }

        /** The wall's alpha from the sight line: faint head-on, stronger at a
         *  grazing angle. */
        private static float side(Vec3 floor, Vec3 p, Vec3 eye) {
            Vec3 n = new Vec3(p.f_82479_ - floor.f_82479_, 0, p.f_82481_ - floor.f_82481_).m_82541_();
            Vec3 v = new Vec3(eye.f_82479_ - p.f_82479_, 0, eye.f_82481_ - p.f_82481_);
            // An eye straight above the wall point leaves no horizontal sight, and that counts as
            // head-on. The result runs from 0.2 head-on to 0.8 edge-on; at 45 degrees facing is
            // about 0.71, which gives about 0.25.
            double facing = v.m_82556_() < 1e-8 ? 1 : Math.abs(n.m_82526_(v.m_82541_()));
            double grazing = 1 - facing;
            return (float) (0.2 + 0.6 * grazing * grazing);
        }
    }

    /**
     * Guarded Chest: while held, a box shell around the chest with ripples
     * where it was hit; a lock mark otherwise.
     */
    public static final class GuardedChest implements FigureLook, Shield.Wearer {

        private static final double CLEAR = 0.06;

        @Override
        public boolean isHit(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0;
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0) {
                return true;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC && fx.standing() != 0) {
                // One box around both corners, a little clear of them.
                EffekMarks.figure(fx, "fig_guarded_chest_arc");
                Vec3 low = at(fx);
                Vec3 high = end(fx);
                Vec3 centre = low.m_82549_(high).m_82490_(0.5);
                // Half sizes come from end minus at, widened by CLEAR on each axis. Corners 1
                // apart on each axis give a box of half size 0.56.
                Vec3 half = high.m_82546_(low).m_82490_(0.5);
                Shells.box(fx, "box", "fig_guarded_chest_box_arc", centre,
                        (float) (half.f_82479_ + CLEAR), (float) (half.f_82480_ + CLEAR),
                        (float) (half.f_82481_ + CLEAR));
                Shells.ripples(Shield.hits(fx.figure(), fx.standing(), centre, 2.0),
                        centre, null, fx.colorARGB(), 0.35f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST && fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return false;
            }
            Vec3 c = at(fx);
            float fade = 1 - t;
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.22, 0), 0.16f, 0, 0, 1, r, g, b, 0.85f * fade);
            Shapes.string(pose, buffers, c.m_82520_(-0.2, -0.05, 0), c.m_82520_(0.2, -0.05, 0), eye,
                    0.14f, r, g, b, 0.7f * fade);
            // Three strokes sit 0.18 apart, each 0.08 longer than the last.
            for (int i = 0; i < 3; i++) {
                double y = 0.24 - i * 0.18;
                Shapes.string(pose, buffers, c.m_82520_(0.38, y, 0), c.m_82520_(0.54 + i * 0.08, y, 0), eye,
                        0.016f, r, g, b, 0.6f * fade);
            }
            return true;
        }
    }

    /**
     * Slip Line: beads running along the line toward its end.
     */
    public static final class SlipLine implements FigureLook {

        /** The standing time over which the beads make one loop. */
        private static final float RUN = 5f;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The beads loop every RUN of standing.
            if (fx.kind() == Sfx.Kind.ARC) {
                // This gives a fraction in [0, 1) for non-negative stood. A standing of 7 gives 2
                // / 5 = 0.4, and 5 wraps back to 0.
                return (stood % RUN) / RUN;
            }
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            for (int i = 0; i < 6; i++) {
                // Six beads sit a sixth of the line apart, and each wraps from the end back to the
                // start. Alpha falls from 0.85 at the start to 0.51 at the end.
                float along = (t + i / 6f) % 1f;
                Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(along));
                Shapes.bead(pose, buffers, p, 0.07f, r, g, b, 0.85f * (1 - along * 0.4f));
            }
            return true;
        }
    }

    /**
     * Watched Door: a faint line while waiting; once held, a pane in front of
     * the wearer's eye along their sight toward the door.
     */
    public static final class WatchedDoor implements FigureLook {

        /** How far ahead of the eye the pane stands. */
        private static final double PANE = 1.2;
        /** How far past the pane the sight line runs. */
        private static final double RUN = 2.0;
        /** Within this distance of the door the pane is hidden. */
        private static final double NEAR = 2.0;
        /** The distance over which the pane fades in past {@link #NEAR}. */
        private static final double NEAR_FADE = 1.0;
        private static final float SIGHT = 32f;

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 from = at(fx);
            Vec3 to = end(fx);
            if (fx.standing() == 0) {
                Shapes.string(pose, buffers, from, to, eye, 0.042f, r, g, b, 0.30f);
                return true;
            }
            // The pane follows where the wearer looks; their eye is read fresh.
            // At the full sight range it takes the arc's own direction instead.
            Vec3 watching = eyeOfWearer(fx, from, eye);
            Vec3 sight;
            double away;
            // Radii from 31.99 up take the arc's own direction. away is then Double.MAX_VALUE, so
            // the distance fade below never dims the pane.
            if (fx.radius() < 31.99f) {
                Vec3 toward = to.m_82546_(watching);
                away = toward.m_82553_();
                // An eye within 0.001 of the door gives no direction, and scaling by 1 / away
                // would then blow up.
                if (away < 1e-3) {
                    return true;
                }
                sight = toward.m_82490_(1 / away);
            } else {
                sight = to.m_82546_(from).m_82541_();
                away = Double.MAX_VALUE;
            }
            // The pane is hidden within NEAR of the door and fully shown from NEAR + NEAR_FADE. An
            // away of 2.5 gives 0.5 before the (1 - t) fade.
            float alpha = (1 - t) * (float) Mth.m_14008_((away - NEAR) / NEAR_FADE, 0, 1);
            if (alpha <= 0f) {
                // The worn mark is still called when the pane is hidden, with no position and no
                // direction, rather than skipped.
                EffekMarks.worn(fx, "fig_watched_door_pane_arc", null, null, 1.8f);
                return true;
            }
            if (EffekMarks.worn(fx, "fig_watched_door_pane_arc", watching.m_82492_(0, 1.62, 0), sight, 1.8f)) {
                return true;
            }
            Vec3 pane = watching.m_82549_(sight.m_82490_(PANE));
            // The sight line runs from the pane to at most RUN past it, stopping at the door when
            // that is nearer. An away of 2.5 gives a line from 1.2 to 2.5 along the sight.
            Vec3 on = watching.m_82549_(sight.m_82490_(Math.min(away, PANE + RUN)));
            Vec3 facing = new Vec3(sight.f_82479_, 0, sight.f_82481_);
            // The sheet and hoop face the sight flattened to horizontal. Looking straight up or
            // down leaves nothing to flatten, so +z is used instead.
            facing = facing.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : facing.m_82541_();
            Shapes.string(pose, buffers, pane, on, eye, 0.042f, r, g, b, 0.3f * alpha);
            Shapes.sheet(pose, buffers, pane, facing, 0.22f, 0.28f, r, g, b, 0.28f * alpha);
            Shapes.hoop(pose, buffers, pane, 0.3f, (float) facing.f_82479_, 0, (float) facing.f_82481_,
                    r, g, b, 0.5f * alpha);
            return true;
        }
    }

    /**
     * Barbed Ward: barbs around the wearer's feet, one for each left; a barb
     * whipping in along the arc; barbs splaying apart when it breaks.
     */
    public static final class BarbedWard implements FigureLook {

        /** Effect marks by the number of barbs left, 1 to 4. */
        private static final String[] SPINES =
                {null, "fig_barbed_ward_one_haze", "fig_barbed_ward_two_haze", "fig_barbed_ward_three_haze", "fig_barbed_ward_haze"};

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.HAZE && fx.standing() != 0) {
                float hr = red(fx);
                float hg = green(fx);
                float hb = blue(fx);
                Vec3 feet = feetOfWearer(fx, at(fx));
                // radius carries the number of barbs left, rounded and held to 0..4, so 2.6 gives
                // 3.
                int left = Math.max(0, Math.min(4, Math.round(fx.radius())));
                Player who = Shield.wornBy(fx, at(fx));
                if (left == 0) {
                    // No barbs left: the worn mark is given no position.
                    EffekMarks.worn(fx, SPINES[4], null, null, 1.8f);
                    return true;
                }
                if (EffekMarks.worn(fx, SPINES[left], feet,
                        NearWarLooks.Worn.front(who, feet, eye), NearWarLooks.Worn.height(who))) {
                    return true;
                }
                float standing = 0.8f * FigureLook.held(t, FigureLook.heldAt(Sfx.Kind.HAZE));
                // Barbs fill the last left of the four slots, so the ones still standing keep
                // their places as others go: two left draws slots 2 and 3.
                for (int i = 4 - left; i < 4; i++) {
                    double angle = Math.PI * 0.5 * i + 0.4;
                    Shapes.shard(pose, buffers, feet.m_82520_(Math.cos(angle) * 0.45, 0.1, Math.sin(angle) * 0.45),
                            feet.m_82520_(Math.cos(angle) * 0.75, 1.3, Math.sin(angle) * 0.75), eye, 0.04f,
                            hr, hg, hb, standing);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC) {
                float ar = red(fx);
                float ag = green(fx);
                float ab = blue(fx);
                Shapes.shard(pose, buffers, at(fx), end(fx), eye, 0.04f * (1 - t), ar, ag, ab, 1 - t);
                return true;
            }
            if (fx.kind() != Sfx.Kind.FRACTURE) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // Four barbs splaying from the point; the first flies out and fades.
            for (int i = 0; i < 4; i++) {
                double angle = Math.PI * 0.5 * i + 0.4;
                // Only the first barb reaches out, from 0.5 to 1.7 at t = 1. The other three stay
                // at 0.5.
                double out = 0.5 + (i == 0 ? t * 1.2 : 0);
                Vec3 base = c.m_82520_(Math.cos(angle) * 0.3, 0, Math.sin(angle) * 0.3);
                Vec3 tip = c.m_82520_(Math.cos(angle) * out, 0.12, Math.sin(angle) * out);
                Shapes.shard(pose, buffers, base, tip, eye, 0.04f,
                        r, g, b, i == 0 ? (1 - t) * 0.9f : 0.8f);
            }
            return true;
        }
    }

    /**
     * Long Bar: while held, a flat bar panel along the arc with ripples where
     * it was hit; a bar and a widening hoop on burst.
     */
    public static final class LongBar implements FigureLook, Shield.Wearer {

        @Override
        public boolean isHit(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0;
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0) {
                return true;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC && fx.standing() != 0) {
                // A flat panel facing up, spanning the arc's length.
                EffekMarks.figure(fx, "fig_long_bar_arc");
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                Vec3 along = to.m_82546_(from);
                double length = along.m_82553_();
                Vec3 centre = from.m_82549_(along.m_82490_(0.5));
                // The panel's half length is half the arc plus 0.6, so it runs 0.6 past each end.
                Shells.panel(fx, "bar", "fig_long_bar_bar_arc", centre, Sfx.UP, along,
                        (float) (length * 0.5 + 0.6), 0.6f);
                Shells.ripples(Shield.hits(fx.figure(), fx.standing(), centre, length),
                        centre, Sfx.UP, fx.colorARGB(), 0.45f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST) {
                return false;
            }
            Vec3 c = at(fx);
            Shapes.string(pose, buffers, c.m_82520_(-0.55, 0, 0), c.m_82520_(0.55, 0, 0), eye, 0.05f, r, g, b, 0.85f * (1 - t));
            Shapes.hoop(pose, buffers, c, 0.16f + t * 0.24f, 0, 0, 1, r, g, b, 0.7f * (1 - t));
            return true;
        }
    }

    /**
     * Sally Port: beads bursting up and out, and four lines drawing in to the
     * centre.
     */
    public static final class SallyPort implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                for (int i = 0; i < 10; i++) {
                    // Ten beads sit 36 degrees apart and reach 1.6 out and 2.4 up at t = 1.
                    double angle = Math.PI * 2 * i / 10;
                    Vec3 p = at(fx).m_82520_(Math.cos(angle) * t * 1.6, t * 2.4, Math.sin(angle) * t * 1.6);
                    Shapes.bead(pose, buffers, p, 0.1f, br, bg, bb, (1 - t) * 0.9f);
                }
                return true;
            }
            if (fx.kind() != Sfx.Kind.SCORCH) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(0.6f, fx.radius());
            for (int i = 0; i < 4; i++) {
                double angle = Math.PI * 0.5 * i + 0.4;
                Vec3 out = c.m_82520_(Math.cos(angle) * reach, 0.05, Math.sin(angle) * reach);
                // Each line's inner end slides from reach to the centre over t. Reach is at least
                // 0.6.
                Vec3 in = c.m_82520_(Math.cos(angle) * reach * (1 - t), 0.05, Math.sin(angle) * reach * (1 - t));
                Shapes.string(pose, buffers, out, in, eye, 0.035f, r, g, b, 0.75f);
            }
            return true;
        }
    }

    /**
     * Refused Ground: a ring of short posts around the reach; four rising
     * sheets on burst.
     */
    public static final class RefusedGround implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.BURST) {
                float br = red(fx);
                float bg = green(fx);
                float bb = blue(fx);
                Vec3 c = at(fx).m_82520_(0, t * 0.5, 0);
                for (int i = 0; i < 4; i++) {
                    double angle = Math.PI * 0.5 * i;
                    Shapes.sheet(pose, buffers, c.m_82520_(Math.cos(angle) * 0.32, 0, Math.sin(angle) * 0.32),
                            new Vec3(Math.cos(angle), 0, Math.sin(angle)), 0.3f, 0.3f, br, bg, bb, (1 - t) * 0.8f);
                }
                return true;
            }
            if (fx.kind() != Sfx.Kind.SCORCH) {
                return false;
            }
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            float reach = Math.max(1, fx.radius());
            for (int i = 0; i < 12; i++) {
                // Twelve posts stand 30 degrees apart at 0.9 of reach.
                double angle = Math.PI * 2 * i / 12;
                Vec3 p = c.m_82520_(Math.cos(angle) * reach * 0.9, 0.05, Math.sin(angle) * reach * 0.9);
                Shapes.post(pose, buffers, p, eye, 0.3f, 0.03f, r, g, b, 0.55f);
            }
            return true;
        }
    }
}
