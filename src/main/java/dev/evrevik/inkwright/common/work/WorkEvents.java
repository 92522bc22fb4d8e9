package dev.evrevik.inkwright.common.work;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Enforces standing works: no fire may be placed, burn or harm within an Ashfall Engine, and no fall hurts within a
 * Falling Ground. Also collapses works whose structure is broken and runs the periodic upkeep.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class WorkEvents {

    private WorkEvents() {
    }

    /** Fire may not be placed within an Ashfall Engine's reach. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only fire blocks are refused. Other placements pass untouched.
        if (!(event.getPlacedBlock().m_60734_() instanceof BaseFireBlock)) {
            return;
        }
        BlockPos pos = event.getPos();
        // The test point is the centre of the placed block.
        if (StandingWorks.holds(level, Law.ASHFALL_ENGINE, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttacked(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        // Runs on the server only, and only for damage sources in the checked damage-type tag.
        // Other damage still lands inside the engine.
        if (entity.m_9236_().f_46443_ || !event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            return;
        }
        if (StandingWorks.holds(entity.m_9236_(), Law.ASHFALL_ENGINE, entity.m_20185_(), entity.m_20186_(),
                entity.m_20189_())) {
            event.setCanceled(true);
        }
    }

    /** A burning entity within an Ashfall Engine is put out. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !entity.m_6060_()) {
            return;
        }
        if (StandingWorks.holds(entity.m_9236_(), Law.ASHFALL_ENGINE, entity.m_20185_(), entity.m_20186_(),
                entity.m_20189_())) {
            entity.m_20095_();
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        // Falls of zero or negative distance are skipped.
        if (entity.m_9236_().f_46443_ || event.getDistance() <= 0.0f) {
            return;
        }
        if (StandingWorks.holds(entity.m_9236_(), Law.FALLING_GROUND, entity.m_20185_(), entity.m_20186_(),
                entity.m_20189_())) {
            // The fall still happens but deals no damage. The event itself is not cancelled.
            event.setDamageMultiplier(0.0f);
        }
    }

    /** A block taken from a consecrated structure costs the world the work it bore; cancelled breaks are ignored. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        StandingWorks.of(level).onBlockRemoved(level, event.getPos());
    }

    /** Every {@link StandingWorks#SIGN_INTERVAL_TICKS} ticks, runs the upkeep of every level's works. */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Upkeep runs on server ticks that are multiples of 100, once for every level.
        if (server == null || server.m_129921_() % StandingWorks.SIGN_INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            StandingWorks.of(level).upkeep(level);
        }
    }

    public static boolean holdsAt(Level level, Law law, BlockPos pos) {
        // Tests the centre of the block.
        return StandingWorks.holds(level, law, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }
}
