package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.common.world.seat.SeatStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * How a player arrives in the campus realm.
 *
 * <p>The arch that returns you sits two cells back from the cell where you arrive, over a floor
 * that is actually there, so walking back through it is the first thing you can do.
 *
 * <p>A professor on the left and a student on the right wait a few cells ahead of the arrival
 * point. They are set out once per realm and face back toward the arch.
 */
public final class CampusArrival {
    /** Search radius used when looking for standing ground near a wanted cell. */
    public static final int REACH = 6;

    private CampusArrival() {}

    /**
     * The doorway a school meets arrivals at: a cell relative to the seat's origin, and the
     * direction one walks in through it.
     */
    public record Gate(BlockPos cell, Direction in) {}

    /** Where the player is put on arrival, and the yaw they face. */
    public record Arrival(Vec3 position, float yaw) {}

    /**
     * Gate cells are offsets added to the seat origin in arrivalCell, and every school currently
     * enters walking north. The switch has no default, so a new role will not compile until it is
     * given a gate.
     */
    public static Gate gate(StudentRole role) {
        return switch (role) {
            case ASHFALL -> new Gate(new BlockPos(96, 10, 237), Direction.NORTH);
            case VERDANT -> new Gate(new BlockPos(104, 10, 236), Direction.NORTH);
            case QUIET -> new Gate(new BlockPos(120, 32, 203), Direction.NORTH);
            case NINEFOLD -> new Gate(new BlockPos(120, 10, 238), Direction.NORTH);
        };
    }

    /**
     * The key is "inkwright:seat_" plus the role id, so a role's id must match its seat
     * structure's registered name.
     */
    public static ResourceKey<Structure> seat(StudentRole role) {
        return ResourceKey.m_135785_(Registries.f_256944_,
                new ResourceLocation("inkwright", "seat_" + role.id()));
    }

    /**
     * The origin of a school's seat in the realm, or null if its structure is not a seat.
     *
     * Read from the structure start in the origin chunk when there is one with pieces; otherwise
     * the seat is placed on the generator's surface height at the origin.
     */
    @Nullable
    public static BlockPos seatOrigin(ServerLevel realm, StudentRole role) {
        Structure builder = realm.m_9598_().m_175515_(Registries.f_256944_).m_6246_(seat(role));
        if (!(builder instanceof SeatStructure)) return null;
        var seat = (SeatStructure) builder;
        // The seat is looked for only in the chunk at 0,0. A null chunk is handled the same as
        // having no start.
        ChunkAccess chunk = realm.m_6522_(0, 0, ChunkStatus.f_62315_, true);
        StructureStart start = chunk == null ? null : chunk.m_213652_(builder);
        // An invalid start, or one with no pieces, counts as absent. The origin then comes from
        // the generator's surface estimate instead of from built pieces.
        if (start == null || !start.m_73603_() || start.m_73602_().isEmpty()) {
            // No usable start: ask the generator where the surface would be at the origin.
            var preview = realm.m_7726_().m_8481_();
            int floor = preview.m_214096_(0, 0, Heightmap.Types.WORLD_SURFACE_WG, realm,
                    realm.m_7726_().m_214994_());
            return seat.origin(ChunkPos.f_186419_, floor);
        }
        // The seat's origin is the lowest corner across all of its pieces.
        int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, z = Integer.MAX_VALUE;
        for (StructurePiece piece : start.m_73602_()) {
            BoundingBox box = piece.m_73547_();
            x = Math.min(x, box.m_162395_());
            y = Math.min(y, box.m_162396_());
            z = Math.min(z, box.m_162398_());
        }
        return new BlockPos(x, y, z);
    }

