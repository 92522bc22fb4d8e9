package dev.evrevik.inkwright.client.render.mark;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

/**
 * The client's store of timed creature marks, keyed by entity id. Each mark records when it was laid and when it lapses,
 * in level game time.
 */
public final class ClientMarks {
    public record Watermark(int colorARGB, boolean mine, long from, long until) {}

    public record Ligature(int partnerId, int colorARGB, long from, long until) {}

    public record DryPoint(int colorARGB, boolean mine, long from, long until) {}

    /** The closing-hand gesture; {@code finish} picks whether the hand finishes its grip or lets go. */
    public record ClosingHand(int colorARGB, boolean finish, long from, long until) {}

    public record StandingCold(int colorARGB, long from, long until) {}

    /** The marks a creature carries right now. Null components are marks the creature does not bear. */
    public record Marks(
            @Nullable Watermark watermark,
            @Nullable Ligature ligature,
            @Nullable DryPoint dryPoint,
            @Nullable ClosingHand closingHand,
            @Nullable StandingCold standingCold) {
        /**
         * Starting point when an entity has no stored marks yet.
         */
        static final Marks NONE = new Marks(null, null, null, null, null);

        /**
         * A record with no component is never kept in the map; put and get remove it instead.
         */
        boolean isEmpty() {
            return watermark == null && ligature == null && dryPoint == null && closingHand == null
                    && standingCold == null;
        }
    }

    /**
     * Values here always carry at least one component.
     */
    private static final Map<Integer, Marks> MARKS = new ConcurrentHashMap<>();

    /** Keys already claimed through {@link #firstSight}. */
    private static final Set<Integer> SEEN = ConcurrentHashMap.newKeySet();

    /** Size past which {@link #SEEN} is emptied, so it cannot grow without limit. */
    private static final int SEEN_MOST = 1024;

    private ClientMarks() {}

    /**
     * Reads 0 while no level is loaded, so a mark laid then is timed from game time 0.
     */
    private static long now() {
        var mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
    }

    /**
     * Every setter replaces only its own component and keeps the others. Calling it again restarts
     * that mark from now for the given number of ticks.
     */
    public static void watermark(int entityId, int colorARGB, boolean mine, int ticks) {
        long at = now();
        put(entityId, m -> new Marks(new Watermark(colorARGB, mine, at, at + ticks), m.ligature(), m.dryPoint(),
                m.closingHand(), m.standingCold()));
    }

    public static void ligature(int entityId, int partnerId, int colorARGB, int ticks) {
        long at = now();
        put(entityId, m -> new Marks(m.watermark(), new Ligature(partnerId, colorARGB, at, at + ticks), m.dryPoint(),
                m.closingHand(), m.standingCold()));
    }

    public static void dryPoint(int entityId, int colorARGB, boolean mine, int ticks) {
        long at = now();
        put(entityId, m -> new Marks(m.watermark(), m.ligature(), new DryPoint(colorARGB, mine, at, at + ticks),
                m.closingHand(), m.standingCold()));
    }

    /** The gesture lasts {@link ClosingHandMark#GESTURE_TICKS}. */
    public static void closingHand(int entityId, int colorARGB, boolean finish) {
        long at = now();
        put(entityId, m -> new Marks(m.watermark(), m.ligature(), m.dryPoint(),
                new ClosingHand(colorARGB, finish, at, at + ClosingHandMark.GESTURE_TICKS), m.standingCold()));
    }

    public static void standingCold(int entityId, int colorARGB, int ticks) {
        long at = now();
        put(entityId, m -> new Marks(m.watermark(), m.ligature(), m.dryPoint(), m.closingHand(),
                new StandingCold(colorARGB, at, at + ticks)));
    }

    /**
     * compute makes the read-modify-write atomic per entity, so setters for different components
     * on one creature cannot lose each other's change. Returning null removes the entry.
     */
    private static void put(int entityId, java.util.function.UnaryOperator<Marks> change) {
        MARKS.compute(entityId, (id, current) -> {
            Marks next = change.apply(current == null ? Marks.NONE : current);
            return next.isEmpty() ? null : next;
        });
    }

    /** The marks this creature carries now, expired components dropped. Null while it bears none. */
    public static @Nullable Marks get(int entityId) {
        var marks = MARKS.get(entityId);
        if (marks == null) return null;
        long now = now();
        // until is exclusive. A mark laid with 0 ticks is never live, and one with 20 ticks shows
        // from `at` to `at + 19`.
        var watermark = marks.watermark() == null || now >= marks.watermark().until() ? null : marks.watermark();
        var ligature = marks.ligature() == null || now >= marks.ligature().until() ? null : marks.ligature();
        var dryPoint = marks.dryPoint() == null || now >= marks.dryPoint().until() ? null : marks.dryPoint();
        var closingHand = marks.closingHand() == null || now >= marks.closingHand().until() ? null : marks.closingHand();
        var standingCold = marks.standingCold() == null || now >= marks.standingCold().until() ? null : marks.standingCold();
        var live = new Marks(watermark, ligature, dryPoint, closingHand, standingCold);
        if (live.isEmpty()) {
            // Remove only the record read above, so one stored in the meantime survives.
            MARKS.remove(entityId, marks);
            return null;
        }
        // Writes back only if the record is unchanged since it was read. If the replace fails, the
        // newer record stays, and the next read prunes it.
        if (!live.equals(marks)) MARKS.replace(entityId, marks, live);
        return live;
    }

    /** Drop a creature's marks now rather than leaving them to lapse on read. */
    public static void forget(int entityId) {
        MARKS.remove(entityId);
    }

    /**
     * Whether this key is seen for the first time; later calls with the same key return false until the set is
     * emptied.
     */
    public static boolean firstSight(int standingKey) {
        // Past 1024 keys everything is forgotten, so keys seen before report true again once.
        if (SEEN.size() > SEEN_MOST) SEEN.clear();
        return SEEN.add(standingKey);
    }

    public static void forgetAll() {
        MARKS.clear();
        SEEN.clear();
    }
}
