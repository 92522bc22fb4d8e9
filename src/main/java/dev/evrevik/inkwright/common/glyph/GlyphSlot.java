package dev.evrevik.inkwright.common.glyph;

/** The slot a glyph fills. */
public enum GlyphSlot {
    /**
     * Each Glyph's slot is fixed by its constructor; Bearing always uses BEARING.
     */
    BEARING,
    VERB,
    TEMPER
}
