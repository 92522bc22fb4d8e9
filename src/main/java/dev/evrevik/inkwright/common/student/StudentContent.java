/*
 * Declares the college_student entity type through a deferred register and supplies its attribute
 * set when Forge asks for entity attributes. The type is built lazily at registration as a MISC
 * mob with a 0.6 by 1.8 hitbox, a client tracking range of 8 and updates every 3 ticks. register
 * must be given the mod event bus during mod construction, before the registry events fire.
 * Otherwise STUDENT stays empty and the attribute handler's get() fails.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the college student entity type and its attributes. */
public final class StudentContent {

    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    public static final RegistryObject<EntityType<CollegeStudentEntity>> STUDENT =
            TYPES.register("college_student",
                    () -> EntityType.Builder.<CollegeStudentEntity>m_20704_(CollegeStudentEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.8F)
                            .m_20702_(8)
                            .m_20717_(3)
                            .m_20712_("college_student"));

    private StudentContent() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    @Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Attributes {

        @SubscribeEvent
        public static void create(EntityAttributeCreationEvent event) {
            // This runs on the mod bus after registration, so STUDENT resolves here. Without this
            // entry the type would have no attributes to spawn with.
            event.put(STUDENT.get(), CollegeStudentEntity.attributes().m_22265_());
        }
    }
}
