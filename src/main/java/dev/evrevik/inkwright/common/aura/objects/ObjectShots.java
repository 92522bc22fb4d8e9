package dev.evrevik.inkwright.common.aura.objects;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraKind;
import dev.evrevik.inkwright.common.aura.AuraObjects;
import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.entity.AuraSpearEntity;
import dev.evrevik.inkwright.common.entity.ReinforcedStickEntity;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Shots loosed from coated weapons: marked in flight, hurting by the
 * coating that carries them, trailed while they fly, and recalled to
 * the wright on call.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class ObjectShots {

	private ObjectShots() {}

	// ─── The mark: which Shots are the craft's ────────────────────

	/** The persistent-data key a marked Shot carries. */
	public static final String MARK = "inkwright:aura_mark";
	/** The tag that names a Shot without reading it. */
	public static final String MARKED = "inkwright.aura_coat";

	private static final String OWNER = "Owner";
	private static final String CHARGE = "Charge";
	private static final String KIND = "Kind";
	private static final String TAUGHT = "Taught";

	/**
	 * Marks a Shot as owned by one wright at one coating strength, the
	 * charge clamped to 0–100.
	 */
	public static void mark(Entity shot, UUID owner, int charge, AuraKind kind) {
		CompoundTag tag = new CompoundTag();
		tag.m_128362_(OWNER, owner);
		// The charge is clamped here, so chargeOf never reads back a value outside 0–100 for a
		// Shot marked through this method.
		tag.m_128405_(CHARGE, Math.max(0, Math.min(100, charge)));
		tag.m_128359_(KIND, kind.name());
		shot.getPersistentData().m_128365_(MARK, tag);
		// isMarked checks only this tag, so a Shot that has the tag counts as marked even without
		// the persistent data.
		shot.m_20049_(MARKED);
	}

	/** Removes the mark and the tag that named it. */
	public static void unmark(Entity shot) {
		if (shot.m_20137_(MARKED)) {
			shot.getPersistentData().m_128473_(MARK);
		}
	}

	public static boolean isMarked(@Nullable Entity shot) {
		// The instanceof check also rejects null, so damage sources with no direct entity are
		// turned away here.
		return shot instanceof Projectile && shot.m_19880_().contains(MARKED);
	}

	/** The wright who parted with this Shot's coating, or null. */
	@Nullable
	public static UUID ownerOf(Entity shot) {
		CompoundTag tag = shot.getPersistentData().m_128469_(MARK);
		// A mark with no stored owner gives null rather than a made-up id.
		return tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
	}

	/** The charge the wright paid with, in whole percent. */
	public static int chargeOf(Entity shot) {
		return shot.getPersistentData().m_128469_(MARK).m_128451_(CHARGE);
	}

	@Nullable
	public static AuraKind kindOf(Entity shot) {
		String name = shot.getPersistentData().m_128469_(MARK).m_128461_(KIND);
		// A stored name that matches no constant gives null, and weightOf then adds nothing.
		for (AuraKind kind : AuraKind.values()) {
			if (kind.name().equals(name)) {
				return kind;
			}
		}
		return null;
	}

	// ─── The hurt: damage that rides the coating ──────────────────

	/** The weight a Shot of this kind adds at full charge. */
	public static float weightOf(@Nullable AuraKind kind) {
		if (kind == AuraKind.BOW) {
			return 3f;
		}
		if (kind == AuraKind.TRIDENT) {
			return 4f;
		}
		return 0f;
	}

	/**
	 * The hurt a marked Shot deals: the vanilla flight, plus the
	 * coating's weight by the charge the wright paid, amplified by the
	 * wright.
	 */
	public static float hitOf(float amount, @Nullable AuraKind kind, int charge, float amplification) {
		// With 6 vanilla damage, a BOW Shot at charge 50 and amplification 1: (6 + 3 × 0.5) × 1 =
		// 7.5. Charge is clamped again because callers may pass any int.
		float t = Math.max(0, Math.min(100, charge)) / 100f;
		return (amount + weightOf(kind) * t) * amplification;
	}

	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		// Entities loaded from disk are skipped, so reloading a chunk never marks a Shot again or
		// charges the coating a second time.
		if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		if (!(event.getEntity() instanceof AbstractArrow shot)) {
			return;
		}
		// Never marks a thrown stick, nor a Shot marked already.
		if (shot instanceof ReinforcedStickEntity || isMarked(shot)) {
			return;
		}
		// The mod's own projectiles are left alone.
		ResourceLocation mobId = BuiltInRegistries.f_256780_.m_7981_(shot.m_6095_());
		if (mobId != null && "inkwright".equals(mobId.m_135827_())) {
			return;
		}
		// Only Shots whose owner is a player are marked, because the mark needs a wright's id and
		// a held weapon.
		if (!(shot.m_19749_() instanceof Player owner)) {
			return;
		}
		// ─── A trident, at the throw ────────────────────────────────
		if (shot instanceof ThrownTrident trident) {
			loose(level, trident, owner);
			return;
		}
		// ─── An arrow (a bolt through the same door) ─────────────────
		ItemStack bow = bowOf(owner, shot);
		// Neither a drawn coated bow nor a charged coated crossbow is found, so the arrow flies
		// plain.
		if (bow == null) {
			return;
		}
		mark(shot, owner.m_20148_(), Aura.charge(bow), AuraKind.BOW);
		// A coated arrow pierces one more target.
		shot.m_36767_((byte) Math.min(Byte.MAX_VALUE, shot.m_36796_() + 1));
		// The pierce count is capped at Byte.MAX_VALUE before the byte cast, so it cannot wrap
		// negative. The charge was read above, before this spend, so the mark records the strength
		// the shot was paid from.
		AuraObjects.spend(owner, bow, 4);
		// The trail does not start yet; onTick starts it once the Shot has flown TRAIL_FROM_TICK
		// ticks.
		TO_TRAIL.add(shot);
	}

	/**
	 * The coated bow or loaded crossbow behind this Shot, or null when the
	 * Shot is more than three blocks from the owner's eyes or no coated
	 * weapon of the right sort is in use: a drawn bow counts only for
	 * arrows not shot from a crossbow, a charged crossbow in either hand
	 * only for crossbow Shots.
	 */
	@Nullable
	public static ItemStack bowOf(Player owner, AbstractArrow shot) {
		// This compares squared distance: 9 is 3², so a Shot more than three blocks from the eyes
		// is not traced to the held weapon.
		if (shot.m_20182_().m_82557_(owner.m_146892_()) > 9d) {
			return null;
		}
		ItemStack using = owner.m_21211_();
		// While an item is in use, only that item is considered, and only for Shots that are not
		// crossbow Shots.
		if (!using.m_41619_()) {
			return !shot.m_36795_() && AuraKind.of(using) == AuraKind.BOW && Aura.isCoated(using)
				? using : null;
		}
		// When nothing is in use, only crossbow Shots go on to the hand search.
		if (!shot.m_36795_()) {
			return null;
		}
		ItemStack firing = ItemStack.f_41583_;
		// The main hand is checked first, so a charged crossbow in each hand resolves to the
		// main-hand one.
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack held = owner.m_21120_(hand);
			if (held.m_41720_() instanceof CrossbowItem && CrossbowItem.m_40932_(held)) {
				firing = held;
				break;
			}
		}
		return AuraKind.of(firing) == AuraKind.BOW && Aura.isCoated(firing)
			? firing : null;
	}

	// ─── The trident, at the throw ────────────────────────────────

	/**
	 * The item a thrown trident came from, or empty when
	 * {@link #TRIDENT_ITEM} cannot be reached or holds no stack.
	 */
	public static ItemStack tridentItem(ThrownTrident trident) {
		if (TRIDENT_ITEM == null) {
			return ItemStack.f_41583_;
		}
		try {
			Object item = TRIDENT_ITEM.get(trident);
			return item instanceof ItemStack stack ? stack : ItemStack.f_41583_;
		} catch (IllegalAccessException bad) {
			return ItemStack.f_41583_;
		}
	}

	/**
	 * Marks a thrown trident whose item is coated. Spending the throw's
	 * Pour from the coating may instead report it spent, and then the
	 * trident flies unmarked.
	 */
	private static void loose(ServerLevel level, ThrownTrident trident, Player owner) {
		ItemStack item = tridentItem(trident);
		if (item.m_41619_() || AuraKind.of(item) != AuraKind.TRIDENT || !Aura.isCoated(item)) {
			return;
		}
		if (Aura.spend(item, 12)) {
			Sfx.vfx(level, "aura_spent", trident.m_20182_(), trident.m_20184_(), 1f);
			return;
		}
		// The charge is read after the spend of 12, so a trident records its strength after paying
		// for the throw.
		mark(trident, owner.m_20148_(), Aura.charge(item), AuraKind.TRIDENT);
		TO_TRAIL.add(trident);
	}

	/** The hurt for a marked Shot at a whole entity: vanilla's, plus
	 * what the coating carries. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onHurt(LivingHurtEvent event) {
		Entity direct = event.getSource().m_7640_();
		// Runs on the server only. At HIGH priority, normal-priority listeners see the raised
		// amount.
		if (!isMarked(direct) || direct.m_9236_().f_46443_) {
			return;
		}
		AuraKind kind = kindOf(direct);
		Player owner = ownerPlayer(direct);
		event.setAmount(hitOf(event.getAmount(), kind, chargeOf(direct),
			AuraSelf.amplificationOf(owner)));
		if (owner != null) {
			CompoundTag tag = direct.getPersistentData().m_128469_(MARK);
			// TAUGHT lives inside the mark, so it stays with the arrow and an arrow that hits
			// several targets teaches once.
			if (kind == AuraKind.BOW && !tag.m_128471_(TAUGHT)) {
				// Taught once per arrow.
				tag.m_128379_(TAUGHT, true);
				AuraObjects.teachArrowHit(owner);
			} else if (kind == AuraKind.TRIDENT) {
				// Taught on every trident hit.
				AuraObjects.teachTridentHit(owner);
			}
		}
		if (direct.m_9236_() instanceof ServerLevel level) {
			Vec3 along = direct.m_20184_();
			// A squared speed below 1e-6 means under 0.001 blocks per tick, too short to aim by,
			// so the effect points from the Shot to the victim.
			if (along.m_82556_() < 1e-6) {
				along = event.getEntity().m_20182_().m_82546_(direct.m_20182_());
			}
			Sfx.vfx(level, "aura_strike", event.getEntity().m_20191_().m_82399_(), along, 1f);
		}
	}

	/**
	 * The wright the coating was parted with by: the Shot's own owner when
	 * it matches, else looked up on the server.
	 */
	@Nullable
	private static Player ownerPlayer(Entity shot) {
		UUID id = ownerOf(shot);
		if (id == null) {
			return null;
		}
		if (shot instanceof Projectile projectile
			&& projectile.m_19749_() instanceof Player owner && owner.m_20148_().equals(id)) {
			return owner;
		}
		if (shot.m_9236_() instanceof ServerLevel level) {
			Player there = level.m_46003_(id);
			// Falls back from this level to the server's whole player list, so a wright in another
			// dimension is still found.
			return there != null ? there : level.m_7654_().m_6846_().m_11259_(id);
		}
		return null;
	}

	// ─── The trail: the flight, drawn ────────────────────────────

	/** A marked Shot that strikes a block loses its trail. */
	@SubscribeEvent
	public static void onImpact(ProjectileImpactEvent event) {
		Projectile shot = event.getProjectile();
		// Entity hits are left to onHurt; only block hits end a trail.
		if (shot.m_9236_().f_46443_ || event.getRayTraceResult().m_6662_() != HitResult.Type.BLOCK) {
			return;
		}
		if (isMarked(shot)) {
			endTrail(shot);
		}
	}

	/** The trail effect for a kind of Shot. */
	private static String trailOf(@Nullable AuraKind kind) {
		return kind == AuraKind.TRIDENT ? "aura_trident_trail" : "aura_arrow_trail";
	}

	/** The effect handle of a Shot's trail. */
	public static int trailHandle(Entity shot) {
		return Sfx.handleFor(shot, "aura_trail");
	}

	/** Strips a Shot's trail and the ride that carries it. */
	private static void endTrail(Entity shot) {
		TO_TRAIL.remove(shot);
		// Only a Shot whose trail has started gets a kill effect; one still waiting in TO_TRAIL is
		// just dropped.
		AbstractArrow riding = TRAILED.remove(shot.m_20148_());
		if (riding != null && shot.m_9236_() instanceof ServerLevel level) {
			Sfx.vfxKill(level, shot.m_20182_(), trailOf(kindOf(shot)), trailHandle(shot));
		}
	}

	// ─── The recall: home to the wright's hand ────────────────────

	/**
	 * Recall steering, per tick: the base pull toward home, the extra
	 * pull per block of distance, and the share of velocity kept.
	 */
	private static final double RECALL_PULL = 0.16d;
	private static final double RECALL_GATHER = 0.014d;
	private static final double RECALL_KEEP = 0.90d;

	/** How close, in blocks, a Shot must close to its wright to land. */
	private static final double CATCH = 1.4d;

	private record Going(Player wright, AbstractArrow.Pickup pickup) {}

	/** The Shots a wright's call has turned home. */
	private static final Map<AbstractArrow, Going> RECALLING = new IdentityHashMap<>();

	/**
	 * Freshly marked Shots waiting {@link #TRAIL_FROM_TICK} ticks of
	 * flight before their trail starts.
	 */
	private static final List<AbstractArrow> TO_TRAIL = new ArrayList<>();
	/** Ticks a loosed Shot flies before the trail rides it. */
	public static final int TRAIL_FROM_TICK = 2;

	/** The Shots whose trail is riding them, by the Shot's id. */
	private static final Map<UUID, AbstractArrow> TRAILED = new HashMap<>();

	public static final double LOOSED_NEAR = 3d;

	/**
	 * Calls home every live marked Shot of this wright's within reach that
	 * is not already coming; returns how many answered.
	 */
	public static int recall(ServerLevel level, Player wright, double reach) {
		// The box reaches `reach` blocks from the wright's feet on every axis, a cube rather than
		// a sphere.
		AABB around = new AABB(wright.m_20182_(), wright.m_20182_()).m_82400_(reach);
		List<AbstractArrow> answered = level.m_6443_(AbstractArrow.class, around,
			candidate -> !(candidate instanceof ReinforcedStickEntity) && !(candidate instanceof AuraSpearEntity)
				&& candidate.m_6084_() && isMarked(candidate) && wright.m_20148_().equals(ownerOf(candidate))
				&& !RECALLING.containsKey(candidate));
		for (AbstractArrow shot : answered) {
			// The trail is ended before the turn, so no trail flies on a recalled Shot.
			endTrail(shot);
			Vec3 home = home(wright).m_82546_(shot.m_20182_());
			shot.m_36790_(true);
			// The first push home is RECALL_PULL, 0.16 blocks per tick; onTick then adds the
			// distance-scaled pull.
			shot.m_20256_(home.m_82541_().m_82490_(RECALL_PULL));
			shot.f_19812_ = true;
			// No pickup while flying home; the old rule is restored later.
			RECALLING.put(shot, new Going(wright, shot.f_36705_));
			shot.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
			Sfx.vfx(level, "aura_recall", shot.m_20182_(), home, 1f);
		}
		return answered.size();
	}

	public static boolean isRecalling(Entity shot) {
		return shot instanceof AbstractArrow arrow && RECALLING.containsKey(arrow);
	}

	/** The point on the wright a recalled Shot flies to. */
	private static Vec3 home(Player wright) {
		// 0.55 of the wright's height; for a height of 1.8 that is 0.99 blocks above the feet.
		return wright.m_20182_().m_82520_(0d, wright.m_20206_() * 0.55d, 0d);
	}

	/** The catch: the pickup item to the wright, and the Shot gone. */
	private static void deliver(AbstractArrow shot, Player wright, AbstractArrow.Pickup pickup) {
		// Only Shots that could have been picked up yield their item, so recall gives nothing a
		// pickup would not.
		if (pickup == AbstractArrow.Pickup.ALLOWED) {
			ItemStack item = pickupItem(shot);
			if (!item.m_41619_() && !wright.m_150109_().m_36054_(item)) {
				wright.m_36176_(item, false);
			}
		}
		wright.m_7938_(shot, 1);
		shot.m_9236_().m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
			SoundEvents.f_12019_, SoundSource.PLAYERS, 0.7f, 1.5f);
		shot.m_146870_();
	}

	/** The item this arrow yields when picked up, or empty when it cannot be reached. */
	public static ItemStack pickupItem(AbstractArrow shot) {
		if (PICKUP_ITEM == null) {
			return ItemStack.f_41583_;
		}
		try {
			Object item = PICKUP_ITEM.invoke(shot);
			return item instanceof ItemStack stack ? stack : ItemStack.f_41583_;
		} catch (ReflectiveOperationException bad) {
			return ItemStack.f_41583_;
		}
	}

	/**
	 * On each server tick: starts the trails that are due, forgets trails
	 * of removed Shots, then steers every recalled Shot home.
	 */
	@SubscribeEvent
	public static void onTick(TickEvent.ServerTickEvent event) {
		// Server tick events fire at both START and END; this keeps the work to once per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		if (!TO_TRAIL.isEmpty()) {
			Iterator<AbstractArrow> waiting = TO_TRAIL.iterator();
			while (waiting.hasNext()) {
				AbstractArrow shot = waiting.next();
				// Removed, unmarked, or client-side Shots leave the queue without a trail.
				if (shot.m_213877_() || !isMarked(shot) || !(shot.m_9236_() instanceof ServerLevel level)) {
					waiting.remove();
				} else if (shot.f_19797_ < TRAIL_FROM_TICK) {
					// Not yet flown long enough for a trail.
				} else {
					waiting.remove();
					// Aim the trail along the flight, or the facing when
					// the Shot is nearly still.
					Vec3 along = shot.m_20184_().m_82556_() > 1e-6d
						? shot.m_20184_() : shot.m_20154_();
					Sfx.vfxRide(level, shot, trailOf(kindOf(shot)),
						Vec3.f_82478_, along, 1f, trailHandle(shot));
					TRAILED.put(shot.m_20148_(), shot);
				}
			}
		}
		// Forget trails whose Shot is gone.
		if (!TRAILED.isEmpty()) {
			// A Shot removed without striking a block would otherwise stay in TRAILED.
			TRAILED.values().removeIf(Entity::m_213877_);
		}
		Iterator<Map.Entry<AbstractArrow, Going>> going = RECALLING.entrySet().iterator();
		while (going.hasNext()) {
			Map.Entry<AbstractArrow, Going> entry = going.next();
			AbstractArrow shot = entry.getKey();
			Going called = entry.getValue();
			Player wright = called.wright();
			// A removed Shot is dropped with no restore, since nothing is left to fly.
			if (shot.m_213877_()) {
				going.remove();
			} else if (wright.m_213877_() || !wright.m_6084_() || wright.m_9236_() != shot.m_9236_()) {
				// The wright is gone or elsewhere: the Shot falls back to
				// the world with its old pickup rule.
				shot.m_36790_(false);
				shot.f_36705_ = called.pickup();
				going.remove();
			} else {
				Vec3 home = home(wright).m_82546_(shot.m_20182_());
				double far = home.m_82553_();
				if (far < CATCH) {
					// The entry is dropped before deliver discards the Shot.
					going.remove();
					deliver(shot, wright, called.pickup());
				} else {
					shot.m_36790_(true);
					// Each tick the velocity becomes 0.90 × current + pull toward home. At 10
					// blocks the pull is 0.16 + 10 × 0.014 = 0.30.
					shot.m_20256_(shot.m_20184_().m_82490_(RECALL_KEEP).m_82549_(home.m_82541_()
						.m_82490_(RECALL_PULL + far * RECALL_GATHER)));
					shot.f_19812_ = true;
				}
			}
		}
	}

	/** Forgets all tracked Shots when the server stops. */
	@SubscribeEvent
	public static void onStopped(ServerStoppedEvent event) {
		forgetAll();
	}

	/** Releases recalled Shots back to normal flight and clears all tracking. */
	public static void forgetAll() {
		// The maps are static and outlive the server. Live Shots get their old pickup rule back
		// before the maps are cleared.
		RECALLING.forEach((shot, going) -> {
			if (!shot.m_213877_()) {
				shot.m_36790_(false);
				shot.f_36705_ = going.pickup();
			}
		});
		RECALLING.clear();
		TO_TRAIL.clear();
		TRAILED.clear();
	}

	// ─── The reflection doors ─────────────────────────────────────

	/**
	 * The thrown trident's item field, by SRG name. Null if it cannot be
	 * found; tridents then simply fly uncoated.
	 */
	@Nullable
	private static final Field TRIDENT_ITEM = field(ThrownTrident.class, "f_37555_");

	/** {@code AbstractArrow.m_7941_}: the item a live arrow would lie as
	 * on the ground. */
	@Nullable
	private static final Method PICKUP_ITEM = method(AbstractArrow.class, "m_7941_");

	@Nullable
	private static Field field(Class<?> owner, String srg) {
		try {
			// A failed lookup leaves the handle null; the reading methods then return an empty
			// stack instead of throwing.
			return ObfuscationReflectionHelper.findField(owner, srg);
		} catch (RuntimeException missing) {
			LogUtils.getLogger().warn("Inkwright: the Aura cannot reach {}.{}; coated"
				+ " tridents carry no coat", owner.getSimpleName(), srg);
			return null;
		}
	}

	@Nullable
	private static Method method(Class<?> owner, String srg) {
		try {
			return ObfuscationReflectionHelper.findMethod(owner, srg);
		} catch (RuntimeException missing) {
			LogUtils.getLogger().warn("Inkwright: the Aura cannot reach {}.{};"
				+ " recalled arrows come home empty", owner.getSimpleName(), srg);
			return null;
		}
	}
}
