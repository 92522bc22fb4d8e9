/*
 * Draws a small textured quad over a player's right eye, tinted by that player's eye status from
 * ClientSpiritEye. The render method looks up the status by the player's UUID and attaches the
 * pose to the model's head part. It then picks colour and alpha from the takeover and awake flags
 * and emits four vertices through the vertex helper. The push at the start is matched by the pop
 * at the end, so the head transform does not leak into later layers.
 */
package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.ClientSpiritEye;
import dev.evrevik.inkwright.common.resonance.ResonanceNetwork;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** The pact iris drawn over the player's right eye. */
public final class RightEyeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation IRIS =
            new ResourceLocation("inkwright", "textures/entity/pact_iris.png");

    public RightEyeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limb, float speed, float partial, float ageInTicks, float yaw, float pitch) {
        ResonanceNetwork.EyeStatus status = ClientSpiritEye.get(player.m_20148_());
        // With no status, nothing is drawn. The check runs before the push, so the early return
        // leaves the pose stack balanced.
        if (status == null || player.m_20145_()) return;

        pose.m_85836_();
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        model.f_102808_.m_104299_(pose); // the head part, so the iris follows the head

        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(IRIS));
        PoseStack.Pose entry = pose.m_85850_();
        // Each channel is a 0–255 value taken from one of two fixed sets, chosen by the takeover
        // flag, and passed straight to the vertex colour.
        int r = status.takeover() ? 0xFF : 0x64;
        int g = status.takeover() ? 0x6E : 0xEB;
        int b = status.takeover() ? 0x50 : 0xDC;
        int a = status.awake() ? 0xF5 : 0x91; // faint while asleep

        // A small quad on the face, over the right eye.
        float x0 = -0.182F, x1 = -0.055F, y0 = -0.265F, y1 = -0.195F;
        // The corners go top-left, top-right, bottom-right, bottom-left, with UVs running 0 to 1,
        // so the whole texture maps onto the quad.
        vertex(consumer, entry, x0, y0, 0.0F, 0.0F, r, g, b, a);
        vertex(consumer, entry, x1, y0, 1.0F, 0.0F, r, g, b, a);
        vertex(consumer, entry, x1, y1, 1.0F, 1.0F, r, g, b, a);
        vertex(consumer, entry, x0, y1, 0.0F, 1.0F, r, g, b, a);
        pose.m_85849_();
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y,
                               float u, float v, int r, int g, int b, int a) {
        // Every vertex sits at the same depth, -0.252, with a normal along -Z. Each uses the fixed
        // packed light 0xF000F0 in place of the layer's light argument, so world lighting does not
        // change the iris brightness.
        consumer.m_252986_(pose.m_252922_(), x, y, -0.252F)
                .m_6122_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, -1.0F)
                .m_5752_();
    }
}
