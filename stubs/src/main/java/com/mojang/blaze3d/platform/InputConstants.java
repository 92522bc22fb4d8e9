// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final int UNKNOWN_CODE = -1;

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        /** Host-internal: the key of a code, made once. */
        public Key getOrCreate(int code) {
            // The name is the prefix plus the code, so UNKNOWN becomes "key.keyboard.-1", unlike
            // Minecraft, where it is named key.keyboard.unknown.
            return keys.computeIfAbsent(code, c -> new Key(defaultPrefix + "." + c, this, c));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        /** Host-internal. */
        public Type type() {
            return type;
        }

        /** Host-internal. */
        public int value() {
            return value;
        }

        /** Host-internal. */
        public String name() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Host-internal: the unbound key. */
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(UNKNOWN_CODE);
}
