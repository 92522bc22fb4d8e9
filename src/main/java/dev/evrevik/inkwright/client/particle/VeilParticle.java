/*
 * Large soft translucent particle drawn as two rolled, camera-facing cards. pick chooses both card
 * frames from one flipbook run. The second card is then drawn in m_5744_ after the base quad, at
 * SECOND size and TURN extra roll. Alpha rises and falls as a sine over the particle's life,
 * scaled by a share from Crowd. Each tick also calls Soft.ask, and the particle always uses the
 * ALPHA_SOFT render type.
 */
package dev.evrevik.inkwright.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.render.Soft;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.vfx.VfxNode;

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

public class VeilParticle extends TextureSheetParticle {

    /**
     * PEAK is the alpha at mid-life before share scales it. SECOND is the size factor of the
     * second card. TURN is the roll added to the second card.
     */
    static final float PEAK = 0.30F;
    static final float SECOND = 0.78F;
    static final float TURN = 1.9F;

    private static final VfxNode.Render.Flip PLAY = new VfxNode.Render.Flip(0, 0, 3, true);

    private final SpriteSet sprites;
    private final float spin;
    private final float seed;
    private final float share;
    /**
     * run is the frame offset into the sheet: 16 for dark options, 0 otherwise.
     */
    private final int run;
    private int frame;
    private int second;

    protected VeilParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, MoteOptions opt, SpriteSet sprites) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.sprites = sprites;

        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;

        m_107253_(opt.red(), opt.green(), opt.blue());
        this.f_107663_ = 0.48F * opt.scale();
        this.f_107219_ = false;

        if (opt.style() == 4) {
            this.f_107226_ = 0.004F;
            this.f_172258_ = 0.96F;
        } else {
            this.f_107226_ = -0.001F;
            this.f_172258_ = 0.96F;
        }

        int ttl = opt.life() > 0 ? opt.life() : 60;
        this.f_107225_ = Math.max(10, ttl + this.f_107223_.m_188503_(Math.max(2, ttl / 4)));

        this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
        this.f_107204_ = this.f_107231_;
        // The spin direction is random, with a fixed magnitude of 0.0035 added to the roll per
        // tick.
        this.spin = (this.f_107223_.m_188499_() ? 1.0F : -1.0F) * 0.0035F;
        this.seed = this.f_107223_.m_188501_();

        // Crowd.share takes the level's m_46467_ value and the spawn point. The result is scaled
        // by the option opacity and fixed for the particle's life.
        this.share = Crowd.share(level.m_46467_(), x, y, z) * opt.opacity();
        this.run = opt.dark() ? 16 : 0;

        pick();
        // Alpha is zeroed after the first pick, so the veil stays invisible until its first tick.
        this.f_107230_ = 0.0F;
    }

    private void pick() {
        float t = Mth.m_14036_((float) this.f_107224_ / (float) this.f_107225_, 0.0F, 1.0F);
        int count = this.run == 0 ? 16 : 16;
        int size = this.run == 0 ? 32 : 32;
        this.frame = this.run + Flipbook.cell(PLAY, count, 0.0F, t, this.f_107224_, this.seed);
        // The second card plays the same run a third of the way ahead.
        this.second = this.run + (Flipbook.cell(PLAY, count, 0.0F, t, this.f_107224_, this.seed)
                + count / 3) % count;
        m_108337_(Flipbook.sprite(this.sprites, this.frame, size));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        pick();
        // Soft.ask is called with the level's m_46467_ value on every tick the veil lives.
        Soft.ask(this.f_107208_.m_46467_());

        // The current roll is copied into f_107204_ before spin is added, so rendering can blend
        // between the two.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.spin;

        float t = Mth.m_14036_((float) this.f_107224_ / (float) this.f_107225_, 0.0F, 1.0F);
        // sin(πt) is 0 at birth and at death and peaks at t = 0.5, where alpha is 0.30 × share.
        this.f_107230_ = PEAK * this.share * Mth.m_14031_(t * (float) Math.PI);
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        // The base quad is drawn first with the main frame. The second card is added to the same
        // buffer afterwards.
        super.m_5744_(buffer, camera, partialTicks);
        Vec3 eye = camera.m_90583_();
        // The position is blended between the paired fields by partialTicks, then the camera's
        // m_90583_ vector is subtracted.
        float px = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - eye.m_7096_());
        float py = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - eye.m_7098_());
        float pz = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - eye.m_7094_());
        float roll = Mth.m_14179_(partialTicks, this.f_107204_, this.f_107231_) + TURN;
        int size = this.run == 0 ? 32 : 32;
        // The second card reuses the particle's colour and light, with 0.85 of its alpha.
        Cards.facing(buffer, camera, px, py, pz, m_5902_(partialTicks) * SECOND, roll,
                Flipbook.sprite(this.sprites, this.second, size),
                this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_ * 0.85F, m_6355_(partialTicks));
    }

    @Override
    public ParticleRenderType m_7556_() {
        return MoteRenderType.ALPHA_SOFT;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<MoteOptions> {

        @Override
        @Nullable
        public Particle m_6966_(MoteOptions opt, ClientLevel level,
                                double x, double y, double z, double vx, double vy, double vz) {
            return new VeilParticle(level, x, y, z, vx, vy, vz, opt, this.sprites);
        }
    }
}
