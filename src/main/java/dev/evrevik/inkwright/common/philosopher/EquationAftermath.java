package dev.evrevik.inkwright.common.philosopher;

import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;

/**
 * Afterward: the equation drains the weft of the chunks around the bell, and
 * villagers who saw it remember who cast it.
 */
public final class EquationAftermath {

    private EquationAftermath() {}

    /** How far, in chunks and in blocks, the drain reaches from the bell. */
    public static final int REACH_CHUNKS = 15;
    /**
     * REACH_CHUNKS matches this reach. Wherever the bell stands in its chunk, a chunk centre 16
     * chunks away lies at least 248.5 blocks off, past REACH_BLOCKS. So the 15-chunk square
     * scanned by reach misses no chunk that drains.
     */
    public static final double REACH_BLOCKS = 248.0;

    /** How long the ground stays marked, in ticks. */
    public static final long RECOVERY_TICKS = (long) Math.ceil(20 * 60 * 60 * 1.0);

    /** The villager memory key. */
    public static final String MEMORY = "inkwright_equation";

    private static final double BELL_COST = 100.0;

    /**
     * The drain at a distance: full inside the radius, nothing past the reach,
     * and a smoothstep fall-off between the two.
     */
    public static float drainAt(final double blocksFromBell, final int radius) {
        final double from = radius;
        final double span = REACH_BLOCKS - from;
        // These two returns catch every distance when radius is at or past REACH_BLOCKS, so the
        // division never sees a zero or negative span.
        if (blocksFromBell <= from) return (float) BELL_COST;
        if (blocksFromBell >= REACH_BLOCKS) return 0.0F;
        // For example, radius 48 gives a span of 200; at 148 blocks t is 0.5 and the drain is 50.
        final double t = (blocksFromBell - from) / span;
        return (float) (BELL_COST * (1.0 - t * t * (3.0 - 2.0 * t)));
    }

    /** The chunk's distance from the bell, by its centre. */
    public static double distance(final BlockPos bell, final long chunk) {
        // Measures from the chunk's centre to the bell block's centre, hence the +8 and +0.5.
        final double cx = (ChunkPos.m_45592_(chunk) * 16 + 8) - (bell.m_123341_() + 0.5);
        final double cz = (ChunkPos.m_45602_(chunk) * 16 + 8) - (bell.m_123343_() + 0.5);
        return Math.sqrt(cx * cx + cz * cz);
    }

    /** Every chunk within reach of the bell that the drain still touches. */
    public static Set<Long> reach(final BlockPos bell, final int radius) {
        // Insertion order is kept, x outer and z inner, so the same bell and radius always yield
        // the chunks in the same order.
        final Set<Long> out = new LinkedHashSet<>();
        final int cx = bell.m_123341_() >> 4;
        final int cz = bell.m_123343_() >> 4;
        for (int x = cx - REACH_CHUNKS; x <= cx + REACH_CHUNKS; x++) {
            for (int z = cz - REACH_CHUNKS; z <= cz + REACH_CHUNKS; z++) {
                final long chunk = ChunkPos.m_45589_(x, z);
                // The same 0.01 floor as in drain, so a chunk left out here would ask for nothing
                // there.
                if (drainAt(distance(bell, chunk), radius) > 0.01F) {
                    out.add(chunk);
                }
            }
        }
        return out;
    }

    /**
     * Draw one reached chunk's weft. The wanted amount shrinks linearly with the
     * ticks elapsed and is capped by the chunk's current density.
     *
     * @return false if the chunk is not loaded, true otherwise
     */
    public static boolean drain(final ServerLevel level, final BlockPos bell, final int radius, final long chunk, final long elapsedTicks) {
        final int cx = ChunkPos.m_45592_(chunk);
        final int cz = ChunkPos.m_45602_(chunk);
        // Unloaded chunks are neither drained nor counted as done; false lets them be told apart
        // from chunks that were handled.
        if (!level.m_7232_(cx, cz)) {
            return false;
        }

        // Negative elapsed time counts as zero. The wanted amount falls by 25 every 18000 ticks,
        // so the full 100 is gone after 72000 ticks, which equals RECOVERY_TICKS.
        final float want = drainAt(distance(bell, chunk), radius)
                - (float) Math.max(0L, elapsedTicks) * (25.0F / 18_000.0F);
        if (want <= 0.01F) {
            return true;
        }

        // Any position inside the chunk finds it; use its centre at the bell's height.
        final BlockPos at = new BlockPos(cx * 16 + 8, bell.m_123342_(), cz * 16 + 8);
        final ChunkWeft ground = ChunkWeftCapability.at(level, at);
        if (ground == null) {
            return true;
        }

        // Never asks for more than the chunk holds at the level's current game time.
        final float take = Math.min(want, ground.density(level.m_46467_()));
        if (take > 0.01F) {
            ChunkWeftCapability.tryDraw(level, at, take);
        }
        return true;
    }

    /**
     * A villager who watched the equation remembers it and turns cold to its caster.
     */
    public static void remember(final Villager watched, final UUID ritual, final UUID caster, final int hexagons) {
        final CompoundTag data = new CompoundTag();
        data.m_128362_("Ritual", ritual);
        data.m_128362_("Caster", caster);
        data.m_128405_("Lost", hexagons);
        // Replaces any earlier memory, so only the latest ritual and caster are kept.
        watched.getPersistentData().m_128365_(MEMORY, data);

        watched.m_35517_().m_26191_(caster, GossipType.MAJOR_NEGATIVE, 100);
        watched.m_35517_().m_26191_(caster, GossipType.MINOR_NEGATIVE, 200);
    }

    /** Whether the villager remembers this player as the caster. */
    public static boolean remembers(final Villager v, final UUID player) {
        final CompoundTag data = v.getPersistentData();
        // The checks short-circuit, so the caster is read only when the tag and its UUID are both
        // present.
        return data.m_128441_(MEMORY)
                && data.m_128469_(MEMORY).m_128403_("Caster")
                && data.m_128469_(MEMORY).m_128342_("Caster").equals(player);
    }

    public static void refuse(final Villager v) {
        v.m_35319_(40);
        v.m_5496_(net.minecraft.sounds.SoundEvents.f_12507_, 1.0F, 0.8F);
    }
}
