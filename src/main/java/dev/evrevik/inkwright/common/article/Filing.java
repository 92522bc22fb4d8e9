package dev.evrevik.inkwright.common.article;

import dev.evrevik.inkwright.common.crest.CarveCost;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.glyph.StrokeMatcher;
import dev.evrevik.inkwright.common.item.ArticleDeedItem;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Filing and revoking articles. The player holds the article's deed and draws its seal; the drawn
 * strokes are matched against the seal, and a good enough match consumes the deed and files or
 * revokes the article.
 */
public final class Filing {

    /** How many times the seal has to be drawn to file an article. */
    public static final int COPIES = 3;
    /** Lowest match accuracy that still counts as a signature. */
    public static final float MIN_ACCURACY = 0.60F;

    /** The drawn strokes arrive from the client untrusted; this caps how many are accepted. */
    public static final int MAX_STROKES = 32;
    /** Most points a single drawn stroke may have. */
    public static final int MAX_POINTS = 64;
    /** Largest absolute coordinate a drawn point may have. */
    public static final float MAX_COORDINATE = 16F;

    /** What revoking an article costs, in maximum health. */
    public static final int REVOCATION_COST = 4;

    /**
     * Will the matcher accept this stroke? It needs at least two and at most MAX_POINTS points,
     * all finite and within MAX_COORDINATE.
     */
    public static boolean validStroke(final Stroke stroke) {
        // Example: a two-point stroke from (0,0) to (16,-16) passes. One from (0,0) to (16.5,0)
        // fails, and so does one with a NaN anywhere.
        if (stroke == null || stroke.size() < 2 || stroke.size() > MAX_POINTS) return false;
        for (int i = 0; i < stroke.size(); i++) {
            final float x = stroke.x(i);
            final float y = stroke.y(i);
            if (!Float.isFinite(x) || !Float.isFinite(y)
                    || Math.abs(x) > MAX_COORDINATE || Math.abs(y) > MAX_COORDINATE) {
                return false;
            }
        }
        return true;
    }

    private Filing() {}

    /** The strokes to draw: the article's seal COPIES times in a row when filing, once when
     * revoking, or empty if the article has no seal. */
    public static List<Stroke> pattern(final Article article, final boolean revoking) {
        final List<Stroke> seal = ArticleMarks.seal(article.path());
        if (seal.isEmpty()) return List.of();
        // When revoking, the seal list itself is returned, not a copy; it is unmodifiable.
        if (revoking) return seal;
        // Example: the ashbound seal has 2 strokes, so filing expects 6, drawn in the order seal,
        // seal, seal. The largest, openhanded with 4 strokes, gives 12, still under MAX_STROKES.
        final List<Stroke> triple = new ArrayList<>(seal.size() * COPIES);
        for (int i = 0; i < COPIES; i++) triple.addAll(seal);
        return List.copyOf(triple);
    }

    // --- the record, tested before and after drawing ----------------------------------------------

    public static void begin(final ServerPlayer player, final Article article, final boolean revoking) {
        // A player without the capability is turned away without a message.
        final Articles articles = player.getCapability(Articles.ARTICLES).orElse(null);
        if (articles == null) return;
        if (ArticleMarks.seal(article.path()).isEmpty()) {
            say(player, "message.inkwright.file.no_seal", ChatFormatting.GRAY);
            return;
        }
        if (revoking) {
            if (!articles.has(article)) {
                say(player, "message.inkwright.revoke.none", ChatFormatting.GRAY);
                return;
            }
            // Refused before the drawing screen opens if CarveCost.canAfford rejects the current
            // maximum health against the cost.
            if (!CarveCost.canAfford(player.m_21233_(), REVOCATION_COST)) {
                say(player, "message.inkwright.revoke.no_room", ChatFormatting.DARK_RED);
                return;
            }
        } else {
            if (articles.has(article)) {
                say(player, "message.inkwright.file.already", ChatFormatting.GRAY);
                return;
            }
            // A forsworn article can never be filed again. Only here does the player get the
            // forsworn message; finish folds this case into the already-filed one.
            if (articles.isForsworn(article)) {
                say(player, "message.inkwright.file.forsworn", ChatFormatting.DARK_RED);
                return;
            }
        }
        // Nothing is charged here; the rite only commits in finish.
        InkwrightNetwork.openFiling(player, article, revoking);
    }

