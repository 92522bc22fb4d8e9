package dev.evrevik.inkwright.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.common.vfx.VfxNode;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** One placed blob of a stain: spreads in, holds, then fades out. */
final class BeadStain extends TextureSheetParticle {
    /** Ticks for the blob to spread from a small mark to full size. */
    static final int SPREAD = 4;

    /** Ticks a finished blob holds before it starts to fade. */
    static final int HOLD = 20;

    /** Total lifespan: the hold, then the fade. */
    static final int LIFE = HOLD + 20;

    /** How far the blob sits above the surface it was drawn on. */
    static final double LIFT = 0.03;

    /** Peak diameter as a multiple of the bead's drawn size. */
    static final float SPLASH = 1.8F;

    /**
     * Zero fields and false, held as one shared constant, so every stain picks its cell with the
     * same settings.
     */
    private static final VfxNode.Render.Flip SPREADING = new VfxNode.Render.Flip(0, 0, 0, false);

    private final SpriteSet sprites;
    private final float yaw;
    private final float opacity;
    private final float seed;

    BeadStain(final ClientLevel level, final double x, final double y, final double z,
            final float dropSize, final float r, final float g, final float b, final float opacity,
            final SpriteSet sprites, final float seed) {
        // Raised by LIFT so the flat card does not lie exactly in the surface it was drawn on.
        super(level, x, y + LIFT, z);
        this.sprites = sprites;
        m_107253_(r, g, b);
        this.opacity = opacity;
        this.seed = seed;
        // Cards.level takes this as the half-width, so the card is twice this wide: a 0.5 drop
        // gives 0.9 here and a 1.8-wide square.
        this.f_107663_ = dropSize * SPLASH;
        // Each seed fixes one yaw: a seed of 0.25 turns the card a quarter turn.
        this.yaw = seed * (float) Math.PI * 2.0F;
        this.f_107225_ = LIFE;
        // The zeroes and the false below keep the stain fixed where it was placed.
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.f_107215_ = this.f_107216_ = this.f_107217_ = 0.0;
        this.f_107230_ = opacity;
        // Picks a sprite here so the first frame already has one.
        pick();
    }

    /** Stain cells sit after the drop cells on the shared sheet. */
    private void pick() {
        // Only the offset into the stain cells is chosen here; pick adds BEAD_DROP to reach them.
        final int cell = Flipbook.cell(SPREADING, Flipbook.BEAD_STAIN, 30.0F, 0.0F, this.f_107224_, this.seed);
        // The size BEAD_DROP + BEAD_STAIN (12) caps the index at the last stain cell.
        this.m_108337_(Flipbook.sprite(this.sprites, Flipbook.BEAD_DROP + cell, Flipbook.BEAD_DROP + Flipbook.BEAD_STAIN));
    }

    @Override
    public void m_5989_() {
        // The base tick is not called, so the previous position is copied by hand; the stain never
        // moves, so both stay equal.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Compared before the increment: the stain is removed on the tick the count has already
        // reached LIFE (40).
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        this.pick();
        // Full opacity up to HOLD, then linear to zero at LIFE: at 30 ticks, 1 - 10/20 gives half.
        this.f_107230_ = this.opacity * (this.f_107224_ <= HOLD
                ? 1.0F : Mth.m_14036_(1.0F - (this.f_107224_ - HOLD) / (float) (LIFE - HOLD), 0.0F, 1.0F));
    }

    @Override
    public void m_5744_(final VertexConsumer buffer, final Camera camera, final float partialTicks) {
        final Vec3 eye = camera.m_90583_();
        // Starts as a small mark and reaches full size over SPREAD ticks.
        final float grow = Mth.m_14036_((this.f_107224_ + partialTicks) / (float) SPREAD, 0.35F, 1.0F);
        // Uses the current position without blending over partialTicks; the stain does not move.
        Cards.level(buffer, (float) (this.f_107212_ - eye.m_7096_()), (float) (this.f_107213_ - eye.m_7098_()),
                (float) (this.f_107214_ - eye.m_7094_()),
                this.f_107663_ * grow, this.yaw,
                this.f_108321_, this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_,
                this.m_6355_(partialTicks));
    }

    @Override
    public ParticleRenderType m_7556_() {
        return MoteRenderType.ALPHA;
    }
}
