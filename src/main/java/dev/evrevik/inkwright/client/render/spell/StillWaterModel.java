/*
 * Describes the static geometry of a spell object as nine named groups of thin boxes, several of
 * them set out in rings around the origin in the plane of the first and third coordinates, and
 * pairs that geometry with a table of per-group settings. createLayer builds the mesh as plain
 * data. The constructor takes a ModelPart and passes it, with the GROUPS table, to
 * SpellObjectModel. The group names in GROUPS and the root children in createLayer appear in the
 * same order. LAYER and TEXTURE are public constants that name the layer and its image under the
 * inkwright namespace.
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
 * Adds no fields or behaviour beyond the constructor. Everything that sets this model apart lives
 * in the static GROUPS table and in createLayer.
 */
public final class StillWaterModel extends SpellObjectModel {

    /**
     * Pairs the location inkwright:spell_still_water with the layer name "main".
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("inkwright", "spell_still_water"), "main");

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("inkwright", "textures/entity/spell/still_water.png");

    /**
     * Holds one Group per root child built in createLayer, in the same order: pool, sheen,
     * radials, rim, surface, ripple, chord, still_point and cores. Every entry passes true second,
     * zeros in slots three to five, seven and eight, 0.0450, 0 and 0.031 in slots ten to twelve,
     * and 0 last. Only the last two entries put 0.600 in slot nine and the integer 1 in slot
     * eighteen; the others put 2 there. Only sheen has 3.1416 in slot sixteen. The nineteenth
     * value differs for every entry, from 7 for chord to 27 for cores.
     */
    private static final Group[] GROUPS = {
            new Group("pool", true, 0.000f, 0.000f, 0.000f, 0.0000f, 0.000f, 0.000f, 0.000f, 0.0450f, 0.000f, 0.031f, 0.900f, 0.200f, 0.0270f, 0.000f, 0.000f, 2, 16.000f, 0.000f),
            new Group("sheen", true, 0.000f, 0.000f, 0.000f, 0.0007f, 0.000f, 0.000f, 0.000f, 0.0450f, 0.000f, 0.031f, 0.660f, 0.240f, 0.0350f, 3.1416f, 0.000f, 2, 20.000f, 0.000f),
            new Group("radials", true, 0.000f, 0.000f, 0.000f, -0.0012f, 0.000f, 0.000f, 0.000f, 0.0450f, 0.000f, 0.031f, 0.620f, 0.200f, 0.0470f, 0.000f, 0.000f, 2, 23.000f, 0.000f),
            new Group("rim", true, 0.000f, 0.000f, 0.000f, 0.0038f, 0.000f, 0.000f, 0.000f, 0.0450f, 0.000f, 0.031f, 1.100f, 0.100f, 0.0450f, 0.000f, 0.280f, 2, 10.000f, 0.000f),
            new Group("surface", true, 0.000f, 0.000f, 0.000f, -0.0066f, 0.000f, 0.000f, 0.000f, 0.0450f, 0.000f, 0.031f, 0.880f, 0.130f, 0.0520f, 0.000f, 0.000f, 2, 14.000f, 0.000f),
            new Group("ripple", true, 0.000f, 0.000f, 0.000f, 0.0019f, 0.000f, 0.000f, 0.000f, 0.0450f, 0.000f, 0.031f, 0.800f, 0.220f, 0.0300f, 0.000f, 0.000f, 2, 24.000f, 0.000f),
            new Group("chord", true, 0.000f, 0.000f, 0.000f, 0.0000f, 0.000f, 0.000f, 0.000f, 0.0450f, 0.000f, 0.031f, 0.950f, 0.090f, 0.0570f, 0.000f, 0.300f, 2, 7.000f, 0.000f),
            new Group("still_point", true, 0.000f, 0.000f, 0.000f, 0.0157f, 0.000f, 0.000f, 0.600f, 0.0450f, 0.000f, 0.031f, 1.400f, 0.120f, 0.0640f, 0.000f, 0.550f, 1, 26.000f, 0.000f),
            new Group("cores", true, 0.000f, 0.000f, 0.000f, 0.0000f, 0.000f, 0.000f, 0.600f, 0.0450f, 0.000f, 0.031f, 1.450f, 0.140f, 0.0600f, 0.000f, 0.800f, 1, 27.000f, 0.000f),
    };

    /**
     * GROUPS is static and is shared by every instance, so only root differs from one instance to
     * the next.
     */
    public StillWaterModel(ModelPart root) {
        super(root, GROUPS);
    }

