package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.school.School;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Signing an enrolment form before a college representative.
 *
 * <p>On success the player joins the representative's school, receives its briefcase and has their
 * initiation state sent to the client.
 */
public final class CollegeCharter {

   /** How close the player must stand to the representative to sign. */
   public static final double REACH = 8.0;

   private CollegeCharter() {}

   /** Where a would-be student stands with the college in front of them. */
   public enum Standing {

      /** Not sworn to any school yet. */
      UNSWORN,

      /** Already of this college. */
      SWORN_HERE,

      /** Sworn to another school. */
      SWORN_ELSEWHERE
   }

   /** How the signing went, with the translation key told to the player. */
   public enum Outcome {

      /** Enrolled. The briefcase is in their pack. */
      JOINED("charter.inkwright.joined"),

      /** Already of this college; the briefcase was issued again. */
      REPLACED("charter.inkwright.replaced"),

      /** No living representative with that id, or an unknown role. */
      NO_ENVOY("charter.inkwright.no_envoy"),

      /** The representative is out of reach. */
      TOO_FAR("charter.inkwright.too_far"),

      /** A representative, but of another role. */
      WRONG_ENVOY("charter.inkwright.wrong_envoy"),

      /** The form was not signed. */
      UNSIGNED("charter.inkwright.unsigned"),

      /** Already of this college and still carrying its briefcase. */
      HAS_CASE("charter.inkwright.has_case"),

      /** Sworn to another school. */
      OTHER_SCHOOL("charter.inkwright.other_school"),

      /** The membership capability was absent or refused the join. */
      FAULTED("charter.inkwright.faulted");

      private final String key;

      Outcome(String key) {
         this.key = key;
      }

      public String key() {
         return this.key;
      }
   }

   /** Where the player stands with the college of {@code role}. */
   public static Standing standing(Player player, StudentRole role) {
      // Null from School.of counts as unsworn; any other school is compared by identity with the
      // role's school.
      School sworn = School.of(player);
      return sworn == null
             ? Standing.UNSWORN
             : sworn == role.school() ? Standing.SWORN_HERE : Standing.SWORN_ELSEWHERE;
   }

   /**
    * Admits a player to the college of the representative they are standing before.
    *
    * <p>The role index sent by the client is checked against the entity before anything changes.
    */
   public static Outcome sign(ServerPlayer player, int entityId, int roleIndex, Signature signature) {
      // Both ids come from the client, so an unknown role index, or an id that is not a living
      // representative in the player's own level, ends with NO_ENVOY before anything changes.
      StudentRole role = StudentRole.byIndex(roleIndex);
      Entity found = player.m_9236_().m_6815_(entityId);
      if (role == null
          || !(found instanceof CollegeStudentEntity envoy)
          || !envoy.m_6084_()
          || !envoy.isRepresentative()) {
         return tell(player, Outcome.NO_ENVOY);
      }
      // Squared distances are compared, so a REACH of 8 allows at most 64; a player exactly 8
      // blocks away may still sign.
      if (player.m_20280_(envoy) > REACH * REACH) {
         return tell(player, Outcome.TOO_FAR);
      }
      // The client's role must match the representative's own, so the index alone can't choose the
      // school.
      if (envoy.role() != role) {
         return tell(player, Outcome.WRONG_ENVOY);
      }
      if (!signature.signed()) {
         return tell(player, Outcome.UNSIGNED);
      }

      // Read the current school before membership changes.
      School sworn = School.of(player);
      Component school = Component.m_237115_(role.school().translationKey());
      // Null when unsworn; it is read only in the other-school branch, where it names the current
      // school.
      Component of = sworn == null ? null : Component.m_237115_(sworn.translationKey());

      if (sworn != null && sworn != role.school()) {
         // This message takes two arguments, the current school and then this college, so tell()
         // can't send it.
         player.m_5661_(Component.m_237110_(Outcome.OTHER_SCHOOL.key(), of, school), false);
         return Outcome.OTHER_SCHOOL;
      }
      // Already of this college: membership is left alone, and a case is issued only when none is
      // carried.
      if (sworn == role.school()) {
         if (carries(player, role)) {
            return tell(player, Outcome.HAS_CASE);
         }
         give(player, CampusBriefcaseItem.issue(role, player, signature));
         player.m_5661_(Component.m_237110_(Outcome.REPLACED.key(), school), false);
         return Outcome.REPLACED;
      }

      School.Membership membership = player.getCapability(School.MEMBERSHIP).orElse(null);
      // A missing capability and a refused join both end here, before any briefcase is given.
      if (membership == null || !membership.join(role.school())) {
         return tell(player, Outcome.FAULTED);
      }
      give(player, CampusBriefcaseItem.issue(role, player, signature));
      // Membership changed, so tell the client its initiation state.
      InkwrightNetwork.syncInitiation(player, Initiation.isInitiated(player));
      player.m_5661_(Component.m_237110_(Outcome.JOINED.key(), school), false);

      // Played only on a first join, at the representative's position.
      player.m_284548_().m_5594_(
            null, envoy.m_20183_(), SoundEvents.f_11736_, SoundSource.NEUTRAL, 0.7F, 1.15F);
      return Outcome.JOINED;
   }

   /** Whether the pack already holds a case from this college. */
   public static boolean carries(Player player, StudentRole role) {
      // Matches by item alone, so any case of this college counts, whoever it was issued to.
      Item item = CampusAccessContent.briefcase(role);
      for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
         if (player.m_150109_().m_8020_(slot).m_150930_(item)) {
            return true;
         }
      }
      return false;
   }

   /** Drops rather than refuses when the pack is full. */
   private static void give(Player player, ItemStack stack) {
      // Only a stack the inventory would not take is dropped at the player.
      if (!player.m_150109_().m_36054_(stack)) {
         player.m_36176_(stack, false);
      }
   }

   /**
    * For outcomes whose message takes no arguments.
    */
   private static Outcome tell(ServerPlayer player, Outcome outcome) {
      player.m_5661_(Component.m_237115_(outcome.key()), false);
      return outcome;
   }
}
