// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.ScaffoldingBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ScaffoldingBlock extends Block {
    public static final IntegerProperty f_56012_ = IntegerProperty.m_61631_("distance", 0, 7);
    public static final BooleanProperty f_56014_ = BooleanProperty.create("bottom");

    public ScaffoldingBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Minecraft's scaffolding also registers waterlogged, which this stub leaves out.
        builder.m_61104_(f_56012_, f_56014_);
    }
}
