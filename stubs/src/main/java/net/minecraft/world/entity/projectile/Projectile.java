// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void m_5602_(Entity owner) {
        this.ownerUUID = owner == null ? null : owner.m_20148_();
        this.cachedOwner = owner;
    }
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() != null) {
            cachedOwner = m_9236_().entityByUuid(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    protected boolean m_5603_(Entity target) {
        if (!target.m_5833_() && target.m_6084_() && target.m_6087_()) {
            Entity owner = m_19749_();
            return owner == null || leftOwner || !owner.m_20365_(target) && owner != target;
        }
        return false;
    }
    /**
     * Unlike the real class, no game events are emitted for the landing.
     */
    protected void m_6532_(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) hit);
        else if (hit.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) hit);
    }
    /** Host-internal: posts ProjectileImpactEvent and, unless cancelled, hands the hit to m_6532_. */
    protected void onHitChecked(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.MISS) return;
        if (MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) return;
        m_6532_(hit);
    }
    protected void m_5790_(EntityHitResult hit) {}
    /**
     * Empty here, while the real base passes the hit to the struck block state, so blocks do not
     * react to projectiles that do not override this.
     */
    protected void m_8060_(BlockHitResult hit) {}

    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).m_82541_().m_82520_(
                f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy), f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy), f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy))
                .m_82490_(velocity);
        m_20256_(v);
        double h = v.m_165924_();
        m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * (180F / Math.PI)));
        m_146926_((float) (Math.atan2(v.f_82480_, h) * (180F / Math.PI)));
        this.f_19859_ = m_146908_();
        this.f_19860_ = m_146909_();
    }
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        float r = (float) Math.PI / 180F;
        float x = -(float) Math.sin(yRot * r) * (float) Math.cos(xRot * r);
        float y = -(float) Math.sin((xRot + roll) * r);
        float z = (float) Math.cos(yRot * r) * (float) Math.cos(xRot * r);
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 s = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(s.f_82479_, shooter.m_20096_() ? 0.0 : s.f_82480_, s.f_82481_));
    }

    @Override
    public void m_8119_() {
        if (!leftOwner) {
            Entity owner = m_19749_();
            leftOwner = owner == null || !owner.m_20191_().m_82381_(m_20191_());
        }
        super.m_8119_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        if (leftOwner) tag.m_128379_("LeftOwner", true);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) { this.ownerUUID = tag.m_128342_("Owner"); this.cachedOwner = null; }
        this.leftOwner = tag.m_128471_("LeftOwner");
    }
}
