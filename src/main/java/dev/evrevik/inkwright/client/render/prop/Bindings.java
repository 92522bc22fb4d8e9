package dev.evrevik.inkwright.client.render.prop;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Cuffs drawn from the {@code cuffs} prop, singly or as a pair joined by a
 * chain.
 */
public final class Bindings {

    private Bindings() {}

    /** The prop id of the cuff model. */
    public static final String CUFF = "cuffs";
    /** Divisor that maps a limb's size in pixels to cuff scale. */
    public static final float CUFF_INNER = 3f;

    /**
     * The cuff scale for a limb of the given size, clamped to [0.35, 1.6].
     */
    public static float cuffFor(double limb) {
        // For example, limb 0.25 gives g = 0.145 and scale 0.145 × 16 / 3 ≈ 0.773. Limbs above
        // about 0.56 hit the 1.6 cap.
        double g = limb * 0.5 + 0.02;
        return (float) Math.max(0.35, Math.min(1.6, g * 16.0 / CUFF_INNER));
    }

    /**
     * One cuff at a point, facing a direction. An open cuff is drawn larger
     * and fainter than a closed one.
     *
     * @param closing 0 fully open, 1 fully closed
     * @return false when the cuff model is missing
     */
    public static boolean cuff(PoseStack pose, MultiBufferSource buffers, Vec3 at, Vec3 facing,
                               float scale, float closing, int light, float alpha) {
        BakedProp cuff = Props.get(CUFF);
        if (cuff == null) return false;
        float c = Math.max(0f, Math.min(1f, closing));
        // Open factor is 1.5 when fully open, 1.125 half closed and 1 when closed.
        float open = 1f + 0.5f * (1f - c) * (1f - c);
        // Lowered by one model pixel at the drawn scale.
        Props.draw(cuff, pose, buffers, Props.at(at.m_82492_(0, scale * open / 16d, 0))
                .facing(facing)
                .scale(scale * open)
                .light(light)
                .alpha(alpha * Math.min(1f, 0.3f + c)));
        return true;
    }

    /**
     * A pair of cuffs at two points, with a chain between them once they are
     * mostly closed and far enough apart.
     *
     * @param from       the one wrist
     * @param to         the other
     * @param scale      the cuffs' scale
     * @param closing    0 fully open, 1 fully closed
     * @param sag        the chain's drop, 0 for straight
     * @param chainScale the links' scale
     * @return false when the cuff model is missing
     */
    public static boolean pair(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to,
                               float scale, float closing, double sag, float chainScale,
                               int light, float alpha) {
        Vec3 across = to.m_82546_(from);
        double span = across.m_82553_();
        // Coincident points fall back to +x.
        Vec3 dir = span < 1e-6 ? new Vec3(1, 0, 0) : across.m_82490_(1 / span);
        // each cuff faces along the horizontal line between the two points
        Vec3 flat = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // A vertical line has no horizontal part, so it falls back to +x too.
        flat = flat.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : flat.m_82541_();
        // The two cuffs get opposite facings. Only the first draw is checked, since both use the
        // same model.
        if (!cuff(pose, buffers, from, flat.m_82490_(-1), scale, closing, light, alpha)) {
            return false;
        }
        cuff(pose, buffers, to, flat, scale, closing, light, alpha);
        // chain between the cuffs' inner edges
        double reach = 0.375 * scale;
        if (span > 2 * reach + 0.05 && closing > 0.5f) {
            Chains.links(pose, buffers, from.m_82549_(flat.m_82490_(reach)),
                    to.m_82546_(flat.m_82490_(reach)), sag, chainScale, light, alpha, 0);
        }
        return true;
    }
}
