/*
 * Defines a hanging fruit block with an AGE from 0 to 3. Random ticks advance AGE one step at a
 * time. Using the block at AGE 3 drops two FRUIT on the server and resets AGE to 0. It can only
 * stand below HephaestusContent LEAVES or LOG, and a neighbour update that finds neither above
 * turns it into air. IchorTreeFeature places it already at AGE 3.
 */
package dev.evrevik.inkwright.common.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A fruit pod hanging beneath Ichorwood leaves or a log. It ripens over random ticks and, once
 * ripe, drops fruit when used and starts over.
 */
public final class IchorPodBlock extends Block {
    /**
     * The code only ever sets AGE to values from 0 to 3.
     */
    public static final IntegerProperty AGE = BlockStateProperties.f_61407_;

    public IchorPodBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50262_)
                .m_60977_()
                .m_60953_(state -> state.m_61143_(AGE) == 3 ? 8 : 2));
        // New pods start unripe at AGE 0.
        m_49959_(f_49792_.m_61090_().m_61124_(AGE, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // AGE has to be added here, or every read or write of AGE on this block's states would
        // fail.
        builder.m_61104_(AGE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The box spans 4 to 12 on x and z and 3 to 16 on y out of 16, so it touches the top face
        // where the pod hangs.
        return Block.m_49796_(4, 3, 4, 12, 16, 12);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Only the block directly above counts as support: it must be the mod's leaves or log.
        return level.m_8055_(pos.m_7494_()).m_60713_(HephaestusContent.LEAVES.get())
                || level.m_8055_(pos.m_7494_()).m_60713_(HephaestusContent.LOG.get());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Checked on every neighbour update, so removing the block above turns the pod into air on
        // the next update.
        return m_7898_(state, level, pos) ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.m_61143_(AGE);
        // AGE moves up one step only when the draw returns 0 and stops at 3. Flag 2 is used here,
        // while harvesting uses 3.
        if (age < 3 && random.m_188503_(5) == 0) level.m_7731_(pos, state.m_61124_(AGE, age + 1), 2);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // An unripe pod returns PASS, so other handling of the click still runs.
        if (state.m_61143_(AGE) < 3) return InteractionResult.PASS;
        // Drops, the reset and the sound happen only on the server, so the fruit is not duplicated
        // client-side.
        if (!level.f_46443_) {
            m_49840_(level, pos, new ItemStack(HephaestusContent.FRUIT.get(), 2));
            level.m_7731_(pos, state.m_61124_(AGE, 0), 3);
            level.m_5594_(null, pos, SoundEvents.f_12457_,
                    SoundSource.BLOCKS, 1f, .8f);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
