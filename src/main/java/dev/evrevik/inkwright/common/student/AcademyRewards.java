package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.route.FigurePick;
import dev.evrevik.inkwright.common.spell.route.FigureSources;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * What the College teaches: one figure per passed act, a choice of
 * graduation figures, and the Letter of Introduction that enrols a player as
 * a guest of another college.
 */
public final class AcademyRewards {
    /** The figure each act of a discipline teaches, in act order. */
    private static final Map<StudentRole, List<String>> LESSONS = new EnumMap<>(Map.of(
            StudentRole.ASHFALL, List.of("reforging", "raising", "deep_delving",
                    "great_ward", "calling_down"),
            StudentRole.VERDANT, List.of("great_waking", "mending_of_the_land",
                    "winter", "answer_of_the_ground", "named_day"),
            StudentRole.QUIET, List.of("ossuary", "court", "homecoming",
                    "anchoring", "great_binding"),
            StudentRole.NINEFOLD, List.of("long_reading", "reckoning_of_ground",
                    "second_sun", "long_night", "settling")));

    /** The graduation figures of each discipline, in offer order. */
    private static final Map<StudentRole, List<String>> SHARES = new EnumMap<>(Map.of(
            StudentRole.ASHFALL, List.of("standing_mountain", "great_levelling",
                    "marching_wall", "rain_of_iron"),
            StudentRole.VERDANT, List.of("roots_of_the_hill", "hand_of_the_well",
                    "wandering_waste"),
            StudentRole.QUIET, List.of("second_hand", "last_word", "silence"),
            StudentRole.NINEFOLD, List.of("unwriting", "great_unpicking", "the_fall")));

    private AcademyRewards() {}

    /** The figure act n of a discipline teaches ({@code act} 1 through 5). */
    public static ResourceLocation lesson(StudentRole role, int act) {
        // act runs 1 to 5 and maps to list index act - 1. Other values throw from List.get.
        return FigurePick.idOf(LESSONS.get(role).get(act - 1));
    }

    /** What each act of a discipline teaches, in order. */
    public static List<ResourceLocation> lessons(StudentRole role) {
        return LESSONS.get(role).stream().map(FigurePick::idOf).toList();
    }

    /** The graduation figures of {@code role}'s college, in offer order. */
    public static List<ResourceLocation> share(StudentRole role) {
        return SHARES.get(role).stream().map(FigurePick::idOf).toList();
    }

    public static boolean studies(Player player, StudentRole role) {
        return CanonDesks.studies(player, role);
    }

    /**
     * Teaches every passed act that {@link FigureSources} has not yet
     * rewarded. Returns how many figures were taught.
     */
    public static int payActs(ServerPlayer player, StudentRole role, AcademyRecord record) {
        FigureSources sources = FigureSources.of(player);
        if (sources == null) {
            return 0;
        }
        int taught = 0;
        // The bound is the number of passed acts, capped at 5. Not enrolled (act 0) runs no
        // iterations; graduated (act 6) covers acts 1 to 5.
        for (int act = 1; act <= Math.min(record.act(role) - 1, 5); act++) {
            // Only acts for which rewardAct returns true are taught. Only figures found by
            // ModSpells are counted.
            if (sources.rewardAct(role.school(), act)) {
                Spell figure = ModSpells.byId(lesson(role, act));
                if (figure != null) {
                    KnownSpells.teach(player, figure);
                    player.m_5661_(Component.m_237110_("academy.inkwright.reward.act",
                            act, Component.m_237115_(figure.translationKey())
                                    .m_130940_(ChatFormatting.GOLD)), false);
                    taught++;
                }
            }
        }
        return taught;
    }

    /**
     * The graduation offer for {@code role}: every graduation figure the
     * player does not already know. Empty before graduation or once the
     * graduation reward has been taken.
     */
    public static List<ResourceLocation> offers(Player player, StudentRole role, AcademyRecord record) {
        FigureSources sources = FigureSources.of(player);
        // 6 is GRADUATED. This gate must match the one in graduate, or offers could disagree with
        // what graduate accepts.
        if (sources == null || record.act(role) != 6
                || sources.graduated(role.school())) {
            return List.of();
        }
        List<ResourceLocation> offers = new ArrayList<>();
        for (ResourceLocation id : share(role)) {
            Spell spell = ModSpells.byId(id);
            // Known figures are dropped, so the list and its indexes can shrink between calls as
            // the player learns figures.
            if (spell != null && !FigurePick.knows(player, spell)) {
                offers.add(id);
            }
        }
        return offers;
    }

