// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: only what Inkwright uses; not the real class. The stand-in makes no worlds (no world generation), so creating one does nothing.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    public void m_233157_(String name, LevelSettings settings, WorldOptions options, Function<RegistryAccess, WorldDimensions> dimensions) {
    }
}
