package dev.evrevik.inkwright.client.philosopher;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.vfx.EffekKeep;
import dev.evrevik.inkwright.common.spell.Effek;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.internal.EffekFinalizationHandler;

import net.minecraft.world.phys.Vec3;

/**
 * Keeps the Effekseer emitters a stone renderer draws.
 *
 * <p>A <b>held</b> effect must be asked for again every frame through {@link #hold}; at {@link #end}
 * anything <i>not</i> asked for since {@link #begin} is stopped.</p>
 *
 * <p>A <b>one-shot</b> ({@link #once}) plays at most once per key until {@link #clear}; {@link #done}
 * tells whether a key was already dispatched.</p>
 */
final class StoneFx {
    /**
     * The definition is kept so current() can spot an emitter started from a definition the holder
     * no longer serves. loop decides how finish() ends it.
     */
    private record Playing(String id, EffectDefinition definition, ParticleEmitter emitter, boolean loop) {}

    /** Held effects: key → playing record; {@code asked} collects the keys asked for this frame. */
    private final Map<String, Playing> held = new HashMap<>();
    private final Set<String> asked = new HashSet<>();

    /** One-shots: keys already dispatched. */
    private final Set<String> played = new HashSet<>();
    private final Map<String, Playing> shots = new HashMap<>();

    /** Only the first failure is logged. */
    private static boolean complained;

    void begin() { this.asked.clear(); }

