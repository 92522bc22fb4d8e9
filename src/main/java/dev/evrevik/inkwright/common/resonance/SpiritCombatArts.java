/*
 * Implements five spirit combat arts, chosen by a kind string: their display text, how targets are
 * picked and what casting does. A caller first gets targets() for the kind, then passes a
 * non-empty result to cast(). cast() reads the bond's ledger entry and technique choice, then ends
 * through SpiritTechniques.after. All art damage goes through hurt(), which raises a thread-local
 * flag that applying() reports while the damage call runs. Aimed kinds take one target from
 * aimed() and need clearPath() to pass; the fan kind takes several nearby foes.
 */
package dev.evrevik.inkwright.common.resonance;

import dev.evrevik.inkwright.common.forge.WeaponVfx;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpiritCombatArts {
    private SpiritCombatArts() {
    }

    // Set while a spirit art deals damage, so damage handlers can tell it apart.
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    public static boolean applying() {
        return ACTIVE.get();
    }

    /**
     * Unknown kinds fall back to the generic label. description() uses the same five keys and its
     * own fallback.
     */
    public static String name(String kind) {
        return switch (kind) {
            case "debt_collector" -> "Gilded Hook";
            case "thornbound_duelist" -> "Briar Reaping";
            case "redactor" -> "Severance";
            case "siege_cantor" -> "Prismatic Salvo";
            case "auctioneer" -> "Final Bid";
            default -> "Spirit art";
        };
    }

    public static String description(String kind) {
        return switch (kind) {
            case "debt_collector" -> "Hook a foe within 12 blocks: damage, pull and a brief slow.";
            case "thornbound_duelist" -> "Reap foes in a 5-block forward fan. Root them and heal on a hit.";
            case "redactor" -> "Cut a target within 18 blocks. Damage and weaken its attacks.";
            case "siege_cantor" -> "Fire three rapid, aimed resonance shots. Cover stops the volley.";
            case "auctioneer" -> "Strike a foe within 16 blocks. Marked foes suffer a heavier verdict.";
            default -> "No art available.";
        };
    }

    /**
     * Builds a damage source of the inkwright:spirit_refrain damage type, with the player as both
     * direct and causing entity, and returns the target's result for taking that damage. The
     * finally block clears the flag even if damage handling throws, so later damage on this thread
     * is not reported as art damage.
     */
    public static boolean hurt(ServerPlayer p, LivingEntity target, float amount) {
        ACTIVE.set(true);
        try {
            ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("inkwright", "spirit_refrain"));
            return target.m_6469_(new DamageSource(p.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(key), p, p), amount);
        } finally {
            ACTIVE.remove();
        }
    }

    /**
     * Traces from the eye along the look vector for reach blocks and cuts the segment short at the
     * first block collider. Each filtered candidate's box, grown by 0.15, is clipped against the
     * segment, and the closest entry point wins. nearest starts at the squared segment length, so
     * only entities in front of the wall can win.
     */
    public static LivingEntity aimed(ServerPlayer p, double reach) {
        Vec3 start = p.m_146892_();
        Vec3 end = start.m_82549_(p.m_20154_().m_82490_(reach));
        var blocked = p.m_284548_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        end = blocked.m_82450_();
        LivingEntity best = null;
        double nearest = start.m_82557_(end);
        for (LivingEntity e : p.m_284548_().m_6443_(LivingEntity.class,
                new AABB(start, end).m_82400_(1.0), candidate -> candidate != p && candidate.m_6084_() && !candidate.m_5833_())) {
            var hit = e.m_20191_().m_82400_(0.15).m_82371_(start, end);
            if (hit.isPresent() && start.m_82557_(hit.get()) < nearest) {
                nearest = start.m_82557_(hit.get());
                best = e;
            }
        }
        // Hostility is checked only on the closest entity. If that one is not hostile the result
        // is null, not the next entity behind it.
        return best != null && SpiritResonance.hostile(p, best) ? best : null;
    }

    /**
     * Returns false if any block collider lies between from and to. It also returns false if any
     * living entity other than the player and target has a box, grown by 0.1, that the segment
     * crosses. The query box grown by 0.2 only narrows the search.
     */
    public static boolean clearPath(ServerPlayer p, LivingEntity target, Vec3 from, Vec3 to) {
        if (p.m_284548_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.MISS) return false;
        for (LivingEntity e : p.m_284548_().m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(0.2),
                candidate -> candidate != p && candidate != target && candidate.m_6084_() && !candidate.m_5833_())) {
            if (e.m_20191_().m_82400_(0.1).m_82371_(from, to).isPresent()) return false;
        }
        return true;
    }

    public static java.util.List<LivingEntity> targets(ServerPlayer p, String kind) {
        // Fan selection keeps hostile entities at squared distance at most 25 (5 blocks). Their
        // normalized direction must also have a dot product above 0.25 with the look vector, which
        // is about 75 degrees off the aim. Results are sorted nearest first and capped at six.
        if (kind.equals("thornbound_duelist"))
            return p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(5.0),
                    e -> SpiritResonance.hostile(p, e) && p.m_20280_(e) <= 25.0
                            && e.m_20182_().m_82546_(p.m_20182_()).m_82541_().m_82526_(p.m_20154_()) > .25)
                    .stream().sorted(Comparator.comparingDouble(p::m_20280_)).limit(6).toList();
        // Reach is 12 for debt_collector, 16 for auctioneer and 18 for every other kind, redactor
        // and siege_cantor included.
        double reach = kind.equals("debt_collector") ? 12.0 : kind.equals("auctioneer") ? 16.0 : 18.0;
        LivingEntity t = aimed(p, reach);
        // The check starts 0.2 below the eye, the same start cast() uses for beams, and ends at
        // the centre of the target's box. A blocked path gives an empty list, never null.
        return t != null && clearPath(p, t, p.m_146892_().m_82520_(0, -0.2, 0),
                t.m_20191_().m_82399_()) ? java.util.List.of(t) : java.util.List.of();
    }

    private static void effect(LivingEntity e, net.minecraft.world.effect.MobEffect effect, int duration, int strength) {
        e.m_7292_(new MobEffectInstance(effect, duration, strength, false, false, true));
    }

    /**
     * targets must be non-empty, because the first element is read without a check.
     */
    public static void cast(ServerPlayer p, UUID bond, String kind, java.util.List<LivingEntity> targets) {
        CompoundTag data = ResonanceLedger.of(p).entry(bond);
        LivingEntity target = targets.get(0);
        String technique = SpiritTechniques.choice(p, bond);
        Vec3 start = p.m_146892_().m_82520_(0, -0.2, 0), end = target.m_20191_().m_82399_();
        switch (kind) {
            case "debt_collector" -> {
                if (hurt(p, target, 7)) {
                    // Points from the target toward the player, scaled to 0.8 and lifted by 0.12.
                    // It is applied only when the damage was accepted.
                    Vec3 pull = p.m_20182_().m_82546_(target.m_20182_()).m_82541_()
                            .m_82490_(0.8)
                            .m_82520_(0, .12, 0);
                    target.m_20256_(pull);
                    effect(target, MobEffects.f_19597_, 40, 1);
                }
                WeaponVfx.beam(p.m_284548_(), "forge_spear_thrust", start, end);
                WeaponVfx.play(p.m_284548_(), "forge_axe_slash",
                        end, p.m_20154_(), .8f);
            }
            case "thornbound_duelist" -> {
                int hits = 0;
                for (LivingEntity foe : targets)
                    if (hurt(p, foe, 6)) {
                        hits++;
                        effect(foe, MobEffects.f_19597_, 60, 4);
                        WeaponVfx.play(p.m_284548_(), "forge_dagger_slash",
                                foe.m_20191_().m_82399_(), p.m_20154_(), 1);
                    }
                if (hits > 0) {
                    // Heals 2 per landed hit, capped at 4: one hit heals 2, three hits heal 4.
                    p.m_5634_(Math.min(4, hits * 2));
                    SpiritTechniques.after(p, bond, kind, target);
                }
                // Returns early so the shared after() call at the end does not run again. For this
                // kind it runs only when at least one hit landed, and it is passed the first
                // target.
                return;
            }
            case "redactor" -> {
                // The effect and visuals follow whether or not the damage was accepted.
                hurt(p, target, 8.0F);
                effect(target, MobEffects.f_19613_, 100, 2);
                WeaponVfx.beam(p.m_284548_(), "forge_wand_bolt", start, end);
                WeaponVfx.play(p.m_284548_(), "forge_sword_slash",
                        end, p.m_20154_(), .8f);
            }
            case "siege_cantor" -> {
                // Deals no damage here; it only stores the volley in the bond's ledger entry.
                // Offense stores 5 pulses of 3 (15 in total), with PulseAt set to the level time
                // plus 12. Any other technique stores 3 pulses of 4 (12 in total), at the time
                // plus 1.
                data.m_128362_("PulseTarget", target.m_20148_());
                data.m_128405_("Pulses", technique.equals("offense") ? 5 : 3);
                data.m_128350_("PulseDamage", technique.equals("offense") ? 3.0F : 4.0F);
                data.m_128356_("PulseAt", p.f_8924_.m_129783_().m_46467_() + (technique.equals("offense") ? 12 : 1));
                data.m_128379_("ArtVolley", true);
            }
            case "auctioneer" -> {
                // Damage is 17 when marked with offense, 14 when marked otherwise and 8 when
                // unmarked. Offense removes the mark from a marked target. Every other case
                // applies it for 160 ticks, so a defense strike keeps the foe marked and adds a
                // 20-tick effect at amplifier 4.
                boolean marked = target.m_21023_(MobEffects.f_19619_);
                hurt(p, target, marked ? (technique.equals("offense") ? 17.0F : 14.0F) : 8.0F);
                if (marked && technique.equals("offense")) target.m_21195_(MobEffects.f_19619_);
                else effect(target, MobEffects.f_19619_, 160, 0);
                if (marked && technique.equals("defense")) effect(target, MobEffects.f_19597_, 20, 4);
                effect(target, MobEffects.f_19613_, 60, 0);
                WeaponVfx.play(p.m_284548_(), "forge_hammer_hit",
                        end, p.m_20154_(), 1.2f);
            }
        }
        // Shared follow-up for every kind except the fan, including kinds the switch does not
        // match.
        if (!kind.equals("thornbound_duelist")) SpiritTechniques.after(p, bond, kind, target);
    }
}
