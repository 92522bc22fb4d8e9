// Stand-in for Forge 47's net.minecraftforge.fml.ModList: only what Inkwright uses; not the real class.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.forgespi.locating.IModFile;

/** The mods the launcher loaded: minecraft and forge always, then whatever the launcher adds. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, List<Path>> mods = new LinkedHashMap<>();
    private final Map<String, IModFileInfo> files = new LinkedHashMap<>();

    private ModList() {
        mods.put("minecraft", List.of());
        mods.put("forge", List.of());
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Host-internal: records a loaded mod; roots are its classes/resources directories or jars (none when it has none). */
    public synchronized void addMod(String modId, Path... roots) {
        mods.put(modId, List.of(roots));
        files.remove(modId);
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Set<String> loadedModIds() {
        return Set.copyOf(mods.keySet());
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        List<Path> roots = mods.get(modId);
        if (roots == null) return null;
        return files.computeIfAbsent(modId, id -> {
            List<Path> bases = new ArrayList<>();
            for (Path root : roots) bases.add(baseOf(root));
            ModFileScanData scan = new ModFileScanData(bases);
            IModFile file = new IModFile() {
                @Override
                public ModFileScanData getScanResult() {
                    return scan;
                }

                @Override
                public Path findResource(String... pathName) {
                    String rel = String.join("/", pathName);
                    for (Path base : bases) {
                        Path p = base.resolve(rel);
                        if (Files.exists(p)) return p;
                    }
                    return bases.isEmpty() ? Path.of(rel) : bases.get(0).resolve(rel);
                }
            };
            return () -> file;
        });
    }

    /** A directory as it is; a jar opened as a file system (kept open while the game runs). */
    private static Path baseOf(Path root) {
        if (Files.isDirectory(root) || !Files.exists(root)) return root;
        try {
            FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + root.toUri()), Map.of());
            return fs.getPath("/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
