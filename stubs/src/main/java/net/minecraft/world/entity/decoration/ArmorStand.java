// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.decoration.ArmorStand: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public static final EntityDataAccessor<Rotations> f_31546_ = SynchedEntityData.m_135353_(ArmorStand.class, EntityDataSerializers.f_135037_);
    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(f_31546_, new Rotations(0.0F, 0.0F, 0.0F));
    }

    public Rotations m_31680_() { return f_19804_.m_135370_(f_31546_); }
    public void m_31597_(Rotations pose) { f_19804_.m_135381_(f_31546_, pose); }
    public boolean m_31677_() { return marker; }
    @Override public boolean m_6087_() { return !marker; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6097_() { return !marker; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Invisible", m_20145_());
        tag.m_128379_("Small", small);
        tag.m_128379_("ShowArms", showArms);
        tag.m_128379_("NoBasePlate", noBasePlate);
        if (marker) tag.m_128379_("Marker", true);
        Rotations head = m_31680_();
        // Head is written even at the default pose, and no other limb poses, armor, hand items or
        // disabled slots are saved, unlike Minecraft.
        if (head != null) tag.m_128365_("Pose", headPoseTag(head));
    }
    private static CompoundTag headPoseTag(Rotations head) {
        CompoundTag pose = new CompoundTag();
        pose.m_128365_("Head", head.m_123155_());
        return pose;
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_6842_(tag.m_128471_("Invisible"));
        this.small = tag.m_128471_("Small");
        this.showArms = tag.m_128471_("ShowArms");
        this.noBasePlate = tag.m_128471_("NoBasePlate");
        this.marker = tag.m_128471_("Marker");
        // No-physics follows Marker alone here; Minecraft also turns it on when NoGravity is set.
        this.f_19794_ = marker;
        CompoundTag pose = tag.m_128469_("Pose");
        if (pose.m_128425_("Head", 9)) m_31597_(new Rotations(pose.m_128437_("Head", 5)));
        m_6210_();
    }
}
