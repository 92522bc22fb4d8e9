/*
 * Registers two unstackable items, the stylus and the Philosopher's Stone, under the inkwright
 * namespace through a deferred register. register hooks that register and the creative-tab
 * listener onto the given bus.
 */
package dev.evrevik.inkwright.common.philosopher;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The Philosopher chain's items -- the stylus and the Philosopher's Stone. */
public final class PhilosopherContent {

    private PhilosopherContent() {
    }

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    public static final RegistryObject<Item> EQUATION_STYLUS = ITEMS.register("equation_stylus",
        () -> new EquationStylusItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /**
     * The Stone gets one more property call than the stylus, in addition to its rarity and stack
     * size of one.
     */
    public static final RegistryObject<Item> STONE = ITEMS.register("philosophers_stone",
        () -> new PhilosophersStoneItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * This must run during mod setup so the deferred entries exist before the RegistryObjects are
     * resolved.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        bus.addListener(PhilosopherContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only one creative tab receives an entry.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            // Only the stylus is listed; the Stone is not.
            event.m_246326_(EQUATION_STYLUS.get());
        }
    }
}
