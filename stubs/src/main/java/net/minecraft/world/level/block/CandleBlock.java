// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CandleBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

public class CandleBlock extends Block {
    public CandleBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
