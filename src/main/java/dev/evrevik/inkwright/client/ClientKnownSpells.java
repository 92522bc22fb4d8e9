/*
 * Keeps the client's known spell ids as one unmodifiable list, replaced whole by accept and reset
 * to empty by forget.
 */
package dev.evrevik.inkwright.client;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class ClientKnownSpells {
    private ClientKnownSpells() {}

    private static List<ResourceLocation> known = List.of();

    public static void accept(List<ResourceLocation> ids) {
        // The copy keeps later changes to the caller's list from showing here.
        known = List.copyOf(ids);
    }

    public static List<ResourceLocation> known() {
        return known;
    }

    public static int count() {
        return known.size();
    }

    public static void forget() {
        known = List.of();
    }
}
