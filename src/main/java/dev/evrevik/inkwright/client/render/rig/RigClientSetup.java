/*
 * Registers client rendering on the mod event bus: entity renderers, the three custom shaders, the
 * forge menu screen and the reload listeners. Each shader callback stores the loaded instance in a
 * static field that its renderer reads when drawing, so GpuRigMesh.shader stays unset until shader
 * registration has run. RigAssets, registered as a reload listener here, loads the rig models and
 * uploads their meshes on every resource reload.
 */
package dev.evrevik.inkwright.client.render.rig;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.evrevik.inkwright.client.screen.ForgeScreen;
import dev.evrevik.inkwright.common.forge.ForgeMenu;
import dev.evrevik.inkwright.common.forge.HephaestusContent;
import dev.evrevik.inkwright.common.registry.AuctioneerPreviewRegistration;
import dev.evrevik.inkwright.common.registry.StormherdRegistration;
import dev.evrevik.inkwright.common.registry.SuppliedSpiritRegistration;

import java.io.IOException;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RigClientSetup {
    /**
     * The arrow entity gets NoopRenderer; the auctioneer, the boss, every creature type in
     * CREATURES and the stormherd all use AuctioneerPreviewRenderer.
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HephaestusContent.ARROW.get(), NoopRenderer::new);
        event.registerEntityRenderer(AuctioneerPreviewRegistration.AUCTIONEER.get(),
                AuctioneerPreviewRenderer::new);
        event.registerEntityRenderer(AuctioneerPreviewRegistration.BOSS.get(),
                AuctioneerPreviewRenderer::new);
        SuppliedSpiritRegistration.CREATURES.values().forEach(type ->
                event.registerEntityRenderer(type.get(), AuctioneerPreviewRenderer::new));
        event.registerEntityRenderer(StormherdRegistration.STORMHERD.get(),
                AuctioneerPreviewRenderer::new);
    }

    /**
     * All shaders here share the vertex format f_85812_; each callback replaces the previous
     * static instance, and GpuRigMesh notices a new instance by reference and looks up its
     * SkinData location again.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("inkwright", "auctioneer_material"),
                        DefaultVertexFormat.f_85812_),
                shader -> AuctioneerMaterial.shader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("inkwright", "spirit_skinned"),
                        DefaultVertexFormat.f_85812_),
                shader -> GpuRigMesh.shader = shader);
    }

    /**
     * A separate handler for the same event registers the static weapon shader for
     * ForgedWeaponRenderer.
     */
    @SubscribeEvent
    public static void weapons(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("inkwright", "weapon_static"), DefaultVertexFormat.f_85812_),
                s -> ForgedWeaponRenderer.shader = s);
    }

    /**
     * The menu screen is registered inside enqueueWork, so the call runs as queued work rather
     * than directly in the setup event handler.
     */
    @SubscribeEvent
    public static void screens(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(HephaestusContent.MENU.get(),
                (ForgeMenu menu, Inventory inventory, Component title) ->
                        new ForgeScreen(menu, inventory, title)));
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The cast lets the method reference ForgedWeaponRenderer::reload implement the
        // single-method reload listener interface.
        event.registerReloadListener(new RigAssets());
        event.registerReloadListener((ResourceManagerReloadListener) ForgedWeaponRenderer::reload);
    }
}
