package dev.evrevik.inkwright.client.binder;

import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.binder.Leaf;
import dev.evrevik.inkwright.common.binder.PinnedLeafEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

//the leaf key: pressing it closes a leaf, scrolling while holding it picks which laid leaf of the off-hand binder.
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BinderInput {

    //the leaf the key closes, tracked by id rather than by slot index.
    @Nullable private static UUID marked;

    private BinderInput() {}

    @Nullable
    public static UUID marked() { return marked; }

    /**
     * null clears the mark; keyLeaf then falls back to the first laid leaf.
     */
    public static void mark(@Nullable UUID leaf) { marked = leaf; }

    //the laid slots of the off-hand binder; empty when the off hand holds no binder.
    public static List<Binders.Slot> laidInOffHand(LocalPlayer player) {
        List<Binders.Slot> laid = new ArrayList<>();
        ItemStack binder = player.m_21206_();
        if (!Binders.isBinder(binder)) return laid;
        for (Binders.Slot slot : Binders.slots(binder, player.m_9236_().m_46467_()))
            if (slot.state() == Binders.State.LAID) laid.add(slot);
        return laid;
    }

    //the marked leaf if it is still laid, otherwise the first laid one.
    @Nullable
    public static Binders.Slot keyLeaf(LocalPlayer player) {
        List<Binders.Slot> laid = laidInOffHand(player);
        for (Binders.Slot slot : laid)
            if (slot.leaf() != null && slot.leaf().id().equals(marked)) return slot;
        return laid.isEmpty() ? null : laid.get(0);
    }

    @SubscribeEvent
    public static void binderKeyTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // runs once per tick, in the END phase only.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // while this returns early the loop below does not run, so any queued presses stay queued.
        if (player == null || mc.f_91080_ != null) return;

        // opens one close screen for each queued press until m_90859_ answers false.
        while (dev.evrevik.inkwright.client.InkwrightKeys.LEAF.m_90859_()) {
            BinderClient.CloseTarget target = target(player);
            if (target != null) BinderClient.openClose(target);
        }
    }

    @Nullable
    private static BinderClient.CloseTarget target(LocalPlayer player) {
        //a leaf held in the off hand, in a binder or loose.
        if (Binders.offHandBinder(player)) {
            Binders.Slot slot = keyLeaf(player);
            // entityId is -1 for binder and loose targets; only a pinned target carries a real
            // entity id.
            return slot == null || slot.leaf() == null ? null
                    : new BinderClient.CloseTarget(Binders.Source.BINDER, -1, slot.leaf().id());
        }
        if (Binders.offHandLeaf(player)) {
            Leaf leaf = Binders.leafOf(player.m_21206_());
            // a blotted loose leaf gives no target, so the key does nothing.
            if (leaf == null || leaf.isBlotted(player.m_9236_().m_46467_())) return null;
            return new BinderClient.CloseTarget(Binders.Source.LOOSE, -1, leaf.id());
        }

        //a leaf pinned in the world, if it can be closed from here.
        PinnedLeafEntity pinned = Binders.aimedLeaf(player);
        // a pinned entity without a leaf gives no target.
        if (pinned != null && pinned.leaf() != null && Binders.closesRemotely(player, pinned))
            return new BinderClient.CloseTarget(Binders.Source.PINNED, pinned.m_19879_(), pinned.leaf().id());
        return null;
    }

    //scrolling while the leaf key is held changes which laid leaf the key closes.
    @SubscribeEvent
    public static void binderKeyScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91080_ != null) return;
        if (!dev.evrevik.inkwright.client.InkwrightKeys.LEAF.m_90857_()) return;

        List<Binders.Slot> laid = laidInOffHand(player);
        if (laid.isEmpty()) return;

        Binders.Slot current = keyLeaf(player);
        // stays 0 when the current leaf is not among the laid ones, so stepping starts from the
        // first.
        int at = 0;
        for (int i = 0; i < laid.size(); i++)
            if (current != null && current.index() == laid.get(i).index()) at = i;

        //scrolling up steps back, scrolling down steps forward
        int step = event.getScrollDelta() > 0 ? -1 : 1;
        //floorMod wraps through zero, where bare % would hand back a negative slot.
        Binders.Slot next = laid.get(Math.floorMod(at + step, laid.size()));
        // scrolling up from the first of 3 laid leaves lands on floorMod(-1, 3) = 2, the last one.
        // A slot with no leaf clears the mark, which sends the key back to the first laid leaf.
        mark(next.leaf() == null ? null : next.leaf().id());
        // cancelled only when a laid leaf was stepped to, so the scroll goes no further than this
        // handler.
        event.setCanceled(true);
    }
}
