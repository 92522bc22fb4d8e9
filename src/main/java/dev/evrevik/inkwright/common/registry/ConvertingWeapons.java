/*
 * Registers four converting weapons as single-stack items and adds them to creative tab f_256869_.
 * register puts ITEMS on the mod bus and hooks addCreative by listener, so calling it is what both
 * registers the items and lists them. CarrierItems and FigureWeapons use the same tab key, so
 * their items share this tab.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.weapon.BenchDogItem;
import dev.evrevik.inkwright.common.item.weapon.CuttingGaugeItem;
import dev.evrevik.inkwright.common.item.weapon.PicketStakeItem;
import dev.evrevik.inkwright.common.item.weapon.SteppingRuleItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The converting weapons: Rule, Stake, Gauge and Dog, and their creative tab entries.
 */
public final class ConvertingWeapons {

    private ConvertingWeapons() {
    }

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    public static final RegistryObject<Item> STEPPING_RULE = ITEMS.register("stepping_rule",
            () -> new SteppingRuleItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> PICKET_STAKE = ITEMS.register("picket_stake",
            () -> new PicketStakeItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> CUTTING_GAUGE = ITEMS.register("cutting_gauge",
            () -> new CuttingGaugeItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> BENCH_DOG = ITEMS.register("bench_dog",
            () -> new BenchDogItem(new Item.Properties().m_41487_(1)));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        // The listener relies on ITEMS being on this same bus, since addCreative calls get() on
        // each entry without an isPresent check.
        modBus.addListener(ConvertingWeapons::addCreative);
    }

    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Events for any other tab return early; the four entries are added in this fixed order.
        if (event.getTabKey() != CreativeModeTabs.f_256869_) return;
        event.m_246326_(STEPPING_RULE.get());
        event.m_246326_(PICKET_STAKE.get());
        event.m_246326_(CUTTING_GAUGE.get());
        event.m_246326_(BENCH_DOG.get());
    }
}
