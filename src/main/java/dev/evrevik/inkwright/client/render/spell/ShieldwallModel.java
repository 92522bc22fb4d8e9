/*
 * Builds the geometry for the Shieldwall spell: one layer definition holding seven named groups of
 * boxes that together form a gently curved wall of five panels. createLayer places every group
 * from per-panel tables. Strike, field, rim and cores reuse the same five positions and yaws.
 * Bloom and veil use tables shifted in front of and behind those positions. GROUPS pairs each of
 * those seven group names with a row of numbers, which the constructor hands to SpellObjectModel
 * together with the root part.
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
 * Model roots for the Shieldwall spell.
 *
 * One group per animated part:
 *   strike  — five thin panels along the base of the wall.
 *   bloom   — five flat bucklers lying in front of the wall.
 *   field   — five tall curtains forming the wall itself.
 *   veil    — five narrower curtains set behind the field.
 *   rim     — the top frame of the wall plus two side pillars.
 *   cores   — medallions on top of the frame and the pillars.
 *   spurs   — four tilted rods standing in front of the wall.
 */
public final class ShieldwallModel extends SpellObjectModel {

    /**
     * Key "inkwright:spell_shieldwall" with layer name "main", under which the definition from
     * createLayer is identified.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("inkwright", "spell_shieldwall"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "inkwright", "textures/entity/spell/shieldwall.png");

    /**
     * One entry per group built in createLayer, in the same order and with the same names. Strike,
     * bloom, field, rim, cores and spurs share their first ten numbers; veil alone differs there.
     */
    private static final Group[] GROUPS = {
            new Group("strike", true,
                    0f, 0f, 0f, 0f, 0f, 0f, 0f,
                    0.045f, 0f, 0.031f,
                    1.45f, 0.100f, 0.061f, 0f, 0.38f, 2, 5f, 0f),
            new Group("bloom", true,
                    0f, 0f, 0f, 0f, 0f, 0f, 0f,
                    0.045f, 0f, 0.031f,
                    0.85f, 0.160f, 0.037f, 0f, 0f, 2, 14f, 0f),
            new Group("field", true,
                    0f, 0f, 0f, 0f, 0f, 0f, 0f,
                    0.045f, 0f, 0.031f,
                    1.00f, 0.130f, 0.043f, 0f, 0f, 1, 15f, 0f),
            new Group("veil", true,
                    0f, 0f, 0f, 0f, 0f, 0f, 1.4f,
                    0.023f, 3f, 0.019f,
                    0.82f, 0.150f, 0.036f, 3.1416f, 0f, 1, 21f, 0f),
            new Group("rim", true,
                    0f, 0f, 0f, 0f, 0f, 0f, 0f,
                    0.045f, 0f, 0.031f,
                    1.35f, 0.090f, 0.055f, 0f, 0.42f, 1, 9f, 0f),
            new Group("cores", true,
                    0f, 0f, 0f, 0f, 0f, 0f, 0f,
                    0.045f, 0f, 0.031f,
                    1.55f, 0.120f, 0.050f, 0f, 0.74f, 1, 11f, 0f),
            new Group("spurs", true,
                    0f, 0f, 0f, 0f, 0f, 0f, 0f,
                    0.045f, 0f, 0.031f,
                    0.70f, 0.200f, 0.029f, 0f, 0f, 1, 26f, 0f),
    };

