// Stand-in for Forge 47's net.minecraftforge.fml.LogicalSide: only what Inkwright uses; not the real class.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isServer() {
        return this == SERVER;
    }

    public boolean isClient() {
        return this == CLIENT;
    }
}
