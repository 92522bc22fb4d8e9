// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 from() {
        return from;
    }

    public Vec3 to() {
        return to;
    }

    /** Host-internal: the shape a ray meets in this block, by the context's block mode. */
    public VoxelShape blockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // The entity is never read, so no entity collision context reaches the shapes, and
        // FALLDAMAGE_RESETTING takes the plain collision shape, unlike the game.
        return switch (block) {
            case COLLIDER, FALLDAMAGE_RESETTING -> state.m_60812_(level, pos);
            case OUTLINE -> state.m_60808_(level, pos);
            case VISUAL -> state.m_60734_().m_5909_(state, level, pos, CollisionContext.m_82749_());
        };
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
