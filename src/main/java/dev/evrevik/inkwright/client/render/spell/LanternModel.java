/*
 * Builds the client-side geometry for a hovering lantern-shaped spell object and pairs it with a
 * per-group parameter table for SpellObjectModel. createLayer lays out eight root-level parts:
 * ring, chain, lamp, panes, flame, halo and two ray sets. Each part holds boxes named p0, p1 and
 * so on, and the finished mesh is returned with the two 64 values. GROUPS lists the same eight
 * names in the same order, and the constructor hands the baked root together with that table to
 * the superclass. LAYER and TEXTURE are the public identifiers other client code can use for
 * registering the layer and binding the image.
 */
package dev.evrevik.inkwright.client.render.spell;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

/**
 * Final subclass whose only behaviour is the constructor; everything else is fixed data, namely
 * the layer key, the texture path, the group table and the static layout in createLayer.
 */
public final class LanternModel extends SpellObjectModel {
    /**
     * Combines the id inkwright:spell_lantern with the "main" variant into one key, kept public
     * and final so registration and lookup of the layer built by createLayer use the same value.
     */
    public static final ModelLayerLocation LAYER     = new ModelLayerLocation(new ResourceLocation("inkwright", "spell_lantern"), "main");
    /**
     * Public so the renderer that draws this model can bind it; nothing inside this class reads
     * it.
     */
    public static final ResourceLocation   TEXTURE   = new ResourceLocation("inkwright", "textures/entity/spell/lantern.png");
    /**
     * One entry per root part of createLayer, with matching names in matching order. Where values
     * can be checked against the layout, they repeat the root poses: ring carries 1.5708 (π/2, its
     * X tilt) and 19.5 (its Y offset), chain carries 18.0, and rays_diamond carries 0.7854, its
     * 45° yaw. Edit both places together. The boolean is false for ring, chain and lamp and true
     * for the other five groups.
     */
    private static final Group[] GROUPS = {
        new Group("ring", false, 1.5708F, 0.0F, 0.0F, 0.0F, 0.0F, 19.5F, 0.0F, 0.045F, 0.0F, 0.031F, 1.0F, 0.0F, 0.05F, 0.0F, 0.0F, 2, 8.0F, 0.0F),
        new Group("chain", false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 18.0F, 0.0F, 0.045F, 0.0F, 0.031F, 1.0F, 0.0F, 0.05F, 0.0F, 0.0F, 1, 12.0F, 0.0F),
        new Group("lamp", false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.045F, 0.0F, 0.031F, 1.0F, 0.0F, 0.05F, 0.0F, 0.0F, 3, 16.0F, 6.0F),
        new Group("panes", true, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.045F, 0.0F, 0.031F, 0.7F, 0.1F, 0.05F, 0.0F, 0.300F, 3, 16.0F, 6.0F),
        new Group("flame", true, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.045F, 0.0F, 0.031F, 1.1F, 0.22F, 0.21F, 0.0F, 0.550F, 3, 16.0F, 6.0F),
        new Group("halo", true, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.045F, 0.0F, 0.031F, 0.4F, 0.12F, 0.045F, 0.0F, 0.250F, 2, 14.0F, 0.0F),
        new Group("rays_square", true, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.045F, 0.0F, 0.031F, 0.85F, 0.35F, 0.06F, 0.0F, 0.250F, 2, 22.0F, 0.0F),
        new Group("rays_diamond", true, 0.0F, 0.7854F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.045F, 0.0F, 0.031F, 0.75F, 0.35F, 0.06F, 3.140F, 0.250F, 2, 26.0F, 0.0F)
    };

    /**
     * Passes the baked root and the single static GROUPS array to SpellObjectModel, so every
     * instance shares that one array.
     */
    public LanternModel(ModelPart root) { super(root, GROUPS); }

