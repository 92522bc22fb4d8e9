package dev.evrevik.inkwright.common.item.arms;

import dev.evrevik.inkwright.client.render.item.ConjuredArmsClient;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/// The Hurlfang: a chain that leaves the wright's hand, bites everything along one
/// line, and comes home — out to where you aimed and back — before it will throw again.
///
/// Each throw costs [#COST] weft. If the chain is in neither hand mid-flight
/// ([#m_6883_]) it is lost, and the cost stands.
///
/// State lives on the ITEM: `thrownAt` (0 ⇒ at hand), `leg` (outbound ticks),
/// `origin`/`mark` (the captured line), `struck` (bodies already bitten this leg),
/// `readyAt` (earliest tick for the next throw).
///
/// The flight is a FUNCTION of (origin, mark, hand, leg, t) — [#flight] — so the
/// client can draw the same curve the server cuts.
public class HurlfangItem extends Item {

  /// Weft per throw.
  public static final float COST = 8f;

  /// Damage per bite.
  public static final float DAMAGE = 8f;

  /// Blocks per tick out and back — fast enough to read as a snap.
  public static final double SPEED = 1.15;

  /// Leg-tick clamps: a point-blank throw still has a beat; across a hall has a bound.
  private static final int LEG_MIN = 5, LEG_MAX = 34;

  /// Ticks before another throw is permitted.
  public static final int RECOVER = 4;

  /// Longest throw the hand can adjudicate.
  private static final double REACH = 34;

  /// How far outboard of each point along the chain still counts as a struck body.
  private static final double CUT = 0.85;

  /// Length of the slash drawn at the throw.
  public static final float BLADE_LENGTH = 2.0f;

  /// Degrees of roll per tick — the chain spinning as it flies.
  private static final float TUMBLE = 26f;

  /// Colour of the chain's effects.
  public static final int TINT = 0xFF9EDBFF;

  /// The look-id the effects are tagged with.
  public static final String LOOK = "arm_hurlfang";

  /// Sizes of the effects at each moment of the flight.
  public static final double THROW_MARK = 2.0, TURN_MARK = 1.7, CUT_MARK = 1.6,
      CATCH_MARK = 0.4, LOST_MARK = 0.5;

  // NBT keys.
  private static final String TAG = "inkwright:hurlfang";
  private static final String THROWN_AT = "thrownAt";
  private static final String LEG = "leg";
  private static final String ORIGIN = "origin";
  private static final String MARK = "mark";
  private static final String STRUCK = "struck";
  private static final String READY_AT = "readyAt";

  public HurlfangItem(final Properties properties) {
    super(properties);
  }

  /// The flight curve: where the chain is at flight-time `t`.
  ///
  /// Through origin→mark over `leg` ticks (ease-out: the snap is fast and bites as it
  /// arrives), then mark→hand over `leg` ticks (ease-in: it accelerates coming home,
  /// no dwell at the far pole). Shared by the server's hitbox and the client's render,
  /// so the eye and the blade agree on where the chain is.
  public static Vec3 flight(final Vec3 origin, final Vec3 mark, final Vec3 hand,
                            final int leg, final float t) {
    // A non-positive leg would divide by zero below, so the chain simply sits at the hand.
    if (leg <= 0)
      return hand;
    if (t <= leg) {
      // Outbound eases out as 1-(1-s)^2. Halfway through a 10-tick leg, s = 0.5 and the chain has
      // covered 0.75 of the line.
      final float s = Mth.m_14036_(t / leg, 0f, 1f);
      return origin.m_165921_(mark, 1f - (1f - s) * (1f - s));
    }
    // Homeward eases in as s^2. Halfway home it has covered only 0.25, and past 2*leg it is
    // clamped onto the hand.
    final float s = Mth.m_14036_((t - leg) / leg, 0f, 1f);
    return mark.m_165921_(hand, s * s);
  }

  /// Total flight length in ticks.
  public static int span(final int leg) {
    return leg * 2;
  }

  /// Degrees the chain has rolled at flight-time `t`.
  public static float tumble(final float t) {
    return t * TUMBLE;
  }

