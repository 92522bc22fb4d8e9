/*
 * Registers eight items and splits them across two creative tabs. Four use default Properties and
 * four call m_41487_(1). register attaches the item register and adds the tab listener; there is
 * no other shared state.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.OakGallInkItem;
import dev.evrevik.inkwright.common.item.QuicksilverItem;
import dev.evrevik.inkwright.common.item.ReadersGlassItem;
import dev.evrevik.inkwright.common.item.ResidueVaneItem;
import dev.evrevik.inkwright.common.item.SoundingPlumbItem;
import dev.evrevik.inkwright.common.item.TallowInkItem;
import dev.evrevik.inkwright.common.item.TallyStickItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MaterialItems {

    private MaterialItems() {
    }

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    /**
     * The three ink-like items use their own classes with default Properties. SLAG_GRIT is a plain
     * Item with no custom behaviour.
     */
    public static final RegistryObject<Item> OAK_GALL = ITEMS.register("oak_gall",
            () -> new OakGallInkItem(new Item.Properties()));

    public static final RegistryObject<Item> TALLOW = ITEMS.register("tallow",
            () -> new TallowInkItem(new Item.Properties()));

    public static final RegistryObject<Item> QUICKSILVER = ITEMS.register("quicksilver",
            () -> new QuicksilverItem(new Item.Properties()));

    public static final RegistryObject<Item> SLAG_GRIT = ITEMS.register("slag_grit",
            () -> new Item(new Item.Properties()));

    /**
     * The four instruments all pass 1 to m_41487_, matching the single-item setting used by the
     * weapons and the nib hone.
     */
    public static final RegistryObject<Item> SOUNDING_PLUMB = ITEMS.register("sounding_plumb",
            () -> new SoundingPlumbItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> READERS_GLASS = ITEMS.register("readers_glass",
            () -> new ReadersGlassItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> RESIDUE_VANE = ITEMS.register("residue_vane",
            () -> new ResidueVaneItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> TALLY_STICK = ITEMS.register("tally_stick",
            () -> new TallyStickItem(new Item.Properties().m_41487_(1)));

    /**
     * Leaving this call out would drop all eight items and their tab entries.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(MaterialItems::addCreative);
    }

    /**
     * The plain materials go to f_256968_, the tab LimbwrightRegistry also fills with limb parts.
     * The instruments go to f_256869_, which is shared with ImplementItems and LimbwrightRegistry.
     */
    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256968_) {
            event.m_246326_(OAK_GALL.get());
            event.m_246326_(TALLOW.get());
            event.m_246326_(QUICKSILVER.get());
            event.m_246326_(SLAG_GRIT.get());
        }
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            // These are added in a different order from their declarations, with READERS_GLASS
            // last. The tab shows them in this call order.
            event.m_246326_(SOUNDING_PLUMB.get());
            event.m_246326_(RESIDUE_VANE.get());
            event.m_246326_(TALLY_STICK.get());
            event.m_246326_(READERS_GLASS.get());
        }
    }
}
