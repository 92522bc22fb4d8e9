// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;

public class FlatLevelGeneratorSettings {
    private final List<FlatLayerInfo> layers = new ArrayList<>();
    private final Holder<Biome> biome;

    public FlatLevelGeneratorSettings(Optional<HolderSet<?>> structureOverrides, Holder<Biome> biome, List<?> lakes) {
        this.biome = biome;
    }

    public List<FlatLayerInfo> m_70401_() {
        return layers;
    }

    public void m_70403_() {
    }

    /** Host-internal: the stacked height of every layer. */
    public int totalHeight() {
        int h = 0;
        for (FlatLayerInfo l : layers) h += l.height();
        return h;
    }
}
