/*
 * Wall-mounted block whose lifecycle is mirrored in the level's TallyBoards registry. Placing it
 * where a different block stood hangs the board there, and replacing it with a different block
 * strikes it. A right-click on the server hangs the board first if it is not yet registered, then
 * reads it to the player. Placement and the neighbour update share one survival rule, so a board
 * whose backing wall stops being sturdy turns to air, and that replacement goes through the strike
 * path.
 */
package dev.evrevik.inkwright.common.block;

import dev.evrevik.inkwright.common.tally.TallyBoards;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A Tally Board hung on a wall. Placing it registers the board, breaking it strikes it,
 * and right-clicking it reads the board to the player.
 */
public class TallyBoardBlock extends HorizontalDirectionalBlock {

	/**
	 * Each shape is a 12 by 14 pixel plate two pixels deep, pressed against the wall behind the
	 * board; NORTH sits at z 14 to 16 because a board facing north hangs on the block to its
	 * south.
	 */
	private static final VoxelShape NORTH = Block.m_49796_(2, 1, 14, 14, 15, 16);
	private static final VoxelShape SOUTH = Block.m_49796_(2, 1, 0, 14, 15, 2);
	private static final VoxelShape WEST = Block.m_49796_(14, 1, 2, 16, 15, 14);
	private static final VoxelShape EAST = Block.m_49796_(0, 1, 2, 2, 15, 14);

	public TallyBoardBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(new Property[]{f_54117_});
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The facing always comes from a horizontal clicked face, so NORTH is the only value left
		// to the default branch.
		return switch (state.m_61143_(f_54117_)) {
			case SOUTH -> SOUTH;
			case WEST -> WEST;
			case EAST -> EAST;
			default -> NORTH;
		};
	}

	/** Wall-mounted: the board faces away from the clicked wall; floors and ceilings are refused. */
	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		Direction face = context.m_43719_();
		// A clicked top or bottom face has a vertical axis, and returning null cancels the
		// placement.
		if (face.m_122434_().m_122478_()) return null;
		BlockState state = this.m_49966_().m_61124_(f_54117_, face);
		return state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
	}

	@Override
	public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
		// The wall is the block behind the board, and it must be sturdy on the face that points
		// back at the board; for a board facing EAST the wall is the block to the west and its
		// east face is tested.
		Direction back = state.m_61143_(f_54117_).m_122424_();
		BlockPos wall = pos.m_121945_(back);
		return level.m_8055_(wall).m_60783_(level, wall, back.m_122424_());
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
			LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
		// Only an update coming from the wall side can remove the board; changes to any other
		// neighbour keep the state as it is.
		if (direction == state.m_61143_(f_54117_).m_122424_() && !this.m_7898_(state, level, pos)) {
			return Blocks.f_50016_.m_49966_();
		}
		return state;
	}

	@Override
	public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
		super.m_6807_(state, level, pos, old, moving);
		// Skipped when the old state is the same block, so a state change in place does not hang
		// the board a second time; only the server registry is touched.
		if (!state.m_60713_(old.m_60734_()) && level instanceof ServerLevel server) {
			TallyBoards.of(server).hang(pos);
		}
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
		// The board is struck before the superclass removal runs, and only when the replacement is
		// a different block.
		if (!state.m_60713_(replacement.m_60734_()) && level instanceof ServerLevel server) {
			TallyBoards.of(server).strike(pos);
		}
		super.m_6810_(state, level, pos, replacement, moving);
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hit) {
		if (!level.f_46443_ && player instanceof ServerPlayer reader && level instanceof ServerLevel server) {
			TallyBoards boards = TallyBoards.of(server);
			// Register the board if it is missing, then read it.
			if (boards.isHung(pos) || boards.hang(pos)) {
				boards.read(reader, pos);
				level.m_5594_(null, pos, SoundEvents.f_12634_,
						SoundSource.BLOCKS, 0.7F, 1.2F);
			} else {
				// hang returned false, so the board stays unregistered; the player gets the
				// crowded message and the click is consumed without a sound.
				reader.m_5661_(Component.m_237115_("message.inkwright.tally_board.crowded").m_130940_(ChatFormatting.RED), false);
				return InteractionResult.CONSUME;
			}
		}
		// Reports success on the client and consume on the server.
		return InteractionResult.m_19078_(level.f_46443_);
	}
}
