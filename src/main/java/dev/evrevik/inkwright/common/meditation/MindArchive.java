package dev.evrevik.inkwright.common.meditation;

import dev.evrevik.inkwright.common.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player origin resolution for the single mind dimension.
 *
 * <p>Every Wright gets their own deterministic cell in a 65,536 × 65,536 grid spanning about
 * ±8.4 million blocks. The room is placed from the Wright's UUID, so the same player always returns
 * to the same room.</p>
 */
public final class MindArchive {

    private MindArchive() {
    }

    /** The stone floor sits at Y 63; the player walks at Y 64. */
    public static final int GROUND = 63;

    /** Room bounds, in local coordinates. Interior is x 1-11, z 1-11, y 64-68. */
    private static final int FLOOR = GROUND + 1;
    private static final int WALL_HEIGHT = 5;
    /**
     * FLOOR 64, CEILING 69: walls fill y 64-68.
     */
    private static final int CEILING = FLOOR + WALL_HEIGHT;
    private static final int MIN = 0;
    /**
     * A 13 × 13 footprint with walls at 0 and 12, leaving interior 1-11.
     */
    private static final int MAX = 12;

    /** The sealed door lives in the z = {@link #MAX} wall. */
    private static final int DOOR_MIN_X = 5;
    private static final int DOOR_MAX_X = 7;

    /** The return-mat alcove behind the door wall. */
    private static final int ALCOVE_MIN_X = 4;
    private static final int ALCOVE_MAX_X = 8;
    /**
     * The alcove spans x 4-8, z 12-16, so a room reaches z 16 — well inside SPACING.
     */
    private static final int ALCOVE_MAX_Z = 16;

    /** Where a visitor appears, facing the door. */
    private static final Vec3 SPAWN = new Vec3(6.5D, FLOOR, MIN + 3.5D);
    public static final float SPAWN_YAW = 0.0F; // facing +Z, toward the door

    /** The return mat, in the alcove. */
    private static final BlockPos RETURN_MAT = new BlockPos(6, FLOOR, ALCOVE_MAX_Z - 1);

    /** Send changes to clients without updating neighbours. */
    private static final int PLACE_FLAGS = 2;

    /** The distance between neighbouring rooms, larger than any room's footprint. */
    private static final int SPACING = 256;

    /** Resolve a Wright's room from their id — a pure function of the id, so it is stable. */
    public static BlockPos origin(UUID wright) {
        // The UUID halves are XORed. The low 16 bits give cellX and the next 16 give cellZ, each
        // shifted into -32768..32767. Example: low bits 0x0000 give x = -32768 × 256 = -8,388,608;
        // 0xFFFF gives 32767 × 256 = 8,388,352. Ids whose mixed low 32 bits match share a cell.
        long mixed = wright.getMostSignificantBits() ^ wright.getLeastSignificantBits();
        int cellX = ((int) (mixed & 0xFFFF)) - 0x8000;
        int cellZ = ((int) ((mixed >>> 16) & 0xFFFF)) - 0x8000;
        // Y is always 0 here; heights come from the constants, and at() ignores origin's Y.
        return new BlockPos(cellX * SPACING, 0, cellZ * SPACING);
    }

    /** The player spawn point for a room at {@code origin}. */
    public static Vec3 spawn(BlockPos origin) {
        return SPAWN.m_82520_(origin.m_123341_(), 0D, origin.m_123343_());
    }

    private static BlockPos at(BlockPos origin, int x, int y, int z) {
        return new BlockPos(origin.m_123341_() + x, y, origin.m_123343_() + z);
    }

    /**
     * Place the archive at {@code origin}. The room and alcove are built only when the ceiling is
     * missing; the door is always resealed and the return mat restored if gone.
     */
    public static void build(ServerLevel level, BlockPos origin) {
        // The one block at the ceiling centre decides everything. If it is not mindstone, the
        // whole room and alcove are rebuilt, and the interior is cleared to air.
        if (!level.m_8055_(at(origin, 6, CEILING, 6)).m_60713_(ModBlocks.MINDSTONE.get())) {
            shell(level, origin);
            alcove(level, origin);
        }
        // Runs on every build, so each entry re-closes a door that openDoor had opened.
        sealDoor(level, origin);

        BlockPos mat = at(origin, RETURN_MAT.m_123341_(), RETURN_MAT.m_123342_(), RETURN_MAT.m_123343_());
        if (!level.m_8055_(mat).m_60713_(ModBlocks.MEDITATION_MAT.get())) {
            // Placed only when missing, so an existing mat's state is kept.
            level.m_7731_(mat, ModBlocks.MEDITATION_MAT.get().m_49966_(), PLACE_FLAGS);
        }
    }

