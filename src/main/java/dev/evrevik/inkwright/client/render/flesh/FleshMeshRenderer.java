package dev.evrevik.inkwright.client.render.flesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.common.flesh.FleshAnimated;
import dev.evrevik.inkwright.common.flesh.FleshAnimator;
import dev.evrevik.inkwright.common.flesh.FleshMesh;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders one entity as the surface of its {@code .flesh}, posed by driving the entity's own
 * {@link FleshAnimator} with its current clip and sampling (or blending) the mesh at that time.
 *
 * <p>The vertex scratch arrays belong to the renderer and are reallocated only when the mesh
 * changes.
 */
public class FleshMeshRenderer<T extends LivingEntity & FleshAnimated> extends EntityRenderer<T> {
    private final ResourceLocation meshId;
    private final ResourceLocation texture;

    /**
     * Empty until the first frame that has a mesh, which sizes these arrays.
     */
    private float[] positions = new float[0];
    private float[] normals = new float[0];
    /** Rise that stands the first frame's lowest point on the ground. */
    private float groundLift;
    /** Footprint centre, so the body turns about itself rather than the origin. */
    private float centreX;
    private float centreZ;
    private FleshMesh sizedFor;

    public FleshMeshRenderer(EntityRendererProvider.Context context, ResourceLocation meshId,
                             ResourceLocation texture, float shadowRadius) {
        super(context);
        this.meshId = meshId;
        this.texture = texture;
        this.f_114477_ = shadowRadius;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        FleshMesh mesh = FleshAssets.get(meshId);

        if (mesh != null) {
            // Compares by identity, so a mesh decoded by a reload resizes the arrays and
            // recomputes the lift and centre. Each array holds three floats per vertex.
            if (mesh != sizedFor) {
                positions = new float[mesh.vertCount() * 3];
                normals = new float[mesh.vertCount() * 3];
                // Negates the lowest Y of frame 0. A minimum of -0.25 lifts the body by 0.25.
                groundLift = -mesh.minY(0);
                centreX = (mesh.bboxMin(0) + mesh.bboxMax(0)) * 0.5F;
                centreZ = (mesh.bboxMin(2) + mesh.bboxMax(2)) * 0.5F;
                sizedFor = mesh;
            }

            // Tick age plus partial tick gives a time that runs smoothly between ticks.
            float now = entity.f_19797_ + partialTick;
            FleshAnimator animator = entity.fleshAnimator();
            // Driven before mix and the clip names are read, so they reflect this frame's clip.
            animator.drive(entity.fleshClip(), now);
            float mix = animator.mix(now);

            // A clip the mesh does not have (or no clip at all) falls back to the first one.
            int current = clipOrFirst(mesh, animator.current());
            // A mix below 1 means a crossfade from the previous clip is still under way. At 1 or
            // above, only the current clip is sampled.
            if (mix < 1f) {
                mesh.sampleBlend(clipOrFirst(mesh, animator.previous()), animator.previousTime(now),
                        current, animator.currentTime(now), mix, positions, normals);
            } else {
                mesh.sample(current, animator.currentTime(now), positions, normals);
            }

            poseStack.m_85836_();
            // The pose stack applies later steps to vertices first. The translate below therefore
            // centres and lifts the mesh before this yaw turns it, which makes the body spin about
            // its own footprint. rotLerp interpolates the body yaw across the ±180° wrap.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(
                    -Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_)));
            poseStack.m_252880_(-centreX, groundLift, -centreZ);
            VertexConsumer sink = buffers.m_6299_(RenderType.m_110458_(texture));
            PoseStack.Pose pose = poseStack.m_85850_();

            int corners = mesh.triCount() * 3;
            // Each triangle has three index entries and is sent as four vertices.
            for (int corner = 0; corner < corners; corner += 3) {
                vertex(sink, pose, mesh, mesh.index(corner), packedLight);
                vertex(sink, pose, mesh, mesh.index(corner + 1), packedLight);
                int closing = mesh.index(corner + 2);
                vertex(sink, pose, mesh, closing, packedLight);
                vertex(sink, pose, mesh, closing, packedLight); // repeated corner: the buffer takes quads
            }
            poseStack.m_85849_();
        }

        // Called even when no mesh is loaded, so the base renderer's drawing still happens.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * A null name or a name the mesh lacks maps to clip 0.
     */
    private static int clipOrFirst(FleshMesh mesh, String name) {
        int index = name == null ? -1 : mesh.clipIndex(name);
        return index < 0 ? 0 : index;
    }

    private void vertex(VertexConsumer sink, PoseStack.Pose pose, FleshMesh mesh, int vert, int packedLight) {
        // Offset into the interleaved xyz arrays. Vertex 5 reads floats 15 to 17.
        int p = vert * 3;
        sink.m_252986_(pose.m_252922_(), positions[p], positions[p + 1], positions[p + 2])
                .m_6122_(255, 255, 255, 255)
                .m_7421_(mesh.u(vert), mesh.v(vert))
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), normals[p], normals[p + 1], normals[p + 2])
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return texture;
    }
}
