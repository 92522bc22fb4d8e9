/*
 * Reloads skeletal rig models from JSON files under "rigs" on every resource reload and publishes
 * them as an immutable map keyed by rig id. On the render thread it then deletes the old GPU
 * meshes, registers each rig's textures and uploads the meshes in advance. A file that fails to
 * parse is logged and left out, and the other files still load.
 */
package dev.evrevik.inkwright.client.render.rig;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class RigAssets implements ResourceManagerReloadListener {
    /**
     * Volatile and replaced as a whole, so readers on any thread see either the old map or the new
     * one, never one half built.
     */
    private static volatile Map<ResourceLocation, RigModel> models = Map.of();

    public static RigModel get(ResourceLocation id) {
        return models.get(id);
    }

    /**
     * Looks the rig up in the "inkwright" namespace; an unknown rig counts as not mipmapped.
     */
    static boolean mipmapped(String rig) {
        RigModel m = models.get(new ResourceLocation("inkwright", rig));
        return m != null && m.mipmaps;
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        Map<ResourceLocation, RigModel> next = new HashMap<>();
        // Takes .json files but skips those ending in .import.json.
        for (var entry : manager.m_214159_("rigs",
                p -> p.m_135815_().endsWith(".json") && !p.m_135815_().endsWith(".import.json")).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.m_135815_();
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().m_215507_(), StandardCharsets.UTF_8)) {
                var model = RigModel.read(reader);
                // Strips the 5-character "rigs/" prefix and the 5-character ".json" suffix, so
                // "rigs/foo.json" becomes the id "foo".
                next.put(new ResourceLocation(file.m_135827_(), path.substring(5, path.length() - 5)), model);
                LogUtils.getLogger().info("Loaded skeletal mesh {}: {} vertices, {} clips",
                        file, model.positions.length / 3, model.clips.length);
            } catch (Exception failure) {
                LogUtils.getLogger().error("Cannot load skeletal model {}", file, failure);
            }
        }
        // Published as an immutable copy; the warm step below still reads next directly.
        models = Map.copyOf(next);
        // Holds all GL and texture-manager work, which is why it is dispatched by the
        // render-thread check at the end.
        Runnable warm = () -> {
            // Deleting the old meshes first releases GL objects built for models from the previous
            // reload.
            GpuRigMesh.reset();
            var textures = net.minecraft.client.Minecraft.m_91087_().m_91097_();
            for (var modelEntry : next.entrySet())
                for (String map : java.util.List.of("base_color", "metallic_roughness", "normal")) {
                    var id = modelEntry.getKey();
                    var texture = new ResourceLocation(id.m_135827_(),
                            "textures/entity/" + id.m_135815_() + "/" + map + ".png");
                    // The auctioneer's normal map is optional and is skipped when the resource is
                    // missing.
                    if (map.equals("normal") && id.m_135815_().equals("auctioneer")
                            && manager.m_213713_(texture).isEmpty()) {
                        continue;
                    }
                    // Mipmapped rigs register a SerpentTexture under the path through m_118495_;
                    // other rigs go through m_118506_.
                    if (modelEntry.getValue().mipmaps) {
                        textures.m_118495_(texture, new dev.evrevik.inkwright.client.render.serpent.SerpentTexture(texture));
                    } else {
                        textures.m_118506_(texture);
                    }
                }
            // Every rig except the auctioneer has its mesh uploaded now; an upload failure such as
            // an unsupported joint count is logged, and the remaining rigs continue.
            for (var modelEntry : next.entrySet())
                if (!modelEntry.getKey().m_135815_().equals("auctioneer")) {
                    try {
                        GpuRigMesh.get(modelEntry.getValue());
                    } catch (RuntimeException failure) {
                        LogUtils.getLogger().error("Cannot upload skeletal mesh {}",
                                modelEntry.getKey(), failure);
                    }
                }
        };
        // Runs at once when already on the render thread, otherwise queues it as a render call.
        if (RenderSystem.isOnRenderThread()) {
            warm.run();
        } else {
            RenderSystem.recordRenderCall(warm::run);
        }
    }
}
