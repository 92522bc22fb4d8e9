package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.render.look.TracedLooks;
import dev.evrevik.inkwright.common.entity.ReredosEntity;
import dev.evrevik.inkwright.common.entity.TracedFigureEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a {@link ReredosEntity}: a dark backing sheet, glowing slats, tracery and a frame,
 * all as flat billboards in the wall's plane, plus a brief flare for each recent impact.
 * The back face is drawn fainter than the front.
 */
public class ReredosRenderer extends EntityRenderer<ReredosEntity> {

    public ReredosRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Opacity of the dark backing sheet. */
    private static final float SHEET_ALPHA = 0.88F;
    /** The backing sheet's colour as a share of the wall's tint. */
    private static final float SHEET_TINT = 0.22F;
    /** Horizontal slats across the wall. */
    private static final int SLATS = 6;
    private static final float SLAT_ALPHA = 0.26F;
    /** The frame's opacity and half thickness. */
    private static final float FRAME_ALPHA = 0.55F;
    private static final float FRAME_HALF = 0.10F;
    /** The frame seen from the back. */
    private static final float BACK_FRAME_ALPHA = 0.16F;
    /** The slats seen from the back. */
    private static final float BACK_SLAT_ALPHA = 0.05F;
    /** The back face's flares, as a share of the front's. */
    private static final float BACK_FLARE_SHARE = 0.35F;
    private static final float FLARE_ALPHA = 0.9F;
    /** How long an impact flare lasts, in ticks. */
    private static final int FLARE_TICKS = 12;
    /** The tracery seen from the front. */
    private static final float TRACERY_ALPHA = 0.85F;
    /** The tracery seen from the back. */
    private static final float BACK_TRACERY_ALPHA = 0.18F;
    /** Further dimming applied to the slats. */
    private static final float TRACERY_SLATS = 0.4F;
    private static final float FLARE_HALF = 0.35F;