    /**
     * Each of the eight group parts is created with an empty cube list and its own pose, and its
     * children carry the actual boxes. Each pose lists the x, y and z offsets followed by three
     * rotations in radians about X, Y and Z.
     */
    public static net.minecraft.client.model.geom.builders.LayerDefinition createLayer() {
        var mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
        // rp is the mesh's root, and all eight groups hang directly from it, so each group pose is
        // measured from the model origin.
        var rp = mesh.m_171576_();

        // The ring is raised to 19.5 and turned π/2 about X, which stands the circle that its
        // children lay out in the X–Z plane upright.
        var pdring = rp.m_171599_("ring", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 19.5F, 0.0F, 1.5708F, 0.0F, 0.0F));
        // Twelve 1×1×1 cubes sit on a circle of radius 2, and piece k lies at angle 15° + 30°·k.
        // For p0 at 15° that gives (2·sin15°, 2·cos15°) ≈ (0.5176, 1.9319), and p1 at 45° gives
        // 1.4142 on both axes. Each cube's yaw equals its angle, starting at 0.2618 and stepping
        // by 0.5236, so it lines up with the circle. y alternates between −0.0625 and +0.0625 to
        // stagger neighbouring links.
        pdring.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.5176F, -0.0625F, 1.9319F, 0.0F, 0.2618F, 0.0F));
        pdring.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(1.4142F, 0.0625F, 1.4142F, 0.0F, 0.7854F, 0.0F));
        pdring.m_171599_("p2", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(1.9319F, -0.0625F, 0.5176F, 0.0F, 1.3090F, 0.0F));
        pdring.m_171599_("p3", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(1.9319F, 0.0625F, -0.5176F, 0.0F, 1.8326F, 0.0F));
        pdring.m_171599_("p4", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(1.4142F, -0.0625F, -1.4142F, 0.0F, 2.3562F, 0.0F));
        pdring.m_171599_("p5", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.5176F, 0.0625F, -1.9319F, 0.0F, 2.8798F, 0.0F));
        pdring.m_171599_("p6", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-0.5176F, -0.0625F, -1.9319F, 0.0F, 3.4034F, 0.0F));
        pdring.m_171599_("p7", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-1.4142F, 0.0625F, -1.4142F, 0.0F, 3.9270F, 0.0F));
        pdring.m_171599_("p8", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-1.9319F, -0.0625F, -0.5176F, 0.0F, 4.4506F, 0.0F));
        pdring.m_171599_("p9", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-1.9319F, 0.0625F, 0.5176F, 0.0F, 4.9742F, 0.0F));
        pdring.m_171599_("p10", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-1.4142F, -0.0625F, 1.4142F, 0.0F, 5.4978F, 0.0F));
        pdring.m_171599_("p11", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-0.5176F, 0.0625F, 1.9319F, 0.0F, 6.0214F, 0.0F));

        // The chain group sits at y 18 without rotation. Its single 1×3×1 link is offset by −1.75
        // and spans y 14.75 to 17.75 in model space, which bridges the ring and the lamp's upper
        // cap.
        var pdchain = rp.m_171599_("chain", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 18.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The box runs from −1.5 to 1.5 in y around the pose point, which is where the 3-unit
        // height in the span above comes from.
        pdchain.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 3).m_171481_(-0.5F, -1.5F, -0.5F, 1.0F, 3.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, -1.7500F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The lamp group has a zero pose, so its child coordinates are model coordinates.
        var pdlamp = rp.m_171599_("lamp", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Four 1×11×1 posts stand at the corners (±4.25, ±4.25), centred at y 8.5. Each spans y 3
        // to 14, exactly the heights at which plates p4 and p5 sit.
        pdlamp.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 8).m_171481_(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-4.2500F, 8.5000F, -4.2500F, 0.0F, 0.0F, 0.0F));
        pdlamp.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 8).m_171481_(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-4.2500F, 8.5000F, 4.2500F, 0.0F, 0.0F, 0.0F));
        pdlamp.m_171599_("p2", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 8).m_171481_(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(4.2500F, 8.5000F, -4.2500F, 0.0F, 0.0F, 0.0F));
        pdlamp.m_171599_("p3", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 8).m_171481_(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(4.2500F, 8.5000F, 4.2500F, 0.0F, 0.0F, 0.0F));
        // The two plates are one unit thick and span −5 to 5 on X and Z. The posts at ±4.25, with
        // edges from 3.75 to 4.75, therefore fall inside the plates' footprint.
        pdlamp.m_171599_("p4", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(5, 8).m_171481_(-5.0F, -0.5F, -5.0F, 10.0F, 1.0F, 10.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 3.0000F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdlamp.m_171599_("p5", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(5, 8).m_171481_(-5.0F, -0.5F, -5.0F, 10.0F, 1.0F, 10.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 14.0000F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The 7×7×2 caps at 14.75 and 1.75 reach out to 15.75 and 0.75, past the plates at 14 and
        // 3, and overlap each plate by a quarter unit.
        pdlamp.m_171599_("p6", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 21).m_171481_(-3.5F, -1.0F, -3.5F, 7.0F, 2.0F, 7.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 14.7500F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdlamp.m_171599_("p7", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 21).m_171481_(-3.5F, -1.0F, -3.5F, 7.0F, 2.0F, 7.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 1.7500F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Four 7×9×1 panels are centred at y 8.5 and span 4 to 13, which keeps them between the
        // plates. The offsets of ±4.25 line them up with the posts.
        var pdpanes = rp.m_171599_("panes", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdpanes.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(46, 8).m_171481_(-3.5F, -4.5F, -0.5F, 7.0F, 9.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 8.5F, 4.25F, 0.0F, 0.0F, 0.0F));
        pdpanes.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(46, 8).m_171481_(-3.5F, -4.5F, -0.5F, 7.0F, 9.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 8.5F, -4.25F, 0.0F, 0.0F, 0.0F));
        // The side panes reuse the front box and turn π/2 about Y so that the thin axis points
        // along X. Without the turn they would sit edge-on at x = ±4.25.
        pdpanes.m_171599_("p2", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(46, 8).m_171481_(-3.5F, -4.5F, -0.5F, 7.0F, 9.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(4.25F, 8.5F, 0.0F, 0.0F, 1.5708F, 0.0F));
        pdpanes.m_171599_("p3", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(46, 8).m_171481_(-3.5F, -4.5F, -0.5F, 7.0F, 9.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-4.25F, 8.5F, 0.0F, 0.0F, 1.5708F, 0.0F));

        // Two 5×8×1 slabs centred at y 8, spanning 4 to 12, are crossed at 90° about Y, so the
        // shape shows from any horizontal direction and stays inside the panes.
        var pdflame = rp.m_171599_("flame", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdflame.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(29, 21).m_171481_(-2.5F, -4.0F, -0.5F, 5.0F, 8.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdflame.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(29, 21).m_171481_(-2.5F, -4.0F, -0.5F, 5.0F, 8.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.0F, 1.5708F, 0.0F));

        // The same crossed pattern is repeated with 7×7×1 squares centred at y 8, spanning 4.5 to
        // 11.5.
        var pdhalo = rp.m_171599_("halo", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdhalo.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(42, 21).m_171481_(-3.5F, -3.5F, -0.5F, 7.0F, 7.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdhalo.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(42, 21).m_171481_(-3.5F, -3.5F, -0.5F, 7.0F, 7.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.0F, 1.5708F, 0.0F));

        // p0 to p3 are 6-long bars centred 9.8 out on ±X and ±Z at y 8.5, so each reaches from 6.8
        // to 12.8 from the axis, clear of the ±5 plates. The Z pair uses a box laid along Z
        // instead of a rotated X bar.
        var pdsq = rp.m_171599_("rays_square", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdsq.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(5, 0).m_171481_(-3.0F, -0.5F, -0.5F, 6.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(9.8F, 8.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdsq.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(5, 0).m_171481_(-3.0F, -0.5F, -0.5F, 6.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-9.8F, 8.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdsq.m_171599_("p2", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 31).m_171481_(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 6.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 8.5F, 9.8F, 0.0F, 0.0F, 0.0F));
        pdsq.m_171599_("p3", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 31).m_171481_(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 6.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 8.5F, -9.8F, 0.0F, 0.0F, 0.0F));
        // p4 to p7 are 5-long bars at y −2.3, 5 units out on each axis. The X pair is tilted by
        // 1.0297 rad (about 59°) about Z and the Z pair about X, with opposite signs on opposite
        // sides so each pair mirrors across the centre.
        pdsq.m_171599_("p4", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(20, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(5.0F, -2.3F, 0.0F, 0.0F, 0.0F, -1.0297F));
        pdsq.m_171599_("p5", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(20, 0).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-5.0F, -2.3F, 0.0F, 0.0F, 0.0F, 1.0297F));
        pdsq.m_171599_("p6", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(15, 31).m_171481_(-0.5F, -0.5F, -2.5F, 1.0F, 1.0F, 5.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, -2.3F, 5.0F, 1.0297F, 0.0F, 0.0F));
        pdsq.m_171599_("p7", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(15, 31).m_171481_(-0.5F, -0.5F, -2.5F, 1.0F, 1.0F, 5.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, -2.3F, -5.0F, -1.0297F, 0.0F, 0.0F));

        // The whole group is yawed 0.7854 (45°), so children laid out on the X and Z axes end up
        // on the diagonals between the square rays. The matching GROUPS entry repeats this angle.
        var pddm = rp.m_171599_("rays_diamond", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.7854F, 0.0F));
        // The upper four bars sit at y 15.05, 9.45 out, rolled ±45° with signs mirrored across the
        // centre. The rotation arguments written as integer 0 widen to float.
        pddm.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(5, 0).m_171481_(-3.0F, -0.5F, -0.5F, 6.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(9.4500F, 15.0500F, 0.0000F, 0, 0, 0.7854F));
        pddm.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(5, 0).m_171481_(-3.0F, -0.5F, -0.5F, 6.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-9.4500F, 15.0500F, 0.0000F, 0, 0, -0.7854F));
        pddm.m_171599_("p2", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 31).m_171481_(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 6.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0000F, 15.0500F, 9.4500F, -0.7854F, 0, 0));
        pddm.m_171599_("p3", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 31).m_171481_(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 6.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0000F, 15.0500F, -9.4500F, 0.7854F, 0, 0));
        // The lower four bars sit at y 1.45, 9.8 out, with the opposite sign to the upper bar on
        // the same side (p4 −0.7854 against p0 +0.7854), so each side's upper and lower bars lean
        // opposite ways.
        pddm.m_171599_("p4", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(5, 0).m_171481_(-3.0F, -0.5F, -0.5F, 6.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(9.8000F, 1.4500F, 0.0000F, 0, 0, -0.7854F));
        pddm.m_171599_("p5", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(5, 0).m_171481_(-3.0F, -0.5F, -0.5F, 6.0F, 1.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-9.8000F, 1.4500F, 0.0000F, 0, 0, 0.7854F));
        pddm.m_171599_("p6", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 31).m_171481_(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 6.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0000F, 1.4500F, 9.8000F, 0.7854F, 0, 0));
        pddm.m_171599_("p7", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 31).m_171481_(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 6.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0000F, 1.4500F, -9.8000F, -0.7854F, 0, 0));

        // All eight groups have been attached to mesh through rp by this point, and the completed
        // mesh is wrapped together with the two 64 values.
        return net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
