// Stand-in for Effekseer's Java binding Effekseer.swig.EffekseerEffectCore: only what Inkwright uses; not the real class. An effect handle with no native side: it holds the bytes it was loaded from.
package Effekseer.swig;

public class EffekseerEffectCore {
    private byte[] data = new byte[0];
    private float magnification = 1.0F;
    private boolean loaded;

    public EffekseerEffectCore() {
    }

    public boolean Load(byte[] data, int size, float magnification) {
        this.data = data == null ? new byte[0] : data.clone();
        this.magnification = magnification;
        this.loaded = true;
        return true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public float getMagnification() {
        return magnification;
    }

    public int size() {
        return data.length;
    }

    public void delete() {
        loaded = false;
        data = new byte[0];
    }
}
