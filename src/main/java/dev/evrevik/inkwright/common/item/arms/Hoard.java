package dev.evrevik.inkwright.common.item.arms;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * A player's hoard of names: which {@link HoardName}s have been
 * fired and which hidden ones earned, each a bitmask, persisted
 * with the player and mirrored to the client.
 *
 * <p>Depth is read off the masks, never stored:</p>
 * <ul>
 *   <li><b>Deepening</b> - the fired mask's bit count,
 *       {@value #DEEPENING} to count as deepened.</li>
 *   <li><b>Cradle</b> - earned when a lapse ends with health at
 *       or below {@value #CRADLE_HEALTH} of the maximum.</li>
 *   <li><b>{@code EA}</b> - a clock that falls due
 *       {@value #UNWRITTEN_TICKS} ticks after it is started.</li>
 * </ul>
 *
 * <p>{@link #pool} is the set of names open to the player.</p>
 */
public class Hoard {

    /** Names fired to count as deepened. */
    public static final int DEEPENING = 6;

    /** The health fraction at or below which the Cradle is earned. */
    public static final float CRADLE_HEALTH = 0.3F;

    /** Ticks after the {@code EA} clock starts before it falls
     *  due. Twenty seconds. */
    public static final int UNWRITTEN_TICKS = 400;

    /** One bit for every {@link HoardName}. */
    private static final int MASK = (1 << HoardName.values().length) - 1;

    /**
     * Only the two masks are saved. The EA clock is not.
     */
    private static final String TAG_FIRED = "Fired";
    private static final String TAG_EARNED = "Earned";

    /** Names fired at least once, one bit each. */
    private int firedNames;

    /** Hidden names earned, one bit each. */
    private int earnedNames;

    /** World time when the pending {@code EA} falls due, or 0
     *  when none is pending. */
    private long eaDueAt;

    /** The client's copy of the fired mask. */
    private static int shownFired;

    // ── The record, read ──────────────────────────────────────

    public int firedMask() { return firedNames; }

    public int earnedMask() { return earnedNames; }

    public int deepening() { return Integer.bitCount(firedNames); }

    public boolean deepened() { return deepening() >= DEEPENING; }

    public boolean hasEarned(HoardName name) {
        // Name ids must stay in 0 to 30 to fit an int mask.
        return (earnedNames & (1 << name.id())) != 0;
    }

    /**
     * The names open to this record: the common names always,
     * the deep names once {@link #DEEPENING} names have fired,
     * hidden names once earned.
     *
     * @return an unmodifiable list in {@link HoardName} order
     */
    public List<HoardName> pool() {
        // Common names are always open, deep names once deepened, and hidden names only when
        // earned.
        List<HoardName> open = new ArrayList<>();
        boolean deep = deepened();
        for (HoardName name : HoardName.values()) {
            boolean present = switch (name.depth()) {
                case COMMON -> true;
                case DEEP -> deep;
                case HIDDEN -> hasEarned(name);
            };
            if (present) open.add(name);
        }
        return Collections.unmodifiableList(open);
    }

    // ── The record, written ───────────────────────────────────

    /** Mark a name as fired.
     *
     * @return {@code true} when the bit was new */
    public boolean note(HoardName name) {
        int bit = 1 << name.id();
        // Refiring a noted name returns false, which callers use to skip a sync.
        if ((firedNames & bit) != 0) return false;
        firedNames |= bit;
        return true;
    }

    /** Earn a hidden name. A no-op on names that are not hidden.
     *
     * @return {@code true} when the name was newly earned */
    public boolean earn(HoardName name) {
        // Only HIDDEN names can be earned. Any other name returns false and leaves the mask
        // unchanged.
        if (name.depth() != HoardName.Depth.HIDDEN) return false;
        int bit = 1 << name.id();
        if ((earnedNames & bit) != 0) return false;
        earnedNames |= bit;
        return true;
    }

    /** Start, or restart, the {@code EA} clock. */
    public void noteEa(long now) { eaDueAt = now + UNWRITTEN_TICKS; }

    /** Whether the pending {@code EA} has fallen due; clears the
     *  clock when it has.
     *
     * @return {@code true} exactly when the clock ran out */
    public boolean eaDue(long now) {
        // 0 means no clock. Once due it clears, so it reports true only once per start.
        if (eaDueAt == 0L || now < eaDueAt) return false;
        eaDueAt = 0L;
        return true;
    }

    /** Whether an {@code EA} clock is running. */
    public boolean waitingOnEa() { return eaDueAt != 0L; }

    // ── Persistence ───────────────────────────────────────────

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(TAG_FIRED, firedNames);
        tag.m_128405_(TAG_EARNED, earnedNames);
        return tag;
    }

    /** Restore from savedata. Unknown bits are masked off, and
     *  the {@code EA} clock is not persisted. */
    public void load(CompoundTag tag) {
        // Masking drops bits for names no longer present. With 32 or more names MASK becomes 0 and
        // clears everything.
        firedNames = tag.m_128451_(TAG_FIRED) & MASK;
        earnedNames = tag.m_128451_(TAG_EARNED) & MASK;
        // Any running EA clock is dropped on load.
        eaDueAt = 0L;
    }

    /** Copy both masks from another hoard; the {@code EA} clock
     *  is not copied. */
    public void copyFrom(Hoard other) {
        // This hoard's EA clock keeps its current value.
        firedNames = other.firedNames;
        earnedNames = other.earnedNames;
    }

    // ── Per-player access ─────────────────────────────────────

    /**
     * Read a wright's hoard - null where the player has no hoard
     * capability.
     */
    @Nullable
    public static Hoard of(Player wright) {
        return wright.getCapability(HoardCapability.HOARD).orElse(null);
    }

    /** Mark {@code arm} as fired, syncing when it was new. */
    public static void loosed(Player wright, HoardName arm) {
        Hoard hoard = of(wright);
        // Syncs only on a new bit, so repeat firings send nothing.
        if (hoard != null && hoard.note(arm)) sync(wright, hoard);
    }

    /** Grant {@link HoardName#FIRST} once
     *  {@code HoardName.distinct(hand)} reaches eight. */
    public static void dealt(Player wright, int hand) {
        // FIRST needs at least eight distinct, as HoardName.distinct counts them, in the hand.
        if (HoardName.distinct(hand) < 8) return;
        grant(wright, HoardName.FIRST);
    }

    /** {@link HoardName#CRADLE}: a lapse ended with something
     *  hanging and health at or below {@link #CRADLE_HEALTH} of
     *  the maximum. */
    public static void lapsed(Player wright, int hanging) {
        // A lapse with nothing hanging never earns CRADLE.
        if (hanging <= 0) return;
        float ceiling = wright.m_21233_();
        // A zero maximum would make every health qualify, so it is skipped.
        if (ceiling <= 0.0F) return;
        // Example: with a maximum of 20, health must be 6 or less.
        if (wright.m_21223_() > ceiling * CRADLE_HEALTH) return;
        grant(wright, HoardName.CRADLE);
    }

    /** Start the {@code EA} clock at the current game time. */
    public static void eaFired(Player wright) {
        Hoard hoard = of(wright);
        // The clock uses the wright's level game time, so eaDue must be given the same clock.
        if (hoard != null) hoard.noteEa(wright.m_9236_().m_46467_());
    }

    /** The names open to the wright; the common names alone
     *  where no hoard is present. */
    public static List<HoardName> availableTo(Player wright) {
        Hoard hoard = of(wright);
        // Without a hoard only the common names are open.
        return hoard == null ? HoardName.common() : hoard.pool();
    }

    private static void grant(Player wright, HoardName name) {
        Hoard hoard = of(wright);
        if (hoard != null && hoard.earn(name)) sync(wright, hoard);
    }

    /** Mirror the record to the player's client. Only server
     *  players are synced. */
    public static void sync(Player wright) {
        Hoard hoard = of(wright);
        if (hoard != null) sync(wright, hoard);
    }

    private static void sync(Player wright, Hoard hoard) {
        // Client-side players are ignored, so calling this on the client does nothing.
        if (wright instanceof ServerPlayer served) {
            InkwrightNetwork.syncHoard(served, hoard);
        }
    }

    // ── The client's mirror ───────────────────────────────────

    /** Take the server's fired mask for display. */
    public static void accept(int fired, int earned) {
        // Only the fired mask is mirrored. The earned mask is ignored.
        shownFired = fired & MASK;
    }

    public static int shownDeepening() { return Integer.bitCount(shownFired); }

    public static boolean shownDeepened() { return shownDeepening() >= DEEPENING; }

    /** Clear the client's copy. */
    public static void forget() { shownFired = 0; }
}
