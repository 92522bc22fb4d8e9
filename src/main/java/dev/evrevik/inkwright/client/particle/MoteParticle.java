/*
 * General-purpose mote particle whose look and motion come from MoteOptions. The sheet, covers and
 * matter flags decide whether it draws alpha-blended or additive, and whether it ignores world
 * light. The style picks drag, gravity and default lifetime. For sheet 0 without covers,
 * brightGround can still switch it to the covering look when it floats over pale, well-lit ground.
 * Each tick, pick advances the sprite and m_5989_ recomputes alpha from age.
 */
package dev.evrevik.inkwright.client.particle;

import dev.evrevik.inkwright.common.particle.MoteOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MoteParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final boolean structural;
    private final boolean cover;
    private final boolean glows;
    private final boolean rimmed;
    private final int sheet;
    private final float opacity;

    protected MoteParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, MoteOptions opt, SpriteSet sprites) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.sprites = sprites;
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;

        m_107253_(opt.red(), opt.green(), opt.blue());
        this.sheet = opt.sheet();
        this.opacity = opt.opacity();
        // Only sheet 0 probes the ground, and only when the options did not already ask for cover.
        boolean bright = this.sheet == 0
                && !opt.covers() && brightGround(level, x, y, z);
        this.cover = opt.covers() || bright;
        // glows drives the fixed light value in m_6355_. rimmed makes pick use the second group of
        // four frames.
        this.glows = this.cover && !opt.matter();
        this.rimmed = this.sheet == 0 && this.cover;
        this.f_107663_ = 0.08F * opt.scale();
        this.f_107219_ = false;

        int style = opt.style();
        // Sheet 3 does not accept style 1. It falls back to the default motion and is never
        // structural.
        if (this.sheet == 3 && style == 1) style = 0;
        this.structural = style == 1;

        int defaultTtl;
        switch (style) {
            case 1:
                this.f_107226_ = 0.0F;
                this.f_172258_ = 0.55F;
                defaultTtl = 22;
                break;
            case 2:
                this.f_107226_ = 0.0F;
                this.f_172258_ = 0.985F;
                defaultTtl = 16;
                break;
            case 3:
                this.f_107226_ = 0.06F;
                this.f_172258_ = 0.96F;
                defaultTtl = 14;
                break;
            case 4:
                this.f_107226_ = 0.015F;
                this.f_172258_ = 0.90F;
                defaultTtl = 26;
                break;
            default:
                this.f_107226_ = -0.008F;
                this.f_172258_ = 0.92F;
                defaultTtl = 18;
                break;
        }

        int ttl = opt.life() > 0 ? opt.life() : defaultTtl;
        // The random bound is at least 2, and the lifetime is never below 2. For example, style 4
        // with no life gives 26 plus a draw bounded by 6.
        this.f_107225_ = Math.max(2, ttl + this.f_107223_.m_188503_(Math.max(2, ttl / 4)));

        int sheet = opt.sheet();
        // Sheets 1 and 2 start at a random roll. Both roll fields get the same value so the first
        // frame has nothing to blend from.
        if (sheet == 1 || sheet == 2) {
            this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
            this.f_107204_ = this.f_107231_;
        }

        pick();
    }

    // True when the first solid block below is light-coloured and well lit.
    static boolean brightGround(ClientLevel level, double x, double y, double z) {
        // The scan begins at the block holding the point itself, then steps down at most five
        // blocks.
        BlockPos.MutableBlockPos at = BlockPos.m_274561_(x, y, z).m_122032_();
        for (int i = 0; i < 5; i++) {
            BlockState state = level.m_8055_(at);
            if (!state.m_60795_()) {
                int col = state.m_284242_(level, at).f_283871_;
                // A block whose map colour has luma under 0.62 ends the scan as not bright,
                // whatever lies further down.
                if (MoteOptions.luma(col) < 0.62F) return false;
                BlockPos above = at.m_7494_();
                // Light is read in the block above the hit one. Sky light is reduced by m_7445_;
                // for example, sky 15 minus 11 gives 4. It is then compared with block light, and
                // the larger must be at least 10.
                int sky = level.m_45517_(LightLayer.SKY, above) - level.m_7445_();
                int block = level.m_45517_(LightLayer.BLOCK, above);
                return Math.max(sky, block) >= 10;
            }
            at.m_122173_(Direction.DOWN);
        }
        // If no block in the five steps had m_60795_ false, the ground counts as not bright.
        return false;
    }

    private void pick() {
        if (this.sheet == 0) {
            int run = this.rimmed ? 4 : 4;
            // The frame index grows with age over four steps and is capped at 3. With f_107225_ =
            // 20 and f_107224_ = 10, k = 10·4/20 = 2, which becomes frame 6 when rimmed.
            // Math.max(1, …) keeps the divisor above zero.
            int k = Math.min(run - 1,
                    this.f_107224_ * run / Math.max(1, this.f_107225_));
            m_108337_(Flipbook.sprite(this.sprites, (this.rimmed ? 4 : 0) + k, 8));
        } else {
            // Sheets other than 0 hand the sprite choice to m_108339_ with the whole sprite set.
            m_108339_(this.sprites);
        }
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        pick();
        float remaining = 1.0F - (float) this.f_107224_ / (float) this.f_107225_;
        // The fade-out starts once remaining drops below 1/1.6, about the last 62% of life.
        float out = Math.min(1.0F, remaining * 1.6F);
        // Structural motes fade in over their first tick. The factor is 0.5 at age 0 and 1 from
        // age 1 on.
        float in = this.structural ? Math.min(1.0F, (this.f_107224_ + 1) / 2.0F) : 1.0F;
        this.f_107230_ = in * out * this.opacity;
    }

    @Override
    protected int m_6355_(float partialTick) {
        // Glowing covering motes use one fixed packed light value instead of the light sampled by
        // the base class.
        return this.glows ? 0x00F000F0 : super.m_6355_(partialTick);
    }

    @Override
    public ParticleRenderType m_7556_() {
        // Covering motes blend over the scene with alpha; the rest add their colour through
        // ADDITIVE.
        return this.cover ? MoteRenderType.ALPHA : MoteRenderType.ADDITIVE;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<MoteOptions> {

        @Override
        @Nullable
        public Particle m_6966_(MoteOptions opt, ClientLevel level,
                                double x, double y, double z, double vx, double vy, double vz) {
            return new MoteParticle(level, x, y, z, vx, vy, vz, opt, this.sprites);
        }
    }
}
