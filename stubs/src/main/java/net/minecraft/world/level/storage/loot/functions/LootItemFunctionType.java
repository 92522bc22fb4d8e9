// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.functions.LootItemFunctionType: only what Inkwright uses; not the real class.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.level.storage.loot.Serializer;

public class LootItemFunctionType {
    private final Serializer<? extends LootItemFunction> serializer;

    public LootItemFunctionType(Serializer<? extends LootItemFunction> serializer) {
        this.serializer = serializer;
    }

    /** Host-internal: the JSON serializer of this function kind. */
    public Serializer<? extends LootItemFunction> serializer() {
        return serializer;
    }
}