    @Override
    public void m_7392_(ReredosEntity wall, float entityYaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float fade = wall.fade(partialTick);
        // A nearly faded wall draws nothing, not even the base renderer's part.
        if (fade <= 0.01F) {
            return;
        }

        Vec3 n = wall.normal();
        // This is n turned a quarter about Y and kept horizontal: n = (1, 0, 0) gives along = (0,
        // 0, 1).
        Vec3 along = new Vec3(-n.f_82481_, 0.0, n.f_82479_);
        float halfWidth = wall.halfWidth();
        // The height grows from a quarter to full as the wall fades in. At fade 0.5 it is 0.625 of
        // wallHeight.
        float height = wall.wallHeight() * (0.25F + 0.75F * fade);

        // Which face the camera sees decides how strongly each part is drawn.
        Vec3 camera = f_114476_.f_114358_.m_90583_();
        Vec3 base = wall.m_20182_();
        // Only a strictly positive side counts as the front. A camera exactly in the wall's plane
        // gets the back-face strengths.
        boolean front = TracedFigureEntity.signedSide(
                n.f_82479_, n.f_82480_, n.f_82481_,
                base.f_82479_, base.f_82480_, base.f_82481_,
                camera.f_82479_, camera.f_82480_, camera.f_82481_) > 0.0;

        int argb = wall.tint();
        // Only the RGB bytes are used. The alpha byte of the tint is ignored.
        float red = ((argb >> 16) & 0xFF) / 255.0F;
        float green = ((argb >> 8) & 0xFF) / 255.0F;
        float blue = (argb & 0xFF) / 255.0F;

        RenderType dark = InkwrightRenderTypes.decal(Billboards.CORE);
        RenderType lit = InkwrightRenderTypes.trail(Billboards.CORE);

        // The dark backing sheet, front face only.
        if (front) {
            // Drawn only from the front, so the wall stays see-through from behind.
            Billboards.oriented(pose, buffers, dark,
                    0, 0, 0, 0, 1, 0, n.f_82479_, n.f_82480_, n.f_82481_,
                    0, height, halfWidth,
                    red * SHEET_TINT, green * SHEET_TINT, blue * SHEET_TINT, SHEET_ALPHA * fade);
        }
        // Slats and frame, fainter when seen from the back.
        float slatAlpha = (front ? SLAT_ALPHA : BACK_SLAT_ALPHA) * fade;
        float frameAlpha = (front ? FRAME_ALPHA : BACK_FRAME_ALPHA) * fade;
        // Each slat's half thickness is 0.42 of a band, so slats cover 84% of the height. With
        // height 3, the bands are 0.5 and the half thickness is 0.21.
        float slatHalf = height / SLATS * 0.42F;
        for (int i = 0; i < SLATS; i++) {
            // The centre of band i, counted up from the base.
            double y = height * (i + 0.5) / SLATS;
            // Starts at one edge and runs 2 * halfWidth across. Front slats end at 0.26 * 0.4 =
            // 0.104 opacity before fade.
            Billboards.oriented(pose, buffers, lit,
                    along.f_82479_ * -halfWidth, y, along.f_82481_ * -halfWidth,
                    along.f_82479_, 0, along.f_82481_, n.f_82479_, n.f_82480_, n.f_82481_,
                    0, 2 * halfWidth, slatHalf,
                    red, green, blue, slatAlpha * TRACERY_SLATS);
        }

        // The tracery is drawn in world coordinates, so undo the entity offset around it.
        pose.m_85836_();
        // Cancels the entity offset so the tracery's world coordinates land in place. The push and
        // pop keep this from reaching the frame.
        pose.m_85837_(-base.f_82479_, -base.f_82480_, -base.f_82481_);
        // The tracery is inset to 94% of the width and height, inside the frame.
        TracedLooks.lancets(pose, buffers, base, along, n,
                halfWidth * 0.94F, height * 0.94F, camera,
                red, green, blue, (front ? TRACERY_ALPHA : BACK_TRACERY_ALPHA) * fade);
        pose.m_85849_();

        // The frame: sill and head across, jambs up each side.
        Billboards.oriented(pose, buffers, lit,
                along.f_82479_ * -halfWidth, 0, along.f_82481_ * -halfWidth,
                along.f_82479_, 0, along.f_82481_, n.f_82479_, n.f_82480_, n.f_82481_,
                0, 2 * halfWidth, FRAME_HALF, red, green, blue, frameAlpha);
        // The head sits at the current height, so it drops as the wall fades.
        Billboards.oriented(pose, buffers, lit,
                along.f_82479_ * -halfWidth, height, along.f_82481_ * -halfWidth,
                along.f_82479_, 0, along.f_82481_, n.f_82479_, n.f_82480_, n.f_82481_,
                0, 2 * halfWidth, FRAME_HALF, red, green, blue, frameAlpha);
        // The jambs sit at -halfWidth and +halfWidth, each running the full current height.
        Billboards.oriented(pose, buffers, lit,
                along.f_82479_ * -halfWidth, 0, along.f_82481_ * -halfWidth,
                0, 1, 0, n.f_82479_, n.f_82480_, n.f_82481_,
                0, height, FRAME_HALF, red, green, blue, frameAlpha);
        Billboards.oriented(pose, buffers, lit,
                along.f_82479_ * halfWidth, 0, along.f_82481_ * halfWidth,
                0, 1, 0, n.f_82479_, n.f_82480_, n.f_82481_,
                0, height, FRAME_HALF, red, green, blue, frameAlpha);

        // A fading flare at each recent impact, dimmer on the back face.
        float flareShare = front ? 1.0F : BACK_FLARE_SHARE;
        for (ReredosEntity.Impact impact : wall.impacts()) {
            // Life falls linearly from 1 to 0 over FLARE_TICKS. At age 6 with no partial tick it
            // is 0.5, and expired impacts are skipped.
            float life = 1.0F - (impact.age() + partialTick) / FLARE_TICKS;
            if (life <= 0.0F) {
                continue;
            }
            float alpha = FLARE_ALPHA * life * flareShare * fade;
            // Clamped because the wall's height shrinks with fade, so an older impact could sit
            // above the current top.
            double v = Mth.m_14008_(impact.v(), 0.0, height);
            // A 1.2-long flare centred on u, whose thickness shrinks to 60% as it dies. The colour
            // is pushed 60% toward white: a red of 0 becomes 0.6.
            Billboards.oriented(pose, buffers, lit,
                    along.f_82479_ * (impact.u() - 0.6), v, along.f_82481_ * (impact.u() - 0.6),
                    along.f_82479_, 0, along.f_82481_, n.f_82479_, n.f_82480_, n.f_82481_,
                    0, 1.2F, FLARE_HALF * (0.6F + 0.4F * life),
                    red * 0.4F + 0.6F, green * 0.4F + 0.6F, blue * 0.4F + 0.6F, alpha);
        }
        // Only reached when the fade is above 0.01.
        super.m_7392_(wall, entityYaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ReredosEntity wall) {
        return Billboards.CORE;
    }
}
