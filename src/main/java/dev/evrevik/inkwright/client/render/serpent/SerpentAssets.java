/*
 * Reads the magma serpent's baked look from a little-endian binary resource on each resource
 * reload, and publishes it through a static volatile field that model() returns. Model.parse
 * checks the magic and version, reads every section in file order, and rejects out-of-range quad
 * corners or leftover bytes. Only a successful parse registers the five serpent textures and
 * replaces the model. Any failure leaves model() returning null, so callers must handle that.
 * Model then answers shape queries with wrapping bilinear lookups into the radius map and linear
 * lookups around the cut ring.
 */
package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.entity.serpent.SerpentDrawn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;

/**
 * Loads the magma serpent's baked look from
 * {@code inkwright:serpent/magma_serpent.bin} on every resource reload, and
 * registers the serpent's textures.
 *
 * <h2>Field layout</h2>
 * <pre>
 *   magic "INKS" | version i32 | cycleBlocks f32 | mapAlong i32 | mapAround i32
 *   radius[mapAlong * mapAround] f32
 *   cutCenter[3] f32 | cutBack[3] f32 | cutUp[3] f32
 *   cutLen i32 | cutRadius[cutLen] f32
 *   hinge[3] f32 | jawOpen f32 | tongueShut f32
 *   vertexCount i32 | vertex[vertexCount * 10] f32
 *   quadCount i32 | quad[quadCount * 4] i32             (vertex indices)
 *   crestVertexCount i32 | crest[crestVertexCount * 9] f32
 *   crestQuadCount i32 | crestQuad[crestQuadCount * 4] i32
 * </pre>
 * All little-endian.
 */
public final class SerpentAssets implements ResourceManagerReloadListener {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The baked look file. */
    public static final ResourceLocation FILE =
            new ResourceLocation("inkwright", "serpent/magma_serpent.bin");

    private static final int VERSION = 3;

