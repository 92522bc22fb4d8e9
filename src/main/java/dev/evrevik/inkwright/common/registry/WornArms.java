/*
 * Registers three armor items on the mod event bus, lists them in one creative tab, and defines an
 * armor material whose per-piece values come from four-entry tables. register must be called with
 * the mod bus before any registry object is read. It hands the deferred register to the bus and
 * subscribes addCreative, which resolves the objects only when tab contents are built.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.item.arms.CinderstrideGreavesItem;
import dev.evrevik.inkwright.common.item.arms.QuarryHelmItem;
import dev.evrevik.inkwright.common.item.arms.RiposteMantleItem;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class WornArms {
    private WornArms() {}

    /**
     * Each supplier below runs during the item registry event once register has attached this
     * register to the mod bus, so the items exist only after that event.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");
    public static final ArmorMaterial WEFT_WEAVE = new WeftWeave();

    public static final RegistryObject<Item> RIPOSTE_MANTLE = ITEMS.register("riposte_mantle",
        () -> new RiposteMantleItem(new Item.Properties()));
    public static final RegistryObject<Item> QUARRY_HELM = ITEMS.register("quarry_helm",
        () -> new QuarryHelmItem(new Item.Properties()));
    public static final RegistryObject<Item> CINDERSTRIDE_GREAVES = ITEMS.register("cinderstride_greaves",
        () -> new CinderstrideGreavesItem(new Item.Properties()));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        // Both steps need the mod bus: the deferred register listens for registry events on it,
        // and the creative tab event is posted there too.
        modBus.addListener(WornArms::addCreative);
    }

    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose key is this constant receives the three items; every other tab is
        // skipped.
        if (event.getTabKey() == CreativeModeTabs.f_256797_) {
            event.m_246326_((ItemLike) RIPOSTE_MANTLE.get());
            event.m_246326_((ItemLike) QUARRY_HELM.get());
            event.m_246326_((ItemLike) CINDERSTRIDE_GREAVES.get());
        }
    }

    private static final class WeftWeave implements ArmorMaterial {
        /**
         * Both tables are indexed by the value the armor type's accessor chain yields, so that
         * value must fall in 0..3.
         */
        private static final int[] DEFENCE = {2, 4, 5, 2};
        private static final int[] DURABILITY = {13, 15, 16, 11};
        private Ingredient repair;

        @Override
        public int m_266425_(ArmorItem.Type type) {
            // Durability is the table entry times 20, e.g. index 1 gives 15 * 20 = 300 and index 3
            // gives 11 * 20 = 220.
            return DURABILITY[type.m_266308_().m_20749_()] * 20;
        }

        @Override
        public int m_7366_(ArmorItem.Type type) {
            return DEFENCE[type.m_266308_().m_20749_()];
        }

        @Override
        public int m_6646_() { return 12; }

        @Override
        public SoundEvent m_7344_() { return SoundEvents.f_11672_; }

        @Override
        public Ingredient m_6230_() {
            // Built on the first call and kept in the field, so later calls return the same
            // Ingredient and none is made while WEFT_WEAVE is constructed in the static
            // initializer.
            if (repair == null) repair = Ingredient.m_43929_(new ItemLike[]{Items.f_42416_});
            return repair;
        }

        @Override
        public String m_6082_() { return "inkwright_weft_weave"; }

        @Override
        public float m_6651_() { return 0.0f; }

        @Override
        public float m_6649_() { return 0.0f; }
    }
}
