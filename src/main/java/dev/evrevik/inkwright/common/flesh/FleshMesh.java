package dev.evrevik.inkwright.common.flesh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Parser and sampler for {@code .flsh} vertex-animated meshes. Has no Minecraft imports. */
public final class FleshMesh {

    // ---- format constants ------------------------------------------------------------

    /** The only format version this parser reads. */
    public static final int FORMAT_VERSION = 1;

    /** Upper bound on (vertCount x frameCount x 9), checked at parse. */
    public static final long ANIMATION_BUDGET_BYTES = 4 * 1024 * 1024;

    /** Length of a clip crossfade, in ticks. */
    public static final float CROSSFADE_TICKS = 4.0f;

    private static final float TICKS_PER_SECOND = 20.0f;

    // ---- header ----------------------------------------------------------------------

    /** A named span of the frame timeline. {@code startFrame <= endFrame < frameCount},
     * enforced at parse. */
    public record Clip(String name, int startFrame, int endFrame, boolean loop) {
        public int spanFrames() {
            return endFrame - startFrame;
        }
    }

    private final int vertCount;
    private final int triCount;
    private final int frameCount;
    private final int fps;
    private final Clip[] clips;
    private final float[] bboxMin;
    private final float[] bboxMax;

    // ---- body ------------------------------------------------------------------------

    private final int[] indices;          // triCount * 3, straight off the wire
    private final float[] uv;             // vertCount * 2, u then v
    private final float[] positions;      // decoded at parse, [frame][vert][axis]
    private final float[] normals;        // decoded at parse, unit length, [frame][vert][axis]

    private FleshMesh(int vertCount, int triCount, int frameCount, int fps, Clip[] clips,
                      float[] bboxMin, float[] bboxMax, int[] indices, float[] uv,
                      float[] positions, float[] normals) {
        this.vertCount = vertCount;
        this.triCount = triCount;
        this.frameCount = frameCount;
        this.fps = fps;
        this.clips = clips;
        this.bboxMin = bboxMin;
        this.bboxMax = bboxMax;
        this.indices = indices;
        this.uv = uv;
        this.positions = positions;
        this.normals = normals;
    }

    // ---- parse -----------------------------------------------------------------------

