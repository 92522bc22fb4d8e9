package dev.evrevik.inkwright.common.student;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * One student's standing across every discipline: where they are in the acts,
 * which campus is theirs, the dorm room they have claimed, and their marks.
 *
 * <p>Each discipline is a separate enrolment: its own act (0 not enrolled,
 * 1 to 5 the lessons, 6 qualified), its own marks, its own dorm room and its
 * own campus somewhere in the world.</p>
 */
public final class AcademyRecord {
    /** Not enrolled with this discipline yet. */
    public static final int NOT_ENROLLED = 0;
    /** The final act: qualified. */
    public static final int GRADUATED = 6;

    /** The bed the student has claimed in this discipline, or null. */
    private final BlockPos[] dorm = new BlockPos[StudentRole.values().length];
    /** Where this discipline's campus stands in the world, remembered at enrolment. */
    private final BlockPos[] anchor = new BlockPos[StudentRole.values().length];
    /** The origin of the lesson rooms' own frame, one per enrolment. */
    private final BlockPos[] origin = new BlockPos[StudentRole.values().length];
    /** The rotation of the campus frame recorded at enrolment. */
    private final Rotation[] rotation = new Rotation[StudentRole.values().length];
    /** The dimension the enrolment happened in, or null while not enrolled. */
    private final String[] dimension = new String[StudentRole.values().length];
    /**
     * The act per discipline: 0 not enrolled, 1 to 5 the lesson in progress, 6 graduated. load
     * clamps stored values into 0..6.
     */
    private final int[] act = new int[StudentRole.values().length];
    /**
     * What has been observed in the current act: bit 0 the theory, bit 1 the
     * practical. An answer is only scored with both bits set.
     */
    private final int[] observations = new int[StudentRole.values().length];
    /** The decision recorded once after graduation: -1 not yet given, otherwise 0 or 1. */
    private final int[] decisions = new int[StudentRole.values().length];
    /** The mark (60 to 100) for each act of each discipline, or -1 if not passed. */
    private final int[][] marks = new int[StudentRole.values().length][5];
    /** Answers submitted per act: each earlier try costs 15 marks, down to 60. */
    private final int[][] attempts = new int[StudentRole.values().length][5];

    /**
     * Marks start at -1 (not passed) and decisions at -1 (not given). Acts, observations and
     * attempts keep Java's default of 0, so a fresh record is not enrolled anywhere.
     */
    public AcademyRecord() {
        for (int[] row : marks) {
            Arrays.fill(row, -1);
        }
        java.util.Arrays.fill(decisions, -1);
    }

    /** The act reached, 0 (not enrolled) through 6 (graduated). */
    public int act(StudentRole role) {
        return act[role.ordinal()];
    }

    /** The observation bits of the current act. */
    public int observations(StudentRole role) {
        return observations[role.ordinal()];
    }

    /** The recorded decision: -1 not yet given, otherwise 0 or 1. */
    public int decision(StudentRole role) {
        return decisions[role.ordinal()];
    }

    /**
     * Records the decision (0 or 1). Once, and only after graduation.
     * Returns whether it recorded.
     */
    public boolean decide(StudentRole role, int choice) {
        // The literal 6 is GRADUATED. A second call always fails once a choice is stored, and any
        // choice other than 0 or 1 is refused.
        if (act(role) != 6 || decisions[role.ordinal()] != -1
                || (choice != 0 && choice != 1)) {
            return false;
        }
        decisions[role.ordinal()] = choice;
        return true;
    }

    /**
     * Takes a zero-based act index, 0 to 4, so act n's mark is at n - 1, unlike act(). Any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    public int mark(StudentRole role, int act) {
        return marks[role.ordinal()][act];
    }

    /** The answers submitted for this act. */
    public int attempts(StudentRole role, int act) {
        // The same zero-based act index as mark().
        return attempts[role.ordinal()][act];
    }

    @Nullable
    public BlockPos dorm(StudentRole role) {
        return dorm[role.ordinal()];
    }

    @Nullable
    public BlockPos anchor(StudentRole role) {
        return anchor[role.ordinal()];
    }

    /** The dimension this enrolment lives in, or null if never enrolled. */
    @Nullable
    public String dimension(StudentRole role) {
        return dimension[role.ordinal()];
    }

    /** Where the lesson rooms' canonical frame is rooted. */
    @Nullable
    public BlockPos origin(StudentRole role) {
        return origin[role.ordinal()];
    }

    /** The recorded rotation of the campus frame. Never missing: unmarked is {@link Rotation#NONE}. */
    public Rotation rotation(StudentRole role) {
        return rotation[role.ordinal()] == null ? Rotation.NONE : rotation[role.ordinal()];
    }

    /**
     * Enrols for a discipline without a room frame. False when already
     * enrolled.
     *
     * @param dimensionId the dimension the enrolment happens in
     */
    public boolean enroll(StudentRole role, BlockPos campusAnchor, String dimensionId) {
        return enroll(role, campusAnchor, dimensionId, null, Rotation.NONE);
    }

