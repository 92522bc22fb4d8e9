/*
 * A TracedFigureEntity that also records an author eye position as three doubles, set through
 * setAuthorEye, returned as a new Vec3, and saved under EyeX, EyeY and EyeZ next to the parent's
 * own data.
 */
package dev.evrevik.inkwright.common.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AnamorphEntity extends TracedFigureEntity {

    /**
     * All three stay 0.0 until setAuthorEye or a load fills them, so authorEye returns the origin
     * before then.
     */
    private double eyeX;
    private double eyeY;
    private double eyeZ;

    public AnamorphEntity(EntityType<? extends AnamorphEntity> type, Level level) {
        super(type, level);
    }

    public void setAuthorEye(Vec3 eye) {
        this.eyeX = eye.f_82479_;
        this.eyeY = eye.f_82480_;
        this.eyeZ = eye.f_82481_;
    }

    public Vec3 authorEye() {
        return new Vec3(this.eyeX, this.eyeY, this.eyeZ);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.eyeX = tag.m_128459_("EyeX");
        this.eyeY = tag.m_128459_("EyeY");
        this.eyeZ = tag.m_128459_("EyeZ");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128347_("EyeX", this.eyeX);
        tag.m_128347_("EyeY", this.eyeY);
        tag.m_128347_("EyeZ", this.eyeZ);
    }
}