    /**
     * Match the strokes and either carry out the rite or, on a failed match, leave everything
     * intact, including the deed.
     */
    public static void finish(final ServerPlayer player, final Article article,
                              final boolean revoking, final List<Stroke> drawn) {
        // The deed is looked up again at finish. Swapping or dropping it while drawing ends the
        // rite with nothing spent.
        final ItemStack deed = deedInHand(player, article);
        if (deed.m_41619_()) {
            say(player, "message.inkwright.file.no_deed", ChatFormatting.GRAY);
            return;
        }
        final Articles articles = player.getCapability(Articles.ARTICLES).orElse(null);
        if (articles == null) return;

        // Re-test what begin tested: the state may have changed while the player was drawing.
        if (revoking && !articles.has(article)) {
            say(player, "message.inkwright.revoke.none", ChatFormatting.GRAY);
            return;
        }
        if (revoking && !CarveCost.canAfford(player.m_21233_(), REVOCATION_COST)) {
            say(player, "message.inkwright.revoke.no_room", ChatFormatting.DARK_RED);
            return;
        }
        if (!revoking && (articles.has(article) || articles.isForsworn(article))) {
            say(player, "message.inkwright.file.already", ChatFormatting.GRAY);
            return;
        }

        // The expected pattern is rebuilt on the server. The drawn list must match it stroke for
        // stroke, in count and in order.
        final List<Stroke> pattern = pattern(article, revoking);
        // The strokes come from the client: check count and shape before any loop touches them.
        if (pattern.isEmpty() || drawn == null || drawn.size() != pattern.size()
                || drawn.size() > MAX_STROKES
                || drawn.stream().anyMatch(stroke -> !Filing.validStroke(stroke))) {
            // Any mismatch in shape abandons the rite with nothing lost and the deed kept. The
            // size tests run first, so the strokes are validated only once the count already
            // matches.
            say(player, "message.inkwright.file.abandoned", ChatFormatting.GRAY);
            return;
        }

        final List<StrokeMatcher.Score> scores = new ArrayList<>(pattern.size());
        for (int i = 0; i < pattern.size(); i++) {
            // Strokes are paired by position, so a correct stroke drawn out of order is scored
            // against the wrong target.
            scores.add(StrokeMatcher.match(pattern.get(i), drawn.get(i)));
        }
        final StrokeMatcher.Score result = StrokeMatcher.combine(pattern, scores);
        // NaN would pass the threshold comparison, so non-finite scores are rejected first.
        if (!Float.isFinite(result.accuracy()) || !Float.isFinite(result.coverage())
                || !Float.isFinite(result.precision()) || result.accuracy() < MIN_ACCURACY) {
            // A failed match costs nothing; the deed stays in hand for another try.
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12507_, SoundSource.PLAYERS, 0.6F, 0.9F);
            say(player, "message.inkwright.file.voided", ChatFormatting.DARK_RED);
            return;
        }

        // Committed: the deed is consumed.
        deed.m_41774_(1);
        // Reached only after every check has passed. From here on, nothing returns early.
        if (revoking) {
            articles.revoke(article, REVOCATION_COST);
            // Applied at once, so the lowered maximum and the health clamp take effect without
            // waiting for a login or respawn.
            Articles.applyRevocationDebt(player);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.4F, 0.9F);
            // REVOCATION_COST / 2F turns 4 health points into 2.0 hearts for the message.
            player.m_5661_(Component.m_237110_("message.inkwright.revoke.taken",
                    new Object[]{Component.m_237115_(article.translationKey()),
                    REVOCATION_COST / 2F}).m_130940_(ChatFormatting.DARK_RED), false);
        } else {
            articles.file(article);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12493_, SoundSource.PLAYERS, 0.8F, 0.8F);
            player.m_5661_(Component.m_237110_("message.inkwright.file.taken",
                    new Object[]{Component.m_237115_(article.translationKey()).m_130940_(ChatFormatting.GOLD)})
                    .m_130940_(ChatFormatting.GOLD), false);
        }
    }

    /** The deed for this article in hand, main hand first; a deed for a different article does
     * not count. */
    private static ItemStack deedInHand(final ServerPlayer player, final Article article) {
        final ItemStack main = player.m_21205_();
        // The main hand wins when both hands hold the right deed, and only that one is consumed.
        if (main.m_41720_() instanceof ArticleDeedItem deed && deed.article() == article) return main;
        final ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof ArticleDeedItem deed && deed.article() == article) return off;
        return ItemStack.f_41583_;
    }

    private static void say(final ServerPlayer player, final String key, final ChatFormatting style) {
        player.m_5661_(Component.m_237115_(key).m_130940_(style), true);
    }
}
