package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * A walking vortex. Each tick it steps along its heading, following the
 * ground, pulls nearby living entities into a spinning, rising slipstream,
 * bites those inside its radius at intervals, tears loose blocks up off the
 * ground and keeps them spinning. When its lifetime ends it throws everything
 * caught outward and up in a final burst.
 */
public class WeftVortexEntity extends Entity {

    private static final double  TRAVEL  = 0.26;   // blocks/tick (~5.2/s)
    private static final double  REACH   = 2.2;    // drag reach as a multiple of the radius
    private static final int     BITE_INTERVAL = 10;
    private static final int     LIFT_INTERVAL = 3;   // a loose block hops up every N ticks
    private static final int     LIFT_PER_BITE = 2;   // blocks tried per lift pass
    private static final double  CLIMB   = 0.75;   // max step‑up while walking (blocks)
    private static final double  INWARD  = 0.45;   // carry toward the eye…
    private static final double  TANGENT = 0.55;   // …and around it
    private static final double  PULL    = 0.075;  // momentum blended toward spin/tick
    private static final double  SWIRL_DAMP = 0.8;
    private static final double  LIFT    = 0.12;
    private static final double  LIFT_CAP= 0.6;    // upward speed the lift never pushes past
    private static final double  THROW_OUT = 1.15; // the breaking wave, horizontal
    private static final double  THROW_UP  = 0.85; // the breaking wave, vertical
    private static final double  STRAY   = 4.0;    // how far past the column a spun piece is still looked for
    public static final  int     DEFAULT_LIFETIME = 130;
    public static final  float   DEFAULT_RADIUS   = 3.2f;
    public static final  float   DEFAULT_HEIGHT   = 6.0f;
    public static final  float   DEFAULT_BITE     = 3.0f;     // 1.5 hearts per bite
    public static final  int     RISE     = 10;
    public static final  int     FALL     = 20;

