package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Screen-space distortion cards.
 *
 * Effects queue textured quads during the frame with {@link #card}. After particles, the queue is
 * drawn with the distortion shader over a copy of the main colour buffer, one batch per map, and
 * then emptied. Nothing is drawn while a shader pack is active or when the shader failed to load.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class Distortion {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Card flag bit, passed to the shader in the overlay slot. */
    public static final int WRAPS = 1;

    /** Card flag bit, passed to the shader in the overlay slot. */
    public static final int SMEARS = 2;

    /**
     * Most cards queued in one frame; further cards are dropped.
     */
    static final int MOST = 256;

    /**
     * Value of the shader's Strength uniform.
     */
    static final float STRENGTH = 1.0F;

    /**
     * Value of the shader's MaxPush uniform.
     */
    static final float MAX_PUSH = 0.016F;

    private Distortion() {}

    /**
     * The distortion maps; each names its texture under textures/vfx/.
     */
    public enum Map {
        HEAT,

        RING,

        SHELL,

        PULL,

        WAVE,

        SMEAR;

        /**
         * For example, HEAT maps to textures/vfx/distort_heat.png.
         */
        public final ResourceLocation texture = new ResourceLocation(
                "inkwright",
                "textures/vfx/distort_" + name().toLowerCase(Locale.ROOT) + ".png");

        /**
         * Looks a map up by name, case-insensitively, with or without the "distort_" prefix;
         * null when none matches.
         */
        public static Map named(String pattern) {
            // The prefix test is case-sensitive, so only a lowercase "distort_" is stripped, and
            // "DISTORT_HEAT" gives null.
            String s = pattern.startsWith("distort_") ? pattern.substring("distort_".length()) : pattern;
            for (Map m : values()) {
                if (m.name().equalsIgnoreCase(s)) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * A queued card: its map, four corners already transformed by the pose (x, y, z each), its
     * texture coordinates and the parameters handed to the shader.
     *
     * @param tiles    1..16
     * @param scroll   fractional phase, 0..1
     * @param push     0..1, relative to a push of 0.25
     * @param fade     at most 1
     * @param flags    WRAPS and/or SMEARS
     * @param aspect16 width over height in sixteenths, 1..32767
     */
    public record Card(Map map, float[] corners, float u0, float u1, float v0, float v1, int tiles, float scroll, float push, float fade, int flags,
            int aspect16) {
    }

    private static final List<Card> QUEUE = new ArrayList<>();
    /** Frame time in seconds, set by frame(). */
    private static double seconds;

    // Whether the missing-shader warning has already been logged.
    private static boolean warned;

    /**
     * Sets the frame time from a tick count, at twenty ticks a second.
     */
    public static void frame(double ticks) {
        // For example, 30 ticks is 1.5 seconds.
        seconds = ticks / 20.0;
    }

    /**
     * The fractional scroll phase at the current frame time for a rate in cycles per second.
     */
    public static float scroll(double perSecond) {
        // For example, 2.5 seconds at 0.5 cycles per second is 1.25, which gives 0.25. The floor
        // keeps negative rates in 0..1 as well.
        double s = seconds * perSecond;
        return (float) (s - Math.floor(s));
    }

    /**
     * A read-only view of the cards queued so far this frame.
     */
    public static List<Card> queued() {
        return Collections.unmodifiableList(QUEUE);
    }

    public static void forget() {
        QUEUE.clear();
    }

    /**
     * Queues a card with the given corners, transformed by the pose. A card that is faded out,
     * pushes nothing, or would overflow the queue is dropped.
     *
     * @param tiles  clamped to 1..16
     * @param scroll only its fractional part is kept
     * @param push   taken relative to 0.25 and capped at 1
     * @param fade   capped at 1
     * @param flags  WRAPS and/or SMEARS
     * @param aspect width over height, stored in sixteenths
     */
    public static void card(PoseStack pose, Map map, Vec3 bl, Vec3 tl, Vec3 tr, Vec3 br, float u0, float u1, float v0, float v1, int tiles, float scroll,
            float push, float fade, int flags, float aspect
    ) {
        // A card with fade of 0.003 or less, or push of 0 or less, is dropped, and so is every
        // card after the 256th in a frame.
        if (fade <= 0.003F || push <= 0.0F || QUEUE.size() >= MOST) {
            return;
        }
        // Corners are transformed now, with the pose as it stands at the call, so later pose
        // changes do not move a queued card.
        Matrix4f pose4 = pose.m_85850_().m_252922_();
        float[] corners = new float[3 * 4];
        // This order (bl, tl, tr, br) must match the uv order in write(): bl takes (u0, v0), tl
        // (u0, v1), tr (u1, v1), br (u1, v0).
        put(pose4, bl, corners, 0);
        put(pose4, tl, corners,3);
        put(pose4, tr, corners,6);
        put(pose4, br, corners,3 * 3);
        // For example, aspect 1.5 is stored as 24, and 0 or less as 1.
        int sized = Math.max(1, Math.min(32767, Math.round(aspect * 16.0F)));
        // For example, push 0.1 becomes 0.4 and push 0.5 becomes 1, while scroll -0.25 becomes
        // 0.75.
        QUEUE.add(new Card(map, corners, u0, u1, v0, v1, Math.max(1, Math.min(16, tiles)),
                scroll - (float) Math.floor(scroll), Math.min(1.0F, push / 0.25F),
                Math.min(1.0F, fade), flags, sized));
    }

    private static void put(Matrix4f pose, Vec3 v, float[] out, int at) {
        Vector3f p = pose.transformPosition((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_, new Vector3f());
        out[at] = p.x;
        out[at + 1] = p.y;
        out[at + 2] = p.z;
    }

    // The frame's cards are drawn once, after particles.
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // At any other stage the queue is kept. Only this stage draws and empties it.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || QUEUE.isEmpty()) {
            return;
        }
        try {
            flush();
        } finally {
            // The queue is emptied even when drawing failed.
            QUEUE.clear();
        }
    }

    private static void flush() {
        // No distortion while a shader pack is active.
        if (ShaderPacks.isActive()) {
            return;
        }
        ShaderInstance shader = InkwrightShaders.distort();
        if (shader == null) {
            // Warned once per run, so a missing shader does not flood the log every frame.
            if (!warned) {
                warned = true;
                LOGGER.warn("Inkwright: the distortion shader did not load; heat and shock cards draw nothing (logged once)");
            }
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        // The shader samples a copy of the frame, not the target it draws into.
        FrameCopy.colour(main);
        main.m_83947_(false);

        // The uniforms are set before any batch is drawn.
        shader.m_173356_("Strength").m_5985_(STRENGTH);
        shader.m_173356_("MaxPush").m_5985_(MAX_PUSH);

        // One batch per map, ended as soon as its cards are written.
        MultiBufferSource.BufferSource bs = mc.m_91269_().m_110104_();
        // Batches draw in enum order, not queue order, while cards within one map keep their queue
        // order.
        for (Map m : Map.values()) {
            RenderType rt = InkwrightRenderTypes.distort(m.texture);
            VertexConsumer vc = null;
            for (Card c : QUEUE) {
                if (c.map() != m) {
                    continue;
                }
                if (vc == null) {
                    // A buffer is opened only for maps that have at least one card.
                    vc = bs.m_6299_(rt);
                }
                write(vc, c);
            }
            if (vc != null) {
                bs.m_109912_(rt);
            }
        }

        // Under shader transparency, bind the level renderer's target back for writing.
        if (Minecraft.m_91085_()) {
            RenderTarget tt = mc.f_91060_.m_109830_();
            if (tt != null) {
                tt.m_83947_(false);
            }
        }
    }

    private static void write(VertexConsumer vc, Card c) {
        // Tile count 1..16 packed into 0..1.
        float tiles = (c.tiles() - 1) / 15.0F;
        float[] cs = c.corners();
        float[][] uv = {
                {c.u0(), c.v0()},
                {c.u0(), c.v1()},
                {c.u1(), c.v1()},
                {c.u1(), c.v0()}
        };
        for (int i = 0; i < 4; i++) {
            // The colour slot carries tiles, scroll, push and fade, not a colour.
            vc.m_5483_(cs[i * 3], cs[i * 3 + 1], cs[i * 3 + 2])
                    .m_85950_(tiles, c.scroll(), c.push(), c.fade())
                    .m_7421_(uv[i][0], uv[i][1])
                    // The overlay slot carries the flags and the aspect.
                    .m_7120_(c.flags(), c.aspect16())
                    .m_5752_();
        }
    }

    /**
     * The texture holding this frame's colour copy.
     */
    static int copyTexture() {
        return FrameCopy.colourTexture();
    }
}
