package dev.evrevik.inkwright.common.student;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * A hand-drawn signature on a charter, as strokes of points.
 *
 * <p>In the signature's own units — {@value #WIDTH} x {@value #HEIGHT}. Immutable, and every point
 * is clamped whether it arrived from the desk or from a packet.
 */
public final class Signature {

    /** The signature's grid. */
    public static final int WIDTH = 255;
    /**
     * Both sizes fit one unsigned byte, as each coordinate is stored in one byte and read back
     * with & 0xFF.
     */
    public static final int HEIGHT = 63;

    public static final int MAX_STROKES = 24;
    public static final int MAX_POINTS = 512;

    /** Less ink than this does not count as signed. */
    public static final int MIN_INK = 85;

    /**
     * of() returns this shared instance whenever nothing survives cleaning.
     */
    public static final Signature EMPTY = new Signature(List.of());

    /** Each stroke is x, y pairs, one byte a coordinate. */
    private final List<byte[]> strokes;

    private Signature(List<byte[]> strokes) {
        this.strokes = strokes;
    }

    public static int quantiseX(double fraction) {
        // For example, 0.5 gives round(127.5) = 128, 1.2 gives 306 clamped to 255, and any
        // negative gives 0.
        return Mth.m_14045_((int) Math.round(fraction * WIDTH), 0, WIDTH);
    }

    public static int quantiseY(double fraction) {
        return Mth.m_14045_((int) Math.round(fraction * HEIGHT), 0, HEIGHT);
    }

    /* ---------------------------------------------------------------------------------------------
     * Construction — the only way in.
     * ------------------------------------------------------------------------------------------- */

    /**
     * What the desk drew, cleaned up.
     *
     * <p>Points are x, y pairs in signature units. Coordinates are clamped, repeated points dropped,
     * strokes of fewer than two points dropped, and only the first {@value #MAX_STROKES} strokes kept.
     */
    public static Signature of(List<int[]> drawn) {
        List<int[]> kept = new ArrayList<>();
        for (int[] stroke : drawn) {
            // Counts kept strokes only, so strokes dropped as too short do not use up the limit.
            if (kept.size() >= MAX_STROKES) {
                break;
            }
            // A trailing odd coordinate is dropped. A length of 5 gives room for 4.
            int[] clean = new int[stroke.length - stroke.length % 2];
            int n = 0;
            for (int i = 0; i + 1 < stroke.length; i += 2) {
                int x = Mth.m_14045_(stroke[i], 0, WIDTH);
                int y = Mth.m_14045_(stroke[i + 1], 0, HEIGHT);
                // Skip a point equal to the one before it.
                if (n >= 2 && clean[n - 2] == x && clean[n - 1] == y) {
                    continue;
                }
                clean[n++] = x;
                clean[n++] = y;
            }
            // At least two points that differ from their neighbours.
            if (n >= 4) {
                kept.add(Arrays.copyOf(clean, n));
            }
        }

        // Over budget, keep every step-th point, with a growing step until it fits.
        int total = 0;
        for (int[] stroke : kept) {
            total += stroke.length / 2;
        }
        // Each pass thins the unthinned strokes with a larger step. This always ends: a stroke
        // thins to at most its first and last point, and 24 strokes of 2 points is 48, under the
        // limit. For example, one 600-point stroke at step 2 keeps points 0, 2, …, 598 and then
        // 599, which is 301.
        int step = 2;
        while (total > MAX_POINTS) {
            List<int[]> thinned = new ArrayList<>();
            total = 0;
            for (int[] stroke : kept) {
                int[] t = thin(stroke, step);
                thinned.add(t);
                total += t.length / 2;
            }
            if (total <= MAX_POINTS) {
                kept = thinned;
            }
            step++;
        }

        List<byte[]> out = new ArrayList<>(kept.size());
        for (int[] stroke : kept) {
            byte[] bytes = new byte[stroke.length];
            for (int i = 0; i < stroke.length; i++) {
                // Values are 0..255, so 255 is stored as -1 and restored by the mask in x() and
                // y().
                bytes[i] = (byte) stroke[i];
            }
            out.add(bytes);
        }
        return out.isEmpty() ? EMPTY : new Signature(List.copyOf(out));
    }

