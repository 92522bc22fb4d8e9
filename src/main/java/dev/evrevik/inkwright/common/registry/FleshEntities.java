/*
 * Registers one creature entity type under the "inkwright" namespace and gives it an attribute set
 * when the mod bus asks for attributes. The static block attaches the deferred register to the mod
 * event bus as soon as the class loads. The class-level subscriber annotation puts the attribute
 * handler on that same bus. The handler resolves FLESH_PROOF.get(), so it relies on the entity
 * registration having already run.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.entity.FleshProofEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FleshEntities {

    private FleshEntities() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    public static final RegistryObject<EntityType<FleshProofEntity>> FLESH_PROOF = ENTITIES.register("flesh_proof",
            () -> EntityType.Builder.m_20704_(FleshProofEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.0F, 0.75F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20712_("flesh_proof"));

    static {
        // Static initializers run in textual order, so FLESH_PROOF is already queued in ENTITIES
        // by the time the register is attached here.
        ENTITIES.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    @SubscribeEvent
    public static void createFleshAttributes(EntityAttributeCreationEvent event) {
        // The key is the registered type and the value is the set built from
        // FleshProofEntity.attributes(). Entities of this type get their attributes from this
        // entry.
        event.put(FLESH_PROOF.get(), FleshProofEntity.attributes().m_22265_());
    }
}
