/*
 * Defines an item that stores a float amount of weft in its tag under StoredWeft, bounded to 0–80
 * when made through of or full. drain lowers the amount without going below zero. isSpent treats
 * anything at or under 0.01 as empty. The bar and the tooltip both read the same stored value.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** The sealed instruction — a carried pocket of weft. */
public class SealedFormItem extends Item {

    private static final String TAG_STORED = "StoredWeft";
    public static final float CAPACITY = 80f;
    private static final float SPENT_EPSILON = 0.01f;
    private static final int BAR_COLOR = 0x8fe5de;

    public SealedFormItem(Properties properties) {
        super(properties);
    }

    public static ItemStack of(float amount) {
        ItemStack stack = new ItemStack(ModItems.SEALED_FORM.get());
        // The amount is clamped into 0–CAPACITY, so of(120) stores 80 and of(-5) stores 0.
        stack.m_41784_().m_128350_(TAG_STORED, Mth.m_14036_(amount, 0f, CAPACITY));
        return stack;
    }

    public static ItemStack full() {
        return of(CAPACITY);
    }

    public static float stored(ItemStack stack) {
        // A stack without a tag reads as 0 instead of failing.
        return stack.m_41783_() == null ? 0f : stack.m_41783_().m_128457_(TAG_STORED);
    }

    /** Draws down the stored charge by a spend; returns what remains. */
    public static float drain(ItemStack stack, float cost) {
        // Clamped at zero: stored 10 minus cost 25 writes and returns 0, not -15.
        float remaining = Math.max(0f, stored(stack) - cost);
        stack.m_41784_().m_128350_(TAG_STORED, remaining);
        return remaining;
    }

    public static boolean isSpent(ItemStack stack) {
        // A small threshold instead of exact zero absorbs float leftovers from repeated drains, so
        // 0.005 counts as spent.
        return stored(stack) <= SPENT_EPSILON;
    }

    /** The stored charge is always shown as a bar. */
    @Override
    public boolean m_142522_(ItemStack stack) {
        return true;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Bar width is 13 × stored/80, rounded: 40 stored gives 6.5, which rounds to 7; the clamp
        // holds any over-capacity value at 13.
        return Math.round(13f * Mth.m_14036_(stored(stack) / CAPACITY, 0f, 1f));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return BAR_COLOR;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.inkwright.sealed.stored",
                String.format("%.0f", stored(stack))).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.inkwright.sealed.instruction")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.sealed.age")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
