package dev.evrevik.inkwright.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.spell.InkShade;
import dev.evrevik.inkwright.common.vfx.VfxNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The static part bodies: lathes, orbs, blades, arcs, helices and discs. Principal coordinates are generated here and
 * transformed by the part's own {@code rotate} + {@code offset} into the effect's frame. Every vertex is painted from
 * the part's own colour ramp along the body, or the node's colour where the part has none.
 */
public final class VfxMesh {

    private VfxMesh() {}

    /** The effect's viewer-facing frame. */
    public record Frame(Vec3 origin, Vec3 right, Vec3 up, Vec3 forward, Vec3 scale) {

        /** A point at {@code origin + right*x + up*y + forward*z}, each axis scaled by {@code scale}. */
        public Vec3 place(double x, double y, double z) {
            return origin.m_82549_(right.m_82490_(x * scale.f_82479_))
                    .m_82549_(up.m_82490_(y * scale.f_82480_))
                    .m_82549_(forward.m_82490_(z * scale.f_82481_));
        }

        /** A direction in the same frame, unscaled. */
        public Vec3 direction(double x, double y, double z) {
            // Unlike place(), this ignores the origin and the scale.
            return right.m_82490_(x).m_82549_(up.m_82490_(y)).m_82549_(forward.m_82490_(z));
        }
    }

    /** The part's own rotation + offset, resolved once into a 3x3 matrix plus translation. */
    private record Basis(double[] m, float[] offset) {

        static Basis of(VfxNode.Part part) {
            double yaw = Math.toRadians(part.rotate()[0]);
            double pitch = Math.toRadians(part.rotate()[1]);
            double roll = Math.toRadians(part.rotate()[2]);

            double cy = Math.cos(yaw), sy = Math.sin(yaw);
            double cp = Math.cos(pitch), sp = Math.sin(pitch);
            double cr = Math.cos(roll), sr = Math.sin(roll);

            // Each matrix is row-major, nine values with m[r * 3 + c] at row r and column c.
            double[] rz = {cr, -sr, 0, sr, cr, 0, 0, 0, 1};
            double[] rx = {1, 0, 0, 0, cp, -sp, 0, sp, cp};
            double[] ry = {cy, 0, sy, 0, 1, 0, -sy, 0, cy};

            // Applied to a column vector this rolls about z first, then pitches about x, then yaws
            // about y; rotate() holds yaw, pitch, roll in degrees at indices 0, 1 and 2.
            // Reordering the product changes every part with more than one non-zero angle.
            return new Basis(mul(ry, mul(rx, rz)), part.offset());
        }

        private static double[] mul(double[] a, double[] b) {
            double[] out = new double[9];
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    out[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
                }
            }
            return out;
        }

