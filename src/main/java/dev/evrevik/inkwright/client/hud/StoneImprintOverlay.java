package dev.evrevik.inkwright.client.hud;

import dev.evrevik.inkwright.client.screen.InscribeScreen;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.philosopher.PhilosophersStoneItem;
import dev.evrevik.inkwright.common.philosopher.StoneQuote;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The philosopher's stone in the hand: imprint beads above the weft-bar while
 * an owned stone is held, and, while the inscription surface is open with the
 * stone in the off hand, a plate quoting what the drawn figure would cost (as
 * asked of the server).
 */
public final class StoneImprintOverlay implements IGuiOverlay {

    public static final StoneImprintOverlay INSTANCE = new StoneImprintOverlay();

    private static final int LIT = 0xFFE8502E;
    private static final int LIT_EDGE = 0xFFF6C35A;
    private static final int DARK = 0xFF2C2224;
    private static final int DARK_EDGE = 0xFF6A5A4A;
    private static final int GOLD = 0xFFF2C25A;
    private static final int TEXT = 0xFFE8DCC8;
    private static final int DIM = 0xFF9A8C7C;
    private static final int RED = 0xFFE0453A;

    private StoneImprintOverlay() {
    }

    /** The latest quote answered by the server. */
    private static @Nullable StoneQuote.Answer answer;
    private static int lastSignature;
    private static long lastAsked;

    /** Stores a quote answered by the server. */
    public static void answered(StoneQuote.Answer quote) {
        // Kept until replaced, or until the tick handler clears it when the surface closes or the
        // off-hand stone is gone.
        answer = quote;
    }

