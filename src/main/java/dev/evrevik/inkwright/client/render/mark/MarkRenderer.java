/*
 * After each living entity renders, looks up its ClientMarks state and hands that state to every
 * CreatureMark produced by CreatureMarks.bake. The baked list is cached against the entity model
 * set instance and rebaked when the client returns a different instance. Logging in or out wipes
 * all marks, so none carry between sessions.
 */
package dev.evrevik.inkwright.client.render.mark;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the marks this client knows about on every living creature it renders. */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class MarkRenderer {

	private MarkRenderer() {}

	private static EntityModelSet bakedAgainst;
	private static List<CreatureMark> marks = List.of();

	@SubscribeEvent
	public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
		LivingEntity creature = event.getEntity();
		// Entities for which m_5833_ is true get no marks.
		if (creature.m_5833_()) return;
		ClientMarks.Marks state = ClientMarks.get(creature.m_19879_());
		if (state == null) return;

		float partialTick = event.getPartialTick();
		// Tick count plus partial tick lets marks animate smoothly between ticks.
		float age = creature.f_19797_ + partialTick;
		for (CreatureMark mark : shapes()) {
			mark.draw(creature, state, event.getPoseStack(), event.getMultiBufferSource(), partialTick, age);
		}
	}

	/** Rebaked whenever the client's entity model set changes. */
	private static List<CreatureMark> shapes() {
		EntityModelSet models = Minecraft.m_91087_().m_167973_();
		// Identity check; bakedAgainst starts null, so the first call always bakes.
		if (models != bakedAgainst) {
			marks = CreatureMarks.bake(models);
			bakedAgainst = models;
		}
		return marks;
	}

	@SubscribeEvent
	public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
		ClientMarks.forgetAll();
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		ClientMarks.forgetAll();
	}
}
