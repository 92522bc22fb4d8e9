package dev.evrevik.inkwright.client.vfx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;

/**
 * Circle textures uploaded with a mip chain of their own, so effects seen from afar sample a
 * smaller level instead of dropping texels.
 *
 * <p>The levels are averaged as the light the circle draws rather than as raw alpha: the stored
 * alpha is run through {@link #ink} (or left linear), raised to the mip gamma, averaged, and run
 * back. The colour channels are averaged pre-multiplied by alpha, so a texel's colour is weighted
 * by how much it covers.
 *
 * <p>System properties: {@code inkwright.circle.mip=off} turns the feature off,
 * {@code inkwright.circle.aniso} sets the highest anisotropy asked for ({@code off} for none),
 * {@code inkwright.circle.lodBias} sets a level-of-detail bias on mipped textures,
 * {@code inkwright.circle.mipGamma} the gamma the levels are averaged in, and
 * {@code inkwright.circle.mipCurve=linear} averages every texture on the linear curve.
 */
public final class CircleMips {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Any value but exactly "off", including none at all, leaves the feature on.
     */
    public static final boolean ON = !"off".equals(System.getProperty("inkwright.circle.mip"));
    /** Highest anisotropy asked for, or {@code off}. */
    private static final String ANISO = System.getProperty("inkwright.circle.aniso", "4");
    /** Level-of-detail bias set on mipped textures; zero leaves the driver's default. */
    private static final float LOD_BIAS = parse(System.getProperty("inkwright.circle.lodBias", "0"));
    /**
     * Clamped to at least 1, so a malformed value (parsed as 0) or one below 1 averages the light
     * linearly.
     */
    private static final float GAMMA = Math.max(1f, parse(System.getProperty("inkwright.circle.mipGamma", "2.2")));
    private static final boolean LINEAR_ONLY = "linear".equals(System.getProperty("inkwright.circle.mipCurve"));

    private static final String PACK_SUFFIX = ".packmip";

    private CircleMips() {}

