// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.platform;

/** A window that only holds its sizes and GUI scale; no GLFW window is opened (handle 0). */
public class Window implements AutoCloseable {
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window() {
        this(854, 480);
    }

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(2.0);
    }

    public long m_85439_() {
        return 0L;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85443_() {
        return width;
    }

    public int m_85444_() {
        return height;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }

    public double m_85449_() {
        return guiScale;
    }

    /** Host-internal. */
    public void setGuiScale(double scale) {
        this.guiScale = scale;
        int w = (int) (width / scale);
        int h = (int) (height / scale);
        this.guiScaledWidth = width / scale > w ? w + 1 : w;
        this.guiScaledHeight = height / scale > h ? h + 1 : h;
    }

    /** Host-internal: resizes the notional framebuffer. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(guiScale);
    }

    @Override
    public void close() {
    }
}
