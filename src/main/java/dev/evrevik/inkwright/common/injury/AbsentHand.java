package dev.evrevik.inkwright.common.injury;

import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The absent hand: server-transient state for a hand whose arm has been lost.
 *
 * <p>Nothing here is persisted. The state machine is:
 *
 * <pre>
 *   (nothing) --open--> OPEN --take(diagram)--> HOLDING --release--> (nothing)
 *                         \___________forget / close___________/
 * </pre>
 *
 * <p>Keyed by player UUID rather than entity id so a player whose entity is replaced on respawn still finds their
 * hand.
 */
public final class AbsentHand {

    /** What a held hand carries: a diagram and, optionally, its figure. */
    private record Held(Diagram diagram, @Nullable Spell figure) {}

    /**
     * Only the key matters here; the value is always TRUE. These maps are static, so the state is
     * shared across the server and lasts until release, forget or clear removes it.
     */
    private static final Map<UUID, Boolean> OPEN = new HashMap<>();
    private static final Map<UUID, Held> HOLDING = new HashMap<>();

    private AbsentHand() {}

    /** Whether this player has a lost arm that neither a wrought limb nor an active aura stands in for. */
    public static boolean maimed(Player wright) {
        Limbs limbs = wright.getCapability(Limbs.LIMBS).orElse(null);
        if (limbs == null) return false;
        long now = wright.m_9236_().m_46467_();
        // Arms still lost once wrought limbs and active auras are taken off. For example, 2 lost,
        // 1 wrought and 0 aura gives 1, so the player is maimed.
        return limbs.countArms() - limbs.countWroughtArms() - limbs.auraArmsNow(now) > 0;
    }

    public static boolean isOpen(Player wright) {
        return OPEN.containsKey(wright.m_20148_());
    }

    public static boolean isHolding(Player wright) {
        return HOLDING.containsKey(wright.m_20148_());
    }

    /** The hand has opened, and it is empty. */
    public static void open(ServerPlayer wright) {
        OPEN.put(wright.m_20148_(), Boolean.TRUE);
    }

    /** The hand has closed again. */
    public static void close(ServerPlayer wright) {
        OPEN.remove(wright.m_20148_());
    }

    /** Puts a diagram, and optionally its figure, into an open and empty hand. Returns whether it was taken. */
    public static boolean take(ServerPlayer wright, Diagram diagram, @Nullable Spell figure) {
        // Both checks are needed. The hand must be open, and a second take must not overwrite a
        // diagram that is already held.
        if (!OPEN.containsKey(wright.m_20148_()) || HOLDING.containsKey(wright.m_20148_())) return false;
        // A take moves the player from OPEN to HOLDING. A player who is holding does not also
        // count as open.
        OPEN.remove(wright.m_20148_());
        HOLDING.put(wright.m_20148_(), new Held(diagram, figure));
        return true;
    }

    @Nullable
    public static Diagram held(Player wright) {
        // Gives null for a player who is not holding anything.
        Held held = HOLDING.get(wright.m_20148_());
        return held == null ? null : held.diagram();
    }

    /** The figure held in the hand, if it carried one. */
    @Nullable
    public static Spell heldFigure(Player wright) {
        Held held = HOLDING.get(wright.m_20148_());
        return held == null ? null : held.figure();
    }

    /** Letting the item go closes the hand; it does not also reopen one. */
    public static void release(ServerPlayer wright) {
        HOLDING.remove(wright.m_20148_());
        OPEN.remove(wright.m_20148_());
    }

    /** Drops all hand state for this player. */
    public static void forget(Player wright) {
        OPEN.remove(wright.m_20148_());
        HOLDING.remove(wright.m_20148_());
    }

    /** Drops the hand state of every player. */
    public static void clear() {
        OPEN.clear();
        HOLDING.clear();
    }
}
