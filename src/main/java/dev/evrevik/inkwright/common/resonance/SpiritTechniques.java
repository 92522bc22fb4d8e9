/*
 * Applies a bonded spirit's chosen offense or defense technique in combat. after() is called with
 * a technique name and a target and writes timed state into the bond's ResonanceLedger entry. The
 * damage() handler later reads that state to scale damage taken or dealt, and the per-player
 * tick() handler drives the hook pull or tether on a recorded Mob target. Every window is an
 * absolute deadline, set as now() plus a duration, and each change is followed by m_77762_ on the
 * ledger. choice() gates all of it, and held() limits the effects to the bond whose seal or eye
 * the player currently carries.
 */
package dev.evrevik.inkwright.common.resonance;

import dev.evrevik.inkwright.common.entity.SuppliedSpiritEntity;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class SpiritTechniques {
    private SpiritTechniques() {
    }

    /**
     * Returns the bond's chosen side, or "" when any gate fails: a TechniqueLockUntil deadline
     * still ahead, no bond record, TrialComplete unset, or a Bond value below 40 (39 fails, 40
     * passes). Callers compare the result with "offense" and "defense", and the empty string means
     * no technique at all.
     */
    public static String choice(ServerPlayer player, UUID bondId) {
        CompoundTag record = SpiritBonds.getRecord(player, bondId);
        long now = now(player);
        if (ResonanceLedger.of(player).entry(bondId).m_128454_("TechniqueLockUntil") > now
                || record == null || !record.m_128471_("TrialComplete")
                || record.m_128451_("Bond") < 40) {
            return "";
        }
        return record.m_128461_("Technique");
    }

    /**
     * Player-facing text for a technique's two sides. Any name not matched, including the
     * siege_cantor case handled in after(), gets the Crescendo/Counterpoint pair. The times in the
     * text match the counts used in after() at 20 per second: 16 is 0.8 s, 30 is 1.5 s, 40 is two
     * seconds, 60 is three, 80 is four and 12 is 0.6 s.
     */
    public static String description(String technique, boolean offense) {
        return switch (technique) {
            case "auctioneer" -> offense
                    ? "Closing Argument: marked Final Bid deals +3 damage and consumes its mark."
                    : "Stay of Judgment: marked Final Bid also slows the foe for one second.";
            case "debt_collector" -> offense
                    ? "Foreclosure: hook pulls again after 0.8 seconds if cover remains clear."
                    : "Binding Writ: hook tethers a non-player foe for 1.5 seconds; it cannot move farther from its anchor.";
            case "thornbound_duelist" -> offense
                    ? "Thorn Riposte: after Reaping hits, the next melee hit within three seconds deals +4 damage."
                    : "Garden Guard: after Reaping hits, take 20% less hostile damage for two seconds.";
            case "redactor" -> offense
                    ? "Cut the Incantation: Severance interrupts a supplied spirit's charging ranged attack for two seconds."
                    : "Preserved Margin: the struck foe's next hit within four seconds deals 30% less damage.";
            default -> offense
                    ? "Crescendo: brace for 0.6 seconds, then fire five shots of 3 damage. Changing residence or weapon cancels remaining shots."
                    : "Counterpoint: after firing, the next hostile projectile within two seconds deals 40% less damage.";
        };
    }

    /**
     * Called after a technique's attack lands on target, and does nothing when choice() is empty.
     * Only the four named cases write state. Any other name, auctioneer included, falls to the
     * empty default but still reaches m_77762_.
     */
    public static void after(ServerPlayer player, UUID bondId, String technique,
                             LivingEntity target) {
        String choice = choice(player, bondId);
        if (choice.isEmpty()) {
            return;
        }
        // Any non-empty choice other than "offense" counts as not offense here, while the redactor
        // and siege_cantor cases test for "defense" explicitly.
        boolean offense = "offense".equals(choice);
        CompoundTag entry = ResonanceLedger.of(player).entry(bondId);
        long now = now(player);
        switch (technique) {
            case "debt_collector" -> {
                // Only a Mob can be hooked. The anchor is its horizontal position at the moment of
                // the hit, and tick() uses these fields until TechniqueUntil: 16 ticks for the
                // delayed pull or 30 for the tether.
                if (target instanceof Mob) {
                    entry.m_128362_("TechniqueTarget", target.m_20148_());
                    entry.m_128356_("TechniqueUntil", now + (offense ? 16 : 30));
                    entry.m_128347_("AnchorX", target.m_20185_());
                    entry.m_128347_("AnchorZ", target.m_20189_());
                }
            }
            // Offense opens a 60-tick RiposteUntil window and defense a 40-tick GuardUntil window,
            // and damage() reads both.
            case "thornbound_duelist" -> entry.m_128356_(offense ? "RiposteUntil" : "GuardUntil",
                    now + (offense ? 60 : 40));
            case "redactor" -> {
                // An offense redactor hit on anything other than a SuppliedSpiritEntity writes
                // nothing, because the else branch also requires "defense".
                if (offense && target instanceof SuppliedSpiritEntity spirit) {
                    spirit.interruptCasting(40);
                } else if ("defense".equals(choice)) {
                    // Defense stores the struck foe's UUID, so damage() reduces only that foe's
                    // next hit within 80 ticks.
                    entry.m_128362_("MarginTarget", target.m_20148_());
                    entry.m_128356_("MarginUntil", now + 80);
                }
            }
            case "siege_cantor" -> {
                if ("defense".equals(choice)) {
                    entry.m_128356_("CounterUntil", now + 40);
                } else {
                    // The offense brace is a 12-tick effect at amplifier 3, the 0.6-second brace
                    // described in the text.
                    MobEffectInstance brace = new MobEffectInstance(
                            MobEffects.f_19597_, 12, 3, false, false, true);
                    player.m_7292_(brace);
                }
            }
            default -> {
            }
        }
        // Runs after every non-empty choice, whether or not the switch wrote anything.
        ResonanceLedger.of(player).m_77762_();
    }

    /**
     * LOW priority lets handlers at higher priorities see and adjust the amount first. The handler
     * skips zero or negative amounts and any event raised while SpiritCombatArts.applying() is
     * true.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingHurtEvent event) {
        if (event.getAmount() <= 0f || SpiritCombatArts.applying()) {
            return;
        }
        // Defensive side: a ServerPlayer hurt by a living source that SpiritResonance.hostile
        // accepts.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getSource().m_7639_() instanceof LivingEntity source
                && SpiritResonance.hostile(player, source)) {
            // Each held bond applies its own factor, so a sealed bond and a different eye bond
            // multiply: 0.8 and then 0.7 turn 10 damage into 5.6.
            for (CompoundTag spirit : SpiritBonds.list(player)) {
                UUID id = spirit.m_128342_("BondId");
                if (!held(player, id)) {
                    continue;
                }
                CompoundTag entry = ResonanceLedger.of(player).entry(id);
                // Within one bond the reductions do not stack; the smallest factor wins. Guard
                // alone gives 0.8, and Guard plus a matching Margin gives 0.7, so 10 damage
                // becomes 7.
                float factor = 1f;
                if (entry.m_128454_("GuardUntil") > now(player)) {
                    factor = 0.8f;
                }
                if (entry.m_128454_("MarginUntil") > now(player)
                        && entry.m_128403_("MarginTarget")
                        && source.m_20148_().equals(entry.m_128342_("MarginTarget"))) {
                    factor = Math.min(factor, 0.7f);
                    // Margin is spent on the first matching hit even when Counter's 0.6 ends up
                    // lower. Guard is never spent and lasts until its deadline.
                    entry.m_128473_("MarginUntil");
                }
                if (entry.m_128454_("CounterUntil") > now(player)
                        && event.getSource().m_269533_(DamageTypeTags.f_268524_)) {
                    factor = Math.min(factor, 0.6f);
                    entry.m_128473_("CounterUntil");
                }
                // With a factor of 1 the amount is unchanged, but m_77762_ still runs for every
                // held bond.
                event.setAmount(event.getAmount() * factor);
                ResonanceLedger.of(player).m_77762_();
            }
        }
        // Offensive side: the source's ServerPlayer damaging a foe that is hostile to them.
        if (event.getSource().m_7640_() instanceof ServerPlayer player
                && SpiritResonance.hostile(player, event.getEntity())) {
            for (CompoundTag spirit : SpiritBonds.list(player)) {
                UUID id = spirit.m_128342_("BondId");
                if (!held(player, id)) {
                    continue;
                }
                CompoundTag entry = ResonanceLedger.of(player).entry(id);
                // The first held bond with an open Riposte window spends it for a flat +4, and the
                // break keeps it to one bonus per hit, so 6 damage becomes 10.
                if (entry.m_128454_("RiposteUntil") > now(player)) {
                    entry.m_128473_("RiposteUntil");
                    event.setAmount(event.getAmount() + 4f);
                    ResonanceLedger.of(player).m_77762_();
                    break;
                }
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        for (CompoundTag spirit : SpiritBonds.list(player)) {
            UUID id = spirit.m_128342_("BondId");
            CompoundTag entry = ResonanceLedger.of(player).entry(id);
            // Only bonds with a TechniqueTarget are processed. Removing that key is how every path
            // below ends the effect.
            if (!entry.m_128403_("TechniqueTarget")) {
                continue;
            }
            Entity entity = player.m_284548_().m_8791_(entry.m_128342_("TechniqueTarget"));
            // choice() is read again each tick, so the side follows the bond's current state
            // rather than its state at the hit.
            boolean offense = choice(player, id).equals("offense");
            // The hold is dropped early if the bond is no longer held, the target is not a hostile
            // Mob, the player-to-mob check fails, or the distance measure exceeds 224 × 0.875 =
            // 196.
            if (!held(player, id) || !(entity instanceof Mob mob)
                    || !SpiritResonance.hostile(player, mob)
                    || !player.m_142582_(mob)
                    || player.m_20280_(mob) > 224.0 * 0.875) {
                entry.m_128473_("TechniqueTarget");
                continue;
            }
            if (offense) {
                // Foreclosure waits for the deadline, then sets the mob's motion once toward the
                // player with strength 0.45 and a 0.08 upward lift, and clears the target.
                if (now(player) >= entry.m_128454_("TechniqueUntil")) {
                    mob.m_20256_(player.m_20182_().m_82546_(mob.m_20182_())
                            .m_82541_().m_82490_(0.45).m_82520_(0, 0.08, 0));
                    entry.m_128473_("TechniqueTarget");
                }
            } else if (now(player) >= entry.m_128454_("TechniqueUntil")) {
                entry.m_128473_("TechniqueTarget");
            } else {
                // The anchor takes the mob's own current height, so only horizontal drift counts.
                Vec3 anchor = new Vec3(entry.m_128459_("AnchorX"), mob.m_20186_(),
                        entry.m_128459_("AnchorZ"));
                Vec3 away = mob.m_20182_().m_82546_(anchor);
                // Push the tethered foe back toward its anchor while it moves away from it.
                if (away.m_165925_() > 1.0) {
                    Vec3 velocity = mob.m_20184_();
                    // Only motion with a component away from the anchor is replaced, so a mob
                    // already heading back keeps its velocity. The new horizontal motion is -0.15
                    // times the offset, with vertical speed kept: a mob 3 blocks east of the
                    // anchor gets an x motion of -0.45.
                    if (velocity.m_82526_(away) > 0) {
                        mob.m_20334_(-away.f_82479_ * 0.15,
                                velocity.f_82480_, -away.f_82481_ * 0.15);
                    }
                }
            }
            // Reached for each target still held this tick, including ones just cleared in the
            // branches above.
            ResonanceLedger.of(player).m_77762_();
        }
    }

    /**
     * Clock for every Until field. Each deadline is stored as now() plus a duration, and an effect
     * is active while its deadline is still greater than now.
     */
    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * A bond counts as held when its BondId matches either the sealed tag SpiritResonance reads
     * from the player's item or the eye tag. Because && binds tighter than ||, each side needs its
     * own tag to be non-null.
     */
    private static boolean held(ServerPlayer player, UUID bondId) {
        CompoundTag sealed = SpiritResonance.sealed(player, player.m_21205_());
        CompoundTag eye = SpiritResonance.eye(player);
        return sealed != null && bondId.equals(sealed.m_128342_("BondId"))
                || eye != null && bondId.equals(eye.m_128342_("BondId"));
    }
}
