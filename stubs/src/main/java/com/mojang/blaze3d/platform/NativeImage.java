// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.NativeImage: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Pixels held in an int array, ABGR packed as the real image does (alpha high, red low). */
public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    public NativeImage(Format format, int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        return m_85048_(Format.RGBA, in);
    }

    public static NativeImage m_85048_(Format format, InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) {
            throw new IOException("Could not load image: not a readable image");
        }
        NativeImage image = new NativeImage(format == null ? Format.RGBA : format, read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < read.getHeight(); y++) {
            for (int x = 0; x < read.getWidth(); x++) {
                int argb = read.getRGB(x, y);
                image.m_84988_(x, y, fromArgb(argb));
            }
        }
        return image;
    }

    private static int fromArgb(int argb) {
        int a = argb >>> 24, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        return a << 24 | b << 16 | g << 8 | r;
    }

    private static int toArgb(int abgr) {
        int a = abgr >>> 24, b = abgr >> 16 & 0xFF, g = abgr >> 8 & 0xFF, r = abgr & 0xFF;
        return a << 24 | r << 16 | g << 8 | b;
    }

    /** Host-internal. */
    public Format format() {
        return format;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    public int m_84985_(int x, int y) {
        return pixels[index(x, y)];
    }

    public void m_84988_(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** The luminance of a grey image (its red channel here) or the alpha of a colour image. */
    public byte m_85087_(int x, int y) {
        int p = pixels[index(x, y)];
        return (byte) (format == Format.LUMINANCE ? p & 0xFF : p >>> 24);
    }

    public int[] m_266370_() {
        return pixels.clone();
    }

    /**
     * Nothing is uploaded here and only autoClose is honoured; every other argument is ignored,
     * unlike Minecraft, which sends the pixels to the bound GL texture.
     */
    public void m_85013_(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width,
            int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        if (autoClose) {
            close();
        }
    }

    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.setRGB(x, y, toArgb(pixels[y * width + x]));
            }
        }
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ImageIO.write(out, "png", path.toFile());
    }

    /**
     * The pixels stay readable after close here, unlike Minecraft, which frees the native memory
     * and throws on any later access.
     */
    @Override
    public void close() {
    }

    public enum Format {
        RGBA,
        RGB,
        LUMINANCE_ALPHA,
        LUMINANCE
    }

    public enum InternalGlFormat {
        RGBA, RGB, RG, RED
    }
}
