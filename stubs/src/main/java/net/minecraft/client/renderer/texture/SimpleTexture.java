// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.SimpleTexture: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reads its image from the resources (keeping the decoded pixels); nothing is uploaded. */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation f_118129_;
    private NativeImage image;

    public SimpleTexture(ResourceLocation location) {
        this.f_118129_ = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) throws IOException {
        TextureImage read = m_6335_(manager);
        read.m_118159_();
        // The pixels are kept and only an id is taken, where Minecraft uploads them and sets blur
        // and clamp from the metadata.
        this.image = read.m_118158_();
        m_117963_();
    }

    protected TextureImage m_6335_(ResourceManager manager) {
        return TextureImage.m_118155_(manager, f_118129_);
    }

    /** Host-internal: the decoded image once loaded, or null. */
    public NativeImage image() {
        return image;
    }

    public static class TextureImage implements AutoCloseable {
        private final TextureMetadataSection metadata;
        private final NativeImage image;
        private final IOException exception;

        public TextureImage(IOException exception) {
            this.exception = exception;
            this.metadata = null;
            this.image = null;
        }

        public TextureImage(TextureMetadataSection metadata, NativeImage image) {
            this.exception = null;
            this.metadata = metadata;
            this.image = image;
        }

        public static TextureImage m_118155_(ResourceManager manager, ResourceLocation location) {
            try (InputStream in = manager.m_215595_(location)) {
                // Metadata is always null here; Minecraft also reads the texture's metadata
                // section.
                return new TextureImage(null, NativeImage.m_85058_(in));
            } catch (IOException e) {
                return new TextureImage(e);
            }
        }

        public TextureMetadataSection m_118154_() {
            return metadata;
        }

        public NativeImage m_118158_() throws IOException {
            if (exception != null) {
                throw exception;
            }
            return image;
        }

        public void m_118159_() throws IOException {
            if (exception != null) {
                throw exception;
            }
        }

        @Override
        public void close() {
            if (image != null) {
                image.close();
            }
        }
    }
}
