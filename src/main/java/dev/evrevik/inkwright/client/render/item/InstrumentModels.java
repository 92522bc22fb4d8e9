/*
 * Builds the model layers and texture paths for four code-built items. Each builder starts from an
 * empty mesh, adds boxes under the root part, and returns a layer on a 64 by 32 texture sheet.
 * Child parts are added to their parent rather than to the root, so they follow the parent's pose.
 * The NEEDLE, CORD and SLIDE constants name the parts a renderer looks up by name to set their
 * rotation. The builders keep no state and can be called in any order.
 */
package dev.evrevik.inkwright.client.render.item;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Layer locations, textures and layer definitions for the code-built item
 * models: the residue vane, the sounding plumb, the reinforced stick and
 * the quickdraw. The moving parts are named so renderers can pose them.
 */
public final class InstrumentModels {

    /**
     * Only the static members are used, so no instance is made.
     */
    private InstrumentModels() {}

    /**
     * Each layer location pairs a namespaced model name with the layer "main"; it must match the
     * key under which the matching builder is registered.
     */
    public static final ModelLayerLocation VANE = new ModelLayerLocation(
            new ResourceLocation("inkwright", "residue_vane"), "main");

    public static final ModelLayerLocation PLUMB = new ModelLayerLocation(
            new ResourceLocation("inkwright", "sounding_plumb"), "main");

    public static final ResourceLocation VANE_TEXTURE =
            new ResourceLocation("inkwright", "textures/item/residue_vane_model.png");
    public static final ResourceLocation PLUMB_TEXTURE =
            new ResourceLocation("inkwright", "textures/item/sounding_plumb_model.png");

    /** The vane's needle turns on this part's pivot. */
    public static final String NEEDLE = "needle";

    /** The plumb bob's cord is keyed off the player's velocity. */
    public static final String CORD = "cord";

    public static LayerDefinition vane() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // A flat square plate, a post, and the needle turning on top of it.
        root.m_171599_("plate",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -1f, -4f, 8f, 1f, 8f),
                PartPose.f_171404_);

        root.m_171599_("post",
                CubeListBuilder.m_171558_().m_171514_(0, 12)
                        .m_171481_(-0.5f, -5f, -0.5f, 1f, 4f, 1f),
                PartPose.f_171404_);

        // The needle pivots at y -4.5, inside the top of the post (the post spans y -5 to -1). Its
        // box runs from x -1 to 5, so it points along +x with a one-unit tail behind the pivot. It
        // turns on this pivot when the renderer rotates it.
        PartDefinition needle = root.m_171599_(NEEDLE,
                CubeListBuilder.m_171558_().m_171514_(0, 20)
                        .m_171481_(-1f, -0.5f, -0.5f, 6f, 1f, 1f),
                PartPose.m_171419_(0f, -4.5f, 0f));
        // The tip is a child of the needle, at x 5 to 7, so it turns with it and stretches the
        // needle's reach to 7 units.
        needle.m_171599_("tip",
                CubeListBuilder.m_171558_().m_171514_(20, 20)
                        .m_171481_(5f, -0.5f, -0.5f, 2f, 1f, 1f),
                PartPose.f_171404_);

        // Every texture offset used above has to fit on this 64 by 32 sheet.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    public static LayerDefinition plumb() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The head is held; the cord below it swings.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-1.5f, -2f, -1.5f, 3f, 2f, 3f),
                PartPose.f_171404_);

        // The cord hangs from the origin, from y 0 down to 6. A rotation set on it swings it about
        // the base of the head.
        PartDefinition cord = root.m_171599_(CORD,
                CubeListBuilder.m_171558_().m_171514_(16, 0)
                        .m_171481_(-0.5f, 0f, -0.5f, 1f, 6f, 1f),
                PartPose.f_171404_);

        // A little weight on the end, so the swing reads.
        cord.m_171599_("bob",
                CubeListBuilder.m_171558_().m_171514_(24, 0)
                        .m_171481_(-1f, 6f, -1f, 2f, 3f, 2f),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /** The reinforced stick: a single shaft model. */
    public static final ModelLayerLocation STICK = new ModelLayerLocation(
            new ResourceLocation("inkwright", "reinforced_stick"), "main");

    public static final ResourceLocation STICK_TEXTURE =
            new ResourceLocation("inkwright", "textures/item/reinforced_stick_model.png");

    public static LayerDefinition stick() {
        MeshDefinition mesh = new MeshDefinition();
        // The shaft is ten units tall and centred on the origin, from y -5 to 5.
        mesh.m_171576_().m_171599_("shaft",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-0.5f, -5f, -0.5f, 1f, 10f, 1f),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /** The quickdraw: a small pistol with a slide, frame, grip and trigger guard. */
    public static final ModelLayerLocation QUICKDRAW = new ModelLayerLocation(
            new ResourceLocation("inkwright", "quickdraw"), "main");

    public static final ResourceLocation QUICKDRAW_TEXTURE =
            new ResourceLocation("inkwright", "textures/item/quickdraw_model.png");

    /** Name of the quickdraw's slide part. */
    public static final String SLIDE = "slide";

    public static LayerDefinition quickdraw() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The slide runs from x -6 to 7 across the top, at y -9 to -6. The muzzle is its child, so
        // anything that moves the slide carries the muzzle with it.
        PartDefinition slide = root.m_171599_(SLIDE,
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-6f, -9f, -1.5f, 13f, 3f, 3f),
                PartPose.f_171404_);
        slide.m_171599_("muzzle",
                CubeListBuilder.m_171558_().m_171514_(24, 20)
                        .m_171481_(7f, -8f, -1f, 1f, 1f, 2f),
                PartPose.f_171404_);

        // The frame sits just below the slide, at y -6 to -4.
        root.m_171599_("frame",
                CubeListBuilder.m_171558_().m_171514_(0, 8)
                        .m_171481_(-6f, -6f, -1.5f, 9f, 2f, 3f),
                PartPose.f_171404_);

        // The grip is placed at (-3.5, -4) and turned 0.3 radians about z. This tilts it, so it
        // slants back under the frame instead of hanging straight.
        root.m_171599_("grip",
                CubeListBuilder.m_171558_().m_171514_(32, 8)
                        .m_171481_(-2f, 0f, -1.5f, 4f, 8f, 3f),
                PartPose.m_171423_(-3.5f, -4f, 0f, 0f, 0f, 0.3f));

        // The trigger guard.
        root.m_171599_("guard_post",
                CubeListBuilder.m_171558_().m_171514_(0, 20)
                        .m_171481_(0f, -4f, -1f, 1f, 3f, 2f),
                PartPose.f_171404_);
        // The bar spans x -3 to 0 and meets the guard post at x 0. Together they close a loop
        // under the frame.
        root.m_171599_("guard_bar",
                CubeListBuilder.m_171558_().m_171514_(0, 26)
                        .m_171481_(-3f, -2f, -1f, 3f, 1f, 2f),
                PartPose.f_171404_);
        // The trigger, at x -1 to 0 and y -4 to -2, sits inside that loop.
        root.m_171599_("trigger",
                CubeListBuilder.m_171558_().m_171514_(16, 20)
                        .m_171481_(-1f, -4f, -0.5f, 1f, 2f, 1f),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
