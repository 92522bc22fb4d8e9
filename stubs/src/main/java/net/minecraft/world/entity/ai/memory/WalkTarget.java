// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.memory.WalkTarget: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final Object target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(BlockPos pos, float speed, int closeEnough) { this((Object) pos, speed, closeEnough); }
    public WalkTarget(Vec3 pos, float speed, int closeEnough) { this((Object) BlockPos.m_274446_(pos), speed, closeEnough); }
    public WalkTarget(Entity entity, float speed, int closeEnough) { this((Object) entity, speed, closeEnough); }

    private WalkTarget(Object target, float speed, int closeEnough) {
        this.target = target;
        this.speedModifier = speed;
        this.closeEnoughDist = closeEnough;
    }

    /** Host-internal: the block position or entity walked to. */
    public Object target() { return target; }
}
