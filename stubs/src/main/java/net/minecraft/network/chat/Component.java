// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component: only what Inkwright uses; not the real class.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    /** getStyle() */
    Style m_7383_();

    /** getContents() */
    ComponentContents m_214077_();

    /** getSiblings() */
    List<Component> m_7360_();

    /** The text: this component's own words followed by its siblings'. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_214077_().text());
        for (Component sibling : m_7360_()) sb.append(sibling.getString());
        return sb.toString();
    }

    /** copy(): contents, style and siblings */
    default MutableComponent m_6881_() {
        MutableComponent copy = MutableComponent.m_237204_(m_214077_());
        copy.m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }

    /** getVisualOrderText() */
    default FormattedCharSequence m_7532_() {
        // Unlike the real method, which splits the text by each part's own style, this stub
        // flattens everything with getString and gives the whole text this component's style, so
        // styles set on siblings are lost.
        return FormattedCharSequence.m_13714_(getString(), m_7383_());
    }

    /** literal(text) */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new ComponentContents.Literal(text));
    }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new ComponentContents.Translatable(key, null, new Object[0]));
    }

    /** translatable(key, args...) */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new ComponentContents.Translatable(key, null, args));
    }

    /** translatableWithFallback(key, fallback) */
    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.m_237204_(new ComponentContents.Translatable(key, fallback, new Object[0]));
    }

    /** translatableWithFallback(key, fallback, args...) */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new ComponentContents.Translatable(key, fallback, args));
    }

    /** keybind(name) */
    static MutableComponent m_237117_(String name) {
        return MutableComponent.m_237204_(new ComponentContents.Keybind(name));
    }

    /** empty() */
    static MutableComponent m_237119_() {
        return MutableComponent.m_237204_(ComponentContents.f_237124_);
    }

    /** JSON form: {"text"|"translate"+"with"|"keybind", style keys, "extra"}. */
    class Serializer {
        private static final Gson GSON = new Gson();

        /** toJson(component) */
        public static String m_130703_(Component component) {
            return GSON.toJson(toJsonTree(component));
        }

        /** fromJson(text): null for text that is not a component */
        public static MutableComponent m_130701_(String json) {
            // Any parse or read failure gives null in this stub, whereas the real
            // Serializer.fromJson throws a JsonParseException for malformed input.
            try {
                return fromJsonTree(JsonParser.parseString(json));
            } catch (RuntimeException e) {
                return null;
            }
        }

        public static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof ComponentContents.Translatable t) {
                o.addProperty("translate", t.key());
                if (t.fallback() != null) o.addProperty("fallback", t.fallback());
                if (t.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.args()) {
                        with.add(arg instanceof Component a ? toJsonTree(a) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    o.add("with", with);
                }
            } else if (contents instanceof ComponentContents.Keybind k) {
                o.addProperty("keybind", k.name());
            } else {
                o.addProperty("text", contents.text());
            }
            c.m_7383_().writeJson(o);
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : c.m_7360_()) extra.add(toJsonTree(s));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent fromJsonTree(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromJsonTree(part);
                    if (out == null) out = c; else out.m_7220_(c);
                }
                // An empty JSON array gives an empty component here, while the real deserializer
                // throws a JsonParseException for an empty array of components.
                return out == null ? m_237119_() : out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent out;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = fromJsonTree(with.get(i));
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                out = MutableComponent.m_237204_(new ComponentContents.Translatable(o.get("translate").getAsString(), fallback, args));
            } else if (o.has("keybind")) {
                out = m_237117_(o.get("keybind").getAsString());
            } else {
                out = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            }
            out.m_6270_(Style.readJson(o));
            if (o.has("extra")) for (JsonElement s : o.getAsJsonArray("extra")) out.m_7220_(fromJsonTree(s));
            return out;
        }
    }
}
