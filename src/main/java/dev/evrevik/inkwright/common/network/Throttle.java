package dev.evrevik.inkwright.common.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared per-player rate throttle. Each {@link Kind} keeps its OWN last-tick
 * timestamp so their windows are independent, while one map and one cleanup
 * serve them all.
 *
 * <p>The map keeps an entry per player that was ever throttled, so two hooks
 * clean it: forget a player the moment they log out, and forget everything when
 * the server stops.
 */
public final class Throttle {

    /**
     * At 20 ticks per second this is half a second between figures.
     */
    public static final int DRAWN_FIGURE_TICKS = 10;

    /** Independent emission surfaces sharing the one map AND one cleanup. */
    public enum Kind { FIGURE, DRAFT }

    private static final Map<UUID, long[]> LAST = new HashMap<>();

    private Throttle() {
    }

    /** Throttles the FIGURE surface. */
    public static boolean tooSoon(ServerPlayer player, int minTicks) {
        return tooSoon(player, Kind.FIGURE, minTicks);
    }

    /**
     * True when this player passed under {@code kind} less than {@code minTicks} game
     * ticks ago; otherwise records now and returns false. A failed gate leaves the
     * timestamp untouched, so it does not reset on each refusal.
     */
    public static boolean tooSoon(ServerPlayer player, Kind kind, int minTicks) {
        long now = player.m_9236_().m_46467_();
        // Each player gets one slot per Kind, indexed by ordinal. Zero means that Kind has never
        // passed.
        long[] windows = LAST.computeIfAbsent(player.m_20148_(), id -> new long[Kind.values().length]);
        long last = windows[kind.ordinal()];
        // A zero slot always passes, so the first call per Kind never blocks. With minTicks 10 and
        // last 100, now 105 is refused and the slot stays 100; now 110 passes and records 110.
        if (last != 0L && now - last < minTicks) return true;
        windows[kind.ordinal()] = now;
        return false;
    }

    /** The cleanup hooks; registered through @Mod.EventBusSubscriber. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Hooks {

        private Hooks() {
        }

        @SubscribeEvent
        public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
            // Without this, the map keeps an entry for every player who ever passed a gate.
            LAST.remove(event.getEntity().m_20148_());
        }

        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // Without this, entries would carry over if the server starts again in the same
            // process.
            LAST.clear();
        }
    }
}
