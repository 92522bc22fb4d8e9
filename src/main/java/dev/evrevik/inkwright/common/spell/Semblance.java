package dev.evrevik.inkwright.common.spell;

import com.mojang.logging.LogUtils;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.SpellObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * <b>An audit of how much the spells LOOK ALIKE while they go off.</b>
 *
 * <p>Each figure is broken into what it shows while it is going off, on every seat it plays on:
 * the marks it sets, the rings it casts, what goes on the ground and the size of it, the bodies it
 * puts into the world, the motes it trails, and the effects, outlines and grades it leaves. Two
 * figures whose traits all match, each within {@link #BAND}, wear one look to a watcher, whatever
 * their names say. {@link #enforce()} fails when such a look is not just the house style, and
 * reports the weaker likenesses instead of failing on them.
 *
 * <p>The band is a factor rather than equality, because two sizes of the same thing that are close
 * enough read to the eye as the same thing.
 */
public final class Semblance {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * How close two readings of the same thing have to be to count as the same look: each end of
     * one range must lie within this factor of the other's far end.
     */
    public static final double BAND = 1.5;

    /**
     * The share of figures that show anything above which a trait counts as the house style. A
     * look made only of such traits is reported, not failed.
     */
    public static final double HOUSE_STYLE = 0.125;

    private Semblance() {
    }

    /** Two figures whose whole look matches and holds at least one trait beyond the house style. */
    public static final String WEARING = "the same look and nothing else";

    /** Two figures whose whole look matches but is made only of house-style traits. */
    public static final String DRESSED_ALIKE = "one look, and every part of it the house style";

    /** Two figures in the same cell that share some traits but not their whole look. */
    public static final String IN_COMMON = "the same cell and a mark in common";

    /** Two figures in the same cell that show nothing at all. */
    public static final String BOTH_PLAIN = "the same cell and nothing to watch in either";

    /** Where on a figure a trait is seen. */
    public enum Seat {
        /** On the caster. */
        CASTER,
        /** On whatever is struck. */
        TARGET,
        /** On the ground. */
        GROUND,
        /** On the line between the two. */
        LINE
    }

    /** What a trait is. */
    public enum Sort {
        /** A sound the figure sets. */
        MARK,
        /** A ring, particle and shape, size aside. */
        RING,
        /** A mark on the ground. */
        GROUND,
        /** A blot left on the ground, sized by its reach. */
        STAIN,
        /** An entity the figure puts into the world. */
        BODY,
        /** Particles shed off the figure. */
        MOTES,
        /** A named effect. */
        VFX,
        OUTLINE,
        GRADE
    }

    /**
     * <b>One thing a figure puts on display.</b> The size is two numbers: the smallest and the
     * largest the figure can reach. A figure that is the same at both ends is a point, which is what
     * the single-size factories are for. A sized trait and an unsized one are never alike.
     */
    public record Trait(Sort sort, String named, String detail,
                        double least, double most, Seat seat, boolean voiced) implements Comparable<Trait> {

        /** A mark at one size. */
        public static Trait mark(Sfx.Kind kind, Seat seat, double size) {
            return new Trait(Sort.MARK, kind.name(), "", size, size, seat, false);
        }

        /** A mark anywhere in a range. */
        public static Trait mark(Sfx.Kind kind, Seat seat, double least, double most) {
            return new Trait(Sort.MARK, kind.name(), "", least, most, seat, false);
        }

        /** A voiced mark at one size. */
        public static Trait spoken(Sfx.Kind kind, Seat seat, double size) {
            return new Trait(Sort.MARK, kind.name(), "", size, size, seat, true);
        }

        /** A voiced mark anywhere in a range. */
        public static Trait spoken(Sfx.Kind kind, Seat seat, double least, double most) {
            return new Trait(Sort.MARK, kind.name(), "", least, most, seat, true);
        }

        /** A ring at one radius. */
        public static Trait ring(Orbit.Look look, Seat seat, double radius) {
            return ring(look, seat, radius, radius);
        }

        public static Trait ring(Orbit.Look look, Seat seat, double least, double most) {
            // Every ring is named RING, and its look and shape go only into detail, so likeness
            // between rings turns on seat and radius alone.
            return new Trait(Sort.RING, Sort.RING.name(),
                    look.name() + "/" + look.shape().name(), least, most, seat, false);
        }

        public static Trait ground(Groundwork.Mark mark, double radius) {
            return ground(mark, radius, radius);
        }

        public static Trait ground(Groundwork.Mark mark, double least, double most) {
            // A blot on the ground is recorded as a stain.
            return mark == Groundwork.Mark.BLOT
                    ? new Trait(Sort.STAIN, "STAIN", "", least, most, Seat.GROUND, false)
                    : new Trait(Sort.GROUND, mark.name(), "", least, most, Seat.GROUND, false);
        }

        public static Trait stain(double reach) {
            return new Trait(Sort.STAIN, "STAIN", "", reach, reach, Seat.GROUND, false);
        }

        public static Trait body(EntityType<?> type, Seat seat) {
            return body(type, "", seat);
        }

        /** An entity, with an optional form appended to its registry id. */
        public static Trait body(EntityType<?> type, String form, Seat seat) {
            ResourceLocation id = EntityType.m_20613_(type);
            // Bodies are unsized, so they are alike only when their id, form and seat all match.
            return new Trait(Sort.BODY, form.isEmpty() ? id.toString() : id + "/" + form, "", 0, 0, seat, false);
        }

        public static Trait motes(String particle, Seat seat) {
            return new Trait(Sort.MOTES, particle, "", 0, 0, seat, false);
        }

        /** A named effect, split into a family and an element where the id has one. */
        public static Trait vfx(String effectId, Seat seat) {
            // For example, "burst_fire" becomes family "burst" with element "fire", while
            // "impact_fire" and an id with no underscore stay whole with no element.
            int cut = effectId.indexOf('_');
            // Ids starting with impact_, recoil_ or fig_ are kept whole; others split at the first underscore.
            boolean whole = cut < 0 || effectId.startsWith("impact_")
                    || effectId.startsWith("recoil_") || effectId.startsWith("fig_");
            String family = whole ? effectId : effectId.substring(0, cut);
            String element = whole || cut < 0 ? "" : effectId.substring(cut + 1);
            return new Trait(Sort.VFX, family, element, 0, 0, seat, false);
        }

        public static Trait outline(Outline.Style style, Seat seat) {
            return new Trait(Sort.OUTLINE, style.name(), "", 0, 0, seat, false);
        }

        public static Trait grade(Screen.Grade grade, Seat seat, double reach) {
            return new Trait(Sort.GRADE, grade.name(), "", reach, reach, seat, false);
        }

        /** A glare grade, named with its shape. */
        public static Trait glare(Screen.Glare shape, Seat seat, double reach) {
            return new Trait(Sort.GRADE, Screen.Grade.GLARE.name() + "/" + shape.name(),
                    "", reach, reach, seat, false);
        }

        /** The identity of a trait with its size, detail and voicing taken off. */
        String token() {
            // The token drops the voicing as well, so a voiced and an unvoiced mark of one kind
            // share a token while never being alike.
            return sort + "|" + named + "|" + seat;
        }

        /** Whether two traits are the same thing, sizes aside. */
        boolean sameThing(Trait other) {
            // Detail is left out, so two effects of one family with different elements, or two
            // rings of different looks at one seat, count as the same thing.
            return sort == other.sort && named.equals(other.named) && seat == other.seat
                    && voiced == other.voiced;
        }

        @Override
        public int compareTo(Trait other) {
            int cmp = sort.compareTo(other.sort);
            if (cmp != 0) return cmp;
            cmp = named.compareTo(other.named);
            if (cmp != 0) return cmp;
            cmp = detail.compareTo(other.detail);
            if (cmp != 0) return cmp;
            cmp = seat.compareTo(other.seat);
            if (cmp != 0) return cmp;
            // Ordering ignores the high end and the voicing, so traits that differ only in those
            // compare equal. The sort is stable, so they keep the order they arrived in.
            return Double.compare(least, other.least);
        }

        @Override
        public String toString() {
            // A range of 0 to 0 prints with no size.
            String size = least == 0 && most == 0 ? ""
                    : least == most ? " %.2f".formatted(least)
                    : " %.2f to %.2f".formatted(least, most);
            return named + (detail.isEmpty() ? "" : " (" + detail + ")") + size
                    + " on the " + seat.name().toLowerCase() + (voiced ? ", voiced" : "");
        }
    }

    /** One pair of figures to answer for. {@code fatal} means the pair fails {@link #enforce()}. */
    public record Clash(Spell a, Spell b, String kind, boolean fatal, List<Trait> shared) {
        @Override
        public String toString() {
            return "%s and %s: %s (%s)".formatted(a.id().m_135815_(), b.id().m_135815_(), kind, shared);
        }
    }

    /** Cache for {@link #declared()}. */
    private static volatile Map<String, List<Trait>> DECLARED;

    /** Logs every likeness and throws if any two figures wear one look. */
    public static void enforce() {
        List<Clash> wearing = new ArrayList<>();
        List<Clash> reported = new ArrayList<>();
        for (Clash clash : audit()) {
            (clash.fatal() ? wearing : reported).add(clash);
        }
        for (Clash clash : reported) {
            LOGGER.info("Inkwright: {}", clash);
        }
        // The looks are rebuilt here just to count the plain figures and the total.
        Map<Spell, List<Trait>> looks = looks();
        int plain = 0;
        for (List<Trait> look : looks.values()) {
            if (look.isEmpty()) {
                plain++;
            }
        }
        LOGGER.info("Inkwright: {} of {} figures add nothing of their own to watch.", plain, looks.size());
        if (!wearing.isEmpty()) {
            List<List<Spell>> families = families(wearing);
            for (List<Spell> family : families) {
                LOGGER.error("Inkwright: {} figures wear one look: {}", family.size(), named(family));
            }
            // The message lists every family and then every fatal clash, so one failure names all
            // the offending pairs.
            throw new IllegalStateException("Inkwright: " + families.size()
                    + " set(s) of figures add the same thing and nothing else, so a watcher cannot tell which one went off. Give each of them something of its own to draw. "
                    + describe(families) + " " + wearing);
        }
        LOGGER.info("Inkwright: {} figures, {} pairs part way alike, none wearing one look.",
                looks.size(), reported.size());
    }

    /** Groups the figures joined by the given clashes into connected sets, each sorted by id. */
    public static List<List<Spell>> families(List<Clash> clashes) {
        // The edges go both ways, so a family is found whichever member of a clash it is entered
        // from.
        Map<Spell, List<Spell>> edges = new LinkedHashMap<>();
        for (Clash clash : clashes) {
            edges.computeIfAbsent(clash.a(), key -> new ArrayList<>()).add(clash.b());
            edges.computeIfAbsent(clash.b(), key -> new ArrayList<>()).add(clash.a());
        }
        List<Spell> roots = new ArrayList<>(edges.keySet());
        // Roots are sorted by id so that the families and their order stay the same from run to
        // run.
        roots.sort(Comparator.comparing(spell -> spell.id().toString()));
        List<List<Spell>> families = new ArrayList<>();
        List<Spell> seen = new ArrayList<>();
        for (Spell root : roots) {
            if (seen.contains(root)) {
                continue;
            }
            List<Spell> family = new ArrayList<>();
            List<Spell> queue = new ArrayList<>();
            queue.add(root);
            seen.add(root);
            while (!queue.isEmpty()) {
                // Taking from the end makes this a depth-first walk. Order within a family does
                // not matter, since the family is sorted afterwards.
                Spell here = queue.remove(queue.size() - 1);
                family.add(here);
                for (Spell next : edges.getOrDefault(here, List.of())) {
                    if (!seen.contains(next)) {
                        seen.add(next);
                        queue.add(next);
                    }
                }
            }
            family.sort(Comparator.comparing(spell -> spell.id().toString()));
            families.add(family);
        }
        // Families are ordered by their first member, which is the least id because each family is
        // already sorted.
        families.sort(Comparator.comparing(family -> family.get(0).id().toString()));
        return families;
    }

    private static String named(List<Spell> family) {
        StringBuilder out = new StringBuilder();
        for (Spell spell : family) {
            out.append(out.length() == 0 ? "" : ", ").append(spell.id().m_135815_());
        }
        return out.toString();
    }

    private static String describe(List<List<Spell>> families) {
        StringBuilder out = new StringBuilder();
        for (List<Spell> family : families) {
            out.append(out.length() == 0 ? "" : "; ").append('[').append(named(family)).append(']');
        }
        return out.toString();
    }

    /** Compares every pair of figures and returns the pairs that look alike in some way. */
    public static List<Clash> audit() {
        Map<Spell, List<Trait>> looks = looks();
        List<String> ordinary = houseStyle(looks);
        List<Spell> spells = new ArrayList<>(looks.keySet());
        spells.sort(Comparator.comparing(spell -> spell.id().toString()));
        List<Clash> clashes = new ArrayList<>();
        for (int i = 0; i < spells.size(); i++) {
            for (int j = i + 1; j < spells.size(); j++) {
                Spell a = spells.get(i);
                Spell b = spells.get(j);
                List<Trait> left = looks.get(a);
                List<Trait> right = looks.get(b);
                // One cell means the same bearing and the same verb. Partial and plain likenesses
                // are only reported inside one cell, while whole-look matches are checked across
                // all cells.
                boolean oneCell = a.bearing() == b.bearing() && a.verb() == b.verb();
                if (!left.isEmpty() && !right.isEmpty()) {
                    if (sameLook(left, right)) {
                        // Checking only the left look is enough, because every left trait matched
                        // a right trait of the same token.
                        boolean own = false;
                        for (Trait trait : left) {
                            if (!ordinary.contains(trait.token())) {
                                own = true;
                                break;
                            }
                        }
                        clashes.add(new Clash(a, b, own ? WEARING : DRESSED_ALIKE, own, left));
                        // A pair that wears one look is not reported again as having traits in
                        // common.
                        continue;
                    }
                    if (oneCell) {
                        List<Trait> shared = shared(left, right);
                        if (!shared.isEmpty()) {
                            clashes.add(new Clash(a, b, IN_COMMON, false, shared));
                        }
                    }
                } else if (oneCell && left.isEmpty() && right.isEmpty()) {
                    clashes.add(new Clash(a, b, BOTH_PLAIN, false, List.of()));
                }
            }
        }
        return clashes;
    }

    /** How many figures show each trait token, counting each figure once per token. */
    public static Map<String, Integer> tokenCounts(Map<Spell, List<Trait>> looks) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (List<Trait> look : looks.values()) {
            if (look.isEmpty()) {
                continue;
            }
            // Tokens are collected once per figure, so two sizes of one trait on a figure still
            // count that figure once.
            List<String> here = new ArrayList<>();
            for (Trait trait : look) {
                if (!here.contains(trait.token())) {
                    here.add(trait.token());
                }
            }
            for (String token : here) {
                counts.merge(token, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** The tokens shown by more than {@link #HOUSE_STYLE} of the figures that show anything, sorted. */
    public static List<String> houseStyle(Map<Spell, List<Trait>> looks) {
        int dressed = 0;
        for (List<Trait> look : looks.values()) {
            if (!look.isEmpty()) {
                dressed++;
            }
        }
        // Only figures that show something count toward the share. For example, with 16 such
        // figures the limit is 2.0, so a token shown by 3 figures is house style and one shown by
        // 2 is not.
        double limit = HOUSE_STYLE * dressed;
        List<String> ordinary = new ArrayList<>();
        for (Map.Entry<String, Integer> row : tokenCounts(looks).entrySet()) {
            // The test is strictly greater, so a token shown by exactly the limit does not count
            // as house style.
            if (row.getValue() > limit) {
                ordinary.add(row.getKey());
            }
        }
        ordinary.sort(Comparator.naturalOrder());
        return ordinary;
    }

    public static List<Trait> lookOf(Spell spell) {
        // This builds the whole table for one lookup. A figure that is not in the book gets an
        // empty look.
        return looks().getOrDefault(spell, List.of());
    }

    /** Whether two non-empty looks of equal size match trait for trait. */
    public static boolean sameLook(List<Trait> left, List<Trait> right) {
        // The size check matters because covers ignores how often a trait matches, so {a, a'}
        // would otherwise match {a}. Empty looks never match.
        if (!left.isEmpty() && left.size() == right.size()) {
            return covers(left, right) && covers(right, left);
        }
        return false;
    }

    private static boolean covers(List<Trait> left, List<Trait> right) {
        for (Trait trait : left) {
            boolean matched = false;
            for (Trait other : right) {
                if (alike(trait, other)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    private static List<Trait> shared(List<Trait> left, List<Trait> right) {
        List<Trait> both = new ArrayList<>();
        for (Trait trait : left) {
            for (Trait other : right) {
                if (alike(trait, other)) {
                    both.add(trait);
                    break;
                }
            }
        }
        return both;
    }

    public static boolean alike(Trait left, Trait right) {
        return left.sameThing(right) && banded(left.least(), left.most(), right.least(), right.most());
    }

    /** Whether two size ranges overlap within {@link #BAND}; two unsized ranges also count. */
    public static boolean banded(double leftLeast, double leftMost, double rightLeast, double rightMost) {
        // Any end above zero makes a range sized, so 0 to 0 and negative-only ranges count as
        // unsized.
        boolean leftSized = leftLeast > 0.0 || leftMost > 0.0;
        boolean rightSized = rightLeast > 0.0 || rightMost > 0.0;
        if (leftSized && rightSized) {
            // Sized ranges match when each low end is within BAND of the other's high end. For
            // example, 2 to 3 against 4 to 5 matches because 2 ≤ 7.5 and 4 ≤ 4.5, but 2 against
            // 3.5 does not because 3.5 > 3.
            return leftLeast <= rightMost * BAND && rightLeast <= leftMost * BAND;
        }
        // Two unsized traits always match, and a sized trait never matches an unsized one.
        return leftSized == rightSized;
    }

    /** The declared looks by spell path, built once and kept unmodifiable. */
    public static Map<String, List<Trait>> declared() {
        // The map is fully built before it is published through the volatile field, so a reader
        // never sees a half-filled map. Concurrent first calls may each build their own.
        Map<String, List<Trait>> got = DECLARED;
        if (got == null) {
            Map<String, List<Trait>> built = new LinkedHashMap<>();
            declare(built);
            got = Collections.unmodifiableMap(built);
            DECLARED = got;
        }
        return got;
    }

    /**
     * Every figure's look: the declared traits merged with those its named effects add. Figures
     * with no declaration get an empty look.
     */
    public static Map<Spell, List<Trait>> looks() {
        // The table is rebuilt from declare on every call, not taken from the declared() cache, so
        // each call pays the full build.
        Map<String, List<Trait>> declared = new LinkedHashMap<>();
        declare(declared);
        Map<Spell, List<Trait>> table = new LinkedHashMap<>();
        List<String> unknown = new ArrayList<>();
        for (Map.Entry<String, List<Trait>> row : declared.entrySet()) {
            // Declared paths are resolved in the inkwright namespace. Misses are gathered so that
            // every stale name is reported in one exception.
            Spell spell = ModSpells.byId(new ResourceLocation("inkwright", row.getKey()));
            if (spell == null) {
                unknown.add(row.getKey());
                continue;
            }
            table.put(spell, fold(row.getValue()));
        }
        if (!unknown.isEmpty()) {
            throw new IllegalStateException("Semblance declares a look for " + unknown.size()
                    + " figure(s) that are not in the book: " + unknown
                    + ". A figure was renamed or removed and this table was not moved with it.");
        }
        for (Spell spell : ModSpells.all().values()) {
            // This fills only the figures with no declaration and leaves the declared looks as
            // they are.
            table.putIfAbsent(spell, List.of());
        }
        for (Map.Entry<Spell, List<Trait>> row : table.entrySet()) {
            List<Trait> named = FigureVfx.traits(row.getKey());
            if (!named.isEmpty()) {
                List<Trait> merged = new ArrayList<>(row.getValue());
                merged.addAll(named);
                // Changing a value through its entry is not a structural change, so it is allowed
                // while iterating. Folding again drops effect traits that are alike to declared
                // ones.
                row.setValue(fold(merged));
            }
        }
        return table;
    }

    /** Drops traits alike to one already kept, then sorts. */
    private static List<Trait> fold(List<Trait> raw) {
        // The first of any alike traits is kept. Declared traits come before those from named
        // effects, so the declared ones win.
        List<Trait> kept = new ArrayList<>();
        for (Trait trait : raw) {
            boolean already = false;
            for (Trait held : kept) {
                if (alike(held, trait)) {
                    already = true;
                    break;
                }
            }
            if (!already) {
                kept.add(trait);
            }
        }
        kept.sort(Comparator.naturalOrder());
        // The result is unmodifiable.
        return List.copyOf(kept);
    }

    private static void add(Map<String, List<Trait>> table, String path, Trait... traits) {
        // A repeated path throws rather than silently replacing the first declaration. List.of
        // also rejects null traits.
        if (table.put(path, List.of(traits)) != null) {
            throw new IllegalStateException("Semblance declares " + path + " twice.");
        }
    }

    private static EntityType<?> circle() {
        return ModEntities.MAGIC_CIRCLE.get();
    }

    private static EntityType<?> shot() {
        return ModEntities.WEFT_SHOT.get();
    }

    private static EntityType<?> object() {
        return SpellObjects.get();
    }

}
