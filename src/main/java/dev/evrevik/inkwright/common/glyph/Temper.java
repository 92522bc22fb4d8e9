/*
 * Defines a glyph in the TEMPER slot that carries a cost multiplier and a ring texture location.
 */
package dev.evrevik.inkwright.common.glyph;

import net.minecraft.resources.ResourceLocation;

public class Temper extends Glyph {
    private final float costMultiplier;
    private final ResourceLocation ringTexture;

    public Temper(String textureName, float costMultiplier) {
        super(GlyphSlot.TEMPER);

        this.costMultiplier = costMultiplier;
        // Example: textureName "name" gives inkwright:textures/entity/circle/name.png.
        this.ringTexture = new ResourceLocation("inkwright", "textures/entity/circle/" + textureName + ".png");
    }

    public float costMultiplier() {
        return this.costMultiplier;
    }

    public ResourceLocation ringTexture() {
        return this.ringTexture;
    }
}
