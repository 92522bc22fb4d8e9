/*
 * Runs the Auctioneer boss fight on top of its preview entity. On each server AI step it drops or
 * acquires a target, then either advances the current AuctioneerMove tick by tick or, when idle,
 * picks the next move from distance and a rotating sequence counter. begin resets the move's tick
 * counter, locks facing and records an aim point. tickMove then replays the move's timeline:
 * windup effects, strike or beam damage on its impact tick, and a 28-tick cooldown at the end.
 * Guard charges are spent by frontal hits during BLOCK and refilled by TAUNT, and introduced,
 * guard and sequence persist through saved tags.
 */
package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.forge.WeaponCombat;
import dev.evrevik.inkwright.common.resonance.SpiritMindRooms;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The Auctioneer boss fight. */
public final class AuctioneerEntity extends AuctioneerPreviewEntity {
    /**
     * One bar per entity. Players reach it through m_6457_ unless the entity is a projection or
     * trial actor, and its flag is cleared whenever the fight is suspended or the entity dies.
     */
    private final ServerBossEvent boss = new ServerBossEvent(
        Component.m_237113_("The Auctioneer"),
        BossEvent.BossBarColor.YELLOW,
        BossEvent.BossBarOverlay.PROGRESS
    );

    /**
     * Move in progress, or null when idle; while non-null the idle decision logic is skipped and
     * only tickMove runs.
     */
    private AuctioneerMove move;
    /**
     * Ticks since begin. tickMove increments it before any check, so the first processed tick is 1
     * and a move ends on the tick age reaches its duration.
     */
    private int age;
    /**
     * Idle steps left before a new move may start. It only counts down while no move runs, so
     * after the 28 set on finishing, the next move waits 28 steps.
     */
    private int cooldown;
    /**
     * One counter serves both the close-range rotation and the CAST/KICK alternation, so choices
     * at one range shift the order at the other.
     */
    private int sequence;
    /**
     * Blocked hits left, kept within 0..3. Each frontal hit inside BLOCK's guard window spends
     * one; reaching 0 forces TAUNT, whose impact resets it to 3.
     */
    private int guard = 3;
    /**
     * Set when ARISE first begins so the opening plays once; it is saved, so a reload does not
     * replay it.
     */
    private boolean introduced;
    /**
     * Facing held during a move; the boss may track the target for the first 10 ticks, after which
     * the yaw stays pinned here.
     */
    private float lockedYaw;
    /**
     * Point the CAST beam heads toward: the target box center, or 8 ahead and 1 up when begin has
     * no target; it is refreshed at age 10.
     */
    private Vec3 castAim = Vec3.f_82478_;

    public AuctioneerEntity(EntityType<? extends AuctioneerEntity> type, Level level) {
        super(type, level);
        m_274367_(1.0f);
    }

    public static AttributeSupplier.Builder attributes() {
        return m_21552_()
            .m_22268_(Attributes.f_22276_, 300.0)
            .m_22268_(Attributes.f_22279_, 0.25)
            .m_22268_(Attributes.f_22281_, 10.0)
            .m_22268_(Attributes.f_22277_, 32.0)
            .m_22268_(Attributes.f_22278_, 0.85)
            .m_22268_(Attributes.f_22284_, 6.0);
    }

    @Override
    protected boolean m_8028_() {
        // Projections, trial actors and PACTED spirits give false; the first two also suspend
        // combat in m_8024_.
        return !SpiritMindRooms.isProjection(this) && !SpiritTrials.actor(this)
            && SpiritBonds.state(this) != SpiritBonds.State.PACTED;
    }

