/*
 * Registers two entity types under the "inkwright" namespace and supplies their attributes.
 * AUCTIONEER holds the "auctioneer_preview" type in category MISC, and BOSS holds "auctioneer" in
 * category MONSTER. The static initialiser puts the deferred register on the mod event bus. The
 * attributes handler then resolves both types, so it depends on that registration having happened.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.entity.AuctioneerEntity;
import dev.evrevik.inkwright.common.entity.AuctioneerPreviewEntity;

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
 * The two entity types of the Auctioneer: its preview and the boss itself.
 */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AuctioneerPreviewRegistration {

    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    public static final RegistryObject<EntityType<AuctioneerPreviewEntity>> AUCTIONEER =
            TYPES.register("auctioneer_preview", () -> EntityType.Builder
                    .<AuctioneerPreviewEntity>m_20704_(AuctioneerPreviewEntity::new, MobCategory.MISC)
                    .m_20699_(1.8F, 3.4F)
                    .m_20702_(10)
                    .m_20712_("auctioneer_preview"));

    public static final RegistryObject<EntityType<AuctioneerEntity>> BOSS =
            TYPES.register("auctioneer", () -> EntityType.Builder
                    .<AuctioneerEntity>m_20704_(AuctioneerEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.8F, 3.4F)
                    .m_20702_(12)
                    .m_20712_("auctioneer"));

    static {
        // The deferred register is attached when this class is initialised; until then neither
        // RegistryObject above can resolve.
        TYPES.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Each type gets its own attribute builder; any entity type registered in TYPES needs a
        // matching put here.
        event.put(AUCTIONEER.get(), AuctioneerPreviewEntity.attributes().m_22265_());
        event.put(BOSS.get(), AuctioneerEntity.attributes().m_22265_());
    }
}
