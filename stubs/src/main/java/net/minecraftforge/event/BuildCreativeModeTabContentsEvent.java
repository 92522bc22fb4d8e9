// Stand-in for Forge 47's net.minecraftforge.event.BuildCreativeModeTabContentsEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Fired on the mod bus once per creative tab; the stacks listeners add are kept in order. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final boolean hasPermissions;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, boolean hasPermissions) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.hasPermissions = hasPermissions;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public boolean hasPermissions() {
        return hasPermissions;
    }

    /** accept(ItemStack) */
    public void m_246342_(ItemStack stack) {
        if (stack.m_41619_()) throw new IllegalArgumentException("Cannot add an empty stack to creative tab " + tabKey.m_135782_());
        entries.add(stack);
    }

    /** accept(ItemLike) */
    public void m_246326_(ItemLike item) {
        m_246342_(new ItemStack(item));
    }

    public void accept(Supplier<? extends ItemLike> item) {
        m_246326_(item.get());
    }

    /** Host-internal: the stacks added so far, in order. */
    public List<ItemStack> entries() {
        return Collections.unmodifiableList(entries);
    }
}
