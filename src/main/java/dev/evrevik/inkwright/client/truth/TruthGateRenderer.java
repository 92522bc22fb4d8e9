package dev.evrevik.inkwright.client.truth;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.entity.TruthGateEntity;

import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The Truth Gate as its owner sees it, and nobody else: an ink-dark doorway as large as the space
 * it takes up (6 across, 9 high), with a pale veil breathing in the opening. Once the riddle is
 * answered the veil thins away over the reveal, and only the frame stands.
 */
public final class TruthGateRenderer extends EntityRenderer<TruthGateEntity> {

    private static final ResourceLocation WHITE = new ResourceLocation("inkwright", "textures/vfx/white.png");

    /** The opening's half width and height, and the frame's thickness, in blocks. */
    private static final float HALF = 2.4F;
    private static final float HIGH = 8.4F;
    private static final float FRAME = 0.6F;
    private static final float DEPTH = 0.4F;

    /** The frame's ink and the veil's pallor. */
    private static final float INK = 0.06F;
    private static final float[] VEIL = {0.86F, 0.9F, 1.0F};

    private static final int FULLBRIGHT = 15728880;

    public TruthGateRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F; // no shadow
    }

    @Override
    public ResourceLocation m_5478_(TruthGateEntity gate) {
        return WHITE;
    }

    @Override
    public void m_7392_(TruthGateEntity gate, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        UUID owner = gate.owner();
        // An unbound gate, or another player's, is drawn for no one.
        if (owner == null || !TruthPresentation.isLocalOwner(owner)) return;

        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer frame = buffers.m_6299_(InkwrightRenderTypes.dark(WHITE));
        // The two posts and the lintel over them.
        box(frame, m, -HALF - FRAME, 0.0F, -HALF, HIGH);
        box(frame, m, HALF, 0.0F, HALF + FRAME, HIGH);
        box(frame, m, -HALF - FRAME, HIGH, HALF + FRAME, HIGH + FRAME);

        // The veil breathes slowly, and thins away as the truth is revealed.
        float age = gate.f_19797_ + partialTick;
        float breath = 0.5F + 0.12F * Mth.m_14031_(age * 0.05F);
        float veil = breath * (1.0F - TruthPresentation.progress(partialTick));
        if (veil <= 0.003F) return;
        VertexConsumer glow = buffers.m_6299_(InkwrightRenderTypes.trail(Billboards.HAZE));
        // Drawn on both faces, since the gate is seen from either side.
        quad(glow, m, -HALF, 0.0F, HALF, HIGH, 0.0F, veil);
        quad(glow, m, HALF, 0.0F, -HALF, HIGH, 0.0F, veil);
    }

    /** One upright block of the frame, from (x0, y0) to (x1, y1), DEPTH deep either side. */
    private static void box(VertexConsumer out, Matrix4f m, float x0, float y0, float x1, float y1) {
        float z0 = -DEPTH, z1 = DEPTH;
        float[][][] faces = {
            {{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}},
            {{x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}, {x0, y0, z1}},
            {{x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}, {x0, y0, z0}},
            {{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}},
            {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}},
            {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}}
        };
        for (float[][] face : faces) {
            for (float[] p : face) {
                out.m_252986_(m, p[0], p[1], p[2]).m_85950_(INK, INK, INK, 0.95F).m_7421_(0.5F, 0.5F)
                        .m_85969_(FULLBRIGHT).m_5752_();
            }
        }
    }

    /** The veil across the opening, left to right as seen from the face drawn. */
    private static void quad(VertexConsumer out, Matrix4f m, float left, float bottom, float right, float top,
                             float z, float alpha) {
        vertex(out, m, left, bottom, z, 0.0F, 1.0F, alpha);
        vertex(out, m, left, top, z, 0.0F, 0.0F, alpha);
        vertex(out, m, right, top, z, 1.0F, 0.0F, alpha);
        vertex(out, m, right, bottom, z, 1.0F, 1.0F, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, float z, float u, float v,
                               float alpha) {
        out.m_252986_(m, x, y, z).m_85950_(VEIL[0], VEIL[1], VEIL[2], alpha).m_7421_(u, v)
                .m_85969_(FULLBRIGHT).m_5752_();
    }
}
