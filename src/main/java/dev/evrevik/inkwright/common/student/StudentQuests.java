/*
 * Applies the quest rules on the server: opening a student's screen, acting on choices sent back
 * from it, and marking a quest observed when the player right-clicks the role's exercise block.
 * Both screen paths require the player to be within 6 blocks of the student (squared distance 36).
 * Progress follows StudentQuestLog's one-step transitions. Choice 0 starts a quest, a qualifying
 * block click observes it, and choice 1 completes it.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Quest rules for talking to students and observing their exercises. */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class StudentQuests {

    private StudentQuests() {
    }

    public static void open(ServerPlayer player, CollegeStudentEntity student) {
        // 36 is the square of 6 blocks. A farther player silently gets no screen.
        if (player.m_20280_(student) > 36.0D) {
            return;
        }
        StudentQuestLog log = StudentQuestLog.of(player);
        if (log != null) {
            StudentNetwork.open(player, student, log);
        }
    }

    public static void choose(ServerPlayer player, int entityId, int choice) {
        // The id comes from the client, so the entity is looked up in the player's own level and
        // checked for type and range before use.
        Entity entity = player.m_9236_().m_6815_(entityId);
        if (!(entity instanceof CollegeStudentEntity student) || player.m_20280_(student) > 36.0D) {
            return;
        }
        StudentQuestLog log = StudentQuestLog.of(player);
        if (log == null) {
            return;
        }
        StudentRole role = student.role();
        // Any other choice, or a stage the transition does not accept, changes nothing. The screen
        // is still reopened below so the client shows the current state.
        if (choice == 0 && log.begin(role)) {
            player.m_5661_(Component.m_237110_("student.inkwright.quest.started",
                    Component.m_237113_(role.studentName())), false);
        } else if (choice == 1 && log.complete(role)) {
            player.m_5661_(Component.m_237110_("student.inkwright.quest.completed",
                    Component.m_237115_(role.school().translationKey())), false);
            player.m_9236_().m_5594_(null, student.m_20183_(), SoundEvents.f_11871_,
                    SoundSource.PLAYERS, 0.55F, 1.15F);
            // This runs only on the completion that brings all four roles to COMPLETE, because
            // complete succeeds once per role.
            if (log.finishedCount() == StudentRole.values().length) {
                player.m_5661_(Component.m_237115_("student.inkwright.quest.four_voices"), false);
            }
        }
        open(player, student);
    }

    @SubscribeEvent
    public static void observe(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        StudentQuestLog log = StudentQuestLog.of(player);
        if (log == null) {
            return;
        }
        // The search box is the player's hitbox grown by 48 blocks on every side.
        AABB area = player.m_20191_().m_82400_(48.0D);
        for (CollegeStudentEntity student : player.m_9236_().m_45976_(CollegeStudentEntity.class, area)) {
            StudentRole role = student.role();
            // A student counts only if the role is ASSIGNED, the clicked block is that role's
            // exercise block, and the block's centre is within 48 blocks of the student (squared
            // distance 2304).
            if (log.stage(role) != StudentQuestLog.ASSIGNED
                    || !event.getLevel().m_8055_(event.getPos()).m_60713_(role.exerciseBlock())
                    || student.m_20238_(event.getPos().m_252807_()) > 48.0D * 48.0D) {
                continue;
            }
            // A second student of the same role finds the stage already OBSERVED and adds no
            // second notice. The event is not cancelled, so the click still acts normally.
            if (log.observe(role)) {
                player.m_5661_(Component.m_237115_(role.text("observed_notice")), true);
                player.m_9236_().m_5594_(null, event.getPos(), SoundEvents.f_11713_,
                        SoundSource.PLAYERS, 0.7F, 1.0F);
            }
        }
    }
}
