// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.RotatedPillarBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

public class RotatedPillarBlock extends Block {
    public RotatedPillarBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
