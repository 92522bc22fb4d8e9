/*
 * Builds Inkwright's custom render types and hands them out through static accessors. Each
 * accessor that takes a texture applies one of the private Function fields, which assembles a
 * composite state from a shader shard, a texture shard and several vanilla state shards around
 * that texture. The body accessors return single prebuilt instances instead. additiveEntity,
 * ghost, ghostDepth, bodyOutline and bodyShell check ShaderPacks.isActive() on every call and
 * return a *_PACK variant built on vanilla shaders when it is true. The distort, through and soft
 * texture helpers bind copies held by Distortion and FrameCopy when the type's state is set up, so
 * they read whatever copy those classes hold at draw time.
 */
package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.evrevik.inkwright.client.vfx.CircleMips;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Inkwright's own {@link RenderType}s. The class is never instantiated; it extends
 * {@link RenderType} only to reach the protected render state shards.
 */
public final class InkwrightRenderTypes extends RenderType {

    /**
     * Takes a method reference, so InkwrightShaders.circle() is called each time the shard sets up
     * rather than once when this class loads. The same pattern holds for every ShaderStateShard
     * below.
     */
    private static final RenderStateShard.ShaderStateShard CIRCLE_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::circle);
    /** {@code -Dinkwright.circle.offset=off} draws the circle layers without the layering offset. */
    public static final boolean CIRCLE_OFFSET = !"off".equals(System.getProperty("inkwright.circle.offset"));

    /**
     * The texture argument is captured by the lambda and used as the key of the texture shard. Of
     * all types here, only this one attaches Bloom.BRACKET. Its m_110669_ argument follows
     * CIRCLE_OFFSET, which is read once at class load. An unset property gives null,
     * "off".equals(null) is false, and so f_110118_ is used. -Dinkwright.circle.offset=OFF also
     * keeps f_110118_, because equals is case-sensitive. Only the exact value off selects
     * f_110117_.
     */
    private static final Function<ResourceLocation, RenderType> CIRCLE = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_circle",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(CIRCLE_SHADER)
                    /* blur = true, mipmapping follows CircleMips.ON */
                    .m_173290_(new TextureStateShard(tex, true, CircleMips.ON))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110671_(f_110152_)
                    .m_110669_(CIRCLE_OFFSET ? f_110118_ : f_110117_)
                    .m_110675_(Bloom.BRACKET)
                    .m_110691_(false)));

    /**
     * Exists only because a subclass must call a RenderType constructor. It forwards its arguments
     * and then throws, so no instance can ever be completed, not even reflectively, and all use
     * goes through the static members.
     */
    private InkwrightRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        throw new UnsupportedOperationException("marker class, not constructible");
    }

    /**
     * GLOW_SHADER backs GLOW and MODEL_ADDITIVE. DECAL_SHADER backs DECAL, SOLID, MODEL and DARK.
     */
    private static final RenderStateShard.ShaderStateShard GLOW_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::glow);
    private static final RenderStateShard.ShaderStateShard DECAL_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::decal);

    /**
     * Registered under the name inkwright_trail and reached only through trail(). It matches
     * MODEL_ADDITIVE except for the texture flags (true, false here) and the transparency shard
     * (f_110136_ here).
     */
    private static final Function<ResourceLocation, RenderType> GLOW = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_trail",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(GLOW_SHADER)
                    .m_173290_(new TextureStateShard(tex, true, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110671_(f_110152_)
                    .m_110691_(false)));
    /**
     * Its composite state is identical to AURA's and ADDITIVE_ENTITY_PACK's; only the name
     * differs. Changing one of them therefore does not change the others.
     */
    private static final Function<ResourceLocation, RenderType> SHARDS = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_shards",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new TextureStateShard(tex, true, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)));

    /**
     * Differs from ADDITIVE_ENTITY_PACK by using the vanilla shader f_173066_ and by adding the
     * m_110671_ and m_110677_ shards. additiveEntity picks between the two on each call.
     */
    private static final Function<ResourceLocation, RenderType> ADDITIVE_ENTITY = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_additive_entity",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new TextureStateShard(tex, true, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(false)));
    /**
     * Shared by decal() and groundDecal(). DARK is this same state without the
     * m_110669_(f_110118_) call.
     */
    private static final Function<ResourceLocation, RenderType> DECAL = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_decal",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(DECAL_SHADER)
                    .m_173290_(new TextureStateShard(tex, true, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110671_(f_110152_)
                    .m_110669_(f_110118_)
                    .m_110691_(false)));
    private static final Function<ResourceLocation, RenderType> AURA = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_aura",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new TextureStateShard(tex, true, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)));

    /** Like {@link #DECAL}, but without the layering offset and with depth writes on. */
    private static final Function<ResourceLocation, RenderType> SOLID = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_solid",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(DECAL_SHADER)
                    .m_173290_(new TextureStateShard(tex, true, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110114_)
                    .m_110671_(f_110152_)
                    .m_110691_(false)));

    /**
     * Same shards as SOLID except the texture flags: false, true here against SOLID's true, false.
     */
    private static final Function<ResourceLocation, RenderType> MODEL = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_model",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(DECAL_SHADER)
                    /* no blur, mipmapped */
                    .m_173290_(new TextureStateShard(tex, false, true))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110114_)
                    .m_110671_(f_110152_)
                    .m_110691_(false)));
    /**
     * The only type here using transparency f_110135_. It pairs the glow shader with the
     * unblurred, mipmapped texture flags that MODEL uses.
     */
    private static final Function<ResourceLocation, RenderType> MODEL_ADDITIVE = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_model_additive",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(GLOW_SHADER)
                    .m_173290_(new TextureStateShard(tex, false, true))
                    .m_110685_(f_110135_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110671_(f_110152_)
                    .m_110691_(false)));

    public static RenderType aura(ResourceLocation tex) {
        return AURA.apply(tex);
    }

    public static RenderType circle(ResourceLocation tex) {
        return CIRCLE.apply(tex);
    }

    public static RenderType decal(ResourceLocation tex) {
        return DECAL.apply(tex);
    }

    /**
     * Applies the same DECAL function as decal(), so for one texture both accessors yield the same
     * composite state.
     */
    public static RenderType groundDecal(ResourceLocation tex) {
        return DECAL.apply(tex);
    }

    public static RenderType shards(ResourceLocation tex) {
        return SHARDS.apply(tex);
    }

    /** Switches to the shader-pack variant while a shader pack is active. */
    public static RenderType additiveEntity(ResourceLocation tex) {
        // Checked per call, so turning a shader pack on or off changes what the next call returns,
        // without any reload of this class.
        if (ShaderPacks.isActive()) {
            return ADDITIVE_ENTITY_PACK.apply(tex);
        }
        return ADDITIVE_ENTITY.apply(tex);
    }

    public static RenderType trail(ResourceLocation tex) {
        return GLOW.apply(tex);
    }

    public static RenderType solid(ResourceLocation tex) {
        return SOLID.apply(tex);
    }

    public static RenderType model(ResourceLocation tex) {
        return MODEL.apply(tex);
    }

    public static RenderType modelAdditive(ResourceLocation tex) {
        return MODEL_ADDITIVE.apply(tex);
    }

    public static RenderType dark(ResourceLocation tex) {
        return DARK.apply(tex);
    }

    /**
     * Declared below dark(), which is fine, because the accessor reads DARK only when called,
     * after static initialisation has finished.
     */
    private static final Function<ResourceLocation, RenderType> DARK = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_dark",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(DECAL_SHADER)
                    .m_173290_(new TextureStateShard(tex, true, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110671_(f_110152_)
                    .m_110691_(false)));

    /**
     * Only this type and PROP_TRANSLUCENT pass true, false / true, true as the two booleans after
     * 256 (every other type passes false, true). They are also the only ones that pass true to
     * m_110691_ and set no m_110687_ shard.
     */
    private static final Function<ResourceLocation, RenderType> PROP = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_prop",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
            CompositeState.m_110628_()
                    .m_173292_(f_173114_)
                    .m_173290_(new TextureStateShard(tex, false, false))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(true)));
    /**
     * Differs from PROP in its shader (f_173066_ vs f_173114_), its transparency (f_110139_ vs
     * f_110134_) and its second boolean (true vs false).
     */
    private static final Function<ResourceLocation, RenderType> PROP_TRANSLUCENT = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_prop_translucent",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new TextureStateShard(tex, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(true)));

    public static RenderType prop(ResourceLocation tex) {
        return PROP.apply(tex);
    }

    public static RenderType propTranslucent(ResourceLocation tex) {
        return PROP_TRANSLUCENT.apply(tex);
    }

    private static final RenderStateShard.ShaderStateShard GHOST_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::ghost);

    private static final ResourceLocation DISSOLVE_NOISE =
            new ResourceLocation("inkwright", "textures/vfx/dissolve_noise.png");

    /**
     * Builds a new multi-texture shard per call. The order of the m_173132_ calls decides the
     * sampler index, so swapping them would swap what the ghost shader reads on samplers 0 and 1.
     * The skin passes false, false and the noise passes true, false as its two flags.
     */
    private static RenderStateShard.MultiTextureStateShard ghostTextures(ResourceLocation skin) {
        /* skin on sampler 0, dissolve noise on sampler 1 */
        return RenderStateShard.MultiTextureStateShard.m_173127_()
                .m_173132_(skin, false, false)
                .m_173132_(DISSOLVE_NOISE, true, false)
                .m_173131_();
    }

    /**
     * GHOST_DEPTH and GHOST differ only in their name and their m_110687_ argument (f_110116_
     * here, f_110115_ in GHOST).
     */
    private static final Function<ResourceLocation, RenderType> GHOST_DEPTH = Util.m_143827_(skin -> RenderType.m_173215_(
            "inkwright_ghost_depth",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(GHOST_SHADER)
                    .m_173290_(ghostTextures(skin))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110116_)
                    .m_110691_(false)));

    private static final Function<ResourceLocation, RenderType> GHOST = Util.m_143827_(skin -> RenderType.m_173215_(
            "inkwright_ghost",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(GHOST_SHADER)
                    .m_173290_(ghostTextures(skin))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)));

    /**
     * With a shader pack active, the pack variant uses only the skin texture, so the dissolve
     * noise sampler is not bound.
     */
    public static RenderType ghostDepth(ResourceLocation skin) {
        if (ShaderPacks.isActive()) {
            return GHOST_DEPTH_PACK.apply(skin);
        }
        return GHOST_DEPTH.apply(skin);
    }

    public static RenderType ghost(ResourceLocation skin) {
        if (ShaderPacks.isActive()) {
            return GHOST_PACK.apply(skin);
        }
        return GHOST.apply(skin);
    }

    /**
     * These shard fields must stay above BODY_OUTLINE and BODY_OVERLAY. Those two are built
     * eagerly in their own initialisers rather than inside a lambda, and Java rejects a forward
     * reference there.
     */
    private static final RenderStateShard.ShaderStateShard OUTLINE_SHADER = new RenderStateShard.ShaderStateShard(InkwrightShaders::outline);
    private static final RenderStateShard.ShaderStateShard OVERLAY_SHADER = new RenderStateShard.ShaderStateShard(InkwrightShaders::overlay);

    /**
     * A single shared instance with no texture shard. It differs from BODY_OVERLAY in its shader
     * and in its m_110663_ argument (f_110111_ here, f_110113_ there).
     */
    private static final RenderType BODY_OUTLINE = RenderType.m_173215_(
            "inkwright_outline",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(OUTLINE_SHADER)
                    .m_110685_(f_110139_)
                    .m_110661_(f_110158_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    private static final RenderType BODY_OVERLAY = RenderType.m_173215_(
            "inkwright_overlay",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(OVERLAY_SHADER)
                    .m_110685_(f_110139_)
                    .m_110661_(f_110158_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    public static RenderType bodyOutline() {
        if (ShaderPacks.isActive()) {
            return BODY_OUTLINE_PACK;
        }
        return BODY_OUTLINE;
    }

    /**
     * Unlike bodyOutline and bodyShell, this returns the same type whether or not a shader pack is
     * active.
     */
    public static RenderType bodyOverlay() {
        return BODY_OVERLAY;
    }

    private static final RenderStateShard.ShaderStateShard DISTORT_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::distort);

    /** Screen copy on sampler 0, the distortion map (blurred, no mipmaps) on sampler 1. */
    private static RenderStateShard.EmptyTextureStateShard distortTextures(ResourceLocation map) {
        // The clear runnable is empty, so samplers 0 and 1 are left as set when the type clears.
        return new RenderStateShard.EmptyTextureStateShard(() -> {
            // Distortion.copyTexture() is queried at setup time, so each draw of this type samples
            // whatever copy Distortion holds at that moment.
            RenderSystem.setShaderTexture(0, Distortion.copyTexture());
            Minecraft.m_91087_().m_91097_().m_118506_(map).m_117960_(true, false);
            RenderSystem.setShaderTexture(1, map);
        }, () -> {});
    }

    /**
     * A new EmptyTextureStateShard is created for each map the function is applied to. Each one
     * closes over its own map location.
     */
    private static final Function<ResourceLocation, RenderType> DISTORT = Util.m_143827_(map -> RenderType.m_173215_(
            "inkwright_distort",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(DISTORT_SHADER)
                    .m_173290_(distortTextures(map))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)));

    public static RenderType distort(ResourceLocation map) {
        return DISTORT.apply(map);
    }

    private static final RenderStateShard.ShaderStateShard THROUGH_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::through);
    private static final RenderStateShard.ShaderStateShard THROUGH_DARK_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::throughDark);

    /** The art (blurred, no mipmaps) on sampler 0, the depth copy on sampler 1. */
    private static RenderStateShard.EmptyTextureStateShard throughTextures(ResourceLocation art) {
        // Same body as softTextures: the art is adjusted with the flags true, false, then bound to
        // sampler 0, and the current FrameCopy depth texture is bound to sampler 1 at setup.
        return new RenderStateShard.EmptyTextureStateShard(() -> {
            Minecraft.m_91087_().m_91097_().m_118506_(art).m_117960_(true, false);
            RenderSystem.setShaderTexture(0, art);
            RenderSystem.setShaderTexture(1, FrameCopy.depthTexture());
        }, () -> {});
    }

    /**
     * Only THROUGH and THROUGH_DARK use vertex format f_85818_. They differ in shader and
     * transparency (f_110136_ here, f_110139_ there), and both set m_110663_(f_110111_).
     */
    private static final Function<ResourceLocation, RenderType> THROUGH = Util.m_143827_(art -> RenderType.m_173215_(
            "inkwright_through",
            DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(THROUGH_SHADER)
                    .m_173290_(throughTextures(art))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)));

    private static final Function<ResourceLocation, RenderType> THROUGH_DARK = Util.m_143827_(art -> RenderType.m_173215_(
            "inkwright_through_dark",
            DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(THROUGH_DARK_SHADER)
                    .m_173290_(throughTextures(art))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)));

    public static RenderType through(ResourceLocation art) {
        return THROUGH.apply(art);
    }

    public static RenderType throughDark(ResourceLocation art) {
        return THROUGH_DARK.apply(art);
    }

    private static final RenderStateShard.ShaderStateShard SOFT_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::soft);
    private static final RenderStateShard.ShaderStateShard SOFT_COVER_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::softCover);

    /** The art (blurred, no mipmaps) on sampler 0, the depth copy on sampler 1. */
    private static RenderStateShard.EmptyTextureStateShard softTextures(ResourceLocation art) {
        return new RenderStateShard.EmptyTextureStateShard(() -> {
            Minecraft.m_91087_().m_91097_().m_118506_(art).m_117960_(true, false);
            RenderSystem.setShaderTexture(0, art);
            RenderSystem.setShaderTexture(1, FrameCopy.depthTexture());
        }, () -> {});
    }

    /**
     * SOFT and SOFT_COVER share softTextures and the same vertex format. They differ only in
     * shader and in transparency (f_110136_ vs f_110139_).
     */
    private static final Function<ResourceLocation, RenderType> SOFT = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_soft",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(SOFT_SHADER)
                    .m_173290_(softTextures(tex))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110671_(f_110152_)
                    .m_110691_(false)));
    private static final Function<ResourceLocation, RenderType> SOFT_COVER = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_soft_cover",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(SOFT_COVER_SHADER)
                    .m_173290_(softTextures(tex))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110671_(f_110152_)
                    .m_110691_(false)));

    public static RenderType soft(ResourceLocation tex) {
        return SOFT.apply(tex);
    }

    public static RenderType softCover(ResourceLocation tex) {
        return SOFT_COVER.apply(tex);
    }

    /**
     * Declared above BODY_SHELL for the same eager-initialiser reason as OUTLINE_SHADER.
     */
    private static final RenderStateShard.ShaderStateShard BODY_SHELL_SHADER =
            new RenderStateShard.ShaderStateShard(InkwrightShaders::bodyShell);
    /**
     * Apart from the shader and the name, this matches BODY_OVERLAY shard for shard.
     */
    private static final RenderType BODY_SHELL = RenderType.m_173215_(
            "inkwright_body_shell",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(BODY_SHELL_SHADER)
                    .m_110685_(f_110139_)
                    .m_110661_(f_110158_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    public static RenderType bodyShell() {
        if (ShaderPacks.isActive()) {
            return BODY_SHELL_PACK;
        }
        return BODY_SHELL;
    }

    /** Additive blending (SRC_ALPHA, ONE) with the shader colour's alpha set to {@code k}. */
    static RenderStateShard.TransparencyStateShard faintLight(String name, float k) {
        // The name must identify this shard, and the two callers pass distinct names. The setup
        // and clear runnables run around each draw of a type that uses the shard.
        return new RenderStateShard.TransparencyStateShard(name, () -> {
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // The alpha k stays in the global shader colour only between setup and clear.
            // BODY_OUTLINE_PACK sets it to (1, 1, 1, 0.3) and BODY_SHELL_PACK to (1, 1, 1, 0.4).
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, k);
        }, () -> {
            // Restoring opaque white keeps k from scaling later draws, which read the same global
            // shader colour. defaultBlendFunc then undoes the SRC_ALPHA, ONE function set above.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
    }

    /* Variants used while a shader pack is active; they rely on vanilla shaders only. */
    private static final ResourceLocation WHITE = new ResourceLocation("inkwright", "textures/vfx/white.png");
    /**
     * Differs from CIRCLE in vertex format (f_85812_), in using the vanilla shader f_173073_, in
     * keying its texture by CircleMips.packKey(tex), and in dropping Bloom.BRACKET and m_110671_.
     * The offset rule is the same. circle() never returns this; callers ask for circlePack or
     * circlePackGlow themselves.
     */
    private static final Function<ResourceLocation, RenderType> CIRCLE_PACK = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_circle_pack",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new TextureStateShard(CircleMips.packKey(tex), true, CircleMips.ON))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110669_(CIRCLE_OFFSET ? f_110118_ : f_110117_)
                    .m_110691_(false)));
    /**
     * Its state is identical to SHARDS and AURA apart from the name.
     */
    private static final Function<ResourceLocation, RenderType> ADDITIVE_ENTITY_PACK = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_additive_entity_pack",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new TextureStateShard(tex, true, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)));
    /**
     * Matches CIRCLE_PACK except for vertex format f_85811_ and shader f_173068_.
     */
    private static final Function<ResourceLocation, RenderType> CIRCLE_PACK_GLOW = Util.m_143827_(tex -> RenderType.m_173215_(
            "inkwright_circle_pack_glow",
            DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173068_)
                    .m_173290_(new TextureStateShard(CircleMips.packKey(tex), true, CircleMips.ON))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110669_(CIRCLE_OFFSET ? f_110118_ : f_110117_)
                    .m_110691_(false)));

    public static RenderType circlePackGlow(ResourceLocation tex) {
        return CIRCLE_PACK_GLOW.apply(tex);
    }

    public static RenderType circlePack(ResourceLocation tex) {
        return CIRCLE_PACK.apply(tex);
    }

    /**
     * Replaces the two-sampler ghost texture with the skin alone (flags false, false), and adds
     * the m_110671_ and m_110677_ shards. It keeps GHOST_DEPTH's m_110687_(f_110116_), and
     * GHOST_PACK differs from it only in using f_110115_ there.
     */
    private static final Function<ResourceLocation, RenderType> GHOST_DEPTH_PACK = Util.m_143827_(skin -> RenderType.m_173215_(
            "inkwright_ghost_depth_pack",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new TextureStateShard(skin, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110116_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(false)));
    private static final Function<ResourceLocation, RenderType> GHOST_PACK = Util.m_143827_(skin -> RenderType.m_173215_(
            "inkwright_ghost_pack",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new TextureStateShard(skin, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(false)));
    /**
     * WHITE must stay declared above this eager initialiser. It keeps BODY_OUTLINE's m_110661_,
     * m_110663_ and m_110687_ shards, but binds WHITE as its texture and uses faintLight with k =
     * 0.3 in place of f_110139_.
     */
    private static final RenderType BODY_OUTLINE_PACK = RenderType.m_173215_(
            "inkwright_outline_pack",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new TextureStateShard(WHITE, false, false))
                    .m_110685_(faintLight("inkwright_outline_pack_light", 0.3F))
                    .m_110661_(f_110158_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
    /**
     * Mirrors BODY_SHELL's m_110661_, m_110663_ and m_110687_ shards in the same way, with WHITE
     * as the texture and faintLight at k = 0.4.
     */
    private static final RenderType BODY_SHELL_PACK = RenderType.m_173215_(
            "inkwright_body_shell_pack",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new TextureStateShard(WHITE, false, false))
                    .m_110685_(faintLight("inkwright_body_shell_pack_light", 0.4F))
                    .m_110661_(f_110158_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
}
