package dev.evrevik.inkwright.common.block;

import dev.evrevik.inkwright.common.item.CarriedFocusItem;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The slate: right-clicking it as an initiated player opens the Concentric Inscription,
 * offering three rings plus the extra rings this slate adds.
 */
public class SlateBlock extends Block {

	/**
	 * Placement turns this to face the placer, and the constructor's default state faces north.
	 */
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

	/**
	 * Added to a base of three rings. For example, 2 gives 5, which is then passed through
	 * CarriedFocusItem.ringsFor.
	 */
	private final int extraRuneRings;
	private final VoxelShape shape;

	/**
	 * @param extraRuneRings extra ring layers this slate adds
	 * @param heightPixels collision/outline height in pixels
	 */
	public SlateBlock(BlockBehaviour.Properties properties, int extraRuneRings, int heightPixels) {
		super(properties);
		this.extraRuneRings = extraRuneRings;
		// The outline is inset one pixel on X and Z, spanning 1 to 15, and rises heightPixels from
		// the floor. For example, 2 gives a 14×14 plate two pixels tall.
		this.shape = Block.m_49796_(1, 0, 1, 15, heightPixels, 15);
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(new Property[]{FACING});
	}

	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		// Uses the opposite of the placer's horizontal direction, so the front faces the player
		// who placed it.
		return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return this.shape;
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hit) {
		// All checks and the screen opening happen on the server only. The client just reports the
		// sided result below.
		if (!level.f_46443_ && player instanceof ServerPlayer sp) {
			// Only initiated players may work a slate.
			if (!Initiation.isInitiated(sp)) {
				Initiation.sayRefusal(sp);
				return InteractionResult.FAIL;
			}
			// The carried focus decides the rings offered from the slate's base count.
			InkwrightNetwork.openInscribe(sp, CarriedFocusItem.ringsFor(sp, 3 + this.extraRuneRings));
		}
		// The client gets SUCCESS so the hand swings, and the server gets CONSUME. A refused
		// player gets FAIL instead.
		return InteractionResult.m_19078_(level.f_46443_);
	}
}
