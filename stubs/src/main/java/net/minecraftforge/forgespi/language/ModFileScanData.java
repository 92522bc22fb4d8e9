// Stand-in for Forge 47's net.minecraftforge.forgespi.language.ModFileScanData: only what Inkwright uses; not the real class.
package net.minecraftforge.forgespi.language;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/** The classes of one mod file, listed from its classes directories (or opened jars). */
public class ModFileScanData {
    /** Stand-in for the ASM type the real scan data holds: only its class name. */
    public record ClassName(String getClassName) {}

    public record ClassData(ClassName clazz) {}

    private final List<Path> bases;
    private Set<ClassData> classes;

    public ModFileScanData(List<Path> bases) {
        this.bases = bases;
    }

    public synchronized Set<ClassData> getClasses() {
        if (classes == null) {
            Set<ClassData> out = new LinkedHashSet<>();
            for (Path base : bases) if (Files.isDirectory(base)) collect(base, out);
            classes = Collections.unmodifiableSet(out);
        }
        return classes;
    }

    private static void collect(Path base, Set<ClassData> out) {
        try (Stream<Path> files = Files.walk(base)) {
            files.filter(p -> p.toString().endsWith(".class")).sorted().forEach(p -> {
                String rel = base.relativize(p).toString().replace('\\', '/');
                if (rel.startsWith("/")) rel = rel.substring(1);
                if (rel.endsWith("module-info.class")) return;
                out.add(new ClassData(new ClassName(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'))));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
