// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.Serializer: only what Inkwright uses; not the real class.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

public interface Serializer<T> {
    void m_6170_(JsonObject json, T value, JsonSerializationContext context);

    T deserialize(JsonObject json, JsonDeserializationContext context);
}