    /** The serpent's textures, registered as {@link SerpentTexture}s on each reload. */
    public static final ResourceLocation BODY_ROCK = texture("body_rock");
    public static final ResourceLocation BODY_FIRE = texture("body_fire");
    public static final ResourceLocation HEAD_ROCK = texture("head_rock");
    public static final ResourceLocation HEAD_FIRE = texture("head_fire");
    public static final ResourceLocation CREST = texture("crest");

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("inkwright", "textures/entity/magma_serpent/" + name + ".png");
    }

    /**
     * This is volatile so that a thread reading model() sees each reload's replacement once it is
     * assigned. The value is either null or a Model whose constructor finished.
     */
    private static volatile Model model;

    public static Model model() {
        return model;
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        Optional<Resource> resource = manager.m_213713_(FILE);
        // A missing file clears any look left from an earlier reload instead of keeping it.
        if (resource.isEmpty()) {
            LOGGER.error("No magma serpent look at {}", FILE);
            model = null;
            return;
        }
        try (InputStream in = resource.get().m_215507_()) {
            // A truncated file shows up as BufferUnderflowException and a negative count as
            // NegativeArraySizeException. Both are RuntimeExceptions, so the catch below turns
            // them into a null look.
            Model parsed = Model.parse(in.readAllBytes());
            // Textures are registered only after the parse succeeds, so a corrupt file registers
            // none of them.
            for (ResourceLocation map : new ResourceLocation[]{BODY_ROCK, BODY_FIRE, HEAD_ROCK, HEAD_FIRE, CREST}) {
                Minecraft.m_91087_().m_91097_()
                        .m_118495_(map, new SerpentTexture(map));
            }
            // The model is assigned after texture registration, so readers never get the new look
            // before its textures are registered.
            model = parsed;
            LOGGER.info("Loaded the magma serpent's look: head {} vertices in {} quads,"
                    + " crest {} quads, body cycle {} blocks",
                    parsed.verts, parsed.quads.length / 4,
                    parsed.crestQuads.length / 4, parsed.cycleBlocks);
        } catch (IOException | RuntimeException refusal) {
            // A corrupt file must not break the game; log it and drop the look.
            LOGGER.error("Refusing the magma serpent's look {}: {}", FILE, refusal.toString());
            model = null;
        }
    }

    /** Read-only view of the parsed look. */
    public static final class Model {
        public final float cycleBlocks;
        public final int mapAlong, mapAround;
        public final float[] radius;            // mapAlong * mapAround, row-major by along-row
        public final SerpentDrawn.Cut cut;
        public final float[] cutRadius;
        public final float[] hinge;             // x, y, z
        public final float jawOpen, tongueShut;

        public final int verts;
        /** 10 floats per vertex. */
        public final float[] vertex;
        public final int[] quads;

        public final int crestVerts;
        public final float[] crest;             // 9 floats per crest vertex
        public final int[] crestQuads;
        /** Least and greatest first coordinate over the crest vertices. */
        public final float crestLeast, crestMost;

        /**
         * Fields are read strictly in layout order, and every count comes from the file, so
         * reordering or skipping one read shifts every read after it.
         */
        private Model(ByteBuffer b) throws IOException {
            if (b.get() != 'I' || b.get() != 'N' || b.get() != 'K' || b.get() != 'S') {
                throw new IOException("not a serpent look");
            }
            int version = b.getInt();
            if (version != VERSION) {
                throw new IOException("version " + version + ", wanted " + VERSION);
            }

            this.cycleBlocks = b.getFloat();
            this.mapAlong = b.getInt();
            this.mapAround = b.getInt();
            this.radius = floats(b, mapAlong * mapAround);
            // Cut vectors are stored as f32; doubles() still reads them with getFloat and only
            // widens the values.
            double[] cutCenter = doubles(b, 3);
            double[] cutBack = doubles(b, 3);
            double[] cutUp = doubles(b, 3);
            this.cut = new SerpentDrawn.Cut(cutCenter, cutBack, cutUp);
            // The cut ring's length is read inline, just before its values.
            this.cutRadius = floats(b, b.getInt());
            this.hinge = floats(b, 3);
            this.jawOpen = b.getFloat();
            this.tongueShut = b.getFloat();

            this.verts = b.getInt();
            this.vertex = floats(b, verts * 10);
            int quadCount = b.getInt();
            this.quads = new int[quadCount * 4];
            // Every corner must fall in [0, verts), so later indexing into vertex at corner times
            // 10 stays in bounds.
            for (int i = 0; i < quads.length; i++) {
                int v = b.getInt();
                if (v < 0 || v >= verts) {
                    throw new IOException("quad corner " + v + " out of range");
                }
                quads[i] = v;
            }

            this.crestVerts = b.getInt();
            this.crest = floats(b, crestVerts * 9);
            int crestQuadCount = b.getInt();
            this.crestQuads = new int[crestQuadCount * 4];
            for (int i = 0; i < crestQuads.length; i++) {
                int v = b.getInt();
                if (v < 0 || v >= crestVerts) {
                    throw new IOException("crest quad corner " + v + " out of range");
                }
                crestQuads[i] = v;
            }
            // With zero crest vertices, crestLeast stays Float.MAX_VALUE and crestMost stays
            // -Float.MAX_VALUE.
            float least = Float.MAX_VALUE, most = -Float.MAX_VALUE;
            for (int i = 0; i < crestVerts; i++) {
                least = Math.min(least, crest[i * 9]);
                most = Math.max(most, crest[i * 9]);
            }
            this.crestLeast = least;
            this.crestMost = most;
            // Leftover bytes mean the layout did not match, so they fail the load just as a short
            // file does.
            if (b.hasRemaining()) {
                throw new IOException((b.remaining()) + " bytes left over");
            }
        }

        static Model parse(byte[] bytes) throws IOException {
            return new Model(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
        }

        private static float[] floats(ByteBuffer b, int count) {
            float[] out = new float[count];
            for (int i = 0; i < count; i++) {
                out[i] = b.getFloat();
            }
            return out;
        }

        private static double[] doubles(ByteBuffer b, int count) {
            double[] out = new double[count];
            for (int i = 0; i < count; i++) {
                out[i] = b.getFloat();
            }
            return out;
        }

        /** Bilinear lookup of the radius multiplier at (vBlocks, theta), wrapping
         *  in both directions. */
        public double radiusAt(double vBlocks, double theta) {
            // The -0.5 shift puts samples at cell centres. With cycleBlocks 4, mapAlong 8 and
            // vBlocks 1, frac(0.25) * 8 - 0.5 = 1.5, so y0 is 1, ty is 0.5, and the result
            // averages rows 1 and 2. vBlocks 5 gives the same result because frac wraps the cycle.
            double fy = frac(vBlocks / cycleBlocks) * mapAlong - 0.5;
            // theta in [-π, π) maps onto [0, 1) around the map, so -π lands at column 0.
            double x = frac((theta + Math.PI) / (2 * Math.PI)) * mapAround - 0.5;
            int y0 = (int) Math.floor(fy);
            int x0 = (int) Math.floor(x);
            double ty = fy - y0;
            double tx = x - x0;
            // map() wraps indices with floorMod, so a y0 or x0 of -1 reads the last row or column.
            double top = map(y0, x0) * (1 - tx) + map(y0, x0 + 1) * tx;
            double bottom = map(y0 + 1, x0) * (1 - tx) + map(y0 + 1, x0 + 1) * tx;
            return top * (1 - ty) + bottom * ty;
        }

        /**
         * A whole cross-section ring at {@code vBlocks}, bilinearly sampled:
         * {@code segs + 1} multipliers once around the map, each lerped from
         * 1.0 toward the sampled value by {@code relief}.
         */
        public void radiusRing(double vBlocks, int segs, double relief, double[] out) {
            double fy = frac(vBlocks / cycleBlocks) * mapAlong - 0.5;
            int y0 = (int) Math.floor(fy);
            double ty = fy - y0;
            // The rows are wrapped and turned into offsets once, because every sample in the ring
            // shares them.
            int row0 = Math.floorMod(y0, mapAlong) * mapAround;
            int row1 = Math.floorMod(y0 + 1, mapAlong) * mapAround;
            // j runs up to segs inclusive. At j = segs, x is mapAround - 0.5, which wraps to the
            // same columns as j = 0 and closes the ring. out must hold at least segs + 1 values.
            for (int j = 0; j <= segs; j++) {
                double x = (double) j / segs * mapAround - 0.5;
                int x0 = (int) Math.floor(x);
                double tx = x - x0;
                int xl = Math.floorMod(x0, mapAround);
                int xr = Math.floorMod(x0 + 1, mapAround);
                double top = radius[row0 + xl] * (1 - tx) + radius[row0 + xr] * tx;
                double bottom = radius[row1 + xl] * (1 - tx) + radius[row1 + xr] * tx;
                double mult = top * (1 - ty) + bottom * ty;
                // A relief of 0 gives 1.0 everywhere and a relief of 1 gives the raw multiplier;
                // at 0.5, a sampled 1.2 becomes 1.1.
                out[j] = 1.0 + (mult - 1.0) * relief;
            }
        }

        private double map(int y, int x) {
            int yy = Math.floorMod(y, mapAlong);
            int xx = Math.floorMod(x, mapAround);
            return radius[yy * mapAround + xx];
        }

        /** The cut's radius at angle {@code theta}, interpolated linearly around the ring. */
        public double cutRadiusAt(double theta) {
            int n = cutRadius.length;
            // Unlike the radius map, there is no half-cell shift here, so sample i sits exactly at
            // angle -π + 2πi/n.
            double t = frac((theta + Math.PI) / (2 * Math.PI)) * n;
            int i = (int) Math.floor(t);
            double frac = t - i;
            return cutRadius[Math.floorMod(i, n)] * (1 - frac)
                    + cutRadius[Math.floorMod(i + 1, n)] * frac;
        }

        private static double frac(double x) {
            // The result lies in [0, 1) for negative input too: frac(-0.25) is 0.75.
            return x - Math.floor(x);
        }
    }
}
