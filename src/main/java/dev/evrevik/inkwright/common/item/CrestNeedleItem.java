/*
 * Routes needle clicks on another player to Bequeathal and plain main-hand use to Carving. The
 * work happens only on the server and only for server-player instances. Clicking a player while
 * sneaking offers a bequeathal; clicking without sneaking accepts one. The tooltip is fixed text.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.crest.Bequeathal;
import dev.evrevik.inkwright.common.crest.Carving;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Crest Needle</b> — offers and accepts bequeathals between players, and begins crest carving.
 */
public class CrestNeedleItem extends Item {

    public CrestNeedleItem(Properties properties) {
        super(properties);
    }

    /** Right-click another player with the needle: sneak to offer a bequeathal, otherwise accept one. */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player user, LivingEntity target, InteractionHand hand) {
        // Off-hand clicks and non-player targets pass, so other handlers can act on them.
        if (hand != InteractionHand.MAIN_HAND || !(target instanceof Player)) {
            return InteractionResult.PASS;
        }
        if (user.m_9236_().f_46443_) {
            // The client reports success without acting; Bequeathal is called only on the server.
            return InteractionResult.SUCCESS;
        }
        if (user instanceof ServerPlayer giver && target instanceof ServerPlayer taker) {
            if (user.m_6144_()) {
                // Both calls take the needle's user first and the clicked player second.
                Bequeathal.offer(giver, taker);
            } else {
                Bequeathal.accept(giver, taker);
            }
        }
        return InteractionResult.CONSUME;
    }

    /** Right-click with the needle in the main hand: begin carving. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Off-hand use passes, so only a needle in the main hand begins carving.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            Carving.begin(serverPlayer);
        }
        // Success on the client and consume on the server, whether or not carving actually began.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Four fixed lines; the cost line is dark red, the others gray.
        tooltip.add(Component.m_237115_("tooltip.inkwright.needle.use")
            .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.needle.cost")
            .m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237115_("tooltip.inkwright.needle.bequeath")
            .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.needle.vault")
            .m_130940_(ChatFormatting.GRAY));
    }
}