    public void companionPose(boolean walk) {
        animate(walk ? "Walking" : "Combat_Stance", true);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Refreshed every step, even while suspended, so the bar also follows changes that did not
        // pass through m_6469_.
        boss.m_142711_(m_21223_() / m_21233_());
        if (!m_6084_()) return;
        // While projected, acting in a trial or staggered, or when SpiritBonds.tick reports it
        // handled the step, any running move is dropped, the bar flag is cleared and targeting is
        // skipped.
        if (SpiritMindRooms.isProjection(this) || SpiritTrials.actor(this)
            || WeaponCombat.staggered(this) || SpiritBonds.tick(this)) {
            move = null;
            boss.m_8321_(false);
            return;
        }
        boss.m_8321_(SpiritBonds.state(this) != SpiritBonds.State.PACTED);
        if (!introduced) {
            introduced = true;
            // Because move is now non-null, the check below hands the rest of this step to
            // tickMove.
            begin(AuctioneerMove.ARISE);
        }

        LivingEntity target = m_5448_();
        // A target is dropped when SpiritBonds forbids harming it, when it is not alive, when
        // m_20280_ exceeds 1600, or when it is a player with either excluded flag.
        if (target != null && (
            !SpiritBonds.mayHarm(this, target) || !target.m_6084_() || target.m_20280_(this) > 1600.0
                || target instanceof Player player && (player.m_7500_() || player.m_5833_())
        )) {
            m_6710_(null);
            target = null;
        }
        // Only every 10th tick, and never while PACTED, does an untargeted boss search within 28
        // for a player; the same checks are repeated on the result before it is assigned.
        if (target == null && f_19797_ % 10 == 0
            && SpiritBonds.state(this) != SpiritBonds.State.PACTED) {
            Player player = m_9236_().m_5788_(
                m_20185_(), m_20186_(), m_20189_(), 28.0,
                entity -> entity instanceof Player p && !p.m_7500_() && !p.m_5833_()
                    && m_142582_(p)
            );
            if (player != null && !player.m_7500_() && !player.m_5833_()
                && m_142582_(player)) {
                m_6710_(player);
                target = player;
            }
        }

        // A running move takes over the whole step, so cooldown does not drain during moves.
        if (move != null) {
            tickMove(target);
            return;
        }
        // Decremented before the target check, so the cooldown also drains while no one is
        // targeted.
        if (cooldown > 0) cooldown--;
        if (target == null) {
            m_21573_().m_26573_();
            animate("Combat_Stance", true);
            return;
        }

        face(target);
        double distance = m_20270_(target);
        // Moves start only at zero cooldown with the target in sight; otherwise the boss keeps
        // repositioning below.
        if (cooldown == 0 && m_142582_(target)) {
            if (guard == 0) {
                // Out of guard charges: the taunt restores them.
                begin(AuctioneerMove.TAUNT);
                return;
            }
            // Within 4.5 the six close moves cycle in fixed order; for example, sequence 7 gives 7
            // % 6 = 1, ELBOW.
            if (distance <= 4.5) {
                AuctioneerMove[] close = {
                    AuctioneerMove.PUNCH, AuctioneerMove.ELBOW, AuctioneerMove.SLASH,
                    AuctioneerMove.SPIN, AuctioneerMove.SLAM, AuctioneerMove.BLOCK
                };
                begin(close[sequence++ % close.length]);
                return;
            }
            // Between 4.5 and 16, even counter values give CAST and odd ones KICK; beyond 16 no
            // move starts and the boss only closes in.
            if (distance <= 16.0) {
                begin(sequence++ % 2 == 0 ? AuctioneerMove.CAST : AuctioneerMove.KICK);
                return;
            }
        }

        // Sidestep while the cooldown is still high and the target is close.
        if (cooldown > 12 && distance < 5.0 && m_20096_()) {
            // Sideways vector from forward and straight up, scaled to 0.09 per tick, with vertical
            // velocity kept.
            Vec3 side = forward().m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82490_(0.09);
            m_21573_().m_26573_();
            m_20334_(side.f_82479_, m_20184_().f_82480_, side.f_82481_);
            animate("Run_03", true);
        } else if (distance > 3.5) {
            // Speed steps down with distance: 1.35 beyond 12, 1.05 beyond 6, else 0.65; at 8
            // blocks that is 1.05 with the Running clip.
            m_21573_().m_5624_(
                target,
                distance > 12.0 ? 1.35 : distance > 6.0 ? 1.05 : 0.65
            );
            // Below 0.0004 of horizontal motion the stance clip plays, so a blocked path does not
            // look like running.
            animate(m_20184_().m_165925_() < 0.0004 ? "Combat_Stance"
                : distance > 12.0 ? "RunFast" : distance > 6.0 ? "Running" : "Walking", true);
        } else {
            m_21573_().m_26573_();
            animate("Combat_Stance", true);
        }
    }

