// Stand-in for LWJGL's GLFW binding (org.lwjgl.glfw.GLFW): there is no window system here; the key codes, and the
// input modes held per window handle. Not the real binding.
package org.lwjgl.glfw;

import java.util.HashMap;
import java.util.Map;

public final class GLFW {
    public static final int GLFW_CURSOR = 208897;
    public static final int GLFW_CURSOR_HIDDEN = 212994;
    public static final int GLFW_CURSOR_NORMAL = 212993;
    public static final int GLFW_KEY_1 = 49;
    public static final int GLFW_KEY_6 = 54;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_J = 74;
    public static final int GLFW_KEY_K = 75;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_PAGE_DOWN = 267;
    public static final int GLFW_KEY_PAGE_UP = 266;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_UP = 265;

    private static final Map<Long, Map<Integer, Integer>> INPUT_MODES = new HashMap<>();

    private GLFW() {}

    public static synchronized int glfwGetInputMode(long window, int mode) {
        return INPUT_MODES.getOrDefault(window, Map.of()).getOrDefault(mode, mode == GLFW_CURSOR ? GLFW_CURSOR_NORMAL : 0);
    }

    public static synchronized void glfwSetInputMode(long window, int mode, int value) {
        INPUT_MODES.computeIfAbsent(window, w -> new HashMap<>()).put(mode, value);
    }

    /** No window exists to resize. */
    public static void glfwSetWindowSize(long window, int width, int height) {}
}
