/*
 * Makes the item that places the Grimoire block and, when used in the air, opens the guidebook
 * screen. The screen opens only on the client; the server returns a plain sided result, so both
 * sides agree on the outcome of the use.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.client.screen.GuidebookScreen;
import dev.evrevik.inkwright.common.registry.ModBlocks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The notation book — a {@link BlockItem} that places the Grimoire block. Used in the air, it opens
 * its pages, the Notation guidebook.
 */
public class NotationBookItem extends BlockItem {
	public NotationBookItem(Properties properties) {
		// The block is fetched once, when the item is constructed, so the Grimoire's registry
		// entry must already be resolvable by then.
		super(ModBlocks.GRIMOIRE.get(), properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		// The pages open on the client only.
		if (level.f_46443_) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuidebookScreen.open());
		// Returns success on the client and consume on the server, handing back the held stack
		// unchanged, since opening the book uses nothing up.
		return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		// Two fixed lines that are the same for every stack, with the about line shaded darker
		// than the use hint.
		tooltip.add(Component.m_237115_("tooltip.inkwright.notation.about").m_130940_(ChatFormatting.DARK_GRAY));
		tooltip.add(Component.m_237115_("tooltip.inkwright.notation.use").m_130940_(ChatFormatting.GRAY));
	}
}
