package dev.evrevik.inkwright.common.item.arms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * The named forms a hand socket can be dealt, and the whole of their data.
 *
 * <p>A hand is eight sockets of one nibble each, holding the form's ordinal, so there can be no more
 * than sixteen names.
 */
public enum HoardName {
    // ---- Common rows. Ordinals are the ids packed into hands. ----
    LANCE       ("lance",       4.0f,  2.4, 0.55f, 2, 1.4, Depth.COMMON, false),
    FALCHION    ("falchion",    5.5f,  1.9, 0.45f, 1, 1.7, Depth.COMMON, false),
    GREATBLADE  ("greatblade",  8.0f,  1.4, 0.28f, 2, 2.4, Depth.COMMON, false),
    HARROW      ("harrow",      5.0f,  2.0, 0.50f, 1, 1.6, Depth.COMMON, false),
    CHAIN_SHOT  ("chain_shot",  3.2f,  1.7, 0.40f, 1, 1.5, Depth.COMMON, false),
    SPLITTER    ("splitter",    2.4f,  2.2, 0.35f, 1, 1.5, Depth.COMMON, false),
    QUARREL     ("quarrel",     4.6f,  2.6, 0.00f, 1, 1.3, Depth.COMMON, false), // homing off
    CENSER      ("censer",      4.0f,  1.6, 0.45f, 1, 1.8, Depth.COMMON, false),

    // ---- Deep rows. ----
    KEY         ("key",         4.2f,  2.1, 0.30f, 1, 1.5, Depth.DEEP,   false),
    STANDARD    ("standard",    3.0f,  1.8, 0.00f, 0, 1.6, Depth.DEEP,   false),
    MIRROR      ("mirror",      2.0f,  1.5, 0.00f, 0, 1.2, Depth.DEEP,   false),

    // ---- Hidden rows. ----
    CRADLE      ("cradle",      5.0f,  1.9, 0.50f, 1, 1.7, Depth.HIDDEN, false),
    UNWRITTEN   ("unwritten",   0.0f,  2.0, 0.60f, 1, 1.5, Depth.HIDDEN, false),
    /**
     * FIRST is the only row with unique set, so it is the only form deal can take out of the pool.
     * At 16.0 damage it also counts as heavy, along with GREATBLADE.
     */
    FIRST       ("first",      16.0f,  2.0, 0.80f, 3, 3.2, Depth.HIDDEN, true),
    ;

    /** Lookup key of the form. */
    private final String key;
    private final float damage;
    private final double speed;
    private final float homing;
    private final int pierce;
    private final double cut;
    private final Depth depth;
    private final boolean unique;

    HoardName(String key, float damage, double speed, float homing, int pierce, double cut, Depth depth,
              boolean unique) {
        this.key = key;
        this.damage = damage;
        this.speed = speed;
        this.homing = homing;
        this.pierce = pierce;
        this.cut = cut;
        this.depth = depth;
        this.unique = unique;
    }

    public enum Depth {
        COMMON, DEEP, HIDDEN
    }

    /** Mask for one socket's four bits. */
    private static final int NIBBLE = 0xF;
    private static final List<HoardName> COMMON;

    static {
        // Checked when the class loads, so a seventeenth row fails at first use rather than
        // spilling its ordinal into the next socket's bits.
        if (values().length > 16) {
            throw new IllegalStateException(
                    "A hand socket is one nibble, so there is room for sixteen names and no more.");
        }
        // Built from depth rather than written as a list, so moving a form between rows is one edit.
        List<HoardName> common = new java.util.ArrayList<>();
        for (HoardName name : values()) {
            if (name.depth == Depth.COMMON) {
                common.add(name);
            }
        }
        COMMON = Collections.unmodifiableList(common);
    }

    // ---- Accessors ----
    public int id() { return ordinal(); }
    public String key() { return key; }
    public float damage() { return damage; }
    public double speed() { return speed; }
    public float homing() { return homing; }
    public int pierce() { return pierce; }
    public double cut() { return cut; }
    public Depth depth() { return depth; }
    public boolean unique() { return unique; }

    /** Judged by damage: at least as heavy as the greatblade. */
    public boolean heavy() { return damage >= GREATBLADE.damage; }

    // ---- Lookups ----

