// Stand-in for Minecraft 1.20.1's net.minecraft.client.MouseHandler: only what Inkwright uses; not the real class. Holds the cursor position the host sets.
package net.minecraft.client;

public class MouseHandler {
    private double x;
    private double y;

    public double m_91589_() {
        return x;
    }

    public double m_91594_() {
        return y;
    }

    /** Host-internal: moves the cursor (window pixels). */
    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
