package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.client.render.item.InstrumentClient;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.entity.WeftBulletEntity;
import dev.evrevik.inkwright.common.glyph.Bearing;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * Quickdraw — spends the wright's weft to fire a {@link WeftBulletEntity} from the hand, a few ticks after
 * the click, and traces a small short-lived magic circle at the muzzle. Only an initiate can use it; with
 * a Quickdraw in both hands the cooldown is shorter.
 */
public class QuickdrawItem extends Item {
	/**
	 * The tooltip shows this as a whole number, 6.
	 */
	public static final float COST = 6.0F;
	/** Ticks between shots with a single Quickdraw. */
	public static final int COOLDOWN = 8;
	/** Shorter cooldown when both hands hold a Quickdraw. */
	public static final int STAGGER = 4;
	/** Ticks between the click and the round leaving. */
	public static final int STAGING = 3;

	/** Key of the stack's tag holding the pending shot and its timing. */
	private static final String TAG = "inkwright:quickdraw";
	private static final String PENDING = "pending";
	private static final String ORIGIN = "origin";
	private static final String AIM = "aim";
	/** Game time of the shot and of when this stack may fire again. */
	private static final String FIRED_AT = "firedAt";
	private static final String READY_AT = "readyAt";

	/** Muzzle forward offset from the eye along the aim. */
	private static final double MUZZLE = 0.62;
	/** Muzzle drop below the eye — roughly hand height. */
	private static final double MUZZLE_DROP = 0.28;
	/** Lateral muzzle offset toward the side of the firing hand. */
	private static final double MUZZLE_SIDE = 0.32;
	/** Size and lifetime of the muzzle circle. */
	private static final float CIRCLE_SCALE = 0.42F;
	private static final int CIRCLE_LIFE = 11;

	public QuickdrawItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack held = player.m_21120_(hand);
		if (level.f_46443_) return InteractionResultHolder.m_19098_(held);
		// The item cooldown is shared by both hands. Stack readiness is checked separately, so
		// when paired the pair alternates every 4 ticks while each stack still waits 8.
		if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(held);
		if (!ready(held, level)) return InteractionResultHolder.m_19100_(held);

