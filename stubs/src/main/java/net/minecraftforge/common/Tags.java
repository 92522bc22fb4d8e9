// Stand-in for Forge 47's net.minecraftforge.common.Tags: only what Inkwright uses; not the real class.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/** Forge's common tags (forge:...); their members come from the host's tag data. */
public class Tags {
    public static class Blocks {
        public static final TagKey<Block> COBBLESTONE = tag("cobblestone");
        public static final TagKey<Block> GLASS = tag("glass");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");
        public static final TagKey<Block> GRAVEL = tag("gravel");
        public static final TagKey<Block> ORES = tag("ores");

        private static TagKey<Block> tag(String name) {
            return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("forge", name));
        }
    }

    public static class Items {
        public static final TagKey<Item> COBBLESTONE = tag("cobblestone");
        public static final TagKey<Item> STONE = tag("stone");

        private static TagKey<Item> tag(String name) {
            return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", name));
        }
    }

    public static class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses"));
    }

    public static class Biomes {
        public static final TagKey<Biome> IS_DESERT = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("forge", "is_desert"));
    }
}
