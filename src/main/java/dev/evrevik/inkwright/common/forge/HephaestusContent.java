/*
 * Registers all of this package's content under the "inkwright" namespace through five Forge
 * deferred registers: items, blocks, menu types, features and entity types. Each static field
 * queues an entry when the class initializes, and the static block adds one item per
 * ForgedWeaponKind. register(bus) then attaches every register and a creative-tab listener to the
 * bus. No RegistryObject.get() call is valid until the bus has fired registration. The block
 * helper gives each block an item under the same id, while POD and ANVIL skip it and get no item.
 */
package dev.evrevik.inkwright.common.forge;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Every registry entry the forge content owns: items, blocks, the forge menu, the Ichorwood tree
 * feature and the forged arrow, all through Forge {@link DeferredRegister}s.
 */
public final class HephaestusContent {

    /**
     * Every entry id below resolves to inkwright:<id>, so renaming an id breaks existing worlds
     * and assets that refer to it.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "inkwright");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "inkwright");
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(ForgeRegistries.FEATURES, "inkwright");
    public static final DeferredRegister<net.minecraft.world.entity.EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    /**
     * The string passed last repeats the registered id in full and has to stay equal to
     * "inkwright:" plus the register name.
     */
    public static final RegistryObject<EntityType<ForgedArrowEntity>> ARROW = ENTITIES.register("forged_arrow",
            () -> EntityType.Builder.<ForgedArrowEntity>m_20704_(ForgedArrowEntity::new, MobCategory.MISC)
                    .m_20699_(.25F, .25F).m_20702_(8).m_20717_(1)
                    .m_20712_("inkwright:forged_arrow"));

    public static final RegistryObject<Item> ICHOR = ITEMS.register("ichor",
            () -> new Ingredient(new Item.Properties().m_41495_(Items.f_42590_),
                    "Crushed Nether fruit, bottled at a Fruit Press. Used at the Hephaestus Forge."));
    public static final RegistryObject<Item> FRUIT = ITEMS.register("ichor_fruit",
            () -> new Ingredient(
                    new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(3).m_38758_(.3F).m_38767_()),
                    "Harvest ripe pods beneath Ichorwood trees in the Nether. Crush with an empty bottle at a Fruit Press."));
    public static final RegistryObject<Item> WEFT = ITEMS.register("concentrated_weft",
            () -> new Ingredient(new Item.Properties(),
                    "Weft condensed over centuries. Found underground from Y -56 to 24. An iron pickaxe or better is needed."));

    /**
     * Goes through the block helper, so the ore also has a BlockItem, and it is built from a
     * UniformInt of 3 and 7.
     */
    public static final RegistryObject<Block> ORE = block("concentrated_weft_ore",
            () -> new DropExperienceBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_152474_)
                    .m_60953_(state -> 3), UniformInt.m_146622_(3, 7)));
    public static final RegistryObject<Block> LOG = block("ichor_log",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50695_)));
    public static final RegistryObject<Block> LEAVES = block("ichor_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_).m_60953_(state -> 4)));
    /**
     * Registered on BLOCKS directly, so no item exists for the pod: players get FRUIT from it
     * instead.
     */
    public static final RegistryObject<Block> POD = BLOCKS.register("ichor_pod", IchorPodBlock::new);
    public static final RegistryObject<Block> SAPLING = block("ichor_sapling", IchorSaplingBlock::new);
    public static final RegistryObject<Block> CRUSHER = block("fruit_press", FruitPressBlock::new);
    /**
     * Also itemless; HephaestusSpell places this block with setBlock instead of letting a player
     * place it.
     */
    public static final RegistryObject<Block> ANVIL = BLOCKS.register("hephaestus_anvil", ForgeAnvilBlock::new);

    /**
     * On the client, IForgeMenuType rebuilds ForgeMenu from the window id, the inventory and one
     * value read from the extra-data buffer, so server code that opens this menu must write that
     * value first.
     */
    public static final RegistryObject<MenuType<ForgeMenu>> MENU = MENUS.register("hephaestus_forge",
            () -> IForgeMenuType.create((id, inventory, data) -> new ForgeMenu(id, inventory, data.m_130135_())));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> TREE = FEATURES.register("ichor_tree",
            IchorTreeFeature::new);

    /**
     * The EnumMap iterates in ForgedWeaponKind declaration order, which fixes the order the
     * weapons appear in the creative tab.
     */
    public static final Map<ForgedWeaponKind, RegistryObject<Item>> WEAPONS = new EnumMap<>(ForgedWeaponKind.class);
    static {
        for (ForgedWeaponKind kind : ForgedWeaponKind.values()) {
            // The id is "magic_" plus kind.id(), so two kinds with the same id() would make
            // DeferredRegister reject the duplicate name while the class initializes.
            WEAPONS.put(kind, ITEMS.register("magic_" + kind.id(), () -> new ForgedWeaponItem(kind)));
        }
    }

    /**
     * Registers the block and a BlockItem under the same id. The item supplier calls block.get()
     * lazily, which works because Forge fires block registration before item registration.
     */
    private static RegistryObject<Block> block(String id, Supplier<Block> factory) {
        RegistryObject<Block> block = BLOCKS.register(id, factory);
        ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties().m_41486_()));
        return block;
    }

    /** A crafting material whose tooltip shows a gray hint line. */
    private static final class Ingredient extends Item {
        /**
         * Tooltip text, fixed at construction and shared by every stack of this item.
         */
        private final String hint;
        Ingredient(Properties properties, String hint) { super(properties); this.hint = hint; }
        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> out, TooltipFlag flag) {
            // Appends the hint as a single gray line after whatever lines the list already holds.
            out.add(Component.m_237113_(hint).m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Calling this static method initializes the class first, so every entry above is already
     * queued when the registers attach. Pass the mod event bus, before registration fires.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        MENUS.register(bus);
        FEATURES.register(bus);
        ENTITIES.register(bus);
        bus.addListener(HephaestusContent::creative);
    }

    /**
     * Each tab key is checked separately, and tabs that match none of the four get nothing. POD,
     * ANVIL, ARROW and MENU are never added.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256797_) WEAPONS.values().forEach(weapon -> event.m_246326_(weapon.get()));
        if (event.getTabKey() == CreativeModeTabs.f_256968_) {
            event.m_246326_(ICHOR.get());
            event.m_246326_(FRUIT.get());
            event.m_246326_(WEFT.get());
        }
        if (event.getTabKey() == CreativeModeTabs.f_256776_) {
            event.m_246326_(LOG.get());
            event.m_246326_(LEAVES.get());
            event.m_246326_(SAPLING.get());
            event.m_246326_(ORE.get());
        }
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.m_246326_(CRUSHER.get());
        }
    }
}
