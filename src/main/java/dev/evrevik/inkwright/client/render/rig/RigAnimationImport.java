/*
 * Reads a JSON animation pack, checks it against a base RigModel, and returns that model carrying
 * the pack's clips; export writes a model's nodes and clips in the same version-1 format, which
 * gives a template the importer accepts. Checks run in order: file size, parse, version and rig
 * id, identical skeleton, clip count, then each clip's name, duration, channels and keyframes. The
 * first failure throws, and no model is returned.
 */
package dev.evrevik.inkwright.client.render.rig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

/** Bounded, creature-bound animation packs. */
public final class RigAnimationImport {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 32 MiB, checked from the file size before any parsing.
     */
    private static final long MAX_BYTES = 32L * 1024L * 1024L;
    private static final int MAX_CLIPS = 128;
    private static final int MAX_KEYS = 10_000;
    private static final float MAX_DURATION = 5F * 60F;
    private static final float MAX_ABS_COORDINATE = 1_000F;

    public record Pack(int version, String rigId, RigModel.Node[] nodes, RigModel.Clip[] clips) {
    }

    public static RigModel read(Path path, String id, RigModel base) throws IOException {
        if (Files.size(path) > MAX_BYTES) {
            throw new IOException("Animation file exceeds 32 MB");
        }
        Pack p;
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Gson yields null for an empty file, which the next check rejects.
            p = JSON.fromJson(reader, Pack.class);
        }
        if (p == null || p.version() != 1 || !id.equals(p.rigId())) {
            throw new IllegalArgumentException("Select the matching creature / version 1 animation pack");
        }
        // Compares the skeletons as JSON trees, so every field and the node order must match
        // exactly without relying on Node.equals.
        if (!JSON.toJsonTree(base.nodes).equals(JSON.toJsonTree(p.nodes()))) {
            throw new IllegalArgumentException("Skeleton differs: use the selected creature's exported template");
        }
        // Between 1 and 128 clips.
        if (p.clips() == null || p.clips().length == 0 || p.clips().length > MAX_CLIPS) {
            throw new IllegalArgumentException("Expected 1 to " + MAX_CLIPS + " clips");
        }
        var names = new HashSet<String>();
        for (RigModel.Clip clip : p.clips()) {
            // Names must be non-blank, at most 100 characters and unique within the pack
            // (names.add returns false for a repeat); durations must be finite and in (0, 300]
            // seconds.
            if (clip == null || clip.name == null || clip.name.isBlank() || clip.name.length() > 100
                    || !names.add(clip.name) || !Float.isFinite(clip.duration)
                    || clip.duration <= 0F || clip.duration > MAX_DURATION) {
                throw new IllegalArgumentException("Invalid clip name or duration (maximum 300 seconds)");
            }
            // Three channels per node is the ceiling, because the tracks check allows each node
            // one rotation, one translation and one scale track.
            if (clip.channels == null || clip.channels.length == 0 || clip.channels.length > base.nodes.length * 3) {
                throw new IllegalArgumentException("Invalid channel count");
            }
            var tracks = new HashSet<String>();
            for (RigModel.Channel c : clip.channels) {
                if (c == null || c.node < 0 || c.node >= base.nodes.length
                        || c.path == null || !Set.of("rotation", "translation", "scale").contains(c.path)
                        || !tracks.add(c.node + ":" + c.path)) {
                    throw new IllegalArgumentException("Invalid or repeated bone channel");
                }
                // Rotation keys are quaternions with four components; translation and scale have
                // three.
                int width = c.path.equals("rotation") ? 4 : 3;
                if (c.times == null || c.times.length == 0 || c.times.length > MAX_KEYS
                        || c.values == null || c.values.length != c.times.length * width) {
                    throw new IllegalArgumentException("Invalid keyframe arrays");
                }
                for (int i = 0; i < c.times.length; i++) {
                    float t = c.times[i];
                    // Times must strictly increase and lie in [0, duration + 0.001]; with duration
                    // 2, a key at 2.0005 passes and one at 2.002 fails.
                    if (!Float.isFinite(t) || t < 0F || t > clip.duration + .001F
                            || i > 0 && t <= c.times[i - 1]) {
                        throw new IllegalArgumentException("Key times must increase within clip duration");
                    }
                    float norm = 0F;
                    for (int k = 0; k < width; k++) {
                        float v = c.values[i * width + k];
                        if (!Float.isFinite(v) || Math.abs(v) > MAX_ABS_COORDINATE) {
                            throw new IllegalArgumentException("Invalid transform");
                        }
                        norm += v * v;
                        // Each scale component must lie between 0.01 and 20.
                        if (c.path.equals("scale") && (v < .01F || v > 20F)) {
                            throw new IllegalArgumentException("Scale outside preview limits");
                        }
                    }
                    // Accepts a squared length within 0.02 of 1: (0, 0, 0, 0.99) gives 0.9801 and
                    // passes, while 0.98 gives 0.9604 and fails.
                    if (width == 4 && Math.abs(norm - 1F) > .02F) {
                        throw new IllegalArgumentException("Rotation quaternion is not normalized");
                    }
                }
            }
        }
        // Only the clips come from the pack; the nodes stay those of base.
        return base.withClips(p.clips());
    }

    public static void export(Path path, String id, RigModel model) throws IOException {
        // CREATE_NEW makes the write fail if the file already exists, so an existing file is never
        // overwritten.
        Files.createDirectories(path.getParent());
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW)) {
            JSON.toJson(new Pack(1, id, model.nodes, model.clips), writer);
        }
    }
}
