package dev.evrevik.inkwright.common.entity.serpent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * <p>Layout of the openings cut into a spire's wall and of the flight paths
 * that lead to and from them.</p>
 *
 * <p>Heights are measured in vertical units of {@code (crown-foot)/96} above
 * the spire's foot, radii in horizontal units of {@code footRadius/13} from
 * its axis.</p>
 */
public final class SpireBreach {

    public record Site(
            /** Yaw offset from the spire's angle. */
            double off,
            /** Opening band, in rows. */
            int low, int high,
            /** Radial extent of the opening, in radial units. */
            double inner, double outer,
            /** Hold position: radius and height, in layout units. */
            double holdR, double holdUp,
            /** Yaw offset, from the spire's angle, of the approach leg. */
            double turn,
            /** Chamber the site belongs to. */
            int chamber
    ) {}

    /** Breach sites, indexed by the site numbers used throughout. */
    static final Site[] SITES = {
            new Site(0.0,                 55, 59,  9.0, 12.6, 17.6, 58.7,  0.0, 3),
            new Site(-0.9162978572970228, 57, 61,  9.0, 12.6, 17.6, 60.7, -0.7853981633974483, 3),
            new Site(0.7853981633974483,  55, 59,  9.0, 12.6, 17.6, 58.7,  1.178097245096172, 3),
            new Site(1.439896632895322,   57, 61,  9.0, 12.6, 17.6, 60.7,  1.5707963267948966, 3),
            new Site(2.0943951023931957,  58, 62,  8.9, 12.5, 17.5, 61.7,  1.9634954084936211, 3),
            new Site(2.7488935718910694,  58, 62,  8.9, 12.5, 17.5, 61.7,  2.617993877991495, 3),
            new Site(1.9634954084936211,  85, 89,  8.2, 11.8, 16.8, 87.7,  1.439896632895322, 5),
            new Site(2.879793265790644,   85, 89,  8.2, 11.8, 16.8, 87.7,  2.3561944901923457, 5),
    };

    /**
     * In radial units: the cut is 5.2 units wide.
     */
    public static final double HALF_WIDTH = 2.6;
    /**
     * INNER through HOLD_UP repeat site 0's values.
     */
    public static final double INNER = 9.0;
    public static final double OUTER = 12.6;
    public static final int LOW = 55;
    public static final int HIGH = 59;
    public static final double HOLD_R = 17.6;
    public static final double HOLD_UP = 58.7;
    public static final int HALF_LOW = 49;
    public static final int HALF_HIGH = 63;
    public static final int HALFWAY = 0;
    public static final int CHAMBER = 16;
    public static final double HOVER_OUT = 2.0;
    public static final double HOVER_UP = 9.0;
    public static final double DIVE_R = 26.0;
    public static final double IN_R = 21.0;
    public static final double TOP_OVER = 6.0;
    public static final double DIVE_OVER = 8.3;
    public static final double IN_OVER = 1.8;
    public static final double OUT_OVER = 2.3;

    private SpireBreach() {}

    public static int count() { return SITES.length; }
    /**
     * Out-of-range numbers throw; check valid() first.
     */
    public static Site site(int site) { return SITES[site]; }

    public static boolean valid(int site) { return site >= 0 && site < SITES.length; }

    /** Horizontal layout unit: the foot radius over 13. */
    private static double across(SerpentSpine.Spire sp) {
        return sp.footRadius() / 13.0;
    }

    /** Vertical layout unit: the spire's height over 96. */
    private static double tall(SerpentSpine.Spire sp) {
        return (sp.crownY() - sp.footY()) / 96.0;
    }

    /** A point relative to the axis: {@code h} horizontal from it, {@code y} absolute. */
    public static Vec3 polar(SerpentSpine.Spire sp, double angle, double h, double y) {
        return new Vec3(sp.axisX() + h * Math.cos(angle), y, sp.axisZ() + h * Math.sin(angle));
    }

    public static double azimuth(SerpentSpine.Spire sp, int site) {
        return sp.angle() + SITES[site].off();
    }

    /** Horizontal unit vector from {@code site} toward the axis. */
    public static Vec3 inward(SerpentSpine.Spire sp, int site) {
        double a = azimuth(sp, site);
        return new Vec3(-Math.cos(a), 0, -Math.sin(a));
    }

