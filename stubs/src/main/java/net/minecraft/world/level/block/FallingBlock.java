// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FallingBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block {
    public FallingBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static boolean m_53241_(BlockState state) {
        return state.m_60795_() || state.m_278721_() || state.m_247087_();
    }
}
