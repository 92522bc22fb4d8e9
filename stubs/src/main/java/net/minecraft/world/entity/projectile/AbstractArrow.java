// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractArrow: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;
        public static Pickup m_36808_(int ordinal) {
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }

    public Pickup f_36705_ = Pickup.DISALLOWED;
    protected boolean f_36703_;      // in ground
    protected int f_36704_;          // in-ground time
    public int f_36706_;             // shake time
    private double baseDamage = 2.0;
    private boolean critArrow;
    private byte pierceLevel;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        m_5602_(shooter);
        if (shooter instanceof Player) this.f_36705_ = Pickup.ALLOWED;
    }

    @Override protected void m_8097_() {}

    public void m_36781_(double damage) { this.baseDamage = damage; }
    public void m_36762_(boolean crit) { this.critArrow = crit; }
    public void m_36767_(byte pierce) { this.pierceLevel = pierce; }
    public byte m_36796_() { return pierceLevel; }
    public void m_36790_(boolean noPhysics) { this.f_19794_ = noPhysics; }
    public boolean m_36797_() { return f_19794_; }
    private boolean shotFromCrossbow;
    public boolean m_36795_() { return shotFromCrossbow; }
    protected EntityHitResult m_6351_(Vec3 from, Vec3 to) {
        return ProjectileUtil.m_37304_(m_9236_(), this, from, to, m_20191_().m_82369_(m_20184_()).m_82400_(1.0), this::m_5603_);
    }
    protected abstract ItemStack m_7941_();
    /**
     * Null here, unlike the real class, which returns the arrow hit sound.
     */
    protected SoundEvent m_7239_() { return null; }
    protected void m_6901_() {
        if (++life >= 1200) m_146870_();
    }

    protected boolean m_142470_(Player player) {
        return switch (f_36705_) {
            case ALLOWED -> player.m_150109_().m_36054_(m_7941_());
            case CREATIVE_ONLY -> player.m_150110_().f_35937_;
            default -> false;
        };
    }
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || !f_36703_ && !m_36797_() || f_36706_ > 0) return;
        if (m_142470_(player)) {
            player.m_7938_(this, 1);
            m_146870_();
        }
    }

    /**
     * A hit here only deals damage; unlike the real class it sets no fire on the target, applies
     * no knockback or post-hurt effects and plays no sound.
     */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        int damage = (int) Math.ceil(Math.max(m_20184_().m_82553_() * baseDamage, 0.0));
        if (critArrow) damage += f_19796_.m_188503_(damage / 2 + 2);
        Entity owner = m_19749_();
        if (owner instanceof LivingEntity living) living.m_21335_(target);
        if (target.m_6469_(m_269291_().m_269525_(this, owner == null ? this : owner), (float) damage)) {
            if (pierceLevel <= 0) m_146870_();
        } else {
            m_20256_(m_20184_().m_82490_(-0.1));
            m_146922_(m_146908_() + 180.0F);
            this.f_19859_ += 180.0F;
        }
    }
    @Override
    protected void m_8060_(BlockHitResult hit) {
        Vec3 at = hit.m_82450_();
        m_20256_(at.m_82546_(m_20182_()));
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        this.f_36703_ = true;
        this.f_36706_ = 7;
        m_36762_(false);
        m_36767_((byte) 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_36706_ > 0) f_36706_--;
        if (f_36703_ && !m_36797_()) {
            f_36704_++;
            if (!m_9236_().f_46443_) m_6901_();
            return;
        }
        f_36704_ = 0;
        Vec3 motion = m_20184_();
        if (!m_36797_() && !m_9236_().f_46443_) {
            HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
            if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
                onHitChecked(hit);
                this.f_19812_ = true;
                if (m_213877_() || f_36703_) return;
            }
        }
        m_6478_(MoverType.SELF, motion);
        Vec3 slowed = m_20184_().m_82490_(0.99);
        // Drag is 0.99 even in water here, where the real class uses a slower water inertia.
        m_20256_(m_20068_() || m_36797_() ? slowed : slowed.m_82520_(0.0, -0.05, 0.0));
        // Flight time counts toward the 1200-tick despawn here as well, while the real class
        // counts life only while the arrow sits in the ground.
        if (!m_9236_().f_46443_ && ++life >= 1200) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128376_("life", (short) life);
        tag.m_128379_("inGround", f_36703_);
        tag.m_128344_("pickup", (byte) f_36705_.ordinal());
        tag.m_128347_("damage", baseDamage);
        tag.m_128379_("crit", critArrow);
        tag.m_128344_("PierceLevel", pierceLevel);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.life = tag.m_128448_("life");
        this.f_36703_ = tag.m_128471_("inGround");
        if (tag.m_128441_("pickup")) this.f_36705_ = Pickup.m_36808_(tag.m_128445_("pickup"));
        if (tag.m_128441_("damage")) this.baseDamage = tag.m_128459_("damage");
        this.critArrow = tag.m_128471_("crit");
        this.pierceLevel = tag.m_128445_("PierceLevel");
    }
}
