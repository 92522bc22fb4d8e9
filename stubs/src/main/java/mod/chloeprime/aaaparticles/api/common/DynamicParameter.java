// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.api.common.DynamicParameter: only what Inkwright uses; not the real class.
package mod.chloeprime.aaaparticles.api.common;

public record DynamicParameter(int index, float value) {
}
