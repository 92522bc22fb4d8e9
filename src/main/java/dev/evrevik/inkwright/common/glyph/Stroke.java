/*
 * Holds a polyline as parallel x and y arrays that no method changes after construction. Factories
 * build one from flat coordinate pairs or by sampling an arc. resample spreads points evenly by
 * path length, which is how StrokeMatcher and Recognition compare strokes point by point, and
 * transformed produces scaled and shifted copies.
 */
package dev.evrevik.inkwright.common.glyph;

import java.util.ArrayList;
import java.util.List;

public final class Stroke {

    private final float[] xs;
    private final float[] ys;

    /**
     * Each caller passes arrays it has just built.
     */
    private Stroke(float[] xs, float[] ys) {
        if (xs.length != ys.length) {
            throw new IllegalArgumentException("stroke needs one y per x");
        }
        this.xs = xs;
        this.ys = ys;
    }

    public int size() {
        return xs.length;
    }

    public float x(int index) {
        return xs[index];
    }

    public float y(int index) {
        return ys[index];
    }

    /**
     * Sum of straight segment lengths; a single point gives 0.
     */
    public float length() {
        float total = 0F;
        for (int i = 1; i < xs.length; i++) {
            float dx = xs[i] - xs[i - 1];
            float dy = ys[i] - ys[i - 1];
            total += (float) Math.sqrt(dx * dx + dy * dy);
        }
        return total;
    }

    /**
     * Takes flat x,y pairs: polyline(0,0, 3,4) has two points and length 5. An odd count or fewer
     * than four values throws.
     */
    public static Stroke polyline(float... xy) {
        if (xy.length < 4 || xy.length % 2 != 0) {
            throw new IllegalArgumentException("polyline needs at least two x,y pairs");
        }
        int count = xy.length / 2;
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            xs[i] = xy[i * 2];
            ys[i] = xy[i * 2 + 1];
        }
        return new Stroke(xs, ys);
    }

    /**
     * Uses one segment per 9 degrees of sweep, with at least 6: a 360 sweep gives 40 segments and
     * 41 points, and a 30 sweep gives 6. Angles are degrees from the +x axis, and a negative sweep
     * runs the other way.
     */
    public static Stroke arc(float cx, float cy, float radius, float startDeg, float sweepDeg) {
        int segments = Math.max(6, Math.round(Math.abs(sweepDeg) / 9F));
        float[] xs = new float[segments + 1];
        float[] ys = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double angle = Math.toRadians(startDeg + sweepDeg * i / segments);
            xs[i] = cx + radius * (float) Math.cos(angle);
            ys[i] = cy + radius * (float) Math.sin(angle);
        }
        return new Stroke(xs, ys);
    }

    public static Stroke circle(float cx, float cy, float radius) {
        // The start and end points land on the same spot up to rounding, which matters to
        // StrokeMatcher's closed-ends test.
        return arc(cx, cy, radius, 0F, 360F);
    }

    /**
     * Returns count points evenly spaced along the path, starting from the first original point. A
     * zero-length stroke comes back unchanged, so its size can differ from count. Example:
     * (0,0)-(10,0) resampled to 3 gives step 5 and points at x 0, 5 and 10.
     */
    public Stroke resample(int count) {
        if (count < 2) {
            throw new IllegalArgumentException("need at least two points");
        }
        float total = length();
        if (total <= 0F) {
            return this;
        }
        float step = total / (count - 1);
        float[] xs = new float[count];
        float[] ys = new float[count];
        xs[0] = this.xs[0];
        ys[0] = this.ys[0];
        int written = 1;
        float carried = 0F;

        for (int i = 1; i < this.xs.length && written < count; i++) {
            float dx = this.xs[i] - this.xs[i - 1];
            float dy = this.ys[i] - this.ys[i - 1];
            float segment = (float) Math.sqrt(dx * dx + dy * dy);
            if (segment <= 0F) {
                continue;
            }
            float travelled = carried;
            while (travelled + step <= segment && written < count) {
                travelled += step;
                float t = travelled / segment;
                xs[written] = this.xs[i - 1] + dx * t;
                ys[written] = this.ys[i - 1] + dy * t;
                written++;
            }
            // A zero-or-negative leftover: with step 4 on a segment of 10, points fall at 4 and 8
            // and carried is -2, so the next point lies 2 into the following segment.
            carried = travelled - segment;
        }
        // Float rounding can leave the final points unplaced; padding with the last original point
        // keeps the end exact.
        while (written < count) {
            xs[written] = this.xs[this.xs.length - 1];
            ys[written] = this.ys[this.ys.length - 1];
            written++;
        }
        return new Stroke(xs, ys);
    }

    /**
     * Scales about the origin, then shifts, into new arrays.
     */
    public Stroke transformed(float scale, float dx, float dy) {
        float[] nx = new float[xs.length];
        float[] ny = new float[ys.length];
        for (int i = 0; i < xs.length; i++) {
            nx[i] = xs[i] * scale + dx;
            ny[i] = ys[i] * scale + dy;
        }
        return new Stroke(nx, ny);
    }

    public static List<Stroke> transformed(List<Stroke> strokes, float scale, float dx, float dy) {
        List<Stroke> out = new ArrayList<>(strokes.size());
        for (Stroke stroke : strokes) {
            out.add(stroke.transformed(scale, dx, dy));
        }
        return out;
    }
}
