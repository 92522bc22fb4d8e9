// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** A named draw state (format, mode, shards). Nothing is drawn; buffers from MultiBufferSource discard vertices. */
public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /** Host-internal. */
    public VertexFormat format() {
        return format;
    }

    /** Host-internal. */
    public VertexFormat.Mode mode() {
        return mode;
    }

    /** Host-internal. */
    public int bufferSize() {
        return bufferSize;
    }

    /** Host-internal. */
    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    /** Host-internal. */
    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    // Vanilla types the mod asks for, one per texture where they take one.
    private static final Map<String, RenderType> VANILLA = new ConcurrentHashMap<>();

    /**
     * Every type built here gets one shader shard, the given texture and builder defaults, with
     * buffer size 256 and no crumbling or sorting; Minecraft's own types each set their own
     * shader, transparency, lightmap, overlay and buffer size.
     */
    private static RenderType vanilla(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        return VANILLA.computeIfAbsent(key, k -> {
            CompositeState.CompositeStateBuilder b = CompositeState.m_110628_().m_173292_(f_173073_);
            if (texture != null) {
                b.m_173290_(new TextureStateShard(texture, false, false));
            }
            return m_173215_(k, format, mode, 256, false, false, b.m_110691_(false));
        });
    }

    /** Entity, translucent, by texture. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return vanilla("entity_translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    /** Entity, cutout, by texture. */
    public static RenderType m_110473_(ResourceLocation texture) {
        return vanilla("entity_cutout", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    /** Emissive entity, by texture. */
    public static RenderType m_110488_(ResourceLocation texture) {
        return vanilla("eyes", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    /** Translucent emissive entity, by texture. */
    public static RenderType m_234338_(ResourceLocation texture) {
        return vanilla("entity_translucent_emissive", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    /** Scrolling energy swirl, by texture and offsets. */
    public static RenderType m_110436_(ResourceLocation texture, float u, float v) {
        // The offsets only change the cache key here; Minecraft's energy swirl scrolls its texture
        // by them.
        return vanilla("energy_swirl[" + u + "," + v + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    /** Lines. */
    public static RenderType m_110502_() {
        return vanilla("lines", DefaultVertexFormat.f_85812_, VertexFormat.Mode.LINES, null);
    }

    /** Cutout block layer. */
    public static RenderType m_110466_() {
        return vanilla("cutout", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, null);
    }

    /** Host-internal: the solid block layer. */
    static RenderType solid() {
        return vanilla("solid", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, null);
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::m_110185_),
                    () -> state.states.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final DepthTestStateShard depthTestState;
        final CullStateShard cullState;
        final LightmapStateShard lightmapState;
        final OverlayStateShard overlayState;
        final LayeringStateShard layeringState;
        final OutputStateShard outputState;
        final WriteMaskStateShard writeMaskState;
        final boolean outline;
        final List<RenderStateShard> states;

        CompositeState(CompositeStateBuilder b, boolean outline) {
            this.textureState = b.texture;
            this.shaderState = b.shader;
            this.transparencyState = b.transparency;
            this.depthTestState = b.depthTest;
            this.cullState = b.cull;
            this.lightmapState = b.lightmap;
            this.overlayState = b.overlay;
            this.layeringState = b.layering;
            this.outputState = b.output;
            this.writeMaskState = b.writeMask;
            this.outline = outline;
            // Ten shards only; Minecraft's state also holds texturing and line-width shards.
            this.states = List.of(textureState, shaderState, transparencyState, depthTestState, cullState, lightmapState, overlayState,
                    layeringState, outputState, writeMaskState);
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public boolean outline() {
            return outline;
        }

        @Override
        public String toString() {
            return "CompositeState" + states + (outline ? "+outline" : "");
        }

        public static final class CompositeStateBuilder {
            private EmptyTextureStateShard texture = f_110145_;
            private ShaderStateShard shader = NO_SHADER;
            private TransparencyStateShard transparency = f_110134_;
            private DepthTestStateShard depthTest = f_110113_;
            private CullStateShard cull = f_110158_;
            private LightmapStateShard lightmap = NO_LIGHTMAP;
            private OverlayStateShard overlay = NO_OVERLAY;
            private LayeringStateShard layering = f_110117_;
            private OutputStateShard output = MAIN_TARGET;
            private WriteMaskStateShard writeMask = f_110114_;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard texture) {
                this.texture = texture;
                return this;
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard shader) {
                this.shader = shader;
                return this;
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard transparency) {
                this.transparency = transparency;
                return this;
            }

            public CompositeStateBuilder m_110663_(DepthTestStateShard depthTest) {
                this.depthTest = depthTest;
                return this;
            }

            public CompositeStateBuilder m_110661_(CullStateShard cull) {
                this.cull = cull;
                return this;
            }

            public CompositeStateBuilder m_110671_(LightmapStateShard lightmap) {
                this.lightmap = lightmap;
                return this;
            }

            public CompositeStateBuilder m_110677_(OverlayStateShard overlay) {
                this.overlay = overlay;
                return this;
            }

            public CompositeStateBuilder m_110669_(LayeringStateShard layering) {
                this.layering = layering;
                return this;
            }

            public CompositeStateBuilder m_110675_(OutputStateShard output) {
                this.output = output;
                return this;
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard writeMask) {
                this.writeMask = writeMask;
                return this;
            }

            /**
             * Keeps the flag as a plain boolean; Minecraft's maps true to its affects-outline
             * property and false to none.
             */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
