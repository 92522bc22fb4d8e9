/*
 * A placeable tally board. Placement is inherited unchanged from BlockItem, and this class only
 * adds two fixed tooltip lines that show whatever the stack is.
 */
package dev.evrevik.inkwright.common.item;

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
 * The placeable item form of a tally board. Carries no state of its own.
 */
public class TallyBoardItem extends BlockItem {
    public TallyBoardItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        // The lines never read the stack, so every tally board shows the same text.
        tooltip.add(Component.m_237115_("tooltip.inkwright.tally_board.use")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.tally_board.cost")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