  /// Where the given hand sits in world space — ahead of the eye, a little low, and on
  /// that hand's side. The throw leaves from here and the chain returns to it.
  public static Vec3 hand(final Player wright, final InteractionHand which,
                          final float partial) {
    final Vec3 look = wright.m_20252_(partial).m_82541_();
    // Side axis is look × up. Looking straight up or down makes this near zero, so a fixed axis
    // stands in rather than normalising a zero vector.
    Vec3 side = look.m_82537_(new Vec3(0, 1, 0));
    if (side.m_82556_() < 1e-6)
      side = new Vec3(1, 0, 0);
    side = side.m_82541_();
    // The right side is the main hand of a right-handed player, or the off hand of a left-handed
    // one.
    final boolean right = (which == InteractionHand.MAIN_HAND) == (wright.m_5737_() == HumanoidArm.RIGHT);
    return wright.m_20299_(partial).m_82549_(look.m_82490_(0.45)).m_82549_(side.m_82490_(right ? 0.34 : -0.34))
        .m_82492_(0, 0.32, 0);
  }

  // ─── state ────────────────────────────────────────────────────────────────────

  /// The chain is away.
  public static boolean loose(final ItemStack stack, final long now) {
    final CompoundTag t = stack.m_41737_(TAG);
    if (t == null)
      return false;
    final long th = t.m_128454_(THROWN_AT);
    // Away only from the throw tick until thrownAt + 2*leg; a thrownAt of 0 always reads as at
    // hand.
    return th > 0 && now < th + span(t.m_128451_(LEG));
  }

  /// Flight-age at `now + partial`, or -1 at hand.
  public static float age(final ItemStack stack, final long now, final float partial) {
    final CompoundTag t = stack.m_41737_(TAG);
    if (t == null)
      return -1;
    final long th = t.m_128454_(THROWN_AT);
    // A thrownAt later than now also reads as at hand.
    return (th <= 0 || now < th) ? -1 : now - th + partial;
  }

  public static int leg(final ItemStack stack) {
    final CompoundTag t = stack.m_41737_(TAG);
    return t == null ? 0 : t.m_128451_(LEG);
  }

  @Nullable
  public static Vec3 origin(final ItemStack stack) {
    return read(stack.m_41737_(TAG), ORIGIN);
  }

  @Nullable
  public static Vec3 mark(final ItemStack stack) {
    return read(stack.m_41737_(TAG), MARK);
  }

  // ─── throw ────────────────────────────────────────────────────────────────────

