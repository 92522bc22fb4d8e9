package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Shared lightning drawing. One recipe — {@link #bolt}, a {@link Shapes#lightning}
 * stroke with a flicker and a flash where it lands — so every strike on the
 * screen is the same strike.
 */
public final class Strikes {

    private Strikes() {}

    /** Figures whose live arcs claim the ground they strike. */
    public static final Set<String> CLAIMING =
            Set.of("called_storm", "thunderhead");

    /** Flat distance within which a bolt's foot counts as the same spot. */
    private static final double REACH = 2.5;

    /** Vertical distance within which a bolt's foot counts as the same spot. */
    private static final double DROP = 6.0;
    /** Ignore strikes older than this many ticks. */
    private static final long FRESH = 20;

    /**
     * Does a fresh arc of a {@link #CLAIMING} figure land near this point? Each
     * bolt is tested on its own, by its lower end, against {@link #near}.
     */
    public static boolean claims(Vec3 at) {
        // With no level loaded there is nothing live to test, so nothing claims the point.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return false;
        long now = minecraft.f_91073_.m_46467_();
        for (ClientEffects.Live live : ClientEffects.active(now)) {
            Sfx.Effect fx = live.effect();
            if (fx.kind() != Sfx.Kind.ARC || !CLAIMING.contains(fx.figure())) continue;
            // Arcs born more than FRESH (20) ticks before now are skipped; one exactly 20 ticks
            // old still counts.
            if (now - live.born() > FRESH) continue;
            Vec3 from = new Vec3(fx.x(), fx.y(), fx.z());
            Vec3 to = BookLooksA.end(fx);
            // Only the lower end is tested, so a bolt claims where it lands, not where it starts.
            Vec3 low = from.f_82480_ < to.f_82480_ ? from : to;
            if (near(low, at)) return true;
        }
        return false;
    }

    /**
     * Is {@code node} within {@link #REACH} flat and {@link #DROP} vertical
     * distance of {@code foot}?
     */
    public static boolean near(Vec3 node, Vec3 foot) {
        double dx = node.f_82479_ - foot.f_82479_;
        double dz = node.f_82481_ - foot.f_82481_;
        // Squared distances avoid a square root: REACH 2.5 is compared as 6.25. Both bounds are
        // inclusive.
        return dx * dx + dz * dz <= REACH * REACH
                && Math.abs(node.f_82480_ - foot.f_82480_) <= DROP;
    }

    /**
     * One strike from {@code top} down to {@code foot}: the stroke races down,
     * flickers through its life while fading, and throws a white flash at the
     * landing point early on.
     */
    public static void bolt(PoseStack pose, MultiBufferSource buffers,
                            Vec3 top, Vec3 foot, Vec3 eye,
                            float width, float t, float ink,
                            float red, float green, float blue) {
        // Seeded from the foot's x and z only, so bolts landing on the same spot get the same
        // shape at any height. The int products may wrap, which only changes the seed.
        int seed = ((int) Math.floor(foot.f_82479_ * 31) * 73856093)
                ^ ((int) Math.floor(foot.f_82481_ * 17) * 19349663);
        // How far down the stroke has reached; it gets there within the first tenth.
        float reach = Math.min(1f, 0.05f + t * 10f);
        // Full brightness at first, then blinking between full and dim.
        float flicker = t < 0.12f ? 1f
                : (t * 9f % 1f < 0.6f ? 1f : 0.4f);
        float alpha = (1f - t) * flicker;
        Shapes.lightning(pose, buffers, top, foot, eye, width, seed, reach,
                ink, red, green, blue, alpha);
        // The flash where it lands, once the stroke has reached the ground.
        if (t < 0.35f && reach >= 1f) {
            float flash = 1f - t / 0.35f;
            Shapes.flare(pose, buffers, foot.m_82520_(0, 0.3, 0), 2.6f * width,
                    0f, 1f, 1f, 1f, flash);
        }
    }

    /**
     * {@code thunderhead} — one wide bolt from the higher end of the arc to the
     * lower, plus three brief forks spreading out from the top.
     */
    public static final class Thunderhead implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = BookLooksA.red(fx);
            float g = BookLooksA.green(fx);
            float b = BookLooksA.blue(fx);
            Vec3 from = new Vec3(fx.x(), fx.y(), fx.z());
            Vec3 to = BookLooksA.end(fx);
            Vec3 top = from.f_82480_ > to.f_82480_ ? from : to;
            Vec3 foot = from.f_82480_ > to.f_82480_ ? to : from;
            // The main stroke, wider than a normal bolt.
            bolt(pose, buffers, top, foot, eye, 1.3f, t, 0.2f,
                    r, g, b);
            // Three forks thrown out from the top, fading over the first half.
            if (t < 0.5f) {
                float fade = 1f - t / 0.5f;
                for (int i = 0; i < 3; i++) {
                    // Forks sit 120° apart. They are turned by the foot's x, so strikes on
                    // different spots fork differently.
                    double a = i * Math.PI * 2.0 / 3.0 + foot.f_82479_;
                    Vec3 end = top.m_82520_(Math.cos(a) * 3.0, -1.2, Math.sin(a) * 3.0);
                    // Fixed seeds 11 to 13 keep each fork's shape steady from frame to frame.
                    Shapes.lightning(pose, buffers, top, end, eye, 0.7f, i + 11,
                            1.0f, 0.2f, r, g, b, fade * 0.7f);
                }
            }
            return true;
        }
    }
}
