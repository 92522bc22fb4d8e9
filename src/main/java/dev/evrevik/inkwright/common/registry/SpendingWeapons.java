/*
 * Registers four weapon items, each given only an m_41503_ value, and lists them in the
 * CreativeModeTabs.f_256869_ tab. register must receive the mod bus: it attaches ITEMS and
 * subscribes addCreative. Unlike ReachingArms, the listener calls get() on each entry without
 * checking for presence.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.weapon.BlindstampItem;
import dev.evrevik.inkwright.common.item.weapon.DrawnEllItem;
import dev.evrevik.inkwright.common.item.weapon.SeamAwlItem;
import dev.evrevik.inkwright.common.item.weapon.SortsItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Spending weapons. register() hangs off the mod bus. */
public final class SpendingWeapons {
    private SpendingWeapons() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    /**
     * The m_41503_ values are 320, 180, 250 and 400 for drawn ell, seam awl, sorts and blindstamp.
     */
    public static final RegistryObject<Item> DRAWN_ELL =
            ITEMS.register("drawn_ell",
                    () -> new DrawnEllItem(new Item.Properties().m_41503_(320)));

    public static final RegistryObject<Item> SEAM_AWL =
            ITEMS.register("seam_awl",
                    () -> new SeamAwlItem(new Item.Properties().m_41503_(180)));

    public static final RegistryObject<Item> SORTS =
            ITEMS.register("sorts",
                    () -> new SortsItem(new Item.Properties().m_41503_(250)));

    public static final RegistryObject<Item> BLINDSTAMP =
            ITEMS.register("blindstamp",
                    () -> new BlindstampItem(new Item.Properties().m_41503_(400)));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(SpendingWeapons::addCreative);
    }

    /**
     * There is no isPresent check, so get() throws if any of the four is absent when f_256869_
     * fills. This relies on register having attached ITEMS first.
     */
    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CreativeModeTabs.f_256869_) {
            return;
        }
        // These four calls set the order within the group: drawn ell, seam awl, sorts, blindstamp.
        // StoringWeapons, TakingWeapons and TallyRegistry add to the same tab key, so the overall
        // order also depends on which listener runs first.
        event.m_246326_(DRAWN_ELL.get());
        event.m_246326_(SEAM_AWL.get());
        event.m_246326_(SORTS.get());
        event.m_246326_(BLINDSTAMP.get());
    }
}
