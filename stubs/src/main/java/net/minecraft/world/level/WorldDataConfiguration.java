// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.WorldDataConfiguration: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

public class WorldDataConfiguration {
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration();
}
