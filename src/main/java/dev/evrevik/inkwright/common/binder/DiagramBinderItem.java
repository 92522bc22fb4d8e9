/*
 * Handles right-clicks on the binder and builds its tooltip. A use either binds a leaf into the
 * first empty slot, when the other hand holds the item checked below, or opens the study screen on
 * the client. The tooltip counts slots by state from Binders.slots and lists each laid leaf with
 * its freshness.
 */
package dev.evrevik.inkwright.common.binder;

import dev.evrevik.inkwright.client.binder.BinderClient;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The binder item. Two verbs, by what is in the other hand: with the binding item there and an empty
 * slot in the binder, a leaf is bound into that slot; otherwise the client opens the study.
 */
public class DiagramBinderItem extends Item {

    public DiagramBinderItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack binder = player.m_21120_(hand);
        ItemStack other = player.m_21120_(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // A negative index means no slot is empty, which sends the use to the study branch instead
        // of binding.
        int empty = Binders.firstEmpty(binder);
        if (other.m_150930_(Items.f_42516_) && empty >= 0) {
            // Binding runs only on the server side; the client pass just returns success so the
            // hand swings.
            if (player instanceof ServerPlayer wright) Binders.bind(wright, hand, empty);
            return InteractionResultHolder.m_19092_(binder, level.f_46443_);
        }
        // DistExecutor keeps the client-only class from being loaded on a dedicated server; on the
        // server this branch does nothing but return.
        if (level.f_46443_) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BinderClient.openStudy(hand));
        return InteractionResultHolder.m_19092_(binder, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // With no level the time is tick 0, so fading stays zero for any leaf laid at a
        // non-negative tick.
        long now = level == null ? 0L : level.m_46467_();
        int laid = 0, blank = 0, blotted = 0;
        // Slots in any state other than these three are not counted.
        for (Binders.Slot slot : Binders.slots(stack, now)) switch (slot.state()) {
            case LAID -> laid++;
            case BLANK -> blank++;
            case BLOTTED -> blotted++;
        }
        tooltip.add(Component.m_237110_("tooltip.inkwright.binder.leaves", laid, blank, blotted)
                .m_130940_(ChatFormatting.GRAY));
        for (Binders.Slot slot : Binders.slots(stack, now)) {
            if (slot.state() != Binders.State.LAID || slot.leaf() == null || slot.leaf().spell() == null) continue;
            // Slots are shown one-based and freshness as a rounded percent, e.g. slot index 2 with
            // freshness 0.734 shows as 3 and 73.
            tooltip.add(Component.m_237110_("tooltip.inkwright.binder.leaf",
                    slot.index() + 1, Component.m_237115_(slot.leaf().spell().translationKey()),
                    Math.round(slot.leaf().freshness(now) * 100F)).m_130940_(ChatFormatting.DARK_AQUA));
        }
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // only a slot change or a different item re-equips; stack data changes do not
        return slotChanged || !oldStack.m_150930_(newStack.m_41720_());
    }

    /** Client-side item extensions, attached only on the client. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BinderClient.attachBinder(consumer));
    }
}
