package dev.evrevik.inkwright.common.glyph;

import dev.evrevik.inkwright.common.registry.ModGlyphs;

import net.minecraft.resources.ResourceLocation;

/** A glyph that fills one slot. */
public class Glyph {
    private final GlyphSlot slot;

    protected Glyph(GlyphSlot slot) {
        this.slot = slot;
    }

    public GlyphSlot slot() {
        return slot;
    }

    public ResourceLocation id() {
        // Null while this glyph is not registered; callers must handle that as translationKey
        // does.
        return ModGlyphs.REGISTRY.get().getKey(this);
    }

    /** Translation key from the registry id, or a fallback when unregistered. */
    public String translationKey() {
        ResourceLocation id = id();
        return id == null ? "glyph.inkwright.unknown" : "glyph." + id.m_135827_() + "." + id.m_135815_();
    }
}
