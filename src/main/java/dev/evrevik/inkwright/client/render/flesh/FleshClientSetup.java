package dev.evrevik.inkwright.client.render.flesh;

import dev.evrevik.inkwright.common.registry.FleshEntities;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The flesh engine's client wiring: a renderer for the flesh entity types, and the
 * {@link FleshAssets} store on the resource reload.
 *
 * <p>A new flesh entity renders by adding one {@link EntityRenderersEvent.RegisterRenderers}
 * line — the engine ships {@link FleshMeshRenderer}, whose per-entity choices are which
 * {@code .flesh} to draw, its texture and how large the shadow is.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FleshClientSetup {
    private FleshClientSetup() {}

    @SubscribeEvent
    public static void registerFleshRenderer(EntityRenderersEvent.RegisterRenderers event) {
        // The mesh id must match the key FleshAssets stores: inkwright:flesh_proof is the file
        // assets/inkwright/flesh/flesh_proof.flesh. The last argument, 0.5F, is the shadow radius.
        event.registerEntityRenderer(FleshEntities.FLESH_PROOF.get(), context -> new FleshMeshRenderer<>(
                context,
                new ResourceLocation("inkwright", "flesh_proof"),
                new ResourceLocation("inkwright", "textures/entity/flesh/flesh_proof.png"),
                0.5F));
    }

    @SubscribeEvent
    public static void registerFleshReloadListener(RegisterClientReloadListenersEvent event) {
        // Meshes are decoded on each client resource reload. Before the first reload the renderer
        // finds no mesh and draws only what the base renderer draws.
        event.registerReloadListener(new FleshAssets());
    }
}
