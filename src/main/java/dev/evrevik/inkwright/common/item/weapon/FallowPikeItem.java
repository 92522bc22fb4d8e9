package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;
import dev.evrevik.inkwright.common.work.Law;
import dev.evrevik.inkwright.common.work.WorkEvents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * Pike that acts on a hit. It plants an anchor where the player stands, and a later grounded hit
 * near that anchor draws weft from the chunk into the player's pool.
 */
public class FallowPikeItem extends Item {

	/** Weft drawn from the chunk per draw. */
	public static final float TAKE = 22.0F;
	/** Share of the drawn weft that reaches the player. */
	private static final float YIELD = 0.55F;
	/** Minimum ticks between draws. */
	private static final int CADENCE = 30;

	/** How far the player may be from the anchor and still draw. */
	private static final double PLANT_RADIUS = 1.6;

	private static final double DAMAGE = 5.0;

	private static final double SWING = -3.1;

	/** Item tag holding the anchor position and the time of the last draw. */
	private static final String TAG = "inkwright:pike";
	private static final String ANCHOR = "anchor";
	private static final String DREW_AT = "drewAt";

	/** Effect slot used by the pike's effects. */
	public static final String LOOK = "weapon_fallow_pike";

	/**
	 * Shockwave radii for planting and drawing, and how long each effect
	 * lasts in ticks.
	 */
	public static final double PLANT_MARK = 0.45;
	public static final double DRAW_MARK = 1.8;
	public static final int PLANT_LIFE = 24;
	public static final int DRAW_LIFE = 36;

	/** Radius and lifetime of the fallow decal a draw leaves on the ground. */
	public static final double FALLOW_MARK = 1.6;
	public static final int FALLOW_TICKS = 400;

	/** Colour of the pike's effects. */
	private static final int COLOUR = 0xFFB9A46E;
	public FallowPikeItem(final Properties properties) {
		super(properties);
	}

	/**
	 * Every path returns true, whatever happens to the anchor or the draw. Attackers that are not
	 * server players get no other effect.
	 */
	@Override
	public boolean m_7579_(final ItemStack stack, final LivingEntity target, final LivingEntity attacker) {
		if (attacker.m_9236_().f_46443_ || !(attacker instanceof ServerPlayer player)) return true;
		if (!(player.m_9236_() instanceof ServerLevel level)) return true;

		// Only initiated players can use it.
		if (!initiated(player)) {
			player.m_5661_(Component.m_237115_("message.inkwright.fallow_pike.dead")
					.m_130940_(ChatFormatting.DARK_GRAY), true);
			return true;
		}

		// The anchor and the time of the last draw are read and written through this tag only.
		final CompoundTag tag = stack.m_41698_(TAG);
		final Vec3 anchor = readAnchor(tag);
		final Vec3 feet = player.m_20182_();

		// Swinging while airborne only moves the anchor.
		if (!player.m_20096_()) {
			// Planting also stamps DREW_AT, so the first draw from any new anchor waits a full
			// CADENCE. Airborne plants show no effect or message.
			plant(tag, feet, level.m_46467_());
			return true;
		}

		// No anchor yet, or too far from it: plant a new one here.
		if (anchor == null || anchor.m_82557_(feet) > PLANT_RADIUS * PLANT_RADIUS) {
			plant(tag, feet, level.m_46467_());
			final Vec3 shaft = buttOf(player);
			final int vigil = Sfx.standingKey(player.m_20148_(), level.m_46467_());
			try (var as = Sfx.as("weapon_fallow_pike", vigil, PLANT_LIFE)) {
				Sfx.shockwave(level, shaft, Sfx.UP, PLANT_MARK, COLOUR);
			}
			player.m_5661_(Component.m_237115_("message.inkwright.fallow_pike.planted")
					.m_130940_(ChatFormatting.DARK_GRAY), true);
			return true;
		}

		// DREW_AT is always present here, because plant writes it together with the anchor.
		// CADENCE is 30 ticks, 1.5 seconds at 20 ticks per second.
		if (level.m_46467_() - tag.m_128454_(DREW_AT) < CADENCE) return true;

		// No drawing where the Waking Field law holds.
		final BlockPos under = player.m_20183_();
		if (WorkEvents.holdsAt(level, Law.WAKING_FIELD, under)) {
			player.m_5661_(Component.m_237115_("message.inkwright.fallow_pike.held")
					.m_130940_(ChatFormatting.DARK_GRAY), true);
			// Refusals stamp DREW_AT too, so each refusal message repeats at most once per
			// CADENCE.
			tag.m_128356_(DREW_AT, level.m_46467_());
			return true;
		}

		final Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
		if (weft == null) return true;
		final float room = weft.max() - weft.current();
		// This is checked before tryDraw so that a full pool takes nothing from the chunk.
		if (room <= 0) {
			player.m_5661_(Component.m_237115_("message.inkwright.fallow_pike.full")
					.m_130940_(ChatFormatting.DARK_GRAY), true);
			tag.m_128356_(DREW_AT, level.m_46467_());
			return true;
		}

		// The chunk is charged the full TAKE even when the player receives less below.
		if (!ChunkWeftCapability.tryDraw(level, under, TAKE)) {
			player.m_5661_(Component.m_237115_("message.inkwright.fallow_pike.thin")
					.m_130940_(ChatFormatting.DARK_GRAY), true);
			tag.m_128356_(DREW_AT, level.m_46467_());
			return true;
		}

		// The player gets the yielded share of the draw, capped by the free
		// room in the pool.
		final float paid = Math.min(TAKE * YIELD, room);
		// paid never exceeds room, so the new value never passes max.
		weft.set(weft.current() + paid, weft.max());
		InkwrightNetwork.syncTo(player, weft);
		tag.m_128356_(DREW_AT, level.m_46467_());

		// Burst at the pike's butt, and an arc from there up to the grip.
		final Vec3 field = buttOf(player);
		final int vigil = Sfx.standingKey(player.m_20148_(), level.m_46467_());
		try (var as = Sfx.as("weapon_fallow_pike", vigil, DRAW_LIFE)) {
			Sfx.shockwave(level, field, Sfx.UP, DRAW_MARK, COLOUR);
			Sfx.arc(level, field, gripOf(player), COLOUR);
		}
		// Leave a fallow decal on the ground.
		try (var as = Sfx.as(LOOK)) {
			Sfx.decal(level, field, Sfx.UP, FALLOW_MARK, Ground.FALLOW, COLOUR, FALLOW_TICKS);
		}

		level.m_5594_(null, under, SoundEvents.f_144206_, SoundSource.PLAYERS, 0.7F, 0.7F);

		// The cast truncates, so 12.1 shows as 12.
		player.m_5661_(Component.m_237110_("message.inkwright.fallow_pike.drawn", (int) paid)
				.m_130940_(ChatFormatting.GOLD), true);
		return true;
	}

