/*
 * Holds deferred registers for one block and one item under the inkwright namespace. register must
 * be given the mod event bus before DESK or LETTER can be resolved with get(), which
 * CanonDeskBlock.state relies on.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the canon desk block and the letter of introduction item.
 */
public final class CanonContent {

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "inkwright");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    /**
     * A destroy time of -1 makes the desk unbreakable, the huge resistance keeps explosions from
     * removing it, and PushReaction.BLOCK stops pistons from moving it.
     */
    public static final RegistryObject<CanonDeskBlock> DESK = BLOCKS.register("canon_desk", () -> new CanonDeskBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283825_).m_60913_(-1.0F, 3_600_000.0F)
            .m_60918_(SoundType.f_56736_).m_60955_().m_222994_().m_278166_(PushReaction.BLOCK)));

    public static final RegistryObject<Item> LETTER = ITEMS.register("letter_of_introduction",
            () -> new LetterOfIntroductionItem(new Item.Properties().m_41487_(1)));

    private CanonContent() {
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
