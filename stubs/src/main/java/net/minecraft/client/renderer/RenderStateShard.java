// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderStateShard: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

/** A named pair of setup/clear actions; the actions touch only RenderSystem's recorded state. */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void m_110185_() {
        setupState.run();
    }

    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    private static final Runnable NOTHING = () -> { };

    // Transparency
    public static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency",
            RenderSystem::disableBlend, NOTHING);
    /**
     * Only blending is toggled here; Minecraft's transparency shards also set their blend
     * functions on setup and restore the default function on clear.
     */
    public static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency",
            RenderSystem::enableBlend, RenderSystem::disableBlend);
    public static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency",
            RenderSystem::enableBlend, RenderSystem::disableBlend);
    public static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency",
            RenderSystem::enableBlend, RenderSystem::disableBlend);

    // Shaders (vanilla programs are taken from GameRenderer when the shard is set up)
    static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    public static final ShaderStateShard f_173066_ = vanilla("shard_f_173066_");
    public static final ShaderStateShard f_173068_ = vanilla("shard_f_173068_");
    public static final ShaderStateShard f_173073_ = vanilla("shard_f_173073_");
    public static final ShaderStateShard f_173104_ = vanilla("shard_f_173104_");
    public static final ShaderStateShard f_173114_ = vanilla("shard_f_173114_");

    private static ShaderStateShard vanilla(String name) {
        return new ShaderStateShard(() -> GameRenderer.builtInShader(name));
    }

    // Textures
    public static final EmptyTextureStateShard f_110145_ = new EmptyTextureStateShard();

    // Lightmap
    public static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);

    // Overlay
    public static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);

    // Cull
    public static final CullStateShard f_110158_ = new CullStateShard(true);
    public static final CullStateShard f_110110_ = new CullStateShard(false);

    // Depth test
    public static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    public static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);

    // Write mask
    public static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    public static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    public static final WriteMaskStateShard f_110116_ = new WriteMaskStateShard(false, true);

    // Layering
    public static final LayeringStateShard f_110117_ = new LayeringStateShard("no_layering", NOTHING, NOTHING);
    /**
     * Empty actions in this stub; Minecraft's polygon-offset layering enables a negative polygon
     * offset on setup and disables it on clear.
     */
    public static final LayeringStateShard f_110118_ = new LayeringStateShard("polygon_offset_layering", NOTHING, NOTHING);

    // Output
    static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target", NOTHING, NOTHING);

    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) {
            super(name, setup, clear);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> { });
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", () -> RenderSystem.setShader(() -> null), () -> { });
            this.shader = Optional.empty();
        }

        public Optional<Supplier<ShaderInstance>> shaderSupplier() {
            return shader;
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) {
            super("texture", setup, clear);
        }

        EmptyTextureStateShard() {
            super("texture", () -> { }, () -> { });
        }

        /** Host-internal: the (first) texture bound. */
        public Optional<ResourceLocation> texture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Binds only the texture; Minecraft's shard also sets the texture's blur and mipmap
            // filter through the texture manager before binding.
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> { });
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public Optional<ResourceLocation> texture() {
            return texture;
        }

        public boolean blur() {
            return blur;
        }

        public boolean mipmap() {
            return mipmap;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class MultiTextureStateShard extends EmptyTextureStateShard {
        private final List<Entry> entries;

        MultiTextureStateShard(List<Entry> entries) {
            super(() -> {
                for (int i = 0; i < entries.size(); i++) {
                    RenderSystem.setShaderTexture(i, entries.get(i).texture);
                }
            }, () -> { });
            this.entries = List.copyOf(entries);
        }

        public static Builder m_173127_() {
            return new Builder();
        }

        @Override
        public Optional<ResourceLocation> texture() {
            return entries.isEmpty() ? Optional.empty() : Optional.of(entries.get(0).texture);
        }

        record Entry(ResourceLocation texture, boolean blur, boolean mipmap) {
        }

        public static final class Builder {
            private final List<Entry> entries = new ArrayList<>();

            public Builder m_173132_(ResourceLocation texture, boolean blur, boolean mipmap) {
                entries.add(new Entry(texture, blur, mipmap));
                return this;
            }

            public MultiTextureStateShard m_173131_() {
                return new MultiTextureStateShard(entries);
            }
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean enabled) {
            // No lightmap is switched here; Minecraft's enabled shard turns the game renderer's
            // light layer on at setup and off at clear.
            super("lightmap", () -> { }, () -> { }, enabled);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean enabled) {
            // Likewise empty; Minecraft's enabled shard sets up the overlay texture's colour at
            // setup and tears it down on clear.
            super("overlay", () -> { }, () -> { }, enabled);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean enabled) {
            super("cull", () -> {
                if (!enabled) {
                    RenderSystem.disableCull();
                }
            }, () -> {
                if (!enabled) {
                    RenderSystem.enableCull();
                }
            }, enabled);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;

        public DepthTestStateShard(String functionName, int function) {
            // Always enables the depth test and never disables it; Minecraft's shard skips both
            // for the always function and disables the test on clear.
            super("depth_test", () -> {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(function);
            }, () -> RenderSystem.depthFunc(515));
            this.functionName = functionName;
        }

        @Override
        public String toString() {
            return name + "[" + functionName + "]";
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            // writeColor is kept but never applied; Minecraft's shard also masks colour writes
            // when it is false.
            super("write_mask_state", () -> {
                if (!writeDepth) {
                    RenderSystem.depthMask(false);
                }
            }, () -> {
                if (!writeDepth) {
                    RenderSystem.depthMask(true);
                }
            });
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }

        public boolean writeColor() {
            return writeColor;
        }

        public boolean writeDepth() {
            return writeDepth;
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }
}
