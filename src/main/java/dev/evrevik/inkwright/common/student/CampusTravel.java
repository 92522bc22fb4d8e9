/*
 * Moves a player into the campus realm of a StudentRole and later back out, using Forge's
 * changeDimension with a teleporter that sets a fixed position and yaw. Entering first checks a
 * shared cooldown and that the player is not in any campus realm. Only after the move succeeds
 * does it store the entry point under RETURN in the player's persistent data. Leaving reads that
 * record back, picks a standable spot near it and removes the record. Both directions write the
 * same cooldown stamp, and the Clone handler carries the record over to the new player entity.
 */
package dev.evrevik.inkwright.common.student;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moves a student into the college realm of their role and back to the point they entered from.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class CampusTravel {

    public static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    /**
     * Realm ids are inkwright:college_ plus the role id plus a suffix. This suffix names the realm
     * that new entries go to; the other two are only matched when checking where a player is.
     */
    private static final String ACTIVE_REALM_SUFFIX = "_v3";
    private static final String V2_REALM_SUFFIX = "_v2";
    /**
     * Persistent-data key of the return record, a compound holding Dimension, X, Y, Z and Yaw.
     */
    private static final String RETURN = "InkwrightCampusReturn";
    /**
     * Persistent-data key of a clock stamp; travel is refused while the stamp is greater than the
     * current reading.
     */
    private static final String COOLDOWN = "InkwrightCampusCooldown";
    private CampusTravel() {
    }

    public static boolean available() {
        return true;
    }

    /**
     * Same as tryEnter but discards the result, so callers such as useGate get no signal when
     * entry is refused or fails.
     */
    public static void enter(ServerPlayer player, StudentRole role, Vec3 back, float backYaw) {
        tryEnter(player, role, back, backYaw);
    }

    public static boolean tryEnter(ServerPlayer player, StudentRole role, Vec3 back, float backYaw) {
        if (!available()) {
            return false;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        // cooldown() stores now plus 60. For example, a stamp set at 1000 holds 1060: an attempt
        // at 1059 is refused and one at 1060 passes.
        if (player.getPersistentData().m_128454_(COOLDOWN) > now) {
            return false;
        }
        // Entry from any role's realm, under any of its three ids, is refused, so the saved return
        // point is never itself a campus realm.
        if (isCampusDimension(player.m_9236_().m_46472_())) {
            return false;
        }
        // A null level ends the attempt before anything about the player has changed.
        ServerLevel realm = player.f_8924_.m_129880_(dimension(role));
        if (realm == null) {
            return false;
        }
        // Built while the player is still in the source level, but stored only after the move
        // succeeds, so a failed teleport keeps any earlier record.
        CompoundTag record = new CompoundTag();
        record.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        record.m_128347_("X", back.f_82479_);
        record.m_128347_("Y", back.f_82480_);
        record.m_128347_("Z", back.f_82481_);
        record.m_128350_("Yaw", backYaw);
        // The arrival point is chosen before the teleport happens.
        CampusArrival.Arrival arrival = CampusArrival.prepare(realm, role);
        player.m_8127_();
        Entity moved = player.changeDimension(realm, new FixedPoint(arrival.position(), arrival.yaw()));
        if (moved == null) {
            return false;
        }
        player.getPersistentData().m_128365_(RETURN, record);
        cooldown(player);
        player.m_5661_(Component.m_237110_("campus.inkwright.arrived",
                new Object[]{Component.m_237115_("campus.inkwright.seat." + role.id())}), false);
        return true;
    }

    public static ResourceKey<Level> dimension(StudentRole role) {
        return realm(role, ACTIVE_REALM_SUFFIX);
    }

    /** An older realm id of the role, still recognized as belonging to it. */
    public static ResourceKey<Level> v2Dimension(StudentRole role) {
        return realm(role, V2_REALM_SUFFIX);
    }

    /** The oldest realm id of the role, without a suffix, still recognized as belonging to it. */
    public static ResourceKey<Level> legacyDimension(StudentRole role) {
        return realm(role, "");
    }

    /**
     * For a role whose id() is r, this gives inkwright:college_r_v3, inkwright:college_r_v2 and
     * inkwright:college_r.
     */
    private static ResourceKey<Level> realm(StudentRole role, String suffix) {
        return ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("inkwright", "college_" + role.id() + suffix));
    }

    /**
     * True for the current realm id of the role and for both of its older ids.
     */
    public static boolean isRoleDimension(StudentRole role, ResourceKey<Level> key) {
        return key.equals(dimension(role)) || key.equals(v2Dimension(role)) || key.equals(legacyDimension(role));
    }

    /**
     * A null id, or one the parse returns null for, counts as no match instead of throwing.
     */
    public static boolean isRoleDimension(StudentRole role, String id) {
        if (id == null) {
            return false;
        }
        ResourceLocation parsed = ResourceLocation.m_135820_(id);
        return parsed != null && isRoleDimension(role, ResourceKey.m_135785_(Registries.f_256858_, parsed));
    }

    /**
     * Checks all three ids of every role, so a player standing in another role's realm also counts
     * as on campus.
     */
    public static boolean isCampusDimension(ResourceKey<Level> key) {
        for (StudentRole role : StudentRole.values()) {
            if (isRoleDimension(role, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a player walking through a gateway: inside the role's realm it leads back out, outside
     * every campus realm it leads into the role's realm.
     */
    public static void useGate(ServerPlayer player, ServerLevel from, StudentRole role, BlockPos portal,
            Direction face, int half) {
        long now = player.f_8924_.m_129783_().m_46467_();
        if (player.getPersistentData().m_128454_(COOLDOWN) > now) {
            return;
        }
        // A player in another role's realm matches neither branch, and the gate does nothing.
        if (isRoleDimension(role, from.m_46472_())) {
            leave(player);
        } else if (!isCampusDimension(from.m_46472_())) {
            // The return point is the spot outside the gateway computed from the portal position,
            // face and half, and the yaw is taken from the face.
            enter(player, role, CampusGatewayBlock.arrivalOutside(portal, face, half), face.m_122435_());
        }
    }

    public static void leave(ServerPlayer player) {
        CompoundTag back = player.getPersistentData().m_128469_(RETURN);
        ResourceLocation id = ResourceLocation.m_135820_(back.m_128461_("Dimension"));
        // An unparsable Dimension string leaves target null and so also takes the fallback below.
        ServerLevel target = id == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (target == null || target == player.f_8924_.m_129880_(player.m_9236_().m_46472_())) {
            // A missing or current recorded level falls back to the overworld.
            target = player.f_8924_.m_129783_();
        }
        // Without a stored X, the position comes from the target level itself; without a stored
        // Yaw, the player keeps their current yaw.
        Vec3 wanted = back.m_128441_("X")
                ? new Vec3(back.m_128459_("X"), back.m_128459_("Y"), back.m_128459_("Z"))
                : Vec3.m_82539_(target.m_220360_());
        // The stored point may have been built over or dug out since it was saved, so it is
        // checked and moved to a standable spot if needed.
        Vec3 destination = safe(target, wanted);
        float yaw = back.m_128441_("Yaw") ? back.m_128457_("Yaw") : player.m_146908_();
        player.m_8127_();
        Entity moved = player.changeDimension(target, new FixedPoint(destination, yaw));
        // The record is cleared and the cooldown set only on success; after a failed move the
        // record stays for the next attempt.
        if (moved != null) {
            player.getPersistentData().m_128473_(RETURN);
            cooldown(player);
            player.m_5661_(Component.m_237115_("campus.inkwright.returned"), false);
        }
    }

    private static Vec3 safe(ServerLevel level, Vec3 wanted) {
        // A standable point is returned unchanged with its fractional coordinates; otherwise the
        // result is the block position found by a search of reach 6.
        BlockPos feet = BlockPos.m_274446_(wanted);
        if (standable(level, feet)) {
            return wanted;
        }
        return Vec3.m_82539_(standingNear(level, feet, 6));
    }

    /**
     * Nearest position where a body can stand, searched ring by ring around the wanted column over a
     * few heights; falls back to the heightmap top of the wanted column.
     */
    public static BlockPos standingNear(ServerLevel level, BlockPos wanted, int reach) {
        if (standable(level, wanted)) {
            return wanted;
        }
        // Offsets are tried level first, then alternating up and down, with only upward tries at 3
        // and 4.
        int[] heights = {0, 1, -1, 2, -2, 3, 4};
        // All heights are tried on one ring before the next, so a spot one column out and 4 up
        // wins over one two columns out at the same height. With reach 6, the rings hold 8 to 48
        // columns, 168 in all, for at most 1176 checks.
        for (int ring = 1; ring <= reach; ring++) {
            for (int dy : heights) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // The loops walk the full square of side 2*ring+1 and skip its interior;
                        // at ring 1 that leaves the 8 columns around the centre.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue;
                        }
                        BlockPos at = wanted.m_7918_(dx, dy, dz);
                        if (standable(level, at)) {
                            return at;
                        }
                    }
                }
            }
        }
        // Reached only if nothing in range is standable; standable does not check this position.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wanted);
    }

    /**
     * The floor must pass the face test for UP and must not be the excluded block, and both the
     * feet block and the head block above must be open.
     */
    public static boolean standable(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.m_7495_();
        BlockState floor = level.m_8055_(below);
        if (!floor.m_60783_(level, below, Direction.UP) || floor.m_60713_(Blocks.f_50450_)) {
            return false;
        }
        return open(level, feet) && open(level, feet.m_7494_());
    }

    /**
     * A block counts as open only if it passes the shape and fluid tests and is neither in the
     * excluded tag nor one of the listed blocks. The list includes the gateway block, so no one is
     * set down inside a gate.
     */
    private static boolean open(ServerLevel level, BlockPos at) {
        BlockState state = level.m_8055_(at);
        return state.m_60812_(level, at).m_83281_()
                && state.m_60819_().m_76178_()
                && !state.m_204336_(BlockTags.f_13076_)
                && !state.m_60713_(Blocks.f_50033_)
                && !state.m_60713_(Blocks.f_152499_)
                && !state.m_60713_(Blocks.f_50685_)
                && !state.m_60713_(Blocks.f_50070_)
                && !state.m_60713_((Block) CampusAccessContent.GATEWAY.get());
    }

    private static void cooldown(ServerPlayer player) {
        player.getPersistentData().m_128356_(COOLDOWN, player.f_8924_.m_129783_().m_46467_() + 60L);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.m_128441_(RETURN)) {
            event.getEntity().getPersistentData().m_128365_(RETURN, old.m_128469_(RETURN).m_6426_());
        }
    }

    /**
     * Places the entity at a fixed position and yaw, keeping its pitch and dropping its motion.
     */
    private record FixedPoint(Vec3 target, float yaw) implements ITeleporter {
        @Override
        public PortalInfo getPortalInfo(Entity entity, ServerLevel destination,
                Function<ServerLevel, PortalInfo> vanilla) {
            return new PortalInfo(target, Vec3.f_82478_, yaw, entity.m_146909_());
        }

        @Override
        public Entity placeEntity(Entity entity, ServerLevel from, ServerLevel to, float yaw,
                Function<Boolean, Entity> reposition) {
            // Passing false to reposition tells Forge not to look for or build a portal at the
            // destination.
            return reposition.apply(false);
        }

        @Override
        public boolean playTeleportSound(ServerPlayer player, ServerLevel from, ServerLevel to) {
            // Returning false stops Forge from playing the portal travel sound.
            return false;
        }
    }
}
