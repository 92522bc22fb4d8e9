package dev.evrevik.inkwright.common.strain.world;

import dev.evrevik.inkwright.common.particle.MoteOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sinks a surface block into the ground. The block becomes a falling entity without gravity or collision
 * that slowly drifts downward; after a short hang the entity is removed, with a little dust where it went.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Sinking {
    /** How long a sinking block hangs before it is removed. */
    private static final int SINK_TICKS = 60;
    /** The cap on concurrent sinking blocks, so the server is not flooded with falling entities. */
    private static final int MAX_SINKING = 128;

    /**
     * This list is shared by every level on the server and capped at MAX_SINKING. An entry leaves
     * when its entity dies, when its hang expires, or when the server stops.
     */
    private static final List<Descent> DESCENDING = new ArrayList<>();

    private Sinking() {
    }

    private record Descent(FallingBlockEntity entity, int expiresAt) {
    }

    /**
     * Sink the block at {@code pos}, if it may be broken, the cap is not reached and the break budget lets it
     * through. Returns whether the block was taken.
     */
    static boolean sink(ServerLevel level, ServerPlayer player, BlockPos pos, Budget budget) {
        BlockState state = level.m_8055_(pos);
        // Permission is checked before the cap and the budget, as in Breaking.
        if (!Breaking.allowed(level, player, pos, state)) {
            return false;
        }
        // A full list refuses before the budget is touched, so a refusal for the cap spends no
        // break unit.
        if (DESCENDING.size() >= MAX_SINKING || !budget.takeBreak()) {
            return false;
        }

        // Born as a falling entity without gravity or collision, so it drifts straight down through the ground.
        FallingBlockEntity entity = FallingBlockEntity.m_201971_(level, pos, state);
        entity.m_20242_(true);
        entity.f_19794_ = true;
        // A slow, steady descent.
        entity.m_20334_(0.0, -0.028, 0.0);
        entity.m_272001_();
        stir(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.1, pos.m_123343_() + 0.5);

        // Expiry is set 60 ticks ahead on the entity's own counter, the same field the tick
        // handler compares against.
        DESCENDING.add(new Descent(entity, entity.f_19797_ + SINK_TICKS));
        return true;
    }

    /** The colour of the dust a sinking block gives off. */
    private static final int DUST_COLOR = -6056316;

    /** Brief dust where a block starts or stops sinking. */
    private static void stir(ServerLevel level, double x, double y, double z) {
        level.m_8767_(new MoteOptions(DUST_COLOR, 0.55f, 4, 40, 2), x, y, z, 3, 0.22, 0.06, 0.22, 0.008);
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at its end, and skips the loop when nothing is descending.
        if (event.phase != TickEvent.Phase.END || DESCENDING.isEmpty()) {
            return;
        }
        // Removal goes through the iterator, so entries can be dropped in the middle of the loop.
        Iterator<Descent> iterator = DESCENDING.iterator();
        while (iterator.hasNext()) {
            Descent descent = iterator.next();
            FallingBlockEntity entity = descent.entity();
            // An entity that is already gone is dropped without dust.
            if (!entity.m_6084_()) {
                iterator.remove();
                continue;
            }
            if (entity.f_19797_ < descent.expiresAt()) {
                continue;
            }
            // The hang is over: mark the spot with dust and remove the entity.
            if (entity.m_9236_() instanceof ServerLevel level) {
                stir(level, entity.m_20185_(), entity.m_31978_().m_123342_() + 0.1, entity.m_20189_());
            }
            entity.m_146870_();
            iterator.remove();
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Sinking entities belong to the stopped server; drop the references.
        DESCENDING.clear();
    }

}
