package dev.evrevik.inkwright.client.render.rig;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Writes rig quads through Embeddium's/Sodium's bulk vertex writer when it is present, packing the
 * vertices into ModelVertex's layout in a native scratch block and pushing them in batches. Reached
 * by reflection so the jar loads without the soft dependency. The path stays off when ModelVertex's
 * stride differs from {@link #STRIDE}, when {@code -Dinkwright.rigSodium=off} is set, or after the
 * first failure.
 */
final class SodiumWrite {

    /**
     * Stays null whenever the bulk path is unusable: missing classes, a stride mismatch or any
     * lookup error. of() checks only this handle, so PUSH and FORMAT are never used while it is
     * null.
     */
    private static final MethodHandle TRY_OF;
    private static final MethodHandle PUSH;
    private static final Object FORMAT;
    /** Byte size of one ModelVertex as written by {@link #put}; Sodium's must match. */
    static final int STRIDE = 9 * 4;

    static {
        MethodHandle tryOf = null;
        MethodHandle push = null;
        Object format = null;
        try {
            Class<?> writer = Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
            Class<?> description = Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription");
            Class<?> model = Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.format.common.ModelVertex");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Adapted to (VertexConsumer)Object so the invokeExact call in of() matches the
            // handle's type exactly; otherwise that call throws at runtime.
            tryOf = lookup.findStatic(writer, "tryOf",
                    MethodType.methodType(writer, VertexConsumer.class))
                    .asType(MethodType.methodType(Object.class, VertexConsumer.class));
            // Adapted to take Object for the writer and format, matching the invokeExact call in
            // push() exactly.
            push = lookup.findVirtual(writer, "push",
                    MethodType.methodType(void.class, MemoryStack.class, long.class, int.class, description))
                    .asType(MethodType.methodType(void.class, Object.class, MemoryStack.class, long.class,
                            int.class, Object.class));
            format = model.getField("FORMAT").get(null);
            int stride = model.getField("STRIDE").getInt(null);
            // Our field offsets in put() add up to STRIDE, so any other size means a different
            // layout. Only the entry handle is dropped.
            if (stride != STRIDE) {
                LogUtils.getLogger().warn("Inkwright: Sodium's ModelVertex is {} bytes, not {}; rigs write through the builder",
                        stride, STRIDE);
                tryOf = null;
            } else {
                LogUtils.getLogger().info("Inkwright: rigs on the CPU path write through Embeddium's bulk vertex writer");
            }
        } catch (Throwable missing) {
            tryOf = null;
        }
        TRY_OF = tryOf;
        PUSH = push;
        FORMAT = format;
    }

    /**
     * Only the exact value "off" disables the path. It is read once, when the class loads.
     */
    private static final boolean ON = !"off".equals(System.getProperty("inkwright.rigSodium", "on"));
    /**
     * Once set, this is never cleared, so one failure keeps the path off for the rest of the run.
     */
    private static boolean failed;

    private SodiumWrite() {}

    /** The bulk writer behind this builder, or null when the path is off or unavailable. */
    static Object of(VertexConsumer sink) {
        if (!ON || failed || TRY_OF == null) {
            return null;
        }
        try {
            return TRY_OF.invokeExact(sink);
        } catch (Throwable broken) {
            fail(broken);
            return null;
        }
    }

    /**
     * Vertices per scratch block: 4096 * 36 = 147456 bytes. It is a multiple of 4, so the triangle
     * path's steps of four land exactly on it.
     */
    private static final int BLOCK = 4096;
    /**
     * Zero until first use. After that one allocation is kept and reused by every call, and each
     * push starts from its base.
     */
    private static long block;

    /**
     * Pushes triangles as quads; see {@link #quads(Object, float[], float[], int[], int, int, boolean)}.
     */
    static int quads(Object writer, float[] moved, float[] uv, int[] indices, int overlay, int light) {
        return quads(writer, moved, uv, indices, overlay, light, false);
    }

    /**
     * Packs the indexed vertices into the native scratch block and pushes them every {@link #BLOCK}
     * vertices.
     *
     * {@code paired} means the indices already form whole quads and are written as given; otherwise
     * they are triangles and the third vertex is repeated to make each one a quad.
     *
     * @return how many indices were written before a push failed, or the full index count on success
     */
    static int quads(Object writer, float[] moved, float[] uv, int[] indices, int overlay, int light, boolean paired) {
        if (paired) {
            if (block == 0L) {
                block = MemoryUtil.nmemAlloc((long) STRIDE * BLOCK);
            }
            int count = 0, from = 0;
            long at = block;
            for (int i = 0; i < indices.length; i++) {
                put(at, moved, uv, indices[i], overlay, light);
                at += STRIDE;
                // from counts the indices already pushed, so a failed push reports how far the
                // writing got.
                if (++count == BLOCK) {
                    if (!push(writer, count)) {
                        return from;
                    }
                    count = 0;
                    at = block;
                    from = i + 1;
                }
            }
            // Skips an empty final push when the index count is an exact multiple of BLOCK.
            return count == 0 || push(writer, count) ? indices.length : from;
        }
        if (block == 0L) {
            block = MemoryUtil.nmemAlloc((long) STRIDE * BLOCK);
        }
        int count = 0, from = 0;
        long at = block;
        // The index count must be a multiple of 3, or indices[i + 2] runs past the end. For
        // example, 6 indices become 2 quads, which is 8 vertices.
        for (int i = 0; i < indices.length; i += 3) {
            put(at, moved, uv, indices[i], overlay, light);
            put(at + STRIDE, moved, uv, indices[i + 1], overlay, light);
            put(at + 2 * (long) STRIDE, moved, uv, indices[i + 2], overlay, light);
            // The third vertex is repeated, so each triangle goes out as a quad (a, b, c, c).
            put(at + 3 * (long) STRIDE, moved, uv, indices[i + 2], overlay, light);
            count += 4;
            at += 4 * (long) STRIDE;
            // count only ever grows by 4 and BLOCK is a multiple of 4, so an equality test is
            // enough.
            if (count == BLOCK) {
                if (!push(writer, count)) {
                    return from;
                }
                count = 0;
                at = block;
                from = i + 3;
            }
        }
        return count == 0 || push(writer, count) ? indices.length : from;
    }

    /** One ModelVertex at its offset's memory image — position, white tint, uv, overlay, light, normal. */
    private static void put(long at, float[] moved, float[] uv, int vertex, int overlay, int light) {
        // moved holds 6 floats per vertex (x, y, z, then the normal x, y, z), and uv holds 2.
        int base = vertex * 6;
        MemoryUtil.memPutFloat(at, moved[base]);
        MemoryUtil.memPutFloat(at + 4, moved[base + 1]);
        MemoryUtil.memPutFloat(at + 8, moved[base + 2]);
        // All four colour bytes are 0xFF.
        MemoryUtil.memPutInt(at + 12, 0xFFFFFFFF);
        MemoryUtil.memPutFloat(at + 16, uv[vertex * 2]);
        MemoryUtil.memPutFloat(at + 20, uv[vertex * 2 + 1]);
        MemoryUtil.memPutInt(at + 24, overlay);
        MemoryUtil.memPutInt(at + 28, light);
        // Each normal component is scaled to a signed byte, and the top byte is left 0. For
        // example, 1.0 becomes 127 (0x7F) and -1.0 becomes -127 (0x81 after masking).
        MemoryUtil.memPutInt(at + 32, (int) (moved[base + 3] * 127) & 0xFF
                | ((int) (moved[base + 4] * 127) & 0xFF) << 8
                | ((int) (moved[base + 5] * 127) & 0xFF) << 16);
    }

    /** @return false when the push threw, which disables the path for good (see {@link #fail}). */
    private static boolean push(Object writer, int count) {
        // The stack frame is popped on return or throw, so the writer's own scratch use does not
        // leak across pushes.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PUSH.invokeExact(writer, stack, block, count, FORMAT);
            return true;
        } catch (Throwable broken) {
            fail(broken);
            return false;
        }
    }

    private static void fail(Throwable broken) {
        // Logs only the first failure. Later ones return quietly.
        if (!failed) {
            failed = true;
            LogUtils.getLogger().warn(
                    "Inkwright: Embeddium's bulk vertex writer failed; rigs write through the builder (logged once)",
                    broken);
        }
    }

}
