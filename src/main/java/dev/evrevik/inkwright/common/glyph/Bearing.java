/*
 * Glyph for the bearing slot that carries a cost multiplier and a ring texture location built from
 * its texture name.
 */
package dev.evrevik.inkwright.common.glyph;

import net.minecraft.resources.ResourceLocation;

/** Bearing glyph with a cost multiplier and a ring texture. */
public class Bearing extends Glyph {
    private final float costMultiplier;
    private final ResourceLocation ringTexture;

    public Bearing(String textureName, float costMultiplier) {
        super(GlyphSlot.BEARING);
        this.costMultiplier = costMultiplier;
        // A texture name "x" resolves to inkwright:textures/entity/circle/x.png.
        this.ringTexture = new ResourceLocation("inkwright", "textures/entity/circle/" + textureName + ".png");
    }

    public float costMultiplier() {
        return costMultiplier;
    }

    public ResourceLocation ringTexture() {
        return ringTexture;
    }
}
