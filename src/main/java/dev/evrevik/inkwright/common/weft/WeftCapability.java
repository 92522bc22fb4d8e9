package dev.evrevik.inkwright.common.weft;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

/**
 * The capability declaration and its per-player provider.
 *
 * <p>The Weft is attached to every player; {@code WeftEvents} owns attach, regen, sync, and the death carry.
 */
public final class WeftCapability {

    /** The player's reserve - read through {@link Weft} methods. */
    public static final Capability<Weft> WEFT = CapabilityManager.get(new CapabilityToken<>() {});

    private WeftCapability() {
    }

    /** Register-time declaration. */
    public static void register(RegisterCapabilitiesEvent event) {
        // Declares the type so the WEFT token above resolves to a live capability.
        event.register(Weft.class);
    }

    /** The owner of a player's {@link Weft} - created at attach, serialized as NBT. */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {

        private final Weft weft = new Weft();
        /**
         * One handle per provider; every query for WEFT gets this same Weft.
         */
        private final LazyOptional<Weft> handle = LazyOptional.of(() -> weft);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            // The side is ignored; any other capability gets an empty optional.
            return capability == WEFT ? handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return weft.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            weft.load(tag);
        }

        /** Invalidates the lazy optional handed out by this provider. */
        public void invalidate() {
            // After this the handle yields nothing to callers that kept it.
            handle.invalidate();
        }
    }
}
