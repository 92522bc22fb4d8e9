package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tests whether the dragon's body fits in the world while it plays a clip.
 *
 * <p>Each clip is baked once into points sampled along the body's bones at every tick; those points are
 * rotated to the facing, scaled and placed at the feet, and any solid block they land in is a hit.
 */
public final class StormFit {

    private StormFit() {}

    /** Samples taken along each bone segment. */
    public static final int ALONG = 5;

    /** Height added to the feet when placing samples in the world. */
    public static final double LIFT = 0.3;

    /**
     * Baked body samples per clip: one row per tick, each a flat run of {@code x,y,z} points,
     * {@code ALONG} along every segment of every {@link StormherdBones} part.
     */
    private static final Map<String, float[][]> SAMPLES = new ConcurrentHashMap<>();

    public static float[][] samples(String clip) {
        // Baked once per clip name and kept for the life of the map. bake must not read SAMPLES,
        // because it runs inside computeIfAbsent.
        return SAMPLES.computeIfAbsent(clip, StormFit::bake);
    }

    private static float[][] bake(String clip) {
        // A negative tick count gives a single row, tick 0.
        int ticks = Math.max(0, StormherdEntity.ticksOf(clip));
        int i = StormherdEntity.indexOf(clip);
        boolean loop = i >= 0 && StormherdEntity.CLIPS[i].loop();
        float lift = StormherdEntity.liftOf(clip);
        StormherdPose.Point[] all = StormherdPose.Point.values();
        // ticks + 1 rows, so both tick 0 and the final tick have samples.
        float[][] out = new float[ticks + 1][];
        for (int t = 0; t <= ticks; t++) {
            // Ticks run at 20 per second.
            StormherdPose.Model m = StormherdPose.model(clip, t / 20.0, loop);
            Vector3f[] p = new Vector3f[all.length];
            for (int k = 0; k < all.length; k++) p[k] = m.point(all[k]);
            // Sized for two segments per part. Parts with part[2] < 0 have one segment, so the row
            // is trimmed at the end.
            float[] row = new float[StormherdBones.PARTS.length * 2 * ALONG * 3];
            int n = 0;
            for (float[] part : StormherdBones.PARTS) {
                int segments = part[2] < 0 ? 1 : 2;
                for (int s = 0; s < segments; s++) {
                    Vector3f a = p[(int) part[s]];
                    Vector3f b = p[(int) part[s + 1]];
                    for (int k = 0; k < ALONG; k++) {
                        // f runs from 0 to 1 inclusive (0, 0.25, … 1 for ALONG 5); ALONG must stay
                        // at least 2.
                        float f = k / (float) (ALONG - 1);
                        row[n++] = a.x + (b.x - a.x) * f;
                        // This lift is in model units and is scaled later; LIFT is added in blocks
                        // on top of it.
                        row[n++] = a.y + (b.y - a.y) * f + lift;
                        row[n++] = a.z + (b.z - a.z) * f;
                    }
                }
            }
            out[t] = Arrays.copyOf(row, n);
        }
        return out;
    }

    /** The last tick a clip has samples for; ticks clamp here. */
    public static int last(String clip) {
        return samples(clip).length - 1;
    }

    /** Highest sample height at each tick of a clip, in model units. */
    private static final Map<String, float[]> TOPS = new ConcurrentHashMap<>();

    /** Highest point of the sampled body at a tick, scaled to blocks. */
    public static double top(String clip, int tick, float scale) {
        // Cached per clip in model units, so one entry serves every scale.
        float[] tops = TOPS.computeIfAbsent(clip, c -> {
            float[][] s = samples(c);
            float[] out = new float[s.length];
            for (int t = 0; t < s.length; t++) {
                float best = -Float.MAX_VALUE;
                // Starting at 1 and stepping by 3 reads only the y values.
                for (int k = 1; k < s[t].length; k += 3) best = Math.max(best, s[t][k]);
                out[t] = best;
            }
            return out;
        });
        return tops[clamp(clip, tick)] * scale;
    }

    /** The highest point the body reaches over a span of ticks. */
    public static double top(String clip, int from, int to, float scale) {
        double best = -Double.MAX_VALUE;
        // Returns -Double.MAX_VALUE when from clamps past to.
        for (int t = clamp(clip, from); t <= clamp(clip, to); t++) best = Math.max(best, top(clip, t, scale));
        return best;
    }

    public static double top(String clip, float scale) {
        return top(clip, 0, last(clip), scale);
    }

    private static int clamp(String clip, int tick) {
        return Math.max(0, Math.min(last(clip), tick));
    }

    /** Solid is a statement about the world — unloaded space catches nothing. */
    public static boolean solid(Level level, BlockPos at) {
        if (!level.m_46805_(at)) return false;
        BlockState state = level.m_8055_(at);
        // Blocks with an empty collision shape never count, and neither does this one block type.
        return !state.m_60812_(level, at).m_83281_()
                && !state.m_60713_(Blocks.f_50376_);
    }

    /**
     * Is everything the body reaches over these ticks clear?
     *
     * @param feet   where the dragon's feet are in the world at every tick
     * @param facing which way it is pointing
     * @param scale  blocks per model unit
     */
    public static boolean clear(Level level, String clip, int from, int to, Vec3 feet, float facing, float scale) {
        return clear(level, clip, from, to, (int t) -> feet, facing, scale);
    }

    /**
     * As above, but with the feet given per tick.
     *
     * @param feetAt the feet in the world at each tick
     */
    public static boolean clear(Level level, String clip, int from, int to, IntFunction<Vec3> feetAt,
                                float facing, float scale) {
        return firstHit(level, clip, from, to, feetAt, facing, scale) == null;
    }

    /** The first solid block the body finds over these ticks, or {@code null} for a clear swing. */
    public static BlockPos firstHit(Level level, String clip, int from, int to, IntFunction<Vec3> feetAt,
                                    float facing, float scale) {
        float[][] s = samples(clip);
        int t0 = clamp(clip, from);
        int t1 = clamp(clip, to);
        double f = Math.toRadians(facing);
        double sin = StrictMath.sin(f);
        double cos = StrictMath.cos(f);
        // each block is tested only once
        LongOpenHashSet seen = new LongOpenHashSet();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int t = t0; t <= t1; t++) {
            Vec3 feet = feetAt.apply(t);
            float[] row = s[t];
            // k + 2 < length skips any incomplete trailing triple.
            for (int k = 0; k + 2 < row.length; k += 3) {
                // model → world: scale, rotate to the facing, place at the feet
                double left = row[k] * scale;
                double up = row[k + 1] * scale;
                double fwd = row[k + 2] * scale;
                // At facing 0, forward is +z and left is +x. At facing 90, forward becomes -x and
                // left becomes +z.
                double x = feet.f_82479_ - fwd * sin + left * cos;
                double y = feet.f_82480_ + up + LIFT;
                double z = feet.f_82481_ + fwd * cos + left * sin;
                long key = BlockPos.m_121882_(
                        (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
                if (!seen.add(key)) continue;
                at.m_122188_(key);
                if (solid(level, at)) return at.m_7949_();
            }
        }
        return null;
    }
}
