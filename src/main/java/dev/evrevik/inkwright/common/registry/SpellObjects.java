/*
 * Registers one entity type, spell_object, straight from RegisterEvent rather than through a
 * deferred register, and keeps the built instance in a static field. The class annotation
 * subscribes it to the mod bus, so no register call is needed. get() returns null until the
 * entity-type registry event has run.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.entity.spell.SpellObjectEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpellObjects {
    private SpellObjects() {}

    public static final ResourceLocation ID =
            new ResourceLocation("inkwright", "spell_object");

    /**
     * Set only inside the RegisterEvent callback and read through get().
     */
    private static EntityType<SpellObjectEntity> type;

    public static EntityType<SpellObjectEntity> get() {
        return type;
    }

    @SubscribeEvent
    public static void registerSpellObjects(RegisterEvent event) {
        // RegisterEvent fires once per registry, and event.register runs this lambda only for the
        // entity-type registry key.
        event.register(Registries.f_256939_, helper -> {
            EntityType<SpellObjectEntity> built = EntityType.Builder
                    .<SpellObjectEntity>m_20704_(SpellObjectEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 0.5F)
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_(ID.toString());
            // type is assigned after helper.register returns, so if registration throws, get()
            // keeps returning null.
            helper.register(ID, built);
            type = built;
        });
    }
}
