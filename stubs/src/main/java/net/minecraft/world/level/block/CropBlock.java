// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CropBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends BushBlock implements BonemealableBlock {
    private static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, 7);

    public CropBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AGE);
    }

    public BlockState m_52289_(int age) {
        // Clamps the age into 0 to the maximum age, whereas Minecraft's CropBlock passes the age
        // straight to setValue, which throws for a value outside the property's range.
        return m_49966_().m_61124_(AGE, Math.max(0, Math.min(m_7419_(), age)));
    }

    public int m_7419_() {
        return 7;
    }

    @Override
    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean clientSide) {
        return state.m_61143_(AGE) < m_7419_();
    }

    @Override
    public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return true;
    }

    @Override
    public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        int age = Math.min(m_7419_(), state.m_61143_(AGE) + 2 + random.m_188503_(4));
        level.m_7731_(pos, state.m_61124_(AGE, age), 2);
    }
}
