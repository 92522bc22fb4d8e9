package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.util.Mth;

/**
 * Supplies entity geometry to a BufferBuilder as whole vertex records through the buffer's bulk
 * path, instead of element by element.
 *
 * Records are written once per vertex with put(), queued in draw order with corner(), and handed to
 * the builder in a single putBulkData call by flush(). The upload buffer grows to the largest run yet
 * seen and is reused.
 *
 * Only a builder building the solid entity format takes bulk records. The override is
 * <code>-Dinkwright.entityBulk=off</code>, which makes takes() answer false.
 */
public final class BulkEntity {

    /** BufferBuilder's vertex format field, found by its type; null when it cannot be reached. */
    private static final Field FORMAT = formatField();

    /**
     * This is read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean ON = !"off".equals(System.getProperty("inkwright.entityBulk"));

    private static Field formatField() {
        // The first declared field of type VertexFormat is taken.
        for (Field f : BufferBuilder.class.getDeclaredFields()) {
            if (f.getType() == VertexFormat.class) {
                try {
                    f.setAccessible(true);
                    return f;
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * May this consumer take bulk records? Only a BufferBuilder building the solid entity format does.
     */
    public static boolean takes(VertexConsumer out) {
        // This is an identity comparison with the one solid entity format instance.
        return ON && FORMAT != null && out instanceof BufferBuilder builder
                && format(builder) == DefaultVertexFormat.f_85812_;
    }

    /**
     * The format the builder is building, or null when the field cannot be read.
     */
    public static VertexFormat format(BufferBuilder builder) {
        if (FORMAT == null) {
            return null;
        }
        try {
            return (VertexFormat) FORMAT.get(builder);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** Ints in one vertex record of the solid entity format. */
    public static final int INTS = 9;

    /** Vertex records, by slot. */
    private int[] x = new int[0];

    /** Records queued for the next flush, in draw order. */
    private int[] corners = new int[0];

    private int at;

    private ByteBuffer upload;

    /**
     * Makes room for {@code min} vertex records and empties the queue.
     */
    public void begin(int min) {
        if (x.length < min * INTS) {
            // The old records are not copied, so begin() must come before any put() for this run.
            // Growth is to whichever is larger, the need or 1.5 times the current size.
            x = new int[Math.max(min * INTS, x.length * 3 / 2)];
        }
        at = 0;
    }

    /** Writes one vertex record into slot {@code face}, laid out as the entity format stores it. */
    public void put(int face, float px, float py, float pz, int argb, float pu, float pv, int overlay, int light, float nx, float ny, float nz
    ) {
        // The slot must be below the min passed to begin(). The record is position, colour, uv,
        // overlay, light, normal: 9 ints, 36 bytes.
        int slot = face * INTS;
        int[] x = this.x;
        x[slot] = Float.floatToRawIntBits(px);
        x[slot + 1] = Float.floatToRawIntBits(py);
        x[slot + 2]     = Float.floatToRawIntBits(pz);
        x[slot + 3]     = argb;
        x[slot + 4] = Float.floatToRawIntBits(pu);
        x[slot + 5]  = Float.floatToRawIntBits(pv);
        x[slot + 6] = overlay;
        x[slot + 7]   = light;
        // The normal is three signed bytes, with the top byte left zero.
        x[slot + 8]  = normal(nx) | normal(ny) << 8 | normal(nz) << 16;
    }

    /** Packs a colour in the format's byte order: red in the low byte, alpha in the high one. */
    public static int color(float r, float g, float b, float a) {
        // Each channel expects 0..1, and masking keeps each one in its own byte. For example,
        // color(1, 0, 0, 1) gives 0xFF0000FF.
        return (int) (r * 255.0F) & 0xFF | ((int) (g * 255.0F) & 0xFF) << 8 | ((int) (b * 255.0F) & 0xFF) << 16
                | ((int) (a * 255.0F) & 0xFF) << 24;
    }

    private static int normal(float n) {
        // -1 maps to -127 (0x81), 1 to 127 (0x7F), and anything outside ±1 is clamped first.
        return (int) (Mth.m_14036_(n, -1.0F, 1.0F) * 127.0F) & 0xFF;
    }

    /**
     * Queues the record in slot {@code from} as the next corner to upload.
     */
    public void corner(int from) {
        int to = at * INTS;
        // Growth is to whichever is larger, the need or 1.5 times the size plus 4096 ints, and
        // only the queued part is carried over.
        if (corners.length < to + INTS) {
            int[] grown = new int[Math.max(to + INTS, corners.length * 3 / 2 + 4096)];
            System.arraycopy(corners, 0, grown, 0, to);
            corners = grown;
        }
        // The record is copied, so a later put() into the same slot does not alter a corner
        // already queued.
        System.arraycopy(x, from * INTS, corners, to, INTS);
        at++;
    }

    /**
     * Hands the queued corners to the builder in one bulk write and empties the queue.
     */
    public void flush(BufferBuilder out) {
        if (at == 0) {
            return;
        }
        int ints = at * INTS;
        int bytes = ints << 2;
        // For example, 1000 corners are 36000 bytes, and the buffer allocated is 262144 × 5/4 =
        // 327680 bytes.
        if (upload == null || upload.capacity() < bytes) {
            // Grow with headroom and keep the buffer, so later flushes do not allocate.
            upload = ByteBuffer.allocateDirect(Math.max(bytes, 1 << 18) * 5 / 4).order(ByteOrder.nativeOrder());
        }
        upload.clear();
        // The int view writes from index 0 and leaves upload's own position alone, so position and
        // limit are set explicitly below.
        upload.asIntBuffer().put(corners, 0, ints);
        upload.position(0);
        upload.limit(bytes);
        out.putBulkData(upload);
        at = 0;
    }

}
