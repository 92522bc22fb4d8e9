/*
 * Hides the armour on lost limbs while the player's armour layer draws. The render override works
 * out a bitmask of hidden limbs for this player and frame and stores it in a field. Only then does
 * it hand off to the superclass render. The visibility override reads that field after vanilla has
 * set the parts for each armour slot.
 */
package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.common.injury.Limb;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * The armour layer, with the armour pieces on lost limbs hidden as well.
 * <p>
 * The set of hidden limbs is read per frame from {@link ClientLimbs}.
 */
public class LimbAwareArmorLayer extends HumanoidArmorLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>, HumanoidArmorModel<AbstractClientPlayer>> {

    /**
     * Limb bitmask from the latest render call; it must be set before the superclass draws, or the
     * previous player's mask would be used.
     */
    private int lost;

    public LimbAwareArmorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                               HumanoidArmorModel<AbstractClientPlayer> inner, HumanoidArmorModel<AbstractClientPlayer> outer,
                               ModelManager models) {
        super(parent, inner, outer, models);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Lost and still regrowing limbs, minus those the aura covers right now.
        long now = player.m_9236_().m_46467_();
        // A limb the aura covers has its bit cleared by the & ~ step. For example, a lost left arm
        // under the aura keeps its sleeve of armour.
        lost = (ClientLimbs.get(player.m_20148_())
                | ClientLimbs.regrowingUnsealed(player.m_20148_(), now, 160, 0.92F))
                & ~ClientLimbs.auraNow(player.m_20148_(), now);
        super.m_6494_(pose, buffers, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    @Override
    protected void m_117125_(HumanoidArmorModel<AbstractClientPlayer> model, EquipmentSlot slot) {
        // Vanilla visibility goes first so the hiding below overrides it; in the other order super
        // would show the parts again.
        super.m_117125_(model, slot);
        if (lost == 0) {
            return; // Nothing lost.
        }
        if ((lost & Limb.LEFT_ARM.bit()) != 0) {
            model.f_102812_.f_104207_ = false;
        }
        if ((lost & Limb.RIGHT_ARM.bit()) != 0) {
            model.f_102811_.f_104207_ = false;
        }
        if ((lost & Limb.LEFT_LEG.bit()) != 0) {
            model.f_102814_.f_104207_ = false;
        }
        if ((lost & Limb.RIGHT_LEG.bit()) != 0) {
            model.f_102813_.f_104207_ = false;
        }
    }
}
