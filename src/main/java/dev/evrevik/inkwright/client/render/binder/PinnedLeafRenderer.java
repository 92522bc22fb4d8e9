package dev.evrevik.inkwright.client.render.binder;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.common.binder.Leaf;
import dev.evrevik.inkwright.common.binder.PinnedLeafEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a pinned leaf: a vellum sheet turned onto the face it hangs on, with the
 * leaf's ink strokes drawn over it through {@link PageInk}.
 */
public final class PinnedLeafRenderer extends EntityRenderer<PinnedLeafEntity> {
    /** The vellum sheet half-width / half-height in blocks. */
    private static final float HW = 0.26f;
    /**
     * The sheet spans 0.52 by 0.68 blocks.
     */
    private static final float HH = 0.34f;

    public PinnedLeafRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(PinnedLeafEntity pinned, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Leaf leaf = pinned.leaf();
        Direction face = pinned.face();
        // Pushed here and popped before the base render, so that call sees the entity's own pose,
        // not the turned one.
        pose.m_85836_();
        // Move to the leaf's middle, relative to the entity position.
        Vec3 middle = pinned.middle().m_82546_(pinned.m_20182_());
        pose.m_85837_(middle.f_82479_, middle.f_82480_, middle.f_82481_);
        turnToFace(pose, face);

        // 1. The vellum sheet at z = 0; the ink is drawn just in front of it.
        PageInk.sheet(pose, buffers, PageInk.VELLUM, -HW, -HH, HW, HH, 0f,
                light, 0xFFEDE2C6);
        // 2. The page edges, a thin box just behind the sheet.
        PageInk.box(pose, buffers, PageInk.EDGES, -HW, -HH, -0.012f, HW, HH, -0.001f, light);

        // 3. The leaf's ink: a flat stain once blotted, otherwise glowing ink that fades
        // with freshness and is dulled by wetness.
        if (leaf != null) {
            Minecraft mc = Minecraft.m_91087_();
            // Without a loaded level the tick is 0.
            long tick = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
            float fresh = leaf.freshness(tick);
            // Doubled and capped at 0.7: wet() 0.2 gives 0.4, and anything from 0.35 up gives 0.7.
            // The glow therefore keeps at least 30% and ink alpha stays at least 0.79.
            float wet = Mth.m_14036_(pinned.wet() * 2f, 0f, 0.7f);
            float radius = 0.2236f;
            if (pinned.blotted() || leaf.isBlotted(tick)) {
                // Blotted: dark translucent stain, no glow.
                PageInk.strokes(pose, buffers, leaf.strokes(), 0f, 0.02f, radius,
                        0.002f, 0.05f, 0x1A100C, 0.55f, light);
            } else {
                // Wall-clock breathing with a 3 s period, independent of game ticks. breath spans
                // [0,1], so glow strength ranges 0.22 to 0.36 before freshness and wetness apply.
                float breath = 0.5f + 0.5f * Mth.m_14031_((System.currentTimeMillis() % 3000L) / 3000f * (float) (Math.PI * 2));
                // Glow at z 0.0015 sits under the ink at 0.003. Both stay in front of the sheet at
                // 0, and the edges end at -0.001.
                PageInk.glow(pose, buffers, leaf.strokes(), 0f, 0.02f, radius,
                        0.0015f, 0.05f, PageInk.GLOW, (0.22f + 0.14f * breath) * fresh * (1f - wet));
                PageInk.strokes(pose, buffers, leaf.strokes(), 0f, 0.02f, radius, 0.003f,
                        0.018f + 0.02f * wet, PageInk.mix(PageInk.inkFor(fresh), 0x8A7A68, wet),
                        1f - 0.3f * wet, light);
            }
        }
        pose.m_85849_();
        super.m_7392_(pinned, yaw, partial, pose, buffers, light);
    }

    /**
     * Turns the sheet onto the given face: UP and DOWN rotate a quarter-turn about X,
     * horizontal faces rotate about Y by their horizontal angle.
     */
    static void turnToFace(PoseStack pose, Direction face) {
        switch (face) {
            case UP -> pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
            case DOWN -> pose.m_252781_(Axis.f_252529_.m_252977_(90f));
            // Any non-vertical face turns about Y by its negated horizontal angle.
            default -> pose.m_252781_(Axis.f_252436_.m_252977_(-face.m_122435_()));
        }
    }

    @Override
    public boolean m_5523_(PinnedLeafEntity pinned, Frustum frustum, double camX, double camY, double camZ) {
        // Drawn within 64 blocks and when the bounding box, grown by half a block, is in view.
        return pinned.m_20275_(camX, camY, camZ) < 64.0 * 64.0
                && frustum.m_113029_(pinned.m_20191_().m_82400_(0.5));
    }

    @Override
    public ResourceLocation m_5478_(PinnedLeafEntity pinned) {
        // Drawing takes its textures from PageInk's render types, not from this value.
        return PageInk.VELLUM;
    }
}
