// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.metadata.texture.TextureMetadataSection: only what Inkwright uses; not the real class.
package net.minecraft.client.resources.metadata.texture;

public class TextureMetadataSection {
    private final boolean blur;
    private final boolean clamp;

    public TextureMetadataSection(boolean blur, boolean clamp) {
        this.blur = blur;
        this.clamp = clamp;
    }

    public boolean m_119115_() {
        return blur;
    }

    public boolean m_119116_() {
        return clamp;
    }
}
