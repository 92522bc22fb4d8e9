/*
 * A plant-type block with a low 10 by 10, 6-high shape, whose support rule accepts any block whose
 * upward face passes the face check.
 */
package dev.evrevik.inkwright.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FallowSaltBlock extends BushBlock {

    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 6, 13);

    public FallowSaltBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60783_(level, pos, Direction.UP);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        return SHAPE;
    }
}
