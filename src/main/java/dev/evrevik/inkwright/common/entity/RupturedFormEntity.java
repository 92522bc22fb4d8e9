package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.strain.world.Wreckage;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Rupture, made real: a sealed form that stops holding and walks.
 * <p>
 * A mindless melee mob leashed to the place it was released, wrecking the ground around it
 * while one number — the charge — falls from 480 to 0. When the charge runs out, or the form
 * dies, it bursts.
 */
public class RupturedFormEntity extends PathfinderMob {

    /** 24 seconds of charge, counted in ticks. */
    public static final int RUN_DOWN_TICKS = 480;

    /** Radius the form is restricted to around its anchor. */
    public static final int LEASH_RADIUS = 12;

    /** How far past the leash radius, as a multiplier, the form may stray before it walks back. */
    private static final double LEASH_SLACK = 1.6;

    /** How often the ground is re-wrecked, in ticks. */
    private static final int WRECK_INTERVAL_TICKS = 60;

    /**
     * Used both for the periodic wrecking and for the final burst.
     */
    private static final int WRECK_RADIUS = 5;

    /** How often the charge is reported to the client, in ticks. */
    private static final int CHARGE_SYNC_TICKS = 5;

    /** Reach of the burst, and its damage at the centre. */
    private static final double BURST_RADIUS = 4.0;
    /**
     * Scaled by the falloff in burst(). At 1 block from the centre, the falloff is 0.75, which
     * gives 5.25 damage.
     */
    private static final float BURST_DAMAGE = 7.0F;

    /** Most of these standing at once within the search box. */
    private static final int MAX_STANDING = 16;

    /** Half-size of the box searched for forms already standing. */
    private static final double DUPLICATE_SEARCH = 64.0;

    /**
     * Starts at the same ink colour RuptureEvents uses; release() overwrites it with the caller's
     * colour.
     */
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.m_135353_(RupturedFormEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The fraction of charge left, 0 to 1. It is pushed every CHARGE_SYNC_TICKS, so it lags
     * remaining by up to 5 ticks.
     */
    private static final EntityDataAccessor<Float> DATA_CHARGE =
            SynchedEntityData.m_135353_(RupturedFormEntity.class, EntityDataSerializers.f_135029_);

    /** Where it was released from; it walks back here. */
    private @Nullable BlockPos anchor;
    /** The player the form is attributed to, if any. */
    private @Nullable UUID wright;
    /** The charge left, in ticks. */
    private int remaining = RUN_DOWN_TICKS;

    /** Set once the burst has run, so it runs only once. */
    private boolean bursting;

    public RupturedFormEntity(EntityType<? extends RupturedFormEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 26.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22278_, 0.5D);
    }

    @Override
    protected void m_8099_() {
        // The entire AI of a ruptured form.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The melee goal ranks ahead of the restriction goal, so it chases targets rather than
        // returning home. holdStation() clears the target once it strays too far.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.15D, true));
        this.f_21345_.m_25352_(5, new MoveTowardsRestrictionGoal(this, 1.0D));
        this.f_21345_.m_25352_(7, new RandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));

