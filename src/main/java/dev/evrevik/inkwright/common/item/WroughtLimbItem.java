/*
 * A wrought arm or leg item that is fitted by holding use for FIT_TICKS ticks. Starting use on the
 * server looks for an open socket of the item's kind and refuses with a message when there is
 * none. Finishing the use looks for the socket again, because limb state can change during the
 * hold. It then consumes one item only when LimbEvents.fitWrought returns true. The arm flag
 * decides which Limb values count and which kind name appears in messages and the tooltip.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.injury.LimbEvents;
import dev.evrevik.inkwright.common.injury.Limbs;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A wrought arm or leg: held in use to fit it into an open socket of its own kind.
 */
public class WroughtLimbItem extends Item {

    /** Ticks of use needed to fit the limb. */
    public static final int FIT_TICKS = 60;

    /**
     * True for an arm item, false for a leg item.
     */
    private final boolean arm;

    public WroughtLimbItem(Properties properties, boolean arm) {
        super(properties);
        this.arm = arm;
    }

    private boolean kindOf(Limb l) {
        return arm ? l.isArm() : l.isLeg();
    }

    private String kindKey() {
        return arm ? "limb.inkwright.kind.arm" : "limb.inkwright.kind.leg";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237110_("tooltip.inkwright.wrought.fit",
                new Object[]{Component.m_237115_(kindKey())}).m_130940_(ChatFormatting.GRAY));
        if (arm) {
            // The numbness line is added only for arms, with the value 10.
            tip.add(Component.m_237110_("tooltip.inkwright.wrought.numb",
                    new Object[]{Math.round(10.0F)}).m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }
    /**
     * The use lasts 60 ticks, so the finish handler runs only after the full hold.
     */
    @Override public int m_8105_(ItemStack stack) { return FIT_TICKS; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client skips this check and always starts the use. A refusal on the server returns a
        // fail result and leaves the stack unchanged.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            String why = refusal(sp);
            if (why != null) { say(sp, why); return InteractionResultHolder.m_19100_(stack); }
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The socket is looked up again here, so a socket that closed during the hold is refused
        // with a message.
        if (!level.f_46443_ && entity instanceof ServerPlayer sp) {
            Limb socket = openSocket(sp);
            if (socket == null) { say(sp, refusalFor(sp)); return stack; }
            // When fitting is declined the stack is kept and nothing is consumed.
            if (!LimbEvents.fitWrought(sp, socket)) return stack;
            stack.m_41774_(1);
        }
        return stack;
    }

    /** A socket of this item's kind that can take a wrought limb now, or null. */
    @Nullable
    private Limb openSocket(ServerPlayer sp) {
        Limbs cap = sp.getCapability(Limbs.LIMBS).orElse(null);
        if (cap == null) return null;
        long now = sp.m_9236_().m_46467_();
        for (Limb l : Limb.values()) {
            // This returns the first limb, in Limb declaration order, that is of this kind,
            // reported present by has, and has no active aura at the current game time.
            if (kindOf(l) && cap.has(l) && !cap.auraActive(l, now)) return l;
        }
        return null;
    }

    @Nullable
    private String refusal(ServerPlayer sp) {
        return openSocket(sp) == null ? refusalFor(sp) : null;
    }

    /**
     * Picks the refusal message in a fixed order. Any limb of this kind with an active aura wins
     * first, then any limb already wrought, and otherwise "whole". For example, an arm item whose
     * player has one aura-bound arm and one wrought arm gets the aura message.
     */
    private String refusalFor(ServerPlayer sp) {
        Limbs cap = sp.getCapability(Limbs.LIMBS).orElse(null);
        // A player without the limb capability falls through to the "whole" message.
        if (cap != null) {
            long now = sp.m_9236_().m_46467_();
            for (Limb l : Limb.values()) if (kindOf(l) && cap.auraActive(l, now)) return "message.inkwright.wrought.aura";
            for (Limb l : Limb.values()) if (kindOf(l) && cap.isWrought(l)) return "message.inkwright.wrought.already";
        }
        return "message.inkwright.wrought.whole";
    }

    private void say(ServerPlayer sp, String key) {
        // The kind name, arm or leg, fills the message's argument.
        sp.m_5661_(Component.m_237110_(key,
                new Object[]{Component.m_237115_(kindKey())}).m_130940_(ChatFormatting.GRAY), false);
    }
}
