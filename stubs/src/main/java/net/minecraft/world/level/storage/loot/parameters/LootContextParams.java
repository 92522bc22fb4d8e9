// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.parameters.LootContextParams: only what Inkwright uses; not the real class.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class LootContextParams {
    public static final LootContextParam<Entity> f_81455_ = new LootContextParam<>(new ResourceLocation("this_entity"));
    public static final LootContextParam<Entity> f_81456_ = new LootContextParam<>(new ResourceLocation("killer_entity"));
    public static final LootContextParam<Entity> f_81458_ = new LootContextParam<>(new ResourceLocation("direct_killer_entity"));
}
