package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Ultimates, part four: {@code lantern}, {@code restoration} and {@code kiln}.
 */
public final class UltimateLooksD {

    private UltimateLooksD() {}

    /**
     * {@code lantern} — an outlined box around the effect's point, sized by its
     * radius (at least half a block), held for the frost window.
     */
    public static final class Lantern implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FROST) return false;
            float a = FigureLook.held(t, FigureLook.heldAt(Sfx.Kind.FROST));
            // Half-size is the radius, at least 0.5, plus 0.04: radius 2 gives a box 4.08 wide.
            double h = Math.max(0.5, fx.radius()) + 0.04;
            Vec3 c = BookLooksA.at(fx);
            // Corners are the centre minus and plus h on every axis.
            Overlay.box(c.m_82492_(h, h, h), c.m_82520_(h, h, h), 0.05f,
                    BookLooksA.red(fx), BookLooksA.green(fx), BookLooksA.blue(fx), 0.95f * a);
            return true;
        }
    }

    /**
     * {@code restoration} — a thin one-block outlined box around the effect's
     * point, held for the frost window.
     */
    public static final class Restoration implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FROST) return false;
            float a = FigureLook.held(t, FigureLook.heldAt(Sfx.Kind.FROST));
            Vec3 c = BookLooksA.at(fx);
            // The box is 1.0 on each side, regardless of the effect's radius.
            double h = 0.5;   // a 1.0 box about the point
            Overlay.box(c.m_82492_(h, h, h), c.m_82520_(h, h, h), 0.03f,
                    BookLooksA.red(fx), BookLooksA.green(fx), BookLooksA.blue(fx), 0.8f * a);
            return true;
        }
    }

    /**
     * {@code kiln} — an expanding refracting ring on its shockwave, with four
     * heat shimmers riding out along the front.
     */
    public static final class Kiln implements FigureLook {
        /** Ticks over which the shockwave's window runs. */
        static final float SWEEP = 40f;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // stood 20 gives 0.5. The value is capped at 0.98, just short of the end. Other kinds
            // use the shared held point.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) return Math.min(0.98f, stood / SWEEP);
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            Vec3 c = BookLooksA.at(fx).m_82520_(0, 0.1, 0);
            // At t = 0.78 the ring reaches the full radius and keeps growing after it: radius 6 at
            // t = 0.39 gives 3. The 0.05 floor keeps the ring from starting at zero size.
            float r = fx.radius() * Math.max(0.05f, t) / 0.78f;
            float fade = Shapes.envelope(t, 0.08f, 0.25f);
            Shapes.refractRing(pose, c, new Vec3(0, 1, 0), r, 0.45f, fade);
            // The shimmers move at radius × t, so they trail the ring: at t = 0.78 they are at
            // 0.78 of the radius.
            double front = fx.radius() * t;
            // Four shimmers on the diagonals at the front's distance.
            for (int i = 0; i < 4; i++) {
                // Diagonals at 45°, 135°, 225° and 315°.
                double a = (Math.PI / 2) * i + Math.PI / 4;
                Vec3 base = c.m_82520_(Math.cos(a) * front, 0, Math.sin(a) * front);
                Shapes.shimmer(pose, base, eye, 3.0f, 1.6f, 0.25f, fade * 0.8f);
            }
            return true;
        }
    }

}
