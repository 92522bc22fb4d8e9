package dev.evrevik.inkwright.common.entity.stormherd;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Layout of the stormherd arena: a socket and its facing, the floor, conductor rods with their
 *  footings, the apron, the circle, an optional horn fence and the bounds.  Bounds and horn are
 *  given in (u, v) coordinates relative to the socket, u along the facing. */
public final class StormArena {
    public final Vec3 socket;
    public final float facing;
    /** Floor height of the arena. */
    public final double floor;
    /** Conductor rods. */
    public final List<BlockPos> rods;
    /** Footings, kept together with the rods. */
    public final List<BlockPos> footings;
    /** Radius of the apron around the socket; {@link #apronFan} is its angular limit in degrees from the facing. */
    public final double apronRadius;
    public final double apronFan;
    public final Vec3 middle;
    public final double reach;

    // The circle, and the horn fence.
    public final Vec3 circleCentre;
    public final double circleRadius, circleLow, circleHigh;
    public final boolean hasHorn;
    public final double hornU, hornV, hornTop, hornKeep;

    public final double boundsU0, boundsU1, boundsV;

    public StormArena(Vec3 socket, float facing, double floor, List<BlockPos> rods, List<BlockPos> footings,
                      double apronRadius, double apronFan,
                      Vec3 middle, double reach, Vec3 circleCentre, double circleRadius, double circleLow, double circleHigh,
                      boolean hasHorn, double hornU, double hornV, double hornTop, double hornKeep,
                      double boundsU0, double boundsU1, double boundsV) {
        this.socket = socket; this.facing = facing; this.floor = floor;
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists don't
        // reach the arena. Null elements make it throw.
        this.rods = List.copyOf(rods); this.footings = List.copyOf(footings);
        this.apronRadius = apronRadius; this.apronFan = apronFan;
        this.middle = middle; this.reach = reach;
        this.circleCentre = circleCentre; this.circleRadius = circleRadius; this.circleLow = circleLow; this.circleHigh = circleHigh;
        this.hasHorn = hasHorn; this.hornU = hornU; this.hornV = hornV; this.hornTop = hornTop; this.hornKeep = hornKeep;
        this.boundsU0 = boundsU0; this.boundsU1 = boundsU1; this.boundsV = boundsV;
    }

    /** The default arena, laid out in front of the given feet position. */
    public static StormArena standard(Vec3 feet, float yaw) {
        Vec3 u = StormherdMoves.forward(yaw);
        Vec3 middle = feet.m_82549_(u.m_82490_(20));
        // Middle sits 20 blocks ahead along the facing. Bounds run from -24 to 44 along u and ±28
        // across.
        return new StormArena(feet, yaw, feet.f_82480_, List.of(), List.of(), 20, 180,
                middle, 32, middle, 16, 12, 22,
                false, 0, 0, 0, 0, -24, 44, 28);
    }

    /** A smaller test arena, sized by the given reach, circle radius and half-bounds. */
    public static StormArena test(Vec3 feet, float yaw, double reach, double circle, double halfBounds) {
        Vec3 u = StormherdMoves.forward(yaw);
        // Middle sits at half the reach and the apron radius is capped at 20. With reach 24,
        // middle is 12 ahead and the bounds are a square of ±halfBounds.
        Vec3 middle = feet.m_82549_(u.m_82490_(reach * 0.5));
        return new StormArena(feet, yaw, feet.f_82480_, List.of(), List.of(), Math.min(20, reach), 180,
                middle, reach, middle, circle, 6, 10,
                false, 0, 0, 0, 0, -halfBounds, halfBounds, halfBounds);
    }

    public StormArena withRods(List<BlockPos> rods, List<BlockPos> footings) {
        return new StormArena(socket, facing, floor, rods, footings, apronRadius, apronFan, middle, reach,
                circleCentre, circleRadius, circleLow, circleHigh, hasHorn, hornU, hornV, hornTop, hornKeep,
                boundsU0, boundsU1, boundsV);
    }

