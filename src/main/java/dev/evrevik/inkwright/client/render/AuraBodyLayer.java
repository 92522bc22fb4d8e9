package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.ClientAura;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The surface the aura coats the local player in: a stack of player-model shells, each inflated further
 * than the last, drawn with {@link AuraRimMaterial}.
 *
 * <p>Each shell copies the parent model's properties and runs the same animation setup, so it follows the
 * player's motion exactly.
 */
public class AuraBodyLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** How far each body shell is inflated beyond the model. */
    private static final float[] STANDOFF = {0.35f, 1.15f, 2.4f};

    /** How far each rim shell is inflated beyond the model, innermost first. */
    private static final float[] RIM_STANDOFF = {0.08f, 0.20f, 0.40f, 0.70f, 1.00f, 1.40f, 1.90f, 2.50f};

    /**
     * These static initialisers read STANDOFF and RIM_STANDOFF. Those arrays must stay declared
     * above, or they are still null here.
     */
    public static final ModelLayerLocation[] LAYERS = layers(false, false);
    public static final ModelLayerLocation[] SLIM_LAYERS = layers(true, false);
    /** Layer locations for the rim shells. */
    public static final ModelLayerLocation[] RIM_LAYERS = layers(false, true);
    public static final ModelLayerLocation[] SLIM_RIM_LAYERS = layers(true, true);

    private static ModelLayerLocation[] layers(boolean slim, boolean rim) {
        ModelLayerLocation[] out = new ModelLayerLocation[rim ? RIM_STANDOFF.length : STANDOFF.length];
        for (int i = 0; i < out.length; i++) {
            // Names are built as, for example, "aura_rim_body_slim_3": rim or body, slim or not,
            // then the step.
            out[i] = layer((rim ? "aura_rim_" : "aura_") + (slim ? "body_slim_" : "body_") + i);
        }
        return out;
    }

    private static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(new ResourceLocation("inkwright", name), "main");
    }

    /** The whole player mesh, inflated to body shell {@code step}. */
    public static LayerDefinition mesh(int step, boolean slim) {
        // step must lie within STANDOFF, 0 to 2, or the array index throws. The texture is 64 by
        // 64.
        return LayerDefinition.m_171565_(PlayerModel.m_170825_(new CubeDeformation(STANDOFF[step]), slim), 64, 64);
    }

    /** The same mesh as {@link #mesh}, inflated to rim shell {@code step}. */
    public static LayerDefinition rimMesh(int step, boolean slim) {
        return LayerDefinition.m_171565_(PlayerModel.m_170825_(new CubeDeformation(RIM_STANDOFF[step]), slim), 64, 64);
    }

    /** How many shells of each shape {@link #LAYERS} carries. */
    public static int steps() {
        // This counts body shells only, 3, not the 8 rim shells.
        return STANDOFF.length;
    }

    private final boolean slim;
    private PlayerModel<AbstractClientPlayer>[] shells;

    public AuraBodyLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, boolean slim) {
        super(parent);
        this.slim = slim;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only the local player's aura is drawn.
        if (player != Minecraft.m_91087_().f_91074_ || !ClientAura.isCoated()) return;

        float drawStrength = ClientAura.selfStrength();
        // breathe swings between 0.82 and 0.94, one cycle about every 48 ticks (2π / 0.13).
        float breathe = 0.88f + 0.06f * Mth.m_14031_(ageInTicks * 0.13f);

        // The aura breathes slowly and flares while swinging or hurt.
        float response = Math.max(player.m_21324_(partialTick) * 0.25f, player.f_20916_ > 0 ? 0.2f : 0.0f);
        // This is clamped to 1. Strength 0.8 at peak breathe with a 0.2 response gives 0.8 × 1.14
        // = 0.912.
        drawStrength = Math.min(1.0f, drawStrength * (breathe + response));

        PlayerModel<AbstractClientPlayer>[] built = shells();
        for (PlayerModel<AbstractClientPlayer> shell : built) {
            // Each shell copies the parent's properties before its own animation setup, every
            // frame.
            m_117386_().m_102872_(shell);
            shell.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        }

        if (AuraRimMaterial.ready()) {
            // respond needs one entry per rim shell, 8 to match RIM_STANDOFF. The inner shells are
            // the strongest.
            float[] respond = {0.55f, 0.18f, 0.1f, 0.065f, 0.045f, 0.025f, 0.015f, 0.008f};
            VertexConsumer sink = buffers.m_6299_(AuraRimMaterial.surface());
            // Under a shader pack the innermost shell is left out.
            int first = ShaderPacks.isActive() ? 1 : 0;
            for (int s = first; s < built.length; s++) {
                built[s].m_7695_(poseStack, sink, packedLight, OverlayTexture.f_118083_,
                        s == 0 ? 0.78f : 0.3f, s == 0 ? 0.94f : 0.7f, 1.0f, drawStrength * respond[s]);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private PlayerModel<AbstractClientPlayer>[] shells() {
        // The shells are built once per layer instance from the rim layer locations only, then
        // reused every frame.
        if (shells == null) {
            EntityModelSet models = Minecraft.m_91087_().m_167973_();
            ModelLayerLocation[] locs = slim ? SLIM_RIM_LAYERS : RIM_LAYERS;
            shells = new PlayerModel[locs.length];
            for (int s = 0; s < locs.length; s++) {
                shells[s] = new PlayerModel<>(models.m_171103_(locs[s]), slim);
            }
        }
        return shells;
    }
}
