// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BrewingStandBlockEntity: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    private int brewTime;
    private int fuel;

    /**
     * Takes the type as an argument, while Minecraft's constructor takes only position and state
     * and supplies its own type.
     */
    public BrewingStandBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 5);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_("BrewTime", (short) brewTime);
        tag.m_128344_("Fuel", (byte) fuel);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        brewTime = tag.m_128448_("BrewTime");
        fuel = tag.m_128445_("Fuel");
    }
}
