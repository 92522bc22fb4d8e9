package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.common.item.arms.CinderstrideGreavesItem;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * A player render layer that wraps the legs in an {@link AuraShell} shell while lit
 * Cinderstride Greaves are worn, plus the greaves' item renderer ({@link Banded}).
 */
public class CinderstrideGreavesRenderer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** The aura strength. */
    private static final float STRENGTH = 1.0f;
    /** The aura colour. */
    private static final float RED = 0.62f;
    private static final float GREEN = 0.86f;
    private static final float BLUE = 1.0f;

    private final boolean slim;

    /** The aura shells, built once and posed per frame (see {@link #m_6494_}). */
    private PlayerModel<AbstractClientPlayer>[] shells;

    public CinderstrideGreavesRenderer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, boolean slim) {
        super(parent);
        this.slim = slim;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        ItemStack greaves = player.m_6844_(EquipmentSlot.LEGS);
        // Both the item type and its lit state are required.
        if (!(greaves.m_41720_() instanceof CinderstrideGreavesItem) || !CinderstrideGreavesItem.isLit(greaves)) {
            return; // only lit greaves wear the aura
        }

        // Copy the wearer's pose onto each shell and leave only the legs visible.
        PlayerModel<AbstractClientPlayer>[] built = shells();
        for (PlayerModel<AbstractClientPlayer> shell : built) {
            // Copies the parent model's properties and pose, then poses the shell from the player.
            // Visibility is set after posing and again on every frame, so only the two legs show.
            m_117386_().m_102872_(shell);
            shell.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            shell.m_8009_(false);
            shell.f_102814_.f_104207_ = true; // left leg
            shell.f_102813_.f_104207_ = true; // right leg
        }
        // Every shell is drawn in one call with the same strength and colour.
        AuraShell.around(pose, buffers, built, STRENGTH, RED, GREEN, BLUE);
    }

    /** The player shells from {@link WornArmsClient#shells}, built on first use. */
    private PlayerModel<AbstractClientPlayer>[] shells() {
        if (shells == null) {
            // slim is fixed for this layer, so the cached shells always match it.
            shells = WornArmsClient.shells(slim);
        }
        return shells;
    }

    /** Draws the {@link #PAIR} greaves model for the item. */
    public static final class Banded extends BlockEntityWithoutLevelRenderer {
        /** The two greaves as one layer — right at {+2.5,+1.5}, left at {−2.5,−1.5}, splayed out. */
        public static final ModelLayerLocation PAIR = new ModelLayerLocation(
                new ResourceLocation("inkwright", "cinderstride_greaves"), "main");
        public static final ResourceLocation PAIR_TEXTURE = new ResourceLocation("inkwright",
                "textures/item/cinderstride_greaves_model.png");

        private static ModelPart pair;

        public Banded() {
            super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        }

        /** Two greaves side by side, each turned slightly outward. */
        public static LayerDefinition pair() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();
            // The right greave sits at (+2.5, +1.5) with yaw -0.14 and roll 0.09. The left greave
            // mirrors every value.
            greave(root, "greave_right", 2.5F, 1.5F, -0.14F, 0.09F);
            greave(root, "greave_left", -2.5F, -1.5F, 0.14F, -0.09F);
            // The texture is 64×32. The plate, knee and ankle take their UVs at x 0, 18 and 40
            // along row 0.
            return LayerDefinition.m_171565_(mesh, 64, 32);
        }

        /** One greave: a shin plate, a knee guard above it and an ankle guard below it. */
        private static void greave(PartDefinition root, String name, float x, float z, float yaw, float roll) {
            PartDefinition leg = root.m_171599_(name, CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(x, 0.0F, z, 0.0F, yaw, roll));
            leg.m_171599_("plate",
                    CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.5F, -11.0F, -2.0F, 5.0F, 13.0F, 4.0F),
                    PartPose.f_171404_);
            // Model Y points down. The plate spans -11 to 2, and the knee spans -14 to -10,
            // overlapping the plate's top by 1 px.
            leg.m_171599_("knee",
                    CubeListBuilder.m_171558_().m_171514_(18, 0).m_171481_(-3.0F, -14.0F, -2.5F, 6.0F, 4.0F, 5.0F),
                    PartPose.f_171404_);
            // The ankle spans 0 to 3 and overlaps the plate's bottom by 2 px.
            leg.m_171599_("ankle",
                    CubeListBuilder.m_171558_().m_171514_(40, 0).m_171481_(-2.0F, 0.0F, -2.5F, 4.0F, 3.0F, 5.0F),
                    PartPose.f_171404_);
        }

        @Override
        public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                              MultiBufferSource buffers, int packedLight, int packedOverlay) {
            // Baked on the first item draw and shared by every instance.
            if (pair == null) {
                pair = Minecraft.m_91087_().m_167973_().m_171103_(PAIR);
            }

            pose.m_85836_();
            pose.m_85837_(0.5, 0.5, 0.5);
            // The model is flipped about the centre of the item space, as the other item renderers
            // here do.
            pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
            pair.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(PAIR_TEXTURE)), packedLight, packedOverlay);
            pose.m_85849_();
        }
    }
}
