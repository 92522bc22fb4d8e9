/*
 * Runs a player's request to cast or switch their active crest on the server. Casting needs crests
 * and an elapsed cooldown; it then records the cast time, lights the glow and syncs it, and
 * derives a fidelity from the crest's accuracy that it passes to CastAttempt. An overdrawn cast
 * hurts the player, and any other result's message goes to the action bar. Cycling has its own
 * cooldown, advances the active crest and reports its position and sigil.
 */
package dev.evrevik.inkwright.common.crest;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.CastAttempt;
import dev.evrevik.inkwright.common.spell.Diagram;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Casting and cycling the bearer's active crest.
 */
public final class CrestCasting {
    private CrestCasting() {}

    private static final int COOLDOWN_TICKS = 20;
    private static final float BEST_FIDELITY = 0.75f;
    private static final float WORST_FIDELITY = 1.15f;
    private static final float GALL_STEP = 0.10f;
    private static final int GLOW_TICKS = 60;

    public static void cast(ServerPlayer player) {
        Crests crests = player.getCapability(CrestCapability.CRESTS).orElse(null);
        if (crests == null || crests.isEmpty()) {
            say(player, Component.m_237115_("message.inkwright.crest.none"), ChatFormatting.GRAY);
            return;
        }

        // A cast still on cooldown is dropped with no message.
        if (!crests.offCooldown(player.m_9236_().m_46467_(), COOLDOWN_TICKS)) return;

        Crest crest = crests.active();
        if (crest == null || !(player.m_9236_() instanceof ServerLevel level)) return;

        // The cooldown and glow are stamped only after the active crest and server level checks
        // pass, so a failed lookup costs nothing.
        crests.markCast(player.m_9236_().m_46467_());
        // light keeps the later deadline, so a cast can extend the glow but never shorten it.
        crests.light(player.m_9236_().m_46467_() + GLOW_TICKS);
        InkwrightNetwork.syncCrestGlow(player);

        // Higher accuracy moves fidelity from the worst value toward the best.
        float fidelity = Mth.m_14179_(crest.accuracy(), WORST_FIDELITY, BEST_FIDELITY);
        // For example, accuracy 0.5 gives 1.15 + 0.5 × (0.75 − 1.15) = 0.95, and gall lowers that
        // to 0.85.
        if (crest.gall()) fidelity -= GALL_STEP;

        CastAttempt.Result cast = CastAttempt.performFromCrest(
                level, player, crest.diagram(), player.m_20182_(), fidelity);
        if (cast == CastAttempt.Result.CAST_OVERDRAWN) {
            player.m_6469_(level.m_269111_().m_269425_(), 2.0f);
            say(player, Component.m_237115_("message.inkwright.crest.ache"), ChatFormatting.DARK_RED);
            return;
        }

        // A null key means the result has no feedback to show.
        String feedback = CastAttempt.message(cast);
        if (feedback != null) {
            say(player, Component.m_237115_(feedback), ChatFormatting.GRAY);
        }
    }

    public static void cycle(ServerPlayer player) {
        Crests crests = player.getCapability(CrestCapability.CRESTS).orElse(null);
        if (crests == null || crests.isEmpty()) {
            say(player, Component.m_237115_("message.inkwright.crest.none"), ChatFormatting.GRAY);
            return;
        }
        // The cycle cooldown is tracked apart from the cast cooldown, so switching does not delay
        // casting.
        if (!crests.offCycleCooldown(player.m_9236_().m_46467_(), COOLDOWN_TICKS)) return;
        crests.markCycle(player.m_9236_().m_46467_());

        Crest next = crests.cycle();
        if (next == null) return;

        say(player, describe(crests, next), ChatFormatting.GOLD);
        InkwrightNetwork.syncCrestGlow(player);
    }

    private static Component describe(Crests crests, Crest crest) {
        Diagram diagram = crest.diagram();
        MutableComponent sigil = diagram.isValid()
                ? Component.m_237115_(diagram.bearing().translationKey())
                        .m_130946_(" ")
                        .m_7220_(Component.m_237115_(diagram.verb().translationKey()))
                : Component.m_237115_("tooltip.inkwright.unreadable");
        // activeIndex is zero-based, so the second of three crests reads 2 of 3.
        return Component.m_237110_("message.inkwright.crest.active",
                crests.activeIndex() + 1,
                crests.count(),
                sigil);
    }

    private static void say(ServerPlayer player, Component text, ChatFormatting color) {
        // The text is copied before coloring, and true shows it on the action bar.
        player.m_5661_(text.m_6881_().m_130940_(color), true);
    }
}
