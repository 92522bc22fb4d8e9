// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FireBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FireBlock extends BaseFireBlock {
    public static final IntegerProperty f_53408_ = IntegerProperty.m_61631_("age", 0, 15);

    public FireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only age is registered, while Minecraft's fire also registers north, east, south, west
        // and up.
        builder.m_61104_(f_53408_);
    }
}
