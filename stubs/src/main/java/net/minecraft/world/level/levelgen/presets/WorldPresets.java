// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.presets.WorldPresets: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPresets {
    public static WorldDimensions m_246552_(RegistryAccess registries) {
        return new WorldDimensions(new FlatLevelSource(null));
    }
}
