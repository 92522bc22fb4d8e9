/*
 * Drives small tinted motes from MoteOptions. The constructor sets velocity, tint, size, a
 * style-dependent pair of motion values and a randomized lifespan. Each tick then refreshes the
 * sprite, jitters x and z velocity, and recomputes alpha from the fade, a per-mote sine pulse and
 * rare dips. A one-time flare, held in flare and flared, forces alpha to 1 and enlarges the quad
 * 1.55 times for two ticks.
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

/** Rising ember dots that gutter and now and then flare. */
public class EmberParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    /**
     * True for style 1. Such motes get zero in f_107226_, 0.55 in f_172258_, and no jitter on
     * tick.
     */
    private final boolean held;

    /** Each mote gutters at its own slow pulse. */
    private final float gutterPhase;

    private final boolean dark;

    /**
     * Counts down the ticks of flare left; flared latches so a mote flares at most once.
     */
    private int flare;
    private boolean flared;

    protected EmberParticle(final ClientLevel level, final double x, final double y, final double z,
            final double vx, final double vy, final double vz, final MoteOptions options, final SpriteSet sprites) {
        super(level, x, y, z, 0, 0, 0);
        this.sprites = sprites;
        this.gutterPhase = this.f_107223_.m_188501_() * 6.2831855F;
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.m_107253_(options.red(), options.green(), options.blue());
        this.dark = options.dark();
        this.f_107663_ = 0.085F * options.scale();
        this.f_107219_ = false;
        this.held = options.style() == 1;
        if (held) {
            this.f_107226_ = 0.0F;
            this.f_172258_ = 0.55F;
        } else if (options.style() == 4) {
            this.f_107226_ = 0.010F;
            this.f_172258_ = 0.93F;
        } else {
            this.f_107226_ = -0.012F;
            this.f_172258_ = 0.90F;
        }
        final int life = options.life() > 0 ? options.life() : 30;
        // Adds a random extra bounded by max(2, life / 3), then floors the result at 6. A life of
        // 30 gives 30 to 39 ticks; a life of 1 gives at most 2, so 6 wins.
        this.f_107225_ = Math.max(6, life + this.f_107223_.m_188503_(Math.max(2, life / 3)));
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.m_108339_(this.sprites);
        if (!this.held && this.f_107223_.m_188503_(3) == 0) {
            this.f_107215_ += (this.f_107223_.m_188501_() - 0.5F) * 0.008;
            this.f_107217_ += (this.f_107223_.m_188501_() - 0.5F) * 0.008;
        }

        // Past a third of its life, a mote may flare bright once for two ticks.
        if (this.flare > 0) {
            this.flare--;
        } else if (!this.flared && this.f_107224_ > this.f_107225_ / 3 && this.f_107223_.m_188503_(50) == 0) {
            this.flared = true;
            this.flare = 2;
        }
        final float fade = 1.0F - (float) this.f_107224_ / this.f_107225_;
        if (this.flare > 0) {
            this.f_107230_ = 1.0F;
            // Returning here skips the pulse, so a flare shows at alpha 1 even late in the fade.
            return;
        }
        // The pulse ranges from 0.44 to 1.0; a dip can take it down to about 0.154.
        float gutter = 0.72F + 0.28F * Mth.m_14031_(this.f_107224_ * 0.55F + this.gutterPhase);
        if (this.f_107223_.m_188503_(22) == 0) {
            gutter *= 0.35F; // a sudden dip, as if the wick turned away
        }
        // fade * 1.8 stays at or above 1 until about 44% of life has passed. For example, age 30
        // of 40 gives fade 0.25, so alpha is 0.45 times the pulse.
        this.f_107230_ = Math.min(1.0F, fade * 1.8F) * gutter;
    }

    @Override
    public float m_5902_(final float partialTicks) {
        final float size = super.m_5902_(partialTicks);
        return this.flare > 0 ? size * 1.55F : size;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return MoteRenderType.of(this.dark, false);
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<MoteOptions> {
        @Override
        public @Nullable Particle m_6966_(final MoteOptions options, final ClientLevel level,
                final double x, final double y, final double z,
                final double vx, final double vy, final double vz) {
            return new EmberParticle(level, x, y, z, vx, vy, vz, options, this.sprites);
        }
    }
}
