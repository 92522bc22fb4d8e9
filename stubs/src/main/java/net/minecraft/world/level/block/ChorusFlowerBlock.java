// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.ChorusFlowerBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

public class ChorusFlowerBlock extends Block {
    public ChorusFlowerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
