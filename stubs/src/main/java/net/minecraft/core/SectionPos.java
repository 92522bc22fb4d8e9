// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos: only what Inkwright uses; not the real class.
package net.minecraft.core;

public class SectionPos {
    /** blockToSectionCoord(block) */
    public static int m_123171_(int block) {
        return block >> 4;
    }

    /** sectionToBlockCoord(section) */
    public static int m_123223_(int section) {
        return section << 4;
    }

}
