package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.ClientInitiation;
import dev.evrevik.inkwright.client.ClientWeft;
import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;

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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws the Hollowbow by hand. The limbs rake further back as the bow is drawn. The string is
 * not a model part: it runs from each nock to a pull point behind the bow, together with a
 * glowing coat over the bow while it is drawn.
 */
public class HollowbowRenderer extends BlockEntityWithoutLevelRenderer {

    public static final ModelLayerLocation HOLLOWBOW = new ModelLayerLocation(
        new ResourceLocation("inkwright", "hollowbow"), "main");
    public static final ResourceLocation HOLLOWBOW_TEXTURE = new ResourceLocation(
        "inkwright", "textures/item/hollowbow_model.png");

    private static final String LIMB_UPPER = "limb_upper";
    private static final String LIMB_LOWER = "limb_lower";

    // Limb geometry: angles in radians, lengths in pixels, item space.
    private static final float RAKE = 0.5f;                // rest angle of each limb, rad
    private static final float BEND = 0.42f, RECURVE = 1.15f; // outer segment bend, tip recurve
    private static final float FLEX = 0.26f, PIVOT = 5f;   // extra limb angle at full draw; limb root offset
    private static final float LIMB_SEG = 7, OUTER_SEG = 6, TIP_SEG = 6.5f; // segment lengths
    private static final float PULL = 10;                  // string pull at full draw, pixels
    private static final float STRING_HALF = 0.34f, CORE_HALF = 0.14f; // half-widths of string glow and core
    private static final float COAT_TOTAL = 0.2f;

    private static final float RED = 0.62f, GREEN = 0.86f, BLUE = 1.0f;

    private static ModelPart stave;

