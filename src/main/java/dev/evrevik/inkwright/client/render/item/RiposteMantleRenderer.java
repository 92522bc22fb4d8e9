/*
 * Draws the Riposte Mantle on a player and also as an item. The layer's render entry reads the
 * chest slot and returns unless the mantle is armed. It then draws a glowing shell, copied from
 * the parent player model, and a revolving ring of quills whose count comes from the item. The
 * shell models and the quill part are fetched on first use and kept. The nested Folded renderer
 * draws the item form from the layer that fold() describes, baking it once under FOLD.
 */
package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.common.item.arms.RiposteMantleItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The Riposte Mantle on the wearer: a glowing shell over the body and arms, and a ring of quills
 * revolving at the shoulders, one per quill left.
 */
public class RiposteMantleRenderer extends RenderLayer<AbstractClientPlayer,PlayerModel<AbstractClientPlayer>> {

    /**
     * At 2.2 degrees a tick the ring turns once every 360/2.2 ≈ 163.6 ticks. The 72000 ticks of
     * clock give 158400 degrees, exactly 440 turns, so the orbit does not jump when the clock
     * wraps.
     */
    private static final float SPIN = 2.2f;     /* degrees of orbit per tick */
    private static final float BOB = 0.9f;      /* bob height, in pixels */
    private static final float LEAN = 9.0f;     /* tilt of each quill, in degrees */
    private static final float RING_Y = 0.79999924f; /* ring height, in pixels */
    /**
     * Divided by 16 to get blocks, 11.52 pixels puts each quill 0.72 of a block from the ring
     * centre.
     */
    private static final float RING_R = 11.52f; /* ring radius, in pixels */
    /**
     * The halo is the same quill widened 2.1 times across x and z and drawn fainter under a more
     * opaque white core.
     */
    private static final float HALO_SPREAD = 2.1f, HALO_ALPHA = 0.34f, CORE_ALPHA = 0.55f;

    private static final float RED = 0.62f, GREEN = 0.86f, BLUE = 1.0f;

    /**
     * Chooses the slim-armed or wide shell set, fetched once in shells().
     */
    private final boolean slim;
    /**
     * Null until the first draw, then kept for the life of this layer.
     */
    private PlayerModel<AbstractClientPlayer>[] shells;
    private ModelPart blade;

    public RiposteMantleRenderer(RenderLayerParent<AbstractClientPlayer,PlayerModel<AbstractClientPlayer>> parent,
                                 boolean slim) {
        super(parent);
        this.slim = slim;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
        ItemStack riposte = player.m_6844_(EquipmentSlot.CHEST);
        if (!RiposteMantleItem.armed(riposte)) return;   /* no armed mantle worn: nothing to draw */
        // The quill count sets the ring loop; zero or less draws no quills while the shell still
        // shows.
        int left = RiposteMantleItem.quills(riposte);

        coat(pose, buffers, player, limbSwing, limbSwingAmount, age, yaw, pitch);
        ring(pose, buffers, left);
    }

    /** The mantle as a glowing shell over the player's body and arms, posed like the player. */
    private void coat(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
                      float limbSwing, float limbSwingAmount, float age, float yaw, float pitch) {
        PlayerModel<AbstractClientPlayer>[] shell = shells();
        for (PlayerModel<AbstractClientPlayer> piece : shell) {
            // Copying the parent model's state first keeps the shell posed like the player before
            // its own animation is applied.
            m_117386_().m_102872_(piece);
            piece.m_6973_(player, limbSwing, limbSwingAmount, age, yaw, pitch);
            // Every part is hidden, then only the three parts on the next lines are shown again;
            // reversing the order would hide them too.
            piece.m_8009_(false);
            piece.f_102810_.f_104207_ = true;
            piece.f_102811_.f_104207_ = true;
            piece.f_102812_.f_104207_ = true;
        }
        AuraShell.around(pose, buffers, shell, 0.7f, RED, GREEN, BLUE);
    }

