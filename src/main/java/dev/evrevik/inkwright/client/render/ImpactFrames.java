package dev.evrevik.inkwright.client.render;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The impact frames: when a big blow lands within its carry of the eye, the picture steps through
 * the impact's script — a rise, a few held stills in grey, ink or inverse, and a let-go — at
 * {@link Screen#IMPACT_FPS} frames a second of real time, whatever the game's frame rate.
 *
 * <p>Fed once a frame from {@link #update}; {@link ScreenPasses} grades what {@link #current}
 * says, and the hit-stop leaves the camera alone while a still is held.</p>
 *
 * <p>Close blows play whole. A blow while another has just played, or any blow while flashing is
 * reduced, plays soft: graded live, never held, never zoomed.</p>
 */
public final class ImpactFrames {

    /** One frame of a playing impact, as the screen pass grades it. */
    public record Frame(float strength, int seed, boolean soft, Screen.Step step, float fade, int beat,
                        Vec3 at, float[] ink, float subject, float from) {}

    /** How near a body must stand to the blow to be its subject. */
    private static final double SUBJECT_REACH = 1.5;

    /** The impacts already played or passed over, so each plays once. */
    private static final Set<Sfx.Effect> SEEN = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The impact playing, or null. */
    private static Screen.Impact playing;
    private static Sfx.Effect playingFx;
    private static long startNanos;
    private static int play;
    private static float strength;
    private static boolean soft;
    private static float subject;
    private static float[] ink = {1.0F, 1.0F, 1.0F};

    /** When the last whole impact started, in game ticks, and in real time. */
    private static long lastWholeTick = Long.MIN_VALUE / 2;
    private static long lastNanos = Long.MIN_VALUE / 2;

    /** The frame for this render frame, worked out in update. */
    private static Frame current;

    private ImpactFrames() {}

    /** Once a frame, at the start of the render tick: pick up new blows and step the one playing. */
    public static void update(Minecraft mc) {
        if (mc.f_91073_ == null) {
            forget();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Without a camera yet, the blows are measured from the player.
        Vec3 eye = mc.f_91063_ != null ? mc.f_91063_.m_109153_().m_90583_()
                : mc.f_91074_ != null ? mc.f_91074_.m_146892_() : Vec3.f_82478_;
        long nanos = System.nanoTime();
        Set<Sfx.Effect> stored = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ClientEffects.Live live : ClientEffects.active(now)) {
            Sfx.Effect fx = live.effect();
            if (fx.kind() != Sfx.Kind.SCREEN || Screen.Grade.of(fx) != Screen.Grade.IMPACT) continue;
            stored.add(fx);
            if (SEEN.add(fx)) begin(mc, fx, eye, now, nanos);
        }
        // The seen set keeps only blows still in the store, so it never grows.
        SEEN.retainAll(stored);
        current = playing == null ? null : step(nanos);
    }

    /** Start a new blow, if it is in reach and outranks what is playing. */
    private static void begin(Minecraft mc, Sfx.Effect fx, Vec3 eye, long now, long nanos) {
        Screen.Impact impact = Screen.Impact.of(fx);
        if (impact == null) return;
        Vec3 at = new Vec3(fx.x(), fx.y(), fx.z());
        double carry = Math.max(1.0, fx.radius());
        double far = eye.m_82554_(at);
        if (far > carry) return;
        // A playing blow is cut short only by one of at least its rank.
        if (playing != null && impact.rank < playing.rank) return;
        boolean calm = Flashing.reduced();
        // Under reduced flashing a blow waits out the rest after the last one.
        if (calm && nanos - lastNanos < Flashing.IMPACT_REST_NANOS) return;
        boolean again = now - lastWholeTick < Screen.IMPACT_COOLDOWN;
        playing = impact;
        playingFx = fx;
        startNanos = nanos;
        lastNanos = nanos;
        play++;
        soft = calm || again;
        if (!soft) lastWholeTick = now;
        // Half the strength is the blow's own; the other half comes with nearness.
        float near = (float) (1.0 - far / carry);
        strength = Screen.IMPACT_WEIGHT + (1.0F - Screen.IMPACT_WEIGHT) * near;
        int argb = fx.colorARGB();
        ink = new float[] {((argb >> 16) & 0xFF) / 255.0F, ((argb >> 8) & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F};
        subject = subjectAt(mc, at);
    }

    /** The height of the body the blow landed on, or 0 when it struck no body. */
    private static float subjectAt(Minecraft mc, Vec3 at) {
        float best = 0.0F;
        double nearest = SUBJECT_REACH * SUBJECT_REACH;
        for (LivingEntity body : mc.f_91073_.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(SUBJECT_REACH), b -> b.m_6084_())) {
            double d = body.m_20182_().m_82557_(at);
            if (d <= nearest) {
                nearest = d;
                best = body.m_20206_();
            }
        }
        return best;
    }

    /** Where the playing blow stands in its script now; ends it once the script has run out. */
    @Nullable
    private static Frame step(long nanos) {
        float frames = (nanos - startNanos) / 1.0e9F * Screen.IMPACT_FPS;
        int at = 0;
        int beat = 0;
        float from = -1.0F;
        for (int i = 0; i < playing.size(); i++) {
            Screen.Step step = playing.step(i);
            int length = Math.max(1, playing.frames(i));
            if (step.still()) beat++;
            if (frames < at + length) {
                float fade = (frames - at) / length;
                Vec3 where = new Vec3(playingFx.x(), playingFx.y(), playingFx.z());
                // Each held step is its own seed, so the screen captures a fresh still for it; the
                // play is the seed over 32.
                int seed = play * 32 + Math.min(i, 31);
                return new Frame(strength, seed, soft, step, fade, beat, where, ink, soft ? 0.0F : subject, from);
            }
            at += length;
            from = step.ordinal();
        }
        playing = null;
        playingFx = null;
        return null;
    }

    /** Whether an impact is showing this frame. */
    public static boolean playing() {
        return current != null;
    }

    /** Whether a held still is showing: the picture is frozen, so the camera must not move. */
    public static boolean stills() {
        return current != null && !current.soft() && current.step().still();
    }

    /** This frame of the impact showing, or null. */
    @Nullable
    public static Frame current() {
        return current;
    }

    /** Drop everything, as on leaving a world. */
    public static void forget() {
        SEEN.clear();
        playing = null;
        playingFx = null;
        current = null;
        lastWholeTick = Long.MIN_VALUE / 2;
        lastNanos = Long.MIN_VALUE / 2;
    }
}
