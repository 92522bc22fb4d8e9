/*
 * Lays stone, dirt and turf into a seat tile from a JSON data marker, and picks each stone block
 * from a seeded, deterministic layered pattern. lay parses the marker, builds a SeatRock through
 * of and state, and decodes a base64 table of columns. For each column it stacks stone sampled
 * from at, then dirt, then an optional turf block, writing through put only inside the given box.
 * at mixes two valueNoise fields with hash01 hashes, and searchRight maps a stratum's hash onto
 * the family through the edge table, so the same coordinates always give the same block.
 */
package dev.evrevik.inkwright.common.world.seat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.Base64;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Rock laid from a seat tile's {@code kind: rock} data marker: a per-column
 * table of stone, dirt and turf runs, with the stone picked by a layered
 * pattern read from the same marker.
 */
public final class SeatRock {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int QUIET = 2;

    private final long seed;
    private final BlockState[] family;
    private final double[] edges;
    private final double depth;
    private final double lift;
    private final double liftScale;
    private final double streakScale;
    private final double speckle;
    private final double streakLow;
    private final double streakHigh;

    /**
     * Keeps the arrays it is handed without copying them; of is the parser that builds them from
     * JSON.
     */
    SeatRock(long seed, BlockState[] family, double[] edges, double depth, double lift,
             double liftScale, double streakScale, double speckle, double streakLow, double streakHigh) {
        this.seed = seed;
        this.family = family;
        this.edges = edges;
        this.depth = depth;
        this.lift = lift;
        this.liftScale = liftScale;
        this.streakScale = streakScale;
        this.speckle = speckle;
        this.streakLow = streakLow;
        this.streakHigh = streakHigh;
    }

