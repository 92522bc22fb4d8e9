package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.registry.ModBlocks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The notation book — a {@link BlockItem} that places the Grimoire block.
 */
public class NotationBookItem extends BlockItem {
	public NotationBookItem(Properties properties) {
		// The block is taken from its registry entry here, so this item must be built after the
		// Grimoire is registered.
		super(ModBlocks.GRIMOIRE.get(), properties);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		// The tooltip is only static text and does not depend on the stack or level.
		tooltip.add(Component.m_237115_("tooltip.inkwright.notation.about").m_130940_(ChatFormatting.DARK_GRAY));
		tooltip.add(Component.m_237115_("tooltip.inkwright.notation.use").m_130940_(ChatFormatting.GRAY));
	}
}