    private void ring(PoseStack pose, MultiBufferSource buffers, int quills) {
        ModelPart blade = blade();
        VertexConsumer cores = buffers.m_6299_(InkwrightRenderTypes.aura(AuraShell.SKIN));
        float clock = clock();
        // For example, at clock 200.5 the orbit angle is 441.1 mod 360 = 81.1 degrees.
        float spin = (clock * SPIN) % 360.0f;

        // One outer push holds the ring lift and the orbit, and each quill pushes twice and pops
        // twice, so the stack ends balanced whatever the count.
        pose.m_85836_();
        pose.m_85837_(0, RING_Y / 16.0, 0);
        pose.m_252781_(Axis.f_252436_.m_252977_(spin));
        for (int i = 0; i < quills; i++) {
            pose.m_85836_();
            // Each quill takes a 60 degree slot from the orbit angle, so quill 2 sits 120 degrees
            // round and six quills close the circle.
            pose.m_252781_(Axis.f_252436_.m_252977_(i * 360.0f / 6.0f));
            pose.m_85837_(0, 0, RING_R / 16.0);                              /* out at the ring */
            // Adding the index to the sine phase staggers the bob, so neighbouring quills rise and
            // fall out of step, each by up to 0.9/16 of a block.
            pose.m_85837_(0, Mth.m_14031_(clock * 0.11f + i) * BOB / 16.0, 0);
            pose.m_252781_(Axis.f_252529_.m_252977_(LEAN));
            // The widened halo is drawn inside its own push, so the scale is gone again before the
            // core is drawn at the same spot.
            pose.m_85836_();
            pose.m_85841_(HALO_SPREAD, 1.0f, HALO_SPREAD);
            blade.m_104306_(pose, cores, 15728880, OverlayTexture.f_118083_, RED, GREEN, BLUE, HALO_ALPHA);
            pose.m_85849_();
            blade.m_104306_(pose, cores, 15728880, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, CORE_ALPHA);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /** The in-world clock: game ticks, wrapped at 72000, plus the partial tick. */
    private static float clock() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a loaded level the clock stays at zero, which holds the ring still.
        if (minecraft.f_91073_ == null) return 0.0f;
        // Wrapping keeps the float small enough for the partial tick to still add a fraction,
        // which a long-running world's full time would swallow.
        return (minecraft.f_91073_.m_46467_() % 72000L) + minecraft.m_91296_();
    }

    private ModelPart blade() {
        // The quill part is baked from the entity model set the first time a ring is drawn, then
        // reused.
        if (blade == null) blade = Minecraft.m_91087_().m_167973_().m_171103_(WornArmsClient.QUILL);
        return blade;
    }

    private PlayerModel<AbstractClientPlayer>[] shells() {
        if (shells == null) shells = WornArmsClient.shells(slim);
        return shells;
    }

    /**
     * The Riposte Mantle as an item: a folded bundle with a collar, two shoulder-wings and a clasp.
     */
    public static final class Folded extends BlockEntityWithoutLevelRenderer {

        public static final ModelLayerLocation FOLD = new ModelLayerLocation(
                new ResourceLocation("inkwright", "riposte_mantle"), "main");
        public static final ResourceLocation FOLD_TEXTURE = new ResourceLocation(
                "inkwright", "textures/item/riposte_mantle_model.png");
        /**
         * Because the field is static, every Folded instance shares one baked model, baked on the
         * first render.
         */
        private static ModelPart fold;

        public Folded() {
            super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        }

        public static LayerDefinition fold() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();
            /* the bundle */
            root.m_171599_("bundle", CubeListBuilder.m_171558_().m_171514_(0, 0)
                            .m_171481_(-5.0f, -1.0f, -3.5f, 10.0f, 3.0f, 7.0f),
                    PartPose.f_171404_);
            root.m_171599_("bundle_top", CubeListBuilder.m_171558_().m_171514_(34, 0)
                            .m_171481_(-4.0f, -3.0f, -2.5f, 8.0f, 3.0f, 5.0f),
                    PartPose.f_171404_);
            /* the gorget collar */
            root.m_171599_("gorget", CubeListBuilder.m_171558_().m_171514_(0, 11)
                            .m_171481_(-4.5f, -5.0f, -4.5f, 9.0f, 3.0f, 4.0f),
                    PartPose.f_171404_);
            /* the shoulder-wings, tilted outward */
            root.m_171599_("wing_right", CubeListBuilder.m_171558_().m_171514_(26, 11)
                            .m_171481_(-1.5f, -6.0f, -2.0f, 3.0f, 6.0f, 4.0f),
                    PartPose.m_171423_(3.5f, -4.0f, -2.5f, 0.0f, 0.0f, 0.32f));
            // Mirrors the right wing, with its offset and z tilt negated, 0.32 radians either way.
            root.m_171599_("wing_left", CubeListBuilder.m_171558_().m_171514_(26, 11)
                            .m_171481_(-1.5f, -6.0f, -2.0f, 3.0f, 6.0f, 4.0f),
                    PartPose.m_171423_(-3.5f, -4.0f, -2.5f, 0.0f, 0.0f, -0.32f));
            /* the clasp */
            root.m_171599_("clasp", CubeListBuilder.m_171558_().m_171514_(40, 11)
                            .m_171481_(-1.5f, -4.5f, 2.0f, 3.0f, 4.0f, 2.0f),
                    PartPose.f_171404_);

            // The texture size is 64 by 32, which is the space the uv offsets above are laid out
            // in.
            return LayerDefinition.m_171565_(mesh, 64, 32);
        }

        @Override
        public void m_108829_(ItemStack stack, ItemDisplayContext transform, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            if (fold == null) fold = Minecraft.m_91087_().m_167973_().m_171103_(FOLD);
            pose.m_85836_();
            // Moves to the centre of the item's unit cube, then turns 180 degrees about x so the
            // y-down model stands upright.
            pose.m_85837_(0.5, 0.5, 0.5);
            pose.m_252781_(Axis.f_252529_.m_252977_(180.0f));
            fold.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(FOLD_TEXTURE)),
                    light, overlay);
            pose.m_85849_();
        }
    }
}
