/*
 * Registers the cinder heart item, the cinder warden trophy block, its block item and its block
 * entity type under the "inkwright" namespace through three deferred registers. It also adds the
 * heart and the trophy item to vanilla creative tabs. The registers are attached to the mod event
 * bus in the static block, when the class first loads. The trophy item and the block entity type
 * both call CINDER_WARDEN_TROPHY.get() inside their suppliers, so those suppliers must only run
 * after the block has been registered.
 */
package dev.evrevik.inkwright.common.entity.serpent;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CinderWardenSpoils {

    private CinderWardenSpoils() {
    }

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "inkwright");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "inkwright");

    public static final RegistryObject<Item> CINDER_HEART = ITEMS.register(
            "cinder_heart", () -> new CinderHeartItem(new Item.Properties()
                    .m_41486_()
                    .m_41497_(Rarity.EPIC)));

    /**
     * The block and the item below share the id "cinder_warden_trophy", but they sit in different
     * registries, so the two entries don't clash.
     */
    public static final RegistryObject<CinderWardenTrophyBlock> CINDER_WARDEN_TROPHY = BLOCKS.register(
            "cinder_warden_trophy", () -> new CinderWardenTrophyBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_280658_(NoteBlockInstrument.BASEDRUM)
                    // stone's hardness and blast resistance
                    .m_60913_(1.5F, 6.0F)
                    .m_60918_(SoundType.f_56718_)
                    .m_60955_()));

    /**
     * The block is looked up inside the supplier rather than here, because its RegistryObject
     * holds nothing until the block registry has been filled.
     */
    public static final RegistryObject<Item> CINDER_WARDEN_TROPHY_ITEM = ITEMS.register(
            "cinder_warden_trophy", () -> new CinderWardenTrophyItem(
                    CINDER_WARDEN_TROPHY.get(),
                    new Item.Properties()
                            .m_41487_(1)
                            .m_41486_()
                            .m_41497_(Rarity.EPIC)));

    /**
     * Pairs the block entity constructor with the trophy block, which is again looked up only when
     * the supplier runs.
     */
    public static final RegistryObject<BlockEntityType<CinderWardenTrophyBlockEntity>> CINDER_WARDEN_TROPHY_ENTITY =
            BLOCK_ENTITY_TYPES.register("cinder_warden_trophy", () -> BlockEntityType.Builder.m_155273_(
                    CinderWardenTrophyBlockEntity::new, CINDER_WARDEN_TROPHY.get()).m_58966_(null));

    // Hook the registers onto the mod bus as soon as the class loads.
    static {
        // Java runs static blocks in the order they appear, after the field initializers above, so
        // each register already holds its entries when it is attached.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }

    // The heart and the trophy each go into their own vanilla tab.
    @SubscribeEvent
    public static void placeSpoilsInTabs(BuildCreativeModeTabContentsEvent event) {
        // Each event is for a single tab, so at most one item is added per call, and every other
        // tab is left untouched.
        if (event.getTabKey() == CreativeModeTabs.f_256968_) {
            event.m_246326_(CINDER_HEART.get());
        } else if (event.getTabKey() == CreativeModeTabs.f_256791_) {
            event.m_246326_(CINDER_WARDEN_TROPHY_ITEM.get());
        }
    }
}
