// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.Particle: only what Inkwright uses; not the real class. Holds position, motion, colour and age; ticks plainly (gravity, motion, friction; no collision); draws nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    private AABB bb;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    private boolean removed;
    protected float bbWidth = 0.6F;
    protected float f_107222_ = 1.8F;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        // Every particle here lives 20 ticks unless a subclass changes it, whereas Minecraft picks
        // a random lifetime of (int)(4 / (random * 0.9 + 0.1)) ticks.
        this.f_107225_ = 20;
        m_107250_(0.2F, 0.2F);
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
    }

    /**
     * The given velocity is kept as is here, whereas Minecraft's constructor with velocity adds
     * random jitter, rescales the result and adds a small upward push.
     */
    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        move(f_107215_, f_107216_, f_107217_);
        // Only friction slows the particle here, whereas Minecraft also damps horizontal speed
        // while the particle is on the ground.
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    public void move(double dx, double dy, double dz) {
        m_107264_(f_107212_ + dx, f_107213_ + dy, f_107214_ + dz);
    }

    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType m_7556_();

    /**
     * This stub returns a fixed light value wherever the particle is, whereas Minecraft reads the
     * level's light at the particle's block.
     */
    protected int m_6355_(float partialTick) {
        return 15728880;
    }

    public void m_107274_() {
        removed = true;
    }

    public boolean m_107276_() {
        return !removed;
    }

    public AABB m_107277_() {
        return bb;
    }

    protected void m_107250_(float width, float height) {
        this.bbWidth = width;
        this.f_107222_ = height;
        if (bb != null) m_107264_(f_107212_, f_107213_, f_107214_);
    }

    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        float half = bbWidth / 2.0F;
        this.bb = new AABB(x - half, y, z - half, x + half, y + f_107222_, z + half);
    }

    public void m_107253_(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

}
