// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected int litTime;
    protected int cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }

    /**
     * Only counts the burn time down, while Minecraft's furnace tick also consumes fuel, advances
     * cooking and moves items between slots.
     */
    public static void m_155013_(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        if (furnace.litTime > 0) furnace.litTime--;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_("BurnTime", (short) litTime);
        tag.m_128376_("CookTime", (short) cookingProgress);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        litTime = tag.m_128448_("BurnTime");
        cookingProgress = tag.m_128448_("CookTime");
    }
}
