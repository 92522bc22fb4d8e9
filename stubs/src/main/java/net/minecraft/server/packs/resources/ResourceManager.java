// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager: only what Inkwright uses; not the real class.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** getNamespaces() */
    Set<String> m_7187_();

    /** listResources(folder, filter): files under namespace:folder/..., keyed by their full id */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);
}