    /**
     * GROUPS names exactly the seven groups that createLayer puts under the mesh root, so the two
     * lists have to change together.
     */
    public ShieldwallModel(ModelPart root) {
        super(root, GROUPS);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Neighbouring rows of the curtain table sit about 22 apart (middle to inner:
        // sqrt(21.8951² + 1.8571²) ≈ 22), matching the 22-wide panels, so the panels meet edge to
        // edge while each step outward turns a further 0.1692 in yaw.
        PartDefinition root = mesh.m_171576_();

        // x, z and yaw of the five wall segments, shared by strike, field, rim and cores
        float[][] curtain = {
                {-43.1647f, 7.3753f, 0.3385f},
                {-21.8951f, 1.8571f, 0.1692f},
                {0f, 0f, -0.0f},
                {21.8951f, 1.8571f, -0.1692f},
                {43.1647f, 7.3753f, -0.3385f},
        };

        // ---- strike: five panels along the base ------------------------------------
        PartDefinition strike = root.m_171599_("strike", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each base strip is one unit tall and centred at height 0.5, so it spans 0 to 1, right at
        // the foot of its panel.
        for (int i = 0; i < 5; i++) {
            float[] p = curtain[i];
            strike.m_171599_("p" + i, CubeListBuilder.m_171558_()
                            .m_171514_(0, 0)
                            .m_171481_(-11f, -0.5f, -0.5f, 22f, 1f, 1f),
                    PartPose.m_171423_(p[0], 0.5f, p[1], 0f, p[2], 0f));
        }

        // ---- bloom: five flat bucklers in front of the wall ------------------------
        PartDefinition bloom = root.m_171599_("bloom", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each row is the matching curtain row moved 2 units along the panel's facing. The middle
        // row only gains z 2. The outer row moves by (0.6641, 1.8866), whose length is 2 at the
        // same 0.3385 yaw.
        float[][] bloomPoses = {
                {-42.5006f, 9.2619f, 0.3385f},
                {-21.5583f, 3.8285f, 0.1692f},
                {0f, 2f, -0.0f},
                {21.5583f, 3.8285f, -0.1692f},
                {42.5006f, 9.2619f, -0.3385f},
        };
        // The bucklers are 16 deep and centred on those shifted points, so they lie flat and reach
        // both in front of and under the wall line.
        for (int i = 0; i < 5; i++) {
            float[] p = bloomPoses[i];
            bloom.m_171599_("p" + i, CubeListBuilder.m_171558_()
                            .m_171514_(0, 3)
                            .m_171481_(-11f, -0.5f, -8f, 22f, 1f, 16f),
                    PartPose.m_171423_(p[0], 0.5f, p[1], 0f, p[2], 0f));
        }

        // ---- field: five tall curtains standing on the ground ----------------------
        PartDefinition fieldPart = root.m_171599_("field", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Heights peak at the middle panel and fall off symmetrically. Each box spans -h/2 to h/2
        // and is posed at h/2, so a panel stands on the ground: 60 spans 0 to 60.
        float[] heights = {50f, 56f, 60f, 56f, 50f};
        // Mirrored panels share a value, so both outer panels use 21 and both inner panels use 73.
        int[] fi = {21, 73, 131, 73, 21};
        for (int i = 0; i < 5; i++) {
            float[] p = curtain[i];
            float h = heights[i];
            fieldPart.m_171599_("p" + i, CubeListBuilder.m_171558_()
                            .m_171514_(0, fi[i])
                            .m_171481_(-11f, -h / 2f, -0.5f, 22f, h, 1f),
                    PartPose.m_171423_(p[0], h / 2f, p[1], 0f, p[2], 0f));
        }

        // ---- veil: narrower curtains set behind the field --------------------------
        PartDefinition veil = root.m_171599_("veil", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each row is the curtain row moved 2.5 units against the facing. The outer shift
        // (-0.8301, -2.3581) has length 2.5, mirroring bloom's offset on the other side.
        float[][] veilPoses = {
                {-43.9948f, 5.0172f, 0.3385f},
                {-22.3162f, -0.6072f, 0.1692f},
                {0f, -2.5f, -0.0f},
                {22.3162f, -0.6072f, -0.1692f},
                {43.9948f, 5.0172f, -0.3385f},
        };
        // Veil panels are 8 shorter than the field panel in the same slot, and each u,v pair is
        // shared by mirrored slots.
        float[] vh = {42f, 48f, 52f, 48f, 42f};
        int[] vu = {47, 88, 47, 88, 47};
        int[] vv = {21, 21, 73, 21, 21};
        // The veil is raised by 3 and is 19 wide against the field's 22. The middle veil of 52
        // spans 3 to 55, so the field panel in front, reaching 60, hides its top.
        for (int i = 0; i < 5; i++) {
            float[] p = veilPoses[i];
            float h = vh[i];
            veil.m_171599_("p" + i, CubeListBuilder.m_171558_()
                            .m_171514_(vu[i], vv[i])
                            .m_171481_(-9.5f, -h / 2f, -0.5f, 19f, h, 1f),
                    PartPose.m_171423_(p[0], 3f + h / 2f, p[1], 0f, p[2], 0f));
        }

        // ---- rim: top frame along each curtain plus two side pillars ---------------
        PartDefinition rim = root.m_171599_("rim", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each frame bar is posed at its panel's height and is 2 tall, so it straddles the top
        // edge. For the outer panel of 50, it spans 49 to 51.
        for (int i = 0; i < 5; i++) {
            float[] p = curtain[i];
            rim.m_171599_("p" + i, CubeListBuilder.m_171558_()
                            .m_171514_(77, 3)
                            .m_171481_(-11f, -1f, -1f, 22f, 2f, 2f),
                    PartPose.m_171423_(p[0], heights[i], p[1], 0f, p[2], 0f));
        }
        // The pillar point lies 11 from the outer panel centre, since (10.376, 3.6524) has length
        // 11. That is half a panel width, so the pillars stand at the far ends of the wall with
        // the same yaw as the outer panels.
        float corner = 53.5407f;
        float cornerZ = 11.0277f;
        // The pillar is 52 tall, centred at 26, so it spans 0 to 52, two above the outer panels.
        rim.m_171599_("p5", CubeListBuilder.m_171558_()
                        .m_171514_(88, 73)
                        .m_171481_(-1f, -26f, -1f, 2f, 52f, 2f),
                PartPose.m_171423_(-corner, 26f, cornerZ, 0f, 0.3385f, 0f));
        rim.m_171599_("p6", CubeListBuilder.m_171558_()
                        .m_171514_(88, 73)
                        .m_171481_(-1f, -26f, -1f, 2f, 52f, 2f),
                PartPose.m_171423_(corner, 26f, cornerZ, 0f, -0.3385f, 0f));

        // ---- cores: medallions on the frame and the pillars ------------------------
        PartDefinition cores = root.m_171599_("cores", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Medallions are 28 by 16 and centred on each panel top. The middle one, at 60, spans 52
        // to 68.
        for (int i = 0; i < 5; i++) {
            float[] p = curtain[i];
            cores.m_171599_("p" + i, CubeListBuilder.m_171558_()
                            .m_171514_(126, 3)
                            .m_171481_(-14f, -8f, -0.5f, 28f, 16f, 1f),
                    PartPose.m_171423_(p[0], heights[i], p[1], 0f, p[2], 0f));
        }
        // Pillar medallions are centred at height 50, so each spans 40 to 60 over the top of its
        // pillar.
        cores.m_171599_("p5", CubeListBuilder.m_171558_()
                        .m_171514_(129, 21)
                        .m_171481_(-6f, -10f, -0.5f, 12f, 20f, 1f),
                PartPose.m_171423_(-corner, 50f, cornerZ, 0f, 0.3385f, 0f));
        cores.m_171599_("p6", CubeListBuilder.m_171558_()
                        .m_171514_(129, 21)
                        .m_171481_(-6f, -10f, -0.5f, 12f, 20f, 1f),
                PartPose.m_171423_(corner, 50f, cornerZ, 0f, -0.3385f, 0f));

        // ---- spurs: four rods tilted about X in front of the wall ------------------
        PartDefinition spurs = root.m_171599_("spurs", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each rod is 30 long along z before it is tilted by 1.117 radians about X.
        float aLen = 30f;
        float aHalf = aLen / 2f;
        float aCenterY = 15f;
        float aTilt = 1.117f;
        float aFlankX = 20f;
        float aFrontZ = 8f;
        float aBackZ = 12f;
        // The inner pair sits at x ±20, height 15, z 8. The outer pair sits at x ±42 (20·2 + 2),
        // height 14, z 12.
        float[][] arcPlacements = {
                {aFlankX, aCenterY, aFrontZ},
                {-aFlankX, aCenterY, aFrontZ},
                {aFlankX * 2f + 2f, aCenterY - 1f, aBackZ},
                {-aFlankX * 2f - 2f, aCenterY - 1f, aBackZ},
        };
        // The bound comes from the table, so adding a row adds a rod named p4.
        for (int i = 0; i < arcPlacements.length; i++) {
            float[] js = arcPlacements[i];
            spurs.m_171599_("p" + i, CubeListBuilder.m_171558_()
                            .m_171514_(156, 21)
                            .m_171481_(-1f, -1f, -aHalf, 2f, 2f, aLen),
                    PartPose.m_171423_(js[0], js[1], js[2], aTilt, 0f, 0f));
        }

        return LayerDefinition.m_171565_(mesh, 256, 256);
    }
}
