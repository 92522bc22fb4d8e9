/*
 * Registers five items in one deferred register and files them in creative tabs. register(bus)
 * must be called for the items to exist. The nested CreativeTab subscriber then handles the same
 * tab-contents event twice. One handler puts four carriers in tab f_256869_, the tab
 * ConvertingWeapons and FigureWeapons also fill, and the other puts only the countersigned sheet
 * in f_256968_.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.AskingCoinItem;
import dev.evrevik.inkwright.common.item.CarriedFocusItem;
import dev.evrevik.inkwright.common.item.CountersignedSheetItem;
import dev.evrevik.inkwright.common.item.DeadWrightsStylusItem;
import dev.evrevik.inkwright.common.item.TetherRingItem;

import java.util.List;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The carrier items: countersigned sheet, carried focus, tether ring, asking coin and stylus. */
public final class CarrierItems {

    private CarrierItems() {
    }

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    /**
     * Unlike the stack-count properties on the other three, the sheet and the stylus are built
     * with m_41503_, at 12 and 160.
     */
    public static final RegistryObject<Item> COUNTERSIGNED_SHEET = ITEMS.register("countersigned_sheet",
            () -> new CountersignedSheetItem(new Item.Properties().m_41503_(12)));

    public static final RegistryObject<Item> CARRIED_FOCUS = ITEMS.register("carried_focus",
            () -> new CarriedFocusItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> TETHER_RING = ITEMS.register("tether_ring",
            () -> new TetherRingItem(new Item.Properties().m_41487_(16)));

    public static final RegistryObject<Item> ASKING_COIN = ITEMS.register("asking_coin",
            () -> new AskingCoinItem(new Item.Properties().m_41487_(16)));

    public static final RegistryObject<Item> DEAD_WRIGHTS_STYLUS = ITEMS.register("dead_wrights_stylus",
            () -> new DeadWrightsStylusItem(new Item.Properties().m_41503_(160)));

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    /** Files the held carriers in one creative tab and the sheet among the ingredients. */
    @Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class CreativeTab {

        private CreativeTab() {
        }

        /**
         * The sheet is deliberately absent from this list; buildIngredients files it in a
         * different tab.
         */
        @SubscribeEvent
        public static void build(BuildCreativeModeTabContentsEvent event) {
            if (event.getTabKey() != CreativeModeTabs.f_256869_) return;
            // isPresent skips any entry that did not register, instead of failing the whole tab
            // build.
            for (RegistryObject<Item> held : List.of(CARRIED_FOCUS, TETHER_RING,
                    ASKING_COIN, DEAD_WRIGHTS_STYLUS))
                if (held.isPresent()) event.m_246326_(held.get());
        }

        @SubscribeEvent
        public static void buildIngredients(BuildCreativeModeTabContentsEvent event) {
            // Both handlers receive every tab event, and each one filters on its own tab key, so
            // neither adds items to the other's tab.
            if (event.getTabKey() == CreativeModeTabs.f_256968_ && COUNTERSIGNED_SHEET.isPresent())
                event.m_246326_(COUNTERSIGNED_SHEET.get());
        }
    }
}