    public Vec3 u() { return StormherdMoves.forward(facing); }
    /**
     * v is u turned a quarter in the horizontal plane. For u = (0, 0, 1), v = (-1, 0, 0).
     */
    public Vec3 v() { Vec3 u = u(); return new Vec3(-u.f_82481_, 0, u.f_82479_); }

    /**
     * Projects the horizontal offset from the socket onto u and v and ignores y. With u = (1, 0,
     * 0), an offset of (3, 4) in x and z gives (3, 4).
     */
    public double[] uv(Vec3 p) {
        Vec3 u = u();
        double dx = p.f_82479_ - socket.f_82479_, dz = p.f_82481_ - socket.f_82481_;
        return new double[]{ dx * u.f_82479_ + dz * u.f_82481_, -dx * u.f_82481_ + dz * u.f_82479_ };
    }

    /**
     * This is the inverse of uv, with the result placed at floor height: at(3, 4) returns socket
     * plus (3, 4) in x and z for that facing.
     */
    public Vec3 at(double uu, double vv) {
        Vec3 u = u();
        return new Vec3(socket.f_82479_ + uu * u.f_82479_ - vv * u.f_82481_, floor, socket.f_82481_ + uu * u.f_82481_ + vv * u.f_82479_);
    }

    public boolean inBounds(Vec3 p) {
        double[] q = uv(p);
        // The u range may be lopsided, but v is symmetric about the facing line. The standard
        // arena spans 68 along u and 56 across.
        return q[0] >= boundsU0 && q[0] <= boundsU1 && Math.abs(q[1]) <= boundsV;
    }

    /** Whether p lies within apronRadius of the socket and within apronFan degrees of the facing. */
    public boolean inApron(Vec3 p) {
        double dx = p.f_82479_ - socket.f_82479_, dz = p.f_82481_ - socket.f_82481_;
        double d = Math.hypot(dx, dz);
        if (d > apronRadius) return false;
        // A point on the socket has no direction and counts as inside. A fan of 180 or more covers
        // every direction, so the angle test is skipped.
        if (d < 1.0e-6 || apronFan >= 180.0) return true;
        float yaw = StormherdMoves.yawToward(socket, p);
        // The absolute difference applies the fan on both sides, so an apronFan of 45 gives a
        // 90-degree wedge.
        return Math.abs(Mth.m_14177_(yaw - facing)) <= apronFan;
    }

    /** The horn's axis on the floor. */
    public Vec3 hornAxis() { return at(hornU, hornV); }

    /** False only when p is no higher than the horn top and within hornKeep of its axis,
     *  both widened by {@code margin}. */
    public boolean clearOfHorn(Vec3 p, double margin) {
        // With no horn, or above hornTop plus margin, a point is clear. Otherwise its horizontal
        // distance to the axis must exceed hornKeep plus margin.
        if (!hasHorn || p.f_82480_ > hornTop + margin) return true;
        Vec3 a = hornAxis();
        return Math.hypot(p.f_82479_ - a.f_82479_, p.f_82481_ - a.f_82481_) > hornKeep + margin;
    }

    /** The top centre of a rod block. */
    public static Vec3 tip(BlockPos rod) { return new Vec3(rod.m_123341_() + 0.5, rod.m_123342_() + 1.0, rod.m_123343_() + 0.5); }

