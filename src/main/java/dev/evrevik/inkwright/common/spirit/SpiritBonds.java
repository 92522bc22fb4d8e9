/*
 * Runs the lifecycle that lets a player claim a spirit mob. A player challenges a wild spirit,
 * defeats it so that it yields, and then forms a pact; a pacted spirit can be sealed into a token
 * and later released or recalled. The authoritative record lives in the per-level SpiritLedger,
 * keyed by bond id. Each entity also carries a small persistent tag holding its bond id, owner,
 * incarnation and a mirror of its state. A record applies only to the entity whose UUID and
 * incarnation match it, so each respawn through rotateIdentity makes older copies stale, and the
 * join and tick handlers remove those copies.
 */
package dev.evrevik.inkwright.common.spirit;

import dev.evrevik.inkwright.common.entity.AuctioneerEntity;
import dev.evrevik.inkwright.common.entity.SuppliedSpiritEntity;
import dev.evrevik.inkwright.common.resonance.PactLessons;
import dev.evrevik.inkwright.common.resonance.SpiritDialogue;
import dev.evrevik.inkwright.common.resonance.SpiritMindRooms;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Subscribes the static joining, leaving and interact handlers to Forge events; the class has no
 * instances.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class SpiritBonds {
    /**
     * Key under the entity's persistent data that holds its bond tag (BondId, Owner, Incarnation
     * and mirrored State).
     */
    private static final String DATA = "InkwrightSpiritBond";

    /**
     * The shown transitions are WILD to CHALLENGE to YIELDED to PACTED, PACTED to SEALED and back
     * through release, CHALLENGE or YIELDED to EXPIRED on timeout, and any matched record to DEAD
     * through died.
     */
    public enum State { WILD, CHALLENGE, YIELDED, PACTED, SEALED, DEAD, EXPIRED }

    private SpiritBonds() {}

    /**
     * Spirits that are trial actors or mind-room projections are never bondable, even when their
     * type qualifies.
     */
    public static boolean supported(LivingEntity e) {
        return (e instanceof SuppliedSpiritEntity || e instanceof AuctioneerEntity)
                && !SpiritTrials.actor(e) && !SpiritMindRooms.isProjection(e);
    }

    /**
     * Writers edit this tag and then put it back under DATA, so every change is stored on the
     * entity.
     */
    private static CompoundTag data(LivingEntity e) { return e.getPersistentData().m_128469_(DATA); }
    /**
     * Time is read through the server rather than from the given level, so expiry and cooldown
     * stamps share one clock across dimensions.
     */
    private static long now(ServerLevel level) { return level.m_7654_().m_129783_().m_46467_(); }
    /**
     * Returns null for a spirit that has never been challenged; joining relies on this to let wild
     * spirits through.
     */
    public static UUID bondId(LivingEntity e) { CompoundTag d = data(e); return d.m_128403_("BondId") ? d.m_128342_("BondId") : null; }
    /**
     * On the server the owner comes only from a matching ledger record, so a stale copy reports no
     * owner even if its own tag still names one.
     */
    public static UUID owner(LivingEntity e) {
        CompoundTag d = e.m_9236_() instanceof ServerLevel ? record(e) : data(e);
        return d != null && d.m_128403_("Owner") ? d.m_128342_("Owner") : null;
    }
    /**
     * An unknown or empty state name falls back to WILD instead of throwing.
     */
    private static State parse(String value) { try { return State.valueOf(value); } catch (IllegalArgumentException ignored) { return State.WILD; } }

    // The ledger record only counts for the entity and incarnation it currently names.
    private static CompoundTag record(LivingEntity e) {
        if (!(e.m_9236_() instanceof ServerLevel level)) return null;
        // A missing bond id simply finds no record.
        CompoundTag r = SpiritLedger.of(level).records.get(bondId(e));
        CompoundTag d = data(e);
        // Both the entity UUID and the incarnation must be present and equal. A record left
        // pointing at a newer copy therefore returns null for this one.
        return r != null && r.m_128403_("EntityId") && r.m_128342_("EntityId").equals(e.m_20148_())
                && r.m_128403_("Incarnation") && d.m_128403_("Incarnation")
                && r.m_128342_("Incarnation").equals(d.m_128342_("Incarnation")) ? r : null;
    }
    /**
     * Prefers the ledger record and falls back to the entity's mirrored tag, which is what a stale
     * or client-side copy reports.
     */
    public static State state(LivingEntity e) { CompoundTag r = record(e); return parse((r == null ? data(e) : r).m_128461_("State")); }
    /**
     * Ownership counts only while the bond is PACTED or SEALED; a challenger does not yet own a
     * yielded spirit.
     */
    public static boolean isOwnedBy(LivingEntity e, UUID player) {
        return player != null && player.equals(owner(e)) && (state(e) == State.PACTED || state(e) == State.SEALED);
    }
    /**
     * The single writer of state: it updates the record and the entity tag together and marks the
     * ledger dirty. The cast requires a server level.
     */
    private static void state(Mob e, CompoundTag r, State state) {
        r.m_128359_("State", state.name());
        CompoundTag d = data(e);
        d.m_128359_("State", state.name());
        e.getPersistentData().m_128365_(DATA, d);
        SpiritLedger.of((ServerLevel) e.m_9236_()).m_77762_();
    }

    /**
     * Fails unless the spirit is supported, alive, in the player's level and WILD, and the player
     * passes the final check.
     */
    public static boolean beginChallenge(Mob e, ServerPlayer player) {
        if (!supported(e) || !e.m_6084_() || e.m_9236_() != player.m_9236_()
                || state(e) != State.WILD || player.m_5833_()) return false;
        ServerLevel level = player.m_284548_();
        SpiritLedger ledger = SpiritLedger.of(level);
        // Kind is the registry key string; the player may hold only one live bond per kind.
        String kind = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).toString();
        // This sweep also expires timed-out challenges and yields in the ledger. The affected
        // entities are removed later by tick, because their record now reads EXPIRED.
        for (CompoundTag r : ledger.records.values()) {
            State s = parse(r.m_128461_("State"));
            // With Expires at 5000 and now at 5000 the bond already counts as expired, because the
            // test is less-than-or-equal.
            if ((s == State.CHALLENGE || s == State.YIELDED) && r.m_128454_("Expires") <= now(level))
                r.m_128359_("State", State.EXPIRED.name());
            else if (r.m_128342_("Owner").equals(player.m_20148_()) && kind.equals(r.m_128461_("Kind"))
                    && s != State.DEAD && s != State.EXPIRED) return false;
        }
        // Bond and Trust start at zero; pact raises them to 10 and 20.
        CompoundTag r = new CompoundTag();
        UUID id = UUID.randomUUID();
        r.m_128362_("BondId", id); r.m_128362_("Owner", player.m_20148_());
        r.m_128362_("EntityId", e.m_20148_()); r.m_128359_("Kind", kind);
        r.m_128359_("Name", e.m_7755_().getString());
        // The challenge window is 12000 ticks from now.
        r.m_128356_("Expires", now(level) + 12000L);
        r.m_128405_("Bond", 0); r.m_128405_("Trust", 0); ledger.records.put(id, r);
        // The same incarnation goes into both the record and the entity tag, which is what lets
        // record() match this entity.
        UUID incarnation = UUID.randomUUID();
        r.m_128362_("Incarnation", incarnation);
        CompoundTag d = new CompoundTag();
        d.m_128362_("Incarnation", incarnation); d.m_128362_("BondId", id);
        d.m_128362_("Owner", player.m_20148_());
        // Replaces any earlier bond tag on the entity wholesale.
        e.getPersistentData().m_128365_(DATA, d);
        state(e, r, State.CHALLENGE);
        e.m_21530_(); e.m_6710_(player);
        return true;
    }

    /**
     * Only damage from the challenger who owns the record turns a CHALLENGE into a YIELD; any
     * other source returns false and leaves the state unchanged.
     */
    public static boolean yieldOnDefeat(Mob e, DamageSource source) {
        if (!(e.m_9236_() instanceof ServerLevel) || state(e) != State.CHALLENGE
                || !(source.m_7639_() instanceof ServerPlayer player)
                || !player.m_20148_().equals(owner(e))) return false;
        CompoundTag r = record(e);
        if (r == null) return false;
        state(e, r, State.YIELDED);
        // The yield window is 2400 ticks; pact and tick both enforce it.
        r.m_128356_("Expires", now(player.m_284548_()) + 2400L);
        // Leaves the spirit at a tenth of its max health, never below 1. Max 40 gives 4; max 5
        // gives 0.5, which is raised to 1.
        e.m_21153_(Math.max(1.0F, e.m_21233_() * 0.10F));
        e.m_6710_(null);
        e.m_21573_().m_26573_();
        // Zeroes velocity and resets several other entity fields so the yielded spirit is left
        // standing still.
        e.m_20256_(Vec3.f_82478_); e.m_20095_(); e.m_21219_(); e.f_20919_ = 0;
        player.m_213846_(Component.m_237113_(e.m_7755_().getString() + " yields. Right-click with an empty hand to offer a pact, or strike directly to end the challenge."));
        return true;
    }
    /**
     * Returning false rejects the incoming damage. Outside the server side, and for WILD,
     * CHALLENGE and other states, everything is allowed.
     */
    public static boolean allowIncoming(Mob e, DamageSource source) {
        if (!(e.m_9236_() instanceof ServerLevel)) return true;
        // A yielded spirit can only be struck directly by its challenger.
        if (state(e) == State.YIELDED)
            return source.m_7639_() instanceof ServerPlayer p && p.m_20148_().equals(owner(e))
                    && source.m_7640_() == p && source.m_276093_(DamageTypes.f_268464_);
        // A pacted spirit ignores damage from anything friendly decides is on its owner's side.
        if (state(e) == State.PACTED && source.m_7639_() instanceof LivingEntity attacker)
            return !friendly(e, attacker);
        return true;
    }
    /**
     * Marks DEAD only when the record still matches this copy, so a stale copy's death cannot end
     * a bond held by a newer copy.
     */
    public static void died(Mob e) { if (e.m_9236_() instanceof ServerLevel && record(e) != null) state(e, record(e), State.DEAD); }
    public static boolean pact(Mob e, ServerPlayer player) {
        // Requires a live YIELDED spirit in the same level, within the distance limit of 36, owned
        // by this challenger, and a player that passes the final check.
        if (e.m_9236_() != player.m_9236_() || !e.m_6084_() || e.m_20280_(player) > 36
                || state(e) != State.YIELDED || !player.m_20148_().equals(owner(e)) || player.m_5833_()) return false;
        CompoundTag r = record(e);
        // Re-checks expiry here because tick may not yet have run since the window closed.
        if (r == null || r.m_128454_("Expires") <= now(player.m_284548_())) return false;
        state(e, r, State.PACTED);
        // Starting trust of 20 maps to "Wary" in trustName; Stay false means the spirit follows.
        r.m_128405_("Bond", 10); r.m_128405_("Trust", 20); r.m_128379_("Stay", false);
        e.m_21153_(e.m_21233_()); e.m_6710_(null); e.m_21530_();
        // Stores an entity snapshot right away so recall has something to rebuild from even if the
        // spirit unloads before it leaves the level.
        checkpoint(e);
        player.m_213846_(Component.m_237113_("Pact formed with " + e.m_7755_().getString() + ". Sneak-right-click empty-handed to ask it to stay or follow."));
        return true;
    }
    /**
     * Only a PACTED spirit has friends. These are its owner, other spirits pacted or sealed to the
     * same owner, the owner's tamed animals, and anything allied with the owner while the owner is
     * online.
     */
    public static boolean friendly(LivingEntity spirit, LivingEntity other) {
        UUID owner = owner(spirit);
        if (owner == null || state(spirit) != State.PACTED) return false;
        if (owner.equals(other.m_20148_()) || isOwnedBy(other, owner)) return true;
        if (other instanceof TamableAnimal pet && owner.equals(pet.m_21805_())) return true;
        ServerPlayer p = spirit.m_9236_() instanceof ServerLevel level
                ? level.m_7654_().m_6846_().m_11259_(owner) : null;
        return p != null && (p.m_7307_(other) || other.m_7307_(p));
    }
    public static boolean mayHarm(LivingEntity spirit, LivingEntity other) {
        // Against players, a pacted spirit needs a server-wide switch to be on and needs its
        // online owner to pass the owner's own check against that player. A missing owner blocks
        // the attack.
        if (state(spirit) == State.PACTED && other instanceof Player player) {
            if (!(spirit.m_9236_() instanceof ServerLevel level)
                    || !level.m_7654_().m_129799_()) return false;
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(owner(spirit));
            if (owner == null || !owner.m_7099_(player)) return false;
        }
        // The general rules: never itself, never dead or friendly targets, never while YIELDED,
        // and never players excluded by the two player-mode checks.
        return other != null && other != spirit && other.m_6084_()
                && state(spirit) != State.YIELDED && !friendly(spirit, other)
                && (!(other instanceof Player p) || (!p.m_7500_() && !p.m_5833_()));
    }

    /**
     * Lists the player's PACTED and SEALED bonds only, each as a stripped copy.
     */
    public static List<CompoundTag> list(ServerPlayer player) {
        return SpiritLedger.of(player.m_284548_()).records.values().stream()
                .filter(r -> r.m_128342_("Owner").equals(player.m_20148_()))
                .filter(r -> { State s = parse(r.m_128461_("State")); return s == State.PACTED || s == State.SEALED; })
                .map(SpiritBonds::publicRecord).toList();
    }

    /**
     * Unlike list, this returns owned records in any state, still stripped.
     */
    public static CompoundTag getRecord(ServerPlayer player, UUID id) {
        CompoundTag r = SpiritLedger.of(player.m_284548_()).records.get(id);
        return r != null && r.m_128342_("Owner").equals(player.m_20148_()) ? publicRecord(r) : null;
    }
    /**
     * Works on a copy and removes the saved entity, the seal token and the checkpoint. Callers
     * cannot forge a seal or read stored entity data, and the ledger is untouched.
     */
    private static CompoundTag publicRecord(CompoundTag r) { CompoundTag c = r.m_6426_(); c.m_128473_("Entity"); c.m_128473_("Token"); c.m_128473_("Checkpoint"); return c; }

    /**
     * Adds at most 5 per call, caps the total at 100 and allows one growth per 600 ticks. Bond 98
     * with amount 7 becomes min(100, 98+5) = 100. With LastGrowth at 1000, a call at time 1500 is
     * refused.
     */
    public static boolean addBond(ServerPlayer player, UUID id, int amount) {
        SpiritLedger ledger = SpiritLedger.of(player.m_284548_());
        CompoundTag r = ledger.records.get(id); long time = now(player.m_284548_());
        if (r == null || !r.m_128342_("Owner").equals(player.m_20148_()) || amount <= 0) return false;
        if (!r.m_128461_("State").equals("PACTED") && !r.m_128461_("State").equals("SEALED")) return false;
        if (r.m_128441_("LastGrowth") && time - r.m_128454_("LastGrowth") < 600L) return false;
        r.m_128405_("Bond", Math.min(100, r.m_128451_("Bond") + Math.min(5, amount)));
        r.m_128356_("LastGrowth", time); ledger.m_77762_(); return true;
    }

    /**
     * Applies one named progression step to an owned PACTED or SEALED bond and returns the message
     * to show. Only the successful branches fall through to save the ledger and run
     * PactLessons.check; every early return skips both.
     */
    public static String progression(ServerPlayer p, UUID id, String operation) {
        SpiritLedger ledger = SpiritLedger.of(p.m_284548_()); CompoundTag r = ledger.records.get(id);
        if (r == null || !p.m_20148_().equals(r.m_128342_("Owner")) ||
                (!r.m_128461_("State").equals("PACTED") && !r.m_128461_("State").equals("SEALED")))
            return "That pact is unavailable.";
        r.m_128405_("ProgressionVersion", 1); String result;
        switch (operation) {
            case "trial" -> {
                // The trial reward is paid only once per bond.
                if (r.m_128471_("TrialComplete")) return "Practice complete. This trial's reward was already earned.";
                r.m_128379_("TrialComplete", true);
                r.m_128405_("Bond", Math.min(100, r.m_128451_("Bond") + 5));
                r.m_128405_("Trust", Math.min(100, r.m_128451_("Trust") + 10));
                result = "Trial complete: attunement +5, trust +10. A reflection awaits.";
            }
            case "reflect" -> {
                // Picks the first unclaimed reflection whose condition is met, in the order trial,
                // promise, repair, recovery. An empty string means none is available.
                String discovery = !r.m_128471_("TrialReflection") && r.m_128471_("TrialComplete") ? "TrialReflection"
                        : !r.m_128471_("PromiseReflection") && r.m_128451_("PromisesKept") > 0 ? "PromiseReflection"
                        : !r.m_128471_("RepairReflection") && r.m_128471_("PromiseRepaired") ? "RepairReflection"
                        : !r.m_128471_("RecoveryReflection") && r.m_128471_("RecoveredOverload") ? "RecoveryReflection" : "";
                if (discovery.isEmpty()) return "No new reflection yet. Complete a trial, keep or repair a promise, or face an overload memory. You can always reread our conversations.";
                r.m_128379_(discovery, true);
                r.m_128405_("Trust", Math.min(100, r.m_128451_("Trust") + 2));
                result = SpiritDialogue.reflection(r.m_128461_("Kind").replace("inkwright:", ""))
                        + " " + discovery.replace("Reflection", "") + " reflection: trust +2.";
            }
            case "promise" -> {
                if (r.m_128471_("PromiseBroken")) return "Repair the broken promise first.";
                if (r.m_128471_("PromiseActive")) return "You already promised to meet this trial's additional condition.";
                r.m_128379_("PromiseActive", true);
                // This branch only arms the promise; keep and break resolve it. Each of them
                // returns an empty message when no promise is armed.
                result = "Promise accepted for your next scored trial. A kept promise grants 8 trust; failure costs 4. Disconnects never break it.";
            }
            case "keep" -> {
                if (!r.m_128471_("PromiseActive")) return "";
                r.m_128379_("PromiseActive", false); r.m_128405_("PromisesKept", r.m_128451_("PromisesKept") + 1);
                r.m_128405_("Trust", Math.min(100, r.m_128451_("Trust") + 8));
                result = "Promise kept. Trust +8.";
            }
            case "break" -> {
                if (!r.m_128471_("PromiseActive")) return "";
                r.m_128379_("PromiseActive", false); r.m_128379_("PromiseBroken", true);
                // The loss is capped at current trust: trust 3 loses 3 and ends at 0, and
                // RepairTrust stores 3 so repair restores exactly that much.
                int loss = Math.min(4, r.m_128451_("Trust"));
                r.m_128405_("RepairTrust", loss); r.m_128405_("Trust", r.m_128451_("Trust") - loss);
                result = "Promise broken. Trust -" + loss + ". Complete a repair trial to restore it.";
            }
            case "repair" -> {
                if (!r.m_128471_("PromiseBroken")) return "";
                r.m_128379_("PromiseBroken", false); r.m_128379_("PromiseRepaired", true);
                // Restores the stored loss, capped at 100, and then forgets it so it cannot be
                // restored twice.
                r.m_128405_("Trust", Math.min(100, r.m_128451_("Trust") + r.m_128451_("RepairTrust")));
                r.m_128473_("RepairTrust");
                result = "Promise repaired. Lost trust restored.";
            }
            // Only sets the flag that makes the recovery reflection available.
            case "recovered" -> { r.m_128379_("RecoveredOverload", true); result = "Overload understood."; }
            case "covenant" -> {
                if (r.m_128471_("MutualCovenant")) return "Our mutual covenant endures.";
                // A one-time unlock needing trust of at least 70 (the Devoted band), a completed
                // trial and three kept promises.
                if (r.m_128451_("Trust") < 70 || !r.m_128471_("TrialComplete")
                        || r.m_128451_("PromisesKept") < 3)
                    return "Requires devoted trust, a completed trial, and three kept promises.";
                r.m_128379_("MutualCovenant", true);
                result = SpiritDialogue.covenant(r.m_128461_("Kind").replace("inkwright:", "")) + " Mutual covenant formed. While devoted, overload recovery lasts eight seconds.";
            }
            case "offense", "defense" -> {
                // Requires bond 40 and the completed trial; the choice can be overwritten on every
                // later call.
                if (r.m_128451_("Bond") < 40 || !r.m_128471_("TrialComplete"))
                    return "Requires attunement 40 and this spirit's trial.";
                r.m_128359_("Technique", operation); result = "Technique selected: " + operation + ". Change freely here outside a trial.";
            }
            default -> { return "Unknown progression action."; }
        }
        ledger.m_77762_(); PactLessons.check(p, id); return result;
    }

    /**
     * 70 and above is Devoted, 30 to 69 is Cooperative, and anything lower is Wary; for example 20
     * is Wary.
     */
    public static String trustName(int trust) { return trust >= 70 ? "Devoted" : trust >= 30 ? "Cooperative" : "Wary"; }

    /**
     * Needs an owned, live PACTED spirit within the distance limit, passing the last two entity
     * checks, with bond of at least 20. Returns null with nothing changed if any check or the
     * entity save fails.
     */
    public static CompoundTag seal(Mob e, ServerPlayer player) {
        if (e.m_9236_() != player.m_9236_() || !e.m_6084_() || !isOwnedBy(e, player.m_20148_())
                || state(e) != State.PACTED || e.m_20280_(player) > 36 || e.m_20160_() || e.m_20159_()) return null;
        CompoundTag r = record(e);
        if (r == null || r.m_128451_("Bond") < 20) return null;
        CompoundTag saved = new CompoundTag();
        if (!e.m_20223_(saved)) return null;
        // Each seal gets a fresh random Token; only a token carrying the current value is accepted
        // later.
        r.m_128365_("Entity", saved); r.m_128362_("Token", UUID.randomUUID());
        // The live spirit is removed once it is SEALED, and joining and tick refuse any copy that
        // reappears in that state.
        state(e, r, State.SEALED); e.m_146870_();
        return token(r);
    }
    /**
     * The token carries the identifiers plus display name and kind, never the saved entity data.
     */
    private static CompoundTag token(CompoundTag r) { CompoundTag t = new CompoundTag(); for (String k : List.of("BondId","Owner","Token")) t.m_128362_(k, r.m_128342_(k)); t.m_128359_("Kind", r.m_128461_("Kind")); t.m_128359_("Name", r.m_128461_("Name")); return t; }
    /**
     * Accepts a token only if it names this player, its record is owned by the same player and
     * SEALED, and its Token equals the record's current one.
     */
    private static CompoundTag validateToken(ServerPlayer player, CompoundTag token) {
        if (token == null || !token.m_128403_("BondId") || !token.m_128403_("Token")
                || !token.m_128403_("Owner") || !player.m_20148_().equals(token.m_128342_("Owner"))) return null;
        CompoundTag r = SpiritLedger.of(player.m_284548_()).records.get(token.m_128342_("BondId"));
        return r != null && r.m_128342_("Owner").equals(player.m_20148_()) && r.m_128461_("State").equals("SEALED")
                && r.m_128403_("Token") && r.m_128342_("Token").equals(token.m_128342_("Token")) ? r : null;
    }
    public static boolean isValidSeal(ServerPlayer player, CompoundTag token) { return validateToken(player, token) != null; }
    /**
     * Each call grows bond by one through addBond, so its 600-tick cooldown limits how fast combat
     * adds attunement.
     */
    public static void combat(Mob spirit) {
        if (state(spirit) == State.PACTED && spirit.m_9236_() instanceof ServerLevel level) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner(spirit));
            if (player != null) addBond(player, bondId(spirit), 1);
        }
    }
    /**
     * Reissues a token for a sealed bond from the ledger alone; the new Token invalidates every
     * earlier token.
     */
    public static CompoundTag recoverSeal(ServerPlayer player, UUID bond) {
        CompoundTag r = SpiritLedger.of(player.m_284548_()).records.get(bond);
        if (r == null || !r.m_128342_("Owner").equals(player.m_20148_()) || !r.m_128461_("State").equals("SEALED")) return null;
        r.m_128362_("Token", UUID.randomUUID()); SpiritLedger.of(player.m_284548_()).m_77762_(); return token(r);
    }
    /**
     * Swaps a valid token for a new one, so the previous token stops validating.
     */
    public static CompoundTag transferSealed(ServerPlayer player, CompoundTag previous) {
        CompoundTag r = validateToken(player, previous); if (r == null) return null;
        r.m_128362_("Token", UUID.randomUUID()); SpiritLedger.of(player.m_284548_()).m_77762_(); return token(r);
    }

    /**
     * Rebuilds a sealed spirit at a requested spot near the player. The spot must be finite,
     * within 64 of the player, loaded and inside the world border. The vessel must validate, and
     * no entity with the recorded id may exist in any dimension.
     */
    public static Mob release(ServerLevel level, ServerPlayer player, CompoundTag vessel, Vec3 at) {
        if (level != player.m_9236_() || player.m_5833_() || !Double.isFinite(at.f_82479_)
                || !Double.isFinite(at.f_82480_) || !Double.isFinite(at.f_82481_) || at.m_82557_(player.m_20182_()) > 64) return null;
        CompoundTag r = validateToken(player, vessel); if (r == null) return null;
        BlockPos block = BlockPos.m_274446_(at);
        if (!level.m_46805_(block) || !level.m_6857_().m_61937_(block)) return null;
        for (ServerLevel dimension : level.m_7654_().m_129785_()) if (dimension.m_8791_(r.m_128342_("EntityId")) != null) return null;
        // Loads from a copy, so a failed attempt leaves the stored entity data intact for a retry.
        Entity loaded = EntityType.m_20645_(r.m_128469_("Entity").m_6426_(), level, e -> e);
        if (!(loaded instanceof Mob mob) || !supported(mob)) return null;
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0);
        // The spot must pass the level's space check, and the block below must pass a check on its
        // upward face.
        if (!level.m_45786_(mob) || !level.m_8055_(block.m_7495_()).m_60783_(level, block.m_7495_(), Direction.UP)) return null;
        // Kept so a failed spawn can restore the record to its sealed identity.
        UUID oldEntity = r.m_128342_("EntityId"), oldIncarnation = r.m_128342_("Incarnation");
        rotateIdentity(mob, r); state(mob, r, State.PACTED);
        if (!level.m_7967_(mob)) {
            // Rolls the record back to SEALED with its old ids, so the same vessel still works.
            state(mob, r, State.SEALED); r.m_128362_("EntityId", oldEntity); r.m_128362_("Incarnation", oldIncarnation);
            return null;
        }
        // Removing Token and Entity makes the vessel unusable for a second release; the first
        // checkpoint gives recall a starting snapshot.
        r.m_128473_("Token"); r.m_128473_("Entity"); r.m_128379_("Stay", false); checkpoint(mob);
        SpiritLedger.of(level).m_77762_(); return mob;
    }

    // Gives the spawned copy a fresh entity id and incarnation so older copies no longer match the record.
    private static void rotateIdentity(Mob mob, CompoundTag r) {
        // The old copy keeps its previous incarnation in its tag, which is what record() then
        // rejects.
        UUID incarnation = UUID.randomUUID(); mob.m_20084_(UUID.randomUUID());
        r.m_128362_("EntityId", mob.m_20148_()); r.m_128362_("Incarnation", incarnation);
        CompoundTag d = data(mob); d.m_128362_("Incarnation", incarnation);
        mob.getPersistentData().m_128365_(DATA, d);
    }

    /**
     * Saves a snapshot only for a live PACTED spirit that is matched by its record and is either
     * not removed or removed only by unloading. A killed or discarded spirit therefore never
     * overwrites the last good snapshot.
     */
    private static void checkpoint(Mob mob) {
        CompoundTag r = record(mob); if (r == null || state(mob) != State.PACTED || mob.m_21223_() <= 0) return;
        Entity.RemovalReason reason = mob.m_146911_();
        if (reason != null && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER) return;
        CompoundTag c = mob.m_20240_(new CompoundTag());
        // Adds the registry id that the rebuild step in recall reads to choose the entity type.
        c.m_128359_("id", ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()).toString());
        r.m_128365_("Checkpoint", c); changed(mob);
    }
    // Stale, sealed or finished copies of a bonded spirit are not allowed back into the world.
    @SubscribeEvent public static void joining(EntityJoinLevelEvent event) {
        // Wild spirits and unsupported mobs are never stopped here.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob) || !supported(mob) || bondId(mob) == null) return;
        CompoundTag r = record(mob); State s = state(mob);
        // A missing record means this is a superseded copy.
        if (r == null || s == State.SEALED || s == State.EXPIRED || s == State.DEAD) event.setCanceled(true);
    }
    @SubscribeEvent public static void leaving(EntityLeaveLevelEvent event) {
        // Runs for every mob leaving; checkpoint itself filters out anything that is not a matched
        // PACTED spirit.
        if (event.getEntity() instanceof Mob mob && mob.m_9236_() instanceof ServerLevel) checkpoint(mob);
    }

    /**
     * Brings a PACTED spirit to a spot near its owner, from its live copy if one exists anywhere,
     * otherwise from its last checkpoint. The new copy gets a fresh identity, so the source copy
     * becomes stale.
     */
    public static Mob recall(ServerPlayer player, UUID bond, Vec3 at) {
        ServerLevel level = player.m_284548_(); CompoundTag r = SpiritLedger.of(level).records.get(bond);
        if (r == null || !r.m_128342_("Owner").equals(player.m_20148_()) || !r.m_128461_("State").equals("PACTED")
                || player.m_5833_() || !Double.isFinite(at.f_82479_) || !Double.isFinite(at.f_82480_)
                || !Double.isFinite(at.f_82481_) || at.m_82557_(player.m_20182_()) > 64) return null;
        // Allowed once per 600 ticks: with LastRecall at 2000, a recall at 2500 is refused and one
        // at 2600 succeeds.
        long time = now(level); if (r.m_128441_("LastRecall") && time - r.m_128454_("LastRecall") < 600L) return null;
        BlockPos block = BlockPos.m_274446_(at); if (!level.m_46805_(block) || !level.m_6857_().m_61937_(block)) return null;
        Mob live = null; for (ServerLevel dimension : level.m_7654_().m_129785_())
            if (dimension.m_8791_(r.m_128342_("EntityId")) instanceof Mob found) { live = found; break; }
        CompoundTag saved;
        if (live != null) {
            // Refuses while the live copy is dead, mounted, carrying riders or targeting
            // something, or within 200 ticks on its combat timer.
            if (!live.m_6084_() || live.m_20159_() || live.m_20160_() || live.m_5448_() != null
                    || (live.m_21188_() != null && live.f_19797_ - live.m_21213_() < 200))
                return null;
            saved = new CompoundTag(); if (!live.m_20223_(saved)) return null;
        } else { if (!r.m_128441_("Checkpoint")) return null; saved = r.m_128469_("Checkpoint").m_6426_(); }
        Entity loaded = EntityType.m_20645_(saved, level, e -> e);
        if (!(loaded instanceof Mob mob) || !supported(mob)) return null;
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0);
        if (!level.m_45786_(mob) || !level.m_8055_(block.m_7495_()).m_60783_(level, block.m_7495_(), Direction.UP)) return null;
        UUID oldId = r.m_128342_("EntityId"), oldIncarnation = r.m_128342_("Incarnation");
        rotateIdentity(mob, r); state(mob, r, State.PACTED);
        // On a failed spawn the record points back at the original copy, which is left in place.
        if (!level.m_7967_(mob)) { r.m_128362_("EntityId", oldId); r.m_128362_("Incarnation", oldIncarnation); return null; }
        // The old live copy is removed only after the new one has been added, so a failure never
        // leaves the bond with no body.
        if (live != null) live.m_146870_();
        r.m_128379_("Stay", false); r.m_128356_("LastRecall", time); checkpoint(mob); changed(mob); return mob;
    }
    /**
     * Returns true when this method has handled the entity's tick (removal, holding a yielded
     * spirit, or a companion tick that reports true); WILD spirits and the client side return
     * false.
     */
    public static boolean tick(Mob e) {
        if (!(e.m_9236_() instanceof ServerLevel level)) return false;
        State s = state(e); if (s == State.WILD) return false;
        // Removes any copy that its record no longer names, or whose bond is sealed, dead or
        // expired.
        CompoundTag r = record(e); if (r == null || !e.m_20148_().equals(r.m_128342_("EntityId")) ||
                s == State.SEALED || s == State.DEAD || s == State.EXPIRED) { e.m_146870_(); return true; }
        // Catches a timed-out window even when no later beginChallenge sweep has run.
        if ((s == State.CHALLENGE || s == State.YIELDED) && r.m_128454_("Expires") <= now(level)) {
            state(e, r, State.EXPIRED); e.m_146870_(); return true;
        }
        // A yielded spirit is kept idle every tick until it is pacted or its window expires.
        if (s == State.YIELDED) { e.m_6710_(null); e.m_21573_().m_26573_(); SpiritCompanions.animate(e, false); return true; }
        return s == State.PACTED && SpiritCompanions.tick(e, r);
    }
    /**
     * Marks the ledger for saving; the entity must be in a server level.
     */
    static void changed(Mob e) { SpiritLedger.of((ServerLevel) e.m_9236_()).m_77762_(); }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Reacts only to main-hand, server-side use with an empty main hand on a supported mob.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Mob mob) || !supported(mob)
                || !player.m_21205_().m_41619_()) return;
        if (state(mob) == State.YIELDED) {
            if (pact(mob, player)) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); }
        } else if (player.m_6144_() && isOwnedBy(mob, player.m_20148_()) && state(mob) == State.PACTED) {
            // The record is non-null here because isOwnedBy needs an owner, which on the server
            // comes only from a matching record. Toggling Stay also drops the current target.
            CompoundTag r = record(mob); r.m_128379_("Stay", !r.m_128471_("Stay")); changed(mob); mob.m_6710_(null); mob.m_21573_().m_26573_();
            player.m_213846_(Component.m_237113_(r.m_128471_("Stay") ? "Your companion will hold this position." : "Your companion will follow you."));
            event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
