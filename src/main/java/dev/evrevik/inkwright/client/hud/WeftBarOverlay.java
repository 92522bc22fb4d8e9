package dev.evrevik.inkwright.client.hud;

import dev.evrevik.inkwright.client.ClientInitiation;
import dev.evrevik.inkwright.client.ClientStrain;
import dev.evrevik.inkwright.client.ClientWeft;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * THE WEFT BAR — one element at the bottom of the screen showing level, reserve,
 * strain and accumulated damage.
 *
 * <p>Painting is shared with {@link WeftBarStyle}, so this HUD bar and the gauge
 * drawn by {@link WeftGhost} are the same artifact at two geometries.
 *
 * <h2>Numbers</h2>
 *
 * The bar itself carries no figures. The "current / max" readout appears above it
 * only for a moment after the value changes, then fades out.
 *
 * <h2>Animation</h2>
 *
 * {@link #advance} eases the shown level toward {@link ClientWeft#fraction()}
 * instead of jumping. The ghost rises with the level at once and follows it down
 * more slowly, leaving a visible trace of what was just spent.
 */
public final class WeftBarOverlay implements IGuiOverlay {

    /**
     * One instance serves every frame, so the animation fields below outlive any single world and
     * must be reset by hand.
     */
    public static final WeftBarOverlay INSTANCE = new WeftBarOverlay();

    /** The measure's own colour, also used for the figures (see {@link Bars}). */
    static final int COLOR_FILL = 0xFF72D2D7;

    /**
     * How fast the measure settles on the backend's value — per second, applied as
     * {@code 1 - exp(-k·dt)}: most of the gap closes in a tenth of a second.
     */
    private static final float LEVEL_RATE = 16.0F;
    /**
     * How fast the ghost follows the live level when it slips (it follows
     * instantly when the level rises). Slower than the level, so the spent part
     * stays visible for a moment.
     */
    private static final float GHOST_RATE = 2.6F;

    /**
     * Seconds the figures stay after the value last moved. Long enough that the
     * figure does not vanish and return while a spend is still arriving.
     */
    private static final float READOUT_HOLD = 1.5F;

    /** The bar as shown; negative until the first frame of an animation. */
    private float shown = -1.0F;
    /** The trailing ghost — rises with the level, ebbs after it. */
    private float ghost;
    /** The backend value as last seen, to detect that it moved. */
    private float last;
    /** Seconds left showing the numbers; refreshed while the value moves. */
    private float readout;
    /** Wall-clock anchor for frame-rate-independent rates; 0 = not yet run. */
    private long lastNanos;
    /** Which player and world {@link #shown} was animated in. */
    private Object animationPlayer;
    private Object animationLevel;

    private WeftBarOverlay() {
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
            int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            // Leaving the world keeps the instance (it is a singleton), so the
            // animation — and its wall-clock anchor — must not survive the relog.
            resetAnimation();
            // Clearing both makes the first frame back in a world count as a new player and world,
            // which starts a fresh animation.
            animationLevel = null;
            animationPlayer = null;
            return;
        }

        // A new player or world (dimension switch, respawn) starts a fresh
        // animation instead of carrying over the last one's fill.
        if (mc.f_91074_ != animationPlayer || mc.f_91073_ != animationLevel) {
            resetAnimation();
            animationPlayer = mc.f_91074_;
            animationLevel = mc.f_91073_;
        }

        // Hidden with the HUD or in spectator: nothing is drawn and nothing advances.
        if (mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) {
            // Returning before advance leaves lastNanos stale. The clamp in advance limits the
            // first frame after the HUD returns to a quarter second.
            return;
        }

        boolean initiated = ClientInitiation.isInitiated();
        if (initiated) {
            advance(ClientWeft.fraction());
        } else {
            // Uninitiated: the bar starts from scratch the next time it is used.
            resetAnimation();
        }
        float scale = WeftBarStyle.hudScale(screenWidth);
        float left = WeftBarStyle.hudLeft(screenWidth, scale);
        float top = WeftBarStyle.hudTop(screenHeight, scale);
        int rung = Mth.m_14045_(ClientStrain.rung(), 0, 5);
        float strain = Mth.m_14036_(ClientStrain.value(), 0.0F, 1.0F);
        // Game time modulo 3800 ticks, in seconds, wraps every 190 s. At 12 pixels per second that
        // is 2280 pixels, a whole number of laps of both the 152 and 190 pixel tracks, so the
        // glints do not jump at the wrap.
        float phase = mc.f_91073_ == null ? 0.0F : (mc.f_91073_.m_46467_() % 3800L + partialTick) / 20.0F;

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0F);
        // Translate and then scale, so the bar is drawn at its own 0,0 in unscaled units. The
        // matching pop follows the draw.
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // Uninitiated, only the track and its faint dashes are drawn.
        WeftBarStyle.draw(graphics, WeftBarStyle.HUD, 0, 0, shown, ghost, strain, rung, initiated, phase);
        graphics.m_280168_().m_85849_();

        if (initiated) {
            // "11 / 187" above the bar, shown only while the value is changing.
            figures(mc, graphics, screenWidth, top);
        }
    }

    /**
     * Follow the backend's value with an exponential approach, so the fill glides
     * between discrete updates. Time is wall clock, and clamped, because the first
     * frame after a pause carries a delta that would otherwise teleport.
     */
    private void advance(float target) {
        long now = System.nanoTime();
        float dt = lastNanos == 0L ? 0.0F : (now - lastNanos) / 1.0e9F;
        lastNanos = now;
        // With the clamp, a long stall counts as 0.25 s, and the level then closes 1 - exp(-4),
        // about 98%, of its gap in one frame.
        dt = Mth.m_14036_(dt, 0.0F, 0.25F);

        if (shown < 0.0F) {
            // First frame: start at the actual value instead of rising from zero.
            last = ghost = shown = target;
            return;
        }
        // Movement is judged against last, not shown. Changes under 0.0005 of the max neither
        // refresh the hold nor update last, so a slow drift counts only once it adds up past that.
        if (Math.abs(target - last) > 0.0005F) {
            readout = READOUT_HOLD;
            last = target;
        } else {
            readout = Math.max(0.0F, readout - dt);
        }

        // At 60 fps dt is about 0.0167 s, and each frame closes about 23% of the gap. Over 0.1 s
        // it closes about 80%.
        shown += (target - shown) * (1.0F - (float) Math.exp(-dt * LEVEL_RATE));
        // Catch up instantly — the ghost must never sit below the level — and
        // recede slowly.
        if (shown >= ghost) {
            ghost = shown;
        } else {
            // At a rate of 2.6 the remaining gap halves about every 0.27 s.
            ghost += (shown - ghost) * (1.0F - (float) Math.exp(-dt * GHOST_RATE));
        }
    }

    /** Forget the animation entirely; the next frame starts a new one. */
    private void resetAnimation() {
        shown = -1.0F;
        last = 0.0F;
        readout = 0.0F;
        ghost = 0.0F;
        lastNanos = 0L;
    }

    /** "11 / 187", faded in and out with {@link #readout}, centered, just above the bar. */
    private void figures(Minecraft mc, GuiGraphics graphics, int screenWidth, float barTop) {
        // Full strength until the last half second of the hold, then fading out.
        float alpha = Math.min(1.0F, readout / 0.5F);
        // Below 2% alpha the text is skipped rather than drawn almost invisible.
        if (alpha <= 0.02F) {
            return;
        }
        String text = Math.round(ClientWeft.current()) + " / " + Math.round(ClientWeft.max());
        int width = mc.f_91062_.m_92895_(text);
        // Shrink the text only when it would not fit the screen.
        float scale = Math.min(1.0F, (float) Math.max(1, screenWidth - 8) / Math.max(1, width));
        float textLeft = (screenWidth - width * scale) / 2.0F;
        // One font line plus 3 pixels above the bar, scaled with the text, and never above the top
        // of the screen.
        float textTop = Math.max(0.0F, barTop - (mc.f_91062_.f_92718_ + 3) * scale);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(textLeft, textTop, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(mc.f_91062_, text, 0, 0, Bars.fade(COLOR_FILL, alpha), true);
        graphics.m_280168_().m_85849_();
    }
}
