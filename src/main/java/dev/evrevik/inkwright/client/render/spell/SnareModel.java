/*
 * Defines the snare spell object's model. createLayer builds six child groups (membrane, ring,
 * closing, loop, trip, cores), each holding boxes named p0, p1 and so on. GROUPS gives each of
 * those six names its glow, spin, pulse and rise settings. The constructor hands GROUPS to
 * SpellObjectModel, which looks up each group in the baked root by name, so a group renamed or
 * added in one place must be matched in the other. Every group's own pose is zero; all placement
 * lives in the child boxes.
 */
package dev.evrevik.inkwright.client.render.spell;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class SnareModel extends SpellObjectModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("inkwright", "spell_snare"), "main");

    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "inkwright", "textures/entity/spell/snare.png");

    /**
     * Values follow the Group record's field order. Only trip is non-glowing, so it alone goes
     * through the solid pass and sets hasSolid. Ring spins at 0.0031 per unit of age, about 2027
     * units per turn; loop spins at -0.0096, about 654 units per turn the other way. Membrane's
     * glow swings 0.52 by 22 percent, between about 0.41 and 0.63. Cores swings 1.05 by 20
     * percent, up to 1.26 before the per-channel clamp. Rise kind 1 is RISE_UP and 2 is
     * RISE_SPREAD, lasting 9 to 20 units of age. Bob and drift are zero in every group, so
     * setupAnim skips both and their rates have no effect.
     */
    private static final Group[] GROUPS = {
            new Group("membrane", true, 0, 0, 0, 0f, 0, 0, 0,
                    0.045f, 0f, 0.031f, 0.52f, 0.22f, 0.028f, 0f, 0, 2, 16f, 0),
            new Group("ring", true, 0, 0, 0, 0.0031f, 0, 0, 0,
                    0.045f, 0f, 0.031f, 0.92f, 0.10f, 0.044f, 0f, 0.18f, 2, 9f, 0),
            new Group("closing", true, 0, 0, 0, 0f, 0, 0, 0,
                    0.045f, 0f, 0.031f, 0.62f, 0.20f, 0.032f, 0f, 0, 1, 20f, 0),
            new Group("loop", true, 0, 0, 0, -0.0096f, 0, 0, 0,
                    0.045f, 0f, 0.031f, 0.85f, 0.14f, 0.049f, 0f, 0, 2, 13f, 0),
            new Group("trip", false, 0, 0, 0, 0f, 0, 0, 0,
                    0.045f, 0f, 0.031f, 1f, 0f, 0.050f, 0f, 0, 1, 11f, 0),
            new Group("cores", true, 0, 0, 0, 0f, 0, 0, 0,
                    0.045f, 0f, 0.031f, 1.05f, 0.20f, 0.043f, 0f, 0.62f, 1, 14f, 0),
    };

    public SnareModel(ModelPart root) {
        super(root, GROUPS);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Мембрана: одна плоская пластина
        PartDefinition membrane = root.m_171599_("membrane", CubeListBuilder.m_171558_(), PartPose.m_171423_(0, 0, 0, 0, 0, 0));
        // A 22 by 1 by 22 box centred on its pose at y 1.2, spanning -11 to 11 in x and z and 0.7
        // to 1.7 in y. It sits inside the radius-14 ring and overlaps the ring's height band of
        // 0.5 to 1.5.
        membrane.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-11, -0.5f, -11, 22, 1, 22), PartPose.m_171423_(0, 1.2f, 0, 0, 0, 0));

        // Кольцо: 20 сегментов
        PartDefinition ring = root.m_171599_("ring", CubeListBuilder.m_171558_(), PartPose.m_171423_(0, 0, 0, 0, 0, 0));
        // Сегменты окружности (y = 1)
        ring.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(0.0f, 1.0f, 14.0f, 0f, 0f, 0f));
        // Each segment is posed at x = 14 sin θ, z = 14 cos θ with its y rotation set to θ, where
        // θ steps by π/8. For p1, θ = 0.3927 gives 14 × 0.3827 = 5.3576 and 14 × 0.9239 = 12.9343.
        // Sixteen 5-long segments spread over a circumference of about 88 leave roughly 0.5
        // between neighbours. Changing the radius means recomputing every pair.
        ring.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(5.3576f, 1.0f, 12.9343f, 0f, 0.3927f, 0f));
        ring.m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(9.8995f, 1.0f, 9.8995f, 0f, 0.7854f, 0f));
        ring.m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(12.9343f, 1.0f, 5.3576f, 0f, 1.1781f, 0f));
        ring.m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(14.0f, 1.0f, 0.0f, 0f, 1.5708f, 0f));
        ring.m_171599_("p5", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(12.9343f, 1.0f, -5.3576f, 0f, 1.9635f, 0f));
        ring.m_171599_("p6", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(9.8995f, 1.0f, -9.8995f, 0f, 2.3562f, 0f));
        ring.m_171599_("p7", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(5.3576f, 1.0f, -12.9343f, 0f, 2.7489f, 0f));
        ring.m_171599_("p8", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(0.0f, 1.0f, -14.0f, 0f, 3.1416f, 0f));
        ring.m_171599_("p9", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(-5.3576f, 1.0f, -12.9343f, 0f, 3.5343f, 0f));
        ring.m_171599_("p10", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(-9.8995f, 1.0f, -9.8995f, 0f, 3.9270f, 0f));
        ring.m_171599_("p11", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(-12.9343f, 1.0f, -5.3576f, 0f, 4.3197f, 0f));
        ring.m_171599_("p12", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(-14.0f, 1.0f, -0.0f, 0f, 4.7124f, 0f));
        ring.m_171599_("p13", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(-12.9343f, 1.0f, 5.3576f, 0f, 5.1051f, 0f));
        ring.m_171599_("p14", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(-9.8995f, 1.0f, 9.8995f, 0f, 5.4978f, 0f));
        ring.m_171599_("p15", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-2.5f, -0.5f, -0.5f, 5, 1, 1), PartPose.m_171423_(-5.3576f, 1.0f, 12.9343f, 0f, 5.8905f, 0f));
        // Шипы по диагоналям (y = 2, 4 шт.)
        ring.m_171599_("p16", CubeListBuilder.m_171558_().m_171514_(102, 0).m_171481_(-0.5f, -2.0f, -0.5f, 1, 4, 1), PartPose.m_171423_(9.8995f, 2.0f, 9.8995f, 0f, 0.7854f, 0f));
        // The spikes reuse the x, z and angle of ring segments p2, p6, p10 and p14 (θ = π/4, 3π/4,
        // 5π/4, 7π/4). Each 4-tall box is centred at y 2, so it spans y 0 to 4 and rises above the
        // ring band.
        ring.m_171599_("p17", CubeListBuilder.m_171558_().m_171514_(102, 0).m_171481_(-0.5f, -2.0f, -0.5f, 1, 4, 1), PartPose.m_171423_(9.8995f, 2.0f, -9.8995f, 0f, 2.3562f, 0f));
        ring.m_171599_("p18", CubeListBuilder.m_171558_().m_171514_(102, 0).m_171481_(-0.5f, -2.0f, -0.5f, 1, 4, 1), PartPose.m_171423_(-9.8995f, 2.0f, -9.8995f, 0f, 3.9270f, 0f));
        ring.m_171599_("p19", CubeListBuilder.m_171558_().m_171514_(102, 0).m_171481_(-0.5f, -2.0f, -0.5f, 1, 4, 1), PartPose.m_171423_(-9.8995f, 2.0f, 9.8995f, 0f, 5.4978f, 0f));

        // Сомкнутые лепестки, наклонённые внутрь
        PartDefinition closing = root.m_171599_("closing", CubeListBuilder.m_171558_(), PartPose.m_171423_(0, 0, 0, 0, 0, 0));
        // Eight petals sit on the radius-14 circle at θ steps of π/4, using the ring's x, z and
        // yaw scheme. Each 7 by 14 box is centred on its pose at y 7, so untilted it would span y
        // 0 to 14. Every petal shares the x rotation of -0.7679, and because the box is centred,
        // the tilt pivots at mid-height.
        closing.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(107, 0).m_171481_(-3.5f, -7.0f, -0.5f, 7, 14, 1),
                PartPose.m_171423_(0.0f, 7.0f, 14.0f, -0.7679f, 0f, 0f));
        closing.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(107, 0).m_171481_(-3.5f, -7.0f, -0.5f, 7, 14, 1),
                PartPose.m_171423_(9.8995f, 7.0f, 9.8995f, -0.7679f, 0.7854f, 0f));
        closing.m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(107, 0).m_171481_(-3.5f, -7.0f, -0.5f, 7, 14, 1),
                PartPose.m_171423_(14.0f, 7.0f, 0.0f, -0.7679f, 1.5708f, 0f));
        closing.m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(107, 0).m_171481_(-3.5f, -7.0f, -0.5f, 7, 14, 1),
                PartPose.m_171423_(9.8995f, 7.0f, -9.8995f, -0.7679f, 2.3562f, 0f));
        closing.m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(107, 0).m_171481_(-3.5f, -7.0f, -0.5f, 7, 14, 1),
                PartPose.m_171423_(0.0f, 7.0f, -14.0f, -0.7679f, 3.1416f, 0f));
        closing.m_171599_("p5", CubeListBuilder.m_171558_().m_171514_(107, 0).m_171481_(-3.5f, -7.0f, -0.5f, 7, 14, 1),
                PartPose.m_171423_(-9.8995f, 7.0f, -9.8995f, -0.7679f, 3.9270f, 0f));
        closing.m_171599_("p6", CubeListBuilder.m_171558_().m_171514_(107, 0).m_171481_(-3.5f, -7.0f, -0.5f, 7, 14, 1),
                PartPose.m_171423_(-14.0f, 7.0f, -0.0f, -0.7679f, 4.7124f, 0f));
        closing.m_171599_("p7", CubeListBuilder.m_171558_().m_171514_(107, 0).m_171481_(-3.5f, -7.0f, -0.5f, 7, 14, 1),
                PartPose.m_171423_(-9.8995f, 7.0f, 9.8995f, -0.7679f, 5.4978f, 0f));

        // Малое кольцо: 10 сегментов
        PartDefinition loop = root.m_171599_("loop", CubeListBuilder.m_171558_(), PartPose.m_171423_(0, 0, 0, 0, 0, 0));
        // Uses the ring's scheme at radius 8 with θ steps of π/6. For p0, θ = π/3 gives 8 × 0.866
        // = 6.9282 and 8 × 0.5 = 4.0. The ten segments run from π/3 to 11π/6, so the positions at
        // θ = 0 and π/6, on the +z side facing trip and cores, carry no segment.
        loop.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(6.9282f, 3.5f, 4.0f, 0f, 1.0472f, 0f));
        loop.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(8.0f, 3.5f, 0.0f, 0f, 1.5708f, 0f));
        loop.m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(6.9282f, 3.5f, -4.0f, 0f, 2.0944f, 0f));
        loop.m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(4.0f, 3.5f, -6.9282f, 0f, 2.6180f, 0f));
        loop.m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(0.0f, 3.5f, -8.0f, 0f, 3.1416f, 0f));
        loop.m_171599_("p5", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(-4.0f, 3.5f, -6.9282f, 0f, 3.6652f, 0f));
        loop.m_171599_("p6", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(-6.9282f, 3.5f, -4.0f, 0f, 4.1888f, 0f));
        loop.m_171599_("p7", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(-8.0f, 3.5f, -0.0f, 0f, 4.7124f, 0f));
        loop.m_171599_("p8", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(-6.9282f, 3.5f, 4.0f, 0f, 5.2360f, 0f));
        loop.m_171599_("p9", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.0f, -0.5f, -0.5f, 4, 1, 1),
                PartPose.m_171423_(-4.0f, 3.5f, 6.9282f, 0f, 5.7596f, 0f));

        // Растяжка-триггер
        PartDefinition trip = root.m_171599_("trip", CubeListBuilder.m_171558_(), PartPose.m_171423_(0, 0, 0, 0, 0, 0));
        // A post 8 tall centred at y 5, so it spans y 1 to 9, standing on the ring circle at z =
        // 14.
        trip.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 27).m_171481_(-0.5f, -4.0f, -0.5f, 1, 8, 1),
                PartPose.m_171423_(0.0f, 5.0f, 14.0f, 0f, 0f, 0f));
        // The crossbar's 1-high box at y 9.5 spans 9 to 10, so it rests on the post's top at 9,
        // and it runs from x -4 to 4.
        trip.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(11, 24).m_171481_(-4.0f, -0.5f, -0.5f, 8, 1, 1),
                PartPose.m_171423_(0.0f, 9.5f, 14.0f, 0f, 0f, 0f));
        // This 8-long bar spans z 6 to 14 before its 0.384 x rotation about its centre at z 10, so
        // it reaches from the post toward the middle.
        trip.m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(5, 27).m_171481_(-0.5f, -0.5f, -4.0f, 1, 1, 8),
                PartPose.m_171423_(0.0f, 7.0f, 10.0f, 0.384f, 0f, 0f));

        // Сердцевина: одна пластина
        PartDefinition cores = root.m_171599_("cores", CubeListBuilder.m_171558_(), PartPose.m_171423_(0, 0, 0, 0, 0, 0));
        // A 10 by 10 plate in the x-y plane centred at (0, 9.5, 14), the crossbar's point,
        // spanning x -5 to 5 and y 4.5 to 14.5. The trip crossbar therefore lies wholly inside
        // this plate's volume.
        cores.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 37).m_171481_(-5.0f, -5.0f, -0.5f, 10, 10, 1),
                PartPose.m_171423_(0.0f, 9.5f, 14.0f, 0f, 0f, 0f));

        return LayerDefinition.m_171565_(mesh, 128, 64);
    }
}
