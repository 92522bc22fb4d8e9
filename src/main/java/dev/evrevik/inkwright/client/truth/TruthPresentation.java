/*
 * Keeps the client's static view of the current gate visit: level, player, visit id, room origin,
 * riddle key, solved flag, and a local tick from which the reveal is timed. acceptGateState
 * replaces this state from server data. active() checks that the state still matches the current
 * level and player and that the player is within 64 of the room centre; the queries return 0,
 * false or a fallback origin when it does not. clear() resets everything and is called by the
 * event handlers at login, at logout, and once a visit has been left.
 */
package dev.evrevik.inkwright.client.truth;

import dev.evrevik.inkwright.common.entity.TruthEntity;
import dev.evrevik.inkwright.common.toll.TruthSpace;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public final class TruthPresentation {
    /**
     * The reveal animation runs for this many ticks, from progress 0 to 1.
     */
    public static final int REVEAL_TICKS = 160;

    private static ClientLevel level;
    private static UUID player;
    private static UUID visit;
    private static BlockPos origin;
    private static String riddleKey;
    private static boolean solved;
    private static double localRevealStart;

    private TruthPresentation() {
    }

    public static boolean isLocalOwner(@Nullable final UUID owner) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A null owner counts as local, so ownerless entities are shown to everyone.
        return owner == null || player != null && player.m_20148_().equals(owner);
    }

    public static void acceptGateState(final UUID taking, final BlockPos room, final String riddle,
                                       boolean answered, final long revealStarted,
                                       final long serverTime) {
        final Minecraft minecraft = Minecraft.m_91087_();
        // Packets are ignored with no player or outside the truth dimension.
        if (minecraft.f_91074_ == null || !TruthSpace.isTruth(minecraft.f_91073_)) return;
        final boolean same = level == minecraft.f_91073_
                && minecraft.f_91074_.m_20148_().equals(player)
                && taking.equals(visit);
        // Keep the local reveal clock from running backwards when this visit
        // was already solved locally.
        double elapsed = answered
                ? Mth.m_14008_((double) serverTime - revealStarted, 0D, REVEAL_TICKS)
                : 0D;
        // When the same visit was already solved locally, a later packet marked unanswered cannot
        // unsolve it.
        if (same && solved) {
            answered = true;
            elapsed = Math.max(elapsed, minecraft.f_91073_.m_46467_() - localRevealStart);
        }
        level = minecraft.f_91073_;
        player = minecraft.f_91074_.m_20148_();
        visit = taking;
        origin = room.m_7949_();
        riddleKey = riddle;
        solved = answered;
        // Back-dates the start so progress resumes where it was. At m_46467_ 5000 with elapsed 50
        // the start becomes 4950; an unanswered visit starts at the current tick.
        localRevealStart = level.m_46467_() - Math.min(REVEAL_TICKS, elapsed);
        TruthVfx.observe(taking, answered);
    }

    public static void openGateScreen() {
        if (!active()) return;
        Minecraft.m_91087_().m_91152_(new TruthGateScreen(visit, riddleKey));
    }

    public static void showGateFeedback(final String feedback) {
        if (!active() || !"wrong".equals(feedback)) return;
        if (Minecraft.m_91087_().f_91080_ instanceof TruthGateScreen screen) {
            screen.showFeedback(visit, feedback);
        }
    }

    public static boolean active() {
        final Minecraft minecraft = Minecraft.m_91087_();
        // The player must be within 64 of the point offset 16.5, 1, 16.5 from origin, compared as
        // squared distance.
        return visit != null && level == minecraft.f_91073_ && TruthSpace.isTruth(minecraft.f_91073_)
                && minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player)
                && minecraft.f_91074_.m_20182_().m_82531_(origin.m_123341_() + 16.5D,
                origin.m_123342_() + 1D, origin.m_123343_() + 16.5D) < 64D * 64D;
    }

    public static float progress(final float partialTick) {
        if (!active() || !solved) return 0F;
        // Smoothstep over the reveal. Forty ticks in, t is 0.25 and the result is about 0.156; at
        // t 0.5 the result is 0.5.
        final float t = (float) Mth.m_14008_((level.m_46467_() + partialTick - localRevealStart)
                / REVEAL_TICKS, 0D, 1D);
        return t * t * (3F - 2F * t);
    }

    static float elapsedTicks(final float partialTick) {
        return active() && solved ? (float) Math.max(0D, level.m_46467_() + partialTick - localRevealStart) : 0F;
    }

    public static float smile(final TruthEntity entity, final float partialTick) {
        final Minecraft minecraft = Minecraft.m_91087_();
        // active() has already ensured f_91074_ is non-null before entity.isFor reads its UUID.
        if (!active() || !entity.isSmiling() || !entity.isFor(minecraft.f_91074_.m_20148_())) return 0F;
        // Reaches 1 once progress hits 0.1, which is about 31 of the 160 ticks.
        return Mth.m_14036_(progress(partialTick) * 10F, 0F, 1F);
    }

    public static BlockPos origin() {
        if (active()) return origin;
        final Minecraft m = Minecraft.m_91087_();
        // With no active visit, falls back to the origin TruthSpace derives from the local
        // player's UUID, or to BlockPos.f_121853_ when there is no player.
        return m.f_91074_ == null ? BlockPos.f_121853_ : TruthSpace.origin(m.f_91074_.m_20148_());
    }

    public static boolean solved() {
        return active() && solved;
    }

    public static boolean isVisit(final UUID taking) {
        return active() && taking.equals(visit);
    }

    public static void clear() {
        // TruthVfx is cleared together with the state it observed through acceptGateState.
        TruthVfx.clear();
        level = null;
        player = null;
        visit = null;
        origin = null;
        riddleKey = null;
        solved = false;
        localRevealStart = 0D;
    }

    static void discardDepartedVisit() {
        // Run at the end of each client tick, this clears the state once the player changes level
        // or player, leaves the dimension, or moves out of range.
        if (visit != null && !active()) clear();
    }
}
