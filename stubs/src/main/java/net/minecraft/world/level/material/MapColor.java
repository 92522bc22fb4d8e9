// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.MapColor: only what Inkwright uses; not the real class.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    /**
     * Every colour other than NONE is the same grey here, whereas the game gives each map colour
     * its own value.
     */
    public static final MapColor f_283748_ = new MapColor(1, 0x7F7F7F);
    public static final MapColor f_283761_ = new MapColor(2, 0x7F7F7F);
    public static final MapColor f_283808_ = new MapColor(3, 0x7F7F7F);
    public static final MapColor f_283811_ = new MapColor(4, 0x7F7F7F);
    public static final MapColor f_283825_ = new MapColor(5, 0x7F7F7F);
    public static final MapColor f_283875_ = new MapColor(6, 0x7F7F7F);
    public static final MapColor f_283889_ = new MapColor(7, 0x7F7F7F);
    public static final MapColor f_283906_ = new MapColor(8, 0x7F7F7F);
    public static final MapColor f_283919_ = new MapColor(9, 0x7F7F7F);
    public static final MapColor f_283927_ = new MapColor(10, 0x7F7F7F);
    public static final MapColor f_283947_ = new MapColor(11, 0x7F7F7F);

    private final int id;
    public final int f_283871_;

    private MapColor(int id, int colour) {
        this.id = id;
        this.f_283871_ = colour;
    }
}
