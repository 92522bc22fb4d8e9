/*
 * Collides as a full cube but has no outline, no visual shape and no rendering, so it blocks
 * movement while staying unseen and untargetable. Each scheduled tick asks UltimateFiguresB
 * whether the ceiling at this position still holds. If it does, the block schedules its next check
 * RECHECK ticks later; otherwise it replaces itself with air, which ends the chain.
 */
package dev.evrevik.inkwright.common.block;

import dev.evrevik.inkwright.common.spell.book.UltimateFiguresB;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible, solid ceiling plate. It rechecks itself on a schedule and stays only
 * while the Ultimate Figure's ceiling still holds; otherwise it turns to air.
 */
public class TurnedCeilingBlock extends Block {

	/** Ticks between checks that the ceiling still holds. */
	private static final int RECHECK = 40;

	public TurnedCeilingBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.m_83040_();
	}

	@Override
	public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Only the collision shape is solid; the other two shapes returned here are empty.
		return Shapes.m_83144_();
	}

	@Override
	public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.m_83040_();
	}

	@Override
	public RenderShape m_7514_(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
		// It lets skylight through and reports full shade brightness, so the invisible plate does
		// not darken the space beneath it.
		return true;
	}

	@Override
	public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
		return 1.0F;
	}

	@Override
	public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		if (UltimateFiguresB.ceilingHolds(level, pos)) {
			level.m_186460_(pos, this, RECHECK);
		} else {
			// Flag 3 updates the neighbours and sends the change to clients.
			level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
		}
	}
}
