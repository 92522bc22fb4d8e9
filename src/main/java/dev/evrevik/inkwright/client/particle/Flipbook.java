/*
 * Holds per-sheet cell counts and two helpers. cell forwards to the Flip's own cell choice, and
 * sprite clamps an index before reading a SpriteSet.
 */
package dev.evrevik.inkwright.client.particle;

import dev.evrevik.inkwright.common.vfx.VfxNode;

import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Cell counts of the flipbook sheets, and helpers to pick a cell from them. */
public final class Flipbook {
    /**
     * BeadStain reads its cells from BEAD_DROP onward, on a sheet sized BEAD_DROP + BEAD_STAIN.
     */
    public static final int GRAIN = 12;
    public static final int BEAD_DROP = 6;
    public static final int BEAD_STAIN = 6;
    public static final int VEIL_SMOKE = 16;
    public static final int VEIL_INK = 16;
    public static final int MOTE = 4;
    public static final int MOTE_RIM = 4;
    public static final int MARK = 4;

    private Flipbook() {
    }

    public static int cell(final VfxNode.Render.Flip flip, final int count, final float fps, final float t,
                           final float age, final float seed) {
        return flip.cell(count, 1, fps, t, age, seed);
    }

    public static TextureAtlasSprite sprite(final SpriteSet sprites, final int index, final int size) {
        // Clamps the index to 0..size-1, with the top end at least 1. For GRAIN's 12, index 15
        // becomes 11 and -2 becomes 0.
        final int last = Math.max(1, size - 1);
        return sprites.m_5819_(Math.max(0, Math.min(last, index)), last);
    }
}
