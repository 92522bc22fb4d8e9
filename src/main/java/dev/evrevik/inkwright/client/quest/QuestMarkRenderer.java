package dev.evrevik.inkwright.client.quest;

import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.student.QuestMarks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws every shown mark (see {@link ClientQuestMarks}) through {@link EffekMarks#shaped}: far off as a seal
 * that grows with distance, and close by as a glyph at the mark itself.
 *
 * <p>The view and projection matrices and the camera position are captured each frame so that
 * {@link #project} can map world points onto the screen.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class QuestMarkRenderer {

    /** Inside this distance of the mark the glyph takes over from the far seal. */
    public static final double NEAR = 18.0;
    /** Past this the glyph lets go again; the hysteresis stops it flickering at the edge. */
    public static final double NEAR_OUT = 22.0;
    /** Beyond this distance the far seal is pulled in along the line of sight and stops growing. */
    public static final double FAR = 128.0;

    public static final String FAR_ID = "quest_mark";
    public static final String NEAR_ID = "quest_mark_near";

    /** Marks currently drawn as a glyph, by key, so the threshold can carry hysteresis. */
    private static final Set<String> NEAR_NOW = new HashSet<>();

    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static Vec3 camera = Vec3.f_82478_;
    private static boolean captured;

    /** The last thing we told the renderer to draw, for the live check. */
    public static String last = "none";

    private QuestMarkRenderer() {
    }

    /** Captures the view, projection and camera after translucent blocks, then draws every shown mark. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Copied by value so later changes to the pose stack do not affect projection.
        VIEW.set(event.getPoseStack().m_85850_().m_252922_());
        PROJ.set(event.getProjectionMatrix());
        camera = event.getCamera().m_90583_();
        captured = true;

        List<QuestMarks.Mark> shown = ClientQuestMarks.shown();
        // With nothing shown every key is dropped, so a mark that comes back starts from the plain
        // NEAR threshold.
        if (shown.isEmpty()) {
            NEAR_NOW.clear();
            return;
        }
        for (var mark : shown) {
            draw(mark);
        }
    }

    private static void draw(QuestMarks.Mark mark) {
        Vec3 foot = ClientQuestMarks.foot(mark);
        if (foot == null) return;

        int ink = ClientQuestMarks.ink(mark);
        double dist = camera.m_82554_(foot);
        // Entering the glyph needs a distance under NEAR, but a mark already drawn as a glyph
        // keeps it until NEAR_OUT. A mark at 20 blocks stays in whichever state it had last frame.
        boolean near = dist < (NEAR_NOW.contains(mark.key()) ? NEAR_OUT : NEAR);

        // NEAR_NOW is updated every frame, so near(mark) and the next frame's threshold both
        // reflect this decision.
        if (near) NEAR_NOW.add(mark.key()); else NEAR_NOW.remove(mark.key());

        if (near) {
            // Up close a route lights a glyph on each of its spots; otherwise one glyph sits at the
            // mark, raised to head height when the mark is a person.
            if (mark.route() == 0 && !mark.spots().isEmpty()) {
                // Each spot gets its own owner key, ending in the spot's index, so the glyphs are
                // tracked separately. This branch needs route() to be 0 and at least one spot.
                for (int i = 0; i < mark.spots().size(); i++) {
                    nearAt(List.of("questmark", mark.key(), i),
                            Vec3.m_82539_(mark.spots().get(i)), ink);
                }
                return;
            }
            nearAt(List.of("questmark", mark.key(), 0),
                    ClientQuestMarks.person(mark) ? foot.m_82520_(0.0, 1.4, 0.0) : foot, ink);
            return;
        }

        // Past FAR the seal is pulled in along the line of sight and drawn at the capped scale.
        Vec3 at = foot;
        double dist2 = dist;
        if (dist > FAR) {
            // The mark is moved along the camera ray to exactly FAR away, so it keeps its place on
            // screen. At 256 blocks the offset is halved, putting the seal 128 blocks out.
            at = camera.m_82549_(foot.m_82546_(camera).m_82490_(FAR / dist));
            dist2 = FAR;
        }
        // With dist2 capped at FAR this gives 12 beyond 120 blocks and dist/10 nearer. At 50
        // blocks the scale is 5.
        float s = (float) scaleAt(dist2);
        boolean ok = EffekMarks.shaped(List.of("questmark", mark.key(), "far"), FAR_ID,
                at, new Vec3(s, 0, 0), new Vec3(0, s, 0), new Vec3(0, 0, s), ink);
        last = "far " + mark.key() + " at " + at + " scale " + s + " played " + ok;
    }

    private static void nearAt(Object owner, Vec3 at, int ink) {
        double dist = camera.m_82554_(at);
        // The glyph shrinks a little when the camera is very close to it.
        float s = dist < 3.0 ? 0.7f : 1.0f;
        boolean ok = EffekMarks.shaped(owner, NEAR_ID, at,
                new Vec3(s, 0, 0), new Vec3(0, s, 0), new Vec3(0, 0, s), ink);
        last = "near " + owner + " at " + at + " played " + ok;
    }

    /** Where the far seal is drawn, so other marks can stand beside it. */
    public static Vec3 farGlyph(Vec3 foot) {
        double dist = camera.m_82554_(foot);
        // This repeats the far placement in draw and must stay in step with it, or marks placed
        // beside the seal drift off it.
        Vec3 at = dist > FAR ? camera.m_82549_(foot.m_82546_(camera).m_82490_(FAR / dist)) : foot;
        // The point is raised by 2.4 times the seal scale. At 50 blocks that is 2.4 × 5 = 12
        // blocks above the mark.
        return at.m_82520_(0.0, 2.4 * scaleAt(Math.min(dist, FAR)), 0.0);
    }

    /** Distance to scale: at least 1.0, growing linearly with distance, capped at 12. */
    public static double scaleAt(double dist) {
        // At 5 blocks this gives 1.0, at 60 blocks 6.0, and at 200 blocks 12.0.
        return Math.max(1.0, Math.min(12.0, dist / 10.0));
    }

    public static boolean near(QuestMarks.Mark mark) {
        return NEAR_NOW.contains(mark.key());
    }

    /** The captured camera position. */
    public static Vec3 camera() {
        return camera;
    }

    /**
     * Transforms a world point by the captured view and projection matrices, relative to the camera.
     *
     * <p>Null before the first level render after joining.
     */
    public static Vector4f project(Vec3 point) {
        // captured is false until the first AFTER_TRANSLUCENT_BLOCKS stage, and again after
        // logging out.
        if (!captured) return null;
        Vector4f eye = new Vector4f(
                (float) (point.f_82479_ - camera.f_82479_), (float) (point.f_82480_ - camera.f_82480_),
                (float) (point.f_82481_ - camera.f_82481_), 1f);
        VIEW.transform(eye);
        // The result is not divided by w; callers get the raw transformed vector.
        PROJ.transform(eye);
        return eye;
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientQuestMarks.clear();
        NEAR_NOW.clear();
        // project returns null again until the next level render captures fresh matrices.
        captured = false;
    }
}
