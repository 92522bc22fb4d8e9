package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.ClientOutlines;
import dev.evrevik.inkwright.client.render.prop.Bindings;
import dev.evrevik.inkwright.client.render.prop.Props;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws a pair of cuffs on an entity carrying a "holdfast" outline mark, closing them as the
 * mark's phase advances. A humanoid model gets them on its wrists, found through the posed arm
 * bones; any other model gets them across its forelegs, placed and sized from the entity's width.
 * Nothing is drawn while the cuffs prop is not loaded.
 */
public class BoundLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    static final String HOLDFAST = "holdfast";
    /** How much of the mark's phase the clasps take to swing shut. */
    static final float CLOSE = 0.05F;

    public BoundLayer(LivingEntityRenderer<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
            float limbSwing, float limbSwingAmount, float partialTicks,
            float age, float headYaw, float headPitch) {
        // The empty check comes before the prop lookup, so an entity with no marks costs only one
        // list fetch.
        List<ClientOutlines.Mark> marks = ClientOutlines.onEntity(entity.m_19879_());
        if (marks.isEmpty()) return;
        if (Props.get("cuffs") == null) return;
        // Only the first holdfast mark is drawn; both branches below return once it is.
        for (ClientOutlines.Mark mark : marks) {
            if (!HOLDFAST.equals(mark.fx().figure())) continue;
            // For example, phase 0.025 gives closing 0.5, and any phase of 0.05 or more gives 1,
            // fully shut.
            float closing = Math.min(1.0F, mark.phase() / CLOSE);
            // For example, strength 0.4 gives alpha 0.5, and any strength of 0.8 or more gives 1.
            float alpha = Math.min(1.0F, mark.strength() * 1.25F);

            if (!(this.m_117386_() instanceof HumanoidModel<?> humanoid)) {
                // No humanoid arms to hang the clasps on: fasten them to the forelegs instead.
                forelegs(pose, buffers, light, entity, closing, alpha);
                return;
            }

            wrists(pose, buffers, light, humanoid, closing, alpha);
            return;
        }
    }

    /**
     * Puts the cuffs on the wrists wherever the arms are posed this frame.
     */
    private static void wrists(PoseStack pose, MultiBufferSource buffers, int light,
            HumanoidModel<?> model, float closing, float alpha) {
        Vec3 right = wrist(pose, model.f_102811_, -1.0F);
        Vec3 left = wrist(pose, model.f_102812_, 1.0F);
        float cuff = Bindings.cuffFor(0.275);
        Bindings.pair(pose, buffers, right, left, cuff, closing, -0.08, 0.55F, light, alpha);
    }

    private static Vec3 wrist(PoseStack pose, ModelPart arm, float side) {
        // Descend through the arm bone to the wrist and bring that one point back out into the
        // space of the pose this layer was handed. Nothing is drawn here.
        Matrix4f base = new Matrix4f(pose.m_85850_().m_252922_());
        pose.m_85836_();
        arm.m_104299_(pose);
        // One pixel to the side, and 0.53125 (8.5 pixels) along the bone from its pivot.
        Vector4f p = new Vector4f(side / 16.0F, 0.46875F + 0.0625F, 0.0F, 1.0F);
        pose.m_85850_().m_252922_().transform(p);
        // Popped before the inversion, so the pose is left as it was handed in.
        pose.m_85849_();
        base.invert().transform(p);
        return new Vec3(p.x(), p.y(), p.z());
    }

    private static void forelegs(PoseStack pose, MultiBufferSource buffers, int light,
            LivingEntity body, float closing, float alpha) {
        // The width is scaled against 0.9375: a width of 0.9375 gives w = 1, and 1.3 gives w ≈
        // 1.39.
        double w = body.m_20205_() / 0.9375; // the baseline quadruped box
        double ankle = 1.3;
        Vec3 a = new Vec3(-w * 0.28, ankle, -w * 0.34);
        Vec3 b = new Vec3(w * 0.28, ankle, -w * 0.34);
        // The last value is 0.8w held to 0.45..0.9: w = 1 gives 0.8, and w = 0.5 gives 0.45.
        Bindings.pair(pose, buffers, a, b, Bindings.cuffFor(w * 0.24), closing,
                -0.05, (float) Math.max(0.45, Math.min(0.9, w * 0.8)), light, alpha);
    }
}
