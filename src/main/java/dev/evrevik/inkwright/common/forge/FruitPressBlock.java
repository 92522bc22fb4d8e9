/*
 * A press block that, when used on the server, turns one Ichor fruit held in the main hand and one
 * f_42590_ item held in the off hand into a single Ichor item. Any other held items only produce a
 * hint message. The client just reports success. The player is given the result, or it is dropped
 * when the inventory is full, and a sound and particles play above the block.
 */
package dev.evrevik.inkwright.common.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class FruitPressBlock extends Block {
    public FruitPressBlock() { super(Properties.m_60926_(Blocks.f_50069_).m_60978_(2F).m_60955_()); }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main-hand use is handled, so one click never crushes twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client returns SUCCESS without checking items; the server alone consumes items and
        // gives the result.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        ItemStack fruit = player.m_21205_(); ItemStack bottle = player.m_21206_();
        if (!fruit.m_150930_(HephaestusContent.FRUIT.get()) || !bottle.m_150930_(Items.f_42590_)) {
            player.m_5661_(Component.m_237113_("Hold Ichor fruit in your main hand and an empty bottle in your off hand, then crush it here."), true);
            // Returning CONSUME even on wrong items ends handling of the click here.
            return InteractionResult.CONSUME;
        }
        // Exactly one of each input is used up per click.
        fruit.m_41774_(1); bottle.m_41774_(1); ItemStack ichor = new ItemStack(HephaestusContent.ICHOR.get());
        // When the inventory cannot take the Ichor, it is dropped at the player instead.
        if (!player.m_150109_().m_36054_(ichor)) player.m_36176_(ichor, false);
        level.m_5594_(null, pos, SoundEvents.f_12388_, SoundSource.BLOCKS, .8F, .6F);
        ((ServerLevel)level).m_8767_(ParticleTypes.f_123780_, pos.m_123341_()+.5D, pos.m_123342_()+1D, pos.m_123343_()+.5D, 8, .2D, .1D, .2D, .01D);
        return InteractionResult.CONSUME;
    }
}
