/*
 * Marks tallow ink as its own item type. Other code can test a stack for it with isTallow, and its
 * tooltip adds two fixed lines.
 */
package dev.evrevik.inkwright.common.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Tallow ink.
 */
public class TallowInkItem extends Item {
    public TallowInkItem(Properties properties) {
        super(properties);
    }

    public static boolean isTallow(ItemStack stack) {
        // The test is on the item's class with instanceof, so a subclass of TallowInkItem counts
        // as tallow too.
        return stack.m_41720_() instanceof TallowInkItem;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.inkwright.tallow.grace")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.tallow.burns")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
