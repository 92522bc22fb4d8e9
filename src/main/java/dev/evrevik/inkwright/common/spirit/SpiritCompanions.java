/*
 * Drives a bonded spirit mob each tick after its pact. tick resolves the owning player through
 * SpiritBonds.owner, picks or clears an attack target, now and then grants the owner a
 * kind-specific boon through utility, and otherwise either paths the mob toward the owner or idles
 * it. follow and idle both end in animate, so the companion pose matches whether a path was just
 * set. The record is read only for its Stay flag.
 */
package dev.evrevik.inkwright.common.spirit;

import dev.evrevik.inkwright.common.entity.AuctioneerEntity;
import dev.evrevik.inkwright.common.entity.SuppliedSpiritEntity;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

/** Post-pact presentation and modest ally behavior. */
final class SpiritCompanions {
    /** @return false when a target was set, true otherwise. */
    static boolean tick(Mob mob, CompoundTag record) {
        // The cast assumes tick runs on the server; an owner id with no matching player in the
        // server's player list gives null, which the next check turns into idling.
        var level = (ServerLevel) mob.m_9236_();
        var owner = level.m_7654_().m_6846_().m_11259_(SpiritBonds.owner(mob));
        // Any failed owner check idles the mob, clearing its target and path so it neither wanders
        // nor fights without a present owner in the same level.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != level || owner.m_5833_()) {
            return idle(mob);
        }
        // Past 1024 by m_20280_ the mob drops its target and only follows, so it regroups with the
        // owner before fighting again.
        if (mob.m_20280_(owner) > 1024) {
            mob.m_6710_(null);
            return follow(mob, owner, record.m_128471_("Stay"));
        }
        // Targets are tried in priority order: the current target, then the entity from m_21188_,
        // then the one from m_21214_, then an area scan; each later step runs only while target is
        // still null.
        LivingEntity target = mob.m_5448_();
        // A kept target is dropped once it fails the target check or lies more than 576 from the
        // owner by m_20280_.
        if (!target(mob, target) || target.m_20280_(owner) > 576) {
            target = null;
        }
        // The 200-tick window compares the owner's tick count with the stamp from m_21213_. With
        // owner tick 5000 and stamp 4850, the difference is 150, so that entity is still eligible.
        if (target == null && owner.f_19797_ - owner.m_21213_() < 200 && target(mob, owner.m_21188_())) {
            target = owner.m_21188_();
        }
        if (target == null && owner.f_19797_ - owner.m_21215_() < 200 && target(mob, owner.m_21214_())) {
            target = owner.m_21214_();
        }
        // The scan runs on one mob tick in ten. Candidates must pass target and m_142582_, and
        // must be an Enemy or a supported spirit still in the WILD state; the one with the
        // smallest m_20280_ to the mob wins.
        if (target == null && mob.f_19797_ % 10 == 0) {
            target = level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(12),
                            candidate -> target(mob, candidate) && (candidate instanceof Enemy || SpiritBonds.supported(candidate) && SpiritBonds.state(candidate) == SpiritBonds.State.WILD)
                                && mob.m_142582_(candidate)).stream()
                    .min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
        }
        // Applies the 576 limit to whichever fallback chose the target, so every choice obeys the
        // same leash as a kept target.
        if (target != null && target.m_20280_(owner) > 576) {
            target = null;
        }
        mob.m_6710_(target);
        // Every 200 mob ticks, and only with the owner within 64 and passing m_142582_, the owner
        // receives the utility boon.
        if (mob.f_19797_ % 200 == 0 && mob.m_20280_(owner) <= 64 && mob.m_142582_(owner)) {
            utility(mob, owner);
        }
        // With a target, neither follow nor idle runs, so no path or pose is set here.
        if (target != null) {
            return false;
        }
        return follow(mob, owner, record.m_128471_("Stay"));
    }

    /**
     * A valid target must pass SpiritBonds.mayHarm and must not count as an ally through m_7307_.
     */
    private static boolean target(Mob mob, LivingEntity target) {
        return SpiritBonds.mayHarm(mob, target) && !mob.m_7307_(target);
    }

    private static boolean idle(Mob mob) {
        mob.m_6710_(null);
        mob.m_21573_().m_26573_();
        animate(mob, false);
        return true;
    }

    private static boolean follow(Mob mob, ServerPlayer owner, boolean stay) {
        // Stay, or a distance under 16 to the owner, idles the mob; otherwise it paths toward the
        // owner at speed factor 1.15 with the walking pose.
        if (stay || mob.m_20280_(owner) < 16) {
            return idle(mob);
        }
        mob.m_21573_().m_5624_(owner, 1.15);
        animate(mob, true);
        return true;
    }

    /**
     * Only SuppliedSpiritEntity and AuctioneerEntity have a companion pose; other mob types are
     * left unchanged.
     */
    static void animate(Mob mob, boolean walk) {
        if (mob instanceof SuppliedSpiritEntity spirit) {
            spirit.companionPose(walk);
        } else if (mob instanceof AuctioneerEntity auctioneer) {
            auctioneer.companionPose(walk);
        }
    }

    /**
     * Arrow cases do not fall through, so each supplied kind gives exactly one boon.
     * DEBT_COLLECTOR puts a 100-tick effect on visible Enemy mobs near the owner,
     * THORNBOUND_DUELIST calls m_5634_(1) while m_21223_ is below m_21233_, REDACTOR removes two
     * effects, and SIEGE_CANTOR grants a 100-tick effect. Any other mob gives the owner a 160-tick
     * effect.
     */
    private static void utility(Mob mob, ServerPlayer owner) {
        if (mob instanceof SuppliedSpiritEntity supplied) {
            switch (supplied.kind()) {
                case DEBT_COLLECTOR -> mob.m_9236_().m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(10),
                        candidate -> target(mob, candidate) && candidate instanceof Enemy)
                        .forEach(foe -> {
                            if (mob.m_142582_(foe)) {
                                foe.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100));
                            }
                        });
                case THORNBOUND_DUELIST -> {
                    if (owner.m_21223_() < owner.m_21233_()) {
                        owner.m_5634_(1);
                    }
                }
                case REDACTOR -> {
                    owner.m_21195_(MobEffects.f_19614_);
                    owner.m_21195_(MobEffects.f_19615_);
                }
                case SIEGE_CANTOR -> owner.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0));
            }
        } else {
            owner.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 160, 0));
        }
    }
}
