// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager: only what Inkwright uses; not the real class. Keeps the camera it is given; drawing does nothing.
package mod.chloeprime.aaaparticles.api.client.effekseer;

import Effekseer.swig.EffekseerManagerCore;

public class EffekseerManager {
    private EffekseerManagerCore impl = new EffekseerManagerCore();
    private boolean initialized;
    private int viewportWidth;
    private int viewportHeight;
    private float[] camera = new float[16];
    private float[] projection = new float[16];

    public EffekseerManager() {
    }

    public EffekseerManagerCore getImpl() {
        return impl;
    }

    public boolean init(int maxSprites) {
        initialized = impl.Initialize(maxSprites);
        return initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public ParticleEmitter createParticle(EffekseerEffect effect, ParticleEmitter.Type type) {
        int handle = impl.Play(effect.getImpl());
        return new ParticleEmitter(handle, this, type);
    }

    public void startUpdate() {
    }

    public void setViewport(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    public void setCameraMatrix(float[] matrix) {
        this.camera = matrix == null ? new float[16] : matrix.clone();
    }

    public void setProjectionMatrix(float[] matrix) {
        this.projection = matrix == null ? new float[16] : matrix.clone();
    }

    /**
     * This stub ignores all six arguments, whereas AAAParticles passes them on to the native
     * manager core.
     */
    public void setCameraParameter(float frontX, float frontY, float frontZ, float posX, float posY, float posZ) {
    }

    public void update(float frames) {
        impl.Update(frames);
    }

    public void draw() {
    }

    public void endUpdate() {
    }

    public void delete() {
        impl.delete();
    }
}
