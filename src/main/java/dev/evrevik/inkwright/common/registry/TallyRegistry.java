/*
 * Registers a tally board block and its item under the same name, "tally_board", in two
 * registries, and lists the item in CreativeModeTabs.f_256869_. register attaches BLOCKS and ITEMS
 * to the mod bus and subscribes addCreative. The item depends on the block resolving first.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.block.TallyBoardBlock;
import dev.evrevik.inkwright.common.item.TallyBoardItem;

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

public final class TallyRegistry {
    private TallyRegistry() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "inkwright");

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    /**
     * The properties chain starts at m_284310_ and passes MapColor.f_283825_, 0.8F and
     * SoundType.f_56736_, then calls m_60955_ and m_60910_ with no arguments.
     */
    public static final RegistryObject<Block> TALLY_BOARD =
            BLOCKS.register("tally_board",
                    () -> new TallyBoardBlock(BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283825_)
                            .m_60978_(0.8F)
                            .m_60918_(SoundType.f_56736_)
                            .m_60955_()
                            .m_60910_()));

    /**
     * TALLY_BOARD.get() is called inside the supplier, so it runs at item registration, which
     * Forge performs after block registration. Evaluated earlier, get() would throw because the
     * block is not yet present.
     */
    public static final RegistryObject<Item> TALLY_BOARD_ITEM =
            ITEMS.register("tally_board",
                    () -> new TallyBoardItem(TALLY_BOARD.get(), new Item.Properties()));

    /**
     * BLOCKS must be attached along with ITEMS. Otherwise TALLY_BOARD never resolves, and the item
     * supplier's get() throws.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(TallyRegistry::addCreative);
    }

    /**
     * Acts only on the f_256869_ key and calls get() without a presence check, so the item must
     * already be registered when this tab fills.
     */
    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.m_246326_(TALLY_BOARD_ITEM.get());
        }
    }
}