    /**
     * Every move starts from rest: age 0, current yaw locked, navigation stopped, horizontal
     * velocity zeroed, clip played once.
     */
    private void begin(AuctioneerMove next) {
        move = next;
        age = 0;
        lockedYaw = m_146908_();
        m_21573_().m_26573_();
        m_20334_(0.0, m_20184_().f_82480_, 0.0);
        animate(next.clip, false);
        LivingEntity target = m_5448_();
        castAim = target == null
            ? m_20182_().m_82549_(forward().m_82490_(8.0)).m_82520_(0.0, 1.0, 0.0)
            : target.m_20191_().m_82399_();
    }

    private void tickMove(LivingEntity target) {
        age++;
        // The boss turns toward the target only in the first 10 ticks, up to 12 per call via face;
        // ARISE never turns.
        if (age <= 10 && target != null && move != AuctioneerMove.ARISE) {
            face(target);
            lockedYaw = m_146908_();
        }
        // Yaw and both extra rotation fields are rewritten every tick so nothing rotates the boss
        // mid-move.
        m_146922_(lockedYaw);
        f_20883_ = lockedYaw;
        f_20885_ = lockedYaw;
        // Only KICK moves on its own: 0.36 per tick forward while grounded, ages 46–60; otherwise
        // horizontal velocity is zeroed each tick.
        if (move.lungesAt(age) && m_20096_()) {
            Vec3 v = forward().m_82490_(0.36);
            m_20334_(v.f_82479_, m_20184_().f_82480_, v.f_82481_);
        } else m_20334_(0.0, m_20184_().f_82480_, 0.0);
        // CAST re-aims once at age 10, the tick its crown effect appears and the aim beams begin.
        if (move == AuctioneerMove.CAST && age == 10 && target != null) {
            castAim = target.m_20191_().m_82399_();
        }
        windupEffects();

        // The aiming beam is shown every 4 ticks during the charge; the
        // damaging beam fires on the impact tick.
        if (move == AuctioneerMove.CAST && age >= 10 && age < 42 && age % 4 == 0) {
            beam(false);
        }
        if (move.strikesAt(age)) {
            impactEffects();
            switch (move) {
                // Arguments are reach, arc in degrees, damage and knockback; SPIN and SLAM use 360
                // to hit all around.
                case PUNCH -> strike(4.7, 65.0, 10.0f, 0.45);
                case ELBOW -> strike(3.6, 100.0, 8.0f, 0.30);
                case SLASH -> strike(5.2, 150.0, 12.0f, 0.55);
                case SPIN -> strike(4.8, 360.0, 10.0f, 0.65);
                case SLAM -> strike(5.0, 360.0, 16.0f, 0.9);
                case KICK -> strike(4.5, 75.0, 14.0f, 1.1);
                case CAST -> beam(true);
                case TAUNT -> guard = 3;
                default -> {
                }
            }
        }
        // Moves whose impact is -1 (ARISE, BLOCK, TURN) only animate until this point, then all
        // moves share the 28 cooldown.
        if (age >= move.duration) {
            move = null;
            cooldown = 28;
            animate("Combat_Stance", true);
        }
    }

    private Vec3 forward() {
        // Horizontal unit vector for the angle: 0 gives (0, 0, 1), 90 gives (-1, 0, 0).
        double a = Math.toRadians(m_146908_());
        return new Vec3(-Math.sin(a), 0.0, Math.cos(a));
    }

    private void face(LivingEntity target) {
        // Angle from the z and x offsets, converted to degrees and shifted by 90 to match
        // forward's convention; m_14148_ then moves toward it with a 12 limit.
        float wanted = (float) (Mth.m_14136_(
            target.m_20189_() - m_20189_(), target.m_20185_() - m_20185_()
        ) * 180.0 / Math.PI) - 90.0f;
        m_146922_(Mth.m_14148_(m_146908_(), wanted, 12.0f));
        f_20883_ = m_146908_();
        f_20885_ = m_146908_();
    }