    /** Reads a whole {@code .flsh} file and decodes every frame.
     *
     * <p>Malformed input throws {@link IOException} and says where: file offset, expected, got. */
    public static FleshMesh parse(InputStream in) throws IOException {
        Cursor r = new Cursor(readAll(in));

        int at = r.offset();
        byte[] magic = r.bytes(4, "magic");
        // The four bytes are compared before anything else is read, so a non-.flsh stream fails at
        // offset 0.
        if (!(magic[0] == 'F' && magic[1] == 'L' && magic[2] == 'S' && magic[3] == 'H')) {
            throw new IOException("flesh: bad magic at offset " + at
                    + ": " + Arrays.toString(magic) + ", expected \"FLSH\"");
        }

        at = r.offset();
        final int version = r.u16("version");
        if (version != FORMAT_VERSION) {
            // nothing past the version is read from a format this parser does not know
            throw new IOException("flesh: unsupported version " + version
                    + " at offset " + at + ", this parser reads only version " + FORMAT_VERSION);
        }

        // counts, then the animation budget check
        at = r.offset();
        final int vertCount = r.u16("vertCount");
        final int triCount = r.u16("triCount");
        final int frameCount = r.u16("frameCount");
        final int fps = r.u16("fps");
        if (vertCount == 0 || triCount == 0 || frameCount == 0 || fps == 0) {
            // a mesh with no geometry cannot be sampled
            throw new IOException("flesh: degenerate counts at offset " + at
                    + ": vertCount " + vertCount + ", triCount " + triCount
                    + ", frameCount " + frameCount + ", fps " + fps
                    + " — every one of these must be at least 1");
        }

        // This is computed in long because vertCount x frameCount can pass int range. It is
        // checked before any array is sized from these counts, and it keeps frameCount * vertCount
        // * 3 well inside int range for the arrays and offsets below.
        long animationBytes = (long) vertCount * frameCount * 9;
        if (animationBytes > ANIMATION_BUDGET_BYTES) {
            throw new IOException("flesh: over budget at offset " + at + ": " + vertCount
                    + " verts x " + frameCount + " frames x 9 bytes = " + animationBytes
                    + " bytes, the " + (ANIMATION_BUDGET_BYTES >> 20) + " MB animation budget is "
                    + ANIMATION_BUDGET_BYTES);
        }

        // clips
        at = r.offset();
        final int clipCount = r.u8("clipCount");
        if (clipCount == 0) {
            throw new IOException("flesh: zero clips at offset " + at
                    + " — a mesh with no clips cannot be sampled");
        }
        final Clip[] clips = new Clip[clipCount];
        for (int c = 0; c < clipCount; c++) {
            at = r.offset();
            final int nameLen = r.u8("clip " + c + " nameLen");
            if (nameLen == 0) {
                throw new IOException("flesh: clip " + c + " has an empty name at offset " + at);
            }
            // nameLen counts UTF-8 bytes, not characters.
            final String name = new String(r.bytes(nameLen, "clip " + c + " name"), StandardCharsets.UTF_8);

            at = r.offset();
            final int start = r.u16("clip " + c + " startFrame");
            final int end = r.u16("clip " + c + " endFrame");
            final int loop = r.u8("clip " + c + " loop");
            // This also bounds endFrame below frameCount, so every frame the sampler computes is a
            // real frame.
            if (start > end || end >= frameCount) {
                throw new IOException("flesh: clip \"" + name + "\" at offset " + at + " spans ["
                        + start + ".." + end + "] of a " + frameCount + "-frame file");
            }
            if (loop != 0 && loop != 1) {
                throw new IOException("flesh: clip \"" + name + "\" at offset " + at
                        + " has loop flag " + loop + ", must be 0 or 1");
            }
            clips[c] = new Clip(name, start, end, loop == 1);
        }

        // bbox — an inverted or NaN box is a bad file
        final float[] bboxMin = new float[3];
        final float[] bboxMax = new float[3];
        at = r.offset();
        for (int axis = 0; axis < 3; axis++) {
            bboxMin[axis] = r.f32("bboxMin[" + axis + "]");
        }
        for (int axis = 0; axis < 3; axis++) {
            bboxMax[axis] = r.f32("bboxMax[" + axis + "]");
        }
        for (int axis = 0; axis < 3; axis++) {
            // !(min <= max) — catches inverted AND NaN, which fails every comparison
            if (!(bboxMin[axis] <= bboxMax[axis])) {
                throw new IOException("flesh: inverted or NaN bbox at offset " + at + ": axis "
                        + axis + " runs " + bboxMin[axis] + " .. " + bboxMax[axis]);
            }
        }

        // body size must match the header exactly — a short or long body is a bad file
        final long bodyBytes = (long) triCount * 3 * 2 + (long) vertCount * 8 + animationBytes;
        // Each triangle is three u16 indices (6 bytes) and each vertex is an f32 u/v pair (8
        // bytes). Each vertex per frame adds three u16 positions plus three s8 normals (9 bytes).
        // For example, 100 tris, 60 verts and 10 frames give 600 + 480 + 5400 = 6480.
        if (r.remaining() != bodyBytes) {
            throw new IOException("flesh: body is " + r.remaining() + " bytes at offset "
                    + r.offset() + ", but the header promises exactly " + bodyBytes
                    + " (" + triCount + " tris x 6 + " + vertCount + " verts x 8 + "
                    + vertCount + " x " + frameCount + " x 9)");
        }

        // -- the body length was verified above, so no read below can run short --

        // indices — validated so every one names a real vertex
        final int[] indices = new int[triCount * 3];
        // Every index is checked here, so index() only ever returns values below vertCount.
        for (int ii = 0; ii < indices.length; ii++) {
            at = r.offset();
            final int index = r.u16("index " + ii);
            if (index >= vertCount) {
                throw new IOException("flesh: index " + ii + " at offset " + at + " is vertex "
                        + index + " of only " + vertCount);
            }
            indices[ii] = index;
        }

        final float[] uv = new float[vertCount * 2];
        for (int v = 0; v < uv.length; v++) {
            uv[v] = r.f32("uv " + v);
        }

        // decode every frame up front so nothing of it runs on the render path
        final float[] positions = new float[frameCount * vertCount * 3];
        final float[] normals = new float[frameCount * vertCount * 3];
        // Quantised positions span the bbox, so q 0 decodes to bboxMin and 65535 to bboxMax. For
        // example, y from 0 to 2 with q 32768 decodes to about 1.00002. A flat axis gives scale 0,
        // which puts every vertex at bboxMin.
        final float[] scale = {
                (bboxMax[0] - bboxMin[0]) / 65535.0f,
                (bboxMax[1] - bboxMin[1]) / 65535.0f,
                (bboxMax[2] - bboxMin[2]) / 65535.0f
        };
        for (int frame = 0; frame < frameCount; frame++) {
            final int base = frame * vertCount * 3;

            // positions: uint16 per axis, quantised across the bbox
            for (int i = 0; i < vertCount * 3; i++) {
                int axis = i % 3;
                int q = r.u16("frame " + frame + " position " + i);
                positions[base + i] = bboxMin[axis] + q * scale[axis];
            }
            // normals: int8 per axis, decoded to a unit vector; a zero-length one becomes +Y
            for (int vert = 0; vert < vertCount; vert++) {
                // Dividing by 127 lets -128 land slightly past -1. The division by len below
                // brings it back to unit length.
                float nx = r.s8("frame " + frame + " normal of vert " + vert) / 127.0f;
                float ny = r.s8("frame " + frame + " normal of vert " + vert) / 127.0f;
                float nz = r.s8("frame " + frame + " normal of vert " + vert) / 127.0f;
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                int out = base + vert * 3;
                if (len > 1.0e-6f) {
                    normals[out] = nx / len;
                    normals[out + 1] = ny / len;
                    normals[out + 2] = nz / len;
                } else {
                    normals[out] = 0.0f;
                    normals[out + 1] = 1.0f;
                    normals[out + 2] = 0.0f;
                }
            }
        }

        if (r.remaining() != 0) {
            // the size equation above guarantees this; kept so it stays guaranteed
            throw new IOException("flesh: " + r.remaining() + " trailing bytes at offset "
                    + r.offset() + " after the last frame");
        }

        return new FleshMesh(vertCount, triCount, frameCount, fps, clips, bboxMin, bboxMax,
                indices, uv, positions, normals);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        var out = new ByteArrayOutputStream(64 * 1024);
        byte[] chunk = new byte[16 * 1024];
        // The cap is checked after each chunk, so up to one 16 KB chunk past it is buffered before
        // the throw.
        long cap = 6291456L; // above any file within the animation budget
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
            if (out.size() > cap) {
                throw new IOException("flesh: stream exceeds " + cap
                        + " bytes, which no file under the 4 MB animation budget can");
            }
        }
        return out.toByteArray();
    }

    /** Every read names the field it is reading, and every short read names how short — the
     * caller never has to attribute a {@code BufferUnderflowException} to anything. */
    private static final class Cursor {
        private final ByteBuffer buf;

        Cursor(byte[] bytes) {
            // Every multi-byte field of the format is little-endian.
            buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        }

        int offset() {
            return buf.position();
        }

        int remaining() {
            return buf.remaining();
        }

        private void need(int n, String what) throws IOException {
            if (buf.remaining() < n) {
                throw new IOException("flesh: truncated reading " + what + " at offset "
                        + buf.position() + ": need " + n + " bytes, have " + buf.remaining());
            }
        }

        byte[] bytes(int n, String what) throws IOException {
            need(n, what);
            byte[] out = new byte[n];
            buf.get(out);
            return out;
        }

        int u8(String what) throws IOException {
            need(1, what);
            return buf.get() & 0xFF;
        }

        byte s8(String what) throws IOException {
            need(1, what);
            return buf.get();
        }

        int u16(String what) throws IOException {
            need(2, what);
            // The mask keeps 32768..65535 positive instead of sign-extending them to negative
            // ints.
            return buf.getShort() & 0xFFFF;
        }

        float f32(String what) throws IOException {
            need(4, what);
            return buf.getFloat();
        }
    }

    // ---- accessors -------------------------------------------------------------------

    public int vertCount() {
        return vertCount;
    }

    public int triCount() {
        return triCount;
    }

    public int frameCount() {
        return frameCount;
    }

    public int fps() {
        return fps;
    }

    public int clipCount() {
        return clips.length;
    }

    public Clip clip(int index) {
        return clips[index];
    }

    /** The clip with this name, or {@code -1}. */
    public int clipIndex(String name) {
        // Names are not checked for uniqueness at parse, so when two clips share a name the first
        // one wins.
        for (int c = 0; c < clips.length; c++) {
            if (clips[c].name().equals(name)) {
                return c;
            }
        }
        return -1;
    }

    /** Mesh space — the mesh's own coordinates. */
    public float bboxMin(int axis) {
        return bboxMin[axis];
    }

    public float bboxMax(int axis) {
        return bboxMax[axis];
    }

    /** Vertex references are bounds-checked by {@link #parse}. */
    public int index(int flat) {
        return indices[flat];
    }

    public float u(int vert) {
        return uv[vert * 2];
    }

    public float v(int vert) {
        return uv[vert * 2 + 1];
    }

    /** Mesh-local position of one vertex on one frame. */
    public float position(int frame, int vert, int axis) {
        return positions[frame * vertCount * 3 + vert * 3 + axis];
    }

    public float normal(int frame, int vert, int axis) {
        return normals[frame * vertCount * 3 + vert * 3 + axis];
    }

    /** Lowest Y of one frame. */
    public float minY(int frame) {
        // vertCount is at least 1 after parse, so this never returns positive infinity. Only the Y
        // component is read.
        int base = frame * vertCount * 3;
        float min = Float.POSITIVE_INFINITY;
        for (int vert = 0; vert < vertCount; vert++) {
            min = Math.min(min, positions[base + vert * 3 + 1]);
        }
        return min;
    }

    // ---- sampler ---------------------------------------------------------------------

    /** Single-clip sample.
     *
     * @param clip           index into {@link #clip}
     * @param timeTicks      ticks since the clip began, fractional
     * @param outPositions   [vertCount][3], caller-owned.
     * @param outNormals     [vertCount][3], caller-owned.
     */
    public void sample(int clip, float timeTicks, float[] outPositions, float[] outNormals) {
        // clip must be a valid index, and both out arrays must hold at least vertCount * 3 floats.
        // They are overwritten, not accumulated into.
        long frames = resolve(clips[clip], timeTicks);
        lerpInto(frameA(frames), frameB(frames), blend(frames), outPositions, outNormals);
        renormalise(outNormals);
    }

    /** Two-clip crossfade by scalar lerp; a mix at or outside [0, 1] samples one clip alone.
     *
     * @param fromClip   the outgoing clip
     * @param fromTicks  ticks into the outgoing clip
     * @param toClip     the incoming clip
     * @param toTicks    ticks into the incoming clip
     * @param mix        0..1, nominally {@code (now - changedAt) / FleshMesh.CROSSFADE_TICKS}
     */
    public void sampleBlend(int fromClip, float fromTicks, int toClip, float toTicks,
                            float mix, float[] outPositions, float[] outNormals) {
        // Outside (0, 1) only one clip is resolved, so the other clip's index and time are not
        // read.
        if (mix <= 0.0f) {
            sample(fromClip, fromTicks, outPositions, outNormals);
            return;
        }
        if (mix >= 1.0f) {
            sample(toClip, toTicks, outPositions, outNormals);
            return;
        }
        long from = resolve(clips[fromClip], fromTicks);
        long to = resolve(clips[toClip], toTicks);
        int fromA = frameA(from) * vertCount * 3;
        int fromB = frameB(from) * vertCount * 3;
        int toA = frameA(to) * vertCount * 3;
        int toB = frameB(to) * vertCount * 3;
        float ft = blend(from);
        float tt = blend(to);
        float keep = 1.0f - mix;
        int n = vertCount * 3;
        // All four source frames are blended with their normals unnormalised, and the result is
        // renormalised once after the loop.
        for (int i = 0; i < n; i++) {
            float a = positions[fromA + i] * (1.0f - ft) + positions[fromB + i] * ft;
            float b = positions[toA + i] * (1.0f - tt) + positions[toB + i] * tt;
            outPositions[i] = a * keep + b * mix;
            float na = normals[fromA + i] * (1.0f - ft) + normals[fromB + i] * ft;
            float nb = normals[toA + i] * (1.0f - tt) + normals[toB + i] * tt;
            outNormals[i] = na * keep + nb * mix;
        }
        renormalise(outNormals);
    }

    /** The two neighbouring frames and their blend weight, packed into one long so the
     * sample path allocates nothing: frame A in bits 0..15, frame B in bits 16..31, and the
     * float bits of the blend in the high word. */
    private long resolve(Clip clip, float timeTicks) {
        int span = clip.spanFrames();
        float phase;
        // A one-frame clip (start == end) always samples that single frame, whatever the time.
        if (span <= 0) {
            phase = 0.0f;
        } else {
            // ticks x fps / 20 = frames on the source timeline
            float frames = timeTicks * fps / TICKS_PER_SECOND;
            if (clip.loop()) {
                // Java's % keeps the sign of the dividend, so negative time needs the wrap below
                // to land in [0, span). For example, fps 30 and 10 ticks give 15 frames, which is
                // phase 5 on a 10-frame loop.
                phase = frames % span;
                if (phase < 0.0f) {
                    phase += span;
                }
            } else {
                // hold the final frame once the clip has run out
                phase = frames <= 0.0f ? 0.0f : Math.min(frames, span);
            }
        }
        // A held non-looping clip reaches phase == span, so whole is span, t is 0 and a is
        // endFrame. For example, 15 frames into a 10-frame non-looping clip lands on its last
        // frame.
        int whole = (int) phase;
        float t = phase - whole;
        int a = clip.startFrame() + whole;
        // on the clip's last frame B is A itself, so the blend is a no-op at every t
        int b = whole >= span ? a : a + 1;
        // Frame numbers fit in 16 bits because frameCount is a u16 and a is never negative, so the
        // OR cannot spill into B. Shifting by 32 discards the sign extension of the float bits.
        return ((long) Float.floatToRawIntBits(t) << 32) | ((long) b << 16) | a;
    }

    private static int frameA(long resolved) {
        return (int) (resolved & 0xFFFF);
    }

    private static int frameB(long resolved) {
        return (int) ((resolved >>> 16) & 0xFFFF);
    }

    private static float blend(long resolved) {
        return Float.intBitsToFloat((int) (resolved >>> 32));
    }

    /** Between two real frames, so never extrapolated: {@code t} is a fraction in [0, 1) by
     * construction of {@link #resolve}. */
    private void lerpInto(int frameA, int frameB, float t, float[] outPositions, float[] outNormals) {
        int a = frameA * vertCount * 3;
        int b = frameB * vertCount * 3;
        float keep = 1.0f - t;
        int n = vertCount * 3;
        for (int i = 0; i < n; i++) {
            outPositions[i] = positions[a + i] * keep + positions[b + i] * t;
            // decoded frames are unit length; the blend is not, so callers renormalise
            outNormals[i] = normals[a + i] * keep + normals[b + i] * t;
        }
    }

    /**
     * This uses the same fallback as parse. A normal that blends to near zero, such as two
     * opposite normals at t 0.5, becomes +Y.
     */
    private void renormalise(float[] outNormals) {
        int n = vertCount * 3;
        for (int i = 0; i < n; i += 3) {
            float x = outNormals[i];
            float y = outNormals[i + 1];
            float z = outNormals[i + 2];
            float len = (float) Math.sqrt(x * x + y * y + z * z);
            if (len > 1.0e-6f) {
                outNormals[i] = x / len;
                outNormals[i + 1] = y / len;
                outNormals[i + 2] = z / len;
            } else {
                outNormals[i] = 0.0f;
                outNormals[i + 1] = 1.0f;
                outNormals[i + 2] = 0.0f;
            }
        }
    }
}
