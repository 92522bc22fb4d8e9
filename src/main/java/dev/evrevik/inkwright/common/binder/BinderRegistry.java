package dev.evrevik.inkwright.common.binder;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registry homes for the binder content — the diagram binder item, the leaf item, and the pinned-leaf
 * entity.
 */
public final class BinderRegistry {

    /**
     * Both registers use the "inkwright" namespace, which must match the modid used by
     * BinderHooks.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    /** The binder. Stacks to one. */
    public static final RegistryObject<DiagramBinderItem> BINDER = ITEMS.register("diagram_binder",
            () -> new DiagramBinderItem(new Item.Properties().m_41487_(1)));

    /** A bound leaf, as an item. Stacks to one. */
    public static final RegistryObject<LeafItem> LEAF = ITEMS.register("binder_leaf",
            () -> new LeafItem(new Item.Properties().m_41487_(1)));

    /** The pinned leaf world-entity. */
    public static final RegistryObject<EntityType<PinnedLeafEntity>> PINNED_LEAF = ENTITIES.register("pinned_leaf",
            () -> EntityType.Builder.<PinnedLeafEntity>m_20704_(PinnedLeafEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20698_().m_20702_(10)
                    .m_20717_(Integer.MAX_VALUE).m_20712_("pinned_leaf"));

    private BinderRegistry() {}

    /**
     * Pass the mod event bus. The deferred registers and the creative-tab event both belong to it.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        ENTITIES.register(bus);
        bus.addListener(BinderRegistry::creative);
    }

    /** Adds the binder to the creative tab. */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the binder goes into this tab; the leaf item is added to none here.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) event.m_246326_(BINDER.get());
    }
}
