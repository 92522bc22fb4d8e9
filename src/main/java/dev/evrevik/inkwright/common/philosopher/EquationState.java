/*
 * A client-side snapshot of one caster's Equation, built from a single network packet. The write
 * and read methods stream the fields in one fixed order. Point lists are sent as a count followed
 * by packed longs. On reading, lists are capped and every link index is range-checked, so the
 * helper queries can index LINKS directly. LINKS maps each link number to its pair of vertex
 * indices, which lets junctionLit and drawn answer from the list of lines alone.
 */
package dev.evrevik.inkwright.common.philosopher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** A client-safe image of one caster's Equation. */
public record EquationState(UUID id, UUID caster, BlockPos bell, int radius, int lift,
                            EquationPhase phase, long phaseStart, long phaseEnd, long serverTime,
                            int roster, int required, int dead, List<BlockPos> vertices,
                            List<Line> lines, List<BlockPos> pen) {

    /** The complete crown: six rim pairs, three meeting chords. */
    public static final int[][] LINKS = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0},
                                         {0, 3}, {1, 4}, {2, 5}};
    /**
     * This caps only how many trail and pen points read keeps; write sends every point it is
     * given.
     */
    public static final int TRAIL_MAX = 96;

    /** One drawn line. {@code link} is -1 for a line that joins no known link. */
    public record Line(int link, List<BlockPos> trail) {
        /**
         * Any negative link counts as inert, and read turns out-of-range links into -1, so callers
         * only ever see -1 here.
         */
        public boolean inert() {
            return link < 0;
        }
    }

    /** The point {@code lift} blocks above the centre of the bell. */
    public Vec3 sky() {
        return Vec3.m_82512_(bell).m_82520_(0.0, lift, 0.0);
    }

    /** 0..1 through the current phase at {@code serverTime}, clamped. */
    public float progress() {
        // A phase with zero or negative length counts as finished, which also avoids dividing by
        // zero.
        if (phaseEnd <= phaseStart) return 1F;
        // For example, with phaseStart 100, phaseEnd 200 and serverTime 150 this gives 0.5; at
        // serverTime 250 the raw 1.5 is clamped to 1.
        return Math.max(0F, Math.min(1F, (float) (serverTime - phaseStart) / (float) (phaseEnd - phaseStart)));
    }

    /** Does any drawn line touch this point? */
    public boolean junctionLit(int vertex) {
        for (var line : lines) {
            // The inert check must come first: indexing LINKS with -1 would throw.
            if (!line.inert() && (LINKS[line.link][0] == vertex || LINKS[line.link][1] == vertex)) return true;
        }
        return false;
    }

    /** Has this link already been walked? */
    public boolean drawn(int link) {
        for (var line : lines) if (line.link == link) return true;
        return false;
    }

    /**
     * The field order here must match read exactly; any change needs a matching change there.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130077_(id);
        buf.m_130077_(caster);
        buf.m_130064_(bell);
        buf.m_130130_(radius);
        buf.m_130130_(lift);
        buf.m_130130_(phase.ordinal());
        buf.writeLong(phaseStart);
        buf.writeLong(phaseEnd);
        buf.writeLong(serverTime);
        buf.m_130130_(roster);
        buf.m_130130_(required);
        buf.m_130130_(dead);
        writePoints(buf, vertices);
        buf.m_130130_(lines.size());
        for (var line : lines) {
            buf.m_130130_(line.link + 1);   // -1 as 0 -- never a negative VarInt
            writePoints(buf, line.trail);
        }
        writePoints(buf, pen);
    }

    public static EquationState read(FriendlyByteBuf buf) {
        var id = buf.m_130259_();
        var caster = buf.m_130259_();
        var bell = buf.m_130135_();
        int radius = buf.m_130242_();
        int lift = buf.m_130242_();
        var phase = EquationPhase.of(buf.m_130242_());
        long start = buf.readLong();
        long end = buf.readLong();
        long now = buf.readLong();
        int roster = buf.m_130242_();
        int required = buf.m_130242_();
        int dead = buf.m_130242_();
        // Only six vertices are kept; any extras are still consumed from the buffer by readPoints.
        var vertices = readPoints(buf, 6);
        // At most 32 lines are read, which bounds the size of the list a packet can build.
        int drawn = Math.min(32, buf.m_130242_());
        var lines = new ArrayList<Line>(drawn);
        for (int i = 0; i < drawn; i++) {
            // This undoes the +1 shift from write, so a wire value of 0 becomes -1. A wire value
            // of 10 becomes 9, which is not below LINKS.length (9), so it is stored as inert.
            int link = buf.m_130242_() - 1;
            lines.add(new Line(link >= LINKS.length ? -1 : link, readPoints(buf, TRAIL_MAX)));
        }
        var pen = readPoints(buf, TRAIL_MAX);
        return new EquationState(id, caster, bell, radius, lift, phase, start, end, now,
                                 roster, required, dead, vertices, lines, pen);
    }

    private static void writePoints(FriendlyByteBuf buf, List<BlockPos> points) {
        buf.m_130130_(points.size());
        for (var p : points) buf.writeLong(p.m_121878_());
    }

    /**
     * Every encoded point is read so the following fields stay aligned, but the list holds at most
     * max entries and its starting capacity is also capped.
     */
    private static List<BlockPos> readPoints(FriendlyByteBuf buf, int max) {
        int n = buf.m_130242_();
        var out = new ArrayList<BlockPos>(Math.min(n, max));
        for (int i = 0; i < n; i++) {
            var p = BlockPos.m_122022_(buf.readLong());
            if (i < max) out.add(p);   // always drain the buffer; cap what we keep
        }
        return out;
    }
}
