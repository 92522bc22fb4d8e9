/*
 * Client-side Forge handlers for the truth dimension. At the end of each client tick they drop a
 * visit the player has left and advance TruthVfx, and both login and logout clear
 * TruthPresentation. The fog colour and fog distance handlers run at lowest priority, so they
 * apply after other listeners, and they darken and widen the mist as the reveal progresses. After
 * solid blocks, TruthSkyRenderer draws the floor.
 */
package dev.evrevik.inkwright.client.truth;

import com.mojang.blaze3d.shaders.FogShape;

import dev.evrevik.inkwright.common.toll.TruthSpace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class TruthPresentationEvents {
    private TruthPresentationEvents() {
    }

    @SubscribeEvent
    public static void advanceTruthVisit(final TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so this work runs once per tick.
        if (event.phase == TickEvent.Phase.END) {
            TruthPresentation.discardDepartedVisit();
            TruthVfx.tick();
        }
    }

    @SubscribeEvent
    public static void forgetTruthAtLogout(
            final ClientPlayerNetworkEvent.LoggingOut event) {
        TruthPresentation.clear();
    }

    @SubscribeEvent
    public static void forgetTruthAtLogin(
            final ClientPlayerNetworkEvent.LoggingIn event) {
        TruthPresentation.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tintTruthMist(final ViewportEvent.ComputeFogColor event) {
        // The mist is changed only when the camera's fog type is NONE.
        if (!TruthSpace.isTruth(Minecraft.m_91087_().f_91073_) ||
                event.getCamera().m_167685_() != FogType.NONE) return;
        final float p = TruthPresentation.progress((float) event.getPartialTick());
        // At p 0 the fog colour is 1, 1, 1. At p 1 it is 0.018, 0.026, 0.054.
        event.setRed(1F - p * 0.982F);
        event.setGreen(1F - p * 0.974F);
        event.setBlue(1F - p * 0.946F);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void openTruthMist(final ViewportEvent.RenderFog event) {
        if (!TruthSpace.isTruth(Minecraft.m_91087_().f_91073_) ||
                event.getCamera().m_167685_() != FogType.NONE) return;
        final float p = TruthPresentation.progress((float) event.getPartialTick());
        final boolean terrain = event.getMode() == FogRenderer.FogMode.FOG_TERRAIN;
        // Terrain fog goes from near 18 and far 38 at p 0 to 108 and 256 at p 1. Every other mode
        // uses 0 and 512.
        event.setNearPlaneDistance(terrain ? 18F + p * 90F : 0F);
        event.setFarPlaneDistance(terrain ? 38F + p * 218F : 512F);
        event.setFogShape(FogShape.SPHERE);
        // Cancelling the event is what makes Forge apply the distances and shape set above.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void drawTruthFooting(final RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS &&
                TruthSpace.isTruth(Minecraft.m_91087_().f_91073_)) {
            TruthSkyRenderer.drawFloor(event.getPoseStack(), event.getCamera(),
                    event.getPartialTick());
        }
    }
}
