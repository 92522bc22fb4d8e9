/*
 * Handles the weapon's use action on the server. It casts a line from the player's eye up to
 * MAX_RANGE, cuts it short at the first block collider, and strikes the nearest living, pickable
 * entity the line crosses at least MIN_RANGE away. A strike spends weft scaled by that distance,
 * then applies attack damage, knockback, sounds, one point of durability and a cooldown. Failed
 * attempts report on the action bar, and some of them set a shorter cooldown. In main hand the
 * item also adds fixed attack damage and attack speed modifiers.
 */
package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class DrawnEllItem extends Item {

	/** Base weft cost of a strike. */
	public static final float COST_OPEN = 3.0F;

	/** Extra weft cost for each block of distance beyond {@link #MIN_RANGE}. */
	public static final float COST_PER_BLOCK = 2.0F;

	/** Targets closer than this are too close to strike. */
	public static final double MIN_RANGE = 2.5;

	/** Beyond this the strike does not reach at all. */
	public static final double MAX_RANGE = 7.5;

	/** Cooldown after a strike, in ticks. */
	private static final int COOLDOWN = 20;

	/** Cooldown after a failed strike, in ticks. */
	private static final int DRY_COOLDOWN = 10;

	/**
	 * Added to attack damage while held in main hand; the strike reads that attribute, so this
	 * also sets strike damage.
	 */
	private static final double BASE_DAMAGE = 4.0;

	/**
	 * Added to attack speed in main hand; against the usual player base of 4.0 this leaves 1.0.
	 */
	private static final double SWING = -3.0;

	/**
	 * Padding added to each candidate's box before the line test, so a line passing within 0.35
	 * blocks of an entity still hits it.
	 */
	private static final double GIRTH = 0.35;

	/** Knockback strength of a strike. */
	private static final float PUSH = 0.45F;

	public DrawnEllItem(final Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
		final ItemStack held = player.m_21120_(hand);
		// The client passes; every check and effect below runs on the server only.
		if (level.f_46443_) return InteractionResultHolder.m_19098_(held);

		// While cooling down, use fails with no message, sound or new cooldown.
		if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(held);
		if (!initiated(player)) {
			say(player, "message.inkwright.drawn_ell.dead", ChatFormatting.DARK_GRAY);
			return InteractionResultHolder.m_19100_(held);
		}

		final Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
		// A player without a weft capability fails silently.
		if (weft == null) return InteractionResultHolder.m_19100_(held);

		final Vec3 eye = player.m_146892_();
		final Vec3 look = player.m_20154_().m_82541_();
		Vec3 tip = eye.m_82549_(look.m_82490_(MAX_RANGE));

		final BlockHitResult wall = level.m_45547_(new ClipContext(eye, tip,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// A block hit shortens the line, so entities behind walls cannot be struck, and the
		// distance used for cost never exceeds the wall.
		if (wall.m_6662_() != HitResult.Type.MISS) tip = wall.m_82450_();

		// Nearest living entity along the line of sight; anything closer than
		// MIN_RANGE is too close to strike.
		LivingEntity target = null;
		double nearest = Double.MAX_VALUE;
		boolean cramped = false;

		// Broad box over the whole segment, inflated 1.35 blocks to catch entities beside it. The
		// query skips the player and keeps only living entities that are alive and pickable.
		AABB reach = new AABB(eye, tip).m_82400_(1.35);
		List<Entity> among = level.m_6249_(player, reach, e -> e instanceof LivingEntity l
				&& l.m_6084_() && l.m_6087_());
		for (Entity e : among) {
			final AABB grown = e.m_20191_().m_82400_(GIRTH);

			// Point where the segment enters the padded box; distance is measured to that point,
			// not to the entity's centre.
			Optional<Vec3> hit = grown.m_82371_(eye, tip);
			if (hit.isEmpty()) continue;

			final double d = eye.m_82554_(hit.get());
			// A too-close entity does not block the line; a farther one can still become the
			// target.
			if (d < MIN_RANGE) {
				cramped = true;
				continue;
			}
			if (d < nearest) {
				nearest = d;
				target = (LivingEntity) e;
			}
		}

		if (target == null) {
			// Something was in reach, but too close to strike.
			if (cramped) {
				say(player, "message.inkwright.drawn_ell.inside", ChatFormatting.GRAY);
				level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
						SoundEvents.f_11744_, SoundSource.PLAYERS, 0.5F, 0.7F);
				player.m_36335_().m_41524_(this, DRY_COOLDOWN);
			}
			// With no entity on the line at all, use fails with no message and no cooldown.
			return InteractionResultHolder.m_19100_(held);
		}

		// Uses the entry distance of the chosen target, e.g. 5.0 blocks gives a cost of 8.
		final float cost = cost(nearest);

		// Affordability is checked before anything is spent, so a refused strike costs nothing but
		// the short cooldown.
		if (!weft.isInfinite() && !weft.canAfford(cost)) {
			say(player, "message.inkwright.drawn_ell.short", ChatFormatting.DARK_AQUA);
			level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					SoundEvents.f_12088_, SoundSource.PLAYERS, 0.5F, 1.4F);
			player.m_36335_().m_41524_(this, DRY_COOLDOWN);
			return InteractionResultHolder.m_19100_(held);
		}

		if (!weft.isInfinite()) {
			weft.spend(cost);
			// Spending is pushed to the client so its weft display stays current.
			if (player instanceof ServerPlayer sp) InkwrightNetwork.syncTo(sp, weft);
		}

		// Reset invulnerability so the strike always lands.
		float dmg = (float) player.m_21133_(Attributes.f_22281_);
		target.f_19802_ = 0;
		target.m_6469_(level.m_269111_().m_269075_(player), dmg);

		// Knock the target away from the player.
		Vec3 shove = target.m_20182_().m_82546_(player.m_20182_());
		// Knockback pushes against its direction argument, so negating the target-minus-player
		// offset sends the target away; height is ignored.
		target.m_147240_(PUSH, -shove.f_82479_, -shove.f_82481_);

		level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
				SoundEvents.f_12514_, SoundSource.PLAYERS, 0.7F, 0.9F);
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11745_, SoundSource.PLAYERS, 0.6F, 0.8F);

		// One point of durability; if the stack breaks, the break event names the hand that used
		// it.
		held.m_41622_(1, player, p -> p.m_21190_(hand));
		// The full cooldown applies only after a strike; failures get DRY_COOLDOWN or none.
		player.m_36335_().m_41524_(this, COOLDOWN);
		player.m_21011_(hand, true);

		return InteractionResultHolder.m_19096_(held);
	}

	/**
	 * @param distance blocks from the player's eye to the target.
	 */
	public static float cost(final double distance) {
		// Cost grows only past MIN_RANGE: at 2.5 blocks it is 3, at 7.5 it is 3 + 2 × 5 = 13.
		return COST_OPEN + COST_PER_BLOCK * (float) Math.max(0.0, distance - MIN_RANGE);
	}

	private static boolean initiated(final Player player) {
		// A player without the initiation capability counts as not initiated.
		return player.getCapability(Initiation.INITIATION).map(Initiation::isInitiated).orElse(false);
	}

	private static void say(final Player player, final String key, final ChatFormatting colour) {
		// The true flag shows the message on the action bar instead of chat.
		player.m_5661_(Component.m_237115_(key).m_130940_(colour), true);
	}

	@Override
	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(final EquipmentSlot slot, final ItemStack stack) {
		// Other slots keep the inherited modifiers.
		if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);

		return ImmutableMultimap.<Attribute, AttributeModifier>builder()
				.put(Attributes.f_22281_,
						new AttributeModifier(f_41374_, "Drawn Ell",
								BASE_DAMAGE, AttributeModifier.Operation.ADDITION))
				.put(Attributes.f_22283_,
						new AttributeModifier(f_41375_, "Drawn Ell",
								SWING, AttributeModifier.Operation.ADDITION))
				.build();
	}

	@Override
	public void m_7373_(final ItemStack stack, final @Nullable Level level, final List<Component> tip,
			final TooltipFlag flag) {
		// The integer casts drop fractions; both costs are whole numbers, so the tooltip shows 3
		// and 2.
		tip.add(Component.m_237110_("tooltip.inkwright.drawn_ell.trade",
				(int) COST_OPEN, (int) COST_PER_BLOCK).m_130940_(ChatFormatting.AQUA));
		tip.add(Component.m_237115_("tooltip.inkwright.drawn_ell.fails")
				.m_130940_(ChatFormatting.DARK_GRAY));
	}

	// Only replay the equip animation when the slot or the item changes.
	@Override
	public boolean shouldCauseReequipAnimation(final ItemStack from, final ItemStack to, final boolean slot) {
		return slot || from.m_41720_() != to.m_41720_();
	}

}
