package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.registry.ImplementItems;
import dev.evrevik.inkwright.common.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The nib hone. Used from the main hand, it grinds the implement held in the off hand: each use raises
 * the implement's hone floor and sets its damage to that fraction of its maximum. Past the scrap floor
 * it gives nothing. Accepts the chalk stylus, the crest needle and the blunt needle.
 */
public class NibHoneItem extends Item {
	/** Persisted floor on the implement's hone ({@code 0..~0.8}); integrated so honing compounds. */
	private static final String TAG_FLOOR = "InkwrightHoned";
	/** Hone added per use. */
	private static final float PER_HONE = 0.2F;
	/** Floor past which honing gives nothing — the implement has scarcely a nib left to grind. */
	private static final float SCRAP_FLOOR = 0.8F;

	/**
	 * The hone itself never changes; each use grinds the implement in the off hand.
	 */
	public NibHoneItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack kit = player.m_21120_(hand);
		// Only a main-hand use grinds. The off hand must stay free to hold the implement.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19098_(kit);
		// Grinding happens only on the server. The client returns here without touching the
		// implement.
		if (level.f_46443_ || !(player instanceof ServerPlayer user)) return InteractionResultHolder.m_19092_(kit, level.f_46443_);

		ItemStack held = user.m_21206_();
		if (!honeable(held)) {
			say(user, "message.inkwright.hone.not_an_implement");
			return InteractionResultHolder.m_19100_(kit);
		}

		int max = held.m_41776_();
		float floor = floorOf(held);
		// The small tolerance lets a floor built from repeated 0.2 float steps still count as
		// reaching 0.8.
		if (floor >= SCRAP_FLOOR - 0.001F) {
			say(user, "message.inkwright.hone.scrap");
			return InteractionResultHolder.m_19100_(kit);
		}

		// Each hone raises the floor, and the damage is set to that fraction of the maximum.
		float newFloor = Math.min(SCRAP_FLOOR, floor + PER_HONE);
		// With max 100, the first hone sets damage to 20 and reports 80, and the next sets 40. The
		// cap keeps damage below max for small maxima: max 2 at floor 0.8 rounds to 2 and is held
		// to 1.
		int restored = Math.min(max - 1, Math.round(max * newFloor));
		// The floor lives in the tag, not in the damage, so each hone compounds from the stored
		// floor whatever the current damage is.
		held.m_41784_().m_128350_(TAG_FLOOR, newFloor);
		held.m_41721_(restored);
		level.m_5594_(null, user.m_20183_(), SoundEvents.f_11998_, SoundSource.PLAYERS, 0.8F, 1.0F);
		user.m_5661_(Component.m_237110_("message.inkwright.hone.done",
				Math.round((1.0F - newFloor) * 100)).m_130940_(ChatFormatting.GRAY), false);
		return InteractionResultHolder.m_19096_(kit);
	}

	/** The implement's current hone floor ({@code 0} if never honed / not an implement). */
	public static float floorOf(ItemStack held) {
		// An untagged stack counts as never honed.
		return held.m_41782_() ? held.m_41784_().m_128457_(TAG_FLOOR) : 0.0F;
	}

	private static boolean honeable(ItemStack held) {
		// An empty off hand is rejected before the item checks. Only the three listed implements
		// qualify.
		return !held.m_41619_() && held.m_41763_()
				&& (held.m_150930_(ModItems.CHALK_STYLUS.get()) || held.m_150930_(ModItems.CREST_NEEDLE.get()) || held.m_150930_(ImplementItems.BLUNT_NEEDLE.get()));
	}

	private static void say(ServerPlayer user, String key) {
		user.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY), true);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("tooltip.inkwright.nib_hone.use").m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237115_("tooltip.inkwright.nib_hone.cost").m_130940_(ChatFormatting.DARK_RED));
	}
}
