package dev.evrevik.inkwright.client.render.spell;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

/**
 * The Standing Pot drawn from its own model: a three-legged pot over a low fire, its lid
 * rattling, steam standing over it. LaidProps draws the pot prop when it ships; this is the pot
 * when it does not.
 */
public final class StandingPotModel extends SpellObjectModel {
    public static final ModelLayerLocation LAYER     = new ModelLayerLocation(new ResourceLocation("inkwright", "spell_standing_pot"), "main");
    public static final ResourceLocation   TEXTURE   = new ResourceLocation("inkwright", "textures/entity/spell/standing_pot.png");
    /**
     * Each name here is also a top-level part name in createLayer, with the same base heights:
     * lid 13.0 and steam 17.0. Edit both together or they drift apart.
     */
    private static final Group[] GROUPS = {
        new Group("legs", false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.045F, 0.0F, 0.031F, 1.0F, 0.0F, 0.05F, 0.0F, 0.0F, 1, 8.0F, 0.0F),
        new Group("pot", false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.045F, 0.0F, 0.031F, 1.0F, 0.0F, 0.05F, 0.0F, 0.0F, 3, 12.0F, 4.0F),
        // The lid lifts and settles as the pot boils.
        new Group("lid", false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 13.0F, 0.25F, 0.9F, 0.0F, 0.031F, 1.0F, 0.0F, 0.05F, 0.0F, 0.0F, 3, 14.0F, 4.0F),
        new Group("fire", true, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.045F, 0.0F, 0.031F, 1.1F, 0.25F, 0.33F, 0.0F, 0.600F, 2, 10.0F, 0.0F),
        // The steam turns slowly and breathes.
        new Group("steam", true, 0.0F, 0.0F, 0.0F, 0.02F, 0.0F, 17.0F, 0.6F, 0.08F, 0.3F, 0.05F, 0.45F, 0.2F, 0.07F, 1.2F, 0.150F, 1, 24.0F, 0.0F)
    };

    /**
     * The root passed in is paired with GROUPS. It should come from the layer built by
     * createLayer, whose part names GROUPS repeats.
     */
    public StandingPotModel(ModelPart root) { super(root, GROUPS); }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createLayer() {
        var mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
        var rp = mesh.m_171576_();

        var pdlegs = rp.m_171599_("legs", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Three legs, 120° apart on a circle of radius 4, each 4 tall from the ground to the
        // pot's belly and leaning out a little (0.2 rad) so the pot stands wide.
        pdlegs.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 4.0F, 0.2F, 0.0F, 0.0F));
        pdlegs.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(3.4641F, 0.0F, -2.0F, 0.2F, 2.0944F, 0.0F));
        pdlegs.m_171599_("p2", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-3.4641F, 0.0F, -2.0F, 0.2F, 4.1888F, 0.0F));

        var pdpot = rp.m_171599_("pot", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The belly is 10 wide and 7 tall, spanning y 4 to 11; the narrower base under it and
        // the lip over it round it off. The lip spans 11 to 12.5, just under the lid.
        pdpot.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 5).m_171481_(-5.0F, -3.5F, -5.0F, 10.0F, 7.0F, 10.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 7.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdpot.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 22).m_171481_(-4.0F, -0.5F, -4.0F, 8.0F, 1.0F, 8.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 3.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdpot.m_171599_("p2", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 31).m_171481_(-4.5F, -0.75F, -4.5F, 9.0F, 1.5F, 9.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 11.75F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Two lugs for the handle, on the x sides at the lip.
        pdpot.m_171599_("p3", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(40, 0).m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F), net.minecraft.client.model.geom.PartPose.m_171423_(5.5F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdpot.m_171599_("p4", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(40, 0).m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-5.5F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        var pdlid = rp.m_171599_("lid", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 13.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The lid sits on the lip at y 13 with a knob on top; its y moves with the boil.
        pdlid.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(0, 41).m_171481_(-4.0F, -0.5F, -4.0F, 8.0F, 1.0F, 8.0F), net.minecraft.client.model.geom.PartPose.f_171404_);
        pdlid.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(40, 4).m_171481_(-1.0F, -0.5F, -1.0F, 2.0F, 1.0F, 2.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        var pdfire = rp.m_171599_("fire", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Two crossed 6×3 planes under the pot, like the lantern's flame, so it shows the same
        // from any side.
        pdfire.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(33, 22).m_171481_(-3.0F, -1.5F, -0.5F, 6.0F, 3.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 1.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdfire.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(33, 22).m_171481_(-3.0F, -1.5F, -0.5F, 6.0F, 3.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 1.5F, 0.0F, 0.0F, 1.5708F, 0.0F));

        var pdsteam = rp.m_171599_("steam", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 17.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Three wisps over the lid, staggered in height and turned 60° apart.
        pdsteam.m_171599_("p0", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(48, 22).m_171481_(-1.5F, -3.0F, -0.5F, 3.0F, 6.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        pdsteam.m_171599_("p1", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(48, 22).m_171481_(-1.5F, -3.0F, -0.5F, 3.0F, 6.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(1.5F, 1.5F, 0.5F, 0.0F, 1.0472F, 0.0F));
        pdsteam.m_171599_("p2", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_().m_171514_(48, 22).m_171481_(-1.5F, -3.0F, -0.5F, 3.0F, 6.0F, 1.0F), net.minecraft.client.model.geom.PartPose.m_171423_(-1.5F, 3.0F, -0.5F, 0.0F, 2.0944F, 0.0F));

        // The two 64s must match the pixel size of standing_pot.png. Every texture offset above
        // is chosen to fit within them.
        return net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
