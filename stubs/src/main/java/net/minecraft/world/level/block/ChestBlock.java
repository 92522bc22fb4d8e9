// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.ChestBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ChestBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.create("type", ChestType.class);

    public ChestBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The side a half of a double chest joins its other half on: the left half's partner lies clockwise of its facing. */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_54117_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122427_().m_122424_();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_51479_);
    }
}
