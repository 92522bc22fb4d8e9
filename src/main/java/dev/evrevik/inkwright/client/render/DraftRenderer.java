package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.ClientDrafts;
import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws every live {@link ClientDrafts draft} as a thin ribbon in front of the
 * drawer, painted after translucent world geometry so glass does not swallow the
 * figure. Position and facing are re-read from the drawer on every frame.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class DraftRenderer {
    /** Reuses the bolt trail texture for the stroke. */
    private static final ResourceLocation INK = new ResourceLocation("inkwright",
            "textures/entity/bolt_trail.png");

    /** How far in front of the drawer's eye the figure sits. */
    public static final float DISTANCE = 1.35f;

    /** How far below eye height the figure sits. */
    public static final float DROP = 0.35f;

    /** Scale from figure coordinates to blocks. */
    public static final float REACH = 0.55f;

    /**
     * Not read by any method in this class. The ribbon's width comes from the half-width in draw.
     */
    private static final float NIB = 0.022f;

    /** The stroke's warm ink tone. */
    private static final float RED = 0.93f;
    private static final float GREEN = 0.48f;
    private static final float BLUE = 0.31f;

    /** Full block and sky light. */
    private static final int FULLBRIGHT = (15 << 4) | (15 << 20);

    private DraftRenderer() {
    }

    @SubscribeEvent
    public static void renderDrafts(RenderLevelStageEvent event) {
        // The event fires once per stage each frame, so without this check the drafts would be
        // drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
            return;
        Map<Integer, ClientDrafts.Draft> active = ClientDrafts.active();
        // Returning here skips fetching and ending the buffer when nothing is live.
        if (active.isEmpty())
            return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level there is nowhere to look up the drawers by id.
        if (mc.f_91073_ == null)
            return;

        // Strength is timed on the wall clock, not on game ticks.
        long now = System.nanoTime();
        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // All drafts share one render type, so one consumer serves the whole loop.
        VertexConsumer ink = buffers.m_6299_(InkwrightRenderTypes.trail(INK));

        pose.m_85836_();
        // Vertices are built in world coordinates, so the camera offset is taken out here. The
        // push above must stay paired with the pop after the loop.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();

        for (var entry : active.entrySet()) {
            // The key is an entity id. Drafts whose drawer is not loaded, or is not a player, are
            // skipped.
            Entity entity = mc.f_91073_.m_6815_(entry.getKey());
            if (!(entity instanceof Player drawer))
                continue;
            draw(ink, matrix, drawer, entry.getValue(), now, partial);
        }

        pose.m_85849_();
        // Ending this batch now draws the drafts during this stage, not at some later flush.
        buffers.m_109912_(InkwrightRenderTypes.trail(INK));
    }

    private static void draw(VertexConsumer ink, Matrix4f matrix, Player drawer, ClientDrafts.Draft draft, long now,
            float partial) {
        // Carry a horizontal basis from the drawer's facing so the figure always
        // leans toward the aim, not toward whatever the camera happens to look at.
        Vec3 look = drawer.m_20252_(partial);
        Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal part. Falling back to +Z avoids
        // normalising a zero vector into NaN.
        forward = forward.m_82556_() < 1.0e-6
                ? new Vec3(0, 0, 1)
                : forward.m_82541_();
        // This turns forward a quarter turn about Y. For example, forward (0,0,1) gives right
        // (-1,0,0).
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);

        Vec3 eye = drawer.m_20299_(partial);
        // The centre is 1.35 blocks ahead of the eye and 0.35 blocks below it.
        Vec3 centre = eye.m_82549_(forward.m_82490_(DISTANCE)).m_82492_(0, DROP, 0);

        // One alpha is used for the whole figure in this frame.
        float alpha = draft.strength(now);
        for (Stroke stroke : draft.figure()) {
            // A stroke needs at least two points, so shorter strokes draw nothing.
            for (int k = 1; k < stroke.size(); k++) {
                float ax = stroke.x(k - 1), ay = stroke.y(k - 1);
                float bx = stroke.x(k), by = stroke.y(k);

                // Widen each segment symmetrically about its own line.
                float dx = bx - ax, dy = by - ay;
                float len = (float) Math.sqrt(dx * dx + dy * dy);
                // Zero-length segments would divide by zero below.
                if (len < 1.0e-5f)
                    continue;
                // This is a half-width in figure units. The ribbon is 0.08 units wide, which is
                // 0.08 × 0.55 = 0.044 blocks.
                float half = 0.04f;
                float px = -dy / len * half, py = dx / len * half;

                // Later segments of a stroke are drawn brighter.
                float t = (float) k / stroke.size();
                float shade = 0.75f + 0.25f * t;

                // The corners go start+, end+, end-, start-, so they wind around the segment's
                // outline.
                quad(ink, matrix, centre, right, up,
                        ax + px, ay + py, bx + px, by + py,
                        bx - px, by - py, ax - px, ay - py, shade, alpha);
            }
        }
    }

    private static void quad(VertexConsumer ink, Matrix4f matrix, Vec3 centre, Vec3 right, Vec3 up,
            float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
            float shade, float alpha) {
        // v runs along the segment from 0 to 1. u runs across it, with 0 on the + side and 1 on
        // the - side.
        vertex(ink, matrix, centre, right, up, ax, ay, 0, 0, shade, alpha);
        vertex(ink, matrix, centre, right, up, bx, by, 0, 1, shade, alpha);
        vertex(ink, matrix, centre, right, up, cx, cy, 1, 1, shade, alpha);
        vertex(ink, matrix, centre, right, up, dx, dy, 1, 0, shade, alpha);
    }

    private static void vertex(VertexConsumer ink, Matrix4f matrix, Vec3 centre, Vec3 right, Vec3 up,
            float fx, float fy, float u, float v, float shade, float alpha) {
        // Figure-up is screen-down, so the glyph is read the way it was drawn.
        double wx = centre.f_82479_ + right.f_82479_ * fx * REACH + up.f_82479_ * -fy * REACH;
        double wy = centre.f_82480_ + right.f_82480_ * fx * REACH + up.f_82480_ * -fy * REACH;
        double wz = centre.f_82481_ + right.f_82481_ * fx * REACH + up.f_82481_ * -fy * REACH;
        // The matrix already holds the camera offset, so world coordinates go in as they are.
        ink.m_252986_(matrix, (float) wx, (float) wy, (float) wz)
                .m_85950_(RED * shade, GREEN * shade, BLUE * shade, alpha)
                .m_7421_(u, v)
                .m_85969_(FULLBRIGHT)
                .m_5752_();
    }
}
