// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BeehiveBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class BeehiveBlock extends BaseEntityBlock {
    public static final IntegerProperty f_49564_ = IntegerProperty.m_61631_("honey_level", 0, 5);

    public BeehiveBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_49564_);
    }

    /**
     * Returns null here, whereas Minecraft creates a beehive block entity.
     */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, BlockState state) {
        return null;
    }
}