    /** Fails soft: an unknown id falls back to {@link #FALCHION}. */
    public static HoardName byId(int id) {
        HoardName[] all = values();
        // Fourteen rows use ordinals 0..13, so nibbles 14 and 15 read back as FALCHION, and so
        // does any negative id.
        return (id >= 0 && id < all.length) ? all[id] : FALCHION;
    }

    /** The common rows, which are also the fallback pool. */
    public static List<HoardName> common() {
        return COMMON;
    }

    /**
     * Unlike common(), this scans values() and builds a new list on every call.
     */
    public static List<HoardName> at(Depth depth) {
        List<HoardName> found = new java.util.ArrayList<>();
        for (HoardName name : values()) {
            if (name.depth == depth) {
                found.add(name);
            }
        }
        return Collections.unmodifiableList(found);
    }

    // ---- The pool: who may be dealt what ----

    /**
     * Which names a player may be dealt. Supplied from outside rather than checked here, so this
     * class stays a table.
     */
    @FunctionalInterface
    public interface Pool {
        List<HoardName> availableTo(Player wright);
    }

    /**
     * This is the rule until pool(...) is called, and pool(null) restores it.
     */
    private static Pool pool = wright -> COMMON;

    /**
     * Install the rule for who may be dealt what. A {@code null} rule falls back to the common rows.
     */
    public static void pool(Pool source) {
        pool = source != null ? source : (wright -> COMMON);
    }

    /**
     * What we may offer {@code wright}. A rule that answers {@code null} or nothing falls back to the
     * common rows.
     */
    public static List<HoardName> poolFor(Player wright) {
        List<HoardName> offered = pool.availableTo(wright);
        // An empty answer is treated like null, so this never returns an empty list.
        return offered != null && !offered.isEmpty() ? offered : COMMON;
    }

    // ---- The deal ----

    /**
     * Deal eight nibbles from {@code pool}, deterministically from {@code seed}. A {@code null} or
     * empty pool deals from the common rows.
     *
     * <p>A unique form leaves the pool once drawn, unless it is the last one left.
     */
    public static int deal(List<HoardName> pool, long seed) {
        // The copy keeps unique removals from touching the caller's list. Picks are by index, so
        // the same seed over a reordered pool deals a different hand.
        List<HoardName> available = new java.util.ArrayList<>(
                pool != null && !pool.isEmpty() ? pool : COMMON);
        RandomSource rolls = RandomSource.m_216335_(seed);
        int hand = 0;
        for (int socket = 0; socket < 8; socket++) {
            int pick = rolls.m_188503_(available.size());
            HoardName drawn = available.get(pick);
            // The size check keeps at least one entry, so every later socket still has something
            // to draw.
            if (drawn.unique() && available.size() > 1) {
                available.remove(pick);
            }
            // Socket n holds bits 4n..4n+3. An ordinal of 13 in socket 0 and 1 in socket 1 gives
            // 0x1D. Any ordinal of 8 or more in socket 7 makes the hand negative.
            hand |= drawn.ordinal() << (socket * 4);
        }
        return hand;
    }

    /** The form in socket {@code socket} (0..7, wrapped) of {@code hand}, fail-soft. */
    public static HoardName in(int hand, int socket) {
        // floorMod wraps any socket into 0..7, so -1 reads socket 7 and 9 reads socket 1.
        int nibble = Math.floorMod(socket, 8) * 4;
        return byId((hand >>> nibble) & NIBBLE);
    }

    /** All eight sockets, in order. */
    public static List<HoardName> spread(int hand) {
        HoardName[] sockets = new HoardName[8];
        for (int socket = 0; socket < sockets.length; socket++) {
            sockets[socket] = in(hand, socket);
        }
        // byId never returns null, so List.of always gets eight entries, and the result is
        // unmodifiable.
        return List.of(sockets);
    }

    /**
     * How many distinct forms {@code hand} holds.
     */
    public static int distinct(int hand) {
        int seen = 0;
        for (int socket = 0; socket < 8; socket++) {
            // One bit per ordinal. Ordinals stay below 16, so the mask fits an int. A hand of 0 is
            // eight LANCEs and counts 1.
            seen |= 1 << in(hand, socket).ordinal();
        }
        return Integer.bitCount(seen);
    }
}
