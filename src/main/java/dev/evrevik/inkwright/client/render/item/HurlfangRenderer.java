package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.common.item.arms.HurlfangItem;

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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Item renderer for the Hurlfang: draws the sheath model and, while the fang is loose, a glyph
 * collar above its mouth. {@link #draw} renders the thrown fang and the cord back to the hand.
 */
public class HurlfangRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * The model layer baked into the cached sheath on first render.
     */
    private static final double GRIP = 0.4D;
    /** How far back in ticks the flight is sampled to find the blade's facing. */
    private static final float LOOKBACK = 0.5F;
    /** The cord's width at full strength. */
    private static final float CORD = 1.0F;

    public static final ModelLayerLocation SHEATH = new ModelLayerLocation(
            new ResourceLocation("inkwright", "hurlfang"), "main");
    public static final ResourceLocation SHEATH_TEXTURE =
            new ResourceLocation("inkwright", "textures/item/hurlfang_model.png");

    /** Height of the collar in model pixels, and its ring size. */
    private static final float MOUTH = -26.0F;
    private static final float MOUTH_RING = 9.0F;
    private static final float RING_STRENGTH = 0.8F;
    /** The collar's fade window, in ticks, at both ends of a leg. */
    private static final float FADE = 3.0F;

    /**
     * Baked on first render and then kept; the constructor only passes the client's model set on,
     * so nothing is baked there.
     */
    private static ModelPart sheath;

    /**
     * Takes the running client's block entity render dispatcher and model set, so this must be
     * built once the client exists.
     */
    public HurlfangRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    /** The sheath mesh: four body segments, the collar and the two lips at its mouth. */
    public static LayerDefinition sheath() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("body_upper",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2.5F, -22.0F, -2.0F, 5.0F, 8.0F, 4.0F), PartPose.f_171404_);
        root.m_171599_("body_mid",
                CubeListBuilder.m_171558_().m_171514_(18, 0)
                        .m_171481_(-2.0F, -15.0F, -1.5F, 4.0F, 8.0F, 3.0F), PartPose.f_171404_);
        root.m_171599_("body_lower",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-1.5F, -8.0F, -1.0F, 3.0F, 7.0F, 2.0F), PartPose.f_171404_);
        root.m_171599_("chape",
                CubeListBuilder.m_171558_().m_171514_(42, 0)
                        .m_171481_(-2.0F, -2.0F, -1.5F, 4.0F, 3.0F, 3.0F), PartPose.f_171404_);
        root.m_171599_("toe",
                CubeListBuilder.m_171558_().m_171514_(56, 0)
                        .m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 2.0F, 2.0F), PartPose.f_171404_);
        root.m_171599_("collar",
                CubeListBuilder.m_171558_().m_171514_(0, 12)
                        .m_171481_(-3.0F, -26.0F, -2.5F, 6.0F, 5.0F, 5.0F), PartPose.f_171404_);
        // Both lips use the same texture offset, so they show the same texels, mirrored in place
        // on either side of the mouth.
        root.m_171599_("lip_west",
                CubeListBuilder.m_171558_().m_171514_(22, 12)
                        .m_171481_(-2.5F, -28.0F, -2.0F, 1.0F, 4.0F, 4.0F), PartPose.f_171404_);
        root.m_171599_("lip_east",
                CubeListBuilder.m_171558_().m_171514_(22, 12)
                        .m_171481_(1.5F, -28.0F, -2.0F, 1.0F, 4.0F, 4.0F), PartPose.f_171404_);
        // The texture size must match the pixel size of hurlfang_model.png, or every offset above
        // samples the wrong texels.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext mode, PoseStack pose,
                             MultiBufferSource source, int packedLight, int packedOverlay) {
        Minecraft mc = Minecraft.m_91087_();
        if (sheath == null) {
            sheath = mc.m_167973_().m_171103_(SHEATH);
        }
        pose.m_85836_();
        // Move to the centre of the item's unit cube first, so the flip turns the model about its
        // middle.
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        // The model is built with negative Y up; flip it for the item scene.
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        sheath.m_104301_(pose, source.m_6299_(RenderType.m_110458_(SHEATH_TEXTURE)),
                packedLight, packedOverlay);
        float working = working(stack, mc);
        // The collar also skips alpha at or below 0.01; this check just avoids the call when the
        // fade is near zero.
        if (working > 0.01F) {
            ImbuedArmsClient.collar(pose, source, MOUTH, MOUTH_RING, working * RING_STRENGTH,
                    ImbuedArmsClient.BEARING_TOUCH, ImbuedArmsClient.VERB_SEVER);
        }
        pose.m_85849_();
    }

    /** The collar strength: zero unless the fang is loose, fading in and out over {@value #FADE}
     *  ticks at the start and end of the current leg. */
    private static float working(ItemStack stack, Minecraft mc) {
        // With no level loaded there is no game time, so no collar.
        if (mc.f_91073_ == null) {
            return 0.0F;
        }
        long now = mc.f_91073_.m_46467_();
        if (!HurlfangItem.loose(stack, now)) {
            return 0.0F;
        }
        float t = HurlfangItem.age(stack, now, mc.m_91296_());
        int leg = HurlfangItem.leg(stack);
        // A negative age or a leg of zero or less means no flight is under way.
        if (t < 0.0F || leg <= 0) {
            return 0.0F;
        }
        float span = HurlfangItem.span(leg);
        float remaining = span - t;
        // Ramps up over the first FADE ticks and down over the last; e.g. span 20, t 1.5 gives
        // min(1.5, 18.5) / 3 = 0.5. Past the span, remaining goes negative and the clamp gives 0.
        // A span under 6 never reaches full strength.
        return Mth.m_14036_(Math.min(t, remaining) / FADE, 0.0F, 1.0F);
    }

    /**
     * Draws the loose fang in flight, the cord from the hand to its hilt and a spark at the hand,
     * all thinning in and out over two ticks at each end of the leg.
     * @return whether anything was drawn
     */
    public static boolean draw(PoseStack pose, MultiBufferSource source, Vec3 cam, Player owner,
                               ItemStack hand, InteractionHand slot, long now, float partial) {
        if (!HurlfangItem.loose(hand, now)) {
            return false;
        }
        float t = HurlfangItem.age(hand, now, partial);
        int leg = HurlfangItem.leg(hand);
        Vec3 origin = HurlfangItem.origin(hand);
        Vec3 mark = HurlfangItem.mark(hand);
        if (t < 0.0F || leg <= 0 || origin == null || mark == null) {
            return false;
        }
        Vec3 hil = HurlfangItem.hand(owner, slot, partial);
        Vec3 blade = HurlfangItem.flight(origin, mark, hil, leg, t);
        // The tail is sampled half a tick earlier, clamped at 0, so the facing follows the real
        // path and never samples before the throw.
        Vec3 tail = HurlfangItem.flight(origin, mark, hil, leg,
                Math.max(0.0F, t - LOOKBACK));
        Vec3 facing = blade.m_82546_(tail);
        // A squared length under 1e-8 means the two samples are within 1e-4 blocks, too close to
        // normalise.
        if (facing.m_82556_() < 1.0e-8D) {
            facing = mark.m_82546_(origin); // no motion: aim along the throw
        }
        if (facing.m_82556_() < 1.0e-8D) {
            facing = owner.m_20252_(partial); // degenerate throw: aim along the view
        }
        facing = facing.m_82541_();
        float r = 0.61960787F;
        float g = 0.85882354F;
        float b = 1.0F;
        float span = HurlfangItem.span(leg);
        // These ramps use two ticks, not FADE's three; e.g. t 1 gives birth 0.5.
        float birth = Mth.m_14036_(t / 2.0F, 0.0F, 1.0F);
        float ending = Mth.m_14036_((span - t) / 2.0F, 0.0F, 1.0F);
        float thick = Math.min(birth, ending);
        // The hilt sits 0.8 blocks back from the blade sample along the facing; the cord and blade
        // both start there.
        Vec3 fangPosition = blade.m_82546_(facing.m_82490_(0.8D)); // the hilt, behind the blade's position
        ConjuredArmsClient.cord(pose, source, cam, hil, fangPosition,
                CORD * thick, r, g, b, 0.85F * thick);
        ConjuredArmsClient.blade(pose, source, cam, fangPosition, facing,
                2.0F, HurlfangItem.tumble(t), thick, r, g, b, thick);
        ConjuredArmsClient.spark(pose, source, hil, 4.0F * thick, 1.6F * thick, r, g, b,
                0.7F * thick, HurlfangItem.tumble(t) * 0.5F);
        return true;
    }
}
