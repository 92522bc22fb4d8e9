// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.TextureSheetParticle: only what Inkwright uses; not the real class.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void m_108337_(TextureAtlasSprite sprite) {
        this.f_108321_ = sprite;
    }

    public void m_108339_(SpriteSet sprites) {
        m_108337_(sprites.pick(f_107223_));
    }

    /**
     * With no sprite these four give the full 0 to 1 range, whereas Minecraft reads the sprite
     * directly, so a missing sprite fails there.
     */
    @Override
    protected float m_5970_() {
        return f_108321_ == null ? 0.0F : f_108321_.m_118409_();
    }

    @Override
    protected float m_5952_() {
        return f_108321_ == null ? 1.0F : f_108321_.m_118410_();
    }

    @Override
    protected float m_5951_() {
        return f_108321_ == null ? 0.0F : f_108321_.m_118411_();
    }

    @Override
    protected float m_5950_() {
        return f_108321_ == null ? 1.0F : f_108321_.m_118412_();
    }
}
