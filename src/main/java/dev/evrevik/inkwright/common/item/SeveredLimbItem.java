/*
 * Defines an item made from a SeveredLimbEntity that keeps in its tag the owner's UUID and name,
 * the limb, a slim flag and the time of severing. Static readers fall back to defaults when the
 * tag is missing. Using the item starts a MEND_TICKS hold only when refusal allows it. At the end
 * of the hold, refusal is checked again and LimbEvents.reattach is called; only if that succeeds
 * is MEND_COST weft spent and synced and the stack shrunk.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.entity.SeveredLimbEntity;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.injury.LimbEvents;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
 * A severed limb picked up as an item. Its owner can hold <em>use</em> for {@link #MEND_TICKS}
 * ticks to reattach it, paying {@link #MEND_COST} weft, as long as it is not older than
 * {@link #MEND_WINDOW} ticks.
 */
public class SeveredLimbItem extends Item {

    /** Ticks after severing during which the limb can still be mended. */
    public static final long MEND_WINDOW = 24_000L;
    /** Weft spent on a successful mend. */
    public static final float MEND_COST = 40f;
    /** Ticks of unbroken use before the limb is reattached. */
    public static final int MEND_TICKS = 60;

    private static final String TAG_OWNER = "Owner";
    private static final String TAG_OWNER_NAME = "OwnerName";
    private static final String TAG_LIMB = "Limb";
    private static final String TAG_SLIM = "Slim";
    private static final String TAG_SEVERED_AT = "SeveredAt";

    public SeveredLimbItem(Properties properties) {
        super(properties);
    }

    /** A fallen limb taken up as an item. */
    public static ItemStack of(SeveredLimbEntity fallen) {
        ItemStack stack = new ItemStack(ModItems.SEVERED_LIMB.get());
        CompoundTag tag = stack.m_41784_();
        UUID owner = fallen.ownerId();
        // The UUID is written only when present; without it ownerOf returns null and no player
        // passes isOwner, while the name, limb, slim flag and time are always written.
        if (owner != null) tag.m_128362_(TAG_OWNER, owner);
        tag.m_128359_(TAG_OWNER_NAME, fallen.ownerName());
        tag.m_128359_(TAG_LIMB, fallen.limb().name());
        tag.m_128379_(TAG_SLIM, fallen.slim());
        tag.m_128356_(TAG_SEVERED_AT, fallen.severedAt());
        return stack;
    }

