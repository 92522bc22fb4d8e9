package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.common.entity.serpent.CinderWardenTrophyBlock;
import dev.evrevik.inkwright.common.entity.serpent.CinderWardenTrophyBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Cinder Warden's head onto its plinth from the serpent model: the head at rest with
 * its jaw open, the cut-off neck closed by a flat cap and the inside of the open mouth filled.
 */
public final class CinderWardenTrophyRenderer implements BlockEntityRenderer<CinderWardenTrophyBlockEntity> {

    /** Length the head is scaled to along its z extent, in blocks. */
    public static final float LENGTH = 1.6f;

    /** Fire amount written with every vertex of the trophy. */
    public static final float FIRE = 0.15f;

    /** Jaw opening the head is posed with. */
    public static final float MOUTH = -0.25f;

    /** Height the lowest point of the head is lifted to. */
    public static final float PLINTH_TOP = 0.375f;

    public CinderWardenTrophyRenderer(BlockEntityRendererProvider.Context ctx) {}

    public int m_142163_() {
        return 48;
    }

    @Override
    public boolean m_5932_(CinderWardenTrophyBlockEntity be) {
        return true;
    }

    @Override
    public void m_6922_(CinderWardenTrophyBlockEntity be, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.m_58900_();
        // A state without the facing property is drawn facing south.
        Direction facing = state.m_61138_(CinderWardenTrophyBlock.f_54117_)
                ? state.m_61143_(CinderWardenTrophyBlock.f_54117_) : Direction.SOUTH;
        drawHead(pose, buffers, facing.m_122435_(), light, overlay);
    }

    /**
     * Draws one head turned by {@code yRot} degrees, centred on the block and standing on the
     * plinth.
     */
    static void drawHead(PoseStack pose, MultiBufferSource buffers, float yRot, int light, int overlay) {
        SerpentAssets.Model look = SerpentAssets.model();
        // No model yet means nothing is drawn this frame.
        if (look == null) return;
        Shape s = Shape.of(look);

        pose.m_85836_();
        // Moving to the block centre first makes the rotation turn the head about the middle of
        // the block.
        pose.m_85837_(0.5, 0.0, 0.5);
        // A southward facing gives a yRot of zero, so no rotation.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot));
        // Lift and shift are in block units, so they are applied before the scale.
        pose.m_85837_(0.0, s.lift, s.shift);
        pose.m_85841_(s.scale, s.scale, s.scale);

        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();

        VertexConsumer head = buffers.m_6299_(
                SerpentRenderTypes.skin(SerpentAssets.HEAD_ROCK, SerpentAssets.HEAD_FIRE, false));
        s.head.emit(head, m, nm, look, s.quads, FIRE, light, overlay);

        VertexConsumer body = buffers.m_6299_(
                SerpentRenderTypes.skin(SerpentAssets.BODY_ROCK, SerpentAssets.BODY_FIRE, false));
        // The cap and the fill share the body texture, which is why their UVs follow the body's
        // cycle length.
        s.cap(body, m, nm, FIRE, light, overlay);
        s.fill(body, m, nm, FIRE, light, overlay);

        // This pops the push made at the start of drawHead, leaving the caller's pose unchanged.
        pose.m_85849_();
    }

    /**
     * Everything derived from one model: the quads that are drawn, the placement on the plinth,
     * the neck cap and the mouth fill with their texture coordinates. Cached for the last model
     * seen.
     */
    static final class Shape {
        private static Shape cached;

        final SerpentAssets.Model look;
        final SerpentHead head = new SerpentHead();
        final int[] quads;
        final float scale, lift, shift, top, width;

        private final float[] capPos, capUv;
        private final float bx, by, bz;
        private final float[] fillPos, fillUv;
        private final Vector3f point = new Vector3f();
        private final Vector3f nrm = new Vector3f();

        static Shape of(SerpentAssets.Model look) {
            Shape s = cached;
            // Only one Shape is kept. It is rebuilt when the model is a different instance,
            // compared by identity and not by content.
            if (s == null || s.look != look) {
                s = new Shape(look);
                cached = s;
            }
            return s;
        }

