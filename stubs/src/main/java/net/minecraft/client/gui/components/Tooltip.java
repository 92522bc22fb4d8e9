// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Tooltip: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.components;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;
    @Nullable
    private final Component narration;

    private Tooltip(Component message, @Nullable Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message, message);
    }

    public Component message() {
        return message;
    }
}
