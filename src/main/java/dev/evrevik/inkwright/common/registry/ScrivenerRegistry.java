/*
 * Registers a point-of-interest type and a villager profession that refers to it. The POI covers
 * the states of ModBlocks.SCRIVENERS_TABLE. The profession matches POIs against that POI's
 * registry key, so register has to attach both deferred registers to the mod bus.
 */
package dev.evrevik.inkwright.common.registry;

import com.google.common.collect.ImmutableSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ScrivenerRegistry {
    private ScrivenerRegistry() {}

    public static final DeferredRegister<PoiType> POIS =
            DeferredRegister.create(ForgeRegistries.POI_TYPES, "inkwright");
    public static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(ForgeRegistries.VILLAGER_PROFESSIONS, "inkwright");

    /**
     * Copies every state from the table block's state definition into an immutable set, so any
     * state of the block counts as this POI. The two 1 arguments pass unchanged to PoiType's
     * constructor.
     */
    public static final RegistryObject<PoiType> SCRIVENERS_TABLE_POI = POIS.register(
            "scriveners_table",
            () -> new PoiType(ImmutableSet.copyOf(ModBlocks.SCRIVENERS_TABLE.get()
                    .m_49965_().m_61056_()), 1, 1));

    public static final RegistryObject<VillagerProfession> SCRIVENER = PROFESSIONS.register(
            "scrivener",
            () -> {
                // The key is read inside the supplier, when the profession registers. Both
                // predicates pass that same key to m_203565_, so one rule decides which POIs this
                // profession accepts for either check.
                var table = SCRIVENERS_TABLE_POI.getKey();
                return new VillagerProfession(
                        "scrivener",
                        poi -> poi.m_203565_(table),
                        poi -> poi.m_203565_(table),
                        ImmutableSet.of(),
                        ImmutableSet.of(),
                        SoundEvents.f_12565_);
            });

    /**
     * Attaches POIS as well as PROFESSIONS, since the profession's predicates refer to the POI's
     * key.
     */
    public static void register(IEventBus modBus) {
        POIS.register(modBus);
        PROFESSIONS.register(modBus);
    }
}
