package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.entity.SuppliedSpiritEntity;
import dev.evrevik.inkwright.common.entity.SuppliedSpiritKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * One entity type per supplied spirit kind, registered under the kind's id
 * ({@code inkwright:debt_collector} and so on), which bonds and trials look the types up by.
 */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SuppliedSpiritRegistration {
    private SuppliedSpiritRegistration() {}

    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    /** Every kind's type, in the kinds' declaration order. */
    public static final Map<SuppliedSpiritKind, RegistryObject<EntityType<SuppliedSpiritEntity>>> CREATURES;

    static {
        Map<SuppliedSpiritKind, RegistryObject<EntityType<SuppliedSpiritEntity>>> creatures =
                new EnumMap<>(SuppliedSpiritKind.class);
        for (SuppliedSpiritKind kind : SuppliedSpiritKind.values()) {
            // Each pass captures its own kind, so every factory builds the spirit of its own type.
            creatures.put(kind, TYPES.register(kind.id, () -> EntityType.Builder
                    .<SuppliedSpiritEntity>m_20704_((type, level) -> new SuppliedSpiritEntity(type, level, kind),
                            MobCategory.MONSTER)
                    .m_20699_(kind.width, kind.height)
                    .m_20702_(12)
                    .m_20712_(kind.id)));
        }
        CREATURES = Collections.unmodifiableMap(creatures);
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Nothing else gives these types their attributes; a spirit without them cannot spawn.
        CREATURES.forEach((kind, type) -> event.put(type.get(), SuppliedSpiritEntity.attributes(kind).m_22265_()));
    }
}
