// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.DropExperienceBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;

public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;

    public DropExperienceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties, IntProvider xpRange) {
        super(properties);
        this.xpRange = xpRange;
    }

    @Override
    public int getExpDrop(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level,
                          net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos pos, int fortune, int silkTouch) {
        return silkTouch == 0 ? xpRange.m_214085_(random) : 0;
    }
}
