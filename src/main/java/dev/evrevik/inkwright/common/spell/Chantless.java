package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.registry.ModGlyphs;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The chantless word: a mage casts the spell he has mastered best, with no
 * rune written.
 *
 * <p>The chosen spell must be known and raised to three-quarter mastery, and
 * one chantless cast is followed by a one-second cooldown before the next.
 * Traced spells and sigil-borne spells cannot be cast this way.</p>
 *
 * <p>The cast is made at a {@link #PREMIUM} premium, and it may fail: the odds
 * are {@link #FAILURE_AT_THRESHOLD} at the threshold, easing to nothing at full
 * mastery.</p>
 */
public final class Chantless {
    /** The cooldown, in game ticks, between one chantless cast and the next. */
    private static final int COOLDOWN_TICKS = 20;
    /** The cost premium of a chantless cast. */
    private static final float PREMIUM = 1.6f;
    /** The {@link #PREMIUM} surcharge as a whole-number percent. */
    private static final int PREMIUM_PERCENT = 60;
    /** The failure fraction read at the mastery threshold and below. */
    private static final float FAILURE_AT_THRESHOLD = 0.35f;

    private Chantless() {}

    /**
     * The odds, a fraction between 0 and 1, that a chantless cast fails at the
     * given mastery of its spell: {@link #FAILURE_AT_THRESHOLD} up to a mastery
     * of 0.75, easing linearly to nothing at full mastery.
     */
    public static float failureChance(float mastery) {
        // At or below the threshold the odds stay flat; a mastery under 0.75 never gets this far
        // in cast, which turns it away first.
        if (mastery <= 0.75f) return FAILURE_AT_THRESHOLD;
        // Maps mastery 0.75..1 onto 0..1. For example, 0.875 gives a beyond of 0.5 and odds of
        // 0.35 × 0.5 = 0.175.
        float beyond = (mastery - 0.75f) / 0.25f;
        return FAILURE_AT_THRESHOLD * (1.0f - beyond);
    }

    /**
     * Attempt a chantless cast of the player's best-mastered spell, reporting
     * the outcome on the action bar.
     */
    public static void cast(ServerPlayer player) {
        // Any level that is not a ServerLevel ends the call with nothing said.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        Mastery mastery = player.getCapability(Mastery.MASTERY).orElse(null);
        // Without the mastery capability the call ends silently, unlike the checks below, which
        // report why.
        if (mastery == null) return;

        ResourceLocation id = mastery.best();
        // best() may give no id, and an id may name no registered spell; either way the player is
        // told there is nothing to cast.
        Spell spell = id == null ? null : ModSpells.byId(id);
        if (spell == null) {
            say(player, Component.m_237115_("message.inkwright.chantless.none"), ChatFormatting.GRAY);
            return;
        }

        // The chosen spell must be one the player knows.
        boolean writable = player.getCapability(KnownSpells.KNOWN)
                .map(k -> k.knows(spell)).orElse(false);
        if (!writable) {
            say(player, Component.m_237115_("message.inkwright.chantless.none"), ChatFormatting.GRAY);
            return;
        }
        // The spell must be mastered to at least three quarters.
        float reached = mastery.masteryOf(id);
        if (reached < 0.75f) {
            say(player, Component.m_237110_("message.inkwright.chantless.not_yet",
                    Component.m_237115_(spell.translationKey())), ChatFormatting.GRAY);
            return;
        }
        // A cast still on cooldown returns without a message. This check comes after the knowledge
        // and mastery checks, so those are still reported while cooling down.
        if (!mastery.offCooldown(level.m_46467_(), COOLDOWN_TICKS)) return;

        // The diagram is built with empty lists before the traced and sigil checks because the
        // sigil check reads its bearing.
        Diagram diagram = spell.toDiagram(List.of(), List.of());

        // Traced spells and sigil-borne spells cannot be cast chantless.
        if (Traced.isTraced(spell)) {
            say(player, Component.m_237110_("message.inkwright.chantless.traced",
                    Component.m_237115_(spell.translationKey())), ChatFormatting.GRAY);
            return;
        }
        if (diagram.bearing() == ModGlyphs.BEARING_SIGIL.get()) {
            say(player, Component.m_237110_("message.inkwright.chantless.no_sigil",
                    Component.m_237115_(spell.translationKey())), ChatFormatting.GRAY);
            return;
        }

        // Roll once, before the cast, whether it takes.
        boolean takes = level.m_213780_().m_188501_() >= failureChance(reached);

        // Sub-arts are active only for the duration of the cast.
        SubArts.begin(player, spell);
        CastAttempt.Result result;
        try {
            // The failure roll was made above and is passed in as takes, so it happens exactly
            // once per cast.
            result = CastAttempt.performChantless(level, player, spell, diagram,
                    player.m_20182_(), PREMIUM, takes);
        } finally {
            // Ending in finally closes the sub-arts even if the cast throws.
            SubArts.end();
        }
        // afterCast runs for an overdrawn cast too, but not for a failure or a refusal.
        if (result == CastAttempt.Result.CAST || result == CastAttempt.Result.CAST_OVERDRAWN) {
            SubArts.afterCast(player, spell);
        }

        // A failed chantless cast fizzles with a sound and a message.
        if (result == CastAttempt.Result.CHANTLESS_FAILED) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11937_,
                    SoundSource.PLAYERS, 0.6f, 1.6f);
            say(player, Component.m_237110_("message.inkwright.chantless.failed",
                    Component.m_237115_(spell.translationKey())), ChatFormatting.DARK_RED);
            return;
        }

        String failure = CastAttempt.message(result);
        if (failure != null) {
            say(player, Component.m_237115_(failure), ChatFormatting.GRAY);
            // An overdrawn cast shows its warning and still goes on to the success line. Any other
            // result with a message stops here, and a result with no message falls through to
            // success.
            if (result != CastAttempt.Result.CAST_OVERDRAWN) return;
        }

        say(player, Component.m_237110_("message.inkwright.chantless.cast",
                Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD)),
                ChatFormatting.AQUA);
    }

    /** Say a line on the action bar. */
    private static void say(ServerPlayer player, Component text, ChatFormatting style) {
        // The true flag sends the line to the action bar instead of chat.
        player.m_5661_(text.m_6881_().m_130940_(style), true);
    }
}
