/*
 * Draws one visual figure per spell and effect kind: each nested FigureLook picks a branch by the
 * effect's kind, draws with Shapes primitives or with cube faces through onFaces, and returns true
 * when it drew, false for kinds it does not handle. Colour and the start and end points come from
 * BookLooksA through the private forwarding helpers. Size and alpha are worked out from the
 * progress t, usually as a (1 - t) fade times a ceiling set for that kind. HardRock and Sett also
 * override standing and ownDrawing for a single kind each, capping the standing value and
 * returning true from ownDrawing for that kind, while their other kinds fall back to
 * FigureLook.heldAt.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

/**
 * Figure looks for several spells, built from {@link Shapes} primitives and cube faces.
 */
public final class DeepLooks {

    /**
     * Private, so the class cannot be instantiated from outside; everything here is reached
     * statically or through the nested looks.
     */
    private DeepLooks() {
    }

    /**
     * The five helpers below forward to BookLooksA, so the looks in this file read colour and
     * endpoints the same way as the looks there.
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

    /** Half-size of the drawn cube, just over half a block. */
    private static final double SKIN = 0.503;
    /**
     * Narrow band handed to Billboards.quad for both lo/hi pairs of every face of the HardRock
     * frost cube.
     */
    private static final float CORE_LO = 0.47F;
    private static final float CORE_HI = 0.53F;

