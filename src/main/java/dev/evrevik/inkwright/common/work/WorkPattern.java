package dev.evrevik.inkwright.common.work;

import dev.evrevik.inkwright.common.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The shape of a working, measured in blocks from its <em>anchor</em> (the anchor stone).
 *
 * <p>The anchor stone sits on great wrightstone. Around it, at the same height, runs a square ring of
 * wrightstone (or great wrightstone) {@link #REACH} blocks out, and a focus pillar {@link #PILLAR_HEIGHT}
 * blocks high stands above the middle of each side of that ring.
 *
 * <p>There is a second grade. At the greater grade a second ring runs {@link #REACH_GREATER} blocks out
 * besides the first, and the pillars are {@link #PILLAR_HEIGHT_GREATER} high: three courses of focus pillar
 * with {@link #GREAT_COURSES} courses of great wrightstone on top.
 *
 * <p>Everything here only reads blocks through {@link LevelReader}, so it works on either side.
 */
public final class WorkPattern {
	/** How far a frame edge runs from the anchor stone - the lesser working. */
	public static final int REACH = 4;

	/** How far the outer frame ring of the greater working runs from the anchor stone. */
	public static final int REACH_GREATER = 6;

	/** The raised height of the lesser working's pillars, in the lesser grade. */
	public static final int PILLAR_HEIGHT = 3;

	/** The raised height of the great working's pillars - two blocks taller than the lesser. */
	public static final int PILLAR_HEIGHT_GREATER = 5;

	/** The courses added at great grade, stacked on top of the lesser three: two of great wrightstone. */
	public static final int GREAT_COURSES = 2;

	/** The grade a working was laid at: lesser or great. */
	public enum Grade {
		/** The small working, four blocks out and three high. */
		LESSER(REACH, PILLAR_HEIGHT),
		/** The great working, six blocks out and five high. */
		GREATER(REACH_GREATER, PILLAR_HEIGHT_GREATER);

		private final int reach;
		private final int pillarHeight;

		Grade(final int lReach, final int lPillarHeight) {
			this.reach = lReach;
			this.pillarHeight = lPillarHeight;
		}

		/** How far a frame edge runs from the anchor at this grade. */
		public int reach() {
			return this.reach;
		}

		/** The raised height of every pillar at this grade. */
		public int pillarHeight() {
			return this.pillarHeight;
		}
	}

	private WorkPattern() {}

	/** True exactly when a working stands on {@code anchor} at the lesser grade. */
	public static boolean holds(final LevelReader level, final BlockPos anchor) {
		return fault(level, anchor) == null;
	}

	/** True exactly when a working of {@code grade} stands on {@code anchor}. */
	public static boolean holds(final LevelReader level, final BlockPos anchor, final Grade grade) {
		return fault(level, anchor, grade) == null;
	}

	/**
	 * The grade of the working standing on {@code anchor}, or {@code null} if there is none. Tries the
	 * great grade first, since a working that holds at the great grade also holds at the lesser.
	 */
	public static @Nullable Grade gradeAt(final LevelReader level, final BlockPos anchor) {
		// Order matters: a great working also passes every lesser test (the inner ring and three
		// focus-pillar courses), so testing the lesser grade first would misgrade it.
		if (fault(level, anchor, Grade.GREATER) == null) {
			return Grade.GREATER;
		}

		return fault(level, anchor, Grade.LESSER) == null ? Grade.LESSER : null;
	}

	/**
	 * What is missing or wrong at the lesser grade, or {@code null} when a working stands. The
	 * returned value is a translation key.
	 */
	public static String fault(final LevelReader level, final BlockPos anchor) {
		return fault(level, anchor, Grade.LESSER);
	}

	/**
	 * What is missing or wrong at {@code grade}, or {@code null} when such a working stands.
	 *
	 * <p>It reads only the blocks through {@link LevelReader}, so it runs on either side.
	 */
	public static String fault(final LevelReader level, final BlockPos anchor, final Grade grade) {
		// Checked before any block is read, so a working in an unloaded chunk is reported as
		// unloaded rather than as a missing block.
		if (!loaded(level, anchor, grade)) {
			return "message.inkwright.work.unloaded";
		}

		// Checks run from the middle outward and the first miss returns, so each key names the
		// innermost part that is wrong.
		if (!level.m_8055_(anchor).m_60713_(ModBlocks.ANCHOR_STONE.get())) {
			return "message.inkwright.work.no_anchor";
		}

		if (!level.m_8055_(anchor.m_7495_()).m_60713_(ModBlocks.GREAT_WRIGHTSTONE.get())) {
			return "message.inkwright.work.no_core";
		}

		for (final BlockPos pos : frame(anchor, grade)) {
			final var block = level.m_8055_(pos).m_60734_();
			// Either stone is accepted anywhere in the frame, on both rings.
			if (block != ModBlocks.WRIGHTSTONE.get() && block != ModBlocks.GREAT_WRIGHTSTONE.get()) {
				return "message.inkwright.work.frame_short";
			}
		}

		// Pillar feet stay on the lesser ring at both grades; the great grade adds height, not
		// distance.
		for (final BlockPos foot : pillarFeet(anchor)) {
			for (var h = 1; h <= grade.pillarHeight(); h++) {
				// Courses count from 1, just above the foot, the same numbering pillarCourse uses.
				if (!level.m_8055_(foot.m_6630_(h)).m_60713_(pillarCourse(grade, h))) {
					return "message.inkwright.work.pillars_short";
				}
			}
		}

		return null;
	}

	/** Every block the wrightstone frame of the lesser working must be - the one ring. */
	public static List<BlockPos> frame(final BlockPos anchor) {
		return ring(anchor, REACH);
	}

	/** Every block the frame must be at {@code grade}: the lesser ring, plus the outer ring at great. */
	public static List<BlockPos> frame(final BlockPos anchor, final Grade grade) {
		// The inner ring comes first; the list holds 32 positions at the lesser grade and 32 + 48
		// = 80 at the great.
		final var positions = ring(anchor, REACH);
		if (grade == Grade.GREATER) {
			positions.addAll(ring(anchor, REACH_GREATER));
		}

		return positions;
	}

	private static List<BlockPos> ring(final BlockPos anchor, final int r) {
		// A ring of reach r has exactly 8r cells: two full rows of 2r + 1 and two side columns of
		// 2r - 1, e.g. 9 + 9 + 7 + 7 = 32 for r = 4.
		final var positions = new ArrayList<BlockPos>(r * 8);

		for (var d = -r; d <= r; d++) {
			positions.add(anchor.m_7918_(d, 0, -r));
			positions.add(anchor.m_7918_(d, 0, r));
		}

		// Runs one short at each end so the corners, already added with the rows, are not listed
		// twice.
		for (var d = -r + 1; d <= r - 1; d++) {
			positions.add(anchor.m_7918_(-r, 0, d));
			positions.add(anchor.m_7918_(r, 0, d));
		}

		return positions;
	}

	/**
	 * Every focus pillar block of the lesser working: three blocks above the middle of each side of
	 * the ring.
	 */
	public static List<BlockPos> pillars(final BlockPos anchor) {
		return pillars(anchor, Grade.LESSER);
	}

	/**
	 * Every pillar block at {@code grade}: four pillars, each {@link Grade#pillarHeight} high. The
	 * great grade adds its courses of great wrightstone above the lesser's three of focus pillar; see
	 * {@link #pillarCourse}.
	 */
	public static List<BlockPos> pillars(final BlockPos anchor, final Grade grade) {
		final var positions = new ArrayList<BlockPos>(grade.pillarHeight() * 4);

		for (final BlockPos foot : pillarFeet(anchor)) {
			for (var h = 1; h <= grade.pillarHeight(); h++) {
				positions.add(foot.m_6630_(h));
			}
		}

		return positions;
	}

	/** The frame block under each pillar, at the middle of each side of the lesser ring. */
	private static BlockPos[] pillarFeet(final BlockPos anchor) {
		return new BlockPos[] {
			anchor.m_7918_(0, 0, -REACH),
			anchor.m_7918_(0, 0, REACH),
			anchor.m_7918_(-REACH, 0, 0),
			anchor.m_7918_(REACH, 0, 0)
		};
	}

	/**
	 * The block a pillar must be at {@code course} for the grade: the lesser working's pillars are all
	 * focus pillar; the great working's top two courses are great wrightstone.
	 */
	public static Block pillarCourse(final Grade grade, final int course) {
		// With a height of 5 and 2 great courses, courses 4 and 5 are great wrightstone and 1 to 3
		// focus pillar; the lesser grade never takes this branch.
		if (grade == Grade.GREATER && course > grade.pillarHeight() - GREAT_COURSES) {
			return ModBlocks.GREAT_WRIGHTSTONE.get();
		}

		return ModBlocks.FOCUS_PILLAR.get();
	}

	/**
	 * True when {@code pos} is a piece of a working anchored at {@code anchor} at the lesser grade:
	 * the anchor stone, the core, the frame, or a pillar.
	 */
	public static boolean isPart(final BlockPos anchor, final BlockPos pos) {
		return isPart(anchor, pos, Grade.LESSER);
	}

	/** True when {@code pos} is a piece of a working anchored at {@code anchor} at {@code grade}. */
	public static boolean isPart(final BlockPos anchor, final BlockPos pos, final Grade grade) {
		// The core below the anchor is caught here, because the later height test only admits
		// positions above the anchor.
		if (pos.equals(anchor) || pos.equals(anchor.m_7495_())) {
			return true;
		}

		// At the anchor's height only the rings count; a position inside or between them is not
		// part.
		if (pos.m_123342_() == anchor.m_123342_()) {
			final var dx = Math.abs(pos.m_123341_() - anchor.m_123341_());
			final var dz = Math.abs(pos.m_123343_() - anchor.m_123343_());
			return onRing(dx, dz, REACH) || (grade == Grade.GREATER && onRing(dx, dz, REACH_GREATER));
		}

		final var dy = pos.m_123342_() - anchor.m_123342_();
		// Anything above the pillar tops, or below the anchor other than the core, is outside.
		if (dy < 1 || dy > grade.pillarHeight()) {
			return false;
		}

		final var dx = pos.m_123341_() - anchor.m_123341_();
		final var dz = pos.m_123343_() - anchor.m_123343_();
		// Pillars sit at the side midpoints of the lesser ring at either grade, matching
		// pillarFeet.
		return (dx == 0 && Math.abs(dz) == REACH) || (dz == 0 && Math.abs(dx) == REACH);
	}

	/** True when a column offset lies on the ring of the given reach. */
	private static boolean onRing(final int dx, final int dz, final int reach) {
		// Takes absolute offsets: a column is on the ring when one offset equals reach and the
		// other does not exceed it. For reach 4, (4, 2) and (3, 4) are on it, (5, 0) and (3, 3)
		// are not.
		return dx == reach ? dz <= reach : dz == reach && dx <= reach;
	}

	/** The box enclosing a lesser working, from its core up to the tops of its pillars. */
	public static AABB structureBox(final BlockPos anchor) {
		return structureBox(anchor, Grade.LESSER);
	}

	/** The box enclosing a working at {@code grade}, from its core up to the tops of its pillars. */
	public static AABB structureBox(final BlockPos anchor, final Grade grade) {
		final var reach = grade.reach();
		// The max corner is exclusive, hence + 1, and the low y is one under the anchor to take in
		// the core. A lesser working at (0, 64, 0) gives (-4, 63, -4) to (5, 68, 5).
		return new AABB(anchor.m_123341_() - reach,
				anchor.m_123342_() - 1,
				anchor.m_123343_() - reach,
				anchor.m_123341_() + reach + 1,
				anchor.m_123342_() + grade.pillarHeight() + 1,
				anchor.m_123343_() + reach + 1);
	}

	/** True when every chunk the lesser working touches is loaded, so a test never guesses at the unseen. */
	public static boolean loaded(final LevelReader level, final BlockPos anchor) {
		return loaded(level, anchor, Grade.LESSER);
	}

	/** True when every chunk the {@code grade} working touches is loaded, so a test never guesses at the unseen. */
	public static boolean loaded(final LevelReader level, final BlockPos anchor, final Grade grade) {
		final var reach = grade.reach();
		// Covers every chunk column between the outer corners at this grade. The span is 9 blocks
		// for lesser and 13 for great, so at most two chunks on each axis.
		final var minCx = SectionPos.m_123171_(anchor.m_123341_() - reach);
		final var maxCx = SectionPos.m_123171_(anchor.m_123341_() + reach);
		final var minCz = SectionPos.m_123171_(anchor.m_123343_() - reach);
		final var maxCz = SectionPos.m_123171_(anchor.m_123343_() + reach);

		for (var cx = minCx; cx <= maxCx; cx++) {
			for (var cz = minCz; cz <= maxCz; cz++) {
				if (!level.m_7232_(cx, cz)) {
					return false;
				}
			}
		}

		return true;
	}
}
