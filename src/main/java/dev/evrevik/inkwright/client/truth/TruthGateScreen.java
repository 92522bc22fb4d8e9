/*
 * A screen where the local player types an answer to the current visit's riddle and sends it to
 * the server. m_7856_ computes the layout from the screen size. Each tick closes the screen once
 * TruthPresentation stops reporting this visit or reports it solved. After each send, a 20-tick
 * wait keeps submit disabled. Replies arrive through TruthPresentation.showGateFeedback, which
 * calls showFeedback, and any edit to the answer clears the shown message.
 */
package dev.evrevik.inkwright.client.truth;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.TruthGateAnswerPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class TruthGateScreen extends Screen {
    /**
     * Compared against TruthPresentation on every tick, submit and feedback call, so a screen left
     * open from an older visit closes itself.
     */
    private final UUID visit;
    /**
     * Suffix appended to "screen.inkwright.truth_gate.riddle." when the prompt is rendered.
     */
    private final String riddle;
    private EditBox answer;
    private Button submit;
    /**
     * Set to 20 on each send and decremented once per tick. Any positive value blocks submission.
     */
    private int waitTicks;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    @Nullable private Component feedback;

    public TruthGateScreen(final UUID visit, final String riddleKey) {
        super(Component.m_237115_("screen.inkwright.truth_gate.title"));
        this.visit = visit;
        riddle = riddleKey;
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 420 by 236, and otherwise keeps margins of 12 and 10. When
        // f_96543_ is 300, the panel is 276 wide at x 12.
        panelWidth = Math.min(420, f_96543_ - 24);
        panelHeight = Math.min(236, f_96544_ - 20);
        panelX = (f_96543_ - panelWidth) / 2;
        panelY = (f_96544_ - panelHeight) / 2;
        // The input sits 82 above the panel bottom and the buttons 45 above it. The feedback line
        // is drawn 56 above, between them.
        final int inputY = panelY + panelHeight - 82;
        answer = new EditBox(f_96547_, panelX + 24, inputY, panelWidth - 48, 22,
                Component.m_237115_("screen.inkwright.truth_gate.answer"));
        answer.m_94199_(64);
        answer.m_257771_(Component.m_237115_("screen.inkwright.truth_gate.answer"));
        // This callback clears the wrong-answer message whenever it fires, so a stale message
        // disappears once the player edits the answer.
        answer.m_94151_(value -> feedback = null);
        m_142416_(answer);
        // Both buttons share the panel width minus 56: margins of 24 on each side and a gap of 8.
        // At width 420 each button is 182 wide.
        final int buttonWidth = (panelWidth - 56) / 2;
        submit = m_142416_(Button.m_253074_(Component.m_237115_("screen.inkwright.truth_gate.submit"),
                        btn -> submitAnswer())
                .m_252987_(panelX + 24, panelY + panelHeight - 45, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.inkwright.truth_gate.back"), btn -> m_7379_())
                .m_252987_(panelX + 32 + buttonWidth, panelY + panelHeight - 45, buttonWidth, 20).m_253136_());
        m_264313_(answer);
    }

    @Override
    public void m_86600_() {
        if (!TruthPresentation.isVisit(visit) || TruthPresentation.solved()) {
            m_7379_();
            return;
        }
        answer.m_94120_();
        if (waitTicks > 0) waitTicks--;
        // Recomputed every tick, so the button re-enables on its own 20 ticks after a send if the
        // answer is not blank.
        submit.f_93623_ = waitTicks == 0 && !answer.m_94155_().isBlank();
    }

    private void submitAnswer() {
        // Repeats the button's conditions so that the Enter keys cannot bypass the wait. The
        // answer is trimmed before it is sent.
        if (waitTicks > 0 || !TruthPresentation.isVisit(visit) || answer.m_94155_().isBlank()) return;
        InkwrightNetwork.sendToServer(new TruthGateAnswerPacket(visit, answer.m_94155_().trim()));
        waitTicks = 20;
        submit.f_93623_ = false;
    }

    public void showFeedback(final UUID taking, final String result) {
        // Ignores replies for other visits and any result other than "wrong".
        if (!visit.equals(taking) || !"wrong".equals(result)) return;
        feedback = Component.m_237115_("message.inkwright.truth_gate.wrong");
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_7933_(final int key, final int scanCode, final int modifiers) {
        // Both Enter keys are consumed even when submitAnswer declines to send.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            submitAnswer();
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        graphics.m_280509_(panelX - 2, panelY - 2, panelX + panelWidth + 2, panelY + panelHeight + 2, 0xF01B242B);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF0E4E0D7);
        graphics.m_280509_(panelX + 2, panelY + 2, panelX + panelWidth - 2, panelY + 3, 0xFFF9F6EB);
        graphics.m_280509_(panelX + 12, panelY + 12, panelX + panelWidth - 12,
                panelY + panelHeight - 12, 0xFFEDE9DF);
        final int middle = f_96543_ / 2;
        graphics.m_280653_(f_96547_, f_96539_, middle, panelY + 24, 0xFF252A30);
        graphics.m_280509_(panelX + 28, panelY + 43, panelX + panelWidth - 28, panelY + 44, 0xFFACA79D);
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.inkwright.truth_gate.hint"), middle,
                panelY + 57, 0xFF606368);
        final Component prompt = Component.m_237115_("screen.inkwright.truth_gate.riddle." + riddle);
        final FormattedCharSequence[] lines = f_96547_.m_92923_(prompt, panelWidth - 64).toArray(FormattedCharSequence[]::new);
        int y = panelY + 81;
        for (final FormattedCharSequence line : lines) {
            // Each wrapped riddle line is centred on the screen's horizontal middle.
            graphics.m_280649_(f_96547_, line, middle - f_96547_.m_92724_(line) / 2, y, 0xFF333942, false);
            // Font line height plus spacing.
            y += 9 + 3;
        }
        // Widgets are drawn after the panel so that they appear on top of it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (feedback != null) {
            // Only the first wrapped line of the feedback is shown.
            final List<FormattedCharSequence> feedbackLines = f_96547_.m_92923_(feedback, panelWidth - 48);
            if (!feedbackLines.isEmpty()) {
                final FormattedCharSequence line = feedbackLines.get(0);
                graphics.m_280649_(f_96547_, line, middle - f_96547_.m_92724_(line) / 2, panelY + panelHeight - 56,
                        0xFF744B48, false);
            }
        }
    }
}
