// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Advancement: only what Inkwright uses; not the real class.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** An advancement read from data: its id and the names of its criteria. */
public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;

    public Advancement(ResourceLocation id, List<String> criteria) {
        this.id = id;
        this.criteria = List.copyOf(criteria);
    }

    /** Host-internal: the criterion names. */
    public List<String> criteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "Advancement[" + id + "]";
    }
}
