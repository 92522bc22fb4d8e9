/*
 * Shows a professor's tabbed folio built from one fixed snapshot of a student's progress, passed
 * to a static open method that checks the role, the five-entry mark array and the act range 0 to 6
 * before building the screen. content() turns the snapshot into paragraphs for the selected tab.
 * actions() turns it into reply buttons, each submitting an AcademyNetwork.choose call whose
 * second argument is a kind code: 0 to enroll, 1 for a lesson answer, 2 for the final decision and
 * 3 for a graduation pick. Every field is final, so a changed snapshot needs a new screen.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.quest.ClientQuestMarks;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.student.AcademyCurriculum;
import dev.evrevik.inkwright.common.student.AcademyNetwork;
import dev.evrevik.inkwright.common.student.QuestMarks;
import dev.evrevik.inkwright.common.student.StudentRole;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The professor's office, a tabbed folio:
 *  - CURRENT LESSON  the act's assignment, both observations, where to go next, and the
 *                    enroll/answer/decision/graduation buttons;
 *  - COURSE RECORD   the recorded mark for each act;
 *  - OFFICE HOURS    the professor's schedule. From time 18000 on the office is closed and no
 *                    buttons are offered.
 */
public final class AcademyScreen extends NpcFolioScreen {

    private final int entityId;
    /**
     * 0 before enrolment, 1 to 5 for the lessons and 6 after the last one; open rejects anything
     * outside 0 to 6.
     */
    private final int act;
    /**
     * Bit mask of the two observations: bit 1 is the evidence step and bit 2 the practical step,
     * so 3 means both are done.
     */
    private final int observations;
    /**
     * Negative while no final decision is recorded; otherwise the decision index used to build the
     * outcome key.
     */
    private final int decision;
    /**
     * One entry per lesson, where index 0 is act 1, and a negative value means not yet assessed;
     * cloned so later writes to the caller's array do not reach the screen.
     */
    private final int[] marks;
    private final boolean member;
    private final boolean introduced;
    /**
     * Compared against 6000, 12000 and 18000 to pick a schedule phase; from 18000 on, the office
     * is treated as closed.
     */
    private final long time;
    private final boolean graduating;
    /**
     * Spells offered at graduation; a spell's index in this list is the slot sent when it is
     * picked.
     */
    private final List<ResourceLocation> offers;

    private AcademyScreen(int entityId, StudentRole role, int act, int observations,
                          int decision, int[] marks, boolean member, boolean introduced, long time,
                          boolean graduating, List<ResourceLocation> offers) {
        super(Component.m_237113_(role.professorName()), role, role.professorSkin(), entityId);
        this.entityId = entityId;
        this.act = act;
        this.observations = observations;
        this.decision = decision;
        this.marks = marks.clone();
        this.member = member;
        this.introduced = introduced;
        this.time = time;
        this.graduating = graduating;
        // List.copyOf makes an unmodifiable copy and throws if any element is null.
        this.offers = List.copyOf(offers);
    }

    /**
     * Opens nothing when the role index is unknown, when the marks array does not have exactly
     * five entries, or when act is outside 0 to 6.
     */
    public static void open(int entityId, int roleId, int act, int observations,
                            int decision, int[] marks, boolean member, boolean introduced,
                            long time, boolean graduating, List<ResourceLocation> offers) {
        StudentRole role = StudentRole.byIndex(roleId);
        if (role == null || marks.length != 5 || act < 0 || act > 6) {
            return;
        }
        Minecraft.m_91087_().m_91152_(new AcademyScreen(entityId, role, act, observations,
                decision, marks, member, introduced, time, graduating, offers));
    }

    // Opens the screen with no graduation pending and no offers.
    public static void open(int entityId, int roleId, int act, int observations, int decision,
                            int[] marks, boolean member, boolean introduced, long time) {
        open(entityId, roleId, act, observations, decision, marks, member, introduced, time,
                false, List.of());
    }

    /** The display form of a spell: its translated name, or the id's path if the spell is unknown. */
    private static Component figure(ResourceLocation id) {
        Spell spell = ModSpells.byId(id);
        return spell == null
                ? Component.m_237113_(id.m_135815_())
                : Component.m_237115_(spell.translationKey());
    }

    @Override
    protected String[] tabs() {
        return new String[]{"Current lesson", "Course record", "Office hours"};
    }

