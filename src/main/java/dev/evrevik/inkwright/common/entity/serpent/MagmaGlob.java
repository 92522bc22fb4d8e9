package dev.evrevik.inkwright.common.entity.serpent;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.joml.Vector3f;

public class MagmaGlob extends Projectile {

    public static final double GRAVITY = 0.06;
    public static final float SPLASH = 5.0F;
    public static final double SPLASH_RADIUS = 2.5;

    // the aim point the glob comes down on, synced to clients
    private static final EntityDataAccessor<Vector3f> LAND =
            SynchedEntityData.m_135353_(MagmaGlob.class, EntityDataSerializers.f_268676_);

    public MagmaGlob(EntityType<? extends MagmaGlob> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    // Throws a glob on a ballistic arc from `from` that lands on `aim`; the flight takes
    // 18 to 50 ticks depending on the horizontal distance.
    public static MagmaGlob launch(ServerLevel level, Entity owner, Vec3 from, Vec3 aim) {
        MagmaGlob glob = new MagmaGlob(SerpentEntities.MAGMA_GLOB.get(), level);
        glob.m_5602_(owner);
        glob.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        Vec3 delta = aim.m_82546_(from);
        // A horizontal distance of 14 gives 18 + 10 = 28 ticks. A distance of 0 gives 18, and 44.8
        // or more hits the cap of 50.
        int flight = Mth.m_14045_((int) (18 + Math.hypot(delta.f_82479_, delta.f_82481_) / 1.4), 18, 50);
        // choose the launch vy so the arc lands on the mark after `flight` ticks: with position
        // p(t) = p0 + vy*t - 0.06*t(t-1)/2 and p(flight) = aim, solve
        // vy*flight = Δy + 0.06*flight*(flight-1)/2.
        double vy = (delta.f_82480_ + 0.06 * flight * (flight - 1) / 2.0) / flight;
        // With flight 28 and Δy 0, vy = 0.06 * 28 * 27 / 2 / 28 = 0.81. Horizontal speed stays
        // constant, so x and z also arrive at exactly `flight`.
        glob.m_20334_(delta.f_82479_ / flight, vy, delta.f_82481_ / flight);
        // The landing point is synced so the client-side culling box can take it in.
        glob.f_19804_.m_135381_(LAND, new Vector3f((float) aim.f_82479_, (float) aim.f_82480_, (float) aim.f_82481_));
        return glob;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(LAND, new Vector3f());
    }

    public Vec3 landing() {
        Vector3f v = this.f_19804_.m_135370_(LAND);
        return new Vec3(v.x(), v.y(), v.z());
    }

    // widen the culling box to take in the landing point as well
    @Override
    public AABB m_6921_() {
        return super.m_6921_().m_82367_(new AABB(landing(), landing()).m_82400_(SPLASH_RADIUS + 1.0));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        // A cancelled Forge impact event lets the glob fly on through the hit.
        if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) {
            m_6532_(hit);
            return;
        }
        Vec3 vel = this.m_20184_();
        this.m_6034_(this.m_20185_() + vel.f_82479_, this.m_20186_() + vel.f_82480_, this.m_20189_() + vel.f_82481_);
        // Gravity is subtracted after the move, which matches the t(t-1)/2 term in launch.
        // Swapping the order would make the arc miss the mark.
        this.m_20334_(vel.f_82479_, vel.f_82480_ - GRAVITY, vel.f_82481_);
        if (this.m_9236_().f_46443_) {
            // trail particles only where SerpentFx doesn't already cover the glob
            if (!SerpentFx.covers(this, "magma_glob")) {
                MagmaSerpent.particle(this.m_9236_(), ParticleTypes.f_123744_, m_20185_(), m_20186_() + 0.3, m_20189_(), 0, 0, 0);
                if (this.f_19796_.m_188503_(3) == 0) {
                    MagmaSerpent.particle(this.m_9236_(), ParticleTypes.f_123755_, m_20185_(), m_20186_() + 0.3, m_20189_(), 0, 0.02, 0);
                }
            }
        } else if (this.f_19797_ > 200 || this.m_20186_() < this.m_9236_().m_141937_()) {
            // expires after 200 ticks or once below the world
            this.m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // The glob passes through the serpent, its parts and molten pools instead of bursting on
        // them.
        return super.m_5603_(entity)
                && !(entity instanceof SerpentPart)
                && !(entity instanceof MagmaSerpent)
                && !(entity instanceof MoltenPool);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        splash(hit.m_82450_());
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        splash(hit.m_82450_());
    }

    private void splash(Vec3 at) {
        // Damage, the pool and effects are all server-side, so the client does nothing here.
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Entity owner = m_19749_();
        for (LivingEntity living : server.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(SPLASH_RADIUS), e -> e.m_6084_() && !(e instanceof MagmaSerpent))) {
            // distance measured from the middle of the body
            if (living.m_20182_().m_82520_(0.0, living.m_20206_() / 2.0, 0.0).m_82554_(at) > 3.3) {
                continue;
            }
            living.f_19802_ = 0;
            // Fire is only set when the damage actually lands.
            if (living.m_6469_(this.m_269291_().m_269299_(this, owner instanceof LivingEntity shooter ? shooter : null), SPLASH)) {
                living.m_20254_(1);
            }
        }
        // leave a molten pool on the ground beneath the impact
        Vec3 ground = groundUnder(server, at);
        if (ground != null) {
            server.m_7967_(MoltenPool.at(server, ground, 2.5F, 80));
        }
        // Effects go on the ground point when one was found, otherwise at the impact.
        Sfx.vfx(server, "magma_splash", ground != null ? ground : at, Sfx.UP, 1.0F);
        // particle burst when SerpentFx doesn't draw the splash itself
        if (!SerpentFx.drawn("magma_splash")) {
            Sfx.burst(server, at, 2.0, 0xFFFF8A2A);
            Sfx.flame(server, at, 1.8, 0xFFFF8A2A, 14);
        }
        server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12031_, SoundSource.HOSTILE, 2.0F, 0.6F);
        // One splash per glob, even if several entities were hit.
        this.m_146870_();
    }

    // Top of the first block with a collision shape, searching six blocks down from `at`;
    // null if there is none.
    static Vec3 groundUnder(ServerLevel level, Vec3 at) {
        // Starting half a block up means an impact at y 65.0 checks block 65 first, then finds
        // block 64 with a full shape and returns y 65.0. Six blocks are tried, 65 down to 60.
        BlockPos.MutableBlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_ + 0.5, at.f_82481_).m_122032_();
        for (int i = 0; i < 6; i++) {
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                return new Vec3(at.f_82479_, pos.m_123342_() + level.m_8055_(pos).m_60812_(level, pos).m_83297_(Direction.Axis.Y), at.f_82481_);
            }
            pos.m_122184_(0, -1, 0);
        }
        return null;
    }

    @Override
    public boolean m_6060_() {
        return false;
    }
}
