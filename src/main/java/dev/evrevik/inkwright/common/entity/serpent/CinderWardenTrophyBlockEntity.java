package dev.evrevik.inkwright.common.entity.serpent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// Holds no state of its own; it widens the render box beyond the block.
public final class CinderWardenTrophyBlockEntity extends BlockEntity {

    public CinderWardenTrophyBlockEntity(BlockPos pos, BlockState state) {
        super(CinderWardenSpoils.CINDER_WARDEN_TROPHY_ENTITY.get(), pos, state);
    }

    @Override
    public AABB getRenderBoundingBox() {
        BlockPos pos = m_58899_();
        // Spans x and z from -1 to +2 and y from 0 to +2, one block around and two tall, so the
        // oversized model isn't culled early.
        return new AABB(pos.m_7918_(-1, 0, -1), pos.m_7918_(2, 2, 2));
    }
}
