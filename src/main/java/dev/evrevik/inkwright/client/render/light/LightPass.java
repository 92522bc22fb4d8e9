package dev.evrevik.inkwright.client.render.light;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.render.FrameCopy;
import dev.evrevik.inkwright.client.render.ShaderPacks;
import dev.evrevik.inkwright.common.spell.ProbeMute;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Turns the lights gathered in {@link SpellLights} into illuminated pixels.
 *
 * <p>After the block entities are drawn, this runs a full-screen pass: the
 * screen's colour and depth are copied into textures, the lights are uploaded
 * into a small float texture, and the fragment shader unprojects each pixel
 * with the inverse view-projection and lights it. The pass is skipped while a
 * shader pack ({@link ShaderPacks}) is active or when the light shader did not
 * load.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class LightPass {
    private static final Logger LOGGER = LogUtils.getLogger();

    private LightPass() {
    }

    /** Most lights drawn in one pass. */
    static final int MOST = 32;

    /** Created on the first upload and kept. */
    private static int dataTexture;
    /** Two texels per light, one row, RGBA32F: position and radius, then colour and ambient. */
    private static FloatBuffer data;

    private static boolean warned; // The shader failed to load: say so once.
    private static int lastDrawn; // Lights drawn in the latest frame; zero when none were.
    private static long frames; // Frames the spell lighting ran.
    private static long litFrames; // Of those, the ones with a light to draw.
    private static long lightSum; // Lights drawn, summed over the lit frames.

    /**
     * Lights the world from the gathered spells, once per world frame after the
     * block entities are drawn.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || !EffekLights.ON) return;
        // This counts every frame at this stage while lighting is on, skipped ones included. The
        // mean in summary divides only by litFrames: for example, 600 lights over 150 lit frames
        // gives 4.0.
        frames++;
        // Cleared before any early return, so a skipped frame reports zero rather than the
        // previous count.
        lastDrawn = 0;
        long t0 = System.nanoTime();
        if (ShaderPacks.isActive() || ProbeMute.on("light")) return;
        // Never more than the data texture holds, however high SpellLights allows.
        int cap = Math.min(MOST, SpellLights.cap());
        if (cap <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Camera camera = e.getCamera();
        Vec3 cam = camera.m_90583_();
        List<SpellLights.Light> lights = SpellLights.gather(mc, cam, e.getFrustum(), e.getPartialTick(), cap);
        if (lights.isEmpty()) return;
        ShaderInstance shader = Shader.instance;
        if (shader == null) {
            if (!warned) {
                warned = true;
                LOGGER.warn("Inkwright: the world light shader did not load; spells light only themselves (logged once)");
            }
            return;
        }
        boolean timing = TIMED && beginTimer();
        draw(mc, e, camera, shader, lights);
        // An end is only issued when beginTimer opened a query; an end without a begin is a GL
        // error.
        if (timing) GL15.glEndQuery(GL33.GL_TIME_ELAPSED); // The copy, the upload and the draw call, and nothing after it.
        lastDrawn = lights.size();
        litFrames++;
        lightSum += lights.size();
        // The start time is taken before gathering, so CPU time includes the gather. Only lit
        // frames add to it, matching the per-lit-frame mean.
        cpuNanos += System.nanoTime() - t0;
        if (TIMED && litFrames % 600 == 0) LOGGER.info("Inkwright lights: {}", summary());
        // 97 and 600 share no factor, so the two logs coincide only every 58200 lit frames.
        if (TIMED && litFrames % 97 == 0) {
            StringBuilder what = new StringBuilder();
            for (int k = 0; k < Math.min(4, lights.size()); k++) {
                SpellLights.Light z = lights.get(k);
                what.append(String.format(Locale.ROOT,
                    " [%.1f %.1f %.1f r%.1f i%.2f amb%.2f rgb %.2f %.2f %.2f]",
                    z.x(), z.y(), z.z(), z.radius(), z.intensity(), z.ambient(), z.colour()[0], z.colour()[1], z.colour()[2]));
            }
            LOGGER.info("Inkwright lights now:{}", what);
        }
    }

    // Timing of the pass, on only when the inkwright.vfxprobe system property is true.
    private static final boolean TIMED = Boolean.getBoolean("inkwright.vfxprobe");
    /**
     * Three queries rotate, so a slot's result is read two timed frames after it was issued. That
     * gives the GPU time to finish without the CPU waiting on it.
     */
    private static final int[] QUERIES = new int[3]; // Three in flight, so a slot's result is asked for only when it comes round again.
    private static final boolean[] PENDING = new boolean[3];
    private static int query;
    private static long gpuNanos;
    private static long gpuFrames;
    private static long cpuNanos;

    /**
     * Opens a GL_TIME_ELAPSED query around the rest of this frame's spell lights.
     * A slot's earlier result is read when the slot comes round again, by which
     * time the driver usually has it; if it is still not available, this frame
     * goes untimed rather than blocking on it.
     *
     * @return true when a query is open and the caller owes an {@code glEndQuery}.
     */
    private static boolean beginTimer() {
        // A zero first name means the queries were never generated, so all three are made on the
        // first timed frame.
        if (QUERIES[0] == 0) for (int i = 0; i < QUERIES.length; i++) QUERIES[i] = GL15.glGenQueries();
        int slot = query++ % QUERIES.length;
        if (PENDING[slot]) {
            // If the result is not ready, no query opens this frame and the slot stays pending, so
            // it is checked again the next time it comes round. The counter has already moved on,
            // so the next frame tries the next slot.
            if (GL15.glGetQueryObjecti(QUERIES[slot], GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE) return false;
            gpuNanos += GL33.glGetQueryObjecti64(QUERIES[slot], GL15.GL_QUERY_RESULT);
            gpuFrames++;
            PENDING[slot] = false;
        }
        GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, QUERIES[slot]);
        PENDING[slot] = true;
        return true;
    }

    /** Forgets every light when leaving a world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        SpellLights.forget();
    }

    /** The summary line, fetched with the counters cleared. */
    public static String takeSummary() {
        String s = summary();
        frames = 0; litFrames = 0; lightSum = 0;
        cpuNanos = 0; gpuNanos = 0; gpuFrames = 0;
        return s;
    }

    /** How many lights drew in the latest frame. */
    public static int lastDrawn() {
        return lastDrawn;
    }

    /** What the counters say. */
    public static String summary() {
        // Each mean guards against dividing by zero. The GPU mean uses timed frames only, which
        // can be fewer than lit frames.
        return String.format(Locale.ROOT,
            "frames %d, lit %d, mean lights %.1f, plays watched %s (%d live), cpu %.3f ms and gpu %.3f ms a lit frame (%d timed)",
            frames, litFrames, litFrames == 0 ? 0.0 : (double) lightSum / litFrames,
            EffekLights.watching(), EffekLights.count(),
            litFrames == 0 ? 0.0 : cpuNanos / 1e6 / litFrames,
            gpuFrames == 0 ? 0.0 : gpuNanos / 1e6 / gpuFrames, gpuFrames);
    }

    /**
     * Copies the screen, uploads the lights and draws a full-screen quad with the
     * light shader into the main target. The texture on slot 2 and the previous
     * framebuffer are restored afterwards.
     */
    private static void draw(Minecraft mc, RenderLevelStageEvent e, Camera camera,
                             ShaderInstance shader, List<SpellLights.Light> lights) {
        RenderTarget target = mc.m_91385_();
        // Binding the target changes the draw framebuffer, so the earlier binding is restored at
        // the end.
        int output = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING); // Returned to below.
        // Both copies are taken before the target is bound and drawn into, so the shader reads the
        // scene without its own output.
        FrameCopy.depth(target);
        FrameCopy.colour(target);
        upload(lights);

        target.m_83947_(false);
        // The view part is rotation only, so unprojected points come out relative to the camera,
        // not in world space.
        Matrix4f invViewProj = new Matrix4f(e.getProjectionMatrix())
            .mul(new Matrix4f().rotationX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0F)))
            .invert(new Matrix4f());

        // With no depth test and no depth write, the quad reaches every pixel and leaves the depth
        // buffer unchanged.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // With blending off, the quad replaces every pixel. The shader therefore has to produce
        // the whole lit colour from the copied colour.
        RenderSystem.disableBlend();
        // The light data borrows slot 2, so whatever texture was there is put back after the draw.
        int vanillaLightTex = RenderSystem.getShaderTexture(2); // Restored after the draw.

        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, FrameCopy.colourTexture());
        RenderSystem.setShaderTexture(1, FrameCopy.depthTexture());
        RenderSystem.setShaderTexture(2, dataTexture);
        shader.m_173356_("InvViewProj").m_5679_(invViewProj);
        shader.m_173356_("ScreenSize").m_7971_((float) target.f_83915_, (float) target.f_83916_);
        shader.m_173356_("LightCount").m_5985_(lights.size());

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // Clip-space corners from -1 to 1, so the quad covers the whole viewport.
        buffer.m_5483_(-1, -1, 0).m_5752_();
        buffer.m_5483_(1, -1, 0).m_5752_();
        buffer.m_5483_(1, 1, 0).m_5752_();
        buffer.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.setShaderTexture(2, vanillaLightTex);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, output);
    }

    /** Same texture, same pointer, every frame after the first: only the texels change. */
    private static void upload(List<SpellLights.Light> lights) {
        if (dataTexture == 0) {
            dataTexture = TextureUtil.generateTextureId();
            GlStateManager._bindTexture(dataTexture);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // The texture is MOST * 2 = 64 texels wide and 1 tall, at four floats a texel. That is
            // 256 floats, the same as the buffer below.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, MOST * 2, 1, 0,
                GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
            data = MemoryUtil.memAllocFloat(MOST * 8);
        }

        // Colour pre-scaled by the intensity.
        data.clear();
        // Every slot is written, so the buffer always holds exactly the 256 floats the sub-image
        // upload reads.
        for (int i = 0; i < MOST; i++) {
            if (i < lights.size()) {
                SpellLights.Light z = lights.get(i);
                // For example, red 0.5 at intensity 2 is stored as 1.0.
                float k = z.intensity;
                data.put((float) z.x).put((float) z.y).put((float) z.z).put(z.radius);
                data.put(z.r * k).put(z.g * k).put(z.b * k).put(z.ambient);
            } else { // A zero radius reaches no pixel.
                data.put(0).put(0).put(0).put(0);
                data.put(0).put(0).put(0).put(1);
            }
        }
        data.flip();

        GlStateManager._bindTexture(dataTexture);
        // Unpack state left by other code would shift or misread the rows, so it is reset to
        // tightly packed floats.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, MOST * 2, 1, GL11.GL_RGBA, GL11.GL_FLOAT, data);
        GlStateManager._bindTexture(0);
    }

    /** Registers the world light shader. */
    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shader {
        static ShaderInstance instance;

        private Shader() {
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent e) {
            try {
                e.registerShader(new ShaderInstance(
                        e.getResourceProvider(), new ResourceLocation("inkwright", "world_light"),
                        DefaultVertexFormat.f_85814_),
                    loaded -> instance = loaded);
            } catch (IOException | RuntimeException ex) {
                // Left null, so onStage warns once and skips the pass.
                instance = null;
                LOGGER.error("Inkwright: the world light shader failed to load; spells light only themselves", ex);
            }
        }
    }
}