    /**
     * Reads a seat tile's rock marker and lays its 16x16 columns against
     * {@code origin}, skipping whatever falls outside {@code box}.
     *
     * @return the blocks laid, or -1 when the marker is not a rock or does not
     * read
     */
    public static int lay(String metadata, BlockPos origin, LevelAccessor level, BoundingBox box) {
        JsonObject data;
        try {
            data = JsonParser.parseString(metadata).getAsJsonObject();
        } catch (RuntimeException e) {
            LOGGER.error("A seat tile's data marker is not JSON: {}", metadata, e);
            return -1;
        }
        // A marker with no kind, or another kind, returns -1 without logging, the same result a
        // JSON failure gives, so markers that are not rock pass through quietly.
        if (!data.has("kind") || !"rock".equals(data.get("kind").getAsString())) {
            return -1;
        }
        SeatRock rock;
        BlockState dirt;
        BlockState turf;
        try {
            rock = SeatRock.of(data.getAsJsonObject("pattern"));
            dirt = SeatRock.state(data.get("dirt").getAsString());
            turf = SeatRock.state(data.get("turf").getAsString());
        } catch (RuntimeException | CommandSyntaxException e) {
            LOGGER.error("A seat tile's rock marker names what cannot be laid: {}", metadata, e);
            return -1;
        }
        // base is the first stone layer, relative to origin's y; the origin pair gives the pattern
        // coordinates of this tile's corner, so the stone pattern follows those numbers and not
        // where the seat lands in the world.
        int base = data.get("base").getAsInt();
        JsonArray at = data.getAsJsonArray("origin");
        int originX = at.get(0).getAsInt();
        int originZ = at.get(1).getAsInt();
        // The decoded table must hold at least 512 bytes, two for each column of the 16x16 grid.
        byte[] map = Base64.getDecoder().decode(data.get("map").getAsString());
        int laid = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // Two little-endian bytes per column: stone run, dirt run (3 bits), turf flag.
                int k = (lz * 16 + lx) * 2;
                // For bytes 0x05, 0x0B the value is 0x0B05: 5 stone, 3 dirt (0x0B & 7), and bit 11
                // set, so one turf block.
                int value = (map[k] & 0xFF) | ((map[k + 1] & 0xFF) << 8);
                int runs = value & 0xFF;
                int dirtRun = (value >> 8) & 0x07;
                boolean hasTurf = ((value >> 11) & 1) != 0;
                int x = origin.m_123341_() + lx;
                int z = origin.m_123343_() + lz;
                // A column outside the box horizontally is skipped whole; put still tests each
                // block, which also catches a y outside the box.
                if (x < box.m_162395_() || x > box.m_162399_() || z < box.m_162398_() || z > box.m_162401_()) {
                    continue;
                }
                // y counts on through all three runs, so in the example above stone fills base to
                // base+4, dirt base+5 to base+7, and turf sits at base+8; the stone is sampled at
                // this relative y.
                int y = base;
                for (int i = 0; i < runs; i++, y++) {
                    laid += SeatRock.put(level, box, pos.m_122178_(x, origin.m_123342_() + y, z),
                            rock.at(originX + lx, y, originZ + lz));
                }
                for (int i = 0; i < dirtRun; i++, y++) {
                    laid += SeatRock.put(level, box, pos.m_122178_(x, origin.m_123342_() + y, z), dirt);
                }
                if (hasTurf) {
                    laid += SeatRock.put(level, box, pos.m_122178_(x, origin.m_123342_() + y, z), turf);
                }
            }
        }
        // Only blocks that passed put's box test are counted, so a valid marker whose columns are
        // all clipped away returns 0.
        return laid;
    }

    /**
     * Returns 1 or 0 so that lay can sum the blocks it wrote.
     */
    private static int put(LevelAccessor level, BoundingBox box, BlockPos pos, BlockState state) {
        if (!box.m_71051_(pos)) {
            return 0;
        }
        level.m_7731_(pos, state, SeatRock.QUIET);
        return 1;
    }

    /**
     * Reads a rock pattern: its block family, stratum edges, seed and noise
     * parameters.
     */
    static SeatRock of(JsonObject pattern) throws CommandSyntaxException {
        // Order matters: at picks blocks by index, and its neighbours main+1 and main+2 wrap
        // around this list.
        JsonArray names = pattern.getAsJsonArray("family");
        BlockState[] family = new BlockState[names.size()];
        for (int k = 0; k < family.length; k++) {
            family[k] = SeatRock.state(names.get(k).getAsString());
        }
        // Edges are taken as written, and searchRight expects them ascending; at clamps indexes
        // past the family's end, so extra edges only fold the top bands onto the last entry.
        JsonArray e = pattern.getAsJsonArray("edges");
        double[] edges = new double[e.size()];
        for (int k = 0; k < edges.length; k++) {
            edges[k] = e.get(k).getAsDouble();
        }
        return new SeatRock(pattern.get("seed").getAsLong(), family, edges,
                pattern.get("depth").getAsDouble(), pattern.get("lift").getAsDouble(),
                pattern.get("lift_scale").getAsDouble(), pattern.get("streak_scale").getAsDouble(),
                pattern.get("speckle").getAsDouble(), pattern.get("streak_low").getAsDouble(),
                pattern.get("streak_high").getAsDouble());
    }

    /**
     * Parses a block state string, block id first and bracketed properties
     * after it; an unknown id throws.
     */
    private static BlockState state(String text) throws CommandSyntaxException {
        return BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), text, false).f_234748_();
    }

    /**
     * Picks the block at pattern coordinates: lift noise shifts the column's strata, a per-stratum
     * hash chooses the main family index, then a per-block hash and the streak noise choose main,
     * main+1 or main+2, modulo the family size.
     */
    public BlockState at(int x, int y, int z) {
        int n = family.length;

        // off lies within lift of zero and is the same down a whole column, so strata rise and
        // fall smoothly across x and z.
        double off = SeatRock.valueNoise(x, z, liftScale, seed + 1) * lift;
        double streak = SeatRock.valueNoise(x, z, streakScale, seed + 2);

        // For example, y=10, off=-2.5 and depth=4 give floor(7.5/4) = 1; the stratum hash has no x
        // or z, so a whole stratum shares one main index.
        long stratum = (long) Math.floor((y + off) / depth);
        int main = SeatRock.searchRight(edges,
                SeatRock.hash01(stratum + 50, 3, stratum * 7 + 11, seed));
        // searchRight can return edges.length, and this clamp keeps main a valid family index.
        main = Math.min(main, n - 1);

        // Halving y makes the speckle choice the same for each pair of layers, such as y=6 and
        // y=7.
        double u = SeatRock.hash01(x, Math.floorDiv(y, 2), z, seed + 5);
        // With n=3 and main=2, main+1 wraps to 0 and main+2 to 1.
        int pick = u < speckle ? main : streak > streakLow ? (main + 1) % n : (main + 2) % n;

        // Above streakHigh the streak wins, even over a speckle that chose main.
        if (streak > streakHigh) {
            pick = (main + 1) % n;
        }
        return family[pick];
    }

    /**
     * First index where {@code edges[index] > u}; {@code edges} sorted
     * ascending, range {@code [0, edges.length]}.
     */
    static int searchRight(double[] edges, double u) {
        int k = 0;
        // Equal values move right: with edges [0.5, 0.8], u=0.5 gives 1 and u=0.9 gives 2.
        while (k < edges.length && edges[k] <= u) {
            k++;
        }
        return k;
    }

    /** Hashes a lattice point and seed to a value in [0, 1). */
    static double hash01(long x, long y, long z, long seed) {
        // Only the seed's low 32 bits take part, and each product wraps in 64 bits before the
        // xors.
        long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ (seed & 0xFFFFFFFFL);
        h = (h * 2654435761L) & 0xFFFFFFFFL;
        h ^= h >>> 15;
        h = (h * 2246822519L) & 0xFFFFFFFFL;
        h ^= h >>> 13;
        // Keeping 16 bits gives 65536 steps, so the largest result is 65535/65536.
        return (h & 0xFFFF) / 65536.0;
    }

    /**
     * Deterministic 2D value noise keyed by the rock seed: smooth over
     * wavelength {@code scale}, in [-1, 1].
     */
    static double valueNoise(int x, int z, double scale, long seed) {
        // For example, x=10 and scale=8 give gx=1.25, x0=1 and fx=0.25; smoothstep turns that into
        // 0.15625, weighting lattice point 1 far above point 2.
        double gx = x / scale;
        double gz = z / scale;
        long x0 = (long) Math.floor(gx);
        long z0 = (long) Math.floor(gz);
        double fx = gx - x0;
        double fz = gz - z0;
        fx = fx * fx * (3 - 2 * fx); // smoothstep
        fz = fz * fz * (3 - 2 * fz);

        // Interpolates along x on two lattice rows, then along z between them; the weights are
        // convex, so the result stays within the range of the corner values.
        double top = SeatRock.lattice(x0, z0, seed) * (1 - fx) + SeatRock.lattice(x0 + 1, z0, seed) * fx;
        double bottom = SeatRock.lattice(x0, z0 + 1, seed) * (1 - fx) + SeatRock.lattice(x0 + 1, z0 + 1, seed) * fx;
        return top * (1 - fz) + bottom * fz;
    }

    private static double lattice(long i, long j, long seed) {
        // Maps hash01 onto [-1, 1) for one lattice corner; the same corner and seed always give
        // the same value.
        return SeatRock.hash01(i + 1000, 7, j + 1000, seed) * 2 - 1;
    }
}
