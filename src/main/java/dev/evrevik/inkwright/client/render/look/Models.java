package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.vfx.VfxMesh;
import dev.evrevik.inkwright.client.vfx.VfxModel;
import dev.evrevik.inkwright.common.vfx.VfxNode;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

/**
 * How a look draws an imported model: the shared surfaces, the basis build that lifts a yaw, pitch and
 * roll into the three axes a mesh needs, and yaws derived from positions.
 */
public final class Models {
    private Models() {}

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** The default share of the wanted colour washed into a model's material. */
    public static final float INK = 0.35f;

    /** The alpha-blended surface. */
    public static RenderType solid() { return VfxModel.surface(VfxNode.Colour.Blend.ALPHA); }

    /** The additive surface, for glowing parts. */
    public static RenderType glow() { return VfxModel.surface(VfxNode.Colour.Blend.ADDITIVE); }

    /**
     * Draw {@code model} posed and stretched at a point, using the basis from {@link #axes}.
     *
     * <p>The colour is a tint, washed {@link #INK} of the way toward the wanted colour.
     * @param yaw   around up, degrees
     * @param pitch tilt, degrees
     * @param roll  twist about the facing, degrees
     * @param size  stretch on x, y, z
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, RenderType surface,
            String model, Vec3 at, float yaw, float pitch, float roll,
            Vec3 size, float fullbright, float r, float g, float b, float a) {
        Vec3[] axes = axes(yaw, pitch, roll);
        Vec3 side = axes[0];
        Vec3 lift = axes[1];
        Vec3 facing = axes[2];
        frame(pose, buffers, surface, model, new VfxMesh.Frame(at, side, lift, facing, size), fullbright,
                r, g, b, a);
    }

    /**
     * The three world axes a yaw, pitch and roll name, as {@code new Vec3[]{side, lift, facing}}. Split out
     * of {@link #draw} so a caller can build them itself and hand the result to {@link #frame}.
     */
    public static Vec3[] axes(float yaw, float pitch, float roll) {
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // Yaw 0, pitch 0 faces +z; yaw 90 faces -x. Positive pitch tips the facing downward.
        Vec3 facing = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        // The other axes build from the facing, so a pitch tips them too.
        Vec3 side = UP.m_82537_(facing);
        // The threshold is on squared length.
        if (side.m_82556_() < 1e-8) side = new Vec3(1, 0, 0); // pointing straight up or down
        side = side.m_82541_();
        // Side and facing are unit and perpendicular, so normalising only trims rounding.
        Vec3 lift = facing.m_82537_(side).m_82541_();
        // Roll rotates side and lift about the facing.
        if (roll != 0) {
            double rr = Math.toRadians(roll);
            double c = Math.cos(rr), s = Math.sin(rr);
            // Example: roll 90 turns side into lift and lift into minus side.
            Vec3 s2 = side.m_82490_(c).m_82549_(lift.m_82490_(s));
            Vec3 l2 = lift.m_82490_(c).m_82546_(side.m_82490_(s));
            side = s2;
            lift = l2;
        }
        return new Vec3[] { side, lift, facing };
    }

    /** {@link #draw} with the frame already built. */
    public static void frame(PoseStack pose, MultiBufferSource buffers, RenderType surface,
            String model, VfxMesh.Frame frame, float fullbright, float r, float g, float b, float a) {
        frame(pose, buffers, surface, model, frame, fullbright, r, g, b, a, INK);
    }

    /**
     * @param fillShare how much of the wanted colour is washed into the material; 1 takes the colour whole.
     */
    public static void frame(PoseStack pose, MultiBufferSource buffers, RenderType surface,
            String model, VfxMesh.Frame frame, float fullbright, float r, float g, float b, float a,
            float fillShare) {
        float[] f = wash(r, g, b, fillShare);
        VfxModel.draw(pose, buffers, surface, frame, model, fullbright, packed(f[0], f[1], f[2]), a);
    }

    /**
     * Draw a mesh upright, turned only by {@code yaw}, scaled evenly by {@code height}.
     * <p>
     * A mesh that leans or rolls uses {@link #pose} instead.
     */
    public static void stand(PoseStack pose, MultiBufferSource buffers, String model,
            Vec3 centre, float yaw, float height, float r, float g, float b, float a) {
        draw(pose, buffers, solid(), model, centre,
                yaw, 0, 0, new Vec3(height, height, height), 0.6f, r, g, b, a);
    }

    /** Draw a mesh with a yaw, tilt and roll, scaled evenly by {@code height}. */
    public static void pose(PoseStack pose, MultiBufferSource buffers, String model,
            Vec3 centre, float yaw, float tilt, float roll, float height,
            float r, float g, float b, float a) {
        draw(pose, buffers, solid(), model, centre,
            yaw, tilt, roll, new Vec3(height, height, height), 0.6f, r, g, b, a);
    }

    /**
     * A stable yaw for a body, derived from where it stands, so the same body faces the same way at every
     * sighting.
     */
    public static float yawOf(Vec3 at) {
        // Positions are bucketed to 1/16 of a block, so small jitter keeps the same yaw. Example:
        // x 0.5 and 0.55 both floor to 8. Each axis has its own multiplier so swapped coordinates
        // hash differently.
        long h = Double.doubleToLongBits(Math.floor(at.f_82479_ * 16)) * 31L
               + Double.doubleToLongBits(Math.floor(at.f_82480_ * 16)) * 131L
               + Double.doubleToLongBits(Math.floor(at.f_82481_ * 16)) * 8191L;
        // Folds high bits down, since only the low 16 bits become the yaw.
        h ^= (h >>> 29);
        // The low 16 bits map onto [0, 360) degrees.
        return (float) ((h & 0xFFFF) / 65536.0 * 360.0);
    }

    /** A yaw that turns the facing from {@link #axes} toward {@code to}, horizontally. */
    public static float yawTo(Vec3 from, Vec3 to) {
        // The facing for a yaw is (-sin, cos) on x and z.
        return (float) Math.toDegrees(Math.atan2(-(to.f_82479_ - from.f_82479_), to.f_82481_ - from.f_82481_));
    }

    private static int packed(float r, float g, float b) {
        // Channels are clamped to 0..255, because a share above 1 or a colour outside 0..1 can
        // overshoot. The top byte stays zero; alpha is passed separately.
        return (Math.max(0, Math.min(255, Math.round(r * 255))) << 16)
             | (Math.max(0, Math.min(255, Math.round(g * 255))) << 8)
             | Math.max(0, Math.min(255, Math.round(b * 255)));
    }

    /** Blends white toward the given colour by {@code fillShare}. */
    public static float[] wash(float r, float g, float b, float fillShare) {
        // A share of 0 gives white and 1 gives the colour. Example: share 0.35 lifts a 0 channel
        // to 0.65.
        float w = 1 - fillShare;
        return new float[] { w + r * fillShare, w + g * fillShare, w + b * fillShare };
    }
}
