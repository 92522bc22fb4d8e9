// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.FogRenderer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
