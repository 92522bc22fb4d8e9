// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen: only what Inkwright uses; not the real class. Holds its widgets and passes input to them; drawing does nothing.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * init stores the game, its font and the screen size, clears all widget lists and focus, then
 * calls m_7856_ to rebuild. Resize just runs init again. Rendering only walks the renderables, so
 * backgrounds draw nothing. Escape closes the screen through m_7379_ when shouldCloseOnEsc allows
 * it.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        setFocused(null);
        m_7856_();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    protected void m_7856_() {
    }

    protected void m_232761_() {
        m_169413_();
        setFocused(null);
        m_7856_();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T widget) {
        children.add(widget);
        narratables.add(widget);
        return widget;
    }

    protected void m_169413_() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected void m_264313_(GuiEventListener listener) {
        setFocused(listener);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Empty in this stub, so no background is ever drawn.
     */
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && shouldCloseOnEsc()) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    public void m_7861_() {
    }

    public void m_86600_() {
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_7400_(List<Path> paths) {
    }

    public static boolean m_96638_() {
        return Minecraft.m_91087_().isKeyHeld(340) || Minecraft.m_91087_().isKeyHeld(344);
    }
}
