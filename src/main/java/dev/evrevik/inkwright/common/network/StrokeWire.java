package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * How a figure crosses the wire: a stroke count, then per stroke a point count and the
 * points as x then y floats. Both counts are capped on writing and clamped on reading.
 */
public final class StrokeWire {

    public static final int MAX_STROKES = 24;
    public static final int MAX_POINTS = 32;

    private StrokeWire() {
    }

    public static void write(FriendlyByteBuf buf, List<Stroke> strokes) {
        // Strokes past MAX_STROKES and points past MAX_POINTS are dropped without notice.
        // Coordinates are written unclamped.
        int count = Math.min(strokes.size(), MAX_STROKES);
        buf.m_130130_(count);
        for (int s = 0; s < count; s++) {
            Stroke stroke = strokes.get(s);
            int points = Math.min(stroke.size(), MAX_POINTS);
            buf.m_130130_(points);
            for (int i = 0; i < points; i++) {
                buf.writeFloat(stroke.x(i));
                buf.writeFloat(stroke.y(i));
            }
        }
    }

    public static List<Stroke> read(FriendlyByteBuf buf) {
        // A negative count reads as 0, and the list never holds more than MAX_STROKES.
        int count = Mth.m_14045_(buf.m_130242_(), 0, MAX_STROKES);
        List<Stroke> out = new ArrayList<>(count);
        for (int s = 0; s < count; s++) {
            int points = Mth.m_14045_(buf.m_130242_(), 0, MAX_POINTS);
            // Sized from the clamped count, so at most 64 floats are allocated per stroke.
            float[] xy = new float[points * 2];
            // Every point is read even when the stroke is then dropped, so the next stroke starts
            // at the right place.
            for (int i = 0; i < points; i++) {
                xy[i * 2] = clean(buf.readFloat());
                xy[i * 2 + 1] = clean(buf.readFloat());
            }
            // Strokes with fewer than two points are dropped.
            if (points >= 2) {
                out.add(Stroke.polyline(xy));
            }
        }
        return out;
    }

    private static float clean(float v) {
        // Non-finite coordinates become 0; the rest are clamped to [-2, 2].
        return Float.isFinite(v) ? Mth.m_14036_(v, -2.0F, 2.0F) : 0.0F;
    }
}