        private Shape(SerpentAssets.Model look) {
            this.look = look;
            head.rest(look);
            head.pose(look, MOUTH, 1.0);
            float[] p = head.local();

            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
            float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
            for (int i = 0; i < look.verts; i++) {
                x0 = Math.min(x0, p[i * 6]); x1 = Math.max(x1, p[i * 6]);
                y0 = Math.min(y0, p[i * 6 + 1]); y1 = Math.max(y1, p[i * 6 + 1]);
                z0 = Math.min(z0, p[i * 6 + 2]); z1 = Math.max(z1, p[i * 6 + 2]);
            }
            // Example: a head spanning z from -1 to 3 gives scale 0.4. If y0 is -0.5, then lift is
            // 0.375 + 0.2 = 0.575, which puts the lowest point on the plinth top. Shift is -0.4,
            // which centres the z midpoint on the block.
            scale = LENGTH / (z1 - z0);
            lift = PLINTH_TOP - scale * y0;
            shift = -scale * (z0 + z1) / 2.0f;
            // Height of the head's top and its width, in block units.
            top = lift + scale * y1;
            width = scale * (x1 - x0);

            this.quads = shut(look);

            double[] c = look.cut.centre();
            double[] back = look.cut.back();
            double[] up = look.cut.up();
            bx = (float) back[0];
            by = (float) back[1];
            bz = (float) back[2];
            int[] edges = neckEdges(look, c, back);
            // Sideways axis of the cut plane: up crossed with the forward direction (-back).
            double side0 = up[1] * -back[2] - up[2] * -back[1];
            double side1 = up[2] * -back[0] - up[0] * -back[2];
            double side2 = up[0] * -back[1] - up[1] * -back[0];
            double meanR = 0;
            for (float r : look.cutRadius) meanR += r;
            // The max(1, …) keeps the division away from a zero length. An empty radius list
            // leaves meanR at zero.
            meanR /= Math.max(1, look.cutRadius.length);
            double us = 1.0 / (2.0 * Math.PI * meanR);
            double vs = 1.0 / look.cycleBlocks;
            int n = edges.length / 2;
            capPos = new float[n * 4 * 3];
            capUv = new float[n * 4 * 2];
            for (int e = 0; e < n; e++) {
                // The fourth corner repeats the third, so each cap quad is really the triangle
                // centre, a, b, emitted as a quad.
                double[][] corners = {
                        {c[0], c[1], c[2]},
                        {p[edges[e * 2] * 6], p[edges[e * 2] * 6 + 1], p[edges[e * 2] * 6 + 2]},
                        {p[edges[e * 2 + 1] * 6], p[edges[e * 2 + 1] * 6 + 1], p[edges[e * 2 + 1] * 6 + 2]},
                        {p[edges[e * 2 + 1] * 6], p[edges[e * 2 + 1] * 6 + 1], p[edges[e * 2 + 1] * 6 + 2]}};
                for (int k = 0; k < 4; k++) {
                    int o = e * 4 + k;
                    double rx = corners[k][0] - c[0], ry = corners[k][1] - c[1], rz = corners[k][2] - c[2];
                    capPos[o * 3] = (float) corners[k][0];
                    capPos[o * 3 + 1] = (float) corners[k][1];
                    capPos[o * 3 + 2] = (float) corners[k][2];
                    // u is centred at 0.25 and v at 0.5. One unit of u is one lap around the mean
                    // radius: with meanR 0.5, us = 1/π ≈ 0.318 per model unit. v uses the same
                    // per-unit rate as the body's cycle length.
                    capUv[o * 2] = (float) (0.250 + (rx * side0 + ry * side1 + rz * side2) * us);
                    capUv[o * 2 + 1] = (float) (0.500 - (rx * up[0] + ry * up[1] + rz * up[2]) * vs);
                }
            }

            fillPos = mouthFill(look, p, this.quads);
            fillUv = new float[fillPos.length / 3 * 2];
            for (int o = 0; o < fillPos.length / 3; o++) {
                // The fill is laid around u 0.75 and v 0.5. It is measured in z and y from the
                // hinge at the same rates as the cap.
                fillUv[o * 2] = (float) (0.75 + (fillPos[o * 3 + 2] - look.hinge[2]) * us);
                fillUv[o * 2 + 1] = (float) (0.500 - (fillPos[o * 3 + 1] - look.hinge[1]) * vs);
            }
        }

        /** The model's quads without those whose four vertices are all marked as tongue. */
        private static int[] shut(SerpentAssets.Model look) {
            int[] q = look.quads;
            int[] out = new int[q.length];
            int n = 0;
            for (int j = 0; j < q.length; j += 4) {
                boolean tongue = true;
                // A quad is dropped only if channel 9 is positive on all four of its corners. One
                // non-tongue corner keeps it.
                for (int k = 0; k < 4; k++) tongue &= look.vertex[q[j + k] * 10 + 9] > 0f;
                if (!tongue) {
                    System.arraycopy(q, j, out, n, 4);
                    n += 4;
                }
            }
            return Arrays.copyOf(out, n);
        }

