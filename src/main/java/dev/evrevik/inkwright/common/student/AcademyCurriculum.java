/*
 * Holds the fixed academy timetable: for each school, five lessons with an evidence block, a
 * practical block, a correct answer index and a room name, plus a matching table of room bounding
 * boxes. Both tables are indexed first by StudentRole ordinal and then by lesson index 0 to 4. act
 * returns null for an index outside that range, while roomBounds returns a copy and does no range
 * check. Act.text builds translation keys from the role id, the lesson id and a part name.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The five academy acts of each school, with the blocks a student inspects as
 * evidence and practical work, the correct assessment answer and the room.
 */
public final class AcademyCurriculum {
    /**
     * Number of lessons per school; every row of ACTS_BY_SCHOOL and ROOM_BOUNDS holds this many
     * entries, and the network code sizes its marks array with it.
     */
    public static final int ACTS = 5;

    /** One lesson in the college timetable. */
    public record Act(String id, Block evidence, Block practical, int correctAnswer, String room) {
        /** Role-specific translation key for one part of this lesson. */
        public String text(StudentRole role, String part) {
            // The role id keeps keys apart even though lesson ids such as "dispute" repeat across
            // schools; for lesson "dispute" and a part such as "title" the key is
            // academy.inkwright.<role id>.dispute.title.
            return "academy.inkwright." + role.id() + '.' + id + '.' + part;
        }
    }

    /**
     * Rows follow StudentRole's declaration order, because lookups index them with role.ordinal();
     * columns are lesson indices 0 to 4, matching the column order of ROOM_BOUNDS.
     */
    private static final Act[][] ACTS_BY_SCHOOL = {
            {
                    new Act("orientation", Blocks.f_50625_, Blocks.f_50620_, 1, "the Engine House"),
                    new Act("standards", Blocks.f_50624_, Blocks.f_50078_, 0, "the Hall of Standards archive"),
                    new Act("dispute", Blocks.f_50618_, Blocks.f_152476_, 0, "the east wing ink works"),
                    new Act("practicum", Blocks.f_50623_, Blocks.f_50625_, 0, "the east hall workshop"),
                    new Act("examination", Blocks.f_50624_, Blocks.f_50625_, 1, "the drawing office")
            },
            {
                    new Act("orientation", Blocks.f_50715_, Blocks.f_152543_, 0, "the Seed Hall"),
                    new Act("foundations", Blocks.f_50243_, Blocks.f_152544_, 1, "the Palm House"),
                    new Act("dispute", Blocks.f_50618_, Blocks.f_50335_, 0, "the Tithe Barn"),
                    new Act("practicum", Blocks.f_50624_, Blocks.f_152476_, 1, "the Weather Tower"),
                    new Act("hearing", Blocks.f_50715_, Blocks.f_50277_, 0, "the Seed Hall")
            },
            {
                    new Act("orientation", Blocks.f_50625_, Blocks.f_50623_, 0, "the smith's workshop"),
                    new Act("foundations", Blocks.f_244299_, Blocks.f_50624_, 1, "the binder's workshop"),
                    new Act("dispute", Blocks.f_50618_, Blocks.f_50078_, 0, "the binder's workshop"),
                    new Act("practicum", Blocks.f_50621_, Blocks.f_50624_, 1, "the mapmaker's workshop"),
                    new Act("hearing", Blocks.f_50624_, Blocks.f_50078_, 0, "the binder's workshop")
            },
            {
                    new Act("orientation", Blocks.f_244299_, Blocks.f_50624_, 1, "the south east gallery"),
                    new Act("foundations", Blocks.f_50078_, Blocks.f_50621_, 0, "the north scriptorium"),
                    new Act("dispute", Blocks.f_50624_, Blocks.f_50621_, 0, "the south scriptorium"),
                    new Act("practicum", Blocks.f_50078_, Blocks.f_50624_, 1, "the north west scriptorium"),
                    new Act("colloquium", Blocks.f_50624_, Blocks.f_244299_, 0, "the north east tower's anteroom")
            }
    };

    // Per school, one bounding box for each of the five lesson rooms.
    private static final int[][][] ROOM_BOUNDS = {
            {{86, 23, 106, 43, 46, 108}, {208, 81, 218, 91, 72, 80}, {122, 21, 147, 52, 46, 56},
             {127, 87, 143, 125, 41, 50}, {95, 17, 119, 49, 46, 56}},
            {{175, 91, 187, 127, 26, 35}, {107, 135, 125, 160, 35, 55}, {155, 178, 179, 188, 17, 43},
             {128, 81, 134, 87, 44, 52}, {175, 91, 187, 127, 26, 35}},
            {{54, 69, 65, 78, 31, 38}, {175, 111, 186, 120, 31, 38}, {175, 111, 186, 120, 31, 38},
             {54, 83, 65, 92, 31, 38}, {175, 111, 186, 120, 31, 38}},
            {{141, 138, 171, 165, 41, 50}, {124, 46, 155, 65, 50, 58}, {125, 159, 136, 169, 50, 58},
             {60, 65, 83, 95, 50, 58}, {154, 57, 163, 67, 41, 50}}
    };

    /** A copy of the bounds of one lesson room. */
    public static int[] roomBounds(StudentRole role, int index) {
        // Cloning keeps callers from changing the shared table. There is no range check, so an
        // index outside 0 to 4 throws ArrayIndexOutOfBoundsException instead of returning null as
        // act does. Where a room name repeats, as with the Seed Hall at indices 0 and 4, the table
        // holds the same box.
        return ROOM_BOUNDS[role.ordinal()][index].clone();
    }

    private AcademyCurriculum() {
    }

    public static Act act(StudentRole role, int index) {
        // Index 4 gives the last lesson and index 5 or -1 gives null; the role's ordinal is not
        // checked and must be below the four rows.
        return index >= 0 && index < ACTS ? ACTS_BY_SCHOOL[role.ordinal()][index] : null;
    }
}
