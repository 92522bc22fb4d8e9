/*
 * Sets up a villager profession whose work site is a custom block. It also registers that block,
 * its item, eight more items and a point-of-interest type. The pieces are linked through lazy
 * suppliers. The POI type reads the states of FITTING_BENCH, and the profession captures the POI's
 * registry key, so each entry depends on the one declared before it. register attaches all four
 * deferred registers and the tab listener. The creative handler splits the items over two tabs.
 */
package dev.evrevik.inkwright.common.registry;

import com.google.common.collect.ImmutableSet;

import dev.evrevik.inkwright.common.block.FittingBenchBlock;
import dev.evrevik.inkwright.common.item.WroughtLimbItem;

import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LimbwrightRegistry {

    private LimbwrightRegistry() {
    }

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "inkwright");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");
    /**
     * POI types and professions get their own registers. register must attach all four, or the
     * profession has no work site to point to.
     */
    public static final DeferredRegister<PoiType> POIS = DeferredRegister.create(ForgeRegistries.POI_TYPES, "inkwright");
    public static final DeferredRegister<VillagerProfession> PROFESSIONS = DeferredRegister.create(ForgeRegistries.VILLAGER_PROFESSIONS, "inkwright");

    public static final RegistryObject<Block> FITTING_BENCH = BLOCKS.register("fitting_bench",
            () -> new FittingBenchBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283748_)
                    .m_60978_(2.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()));

    public static final RegistryObject<Item> FITTING_BENCH_ITEM = ITEMS.register("fitting_bench",
            () -> new BlockItem(FITTING_BENCH.get(), new Item.Properties()));

    /**
     * These six entries are plain Item instances with default Properties and no subclass
     * behaviour. They are only listed in the f_256968_ tab.
     */
    public static final RegistryObject<Item> BRONZE_SOCKET_CUFF = ITEMS.register("bronze_socket_cuff",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> SINEW_BINDING = ITEMS.register("sinew_binding",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> ARTICULATED_FRAME_ARM = ITEMS.register("articulated_frame_arm",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> ARTICULATED_FRAME_LEG = ITEMS.register("articulated_frame_leg",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> WROUGHT_HAND = ITEMS.register("wrought_hand",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> WROUGHT_FOOT = ITEMS.register("wrought_foot",
            () -> new Item(new Item.Properties()));

    /**
     * The arm and the leg share the class WroughtLimbItem. The boolean, true here and false for
     * the leg, is the only constructor difference between them.
     */
    public static final RegistryObject<Item> WROUGHT_ARM = ITEMS.register("wrought_arm",
            () -> new WroughtLimbItem(new Item.Properties().m_41487_(1), true));

    public static final RegistryObject<Item> WROUGHT_LEG = ITEMS.register("wrought_leg",
            () -> new WroughtLimbItem(new Item.Properties().m_41487_(1), false));

    /**
     * The matching block states are an immutable copy of what m_49965_().m_61056_() returns for
     * the bench. The two 1s are the PoiType ticket count and valid range. Calling
     * FITTING_BENCH.get() in this supplier depends on blocks being registered before POI types,
     * which Forge does.
     */
    public static final RegistryObject<PoiType> FITTING_BENCH_POI = POIS.register("fitting_bench",
            () -> new PoiType(
                    ImmutableSet.copyOf(FITTING_BENCH.get().m_49965_().m_61056_()),
                    1,
                    1));

    public static final RegistryObject<VillagerProfession> LIMBWRIGHT = PROFESSIONS.register("limbwright",
            () -> {
                // The RegistryObject's key comes from its name, so it is available without
                // building the POI. It is read once, when the supplier runs, and both predicates
                // below capture it.
                ResourceKey<PoiType> benchKey = FITTING_BENCH_POI.getKey();
                // Both the held and the acquirable job-site predicates accept only the bench POI.
                // The two empty sets leave the profession with no requested items and no secondary
                // POI blocks.
                return new VillagerProfession(
                        "limbwright",
                        holder -> holder.m_203565_(benchKey),
                        holder -> holder.m_203565_(benchKey),
                        ImmutableSet.of(),
                        ImmutableSet.of(),
                        SoundEvents.f_12574_);
            });

    /**
     * The same attach order as ImplementItems: blocks come first because the item and the POI
     * suppliers both read the bench block.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        POIS.register(modBus);
        PROFESSIONS.register(modBus);
        modBus.addListener(LimbwrightRegistry::addCreative);
    }

    /**
     * The two checks are independent ifs, but the tab keys differ, so each event adds at most one
     * group. Workshop items go to f_256869_ and the six plain parts go to f_256968_.
     */
    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.m_246326_(FITTING_BENCH_ITEM.get());
            event.m_246326_(WROUGHT_ARM.get());
            event.m_246326_(WROUGHT_LEG.get());
        }
        if (event.getTabKey() == CreativeModeTabs.f_256968_) {
            event.m_246326_(BRONZE_SOCKET_CUFF.get());
            event.m_246326_(ARTICULATED_FRAME_ARM.get());
            event.m_246326_(ARTICULATED_FRAME_LEG.get());
            event.m_246326_(SINEW_BINDING.get());
            event.m_246326_(WROUGHT_HAND.get());
            event.m_246326_(WROUGHT_FOOT.get());
        }
    }
}
