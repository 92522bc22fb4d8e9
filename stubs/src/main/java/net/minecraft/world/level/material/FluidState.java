// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState: only what Inkwright uses; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid m_76152_() {
        return fluid;
    }

    public boolean m_192917_(Fluid other) {
        return fluid == other;
    }

    public boolean m_76178_() {
        return fluid == Fluids.EMPTY;
    }

    public boolean m_76170_() {
        return fluid.isSource();
    }

    /**
     * Compares only the tag's path with the fluid family, so the tag's namespace is ignored.
     */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.inTag(tag);
    }

    public BlockState m_76188_() {
        return fluid.legacyBlock();
    }
}
