// Stand-in for Minecraft 1.20.1: a resource manager over the classpath (host-internal, not a Minecraft class).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads resources for real from every pack on the classpath: a pack is a directory or jar holding
 * pack.mcmeta. type is "assets" (client resources) or "data" (server data). A later pack does not hide an
 * earlier one; for a single id the first pack that has the file answers.
 */
public class ClasspathResourceManager implements ResourceManager {
    private final String type;
    private final List<Path> roots = new ArrayList<>();

    public ClasspathResourceManager(String type) {
        this(type, ClasspathResourceManager.class.getClassLoader());
    }

    public ClasspathResourceManager(String type, ClassLoader loader) {
        this.type = type;
        try {
            Enumeration<URL> packs = loader.getResources("pack.mcmeta");
            Set<String> seen = new LinkedHashSet<>();
            while (packs.hasMoreElements()) {
                Path root = rootOf(packs.nextElement());
                if (root != null && seen.add(root.toUri().toString())) roots.add(root);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot list packs on the classpath", e);
        }
    }

    private static Path rootOf(URL mcmeta) {
        try {
            if ("file".equals(mcmeta.getProtocol())) return Paths.get(mcmeta.toURI()).getParent();
            if ("jar".equals(mcmeta.getProtocol())) {
                JarURLConnection c = (JarURLConnection) mcmeta.openConnection();
                URI jar = URI.create("jar:" + c.getJarFileURL().toURI());
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(jar, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(jar);
                }
                return fs.getPath("/");
            }
        } catch (IOException | URISyntaxException ignored) {
            // not a readable pack
        }
        return null;
    }

    /** Host-internal: the pack roots found. */
    public List<Path> roots() {
        return Collections.unmodifiableList(roots);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        // Roots are asked in classpath order, so the earliest wins, the reverse of Minecraft's
        // resource manager, where the last-added pack with the file hides earlier ones.
        for (Path root : roots) {
            Path file = root.resolve(type).resolve(id.m_135827_()).resolve(id.m_135815_());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(root.toString(), () -> Files.newInputStream(file)));
        }
        return Optional.empty();
    }

    @Override
    public Set<String> m_7187_() {
        Set<String> out = new LinkedHashSet<>();
        for (Path root : roots) {
            Path dir = root.resolve(type);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> list = Files.list(dir)) {
                list.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
            } catch (IOException ignored) {
                // unreadable pack
            }
        }
        return out;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (Path root : roots) {
            for (String namespace : m_7187_()) {
                Path base = root.resolve(type).resolve(namespace);
                Path dir = base.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> walk = Files.walk(dir)) {
                    walk.filter(Files::isRegularFile).forEach(file -> {
                        String path = base.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + path);
                        // The containsKey check keeps the first root's file for an id found in
                        // several roots, whereas in Minecraft's listing a later pack replaces the
                        // earlier entry.
                        if (id != null && filter.test(id) && !out.containsKey(id)) {
                            out.put(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                        }
                    });
                } catch (IOException ignored) {
                    // unreadable folder
                }
            }
        }
        return new LinkedHashMap<>(out);
    }

}
