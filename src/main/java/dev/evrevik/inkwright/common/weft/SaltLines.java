package dev.evrevik.inkwright.common.weft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The standing straight lines of a level, saved in {@code inkwright_salt_lines.dat}.  A segment that crosses a standing line
 * (in the X/Z plane) is reported as crossed.
 *
 * <p>A line falls once the chunk under its middle is no longer fallow; see {@link #settle}.
 */
public final class SaltLines extends SavedData {

    private static final String FILE = "inkwright_salt_lines";

    /** How far, in blocks, a line reaches past either of its ends when testing a crossing. */
    private static final double BITE = 1.5;

    /** The most lines a level carries at once; past this the oldest are dropped. */
    private static final int MOST = 256;

    /**
     * One standing line.  {@code from}/{@code to} are its ends; {@code laid} is the game time it was laid at.
     */
    public record Line(Vec3 from, Vec3 to, long laid) {
        /** The middle of the line. */
        public Vec3 middle() {
            return from.m_82549_(to).m_82490_(0.5);
        }
    }

    private final List<Line> lines = new ArrayList<>();

    /** The level's record, created on first use. */
    public static SaltLines of(ServerLevel overworld) {
        // Each level keeps its own record in its data storage; an existing file is read, otherwise
        // an empty record is made.
        return overworld.m_8895_().m_164861_(SaltLines::read, SaltLines::new, FILE);
    }

    public List<Line> all() {
        // This is the live list, not a copy; changes made through it skip setDirty and the MOST
        // cap.
        return lines;
    }

    /** Lay one.  Past {@link #MOST} the oldest goes first. */
    public void lay(Vec3 from, Vec3 to, long gameTime) {
        while (lines.size() >= MOST) lines.remove(0);
        // The loop leaves at most MOST - 1 lines, so after this add the list holds at most MOST;
        // index 0 is the oldest because lines are only appended.
        lines.add(new Line(from, to, gameTime));
        m_77762_();
    }

    /**
     * Drops and returns the lines whose middle lies over a loaded chunk that is no longer fallow.  A line over an unloaded
     * chunk, or a chunk with no capability attached, holds.
     */
    public List<Line> settle(ServerLevel level) {
        if (lines.isEmpty()) return List.of();
        long now = level.m_46467_();
        List<Line> dropped = new ArrayList<>();
        Iterator<Line> it = lines.iterator();
        while (it.hasNext()) {
            Line line = it.next();
            BlockPos mid = BlockPos.m_274446_(line.middle());
            // getChunkNow never loads a chunk, so settling does not pull chunks in; null means not
            // loaded and the line stays.
            LevelChunk chunk = level.m_7726_().m_7131_(SectionPos.m_123171_(mid.m_123341_()),
                    SectionPos.m_123171_(mid.m_123343_()));
            if (chunk == null) continue;
            ChunkWeft ground = chunk.getCapability(ChunkWeftCapability.CHUNK_WEFT).orElse(null);
            if (ground == null || ground.isFallow(now)) continue;
            // Removing through the iterator keeps the loop from failing on a list changed under
            // it.
            it.remove();
            dropped.add(line);
        }
        if (!dropped.isEmpty()) m_77762_();
        return dropped;
    }

    /** True when the segment {@code from}-{@code to} is cut by a standing line. */
    public boolean crossed(Vec3 from, Vec3 to) {
        for (Line line : lines) {
            if (meets(from, to, line.from(), line.to())) return true;
        }
        return false;
    }

    /** The point on the first standing line that cuts {@code from}-{@code to}, clamped to the line's ends, or null. */
    @Nullable
    public Vec3 crossing(Vec3 from, Vec3 to) {
        for (Line line : lines) {
            if (meets(from, to, line.from(), line.to())) {
                // the parameter along the standing line at which the segment cuts it
                double denom = (to.f_82479_ - from.f_82479_) * (line.to().f_82481_ - line.from().f_82481_)
                        - (to.f_82481_ - from.f_82481_) * (line.to().f_82479_ - line.from().f_82479_);
                // This is the same value as u in meets; denom equals meets' denominator and is not
                // near zero because meets already passed.
                double t = ((line.from().f_82479_ - from.f_82479_) * (to.f_82481_ - from.f_82481_)
                        - (line.from().f_82481_ - from.f_82481_) * (to.f_82479_ - from.f_82479_)) / denom;
                // The cut may fall up to BITE past an end; clamping puts the point back on the
                // line, with Y taken between the line's own ends.
                t = Math.max(0, Math.min(1, t));
                return line.from().m_82549_(line.to().m_82546_(line.from()).m_82490_(t));
            }
        }
        return null;
    }

    /**
     * Do the two segments cross in the X/Z plane.  The first segment must be cut within its own ends; the line may be cut
     * up to {@link #BITE} blocks beyond either of its ends.
     */
    private static boolean meets(Vec3 from, Vec3 to, Vec3 lineFrom, Vec3 lineTo) {
        double dx = to.f_82479_ - from.f_82479_, dz = to.f_82481_ - from.f_82481_;
        double ldx = lineTo.f_82479_ - lineFrom.f_82479_, ldz = lineTo.f_82481_ - lineFrom.f_82481_;
        double denom = dx * ldz - dz * ldx;
        // A segment of zero length in X/Z also gives a zero denominator, so it never meets;
        // overlapping collinear segments are not reported either.
        if (Math.abs(denom) < 1.0e-6) return false;     // parallel

        double px = lineFrom.f_82479_ - from.f_82479_, pz = lineFrom.f_82481_ - from.f_82481_;
        double t = (px * ldz - pz * ldx) / denom;       // along the first segment
        double u = (px * dz - pz * dx) / denom;         // along the line

        // BITE in blocks as a fraction of the line's length: a 10-block line gives 0.15, so u may
        // run from -0.15 to 1.15.
        double span = BITE / Math.max(1.0e-6, Math.sqrt(ldx * ldx + ldz * ldz));
        return t >= 0 && t <= 1 && u >= -span && u <= 1 + span;
    }

    // ---- persistence ---------------------------------------------------------

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Line l : lines) {
            CompoundTag t = new CompoundTag();
            t.m_128347_("FromX", l.from().f_82479_);
            t.m_128347_("FromY", l.from().f_82480_);
            t.m_128347_("FromZ", l.from().f_82481_);
            t.m_128347_("ToX", l.to().f_82479_);
            t.m_128347_("ToY", l.to().f_82480_);
            t.m_128347_("ToZ", l.to().f_82481_);
            t.m_128356_("Laid", l.laid());
            list.add(t);
        }
        tag.m_128365_("Lines", list);
        return tag;
    }

    private static SaltLines read(CompoundTag tag) {
        SaltLines store = new SaltLines();
        // 10 is the compound tag type; a missing Lines list reads as empty.  Loading does not trim
        // to MOST; the next lay does.
        ListTag list = tag.m_128437_("Lines", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            store.lines.add(new Line(
                    new Vec3(t.m_128459_("FromX"), t.m_128459_("FromY"), t.m_128459_("FromZ")),
                    new Vec3(t.m_128459_("ToX"), t.m_128459_("ToY"), t.m_128459_("ToZ")),
                    t.m_128454_("Laid")));
        }
        return store;
    }
}
