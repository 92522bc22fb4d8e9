// Stand-in for Minecraft 1.20.1's net.minecraft.util.valueproviders.IntProvider: only what Inkwright uses; not the real class.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    /** sample(random) */
    public abstract int m_214085_(RandomSource random);

}