        /**
         * The open boundary edges of the mesh, after welding vertices at the same position, whose
         * two ends both lie on the cut plane, as vertex index pairs.
         */
        private static int[] neckEdges(SerpentAssets.Model look, double[] c, double[] back) {
            float[] v = look.vertex;
            var firstAt = new Long2IntOpenHashMap();
            firstAt.defaultReturnValue(-1);
            int[] weld = new int[look.verts];
            for (int i = 0; i < look.verts; i++) {
                // Each coordinate is rounded to a thousandth of a model unit and offset by 32768,
                // so vertices within about 0.0005 of each other share a key. The first index seen
                // at a key is the one the others weld to.
                long key = ((Math.round(v[i * 10] * 1000.0) + 32768L) << 32)
                        | ((Math.round(v[i * 10 + 1] * 1000.0) + 32768L) << 16)
                        | (Math.round(v[i * 10 + 2] * 1000.0) + 32768L);
                int at = firstAt.putIfAbsent(key, i);
                weld[i] = at < 0 ? i : at;
            }
            var count = new Long2IntOpenHashMap();
            var first = new Long2IntOpenHashMap();
            int[] q = look.quads;
            for (int j = 0; j < q.length; j += 4) {
                // A quad whose last two indices are equal is a triangle, so it has three edges.
                // The closing edge then runs from the third corner back to the first.
                int sides = q[j + 3] == q[j + 2] ? 3 : 4;
                for (int k = 0; k < sides; k++) {
                    int a = q[j + k], b = q[j + (k + 1) % sides];
                    int wa = weld[a], wb = weld[b];
                    if (wa == wb) continue;
                    // The smaller welded index goes in the high half, so an edge gets the same key
                    // whichever way a face walks it.
                    long key = ((long) Math.min(wa, wb) << 32) | Math.max(wa, wb);
                    count.addTo(key, 1);
                    if (!first.containsKey(key)) first.put(key, j + k);
                }
            }
            int[] out = new int[count.size() * 2];
            int n = 0;
            for (var e : count.long2IntEntrySet()) {
                // An edge used by exactly one face is an open boundary. Edges shared by two or
                // more faces are interior.
                if (e.getIntValue() != 1) continue;
                int at = first.get(e.getLongKey());
                // `at` is a position in `q`. Subtracting `at % 4` gives the start of its quad, and
                // `at % 4` is the corner, so `b` is the next corner along the same face.
                int j = at - at % 4, sides = q[j + 3] == q[j + 2] ? 3 : 4;
                int a = q[at], b = q[j + (at % 4 + 1) % sides];
                if (onCut(v, a, c, back) && onCut(v, b, c, back)) {
                    out[n++] = a;
                    out[n++] = b;
                }
            }
            return Arrays.copyOf(out, n);
        }

        private static boolean onCut(float[] v, int i, double[] c, double[] back) {
            double d = (v[i * 10] - c[0]) * back[0] + (v[i * 10 + 1] - c[1]) * back[1]
                    + (v[i * 10 + 2] - c[2]) * back[2];
            // A vertex counts as on the cut when it lies within 0.001 model units of the plane
            // through `c` with normal `back`.
            return Math.abs(d) < 0.001;
        }

        /** Cell size of the mouth fill grid, in model units. */
        static final float MOUTH_CELL = 0.05f;
        /** Steps the mouth fill is grown into the surrounding skin cells. */
        static final int MOUTH_MARGIN = 5;
        /** Colour multiplier of the mouth fill. */
        static final float MOUTH_SHADE = 0.4f;

        /** Grid cell flags: covered by head skin, covered by jaw skin, crossed by the hinge plane. */
        private static final byte HEAD = 1, JAW = 2, MID = 4;