	/**
	 * Where the pike's butt meets the ground: at the player's feet, a little
	 * ahead in the direction he faces.
	 */
	private static Vec3 buttOf(final Player player) {
		Vec3 look = player.m_20154_();
		Vec3 level = new Vec3(look.f_82479_, 0, look.f_82481_);
		// Looking straight up or down leaves almost no horizontal part; falling back to +X keeps
		// normalising from dividing by zero.
		if (level.m_82556_() < 1.0E-6) level = new Vec3(1, 0, 0);
		// The result is 0.55 blocks ahead of the feet, at foot height.
		return player.m_20182_().m_82549_(level.m_82541_().m_82490_(0.55));
	}

	/**
	 * Roughly where the player's hand holds the pike: in front of and below
	 * the eyes, off to the right.
	 */
	private static Vec3 gripOf(final Player player) {
		Vec3 look = player.m_20154_().m_82541_();
		// This is the horizontal perpendicular of the look, (-z, 0, x), with the same fallback
		// when looking straight up or down.
		Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
		if (right.m_82556_() < 1.0E-6) right = new Vec3(1, 0, 0);
		return player.m_146892_()
				.m_82549_(look.m_82490_(0.45))
				.m_82549_(right.m_82541_().m_82490_(0.30))
				.m_82492_(0.0, 0.45, 0.0);
	}

	/** Stores the anchor position and resets the draw time. */
	private static void plant(final CompoundTag tag, final Vec3 at, final long now) {
		tag.m_128347_(ANCHOR + "X", at.f_82479_);
		tag.m_128347_(ANCHOR + "Y", at.f_82480_);
		tag.m_128347_(ANCHOR + "Z", at.f_82481_);
		tag.m_128356_(DREW_AT, now);
	}

	@Nullable
	private static Vec3 readAnchor(final CompoundTag tag) {
		// Only the X key decides whether an anchor exists; plant always writes all three.
		if (!tag.m_128441_(ANCHOR + "X")) return null;
		return new Vec3(tag.m_128459_(ANCHOR + "X"), tag.m_128459_(ANCHOR + "Y"), tag.m_128459_(ANCHOR + "Z"));
	}

	private static boolean initiated(final Player player) {
		return player.getCapability(Initiation.INITIATION).map(Initiation::isInitiated).orElse(false);
	}

	@Override
	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(final EquipmentSlot slot, final ItemStack stack) {
		if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);

		return ImmutableMultimap.<Attribute, AttributeModifier>builder()
				.put(Attributes.f_22281_,
						new AttributeModifier(f_41374_, "Fallow pike",
								DAMAGE, AttributeModifier.Operation.ADDITION))
				.put(Attributes.f_22283_,
						new AttributeModifier(f_41375_, "Fallow pike",
								SWING, AttributeModifier.Operation.ADDITION))
				.build();
	}

	@Override
	public void m_7373_(final ItemStack stack, final @Nullable Level level, final List<Component> tip,
			final TooltipFlag flag) {
		// The tooltip shows the full yield, 12, which a nearly full pool may not receive.
		tip.add(Component.m_237110_("tooltip.inkwright.fallow_pike.trade", (int) (TAKE * YIELD))
				.m_130940_(ChatFormatting.GOLD));
		tip.add(Component.m_237115_("tooltip.inkwright.fallow_pike.fails").m_130940_(ChatFormatting.DARK_GRAY));
	}

	@Override
	public boolean shouldCauseReequipAnimation(final ItemStack from, final ItemStack to, final boolean slot) {
		return slot || from.m_41720_() != to.m_41720_();
	}

}
