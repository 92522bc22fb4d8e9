// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerEffect: only what Inkwright uses; not the real class.
package mod.chloeprime.aaaparticles.api.client.effekseer;

import Effekseer.swig.EffekseerEffectCore;

public class EffekseerEffect {
    private final EffekseerEffectCore impl = new EffekseerEffectCore();

    public EffekseerEffectCore getImpl() {
        return impl;
    }

    public boolean load(byte[] data, float magnification) {
        return impl.Load(data, data.length, magnification);
    }
}
