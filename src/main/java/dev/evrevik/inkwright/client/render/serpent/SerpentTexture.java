/*
 * Loads an image resource, works out a mip count from its size, builds the mip chain and uploads
 * every level to this texture's id. When loading runs off the render thread, the upload is
 * deferred to the render thread.
 */
package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The serpent skin texture, uploaded with a mip chain of up to five levels, limited by
 * how often the smaller side divides by two.
 */
public class SerpentTexture extends AbstractTexture {
    private static final int LEVELS = 5;

    private final ResourceLocation location;

    public SerpentTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) throws IOException {
        Resource resource = manager.m_215593_(this.location);
        NativeImage image;

        try (InputStream in = resource.m_215507_()) {
            image = NativeImage.m_85058_(in);
        }

        // Trailing zeros of the smaller side count how often it halves evenly. A 256x128 image
        // gives min(5, 7) = 5 levels, 48x64 gives 4, and an odd side gives 0, so only the base
        // image is uploaded.
        int levels = Math.min(LEVELS, Integer.numberOfTrailingZeros(Math.min(image.m_84982_(), image.m_85084_())));
        NativeImage[] mips = MipmapGenerator.m_246246_(new NativeImage[]{image}, levels);

        if (!RenderSystem.isOnRenderThreadOrInit()) {
            RenderSystem.recordRenderCall(() -> upload(mips, levels));
        } else {
            upload(mips, levels);
        }
    }

    private void upload(NativeImage[] mips, int levels) {
        TextureUtil.prepareImage(this.m_117963_(), levels, mips[0].m_84982_(), mips[0].m_85084_());

        // The bound is inclusive because level 0 is the full image and there are `levels` smaller
        // ones after it, so mips must hold levels + 1 images.
        for (int level = 0; level <= levels; level++) {
            NativeImage mip = mips[level];
            mip.m_85013_(level, 0, 0, 0, 0, mip.m_84982_(), mip.m_85084_(), true, false, true, true);
        }
    }
}
