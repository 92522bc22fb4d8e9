/*
 * Handles the server side of the academy: opening a professor's screen, applying the choices the
 * client sends back, and counting right-clicks on blocks during a lesson. open and choose both
 * require the entity to be a professor, m_20280_ to it to be at most 36.0, and the player to have
 * a quest log. choose applies one action to the player's AcademyRecord, reports the result in chat
 * and then calls open, so the client sees the new state. inspect handles main-hand block clicks:
 * it finds the first school whose campus contains the clicked block, then treats a bed as a dorm
 * claim and a lesson block as an evidence or practical observation.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Server side of the academy: professor screens, choices and lesson observations. */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class AcademyQuests {
    private AcademyQuests() {
    }

    public static void open(ServerPlayer player, CollegeStudentEntity professor) {
        // The same checks run again in choose; a failed check sends nothing, so no screen opens.
        if (!professor.isProfessor() || player.m_20280_(professor) > 36.0) {
            return;
        }
        StudentQuestLog log = StudentQuestLog.of(player);
        if (log == null) {
            return;
        }
        // Pay out any acts already completed before the screen opens.
        if (AcademyRewards.studies(player, professor.role())) {
            AcademyRewards.payActs(player, professor.role(), log.academy());
        }
        AcademyNetwork.open(player, professor, log);
    }

    public static void choose(ServerPlayer player, int entityId, int action, int answer) {
        // The entity id comes from the client, so the entity must resolve to a
        // CollegeStudentEntity that passes the same professor and 36.0 checks as open.
        if (!(player.m_9236_().m_6815_(entityId) instanceof CollegeStudentEntity professor)
                || !professor.isProfessor() || player.m_20280_(professor) > 36.0) {
            return;
        }
        StudentQuestLog log = StudentQuestLog.of(player);
        if (log == null) {
            return;
        }
        StudentRole role = professor.role();
        long dayTime = player.m_9236_().m_46468_() % 24_000L;
        // While closed, no action is applied and the screen is only reopened; a raw time of 30000
        // gives 6000 and passes, while 42000 gives 18000 and is refused.
        if (dayTime >= 18_000L) {
            player.m_5661_(Component.m_237115_("academy.inkwright.closed"), false);
            open(player, professor);
            return;
        }
        AcademyRecord record = log.academy();
        boolean studies = AcademyRewards.studies(player, role);
        // Action codes: 0 enrols, 1 submits an answer, 2 records a decision and 3 graduates; codes
        // 1 to 3 need the school to be studied, and any other value only reopens the screen.
        if (action == 0) {
            if (!studies) {
                player.m_5661_(Component.m_237115_("academy.inkwright.other_school"), false);
            } else if (log.stage(role) != 3) {
                player.m_5661_(Component.m_237115_("academy.inkwright.introduction_first"), false);
            } else if (record.enroll(role, professor.m_20183_(),
                    player.m_9236_().m_46472_().m_135782_().toString(),
                    campusOrigin(player, professor), professor.campusRotation())) {
                player.m_5661_(Component.m_237110_("academy.inkwright.enrolled",
                        Component.m_237115_(role.school().translationKey())), false);
            }
        } else if (action == 3 && studies) {
            AcademyRewards.graduate(player, role, record, answer);
        } else if (action == 2 && studies) {
            // The outcome key includes the answer, so answer 1 reads academy.inkwright.<role
            // id>.decision1.outcome; nothing is said when decide returns false.
            if (record.decide(role, answer)) {
                player.m_5661_(Component.m_237115_("academy.inkwright." + role.id()
                        + ".decision" + answer + ".outcome"), false);
            }
        } else if (action == 1 && studies) {
            // A score of 0 asks for revision, a positive score plays a sound, reports the mark
            // with its grade and pays out acts, and a negative score produces no message.
            int score = record.submit(role, answer);
            if (score == 0) {
                player.m_5661_(Component.m_237115_("academy.inkwright.revise"), false);
            } else if (score > 0) {
                player.m_9236_().m_5594_(null, professor.m_20183_(), SoundEvents.f_11871_,
                        SoundSource.PLAYERS, 0.55F, 1.15F);
                player.m_5661_(Component.m_237110_("academy.inkwright.mark", score, grade(score)), false);
                AcademyRewards.payActs(player, role, record);
                // A value of 6 follows the fifth lesson, so the final average is announced once
                // the last submission scores.
                if (record.act(role) == 6) {
                    player.m_5661_(Component.m_237110_("academy.inkwright.graduated",
                            record.finalAverage(role), grade(record.finalAverage(role))), false);
                }
            }
        }
        // The screen is reopened after every accepted choice; open repeats its checks and pays out
        // acts again before sending.
        open(player, professor);
    }

    /**
     * The campus origin recorded on enrolment: the professor's own if set,
     * otherwise the school's seat origin when the player is in the school's
     * dimension.
     */
    @Nullable
    static BlockPos campusOrigin(ServerPlayer player, CollegeStudentEntity professor) {
        if (professor.campusOrigin() != null) {
            return professor.campusOrigin();
        }
        // The dimension string is built with the same expression used for the dimension arguments
        // in choose and inspect.
        if (CampusTravel.isRoleDimension(professor.role(), player.m_9236_().m_46472_().m_135782_().toString())) {
            return CampusArrival.seatOrigin(player.m_284548_(), professor.role());
        }
        return null;
    }

    /**
     * Thresholds are inclusive: 90 gives "A", 82 gives "B", 60 gives "C" and 59 gives "revise".
     */
    public static String grade(int score) {
        return score >= 90 ? "A" : score >= 75 ? "B" : score >= 60 ? "C" : "revise";
    }

    @SubscribeEvent
    public static void inspect(PlayerInteractEvent.RightClickBlock event) {
        // Only server players and main-hand clicks are handled, so the second-hand event for the
        // same click does nothing.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // On an enrolled campus a bed is a dorm claim; other blocks may count
        // as lesson observations.
        StudentQuestLog log = StudentQuestLog.of(player);
        if (log == null) {
            return;
        }
        AcademyRecord candidate = log.academy();
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        StudentRole enrolled = null;
        // Roles are tried in declaration order and the first school whose campus holds the block
        // wins.
        for (StudentRole role : StudentRole.values()) {
            if (AcademyRewards.studies(player, role)
                    && candidate.atCampus(role, event.getPos(), dimension)) {
                enrolled = role;
                break;
            }
        }
        if (enrolled == null) {
            return;
        }
        // Beds are handled first and always return, so a bed never counts as a lesson observation;
        // the message appears only when claimDorm returns true.
        if (event.getLevel().m_8055_(event.getPos()).m_60734_() instanceof BedBlock) {
            if (candidate.claimDorm(enrolled, event.getPos())) {
                player.m_5661_(Component.m_237110_("academy.inkwright.dorm_claimed",
                        Component.m_237115_(enrolled.school().translationKey())), true);
            }
            return;
        }
        // Evidence and practical blocks count only inside the current act's
        // lesson room.
        int act = candidate.act(enrolled);
        // Act values 1 to 5 name the current lesson at index act - 1; 0 and the finished value 6
        // are ignored, which also keeps the lesson below non-null.
        if (act < 1 || act > AcademyCurriculum.ACTS) {
            return;
        }
        AcademyCurriculum.Act lesson = AcademyCurriculum.act(enrolled, act - 1);
        if (!candidate.atLessonRoom(enrolled, act - 1, event.getPos(),
                player.m_9236_().m_46472_().m_135782_().toString())) {
            return;
        }
        // The evidence and practical checks run independently, and each message appears only when
        // observe returns true for that kind.
        if (event.getLevel().m_8055_(event.getPos()).m_60713_(lesson.evidence())
                && candidate.observe(enrolled, false)) {
            player.m_5661_(Component.m_237115_("academy.inkwright.evidence_logged"), true);
        }
        if (event.getLevel().m_8055_(event.getPos()).m_60713_(lesson.practical())
                && candidate.observe(enrolled, true)) {
            player.m_5661_(Component.m_237115_("academy.inkwright.practical_logged"), true);
        }
    }
}
