package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.Volume;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.render.look.Models;
import dev.evrevik.inkwright.client.render.look.Shapes;
import dev.evrevik.inkwright.common.entity.WeftLanceEntity;
import dev.evrevik.inkwright.common.spell.Hands;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a weft lance: a shaft of ribbons wound round a glowing core, running
 * from the caster to the tip, with a spear head model and blooms at both ends.
 * Every layer is drawn twice: a dark decal pass in a deepened tint, then the
 * bright additive pass.
 */
public class WeftLanceRenderer extends EntityRenderer<WeftLanceEntity> {

    private static final ResourceLocation LANCE_CORE = new ResourceLocation("inkwright",
            "textures/entity/lance_core.png");
    private static final ResourceLocation BAND = new ResourceLocation("inkwright", "textures/entity/vortex_band.png");
    private static final ResourceLocation STREAK = Billboards.FLARE_STREAK;
    private static final ResourceLocation FLARE = Billboards.FLARE_CORE;
    private static final ResourceLocation SOFT = Billboards.CORE;

    private static final float FADE_IN = 3f;
    private static final float FADE_OUT = 5f;
    private static final double STANDOFF = 0.35;

    /** Ribbons spaced round the shaft. */
    private static final int   STAVES = 5;
    /** Pieces of each dark ribbon drawn, counted from the muzzle. */
    private static final int   DARK_POINTS = 3;
    /** Pieces each ribbon is cut into along the beam. */
    private static final int   PAINT_POINTS = 6;
    /** Wave number of the swell travelling along the beam. */
    private static final float TWINES_PER_BLOCK = 2.2f;
    /** Speed at which the swell travels along the beam. */
    private static final float WAVE_RATE = 2.6f;

    /** Widening of the dark ribbons, core and splash. */
    private static final float DARK_TWIN = 1.7f;
    /** Ribbon half-width as a fraction of the lance half-width. */
    private static final float PAINT_TWIN = 0.75f;
    /** Streaks thrown out at the tip. */
    private static final int   SPLASH = 3;
    private static final float SPLASH_REACH = 9f;
    /** Half-width of a splash streak, as a multiple of the lance half-width. */
    private static final float SPLASH_HALF = 1.6f;

    private static final int SEED_KIND = 0x1A9C;

    private static final float SHAFT = 0.62f;

    // Scratch vectors filled by Volume.
    private final double[] radial = new double[6];
    private final double[] plane = new double[6];