    private boolean victim(LivingEntity entity) {
        // Other Auctioneer-type entities, previews included, are only hit when either side is
        // PACTED; allies, excluded players and SpiritBonds-forbidden entities are never hit.
        return entity != this && entity.m_6084_() && !m_7307_(entity)
            && (!(entity instanceof AuctioneerPreviewEntity) || (
                SpiritBonds.state(this) == SpiritBonds.State.PACTED
                    || SpiritBonds.state(entity) == SpiritBonds.State.PACTED
            ))
            && SpiritBonds.mayHarm(this, entity)
            && (!(entity instanceof Player player) || !player.m_7500_()
                && !player.m_5833_());
    }

    private void strike(double reach, double arc, float damage, double knockback) {
        Vec3 ahead = forward();
        // Candidates come from the box grown by reach horizontally and 1.5 vertically; each is
        // then checked more tightly.
        for (LivingEntity entity : m_9236_().m_6443_(
            LivingEntity.class, m_20191_().m_82377_(reach, 1.5, reach),
            this::victim
        )) {
            Vec3 delta = entity.m_20182_().m_82546_(m_20182_());
            double planar = delta.m_165924_();
            // Must be within reach plus half its width on the plane, within 3 vertically, and in
            // sight.
            if (planar > reach + entity.m_20205_() * 0.5
                || Math.abs(delta.f_82480_) > 3.0 || !m_142582_(entity)) continue;
            // A partial arc needs the entity's direction within half the arc of forward: PUNCH's
            // 65 requires a dot of at least cos 32.5°, about 0.84. An entity at nearly the same
            // spot skips the test, which also avoids dividing by a near-zero planar.
            if (arc < 360.0 && planar > 0.01) {
                Vec3 toEntity = new Vec3(delta.f_82479_ / planar, 0.0, delta.f_82481_ / planar);
                if (ahead.m_82526_(toEntity) < Math.cos(Math.toRadians(arc / 2.0))) continue;
            }
            // Knockback and the combat notice follow only accepted damage; the knockback direction
            // is the negated offset.
            if (entity.m_6469_(m_269291_().m_269333_(this), damage)) {
                SpiritBonds.combat(this);
                entity.m_147240_(knockback, -delta.f_82479_, -delta.f_82481_);
            }
        }
    }

    private void beam(boolean impact) {
        Vec3 start = m_20182_().m_82520_(0.0, 2.2, 0.0);
        Vec3 direction = castAim.m_82546_(start).m_82541_();
        // Runs from 2.2 above the boss through castAim and one block past it, capped at 18, then
        // stops at the first colliding block.
        Vec3 end = start.m_82549_(direction.m_82490_(Math.min(18.0, start.m_82554_(castAim) + 1.0)));
        BlockHitResult wall = m_9236_().m_45547_(new ClipContext(
            start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this
        ));
        if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
        ServerLevel server = (ServerLevel) m_9236_();
        Sfx.vfxSegmentY(
            server, impact ? "auctioneer_verdict" : "auctioneer_aim", start, end
        );
        if (impact) fx("burst_holy", end.m_82546_(direction.m_82490_(0.08)), 0.55f);
        if (impact) {
            fx("crown_holy", start, 0.5f);
            sound(SoundEvents.f_11862_, 1.5f, 0.65f);
        }
        // Aim beams stop here; only the impact beam deals damage.
        if (!impact) return;
        // Candidates come from the segment's box grown 0.35. Each box, grown 0.25, must contain
        // the start or be crossed by the segment, with the entity in sight, to take 12.
        for (LivingEntity entity : m_9236_().m_6443_(
            LivingEntity.class, new AABB(start, end).m_82400_(0.35), this::victim
        )) {
            AABB box = entity.m_20191_().m_82400_(0.25);
            if (m_142582_(entity) && (
                box.m_82390_(start) || box.m_82371_(start, end).isPresent()
            ) && entity.m_6469_(m_269291_().m_269333_(this), 12.0f)) {
                SpiritBonds.combat(this);
            }
        }
    }

