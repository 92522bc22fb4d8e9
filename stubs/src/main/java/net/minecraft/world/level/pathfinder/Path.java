// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Path: only what Inkwright uses; not the real class.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    /**
     * Nodes are plain block positions copied into an unmodifiable list, where the game keeps Node
     * objects.
     */
    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    public int m_77398_() {
        return nodes.size();
    }

    public int m_77399_() {
        return nextNodeIndex;
    }

    /** Host-internal: step to the next node. */
    public void advance() {
        nextNodeIndex++;
    }

    public Vec3 m_77382_(Entity entity, int index) {
        BlockPos node = nodes.get(index);
        double half = (int) (entity.m_20205_() + 1.0F) * 0.5;
        return new Vec3(node.m_123341_() + half, node.m_123342_(), node.m_123343_() + half);
    }

    /** Host-internal: where the path leads. */
    public BlockPos target() {
        return target;
    }

    public boolean canReach() {
        return reached;
    }
}
