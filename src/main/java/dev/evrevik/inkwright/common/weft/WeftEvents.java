package dev.evrevik.inkwright.common.weft;

import dev.evrevik.inkwright.common.injury.AbsentHand;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.strain.Strain;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Wires the mage pool into the event bus: attach the Weft to every player, let it regenerate, keep the client's reading
 * true, and carry it through death.
 *
 * <p>Regeneration rides {@link TickEvent.PlayerTickEvent} on the server, slowed on a fallow chunk and by strain.  While
 * regenerating, the reading is pushed to the player's client when it reaches the cap and otherwise every
 * {@link #SYNC_INTERVAL_TICKS} ticks.
 *
 * <p>On clone the Weft is copied to the new player.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class WeftEvents {

    private static final ResourceLocation ID = new ResourceLocation("inkwright", "weft");

    /** How often, in ticks, the regenerating Weft is pushed to the player's own client. */
    private static final int SYNC_INTERVAL_TICKS = 10;

    private WeftEvents() {
    }

    @SubscribeEvent
    public static void attachCapability(AttachCapabilitiesEvent<Entity> event) {
        // Only players receive a provider, and only when none already answers WEFT.
        if (event.getObject() instanceof Player && !event.getObject().getCapability(WeftCapability.WEFT).isPresent()) {
            event.addCapability(ID, new WeftCapability.Provider());
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Server only, once per tick at END; the client learns the reading only through syncTo.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

        player.getCapability(WeftCapability.WEFT).ifPresent(weft -> {
            // A full reserve neither regenerates nor syncs, so nothing is sent while full.
            if (weft.current() >= weft.max()) return;

            // no regeneration while the absent hand is holding
            if (AbsentHand.isHolding(player)) return;

            boolean changed = weft.regenerate(groundFraction(player), Strain.valueOf(player));
            // Reaching the cap is pushed at once so the client shows exactly full; otherwise, at
            // 0.02 per tick, the client can trail by up to 0.2 Weft between 10-tick pushes.
            if (changed && (weft.current() >= weft.max() || player.f_19797_ % SYNC_INTERVAL_TICKS == 0)) {
                InkwrightNetwork.syncTo(player, weft);
            }
        });
    }

    /** Ground-side input to regeneration: the chunk's fraction, or 1.0 where there is no chunk reading. */
    private static float groundFraction(ServerPlayer player) {
        ChunkWeft chunk = ChunkWeftCapability.at(player.m_284548_(), player.m_20183_());
        return chunk == null ? 1f : chunk.fraction(player.m_284548_().m_46467_());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) event.getOriginal().reviveCaps();   // bring the old provider's container back for the read
        event.getOriginal().getCapability(WeftCapability.WEFT).ifPresent(weft -> event.getEntity()
                .getCapability(WeftCapability.WEFT).ifPresent(fresh -> fresh.copyFrom(weft)));
        // The old player's capabilities are closed again once the copy is done; clones that are
        // not deaths never revived them.
        if (event.isWasDeath()) event.getOriginal().invalidateCaps();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Because the tick never syncs a full reserve, this push is what a client joining with a
        // full pool sees.
        player.getCapability(WeftCapability.WEFT).ifPresent(weft -> InkwrightNetwork.syncTo(player, weft));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The respawned player is a new entity holding the value copied at clone; this sends
            // it to the client.
            player.getCapability(WeftCapability.WEFT).ifPresent(weft -> InkwrightNetwork.syncTo(player, weft));
        }
    }
}
