// Stand-in for Minecraft 1.20.1's net.minecraft.locale.Language: only what Inkwright uses; not the real class.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The translations used to turn translatable text into words. Host-internal: on first use it reads every
 * assets/NAMESPACE/lang/en_us.json on the classpath for the namespaces given to {@link #loadNamespace}
 * (minecraft and inkwright are read by default).
 */
public final class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> entries = new ConcurrentHashMap<>();
    private final Map<String, Boolean> loaded = new ConcurrentHashMap<>();

    private Language() {
    }

    public static Language getInstance() {
        INSTANCE.loadNamespace("minecraft");
        INSTANCE.loadNamespace("inkwright");
        return INSTANCE;
    }

    /** Reads assets/namespace/lang/en_us.json from the classpath once. */
    public void loadNamespace(String namespace) {
        if (loaded.putIfAbsent(namespace, Boolean.TRUE) != null) return;
        try {
            ClassLoader loader = Language.class.getClassLoader();
            Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    load(in);
                }
            }
        } catch (IOException ignored) {
            // No translations: keys show as themselves.
        }
    }

    public void load(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                if (e.getValue().isJsonPrimitive()) entries.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    public void put(String key, String value) {
        entries.put(key, value);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
