package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A student's college case standing in the world.
 *
 * <p>Once open it stands a {@link CaseDoorwayBlock} above itself; a player
 * walking into that doorway is sent to the case's school campus.</p>
 */
public final class CollegeCaseBlock extends BaseEntityBlock {

    /** The way the case faces. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /** Index of the case's {@link StudentRole}. */
    public static final IntegerProperty SCHOOL = IntegerProperty.m_61631_("school", 0, 3);

    /** Ticks after opening before the case counts as open. */
    public static final int OPEN_TICKS = 20 * 2;

    /** Height of the doorway in cells. */
    public static final int DOORWAY_CELLS = 2;

    /** Ticks to wait before trying again to stand a blocked doorway. */
    static final int RETRY_TICKS = 2 * 20;

    /** Collision shapes, long side along X or along Z. */
    private static final VoxelShape ACROSS_X = Block.m_49796_(1.0, 0.0, 3.5, 15.0, 6.0, 12.5);
    private static final VoxelShape ACROSS_Z = Block.m_49796_(3.5, 0.0, 1.0, 12.5, 6.0, 15.0);

    public CollegeCaseBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(
                this.f_49792_.m_61090_()
                        .m_61124_(FACING, Direction.NORTH)
                        .m_61124_(SCHOOL, 0)
        );
    }

    @Override
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, SCHOOL);
    }

    /** The case's role, {@link StudentRole#ASHFALL} when the index is unknown. */
    public static StudentRole role(final BlockState state) {
        final StudentRole role = StudentRole.byIndex(state.m_61143_(SCHOOL));
        return role == null ? StudentRole.ASHFALL : role;
    }

    /** Faces back toward the player placing it. */
    @Override
    public BlockState m_5573_(final BlockPlaceContext context) {
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    /**
     * Why a case cannot stand at {@code at} facing {@code facing}, as a
     * translation key, or null when it can.
     */
    public static @Nullable String problem(final LevelReader level, final BlockPos at, final Direction facing) {
        final BlockPos floor = at.m_7495_();
        if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) {
            return "case.inkwright.no_floor";
        }
        for (int up = 1; up <= DOORWAY_CELLS; up++) {
            final BlockPos cell = at.m_6630_(up);
            if (level.m_151570_(cell) || !level.m_8055_(cell).m_247087_()) {
                return "case.inkwright.no_room";
            }
        }
        // The cell in front and the one above it have to be open, on a solid floor.
        final BlockPos front = at.m_121945_(facing);
        if (!open(level, front) || !open(level, front.m_7494_())
                || !level.m_8055_(front.m_7495_()).m_60783_(level, front.m_7495_(), Direction.UP)) {
            return "case.inkwright.no_front";
        }
        return null;
    }

    /** Nothing you can walk into, and no doorway. */
    private static boolean open(final LevelReader level, final BlockPos at) {
        final BlockState state = level.m_8055_(at);
        return state.m_60812_(level, at).m_83281_() && !(state.m_60734_() instanceof CaseDoorwayBlock);
    }

    /** The bottom centre of the cell the case faces. */
    public static Vec3 front(final BlockPos casePos, final BlockState state) {
        return Vec3.m_82539_(casePos.m_121945_(state.m_61143_(FACING)));
    }

    @Override
    public void m_6402_(
            final Level level, final BlockPos pos, final BlockState state,
            final @Nullable LivingEntity placer, final ItemStack stack
    ) {
        super.m_6402_(level, pos, state, placer, stack);

        if (level instanceof ServerLevel server) {
            // A sigil under the case, in the school's colour.
            final Direction facing = state.m_61143_(FACING);
            final var element = Effek.nearestElement(role(state).color());
            Sfx.vfx(server, "sigil_" + element, Vec3.m_82539_(pos).m_82520_(0.0, 0.03, 0.0),
                    new Vec3(facing.m_122429_(), 0.0, facing.m_122431_()), 0.75f);
            server.m_5594_(null, pos, SoundEvents.f_11678_, SoundSource.BLOCKS, 0.9f, 0.8f);
        }
    }

    /**
     * Once the case is open, stands its doorway when it is missing, and tries
     * again later when the cells are blocked.
     */
    static void serverTick(final Level level, final BlockPos pos, final BlockState state, final CollegeCaseBlockEntity entity) {
        final var tick = level.m_46467_();
        if (!(level instanceof ServerLevel server) || !entity.isOpen(tick)) {
            return;
        }
        if (tick < entity.retryAt()) {
            return;
        }
        if (doorwayStands(level, pos)) {
            return;
        }
        if (standDoorway(server, pos, state)) {
            server.m_5594_(null, pos.m_7494_(), SoundEvents.f_11736_, SoundSource.BLOCKS, 0.6f, 1.35f);
        } else {
            // Blocked; try again later.
            entity.retryAt(tick + RETRY_TICKS);
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            final Level level, final BlockState state, final BlockEntityType<T> type
    ) {
        return level.f_46443_ ? null : m_152132_(
                type, CampusAccessContent.CASE_ENTITY.get(), CollegeCaseBlock::serverTick);
    }

    /** Every cell above the case holds the doorway part for its height. */
    public static boolean doorwayStands(final BlockGetter level, final BlockPos casePos) {
        for (int up = 1; up <= DOORWAY_CELLS; up++) {
            final BlockState cell = level.m_8055_(casePos.m_6630_(up));
            if (!(cell.m_60734_() instanceof CaseDoorwayBlock) || cell.m_61143_(CaseDoorwayBlock.PART) != up) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places the doorway cells above the case.
     *
     * <p>When a cell is taken by something that cannot be replaced, takes down
     * any doorway part still standing and returns false.</p>
     */
    public static boolean standDoorway(final ServerLevel level, final BlockPos casePos, final BlockState state) {
        for (int up = 1; up <= DOORWAY_CELLS; up++) {
            final BlockState cell = level.m_8055_(casePos.m_6630_(up));
            if (cell.m_60734_() instanceof CaseDoorwayBlock || cell.m_247087_()) {
                continue;
            }
            // Blocked: take down whatever part of the doorway stands.
            takeDownDoorway(level, casePos);
            return false;
        }

        final BlockState doorway = CampusAccessContent.DOORWAY.get().m_49966_()
                .m_61124_(CaseDoorwayBlock.FACING, state.m_61143_(FACING));
        for (int up = 1; up <= DOORWAY_CELLS; up++) {
            final var cell = casePos.m_6630_(up);
            final BlockState piece = doorway.m_61124_(CaseDoorwayBlock.PART, up);
            if (!level.m_8055_(cell).equals(piece)) {
                level.m_7731_(cell, piece, 3);
            }
        }
        return true;
    }

    /** Removes the doorway cells, and only parts standing at their own height. */
    static void takeDownDoorway(final Level level, final BlockPos casePos) {
        for (int up = 1; up <= DOORWAY_CELLS; up++) {
            final BlockPos cell = casePos.m_6630_(up);
            final BlockState piece = level.m_8055_(cell);
            if (piece.m_60734_() instanceof CaseDoorwayBlock && piece.m_61143_(CaseDoorwayBlock.PART) == up) {
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /**
     * Sends the player to the case's campus, when the case is open and they
     * stand in the column above it.
     */
    static void walkThrough(
            final Level level, final BlockPos pos, final BlockState severedState, final ServerPlayer walker
    ) {
        if (!(level.m_7702_(pos) instanceof final CollegeCaseBlockEntity entity) || !entity.isOpen(level.m_46467_())) {
            return;
        }

        // Only a player in the column above the case goes through.
        if (Mth.m_14107_(walker.m_20185_()) != pos.m_123341_() || Mth.m_14107_(walker.m_20189_()) != pos.m_123343_()) {
            return;
        }

        CampusTravel.enter(
                walker,
                role(severedState),
                front(pos, severedState),
                severedState.m_61143_(FACING).m_122435_()
        );
    }

    @Override
    public InteractionResult m_6227_(
            final BlockState state, final Level level, final BlockPos pos, final Player player,
            final InteractionHand hand, final BlockHitResult hit
    ) {
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(level.m_7702_(pos) instanceof final CollegeCaseBlockEntity entity)) {
            return InteractionResult.PASS;
        }
        final Component school = Component.m_237115_(role(state).school().translationKey());

        // Sneaking folds the case; otherwise tell whose it is.
        if (!player.m_36341_()) {
            final String who = entity.ownerName().isEmpty() ? "?" : entity.ownerName();
            player.m_5661_(
                    Component.m_237110_(
                            entity.isOpen(level.m_46467_()) ? "case.inkwright.owned" : "case.inkwright.opening",
                            who,
                            school
                    ),
                    true
            );
            return InteractionResult.CONSUME;
        }

        return fold(level, pos, state, player)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }

    /** Turns a case back into its briefcase and gives it to the player. */
    public static boolean fold(final Level level, final BlockPos pos, final BlockState state, final Player player) {
        if (!(level.m_7702_(pos) instanceof final CollegeCaseBlockEntity entity)) {
            return false;
        }
        if (!entity.mayFold(player)) {
            player.m_5661_(
                    Component.m_237110_("case.inkwright.not_yours", entity.ownerName()),
                    true
            );
            return false;
        }
        final ItemStack drop = entity.toItem(role(state));
        // Keeps the removal below from dropping a second briefcase.
        entity.markFolded();
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        if (!player.m_150109_().m_36054_(drop)) {
            player.m_36176_(drop, false);
        }
        player.m_5661_(Component.m_237115_("case.inkwright.folded"), true);
        level.m_5594_(null, pos, SoundEvents.f_11678_, SoundSource.BLOCKS, 0.9f, 1.1f);
        return true;
    }

    @Override
    public float m_5880_(final BlockState state, final Player player, final BlockGetter level, final BlockPos pos) {
        // Only a player who may fold the case can break it.
        if (level.m_7702_(pos) instanceof final CollegeCaseBlockEntity entity && !entity.mayFold(player)) {
            return 0.0f;
        }
        return super.m_5880_(state, player, level, pos);
    }

    /**
     * Drops the briefcase when the case is removed other than by folding, and
     * takes down its doorway.
     */
    @Override
    public void m_6810_(final BlockState state, final Level level, final BlockPos pos, final BlockState replacement, final boolean moving) {
        final boolean gone = !state.m_60713_(replacement.m_60734_());
        if (gone && !level.f_46443_) {
            // No drop while block snapshots are being restored.
            if (level.m_7702_(pos) instanceof final CollegeCaseBlockEntity entity
                    && !entity.folded()
                    && !level.restoringBlockSnapshots) {
                final ItemStack drop = entity.toItem(role(state));
                Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.25, pos.m_123343_() + 0.5, drop);
            }
            CollegeCaseBlock.takeDownDoorway(level, pos);
        }
        super.m_6810_(state, level, pos, replacement, moving);
    }

    @Override
    public ItemStack m_7397_(final BlockGetter level, final BlockPos pos, final BlockState state) {
        // Picking the block gives the briefcase.
        return new ItemStack(CampusAccessContent.briefcase(role(state)));
    }

    @Override
    public VoxelShape m_5940_(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return state.m_61143_(FACING).m_122434_() == Direction.Axis.Z ? ACROSS_X : ACROSS_Z;
    }

    @Override
    public RenderShape m_7514_(final BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(final BlockPos pos, final BlockState state) {
        return new CollegeCaseBlockEntity(pos, state);
    }

    @Override
    public BlockState m_6843_(final BlockState state, final Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(final BlockState state, final Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    /** Mobs do not path through a case. */
    @Override
    public boolean m_7357_(final BlockState state, final BlockGetter level, final BlockPos pos, final PathComputationType type) {
        return false;
    }
}
