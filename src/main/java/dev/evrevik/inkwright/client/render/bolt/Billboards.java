/*
 * Emits textured quads into a MultiBufferSource as four vertices each, all with the same
 * FULLBRIGHT light value: camera-facing sprites, flipbook cells, beams between two points, ground
 * or wall decals and quads from explicit corners. The camera-facing emitters share one path: they
 * take the pose matrix, call eyeBasis (which calls facingFrame) to write the card's right and up
 * half-axes into the static AXES array, then call cardAt, which reads AXES back and emits the
 * corners. AXES, LINEAR and FACING are static scratch shared by every call, so these calls must
 * not interleave across threads. The explicit-geometry emitters skip AXES and write their corners
 * directly through wide or point.
 */
package dev.evrevik.inkwright.client.render.bolt;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Quad emitters for sprites, beams, cards and decals. */
public final class Billboards {
    /**
     * Packed light value handed unchanged to every vertex this class emits.
     */
    private static final int FULLBRIGHT = 15728880;

    private Billboards() {}

    /** Camera-facing square sprite with [0,1] UVs. */
    public static void glow(PoseStack pose, MultiBufferSource buffers,
                            ResourceLocation texture, float half,
                            float red, float green, float blue, float alpha) {
        glow(pose, buffers, texture, half, half, 0f, red, green, blue, alpha);
    }

    /**
     * Camera-facing rectangle sprite, optionally rolled in its own plane.
     * The card is flat and perpendicular to the view direction.
     */
    public static void glow(PoseStack pose, MultiBufferSource buffers,
                            ResourceLocation texture, float halfWidth, float halfHeight,
                            float rollDegrees, float red, float green, float blue,
                            float alpha) {
        // Near-invisible or empty cards are dropped before any matrix work; the same 0.003 alpha
        // cutoff recurs throughout the class.
        if (alpha <= 0.003f || halfWidth <= 0f || halfHeight <= 0f) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        // Sizes are divided by 16, so a half size of 16 gives one pose unit; a degenerate pose
        // skips the draw and leaves AXES unchanged.
        if (!eyeBasis(m, halfWidth / 16f, halfHeight / 16f, rollDegrees)) return;
        VertexConsumer consumer = buffers.m_6299_(InkwrightRenderTypes.trail(texture));
        cardAt(consumer, m, 0d, 0d, 0d, 0f, 0f, 1f, 1f, red, green, blue, alpha);
    }

    /** Right half-axis (x, y, z) followed by up half-axis (x, y, z), in pose-local space. */
    private static final float[] AXES = new float[6];
    /**
     * Reused scratch matrices, so no Matrix3f is allocated per sprite; LINEAR is inverted in place
     * and FACING holds the current camera frame.
     */
    private static final Matrix3f LINEAR = new Matrix3f();
    private static final Matrix3f FACING = new Matrix3f();