    public WeftLanceRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(WeftLanceEntity lance, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // The partial tick keeps the age, and every pulse driven by it, smooth between ticks.
        float age = lance.f_19797_ + partialTick;
        float fade = fade(age, lance.lifetime());
        // A lance that has faded out draws nothing of its own but still hands over to the base
        // renderer.
        if (fade <= 0f) {
            super.m_7392_(lance, yaw, partialTick, pose, buffers, light);
            return;
        }

        int argb = lance.tint();
        float rawRed = ((argb >> 16) & 0xFF) / 255f;
        float rawGreen = ((argb >> 8) & 0xFF) / 255f;
        float rawBlue = (argb & 0xFF) / 255f;
        float red = rawRed * fade;
        float green = rawGreen * fade;
        float blue = rawBlue * fade;
        // Darker, more saturated counterparts of the tint for the decal layers.
        float deep = 0.38f / Math.max(0.25f, Math.max(rawRed, Math.max(rawGreen, rawBlue)));
        float darkRed = rawRed * rawRed * deep;
        float darkGreen = rawGreen * rawGreen * deep;
        float darkBlue = rawBlue * rawBlue * deep;
        // Near-white core: tint (1, 0.5, 0) gives (1, 0.91, 0.82) before the fade.
        float hotRed = (0.82f + 0.18f * rawRed) * fade;
        float hotGreen = (0.82f + 0.18f * rawGreen) * fade;
        float hotBlue = (0.82f + 0.18f * rawBlue) * fade;

        LivingEntity holder = lance.owner();
        Vec3 origin;
        Vec3 axis;
        double length;
        if (holder != null) {
            origin = holder.m_20299_(partialTick);
            axis = holder.m_20252_(partialTick);
            length = lance.beamLength();
        } else {
            origin = lance.m_20318_(partialTick);
            Vec3 configured = lance.endPoint().m_82546_(origin);
            length = configured.m_82553_();
            // When endPoint sits on the lance there is no direction to normalise, so the lance's
            // own vector is used instead of dividing by near zero.
            axis = length < 1e-4 ? lance.m_20252_(partialTick) : configured.m_82490_(1d / length);
        }
        // Beams shorter than a thousandth of a block are skipped.
        if (length < 1e-3) {
            super.m_7392_(lance, yaw, partialTick, pose, buffers, light);
            return;
        }

        // The standoff is at most half the beam: a 0.4 block beam starts 0.2 in.
        Vec3 muzzle = origin.m_82549_(axis.m_82490_(Math.min(STANDOFF, length * 0.5)));
        Vec3 end = origin.m_82549_(axis.m_82490_(length));
        // A held lance, longer than one block, starts at the player's hand circle. The axis is
        // re-aimed at the same end, so the tip stays put and len below measures the shorter span.
        if (lance.fromHand() && holder instanceof Player wright && length > 1d) {
            muzzle = Hands.heldCircle(
                    wright.m_20318_(partialTick),
                    wright.m_5675_(partialTick),
                    wright.m_5686_(partialTick),
                    wright.m_5737_() == HumanoidArm.LEFT);
            axis = end.m_82546_(muzzle).m_82541_();
        }
        Vec3 eye = f_114476_.f_114358_.m_90583_();
        float base = lance.halfWidth();
        float len = (float) muzzle.m_82554_(end);
        // The seed depends only on the lance and its tint, so ribbon and splash directions hold
        // still from frame to frame.
        long seed = Volume.seed(lance.m_19879_(), 0.0, 0.0, argb, SEED_KIND);

        pose.m_85836_();
        Vec3 anchor = lance.m_20318_(partialTick);
        // Undoing the lance's own interpolated position lets every point below (muzzle, end, sole)
        // be given in world coordinates.
        pose.m_85837_(-anchor.f_82479_, -anchor.f_82480_, -anchor.f_82481_);

        // Dark ribbons wound round the muzzle end of the shaft.
        RenderType dark = InkwrightRenderTypes.decal(BAND);
        // Dark decal layers go first so the additive layers land on top of them.
        bore(pose, buffers, dark, muzzle, axis, seed, len, base, age, DARK_POINTS, DARK_TWIN,
                darkRed, darkGreen, darkBlue, 0.40f * fade);

        // Blooms at either end fade out as the camera comes close to them.
        RenderType dimDisc = InkwrightRenderTypes.decal(FLARE);
        float nearMuzzle = nearFade(eye, muzzle);
        float nearEnd = nearFade(eye, end);
        if (nearMuzzle > 0f) {
            float flare = 1f + 0.18f * Mth.m_14031_(age * 0.9f);
            // Same pulse as muzzleBloom, drawn 1.45 times larger so the dark disc rims the bright
            // one.
            float size = base * 4.6f * flare * 1.45f;
            Billboards.facing(pose, buffers, dimDisc,
                    muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, size, size, age * 3f,
                    0, 1, 1, darkRed, darkGreen, darkBlue, 0.45f * fade * nearMuzzle);
        }
        if (nearEnd > 0f) {
            // A lance that has not struck anything shows its tip blooms at 0.55 size.
            float grip = lance.struckFace() == null ? 0.55f : 1f;
            // Same pulse as impactBloom, so the dark and bright blooms at the tip swell together.
            float flare = 1f + 0.22f * Mth.m_14031_(age * 1.7f + 1.1f);
            float size = base * 6f * flare * grip * 1.45f;
            Billboards.facing(pose, buffers, dimDisc,
                    end.f_82479_, end.f_82480_, end.f_82481_, size, size, 0f, 0, 1, 1,
                    darkRed, darkGreen, darkBlue, 0.55f * fade * nearEnd);
        }
        // Dark core beam under the bright one.
        Billboards.beam(pose, buffers, InkwrightRenderTypes.decal(LANCE_CORE),
                muzzle, end, eye, base * SHAFT * DARK_TWIN, darkRed, darkGreen, darkBlue, 0.55f * fade);

        // On a struck face: a dark splash and a scorch mark laid flat on the face.
        Direction crushedAgainst = lance.struckFace();
        if (crushedAgainst != null) {
            splash(pose, buffers, InkwrightRenderTypes.decal(STREAK),
                    end, crushedAgainst, seed, base, age, DARK_TWIN,
                    darkRed, darkGreen, darkBlue, 0.40f * fade);
            Vec3 wall = new Vec3(crushedAgainst.m_122429_(), crushedAgainst.m_122430_(), crushedAgainst.m_122431_());
            // Lifted 0.02 off the face so the mark is not drawn inside the surface.
            Vec3 sole = end.m_82549_(wall.m_82490_(0.02));
            float flare = 1f + 0.22f * Mth.m_14031_(age * 1.7f + 1.1f);
            // The push and pop keep this translation to the one mark.
            pose.m_85836_();
            pose.m_85837_(sole.f_82479_, sole.f_82480_, sole.f_82481_);
            Billboards.ground(pose, buffers, InkwrightRenderTypes.decal(Billboards.SCORCH),
                    base * 7f * flare * 1.12f, age * 11f,
                    crushedAgainst.m_122429_(), crushedAgainst.m_122430_(), crushedAgainst.m_122431_(),
                    darkRed, darkGreen, darkBlue, 0.42f * fade);
            pose.m_85849_();
        }

        // Bright layer: faint halo, the painted ribbons, then the hot core and
        // the coloured shaft around it.
        RenderType halo = InkwrightRenderTypes.trail(LANCE_CORE);
        RenderType shaft = InkwrightRenderTypes.trail(BAND);
        // Bright alphas are fixed and the fade rides on the colours, so the additive layers dim to
        // nothing.
        Billboards.beam(pose, buffers, halo, muzzle, end, eye,
                base * 4.2f, red * 0.55f, green * 0.55f, blue * 0.55f, 0.14f);
        bore(pose, buffers, shaft, muzzle, axis, seed, len, base, age,
                PAINT_POINTS, 1f, red, green, blue, 0.52f);
        Billboards.beam(pose, buffers, halo, muzzle, end, eye, base * 0.34f, hotRed, hotGreen, hotBlue, 0.72f);
        Billboards.beam(pose, buffers, halo, muzzle, end, eye, base * 0.62f, red, green, blue, 0.85f);

        lanceHead(pose, buffers, end, axis, base, age, fade, rawRed, rawGreen, rawBlue, hotRed, hotGreen, hotBlue, crushedAgainst != null);

        // Bright splash at the tip, with a shockwave ring on a struck face.
        if (crushedAgainst != null) {
            splash(pose, buffers, InkwrightRenderTypes.trail(STREAK),
                    end, crushedAgainst, seed, base, age, 1f, red, green, blue, 0.50f);
            Vec3 wall = new Vec3(crushedAgainst.m_122429_(), crushedAgainst.m_122430_(), crushedAgainst.m_122431_());
            Vec3 sole = end.m_82549_(wall.m_82490_(0.02));
            float flare = 1f + 0.22f * Mth.m_14031_(age * 1.7f + 1.1f);
            pose.m_85836_();
            pose.m_85837_(sole.f_82479_, sole.f_82480_, sole.f_82481_);
            Billboards.ground(pose, buffers, InkwrightRenderTypes.trail(Billboards.SHOCKWAVE),
                    base * 7f * flare, age * 11f,
                    crushedAgainst.m_122429_(), crushedAgainst.m_122430_(), crushedAgainst.m_122431_(),
                    red, green, blue, 0.40f);
            pose.m_85849_();
        } else {
            splash(pose, buffers, InkwrightRenderTypes.trail(STREAK),
                    end, null, seed, base, age, 1f, red, green, blue, 0.34f);
        }

        muzzleBloom(pose, buffers, muzzle, base, age, nearMuzzle, red, green, blue, hotRed, hotGreen, hotBlue);
        impactBloom(pose, buffers, lance, end, base, age, nearEnd, red, green, blue, hotRed, hotGreen, hotBlue);

        pose.m_85849_();
        super.m_7392_(lance, yaw, partialTick, pose, buffers, light);
    }

