package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.common.item.arms.StarvelingGreatswordItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The Starveling Greatsword in the hand: a fixed hilt and a glowing blade whose length follows the
 * item's spans (three spans is full length), easing between lengths when the spans change. A ring
 * collar is drawn around the blade base.
 */
public class StarvelingGreatswordRenderer extends BlockEntityWithoutLevelRenderer {

    public static final ModelLayerLocation HILT = new ModelLayerLocation(
            new ResourceLocation("inkwright", "starveling_greatsword"), "main");
    public static final ModelLayerLocation BLADE = new ModelLayerLocation(
            new ResourceLocation("inkwright", "starveling_greatsword_blade"), "main");

    public static final ResourceLocation HILT_TEXTURE = new ResourceLocation(
            "inkwright", "textures/item/starveling_greatsword_model.png");

    /* blade placement, in pixels */
    private static final float ANCHOR = 6.0f;      /* y units up to the blade base */
    private static final float HALF_LENGTH = 9.0f; /* half the blade's length, at full length */
    /**
     * These half-extents must match the boxes built in blade(), halved: edge 6 × 18 × 1, spine 2 ×
     * 18 × 2 and shoulder 8 × 6 × 3.
     */
    private static final float[] EDGE_HALF = {3.0f, HALF_LENGTH, 0.5f};
    private static final float[] SPINE_HALF = {1.0f, HALF_LENGTH, 1.0f};
    private static final float[] SHOULDER_HALF = {4.0f, 3.0f, 1.5f};
    /**
     * SHOULDER_Y plus the shoulder's half height of 3 equals HALF_LENGTH. That keeps the shoulder
     * flush with the blade base at any length.
     */
    private static final float SHOULDER_Y = 6.0f;  /* the blade root, relative to the blade centre */
    private static final float NARROWEST = 0.55f;  /* the short blade's width relative to the full one */
    private static final float SPRING = 8.0f;      /* ticks for the blade to grow to its new length */

    private static final float RED = 0.62f, GREEN = 0.86f, BLUE = 1.0f;
    private static final float EDGE_TRIM = 0.38f, SPINE_TRIM = 0.2f, SHOULDER_TRIM = 0.12f;

    private static final float COLLAR_SIZE = 12.0f;
    private static final float COLLAR_STRENGTH = 0.85f;

    private static ModelPart hilt, edge, spine, shoulder;

