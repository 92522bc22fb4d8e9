/*
 * Particle that shows a random sprite from its set every tick, spinning at a fixed random roll.
 * Its alpha combines a quick fade-in, a fade-out and a sine flicker. The style picks its motion.
 * Its render type comes from the covers flag, and it is never soft.
 */
package dev.evrevik.inkwright.client.particle;

import dev.evrevik.inkwright.common.particle.MoteOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public class ScriptParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final boolean cover;
    private final float waver;

    protected ScriptParticle(ClientLevel level, double x, double y, double z,
                             double vx, double vy, double vz, MoteOptions opt, SpriteSet sprites) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.sprites = sprites;
        // waver offsets the flicker sine, so scripts spawned together flicker out of step.
        this.waver = this.f_107223_.m_188501_() * 6.2831855F;

        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;

        m_107253_(opt.red(), opt.green(), opt.blue());
        this.cover = opt.covers();
        this.f_107663_ = 0.11F * opt.scale();
        this.f_107219_ = false;

        // Style 3 has no case of its own and takes the default motion.
        switch (opt.style()) {
            case 1:
                this.f_107226_ = 0.0F;
                this.f_172258_ = 0.55F;
                break;
            case 2:
                this.f_107226_ = 0.0F;
                this.f_172258_ = 0.985F;
                break;
            case 4:
                this.f_107226_ = 0.012F;
                this.f_172258_ = 0.92F;
                break;
            case 0:
            default:
                this.f_107226_ = -0.004F;
                this.f_172258_ = 0.90F;
                break;
        }

        int ttl = opt.life() > 0 ? opt.life() : 30;
        // With no life given, ttl is 30 and the random bound is max(2, 7) = 7. The lifetime is
        // never below 6.
        this.f_107225_ = Math.max(6, ttl + this.f_107223_.m_188503_(Math.max(2, ttl / 4)));
        this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
        this.f_107204_ = this.f_107231_;

        m_108339_(this.sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // A new sprite is chosen from the set on every tick instead of following age.
        m_108339_(this.sprites);
        float remaining = 1.0F - (float) this.f_107224_ / (float) this.f_107225_;
        float in = Math.min(1.0F, (this.f_107224_ + 1) / 2.0F);
        // The flicker factor ranges from 0.76 to 1.0.
        float flicker = 0.88F + 0.12F * Mth.m_14031_(this.f_107224_ * 1.35F + this.waver);
        // Alpha is 0.5 at age 0, full from age 1, and fades over about the last 59% of life
        // (1/1.7).
        this.f_107230_ = in * Math.min(1.0F, remaining * 1.7F) * flicker;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return MoteRenderType.of(this.cover, false);
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<MoteOptions> {

        @Override
        @Nullable
        public Particle m_6966_(MoteOptions opt, ClientLevel level,
                                double x, double y, double z, double vx, double vy, double vz) {
            return new ScriptParticle(level, x, y, z, vx, vy, vz, opt, this.sprites);
        }
    }
}
