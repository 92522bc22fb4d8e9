// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootContext: only what Inkwright uses; not the real class.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params;
    private final ResourceLocation queriedLootTableId;

    /** Host-internal: a loot roll in a level, with its parameters and the table asked for. */
    public LootContext(ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params, ResourceLocation queriedLootTableId) {
        this.level = level;
        this.random = random;
        this.params = new HashMap<>(params);
        this.queriedLootTableId = queriedLootTableId;
    }

    public RandomSource m_230907_() {
        return random;
    }

    @SuppressWarnings("unchecked")
    public <T> T m_78953_(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    public ServerLevel level() {
        return level;
    }

    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }
}
