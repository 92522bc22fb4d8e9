// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLEnvironment: only what Inkwright uses; not the real class.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The stand-in runs as a client with an integrated server. */
    public static Dist dist = Dist.CLIENT;
    /** False: the stand-in is a development environment (the names are SRG names, not obfuscated ones). */
    public static boolean production = false;
}
