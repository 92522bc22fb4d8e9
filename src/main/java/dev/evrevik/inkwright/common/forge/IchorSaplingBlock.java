/*
 * Defines a bush that grows into an IchorTreeFeature tree, either on random ticks or with bone
 * meal. It uses IchorTreeFeature.soil as its placement test and IchorTreeFeature.grow as its
 * growth step. When grow finds no soil or no room it returns false and the sapling just stays.
 */
package dev.evrevik.inkwright.common.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A sapling on Nether soil that grows into an Ichorwood tree by random ticks or bone meal. */
public final class IchorSaplingBlock extends BushBlock implements BonemealableBlock {
    public IchorSaplingBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50700_).m_60977_());
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        // Uses the same soil test that grow checks, so a planted sapling always sits on ground the
        // tree accepts.
        return IchorTreeFeature.soil(state);
    }

    @Override
    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean clientSide) {
        // Bone meal is always accepted and used up, and the line below decides whether that use
        // actually grows the tree.
        return true;
    }

    @Override
    public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // Growth succeeds when the float draw is below 0.45, and a failed roll still uses the bone
        // meal.
        return random.m_188501_() < 0.45f;
    }

    @Override
    public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // The result of grow is ignored, so with no room left the sapling stays in place.
        IchorTreeFeature.grow(level, pos, random);
    }

    /**
     * ServerLevel is passed where grow expects a WorldGenLevel.
     */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Tries to grow on about one random tick in twelve.
        if (random.m_188503_(12) == 0) IchorTreeFeature.grow(level, pos, random);
    }
}
