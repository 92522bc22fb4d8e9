// Stand-in for Minecraft 1.20.1's net.minecraft.Util: only what Inkwright uses; not the real class.
package net.minecraft;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Util {
    /** NIL_UUID */
    public static final UUID f_137441_ = new UUID(0L, 0L);

    /** memoize(function): each argument's answer is computed once */
    public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> {
            R value = cache.get(key);
            if (value == null) {
                value = function.apply(key);
                R raced = cache.putIfAbsent(key, value);
                if (raced != null) value = raced;
            }
            return value;
        };
    }

    /** getPlatform() */
    public static OS m_137581_() {
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** openFile(file): opening files in a desktop program is not done by the stand-in */
        public void m_137644_(File file) {
        }
    }
}
