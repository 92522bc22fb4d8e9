package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.client.render.item.WornArmsClient;
import dev.evrevik.inkwright.common.injury.Limb;

import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;

/**
 * The limb the aura stands in for: while a lost limb is called back in aura, it is drawn where it
 * was as glowing shells and nothing else. The body layers hide lost limbs and count called ones
 * as present, so in third person this layer is all there is of the called limb.
 *
 * <p>The call fades in from when it was first seen and out over its last second.
 */
public class AuraLimbLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** The aura colour, as the aura's other shells. */
    private static final float RED = 0.62F;
    private static final float GREEN = 0.86F;
    private static final float BLUE = 1.0F;

    /** Ticks the called limb takes to come up, and to go at the end of its call. */
    private static final float FADE_IN = 10.0F;
    private static final float FADE_OUT = 20.0F;

    /** The limb a little brighter than a worn coat, so it reads as a limb and not a glow. */
    private static final float STRENGTH = 1.4F;

    private final boolean slim;

    /** The aura shells, built on first use and posed per frame. */
    private PlayerModel<AbstractClientPlayer>[] shells;

    public AuraLimbLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, boolean slim) {
        super(parent);
        this.slim = slim;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }
        UUID id = player.m_20148_();
        long now = player.m_9236_().m_46467_();
        int called = ClientLimbs.auraNow(id, now);
        if (called == 0) {
            return;
        }
        float time = now + partialTick;
        long seen = ClientLimbs.auraSeenAt(id);
        float in = seen == 0L ? 1.0F : Mth.m_14036_((time - seen) / FADE_IN, 0.0F, 1.0F);
        float out = Mth.m_14036_((ClientLimbs.auraUntil(id) - time) / FADE_OUT, 0.0F, 1.0F);
        float strength = STRENGTH * Math.min(in, out);
        if (strength <= 0.003F) {
            return;
        }

        PlayerModel<AbstractClientPlayer>[] built = shells();
        for (PlayerModel<AbstractClientPlayer> shell : built) {
            // Posed like the wearer, then every part hidden but the called limbs and their sleeves.
            m_117386_().m_102872_(shell);
            shell.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            shell.m_8009_(false);
            for (Limb limb : Limb.values()) {
                if ((called & limb.bit()) == 0) {
                    continue;
                }
                partFor(shell, limb).f_104207_ = true;
                sleeveFor(shell, limb).f_104207_ = true;
            }
        }
        AuraShell.around(pose, buffers, built, strength, RED, GREEN, BLUE);
    }

    private static ModelPart partFor(PlayerModel<AbstractClientPlayer> model, Limb limb) {
        return switch (limb) {
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_LEG -> model.f_102814_;
            case RIGHT_LEG -> model.f_102813_;
        };
    }

    /** The outer skin layer over each limb. */
    private static ModelPart sleeveFor(PlayerModel<AbstractClientPlayer> model, Limb limb) {
        return switch (limb) {
            case LEFT_ARM -> model.f_103374_;
            case RIGHT_ARM -> model.f_103375_;
            case LEFT_LEG -> model.f_103376_;
            case RIGHT_LEG -> model.f_103377_;
        };
    }

    /** The player shells from {@link WornArmsClient#shells}, built on first use. */
    private PlayerModel<AbstractClientPlayer>[] shells() {
        if (shells == null) {
            shells = WornArmsClient.shells(slim);
        }
        return shells;
    }
}
