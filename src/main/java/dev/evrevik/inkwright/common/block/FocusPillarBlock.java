package dev.evrevik.inkwright.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A course of focus pillar. Stacked three high on the four pillar feet of a standing work's frame,
 * it raises the lesser working; {@link dev.evrevik.inkwright.common.work.WorkPattern} checks for it
 * by block, in any state.
 */
public class FocusPillarBlock extends Block {

    public FocusPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
