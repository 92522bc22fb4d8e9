package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.common.spell.Outline;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Collects the quads a model emits, masks each by the outline style, pushes it out along its
 * normals by the standoff and re-emits it with the mark's colour and packed shader data.
 */
public final class OutlineVertices implements VertexConsumer {
    /** Standoff of the thin skin styles. */
    public static final float SKIN = 0.012f;
    /**
     * This is the base standoff of SOFT before the pulse swells it.
     */
    public static final float RIM = 0.045f;
    private final VertexConsumer out;
    private final float standoff;
    private final Outline.Style style;
    private final int shape;
    private final int red, green, blue;
    /** Scales each quad's alpha, clamped to 0..1. */
    private final float strength;
    /** The phase as a byte, 0..255. */
    private final int phase;
    private final Vector3f up;
    /** The facing direction, used by HALF and BLIND. */
    private final Vector3f forward;
    /** The figure's feet, which heights are measured from. */
    private final Vector3f feet;
    private final float bodyHeight;
    /** The eye position for BLIND, or null. */
    private final Vector3f eyes;
    /** Radius around the eyes that BLIND keeps. */
    private final float headReach;
    private final float[] px = new float[4], py = new float[4], pz = new float[4];
    private final float[] nx = new float[4], ny = new float[4], nz = new float[4];
    /**
     * This is the slot 0..3 now being filled.
     */
    private int held;

    public OutlineVertices(VertexConsumer out, float standoff, Outline.Style style, int shape,
                           int colorARGB, float strength, float phase,
                           Vector3f up, Vector3f forward, Vector3f feet, float bodyHeight) {
        this(out, standoff, style, shape, colorARGB, strength, phase,
                up, forward, feet, bodyHeight, null, 0);
    }

    public OutlineVertices(VertexConsumer out, float standoff, Outline.Style style, int shape,
                           int colorARGB, float strength, float phase,
                           Vector3f up, Vector3f forward, Vector3f feet, float bodyHeight,
                           Vector3f eyes, float headReach) {
        this.out = out;
        this.standoff = standoff;
        this.style = style;
        this.shape = shape;
        this.red = colorARGB >> 16 & 0xFF;
        this.green = colorARGB >> 8 & 0xFF;
        this.blue = colorARGB & 0xFF;
        this.strength = Math.max(0, Math.min(1, strength));
        this.phase = Math.round(Math.max(0, Math.min(1, phase)) * 255f);
        this.up = up;
        this.forward = forward;
        this.feet = feet;
        this.bodyHeight = Math.max(0.1f, bodyHeight);
        this.eyes = eyes;
        this.headReach = headReach;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        // Each vertex fills slot held. The normal must be written before the advance, since both
        // write the same slot.
        px[held] = (float) x;
        py[held] = (float) y;
        pz[held] = (float) z;
        return this;
    }

