package dev.evrevik.inkwright.client.render.flesh;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.flesh.FleshMesh;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;

/**
 * The client's store of decoded {@code .flesh} meshes, keyed by resource id (the file
 * {@code assets/<ns>/flesh/<path>.flesh} is stored as {@code <ns>:<path>}).
 *
 * <p>A malformed file is logged and skipped rather than failing the whole resource reload;
 * it is simply absent from the store until a reload decodes it.
 */
public final class FleshAssets implements ResourceManagerReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String DIRECTORY = "flesh";
    private static final String SUFFIX = ".flesh";

    /**
     * Replaced as a whole on each reload, so a reader sees either the old map or the new one and
     * never a half-filled one. It starts empty, so get returns null until the first reload.
     */
    private static volatile Map<ResourceLocation, FleshMesh> meshes = Map.of();

    @Override
    public void m_6213_(ResourceManager manager) {
        Map<ResourceLocation, FleshMesh> loaded = new HashMap<>();

        for (Map.Entry<ResourceLocation, Resource> entry : manager
                .m_214159_(DIRECTORY, id -> id.m_135815_().endsWith(SUFFIX)).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.m_135815_();
            // Strips the "flesh/" prefix and the ".flesh" suffix. For example,
            // inkwright:flesh/flesh_proof.flesh becomes inkwright:flesh_proof, where the prefix
            // length 6 is the directory name plus its slash.
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    path.substring(DIRECTORY.length() + 1, path.length() - SUFFIX.length()));

            try (InputStream in = entry.getValue().m_215507_()) {
                FleshMesh mesh = FleshMesh.parse(in);
                loaded.put(id, mesh);
                LOGGER.info("Loaded flesh mesh {}: {} verts, {} tris, {} frames at {} fps, {} clips",
                        id, mesh.vertCount(), mesh.triCount(), mesh.frameCount(), mesh.fps(), mesh.clipCount());
            } catch (IOException refusal) {
                // An IOException drops only this file, and the remaining files keep loading.
                LOGGER.error("Refusing flesh mesh {}: {}", file, refusal.getMessage());
            }
        }

        // Published as an immutable copy in one write, after every file has been tried.
        meshes = Map.copyOf(loaded);
    }

    /** The decoded mesh for {@code id}, or {@code null} if it is missing or failed to decode. */
    public static FleshMesh get(ResourceLocation id) {
        return meshes.get(id);
    }
}
