package dev.evrevik.inkwright.common.cutscene;

import dev.evrevik.inkwright.common.network.CutscenePacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server's switchboard for cutscenes: it records who is watching which scene and until when,
 * and while a record is live it keeps that player from attacking, being attacked, being targeted,
 * and interacting with items, blocks and entities.
 *
 * <p>Each server tick drops records whose player is gone, dead, or past the scene plus its
 * {@linkplain #tail tail}, and tells a still-connected client to stop.
 *
 * @see dev.evrevik.inkwright.common.network.CutscenePacket
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Cutscenes {
    private Cutscenes() {}

    /** Deadline of a record that has been ended. */
    private static final long ENDED = Long.MIN_VALUE;

    /**
     * Leeway the server keeps after the scene's own ticks: 40 ticks or half the scene, whichever
     * is larger.
     */
    public static int tail(Scene scene) {
        // A 196-tick scene gets 98 and a 140-tick scene gets 70. A 60-tick scene gets the floor of
        // 40.
        return Math.max(40, scene.ticks() / 2);
    }

    /**
     * Records are immutable, so ending one means replacing it with a copy whose until is ENDED.
     */
    private record Watching(ResourceKey<Level> dimension, UUID who, Scene scene, int seq, long until) {}

    /**
     * Shared by all players and dimensions. It is emptied when the server stops, so records never
     * outlive the server that made them.
     */
    private static final List<Watching> WATCHING = new ArrayList<>();
    private static int lastSeq;

    // ----- the calling ends (server) -----

    /**
     * Sends {@code scene} to {@code player} under the next sequence number. Runs on the server;
     * refuses (returns {@code false}) off-server, for a null or dead player, for a malformed scene,
     * or when the player is already watching one.
     *
     * @param subjectId the entity id sent to the client with the scene.
     */
    public static boolean start(ServerPlayer player, Scene scene, Vec3[] anchors, int subjectId) {
        if (player == null || player.m_9236_().m_5776_() || !player.m_6084_() || !CutscenePacket.valid(scene, anchors)
                || isWatching(player)) {
            return false;
        }
        // Wraps to 1, so sequence numbers are never 0 or negative. 0 is what stop sends when there
        // is no record.
        lastSeq = lastSeq == Integer.MAX_VALUE ? 1 : lastSeq + 1;
        int seq = lastSeq;

        long now = player.m_9236_().m_46467_();
        // The deadline is in the player's level time. SPIRE_ENTER started at tick 1000 stays live
        // through tick 1294 (1000 + 196 + 98).
        WATCHING.add(new Watching(player.m_9236_().m_46472_(), player.m_20148_(), scene, seq,
                now + scene.ticks() + tail(scene)));

        player.m_20095_();
        // A fake player still gets the record and the seal, but no packet.
        if (!(player instanceof FakePlayer)) {
            InkwrightNetwork.sendCutscene(player, new CutscenePacket(scene, seq, subjectId, anchors, scene.ticks()));
        }
        return true;
    }

    /** Whether {@code player} is inside a live cutscene, server-side. */
    public static boolean isWatching(Player player) {
        return live(player) != null;
    }

    /** Which scene {@code player} is watching, or {@link Scene#NONE}. */
    public static Scene watching(Player player) {
        Watching w = live(player);
        return w == null ? Scene.NONE : w.scene();
    }

    /** Cuts {@code player}'s scene short and lifts the seal. */
    public static void stop(ServerPlayer player) {
        Watching w = live(player);
        if (w != null) {
            mark(w);
        } else if (player != null && !(player instanceof FakePlayer)) {
            // No live record: tell the client to stop anyway.
            InkwrightNetwork.sendCutscene(player, CutscenePacket.stop(0));
        }
    }

    /**
     * The skip button: ends {@code player}'s scene only if {@code seq} is the one in effect, so a
     * stale skip cannot cut a newer scene short.
     */
    public static void skip(ServerPlayer player, int seq) {
        Watching w = live(player);
        if (w != null && w.seq() == seq) {
            mark(w);
        }
    }

    /** Drops every record; called once the server has stopped. */
    public static void forgetAll() {
        WATCHING.clear();
    }

    private static Watching live(Player player) {
        // Off-server this always answers null, so the seal only acts on the server.
        if (player == null || WATCHING.isEmpty() || player.m_9236_().m_5776_()) return null;
        long now = player.m_9236_().m_46467_();
        for (Watching w : WATCHING) {
            // The dimension must match too, so after a dimension change the old record stops
            // counting even before it is marked.
            if (w.who().equals(player.m_20148_()) && w.dimension().equals(player.m_9236_().m_46472_())
                    && now <= w.until()) {
                // A record past its deadline stops counting at once, before the tick removes it.
                return w;
            }
        }
        return null;
    }

    private static void mark(Watching w) {
        // Ended in place; the server tick removes it.
        int at = WATCHING.indexOf(w);
        // Found by record equality. If the tick has already removed it, nothing changes.
        if (at >= 0) WATCHING.set(at, new Watching(w.dimension(), w.who(), w.scene(), w.seq(), ENDED));
    }

    private static void markOn(Player player) {
        // Ends every record of this player in any dimension, whether live or not.
        for (int i = 0; i < WATCHING.size(); i++) {
            Watching w = WATCHING.get(i);
            if (w.who().equals(player.m_20148_())) {
                WATCHING.set(i, new Watching(w.dimension(), w.who(), w.scene(), w.seq(), ENDED));
            }
        }
    }

    // ----- the watcher -----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the end phase.
        if (event.phase != TickEvent.Phase.END || WATCHING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<Watching> it = WATCHING.iterator();
        while (it.hasNext()) {
            Watching w = it.next();
            // An unloaded level or an absent player also drops the record.
            ServerLevel level = server.m_129880_(w.dimension());
            Player body = level == null ? null : level.m_46003_(w.who());
            // Keep the record while its player is present, alive and within the deadline.
            if (body != null && body.m_6084_() && level.m_46467_() <= w.until()) continue;
            it.remove();
            // Looked up across the whole server, so a player who has left the record's dimension
            // still gets the stop, carrying the record's sequence.
            ServerPlayer online = server.m_6846_().m_11259_(w.who());
            if (online != null && !(online instanceof FakePlayer)) {
                InkwrightNetwork.sendCutscene(online, CutscenePacket.stop(w.seq()));
            }
        }
    }

    // ----- the seal -----

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWatcherAttacked(LivingAttackEvent event) {
        // Highest priority lets the cancellation land before other listeners run. Forge skips
        // cancelled events for listeners that do not ask to receive them.
        if (WATCHING.isEmpty()) return;
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;       // damage with this tag is never blocked
        // Blocked when a watcher is the one attacked, or either entity of the damage source.
        if ((event.getEntity() instanceof Player victim && isWatching(victim))
                || (event.getSource().m_7639_() instanceof Player striker && isWatching(striker))
                || (event.getSource().m_7640_() instanceof Player direct && isWatching(direct))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onWatcherNoticed(LivingChangeTargetEvent event) {
        // Target changes are only sealed on the server.
        if (WATCHING.isEmpty() || !(event.getEntity().m_9236_() instanceof ServerLevel)) return;
        if (event.getNewTarget() instanceof Player seen && isWatching(seen)) {
            if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.MOB_TARGET) {
                event.setNewTarget(null);                                        // the mob keeps going without a target
            } else {
                event.setCanceled(true);                                         // other target changes are refused
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWatcherStrikes(AttackEntityEvent event) {
        if (isWatching(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWatcherUses(PlayerInteractEvent.RightClickItem event) {
        if (isWatching(event.getEntity())) {
            event.setCanceled(true);                                             // no raised shield, no drawn bow, no opened book
            // FAIL is the result reported for the cancelled use.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWatcherUsesBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isWatching(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWatcherBreaks(PlayerInteractEvent.LeftClickBlock event) {
        if (isWatching(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWatcherTouches(PlayerInteractEvent.EntityInteract event) {
        if (isWatching(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWatcherTouchesAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isWatching(event.getEntity())) event.setCanceled(true);
    }

    // ----- the exits -----

    @SubscribeEvent
    public static void onWatcherLeaves(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ends the record now; the next server tick removes it and sends the stop.
        markOn(event.getEntity());
    }

    @SubscribeEvent
    public static void onWatcherTravels(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The old record would no longer match in the new dimension. Marking it lets the tick
        // remove it and stop the client.
        markOn(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }
}