    /**
     * A malformed number falls back to 0. Every property read through this has a default, so the
     * value is never null here.
     */
    private static float parse(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** The tone curve a texture's source was drawn through, which decides how its mips are averaged; see {@link #build}. */
    public enum Curve { INK, LINEAR }

    /** How strongly a stored alpha in {@code 0..1} draws: a smoothstep between 0.42 and 0.6, never below
     *  0.6 times the stored value. */
    static float ink(float stored) {
        // 0.18000004 is the ramp width, 0.6 - 0.42. For example, 0.51 gives t = 0.5 and draws 0.5;
        // 0.3 is below the ramp and draws 0.18 from the 0.6 floor; 1 draws 1.
        float t = Math.max(0f, Math.min(1f, (stored - 0.42f) / 0.18000004f));
        return Math.max(t * t * (3f - 2f * t), stored * 0.6f);
    }

    /** The {@link #ink} curve tabulated for every 8-bit alpha, so it can be run backwards by {@link #unink}. */
    private static final float[] INK = new float[256];

    static {
        // Neither arm of the max falls as stored rises, so the table is non-decreasing. The binary
        // search in unink needs that.
        for (int i = 0; i < 256; i++) {
            INK[i] = ink(i / 255f);
        }
    }

    /** The stored alpha whose drawn value is {@code light}, so the curve can be run back along. */
    private static int unink(float light) {
        int lo = 0;
        int hi = 255;
        // Finds the first entry not below light, and a light above every entry ends at 255. The
        // curve is flat at 1 from a stored alpha near 0.6 up, so light 1 comes back as that lowest
        // fully drawing alpha rather than 255.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (INK[mid] < light) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Of the two entries around light, the strictly nearer one wins. A tie keeps the upper
        // one.
        if (lo > 0 && light - INK[lo - 1] < INK[lo] - light) {
            lo--;
        }
        return lo;
    }

    /* -- naming ---------------------------------------------------------------- */

    /** The key a texture is registered under when its mips are averaged on the linear curve: the
     *  texture's own path with a suffix, or the texture itself while the feature is off. */
    public static ResourceLocation packKey(ResourceLocation texture) {
        // While the feature is off, textures stay under their own key, so curve() sees no suffix
        // and answers INK unless mipCurve=linear is set.
        return !ON ? texture : new ResourceLocation(texture.m_135827_(), texture.m_135815_() + PACK_SUFFIX);
    }

    /** What a packed key reads back: the texture the suffix came from. */
    static ResourceLocation source(ResourceLocation key) {
        String path = key.m_135815_();
        // A key without the suffix is its own source.
        return path.endsWith(PACK_SUFFIX)
                ? new ResourceLocation(key.m_135827_(), path.substring(0, path.length() - PACK_SUFFIX.length()))
                : key;
    }

    /** The curve a texture's mips are averaged on, read from the key it is registered under. */
    static Curve curve(ResourceLocation key) {
        // mipCurve=linear overrides whatever the key says.
        return (LINEAR_ONLY || key.m_135815_().endsWith(PACK_SUFFIX)) ? Curve.LINEAR : Curve.INK;
    }

    /* -- mip generation -------------------------------------------------------- */

    /**
     * A circle's mip chain below the base image: one level per halving, until the shorter side
     * reaches one texel.
     */
    static NativeImage[] build(NativeImage base, Curve curve) {
        int w = base.m_84982_();
        int h = base.m_85084_();
        int levels = 0;
        // The shift is taken after the addition: w >> (levels + 1). For example, 64×16 gives 4
        // levels (32×8, 16×4, 8×2, 4×1), and a side of 1 gives none.
        while (w >> levels + 1 > 0 && h >> levels + 1 > 0) {
            levels++;
        }
        NativeImage[] out = new NativeImage[levels];

        int[] px = base.m_266370_();
        float[] light = new float[w * h];
        float[] red = new float[w * h];
        float[] green = new float[w * h];
        float[] blue = new float[w * h];
        for (int i = 0; i < px.length; i++) {
            int pixel = px[i];
            float coverage = ((pixel >>> 24) & 0xFF) / 255f;
            // Example at gamma 2.2: texels drawing 1 and 0 average 0.5 in light, which comes back
            // as 0.5^(1/2.2) ≈ 0.73 drawn instead of 0.5.
            light[i] = (float) Math.pow(curve == Curve.INK ? ink(coverage) : coverage, GAMMA);
            /* Colour pre-multiplied by alpha. */
            red[i] = (pixel & 0xFF) * coverage;
            green[i] = ((pixel >> 8) & 0xFF) * coverage;
            blue[i] = ((pixel >> 16) & 0xFF) * coverage;
        }
        // The plain stored alpha, averaged linearly, is what the pre-multiplied colour is divided
        // by. The curved light decides only the output alpha.
        float[] alpha = new float[w * h];
        for (int i = 0; i < px.length; i++) {
            alpha[i] = ((px[i] >>> 24) & 0xFF) / 255f;
        }
        for (int level = 0; level < levels; level++) {
            int nw = Math.max(1, w >> 1);
            int nh = Math.max(1, h >> 1);
            float[] l2 = new float[nw * nh];
            float[] a2 = new float[nw * nh];
            float[] r2 = new float[nw * nh];
            float[] g2 = new float[nw * nh];
            float[] b2 = new float[nw * nh];
            NativeImage img = new NativeImage(nw, nh, false);
            for (int y = 0; y < nh; y++) {
                for (int x = 0; x < nw; x++) {
                    int i00 = 2 * y * w + 2 * x;
                    // Where the neighbour would lie past the right or bottom edge, the same column
                    // or row is counted again, which keeps all four indices in range.
                    int i01 = i00 + (2 * x + 1 < w ? 1 : 0);
                    int i10 = i00 + (2 * y + 1 < h ? w : 0);
                    int i11 = i10 + (i01 - i00);
                    int idx = y * nw + x;
                    l2[idx] = (light[i00] + light[i01] + light[i10] + light[i11]) * 0.25f;
                    a2[idx] = (alpha[i00] + alpha[i01] + alpha[i10] + alpha[i11]) * 0.25f;
                    r2[idx] = (red[i00] + red[i01] + red[i10] + red[i11]) * 0.25f;
                    g2[idx] = (green[i00] + green[i01] + green[i10] + green[i11]) * 0.25f;
                    b2[idx] = (blue[i00] + blue[i01] + blue[i10] + blue[i11]) * 0.25f;
                    /* The averaged light taken out of gamma and run back through the curve it came off. */
                    float shown = (float) Math.pow(l2[idx], 1.0 / GAMMA);
                    // On the linear curve, shown 0.73 stores round(186.15) = 186. Math.min catches
                    // an average that lands just above 1 in float.
                    int a8 = curve == Curve.INK ? unink(shown) : Math.round(Math.min(1f, shown) * 255f);
                    /* Colour divided back by the averaged alpha; where nothing is covered it is white. */
                    float am = a2[idx];
                    // Each channel is a byte value times coverage, so dividing by the mean
                    // coverage brings it back to 0..255, and the min catches rounding past 255.
                    // The 1e-4 floor keeps a nearly empty texel from blowing up the division.
                    int r8 = am > 1e-4f ? Math.min(255, Math.round(r2[idx] / am)) : 255;
                    int g8 = am > 1e-4f ? Math.min(255, Math.round(g2[idx] / am)) : 255;
                    int b8 = am > 1e-4f ? Math.min(255, Math.round(b2[idx] / am)) : 255;
                    /* ABGR, like the pixel it was read from. */
                    img.m_84988_(x, y, (a8 << 24) | (b8 << 16) | (g8 << 8) | r8);
                }
            }
            out[level] = img;
            // The next level is averaged from these floats, not from the rounded bytes, so
            // rounding does not pile up down the chain.
            light = l2;
            alpha = a2;
            red = r2;
            green = g2;
            blue = b2;
            w = nw;
            h = nh;
        }
        return out;
    }

    /* -- the texture ----------------------------------------------------------- */

    private static float anisotropy = -1f;

    /** The anisotropy asked for, worked out once on the first mipped upload. Zero means none is asked
     *  for: the extension is missing, the property is off, or the value could not be read. */
    private static float anisotropy() {
        // -1 marks the value as not worked out yet. The result, including 0, is kept for every
        // later call.
        if (anisotropy >= 0f) {
            return anisotropy;
        }
        // This is set before the checks so that an early return or a failure is cached too. The
        // off path returns before the log line.
        anisotropy = 0f;
        if ("off".equals(ANISO)) {
            return anisotropy;
        }
        try {
            GLCapabilities caps = GL.getCapabilities();
            if (caps.GL_EXT_texture_filter_anisotropic || caps.GL_ARB_texture_filter_anisotropic) {
                // This queries GL, so it needs a current context. It is first reached from upload.
                float max = GL11.glGetFloat(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);
                // Clamped to between 1 and the driver maximum. A malformed property throws
                // NumberFormatException, which is caught below as none.
                anisotropy = Math.max(1f, Math.min(max, Float.parseFloat(ANISO)));
            }
        } catch (RuntimeException | LinkageError unavailable) {
            anisotropy = 0f;
        }
        LOGGER.info("Inkwright: circle textures mipmapped, anisotropy {}",
                String.format(Locale.ROOT, "%.0f", anisotropy));
        return anisotropy;
    }

    /**
     * A circle texture that uploads its own mip chain. The image and the chain may come ready from
     * a read on another thread ({@link #read}); otherwise they are read and built when the texture
     * loads.
     */
    public static class Tex extends SimpleTexture {
        private final Curve curve;
        /** An image read ahead of time, handed back once by {@code getTextureImage}. */
        private TextureImage image;
        private NativeImage[] levels;

        public Tex(ResourceLocation key) {
            this(key, null, null);
        }

        /** A texture around a finished read: the image and the chain built from it. */
        Tex(ResourceLocation key, TextureImage image, NativeImage[] levels) {
            super(key);
            this.curve = CircleMips.curve(key);
            this.image = image;
            this.levels = levels;
        }

        /** A texture around the result of {@link #read}. */
        static Tex decoded(ResourceLocation key, Object read) {
            // read must be the array built by read(): the image first, then the chain or null.
            Object[] parts = (Object[]) read;
            return new Tex(key, (TextureImage) parts[0], (NativeImage[]) parts[1]);
        }

        /** Reads the source image and builds its chain, as {@code {TextureImage, NativeImage[]}}.
         *  Nothing here touches GL. */
        static Object[] read(ResourceManager resources, ResourceLocation key) {
            TextureImage image = TextureImage.m_118155_(resources, source(key));
            NativeImage[] levels = null;
            try {
                // When the feature is off, the chain is empty rather than null, so the load uses
                // it as is and uploads no mips.
                levels = ON ? build(image.m_118158_(), curve(key)) : new NativeImage[0];
            } catch (IOException alreadyDecoded) {
                /* The image keeps the error and throws it again when the texture loads. */
            }
            // levels stays null when decoding failed. The load then meets the same error.
            return new Object[] {image, levels};
        }

        /** Closes both halves of a read that will not be used. */
        static void close(Object read) {
            Object[] parts = (Object[]) read;
            ((TextureImage) parts[0]).close();
            if (parts[1] != null) {
                for (NativeImage level : (NativeImage[]) parts[1]) {
                    level.close();
                }
            }
        }

        @Override
        protected TextureImage m_6335_(ResourceManager resources) {
            /* An image read ahead is handed over once; after that the source is read afresh and the
             * chain rebuilt. */
            TextureImage decoded = image;
            if (decoded != null) {
                image = null;
                return decoded;
            }
            // A chain left over from an earlier read would not match the image read now.
            levels = null;
            return TextureImage.m_118155_(resources, source(f_118129_));
        }

        @Override
        public void m_6704_(ResourceManager resources) throws IOException {
            TextureImage read = m_6335_(resources);
            read.m_118159_();
            TextureMetadataSection meta = read.m_118154_();
            // Without metadata the texture gets neither blur nor clamp.
            boolean blur = meta != null && meta.m_119115_();
            boolean clamp = meta != null && meta.m_119116_();
            NativeImage base = read.m_118158_();
            /* A chain built with the read is used as is; otherwise it is built here. */
            NativeImage[] chain = levels != null ? levels : (ON ? build(base, curve) : new NativeImage[0]);
            // Cleared so that a later reload builds afresh instead of reusing images already
            // handed to the upload.
            levels = null;
            if (!RenderSystem.isOnRenderThreadOrInit()) {
                /* Off the render thread the upload is queued for it. */
                RenderSystem.recordRenderCall(() -> upload(base, chain, blur, clamp));
            } else {
                upload(base, chain, blur, clamp);
            }
        }

        private void upload(NativeImage base, NativeImage[] chain, boolean blur, boolean clamp) {
            boolean mip = chain.length > 0;
            // Storage for levels 0 to chain.length is set up before any level is written.
            TextureUtil.prepareImage(m_117963_(), chain.length, base.m_84982_(), base.m_85084_());
            base.m_85013_(0, 0, 0, 0, 0, base.m_84982_(), base.m_85084_(), blur, clamp, mip, true);
            for (int k = 0; k < chain.length; k++) {
                NativeImage level = chain[k];
                // chain[k] is mip level k + 1; the base is level 0.
                level.m_85013_(k + 1, 0, 0, 0, 0, level.m_84982_(), level.m_85084_(), blur, clamp, mip, true);
            }
            /* Anisotropy and the lod bias are set only on textures that have mips. */
            float aniso = mip ? anisotropy() : 0f;
            // 1 is plain sampling, so only a value above it is set. 0 means none was asked for.
            if (aniso > 1f) {
                // glTexParameterf acts on the texture bound to GL_TEXTURE_2D, hence the call just
                // before it.
                m_117966_();
                GL11.glTexParameterf(GL11.GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, aniso);
            }
            // Zero is GL's own default bias, so nothing is set for it.
            if (mip && LOD_BIAS != 0f) {
                m_117966_();
                GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_LOD_BIAS, LOD_BIAS);
            }
        }
    }
}
