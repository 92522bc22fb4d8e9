package dev.evrevik.inkwright.common.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Quicksilver. Carrying it builds up vapour exposure over time; past the first rung it brings one
 * effect, past the second a stronger one and another on top. Exposure drains slowly once none is
 * carried.
 */
public class QuicksilverItem extends Item {
	/** Ticks between exposure updates (2s). */
	private static final int INTERVAL = 40;
	/** Exposure thresholds for the effects, and the cap on exposure. */
	private static final int FIRST_RUNG = 30;
	private static final int SECOND_RUNG = 90;
	private static final int CEILING = 150;
	/** Exposure added per carried item each update, and the most one update can add. */
	private static final int PER_BEAD = 1;
	private static final int MAX_GAIN = 4;

	/** Vapour exposure per player, kept on the server. */
	private static final Map<UUID, Integer> EXPOSURE = new HashMap<>();

	public QuicksilverItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("tooltip.inkwright.quicksilver.use").m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237115_("tooltip.inkwright.quicksilver.carry").m_130940_(ChatFormatting.DARK_RED));
	}

	/** The poisoning itself: a ticked exposure ledger and the effects it ladders into. */
	@Mod.EventBusSubscriber(modid = "inkwright")
	public static final class Vapours {
		private Vapours() {}

		@SubscribeEvent
		public static void tick(TickEvent.PlayerTickEvent event) {
			if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
			// Each player's own tick count sets the phase, so players update on different ticks.
			if (player.f_19797_ % INTERVAL != 0) return;

			int carried = countCarried(player);
			int exposure = EXPOSURE.getOrDefault(player.m_20148_(), 0);
			// Ten beads still add only 4 per update, so the first rung takes 8 updates (16 s).
			// With none carried, draining 150 down to 0 takes 75 updates.
			if (carried > 0) exposure = Math.min(CEILING, exposure + Math.min(MAX_GAIN, carried * PER_BEAD));
			else exposure = Math.max(0, exposure - 2); // it comes out slow

			// Dropping zero entries keeps the map to exposed players only.
			if (exposure == 0) {
				EXPOSURE.remove(player.m_20148_());
				return;
			}
			EXPOSURE.put(player.m_20148_(), exposure);

			int duration = 2 * INTERVAL + 40; // 6s: each update re-applies before the last lapses
			// From the second rung the first effect's amplifier rises from 0 to 1.
			if (exposure >= FIRST_RUNG)
				player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, exposure >= SECOND_RUNG ? 1 : 0, true, false, true));
			if (exposure >= SECOND_RUNG)
				player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, duration, 0, true, false, true));

			// Shown only while exposure is 30 to 33. That is once when gaining 4, up to four times
			// when gaining 1, and possibly again while draining through the band.
			if (exposure >= FIRST_RUNG && exposure < FIRST_RUNG + PER_BEAD * MAX_GAIN)
				player.m_5661_(Component.m_237115_("message.inkwright.quicksilver.sick").m_130940_(ChatFormatting.DARK_RED), true);
		}

		@SubscribeEvent
		public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
			EXPOSURE.remove(event.getEntity().m_20148_());
		}

		private static int countCarried(Player player) {
			int count = 0;
			// This sums stack sizes over every slot of the player's inventory.
			for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
				ItemStack stack = player.m_150109_().m_8020_(i);
				if (stack.m_41720_() instanceof QuicksilverItem) count += stack.m_41613_();
			}
			return count;
		}
	}
}
