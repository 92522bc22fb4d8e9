package dev.evrevik.inkwright.common.work;

import dev.evrevik.inkwright.common.glyph.Bearing;
import dev.evrevik.inkwright.common.glyph.Glyph;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Diagram;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * The laws a standing Work can bear. Each is told by a verb and needs at least a given pattern grade.
 */
public enum Law {

    /**
     * forVerb compares grades by ordinal, so the Grade constants must stay declared weakest first.
     * QUIET_VAULT and LOOM share verb_bind: the one-argument forVerb gives the first in declaration
     * order, while the graded forVerb picks between them by the pattern's grade.
     */
    ASHFALL_ENGINE("ashfall_engine", "verb_kindle", WorkPattern.Grade.LESSER),
    FALLING_GROUND("falling_ground", "verb_unmake", WorkPattern.Grade.LESSER),
    WAKING_FIELD("waking_field", "verb_move", WorkPattern.Grade.LESSER),
    VERDANT_TABLE("verdant_table", "verb_mend", WorkPattern.Grade.LESSER),
    /** Crests may be laid at the anchor for a named heir to collect. */
    QUIET_VAULT("quiet_vault", "verb_bind", WorkPattern.Grade.LESSER),
    /** Spells cast inside the frame earn more practice. */
    NINEFOLD_FRAME("ninefold_frame", "verb_reveal", WorkPattern.Grade.LESSER),
    /** Keeps the region's weft density topped up. */
    LOOM("loom", "verb_bind", WorkPattern.Grade.GREATER),
    UNWRITTEN_FRAME("unwritten_frame", "verb_sever", WorkPattern.Grade.GREATER);

    private final String id;
    private final String verbId;
    private final WorkPattern.Grade grade;

    Law(String id, String verbId, WorkPattern.Grade grade) {
        this.id = id;
        this.verbId = verbId;
        this.grade = grade;
    }

    public String id() { return id; }

    /** The colour of the verb that tells this law, or -1 if no registered verb has its id. */
    public int colour() {
        // Only the key's path is compared with verbId, not its namespace. The fallback 0xFFFFFFFF
        // is -1 as an int.
        for (Glyph glyph : ModGlyphs.REGISTRY.get()) {
            if (glyph instanceof Verb verb) {
                ResourceLocation key = ModGlyphs.REGISTRY.get().getKey(verb);
                if (key != null && verbId.equals(key.m_135815_())) return verb.colour();
            }
        }
        return 0xFFFFFFFF;
    }

    /** The id of the verb that tells this law. */
    public String verbId() { return verbId; }

    public WorkPattern.Grade grade() { return grade; }

    /** The law's name lang key. */
    public String translationKey() { return "work.inkwright." + id; }

    /** The lang key of the law's rule. */
    public String ruleKey() { return "work.inkwright." + id + ".rule"; }

    /** The law's sign, as a spell diagram: the zone bearing with the law's sign verb. */
    public Diagram sign() {
        Bearing zone = (Bearing) ModGlyphs.BEARING_ZONE.get();
        Verb v;
        // The sign verb is separate from the telling verb. ASHFALL_ENGINE is told by verb_kindle
        // but signed with the ward verb.
        switch (this) {
            case ASHFALL_ENGINE, UNWRITTEN_FRAME -> {
                v = (Verb) ModGlyphs.VERB_WARD.get();
            }
            case FALLING_GROUND -> {
                v = (Verb) ModGlyphs.VERB_MOVE.get();
            }
            case WAKING_FIELD, LOOM -> {
                v = (Verb) ModGlyphs.VERB_MEND.get();
            }
            case VERDANT_TABLE -> {
                v = (Verb) ModGlyphs.VERB_KINDLE.get();
            }
            case QUIET_VAULT -> {
                v = (Verb) ModGlyphs.VERB_BIND.get();
            }
            case NINEFOLD_FRAME -> {
                v = (Verb) ModGlyphs.VERB_REVEAL.get();
            }
            // Every constant has a case above. This only fires for a constant added without one.
            default -> {
                throw new IncompatibleClassChangeError();
            }
        }
        Verb sign = v;
        return new Diagram(zone, sign, List.of());
    }

    public static Law byId(String id) {
        for (Law law : values()) {
            if (law.id.equals(id)) return law;
        }
        // Null for an unknown id.
        return null;
    }

    /** The law a verb tells, or null if the verb tells none. */
    public static Law forVerb(Verb verb) {
        if (verb == null) return null;
        var key = ModGlyphs.REGISTRY.get().getKey(verb);
        if (key == null) return null;
        // The first constant in declaration order whose verb id matches the key's path is
        // returned.
        for (Law law : values()) {
            if (law.verbId.equals(key.m_135815_())) return law;
        }
        return null;
    }

    /**
     * The law a verb tells, at the seals' {@code built} grade — but only if that grade can bear it. A Greater law
     * ({@link #LOOM}, {@link #UNWRITTEN_FRAME}) is out of reach of a Lesser pattern. Lesser laws are open to either
     * grade. {@code verb} and {@code built} may be null.
     */
    public static Law forVerb(Verb verb, WorkPattern.Grade built) {
        if (verb == null || built == null) return null;
        var key = ModGlyphs.REGISTRY.get().getKey(verb);
        if (key == null) return null;
        // Of the laws the verb tells, the one of the highest grade the build can bear wins, so a
        // verb shared by two grades picks by the pattern: verb_bind on a Lesser pattern is
        // QUIET_VAULT and on a Greater one LOOM. A Greater law alone (UNWRITTEN_FRAME) gives null
        // on a Lesser build. Among laws of one grade the first declared still wins.
        Law best = null;
        for (Law law : values()) {
            if (!law.verbId.equals(key.m_135815_()) || law.grade.ordinal() > built.ordinal()) continue;
            if (best == null || law.grade.ordinal() > best.grade.ordinal()) best = law;
        }
        return best;
    }
}
