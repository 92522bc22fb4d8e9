// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.AbstractContainerEventHandler: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.components.events;

import javax.annotation.Nullable;

/**
 * Focus is tracked only through the focused child. The container's own setFocused(boolean) is
 * ignored.
 */
public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    @Nullable
    private GuiEventListener focused;
    private boolean dragging;

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Nullable
    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return focused != null;
    }
}
