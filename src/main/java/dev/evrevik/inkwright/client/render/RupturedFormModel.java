package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.common.entity.RupturedFormEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Ruptured Form: a radiant core inside rotating containment rings and
 * flying plates. Every part is procedural — continuous ring spin, independent
 * tilting and drift that grow stronger as the charge drains.
 */
public class RupturedFormModel extends EntityModel<RupturedFormEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("inkwright", "ruptured_form"), "main");

    private static final int TEXTURE_SIZE = 64;

    /** Per ring role: spin rate (rad/tick), tilt rate, phase offset. */
    private static final float[] SPIN = { 0.062F, -0.041F, 0.093F };
    /**
     * SPIN, TILT_RATE and PHASE are indexed by ring, so each needs at least as many entries as
     * rings.
     */
    private static final float[] TILT_RATE = { 0.017F, 0.029F, 0.011F };
    private static final float[] PHASE = { 0.0F, 2.1F, 4.3F };

    /**
     * Length in ticks of each ring's sudden forward slip.
     */
    private static final float SLIP_TICKS = 4.0F;

    /**
     * One sudden slip per every {@code 61+index*17} ticks: a brief burst of
     * extra spin past the smooth rotation that decays over SLIP_TICKS. Each
     * ring has its own period and offset, so the rings don't slip in step.
     */
    private static float slip(float age, int index) {
        // Periods are 61, 78 and 95 ticks, with offsets 0, 37 and 74.
        float period = 61.0F + index * 17.0F;
        float t = (age + index * 37.0F) % period;
        // At t = 0 the slip is 4 * 0.22 = 0.88 rad, falling linearly to 0 by t = 4. For a negative
        // age, % keeps the sign, so t < 0 gives a larger value.
        return t < SLIP_TICKS ? (SLIP_TICKS - t) * 0.22F : 0.0F;
    }

    private final ModelPart root;
    private final ModelPart core;
    private final ModelPart[] rings;
    private final ModelPart[] plates;

    /** Render tint — set from the entity's colour and charge in setupAnim. */
    private float red = 1.0F;
    private float green = 1.0F;
    private float blue = 1.0F;

    public RupturedFormModel(ModelPart root) {
        super(InkwrightRenderTypes::shards);
        this.root = root;
        this.core = root.m_171324_("core");
        // Ring order here sets each ring's index into SPIN, TILT_RATE, PHASE and slip().
        this.rings = new ModelPart[] {
                root.m_171324_("ring_a"), root.m_171324_("ring_b"), root.m_171324_("ring_c")
        };
        this.plates = new ModelPart[] { root.m_171324_("plate_a"), root.m_171324_("plate_b") };
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The trapped light: small, bright, deliberately the least of its mass.
        root.m_171599_("core", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-2.5F, -2.5F, -2.5F, 5, 5, 5),
                PartPose.m_171419_(0.0F, 10.0F, 0.0F));

        // Three containment rings of blocks, each spinning about its own centre.
        arc(root, "ring_a", PartPose.m_171419_(0.0F, 10.0F, 0.0F), 6, 9.2F, 6.6F, 1);
        arc(root, "ring_b", PartPose.m_171419_(1.2F, 4.4F, -0.8F), 5, 6.4F, 5.4F, 2);
        arc(root, "ring_c", PartPose.m_171419_(-1.4F, 16.0F, 1.0F), 4, 4.4F, 4.0F, 3);

        // Flying plates that spin on two axes while drifting.
        plate(root, "plate_a", PartPose.m_171423_(7.2F, 6.0F, 3.4F, 0.4F, 0.9F, 0.2F), 7.0F);
        plate(root, "plate_b", PartPose.m_171423_(-7.0F, 15.2F, -3.6F, -0.6F, 2.3F, 0.5F), 5.5F);

        return LayerDefinition.m_171565_(mesh, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    /**
     * A ring is a group of blocks with jittered radius, height and tilt, not
     * one primitive: the blocks sit around the ring centre on a mildly
     * irregular, open polygon. Deterministic per index, so the model is
     * identical every load.
     */
    private static void arc(PartDefinition root, String name, PartPose pose, int count,
                            float radius, float stability, int seed) {
        PartDefinition ring = root.m_171599_(name, CubeListBuilder.m_171558_(), pose);
        // Angles step by 2π/(count + 2) but only count blocks are placed. For ring_a, that is 6
        // blocks 45° apart, leaving a 135° gap between the last block and the first.
        float groups = count + 2.0F;
        for (int i = 0; i < count; i++) {
            float angle = (float) (6.283185307179586 * i / groups);
            float deform = wobble(i * 3 + seed);          // -1..1, radial jitter
            float height = wobble(i * 7 + seed * 5);      // -1..1, height and tilt jitter
            float radial = radius + deform * 0.9F;        // some blocks jut out further
            // Both texture offsets stay within 0..39.
            ring.m_171599_(name + "_" + i, CubeListBuilder.m_171558_()
                            .m_171514_((i * 13 + seed * 5) % 40, (i * 7 + seed * 3) % 40)
                            .m_171481_(-stability * 0.5F, -0.6F, -0.7F,
                                    stability, 1.2F, 1.4F),
                    PartPose.m_171423_(Mth.m_14089_(angle) * radial, height * 1.1F,
                            Mth.m_14031_(angle) * radial,
                            height * 0.25F, -(angle + 1.5707964F), deform * 0.3F));
        }
    }

    private static void plate(PartDefinition root, String name, PartPose pose, float size) {
        root.m_171599_(name, CubeListBuilder.m_171558_()
                        .m_171514_(20, 20).m_171481_(-size * 0.5F, -size * 0.5F, -0.4F,
                                size, size, 0.8F),
                pose);
    }

    /**
     * A fixed pseudo-random value in {@code [-1, 1]} for an integer index —
     * pure function, no state, so the model geometry is stable run to run.
     */
    private static float wobble(int n) {
        // Depends only on n, so the same seed always gives the same ring.
        return (Mth.m_14031_(n * 12.9898F) + Mth.m_14031_(n * 4.1414F)) * 0.5F;
    }

    @Override
    public void m_6973_(RupturedFormEntity entity, float limbSwing, float limbSwingAmount,
                        float age, float netHeadYaw, float headPitch) {
        int color = entity.colorARGB();
        // empty is 0 at full charge and 1 when drained. For charge 0.25, empty is 0.75 and bright
        // is 0.625.
        float empty = 1.0F - Mth.m_14036_(entity.charge(), 0.0F, 1.0F);
        float bright = 0.5F + 0.5F * (1.0F - empty); // spent forms go dull

        // Tint from the entity's colour, dimmed as the charge drains.
        this.red = ((color >> 16) & 0xFF) / 255.0F * bright;
        this.green = ((color >> 8) & 0xFF) / 255.0F * bright;
        this.blue = (color & 0xFF) / 255.0F * bright;

        // Containment rings: steady spin with periodic slips, plus tilt about
        // two axes. As the charge drains the tilt, spread and drift grow.
        for (int i = 0; i < rings.length; i++) {
            ModelPart ring = rings[i];
            ring.m_233569_();
            ring.f_104204_ += age * SPIN[i] + PHASE[i] + slip(age, i);
            ring.f_104203_ += Mth.m_14031_(age * TILT_RATE[i] + PHASE[i]) * (0.2F + empty * 0.55F);
            ring.f_104205_ += Mth.m_14089_(age * TILT_RATE[i] * 1.37F + PHASE[i]) * (0.16F + empty * 0.5F);
            // Ring scale grows from 1.0 to 1.4 as the charge drains.
            float opening = 1.0F + empty * 0.4F;
            ring.f_233553_ = opening;
            ring.f_233555_ = opening;
            ring.f_104200_ += Mth.m_14089_(age * (0.024F + i * 0.017F)) * (0.4F + empty * 1.8F);
            ring.f_104201_ += Mth.m_14031_(age * (0.031F + i * 0.013F)) * (0.6F + empty * 2.0F);
        }

        // Flying plates: two-axis tumble and a drift that widens as the charge drains.
        for (int i = 0; i < plates.length; i++) {
            ModelPart plate = plates[i];
            plate.m_233569_();
            plate.f_104204_ += age * (0.037F - i * 0.021F);
            plate.f_104203_ += Mth.m_14031_(age * (0.013F + i * 0.019F)) * (0.5F + empty * 0.7F);
            plate.f_104205_ += age * (0.011F + i * 0.008F);
            // Plate drift amplitude grows from 1.0 at full charge to 3.6 when drained.
            float drift = (1.0F + empty * 2.6F);
            plate.f_104200_ += Mth.m_14031_(age * 0.021F + i * 2.4F) * drift;
            plate.f_104201_ += Mth.m_14089_(age * 0.016F + i * 1.1F) * drift;
            plate.f_104202_ += Mth.m_14031_(age * 0.027F + i * 3.7F) * drift;
        }

        // The core shrinks and stutters as the charge drains, but never fully
        // to nothing.
        core.m_233569_();
        // The base is 1.0 at full charge and 0.6 when empty; the two added terms are scaled by
        // only 0.05 and 0.03.
        float flutter = 1.0F - 0.4F * empty
                + Mth.m_14031_(age * 0.41F) * 0.05F
                + Mth.m_14031_(age * 1.13F) * 0.03F;
        core.f_233553_ = flutter;
        core.f_233554_ = flutter;
        core.f_233555_ = flutter;
        core.f_104204_ += age * 0.15F;
        core.f_104203_ += Mth.m_14031_(age * 0.09F) * 0.4F;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        // The passed colour is ignored in favour of the tint fields. m_6973_ must run for each
        // entity before it is drawn, since one model instance serves every entity of this
        // renderer.
        root.m_104306_(pose, buffer, light, overlay, this.red, this.green, this.blue, alpha);
    }
}
