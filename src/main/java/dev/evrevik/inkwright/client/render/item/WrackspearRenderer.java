/*
 * Draws the Wrackspear item: a fixed pole model and a glowing two-part head whose visible length
 * follows how far the weapon is seated. pole and head build the layer definitions. On first use,
 * the render method fetches the parts into static fields shared by every instance and draws the
 * pole. It then gets a 0-to-1 extent from seated, based on the stack's seated flag and the time of
 * its last change. That value moves and stretches the head, which is drawn at a fixed light value,
 * with AuraShell.around called for each part.
 */
package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.common.item.arms.WrackspearItem;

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
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The Wrackspear's item renderer: a pole with a socket and prongs, and a glowing head that
 * slides out of the socket while the weapon is seated and withdraws when it is not.
 */
public class WrackspearRenderer extends BlockEntityWithoutLevelRenderer {
    /** The shaft, with its grip, ferrule, socket and prongs. */
    public static final ModelLayerLocation POLE = new ModelLayerLocation(
            new ResourceLocation("inkwright", "wrackspear"), "main");
    /** The blade and the spine. */
    public static final ModelLayerLocation HEAD = new ModelLayerLocation(
            new ResourceLocation("inkwright", "wrackspear_head"), "main");
    /**
     * Used only for the pole; the head parts draw with ReachingArmsClient.EDGE.
     */
    public static final ResourceLocation TEXTURE = new ResourceLocation("inkwright",
            "textures/item/wrackspear_model.png");

    private static final float HEAD_CENTRE = -33.0F;
    /** Half the head's height: fourteen voxels of head. */
    private static final float HEAD_HALF = 7.0F;

    /**
     * Half of each head box's width, height and depth, matching head(): the edge is 4 by 14 by 1
     * and the spine is 2 by 14 by 2. Each array is handed to AuraShell.around with its part.
     */
    private static final float[] EDGE_HALF = {2.0F, HEAD_HALF, 0.5F};
    private static final float[] SPINE_HALF = {1.0F, HEAD_HALF, 1.0F};

    /** Ticks the head takes to slide in or out. */
    private static final float SPRING = 5.0F;
    private static final float OVERSHOOT = 0.1F;
    private static final float EDGE_TRIM = 0.52F;
    private static final float SPINE_TRIM = 0.32F;
    private static final float RED = 0.62F;
    private static final float GREEN = 0.86F;
    private static final float BLUE = 1.0F;

    /**
     * Filled on the first render from the client's model set and kept for every later render. edge
     * and spine are set together, so only edge is checked.
     */
    private static ModelPart pole;
    private static ModelPart edge;
    private static ModelPart spine;

