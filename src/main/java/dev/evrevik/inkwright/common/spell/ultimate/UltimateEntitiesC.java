/*
 * Registers the ink titan's entity type and its attributes. A deferred register is attached to the
 * mod event bus when the class loads, and the type is created when the registries fill. The
 * attribute event then pairs the type with the titan's attribute set.
 */
package dev.evrevik.inkwright.common.spell.ultimate;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the ink titan's entity type and its attributes.
 */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UltimateEntitiesC {

    private UltimateEntitiesC() {}

    /**
     * Entries made through this register exist only after it is attached to the mod bus below.
     */
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    /**
     * The builder's width and height come from the same constants as the titan's fixed hitbox, so
     * both sizes agree.
     */
    public static final RegistryObject<EntityType<InkTitanEntity>> INK_TITAN = TYPES.register(
            InkTitanEntity.BODY, () -> EntityType.Builder.m_20704_(InkTitanEntity::new, MobCategory.MISC)
                    .m_20699_(InkTitanEntity.WIDE, InkTitanEntity.TALL)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(16)
                    .m_20717_(2)
                    .m_20712_(InkTitanEntity.BODY));

    static {
        // Without this step the type is never registered, and any later INK_TITAN.get() would
        // fail.
        TYPES.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // get() resolves here because the attribute event fires after the registries are filled.
        event.put(INK_TITAN.get(), InkTitanEntity.titanAttributes().m_22265_());
    }
}
