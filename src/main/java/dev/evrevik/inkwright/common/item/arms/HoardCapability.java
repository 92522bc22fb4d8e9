/*
 * Gives each holder of a Provider one Hoard, exposed under the HOARD capability and saved through
 * Hoard.save and Hoard.load. The HOARD token resolves only once register has run during the
 * capability registration event; invalidate closes the handle when the holder goes away.
 */
package dev.evrevik.inkwright.common.item.arms;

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
 * The capability that attaches a {@link Hoard} to a player and
 * saves it with the player's data.
 */
public final class HoardCapability {

    public static final Capability<Hoard> HOARD = CapabilityManager
            .get(new CapabilityToken<Hoard>() {});

    private HoardCapability() {}

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(Hoard.class);
    }

    /** A serializable provider holding one {@link Hoard}. */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {

        private final Hoard hoard = new Hoard();
        private final LazyOptional<Hoard> handle = LazyOptional.of(() -> hoard);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap,
                                                 @Nullable Direction side) {
            // Only HOARD gets the handle, whatever the side; any other capability yields an empty
            // optional.
            return cap == HOARD ? handle.cast()
                    : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() { return hoard.save(); }

        /**
         * Loading masks off unknown bits and resets the EA clock, so a running clock never
         * survives a reload.
         */
        @Override
        public void deserializeNBT(CompoundTag tag) { hoard.load(tag); }

        /**
         * Callers that kept the handle see it as absent from here on.
         */
        public void invalidate() { handle.invalidate(); }
    }
}
