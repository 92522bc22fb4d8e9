/*
 * Draws a compact aura strip above the weft-bar, but only for an initiated player. It shows a
 * strength bar while coated or riding an aura blade, with a coat line or flight readout just above
 * it. Status chips and the next-rung line stack upward from there, and key hints appear early in a
 * flight. render computes one baseline y and a moving text cursor. The helpers draw at positions
 * derived from that y, and the cursor only moves upward as each line is placed.
 */
package dev.evrevik.inkwright.client.hud;

import dev.evrevik.inkwright.client.ClientAura;
import dev.evrevik.inkwright.client.ClientInitiation;
import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.client.InkwrightKeys;
import dev.evrevik.inkwright.client.SoaringExperience;
import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.entity.AuraBladeEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Aura's own strip above the weft-bar: a thin strength bar shown while coated
 * or riding a blade, status lines stacked above it, the next rung to open,
 * and flight readouts and key hints while soaring. Shown only once the
 * player is initiated.
 */
public final class AuraOverlay implements IGuiOverlay {

    /**
     * The constructor is private, so this shared instance is the one registered and drawn.
     */
    public static final AuraOverlay INSTANCE = new AuraOverlay();

    private static final int WIDTH = 48;
    private static final int HEIGHT = 3;
    private static final int LIFT = 14;
    private static final int COLOUR = 0xFF9EDBFF;
    private static final int DIM = 0xFF8FA9B3;
    /** Scale of the small status text. */
    private static final float SMALL = 0.75F;
    private static final int SMALL_LINE = 8;

    private AuraOverlay() {
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                       int screenWidth, int screenHeight) {
        var mc = Minecraft.m_91087_();
        // Nothing is drawn without a local player, when the checked option flag is set, or before
        // initiation.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !ClientInitiation.isInitiated()) {
            return;
        }
        Font font = mc.f_91062_;
        int centre = screenWidth / 2;
        int left = centre - WIDTH / 2;
        // The baseline is measured up from the screen bottom past the hotbar area, the weft-bar
        // and a LIFT gap. For a 240-high screen and a weft-bar height h, y = 240 - 24 - 33 - h -
        // 14 - 3 = 166 - h.
        int y = screenHeight - 24 - 33 - WeftBarStyle.HUD.height - LIFT - HEIGHT;

        // steed is null unless the player's vehicle is an AuraBladeEntity, so the flight branches
        // below only run while mounted on a blade.
        AuraBladeEntity steed = mc.f_91074_.m_20202_() instanceof AuraBladeEntity s ? s : null;
        boolean coated = ClientAura.isCoated();

        // Above the bar: the flight readout while riding a blade, otherwise
        // the coat's strength and seconds left while coated.
        int text = y - 13;
        if (steed != null) {
            flight(graphics, font, steed, partialTick, centre, y);
        } else if (coated) {
            graphics.m_280653_(font, Component.m_237110_(
                    "hud.inkwright.aura.coat",
                    Math.round(ClientAura.selfStrength() * 100), ClientAura.coatSecondsLeft()), centre, text, COLOUR);
        }
        // With the bar shown, the cursor moves from y - 13 to y - 23 so status lines clear the
        // coat or flight line. Without the bar, status lines start at the bar's own y.
        if (coated || steed != null) {
            bar(graphics, mc, left, y);
            text -= 10;
        } else {
            text = y;
        }
        // Status lines stack upward from above the bar, or from the bar's
        // place when it isn't shown.
        for (Component status : statusLines(mc)) {
            small(graphics, font, status, centre, text, COLOUR);
            text -= SMALL_LINE;
        }
        // A null rung means none remain, which shows the all-open line. Otherwise the gate is
        // shown as a percentage, so 0.4 reads as 40, next to rounded current and required
        // practice.
        AuraSelf.Rung next = ClientAura.nextRung();
        Component line = next == null
                ? Component.m_237115_("hud.inkwright.aura.all_open")
                : Component.m_237110_("hud.inkwright.aura.next",
                        Component.m_237115_("aura.inkwright.rung." + next.key()),
                        Math.round(next.gate() * 100), Math.round(ClientAura.practice()),
                        Math.round(next.practice()));
        small(graphics, font, line, centre, text, DIM);

