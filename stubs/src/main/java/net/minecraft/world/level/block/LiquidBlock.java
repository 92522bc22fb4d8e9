// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LiquidBlock: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    private final java.util.function.Supplier<? extends Fluid> fluid;

    public LiquidBlock(java.util.function.Supplier<? extends Fluid> fluid, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** Host-internal: the fluid this block holds. */
    public Fluid fluid() {
        return fluid.get();
    }
}
