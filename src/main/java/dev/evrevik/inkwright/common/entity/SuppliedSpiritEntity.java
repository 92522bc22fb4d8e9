/*
 * Drives a hostile spirit whose combat runs as timed moves taken from its SuppliedSpiritKind. On
 * each server tick it keeps or finds a target, then either advances the current move or picks the
 * next one by distance, cooldown and a rotating sequence. A move homes briefly and then locks its
 * facing. It fires telegraph effects on set ticks and calls impact when the move reports contact,
 * with the hit shaped by the move's style, reach and arc. SpiritBonds, SpiritMindRooms and
 * SpiritTrials gate targeting, harm and death. Death keeps a synced start tick so clients and
 * server share the Death clip and dissolve, and loading rebuilds that clock.
 */
package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.forge.WeaponCombat;
import dev.evrevik.inkwright.common.resonance.SpiritMindRooms;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SuppliedSpiritEntity extends AuctioneerPreviewEntity {
    private final SuppliedSpiritKind kind;
    /**
     * The move in progress, or null when the spirit may choose a new one; tickAction clears it
     * once age reaches the move's duration.
     */
    private SuppliedSpiritKind.Move action;
    /**
     * Ticks since the current move began; beginAction sets it to 0 and tickAction increments it
     * before any check, so the first tick a move sees is 1.
     */
    private int age;
    /**
     * Ticks before another move may start; it only counts down on ticks with no move running and
     * no hurt recovery.
     */
    private int cooldown;
    /**
     * Index into the close-range rotation; it only grows, is used modulo the rotation length, and
     * is saved with the entity.
     */
    private int sequence;
    private int hurtRecovery;
    /**
     * Set when the duelist's guard blocks a hit, so the current move ends with no cooldown.
     */
    private boolean countered;
    /**
     * Facing held for the whole move so the body and head do not drift once homing stops.
     */
    private float lockedYaw;
    /**
     * Consecutive chase ticks with near-zero horizontal speed, capped at 4.
     */
    private int standstillTicks;
    /**
     * Point that ray moves aim at; set when a move starts and refreshed while homing.
     */
    private Vec3 aim = Vec3.f_82478_;
    /// Server-time start of the Death clip, synced so clients play the same
    /// elapsed pose and dissolve as the server.
    private static final EntityDataAccessor<Long> DEATH_START = SynchedEntityData.m_135353_(
            SuppliedSpiritEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Limits the kind's death effect and sound to one play per death, and is saved so a reload
     * does not replay them.
     */
    private boolean deathEffectSent;

    public SuppliedSpiritEntity(EntityType<? extends SuppliedSpiritEntity> type, Level level,
                                 SuppliedSpiritKind kind) {
        super(type, level);
        this.kind = kind;
        this.m_274367_(1.0F);
        this.f_21364_ = 8;
        // Starts the Idle loop at once so a new spirit has a clip before its first tick.
        animate("Idle", true);
    }

    /**
     * Registers DEATH_START with Long.MIN_VALUE, which every reader treats as meaning the Death
     * clip has not started.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DEATH_START, Long.MIN_VALUE);
    }

    /**
     * The synced start is used only while Death is the current clip and a start was recorded;
     * otherwise the parent clock applies.
     */
    @Override public long animationStart() {
        long started = f_19804_.m_135370_(DEATH_START);
        return clip().equals("Death") && started != Long.MIN_VALUE ? started : super.animationStart();
    }

    /// Dissolve progress from 0 to 1 while the Death clip plays, between the
    /// kind's dissolve start and end ticks.
    public float deathDissolve(float partial) {
        if (!clip().equals("Death")) return 0F;
        // Example: with dissolve start 20 and end 40, an age of 30 gives 0.5; ages below 20 clamp
        // to 0 and ages above 40 clamp to 1.
        float age = m_9236_().m_46467_() - animationStart() + partial;
        return Mth.m_14036_((age - kind.deathDissolveStart)
                / (kind.deathDissolveEnd - kind.deathDissolveStart), 0F, 1F);
    }

    public SuppliedSpiritKind kind() { return kind; }
    @Override public String rigId() { return kind.id; }
    @Override public String idleClip() { return "Idle"; }
    @Override public float renderScale() { return kind.scale; }
    @Override public boolean inPlaceAnimation() { return true; }

    /**
     * The first close move's damage becomes the base value for Attributes.f_22281_, while the last
     * two values are the same for every kind.
     */
    public static AttributeSupplier.Builder attributes(SuppliedSpiritKind k) {
        return m_21552_().m_22268_(Attributes.f_22276_, k.health)
            .m_22268_(Attributes.f_22279_, k.speed).m_22268_(Attributes.f_22284_, k.armor)
            .m_22268_(Attributes.f_22281_, k.first.damage()).m_22268_(Attributes.f_22277_, 24)
            .m_22268_(Attributes.f_22278_, 0.55);
    }

    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); }
    protected boolean m_8028_() {
        return !SpiritMindRooms.isProjection(this) && !SpiritTrials.actor(this)
                && SpiritBonds.state(this) != SpiritBonds.State.PACTED;
    }

    /**
     * Null returns false, so callers may pass a missing target. Another AuctioneerPreviewEntity
     * counts only if either side is pacted, and a Player only if both m_7500_ and m_5833_ are
     * false.
     */
    private boolean victim(LivingEntity e) {
        return e != null && e != this && e.m_6084_() && !m_7307_(e)
                && (!(e instanceof AuctioneerPreviewEntity)
                    || SpiritBonds.state(this) == SpiritBonds.State.PACTED
                    || SpiritBonds.state(e) == SpiritBonds.State.PACTED)
                && SpiritBonds.mayHarm(this, e)
                && (!(e instanceof Player p) || (!p.m_7500_() && !p.m_5833_()));
    }

    public void companionPose(boolean moving) { animate(moving ? "Walk" : "Idle", true); }

    @Override protected void m_8024_() {
        super.m_8024_();
        if (!m_6084_()) return;
        // These cases drop any move in progress and skip all combat for the tick, before any
        // targeting happens.
        if ((SpiritMindRooms.isProjection(this) || SpiritTrials.actor(this)) || WeaponCombat.staggered(this)
                || SpiritBonds.tick(this)) { action = null; return; }
        LivingEntity target = m_5448_();
        // A target that fails victim or whose m_20280_ value exceeds 1600 is cleared, so a search
        // can run on this tick.
        if (!victim(target) || target.m_20280_(this) > 1600) { m_6710_(null); target = null; }
        // The search runs only on every tenth tick and never while pacted, and it accepts only a
        // Player within 24 that passes victim and m_142582_.
        if (target == null && f_19797_ % 10 == 0
                && SpiritBonds.state(this) != SpiritBonds.State.PACTED) {
            target = m_9236_().m_5788_(m_20185_(), m_20186_(), m_20189_(), 24,
                    e -> e instanceof Player p && victim(p) && m_142582_(p));
            m_6710_(target);
        }
        // A running move takes the whole tick, so hurt recovery and cooldown do not count down
        // during it.
        if (action != null) { tickAction(target); return; }
        // The early return also pauses the cooldown countdown while the spirit recovers.
        if (hurtRecovery > 0) { hurtRecovery--; m_21573_().m_26573_(); return; }
        if (cooldown > 0) cooldown--;
        if (target == null) {
            standstillTicks = 0;
            m_21573_().m_26573_();
            animate("Idle", true);
            return;
        }
        face(target);
        double distance = m_20270_(target);
        // Off cooldown and with m_142582_ true, a target closer than 4.2 gets the next close move;
        // otherwise a target within the ranged move's reach gets the ranged move.
        if (cooldown == 0 && m_142582_(target)) {
            if (distance < 4.2) {
                // Alternate adjacent commitments deterministically.
                var moves = new SuppliedSpiritKind.Move[] { kind.first, kind.second,
                    kind.first, SuppliedSpiritKind.GUARD, kind.ranged };
                // Example: sequence 0 to 4 gives first, second, first, GUARD, ranged, and 5 wraps
                // back to first; after the increment, sequence holds the next index to use.
                beginAction(moves[sequence++ % moves.length]);
                return;
            }
            if (distance <= kind.ranged.reach()) { beginAction(kind.ranged); return; }
        }
        // Beyond 2.4 the spirit paths to the target. Running is sticky: a spirit already in Run
        // keeps running down to 6.5, but must pass 7.5 to start, so at 7.0 it keeps whichever clip
        // it had.
        if (distance > 2.4) {
            boolean running = distance > (clip().equals("Run") ? 6.5 : 7.5);
            m_21573_().m_5624_(target, running ? 1.2 : 1.0);
            // A spirit that has barely moved for several ticks shows its idle clip.
            standstillTicks = m_20184_().m_165925_() < 0.0003 ? Math.min(4, standstillTicks + 1) : 0;
            // Idle only shows from the third still tick, so one slow tick does not break the Walk
            // or Run clip.
            animate(standstillTicks >= 3 ? "Idle" : running ? "Run" : "Walk", true);
        } else { standstillTicks = 0; m_21573_().m_26573_(); animate("Idle", true); }
    }

    /// Cancels a long-reach move that has not yet reached its impact tick.
    public boolean interruptCasting(int cooldownTicks) {
        // Only moves with reach above 5 count as casts, and once age has reached the impact tick
        // the move can no longer be cancelled.
        if (action == null || action.reach() <= 5 || age >= action.impact()) return false;
        action = null;
        // A longer cooldown already running is kept.
        cooldown = Math.max(cooldown, cooldownTicks);
        animate("Idle", true);
        return true;
    }

    private void beginAction(SuppliedSpiritKind.Move move) {
        // Resets per-move state, stops pathing and horizontal motion, and plays the move's clip
        // once instead of looping it.
        action = move; age = 0; standstillTicks = 0; lockedYaw = m_146908_(); countered = false;
        m_21573_().m_26573_(); m_20334_(0, m_20184_().f_82480_, 0);
        animate(move.clip(), false);
        // With no target, the spirit aims 8 ahead and 1 up; otherwise it aims at the centre of the
        // target's box.
        aim = m_5448_() == null ? m_20182_().m_82549_(forward().m_82490_(8)).m_82520_(0, 1, 0)
                : m_5448_().m_20191_().m_82399_();
    }

    private void tickAction(LivingEntity target) {
        age++;
        // Keep homing during telegraph, then freeze before the true impact lag.
        if (age <= Math.min(8, Math.max(1, action.impact() - 5)) && victim(target)) {
            face(target); lockedYaw = m_146908_();
            aim = target.m_20191_().m_82399_();
        }
        // Reapplied every tick so the yaw, body and head keep the locked facing after homing ends.
        m_146922_(lockedYaw); f_20883_ = lockedYaw; f_20885_ = lockedYaw;
        // LUNGE pushes 0.25 forward on each grounded tick in the four ticks before impact; all
        // other ticks zero horizontal speed and keep vertical speed.
        if (action.style() == SuppliedSpiritKind.Style.LUNGE && age >= action.impact() - 4
                && age < action.impact() && m_20096_()) {
            Vec3 v = forward().m_82490_(0.25); m_20334_(v.f_82479_, m_20184_().f_82480_, v.f_82481_);
        } else m_20334_(0, m_20184_().f_82480_, 0);
        // SLAM shows a warning every fourth tick before impact, scaled by the move's reach.
        if (action.style() == SuppliedSpiritKind.Style.SLAM && age < action.impact() && age % 4 == 0)
            fx("auctioneer_warning", m_20182_().m_82520_(0, 0.04, 0), (float) action.reach());
        // NOTE draws its aim line every fourth tick from age 8 until impact.
        if (action.style() == SuppliedSpiritKind.Style.NOTE && age >= 8
                && age < action.impact() && age % 4 == 0)
            Sfx.vfxSegmentY((ServerLevel) m_9236_(), "auctioneer_aim", mouth(), rayEnd(action.reach()));
        // Melee styles show a blade three ticks before impact, and DOUBLE_CUT adds a second blade
        // four ticks after impact.
        if ((action.style() == SuppliedSpiritKind.Style.MELEE
                || action.style() == SuppliedSpiritKind.Style.LUNGE
                || action.style() == SuppliedSpiritKind.Style.DOUBLE_CUT)
                && (age == action.impact() - 3
                    || action.style() == SuppliedSpiritKind.Style.DOUBLE_CUT && age == action.impact() + 4)) {
            fx("blade_" + kind.palette, m_20182_().m_82549_(forward()).m_82520_(0, kind.height * .55, 0), 1.4F);
        }
        // PULL draws its aim ray on ages 13, 17, 21 and so on before impact, shortened to the
        // distance to aim so it stops at the target.
        if (action.style() == SuppliedSpiritKind.Style.PULL && age >= 13
                && age < action.impact() && age % 4 == 1)
            Sfx.vfxSegmentY((ServerLevel) m_9236_(), "auctioneer_aim", mouth(),
                    rayEnd(Math.min(action.reach(), mouth().m_82554_(aim))));
        // ROOT and REND show their crown effect once, at age 8.
        if ((action.style() == SuppliedSpiritKind.Style.ROOT || action.style() == SuppliedSpiritKind.Style.REND)
                && age == 8) fx("crown_" + kind.palette, m_20182_().m_82520_(0, .2, 0), .8F);
        // The target may be null here; every branch of impact filters through victim before
        // dealing damage.
        if (action.contactsAt(age)) impact(target);
        // Ending cooldown: 0 after a countered guard, 16 for THORNBOUND_DUELIST and 24 for every
        // other kind.
        if (age >= action.duration()) { action = null;
            cooldown = countered ? 0 : kind == SuppliedSpiritKind.THORNBOUND_DUELIST ? 16 : 24;
            countered = false;
            animate("Idle", true); }
    }

    private void impact(LivingEntity target) {
        ServerLevel server = (ServerLevel) m_9236_();
        // NOTE hits each victim in sight whose box, grown by .25, contains the ray start or
        // crosses the ray up to the first blocking block; the search box grown by .3 is only a
        // coarse filter.
        if (action.style() == SuppliedSpiritKind.Style.NOTE) {
            Vec3 a = mouth(), b = rayEnd(action.reach());
            Sfx.vfxSegmentY(server, "siege_laser", a, b); fx("burst_arcane", a, .22F);
            fx("burst_" + kind.palette, b, .65F);
            for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, new AABB(a, b).m_82400_(.3), this::victim)) {
                AABB box = e.m_20191_().m_82400_(.25);
                if (m_142582_(e) && (box.m_82390_(a) || box.m_82371_(a, b).isPresent())) contactDamage(e);
            }
        } else if (action.style() == SuppliedSpiritKind.Style.PULL
                || action.style() == SuppliedSpiritKind.Style.ROOT
                || action.style() == SuppliedSpiritKind.Style.REND) {
            // Single-target styles hit only the current target, and only if it is within reach, in
            // sight and inside the move's arc.
            if (victim(target) && m_20270_(target) <= action.reach()
                    && m_142582_(target) && withinArc(target, action.arc())) {
                if (damage(target, action.damage(), action.knockback())) {
                    if (action.style() == SuppliedSpiritKind.Style.PULL) {
                        // PULL drags the target .65 toward the spirit with a small lift, but only
                        // after a hit lands.
                        Vec3 toward = m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(.65);
                        target.m_5997_(toward.f_82479_, .12, toward.f_82481_);
                        target.f_19864_ = true;
                    } else if (action.style() == SuppliedSpiritKind.Style.ROOT)
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 3));
                    else target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 70, 0));
                }
                fx(action.style() == SuppliedSpiritKind.Style.ROOT ? "crown_nature" : "burst_" + kind.palette,
                        target.m_20182_().m_82520_(0, .4, 0), .7F);
            }
        } else {
            // Area styles keep entities within reach plus half their width horizontally and less
            // than 3 vertically, in sight and in arc. For example, with reach 3 and width 0.6 they
            // hit up to 3.3 away.
            for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class,
                            m_20191_().m_82377_(action.reach(), 1, action.reach()), this::victim)) {
                Vec3 delta = e.m_20182_().m_82546_(m_20182_());
                if (delta.m_165924_() > action.reach() + e.m_20205_() * .5
                        || Math.abs(delta.f_82480_) >= 3
                        || !m_142582_(e) || !withinArc(e, action.arc())) continue;
                contactDamage(e);
            }
            // SLAM adds a shock ring sized by reach and a screen shake; other area styles show one
            // burst in front of the spirit.
            if (action.style() == SuppliedSpiritKind.Style.SLAM) {
                fx("auctioneer_shock", m_20182_().m_82520_(0, .07, 0), (float) action.reach());
                fx("burst_" + kind.palette, m_20182_().m_82520_(0, .35, 0), .8F);
                Sfx.shake(server, m_20182_(), 1.4F, 12, 7);
            } else fx("burst_" + kind.palette, m_20182_().m_82549_(forward().m_82490_(1.4)).m_82520_(0, 1.3, 0), .4F);
        }
        // The sound follows the style, and NOTE plays quieter at a higher pitch than the others.
        m_9236_().m_5594_(null, m_20183_(), action.style() == SuppliedSpiritKind.Style.NOTE
                ? SoundEvents.f_11705_ : action.style() == SuppliedSpiritKind.Style.SLAM
                ? SoundEvents.f_11913_ : SoundEvents.f_12317_,
                SoundSource.HOSTILE, action.style() == SuppliedSpiritKind.Style.NOTE ? .55F : 1.1F,
                action.style() == SuppliedSpiritKind.Style.NOTE ? 1.6F : .7F);
    }

    /// NOTE and DOUBLE_CUT hits ignore the target's hurt cooldown for this hit,
    /// then restore at least the previous cooldown.
    private void contactDamage(LivingEntity target) {
        int previous = target.f_19802_;
        boolean repeated = action.style() == SuppliedSpiritKind.Style.NOTE
                || action.style() == SuppliedSpiritKind.Style.DOUBLE_CUT;
        // The finally block restores the cooldown even if damage throws, and Math.max keeps a
        // longer cooldown that the hit itself may have set.
        if (repeated) target.f_19802_ = 0;
        try { damage(target, action.damage(), action.knockback()); }
        finally { if (repeated) target.f_19802_ = Math.max(previous, target.f_19802_); }
    }

    private boolean damage(LivingEntity target, float amount, double knockback) {
        // SpiritBonds.combat and knockback follow only when m_6469_ accepts the hit; knockback
        // uses the spirit-minus-target offset.
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), amount);
        if (hit) SpiritBonds.combat(this);
        if (hit && knockback > 0)
            target.m_147240_(knockback, m_20185_() - target.m_20185_(), m_20189_() - target.m_20189_());
        return hit;
    }

    private boolean withinArc(LivingEntity target, double degrees) {
        Vec3 d = target.m_20182_().m_82546_(m_20182_()); double n = d.m_165924_();
        // An arc of 360 or more always passes, and a target within .01 horizontally also passes
        // instead of being divided by almost zero. Example: an arc of 120 needs a dot product of
        // at least cos 60, which is 0.5.
        return degrees >= 360 || n < .01 || forward().m_82526_(
                new Vec3(d.f_82479_ / n, 0, d.f_82481_ / n)) >= Math.cos(Math.toRadians(degrees / 2));
    }

    /**
     * Rays start at 65 percent of the kind's height above the feet.
     */
    private Vec3 mouth() { return m_20182_().m_82520_(0, kind.height * .65, 0); }

    private Vec3 rayEnd(double reach) {
        // Ends reach past the mouth toward aim, cut short at the first collider block; fluids do
        // not stop the ray.
        Vec3 start = mouth(), end = start.m_82549_(aim.m_82546_(start).m_82541_().m_82490_(reach));
        BlockHitResult hit = m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
    }

    private Vec3 forward() {
        // Flat unit vector for the current yaw: yaw 0 gives (0, 0, 1), and yaw 90 gives (-1, 0,
        // 0).
        double a = Math.toRadians(m_146908_()); return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    private void face(LivingEntity target) {
        // The minus 90 turns the atan2 angle into the yaw convention that forward uses.
        float yaw = (float) (Mth.m_14136_(target.m_20189_() - m_20189_(),
            target.m_20185_() - m_20185_()) * 180 / Math.PI) - 90;
        // Turns at most 12 degrees per call, so homing over several ticks is gradual.
        m_146922_(Mth.m_14148_(m_146908_(), yaw, 12)); f_20883_ = m_146908_(); f_20885_ = m_146908_();
    }

    private void fx(String id, Vec3 position, float scale) {
        Sfx.vfx((ServerLevel) m_9236_(), id, position, forward(), scale);
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // SpiritBonds may refuse incoming damage before any other handling.
        if (!SpiritBonds.allowIncoming(this, source)) return false;
        // A yielded spirit takes at least 10000 from any accepted hit.
        if (SpiritBonds.state(this) == SpiritBonds.State.YIELDED) amount = Math.max(amount, 10_000F);
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof LivingEntity attacker && victim(attacker)) {
            m_6710_(attacker);
            // A guard between ages 5 and 24, with the attacker inside a 120-degree front arc, cuts
            // damage to a quarter.
            if (action == SuppliedSpiritKind.GUARD && age >= 5 && age <= 24
                    && withinArc(attacker, 120)) {
                amount *= .25F; fx("burst_" + kind.palette, mouth().m_82549_(forward()), .3F);
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12346_, SoundSource.HOSTILE, 1F, .8F);
                // Setting sequence to 1 makes second the next close move; with cooldown at 0 and
                // countered set, the duelist can answer as soon as the guard ends.
                if (kind == SuppliedSpiritKind.THORNBOUND_DUELIST) { sequence = 1; cooldown = 0; countered = true; }
            }
        }
        boolean hit = super.m_6469_(source, amount);
        // The Hurt stagger applies only when no move is running, so a hit never cancels a move.
        if (hit && !m_9236_().f_46443_ && m_6084_() && action == null) {
            hurtRecovery = 12; animate("Hurt", false);
        }
        return hit;
    }

    @Override public void m_6667_(DamageSource source) {
        // SpiritBonds can replace death entirely, in which case no death handling runs.
        if (SpiritBonds.yieldOnDefeat(this, source)) return;
        super.m_6667_(source);
        // Nothing more to do if the spirit is still alive after the base death handling.
        if (m_6084_()) return;
        SpiritBonds.died(this);
        if (!m_9236_().f_46443_) {
            action = null; m_21573_().m_26573_(); m_20334_(0, m_20184_().f_82480_, 0);
            // The start tick is recorded only once, so a repeated death call does not restart the
            // clip.
            if (f_19804_.m_135370_(DEATH_START) == Long.MIN_VALUE) {
                f_19804_.m_135381_(DEATH_START, m_9236_().m_46467_());
                deathEffectSent = false;
            }
            animate("Death", false);
        }
    }

    @Override protected void m_6153_() {
        f_20919_++;
        if (!m_9236_().f_46443_) {
            // The effect fires at most once, on the first corpse tick at or past deathEffectTick.
            if (!deathEffectSent && f_20919_ >= kind.deathEffectTick) {
                deathEffectSent = true;
                // Play the kind's death effect once, before the corpse is removed.
                fx(kind.deathEffectId, m_20182_(), kind.height);
                SoundEvent sound = switch (kind) {
                    case SIEGE_CANTOR -> SoundEvents.f_12331_;
                    case DEBT_COLLECTOR -> SoundEvents.f_11794_;
                    case THORNBOUND_DUELIST -> SoundEvents.f_144073_;
                    case REDACTOR -> SoundEvents.f_215746_;
                };
                m_9236_().m_5594_(null, m_20183_(), sound, SoundSource.HOSTILE, 0.9F, 0.65F);
            }
            // Removal at 53 matches the upper bound of the clamp used when loading.
            if (f_20919_ >= 53) m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override public void m_7380_(CompoundTag tag) {
        // Only sequence and corpse progress are saved; move, cooldown and recovery are reset on
        // load.
        super.m_7380_(tag); tag.m_128405_("AttackSequence", sequence);
        tag.m_128405_("SpiritDeathAge", f_20919_);
        tag.m_128379_("SpiritDeathEffectSent", deathEffectSent);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag); sequence = Math.max(0, tag.m_128451_("AttackSequence"));
        // A loaded spirit starts with no move, a full 24-tick cooldown and no recovery.
        action = null; cooldown = 24; hurtRecovery = 0;
        if (m_6084_()) {
            // A living spirit clears any saved death state.
            f_19804_.m_135381_(DEATH_START, Long.MIN_VALUE);
            deathEffectSent = false;
            animate("Idle", true);
        } else {
            // The clamp keeps the restored age inside the corpse window, and an age already past
            // the effect tick counts as sent.
            f_20919_ = Mth.m_14045_(tag.m_128451_("SpiritDeathAge"), 0, 53);
            deathEffectSent = tag.m_128471_("SpiritDeathEffectSent")
                    || f_20919_ >= kind.deathEffectTick;
            // Backdate the synced clock so a restored mid-corpse entity plays
            // the same elapsed pose and dissolve it would have played live.
            f_19804_.m_135381_(DEATH_START, m_9236_().m_46467_() - f_20919_);
            animate("Death", false);
        }
    }
}
