// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ComponentContents: only what Inkwright uses; not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

/** What a component says before its siblings: literal words, a translation, a key binding or nothing. */
public interface ComponentContents {
    ComponentContents f_237124_ = new Literal("");

    /** Host-internal: the words this contents stands for. */
    String text();

    record Literal(String value) implements ComponentContents {
        @Override
        public String text() {
            return value;
        }

        @Override
        public String toString() {
            return "literal{" + value + "}";
        }
    }

    record Keybind(String name) implements ComponentContents {
        @Override
        public String text() {
            return Language.getInstance().getOrDefault(name);
        }
    }

    /**
     * A translation: the language's pattern (or the fallback) with %s / %1$s filled by the arguments. With
     * neither, the key itself, followed by the arguments in brackets.
     */
    record Translatable(String key, String fallback, Object[] args) implements ComponentContents {
        private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

        @Override
        public String text() {
            Language language = Language.getInstance();
            String pattern = language.has(key) ? language.getOrDefault(key) : fallback;
            if (pattern == null) {
                if (args.length == 0) return key;
                List<String> shown = new ArrayList<>();
                for (Object arg : args) shown.add(argText(arg));
                return key + " " + shown;
            }
            StringBuilder sb = new StringBuilder();
            Matcher m = FORMAT.matcher(pattern);
            int next = 0;
            int last = 0;
            while (m.find()) {
                sb.append(pattern, last, m.start());
                last = m.end();
                if (m.group(2).equals("%")) {
                    sb.append('%');
                    continue;
                }
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index >= 0 && index < args.length) sb.append(argText(args[index]));
            }
            sb.append(pattern.substring(last));
            return sb.toString();
        }

        private static String argText(Object arg) {
            if (arg instanceof Component c) return c.getString();
            return String.valueOf(arg);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Translatable t && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback)
                    && Arrays.equals(args, t.args);
        }

        @Override
        public int hashCode() {
            return key.hashCode() * 31 + Arrays.hashCode(args);
        }

        @Override
        public String toString() {
            return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        }
    }
}
