/*
 * Registers the stormherd entity type, its spawn egg and a charged mob effect, and supplies the
 * entity's attributes and the egg's tab placement. register attaches the three private deferred
 * registers to the given bus. The two @SubscribeEvent methods are picked up through the class
 * annotation on the mod bus and run without being called. Both read RegistryObjects, so register
 * must have been called with that same mod bus.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.entity.stormherd.ChargedEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StormherdRegistration {
    private StormherdRegistration() {}

    /**
     * All three registers are private, so register is the only way they get attached.
     */
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "inkwright");

    /**
     * The builder gets 4.5F and 8.0F through m_20699_, 16 through m_20702_ and 1 through m_20717_.
     * It is then built with the id string "stormherd".
     */
    public static final RegistryObject<EntityType<StormherdEntity>> STORMHERD =
            TYPES.register("stormherd",
                    () -> EntityType.Builder.<StormherdEntity>m_20704_(StormherdEntity::new,
                                    MobCategory.MISC)
                            .m_20699_(4.5F, 8.0F)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20719_()
                            .m_20712_("stormherd"));

    /**
     * ForgeSpawnEggItem receives the RegistryObject, not the resolved type, so the egg can be
     * created in the item supplier. The two hex ints are the egg's base and spot colours.
     */
    public static final RegistryObject<Item> EGG =
            ITEMS.register("stormherd_spawn_egg",
                    () -> new ForgeSpawnEggItem(STORMHERD, 0x0B0D12, 0x3FA9FF,
                            new Item.Properties()));

    public static final RegistryObject<MobEffect> CHARGED =
            EFFECTS.register("charged", ChargedEffect::new);

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        ITEMS.register(bus);
        EFFECTS.register(bus);
    }

    @SubscribeEvent
    public static void stormherdAttributes(EntityAttributeCreationEvent event) {
        // Forge requires attributes for living entity types through this event. The builder from
        // StormherdEntity.attributes() is finished with m_22265_, and the result is stored for
        // STORMHERD.
        event.put(STORMHERD.get(), StormherdEntity.attributes().m_22265_());
    }

    @SubscribeEvent
    public static void stormherdEgg(BuildCreativeModeTabContentsEvent event) {
        // The built-in f_256731_ key is compared by reference, and the mod's tab is compared by
        // equals against ModSpawnEggs.CREATURES.getKey(). The egg is therefore listed once in each
        // of the two tabs.
        if (event.getTabKey() == CreativeModeTabs.f_256731_
                || event.getTabKey().equals(ModSpawnEggs.CREATURES.getKey())) {
            // accept takes EGG as a supplier, so the item is resolved only while the tab contents
            // are being built.
            event.accept(EGG);
        }
    }
}
