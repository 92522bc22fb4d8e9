/*
 * A short-lived entity whose pillar height, radius, blast radius, ARGB color, lifetime and gather
 * time are kept in synced data, while age is a plain field that each side counts up on its own.
 * The tick method adds one to age per call, and calls m_146870_ once age passes the lifetime, but
 * only when f_46443_ is false. progress, gathering, sinceLanding and arrival all work from age
 * plus the partial tick. The first gather ticks are the gathering phase, and the rest of the
 * lifetime is the arrival phase. Every stored value is written to and read from a CompoundTag
 * under fixed keys.
 */
package dev.evrevik.inkwright.common.entity.mark;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

public class FallingPillarEntity extends Entity {

    public static final int DEFAULT_LIFETIME = 26;
    public static final float DEFAULT_HEIGHT = 26.0F;
    public static final float DEFAULT_RADIUS = 1.5F;

    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.m_135353_(FallingPillarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.m_135353_(FallingPillarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BLAST =
            SynchedEntityData.m_135353_(FallingPillarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.m_135353_(FallingPillarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(FallingPillarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_GATHER =
            SynchedEntityData.m_135353_(FallingPillarEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Not in synced data, so each side keeps its own count. It is saved under "Age", so a reloaded
     * pillar carries on partway through instead of starting over.
     */
    private int age;

    public FallingPillarEntity(EntityType<? extends FallingPillarEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_HEIGHT, DEFAULT_HEIGHT);
        this.f_19804_.m_135372_(DATA_RADIUS, DEFAULT_RADIUS);
        // The blast radius and color have no public constants; these literals are their only
        // defaults.
        this.f_19804_.m_135372_(DATA_BLAST, 4.5F);
        this.f_19804_.m_135372_(DATA_COLOR, 0xFFF6E6B4);
        this.f_19804_.m_135372_(DATA_LIFETIME, DEFAULT_LIFETIME);
        this.f_19804_.m_135372_(DATA_GATHER, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.age++;
        // With the default lifetime of 26, age is 27 when this first holds, so the call comes on
        // the 27th tick.
        if (!this.m_9236_().f_46443_ && this.age > getLifetime()) {
            m_146870_();
        }
    }

    public int getAge() {
        return this.age;
    }

    // 0 when spawned, 1 when its lifetime runs out.
    public float progress(float partialTick) {
        // Example: lifetime 26, age 13, partial tick 0.5 gives 13.5 / 26 ≈ 0.52. On the last tick,
        // age 26 plus 0.5 would give 1.02, which the clamp holds at 1.
        return Mth.m_14036_((this.age + partialTick) / Math.max(1.0F, getLifetime()), 0.0F, 1.0F);
    }

    // Ticks spent gathering before the pillar lands.
    public int getGather() {
        return this.f_19804_.m_135370_(DATA_GATHER);
    }

    public void setGather(int ticks) {
        // A negative gather is stored as 0, which turns the gathering phase off.
        this.f_19804_.m_135381_(DATA_GATHER, Math.max(0, ticks));
    }

    // 0 when it's spawned, 1 when it's there
    public float gathering(float partialTick) {
        int gather = getGather();
        // With no gathering phase the pillar counts as fully there from the start, and the
        // division below never sees zero.
        if (gather <= 0) return 1.0F;
        // Example: gather 10, age 4, partial tick 0.5 gives 0.45.
        return Mth.m_14036_((this.age + partialTick) / gather, 0.0F, 1.0F);
    }

    // Ticks since it landed; negative while it is still gathering.
    public float sinceLanding(float partialTick) {
        // Example: gather 10, age 4, partial tick 0 gives -6.
        return this.age + partialTick - getGather();
    }

    // Those ticks since it landed, mapped onto the (lifetime - gather)-tick span, 0 → 1.
    public float arrival(float partialTick) {
        int gather = getGather();
        // The floor of 1 stops a gather at or beyond the lifetime from dividing by zero or by a
        // negative span. Example: lifetime 26, gather 6, age 16 gives (16 - 6) / 20 = 0.5. While
        // gathering, the negative sinceLanding clamps to 0.
        float span = Math.max(1.0F, getLifetime() - gather);
        return Mth.m_14036_(sinceLanding(partialTick) / span, 0.0F, 1.0F);
    }

    public float getPillarHeight() {
        return this.f_19804_.m_135370_(DATA_HEIGHT);
    }

    public void setPillarHeight(float height) {
        this.f_19804_.m_135381_(DATA_HEIGHT, height);
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(DATA_RADIUS);
    }

    public void setRadius(float radius) {
        this.f_19804_.m_135381_(DATA_RADIUS, radius);
    }

    public float getBlastRadius() {
        return this.f_19804_.m_135370_(DATA_BLAST);
    }

    public void setBlastRadius(float radius) {
        this.f_19804_.m_135381_(DATA_BLAST, radius);
    }

    public int getColorARGB() {
        return this.f_19804_.m_135370_(DATA_COLOR);
    }

    public void setColorARGB(int argb) {
        this.f_19804_.m_135381_(DATA_COLOR, argb);
    }

    public int getLifetime() {
        return this.f_19804_.m_135370_(DATA_LIFETIME);
    }

    public void setLifetime(int lifetime) {
        // The floor of 1 keeps progress and the tick check working with a zero or negative input.
        this.f_19804_.m_135381_(DATA_LIFETIME, Math.max(1, lifetime));
    }

    @Override
    public AABB m_6921_() {
        // Reaches one block past the wider of the two radii on each side, and runs from one below
        // the base to one above the top. Example: blast 4.5, radius 1.5, height 26 gives 5.5
        // sideways and y - 1 to y + 27.
        float reach = Math.max(getBlastRadius(), getRadius()) + 1.0F;
        return new AABB(m_20185_() - reach, m_20186_() - 1.0, m_20189_() - reach,
                m_20185_() + reach, m_20186_() + getPillarHeight() + 1.0, m_20189_() + reach);
    }

    @Override
    public boolean m_6783_(double distanceSqr) {
        // The limit grows with pillar height, and comparing squares avoids a square root. Example:
        // height 26 and m_20150_() of 1 let anything closer than 208 blocks pass.
        double reach = getPillarHeight() * 8.0D * m_20150_();
        return distanceSqr < reach * reach;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Values go back in through the setters, so a Lifetime below 1 becomes 1 and a negative
        // Gather becomes 0. The keys match those that the write method below uses.
        this.age = tag.m_128451_("Age");
        setPillarHeight(tag.m_128457_("Height"));
        setRadius(tag.m_128457_("Radius"));
        setBlastRadius(tag.m_128457_("Blast"));
        setColorARGB(tag.m_128451_("Color"));
        setLifetime(tag.m_128451_("Lifetime"));
        setGather(tag.m_128451_("Gather"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", this.age);
        tag.m_128350_("Height", getPillarHeight());
        tag.m_128350_("Radius", getRadius());
        tag.m_128350_("Blast", getBlastRadius());
        tag.m_128405_("Color", getColorARGB());
        tag.m_128405_("Lifetime", getLifetime());
        tag.m_128405_("Gather", getGather());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
