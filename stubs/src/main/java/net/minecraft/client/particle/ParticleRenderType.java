// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleRenderType: only what Inkwright uses; not the real class. The vanilla sheets do nothing (no GL).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType f_107429_ = sheet("TERRAIN_SHEET");

    void m_6505_(BufferBuilder builder, TextureManager textures);

    void m_6294_(Tesselator tesselator);

    private static ParticleRenderType sheet(String name) {
        return new ParticleRenderType() {
            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textures) {
            }

            @Override
            public void m_6294_(Tesselator tesselator) {
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
