// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.player.PlayerRenderer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.f_171162_), slim), 0.5F);
        // Only the armour layer is added; Minecraft's player renderer also adds held-item, arrow,
        // cape, elytra, custom-head, parrot and other layers.
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.m_174023_(slim ? ModelLayers.f_171167_ : ModelLayers.f_171164_)),
                new HumanoidArmorModel<>(context.m_174023_(slim ? ModelLayers.f_171168_ : ModelLayers.f_171165_)),
                Minecraft.m_91087_().m_91304_()));
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return player.m_108560_();
    }
}
