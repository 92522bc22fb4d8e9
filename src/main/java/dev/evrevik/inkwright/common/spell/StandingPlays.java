package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.VfxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side registry of standing plays: every running effect's parameters are kept so the play
 * can be delivered, as a {@link VfxPacket.Action#STAND} packet with its age and latest inputs, to
 * players who were not there when it started.
 *
 * <p>Plays are keyed by level, then by handle. Positioned plays are handed to players who come
 * within range on the periodic {@link #sweep}; carried plays are handed to players who start
 * tracking their carrier.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class StandingPlays {

    /** Swept once per this many level ticks. */
    public static final int EVERY = 5;
    /** The longest play (a loop) the registry keeps state for, ticks: twenty minutes. */
    public static final long LONGEST = 24000L;
    /** Assumed life of a one-shot effect, ticks. */
    public static final long ONE_SHOT = 110L;

    private StandingPlays() {
    }

    public enum Kind {
        /** Established at a world position. */
        AT,
        /** Carried by an entity. */
        RIDE,
        /** Carried by an entity for a set number of ticks, facing the carrier's yaw. */
        LOOP,
        /** Carried by an entity. */
        FOLLOW
    }

    /** Everything left to play back one handle: the establishment, the latest writes, the clocks. */
    private static final class Play {
        final Kind kind;
        final String id;
        final Vec3 at;
        final float yaw;
        final float pitch;
        final float scale;
        final int handle;
        final UUID carrier;
        final int flags;
        final String figure;
        final long start;
        final long until;
        /** The newest write per input slot; NaN while a slot is unwritten. */
        final float[] inputs = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        /** Players this play has been sent to, by uuid (kept up only for {@link Kind#AT}). */
        final Set<UUID> sent = new HashSet<>();

        Play(Kind kind, String id, Vec3 at, float yaw, float pitch, float scale, int handle,
                UUID carrier, int flags, String figure, long start, long until) {
            this.kind = kind;
            this.id = id;
            this.at = at;
            this.yaw = yaw;
            this.pitch = pitch;
            this.scale = scale;
            this.handle = handle;
            this.carrier = carrier;
            this.flags = flags;
            // A null figure is stored as an empty string, so packets never carry null.
            this.figure = figure == null ? "" : figure;
            this.start = start;
            this.until = until;
        }
    }

    /** Live plays, by level, then by handle. Guarded by the class lock. */
    private static final Map<ResourceKey<Level>, Map<Integer, Play>> LEVELS = new HashMap<>();

    /** Optional listener told of every packet this registry sends; {@code null} for none. */
    private static volatile BiConsumer<ServerPlayer, VfxPacket> watcher;

    /**
     * The field is volatile, so send() reads it without taking the class lock.
     */
    public static void watch(BiConsumer<ServerPlayer, VfxPacket> listener) {
        watcher = listener;
    }

    /**
     * How long a handle of this effect stands, ticks: loops get the {@link #LONGEST cap}, one-shots
     * the {@link #ONE_SHOT} estimate.
     */
    private static long lifeOf(String id) {
        Effek.Entry entry = Effek.entry(id);
        // An unknown id gets the one-shot life.
        return entry != null && entry.loop() ? LONGEST : ONE_SHOT;
    }

    private static synchronized Map<Integer, Play> of(ServerLevel level) {
        // LinkedHashMap keeps establishment order, so sweeps deliver plays in the order they
        // started.
        return LEVELS.computeIfAbsent(level.m_46472_(), k -> new LinkedHashMap<>());
    }

    /**
     * A play established itself at a position. Everyone already within range is credited as told,
     * since they received the establishment itself.
     */
    public static void placed(ServerLevel level, String id, Vec3 at, Vec3 forward, float scale,
            int handle, String figure, int flags) {
        // Handle 0, or a missing id, is never recorded.
        if (handle == 0 || id == null || id.isEmpty()) {
            return;
        }
        float[] facing = VfxPacket.yawPitchOf(forward);
        long now = level.m_46467_();
        Play play = new Play(Kind.AT, id, at, facing[0], facing[1], scale, handle, null, flags,
                figure, now, now + lifeOf(id));
        // 128² = 16384. This must match the reach in sweep, or players at the edge get the play
        // twice or never.
        double reach = 16384.0; // squared distance: 128 blocks
        // Players in range now already got the establishment packet. Anyone further out is
        // delivered on a later sweep.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20182_().m_82557_(at) < reach) {
                play.sent.add(player.m_20148_());
            }
        }
        // A reused handle replaces the earlier play.
        synchronized (StandingPlays.class) {
            of(level).put(handle, play);
        }
    }

    /** A play attached itself to a carrier. */
    public static void carried(ServerLevel level, Kind kind, Entity carrier, String id, Vec3 offset,
            Vec3 forward, float scale, int handle, String figure, int flags, int ticks) {
        if (handle == 0 || id == null || id.isEmpty() || carrier == null || kind == Kind.AT) {
            return;
        }
        // A LOOP faces its carrier's yaw at attach time with pitch 0, and forward is ignored.
        float[] facing = kind == Kind.LOOP
                ? new float[]{carrier.m_146908_(), 0.0f}
                : VfxPacket.yawPitchOf(forward);
        long now = level.m_46467_();
        // A LOOP lives its own tick count, at least 1. Other carried kinds use the lifeOf
        // estimate.
        long life = kind == Kind.LOOP ? Math.max(1, ticks) : lifeOf(id);
        Play play = new Play(kind, id, offset == null ? Vec3.f_82478_ : offset, facing[0], facing[1],
                scale, handle, carrier.m_20148_(), flags, figure, now, now + life);
        synchronized (StandingPlays.class) {
            of(level).put(handle, play);
        }
    }

    /** A play ended: its record is dropped. */
    public static synchronized void ended(ServerLevel level, int handle) {
        Map<Integer, Play> plays = LEVELS.get(level.m_46472_());
        if (plays != null) {
            plays.remove(handle);
        }
    }

    /** Every play in the level ended: the level's records are dropped. */
    public static synchronized void endedAll(ServerLevel level) {
        LEVELS.remove(level.m_46472_());
    }

    /** The newest write to an input slot, carried in every later delivery. */
    public static synchronized void input(ServerLevel level, int handle, int index, float value) {
        Map<Integer, Play> plays = LEVELS.get(level.m_46472_());
        Play play = plays == null ? null : plays.get(handle);
        if (play != null && index >= 0 && index < 4) {
            play.inputs[index] = value;
        }
    }

    /** Plays the registry is keeping state for in this level. */
    public static synchronized int standing(ServerLevel level) {
        Map<Integer, Play> plays = LEVELS.get(level.m_46472_());
        return plays == null ? 0 : plays.size();
    }

    public static synchronized boolean stands(ServerLevel level, int handle) {
        Map<Integer, Play> plays = LEVELS.get(level.m_46472_());
        return plays != null && plays.containsKey(handle);
    }

    public static synchronized void forgetAll() {
        LEVELS.clear();
    }

    /**
     * The play as one {@link VfxPacket.Action#STAND update}, its age measured against the clock of
     * {@code level}. Null when the carrier of a carried play is not found.
     */
    private static VfxPacket packetOf(ServerLevel level, Play play) {
        // Clamped to a non-negative int.
        int age = (int) Math.max(0, Math.min(Integer.MAX_VALUE, level.m_46467_() - play.start));
        VfxPacket packet;
        if (play.kind == Kind.AT) {
            packet = new VfxPacket(VfxPacket.Action.STAND, play.id, play.at, play.yaw, play.pitch,
                    0, -1, play.handle, play.scale, play.flags, play.figure);
        } else {
            // The carrier is looked up by uuid in this level only.
            Entity carrier = level.m_8791_(play.carrier);
            if (carrier == null) {
                return null;
            }
            // Carried packets always set bit 2, and RIDE also sets 8. The play's own flags are
            // or'ed in on top.
            int how = 2 | (play.kind == Kind.RIDE ? 8 : 0);
            packet = VfxPacket.follow(play.id, carrier.m_19879_(), play.at, play.yaw, play.pitch, 0,
                    play.scale, play.handle, how | play.flags, play.figure)
                    .withAction(VfxPacket.Action.STAND);
        }
        // Inputs ride along only once any slot has been written.
        boolean any = false;
        // Once any slot is written, all four are sent, unwritten slots still as NaN.
        for (float v : play.inputs) {
            any |= !Float.isNaN(v);
        }
        return packet.withStanding(age, any ? play.inputs : null);
    }

    private static void send(ServerPlayer player, VfxPacket packet) {
        BiConsumer<ServerPlayer, VfxPacket> seen = watcher;
        if (seen != null) {
            seen.accept(player, packet);
        }
        InkwrightNetwork.sendVfx(player, packet, false);
    }

    /**
     * A player started tracking an entity: every live play carried by that entity is delivered to
     * the player with its current state.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // The player's level is used for the lookup and age, not the target's.
        if (!(event.getEntity() instanceof ServerPlayer watcherPlayer)
                || !(watcherPlayer.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID body = event.getTarget().m_20148_();
        List<VfxPacket> out = new ArrayList<>();
        // Packets are built under the lock and sent after it is released.
        synchronized (StandingPlays.class) {
            Map<Integer, Play> plays = LEVELS.get(level.m_46472_());
            if (plays == null) {
                return;
            }
            for (Play play : plays.values()) {
                if (play.kind != Kind.AT && body.equals(play.carrier)
                        && play.until > level.m_46467_()) {
                    VfxPacket packet = packetOf(level, play);
                    if (packet != null) {
                        out.add(packet);
                    }
                }
            }
        }
        for (VfxPacket packet : out) {
            send(watcherPlayer, packet);
        }
    }

    /** The sweep cadence: every {@link #EVERY} level ticks. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level
                && level.m_46467_() % EVERY == 0L) {
            sweep(level);
        }
    }

    /**
     * Drops plays past their end and carried plays whose carrier is gone, and delivers each
     * positioned play to players in range who have not been sent it yet. Packets are sent after
     * the lock is released.
     */
    public static void sweep(ServerLevel level) {
        List<Map.Entry<ServerPlayer, VfxPacket>> out = new ArrayList<>();
        synchronized (StandingPlays.class) {
            Map<Integer, Play> plays = LEVELS.get(level.m_46472_());
            if (plays == null || plays.isEmpty()) {
                return;
            }
            long now = level.m_46467_();
            // Players still in this level; anyone else is forgotten by the positioned plays.
            Set<UUID> here = new HashSet<>();
            for (ServerPlayer player : level.m_6907_()) {
                here.add(player.m_20148_());
            }
            double reach = 16384.0; // squared distance: 128 blocks
            Iterator<Play> it = plays.values().iterator();
            while (it.hasNext()) {
                Play play = it.next();
                // Expiry is tested first, so an ended play is never delivered.
                if (play.until <= now) {
                    it.remove();
                    continue;
                }
                if (play.kind != Kind.AT) {
                    Entity carrier = level.m_8791_(play.carrier);
                    // Sweeps only prune carried plays. They are delivered through onStartTracking.
                    if (carrier == null || carrier.m_213877_()) {
                        it.remove();
                    }
                    continue;
                }
                // Players who left this level lose their credit, so on return they are sent the
                // play again.
                play.sent.retainAll(here);
                for (ServerPlayer player : level.m_6907_()) {
                    if (!play.sent.contains(player.m_20148_())
                            && player.m_20182_().m_82557_(play.at) < reach) {
                        play.sent.add(player.m_20148_());
                        // packetOf never returns null for an AT play.
                        out.add(Map.entry(player, packetOf(level, play)));
                    }
                }
            }
        }
        for (Map.Entry<ServerPlayer, VfxPacket> one : out) {
            send(one.getKey(), one.getValue());
        }
    }

    /** A player left: the per-player knowledge leaves with them. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forgetPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Credit is dropped in every level, so the player is resent any play they come back into
        // range of.
        forgetPlayer(event.getEntity().m_20148_());
    }

    private static synchronized void forgetPlayer(UUID who) {
        for (Map<Integer, Play> plays : LEVELS.values()) {
            for (Play play : plays.values()) {
                play.sent.remove(who);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }
}
