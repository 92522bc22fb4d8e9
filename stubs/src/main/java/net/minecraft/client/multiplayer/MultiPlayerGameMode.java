// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what Inkwright uses; not the real class. Menu button clicks go to a host-set handler.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import javax.annotation.Nullable;

public class MultiPlayerGameMode {
    private BiConsumer<Integer, Integer> menuButtonHandler = (containerId, buttonId) -> {};
    @Nullable
    private SlotClickHandler slotClickHandler;

    /** Host-internal: a click on a container slot (quickMove: shift held). */
    @FunctionalInterface
    public interface SlotClickHandler {
        void slotClicked(int containerId, int slotIndex, int button, boolean quickMove);
    }

    public MultiPlayerGameMode() {
    }

    public void m_105208_(int containerId, int buttonId) {
        menuButtonHandler.accept(containerId, buttonId);
    }

    /** Host-internal: what a menu button click does (the launcher passes it to the server player's open menu). */
    public void setMenuButtonHandler(BiConsumer<Integer, Integer> handler) {
        this.menuButtonHandler = handler;
    }

    /** Host-internal: what a slot click does; when none is set, container screens quick-move on their own menu. */
    public void setSlotClickHandler(@Nullable SlotClickHandler handler) {
        this.slotClickHandler = handler;
    }

    /** Host-internal: the slot click handler, or null. */
    @Nullable
    public SlotClickHandler slotClickHandler() {
        return slotClickHandler;
    }
}
