/*
 * Registers a client-only "inkmark" command tree whose subcommands put a chosen mark figure on a
 * living entity found by look(), drop a demo falling pillar, or wipe every mark through
 * ClientMarks. Marks go straight to ClientMarks with fixed colours and durations. Pillars are
 * added to the client level under negative ids and queued in DEMOS with an end tick. clientTick
 * then advances a private tick counter and discards each pillar once that counter reaches its end
 * tick.
 */
package dev.evrevik.inkwright.client.render.mark;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.evrevik.inkwright.common.entity.mark.FallingPillarEntity;
import dev.evrevik.inkwright.common.registry.MarkEntities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side commands that paint each mark figure on whatever the player is looking at, or drop a demo pillar
 * where the crosshair lands. Everything drawn here lives only on this client.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class MarkDemo {

	private MarkDemo() {}

	/**
	 * Packed ARGB colours with a full alpha byte, chosen per figure when calling ClientMarks and
	 * given to the pillar.
	 */
	private static final int INK = 0xFFE8D6A8;
	private static final int BONE = 0xFFF2ECD8;
	private static final int COLD = 0xFF9FD8FF;
	private static final int LIGHT = 0xFFF6E6B4;

	/**
	 * Amount passed to m_82400_ on a bounding box to size the search area in look() and
	 * nearestTo().
	 */
	private static final double SEARCH = 20;

	/**
	 * A spawned pillar and the clientTicks value at or after which clientTick discards it.
	 */
	private record Demo(FallingPillarEntity pillar, int until) {}

	private static final List<Demo> DEMOS = new ArrayList<>();
	/**
	 * Advances only on END phases while DEMOS is non-empty, so it is a private clock rather than
	 * world time; end ticks are measured against this same counter.
	 */
	private static int clientTicks;
	/**
	 * Post-decremented on each spawn, so pillars take -1, -2, -3 and so on, and no id is handed
	 * out twice while the class is loaded.
	 */
	private static int nextDemoId = -1;

	@SubscribeEvent
	public static void registerCommands(RegisterClientCommandsEvent event) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("inkmark");

		// With no further word the figure locks; "theirs" passes false instead.
		root.then(Commands.m_82127_("watermark")
				.executes(c -> mark(c.getSource(), "watermark", true))
				.then(Commands.m_82127_("theirs").executes(c -> mark(c.getSource(), "watermark", false))));
		root.then(Commands.m_82127_("ligature").executes(c -> mark(c.getSource(), "ligature", true)));
		root.then(Commands.m_82127_("dry_point")
				.executes(c -> mark(c.getSource(), "dry_point", true))
				.then(Commands.m_82127_("theirs").executes(c -> mark(c.getSource(), "dry_point", false))));
		// The default is reversed here: the bare command passes false and "finish" passes true.
		root.then(Commands.m_82127_("closing_hand")
				.executes(c -> mark(c.getSource(), "closing_hand", false))
				.then(Commands.m_82127_("finish").executes(c -> mark(c.getSource(), "closing_hand", true))));
		root.then(Commands.m_82127_("standing_cold").executes(c -> mark(c.getSource(), "standing_cold", true)));
		root.then(Commands.m_82127_("falling_pillar").executes(c -> pillar(c.getSource())));

		// Drops every mark but leaves DEMOS alone; pillars still expire on their own ticks.
		root.then(Commands.m_82127_("clear").executes(c -> {
			ClientMarks.forgetAll();
			c.getSource().m_288197_(() -> Component.m_237115_("commands.inkwright.mark.cleared"), false);
			return 1;
		}));

		event.getDispatcher().register(root);
	}

	/**
	 * Returns 1 after applying the figure, or 0 when nothing is targeted, when ligature finds no
	 * second entity, or when figure matches no case.
	 */
	private static int mark(CommandSourceStack source, String figure, boolean locks) {
		LivingEntity aimed = look();
		if (aimed == null) {
			source.m_81352_(Component.m_237115_("commands.inkwright.mark.no_target"));
			return 0;
		}
		switch (figure) {
			case "watermark" -> ClientMarks.watermark(aimed.m_19879_(), INK, locks, 1800);
			case "dry_point" -> ClientMarks.dryPoint(aimed.m_19879_(), INK, locks, 100);
			case "closing_hand" -> ClientMarks.closingHand(aimed.m_19879_(), BONE, locks);
			case "standing_cold" -> ClientMarks.standingCold(aimed.m_19879_(), COLD, 140);
			case "ligature" -> {
				LivingEntity witness = nearestTo(aimed);
				if (witness == null) {
					source.m_81352_(Component.m_237115_("commands.inkwright.mark.needs_two"));
					return 0;
				}
				// Set in both directions so each entity carries a link to the other.
				ClientMarks.ligature(aimed.m_19879_(), witness.m_19879_(), INK, 400);
				ClientMarks.ligature(witness.m_19879_(), aimed.m_19879_(), INK, 400);
			}
			default -> { return 0; }
		}
		Component name = aimed.m_5446_();
		source.m_288197_(() -> Component.m_237110_("commands.inkwright.mark.applied", figure, name), false);
		return 1;
	}

	private static int pillar(CommandSourceStack source) {
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		// Fails silently with 0 when no level or player exists.
		if (level == null || mc.f_91074_ == null) return 0;

		// on top of the block under the crosshair, or at the player when no block is targeted
		Vec3 spawn = mc.f_91077_ instanceof BlockHitResult block && block.m_6662_() == HitResult.Type.BLOCK
				? Vec3.m_82539_(block.m_82425_().m_7494_())
				: mc.f_91074_.m_20182_();

		FallingPillarEntity pillar = new FallingPillarEntity(MarkEntities.FALLING_PILLAR.get(), level);
		pillar.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
		pillar.setColorARGB(LIGHT);
		// client entities are kept clear of real ids; the value never leaves this client
		level.m_104627_(nextDemoId--, pillar);
		// End tick is now plus the pillar's lifetime plus 2; with clientTicks 50 and lifetime 40,
		// it is removed on the tick clientTicks reaches 92.
		DEMOS.add(new Demo(pillar, clientTicks + pillar.getLifetime() + 2));

		source.m_288197_(() -> Component.m_237115_("commands.inkwright.mark.pillar"), false);
		return 1;
	}

	@SubscribeEvent
	public static void clientTick(TickEvent.ClientTickEvent event) {
		// Skipping the count while DEMOS is empty is harmless, because every end tick is set
		// relative to the counter's current value.
		if (event.phase != TickEvent.Phase.END || DEMOS.isEmpty()) return;
		clientTicks++;
		// Each due pillar gets m_146870_ before it leaves the list; pillars not yet due stay
		// queued.
		DEMOS.removeIf(demo -> {
			if (clientTicks < demo.until()) return false;
			demo.pillar().m_146870_();
			return true;
		});
	}

	/** What the player is looking at: a living thing on the crosshair, or otherwise the nearest one within reach. */
	private static @Nullable LivingEntity look() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return null;
		// A living entity under the crosshair wins outright, with no distance limit.
		if (mc.f_91076_ instanceof LivingEntity picked) return picked;

		LivingEntity closest = null;
		double best = Double.MAX_VALUE;
		AABB near = mc.f_91074_.m_20191_().m_82400_(SEARCH);
		// Fallback scan that skips the player and keeps strictly smaller m_20280_ values, so ties
		// keep the first entity listed; null when none qualify.
		for (Entity entity : mc.f_91073_.m_45976_(LivingEntity.class, near)) {
			if (entity == mc.f_91074_) continue;
			double d = entity.m_20280_(mc.f_91074_);
			if (d < best) { best = d; closest = (LivingEntity) entity; }
		}
		return closest;
	}

	/**
	 * Same scan centred on anchor, excluding anchor itself; it gives ligature its second entity.
	 */
	private static @Nullable LivingEntity nearestTo(LivingEntity anchor) {
		LivingEntity closest = null;
		double best = Double.MAX_VALUE;
		AABB near = anchor.m_20191_().m_82400_(SEARCH);
		for (LivingEntity entity : anchor.m_9236_().m_45976_(LivingEntity.class, near)) {
			if (entity == anchor) continue;
			double d = entity.m_20280_(anchor);
			if (d < best) { best = d; closest = entity; }
		}
		return closest;
	}
}
