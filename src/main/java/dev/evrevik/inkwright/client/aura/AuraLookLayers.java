/*
 * On the client mod bus's add-layers event, gives each non-null player skin renderer a coat layer
 * and a sense layer, then gives a sense layer to the renderer the event returns for each
 * registered entity type. Types that throw ClassCastException and types with no renderer are
 * passed over, so the loop runs on.
 */
package dev.evrevik.inkwright.client.aura;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adds the {@link AuraCoatLook} layer to every player skin renderer and the
 * {@link AuraSense} layer to every living entity renderer.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AuraLookLayers {
    private AuraLookLayers() {
    }

    @SuppressWarnings("unchecked")
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            // A skin name can yield no renderer; that skin is skipped so the rest still get their
            // layers.
            if (renderer != null) {
                renderer.m_115326_(new AuraCoatLook.CoatLayer(renderer));
                sense(renderer);
            }
        }
        for (var type : ForgeRegistries.ENTITY_TYPES) {
            LivingEntityRenderer<?, ?> renderer;
            try {
                // Types whose renderer is not a LivingEntityRenderer fail here and are skipped.
                var registered = (EntityType<? extends LivingEntity>) (EntityType<?>) type;
                renderer = event.getRenderer(registered);
            } catch (ClassCastException notLiving) {
                continue;
            }
            if (renderer != null) {
                sense(renderer);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void sense(LivingEntityRenderer renderer) {
        // The unchecked cast fixes the type parameters so a SenseLayer of matching types can be
        // built and attached.
        var typed = (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) renderer;
        typed.m_115326_(new AuraSense.SenseLayer<>(typed));
    }
}
