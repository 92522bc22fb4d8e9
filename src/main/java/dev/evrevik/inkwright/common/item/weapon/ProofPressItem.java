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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A press that <b>winds up by being used</b>: holding use turns the screw once every
 * {@link #TURN_TICKS} ticks, each turn costing Weft. Past {@link #SAFE_TURNS} the press bites its
 * holder on a timer; at {@link #MAX_TURNS} it won't wind any further. Sneak-use slackens every turn.
 *
 * <p>A hit releases all turns in a slam on the target, with half of it spilling onto those standing
 * nearby. Winding requires the holder to be initiated.
 */
public class ProofPressItem extends Item {
    /** Ticks a turn of the screw takes. */
    public static final int TURN_TICKS = 5;
    /** Weft paid for a turn of the screw. */
    public static final float TURN_COST = 4.0F;
    /** Turns that bind fair. Past this the press bites its holder. */
    public static final int SAFE_TURNS = 8;
    /** The last turn: winding stops here. */
    public static final int MAX_TURNS = 12;
    /** Ticks between bites once past the safe turns. */
    private static final int BITE_TICKS = 60;
    /** Ticks a bite may be overdue before the screw backs off to the safe turns instead. */
    private static final int SLACK = 20;
    private static final float BITE_PER_TURN = 0.5F;
    private static final float SLAM_PER_TURN = 1.6F; // damage per turn dealt to the struck target
    public static final double SLAM_RADIUS = 3.0; // radius of the spill-over around the target
    public static final String LOOK = "weapon_proof_press";
    /** Height above the target the slam's arc starts from. */
    public static final double PLATEN_DROP = 1.6;
    /** Lifetime of the slam effects, in ticks. */
    public static final int SLAM_LIFE = 22;
    private static final float SLAM_SPREAD = 0.5F; // share of the slam spilling onto those nearby

    private static final double BASE_DAMAGE = 5.0; // attack damage of the bar itself
    private static final double SWING = -3.0; // attack speed modifier
    private static final int COLOUR = 0xFFB8A46A;

    private static final String TAG = "inkwright:proof_press";
    private static final String TURNS = "turns";
    private static final String NEXT_BITE = "nextBite"; // game time of the next bite

    public ProofPressItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The use duration only serves as a counter here. Ticks held is this value minus the
        // remaining count.
        return 72000; // effectively endless: held means turning
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Sneaking always slackens rather than winds. The client returns success and the server
        // applies the change.
        if (player.m_6144_()) {
            if (level.f_46443_) return InteractionResultHolder.m_19098_(stack);
            return slacken(level, player, stack);
        }
        // A fully wound press will not start a use at all.
        if (turns(stack) >= MAX_TURNS) return InteractionResultHolder.m_19100_(stack);
        player.m_6672_(hand); // begin turning -- each whole turn is charged while held
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Sneak-use to slacken: releases every turn. */
    private static InteractionResultHolder<ItemStack> slacken(Level level, Player player, ItemStack stack) {
        // With nothing wound there is nothing to release, so the use fails without sound or
        // message.
        if (turns(stack) <= 0) return InteractionResultHolder.m_19100_(stack); // already free
        CompoundTag tag = stack.m_41698_(TAG);
        tag.m_128405_(TURNS, 0);
        // Dropping the timer means a later rewind past SAFE_TURNS starts a fresh BITE_TICKS wait.
        tag.m_128473_(NEXT_BITE);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12012_, SoundSource.PLAYERS, 0.7F, 0.7F);
        player.m_5661_(Component.m_237115_("message.inkwright.proof_press.slack")
                .m_130940_(ChatFormatting.DARK_GRAY), true);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Charge each completed turn while the press is held in use. */
    @Override
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remaining) {
        if (level.f_46443_ || !(living instanceof Player player)) return;
        // Example: remaining 71995 gives held 5, the first turn. Held 10 gives the second, and so
        // on every TURN_TICKS.
        int held = m_8105_(stack) - remaining;
        // Ticks between whole turns do nothing. The checks below run only on a turn tick.
        if (held <= 0 || held % TURN_TICKS != 0) return; // this tick was not a whole turn
        if (!initiated(player)) {
            player.m_5810_();
            player.m_5661_(Component.m_237115_("message.inkwright.proof_press.dead")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return;
        }
        int had = turns(stack);
        if (had >= MAX_TURNS) {
            player.m_5810_(); // the screw will not wind further
            player.m_5661_(Component.m_237115_("message.inkwright.proof_press.limit")
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) {
            player.m_5810_();
            return;
        }
        if (!weft.isInfinite() && !weft.canAfford(TURN_COST)) {
            player.m_5810_(); // dry -- a turn not given
            player.m_5661_(Component.m_237115_("message.inkwright.proof_press.dry")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (!weft.isInfinite()) weft.spend(TURN_COST);
        int turn = had + 1;
        CompoundTag tag = stack.m_41698_(TAG);
        tag.m_128405_(TURNS, turn);
        // Crossing into turn 9 schedules the first bite BITE_TICKS (60) later.
        if (turn == SAFE_TURNS + 1) tag.m_128356_(NEXT_BITE, level.m_46467_() + BITE_TICKS);
        if (turn == SAFE_TURNS + 1) {
            // just past the line -- warn before the first bite
            player.m_5661_(Component.m_237115_("message.inkwright.proof_press.past")
                    .m_130940_(ChatFormatting.RED), true);
        }
        // pitch climbs with each turn, jumping once past the safe turns
        float pitch = 0.8F + 0.06F * turn + (turn > SAFE_TURNS ? 0.25F : 0.0F);
        // Pitch is 0.86 at turn 1 and 1.28 at turn 8. The extra 0.25 lifts turn 9 to 1.59 and turn
        // 12 to 1.77.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12444_, SoundSource.PLAYERS, 0.8F, pitch);
    }

    /** Past the safe turns the press bites its holder on a timer; a badly overdue bite backs it off instead. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder,
                        int slot, boolean selected) {
        if (level.f_46443_ || !(holder instanceof Player player)) return;
        int turns = turns(stack);
        // turns() is clamped to 0..MAX_TURNS, so at most four turns sit past the safe line.
        if (turns <= SAFE_TURNS) return; // within the safe turns nothing bites
        CompoundTag tag = stack.m_41737_(TAG);
        if (tag == null) return;
        long now = level.m_46467_();
        if (!tag.m_128441_(NEXT_BITE)) {
            tag.m_128356_(NEXT_BITE, now + BITE_TICKS); // no timer yet -- first bite waits
            return;
        }
        long bites = tag.m_128454_(NEXT_BITE);
        if (now < bites) return; // not yet due
        // Being overdue by more than SLACK ticks means these ticks stopped reaching the stack for
        // a while. The press then drops to SAFE_TURNS with no bite, and the timer is cleared until
        // it is wound past the line again.
        if (now > bites + SLACK) {
            // the bite is overdue past the slack -- the screw backs off to the safe turns
            tag.m_128405_(TURNS, SAFE_TURNS);
            tag.m_128473_(NEXT_BITE);
            player.m_5661_(Component.m_237115_("message.inkwright.proof_press.backed")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12443_, SoundSource.PLAYERS, 0.6F, 0.7F);
            return;
        }
        // Bites repeat every BITE_TICKS (60) while the press stays past the line.
        tag.m_128356_(NEXT_BITE, now + BITE_TICKS);
        // Damage grows with the turns past the line: 9 turns bites for 0.5, 12 turns for 2.0.
        player.m_6469_(player.m_269291_().m_269264_(), BITE_PER_TURN * (turns - SAFE_TURNS));
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11669_, SoundSource.PLAYERS, 0.35F, 1.6F);
    }

    /** A wound press releases all its turns on a hit: a slam on the target, half of it on those standing near. */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // This always reports true, so the hit itself proceeds whether or not a slam fires.
        if (!(attacker instanceof Player player) || player.m_9236_().f_46443_) return true;
        int turns = turns(stack);
        // An uninitiated holder keeps the wound turns. The hit stays plain and nothing is
        // released.
        if (turns <= 0 || !initiated(player)) return true; // nothing wound -- a plain hit
        CompoundTag tag = stack.m_41698_(TAG);
        // Turns and the bite timer are cleared before any damage is dealt.
        tag.m_128405_(TURNS, 0);
        tag.m_128473_(NEXT_BITE);
        // Example: 12 turns slam for 19.2 on the target and 9.6 on each bystander.
        float slam = SLAM_PER_TURN * turns;
        target.f_19802_ = 0; // ignore invulnerability frames from the swing itself
        target.m_6469_(player.m_269291_().m_269104_(player, player), slam);
        // half the slam spills onto everyone else around the target
        Vec3 at = target.m_20191_().m_82399_();
        // The box reaches SLAM_RADIUS out on every axis from the target's centre, so its corners
        // reach further than the radius.
        AABB around = new AABB(at, at).m_82400_(SLAM_RADIUS);
        for (LivingEntity other : player.m_9236_().m_6443_(LivingEntity.class, around,
                e -> e != player && e != target && e.m_6084_() && e.m_6097_())) {
            if (other instanceof Player armoured && !player.m_7099_(armoured)) continue; // skip players this one may not harm
            other.f_19802_ = 0;
            other.m_6469_(player.m_269291_().m_269104_(player, player), slam * 0.5F);
        }
        if (player.m_9236_() instanceof ServerLevel srv) {
            AABB body = target.m_20191_();
            // The arc drops from PLATEN_DROP above the top of the target's box down to that top.
            // The shockwave starts at the box's floor.
            Vec3 head = new Vec3(at.f_82479_, body.f_82292_, at.f_82481_);
            Vec3 foot = new Vec3(at.f_82479_, body.f_82289_, at.f_82481_);
            // key the effects by the struck target and the current time
            int key = Sfx.standingKey(target.m_20148_(), srv.m_46467_());
            try (Sfx.As ctx = Sfx.as(LOOK, key, SLAM_LIFE)) {
                Sfx.arc(srv, head.m_82520_(0, PLATEN_DROP, 0), head, COLOUR, turns);
                Sfx.shockwave(srv, foot, Sfx.UP, SLAM_RADIUS, COLOUR);
                // Shake strength grows with the turns: 1.25 at one turn, 4.0 at twelve.
                Sfx.shake(srv, at, 1.0F + 0.25F * turns, 12.0, 6);
            }
            srv.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_11668_, SoundSource.PLAYERS, 0.9F, 0.7F);
        }
        return true;
    }

    public static int turns(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // Clamping keeps any stored value inside 0..MAX_TURNS for every caller, including the
        // bite, slam and tooltip.
        return tag == null ? 0 : Mth.m_14045_(tag.m_128451_(TURNS), 0, MAX_TURNS);
    }

    private static boolean initiated(Player player) {
        return player.getCapability(Initiation.INITIATION)
                .map(Initiation::isInitiated).orElse(false);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // The bar's damage and swing modifiers apply only in the main hand. Every other slot gets
        // the default.
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(
                        f_41374_, "Press bar", BASE_DAMAGE,
                        AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(
                        f_41375_, "Press bar", SWING,
                        AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return turns(stack) > 0;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        int turns = turns(stack);
        // The colour is red past the safe turns, gold while wound, and dark grey when free.
        lines.add(Component.m_237110_("tooltip.inkwright.proof_press.turns",
                turns, MAX_TURNS).m_130940_(turns > SAFE_TURNS
                ? ChatFormatting.RED : turns > 0 ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237110_("tooltip.inkwright.proof_press.trade",
                (int) TURN_COST, SAFE_TURNS, MAX_TURNS).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.proof_press.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Tag changes from winding are not a new item -- don't replay the equip animation. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // TURNS is rewritten on every turn. Comparing items only keeps winding from replaying the
        // equip animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}