    /**
     * Builds a fresh definition on each call and reads no instance state. Each group is added to
     * the root with an empty box list and an all-zero pose, so every child's own pose alone places
     * it. Each child then gets one box and a name p0, p1 and so on. In every box the first three
     * numbers are minus half of the last three (for pool, -15 with 30 and -0.5 with 1), so each
     * box is symmetric about its child's position.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition pool = root.m_171599_("pool", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The single-box layers rise in small steps and narrow as they go: pool sits at 0.40 with
        // width 30, sheen at 0.90 with 28, radials at 1.20 with 22, and chord at 1.60.
        pool.m_171599_("p0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-15.0F, -0.5F, -15.0F, 30.0F, 1.0F, 30.0F),
                PartPose.m_171423_(0.0F, 0.40F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition sheen = root.m_171599_("sheen", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Sheen's integer pair, 121 and 0, is clear of pool's 30-by-1-by-30 box, which starts at 0
        // and 0.
        sheen.m_171599_("p0", CubeListBuilder.m_171558_()
                .m_171514_(121, 0).m_171481_(-14.0F, -0.5F, -14.0F, 28.0F, 1.0F, 28.0F),
                PartPose.m_171423_(0.0F, 0.90F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition radials = root.m_171599_("radials", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Radials is the first box whose second integer is 32. The later groups reuse that row,
        // while the width-30 and width-28 boxes above fill the first row.
        radials.m_171599_("p0", CubeListBuilder.m_171558_()
                .m_171514_(0, 32).m_171481_(-11.0F, -0.5F, -11.0F, 22.0F, 1.0F, 22.0F),
                PartPose.m_171423_(0.0F, 1.20F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Holds twenty copies of one 5-by-1-by-1 box on a circle of radius 17 at height 0.50.
        // Child i has angle a = i times pi/10 (0.3142), position (17 sin a, 0.50, 17 cos a), and
        // that same angle in the fifth pose slot. For example, p1 gives 17 × sin 0.3142 = 5.2533
        // and 17 × cos 0.3142 = 16.1680, and 5.2533² + 16.1680² = 289 = 17². A new radius needs
        // the first and third values of all twenty children recomputed together.
        PartDefinition rim = root.m_171599_("rim", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // At angle 0 the child sits straight out along the third coordinate, at (0, 0.50, 17).
        rim.m_171599_("p0", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, 0.50F, 17.0F, 0.0F, 0.0F, 0.0F));
        rim.m_171599_("p1", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(5.2533F, 0.50F, 16.1680F, 0.0F, 0.3142F, 0.0F));
        rim.m_171599_("p2", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(9.9923F, 0.50F, 13.7533F, 0.0F, 0.6283F, 0.0F));
        rim.m_171599_("p3", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(13.7533F, 0.50F, 9.9923F, 0.0F, 0.9425F, 0.0F));
        rim.m_171599_("p4", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(16.1680F, 0.50F, 5.2533F, 0.0F, 1.2566F, 0.0F));
        // At a quarter turn, 1.5708, the sine is 1 and the cosine 0, which gives (17, 0.50, 0).
        rim.m_171599_("p5", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(17.0F, 0.50F, 0.0F, 0.0F, 1.5708F, 0.0F));
        // The angle 1.885 is 6pi/10 written with fewer digits; the position matches it.
        rim.m_171599_("p6", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(16.1680F, 0.50F, -5.2533F, 0.0F, 1.885F, 0.0F));
        rim.m_171599_("p7", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(13.7533F, 0.50F, -9.9923F, 0.0F, 2.1991F, 0.0F));
        rim.m_171599_("p8", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(9.9923F, 0.50F, -13.7533F, 0.0F, 2.5133F, 0.0F));
        rim.m_171599_("p9", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(5.2533F, 0.50F, -16.1680F, 0.0F, 2.8274F, 0.0F));
        // At a half turn the child mirrors p0 to (0, 0.50, -17).
        rim.m_171599_("p10", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, 0.50F, -17.0F, 0.0F, 3.1416F, 0.0F));
        rim.m_171599_("p11", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-5.2533F, 0.50F, -16.1680F, 0.0F, 3.4558F, 0.0F));
        rim.m_171599_("p12", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-9.9923F, 0.50F, -13.7533F, 0.0F, 3.7699F, 0.0F));
        rim.m_171599_("p13", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-13.7533F, 0.50F, -9.9923F, 0.0F, 4.0841F, 0.0F));
        rim.m_171599_("p14", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-16.1680F, 0.50F, -5.2533F, 0.0F, 4.3982F, 0.0F));
        // -0.0F is the same position as 0 here, because sin and cos of 3pi/2 give -1 and a
        // rounding zero.
        rim.m_171599_("p15", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-17.0F, 0.50F, -0.0F, 0.0F, 4.7124F, 0.0F));
        rim.m_171599_("p16", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-16.1680F, 0.50F, 5.2533F, 0.0F, 5.0265F, 0.0F));
        rim.m_171599_("p17", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-13.7533F, 0.50F, 9.9923F, 0.0F, 5.3407F, 0.0F));
        rim.m_171599_("p18", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-9.9923F, 0.50F, 13.7533F, 0.0F, 5.6549F, 0.0F));
        rim.m_171599_("p19", CubeListBuilder.m_171558_()
                .m_171514_(234, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-5.2533F, 0.50F, 16.1680F, 0.0F, 5.969F, 0.0F));
        // Holds sixteen copies of rim's box shape, with a different integer pair (89, 32), on a
        // circle of radius 13 at height 1.00. They are spaced by pi/8 (0.3927), and the fifth pose
        // slot again carries each child's angle. For example, p1 is at 13 × sin 0.3927 = 4.9749
        // and 13 × cos 0.3927 = 12.0104. p2, at 45 degrees, has equal coordinates 9.1924, which is
        // 13 / √2.
        PartDefinition surface = root.m_171599_("surface", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        surface.m_171599_("p0", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, 1.00F, 13.0F, 0.0F, 0.0F, 0.0F));
        surface.m_171599_("p1", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(4.9749F, 1.00F, 12.0104F, 0.0F, 0.3927F, 0.0F));
        surface.m_171599_("p2", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(9.1924F, 1.00F, 9.1924F, 0.0F, 0.7854F, 0.0F));
        surface.m_171599_("p3", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(12.0104F, 1.00F, 4.9749F, 0.0F, 1.1781F, 0.0F));
        surface.m_171599_("p4", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(13.0F, 1.00F, 0.0F, 0.0F, 1.5708F, 0.0F));
        surface.m_171599_("p5", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(12.0104F, 1.00F, -4.9749F, 0.0F, 1.9635F, 0.0F));
        surface.m_171599_("p6", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(9.1924F, 1.00F, -9.1924F, 0.0F, 2.3562F, 0.0F));
        surface.m_171599_("p7", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(4.9749F, 1.00F, -12.0104F, 0.0F, 2.7489F, 0.0F));
        surface.m_171599_("p8", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, 1.00F, -13.0F, 0.0F, 3.1416F, 0.0F));
        surface.m_171599_("p9", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-4.9749F, 1.00F, -12.0104F, 0.0F, 3.5343F, 0.0F));
        surface.m_171599_("p10", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-9.1924F, 1.00F, -9.1924F, 0.0F, 3.927F, 0.0F));
        surface.m_171599_("p11", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-12.0104F, 1.00F, -4.9749F, 0.0F, 4.3197F, 0.0F));
        surface.m_171599_("p12", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-13.0F, 1.00F, -0.0F, 0.0F, 4.7124F, 0.0F));
        surface.m_171599_("p13", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-12.0104F, 1.00F, 4.9749F, 0.0F, 5.1051F, 0.0F));
        surface.m_171599_("p14", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-9.1924F, 1.00F, 9.1924F, 0.0F, 5.4978F, 0.0F));
        surface.m_171599_("p15", CubeListBuilder.m_171558_()
                .m_171514_(89, 32).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-4.9749F, 1.00F, 12.0104F, 0.0F, 5.8905F, 0.0F));
        // Holds eight 7-long boxes on a circle of radius 21 at height 0.50, spread unevenly,
        // unlike rim. Their angles are steps 0, 4, 5, 9, 10, 14, 15 and 19 of rim's pi/10 grid, so
        // the pattern repeats after a half turn, since each step plus 10 is also in the list. For
        // example, p1 at 4pi/10 = 1.2566 sits at 21 × 0.9511 = 19.9722 and 21 × 0.3090 = 6.4894.
        PartDefinition ripple = root.m_171599_("ripple", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        ripple.m_171599_("p0", CubeListBuilder.m_171558_()
                .m_171514_(102, 32).m_171481_(-3.5F, -0.5F, -0.5F, 7.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, 0.50F, 21.0F, 0.0F, 0.0F, 0.0F));
        ripple.m_171599_("p1", CubeListBuilder.m_171558_()
                .m_171514_(102, 32).m_171481_(-3.5F, -0.5F, -0.5F, 7.0F, 1.0F, 1.0F),
                PartPose.m_171423_(19.9722F, 0.50F, 6.4894F, 0.0F, 1.2566F, 0.0F));
        ripple.m_171599_("p2", CubeListBuilder.m_171558_()
                .m_171514_(102, 32).m_171481_(-3.5F, -0.5F, -0.5F, 7.0F, 1.0F, 1.0F),
                PartPose.m_171423_(21.0F, 0.50F, 0.0F, 0.0F, 1.5708F, 0.0F));
        ripple.m_171599_("p3", CubeListBuilder.m_171558_()
                .m_171514_(102, 32).m_171481_(-3.5F, -0.5F, -0.5F, 7.0F, 1.0F, 1.0F),
                PartPose.m_171423_(6.4894F, 0.50F, -19.9722F, 0.0F, 2.8274F, 0.0F));
        ripple.m_171599_("p4", CubeListBuilder.m_171558_()
                .m_171514_(102, 32).m_171481_(-3.5F, -0.5F, -0.5F, 7.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, 0.50F, -21.0F, 0.0F, 3.1416F, 0.0F));
        ripple.m_171599_("p5", CubeListBuilder.m_171558_()
                .m_171514_(102, 32).m_171481_(-3.5F, -0.5F, -0.5F, 7.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-19.9722F, 0.50F, -6.4894F, 0.0F, 4.3982F, 0.0F));
        ripple.m_171599_("p6", CubeListBuilder.m_171558_()
                .m_171514_(102, 32).m_171481_(-3.5F, -0.5F, -0.5F, 7.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-21.0F, 0.50F, -0.0F, 0.0F, 4.7124F, 0.0F));
        ripple.m_171599_("p7", CubeListBuilder.m_171558_()
                .m_171514_(102, 32).m_171481_(-3.5F, -0.5F, -0.5F, 7.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-6.4894F, 0.50F, 19.9722F, 0.0F, 5.969F, 0.0F));
        // Holds one 32-long bar at (0, 1.60, 6), set 6 off-centre along the third coordinate. The
        // p2 slab in cores uses exactly this position, so the two have to move together to stay
        // aligned.
        PartDefinition chord = root.m_171599_("chord", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        chord.m_171599_("p0", CubeListBuilder.m_171558_()
                .m_171514_(119, 32).m_171481_(-16.0F, -0.5F, -0.5F, 32.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, 1.60F, 6.0F, 0.0F, 0.0F, 0.0F));
        // Holds a 2-by-2-by-2 cube at height 3.40, the same point where the two crossed plates in
        // cores sit.
        PartDefinition still_point = root.m_171599_("still_point", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        still_point.m_171599_("p0", CubeListBuilder.m_171558_()
                .m_171514_(247, 0).m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.m_171423_(0.0F, 3.40F, 0.0F, 0.0F, 0.0F, 0.0F));
        // p0 and p1 are 14-by-14 plates that share the position (0, 3.40, 0). One is thin along
        // the third coordinate and the other along the first, so they cross at right angles
        // through the still_point cube. p2 is a 36-by-10 slab at chord's position.
        PartDefinition cores = root.m_171599_("cores", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        cores.m_171599_("p0", CubeListBuilder.m_171558_()
                .m_171514_(186, 32).m_171481_(-7.0F, -7.0F, -0.5F, 14.0F, 14.0F, 1.0F),
                PartPose.m_171423_(0.0F, 3.40F, 0.0F, 0.0F, 0.0F, 0.0F));
        cores.m_171599_("p1", CubeListBuilder.m_171558_()
                .m_171514_(0, 56).m_171481_(-0.5F, -7.0F, -7.0F, 1.0F, 14.0F, 14.0F),
                PartPose.m_171423_(0.0F, 3.40F, 0.0F, 0.0F, 0.0F, 0.0F));
        cores.m_171599_("p2", CubeListBuilder.m_171558_()
                .m_171514_(31, 56).m_171481_(-18.0F, -0.5F, -5.0F, 36.0F, 1.0F, 10.0F),
                PartPose.m_171423_(0.0F, 1.60F, 6.0F, 0.0F, 0.0F, 0.0F));
        // The two sizes cover every integer pair used above, where the largest first value is 247
        // and the largest second value is 56.
        return LayerDefinition.m_171565_(mesh, 256, 128);
    }
}
