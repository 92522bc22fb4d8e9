package dev.evrevik.inkwright.client.aura;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.evrevik.inkwright.common.spell.Effek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.internal.EffekFinalizationHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the Aura's effects through AAAParticles' {@code EffectRegistry}: {@linkplain #once once},
 * {@linkplain #hold held} under a key while it is asked for every frame, or
 * {@linkplain #onceFollowing carried} along an origin.
 *
 * <p>A {@code false} or skipped result means the effect was not played; ids that could not be
 * resolved or played are not tried again. Everything held or carried is dropped when the client
 * level unloads.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class AuraVfx {

    @FunctionalInterface
    public interface Origin {
        /**
         * Where the carrier sits at the given partial tick, or {@code null} to stop following.
         */
        Vec3 at(float partial);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("Inkwright");

    private record Carried(ParticleEmitter emitter, float[] turn, Origin origin, long until) {}

    private AuraVfx() {
    }

    private static final class Held {
        final String id;
        final ParticleEmitter.Type type;
        final EffectDefinition definition;
        final ParticleEmitter emitter;
        /** The frame it was last asked for. */
        long seen;

        Held(String id, ParticleEmitter.Type type, EffectDefinition definition, ParticleEmitter emitter) {
            this.id = id;
            this.type = type;
            this.definition = definition;
            this.emitter = emitter;
        }
    }

    /** Ceiling on simultaneous {@link #hold}s; beyond it a new hold that is not {@code mine} is skipped. */
    static final int MAX_HELD = 48;

    /** The frames a carried effect may follow its origin. */
    static final int FOLLOW_FRAMES = 240;

    /** Held effects by the caller's key. */
    private static final Map<Object, Held> HELD = new HashMap<>();
    /** Effects following an origin. */
    private static final List<Carried> CARRIED = new ArrayList<>();
    /** Ids that could not be resolved or played, never asked again. */
    private static final Set<String> FAILED = new HashSet<>();
    /** Effects successfully handed over, for the one-time log line. */
    private static final Set<String> SAID = new HashSet<>();
    private static long frame;
    private static boolean inLevel;
    private static boolean complained;

    /**
     * Draw {@code id} once at {@code transform}. {@code false} means it was not played.
     */
    public static boolean once(String id, float[] transform) {
        return play(id, transform) != null;
    }

    /**
     * As {@link #once}, but the effect follows {@code origin} each frame until the emitter ends,
     * the origin answers {@code null}, or {@link #FOLLOW_FRAMES} frames have passed.
     */
    public static boolean onceFollowing(String id, float[] transform, Origin origin) {
        // play returns null for a null transform, so the clone below never sees null.
        ParticleEmitter emitter = play(id, transform);
        if (emitter == null) {
            return false;
        }
        // Rotation and scale are copied here, so later changes to the caller's array do not reach
        // the carried effect. Following ends once frame reaches frame + 240: started at frame 100,
        // it is last moved at frame 339.
        CARRIED.add(new Carried(emitter, transform.clone(), origin, frame + FOLLOW_FRAMES));
        return true;
    }

    /**
     * The shared path behind {@link #once} and {@link #onceFollowing}.
     */
    private static ParticleEmitter play(String id, float[] transform) {
        // A null transform skips the play without marking the id as failed.
        if (transform == null) {
            return null;
        }
        EffectDefinition definition = ready(id);
        if (definition == null) {
            return null;
        }
        try {
            ParticleEmitter emitter = definition.play(ParticleEmitter.Type.WORLD);
            emitter.setTransformMatrix(transform);
            said(id);
            return emitter;
        } catch (RuntimeException bad) {
            fail(id, bad);
            return null;
        }
    }

    /**
     * Keeps the effect under {@code key} playing while this is called every frame.
     * <ul>
     *   <li>{@code key} names the emitter; {@code id} and {@code type} name what it draws.</li>
     *   <li>A changed {@code id} or {@code type} under one key, or an emitter that has ended,
     *       ends the old effect and starts a new one.</li>
     *   <li>A {@code null} transform keeps the hold alive without moving it.</li>
     *   <li>New holds start only inside {@link #MAX_HELD}.</li>
     *   <li>A hold not asked for in the previous frame is ended by the sweep.</li>
     * </ul>
     */
    public static void hold(Object key, String id, ParticleEmitter.Type type, float[] transform) {
        hold(key, id, type, transform, false);
    }

    /**
     * As {@link #hold}; {@code mine} lets a new hold start past {@link #MAX_HELD}.
     */
    public static void hold(Object key, String id, ParticleEmitter.Type type, float[] transform, boolean mine) {
        Held held = HELD.get(key);
        // An emitter that has ended is replaced at once rather than left for the sweep.
        if (held != null && (!held.id.equals(id) || held.type != type || !held.emitter.exists())) {
            // Replaced, or the emitter has played out
            end(held);
            HELD.remove(key);
            held = null;
        }
        if (held == null) {
            // The old hold under this key was removed above, so the ceiling counts only other
            // keys' holds.
            if (!mine && HELD.size() >= MAX_HELD) {
                return; // Ceiling
            }
            EffectDefinition definition = ready(id);
            if (definition == null) {
                return; // Unknown, failed, or not loaded
            }
            try {
                // A throwing play marks the id failed, so later holds of it return before trying.
                ParticleEmitter emitter = definition.play(type);
                held = new Held(id, type, definition, emitter);
                HELD.put(key, held);
                said(id);
            } catch (RuntimeException bad) {
                fail(id, bad);
                return;
            }
        }
        // Worked example: asked at frame 10, it survives the sweep at frame 11 (10 >= 10) and is
        // ended at frame 12 unless asked again during frame 11.
        held.seen = frame;
        if (transform != null) {
            held.emitter.setTransformMatrix(transform);
        }
    }

    /** True between the sky and the entities stage of the level render. */
    public static boolean inLevel() {
        return inLevel;
    }

    public static int heldCount() {
        return HELD.size();
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The frame advances exactly once per level render, before sweep and carry read it, so
            // holds asked during this frame stamp the new value.
            frame += 1L;
            inLevel = true;
            sweep();
            carry(event.getPartialTick());
            AuraCoatLook.dropped(event.getPartialTick());
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // Past the level's entities: the hand pass and anything after it reads false.
            inLevel = false;
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            forget();
        }
    }

    private static void sweep() {
        Iterator<Held> it = HELD.values().iterator();
        while (it.hasNext()) {
            Held held = it.next();
            // One unseen frame is tolerated, two end the hold
            if (held.seen >= frame - 1 && held.emitter.exists()) {
                continue;
            }
            end(held);
            it.remove();
        }
    }

    /**
     * Moves the carried effects to their origin for this partial tick, and stops following those
     * whose emitter ended, whose time ran out, or whose origin answered {@code null}.
     */
    private static void carry(float partial) {
        Iterator<Carried> it = CARRIED.iterator();
        while (it.hasNext()) {
            Carried carried = it.next();
            // The origin is asked only while the emitter exists and time remains; a null answer
            // drops the entry at once.
            Vec3 at = carried.emitter().exists() && frame < carried.until()
                    ? carried.origin().at(partial) : null;
            if (at == null) {
                it.remove();
                continue;
            }
            // Indices 3, 7 and 11 are the translation in matrix()'s layout. Writing into a clone
            // leaves the stored turn untouched, so each frame starts from the original rotation.
            float[] matrix = carried.turn().clone();
            matrix[3] = (float) at.f_82479_;
            matrix[7] = (float) at.f_82480_;
            matrix[11] = (float) at.f_82481_;
            carried.emitter().setTransformMatrix(matrix);
        }
    }

    private static void end(Held held) {
        if (!held.emitter.exists()) {
            return; // Played out on its own
        }
        try {
            // Finalize so the effect's tail plays out; stop outright if that fails
            EffekFinalizationHandler.finalize(held.definition, held.emitter);
        } catch (RuntimeException bad) {
            held.emitter.stop();
        }
    }

    private static void forget() {
        // Held effects are stopped outright here, not finalized. FAILED and SAID are kept, so an
        // id that failed stays skipped in the next level.
        for (Held held : HELD.values()) {
            try {
                if (held.emitter.exists()) {
                    held.emitter.stop();
                }
            } catch (RuntimeException ignored) {
                // Already gone
            }
        }
        HELD.clear();
        CARRIED.clear();
        AuraSwings.forget();
    }

    /** Resolves the definition for {@code id}, loading it if needed; ids that fail are remembered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static EffectDefinition ready(String id) {
        // Checked first, so an id that failed costs one set lookup per call.
        if (FAILED.contains(id)) {
            return null;
        }
        Effek.Entry entry = Effek.entry(id);
        if (entry == null) {
            FAILED.add(id); // No entry for this id
            return null;
        }
        try {
            EffectHolder holder = EffectRegistry.get(entry.resource());
            if (holder == null) { // Entry names an effect the registry does not have
                FAILED.add(id);
                return null;
            }
            Optional<EffectDefinition> known = holder.lazyGet();
            if (known.isEmpty()) {
                // The load is not waited for; getNow yields empty while it is still running, and
                // lazyGet is tried once more in case it finished meanwhile. If both are empty while
                // the load is still running, the id is asked again later; a finished load that gave
                // nothing marks it failed and it is never tried again.
                var loading = holder.load();
                known = (Optional) loading.getNow(Optional.empty());
                if (known.isEmpty()) {
                    known = holder.lazyGet();
                }
                if (known.isEmpty() && !loading.isDone()) {
                    return null; // Still loading
                }
            }
            if (known.isEmpty()) {
                FAILED.add(id);
                return null;
            }
            return known.get();
        } catch (RuntimeException bad) {
            fail(id, bad);
            return null;
        }
    }

    private static void said(String id) {
        if (SAID.add(id)) {
            LOGGER.info("Inkwright: the Aura's {} drawn through Effekseer", id);
        }
    }

    /**
     * complained is never reset, so only the first failure of any id is logged; later failing ids
     * are still recorded.
     */
    private static void fail(String id, RuntimeException bad) {
        FAILED.add(id);
        if (!complained) {
            complained = true;
            // Logged once, not on every failure
            LOGGER.error("Inkwright: the Aura's {} could not be played through Effekseer: {}", id, bad.toString());
        }
    }

    /** World up. */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A row-major 3x4 transform with {@code x}, {@code y}, {@code z} as columns and {@code t} as translation. */
    public static float[] matrix(Vec3 x, Vec3 y, Vec3 z, Vec3 t) {
        // Worked example: unit axes and t = (1, 2, 3) give {1,0,0,1, 0,1,0,2, 0,0,1,3}.
        return new float[] {
                (float) x.f_82479_, (float) y.f_82479_, (float) z.f_82479_, (float) t.f_82479_,
                (float) x.f_82480_, (float) y.f_82480_, (float) z.f_82480_, (float) t.f_82480_,
                (float) x.f_82481_, (float) y.f_82481_, (float) z.f_82481_, (float) t.f_82481_};
    }

    /**
     * An orthonormal frame at {@code at} whose Z is {@code forward} and whose Y is as near world up
     * as the direction allows, turned by {@code roll} degrees about {@code forward}, with X reflected
     * when {@code mirror} is set, and scaled by {@code scale}. {@code null} when {@code forward} is
     * nearly zero.
     */
    public static float[] facing(Vec3 at, Vec3 forward, double roll, boolean mirror, double scale) {
        if (forward.m_82556_() < 1.0e-8) {
            return null;
        }
        Vec3 z = forward.m_82541_();
        Vec3 y = UP.m_82546_(z.m_82490_(UP.m_82526_(z)));
        // A forward pointing straight up or down leaves nothing of world up once its part along z
        // is removed, so world Z is used instead.
        if (y.m_82556_() < 1.0e-6) {
            y = new Vec3(0, 0, 1).m_82546_(z.m_82490_(z.f_82481_));
        }
        y = y.m_82541_(); // up
        Vec3 x = y.m_82537_(z); // right
        double r = Math.toRadians(roll);
        double c = Math.cos(r), s = Math.sin(r);
        // Worked example: roll 90 gives c = 0 and s = 1, so xr = y and yr = -x.
        Vec3 xr = x.m_82490_(c).m_82549_(y.m_82490_(s));
        Vec3 yr = y.m_82490_(c).m_82546_(x.m_82490_(s));
        if (mirror) {
            // Applied after the roll and to X only, so Y and Z keep their direction and the
            // frame's handedness flips.
            xr = xr.m_82490_(-1);
        }
        // The scale reaches the three axes but not the translation.
        return matrix(xr.m_82490_(scale), yr.m_82490_(scale), z.m_82490_(scale), at);
    }

    /**
     * A camera-relative level pose turned into a world transform, using the inverse view rotation
     * and the current camera position.
     */
    public static float[] fromLevelPose(Matrix4f pose) {
        Matrix3f inverse = RenderSystem.getInverseViewRotationMatrix();
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // JOML's mNM is column N, row M, so each vector is one column of the pose, and m30..m32 is
        // its camera-relative translation.
        Vector3f x = inverse.transform(new Vector3f(pose.m00(), pose.m01(), pose.m02()));
        Vector3f y = inverse.transform(new Vector3f(pose.m10(), pose.m11(), pose.m12()));
        Vector3f z = inverse.transform(new Vector3f(pose.m20(), pose.m21(), pose.m22()));
        Vector3f t = inverse.transform(new Vector3f(pose.m30(), pose.m31(), pose.m32()));
        // The camera position is added only after the view rotation, turning the relative offset
        // into a world position.
        return matrix(new Vec3(x.x, x.y, x.z), new Vec3(y.x, y.y, y.z), new Vec3(z.x, z.y, z.z),
                camera.m_82520_(t.x, t.y, t.z));
    }

    /** A pose already in the world's own frame, so it is NOT inverse-rotated by the view. */
    public static float[] fromWorldPose(Matrix4f pose, Vec3 origin) {
        // The same column reading as fromLevelPose, with origin added to the translation.
        return matrix(new Vec3(pose.m00(), pose.m01(), pose.m02()), new Vec3(pose.m10(), pose.m11(), pose.m12()),
                new Vec3(pose.m20(), pose.m21(), pose.m22()), origin.m_82520_(pose.m30(), pose.m31(), pose.m32()));
    }
}
