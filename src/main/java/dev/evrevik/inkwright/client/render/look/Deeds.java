package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Shared drawing helpers for deed figures: curved cuts, world-space text,
 * textured ribbons and dust puffs.
 */
public final class Deeds {

    private Deeds() {}

    private static ResourceLocation generated(String name) {
        // All of these resolve to inkwright:textures/vfx/generated/<name>.png.
        return new ResourceLocation("inkwright", "textures/vfx/generated/" + name + ".png");
    }

    public static final ResourceLocation DUST_PUFF = generated("dust_puff");
    public static final ResourceLocation SCRAPE = generated("ground_scrape_1");
    public static final ResourceLocation WATER = generated("water_ribbon");
    public static final ResourceLocation CRACK_RADIAL = generated("crack_radial_1");
    public static final ResourceLocation MOSS = generated("moss_1");
    public static final ResourceLocation MOSS_2 = generated("moss_2");

    /**
     * Two axes spanning the plane perpendicular to {@code facing}, rotated
     * by {@code rollDeg} about it.
     */
    public static Vec3[] plane(Vec3 facing, float rollDeg) {
        // A zero-length facing falls back to +x.
        Vec3 f = facing.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : facing.m_82541_();
        Vec3 right = f.m_82537_(new Vec3(0, 1, 0));
        // A vertical facing has no horizontal cross with up, so +x stands in.
        if (right.m_82556_() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = right.m_82537_(f).m_82541_();
        double r = Math.toRadians(rollDeg);
        // a and b are orthonormal in the plane. At roll 0, a is right and b is up.
        Vec3 a = right.m_82490_(Math.cos(r)).m_82549_(up.m_82490_(Math.sin(r)));
        Vec3 b = right.m_82490_(-Math.sin(r)).m_82549_(up.m_82490_(Math.cos(r)));
        return new Vec3[] {a, b};
    }

    /**
     * A curved cut swept along an arc in the plane given by facing and roll.
     * The head travels the arc until {@code sweep}, then the tail catches up
     * and the cut fades; its width is {@code reach * thick} at the middle,
     * never thinner than a readable screen width.
     */
    public static void cut(PoseStack pose, MultiBufferSource buffers, Vec3 centre, Vec3 facing,
                           float rollDeg, float reach, float thick, float sweep, float t, Vec3 eye,
                           float red, float green, float blue, float alpha) {
        if (alpha <= 0.003f || reach <= 0f || t >= 1f) return;
        Vec3[] ab = plane(facing, rollDeg);
        // The arc spans ±62° about its middle.
        float span = (float) Math.toRadians(62);
        // Radius chosen so the arc's chord equals reach.
        double radius = (reach * 0.5) / Math.sin(span);
        double bow = Math.cos(span);
        // The floor of 0.05 guards against division by zero when sweep is 0. The head reaches the
        // end at t = sweep.
        float head = Math.min(1f, t / Math.max(0.05f, sweep));
        // While sweeping, the tail trails the head by 0.6. After that it moves on from 0.4 to 1 at
        // t = 1, so the two phases meet at t = sweep.
        float tail = t <= sweep ? Math.max(0f, head - 0.6f)
                : 0.4f + 0.6f * (t - sweep) / Math.max(0.05f, 1f - sweep);
        if (head - tail < 0.02f) return;
        int n = 18;
        Vec3[] p = new Vec3[n];
        Vec3[] edge = new Vec3[n];
        float[] half = new float[n];
        float[] wide = new float[n];
        float[] rim = new float[n];
        for (int i = 0; i < n; i++) {
            float u = tail + (head - tail) * i / (n - 1);
            double th = -span + 2.0 * span * u;
            Vec3 out = ab[0].m_82490_(Math.sin(th)).m_82549_(ab[1].m_82490_(Math.cos(th)));
            // Shifting back by radius * cos(span) puts both arc ends on the line through centre
            // along a. The chord is therefore centred there, and the arc bows toward +b.
            p[i] = centre.m_82549_(out.m_82490_(radius)).m_82546_(ab[1].m_82490_(radius * bow));
            // The width factor is 0 at both ends and 1 at mid-arc, so the cut tapers to points.
            float body = (float) Math.pow(Math.max(0, Math.sin(Math.PI * u)), 0.8);
            // The body keeps a readable width at distance.
            half[i] = Math.max(Shapes.minWidth(eye, p[i]) * 1.25f, reach * thick * body);
            // A wider dark bed behind the body.
            wide[i] = half[i] * 1.5f + Shapes.minWidth(eye, p[i]) * 0.5f;
            // A thin bright rim along the outer wall.
            edge[i] = p[i].m_82549_(out.m_82490_(half[i] * 0.55));
            rim[i] = Math.max(half[i] * 0.28f, Shapes.minWidth(eye, edge[i]) * 0.8f);
        }
        float deep = Shapes.deep(red, green, blue);
        // trail is the alpha at the tail end and front is the alpha at the head. After the sweep,
        // front falls from 1 at t = sweep to 0 at t = 1.
        float trail = alpha * (t <= sweep ? 0.15f : 0.6f * (1f - t));
        float front = alpha * (t <= sweep ? 1f : (1f - t) / Math.max(0.05f, 1f - sweep));
        // The strips are drawn bed, then body, then rim. Squaring the channels darkens the bed for
        // any channel below 1.
        Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), p, wide, n,
                eye, null, true, red * red * deep, green * green * deep, blue * blue * deep,
                trail * 0.6f, front * 0.6f);
        Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, red, green, blue),
                p, half, n, eye, null, true, red, green, blue, trail, front);
        Shapes.strip(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD),
                edge, rim, n, eye, null, true, 1f, 1f, 1f, trail * 0.8f, front * 0.95f);
    }

    /**
     * Draws {@code text} in the world, centred at {@code at} and turned to
     * face along {@code face}, scaled by {@code unit}.
     */
    public static void write(PoseStack pose, MultiBufferSource buffers, Vec3 at, Vec3 face,
                             String text, float unit, float red, float green, float blue) {
        Minecraft minecraft;
        // If the client instance cannot be fetched, nothing is drawn and the pose stack is left
        // untouched.
        try {
            minecraft = Minecraft.m_91087_();
        } catch (Throwable none) {
            return;
        }
        if (minecraft == null || minecraft.f_91062_ == null) return;
        Font font = minecraft.f_91062_;
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Only the horizontal part of face sets the yaw. Its y component is ignored.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(-face.f_82479_, -face.f_82481_)));
        // Negative x and y scales turn the font's y-down glyphs upright in the world.
        pose.m_85841_(-unit, -unit, unit);
        // Alpha is always opaque, and channels above 1 are clamped.
        int colour = 0xFF000000
                | ((int) (Math.min(1f, red) * 255) << 16)
                | ((int) (Math.min(1f, green) * 255) << 8)
                | (int) (Math.min(1f, blue) * 255);
        // Shifting by half the text width centres the text on at.
        font.m_271703_(text, -font.m_92895_(text) / 2f, -4.5f, colour, false,
                pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, 15728880);
        pose.m_85849_();
    }

    /**
     * A textured ribbon swept along {@code p}, widened sideways so it faces
     * outward from {@code axis}; v runs from vFrom to vTo along the points.
     * {@code dark} uses the dark render type with key-light shading,
     * otherwise the trail render type unshaded.
     */
    public static void wound(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
                             boolean dark, Vec3 axis, Vec3[] p, int n, float half, float vFrom,
                             float vTo, float red, float green, float blue, float alpha) {
        // With fewer than two points there is no segment to draw.
        if (n < 2 || alpha <= 0.003f) return;
        RenderType surface = dark ? InkwrightRenderTypes.dark(art) : InkwrightRenderTypes.trail(art);
        Vec3 key = new Vec3(0.35, 1, 0.25).m_82541_();
        for (int i = 0; i + 1 < n; i++) {
            Vec3 a = p[i];
            Vec3 b = p[i + 1];
            Vec3 along = b.m_82546_(a);
            // Degenerate segments are skipped, but v still follows i, so the texture spacing
            // holds.
            if (along.m_82556_() < 1e-10) continue;
            Vec3 mid = a.m_82549_(b).m_82490_(0.5);
            // out is horizontal, from axis to the segment midpoint. Heights are ignored.
            Vec3 out = new Vec3(mid.f_82479_ - axis.f_82479_, 0, mid.f_82481_ - axis.f_82481_);
            if (out.m_82556_() < 1e-8) out = new Vec3(1, 0, 0);
            out = out.m_82541_();
            Vec3 side = along.m_82537_(out).m_82541_().m_82490_(half);
            // Dark mode: facets facing the key light catch light, the rest
            // fall into shadow.
            float light = dark ? 0.55f + 0.45f * (float) Math.max(0, out.m_82526_(key) + 0.35) : 1f;
            // v is linear in the segment index. For n = 5, segment 1 starts a quarter of the way
            // from vFrom to vTo.
            float v0 = vFrom + (vTo - vFrom) * i / (n - 1);
            float v1 = vFrom + (vTo - vFrom) * (i + 1) / (n - 1);
            Billboards.quad(pose, buffers, surface,
                    a.m_82546_(side), b.m_82546_(side), b.m_82549_(side), a.m_82549_(side),
                    0f, 1f, v0, v1,
                    Math.min(1f, red * light), Math.min(1f, green * light), Math.min(1f, blue * light), alpha,
                    Math.min(1f, red * light), Math.min(1f, green * light), Math.min(1f, blue * light), alpha);
        }
    }

    /**
     * A dust puff: the dust_puff frame for this life fraction, growing and
     * rising as it ages, fading in quickly and out slowly.
     */
    public static void dust(PoseStack pose, MultiBufferSource buffers, Vec3 at, float size,
                            float life, float roll, float red, float green, float blue, float alpha) {
        if (life < 0f || life >= 1f || alpha <= 0.003f) return;
        // There are 64 frames over the life, so life 0.5 shows frame 32. The cap holds the last
        // index at 63.
        int frame = Math.min(63, (int) (life * 64f));
        // The puff grows from 0.55 to 1.15 of size, while rising size * 0.35 * life.
        float open = 0.55f + 0.6f * life;               // puff grows
        // It fades in over the first 15% of life and out over the rest. At life 0.5, fade is 1 -
        // 0.35 / 0.85 ≈ 0.59.
        float fade = life < 0.15f ? life / 0.15f : 1f - (life - 0.15f) / 0.85f;
        // Each tint is pulled toward a pale base: a channel of 0..1 becomes 0.62..0.87 for red.
        InkCover.puff(pose, buffers, DUST_PUFF, at.m_82520_(0, size * 0.35 * life, 0),
                size * open, frame, roll, 0.62f + red * 0.25f, 0.55f + green * 0.25f,
                0.48f + blue * 0.25f, alpha * fade);
    }

    /** A sub-window of a timeline: 0 before a, 1 after b, linear between. */
    public static float between(float t, float a, float b) {
        // The 1e-4 floor avoids division by zero when a == b, so the result becomes a step at a.
        // For example, between(0.5, 0.4, 0.6) is 0.5.
        return Math.max(0f, Math.min(1f, (t - a) / Math.max(1e-4f, b - a)));
    }
}