    /** Every {@code step}th point, and always the last. */
    private static int[] thin(int[] stroke, int step) {
        int points = stroke.length / 2;
        List<Integer> keep = new ArrayList<>();
        for (int p = 0; p < points; p += step) {
            keep.add(p);
        }
        // keep is never empty, because every kept stroke has at least two points.
        if (keep.get(keep.size() - 1) != points - 1) {
            keep.add(points - 1);
        }
        int[] out = new int[keep.size() * 2];
        for (int i = 0; i < keep.size(); i++) {
            out[i * 2] = stroke[keep.get(i) * 2];
            out[i * 2 + 1] = stroke[keep.get(i) * 2 + 1];
        }
        return out;
    }

    /* ---------------------------------------------------------------------------------------------
     * Reading it back — by the stroke, by NBT and by the wire.
     * ------------------------------------------------------------------------------------------- */

    public int strokes() {
        return strokes.size();
    }

    public int points(int stroke) {
        return strokes.get(stroke).length / 2;
    }

    public int points() {
        int total = 0;
        for (byte[] stroke : strokes) {
            total += stroke.length / 2;
        }
        return total;
    }

    public int x(int stroke, int point) {
        return strokes.get(stroke)[point * 2] & 0xFF;
    }

    public int y(int stroke, int point) {
        return strokes.get(stroke)[point * 2 + 1] & 0xFF;
    }

    /** Total length of all strokes, in signature units. */
    public double ink() {
        double ink = 0.0;
        for (int s = 0; s < strokes(); s++) {
            // Gaps between strokes add no ink. A single stroke from (0,0) to (85,0) gives exactly
            // 85, which just counts as signed.
            for (int p = 1; p < points(s); p++) {
                double dx = x(s, p) - x(s, p - 1);
                double dy = y(s, p) - y(s, p - 1);
                ink += Math.sqrt(dx * dx + dy * dy);
            }
        }
        return ink;
    }

    /** Enough ink to count as signed. */
    public boolean signed() {
        return ink() >= MIN_INK;
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (byte[] stroke : strokes) {
            // Cloned so that changes to the tag cannot reach this instance's arrays.
            list.add(new ByteArrayTag(stroke.clone()));
        }
        return list;
    }

    public static Signature load(ListTag list) {
        List<int[]> strokes = new ArrayList<>();
        for (Tag tag : list) {
            if (tag instanceof ByteArrayTag bytes) {
                byte[] raw = bytes.m_128227_();
                int[] stroke = new int[raw.length];
                for (int i = 0; i < raw.length; i++) {
                    stroke[i] = raw[i] & 0xFF;
                }
                strokes.add(stroke);
            }
        }
        // Saved data goes through the same cleaning. Entries that are not byte arrays are ignored.
        return of(strokes);
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130130_(strokes.size());
        for (byte[] stroke : strokes) {
            buf.m_130087_(stroke);
        }
    }

    public static Signature read(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // The count is a signed VarInt, so a negative value must be rejected too.
        if (count < 0 || count > MAX_STROKES) {
            throw new DecoderException("a charter signature of " + count + " strokes");
        }
        List<int[]> strokes = new ArrayList<>(count);
        int total = 0;
        for (int s = 0; s < count; s++) {
            // Each stroke is read with a cap of 2 * MAX_POINTS = 1024 bytes.
            byte[] raw = buf.m_130101_(2 * MAX_POINTS);
            total += raw.length / 2;
            // The running total stops the decode once 512 points are passed, before further
            // strokes are read.
            if (total > MAX_POINTS) {
                throw new DecoderException("a charter signature of more than " + MAX_POINTS + " points");
            }
            int[] stroke = new int[raw.length];
            for (int i = 0; i < raw.length; i++) {
                stroke[i] = raw[i] & 0xFF;
            }
            strokes.add(stroke);
        }
        // Cleaned up again, the same as anything the desk draws.
        return of(strokes);
    }

    /**
     * Compares stroke arrays by content, consistent with hashCode below.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Signature that) || that.strokes.size() != strokes.size()) {
            return false;
        }
        for (int i = 0; i < strokes.size(); i++) {
            if (!Arrays.equals(strokes.get(i), that.strokes.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (byte[] stroke : strokes) {
            hash = hash * 31 + Arrays.hashCode(stroke);
        }
        return hash;
    }
}
