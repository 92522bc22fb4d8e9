/*
 * Spawns tinted grains from MoteOptions, whose style picks one of five motion and lifespan
 * presets. Style 1 marks a structural grain, which does not spin and fades in. Each tick moves the
 * sprite through the GRAIN sheet by life progress, turns the angle by a fixed random spin, and
 * sets alpha from fade-in, fade-out and the options' opacity.
 */
package dev.evrevik.inkwright.client.particle;

import dev.evrevik.inkwright.client.render.Soft;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.vfx.VfxNode;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Flipbook-animated, tinted stroke grains that spin and fade with age. */
public class GrainParticle extends TextureSheetParticle {
    private static final VfxNode.Render.Flip PLAY = new VfxNode.Render.Flip(0, 0, 4, true);
    private final SpriteSet sprites;
    private final float seed;
    private final float spin;
    private final float opacity;

    /** Structural grains fade in as well as out and do not spin. */
    private final boolean structural;

    protected GrainParticle(final ClientLevel level, final double x, final double y, final double z,
                            final double vx, final double vy, final double vz, final MoteOptions options,
                            final SpriteSet sprites) {
        super(level, x, y, z, 0, 0, 0);
        this.sprites = sprites;
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.m_107253_(options.red(), options.green(), options.blue());
        this.opacity = options.opacity();
        this.f_107663_ = 0.09F * options.scale();
        this.f_107219_ = false;
        final int style = options.style();
        this.structural = style == 1;
        final float defaultFriction;
        final float dragVel;
        final int lifeMax;
        // Styles 1 to 4 each have their own preset and anything else gets the default. Only the
        // default puts a negative value in f_107226_.
        switch (style) {
            case 1 -> {
                dragVel = 0.0F;
                defaultFriction = 0.55F;
                lifeMax = 22;
            }
            case 2 -> {
                dragVel = 0.0F;
                defaultFriction = 0.985F;
                lifeMax = 16;
            }
            case 3 -> {
                dragVel = 0.060F;
                defaultFriction = 0.96F;
                lifeMax = 14;
            }
            case 4 -> {
                dragVel = 0.015F;
                defaultFriction = 0.90F;
                lifeMax = 26;
            }
            default -> {
                dragVel = -0.008F;
                defaultFriction = 0.92F;
                lifeMax = 18;
            }
        }
        this.f_107226_ = dragVel;
        this.f_172258_ = defaultFriction;
        // The preset's lifeMax applies only when the options give no positive life. The random
        // extra is bounded by max(2, life / 4) and floored at 2, so style 4's 26 gives 26 to 31
        // ticks.
        final int life = options.life() > 0 ? options.life() : lifeMax;
        this.f_107225_ = Math.max(2, life + this.f_107223_.m_188503_(Math.max(2, life / 4)));
        this.seed = this.f_107223_.m_188501_();
        this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
        this.f_107204_ = this.f_107231_;
        // Non-structural grains turn 0.05 to 0.13 radians per tick, in a direction chosen at
        // random. Structural grains keep their start angle.
        final float roll = this.structural ? 0.0F : 0.05F + this.f_107223_.m_188501_() * 0.08F;
        this.spin = this.f_107223_.m_188499_() ? roll : -roll;
        this.pick();
    }

    /** Plays the sheet forward once over the grain's life. */
    private void pick() {
        // Passes progress (age / lifespan, clamped to 0..1) to the Flip as t, with fps 0 and this
        // grain's random seed.
        final float t = Mth.m_14036_((float) this.f_107224_ / this.f_107225_, 0.0F, 1.0F);
        this.m_108337_(Flipbook.sprite(this.sprites,
                Flipbook.cell(PLAY, Flipbook.GRAIN, 0.0F, t, this.f_107224_, this.seed), Flipbook.GRAIN));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.pick();
        Soft.ask(this.f_107208_.m_46467_());
        // Saves the old angle before adding the spin, so after each tick the two angle fields
        // differ by one spin step.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.spin;
        final float fade = 1.0F - (float) this.f_107224_ / this.f_107225_;
        // out holds at 1 until fade drops below 0.625, then falls linearly. Age 18 of 20 gives
        // fade 0.1 and out 0.16.
        final float out = Math.min(1.0F, fade * 1.6F);
        // The structural fade-in is 0.5 at age 0 and 1 from age 1 on; other grains always use 1.
        final float in = this.structural ? Math.min(1.0F, (this.f_107224_ + 1) / 2.0F) : 1.0F;
        this.f_107230_ = in * out * this.opacity;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return MoteRenderType.ALPHA_SOFT;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<MoteOptions> {
        @Override
        public @Nullable Particle m_6966_(final MoteOptions options, final ClientLevel level,
                                          final double x, final double y, final double z,
                                          final double vx, final double vy, final double vz) {
            return new GrainParticle(level, x, y, z, vx, vy, vz, options, this.sprites);
        }
    }
}
