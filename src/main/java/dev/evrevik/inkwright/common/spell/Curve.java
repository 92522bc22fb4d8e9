package dev.evrevik.inkwright.common.spell;

import net.minecraft.world.phys.Vec3;

/**
 * A cubic Bezier arc given by its four control points. Built once from the
 * four points, then only ever read.
 *
 * <p>The arc length is tabled the moment the curve is made, over
 * {@link #SAMPLES} linear segments, so any length along it resolves back to a
 * parameter by a binary search over the table.</p>
 */
public final class Curve {

    /** Linear segments the arc length is sampled across. */
    public static final int SAMPLES = 64;

    private final Vec3 start;
    private final Vec3 firstControl;
    private final Vec3 lastControl;
    private final Vec3 end;

    /** {@code table[i]} is the accumulated length out to {@code u = i / SAMPLES}. */
    private final double[] table;

    /**
     * @param start        the point the curve starts from
     * @param firstControl where it is headed leaving {@code start}
     * @param lastControl  where it is headed on the way to {@code end}
     * @param end          the point the curve ends at
     */
    public Curve(Vec3 start, Vec3 firstControl, Vec3 lastControl, Vec3 end) {
        this.start = start;
        this.firstControl = firstControl;
        this.lastControl = lastControl;
        this.end = end;

        // table[0] stays 0, the length at the start.
        this.table = new double[SAMPLES + 1];
        Vec3 previous = start;
        for (int i = 1; i <= SAMPLES; i++) {
            Vec3 sample = at(i / (double) SAMPLES);
            // The table sums 64 straight chords, so the tabled length runs slightly under the true
            // arc length on a bent curve.
            this.table[i] = this.table[i - 1] + sample.m_82554_(previous);
            previous = sample;
        }
    }

    public Vec3 start() {
        return start;
    }

    public Vec3 end() {
        return end;
    }

    /** The first of the two control points. */
    public Vec3 firstControl() {
        return firstControl;
    }

    /** The second of the two control points. */
    public Vec3 lastControl() {
        return lastControl;
    }

    /** The point at the parameter {@code u}, {@code 0} the start and {@code 1} the end. */
    public Vec3 pointAt(double u) {
        return at(clamp01(u));
    }

    /** The tangent direction at {@code u}. Not normalised. */
    public Vec3 derivativeAt(double u) {
        double v = clamp01(u);
        double w = 1.0 - v;
        // These are the weights of the derivative, 3w², 6wv and 3v², applied to the three handle
        // differences.
        double a = 3.0 * w * w;
        double b = 6.0 * w * v;
        double c = 3.0 * v * v;
        return new Vec3(
                a * (firstControl.f_82479_ - start.f_82479_) + b * (lastControl.f_82479_ - firstControl.f_82479_) + c * (end.f_82479_ - lastControl.f_82479_),
                a * (firstControl.f_82480_ - start.f_82480_) + b * (lastControl.f_82480_ - firstControl.f_82480_) + c * (end.f_82480_ - lastControl.f_82480_),
                a * (firstControl.f_82481_ - start.f_82481_) + b * (lastControl.f_82481_ - firstControl.f_82481_) + c * (end.f_82481_ - lastControl.f_82481_));
    }

    /** The arc length of the curve, as sampled. */
    public double length() {
        return this.table[SAMPLES];
    }

    /** The parameter {@code u} at which the curve has run {@code distance} of its length. */
    public double tAtDistance(double distance) {
        if (distance <= 0.0) return 0.0;
        double length = length();
        // Distances beyond either end clamp to the ends, so the search below always has table[0] <
        // distance < length.
        if (distance >= length) return 1.0;

        int i = 0;
        int j = SAMPLES;
        // Loop invariant: table[i] < distance ≤ table[j], narrowing until j = i + 1.
        while (i + 1 < j) {
            int m = (i + j) >>> 1;
            if (this.table[m] < distance) {
                i = m;
            } else {
                j = m;
            }
        }

        double span = this.table[j] - this.table[i];
        // A zero-length segment, where the points coincide, resolves to its start.
        double fraction = span <= 0.0 ? 0.0 : (distance - this.table[i]) / span;
        // Interpolates within the segment: i = 10 with fraction 0.5 gives u = 10.5 / 64.
        return (i + fraction) / SAMPLES;
    }

    /** The point {@code distance} along the curve from its start. */
    public Vec3 pointAtDistance(double distance) {
        // Calls at directly, since tAtDistance already returns 0..1.
        return at(tAtDistance(distance));
    }

    /** The point on the curve at {@code u}, with the Bernstein weights folded in. */
    private Vec3 at(double u) {
        double w = 1.0 - u;
        double p0 = w * w * w;
        double p1 = 3.0 * w * w * u;
        double p2 = 3.0 * w * u * u;
        double p3 = u * u * u;
        return new Vec3(
                p0 * start.f_82479_ + p1 * firstControl.f_82479_ + p2 * lastControl.f_82479_ + p3 * end.f_82479_,
                p0 * start.f_82480_ + p1 * firstControl.f_82480_ + p2 * lastControl.f_82480_ + p3 * end.f_82480_,
                p0 * start.f_82481_ + p1 * firstControl.f_82481_ + p2 * lastControl.f_82481_ + p3 * end.f_82481_);
    }

    private static double clamp01(double u) {
        if (u <= 0.0) return 0.0;
        return u >= 1.0 ? 1.0 : u;
    }
}
