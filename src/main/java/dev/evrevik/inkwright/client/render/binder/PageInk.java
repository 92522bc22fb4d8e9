package dev.evrevik.inkwright.client.render.binder;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Shared rendering helpers for binder pages: textured boxes and sheets, and ink strokes
 * drawn as ribbon quads through {@link VertexConsumer}.
 */
public final class PageInk {
    /** The cover's leather. */
    public static final ResourceLocation LEATHER = tex("leather");

    /** The page stock. */
    public static final ResourceLocation VELLUM = tex("vellum");

    /** The page edges. */
    public static final ResourceLocation EDGES = tex("edges");

    /** Cord texture. */
    public static final ResourceLocation CORD = tex("cord");

    /** Texture for the ink ribbons. */
    public static final ResourceLocation LINE = tex("line");

    /** Fresh ink: near black. */
    static final int INK_FRESH = 0x2A1A14;

    /** Aged ink: faded brown. */
    static final int INK_OLD = 0x9A7A58;

    /** The wet-ink glow (warm gold). */
    static final int GLOW = 0xE8A040;

    /** Outer trail colour of the highlight race. */
    static final int RACE = 0xFFE2A8;

    private PageInk() {}

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("inkwright", "textures/binder/" + name + ".png");
    }

    /** Ink colour for a freshness in [0,1]: fresh ink dark, older ink fading towards brown. */
    public static int inkFor(float freshness) {
        // Freshness is clamped first, so values outside [0,1] give pure fresh or pure old ink.
        // Squaring the age keeps ink dark for longer: freshness 0.5 gives age 0.5 and mixes only
        // 0.25 of the way to INK_OLD.
        float age = 1f - Mth.m_14036_(freshness, 0f, 1f);
        return mix(INK_FRESH, INK_OLD, age * age);
    }

    /**
     * A closed textured box. The side faces are tinted slightly darker and the base
     * darkest; the whole box takes a single {@code light}.
     */
    public static void box(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                           float x0, float y0, float z0, float x1, float y1, float z1, int light) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(texture));
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        int ov = OverlayTexture.f_118083_;
        // Each face is wound counter-clockwise as seen from outside only when x0 < x1, y0 < y1 and
        // z0 < z1; swapped bounds turn faces inside out. Side tint 0xDD is about 87% brightness
        // and the base 0xBB about 73%.
        quad(vc, m, n, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1, light, ov, 0xFFFFFFFF); // front
        quad(vc, m, n, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1, light, ov, 0xFFFFFFFF); // back
        quad(vc, m, n, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0, light, ov, 0xFFDDDDDD); // +x
        quad(vc, m, n, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0, light, ov, 0xFFDDDDDD); // -x
        quad(vc, m, n, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, light, ov, 0xFFFFFFFF); // top
        quad(vc, m, n, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, light, ov, 0xFFBBBBBB); // base
    }

    /**
     * A textured quad in a plane facing +Z at {@code z}.
     */
    public static void sheet(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                             float x0, float y0, float x1, float y1, float z, int light, int argb) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(texture));
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        quad(vc, m, n, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z,
                0, 0, 1, light, OverlayTexture.f_118083_, argb);
    }

    /** Base ink: every stroke at {@code alpha}. */
    public static void strokes(PoseStack pose, MultiBufferSource buffers, List<Stroke> strokes,
                               float cx, float cy, float r, float z, float width, int rgb,
                               float alpha, int light) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(LINE));
        // Alpha 0.55 gives round(140.25) = 140 (0x8C). The clamp stops an alpha above 1 from
        // spilling past the top byte, and the mask drops any alpha bits passed in rgb.
        int argb = (Mth.m_14045_(Math.round(alpha * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
        for (Stroke s : strokes) {
            // Stroke points are scaled by r about (cx, cy) with y negated. A stroke of fewer than
            // two points draws nothing.
            for (int i = 1; i < s.size(); i++) {
                line(vc, pose, cx + s.x(i - 1) * r, cy - s.y(i - 1) * r,
                        cx + s.x(i) * r, cy - s.y(i) * r, z, width, argb, light);
            }
        }
    }

    /** Full-bright glow over every stroke, colour scaled by {@code strength}; skipped when negligible. */
    public static void glow(PoseStack pose, MultiBufferSource buffers, List<Stroke> strokes,
                            float cx, float cy, float r, float z, float width, int rgb, float strength) {
        // Zero and negative strengths also stop here. Fading works by darkening rgb; alpha is
        // always 0xFF.
        if (strength <= 0.003f) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110488_(LINE));
        int c = scale(rgb, Mth.m_14036_(strength, 0f, 1f));
        for (Stroke s : strokes) {
            for (int i = 1; i < s.size(); i++) {
                // 15728880 is packed full block and sky light, so the glow ignores the caller's
                // light.
                line(vc, pose, cx + s.x(i - 1) * r, cy - s.y(i - 1) * r,
                        cx + s.x(i) * r, cy - s.y(i) * r, z, width, 0xFF000000 | c, 15728880);
            }
        }
    }

    /**
     * A highlight racing along the ink: {@code p} in [0,1] walks arc length along the
     * stroke order, drawing bright lines behind the front. Past 1.0 (up to 1.6) the
     * finished ink stays lit and fades out.
     */
    public static void race(PoseStack pose, MultiBufferSource buffers,
                            List<Stroke> order, float cx, float cy, float r, float z, float width, float p) {
        // Nothing is drawn for an empty order or for p outside (0, 1.6).
        if (order.isEmpty() || p <= 0f || p >= 1.6f) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110488_(LINE));
        float total = 0f;
        // Each stroke counts at least 1e-4, so total is positive and the quarter-length divisor
        // below is never zero.
        for (Stroke s : order) total += Math.max(1e-4f, s.length());
        float front = Math.min(1f, p) * total;
        // keep stays 1 up to p = 1, then falls linearly to 0 at 1.6: p = 1.3 gives 0.5.
        float keep = p <= 1f ? 1f : Mth.m_14036_(1f - (p - 1f) / 0.6f, 0f, 1f);
        float walked = 0f;
        float tipX = Float.NaN;
        float tipY = Float.NaN;
        for (Stroke s : order) {
            for (int i = 1; i < s.size(); i++) {
                if (walked >= front) break;
                float seg = (float) Math.hypot(s.x(i) - s.x(i - 1), s.y(i) - s.y(i - 1));
                // k is the fraction of this segment lying before the front. A zero-length segment
                // counts as whole.
                float k = seg <= 0f ? 1f : Math.min(1f, (front - walked) / seg);
                float ax = cx + s.x(i - 1) * r;
                float ay = cy - s.y(i - 1) * r;
                float ex = ax + (s.x(i) - s.x(i - 1)) * r * k;
                float ey = ay - (s.y(i) - s.y(i - 1)) * r * k;
                // Segments within a quarter of the total length behind the front are brighter;
                // after the front completes the highlight holds evenly and fades.
                float near = 1f - Mth.m_14036_((front - walked) / (total * 0.25f), 0f, 1f);
                // While advancing, heat runs from 0.55 for segments starting a quarter of the
                // total or more behind the front, up to 1.0 at the front. A segment starting 0.1 ×
                // total behind gets near 0.6 and heat 0.82.
                float heat = (p <= 1f ? 0.55f + 0.45f * near : 0.9f) * keep;
                // A wide dim trail at three times the width, then a narrow near-white core over
                // it.
                line(vc, pose, ax, ay, ex, ey, z, width * 3f,
                        0xFF000000 | scale(RACE, 0.35f * heat), 15728880);
                line(vc, pose, ax, ay, ex, ey, z, width * 1.2f,
                        0xFF000000 | scale(0xFFFFFF, 0.9f * heat), 15728880);
                walked += seg;
                // The tip is recorded only when the front falls inside a segment. Landing exactly
                // on a vertex leaves it NaN, and no flash is drawn.
                if (k < 1f) {
                    tipX = ex;
                    tipY = ey;
                }
            }
            if (walked >= front) break;
        }
        if (!Float.isNaN(tipX) && p < 1f) {
            // White flash at the front while it is still advancing.
            float b = width * 3.5f;
            // Ends extend by 0.6 × b, so the patch is about 3.2b long by 2b wide. Width 0.05 makes
            // b 0.175.
            line(vc, pose, tipX - b, tipY, tipX + b, tipY, z, b * 2f, 0xFFFFFFFF, 15728880);
        }
    }

    /** One line segment as a ribbon quad of the given width, ends extended by 0.6 of the half-width. */
    static void line(VertexConsumer vc, PoseStack pose, float ax, float ay, float bx, float by,
                     float z, float width, int argb, int light) {
        float dx = bx - ax;
        float dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Coincident endpoints fall back to the +X direction so nothing divides by zero. The
        // result is a patch 1.2 × half-width long by width wide, centred on a.
        if (len < 1e-5f) {
            dx = 1f;
            dy = 0f;
            len = 1f;
        }
        float h = width * 0.5f;
        float px = -dy / len * h;
        float py = dx / len * h;
        float ex = dx / len * h * 0.6f;
        float ey = dy / len * h * 0.6f;
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // u runs 0 to 1 along the segment and v runs across it.
        vertex(vc, m, n, ax - ex + px, ay - ey + py, z, r, g, b, a, 0, 0, light);
        vertex(vc, m, n, ax - ex - px, ay - ey - py, z, r, g, b, a, 0, 1, light);
        vertex(vc, m, n, bx + ex - px, by + ey - py, z, r, g, b, a, 1, 1, light);
        vertex(vc, m, n, bx + ex + px, by + ey + py, z, r, g, b, a, 1, 0, light);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, float x, float y, float z,
                               int r, int g, int b, int a, float u, float v, int light) {
        // The normal is always the pose's +Z, so ribbons are lit as lying in the local XY plane.
        vc.m_252986_(m, x, y, z).m_6122_(r, g, b, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, 0, 0, 1).m_5752_();
    }

    /** One textured four-vertex quad with a shared normal and colour. */
    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float nx, float ny, float nz, int light, int overlay, int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Corners take UV (0,1), (1,1), (1,0), (0,0) in order, so v = 0 lies on the third and
        // fourth corners (the y1 edge on the side faces of box).
        vc.m_252986_(m, x0, y0, z0).m_6122_(r, g, b, a).m_7421_(0, 1)
                .m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, x1, y1, z1).m_6122_(r, g, b, a).m_7421_(1, 1)
                .m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, x2, y2, z2).m_6122_(r, g, b, a).m_7421_(1, 0)
                .m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, x3, y3, z3).m_6122_(r, g, b, a).m_7421_(0, 0)
                .m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
    }

    static int mix(int a, int b, float t) {
        // t is not clamped: t = 0 gives a, t = 1 gives b, and the result has no alpha byte. For
        // red at t = 0.25 from INK_FRESH to INK_OLD: 42 + (154 - 42) × 0.25 = 70.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    static int scale(int rgb, float k) {
        // Channels are clamped, so a k above 1 saturates at 255 instead of bleeding into the next
        // channel. Alpha is dropped, so callers OR in 0xFF000000. 0xE8A040 at 0.5 gives (116, 80,
        // 32).
        int r = Math.round(((rgb >> 16) & 0xFF) * k);
        int g = Math.round(((rgb >> 8) & 0xFF) * k);
        int b = Math.round((rgb & 0xFF) * k);
        return (Mth.m_14045_(r, 0, 255) << 16) | (Mth.m_14045_(g, 0, 255) << 8) | Mth.m_14045_(b, 0, 255);
    }
}
