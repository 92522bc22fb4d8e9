package dev.evrevik.inkwright.client.render;

/**
 * Where the particles of a volume effect stand: along an axis, over a sphere,
 * within a cone, around a ring, or across a direction.
 *
 * <p>Every spray spreads by a golden spiral: deterministic, so the same seed
 * paints the same form twice, and near uniform without allocating. A per-event
 * seed (see {@link #seed}) keeps two effects from mirroring each other, and a
 * jitter term breaks up the regular lattice.</p>
 */
public final class Volume {

    /** Length of the out array {@link #cone}, {@link #disc} and {@link #perpendicular} need; they use it as scratch. */
    public static final int SCRATCH = 6;

    /**
     * This is the golden angle in radians, π(3 − √5) ≈ 2.39996, about 137.5°.
     */
    private static final double GOLDEN = Math.PI * (3.0 - Math.sqrt(5.0));
    private static final double TAU = Math.PI * 2.0;

    private Volume() {}

    /**
     * A seed built from where the effect stands, its colour and its kind, so the
     * same inputs rebuild the same effect.
     */
    public static long seed(double x, double y, double z, int colorARGB, int source) {
        long h = mix(Double.doubleToLongBits(x));
        h = mix(h ^ Double.doubleToLongBits(y));
        h = mix(h ^ Double.doubleToLongBits(z));
        // The int is widened with its sign before the multiply, so colours with a high alpha byte
        // still mix fully.
        h = mix(h ^ colorARGB * 0x9E3779B97F4A7C15L);
        return mix(h ^ source * 0xC2B2AE3D27D4EB4FL);
    }

    /** Unit float in [0, 1) from a seed and an index, stateless. */
    public static float unit(long seed, int index, int dimension) {
        // Separate constants for index and dimension keep the dimensions of one index unrelated.
        long h = mix(seed ^ index * 0x9E3779B97F4A7C15L ^ dimension * -3335678366873096957L);
        // The top 24 bits are divided by 2^24. A float holds 24 bits exactly, so the result never
        // rounds up to 1.
        return (h >>> 40) / 16_777_216f;
    }

    public static float signed(long seed, int index, int dimension) {
        return unit(seed, index, dimension) * 2f - 1f;
    }

    /**
     * A radius in [0, 1] that fills a ball evenly rather than piling at the
     * centre: the cube root of a unit value.
     */
    public static float depth(long seed, int index, int dimension) {
        return (float) Math.cbrt(unit(seed, index, dimension));
    }

    /**
     * The t of a particle along an axis: even spacing cell by cell, jittered
     * within the cell, so a tether is neither a string of beads nor noise.
     */
    public static float along(long seed, int index, int count, float jitterCells) {
        if (count <= 1) return 0.5f;
        float cell = 1f / count;
        // For example, with count 4 and index 1, t = 0.375. jitterCells 1 moves it by up to
        // ±0.125, half a cell, and the result is then clamped to [0, 1].
        float t = (index + 0.5f) * cell + jitterCells * signed(seed, index, 11) * cell * 0.5f;
        return t < 0f ? 0f : t > 1f ? 1f : t;
    }

    /**
     * An even smear over a sphere's skin: golden-spiral in azimuth, and the
     * polar coordinate taken evenly in its cosine so the poles do not pile up.
     * Writes into {@code out} as (x, y, z); the y lands in [-1, 1].
     */
    public static void sphere(long seed, int index, int count, float jitterCells, double[] out) {
        int n = Math.max(1, count);
        double cell = 1.0 / n;
        double t = (index + 0.5) * cell + jitterCells * signed(seed, index, 1) * cell * 0.5;
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        // Even steps in y give even area over the sphere.
        double y = 1.0 - 2.0 * t;
        double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        // Index 0 gives the whole spiral one seeded rotation, so different seeds do not line up.
        double a = index * GOLDEN + unit(seed, 0, 2) * TAU
                + jitterCells * signed(seed, index, 3) * cellAngle(n, r);
        out[0] = r * Math.cos(a);
        out[1] = y;
        out[2] = r * Math.sin(a);
    }

