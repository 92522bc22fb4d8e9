package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.evrevik.inkwright.client.render.light.EffekLights;
import dev.evrevik.inkwright.client.render.light.SpellLights;
import dev.evrevik.inkwright.client.vfx.EffectDetail;
import dev.evrevik.inkwright.common.spell.InkShade;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.UltimateReach;
import dev.evrevik.inkwright.common.spell.Ultimates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The ultimates, seen from across the valley.
 *
 * <p>Beyond {@link #NEAR} blocks the ultimates are drawn as luminous beacons in the shade they were cast in:
 * columns for standing effects, a bloom, rising beam and spreading ring for flashes, and a faint beam over
 * each live ultimate figure. They fade in between {@link #NEAR} and {@link #FULL}, so close up the particle
 * engine does the work alone.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class FarReach {
    private FarReach() {}

    /** Inside this distance the beacons are not drawn at all. */
    static final float NEAR = 48f;
    /** From this distance on the beacons are drawn at full strength. */
    static final float FULL = 96f;

    /** How high the column climbs. Tall enough that the shaft reads against the sky for a long way off. */
    static final float BEAM_UP = 64f;

    /** How high a lesser column climbs. */
    static final float LESSER_UP = 26f;

    /** How high the beam over a live figure climbs. */
    static final float HOLD_UP = 36f;

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Only one stage draws. Any other stage would draw every beacon a second time in the same
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!UltimateReach.ON) return;
        if (EffectDetail.level() == EffectDetail.Level.MINIMAL) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Camera camera = event.getCamera();
        Vec3 eye = camera.m_90583_();
        List<Beacon> beacons = gather(eye);
        if (beacons.isEmpty()) return;

        float fov = (float) Math.toRadians(mc.f_91066_.m_231837_().m_231551_());
        // This is the world size of one screen pixel per block of distance. At a 70 degree field
        // of view and 1080 rows it is about 0.0013, so at 500 blocks a pixel spans about 0.65
        // blocks. The max(1, ...) guards a zero-height window.
        float perPixel = (float) (2.0 * Math.tan(fov * 0.5) / Math.max(1, mc.m_91268_().m_85442_()));

        Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(Types.GLOW);
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();

        for (Beacon b : beacons) {
            // The subtraction is done in doubles before the cast to float, so positions far from
            // the world origin keep their precision. All geometry below is relative to the camera.
            double dx = b.x - eye.f_82479_, dy = b.y - eye.f_82480_, dz = b.z - eye.f_82481_;
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Fade in between NEAR and FULL so the hand-off from the particle engine is smooth.
            float far = smooth(NEAR, FULL, d) * b.strength;
            // Beacons inside NEAR, or with zero strength, are skipped before any geometry is
            // built.
            if (far <= 0.004f) continue;

            float px = d * perPixel;
            b.draw(out, pose, (float) dx, (float) dy, (float) dz, px, far, left, up);
        }

        buffers.m_109912_(Types.GLOW);
    }

    /**
     * Long-range lights for the ultimates: one light when a flash is first seen, and a pulsing light every
     * ten ticks over each column that is strong enough.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || !UltimateReach.ON || mc.m_91104_()) return;
        long now = mc.f_91073_.m_46467_();
        // Shape is decoded from the effect's rounded yaw exactly as in gather: 1 is a flash, 2 is
        // a lesser column, anything else is a full column. The two places must stay in step.
        for (ScreenState.Entry record : ScreenState.live()) {
            if (record.grade() != Screen.Grade.INKSKY) continue;
            Sfx.Effect figure = record.fx();
            int shape = Math.round(figure.yaw());
            Vec3 at = new Vec3(figure.x(), figure.y(), figure.z());
            int rgb = lifted(figure.colorARGB(), 0.15f);
            if (shape == 1) {
                // put returns null only the first time a flash is seen, so each flash gets exactly
                // one light. The weak map lets entries go once the effect object is no longer
                // reachable.
                if (LIT.put(figure, Boolean.TRUE) == null) {
                    boolean great = figure.radius() > 100f;
                    SpellLights.add(at.m_82520_(0.0, 3.0, 0.0), rgb,
                            great ? 28f : 14f, great ? 3.2f : 2.2f, 24, SpellLights.Flicker.NONE);
                }
            } else if (now % 10 == 0 && record.level() > 0.3f) {
                boolean lesser = shape == 2;
                SpellLights.add(at.m_82520_(0.0, 2.5, 0.0), rgb,
                        lesser ? 8f : 15f, lesser ? 1.4f : 2.4f, 30, SpellLights.Flicker.PULSE);
            }
        }
    }

    /** Flashes that have already been given their light. */
    private static final Map<Sfx.Effect, Boolean> LIT = new WeakHashMap<>();

    /** One thing to draw: where it is and which shade it is in. */
    private abstract static class Beacon {
        final double x, y, z;
        final float r, g, b;

        /** Scales the beacon's brightness. */
        final float strength;

        Beacon(double x, double y, double z, int rgb, float strength) {
            this.x = x; this.y = y; this.z = z;
            // Only the RGB bytes are read; any alpha bits in the value are ignored.
            this.r = ((rgb >> 16) & 0xFF) / 255f;
            this.g = ((rgb >> 8) & 0xFF) / 255f;
            this.b = (rgb & 0xFF) / 255f;
            this.strength = strength;
        }

        abstract void draw(VertexConsumer out, Matrix4f pose, float x, float y, float z,
                           float px, float far, Vector3f left, Vector3f up);
    }

    /** A standing column of the spell's colour over where it was cast. */
    private static final class Column extends Beacon {
        final boolean lesser;
        Column(Sfx.Effect fx, float level, boolean lesser) {
            // Mix toward white so a dark colour still shows against the sky.
            super(fx.x(), fx.y(), fx.z(), lifted(fx.colorARGB(), 0.35f), level);
            this.lesser = lesser;
        }

        @Override
        void draw(VertexConsumer out, Matrix4f pose, float x, float y, float z,
                  float px, float far, Vector3f left, Vector3f up) {
            // This height and the widths below are in blocks. The max() floors keep a minimum
            // world size close up, and the px terms keep a minimum on-screen size far away.
            float top = lesser ? 26f : BEAM_UP;
            // The minimum keeps the column visible once its projected width would fall under a pixel.
            float core = Math.max(lesser ? 0.06f : 0.11f, (lesser ? 1.4f : 2.4f) * px);
            float sheath = Math.max(lesser ? 0.30f : 0.50f, (lesser ? 5.0f : 8.0f) * px);
            float a = lesser ? 0.70f : 0.95f;

            // Two tones: a wide dim sheath holds the shade, a tight bright core is the point.
            beam(out, pose, x, y, y + top, z, sheath, r, g, b, far * a * 0.35f);
            beam(out, pose, x, y, y + top, z, core, r, g, b, far * a);

            // The foot of it on the ground, so a column standing somewhere reads as anchored rather than
            // floating over a hill.
            float foot = Math.max(lesser ? 1.2f : 2.0f, (lesser ? 8f : 12f) * px);
            disc(out, pose, x, y + 1.2f, z, foot, r, g, b, far * 0.6f, left, up);
        }
    }

    /** A flash: a bloom, a rising beam and a ring spreading outward, all fading as the flash burns out. */
    private static final class Flash extends Beacon {
        /** How far through the flash, 0 at the cast and 1 when it has burned out. */
        final float t;
        /** Half the effect's radius: how far the ring spreads. */
        final float reach;
        Flash(Sfx.Effect fx, float t) {
            // Full strength is used, so its brightness depends only on distance and on t.
            super(fx.x(), fx.y(), fx.z(), lifted(fx.colorARGB(), 0.45f), 1f);
            this.t = t;
            this.reach = fx.radius() * 0.5f;
        }

        @Override
        void draw(VertexConsumer out, Matrix4f pose, float x, float y, float z,
                  float px, float far, Vector3f left, Vector3f up) {
            // What is left of the flash: 1 at the cast, 0 when it has burned out.
            float e = 1f - t;
            // Large flashes draw at full size, smaller ones scaled down.
            float great = reach > 60f ? 1f : 0.55f;
            // Dimmed when reduced flashing is on.
            far *= Flashing.reduced() ? 0.45f : 1f;

            // The bloom opens quickly and fades with the square of what is left.
            float bloom = Math.min(1f, t * 6f);
            disc(out, pose, x, y + 4f, z, Math.max(4f * great, 36f * great * px) * (0.5f + 0.5f * bloom),
                    r, g, b, far * 0.9f * e * e, left, up);
            // The beam reaches full height at t = 0.25. At t = 0 its height is 0 and beam() draws
            // nothing.
            float tall = Math.min(1f, t * 4f);
            float height = (great > 0.9f ? 140f : 60f) * tall;
            beam(out, pose, x, y, y + height, z, Math.max(0.8f, 10f * great * px), r, g, b, far * 0.3f * e);
            beam(out, pose, x, y, y + height, z, Math.max(0.2f, 2.5f * great * px), r, g, b, far * 0.8f * e);

            // The ring spreads out to the reach as the flash burns.
            float grow = 1f - e * e;
            ring(out, pose, x, y + 0.3f, z, reach * grow,
                    Math.max(0.6f, 3f * px), r, g, b, far * 0.7f * e);
        }
    }

    /** A live ultimate figure, marked where it stands. */
    private static final class Hold extends Beacon {
        Hold(double x, double y, double z, int rgb) { super(x, y, z, rgb, 1f); }
        @Override
        void draw(VertexConsumer out, Matrix4f pose, float x, float y, float z,
                  float px, float far, Vector3f left, Vector3f up) {
            // A faint beam over a disc where the figure stands.
            beam(out, pose, x, y - 0.5f, y + 36f, z, Math.max(0.35f, 4f * px), r, g, b, far * 0.18f);
            beam(out, pose, x, y - 0.5f, y + 36f, z, Math.max(0.06f, 1f * px), r, g, b, far * 0.55f);
            disc(out, pose, x, y, z, Math.max(1.2f, 7f * px), r, g, b, far * 0.45f, left, up);
        }
    }

    /** Effect id prefixes of every ultimate spell; rebuilt while the list is still empty. */
    private static List<String> prefixes;
    private static List<String> prefixes() {
        // The list is rebuilt every call while Ultimates.all() yields nothing. Once filled it is
        // never refreshed.
        if (prefixes == null || prefixes.isEmpty()) {
            List<String> out = new ArrayList<>();
            for (Spell s : Ultimates.all())
                out.add("fig_" + s.id().m_135815_() + "_");
            prefixes = out;
        }
        return prefixes;
    }

    /** One figure's position and colour, taken from its oldest live effect. */
    private static final class Seen {
        float x, y, z;
        /**
         * Starts at the maximum, so the first matching effect always replaces it.
         */
        long born = Long.MAX_VALUE;
        int rgb;
    }

    /**
     * Collects what to draw: a flash or a column for each sky-grade screen record, and a hold for each
     * ultimate figure currently playing, reduced to one per figure by its id prefix.
     */
    private static List<Beacon> gather(Vec3 eye) {
        List<Beacon> beacons = new ArrayList<>();

        for (ScreenState.Entry record : ScreenState.live()) {
            if (record.grade() != Screen.Grade.INKSKY) continue;
            Sfx.Effect figure = record.fx();
            int shape = Math.round(figure.yaw());
            if (shape == 1) {
                // A flash spends itself and is dropped once it has burned out.
                float t = record.stood() / Math.max(1f, figure.ticks());
                // Once t reaches 1 the flash produces no beacon, while the column branch below
                // keeps adding one for as long as the record is live.
                if (t < 1f) beacons.add(new Flash(figure, t));
            } else {
                beacons.add(new Column(figure, record.level(), shape == 2));
            }
        }

        if (!prefixes().isEmpty() && EffekLights.watching()) {
            Map<String, Seen> held = new HashMap<>();
            EffekLights.eachLive((id, x, y, z, born, r, g, b) -> {
                // Cheap filter before testing every prefix. Only ids of the form "fig_<spell>_..."
                // can match.
                if (id == null || !id.startsWith("fig_")) return;
                for (String p : prefixes()) {
                    if (id.startsWith(p)) {
                        Seen seen = held.computeIfAbsent(p, k -> new Seen());
                        // When a figure has several live effects, the oldest one decides its
                        // position and colour.
                        if (born < seen.born) {
                            seen.born = born;
                            seen.x = x; seen.y = y; seen.z = z;
                            // Use the effect's own colour when it has one, else the spell's ink.
                            seen.rgb = (r >= 0 && g >= 0 && b >= 0)
                                    ? (Math.round(Math.min(1f, r) * 255f) << 16)
                                    | (Math.round(Math.min(1f, g) * 255f) << 8)
                                    | Math.round(Math.min(1f, b) * 255f)
                                    : InkShade.inkOf(p.substring(4, p.length() - 1));
                        }
                        // The first matching prefix wins and the rest are not tested.
                        return;
                    }
                }
            });
            for (Seen s : held.values()) beacons.add(new Hold(s.x, s.y, s.z, lifted(s.rgb, 0.35f)));
        }

        return beacons;
    }

    /**
     * This extends RenderType only to reach its protected state fields and factory. No instance is
     * ever made, so the constructor throws.
     */
    private static final class Types extends net.minecraft.client.renderer.RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode d, int s, boolean c, boolean t,
                      Runnable setup, Runnable clear) {
            super(n, f, d, s, c, t, setup, clear);
            throw new UnsupportedOperationException("marker class, not constructible");
        }

        // Untextured coloured triangles for the far beacons.
        static final RenderType GLOW = m_173215_("inkwright_far_reach", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.TRIANGLES, 8192, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173104_)
                        .m_110685_(Types.f_110136_)
                        .m_110661_(Types.f_110110_)
                        .m_110663_(Types.f_110113_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false));
    }

    // ---- geometry, in camera-relative coordinates the pose carries to the world ----

    static void beam(VertexConsumer out, Matrix4f pose, float x, float y0, float y1, float z,
                     float half, float r, float g, float b, float alpha) {
        // Nothing is drawn when the beam is invisible or has no height, as for a flash at t = 0.
        if (alpha <= 0.003f || y1 <= y0) return;
        float len = (float) Math.sqrt(x * x + z * z);
        // The side vector is horizontal and at right angles to the line to the camera, so the beam
        // shows its full width. Directly overhead it falls back to a fixed axis.
        float sx = len < 1e-3f ? half : (-z / len) * half;
        float sz = len < 1e-3f ? 0f : (x / len) * half;
        // Two segments with a stop at 55% of the height, so the brightness holds longer near the base.
        float mid = y0 + (y1 - y0) * 0.55f;
        float[] ys = {y0, mid, y1};
        // For alpha 1 over a 64-block beam: 1 at the base, 0.8 at 35.2 blocks, 0 at the top.
        float[] as = {alpha, alpha * 0.8f, 0f};
        for (int i = 0; i < 2; i++) {
            // Each half fades from the centre line to nothing at its edge, and upward to nothing at the top,
            // so it merges into the sky instead of ending in a ruled edge.
            strip(out, pose, x - sx, ys[i], z - sz, x, ys[i], z, x - sx, ys[i + 1], z - sz, x, ys[i + 1], z,
                    r, g, b, 0f, as[i], 0f, as[i + 1]);
            strip(out, pose, x, ys[i], z, x + sx, ys[i], z + sz, x, ys[i + 1], z, x + sx, ys[i + 1], z + sz,
                    r, g, b, as[i], 0f, as[i + 1], 0f);
        }
    }

    /** A flat disc lying along the camera plane, fading to nothing at its rim. */
    static void disc(VertexConsumer out, Matrix4f pose, float x, float y, float z,
                     float radius, float r, float g, float b, float alpha,
                     Vector3f left, Vector3f up) {
        if (alpha <= 0.003f) return;
        // 18 wedges make 54 vertices per disc, built from the camera's left and up vectors so it
        // always faces the viewer.
        final int edges = 18;
        for (int i = 0; i < edges; i++) {
            double a0 = 2 * Math.PI * i / edges, a1 = 2 * Math.PI * (i + 1) / edges;
            float c0 = (float) Math.cos(a0) * radius, s0 = (float) Math.sin(a0) * radius;
            float c1 = (float) Math.cos(a1) * radius, s1 = (float) Math.sin(a1) * radius;
            // Centre solid, rim transparent: the glow dies in a circle instead of a polygon edge.
            vertex(out, pose, x, y, z, r, g, b, alpha);
            vertex(out, pose, x + left.x() * c0 + up.x() * s0, y + left.y() * c0 + up.y() * s0, z + left.z() * c0 + up.z() * s0, r, g, b, 0f);
            vertex(out, pose, x + left.x() * c1 + up.x() * s1, y + left.y() * c1 + up.y() * s1, z + left.z() * c1 + up.z() * s1, r, g, b, 0f);
        }
    }

    /**
     * A flat ring of light lying along the ground plane, solid along its radius and transparent at both rims.
     * Sweeping its radius outward makes it read as a travelling wavefront.
     */
    static void ring(VertexConsumer out, Matrix4f pose, float x, float y, float z,
                     float radius, float half, float r, float g, float b, float alpha) {
        // Requiring radius > half keeps the inner radius positive, so the ring never folds over
        // its own centre.
        if (alpha <= 0.003f || radius <= half) return;
        // 64 segments with two strips each make 768 vertices per ring.
        final int edges = 64;
        float inner = radius - half, outer = radius + half;
        for (int i = 0; i < edges; i++) {
            double a0 = 2 * Math.PI * i / edges, a1 = 2 * Math.PI * (i + 1) / edges;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Transparent at both rims: it dies on the inside and has no edge on the outside.
            strip(out, pose, x + c0 * inner, y, z + s0 * inner, x + c0 * radius, y, z + s0 * radius,
                    x + c1 * inner, y, z + s1 * inner, x + c1 * radius, y, z + s1 * radius,
                    r, g, b, 0f, alpha, 0f, alpha);
            strip(out, pose, x + c0 * radius, y, z + s0 * radius, x + c0 * outer, y, z + s0 * outer,
                    x + c1 * radius, y, z + s1 * radius, x + c1 * outer, y, z + s1 * outer,
                    r, g, b, alpha, 0f, alpha, 0f);
        }
    }

    /** One quad, as two triangles with per-vertex alpha. */
    private static void strip(VertexConsumer out, Matrix4f pose,
                              float ax, float ay, float az, float bx, float by, float bz,
                              float cx, float cy, float cz, float dx, float dy, float dz,
                              float r, float g, float b,
                              float aa, float ba, float ca, float da) {
        // Corners a and b share one edge, and c and d the opposite one. The quad is split along
        // the a-d diagonal as a-b-d and a-d-c.
        vertex(out, pose, ax, ay, az, r, g, b, aa);
        vertex(out, pose, bx, by, bz, r, g, b, ba);
        vertex(out, pose, dx, dy, dz, r, g, b, da);
        vertex(out, pose, ax, ay, az, r, g, b, aa);
        vertex(out, pose, dx, dy, dz, r, g, b, da);
        vertex(out, pose, cx, cy, cz, r, g, b, ca);
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, float x, float y, float z,
                               float r, float g, float b, float a) {
        // Alpha is clamped here, so callers may pass products above 1 or below 0.
        out.m_252986_(pose, x, y, z).m_85950_(r, g, b, Math.max(0f, Math.min(1f, a))).m_5752_();
    }

    /** Blend a colour toward white so a column reads against the sky rather than vanishing into it. */
    static int lifted(int argb, float towardWhite) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // Normalise by brightness first: "whiter" should mean "more visible", not "more of the same dark".
        float max = Math.max(0.05f, Math.max(r, Math.max(g, b)));
        r = r / max + (1f - r / max) * towardWhite;
        g = g / max + (1f - g / max) * towardWhite;
        b = b / max + (1f - b / max) * towardWhite;
        // 0x402010 at 0.35 normalises to 1, 0.5, 0.25 and lifts to 255, 172, 131. Every channel
        // stays within 0..255, and the result has no alpha bits.
        return (Math.round(r * 255f) << 16) | (Math.round(g * 255f) << 8) | Math.round(b * 255f);
    }

    /** Smoothstep between two distances, clamped. */
    static float smooth(float from, float to, float v) {
        float t = Math.max(0f, Math.min(1f, (v - from) / (to - from)));
        // Between 48 and 96: a distance of 60 gives 0.156, 72 gives 0.5, and 96 or more gives 1.
        return t * t * (3f - 2f * t);
    }
}
