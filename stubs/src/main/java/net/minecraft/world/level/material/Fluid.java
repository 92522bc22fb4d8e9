// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid: only what Inkwright uses; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final String family;
    private final boolean source;
    private final java.util.function.Supplier<BlockState> block;
    private final FluidState state;

    /** Host-internal: a fluid kind; block gives the block standing for its source. */
    public Fluid(String family, boolean source, java.util.function.Supplier<BlockState> block) {
        this.family = family;
        this.source = source;
        this.block = block;
        this.state = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return state;
    }

    /** Host-internal: fluid tags (data files in the real game) name the fluid's family: water or lava. */
    public boolean inTag(net.minecraft.tags.TagKey<Fluid> tag) {
        return family != null && tag.f_203868_().m_135815_().equals(family);
    }

    /** Host-internal: whether this is a still (source) fluid. */
    public boolean isSource() {
        return source;
    }

    /** Host-internal: the block state standing for this fluid. */
    public BlockState legacyBlock() {
        return block.get();
    }
}
