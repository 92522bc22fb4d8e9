// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    private NonNullList<ItemStack> listFor(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        int[] s = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : listFor(s);
        return list == null ? ItemStack.f_41583_ : list.get(s[0]);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        int[] s = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : listFor(s);
        if (list != null) list.set(s[0], stack == null ? ItemStack.f_41583_ : stack);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        if (stack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }



    @Override public void m_6596_() { timesChanged++; }

    public void m_6211_() { for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_); }
    /** Host-internal: each held stack's inventory tick, as the player's own tick runs it. */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) {
            ItemStack stack = list.get(i);
            // Calls the item directly, skipping the pop-time countdown that Minecraft's stack
            // inventory tick does first.
            if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, f_35978_.m_9236_(), f_35978_, i, f_35977_ == i);
        }
    }


    private boolean stackable(ItemStack into, ItemStack stack) {
        return !into.m_41619_() && ItemStack.m_150942_(into, stack) && into.m_41613_() < Math.min(into.m_41741_(), m_6893_());
    }

    /** add: merges into matching stacks, then empty slots; what does not fit stays in the stack. True if any was taken. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        addAll(stack);
        // When nothing fits, a creative player's stack is left as is and false is returned, unlike
        // Minecraft, which empties the stack and returns true for instabuild players.
        return stack.m_41613_() < before;
    }

    private void addAll(ItemStack stack) {
        int selected = f_35977_ >= 0 && f_35977_ < 9 ? f_35977_ : -1;
        if (selected >= 0 && stackable(f_35974_.get(selected), stack)) mergeInto(selected, stack);
        if (stack.m_41619_()) { m_6596_(); return; }
        if (stackable(f_35976_.get(0), stack)) {
            ItemStack into = f_35976_.get(0);
            int move = Math.min(stack.m_41613_(), Math.min(into.m_41741_(), m_6893_()) - into.m_41613_());
            into.m_41769_(move);
            stack.m_41774_(move);
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (stackable(f_35974_.get(i), stack)) mergeInto(i, stack);
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int move = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
                // Filled slots get no pop time here, unlike Minecraft, which sets 5 for the pickup
                // animation.
                f_35974_.set(i, stack.m_255036_(move));
                stack.m_41774_(move);
            }
        }
        m_6596_();
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack into = f_35974_.get(slot);
        int move = Math.min(stack.m_41613_(), Math.min(into.m_41741_(), m_6893_()) - into.m_41613_());
        if (move <= 0) return;
        into.m_41769_(move);
        stack.m_41774_(move);
    }

    /** placeItemBackInInventory: adds what fits, drops the rest at the player. */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        // Slots change without the slot packets Minecraft sends to a server player from this
        // method.
        if (!stack.m_41619_() && f_35978_ != null) f_35978_.m_36176_(stack, false);
    }





    public ListTag m_36026_(ListTag out) {
        for (int i = 0; i < f_35974_.size(); i++) put(out, i, f_35974_.get(i));
        for (int i = 0; i < f_35975_.size(); i++) put(out, 100 + i, f_35975_.get(i));
        for (int i = 0; i < f_35976_.size(); i++) put(out, 150 + i, f_35976_.get(i));
        return out;
    }
    private static void put(ListTag out, int slot, ItemStack stack) {
        if (stack.m_41619_()) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128344_("Slot", (byte) slot);
        stack.m_41739_(tag);
        out.add(tag);
    }
    public void m_36035_(ListTag in) {
        m_6211_();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag tag = in.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + f_35976_.size()) f_35976_.set(slot - 150, stack);
        }
    }
}
