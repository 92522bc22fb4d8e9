package dev.evrevik.inkwright.client.hud;

import dev.evrevik.inkwright.client.ClientInitiation;
import dev.evrevik.inkwright.client.ClientStrain;
import dev.evrevik.inkwright.client.ClientWeft;
import dev.evrevik.inkwright.client.render.Flashing;
import dev.evrevik.inkwright.common.philosopher.PhilosophersStoneItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * The weft drawn as the {@link WeftBarStyle} gauge, for use inside a panel: level,
 * breaks, glints and a price preview. With reduced flashing
 * ({@link Flashing#reduced()}) the price wash does not pulse.
 */
public final class WeftGhost {
    private WeftGhost() {
    }

    /** The gauge's height at this width: its full height, scaled down when the width is narrower than the gauge. */
    public static int height(int width) {
        // A 106-pixel row scales by 0.5 and gives 16. The result is never less than 1.
        return Math.max(1, Math.round(WeftBarStyle.GAUGE.height * scale(width)));
    }

    private static float scale(int width) {
        // Rows wider than the gauge do not enlarge it. A width of 0 or less still gives a positive
        // scale.
        return Math.min(1.0F, (float) Math.max(1, width) / WeftBarStyle.GAUGE.width);
    }

    /**
     * Draw the gauge centered in a row of the given width at (left, top), screen
     * coordinates. {@code price} is the cost being previewed in weft. Returns the
     * height drawn.
     */
    public static int draw(GuiGraphics graphics, int left, int top, int width, float price) {
        Minecraft client = Minecraft.m_91087_();
        float s = scale(width);
        // Floored at 1 so the fractions below never divide by zero.
        float max = Math.max(1.0F, ClientWeft.max());
        float shown = Mth.m_14036_(ClientWeft.fraction(), 0.0F, 1.0F);
        // The same clock the HUD bar animates by.
        float phase = client.f_91073_ == null ? 0.0F
                : ((client.f_91073_.m_46467_() % 3800L) + client.m_91296_()) / 20.0F;

        graphics.m_280168_().m_85836_();
        // Centers the scaled gauge. In rows narrower than the gauge, the scaled width equals the
        // row, so the offset is 0.
        graphics.m_280168_().m_252880_(left + (width - WeftBarStyle.GAUGE.width * s) / 2f, top, 0.0F);
        graphics.m_280168_().m_85841_(s, s, 1.0F);
        // The ghost equals the level, so no spent band appears and nothing eases between frames. A
        // price of 45 on a max of 187 fills about 0.24 of the track.
        WeftBarStyle.draw(graphics, WeftBarStyle.GAUGE, 0, 0, shown, shown,
                Mth.m_14036_(ClientStrain.value(), 0.0F, 1.0F),
                Mth.m_14045_(ClientStrain.rung(), 0, 5), ClientInitiation.isInitiated(), phase,
                Math.max(0.0F, price) / max,
                // What the stone in the offhand covers, as a fraction.
                covers(client) / max, Flashing.reduced());
        graphics.m_280168_().m_85849_();
        return height(width);
    }

    /**
     * The weft the offhand philosopher's stone covers: 60 per imprint, and only
     * when the stone belongs to the player.
     */
    public static float covers(Minecraft client) {
        if (client.f_91074_ == null) {
            return 0.0F;
        }
        ItemStack off = client.f_91074_.m_21120_(InteractionHand.OFF_HAND);
        // A stone the player does not own covers nothing.
        if (!PhilosophersStoneItem.owns(off, client.f_91074_)) {
            return 0.0F;
        }
        // Three imprints cover 180 weft.
        return PhilosophersStoneItem.imprints(off) * 60.0F;
    }
}