        /**
         * Quads in the hinge plane x = hx that cover the inside of the open mouth, four corners
         * per quad. The drawn quads are rasterised onto a z/y grid; empty regions enclosed by the
         * skin and touching the jaw become the fill.
         */
        static float[] mouthFill(SerpentAssets.Model look, float[] p, int[] drawn) {
            float hx = look.hinge[0];
            double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
            double zMin = Double.MAX_VALUE, zMax = -Double.MAX_VALUE;
            for (int i = 0; i < look.verts; i++) {
                yMin = Math.min(yMin, p[i * 6 + 1]);
                yMax = Math.max(yMax, p[i * 6 + 1]);
                zMin = Math.min(zMin, p[i * 6 + 2]);
                zMax = Math.max(zMax, p[i * 6 + 2]);
            }
            // Padding so the grid border lies outside the head.
            double z0 = zMin - MOUTH_CELL, y0 = yMin - MOUTH_CELL;
            // The extra two cells, added to the one-cell pad below, leave a border row and column
            // on every side that no skin reaches. The flood fill starts from that border.
            int nz = (int) Math.ceil((zMax - z0) / MOUTH_CELL) + 2;
            int ny = (int) Math.ceil((yMax - y0) / MOUTH_CELL) + 2;
            double[] gz = new double[look.verts], gy = new double[look.verts];
            for (int i = 0; i < look.verts; i++) {
                gz[i] = (p[i * 6 + 2] - z0) / MOUTH_CELL;
                gy[i] = (p[i * 6 + 1] - y0) / MOUTH_CELL;
            }

            byte[] cell = new byte[ny * nz];
            float[] vt = look.vertex;
            for (int j = 0; j < drawn.length; j += 4) {
                int a = drawn[j], b = drawn[j + 1], c = drawn[j + 2], d = drawn[j + 3];
                // Channel 8 is averaged over the quad's four corners. A mean above 0.5 assigns the
                // whole quad to the jaw.
                boolean jaw = (vt[a * 10 + 8] + vt[b * 10 + 8] + vt[c * 10 + 8] + vt[d * 10 + 8]) / 4f > 0.5f;
                byte bit = jaw ? JAW : HEAD;
                // Each quad is split into triangles a-b-c and c-d-a, the same split used for the
                // hinge crossing.
                touch(cell, ny, nz, gz, gy, a, b, c, bit);
                touch(cell, ny, nz, gz, gy, c, d, a, bit);
                middle(cell, ny, nz, gz, gy, p, hx, a, b, c);
                middle(cell, ny, nz, gz, gy, p, hx, c, d, a);
            }

            // Empty cells reachable from the grid border are outside the head.
            boolean[] outside = new boolean[ny * nz];
            // Every cell turns outside at most once and then pushes at most four neighbours. With
            // the 2·(ny+nz) border seeds, the stack can never overflow, including in the later
            // region walk.
            int[] stack = new int[ny * nz * 4 + 2 * (ny + nz)];
            int sp = 0;
            for (int i = 0; i < ny; i++) {
                stack[sp++] = i * nz;
                stack[sp++] = i * nz + nz - 1;
            }
            for (int j = 0; j < nz; j++) {
                stack[sp++] = j;
                stack[sp++] = (ny - 1) * nz + j;
            }
            while (sp > 0) {
                int at = stack[--sp];
                // Skin cells of either kind stop the flood, so only empty cells enclosed by skin
                // stay unmarked.
                if (outside[at] || (cell[at] & (HEAD | JAW)) != 0) continue;
                outside[at] = true;
                int i = at / nz, j = at % nz;
                if (i > 0) stack[sp++] = at - nz;
                if (i < ny - 1) stack[sp++] = at + nz;
                if (j > 0) stack[sp++] = at - 1;
                if (j < nz - 1) stack[sp++] = at + 1;
            }

            // Enclosed empty regions that border jaw skin are the mouth's hollow.
            boolean[] fill = new boolean[ny * nz], seen = new boolean[ny * nz];
            int[] part = new int[ny * nz];
            for (int start = 0; start < ny * nz; start++) {
                if (seen[start] || outside[start] || (cell[start] & (HEAD | JAW)) != 0) continue;
                int size = 0;
                boolean mouth = false;
                sp = 0;
                stack[sp++] = start;
                seen[start] = true;
                while (sp > 0) {
                    int at = stack[--sp];
                    part[size++] = at;
                    int i = at / nz, j = at % nz;
                    for (int k = 0; k < 4; k++) {
                        int a = k == 0 ? i - 1 : k == 1 ? i + 1 : i;
                        int b = k == 2 ? j - 1 : k == 3 ? j + 1 : j;
                        if (a < 0 || a >= ny || b < 0 || b >= nz) continue;
                        int n = a * nz + b;
                        // Jaw contact is checked before the skip below, because jaw cells are
                        // never pushed themselves.
                        mouth |= (cell[n] & JAW) != 0;
                        if (seen[n] || outside[n] || (cell[n] & (HEAD | JAW)) != 0) continue;
                        seen[n] = true;
                        stack[sp++] = n;
                    }
                }
                if (mouth) for (int k = 0; k < size; k++) fill[part[k]] = true;
            }
            // Grow the hollow into the neighbouring skin cells, one ring per step.
            for (int step = 0; step < MOUTH_MARGIN; step++) {
                // Growth reads from the copy, so each step adds exactly one ring instead of
                // spreading across a row in one pass.
                boolean[] was = fill.clone();
                for (int i = 0; i < ny; i++) for (int j = 0; j < nz; j++) {
                    int at = i * nz + j;
                    // Only skin cells can grow into fill. Empty cells outside the head are never
                    // added.
                    if (was[at] || (cell[at] & (HEAD | JAW)) == 0) continue;
                    fill[at] = (i > 0 && was[at - nz]) || (i < ny - 1 && was[at + nz])
                            || (j > 0 && was[at - 1]) || (j < nz - 1 && was[at + 1]);
                }
            }
            // Each column keeps only the rows between the lowest and highest cells the hinge
            // plane crosses.
            for (int j = 0; j < nz; j++) {
                int lo = -1, hi = -1;
                // A column the hinge plane never crosses keeps lo and hi at -1, so every row in it
                // is cleared.
                for (int i = 0; i < ny; i++) if ((cell[i * nz + j] & MID) != 0) {
                    if (lo < 0) lo = i;
                    hi = i;
                }
                for (int i = 0; i < ny; i++) if (i < lo || i > hi) fill[i * nz + j] = false;
            }

            float[] out = new float[0];
            int n = 0;
            for (int i = 0; i < ny; i++) {
                // Each run of filled cells in a row becomes one quad, which keeps the quad count
                // to one per run.
                for (int j = 0; j < nz; ) {
                    if (!fill[i * nz + j]) {
                        j++;
                        continue;
                    }
                    int k = j;
                    while (k < nz && fill[i * nz + k]) k++;
                    float ya = (float) (y0 + i * MOUTH_CELL), yb = (float) (y0 + (i + 1) * MOUTH_CELL);
                    float za = (float) (z0 + j * MOUTH_CELL), zb = (float) (z0 + k * MOUTH_CELL);
                    int from = n;
                    // The buffer at least doubles, starting at 48 floats (four quads). This keeps
                    // appends amortised constant.
                    if (out.length < from + 12) out = Arrays.copyOf(out, Math.max(48, out.length * 2));
                    float[] quad = {hx, ya, za, hx, ya, zb, hx, yb, zb, hx, yb, za};
                    System.arraycopy(quad, 0, out, from, 12);
                    n += 12;
                    j = k;
                }
            }
            return Arrays.copyOf(out, n);
        }

