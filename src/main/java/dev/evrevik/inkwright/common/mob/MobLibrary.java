package dev.evrevik.inkwright.common.mob;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The creatures summonable by name, and the spell objects, read from definition files.
 *
 * <p>Two places. The <em>shipped</em> definitions are the mod's own files, read from the jar.
 * The <em>config</em> definitions are dropped in the config directory, validated by the same
 * format, and read after the shipped ones, so they may override a shipped id.
 *
 * <p>A file that fails validation does not take the others down. It is left out and named,
 * with why.
 */
public final class MobLibrary {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SHIPPED = "/assets/inkwright/mobs/";
    private static final String OBJECTS = "/assets/inkwright/objects/";

    private static final Map<String, MobDefinition> DEFINITIONS = new LinkedHashMap<>();
    private static final Map<String, MobDefinition> OBJECT_DEFS = new LinkedHashMap<>();
    private static final Map<String, String> FAULTS = new LinkedHashMap<>();
    private static boolean loaded = false;

    private MobLibrary() {
    }

    /**
     * Reads everything, from scratch. A creature whose file now refuses to load keeps the
     * definition it had before, so a broken edit does not change what can be summoned.
     */
    public static synchronized void load() {
        // Faults describe this load only.
        FAULTS.clear();
        // Creatures.
        Map<String, MobDefinition> fresh = new LinkedHashMap<>();
        // Config is read second, so a config file with the same id replaces the shipped one.
        loadShipped(fresh);
        loadConfig(fresh);
        for (Map.Entry<String, String> fault : FAULTS.entrySet()) {
            MobDefinition kept = DEFINITIONS.get(fault.getKey());
            // Fault keys are file names and fresh keys are definition ids. The old definition is
            // kept only when these coincide and nothing new took the id.
            if (kept != null && !fresh.containsKey(fault.getKey()))
                fresh.put(fault.getKey(), kept);
        }
        // The new set is built in full and only then swapped in.
        DEFINITIONS.clear();
        DEFINITIONS.putAll(fresh);
        // Spell objects share the file format and are read from the jar only.
        Map<String, MobDefinition> objects = new LinkedHashMap<>();
        // Objects get no keep-old pass, so an object refused now is gone.
        loadShipped(objects, OBJECTS);
        OBJECT_DEFS.clear();
        OBJECT_DEFS.putAll(objects);
        // From here on the accessors no longer trigger a load.
        loaded = true;
        LOGGER.info("Inkwright: {} creatures and {} spell objects loaded, {} at fault",
                DEFINITIONS.size(), OBJECT_DEFS.size(), FAULTS.size());
        for (Map.Entry<String, String> fault : FAULTS.entrySet()) {
            LOGGER.warn("Inkwright: creature {} refused: {}", fault.getKey(), fault.getValue());
        }
    }

    private static void loadShipped(Map<String, MobDefinition> into) {
        loadShipped(into, SHIPPED);
    }

    private static void loadShipped(Map<String, MobDefinition> into, String from) {
        try (InputStream index = MobLibrary.class.getResourceAsStream(from + "_index.json")) {
            // No index in the jar means nothing is shipped from there, and no fault is recorded.
            if (index == null) return;
            JsonElement root = JsonParser.parseReader(new InputStreamReader(index, StandardCharsets.UTF_8));
            if (!root.isJsonArray()) {
                FAULTS.put("_index", "the index must be a list of ids");
                return;
            }
            JsonArray ids = root.getAsJsonArray();
            for (JsonElement id : ids) {
                String name = id.getAsString();
                try (InputStream in = MobLibrary.class.getResourceAsStream(from + name + ".json")) {
                    if (in == null) {
                        FAULTS.put(name, "listed in the index but not shipped");
                        continue;
                    }
                    read(name, new InputStreamReader(in, StandardCharsets.UTF_8), into);
                }
            }
        } catch (IOException | RuntimeException bad) {
            // Any failure inside the loop, such as an id that is not a string, stops the remaining
            // ids and is filed under "_index". Entries already read stay in the map.
            FAULTS.put("_index", bad.getMessage() == null ? bad.toString() : bad.getMessage());
        }
    }

    private static void loadConfig(Map<String, MobDefinition> into) {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("inkwright").resolve("mobs");
        if (!Files.isDirectory(dir)) return; // no config directory, nothing to read
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted by path, so when two config files give the same id, the same one wins on
            // every load.
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                // The file name is the fault key and is passed to MobDefinition.read; the map key
                // is the id the definition reports.
                String name = file.getFileName().toString().replace(".json", "");
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    read(name, reader, into);
                } catch (IOException bad) {
                    FAULTS.put(name, "could not be read: " + bad.getMessage());
                }
            }
        } catch (IOException bad) {
            FAULTS.put("_config", "could not list " + dir + ": " + bad.getMessage());
        }
    }

    private static void read(String id, Reader reader, Map<String, MobDefinition> into) {
        try {
            MobDefinition definition = MobDefinition.read(reader, id);
            into.put(definition.id(), definition);
        } catch (MobFormatException bad) {
            // MobFormatException messages already carry the path, and other exceptions keep their
            // class name through toString.
            FAULTS.put(id, bad.getMessage());
        } catch (RuntimeException bad) {
            FAULTS.put(id, bad.toString());
        }
    }

    /**
     * Must stay the same directory that loadConfig lists.
     */
    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get().resolve("inkwright").resolve("mobs");
    }

    public static synchronized MobDefinition object(String id) {
        // The first lookup loads everything. Being synchronized, load runs once even with
        // concurrent callers.
        if (!loaded) load();
        return OBJECT_DEFS.get(id);
    }

    public static synchronized List<String> objectIds() {
        if (!loaded) load();
        // A copy, so a later load does not change a list already handed out.
        return List.copyOf(OBJECT_DEFS.keySet());
    }

    public static synchronized MobDefinition get(String id) {
        if (!loaded) load();
        return DEFINITIONS.get(id);
    }

    public static synchronized boolean has(String id) {
        if (!loaded) load();
        return DEFINITIONS.containsKey(id);
    }

    public static synchronized List<String> ids() {
        if (!loaded) load();
        return List.copyOf(DEFINITIONS.keySet());
    }

    /** What is at fault and why, by id. */
    public static synchronized Map<String, String> faults() {
        // Does not load, so before the first load this is empty.
        return Map.copyOf(FAULTS);
    }
}
