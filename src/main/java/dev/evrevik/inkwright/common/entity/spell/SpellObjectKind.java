/*
 * Lists the spell object shapes, each with a save id plus a footprint and height that
 * SpellObjectEntity multiplies by its scale for culling and render distance.
 */
package dev.evrevik.inkwright.common.entity.spell;

public enum SpellObjectKind {
    SNARE("snare", 2.4f, 0.91f),
    THRESHOLD("threshold", 2.88f, 3.5f),
    DEADFALL("deadfall", 2.38f, 2.0f),
    SHIELDWALL("shieldwall", 7.42f, 4.25f),
    HELD_SKY("held_sky", 5.5f, 4.07f),
    STILL_WATER("still_water", 2.69f, 0.88f),
    STANDING_POT("standing_pot", 1.31f, 1.91f),
    LANTERN("lantern", 1.6f, 1.67f);

    private final String id;
    private final float footprint;
    private final float height;

    SpellObjectKind(String id, float footprint, float height) {
        this.id = id;
        this.footprint = footprint;
        this.height = height;
    }

    public String id() { return id; }
    public float footprint() { return footprint; }
    public float height() { return height; }

    /**
     * An unmatched or null id falls back to SNARE.
     */
    public static SpellObjectKind byId(String id) {
        for (SpellObjectKind k : values()) if (k.id.equals(id)) return k;
        return SNARE;
    }

    /**
     * Out-of-range ordinals arriving from synced data fall back to SNARE instead of throwing.
     */
    public static SpellObjectKind byOrdinal(int ordinal) {
        SpellObjectKind[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : SNARE;
    }
}