    /**
     * Writes the camera's right and up axes, expressed in the pose's local
     * space, rescaled by the pose's uniform scale, rolled by
     * {@code rollDegrees} and multiplied by the given radii, into AXES.
     * Returns false when the pose is degenerate.
     */
    private static boolean eyeBasis(Matrix4f m, float rightRadius,
                                    float upRadius, float rollDegrees) {
        // facingFrame must come first because it overwrites FACING, which is then multiplied in
        // place below.
        Matrix3f facing = facingFrame();

        // Only the 3x3 linear part of the pose is kept; translation does not affect the axis
        // directions.
        Matrix3f linear = LINEAR.set(m);
        float determinant = linear.determinant();
        // The negated comparison also rejects a NaN determinant, since any comparison with NaN is
        // false.
        if (!(Math.abs(determinant) > 1e-12f)) return false;
        // For a uniform scale s the determinant is s cubed, so the cube root recovers s; a pose
        // scaled by 2 gives 8 and then 2.
        float scale = (float) Math.cbrt(Math.abs(determinant));
        // facing becomes the inverse of linear times facing. The inverse shrinks vectors by 1/s
        // and the multiply by scale below undoes that, so once m is applied the sprite grows with
        // the pose's scale: at s = 2 the local axis is unit length and m stretches it to 2.
        linear.invert().mul(facing, facing);
        // JOML's m00, m01, m02 are the entries of column 0 and m10, m11, m12 of column 1; these
        // columns are taken as the right and up directions.
        float rx = facing.m00() * scale;
        float ry = facing.m01() * scale;
        float rz = facing.m02() * scale;
        float ux = facing.m10() * scale;
        float uy = facing.m11() * scale;
        float uz = facing.m12() * scale;

        // The roll turns right towards up by the angle: at 90 degrees the new right is the old up
        // and the new up is the negated old right.
        if (rollDegrees != 0f) {
            float angle = (float) Math.toRadians(rollDegrees);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Temporaries hold the new right because the up update below still needs the old rx,
            // ry and rz.
            float nrx = rx * cos + ux * sin;
            float nry = ry * cos + uy * sin;
            float nrz = rz * cos + uz * sin;
            ux = ux * cos - rx * sin;
            uy = uy * cos - ry * sin;
            uz = uz * cos - rz * sin;
            rx = nrx;
            ry = nry;
            rz = nrz;
        }
        // The half-axes are stored premultiplied by the radii, so cardAt only adds and subtracts
        // them from the centre.
        AXES[0] = rx * rightRadius;
        AXES[1] = ry * rightRadius;
        AXES[2] = rz * rightRadius;
        AXES[3] = ux * upRadius;
        AXES[4] = uy * upRadius;
        AXES[5] = uz * upRadius;
        return true;
    }

    private static Matrix3f facingFrame() {
        // A near-singular rotation cannot be inverted, so the frame falls back to diag(-1, 1, -1),
        // a half turn about Y; otherwise the inverse is used.
        Matrix3f facing = FACING.set(RenderSystem.getInverseViewRotationMatrix());
        if (Math.abs(facing.determinant()) < 1e-6f) {
            facing.scaling(-1f, 1f, -1f);
        } else {
            facing.invert();
        }
        // The frame is then rotated by the quaternion reached through the client instance. The
        // returned object is the shared FACING, so callers must read it before the next
        // facingFrame call.
        return facing.rotate(Minecraft.m_91087_().f_91063_.m_109153_()
                .m_253121_());
    }

    /**
     * Camera-facing sprite rolled to follow the pose's local Y axis as seen
     * on screen, stretched from {@code halfWidth} towards {@code halfLength}
     * by how much of that axis is visible.
     */
    public static void glowAlong(PoseStack pose, MultiBufferSource buffers,
                                 ResourceLocation texture, float halfWidth,
                                 float halfLength, float red, float green,
                                 float blue, float alpha) {
        // halfLength must be positive too, even though it only sets the stretched length.
        if (alpha <= 0.003f || halfWidth <= 0f || halfLength <= 0f) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        // across and up are read from this frame before eyeBasis runs, because eyeBasis recomputes
        // FACING.
        Matrix3f facing = facingFrame();

        // Column 1 of m is where the pose's local Y axis lands; its length full is that axis's
        // total length.
        float axX = m.m10();
        float axY = m.m11();
        float axZ = m.m12();
        // A collapsed Y axis leaves no direction to follow, so nothing is drawn.
        float full = (float) Math.sqrt(axX * axX + axY * axY + axZ * axZ);
        if (full < 1e-9f) return;

        // across and up are the axis's dot products with the camera's right and up columns, i.e.
        // its projection onto the screen plane, and seen is that projection's length.
        float across = axX * facing.m00() + axY * facing.m01() + axZ * facing.m02();
        float up = axX * facing.m10() + axY * facing.m11() + axZ * facing.m12();
        float seen = (float) Math.sqrt(across * across + up * up);
        // atan2(-across, up) gives the roll that turns the card's up onto the projected axis. An
        // axis along the camera's right (across 1, up 0) gives -90 degrees, which moves the old
        // right into up. An axis seen end-on keeps roll 0.
        float roll = seen < 1e-6f ? 0f : (float) Math.toDegrees(Math.atan2(-across, up));
        // Interpolates from halfWidth to halfLength by the visible fraction, capped at 1:
        // halfWidth 2, halfLength 10, half visible gives 6.
        float length = halfWidth + (halfLength - halfWidth)
                * Math.min(1f, seen / full);
        if (!eyeBasis(m, halfWidth / 16f, length / 16f, roll)) return;

        VertexConsumer consumer = buffers.m_6299_(InkwrightRenderTypes.trail(texture));
        cardAt(consumer, m, 0d, 0d, 0d, 0f, 0f, 1f, 1f, red, green, blue, alpha);
    }

