package dev.evrevik.inkwright.client.strain;

import dev.evrevik.inkwright.client.render.ScreenPasses;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The veil descends with strain.
 *
 * <p>A grey wash over the whole screen and a dark vignette closing in from every side,
 * both growing with strain. Nothing is drawn while vision is clear, or while the screen
 * pass draws strain itself.
 */
public final class StrainOverlay implements IGuiOverlay {

    public static final StrainOverlay INSTANCE = new StrainOverlay();

    private static final int VIGNETTE_RGB = 0x101014;
    private static final int WASH_RGB = 0x6e7268;
    private static final int WASH_ALPHA = 66;
    private static final int OUTER_ALPHA = 200;
    private static final float OUTER_REACH_MIN = 0.20F;
    private static final float OUTER_REACH_MAX = 0.36F;
    private static final int INNER_ALPHA = 100;
    private static final float INNER_SHARE = 0.42F;

    private static final double SWIM_SLOW = 0.11D;
    private static final double SWIM_FAST = 0.19D;

    /** Finite strips keep the pixel vocabulary from becoming a per-pixel post-process. */
    private static final int STRIP_PIXELS = 4;
    private static final int MAX_STRIPS = 96;

    private StrainOverlay() {
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                       int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91074_.m_5833_()) return;

        float vision = StrainVision.vision();
        if (vision <= 0.0F) return;
        // The screen pass draws its own version of the veil.
        if (ScreenPasses.drawsStrain()) return;

        // At vision 0.5 the wash alpha is 33 of 255. Below about 0.008 it rounds to 0 and no fill
        // is drawn.
        int washAlpha = Math.round(WASH_ALPHA * vision);
        if (washAlpha > 0) {
            graphics.m_280509_(0, 0, screenWidth, screenHeight, (washAlpha << 24) | WASH_RGB);
        }

        // The veil breathes in and out of itself, on two unrelated rates, so that what you
        // are seeing is never quite the same picture twice.
        double clock = (minecraft.f_91073_.m_46467_() + partialTick) / 20.0D;
        // The two sines together swing at most 0.075, so at full vision the reach breathes between
        // 0.925 and 1.075 of its size. At zero vision it stays at exactly 1.
        float breathing = 1.0F + vision * (float) (0.045D * Math.sin(clock * 0.6911503837897545D)
                + 0.030D * Math.sin(clock * 1.1938052083641213D + 1.3D));
        // At full vision the reach is 0.36 of each screen side before breathing. On a 1920x1080
        // screen that is about 691 by 389 pixels.
        float outerReach = lerp(vision, OUTER_REACH_MIN, OUTER_REACH_MAX) * breathing;
        int depthX = Math.round(screenWidth * outerReach);
        int depthY = Math.round(screenHeight * outerReach);
        vignette(graphics, screenWidth, screenHeight, depthX, depthY,
                Math.round(OUTER_ALPHA * vision));
        // The inner collar reaches 42% as deep and lies on top of the outer one, so the rim gets
        // both alphas.
        vignette(graphics, screenWidth, screenHeight, Math.round(depthX * INNER_SHARE),
                Math.round(depthY * INNER_SHARE), Math.round(INNER_ALPHA * vision));
    }

    /** A dark collar around the view, deepest at the rim and gone at the given depth. */
    private static void vignette(GuiGraphics graphics, int screenWidth, int screenHeight,
                                 int depthX, int depthY, int peakAlpha) {
        if (peakAlpha <= 0) return;
        // Columns and rows both cover the corners, so the corners are drawn twice and come out
        // darker.
        int columns = strips(depthX);
        for (int column = 0; column < columns; column++) {
            int alpha = alphaAt(peakAlpha, column, columns);
            if (alpha <= 0) continue;
            int color = (alpha << 24) | VIGNETTE_RGB;
            // Left strip and its mirror on the right.
            int leftReach = (depthX * column) / columns;
            int leftEnd = (depthX * (column + 1)) / columns;
            graphics.m_280509_(leftReach, 0, leftEnd, screenHeight, color);
            graphics.m_280509_(screenWidth - leftEnd, 0, screenWidth - leftReach, screenHeight, color);
        }
        int rows = strips(depthY);
        for (int row = 0; row < rows; row++) {
            int alpha = alphaAt(peakAlpha, row, rows);
            if (alpha <= 0) continue;
            int color = (alpha << 24) | VIGNETTE_RGB;
            int topReach = (depthY * row) / rows;
            int topEnd = (depthY * (row + 1)) / rows;
            graphics.m_280509_(0, topReach, screenWidth, topEnd, color);
            graphics.m_280509_(0, screenHeight - topEnd, screenWidth, screenHeight - topReach, color);
        }
    }

    private static int strips(int depth) {
        // Always at least 1 strip, even for a depth of 0, where the fills have zero width. For
        // example, a depth of 200 gives 50 strips and a depth of 691 is capped at 96.
        return Math.max(1, Math.min(MAX_STRIPS, depth / STRIP_PIXELS));
    }

    /**
     * Strongest at the rim, fading to nothing at the inner edge along a smoothstep curve.
     */
    private static int alphaAt(int peak, int strip, int strips) {
        // u is taken at the strip's centre. The first of 96 strips gives u ≈ 0.995 and a fade of
        // about 1, the last about 0. A single strip gives u = 0.5 and half the peak.
        float u = 1.0F - ((strip + 0.5F) / strips);
        float fade = u * u * (3.0F - (2.0F * u));
        return Math.round(peak * fade);
    }

    private static float lerp(float amount, float from, float to) {
        // There is no clamp; every caller passes an amount in 0..1.
        return from + ((to - from) * amount);
    }
}
