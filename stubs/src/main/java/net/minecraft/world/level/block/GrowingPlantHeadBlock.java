// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.GrowingPlantHeadBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

public abstract class GrowingPlantHeadBlock extends Block {
    public GrowingPlantHeadBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
