/*
 * Registers four tool items and two blocks, plus a BlockItem for each block so it can be held and
 * placed. All six items go into one creative tab. register attaches the block register, then the
 * item register, then the tab listener. The two BlockItem suppliers call get() on their blocks,
 * which works because Forge fires block registration before item registration.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.block.DrawingCradleBlock;
import dev.evrevik.inkwright.common.block.GroundingStakeBlock;
import dev.evrevik.inkwright.common.item.BluntNeedleItem;
import dev.evrevik.inkwright.common.item.NibHoneItem;
import dev.evrevik.inkwright.common.item.RulingCordItem;
import dev.evrevik.inkwright.common.item.SlateRollItem;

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

public final class ImplementItems {

    private ImplementItems() {
    }

    /**
     * Both registers use the same namespace as the other registry classes in this package. Item
     * ids must therefore stay unique across all of them, because each of those classes registers
     * its own items into the same item registry.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "inkwright");

    /**
     * The first two tools call m_41503_ with 64 and 32, while the last two call m_41487_. These
     * are different property calls, so swapping one for the other changes a different setting, not
     * just the number.
     */
    public static final RegistryObject<Item> RULING_CORD = ITEMS.register("ruling_cord",
            () -> new RulingCordItem(new Item.Properties().m_41503_(64)));

    public static final RegistryObject<Item> BLUNT_NEEDLE = ITEMS.register("blunt_needle",
            () -> new BluntNeedleItem(new Item.Properties().m_41503_(32)));

    public static final RegistryObject<Item> SLATE_ROLL = ITEMS.register("slate_roll",
            () -> new SlateRollItem(new Item.Properties().m_41487_(8)));

    public static final RegistryObject<Item> NIB_HONE = ITEMS.register("nib_hone",
            () -> new NibHoneItem(new Item.Properties().m_41487_(1)));

    /**
     * The two blocks differ only in their class, MapColor constant, sound type and the value given
     * to m_60978_: 1.4F here and 2.0F for the stake. Both chains end with m_60955_().
     */
    public static final RegistryObject<Block> DRAWING_CRADLE = BLOCKS.register("drawing_cradle",
            () -> new DrawingCradleBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283748_)
                    .m_60978_(1.4F)
                    .m_60918_(SoundType.f_56736_)
                    .m_60955_()));

    public static final RegistryObject<Block> GROUNDING_STAKE = BLOCKS.register("grounding_stake",
            () -> new GroundingStakeBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60978_(2.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()));

    /**
     * This item reuses the block's id "drawing_cradle". That is allowed because blocks and items
     * are separate registries.
     */
    public static final RegistryObject<Item> DRAWING_CRADLE_ITEM = ITEMS.register("drawing_cradle",
            () -> new BlockItem(DRAWING_CRADLE.get(), new Item.Properties()));

    public static final RegistryObject<Item> GROUNDING_STAKE_ITEM = ITEMS.register("grounding_stake",
            () -> new BlockItem(GROUNDING_STAKE.get(), new Item.Properties()));

    /**
     * Both registers must be attached here. If only ITEMS were attached, the BlockItem suppliers
     * would fail when they call get() on blocks that were never registered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(ImplementItems::addCreative);
    }

    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Filters to the single tab f_256869_. The same key is also filled by listeners in
        // LimbwrightRegistry and MaterialItems, so this tab collects entries from three classes.
        if (event.getTabKey() != CreativeModeTabs.f_256869_) {
            return;
        }
        event.m_246326_(RULING_CORD.get());
        event.m_246326_(BLUNT_NEEDLE.get());
        event.m_246326_(SLATE_ROLL.get());
        event.m_246326_(NIB_HONE.get());
        event.m_246326_(DRAWING_CRADLE_ITEM.get());
        event.m_246326_(GROUNDING_STAKE_ITEM.get());
    }
}
