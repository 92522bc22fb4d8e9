/*
 * Hides the HUD and draws the cutscene layer while ClientCutscene reports a scene as active. The
 * overlay pre-event cancels each HUD overlay other than chat and subtitles. Once per frame, the
 * post-GUI event reads the scene and its clock. It asks CutscenePath for the bar, fade, caption
 * and hint strengths at that time, and turns each strength into an alpha byte. Title captions go
 * through title, which lays out letter-spaced text with spaced and drawSpaced. Other captions are
 * drawn centred in the bottom bar.
 */
package dev.evrevik.inkwright.client.cutscene;

import dev.evrevik.inkwright.common.cutscene.CutscenePath;
import dev.evrevik.inkwright.common.cutscene.Scene;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The cutscene's face over the game. While a scene runs, every HUD overlay except chat and
 * subtitles is hidden, and the letterbox bars, the fade, the captions and the skip hint are drawn.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class CutsceneOverlay {
    /**
     * Each overlay's id is compared against these two ids, so chat and subtitles get through.
     */
    private static final ResourceLocation CHAT = VanillaGuiOverlay.CHAT_PANEL.id();
    private static final ResourceLocation SUBTITLES = VanillaGuiOverlay.SUBTITLES.id();

    private static final int CAPTION_RGB = 0xF0E6D2;
    private static final int HINT_RGB = 0xA8A39A;
    private static final int TITLE_RGB = 0xF4C77A;
    private static final int RULE_RGB = 0xD8743A;
    /**
     * Extra gap between letters, in unscaled font pixels. spaced and drawSpaced must get the same
     * value, or the measured width and the drawn width disagree.
     */
    private static final float TITLE_SPACING = 2.0F;
    private static final float SUB_SPACING = 1.0F;

    private CutsceneOverlay() {}

    @SubscribeEvent
    public static void onCutsceneOverlay(RenderGuiOverlayEvent.Pre event) {
        if (!ClientCutscene.active()) return;
        // Chat and subtitles stay; everything else is swept.
        ResourceLocation id = event.getOverlay().id();
        if (CHAT.equals(id) || SUBTITLES.equals(id)) return;
        // The check runs on every frame, so the HUD overlays come back on the first frame after
        // the scene stops being active.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onCutsceneGui(RenderGuiEvent.Post event) {
        if (!ClientCutscene.active()) return;
        Scene scene = ClientCutscene.scene();
        double t = ClientCutscene.clock();
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        int width = event.getWindow().m_85445_();
        int height = event.getWindow().m_85446_();

        // letterbox bars, top and bottom.
        int bar = (int) Math.round(0.128 * height * CutscenePath.bars(scene, t));
        if (bar > 0) {
            graphics.m_280509_(0, 0, width, bar, 0xFF000000);
            graphics.m_280509_(0, height - bar, width, height, 0xFF000000);
        }

        // fade to black over the whole screen.
        int black = alpha(CutscenePath.fade(scene, t));
        // Shifting the alpha into the top byte with zero colour bits gives translucent black. For
        // example, a fade of 0.5 gives alpha 128 and colour 0x80000000.
        if (black > 0) graphics.m_280509_(0, 0, width, height, black << 24);

        // Centres the caption line in the bottom bar, with 12 as a floor so captions keep a place
        // when the bars are closed. Height 720 and bar 92 give 720 - 46 - 4 = 670.
        int captionY = height - Math.max(bar, 12) / 2 - 4;
        for (Scene.Caption caption : scene.captions()) {
            float share = CutscenePath.caption(caption, t);
            int a = alpha(share);
            // An alpha below 5, meaning a share under about 0.018, is skipped, so nearly invisible
            // captions are not drawn.
            if (a < 5) continue;
            if (caption.style() == Scene.Style.TITLE) title(graphics, font, caption, share, width, height);
            else graphics.m_280653_(font, Component.m_237115_(caption.key()), width / 2,
                    captionY, (a << 24) | CAPTION_RGB);
        }

        int hint = alpha(CutscenePath.hint(scene, t));
        if (hint >= 5) {
            Component label = Component.m_237115_("cutscene.inkwright.skip");
            int labelWidth = font.m_92852_(label);
            int x = width - labelWidth - 6;
            // Mirrors the caption placement, so the hint sits centred in the top bar.
            int y = Math.max(bar, 12) / 2 - 4;
            graphics.m_280614_(font, label, x, y, (hint << 24) | HINT_RGB, false);
            // an underline fills while skip is held.
            float held = ClientCutscene.skipShare();
            // The underline is one pixel high, 10 pixels below the label's y, and labelWidth times
            // the held share long. A 60-pixel label held halfway gets a 30-pixel line.
            if (held > 0f) graphics.m_280509_(x, y + 10, x + Math.round(labelWidth * held), y + 11,
                    (hint << 24) | CAPTION_RGB);
        }
    }

    private static void title(GuiGraphics graphics, Font font, Scene.Caption caption, float share,
                              int width, int height) {
        int a = alpha(share);
        String big = Component.m_237115_(caption.key()).getString();
        // The title scale follows the screen width, clamped between 2 and 4. Width 480 gives 3.2,
        // and width 900 is clamped from 6 down to 4.
        float scale = Math.max(2f, Math.min(4f, width / 150f));
        float centreY = height * 0.4f + (1f - share) * 4f; // settles upward as it fades in.
        float bigWidth = spaced(font, big, TITLE_SPACING) * scale;
        // The translate and scale sit between m_85836_ and m_85849_, which are paired here and in
        // drawSpaced, so the transform does not leak into the rule and subtitle drawn after.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(width / 2f - bigWidth / 2f, centreY - font.f_92710_ * scale / 2f, 0f);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        drawSpaced(graphics, font, big, TITLE_SPACING, (a << 24) | TITLE_RGB);
        graphics.m_280168_().m_85849_();

        // a thin rule under the title, then the subtitle below it.
        int ruleY = Math.round(centreY + font.f_92710_ * scale / 2f + scale * 2f);
        // The rule widens with the fade, up to 42% of the title width on each side of centre, so
        // 84% in total at full share.
        int half = Math.round(bigWidth * 0.42f * share);
        if (half > 0) graphics.m_280509_(width / 2 - half, ruleY, width / 2 + half, ruleY + 1, (a << 24) | RULE_RGB);
        if (caption.sub() != null) {
            String small = Component.m_237115_(caption.sub()).getString();
            // The subtitle scale is 0.42 of the title's but never below 1. A title scale of 2
            // gives 1, and 4 gives 1.68.
            float smallScale = Math.max(1f, scale * 0.42f);
            float smallWidth = spaced(font, small, SUB_SPACING) * smallScale;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(width / 2f - smallWidth / 2f, ruleY + 4f * smallScale, 0f);
            graphics.m_280168_().m_85841_(smallScale, smallScale, 1f);
            drawSpaced(graphics, font, small, SUB_SPACING, (a << 24) | CAPTION_RGB);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Sums each character's width measured alone, plus one spacing per gap between characters. Two
     * letters give their two widths plus one spacing, and an empty string gives 0.
     */
    private static float spaced(Font font, String text, float spacing) {
        float w = 0f;
        for (int i = 0; i < text.length(); i++) w += font.m_92895_(String.valueOf(text.charAt(i)));
        return w + spacing * Math.max(0, text.length() - 1);
    }

    /**
     * Draws one character at a time at its own translated x. It advances by the same
     * single-character width plus spacing that spaced adds, so the centring computed from spaced
     * matches what is drawn.
     */
    private static void drawSpaced(GuiGraphics graphics, Font font, String text, float spacing, int argb) {
        float x = 0f;
        for (int i = 0; i < text.length(); i++) {
            String letter = String.valueOf(text.charAt(i));
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x, 0f, 0f);
            graphics.m_280056_(font, letter, 0, 0, argb, true);
            graphics.m_280168_().m_85849_();
            x += font.m_92895_(letter) + spacing;
        }
    }

    /**
     * Clamps a share to 0..1 and scales it to a byte: 1.4 gives 255, -0.2 gives 0, and 0.5 gives
     * 128.
     */
    private static int alpha(float share) {
        return Math.round(Math.max(0f, Math.min(1f, share)) * 255f);
    }
}
