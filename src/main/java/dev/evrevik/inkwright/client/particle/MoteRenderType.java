/*
 * Holds the custom particle render types used by the mote family. ADDITIVE adds colour onto the
 * scene. ALPHA and ALPHA_SOFT blend normally. All three turn off depth writes and draw atlas
 * quads, and their end methods restore the default blend and depth state. The cover variants swap
 * in the moteCover shader when it exists. ALPHA_SOFT can also bind the frame depth copy on texture
 * unit 1, and the end step rebinds the texture recorded at begin. Begin and end must run as a pair
 * on the same instance.
 */
package dev.evrevik.inkwright.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.evrevik.inkwright.client.render.FrameCopy;
import dev.evrevik.inkwright.client.render.InkwrightShaders;
import dev.evrevik.inkwright.client.render.Soft;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

public final class MoteRenderType {

    private MoteRenderType() {}

    public static final ParticleRenderType ADDITIVE = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager manager) {
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
            RenderSystem.enableBlend();
            // SRC_ALPHA with ONE adds each quad's colour scaled by its alpha, so overlapping motes
            // brighten.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            tesselator.m_85914_();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
        }

        @Override
        public String toString() {
            return "INKWRIGHT_ADDITIVE";
        }
    };

    public static final ParticleRenderType ALPHA = cover(false, "INKWRIGHT_ALPHA");

    public static final ParticleRenderType ALPHA_SOFT = cover(true, "INKWRIGHT_ALPHA_SOFT");

    /**
     * Each call makes a separate instance with its own unitOne, so ALPHA and ALPHA_SOFT never
     * overwrite each other's saved texture.
     */
    private static ParticleRenderType cover(boolean soft, String name) {
        return new ParticleRenderType() {
            private int unitOne;

            @Override
            public void m_6505_(BufferBuilder builder, TextureManager manager) {
                RenderSystem.depthMask(false);
                RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                ShaderInstance shader = InkwrightShaders.moteCover();
                if (shader != null) {
                    // The soft fade needs both a soft type and Soft.ready(). Otherwise SoftOn is
                    // set to 0 and unit 1 is left as it was.
                    boolean fade = soft && Soft.ready();
                    // The texture on unit 1 is saved before any rebinding, so the end step can put
                    // it back.
                    this.unitOne = RenderSystem.getShaderTexture(1);
                    if (fade) RenderSystem.setShaderTexture(1, FrameCopy.depthTexture());
                    shader.m_173356_("SoftOn").m_5985_(fade ? 1.0F : 0.0F);
                    RenderSystem.setShader(() -> shader);
                }
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
            }

            @Override
            public void m_6294_(Tesselator tesselator) {
                tesselator.m_85914_();
                // The restore checks for the shader again. If moteCover() turned non-null between
                // begin and end, unitOne would still hold its previous value.
                if (InkwrightShaders.moteCover() != null) {
                    RenderSystem.setShaderTexture(1, this.unitOne);
                }
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.depthMask(true);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /**
     * When covers is false the result is ADDITIVE, and soft is ignored.
     */
    public static ParticleRenderType of(boolean covers, boolean soft) {
        if (!covers) return ADDITIVE;
        return soft ? ALPHA_SOFT : ALPHA;
    }
}
