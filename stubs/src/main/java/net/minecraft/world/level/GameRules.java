// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> f_46134_ = new Key<>("f_46134_", true);
    public static final Key<BooleanValue> f_46135_ = new Key<>("f_46135_", true);
    public static final Key<BooleanValue> f_46140_ = new Key<>("f_46140_", true);
    public static final Key<BooleanValue> f_46150_ = new Key<>("f_46150_", true);

    private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

    public GameRules() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).get();
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void m_46246_(boolean value, MinecraftServer server) {
            // The server argument is ignored, so no change callback runs, whereas the game's
            // setter notifies the rule's listener.
            this.value = value;
        }
    }
}
