// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLPaths: only what Inkwright uses; not the real class.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Paths.get(System.getProperty("inkwright.gameDir", "run")).toAbsolutePath().normalize();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Host-internal: sets the game directory the paths resolve against. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public Path get() {
        Path p = relative.isEmpty() ? gameDir : gameDir.resolve(relative);
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
