/*
 * Defines the geometry of the deadfall spell object and hands it, along with per-group settings,
 * to SpellObjectModel. createLayer builds four child parts under the root, and the names in GROUPS
 * repeat the names of those children. Each child is an unrotated or tilted pivot holding several
 * boxes, and the mesh is packaged with 256 and 128, the dimensions that every UV offset here must
 * fit inside.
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

/**
 * Deadfall spell object: a layered floor, two crossed cores, three struts and a tilted weight.
 */
public final class DeadfallModel extends SpellObjectModel {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("inkwright", "spell_deadfall"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("inkwright", "textures/entity/spell/deadfall.png");

    /**
     * Only the weight group differs in its flag, third value and last value; its 0.384 equals the
     * z rotation of the weight pivot in createLayer.
     */
    private static final Group[] GROUPS = {
            new Group("floor", true,
                    0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.045f, 0.000f, 0.031f,
                    0.900f, 0.180f, 0.033f, 0.000f, 0.000f, 2, 12.000f, 0.000f),
            new Group("cores", true,
                    0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.045f, 0.000f, 0.031f,
                    1.600f, 0.160f, 0.047f, 0.000f, 0.800f, 1, 17.000f, 0.000f),
            new Group("struts", true,
                    0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.045f, 0.000f, 0.031f,
                    1.250f, 0.140f, 0.051f, 0.000f, 0.400f, 1, 16.000f, 0.000f),
            new Group("weight", false,
                    0.000f, 0.000f, 0.384f, 0.000f, 0.000f, 20.000f, 0.000f, 0.045f, 0.000f, 0.031f,
                    1.000f, 0.000f, 0.050f, 0.000f, 0.000f, 3, 22.000f, -20.000f)
    };

    public DeadfallModel(ModelPart root) {
        super(root, GROUPS);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Three stacked plates, each 4 narrower on both X and Z than the one below and raised 0.1:
        // 38×32 at 0.4, 34×28 at 0.5, 30×24 at 0.6.
        PartDefinition floor = root.m_171599_("floor",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        floor.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-19f, -0.5f, -16f, 38f, 1f, 32f), PartPose.m_171423_(0f, 0.4f, 0f, 0f, 0f, 0f));
        floor.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(0, 34)
                .m_171481_(-17f, -0.5f, -14f, 34f, 1f, 28f), PartPose.m_171423_(0f, 0.5f, 0f, 0f, 0f, 0f));
        floor.m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(141, 0)
                .m_171481_(-15f, -0.5f, -12f, 30f, 1f, 24f), PartPose.m_171423_(0f, 0.6f, 0f, 0f, 0f, 0f));
        // Two 12×12 plates share the pivot (5, 24, 0), one thin along Z and one thin along X, so
        // they cross at right angles.
        PartDefinition cores = root.m_171599_("cores",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cores.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(125, 34)
                .m_171481_(-6f, -6f, -0.5f, 12f, 12f, 1f), PartPose.m_171423_(5f, 24f, 0f, 0f, 0f, 0f));
        cores.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(152, 34)
                .m_171481_(-0.5f, -6f, -6f, 1f, 12f, 12f), PartPose.m_171423_(5f, 24f, 0f, 0f, 0f, 0f));
        // Two 3×26×3 struts at x 14 and z ±5 lean by -0.1396 rad (about 8°) and share one UV
        // patch; the thinner third strut at x 5 leans by 0.6632 rad (about 38°).
        PartDefinition struts = root.m_171599_("struts",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        struts.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(179, 34)
                .m_171481_(-1.5f, -13f, -1.5f, 3f, 26f, 3f), PartPose.m_171423_(14f, 13f, -5f, 0f, 0f, -0.1396f));
        struts.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(179, 34)
                .m_171481_(-1.5f, -13f, -1.5f, 3f, 26f, 3f), PartPose.m_171423_(14f, 13f, 5f, 0f, 0f, -0.1396f));
        struts.m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(0, 64)
                .m_171481_(-1f, -14f, -1f, 2f, 28f, 2f), PartPose.m_171423_(5f, 13.5f, 0f, 0f, 0f, 0.6632f));
        // The whole weight pivots at height 20 and is tilted by 0.384 rad (about 22°) around Z,
        // carrying a 32×5×26 slab, a 34×1×28 plate above it and a row of pegs.
        PartDefinition weight = root.m_171599_("weight",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 20f, 0f, 0f, 0f, 0.384f));
        weight.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 95)
                .m_171481_(-16f, -2.5f, -13f, 32f, 5f, 26f), PartPose.m_171423_(0f, 2.5f, 0f, 0f, 0f, 0f));
        weight.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(9, 64)
                .m_171481_(-17f, -0.5f, -14f, 34f, 1f, 28f), PartPose.m_171423_(0f, 5.5f, 0f, 0f, 0f, 0f));
        // Six 2×5×2 pegs at x -15 run along Z from -9 to 9 in steps of 3.6 and all share the UV
        // patch at (192, 34).
        weight.m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(192, 34)
                .m_171481_(-1f, -2.5f, -1f, 2f, 5f, 2f), PartPose.m_171423_(-15f, -1.5f, -9f, 0f, 0f, 0f));
        weight.m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(192, 34)
                .m_171481_(-1f, -2.5f, -1f, 2f, 5f, 2f), PartPose.m_171423_(-15f, -1.5f, -5.4f, 0f, 0f, 0f));
        weight.m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(192, 34)
                .m_171481_(-1f, -2.5f, -1f, 2f, 5f, 2f), PartPose.m_171423_(-15f, -1.5f, -1.8f, 0f, 0f, 0f));
        weight.m_171599_("p5", CubeListBuilder.m_171558_().m_171514_(192, 34)
                .m_171481_(-1f, -2.5f, -1f, 2f, 5f, 2f), PartPose.m_171423_(-15f, -1.5f, 1.8f, 0f, 0f, 0f));
        weight.m_171599_("p6", CubeListBuilder.m_171558_().m_171514_(192, 34)
                .m_171481_(-1f, -2.5f, -1f, 2f, 5f, 2f), PartPose.m_171423_(-15f, -1.5f, 5.4f, 0f, 0f, 0f));
        weight.m_171599_("p7", CubeListBuilder.m_171558_().m_171514_(192, 34)
                .m_171481_(-1f, -2.5f, -1f, 2f, 5f, 2f), PartPose.m_171423_(-15f, -1.5f, 9f, 0f, 0f, 0f));

        return LayerDefinition.m_171565_(mesh, 256, 128);
    }
}