    /** The white box: floor, ceiling, walls, and clear air up to the ceiling. */
    private static void shell(ServerLevel level, BlockPos origin) {
        BlockState white = ModBlocks.MINDSTONE.get().m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();

        for (int x = MIN; x <= MAX; x++) {
            for (int z = MIN; z <= MAX; z++) {
                // Floor at Y 63 and ceiling at 69 are written over the full footprint, corners
                // included.
                level.m_7731_(at(origin, x, GROUND, z), white, PLACE_FLAGS);
                level.m_7731_(at(origin, x, CEILING, z), white, PLACE_FLAGS);

                boolean edge = x == MIN || x == MAX || z == MIN || z == MAX;
                for (int y = FLOOR; y < CEILING; y++) {
                    level.m_7731_(at(origin, x, y, z), edge ? white : air, PLACE_FLAGS);
                }
            }
        }
    }

    /**
     * The recess behind the z = {@link #MAX} wall holding the return mat, with an opening cut
     * through that wall.
     */
    private static void alcove(ServerLevel level, BlockPos origin) {
        BlockState white = ModBlocks.MINDSTONE.get().m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        // Starting at the room's wall row means the alcove rewrites floor and ceiling there, but
        // its wall blocks are skipped below.
        int southWall = MAX;

        for (int x = ALCOVE_MIN_X; x <= ALCOVE_MAX_X; x++) {
            for (int z = southWall; z <= ALCOVE_MAX_Z; z++) {
                level.m_7731_(at(origin, x, GROUND, z), white, PLACE_FLAGS);
                level.m_7731_(at(origin, x, CEILING, z), white, PLACE_FLAGS);

                // Alcove side walls sit at x 4 and 8 and the back wall at z 16. Air is left at x
                // 5-7, z 13-15.
                boolean outer = x == ALCOVE_MIN_X || x == ALCOVE_MAX_X || z == ALCOVE_MAX_Z;
                for (int y = FLOOR; y < CEILING; y++) {
                    if (z == southWall) {
                        continue; // the room's wall is left as the shell built it
                    }
                    level.m_7731_(at(origin, x, y, z), outer ? white : air, PLACE_FLAGS);
                }
            }
        }
        // Cut the two-block-high opening through the room wall.
        for (int x = DOOR_MIN_X; x <= DOOR_MAX_X; x++) {
            for (int y = FLOOR; y <= FLOOR + 1; y++) {
                level.m_7731_(at(origin, x, y, southWall), air, PLACE_FLAGS);
            }
        }
    }

    /** Fill the opening with riddle-door panels. */
    private static void sealDoor(ServerLevel level, BlockPos origin) {
        BlockState panel = ModBlocks.RIDDLE_DOOR.get().m_49966_();
        for (int x = DOOR_MIN_X; x <= DOOR_MAX_X; x++) {
            for (int y = FLOOR; y <= FLOOR + 1; y++) {
                // Uses the same cells the alcove cut, so the opening is always closed again here.
                level.m_7731_(at(origin, x, y, MAX), panel, PLACE_FLAGS);
            }
        }
    }

    /** Open the sealed door. Idempotent; a re-run simply leaves it open. */
    public static void openDoor(ServerLevel level, BlockPos origin) {
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int x = DOOR_MIN_X; x <= DOOR_MAX_X; x++) {
            for (int y = FLOOR; y <= FLOOR + 1; y++) {
                BlockPos pos = at(origin, x, y, MAX);
                // Only door panels are removed; anything else standing in the opening is left.
                if (level.m_8055_(pos).m_60713_(ModBlocks.RIDDLE_DOOR.get())) {
                    level.m_7731_(pos, air, 3); // neighbours are updated as well
                }
            }
        }
    }
}