    private static void cardAt(VertexConsumer consumer, Matrix4f m,
                               double ox, double oy, double oz,
                               float u0, float v0, float u1, float v1,
                               float red, float green, float blue, float alpha) {
        // AXES must hold the values from the eyeBasis call just before; any other eyeBasis call in
        // between would replace them.
        float rx = AXES[0], ry = AXES[1], rz = AXES[2];
        float ux = AXES[3], uy = AXES[4], uz = AXES[5];
        // The corners go round the rectangle in order: -r-u, -r+u, +r+u, +r-u. U maps u1 to the
        // -right side and u0 to the +right side; V maps v1 to -up and v0 to +up.
        point(consumer, m, ox - rx - ux, oy - ry - uy, oz - rz - uz, u1, v1, red, green, blue, alpha);
        point(consumer, m, ox - rx + ux, oy - ry + uy, oz - rz + uz, u1, v0, red, green, blue, alpha);
        point(consumer, m, ox + rx + ux, oy + ry + uy, oz + rz + uz, u0, v0, red, green, blue, alpha);
        point(consumer, m, ox + rx - ux, oy + ry - uy, oz + rz - uz, u0, v1, red, green, blue, alpha);
    }

    /** Centered cell {@code frame} of a separable {@code across x down} flipbook. */
    public static void glowCell(PoseStack pose, MultiBufferSource buffers,
                                ResourceLocation texture, float halfWidth,
                                float halfHeight, float rollDegrees, int frame,
                                int across, int down, float red, float green,
                                float blue, float alpha) {
        if (alpha <= 0.003f || halfWidth <= 0f || halfHeight <= 0f) return;
        // Clamping across and down to at least 1 keeps the modulo and the divisions valid even
        // when zero or negative grid sizes are passed.
        int cells = Math.max(1, across) * Math.max(1, down);
        // The double modulo wraps any frame, negative ones included, into 0..cells-1: frame -1
        // with 8 cells gives (-1 + 8) % 8 = 7.
        int cell = ((frame % cells) + cells) % cells;
        float rw = 1f / Math.max(1, across);
        float rh = 1f / Math.max(1, down);
        // Cells are numbered row-major. In a 4x2 grid, cell 5 sits in column 1 and row 1, so u0 =
        // 0.25 and v0 = 0.5, and the cell spans 0.25 by 0.5.
        float u0 = (cell % Math.max(1, across)) * rw;
        float v0 = (cell / Math.max(1, across)) * rh;

        Matrix4f m = pose.m_85850_().m_252922_();
        if (!eyeBasis(m, halfWidth / 16f, halfHeight / 16f, rollDegrees)) return;
        VertexConsumer consumer = buffers.m_6299_(InkwrightRenderTypes.trail(texture));
        cardAt(consumer, m, 0d, 0d, 0d, u0, v0, u0 + rw, v0 + rh, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f m,
                               float x, float y, float u, float v,
                               float red, float green, float blue, float alpha) {
        // z is always 0; only ground uses this emitter, for its card in the rotated local XY
        // plane.
        consumer.m_252986_(m, x, y, 0f)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_85969_(FULLBRIGHT)
                .m_5752_();
    }

    /**
     * Texture locations in the inkwright namespace under textures/entity; the emitters here take
     * their texture or RenderType as a parameter rather than reading these.
     */
    public static final ResourceLocation SHOCKWAVE =
            new ResourceLocation("inkwright", "textures/entity/shockwave.png");
    public static final ResourceLocation SCORCH =
            new ResourceLocation("inkwright", "textures/entity/decal_scorch.png");
    public static final ResourceLocation FROST =
            new ResourceLocation("inkwright", "textures/entity/decal_frost.png");
    public static final ResourceLocation CRACK =
            new ResourceLocation("inkwright", "textures/entity/decal_crack.png");
    public static final ResourceLocation SLASH =
            new ResourceLocation("inkwright", "textures/entity/slash.png");
    public static final ResourceLocation ARC =
            new ResourceLocation("inkwright", "textures/entity/arc.png");
    public static final ResourceLocation HAZE =
            new ResourceLocation("inkwright", "textures/entity/haze.png");
    public static final ResourceLocation FLAME_SHEET =
            new ResourceLocation("inkwright", "textures/entity/flame_sheet.png");
    public static final ResourceLocation SMOKE_SHEET =
            new ResourceLocation("inkwright", "textures/entity/smoke_sheet.png");
    public static final ResourceLocation CORE =
            new ResourceLocation("inkwright", "textures/entity/glow_core.png");
    public static final ResourceLocation HEAD =
            new ResourceLocation("inkwright", "textures/entity/glow_head.png");
    public static final ResourceLocation BURST =
            new ResourceLocation("inkwright", "textures/entity/glow_burst.png");
    public static final ResourceLocation FLARE_CORE =
            new ResourceLocation("inkwright", "textures/entity/flare_core.png");
    public static final ResourceLocation FLARE_STREAK =
            new ResourceLocation("inkwright", "textures/entity/flare_streak.png");
    public static final ResourceLocation FLARE_SPARK =
            new ResourceLocation("inkwright", "textures/entity/flare_spark.png");
    public static final ResourceLocation FLARE_DEBRIS =
            new ResourceLocation("inkwright", "textures/entity/flare_debris.png");

    /** A world-space quad between two points, widened across the line of sight. */
    public static void beam(PoseStack pose, MultiBufferSource buffers, RenderType type,
                            Vec3 start, Vec3 end, Vec3 eye, float width,
                            float red, float green, float blue, float alpha) {
        if (alpha <= 0.003f || width <= 0f) return;
        // Segments with near-zero squared extent draw nothing, since they give no direction to
        // widen across.
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1e-8) return;
        Vec3 toEye = start.m_82549_(end).m_82490_(0.5).m_82546_(eye);
        Vec3 across = axis.m_82537_(toEye);
        // When across is degenerate by the same 1e-8 test, it is rebuilt from axis and a vertical
        // vector instead, then from the fixed X vector, so some widening direction always exists.
        if (across.m_82556_() < 1e-8) {
            across = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (across.m_82556_() < 1e-8) across = new Vec3(1.0, 0.0, 0.0);
        }
        across = across.m_82541_().m_82490_(width);

        VertexConsumer consumer = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        // The corners are start and end, each offset either way by across. U runs from 0 at start
        // to 1 at end; V is 0 on the minus side and 1 on the plus side.
        wide(consumer, m, start.m_82546_(across), 0f, 0f, red, green, blue, alpha);
        wide(consumer, m, start.m_82549_(across), 0f, 1f, red, green, blue, alpha);
        wide(consumer, m, end.m_82549_(across), 1f, 1f, red, green, blue, alpha);
        wide(consumer, m, end.m_82546_(across), 1f, 0f, red, green, blue, alpha);
    }

