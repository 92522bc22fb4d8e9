package dev.evrevik.inkwright.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Client store of each player's crests — count, which one is
 * currently flaring, that one's colour, and until when it is lit.
 */
public final class ClientCrestGlow {

    /**
     * litUntilTick is an absolute client game time, not a duration.
     */
    public record Glow(int count, int activeIndex, int colorARGB, long litUntilTick) {}

    private ClientCrestGlow() {}

    private static final Map<UUID, Glow> GLOWS = new ConcurrentHashMap<>();

    public static void accept(UUID player, int count, int activeIndex,
                              int colorARGB, int litTicks) {
        // A count of zero or less means no crests, so the player's entry is dropped.
        if (count <= 0) {
            GLOWS.remove(player);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Off-world the clock reads 0, so litUntilTick becomes just litTicks.
        long now = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        GLOWS.put(player, new Glow(count, activeIndex, colorARGB, now + litTicks));
    }

    /** Whatever a player's last sync said, or null. */
    public static Glow get(UUID player) {
        return GLOWS.get(player);
    }

    public static void forget() {
        GLOWS.clear();
    }
}
