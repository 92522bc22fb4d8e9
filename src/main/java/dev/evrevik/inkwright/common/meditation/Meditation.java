package dev.evrevik.inkwright.common.meditation;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.toll.TruthSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Seated meditation on a mat at Y ≥ 64.
 *
 * <p>A player who sits still on the mat for a minute is initiated (on the first time) and visits the
 * truth space. Standing up, moving away, taking damage, logging out or losing the mat interrupts the
 * sitting.</p>
 *
 * <p>State is server-side and kept in memory only; a logout interrupts anyway.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Meditation {

    /** One minute of stillness. */
    public static final int WAIT_TICKS = 60 * 20;

    /** Ticks between the "still waiting" sound and message. */
    private static final int CUE_TICKS = 15 * 20;

    /** One second, in ticks. */
    private static final int SECOND_TICKS = 20;

    /** A cap on simultaneous seatings, so a crowd of meditators cannot become a particle storm. */
    private static final int MAX_ACTIVE = 32;

    /** How close the sitting player must stay to the mat. */
    private static final double TETHER = 1.5D;
    /**
     * Squared so the per-tick distance check needs no square root: 1.5 × 1.5 = 2.25.
     */
    private static final double TETHER_SQ = TETHER * TETHER;

    /** A slow rising breath of motes, every half second. */
    private static final int MOTE_INTERVAL_TICKS = 10;

    /** The pale-parchment mote colour. */
    public static final int PARCHMENT = 0xC9C0AC;

    /**
     * Server-side only, at most one unfinished entry per sitter (begin checks isSitting). Finished
     * entries stay until the sweep at the end of serverTick.
     */
    private static final List<Sitting> ACTIVE = new ArrayList<>();

    private Meditation() {
    }

    /** One active seating. */
    private static final class Sitting {
        private final ResourceKey<Level> dimension;
        private final UUID sitter;
        private final UUID seat;
        private final BlockPos mat;
        /**
         * Ticks of unbroken stillness; the sitting completes at WAIT_TICKS (1200).
         */
        private int progress;
        /**
         * Set once the sitting has ended for any reason. Readers must skip such entries until the
         * sweep removes them.
         */
        private boolean done;

        private Sitting(ResourceKey<Level> dimension, UUID sitter, UUID seat, BlockPos mat) {
            this.dimension = dimension;
            this.sitter = sitter;
            this.seat = seat;
            this.mat = mat;
        }
    }

    /** Whether {@code player} is already seated. */
    public static boolean isSitting(Player player) {
        for (Sitting sitting : ACTIVE) {
            // Finished entries can linger until the end-of-tick sweep, so they do not count as
            // seated.
            if (!sitting.done && sitting.sitter.equals(player.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Begin a seated meditation at {@code mat}.
     */
    public static void begin(ServerLevel level, ServerPlayer player, BlockPos mat) {
        if (isSitting(player)) {
            return; // already sitting
        }
        // Same altitude rule the mat item applies when placing.
        if (mat.m_123342_() < 64) {
            player.m_5661_(Component.m_237110_("message.inkwright.mat.too_low", new Object[]{64}), true);
            return;
        }
        if (player.m_20159_()) {
            return; // seat yourself on foot
        }
        // Finished entries not yet swept still count toward the cap.
        if (ACTIVE.size() >= MAX_ACTIVE) {
            return; // full — try again in a moment
        }

        // The seat may fail to place, and then no sitting is recorded.
        MatSeatEntity seat = MatSeatEntity.seat(level, player, mat);
        if (seat == null) {
            return; // the seat could not be placed
        }

        // The seat is kept by UUID, so a later tick can tell this seat from any other the player
        // rides.
        ACTIVE.add(new Sitting(level.m_46472_(), player.m_20148_(), seat.m_20148_(), mat.m_7949_()));
        player.m_5661_(Component.m_237110_(
                "message.inkwright.meditation.begun", new Object[]{WAIT_TICKS / SECOND_TICKS}), false);
        level.m_5594_(null, mat, SoundEvents.f_276532_, SoundSource.BLOCKS, 0.35F, 0.55F);
    }

    // ---- The climb -------------------------------------------------------------------------------

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Ticks fire in two phases; handling only END advances each sitting once per server tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Iterate a copy so advancing a sitting cannot disturb the walk.
        for (Sitting sitting : List.copyOf(ACTIVE)) {
            if (sitting.done) {
                continue;
            }
            advance(server, sitting);
        }
        // The only place entries leave the list, so marking done is always enough to end a
        // sitting.
        ACTIVE.removeIf(sitting -> sitting.done);
    }

    /**
     * Checks run in order and the first failure ends the sitting. If the level or chunk check
     * fails, the seat is left untouched; otherwise the seat is discarded.
     */
    private static void advance(MinecraftServer server, Sitting sitting) {
        ServerLevel level = server.m_129880_(sitting.dimension);
        if (level == null) {
            sitting.done = true;
            return;
        }
        // Ends quietly when this check on the mat's column fails, with no message and no dismount.
        if (!level.m_7232_(SectionPos.m_123171_(sitting.mat.m_123341_()), SectionPos.m_123171_(sitting.mat.m_123343_()))) {
            sitting.done = true;
            return;
        }

        // The sitter is looked up only in the sitting's own dimension; a null here ends the
        // sitting.
        Player sitter = level.m_46003_(sitting.sitter);
        if (sitter == null || !sitter.m_6084_()) {
            sitting.done = true;
            discardSeat(level, sitting);
            return;
        }
        if (!level.m_8055_(sitting.mat).m_60713_(ModBlocks.MEDITATION_MAT.get())) {
            sitting.done = true;
            interrupt(level, sitter, sitting, "message.inkwright.meditation.mat_gone");
            return;
        }

        // Still in *their* seat, and still near the mat.
        boolean seated = sitter.m_20202_() instanceof MatSeatEntity seat && seat.m_20148_().equals(sitting.seat);
        // Distance is measured from the horizontal centre of the mat at the mat's own Y, against
        // 2.25 squared.
        if (!seated || sitter.m_20275_(sitting.mat.m_123341_() + 0.5D, sitting.mat.m_123342_(), sitting.mat.m_123343_() + 0.5D) > TETHER_SQ) {
            sitting.done = true;
            interrupt(level, sitter, sitting, "message.inkwright.meditation.stood_up");
            return;
        }

        // Progress only counts on a tick that passed every check above.
        sitting.progress++;

        // Every 10 ticks, so 120 breaths over the full minute.
        if (sitting.progress % MOTE_INTERVAL_TICKS == 0) {
            breathe(level, sitting.mat, sitting.progress);
        }
        // Cues land at 300, 600 and 900. The 1200 mark is left to the completion branch. At 300:
        // (1200 - 300) / 20 = 45 seconds left.
        if (sitting.progress % CUE_TICKS == 0 && sitting.progress < WAIT_TICKS) {
            int secondsLeft = (WAIT_TICKS - sitting.progress) / SECOND_TICKS;
            level.m_5594_(null, sitting.mat, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.3F, 0.6F);
            if (sitter instanceof ServerPlayer told) {
                told.m_5661_(Component.m_237110_("message.inkwright.meditation.waiting", new Object[]{secondsLeft}), true);
            }
        }

        // Completion is marked done before anything else, so a failure below cannot run the ending
        // twice.
        if (sitting.progress >= WAIT_TICKS) {
            sitting.done = true;
            sitter.m_8127_();
            discardSeat(level, sitting);
            if (sitter instanceof ServerPlayer arrived) {
                level.m_5594_(null, sitting.mat, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.5F, 1.2F);
                Initiation initiation = Initiation.of(arrived);
                // Without an Initiation there is no visit, though the sitting still ends and the
                // seat is removed.
                if (initiation != null) {
                    boolean first = initiation.initiate();
                    // Sync and message go out only when initiate() returns true; the visit happens
                    // either way.
                    if (first) {
                        InkwrightNetwork.syncInitiation(arrived, true);
                        arrived.m_5661_(Component.m_237115_("message.inkwright.initiation.taken"), false);
                    }
                    TruthSpace.visitFromMeditation(level, arrived);
                }
            }
        }
    }

    // ---- Interruption ----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onDamaged(LivingHurtEvent event) {
        // Zero or negative damage does not interrupt.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) {
            return;
        }
        // Iterating the live list is fine here: nothing in this loop adds or removes entries, and
        // it returns after the first match.
        for (Sitting sitting : ACTIVE) {
            if (!sitting.done && sitting.sitter.equals(player.m_20148_())) {
                sitting.done = true;
                interrupt(player.m_284548_(), player, sitting, "message.inkwright.meditation.struck");
                return;
            }
        }
    }

    /**
     * No message on logout; the seat is discarded only when the player's level is a ServerLevel.
     */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        for (Sitting sitting : ACTIVE) {
            if (!sitting.done && sitting.sitter.equals(player.m_20148_())) {
                sitting.done = true;
                player.m_8127_();
                if (player.m_9236_() instanceof ServerLevel level) {
                    discardSeat(level, sitting);
                }
                return;
            }
        }
    }

    /** Stands the player up, removes the seat and tells them why the sitting ended. */
    private static void interrupt(ServerLevel level, Player sitter, Sitting sitting, String messageKey) {
        sitter.m_8127_();
        discardSeat(level, sitting);
        if (sitter instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(messageKey), false);
        }
    }

    // ---- Texture ---------------------------------------------------------------------------------

    /** A rising breath of pale-parchment motes, growing as the wait fills. */
    private static void breathe(ServerLevel level, BlockPos mat, int progress) {
        double x = mat.m_123341_() + 0.5D;
        double y = mat.m_123342_() + 0.1D;
        double z = mat.m_123343_() + 0.5D;
        // 0 at the start, 1 at completion.
        float fraction = progress / (float) WAIT_TICKS;

        // Soft motes rising about the seat — one to three, more as the wait fills.
        int count = 1 + Math.round(fraction * 2.0F);
        for (int i = 0; i < count; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double radius = 0.15D + level.f_46441_.m_188500_() * 0.35D;
            // Mote size grows from 0.6 toward 0.9 as the wait fills.
            level.m_8767_(new MoteOptions(PARCHMENT, 0.6F + fraction * 0.3F, 0, 0, 0),
                    x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius,
                    1, 0.0D, 0.03D, 0.0D, 0.01D);
        }

        // Past halfway, a ring of motes about the seat every four seconds.
        if (fraction > 0.5F && progress % (MOTE_INTERVAL_TICKS * 8) == 0) {
            // Every 80 ticks, only once fraction > 0.5: at 640, 720, … 1200. The last ring fires
            // on the completing tick, since breathe runs before completion. There are 8 points,
            // 45° apart, at radius 0.6.
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0D;
                level.m_8767_(new MoteOptions(PARCHMENT, 0.5F, 1, 30, 3),
                        x + Math.cos(angle) * 0.6D, y + 0.4D, z + Math.sin(angle) * 0.6D,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * The seat is removed only while its UUID still resolves to a MatSeatEntity; otherwise nothing
     * happens.
     */
    private static void discardSeat(ServerLevel level, Sitting sitting) {
        Entity seat = level.m_8791_(sitting.seat);
        if (seat instanceof MatSeatEntity) {
            seat.m_146870_();
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // The list is static and outlives any one server, so entries from a stopped server must
        // not carry into the next.
        ACTIVE.clear();
    }
}
