package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The ink sky an ultimate lays over its reach: a dome of the figure's ink drawn round the eye
 * straight after the sky, so everything the level draws afterwards stands in front of it and only
 * the sky itself is stained. It is strongest at the zenith, and fades out toward the edge of the
 * grade's reach.
 *
 * <p>The grade's shape rides in its yaw: {@link Screen#SKY_HELD} while an ultimate is called,
 * {@link Screen#SKY_FLASH} when one is released, {@link Screen#SKY_LESSER} over an ordinary
 * figure.</p>
 */
public final class ReachSky {

    private static final ResourceLocation WHITE = new ResourceLocation("inkwright", "textures/vfx/white.png");

    /** How far out the dome is drawn round the eye; nearer than anything it must stand behind. */
    private static final float DOME = 16.0F;

    /** Rings from the horizon to the zenith, and pieces round each ring. */
    private static final int RINGS = 6;
    private static final int SIDES = 24;

    /** How dark each shape of sky may grow, as a share of its ink. */
    private static final float HELD = 0.55F;
    private static final float FLASH = 0.8F;
    private static final float LESSER = 0.3F;

    /** A quarter and a whole turn, in radians. */
    private static final float QUARTER_TURN = (float) (Math.PI / 2.0);
    private static final float FULL_TURN = (float) (Math.PI * 2.0);

    /** Packed full-bright light. */
    private static final int FULLBRIGHT = 0xF000F0;

    private ReachSky() {}

    /** Stain the sky for every ink sky the eye stands under. */
    public static void draw(RenderLevelStageEvent event, List<ScreenState.Entry> live, Vec3 eye) {
        float r = 0.0F, g = 0.0F, b = 0.0F, most = 0.0F, weight = 0.0F;
        for (ScreenState.Entry entry : live) {
            if (entry.grade() != Screen.Grade.INKSKY) continue;
            Sfx.Effect fx = entry.fx();
            float share = entry.level() * shapeShare(Math.round(fx.yaw())) * reach(fx, eye);
            if (share <= 0.003F) continue;
            // Overlapping skies blend their inks by strength; the strongest sets how dark it is.
            int ink = fx.colorARGB();
            r += share * ((ink >> 16) & 0xFF) / 255.0F;
            g += share * ((ink >> 8) & 0xFF) / 255.0F;
            b += share * (ink & 0xFF) / 255.0F;
            weight += share;
            most = Math.max(most, share);
        }
        if (most <= 0.003F) return;
        dome(event.getPoseStack(), r / weight, g / weight, b / weight, Math.min(1.0F, most));
    }

    private static float shapeShare(int shape) {
        return shape == Screen.SKY_FLASH ? FLASH : shape == Screen.SKY_LESSER ? LESSER : HELD;
    }

    /**
     * How much of the grade reaches the eye: all of it in the inner half of its radius, none past
     * the radius, and none far below the sky it hangs at.
     */
    private static float reach(Sfx.Effect fx, Vec3 eye) {
        double radius = Math.max(1.0, fx.radius());
        double dx = eye.f_82479_ - fx.x();
        double dz = eye.f_82481_ - fx.z();
        double across = Math.sqrt(dx * dx + dz * dz) / radius;
        float side = (float) Mth.m_14008_((1.0 - across) * 2.0, 0.0, 1.0);
        // The pitch carries how far over the mark the sky hangs; below the mark by more than
        // that, the stain thins out.
        double over = fx.pitch() > 0.0F ? fx.pitch() : Screen.SKY_HEIGHT;
        double below = fx.y() - eye.f_82480_;
        float depth = below <= over ? 1.0F : (float) Mth.m_14008_(1.0 - (below - over) / over, 0.0, 1.0);
        return side * depth;
    }

    private static void dome(PoseStack pose, float r, float g, float b, float strength) {
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        RenderType type = InkwrightRenderTypes.dark(WHITE);
        VertexConsumer sink = buffers.m_6299_(type);
        Matrix4f m = pose.m_85850_().m_252922_();
        for (int ring = 0; ring < RINGS; ring++) {
            // From a little under the horizon up to the zenith.
            float low = -0.15F + (float) ring / RINGS * (QUARTER_TURN + 0.15F);
            float high = -0.15F + (float) (ring + 1) / RINGS * (QUARTER_TURN + 0.15F);
            float aLow = strength * shade(low);
            float aHigh = strength * shade(high);
            for (int side = 0; side < SIDES; side++) {
                float t0 = side * FULL_TURN / SIDES;
                float t1 = (side + 1) * FULL_TURN / SIDES;
                point(sink, m, low, t0, r, g, b, aLow);
                point(sink, m, low, t1, r, g, b, aLow);
                point(sink, m, high, t1, r, g, b, aHigh);
                point(sink, m, high, t0, r, g, b, aHigh);
            }
        }
        buffers.m_109912_(type);
    }

    /** Darkest overhead, lighter toward the horizon, so the land's edge still reads. */
    private static float shade(float elevation) {
        float up = Mth.m_14036_(elevation / QUARTER_TURN, 0.0F, 1.0F);
        return 0.35F + 0.65F * up;
    }

    private static void point(VertexConsumer sink, Matrix4f m, float elevation, float turn,
            float r, float g, float b, float a) {
        float flat = Mth.m_14089_(elevation) * DOME;
        sink.m_252986_(m, Mth.m_14089_(turn) * flat, Mth.m_14031_(elevation) * DOME, Mth.m_14031_(turn) * flat)
                .m_85950_(r, g, b, a)
                .m_7421_(0.5F, 0.5F)
                .m_85969_(FULLBRIGHT)
                .m_5752_();
    }
}
