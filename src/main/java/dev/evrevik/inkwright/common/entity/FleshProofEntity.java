package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.flesh.FleshAnimated;
import dev.evrevik.inkwright.common.flesh.FleshAnimator;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A flesh-animated test mob with two clips: {@code idle}, and {@code surge} while it has a living
 * target or was hurt within the last {@link #SURGE_AFTER_HURT_TICKS} ticks. The surge state is
 * computed on the server and synced to clients.
 */
public class FleshProofEntity extends PathfinderMob implements FleshAnimated {

    /** How long the surge outlives the last hit, in ticks. */
    public static final int SURGE_AFTER_HURT_TICKS = 40;

    /**
     * Registered with a default of false in the synced-data setup. Clients only read it.
     */
    private static final EntityDataAccessor<Boolean> SURGING =
            SynchedEntityData.m_135353_(FleshProofEntity.class, EntityDataSerializers.f_135035_);

    public final FleshAnimator animator = new FleshAnimator("idle");

    /** The game time of the last hit. */
    private long lastHurtGameTime = Long.MIN_VALUE / 2;

    public FleshProofEntity(EntityType<? extends FleshProofEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SURGING, false);
    }

    @Override
    protected void m_8099_() {
        // No attack goal: it only wanders and looks around.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean struck = super.m_6469_(source, amount);
        // A rejected hit does not extend the surge. This time is not saved, so a reload ends the
        // surge.
        if (struck && !this.m_9236_().f_46443_) {
            lastHurtGameTime = this.m_9236_().m_46467_();
        }
        return struck;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            // && binds before ||. Example: a hit at game time 1000 keeps it surging through 1039.
            boolean surging = this.m_5448_() != null && this.m_5448_().m_6084_()
                    || this.m_9236_().m_46467_() - lastHurtGameTime < SURGE_AFTER_HURT_TICKS;
            // Set every tick; the value is only sent to clients when it changes.
            this.f_19804_.m_135381_(SURGING, surging);
        }
    }

    public boolean isSurging() {
        return this.f_19804_.m_135370_(SURGING);
    }

    @Override
    public FleshAnimator fleshAnimator() {
        return this.animator;
    }

    @Override
    public String fleshClip() {
        // Derived from the synced flag so clients pick the same clip as the server.
        return this.isSurging() ? "surge" : "idle";
    }

}