        /** Marks every cell that one mesh triangle overlaps. Both windings are taken; degenerate
         *  triangles mark nothing. */
        private static void touch(byte[] cell, int ny, int nz, double[] gz, double[] gy,
                                  int a, int b, int c, byte bit) {
            double za = gz[a], ya = gy[a], zb = gz[b], yb = gy[b], zc = gz[c], yc = gy[c];
            double area = (zb - za) * (yc - ya) - (yb - ya) * (zc - za);
            if (Math.abs(area) < 1e-12) return;
            // `s` flips the edge test for clockwise triangles, so inside is always the
            // non-negative side.
            double s = area > 0 ? 1 : -1;
            int j0 = Math.max(0, (int) Math.floor(Math.min(za, Math.min(zb, zc))));
            int j1 = Math.min(nz - 1, (int) Math.floor(Math.max(za, Math.max(zb, zc))));
            int i0 = Math.max(0, (int) Math.floor(Math.min(ya, Math.min(yb, yc))));
            int i1 = Math.min(ny - 1, (int) Math.floor(Math.max(ya, Math.max(yb, yc))));
            // A cell is kept unless all four of its corners lie outside one of the edges.
            double[] ez = {zb - za, zc - zb, za - zc}, ey = {yb - ya, yc - yb, ya - yc};
            double[] pz = {za, zb, zc}, py = {ya, yb, yc};
            for (int i = i0; i <= i1; i++) for (int j = j0; j <= j1; j++) {
                boolean in = true;
                for (int e = 0; e < 3 && in; e++) {
                    double best = -Double.MAX_VALUE;
                    for (int k = 0; k < 4; k++) {
                        double cz = j + (k & 1), cy = i + (k >> 1);
                        // Taking the largest value over the four corners means a cell is rejected
                        // only when every corner is strictly outside the edge. Touching cells are
                        // kept, which errs toward marking more.
                        best = Math.max(best, s * (ez[e] * (cy - py[e]) - ey[e] * (cz - pz[e])));
                    }
                    in = best >= 0;
                }
                if (in) cell[i * nz + j] |= bit;
            }
        }