        // Key hints for the first moments of a flight.
        if (steed != null && SoaringExperience.mountedTicks() < 100 && !steed.m_20164_()) {
            var options = mc.f_91066_;
            Component flight = Component.m_237110_("hud.inkwright.aura.flight",
                    options.f_92085_.m_90863_(), options.f_92087_.m_90863_(),
                    options.f_92086_.m_90863_(), options.f_92088_.m_90863_(),
                    InkwrightKeys.AURA.m_90863_());
            graphics.m_280653_(font, flight, centre, text - 12, 0xFFB9D6DB);
        }
    }

    /** Status chips (burst, blade, shell) joined on one line, then the held
     * charge and any limb aura countdown. */
    private static List<Component> statusLines(Minecraft mc) {
        List<Component> lines = new ArrayList<>();
        List<Component> parts = new ArrayList<>();
        // The cooldown is in ticks and is shown in seconds with one decimal, so 30 ticks reads
        // "1.5".
        int swing = ClientAura.burstCooldown();
        if (swing > 0) {
            parts.add(Component.m_237110_("hud.inkwright.aura.burst.settling",
                    String.format(Locale.ROOT, "%.1f", swing / 20F)));
        } else if (ClientAura.isCoated()) {
            parts.add(Component.m_237110_("hud.inkwright.aura.burst.ready",
                    mc.f_91066_.f_92090_.m_90863_(),
                    InkwrightKeys.AURA.m_90863_()));
        }
        // Only one blade chip is shown, in priority order thrown, then drawn, then sheathed.
        // Sheathed needs a coat and control of at least 0.55.
        if (ClientAura.spearOut()) {
            parts.add(Component.m_237115_("hud.inkwright.aura.blade.thrown"));
        } else if (ClientAura.bladeDrawn()) {
            parts.add(Component.m_237115_("hud.inkwright.aura.blade.drawn"));
        } else if (ClientAura.isCoated() && ClientAura.control() >= 0.55F) {
            parts.add(Component.m_237115_("hud.inkwright.aura.blade.sheathed"));
        }
        int stage = ClientAura.armourStage();
        // Stage 1 is whole, 2 is cracked, and any higher stage is failing.
        if (stage > 0) {
            parts.add(Component.m_237115_("hud.inkwright.aura.shell."
                    + (stage == 1 ? "whole" : stage == 2 ? "cracked" : "failing")));
        }
        if (!parts.isEmpty()) {
            lines.add(join(parts));
        }
        if (mc.f_91074_ != null) {
            int charge = Aura.charge(mc.f_91074_.m_21205_());
            if (charge > 0) {
                lines.add(Component.m_237110_("hud.inkwright.aura.held", charge));
            }
            if (mc.f_91073_ != null) {
                long now = mc.f_91073_.m_46467_();
                // The remaining ticks are divided by 20 with integer division, so 45 ticks shows
                // 2. A deadline already passed is clamped to 0.
                if (ClientLimbs.auraNow(mc.f_91074_.m_20148_(), now) != 0) {
                    long left = ClientLimbs.auraUntil(mc.f_91074_.m_20148_()) - now;
                    lines.add(Component.m_237110_("hud.inkwright.aura.limb", Math.max(0L, left / 20L)));
                }
            }
        }
        return lines;
    }

    /** Joins the chips on one line, three spaces apart. */
    private static Component join(List<Component> parts) {
        MutableComponent line = Component.m_237119_();
        for (int i = 0; i < parts.size(); i++) {
            // The separator goes only between chips, never before the first one.
            if (i > 0) {
                line.m_7220_(Component.m_237113_("   "));
            }
            line.m_7220_(parts.get(i));
        }
        return line;
    }

    /** The self-strength bar; it flashes while the coat has five seconds or
     * less left. */
    private static void bar(GuiGraphics graphics, Minecraft mc, int left, int y) {
        float fraction = ClientAura.selfStrength();
        graphics.m_280509_(left - 1, y - 1, left + WIDTH + 1, y + HEIGHT + 1, 0x66000000);
        // The fill width scales with strength, so 0.5 fills 24 of the 48 pixels. The background
        // rectangle extends one pixel past each side.
        graphics.m_280509_(left, y, left + Math.round(WIDTH * fraction), y + HEIGHT, COLOUR);
        if (ClientAura.isCoated() && ClientAura.coatSecondsLeft() <= 5 && mc.f_91073_ != null
                && (mc.f_91073_.m_46467_() / 4) % 2 == 0) {
            // The overlay covers the full width at 30% alpha, so the whole bar brightens even
            // where it is unfilled.
            graphics.m_280509_(left, y, left + WIDTH, y + HEIGHT, Bars.fade(COLOUR, 0.3F));
        }
    }

    /** The flight readout: a landing notice or speed and attitude, with a
     * bank needle under the bar. */
    private static void flight(GuiGraphics graphics, Font font, AuraBladeEntity blade,
                               float partialTick, int centre, int bracketY) {
        Component telemetry;
        if (blade.m_20164_()) {
            telemetry = Component.m_237115_("hud.inkwright.aura.landing");
        } else {
            // The speed is multiplied by 20, turning a per-tick value into per-second (20 ticks
            // per second).
            int kph = Math.round(blade.flightSpeed(partialTick) * 20F);
            // Pitch is negated so looking up gives a positive climb. Values from -4 to 4 read as
            // level, while a pitch of -10 gives "climb 10".
            int climb = Math.round(-blade.m_146909_());
            Component slope = climb > 4
                    ? Component.m_237110_("hud.inkwright.aura.climb", climb)
                    : climb < -4
                    ? Component.m_237110_("hud.inkwright.aura.dive", -climb)
                    : Component.m_237115_("hud.inkwright.aura.level");
            telemetry = Component.m_237110_("hud.inkwright.aura.soaring", kph, slope);
        }
        graphics.m_280653_(font, telemetry, centre, bracketY - 13, COLOUR);
        // The needle moves 0.8 pixels per unit of bank from the centre, so a bank of 10 puts it 8
        // pixels right. The track is drawn first so the needle sits on top.
        int bank = centre + Math.round(blade.bank(partialTick) * 0.8F);
        graphics.m_280509_(centre - 22, bracketY + 5, centre + 23, bracketY + 6, 0x886F8990);
        graphics.m_280509_(bank - 1, bracketY + 3, bank + 2, bracketY + 8, COLOUR);
    }

    /** One small line, centred at the same point the full line would have used. */
    private static void small(GuiGraphics graphics, Font font, Component line, int centre, int y, int colour) {
        // The pose is pushed, moved to the centre point and scaled by 0.75, and the text is drawn
        // centred at the origin. The pop restores the pose so later drawing is not scaled.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centre, y, 0);
        graphics.m_280168_().m_85841_(SMALL, SMALL, 1F);
        graphics.m_280653_(font, line, 0, 0, colour);
        graphics.m_280168_().m_85849_();
    }
}