    // serialization ------------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        putVec(t, "Socket", socket);
        t.m_128350_("Facing", facing);
        t.m_128347_("Floor", floor);
        t.m_128365_("Rods", posList(rods));
        t.m_128365_("Footings", posList(footings));
        t.m_128347_("Apron", apronRadius);
        t.m_128347_("ApronFan", apronFan);
        putVec(t, "Middle", middle);
        t.m_128347_("Reach", reach);
        putVec(t, "Circle", circleCentre);
        t.m_128347_("CircleRadius", circleRadius);
        t.m_128347_("CircleLow", circleLow);
        t.m_128347_("CircleHigh", circleHigh);
        // Horn fields are written only when present. load restores hasHorn from the presence of
        // HornU, so a hornless arena round-trips as hornless.
        if (hasHorn) {
            t.m_128347_("HornU", hornU);
            t.m_128347_("HornV", hornV);
            t.m_128347_("HornTop", hornTop);
            t.m_128347_("HornKeep", hornKeep);
        }
        t.m_128347_("BoundsU0", boundsU0);
        t.m_128347_("BoundsU1", boundsU1);
        t.m_128347_("BoundsV", boundsV);
        return t;
    }

    /** {@code null} when the tag has no socket; when "Relative" is set, positions are offset by {@code origin}. */
    public static StormArena load(CompoundTag t, BlockPos origin) {
        // 9 = list tag
        if (!t.m_128425_("Socket", 9)) return null;

        boolean rel = t.m_128471_("Relative");
        // Relative offsets apply to socket, floor, middle, circle, rods and footings, and to
        // hornTop only when there is a horn. Horn u and v, hornKeep, bounds and facing are
        // socket-relative and stay as stored.
        Vec3 o = rel ? Vec3.m_82528_(origin) : Vec3.f_82478_;
        BlockPos ob = rel ? origin : BlockPos.f_121853_;

        Vec3 socket = vec(t, "Socket").m_82549_(o);
        double floor = t.m_128459_("Floor") + o.f_82480_;

        List<BlockPos> rods = new ArrayList<>();
        for (BlockPos p : posList(t.m_128437_("Rods", 9))) rods.add(p.m_121955_(ob));
        List<BlockPos> footings = new ArrayList<>();
        for (BlockPos p : posList(t.m_128437_("Footings", 9))) footings.add(p.m_121955_(ob));

        boolean horn = t.m_128441_("HornU");
        return new StormArena(socket, t.m_128457_("Facing"), floor, rods, footings,
                t.m_128459_("Apron"), t.m_128441_("ApronFan") ? t.m_128459_("ApronFan") : 180.0,
                vec(t, "Middle").m_82549_(o), t.m_128459_("Reach"),
                vec(t, "Circle").m_82549_(o), t.m_128459_("CircleRadius"), t.m_128459_("CircleLow"), t.m_128459_("CircleHigh"),
                horn, t.m_128459_("HornU"), t.m_128459_("HornV"), t.m_128459_("HornTop") + (horn ? o.f_82480_ : 0), t.m_128459_("HornKeep"),
                t.m_128459_("BoundsU0"), t.m_128459_("BoundsU1"), t.m_128459_("BoundsV"));
    }

    private static void putVec(CompoundTag t, String key, Vec3 v) {
        ListTag l = new ListTag();
        l.add(DoubleTag.m_128500_(v.f_82479_));
        l.add(DoubleTag.m_128500_(v.f_82480_));
        l.add(DoubleTag.m_128500_(v.f_82481_));
        t.m_128365_(key, l);
    }

    private static Vec3 vec(CompoundTag t, String key) {
        // 6 = double tag
        ListTag l = t.m_128437_(key, 6);
        // A list of anything but three doubles reads as the zero vector.
        return l.size() == 3 ? new Vec3(l.m_128772_(0), l.m_128772_(1), l.m_128772_(2)) : Vec3.f_82478_;
    }

    private static ListTag posList(List<BlockPos> list) {
        ListTag out = new ListTag();
        for (BlockPos p : list) {
            ListTag one = new ListTag();
            one.add(IntTag.m_128679_(p.m_123341_()));
            one.add(IntTag.m_128679_(p.m_123342_()));
            one.add(IntTag.m_128679_(p.m_123343_()));
            out.add(one);
        }
        return out;
    }

    private static List<BlockPos> posList(ListTag list) {
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ListTag one = (ListTag) list.get(i);
            // Entries that are not exactly three ints are dropped. Each element is cast to a list.
            if (one.size() == 3) out.add(new BlockPos(one.m_128763_(0), one.m_128763_(1), one.m_128763_(2)));
        }
        return out;
    }
}
