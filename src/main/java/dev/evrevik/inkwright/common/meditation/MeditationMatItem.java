/*
 * A block item that refuses placement whenever the target position is below Y 64, messaging a
 * server-side player with the reason, and otherwise leaves placement to the normal block-item
 * path. Its tooltip adds a grey usage line and a darker line stating the altitude rule.
 */
package dev.evrevik.inkwright.common.meditation;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The item that places the {@link MeditationMatBlock}.
 *
 * <p>It refuses to be placed below Y 64 and says why. The tooltip states how to use it and the
 * altitude rule.</p>
 */
public class MeditationMatItem extends BlockItem {

    public MeditationMatItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        // The limit is the same 64 that Meditation.begin checks, so any placed mat can be sat on;
        // a target Y of 63 fails here, 64 passes.
        if (context.m_8083_().m_123342_() < 64) {
            // Only a ServerPlayer gets the message, so a call made for any other player object
            // sends nothing.
            if (context.m_43723_() instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237110_("message.inkwright.mat.too_low",
                        new Object[]{64}), true);
            }
            // Returning before super means no block is placed.
            return InteractionResult.FAIL;
        }
        return super.m_40576_(context);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.inkwright.mat.use").m_130940_(ChatFormatting.GRAY));
        // The 64 fills the translation's placeholder and must stay in step with the check above.
        tooltip.add(Component.m_237110_("tooltip.inkwright.mat.altitude", new Object[]{64})
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
