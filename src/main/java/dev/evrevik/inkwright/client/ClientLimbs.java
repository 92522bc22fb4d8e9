package dev.evrevik.inkwright.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client store of each player's lost, wrought, regrowing and
 * calling hand limbs, as synced from the server.
 */
public final class ClientLimbs {

    /**
     * Masks carry one bit per hand. The *Until fields are absolute game times.
     */
    private record Entry(int lostMask, int wroughtMask,
                         long freshUntil,
                         int regrowMask, long regrowUntil,
                         int auraMask, long auraUntil) {}

    /**
     * Holds every mask per player, not only the lost one.
     */
    private static final Map<UUID, Entry> LOST = new ConcurrentHashMap<>();
    /** Client game-time when each player's aura window opened. */
    private static final Map<UUID, Long> AURA_SEEN = new ConcurrentHashMap<>();

    private ClientLimbs() {}

    public static void accept(UUID player, int lostMask, int wroughtMask, long freshUntil,
                              int regrowMask, long regrowUntil,
                              int auraMask, long auraUntil) {
        // All masks empty drops the entry; otherwise it is replaced.
        Entry old = (lostMask == 0 && wroughtMask == 0 && regrowMask == 0 && auraMask == 0)
                ? LOST.remove(player)
                : LOST.put(player, new Entry(lostMask, wroughtMask, freshUntil,
                regrowMask, regrowUntil, auraMask, auraUntil));
        // old is the previous entry, whether it was replaced or removed above.
        int oldAura = old == null ? 0 : old.auraMask();
        // The opening time is stamped only when a new aura bit appears. For example, 0b01 to 0b11
        // restamps, but 0b11 to 0b01 keeps the earlier time.
        if ((auraMask & ~oldAura) != 0) AURA_SEEN.put(player, clientTime());
        else if (auraMask == 0) AURA_SEEN.remove(player);
        // The previous lost mask is passed so SocketBlood can compare old against new.
        SocketBlood.onSync(player,
                old == null ? 0 : old.lostMask(), lostMask, freshUntil);
    }

    /** Client game-time, or 0 off-world. */
    private static long clientTime() {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        return lvl == null ? 0L : lvl.m_46467_();
    }

    /** Lost-limb mask for {@code player}. */
    public static int get(UUID player) {
        Entry e = LOST.get(player);
        return e == null ? 0 : e.lostMask();
    }

    public static int getWrought(UUID player) {
        Entry e = LOST.get(player);
        return e == null ? 0 : e.wroughtMask();
    }

    public static long freshUntil(UUID player) {
        Entry e = LOST.get(player);
        return e == null ? 0L : e.freshUntil();
    }

    /** Hands regrowing now for {@code player}; non-zero only before the regrowth window ends. */
    public static int regrowingNow(UUID player, long nowGt) {
        Entry e = LOST.get(player);
        // Strict comparison: at exactly regrowUntil the result is already 0.
        return (e != null && nowGt < e.regrowUntil()) ? e.regrowMask() : 0;
    }

    /**
     * Hands still unsealed: the regrow mask until
     * {@code regrowUntil − windowTicks × (1 − piecesFrac)}, then 0.
     */
    public static int regrowingUnsealed(UUID player, long nowGt, int windowTicks, float piecesFrac) {
        Entry e = LOST.get(player);
        if (e == null) return 0;
        // Example: regrowUntil 1000, window 200, piecesFrac 0.25 gives pieceAt 850. A piecesFrac
        // of 1 gives regrowUntil, and 0 gives regrowUntil − window.
        long pieceAt = e.regrowUntil() - (long) (windowTicks * (1f - piecesFrac));
        return nowGt >= pieceAt ? 0 : e.regrowMask();
    }

    /** When the regrowth window closes for {@code player} (0 = none). */
    public static long regrowUntil(UUID player) {
        Entry e = LOST.get(player);
        return e == null ? 0L : e.regrowUntil();
    }

    /** Hands whose call is active for {@code player}; non-zero only before the call window ends. */
    public static int auraNow(UUID player, long nowGt) {
        Entry e = LOST.get(player);
        return (e != null && nowGt < e.auraUntil()) ? e.auraMask() : 0;
    }

    /** When the call window closes for {@code player} (0 = none). */
    public static long auraUntil(UUID player) {
        Entry e = LOST.get(player);
        return e == null ? 0L : e.auraUntil();
    }

    /** Game-time the {@code player}'s call window opened (0 = none). */
    public static long auraSeenAt(UUID player) {
        Long t = AURA_SEEN.get(player);
        return t == null ? 0L : t;
    }

    public static void forget() {
        LOST.clear();
        AURA_SEEN.clear();
    }
}
