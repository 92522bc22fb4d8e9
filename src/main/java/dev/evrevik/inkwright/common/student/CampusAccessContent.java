/*
 * Declares, under the "inkwright" namespace, Forge deferred registers for blocks, items and block
 * entity types. It fills them with the campus gateway, the deployed college case, its doorway, the
 * case's block entity type and one briefcase item for every student role. Nothing reaches the game
 * until register hands the three registers to an event bus. Suppliers read CASE only lazily
 * through get(), so the case block is built before the block entity type and briefcases that
 * depend on it.
 */
package dev.evrevik.inkwright.common.student;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the campus gateway, the college case block with its doorway and
 * block entity, and one briefcase item per discipline.
 */
public final class CampusAccessContent {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "inkwright");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "inkwright");

    /**
     * Uses the same no-collision and no-occlusion calls as the doorway below, so players can walk
     * through the gateway.
     */
    public static final RegistryObject<CampusGatewayBlock> GATEWAY = BLOCKS.register("campus_gateway",
            () -> new CampusGatewayBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60978_(1.5F)
                    .m_60918_(SoundType.f_56744_)
                    .m_60910_()
                    .m_60955_()
                    .m_60953_(state -> 12)));

    /** The case as deployed. */
    public static final RegistryObject<CollegeCaseBlock> CASE = BLOCKS.register("college_case",
            () -> new CollegeCaseBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283748_)
                    .m_60913_(2.5F, 1200.0F) // blast resistance of obsidian
                    .m_60918_(SoundType.f_56736_)
                    .m_60955_()
                    .m_278166_(PushReaction.BLOCK))); // pistons cannot push it

    /** The doorway of the case: see-through, passable and unbreakable. */
    public static final RegistryObject<CaseDoorwayBlock> DOORWAY = BLOCKS.register("college_case_doorway",
            () -> new CaseDoorwayBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283808_)
                    .m_60913_(-1.0F, 3_600_000.0F) // unbreakable
                    .m_60910_() // no collision
                    .m_60955_() // no occlusion
                    .m_222994_()
                    .m_278166_(PushReaction.BLOCK) // pistons cannot push it
                    .m_280606_()
                    .m_60953_(state -> 11)));

    /**
     * The builder reads CASE.get() inside the supplier, so only placed case blocks carry this
     * entity. The null argument means no data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<CollegeCaseBlockEntity>> CASE_ENTITY =
            BLOCK_ENTITIES.register("college_case", () -> BlockEntityType.Builder
                    .m_155273_(CollegeCaseBlockEntity::new, CASE.get())
                    .m_58966_(null));

    /**
     * Starts empty and is filled once by the static block below, with one entry per StudentRole
     * value. Each entry is a deferred handle, not an item.
     */
    private static final Map<StudentRole, RegistryObject<Item>> CASES = new EnumMap<>(StudentRole.class);

    static {
        for (StudentRole role : StudentRole.values()) {
            // The id joins the role's id onto the prefix, so the role ids must be distinct. Each
            // briefcase places the shared CASE block and stacks to one.
            CASES.put(role, ITEMS.register("college_briefcase_" + role.id(),
                    () -> new CampusBriefcaseItem(CASE.get(), role,
                            new Item.Properties().m_41487_(1))));
        }
    }

    private CampusAccessContent() {}

    /**
     * All three registers attach to the same bus.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    /** The briefcase item of {@code role}. */
    public static Item briefcase(StudentRole role) {
        // Every role has an entry, but get() resolves only after the item register has fired.
        return CASES.get(role).get();
    }
}
