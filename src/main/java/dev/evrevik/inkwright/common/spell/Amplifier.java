/*
 * Binds each amplifier to the School that owns it and to one mark path. The translation key, the
 * stroke pattern and the registered Temper are all derived from that path. vocabularyFor collects,
 * for a player's school, the amplifiers whose stroke pattern is non-empty.
 */
package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.GlyphMarks;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.school.School;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public enum Amplifier {
    AMPLIFY(School.ASHFALL_COMPACT, "temper_amplify"),
    EXTEND(School.ASHFALL_COMPACT, "temper_extend"),
    SPLIT(School.VERDANT_HAND, "temper_split"),
    CHAIN(School.VERDANT_HAND, "temper_chain"),
    QUIET(School.QUIET_TABLE, "temper_quiet"),
    DELAY(School.NINEFOLD_READING, "temper_delay");

    private final School owner;
    private final String markPath;

    Amplifier(School owner, String markPath) {
        this.owner = owner;
        this.markPath = markPath;
    }

    public School owner() {
        return owner;
    }

    public String translationKey() {
        return "amplifier.inkwright." + markPath;
    }

    public List<Stroke> mark() {
        return GlyphMarks.mark(markPath);
    }

    public Temper temper() {
        // Yields null when the registry has no entry for the path or the entry is not a Temper.
        return ModGlyphs.byPath().get(markPath) instanceof Temper temper ? temper : null;
    }

    /**
     * Returns an empty map for a player without a school. Otherwise entries keep enum declaration
     * order, so an ASHFALL_COMPACT player gets AMPLIFY before EXTEND.
     */
    public static Map<Amplifier, List<Stroke>> vocabularyFor(Player player) {
        School school = School.of(player);
        Map<Amplifier, List<Stroke>> table = new LinkedHashMap<>();
        if (school == null) {
            return table;
        }
        for (Amplifier amplifier : values()) {
            if (amplifier.owner == school && !amplifier.mark().isEmpty()) {
                table.put(amplifier, amplifier.mark());
            }
        }
        return table;
    }
}