		if (!initiated(player)) {
			player.m_5661_(Component.m_237115_("message.inkwright.quickdraw.dead").m_130940_(ChatFormatting.DARK_GRAY), true);
			return InteractionResultHolder.m_19100_(held);
		}

		Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
		if (weft == null) return InteractionResultHolder.m_19100_(held);
		// Infinite weft skips both the affordability check and the spend.
		if (!weft.isInfinite() && !weft.canAfford(COST)) {
			player.m_5661_(Component.m_237115_("message.inkwright.quickdraw.dry").m_130940_(ChatFormatting.DARK_AQUA), true);
			level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6F, 1.5F);
			// A dry click still starts the cooldown.
			player.m_36335_().m_41524_(this, COOLDOWN);
			return InteractionResultHolder.m_19100_(held);
		}

		// Weft is paid at the click, before the round actually leaves.
		if (!weft.isInfinite()) weft.spend(COST);

		Vec3 look = player.m_20154_().m_82541_();
		Vec3 muzzle = muzzle(player, look, hand);
		// The circle appears at the click, not when the round launches.
		if (level instanceof ServerLevel server) circle(server, player, muzzle, look);

		// The round itself leaves from the inventory tick once the pending countdown runs out.
		CompoundTag bucket = held.m_41698_(TAG);
		// Counted down once per inventory tick: 3 becomes 2, then 1, and the round leaves on the
		// third tick.
		bucket.m_128405_(PENDING, 3);
		bucket.m_128356_(FIRED_AT, level.m_46467_());
		// This is always the single cooldown, even when paired.
		bucket.m_128356_(READY_AT, level.m_46467_() + COOLDOWN);
		// Muzzle and aim are fixed at the click. The round flies from there even if the player
		// moves or turns during staging.
		putVec(bucket, ORIGIN, muzzle);
		putVec(bucket, AIM, look);

		boolean buddy = paired(player);
		player.m_36335_().m_41524_(this, buddy ? STAGGER : COOLDOWN);

		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_276532_, SoundSource.PLAYERS, 0.7F, 1.6F);
		return InteractionResultHolder.m_19096_(held);
	}

	/** Spawns a small, short-lived magic circle just below the muzzle and slightly behind it. */
	private static void circle(ServerLevel level, Player player, Vec3 muzzle, Vec3 look) {
		MagicCircleEntity sigil = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
		// Scale 0.42 puts the circle 0.21 below and 0.231 behind the muzzle.
		Vec3 at = muzzle.m_82492_(0.0, CIRCLE_SCALE * 0.5, 0.0)
				.m_82546_(look.m_82490_(CIRCLE_SCALE * 0.55));
		sigil.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
		sigil.setDiagram(new Diagram((Bearing) ModGlyphs.BEARING_BOLT.get(), (Verb) ModGlyphs.VERB_SEVER.get(), List.of()));
		sigil.setColorARGB(0xFF9EDBFF);
		sigil.setScale(CIRCLE_SCALE);
		sigil.setLifetime(CIRCLE_LIFE);
		sigil.setSpin(4.5F);
		level.m_7967_(sigil);
	}

	/** Muzzle point: ahead of the eye along the aim, dropped to hand height and offset to the firing hand's side. */
	private static Vec3 muzzle(Player player, Vec3 look, InteractionHand hand) {
		// Crossing the aim with up gives a horizontal axis to the player's right. It is zero when
		// looking straight up or down.
		Vec3 side = look.m_82537_(new Vec3(0, 1, 0));
		if (side.m_82556_() < 1.0E-6) side = new Vec3(1, 0, 0); // dead vertical: any lateral axis will do
		side = side.m_82541_();
		// True when the firing hand is on the right: main hand with a right main arm, or off hand
		// with a left one.
		boolean main = (hand == InteractionHand.MAIN_HAND) == (player.m_5737_() == HumanoidArm.RIGHT);
		return player.m_146892_().m_82549_(look.m_82490_(MUZZLE)).m_82549_(side.m_82490_(main ? MUZZLE_SIDE : -MUZZLE_SIDE))
				.m_82492_(0.0, MUZZLE_DROP, 0.0);
	}

	/** Counts the pending shot down and, when it runs out, launches the round from the stored muzzle along the stored aim. */
	@Override
	public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean held) {
		if (level.f_46443_ || !(holder instanceof Player player)) return;
		CompoundTag bucket = stack.m_41737_(TAG);
		// Without a pending shot, the inventory tick does nothing.
		if (bucket == null || !bucket.m_128441_(PENDING)) return;
		int wait = bucket.m_128451_(PENDING) - 1;
		if (wait > 0) { bucket.m_128405_(PENDING, wait); return; }
		// The pending mark is cleared before the round is built, so missing origin or aim drops
		// the shot instead of retrying.
		bucket.m_128473_(PENDING);
		if (!(level instanceof ServerLevel server)) return;
		Vec3 muzzle = read(bucket, ORIGIN), look = read(bucket, AIM);
		if (muzzle == null || look == null) return;

		// The round is owned by the player holding the stack when it launches.
		WeftBulletEntity round = new WeftBulletEntity(server, player);
		round.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
		round.fire(look);
		server.m_7967_(round);
		server.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, SoundEvents.f_12520_, SoundSource.PLAYERS, 0.55F, 2.0F);
	}

	/** Stores a vector as three doubles under {@code key + "X"/"Y"/"Z"}. */
	private static void putVec(CompoundTag bucket, String key, Vec3 at) {
		bucket.m_128347_(key + "X", at.f_82479_);
		bucket.m_128347_(key + "Y", at.f_82480_);
		bucket.m_128347_(key + "Z", at.f_82481_);
	}

	@Nullable
	private static Vec3 read(CompoundTag bucket, String key) {
		// Only the X key is checked. putVec always writes Y and Z with it.
		if (!bucket.m_128441_(key + "X")) return null;
		return new Vec3(bucket.m_128459_(key + "X"), bucket.m_128459_(key + "Y"), bucket.m_128459_(key + "Z"));
	}

	/** Game time of the last shot fired on this stack, or {@code Long.MIN_VALUE} if it has no quickdraw tag. */
	public static long firedAt(ItemStack stack) {
		CompoundTag bucket = stack.m_41737_(TAG);
		return bucket == null ? Long.MIN_VALUE : bucket.m_128454_(FIRED_AT);
	}

	private static boolean ready(ItemStack stack, Level level) {
		CompoundTag bucket = stack.m_41737_(TAG);
		// A stack with no tag is ready at once.
		return bucket == null || level.m_46467_() >= bucket.m_128454_(READY_AT);
	}

	/** Whether both hands hold a Quickdraw. */
	private static boolean paired(Player player) {
		// Both hands need a Quickdraw, not necessarily this stack.
		return player.m_21205_().m_41720_() instanceof QuickdrawItem
				&& player.m_21206_().m_41720_() instanceof QuickdrawItem;
	}

	private static boolean initiated(Player player) {
		// A player without the initiation capability counts as uninitiated.
		return player.getCapability(Initiation.INITIATION).map(initiation -> initiation.isInitiated()).orElse(false);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237110_("tooltip.inkwright.quickdraw.cost", (int) COST).m_130940_(ChatFormatting.AQUA));
		tooltip.add(Component.m_237115_("tooltip.inkwright.quickdraw.trade").m_130940_(ChatFormatting.DARK_GRAY));
	}

	/** Re-equip animation only on a slot or item change, not on tag updates. */
	@Override
	public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
		// The tag is rewritten on every shot and countdown tick. Comparing only slot and item
		// keeps those writes from replaying the equip animation.
		return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
	}

	/** Client-only renderer extension. */
	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		// The client class is only reached on the client, so a dedicated server never loads it.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
				InstrumentClient.attachQuickdraw(consumer));
	}
}
