/*
 * Drives a player's bonds with pacted spirits: sealing a companion into a forged weapon, moving a
 * sealed spirit into the right eye, releasing it, and the combat effects each residence grants.
 * Menu requests come through action(), which checks the player's state, updates that bond's
 * ResonanceLedger entry and answers through show(); show() rebuilds BondView rows, with
 * availability() giving the reason each action is refused, and sends a Snapshot. Forge event
 * handlers add strike bonuses on damage, block attacks and weapon use during a takeover, and
 * finish the timed mind entry. They also fire queued pulses, move eye pressure on tick and clear
 * per-session flags on login, logout and death. Pending entry, seal preview and throttle stamps
 * live in the player's persistent data; everything per bond lives in ledger entries keyed by
 * BondId.
 */
package dev.evrevik.inkwright.common.resonance;

import dev.evrevik.inkwright.common.forge.ForgedArrowEntity;
import dev.evrevik.inkwright.common.forge.ForgedWeaponItem;
import dev.evrevik.inkwright.common.forge.WeaponVfx;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.meditation.MindSpace;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.resonance.ResonanceNetwork.Action;
import dev.evrevik.inkwright.common.resonance.ResonanceNetwork.Snapshot;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;
import dev.evrevik.inkwright.common.toll.TruthSpace;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds only static handlers and helpers, registered by annotation on the Forge bus for the
 * "inkwright" mod id; the private constructor blocks instances.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class SpiritResonance {
   /**
    * Tag key holding the seal token, on a forged weapon's stack tag and on a forged arrow's
    * persistent data; its BondId names the spirit.
    */
   public static final String SEAL = "InkwrightSpiritSeal";
   /**
    * Random id written to the stack when a spirit is sealed and mirrored in the ledger as
    * "WeaponId"; sealed() accepts a stack only when the two match.
    */
   public static final String WEAPON_ID = "InkwrightWeaponId";
   /**
    * Pending inner-mind entry: bond, start tick, position and dimension; cleared when it
    * completes, is interrupted, or the session ends.
    */
   private static final String MIND_CHANNEL = "InkwrightMindChannel";
   /**
    * Tick of the last non-OPEN menu action, used for the four-tick throttle in action().
    */
   private static final String LAST_ACTION = "InkwrightPactAction";
   /**
    * Stack that damage() treats as the striking weapon for direct hits in place of the main-hand
    * item; being per thread, it has to be removed again so a stale stack cannot colour later hits.
    */
   private static final ThreadLocal<ItemStack> INVOKED = new ThreadLocal<>();

   private SpiritResonance() {
   }

   /**
    * Pair every call with invocationEnded(), such as in a finally block, around the code that
    * deals the damage.
    */
   public static void invoking(final ItemStack stack) {
      INVOKED.set(stack);
   }

   public static void invocationEnded() {
      INVOKED.remove();
   }

   /**
    * Every tick stamp this class writes (UtilityUntil, StoredAt, PulseAt, RecoveryUntil,
    * TakeoverUntil) comes from here, so all comparisons stay on one clock.
    */
   private static long now(final ServerPlayer player) {
      return player.f_8924_.m_129783_().m_46467_();
   }

   /**
    * Drops everything up to the first colon: "inkwright:redactor" gives "redactor", and "a:b:c"
    * gives "b:c"; an id without a colon is returned as is.
    */
   public static String kind(final CompoundTag record) {
      final String id = record.m_128461_("Kind");
      return id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
   }

   /**
    * Sends the literal text, not a translation key, so messages show exactly as written here.
    */
   private static void tell(final ServerPlayer player, final String text) {
      player.m_5661_(Component.m_237113_(text), true);
   }

   private static boolean ownMind(final ServerPlayer player) {
      return SpiritMindRooms.ownsRoom(player);
   }

   /**
    * Gate for starting and keeping the mind channel. The last two clauses pass only when the
    * recorded combat partner is absent or more than 200 ticks have gone by since the stamp they
    * read.
    */
   private static boolean peaceful(final ServerPlayer player) {
      return player.m_6084_()
            && !player.m_5833_()
            && !player.m_20159_()
            && player.m_20096_()
            && !player.m_6060_()
            && (player.m_21188_() == null || player.f_19797_ - player.m_21213_() > 200)
            && (player.m_21214_() == null || player.f_19797_ - player.m_21215_() > 200);
   }

   /**
    * At most the first 16 bonds are shown. A non-SEALED record counts as "Companion"; a SEALED one
    * is "Right eye" when its ledger Residence is EYE and "Weapon" otherwise. The cooldown rounds
    * up to whole seconds: 21 ticks left gives (21+19)/20 = 2, and an expired stamp clamps to 0.
    */
   public static List<BondView> views(final ServerPlayer player) {
      final ResonanceLedger ledger = ResonanceLedger.of(player);
      return SpiritBonds.list(player).stream().limit(16L).map(r -> {
         final UUID id = r.m_128342_("BondId");
         String residence = "Companion";
         if ("SEALED".equals(r.m_128461_("State"))) {
            residence = "EYE".equals(ledger.entry(id).m_128461_("Residence")) ? "Right eye" : "Weapon";
         }
         return new BondView(id, kind(r), r.m_128461_("Name"), r.m_128451_("Bond"), residence,
               SpiritDialogue.ability(kind(r)),
               (int) Math.max(0, (ledger.entry(id).m_128454_("UtilityUntil") - now(player) + 19L) / 20L),
               availability(player, r, residence));
      }).toList();
   }

   /**
    * Maps each Action ordinal to the reason it is refused; empty reasons are removed at the end,
    * so a key present in the result means blocked. The residence argument must be one of the three
    * strings views() produces.
    */
   private static Map<Integer, String> availability(final ServerPlayer player, final CompoundTag r,
         final String residence) {
      final Map<Integer, String> out = new HashMap<>();
      final UUID id = r.m_128342_("BondId");
      final CompoundTag data = ResonanceLedger.of(player).entry(id);
      final boolean mind = ownMind(player);
      final boolean companion = residence.equals("Companion");
      final boolean eye = residence.equals("Right eye");
      final CompoundTag held = sealed(player, player.m_21205_());
      final boolean holding = held != null && id.equals(held.m_128342_("BondId"));
      // The first failing rule wins: forged weapon, then bond 20, then place, where a companion
      // can be sealed only outside the mind and an already sealed spirit only inside it.
      String seal = !(player.m_21205_().m_41720_() instanceof ForgedWeaponItem) ? "Hold a forged weapon in your main hand."
            : r.m_128451_("Bond") < 20 ? "Requires bond 20."
            : companion && mind ? "Return to your companion first."
            : !companion && !mind ? "Transfer or reclaim inside your mind." : "";
      if (seal.isEmpty() && companion) {
         final Entity e = player.m_284548_().m_8791_(r.m_128342_("EntityId"));
         // 36.0 is the squared distance for six blocks; an unloaded or missing companion entity is
         // refused the same way.
         if (e == null || player.m_20280_(e) > 36.0 || !player.m_142582_(e)) {
            seal = "Bring your companion within six blocks.";
         }
      }
      // Sealing and returning to a weapon share the same checks, so both get the same reason.
      out.put(Action.SEAL.ordinal(), seal);
      out.put(Action.RETURN_WEAPON.ordinal(), seal);
      // The eye needs the mind, bond 80, a spirit already sealed in a weapon, and no eye residence
      // yet, in that order.
      out.put(Action.EYE.ordinal(), !mind ? "Visit your inner mind first."
            : r.m_128451_("Bond") < 80 ? "Requires bond 80."
            : companion ? "Seal this spirit in a weapon first."
            : eye ? "This spirit already inhabits your eye." : "");
      // Companions and eye spirits need no item to release; a weapon spirit needs its own sealed
      // weapon in hand.
      out.put(Action.RELEASE.ordinal(), mind ? "Return to the world first."
            : !companion && !eye && !holding ? "Hold this spirit's sealed weapon." : "");
      // Checks run in the order utility() enforces them; the flag that lets pay() skip the charge
      // also skips the 6 Weft check here.
      out.put(Action.UTILITY.ordinal(), mind ? "Combat arts are used in the world."
            : companion ? "Seal this spirit to carry its combat art."
            : !eye && !holding ? "Hold this spirit's sealed weapon."
            : data.m_128454_("UtilityUntil") > now(player) ? "Combat art is recovering."
            : data.m_128454_("RecoveryUntil") > now(player) ? "Your channel is recovering."
            : !player.m_7500_()
            && !player.getCapability(WeftCapability.WEFT).map(w -> w.canAfford(6F)).orElse(false) ? "Requires 6 Weft." : "");
      out.put(Action.AWAKEN.ordinal(), !eye ? "Form this spirit's eye covenant first."
            : mind ? "Awaken outside your inner mind."
            : data.m_128454_("RecoveryUntil") > now(player) ? "Your channel is recovering."
            : data.m_128451_("Pressure") >= 80 ? "Let pressure fall below 80." : "");
      out.put(Action.CALM.ordinal(), !eye ? "This spirit is not in your eye." : "");

      // A realm action is offered only while the player is in their own mind and the recorded
      // visit names this very bond.
      final CompoundTag visit = player.getPersistentData().m_128469_("InkwrightMindVisit");
      final boolean here = mind && visit.m_128403_("Bond") && id.equals(visit.m_128342_("Bond"));
      // dwellRemaining is compared in ticks: 3600 ticks are the three minutes the message names;
      // no Initiation also blocks.
      final String trial = !here ? "Visit this spirit's realm first."
            : r.m_128451_("Bond") < 20 ? "Requires attunement 20."
            : Initiation.of(player) == null || Initiation.of(player).dwellRemaining() < 3600
            ? "Return and revisit: less than three minutes remain." : "";
      for (Action a : List.of(Action.START_A, Action.START_B, Action.START_C, Action.PRACTICE)) {
         out.put(a.ordinal(), trial);
      }
      out.put(Action.PROMISE.ordinal(), !here ? "Visit this spirit's realm first."
            : r.m_128471_("PromiseBroken") ? "Repair the broken promise first."
            : r.m_128471_("PromiseActive") ? "A promise is already active." : "");
      // REPAIR and RECOVERY first inherit any trial refusal, then add their own condition.
      out.put(Action.REPAIR.ordinal(), !trial.isEmpty() ? trial
            : !r.m_128471_("PromiseBroken") ? "No broken promise to repair." : "");
      out.put(Action.RECOVERY.ordinal(), !trial.isEmpty() ? trial
            : !data.m_128471_("OverloadMemory") ? "No unresolved overload memory." : "");
      // Offense and defense techniques share one reason: attunement 40 plus a completed trial.
      final String technique = !here ? "Visit this spirit's realm first."
            : r.m_128451_("Bond") >= 40 && r.m_128471_("TrialComplete") ? ""
            : "Requires attunement 40 and trial completion.";
      out.put(Action.OFFENSE.ordinal(), technique);
      out.put(Action.DEFENSE.ordinal(), technique);
      out.put(Action.MUTUAL.ordinal(), !here ? "Visit this spirit's realm first."
            : r.m_128471_("MutualCovenant") ? "Mutual covenant already formed."
            : r.m_128451_("Trust") >= 70 && r.m_128471_("TrialComplete") && r.m_128451_("PromisesKept") >= 3 ? ""
            : "Requires devoted trust, trial completion and three kept promises.");
      // Removing empty reasons leaves only blocked actions; Map.copyOf then returns an
      // unmodifiable map.
      out.entrySet().removeIf(entry -> entry.getValue().isEmpty());
      return Map.copyOf(out);
   }

   /**
    * When the requested id is not among the listed bonds, including NONE and bonds past the first
    * 16, the eye spirit is chosen, else the first row, else NONE. Pressure and Awake come from the
    * ledger entry of the final choice.
    */
   public static void show(final ServerPlayer player, UUID selected, final String message) {
      final List<BondView> list = views(player);
      // Copied into a final local because the lambda below cannot capture the parameter, which is
      // reassigned later.
      UUID requested = selected;
      if (list.stream().noneMatch(b -> b.id().equals(requested))) {
         final CompoundTag ocular = eye(player);
         selected = ocular != null ? ocular.m_128342_("BondId")
               : list.isEmpty() ? ResonanceNetwork.NONE : list.get(0).id();
      }
      final CompoundTag data = ResonanceLedger.of(player).entry(selected);
      ResonanceNetwork.show(player, new Snapshot(list, selected, ownMind(player),
            data.m_128451_("Pressure"), data.m_128471_("Awake"), message));
   }

   /**
    * Central dispatcher for menu requests. OPEN, a trial in progress, UTILITY without a bond, and
    * mind entry and exit are handled before the bond record is looked up; all other actions need a
    * PACTED or SEALED record and end by saving the ledger, refreshing the view and syncing the
    * eye.
    */
   public static void action(final ServerPlayer player, final Action action, final UUID id) {
      if (!player.m_6084_() || player.m_5833_()) {
         return;
      }
      final long time = now(player);
      final var pd = player.getPersistentData();
      // OPEN has its own stamp, so refreshing the view never uses up the throttle for real
      // actions.
      if (action == Action.OPEN) {
         // Refreshing the view is throttled to once every four ticks.
         if (!pd.m_128441_("InkwrightPactView") || time - pd.m_128454_("InkwrightPactView") >= 4) {
            pd.m_128356_("InkwrightPactView", time);
            show(player, id, "");
         }
         return;
      }
      // Any action within four ticks of the previous one is dropped silently; the stamp is written
      // before the outcome is known, so refused actions count too.
      if (pd.m_128441_(LAST_ACTION) && time - pd.m_128454_(LAST_ACTION) < 4) {
         return;
      }
      pd.m_128356_(LAST_ACTION, time);
      // While a trial runs, UTILITY fires the trial's art and LEAVE_MIND abandons the trial as
      // well as the mind.
      if (SpiritTrials.active(player)) {
         if (action == Action.UTILITY) {
            SpiritTrials.art(player);
            return;
         }
         if (action == Action.LEAVE_MIND) {
            SpiritTrials.cancel(player, true);
            MindSpace.leave(player);
            return;
         }
         // Every other menu action is refused while a trial runs.
         show(player, id, "A trial is active. Close this menu to continue or Return to body to abandon. An accepted promise can be broken by abandoning.");
         return;
      }
      // With no bond named, an eye spirit takes precedence over the sealed spirit of the main-hand
      // weapon.
      if (action == Action.UTILITY && id.equals(ResonanceNetwork.NONE)) {
         CompoundTag active = eye(player);
         if (active == null) {
            active = sealed(player, player.m_21205_());
         }
         if (active == null) {
            tell(player, "Hold a sealed weapon or form an eye covenant first.");
            return;
         }
         tell(player, utility(player, active.m_128342_("BondId")));
         return;
      }
      if (action == Action.LEAVE_MIND) {
         if (ownMind(player)) {
            MindSpace.leave(player);
         }
         return;
      }
      if (action == Action.ENTER_MIND) {
         beginMind(player, id);
         return;
      }
      // Unknown bonds and records in any other state are ignored without a reply.
      final CompoundTag record = SpiritBonds.getRecord(player, id);
      if (record == null || (!record.m_128461_("State").equals("PACTED")
            && !record.m_128461_("State").equals("SEALED"))) {
         return;
      }
      // This path replies with a message only; no view refresh follows.
      if (action == Action.UTILITY) {
         tell(player, utility(player, id));
         syncEye(player);
         ResonanceNetwork.arrived(player);
         return;
      }
      final ResonanceLedger ledger = ResonanceLedger.of(player);
      final CompoundTag data = ledger.entry(id);
      String message = "";
      switch (action) {
         case SEAL, RETURN_WEAPON -> message = previewSeal(player, id);
         // The preview is removed before it is checked, so every confirm needs a fresh preview.
         case CONFIRM_SEAL -> {
            final CompoundTag preview = player.getPersistentData().m_128469_("InkwrightSealPreview");
            player.getPersistentData().m_128473_("InkwrightSealPreview");
            // The preview must name this spirit, be at most 1200 ticks old and match the unchanged held weapon.
            if (!preview.m_128403_("Bond") || !id.equals(preview.m_128342_("Bond"))
                  || time - preview.m_128454_("At") > 1200 || !preview.m_128469_("Item").equals(
                        player.m_21205_().m_41739_(new CompoundTag()))) {
               message = "The weapon or preview changed. Review the transfer again.";
            } else {
               message = sealIntoHeld(player, id);
            }
         }
         case RELEASE -> message = release(player, id);
         case EYE -> message = enterEye(player, id);
         // Awakening needs a valid eye seal, no mind and no recovery, and pressure under 80; once
         // awake, playerTick and damage() raise pressure.
         case AWAKEN -> {
            if (!"EYE".equals(data.m_128461_("Residence")) || !SpiritBonds.isValidSeal(player, data.m_128469_("Seal"))) {
               message = "Invite this spirit into your right eye first.";
            } else if (ownMind(player) || data.m_128454_("RecoveryUntil") > time) {
               message = "Your channel needs rest before awakening.";
            } else if (data.m_128451_("Pressure") >= 80) {
               message = "Calm your eye below 80 pressure first.";
            } else {
               data.m_128379_("Awake", true);
               message = "Eye awakened. Pressure rises with time and each spirit strike. Calm it before 100.";
            }
         }
         case CALM -> {
            data.m_128379_("Awake", false);
            message = "The spirit grows quiet. Pressure will settle while it rests.";
         }
         // Either the current visit already names this spirit, or SpiritMindRooms.visit() must
         // move the player to its room; topics are 0 for TALK, 1 for TACTICS and 2 for COVENANT.
         case TALK, TACTICS, COVENANT -> {
            if (!ownMind(player)) {
               message = "Visit your inner mind to speak privately.";
            } else {
               final CompoundTag visit = player.getPersistentData().m_128469_("InkwrightMindVisit");
               if (!((visit.m_128403_("Bond") && id.equals(visit.m_128342_("Bond"))) || SpiritMindRooms.visit(player, id))) {
                  message = "This spirit cannot be visited now.";
               } else {
                  final int topic = action == Action.TALK ? 0 : action == Action.TACTICS ? 1 : 2;
                  message = SpiritDialogue.speak(kind(record), topic, record.m_128451_("Bond"));
               }
            }
         }
         // Realm actions all need the player in their own mind with the visit naming this spirit.
         case START_A, START_B, START_C, PRACTICE, REPAIR, RECOVERY, PROMISE, OFFENSE,
               DEFENSE, MUTUAL, REFLECT, LESSONS -> {
            final CompoundTag visit = player.getPersistentData().m_128469_("InkwrightMindVisit");
            if (!(ownMind(player) && visit.m_128403_("Bond") && id.equals(visit.m_128342_("Bond")))) {
               message = "Visit this spirit's realm first.";
            } else {
               message = switch (action) {
                  // The trial index is the offset from START_A, so START_A, START_B and START_C
                  // give 0, 1 and 2; this depends on those constants being declared in that order.
                  case START_A, START_B, START_C -> SpiritTrials.start(player, id,
                        action.ordinal() - Action.START_A.ordinal(), false, false);
                  case PRACTICE -> SpiritTrials.start(player, id, 0, true, false);
                  case REPAIR -> SpiritTrials.start(player, id, 0, false, true);
                  case RECOVERY -> SpiritTrials.recover(player, id);
                  case PROMISE -> SpiritBonds.progression(player, id, "promise");
                  case OFFENSE -> SpiritBonds.progression(player, id, "offense");
                  case DEFENSE -> SpiritBonds.progression(player, id, "defense");
                  case MUTUAL -> SpiritBonds.progression(player, id, "covenant");
                  case LESSONS -> SpiritTrials.lesson(player, id);
                  default -> SpiritBonds.progression(player, id, "reflect");
               };
               if (SpiritTrials.active(player)) {
                  return; // a started trial skips the menu refresh
               }
            }
         }
         case UTILITY -> message = utility(player, id);
         default -> {
         }
      }
      // Reached by every branch except a trial that started; show() reads the updated entry and
      // syncEye() passes on any change to Awake.
      ledger.m_77762_();
      show(player, id, message);
      syncEye(player);
   }

   /**
    * Stores the bond, the current tick and the held stack's saved tag under "InkwrightSealPreview"
    * for CONFIRM_SEAL to check; bond level and location are checked only later by sealIntoHeld().
    * Returns multi-line text for the menu.
    */
   public static String previewSeal(final ServerPlayer player, final UUID id) {
      final CompoundTag r = SpiritBonds.getRecord(player, id);
      if (r == null) {
         return "Unknown pact.";
      }
      if (!(player.m_21205_().m_41720_() instanceof ForgedWeaponItem)) {
         return "Hold a forged weapon first.";
      }
      final CompoundTag t = new CompoundTag();
      t.m_128362_("Bond", id);
      t.m_128356_("At", now(player));
      t.m_128365_("Item", player.m_21205_().m_41739_(new CompoundTag()));
      player.getPersistentData().m_128365_("InkwrightSealPreview", t);
      return "SEAL PREVIEW\n" + r.m_128461_("Name") + " -> " + player.m_21205_().m_41786_().getString()
            + "\n" + SpiritDialogue.ability(kind(r))
            + "\nArt: " + SpiritCombatArts.name(kind(r)) + ". 6 Weft, 30s recovery."
            + "\n" + (r.m_128461_("State").equals("PACTED")
            ? "Your companion will leave the world and enter this weapon."
            : "The previous vessel loses this spirit's power.")
            + " Confirm only when ready.";
   }

   /**
    * Two paths lead to a token. A PACTED companion is sealed from the world: the player must be
    * outside the mind and within six blocks with line of sight. A spirit already SEALED is moved
    * from inside the mind, first by transferring its old seal, then by recovering one. On success
    * the stack and the ledger share the new weapon id and token.
    */
   public static String sealIntoHeld(final ServerPlayer player, final UUID id) {
      final CompoundTag record = SpiritBonds.getRecord(player, id);
      if (record == null) {
         return "That pact does not belong to you.";
      }
      final ItemStack stack = player.m_21205_();
      if (!(stack.m_41720_() instanceof ForgedWeaponItem)) {
         return "Hold an Ichor-and-Weft forged weapon in your main hand.";
      }
      if (record.m_128451_("Bond") < 20) {
         return "Bond 20 is required. Fight together and speak in the inner mind.";
      }

      final ResonanceLedger ledger = ResonanceLedger.of(player);
      final CompoundTag data = ledger.entry(id);
      // A valid seal of another spirit blocks the weapon, as does a repeat seal of the same spirit
      // already recorded in a weapon; a seal that fails isValidSeal is overwritten.
      if (stack.m_41782_() && stack.m_41783_().m_128441_(SEAL)) {
         final CompoundTag occupied = stack.m_41783_().m_128469_(SEAL);
         if (SpiritBonds.isValidSeal(player, occupied) && !occupied.m_128342_("BondId").equals(id)) {
            return "This weapon already houses another spirit.";
         }
         if (SpiritBonds.isValidSeal(player, occupied) && "WEAPON".equals(data.m_128461_("Residence"))) {
            return "This spirit already rests in the held weapon.";
         }
      }

      CompoundTag token;
      if (record.m_128461_("State").equals("PACTED")) {
         if (ownMind(player)) {
            return "Return to your companion, stand within six blocks and hold the weapon.";
         }
         final Entity entity = player.m_284548_().m_8791_(record.m_128342_("EntityId"));
         if (!(entity instanceof Mob mob) || player.m_20280_(mob) > 36.0 || !player.m_142582_(mob)) {
            return "Bring your companion close with a clear line of sight.";
         }
         token = SpiritBonds.seal(mob, player);
      } else {
         if (!ownMind(player)) {
            return "Transfer or reclaim a sealed spirit inside your inner mind.";
         }
         // 200 ticks are the ten seconds named: stored at 1000, tick 1150 fails (1000 > 950), tick
         // 1201 passes (1000 > 1001 is false).
         if (data.m_128454_("StoredAt") > now(player) - 200L) {
            return "Let the spirit settle for ten seconds before transferring it.";
         }
         token = SpiritBonds.transferSealed(player, data.m_128469_("Seal"));
         if (token == null) {
            token = SpiritBonds.recoverSeal(player, id);
         }
      }
      if (token == null) {
         return "The spirit could not enter this weapon. Stand near your companion or reclaim it in the inner mind.";
      }

      // A new weapon id for each seal means any stack still carrying an older id no longer matches
      // the ledger and sealed() rejects it.
      final UUID weapon = UUID.randomUUID();
      stack.m_41784_().m_128362_(WEAPON_ID, weapon);
      stack.m_41784_().m_128365_(SEAL, token.m_6426_());
      data.m_128365_("Seal", token.m_6426_());
      data.m_128362_("WeaponId", weapon);
      data.m_128362_("Owner", player.m_20148_());
      // Pending technique timers and pulses are cleared so they do not carry over into the new
      // residence.
      clearQueuedTechnique(data);
      data.m_128359_("Residence", "WEAPON");
      data.m_128379_("Awake", false);
      data.m_128356_("StoredAt", now(player));
      ledger.m_77762_();
      return record.m_128461_("Name") + " rests within your weapon. Its gift joins your strikes; J opens pact abilities.";
   }

   /**
    * Forming the eye covenant needs the player in the mind, bond 80, not already in the eye, and
    * no other owned spirit in the eye. The token comes from transferring the current seal or from
    * recovery; afterwards the seal tag is stripped from the player's items, so the weapon stops
    * lending its power.
    */
   public static String enterEye(final ServerPlayer player, final UUID id) {
      if (!ownMind(player)) {
         return "The eye covenant must be formed inside your inner mind.";
      }
      final CompoundTag r = SpiritBonds.getRecord(player, id);
      if (r == null || r.m_128451_("Bond") < 80) {
         return "Bond 80 is required for eye dormancy.";
      }
      final ResonanceLedger ledger = ResonanceLedger.of(player);
      final CompoundTag data = ledger.entry(id);
      if ("EYE".equals(data.m_128461_("Residence"))) {
         return "This spirit already sleeps in your right eye.";
      }
      // Enforces the single-eye rule across all ledger entries; entries without an Owner compare
      // the player's UUID against null and never match.
      for (CompoundTag other : ledger.entries()) {
         if (player.m_20148_().equals(other.m_128403_("Owner") ? other.m_128342_("Owner") : null)
               && "EYE".equals(other.m_128461_("Residence"))
               && SpiritBonds.isValidSeal(player, other.m_128469_("Seal"))) {
            return "Only one spirit may inhabit the right eye. Return the other to a weapon first.";
         }
      }
      CompoundTag token = SpiritBonds.transferSealed(player, data.m_128469_("Seal"));
      if (token == null) {
         token = SpiritBonds.recoverSeal(player, id);
      }
      if (token == null) {
         return "Seal the spirit in a weapon before inviting it into your eye.";
      }
      clearQueuedTechnique(data);
      data.m_128365_("Seal", token);
      data.m_128362_("Owner", player.m_20148_());
      data.m_128359_("Residence", "EYE");
      data.m_128379_("Awake", false);
      data.m_128356_("StoredAt", now(player));
      removeMatchingSeal(player, id);
      ledger.m_77762_();
      PactLessons.check(player, id);
      return "The covenant is formed. The spirit sleeps in your right eye. "
            + "Awaken it outside the mind; at 100 pressure it will seize your channel briefly.";
   }

   /**
    * Zeroes the pulse count and removes the pending technique timers and target, so a spirit
    * moving between residences brings no queued effects along.
    */
   private static void clearQueuedTechnique(final CompoundTag data) {
      data.m_128405_("Pulses", 0);
      for (String key : List.of("TechniqueTarget", "RiposteUntil", "GuardUntil", "MarginUntil", "CounterUntil")) {
         data.m_128473_(key);
      }
   }

   /**
    * Scans the inventory list and then the off-hand item, removing only the SEAL key on matches;
    * WEAPON_ID stays on the stack but no longer lines up with a ledger entry.
    */
   private static void removeMatchingSeal(final ServerPlayer player, final UUID id) {
      for (ItemStack stack : player.m_150109_().f_35974_) {
         if (stack.m_41782_() && stack.m_41783_().m_128441_(SEAL)
               && stack.m_41783_().m_128469_(SEAL).m_128403_("BondId")
               && id.equals(stack.m_41783_().m_128469_(SEAL).m_128342_("BondId"))) {
            stack.m_41783_().m_128473_(SEAL);
         }
      }
      ItemStack off = player.m_21206_();
      if (off.m_41782_() && off.m_41783_().m_128441_(SEAL) && off.m_41783_().m_128469_(SEAL).m_128403_("BondId")
            && id.equals(off.m_41783_().m_128469_(SEAL).m_128342_("BondId"))) {
         off.m_41783_().m_128473_(SEAL);
      }
   }

   /**
    * Companions are recalled beside the player; sealed spirits are released as new mobs from their
    * seal. A weapon resident needs its own sealed weapon held; an eye resident needs only a valid
    * seal. On success the residence, seal and Awake flag are cleared and matching seal tags are
    * removed.
    */
   public static String release(final ServerPlayer player, final UUID id) {
      if (MindSpace.isMind(player.m_9236_())) {
         return "Return to the world before releasing a companion.";
      }
      final CompoundTag r = SpiritBonds.getRecord(player, id);
      if (r == null) {
         return "That pact does not belong to you.";
      }
      final ResonanceLedger ledger = ResonanceLedger.of(player);
      final CompoundTag data = ledger.entry(id);
      final boolean companion = "PACTED".equals(r.m_128461_("State"));
      if (!companion && !SpiritBonds.isValidSeal(player, data.m_128469_("Seal"))) {
         return "Reclaim this spirit in your inner mind first.";
      }
      if (!companion && "WEAPON".equals(data.m_128461_("Residence")) && sealed(player, player.m_21205_()) == null) {
         return "Hold this spirit's sealed weapon, or reclaim it inside the inner mind.";
      }
      // The previous check has made sure the held stack is a valid sealed weapon, so this read
      // finds the seal whose BondId is compared.
      if (!companion && "WEAPON".equals(data.m_128461_("Residence"))
            && !id.equals(player.m_21205_().m_41783_().m_128469_(SEAL).m_128342_("BondId"))) {
         return "Hold the selected spirit's weapon.";
      }

      // Tries eight spots three blocks away at 45-degree steps, starting straight ahead on the
      // horizontal plane. Turn 2 (a = π/2) rotates forward (fx, fz) into (-fz, fx) before scaling
      // by 3. A spot is accepted when a ray from the player's eyes to one block above it hits no
      // block collider.
      final Vec3 forward = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
      for (int turn = 0; turn < 8; turn++) {
         final double a = turn * Math.PI / 4.0;
         final Vec3 delta = new Vec3(forward.f_82479_ * Math.cos(a) - forward.f_82481_ * Math.sin(a), 0,
               forward.f_82479_ * Math.sin(a) + forward.f_82481_ * Math.cos(a)).m_82490_(3.0);
         final Vec3 at = player.m_20182_().m_82549_(delta);
         if (player.m_284548_().m_45547_(new ClipContext(player.m_146892_(), at.m_82520_(0, 1, 0),
               ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS) {
            // A null result means the recall or release failed there, and the next angle is tried.
            final Mob entity = companion
                  ? SpiritBonds.recall(player, id, at)
                  : SpiritBonds.release(player.m_284548_(), player, data.m_128469_("Seal"), at);
            if (entity != null) {
               clearQueuedTechnique(data);
               data.m_128473_("Seal");
               data.m_128473_("Residence");
               data.m_128379_("Awake", false);
               removeMatchingSeal(player, id);
               ledger.m_77762_();
               return "Your companion returns to your side.";
            }
         }
      }
      // Reached only when none of the eight spots yields a mob.
      return "Recall needs clear solid ground, a companion out of combat, and 30 seconds between recalls.";
   }

   /**
    * Returns the bond record only when the stack is a forged weapon with a WEAPON_ID, its seal is
    * valid, and the ledger places that spirit in a WEAPON with the same id; otherwise null.
    */
   public static CompoundTag sealed(final ServerPlayer player, final ItemStack stack) {
      if (!(stack.m_41720_() instanceof ForgedWeaponItem) || !stack.m_41782_() || !stack.m_41783_().m_128403_(WEAPON_ID)) {
         return null;
      }
      final CompoundTag seal = stack.m_41783_().m_128469_(SEAL);
      if (!SpiritBonds.isValidSeal(player, seal)) {
         return null;
      }
      final CompoundTag data = ResonanceLedger.of(player).entry(seal.m_128342_("BondId"));
      if (!"WEAPON".equals(data.m_128461_("Residence")) || !data.m_128403_("WeaponId")
            || !data.m_128342_("WeaponId").equals(stack.m_41783_().m_128342_(WEAPON_ID))) {
         return null;
      }
      return SpiritBonds.getRecord(player, seal.m_128342_("BondId"));
   }

   /**
    * Returns the first listed bond whose ledger entry is EYE with a valid seal; enterEye() keeps
    * this to one.
    */
   public static CompoundTag eye(final ServerPlayer player) {
      final ResonanceLedger ledger = ResonanceLedger.of(player);
      for (CompoundTag r : SpiritBonds.list(player)) {
         final CompoundTag d = ledger.entry(r.m_128342_("BondId"));
         if ("EYE".equals(d.m_128461_("Residence")) && SpiritBonds.isValidSeal(player, d.m_128469_("Seal"))) {
            return r;
         }
      }
      return null;
   }

   /**
    * The first check skips the charge entirely; otherwise nothing is spent unless the full cost is
    * affordable, and a successful spend is synced to the client.
    */
   private static boolean pay(final ServerPlayer player, final float cost) {
      if (player.m_7500_()) {
         return true;
      }
      final Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
      if (weft == null || !weft.canAfford(cost)) {
         return false;
      }
      weft.spend(cost);
      InkwrightNetwork.syncTo(player, weft);
      return true;
   }

   /**
    * Excludes the player, dead entities, allies in either direction, the player's own bonded
    * spirits and animals tamed by the player. Other players count only when the server flag and
    * the player-versus-player check pass and the target passes two status checks; line of sight is
    * required last.
    */
   public static boolean hostile(final ServerPlayer player, final LivingEntity e) {
      return e != player && e.m_6084_() && !e.m_7307_(player) && !player.m_7307_(e)
            && !SpiritBonds.isOwnedBy(e, player.m_20148_())
            && !(e instanceof TamableAnimal t && player.m_20148_().equals(t.m_21805_()))
            && (!(e instanceof Player other) || (player.f_8924_.m_129799_() && player.m_7099_(other)
            && !other.m_7500_() && !other.m_5833_())) && player.m_142582_(e);
   }

   /**
    * Duration in ticks and a zero-based amplifier, so level 3 is strength IV; the three flags
    * follow the MobEffectInstance constructor order.
    */
   private static void effect(final LivingEntity target, final MobEffect type, final int ticks, final int level) {
      target.m_7292_(new MobEffectInstance(type, ticks, level, false, false, true));
   }

   /**
    * Checks run in this order: outside the mind, known pact, valid seal, weapon held if it lives
    * in one, art cooldown, takeover or channel recovery, targets, then Weft. Weft is spent only
    * once targets exist. Example: 250 ticks left on the cooldown reports (250+19)/20 = 13 seconds.
    */
   public static String utility(final ServerPlayer player, final UUID id) {
      if (MindSpace.isMind(player.m_9236_())) {
         return "Use the spirit's utility in the world.";
      }
      final CompoundTag r = SpiritBonds.getRecord(player, id);
      if (r == null) {
         return "No such pact.";
      }
      final ResonanceLedger ledger = ResonanceLedger.of(player);
      final CompoundTag d = ledger.entry(id);
      final long time = now(player);
      if (!SpiritBonds.isValidSeal(player, d.m_128469_("Seal"))) {
         return "Seal the companion first to carry its utility with you.";
      }
      if ("WEAPON".equals(d.m_128461_("Residence"))
            && (sealed(player, player.m_21205_()) == null
            || !id.equals(player.m_21205_().m_41783_().m_128469_(SEAL).m_128342_("BondId")))) {
         return "Hold this spirit's weapon to use its utility.";
      }
      if (d.m_128454_("UtilityUntil") > time) {
         return "Spirit utility recovers in " + ((d.m_128454_("UtilityUntil") - time + 19) / 20) + " seconds.";
      }
      if (takenOver(player) || d.m_128454_("RecoveryUntil") > time) {
         return "Your channel is recovering.";
      }

      final List<LivingEntity> targets = SpiritCombatArts.targets(player, kind(r));
      if (targets.isEmpty()) {
         return "Aim at a foe with a clear line. No Weft spent.";
      }
      if (!pay(player, 6F)) {
         return "This combat art needs 6 Weft.";
      }
      player.m_21011_(InteractionHand.MAIN_HAND, true);
      SpiritCombatArts.cast(player, id, kind(r), targets);
      // An awake eye spirit gains the same 12 pressure for an art as for a spirit strike.
      if (d.m_128471_("Awake")) {
         addPressure(player, id, 12);
      }
      // 600 ticks are the 30 seconds named in the reply.
      d.m_128356_("UtilityUntil", time + 600);
      ledger.m_77762_();
      return SpiritCombatArts.name(kind(r)) + " invoked. 6 Weft; 30 seconds to recover.";
   }

   /**
    * Inside the mind it only switches rooms. Otherwise it records a pending channel that
    * playerTick completes after 100 ticks if the player stays still and peaceful; no Weft is
    * checked or spent at this point.
    */
   private static void beginMind(final ServerPlayer player, final UUID id) {
      final CompoundTag record = SpiritBonds.getRecord(player, id);
      if (record == null || (!"PACTED".equals(record.m_128461_("State")) && !"SEALED".equals(record.m_128461_("State")))) {
         tell(player, "Choose one of your pacted spirits first.");
         return;
      }
      if (MindSpace.isMind(player.m_9236_())) {
         if (SpiritMindRooms.visit(player, id)) {
            ResonanceNetwork.arrived(player);
         }
         return;
      }
      if (TruthSpace.isTruth(player.m_9236_())) {
         tell(player, "Resolve the bargain in Truth before entering your mind.");
         return;
      }
      final Initiation initiation = Initiation.of(player);
      if (initiation == null || !initiation.isInitiated() || SpiritBonds.list(player).isEmpty()) {
         tell(player, "Earn initiation on a meditation mat, then make a spirit pact.");
         return;
      }
      if (!peaceful(player)) {
         tell(player, "Stand safely on the ground, out of combat, to enter your mind.");
         return;
      }
      final CompoundTag t = new CompoundTag();
      t.m_128362_("Bond", id);
      t.m_128356_("Started", now(player));
      t.m_128347_("X", player.m_20185_());
      t.m_128347_("Y", player.m_20186_());
      t.m_128347_("Z", player.m_20189_());
      t.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
      player.getPersistentData().m_128365_(MIND_CHANNEL, t);
      ResonanceNetwork.arrived(player);
      tell(player, "Hold still for five seconds to enter your inner mind. Cost: 8 Weft.");
   }

   /**
    * A sneaking main-hand interaction with a forged weapon on one of the player's own bonded mobs
    * opens the menu on that spirit with a seal preview; cancelling with SUCCESS keeps the mob's
    * normal interaction from running.
    */
   @SubscribeEvent
   public static void interact(final PlayerInteractEvent.EntityInteract event) {
      if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND
            || !player.m_6144_() || !(player.m_21205_().m_41720_() instanceof ForgedWeaponItem)
            || !(event.getTarget() instanceof Mob mob) || !SpiritBonds.isOwnedBy(mob, player.m_20148_())) {
         return;
      }
      show(player, SpiritBonds.bondId(mob), previewSeal(player, SpiritBonds.bondId(mob)));
      event.setCanceled(true);
      event.setCancellationResult(InteractionResult.SUCCESS);
   }

   /**
    * The spirit line appears whenever a SEAL tag exists, even one that no longer validates; the
    * help line is always added.
    */
   public static void tooltip(final ItemStack stack, final List<Component> lines) {
      if (stack.m_41782_() && stack.m_41783_().m_128441_(SEAL)) {
         lines.add(Component.m_237113_("Sealed spirit: " + stack.m_41783_().m_128469_(SEAL).m_128461_("Name"))
               .m_130940_(ChatFormatting.AQUA));
      }
      lines.add(Component.m_237113_("J: spirit pacts | Sneak-use companion: seal").m_130940_(ChatFormatting.GRAY));
   }

   /**
    * Runs at LOWEST priority, after other listeners at this event. It ignores damage from the arts
    * themselves and non-positive amounts, and needs a hostile target. The spirit is taken from the
    * struck-with weapon or a sealed forged arrow, but an awake, non-recovering eye spirit
    * overrides both. A 40-tick StrikeUntil gate limits the bonus to one hit every two seconds per
    * spirit.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void damage(final LivingDamageEvent event) {
      if (SpiritCombatArts.applying() || event.getAmount() <= 0 || !(event.getSource().m_7639_() instanceof ServerPlayer player)
            || !hostile(player, event.getEntity())) {
         return;
      }
      CompoundTag r = null;
      if (event.getSource().m_7640_() == player) {
         // Direct hits use the stack named through invoking() when one is set, else the main-hand
         // item.
         r = sealed(player, INVOKED.get() == null ? player.m_21205_() : INVOKED.get());
      } else if (event.getSource().m_7640_() instanceof ForgedArrowEntity arrow
            && arrow.getPersistentData().m_128441_(SEAL)) {
         final CompoundTag token = arrow.getPersistentData().m_128469_(SEAL);
         if (SpiritBonds.isValidSeal(player, token)) {
            r = SpiritBonds.getRecord(player, token.m_128342_("BondId"));
         }
      }
      final CompoundTag ocular = eye(player);
      boolean awakened = false;
      if (ocular != null) {
         final CompoundTag d = ResonanceLedger.of(player).entry(ocular.m_128342_("BondId"));
         if (d.m_128471_("Awake") && d.m_128454_("RecoveryUntil") <= now(player)) {
            r = ocular;
            awakened = true;
         }
      }
      if (r == null || MindSpace.isMind(player.m_9236_())) {
         return;
      }

      final ResonanceLedger ledger = ResonanceLedger.of(player);
      final CompoundTag d = ledger.entry(r.m_128342_("BondId"));
      if (d.m_128454_("StrikeUntil") > now(player) || d.m_128454_("RecoveryUntil") > now(player)) {
         return;
      }
      d.m_128356_("StrikeUntil", now(player) + 2L * 20L);
      // Flat bonus plus 0.025 per bond point: bond 80 gives 2 + 2 = 4, and an awakened eye
      // multiplies that to 6.
      float bonus = 2F + r.m_128451_("Bond") * 0.025F;
      if (awakened) {
         bonus *= 1.5F;
      }
      event.setAmount(event.getAmount() + bonus);
      final LivingEntity target = event.getEntity();
      switch (kind(r)) {
         // The velocity vector set points from the target toward the player, scaled to 0.45 with a
         // small upward lift.
         case "debt_collector" -> target.m_20256_(player.m_20182_().m_82546_(target.m_20182_())
               .m_82541_().m_82490_(0.45).m_82520_(0, 0.08, 0));
         case "thornbound_duelist" -> effect(target, MobEffects.f_19597_, 45, 3);
         case "redactor" -> effect(target, MobEffects.f_19613_, 80, 1);
         case "auctioneer" -> {
            effect(target, MobEffects.f_19619_, 100, 0);
            effect(target, MobEffects.f_19613_, 60, 0);
         }
         // Queues two follow-up pulses of 2 damage, three ticks apart, which playerTick fires;
         // ArtVolley false leaves eye residence dependent on Awake alone.
         case "siege_cantor" -> {
            d.m_128362_("PulseTarget", target.m_20148_());
            d.m_128405_("Pulses", 2);
            d.m_128350_("PulseDamage", 2F);
            d.m_128379_("ArtVolley", false);
            d.m_128356_("PulseAt", now(player) + 3L);
         }
         default -> {
         }
      }
      final String fx = switch (kind(r)) {
         case "debt_collector", "auctioneer" -> "forge_axe_slash";
         case "thornbound_duelist" -> "forge_dagger_slash";
         case "redactor" -> "forge_sword_slash";
         default -> "forge_hit";
      };
      WeaponVfx.play(player.m_284548_(), fx, target.m_20191_().m_82399_(), player.m_20154_(), 0.55F);

      // Every bonused strike also adds one bond point and, for an awakened eye, 12 pressure.
      SpiritBonds.addBond(player, r.m_128342_("BondId"), 1);
      if (awakened) {
         addPressure(player, r.m_128342_("BondId"), 12);
      }
      ledger.m_77762_();
   }

   /**
    * Spirits with a mutual covenant and trust 70 or more recover from overload in 160 ticks
    * instead of 200.
    */
   private static boolean devoted(final ServerPlayer player, final UUID id) {
      final CompoundTag r = SpiritBonds.getRecord(player, id);
      return r != null && r.m_128471_("MutualCovenant") && r.m_128451_("Trust") >= 70;
   }

   /**
    * Clamps pressure to 0 to 100. Positive amounts are ignored during recovery, while negative
    * ones still drain. Reaching 100 causes an overload: Awake off, OverloadMemory set for the
    * recovery trial, 60 ticks of takeover, recovery, and pressure reset to 85. Warnings fire only
    * when a threshold is crossed: 75 + 12 = 87 warns at 80, and 95 + 12 clamps to 100 and
    * overloads.
    */
   public static void addPressure(final ServerPlayer player, final UUID id, final int amount) {
      final ResonanceLedger ledger = ResonanceLedger.of(player);
      final CompoundTag d = ledger.entry(id);
      if (amount > 0 && d.m_128454_("RecoveryUntil") > now(player)) {
         return; // after overload the eye cannot immediately build the next takeover
      }
      final int old = d.m_128451_("Pressure");
      final int value = Math.min(100, Math.max(0, old + amount));
      d.m_128405_("Pressure", value);
      if (value >= 100) {
         d.m_128379_("Awake", false);
         d.m_128379_("OverloadMemory", true);
         d.m_128356_("TakeoverUntil", now(player) + 60);
         d.m_128356_("RecoveryUntil", now(player) + (devoted(player, id) ? 160 : 200));
         d.m_128405_("Pressure", 85);
         tell(player, "TAKEOVER: the spirit seizes your channel for 3 seconds. The eye must recover.");
         effect(player, MobEffects.f_19597_, 60, 1);
         effect(player, MobEffects.f_19613_, 100, 1);
         WeaponVfx.play(player.m_284548_(), "forge_orb_pulse", player.m_20182_().m_82520_(0, 1, 0),
               player.m_20154_(), 1.5F);
      } else if (old < 80 && value >= 80) {
         tell(player, "Eye pressure 80: close to takeover. Press J and Calm eye.");
      } else if (old < 60 && value >= 60) {
         tell(player, "Eye pressure 60: the spirit presses against your will.");
      }
      ledger.m_77762_();
   }

   /**
    * Only the eye spirit's TakeoverUntil counts; weapon residents never cause a takeover.
    */
   public static boolean takenOver(final ServerPlayer player) {
      final CompoundTag r = eye(player);
      return r != null && ResonanceLedger.of(player).entry(r.m_128342_("BondId"))
            .m_128454_("TakeoverUntil") > now(player);
   }

   /**
    * Cancels any attack while taken over.
    */
   @SubscribeEvent
   public static void attack(final AttackEntityEvent event) {
      if (event.getEntity() instanceof ServerPlayer player && takenOver(player)) {
         event.setCanceled(true);
         tell(player, "The spirit holds your channel. Recovering...");
      }
   }

   /**
    * Only forged weapon use is blocked during a takeover; other items still work.
    */
   @SubscribeEvent
   public static void use(final PlayerInteractEvent.RightClickItem event) {
      if (event.getEntity() instanceof ServerPlayer player && takenOver(player)
            && player.m_21120_(event.getHand()).m_41720_() instanceof ForgedWeaponItem) {
         event.setCanceled(true);
         event.setCancellationResult(InteractionResult.FAIL);
      }
   }

   /**
    * Handled at END phase on the server only. It first advances a pending mind channel, then fires
    * due pulses for each bond, and every 20 ticks moves eye pressure and syncs the eye status.
    */
   @SubscribeEvent
   public static void playerTick(final TickEvent.PlayerTickEvent event) {
      if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
         return;
      }
      final CompoundTag pending = player.getPersistentData().m_128469_(MIND_CHANNEL);
      if (!pending.m_128456_()) {
         // Staying put means a squared distance under 0.04, within 0.2 blocks of the start, in the
         // same dimension and still peaceful.
         final boolean valid = peaceful(player)
               && pending.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())
               && player.m_20182_().m_82557_(new Vec3(pending.m_128459_("X"), pending.m_128459_("Y"), pending.m_128459_("Z"))) < 0.04;
         if (!valid) {
            player.getPersistentData().m_128473_(MIND_CHANNEL);
            tell(player, "Meditation interrupted.");
         } else if (now(player) - pending.m_128454_("Started") >= 100) {
            player.getPersistentData().m_128473_(MIND_CHANNEL);
            if (Initiation.of(player) == null || !Initiation.of(player).isInitiated()
                  || !pending.m_128403_("Bond") || SpiritBonds.getRecord(player, pending.m_128342_("Bond")) == null
                  || !(player.m_7500_()
                  || player.getCapability(WeftCapability.WEFT).map(w -> w.canAfford(8F)).orElse(false))) {
               tell(player, "Entering the inner mind needs 8 Weft.");
            } else if (SpiritMindRooms.visit(player, pending.m_128342_("Bond"))) {
               pay(player, 8F);
               ResonanceNetwork.arrived(player);
            } else {
               tell(player, "The spirit's room is unavailable.");
            }
         }
      }

      if (!player.m_6084_()) {
         return;
      }
      final ResonanceLedger ledger = ResonanceLedger.of(player);
      for (CompoundTag r : SpiritBonds.list(player)) {
         final UUID id = r.m_128342_("BondId");
         final CompoundTag d = ledger.entry(id);
         // The count drops and the next pulse is scheduled before any check, so a pulse with no
         // valid target is still spent. A pulse hits only if the spirit is held in either hand or
         // lives in an eye that is awake or firing a volley, and the target is hostile, within 22
         // blocks and on a clear path.
         if (d.m_128451_("Pulses") > 0 && now(player) >= d.m_128454_("PulseAt")) {
            d.m_128405_("Pulses", d.m_128451_("Pulses") - 1);
            d.m_128356_("PulseAt", now(player) + 3L);
            final Entity target = player.m_284548_().m_8791_(d.m_128342_("PulseTarget"));
            final CompoundTag held = sealed(player, player.m_21205_());
            final CompoundTag offhand = sealed(player, player.m_21206_());
            final boolean active = (held != null && id.equals(held.m_128342_("BondId")))
                  || (offhand != null && id.equals(offhand.m_128342_("BondId")))
                  || ("EYE".equals(d.m_128461_("Residence")) && (d.m_128471_("Awake") || d.m_128471_("ArtVolley")));
            if (active && target instanceof LivingEntity living && hostile(player, living)
                  && player.m_20280_(living) <= 22 * 22) {
               final Vec3 from = player.m_146892_().m_82520_(0, -0.25, 0);
               final Vec3 to = living.m_20191_().m_82399_();
               if (!SpiritCombatArts.clearPath(player, living, from, to)) {
                  ledger.m_77762_();
                  continue;
               }
               WeaponVfx.beam(player.m_284548_(), "forge_staff_arc", from, to);
               SpiritCombatArts.hurt(player, living, d.m_128441_("PulseDamage") ? d.m_128457_("PulseDamage") : 2F);
            }
            ledger.m_77762_();
         }
         // Once per 20 ticks an eye spirit gains 2 pressure while awake and loses 2 otherwise;
         // being in the mind forces it to sleep first. Awake from 0 with no strikes, it reaches
         // the 100 overload after 50 steps.
         if (player.f_19797_ % 20 == 0 && "EYE".equals(d.m_128461_("Residence"))) {
            if (ownMind(player)) {
               d.m_128379_("Awake", false);
            }
            addPressure(player, id, d.m_128471_("Awake") ? 2 : -2);
         }
      }
      if (player.f_19797_ % 20 == 0) {
         syncEye(player);
      }
   }

   /**
    * Clears the pending channel and, for every bond, the Awake flag and queued pulses, so no eye
    * stays awake and no volley runs across a logout, login or death.
    */
   private static void endSession(final ServerPlayer player) {
      player.getPersistentData().m_128473_(MIND_CHANNEL);
      final ResonanceLedger ledger = ResonanceLedger.of(player);
      for (CompoundTag r : SpiritBonds.list(player)) {
         final CompoundTag d = ledger.entry(r.m_128342_("BondId"));
         d.m_128379_("Awake", false);
         d.m_128405_("Pulses", 0);
      }
      ledger.m_77762_();
   }

   @SubscribeEvent
   public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         endSession(player);
      }
   }

   @SubscribeEvent
   public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
      // Clearing on login as well covers sessions that ended without a logout event.
      if (event.getEntity() instanceof ServerPlayer player) {
         endSession(player);
         syncEye(player);
         final CompoundTag visit = player.getPersistentData().m_128469_("InkwrightMindVisit");
         if (ownMind(player) && visit.m_128403_("Bond")) { // re-enter the visited spirit's room when logging in inside the mind
            SpiritMindRooms.visit(player, visit.m_128342_("Bond"));
         }
      }
   }

   @SubscribeEvent
   public static void death(final LivingDeathEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         endSession(player);
      }
   }

   /**
    * With no eye spirit, an empty name is sent and pressure and awake are read from a new, empty
    * tag; the takeover flag is always recomputed.
    */
   private static void syncEye(final ServerPlayer player) {
      final CompoundTag r = eye(player);
      final CompoundTag d = r == null ? new CompoundTag() : ResonanceLedger.of(player).entry(r.m_128342_("BondId"));
      ResonanceNetwork.eyeStatus(player, r == null ? "" : r.m_128461_("Name"), d.m_128451_("Pressure"),
            d.m_128471_("Awake"), takenOver(player));
   }
}