    @Override
    protected List<Paragraph> content() {
        List<Paragraph> out = new ArrayList<>();
        if (tab == 1) {
            out.add(heading("Your course record"));
            // Curriculum entries are zero-based, so row i shows the title and mark of act i + 1.
            for (int i = 0; i < marks.length; i++) {
                out.add(text(tr(AcademyCurriculum.act(role, i).text(role, "title"))));
                out.add(note(marks[i] < 0 ? "Not yet assessed" : "Recorded mark: " + marks[i]));
            }
            return out;
        }
        if (tab == 2) {
            out.add(heading("The professor's hours"));
            // The phase comes from the time value: 13500 is at least 12000 but under 18000, so the
            // evening schedule key is used.
            String phase = time < 6000 ? "morning" : time < 12000 ? "afternoon"
                    : time < 18000 ? "evening" : "night";
            out.add(text(tr("academy.inkwright.schedule." + phase)));
            out.add(note(time >= 18000L
                    ? "The professor is resting. Return during the day to enroll, present your work or make a final decision."
                    : "The professor is receiving students. Complete both observations before presenting your answer."));
            out.add(heading("Before you enroll"));
            out.add(note("Join this college and finish its classmate's introductory lesson first."));
            return out;
        }
        // Acts 0 and 6 have no lesson number, so they get the generic heading.
        out.add(heading(act >= 1 && act <= 5
                ? "Act " + act + " of 5" : "An audience with your professor"));
        // The checks run in order: a non-member sees the visitor text and an un-introduced member
        // sees the introduction text, whatever the act.
        if (!member) {
            out.add(text(tr("academy.inkwright.visitor")));
        } else if (!introduced) {
            out.add(text(tr("academy.inkwright.introduction_first")));
        } else if (act == 0) {
            out.add(text(tr("academy.inkwright." + role.id() + ".premise")));
        } else if (act == 6) {
            if (graduating) {
                out.add(heading("Graduation"));
                out.add(text(tr(offers.isEmpty()
                        ? "academy.inkwright.graduation.letter_only"
                        : "academy.inkwright.graduation.pick")));
                for (ResourceLocation id : offers) {
                    out.add(note("  " + figure(id).getString()));
                }
            }
            // With no recorded decision, the role's ending prompt is shown; once decided, decision
            // 1 gives the key ending in decision1.outcome.
            out.add(text(tr(decision < 0
                    ? "academy.inkwright." + role.id() + ".ending"
                    : "academy.inkwright." + role.id() + ".decision" + decision + ".outcome")));
        } else {
            // Acts 1 to 5 map to curriculum entries 0 to 4.
            AcademyCurriculum.Act current = AcademyCurriculum.act(role, act - 1);
            out.add(text(tr(current.text(role, "title"))));
            out.add(text(tr(current.text(role, "brief"))));

            out.add(heading("Fieldwork"));
            out.add(text(Component.m_237110_("academy.inkwright.location", current.room())));
            QuestMarks.Mark marked = ClientQuestMarks.main();
            // The hint appears only while an observation is outstanding and the main mark's key
            // begins with act:<role id>:<act>:, so marks for another role or act are not shown
            // here.
            if (marked != null && observations != 3 && marked.key().startsWith(
                    "act:" + role.id() + ":" + act + ":")) {
                out.add(note(Component.m_237110_("questmark.inkwright.folio",
                        ClientQuestMarks.whereFrom(marked)).getString()));
            }
            // Each line tests its own bit; observations 2 shows the evidence step as to do and the
            // practical step as done.
            out.add(text(Component.m_237113_((observations & 1) != 0 ? "[Done] " : "[To do] ")
                    .m_7220_(tr(current.text(role, "evidence")))));
            out.add(text(Component.m_237113_((observations & 2) != 0 ? "[Done] " : "[To do] ")
                    .m_7220_(tr(current.text(role, "practical")))));

            // Only when both bits are set does the lesson question replace the inspection hint.
            out.add(heading(observations == 3 ? "Present your findings" : "What to do next"));
            out.add(text(tr(observations == 3 ? current.text(role, "question")
                    : "academy.inkwright.inspect_hint")));
        }
        // On the lesson tab the closed notice is added after the lesson text, so the text stays
        // readable at night.
        if (time >= 18000L) {
            out.add(note("Office closed for the night. Your progress is saved; return during the day."));
        }
        return out;
    }

    @Override
    protected List<Reply> actions() {
        // No buttons appear off the lesson tab, for visitors, for un-introduced members, or from
        // time 18000 on.
        if (tab != 0 || !member || !introduced || time >= 18000L) {
            return List.of();
        }
        if (act == 0) {
            return List.of(new Reply(tr("academy.inkwright.enroll_button"),
                    () -> submit(() -> AcademyNetwork.choose(entityId, 0, 0))));
        }
        // At act 6 a pending graduation comes before the decision buttons: with no offers a single
        // letter button sends slot 0, otherwise there is one button per offered spell, sending its
        // list index.
        if (act == 6 && graduating) {
            if (offers.isEmpty()) {
                return List.of(new Reply(tr("academy.inkwright.graduation.letter_button"),
                        () -> submit(() -> AcademyNetwork.choose(entityId, 3, 0)), true));
            }
            List<Reply> picks = new ArrayList<>();
            for (int i = 0; i < offers.size(); i++) {
                // The loop index is copied into an effectively final local so the lambda can
                // capture it.
                int slot = i;
                picks.add(new Reply(figure(offers.get(i)),
                        () -> submit(() -> AcademyNetwork.choose(entityId, 3, slot)), true));
            }
            return picks;
        }
        // A lesson answer needs both observations, and the final decision is offered only while
        // none is recorded; any other state, such as act 3 with observations 1, gets no buttons.
        boolean test = act >= 1 && act <= 5 && observations == 3;
        boolean ending = act == 6 && decision < 0;
        if (!test && !ending) {
            return List.of();
        }
        List<Reply> out = new ArrayList<>();
        // There are exactly two choices, the act's answer0/answer1 texts or the role's
        // decision0/decision1 buttons; the clicked index is sent as the answer with kind 1 or 2.
        for (int i = 0; i < 2; i++) {
            int answer = i;
            String key = test
                    ? AcademyCurriculum.act(role, act - 1).text(role, "answer" + i)
                    : "academy.inkwright." + role.id() + ".decision" + i + ".button";
            out.add(new Reply(tr(key), () -> submit(() -> AcademyNetwork.choose(entityId,
                    test ? 1 : 2, answer)),
                    ending));
        }
        return out;
    }
}
