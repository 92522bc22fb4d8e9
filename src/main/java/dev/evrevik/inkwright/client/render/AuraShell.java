package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.render.bolt.Billboards;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The aura drawn around a thing: the same part or body again, inflated a little further each
 * time, in the aura colour and full-bright, thinning outward. The items, the worn arms and the
 * called limbs all glow through here, so they glow alike.
 */
public final class AuraShell {

    /** The aura's own skin, drawn over every shell. */
    public static final ResourceLocation SKIN = new ResourceLocation("inkwright", "textures/aura/shell.png");

    /** Full-bright packed light: a shell lights itself. */
    private static final int FULLBRIGHT = 0xF000F0;

    /** How far each part shell stands off its box, in model pixels, before the trim. */
    private static final float[] STANDOFF = {0.5F, 1.2F, 2.2F};

    /** Each part shell's share of the strength, innermost first. */
    private static final float[] PART_FADE = {0.45F, 0.22F, 0.1F};

    /** Each body shell's share of the strength, innermost first; outer ones repeat the last. */
    private static final float[] BODY_FADE = {0.32F, 0.16F, 0.07F};

    /** A box thinner than this, in pixels, is treated as this thin, so its shell is not blown up. */
    private static final float THINNEST = 0.25F;

    private AuraShell() {}

    /**
     * Shells around one model part, drawn under the pose the part was drawn under.
     *
     * @param half the half extents of the part's box in model pixels; the shell fits the box only
     *             if these match it, since each axis is stretched by its own share
     * @param trim how far the shells stand off the box, as a share of the usual standoff
     */
    public static void around(PoseStack pose, MultiBufferSource buffers, ModelPart part, float[] half,
            float strength, float trim, float r, float g, float b) {
        around(pose, buffers, part, half, strength, trim, r, g, b, 1.0F);
    }

    /** {@link #around(PoseStack, MultiBufferSource, ModelPart, float[], float, float, float, float, float)}
     *  with an alpha over the whole. */
    public static void around(PoseStack pose, MultiBufferSource buffers, ModelPart part, float[] half,
            float strength, float trim, float r, float g, float b, float a) {
        if (strength * a <= 0.003F) return;
        VertexConsumer sink = buffers.m_6299_(InkwrightRenderTypes.aura(SKIN));
        // The part's own pose is applied once here and zeroed for the draw, so each shell is
        // stretched about the part's pivot in the part's own frame, not in its parent's.
        float x = part.f_104200_, y = part.f_104201_, z = part.f_104202_;
        float xRot = part.f_104203_, yRot = part.f_104204_, zRot = part.f_104205_;
        pose.m_85836_();
        part.m_104299_(pose);
        part.f_104200_ = 0.0F;
        part.f_104201_ = 0.0F;
        part.f_104202_ = 0.0F;
        part.f_104203_ = 0.0F;
        part.f_104204_ = 0.0F;
        part.f_104205_ = 0.0F;
        try {
            for (int s = 0; s < STANDOFF.length; s++) {
                float alpha = strength * a * PART_FADE[s];
                if (alpha <= 0.003F) continue;
                float off = STANDOFF[s] * trim;
                pose.m_85836_();
                // Each axis grows by the same standoff, so the shell stands off every face alike.
                pose.m_85841_(grow(half[0], off), grow(half[1], off), grow(half[2], off));
                part.m_104306_(pose, sink, FULLBRIGHT, OverlayTexture.f_118083_, r, g, b, Math.min(1.0F, alpha));
                pose.m_85849_();
            }
        } finally {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;
            pose.m_85849_();
        }
    }

    private static float grow(float half, float off) {
        float h = Math.max(THINNEST, Math.abs(half));
        return (h + off) / h;
    }

    /**
     * Whole bodies as shells: each model already built inflated and posed by the caller, with
     * only the parts to glow left visible. The inner shells are the strongest.
     */
    public static void around(PoseStack pose, MultiBufferSource buffers, HumanoidModel<?>[] shells,
            float strength, float r, float g, float b) {
        if (strength <= 0.003F || shells.length == 0) return;
        VertexConsumer sink = buffers.m_6299_(InkwrightRenderTypes.aura(SKIN));
        for (int s = 0; s < shells.length; s++) {
            float alpha = strength * BODY_FADE[Math.min(s, BODY_FADE.length - 1)];
            if (alpha <= 0.003F) continue;
            shells[s].m_7695_(pose, sink, FULLBRIGHT, OverlayTexture.f_118083_, r, g, b, Math.min(1.0F, alpha));
        }
    }

    /**
     * A soft glow facing the eye, at a point on the model's axis.
     *
     * @param size the glow's half size, in model pixels
     * @param lift how far up the model's axis it sits, in model pixels (model y runs down)
     */
    public static void bloom(PoseStack pose, MultiBufferSource buffers, float strength, float size, float lift,
            float r, float g, float b) {
        if (strength <= 0.003F) return;
        pose.m_85836_();
        pose.m_252880_(0.0F, -lift / 16.0F, 0.0F);
        // A wide faint halo under a tight bright core.
        Billboards.glow(pose, buffers, Billboards.CORE, size * 1.8F, r, g, b, Math.min(1.0F, strength * 0.45F));
        Billboards.glow(pose, buffers, Billboards.CORE, size, r, g, b, Math.min(1.0F, strength));
        pose.m_85849_();
    }
}
