// Stand-in for Forge 47's net.minecraftforge.common.ForgeConfigSpec: only what Inkwright uses; not the real class.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A config: values by dotted path with their defaults, comments and checks. Host-internal {@link #load(Path)} reads a
 * plain TOML file (sections, key = value) and writes it back with every value; {@link #isLoaded()} is true after it.
 */
public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private final Map<String, String> comments;
    private Path file;
    private boolean loaded;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments) {
        this.values = values;
        this.comments = comments;
        for (ConfigValue<?> v : values.values()) v.spec = this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Host-internal: reads the file (if there), keeps valid values, fills the rest with defaults, writes it back. */
    public synchronized void load(Path path) {
        this.file = path;
        Map<String, String> raw = new LinkedHashMap<>();
        if (Files.exists(path)) {
            try {
                String section = "";
                // Only one key = value per line is read, so a trailing # comment or an array
                // spread over several lines leaves text that fails to parse, and that value keeps
                // its default; Forge reads the file as full TOML.
                for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                    String t = line.strip();
                    if (t.isEmpty() || t.startsWith("#")) continue;
                    if (t.startsWith("[") && t.endsWith("]")) {
                        section = t.substring(1, t.length() - 1).strip();
                        continue;
                    }
                    int eq = t.indexOf('=');
                    if (eq < 0) continue;
                    String key = t.substring(0, eq).strip();
                    raw.put(section.isEmpty() ? key : section + "." + key, t.substring(eq + 1).strip());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (Map.Entry<String, ConfigValue<?>> e : values.entrySet()) {
            String text = raw.get(e.getKey());
            e.getValue().reset();
            if (text != null) e.getValue().parseAndSet(text);
        }
        loaded = true;
        save();
    }

    /** Host-internal: marks the spec loaded with its defaults, without a file. */
    public synchronized void loadDefaults() {
        for (ConfigValue<?> v : values.values()) v.reset();
        loaded = true;
    }

    public synchronized void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        String section = "";
        for (Map.Entry<String, ConfigValue<?>> e : values.entrySet()) {
            String path = e.getKey();
            int dot = path.lastIndexOf('.');
            String sec = dot < 0 ? "" : path.substring(0, dot);
            String key = dot < 0 ? path : path.substring(dot + 1);
            if (!sec.equals(section)) {
                section = sec;
                out.append('\n').append('[').append(sec).append("]\n");
            }
            String comment = comments.get(path);
            if (comment != null) for (String c : comment.split("\n")) out.append("# ").append(c).append('\n');
            out.append(key).append(" = ").append(ConfigValue.format(e.getValue().get())).append('\n');
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder() {}

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            pendingComment = String.join("\n", comment);
            return this;
        }

        /**
         * The key is dropped here; Forge keeps it for the next value so the config screen can show
         * a translated name.
         */
        public Builder translation(String key) {
            return this;
        }

        /**
         * Ignored here as well; Forge marks the next value as needing a world restart.
         */
        public Builder worldRestart() {
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            // Popping more levels than were pushed fails here with IndexOutOfBoundsException from
            // remove, where Forge checks the count first and throws IllegalArgumentException.
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        private <T, V extends ConfigValue<T>> V add(List<String> path, V value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            String key = String.join(".", full);
            values.put(key, value);
            if (pendingComment != null) comments.put(key, pendingComment);
            pendingComment = null;
            ((ConfigValue<?>) value).path = full;
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(split(path), defaultValue);
        }

        public <T> ConfigValue<T> define(List<String> path, T defaultValue) {
            return add(path, new ConfigValue<>(() -> defaultValue, o -> o != null && defaultValue.getClass().isInstance(o)));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(split(path), new ConfigValue<>(() -> defaultValue, validator));
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(split(path), new ConfigValue<>(defaultSupplier, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(split(path), new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(split(path), new IntValue(defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(split(path), new LongValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(split(path), new DoubleValue(defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(split(path), new EnumValue<>(defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return add(path, new ConfigValue<>(defaultSupplier,
                    o -> o instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(elementValidator)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(split(path), () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return add(path, new ConfigValue<>(defaultSupplier,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private List<String> path = List.of();
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** The current value; the default until the config is loaded or set. */
        @Override
        public T get() {
            // Before any load this gives the default without complaint; Forge throws here in a
            // development environment when the config is not yet loaded.
            return value != null ? value : getDefault();
        }

        public void set(T newValue) {
            // Only stores the value in memory, even before loading, and load resets it to null, so
            // a value set earlier is lost; Forge refuses to set without a loaded config and writes
            // into that config.
            value = newValue;
        }

        public void save() {
            if (spec != null) spec.save();
        }

        /**
         * Empty because get never caches here; in Forge it drops the cached value so the next get
         * reads the config again.
         */
        public void clearCache() {}

        void reset() {
            value = null;
        }

        /** Parses the text of one TOML value and keeps it when it converts and passes the check. */
        @SuppressWarnings("unchecked")
        void parseAndSet(String text) {
            try {
                Object parsed = convert(parse(text.strip()));
                if (parsed != null && validator.test(parsed)) value = (T) parsed;
            } catch (RuntimeException ignored) {
                // a malformed value keeps the default
            }
        }

        Object convert(Object parsed) {
            return parsed;
        }

        static Object parse(String t) {
            if (t.startsWith("\"")) return unquote(t);
            if (t.equals("true") || t.equals("false")) return Boolean.parseBoolean(t);
            if (t.startsWith("[")) {
                List<Object> out = new ArrayList<>();
                String inner = t.substring(1, t.lastIndexOf(']')).strip();
                if (inner.isEmpty()) return out;
                for (String part : splitList(inner)) out.add(parse(part.strip()));
                return out;
            }
            // Literal 'strings', hex, underscores, dates, inf and nan reach parseDouble or
            // parseLong and throw, so those TOML forms keep the default.
            if (t.contains(".") || t.contains("e") || t.contains("E")) return Double.parseDouble(t);
            long l = Long.parseLong(t);
            return l == (int) l ? (Object) (int) l : (Object) l;
        }

        private static List<String> splitList(String inner) {
            List<String> parts = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < inner.length(); i++) {
                char c = inner.charAt(i);
                if (c == '\\' && quoted && i + 1 < inner.length()) {
                    cur.append(c).append(inner.charAt(++i));
                    continue;
                }
                if (c == '"') quoted = !quoted;
                if (c == ',' && !quoted) {
                    parts.add(cur.toString());
                    cur.setLength(0);
                } else {
                    cur.append(c);
                }
            }
            if (!cur.toString().isBlank()) parts.add(cur.toString());
            return parts;
        }

        private static String unquote(String t) {
            StringBuilder out = new StringBuilder();
            for (int i = 1; i < t.length() - 1; i++) {
                char c = t.charAt(i);
                if (c == '\\' && i + 1 < t.length() - 1) c = t.charAt(++i);
                out.append(c);
            }
            return out.toString();
        }

        static String format(Object v) {
            if (v instanceof String s) return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (v instanceof Enum<?> e) return "\"" + e.name() + "\"";
            if (v instanceof List<?> l) {
                List<String> parts = new ArrayList<>();
                for (Object o : l) parts.add(format(o));
                return "[" + String.join(", ", parts) + "]";
            }
            return String.valueOf(v);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(() -> defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(() -> defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        @Override
        Object convert(Object parsed) {
            return parsed instanceof Number n && n.doubleValue() == n.intValue() ? (Object) n.intValue() : parsed;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(long defaultValue, long min, long max) {
            super(() -> defaultValue, o -> o instanceof Long l && l >= min && l <= max);
        }

        @Override
        Object convert(Object parsed) {
            return parsed instanceof Number n ? (Object) n.longValue() : parsed;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(() -> defaultValue, o -> o instanceof Double d && d >= min && d <= max);
        }

        @Override
        Object convert(Object parsed) {
            return parsed instanceof Number n ? (Object) n.doubleValue() : parsed;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(T defaultValue) {
            super(() -> defaultValue, o -> defaultValue.getDeclaringClass().isInstance(o));
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        Object convert(Object parsed) {
            // Matches the constant name exactly, so a name in other case throws inside parseAndSet
            // and the default stays; Forge's defineEnum without a getter matches names ignoring
            // case.
            return parsed instanceof String s ? Enum.valueOf(type, s) : parsed;
        }
    }
}
