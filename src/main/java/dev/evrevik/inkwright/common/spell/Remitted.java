package dev.evrevik.inkwright.common.spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Players who are owed a one-time remission, by UUID, so it is not
 * granted twice.
 */
public final class Remitted {

    private Remitted() {}

    /**
     * Only the presence of a key matters; the value is always TRUE. The map is static, so an entry
     * lasts until it is claimed or cleared.
     */
    private static final Map<UUID, Boolean> OWED = new HashMap<>();

    /** Marks the player as owed a remission. */
    public static void grant(ServerPlayer wright) {
        OWED.put(wright.m_20148_(), Boolean.TRUE);
    }

    public static boolean holds(Player wright) {
        return OWED.containsKey(wright.m_20148_());
    }

    /**
     * Uses up the player's remission.
     *
     * @return whether the player was owed one
     */
    public static boolean claim(Player wright) {
        // remove returns null for an absent key, so a second claim returns false.
        return OWED.remove(wright.m_20148_()) != null;
    }

    /** Forgets every remission. */
    public static void clear() {
        OWED.clear();
    }
}
