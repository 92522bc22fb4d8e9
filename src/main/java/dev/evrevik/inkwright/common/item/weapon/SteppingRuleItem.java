/*
 * A two-phase movement tool: a first use on the server stores on the stack the vector from the
 * player to the cell in front of the looked-at block face, and later uses move the player by that
 * same vector after checking weft and that the destination has room for a body. The entry method
 * routes in a fixed order: client side, cooldown, initiation, sneaking, then measure or step
 * depending on whether an offset is stored. The offset lives in one compound tag as three doubles
 * plus a set flag, and the tooltip and the stored-offset check read it back through the same
 * helpers, so their key names must agree.
 */
package dev.evrevik.inkwright.common.item.weapon;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.particle.ToolMotes;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Stepping rule — the first use measures the offset from the player to the
 * block face they look at (up to {@value #MAX_MEASURE} blocks) and stores it on
 * the stack. Later uses move the player by that same offset, costing
 * {@value #COST_PER_BLOCK} weft per block (rounded up), as long as the
 * destination has room. Sneak-use clears the stored measure.
 */
public class SteppingRuleItem extends Item {

    /** Reach of the measuring ray. */
    public static final double MAX_MEASURE = 20.0;
    /** Weft cost per block of stored offset. */
    public static final float COST_PER_BLOCK = 1.75f;
    /** Cooldown in ticks after a step. */
    public static final int COOLDOWN = 20;

    /**
     * Everything the rule stores sits under this one compound, so clearing the measure removes it
     * in a single call.
     */
    private static final String TAG = "inkwright:stepping_rule";
    private static final String SET = "set";
    private static final String OFFSET = "offset";
    /**
     * Added to the destination's x component in step; at 0.0 it leaves the destination unchanged.
     */
    private static final double NO_LIFT = 0.0;
    /**
     * Colour value handed to the motes and the arc drawn on each step.
     */
    private static final int COLOUR = 0xFF9EDBFF;

    public SteppingRuleItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack rule = player.m_21120_(hand);
        // The client returns at once, so only the server measures, spends weft and moves the
        // player.
        if (level.f_46443_) return InteractionResultHolder.m_19098_(rule);
        // The cooldown is only set after a successful step, so measuring or clearing never blocks
        // the next use.
        if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(rule);
        if (!initiated(player)) {
            player.m_5661_(Component.m_237115_("message.inkwright.stepping_rule.dead").m_130940_(ChatFormatting.DARK_GRAY), true);
            return InteractionResultHolder.m_19100_(rule);
        }
        // Sneaking is checked before the stored offset, so a sneak-use never measures or moves the
        // player.
        if (player.m_6144_()) return fold(rule, player);

        Vec3 offset = measurement(rule);
        // With an offset already stored every plain use steps; taking a new measure needs a
        // sneak-use to clear the old one first.
        if (offset == null) return measure(rule, player, level);
        return step(rule, player, level, offset);
    }

    /** Stores the offset from the player to the spot in front of the block face being looked at. */
    private InteractionResultHolder<ItemStack> measure(ItemStack rule, Player player, Level level) {
        HitResult hit = player.m_19907_(MAX_MEASURE, 0.0f, false);
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            player.m_5661_(Component.m_237115_("message.inkwright.stepping_rule.nothing").m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(rule);
        }
        BlockHitResult block = (BlockHitResult) hit;
        // The landing cell is the block next to the hit face; hitting the top of the block at
        // (10,64,5) gives landing (10,65,5) and far (10.5,65.0,5.5), the bottom centre of that
        // cell.
        BlockPos landing = block.m_82425_().m_121945_(block.m_82434_());
        Vec3 far = new Vec3(landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5);
        // The offset is relative to where the player stands now, so later steps repeat the same
        // displacement from wherever they are, not a return to this spot.
        Vec3 offset = far.m_82546_(player.m_20182_());

        // Offsets under one block are refused and nothing is written, e.g. a length of 0.8 only
        // shows the short message.
        if (offset.m_82553_() < 1.0) {
            player.m_5661_(Component.m_237115_("message.inkwright.stepping_rule.short").m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(rule);
        }

        CompoundTag tag = rule.m_41698_(TAG);
        tag.m_128379_(SET, true);
        put(tag, OFFSET, offset);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12107_, SoundSource.PLAYERS, 0.7f, 1.4f);
        player.m_5661_(Component.m_237110_("message.inkwright.stepping_rule.measured", String.format("%.1f", offset.m_82553_()))
                .m_130940_(ChatFormatting.AQUA), true);
        return InteractionResultHolder.m_19096_(rule);
    }

    /** Moves the player by the stored offset if the weft suffices and the destination is open. */
    private InteractionResultHolder<ItemStack> step(ItemStack rule, Player player, Level level, Vec3 offset) {
        // Cost comes from the offset length: 8.0 blocks gives 1.75*8 = 14, and 7.3 blocks gives
        // 12.775, rounded up to 13.
        float cost = cost(offset.m_82553_());
        Weft weft = player.getCapability(WeftCapability.WEFT).resolve().orElse(null);
        if (weft == null) return InteractionResultHolder.m_19100_(rule);

        // An infinite weft skips both this check and the spend below.
        if (!weft.isInfinite() && !weft.canAfford(cost)) {
            player.m_5661_(Component.m_237110_("message.inkwright.stepping_rule.dry", (int) cost)
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6f, 1.5f);
            return InteractionResultHolder.m_19100_(rule);
        }

        Vec3 from = player.m_20182_();
        Vec3 to = from.m_82549_(offset).m_82520_(NO_LIFT, 0, 0);
        // Room is checked before anything is spent, so a blocked step costs no weft.
        if (!clear(level, to)) {
            player.m_5661_(Component.m_237115_("message.inkwright.stepping_rule.blocked").m_130940_(ChatFormatting.GRAY), true);
            level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6f, 0.8f);
            return InteractionResultHolder.m_19100_(rule);
        }

        if (!weft.isInfinite()) weft.spend(cost);
        if (player instanceof ServerPlayer sp) {
            sp.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            sp.f_8906_.m_9953_();
        } else {
            player.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        }
        // Velocity is zeroed so momentum from before the move is not carried to the destination.
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        player.m_36335_().m_41524_(this, COOLDOWN);

        if (level instanceof ServerLevel sl) {
            // The heading is horizontal only; a purely vertical offset has near-zero length, so it
            // falls back to +x rather than normalising a zero vector.
            Vec3 heading = new Vec3(to.f_82479_ - from.f_82479_, 0.0, to.f_82481_ - from.f_82481_);
            heading = heading.m_82556_() < 0.0001 ? new Vec3(1, 0, 0) : heading.m_82541_();
            ToolMotes.tick(sl, from, heading, COLOUR);
            ToolMotes.tick(sl, to, heading, COLOUR);
            // Hashes the player's UUID with the game time, and OR-ing in 1 makes the key odd and
            // therefore never zero.
            int key = Objects.hash(player.m_20148_(), level.m_46467_()) | 1;
            // The try-with-resources block closes the effect scope right after the arc is drawn.
            try (Sfx.As as = Sfx.as("tool_stepping_rule", key, 30)) {
                Sfx.arc(sl, from, to, COLOUR);
            }
        }
        level.m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.6f, 1.7f);
        return InteractionResultHolder.m_19096_(rule);
    }

    private InteractionResultHolder<ItemStack> fold(ItemStack rule, Player player) {
        if (measurement(rule) == null) return InteractionResultHolder.m_19100_(rule);
        rule.m_41749_(TAG);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 0.7f, 0.9f);
        player.m_5661_(Component.m_237115_("message.inkwright.stepping_rule.folded").m_130940_(ChatFormatting.GRAY), true);
        return InteractionResultHolder.m_19096_(rule);
    }

    /**
     * Rounds up to a whole number, which is why the cast to int in messages and the tooltip loses
     * nothing.
     */
    public static float cost(double length) {
        return Mth.m_14165_(COST_PER_BLOCK * length);
    }

    /** Both body cells at the destination have no collision — no standing inside a wall. */
    private static boolean clear(Level level, Vec3 at) {
        // The 0.1 nudge keeps a position a hair below a block boundary, e.g. y = 64.9999, from
        // being floored into the block underneath.
        BlockPos feet = BlockPos.m_274561_(at.f_82479_, at.f_82480_ + 0.1, at.f_82481_);
        // Both the feet cell and the one above must be open, matching a two-block-tall body.
        return open(level, feet) && open(level, feet.m_7494_());
    }

    private static boolean open(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Only cells with an empty collision shape count as open, so air passes while a slab or
        // full block fails.
        return state.m_60812_(level, pos).m_83281_();
    }

    @Nullable
    private static Vec3 measurement(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // Without the tag or with the flag unset the stack counts as unmeasured, and null sends
        // the next use to measure.
        if (tag == null || !tag.m_128471_(SET)) return null;
        return read(tag, OFFSET);
    }

    private static boolean initiated(Player player) {
        return player.getCapability(Initiation.INITIATION).map(Initiation::isInitiated).orElse(false);
    }

    private static void put(CompoundTag tag, String key, Vec3 value) {
        tag.m_128347_(key + "X", value.f_82479_);
        tag.m_128347_(key + "Y", value.f_82480_);
        tag.m_128347_(key + "Z", value.f_82481_);
    }

    @Nullable
    private static Vec3 read(CompoundTag tag, String key) {
        // Only the X key is checked; put always writes X, Y and Z together, so one present implies
        // all three.
        if (!tag.m_128441_(key + "X")) return null;
        return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Returns true whenever an offset is stored, so a measured rule looks different from an
        // empty one.
        return measurement(stack) != null;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        Vec3 offset = measurement(stack);
        if (offset == null) {
            lines.add(Component.m_237115_("tooltip.inkwright.stepping_rule.empty").m_130940_(ChatFormatting.DARK_AQUA));
        } else {
            String length = String.format("%.1f", offset.m_82553_());
            // Uses the same cost function as step, so the figure shown matches what a step will
            // charge.
            lines.add(Component.m_237110_("tooltip.inkwright.stepping_rule.set", length, (int) cost(offset.m_82553_()))
                    .m_130940_(ChatFormatting.AQUA));
        }
        lines.add(Component.m_237115_("tooltip.inkwright.stepping_rule.trade").m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.stepping_rule.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Only a slot change or a different item replays the equip animation, so the tag edits
        // from measuring or clearing do not.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}
