/*
 * Declares two deferred registers in the "inkwright" namespace: one for global loot modifier
 * codecs holding the figure_book entry, and one for loot item function types holding
 * figure_from_pool. Neither entry exists until register attaches both registers to the mod event
 * bus.
 */
package dev.evrevik.inkwright.common.spell.route;

import com.mojang.serialization.Codec;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the figure book loot modifier and the figure-from-pool loot function.
 */
public final class RouteRegistry {
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> MODIFIERS = DeferredRegister.create(
        ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "inkwright");

    public static final RegistryObject<Codec<FigureBookModifier>> FIGURE_BOOK =
        MODIFIERS.register("figure_book", FigureBookModifier.CODEC);

    /** Loot item function types. */
    public static final DeferredRegister<net.minecraft.world.level.storage.loot.functions.LootItemFunctionType>
        FUNCTIONS = DeferredRegister.create(
            net.minecraft.core.registries.Registries.f_257015_, "inkwright");

    /**
     * The function type is built inside a supplier, so its Serializer is created only when the
     * registry event runs.
     */
    public static final RegistryObject<net.minecraft.world.level.storage.loot.functions.LootItemFunctionType>
        FIGURE_FROM_POOL = FUNCTIONS.register("figure_from_pool",
            () -> new net.minecraft.world.level.storage.loot.functions.LootItemFunctionType(
                new FigureFromPoolFunction.Serializer()));

    private RouteRegistry() {
    }

    /**
     * Must be given the mod bus before the registry events run; a register left unattached keeps
     * its RegistryObjects unresolved.
     */
    public static void register(net.minecraftforge.eventbus.api.IEventBus modBus) {
        MODIFIERS.register(modBus);
        FUNCTIONS.register(modBus);
    }
}
