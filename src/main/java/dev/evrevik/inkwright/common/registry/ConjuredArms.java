/*
 * Registers the three conjured arms as single-stack items and adds them to creative tab f_256797_.
 * register puts ITEMS on the given bus and hooks addCreative onto that same bus by listener, with
 * no annotation. Calling it is therefore the only thing that makes the items exist and show up in
 * the tab.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.arms.BladecrownItem;
import dev.evrevik.inkwright.common.item.arms.HoardgateItem;
import dev.evrevik.inkwright.common.item.arms.HurlfangItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The conjured arms: the Hoardgate, the Hurlfang and the Bladecrown, and their creative
 * tab entries.
 */
public final class ConjuredArms {

    private ConjuredArms() {
    }

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    public static final RegistryObject<Item> HOARDGATE = ITEMS.register("hoardgate",
            () -> new HoardgateItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> HURLFANG = ITEMS.register("hurlfang",
            () -> new HurlfangItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> BLADECROWN = ITEMS.register("bladecrown",
            () -> new BladecrownItem(new Item.Properties().m_41487_(1)));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        // The listener has to be on the same bus as ITEMS, because addCreative calls get() on each
        // entry with no isPresent check.
        modBus.addListener(ConjuredArms::addCreative);
    }

    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Only this tab receives the arms; every other tab's event returns at once.
        if (event.getTabKey() != CreativeModeTabs.f_256797_) return;
        event.m_246326_(HOARDGATE.get());
        event.m_246326_(HURLFANG.get());
        event.m_246326_(BLADECROWN.get());
    }
}