    /** Draws the six faces of a cube around c, each as a quad with the given surface. */
    private static void onFaces(PoseStack pose, MultiBufferSource buffers,
                                 RenderType surface,
                                 float lo, float hi, Vec3 c, double skin,
                                 float red, float green, float blue, float alpha) {
        // Near-zero alpha skips all six quads; the small frost cube's alpha reaches 0 once t
        // passes 0.25, so this stops work for the rest of its life.
        if (alpha <= 0.003F) {
            return;
        }
        // Each bound is the centre's component plus or minus skin, so the cube is 2 * skin wide
        // per axis; with SKIN 0.503 that is 1.006.
        double x0 = c.f_82479_ - skin;
        double x1 = c.f_82479_ + skin;
        double y0 = c.f_82480_ - skin;
        double y1 = c.f_82480_ + skin;
        double z0 = c.f_82481_ - skin;
        double z1 = c.f_82481_ + skin;
        // Two faces per axis, at the low and high bound, and each corner list walks around its
        // face in order, so the four corners form a quad without crossing edges.
        Vec3[][] faces = {
                {new Vec3(x0, y0, z0), new Vec3(x0, y1, z0), new Vec3(x0, y1, z1), new Vec3(x0, y0, z1)},
                {new Vec3(x1, y0, z0), new Vec3(x1, y1, z0), new Vec3(x1, y1, z1), new Vec3(x1, y0, z1)},
                {new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y0, z1), new Vec3(x0, y0, z1)},
                {new Vec3(x0, y1, z0), new Vec3(x1, y1, z0), new Vec3(x1, y1, z1), new Vec3(x0, y1, z1)},
                {new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y1, z0), new Vec3(x0, y1, z0)},
                {new Vec3(x0, y0, z1), new Vec3(x1, y0, z1), new Vec3(x1, y1, z1), new Vec3(x0, y1, z1)}
        };
        for (Vec3[] face : faces) {
            // Both colour slots get the same colour and alpha, and both lo/hi pairs get the same
            // band.
            Billboards.quad(pose, buffers, surface, face[0], face[1], face[2], face[3],
                    lo, hi, lo, hi, red, green, blue, alpha, red, green, blue, alpha);
        }
    }

    // -------- Hard Rock --------

    public static final class HardRock implements FigureLook {
        /** Standing at which the shockwave is fully formed. */
        private static final float FORMED = 0.5F;
        private static final float REFUSAL_UNDER = 1.0F;

        /**
         * Non-shockwave kinds defer to FigureLook.heldAt; a shockwave's standing grows by 1/24 per
         * unit of stood and stops at FORMED, e.g. stood 6 gives 0.25 and stood 12 or more gives
         * 0.5.
         */
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return FigureLook.heldAt(fx.kind());
            }
            return Math.min(FORMED, stood / 24.0F);
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Only FROST is reported as drawn by this look itself; the other kinds answer false.
            return fx.kind() == Sfx.Kind.FROST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A flat square of strings just above the ground that grows out, then holds.
                float side = fx.radius() * 0.7F * Math.min(1.0F, t * 2.0F);
                // side grows linearly and reaches radius * 0.7 at t 0.5, then holds; e.g. radius 4
                // at t 0.25 gives 4 * 0.7 * 0.5 = 1.4.
                Vec3 corner0 = c.m_82520_(-side, 0.05, -side);
                Vec3 corner1 = c.m_82520_(side, 0.05, -side);
                Vec3 corner2 = c.m_82520_(side, 0.05, side);
                Vec3 corner3 = c.m_82520_(-side, 0.05, side);
                // FORMED is both the standing cap and the held point here, so the fade is tied to
                // the same 0.5 mark where the square stops growing.
                float alpha = FigureLook.held(t, FORMED) * 0.7F;
                // The four strings run corner0 to 1, 1 to 2, 2 to 3 and 3 back to 0, closing the
                // square's outline.
                Shapes.string(pose, buffers, corner0, corner1, eye, 0.05F, r, g, b, alpha);
                Shapes.string(pose, buffers, corner1, corner2, eye, 0.05F, r, g, b, alpha);
                Shapes.string(pose, buffers, corner2, corner3, eye, 0.05F, r, g, b, alpha);
                Shapes.string(pose, buffers, corner3, corner0, eye, 0.05F, r, g, b, alpha);
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // The name is chosen by radius; when EffekMarks.figure returns true, neither the
                // cube nor the sheet below is drawn.
                if (EffekMarks.figure(fx, fx.radius() < 1.0F
                        ? "fig_hard_rock_frost" : "fig_hard_rock_glaze_frost")) {
                    return true;
                }
                // Small frost: a quickly fading cube around the point.
                if (fx.radius() < 1.0F) {
                    // Falls linearly from 0.5 at t 0 to 0 at t 0.25 and is clamped there; e.g. t
                    // 0.1 gives 0.6 * 0.5 = 0.3.
                    float alpha = Math.max(0.0F, 1.0F - t * 4.0F) * 0.5F;
                    // The decal tint squares each channel (0.8 becomes 0.64) and then multiplies
                    // by this deep factor from Shapes.
                    float deep = Shapes.deep(r, g, b);
                    // A darkened decal pass at half alpha under a full-colour trail pass.
                    onFaces(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), CORE_LO,
                            CORE_HI, c, SKIN, r * r * deep, g * g * deep, b * b * deep,
                            alpha * 0.5F);
                    // Same faces, bounds and skin as the decal pass, but with the plain colour and
                    // twice the decal's alpha.
                    onFaces(pose, buffers, InkwrightRenderTypes.trail(Billboards.CORE), CORE_LO,
                            CORE_HI, c, SKIN, r, g, b, alpha);
                    return true;
                }
                // Larger frost: a fading sheet.
                Shapes.sheet(pose, buffers, c.m_82520_(0.0, 0.1, 0.0), new Vec3(0.0, 0.0, 1.0),
                        fx.radius(), 0.05F, r, g, b, (1.0F - t) * 0.45F);
                // Radius 1 and above ends here; the sheet's alpha falls from 0.45 at t 0 to 0 at t
                // 1.
                return true;
            }
            // Kinds other than SHOCKWAVE and FROST are not drawn by this look.
            return false;
        }
    }

    // -------- Sounding --------

    public static final class Sounding implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A ring that swells out to full radius and back.
                float out = t < 0.5F ? t * 2.0F : 2.0F - t * 2.0F;
                // out climbs from 0 to 1 at t 0.5 and back to 0 at t 1, so t 0.25 and t 0.75 both
                // give half radius; alpha only drops from 0.7 to 0.35.
                Shapes.hoop(pose, buffers, at(fx), fx.radius() * out, r, g, b, (1.0F - t * 0.5F) * 0.7F);
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC) {
                // A string growing back from the end toward the start.
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                // The factor here is t itself, so the string's extent follows t directly while its
                // alpha fades from 0.7 to 0.
                Vec3 head = to.m_82549_(from.m_82546_(to).m_82490_(t));
                Shapes.string(pose, buffers, head, to, eye, 0.08F, r, g, b, (1.0F - t) * 0.7F);
                return true;
            }
            // The bead's size drops to half the radius and its alpha from 0.8 to 0 as t runs from
            // 0 to 1.
            if (fx.kind() == Sfx.Kind.FROST) {
                // A bead that shrinks and fades.
                Shapes.bead(pose, buffers, at(fx), fx.radius() * (1.0F - t * 0.5F), r, g, b,
                        (1.0F - t) * 0.8F);
                return true;
            }
            return false;
        }
    }

    // -------- Firesetting --------

    public static final class Firesetting implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.FLAME) {
                // A line of flickering beads spread across the radius.
                for (int i = 0; i < 5; i++) {
                    // The hash depends only on the constant 601 and i, not on t, so each of the
                    // five beads keeps its sideways place every frame; subtracting 0.5 and scaling
                    // by radius * 1.6 turns it into an offset.
                    double spread = (Shapes.hash(601, i) - 0.5) * fx.radius() * 1.6;
                    // lick swings between 0.05 and 0.45 over 1.5 sine cycles of t, with phase i so
                    // the beads move out of step; times 0.6 the vertical offset stays between 0.03
                    // and 0.27.
                    float lick = 0.25F + 0.2F * (float) Math.sin(t * Math.PI * 3.0 + i);
                    Shapes.bead(pose, buffers, c.m_82520_(spread, lick * 0.6, 0.0), fx.radius() * 0.45F,
                            r, g, b, (1.0F - t * 0.4F) * 0.8F);
                }
                return true;
            }
            // Radius grows from 0.7 to 1.0 of fx.radius while alpha falls from 0.6; red keeps 0.6
            // of its value and green and blue 0.4, tilting the tint toward red.
            if (fx.kind() == Sfx.Kind.SCORCH) {
                // A darkened ring slowly widening as it fades.
                Shapes.hoop(pose, buffers, c, fx.radius() * (0.7F + t * 0.3F), r * 0.6F, g * 0.4F,
                        b * 0.4F, (1.0F - t) * 0.6F);
                return true;
            }
            // The radius argument reaches fx.radius at t 0.25 and then stays, while alpha keeps
            // falling from 0.9 to 0.
            if (fx.kind() == Sfx.Kind.FRACTURE) {
                // Cracks spreading out as a web.
                Shapes.web(pose, buffers, c, eye, 7, fx.radius() * Math.min(1.0F, t * 4.0F),
                        0.04F, 0.2F, r, g, b, (1.0F - t) * 0.9F);
                return true;
            }
            // The vertical offset reaches 1.2 at t 1 while the bead's size doubles; all channels
            // are scaled by 0.6.
            if (fx.kind() == Sfx.Kind.SMOKE) {
                // A darkened bead rising and swelling.
                Shapes.bead(pose, buffers, c.m_82520_(0.0, t * 1.2, 0.0), fx.radius() * (1.0F + t),
                        r * 0.6F, g * 0.6F, b * 0.6F, (1.0F - t) * 0.5F);
                return true;
            }
            return false;
        }
    }

    // -------- Rise --------

    public static final class Rise implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                // A string growing from the start toward the end.
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                // The factor min(1, t * 1.4) reaches 1 at about t 0.71, so the string stops
                // growing while alpha is still about 0.2.
                Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1.0F, t * 1.4F)));
                Shapes.string(pose, buffers, from, head, eye, 0.07F, r, g, b, (1.0F - t) * 0.7F);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                // Beads falling in a repeating loop beside the point.
                for (int i = 0; i < 8; i++) {
                    // fall cycles from 0 to 1 for each bead, 1.6 times over t, offset per bead by
                    // hash seed 611; the height term 3 - fall * 4 runs from 3 down to -1 before
                    // wrapping, e.g. fall 0.5 gives 1.
                    double fall = (t * 1.6 + Shapes.hash(611, i)) % 1.0;
                    // Seeds 612 and 613 give each bead a fixed first and third offset that does
                    // not change with t; alpha (1 - fall) * 0.6 fades a bead as it drops and
                    // restores it on wrap.
                    Vec3 p = at(fx).m_82520_(-1.2 - Shapes.hash(612, i) * 0.6, 3.0 - fall * 4.0,
                            (Shapes.hash(613, i) - 0.5) * 1.2);
                    Shapes.bead(pose, buffers, p, 0.11F, r, g, b, (float) (1.0 - fall) * 0.6F);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SMOKE) {
                Shapes.spark(pose, buffers, at(fx), fx.radius() * 1.5F, 70.0F, r, g, b,
                        (1.0F - t) * 0.6F);
                return true;
            }
            return false;
        }
    }

    // -------- Blackdamp --------

    public static final class Blackdamp implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A ring expanding quickly to full radius.
                float out = Math.min(1.0F, t * 3.0F);
                Shapes.hoop(pose, buffers, c, fx.radius() * out, r, g, b, (1.0F - t) * 0.8F);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                // A ring of beads drawing inward.
                for (int i = 0; i < 12; i++) {
                    // i * PI / 6 over twelve beads places them every 30 degrees around a full
                    // circle.
                    double angle = i * Math.PI / 6.0;
                    // Every bead shares one distance that shrinks from the full radius to 0 at t
                    // 1, so the ring closes on its centre, raised by 0.6.
                    double out = fx.radius() * (1.0 - t);
                    Shapes.bead(pose, buffers,
                            c.m_82520_(Math.cos(angle) * out, 0.6, Math.sin(angle) * out),
                            0.1F, r, g, b, (1.0F - t) * 0.6F);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // A fading dome over the point.
                Shapes.dome(pose, buffers, c, fx.radius(), 1.2F, r, g, b, (1.0F - t) * 0.4F);
                return true;
            }
            // The burst bead shrinks from the full radius to zero size at t 1 while its alpha
            // falls from 0.8.
            if (fx.kind() == Sfx.Kind.BURST) {
                Shapes.bead(pose, buffers, at(fx), fx.radius() * (1.0F - t), r, g, b,
                        (1.0F - t) * 0.8F);
                return true;
            }
            return false;
        }
    }

    // -------- Ore Cart --------

    public static final class OreCart implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                // A faint track and a bead running along it.
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                // The track's alpha starts at 0.4, the runner's at 0.95, so the runner stands out
                // against its track.
                Shapes.string(pose, buffers, from, to, eye, 0.056F, r, g, b, (1.0F - t) * 0.4F);
                // The factor min(1, t * 1.6) reaches 1 at t 0.625, after which the bead waits at
                // the end while it fades.
                Shapes.bead(pose, buffers,
                        from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1.0F, t * 1.6F))),
                        0.16F, r, g, b, (1.0F - t) * 0.95F);
                return true;
            }
            // The ring grows from 0.6 to 1.1 of the radius over t while alpha falls from 0.8.
            if (fx.kind() == Sfx.Kind.BURST) {
                // A ring widening as it fades.
                Shapes.hoop(pose, buffers, at(fx), fx.radius() * (0.6F + t * 0.5F), r, g, b,
                        (1.0F - t) * 0.8F);
                return true;
            }
            return false;
        }
    }

    // -------- Bedrock Sense --------

    public static final class BedrockSense implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                // A string with a tick mark each block, wider every fifth, at most twelve.
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                Shapes.string(pose, buffers, from, to, eye, 0.056F, r, g, b, (1.0F - t) * 0.8F);
                // The value from from.m_82554_(to) is capped at 12 and truncated, e.g. 7.9 gives 7
                // marks; below 1 it gives 0, the loop never runs, and the division by marks is
                // never reached.
                int marks = (int) Math.min(12.0, from.m_82554_(to));
                for (int i = 1; i <= marks; i++) {
                    // i / marks puts ticks at even fractions ending at 1, e.g. with 7 marks at
                    // 1/7, 2/7 and so on up to the end point.
                    Vec3 seat = from.m_82549_(to.m_82546_(from).m_82490_(i / (double) marks));
                    // Ticks 5 and 10 use 0.22 either side against 0.11, making them twice as wide.
                    float wide = (i % 5 == 0) ? 0.22F : 0.11F;
                    // Each tick offsets only the first component by plus and minus wide, so its
                    // direction does not follow the line.
                    Shapes.string(pose, buffers, seat.m_82520_(-wide, 0.0, 0.0), seat.m_82520_(wide, 0.0, 0.0),
                            eye, 0.056F, r, g, b, (1.0F - t) * 0.7F);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // A fading bead at full radius.
                Shapes.bead(pose, buffers, at(fx), fx.radius(), r, g, b, (1.0F - t) * 0.7F);
                return true;
            }
            return false;
        }
    }

    // -------- Stope --------

    public static final class Stope implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            // The offset reaches 0.5 at t 1 while the size shrinks from 1.4 to 0.4 of the radius.
            if (fx.kind() == Sfx.Kind.BURST) {
                Shapes.bead(pose, buffers, at(fx).m_82520_(0.0, t * 0.5, 0.0), fx.radius() * (1.4F - t),
                        r, g, b, (1.0F - t) * 0.9F);
                return true;
            }
            // The hoop reaches full radius at about t 0.77 and holds, fading from 0.55.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A ring expanding out to full radius.
                Shapes.hoop(pose, buffers, at(fx), fx.radius() * Math.min(1.0F, t * 1.3F), r, g, b,
                        (1.0F - t) * 0.55F);
                return true;
            }
            // The hoop is raised by 0.6 at a fixed 0.8 of the radius; only its alpha changes with
            // t.
            if (fx.kind() == Sfx.Kind.FROST) {
                // A thin hoop above the point.
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0.0, 0.6, 0.0), fx.radius() * 0.8F, r, g, b,
                        (1.0F - t) * 0.5F);
                return true;
            }
            return false;
        }
    }

    // -------- Timbering --------

    public static final class Timbering implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                // Up to four frames appearing one after another along the line.
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                Vec3 side = to.m_82546_(from).m_82541_().m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
                for (int i = 1; i <= 4; i++) {
                    // Frame i is drawn once t * 5 reaches i, so frames appear at t 0.2, 0.4, 0.6
                    // and 0.8 and none are drawn before t 0.2.
                    if (t * 5.0F >= i) {
                        // Dividing by 4.5 rather than 4 keeps the fourth frame short of the end,
                        // at 4 / 4.5, about 0.89 of the way.
                        Vec3 c = from.m_82549_(to.m_82546_(from).m_82490_(i / 4.5));
                        // Each frame is two posts taken one unit each way along side, each of
                        // height 2, plus a bar joining their tops, all sharing one fade.
                        Vec3 a = c.m_82549_(side.m_82490_(1.0));
                        Vec3 d = c.m_82549_(side.m_82490_(-1.0));
                        float fade = (1.0F - t) * 0.8F;
                        Shapes.string(pose, buffers, a, a.m_82520_(0.0, 2.0, 0.0), eye, 0.056F, r, g, b, fade);
                        Shapes.string(pose, buffers, d, d.m_82520_(0.0, 2.0, 0.0), eye, 0.056F, r, g, b, fade);
                        Shapes.string(pose, buffers, a.m_82520_(0.0, 2.0, 0.0), d.m_82520_(0.0, 2.0, 0.0),
                                eye, 0.056F, r, g, b, fade);
                    }
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                Shapes.bead(pose, buffers, at(fx), fx.radius() * 1.3F, r, g, b, (1.0F - t) * 0.85F);
                return true;
            }
            if (fx.kind() == Sfx.Kind.SMOKE) {
                Shapes.spark(pose, buffers, at(fx), fx.radius(), 20.0F, r, g, b, (1.0F - t) * 0.6F);
                return true;
            }
            return false;
        }
    }

    // -------- Sett --------

    public static final class Sett implements FigureLook {
        // Standing at which the scorch is fully formed.
        private static final float FORMED = 0.10F;
        // Texture bounds for the dark cube faces.
        private static final float FLAT_LO = 0.45F;
        private static final float FLAT_HI = 0.55F;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            if (fx.kind() != Sfx.Kind.SCORCH) {
                return FigureLook.heldAt(fx.kind());
            }
            // Standing grows by 1/100 per unit of stood and caps at FORMED 0.10, reached at stood
            // 10.
            return Math.min(FORMED, stood / 100.0F);
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // SCORCH is the only kind this look reports as drawn by itself.
            return fx.kind() == Sfx.Kind.SCORCH;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // The same SCORCH decal type serves both the scorch cube and the burst cube.
            RenderType dark = InkwrightRenderTypes.decal(Billboards.SCORCH);
            if (fx.kind() == Sfx.Kind.SCORCH) {
                if (fx.standing() == 0) {
                    return true; // nothing standing yet: draw nothing
                }
                // The result of EffekMarks.figure is not checked here, so the dark cube below is
                // drawn either way, unlike the HardRock frost branch.
                EffekMarks.figure(fx, "fig_sett_scorch");
                // Fades in over the first tenth, then holds.
                float alpha = t < 0.1F ? t / 0.1F : FigureLook.held(t, 0.1F);
                // The faces use 0.3 of each channel, with alpha at most 0.85.
                onFaces(pose, buffers, dark, FLAT_LO, FLAT_HI, c, SKIN,
                        r * 0.3F, g * 0.3F, b * 0.3F, 0.85F * alpha);
                return true;
            }
            // The burst's skin grows from SKIN to SKIN + 0.30 at t 1, so the half-size goes from
            // 0.503 to 0.803 while alpha falls from 0.6.
            if (fx.kind() == Sfx.Kind.BURST) {
                // A dark cube swelling outward as it fades.
                onFaces(pose, buffers, dark, FLAT_LO, FLAT_HI, c, SKIN + 0.30 * t,
                        r * 0.3F, g * 0.3F, b * 0.3F, (1.0F - t) * 0.6F);
                return true;
            }
            return false;
        }
    }

    // -------- Wet Feet --------

    public static final class WetFeet implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
                            Vec3 eye) {
            float r = red(fx);
            float g = green(fx);
            float b = blue(fx);
            Vec3 c = at(fx);
            // The hoop uses the full radius, raised by 0.35; only its alpha falls, from 0.7.
            if (fx.kind() == Sfx.Kind.FROST) {
                // A fading ring at full radius, slightly raised.
                Shapes.hoop(pose, buffers, c.m_82520_(0.0, 0.35, 0.0), fx.radius(), r, g, b, (1.0F - t) * 0.7F);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                // A slowly turning ring of beads.
                for (int i = 0; i < 10; i++) {
                    // Ten beads sit every 36 degrees, and adding t * 0.8 turns the whole ring by
                    // 0.8 radians over the effect's life.
                    double angle = i * Math.PI / 5.0 + t * 0.8;
                    Shapes.bead(pose, buffers,
                            c.m_82520_(Math.cos(angle) * fx.radius(), 0.8, Math.sin(angle) * fx.radius()),
                            0.08F, r, g, b, (1.0F - t) * 0.6F);
                }
                return true;
            }
            return false;
        }
    }
}
