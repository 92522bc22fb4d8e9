/*
 * A thin stake that halves a player's share when a tithe can be drawn from the chunk weft at the
 * stake, and wears down each time it does. temper is the entry point. It finds the first stake
 * within REACH of the player and checks that the weft there is not fallow. It then tries the draw,
 * and on success corrodes that stake and returns the reduced share. The block also turns to air
 * when the block below stops supporting it.
 */
package dev.evrevik.inkwright.common.block;

import dev.evrevik.inkwright.common.particle.ToolMotes;
import dev.evrevik.inkwright.common.registry.ImplementItems;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class GroundingStakeBlock extends Block {

    /**
     * Counts successful draws. At 3, the next corrode removes the stake instead of raising the
     * value.
     */
    public static final IntegerProperty WEAR = IntegerProperty.m_61631_("wear", 0, 3);

    /**
     * Search radius around the player, giving a 9 by 9 by 9 cube of 729 positions.
     */
    private static final int REACH = 4;
    /**
     * Half the share is diverted, and the weft must give six times that amount. Example: share 4
     * diverts 2, draws 12 from the weft and returns 2.
     */
    private static final float DIVERSION = 0.5f;
    private static final float GROUND_TITHE = 6.0f;
    private static final VoxelShape SHAPE = Block.m_49796_(6, 0, 6, 10, 13, 10);

    public GroundingStakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(WEAR, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{WEAR});
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The stake survives only while the block below passes the upward face check.
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Rechecks support only when the change came from below; other neighbour changes keep the
        // state. Returning air removes the stake.
        return direction == Direction.DOWN && !m_7898_(state, level, pos)
                ? Blocks.f_50016_.m_49966_()
                : state;
    }

    public static float temper(ServerPlayer wright, float share) {
        // A non-positive share or a non-server level returns the share unchanged, as does each
        // later failure.
        if (share <= 0 || !(wright.m_9236_() instanceof ServerLevel level)) {
            return share;
        }
        BlockPos stake = find(level, wright.m_20183_());
        if (stake == null) {
            return share;
        }
        ChunkWeft ground = ChunkWeftCapability.at(level, stake);
        // Missing weft data, or weft that is fallow at the level time read here, means no
        // diversion.
        if (ground == null || ground.isFallow(level.m_46467_())) {
            return share;
        }

        float diverted = share * DIVERSION;
        // Corrosion and the message happen only after a successful draw, so a failed draw neither
        // wears the stake nor reduces the share.
        if (!ChunkWeftCapability.tryDraw(level, stake, diverted * GROUND_TITHE)) {
            return share;
        }
        corrode(level, stake);
        wright.m_5661_(Component.m_237115_("message.inkwright.stake.grounded")
                .m_130940_(ChatFormatting.GRAY), true);
        return share - diverted;
    }

    @Nullable
    private static BlockPos find(ServerLevel level, BlockPos around) {
        for (BlockPos pos : BlockPos.m_121940_(around.m_7918_(-REACH, -REACH, -REACH),
                around.m_7918_(REACH, REACH, REACH))) {
            if (level.m_8055_(pos).m_60713_(ImplementItems.GROUNDING_STAKE.get())) {
                return pos.m_7949_();
            }
        }
        return null;
    }

    private static void corrode(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        int wear = state.m_61143_(WEAR);
        // The last wear value is one less than the number of allowed values, 3 here. A stake
        // already at 3 is removed with a sound, motes and a shockwave.
        if (wear >= WEAR.m_6908_().size() - 1) {
            level.m_7471_(pos, false);
            level.m_5594_(null, pos, SoundEvents.f_12058_,
                    SoundSource.BLOCKS, 0.7f, 1.4f);
            ToolMotes.spike(level, Vec3.m_82539_(pos), 0xFF6E5A44);
            // The key combines position and time and is forced odd by OR 1, so it is never zero.
            int key = Objects.hash(pos, level.m_46467_()) | 1;
            // The try-with-resources closes the Sfx scope once the shockwave is emitted.
            try (Sfx.As stake = Sfx.as("tool_grounding_stake", key, 40)) {
                Sfx.shockwave(level, Vec3.m_82539_(pos), 0.4, 0xFF6E5A44);
            }
            return;
        }
        // Otherwise raises wear by one with flag 3 and plays a softer sound. Three successful
        // draws take a fresh stake from 0 to 3, and the fourth removes it.
        level.m_7731_(pos, state.m_61124_(WEAR, wear + 1), 3);
        level.m_5594_(null, pos, SoundEvents.f_12201_,
                SoundSource.BLOCKS, 0.6f, 0.7f);
    }
}
