package dev.evrevik.inkwright.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The limbwright's job site. Every one of its states is the limbwright's point of interest, so a
 * villager that claims a placed bench takes up the trade.
 */
public class FittingBenchBlock extends Block {

    public FittingBenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