    /**
     * Enrols under an explicit campus frame: the lesson rooms are measured from
     * {@code campusOrigin}, turned by {@code campusRotation}.
     */
    public boolean enroll(StudentRole role, BlockPos campusAnchor, String dimensionId,
                          @Nullable BlockPos campusOrigin, Rotation campusRotation) {
        if (act(role) != NOT_ENROLLED) {
            return false;
        }
        int i = role.ordinal();
        act[i] = 1;
        // The anchor is set only here, and enroll refuses an enrolled discipline, so later
        // enrolments never move it.
        anchor[i] = campusAnchor.m_7949_();
        dimension[i] = dimensionId;
        // A null origin is kept as null, and atLessonRoom then accepts any position on campus.
        origin[i] = campusOrigin == null ? null : campusOrigin.m_7949_();
        rotation[i] = campusRotation;
        return true;
    }

    /**
     * Whether {@code pos} stands in this discipline's own domain: its
     * dimension and within a generous box around its anchor. False when not
     * enrolled.
     */
    public boolean atCampus(StudentRole role, BlockPos pos, String dimensionId) {
        // A null dimensionId never matches. An unenrolled discipline has no anchor, so it is
        // rejected below.
        int i = role.ordinal();
        // Same dimension by name, or both dimensions belong to this role.
        boolean sameRealm = dimensionId != null
                && (dimensionId.equals(dimension[i])
                || (CampusTravel.isRoleDimension(role, dimensionId)
                && CampusTravel.isRoleDimension(role, dimension[i])));
        if (anchor[i] == null || !sameRealm) {
            return false;
        }
        // The box reaches 420 blocks each way on x and z and 230 on y from the anchor, an 841 by
        // 461 by 841 volume centred on it. All bounds are inclusive.
        return Math.abs(pos.m_123341_() - anchor[i].m_123341_()) <= 420
                && Math.abs(pos.m_123343_() - anchor[i].m_123343_()) <= 420
                && Math.abs(pos.m_123342_() - anchor[i].m_123342_()) <= 230;
    }

    /**
     * Whether {@code pos} stands inside the lesson room of {@code act}, as
     * bounded by the curriculum in the campus's own frame.
     */
    public boolean atLessonRoom(StudentRole role, int act, BlockPos pos, String dimensionId) {
        // Here act is a zero-based index, 0 to 4, used for roomBounds, unlike the 1-based act().
        if (!atCampus(role, pos, dimensionId) || act < 0 || act >= 5) {
            return false;
        }
        int i = role.ordinal();
        if (origin[i] == null) {
            return true; // no room frame recorded: anywhere on campus counts
        }
        // Undo the recorded rotation to get into the rooms' canonical frame.
        int dx = pos.m_123341_() - origin[i].m_123341_();
        int dz = pos.m_123343_() - origin[i].m_123343_();
        int x;
        int z;
        switch (rotation[i] == null ? Rotation.NONE : rotation[i]) {
            case CLOCKWISE_90 -> {
                x = dz;
                z = -dx;
            }
            case COUNTERCLOCKWISE_90 -> {
                x = -dz;
                z = dx;
            }
            case CLOCKWISE_180 -> {
                x = -dx;
                z = -dz;
            }
            default -> {
                x = dx;
                z = dz;
            }
        }
        int y = pos.m_123342_() - origin[i].m_123342_();
        // The bounds are read as min x, min z, max x, max z, min y, max y, all inclusive, in the
        // unrotated frame.
        int[] c = AcademyCurriculum.roomBounds(role, act);
        return x >= c[0] && x <= c[2] && z >= c[1] && z <= c[3] && y >= c[4] && y <= c[5];
    }

    /**
     * Records one observation of the current act, theory or practical.
     *
     * @return true when this observation was not yet recorded for the act
     */
    public boolean observe(StudentRole role, boolean exercise) {
        int act = act(role);
        // Only acts 1 to 5 collect bits, so neither an unenrolled nor a graduated discipline
        // records anything.
        if (act < 1 || act > 5) {
            return false;
        }
        int bit = exercise ? 2 : 1;
        if ((observations[role.ordinal()] & bit) != 0) {
            return false;
        }
        observations[role.ordinal()] |= bit;
        return true;
    }

    /**
     * Scores an answer to the act's question. A right answer advances to the
     * next act.
     *
     * @return the mark (60 to 100), 0 for a wrong answer, or -1 when not
     *         enrolled, past the acts, not both observations made, or the
     *         answer is not 0 or 1
     */
    public int submit(StudentRole role, int answer) {
        int act = act(role);
        // 3 means both the theory bit and the practical bit are set.
        if (act < 1 || act > 5 || observations(role) != 3 || (answer != 0 && answer != 1)) {
            return -1;
        }
        AcademyCurriculum.Act a = AcademyCurriculum.act(role, act - 1);
        int i = role.ordinal();
        // Post-increment: failures is the count of earlier tries, and every accepted submission,
        // right or wrong, adds one.
        int failures = attempts[i][act - 1]++;
        if (answer != a.correctAnswer()) {
            return 0;
        }
        // First try 100, second 85, third 70. The fourth would be 55 and is raised to the floor of
        // 60.
        int mark = Math.max(60, 100 - 15 * failures);
        marks[i][act - 1] = mark;
        // Passing act 5 lands on 6, GRADUATED.
        this.act[i]    = act + 1;
        observations[i] = 0; // the next act starts unobserved
        return mark;
    }

