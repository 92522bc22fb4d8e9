/*
 * Registers three item entries and lists them in one built-in creative tab. Callers pass the mod
 * event bus to register, which attaches ITEMS and subscribes addCreative. The listener then runs
 * once for each tab being filled and acts only for CreativeModeTabs.f_256797_.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.arms.HarrowchainItem;
import dev.evrevik.inkwright.common.item.arms.HollowbowItem;
import dev.evrevik.inkwright.common.item.arms.WrackspearItem;

import java.util.List;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Reaching arms. register() hangs off the mod bus. */
public final class ReachingArms {
    private ReachingArms() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    /**
     * Each supplier runs at item registration, so HarrowchainItem, WrackspearItem and
     * HollowbowItem are only constructed then. Their m_41503_ values are 128, 192 and 256, and all
     * three get Rarity.UNCOMMON.
     */
    public static final RegistryObject<Item> HARROWCHAIN = ITEMS.register("harrowchain",
            () -> new HarrowchainItem(new Item.Properties().m_41503_(128)
                    .m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Item> WRACKSPEAR = ITEMS.register("wrackspear",
            () -> new WrackspearItem(new Item.Properties().m_41503_(192)
                    .m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Item> HOLLOWBOW = ITEMS.register("hollowbow",
            () -> new HollowbowItem(new Item.Properties().m_41503_(256)
                    .m_41497_(Rarity.UNCOMMON)));

    /**
     * Both steps must happen before the mod bus fires its registry and tab-content events, or the
     * items and their tab entries never appear.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(ReachingArms::addCreative);
    }

    /**
     * Returns early for every other tab, so the arms are offered only when f_256797_ is being
     * filled.
     */
    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CreativeModeTabs.f_256797_) {
            return;
        }
        // The fixed list sets the order: harrowchain, wrackspear, hollowbow. isPresent skips any
        // entry that did not register, because get() on an absent RegistryObject throws.
        for (RegistryObject<Item> arm : List.of(HARROWCHAIN, WRACKSPEAR, HOLLOWBOW)) {
            if (arm.isPresent()) {
                event.m_246326_(arm.get());
            }
        }
    }
}
