package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModGlyphs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Groundwork — what a strike does to the place it lands: flying debris, a
 * scar across the surrounding columns, and the effects that go with the
 * strike's {@link Mark}.
 */
public final class Groundwork {

    /** Largest reach a strike's scar may have. */
    private static final double REACH = 8.0;

    /** How many blocks below the strike the ground is searched for. */
    private static final int DROP = 5;

    /** How far up and down a column's surface is searched for. */
    private static final int LOOK = 3;

    /** Share of the strike's radius a blot's stain spills over. */
    private static final double BLOT_SHARE = 0.62;

    /** What a strike has done to the place it was struck. */
    public enum Mark {
        /** Scorches the ground and bares burnt turf. */
        BURN,
        /** Frosts the ground and freezes still water. */
        CHILL,
        /** Shatters the ground. */
        BLOW,
        /** Spills a stain instead of scarring the ground. */
        BLOT
    }

    private Groundwork() {}

    /** The mark this figure's strike leaves on what it breaks on — or none. */
    @Nullable
    public static Mark markOf(Diagram diagram, Player caster) {
        // Only the verb decides the mark; the caster is not read. A verb not listed here leaves no
        // mark, and the caller gets null.
        Verb verb = diagram.verb();
        if (verb == ModGlyphs.VERB_KINDLE.get()) return Mark.BURN;
        if (verb == ModGlyphs.VERB_REVEAL.get()) return Mark.BLOT;
        if (verb == ModGlyphs.VERB_SEVER.get() || verb == ModGlyphs.VERB_UNMAKE.get()) {
            return verb == ModGlyphs.VERB_SEVER.get() ? Mark.BURN : Mark.BLOW;
        }

        return null;
    }

    /** Write {@code mark} into the place {@code struck} after a single strike. */
    public static void strike(ServerLevel level, Vec3 struck, double scale, int colour, Mark mark) {
        // A blot needs no floor, so it returns before the ground search. Its stain spans 0.62 of
        // the scale: scale 5 gives about 3.1.
        if (mark == Mark.BLOT) {
            Stain.spill(level, struck, scale * BLOT_SHARE, colour);
            return;
        }

        BlockPos floor = groundUnder(level, struck);
        if (floor == null) return; // nothing solid below — nothing to mark
        // Reach is held between 0.6 and 8. Scale 0.2 scars with 0.6, and scale 12 scars with 8.
        double reach = Math.min(REACH, Math.max(0.6, scale));
        Vec3 centre = new Vec3(struck.f_82479_, floor.m_123342_() + 1.0, struck.f_82481_);

        // Debris reads the floor block before scar runs, so the chips show the block as struck,
        // not the soil a burn turns it into.
        debris(level, floor, centre, reach);
        scar(level, floor, reach, mark);

        Sfx.shockwave(level, centre, reach * 1.35, colour);
        Sfx.fracture(level, centre, reach * 0.9, colour);

        switch (mark) {
            case BURN -> {
                Sfx.scorch(level, centre, reach * 1.1, colour);
                Sfx.smoke(level, centre.m_82520_(0, 0.6, 0), reach * 0.5, colour, 44);
            }
            case CHILL -> Sfx.frost(level, centre, reach * 1.1, colour);
            case BLOW -> Sfx.decal(level, centre, Sfx.UP, reach * 0.8, Ground.SHATTER, colour, 160);
            default -> {}
        }
    }

    /**
     * Chips of the struck block thrown up from the surface.
     */
    private static void debris(ServerLevel level, BlockPos floor, Vec3 centre, double reach) {
        BlockState struck = level.m_8055_(floor);
        if (struck.m_60795_()) return;

        BlockParticleOption chips = new BlockParticleOption(ParticleTypes.f_123794_, struck);

        // A wide spray that grows with the reach, capped.
        int many = (int) Math.min(90, 18 + reach * 9);
        // Reach 0.6 gives 23 chips and reach 8 reaches the cap of 90. The burst below then has 23
        // / 4 = 5, raised to 6.
        level.m_8767_(chips, centre.f_82479_, centre.f_82480_ + 0.15, centre.f_82481_, many,
                reach * 0.35, 0.10, reach * 0.35, 0.45);

        // A tighter, faster burst right at the surface.
        level.m_8767_(chips, centre.f_82479_, centre.f_82480_ + 0.1, centre.f_82481_, Math.max(6, many / 4),
                0.12, 0.02, 0.12, 0.85);
    }

