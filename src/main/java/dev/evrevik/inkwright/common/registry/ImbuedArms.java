/*
 * Declares three weapon items in the "inkwright" item register and lists them in one creative tab.
 * Nothing happens until a caller passes the mod event bus to register. That call attaches the
 * register and adds the tab listener, so the items and their tab entries arrive together. Each
 * supplier builds a fresh Properties with the same m_41487_(1) call.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.arms.CullingGlaiveItem;
import dev.evrevik.inkwright.common.item.arms.KindledHiltItem;
import dev.evrevik.inkwright.common.item.arms.StarvelingGreatswordItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ImbuedArms {

    private ImbuedArms() {
    }

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    public static final RegistryObject<Item> KINDLED_HILT = ITEMS.register("kindled_hilt",
            () -> new KindledHiltItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> CULLING_GLAIVE = ITEMS.register("culling_glaive",
            () -> new CullingGlaiveItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> STARVELING_GREATSWORD = ITEMS.register("starveling_greatsword",
            () -> new StarvelingGreatswordItem(new Item.Properties().m_41487_(1)));

    /**
     * Call this one time with the mod bus, not the game bus. The deferred register and the
     * creative listener both need the mod bus, and without this call none of the three items
     * exists.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(ImbuedArms::addCreative);
    }

    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        // The tab event fires once for each tab. Any key other than f_256797_ returns early, so
        // the items appear in that tab only. The keys are shared constants, so comparing by
        // reference works.
        if (event.getTabKey() != CreativeModeTabs.f_256797_) {
            return;
        }
        // The order of these calls is the order the items are added to the tab.
        event.m_246326_(KINDLED_HILT.get());
        event.m_246326_(CULLING_GLAIVE.get());
        event.m_246326_(STARVELING_GREATSWORD.get());
    }
}
