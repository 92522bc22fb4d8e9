// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BedBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

public class BedBlock extends HorizontalDirectionalBlock {
    public BedBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
