package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraKind;
import dev.evrevik.inkwright.common.aura.objects.ObjectShots;
import dev.evrevik.inkwright.common.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown reinforced stick. It carries the thrown stack and the charge stamped at throw
 * time; the charge adds damage on hit. It skips off whatever it strikes up to
 * {@link #MAX_BOUNCES} times, and {@link #recall()} makes it fly back to its owner.
 */
public class ReinforcedStickEntity extends AbstractArrow {

    /** Hits before the stick stops bouncing. */
    private static final int MAX_BOUNCES = 3;
    /** Share of speed kept per bounce. */
    private static final double BOUNCE_KEEP = 0.62;
    /** Upward lift added per bounce. */
    private static final double BOUNCE_LIFT = 0.12;

    /** The bare stick's damage; the coating adds on top. */
    private static final float BASE_DAMAGE = 4.0F;
    /**
     * Scaled by coating(): charge 60 gives 4 + 5 × 0.6 = 7 damage, and charge 100 gives 9.
     */
    private static final float COATED_DAMAGE = 5.0F;

    /** The charge stamped at throw time. */
    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.m_135353_(
            ReinforcedStickEntity.class, EntityDataSerializers.f_135028_);

    /** True while the stick is flying back to its owner. */
    private static final EntityDataAccessor<Boolean> RECALLED = SynchedEntityData.m_135353_(
            ReinforcedStickEntity.class, EntityDataSerializers.f_135035_);
    /** Base recall acceleration toward the owner. */
    private static final double RECALL_PULL = 0.16;

    /** The thrown stack, returned on pickup or catch. */
    private ItemStack carried = new ItemStack(Items.f_42398_);
    private int bounces;

    public ReinforcedStickEntity(EntityType<? extends ReinforcedStickEntity> type, Level level) {
        super(type, level);
    }

    public ReinforcedStickEntity(Level level, LivingEntity shooter, ItemStack stack) {
        super(ModEntities.REINFORCED_STICK.get(), shooter, level);
        this.carried = stack.m_41777_();
        this.f_19804_.m_135381_(CHARGE, Aura.charge(stack));
        ObjectShots.mark(this, shooter.m_20148_(), Aura.charge(stack), AuraKind.STICK);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CHARGE, 0);
        this.f_19804_.m_135372_(RECALLED, false);
    }

    public boolean isRecalled() {
        return this.f_19804_.m_135370_(RECALLED);
    }

    public boolean isOwnedBy(Entity user) {
        return m_19749_() != null && m_19749_().m_20148_().equals(user.m_20148_());
    }

    /**
     * Sends the stick back to its owner, lifting it out of the ground and ignoring
     * collisions on the way.
     */
    public void recall() {
        this.f_19804_.m_135381_(RECALLED, true);
        this.m_36790_(true);
        this.f_36703_ = false;
    }

    @Override
    public void m_8119_() {
        if (!isRecalled()) {
            super.m_8119_();
            return;
        }
        // Steer toward the owner's chest each tick; a lost owner ends the recall.
        Entity patron = m_19749_();
        // When there is no patron or either check fails, the recall ends and the base tick still
        // runs this tick.
        if (patron == null || !patron.m_6084_() || patron.m_9236_() != this.m_9236_()) {
            this.f_19804_.m_135381_(RECALLED, false);
            this.m_36790_(false);
            super.m_8119_();
            return;
        }
        Vec3 home = patron.m_20182_().m_82520_(0, patron.m_20206_() * 0.55, 0).m_82546_(m_20182_());
        // Velocity decays by 0.9 each tick while the pull grows with distance: 0.16 + 0.014 × 20 =
        // 0.44 at 20 blocks. This approaches a steady 4.4 blocks per tick (0.44 / 0.1).
        this.m_20256_(m_20184_().m_82490_(0.9)
                .m_82549_(home.m_82541_().m_82490_(RECALL_PULL + home.m_82553_() * 0.014)));
        // The base tick is skipped while recalled, so the position is advanced here by the new
        // velocity.
        this.m_146884_(m_20182_().m_82549_(m_20184_()));
        // The catch happens within 1.4 blocks of the aim point, and only where f_46443_ is false.
        if (home.m_82553_() < 1.4 && !this.m_9236_().f_46443_) {
            caught(patron);
        }
    }

    private void caught(Entity patron) {
        // Only a Player patron is handed the carried stack; for any other patron it is passed to
        // nothing.
        if (patron instanceof Player player
                && !player.m_150110_().f_35937_ && !player.m_150109_().m_36054_(carried.m_41777_())) {
            player.m_36176_(carried.m_41777_(), false);
        }
        this.m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12019_,
                SoundSource.PLAYERS, 0.7F, 1.5F);
        this.m_146870_();
    }

    /** Coating from the charge stamped at throw time (charge / 100). */
    public float coating() {
        return this.f_19804_.m_135370_(CHARGE) / 100.0F;
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity victim = hit.m_82443_();
        // Damage is dealt here rather than by the base arrow logic.
        float damage = BASE_DAMAGE + COATED_DAMAGE * coating();
        // A stick with no owner is credited as its own source.
        Entity source = m_19749_() == null ? this : m_19749_();
        victim.m_6469_(m_269291_().m_269525_(this, source), damage);
        this.m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12514_,
                SoundSource.NEUTRAL, 0.9F, 1.25F);

        // Bounce away from what it struck, losing speed; after the last bounce it falls back.
        bounces++;
        // bounces keeps counting past the limit. Every hit from the third on reverses velocity at
        // 8%, e.g. a speed of 2 becomes 0.16 backwards.
        if (bounces >= MAX_BOUNCES) {
            this.m_20256_(m_20184_().m_82490_(-0.08));
            return;
        }
        Vec3 away = m_20182_().m_82546_(victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0));
        // When the stick sits at the victim's centre, the away vector is too short to normalise,
        // so the reversed velocity is used instead.
        if (away.m_82556_() < 1.0E-4) away = m_20184_().m_82490_(-1);
        // Example: a speed of 2.0 leaves at 1.24, plus 0.12 upward.
        double speed = m_20184_().m_82553_() * BOUNCE_KEEP;
        this.m_20256_(away.m_82541_().m_82490_(speed).m_82520_(0, BOUNCE_LIFT, 0));
        // Steps 0.35 blocks along the new heading, away from the point of contact.
        this.m_146884_(m_20182_().m_82549_(m_20184_().m_82541_().m_82490_(0.35)));
        this.f_19812_ = true;
    }

    @Override
    protected ItemStack m_7941_() {
        return carried.m_41777_();
    }

    @Override
    protected SoundEvent m_7239_() {
        return SoundEvents.f_12515_;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Carried", carried.m_41739_(new CompoundTag()));
        // Saved so that a reloaded stick keeps its remaining bounces.
        tag.m_128405_("Bounces", bounces);
        tag.m_128379_("Recalled", isRecalled());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Carried")) {
            this.carried = ItemStack.m_41712_(tag.m_128469_("Carried"));
            // The charge is re-derived from the saved stack rather than stored. Without a Carried
            // tag it keeps its initial 0.
            this.f_19804_.m_135381_(CHARGE, Aura.charge(carried));
        }
        this.bounces = tag.m_128451_("Bounces");
        this.f_19804_.m_135381_(RECALLED, tag.m_128471_("Recalled"));
    }
}
