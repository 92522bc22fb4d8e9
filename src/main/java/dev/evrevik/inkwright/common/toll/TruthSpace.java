/*
 * Moves a player between any other dimension and a sealed per-player room in the Truth dimension,
 * then back again. Entering stores a return record (source dimension, position and yaw) in the
 * player's persistent data, rebuilds the room, places the owner's Truth and gate entities, and
 * teleports through FixedPoint. If the move fails, the earlier record is put back. Leaving reads
 * that record, searches the target level for a spot with room to stand, teleports, and clears the
 * record only after arrival. A meditation visit adds an end time to the record that tickMeditation
 * checks each time it is called.
 */
package dev.evrevik.inkwright.common.toll;

import dev.evrevik.inkwright.common.entity.TruthEntity;
import dev.evrevik.inkwright.common.entity.TruthGateEntity;
import dev.evrevik.inkwright.common.registry.ModEntities;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

import org.jetbrains.annotations.Nullable;

/**
 * The Truth dimension: one sealed room per Wright, entered from any other dimension and left
 * again to the recorded return point.
 */
public final class TruthSpace {
    /**
     * Key of the Truth dimension; isTruth compares against it, and release refuses it as a return
     * target.
     */
    public static final ResourceKey<Level> TRUTH = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("inkwright", "truth"));

    /** Width, depth and height of one Wright's hollow room. */
    public static final int ROOM = 31;
    /**
     * Blocks between neighbouring room cells along X and Z; a room with its shell is 33 blocks
     * wide, so cells never overlap.
     */
    private static final int STRIDE = 512;
    /**
     * Y of the room's floor shell; the walkable interior starts one block higher.
     */
    private static final int FLOOR = 64;

    /**
     * Key in the player's persistent data for the return record; the other TAG_ names are fields
     * inside that record.
     */
    private static final String TAG_RETURN = "InkwrightTruthReturn";
    private static final String TAG_DIMENSION = "Dimension";
    private static final String TAG_X = "X";
    private static final String TAG_Y = "Y";
    private static final String TAG_Z = "Z";
    private static final String TAG_YAW = "Yaw";
    private static final String TAG_PAID = "Paid";
    private static final String TAG_MEDITATION = "MeditationVisit";
    private static final String TAG_MEDITATION_END = "MeditationEnds";
    private static final String TAG_MEDITATION_WARNED = "MeditationWarned";

    /** Four real minutes of standing with Truth. */
    public static final int MEDITATION_DWELL_TICKS = 4 * 60 * 20;

    private TruthSpace() {
    }

    public static boolean isTruth(Level level) {
        // A null level counts as not Truth, so callers need no separate null check.
        return level != null && level.m_46472_().equals(TRUTH);
    }

    /** The deterministic room cell for a player. */
    public static BlockPos origin(UUID id) {
        // The cast applies to the remainder, which keeps the sign of the UUID half and lies in
        // -4095..4095. Multiplying by 512 gives at most ±2,096,640, which fits in an int. Example:
        // a remainder of -3 gives cellX = -1536.
        int cellX = (int) (id.getMostSignificantBits() % 4096L) * STRIDE;
        int cellZ = (int) (id.getLeastSignificantBits() % 4096L) * STRIDE;
        return new BlockPos(cellX, FLOOR, cellZ);
    }

    /** Arrival point inside the room. */
    public static Vec3 spawn(BlockPos origin) {
        // X 16.5 is the centre of the 31-block interior (blocks 1..31). Y+1 stands on the floor
        // shell. Z 4.5 is near the front wall, facing Truth at z 19.5 and the gate at z 29.5.
        return new Vec3(origin.m_123341_() + 16.5D, origin.m_123342_() + 1.0D, origin.m_123343_() + 4.5D);
    }

    /** Move a Wright into Truth and remember the return point. */
    public static void take(ServerLevel from, ServerPlayer wright) {
        enter(from, wright, false);
    }

    /** Enter Truth as a timed meditation visit. */
    public static boolean visitFromMeditation(ServerLevel from, ServerPlayer wright) {
        return enter(from, wright, true);
    }

    /**
     * Returns false without moving the player if they are already in Truth, if the Truth level is
     * not loaded, or if the dimension change does not land them in Truth.
     */
    private static boolean enter(ServerLevel from, ServerPlayer wright, boolean meditation) {
        if (isTruth(from)) return false;
        MinecraftServer server = from.m_7654_();
        ServerLevel truth = server.m_129880_(TRUTH);
        if (truth == null) {
            wright.m_5661_(Component.m_237115_("message.inkwright.truth.unreachable"), false);
            return false;
        }

        // Captures where to send the player later; release reads the same field names back.
        CompoundTag back = new CompoundTag();
        back.m_128359_(TAG_DIMENSION, from.m_46472_().m_135782_().toString());
        back.m_128347_(TAG_X, wright.m_20185_());
        back.m_128347_(TAG_Y, wright.m_20186_());
        back.m_128347_(TAG_Z, wright.m_20189_());
        back.m_128350_(TAG_YAW, wright.m_146908_());
        TruthGate.begin(back);
        if (meditation) {
            // The meditation end time is stored in the return record, measured in Truth's game time.
            back.m_128379_(TAG_MEDITATION, true);
            // Stored in Truth's game time because tickMeditation and leaveMeditation read the
            // clock of the level the player is in, which is Truth by then.
            back.m_128356_(TAG_MEDITATION_END, truth.m_46467_() + MEDITATION_DWELL_TICKS);
        }

        CompoundTag data = wright.getPersistentData();
        // Keeps the earlier record so a failed move can restore it instead of losing an older
        // return point.
        Tag previous = data.m_128441_(TAG_RETURN) ? data.m_128423_(TAG_RETURN).m_6426_() : null;
        // The record is written before the teleport so it exists by the time the player arrives.
        data.m_128365_(TAG_RETURN, back);

        BlockPos room = origin(wright.m_20148_());
        // The room is rebuilt and its entities are placed before the move, so the player never
        // arrives in an unbuilt or empty cell.
        build(truth, room);
        stand(truth, wright);

        wright.m_8127_();
        Entity moved = wright.changeDimension(truth, new FixedPoint(spawn(room)));
        // A null result or a player still outside Truth both count as failure: the new record is
        // rolled back, or removed if there was none before.
        if (moved == null || !isTruth(wright.m_9236_())) {
            if (previous == null) data.m_128473_(TAG_RETURN); else data.m_128365_(TAG_RETURN, previous);
            return false;
        }
        TruthGate.sync(wright, false);
        if (meditation) {
            wright.m_5661_(Component.m_237115_("message.inkwright.truth.meditation_arrived"), false);
        }
        return true;
    }

    public static boolean isMeditationVisit(ServerPlayer wright) {
        return isTruth(wright.m_9236_()) && returnRecord(wright).m_128471_(TAG_MEDITATION);
    }

    /** Leave a meditation visit from inside the Wright's own room. */
    public static boolean leaveMeditation(ServerPlayer wright, boolean early) {
        // Meditation exits only work during a meditation visit and from inside the player's own
        // room cell.
        if (!isMeditationVisit(wright) || !inOwnRoom(wright)) return false;
        if (!early && !TruthGate.solved(wright)) {
            wright.m_5661_(Component.m_237115_("message.inkwright.truth.meditation_gate"), true);
            return false;
        }
        // A regular leave waits until the reveal has run for a while; an early leave is immediate.
        if (!early && wright.m_9236_().m_46467_() - TruthGate.revealStarted(wright) < 160L) {
            wright.m_5661_(Component.m_237115_("message.inkwright.truth.meditation_reveal"), true);
            return false;
        }
        return release(wright);
    }

    /**
     * Returns true only when this call released the player; callers get false while the visit
     * continues or when it is not a meditation visit.
     */
    static boolean tickMeditation(ServerPlayer wright) {
        if (!isMeditationVisit(wright)) return false;
        CompoundTag record = returnRecord(wright);
        long now = wright.m_9236_().m_46467_();
        long end = record.m_128454_(TAG_MEDITATION_END);
        // A zero or negative end value is treated as missing, so the visit never ends at once on a
        // bad record.
        if (end <= 0L) {
            // A missing end time is re-armed from now.
            record.m_128356_(TAG_MEDITATION_END, now + MEDITATION_DWELL_TICKS);
            saveReturnRecord(wright, record);
            return false;
        }
        // Release is attempted once the end tick is reached. If it fails, the record stays and the
        // next call tries again.
        if (now >= end) return release(wright);

        long remaining = end - now;
        // Warns once in the last 200 ticks (ten seconds). The saved flag stops a repeat message on
        // every later call: with end 10000 and now 9850, one warning is sent and later calls are
        // silent.
        if (remaining <= 200L && !record.m_128471_(TAG_MEDITATION_WARNED)) {
            record.m_128379_(TAG_MEDITATION_WARNED, true);
            saveReturnRecord(wright, record);
            wright.m_5661_(Component.m_237115_("message.inkwright.truth.meditation_ending"), true);
        }
        return false;
    }

    /**
     * Callers that change this record write it back with saveReturnRecord, as tickMeditation does.
     */
    static CompoundTag returnRecord(ServerPlayer wright) {
        return wright.getPersistentData().m_128469_(TAG_RETURN);
    }

    static void saveReturnRecord(ServerPlayer wright, CompoundTag record) {
        wright.getPersistentData().m_128365_(TAG_RETURN, record);
    }

    public static boolean inOwnRoom(ServerPlayer wright) {
        BlockPos room = origin(wright.m_20148_());
        // The box covers only the interior, offsets 1 to ROOM+1 on each axis, and leaves out the
        // shell. For origin (0,64,0), X and Z span 1..32 and Y spans 65..96. The cell comes from
        // the player's own UUID, so standing in another player's room returns false.
        AABB interior = new AABB(room.m_123341_() + 1, room.m_123342_() + 1, room.m_123343_() + 1,
                room.m_123341_() + ROOM + 1, room.m_123342_() + ROOM + 1, room.m_123343_() + ROOM + 1);
        return interior.m_82390_(wright.m_20182_());
    }

    static boolean hasPaidReturn(ServerPlayer wright) {
        return wright.getPersistentData().m_128469_(TAG_RETURN).m_128471_(TAG_PAID);
    }

    static void markReturnPaid(ServerPlayer wright) {
        // The record is fetched, flagged, and stored again, so the flag is written into persistent
        // data either way.
        CompoundTag back = wright.getPersistentData().m_128469_(TAG_RETURN);
        back.m_128379_(TAG_PAID, true);
        wright.getPersistentData().m_128365_(TAG_RETURN, back);
    }

    /** Send the Wright back to the recorded return point, falling back to the overworld. */
    public static boolean release(ServerPlayer wright) {
        // Only acts while the player is in Truth; elsewhere there is nothing to return from.
        if (!isTruth(wright.m_9236_())) return false;
        MinecraftServer server = wright.f_8924_;
        CompoundTag back = wright.getPersistentData().m_128469_(TAG_RETURN);
        ServerLevel target = null;
        if (back.m_128441_(TAG_DIMENSION)) {
            // a corrupt saved string yields no target rather than a crash on the way home
            ResourceLocation named = ResourceLocation.m_135820_(back.m_128461_(TAG_DIMENSION));
            if (named != null) {
                ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, named);
                // A saved Truth dimension is ignored so a release can never send the player back
                // into Truth.
                if (!key.equals(TRUTH)) target = server.m_129880_(key);
            }
        }
        // 99: any numeric tag type
        Vec3 wanted = (target == null || !back.m_128425_(TAG_X, 99)
                || !back.m_128425_(TAG_Y, 99)
                || !back.m_128425_(TAG_Z, 99)) ? null
                : new Vec3(back.m_128459_(TAG_X), back.m_128459_(TAG_Y), back.m_128459_(TAG_Z));

        if (target == null) target = server.m_129783_();
        Vec3 destination = safeReturn(target, wright, wanted);
        // If the saved level has no safe spot near the point or its spawn, the overworld spawn is
        // tried as a second chance.
        if (destination == null && target != server.m_129783_()) {
            target = server.m_129783_();
            destination = safeReturn(target, wright, null);
        }
        // On failure the player stays in Truth and the record is kept, so a later call can retry.
        if (destination == null) return false;
        // A missing or non-finite saved yaw keeps the player's current facing.
        float yaw = back.m_128441_(TAG_YAW) && Float.isFinite(back.m_128457_(TAG_YAW))
                ? back.m_128457_(TAG_YAW) : wright.m_146908_();

        wright.m_8127_();
        Entity moved = wright.changeDimension(target, new FixedPoint(destination, yaw));
        // The record is cleared only after confirmed arrival in the target level.
        if (moved == null || wright.m_9236_() != target) return false;
        wright.getPersistentData().m_128473_(TAG_RETURN);
        return true;
    }

    /** Find a safe spot near the wanted point, else near the level's shared spawn. */
    @Nullable
    private static Vec3 safeReturn(ServerLevel level, ServerPlayer wright, @Nullable Vec3 wanted) {
        // A null or non-finite wanted point skips straight to the spawn search.
        if (finite(wanted)) {
            Vec3 nearby = nearbyReturn(level, wright, wanted);
            if (nearby != null) return nearby;
        }
        return nearbyReturn(level, wright, Vec3.m_82539_(level.m_220360_()));
    }

    @Nullable
    private static Vec3 nearbyReturn(ServerLevel level, ServerPlayer wright, Vec3 wanted) {
        // The exact point is accepted as is when it already fits; the block-aligned search below
        // runs only otherwise.
        if (standingRoom(level, wright, wanted)) return wanted;
        BlockPos origin = BlockPos.m_274446_(wanted);
        // A point outside the world border gives null here, and the caller then falls back
        // further.
        if (!level.m_6857_().m_61937_(origin)) return null;
        // Searches square rings of growing radius. Within each ring it tries each rise from 0 to
        // 6, checking above before below. So any spot at a smaller horizontal distance wins over
        // one nearer in height.
        for (int radius = 0; radius <= 8; radius++) {
            for (int rise = 0; rise <= 6; rise++) {
                for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only cells on the ring's edge. Radius 0 is the centre cell alone;
                    // radius 2 is the 16 cells where the larger of |dx| and |dz| is 2.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    Vec3 above = Vec3.m_82539_(origin.m_7918_(dx, rise, dz));
                    if (standingRoom(level, wright, above)) return above;
                    if (rise != 0) {
                        Vec3 below = Vec3.m_82539_(origin.m_7918_(dx, -rise, dz));
                        if (standingRoom(level, wright, below)) return below;
                    }
                }
            }
        }
        // A second pass tries only the top surface of each column in the same rings, for points
        // buried deep or far above ground.
        for (int radius = 0; radius <= 8; radius++) {
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                BlockPos column = origin.m_7918_(dx, 0, dz);
                if (level.m_6857_().m_61937_(column)) {
                    // Fall back to the surface of each nearby column.
                    Vec3 surface = Vec3.m_82539_(level.m_5452_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column));
                    if (standingRoom(level, wright, surface)) return surface;
                }
            }
        }
        return null;
    }

    /**
     * Sizes the test box from the player's standing pose, so the check fits this player rather
     * than a fixed size.
     */
    private static boolean standingRoom(ServerLevel level, ServerPlayer wright, Vec3 at) {
        if (!finite(at)) return false;
        AABB body = wright.m_6972_(Pose.STANDING).m_20393_(at);
        // The body must sit at least one block above the level's minimum build height and below
        // its maximum height, and both horizontal corners must lie inside the world border.
        if (body.f_82289_ < level.m_141937_() + 1 || body.f_82292_ > level.m_151558_()
                || !level.m_6857_().m_156093_(body.f_82288_, body.f_82290_)
                || !level.m_6857_().m_156093_(body.f_82291_, body.f_82293_)) return false;
        // Check the full occupied box, then require solid footing just below it.
        if (!level.m_45756_(wright, body)) return false;
        // A slab 0.02 thick directly under the feet; it must touch some collision shape, so the
        // player lands on something rather than falling.
        AABB footing = new AABB(body.f_82288_, body.f_82289_ - 0.02D, body.f_82290_,
                body.f_82291_, body.f_82289_, body.f_82293_);
        if (!level.m_186434_(wright, footing).iterator().hasNext()) return false;
        // Reject fluids and the listed hazardous blocks anywhere in the body or footing.
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(body.f_82288_, body.f_82289_ - 0.02D, body.f_82290_),
                BlockPos.m_274561_(body.f_82291_, body.f_82292_, body.f_82293_))) {
            BlockState state = level.m_8055_(pos);
            // Any fluid in a block rejects the spot, as do the listed blocks, and blocks of the
            // tag whose boolean property is set to true.
            if (!state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13076_)
                    || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_)
                    || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_50070_)
                    || state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_50142_)
                    || state.m_60713_(Blocks.f_50257_) || state.m_60713_(Blocks.f_50446_)
                    || (state.m_204336_(BlockTags.f_13087_) && state.m_61138_(BlockStateProperties.f_61443_)
                    && state.m_61143_(BlockStateProperties.f_61443_))) return false;
        }
        return true;
    }

    private static boolean finite(@Nullable Vec3 at) {
        // Rejects null and any NaN or infinite coordinate, which can come from a damaged saved
        // record.
        return at != null && Double.isFinite(at.f_82479_) && Double.isFinite(at.f_82480_)
                && Double.isFinite(at.f_82481_);
    }

    /** Overwrite the room cell with a solid shell and an empty interior; runs on every entry. */
    public static void build(ServerLevel level, BlockPos origin) {
        // Sets every block of the 33×33×33 cube (35,937 positions), so any changes made in the
        // room are erased on each entry.
        BlockState wall = Blocks.f_50375_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int x = 0; x <= ROOM + 1; x++) {
            for (int y = 0; y <= ROOM + 1; y++) {
                for (int z = 0; z <= ROOM + 1; z++) {
                    // Offsets 0 and ROOM+1 form the shell; offsets 1..ROOM are cleared to air.
                    boolean shell = x == 0 || y == 0 || z == 0
                            || x == ROOM + 1 || y == ROOM + 1 || z == ROOM + 1;
                    level.m_7731_(origin.m_7918_(x, y, z), shell ? wall : air, 2);
                }
            }
        }
    }

    /**
     * Place or reuse the Wright's own Truth and gate entities in the room, removing duplicates.
     * Both are bound per Wright in the shared dimension.
     */
    static void stand(ServerLevel level, ServerPlayer wright) {
        // Scans the whole room including the shell, so entities standing anywhere in the cell are
        // found.
        BlockPos origin = origin(wright.m_20148_());
        AABB box = roomBounds(origin);
        Vec3 middle = truthPosition(origin);
        TruthEntity kept = null;
        // Adopt an unowned Truth standing at the old spot, but never touch another owner's.
        Vec3 legacy = new Vec3(origin.m_123341_() + 5.5D, origin.m_123342_() + 1.0D, origin.m_123343_() + 7.5D);
        for (TruthEntity found : level.m_45976_(TruthEntity.class, box)) {
            // An unowned Truth is adopted only within one block of the old spot; owned ones
            // belonging to other players are skipped.
            boolean unowned = found.owner() == null
                    && found.m_20182_().m_82557_(legacy) < 1.0D;
            if (!found.isFor(wright.m_20148_()) && !unowned) continue;
            // The first match is kept and any further matches are removed, leaving at most one
            // Truth for this player in the cell.
            if (kept == null) kept = found; else found.m_146870_();
        }
        if (kept == null) {
            kept = new TruthEntity(ModEntities.TRUTH.get(), level);
            kept.bind(wright.m_20148_());
            // A new Truth faces yaw 180, and its smile reflects whether the gate is already
            // solved.
            kept.m_7678_(middle.f_82479_, middle.f_82480_, middle.f_82481_, 180.0F, 0.0F);
            kept.setSmiling(TruthGate.solved(wright));
            level.m_7967_(kept);
        } else {
            kept.bind(wright.m_20148_());
            // A kept Truth is moved only if it has drifted, which avoids needless repositioning
            // when it is already in place.
            if (kept.m_20182_().m_82557_(middle) > 1.0e-6D) {
                kept.m_7678_(middle.f_82479_, middle.f_82480_, middle.f_82481_, 180.0F, 0.0F);
            }
            kept.setSmiling(TruthGate.solved(wright));
        }

        Vec3 gateAt = gatePosition(origin);
        TruthGateEntity gate = null;
        // Gates are matched by owner only, with no adoption of unowned ones. An existing gate is
        // reused where it stands and is not moved.
        for (TruthGateEntity found : level.m_6443_(TruthGateEntity.class, box,
                g -> g.isFor(wright.m_20148_()))) {
            if (gate == null) gate = found; else found.m_146870_();
        }
        if (gate == null) {
            gate = new TruthGateEntity(ModEntities.TRUTH_GATE.get(), level);
            gate.bind(wright.m_20148_());
            gate.m_7678_(gateAt.f_82479_, gateAt.f_82480_, gateAt.f_82481_, 180.0F, 0.0F);
            level.m_7967_(gate);
        }
    }

    private static AABB roomBounds(BlockPos origin) {
        // Includes the shell: a 33-block cube from the origin, matching what build writes.
        return new AABB(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                origin.m_123341_() + ROOM + 2, origin.m_123342_() + ROOM + 2, origin.m_123343_() + ROOM + 2);
    }

    public static Vec3 truthPosition(BlockPos origin) {
        // Room centre on X, 15 blocks in front of the arrival point along Z.
        return new Vec3(origin.m_123341_() + 16.5D, origin.m_123342_() + 1.0D, origin.m_123343_() + 19.5D);
    }

    public static Vec3 gatePosition(BlockPos origin) {
        // Z 29.5 leaves two clear blocks (30 and 31) before the back shell at offset 32.
        return new Vec3(origin.m_123341_() + 16.5D, origin.m_123342_() + 1.0D, origin.m_123343_() + 29.5D);
    }

    static void setSmiling(ServerPlayer player, boolean smiling) {
        // Searches the player's current level at their room cell and updates every Truth there
        // owned by them, not just the first.
        for (TruthEntity truth : player.m_9236_().m_6443_(TruthEntity.class,
                roomBounds(origin(player.m_20148_())), entity -> entity.isFor(player.m_20148_()))) {
            truth.setSmiling(smiling);
        }
    }

    /** Teleporter that places the entity at one fixed point, with no portal search. */
    private record FixedPoint(Vec3 pos, float yaw) implements ITeleporter {
        private FixedPoint(Vec3 pos) {
            // NaN marks "no yaw given", and facing then keeps the entity's own rotation.
            this(pos, Float.NaN);
        }

        private float facing(Entity entity) {
            return Float.isNaN(yaw) ? entity.m_146908_() : yaw;
        }

        @Override
        public Entity placeEntity(Entity entity, ServerLevel from, ServerLevel to, float old,
                                  Function<Boolean, Entity> repositionEntity) {
            // Passes false so the default placement does not create a portal. The entity is then
            // set at the fixed point with zero velocity, so it arrives at rest.
            Entity moved = repositionEntity.apply(false);
            moved.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            moved.m_20256_(Vec3.f_82478_);
            return moved;
        }

        @Override
        public PortalInfo getPortalInfo(Entity entity, ServerLevel destination,
                                        Function<ServerLevel, PortalInfo> defaultPortalInfo) {
            // Arrives with zero speed and the chosen yaw, keeping the entity's current pitch.
            return new PortalInfo(pos, Vec3.f_82478_, facing(entity), entity.m_146909_());
        }
    }
}
