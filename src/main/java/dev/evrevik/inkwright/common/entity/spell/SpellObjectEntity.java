/*
 * Defines a spell visual entity that keeps its kind, ARGB colour, lifetime and scale in synced
 * entity data. Its age is a plain field counted up each tick on both sides, and is sent to the
 * client once in the spawn data. The server discards the entity after its lifetime, and getFade
 * turns age into an alpha. The kind's footprint and height, multiplied by the scale, size the
 * render-distance check and the culling box. Saves store the kind by string id, while synced data
 * carries the ordinal, so both sides need the same enum order.
 */
package dev.evrevik.inkwright.common.entity.spell;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

/**
 * Visual primitive object for Inkwright spells. It deals no damage and cannot be moved,
 * picked or teleported; the server removes it once its lifetime has passed.
 */
public class SpellObjectEntity extends Entity implements IEntityAdditionalSpawnData {
    public static final int FADE_IN_TICKS = 12;
    public static final int FADE_OUT_TICKS = 20;

    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.m_135353_(SpellObjectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.m_135353_(SpellObjectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(SpellObjectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.m_135353_(SpellObjectEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Ticks since spawn. It is not in synced data, so the client learns it only from readSpawnData
     * and then counts on its own.
     */
    private int age;

    public SpellObjectEntity(EntityType<? extends SpellObjectEntity> type, Level level) {
        super(type, level);
        // Turns off block collision (noPhysics) for this entity.
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // Defaults are SNARE, opaque white, lifetime 0 (never expires) and scale 1.
        this.f_19804_.m_135372_(DATA_KIND, SpellObjectKind.SNARE.ordinal());
        this.f_19804_.m_135372_(DATA_COLOR, 0xFFFFFFFF);
        this.f_19804_.m_135372_(DATA_LIFETIME, 0);
        this.f_19804_.m_135372_(DATA_SCALE, 1.0F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        age++;
        int lifetime = getLifetime();
        // Only the server removes it, and only once a positive lifetime is exceeded; with lifetime
        // 100 it is discarded on the tick that age reaches 101.
        if (!m_9236_().f_46443_ && lifetime > 0 && age > lifetime) m_146870_();
    }

    public SpellObjectKind kind() { return SpellObjectKind.byOrdinal(f_19804_.m_135370_(DATA_KIND)); }
    public void setKind(SpellObjectKind kind) { f_19804_.m_135381_(DATA_KIND, kind.ordinal()); }
    public int getColorARGB() { return f_19804_.m_135370_(DATA_COLOR); }
    public void setColorARGB(int argb) { f_19804_.m_135381_(DATA_COLOR, argb); }
    public int getLifetime() { return f_19804_.m_135370_(DATA_LIFETIME); }
    public void setLifetime(int lifetime) { f_19804_.m_135381_(DATA_LIFETIME, lifetime); }
    public float getObjectScale() { return f_19804_.m_135370_(DATA_SCALE); }
    /**
     * Clamps to at least 0.05, so the scaled footprint and culling box never collapse or go
     * negative.
     */
    public void setObjectScale(float scale) { f_19804_.m_135381_(DATA_SCALE, Math.max(0.05F, scale)); }
    public int getAge() { return age; }

    /**
     * Fade-in is checked first: alpha ramps up over the first 12 ticks, then down over the last 20
     * before the lifetime. Age 6 gives 0.5; lifetime 100 at age 90 leaves 10 remaining, which also
     * gives 0.5. With lifetime 0, alpha stays 1 after the fade-in.
     */
    public float getFade(float partialTick) {
        float a = age + partialTick;
        if (a < FADE_IN_TICKS) return Mth.m_14036_(a / FADE_IN_TICKS, 0F, 1F);
        int life = getLifetime();
        if (life <= 0) return 1F;
        float remaining = life - a;
        if (remaining < FADE_OUT_TICKS) return Mth.m_14036_(remaining / FADE_OUT_TICKS, 0F, 1F);
        return 1F;
    }

    @Override
    public boolean m_6783_(double distance) {
        SpellObjectKind kind = kind();
        // Takes the larger of the box size and the scaled footprint, times 64 and the view scale,
        // and squares it to match the squared distance. A SNARE at scale 1 with a smaller box
        // reaches 153.6 blocks before view scale.
        double size = Math.max(m_20191_().m_82309_(), kind.footprint() * getObjectScale());
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0;
        size *= m_20150_();
        return distance < size * size;
    }

    @Override
    public AABB m_6921_() {
        SpellObjectKind kind = kind();
        float scale = getObjectScale();
        double footprint = kind.footprint() * scale;
        double height = kind.height() * scale;
        double half = footprint * 0.5D;
        return m_20191_().m_82377_(half, height, half);
    }

    /**
     * Cannot be picked, moved or teleported; the level teleport reports failure.
     */
    @Override public boolean m_6087_() { return false; }
    @Override public void m_6478_(MoverType type, Vec3 delta) { }
    @Override public void m_6021_(double x, double y, double z) { }
    @Override public boolean m_264318_(ServerLevel level, double x, double y, double z,
                                        Set<RelativeMovement> relativeMovements, float yRot, float xRot) { return false; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        // Unknown kind ids fall back to SNARE. A missing Scale reads as 1, but a missing Lifetime
        // reads as 0, so that entity never expires.
        setKind(SpellObjectKind.byId(tag.m_128461_("Kind")));
        setColorARGB(tag.m_128451_("Color"));
        setLifetime(tag.m_128451_("Lifetime"));
        setObjectScale(tag.m_128441_("Scale") ? tag.m_128457_("Scale") : 1.0F);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128359_("Kind", kind().id());
        tag.m_128405_("Color", getColorARGB());
        tag.m_128405_("Lifetime", getLifetime());
        tag.m_128350_("Scale", getObjectScale());
    }

    /**
     * Uses the Forge spawn packet so that writeSpawnData and readSpawnData carry the age across.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130130_(age);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        age = buffer.m_130242_();
    }
}
