// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.gossip.GossipContainer: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.gossip;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** What a villager has heard about each player: a running total per gossip type. */
public class GossipContainer {
    private final Map<UUID, Map<GossipType, Integer>> gossips = new HashMap<>();

    public void m_26191_(UUID target, GossipType type, int amount) {
        Map<GossipType, Integer> of = gossips.computeIfAbsent(target, k -> new EnumMap<>(GossipType.class));
        int v = Math.max(0, of.getOrDefault(type, 0) + amount);
        if (v == 0) of.remove(type); else of.put(type, v);
    }

    /** Host-internal: the total of one gossip type about a player. */
    public int total(UUID target, GossipType type) {
        Map<GossipType, Integer> of = gossips.get(target);
        return of == null ? 0 : of.getOrDefault(type, 0);
    }
}
