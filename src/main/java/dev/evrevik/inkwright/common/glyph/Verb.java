/*
 * Defines a glyph in the VERB slot that carries a base cost, an integer colour and a ring texture
 * location.
 */
package dev.evrevik.inkwright.common.glyph;

import net.minecraft.resources.ResourceLocation;

public class Verb extends Glyph {
    private final float baseCost;
    private final int colour;
    private final ResourceLocation ringTexture;

    public Verb(String textureName, float baseCost, int colour) {
        super(GlyphSlot.VERB);

        this.baseCost = baseCost;
        this.colour = colour;
        // The texture is built once per instance under the same folder Temper uses, for example
        // inkwright:textures/entity/circle/name.png.
        this.ringTexture = new ResourceLocation("inkwright", "textures/entity/circle/" + textureName + ".png");
    }

    public float baseCost() {
        return this.baseCost;
    }

    public int colour() {
        return this.colour;
    }

    public ResourceLocation ringTexture() {
        return this.ringTexture;
    }
}