    /** The stack in the hand if it is a stone the player owns, else null. */
    private static @Nullable ItemStack owned(LocalPlayer player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        return PhilosophersStoneItem.owns(held, player) ? held : null;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                       int screenWidth, int screenHeight) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) {
            return;
        }
        var off = owned(mc.f_91074_, InteractionHand.OFF_HAND);
        // The off hand is checked first, so a stone there wins. Only an off-hand stone shows the
        // "+N" coverage.
        var stone = off != null ? off : owned(mc.f_91074_, InteractionHand.MAIN_HAND);
        if (stone == null) {
            return;
        }
        int held = PhilosophersStoneItem.imprints(stone);
        // The beads sit just above the right end of the weft-bar, wherever
        // the bar is placed and however it is scaled.
        float hudScale = WeftBarStyle.hudScale(screenWidth);
        float barLeft = WeftBarStyle.hudLeft(screenWidth, hudScale);
        float barTop = WeftBarStyle.hudTop(screenHeight, hudScale);
        // The right end of the weft-bar in screen pixels, minus the 56 px of seven 8-px beads and
        // a 4 px margin.
        int plateX = Math.round(barLeft + WeftBarStyle.HUD.width * hudScale) - 56 - 4;
        int plateY = Math.round(barTop) - 8;
        // Right of the beads and the reprieve diamond.
        int stoneRight = plateX + 56 + 2 + 4 + 4;
        float gameNow = mc.f_91073_ == null ? 0F : mc.f_91073_.m_46467_() + partialTick;
        beads(graphics, plateX, plateY, held, 0, gameNow);
        Font font = mc.f_91062_;
        if (held == 0) {
            // A spent stone says so in the dim colour instead of a diamond.
            String song = Component.m_237115_("hud.inkwright.stone.cold").getString();
            graphics.m_280056_(font, song, plateX + 56 + 2, plateY - 1, DIM, true);
            return;
        }
        if (off != null) {
            // Held in the off hand: how much the stone covers.
            String sub = "+" + Math.round(held * 60F);
            graphics.m_280056_(font, sub, stoneRight, plateY - 1, GOLD, true);
        }
        // Red diamond while a reprieve is ready: at least two imprints and no
        // cooldown still running.
        long until = stone.m_41782_() ? stone.m_41783_().m_128454_("ReprieveUntil") : 0L;
        boolean answers = held >= 2 && (mc.f_91073_ == null || until <= mc.f_91073_.m_46467_());
        diamond(graphics, plateX + 56 + 2, plateY + 3, 3,
                answers ? RED : DARK, answers ? 0xFFFF9A80 : DARK_EDGE);
    }

    private static void beads(GuiGraphics graphics, int x, int y, int held, int spending,
                              float gameNow) {
        // Beads about to be spent blink between a dark and the lit colour.
        boolean pulseLit = (int) (gameNow / 6F) % 2 == 0;
        for (int i = 0; i < 7; i++) {
            boolean lit = i < held;
            // The last `spending` lit beads are the ones paying: held 5 with spending 2 marks
            // beads 3 and 4. Spending 0 marks none, so on the HUD no bead blinks.
            boolean paying = lit && i >= held - spending;
            int fill = !lit ? DARK
                    : paying ? (pulseLit ? 0xFF6A2018 : LIT) : LIT;
            int edge = !lit ? DARK_EDGE
                    : paying ? 0xFFFFFFFF : LIT_EDGE;
            // Bead centres are 8 px apart, starting 3 px in.
            diamond(graphics, x + i * 8 + 3, y + 3, 3, fill, edge);
        }
    }

    /** Diamond pixel-art: rhombus of radius r centered at (cx, cy). */
    private static void diamond(GuiGraphics graphics, int cx, int cy, int r,
                                int fill, int edge) {
        // With r = 3 the outline rhombus has half-width 4 (9 px across), and the fill drawn over
        // it has half-width 2 (5 px across).
        for (int dy = -r - 1; dy <= r + 1; dy++) {
            int half = (r + 1) - Math.abs(dy);
            int rowY = cy + dy;
            // Outline (one pixel beyond the inner fill)
            graphics.m_280509_(cx - half, rowY, cx + half + 1, rowY + 1, edge);
        }
        for (int dy = -r + 1; dy <= r - 1; dy++) {
            int half = (r - 1) - Math.abs(dy);
            int rowY = cy + dy;
            graphics.m_280509_(cx - half, rowY, cx + half + 1, rowY + 1, fill);
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
    public static final class OnSurface {
        private OnSurface() {
        }

        // While the inscription surface is open with an owned stone in the
        // off hand, ask for a quote when the figure changes (at most every 6
        // ticks) and at least every 40 ticks; otherwise forget the last answer.
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Acts once per tick, in the end phase.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            var mc = Minecraft.m_91087_();
            if (!(mc.f_91080_ instanceof InscribeScreen surface)
                    || mc.f_91074_ == null
                    || owned(mc.f_91074_, InteractionHand.OFF_HAND) == null) {
                // Zeroing lastSignature as well makes any nonzero signature count as a change on
                // the next opening.
                answer = null;
                lastSignature = 0;
                return;
            }
            List<Stroke> figure = surface.figureSoFar();
            List<List<Stroke>> marks = surface.marksSoFar(true);
            List<List<Stroke>> provisos = surface.marksSoFar(false);
            // A cheap signature of the figure and the mark counts, to notice changes.
            int signature = 1 + figure.size() * 31 + marks.size() * 7 + provisos.size();
            for (Stroke stroke : figure) {
                signature = signature * 17 + stroke.size() + Float.floatToIntBits(stroke.x(0));
            }
            // lastAsked is only ever set from this same counter, so both spacings are counted in
            // it.
            long gameNow = mc.f_91074_.f_19797_;
            // If a quote was asked at tick 100, a change at 103 waits until 106, and an unchanged
            // figure is asked again at 140.
            if ((signature != lastSignature && gameNow - lastAsked >= 6)
                    || gameNow - lastAsked >= 40 || gameNow < lastAsked) {
                lastSignature = signature;
                lastAsked = gameNow;
                // A copy of the figure is sent, so later strokes on the surface can't alter the
                // request.
                StoneQuote.ask(List.copyOf(figure), marks, provisos);
            }
        }

        // Draws the stone's plate over the inscription surface.
        @SubscribeEvent
        public static void drawn(ScreenEvent.Render.Post event) {
            var mc = Minecraft.m_91087_();
            // This runs after the screen has drawn itself, so the plate lies on top.
            if (!(event.getScreen() instanceof InscribeScreen) || mc.f_91074_ == null) {
                return;
            }
            var stone = owned(mc.f_91074_, InteractionHand.OFF_HAND);
            if (stone == null) {
                return;
            }
            plate(event.getGuiGraphics(), mc, event.getScreen().f_96543_, stone);
        }
    }

    /** The plate at the top of the inscription surface while an owned stone is in the off hand. */
    private static void plate(GuiGraphics graphics, Minecraft mc, int screenWidth,
                              net.minecraft.world.item.ItemStack stone) {
        Font font = mc.f_91062_;
        StoneQuote.Answer quote = answer;
        // The quote's held count is used once the server has answered with a status other than
        // NONE; otherwise the count comes from the stack.
        int held = quote != null && quote.status() != StoneQuote.Status.NONE
                ? quote.held() : PhilosophersStoneItem.imprints(stone);
        // No imprints: cold. A priced quote: the price and what the stone
        // would spend. Otherwise: what the stone holds and why there's no price.
        int spending;
        Component line1;
        Component line2;
        if (held == 0) {
            line1 = Component.m_237115_("screen.inkwright.stone.cold");
            line2 = Component.m_237119_();
            spending = 0;
        } else if (quote == null || quote.status() == StoneQuote.Status.NONE
                || quote.status() == StoneQuote.Status.BLANK) {
            line1 = Component.m_237110_("screen.inkwright.stone.holds",
                    held, Math.round(held * 60F));
            line2 = Component.m_237115_("screen.inkwright.stone.blank");
            spending = 0;
        } else if (quote.status() == StoneQuote.Status.SILENT) {
            line1 = Component.m_237115_("screen.inkwright.stone.silent");
            line2 = Component.m_237119_();
            spending = 0;
        } else if (quote.status() == StoneQuote.Status.UNREAD) {
            line1 = Component.m_237110_("screen.inkwright.stone.holds",
                    held, Math.round(held * 60F));
            line2 = Component.m_237115_("screen.inkwright.stone.unread");
            spending = 0;
        } else {
            line1 = Component.m_237110_("screen.inkwright.stone.price",
                    Component.m_237115_(quote.spellKey()),
                    Math.round(quote.cost()), Math.round(quote.pool()));
            // A refusal overrides paid, so no bead blinks and the second line turns red.
            spending = quote.paid();
            if (quote.refused()) {
                // Refused: nothing is spent.
                line2 = Component.m_237110_(
                        "screen.inkwright.stone.refused", Math.round(quote.ground()));
                spending = 0;
            } else if (quote.ceremony() && quote.paid() > 0) {
                line2 = Component.m_237110_("screen.inkwright.stone.ceremony", quote.paid());
            } else if (quote.paid() == 0) {
                line2 = Component.m_237115_("screen.inkwright.stone.unneeded");
            } else if (quote.ground() > 0.05F) {
                line2 = Component.m_237110_("screen.inkwright.stone.spends.ground",
                        quote.paid(), Math.round(quote.ground()));
            } else {
                line2 = Component.m_237110_("screen.inkwright.stone.spends", quote.paid());
            }
        }
        // The width is the wider line plus 16 px of padding, and at least 72. Lines of 100 and 80
        // px give 116, placed at x 102 on a 320-wide screen.
        int width = Math.max(font.m_92852_(line1), font.m_92852_(line2)) + 16;
        width = Math.max(width, 72);
        int x = (screenWidth - width) / 2;
        int y = 4;
        // One-line plates are 30 px tall and skip drawing line2; two-line plates are 40 px tall.
        int height = line2.getString().isEmpty() ? 30 : 40;
        graphics.m_280509_(x, y, x + width, y + height, 0xD0140C0C);
        graphics.m_280509_(x, y, x + width, y + 1, 0xFF8A5A2A);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, 0xFF8A5A2A);
        float gameNow = mc.f_91073_ == null ? 0f : mc.f_91073_.m_46467_() + mc.m_91296_();
        // The 56 px row of beads is centred on the screen.
        beads(graphics, (screenWidth - 56) / 2, y + 5, held, spending, gameNow);
        graphics.m_280653_(font, line1, screenWidth / 2, y + 16, TEXT);
        if (height > 30) {
            // Red for a refusal, gold when beads are spent, dim otherwise.
            graphics.m_280653_(font, line2, screenWidth / 2, y + 27,
                    quote != null && quote.refused() ? RED
                            : spending > 0 ? GOLD : DIM);
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void overlays(RegisterGuiOverlaysEvent event) {
            // Registered above the hotbar under the id "philosophers_stone", on the mod bus rather
            // than the game bus that OnSurface listens on.
            event.registerAbove(VanillaGuiOverlay.HOTBAR.id(),
                    "philosophers_stone", StoneImprintOverlay.INSTANCE);
        }
    }
}