    /**
     * The spinning spear head model set just behind the tip, solid with an
     * additive glow over it and a flare at its point. A lance that has struck
     * a face sits the head deeper and adds a pulsing flare and sparks.
     */
    private static void lanceHead(PoseStack pose, MultiBufferSource buffers, Vec3 tip, Vec3 axis,
                                  float base, float age, float fade,
                                  float red, float green, float blue,
                                  float hotRed, float hotGreen, float hotBlue, boolean stuck) {
        float yaw = (float) Math.toDegrees(Math.atan2(-axis.f_82479_, axis.f_82481_));
        // Clamped because rounding can push the component just past ±1, where asin gives NaN.
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(axis.f_82480_, -1d, 1d)));
        float head = 1.6f + base * 1.2f;
        // The head sits half its length behind the tip, or 0.3 of it when stuck, so it looks
        // driven in.
        Vec3 place = tip.m_82546_(axis.m_82490_(head * (stuck ? 0.3 : 0.5)));
        Models.draw(pose, buffers, Models.solid(), "barbed_spear_head", place,
                yaw, pitch, age * 9f, new Vec3(head, head, head),
                0.60f, red, green, blue, fade);
        Models.draw(pose, buffers, Models.glow(), "barbed_spear_head", place,
                yaw, pitch, age * 9f, new Vec3(head * 1.04f, head * 1.04f, head * 1.04f),
                0.60f, red, green, blue, 0.35f * fade);
        Vec3 forward = place.m_82549_(axis.m_82490_(head * 0.5));
        Shapes.flare(pose, buffers, forward, 0.35f + base * 0.6f, age * 7f, hotRed, hotGreen, hotBlue, 0.9f);
        if (stuck) {
            float surge = 0.75f + 0.25f * Mth.m_14031_(age * 2.3f);
            Shapes.flare(pose, buffers, tip, (1.1f + base * 1.5f) * surge,
                    age * 13f, hotRed, hotGreen, hotBlue, fade);
            Shapes.sparks(pose, buffers, tip.m_82546_(axis.m_82490_(0.1)), (int) age, 8,
                    1.1f, (age % 6f) / 6f, 0.07f, hotRed, hotGreen, hotBlue, fade);
        }
    }

    /**
     * Ribbons laid round the shaft, one per stave, each cut into overlapping
     * pieces along the beam. A wave travelling down the beam swells, brightens
     * and pushes out each piece as it passes. Only the first {@code points}
     * pieces from the muzzle are drawn.
     */
    private void bore(PoseStack pose, MultiBufferSource buffers, RenderType layer,
                      Vec3 muzzle, Vec3 axis, long seed, float len, float base,
                      float age, int points, float tw,
                      float red, float green, float blue, float alpha) {
        // Never more pieces than the beam is cut into. The dark pass asks for 3 of 6, covering the
        // muzzle half.
        int turns = Math.min(PAINT_POINTS, points);
        for (int k = 0; k < STAVES; k++) {
            Volume.disc(seed, k, STAVES, axis.f_82479_, axis.f_82480_, axis.f_82481_, 0f, radial);
            double perpX = radial[0];
            double perpY = radial[1];
            double perpZ = radial[2];

            for (int q = 0; q < turns; q++) {
                float a0 = len * q / PAINT_POINTS;
                // Each piece runs 0.35 of a piece past its slot so neighbours overlap, clamped at
                // the tip. With len 6, piece 0 covers 0 to 1.35 and has mid 0.5.
                float a1 = Math.min(len, len * (q + 1.35f) / PAINT_POINTS);
                if (a1 <= a0) break;
                float mid = 0.5f * (a0 + len * (q + 1) / PAINT_POINTS);
                // Travelling wave: the ribbon swells and brightens as it passes.
                float w = Mth.m_14031_(mid * TWINES_PER_BLOCK - age * WAVE_RATE) * 0.5f + 0.5f;
                float swell = 0.45f + 0.95f * w;
                float glint = 0.55f + 0.45f * w;
                // Ribbons open out from the shaft over the first stretch past the muzzle.
                float lift = Math.min(1f, mid / (len * 0.10f + 0.8f));
                float r = base * 2.2f * (0.72f + 0.42f * w) * lift;
                float halfWidth = base * PAINT_TWIN * swell * tw;

                Billboards.oriented(pose, buffers, layer,
                        muzzle.f_82479_ + perpX * r, muzzle.f_82480_ + perpY * r, muzzle.f_82481_ + perpZ * r,
                        axis.f_82479_, axis.f_82480_, axis.f_82481_,
                        perpX, perpY, perpZ,
                        a0, a1, halfWidth,
                        red, green, blue, alpha * glint);
            }
        }
    }

    /** Soft glow and hot flare at the muzzle, faded by camera distance. */
    private static void muzzleBloom(PoseStack pose, MultiBufferSource buffers, Vec3 at, float base,
                                    float age, float near, float red, float green, float blue,
                                    float hotRed, float hotGreen, float hotBlue) {
        if (near <= 0f) return;
        float flare = 1f + 0.18f * Mth.m_14031_(age * 0.9f);
        RenderType glow = InkwrightRenderTypes.trail(SOFT);
        RenderType flarelet = InkwrightRenderTypes.trail(FLARE);
        float size = base * 4.6f * flare;
        Billboards.facing(pose, buffers, glow, at.f_82479_, at.f_82480_, at.f_82481_, size, size, age * 3f,
                0, 1, 1, red * near, green * near, blue * near, 0.45f);
        float hot = base * 2.0f * flare;
        Billboards.facing(pose, buffers, flarelet, at.f_82479_, at.f_82480_, at.f_82481_, hot, hot, -age * 4f,
                0, 1, 1, hotRed * near, hotGreen * near, hotBlue * near, 0.80f);
    }

    /** Glow at the tip, faded by camera distance and larger once the lance has struck a face. */
    private static void impactBloom(PoseStack pose, MultiBufferSource buffers,
                                    WeftLanceEntity lance, Vec3 at, float base, float age, float near,
                                    float red, float green, float blue,
                                    float hotRed, float hotGreen, float hotBlue) {
        if (near <= 0f) return;
        // Colours are scaled by nearness rather than alpha, which dims the additive glow as the
        // camera closes in.
        red *= near;
        green *= near;
        blue *= near;
        hotRed *= near;
        hotGreen *= near;
        hotBlue *= near;
        float grip = lance.struckFace() == null ? 0.55f : 1f;
        float flare = 1f + 0.22f * Mth.m_14031_(age * 1.7f + 1.1f);
        RenderType glow = InkwrightRenderTypes.trail(SOFT);
        RenderType cross = InkwrightRenderTypes.trail(FLARE);
        float out = base * 9f * flare * grip;
        Billboards.facing(pose, buffers, glow, at.f_82479_, at.f_82480_, at.f_82481_, out, out, age * 2f,
                0, 1, 1, red * 0.7f, green * 0.7f, blue * 0.7f, 0.30f);
        float inner = base * 5f * flare * grip;
        Billboards.facing(pose, buffers, cross, at.f_82479_, at.f_82480_, at.f_82481_, inner, inner, age * 1.4f,
                0, 1, 1, red, green, blue, 0.55f);
        float hot = base * 2.2f * grip;
        Billboards.facing(pose, buffers, cross, at.f_82479_, at.f_82480_, at.f_82481_, hot, hot, -age * 2.6f,
                0, 1, 1, hotRed, hotGreen, hotBlue, 0.90f);
    }

    /**
     * Streaks thrown out from the tip. On a struck face they spread in the
     * face's plane and turn slowly about its normal; with no face they point
     * in random directions over a sphere.
     */
    private void splash(PoseStack pose, MultiBufferSource buffers, RenderType layer,
                        Vec3 at, Direction onto, long seed, float base, float age, float tw,
                        float red, float green, float blue, float alpha) {
        boolean seat = onto != null;
        // With no face the normal defaults to up, so the streaks still start 0.03 above the tip.
        double seatNx = seat ? onto.m_122429_() : 0;
        double seatNy = seat ? onto.m_122430_() : 1;
        double seatNz = seat ? onto.m_122431_() : 0;
        float swirl = age * 0.09f;
        double twistCos = Math.cos(swirl);
        double twistSin = Math.sin(swirl);
        for (int k = 0; k < SPLASH; k++) {
            double nx;
            double ny;
            double nz;
            if (seat) {
                // Rotate the in-plane direction about the face normal.
                Volume.disc(seed, k, SPLASH, seatNx, seatNy, seatNz, 0.35f, radial);
                double raxlx = radial[0], raxly = radial[1], raxlz = radial[2];
                // This is r·cos + (n × r)·sin, which turns r by swirl radians about the face
                // normal n when r lies in the face's plane. Swirl grows by 0.09 per tick, so one
                // turn takes about 70 ticks.
                nx = raxlx * twistCos + (seatNy * raxlz - seatNz * raxly) * twistSin;
                ny = raxly * twistCos + (seatNz * raxlx - seatNx * raxlz) * twistSin;
                nz = raxlz * twistCos + (seatNx * raxly - seatNy * raxlx) * twistSin;
            } else {
                Volume.sphere(seed, k, SPLASH, 0.6f, radial);
                nx = radial[0];
                ny = radial[1];
                nz = radial[2];
            }
            double px;
            double py;
            double pz;
            if (seat) {
                // On a face the normal is the streak's second axis. In the air a seeded
                // perpendicular is used instead.
                px = seatNx;
                py = seatNy;
                pz = seatNz;
            } else {
                Volume.perpendicular(nx, ny, nz, seed, k, plane);
                px = plane[0];
                py = plane[1];
                pz = plane[2];
            }

            // Length varies per streak by seed, so each keeps its length between frames.
            float reach = base * SPLASH_REACH * (0.7f + 0.6f * Volume.unit(seed, k, 21));
            Billboards.oriented(pose, buffers, layer,
                    at.f_82479_ + seatNx * 0.03, at.f_82480_ + seatNy * 0.03, at.f_82481_ + seatNz * 0.03,
                    nx, ny, nz, px, py, pz,
                    base * 0.6f, reach, base * SPLASH_HALF * tw,
                    red, green, blue, alpha);
        }
    }

    /** 0 within 0.6 blocks of the camera, rising to 1 at 2.2 blocks. */
    private static float nearFade(Vec3 eye, Vec3 at) {
        // At 1.4 blocks from the camera this gives 0.5.
        return (float) Mth.m_14008_((eye.m_82554_(at) - 0.6) / 1.6, 0d, 1d);
    }

    private static float fade(float age, int lifetime) {
        // Ramps up over the first 3 ticks and down over the last 5. With lifetime 40, age 1.5 and
        // age 37.5 both give 0.5. Past the lifetime the result is 0.
        float in = age / FADE_IN;
        float out = (lifetime - age) / FADE_OUT;
        return Mth.m_14036_(Math.min(in, out), 0f, 1f);
    }

    @Override
    public ResourceLocation m_5478_(WeftLanceEntity lance) {
        // The texture reported for the entity is the core texture, the same one used for the shaft
        // and halo.
        return LANCE_CORE;
    }
}
