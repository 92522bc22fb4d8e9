/*
 * Remembers drawings in the SPENT phase whose recovery has not run out, keyed by id, so covers can
 * say whether a position's chunk is still drained. EquationPlanner.accept hands every incoming
 * state to accept here; the first time a spent drawing is recorded, the render sections of loaded
 * chunks around its bell are queued for rebuilding. tick prunes stale zones every 100 game ticks
 * and logout clears them all.
 */
package dev.evrevik.inkwright.client.philosopher;

import dev.evrevik.inkwright.common.philosopher.EquationAftermath;
import dev.evrevik.inkwright.common.philosopher.EquationPhase;
import dev.evrevik.inkwright.common.philosopher.EquationState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client memory of spent drawings that are still recovering, and of the chunks they drain.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class EquationQuiet {
    private EquationQuiet() {}

    /**
     * spentAt is the drawing's phase start and heardAt the client game time it was last received.
     */
    private record Zone(BlockPos bell, int radius, long spentAt, long heardAt) {}

    private static final Map<UUID, Zone> ZONES = new ConcurrentHashMap<>();

    /** Remembers a spent drawing still within its recovery and redraws its area when first heard; any other state is forgotten. */
    static void accept(EquationState s) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // A drawing whose phase began at 1000 and whose server time is now 1500 is kept only if
        // RECOVERY_TICKS is at least 500.
        if (s.phase() == EquationPhase.SPENT && s.serverTime() - s.phaseStart() <= EquationAftermath.RECOVERY_TICKS) {
            Zone before = ZONES.put(s.id(), new Zone(s.bell(), s.radius(), s.phaseStart(), level.m_46467_()));
            // put returns null only for an id not already held, so the area is rebuilt once per
            // drawing while later updates just refresh the zone.
            if (before == null) {
                redraw(level, s.bell());
            }
        } else {
            // Any other phase, or a spent drawing already past recovery, drops the zone.
            ZONES.remove(s.id());
        }
    }

    /** Whether a recovering spent drawing still drains the chunk holding this position. */
    public static boolean covers(BlockPos pos) {
        if (ZONES.isEmpty()) {
            return false;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return false;
        }
        long now = level.m_46467_();
        // The shift by 4 turns block coordinates into 16-block chunk coordinates and rounds down,
        // so x = -1 falls in chunk -1.
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        for (Zone z : ZONES.values()) {
            if (now - z.spentAt > EquationAftermath.RECOVERY_TICKS) {
                continue;
            }
            // A drain of 0.01 or less counts as none.
            if (EquationAftermath.drainAt(EquationAftermath.distance(z.bell, chunk), z.radius) > 0.01f) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Pruning runs only on ticks whose game time is a multiple of 100.
        if (event.phase != TickEvent.Phase.END || level == null || level.m_46467_() % 100 != 0) {
            return;
        }
        long now = level.m_46467_();
        // Drop zones not heard from in 600 ticks, heard in the future, or past their recovery.
        ZONES.values().removeIf(z -> now - z.heardAt > 600 || now < z.heardAt || now - z.spentAt > EquationAftermath.RECOVERY_TICKS);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ZONES.clear();
    }

    /**
     * Marks every non-empty render section of the loaded chunks within fifteen chunks of the bell for rebuilding.
     */
    private static void redraw(ClientLevel level, BlockPos bell) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91060_ == null) {
            return;
        }
        int cx = bell.m_123341_() >> 4;
        int cz = bell.m_123343_() >> 4;
        // Radius 15 covers a 31 by 31 square of chunks around the bell's chunk.
        int r = 15;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                // The false argument asks for a chunk already present; any not returned are
                // skipped.
                LevelChunk chunk = level.m_7726_().m_7587_(x, z, ChunkStatus.f_62326_, false);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int i = 0; i < sections.length; i++) {
                    // Sections for which this check holds are skipped, matching the non-empty rule
                    // in the comment above.
                    if (sections[i].m_188008_()) {
                        continue;
                    }
                    // Array index i is offset by the level's value from this call to give the
                    // section coordinate passed for rebuilding.
                    mc.f_91060_.m_109770_(x, level.m_151560_() + i, z);
                }
            }
        }
    }
}