    /** Stops every held effect not asked for this frame, and drops one-shots whose emitter is gone. */
    void end() {
        var it = this.held.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (!this.asked.contains(entry.getKey())) {
                finish(entry.getValue(), false);
                it.remove();
            }
        }
        // One-shots leave the map once their emitter is gone or their definition is stale, but
        // their keys stay in played, so they never replay before clear.
        this.shots.values().removeIf(p -> !current(p) || !p.emitter().exists());
    }

    /**
     * Keeps {@code key} playing {@code id} at transform {@code m}, starting it only if not already
     * standing. Returns whether an effect now stands.
     *
     * @param ageFrames frames a freshly started effect is advanced by (0 = from the start)
     */
    boolean hold(String key, String id, float[] m, int ageFrames) {
        // Marked as asked before starting, so a failed start is still counted for this frame;
        // end() then has nothing held to stop for it.
        this.asked.add(key);
        var playing = this.held.get(key);
        // An existing emitter is reused only while its definition is still the holder's current
        // one and it still exists; anything else is restarted below.
        if (playing != null && current(playing) && playing.emitter().exists()) {
            playing.emitter().setTransformMatrix(m);
            return true;
        }
        if (playing != null) this.held.remove(key);   // its definition changed or its emitter ended
        var started = start(id, m, ageFrames);
        if (started == null) return false;
        this.held.put(key, started);
        return true;
    }

    /** Whether {@code key} currently stands. */
    boolean holds(String key) {
        var playing = this.held.get(key);
        return playing != null && current(playing) && playing.emitter().exists();
    }

    /** Stops and forgets one held key at once. */
    void cut(String key) {
        var playing = this.held.remove(key);
        if (playing != null) finish(playing, true);
        this.asked.remove(key);
    }

    /** Plays a one-shot for {@code key} unless that key was already dispatched. */
    void once(String key, String id, float[] m, int ageFrames) {
        // The key counts as dispatched even if the start below fails, so a failed one-shot is not
        // retried until clear.
        if (!this.played.add(key)) return;            // already dispatched
        var started = start(id, m, ageFrames);
        if (started != null) this.shots.put(key, started);
    }

    boolean done(String key) { return this.played.contains(key); }

    /** Marks a key as dispatched without playing it. */
    void skip(String key) { this.played.add(key); }

    /** Stops all held effects and forgets everything; one-shots are only stopped when {@code now}. */
    void clear(boolean now) {
        for (var playing : this.held.values()) finish(playing, now);
        this.held.clear();
        // When not now, one-shots are only forgotten and play out on their own.
        if (now) for (var playing : this.shots.values()) finish(playing, true);
        this.shots.clear();
        this.played.clear();
        this.asked.clear();
    }

    /** How many held effects there are. */
    int standing() { return this.held.size(); }

    /**
     * Loads {@code id}'s effect now if it is known but not yet loaded.
     *
     * @return {@code true} if a load was attempted
     */
    static boolean warm(String id) {
        EffectHolder holder = holder(id);
        // False for an unknown id or one already loaded.
        if (holder == null || holder.lazyGet().isPresent()) return false;
        try {
            holder.load();
        } catch (RuntimeException bad) {
            report(bad);
        }
        // True even when the load threw; the failure is only reported.
        return true;
    }

    /** Looks up and starts {@code id}, loading it on demand; {@code null} (logged once) on failure. */
    private static Playing start(String id, float[] m, int ageFrames) {
        var entry = Effek.entry(id);
        EffectHolder holder = holder(id);
        if (entry == null || holder == null) return null;
        try {
            Optional<EffectDefinition> maybe = holder.lazyGet();
            if (maybe.isEmpty()) {      // not loaded yet: load it now
                holder.load();
                maybe = holder.lazyGet();
                if (maybe.isEmpty()) return null;
            }
            var def = maybe.get();
            var emitter = def.play(ParticleEmitter.Type.WORLD);
            emitter.setTransformMatrix(m);
            // Zero or negative ages start the effect from its beginning.
            if (ageFrames > 0) emitter.setProgress(ageFrames);
            EffekKeep.touch(holder);
            return new Playing(id, def, emitter, entry.loop());
        } catch (RuntimeException bad) {
            report(bad);
            return null;
        }
    }

    /**
     * Ends a playing effect, if its emitter still exists.
     *
     * @param immediate stop it at once; otherwise a looping effect is let finish through
     *     {@link EffekFinalizationHandler}
     */
    private static void finish(Playing playing, boolean immediate) {
        // A stale definition or a vanished emitter leaves nothing to stop.
        if (!current(playing) || !playing.emitter().exists()) return;
        // Non-looping effects always stop at once; only loops get the finalization path.
        if (immediate || !playing.loop()) {
            playing.emitter().stop();
            return;
        }
        try {
            EffekFinalizationHandler.finalize(playing.definition(), playing.emitter());
        } catch (RuntimeException bad) {
            // Fall back to a raw stop.
            playing.emitter().stop();
        }
    }

    /** Whether {@code playing}'s definition is the one the holder currently serves. */
    private static boolean current(Playing playing) {
        EffectHolder holder = holder(playing.id());
        // Compared by reference: after the holder swaps its definition, every older record counts
        // as stale.
        return holder != null && holder.lazyGet().orElse(null) == playing.definition();
    }

    private static EffectHolder holder(String id) {
        var entry = Effek.entry(id);
        return entry == null ? null : EffectRegistry.get(entry.resource());
    }

    private static void report(RuntimeException bad) {
        // Static, so one failure silences reports from every instance for the rest of the process.
        if (complained) return;
        complained = true;
        LogUtils.getLogger().error("Inkwright: a Last Equation effect could not play", bad);
    }

    /** A transform at {@code origin}, turned by {@code yaw} about Y and scaled horizontally by {@code forward}. */
    static float[] turned(Vec3 origin, double yaw, double forward) {
        // Example: yaw 0, forward 2 gives X axis (2,0,0) and Z axis (0,0,2). The Z axis is the X
        // axis turned a quarter about Y, with the same length.
        double fx = Math.cos(yaw) * forward, fz = Math.sin(yaw) * forward;
        return matrix(new Vec3(fx, 0, fz), new Vec3(0, 1, 0), new Vec3(-fz, 0, fx), origin);
    }

    /** A 3x4 row-major affine transform whose columns are the three axes and the origin. */
    static float[] matrix(Vec3 ex, Vec3 ey, Vec3 ez, Vec3 origin) {
        // Each row holds one world component of the three axes, then the translation in the fourth
        // column.
        return new float[] {
                (float) ex.f_82479_, (float) ey.f_82479_, (float) ez.f_82479_, (float) origin.f_82479_,
                (float) ex.f_82480_, (float) ey.f_82480_, (float) ez.f_82480_, (float) origin.f_82480_,
                (float) ex.f_82481_, (float) ey.f_82481_, (float) ez.f_82481_, (float) origin.f_82481_,
        };
    }

    /** A transform at {@code from} whose Y axis spans to {@code to} and whose Z axis stays vertical. */
    static float[] line(Vec3 from, Vec3 to) {
        Vec3 dir = to.m_82546_(from);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 side = dir.m_82537_(up);
        // Vertical (or degenerate) segment: take a fixed side axis rather than divide by zero.
        side = side.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : side.m_82541_();
        // The Y axis is the raw segment, so the effect's length scales with the distance from from
        // to to.
        return matrix(side, dir, up, from);
    }

    /** Like {@link #line}, but with the third axis perpendicular to the segment rather than vertical. */
    static float[] thread(Vec3 from, Vec3 to) {
        Vec3 dir = to.m_82546_(from);
        Vec3 axis = dir.m_82541_();
        // Near-vertical segments use X as the side axis instead of crossing with up.
        Vec3 ref = Math.abs(axis.f_82480_) < 0.95 ? axis.m_82537_(new Vec3(0, 1, 0)).m_82541_()
                : new Vec3(1, 0, 0);
        // The third axis is perpendicular to both the side axis and the segment.
        Vec3 basis = ref.m_82537_(axis).m_82541_();
        return matrix(ref, dir, basis, from);
    }
}
