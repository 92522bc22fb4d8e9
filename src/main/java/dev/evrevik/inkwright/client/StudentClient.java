/*
 * Registers the client-side setup of the campus on the mod event bus: a colour handler that tints
 * the gateway block by the school stored in its block state, a translucent render layer for that
 * gateway, and the renderer for the student entity type.
 */
package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.client.render.entity.CollegeStudentRenderer;
import dev.evrevik.inkwright.common.student.CampusAccessContent;
import dev.evrevik.inkwright.common.student.CampusGatewayBlock;
import dev.evrevik.inkwright.common.student.StudentContent;
import dev.evrevik.inkwright.common.student.StudentRole;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StudentClient {
    private StudentClient() {
    }

    /// The gateway's colour is that of the school it belongs to; white when the school is unknown.
    @SubscribeEvent
    public static void portalTint(RegisterColorHandlersEvent.Block event) {
        // The tint ignores level, position and tint index, so every tinted face of a gateway takes
        // one colour, decided from its block state alone.
        event.register((state, level, pos, tintIndex) -> {
            StudentRole role = StudentRole.byIndex(state.m_61143_(CampusGatewayBlock.SCHOOL));
            return role == null ? 0xFFFFFF : role.color();
        }, new Block[]{CampusAccessContent.GATEWAY.get()});
    }

    /// The gateway renders in the translucent layer.
    @SubscribeEvent
    public static void portalLayer(FMLClientSetupEvent event) {
        // enqueueWork defers the layer assignment to the main thread, since client setup events
        // run in parallel.
        event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(
                CampusAccessContent.GATEWAY.get(), RenderType.m_110466_()));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference serves as the renderer factory, which the game calls with its
        // renderer context.
        event.registerEntityRenderer(StudentContent.STUDENT.get(), CollegeStudentRenderer::new);
    }
}