        // Hostile to every living thing except other forms and whatever cannot be seen as an enemy.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this,
                LivingEntity.class, 5, true, false, this::indiscriminate));
    }

    /**
     * Targets are also kept within LEASH_RADIUS + 3 = 15 of the anchor. A form without an anchor
     * accepts targets anywhere.
     */
    private boolean indiscriminate(LivingEntity living) {
        if (living instanceof RupturedFormEntity) return false;
        if (!living.m_5789_()) return false;
        // Only targets close to its anchor, so it does not chase far from its station.
        return anchor == null || living.m_20183_().m_123314_(anchor, LEASH_RADIUS + 3.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_COLOR, 0xFFE8ECF2);
        // Full charge until the first sync or a load.
        this.f_19804_.m_135372_(DATA_CHARGE, 1.0F);
    }

    // --- Creation ---

    /**
     * Spawns a ruptured form at {@code at}, leashed to that spot.
     * <p>
     * Fails when the chunk is not loaded, when too many forms already stand nearby, when this
     * caster already has a form nearby, or when the form cannot be created or added.
     *
     * @return whether a form was released
     */
    public static boolean release(ServerLevel level, Vec3 at, int colorARGB, @Nullable UUID wright) {
        BlockPos anchor = BlockPos.m_274446_(at);
        // >> 4 turns block coordinates into chunk coordinates. It rounds toward negative infinity,
        // so x = -1 is in chunk -1 and x = 35 is in chunk 2.
        if (!level.m_7232_(anchor.m_123341_() >> 4, anchor.m_123343_() >> 4)) return false;

        // The cap on forms standing nearby, whoever released them.
        List<RupturedFormEntity> standing = level.m_45976_(RupturedFormEntity.class,
                new AABB(anchor).m_82400_(DUPLICATE_SEARCH));
        // The box reaches 64 blocks each way from the anchor. With 16 forms already inside it, the
        // 17th is refused.
        if (standing.size() >= MAX_STANDING) {
            return false;
        }

        // One form per caster within the search box.
        if (wright != null && standing.stream().anyMatch(f -> wright.equals(f.wright))) {
            return false;
        }

        RupturedFormEntity form = ModEntities.RUPTURED_FORM.get().m_20615_(level);
        if (form == null) return false;
        form.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // The anchor and caster are set before the form is added, so its first tick already has
        // both.
        form.anchor = anchor;
        form.wright = wright;
        form.f_19804_.m_135381_(DATA_COLOR, colorARGB);
        form.m_21446_(anchor, LEASH_RADIUS);
        form.m_6518_(level, level.m_6436_(anchor), MobSpawnType.EVENT, null, null);
        // Returning here skips the sound, particles and message. The caller then keeps the item.
        if (!level.m_7967_(form)) return false;

        level.m_5594_(null, anchor, SoundEvents.f_11983_, SoundSource.HOSTILE, 1.8f, 0.55f);
        level.m_5594_(null, anchor, SoundEvents.f_144108_, SoundSource.HOSTILE, 1.4f, 0.4f);
        level.m_8767_(new MoteOptions(colorARGB, 1.4F, 2, 40, 4),
                at.f_82479_, at.f_82480_ + 0.9, at.f_82481_, 40, 0.4, 0.6, 0.4, 0.28D);

        // The message only reaches a caster who is in this same level.
        if (wright != null && level.m_46003_(wright) instanceof ServerPlayer caster) {
            caster.m_5661_(Component.m_237115_("message.inkwright.rupture.formed")
                    .m_130940_(ChatFormatting.DARK_RED), false);
        }
        return true;
    }

    // --- Behaviour ---

    /**
     * Counts the charge down, sheds ink, holds station and periodically wrecks the ground;
     * bursts and disappears when the charge runs out.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server counts down. A form that is no longer alive stops ticking its charge.
        if (!(m_9236_() instanceof ServerLevel level) || !m_6084_()) return;

        remaining--;
        if (f_19797_ % CHARGE_SYNC_TICKS == 0) {
            // For example, 240 ticks left syncs as 0.5. A loaded remaining outside 0 to 480 still
            // syncs a value between 0 and 1.
            f_19804_.m_135381_(DATA_CHARGE, Mth.m_14036_(remaining / (float) RUN_DOWN_TICKS, 0.0F, 1.0F));
        }

        shedInk(level);
        holdStation();

        if (f_19797_ % WRECK_INTERVAL_TICKS == 0) {
            Wreckage.scour(level, attribution(level), m_20183_(), WRECK_RADIUS);
        }

        // burst() runs before removal. Its flag keeps it from running again if death also triggers
        // it.
        if (remaining <= 0) {
            burst(level);
            m_146870_();
        }
    }

    /**
     * Trails motes in the form's colour every other tick, more of them as the charge runs down.
     */
    private void shedInk(ServerLevel level) {
        if (f_19797_ % 2 != 0) return;
        // One mote arc at full charge, two at half or three-quarter charge, and three when empty.
        int arcs = 1 + Math.round((1.0F - charge()) * 2.0F);
        int colour = colorARGB();
        level.m_8767_(new MoteOptions(colour, 0.7F, 3, 24, 4),
                m_20185_(), m_20186_() + 0.9, m_20189_(), arcs, 0.45, 0.55, 0.45, 0.05D);
        if (f_19797_ % 8 == 0) {
            // Grey motes low around the feet.
            level.m_8767_(new MoteOptions(0xFF9E978C, 0.6F, 4, 60, 2),
                    m_20185_(), m_20186_() + 0.2, m_20189_(), 2, 0.5, 0.1, 0.5, 0.01D);
        }
    }

    /**
     * Once the form has strayed past the slack around its anchor, it drops its target and
     * walks back home.
     */
    private void holdStation() {
        if (anchor == null) return;
        // 12 × 1.6 = 19.2 blocks. It is compared squared (368.64), so no square root is taken.
        double leash = LEASH_RADIUS * LEASH_SLACK;
        if (m_20183_().m_123331_(anchor) <= leash * leash) return;

        // Dropping the target stops the melee goal pulling it further away.
        m_6710_(null);
        // The path home is requested only every 10 ticks, not every tick.
        if (f_19797_ % 10 == 0) {
            m_21573_().m_26519_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5, 1.0D);
        }
    }

    private @Nullable ServerPlayer attribution(ServerLevel level) {
        // Null when no caster is recorded or the caster is not in this level.
        return wright != null && level.m_46003_(wright) instanceof ServerPlayer player ? player : null;
    }

    // --- Death ---

    @Override
    public void m_6667_(DamageSource source) {
        // Dying runs the burst too, not only running out of charge.
        if (m_9236_() instanceof ServerLevel level) burst(level);
        super.m_6667_(source);
    }

    /**
     * Hurts and knocks back what stands near, wrecks the ground and shows the burst. Runs once.
     */
    private void burst(ServerLevel level) {
        // Both running out of charge and dying call this, possibly in the same tick.
        if (bursting) return;
        bursting = true;
        // Distances are measured from 0.8 above the feet to each target's mid-height.
        Vec3 centre = m_20182_().m_82520_(0, 0.8, 0);
        int colour = colorARGB();

        level.m_6443_(LivingEntity.class, m_20191_().m_82400_(BURST_RADIUS),
                living -> living != this).forEach(living -> {
            Vec3 to = living.m_20182_().m_82520_(0, living.m_20206_() * 0.5, 0).m_82546_(centre);
            double distance = to.m_82553_();
            // The search box is a cube. This trims it to a sphere of BURST_RADIUS, where the
            // falloff never goes negative.
            if (distance > BURST_RADIUS) return;

            // Full damage at the centre, falling to nothing at the rim.
            float falloff = (float) (1.0D - distance / BURST_RADIUS);
            living.m_6469_(m_269291_().m_269425_(), BURST_DAMAGE * falloff);

            // Knocked away from the form.
            Vec3 impulse = living.m_20182_().m_82546_(m_20182_());
            // A near-zero offset has no usable direction to normalise, so no knockback is given.
            if (impulse.m_165925_() > 0.0001D) {
                impulse = impulse.m_82541_();
                // Knockback at the centre is 0.7, shrinking with the same falloff as the damage.
                living.m_147240_(0.7D * falloff, -impulse.f_82479_, -impulse.f_82481_);
            }
        });

        // The final wreck is attributed to the caster when they are present.
        Wreckage.scour(level, attribution(level), m_20183_(), WRECK_RADIUS);

        level.m_8767_(new MoteOptions(colour, 1.2F, 2, 30, 4),
                centre.f_82479_, centre.f_82480_, centre.f_82481_, 60, 0.3, 0.3, 0.3D, 0.55D);
        level.m_8767_(new MoteOptions(colour, 1.6F, 4, 70, 8),
                centre.f_82479_, centre.f_82480_, centre.f_82481_, 3, 1.2, 0.6, 1.2D, 0.0D);
        level.m_5594_(null, m_20183_(), SoundEvents.f_144108_, SoundSource.HOSTILE, 1.8f, 0.4f);
    }

    // --- Always visible ---

    public int colorARGB() {
        return f_19804_.m_135370_(DATA_COLOR);
    }

    /** Fraction of the charge remaining, as last synced. */
    public float charge() {
        return f_19804_.m_135370_(DATA_CHARGE);
    }

    /** Drops no experience. */
    @Override
    public boolean m_6149_() {
        return false;
    }

    // Despawns when far from players, like an ordinary mob.
    @Override
    public boolean m_6785_(double distanceSqr) {
        return true;
    }

    /** Immune to fire. */
    @Override
    public boolean m_5825_() {
        return true;
    }

    // --- Persistence ---

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The charge fraction is not saved; it is rebuilt from Remaining on load.
        tag.m_128405_("Remaining", remaining);
        tag.m_128405_("FormColor", colorARGB());
        if (anchor != null) tag.m_128365_("Anchor", NbtUtils.m_129224_(anchor));
        if (wright != null) tag.m_128362_("Wright", wright);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing tag keeps the defaults: full charge and the default colour.
        if (tag.m_128441_("Remaining")) remaining = tag.m_128451_("Remaining");
        if (tag.m_128441_("FormColor")) f_19804_.m_135381_(DATA_COLOR, tag.m_128451_("FormColor"));
        if (tag.m_128441_("Anchor")) {
            anchor = NbtUtils.m_129239_(tag.m_128469_("Anchor"));
            // The home restriction is reapplied here, because it is not restored from the anchor
            // alone.
            m_21446_(anchor, LEASH_RADIUS);
        }
        if (tag.m_128403_("Wright")) wright = tag.m_128342_("Wright");
        // The client sees the correct charge right after loading, without waiting for the next
        // sync.
        f_19804_.m_135381_(DATA_CHARGE, Mth.m_14036_(remaining / (float) RUN_DOWN_TICKS, 0.0F, 1.0F));
    }
}
