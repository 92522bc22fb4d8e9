// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestAssertException: only what Inkwright uses; not the real class.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