    public StarvelingGreatswordRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /** The hilt: pommel, grip, quillons, guard block and ricasso. */
    public static LayerDefinition hilt() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("pommel", CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2.5f, 9.0f, -2.5f, 5.0f, 4.0f, 5.0f),
                PartPose.f_171404_);
        root.m_171599_("pommel_neck", CubeListBuilder.m_171558_().m_171514_(50, 13)
                        .m_171481_(-1.5f, 7.0f, -1.5f, 3.0f, 3.0f, 3.0f),
                PartPose.f_171404_);
        root.m_171599_("grip", CubeListBuilder.m_171558_().m_171514_(20, 0)
                        .m_171481_(-2.0f, 0.5f, -2.0f, 4.0f, 8.0f, 4.0f),
                PartPose.f_171404_);
        root.m_171599_("quillons", CubeListBuilder.m_171558_().m_171514_(0, 13)
                        .m_171481_(-7.0f, -1.0f, -1.5f, 14.0f, 2.0f, 3.0f),
                PartPose.f_171404_);
        root.m_171599_("guard_block", CubeListBuilder.m_171558_().m_171514_(36, 0)
                        .m_171481_(-2.5f, -3.0f, -2.5f, 5.0f, 3.0f, 5.0f),
                PartPose.f_171404_);
        // The ricasso spans y -7 to -2, past the blade base at -ANCHOR (-6). The blade therefore
        // starts inside it and no gap shows.
        root.m_171599_("ricasso", CubeListBuilder.m_171558_().m_171514_(34, 13)
                        .m_171481_(-2.0f, -7.0f, -2.0f, 4.0f, 5.0f, 4.0f),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /**
     * The blade, centred on its own origin; the renderer scales it by the current length and stands
     * it above the hilt. Edge, spine and shoulder are separate parts so each can be drawn on its own.
     */
    public static LayerDefinition blade() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("edge", CubeListBuilder.m_171558_().m_171514_(44, 0)
                        .m_171481_(-3.0f, -HALF_LENGTH, -0.5f, 6.0f, 2.0f * HALF_LENGTH, 1.0f),
                PartPose.f_171404_);
        root.m_171599_("spine", CubeListBuilder.m_171558_().m_171514_(36, 0)
                        .m_171481_(-1.0f, -HALF_LENGTH, -1.0f, 2.0f, 2.0f * HALF_LENGTH, 2.0f),
                PartPose.f_171404_);
        root.m_171599_("shoulder", CubeListBuilder.m_171558_().m_171514_(0, 21)
                        .m_171481_(-4.0f, -3.0f, -1.5f, 8.0f, 6.0f, 3.0f),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transform, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (hilt == null) hilt = minecraft.m_167973_().m_171103_(HILT);
        // The three parts are set together, so edge alone stands for all of them. The fields are
        // static and shared by every instance.
        if (edge == null) {
            ModelPart blade = minecraft.m_167973_().m_171103_(BLADE);
            edge = blade.m_171324_("edge");
            spine = blade.m_171324_("spine");
            shoulder = blade.m_171324_("shoulder");
        }

        pose.m_85836_();
        // This centres the model in the unit cube and turns it half over so the y-down model
        // stands upright.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0f));

        hilt.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(HILT_TEXTURE)),
                light, overlay);

        float grown = extent(stack, minecraft);
        // Zero or negative spans, and the tail of a shrink, skip both the blade and the collar,
        // leaving only the hilt.
        if (grown > 0.01f) {
            VertexConsumer trim = buffers.m_6299_(RenderType.m_110458_(ImbuedArmsClient.EDGE));
            /* the short blade is also narrower: width eases in with the length */
            float wideness = NARROWEST + (1.0f - NARROWEST) * grown;
            pose.m_85836_();
            // The translation comes before the scale and is in unscaled units, so HALF_LENGTH ×
            // grown is computed here. This keeps the blade base at -ANCHOR: at grown 0.5 the
            // centre is at -10.5 px and the base at -10.5 + 4.5 = -6.
            pose.m_85837_(0.0, -(ANCHOR + HALF_LENGTH * grown) / 16.0, 0.0);
            pose.m_85841_(wideness, grown, wideness);
            edge.m_104306_(pose, trim, 15728880, overlay, 0.78f, 0.94f, 1.0f, 1.0f);    /* the pale fill */
            spine.m_104306_(pose, trim, 15728880, overlay, 0.86f, 0.97f, 1.0f, 1.0f);
            AuraShell.around(pose, buffers, edge, EDGE_HALF, 1.0f, EDGE_TRIM, RED, GREEN, BLUE);     /* the edge's glow */
            AuraShell.around(pose, buffers, spine, SPINE_HALF, 1.0f, SPINE_TRIM, RED, GREEN, BLUE); /* the spine's glow */

            /* the shoulder at the blade root, scaled with the blade */
            pose.m_85836_();
            // This offset is inside the scaled pose, so the real offset is 6 × grown pixels. At
            // grown 0.5 the shoulder covers -9 to -6 and meets the base.
            pose.m_85837_(0.0, SHOULDER_Y / 16.0, 0.0);
            shoulder.m_104306_(pose, trim, 15728880, overlay, 0.78f, 0.94f, 1.0f, 1.0f);
            AuraShell.around(pose, buffers, shoulder, SHOULDER_HALF, 1.0f, SHOULDER_TRIM, RED, GREEN, BLUE);
            pose.m_85849_();

            // The collar is drawn after the blade's entry closes, so -ANCHOR is in the hilt's
            // frame. More than three spans lengthen the blade past full, but the collar strength
            // is capped.
            pose.m_85849_();

            /* the ring collar around the blade base */
            ImbuedArmsClient.collar(pose, buffers, -ANCHOR, COLLAR_SIZE, Math.min(1.0f, grown) * COLLAR_STRENGTH, rings(stack));
        }

        pose.m_85849_();
    }

    /**
     * The collar rings: the bearing, the verb, and one amplify ring for each span beyond the first.
     */
    private static ResourceLocation[] rings(ItemStack stack) {
        // The floor of 1 keeps the array at least two long. During a shrink to zero spans the
        // blade still shows and this runs; without the floor, rings[1] would be out of range.
        // Three spans give four rings: bearing, verb and two amplify.
        int eighths = Math.max(1, StarvelingGreatswordItem.spans(stack));
        ResourceLocation[] rings = new ResourceLocation[1 + eighths];
        rings[0] = ImbuedArmsClient.BEARING_TOUCH;
        rings[1] = ImbuedArmsClient.VERB_SEVER;
        for (int i = 2; i < rings.length; i++) rings[i] = ImbuedArmsClient.TEMPER_AMPLIFY;
        return rings;
    }

    /**
     * The blade's length as a fraction of full: the spans over three, eased from the previous spans
     * over {@link #SPRING} ticks after they last changed.
     */
    private static float extent(ItemStack stack, Minecraft minecraft) {
        // Three spans is 1.0, and more than three gives more than full length.
        float now = StarvelingGreatswordItem.spans(stack) / 3.0f;
        long moved = StarvelingGreatswordItem.movedAt(stack);
        // With no level, or with no recorded change (Long.MIN_VALUE), the current length shows at
        // once with no easing.
        if (minecraft.f_91073_ == null || moved == Long.MIN_VALUE) return now;
        // The long difference is taken before the float partial tick is added, which keeps
        // precision when game times are large.
        float since = minecraft.f_91073_.m_46467_() - moved + minecraft.m_91296_();
        // A stored time ahead of the level's time, or a finished ease, both snap to the current
        // length.
        if (since < 0.0f || since >= SPRING) return now;
        float was = StarvelingGreatswordItem.previousSpans(stack) / 3.0f;
        float t = since / SPRING;
        /* smoothstep */
        float eased = t * t * (3.0f - 2.0f * t);
        // Smoothstep stays within [0, 1], so the length never overshoots the old or new value. At
        // 4 of 8 ticks t is 0.5 and eased is 0.5; at 2 ticks eased is 0.156.
        return Mth.m_14179_(eased, was, now);
    }
}