    private static final EntityDataAccessor<Integer> DATA_TINT =
            SynchedEntityData.m_135353_(WeftVortexEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(WeftVortexEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.m_135353_(WeftVortexEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.m_135353_(WeftVortexEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEADING_X =
            SynchedEntityData.m_135353_(WeftVortexEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEADING_Z =
            SynchedEntityData.m_135353_(WeftVortexEntity.class, EntityDataSerializers.f_135029_);

    private float bite = DEFAULT_BITE;
    private UUID ownerId;

    public WeftVortexEntity(EntityType<? extends WeftVortexEntity> type, Level level) {
        super(type, level);
        // Passes through blocks; walk() places it itself.
        this.f_19794_ = true;
        // No gravity: walk() follows the ground on its own.
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_TINT, 0xFF9EDBFF);       // pale blue
        this.f_19804_.m_135372_(DATA_LIFETIME, DEFAULT_LIFETIME);
        this.f_19804_.m_135372_(DATA_RADIUS, DEFAULT_RADIUS);
        this.f_19804_.m_135372_(DATA_HEIGHT, DEFAULT_HEIGHT);
        this.f_19804_.m_135372_(DATA_HEADING_X, 0f);
        this.f_19804_.m_135372_(DATA_HEADING_Z, 0f);
    }

    public void setTint(int argb) { this.f_19804_.m_135381_(DATA_TINT, argb); }

    public void setHeading(Vec3 horizontal) {
        Vec3 flat = new Vec3(horizontal.f_82479_, 0, horizontal.f_82481_);
        // Near‑zero input means "stand still"; normalizing it would divide by an almost‑zero
        // length.
        if (flat.m_82556_() < 1.0E-6) { f_19804_.m_135381_(DATA_HEADING_X, 0f); f_19804_.m_135381_(DATA_HEADING_Z, 0f); return; }
        flat = flat.m_82541_();
        f_19804_.m_135381_(DATA_HEADING_X, (float) flat.f_82479_);
        f_19804_.m_135381_(DATA_HEADING_Z, (float) flat.f_82481_);
    }

    /**
     * At least 1 tick, so the burst still fires.
     */
    public void setLifetime(int ticks) { f_19804_.m_135381_(DATA_LIFETIME, Math.max(1, ticks)); }
    /**
     * The 0.5 floor keeps reach at 1.1 or more, so drag() never divides by a zero reach.
     */
    public void setVortexRadius(float blocks) { f_19804_.m_135381_(DATA_RADIUS, Math.max(0.5f, blocks)); }
    public void setVortexHeight(float blocks) { f_19804_.m_135381_(DATA_HEIGHT, Math.max(1.0f, blocks)); }
    public void setBite(float damage) { this.bite = Math.max(0f, damage); }
    public void setOwner(UUID owner) { this.ownerId = owner; }

    public int    tint()           { return f_19804_.m_135370_(DATA_TINT); }

    /** Mixes the tint half‑and‑half toward an earthy brown, fully opaque. */
    static int debris(int argb) {
        // Each channel is at most 255 × 0.5 + 70 = 197.5, which rounds to 198, so no channel
        // spills into its neighbour. The default tint 0xFF9EDBFF gives r 149, g 171, b 175. Alpha
        // is replaced with opaque.
        int r = Math.round((argb >> 16 & 0xff) * 0.5F + 70.0F);
        int g = Math.round((argb >> 8 & 0xff) * 0.5F + 61.0F);
        int b = Math.round((argb & 0xff) * 0.5F + 47.0F);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    public int    lifetime()       { return f_19804_.m_135370_(DATA_LIFETIME); }
    public float  vortexRadius()   { return f_19804_.m_135370_(DATA_RADIUS); }
    public float  vortexHeight()   { return f_19804_.m_135370_(DATA_HEIGHT); }
    public Vec3   heading()        { return new Vec3(f_19804_.m_135370_(DATA_HEADING_X), 0, f_19804_.m_135370_(DATA_HEADING_Z)); }

    /** Smoothed rise‑and‑fall for the renders: grows in over {@link #RISE}
     *  ticks, fades out over the last {@link #FALL}. */
    public float fade(float partialTick) {
        float t = f_19797_ + partialTick;
        float life = lifetime();
        // With the default 130‑tick lifetime, tick 5 gives 0.5, full strength runs from tick 10 to
        // tick 110, and tick 120 gives 0.5 again. If the lifetime is under RISE + FALL, this
        // branch takes priority for the first 10 ticks.
        if (t < RISE) return Mth.m_14036_(t / (float) RISE, 0f, 1f);
        float left = life - t;
        if (left < FALL) return Mth.m_14036_(left / (float) FALL, 0f, 1f);
        return 1f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        walk();
        // The burst check comes before drag(), so the last tick throws entities outward instead of
        // pulling them in once more.
        if (!(m_9236_() instanceof ServerLevel level)) return;

        if (this.f_19797_ >= lifetime()) { burst(level); this.m_146870_(); return; }

        drag(level);                                   // every tick: the slipstream holds
        if (this.f_19797_ % BITE_INTERVAL == 0 && bite > 0) chew(level);
        lift(level);                                   // shake debris up off the ground to spin in
        churn(level);                                  // spin what's already up there

        // Dust motes in a debris shade of the tint.
        if (this.f_19797_ % 2 == 0) {
            double a = this.f_19796_.m_188500_() * Math.PI * 2.0;
            double r = vortexRadius() * (0.8 + this.f_19796_.m_188500_() * 0.5);
            double y = this.f_19796_.m_188500_() * vortexHeight();
            level.m_8767_(new MoteOptions(debris(tint()), 1.0f, 0, 20, 2),
                    m_20185_() + Math.cos(a) * r, m_20186_() + y, m_20189_() + Math.sin(a) * r, 1, 0, 0.05, 0, 0.02);
        }
        if (this.f_19797_ % 6 == 0) {
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_11893_, SoundSource.PLAYERS, 0.55f, 0.55f);
        }
    }

    // ------------------------------------------------------------------
    // Walking — heading × speed, height clamped to CLIMB per tick, following ground.
    // ------------------------------------------------------------------

    private void walk() {
        // Client and server both run walk() from the synced heading, so the client moves the
        // column without waiting for position updates. A zero heading leaves it standing in place.
        Vec3 step = heading().m_82490_(TRAVEL);
        double x = m_20185_() + step.f_82479_;
        double z = m_20189_() + step.f_82481_;
        double y = m_20186_();

        int ground = m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(x), Mth.m_14107_(z));
        // A column whose surface sits at or just above the bottom of the world is treated as
        // having no ground, and the height is kept. Otherwise a 5‑block ledge is climbed at 0.75
        // per tick, taking 7 ticks.
        if (ground > m_9236_().m_141937_() + 1) {
            // Follow the contour, but move at most CLIMB blocks up or down per tick.
            y += Mth.m_14008_(ground - y, -CLIMB, CLIMB);
        }
        this.m_6034_(x, y, z);
    }

    // ------------------------------------------------------------------
    // The slipstream — caught entities are pulled inward and around the
    // eye, and lifted up to a capped upward speed.
    // ------------------------------------------------------------------

    /** Every tick: pulls living entities within REACH × radius and between
     *  one block below the base and the top of the column. The grip is
     *  strongest at the centre and weakens toward the edge. */
    private void drag(ServerLevel level) {
        double r0 = vortexRadius(), reach = r0 * REACH, h = vortexHeight();
        AABB box = new AABB(m_20185_() - reach, m_20186_() - 1, m_20189_() - reach,
                m_20185_() + reach, m_20186_() + h, m_20189_() + reach);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, this::grips)) {
            double dx = m_20185_() - e.m_20185_(), dz = m_20189_() - e.m_20189_();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            if (horiz > reach) continue;                       // the box corners lie outside the circle
            double rise = e.m_20186_() - m_20186_();
            if (rise < -1 || rise > h) continue;               // below the base or above the top

            // Example with the default radius 3.2: reach is 7.04. At 3.52 blocks, taper is 0.5 and
            // grip is 0.075 × (0.3 + 0.35) = 0.04875. At the rim the grip never drops below
            // 0.0225, but the lift drops to zero.
            double taper = 1.0 - horiz / reach;                // strongest dead‑centre
            double grip  = PULL * (0.3 + 0.7 * taper);
            // At the eye there is no inward direction, so the entity there only rises.
            double inx = horiz < 1e-4 ? 0 : dx / horiz;        // toward the eye
            double inz = horiz < 1e-4 ? 0 : dz / horiz;
            // This tangent has the same sense as the heave in lift() and the spin in churn(), so
            // entities and debris turn the same way.
            double tx = inz, tz = -inx;                        // tangent around the eye
            double vx = (inx * INWARD + tx * TANGENT) * grip;
            double vz = (inz * INWARD + tz * TANGENT) * grip;
            Vec3 now = e.m_20184_();
            // An entity already rising at or above the cap keeps its own vertical speed; it is
            // neither slowed nor pushed further.
            double upnow = now.f_82480_ < LIFT_CAP                 // never pushed past the cap
                    ? Math.min(LIFT_CAP, now.f_82480_ + LIFT * taper) : now.f_82480_;
            // Old horizontal speed is scaled by 0.8 each tick. If nothing else acted, a
            // dead‑centre push of about 0.053 per tick would settle near 0.053 / 0.2 ≈ 0.27
            // blocks/tick.
            e.m_20334_(now.f_82479_ * SWIRL_DAMP + vx, upnow, now.f_82481_ * SWIRL_DAMP + vz);
            e.f_19789_ = 0;
            e.f_19864_ = true;
            // The player's client moves the player itself, so the new velocity has to be sent to
            // it directly or the pull would not show.
            if (e instanceof ServerPlayer p) p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));
        }
    }

    private void chew(ServerLevel level) {
        // Bites use the bare radius, not the wider drag reach, so entities are dragged long before
        // they are hurt. At the defaults that is 3 damage every 10 ticks.
        double reach = vortexRadius(), h = vortexHeight();
        AABB box = new AABB(m_20185_() - reach, m_20186_() - 1, m_20189_() - reach,
                m_20185_() + reach, m_20186_() + h, m_20189_() + reach);
        // A null or absent owner leaves the damage without an owner.
        Entity owner = ownerId == null ? null : level.m_8791_(ownerId);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, this::grips)) {
            double dx = m_20185_() - e.m_20185_(), dz = m_20189_() - e.m_20189_();
            if (dx * dx + dz * dz > reach * reach) continue;   // only inside the radius itself
            e.f_19802_ = 0;                                    // every bite lands
            e.m_6469_(m_269291_().m_269104_(this, owner), bite);
        }
    }

    // ------------------------------------------------------------------
    // Shaking debris up — random surface blocks around the column are
    // turned into falling blocks and heaved up for churn() to catch.
    // ------------------------------------------------------------------

    private void lift(ServerLevel level) {
        if (this.f_19797_ % LIFT_INTERVAL != 0) return;
        double r = vortexRadius();
        for (int i = 0; i < LIFT_PER_BITE; i++) {
            double a = this.f_19796_.m_188500_() * Math.PI * 2.0;
            // Picks a spot 0.45 to 1.2 radii from the centre. The source block is the topmost
            // block under that column, ignoring leaves.
            double d = r * (0.45 + this.f_19796_.m_188500_() * 0.75);   // distance from the centre
            double x = m_20185_() + Math.cos(a) * d, z = m_20189_() + Math.sin(a) * d;
            BlockPos col = BlockPos.m_274561_(x, m_20186_() + 1, z);
            BlockPos src = new BlockPos(col.m_123341_(),
                    level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.m_123341_(), col.m_123343_()) - 1,
                    col.m_123343_());
            BlockState state = level.m_8055_(src);
            if (state.m_60795_() || state.m_60800_(level, src) < 0) continue;   // air/unbreakable stay
            if (state.m_155947_() || !state.m_60819_().m_76178_()) continue;     // no block entities or fluids
            // Flag 3 is the usual value for a block change that updates neighbours and is sent to
            // clients.
            level.m_7731_(src, Blocks.f_50016_.m_49966_(), 3);
            FallingBlockEntity shard = FallingBlockEntity.m_201971_(level, src, state);
            shard.m_20242_(true);                                       // no gravity on the way up
            shard.f_31942_ = 1;
            shard.f_31943_ = false;                                     // drops no item if it can't land
            shard.m_149656_(2.0F, 20);
            // (−sin a, cos a) is the tangent at angle a, so shards leave already turning in the
            // spiral's direction.
            shard.m_20334_(-Math.sin(a) * 0.55, 0.55, Math.cos(a) * 0.55);  // a heave up and sideways
        }
    }

    // ------------------------------------------------------------------
    // Churning the caught debris — keep what's already up there moving in
    // the spiral (tangent + gentle pull toward a ring + light lift), with
    // gravity off while inside the column so it stays up rather than
    // raining back down. Damped each tick so it never flings out.
    // ------------------------------------------------------------------

    private void churn(ServerLevel level) {
        double r = vortexRadius(), h = vortexHeight();
        // The box reaches STRAY past the column, so a piece that drifted out since the last tick is still found.
        AABB box = new AABB(m_20185_() - r * 2 - STRAY, m_20186_() - 2, m_20189_() - r * 2 - STRAY,
                m_20185_() + r * 2 + STRAY, m_20186_() + h + 4, m_20189_() + r * 2 + STRAY);
        for (FallingBlockEntity fb : level.m_45976_(FallingBlockEntity.class, box)) {
            double dx = fb.m_20185_() - m_20185_(), dz = fb.m_20189_() - m_20189_();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // Pieces closer than 0.4 blocks are skipped, which keeps the divisions by horiz below
            // from blowing up.
            if (horiz < 0.4) continue;
            if (horiz > r * 2) { fb.m_20242_(false); continue; }   // left the column: gravity back on
            // 1 at the base, falling to 0 at the top and staying 0 above it, so the upward nudge
            // fades with height.
            double along = Math.max(0, 1.0 - (fb.m_20186_() - m_20186_()) / Math.max(1, h));
            double tx = -dz / horiz, tz = dx / horiz;                                       // tangent around the eye
            // Positive outside 0.8 radii and negative inside, so pieces settle toward a ring. At
            // radius 3.2 that ring is at 2.56. A piece at 4.56 gets a pull of 0.04.
            double pull = (horiz - r * 0.8) * 0.02;                                          // gentle pull to visual radius
            Vec3 cur = fb.m_20184_().m_82520_(
                    tx * 0.16 - (dx / horiz) * pull, 0.055 * along, tz * 0.16 - (dz / horiz) * pull).m_82490_(0.94);
            fb.m_20256_(cur);
            fb.m_20242_(fb.m_20186_() < m_20186_() + h);   // gravity off below the top, restored above it
        }
    }

    // ------------------------------------------------------------------
    // The burst — everything caught is thrown outward and up in a wave,
    // then a shockwave, screen shake, impact effect and sound.
    // ------------------------------------------------------------------

    private void burst(ServerLevel level) {
        double reach = vortexRadius() * REACH, h = vortexHeight();
        AABB box = new AABB(m_20185_() - reach, m_20186_() - 1, m_20189_() - reach,
                m_20185_() + reach, m_20186_() + h, m_20189_() + reach);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, this::grips)) {
            double dx = e.m_20185_() - m_20185_(), dz = e.m_20189_() - m_20189_();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            if (horiz > reach) continue;                       // the box corners lie outside the circle
            double ox, oz;
            // An entity exactly at the eye has no outward direction, so it is given a random one.
            if (horiz < 1e-4) { double a = this.f_19796_.m_188500_() * Math.PI * 2.0; ox = Math.cos(a); oz = Math.sin(a); }
            else { ox = dx / horiz; oz = dz / horiz; }
            // This replaces the entity's velocity instead of adding to it, so every caught entity
            // leaves at the same speed.
            e.m_20334_(ox * THROW_OUT, THROW_UP, oz * THROW_OUT);
            e.f_19864_ = true;
            if (e instanceof ServerPlayer p) p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));
        }
        // Debris still spinning gets its gravity back so it lands once the column is gone.
        double spun = vortexRadius() * 2 + STRAY;
        for (FallingBlockEntity fb : level.m_45976_(FallingBlockEntity.class, new AABB(m_20185_() - spun, m_20186_() - 2, m_20189_() - spun,
                m_20185_() + spun, m_20186_() + h + 4, m_20189_() + spun))) {
            fb.m_20242_(false);
        }

        Sfx.shockwave(level, this.m_20182_(), vortexRadius() * 2.0, tint());
        Sfx.shake(level, this.m_20182_(), 3.2F, 24.0, 10);     // screen shake on the way out
        Sfx.impact(level, this.m_20182_(), Screen.Impact.BURST, 24.0, tint());
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 0.9f, 0.7f);
    }

    private boolean grips(LivingEntity e) {
        // Only the owner is exempt, matched by UUID. With no owner, every living non‑spectator can
        // be caught.
        return e.m_6084_() && !e.m_5833_() && (ownerId == null || !e.m_20148_().equals(ownerId));
    }

    @Override
    public AABB m_6921_() {
        // Culling box covering the whole column and its drag reach.
        double r = vortexRadius() * REACH;
        // This must cover at least the drag box, or a column whose centre is off screen could stop
        // rendering while it still pulls the viewer.
        return new AABB(m_20185_() - r, m_20186_() - 1, m_20189_() - r,
                m_20185_() + r, m_20186_() + vortexHeight() + 1, m_20189_() + r);
    }

    @Override
    public boolean m_6783_(double distanceSqr) {
        // Render distance scales with the column's size.
        double r = Math.max(vortexHeight(), vortexRadius() * 2.0);
        // With the default size, r is 6.4 and the range is 409.6 blocks times m_20150_().
        double range = r * 64.0 * m_20150_();
        return distanceSqr < range * range;
    }

    // ------------------------------------------------------------------
    // Not pickable and never saved.
    // ------------------------------------------------------------------

    @Override public boolean m_6087_() { return false; }

    /**
     * Nothing is written or read, so bite and owner are never saved; they exist only on the server
     * and are gone once the entity is not saved.
     */
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override public boolean m_142391_() { return false; }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
