package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.mob.ForgedMobModel;
import dev.evrevik.inkwright.common.mob.MobDefinition;
import dev.evrevik.inkwright.common.mob.MobLibrary;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * The magma serpent's fire, painted: the flame mesh stamped as additive shells
 * into single flames, rings and columns.
 */
final class SerpentFire {

    /** Direction the flame shells grow in. */
    private static final Vec3 DOWN = new Vec3(0.0, -1.0, 0.0);

    private SerpentFire() {
    }

    static MobDefinition flame() {
        return MobLibrary.object("magma_serpent_flame");
    }

    /**
     * One flame shell at {@code at} (render space), turned toward
     * {@code forward} with {@code up} fixing its roll, scaled to
     * {@code radius} across and {@code length} along.
     */
    static void shell(ForgedMobModel model, MobDefinition flame, PoseStack pose,
                      VertexConsumer additive, Vec3 at, Vec3 forward, Vec3 up,
                      float radius, float length, float alpha) {
        // Shells at or below 0.01 alpha are skipped entirely, so fully faded effects draw nothing.
        if (alpha <= 0.01f) {
            return;
        }
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        pose.m_252781_(MagmaSerpentRenderer.turnTo(forward, up));
        pose.m_85841_(radius, radius, length);
        // The mirror and the 1.501 shift match MagmaGlobRenderer's mesh placement; change them
        // together.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_85837_(0.0, -1.501, 0.0);
        model.wear(flame, null);
        // Full-bright: the additive flame is its own light.
        model.m_7695_(pose, additive, 15728880,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        pose.m_85849_();
    }

    /**
     * A flame ring lying flat at {@code centre} (render space).
     * {@code radius}/{@code size} in blocks.
     */
    static void ring(ForgedMobModel model, MobDefinition flame, PoseStack pose,
                     VertexConsumer additive, Vec3 centre, double radius,
                     float size, float height, float alpha, float time) {
        // There is one tongue per 1.5 × size of circumference, with at least 10. For example,
        // radius 2.5 and size 0.35 give 15.71 / 0.525, which is 29 tongues.
        int tongues = Math.max(10, (int) (2 * Math.PI * radius / (size * 1.5)));
        for (int i = 0; i < tongues; i++) {
            // The whole ring drifts 0.02 radians per unit of time.
            double around = 2 * Math.PI * i / tongues + time * 0.02;
            Vec3 outward = new Vec3(Math.cos(around), 0.0, Math.sin(around));
            // spin about the vertical, so the flame body yaws around its own axis
            double spin = time * 0.3 + i * 1.7;
            // up mixes outward with its horizontal perpendicular (-z, x). Both are unit length and
            // orthogonal, so up stays unit length and horizontal.
            Vec3 up = outward.m_82490_(Math.cos(spin))
                    .m_82549_(new Vec3(-outward.f_82481_, 0.0, outward.f_82479_).m_82490_(Math.sin(spin)));
            // Each tongue's height swings between 0.5 and 1.0 of height, with a per-index phase so
            // neighbours differ.
            float h = height * (0.75f + 0.25f * (float) Math.sin(time * 0.45 + i * 2.3));
            // each flame sits on the ring point, lifted by half its height
            shell(model, flame, pose, additive,
                    centre.m_82549_(outward.m_82490_(radius)).m_82520_(0.0, h * 0.5, 0.0),
                    DOWN, up, size, h, alpha);
        }
    }

    /**
     * A swirling pillar of shells rising from {@code base}, tapering and fading
     * toward the top. {@code height} in blocks.
     */
    static void column(ForgedMobModel model, MobDefinition flame, PoseStack pose,
                       VertexConsumer additive, Vec3 base, double width,
                       double height, float alpha, float time) {
        // One shell per 1.2 blocks of height, with at least 3. For example, height 9 gives 7
        // shells, each 9 / 7 × 1.7 ≈ 2.19 long, so they overlap. At height 0 there are still 3
        // shells of zero length.
        int shells = Math.max(3, (int) (height / 1.2));
        for (int i = 0; i < shells; i++) {
            double f = (i + 0.5) / shells;
            double spin = time * (0.35 + 0.05 * i) + i * 1.3;
            Vec3 up = new Vec3(Math.cos(spin), 0.0, Math.sin(spin));
            // Width tapers from about 1.1 to 0.55 of width, and alpha from 1 to 0.5, between the
            // bottom and top shells.
            float r = (float) (width * (1.1 - 0.55 * f));
            shell(model, flame, pose, additive, base.m_82520_(0.0, f * height, 0.0),
                    DOWN, up, r, (float) (height / shells * 1.7), alpha * (float) (1 - 0.5 * f));
        }
    }
}