    /**
     * A missing tag or a stored name matching no Limb value falls back to LEFT_ARM rather than
     * failing.
     */
    public static Limb limbOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            String name = tag.m_128461_(TAG_LIMB);
            for (Limb limb : Limb.values()) {
                if (limb.name().equals(name)) return limb;
            }
        }
        return Limb.LEFT_ARM;
    }

    @Nullable
    public static UUID ownerOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // The key is checked before reading so a stack without an owner gives null.
        return tag != null && tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
    }

    public static String ownerNameOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(TAG_OWNER_NAME);
    }

    public static boolean slimOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(TAG_SLIM);
    }

    public static long severedAtOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag gives 0, so such a stack turns stale once the time passes MEND_WINDOW.
        return tag == null ? 0L : tag.m_128454_(TAG_SEVERED_AT);
    }

    public static boolean stale(ItemStack stack, long now) {
        // Strictly greater: severed at 1,000, the limb is still mendable at 25,000 (difference
        // 24,000) and stale from 25,001.
        return now - severedAtOf(stack) > MEND_WINDOW;
    }

    private static boolean isOwner(Player player, ItemStack stack) {
        // equals is called on the player's UUID, so a null owner simply compares false.
        return player.m_20148_().equals(ownerOf(stack));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        String name = ownerNameOf(stack);
        // An empty owner name keeps the plain item name; otherwise the name joins the owner's name
        // with the limb's properKey.
        if (name.isEmpty()) return super.m_7626_(stack);
        return Component.m_237110_("item.inkwright.severed_limb.named",
                name, Component.m_237115_(limbOf(stack).properKey()));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        String owner = ownerNameOf(stack);
        if (!owner.isEmpty()) {
            tooltip.add(Component.m_237110_("tooltip.inkwright.limb.owner", owner)
                    .m_130940_(ChatFormatting.GRAY));
        }
        // Staleness needs the level's time, so with a null level only the owner line is shown.
        if (level != null) {
            boolean stale = stale(stack, level.m_46467_());
            MutableComponent remaining = Component.m_237115_(
                    stale ? "tooltip.inkwright.limb.stale" : "tooltip.inkwright.limb.mendable");
            tooltip.add(remaining.m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    // ----- mending -----

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return MEND_TICKS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            // Client side only checks ownership and staleness; the server gives the full refusal.
            if (!isOwner(player, stack) || stale(stack, level.m_46467_())) {
                return InteractionResultHolder.m_19100_(stack);
            }
        } else if (player instanceof ServerPlayer wright) {
            String refusal = refusal(wright, stack, level.m_46467_());
            if (refusal != null) {
                say(wright, refusal, stack);
                return InteractionResultHolder.m_19100_(stack);
            }
        }
        // Reached on the client when both quick checks pass, and when f_46443_ is false only if
        // refusal returned null or the player is not a ServerPlayer.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        // Nothing happens unless f_46443_ is false and the user is a ServerPlayer; otherwise the
        // stack comes back untouched.
        if (level.f_46443_ || !(user instanceof ServerPlayer wright)) return stack;

        // refusal runs again here because the owner's state or the world time can have changed
        // during the 60-tick hold.
        String refusal = refusal(wright, stack, level.m_46467_());
        if (refusal != null) {
            say(wright, refusal, stack);
            return stack;
        }

        // When reattach returns false, no weft is spent and the item is kept.
        if (!LimbEvents.reattach(wright, limbOf(stack))) return stack;

        // refusal only returns null after finding a Weft that can afford MEND_COST, so the spend
        // follows a passed affordability check.
        Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft != null) {
            weft.spend(MEND_COST);
            InkwrightNetwork.syncTo(wright, weft);
        }

        stack.m_41774_(1);
        return stack;
    }

    /** null if the limb can be mended; otherwise the message key saying why not. */
    @Nullable
    private static String refusal(ServerPlayer wright, ItemStack stack, long now) {
        // The first failing check decides the message, in this order: owner, staleness, active
        // aura, wrought, then presence and cost.
        if (!isOwner(wright, stack)) return "message.inkwright.limb.mend.not_yours";
        if (stale(stack, now)) return "message.inkwright.limb.mend.stale";

        Limbs limbs = wright.getCapability(Limbs.LIMBS).orElse(null);
        // A missing Limbs capability skips the next three checks and ends at the whole message.
        if (limbs != null && limbs.auraActive(limbOf(stack), now)) {
            return "message.inkwright.limb.mend.aura";
        }
        if (limbs != null && limbs.isWrought(limbOf(stack))) {
            return "message.inkwright.limb.mend.wrought";
        }
        // This branch is the only way to null, and only when a Weft is found and can afford
        // MEND_COST; when has is false the whole refusal is returned.
        if (limbs != null && limbs.has(limbOf(stack))) {
            Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
            if (weft != null && weft.canAfford(MEND_COST)) {
                return null;
            }
            return "message.inkwright.no_capacity";
        }
        return "message.inkwright.limb.mend.whole";
    }

    private static void say(ServerPlayer wright, String key, ItemStack stack) {
        // Every refusal key gets the limb's translation key as its argument.
        wright.m_5661_(Component.m_237110_(key,
                        Component.m_237115_(limbOf(stack).translationKey()))
                .m_130940_(ChatFormatting.GRAY), false);
    }
}
