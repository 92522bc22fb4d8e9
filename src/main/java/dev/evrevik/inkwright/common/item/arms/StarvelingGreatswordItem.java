/*
 * A held weapon whose span count, 0 to MAX_SPANS, lives in its stack tag together with the
 * previous count and the game time of the last change. Holding use for FEED_TICKS on the server
 * spends FEED Weft and raises the count by one. The idle soak lowers it by one each time COOL
 * ticks pass since the last change. Every change goes through set, which records the old count and
 * the time, so the countdown restarts on each step up or down. The attribute modifiers, hit
 * effects, bar and tooltip all read the current count.
 */
package dev.evrevik.inkwright.common.item.arms;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.client.render.item.ImbuedArmsClient;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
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
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The Starveling Greatsword — a Weft-fed blade that grows. Hold use to feed it a span
 * (18 Weft each, up to 3); each span adds attack damage, and from two spans on it gains
 * reach. Left unfed, a span leaks away every {@value #COOL} ticks. The spans live in the
 * blade's own {@code inkwright:starveling} tag and are shown on its bar.
 */
public class StarvelingGreatswordItem extends Item {
    public static final int MAX_SPANS = 3;
    public static final float FEED = 18f;
    /**
     * Length of the hold, in ticks, that completes one feeding.
     */
    public static final int FEED_TICKS = 26;
    /**
     * Ticks without a change before the soak drops one span.
     */
    public static final int COOL = 160;

    /**
     * Main-hand damage is STARVED_DAMAGE + PER_SPAN * spans: 2, 5, 8 and 11 for 0 to 3 spans.
     */
    private static final double STARVED_DAMAGE = 2.0;
    private static final double PER_SPAN = 3.0;         // each span adds this to the floor
    /**
     * Added as a flat value by the second main-hand modifier.
     */
    private static final double SWING = -3.2;
    private static final double LONG_REACH = 1.0;
    /**
     * Span count at which the extra LONG_REACH modifier starts to apply.
     */
    private static final int REACH_FROM = 2;
    public static final int COLOUR = 0xFF9EDBFF;

    /** Effect look key. */
    public static final String LOOK = "arm_starveling_greatsword";
    /** Ground shockwave radius of a strike with a full starve. */
    public static final double GROUND_MARK = 2.4;
    /** A starved blade lets go of a span in a soft puff. */
    public static final double LEAK_MARK = 0.45;
    /**
     * Duration argument for the leak smoke.
     */
    public static final int LEAK_TICKS = 18;

    private static final String TAG = "inkwright:starveling";
    private static final String SPANS = "spans";
    /**
     * WAS holds the count before the latest set, and MOVED_AT holds the game time of that set.
     */
    private static final String WAS = "was";
    private static final String MOVED_AT = "movedAt";
    /**
     * Fixed id, so the reach modifier keeps the same identity each time the modifiers are rebuilt.
     */
    private static final UUID REACH_ID = UUID.fromString("d4319a07-8be2-42fc-b0c6-5f6d2ea8be14");

    public StarvelingGreatswordItem(Properties properties) {
        super(properties);
    }

    public static int spans(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A missing compound reads as 0, and stored values are clamped into 0..MAX_SPANS.
        return tag == null ? 0 : Mth.m_14045_(tag.m_128451_(SPANS), 0, MAX_SPANS);
    }

    /** The span count before the latest change. */
    public static int previousSpans(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag == null ? 0 : Mth.m_14045_(tag.m_128451_(WAS), 0, MAX_SPANS);
    }

    public static long movedAt(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // Long.MIN_VALUE marks a blade whose change time was never stamped, and the soak checks
        // for it.
        return tag != null && tag.m_128441_(MOVED_AT) ? tag.m_128454_(MOVED_AT) : Long.MIN_VALUE;
    }

    /**
     * WAS must be written before SPANS is overwritten, or it would record the new count. Example:
     * at 2 spans, set(stack, 3, t) stores WAS 2, SPANS 3, MOVED_AT t. Setting the same count again
     * still restamps the time.
     */
    private static void set(ItemStack stack, int spans, long now) {
        CompoundTag tag = stack.m_41698_(TAG);
        tag.m_128405_(WAS, spans(stack));
        tag.m_128405_(SPANS, Mth.m_14045_(spans, 0, MAX_SPANS));
        tag.m_128356_(MOVED_AT, now);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return FEED_TICKS;
    }

    /**
     * Starting the hold checks only fullness and initiation; Weft is checked only once the hold
     * completes.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (level.f_46443_) {
            // Optimistic: the client starts the greatsword pose; the server decides.
            if (spans(held) < MAX_SPANS) player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(held);
        }
        if (spans(held) >= MAX_SPANS) {
            say(player, "message.inkwright.starveling_greatsword.full", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        if (!Initiation.isInitiated(player)) {
            say(player, "message.inkwright.starveling_greatsword.dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity holder) {
        if (level.f_46443_ || !(holder instanceof Player player)) return stack;
        // Fullness and initiation are checked again here because the hold lasts FEED_TICKS ticks.
        if (spans(stack) >= MAX_SPANS || !Initiation.isInitiated(player)) return stack;
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return stack;
        if (!weft.isInfinite() && !weft.canAfford(FEED)) {
            // Finite and dry.
            say(player, "message.inkwright.starveling_greatsword.dry", ChatFormatting.DARK_AQUA);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6f, 1.1f);
            return stack;
        }
        if (!weft.isInfinite()) {
            weft.spend(FEED);
            sync(player, weft);
        }
        // Stamping the game time restarts the COOL countdown, so feeding also postpones the next
        // leak.
        int grown = spans(stack) + 1;
        set(stack, grown, level.m_46467_());
        if (level instanceof ServerLevel server) {
            Vec3 facing = player.m_20154_().m_82541_();
            // The tip moves outward with each span: 1.35, 1.8 and 2.25 blocks from the eyes for 1
            // to 3 spans, and the shockwave radius grows 0.75, 1.0, 1.25.
            Vec3 tip = player.m_146892_().m_82549_(facing.m_82490_(0.9 + 0.45 * grown));
            try (Sfx.As mark = Sfx.as(LOOK)) {
                Sfx.arc(server, player.m_146892_().m_82492_(0, 0.4, 0), tip, COLOUR);
                Sfx.shockwave(server, tip, facing, 0.5 + 0.25 * grown, COLOUR);
            }
            // Only the feed that reaches MAX_SPANS shakes the screen.
            if (grown >= MAX_SPANS) Sfx.shake(server, player.m_20182_(), 2.2f, 10.0, 6);
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11671_, SoundSource.PLAYERS, 0.45f, 0.6f + 0.25f * grown);
        say(player, "message.inkwright.starveling_greatsword.fed", ChatFormatting.AQUA, grown);
        return stack;
    }

    /** Idle soak: a span leaks back every {@value #COOL} ticks, the blade stepping DOWN. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        if (level.f_46443_) return;
        int spans = spans(stack);
        if (spans <= 0) return;
        long moved = movedAt(stack);
        if (moved == Long.MIN_VALUE) {
            set(stack, spans, level.m_46467_());
            return;
        }
        // Example: changed at tick 1000, it still waits at 1159; at 1160 it drops from 3 to 2 and
        // restamps, so the next drop can come at 1320.
        if (level.m_46467_() - moved < COOL) return;
        set(stack, spans - 1, level.m_46467_());
        // The span is lost for any holder; sound, smoke and message follow only for a player.
        if (!(holder instanceof Player player)) return;
        // Only when the blade is actually in hand: a starving greatsword left in the inventory
        // is allowed to go quietly flat.
        boolean hand = player.m_21205_() == stack || player.m_21206_() == stack;
        if (!hand) return;
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11937_, SoundSource.PLAYERS, 0.35f, 0.7f);
        if (level instanceof ServerLevel server) {
            Vec3 facing = player.m_20154_().m_82541_();
            Vec3 side = facing.m_82537_(Sfx.UP);
            // If facing is straight up or down, the cross product is near zero and the side offset
            // becomes the zero vector instead of being normalised.
            side = side.m_82556_() < 1e-6 ? Vec3.f_82478_ : side.m_82541_().m_82490_(0.3);
            // Uses the count from before the drop, so the puff appears where the longer blade's
            // tip was drawn.
            Vec3 blade = player.m_146892_().m_82549_(facing.m_82490_(0.9 + 0.45 * spans))
                    .m_82549_(side).m_82492_(0, 0.35, 0);
            try (Sfx.As ebb = Sfx.as(LOOK)) {
                Sfx.smoke(server, blade, LEAK_MARK, COLOUR, LEAK_TICKS);
            }
        }
        // Warns only on the drop that reaches zero.
        if (spans - 1 <= 0)
            say(player, "message.inkwright.starveling_greatsword.starved", ChatFormatting.DARK_AQUA);
    }

    /** A hit with a fed blade draws a slash; the ground answers only a full starve. */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity holder) {
        int spans = spans(stack);
        // Always returns true; a blade at 0 spans, or a hit on the client, draws nothing.
        if (spans <= 0 || holder.m_9236_().f_46443_) return true;
        if (!(holder.m_9236_() instanceof ServerLevel level)) return true;
        Vec3 at = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 facing = holder.m_20154_().m_82541_();
        Vec3 feet = target.m_20182_();
        boolean grounded = target.m_20096_();
        try (Sfx.As cleave = Sfx.as(LOOK)) {
            // Slash width grows 2.1, 2.8, 3.5 for 1 to 3 spans; the fissure decal grows 0.85,
            // 1.15, 1.45, but only under a target on the ground.
            Sfx.slash(level, at, facing, 90f, 1.4 + 0.7 * spans, COLOUR);
            if (grounded)
                Sfx.decal(level, feet.m_82520_(0, 0.02, 0), Sfx.UP, 0.55 + 0.3 * spans,
                        Ground.FISSURE, holder.m_146908_() + 90f, COLOUR, 200);
            if (spans >= MAX_SPANS) {
                if (grounded) Sfx.shockwave(level, feet.m_82520_(0, 0.05, 0), Sfx.UP, GROUND_MARK, COLOUR);
                Sfx.shake(level, at, 2.0f, 9.0, 5);
            }
        }
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_144242_, SoundSource.PLAYERS, 0.9f, 0.7f);
        return true;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Only the main hand gets the span-scaled set; other slots keep the default modifiers.
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        int spans = spans(stack);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> built = ImmutableMultimap.builder();
        built.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Starveling Greatsword",
                STARVED_DAMAGE + PER_SPAN * spans, AttributeModifier.Operation.ADDITION));
        built.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Starveling Greatsword",
                SWING, AttributeModifier.Operation.ADDITION));
        // Reach is added from REACH_FROM spans on, so 2 and 3 spans gain +1.0 and 0 or 1 gain
        // none.
        if (spans >= REACH_FROM)
            built.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(REACH_ID,
                    "Starveling Greatsword", LONG_REACH, AttributeModifier.Operation.ADDITION));
        return built.build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Glint and bar are both shown exactly while at least one span is held.
        return spans(stack) > 0;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return spans(stack) > 0;
    }

    /** The starve bar: a whole-span ramp (0/3..3/3). */
    @Override
    public int m_142158_(ItemStack stack) {
        // Rounds 13 * spans / 3, giving widths 0, 4, 9 and 13.
        return Mth.m_14045_(Math.round(13f * spans(stack) / (float) MAX_SPANS), 0, 13);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0x9EDBFF;
    }

    private static void sync(Player player, Weft weft) {
        // Sends the changed Weft only to server players.
        if (player instanceof ServerPlayer wright) InkwrightNetwork.syncTo(wright, weft);
    }

    private static void say(Player player, String key, ChatFormatting colour, Object... args) {
        // Unlike the mantle's helper, this one sends to any Player and passes format arguments.
        player.m_5661_(Component.m_237110_(key, args).m_130940_(colour), true);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        int spans = spans(stack);
        lines.add(Component.m_237115_(spans > 0 ? "tooltip.inkwright.starveling_greatsword.armed"
                        : "tooltip.inkwright.starveling_greatsword.dormant")
                .m_130940_(spans > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        // Arguments are the current count, the maximum and the feed cost as an int (18).
        lines.add(Component.m_237110_("tooltip.inkwright.starveling_greatsword.spans",
                        spans, MAX_SPANS, (int) FEED).m_130940_(ChatFormatting.DARK_AQUA));
        lines.add(Component.m_237110_("tooltip.inkwright.starveling_greatsword.fails",
                        8).m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Span changes must not replay the equip animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ImbuedArmsClient.attachStarvelingGreatsword(consumer));
    }
}
