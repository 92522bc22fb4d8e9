/*
 * Declares the mod's blocks and the items that place them, each as a supplier handed to a Forge
 * DeferredRegister under the "inkwright" namespace, so no Block or Item is built when this class
 * loads. Block suppliers run when the block registry fires and item suppliers run when the item
 * registry fires. Forge fills blocks before items, so each item supplier can call .get() on its
 * block's RegistryObject. Item entries go into ModItems.ITEMS rather than into a register of this
 * class, so both registers must be attached to the mod event bus for the pairs to resolve.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.block.AcademyFurnitureBlock;
import dev.evrevik.inkwright.common.block.AnchorStoneBlock;
import dev.evrevik.inkwright.common.block.FallowSaltBlock;
import dev.evrevik.inkwright.common.block.FocusPillarBlock;
import dev.evrevik.inkwright.common.block.GreatWrightstoneBlock;
import dev.evrevik.inkwright.common.block.GrimoireBlock;
import dev.evrevik.inkwright.common.block.SlateBlock;
import dev.evrevik.inkwright.common.block.TurnedCeilingBlock;
import dev.evrevik.inkwright.common.meditation.MeditationMatBlock;
import dev.evrevik.inkwright.common.meditation.MeditationMatItem;
import dev.evrevik.inkwright.common.meditation.RiddleDoorBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    /**
     * Holds only static registrations; the private constructor keeps it from being instantiated.
     */
    private ModBlocks() {}

    /**
     * Every block below is added through this register, and it is public so mod setup can attach
     * it to the event bus; nothing here is registered until that happens.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "inkwright");

    /**
     * The three slate entries share SlateBlock and one builder chain shape. They differ in map
     * colour, the float given to m_60978_, the sound and the two trailing ints passed to
     * SlateBlock's constructor: 1 and 2 here, 2 and 12 for the table, 3 and 14 for the
     * wrightstone.
     */
    public static final RegistryObject<Block> SCRATCH_SLATE = BLOCKS.register("scratch_slate",
            () -> new SlateBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283875_)
                    .m_60978_(1.2F).m_60918_(SoundType.f_56742_).m_60955_(), 1, 2));
    public static final RegistryObject<Block> SCRIVENERS_TABLE = BLOCKS.register("scriveners_table",
            () -> new SlateBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283748_)
                    .m_60978_(2.0F).m_60918_(SoundType.f_56736_).m_60955_(), 2, 12));
    public static final RegistryObject<Block> WRIGHTSTONE = BLOCKS.register("wrightstone",
            () -> new SlateBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_)
                    .m_60978_(3.0F).m_60918_(SoundType.f_56742_).m_60955_(), 3, 14));
    /**
     * Uses the GreatWrightstoneBlock subclass with ints 4 and 15, continuing the rising pairs of
     * the slate entries above.
     */
    public static final RegistryObject<Block> GREAT_WRIGHTSTONE = BLOCKS.register("great_wrightstone",
            () -> new GreatWrightstoneBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283875_)
                    .m_60978_(3.5F).m_60918_(SoundType.f_154677_).m_60955_(), 4, 15));

    /**
     * Passes two floats to m_60913_ instead of the single float to m_60978_ used by the slates,
     * and unlike its neighbours leaves out the trailing m_60955_ call.
     */
    public static final RegistryObject<Block> ANCHOR_STONE = BLOCKS.register("anchor_stone",
            () -> new AnchorStoneBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283875_)
                    .m_60913_(4.0F, 12.0F).m_60918_(SoundType.f_154677_)));
    public static final RegistryObject<Block> FOCUS_PILLAR = BLOCKS.register("focus_pillar",
            () -> new FocusPillarBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283875_)
                    .m_60913_(3.0F, 9.0F).m_60918_(SoundType.f_154677_).m_60955_()));
    /**
     * Adds m_60910_ to the chain; its item is built further down as a MeditationMatItem rather
     * than a plain BlockItem.
     */
    public static final RegistryObject<Block> MEDITATION_MAT = BLOCKS.register("meditation_mat",
            () -> new MeditationMatBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283919_)
                    .m_60978_(0.4F).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));
    /**
     * Sets no map colour or sound, and sets PushReaction.BLOCK. Four hooks get lambdas that ignore
     * their state, level and position (and type, for the first) and always return false. No item
     * is registered for this block in this file.
     */
    public static final RegistryObject<Block> TURNED_CEILING = BLOCKS.register("turned_ceiling",
            () -> new TurnedCeilingBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(-1.0F, 3_600_000.0F).m_222994_().m_60955_()
                    .m_278166_(PushReaction.BLOCK)
                    .m_60922_((state, level, pos, type) -> false)
                    .m_60924_((state, level, pos) -> false)
                    .m_60960_((state, level, pos) -> false)
                    .m_60971_((state, level, pos) -> false)));
    /**
     * The four academy entries share AcademyFurnitureBlock and differ only by map colour, float,
     * sound and the Kind constant, which is the value the block class receives to tell them apart.
     */
    public static final RegistryObject<Block> ACADEMY_LECTURE_BENCH =
            BLOCKS.register("academy_lecture_bench", () -> new AcademyFurnitureBlock(
                    BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_)
                            .m_60978_(2.0F).m_60918_(SoundType.f_56736_).m_60955_(),
                    AcademyFurnitureBlock.Kind.LECTURE_BENCH));
    public static final RegistryObject<Block> ACADEMY_PROOF_DESK =
            BLOCKS.register("academy_proof_desk", () -> new AcademyFurnitureBlock(
                    BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_)
                            .m_60978_(2.2F).m_60918_(SoundType.f_56736_).m_60955_(),
                    AcademyFurnitureBlock.Kind.PROOF_DESK));
    public static final RegistryObject<Block> ACADEMY_BALUSTRADE =
            BLOCKS.register("academy_balustrade", () -> new AcademyFurnitureBlock(
                    BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283761_)
                            .m_60978_(2.4F).m_60918_(SoundType.f_56742_).m_60955_(),
                    AcademyFurnitureBlock.Kind.BALUSTRADE));
    public static final RegistryObject<Block> ACADEMY_WALL_PILASTER =
            BLOCKS.register("academy_wall_pilaster", () -> new AcademyFurnitureBlock(
                    BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283761_)
                            .m_60978_(2.4F).m_60918_(SoundType.f_56742_).m_60955_(),
                    AcademyFurnitureBlock.Kind.WALL_PILASTER));
    /**
     * A plain Block, so its behaviour comes only from these properties; the m_60953_ lambda
     * ignores the state and yields a constant 12.
     */
    public static final RegistryObject<Block> ACADEMY_TASK_LAMP =
            BLOCKS.register("academy_task_lamp", () -> new Block(
                    BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_)
                            .m_60978_(1.4F).m_60918_(SoundType.f_154663_)
                            .m_60953_(state -> 12).m_60910_().m_60955_()));

    /**
     * No BlockItem is registered for this block in this file.
     */
    public static final RegistryObject<Block> GRIMOIRE = BLOCKS.register("grimoire",
            () -> new GrimoireBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283748_)
                    .m_60978_(0.4F).m_60955_().m_60918_(SoundType.f_56736_)));

    /**
     * Uses the same property chain as RIDDLE_DOOR below, including m_60913_(-1.0F, 3_600_000.0F)
     * and a constant 15 from m_60953_; the two differ only in block class. Neither gets an item in
     * this file.
     */
    public static final RegistryObject<Block> MINDSTONE = BLOCKS.register("mindstone",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_)
                    .m_60913_(-1.0F, 3_600_000.0F).m_60953_(state -> 15).m_60918_(SoundType.f_56742_)));

    public static final RegistryObject<Block> RIDDLE_DOOR = BLOCKS.register("riddle_door",
            () -> new RiddleDoorBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_)
                    .m_60913_(-1.0F, 3_600_000.0F).m_60953_(state -> 15).m_60918_(SoundType.f_56742_)));

    /**
     * Same chain shape as the meditation mat, with a different sound and FallowSaltBlock as the
     * class.
     */
    public static final RegistryObject<Block> FALLOW_SALT = BLOCKS.register("fallow_salt",
            () -> new FallowSaltBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283919_)
                    .m_60978_(0.4F).m_60918_(SoundType.f_56742_).m_60910_().m_60955_()));

    /**
     * Each item supplier calls .get() on its block's RegistryObject, which works only after the
     * block registry has been filled. Item names repeat the block names, which is allowed because
     * the block and item registries are separate.
     */
    public static final RegistryObject<Item> SCRATCH_SLATE_ITEM = ModItems.ITEMS.register("scratch_slate",
            () -> new BlockItem(SCRATCH_SLATE.get(), new Item.Properties()));
    public static final RegistryObject<Item> SCRIVENERS_TABLE_ITEM = ModItems.ITEMS.register("scriveners_table",
            () -> new BlockItem(SCRIVENERS_TABLE.get(), new Item.Properties()));
    public static final RegistryObject<Item> WRIGHTSTONE_ITEM = ModItems.ITEMS.register("wrightstone",
            () -> new BlockItem(WRIGHTSTONE.get(), new Item.Properties()));
    public static final RegistryObject<Item> GREAT_WRIGHTSTONE_ITEM = ModItems.ITEMS.register("great_wrightstone",
            () -> new BlockItem(GREAT_WRIGHTSTONE.get(), new Item.Properties()));
    public static final RegistryObject<Item> ANCHOR_STONE_ITEM = ModItems.ITEMS.register("anchor_stone",
            () -> new BlockItem(ANCHOR_STONE.get(), new Item.Properties()));
    public static final RegistryObject<Item> FOCUS_PILLAR_ITEM = ModItems.ITEMS.register("focus_pillar",
            () -> new BlockItem(FOCUS_PILLAR.get(), new Item.Properties()));
    public static final RegistryObject<Item> ACADEMY_LECTURE_BENCH_ITEM = ModItems.ITEMS.register(
            "academy_lecture_bench", () -> new BlockItem(ACADEMY_LECTURE_BENCH.get(), new Item.Properties()));
    public static final RegistryObject<Item> ACADEMY_PROOF_DESK_ITEM = ModItems.ITEMS.register(
            "academy_proof_desk", () -> new BlockItem(ACADEMY_PROOF_DESK.get(), new Item.Properties()));
    public static final RegistryObject<Item> ACADEMY_BALUSTRADE_ITEM = ModItems.ITEMS.register(
            "academy_balustrade", () -> new BlockItem(ACADEMY_BALUSTRADE.get(), new Item.Properties()));
    public static final RegistryObject<Item> ACADEMY_WALL_PILASTER_ITEM = ModItems.ITEMS.register(
            "academy_wall_pilaster", () -> new BlockItem(ACADEMY_WALL_PILASTER.get(), new Item.Properties()));
    public static final RegistryObject<Item> ACADEMY_TASK_LAMP_ITEM = ModItems.ITEMS.register(
            "academy_task_lamp", () -> new BlockItem(ACADEMY_TASK_LAMP.get(), new Item.Properties()));
    public static final RegistryObject<Item> FALLOW_SALT_ITEM = ModItems.ITEMS.register("fallow_salt",
            () -> new BlockItem(FALLOW_SALT.get(), new Item.Properties()));
    /**
     * The only entry here with a custom item class: the mat is wrapped in MeditationMatItem
     * instead of BlockItem.
     */
    public static final RegistryObject<Item> MEDITATION_MAT_ITEM = ModItems.ITEMS.register("meditation_mat",
            () -> new MeditationMatItem(MEDITATION_MAT.get(), new Item.Properties()));
}
