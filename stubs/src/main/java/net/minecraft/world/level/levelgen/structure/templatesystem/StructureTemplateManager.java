// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return cache.computeIfAbsent(id, this::load);
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        Optional<StructureTemplate> found = m_230407_(id);
        if (found.isPresent()) return found.get();
        StructureTemplate empty = new StructureTemplate();
        cache.put(id, Optional.of(empty));
        return empty;
    }

    /**
     * Reads only class-path resources at data/<namespace>/structures/<path>.nbt, whereas the game
     * loads templates through its resource manager and its generated-structures folder.
     */
    private Optional<StructureTemplate> load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            CompoundTag tag = NbtIo.readCompressed(in);
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.f_256975_.m_255303_(), tag);
            return Optional.of(template);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Every template file under data/NAMESPACE/structures on the class path. */
    public Stream<ResourceLocation> m_230355_() {
        // Lists the cached ids plus the .nbt files found on the class path, not templates from
        // data packs or generated files as the game does.
        Set<ResourceLocation> out = new LinkedHashSet<>(cache.keySet());
        try {
            Enumeration<URL> roots = StructureTemplateManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                try {
                    if ("jar".equals(url.getProtocol())) {
                        try (FileSystem fs = FileSystems.newFileSystem(url.toURI(), Map.of())) {
                            collect(fs.getPath("/data"), out);
                        }
                    } else if ("file".equals(url.getProtocol())) {
                        collect(Paths.get(url.toURI()), out);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return new ArrayList<>(out).stream();
    }

    private static void collect(Path data, Set<ResourceLocation> out) throws IOException {
        if (!Files.isDirectory(data)) return;
        List<Path> namespaces;
        try (Stream<Path> s = Files.list(data)) {
            namespaces = s.toList();
        }
        for (Path ns : namespaces) {
            Path structures = ns.resolve("structures");
            if (!Files.isDirectory(structures)) continue;
            try (Stream<Path> files = Files.walk(structures)) {
                files.filter(p -> p.toString().endsWith(".nbt")).forEach(p -> {
                    String rel = structures.relativize(p).toString().replace('\\', '/');
                    out.add(new ResourceLocation(ns.getFileName().toString().replace("/", ""), rel.substring(0, rel.length() - 4)));
                });
            }
        }
    }
}