    public WrackspearRenderer() {
        // Both constructor arguments come from the running client instance.
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    // ——— the models ———

    public static LayerDefinition pole() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The shaft runs from -19 to 11. shaft_edge is a slightly longer copy, from -20 to 12,
        // turned 0.7854 radians (about 45 degrees) about Y, so the two square sections cross.
        root.m_171599_("shaft", CubeListBuilder.m_171558_().m_171514_(13, 0)
                        .m_171481_(-1.5F, -19.0F, -1.5F, 3.0F, 30.0F, 3.0F),
                PartPose.f_171404_);
        root.m_171599_("shaft_edge", CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-1.5F, -20.0F, -1.5F, 3.0F, 32.0F, 3.0F),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.7854F, 0.0F));

        // The butt runs from 8 to 13, overlapping the shaft's lower end.
        root.m_171599_("butt", CubeListBuilder.m_171558_().m_171514_(0, 36)
                        .m_171481_(-2.5F, 8.0F, -2.5F, 5.0F, 5.0F, 5.0F),
                PartPose.f_171404_);
        root.m_171599_("grip", CubeListBuilder.m_171558_().m_171514_(26, 0)
                        .m_171481_(-2.5F, -5.0F, -2.5F, 5.0F, 10.0F, 5.0F),
                PartPose.f_171404_);
        // The two bands ring the grip near its ends, at 3.5 and -4.5, and share one texture
        // region.
        root.m_171599_("whip_low", CubeListBuilder.m_171558_().m_171514_(26, 16)
                        .m_171481_(-3.0F, 3.5F, -3.0F, 6.0F, 1.0F, 6.0F),
                PartPose.f_171404_);
        root.m_171599_("whip_high", CubeListBuilder.m_171558_().m_171514_(26, 16)
                        .m_171481_(-3.0F, -4.5F, -3.0F, 6.0F, 1.0F, 6.0F),
                PartPose.f_171404_);
        // The ferrule, from -22 to -18, covers the top of the shaft just below the socket walls.
        root.m_171599_("ferrule", CubeListBuilder.m_171558_().m_171514_(26, 24)
                        .m_171481_(-2.5F, -22.0F, -2.5F, 5.0F, 4.0F, 5.0F),
                PartPose.f_171404_);

        // The socket: four walls around the seat of the head.
        root.m_171599_("socket_left", CubeListBuilder.m_171558_().m_171514_(51, 9)
                        .m_171481_(-2.0F, -29.0F, -1.5F, 1.0F, 9.0F, 3.0F),
                PartPose.f_171404_);
        root.m_171599_("socket_right", CubeListBuilder.m_171558_().m_171514_(51, 9)
                        .m_171481_(1.0F, -29.0F, -1.5F, 1.0F, 9.0F, 3.0F),
                PartPose.f_171404_);
        // The front and back walls span -28 to -21, inside the side walls' -29 to -20. Side walls
        // at x -2 and 1, plus these walls at z -2 and 1, leave a 2 by 2 opening, the spine's
        // cross-section.
        root.m_171599_("socket_front", CubeListBuilder.m_171558_().m_171514_(51, 22)
                        .m_171481_(-1.5F, -28.0F, -2.0F, 3.0F, 7.0F, 1.0F),
                PartPose.f_171404_);
        root.m_171599_("socket_back", CubeListBuilder.m_171558_().m_171514_(51, 22)
                        .m_171481_(-1.5F, -28.0F, 1.0F, 3.0F, 7.0F, 1.0F),
                PartPose.f_171404_);

        // The prongs: four three-voxel spikes at the socket's corners, splayed outward.
        prong(root, "prong_a", -1.5F, -1.5F, 0.34F, -0.34F);
        // Each prong's rotation signs follow its corner: zRot has the sign of x, and xRot has the
        // opposite sign of z.
        prong(root, "prong_b", 1.5F, -1.5F, 0.34F, 0.34F);
        prong(root, "prong_c", -1.5F, 1.5F, -0.34F, -0.34F);
        prong(root, "prong_d", 1.5F, 1.5F, -0.34F, 0.34F);

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    private static void prong(PartDefinition root, String name, float x, float z, float xRot, float zRot) {
        // The pivot is at height -27 on the corner, and the box reaches from the pivot to -3 in
        // local Y, so each prong tilts about its base.
        root.m_171599_(name, CubeListBuilder.m_171558_().m_171514_(51, 33)
                        .m_171481_(-0.5F, -3.0F, -0.5F, 1.0F, 3.0F, 1.0F),
                PartPose.m_171423_(x, -27.0F, z, xRot, 0.0F, zRot));
    }

    /** The head: a flat edge around a thicker spine. */
    public static LayerDefinition head() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Both boxes are centred on the origin, from -7 to 7, so the scale in the render method
        // stretches the head about its own centre.
        root.m_171599_("edge", CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2.0F, -7.0F, -0.5F, 4.0F, 14.0F, 1.0F),
                PartPose.f_171404_);
        root.m_171599_("spine", CubeListBuilder.m_171558_().m_171514_(11, 0)
                        .m_171481_(-1.0F, -7.0F, -1.0F, 2.0F, 14.0F, 2.0F),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    // ——— the seated weapon ———

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (pole == null) pole = minecraft.m_167973_().m_171103_(POLE);
        if (edge == null) {
            ModelPart head = minecraft.m_167973_().m_171103_(HEAD);
            edge = head.m_171324_("edge");
            spine = head.m_171324_("spine");
        }

        // Matched by the final pop, so the move and turn do not carry into later draws that share
        // this pose stack.
        pose.m_85836_();
        // The model is centred in the item's unit cube, then turned 180 degrees before anything is
        // drawn.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        pole.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)),
                light, overlay);

        float seated = seated(stack, minecraft);
        // Below 0.01 the head counts as withdrawn, and neither the parts nor their AuraShell calls
        // are drawn.
        if (seated > 0.01F) {
            VertexConsumer cold = buffers.m_6299_(RenderType.m_110458_(ReachingArmsClient.EDGE));
            pose.m_85836_();
            float base = -26.0F;
            // The head's end at -26 stays fixed while it grows. Its centre goes to -26 − 7·seated
            // voxels, divided by 16 into pose units, and Y is then scaled by seated. At 0.5 the
            // centre is -29.5 and the head spans -33 to -26. At 1 it spans -40 to -26, and at the
            // 1.1 overshoot it spans -41.4 to -26.
            pose.m_85837_(0.0, (base - HEAD_HALF * seated) / 16.0, 0.0);
            pose.m_85841_(1.0F, seated, 1.0F);
            // Drawn at full brightness.
            edge.m_104306_(pose, cold, 15728880, overlay, 0.78F, 0.94F, 1.0F, 1.0F);
            spine.m_104306_(pose, cold, 15728880, overlay, 0.86F, 0.97F, 1.0F, 1.0F);
            // Both AuraShell calls run inside the inner push, so the outlines take the same move
            // and stretch as their parts. Only the half-size array and the fifth argument differ
            // between them.
            AuraShell.around(pose, buffers, edge, EDGE_HALF, 1.0F, 0.52F, 0.62F, 0.86F, 1.0F);
            AuraShell.around(pose, buffers, spine, SPINE_HALF, 1.0F, 0.32F, 0.62F, 0.86F, 1.0F);
            // Undoes the head's move and stretch before the outer pop.
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * How far the head is out, from 0 to 1: it springs out with a slight overshoot when seated and
     * eases back in when released. Without a level or a recorded change it rests at the end pose.
     */
    private static float seated(ItemStack stack, Minecraft minecraft) {
        boolean home = WrackspearItem.seated(stack);
        // Long.MIN_VALUE marks a stack with no recorded change, handled just below.
        long changed = WrackspearItem.changedAt(stack);
        if (minecraft.f_91073_ == null || changed == Long.MIN_VALUE) return home ? 1.0F : 0.0F;
        // Ticks since the change, plus the part of the current tick supplied by the client, so the
        // slide moves smoothly between ticks. Example: a change at tick 100, seen at tick 102 with
        // 0.5 added, gives since = 2.5 and t = 0.5.
        float since = minecraft.f_91073_.m_46467_() - changed + minecraft.m_91296_();
        // A negative gap, or one of SPRING ticks or more, snaps straight to the end pose.
        if (since < 0.0F || since >= SPRING) return home ? 1.0F : 0.0F;
        float t = since / SPRING;
        // Releasing eases in as 1 − t², so at t = 0.5 the head is 0.75 out. Seating uses spring,
        // which gives about 1.01 at t = 0.5.
        return home ? spring(t) : 1.0F - t * t;
    }

    private static float spring(float t) {
        // The first piece rises on an ease-out curve to 1.1 at t = 0.7; at t = 0.35, u = 0.5 and
        // the value is 0.825. The second piece settles by smoothstep from 1.1 to exactly 1.0 at t
        // = 1. Both pieces give 1.1 where they meet, so the curve has no jump.
        if (t < 0.7F) {
            float u = t / 0.7F;
            return 1.1F * (1.0F - (1.0F - u) * (1.0F - u));
        }
        float u = (t - 0.7F) / 0.3F;
        return 1.1F - 0.1F * (u * u * (3.0F - 2.0F * u));
    }

}
