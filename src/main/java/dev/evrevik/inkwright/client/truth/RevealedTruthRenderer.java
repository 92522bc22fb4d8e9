/*
 * Draws a truth entity only for the local player who owns it, or for any viewer when it has no
 * owner, and passes a fixed packed light value to the parent renderer. The constructor clears one
 * model flag and attaches the Grin layer. Grin paints a curved mouth whose size follows
 * TruthPresentation.smile. The mouth is built from sixteen strips: a dark outer quad per strip,
 * plus a light inner quad on the fourteen middle strips.
 */
package dev.evrevik.inkwright.client.truth;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.render.TruthRenderer;
import dev.evrevik.inkwright.common.entity.TruthEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

public final class RevealedTruthRenderer extends TruthRenderer {
    public RevealedTruthRenderer(final EntityRendererProvider.Context context) {
        super(context);
        f_115290_.f_102809_.f_104207_ = false;
        m_115326_(new Grin(this));
    }

    @Override
    public void m_7392_(final TruthEntity truth, final float yaw, final float partialTick,
                       final PoseStack poses, final MultiBufferSource buffers, final int packedLight) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Nothing is drawn without a local player. An entity with a null owner passes
        // isLocalOwner, so it is drawn for whoever views it.
        if (player != null && TruthPresentation.isLocalOwner(truth.owner())) {
            // Always rendered at full brightness.
            super.m_7392_(truth, yaw, partialTick, poses, buffers, 15728880);
        }
    }

    private static final class Grin extends RenderLayer<TruthEntity, HumanoidModel<TruthEntity>> {
        private Grin(final RevealedTruthRenderer renderer) {
            super(renderer);
        }

        @Override
        public void m_6494_(final PoseStack poses, final MultiBufferSource buffers, final int light,
                           final TruthEntity truth, final float limbSwing, final float limbSwingAmount,
                           final float partialTick, final float age, final float headYaw, final float headPitch) {
            final float smile = TruthPresentation.smile(truth, partialTick);
            // When smile is 0, bottom equals top in mouthVertex, so the mouth has no height. Near
            // that value the layer draws nothing.
            if (smile <= 0.001F) return;
            poses.m_85836_();
            // The finally block makes the m_85849_ call always follow the m_85836_ above, even if
            // emitting a quad throws.
            try {
                // Applies the transform of model part f_102808_ to poses, so the mouth coordinates
                // below are relative to that part.
                m_117386_().f_102808_.m_104299_(poses);
                final VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(m_117347_(truth)));
                // x spans -1 to 1 in steps of 1/8. i=0 covers -1 to -0.875, and i=15 covers 0.875
                // to 1.
                for (int i = 0; i < 16; i++) {
                    final float left = -1F + i / 8F;
                    final float right = -1F + (i + 1) / 8F;
                    mouthQuad(out, poses, left, right, smile, 0F, 1F, 0.035F, -0.252F);
                    // The inner band skips the two end strips and is inset 0.014 on each side, so
                    // the dark band stays visible around it. It fills t from 0.12 to 0.56 of the
                    // mouth height, in grey 0.960 at z -0.253 against the outer band's 0.035 at
                    // -0.252.
                    if (i > 0 && i < 15) {
                        mouthQuad(out, poses, left + 0.014F, right - 0.014F, smile,
                                0.12F, 0.56F, 0.960F, -0.253F);
                    }
                }
            } finally {
                poses.m_85849_();
            }
        }

        /**
         * Emits four vertices in the order top-left, top-right, bottom-right, bottom-left. Each
         * vertex takes its height from the same curve, so adjacent strips meet at shared edges.
         */
        private static void mouthQuad(final VertexConsumer out, final PoseStack poses,
                                      final float left, final float right, final float smile,
                                      final float topT, final float bottomT, final float color, final float z) {
            mouthVertex(out, poses, left, smile, topT, color, z);
            mouthVertex(out, poses, right, smile, topT, color, z);
            mouthVertex(out, poses, right, smile, bottomT, color, z);
            mouthVertex(out, poses, left, smile, bottomT, color, z);
        }

        private static void mouthVertex(final VertexConsumer out, final PoseStack poses,
                                        final float x, final float smile, final float t,
                                        final float color, final float z) {
            // curve is 1 at the centre and 0 at the ends. At smile 1 the centre spans y -0.117 to
            // -0.048 and the ends span -0.143 to -0.134, with x scaled by 0.205.
            final float curve = 1F - x * x;
            final float top = -0.143F + 0.026F * curve * smile;
            final float bottom = top + (0.009F + 0.060F * curve) * smile;
            final float y = Mth.m_14179_(t, top, bottom);
            out.m_252986_(poses.m_85850_().m_252922_(), x * (0.105F + 0.100F * smile), y, z)
                    .m_85950_(color, color, color, 1F)
                    .m_7421_(0.5F, 0.5F)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880)
                    .m_252939_(poses.m_85850_().m_252943_(), 0F, 0F, -1F)
                    .m_5752_();
        }
    }
}