    /**
     * Even directions within a cone: {@code (ax, ay, az)} is the axis, and
     * {@code halfAngleDeg} the spread from it.
     */
    public static void cone(long seed, int index, int count, double ax, double ay, double az,
                            float halfAngleDeg, float jitterCells, double[] out) {
        int n = Math.max(1, count);
        double alen = Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis falls back to +y. Otherwise the axis is normalised, as frame expects.
        if (alen < 1e-9) { ax = 0; ay = 1; az = 0; } else { ax /= alen; ay /= alen; az /= alen; }
        // frame writes six entries, so out must be at least SCRATCH long. Its first three are
        // overwritten with the result.
        frame(ax, ay, az, out);
        double ux = out[0], uy = out[1], uz = out[2];
        double vx = out[3], vy = out[4], vz = out[5];

        double cell = 1.0 / n;
        double t = (index + 0.5) * cell + jitterCells * signed(seed, index, 4) * cell * 0.5;
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        double cosMax = Math.cos(Math.toRadians(halfAngleDeg));
        // z runs from 1 on the axis to cosMax at the rim. For example, a half angle of 90 gives
        // cosMax 0, which is a hemisphere.
        double z = 1.0 - t * (1.0 - cosMax);
        double r = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        double a = index * GOLDEN + unit(seed, 0, 5) * TAU
                + jitterCells * signed(seed, index, 6) * cellAngle(n, r);
        double px = Math.cos(a) * r, py = Math.sin(a) * r;

        out[0] = ax * z + ux * px + vx * py;
        out[1] = ay * z + uy * px + vy * py;
        out[2] = az * z + uz * px + vz * py;
    }

    /** Directions spread evenly around the ring normal to {@code (nx, ny, nz)}. */
    public static void disc(long seed, int index, int count, double nx, double ny, double nz,
                            float jitterCells, double[] out) {
        int n = Math.max(1, count);
        double nlen = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nlen < 1e-9) { nx = 0; ny = 1; nz = 0; } else { nx /= nlen; ny /= nlen; nz /= nlen; }
        frame(nx, ny, nz, out);
        double ux = out[0], uy = out[1], uz = out[2];
        double vx = out[3], vy = out[4], vz = out[5];

        double cell = TAU / n;
        // For example, count 4 gives cells of π/2, each point set in the middle of its cell, all
        // turned by one seeded angle.
        double a = (index + 0.5) * cell + unit(seed, 0, 7) * TAU
                + jitterCells * signed(seed, index, 8) * cell * 0.5;
        double cx = Math.cos(a), cy = Math.sin(a);
        out[0] = ux * cx + vx * cy;
        out[1] = uy * cx + vy * cy;
        out[2] = uz * cx + vz * cy;
    }

    /** A vector in the plane normal to {@code d}, rotated by a seeded angle. */
    public static void perpendicular(double dx, double dy, double dz, long seed, int index, double[] out) {
        double dlen = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero direction gives +y and ignores the seed.
        if (dlen < 1e-9) { out[0] = 0; out[1] = 1; out[2] = 0; return; }
        frame(dx / dlen, dy / dlen, dz / dlen, out);
        double ux = out[0], uy = out[1], uz = out[2];
        double vx = out[3], vy = out[4], vz = out[5];
        double a = unit(seed, index, 9) * TAU;
        double cx = Math.cos(a), cy = Math.sin(a);
        out[0] = ux * cx + vx * cy;
        out[1] = uy * cx + vy * cy;
        out[2] = uz * cx + vz * cy;
    }

    /** The azimuth jitter span for a point count and ring radius. */
    private static double cellAngle(int n, double r) {
        // The span shrinks as 1/√n. r is floored at 0.2, so near the poles it grows at most
        // fivefold. For example, n = 100 and r = 1 give 0.0886 radians.
        return 0.886 / Math.sqrt(n) / Math.max(0.2, r);
    }

    /**
     * Two unit axes completing {@code z} into a frame, with a fixed answer for
     * z near -1 where the formula divides by zero.
     */
    private static void frame(double zx, double zy, double zz, double[] out) {
        if (zz < -0.9999999) {
            out[0] = 0; out[1] = -1; out[2] = 0;
            out[3] = -1; out[4] = 0; out[5] = 0;
            return;
        }
        // For example, z = (0, 0, 1) gives a = 0.5, u = (1, 0, 0) and v = (0, 1, 0).
        double a = 1.0 / (1.0 + zz);
        double b = -zx * zy * a;
        out[0] = 1.0 - zx * zx * a;
        out[1] = b;
        out[2] = -zx;
        out[3] = b;
        out[4] = 1.0 - zy * zy * a;
        out[5] = -zy;
    }

    /**
     * This is the SplitMix64 finaliser: any single changed input bit spreads across the whole
     * output.
     */
    private static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
