/*
 * Defines one horizontally facing furniture block whose outline depends on a Kind chosen at
 * construction and on the direction stored in the block state. The state holds only that
 * direction. It defaults to north, is set from the placement context when placed, and is changed
 * by the rotation and mirror transforms. The shape method then picks one of the fixed shapes by
 * kind and direction.
 */
package dev.evrevik.inkwright.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AcademyFurnitureBlock extends HorizontalDirectionalBlock {

    /**
     * Selects which of the four shape families the block uses. The value is final per instance, so
     * each kind needs its own block instance.
     */
    public enum Kind {
        LECTURE_BENCH, PROOF_DESK, BALUSTRADE, WALL_PILASTER
    }

    /**
     * Each bench shape combines a lower part 9 high with an upper part from 9 to 16 that sits
     * against one edge. For north the upper part spans z 13 to 16; south, east and west use the
     * same layout moved to their own edge.
     */
    private static final VoxelShape BENCH_NORTH = Shapes.m_83110_(
            Block.m_49796_(1, 0, 2, 15, 9, 15), Block.m_49796_(1, 9, 13, 15, 16, 16));
    private static final VoxelShape BENCH_SOUTH = Shapes.m_83110_(
            Block.m_49796_(1, 0, 1, 15, 9, 14), Block.m_49796_(1, 9, 0, 15, 16, 3));
    private static final VoxelShape BENCH_EAST = Shapes.m_83110_(
            Block.m_49796_(1, 0, 1, 14, 9, 15), Block.m_49796_(0, 9, 1, 3, 16, 15));
    private static final VoxelShape BENCH_WEST = Shapes.m_83110_(
            Block.m_49796_(2, 0, 1, 15, 9, 15), Block.m_49796_(13, 9, 1, 16, 16, 15));

    /**
     * Desk shapes are full width and 13.5 high and leave a 2-unit strip open on one side, for
     * example z 0 to 2 for north or x 14 to 16 for east.
     */
    private static final VoxelShape DESK_NORTH = Block.m_49796_(0, 0, 2, 16, 13.5, 16);
    private static final VoxelShape DESK_SOUTH = Block.m_49796_(0, 0, 0, 16, 13.5, 14);
    private static final VoxelShape DESK_EAST = Block.m_49796_(0, 0, 0, 14, 13.5, 16);
    private static final VoxelShape DESK_WEST = Block.m_49796_(2, 0, 0, 16, 13.5, 16);

    /**
     * The rail has only two shapes, a 6-wide slab centred on z (5 to 11) or on x, because a
     * direction and its reverse give the same outline.
     */
    private static final VoxelShape RAIL_NS = Block.m_49796_(0, 0, 5, 16, 16, 11);
    private static final VoxelShape RAIL_EW = Block.m_49796_(5, 0, 0, 11, 16, 16);

    /**
     * Each pilaster fills half the depth on one side (z 8 to 16 for north) and spans 3 to 13
     * across.
     */
    private static final VoxelShape PILASTER_NORTH = Block.m_49796_(3, 0, 8, 13, 16, 16);
    private static final VoxelShape PILASTER_SOUTH = Block.m_49796_(3, 0, 0, 13, 16, 8);
    private static final VoxelShape PILASTER_EAST = Block.m_49796_(0, 0, 3, 8, 16, 13);
    private static final VoxelShape PILASTER_WEST = Block.m_49796_(8, 0, 3, 16, 16, 13);

    /**
     * Fixed at construction; the shape switch reads it on every call.
     */
    private final Kind kind;

    public AcademyFurnitureBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        // Makes north the default, so a state built without placement, such as the default state,
        // points north.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers the direction property; without it the constructor and placement would have no
        // property to set.
        builder.m_61104_(new Property[]{f_54117_});
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Starts from the default state and replaces only the direction with one derived from the
        // placement context.
        return this.m_49966_()
                .m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Maps the stored direction through the rotation, so a rotated state points in the rotated
        // direction.
        return state.m_61124_(f_54117_,
                rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Derives a transform from the mirror and the current direction and applies it to the
        // whole state rather than setting the property directly.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.m_61143_(f_54117_);
        // Chooses by kind, then by direction; the default branches send north to the north shape.
        // Example: a PROOF_DESK facing east gets DESK_EAST, which is open on x 14 to 16.
        return switch (kind) {
            case LECTURE_BENCH -> switch (facing) {
                case SOUTH -> BENCH_SOUTH;
                case EAST -> BENCH_EAST;
                case WEST -> BENCH_WEST;
                default -> BENCH_NORTH;
            };
            case PROOF_DESK -> switch (facing) {
                case SOUTH -> DESK_SOUTH;
                case EAST -> DESK_EAST;
                case WEST -> DESK_WEST;
                default -> DESK_NORTH;
            };
            // Axis Z covers both north and south, so those use RAIL_NS, and east and west use
            // RAIL_EW.
            case BALUSTRADE -> facing.m_122434_() == Direction.Axis.Z ? RAIL_NS : RAIL_EW;
            case WALL_PILASTER -> switch (facing) {
                case SOUTH -> PILASTER_SOUTH;
                case EAST -> PILASTER_EAST;
                case WEST -> PILASTER_WEST;
                default -> PILASTER_NORTH;
            };
        };
    }
}
