/*
 * Builds the inkwright student command tree whenever the server registers commands. Three player
 * views (transcript, schedule, journal) read the caller's StudentQuestLog and its AcademyRecord
 * and print translated chat lines. Each view returns 0 without output when the player has no quest
 * log, and 1 after printing. Two spawn subcommands (professor, summon) need permission level 2 and
 * place a professor or a student two blocks ahead of the caller through StudentCampus. Their
 * school argument is matched against the StudentRole ids and suggested from them.
 */
package dev.evrevik.inkwright.common.student;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Administrative and inspection commands for the college students. */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class StudentCommands {

    private StudentCommands() {
    }

    /**
     * Subscribed on the Forge game bus, so the whole tree is rebuilt each time commands are
     * registered, including on reloads.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("inkwright")
                .then(Commands.m_82127_("student")
                        .then(Commands.m_82127_("transcript")
                                .executes(context -> {
                                    // The caller must be a player. From the console or a command
                                    // block this call throws, and Brigadier reports that as a
                                    // command failure.
                                    ServerPlayer player = context.getSource().m_81375_();
                                    StudentQuestLog log = StudentQuestLog.of(player);
                                    if (log == null) {
                                        return 0;
                                    }
                                    // The heading is sent even when no school has started, so a
                                    // new player sees only this line.
                                    player.m_5661_(Component.m_237115_(
                                            "academy.inkwright.transcript_heading"), false);
                                    for (StudentRole role : StudentRole.values()) {
                                        AcademyRecord academy = log.academy();
                                        int act = academy.act(role);
                                        // Act 0 means the role's course has not begun, so the
                                        // whole school is left out of the transcript.
                                        if (act == 0) {
                                            continue;
                                        }
                                        player.m_5661_(Component.m_237110_(
                                                "academy.inkwright.transcript_school",
                                                Component.m_237113_(role.professorName()),
                                                Component.m_237115_(role.school().translationKey())), false);
                                        // each school's curriculum has five acts
                                        for (int index = 0; index < 5; index++) {
                                            // A negative mark means the act is ungraded and prints
                                            // as "--". Otherwise the mark is shown with
                                            // AcademyQuests.grade(mark) in brackets, for example
                                            // "82 (" + grade + ")".
                                            int mark = academy.mark(role, index);
                                            var curriculum = AcademyCurriculum.act(role, index);
                                            player.m_5661_(Component.m_237110_(
                                                    "academy.inkwright.transcript_entry",
                                                    Component.m_237115_(curriculum.text(role, "title")),
                                                    mark < 0 ? "--" : mark + " (" + AcademyQuests.grade(mark) + ")"),
                                                    false);
                                        }
                                        // The outcome key is built from the role id and the
                                        // decision number. For example, ashfall with decision 1
                                        // gives "academy.inkwright.ashfall.decision1.outcome". A
                                        // negative decision means none has been made, and the line
                                        // is skipped.
                                        if (academy.decision(role) >= 0) {
                                            player.m_5661_(Component.m_237115_("academy.inkwright."
                                                    + role.id() + ".decision" + academy.decision(role) + ".outcome"),
                                                    false);
                                        }
                                    }
                                    return 1;
                                }))
                        .then(Commands.m_82127_("schedule")
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().m_81375_();
                                    StudentQuestLog log = StudentQuestLog.of(player);
                                    if (log == null) {
                                        return 0;
                                    }
                                    // Day time is folded into one 24000-tick day and cut into
                                    // quarters. For example, 30500 % 24000 = 6500, which falls in
                                    // the afternoon (6000–11999). 18000 and above is night.
                                    long day = player.m_9236_().m_46468_() % 24000L;
                                    String period = day < 6000L ? "morning"
                                            : day < 12000L ? "afternoon" : day < 18000L ? "evening" : "night";
                                    player.m_5661_(Component.m_237115_(
                                            "academy.inkwright.schedule." + period), false);
                                    for (StudentRole role : StudentRole.values()) {
                                        int next = log.academy().act(role);
                                        // The act value is 1-based, so act 3 shows curriculum
                                        // index 2. Values outside 1..5, such as 0 for a course not
                                        // yet started, print no next class.
                                        if (next >= 1 && next <= 5) {
                                            var act = AcademyCurriculum.act(role, next - 1);
                                            player.m_5661_(Component.m_237110_(
                                                    "academy.inkwright.next_class",
                                                    Component.m_237115_(act.text(role, "title")), act.room()), false);
                                        }
                                    }
                                    return 1;
                                }))
                        .then(Commands.m_82127_("journal")
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().m_81375_();
                                    StudentQuestLog log = StudentQuestLog.of(player);
                                    if (log == null) {
                                        return 0;
                                    }
                                    player.m_5661_(Component.m_237115_("student.inkwright.journal.heading"), false);
                                    for (StudentRole role : StudentRole.values()) {
                                        // The status key ends in the raw stage number. For
                                        // example, a role at OBSERVED (2) shows
                                        // "student.inkwright.status.2". Unlike the transcript,
                                        // every role is listed, including unheard ones.
                                        player.m_5661_(Component.m_237110_("student.inkwright.journal.entry",
                                                Component.m_237113_(role.studentName()),
                                                Component.m_237115_("student.inkwright.status."
                                                        + log.stage(role))), false);
                                    }
                                    return 1;
                                }))
                        .then(Commands.m_82127_("professor")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("school", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider
                                                .m_82981_(Arrays.stream(StudentRole.values()).map(StudentRole::id), builder))
                                        .executes(context -> {
                                            // An unknown id returns 0 with no message, while
                                            // summon below reports a failure for the same case.
                                            StudentRole role = StudentRole.byId(StringArgumentType.getString(context, "school"));
                                            if (role == null) {
                                                return 0;
                                            }
                                            ServerPlayer player = context.getSource().m_81375_();
                                            // The offset is the look vector with its vertical part
                                            // dropped and doubled, at the caller's height. Looking
                                            // straight up or down therefore puts the spawn almost
                                            // at the caller's feet.
                                            Vec3 position = player.m_20182_().m_82549_(player.m_20154_().m_82542_(2.0D, 0.0D, 2.0D));
                                            StudentCampus.spawnProfessor(player.m_284548_(), role,
                                                    position.f_82479_, position.f_82480_, position.f_82481_);
                                            // The success text is just the professor's name. The
                                            // true flag also logs it to operators.
                                            context.getSource().m_288197_(
                                                    () -> Component.m_237113_(role.professorName()), true);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("summon")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("school", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider
                                                .m_82981_(Arrays.stream(StudentRole.values()).map(StudentRole::id), builder))
                                        .executes(context -> {
                                            StudentRole role = StudentRole.byId(StringArgumentType.getString(context, "school"));
                                            if (role == null) {
                                                // Reached only when the typed word matches no role
                                                // id, since suggestions are hints and any word is
                                                // accepted.
                                                context.getSource().m_81352_(
                                                        Component.m_237115_("student.inkwright.command.unknown"));
                                                return 0;
                                            }
                                            ServerPlayer player = context.getSource().m_81375_();
                                            Vec3 position = player.m_20182_().m_82549_(player.m_20154_().m_82542_(2.0D, 0.0D, 2.0D));
                                            // Uses the same placement rule as the professor
                                            // command, but StudentCampus.spawn creates the student
                                            // for the role.
                                            StudentCampus.spawn(player.m_284548_(), role,
                                                    position.f_82479_, position.f_82480_, position.f_82481_);
                                            context.getSource().m_288197_(() -> Component
                                                    .m_237110_("student.inkwright.command.summoned",
                                                            Component.m_237113_(role.studentName())), true);
                                            return 1;
                                        })))));
    }
}
