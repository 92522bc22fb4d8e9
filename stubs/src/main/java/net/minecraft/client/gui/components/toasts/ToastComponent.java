// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.toasts.ToastComponent: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
    public void m_94919_() {
    }
}
