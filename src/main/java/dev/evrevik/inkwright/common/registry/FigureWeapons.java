/*
 * Registers four figure weapons as single-stack items and adds them to creative tab f_256869_.
 * register attaches ITEMS to the mod bus and adds addCreative as a plain listener, so both steps
 * depend on that one call. The tab key is the same one CarrierItems and ConvertingWeapons use, so
 * these items appear alongside theirs.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.weapon.AnsweringIronItem;
import dev.evrevik.inkwright.common.item.weapon.CopyistsFrameItem;
import dev.evrevik.inkwright.common.item.weapon.RecutFrameItem;
import dev.evrevik.inkwright.common.item.weapon.TurnedHaftItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The figure weapons: Recut Frame, Answering Iron, Turned Haft and Copyist's Frame, and
 * their creative tab entries.
 */
public final class FigureWeapons {

    private FigureWeapons() {
    }

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    public static final RegistryObject<Item> RECUT_FRAME = ITEMS.register("recut_frame",
            () -> new RecutFrameItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> ANSWERING_IRON = ITEMS.register("answering_iron",
            () -> new AnsweringIronItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> TURNED_HAFT = ITEMS.register("turned_haft",
            () -> new TurnedHaftItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> COPYISTS_FRAME = ITEMS.register("copyists_frame",
            () -> new CopyistsFrameItem(new Item.Properties().m_41487_(1)));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        // addCreative calls get() on each entry with no isPresent check, so it needs ITEMS
        // registered on this same bus.
        modBus.addListener(FigureWeapons::addCreative);
    }

    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab's event returns here; the four weapons are added in a fixed order.
        if (event.getTabKey() != CreativeModeTabs.f_256869_) return;
        event.m_246326_(RECUT_FRAME.get());
        event.m_246326_(ANSWERING_IRON.get());
        event.m_246326_(TURNED_HAFT.get());
        event.m_246326_(COPYISTS_FRAME.get());
    }
}
