package dev.evrevik.inkwright.common.item.weapon;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.particle.ToolMotes;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The bench dog: a clamp set on a living work by using it on the work. While the
 * tagged stack stays selected, the work is held still and the wright's weft drains
 * each tick. The clamp releases when the weft runs dry, the hold is spent, the work
 * is hurt, dies or moves out of range, or the dog is no longer selected; a release
 * puts the item on cooldown and refunds nothing.
 */
public class BenchDogItem extends Item {
    /** What setting the jaws costs. */
    public static final float SET = 10.0F;
    /** Held-still weft drained per tick. */
    public static final float HOLD = 0.35F;
    /** Ticks a clamp can hold before it is spent. */
    public static final int MAX_TICKS = 120;
    /** Cooldown ticks after a clamp drops. */
    public static final int COOLDOWN = 60;
    /** A work further than this from the wright cannot be held. */
    public static final double BREAK_RANGE = 8.0;

    /** Amplifier of the slowness that holds the work still (level VII). */
    private static final int STILL_AMPLIFIER = 6;
    /** Each tick refreshes the effect briefly; if the dog lapses it runs out on its own. */
    private static final int EFFECT_TICKS = 10;
    /** Shockwave colour of the clamp. */
    private static final int COLOUR = 0xFF9EDBFF;

    /**
     * All clamp state sits in one sub-tag, so release drops it in a single call. A WORK entry is
     * what marks a clamp as set.
     */
    private static final String TAG = "inkwright:bench_dog";
    private static final String WORK = "work";
    private static final String ANCHOR = "anchor";
    private static final String LEFT = "left";
    private static final String HEALTH = "health";
    private static final String SEEN = "seen";
    private static final String SET_AT = "setAt";

    public BenchDogItem(Properties properties) {
        super(properties);
    }