    /**
     * The model's colour, UVs, overlay and light are discarded; face() writes its own per quad.
     */
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) {
        nx[held] = x; ny[held] = y; nz[held] = z;
        return this;
    }

    @Override
    public void m_5752_() {
        // every fourth vertex completes a quad
        if (++held == 4) { held = 0; face(); }
    }

    @Override public void m_7404_(int index, int overlayUV, int lightmap, int a) { }

    @Override public void m_141991_() { }

    /** Masks the held quad by the style and, if it survives, writes it out offset along its normals. */
    private void face() {
        // The edges are taken from corner 0, so corners must run in order around the quad, with 1
        // and 3 beside 0. cube() emits them that way.
        float ux = px[1] - px[0], uy = py[1] - py[0], uz = pz[1] - pz[0];
        float vx = px[3] - px[0], vy = py[3] - py[0], vz = pz[3] - pz[0];
        float uLen = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        float vLen = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Quads with an edge under 0.00001 are dropped as degenerate.
        if (uLen < 1e-5f || vLen < 1e-5f) return;
        // which edge runs closer to up decides the UV orientation
        float uDot = (ux * up.x + uy * up.y + uz * up.z) / uLen;
        float vDot = (vx * up.x + vy * up.y + vz * up.z) / vLen;
        boolean upIsU = Math.abs(uDot) > Math.abs(vDot);
        // Flipping v makes it grow upward whichever way the quad was wound.
        boolean descending = (upIsU ? uDot : vDot) < 0;
        // width runs across, height runs up
        float gU = upIsU ? vLen : uLen, gV = upIsU ? uLen : vLen;
        float centX = (px[0] + px[1] + px[2] + px[3]) * 0.25f;
        float centY = (py[0] + py[1] + py[2] + py[3]) * 0.25f;
        float centZ = (pz[0] + pz[1] + pz[2] + pz[3]) * 0.25f;
        // Coverage is near 1 when an edge runs upright and near 0 on a level face. Above 0.5 means
        // an edge lies within 60 degrees of up.
        float coverage = Math.max(Math.abs(uDot), Math.abs(vDot));
        float keep = weight(centX, centY, centZ, coverage, gU, gV);
        if (keep <= 0) return;
        // Strength 0.5 gives round(127.5) = 128. Strength 0 drops the quad entirely.
        int a = Math.round(255f * strength * keep);
        if (a <= 0) return;
        // Sizes go in millimetres, capped at 32767: 1.5 becomes 1500, and anything past about 32.8
        // units saturates.
        int uMillis = Math.min(Short.MAX_VALUE, Math.round(gU * 1000f));
        int vMillis = Math.min(Short.MAX_VALUE, Math.round(gV * 1000f));
        // The phase is 0..255, so it never spills into the shape's byte.
        int cueWord = shape << 8 | phase;
        if (style == Outline.Style.BLIND) {
            // the low byte marks faces turned toward the facing direction
            float facing = nx[0] * forward.x + ny[0] * forward.y + nz[0] * forward.z;
            cueWord = shape << 8 | (facing > 0.7f ? 255 : 0);
        }
        for (int i = 0; i < 4; i++) {
            // The corners get UVs (0,0), (1,0), (1,1), (0,1) before the swap and flip.
            float u = (i == 1 || i == 2) ? 1f : 0f;
            float v = (i == 2 || i == 3) ? 1f : 0f;
            if (upIsU) { float t = u; u = v; v = t; }
            if (descending) v = 1f - v;
            // The offset comes after masking, and the height byte below uses the unshifted corner,
            // so the standoff never changes which quads survive.
            float x = px[i] + nx[i] * standoff;
            float y = py[i] + ny[i] * standoff;
            float z = pz[i] + nz[i] * standoff;
            int heightByte = Math.round(heightOf(px[i], py[i], pz[i]) * 255f);
            out.m_5483_(x, y, z)
                    .m_6122_(red, green, blue, a)
                    .m_7421_(u, v)
                    .m_7122_(uMillis, vMillis)           // quad width and height in millimetres
                    .m_7120_(style.ordinal() << 8 | heightByte, cueWord)
                    .m_5601_(nx[i], ny[i], nz[i])
                    .m_5752_();
        }
    }

    /** Height above the feet as a fraction of the body height, clamped to 0..1. */
    private float heightOf(float x, float y, float z) {
        float along = (x - feet.x) * up.x + (y - feet.y) * up.y + (z - feet.z) * up.z;
        return Math.max(0f, Math.min(1f, along / bodyHeight));
    }

    /** The style's mask for a quad: 1 keeps it, 0 drops it. */
    private float weight(float cx, float cy, float cz, float coverage, float width, float height) {
        return switch (style) {
            case BANDS, TIGHTEN -> coverage > 0.5f ? 1f : 0f;
            case STAIN -> {
                float h = heightOf(cx, cy, cz);
                // STAIN also needs the quad at least 0.4 wide across.
                yield width >= 0.4f && h > 0.25f && h < 0.85f ? 1f : 0f;
            }
            case CROSS -> {
                float h = heightOf(cx, cy, cz);
                yield h > 0.28f && h < 0.82f ? 1f : 0f;
            }
            case FLAME -> heightOf(cx, cy, cz) < 0.48f ? 1f : 0f;
            case BLIND -> {
                // needs the eye position and an upright face
                if (eyes == null || coverage < 0.5f) yield 0f;
                float dx = cx - eyes.x, dy = cy - eyes.y, dz = cz - eyes.z;
                yield dx * dx + dy * dy + dz * dz <= headReach * headReach ? 1f : 0f;
            }
            // only the half ahead of the feet along the facing
            case HALF -> {
                float ahead = (cx - feet.x) * forward.x + (cy - feet.y) * forward.y
                        + (cz - feet.z) * forward.z;
                // A quad centred exactly level with the feet is dropped.
                yield ahead > 0 ? 1f : 0f;
            }
            default -> 1f;
        };
    }

    /**
     * A unit cell as six quads, each face shrunk by {@code inset}, fed through {@code into}.
     */
    public static void cube(OutlineVertices into, PoseStack pose,
                            double x, double y, double z, float inset) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // An inset of 0 fills the whole cell; 0.1 spans 0.1..0.9.
        float lo = inset, hi = 1 - inset;
        // bottom, top, then the four walls
        face(into, m, n, x, y, z, new float[]{
                lo, lo, lo,  hi, lo, lo,  hi, lo, hi,  lo, lo, hi}, 0, -1, 0);
        face(into, m, n, x, y, z, new float[]{
                lo, hi, hi,  hi, hi, hi,  hi, hi, lo,  lo, hi, lo}, 0, 1, 0);
        face(into, m, n, x, y, z, new float[]{
                hi, lo, lo,  lo, lo, lo,  lo, hi, lo,  hi, hi, lo}, 0, 0, -1);
        face(into, m, n, x, y, z, new float[]{
                lo, lo, hi,  hi, lo, hi,  hi, hi, hi,  lo, hi, hi}, 0, 0, 1);
        face(into, m, n, x, y, z, new float[]{
                lo, lo, lo,  lo, lo, hi,  lo, hi, hi,  lo, hi, lo}, -1, 0, 0);
        face(into, m, n, x, y, z, new float[]{
                hi, lo, hi,  hi, lo, lo,  hi, hi, lo,  hi, hi, hi}, 1, 0, 0);
    }

    private static void face(OutlineVertices into, Matrix4f m, Matrix3f n,
                             double x, double y, double z, float[] pos,
                             float nx, float ny, float nz) {
        // The normal is transformed once and shared by all four corners.
        var rotated = n.transform(new Vector3f(nx, ny, nz));
        for (int i = 0; i < 4; i++) {
            var p = m.transform(new Vector4f((float) (x + pos[i * 3]),
                    (float) (y + pos[i * 3 + 1]), (float) (z + pos[i * 3 + 2]), 1));
            into.m_5483_(p.x, p.y, p.z).m_5601_(rotated.x, rotated.y, rotated.z).m_5752_();
        }
    }
}