    public HollowbowRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static LayerDefinition mesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Origin at the middle of the riser.
        root.m_171599_("riser",
            CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-3f, -7f, -2f, 6, 14, 4), PartPose.f_171404_);
        root.m_171599_("swell",
            CubeListBuilder.m_171558_().m_171514_(21, 0)
                .m_171481_(-2f, -4f, -2.5f, 4, 8, 5), PartPose.f_171404_);
        // Limb roots sit at y ±5 (PIVOT) with zRot ∓RAKE. The renderer overwrites these angles
        // every frame.
        PartDefinition upper = root.m_171599_(LIMB_UPPER,
            CubeListBuilder.m_171558_().m_171514_(40, 0)
                .m_171481_(-1.5f, -8f, -2.5f, 3, 8, 5),
            PartPose.m_171423_(0, -5f, 0, 0, 0, -RAKE));
        PartDefinition lower = root.m_171599_(LIMB_LOWER,
            CubeListBuilder.m_171558_().m_171514_(40, 0)
                .m_171481_(-1.5f, 0f, -2.5f, 3, 8, 5),
            PartPose.m_171423_(0, 5f, 0, 0, 0, RAKE));
        // Each limb continues into an outer segment, a recurved tip and a nock.
        PartDefinition outerUpper = upper.m_171599_("outer_upper",
            CubeListBuilder.m_171558_().m_171514_(0, 19)
                .m_171481_(-1.5f, -7f, -2f, 3, 7, 4),
            PartPose.m_171423_(0, -LIMB_SEG, 0, 0, 0, -BEND));
        PartDefinition outerLower = lower.m_171599_("outer_lower",
            CubeListBuilder.m_171558_().m_171514_(0, 19)
                .m_171481_(-1.5f, 0f, -2f, 3, 7, 4),
            PartPose.m_171423_(0, LIMB_SEG, 0, 0, 0, BEND));
        PartDefinition tipUpper = outerUpper.m_171599_("tip_upper",
            CubeListBuilder.m_171558_().m_171514_(15, 19)
                .m_171481_(-1f, -6f, -1.5f, 2, 6, 3),
            PartPose.m_171423_(0, -OUTER_SEG, 0, 0, 0, RECURVE));
        PartDefinition tipLower = outerLower.m_171599_("tip_lower",
            CubeListBuilder.m_171558_().m_171514_(15, 19)
                .m_171481_(-1f, 0f, -1.5f, 2, 6, 3),
            PartPose.m_171423_(0, OUTER_SEG, 0, 0, 0, -RECURVE));
        tipUpper.m_171599_("nock_upper",
            CubeListBuilder.m_171558_().m_171514_(26, 19)
                .m_171481_(-1.5f, -3f, -1.5f, 3, 3, 3), PartPose.m_171419_(0, -5f, 0));
        tipLower.m_171599_("nock_lower",
            CubeListBuilder.m_171558_().m_171514_(26, 19)
                .m_171481_(-1.5f, 0f, -1.5f, 3, 3, 3), PartPose.m_171419_(0, 5f, 0));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (stave == null) {
            stave = minecraft.m_167973_().m_171103_(HOLLOWBOW);
        }
        float draw = draw(stack, minecraft);
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252529_.m_252977_(180f));

        // The limbs rake further back as the draw deepens.
        float limb = RAKE + FLEX * draw;
        // The part is shared by every Hollowbow, so both angles are written every frame, including
        // at draw 0, which restores the rest pose. Skipping this would leave one bow's draw on the
        // next. It must happen before the solid pass and the coat, since both draw this part.
        stave.m_171324_(LIMB_UPPER).f_104205_ = -limb;
        stave.m_171324_(LIMB_LOWER).f_104205_ = limb;

        stave.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(HOLLOWBOW_TEXTURE)), light, overlay);

        // While drawn: a glowing coat over the bow, then the string.
        if (draw > 0f) {
            coat(pose, buffers, draw);
            string(pose, buffers, limb, draw);
        }
        pose.m_85849_();
    }

    /**
     * The string, from each nock to the pull point behind the bow, as a coloured glow around a
     * white core, with a bead of light at the pull point. The nock positions are computed from
     * the limb angles.
     */
    private static void string(PoseStack pose, MultiBufferSource buffers, float limb, float draw) {
        // The summed angles mirror the nested limb rotations. Near draw 0 the nocks sit at about
        // (-6.65, ±21.1). At full draw the limb angle is 0.76, which puts them at about (-10.57,
        // ±18.87).
        float outer = limb + BEND;
        float tip = outer - RECURVE;
        float nockX = -(LIMB_SEG * Mth.m_14031_(limb) + OUTER_SEG * Mth.m_14031_(outer)
            + TIP_SEG * Mth.m_14031_(tip));
        float nockY = PIVOT + LIMB_SEG * Mth.m_14089_(limb) + OUTER_SEG * Mth.m_14089_(outer)
            + TIP_SEG * Mth.m_14089_(tip);
        // At full draw the pull point sits 10 pixels further back, at about x -20.6.
        float pointX = nockX - PULL * draw; // pulled back behind the nocks

        VertexConsumer buffer = buffers.m_6299_(InkwrightRenderTypes.trail(AuraShell.SKIN));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Alpha runs from 0.45 as the draw begins to 0.9 at full draw.
        float alpha = 0.45f + 0.45f * draw;
        // The coloured glow strands go first, then the narrower white core is drawn over the same
        // lines.
        run(buffer, matrix, nockX, -nockY, pointX, 0f, STRING_HALF, RED, GREEN, BLUE, alpha);
        run(buffer, matrix, nockX, nockY, pointX, 0f, STRING_HALF, RED, GREEN, BLUE, alpha);
        run(buffer, matrix, nockX, -nockY, pointX, 0f, CORE_HALF, 1f, 1f, 1f, alpha);
        run(buffer, matrix, nockX, nockY, pointX, 0f, CORE_HALF, 1f, 1f, 1f, alpha);
        // The bead at the pull point grows with the draw.
        float bead = 0.5f + 1.4f * draw;
        // The bead's glow has a half-length of 0.5 to 1.9 pixels and a half-width of 0.7 of that.
        // Its core is half as long and about half as wide.
        run(buffer, matrix, pointX - bead, 0f, pointX + bead, 0f, bead * 0.7f,
            RED, GREEN, BLUE, alpha * 0.8f);
        run(buffer, matrix, pointX - bead * 0.5f, 0f, pointX + bead * 0.5f, 0f, bead * 0.34f,
            1f, 1f, 1f, alpha);
    }

    /** Two slightly enlarged, translucent copies of the bow, fading in with the draw. */
    private static void coat(PoseStack pose, MultiBufferSource buffers, float draw) {
        VertexConsumer buffer = buffers.m_6299_(InkwrightRenderTypes.aura(AuraShell.SKIN));
        float[] grow = {1.05f, 1.12f};
        float[] alpha = {0.13f * draw, 0.07f * draw};
        for (int i = 0; i < grow.length; i++) {
            // The outer layer's alpha (0.07 × draw) stays at or below 0.004 until draw passes
            // about 0.057, so early in a draw only the inner layer shows.
            if (alpha[i] <= 0.004f) {
                continue;
            }
            pose.m_85836_();
            // Scaling is about the model origin at the middle of the riser, so each copy grows
            // evenly around the bow.
            pose.m_85841_(grow[i], grow[i], grow[i]);
            // Packed full-bright light and no overlay make the coat glow regardless of scene
            // light.
            stave.m_104306_(pose, buffer, 15728880, OverlayTexture.f_118083_,
                RED, GREEN, BLUE, alpha[i]);
            pose.m_85849_();
        }
    }

    /**
     * One line segment as two crossed quads: a flat ribbon in the XY plane plus a card across Z.
     * Model-space pixels, drawn under the render pose.
     */
    private static void run(VertexConsumer buffer, Matrix4f matrix, float ax, float ay, float bx, float by,
                            float half, float red, float green, float blue, float alpha) {
        float dx = bx - ax;
        float dy = by - ay;
        float length = Mth.m_14116_(dx * dx + dy * dy);
        // A zero-length segment has no direction to normalise, and near-invisible ones are skipped
        // as well.
        if (length < 0.0001f || alpha <= 0.003f) {
            return;
        }
        // This is the segment's perpendicular, scaled to the half-width.
        float nx = -dy / length * half;
        float ny = dx / length * half;
        strip(buffer, matrix, ax - nx, ay - ny, 0f, ax + nx, ay + ny, 0f,
            bx + nx, by + ny, 0f, bx - nx, by - ny, 0f, red, green, blue, alpha);
        // The second quad stands across Z, so the line stays visible when seen edge-on.
        strip(buffer, matrix, ax, ay, -half, ax, ay, half,
            bx, by, half, bx, by, -half, red, green, blue, alpha);
    }

    private static void strip(VertexConsumer buffer, Matrix4f matrix,
                              float x0, float y0, float z0, float x1, float y1, float z1,
                              float x2, float y2, float z2, float x3, float y3, float z3,
                              float red, float green, float blue, float alpha) {
        // UVs span 0 to 1 across each quad.
        corner(buffer, matrix, x0, y0, z0, 0f, 0f, red, green, blue, alpha);
        corner(buffer, matrix, x1, y1, z1, 0f, 1f, red, green, blue, alpha);
        corner(buffer, matrix, x2, y2, z2, 1f, 1f, red, green, blue, alpha);
        corner(buffer, matrix, x3, y3, z3, 1f, 0f, red, green, blue, alpha);
    }

    private static void corner(VertexConsumer buffer, Matrix4f matrix, float x, float y, float z,
                               float u, float v, float red, float green, float blue,
                               float alpha) {
        // Positions are in pixels, and dividing by 16 gives block units under the pose matrix.
        buffer.m_252986_(matrix, x / 16f, y / 16f, z / 16f)
            .m_85950_(red, green, blue, alpha)
            .m_7421_(u, v)
            .m_85969_(15728880)
            .m_5752_();
    }

    /** 0 at rest, 1 after 20 ticks of drawing. */
    private static float draw(ItemStack stack, Minecraft minecraft) {
        LivingEntity holder = user(stack, minecraft);
        if (holder == null) {
            return 0f;
        }
        // The local player only sees the draw once initiated and with at least 10 weft.
        if (holder == minecraft.f_91074_ && (!ClientInitiation.isInitiated() || ClientWeft.current() < 10f)) {
            return 0f;
        }
        // Use ticks plus the partial tick reach 1 at 20 ticks; for example, 5 ticks gives 0.25.
        float held = holder.m_21252_() + minecraft.m_91296_();
        return Mth.m_14036_(held / 20f, 0f, 1f);
    }

    @Nullable
    private static LivingEntity user(ItemStack stack, Minecraft minecraft) {
        // The stack is matched by identity with the one being rendered, not by its contents, so
        // only the stack actually in use animates.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_6117_()
            && minecraft.f_91074_.m_21211_() == stack) {
            return minecraft.f_91074_;
        }
        if (minecraft.f_91073_ == null) {
            return null;
        }
        // This checks any player using this exact stack. With no match the bow stays at rest with
        // a draw of 0.
        for (Player other : minecraft.f_91073_.m_6907_()) {
            if (other.m_6117_() && other.m_21211_() == stack) {
                return other;
            }
        }
        return null;
    }
}