    public static Vec3 face(SerpentSpine.Spire sp) { return face(sp, 0); }

    /** Centre of {@code site}'s opening on its inner lip. */
    public static Vec3 face(SerpentSpine.Spire sp, int site) {
        Site s = SITES[site];
        // Midpoint of rows low..high inclusive. For rows 55 to 59, the opening sits at row 57.5.
        return polar(sp, azimuth(sp, site), s.inner() * across(sp),
                sp.footY() + (s.low() + s.high() + 1) * 0.5 * tall(sp));
    }

    public static Vec3 hold(SerpentSpine.Spire sp) { return hold(sp, 0); }

    public static Vec3 hold(SerpentSpine.Spire sp, int site) {
        Site s = SITES[site];
        return polar(sp, azimuth(sp, site), s.holdR() * across(sp), sp.footY() + s.holdUp() * tall(sp));
    }

    public static Vec3 maw(SerpentSpine.Spire sp) { return maw(sp, 0); }

    /** The site's mouth, taken from its hold facing inward. */
    public static Vec3 maw(SerpentSpine.Spire sp, int site) {
        return SerpentSpine.mouth(hold(sp, site), inward(sp, site));
    }

    /** Head position for a mouth at {@code mouth} facing {@code inward}. */
    public static Vec3 headFor(Vec3 mouth, Vec3 inward) {
        Vec3 f = inward.m_82541_();
        // The offsets are in blocks, not layout units, so the head's distance from the mouth does
        // not scale with the spire.
        return mouth.m_82546_(f.m_82490_(6.6000000000000005))
                .m_82549_(SerpentSpine.headUp(f).m_82490_(1.215));
    }

    /** Blocks inside the site's opening band. */
    public static List<BlockPos> cells(SerpentSpine.Spire sp) { return cells(sp, 0); }

