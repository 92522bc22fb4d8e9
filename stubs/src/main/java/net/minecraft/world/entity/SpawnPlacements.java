// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.SpawnPlacements: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

public class SpawnPlacements {
    public enum Type { ON_GROUND, IN_WATER, NO_RESTRICTIONS, IN_LAVA }

    private static final Map<EntityType<?>, Type> PLACEMENTS = new HashMap<>();

    /** Host-internal: records a type's placement (Forge's SpawnPlacementRegisterEvent lands here). */
    public static void register(EntityType<?> type, Type placement) { PLACEMENTS.put(type, placement); }

    public static Type m_21752_(EntityType<?> type) { return PLACEMENTS.getOrDefault(type, Type.NO_RESTRICTIONS); }
}
