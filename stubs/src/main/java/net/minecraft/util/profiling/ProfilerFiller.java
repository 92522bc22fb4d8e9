// Stand-in for Minecraft 1.20.1's net.minecraft.util.profiling.ProfilerFiller: only what Inkwright uses; not the real class.
package net.minecraft.util.profiling;

/** Profiling sections; the stand-in records nothing. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