    private void fx(String id, Vec3 at, float scale) {
        Sfx.vfx((ServerLevel) m_9236_(), id, at, forward(), scale);
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        m_9236_().m_5594_(null, m_20183_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Driven only by move and age, so effects match the clip timeline; SLASH's blade appears at 29
     * - 4 = 25, SPIN's at 14.
     */
    private void windupEffects() {
        if (age == 1 && move != AuctioneerMove.TURN) {
            sound(
                SoundEvents.f_11867_,
                0.85f,
                move == AuctioneerMove.SLAM ? 0.55f : 0.8f
            );
        }
        // SLAM markers at ages 4, 8 through 36, nine before the impact at 40.
        if (move == AuctioneerMove.SLAM && age < move.impact && age % 4 == 0) {
            fx("auctioneer_warning", m_20182_().m_82520_(0.0, 0.05, 0.0), 5.0f);
        }
        if (move == AuctioneerMove.SPIN && age < move.impact && age % 4 == 0) {
            fx("auctioneer_warning", m_20182_().m_82520_(0.0, 0.05, 0.0), 4.8f);
        }
        if (move == AuctioneerMove.CAST && age == 10) {
            fx("crown_holy", m_20182_().m_82520_(0.0, 2.2, 0.0), 0.65f);
        }
        if (move == AuctioneerMove.ARISE && age == 8) {
            fx("sigil_holy", m_20182_(), 1.5f);
            fx("crown_holy", m_20182_(), 1.4f);
        }
        if (move == AuctioneerMove.BLOCK && age == 8) {
            fx("crown_holy", m_20182_().m_82549_(forward().m_82490_(0.9)), 0.8f);
        }
        if (move == AuctioneerMove.SLASH && age == move.impact - 4) {
            Sfx.vfx(
                (ServerLevel) m_9236_(),
                "blade_holy",
                m_20182_().m_82549_(forward().m_82490_(1.7)).m_82520_(0.0, 1.7, 0.0),
                forward(),
                2.3f
            );
        }
        if (move == AuctioneerMove.SPIN && age == move.impact - 4) {
            Sfx.vfx(
                (ServerLevel) m_9236_(),
                "blade_holy",
                m_20182_().m_82520_(0.0, 1.4, 0.0),
                new Vec3(0.0, 1.0, 0.0),
                3.0f
            );
        }
        // Age 46 is KICK's first lunge tick.
        if (move == AuctioneerMove.KICK && age == 46) {
            fx("burst_holy", m_20182_().m_82520_(0.0, 0.2, 0.0), 0.45f);
        }
    }

    private void impactEffects() {
        ServerLevel server = (ServerLevel) m_9236_();
        // For the four front strikes the burst sits 2.3 ahead and 1.5 up, pulled back 0.08 from
        // any wall in between.
        Vec3 hit = m_20182_().m_82549_(forward().m_82490_(2.3)).m_82520_(0.0, 1.5, 0.0);
        switch (move) {
            case PUNCH, ELBOW, SLASH, KICK -> {
                Vec3 start = m_20182_().m_82520_(0.0, 1.5, 0.0);
                BlockHitResult wall = m_9236_().m_45547_(new ClipContext(
                    start,
                    hit,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    this
                ));
                if (wall.m_6662_() != HitResult.Type.MISS) {
                    hit = wall.m_82450_().m_82546_(forward().m_82490_(0.08));
                }
                fx("burst_holy", hit, move == AuctioneerMove.KICK ? 0.7f : 0.45f);
                sound(SoundEvents.f_12316_, 1.3f, 0.7f);
            }
            case SPIN -> {
                fx("auctioneer_shock", m_20182_().m_82520_(0.0, 0.08, 0.0), 4.8f);
                sound(SoundEvents.f_12317_, 1.8f, 0.6f);
            }
            case SLAM -> {
                fx("auctioneer_shock", m_20182_().m_82520_(0.0, 0.08, 0.0), 5.0f);
                fx("burst_holy", m_20182_().m_82520_(0.0, 0.4, 0.0), 1.2f);
                Sfx.shake(server, m_20182_(), 2.4f, 16.0, 9);
                sound(SoundEvents.f_11913_, 1.6f, 0.65f);
            }
            case TAUNT -> {
                fx("crown_holy", m_20182_(), 1.3f);
                fx("auctioneer_shock", m_20182_().m_82520_(0.0, 0.08, 0.0), 2.0f);
                sound(SoundEvents.f_12009_, 1.2f, 0.65f);
            }
            default -> {
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // SpiritBonds may veto the hit outright; a YIELDED boss has any accepted hit raised to at
        // least 10000.
        if (!SpiritBonds.allowIncoming(this, source)) return false;
        if (SpiritBonds.state(this) == SpiritBonds.State.YIELDED) {
            amount = Math.max(amount, 10000.0f);
        }
        if (m_6673_(source)) return false;
        // Server-side reactions to a living attacker other than itself; players with either
        // excluded flag skip retargeting and blocking.
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof LivingEntity attacker
            && attacker != this) {
            if (attacker instanceof Player player)
                if (player.m_7500_() || player.m_5833_()) return super.m_6469_(source, amount);
            m_6710_(attacker);
            // Unit direction to the attacker. A dot above 0.2 means within about 78° of the front,
            // and below -0.2 means behind.
            Vec3 delta = attacker.m_20182_().m_82546_(m_20182_()).m_82541_();
            // A frontal hit during BLOCK ages 8–48 with guard left is cut to a quarter (12 becomes
            // 3) and spends one charge.
            if (move != null && move.guardsAt(age) && guard > 0
                && forward().m_82526_(delta) > 0.2) {
                amount *= 0.25f;
                guard--;
                fx("burst_holy", m_20182_().m_82549_(forward().m_82490_(1.1)).m_82520_(
                    0.0, 1.8, 0.0
                ), 0.35f);
                sound(SoundEvents.f_12346_, 1.2f, 0.75f);
            } else if (move == null && cooldown > 0 && forward().m_82526_(delta) < -0.2) {
                begin(AuctioneerMove.TURN);
            }
        }
        boolean hit = super.m_6469_(source, amount);
        if (!m_9236_().f_46443_) {
            // Clamped at 0 so the bar never receives a negative ratio.
            boss.m_142711_(Math.max(0.0f, m_21223_() / m_21233_()));
        }
        return hit;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // SpiritBonds may take over the defeat entirely. After super, the death handling only runs
        // if the entity is no longer alive.
        if (SpiritBonds.yieldOnDefeat(this, source)) return;
        super.m_6667_(source);
        if (m_6084_()) return;
        SpiritBonds.died(this);
        if (!m_9236_().f_46443_) {
            move = null;
            m_21573_().m_26573_();
            animate("Dead", false);
            boss.m_8321_(false);
        }
    }

    @Override
    protected void m_6153_() {
        // Removal comes 61 ticks after death, which leaves the Dead clip that long to play.
        f_20919_++;
        if (f_20919_ >= 61 && !m_9236_().f_46443_) {
            m_9236_().m_7605_(this, (byte) 60);
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        if (!SpiritMindRooms.isProjection(this) && !SpiritTrials.actor(this))
            boss.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        // Removal is unconditional, covering players added while the entity was not a projection.
        boss.m_6539_(player);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only introduced, guard and sequence persist; a move in progress is not saved.
        super.m_7380_(tag);
        tag.m_128379_("Introduced", introduced);
        tag.m_128405_("Guard", guard);
        tag.m_128405_("Sequence", sequence);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        introduced = tag.m_128471_("Introduced");
        // Guard is clamped to 0..3 and defaults to 3 when absent. Sequence is floored at 0,
        // because a negative value would make the modulo indexing negative.
        guard = tag.m_128441_("Guard")
            ? Mth.m_14045_(tag.m_128451_("Guard"), 0, 3) : 3;
        sequence = Math.max(0, tag.m_128451_("Sequence"));
        // A reload starts idle with a full 28 cooldown and the bar flag matching whether the
        // entity is alive.
        move = null;
        cooldown = 28;
        animate(m_6084_() ? "Combat_Stance" : "Dead", m_6084_());
        boss.m_8321_(m_6084_());
    }
}
