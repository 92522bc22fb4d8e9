package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.entity.ThroatEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The chute's column through the air: a dark translucent panel along each side of its axis, edged by bright rails
 * and crossed by slats.
 *
 * All in the chute's own colour.
 */
public class ThroatRenderer extends EntityRenderer<ThroatEntity> {
    private static final float PANEL_ALPHA = 0.20f;
    private static final float PANEL_TINT = 0.30f;

    /** The two bright lines bounding the panel, and the slats between them. */
    private static final float RAIL_HALF = 0.08f;
    private static final float RAIL_ALPHA = 0.42f;
    private static final int SLATS = 8;
    private static final float SLAT_HALF = 0.05f;
    private static final float SLAT_ALPHA = 0.16f;

    public ThroatRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(ThroatEntity chute, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        float fade = chute.fade(partialTick);
        // Nearly invisible, so nothing is drawn.
        if (fade <= 0.01f) {
            return;
        }
        Vec3 along = chute.axis();
        // along turned a quarter-turn in the horizontal plane, with its y part dropped. The two
        // panels sit `half` either side of the axis.
        Vec3 across = new Vec3(-along.f_82481_, 0, along.f_82479_);
        double length = 20.0;
        double half = 1.5;
        // Grows from a quarter to full height as the chute fades in.
        float height = (float) (4.0 * (0.25f + 0.75f * fade));
        int rgb = chute.tint();
        // The top byte of the tint is ignored; transparency comes only from the alpha constants
        // and fade.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        RenderType shade = InkwrightRenderTypes.decal(Billboards.CORE);
        RenderType glow = InkwrightRenderTypes.trail(Billboards.CORE);
        // side takes only -1 and +1, giving one panel on each side of the axis.
        for (int side = -1; side <= 1; side += 2) {
            // The panel below is centred at half height with a half-extent of half the height, so
            // it spans the ground to the top rail.
            double ox = across.f_82479_ * half * side;
            double oz = across.f_82481_ * half * side;
            // A dark panel running along this side.
            Billboards.oriented(pose, buffers, shade, ox, height * 0.5, oz,
                    along.f_82479_, 0, along.f_82481_,
                    across.f_82479_, across.f_82480_, across.f_82481_,
                    0, (float) length, height * 0.5f,
                    r * PANEL_TINT, g * PANEL_TINT, b * PANEL_TINT, PANEL_ALPHA * fade);
            // ... bounded by bright rails along its bottom and top edges.
            Billboards.oriented(pose, buffers, glow, ox, 0.08, oz,
                    along.f_82479_, 0, along.f_82481_,
                    across.f_82479_, across.f_82480_, across.f_82481_,
                    0, (float) length, RAIL_HALF, r, g, b, RAIL_ALPHA * fade);
            Billboards.oriented(pose, buffers, glow, ox, height, oz,
                    along.f_82479_, 0, along.f_82481_,
                    across.f_82479_, across.f_82480_, across.f_82481_,
                    0, (float) length, RAIL_HALF, r, g, b, RAIL_ALPHA * fade);
            // ... and crossed by upright slats evenly spaced along its length.
            for (int slat = 0; slat <= SLATS; slat++) {
                double s = length * slat / SLATS;
                Billboards.oriented(pose, buffers, glow, ox + along.f_82479_ * s, 0, oz + along.f_82481_ * s,
                        0, 1, 0,
                        across.f_82479_, across.f_82480_, across.f_82481_,
                        0, height, SLAT_HALF, r, g, b, SLAT_ALPHA * fade);
            }
        }
        super.m_7392_(chute, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(ThroatEntity chute) {
        return Billboards.CORE;
    }
}
