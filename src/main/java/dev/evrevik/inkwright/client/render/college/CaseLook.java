package dev.evrevik.inkwright.client.render.college;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.student.StudentRole;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The seam for the case's appearance.  The renderer draws whatever this says; the interface is the contract and
 * the {@link PlaceholderCaseLook} sits behind it by default.  Another look is dropped in by calling
 * {@link CollegeCaseRenderer#use} during client setup, and nothing else in the render path changes.
 */
@FunctionalInterface
public interface CaseLook {

    /**
     * Draw one case.  The pose is oriented by the case's facing and carries the block-entity offset; the looker is
     * expected to build its geometry around the origin (the bottom centre of the block).
     */
    void draw(View view, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    /** What a look needs to know about one case this frame. */
    record View(
            BlockPos pos,
            StudentRole school,
            Direction facing,
            long openedAt,
            float age,
            float open,
            boolean doorway) {}
}
