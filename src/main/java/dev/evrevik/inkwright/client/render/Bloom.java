package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.vfx.EffectDetail;
import dev.evrevik.inkwright.client.vfx.EffekWalk;
import dev.evrevik.inkwright.common.spell.ProbeMute;

import java.io.IOException;
import java.util.Locale;

import mod.chloeprime.aaaparticles.client.internal.RenderStateCapture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.slf4j.Logger;

/**
 * The glow behind Inkwright's lit effects. Bright light is extracted into a chain of downsampled
 * targets, blurred there and screen-blended back onto the main target.
 *
 * The Effekseer layer is extracted once per frame at the end of the level against AAA Particles' frame
 * copy; draws wrapped in {@link #BRACKET} are extracted mid-frame against a copy taken when the bracket
 * opens.
 *
 * {@code -Dinkwright.bloom=off} turns the glow off; {@code -Dinkwright.bloom.time=true} logs the GPU and
 * CPU cost of the pass every 600 frames.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class Bloom {

    private Bloom() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Any value but "off", including no property at all, leaves the glow on.
     */
    private static final boolean ON = !"off".equals(System.getProperty("inkwright.bloom"));
    private static final boolean TIME = Boolean.getBoolean("inkwright.bloom.time");

    /**
     * GL time queries for the whole pass, kept in a ring of four and read back four frames later.
     */
    private static final class Timer {
        private static final int[] QUERIES = new int[4];
        private static final boolean[] LIT = new boolean[4];
        private static int slot;
        private static long frames;
        private static long litFrames;
        private static double gpuMs;
        private static double litGpuMs;
        private static double cpuMs;
        static long brackets;

        static void begin() {
            // Queries are created on the first timed frame; a zero name in slot 0 means none exist
            // yet.
            if (QUERIES[0] == 0)
                for (int i = 0; i < QUERIES.length; i++) QUERIES[i] = GL15.glGenQueries();
            int query = QUERIES[slot];
            // A slot is only read once it has been begun, so from the fifth frame on. The result
            // is the one from four frames ago, and reading it waits if the GPU has not finished
            // that query.
            if (frames >= QUERIES.length) {
                long nanos = GL33.glGetQueryObjecti64(query, GL15.GL_QUERY_RESULT);
                gpuMs += nanos / 1.0e6;
                if (LIT[slot]) { litGpuMs += nanos / 1.0e6; litFrames++; }
            }
            GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, query);
        }

        static void end(boolean lit, long cpuNs) {
            GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
            // The lit flag is kept per slot because the slot's time is only read when the ring
            // comes round to it again.
            LIT[slot] = lit;
            slot = (slot + 1) % QUERIES.length;
            // CPU time covers afterLevel only; the brackets are not included.
            cpuMs += cpuNs / 1.0e6;
            frames++;
            if (frames % 600 == 0) {
                // The first frames' queries are never read back, so they are left out of the gpu mean.
                long read = frames - QUERIES.length;
                LOGGER.info(String.format(Locale.ROOT,
                        "BLOOM_TIME %d frames: gpu mean %.3f ms a frame, %.3f ms on the %d frames "
                                + "that glowed; cpu %.3f ms; %.2f circle brackets a frame",
                        read, gpuMs / Math.max(1, read),
                        litGpuMs / Math.max(1, litFrames), litFrames, cpuMs / frames,
                        (double) brackets / 600.0));
                // Brackets are only counted when timing is on, and the count is reset here, so the
                // logged figure is a mean over the last 600 frames.
                brackets = 0;
            }
        }
    }

    /** {@code -Dinkwright.bloom.circle=off} turns the mid-frame bracket off. */
    private static final boolean CIRCLE = !"off".equals(System.getProperty("inkwright.bloom.circle"));

    /**
     * The bright-pass knee for bracketed draws, read from {@code -Dinkwright.bloom.circleKnee} as
     * "from,to".
     */
    private static final float[] CIRCLE_KNEE =
            knee(System.getProperty("inkwright.bloom.circleKnee", "0.25,0.85"));

    /**
     * Parses "from,to". Extra parts are ignored, and a missing or non-numeric part throws, which
     * the catch turns into the default. The order of from and to is not checked. BRIGHT_FROM and
     * BRIGHT_TO are compile-time constants, so the "off" branch sees their values even though
     * CIRCLE_KNEE is initialised above their declarations.
     */
    private static float[] knee(String spec) {
        // off uses the Effekseer knee; a malformed spec falls back to the default.
        if ("off".equals(spec)) return new float[] { BRIGHT_FROM, BRIGHT_TO };
        try {
            String[] parts = spec.split(",");
            return new float[] { Float.parseFloat(parts[0]), Float.parseFloat(parts[1]) };
        } catch (RuntimeException bad) {
            return new float[] { 0.25f, 0.85f };
        }
    }

    static final float ADDED_FROM = 0.04f;
    static final float ADDED_TO = 0.3f;

    static final float BRIGHT_FROM = 0.45f;
    static final float BRIGHT_TO = 0.95f;

    /** Composite weights of the three blur levels. */
    static final float[] WEIGHTS = { 0.4f, 0.4f, 0.45f };
    static final float STRENGTH = 1.25f;

    // Shader modes.
    private static final float EXTRACT = 0.0f;
    private static final float DOWN = 1.0f;
    private static final float BLUR = 2.0f;
    private static final float COMPOSITE = 3.0f;

    private static long frame;
    private static long litFrame = -1;

    /** True from the level's AFTER_SKY stage to its end; a bracket only opens then. */
    private static boolean levelOpen;

    private static boolean warned;
    private static boolean effekBroken;

    private static final TextureTarget[] ping = new TextureTarget[3];
    private static final TextureTarget[] pong = new TextureTarget[3];
    private static TextureTarget pre;

    /** The target the open bracket copied, or null when no bracket is open. */
    private static RenderTarget bracketed;

    private static ShaderInstance plain;
    private static ShaderInstance add;
    private static ShaderInstance screen;

    /** 2 on full effect detail, 1 on reduced, 0 when the glow is off. */
    private static int level() {
        if (!ON || ProbeMute.on("bloom"))
            return 0;
        return switch (EffectDetail.level()) {
            case FULL -> 2;
            case REDUCED -> 1;
            case MINIMAL -> 0;
        };
    }

    private static boolean loaded() {
        if (plain != null && add != null && screen != null)
            return true;
        if (!warned) {
            warned = true;
            LOGGER.warn("Inkwright: the glow pass shaders did not load; effects draw without a halo (logged once)");
        }
        return false;
    }

    // - extraction ---------------------------------------------------------

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            // Advancing frame makes litFrame stale, so the frame's first extraction clears
            // ping[0].
            frame++;
            // Reset here as well, so a frame whose AFTER_LEVEL never fires cannot leave brackets
            // enabled into the next one.
            levelOpen = false;
        }
    }

    /**
     * Opens the level at AFTER_SKY; at AFTER_LEVEL extracts the Effekseer layer and composites the glow.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            levelOpen = true;
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // Cleared before the level check, so no bracket opens once the level is done, even
            // when the glow is off.
            levelOpen = false;
            if (level() <= 0)
                return;
            afterLevel();
        }
    }

    private static void afterLevel() {
        int level = level();
        if (!loaded())
            return;

        RenderTarget main = Minecraft.m_91087_().m_91385_();
        long started = TIME ? System.nanoTime() : 0;
        if (TIME) Timer.begin();

        // The Effekseer layer glows against AAA Particles' frame copy, when that matches the main target.
        if (effekPlaying()) {
            RenderTarget before = effekBefore();
            // The frame copy is sampled at the main target's texel size, so a copy of another size
            // is skipped.
            if (before != null && before.f_83915_ == main.f_83915_ && before.f_83916_ == main.f_83916_) {
                ensure(main, level);
                extract(main, before.m_83975_(), level, BRIGHT_FROM, BRIGHT_TO);
            }
        }

        // Blur and composite only on a frame that extracted something.
        if (litFrame == frame) {
            spread(main, level);
            ShaderBlend.settle();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
        // The main target is bound again after the passes, whether or not anything glowed.
        main.m_83947_(true);
        if (TIME) Timer.end(litFrame == frame, System.nanoTime() - started);
    }

    // - the mid-frame bracket (Circle) --------------------------------------

    /**
     * Setup of {@link #BRACKET}: copies the bound level target into {@code pre} so that close() can
     * extract the light the bracketed draws add.
     */
    private static void open() {
        // Cleared first so that close() does nothing when open() returns early.
        bracketed = null;
        // Only on the full level, inside the level and with no shader pack.
        if (!CIRCLE || !levelOpen || level() < 2 || ShaderPacks.isActive() || !loaded())
            return;
        RenderTarget bound = boundTarget();
        if (bound == null)
            return;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // The copy and the ping chain are sized from the main target, so a bound target of another
        // size is not bracketed.
        if (bound.f_83915_ != main.f_83915_ || bound.f_83916_ != main.f_83916_)
            return;
        ensure(main, 2);
        // Copy the bound target's colour into pre, then bind the target again for drawing.
        GlStateManager._glBindFramebuffer(36008, bound.f_83920_);
        GlStateManager._glBindFramebuffer(36009, pre.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, bound.f_83915_, bound.f_83916_,
                0, 0, pre.f_83915_, pre.f_83916_, 16384, 9728);
        // The blit left pre bound as the draw target; without this the bracketed draws would land
        // in the copy.
        GlStateManager._glBindFramebuffer(36160, bound.f_83920_);
        bracketed = bound;
        if (TIME) Timer.brackets++;
    }

    /**
     * Teardown of {@link #BRACKET}: extracts the bracketed draws' light against the copy open() took.
     */
    private static void close() {
        RenderTarget bound = bracketed;
        if (bound == null)
            return;
        // Cleared before the extraction, so a second close() without an open() does nothing.
        bracketed = null;
        extract(bound, pre.m_83975_(), 2, CIRCLE_KNEE[0], CIRCLE_KNEE[1]);
        // extract() left ping[0] bound, so the level target is bound again for the draws after the
        // bracket.
        bound.m_83947_(true);
        // Undoes the additive blend that extract() enabled.
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * The main or level target whose framebuffer is bound for drawing, or null when it is none of them.
     */
    private static RenderTarget boundTarget() {
        int id = GL11.glGetInteger(36006);
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        if (main.f_83920_ == id)
            return main;
        LevelRenderer levelRenderer = mc.f_91060_;
        for (RenderTarget candidate : new RenderTarget[] {
                levelRenderer.m_109828_(), levelRenderer.m_109829_(),
                levelRenderer.m_109830_(), levelRenderer.m_109831_(),
                levelRenderer.m_109832_() }) {
            // Targets may be null. A framebuffer other than these gives null, and the draw goes
            // ahead without a bracket.
            if (candidate != null && candidate.f_83920_ == id)
                return candidate;
        }
        return null;
    }

    private static boolean effekPlaying() {
        int hot = EffekWalk.counts()[0];
        return hot != 0;
    }

    /**
     * AAA Particles' frame copy; if the class or field is missing, the Effekseer layer stops glowing for
     * good.
     */
    private static RenderTarget effekBefore() {
        if (effekBroken)
            return null;
        try {
            return RenderStateCapture.DISTORTION_BACKGROUND;
        } catch (LinkageError changed) {
            effekBroken = true;
            LOGGER.warn("Inkwright: AAA Particles' frame copy was not found; Effekseer effects will not glow",
                    changed);
            return null;
        }
    }

    // - passes ---------------------------------------------------------------

    private static void ensure(RenderTarget main, int level) {
        // At 1920x1080, full detail makes three levels of 960x540, 480x270 and 240x135. Reduced
        // makes two, 480x270 and 240x135, and leaves ping[2] and pre as they were. Math.max keeps
        // each side at least one pixel. Switching detail resizes ping[0], which resets litFrame
        // through sized().
        int div = level >= 2 ? 2 : 4;
        int levels = level >= 2 ? 3 : 2;
        for (int k = 0; k < levels; k++) {
            int w = Math.max(1, main.f_83915_ / (div << k));
            int h = Math.max(1, main.f_83916_ / (div << k));
            ping[k] = sized(ping[k], w, h);
            pong[k] = sized(pong[k], w, h);
        }
        if (level >= 2)
            pre = sized(pre, main.f_83915_, main.f_83916_);
    }

    private static TextureTarget sized(TextureTarget t, int w, int h) {
        if (t == null) {
            t = new TextureTarget(w, h, false, Minecraft.f_91002_);
            t.m_83936_(9729);
            t.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
        } else if (t.f_83915_ != w || t.f_83916_ != h) {
            // A resize drops the accumulated light: force a clear before the next extraction.
            t.m_83941_(w, h, Minecraft.f_91002_);
            t.m_83936_(9729);
            litFrame = -1;
        }
        return t;
    }

    /**
     * Adds the bright-pass of {@code after} against {@code source} into ping[0], clearing ping[0] on the
     * frame's first extraction.
     */
    private static void extract(RenderTarget after, int source, int level, float brightFrom, float brightTo) {
        // The sizes are checked before the clear below, so a resize that reset litFrame still
        // clears the new ping[0] on this same extraction.
        ensure(Minecraft.m_91087_().m_91385_(), level);
        TextureTarget out = ping[0];
        if (litFrame != frame) {
            out.m_83954_(Minecraft.f_91002_);
            litFrame = frame;
        }

        begin();
        out.m_83947_(true);
        RenderSystem.enableBlend();
        // Additive, so several extractions in one frame, from brackets and from the Effekseer
        // layer, accumulate in ping[0].
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(() -> add);
        RenderSystem.setShaderTexture(0, after.m_83975_());
        RenderSystem.setShaderTexture(1, source);
        // Unit 2 gets the same copy as unit 1; end() unbinds both afterwards.
        RenderSystem.setShaderTexture(2, source);
        add.m_173356_("Mode").m_5985_(EXTRACT);
        add.m_173356_("Texel").m_7971_(1.0f / after.f_83915_, 1.0f / after.f_83916_);
        add.m_173356_("Params").m_5805_(ADDED_FROM, ADDED_TO, brightFrom, brightTo);
        // Full detail extracts at half strength; reduced detail extracts at full strength.
        add.m_173356_("Strength").m_5985_(level >= 2 ? 0.5f : 1.0f);
        quad();
        end();
    }

    /** Downsamples and blurs the extracted light, then screen-blends it onto the main target. */
    private static void spread(RenderTarget main, int level) {
        int levels = level >= 2 ? 3 : 2;

        begin();
        // pass() sets no blend state, so downsample and blur passes overwrite their target.
        RenderSystem.disableBlend();
        // Level k is blurred before level k+1 is downsampled from it, so each smaller level starts
        // from light that is already blurred. Every level's result ends in ping[k].
        for (int k = 0; k < levels; k++) {
            // Each level after the first is downsampled from the one above it.
            if (k > 0)
                pass(ping[k], DOWN, ping[k - 1].m_83975_(),
                        1.0f / ping[k - 1].f_83915_, 1.0f / ping[k - 1].f_83916_, 0, 0);
            // Separable blur: horizontal into pong, vertical back into ping.
            float tx = 1.0f / ping[k].f_83915_, ty = 1.0f / ping[k].f_83916_;
            pass(pong[k], BLUR, ping[k].m_83975_(), tx, ty, tx, 0);
            pass(ping[k], BLUR, pong[k].m_83975_(), tx, ty, 0, ty);
        }

        main.m_83947_(true);
        RenderSystem.enableBlend();
        // Screen blend: the result is glow * (1 - dst) + dst, so pixels that are already bright
        // gain less.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(() -> screen);
        RenderSystem.setShaderTexture(0, ping[0].m_83975_());
        RenderSystem.setShaderTexture(1, ping[1].m_83975_());
        // With two levels, the second is bound again and the third weight is split over the first two.
        RenderSystem.setShaderTexture(2, levels > 2 ? ping[2].m_83975_() : ping[1].m_83975_());
        screen.m_173356_("Mode").m_5985_(COMPOSITE);
        // Either way the weights sum to 1.25. Three levels give 0.4, 0.4 and 0.45; two give 0.4 +
        // 0.225 = 0.625, 0.625 and 0.
        screen.m_173356_("Weights").m_5805_(levels > 2 ? WEIGHTS[0] : WEIGHTS[0] + WEIGHTS[2] * 0.5f,
                levels > 2 ? WEIGHTS[1] : WEIGHTS[1] + WEIGHTS[2] * 0.5f,
                levels > 2 ? WEIGHTS[2] : 0, 0);
        // Reduced flashing lowers the strength.
        screen.m_173356_("Strength").m_5985_(Flashing.reduced() ? STRENGTH * 0.7f : STRENGTH);
        quad();
        end();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        // Restore the depth state begin() turned off.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** One downsample or blur pass from {@code source} into {@code out}. */
    private static void pass(TextureTarget out, float mode, int source, float tx, float ty, float dx, float dy) {
        out.m_83947_(true);
        RenderSystem.setShader(() -> plain);
        RenderSystem.setShaderTexture(0, source);
        plain.m_173356_("Mode").m_5985_(mode);
        plain.m_173356_("Texel").m_7971_(tx, ty);
        plain.m_173356_("Dir").m_7971_(dx, dy);
        quad();
    }

    private static void begin() {
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
    }

    private static void end() {
        RenderSystem.setShaderTexture(1, 0);
        RenderSystem.setShaderTexture(2, 0);
    }

    /**
     * A quad with corners at -1 and 1 on both axes, drawn once for each pass.
     */
    private static void quad() {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1, -1, 0).m_5752_();
        builder.m_5483_(1, -1, 0).m_5752_();
        builder.m_5483_(1, 1, 0).m_5752_();
        builder.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // On failure all three stay null and loaded() keeps the glow off.
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "bloom"),
                                DefaultVertexFormat.f_85814_),
                        shader -> plain = shader);
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "bloom_add"),
                                DefaultVertexFormat.f_85814_),
                        shader -> add = shader);
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "bloom_screen"),
                                DefaultVertexFormat.f_85814_),
                        shader -> screen = shader);
            } catch (IOException | RuntimeException failed) {
                plain = null;
                add = null;
                screen = null;
                LOGGER.error("Inkwright: the glow pass shaders failed to load; effects will draw without a halo",
                        failed);
            }
        }
    }

    /**
     * Output state that wraps draws in open() and close() so that the light they add feeds the glow.
     */
    public static final RenderStateShard.OutputStateShard BRACKET = new RenderStateShard.OutputStateShard(
            "inkwright_glow_bracket",
            Bloom::open,
            Bloom::close);
}
