package dev.evrevik.inkwright.common.work;

import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The loom's law: a region under a standing Loom keeps its weave. Every {@link #INTERVAL_TICKS} the chunk columns
 * the looms' boxes stand in are topped up while their density is below 100.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class LoomLaw {

    public static final float RICHER = 2f;

    /** Ten seconds. */
    private static final int INTERVAL_TICKS = 200;
    /** What each sweep restores to a worn column. */
    private static final float TOP_UP = 5f / 18f;

    private LoomLaw() {}

    /** Top up the worn columns of every standing Loom region. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Server levels only, at the end of every 200th game tick.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % INTERVAL_TICKS != 0) {
            return;
        }
        List<StandingWork> looms = StandingWorks.of(level).keeping(Law.LOOM);
        if (looms.isEmpty()) {
            return;
        }
        // the union of the looms' boxes, so each column is topped up once
        Set<ChunkPos> ground = new HashSet<>();
        for (StandingWork loom : looms) {
            gather(loom, ground);
        }
        for (ChunkPos chunk : ground) {
            topUp(level, chunk);
        }
    }

    /** The column footprint of a loom's box, unioned into {@code into}. */
    private static void gather(StandingWork loom, Set<ChunkPos> into) {
        AABB volume = loom.volume();
        // Box edges are floored to blocks, then taken to chunk columns: x from -3.5 to 20.2 covers
        // columns -1, 0 and 1. A max edge exactly on a border, like 16.0, still adds the next
        // column.
        int minX = SectionPos.m_123171_(Mth.m_14107_(volume.f_82288_));
        int maxX = SectionPos.m_123171_(Mth.m_14107_(volume.f_82291_));
        int minZ = SectionPos.m_123171_(Mth.m_14107_(volume.f_82290_));
        int maxZ = SectionPos.m_123171_(Mth.m_14107_(volume.f_82293_));
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                into.add(new ChunkPos(cx, cz));
            }
        }
    }

    private static void topUp(ServerLevel level, ChunkPos chunk) {
        if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) {
            return;
        }
        ChunkWeft weft = level.m_6325_(chunk.f_45578_, chunk.f_45579_)
                .getCapability(ChunkWeftCapability.CHUNK_WEFT).orElse(null);
        // Chunks without the weft capability are skipped.
        if (weft == null) {
            return;
        }
        // Only columns below 100 get a top-up.
        if (weft.density(level.m_46467_()) >= 100.0F) {
            return;
        }
        // 5/18 per sweep at six sweeps a minute restores 5/3 a minute.
        ChunkWeftCapability.restore(level, chunk.m_151384_(8, 0, 8), TOP_UP);
    }
}
