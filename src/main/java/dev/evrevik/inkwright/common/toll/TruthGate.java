/*
 * Keeps a per-player riddle session inside the return record that TruthSpace stores for the Truth
 * room: the visit id, the chosen riddle, whether it was asked and solved, when the reveal began,
 * the last attempt time and the room version. ask must run at the player's own gate before answer
 * accepts anything, and answer only counts for the current visit. A correct answer marks the
 * record solved, starts the reveal and hands off to TruthTeaching. sync sends the session state to
 * the player in a TruthGateStatePacket. Every 20 ticks and on login, resume rebuilds an outdated
 * room, places the player and resyncs.
 */
package dev.evrevik.inkwright.common.toll;

import dev.evrevik.inkwright.common.entity.TruthGateEntity;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.TruthGateStatePacket;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class TruthGate {

    public static final int REVEAL_TICKS = 160;

    private static final String VISIT = "GateVisit";
    private static final String RIDDLE = "GateRiddle";
    private static final String ASKED = "GateAsked";
    private static final String SOLVED = "GateSolved";
    private static final String START = "GateRevealStarted";
    private static final String ATTEMPT = "GateLastAttempt";
    private static final String ROOM_VERSION = "GateRoomVersion";
    /**
     * resume rebuilds a player's room whenever the stored version differs from this value.
     */
    private static final int CURRENT_ROOM_VERSION = 2;

    private record Riddle(String key, Set<String> answers) {
    }

    private static final List<Riddle> RIDDLES = List.of(
            new Riddle("gate_balance", Set.of("balance", "equivalent exchange", "exchange")),
            new Riddle("gate_self", Set.of("myself", "self", "me", "i", "you")),
            new Riddle("gate_knowledge", Set.of("knowledge", "understanding")));

    private TruthGate() {
    }

    /** A fresh record gets a new visit, its riddle, and the current room version. */
    static void begin(CompoundTag record) {
        UUID visit = UUID.randomUUID();
        record.m_128362_(VISIT, visit);
        // floorMod keeps the index in range for a negative hash: a hash of -7 gives floorMod(-7,
        // 3) = 2, where -7 % 3 would give -1.
        record.m_128405_(RIDDLE, Math.floorMod(visit.hashCode(), RIDDLES.size()));
        record.m_128379_(SOLVED, false);
        record.m_128405_(ROOM_VERSION, CURRENT_ROOM_VERSION);
    }

    /**
     * Creates a visit and riddle on first use and saves them; unlike begin it writes no room
     * version.
     */
    private static CompoundTag session(ServerPlayer player) {
        CompoundTag record = TruthSpace.returnRecord(player);
        if (!record.m_128403_(VISIT)) {
            UUID visit = UUID.randomUUID();
            record.m_128362_(VISIT, visit);
            record.m_128405_(RIDDLE, Math.floorMod(visit.hashCode(), RIDDLES.size()));
            record.m_128379_(SOLVED, false);
            TruthSpace.saveReturnRecord(player, record);
        }
        return record;
    }

    public static UUID visit(ServerPlayer player) {
        return session(player).m_128342_(VISIT);
    }

    public static boolean solved(ServerPlayer player) {
        return TruthSpace.returnRecord(player).m_128471_(SOLVED);
    }

    public static long revealStarted(ServerPlayer player) {
        // Returns -1 while the riddle is unsolved, so callers get no reveal start before a correct
        // answer.
        return solved(player) ? TruthSpace.returnRecord(player).m_128454_(START) : -1L;
    }

    public static String riddleKey(ServerPlayer player) {
        return riddle(session(player)).key();
    }

    private static Riddle riddle(CompoundTag record) {
        // floorMod again keeps a stored index inside the list: a stored 5 with three riddles picks
        // index 2.
        return RIDDLES.get(Math.floorMod(record.m_128451_(RIDDLE), RIDDLES.size()));
    }

    /** Opens the riddle while the player stands at their own gate; once solved, offers the teaching. */
    public static boolean ask(ServerPlayer player, TruthGateEntity gate) {
        if (!nearOwnGate(player, gate)) {
            return false;
        }
        CompoundTag record = session(player);
        record.m_128379_(ASKED, true);
        // ASKED is saved before the sync because answer refuses any reply until it is set.
        TruthSpace.saveReturnRecord(player, record);
        // The riddle opens only while unsolved; a solved session offers the teaching instead.
        sync(player, !record.m_128471_(SOLVED));
        if (record.m_128471_(SOLVED)) {
            TruthTeaching.offer(player, record.m_128342_(VISIT));
        }
        return true;
    }

    public static boolean answer(ServerPlayer player, UUID visit, String supplied) {
        if (!TruthSpace.isTruth(player.m_9236_()) || visit == null || supplied == null
                || supplied.length() > 128 || !player.m_6084_()) {
            return false;
        }
        CompoundTag record = TruthSpace.returnRecord(player);
        // A visit id from an earlier session fails the equals check, so stale replies are refused.
        if (!record.m_128403_(VISIT) || !visit.equals(record.m_128342_(VISIT))
                || !record.m_128471_(ASKED) || !nearOwnGate(player, null)) {
            return false;
        }
        if (record.m_128471_(SOLVED)) {
            // An already solved session only resyncs and reports success, without the attempt
            // limit.
            sync(player, false);
            return true;
        }
        long now = player.m_9236_().m_46467_();
        // At most one attempt every ten ticks.
        if (record.m_128441_(ATTEMPT) && now - record.m_128454_(ATTEMPT) < 10L) {
            // A refused attempt does not update ATTEMPT, so repeated early tries do not push the
            // wait back.
            return false;
        }
        // The attempt time is written for wrong answers as well, and saved in the wrong-answer
        // branch.
        record.m_128356_(ATTEMPT, now);
        // "  Equivalent   Exchange!! " becomes "equivalent exchange"; trimming again after
        // stripping marks turns "balance !" into "balance".
        String answer = supplied.trim().toLowerCase(Locale.ROOT).replaceAll("[.!?]+$", "").trim().replaceAll("\\s+", " ");
        if (!riddle(record).answers().contains(answer)) {
            TruthSpace.saveReturnRecord(player, record);
            player.m_5661_(Component.m_237115_("message.inkwright.truth_gate.wrong")
                    .m_130940_(ChatFormatting.GRAY), true);
            sync(player, false, "wrong");
            return false;
        }
        record.m_128379_(SOLVED, true);
        // START is the game time the reveal begins, which revealStarted and sync report.
        record.m_128356_(START, now);
        TruthSpace.saveReturnRecord(player, record);
        TruthSpace.setSmiling(player, true);
        player.m_5661_(Component.m_237115_("message.inkwright.truth_gate.right")
                .m_130940_(ChatFormatting.WHITE), false);
        sync(player, false);
        // Passes the visit that the reply named, which the checks above matched against the
        // record.
        TruthTeaching.onSolved(player, visit);
        return true;
    }

    private static boolean nearOwnGate(ServerPlayer player, TruthGateEntity specified) {
        // Every check requires a living player in their own room inside the Truth dimension.
        if (!TruthSpace.isTruth(player.m_9236_()) || !player.m_6084_() || !TruthSpace.inOwnRoom(player)) {
            return false;
        }
        if (specified != null) {
            // A given gate must share the player's level, not be removed, belong to the player and
            // lie within 8 blocks.
            return specified.m_9236_() == player.m_9236_() && !specified.m_213877_()
                    && specified.isFor(player.m_20148_()) && specified.m_20280_(player) <= 8.0 * 8.0;
        }
        // The search box reaches up to about 13.9 blocks at its corners, so the squared distance
        // filter cuts it back to 8.
        return !player.m_9236_().m_6443_(TruthGateEntity.class, player.m_20191_().m_82400_(8.0),
                gate -> gate.isFor(player.m_20148_()) && gate.m_20280_(player) <= 8.0 * 8.0).isEmpty();
    }

    public static void sync(ServerPlayer player, boolean openRiddle) {
        sync(player, openRiddle, "");
    }

    public static void sync(ServerPlayer player, boolean openRiddle, String feedback) {
        if (!TruthSpace.isTruth(player.m_9236_())) {
            return;
        }
        // Going through session means a sync can create and save a new visit when none exists.
        CompoundTag record = session(player);
        InkwrightNetwork.syncTruthGate(player, new TruthGateStatePacket(record.m_128342_(VISIT),
                TruthSpace.origin(player.m_20148_()), riddle(record).key(), record.m_128471_(SOLVED),
                record.m_128471_(SOLVED) ? record.m_128454_(START) : -1L, player.m_9236_().m_46467_(),
                openRiddle, feedback));
    }

    private static void resume(ServerPlayer player) {
        if (!TruthSpace.isTruth(player.m_9236_())) {
            return;
        }
        CompoundTag record = session(player);
        if (record.m_128451_(ROOM_VERSION) != CURRENT_ROOM_VERSION) {
            TruthSpace.build(player.m_284548_(), TruthSpace.origin(player.m_20148_()));
            record.m_128405_(ROOM_VERSION, CURRENT_ROOM_VERSION);
            TruthSpace.saveReturnRecord(player, record);
        }
        // The player is placed back in the room on every resume, after any rebuild.
        TruthSpace.stand(player.m_284548_(), player);
        // Passing false resyncs the state without reopening the riddle.
        sync(player, false);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (event.player instanceof ServerPlayer player && TruthSpace.isTruth(player.m_9236_())
                && player.f_19797_ % 20 == 0) {
            // A true result from tickMeditation skips the resume for that tick.
            if (TruthSpace.tickMeditation(player)) {
                return;
            }
            resume(player);
        }
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // No dimension check here: resume itself returns unless the player is in the Truth.
            resume(player);
        }
    }
}
