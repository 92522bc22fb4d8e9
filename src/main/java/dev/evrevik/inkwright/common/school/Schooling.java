/*
 * Handles a player using a Seat. offer() checks initiation, finds the house structure around the
 * seat through houseAt(), and joins the player to that school through the Membership capability.
 * Each refusal sends a message and returns FAIL, while success messages the player, plays a sound
 * at the seat and returns CONSUME.
 */
package dev.evrevik.inkwright.common.school;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Joining a school: what happens when a player uses a Seat inside one of the four houses.
 */
public final class Schooling {
    private Schooling() {
    }

    /** Structure ids of the house seats, mapped to the school each house teaches. */
    private static final Map<String, School> HOUSES = Map.of(
            "seat_ashfall", School.ASHFALL_COMPACT,
            "seat_verdant", School.VERDANT_HAND,
            "seat_quiet", School.QUIET_TABLE,
            "seat_ninefold", School.NINEFOLD_READING);

    /**
     * Returns the Map.of map itself, which cannot be modified.
     */
    public static Map<String, School> houses() {
        return HOUSES;
    }

    /**
     * An initiated player using a Seat joins the school of the house around it, unless they
     * already belong to a school.
     */
    public static InteractionResult offer(ServerPlayer player, BlockPos seatPos) {
        // The checks run in this order, so an uninitiated player gets the initiation refusal even
        // at a seat outside any house.
        if (!Initiation.isInitiated(player)) {
            Initiation.sayRefusal(player);
            return InteractionResult.FAIL;
        }
        School school = houseAt(player.m_284548_(), seatPos);
        if (school == null) {
            say(player, "message.inkwright.school.not_a_house");
            return InteractionResult.FAIL;
        }
        // Names the current school in the refusal. Because this runs before join(), an existing
        // member never reaches the generic refused message.
        School current = School.of(player);
        if (current != null) {
            player.m_5661_(Component.m_237110_("message.inkwright.school.already",
                    Component.m_237115_(current.translationKey())), true);
            return InteractionResult.FAIL;
        }
        School.Membership m = player.getCapability(School.MEMBERSHIP).orElse(null);
        // A missing capability and a failed join both end in the generic refusal.
        if (m == null || !m.join(school)) {
            say(player, "message.inkwright.school.refused");
            return InteractionResult.FAIL;
        }
        // After a successful join the player's initiation flag is sent again through
        // InkwrightNetwork.
        InkwrightNetwork.syncInitiation(player, Initiation.isInitiated(player));
        player.m_5661_(Component.m_237110_("message.inkwright.school.joined",
                Component.m_237115_(school.translationKey())), false);
        player.m_284548_().m_5594_(null, seatPos, SoundEvents.f_11736_,
                SoundSource.BLOCKS, 0.7f, 1.15f);
        return InteractionResult.CONSUME;
    }

    /** Which house's structure covers the position, if any. */
    @Nullable
    public static School houseAt(ServerLevel level, BlockPos pos) {
        // Each house id becomes the structure key inkwright:<id>, e.g. inkwright:seat_quiet, and
        // the first house whose structure at pos passes m_73603_ is returned. Map.of iteration
        // order is unspecified, so overlapping houses have no fixed priority.
        for (var house : HOUSES.entrySet()) {
            ResourceKey<Structure> key = ResourceKey.m_135785_(
                    Registries.f_256944_, new ResourceLocation("inkwright", house.getKey()));
            StructureStart structure = level.m_215010_().m_220488_(pos, key);
            if (structure != null && structure.m_73603_()) {
                return house.getValue();
            }
        }
        return null;
    }

    private static void say(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }

}
