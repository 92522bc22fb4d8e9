/*
 * Registers the mod's client-side renderers, extra models, model layer definitions, player render
 * layers, HUD overlays and grass and foliage colour handlers, and queues animator setup, each from
 * its own Forge event on the mod bus. Player renderers get the added layers first, and then the
 * layer list is edited so that any plain humanoid armor layer is replaced by the limb-aware one.
 * The handlers share no state; each one only registers into the event it is given.
 */
package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.client.anim.CasterAnimator;
import dev.evrevik.inkwright.client.hud.AuraOverlay;
import dev.evrevik.inkwright.client.hud.WeftBarOverlay;
import dev.evrevik.inkwright.client.mob.ForgedMobRenderer;
import dev.evrevik.inkwright.client.render.AuraBladeLayer;
import dev.evrevik.inkwright.client.render.AuraLimbLayer;
import dev.evrevik.inkwright.client.render.CrestGlowLayer;
import dev.evrevik.inkwright.client.render.LimbAwareArmorLayer;
import dev.evrevik.inkwright.client.render.MagicCircleRenderer;
import dev.evrevik.inkwright.client.render.RegrowLimbLayer;
import dev.evrevik.inkwright.client.render.RupturedFormModel;
import dev.evrevik.inkwright.client.render.RupturedFormRenderer;
import dev.evrevik.inkwright.client.render.WeftBoltRenderer;
import dev.evrevik.inkwright.client.render.WroughtLimbLayer;
import dev.evrevik.inkwright.client.render.entity.AuraBladeRenderer;
import dev.evrevik.inkwright.client.render.entity.AuraSpearRenderer;
import dev.evrevik.inkwright.client.render.entity.OrreryRenderer;
import dev.evrevik.inkwright.client.render.entity.ReredosRenderer;
import dev.evrevik.inkwright.client.render.entity.SeveredLimbRenderer;
import dev.evrevik.inkwright.client.render.entity.ThroatRenderer;
import dev.evrevik.inkwright.client.render.entity.TracedFigureRenderer;
import dev.evrevik.inkwright.client.truth.RevealedTruthRenderer;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.vfx.VfxModels;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Client-only wiring — deliberately isolated so the dedicated server never loads it. */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class InkwrightClient {

    private InkwrightClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.MAGIC_CIRCLE.get(), MagicCircleRenderer::new);
        event.registerEntityRenderer(ModEntities.WEFT_BOLT.get(), WeftBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.RUPTURED_FORM.get(), RupturedFormRenderer::new);
        event.registerEntityRenderer(ModEntities.TRUTH.get(), RevealedTruthRenderer::new);
        event.registerEntityRenderer(ModEntities.GAUGE_GEOMETRY.get(), ForgedMobRenderer::new);
        // MAT_SEAT gets a NoopRenderer, so the entity exists in the world but nothing is drawn for
        // it.
        event.registerEntityRenderer(ModEntities.MAT_SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.SEVERED_LIMB.get(), SeveredLimbRenderer::new);
        // Five entity types (STANDING_SCORE, ANAMORPH, INTAGLIO, CARTOON, LEAT) share
        // TracedFigureRenderer, each through its own renderer instance.
        event.registerEntityRenderer(ModEntities.STANDING_SCORE.get(), TracedFigureRenderer::new);
        event.registerEntityRenderer(ModEntities.ANAMORPH.get(), TracedFigureRenderer::new);
        event.registerEntityRenderer(ModEntities.INTAGLIO.get(), TracedFigureRenderer::new);
        event.registerEntityRenderer(ModEntities.REREDOS.get(), ReredosRenderer::new);
        event.registerEntityRenderer(ModEntities.THROAT.get(), ThroatRenderer::new);
        event.registerEntityRenderer(ModEntities.CARTOON.get(), TracedFigureRenderer::new);
        event.registerEntityRenderer(ModEntities.LEAT.get(), TracedFigureRenderer::new);
        event.registerEntityRenderer(ModEntities.ORRERY.get(), OrreryRenderer::new);
        event.registerEntityRenderer(ModEntities.AURA_BLADE.get(), AuraBladeRenderer::new);
        event.registerEntityRenderer(ModEntities.AURA_SPEAR.get(), AuraSpearRenderer::new);
    }

    @SubscribeEvent
    public static void registerOrreryModels(ModelEvent.RegisterAdditional event) {
        // RegisterAdditional queues models that no block or item refers to. The Orrery's models
        // and every VfxModels entry are listed here so that they are loaded and can be fetched at
        // render time.
        OrreryRenderer.registerModels(event);
        for (VfxModels.Model m : VfxModels.all()) event.register(m.location());
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each definition pairs a layer key with a deferred builder, and renderers later look up
        // their geometry by the same key.
        event.registerLayerDefinition(RupturedFormModel.LAYER, RupturedFormModel::createBodyLayer);
        // the severed-limb models, one definition per limb, arms also in slim
        for (Limb limb : Limb.values()) {
            // The lambda captures this iteration's limb, so each deferred builder makes the model
            // for its own limb. Arms get a second, slim definition.
            event.registerLayerDefinition(SeveredLimbRenderer.layerFor(limb, false),
                    () -> SeveredLimbRenderer.buildLayer(limb, false));
            if (limb.isArm()) {
                event.registerLayerDefinition(SeveredLimbRenderer.layerFor(limb, true),
                        () -> SeveredLimbRenderer.buildLayer(limb, true));
            }
        }
        // the wrought limb models, same layout
        for (Limb limb : Limb.values()) {
            event.registerLayerDefinition(WroughtLimbLayer.layerFor(limb, false),
                    () -> WroughtLimbLayer.buildLayer(limb, false));
            if (limb.isArm()) {
                event.registerLayerDefinition(WroughtLimbLayer.layerFor(limb, true),
                        () -> WroughtLimbLayer.buildLayer(limb, true));
            }
        }
        // the regrowth models, three stages each, arms also in slim
        for (Limb limb : Limb.values()) {
            // The stage name goes into both the key and the builder, so they must match. Each arm
            // yields 2 severed, 2 wrought and 6 regrowth definitions, 10 in all, and each other
            // limb yields 1 + 1 + 3 = 5.
            for (String stage : new String[]{"bone", "muscle", "flesh"}) {
                event.registerLayerDefinition(RegrowLimbLayer.layerFor(limb, false, stage),
                        () -> RegrowLimbLayer.buildLayer(limb, false, stage));
                if (limb.isArm()) {
                    event.registerLayerDefinition(RegrowLimbLayer.layerFor(limb, true, stage),
                            () -> RegrowLimbLayer.buildLayer(limb, true, stage));
                }
            }
        }
    }

    /**
     * The mod's layers into both player skins, and the vanilla armor layer swapped
     * for the limb-aware one.
     */
    @SuppressWarnings("unchecked")
    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // Each registered skin name is handled separately. A skin whose renderer is null is
        // skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer == null) continue;
            renderer.m_115326_(new CrestGlowLayer(renderer));
            // The slim flag follows the skin name "slim", so arm geometry matches the thinner
            // model.
            renderer.m_115326_(new WroughtLimbLayer(renderer, event.getEntityModels(), "slim".equals(skin)));
            renderer.m_115326_(new RegrowLimbLayer(renderer, event.getEntityModels(), "slim".equals(skin)));
            renderer.m_115326_(new AuraLimbLayer(renderer, "slim".equals(skin)));
            renderer.m_115326_(new AuraBladeLayer(renderer));
            // The armor swap runs per skin, after the layers above are added, and gets the same
            // slim flag.
            swapArmorLayer(event, renderer, "slim".equals(skin));
        }
    }

    /**
     * Reads the renderer's private layer list by reflection, then swaps each humanoid armor layer
     * for a LimbAwareArmorLayer at the same index, so its place in the list is kept.
     */
    @SuppressWarnings("unchecked")
    private static void swapArmorLayer(EntityRenderersEvent.AddLayers event,
                                       PlayerRenderer renderer,
                                       boolean slim) {
        List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers =
                (List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>>)
                ObfuscationReflectionHelper.getPrivateValue(LivingEntityRenderer.class, renderer,
                        "f_115291_");
        // With no list to read, nothing is swapped and the renderer keeps its vanilla armor layer.
        if (layers == null) return;
        for (int i = 0; i < layers.size(); i++) {
            // A layer that is already a LimbAwareArmorLayer is left alone, so it is not wrapped
            // again.
            if (layers.get(i) instanceof HumanoidArmorLayer
                    && !(layers.get(i) instanceof LimbAwareArmorLayer)) {
                // Two armor models are baked, each from a vanilla layer chosen by the slim flag,
                // and passed in together with a value taken from the Minecraft instance.
                layers.set(i, new LimbAwareArmorLayer(renderer,
                        new HumanoidArmorModel<>(
                                event.getEntityModels().m_171103_(slim
                                        ? ModelLayers.f_171167_
                                        : ModelLayers.f_171164_)),
                        new HumanoidArmorModel<>(
                                event.getEntityModels().m_171103_(slim
                                        ? ModelLayers.f_171168_
                                        : ModelLayers.f_171165_)),
                        Minecraft.m_91087_().m_91304_()));
            }
        }
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Both HUD overlays are anchored above the vanilla hotbar overlay.
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "weft_bar", WeftBarOverlay.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "aura", AuraOverlay.INSTANCE);
    }

    /**
     * The grass and foliage colour handlers: the biome colour (or the default one
     * without a world and position), passed through {@code ClientChunkWeft.drain}
     * whenever a position is known.
     */
    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // The base colour comes from the biome only when the tint getter and the position are both
        // present, and otherwise falls back to a fixed default grass colour. The drain step
        // depends only on the position, so a known position with a null tint getter still sends
        // the default colour through ClientChunkWeft.drain.
        event.register((state, tint, pos, index) -> {
            int base = tint != null && pos != null ? BiomeColors.m_108793_(tint, pos)
                    : GrassColor.m_46415_(0.5, 1.0);
            return pos == null ? base : ClientChunkWeft.drain(base, pos);
        }, Blocks.f_50440_, Blocks.f_50035_, Blocks.f_50360_, Blocks.f_50359_, Blocks.f_50034_,
           Blocks.f_50231_, Blocks.f_50130_);
        // Same pattern as the grass handler, with the biome foliage colour and the default foliage
        // colour as the base.
        event.register((state, tint, pos, index) -> {
            int base = tint != null && pos != null ? BiomeColors.m_108804_(tint, pos)
                    : FoliageColor.m_46113_();
            return pos == null ? base : ClientChunkWeft.drain(base, pos);
        }, Blocks.f_50050_, Blocks.f_50053_, Blocks.f_50054_, Blocks.f_50055_,
           Blocks.f_50191_, Blocks.f_220838_);
    }

    /** Initialises the caster animator on the main thread after client setup. */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The setup event may be handled off the main thread, so the init call is deferred through
        // enqueueWork.
        event.enqueueWork(CasterAnimator::init);
    }
}
