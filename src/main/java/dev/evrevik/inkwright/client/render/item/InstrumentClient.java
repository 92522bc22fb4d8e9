/*
 * Registers the client side of the instruments on the mod event bus: a renderer factory for each
 * of seven entity types, the four instrument model layers plus wide and slim aura meshes for every
 * body and rim step, and an aura layer on each player renderer. Item renderers are handed out
 * through IClientItemExtensions hooks. Each hook defers to a getter that builds its renderer on
 * first use and caches it in a static field, so all items sharing a hook share one instance.
 */
package dev.evrevik.inkwright.client.render.item;

import dev.evrevik.inkwright.client.mob.ForgedObjectRenderer;
import dev.evrevik.inkwright.client.render.AuraBodyLayer;
import dev.evrevik.inkwright.client.render.entity.ReinforcedStickRenderer;
import dev.evrevik.inkwright.client.render.entity.WeftBastionRenderer;
import dev.evrevik.inkwright.client.render.entity.WeftBulletRenderer;
import dev.evrevik.inkwright.client.render.entity.WeftLanceRenderer;
import dev.evrevik.inkwright.client.render.entity.WeftShotRenderer;
import dev.evrevik.inkwright.client.render.entity.WeftVortexRenderer;
import dev.evrevik.inkwright.common.registry.ModEntities;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client registration for the instruments: entity renderers, model layers, the player aura layer
 * and the item renderers.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class InstrumentClient {

    /**
     * Null until the matching getter is first called; after that, it holds the one instance that
     * every attached item is drawn with.
     */
    private static InstrumentRenderer renderer;
    private static AuraStickRenderer auraStick;
    private static QuickdrawRenderer quickdraw;

    private InstrumentClient() {
    }

    /** Adds the aura layer to every player renderer, slim or wide. */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Skin names come from the event. The slim flag is true only for the name slim, so any
        // other skin gets the wide layer, and a skin whose renderer is not a PlayerRenderer is
        // skipped.
        for (String skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.m_115326_(new AuraBodyLayer(renderer, "slim".equals(skin)));
            }
        }
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each constructor reference is a factory that the game calls later with its renderer
        // context, not a renderer built here.
        event.registerEntityRenderer(ModEntities.REINFORCED_STICK.get(), ReinforcedStickRenderer::new);
        event.registerEntityRenderer(ModEntities.WEFT_BULLET.get(), WeftBulletRenderer::new);
        event.registerEntityRenderer(ModEntities.WEFT_SHOT.get(), WeftShotRenderer::new);
        event.registerEntityRenderer(ModEntities.WEFT_LANCE.get(), WeftLanceRenderer::new);
        event.registerEntityRenderer(ModEntities.WEFT_VORTEX.get(), WeftVortexRenderer::new);
        event.registerEntityRenderer(ModEntities.FORGED_OBJECT.get(), ForgedObjectRenderer::new);
        event.registerEntityRenderer(ModEntities.WEFT_BASTION.get(), WeftBastionRenderer::new);
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(InstrumentModels.VANE, InstrumentModels::vane);
        event.registerLayerDefinition(InstrumentModels.PLUMB, InstrumentModels::plumb);
        event.registerLayerDefinition(InstrumentModels.STICK, InstrumentModels::stick);
        event.registerLayerDefinition(InstrumentModels.QUICKDRAW, InstrumentModels::quickdraw);
        // LAYERS and SLIM_LAYERS must each hold at least steps() entries, or the indexing here
        // throws.
        for (int step = 0; step < AuraBodyLayer.steps(); step++) { // one wide and one slim mesh per step
            // Copied into an effectively final local because the lambda may not capture the
            // changing loop variable; each supplier then builds the mesh for its own step when it
            // is run.
            int at = step;
            event.registerLayerDefinition(AuraBodyLayer.LAYERS[step],
                    () -> AuraBodyLayer.mesh(at, false));
            event.registerLayerDefinition(AuraBodyLayer.SLIM_LAYERS[step],
                    () -> AuraBodyLayer.mesh(at, true));
        }
        // The rim shells the coat is drawn in, one wide and one slim mesh per rim step, just as
        // the body shells above.
        for (int step = 0; step < AuraBodyLayer.RIM_LAYERS.length; step++) {
            int at = step;
            event.registerLayerDefinition(AuraBodyLayer.RIM_LAYERS[step],
                    () -> AuraBodyLayer.rimMesh(at, false));
            // SLIM_RIM_LAYERS is indexed with the bound of RIM_LAYERS, so it must be at least as
            // long.
            event.registerLayerDefinition(AuraBodyLayer.SLIM_RIM_LAYERS[step],
                    () -> AuraBodyLayer.rimMesh(at, true));
        }
    }

    /** Lazily created shared renderer instances. */
    public static BlockEntityWithoutLevelRenderer renderer() {
        if (renderer == null) {
            renderer = new InstrumentRenderer();
        }
        return renderer;
    }

    public static BlockEntityWithoutLevelRenderer auraStick() {
        if (auraStick == null) {
            auraStick = new AuraStickRenderer();
        }
        return auraStick;
    }

    public static BlockEntityWithoutLevelRenderer quickdraw() {
        if (quickdraw == null) {
            quickdraw = new QuickdrawRenderer();
        }
        return quickdraw;
    }

    /** Hooks the quickdraw renderer onto an item. */
    public static void attachQuickdraw(Consumer<IClientItemExtensions> consumer) {
        // A new extensions object is made for each attached item, but its getter calls
        // quickdraw(), so the renderer is still built only once, when it is first requested.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return quickdraw();
            }
        });
    }

    /** Hooks the aura stick renderer onto an item. */
    public static void attachAura(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return auraStick();
            }
        });
    }

    /** Hooks the instrument renderer onto an item. */
    public static void attach(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer();
            }
        });
    }
}
