package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The fugitive edge, a blade that holds a charge of force which leaks away on its own,
 * whether it is used or not.
 *
 * <p>Two offices, one held charge between them:
 * <ul>
 *   <li><b>Coat</b> (right-click) spends {@link #COAT_COST} of {@code weft} and fills the
 *       charge to {@link #FULL}.</li>
 *   <li><b>Bite</b> is the ordinary swing; each blow drinks {@link #BITE_COST} of the held
 *       charge and deals {@link #BITE_DAMAGE} extra damage.</li>
 * </ul>
 *
 * <p><b>Leak.</b> One point of charge is shed every {@link #LEAK_TICKS} ticks. The stack
 * stores the charge together with a stamp of the game time it was last set, and the live
 * value is worked out from the two.
 *
 * <p>Effects are drawn through {@link Sfx}.
 */
public class FugitiveEdgeItem extends Item {

	/** How much force the edge carries at full. */
	public static final int FULL = 100;

	/** The {@code weft} a coat costs. */
	public static final float COAT_COST = 40.0F;

	/** Leak cadence: one point of force is shed every this many ticks. */
	public static final int LEAK_TICKS = 5;

	/** The force a single bite drinks from the held charge. */
	public static final int BITE_COST = 20;

	/** The bite's extra damage, dealt on top of the ordinary hit. */
	private static final float BITE_DAMAGE = 6.0F;

	/** Wind-up after a coat, in ticks. */
	private static final int COAT_COOLDOWN = 20;

	/** Attack damage modifier. */
	private static final double BASE_DAMAGE = 3.5;

	/** Attack speed modifier. */
	private static final double SWING = -2.0;

	/** The effect id used for the edge's visuals. */
	public static final String LOOK = "weapon_fugitive_edge";

	/** Reach of the filament stretched along the forearm when the coat is applied. */
	public static final double BLADE = 0.6D;

	/** How long the coat's effect lasts, in ticks. */
	public static final int COAT_LIFE = 30;

	/** How long a bite's slash lasts, in ticks. */
	public static final int BITE_LIFE = 24;

	/** The effects' colour. */
	private static final int COLOUR = 0xFFE07A46;

	/**
	 * The charge and its stamp live together under this one key on the stack; the live value needs
	 * both, and a tag without the stamp reads as empty.
	 */
	private static final String TAG = "inkwright:fugitive_edge";
	private static final String CHARGE = "charge";
	private static final String STAMP = "stamp";

	public FugitiveEdgeItem(Properties properties) {
		super(properties);
	}

	/** The edge's force right now: the stored charge less what has leaked since the
	 *  stamp. Never fewer than 0. */
	public static int live(ItemStack stack, Level level) {
		// A stack that was never coated has no tag or no stamp and reads as 0 charge.
		CompoundTag tag = stack.m_41737_(TAG);
		if (tag == null || !tag.m_128441_(STAMP)) return 0;
		long elapsed = level.m_46467_() - tag.m_128454_(STAMP);
		// A stamp later than the current game time would otherwise add charge instead of shedding
		// it.
		if (elapsed < 0) elapsed = 0;
		// Capping the shed at FULL before the cast keeps a very long gap from overflowing the int.
		// Example: 100 stored, stamp 53 ticks ago, 53 / 5 = 10 shed, 90 live.
		int shed = (int) Math.min(elapsed / LEAK_TICKS, FULL);
		return Mth.m_14045_(tag.m_128451_(CHARGE) - shed, 0, FULL);
	}

	/** Stores the charge as of now, together with the current stamp. */
	private static void settle(ItemStack stack, Level level, int degree) {
		// Writes the value and a fresh stamp together, so leaking restarts from now. Ticks already
		// counted toward the next point are dropped: 7 ticks after a stamp, one point has leaked
		// and the 2 left over are lost.
		CompoundTag tag = stack.m_41698_(TAG);
		tag.m_128405_(CHARGE, Mth.m_14045_(degree, 0, FULL));
		tag.m_128356_(STAMP, level.m_46467_());
	}

	/**
	 * Right-click coat. Checks run in order: client, cooldown, initiation, already full, weft.
	 * Each refusal returns before anything is spent or stamped.
	 */
	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack held = player.m_21120_(hand);
		// Charge and weft change only on the server; the client just passes.
		if (level.f_46443_) return InteractionResultHolder.m_19098_(held);
		if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(held);
		if (!initiated(player)) {
			player.m_5661_(Component.m_237115_("message.inkwright.fugitive_edge.dead")
					.m_130940_(ChatFormatting.DARK_GRAY), true);
			return InteractionResultHolder.m_19100_(held);
		}
		// Already full — the coat would gain nothing, so nothing is spent.
		if (live(held, level) >= FULL) {
			player.m_5661_(Component.m_237115_("message.inkwright.fugitive_edge.wet")
					.m_130940_(ChatFormatting.DARK_GRAY), true);
			return InteractionResultHolder.m_19100_(held);
		}
		Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
		if (weft == null) return InteractionResultHolder.m_19100_(held);
		// An infinite pool skips both the afford test and the spend.
		if (!weft.isInfinite() && !weft.canAfford(COAT_COST)) {
			player.m_5661_(Component.m_237115_("message.inkwright.fugitive_edge.dry")
					.m_130940_(ChatFormatting.DARK_AQUA), true);
			return InteractionResultHolder.m_19100_(held);
		}
		if (!weft.isInfinite()) weft.spend(COAT_COST);
		settle(held, level, FULL);
		// The cooldown starts only on a coat that went through; refusals leave the item ready.
		player.m_36335_().m_41524_(this, COAT_COOLDOWN);
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11781_, SoundSource.PLAYERS, 0.7F, 1.5F);

		// Visuals need the server level.
		if (level instanceof ServerLevel server) {
			Vec3 look = player.m_20154_().m_82541_();
			Vec3 hilt = handOf(player);
			Vec3 tip = hilt.m_82549_(look.m_82490_(BLADE)).m_82520_(0.0, 0.12, 0.0);
			// An arc from the hand along the blade, keyed on the player and the game time.
			int key = Sfx.standingKey(player.m_20148_(),
					level.m_46467_());
			try (Sfx.As as =
					Sfx.as(LOOK, key, COAT_LIFE)) {
				Sfx.arc(server, hilt, tip, COLOUR);
			}
		}
		return InteractionResultHolder.m_19096_(held);
	}

	/**
	 * Bite on an ordinary hit. Always returns true, so the hit itself goes through whether or not
	 * a bite happens.
	 */
	@Override
	public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity holder) {
		// Only players on the server side can bite; anything else is a plain hit.
		if (!(holder instanceof Player player) || player.m_9236_().f_46443_) return true;
		if (!initiated(player)) return true;
		Level level = player.m_9236_();
		int left = live(stack, level);
		// Example: 35 live pays for one bite and leaves 15; 19 live gives a plain hit and keeps
		// its 19.
		if (left < BITE_COST) return true; // not enough charge held; a plain hit
		// The remainder is re-stamped now, so leak on the remainder counts from this blow.
		settle(stack, level, left - BITE_COST);
		// Clear the hurt cooldown so the extra damage lands on top of the hit.
		target.f_19802_ = 0;
		// Extra damage is attributed to the player, with the player as both source entity and
		// attacker.
		target.m_6469_(player.m_269291_().m_269104_(player, player), BITE_DAMAGE);
		if (level instanceof ServerLevel server) {
			Vec3 at = target.m_20191_().m_82399_();
			// A slash at the target, keyed on the target and the game time.
			int key = Sfx.standingKey(target.m_20148_(),
					level.m_46467_());
			try (Sfx.As as =
					Sfx.as(LOOK, key, BITE_LIFE)) {
				Sfx.slash(server, at, player.m_20154_().m_82541_(), 30.0F, 1.8, COLOUR);
			}
			server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
					SoundEvents.f_12313_, SoundSource.PLAYERS, 0.6F, 1.4F);
		}
		return true;
	}

	/** The filament's anchor, a little low and to the right of the eyes. */
	private static Vec3 handOf(Player player) {
		Vec3 look = player.m_20154_().m_82541_();
		Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
		// Looking straight up or down leaves no horizontal right vector; a fixed axis avoids
		// normalising a zero vector.
		if (right.m_82556_() < 1.0e-6) right = new Vec3(1.0, 0.0, 0.0);
		return player.m_146892_()
				.m_82549_(look.m_82490_(0.55))
				.m_82549_(right.m_82541_().m_82490_(0.3))
				.m_82492_(0.0, 0.35, 0.0);
	}

	/** Initiation gate. */
	private static boolean initiated(Player player) {
		return player.getCapability(Initiation.INITIATION)
				.map(Initiation::isInitiated)
				.orElse(false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
		// The damage and swing modifiers apply only in the main hand.
		if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
		return ImmutableMultimap.<Attribute, AttributeModifier>builder()
				.put(Attributes.f_22281_, new AttributeModifier(
						f_41374_, "Fugitive edge", BASE_DAMAGE, AttributeModifier.Operation.ADDITION))
				.put(Attributes.f_22283_, new AttributeModifier(
						f_41375_, "Fugitive edge", SWING, AttributeModifier.Operation.ADDITION))
				.build();
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
		// With no level there is no game time to leak against, so the tooltip shows 0.
		int left = level == null ? 0 : live(stack, level);
		// Integer maths: left * 5 / 20, so 60 live shows 15 and 3 live shows 0. Gold once at least
		// one bite is held.
		lines.add(Component.m_237110_("tooltip.inkwright.fugitive_edge.coat", left, left * 5 / BITE_COST)
				.m_130940_(left >= BITE_COST ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
		lines.add(Component.m_237110_("tooltip.inkwright.fugitive_edge.trade",
				(int) COAT_COST, BITE_COST / 4, BITE_COST + BITE_COST / 4).m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237115_("tooltip.inkwright.fugitive_edge.fails").m_130940_(ChatFormatting.DARK_GRAY));
	}

	/**
	 * Coats and bites rewrite the stack's tag. Only a slot change or a different item replays the
	 * equip animation, so those rewrites do not.
	 */
	@Override
	public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
		return slotChanged || from.m_41720_() != to.m_41720_();
	}
}