    /** Setting the clamp on a living work; only an initiated wright can set it. */
    @Override
    public InteractionResult m_6880_(ItemStack dog, Player player, LivingEntity target, InteractionHand hand) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return InteractionResult.PASS;
        // The cooldown from the last release blocks setting again straight away.
        if (player.m_36335_().m_41519_(this))
            return InteractionResult.FAIL;
        if (!initiated(player)) {
            player.m_5661_(Component.m_237115_("message.inkwright.bench_dog.dead")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return InteractionResult.FAIL;
        }
        // The wright itself and dead targets are refused before any weft is spent.
        if (target == player || !target.m_6084_())
            return InteractionResult.FAIL;
        // only the main hand sets the clamp
        if (hand != InteractionHand.MAIN_HAND) {
            player.m_5661_(Component.m_237115_("message.inkwright.bench_dog.offhand")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        if (held(dog) != null) {
            player.m_5661_(Component.m_237115_("message.inkwright.bench_dog.busy")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null)
            return InteractionResult.FAIL;
        // Weft is spent only after every check passes, so a refused set costs nothing.
        if (!weft.isInfinite() && !weft.canAfford(SET)) {
            player.m_5661_(Component.m_237110_("message.inkwright.bench_dog.dry", (int) SET)
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6F, 1.5F);
            return InteractionResult.FAIL;
        }
        if (!weft.isInfinite())
            weft.spend(SET);
        // SEEN and SET_AT both start at the current time, so the first inventory tick passes the
        // two-tick lapse test.
        CompoundTag tag = dog.m_41698_(TAG);
        tag.m_128362_(WORK, target.m_20148_());
        put(tag, ANCHOR, target.m_20182_());
        tag.m_128405_(LEFT, MAX_TICKS);
        // This is the health baseline. Any later drop below it counts as a strike.
        tag.m_128350_(HEALTH, target.m_21223_());
        tag.m_128356_(SEEN, level.m_46467_());
        tag.m_128356_(SET_AT, level.m_46467_());
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11745_, SoundSource.PLAYERS, 0.9F, 0.7F);
        if (level instanceof ServerLevel server) {
            ToolMotes.jaws(server, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0),
                    target.m_20205_(), target.m_20206_(), across(player, target));
            // The shockwave at setting lives 40 ticks. The refreshes during the hold live 14.
            dogs(server, target, target.m_20148_(), level.m_46467_(), 40);
        }
        return InteractionResult.CONSUME;
    }

    /** Shift + use: pull the dog off, empty. Plain use passes. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!player.m_6144_())
            return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        ItemStack dog = player.m_21120_(hand);
        if (level.f_46443_)
            return InteractionResultHolder.m_19098_(dog);
        if (held(dog) == null)
            return InteractionResultHolder.m_19100_(dog);
        // a clamp is not pulled in the same tick it was set
        CompoundTag tag = dog.m_41737_(TAG);
        // A shift-use in the same tick as the set, or earlier, reports success but leaves the
        // clamp on.
        if (tag != null && level.m_46467_() <= tag.m_128454_(SET_AT))
            return InteractionResultHolder.m_19096_(dog);
        release(dog, player, "message.inkwright.bench_dog.pulled");
        return InteractionResultHolder.m_19096_(dog);
    }

    /** Holds the work still one tick at a time while the tagged stack is selected. */
    @Override
    public void m_6883_(ItemStack dog, Level level, Entity holder, int slot, boolean selected) {
        if (level.f_46443_ || !(holder instanceof Player player) || !(level instanceof ServerLevel server))
            return;
        CompoundTag tag = dog.m_41737_(TAG);
        if (tag == null || !tag.m_128403_(WORK))
            return;
        // SEEN only moves on a successful hold tick. With SEEN 100 and now 103 the gap is 3, so
        // the hold lapses.
        long now = server.m_46467_();
        // the hold lapses once the dog is not selected or more than two ticks passed since the last refresh
        if (!selected || now - tag.m_128454_(SEEN) > 2) {
            release(dog, player, "message.inkwright.bench_dog.lapsed");
            return;
        }
        // The work is looked up by its stored id in this level only. A work that cannot be found
        // there counts as gone.
        Entity found = server.m_8791_(tag.m_128342_(WORK));
        if (!(found instanceof LivingEntity work) || !work.m_6084_()) {
            release(dog, player, "message.inkwright.bench_dog.gone");
            return;
        }
        // The squared distance is compared with 8 × 8 = 64, so no square root is needed.
        if (work.m_20280_(player) > BREAK_RANGE * BREAK_RANGE) {
            release(dog, player, "message.inkwright.bench_dog.gone");
            return;
        }
        float mark = tag.m_128457_(HEALTH);
        // The 0.001 margin lets health equal to the mark pass despite float storage.
        if (work.m_21223_() < mark - 0.001F) {
            // it was struck - the jaws slipped free
            release(dog, player, "message.inkwright.bench_dog.struck");
            return;
        }
        // Healing raises the mark. With mark 10, healed to 12 and then hit to 11, the clamp
        // releases.
        if (work.m_21223_() > mark)
            tag.m_128350_(HEALTH, work.m_21223_());
        // LEFT starts at MAX_TICKS, so 120 ticks are held and the 121st tick releases as spent.
        int left = tag.m_128451_(LEFT);
        if (left <= 0) {
            release(dog, player, "message.inkwright.bench_dog.spent");
            return;
        }
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        // && binds tighter than ||. A missing weft always releases, and a finite weft that cannot
        // pay HOLD releases too.
        if (weft == null || !weft.isInfinite() && !weft.canAfford(HOLD)) {
            release(dog, player, "message.inkwright.bench_dog.dry_hold");
            return;
        }
        if (!weft.isInfinite())
            weft.spend(HOLD);
        // LEFT and SEEN advance only after the tick has been paid for.
        tag.m_128405_(LEFT, left - 1);
        tag.m_128356_(SEEN, now);
        pin(server, work, read(tag, ANCHOR));
        // the wright is slowed as well while holding
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, EFFECT_TICKS, STILL_AMPLIFIER, false, false, false));
        // every sixth tick: motes and a shockwave at the work
        if (left % 6 == 0) {
            // left is the value before the decrement, so this fires on 120, 114 and so on down to
            // 6: 20 times, starting with the first hold tick.
            ToolMotes.grit(server, work.m_20182_().m_82520_(0.0, work.m_20206_() * 0.5, 0.0),
                    work.m_20205_(), work.m_20206_(), across(player, work));
            // Passing SET_AT rather than now keeps the same salt that was used at setting for the
            // whole clamp.
            dogs(server, work, work.m_20148_(), tag.m_128454_(SET_AT), 14);
        }
    }

    /** The horizontal axis across the line from holder to work. */
    private static Vec3 across(Entity holder, Entity work) {
        Vec3 line = work.m_20182_().m_82546_(holder.m_20182_());
        Vec3 flat = new Vec3(line.f_82479_, 0.0, line.f_82481_);
        // A work straight above or below the holder gives no horizontal line, so the x axis is
        // used instead.
        if (flat.m_82556_() < 1.0E-4)
            return new Vec3(1.0, 0.0, 0.0);
        flat = flat.m_82541_();
        // (x, z) is rotated a quarter turn to (-z, x). A work due +x gives (0, 0, 1).
        return new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
    }

    /** A shockwave at the work, keyed by the work and the time the clamp was set. */
    private static void dogs(ServerLevel server, Entity work,
                            UUID id, long setAt, int life) {
        // OR-ing in 1 makes the salt odd, so it is never zero.
        int salt = Objects.hash(id, setAt) | 1;
        try (Sfx.As as = Sfx.as("tool_bench_dog", salt, life)) {
            Sfx.shockwave(server, work.m_20182_(),
                    work.m_20205_(), COLOUR);
        }
    }

    /** The hold itself: slow the work, halt its motion and pathing, and keep non-players at the anchor. */
    private static void pin(ServerLevel level, LivingEntity work, @Nullable Vec3 anchor) {
        work.m_7292_(new MobEffectInstance(MobEffects.f_19597_, EFFECT_TICKS, STILL_AMPLIFIER, false, false, false));
        work.m_20256_(Vec3.f_82478_);
        work.f_19864_ = true;
        work.m_183634_();
        if (work instanceof Mob mob)
            mob.m_21573_().m_26573_();
        // Players are only slowed and stopped, never moved. A missing anchor also skips the move.
        if (anchor != null && !(work instanceof Player))
            work.m_6021_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
    }

    private static void release(ItemStack dog, Player player, String message) {
        dog.m_41749_(TAG);
        // Every release path, a pull included, puts the whole item on cooldown and refunds
        // nothing.
        player.m_36335_().m_41524_(dog.m_41720_(), COOLDOWN);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11744_, SoundSource.PLAYERS, 0.7F, 1.2F);
        player.m_5661_(Component.m_237115_(message).m_130940_(ChatFormatting.GRAY), true);
    }

    @Nullable
    private static UUID held(ItemStack dog) {
        CompoundTag tag = dog.m_41737_(TAG);
        return tag != null && tag.m_128403_(WORK) ? tag.m_128342_(WORK) : null;
    }

    private static boolean initiated(Player player) {
        return player.getCapability(Initiation.INITIATION)
                .map(given -> given.isInitiated())
                .orElse(false);
    }

    private static void put(CompoundTag tag, String key, Vec3 value) {
        tag.m_128347_(key + "X", value.f_82479_);
        tag.m_128347_(key + "Y", value.f_82480_);
        tag.m_128347_(key + "Z", value.f_82481_);
    }

    @Nullable
    private static Vec3 read(CompoundTag tag, String key) {
        if (!tag.m_128441_(key + "X"))
            return null;
        return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return held(stack) != null;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237110_("tooltip.inkwright.bench_dog.cost", (int) SET, 6)
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.bench_dog.trade").m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.bench_dog.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Ticking the hold rewrites the tag each tick; this keeps that from replaying the equip
        // animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}
