/*
 * Draws a short-lived tinted filing as a strip stretched along its velocity. Each tick refreshes
 * the sprite and sets alpha from age. At render, the strip's long axis is the unit velocity and
 * its width axis is that axis crossed with the camera-to-filing vector. The quad is written twice
 * in opposite orders so both sides show. Filings slower than 0.001 fall back to the inherited
 * billboard render.
 */
package dev.evrevik.inkwright.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.common.particle.MoteOptions;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A filing that streaks along its own movement direction rather than facing the camera. */
public class FilingParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final boolean cover;

    protected FilingParticle(final ClientLevel level, final double x, final double y, final double z,
            final double vx, final double vy, final double vz, final MoteOptions options, final SpriteSet sprites) {
        super(level, x, y, z, 0, 0, 0);
        this.sprites = sprites;
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.m_107253_(options.red(), options.green(), options.blue());
        this.cover = options.covers();
        this.f_107663_ = 0.075F * options.scale();
        this.f_107219_ = false;
        // Style 2 takes 0.012 here; every other style takes 0.045.
        this.f_107226_ = options.style() == 2 ? 0.012F : 0.045F;
        this.f_172258_ = 0.94F;
        final int life = options.life() > 0 ? options.life() : 10;
        // Adds a random extra bounded by max(2, life / 3), floored at 3. The default 10 gives 10
        // to 12 ticks.
        this.f_107225_ = Math.max(3, life + this.f_107223_.m_188503_(Math.max(2, life / 3)));
        // Sets a random start angle in both angle fields; the strip path below never reads it.
        this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
        this.f_107204_ = this.f_107231_;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.m_108339_(this.sprites);
        final float fade = 1.0F - (float) this.f_107224_ / this.f_107225_;
        // Opacity is full for the first half of life, then falls linearly to zero. Age 7 of 10
        // gives fade 0.3 and alpha 0.6.
        this.f_107230_ = Math.min(1.0F, fade * 2.0F);
    }

    // Stretched along the velocity and drawn on both faces; a nearly still filing is a plain billboard.
    @Override
    public void m_5744_(final VertexConsumer buffer, final Camera camera, final float partialTicks) {
        final double speed = Math.sqrt(this.f_107215_ * this.f_107215_ + this.f_107216_ * this.f_107216_
                + this.f_107217_ * this.f_107217_);
        if (speed < 0.001) {
            super.m_5744_(buffer, camera, partialTicks);
            return;
        }
        final Vec3 cam = camera.m_90583_();
        // Interpolates position between ticks by partialTicks and makes it camera-relative, so
        // view below runs from the camera to the filing.
        final float px = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cam.m_7096_());
        final float py = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cam.m_7098_());
        final float pz = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cam.m_7094_());

        final Vec3 axis = new Vec3(this.f_107215_, this.f_107216_, this.f_107217_).m_82490_(1.0 / speed);
        final Vec3 view = new Vec3(px, py, pz);
        // The cross product is perpendicular to both motion and line of sight, which turns the
        // strip's flat side toward the camera. Viewed end-on, the result is near zero, so world up
        // is used instead, and world x when the axis is vertical.
        Vec3 side = axis.m_82537_(view);
        if (side.m_82556_() < 1.0e-8) {
            side = axis.m_82537_(new Vec3(0, 1, 0));
            if (side.m_82556_() < 1.0e-8) {
                side = axis.m_82537_(new Vec3(1, 0, 0));
            }
        }
        side = side.m_82541_();

        final float size = this.m_5902_(partialTicks);
        // Half-length grows with speed, capped at 3.6 times size. Speed 0.1 gives (1 + 1.1) = 2.1
        // times size; the cap is reached near speed 0.236.
        final float half = size * (1.0F + (float) Math.min(2.6, speed * 11.0));
        // With half-width at 0.38 of size, even the slowest streak is about 2.6 times longer than
        // wide.
        final float thin = size * 0.38F;

        final float ax = (float) axis.f_82479_ * half, ay = (float) axis.f_82480_ * half, az = (float) axis.f_82481_ * half;
        final float sx = (float) side.f_82479_ * thin, sy = (float) side.f_82480_ * thin, sz = (float) side.f_82481_ * thin;

        final float u0 = this.m_5970_(), u1 = this.m_5952_(), v0 = this.m_5951_(), v1 = this.m_5950_();
        final int light = this.m_6355_(partialTicks);
        // Builds the front face: tail corners (minus axis) take u1, head corners take u0, and each
        // side of the width axis gets its own v.
        corner(buffer, px - ax - sx, py - ay - sy, pz - az - sz, u1, v1, light);
        corner(buffer, px - ax + sx, py - ay + sy, pz - az + sz, u1, v0, light);
        corner(buffer, px + ax + sx, py + ay + sy, pz + az + sz, u0, v0, light);
        corner(buffer, px + ax - sx, py + ay - sy, pz + az - sz, u0, v1, light);
        // Repeats the same corners in reverse order, which winds them the other way and forms the
        // back face.
        corner(buffer, px + ax - sx, py + ay - sy, pz + az - sz, u0, v1, light);
        corner(buffer, px + ax + sx, py + ay + sy, pz + az + sz, u0, v0, light);
        corner(buffer, px - ax + sx, py - ay + sy, pz - az + sz, u1, v0, light);
        corner(buffer, px - ax - sx, py - ay - sy, pz - az - sz, u1, v1, light);
    }

    /**
     * Writes one vertex with the particle's current tint and alpha and the light read once per
     * render.
     */
    private void corner(final VertexConsumer buffer, final float x, final float y, final float z,
                        final float u, final float v, final int light) {
        buffer.m_5483_(x, y, z).m_7421_(u, v).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
                .m_85969_(light).m_5752_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        return MoteRenderType.of(this.cover, false);
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<MoteOptions> {
        @Override
        public @Nullable Particle m_6966_(final MoteOptions options, final ClientLevel level,
                final double x, final double y, final double z,
                final double vx, final double vy, final double vz) {
            return new FilingParticle(level, x, y, z, vx, vy, vz, options, this.sprites);
        }
    }
}