        /** Marks the cells along the line where one triangle crosses the hinge plane x = hx. */
        private static void middle(byte[] cell, int ny, int nz, double[] gz, double[] gy, float[] p,
                                   float hx, int a, int b, int c) {
            int[] t = {a, b, c};
            double[] ptz = new double[6], pty = new double[6];
            int n = 0;
            for (int k = 0; k < 3; k++) {
                int u = t[k], v = t[(k + 1) % 3];
                double du = p[u * 6] - hx, dv = p[v * 6] - hx;
                // A vertex exactly on the plane is recorded once, as the start of its outgoing
                // edge. Edges that strictly change sign are interpolated, so at most six points
                // are collected.
                if (du == 0) {
                    ptz[n] = gz[u];
                    pty[n++] = gy[u];
                }
                if (du < 0 && 0 < dv || dv < 0 && 0 < du) {
                    double f = du / (du - dv);
                    ptz[n] = gz[u] + (gz[v] - gz[u]) * f;
                    pty[n++] = gy[u] + (gy[v] - gy[u]) * f;
                }
            }
            // With fewer than two points, the triangle only touches the plane at a vertex or
            // misses it.
            if (n < 2) return;
            int lo = 0, hi = 0;
            for (int k = 1; k < n; k++) {
                // The two ends are the lexicographic extremes by z then y, so the segment spans
                // every collected point.
                if (ptz[k] < ptz[lo] || ptz[k] == ptz[lo] && pty[k] < pty[lo]) lo = k;
                if (ptz[k] > ptz[hi] || ptz[k] == ptz[hi] && pty[k] > pty[hi]) hi = k;
            }
            double za = ptz[lo], ya = pty[lo], zb = ptz[hi], yb = pty[hi];
            // Sampling four times per cell along the longer axis, plus one, keeps consecutive
            // samples from skipping a cell.
            int steps = (int) Math.ceil(4.0 * Math.max(Math.abs(zb - za), Math.abs(yb - ya))) + 1;
            for (int k = 0; k <= steps; k++) {
                double f = (double) k / steps;
                int i = (int) Math.floor(ya + (yb - ya) * f), j = (int) Math.floor(za + (zb - za) * f);
                if (i >= 0 && i < ny && j >= 0 && j < nz) cell[i * nz + j] |= MID;
            }
        }

        int capEdges() {
            // Each edge stores four corners of three floats, which is twelve floats.
            return capPos.length / 12;
        }

        int fillQuads() {
            return fillPos.length / 12;
        }

        /** The neck cap: one quad per cut-plane edge, fanned from the cut centre, facing back. */
        void cap(VertexConsumer out, Matrix4f m, Matrix3f nm, float fire, int light, int overlay) {
            // The cap faces along `back`, out of the cut neck.
            nm.transform(bx, by, bz, nrm);
            float nx = nrm.x(), ny = nrm.y(), nz = nrm.z();
            for (int o = 0; o < capPos.length / 3; o++) {
                m.transformPosition(capPos[o * 3], capPos[o * 3 + 1], capPos[o * 3 + 2], point);
                out.m_5954_(point.x(), point.y(), point.z(), 1f, 1f, 1f, fire,
                        capUv[o * 2], capUv[o * 2 + 1], overlay, light, nx, ny, nz);
            }
        }

        /** The mouth fill, shaded darker than the cap, with its normal along +x. */
        void fill(VertexConsumer out, Matrix4f m, Matrix3f nm, float fire, int light, int overlay) {
            // The fill lies in the plane x = hx, so its normal is +x.
            nm.transform(1f, 0f, 0f, nrm);
            float nx = nrm.x(), ny = nrm.y(), nz = nrm.z();
            for (int o = 0; o < fillPos.length / 3; o++) {
                m.transformPosition(fillPos[o * 3], fillPos[o * 3 + 1], fillPos[o * 3 + 2], point);
                out.m_5954_(point.x(), point.y(), point.z(), MOUTH_SHADE, MOUTH_SHADE, MOUTH_SHADE,
                        fire, fillUv[o * 2], fillUv[o * 2 + 1], overlay, light, nx, ny, nz);
            }
        }
    }
}
