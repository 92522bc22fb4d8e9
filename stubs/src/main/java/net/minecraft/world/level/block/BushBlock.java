// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BushBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class BushBlock extends Block {
    public BushBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Minecraft's bush accepts only dirt-tagged blocks and farmland; this stub accepts far more.
     */
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.m_60795_() && !state.m_278721_();
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return m_6266_(level.m_8055_(below), level, below);
    }
}
