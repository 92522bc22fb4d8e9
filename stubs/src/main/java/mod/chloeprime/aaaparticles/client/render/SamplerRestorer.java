// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.client.render.SamplerRestorer: only what Inkwright uses; not the real class. No GL samplers exist: nothing to record or restore.
package mod.chloeprime.aaaparticles.client.render;

public final class SamplerRestorer {
    private SamplerRestorer() {
    }

    public static void recordSamplers() {
    }

    public static void recoverSamplers() {
    }
}
