// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceProvider: only what Inkwright uses; not the real class.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    /** getResource(id) */
    Optional<Resource> m_213713_(ResourceLocation id);

    /** getResourceOrThrow(id) */
    default Resource m_215593_(ResourceLocation id) throws FileNotFoundException {
        return m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** open(id) */
    default InputStream m_215595_(ResourceLocation id) throws IOException {
        return m_215593_(id).m_215507_();
    }

    /** openAsReader(id) */
    default BufferedReader m_215597_(ResourceLocation id) throws IOException {
        return m_215593_(id).m_215508_();
    }
}
