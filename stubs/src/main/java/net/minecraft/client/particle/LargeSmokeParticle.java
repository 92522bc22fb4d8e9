// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.LargeSmokeParticle: only what Inkwright uses; not the real class.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class LargeSmokeParticle extends TextureSheetParticle {
    protected LargeSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        m_108339_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107429_;
    }
}
