// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping: only what Inkwright uses; not the real class. Keeps real key state: presses queue clicks, releases clear isDown.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Type type;
    private int code;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.type = type;
        this.code = code;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public KeyMapping(String name, int code, String category) {
        this(name, InputConstants.Type.KEYSYM, code, category);
    }

    public boolean m_90857_() {
        return isDown;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component m_90863_() {
        return Component.m_237113_(keyName());
    }

    public String name() {
        return name;
    }

    public String category() {
        return category;
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }

    // ---- host-internal ----

    /** Host-internal: the key's type (keyboard or mouse) and code. */
    public InputConstants.Type type() {
        return type;
    }

    public int code() {
        return code;
    }

    /** Host-internal: rebinds the mapping to another code of the same type. */
    public void bind(int code) {
        this.code = code;
    }

    /** Host-internal: presses the mapping: it becomes down and queues one click. */
    public void press() {
        isDown = true;
        clickCount++;
    }

    /** Host-internal: releases the mapping. */
    public void release() {
        isDown = false;
    }

    /** Host-internal: every mapping made so far (vanilla and mod ones). */
    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableList(new ArrayList<>(ALL.values()));
        }
    }

    /** Host-internal: the mappings bound to a code of the given type. */
    public static List<KeyMapping> boundTo(InputConstants.Type type, int code) {
        List<KeyMapping> bound = new ArrayList<>();
        for (KeyMapping mapping : all()) {
            if (mapping.type == type && mapping.code == code) bound.add(mapping);
        }
        return bound;
    }

    /** Host-internal: presses (click + down) every mapping bound to the code. */
    public static void press(InputConstants.Type type, int code) {
        for (KeyMapping mapping : boundTo(type, code)) mapping.press();
    }

    /** Host-internal: releases every mapping bound to the code. */
    public static void release(InputConstants.Type type, int code) {
        for (KeyMapping mapping : boundTo(type, code)) mapping.release();
    }

    /** Host-internal: releases every mapping and drops queued clicks. */
    public static void releaseAll() {
        for (KeyMapping mapping : all()) {
            mapping.isDown = false;
            mapping.clickCount = 0;
        }
    }

    private String keyName() {
        if (type == InputConstants.Type.MOUSE) {
            return switch (code) {
                case 0 -> "Left Button";
                case 1 -> "Right Button";
                case 2 -> "Middle Button";
                default -> "Button " + (code + 1);
            };
        }
        if (code >= 33 && code <= 96) return String.valueOf((char) code);
        return switch (code) {
            case 32 -> "Space";
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 259 -> "Backspace";
            case 340 -> "Left Shift";
            case 341 -> "Left Control";
            case 342 -> "Left Alt";
            case 344 -> "Right Shift";
            case 345 -> "Right Control";
            case 346 -> "Right Alt";
            default -> code >= 290 && code <= 314 ? "F" + (code - 289) : "Key " + code;
        };
    }
}