    /**
     * Grants the {@code index}-th offered figure and hands over the Letter of
     * Introduction (see {@link #present}). Grants nothing before graduation or
     * once the graduation reward has been taken.
     */
    public static boolean graduate(ServerPlayer player, StudentRole role, AcademyRecord record, int index) {
        FigureSources sources = FigureSources.of(player);
        if (sources == null || record.act(role) != 6
                || sources.graduated(role.school())) {
            return false;
        }
        // Recomputed here, so index refers to the list at grant time, not to one shown earlier.
        List<ResourceLocation> offers = offers(player, role, record);
        // Nothing left to offer: graduation is still booked, with no figure.
        ResourceLocation pick = offers.isEmpty() ? FigurePick.idOf("none")
                : offers.get(Math.max(0, Math.min(index, offers.size() - 1)));
        // Claimed before granting, so a refused claim grants nothing.
        if (!sources.takeGraduation(role.school(), pick)) {
            return false;
        }
        // The "none" id, or any id without a spell, teaches nothing, but the letter is still
        // handed over below.
        Spell spell = ModSpells.byId(pick);
        if (spell != null) {
            KnownSpells.teach(player, spell);
            player.m_5661_(Component.m_237110_("academy.inkwright.reward.graduation",
                    Component.m_237115_(spell.translationKey())
                            .m_130940_(ChatFormatting.GOLD)), false);
        }
        ItemStack letter = LetterOfIntroductionItem.from(role);
        // If the inventory does not take the letter, it falls back to dropping it for the player.
        if (!player.m_150109_().m_36054_(letter)) {
            player.m_36176_(letter, false);
        }
        player.m_5661_(Component.m_237115_("academy.inkwright.reward.letter"), false);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12496_,
                SoundSource.PLAYERS, 0.6F, 1.0F);
        return true;
    }

    /** How a presented Letter of Introduction was taken. */
    public enum Guest { ENROLLED, OWN_SCHOOL, ALREADY, NO_LETTER }

    /**
     * Handles a player presenting a held item to a college student: a Letter
     * of Introduction enrols the player as a guest of the student's school,
     * is consumed (outside creative) and gives a campus briefcase.
     *
     * <p>Returns what became of it, so the entity can respond.</p>
     */
    public static Guest present(ServerPlayer player, CollegeStudentEntity envoy, ItemStack held) {
        // A held item that is not a letter changes nothing and sends no message.
        if (!(held.m_41720_() instanceof LetterOfIntroductionItem)) {
            return Guest.NO_LETTER;
        }
        StudentRole role = envoy.role();
        Component school = Component.m_237115_(role.school().translationKey());
        FigureSources sources = FigureSources.of(player);
        if (sources == null) {
            return Guest.NO_LETTER;
        }
        // Checked before enrolGuest, so showing a letter to your own college books nothing and
        // keeps the letter.
        if (School.of(player) == role.school()) {
            player.m_5661_(Component.m_237110_("academy.inkwright.letter.own", school), false);
            return Guest.OWN_SCHOOL;
        }
        if (!sources.enrolGuest(role.school())) {
            player.m_5661_(Component.m_237110_("academy.inkwright.letter.already", school), false);
            return Guest.ALREADY;
        }
        // The letter is consumed only after enrolGuest has accepted the player.
        if (!player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
        // The briefcase is bound to the presenting player's UUID and profile name, with an empty
        // signature.
        ItemStack guestCase = CampusBriefcaseItem
                .stack(role, player.m_20148_(), player.m_36316_().getName(), Signature.EMPTY);
        // Same fallback as the letter: if the inventory refuses the briefcase, it is dropped for
        // the player.
        if (!player.m_150109_().m_36054_(guestCase)) {
            player.m_36176_(guestCase, false);
        }
        player.m_5661_(Component.m_237110_("academy.inkwright.letter.enrolled", school), false);
        player.m_9236_().m_5594_(null, envoy.m_20183_(), SoundEvents.f_11713_,
                SoundSource.NEUTRAL, 0.8F, 1.0F);
        return Guest.ENROLLED;
    }
}
