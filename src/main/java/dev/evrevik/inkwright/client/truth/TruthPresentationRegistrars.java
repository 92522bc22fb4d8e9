/*
 * Mod-bus registrations for the truth presentation. They add a reload listener that notifies
 * TruthVfx, the inkwright:truth_panorama shader, the dimension effects for inkwright:truth, and
 * the truth gate entity renderer. The shader instance is kept once registration hands it back and
 * is read through panoramaShader().
 */
package dev.evrevik.inkwright.client.truth;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.evrevik.inkwright.client.render.ShaderPacks;
import dev.evrevik.inkwright.common.registry.ModEntities;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TruthPresentationRegistrars {
    private static ShaderInstance panoramaShader;

    private TruthPresentationRegistrars() {
    }

    public static ShaderInstance panoramaShader() {
        // Returns null while ShaderPacks reports active, and also before the shader callback has
        // run, so callers must handle null.
        return ShaderPacks.isActive() ? null : panoramaShader;
    }

    @SubscribeEvent
    public static void registerTruthEffectReload(
            final RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener)
                manager -> TruthVfx.resourceReloaded());
    }

    @SubscribeEvent
    public static void registerTruthPanoramaShader(
            final RegisterShadersEvent event) throws IOException {
        // The ShaderInstance constructor can throw IOException, which this handler passes on.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("inkwright", "truth_panorama"),
                DefaultVertexFormat.f_85819_), shader -> panoramaShader = shader);
    }

    @SubscribeEvent
    public static void registerTruthAtmosphere(
            final RegisterDimensionSpecialEffectsEvent event) {
        event.register(new ResourceLocation("inkwright", "truth"),
                new TruthDimensionEffects());
    }

    @SubscribeEvent
    public static void registerTruthGateRenderer(
            final EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.TRUTH_GATE.get(), TruthGateRenderer::new);
    }
}
