package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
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
 * The letting fleam. Right-click to <b>open a vein</b> — spend health, receive
 * {@code weft}.
 *
 * <p>Each opening costs {@link #SPEND} health and pays {@code RATE * SPEND} weft scaled
 * by the fraction of maximum health the user currently has, limited to the pool's
 * headroom. It is refused when the health left would fall below {@link #FLOOR}, when the
 * maximum health is not positive, or when the pool is already full.
 *
 * <p>Each opening wears the fleam by {@link #WEAR} durability and starts a
 * {@link #COOLDOWN}-tick cooldown.
 *
 * <p>Effects are drawn through {@link Sfx}.
 */
public class LettingFleamItem extends Item {

	/** Attack damage modifier. */
	private static final double DAMAGE = 2.5;

	/** Attack speed modifier. */
	private static final double SWING = -1.6;

	/** Re-use cooldown, in ticks. */
	private static final int COOLDOWN = 60;

	/** Durability struck from the fleam per opening. */
	private static final int WEAR = 2;

	/** The least health that must remain after an opening. */
	private static final float FLOOR = 6.0F;

	/** Health spent per opening. */
	public static final float SPEND = 4.0F;

	/** {@code weft} paid per point of health spent, at full health. */
	public static final float RATE = 6.0F;

	/** The effect id used for the fleam's visuals. */
	public static final String LOOK = "weapon_letting_fleam";

	/** How far ahead of the user the blood lands. */
	public static final double SPURT = 1.1D;

	/** How long the spurt lasts, in ticks. */
	public static final int LET_LIFE = 34;

	/** The effects' colour. */
	private static final int COLOUR = 0xFFC8384A;

	public LettingFleamItem(Properties properties) {
		super(properties);
	}

	/**
	 * Right-click opening. Every refusal returns before health, weft, durability or cooldown
	 * change.
	 */
	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack held = player.m_21120_(hand);
		if (level.f_46443_) return InteractionResultHolder.m_19098_(held);
		// Both the server player and the server level are needed below, for syncing and effects.
		if (!(player instanceof ServerPlayer wright) || !(level instanceof ServerLevel server)) {
			return InteractionResultHolder.m_19100_(held);
		}
		if (!initiated(wright)) {
			wright.m_5661_(Component.m_237115_("message.inkwright.letting_fleam.dead")
					.m_130940_(ChatFormatting.DARK_GRAY), true);
			return InteractionResultHolder.m_19100_(held);
		}
		if (wright.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(held);
		float health = wright.m_21223_();
		float max = wright.m_21233_();
		// Refuse when there is no health to measure or too little would remain.
		if (max <= 0.0F || health - SPEND < FLOOR) {
			wright.m_5661_(Component.m_237115_("message.inkwright.letting_fleam.faint")
					.m_130940_(ChatFormatting.RED), true);
			return InteractionResultHolder.m_19100_(held);
		}
		Weft pool = wright.getCapability(WeftCapability.WEFT).orElse(null);
		if (pool == null) return InteractionResultHolder.m_19100_(held);
		float headroom = pool.max() - pool.current();
		// Under one point of room counts as full, so an opening never costs health for a sliver of
		// weft.
		if (headroom < 1.0F) {
			wright.m_5661_(Component.m_237115_("message.inkwright.letting_fleam.full")
					.m_130940_(ChatFormatting.DARK_GRAY), true);
			return InteractionResultHolder.m_19100_(held);
		}
		// Scaled by health before the spend. At 20 of 20: 6 * 4 * 1 = 24. At 10 of 20: 12.
		float owed = RATE * SPEND * (health / max);
		// Never more than the pool can hold; the full SPEND of health is still taken when capped.
		float gained = Math.min(owed, headroom);
		wright.m_21153_(health - SPEND);
		pool.set(pool.current() + gained, pool.max());
		// Sent after the pool is set, so the client sees the new value.
		InkwrightNetwork.syncTo(wright, pool);
		wright.m_36335_().m_41524_(this, COOLDOWN);
		// When the wear breaks the fleam, the callback receives the holder and the hand it was in.
		held.m_41622_(WEAR, wright, broken -> broken.m_21190_(hand));
		server.m_7726_().m_8394_(wright, new ClientboundHurtAnimationPacket(wright)); // hurt flash

		// A stripe from the wrist to the ground ahead, keyed on the user and the game time,
		// and a blood decal where it lands if the user is on the ground.
		Vec3 look = wright.m_20154_();
		// Flattened to the horizontal so the wrist and landing points do not tilt with pitch. A
		// straight up or down look falls back to a fixed axis.
		Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
		if (flat.m_82556_() < 1.0e-6) flat = new Vec3(1.0, 0.0, 0.0);
		flat = flat.m_82541_();
		Vec3 right = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
		Vec3 wrist = wright.m_146892_()
				.m_82549_(flat.m_82490_(0.5))
				.m_82549_(right.m_82490_(0.3))
				.m_82492_(0.0, 0.45, 0.0);
		Vec3 land = wright.m_20182_().m_82549_(flat.m_82490_(SPURT)).m_82549_(right.m_82490_(0.2));
		int key = Sfx.standingKey(wright.m_20148_(),
				server.m_46467_());
		try (Sfx.As as =
				Sfx.as(LOOK, key, LET_LIFE)) {
			// The stripe is given the weft actually gained, not the amount owed.
			Sfx.arc(server, wrist, land, COLOUR, gained);
		}
		// The blood decal is laid only when the user stands on the ground.
		if (wright.m_20096_()) {
			try (Sfx.As as =
					Sfx.as(LOOK)) {
				Sfx.decal(server, land,
						Sfx.UP, 0.42,
						Ground.BLOOD, COLOUR, 600);
			}
		}
		server.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
				SoundEvents.f_12323_, SoundSource.PLAYERS, 0.7F, 1.3F);
		// The message shows the gain truncated to a whole number.
		wright.m_5661_(Component.m_237110_("message.inkwright.letting_fleam.let", (int) gained)
				.m_130940_(ChatFormatting.RED), true);
		return InteractionResultHolder.m_19096_(held);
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
		if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
		return ImmutableMultimap.<Attribute, AttributeModifier>builder()
				.put(Attributes.f_22281_, new AttributeModifier(
						f_41374_, "Letting fleam", DAMAGE, AttributeModifier.Operation.ADDITION))
				.put(Attributes.f_22283_, new AttributeModifier(
						f_41375_, "Letting fleam", SWING, AttributeModifier.Operation.ADDITION))
				.build();
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
		// The figure shown is the full-health payout, 24; lower health pays less.
		lines.add(Component.m_237110_("tooltip.inkwright.letting_fleam.trade",
				WEAR, (int) (RATE * SPEND)).m_130940_(ChatFormatting.RED));
		lines.add(Component.m_237115_("tooltip.inkwright.letting_fleam.fails")
				.m_130940_(ChatFormatting.DARK_GRAY));
	}

	/**
	 * Each opening wears durability on the stack; only a slot change or a different item replays
	 * the equip animation.
	 */
	@Override
	public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
		return slotChanged || from.m_41720_() != to.m_41720_();
	}
}
