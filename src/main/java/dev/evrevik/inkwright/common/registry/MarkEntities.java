/*
 * Registers one entity type in the MISC category. The static block attaches the register to the
 * mod bus first and adds the falling_pillar entry after. This works because a deferred register
 * accepts entries until its registry event fires, and that cannot happen while the class is still
 * initializing.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.entity.mark.FallingPillarEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MarkEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    public static final RegistryObject<EntityType<FallingPillarEntity>> FALLING_PILLAR;

    static {
        ENTITIES.register(FMLJavaModLoadingContext.get().getModEventBus());
        // The field is final but is assigned in the static block, so the assignment must stay in
        // this block; moving the entry outside would leave the field unassigned. The builder
        // receives 0.1F twice, two no-argument calls, then 10 and 20, where FleshEntities passes
        // 10 and 3 to the same two methods.
        FALLING_PILLAR = ENTITIES.register("falling_pillar",
                () -> EntityType.Builder.m_20704_(FallingPillarEntity::new, MobCategory.MISC)
                        .m_20699_(0.1F, 0.1F)
                        .m_20698_()
                        .m_20719_()
                        .m_20702_(10)
                        .m_20717_(20)
                        .m_20712_("falling_pillar"));
    }

    private MarkEntities() {
    }
}
