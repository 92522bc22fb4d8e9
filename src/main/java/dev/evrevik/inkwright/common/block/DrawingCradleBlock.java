/*
 * A small cradle block with a fixed 12 by 12, 9-high shape, plus a static check that scans the
 * cube around a player for any cradle block.
 */
package dev.evrevik.inkwright.common.block;

import dev.evrevik.inkwright.common.registry.ImplementItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DrawingCradleBlock extends Block {

    /**
     * With REACH 2 the scan covers a 5 by 5 by 5 cube of 125 positions, centred on the player's
     * block position.
     */
    private static final int REACH = 2;
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 9, 14);

    public DrawingCradleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        return SHAPE;
    }

    /**
     * Returns true at the first cradle found, so the scan stops early, and false only after all
     * positions were checked. A cradle 2 blocks away on every axis still counts.
     */
    public static boolean near(Player wright) {
        Level level = wright.m_9236_();
        BlockPos at = wright.m_20183_();
        for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-REACH, -REACH, -REACH),
                at.m_7918_(REACH, REACH, REACH))) {
            if (level.m_8055_(pos).m_60713_(ImplementItems.DRAWING_CRADLE.get())) {
                return true;
            }
        }
        return false;
    }
}
