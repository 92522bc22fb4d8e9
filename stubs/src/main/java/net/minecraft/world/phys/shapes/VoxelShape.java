// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape: only what Inkwright uses; not the real class.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /**
     * Returns the boxes exactly as they were given. Minecraft rebuilds them from its merged voxel
     * grid, so its boxes may be split or merged differently.
     */
    public List<AABB> m_83299_() {
        return boxes;
    }

    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.m_82367_(b);
        return out;
    }

    public double m_83297_(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = m_83215_();
        return switch (axis) {
            case X -> b.f_82291_;
            case Y -> b.f_82292_;
            case Z -> b.f_82293_;
        };
    }

    public VoxelShape moved(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> new AABB(b.f_82288_ + x, b.f_82289_ + y, b.f_82290_ + z, b.f_82291_ + x, b.f_82292_ + y, b.f_82293_ + z)).toList());
    }
}
