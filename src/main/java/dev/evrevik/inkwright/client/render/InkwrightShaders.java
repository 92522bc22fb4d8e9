package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Inkwright's own shaders, registered on the mod bus and handed out to the renderers that draw with them.
 * <p>
 * The optional shaders are loaded inside their own try blocks; a failed load is logged and leaves the shader null,
 * and the getters either return null or fall back to a vanilla shader.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class InkwrightShaders {

    /**
     * Set only by the callbacks passed to registerShader; null until one runs, and cleared again
     * by a failed optional load.
     */
    private static ShaderInstance circle;
    private static ShaderInstance glow;
    private static ShaderInstance decal;
    private static ShaderInstance serpentSkin;
    private static ShaderInstance outline;
    private static ShaderInstance overlay;
    /** The see-through overlay pair; both are set or both are null. */
    private static ShaderInstance through;
    private static ShaderInstance throughDark;
    /** The soft particle pair; both are set or both are null. */
    private static ShaderInstance soft;
    private static ShaderInstance softCover;
    /** The screen pass and the distortion pass; null when their load failed. */
    private static ShaderInstance screen;
    private static ShaderInstance distort;
    private static ShaderInstance ghost;
    /** The covering particle shader, withheld under a shaderpack by {@link #moteCover}. */
    private static ShaderInstance moteCover;
    private static ShaderInstance bodyShell;
    private static ShaderInstance groundDecal;

    private InkwrightShaders() {
        // Static holder; the shaders arrive through RegisterShadersEvent.
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // These seven loads sit outside any try. An IOException from one leaves register through
        // its throws clause, and none of the optional loads below are attempted.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "circle"),
                DefaultVertexFormat.f_85820_), shader -> circle = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "glow"),
                DefaultVertexFormat.f_85820_), shader -> glow = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "decal"),
                DefaultVertexFormat.f_85820_), shader -> decal = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("inkwright", "serpent_skin"), DefaultVertexFormat.f_85812_),
                shader -> serpentSkin = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "ghost"),
                DefaultVertexFormat.f_85812_), shader -> ghost = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "outline"),
                DefaultVertexFormat.f_85812_), shader -> outline = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "overlay"),
                DefaultVertexFormat.f_85812_), shader -> overlay = shader);

        // The optional shaders below are loaded apart, so a failure only disables their own effect.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "distort"),
                    DefaultVertexFormat.f_85820_), shader -> distort = shader);
        } catch (IOException | RuntimeException failure) {
            // Cleared so that a failure keeps no instance from an earlier load; distort() then
            // returns null.
            distort = null;
            org.slf4j.LoggerFactory.getLogger(InkwrightShaders.class).error(
                    "Inkwright: the distortion shader failed to load; heat and shock will not bend the air", failure);
        }
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "screen"),
                    DefaultVertexFormat.f_85814_), shader -> screen = shader);
        } catch (IOException | RuntimeException failure) {
            // Cleared on failure; screen() hands this null on unchanged.
            screen = null;
            org.slf4j.LoggerFactory.getLogger(InkwrightShaders.class).error(
                    "Inkwright: the screen pass shader failed to load; no figure will grade the view", failure);
        }
        // One pair, loaded together and dropped together.
        try {
            ShaderInstance throughShader = new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("inkwright", "through"), DefaultVertexFormat.f_85818_);
            ShaderInstance throughDarkShader = new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("inkwright", "through_dark"), DefaultVertexFormat.f_85818_);
            event.registerShader(throughShader, shader -> through = shader);
            event.registerShader(throughDarkShader, shader -> throughDark = shader);
        } catch (IOException | RuntimeException failure) {
            // Both legs are cleared even when only the second failed, so throughReady() alone
            // tells callers whether the pair can be used.
            through = null;
            throughDark = null;
            org.slf4j.LoggerFactory.getLogger(InkwrightShaders.class).error(
                    "Inkwright: the see-through overlay shader failed to load; underground results will not be seen through the ground", failure);
        }
        // One pair again, loaded together and dropped together.
        try {
            ShaderInstance softShader = new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("inkwright", "soft"), DefaultVertexFormat.f_85820_);
            ShaderInstance softCoverShader = new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("inkwright", "softcover"), DefaultVertexFormat.f_85820_);
            event.registerShader(softShader, shader -> soft = shader);
            event.registerShader(softCoverShader, shader -> softCover = shader);
        } catch (IOException | RuntimeException failure) {
            // Both legs are cleared together for the same reason as the through pair, which keeps
            // softReady() the single test.
            soft = null;
            softCover = null;
            org.slf4j.LoggerFactory.getLogger(InkwrightShaders.class).error(
                    "Inkwright: the soft particle shaders failed to load; fog, smoke and haze will cut against terrain as they did", failure);
        }
    }

    /** The through shader, or null if the overlay failed to load. */
    @Nullable
    public static ShaderInstance through() {
        return through;
    }

    /** The dark leg of the same pair, or null if the overlay failed to load. */
    @Nullable
    public static ShaderInstance throughDark() {
        return throughDark;
    }

    /**
     * True only when both legs are loaded; check this before using either getter.
     */
    public static boolean throughReady() {
        return through != null && throughDark != null;
    }

    @Nullable
    public static ShaderInstance soft() {
        return soft;
    }

    @Nullable
    public static ShaderInstance softCover() {
        return softCover;
    }

    public static boolean softReady() {
        return soft != null && softCover != null;
    }

    public static ShaderInstance screen() {
        return screen;
    }

    public static ShaderInstance distort() {
        return distort;
    }

    /** The ghost shader, falling back to vanilla's shader when it failed to load. */
    public static ShaderInstance ghost() {
        // This falls back only on a failed load; unlike serpentSkin, there is no shaderpack gate
        // here.
        return ghost != null ? ghost : GameRenderer.m_172679_();
    }

    @Nullable
    public static ShaderInstance outline() {
        return outline;
    }

    @Nullable
    public static ShaderInstance overlay() {
        return overlay;
    }

    /**
     * Both outline and overlay must be loaded before either is used.
     */
    public static boolean onBodyReady() {
        return outline != null && overlay != null;
    }

    /** The serpent skin shader; vanilla's shader under a shaderpack or when it failed to load. */
    public static ShaderInstance serpentSkin() {
        // Under an active shaderpack, vanilla's shader is returned even when ours loaded. The
        // check runs on every call, so the loaded instance is used again once the pack is off.
        if (ShaderPacks.isActive()) return GameRenderer.m_172661_();
        return serpentSkin != null ? serpentSkin : GameRenderer.m_172661_();
    }

    /** The decal shader, with the same shaderpack gate and fallback. */
    public static ShaderInstance decal() {
        if (ShaderPacks.isActive()) return GameRenderer.m_172749_();
        return decal != null ? decal : GameRenderer.m_172749_();
    }

    /**
     * Under a shaderpack this returns a different vanilla shader from the one used when glow
     * failed to load.
     */
    public static ShaderInstance glow() {
        if (ShaderPacks.isActive()) return GameRenderer.m_172700_();
        return glow != null ? glow : GameRenderer.m_172749_();
    }

    /**
     * Same gate and fallback as decal, to the same vanilla shader.
     */
    public static ShaderInstance circle() {
        if (ShaderPacks.isActive()) return GameRenderer.m_172749_();
        return circle != null ? circle : GameRenderer.m_172749_();
    }

    /** The covering particle shader. A failed load leaves it null and is logged rather than thrown. */
    @SubscribeEvent
    public static void registerMoteCover(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "mote_cover"),
                    DefaultVertexFormat.f_85813_), shader -> moteCover = shader);
        } catch (IOException | RuntimeException failure) {
            moteCover = null;
            org.slf4j.LoggerFactory.getLogger(InkwrightShaders.class).error(
                    "Inkwright: the covering particle shader failed to load; ash, ink and haze draw on vanilla's particle shader", failure);
        }
    }

    /** Null under a shaderpack or when the shader failed to load. */
    @Nullable
    public static ShaderInstance moteCover() {
        // Checked on every call, so turning a shaderpack on or off switches the result without a
        // reload.
        return ShaderPacks.isActive() ? null : moteCover;
    }

    /** The body shell and the ground decal. Both failure paths are logged rather than thrown and leave the shader null. */
    @SubscribeEvent
    public static void registerShellsAndDecals(RegisterShadersEvent event) {
        // Each shader has its own try, so a failed body shell still lets the ground decal load.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "bodyshell"),
                    DefaultVertexFormat.f_85812_), shader -> bodyShell = shader);
        } catch (IOException | RuntimeException failure) {
            bodyShell = null;
            org.slf4j.LoggerFactory.getLogger(InkwrightShaders.class).error(
                    "Inkwright: the body shell shader failed to load; no body will be shelled", failure);
        }
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("inkwright", "ground_decal"),
                    DefaultVertexFormat.f_85818_), shader -> groundDecal = shader);
        } catch (IOException | RuntimeException failure) {
            groundDecal = null;
            org.slf4j.LoggerFactory.getLogger(InkwrightShaders.class).error(
                    "Inkwright: the ground decal shader failed to load; nothing will be laid on the ground", failure);
        }
    }

    @Nullable
    public static ShaderInstance bodyShell() {
        return bodyShell;
    }

    @Nullable
    public static ShaderInstance groundDecal() {
        return groundDecal;
    }
}
