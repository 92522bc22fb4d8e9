// Stand-in for Forge 47's net.minecraftforge.common.world.PieceBeardifierModifier: only what Inkwright uses; not the real class.
package net.minecraftforge.common.world;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;

public interface PieceBeardifierModifier {
    BoundingBox getBeardifierBox();

    TerrainAdjustment getTerrainAdjustment();

    int getGroundLevelDelta();
}
