// Stand-in for Minecraft 1.20.1's net.minecraft.core.QuartPos: only what Inkwright uses; not the real class.
package net.minecraft.core;

public final class QuartPos {
    /** fromBlock(block) */
    public static int m_175400_(int block) {
        return block >> 2;
    }

}
