// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (with Forge 47's additions): only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.util.ITeleporter;

public abstract class Entity extends CapabilityProvider<Entity> implements net.minecraft.commands.CommandSource {
    protected static final AtomicInteger f_19843_ = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy;
        private final boolean save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = f_19843_.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private boolean addedToWorld;

    private double x, y, z;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    public int f_19797_;
    public float f_19789_;
    public boolean f_19794_;
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public boolean f_19850_;             // blocks building
    public boolean f_19811_;             // no culling
    private static double viewScale = 1.0;
    private float maxUpStep;
    private java.util.Collection<ItemEntity> captureDrops;
    public int f_19802_;
    private boolean onGround;
    private int remainingFireTicks;
    private int ticksFrozen;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean glowing;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean customNameVisible;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean inWater;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        // No EntityConstructing event is posted and no capabilities are gathered here, whereas the
        // Forge constructor does both right after defining synced data.
        this.m_8097_();
        this.eyeHeight = m_6380_(Pose.STANDING, this.dimensions);
        this.m_6034_(0.0, 0.0, 0.0);
    }

    // --- identity ---
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return f_19820_; }
    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }
    public Level m_9236_() { return level; }
    /** Host-internal: moves the entity to another level (dimension change, spawning). */
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public RandomSource m_217043_() { return f_19796_; }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public boolean m_7306_(Entity other) { return this == other; }
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return level.m_269111_(); }
    public boolean m_7307_(Entity other) { return false; }
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {}
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {}
    public boolean m_6063_() { return true; }
    public boolean m_6051_() { return true; }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);
    public void m_7350_(EntityDataAccessor<?> key) {}
    public void m_7822_(byte id) {}

    /**
     * This gives null here, whereas in the real Entity it is abstract, so each entity type must
     * supply its own spawn packet.
     */
    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    // --- Forge ---
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public void onAddedToWorld() { addedToWorld = true; }
    public void onRemovedFromWorld() { addedToWorld = false; }
    public boolean isAddedToWorld() { return addedToWorld; }
    public void revive() { removalReason = null; reviveCaps(); }
    public boolean isMultipartEntity() { return false; }
    public net.minecraftforge.entity.PartEntity<?>[] getParts() { return null; }
    public boolean shouldRiderSit() { return true; }
    /** Forge: moves this entity (the same object) to another level where the teleporter says. */
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        if (!(level instanceof ServerLevel from) || m_213877_()) return null;
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, destination, d -> null);
        if (info == null) return null;
        // This moves the very same object, whereas the real Forge method makes a new entity of the
        // same type in the destination, copies state into it and removes this one.
        return teleporter.placeEntity(this, from, destination, yRot, spawnPortal -> {
            m_20153_();
            if (vehicle != null) m_8127_();
            from.removeEntity(this);
            this.level = destination;
            m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
            m_20256_(info.f_77677_);
            destination.m_7967_(this);
            return this;
        });
    }

    // --- removal ---
    public boolean m_6084_() { return !m_213877_(); }
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }
    public void m_142687_(RemovalReason reason) { m_142467_(reason); }
    /**
     * Here the entity always leaves its vehicle and no level callback hears of the removal,
     * whereas the real setRemoved leaves only when the stored reason destroys and tells the level.
     */
    public void m_142467_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.m_146965_()) invalidateCaps();
        m_20153_();
        if (vehicle != null) m_8127_();
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    // --- tick ---
    public void m_8119_() { m_6075_(); }
    /**
     * This does much less than the real baseTick: it has no fire damage, fluid checks, freezing or
     * portal handling, and the rider is placed on its vehicle here rather than by a separate ride
     * tick.
     */
    public void m_6075_() {
        m_146867_();
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (vehicle != null) {
            if (vehicle.m_213877_()) m_8127_();
            else vehicle.m_7332_(this);
        }
    }
    /**
     * This moves by the full delta with no collision, step-up or ground check, unlike the real
     * move.
     */
    public void m_6478_(MoverType type, Vec3 delta) {
        m_6034_(x + delta.f_82479_, y + delta.f_82480_, z + delta.f_82481_);
    }

    // --- position ---
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double m_20188_() { return y + eyeHeight; }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public BlockPos m_20097_() { return BlockPos.m_274561_(x, y - 0.2, z); }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146907_() { return (int) Math.floor(z); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public Vec3 m_20299_(float partial) {
        double px = f_19854_ + (x - f_19854_) * partial, py = f_19855_ + (y - f_19855_) * partial, pz = f_19856_ + (z - f_19856_) * partial;
        return new Vec3(px, py + eyeHeight, pz);
    }
    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial, f_19856_ + (z - f_19856_) * partial);
    }
    public float m_20192_() { return eyeHeight; }
    public float m_20206_() { return dimensions.f_20378_; }
    public float m_20205_() { return dimensions.f_20377_; }
    public AABB m_20191_() { return bb; }
    public AABB m_6921_() { return bb.m_82400_(0.5); }
    protected AABB m_142242_() { return dimensions.m_20393_(new Vec3(x, y, z)); }
    public EntityDimensions m_6972_(Pose pose) { return type == null ? dimensions : type.m_20680_(); }
    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose pose) {
        if (pose == this.pose) return;
        this.pose = pose;
        m_6210_();
    }
    protected float m_6380_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }
    /**
     * No Forge size event is posted here, whereas the real refreshDimensions posts one before
     * applying the new size.
     */
    public void m_6210_() {
        this.dimensions = m_6972_(pose);
        this.eyeHeight = m_6380_(pose, dimensions);
        this.bb = m_142242_();
    }

    public void m_20343_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        this.bb = m_142242_();
    }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_6027_(double x, double y, double z) { m_6021_(x, y, z); }
    public void m_20219_(Vec3 pos) { m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_); m_146867_(); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
    }
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        // This moves the same object across levels, whereas the real method creates a copy of the
        // entity there and removes this one; the real method also clamps the pitch to -90..90.
        if (level != this.level) {
            if (this.level != null) this.level.removeEntity(this);
            this.level = level;
            m_7678_(x, y, z, yRot, xRot);
            level.m_7967_(this);
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
        return true;
    }
    public void m_146867_() {
        this.f_19854_ = x; this.f_19855_ = y; this.f_19856_ = z;
        this.f_19790_ = x; this.f_19791_ = y; this.f_19792_ = z;
        this.f_19859_ = yRot; this.f_19860_ = xRot;
    }
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    // --- rotation and look ---
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public float m_6080_() { return 0.0F; }
    public void m_5616_(float yHeadRot) {}
    public void m_5618_(float yBodyRot) {}
    public float m_5675_(float partial) { return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial; }
    public float m_5686_(float partial) { return partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial; }
    public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); }
    public Vec3 m_20252_(float partial) { return Vec3.m_82498_(m_5686_(partial), m_5675_(partial)); }
    public Vec3 m_20156_() { return Vec3.m_82498_(xRot, yRot); }
    public Direction m_6350_() { return Direction.m_122364_(yRot); }
    /**
     * Angles are not wrapped here, whereas the real lookAt wraps them; yaw is atan2 minus 90, so
     * here it can come out anywhere from -270 to 90.
     */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        double h = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -(Math.atan2(dy, h) * (180F / Math.PI)));
        m_146922_((float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F);
        m_5616_(yRot);
        this.f_19860_ = xRot;
        this.f_19859_ = yRot;
    }

    // --- motion ---
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        this.f_19812_ = true;
    }
    /**
     * Only this entity is pushed away here, whereas the real push also pushes the other one back
     * and skips entities that are vehicles or not pushable.
     */
    public void m_7334_(Entity other) {
        double dx = x - other.x, dz = z - other.z;
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01) {
            d = Math.sqrt(d);
            dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
            dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
            m_5997_(dx, 0, dz);
        }
    }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public void m_183634_() { this.f_19789_ = 0.0F; }
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    // --- flags ---
    public boolean m_20069_() { return inWater; }
    /** Host-internal: sets what m_20069_ reports (no fluid physics here). */
    public void setInWater(boolean inWater) { this.inWater = inWater; }
    public boolean m_20070_() { return inWater; }
    public boolean m_20072_() { return inWater; }
    public boolean m_5842_() { return inWater; }
    public boolean m_6069_() { return false; }
    public boolean m_20077_() { return false; }
    public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; }
    public int m_20094_() { return remainingFireTicks; }
    public void m_7311_(int ticks) { this.remainingFireTicks = ticks; }
    /**
     * No fire-protection reduction is applied to living entities here, whereas the real method
     * applies it before comparing.
     */
    public void m_20254_(int seconds) { if (remainingFireTicks < seconds * 20) remainingFireTicks = seconds * 20; }
    public void m_20095_() { this.remainingFireTicks = 0; }
    public boolean m_5825_() { return type != null && type.m_20672_(); }
    public int m_146888_() { return ticksFrozen; }
    public void m_146917_(int ticks) { this.ticksFrozen = ticks; }
    public int m_146891_() { return 140; }
    public boolean m_142079_() { return true; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }
    public boolean m_6047_() { return shiftKeyDown; }
    public boolean m_20164_() { return shiftKeyDown; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public void m_146915_(boolean glowing) { this.glowing = glowing; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Unlike the real check, there is no exception for attacks by creative-mode players, and the
     * out-of-world and generic-kill keys are tested besides the tag.
     */
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)
                && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_) && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_5833_() { return false; }
    public boolean m_142391_() { return true; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    public boolean m_6097_() { return true; }
    public boolean m_6109_() { return false; }
    public boolean m_213824_() { return false; }
    /**
     * The real check multiplies by the view scale and treats a NaN box size as 1, and neither
     * happens here.
     */
    public boolean m_6783_(double distanceSqr) { double d = bb.m_82309_() * 64.0; return distanceSqr < d * d; }
    public float m_6100_() { return 1.0F; }
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}
    protected void m_6138_() {}
    protected void m_7324_(Entity other) { other.m_7334_(this); }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        return false;
    }
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != level) return false;
        Vec3 from = m_146892_(), to = other.m_146892_();
        if (to.m_82554_(from) > 128.0) return false;
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }
    public HitResult m_19907_(double distance, float partial, boolean fluids) {
        Vec3 from = m_20299_(partial);
        Vec3 to = from.m_82549_(m_20252_(partial).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // --- passengers ---
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public Entity m_20202_() { return vehicle; }
    public Entity m_20201_() { Entity root = this; while (root.vehicle != null) root = root.vehicle; return root; }
    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    public LivingEntity m_6688_() { return null; }
    public boolean m_20363_(Entity passenger) { return passengers.contains(passenger); }
    public boolean m_20365_(Entity passenger) {
        for (Entity p : passengers) if (p == passenger || p.m_20365_(passenger)) return true;
        return false;
    }
    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && !vehicle.m_7310_(this)) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.m_19956_(this, Entity::m_6034_);
        return true;
    }
    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }
    public void m_20153_() { for (Entity p : new ArrayList<>(passengers)) p.m_8127_(); }
    public double m_6048_() { return dimensions.f_20378_ * 0.75; }
    public double m_6049_() { return 0.0; }
    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(x, bb.f_82292_, z); }
    public interface MoveFunction { void m_20372_(Entity entity, double x, double y, double z); }
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (passengers.contains(passenger)) move.m_20372_(passenger, x, y + m_6048_() + passenger.m_6049_(), z);
    }
    public void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }

    // --- tags and names ---
    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }
    public Component m_7755_() { return customName != null ? customName : m_5677_(); }
    protected Component m_5677_() { return type == null ? Component.m_237113_(getClass().getSimpleName()) : type.m_20676_(); }
    public Component m_5446_() { return m_7755_(); }
    public boolean m_8077_() { return customName != null; }
    public void m_6593_(Component name) { this.customName = name; }
    public boolean m_20151_() { return customNameVisible; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }
    public float m_6143_() { return 0.0F; }
    public void m_6123_(Player player) {}
    public static double m_20150_() { return viewScale; }
    public boolean m_6000_(double camX, double camY, double camZ) {
        double dx = x - camX, dy = y - camY, dz = z - camZ;
        return m_6783_(dx * dx + dy * dy + dz * dz);
    }
    protected void m_5834_() { this.f_19864_ = true; }
    public void m_274367_(float step) { this.maxUpStep = step; }
    public ItemStack m_142340_() { return null; }
    protected ListTag m_20063_(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }
    /** Forge: while set, drops made by spawnAtLocation are collected here instead of entering the level. */
    public java.util.Collection<ItemEntity> captureDrops() { return captureDrops; }
    public java.util.Collection<ItemEntity> captureDrops(java.util.Collection<ItemEntity> value) {
        java.util.Collection<ItemEntity> old = captureDrops;
        captureDrops = value;
        return old;
    }
    public boolean canRiderInteract() { return false; }
    @Override public void m_213846_(Component message) {}
    @Override public boolean m_6999_() { return false; }
    @Override public boolean m_7028_() { return false; }
    public boolean m_6052_() { return m_20151_() && m_8077_(); }
    public String m_6302_() { return m_7755_().getString(); }

    // --- distances ---
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }
    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // --- drops ---
    public ItemEntity m_19983_(ItemStack stack) { return m_5552_(stack, 0.0F); }
    public ItemEntity m_5552_(ItemStack stack, float offsetY) {
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity drop = new ItemEntity(level, x, y + offsetY, z, stack);
        drop.m_32060_();
        if (captureDrops != null) captureDrops.add(drop);
        else level.m_7967_(drop);
        return drop;
    }

    public CommandSourceStack m_20203_() {
        // The permission level is fixed at 2 here, whereas the real method uses
        // getPermissionLevel, which is 0 for a plain entity.
        return new CommandSourceStack(this, m_20182_(), new net.minecraft.world.phys.Vec2(xRot, yRot),
                level instanceof ServerLevel sl ? sl : null, 2, m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    // --- save and load ---
    public String m_20078_() {
        ResourceLocation key = type == null || !type.m_20584_() ? null : EntityType.m_20613_(type);
        return key == null ? null : key.toString();
    }
    public boolean m_20223_(CompoundTag tag) {
        if (m_213877_() && !removalReason.m_146966_()) return false;
        String id = m_20078_();
        if (id == null || m_20159_()) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(x)); pos.add(DoubleTag.m_128500_(y)); pos.add(DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82479_)); motion.add(DoubleTag.m_128500_(deltaMovement.f_82480_)); motion.add(DoubleTag.m_128500_(deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot)); rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        // The name is stored as plain text here and read back as a literal, whereas the real game
        // saves and parses a JSON component, so styling does not survive.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (ticksFrozen > 0) tag.m_128405_("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        if (!passengers.isEmpty()) {
            ListTag riders = new ListTag();
            for (Entity p : passengers) {
                CompoundTag r = new CompoundTag();
                if (p.m_20223_(r)) riders.add(r);
            }
            if (!riders.isEmpty()) tag.m_128365_("Passengers", riders);
        }
        return tag;
    }
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rotation = tag.m_128437_("Rotation", 5);
        // Motion parts above 10 in size are kept here, whereas the real load zeroes them, clamps
        // the position to world limits and rejects non-finite values.
        if (motion.size() == 3) this.deltaMovement = new Vec3(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (pos.size() == 3) {
            m_20343_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
            this.f_19854_ = this.f_19790_ = x; this.f_19855_ = this.f_19791_ = y; this.f_19856_ = this.f_19792_ = z;
        }
        if (rotation.size() == 2) {
            m_146922_(rotation.m_128775_(0)); m_146926_(rotation.m_128775_(1));
            this.f_19859_ = yRot; this.f_19860_ = xRot;
        }
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128448_("Fire");
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) this.f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128425_("CustomName", 8)) this.customName = Component.m_237113_(tag.m_128461_("CustomName"));
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.silent = tag.m_128471_("Silent");
        this.noGravity = tag.m_128471_("NoGravity");
        this.glowing = tag.m_128471_("Glowing");
        this.ticksFrozen = tag.m_128451_("TicksFrozen");
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        if (tag.m_128425_("ForgeData", 10)) this.persistentData = tag.m_128469_("ForgeData");
        if (tag.m_128425_("ForgeCaps", 10)) deserializeCaps(tag.m_128469_("ForgeCaps"));
        this.bb = m_142242_();
        m_7378_(tag);
    }
}
