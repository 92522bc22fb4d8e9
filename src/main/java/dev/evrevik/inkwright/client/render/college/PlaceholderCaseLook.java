package dev.evrevik.inkwright.client.render.college;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * A placeholder built from block-texture boxes; it exists to give the {@link CaseLook} seam something to stand
 * behind.  Reads:
 *
 * <ul>
 *   <li>a <strong>body</strong> plus a hinged <strong>lid</strong> that swings open on the {@code openedAt}
 *       clock;</li>
 *   <li>a gold <strong>clasp</strong> on the front and a gold <strong>doorway frame</strong> that rises out of
 *       the open case;</li>
 *   <li>the <strong>school band</strong> painted in the student's school color;</li>
 *   <li>the <strong>portal plane</strong>, lit and breathing, when the {@link CaseLook.View#doorway() doorway}
 *       stands.</li>
 * </ul>
 */
public final class PlaceholderCaseLook implements CaseLook {

    private static final ResourceLocation BODY = new ResourceLocation(
            "minecraft", "textures/block/stripped_dark_oak_log.png");
    private static final ResourceLocation TRIM = new ResourceLocation(
            "minecraft", "textures/block/gold_block.png");
    private static final ResourceLocation PLAIN = new ResourceLocation(
            "minecraft", "textures/block/white_concrete.png");

    /**
     * One pixel of a 16-pixel block. The case is 14 px wide and 9 px deep, with a 4 px body and a
     * 2 px lid. DOOR_TOP is in blocks and LID_SWING in degrees.
     */
    private static final float PX = 1f / 16f;
    private static final float HALF_W = 7f * PX;
    private static final float HALF_D = 4.5f * PX;
    private static final float BODY_H = 4f * PX;
    private static final float LID_H = 2f * PX;
    private static final float DOOR_TOP = 3f;
    private static final float LID_SWING = 105f;

    @Override
    public void draw(View v, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // open eases the lid. rise eases the raw open from 0.35 on: open 0.675 gives 0.5 before
        // easing, so the frame finishes rising with the lid.
        float open = smooth(v.open());
        int school = v.school().color();
        // The doorway frame rises over the later part of the open, after the lid has started to swing.
        float rise = smooth(Mth.m_14036_((v.open() - 0.35f) / 0.65f, 0f, 1f));

        VertexConsumer body = buffers.m_6299_(RenderType.m_110458_(BODY));
        // Body: the hinge sits on the back edge, 4 px up.
        box(body, pose, -HALF_W, 0f, -HALF_D, HALF_W, BODY_H, HALF_D, 0xffffffff, light, overlay);
        // Lid: rotates about its own back edge until it leans back.
        pose.m_85836_();
        pose.m_252880_(0f, BODY_H, -HALF_D);
        // At full open the lid turns 105 degrees, 15 past upright. Translating first puts the
        // pivot on the body's top back edge.
        pose.m_252781_(Axis.f_252529_.m_252977_(-LID_SWING * open));
        box(body, pose, -HALF_W, 0f, 0f, HALF_W, LID_H, 2f * HALF_D, 0xffffffff, light, overlay);
        pose.m_85849_();

        // Gold clasp on the front face, plus the doorway frame once it starts to rise.
        VertexConsumer trim = buffers.m_6299_(RenderType.m_110458_(TRIM));
        // The clasp is 2 px wide and sits half a pixel proud of the front face.
        box(trim, pose, -PX, PX, HALF_D, PX, BODY_H - PX / 2f, HALF_D + PX / 2f, 0xffffffff, light, overlay);
        // Skipped at zero rise so no zero-height posts are emitted.
        if (rise > 0f) {
            // top runs from BODY_H to DOOR_TOP: rise 0.5 gives 0.25 + 2.75 × 0.5 = 1.625 blocks.
            float top = BODY_H + (DOOR_TOP - BODY_H) * rise;
            box(trim, pose, -HALF_W - PX, BODY_H, -PX / 2f, -HALF_W, top, PX / 2f, 0xffffffff, light, overlay);
            box(trim, pose, HALF_W, BODY_H, -PX / 2f, HALF_W + PX, top, PX / 2f, 0xffffffff, light, overlay);
            box(trim, pose, -HALF_W - PX, top - PX, -PX / 2f, HALF_W + PX, top, PX / 2f, 0xffffffff, light, overlay);
        }

        // The school band, tinted per student, slightly proud of the body.
        VertexConsumer band = buffers.m_6299_(RenderType.m_110458_(PLAIN));
        // bandIn is 4.7 px and the x extent 7.2 px, each 0.2 px beyond the body, so no band face
        // shares a plane with a body face.
        float bandIn = 0.29375f;
        box(band, pose, -0.45f, 2.6f * PX, -bandIn, 0.45f, 3.2f * PX, bandIn,
                0xff000000 | school, light, overlay);

        // Doorway light: fades in once the case is fully open, then breathes.
        if (v.doorway()) {
            // fade starts at age 40, when open reaches 1 and the frame stands full height, and is
            // complete by age 50. breathe swings 0.84 to 1.0, one cycle about every 52 age units.
            float fade = Mth.m_14036_((v.age() - 40f) / 10f, 0f, 1f);
            float breathe = 0.92f + 0.08f * Mth.m_14031_(v.age() * 0.12f);
            VertexConsumer lit = buffers.m_6299_(RenderType.m_234338_(PLAIN));
            float bottom = BODY_H;
            // Stops one pixel below DOOR_TOP, under the frame's crossbar.
            float topEdge = DOOR_TOP - PX;
            surface(lit, pose, -HALF_W, bottom, HALF_W, topEdge, school,
                    0.85f * fade * breathe, 0.50f * fade * breathe, overlay);
            // The paler inner pane is inset 1.5 px at the sides and top, 1 px at the bottom. A 0
            // channel becomes 140.
            int core = lighter(school, 0.55f);
            surface(lit, pose, -HALF_W + 1.5f * PX, bottom + PX, HALF_W - 1.5f * PX, topEdge - 1.5f * PX, core,
                    0.40f * fade * breathe, 0.15f * fade * breathe, overlay);
        }
    }

    /** Slow-in, slow-out easing. */
    private static float smooth(float t) {
        // Expects t in 0..1, which every caller clamps. 0.25 maps to 0.15625 and 0.5 stays 0.5.
        return t * t * (3f - 2f * t);
    }

    /** Mix a packed RGB toward white by {@code f}. */
    private static int lighter(int rgb, float f) {
        // Alpha is dropped and the result holds only RGB. f 0 keeps the color and f 1 gives white.
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        r = Math.round(r + (255 - r) * f);
        g = Math.round(g + (255 - g) * f);
        b = Math.round(b + (255 - b) * f);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * A vertical portal plane facing south; alpha grades {@code footAlpha} at the bottom to {@code headAlpha} at
     * the top, so the light fades out instead of cutting off.
     */
    private static void surface(
            VertexConsumer v,
            PoseStack pose,
            float x0,
            float y0,
            float x1,
            float y1,
            int rgb,
            float footAlpha,
            float headAlpha,
            int overlay) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        int foot = Mth.m_14045_(Math.round(footAlpha * 255f), 0, 255);
        int head = Mth.m_14045_(Math.round(headAlpha * 255f), 0, 255);
        int lit = 0x00f000f0;
        // Pinned to full light: the doorway is its own light.
        v.m_252986_(m, x0, y0, 0f).m_6122_(r, g, b, foot).m_7421_(0f, 1f).m_86008_(overlay).m_85969_(lit)
                .m_252939_(n, 0f, 0f, 1f).m_5752_();
        v.m_252986_(m, x1, y0, 0f).m_6122_(r, g, b, foot).m_7421_(1f, 1f).m_86008_(overlay).m_85969_(lit)
                .m_252939_(n, 0f, 0f, 1f).m_5752_();
        v.m_252986_(m, x1, y1, 0f).m_6122_(r, g, b, head).m_7421_(1f, 0f).m_86008_(overlay).m_85969_(lit)
                .m_252939_(n, 0f, 0f, 1f).m_5752_();
        v.m_252986_(m, x0, y1, 0f).m_6122_(r, g, b, head).m_7421_(0f, 0f).m_86008_(overlay).m_85969_(lit)
                .m_252939_(n, 0f, 0f, 1f).m_5752_();
    }

    /**
     * Emit one axis-aligned box as six quads with outward normals; each face's UVs span its size in blocks, capped
     * at one full texture.
     */
    private static void box(
            VertexConsumer v,
            PoseStack pose,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            int argb,
            int light,
            int overlay) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        float w = x1 - x0;
        float h = y1 - y0;
        float d = z1 - z0;
        // Faces go top, bottom, +z, -z, +x, -x. The corner order sets each face's winding, so keep
        // it matched to the normal when editing.
        quad(v, m, n, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, w, d, 0f, 1f, 0f, argb, light, overlay);
        quad(v, m, n, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, w, d, 0f, -1f, 0f, argb, light, overlay);
        quad(v, m, n, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, w, h, 0f, 0f, 1f, argb, light, overlay);
        quad(v, m, n, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, w, h, 0f, 0f, -1f, argb, light, overlay);
        quad(v, m, n, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, d, h, 1f, 0f, 0f, argb, light, overlay);
        quad(v, m, n, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, d, h, -1f, 0f, 0f, argb, light, overlay);
    }

    /** One quad, corners in the given order. */
    private static void quad(
            VertexConsumer v,
            Matrix4f m,
            Matrix3f n,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float uSpan,
            float vSpan,
            float nx,
            float ny,
            float nz,
            int argb,
            int light,
            int overlay) {
        // The unsigned shift and mask keep the top byte of an opaque color like 0xffffffff at 255.
        int a = (argb >>> 24) & 0xff;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        // A span over one block is capped at one texture copy, stretched rather than tiled: a
        // 2.75-block post uses v 0..1 and a 14 px face uses 0..0.875.
        float u = Math.min(1f, uSpan);
        float t = Math.min(1f, vSpan);
        v.m_252986_(m, ax, ay, az).m_6122_(r, g, b, a).m_7421_(0f, t).m_86008_(overlay).m_85969_(light)
                .m_252939_(n, nx, ny, nz).m_5752_();
        v.m_252986_(m, bx, by, bz).m_6122_(r, g, b, a).m_7421_(u, t).m_86008_(overlay).m_85969_(light)
                .m_252939_(n, nx, ny, nz).m_5752_();
        v.m_252986_(m, cx, cy, cz).m_6122_(r, g, b, a).m_7421_(u, 0f).m_86008_(overlay).m_85969_(light)
                .m_252939_(n, nx, ny, nz).m_5752_();
        v.m_252986_(m, dx, dy, dz).m_6122_(r, g, b, a).m_7421_(0f, 0f).m_86008_(overlay).m_85969_(light)
                .m_252939_(n, nx, ny, nz).m_5752_();
    }
}
