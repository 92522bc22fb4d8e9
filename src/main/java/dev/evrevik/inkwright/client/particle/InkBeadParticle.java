/*
 * Client-side ink bead particle that either clings in place or falls, with a flipbook sprite that
 * follows its age. The constructor sets colour, size, motion and lifetime from MoteOptions and
 * picks the first sprite. Each tick, a falling bead that reports f_107218_ hands itself over as a
 * BeadStain and is removed. Otherwise the bead advances its frame and fades its alpha. Its drawn
 * size pulses slightly through m_5902_.
 */
package dev.evrevik.inkwright.client.particle;

import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.vfx.VfxNode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public class InkBeadParticle extends TextureSheetParticle {

    /**
     * SIZE is passed to Flipbook.sprite with every frame lookup. FALL is the smallest lifetime a
     * falling bead may have.
     */
    static final int SIZE = 12;
    static final int FALL = 60;

    private static final VfxNode.Render.Flip PLAY = new VfxNode.Render.Flip(0, 0, 2, true);

    private final SpriteSet sprites;
    private final float wobblePhase;
    private final float seed;
    private final float opacity;
    private final boolean clinging;

    protected InkBeadParticle(ClientLevel level, double x, double y, double z,
                              double vx, double vy, double vz, MoteOptions opt, SpriteSet sprites) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.sprites = sprites;
        // The phase is a random draw times 2π, so beads spawned together do not pulse in step.
        this.wobblePhase = this.f_107223_.m_188501_() * 6.2831855F;
        this.seed = this.f_107223_.m_188501_();

        // Velocity is assigned from the arguments here, after the base constructor was given zero
        // motion.
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;

        m_107253_(opt.red(), opt.green(), opt.blue());
        this.opacity = opt.opacity();
        this.f_107663_ = 0.12F * opt.scale();

        // Style 1 selects a clinging bead; any other style value gives a falling bead.
        this.clinging = opt.style() == 1;
        if (this.clinging) {
            this.f_107226_ = 0.006F;
            this.f_172258_ = 0.60F;
            this.f_107219_ = false;
        } else {
            this.f_107226_ = 0.18F;
            this.f_172258_ = 0.98F;
            this.f_107219_ = true;
            m_107250_(0.05F, 0.05F);
        }

        // With no life given, ttl is 18 and the random bound is max(2, 18/4) = 4. The result is
        // never below 4.
        int ttl = opt.life() > 0 ? opt.life() : 18;
        this.f_107225_ = Math.max(4, ttl + this.f_107223_.m_188503_(Math.max(2, ttl / 4)));
        if (!this.clinging) {
            // A falling bead is kept for at least FALL ticks, even when a shorter life was
            // requested.
            this.f_107225_ = Math.max(this.f_107225_, FALL);
        }

        pick();
    }

    /**
     * Divides f_107224_ by f_107225_ and clamps the ratio to [0, 1]. That ratio, the raw f_107224_
     * and this bead's fixed seed go with PLAY and a count of 6 to Flipbook.cell. The resulting
     * cell is looked up at SIZE.
     */
    private void pick() {
        float t = Mth.m_14036_((float) this.f_107224_ / (float) this.f_107225_, 0.0F, 1.0F);
        m_108337_(Flipbook.sprite(this.sprites, Flipbook.cell(PLAY, 6, 0.0F, t, this.f_107224_, this.seed), SIZE));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // When m_107276_() is false after the base update, the tick ends without changing sprite
        // or alpha.
        if (!m_107276_()) return;

        // A falling bead that lands leaves a stain behind and disappears.
        if (!this.clinging && this.f_107218_) {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91061_.m_107344_(new BeadStain(
                    this.f_107208_, this.f_107212_, this.f_107213_, this.f_107214_,
                    this.f_107663_, this.f_107227_, this.f_107228_, this.f_107229_,
                    this.opacity, this.sprites, this.f_107223_.m_188501_()));
            // Returning right after removal skips the frame and fade work for a bead that no
            // longer exists.
            m_107274_();
            return;
        }

        pick();
        float remaining = 1.0F - (float) this.f_107224_ / (float) this.f_107225_;
        // Alpha stays at full opacity until remaining drops below 1/2.4 ≈ 0.42. At remaining 0.2
        // it is 0.48 × opacity.
        this.f_107230_ = Math.min(1.0F, remaining * 2.4F) * this.opacity;
    }

    @Override
    public float m_5902_(float partialTick) {
        float t = (float) this.f_107224_ + partialTick;
        // Size is scaled by 1 + 0.06·sin, so it swings between 0.94 and 1.06 of the base size.
        return super.m_5902_(partialTick) * (1.0F + 0.06F * Mth.m_14031_(t * 1.15F + this.wobblePhase));
    }

    @Override
    public ParticleRenderType m_7556_() {
        return MoteRenderType.ALPHA;
    }

    /**
     * Builds one bead per spawn request, using the sprite set the provider was registered with.
     */
    public record Provider(SpriteSet sprites) implements ParticleProvider<MoteOptions> {

        @Override
        @Nullable
        public Particle m_6966_(MoteOptions opt, ClientLevel level,
                                double x, double y, double z, double vx, double vy, double vz) {
            return new InkBeadParticle(level, x, y, z, vx, vy, vz, opt, this.sprites);
        }
    }
}
