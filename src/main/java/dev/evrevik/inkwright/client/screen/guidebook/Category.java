package dev.evrevik.inkwright.client.screen.guidebook;

import java.util.List;

import net.minecraft.network.chat.Component;

/** One tab of the notation: a title and the entries under it. */
public record Category(Component title, List<Entry> entries) {

    /**
     * @param entries the tab's entries, shown one after another; copied so the tab cannot change later
     */
    public Category {
        // List.copyOf rejects a null list or null entries, and later changes to the caller's list
        // cannot reach the tab.
        entries = List.copyOf(entries);
    }
}
