/*
 * Defines the schools as enum constants and keeps each player's single school in a Forge
 * capability. Events attaches a Provider to a Player that lacks one, and the Provider serializes
 * its one Membership to a tag holding the constant's name. onClone carries the membership over to
 * the new player entity. School.of reads the capability and returns null when the capability is
 * missing or no school is set.
 */
package dev.evrevik.inkwright.common.school;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The four schools a player can join. A player belongs to at most one.
 */
public enum School {
    /**
     * save() stores the constant's name, not its path, so renaming a constant drops stored
     * memberships back to none. The path only feeds translationKey, e.g.
     * "school.inkwright.verdant_hand".
     */
    ASHFALL_COMPACT("ashfall_compact"),
    VERDANT_HAND("verdant_hand"),
    QUIET_TABLE("quiet_table"),
    NINEFOLD_READING("ninefold_reading");

    private final String path;

    public static final Capability<Membership> MEMBERSHIP = CapabilityManager.get(new CapabilityToken<>() {});

    School(String path) {
        this.path = path;
    }

    public String translationKey() {
        return "school.inkwright." + path;
    }

    @Nullable
    public static School of(Player player) {
        Membership m = player.getCapability(MEMBERSHIP).orElse(null);
        return m == null ? null : m.school();
    }

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(Membership.class);
    }

    /**
     * A player's school membership, stored as a capability.
     */
    public static class Membership {
        private static final String TAG_SCHOOL = "School";
        @Nullable
        private School school;

        @Nullable
        public School school() {
            return school;
        }

        /** Joins, once. False when already a member. */
        public boolean join(School joined) {
            if (school != null) {
                return false;
            }
            school = joined;
            return true;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            // An absent school is written as "", which load() turns back into null because no
            // constant has that name.
            tag.m_128359_(TAG_SCHOOL, school == null ? "" : school.name());
            return tag;
        }

        public void load(CompoundTag tag) {
            // Resets first, so a tag with a missing or unknown name leaves no school instead of
            // keeping the previous one.
            school = null;
            String name = tag.m_128461_(TAG_SCHOOL);
            for (School candidate : School.values()) {
                if (candidate.name().equals(name)) {
                    school = candidate;
                    break;
                }
            }
        }

        /**
         * Overwrites unconditionally, bypassing join()'s once-only rule. onClone uses it to carry
         * the school to the new player entity.
         */
        public void copyFrom(Membership old) {
            school = old.school;
        }
    }

    /** Provider for players, attached by {@link Events}. */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final Membership membership = new Membership();
        /**
         * The same Membership instance backs both the capability and the NBT methods, so reads
         * through getCapability see loaded data.
         */
        private final LazyOptional<Membership> handle = LazyOptional.of(() -> membership);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            // Any other capability gets an empty optional.
            return capability == School.MEMBERSHIP ? handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return membership.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            membership.load(tag);
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Events {
        private static final ResourceLocation ID =
                new ResourceLocation("inkwright", "school");

        private Events() {
        }

        @SubscribeEvent
        public static void attach(AttachCapabilitiesEvent<Entity> event) {
            // The presence check avoids attaching a second provider under the same id when one
            // already supplies MEMBERSHIP.
            if (event.getObject() instanceof Player && !event.getObject().getCapability(School.MEMBERSHIP).isPresent()) {
                event.addCapability(ID, new Provider());
            }
        }

        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone event) {
            // After a death the original's capabilities are revived so they can be read, and are
            // invalidated again only after the copy. A non-death clone copies directly.
            if (event.isWasDeath()) {
                event.getOriginal().reviveCaps();
            }
            event.getOriginal().getCapability(School.MEMBERSHIP).ifPresent(old ->
                    event.getEntity().getCapability(School.MEMBERSHIP)
                            .ifPresent(now -> now.copyFrom(old)));
            if (event.isWasDeath()) {
                event.getOriginal().invalidateCaps();
            }
        }
    }
}
