// Stand-in for Minecraft 1.20.1's net.minecraft.ResourceLocationException: only what Inkwright uses; not the real class.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
