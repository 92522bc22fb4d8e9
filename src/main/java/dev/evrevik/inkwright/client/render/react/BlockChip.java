package dev.evrevik.inkwright.client.render.react;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A particle drawn with a piece of a block's texture. Four modes ({@link Mode}): chips that bounce once
 * and settle, leaves that sway and settle, spray that vanishes when it lands or enters a fluid, and puffs
 * that fade quickly. It collides with block tops and walls, and can borrow block light at spawn
 * (see {@link #m_6355_}).
 */
public final class BlockChip extends TextureSheetParticle {

    /**
     * CHIP bounces once then settles, LEAF sways, SPRAY vanishes on landing or in a fluid, and
     * PUFF fades over its whole life.
     */
    public enum Mode { CHIP, LEAF, SPRAY, PUFF }

    private final Mode mode;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;
    /** Spin speed, doubling as the spin direction. */
    private float spin;
    /** Lets a chip bounce once before it settles. */
    private boolean bounced;
    private boolean settled;
    /** Phase for the flutter, so no two leaves move alike. */
    private final float phase;

    BlockChip(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
              TextureAtlasSprite sprite, float[] uv, int tint, float shade, float size, Mode mode) {
        super(level, x, y, z, 0, 0, 0);
        this.mode = mode;
        this.m_108337_(sprite);
        u0 = uv[0];
        u1 = uv[1];
        v0 = uv[2];
        v1 = uv[3];
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_107663_ = size;
        // Neither side is ever set below 0.05, however small size is.
        this.m_107250_(Math.max(0.05F, size), Math.max(0.05F, size));
        this.f_107219_ = true;

        float shadeIt = shade;
        // Each channel of the 0xRRGGBB tint is scaled by shade. For example, 0x80FF40 with shade
        // 0.5 gives about 0.25, 0.5 and 0.125.
        this.f_107227_ = shadeIt * ((tint >> 16) & 0xFF) / 255f;
        this.f_107228_ = shadeIt * ((tint >> 8) & 0xFF) / 255f;
        this.f_107229_ = shadeIt * (tint & 0xFF) / 255f;

        // Both angles start at the same random value in [0, 2π), as each tick leaves them before
        // spinning.
        this.f_107231_ = f_107223_.m_188501_() * (float) Math.PI * 2f;
        this.f_107204_ = f_107231_;
        this.phase = f_107223_.m_188501_() * (float) Math.PI * 2f;

        switch (mode) {
            case CHIP -> {
                this.f_107226_ = 1.0f;
                this.f_172258_ = 0.98f;
                // Lifetimes are 28 to 45 ticks for a chip, 34 to 55 for a leaf, 16 to 25 for spray
                // and 14 to 23 for a puff.
                this.f_107225_ = 28 + f_107223_.m_188503_(18);
                // This is a random sign times 0.25 to 0.6, and a bounce halves and reverses it.
                this.spin = (f_107223_.m_188499_() ? 1 : -1) * (0.25f + f_107223_.m_188501_() * 0.35f);
            }
            case LEAF -> {
                this.f_107226_ = 0.10f;
                this.f_172258_ = 0.93f;
                this.f_107225_ = 34 + f_107223_.m_188503_(22);
                this.spin = (f_107223_.m_188499_() ? 1 : -1) * (0.08f + f_107223_.m_188501_() * 0.12f);
            }
            case SPRAY -> {
                this.f_107226_ = 0.9f;
                this.f_172258_ = 0.98f;
                this.f_107225_ = 16 + f_107223_.m_188503_(10);
                // This is the same 0.8 the tick uses as spray's full alpha.
                this.f_107230_ = 0.8f;
                this.spin = 0;
            }
            case PUFF -> {
                this.f_107226_ = 0.12f;
                this.f_172258_ = 0.86f;
                this.f_107225_ = 14 + f_107223_.m_188503_(10);
                this.spin = (f_107223_.m_188499_() ? 1 : -1) * 0.1f;
            }
        }
    }

    @Override
    protected float m_5970_() { return u0; }

    @Override
    protected float m_5952_() { return u1; }

    @Override
    protected float m_5951_() { return v0; }

    @Override
    protected float m_5950_() { return v1; }

    /** How many levels of block light this chip borrows, 0 to 15. */
    private int lit;

    /** Set by the burst with the block light measured at spawn. */
    void lend(int blockLight) {
        this.lit = Math.max(0, Math.min(15, blockLight));
    }

    /**
     * The world light at the particle, with the block light raised to at least the borrowed level while
     * that level fades out.
     */
    @Override
    protected int m_6355_(float pt) {
        int wp = super.m_6355_(pt);
        if (lit <= 0) {
            return wp;
        }
        // The borrowed light fades out over the first 30 ticks.
        float fade = 1.0f - (f_107224_ + pt) / 30.0f;
        int lent = Math.round(lit * Mth.m_14036_(fade, 0.0f, 1.0f));
        int block = Math.max(wp & 0xFFFF, lent << 4);
        return (wp & ~0xFFFF) | block;
    }

    @Override
    public ParticleRenderType m_7556_() { return ParticleRenderType.f_107429_; }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;

        // The age is compared before the increment, so the particle is removed on the tick its age
        // reaches the lifetime.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // A settled particle no longer moves; a puff keeps its linear fade, others fade over their
        // last 8 ticks.
        if (settled) {
            this.f_107230_ = mode == Mode.PUFF ? 0.9f * (1.0f - (float) f_107224_ / f_107225_) : fadeOut(8);
            return;
        }

        // Gravity.
        this.f_107216_ -= 0.04 * f_107226_;

        if (mode == Mode.LEAF) {
            // Sway side to side like a leaf falling, instead of a straight drop.
            float sway = Mth.m_14031_(this.f_107224_ * 0.35f + phase) * 0.006f;
            this.f_107215_ += sway;
            this.f_107217_ += Mth.m_14089_(this.f_107224_ * 0.29f + phase) * 0.004f;
        }

        // This keeps the value from before the step and damping, which the bounce and the spray
        // check go by.
        double preY = this.f_107216_;
        step(this.f_107215_, this.f_107216_, this.f_107217_);

        this.f_107215_ *= f_172258_;
        this.f_107216_ *= f_172258_;
        this.f_107217_ *= f_172258_;
        this.f_107231_ += spin;

        if (f_107218_) {
            switch (mode) {
                case CHIP -> {
                    // Only a first landing below -0.08 bounces. For example, preY -0.4 sends it
                    // back up at 0.14, and any later or softer landing settles.
                    if (!bounced && preY < -0.08) {
                        bounced = true;
                        this.f_107216_ = -preY * 0.35;
                        this.f_107215_ *= 0.55;
                        this.f_107217_ *= 0.55;
                        spin *= -0.5f;
                    } else {
                        settled = true;
                        this.f_107215_ = 0;
                        this.f_107216_ = 0;
                        this.f_107217_ = 0;
                        this.spin = 0;
                        // This never extends the lifetime; it only cuts it to at most 14 more
                        // ticks.
                        this.f_107225_ = Math.min(f_107225_, this.f_107224_ + 14);
                    }
                }
                case LEAF, PUFF -> {
                    settled = true;
                    this.f_107225_ = Math.min(f_107225_, this.f_107224_ + 6);
                }
                case SPRAY -> {
                    // Spray vanishes as soon as it lands.
                    this.m_107274_();
                    return;
                }
            }
        } else if (mode == Mode.SPRAY && preY < 0) {
            // This is checked only while falling: spray ends once its block position holds a
            // fluid.
            if (!f_107208_.m_6425_(BlockPos.m_274561_(f_107212_, f_107213_, f_107214_)).m_76178_()) {
                this.m_107274_();
                return;
            }
        }

        float alpha = switch (mode) {
            case SPRAY -> 0.8f * fadeOut(4);
            // The fade is linear over the whole life, so age 7 of 14 gives 0.45.
            case PUFF -> 0.9f * (1.0f - (float) f_107224_ / f_107225_);
            default -> fadeOut(8);
        };
        this.f_107230_ = alpha;
    }

    /**
     * This stays 1 until the last lastTicks ticks, then drops to 0. For example, lifetime 40 at
     * age 36 with 8 gives 0.5.
     */
    private float fadeOut(int lastTicks) {
        return Mth.m_14036_((float) (f_107225_ - f_107224_) / lastTicks, 0f, 1f);
    }

    /** Scratch position for block lookups. */
    private static final BlockPos.MutableBlockPos AT = new BlockPos.MutableBlockPos();

    /**
     * Height of the top of the collision shape of the block at (sx, wy, sz) when {@code wy} is below it,
     * {@code NaN} when there is no such block or {@code wy} is not below its top.
     */
    private double solidTop(double sx, double wy, double sz) {
        AT.m_122178_(Mth.m_14107_(sx), Mth.m_14107_(wy), Mth.m_14107_(sz));
        BlockState state = this.f_107208_.m_8055_(AT);
        if (state.m_60795_()) {
            return Double.NaN;
        }
        VoxelShape shape = state.m_60812_(this.f_107208_, AT);
        if (shape.m_83281_()) {
            return Double.NaN;
        }
        // The shape's highest point, wherever it is within the block.
        double top = AT.m_123342_() + shape.m_83297_(Direction.Axis.Y);
        return wy < top ? top : Double.NaN;
    }

    /**
     * Moves horizontally, reflecting off walls, then vertically, landing on block tops or stopping under
     * ceilings.
     */
    private void step(double dx, double dy, double dz) {
        double nx = this.f_107212_ + dx;
        double nz = this.f_107214_ + dz;
        // Probing 0.02 above the current height keeps the surface it rests on from counting as a
        // wall, since a top at or below that point gives NaN.
        if (!Double.isNaN(solidTop(nx, this.f_107213_ + 0.02, nz))) {
            // A wall reverses the horizontal motion at 0.3 of its speed and keeps the old x and z.
            this.f_107215_ = -this.f_107215_ * 0.3;
            this.f_107217_ = -this.f_107217_ * 0.3;
            nx = this.f_107212_;
            nz = this.f_107214_;
        }

        double ny = this.f_107213_ + dy;
        // The flag is reset on each step, so it reflects only this tick's move.
        f_107218_ = false;
        if (dy < 0) {
            // Check each block from the current one downward, so the highest top is found first.
            for (int by = Mth.m_14107_(this.f_107213_); by >= Mth.m_14107_(ny); by--) {
                // In each block passed through, the lowest point reached is tested. For example,
                // falling from 65.3 to 63.8 onto a full block at 64 tests 64 and lands at 65.
                double top = solidTop(nx, Math.max(ny, by), nz);
                if (!Double.isNaN(top)) {
                    ny = top;
                    f_107218_ = true;
                    break;
                }
            }
        } else if (dy > 0 && !Double.isNaN(solidTop(nx, ny + this.f_107222_, nz))) {
            // When blocked upward, it stays at the current height and stops rising.
            ny = this.f_107213_;
            this.f_107216_ = 0;
        }
        this.m_107264_(nx, ny, nz);
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float pt) {
        // Render raised by the quad size, so the quad's bottom edge sits at the particle's position.
        double s = this.f_107663_;
        // Both are lowered again in finally, so a failing render leaves the position unchanged.
        this.f_107213_ += s;
        this.f_107210_ += s;
        try {
            super.m_5744_(buffer, camera, pt);
        } finally {
            this.f_107213_ -= s;
            this.f_107210_ -= s;
        }
    }
}
