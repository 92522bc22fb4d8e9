/*
 * Defines the model for the threshold spell object as a doorway-shaped gate, together with its
 * layer id and its 256x128 texture. It also holds a table of six group settings that the
 * constructor passes, along with the baked root, to SpellObjectModel. createLayer builds the mesh:
 * each top-level part is an empty holder posed at the origin, and its cubes p0, p1, ... carry all
 * the offsets. The group table and the part names in createLayer use the same six strings in the
 * same order.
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

/** Threshold spell object: frame / bloom / pane / veil / cores / bar groups. */
public final class ThresholdModel extends SpellObjectModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("inkwright", "spell_threshold"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("inkwright", "textures/entity/spell/threshold.png");

    /**
     * Holds one entry for each top-level part built in createLayer. frame is the only entry whose
     * boolean is false, and veil is the only entry with a nonzero third float and with 3.1416 in
     * its rotation-like slot.
     */
    private static final Group[] GROUPS = {
            new Group("frame", false,
                    0, 0, 0, 0, 0, 0,
                    0, 0.045F, 0.000F,   0.031F,   1F, 0F, 0.05F, 0, 0, 1, 10.0F, 0.00F),
            new Group("bloom", true,
                    0, 0, 0, 0, 0, 0,
                    0, 0.045F, 0.000F,   0.031F,   0.80F, 0.16F, 0.034F, 0, 0, 2, 14.0F, 0.00F),
            new Group("pane",  true,
                    0, 0, 0, 0, 0, 0,
                    0, 0.045F, 0.000F,   0.031F,   0.98F, 0.12F, 0.046F, 0, 0, 1, 18.0F, 0.00F),
            new Group("veil",  true,
                    0, 0, 0, 0, 0, 0,
                    0, 0.045F, 2.200F,   0.021F,   0.80F, 0.16F, 0.038F, 3.1416F, 0, 1, 23.0F, 0.00F),
            new Group("cores", true,
                    0, 0, 0, 0, 0, 0,
                    0.350F, 0.045F, 0.000F,   0.031F,   1.55F, 0.11F, 0.055F, 0, 0.78F, 2, 9.0F, 0.00F),
            new Group("bar",   true,
                    0, 0, 0, 0, 0, 0,
                    0.350F, 0.045F, 0.000F,   0.031F,   1.40F, 0.10F, 0.058F, 0, 0.46F, 2, 8.0F, 0.00F),
    };

    public ThresholdModel(ModelPart root) {
        super(root, GROUPS);
    }

    /**
     * Builds the gate mesh; each top-level part is one group from {@link #GROUPS},
     * with its cubes as children named p0, p1, ...
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The frame holder has no offset or rotation, so its child poses are effectively model
        // coordinates.
        PartDefinition frame = root.m_171599_("frame", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        // Two posts sharing the same 3x52x4 cube, mirrored about the center.
        frame.m_171599_("p0", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-1.5F, -26F, -2.0F, 3F, 52F, 4F),
                PartPose.m_171423_(-17.5F, 26F, 0F, 0F, 0F, 0F));
        // The post boxes span -26..26 about a pivot at y=26, so each post fills y 0..52. At
        // x=±17.5 with a width of 3, the inner faces sit at x=±16.
        frame.m_171599_("p1", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-1.5F, -26F, -2.0F, 3F, 52F, 4F),
                PartPose.m_171423_(17.5F, 26F, 0F, 0F, 0F, 0F));
        // Top rail spanning the posts.
        frame.m_171599_("p2", CubeListBuilder.m_171558_()
                        .m_171514_(15, 0).m_171481_(-21F, -2.0F, -2.5F, 42F, 4F, 5F),
                PartPose.m_171423_(0F, 54F, 0F, 0F, 0F, 0F));
        // Base: a wide pedestal the posts stand on.
        frame.m_171599_("p3", CubeListBuilder.m_171558_()
                        .m_171514_(110, 0).m_171481_(-23F, -1.5F, -3.5F, 46F, 3F, 7F),
                PartPose.m_171423_(0F, 1.5F, 0F, 0F, 0F, 0F));
        // Diagonal 8x2x3 brackets below the top rail, rotated 45 degrees.
        frame.m_171599_("p4", CubeListBuilder.m_171558_()
                        .m_171514_(217, 0).m_171481_(-4F, -1.0F, -1.5F, 8F, 2F, 3F),
                PartPose.m_171423_(-12F, 49F, 0F, 0F, 0F, 0.7854F));
        // This bracket uses the same box as p4 but is rotated by the opposite angle, so the two
        // brackets lean in mirror image.
        frame.m_171599_("p5", CubeListBuilder.m_171558_()
                        .m_171514_(217, 0).m_171481_(-4F, -1.0F, -1.5F, 8F, 2F, 3F),
                PartPose.m_171423_(12F, 49F, 0F, 0F, 0F, -0.7854F));

        // The 40x1x14 slab centered at y=0.6 fills y 0.1..1.1, which lies inside the base's y 0..3
        // band and is deeper (z -7..7) than the base (z -3.5..3.5).
        PartDefinition bloom = root.m_171599_("bloom", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        bloom.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 57)
                .m_171481_(-20F, -0.5F, -7F, 40F, 1F, 14F), PartPose.m_171423_(0F, 0.6F, 0F, 0F, 0F, 0F));

        // Panes: a glass quad and a veil quad just behind it, filling the doorway.
        PartDefinition pane = root.m_171599_("pane", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        // The 32x48 quad centered at y=27 fills x -16..16 and y 3..51, which exactly matches the
        // gap between the posts' inner faces at ±16.
        pane.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 73)
                .m_171481_(-16F, -24F, -0.5F, 32F, 48F, 1F), PartPose.m_171423_(0F, 27F, 0F, 0F, 0F, 0F));
        PartDefinition veil = root.m_171599_("veil", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        // This quad is smaller (28x42, y 6..48) and is offset to z=-1.5, giving it z -2..-1, just
        // behind the pane's z -0.5..0.5.
        veil.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(67, 73)
                .m_171481_(-14F, -21F, -0.5F, 28F, 42F, 1F), PartPose.m_171423_(0F, 27F, -1.5F, 0F, 0F, 0F));

        // Sigil cores: a central plate with a square core on each side.
        PartDefinition cores = root.m_171599_("cores", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        // The 36-wide plate fills x -18..18, reaching past the doorway's ±16 opening into the
        // posts.
        cores.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(109, 57)
                .m_171481_(-18F, -7F, -0.5F, 36F, 14F, 1F), PartPose.m_171423_(0F, 27F, 0F, 0F, 0F, 0F));
        // The side cores sit at x=±15 with a width of 12, so they fill x -21..-9 and 9..21 and
        // overlap the plate's ends.
        cores.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(184, 57)
                        .m_171481_(-6F, -6F, -0.5F, 12F, 12F, 1F), PartPose.m_171423_(-15F, 27F, 0F, 0F, 0F, 0F));
        cores.m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(184, 57)
                        .m_171481_(-6F, -6F, -0.5F, 12F, 12F, 1F), PartPose.m_171423_(15F, 27F, 0F, 0F, 0F, 0F));

        // Bar: a thin horizontal rail across the doorway with a stud at each end.
        PartDefinition bar = root.m_171599_("bar", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        // The 30-long rail fills x -15..15, so its ends meet the studs' centers at x=±15.
        bar.m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(126, 73)
                .m_171481_(-15F, -1F, -1F, 30F, 2F, 2F), PartPose.m_171423_(0F, 27F, 0F, 0F, 0F, 0F));
        bar.m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(240, 0)
                .m_171481_(-0.5F, -0.5F, -0.5F, 1F, 1F, 1F), PartPose.m_171423_(-15F, 27F, 0F, 0F, 0F, 0F));
        bar.m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(240, 0)
                .m_171481_(-0.5F, -0.5F, -0.5F, 1F, 1F, 1F), PartPose.m_171423_(15F, 27F, 0F, 0F, 0F, 0F));

        // The texture offsets used above reach as far as u=240 and v=73, so they depend on this
        // 256x128 sheet size.
        return LayerDefinition.m_171565_(mesh, 256, 128);
    }
}