        /** A part-space point: rotate then translate, then placed in the frame. */
        Vec3 local(Frame frame, double x, double y, double z) {
            // The offset is added after rotating, so it moves the part in the effect's frame and
            // is not turned by the part's own rotation.
            double lx = m[0] * x + m[1] * y + m[2] * z + offset[0];
            double ly = m[3] * x + m[4] * y + m[5] * z + offset[1];
            double lz = m[6] * x + m[7] * y + m[8] * z + offset[2];
            return frame.place(lx, ly, lz);
        }
    }

    /** A body quad's four corners and its cell in the part's own parameter space. */
    public interface Sink {
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float u1, float v0, float v1);
    }

    /** Draws the body without rim shading and without a clock for tiling parts. */
    public static void draw(
            PoseStack pose,
            MultiBufferSource buffers,
            Frame frame,
            VfxNode node,
            float t,
            float seed,
            int nodeRgb,
            float nodeAlpha,
            int ink,
            BiFunction<String, VfxNode.Colour.Blend, RenderType> surfaceFor) {
        // Passes no eye and a clock of 0, so there is no rim and tiling parts do not scroll.
        draw(pose, buffers, frame, node, t, seed, nodeRgb, nodeAlpha, ink, surfaceFor, null, 0f);
    }

    /**
     * Draws every part of the node's body. With {@code render.light > 0} the faces are shaded around the part's
     * centre; with an {@code eye} and {@code render.rim > 0} each corner is pulled toward the node colour by how it
     * faces the eye.
     */
    public static void draw(
            PoseStack pose,
            MultiBufferSource buffers,
            Frame frame,
            VfxNode node,
            float t,
            float seed,
            int nodeRgb,
            float nodeAlpha,
            int ink,
            BiFunction<String, VfxNode.Colour.Blend, RenderType> surfaceFor,
            @Nullable Vec3 eye,
            float clock) {
        float light = node.render().light();
        // Without an eye the rim is forced to 0, so facing() is never asked about a null eye.
        float rim = eye == null ? 0f : node.render().rim();

        for (VfxNode.Part part : node.render().parts()) {
            // A part may name its own sheet; the effect's stands in otherwise.
            String texture = part.texture().isEmpty()
                    ? node.render().texture()
                    : part.texture();
            // A part's own blend wins over the node's.
            VfxNode.Colour.Blend blend =
                    part.blend() != null ? part.blend() : node.colour().blend();
            RenderType surface = surfaceFor.apply(texture, blend);

            // A painter is made per part because the surface and colour ramp are per part.
            Painter paint = new Painter(pose, buffers, surface, part, seed, nodeRgb, nodeAlpha, ink);

            // The geometry is settled once and walked by both the lighting and the painting, keeping the lighting
            // buffers index-for-index with the quad list.
            List<Vec3[]> quads = new ArrayList<>();
            List<float[]> cells = new ArrayList<>();
            generate(frame, part, seed, (a, b, c, d, u0, u1, v0, v1) -> {
                quads.add(new Vec3[] {a, b, c, d});
                cells.add(new float[] {u0, u1, v0, v1});
            });

            double[] perQuad = null;
            double[] perVertex = null;
            if (light > 0f) {
                // The centre goes through the part's rotation and offset, so light is shaded
                // around where the part actually sits.
                Vec3 centre = Basis.of(part).local(frame, 0, 0, part.centreZ());
                perQuad = new double[quads.size()];
                for (int q = 0; q < perQuad.length; q++) {
                    Vec3[] k = quads.get(q);
                    perQuad[q] = VfxNode.Body.lighting(k[0], k[1], k[2], k[3], centre, light);
                }
                // On a full lathe or orb grid the per-quad light is turned into
                // per-vertex values so neighbouring quads shade smoothly; other
                // shapes stay per-quad.
                boolean grid = (part.shape() == VfxNode.Part.Shape.LATHE || part.shape() == VfxNode.Part.Shape.ORB)
                        && quads.size() == part.segments() * part.steps();
                if (grid) {
                    perVertex = VfxNode.Body.vertexFacings(perQuad, part.segments(), part.steps());
                }
            }

            // How each quad faces the eye, feeding the rim; per-vertex on a
            // lathe or orb grid, per-quad otherwise.
            double[] facedQuad = null;
            double[] facedVertex = null;
            if (rim > 0f) {
                facedQuad = new double[quads.size()];
                for (int q = 0; q < facedQuad.length; q++) {
                    Vec3[] k = quads.get(q);
                    facedQuad[q] = VfxNode.Body.facing(k[0], k[1], k[2], k[3], eye);
                }

                if ((part.shape() == VfxNode.Part.Shape.LATHE || part.shape() == VfxNode.Part.Shape.ORB)
                        && quads.size() == part.segments() * part.steps()) {
                    facedVertex = VfxNode.Body.vertexFacings(facedQuad, part.segments(), part.steps());
                }
            }

            // Each lathe ring holds segments + 1 points, the last repeating the first at 2π, so
            // the vertex grid is (steps + 1) rows of segments + 1. With 8 segments and 4 steps
            // that is 32 quads over 45 vertices.
            int row = part.segments() + 1;
            boolean tiles = part.tiles();
            for (int q = 0; q < quads.size(); q++) {
                Vec3[] k = quads.get(q);
                float[] uv = cells.get(q);

                // Corner lights default to full brightness.
                float la = 1f, lb = 1f, lc = 1f, ld = 1f;
                if (perVertex != null) {
                    // Quad q sits at step q / segments and segment
                    // q % segments; its corners map onto the
                    // (segments + 1)-wide vertex grid.
                    int i = q / part.segments();
                    int kk = q % part.segments();
                    la = corner(perVertex[i * row + kk]);
                    lb = corner(perVertex[i * row + kk + 1]);
                    lc = corner(perVertex[(i + 1) * row + kk + 1]);
                    ld = corner(perVertex[(i + 1) * row + kk]);
                } else if (perQuad != null) {
                    // A negative per-quad light leaves the quad at full brightness, while
                    // per-vertex values go through corner() and stop at 0.
                    float f = perQuad[q] < 0 ? 1f : (float) perQuad[q];
                    la = lb = lc = ld = f;
                }

                // Tiling parts map their cell through the part's own u/v, the
                // u scrolling with the clock.
                float[] tex = tiles ? new float[] {part.u(uv[0], clock), part.u(uv[1], clock), part.v(uv[2]), part.v(uv[3])} : uv;

                if (facedQuad == null) {
                    paint.quad(k[0], k[1], k[2], k[3], uv[0], uv[1], tex, la, lb, lc, ld);
                } else {
                    // Each corner's rim weight.
                    float ka, kb, kc, kd;
                    if (facedVertex != null) {
                        int i = q / part.segments();
                        int kk = q % part.segments();
                        ka = VfxNode.Render.rimOf(facedVertex[i * row + kk], rim);
                        kb = VfxNode.Render.rimOf(facedVertex[i * row + kk + 1], rim);
                        kc = VfxNode.Render.rimOf(facedVertex[(i + 1) * row + kk + 1], rim);
                        kd = VfxNode.Render.rimOf(facedVertex[(i + 1) * row + kk], rim);
                    } else {
                        float rimOf = VfxNode.Render.rimOf(facedQuad[q], rim);

                        ka = kb = kc = kd = rimOf;
                    }

                    paint.rimmed(k[0], k[1], k[2], k[3], uv[0], uv[1], tex, la, lb, lc, ld, ka, kb, kc, kd);
                }
            }
        }
    }

    private static float corner(double lit) {
        // Only clamps below at 0; values above 1 pass through.
        return (float) Math.max(0.0, lit);
    }

    /** Emits every quad of the part's body to {@code sink}. Pure geometry. */
    public static void generate(Frame frame, VfxNode.Part part, float seed, Sink sink) {
        Basis basis = Basis.of(part);
        switch (part.shape()) {
            case LATHE:
            case ORB:
                lathe(frame, basis, part, seed, sink);
                break;
            case BLADE:
                blade(frame, basis, part, seed, sink);
                break;
            case ARC:
                arc(frame, basis, part, sink);
                break;
            case HELIX:
                helix(frame, basis, part, sink);
                break;
            case DISC:
                disc(frame, basis, part, sink);
                break;
            // Any other shape emits no quads.
            default:
                break;
        }
    }

    /** Paints body quads in the part's own colour ramp, or the node's colour where it has none, times the node's alpha. */
    private record Painter(
            PoseStack pose,
            MultiBufferSource buffers,
            RenderType surface,
            VfxNode.Part part,
            float seed,
            int nodeRgb,
            float nodeAlpha,
            int ink) {

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float u1, float[] tex, float la, float lb, float lc, float ld) {
            // Corners a and b take the colour at u0 and c and d the colour at u1, so the ramp runs
            // along the body's length.
            int rgb0 = rgbAt(u0);
            int rgb1 = rgbAt(u1);
            float a0 = alphaAt(u0);
            float a1 = alphaAt(u1);
            Billboards.quadLit(
                    pose,
                    buffers,
                    surface,
                    a,
                    b,
                    c,
                    d,
                    tex[0],
                    tex[1],
                    tex[2],
                    tex[3],
                    ((rgb0 >> 16) & 0xFF) / 255f,
                    ((rgb0 >> 8) & 0xFF) / 255f,
                    (rgb0 & 0xFF) / 255f,
                    a0,
                    ((rgb1 >> 16) & 0xFF) / 255f,
                    ((rgb1 >> 8) & 0xFF) / 255f,
                    (rgb1 & 0xFF) / 255f,
                    a1,
                    la,
                    lb,
                    lc,
                    ld);
        }

        /**
         * Paints one quad with each corner's lit colour blended toward the node's colour by that corner's rim weight.
         */
        void rimmed(
                Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float u1, float[] tex, float la, float lb, float lc, float ld, float ka, float kb, float kc,
                float kd) {
            int rgb0 = rgbAt(u0), rgb1 = rgbAt(u1);
            float a0 = ownAlphaAt(u0), a1 = ownAlphaAt(u1);
            // The rim colour is the node colour as given, not run through the ink shade.
            float[] rim = {((nodeRgb >> 16) & 0xFF) / 255f, ((nodeRgb >> 8) & 0xFF) / 255f, (nodeRgb & 0xFF) / 255f};
            float[] out = new float[16];
            corner(out, 0, rgb0, a0, la, ka, rim);
            corner(out, 4, rgb0, a0, lb, kb, rim);
            corner(out, 8, rgb1, a1, lc, kc, rim);
            corner(out, 12, rgb1, a1, ld, kd, rim);
            Billboards.quadRgba(pose, buffers, surface, a, b, c, d, tex[0], tex[1], tex[2], tex[3], out);
        }

        /** One corner: the edge colour at its own light, fading toward the rim colour where the silhouette is. */
        private void corner(float[] out, int at, int rgb, float own, float lit, float k, float[] rim) {
            float keep = 1f - k;
            // Each channel is the ramp colour × light × (1 − k) plus the node colour × k, capped
            // at 1. For k 0.5, ramp 1.0, light 0.8 and node 0.2: 0.4 + 0.1 = 0.5.
            out[at] = Math.min(1f, (rgb >> 16 & 0xFF) / 255f * lit * keep + rim[0] * k);
            out[at + 1] = Math.min(1f, (rgb >> 8 & 0xFF) / 255f * lit * keep + rim[1] * k);
            out[at + 2] = Math.min(1f, (rgb & 0xFF) / 255f * lit * keep + rim[2] * k);
            // The rim raises the part's own alpha toward full, then the node's alpha applies.
            out[at + 3] = nodeAlpha * Math.min(1f, own + (1f - own) * k);
        }

        /** The part's own alpha alone, without the node's. */
        float ownAlphaAt(float u) {
            VfxNode.Colour own = part.colour();
            return own == null ? 1f : Mth.m_14036_(own.alpha().sample(u, seed), 0f, 1f);
        }

        int rgbAt(float u) {
            VfxNode.Colour own = part.colour();
            // Only a part's own ramp is shaded by the ink; the node colour is used as given.
            return own == null ? nodeRgb : InkShade.shade(own.rgbAt(u), ink);
        }

        float alphaAt(float u) {
            VfxNode.Colour own = part.colour();
            float a = own == null ? 1f : Mth.m_14036_(own.alpha().sample(u, seed), 0f, 1f);
            return nodeAlpha * a;
        }
    }

    private static float radiusAt(VfxNode.Part part, float u, float seed) {
        if (part.shape() == VfxNode.Part.Shape.ORB) {
            // An orb ignores the authored profile: its radius follows a circle
            // across its length.
            float x = 2f * u - 1f;

            // The max keeps float rounding near the tips from taking a square root of a negative
            // number.
            return part.radius() * (float) Math.sqrt(Math.max(0.0, 1.0 - x * x));
        }

        return Math.max(0f, part.profile().sample(u, seed));
    }

    private static void lathe(Frame frame, Basis basis, VfxNode.Part part, float seed, Sink paint) {
        int steps = part.steps();
        int segs = part.segments();
        // An orb's length is its diameter.
        float length = part.shape() == VfxNode.Part.Shape.ORB ? part.radius() * 2f : part.length();

        Vec3[] prev = ring(frame, basis, radiusAt(part, 0, seed), 0, segs);
        for (int i = 1; i <= steps; i++) {
            float u0 = (float) (i - 1) / steps;
            float u1 = (float) i / steps;
            Vec3[] next = ring(frame, basis, radiusAt(part, u1, seed), u1 * length, segs);

            for (int k = 0; k < segs; k++) {
                float v0 = (float) k / segs;
                float v1 = (float) (k + 1) / segs;

                paint.quad(prev[k], prev[k + 1], next[k + 1], next[k], u0, u1, v0, v1);
            }

            prev = next;
        }
    }

    private static Vec3[] ring(Frame frame, Basis basis, float radius, double z, int segs) {
        Vec3[] out = new Vec3[segs + 1];
        for (int k = 0; k <= segs; k++) {
            // Going to k = segs closes the ring on the start angle with its own point, so the last
            // segment's v can reach 1 without wrapping back to 0.
            double angle = 2 * Math.PI * k / segs;
            out[k] = basis.local(frame, Math.cos(angle) * radius, Math.sin(angle) * radius, z);
        }

        return out;
    }

    private static void blade(Frame frame, Basis basis, VfxNode.Part part, float seed, Sink paint) {
        int steps = part.steps();
        // A thickness extent of zero or less gives a flat ribbon with one quad per step; otherwise
        // each step is a closed diamond of four quads.
        boolean flat = part.thickness().extent() <= 0f;

        Vec3[] prev = section(frame, basis, part, 0, seed, flat);
        for (int i = 1; i <= steps; i++) {
            float u0 = (float) (i - 1) / steps;
            float u1 = (float) i / steps;
            Vec3[] next = section(frame, basis, part, u1, seed, flat);

            if (flat) {
                paint.quad(prev[0], prev[1], next[1], next[0], u0, u1, 0, 1);
            } else {
                for (int k = 0; k < 4; k++) {
                    paint.quad(prev[k], prev[k + 1], next[k + 1], next[k], u0, u1, 0, 1);
                }
            }

            prev = next;
        }
    }

    /** A blade's cross-section at {@code u}: two edge points when flat, otherwise a closed diamond. */
    private static Vec3[] section(Frame frame, Basis basis, VfxNode.Part part, float u, float seed, boolean flat) {
        double z = u * part.length();
        double w = Math.max(0, part.profile().sample(u, seed));

        if (flat) {
            return new Vec3[] {basis.local(frame, -w, 0, z), basis.local(frame, w, 0, z)};
        }

        double th = Math.max(0, part.thickness().sample(u, seed));

        // The fifth point repeats the first, so the loop over k + 1 in blade() closes the diamond
        // without a modulo.
        return new Vec3[] {
            basis.local(frame, -w, 0, z),
            basis.local(frame, 0, th, z),
            basis.local(frame, w, 0, z),
            basis.local(frame, 0, -th, z),
            basis.local(frame, -w, 0, z),
        };
    }

    private static void arc(Frame frame, Basis basis, VfxNode.Part part, Sink paint) {
        int steps = part.steps();
        double inner = part.radius() - part.width() * 0.5;
        double outer = part.radius() + part.width() * 0.5;

        for (int j = 0; j < steps; j++) {
            float u0 = (float) j / steps;
            float u1 = (float) (j + 1) / steps;
            // start and sweep are in degrees; a negative sweep runs the arc the other way round.
            double a0 = Math.toRadians(part.start() + part.sweep() * u0);
            double a1 = Math.toRadians(part.start() + part.sweep() * u1);

            paint.quad(
                    basis.local(frame, Math.cos(a0) * inner, Math.sin(a0) * inner, 0),
                    basis.local(frame, Math.cos(a0) * outer, Math.sin(a0) * outer, 0),
                    basis.local(frame, Math.cos(a1) * outer, Math.sin(a1) * outer, 0),
                    basis.local(frame, Math.cos(a1) * inner, Math.sin(a1) * inner, 0),
                    u0,
                    u1,
                    0,
                    1);
        }
    }

    private static void helix(Frame frame, Basis basis, VfxNode.Part part, Sink paint) {
        // The quad count grows with the turns: 16 steps and 2.5 turns give 40 quads. Turns below
        // 0.1 count as 0.1 here and the result is at least 1, while the angles below use the turns
        // as given.
        int steps = Math.max(1, Math.round(part.steps() * Math.max(0.1f, part.turns())));
        double half = part.width() * 0.5;

        for (int j = 0; j < steps; j++) {
            float u0 = (float) j / steps;
            float u1 = (float) (j + 1) / steps;
            double a0 = Math.toRadians(part.start() + 360.0 * part.turns() * u0);
            double a1 = Math.toRadians(part.start() + 360.0 * part.turns() * u1);

            double z0 = u0 * part.length();
            double z1 = u1 * part.length();
            double r = part.radius();

            // The ribbon spans its width along the axis.
            paint.quad(
                    basis.local(frame, Math.cos(a0) * r, Math.sin(a0) * r, z0 - half),
                    basis.local(frame, Math.cos(a0) * r, Math.sin(a0) * r, z0 + half),
                    basis.local(frame, Math.cos(a1) * r, Math.sin(a1) * r, z1 + half),
                    basis.local(frame, Math.cos(a1) * r, Math.sin(a1) * r, z1 - half),
                    u0,
                    u1,
                    0,
                    1);
        }
    }

    private static void disc(Frame frame, Basis basis, VfxNode.Part part, Sink paint) {
        int segs = part.segments();
        Vec3 centre = basis.local(frame, 0, 0, 0);

        for (int k = 0; k < segs; k++) {
            double a0 = 2 * Math.PI * k / segs;
            double a1 = 2 * Math.PI * (k + 1) / segs;

            // Two corners share the centre, so each quad draws as a triangle fan slice. u is 0 at
            // the centre and 1 at the edge, so the ramp runs outward, and v steps round by
            // segment.
            paint.quad(
                    centre,
                    centre,
                    basis.local(frame, Math.cos(a1) * part.radius(), Math.sin(a1) * part.radius(), 0),
                    basis.local(frame, Math.cos(a0) * part.radius(), Math.sin(a0) * part.radius(), 0),
                    0,
                    1,
                    (float) k / segs,
                    (float) (k + 1) / segs);
        }
    }
}
