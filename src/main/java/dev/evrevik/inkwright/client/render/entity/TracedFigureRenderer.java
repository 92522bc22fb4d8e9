package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.entity.AnamorphEntity;
import dev.evrevik.inkwright.common.entity.TracedFigureEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A flat drawing held in the world: its strokes drawn as lines on the figure's face, in the colour the author picked,
 * fading in when written and away again when it goes. Only visible from in front.
 */
public class TracedFigureRenderer extends EntityRenderer<TracedFigureEntity> {
    /** Line width as a fraction of the figure's span, with a minimum. */
    private static final float LINE_SHARE = 0.08f;
    private static final float LINE_FLOOR = 0.05f;

    private static final float BRIGHT_ALPHA = 1.0f;
    private static final float DARK_ALPHA = 0.50f;
    private static final float DARK_TINT = 0.30f;

    private static final int FADE_IN_TICKS = 10;
    private static final int FADE_OUT_TICKS = 20;

    public TracedFigureRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(TracedFigureEntity figure, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // An empty drawing would only produce an empty pass.
        if (figure.strokes().isEmpty()) {
            return;
        }
        // Only draw when the camera is on the front side of the face.
        float[] normal = TracedFigureEntity.lookDirection(figure.m_146908_(), figure.m_146909_());
        // The face's normal points against the stored look direction, toward whoever reads it.
        double nx = -normal[0], ny = -normal[1], nz = -normal[2];
        Vec3 camera = this.f_114476_.f_114358_.m_90583_();
        Vec3 at = figure.m_20182_();
        // Zero or less means the camera is behind the face or in its plane.
        if (TracedFigureEntity.signedSide(nx, ny, nz, at.f_82479_, at.f_82480_, at.f_82481_,
                camera.f_82479_, camera.f_82480_, camera.f_82481_) <= 0) {
            return;
        }

        // Anamorphic writing fades by how the camera's view relates to the author's eye.
        float fade = 1.0f;
        if (figure instanceof AnamorphEntity anamorph) {
            Vec3 eye = anamorph.authorEye();
            fade *= TracedFigureEntity.anamorphFade(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    camera.f_82479_, camera.f_82480_, camera.f_82481_);
        }
        // Fade in after being written and out before the end of its life.
        float age = (float) figure.age() + partialTick;
        // Both ramps multiply in: at age 5 the fade-in factor is 0.5. The fade-out factor drops
        // from 1 to 0 over the last 20 ticks of leftToLive.
        float leftToLive = (float) figure.lifeRemaining() - age;
        fade *= Mth.m_14036_(age / FADE_IN_TICKS, 0f, 1f)
                * Mth.m_14036_(leftToLive / FADE_OUT_TICKS, 0f, 1f);
        if (fade <= 0.01f) {
            return;
        }

        // The face's own basis, built from the stored direction.
        Vec3 rightAxis = new Vec3(normal[0], normal[1], normal[2]).m_82537_(new Vec3(0, 1, 0));
        // The cross product with world-up vanishes when the face looks straight up or down, so x
        // is used instead.
        if (rightAxis.m_82556_() < 1.0e-6) {
            rightAxis = new Vec3(1, 0, 0);
        } else {
            rightAxis = rightAxis.m_82541_();
        }
        // rightAxis is unit length and perpendicular to the direction, so upAxis needs no
        // normalising as long as the direction is unit length.
        Vec3 upAxis = rightAxis.m_82537_(new Vec3(normal[0], normal[1], normal[2]));

        float extent = figure.extent();
        // An extent of 2 gives a 0.16 line, while an extent of 0.5 gives 0.04, which is raised to
        // the 0.05 floor.
        float width = Math.max(LINE_FLOOR, LINE_SHARE * extent);
        int rgb = figure.colorARGB();
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;

        // A wider dark backing line under the bright one, so the drawing stays readable against similar colours.
        RenderType under = InkwrightRenderTypes.decal(Billboards.CORE);
        RenderType over = InkwrightRenderTypes.trail(Billboards.CORE);
        // The dark pass goes first and is 1.6 times wider, so it shows as a border around the
        // bright line.
        strokes(figure, pose, buffers, under, rightAxis, upAxis, nx, ny, nz, extent,
                width * 1.6f, r * DARK_TINT, g * DARK_TINT, b * DARK_TINT, DARK_ALPHA * fade);
        strokes(figure, pose, buffers, over, rightAxis, upAxis, nx, ny, nz, extent,
                width, r, g, b, BRIGHT_ALPHA * fade);

        super.m_7392_(figure, yaw, partialTick, pose, buffers, light);
    }

    private void strokes(TracedFigureEntity figure, PoseStack pose, MultiBufferSource buffers, RenderType surface,
                         Vec3 rightAxis, Vec3 upAxis, double nx, double ny, double nz, float extent,
                         float width, float r, float g, float b, float alpha) {
        for (Stroke stroke : figure.strokes()) {
            // Starting at 1 pairs each point with the one before it, so a stroke with fewer than
            // two points draws nothing.
            for (int i = 1; i < stroke.size(); i++) {
                // Face coordinates: x right, y down.
                double ax = rightAxis.f_82479_ * (stroke.x(i - 1) * extent) + upAxis.f_82479_ * (-stroke.y(i - 1) * extent);
                double ay = rightAxis.f_82480_ * (stroke.x(i - 1) * extent) + upAxis.f_82480_ * (-stroke.y(i - 1) * extent);
                double az = rightAxis.f_82481_ * (stroke.x(i - 1) * extent) + upAxis.f_82481_ * (-stroke.y(i - 1) * extent);
                double bx = rightAxis.f_82479_ * (stroke.x(i) * extent) + upAxis.f_82479_ * (-stroke.y(i) * extent);
                double by = rightAxis.f_82480_ * (stroke.x(i) * extent) + upAxis.f_82480_ * (-stroke.y(i) * extent);
                double bz = rightAxis.f_82481_ * (stroke.x(i) * extent) + upAxis.f_82481_ * (-stroke.y(i) * extent);
                double dx = bx - ax, dy = by - ay, dz = bz - az;
                float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (length < 1.0e-4f) {
                    continue;    // skip zero-length segments
                }
                // Each segment reaches half a width past both of its ends, so consecutive segments
                // overlap at their joints.
                Billboards.oriented(pose, buffers, surface, ax, ay, az, dx, dy, dz, nx, ny, nz,
                        -width * 0.5f, length + width * 0.5f, width, r, g, b, alpha);
            }
        }
    }

    @Override
    public ResourceLocation m_5478_(TracedFigureEntity figure) {
        return Billboards.CORE;
    }
}