    /**
     * The mean of the five act marks, or -1 before graduation.
     */
    public int finalAverage(StudentRole role) {
        if (act(role) != GRADUATED) {
            return -1;
        }
        int sum = 0;
        for (int mark : marks[role.ordinal()]) {
            sum += mark;
        }
        // Integer division truncates. For example, marks 100, 85, 70, 60, 60 sum to 375 and give
        // 75.
        return sum / 5;
    }

    /**
     * Claims the dorm bed for a discipline, replacing any earlier one. False
     * when not enrolled or the bed is already the claimed one.
     */
    public boolean claimDorm(StudentRole role, BlockPos bed) {
        // bed.equals(null) is false, so the first claim always goes through. A different bed
        // overwrites the earlier one.
        if (act(role) == NOT_ENROLLED || bed.equals(dorm[role.ordinal()])) {
            return false;
        }
        dorm[role.ordinal()] = bed.m_7949_();
        return true;
    }

    /** NBT representation, one entry per discipline. */
    public CompoundTag save() {
        // Stores one compound per discipline under role.id(). Null positions, rotation and
        // dimension are left out and read back as null, or as NONE for rotation.
        CompoundTag tag = new CompoundTag();
        for (StudentRole role : StudentRole.values()) {
            int i = role.ordinal();
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Act", act[i]);
            entry.m_128405_("Observations", observations[i]);
            entry.m_128405_("Decision", decisions[i]);
            entry.m_128385_("Marks", marks[i]);
            entry.m_128385_("Attempts", attempts[i]);
            if (dorm[i] != null) {
                entry.m_128356_("Dorm", dorm[i].m_121878_());
            }
            if (anchor[i] != null) {
                entry.m_128356_("Anchor", anchor[i].m_121878_());
            }
            if (origin[i] != null) {
                entry.m_128356_("Origin", origin[i].m_121878_());
            }
            if (rotation[i] != null) {
                entry.m_128359_("Rotation", rotation[i].name());
            }
            if (dimension[i] != null) {
                entry.m_128359_("Dimension", dimension[i]);
            }
            tag.m_128365_(role.id(), entry);
        }
        return tag;
    }

    /** Restores from {@link #save()}; disciplines missing from the tag read fresh. */
    public void load(CompoundTag tag) {
        for (StudentRole role : StudentRole.values()) {
            int i = role.ordinal();
            CompoundTag entry = tag.m_128469_(role.id());
            // Stored values are clamped, so a hand-edited or malformed tag cannot put act or
            // observations out of range.
            act[i] = Math.max(0, Math.min(GRADUATED, entry.m_128451_("Act")));
            observations[i] = entry.m_128451_("Observations") & 3;
            // Without a Decision entry the decision reads as -1. Stored values are clamped into
            // -1..1.
            decisions[i] = entry.m_128425_("Decision", 3)
                    ? Math.max(-1, Math.min(1, entry.m_128451_("Decision")))
                    : -1;
            int[] m = entry.m_128465_("Marks");
            int[] t = entry.m_128465_("Attempts");
            java.util.Arrays.fill(marks[i], -1);
            for (int a = 0; a < 5; a++) {
                // Marks are clamped to -1..100 and attempts raised to at least 0. Short arrays are
                // padded with -1 and 0, and entries past the fifth are ignored.
                marks[i][a]   = a < m.length ? Math.max(-1, Math.min(100, m[a])) : -1;
                attempts[i][a] = a < t.length ? Math.max(0, t[a]) : 0;
            }
            dorm[i] = entry.m_128425_("Dorm", 4)
                    ? BlockPos.m_122022_(entry.m_128454_("Dorm")) : null;
            anchor[i] = entry.m_128425_("Anchor", 4)
                    ? BlockPos.m_122022_(entry.m_128454_("Anchor")) : null;
            origin[i] = entry.m_128425_("Origin", 4)
                    ? BlockPos.m_122022_(entry.m_128454_("Origin")) : null;
            try {
                rotation[i] = Rotation.valueOf(entry.m_128461_("Rotation"));
            } catch (IllegalArgumentException ignored) { // missing or unknown name
                rotation[i] = Rotation.NONE;
            }
            dimension[i] = entry.m_128425_("Dimension", 8)
                    ? entry.m_128461_("Dimension") : null;
        }
    }

    /** Replaces all state with a copy of {@code other}. */
    public void copyFrom(AcademyRecord other) {
        // The round trip through NBT leaves this record sharing no arrays with other.
        load(other.save());
    }
}
