/*
 * Registers four weapon items with fixed m_41503_ values and lists them in the
 * CreativeModeTabs.f_256869_ tab. It follows the same pattern as SpendingWeapons: register
 * attaches this class's own ITEMS register to the mod bus and subscribes addCreative. Nothing
 * appears unless register is called.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.weapon.CommonBillItem;
import dev.evrevik.inkwright.common.item.weapon.FugitiveEdgeItem;
import dev.evrevik.inkwright.common.item.weapon.ProofPressItem;
import dev.evrevik.inkwright.common.item.weapon.UnbrokenStrokeItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Storing weapons. register() hangs off the mod bus. */
public final class StoringWeapons {
    private StoringWeapons() {}

    /**
     * A separate deferred register on the same Forge item registry and namespace as the other
     * weapon classes. It must be attached on its own, which register does.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    /**
     * The m_41503_ values are 320, 220, 460 and 380 for unbroken stroke, fugitive edge, proof
     * press and common bill.
     */
    public static final RegistryObject<Item> UNBROKEN_STROKE =
            ITEMS.register("unbroken_stroke",
                    () -> new UnbrokenStrokeItem(new Item.Properties().m_41503_(320)));

    public static final RegistryObject<Item> FUGITIVE_EDGE =
            ITEMS.register("fugitive_edge",
                    () -> new FugitiveEdgeItem(new Item.Properties().m_41503_(220)));

    public static final RegistryObject<Item> PROOF_PRESS =
            ITEMS.register("proof_press",
                    () -> new ProofPressItem(new Item.Properties().m_41503_(460)));

    public static final RegistryObject<Item> COMMON_BILL =
            ITEMS.register("common_bill",
                    () -> new CommonBillItem(new Item.Properties().m_41503_(380)));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(StoringWeapons::addCreative);
    }

    /**
     * get() is called without isPresent, so a missing entry throws here. The same tab key is also
     * filled by SpendingWeapons, TakingWeapons and TallyRegistry, so groups appear in listener
     * order.
     */
    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CreativeModeTabs.f_256869_) {
            return;
        }
        // Order within this group: unbroken stroke, fugitive edge, proof press, common bill.
        event.m_246326_(UNBROKEN_STROKE.get());
        event.m_246326_(FUGITIVE_EDGE.get());
        event.m_246326_(PROOF_PRESS.get());
        event.m_246326_(COMMON_BILL.get());
    }
}
