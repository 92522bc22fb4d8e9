/*
 * Registers the five entity types of the magma serpent fight in a deferred register under the
 * inkwright namespace: the serpent as a MONSTER, and the glob, pool, wave and vent as MISC. Each
 * type is built by a supplier, so its builder chain runs only when the register fires, not when
 * the field is set. A static block hooks the register onto the mod event bus once the class loads,
 * and an event handler gives attributes to the serpent alone.
 */
package dev.evrevik.inkwright.common.entity.serpent;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Entity types of the magma serpent fight. */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SerpentEntities {

    private SerpentEntities() {}

    /**
     * Must be declared above the RegistryObject fields, since static initializers run in textual
     * order and those fields call register on it.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    public static final RegistryObject<EntityType<MagmaSerpent>> MAGMA_SERPENT = ENTITIES.register(
            "magma_serpent",
            () -> EntityType.Builder.<MagmaSerpent>m_20704_(MagmaSerpent::new, MobCategory.MONSTER)
                    .m_20699_(2.0f, 2.0f).m_20719_().m_20702_(16)
                    .m_20717_(1).m_20712_("magma_serpent"));

    public static final RegistryObject<EntityType<MagmaGlob>> MAGMA_GLOB = ENTITIES.register(
            "magma_glob",
            () -> EntityType.Builder.<MagmaGlob>m_20704_(MagmaGlob::new, MobCategory.MISC)
                    .m_20699_(0.9f, 0.9f).m_20719_().m_20698_().m_20702_(8)
                    .m_20717_(1).m_20712_("magma_glob"));

    /**
     * Pool and vent pass 20 to m_20717_ where serpent, glob and wave pass 1.
     */
    public static final RegistryObject<EntityType<MoltenPool>> MOLTEN_POOL = ENTITIES.register(
            "molten_pool",
            () -> EntityType.Builder.<MoltenPool>m_20704_(MoltenPool::new, MobCategory.MISC)
                    .m_20699_(1.0f, 0.2f).m_20719_().m_20698_().m_20702_(8)
                    .m_20717_(20).m_20712_("molten_pool"));

    public static final RegistryObject<EntityType<MagmaWave>> MAGMA_WAVE = ENTITIES.register(
            "magma_wave",
            () -> EntityType.Builder.<MagmaWave>m_20704_(MagmaWave::new, MobCategory.MISC)
                    .m_20699_(1.0f, 0.2f).m_20719_().m_20698_().m_20702_(8)
                    .m_20717_(1).m_20712_("magma_wave"));

    public static final RegistryObject<EntityType<MagmaVent>> MAGMA_VENT = ENTITIES.register(
            "magma_vent",
            () -> EntityType.Builder.<MagmaVent>m_20704_(MagmaVent::new, MobCategory.MISC)
                    .m_20699_(1.0f, 0.2f).m_20719_().m_20698_().m_20702_(8)
                    .m_20717_(20).m_20712_("magma_vent"));

    // Hooks the register onto the mod event bus when the class loads.
    static {
        // Comes after every register call, so all five entries are in place before the register is
        // attached to the bus.
        ENTITIES.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    @SubscribeEvent
    public static void createSerpentAttributes(EntityAttributeCreationEvent event) {
        // MAGMA_SERPENT.get() resolves only once the register has fired; the other four types get
        // no attributes here.
        event.put(MAGMA_SERPENT.get(), MagmaSerpent.attributes().m_22265_());
    }
}
