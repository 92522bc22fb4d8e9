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
 * An oak gall — the woodsman's ink. {@link #isGall} is how other code picks it out from plain ink.
 */
public class OakGallInkItem extends Item {
	public OakGallInkItem(Properties properties) {
		super(properties);
	}

	/** Whether a stack is an oak gall ink. */
	public static boolean isGall(ItemStack stack) {
		// This matches by item class, so any subclass of OakGallInkItem also counts as gall.
		return stack.m_41720_() instanceof OakGallInkItem;
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		// The tooltip is fixed text; it reads nothing from the stack.
		tooltip.add(Component.m_237115_("tooltip.inkwright.oak_gall.carve").m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237115_("tooltip.inkwright.oak_gall.warning").m_130940_(ChatFormatting.DARK_GRAY));
	}
}