    /**
     * The cell your feet land in once you have been told you belong to this school.
     *
     * Falls back to the surface at the realm's origin when there is no seat.
     */
    public static BlockPos arrivalCell(ServerLevel realm, StudentRole role) {
        BlockPos seat = seatOrigin(realm, role);
        // With no seat, the player lands on the highest motion-blocking, non-leaf block at
        // CampusTravel.ORIGIN.
        if (seat == null) return realm.m_5452_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CampusTravel.ORIGIN);
        // For example, a seat at (0,64,0) with the ASHFALL gate (96,10,237) gives (96,74,237).
        return seat.m_121955_(gate(role).cell());
    }

    /** Two cells back from the arrival cell, against the direction of entry. */
    public static BlockPos archSite(ServerLevel realm, StudentRole role) {
        // Entry is north, so the arch sits two cells south: (96,74,239) in the example above.
        return arrivalCell(realm, role).m_5484_(gate(role).in().m_122424_(), 2);
    }

    /** Makes sure the arch and the waiting pair exist, and returns where the player arrives. */
    public static Arrival prepare(ServerLevel realm, StudentRole role) {
        Direction in = gate(role).in();
        // The slot is measured from the stored arch, not the current seat, so arrivals follow
        // wherever the arch was first placed.
        BlockPos slot = returnArch(realm, role).m_5484_(in, 2);
        people(realm, role, slot, in);
        // The player takes the nearest standing spot within REACH and faces the entry direction,
        // away from the arch and toward the waiting pair.
        BlockPos stand = CampusTravel.standingNear(realm, slot, REACH);
        return new Arrival(Vec3.m_82539_(stand), in.m_122435_());
    }

    /** Where the return arch stands, built now if it is not there yet or no longer intact. */
    public static BlockPos returnArch(ServerLevel realm, StudentRole role) {
        // The realm holds one arch for all schools. intact also checks the school, so an arrival
        // of another school rebuilds that same arch with its own school and blocks.
        CampusRealmData data = CampusRealmData.of(realm);
        Direction in = gate(role).in();
        BlockPos arch = data.arch();
        if (arch == null) {
            arch = archSite(realm, role);
            build(realm, arch, in, role);
            data.arch(arch);
        } else if (!intact(realm, arch, in, role)) {
            // The arch has been damaged or replaced.
            build(realm, arch, in, role);
        }
        return arch;
    }

    /**
     * Only the 3x3 doorway is checked (span -1..1, height 0..2). Damage to the pillars or the
     * lintel does not trigger a rebuild.
     */
    public static boolean intact(ServerLevel realm, BlockPos arch, Direction in, StudentRole role) {
        Direction across = in.m_122427_();
        for (int span = -1; span <= 1; span++) for (int high = 0; high <= 2; high++) {
            BlockState state = realm.m_8055_(arch.m_5484_(across, span).m_6630_(high));
            if (!state.m_60713_(CampusAccessContent.GATEWAY.get())) return false;
            if (state.m_61143_(CampusGatewayBlock.SCHOOL) != role.ordinal()) return false;
            if (state.m_61143_(CampusGatewayBlock.FACING) != in) return false;
        }
        return true;
    }

    /**
     * This builds a 5x5 face. The pillars at span ±2 are frame blocks with an accent on top. The
     * doorway spans -1..1 at heights 0..2, with HALF equal to the height. Height 3 is frame blocks
     * with the light in the centre, and height 4 has an accent only in the centre.
     */
    static void build(ServerLevel realm, BlockPos arch, Direction in, StudentRole role) {
        Direction across = in.m_122427_();
        BlockState stone = frame(role);
        BlockState wood = accent(role);
        BlockState samples = light(role);
        for (int span = -2; span <= 2; span++) {
            BlockPos post = arch.m_5484_(across, span);
            // Stand only on what can carry it: fill the cell below when it is not sturdy.
            BlockPos below = post.m_7495_();
            // Any cell below that is not sturdy on top is replaced with the frame block, whatever
            // it held. This keeps a real floor under the arch.
            if (!realm.m_8055_(below).m_60783_(realm, below, Direction.UP)) {
                realm.m_7731_(below, stone, 3);
            }
            boolean pillar = Math.abs(span) == 2;
            for (int high = 0; high <= 4; high++) {
                BlockPos at = post.m_6630_(high);
                BlockState state;
                if (pillar) {
                    state = high == 4 ? wood : stone;
                } else if (high <= 2) {
                    state = CampusAccessContent.GATEWAY.get().m_49966_()
                            .m_61124_(CampusGatewayBlock.FACING, in)
                            .m_61124_(CampusGatewayBlock.SCHOOL, role.ordinal())
                            .m_61124_(CampusGatewayBlock.HALF, high);
                } else if (high == 3) {
                    state = span == 0 ? samples : stone;
                } else if (span == 0) {
                    state = wood;
                } else {
                    // Height 4 at span ±1 is left as it was.
                    continue;
                }
                realm.m_7731_(at, state, 3);
            }
        }
    }

    static void people(ServerLevel realm, StudentRole role, BlockPos slot, Direction in) {
        CampusRealmData data = CampusRealmData.of(realm);
        // The flag is realm-wide and is set only after both figures spawn. Only the first
        // arrival's school gets a pair.
        if (data.peopled()) return;
        Direction across = in.m_122427_();
        // The pair stands three cells past the slot. across is clockwise of the entry direction,
        // so -2 is the left and +2 is the right.
        BlockPos line = slot.m_5484_(in, 3);
        // They face back toward the arriving player.
        float facing = in.m_122424_().m_122435_();
        BlockPos teacher = CampusTravel.standingNear(realm, line.m_5484_(across, -2), REACH);
        BlockPos student = CampusTravel.standingNear(realm, line.m_5484_(across, 2), REACH);
        var guide = StudentCampus.spawnProfessor(realm, role,
                teacher.m_123341_() + 0.5, teacher.m_123342_(), teacher.m_123343_() + 0.5);
        // The professor keeps to the grounds of the school's seat.
        BlockPos seat = seatOrigin(realm, role);
        // Without a seat, the professor's campus is never set.
        if (seat != null) guide.setCampus(seat, Rotation.NONE);
        turn(guide, facing);
        turn(StudentCampus.spawn(realm, role,
                student.m_123341_() + 0.5, student.m_123342_(), student.m_123343_() + 0.5), facing);
        data.peopled(true);
    }

    /**
     * Yaw, head and body are all set, so the figure shows the given facing as a whole.
     */
    private static void turn(CollegeStudentEntity npc, float yaw) {
        npc.m_146922_(yaw);
        npc.m_5616_(yaw);
        npc.m_5618_(yaw);
    }

    private static BlockState frame(StudentRole role) {
        return switch (role) {
            case ASHFALL -> Blocks.f_50064_.m_49966_();
            case VERDANT -> Blocks.f_220844_.m_49966_();
            case QUIET -> Blocks.f_152589_.m_49966_();
            case NINEFOLD -> Blocks.f_50735_.m_49966_();
        };
    }

    private static BlockState accent(StudentRole role) {
        return switch (role) {
            case ASHFALL -> Blocks.f_152578_.m_49966_();
            case VERDANT -> Blocks.f_50223_.m_49966_();
            case QUIET -> Blocks.f_152555_.m_49966_();
            case NINEFOLD -> Blocks.f_50333_.m_49966_();
        };
    }

    private static BlockState light(StudentRole role) {
        return switch (role) {
            case ASHFALL -> Blocks.f_220859_.m_49966_();
            case VERDANT -> Blocks.f_220860_.m_49966_();
            case QUIET -> Blocks.f_50386_.m_49966_();
            case NINEFOLD -> Blocks.f_220861_.m_49966_();
        };
    }
}
