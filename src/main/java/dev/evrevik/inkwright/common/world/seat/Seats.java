/*
 * Registers, under the inkwright namespace, the seat structure type, which decodes through
 * SeatStructure.CODEC, and the seat_tile piece type, which loads through SeatTilePiece's tag
 * constructor. register must be called with the mod event bus, because SeatStructure and
 * SeatTilePiece call SEAT.get() and TILE.get().
 */
package dev.evrevik.inkwright.common.world.seat;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the seat structure type and the piece type of its tiles.
 */
public final class Seats {

    private Seats() {
    }

    public static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.f_256938_, "inkwright");
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.f_256786_, "inkwright");

    public static final RegistryObject<StructureType<SeatStructure>> SEAT =
            TYPES.register("seat", () -> new StructureType<SeatStructure>() {
                public Codec<SeatStructure> m_226884_() {
                    return SeatStructure.CODEC;
                }
            });

    public static final RegistryObject<StructurePieceType> TILE =
            PIECES.register("seat_tile", () -> (StructurePieceType.StructureTemplateType) SeatTilePiece::new);

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        PIECES.register(modBus);
    }
}
