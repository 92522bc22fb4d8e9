// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu: only what Inkwright uses; not the real class.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int f_38840_;
    public final List<Slot> f_38839_ = new ArrayList<>();
    private final List<ContainerData> dataSlots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> type() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /**
     * Stored as is here; Minecraft syncs each of its indices to the client through data slots.
     */
    protected void m_38884_(ContainerData data) {
        dataSlots.add(data);
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public void m_38946_() {
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /**
     * Empty here; Minecraft gives back or drops the stack a server player holds on the cursor.
     */
    public void m_6877_(Player player) {
    }

    protected void m_150411_(Player player, net.minecraft.world.Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_7407_(i, container.m_8020_(i).m_41613_());
            if (stack.m_41619_()) continue;
            if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
    }

    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    protected boolean m_38903_(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int k = 0; k < end - start && !stack.m_41619_(); k++) {
                int i = backwards ? end - 1 - k : start + k;
                Slot slot = f_38839_.get(i);
                ItemStack in = slot.m_7993_();
                if (pass == 0 && !in.m_41619_() && ItemStack.m_150942_(stack, in)) {
                    int room = Math.min(slot.maxStackSize(), in.m_41741_()) - in.m_41613_();
                    if (room > 0) {
                        int n = Math.min(room, stack.m_41613_());
                        in.m_41769_(n);
                        stack.m_41774_(n);
                        slot.m_6654_();
                        moved = true;
                    }
                } else if (pass == 1 && in.m_41619_() && slot.m_5857_(stack)) {
                    int n = Math.min(stack.m_41613_(), Math.min(slot.maxStackSize(), stack.m_41741_()));
                    slot.m_5852_(stack.m_41620_(n));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
