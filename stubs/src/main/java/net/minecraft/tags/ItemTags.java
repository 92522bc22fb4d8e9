// Stand-in for Minecraft 1.20.1's net.minecraft.tags.ItemTags: only what Inkwright uses; not the real class.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Tag keys only: what the tags hold comes from data (MappedRegistry.bindTag). */
public final class ItemTags {
    public static final TagKey<Item> f_13169_ = create(new ResourceLocation("minecraft", "unnamed_f_13169"));
    public static final TagKey<Item> f_13182_ = create(new ResourceLocation("minecraft", "unnamed_f_13182"));
    public static final TagKey<Item> f_271138_ = create(new ResourceLocation("minecraft", "unnamed_f_271138"));

    private ItemTags() {
    }

    /** Forge: create(id) */
    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256913_, id);
    }
}
