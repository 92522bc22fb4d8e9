/*
 * Dialogue folio for a classmate NPC. open resolves the role index and shows a screen whose text
 * depends on lesson stage (0 to 3), course act and decision. content builds paragraphs for the
 * folio's current tab. actions offers a button that calls StudentNetwork.choose with choice 0 to
 * begin at stage 0 or choice 1 to report at stage 2. At other stages it offers a farewell that
 * closes the screen.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.student.StudentNetwork;
import dev.evrevik.inkwright.common.student.StudentRole;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** A classmate guides the player through a practical lesson. */
public final class StudentScreen extends NpcFolioScreen {
    private final int entityId, stage, completed, courseAct, decision;

    private StudentScreen(int id, StudentRole role, int stage, int completed, int act, int decision) {
        super(Component.m_237113_(role.studentName()), role, role.skin(), id);
        // Stage is clamped to 0..3 so every switch below has a matching case; stage 7, for
        // example, becomes 3 (complete).
        this.entityId=id; this.stage=Math.max(0,Math.min(3,stage)); this.completed=completed; this.courseAct=act; this.decision=decision;
    }
    public static void open(int id, int role, int stage, int completed, int act, int decision) {
        StudentRole r=StudentRole.byIndex(role);
        // An unknown role index yields null, and no screen opens.
        if(r!=null) Minecraft.m_91087_().m_91152_(new StudentScreen(id,r,stage,completed,act,decision));
    }

    @Override protected List<Paragraph> content() {
        List<Paragraph> out=new ArrayList<>();
        if(tab==0) { out.add(heading("A familiar face")); String v=role.text(switch(stage){case 0->"intro";case 1->"assigned";case 2->"observed";default->"complete";});
            // Once the lesson is complete and a course act has begun, term text replaces the
            // greeting. A decision of 0 or more picks term.decisionN; otherwise the act, capped at
            // 6, picks term.actN, so act 9 reads term.act6.
            if(stage==3&&courseAct>=1) v=role.text(decision>=0?"term.decision"+decision:"term.act"+Math.min(courseAct,6)); out.add(text(tr(v))); }
        // This heading and the stage note below are added on every tab, unlike the greeting and
        // the lesson counter.
        out.add(heading(switch(stage){case 0->"An invitation";case 1->"Your next step";case 2->"Ready to report";default->"A lesson remembered";}));
        if(stage==0) out.add(note("Accept the invitation below to begin this classmate's practical lesson."));
        else if(stage==1) out.add(text(tr(role.text("objective"))));
        else if(stage==2) out.add(note("Your observation is recorded. Report it below to complete the lesson."));
        else out.add(note("This introductory lesson is complete. Your professor can guide your next course."));
        // The count shown is clamped to 0..4, but the extra line appears only when exactly 4 are
        // completed.
        if(tab==1){out.add(heading("College acquaintances")); out.add(note(Math.max(0,Math.min(4,completed))+" of 4 introductory lessons completed.")); if(completed==4)out.add(text(tr("student.inkwright.four_voices_short")));}
        return out;
    }
    /**
     * The network call goes through submit; choice 0 begins the lesson and choice 1 reports it.
     */
    @Override protected List<Reply> actions(){return stage==0||stage==2?List.of(new Reply(tr(stage==0?"student.inkwright.action.begin":"student.inkwright.action.report"),()->submit(()->StudentNetwork.choose(entityId,stage==0?0:1)))):List.of(new Reply(Component.m_237113_("Farewell"),this::m_7379_));}
}