  @Override
  public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player,
                                                     final InteractionHand which) {
    final ItemStack held = player.m_21120_(which);
    if (level.f_46443_)
      return InteractionResultHolder.m_19096_(held);
    final long now = level.m_46467_();
    if (loose(held, now))
      return InteractionResultHolder.m_19100_(held);
    // This creates the tag if absent, so every throw path past here writes to the stack.
    final CompoundTag t = held.m_41698_(TAG);
    // Readiness is checked before initiation and weft, so a throw refused by cooldown costs
    // nothing.
    if (now < t.m_128454_(READY_AT))
      return InteractionResultHolder.m_19100_(held);

    // Only the initiated can throw it, and only with the weft to pay for it.
    if (!Initiation.isInitiated(player)) {
      player.m_5661_(Component.m_237115_("message.inkwright.hurlfang.dead").m_130940_(ChatFormatting.DARK_GRAY),
          true);
      return InteractionResultHolder.m_19100_(held);
    }
    final Weft w = player.getCapability(WeftCapability.WEFT).orElse(null);
    if (w == null)
      return InteractionResultHolder.m_19100_(held);
    if (!w.isInfinite() && !w.canAfford(COST)) {
      player.m_5661_(Component.m_237115_("message.inkwright.hurlfang.dry").m_130940_(ChatFormatting.DARK_AQUA),
          true);
      level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
          SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6f, 1.4f);
      return InteractionResultHolder.m_19100_(held);
    }
    // Weft is paid before the line is captured, and no later step refunds it.
    if (!w.isInfinite())
      w.spend(COST);

    // Capture the line: from the throwing hand to the block ahead (or full reach into
    // the sky), measured so the leg scales with the range.
    final Vec3 hand = hand(player, which, 1f);
    final Vec3 mark = target(player);
    // Leg is distance over SPEED, rounded and clamped. A 10-block line gives 8.7, so 9 ticks and
    // an 18-tick flight. A 2-block line gives 2, raised to 5. Full reach gives 30, under LEG_MAX.
    final int leg = Mth.m_14045_((int) Math.round(hand.m_82554_(mark) / SPEED), LEG_MIN, LEG_MAX);
    t.m_128356_(THROWN_AT, now);
    t.m_128405_(LEG, leg);
    put(t, ORIGIN, hand);
    put(t, MARK, mark);
    // Each throw starts with an empty struck set.
    t.m_128385_(STRUCK, new int[0]);

    if (level instanceof ServerLevel sl) {
      final Vec3 aim = mark.m_82546_(hand);
      try (final Sfx.As as = Sfx.as(LOOK)) {
        // An eye on the block face gives a zero aim, so the look direction stands in.
        Sfx.slash(sl, hand, aim.m_82556_() < 1e-6 ? player.m_20252_(1f) : aim, 0f, BLADE_LENGTH, TINT);
      }
    }
    level.m_6263_(null, hand.f_82479_, hand.f_82480_, hand.f_82481_, SoundEvents.f_12517_,
        SoundSource.PLAYERS, 0.7f, 1.7f);
    return InteractionResultHolder.m_19096_(held);
  }

  /// Where the line is spent: the first solid block the eye meets within reach, else
  /// full reach along the look.
  private static Vec3 target(final Player wright) {
    final Vec3 eye = wright.m_20299_(1f);
    final Vec3 far = eye.m_82549_(wright.m_20252_(1f).m_82541_().m_82490_(REACH));
    final HitResult hit = wright.m_9236_().m_45547_(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, wright));
    return hit.m_6662_() == HitResult.Type.MISS ? far : hit.m_82450_();
  }

  // ─── flight ───────────────────────────────────────────────────────────────────

  /// Drives the flight on the server each tick while the chain is away. The chain must
  /// stay in one of the holder's hands; otherwise it is lost.
  @Override
  public void m_6883_(final ItemStack stack, final Level level, final Entity holder, final int slot,
                      final boolean selected) {
    if (level.f_46443_ || !(level instanceof ServerLevel sl) || !(holder instanceof Player player))
      return;
    final CompoundTag t = stack.m_41737_(TAG);
    if (t == null)
      return;
    final long th = t.m_128454_(THROWN_AT);
    if (th <= 0)
      return;

    // In neither hand: the chain is lost, and the spent weft stays spent.
    final InteractionHand which = player.m_21205_() == stack ? InteractionHand.MAIN_HAND
        : player.m_21206_() == stack ? InteractionHand.OFF_HAND : null;
    if (which == null) {
      // A lost chain still waits RECOVER ticks before the next throw.
      t.m_128356_(THROWN_AT, 0);
      t.m_128356_(READY_AT, level.m_46467_() + RECOVER);
      player.m_5661_(Component.m_237115_("message.inkwright.hurlfang.lost").m_130940_(ChatFormatting.DARK_GRAY),
          true);
      try (final Sfx.As as = Sfx.as(LOOK)) {
        Sfx.smoke(sl, player.m_146892_(), LOST_MARK, TINT, 16);
      }
      sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
          SoundEvents.f_144242_, SoundSource.PLAYERS, 0.7f, 0.7f);
      return;
    }

    final long now = level.m_46467_();
    final int leg = t.m_128451_(LEG);
    final int span = span(leg);
    final float ta = (float) (now - th);
    final Vec3 origin = read(t, ORIGIN);
    final Vec3 mark = read(t, MARK);
    // Unreadable state ends the flight without a cooldown or effects.
    if (origin == null || mark == null || leg <= 0) {
      t.m_128356_(THROWN_AT, 0);
      return;
    }

    // The return leg follows the hand as it moves.
    final Vec3 hand = hand(player, which, 1f);
    final Vec3 pos = flight(origin, mark, hand, leg, ta);
    // On the throw tick prev equals pos; the segment is a point, and the inflated box still bites
    // around it.
    final Vec3 prev = flight(origin, mark, hand, leg, Math.max(0f, ta - 1f));

    // At the turn, clear the struck set so the return leg can bite again.
    if (ta >= leg && ta - 1f < leg) {
      t.m_128385_(STRUCK, new int[0]);
      final Vec3 turning = pos.m_82546_(prev);
      try (final Sfx.As as = Sfx.as(LOOK)) {
        // A near-zero turning vector has no direction to normalise; the wright's facing stands in.
        Sfx.slash(sl, mark, turning.m_82556_() < 1e-4 ? player.m_20154_() : turning.m_82541_(), 0f, TURN_MARK, TINT);
      }
      sl.m_6263_(null, mark.f_82479_, mark.f_82480_, mark.f_82481_, SoundEvents.f_144243_,
          SoundSource.PLAYERS, 0.6f, 1.2f);
    }
    try (final Sfx.As as = Sfx.as(LOOK)) {
      // Cut runs before the end check, so the catching tick still bites.
      cut(sl, player, t, prev, pos);
    }

    if (ta >= span) {
      t.m_128356_(THROWN_AT, 0);
      t.m_128356_(READY_AT, now + RECOVER);
      try (final Sfx.As as = Sfx.as(LOOK)) {
        Sfx.smoke(sl, hand, 0.4, TINT, 14);
      }
      sl.m_6263_(null, hand.f_82479_, hand.f_82480_, hand.f_82481_, SoundEvents.f_12516_,
          SoundSource.PLAYERS, 0.6f, 1.6f);
    }
  }

  /// Bite every living thing inside the box this tick's segment swept, and mark it
  /// struck so a body lingering in the box is wounded only once per leg.
  private static void cut(final ServerLevel level, final Player wright, final CompoundTag t,
                          final Vec3 prev, final Vec3 pos) {
    // The box is axis-aligned around the whole segment. A diagonal segment covers more than a
    // CUT-wide tube around the chain.
    final AABB swept = new AABB(prev, pos).m_82400_(CUT);
    final List<LivingEntity> bodies = level.m_6443_(LivingEntity.class, swept,
        b -> WeftShotEntity.huntable(b, wright));
    if (bodies.isEmpty())
      return;
    // Struck holds entity ids for the current leg and is only ever appended to until the turn or
    // the next throw.
    final int[] prior = t.m_128465_(STRUCK);
    final List<Integer> struck = new ArrayList<>(prior.length + bodies.size());
    for (final int id : prior)
      struck.add(id);
    boolean bit = false;
    for (final LivingEntity body : bodies) {
      if (struck.contains(body.m_19879_()))
        continue;
      struck.add(body.m_19879_());
      // Zero the hurt cooldown so each bite lands.
      body.f_19802_ = 0;
      body.m_6469_(level.m_269111_().m_269104_(wright, wright), DAMAGE);
      Sfx.slash(level, body.m_20182_().m_82520_(0, body.m_20206_() * 0.5, 0), pos.m_82546_(prev),
          0f, CUT_MARK, TINT);
      bit = true;
    }
    // The tag is rewritten only when someone new was bitten.
    if (!bit)
      return;
    final int[] packed = new int[struck.size()];
    for (int i = 0; i < packed.length; i++)
      packed[i] = struck.get(i);
    t.m_128385_(STRUCK, packed);
    level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_144245_,
        SoundSource.PLAYERS, 0.6f, 1.4f);
  }

  // ─── persistence ──────────────────────────────────────────────────────────────

  private static void put(final CompoundTag tag, final String key, final Vec3 v) {
    // A vector is stored as three doubles under key+"X", key+"Y", key+"Z".
    tag.m_128347_(key + "X", v.f_82479_);
    tag.m_128347_(key + "Y", v.f_82480_);
    tag.m_128347_(key + "Z", v.f_82481_);
  }

  @Nullable
  private static Vec3 read(@Nullable final CompoundTag tag, final String key) {
    // Only the X key is checked; its presence stands for all three.
    if (tag == null || !tag.m_128441_(key + "X"))
      return null;
    return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
  }

  // ─── presentation ─────────────────────────────────────────────────────────────

  @Override
  public void m_7373_(final ItemStack stack, @Nullable final Level level, final List<Component> out,
                      final TooltipFlag flag) {
    // With no level, as on some tooltip paths, the chain always reads as dormant.
    final boolean armed = level != null && loose(stack, level.m_46467_());
    out.add(Component.m_237115_(armed ? "tooltip.inkwright.hurlfang.armed"
        : "tooltip.inkwright.hurlfang.dormant").m_130940_(ChatFormatting.AQUA));
    out.add(Component.m_237110_("tooltip.inkwright.hurlfang.cost", (int) COST)
        .m_130940_(ChatFormatting.DARK_AQUA));
    out.add(Component.m_237115_("tooltip.inkwright.hurlfang.trade").m_130940_(ChatFormatting.DARK_GRAY));
  }

  @Override
  public boolean shouldCauseReequipAnimation(final ItemStack from, final ItemStack to,
                                             final boolean slotChanged) {
    // The tag changes every tick in flight; replaying the equip animation only on slot or item
    // change keeps the arm from bobbing.
    return slotChanged || from.m_41720_() != to.m_41720_();
  }

  @Override
  public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
    // The client class is reached only on the client side, so a dedicated server never loads it.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ConjuredArmsClient.attachHurlfang(consumer));
  }
}
