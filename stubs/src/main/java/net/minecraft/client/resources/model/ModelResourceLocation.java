// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelResourceLocation: only what Inkwright uses; not the real class.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation location, String variant) {
        super(location.m_135827_(), location.m_135815_());
        // The variant is stored exactly as given here, while Minecraft lowercases it, so variants
        // differing only in case stay unequal.
        this.variant = variant;
    }

    public ModelResourceLocation(String namespace, String path, String variant) {
        this(new ResourceLocation(namespace, path), variant);
    }

    public static ModelResourceLocation m_245263_(String path, String variant) {
        return new ModelResourceLocation("minecraft", path, variant);
    }

    public String variant() {
        return variant;
    }

    @Override
    public String toString() {
        return super.toString() + "#" + variant;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ModelResourceLocation m && super.equals(m) && variant.equals(m.variant);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + variant.hashCode();
    }
}