    /** Scars every column within {@code reach} of the floor, with a ragged rim. */
    private static void scar(ServerLevel level, BlockPos floor, double reach, Mark mark) {
        // Comparing squared distances avoids a root. With reach 2.5, r is 3, and offset (3, 0) at
        // 9 > 6.25 is skipped.
        int r = (int) Math.ceil(reach);
        double reachSq = reach * reach;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double away = dx * (double) dx + dz * (double) dz;
                // The rim notch depends only on the offset, so strikes of equal reach leave the
                // same notches. The inner zone ends at 0.45 of reach squared, about two-thirds of
                // reach.
                if (away > reachSq) continue;

                // Notch the rim: past the inner zone, about one column in four is left alone.
                if (away > reachSq * 0.45 && ((dx * 31 + dz * 17) & 3) == 0) continue;

                // The floor's height is kept, and scarColumn searches each column up and down from
                // it, so uneven ground is still followed.
                scarColumn(level, floor.m_7918_(dx, 0, dz), mark);
            }
        }
    }

    /**
     * One patch of ground: clears the plants standing on it, then applies the
     * mark to its surface block.
     */
    private static void scarColumn(ServerLevel level, BlockPos at, Mark mark) {
        BlockPos top = surfaceOf(level, at);
        if (top == null) return; // no surface near — nothing to scar

        BlockState state = level.m_8055_(top);
        if (state.m_155947_()) return; // never touch block entities

        // Plants standing on the surface are cut away.
        BlockPos above = top.m_7494_();
        BlockState growth = level.m_8055_(above);
        if (!growth.m_60795_() && !growth.m_155947_()
                && (growth.m_204336_(BlockTags.f_278394_)
                 || growth.m_204336_(BlockTags.f_13041_)
                 || growth.m_60713_(Blocks.f_50125_))) {
            level.m_7731_(above, Blocks.f_50016_.m_49966_(), 2);
        }

        // BLOW and BLOT change no blocks here; BLOW's shatter is only the decal drawn in strike.
        switch (mark) {
            case BURN -> {
                // Burnt turf goes back to bare soil.
                if (state.m_60713_(Blocks.f_50440_)
                        || state.m_60713_(Blocks.f_50195_)
                        || state.m_60713_(Blocks.f_50599_)) {
                    level.m_7731_(top, Blocks.f_50493_.m_49966_(), 2);
                }
            }
            case CHILL -> {
                // Still water freezes.
                if (state.m_60819_().m_76152_() == Fluids.f_76193_ && state.m_60819_().m_76170_()) {
                    level.m_7731_(top, Blocks.f_50126_.m_49966_(), 2);
                }
            }
            default -> {}
        }
    }

    /**
     * The ground under a point: the first solid block found going down from
     * just above it, at most {@link #DROP} blocks. {@code null} when there is none.
     */
    @Nullable
    private static BlockPos groundUnder(ServerLevel level, Vec3 struck) {
        // The search starts half a block above the point and covers DROP + 1 blocks. A point at y
        // 70.2 checks 70 down to 65.
        BlockPos from = BlockPos.m_274561_(struck.f_82479_, struck.f_82480_ + 0.5, struck.f_82481_);
        for (int down = 0; down <= DROP; down++) {
            BlockPos pos = from.m_6625_(down);
            if (!level.m_8055_(pos).m_60795_()
                    && level.m_8055_(pos).m_60804_(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * The surface of the column at {@code constrainedMouth}: if that block holds,
     * the topmost holding block up to {@link #LOOK} above it; otherwise the first
     * holding block up to {@link #LOOK} below. {@code null} when there is none.
     */
    @Nullable
    static BlockPos surfaceOf(ServerLevel level, BlockPos constrainedMouth) {
        // Rising stops at the first block that does not hold, and it never goes past LOOK. Holding
        // blocks from 64 to 70 return 67.
        if (holds(level, constrainedMouth)) {
            BlockPos top = constrainedMouth;
            for (int up = 1; up <= LOOK; up++) {
                BlockPos pos = constrainedMouth.m_6630_(up);
                if (!holds(level, pos)) break;
                top = pos;
            }
            return top;
        }

        // From an open block the search only goes down, so an overhang above is never found.
        for (int down = 1; down <= LOOK; down++) {
            BlockPos pos = constrainedMouth.m_6625_(down);
            if (holds(level, pos)) return pos;
        }
        return null;
    }

    /** Part of the surface: any block holding a fluid, or a solid block. */
    private static boolean holds(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Any fluid counts as surface, which is what lets CHILL reach still water.
        if (!state.m_60819_().m_76178_()) {
            return true;
        }

        return !state.m_60795_() && state.m_60804_(level, pos);
    }
}