    public static List<BlockPos> cells(SerpentSpine.Spire sp, int site) {
        Site st = SITES[site];
        double s = across(sp);
        double v = tall(sp);
        double a = azimuth(sp, site);
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        // The 1.0e-6 nudge keeps a row boundary that lands a rounding error below a whole block
        // from flooring into the block beneath.
        int y0 = (int) Math.floor(sp.footY() + st.low() * v + 1.0e-6);
        // Uses high, not high + 1, so the band covers rows low..high inclusive, while inWindow's
        // top edge reaches high + 1.
        int y1 = (int) Math.floor(sp.footY() + st.high() * v + 1.0e-6);
        // Two blocks beyond the outer radius, so the square scan of 2 * reach + 1 columns on each
        // axis encloses the whole opening.
        int reach = (int) Math.ceil(st.outer() * s + 2);
        int x0 = (int) Math.floor(sp.axisX()) - reach;
        int z0 = (int) Math.floor(sp.axisZ()) - reach;
        List<BlockPos> out = new ArrayList<>();
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x0 + 2 * reach; x++) {
            for (int z = z0; z <= z0 + 2 * reach; z++) {
                // Block centres, not corners, are projected onto the site's azimuth: radial runs
                // along it, tangent across it.
                double dx = x + 0.5 - sp.axisX();
                double dz = z + 0.5 - sp.axisZ();
                double radial = dx * ca + dz * sa;
                double tangent = -dx * sa + dz * ca;
                if (Math.abs(tangent) <= HALF_WIDTH * s
                        && radial >= st.inner() * s && radial <= st.outer() * s) {
                    out.add(new BlockPos(x, y, z));
                }
            }}
        }
        return out;
    }

    /** Whether a point lies in the site's opening, widened slightly and extended inward. */
    public static boolean inWindow(SerpentSpine.Spire sp, double x, double y, double z) {
        return inWindow(sp, 0, x, y, z);
    }

    public static boolean inWindow(SerpentSpine.Spire sp, int site, double x, double y, double z) {
        Site st = SITES[site];
        double s = across(sp);
        double v = tall(sp);
        // The 0.30 margins are in blocks and do not scale with the spire.
        double low = sp.footY() + st.low() * v - 0.30;
        double high = sp.footY() + (st.high() + 1) * v + 0.30;
        if (y < low || y > high) return false;
        double a = azimuth(sp, site);
        double dx = x - sp.axisX();
        double dz = z - sp.axisZ();
        double radial = dx * Math.cos(a) + dz * Math.sin(a);
        double tangent = -dx * Math.sin(a) + dz * Math.cos(a);
        // No outer radial limit, and a tangent limit of 3.2 against HALF_WIDTH's 2.6, so a point
        // out past the wall or just beside the cut still counts.
        return Math.abs(tangent) <= 3.2 * s
                && radial >= (st.inner() - 0.6) * s;
    }

    /** Radius, in radial units, of the central column a player must stand outside. */
    public static final double NEWEL = 3.3;

    private static boolean inside(SerpentSpine.Spire sp, Player p, double margin) {
        // Strictly between the column and the wall less margin. A larger margin keeps the player
        // further from the wall.
        double h = Math.hypot(p.m_20185_() - sp.axisX(), p.m_20189_() - sp.axisZ());
        return h > NEWEL * across(sp) && h < sp.radiusAt(p.m_20186_()) - margin;
    }

    /** On the ground in the lowest rows, clear of the central column and the wall. */
    public static boolean atDoor(SerpentSpine.Spire sp, Player p) {
        double y = p.m_20186_() - sp.footY();
        // The lowest 17 rows, with a 3-block clearance from the wall.
        return y >= 0.5 && y < 17.0 * tall(sp) && p.m_20096_()
                && inside(sp, p, 3.0);
    }

    public static boolean halfway(SerpentSpine.Spire sp, Player p) {
        double y = p.m_20186_() - sp.footY();
        return y >= HALF_LOW * tall(sp) && y < HALF_HIGH * tall(sp)
                && p.m_20096_() && !p.m_6147_() && inside(sp, p, 1.0);
    }

    /** Whether the player is inside the first site's chamber. */
    public static boolean inChamber(SerpentSpine.Spire sp, Player p) {
        return inChamber(sp, SITES[0].chamber(), p);
    }

    public static boolean inChamber(SerpentSpine.Spire sp, int k, Player p) {
        double y = p.m_20186_() - sp.footY();
        // Chamber k starts at row 16k and stops before row 16k + 15. For example, chamber 3 spans
        // rows 48 to 63 and holds the bands of sites 0 to 5.
        return y >= k * CHAMBER * tall(sp)
                && y < (k * CHAMBER + CHAMBER - 1) * tall(sp)
                && inside(sp, p, 0.0);
    }

    /** Which chamber a height is in. */
    public static int chamberOf(SerpentSpine.Spire sp, double y) {
        // Floors, so heights below the foot give negative chambers.
        return (int) Math.floor((y - sp.footY()) / (CHAMBER * tall(sp)));
    }

    /** Whether {@code feet} lie within the spire body, outside the central column. */
    public static boolean climbing(SerpentSpine.Spire sp, net.minecraft.world.phys.Vec3 feet) {
        double h = Math.hypot(feet.f_82479_ - sp.axisX(), feet.f_82481_ - sp.axisZ());
        return feet.f_82480_ > sp.footY() && feet.f_82480_ < sp.crownY()
                && h > NEWEL * across(sp) && h < sp.radiusAt(feet.f_82480_);
    }

    /**
     * Whether {@code feet} are in the site's chamber or the one below it, and
     * within {@code within} radial units of its face.
     */
    public static boolean near(SerpentSpine.Spire sp, int site, Vec3 feet, double within) {
        int k = chamberOf(sp, feet.f_82480_);
        int c = SITES[site].chamber();
        // True when the feet are in the site's chamber or the one below it. The face distance is
        // measured from 0.9 above the feet.
        return (c == k || c == k + 1)
                && face(sp, site).m_82554_(feet.m_82520_(0, 0.9, 0)) <= within * across(sp);
    }

    public static List<Vec3> diveIn(SerpentSpine.Spire sp, Vec3 from) {
        return diveIn(sp, 0, from);
    }

    /** Waypoints from {@code from} out past the arena, around the spire and in to the site's hold. */
    public static List<Vec3> diveIn(SerpentSpine.Spire sp, int site, Vec3 from) {
        Site st = SITES[site];
        double s = across(sp);
        double v = tall(sp);
        double a = azimuth(sp, site);
        double rho = sp.angle() + st.turn();
        double top = sp.floor() + TOP_OVER * v;
        double holdY = sp.footY() + st.holdUp() * v;
        List<Vec3> t = new ArrayList<>();
        t.add(from);
        t.add(polar(sp, rho, sp.arenaRadius() + 2.0 * s, sp.floor() + 9.0 * v));
        // 26.0, 8.3 and 21.0 equal DIVE_R, DIVE_OVER and IN_R but are written out, so editing
        // those constants leaves this path unchanged.
        t.add(polar(sp, rho, 26.0 * s, top));
        t.addAll(round(sp, rho, a, top, false));
        t.add(polar(sp, a, 26.0 * s, holdY + 8.3 * v));
        t.add(polar(sp, a, 21.0 * s, holdY + 1.8 * v));
        t.add(hold(sp, site));
        return t;
    }

    public static List<Vec3> climbOut(SerpentSpine.Spire sp, Vec3 from) {
        return climbOut(sp, 0, from);
    }

    /** Waypoints from {@code from} out of the site, around the spire and back past the arena. */
    public static List<Vec3> climbOut(SerpentSpine.Spire sp, int site, Vec3 from) {
        Site st = SITES[site];
        double s = across(sp);
        double v = tall(sp);
        double a = azimuth(sp, site);
        double rho = sp.angle() + st.turn();
        double top = sp.floor() + TOP_OVER * v;
        double holdY = sp.footY() + st.holdUp() * v;
        List<Vec3> t = new ArrayList<>();
        t.add(from);
        // Leaves 2.3 rows above the hold, against 1.8 on the way in.
        t.add(polar(sp, a, 21.0 * s, holdY + 2.3 * v));
        t.add(polar(sp, a, 26.0 * s, holdY + 8.3 * v));
        t.addAll(round(sp, rho, a, top, true));
        t.add(polar(sp, rho, 26.0 * s, top));
        t.add(polar(sp, rho, sp.arenaRadius() + 2.0 * s, sp.floor() + 9.0 * v));
        return t;
    }

    /** Through the turn, from {@code rho} to {@code a}, in circumferential steps. */
    private static List<Vec3> round(SerpentSpine.Spire sp,
                                    double rho, double a, double y, boolean back) {
        List<Vec3> out = new ArrayList<>();
        // atan2 wraps the difference into (-pi, pi], so the arc always takes the shorter way
        // round.
        double d = Math.atan2(Math.sin(a - rho), Math.cos(a - rho));
        // The small epsilon keeps an exact multiple of ARC_STEP from adding a step. For a 30
        // degree turn, n is 3, giving points at 10, 20 and 30 degrees past rho.
        int n = (int) Math.ceil(Math.abs(d) / ARC_STEP - 1.0e-9);
        if (n <= 0) return out;
        double r = 26.0 * across(sp);
        // Includes a but not rho itself; callers add the rho point separately.
        for (int k = 1; k <= n; k++) out.add(polar(sp, rho + d * k / n, r, y));
        // Reversed for climbOut, so the list runs from a back toward rho.
        if (back) Collections.reverse(out);
        return out;
    }

    /** Largest angular step between arc waypoints around the spire. */
    public static final double ARC_STEP = Math.toRadians(10);

    /** Total length of a waypoint path. */
    public static double length(List<Vec3> path) {
        double total = 0;
        for (int i = 1; i < path.size(); i++) total += path.get(i).m_82554_(path.get(i - 1));
        return total;
    }

    /** Point at fraction {@code k} (0..1) along a waypoint path. */
    public static Vec3 along(List<Vec3> path, double k) {
        double total = length(path);
        double want = Math.max(0, Math.min(1, k)) * total;
        for (int i = 1; i < path.size(); i++) {
            double leg = path.get(i).m_82554_(path.get(i - 1));
            // The last leg takes any remaining distance, with t clamped to 1.
            if (want <= leg || i == path.size() - 1) {
                // A zero-length leg jumps to its end instead of dividing by zero.
                double t = leg < 1.0e-9 ? 1.0 : Math.min(1, want / leg);
                return path.get(i - 1).m_165921_(path.get(i), t);
            }
            want -= leg;
        }
        // Reached only for a single-point path. An empty path throws here.
        return path.get(path.size() - 1);
    }

    /** Smoothstep, so legs accelerate and settle rather than arriving. */
    public static double ease(double k) {
        k = Math.max(0, Math.min(1, k));
        // 3k^2 - 2k^3: ease(0.5) is 0.5, and the slope is zero at both ends.
        return k * k * (3 - 2 * k);
    }

}
