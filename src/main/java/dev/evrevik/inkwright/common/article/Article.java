package dev.evrevik.inkwright.common.article;

import dev.evrevik.inkwright.common.crest.CrestCapability;
import dev.evrevik.inkwright.common.crest.Crests;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModGlyphs;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A standing provision of the covenant: a condition castings carry while the article stands.
 * Castings within its terms are discounted; a casting outside them breaks it.
 */
public enum Article {

    /** Holds for every verb except Kindle and Sever. */
    ASHBOUND(0.60F, "ashbound"),
    /** Holds only during the night part of the day cycle. */
    NIGHTWRIGHT(0.50F, "nightwright"),
    /** Always holds, but is broken by an overdraw. */
    UNSPENT(0.70F, "unspent"),
    /** Holds only while the caster carries no crests. */
    OPENHANDED(0.75F, "openhanded");

    private final float discount;
    private final String path;

    Article(final float discount, final String path) {
        this.discount = discount;
        this.path = path;
    }

    /** What this article leaves a working standing at; lower is cheaper. */
    public float discount() { return this.discount; }

    public String translationKey() { return "article.inkwright." + this.path; }

    public String path() { return this.path; }

    /** Does this casting stay inside this article's terms? */
    public boolean permits(final Level level, final Player caster, final Verb verb) {
        return switch (this) {
            case ASHBOUND -> verb != ModGlyphs.VERB_KINDLE.get() && verb != ModGlyphs.VERB_SEVER.get();
            case OPENHANDED -> caster.getCapability(CrestCapability.CRESTS)
                    .map(Crests::isEmpty).orElse(true);
            case NIGHTWRIGHT -> {
                // Both bounds are inclusive. Example: 37_000 % 24_000 is 13_000, the first value
                // counted as night.
                final long time = level.m_46468_() % 24_000L;
                yield time >= 13_000L && time <= 23_000L;
            }
            // UNSPENT never fails here. It can only be broken through brokenBy.
            case UNSPENT -> true;
        };
    }

    /** Is this article broken by this casting? Only UNSPENT is, and only by an overdraw. */
    public boolean brokenBy(final boolean overdrew) {
        return this == UNSPENT && overdrew;
    }
}
