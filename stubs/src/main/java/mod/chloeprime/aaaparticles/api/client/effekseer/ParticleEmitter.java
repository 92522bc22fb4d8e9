// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter: only what Inkwright uses; not the real class. One play handle on a manager; every setter goes to the manager's current core.
package mod.chloeprime.aaaparticles.api.client.effekseer;

import Effekseer.swig.EffekseerManagerCore;

public class ParticleEmitter {
    public enum Type {
        WORLD,
        FIRST_PERSON_MAINHAND,
        FIRST_PERSON_OFFHAND
    }

    public final int handle;
    private final EffekseerManager manager;
    public final Type type;
    private boolean paused;

    public ParticleEmitter(int handle, EffekseerManager manager, Type type) {
        this.handle = handle;
        this.manager = manager;
        this.type = type;
    }

    private EffekseerManagerCore core() {
        return manager.getImpl();
    }

    public EffekseerManager getManager() {
        return manager;
    }

    public boolean exists() {
        return core().Exists(handle);
    }

    public void stop() {
        core().Stop(handle);
    }

    public void pause() {
        paused = true;
        core().SetPaused(handle, true);
    }

    public void resume() {
        paused = false;
        core().SetPaused(handle, false);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setVisibility(boolean visible) {
        core().SetShown(handle, visible);
    }

    public void setSpeed(float speed) {
        core().SetSpeed(handle, speed);
    }

    public void setProgress(float frame) {
        core().UpdateHandleToMoveToFrame(handle, frame);
    }

    public void setPosition(float x, float y, float z) {
        core().SetEffectPosition(handle, x, y, z);
    }

    public void setRotation(float x, float y, float z) {
        core().SetEffectRotation(handle, x, y, z);
    }

    public void setScale(float x, float y, float z) {
        core().SetEffectScale(handle, x, y, z);
    }

    /** A 3x4 row-major matrix (12 values; a 4x4 one gives its first three rows). */
    public void setTransformMatrix(float[] m) {
        core().SetEffectTransformMatrix(handle, m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9], m[10], m[11]);
    }

    public void setDynamicInput(int index, float value) {
        core().SetDynamicInput(handle, index, value);
    }

    public float getDynamicInput(int index) {
        return core().GetDynamicInput(handle, index);
    }
}
