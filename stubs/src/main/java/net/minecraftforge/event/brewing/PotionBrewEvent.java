// Stand-in for Forge 47's net.minecraftforge.event.brewing.PotionBrewEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event.brewing;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class PotionBrewEvent extends Event {
    private final NonNullList<ItemStack> stacks;

    protected PotionBrewEvent(NonNullList<ItemStack> stacks) {
        this.stacks = stacks;
    }

    public ItemStack getItem(int index) {
        if (index < 0 || index >= stacks.size()) return ItemStack.f_41583_;
        return stacks.get(index);
    }

    public void setItem(int index, ItemStack stack) {
        if (index < stacks.size()) stacks.set(index, stack);
    }

    public int getLength() {
        return stacks.size();
    }

    @Cancelable
    public static class Pre extends PotionBrewEvent {
        public Pre(NonNullList<ItemStack> stacks) {
            super(stacks);
        }
    }

    public static class Post extends PotionBrewEvent {
        public Post(NonNullList<ItemStack> stacks) {
            super(stacks);
        }
    }
}
