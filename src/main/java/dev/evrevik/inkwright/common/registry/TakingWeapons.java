/*
 * Registers four weapon items with fixed m_41503_ values and lists them in the
 * CreativeModeTabs.f_256869_ tab. register attaches ITEMS to the mod bus and subscribes
 * addCreative. The listener walks a fixed list and skips entries that are absent, as ReachingArms
 * does.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.weapon.FallowPikeItem;
import dev.evrevik.inkwright.common.item.weapon.LettingFleamItem;
import dev.evrevik.inkwright.common.item.weapon.SeamHookItem;
import dev.evrevik.inkwright.common.item.weapon.TitheBladeItem;

import java.util.List;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Taking weapons. register() hangs off the mod bus. */
public final class TakingWeapons {
    private TakingWeapons() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    /**
     * The m_41503_ values are 250, 320, 180 and 120 for tithe blade, fallow pike, letting fleam
     * and seam hook.
     */
    public static final RegistryObject<Item> TITHE_BLADE =
            ITEMS.register("tithe_blade",
                    () -> new TitheBladeItem(new Item.Properties().m_41503_(250)));

    public static final RegistryObject<Item> FALLOW_PIKE =
            ITEMS.register("fallow_pike",
                    () -> new FallowPikeItem(new Item.Properties().m_41503_(320)));

    public static final RegistryObject<Item> LETTING_FLEAM =
            ITEMS.register("letting_fleam",
                    () -> new LettingFleamItem(new Item.Properties().m_41503_(180)));

    public static final RegistryObject<Item> SEAM_HOOK =
            ITEMS.register("seam_hook",
                    () -> new SeamHookItem(new Item.Properties().m_41503_(120)));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(TakingWeapons::addCreative);
    }

    /**
     * Returns early for every tab except f_256869_, the tab that SpendingWeapons, StoringWeapons
     * and TallyRegistry also fill.
     */
    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CreativeModeTabs.f_256869_) {
            return;
        }
        // The list fixes the order: tithe blade, fallow pike, letting fleam, seam hook. isPresent
        // makes a missing entry drop out instead of throwing.
        for (RegistryObject<Item> weapon : List.of(TITHE_BLADE, FALLOW_PIKE,
                LETTING_FLEAM, SEAM_HOOK)) {
            if (weapon.isPresent()) {
                event.m_246326_(weapon.get());
            }
        }
    }
}
