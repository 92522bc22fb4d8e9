// Stand-in for Effekseer's Java binding Effekseer.swig.EffekseerManagerCore: only what Inkwright uses; not the real class. No native engine: a manager keeps the handles it was asked to play and the transform, inputs and pause state set on each; cores made from the same pointer share that state, as swig proxies do.
package Effekseer.swig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class EffekseerManagerCore {
    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);
    private static final Map<Long, State> STATES = new ConcurrentHashMap<>();

    private final long swigCPtr;
    protected boolean swigCMemOwn;

    public EffekseerManagerCore() {
        this(NEXT_POINTER.getAndIncrement(), true);
    }

    public EffekseerManagerCore(long cPtr, boolean cMemoryOwn) {
        this.swigCPtr = cPtr;
        this.swigCMemOwn = cMemoryOwn;
        STATES.computeIfAbsent(cPtr, p -> new State());
    }

    public static long getCPtr(EffekseerManagerCore core) {
        return core == null ? 0L : core.swigCPtr;
    }

    private State state() {
        return STATES.computeIfAbsent(swigCPtr, p -> new State());
    }

    /**
     * This stub ignores spriteMaxCount, always returns true and creates no native manager, unlike
     * Effekseer, whose manager is native.
     */
    public boolean Initialize(int spriteMaxCount) {
        state().initialized = true;
        return true;
    }

    public int Play(EffekseerEffectCore effect) {
        State s = state();
        synchronized (s) {
            int handle = s.nextHandle++;
            s.plays.put(handle, new Handle(effect));
            return handle;
        }
    }

    /**
     * A handle lives here until Stop, StopAllEffects or delete, and never ends on its own, unlike
     * Effekseer, where a handle stops existing once its effect has finished playing.
     */
    public boolean Exists(int handle) {
        State s = state();
        synchronized (s) {
            return s.plays.containsKey(handle);
        }
    }

    public void Stop(int handle) {
        State s = state();
        synchronized (s) {
            s.plays.remove(handle);
        }
    }

    public void StopAllEffects() {
        State s = state();
        synchronized (s) {
            s.plays.clear();
        }
    }

    public void SetPaused(int handle, boolean paused) {
        Handle h = handle(handle);
        if (h != null) h.paused = paused;
    }

    public void SetShown(int handle, boolean shown) {
        Handle h = handle(handle);
        if (h != null) h.shown = shown;
    }

    public void SetSpeed(int handle, float speed) {
        Handle h = handle(handle);
        if (h != null) h.speed = speed;
    }

    public void SetEffectPosition(int handle, float x, float y, float z) {
        Handle h = handle(handle);
        if (h != null) {
            h.matrix[3] = x;
            h.matrix[7] = y;
            h.matrix[11] = z;
        }
    }

    /**
     * Rotation and scale are kept apart from the matrix, so transformOf never reflects them,
     * unlike Effekseer, which folds them into the handle's transform.
     */
    public void SetEffectRotation(int handle, float x, float y, float z) {
        Handle h = handle(handle);
        if (h != null) h.rotation = new float[]{x, y, z};
    }

    public void SetEffectScale(int handle, float x, float y, float z) {
        Handle h = handle(handle);
        if (h != null) h.scale = new float[]{x, y, z};
    }

    public void SetEffectTransformMatrix(int handle, float m00, float m01, float m02, float m03,
                                         float m10, float m11, float m12, float m13,
                                         float m20, float m21, float m22, float m23) {
        Handle h = handle(handle);
        if (h != null) h.matrix = new float[]{m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23};
    }

    public void SetDynamicInput(int handle, int index, float value) {
        Handle h = handle(handle);
        if (h != null && index >= 0 && index < h.inputs.length) h.inputs[index] = value;
    }

    public float GetDynamicInput(int handle, int index) {
        Handle h = handle(handle);
        return h != null && index >= 0 && index < h.inputs.length ? h.inputs[index] : 0.0F;
    }

    public void SetLayerParameter(int layer, float x, float y, float z, float distanceBias) {
    }

    public void Update(float frames) {
        State s = state();
        synchronized (s) {
            for (Handle h : s.plays.values()) {
                if (!h.paused) h.frames += frames * h.speed;
            }
        }
    }

    public void UpdateHandleToMoveToFrame(int handle, float frame) {
        Handle h = handle(handle);
        if (h != null) h.frames = frame;
    }

    /**
     * Both draw methods draw nothing here, unlike Effekseer, which renders the live effects.
     */
    public void DrawBack() {
    }

    public void DrawFront() {
    }

    public void delete() {
        if (swigCMemOwn) STATES.remove(swigCPtr);
    }

    // ---- host-internal ----

    /** Host-internal: the number of live handles. */
    public int liveCount() {
        State s = state();
        synchronized (s) {
            return s.plays.size();
        }
    }

    /** Host-internal: the 3x4 row-major transform of a live handle (position in entries 3, 7, 11), or null. */
    public float[] transformOf(int handle) {
        Handle h = handle(handle);
        return h == null ? null : Arrays.copyOf(h.matrix, h.matrix.length);
    }

    /** Host-internal: the frames a live handle has advanced, or -1. */
    public float framesOf(int handle) {
        Handle h = handle(handle);
        return h == null ? -1.0F : h.frames;
    }

    /** Host-internal: the effect a live handle plays, or null. */
    public EffekseerEffectCore effectOf(int handle) {
        Handle h = handle(handle);
        return h == null ? null : h.effect;
    }

    private Handle handle(int handle) {
        State s = state();
        synchronized (s) {
            return s.plays.get(handle);
        }
    }

    private static final class State {
        boolean initialized;
        int nextHandle;
        final Map<Integer, Handle> plays = new HashMap<>();
    }

    private static final class Handle {
        final EffekseerEffectCore effect;
        float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
        float[] rotation = {0, 0, 0};
        float[] scale = {1, 1, 1};
        final float[] inputs = new float[4];
        float frames;
        float speed = 1.0F;
        boolean paused;
        boolean shown = true;

        Handle(EffekseerEffectCore effect) {
            this.effect = effect;
        }
    }
}
