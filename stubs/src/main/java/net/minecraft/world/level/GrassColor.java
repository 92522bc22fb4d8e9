// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GrassColor: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

public class GrassColor {
    private static int[] pixels = new int[65536];

    /** Host-internal: the colour map (a texture in the real game). */
    public static void init(int[] colours) {
        pixels = colours;
    }

    public static int m_46415_(double temperature, double downfall) {
        downfall *= temperature;
        int x = (int) ((1.0 - temperature) * 255.0);
        int y = (int) ((1.0 - downfall) * 255.0);
        int i = y << 8 | x;
        return i >= 0 && i < pixels.length ? pixels[i] : -65281;
    }
}
