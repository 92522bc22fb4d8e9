// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LayeredCauldronBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LayeredCauldronBlock extends Block {
    public static final IntegerProperty f_153514_ = IntegerProperty.m_61631_("level", 1, 3);

    /**
     * Takes only properties, while Minecraft's constructor also takes a precipitation predicate
     * and a map of cauldron interactions.
     */
    public LayeredCauldronBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_153514_);
    }
}
