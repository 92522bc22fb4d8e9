/*
 * Runs server-side melee for forged weapons: a client request starts a timed Attack, the player
 * tick fires its contact once and then ends it, and contact damages the nearest targets in a cone
 * while building their posture. Posture is a per-entity meter that breaks into a stagger when it
 * reaches maximum(); heavy hits, breaks and hits on staggered targets can then queue delayed
 * Follow strikes from a bonded spirit, which the owner's tick applies. Guarding players meet
 * incoming hits in defend, which either parries or adds posture to the guard. All state sits in
 * static collections that are emptied on logout and server stop.
 */
package dev.evrevik.inkwright.common.forge;

import dev.evrevik.inkwright.common.entity.SuppliedSpiritEntity;
import dev.evrevik.inkwright.common.meditation.MindSpace;
import dev.evrevik.inkwright.common.resonance.ResonanceLedger;
import dev.evrevik.inkwright.common.resonance.SpiritCombatArts;
import dev.evrevik.inkwright.common.resonance.SpiritMindRooms;
import dev.evrevik.inkwright.common.resonance.SpiritResonance;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;
import dev.evrevik.inkwright.common.spell.HitStop;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side weapon combat: attack state, contact, posture and spirit follow-ups. */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class WeaponCombat {
    private WeaponCombat() {}

    /**
     * At most one running attack per player; an entry exists from begin until the tick cancels or
     * finishes it.
     */
    private static final Map<ServerPlayer, Attack> ATTACKS = new WeakHashMap<>();
    /**
     * Weak keys let dead or unloaded entities drop out of the posture table without explicit
     * cleanup.
     */
    private static final Map<LivingEntity, Posture> POSTURE = new WeakHashMap<>();
    /**
     * Last combo step per player, used to advance the three-step chain only while the window in
     * until is still open.
     */
    private static final Map<ServerPlayer, Combo> COMBOS = new WeakHashMap<>();
    /**
     * Holds strong references to owners and targets, so logout and server stop must clear it.
     */
    private static final List<Follow> FOLLOWS = new ArrayList<>();
    /**
     * True only while contact is dealing its own hits; read through contacting() to tell weapon
     * hits from other damage.
     */
    private static final ThreadLocal<Boolean> CONTACT = ThreadLocal.withInitial(() -> false);

    /**
     * until is the last time the next light attack still continues this chain.
     */
    private record Combo(ForgedWeaponKind kind, int step, long until) {}

    /**
     * contacted guarantees a single contact per attack; buffered and nextHeavy hold one queued
     * input for when the attack ends.
     */
    private static final class Attack {
        final ItemStack stack; final ForgedWeaponKind kind; final WeaponMoves.Move move; final long start;
        final ResourceKey<Level> dimension; boolean contacted; boolean buffered; boolean nextHeavy;
        Attack(ServerPlayer p, ItemStack stack, ForgedWeaponKind kind, WeaponMoves.Move move) {
            this.stack = stack; this.kind = kind; this.move = move; this.start = now(p);
            this.dimension = p.m_9236_().m_46472_();
        }
    }

    /**
     * Times are absolute values of now(); brokenUntil is the stagger end, immuneUntil blocks
     * posture gain after a break, parryUntil is the parry cooldown.
     */
    private static final class Posture {
        float value; long last; long brokenUntil; long immuneUntil; long parryUntil;
    }

    /**
     * shot numbers the strikes of one follow-up so only shot 0 posts the chat line.
     */
    private record Follow(ServerPlayer owner, UUID bond, LivingEntity target, String kind, long at, int shot) {}

    /**
     * Reads the tick counter through the server when the entity is in a ServerLevel, otherwise
     * from the entity's own level, so every stored time here uses this one source.
     */
    private static long now(LivingEntity e) {
        return e.m_9236_() instanceof ServerLevel level ? level.m_7654_().m_129783_().m_46467_()
                : e.m_9236_().m_46467_();
    }

    public static boolean contacting() { return CONTACT.get(); }

    public static boolean attacking(ServerPlayer p) { return ATTACKS.containsKey(p); }

    /**
     * Entities with no posture record are never staggered.
     */
    public static boolean staggered(LivingEntity e) {
        Posture s = POSTURE.get(e); return s != null && s.brokenUntil > now(e);
    }

    /**
     * Bows can't guard, and a player who is mid-attack or staggered is treated as not guarding
     * even while still using the item.
     */
    public static boolean guarding(ServerPlayer p) {
        return p.m_6117_() && p.m_7655_() == InteractionHand.MAIN_HAND
                && p.m_21211_().m_41720_() instanceof ForgedWeaponItem w
                && w.kind != ForgedWeaponKind.BOW && !attacking(p) && !staggered(p);
    }

    /**
     * Returns true only when a new attack actually starts; a press during a running attack can
     * only buffer.
     */
    public static boolean begin(ServerPlayer p, boolean heavy) {
        if (!p.m_6084_() || p.m_5833_() || SpiritTrials.active(p) || MindSpace.isMind(p.m_9236_())
                || SpiritResonance.takenOver(p) || staggered(p)
                || !(p.m_21205_().m_41720_() instanceof ForgedWeaponItem item)) return false;
        Attack active = ATTACKS.get(p);
        if (active != null) {
            // Input counts only in the last 5 units of the move and only once; e.g. duration 20
            // from start 100 accepts presses from 115, and later presses can't overwrite the
            // first.
            if (now(p) - active.start >= active.move.duration() - 5 && !active.buffered) {
                active.buffered = true; active.nextHeavy = heavy;
            }
            return false;
        }
        p.m_5810_();
        // A light attack with the same weapon kind inside the window steps 0, 1, 2, 0; a heavy
        // attack or a lapsed window restarts at 0.
        Combo old = COMBOS.get(p); int step = old != null && !heavy && old.kind == item.kind && old.until >= now(p)
                ? (old.step + 1) % 3 : 0;
        WeaponMoves.Move move = WeaponMoves.attack(item.kind, step, heavy);
        Attack a = new Attack(p, p.m_21205_(), item.kind, move);
        // The combo window stays open 14 units past the move's end, so a chained attack must begin
        // within that gap.
        ATTACKS.put(p, a); COMBOS.put(p, new Combo(item.kind, step, now(p) + move.duration() + 14L));
        p.m_36334_(); WeaponCombatNetwork.motion(p, move.clip(), a.start); return true;
    }

    public static void guard(ServerPlayer p) {
        if (!(p.m_21205_().m_41720_() instanceof ForgedWeaponItem) || !p.m_6084_() || p.m_5833_()
                || SpiritResonance.takenOver(p) || MindSpace.isMind(p.m_9236_())
                || attacking(p) || staggered(p) || SpiritTrials.active(p)) return;
        p.m_6672_(InteractionHand.MAIN_HAND);
        WeaponCombatNetwork.motion(p, ((ForgedWeaponItem) p.m_21205_().m_41720_()).kind.id() + "_guard", now(p));
    }

    /**
     * Players have a flat 100; for others the cap is 40 plus three times m_21230_() plus five
     * times the square root of m_21233_(), at most 160, e.g. 10 and 100 give 40+30+50=120.
     */
    public static float maximum(LivingEntity e) {
        if (e instanceof Player) return 100f;
        return Math.min(160f, 40f + e.m_21230_() * 3f + (float) Math.sqrt(e.m_21233_()) * 5f);
    }

    /**
     * Returns whether this hit broke posture; non-hostile targets or non-positive amounts change
     * nothing.
     */
    public static boolean addPosture(ServerPlayer owner, LivingEntity target, float amount) {
        if (!SpiritResonance.hostile(owner, target) || amount <= 0f) return false;
        Posture s = POSTURE.computeIfAbsent(target, key -> new Posture()); long time = now(target);
        // During post-break immunity the bar is only resent to the owner so the display stays
        // current.
        if (time < s.immuneUntil) { WeaponCombatNetwork.posture(owner, target, s.value, maximum(target), staggered(target)); return false; }
        // Posture drains only after 60 idle units, at 0.08 per unit beyond that; e.g. 110 idle
        // units remove 50*0.08=4.
        if (time - s.last > 60) s.value = Math.max(0f, s.value - (time - s.last - 60) * 0.08f);
        s.last = time; s.value += amount;
        boolean broke = s.value >= maximum(target);
        if (broke) {
            // Break resets the meter and staggers for 20 on players, 10 when m_21233_() is at
            // least 100, else 24.
            s.value = 0f; s.brokenUntil = time + (target instanceof Player ? 20 : target.m_21233_() >= 100f ? 10 : 24);
            // 140 units of immunity keep a fresh break from being chained straight into another.
            s.immuneUntil = time + 140L;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, (int) (s.brokenUntil - time), 5, false, false, true));
            if (target instanceof Mob mob) { mob.m_21573_().m_26573_(); mob.m_6710_(null); }
            WeaponVfx.play(owner.m_284548_(), "forge_hammer_hit", target.m_20191_().m_82399_(), owner.m_20154_(), 1.1f);
            owner.m_5661_(Component.m_237113_("GUARD BROKEN — opening"), true);
        }
        WeaponCombatNetwork.posture(owner, target, s.value, maximum(target), broke); return broke;
    }

    /**
     * Runs once per attack at the move's contact time; aborts if the held stack is no longer the
     * very object the attack started with.
     */
    private static void contact(ServerPlayer p, Attack a) {
        if (p.m_21205_() != a.stack) return;
        // A target is inside the swing when its direction dot the facing is at least cos(arc/2),
        // e.g. a 90 arc needs 0.707 or more.
        Vec3 facing = p.m_20154_(); double cosine = Math.cos(Math.toRadians(a.move.arc() * .5));
        // Box search at reach, then exact squared distance, sight and cone filters; nearest first,
        // one target for spear and dagger, three for the rest.
        List<LivingEntity> targets = p.m_284548_().m_6443_(LivingEntity.class,
                p.m_20191_().m_82400_(a.move.reach()),
                e -> ForgedWeaponItem.valid(p, e) && !SpiritTrials.actor(e) && !SpiritMindRooms.isProjection(e)
                        && p.m_20280_(e) <= a.move.reach() * a.move.reach() && p.m_142582_(e)
                        && e.m_20191_().m_82399_().m_82546_(p.m_146892_()).m_82541_().m_82526_(facing) >= cosine)
                .stream().sorted(Comparator.comparingDouble(p::m_20280_))
                .limit(a.kind == ForgedWeaponKind.SPEAR || a.kind == ForgedWeaponKind.DAGGER ? 1 : 3).toList();
        WeaponVfx.swing(p.m_284548_(), p, a.kind, InteractionHand.MAIN_HAND);
        // The flag and invocation are set before any hurt call and undone in finally, so an
        // exception mid-loop can't leave them on.
        CONTACT.set(true); SpiritResonance.invoking(a.stack);
        try {
            for (LivingEntity target : targets) {
                if (!SpiritCombatArts.clearPath(p, target, p.m_146892_(), target.m_20191_().m_82399_())) continue;
                float base = (float) p.m_21133_(Attributes.f_22281_);
                float damage = base * a.move.damage() + EnchantmentHelper.m_44833_(a.stack, target.m_6336_());
                // Target facing dot the direction to the attacker below -0.5 means the dagger
                // strikes from behind and deals 35% more.
                if (a.kind == ForgedWeaponKind.DAGGER && target.m_20154_().m_82526_(p.m_20182_().m_82546_(target.m_20182_()).m_82541_()) < -.5)
                    damage *= 1.35f;
                // The opening is checked before this hit adds posture, so the 1.25 bonus needs a
                // stagger that already existed.
                boolean opening = staggered(target); if (opening && a.move.heavy()) damage *= 1.25f;
                // Enchantment effects, posture and follow-ups run only if the hurt call reports
                // the damage went through.
                if (!target.m_6469_(p.m_269291_().m_269075_(p), damage)) continue;
                boolean broke = addPosture(p, target, a.move.posture());
                int fire = EnchantmentHelper.m_44914_(p); if (fire > 0) target.m_20254_(fire * 4);
                EnchantmentHelper.m_44823_(target, p); EnchantmentHelper.m_44896_(p, target);
                WeaponVfx.impact(p.m_284548_(), a.kind, WeaponVfx.contact(p, target), facing.m_82490_(-1));
                // Follow-ups trigger on a heavy move, a fresh break or a hit into an existing
                // stagger; follow's own cooldown limits how often.
                if (a.move.heavy() || broke || opening) follow(p, target, false);
                if (a.move.heavy() || broke) HitStop.heavyBlow(target, broke || a.kind == ForgedWeaponKind.HAMMER);
                a.stack.m_41640_(target, p); p.m_21335_(target);
                if (a.kind == ForgedWeaponKind.SPEAR) target.m_147240_(.25, p.m_20185_() - target.m_20185_(), p.m_20189_() - target.m_20189_());
                // Stops hitting further targets once the stack has become empty.
                if (a.stack.m_41619_()) break;
            }
        } finally { CONTACT.remove(); SpiritResonance.invocationEnded(); }
        p.m_36399_(.1f);
    }

    /**
     * Chooses the spirit in this priority: an awake resonating eye, one sealed in the held weapon,
     * then the first PACTED bond whose mob is loaded, seen and within squared distance 144.
     */
    private static CompoundTag spirit(ServerPlayer p) {
        CompoundTag eye = SpiritResonance.eye(p);
        if (eye != null && ResonanceLedger.of(p).entry(eye.m_128342_("BondId")).m_128471_("Awake")) return eye;
        CompoundTag held = SpiritResonance.sealed(p, p.m_21205_()); if (held != null) return held;
        for (CompoundTag r : SpiritBonds.list(p))
            if (r.m_128461_("State").equals("PACTED") && r.m_128403_("EntityId")
                    && p.m_284548_().m_8791_(r.m_128342_("EntityId")) instanceof Mob m
                    && m.m_20280_(p) < 144.0 && m.m_142582_(p)) return r;
        return null;
    }

    /**
     * Queues strikes with a 120 unit cooldown stored per bond in the ledger, marked dirty so the
     * cooldown is saved.
     */
    private static void follow(ServerPlayer p, LivingEntity target, boolean parry) {
        CompoundTag r = spirit(p); if (r == null) return; UUID id = r.m_128342_("BondId");
        ResonanceLedger ledger = ResonanceLedger.of(p); CompoundTag d = ledger.entry(id);
        if (d.m_128454_("CombatFollowUntil") > now(p)) return;
        d.m_128356_("CombatFollowUntil", now(p) + 120L); ledger.m_77762_();
        // siege_cantor queues three shots at +5, +8 and +11; every other kind queues one at +5.
        String kind = SpiritResonance.kind(r); int shots = kind.equals("siege_cantor") ? 3 : 1;
        for (int i = 0; i < shots; i++) FOLLOWS.add(new Follow(p, id, target, kind, now(p) + 5 + i * 3, i));
    }

    /**
     * Rechecks everything at fire time because the owner, bond or target may have changed since
     * queuing; 196 is 14 squared, matching the squared distance used in contact.
     */
    private static void apply(Follow f) {
        ServerPlayer p = f.owner; LivingEntity t = f.target; CompoundTag r = spirit(p);
        if (!p.m_6084_() || p.m_5833_() || SpiritTrials.active(p) || SpiritResonance.takenOver(p)
                || r == null || !f.bond.equals(r.m_128342_("BondId")) || p.m_9236_() != t.m_9236_()
                || !SpiritResonance.hostile(p, t) || p.m_20280_(t) > 196.0
                || !SpiritCombatArts.clearPath(p, t, p.m_146892_(), t.m_20191_().m_82399_())) return;
        String fx; float damage; switch (f.kind) {
            case "debt_collector" -> {
                fx = "forge_spear_thrust"; damage = 2f;
                t.m_20256_(p.m_20182_().m_82546_(t.m_20182_()).m_82541_().m_82490_(.45).m_82520_(0, .08, 0));
            }
            case "thornbound_duelist" -> {
                fx = "forge_dagger_thrust"; damage = 5f;
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 3, false, false, true));
            }
            case "redactor" -> {
                fx = "forge_wand_bolt"; damage = 3f;
                if (t instanceof SuppliedSpiritEntity s) s.interruptCasting(30);
                t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 50, 1, false, false, true));
            }
            case "auctioneer" -> {
                // auctioneer hits harder, 6 instead of 3, when the target already carries the
                // effect it applies, so repeated follow-ups escalate.
                fx = "forge_axe_slash"; damage = t.m_21023_(MobEffects.f_19619_) ? 6f : 3f;
                t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, false, false, true));
            }
            default -> { fx = "forge_staff_arc"; damage = 2f; }
        }
        WeaponVfx.beam(p.m_284548_(), fx, p.m_146892_().m_82520_(0, -.2, 0), t.m_20191_().m_82399_());
        // Only the first shot of a volley posts the chat message, avoiding three identical lines
        // from siege_cantor.
        SpiritCombatArts.hurt(p, t, damage); if (f.shot == 0)
            p.m_5661_(Component.m_237113_(r.m_128461_("Name") + " follows your opening"), true);
    }

    /**
     * HIGH priority lets the guard rewrite the damage before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void defend(LivingHurtEvent event) {
        if (event.getSource().m_269533_(DamageTypeTags.f_276146_) || !(event.getEntity() instanceof ServerPlayer p)
                || !guarding(p) || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || !SpiritResonance.hostile(p, attacker) || event.getAmount() <= 0f) return;
        Vec3 toward = attacker.m_20182_().m_82546_(p.m_20182_()).m_82541_();
        // The attacker must sit within the front cone, dot product at least 0.35; hits from the
        // side or behind pass unguarded.
        if (p.m_20154_().m_82526_(toward) < .35) return; Posture s = POSTURE.computeIfAbsent(p, key -> new Posture());
        // A parry needs m_21252_() at most 5 and the 12 unit parry cooldown to have run out.
        boolean parry = p.m_21252_() <= 5 && now(p) >= s.parryUntil;
        if (parry) {
            // Parry cancels all damage and deals 38 posture back to the attacker.
            s.parryUntil = now(p) + 12L; event.setAmount(0f); addPosture(p, attacker, 38f);
            follow(p, attacker, true);
            WeaponVfx.play(p.m_284548_(), "forge_sword_slash", p.m_146892_().m_82549_(p.m_20154_()), p.m_20154_(), .6f);
            p.m_5661_(Component.m_237113_("PARRY"), true);
        } else {
            // Blocking takes 30% of the hit and adds five times the raw amount to the guard's own
            // posture, e.g. 6 damage lands 1.8 and adds 30.
            s.value += event.getAmount() * 5f; s.last = now(p); event.setAmount(event.getAmount() * .3f);
            // A player guard breaks at a flat 100 for 20 units, matching maximum() for players.
            if (s.value >= 100f) { s.value = 0f; s.brokenUntil = now(p) + 20; p.m_5810_();
                p.m_5661_(Component.m_237113_("Your guard breaks"), true); }
            WeaponCombatNetwork.posture(p, p, s.value, 100f, staggered(p));
        }
    }

    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent e) {
        // Staggered mobs lose their path and target each tick so their AI can't resume while
        // broken.
        if (!e.getEntity().m_9236_().f_46443_ && staggered(e.getEntity()) && e.getEntity() instanceof Mob m) {
            m.m_21573_().m_26573_(); m.m_6710_(null);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // END phase only, so the attack is advanced after the player's own tick has run.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        Attack a = ATTACKS.get(p);
        if (a != null) {
            // Leaving the world, swapping the stack, changing dimension, entering a trial or being
            // staggered cancels the attack and combo and tells clients to stop the clip.
            if (!p.m_6084_() || p.m_21205_() != a.stack || p.m_5833_()
                    || !p.m_9236_().m_46472_().equals(a.dimension) || SpiritTrials.active(p) || staggered(p)) {
                ATTACKS.remove(p); COMBOS.remove(p); WeaponCombatNetwork.motion(p, "cancel", now(p));
            } else {
                long age = now(p) - a.start;
                // Contact fires on the first tick at or past the contact time, even if ticks were
                // skipped.
                if (age >= a.move.contact() && !a.contacted) { a.contacted = true; contact(p, a); }
                // The attack is removed before the buffered begin so begin sees no active attack
                // and can start the next move.
                if (age >= a.move.duration()) { ATTACKS.remove(p); if (a.buffered) begin(p, a.nextHeavy); }
            }
        }
        // Every tenth tick an idle player's posture drops by 4 once 40 units pass since its last
        // change.
        if (p.f_19797_ % 10 == 0) { Posture s = POSTURE.get(p); if (s != null && now(p) - s.last > 40) s.value = Math.max(0f, s.value - 4f); }
        // Due entries are gathered first and applied after iteration, so follow-ups queued during
        // apply can't disturb the iterator.
        ArrayList<Follow> due = new ArrayList<>(); Iterator<Follow> it = FOLLOWS.iterator();
        while (it.hasNext()) { Follow f = it.next(); if (f.owner == p && now(p) >= f.at) { it.remove(); due.add(f); } }
        for (Follow f : due) apply(f);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) { ATTACKS.remove(p); COMBOS.remove(p); POSTURE.remove(p);
            FOLLOWS.removeIf(f -> f.owner == p); }
    }

    /**
     * Clears all tables so no player or entity outlives a stopped server through the static
     * fields.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        ATTACKS.clear(); COMBOS.clear(); POSTURE.clear(); FOLLOWS.clear();
    }
}