    /**
     * {@link #beam} with an explicit U range from {@code u0} at the start to
     * {@code u1} at the end.
     */
    public static void beamSpan(PoseStack pose, MultiBufferSource buffers,
                                RenderType type, Vec3 start, Vec3 end, Vec3 eye,
                                float width, float u0, float u1, float red,
                                float green, float blue, float alpha) {
        if (alpha <= 0.003f || width <= 0f) return;
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1e-8) return;
        Vec3 toEye = start.m_82549_(end).m_82490_(0.5).m_82546_(eye);
        Vec3 across = axis.m_82537_(toEye);
        if (across.m_82556_() < 1e-8) {
            across = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (across.m_82556_() < 1e-8) across = new Vec3(1.0, 0.0, 0.0);
        }
        across = across.m_82541_().m_82490_(width);
        VertexConsumer consumer = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Matches beam corner for corner, except that U runs from u0 to u1, so consecutive
        // segments can tile one texture along a path.
        wide(consumer, m, start.m_82546_(across), u0, 0f, red, green, blue, alpha);
        wide(consumer, m, start.m_82549_(across), u0, 1f, red, green, blue, alpha);
        wide(consumer, m, end.m_82549_(across), u1, 1f, red, green, blue, alpha);
        wide(consumer, m, end.m_82546_(across), u1, 0f, red, green, blue, alpha);
    }

    public static void quad(PoseStack pose, MultiBufferSource buffers, RenderType type,
                            Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                            float np, float fp, float uMin, float uMax,
                            float nr, float ng, float nb, float na,
                            float fr, float fg, float fb, float fa) {
        // The quad is skipped only when both the near and far alphas are faint, so a fade from one
        // end to the other still draws.
        if (na <= 0.003f && fa <= 0.003f) return;
        VertexConsumer consumer = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        // np and fp fill the U slot and uMin and uMax the V slot; p0 and p1 take the near colour,
        // p2 and p3 the far colour.
        wide(consumer, m, p0, np, uMin, nr, ng, nb, na);
        wide(consumer, m, p1, np, uMax, nr, ng, nb, na);
        wide(consumer, m, p2, fp, uMax, fr, fg, fb, fa);
        wide(consumer, m, p3, fp, uMin, fr, fg, fb, fa);
    }

    /** {@link #quad} with an independent per-vertex brightness multiplier. */
    public static void quadLit(PoseStack pose, MultiBufferSource buffers, RenderType type,
                               Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                               float np, float fp, float uMin, float uMax,
                               float nr, float ng, float nb, float na,
                               float fr, float fg, float fb, float fa,
                               float l0, float l1, float l2, float l3) {
        if (na <= 0.003f && fa <= 0.003f) return;
        VertexConsumer consumer = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Each brightness factor scales only that corner's RGB and never alpha: nr 0.8 with l0 0.5
        // gives 0.4.
        wide(consumer, m, p0, np, uMin, nr * l0, ng * l0, nb * l0, na);
        wide(consumer, m, p1, np, uMax, nr * l1, ng * l1, nb * l1, na);
        wide(consumer, m, p2, fp, uMax, fr * l2, fg * l2, fb * l2, fa);
        wide(consumer, m, p3, fp, uMin, fr * l3, fg * l3, fb * l3, fa);
    }

    /**
     * Planar quad with independent per-corner brightness and alpha.
     */
    public static void quadCorners(PoseStack pose, MultiBufferSource buffers,
                                   RenderType type,
                                   Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                                   float np, float fp, float uMin, float uMax,
                                   float r, float g, float b,
                                   float l0, float l1, float l2, float l3,
                                   float a0, float a1, float a2, float a3) {
        // Skipped only when all four corner alphas are faint, so a single visible corner still
        // emits the whole quad.
        if (a0 <= 0.003f && a1 <= 0.003f && a2 <= 0.003f && a3 <= 0.003f) {
            return;
        }
        VertexConsumer consumer = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        wide(consumer, m, p0, np, uMin, r * l0, g * l0, b * l0, a0);
        wide(consumer, m, p1, np, uMax, r * l1, g * l1, b * l1, a1);
        wide(consumer, m, p2, fp, uMax, r * l2, g * l2, b * l2, a2);
        wide(consumer, m, p3, fp, uMin, r * l3, g * l3, b * l3, a3);
    }

    public static void quadUv(PoseStack pose, MultiBufferSource buffers, RenderType type,
                              Vec3[] corners, float[] u, float[] v, float[] lit,
                              float r, float g, float b, float a) {
        // corners, u, v and lit each need at least four entries; the loop reads indices 0 through
        // 3.
        if (a <= 0.003f) return;
        VertexConsumer consumer = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        for (int i = 0; i < 4; i++) {
            wide(consumer, m, corners[i], u[i], v[i],
                    r * lit[i], g * lit[i], b * lit[i], a);
        }
    }

    /** Full-bright vertex at a {@link Vec3} position. */
    private static void wide(VertexConsumer consumer, Matrix4f m, Vec3 p, float u, float v,
                             float red, float green, float blue, float alpha) {
        // Converts the double-precision Vec3 position to float for the vertex; colour and UV go
        // through unchanged.
        consumer.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_85969_(FULLBRIGHT)
                .m_5752_();
    }

    /** Flat quad on the ground plane, spun about the vertical axis. */
    public static void ground(PoseStack pose, MultiBufferSource buffers, RenderType type,
                              float radius, float rotateDeg,
                              float red, float green, float blue, float alpha) {
        ground(pose, buffers, type, radius, rotateDeg, 0f, 1f, 0f, red, green, blue, alpha);
    }

    /**
     * A flat quad on a plane with the given normal — {@link #ground} for
     * walls, ceilings, and arbitrary faces. The card is laid flat with +Y as
     * its normal, then rotated onto {@code (nx, ny, nz)}.
     */
    public static void ground(PoseStack pose, MultiBufferSource buffers, RenderType type,
                              float radius, float rotateDeg,
                              float nx, float ny, float nz,
                              float red, float green, float blue, float alpha) {
        if (alpha <= 0.003f || radius <= 0f) return;
        VertexConsumer consumer = buffers.m_6299_(type);
        // Opens a pose level that the call at the end of the method closes, so the rotations below
        // stay local to this quad.
        pose.m_85836_();
        // Rotation mapping local +Y onto the given normal. A normal already
        // along +Y leaves the rotation identity — flat up-quad.
        if (ny < 0.9999f * (float) Math.sqrt(nx * nx + ny * ny + nz * nz)) {
            // A zero-length normal fails the test above (0 < 0), so it keeps the flat +Y
            // orientation; a nonzero one shorter than 0.001 is also left unrotated.
            Vector3f target = new Vector3f(nx, ny, nz);
            if (target.lengthSquared() > 1e-6f) {
                target.normalize();
                pose.m_252781_(new Quaternionf().rotateTo(0f, 1f, 0f, target.x, target.y, target.z));
            }
        }
        // Lay the card flat in its own (post-rotation) plane, then spin it
        // about the surface normal.
        pose.m_252781_(Axis.f_252529_.m_252977_(90f));
        // The spin only applies for a nonzero angle; the card spans 2 * radius on each side with
        // UVs 0 to 1.
        if (rotateDeg != 0f) pose.m_252781_(Axis.f_252403_.m_252977_(rotateDeg));
        Matrix4f m = pose.m_85850_().m_252922_();
        vertex(consumer, m, -radius, -radius, 0f, 0f, red, green, blue, alpha);
        vertex(consumer, m, -radius,  radius, 0f, 1f, red, green, blue, alpha);
        vertex(consumer, m, radius,  radius, 1f, 1f, red, green, blue, alpha);
        vertex(consumer, m, radius, -radius, 1f, 0f, red, green, blue, alpha);
        // Must be reached on every path after the pose level is opened, otherwise the caller's
        // stack would stay one level deep.
        pose.m_85849_();
    }

    /** Camera-facing quad sampled as a {@code across}x{@code down} frame grid. */
    public static void flipbook(PoseStack pose, MultiBufferSource buffers, RenderType type,
                                float halfWidth, float halfHeight, float rotateDeg, int frame,
                                int across, int down,
                                float red, float green, float blue, float alpha) {
        if (alpha <= 0.003f || halfWidth <= 0f || halfHeight <= 0f) return;
        // Unlike glowCell, across and down are not clamped here, so they must be positive for the
        // modulo and the divisions.
        int cells = across * down;
        int cell = ((frame % cells) + cells) % cells;
        float rw = 1f / across;
        float rh = 1f / down;
        float u0 = (cell % across) * rw;
        float v0 = (cell / across) * rh;
        Matrix4f m = pose.m_85850_().m_252922_();
        // Same path as glowCell, except the caller supplies the RenderType instead of deriving one
        // from a texture.
        if (!eyeBasis(m, halfWidth / 16f, halfHeight / 16f, rotateDeg)) return;
        VertexConsumer consumer = buffers.m_6299_(type);
        cardAt(consumer, m, 0d, 0d, 0d, u0, v0, u0 + rw, v0 + rh, red, green, blue, alpha);
    }

    /**
     * A quad oriented by two explicit half-axes: {@code (rx,ry,rz)} to the
     * right and {@code (ux,uy,uz)} up, centered at {@code (cx,cy,cz)} and
     * sampled from one cell of an {@code across x down} flipbook.
     */
    public static void card(PoseStack pose, MultiBufferSource buffers, RenderType type,
                            double cx, double cy, double cz,
                            double rx, double ry, double rz,
                            double ux, double uy, double uz,
                            int frame, int across, int down,
                            float red, float green, float blue, float alpha) {
        // No eyeBasis call: the half-axes are given directly in pose space, so AXES is neither
        // read nor written. across and down must again be positive.
        if (alpha <= 0.003f) return;
        int cells = across * down;
        int cell = ((frame % cells) + cells) % cells;
        float rw = 1f / across;
        float rh = 1f / down;
        float u0 = (cell % across) * rw;
        float v0 = (cell / across) * rh;
        VertexConsumer consumer = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Unlike cardAt, U runs from u0 on the -right side to u0 + rw on +right, and V from v0 +
        // rh at -up to v0 at +up.
        point(consumer, m, cx - rx - ux, cy - ry - uy, cz - rz - uz, u0, v0 + rh, red, green, blue, alpha);
        point(consumer, m, cx - rx + ux, cy - ry + uy, cz - rz + uz, u0, v0, red, green, blue, alpha);
        point(consumer, m, cx + rx + ux, cy + ry + uy, cz + rz + uz, u0 + rw, v0, red, green, blue, alpha);
        point(consumer, m, cx + rx - ux, cy + ry - uy, cz + rz - uz, u0 + rw, v0 + rh, red, green, blue, alpha);
    }

    /**
     * Flat ribbon quad from {@code near} to {@code far} along the direction
     * {@code (dx,dy,dz)} from {@code (ox,oy,oz)}, {@code halfWidth} wide,
     * widened along the cross product of the direction and the supplied
     * vector {@code (upx,upy,upz)}.
     */
    public static void oriented(PoseStack pose, MultiBufferSource buffers, RenderType type,
                                double ox, double oy, double oz,
                                double dx, double dy, double dz,
                                double upx, double upy, double upz,
                                float near, float far, float halfWidth,
                                float red, float green, float blue, float alpha) {
        // Besides faint or zero-width ribbons, an empty or inverted span (far <= near) draws
        // nothing.
        if (alpha <= 0.003f || halfWidth <= 0f || far <= near) return;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-9) return;
        // The direction is normalised so that near and far are distances along it.
        dx /= len; dy /= len; dz /= len;
        // Side vector = dir x up, expanded to halfWidth; fall back if parallel.
        double sx = dy * upz - dz * upy;
        // This completes the side vector as direction cross up, the widening direction named in
        // the doc comment.
        double sy = dz * upx - dx * upz;
        double sz = dx * upy - dy * upx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // When up is parallel to the direction, the side is instead taken perpendicular to the Y
        // axis, or to the X axis if the direction is nearly vertical. For direction (0, 1, 0) and
        // up (0, 1, 0), |dy| = 1 picks (0, dz, -dy) = (0, 0, -1).
        if (sl < 1e-6) {
            sx = (Math.abs(dy) < 0.9) ? dz : 0.0;
            sy = (Math.abs(dy) < 0.9) ? 0.0 : dz;
            sz = (Math.abs(dy) < 0.9) ? -dx : -dy;
            sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (sl < 1e-9) return;
        }
        // Rescales the side vector to exactly halfWidth, whichever branch produced it.
        double k = halfWidth / sl;
        sx *= k; sy *= k; sz *= k;
        // Near and far centres lie on the ray at those distances; the ribbon's U runs 0 to 1 from
        // near to far.
        double n0x = ox + dx * near, n0y = oy + dy * near, n0z = oz + dz * near;
        double n1x = ox + dx * far,  n1y = oy + dy * far,  n1z = oz + dz * far;
        VertexConsumer consumer = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        point(consumer, m, n0x - sx, n0y - sy, n0z - sz, 0f, 0f, red, green, blue, alpha);
        point(consumer, m, n0x + sx, n0y + sy, n0z + sz, 0f, 1f, red, green, blue, alpha);
        point(consumer, m, n1x + sx, n1y + sy, n1z + sz, 1f, 1f, red, green, blue, alpha);
        point(consumer, m, n1x - sx, n1y - sy, n1z - sz, 1f, 0f, red, green, blue, alpha);
    }

    /**
     * Camera-facing quad centered at {@code (ox,oy,oz)} with unscaled
     * {@code halfWidth}/{@code halfHeight}, optionally {@code rotateDeg}
     * spun in its own plane, sampled from one cell — {@code frame}
     * of an {@code across x down} flipbook atlas.
     */
    public static void facing(PoseStack pose, MultiBufferSource buffers, RenderType type,
                              double ox, double oy, double oz,
                              float halfWidth, float halfHeight, float rotateDeg, int frame,
                              int across, int down,
                              float red, float green, float blue, float alpha) {
        // across and down must be positive here too; the cell is chosen as in glowCell.
        if (alpha <= 0.003f || halfWidth <= 0f || halfHeight <= 0f) return;
        int cells = across * down;
        int cell = ((frame % cells) + cells) % cells;
        float rw = 1f / across;
        float rh = 1f / down;
        float u0 = (cell % across) * rw;
        float v0 = (cell / across) * rh;
        Matrix4f m = pose.m_85850_().m_252922_();
        // The sizes are passed unscaled, unlike the /16 in glow, glowCell and flipbook, and the
        // card is centred on (ox, oy, oz) rather than on the pose origin.
        if (!eyeBasis(m, halfWidth, halfHeight, rotateDeg)) return;
        VertexConsumer consumer = buffers.m_6299_(type);
        cardAt(consumer, m, ox, oy, oz, u0, v0, u0 + rw, v0 + rh, red, green, blue, alpha);
    }

    private static void point(VertexConsumer consumer, Matrix4f m,
                              double x, double y, double z, float u, float v,
                              float red, float green, float blue, float alpha) {
        // Double coordinates are narrowed to float only at emission, so the corner sums above are
        // computed in double.
        consumer.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_85969_(FULLBRIGHT)
                .m_5752_();
    }

    /**
     * Four world-space corners with explicit per-vertex colour, packed as
     * four RGBA groups in {@code rgba}.
     */
    public static void quadRgba(PoseStack pose, MultiBufferSource buffers, RenderType type,
                                Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                                float u0, float u1, float v0, float v1,
                                float[] rgba) {
        // rgba must hold 16 floats, RGBA for p0 through p3 in order; alphas at 3, 7, 11 and 15
        // decide the skip.
        if (rgba[3] <= 0.003f && rgba[7] <= 0.003f
                && rgba[11] <= 0.003f && rgba[15] <= 0.003f) return;
        VertexConsumer consumer = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Note the parameter order u0, u1, v0, v1: p0 gets (u0, v0), p1 (u0, v1), p2 (u1, v1) and
        // p3 (u1, v0).
        wide(consumer, m, p0, u0, v0, rgba[0], rgba[1], rgba[2], rgba[3]);
        wide(consumer, m, p1, u0, v1, rgba[4], rgba[5], rgba[6], rgba[7]);
        wide(consumer, m, p2, u1, v1, rgba[8], rgba[9], rgba[10], rgba[11]);
        wide(consumer, m, p3, u1, v0, rgba[12], rgba[13], rgba[14], rgba[15]);
    }
}
