// Stand-in for Minecraft 1.20.1's net.minecraft.util.GsonHelper: only what Inkwright uses; not the real class.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    private static JsonElement member(JsonObject json, String name) {
        JsonElement e = json.get(name);
        if (e == null) throw new JsonSyntaxException("Missing " + name + ", expected to find a value");
        return e;
    }

    /** getAsString(json, name) */
    public static String m_13906_(JsonObject json, String name) {
        JsonElement e = member(json, name);
        // The error text shows the element itself, where the game names its type (such as "an
        // array"), and the missing-member message says "value" rather than "string".
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be a string, was " + e);
        return e.getAsString();
    }

    /** getAsBoolean(json, name, fallback) */
    public static boolean m_13855_(JsonObject json, String name, boolean fallback) {
        if (!json.has(name)) return fallback;
        JsonElement e = json.get(name);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be a Boolean, was " + e);
        return e.getAsBoolean();
    }

    /** getAsJsonArray(json, name) */
    public static JsonArray m_13933_(JsonObject json, String name) {
        JsonElement e = member(json, name);
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + e);
        return e.getAsJsonArray();
    }

    /** getAsJsonObject(json, name) */
    public static JsonObject m_13930_(JsonObject json, String name) {
        JsonElement e = member(json, name);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + e);
        return e.getAsJsonObject();
    }

    /** getAsJsonObject(json, name, fallback) */
    public static JsonObject m_13841_(JsonObject json, String name, JsonObject fallback) {
        return json.has(name) ? m_13930_(json, name) : fallback;
    }

}
