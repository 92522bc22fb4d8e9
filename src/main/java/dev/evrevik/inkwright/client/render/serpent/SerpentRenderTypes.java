/*
 * Builds two kinds of quad render types for the serpent. The skin type draws with the serpent
 * shader and samples a rock texture in slot 0 and a fire texture in slot 3. The plain type draws
 * with a stock shader and one texture. Each public method wraps its arguments in a key and passes
 * it to a function that builds the type through RenderType's factory. The class extends RenderType
 * only so these static builders can reach its protected state shards.
 */
package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.evrevik.inkwright.client.render.InkwrightShaders;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** Render types for the serpent rig. */
public final class SerpentRenderTypes extends RenderType {
    /**
     * Because this key is a record, it compares by its two textures and the cull flag, so repeated
     * calls with the same arguments give equal keys.
     */
    private record Skin(ResourceLocation rock, ResourceLocation fire, boolean cull) {}

    private static final RenderStateShard.ShaderStateShard SKIN_SHADER =
        new RenderStateShard.ShaderStateShard(InkwrightShaders::serpentSkin);

    private static final Function<Skin, RenderType> SKIN = Util.m_143827_(key -> {
        return RenderType.m_173215_("inkwright_serpent_skin", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 256 * 1024, true, false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(SKIN_SHADER)
                .m_173290_(new RenderStateShard.EmptyTextureStateShard(() -> {
                    // This runs when the render type sets up its state, not when the type is
                    // built. Each texture is configured on its texture object before it is bound
                    // to its sampler slot.
                    TextureManager tm = Minecraft.m_91087_().m_91097_();

                    tm.m_118506_(key.rock()).m_117960_(true, true);
                    RenderSystem.setShaderTexture(0, key.rock());

                    tm.m_118506_(key.fire()).m_117960_(true, true);
                    RenderSystem.setShaderTexture(3, key.fire());
                }, () -> {
                }))
                .m_110685_(f_110134_)
                .m_110661_(key.cull() ? f_110158_ : f_110110_)
                .m_110671_(f_110152_)
                .m_110677_(f_110154_)
                .m_110691_(true));
    });

    public static RenderType skin(ResourceLocation rock, ResourceLocation fire, boolean cull) {
        return SKIN.apply(new Skin(rock, fire, cull));
    }

    private static final Function<ResourceLocation, RenderType> PLAIN = Util.m_143827_(texture -> {
        return RenderType.m_173215_("inkwright_serpent_plain", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 256 * 1024, true, false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(f_173114_)
                .m_173290_(new RenderStateShard.TextureStateShard(texture, true, true))
                .m_110685_(f_110134_)
                .m_110661_(f_110110_)
                .m_110671_(f_110152_)
                .m_110677_(f_110154_)
                .m_110691_(true));
    });

    public static RenderType plain(ResourceLocation texture) {
        return PLAIN.apply(texture);
    }

    private SerpentRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                               boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
        // Only the static factories are used, so construction always fails.
        throw new UnsupportedOperationException("marker class, not constructible");
    }
}
