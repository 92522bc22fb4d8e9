/*
 * Builds a table of what each spell shows while it goes off, then checks every pair of spells for
 * looks a watcher could not tell apart. declare fills a table keyed by path with raw Trait lists
 * through add. looks resolves each path to a Spell through ModSpells, gives every other registered
 * spell an empty look, merges in the traits FigureVfx reports, and folds each list so that no two
 * of its traits are alike. audit compares every pair using alike and banded, and uses houseStyle
 * to decide whether a full match counts against the pair. enforce logs the milder findings, groups
 * the fatal pairs with families and throws. Every call rebuilds its tables except the DECLARED
 * cache, which only declared reads.
 */
package dev.evrevik.inkwright.common.spell;

import com.mojang.logging.LogUtils;
import dev.evrevik.inkwright.common.registry.MarkEntities;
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

    /**
     * Only enforce writes to this logger, at info for findings and at error for each family of
     * matching figures.
     */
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

    /**
     * Never instantiated; every member is static.
     */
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
        /**
         * An outline drawn round something. The factory names it by its Outline.Style and leaves
         * it unsized, so any two outlines of one style on one seat are alike.
         */
        OUTLINE,
        /**
         * A screen grade. Both grade and glare file under this sort, and glare prefixes its name
         * with the GLARE grade, so a plain grade never shares a name with a glare. Grades carry
         * their reach as a point size, and a reach of 0.0 leaves them unsized.
         */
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
            // Point form: least and most both hold size, and the name is the Sfx.Kind constant's
            // name. Two marks can be alike only when kind, seat and voicing all agree.
            return new Trait(Sort.MARK, kind.name(), "", size, size, seat, false);
        }

        /** A mark anywhere in a range. */
        public static Trait mark(Sfx.Kind kind, Seat seat, double least, double most) {
            // Range form: least and most are stored in the order given, and banded reads them as
            // the low end and the high end.
            return new Trait(Sort.MARK, kind.name(), "", least, most, seat, false);
        }

        /** A voiced mark at one size. */
        public static Trait spoken(Sfx.Kind kind, Seat seat, double size) {
            // Same name and sizes as mark, but voiced is true. sameThing therefore keeps a spoken
            // mark apart from a plain mark of the same kind and seat, while token still counts the
            // two together.
            return new Trait(Sort.MARK, kind.name(), "", size, size, seat, true);
        }

        /** A voiced mark anywhere in a range. */
        public static Trait spoken(Sfx.Kind kind, Seat seat, double least, double most) {
            // Voiced range form. Voicing separates it from plain marks for likeness, but not for
            // house-style counting.
            return new Trait(Sort.MARK, kind.name(), "", least, most, seat, true);
        }

        /** A ring at one radius. */
        public static Trait ring(Orbit.Look look, Seat seat, double radius) {
            // Stores the radius at both ends, so a point ring is the range radius to radius.
            return ring(look, seat, radius, radius);
        }

        /**
         * Every ring is named RING, and its look and shape go into detail, which neither sameThing
         * nor token reads. For likeness, rings therefore differ only by seat, voicing and size.
         */
        public static Trait ring(Orbit.Look look, Seat seat, double least, double most) {
            // Example: ring(SWELL, GROUND, 4.0) and ring(WEAVE, GROUND, 4.8) are alike, since 4.0
            // <= 7.2 and 4.8 <= 6.0. The different looks show only in toString and in the sort
            // order.
            return new Trait(Sort.RING, Sort.RING.name(),
                    look.name() + "/" + look.shape().name(), least, most, seat, false);
        }

        /**
         * Point form of ground, with the radius at both ends.
         */
        public static Trait ground(Groundwork.Mark mark, double radius) {
            return ground(mark, radius, radius);
        }

        /**
         * Any mark other than BLOT becomes a GROUND trait named by the mark. BLOT becomes exactly
         * the trait that stain builds, so ground(BLOT, r) and stain(r) are equal traits, and fold
         * keeps only one of them.
         */
        public static Trait ground(Groundwork.Mark mark, double least, double most) {
            // A blot on the ground is recorded as a stain.
            return mark == Groundwork.Mark.BLOT
                    ? new Trait(Sort.STAIN, "STAIN", "", least, most, Seat.GROUND, false)
                    : new Trait(Sort.GROUND, mark.name(), "", least, most, Seat.GROUND, false);
        }

        /**
         * A stain always sits on the ground seat, unvoiced, with reach at both ends. A reach of
         * 0.0 would leave it unsized, and then it could match only other unsized stains.
         */
        public static Trait stain(double reach) {
            return new Trait(Sort.STAIN, "STAIN", "", reach, reach, Seat.GROUND, false);
        }

        /**
         * No form, so the name is the entity's id alone.
         */
        public static Trait body(EntityType<?> type, Seat seat) {
            return body(type, "", seat);
        }

        /** An entity, with an optional form appended to its registry id. */
        public static Trait body(EntityType<?> type, String form, Seat seat) {
            // The name comes from the ResourceLocation that EntityType.m_20613_ returns for the
            // type. Two bodies match only when the id text, form and seat all agree.
            ResourceLocation id = EntityType.m_20613_(type);
            // Bodies carry 0 to 0, so banded treats any two of them as unsized and size never
            // splits them. With a form the name becomes id/form, which keeps objects of one entity
            // type apart by form.
            return new Trait(Sort.BODY, form.isEmpty() ? id.toString() : id + "/" + form, "", 0, 0, seat, false);
        }

        public static Trait motes(String particle, Seat seat) {
            // Motes are named by the particle string and carry no size, so any two motes of one
            // particle on one seat are alike.
            return new Trait(Sort.MOTES, particle, "", 0, 0, seat, false);
        }

        /** A named effect, split into a family and an element where the id has one. */
        public static Trait vfx(String effectId, Seat seat) {
            // cut is the index of the first underscore, or -1 when there is none. An id with no
            // underscore is always kept whole.
            int cut = effectId.indexOf('_');
            // Ids starting with impact_, recoil_ or fig_ are kept whole; others split at the first underscore.
            boolean whole = cut < 0 || effectId.startsWith("impact_")
                    || effectId.startsWith("recoil_") || effectId.startsWith("fig_");
            // Worked example: long_cry_rings splits into family long and element cry_rings, and
            // reading_light_glow splits into reading and light_glow. impact_crack and
            // fig_folded_room_door stay whole.
            String family = whole ? effectId : effectId.substring(0, cut);
            // The element is empty whenever the id is kept whole.
            String element = whole || cut < 0 ? "" : effectId.substring(cut + 1);
            // Only the family becomes the name; the element goes into detail, which likeness
            // ignores. Two effects such as reading_light_glow and reading_other on one seat would
            // count as alike.
            return new Trait(Sort.VFX, family, element, 0, 0, seat, false);
        }

        public static Trait outline(Outline.Style style, Seat seat) {
            // Unsized and unvoiced, so the style name and the seat alone tell outlines apart.
            return new Trait(Sort.OUTLINE, style.name(), "", 0, 0, seat, false);
        }

        public static Trait grade(Screen.Grade grade, Seat seat, double reach) {
            // The grade is a point at its reach. CLEARING at 40.0 and CLEARING at 41.4 are alike
            // (40.0 <= 62.1 and 41.4 <= 60.0). A reach of 0.0 makes the grade unsized, so it never
            // matches a grade that has a reach.
            return new Trait(Sort.GRADE, grade.name(), "", reach, reach, seat, false);
        }

        /** A glare grade, named with its shape. */
        public static Trait glare(Screen.Glare shape, Seat seat, double reach) {
            // The name is GLARE/ followed by the shape, for example GLARE/WALL. Reach works as it
            // does for grade.
            return new Trait(Sort.GRADE, Screen.Grade.GLARE.name() + "/" + shape.name(),
                    "", reach, reach, seat, false);
        }

        /** The identity of a trait with its size, detail and voicing taken off. */
        String token() {
            // Sort, name and seat only. Detail and voicing are left out, so a voiced mark and an
            // unvoiced mark of one kind and seat share a token in tokenCounts and houseStyle, even
            // though sameThing keeps them apart.
            return sort + "|" + named + "|" + seat;
        }

        /** Whether two traits are the same thing, sizes aside. */
        boolean sameThing(Trait other) {
            // Checks voicing but not detail. alike then adds the size test from banded.
            return sort == other.sort && named.equals(other.named) && seat == other.seat
                    && voiced == other.voiced;
        }

        @Override
        public int compareTo(Trait other) {
            // Compares the sort constants' order first, then name, detail, the seat constants'
            // order and least. Neither most nor voiced takes part, so two traits that differ only
            // there compare equal and keep their incoming order under the stable List.sort.
            int cmp = sort.compareTo(other.sort);
            if (cmp != 0) return cmp;
            cmp = named.compareTo(other.named);
            if (cmp != 0) return cmp;
            cmp = detail.compareTo(other.detail);
            if (cmp != 0) return cmp;
            cmp = seat.compareTo(other.seat);
            if (cmp != 0) return cmp;
            // Ties on everything else fall to least. fold relies on this ordering to fix the order
            // of each look, and with it the order of Clash.shared.
            return Double.compare(least, other.least);
        }

        @Override
        public String toString() {
            // Size text is empty for an unsized trait, one number for a point and a range
            // otherwise. For example, least 1.0 and most 8.0 print as 1.00 to 8.00.
            String size = least == 0 && most == 0 ? ""
                    : least == most ? " %.2f".formatted(least)
                    : " %.2f to %.2f".formatted(least, most);
            // Example: mark(BURST, TARGET, 0.5) prints BURST 0.50 on the target. A ring puts its
            // look/shape in brackets after RING, and a voiced trait ends with ", voiced".
            return named + (detail.isEmpty() ? "" : " (" + detail + ")") + size
                    + " on the " + seat.name().toLowerCase() + (voiced ? ", voiced" : "");
        }
    }

    /** One pair of figures to answer for. {@code fatal} means the pair fails {@link #enforce()}. */
    public record Clash(Spell a, Spell b, String kind, boolean fatal, List<Trait> shared) {
        @Override
        public String toString() {
            // Names each spell by the value of id().m_135815_(), then gives the kind phrase and
            // the traits through Trait.toString. Log lines and the exception text therefore read
            // as plain lists.
            return "%s and %s: %s (%s)".formatted(a.id().m_135815_(), b.id().m_135815_(), kind, shared);
        }
    }

    /** Cache for {@link #declared()}. */
    private static volatile Map<String, List<Trait>> DECLARED;

    /** Logs every likeness and throws if any two figures wear one look. */
    public static void enforce() {
        // One pass splits the audit. Only WEARING clashes are built with fatal set, so wearing
        // holds just those, and every other kind goes to reported.
        List<Clash> wearing = new ArrayList<>();
        List<Clash> reported = new ArrayList<>();
        for (Clash clash : audit()) {
            (clash.fatal() ? wearing : reported).add(clash);
        }
        // DRESSED_ALIKE, IN_COMMON and BOTH_PLAIN findings are logged at info and never stop the
        // check.
        for (Clash clash : reported) {
            LOGGER.info("Inkwright: {}", clash);
        }
        // looks() builds its table anew on every call, so this is a second build alongside the one
        // inside audit.
        Map<Spell, List<Trait>> looks = looks();
        // plain counts the figures whose look is still empty after the FigureVfx traits have been
        // merged in.
        int plain = 0;
        for (List<Trait> look : looks.values()) {
            if (look.isEmpty()) {
                plain++;
            }
        }
        LOGGER.info("Inkwright: {} of {} figures add nothing of their own to watch.", plain, looks.size());
        // Any fatal pair ends the check with an exception, after one error line for each family.
        if (!wearing.isEmpty()) {
            // families merges fatal pairs that share a spell. Three figures that match pairwise
            // therefore log as one line rather than as separate pairs.
            List<List<Spell>> families = families(wearing);
            for (List<Spell> family : families) {
                LOGGER.error("Inkwright: {} figures wear one look: {}", family.size(), named(family));
            }
            // The message gives the number of families, each family in brackets joined by
            // semicolons, and then the raw fatal clashes with their traits.
            throw new IllegalStateException("Inkwright: " + families.size()
                    + " set(s) of figures add the same thing and nothing else, so a watcher cannot tell which one went off. Give each of them something of its own to draw. "
                    + describe(families) + " " + wearing);
        }
        // Reached only when there is no fatal pair. Logs the number of figures and the number of
        // reported pairs.
        LOGGER.info("Inkwright: {} figures, {} pairs part way alike, none wearing one look.",
                looks.size(), reported.size());
    }

    /** Groups the figures joined by the given clashes into connected sets, each sorted by id. */
    public static List<List<Spell>> families(List<Clash> clashes) {
        // Each clash adds both directions, so the graph is undirected. A pair listed twice only
        // adds a repeated neighbour, which the seen check skips.
        Map<Spell, List<Spell>> edges = new LinkedHashMap<>();
        for (Clash clash : clashes) {
            edges.computeIfAbsent(clash.a(), key -> new ArrayList<>()).add(clash.b());
            edges.computeIfAbsent(clash.b(), key -> new ArrayList<>()).add(clash.a());
        }
        // Roots are walked in id order, so each family is found from its lowest id and the result
        // does not depend on the order of the clashes.
        List<Spell> roots = new ArrayList<>(edges.keySet());
        roots.sort(Comparator.comparing(spell -> spell.id().toString()));
        List<List<Spell>> families = new ArrayList<>();
        // seen is a List, so each contains call scans it from the start.
        List<Spell> seen = new ArrayList<>();
        for (Spell root : roots) {
            if (seen.contains(root)) {
                continue;
            }
            List<Spell> family = new ArrayList<>();
            // queue is used as a stack, taking from the end, so the walk goes depth first.
            // Collection order does not matter because each family is sorted afterwards.
            List<Spell> queue = new ArrayList<>();
            queue.add(root);
            // Marking a spell when it is pushed, not when it is popped, keeps it from being queued
            // twice.
            seen.add(root);
            while (!queue.isEmpty()) {
                Spell here = queue.remove(queue.size() - 1);
                family.add(here);
                for (Spell next : edges.getOrDefault(here, List.of())) {
                    if (!seen.contains(next)) {
                        seen.add(next);
                        queue.add(next);
                    }
                }
            }
            // Example: clashes waking–fallow_hand and fallow_hand–reckoning_of_ground give one
            // family, [fallow_hand, reckoning_of_ground, waking]. This holds even though waking
            // and reckoning_of_ground are not alike on their own: 10.0 against 6.4 fails 10.0 <=
            // 9.6.
            family.sort(Comparator.comparing(spell -> spell.id().toString()));
            families.add(family);
        }
        // Families are ordered by their first, lowest id. Because roots are visited in id order,
        // this matches the order in which the families were found.
        families.sort(Comparator.comparing(family -> family.get(0).id().toString()));
        return families;
    }

    /**
     * Joins the paths from id().m_135815_() with commas in list order. An empty builder marks the
     * first entry, so no leading separator is written.
     */
    private static String named(List<Spell> family) {
        StringBuilder out = new StringBuilder();
        for (Spell spell : family) {
            out.append(out.length() == 0 ? "" : ", ").append(spell.id().m_135815_());
        }
        return out.toString();
    }

    /**
     * Wraps each family in brackets and joins them with semicolons, for example [a, b]; [c, d, e].
     */
    private static String describe(List<List<Spell>> families) {
        StringBuilder out = new StringBuilder();
        for (List<Spell> family : families) {
            out.append(out.length() == 0 ? "" : "; ").append('[').append(named(family)).append(']');
        }
        return out.toString();
    }

    /** Compares every pair of figures and returns the pairs that look alike in some way. */
    public static List<Clash> audit() {
        // One build of every look. ordinary is taken from the same table, so house style reflects
        // the merged traits.
        Map<Spell, List<Trait>> looks = looks();
        List<String> ordinary = houseStyle(looks);
        List<Spell> spells = new ArrayList<>(looks.keySet());
        // Sorting by the id string fixes which spell is a and which is b in each Clash, and fixes
        // the order of the result.
        spells.sort(Comparator.comparing(spell -> spell.id().toString()));
        List<Clash> clashes = new ArrayList<>();
        for (int i = 0; i < spells.size(); i++) {
            // j starts after i, so each unordered pair is compared once and no spell is compared
            // with itself.
            for (int j = i + 1; j < spells.size(); j++) {
                Spell a = spells.get(i);
                Spell b = spells.get(j);
                List<Trait> left = looks.get(a);
                List<Trait> right = looks.get(b);
                // One cell means bearing and verb are both equal under ==. It gates IN_COMMON and
                // BOTH_PLAIN, but not the full-look test, which runs across cells.
                boolean oneCell = a.bearing() == b.bearing() && a.verb() == b.verb();
                // A pair with exactly one empty look yields nothing, since it can neither match
                // nor share a trait.
                if (!left.isEmpty() && !right.isEmpty()) {
                    if (sameLook(left, right)) {
                        // own asks whether the shared look holds any token outside the house
                        // style. Checking left is enough: a full match pairs each trait with an
                        // alike one on the other side, and alike traits share sort, name and seat,
                        // and hence the token.
                        boolean own = false;
                        for (Trait trait : left) {
                            if (!ordinary.contains(trait.token())) {
                                own = true;
                                break;
                            }
                        }
                        // Only WEARING is fatal. The whole of a's look is attached as the shared
                        // list.
                        clashes.add(new Clash(a, b, own ? WEARING : DRESSED_ALIKE, own, left));
                        // continue skips the IN_COMMON test, so each pair is reported at most
                        // once.
                        continue;
                    }
                    if (oneCell) {
                        // Lists the traits of a that have an alike partner in b. For example, a
                        // SHOCKWAVE on the ground at 1.0 against b's at 1.4 counts, since 1.0 <=
                        // 2.1 and 1.4 <= 1.5.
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
        // LinkedHashMap keeps the tokens in first-seen order, which follows the iteration order of
        // looks.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (List<Trait> look : looks.values()) {
            if (look.isEmpty()) {
                continue;
            }
            // here removes repeats within one figure. quiet_room, with shockwaves on the ground at
            // 6.0 and 40.0, adds one to that token, not two.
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
        // dressed counts only figures with at least one trait, so plain figures do not dilute the
        // share.
        int dressed = 0;
        for (List<Trait> look : looks.values()) {
            if (!look.isEmpty()) {
                dressed++;
            }
        }
        // Example: 80 dressed figures give a limit of 10.0. A token shown by 11 figures is house
        // style, but one shown by exactly 10 is not, because the test is strictly greater.
        double limit = HOUSE_STYLE * dressed;
        List<String> ordinary = new ArrayList<>();
        for (Map.Entry<String, Integer> row : tokenCounts(looks).entrySet()) {
            if (row.getValue() > limit) {
                ordinary.add(row.getKey());
            }
        }
        // Sorted so the list reads the same from run to run. audit only tests membership.
        ordinary.sort(Comparator.naturalOrder());
        return ordinary;
    }

    public static List<Trait> lookOf(Spell spell) {
        // Builds every look through looks() to answer one query. A spell missing from the table
        // gets an empty list.
        return looks().getOrDefault(spell, List.of());
    }

    /** Whether two non-empty looks of equal size match trait for trait. */
    public static boolean sameLook(List<Trait> left, List<Trait> right) {
        // An empty left never matches, even against an empty right, and looks of unequal length
        // never match. The length check matters because alike is not transitive: two traits of one
        // look that are not alike to each other can both fall in band with a single trait of the
        // other look.
        if (!left.isEmpty() && left.size() == right.size()) {
            // Both directions are needed. With {a1, a2} against {b1, b2}, a1 and a2 might both
            // match b1 while b2 matches neither, which passes one direction and fails the other.
            return covers(left, right) && covers(right, left);
        }
        return false;
    }

    /**
     * True when every trait of left has at least one alike trait in right. An empty left is
     * covered trivially.
     */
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

    /**
     * Keeps left's trait, not right's, so the sizes in the result belong to the first spell. Each
     * left trait appears at most once.
     */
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
        // Two traits are alike when they are the same thing under sameThing and their sizes are in
        // band under banded.
        return left.sameThing(right) && banded(left.least(), left.most(), right.least(), right.most());
    }

    /** Whether two size ranges overlap within {@link #BAND}; two unsized ranges also count. */
    public static boolean banded(double leftLeast, double leftMost, double rightLeast, double rightMost) {
        // A trait counts as sized when either end is above zero. second_skin's haze at 0.0 to 3.0
        // is therefore sized.
        boolean leftSized = leftLeast > 0.0 || leftMost > 0.0;
        boolean rightSized = rightLeast > 0.0 || rightMost > 0.0;
        if (leftSized && rightSized) {
            // Each low end must lie within BAND times the other side's high end. For example, 1.0
            // and 1.6 fail (1.6 > 1.5), and ARC 1.0 to 8.0 against ARC 40.0 fails (40.0 > 12.0).
            // Any two ranges that start at 1.0 and top out at 1.0 or above always pass.
            return leftLeast <= rightMost * BAND && rightLeast <= leftMost * BAND;
        }
        // Reached when at most one side is sized. Two unsized traits match, but a sized trait and
        // an unsized one never do.
        return leftSized == rightSized;
    }

    /** The declared looks by spell path, built once and kept unmodifiable. */
    public static Map<String, List<Trait>> declared() {
        // The volatile field is read once. If two threads arrive before it is set, each builds its
        // own table and the later write stays, both built from the same declare.
        Map<String, List<Trait>> got = DECLARED;
        if (got == null) {
            Map<String, List<Trait>> built = new LinkedHashMap<>();
            // add throws on a repeated path, so a doubled declaration fails here just as it does
            // in looks.
            declare(built);
            // The map is wrapped unmodifiable. The lists inside are already immutable because add
            // builds them with List.of.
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
        // declare runs on every call rather than reading DECLARED, so the whole table is rebuilt
        // each time.
        Map<String, List<Trait>> declared = new LinkedHashMap<>();
        declare(declared);
        Map<Spell, List<Trait>> table = new LinkedHashMap<>();
        List<String> unknown = new ArrayList<>();
        for (Map.Entry<String, List<Trait>> row : declared.entrySet()) {
            // Paths are looked up under the inkwright namespace, and a null from byId counts as
            // unknown.
            Spell spell = ModSpells.byId(new ResourceLocation("inkwright", row.getKey()));
            if (spell == null) {
                unknown.add(row.getKey());
                continue;
            }
            // fold drops traits alike to an earlier one and sorts the rest before the spell enters
            // the table.
            table.put(spell, fold(row.getValue()));
        }
        // Unknown paths are gathered over the whole table first, so one failure names all of them.
        if (!unknown.isEmpty()) {
            throw new IllegalStateException("Semblance declares a look for " + unknown.size()
                    + " figure(s) that are not in the book: " + unknown
                    + ". A figure was renamed or removed and this table was not moved with it.");
        }
        // Every registered spell enters the table. putIfAbsent leaves declared looks as they are
        // and appends the undeclared spells after them in map order.
        for (Spell spell : ModSpells.all().values()) {
            table.putIfAbsent(spell, List.of());
        }
        // Walks every entry, including the empty ones just added. setValue changes values only,
        // which LinkedHashMap allows during iteration.
        for (Map.Entry<Spell, List<Trait>> row : table.entrySet()) {
            List<Trait> named = FigureVfx.traits(row.getKey());
            if (!named.isEmpty()) {
                List<Trait> merged = new ArrayList<>(row.getValue());
                merged.addAll(named);
                // The merged list is folded again, so a FigureVfx trait alike to a declared one is
                // dropped and the result is re-sorted.
                row.setValue(fold(merged));
            }
        }
        return table;
    }

    /** Drops traits alike to one already kept, then sorts. */
    private static List<Trait> fold(List<Trait> raw) {
        // Keeps the first of any alike traits in input order, so the order of declaration decides
        // which size survives. In first_state the ARC line at 1.0 to 8.0 is dropped as alike to
        // the earlier 0.2 to 1.0 (0.2 <= 12.0 and 1.0 <= 1.5).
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
        // Sorted by compareTo and returned as an immutable copy.
        kept.sort(Comparator.naturalOrder());
        return List.copyOf(kept);
    }

    /**
     * Zero traits give an empty look. A non-null result from put means the path was already
     * declared, which throws.
     */
    private static void add(Map<String, List<Trait>> table, String path, Trait... traits) {
        if (table.put(path, List.of(traits)) != null) {
            throw new IllegalStateException("Semblance declares " + path + " twice.");
        }
    }

    private static EntityType<?> circle() {
        // Shorthand for the MAGIC_CIRCLE entity type, read from its holder on each call.
        return ModEntities.MAGIC_CIRCLE.get();
    }

    private static EntityType<?> shot() {
        // Shorthand for WEFT_SHOT. The declarations tell its uses apart by form: shard, spike and
        // orb.
        return ModEntities.WEFT_SHOT.get();
    }

    private static EntityType<?> object() {
        // Shorthand for SpellObjects.get(). Each use in declare passes the declaring spell's own
        // path as the form, so every object look carries its own name.
        return SpellObjects.get();
    }

    /* Fills the table with the traits each spell path shows, keyed by path. */
    private static void declare(Map<String, List<Trait>> t) {
        // Each add pairs a path with its raw traits. Sizes mean something only through banded:
        // absent_hand's caster shockwave at 0.55 is out of band with understudy's 1.30 (1.30 >
        // 0.825), although their caster bursts (0.60 to 1.10 against 1.20) are in band.
        add(t, "absent_hand",
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.60, 1.10),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.55));
        // The range 1.8 to 3.2 is in band with any point from 1.2 (1.8 <= 1.8) up to 4.8 (4.8 <=
        // 4.8).
        add(t, "unpicking",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.80, 3.20),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.20));
        // The ARC on the line at 12.0 is a point. A range starting at 1.0 reaches it only when its
        // top is at least 8.0 (12.0 <= 8.0 × 1.5).
        add(t, "salt_line",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 0.55),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 12.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.20));
        // Uses ModEntities.MAGIC_CIRCLE.get() directly, which is the type circle() returns, so
        // this body trait equals body(circle(), GROUND).
        add(t, "cold_trail",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.00),
                Trait.body(ModEntities.MAGIC_CIRCLE.get(), Seat.GROUND));
        add(t, "long_debt",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 6.0));
        // The caster circle and the ground circles elsewhere share a name but not a seat, so they
        // never match.
        add(t, "arms_price",
                Trait.body(ModEntities.MAGIC_CIRCLE.get(), Seat.CASTER),
                Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 1.10));
        add(t, "truths_address",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.40),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 1.80));
        add(t, "second_reading",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 4.5),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.40));
        // The circle body sits on the target seat here, apart from both the ground and the caster
        // circles.
        add(t, "reckoning",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 16.0),
                Trait.body(ModEntities.MAGIC_CIRCLE.get(), Seat.TARGET),
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 1.60));
        add(t, "unstringing",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 6.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 0.75));
        add(t, "guttering",
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.40));
        // quiet_hour and nightwatch share a 12.0 ground shockwave, but their target bursts, 0.5
        // and 1.0, are out of band (1.0 > 0.75), so their looks do not match.
        add(t, "quiet_hour",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 12.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.50));
        // hoarfrost and rime differ only in size, and only their rings split them: 3.3 is beyond
        // 2.1 × 1.5 = 3.15. Frost, haze (1.1 and 1.3) and burst (0.20 and 0.25) are all in band.
        add(t, "hoarfrost",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 6.0),
                Trait.ring(Orbit.Look.PETALS, Seat.GROUND, 3.3),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.20));
        // turning_tide and undertow match trait for trait despite SWELL against WEAVE. The
        // shockwaves 10.0 and 8.0 pass (10.0 <= 12.0), the rings 2.9 and 3.3 pass, and the hazes
        // 1.7 and 1.9 pass.
        add(t, "turning_tide",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 10.0),
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 2.9),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.7));
        // Against the_char the haze alone splits them: 2.3 is just past 1.5 × 1.5 = 2.25.
        add(t, "squall",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.3),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.7));
        // The two grades have different names, so both stay. CLEARING at 40.0 is in band with
        // broken_cloud's 41.4 and named_day's 35.0, but not with quiet_country's 64.0.
        add(t, "weather_eye",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 0.4),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.35),
                Trait.grade(Screen.Grade.CLOUD, Seat.GROUND, 40.0),
                Trait.grade(Screen.Grade.CLEARING, Seat.GROUND, 40.0));
        add(t, "snowline",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 3.7),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 2.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.15));
        // Against straight_wall, the smokes 1.3 and 0.25 are far out of band, so the two
        // four-trait looks do not match.
        add(t, "levee",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.20, 4.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.25));
        // Against winter the hazes split them: 8.4 is more than 5.0 × 1.5.
        add(t, "fog",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 5.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 3.1),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.9));
        // The CLEARING grade here is in band with weather_eye's 40.0 (41.4 <= 60.0).
        add(t, "broken_cloud",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 12.0),
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 5.7),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.3),
                Trait.grade(Screen.Grade.CLEARING, Seat.GROUND, 41.4));
        add(t, "spring_head",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.50),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 0.90),
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 1.3));
        // The shockwave and the scorch have the same size, but they are different kinds and so
        // different things.
        add(t, "long_drought",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 10.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 10.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.15));
        add(t, "slush",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.5),
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 2.5),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.20));
        // Against bedrock_sense the frosts 1.3 and 0.7 are out of band (1.3 > 1.05), so ring and
        // arc agreement alone does not make a match.
        add(t, "weir",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 10.0),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.3),
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 2.1));
        add(t, "parting",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.9),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.7));
        add(t, "standing_water",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 2.7));
        add(t, "freshet",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 2.1),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.3, 1.5));
        add(t, "rime",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 6.0),
                Trait.ring(Orbit.Look.PETALS, Seat.GROUND, 2.1),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.25));
        add(t, "thaw",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.40),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.3),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.20));
        // Against sea_wall the rings split them: 3.1 exceeds 1.3 × 1.5 = 1.95. HALO against TEETH
        // would not split them, since detail is not compared.
        add(t, "cistern",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.60),
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.30));
        add(t, "sea_wall",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.90),
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 3.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.20));
        add(t, "downpour",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 3.7),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.1),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0));
        // The two hazes sit on different seats, so fold keeps both.
        add(t, "dry_spot",
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 0.9),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 0.7),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 0.5),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 1.25));
        // Besides turning_tide, carrion_call also matches this look: ring 2.2 against 3.3 passes
        // exactly (3.3 <= 3.3), haze 1.6 against 1.9 passes, and shockwave 7.2 against 8.0 passes.
        add(t, "undertow",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 3.3),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.9));
        // Against sump_pump only the frosts split them: 1.7 is just over 1.1 × 1.5 = 1.65.
        add(t, "waterspout",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 1.7),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.30));
        add(t, "still",
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.70),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 0.50),
                Trait.ring(Orbit.Look.PETALS, Seat.GROUND, 0.9));
        add(t, "hard_rock",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 3.3),
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 5.1));
        add(t, "sounding",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.7, 5.1),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 0.6));
        add(t, "firesetting",
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.90),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 1.5),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.1),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.7));
        add(t, "rise",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.9),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.15, 3.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.25));
        add(t, "blackdamp",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.9),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.5));
        add(t, "ore_cart",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.60),
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 1.9));
        add(t, "bedrock_sense",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 0.70),
                Trait.ring(Orbit.Look.PETALS, Seat.GROUND, 1.1));
        add(t, "stope",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 4.1),
                Trait.ring(Orbit.Look.PETALS, Seat.GROUND, 2.3),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.30));
        add(t, "timbering",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.90),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.9),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.25));
        add(t, "sett",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 0.90),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.40, 0.5),
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 0.7));
        add(t, "wet_feet",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.1),
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 1.7),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 0.9));
        add(t, "adit",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.30, 7.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.60));
        add(t, "deadfall_watch",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 3.1),
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 4.3));
        add(t, "dowser",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.70),
                Trait.mark(Sfx.Kind.FROST, Seat.CASTER, 0.90));
        // Shares the ground FACET outline with ore_sense. Outlines are unsized, so that trait
        // always matches between them.
        add(t, "assay",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.80),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.1),
                Trait.outline(Outline.Style.FACET, Seat.GROUND));
        add(t, "winze",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.40, 5.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.30));
        add(t, "chokedamp",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 2.3),
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 3.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.30));
        add(t, "prop",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.60),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.25),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 0.80));
        add(t, "ore_sense",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.ring(Orbit.Look.PETALS, Seat.GROUND, 2.7),
                Trait.outline(Outline.Style.FACET, Seat.GROUND));
        add(t, "sump_pump",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 3.0),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.7),
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 2.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.25));
        // Against underpinning the smokes 2.7 and 1.7 split them (2.7 > 2.55). The shockwave,
        // shake and burst are all in band.
        add(t, "backfill",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 2.7),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.45, 4.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.20));
        add(t, "cage",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.9),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0),
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 1.5),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.20));
        add(t, "course",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.90),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.40));
        // The two ground frosts, 1.3 and 6.0, are out of band (6.0 > 1.95), so fold keeps both.
        add(t, "set_square",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.3),
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 2.3),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.35),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 6.0));
        add(t, "falsework",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 12.0),
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 4.5),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.3),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.55));
        add(t, "keystone",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.70),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 4.0),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.30),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.1));
        add(t, "rough_out",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 3.7),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.35, 6.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.30));
        add(t, "render",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 2.3),
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 3.7),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.25));
        add(t, "weathering",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 4.5),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 2.3),
                Trait.ring(Orbit.Look.PETALS, Seat.GROUND, 3.1),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.20));
        add(t, "sound_roof",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 4.5),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 2.3),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.30));
        add(t, "underpinning",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.20, 5.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.7),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.30));
        add(t, "straight_wall",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.25, 4.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.35),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.25));
        add(t, "dressing",
                Trait.mark(Sfx.Kind.SLASH, Seat.GROUND, 1.10),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.45),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 0.70));
        // The body name is the object type's id with /shieldwall appended, so it differs from
        // every other object form.
        add(t, "shieldwall",
                Trait.body(object(), "shieldwall", Seat.CASTER),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.2));
        // snare and threshold have shockwaves in band (1.1 and 1.4), but their bodies carry
        // different forms, so the looks do not match.
        add(t, "snare", Trait.body(object(), "snare", Seat.GROUND), Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.1));
        add(t, "threshold", Trait.body(object(), "threshold", Seat.GROUND), Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.4));
        add(t, "deadfall", Trait.body(object(), "deadfall", Seat.GROUND), Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.2));
        add(t, "held_sky", Trait.body(object(), "held_sky", Seat.GROUND), Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 3.0));
        add(t, "still_water", Trait.body(object(), "still_water", Seat.GROUND), Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.3));

        add(t, "slice", Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 0.90));
        add(t, "closing_hand", Trait.ring(Orbit.Look.TEETH, Seat.TARGET, 1.0));
        // blindside and grapple each declare a single target shockwave, 1.0 and 0.9, which are in
        // band. Their declared looks match; whether the pair fails depends on house style and on
        // any FigureVfx traits.
        add(t, "blindside", Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.0));
        add(t, "stone_shot", Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 1.20));
        // impact_crack starts with impact_, so it stays whole as the effect's name with no
        // element.
        add(t, "cleave",
                Trait.mark(Sfx.Kind.SLASH, Seat.LINE, 0.30, 1.0),
                Trait.vfx("impact_crack", Seat.GROUND));
        // HALF and FLASH are different styles, so both outlines stay.
        add(t, "turning",
                Trait.ring(Orbit.Look.SWELL, Seat.CASTER, 1.15),
                Trait.outline(Outline.Style.HALF, Seat.CASTER),
                Trait.outline(Outline.Style.FLASH, Seat.CASTER));
        // A single ground shockwave at 4.0 is out of band with rote's 0.90 (4.0 > 1.35).
        add(t, "survey", Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 4.0));
        add(t, "light_of_the_blade",
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 4.50),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 0.5, 4.50));
        // Matches fallow_hand (shockwave 10.0 against 8.0, haze 6.0 against 4.0, both in band) and
        // windage (8.4 against 6.0, 12.0 against 10.0).
        add(t, "waking", Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 10.0), Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 6.0));
        add(t, "open_country",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 12.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 48.0));
        add(t, "hobble", Trait.mark(Sfx.Kind.FROST, Seat.TARGET, 1.10));
        add(t, "step",
                Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 2.40),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.vfx("impact_dust", Seat.GROUND));
        // Both caster smokes stay after fold: 0.55 is beyond 0.30 × 1.5 = 0.45.
        add(t, "field_dressing",
                Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 0.55),
                Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 0.30));
        // The spoken flame and a plain flame on the ground share a token but are never alike.
        add(t, "striking",
                Trait.spoken(Sfx.Kind.FLAME, Seat.GROUND, 0.8),
                Trait.vfx("impact_embers", Seat.GROUND));
        add(t, "cobbling", Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.0));
        // A point arc at 40.0 needs a range topping out at 26.7 or more. None of the single-arc
        // looks declared here, which top out between 2.0 and 16.0, reaches it.
        add(t, "sightline", Trait.mark(Sfx.Kind.ARC, Seat.LINE, 40.0));
        // Starting below 1.0 does not keep it apart: against ricochet's 1.0 to 8.0, 0.7 <= 12.0
        // and 1.0 <= 3.0.
        add(t, "feint", Trait.mark(Sfx.Kind.ARC, Seat.LINE, 0.7, 2.0));
        add(t, "standing_cold",
                Trait.spoken(Sfx.Kind.FROST, Seat.CASTER, 6.0),
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 4.0));
        // Two ground bodies with different entity types keep separate names, so both stay in the
        // look.
        add(t, "falling_pillar",
                Trait.body(MarkEntities.FALLING_PILLAR.get(), Seat.GROUND),
                Trait.body(circle(), Seat.GROUND),
                Trait.spoken(Sfx.Kind.SCORCH, Seat.GROUND, 19.6),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 6.3, 12.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.4, 16.1),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 3.6));
        // long_cry_rings has no kept-whole prefix, so it splits into family long and element
        // cry_rings.
        add(t, "long_cry", Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 16.0), Trait.vfx("long_cry_rings", Seat.CASTER));
        // The voiced flame and the plain flame on the target stay apart even though 0.90 is in
        // band with 1.10 to 2.36.
        add(t, "unquenched",
                Trait.spoken(Sfx.Kind.FLAME, Seat.TARGET, 1.10, 2.36),
                Trait.mark(Sfx.Kind.FLAME, Seat.TARGET, 0.90));
        // Ground and target copies of haze, fracture and shake sit on different seats, so fold
        // keeps all of them.
        add(t, "long_second",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 5.6),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 14.0, 21.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 4.9),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 1.0, 2.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 0.5, 2.1),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 1.7, 2.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.TARGET, 14.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 7.0),
                Trait.grade(Screen.Grade.STILL, Seat.GROUND, 7.0));

        add(t, "palisade", Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 2.0));
        // EntityType.f_20524_ is used as the body's type, and its id is the trait's name.
        add(t, "levy",
                Trait.body(EntityType.f_20524_, Seat.GROUND),
                Trait.outline(Outline.Style.BOUND, Seat.GROUND));
        // This CLOUD grade at 27.0 is in band with weather_eye's 40.0 (40.0 <= 40.5), but not with
        // called_storm's 96.0.
        add(t, "thunderhead",
                Trait.body(circle(), Seat.GROUND),
                Trait.body(EntityType.f_20465_, Seat.GROUND),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 14.0),
                Trait.grade(Screen.Grade.CLOUD, Seat.GROUND, 27.0));
        // A stain at 1.20 is out of band with blotting's 3.0 (3.0 > 1.8).
        add(t, "wet_path",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 5.0),
                Trait.stain(1.20),
                Trait.outline(Outline.Style.BANDS, Seat.TARGET));
        add(t, "scouring", Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 3.0));
        // The spoken ground haze, the plain ground haze and the target haze differ in voicing or
        // seat, so all three stay.
        add(t, "blotting",
                Trait.spoken(Sfx.Kind.HAZE, Seat.GROUND, 6.4),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.9),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.2),
                Trait.stain(3.0));
        // The two target weave rings, 1.05 and 0.55, are out of band (1.05 > 0.825), so fold keeps
        // both.
        add(t, "holdfast",
                Trait.ring(Orbit.Look.WEAVE, Seat.TARGET, 1.05),
                Trait.ring(Orbit.Look.WEAVE, Seat.TARGET, 0.55),
                Trait.outline(Outline.Style.TIGHTEN, Seat.TARGET),
                Trait.outline(Outline.Style.FLASH, Seat.TARGET));
        add(t, "bellstroke", Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 1.60));
        add(t, "standing_wave",
                Trait.body(circle(), Seat.CASTER),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 2.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.60));

        // Groundwork.Mark.BLOW becomes a GROUND trait named BLOW, in band with iron_rain's 1.8 and
        // plinth's 2.2.
        add(t, "answering_sky",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.4, 14.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 22.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.8),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 1.5),
                Trait.ground(Groundwork.Mark.BLOW, 2.0));
        add(t, "iron_rain",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 14.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.6),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.4),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 1.2),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.6),
                Trait.ground(Groundwork.Mark.BLOW, 1.8));
        add(t, "sundering",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.SLASH, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 6.0));
        add(t, "draw_down",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 3.4));
        // Ground shockwaves at 6.0 and 40.0 stay separate after fold.
        add(t, "quiet_room",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 40.0));
        add(t, "fold",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0));
        add(t, "carters_line",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0));
        add(t, "sump",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.4),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.80));
        // The arc sits on the ground seat rather than the line, matching backtrack's single trait
        // of the same size.
        add(t, "long_walk",
                Trait.body(circle(), Seat.CASTER),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.80, 2.20),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 1.80),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.20),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.80),
                Trait.mark(Sfx.Kind.ARC, Seat.GROUND, 0.38));
        // wheel uses the same shard form on the caster seat, so the two bodies differ by seat.
        add(t, "quillstorm", Trait.body(shot(), "shard", Seat.LINE));
        add(t, "long_lance", Trait.body(ModEntities.WEFT_LANCE.get(), Seat.LINE));
        add(t, "turning_waste",
                Trait.body(ModEntities.WEFT_VORTEX.get(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 4.48));
        add(t, "bastion",
                Trait.body(ModEntities.WEFT_BASTION.get(), Seat.CASTER),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 5.50));
        add(t, "straight_line",
                Trait.body(shot(), "spike", Seat.LINE),
                Trait.mark(Sfx.Kind.SLASH, Seat.LINE, 3.0));
        add(t, "mortarfall", Trait.body(shot(), "orb", Seat.LINE));
        add(t, "wheel",
                Trait.body(shot(), "shard", Seat.CASTER),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 2.1));

        add(t, "far_stone",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.0, 9.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 4.0, 24.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 3.0, 6.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 5.0),
                Trait.ground(Groundwork.Mark.BLOW, 6.0));
        // Motes named block on the ground. They are unsized, so they match any block motes on that
        // seat.
        add(t, "undermining",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 2.0, 8.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.6, 7.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 9.6),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 6.6),
                Trait.motes("block", Seat.GROUND));
        add(t, "ram",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 24.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 3.96),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 3.08),
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 2.20));
        add(t, "entrenchment",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.6, 10.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 2.0));
        add(t, "causeway",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 2.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.2));
        add(t, "plinth",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.0, 2.6),
                Trait.ground(Groundwork.Mark.BLOW, 2.2));
        add(t, "datum",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 4.9),
                Trait.ground(Groundwork.Mark.BLOW, 4.2));
        add(t, "borrowing",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 4.0, 4.5),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 2.4, 2.7),
                Trait.ground(Groundwork.Mark.BLOW, 3.0));
        add(t, "counterweight",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.6),
                Trait.mark(Sfx.Kind.GHOST, Seat.LINE, 1.8));

        // The ground BLOW range 1.2 to 4.8 is in band with every declared BLOW point from 0.8 up
        // to 7.2.
        add(t, "hard_landing",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.50, 1.40),
                Trait.ground(Groundwork.Mark.BLOW, 1.2, 4.8));
        // A narrow arc range, 11.90 to 12.0, still matches any range starting at 1.0 with a top of
        // 7.94 or more.
        add(t, "riser",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.4),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.70),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 11.90, 12.0));
        add(t, "put_back",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.20, 1.4),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.GHOST, Seat.LINE, 1.8));
        // Even a low end of 0.07 counts as sized, so this scorch never matches an unsized one.
        add(t, "slot",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.4),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 0.07, 0.55));
        add(t, "waylay",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.0, 2.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.spoken(Sfx.Kind.HAZE, Seat.GROUND, 1.2),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 2.0),
                Trait.mark(Sfx.Kind.SLASH, Seat.GROUND, 2.4),
                Trait.ground(Groundwork.Mark.BLOW, 1.6));
        add(t, "earthstop",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.4, 6.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 3.0));
        // The caster and ground shockwaves differ by seat, so fold keeps both.
        add(t, "coursing",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.8),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.2),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 3.00),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 2.00),
                Trait.mark(Sfx.Kind.SLASH, Seat.GROUND, 3.4),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.8),
                Trait.ground(Groundwork.Mark.BLOW, 2.2));
        add(t, "second_pull",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.2, 2.8));
        // The caster hazes at 0.8 and 1.0 are alike (0.8 <= 1.5 and 1.0 <= 1.2), so fold keeps
        // only the 0.8 listed first.
        add(t, "tally",
                Trait.ring(Orbit.Look.PETALS, Seat.CASTER, 0.85, 1.75),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.8, 2.4),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.8),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 0.8, 1.9),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 1.0, 2.5),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.8),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 1.0));
        // Shockwaves at 7.2 and 1.20 are out of band, so both stay.
        add(t, "counterproof",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.20));
        // After fold the look keeps both shockwaves (8.0 and 1.4 are out of band), the plain arc
        // and the spoken arc at 0.2 to 1.0, and the ghost and the grade.
        add(t, "first_state",
                Trait.body(circle(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.4),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 0.2, 1.0),
                Trait.spoken(Sfx.Kind.ARC, Seat.LINE, 0.2, 1.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.GHOST, Seat.LINE, 1.8),
                Trait.grade(Screen.Grade.REWIND, Seat.GROUND, 8.0));
        /* Registered with no traits. */
        add(t, "making_whole");

        add(t, "standing_score", Trait.body(ModEntities.STANDING_SCORE.get(), Seat.GROUND));
        add(t, "anamorph", Trait.body(ModEntities.ANAMORPH.get(), Seat.GROUND));
        add(t, "reredos",
                Trait.body(ModEntities.REREDOS.get(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 4.5));
        add(t, "intaglio", Trait.body(ModEntities.INTAGLIO.get(), Seat.GROUND));
        add(t, "long_measure",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 24.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 1.0, 3.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 1.4));
        add(t, "flinch",
                Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 1.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 4.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.3));
        add(t, "throat", Trait.body(ModEntities.THROAT.get(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.0));
        add(t, "orrery", Trait.body(ModEntities.ORRERY.get(), Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.6));
        add(t, "cartoon", Trait.body(ModEntities.CARTOON.get(), Seat.GROUND));
        add(t, "leat_by_hand", Trait.body(ModEntities.LEAT.get(), Seat.GROUND));

        // A single ground shockwave at 0.90, out of band with survey's 4.0.
        add(t, "rote", Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.90));
        add(t, "widows_mark",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.10),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.60),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0));
        add(t, "understudy",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.30),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 1.20));
        // The point arc at 1.20 and the shockwave at 1.10 to 1.70 are both in band with rope's arc
        // at 1.0 to 12.0 and shockwave at 1.0, so the two looks match.
        add(t, "same_hand",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.10, 1.70),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.20));
        // Matches hephaestus_forge: shockwave 0.80 to 2.40 against 1.3, fracture 1.10 against 0.8,
        // and smoke 1.20 against 0.9 all pass.
        add(t, "millrace",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.80, 2.40),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.10),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.20));
        add(t, "long_shaft",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 0.70),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.30));
        add(t, "wheel_reading",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.20),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0));
        add(t, "countersign",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.20, 1.90),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.60));
        // Matches rope trait for trait: the arcs start at 1.0, and both shockwaves are at 1.00.
        add(t, "quickening",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.00),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0));
        add(t, "whetted_edge",
                Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 1.40),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.90));
        add(t, "second_spring",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.40));
        add(t, "kindling",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 1.00),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.60));
        add(t, "standing_pot",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.0),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.50),
                Trait.body(object(), "standing_pot", Seat.GROUND));
        // Matches milking, since the shockwaves 8.0 and 5.6 are in band (8.0 <= 8.4) and both arcs
        // start at 1.0.
        add(t, "turned_table", Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0));
        // The point arc at 16.0 falls inside fast_water's 1.0 to 16.0, and the bursts 0.30 and
        // 0.28 pass, so these two looks match.
        add(t, "masons_line",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 16.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.30));

        // The caster and target bursts have equal sizes but different seats, so both stay.
        add(t, "loan",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 1.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 1.0));
        add(t, "named_hand",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.5),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.8),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 32.0));
        add(t, "stand_in",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.3),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 64.0),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 1.4));
        add(t, "blank_page",
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.9));
        add(t, "foulweather", Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.4, 1.6));
        add(t, "returning_stream", Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 1.4));

        add(t, "long_furrow",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 24.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 0.60),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.60));
        add(t, "standing_hay",
                Trait.mark(Sfx.Kind.SLASH, Seat.GROUND, 0.80),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0));
        // The arc's low end of 0.6 still matches any declared arc range that starts at 1.0.
        add(t, "windrow",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 0.6, 16.0),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.5),
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 1.4));
        add(t, "rootfast",
                Trait.mark(Sfx.Kind.FROST, Seat.TARGET, 0.80, 1.20),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 30.0));
        add(t, "grafting",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 0.80),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.5));
        add(t, "coppice",
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 2.0, 30.0));
        add(t, "dry_year",
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.40),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 6.0));
        add(t, "wet_year",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 0.60),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 12.0));
        add(t, "pollen",
                Trait.ring(Orbit.Look.PETALS, Seat.GROUND, 1.20),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 0.50));
        add(t, "beekeepers_word",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.70),
                Trait.ring(Orbit.Look.WEAVE, Seat.CASTER, 1.5));
        add(t, "frost_watch",
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.60),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 12.0));

        add(t, "scarecrow",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.6, 2.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 0.50),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.20),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.00));
        // This arc sits on the caster seat, so it never matches line arcs.
        add(t, "chaff",
                Trait.mark(Sfx.Kind.ARC, Seat.CASTER, 1.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.8));
        add(t, "silage",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.FROST, Seat.TARGET, 0.6));
        add(t, "sap_line",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 4.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.5));
        add(t, "deep_root",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.90),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.45));
        // The ground bursts 0.35 and 0.60 are out of band (0.60 > 0.525), so both survive fold.
        add(t, "orchard_rule",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.35),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.60));
        add(t, "windfall",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.30),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 3.0));

        // Middle link between waking and reckoning_of_ground, which do not match each other.
        add(t, "fallow_hand",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 4.0));
        add(t, "weeding",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.5));
        add(t, "long_row",
                Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 2.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.45));

        add(t, "sheeps_word",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0));
        add(t, "cold_larder",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 12.0),
                Trait.mark(Sfx.Kind.FROST, Seat.TARGET, 0.4));
        add(t, "salt",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 0.50),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.70));

        add(t, "bakers_hour",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.FLAME, Seat.TARGET, 1.0));
        add(t, "draught",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.5));

        add(t, "stocktaking",
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 1.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.3));

        add(t, "carry",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.6));
        // A ring of 0.70 to 0.70 is the same trait as ring(HALO, CASTER, 0.70).
        add(t, "handcart",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.70, 0.70),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.5));

        add(t, "housekeeping",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 0.4));
        add(t, "plumb",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 3.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.25));
        add(t, "sitting_fire",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.80),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.70));
        add(t, "water_clock",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.20),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 0.10, 24.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 2.0));
        add(t, "threadbare",
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.5));
        add(t, "fetch",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 20.0),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.5));
        add(t, "nightwatch",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 12.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 1.0));
        add(t, "even_cut",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.SLASH, Seat.GROUND, 1.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 0.70));
        add(t, "steeping",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.6),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.5));
        add(t, "pack_rat",
                Trait.ring(Orbit.Look.WEAVE, Seat.CASTER, 1.2, 1.2),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.2),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 1.2));
        add(t, "handwash",
                Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 0.80),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.6));
        add(t, "reckoned_load",
                Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 2.0),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.40));

        // The range 8.0 to 320.0 matches a range starting at 1.0 only when that range tops out at
        // 5.34 or more.
        add(t, "plumb_bob",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 8.0, 320.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.50),
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 0.60));

        add(t, "bond",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 0.70));

        add(t, "salvage",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.45),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.0));
        add(t, "rafter",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.35),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 0.80));
        // BURN is not BLOT, so it stays a GROUND trait named BURN.
        add(t, "firebreak",
                Trait.ground(Groundwork.Mark.BURN, 0.90),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 0.80),
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 0.60));
        add(t, "sunk_post",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.20),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.90),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.60));
        add(t, "level_ground",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.60));
        add(t, "rendered_face",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 3.5),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.35));
        add(t, "scaffold",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.70),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.5));
        add(t, "drystone",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.5),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.30));
        add(t, "boundary",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.80),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 25.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.80));

        add(t, "ranging_shot",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.35, 0.40),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 3.0));
        add(t, "enfilade",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 1.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 0.60));
        add(t, "dropped_round",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 3.0));
        add(t, "counterbattery",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.55),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 32.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.60));
        add(t, "long_pull",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 30.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.TARGET, 1.2));
        add(t, "volley_fire",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.5),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.6));
        add(t, "held_shot",
                Trait.ring(Orbit.Look.SWELL, Seat.CASTER, 0.50),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 32.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.60, 1.20));
        // The ground burst at 0.40 is in band with stair's 0.3 (0.4 <= 0.45), but not with
        // colour_line's 0.2 (0.4 > 0.3).
        add(t, "skipping_stone",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.40));
        add(t, "range_card",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.55),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 64.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.70),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.30));
        add(t, "suppression",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 9.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 10.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.40));
        add(t, "bracketed_shot",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 3.0));
        add(t, "interdiction",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0));
        add(t, "wall_breaker",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 2.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.2));
        add(t, "spotter",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 0.60),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.40),
                Trait.outline(Outline.Style.LINE, Seat.TARGET));
        add(t, "falling_line",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 9.60));
        add(t, "grapeshot",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 20.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.8));
        add(t, "overshoot",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 32.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.8));
        // Single line arc from 1.0, matching cordon, slip_line, interdiction and rein, which
        // declare likewise.
        add(t, "ricochet", Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0));
        add(t, "standing_barrage",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 5.7),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 1.2));
        // The hazes 8.4 and 6.0 and the shockwaves 12.0 and 10.0 put this in band with waking, but
        // not with fallow_hand (8.4 > 6.0).
        add(t, "windage",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 8.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 12.0));
        add(t, "marked_field",
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.25, 0.3),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 16.0));
        add(t, "broadside",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 0.9),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 0.4));
        add(t, "raising",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 0.9),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 4.0));
        add(t, "long_reading",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 3.0));
        add(t, "great_waking",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 1.2));
        add(t, "ossuary",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 5.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.2),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 3.0));
        add(t, "named_day",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 7.0),
                Trait.grade(Screen.Grade.CLEARING, Seat.GROUND, 35.0));
        // A line arc given as 1.0 to 1.0 is the same as the point form at 1.0.
        add(t, "great_binding",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 1.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 1.6));
        add(t, "reckoning_of_ground",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.4));
        add(t, "anchoring",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 2.4),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.8));
        // The glare is named GLARE/SUN at reach 48.0, apart from the plain grades.
        add(t, "second_sun",
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 2.6),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 4.0),
                Trait.glare(Screen.Glare.SUN, Seat.GROUND, 48.0));
        add(t, "deep_delving",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 8.0));
        add(t, "mending_of_the_land",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 7.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.4),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 5.0),
                Trait.grade(Screen.Grade.MEND, Seat.GROUND, 7.4));
        add(t, "calling_down",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 5.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.4),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 40.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 2.2));
        add(t, "court",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 6.0),
                Trait.outline(Outline.Style.LINE, Seat.CASTER));
        add(t, "winter",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 8.4),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 6.0));
        // Ground shockwaves at 9.0 and 24.0 are out of band (24.0 > 13.5), so both stay.
        add(t, "great_ward",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 9.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 24.0));
        add(t, "reforging",
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.4),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 2.0));
        add(t, "homecoming",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 48.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 4.0));
        add(t, "long_night",
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 9.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 9.4),
                Trait.grade(Screen.Grade.NIGHT, Seat.GROUND, 24.0));
        add(t, "settling",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 7.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.4),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.4));
        add(t, "answer_of_the_ground",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 4.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 3.0));
        add(t, "standing_mountain",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 20.0));
        add(t, "answering_ground",
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 9.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 9.4));
        add(t, "sundering_of_the_sky",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 120.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 30.0));
        add(t, "silence",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 12.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 1.4),
                Trait.grade(Screen.Grade.SILENCE, Seat.GROUND, 8.6));
        add(t, "rain_of_iron",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 19.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 19.2),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.4));
        add(t, "furnace",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 6.0));
        add(t, "last_word",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 16.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 14.0),
                Trait.grade(Screen.Grade.DRAIN, Seat.GROUND, 16.0));
        add(t, "second_hand",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 25.6),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.6));
        add(t, "sea_called",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 10.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 48.0));
        add(t, "great_levelling",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 16.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 24.0));
        add(t, "wandering_waste",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 16.8),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 12.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 40.0));
        add(t, "hand_of_the_well",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 32.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 10.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 30.0));
        add(t, "marching_wall",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 7.20),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.4));
        // CLOUD at 96.0 is too large to match the 27.0 and 40.0 cloud grades declared elsewhere.
        add(t, "called_storm",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 32.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 25.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 20.0),
                Trait.grade(Screen.Grade.CLOUD, Seat.GROUND, 96.0));
        add(t, "opened_ground",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 120.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 40.0),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 6.0));
        add(t, "the_fall",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 80.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 2.0));
        add(t, "long_winters_hand",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 25.6),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 25.6),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 25.6));
        add(t, "unwriting",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 19.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 22.4),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 8.0));
        add(t, "great_unpicking",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.0, 6.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 14.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 5.0));
        add(t, "hollowing",
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 30.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 16.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 6.0));
        add(t, "roots_of_the_hill",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 7.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 19.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 16.0));
        // Each fig_ effect id stays whole, so these three vfx traits match only the same ids on
        // the same seat.
        add(t, "great_removal",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 7.0, 512.0),
                Trait.outline(Outline.Style.LINE, Seat.TARGET),
                Trait.mark(Sfx.Kind.GHOST, Seat.TARGET, 1.8),
                Trait.vfx("fig_great_removal_depart", Seat.TARGET),
                Trait.vfx("fig_great_removal_arrive", Seat.GROUND),
                Trait.vfx("fig_great_removal_anchor", Seat.GROUND));
        add(t, "folded_room",
                Trait.vfx("fig_folded_room_door", Seat.GROUND),
                Trait.vfx("fig_folded_room_step", Seat.TARGET),
                Trait.vfx("fig_folded_room_close", Seat.GROUND));
        add(t, "elsewhere_gate",
                Trait.vfx("fig_elsewhere_gate_rise", Seat.GROUND),
                Trait.vfx("fig_elsewhere_gate_leaf", Seat.GROUND),
                Trait.vfx("fig_elsewhere_gate_close", Seat.GROUND));
        add(t, "far_eye",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 3.0, 512.0),
                Trait.vfx("fig_far_eye_eye", Seat.CASTER),
                Trait.vfx("fig_far_eye_body", Seat.CASTER),
                Trait.mark(Sfx.Kind.GHOST, Seat.CASTER, 1.8),
                Trait.vfx("fig_far_eye_close", Seat.GROUND));
        add(t, "chainstep",
                Trait.mark(Sfx.Kind.GHOST, Seat.LINE, 1.8),
                Trait.vfx("fig_chainstep_cut", Seat.TARGET),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0));
        add(t, "small_moon",
                Trait.vfx("fig_small_moon_release", Seat.GROUND),
                Trait.vfx("fig_small_moon_hold", Seat.GROUND),
                Trait.vfx("fig_small_moon_end", Seat.GROUND));
        // fig_ ids are kept whole. The SEPIA grade at 20.0 is the only sized trait besides none,
        // so the look consists mostly of unsized effects.
        add(t, "great_held_breath",
                Trait.vfx("fig_great_held_breath_release", Seat.GROUND),
                Trait.vfx("fig_great_held_breath_hold", Seat.GROUND),
                Trait.grade(Screen.Grade.SEPIA, Seat.GROUND, 20.0),
                Trait.vfx("fig_great_held_breath_banked", Seat.TARGET),
                Trait.vfx("fig_great_held_breath_end", Seat.GROUND),
                Trait.vfx("fig_great_held_breath_blow", Seat.TARGET));
        add(t, "world_turned_over",
                Trait.vfx("fig_world_turned_over_release", Seat.GROUND),
                Trait.vfx("fig_world_turned_over_hold", Seat.GROUND),
                Trait.vfx("fig_world_turned_over_end", Seat.GROUND),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 36.0));
        add(t, "tidal_book",
                Trait.vfx("fig_tidal_book_release", Seat.CASTER),
                Trait.vfx("fig_tidal_book_wave", Seat.LINE),
                Trait.vfx("fig_tidal_book_steam", Seat.GROUND),
                Trait.vfx("fig_tidal_book_end", Seat.CASTER));
        add(t, "strikethrough",
                Trait.vfx("fig_strikethrough_release", Seat.LINE),
                Trait.outline(Outline.Style.CROSS, Seat.TARGET),
                Trait.mark(Sfx.Kind.SCORCH, Seat.LINE, 1.7),
                Trait.mark(Sfx.Kind.SHAKE, Seat.LINE, 64.0));
        add(t, "mirror_host",
                Trait.vfx("fig_mirror_host_rise", Seat.TARGET),
                Trait.vfx("fig_mirror_host_double", Seat.TARGET),
                Trait.vfx("fig_mirror_host_end", Seat.TARGET),
                Trait.outline(Outline.Style.LINE, Seat.TARGET));
        add(t, "hollow_crown",
                Trait.vfx("fig_hollow_crown_crown", Seat.CASTER),
                Trait.vfx("fig_hollow_crown_worn", Seat.TARGET),
                Trait.vfx("fig_hollow_crown_thin", Seat.TARGET),
                Trait.vfx("fig_hollow_crown_snap", Seat.TARGET),
                Trait.outline(Outline.Style.FLASH, Seat.TARGET));
        add(t, "ink_titan",
                Trait.vfx("fig_ink_titan_release", Seat.GROUND),
                Trait.vfx("fig_ink_titan_drip", Seat.GROUND),
                Trait.vfx("fig_ink_titan_stamp", Seat.GROUND),
                Trait.vfx("fig_ink_titan_sweep", Seat.GROUND),
                Trait.vfx("fig_ink_titan_fray", Seat.TARGET),
                Trait.vfx("fig_ink_titan_end", Seat.GROUND));
        add(t, "weight_of_names",
                Trait.vfx("fig_weight_of_names_script", Seat.TARGET),
                Trait.vfx("fig_weight_of_names_weigh", Seat.TARGET),
                Trait.vfx("fig_weight_of_names_end", Seat.TARGET),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0));
        add(t, "long_wake",
                Trait.vfx("fig_long_wake_pillar", Seat.GROUND),
                Trait.vfx("fig_long_wake_step", Seat.GROUND),
                Trait.vfx("fig_long_wake_rise", Seat.GROUND),
                Trait.vfx("fig_long_wake_petals", Seat.GROUND),
                Trait.mark(Sfx.Kind.GHOST, Seat.GROUND, 1.8),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 30.0));
        add(t, "lantern_sea",
                Trait.vfx("fig_lantern_sea_hold", Seat.CASTER),
                Trait.vfx("fig_lantern_sea_release", Seat.GROUND),
                Trait.outline(Outline.Style.SOFT, Seat.TARGET),
                Trait.outline(Outline.Style.FACET, Seat.TARGET),
                Trait.mark(Sfx.Kind.FROST, Seat.TARGET, 0.5, 8.0));
        add(t, "unbroken_hour",
                Trait.vfx("fig_unbroken_hour_hold", Seat.GROUND),
                Trait.vfx("fig_unbroken_hour_release", Seat.GROUND),
                Trait.vfx("fig_unbroken_hour_hit", Seat.TARGET));
        // A ground DECAL mark at 24.0. Within declare, only this look uses that kind.
        add(t, "restoration_sigil",
                Trait.vfx("fig_restoration_sigil_release", Seat.GROUND),
                Trait.mark(Sfx.Kind.DECAL, Seat.GROUND, 24.0),
                Trait.mark(Sfx.Kind.FROST, Seat.TARGET, 0.5),
                Trait.vfx("fig_restoration_sigil_pen", Seat.TARGET));
        add(t, "kiln_of_the_world",
                Trait.vfx("fig_kiln_of_the_world_release", Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 16.0),
                Trait.vfx("fig_kiln_of_the_world_flash", Seat.TARGET));
        add(t, "quiet_country",
                Trait.vfx("fig_quiet_country_hold", Seat.GROUND),
                Trait.grade(Screen.Grade.CLEARING, Seat.GROUND, 64.0),
                Trait.vfx("fig_quiet_country_sleep", Seat.TARGET));
        add(t, "half_step",
                Trait.mark(Sfx.Kind.GHOST, Seat.CASTER, 1.8),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 0.5, 2.0));
        add(t, "riposte",
                Trait.ring(Orbit.Look.TEETH, Seat.CASTER, 1.1),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.2),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 1.2));
        add(t, "bracer",
                Trait.ring(Orbit.Look.SWELL, Seat.CASTER, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.8, 0.9));
        // A single target shockwave at 0.9, in band with blindside's 1.0.
        add(t, "grapple", Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 0.9));
        add(t, "wrestler",
                Trait.ring(Orbit.Look.WEAVE, Seat.CASTER, 1.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 1.2));
        add(t, "foul_blow",
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.5),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.6));
        add(t, "two_cuts",
                Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 0.9),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 1.0));
        add(t, "shield_break",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 1.2),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.9),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.9));
        add(t, "inside_guard",
                Trait.ring(Orbit.Look.TEETH, Seat.CASTER, 1.8),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 2.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.72));
        add(t, "disarm",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.6));
        add(t, "heavy_hand",
                Trait.ring(Orbit.Look.SWELL, Seat.CASTER, 0.9),
                Trait.mark(Sfx.Kind.SCORCH, Seat.CASTER, 1.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 2.0));
        add(t, "sweep",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.8, 2.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.6));
        add(t, "stopped_blade",
                Trait.ring(Orbit.Look.HALO, Seat.TARGET, 0.9),
                Trait.mark(Sfx.Kind.FROST, Seat.TARGET, 0.9));
        add(t, "underhand",
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 1.2),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.6));
        add(t, "bull_rush",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 2.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 5.0));
        add(t, "bind_weapon",
                Trait.ring(Orbit.Look.WEAVE, Seat.TARGET, 0.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.FROST, Seat.TARGET, 0.6));
        add(t, "cracked_guard",
                Trait.ring(Orbit.Look.TEETH, Seat.TARGET, 0.9),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 1.1));
        add(t, "backhand",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 3.0),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 1.0));
        add(t, "locked_step",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.7),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.0));
        add(t, "killing_ground",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 4.8),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.2));
        add(t, "opened_vein",
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.35),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 0.35, 0.6));
        // impact_sparks stays whole on the caster seat, apart from cleave's impact_crack by name.
        add(t, "parry",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.4),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.4),
                Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 0.55),
                Trait.vfx("impact_sparks", Seat.CASTER));
        add(t, "turnstile",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 2.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 3.0));
        add(t, "toll_gate",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.4));
        add(t, "caltrops",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 4.5),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.4));
        // Matches guarded_chest despite HALO against TEETH: both rings are on the ground at 0.7,
        // the bursts at 0.6 and the shockwaves at 0.8 agree, and the target arcs 1.0 to 2.3 and
        // 1.0 to 1.75 overlap in band.
        add(t, "held_door",
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.8),
                Trait.mark(Sfx.Kind.ARC, Seat.TARGET, 1.0, 2.3));
        add(t, "deadmans_line",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 10.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 1.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.TARGET, 1.6));
        add(t, "weighted_floor",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 7.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0));
        add(t, "backstop",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 10.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 4.0));
        add(t, "choke",
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 1.2),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0));
        add(t, "pitfall",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 0.4, 1.6),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 2.0));
        add(t, "ward_bell",
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 1.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0, 12.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.8),
                Trait.outline(Outline.Style.SOFT, Seat.TARGET));
        add(t, "trip",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.45),
                Trait.outline(Outline.Style.BANDS, Seat.TARGET));
        add(t, "hedge",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 5.4),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 3.0));
        // Single line arc from 1.0 up to 14.0. Any other single arc range starting at 1.0 gives a
        // matching look.
        add(t, "cordon", Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 14.0));
        add(t, "dead_air",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 4.8),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 1.1));
        add(t, "guarded_chest",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.8),
                Trait.mark(Sfx.Kind.ARC, Seat.TARGET, 1.0, 1.75));
        // Another single line arc from 1.0, matching cordon and the others like it.
        add(t, "slip_line", Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0));
        add(t, "watched_door",
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 0.8),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0));
        add(t, "barbed_ward",
                Trait.ring(Orbit.Look.TEETH, Seat.CASTER, 1.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 0.8),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0));
        add(t, "long_bar",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.5),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 12.0));
        add(t, "sally_port",
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 1.2),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.4));
        add(t, "refused_ground",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 7.2),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.5));
        add(t, "cheap_line",
                Trait.ring(Orbit.Look.WEAVE, Seat.CASTER, 0.6),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.7),
                Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 0.9));
        add(t, "fair_copy",
                Trait.ring(Orbit.Look.PETALS, Seat.CASTER, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.8),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 0.5));
        add(t, "ruled_page",
                Trait.ring(Orbit.Look.TEETH, Seat.CASTER, 0.9),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.1),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.7));
        add(t, "slow_hand",
                Trait.ring(Orbit.Look.SWELL, Seat.CASTER, 0.55),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.9));
        add(t, "second_ink",
                Trait.ring(Orbit.Look.SWELL, Seat.CASTER, 0.5),
                Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 0.6));
        add(t, "wasted_draw",
                Trait.ring(Orbit.Look.PETALS, Seat.CASTER, 0.65),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.9),
                Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 0.6));
        add(t, "learners_circle",
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 7.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 0.1, 3.0));
        add(t, "overdrawn_line",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 1.2),
                Trait.mark(Sfx.Kind.SCORCH, Seat.CASTER, 1.4));
        add(t, "dry_pen",
                Trait.ring(Orbit.Look.SWELL, Seat.CASTER, 0.55),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.7),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 2.0));
        add(t, "practised_eye",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 0.1, 3.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.9));
        add(t, "forgotten_figure",
                Trait.ring(Orbit.Look.PETALS, Seat.CASTER, 0.8),
                Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 0.9));
        add(t, "long_ink",
                Trait.ring(Orbit.Look.SWELL, Seat.CASTER, 0.5),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.55));
        // Against sure_foot the fractures split them: 0.9 is above 0.55 × 1.5 = 0.825.
        add(t, "deliberate_botch",
                Trait.ring(Orbit.Look.TEETH, Seat.CASTER, 0.8),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 0.9, 1.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.4));
        add(t, "standing_draft",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 0.9),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.2),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.2));
        add(t, "cold_start",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.85),
                Trait.mark(Sfx.Kind.FROST, Seat.CASTER, 1.1));
        add(t, "ledger_line",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 0.55),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.35),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.4));
        add(t, "cosigned",
                Trait.ring(Orbit.Look.WEAVE, Seat.CASTER, 0.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0));
        add(t, "handover",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.9),
                Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 0.6));
        add(t, "second_chair",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.75, 0.9),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.8));
        add(t, "witness_mark",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 0.7),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.4),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.4));
        add(t, "over_the_shoulder",
                Trait.ring(Orbit.Look.HALO, Seat.TARGET, 1.1),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 0.1, 2.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.95));
        add(t, "shared_circle",
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 4.8),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0));
        add(t, "debt_note",
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.5),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 0.3));
        add(t, "chorus",
                Trait.ring(Orbit.Look.SWELL, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 7.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0));
        add(t, "correction",
                Trait.ring(Orbit.Look.WEAVE, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 0.8));
        add(t, "refusal",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 1.1, 1.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.9));
        add(t, "apprentice",
                Trait.ring(Orbit.Look.HALO, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 0.9));
        add(t, "toll_shared",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 7.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0));
        add(t, "blind_trust",
                Trait.ring(Orbit.Look.PETALS, Seat.CASTER, 0.6),
                Trait.ring(Orbit.Look.PETALS, Seat.TARGET, 0.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0));
        add(t, "answer",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 1.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.3),
                Trait.mark(Sfx.Kind.FROST, Seat.CASTER, 1.0));
        add(t, "signature",
                Trait.ring(Orbit.Look.PETALS, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.3));
        add(t, "splint",
                Trait.ring(Orbit.Look.WEAVE, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 0.73, 1.1));
        add(t, "blood_stopper",
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 0.27, 0.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.0));
        add(t, "slow_draught",
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.24, 1.1),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 1.5),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.55));
        add(t, "second_wind",
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.9, 1.0),
                Trait.outline(Outline.Style.SWEEP, Seat.CASTER),
                Trait.outline(Outline.Style.SOFT, Seat.CASTER));
        add(t, "set_bone",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 0.6, 0.9),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.87, 1.3));
        add(t, "numb",
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.55, 0.9),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 0.9));
        add(t, "fever",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 3.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 0.9, 4.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0));
        add(t, "held_breath",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.55),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.8),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.7));
        add(t, "steady_hand",
                Trait.ring(Orbit.Look.WEAVE, Seat.CASTER, 0.5),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.6),
                Trait.mark(Sfx.Kind.SLASH, Seat.CASTER, 0.9));
        add(t, "sleep",
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.5, 0.7),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 0.55),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.6));
        add(t, "constitution",
                Trait.ring(Orbit.Look.TEETH, Seat.CASTER, 1.1),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.3));
        add(t, "shock",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 2.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 1.2));
        add(t, "long_convalescence",
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 4.5),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 0.7, 1.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.0));
        add(t, "adrenaline",
                Trait.ring(Orbit.Look.PETALS, Seat.CASTER, 0.9),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 1.4),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 1.2));
        add(t, "second_skin",
                Trait.ring(Orbit.Look.TEETH, Seat.CASTER, 0.8, 1.1),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 0.6, 0.8),
                Trait.mark(Sfx.Kind.FROST, Seat.CASTER, 0.5, 1.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.0, 3.0));
        add(t, "palsy",
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.45, 0.7),
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 4.0));
        add(t, "clean_wound",
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 0.47, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.33, 0.5),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 0.6));
        add(t, "sober",
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 0.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0));
        add(t, "grafted_hand",
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 0.9),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.TARGET, 1.1));
        add(t, "marrow",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.95),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 1.0),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 2.6));
        add(t, "waking_nerve",
                Trait.outline(Outline.Style.VEINS, Seat.TARGET),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 3.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.35));
        add(t, "rigor",
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 4.8),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0));
        add(t, "drover",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.4),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.3),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0));
        // The arc sits on the target seat at 0.3, apart from the line arcs.
        add(t, "bell_wether",
                Trait.ring(Orbit.Look.HALO, Seat.TARGET, 0.55),
                Trait.mark(Sfx.Kind.ARC, Seat.TARGET, 0.3));
        add(t, "cull",
                Trait.outline(Outline.Style.CROSS, Seat.TARGET),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0));
        add(t, "broken_in",
                Trait.ring(Orbit.Look.WEAVE, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.6));
        // Against tempering the shockwaves split them: 1.6 exceeds 1.0 × 1.5.
        add(t, "lure",
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 1.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.6));
        add(t, "kennel",
                Trait.ring(Orbit.Look.HALO, Seat.TARGET, 0.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.0));
        add(t, "blood_trail",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.2, 0.5),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.1));
        add(t, "hobbled_beast",
                Trait.ring(Orbit.Look.TEETH, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.2));
        add(t, "milking",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 8.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.6));
        add(t, "beast_speech",
                Trait.ring(Orbit.Look.HALO, Seat.TARGET, 0.4),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0));
        add(t, "stand",
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.3),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.0));
        add(t, "rut",
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.45),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.6),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.6));
        // A TEETH ground ring at 8.0 against downhill's 4.0 is out of band (8.0 > 6.0).
        add(t, "sheepfold",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0));
        add(t, "carrion_call",
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.2));
        // Single line arc from 1.0 to 10.0, in band with feint's 0.7 to 2.0 (1.0 <= 3.0).
        add(t, "rein", Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 10.0));
        add(t, "skinning",
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 1.2),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.7));
        add(t, "quiet_herd",
                Trait.ring(Orbit.Look.WEAVE, Seat.TARGET, 0.55),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.0));
        add(t, "bolt_hole",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 0.9),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.0));
        add(t, "hunts_end",
                Trait.mark(Sfx.Kind.SLASH, Seat.TARGET, 1.6),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.35));
        add(t, "packbond",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.6),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.32));
        add(t, "long_watch",
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 1.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.GHOST, Seat.TARGET, 1.8));
        add(t, "stillbirth",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.7),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.0));
        add(t, "sure_foot",
                Trait.ring(Orbit.Look.TEETH, Seat.CASTER, 0.7),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.9),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.CASTER, 0.55));
        add(t, "long_stride",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.25));
        add(t, "deep_wade",
                Trait.ring(Orbit.Look.SWELL, Seat.CASTER, 1.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.3),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.9),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.18));
        add(t, "windward",
                Trait.ring(Orbit.Look.WEAVE, Seat.CASTER, 1.3),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.2),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 9.0));
        add(t, "stair",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 10.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.3));
        add(t, "rope",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.0));
        // Matches shared_circle despite SWELL against WEAVE: rings 4.0 and 4.8 pass, and
        // shockwaves 6.4 and 6.0 pass.
        add(t, "downhill",
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.4));
        add(t, "sledge",
                Trait.ring(Orbit.Look.TEETH, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 3.0),
                Trait.mark(Sfx.Kind.SCORCH, Seat.GROUND, 0.45, 1.0));
        add(t, "hoofsure",
                Trait.ring(Orbit.Look.HALO, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.7),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.6),
                Trait.outline(Outline.Style.SHEEN, Seat.TARGET));
        add(t, "marching_road",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 20.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.3));
        add(t, "way_marked",
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 0.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 6.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.2));
        add(t, "ferry",
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.4));
        // A lone ground arc at 0.38, the same trait long_walk declares among its others.
        add(t, "backtrack", Trait.mark(Sfx.Kind.ARC, Seat.GROUND, 0.38));
        add(t, "pass",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 14.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 2.0),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.2, 16.0));
        add(t, "foot_sore",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 0.7));
        add(t, "landmark",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 40.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.8));
        add(t, "portage",
                Trait.ring(Orbit.Look.SWELL, Seat.TARGET, 1.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.4),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0));
        add(t, "nightfall_watch",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.3),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.1));
        add(t, "cut_corner",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.4));
        add(t, "watched_path",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 4.0),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.35));
        // The ground burst at 0.28 is in band with stair's 0.3 and masons_line's 0.30.
        add(t, "fast_water",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 16.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.28));
        add(t, "windbreak",
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 5.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.3));
        // A lone caster ghost at 1.8. The ghosts declared elsewhere sit on other seats or beside
        // other traits.
        add(t, "afterimage", Trait.mark(Sfx.Kind.GHOST, Seat.CASTER, 1.8));
        add(t, "mirror",
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.2));
        add(t, "dazzle",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.45),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.4),
                Trait.glare(Screen.Glare.DAZZLE, Seat.GROUND, 6.0));
        // LOOK at reach 0.0 is unsized, so it can match only another unsized LOOK grade on the
        // caster.
        add(t, "long_look",
                Trait.ring(Orbit.Look.HALO, Seat.LINE, 0.5, 1.6),
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 30.0),
                Trait.grade(Screen.Grade.LOOK, Seat.CASTER, 0.0));
        add(t, "ghostlight",
                Trait.ring(Orbit.Look.HALO, Seat.GROUND, 0.4),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.35),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 9.6),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.4));
        add(t, "sealed_eye",
                Trait.ring(Orbit.Look.TEETH, Seat.TARGET, 0.45),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 0.55),
                Trait.outline(Outline.Style.BLIND, Seat.TARGET));
        add(t, "makers_mark",
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 0.7),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.5));
        add(t, "colour_line",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 24.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.2));
        add(t, "overlook",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 50.0),
                Trait.ring(Orbit.Look.HALO, Seat.LINE, 0.3, 1.1),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.6));
        add(t, "bright_hour",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 7.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.0),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 2.2));
        add(t, "blind_spot",
                Trait.ring(Orbit.Look.WEAVE, Seat.CASTER, 1.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 1.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.1));
        add(t, "banked_fire",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.4),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.8));
        add(t, "draw",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 14.0),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.9),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.6),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.4));
        add(t, "quench",
                Trait.mark(Sfx.Kind.FROST, Seat.TARGET, 0.9),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.8),
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 1.2),
                Trait.outline(Outline.Style.SHEEN, Seat.TARGET));
        add(t, "ashfall",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.6),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.6),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.6, 2.0));
        add(t, "forge_hand",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.8),
                Trait.mark(Sfx.Kind.FLAME, Seat.CASTER, 0.55),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.7),
                Trait.mark(Sfx.Kind.SMOKE, Seat.CASTER, 0.6));
        add(t, "cinder",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.45));
        add(t, "slow_match",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 5.0),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.35),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 0.9));
        add(t, "fireproof",
                Trait.ring(Orbit.Look.WEAVE, Seat.TARGET, 1.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.TARGET, 1.1),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 1.3));
        add(t, "bellows",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 4.2),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.55),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 0.5));
        add(t, "smoulder",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.6),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.35));
        add(t, "the_char",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 1.5),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.5));
        add(t, "backdraught",
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 2.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 7.7),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.22, 18.0));
        add(t, "cold_forge",
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.FROST, Seat.GROUND, 1.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.8));
        add(t, "firewalk",
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.6),
                Trait.outline(Outline.Style.FLAME, Seat.CASTER));
        add(t, "kiln",
                Trait.ring(Orbit.Look.SWELL, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 2.0),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.2));
        add(t, "flashover",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 5.4),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.6),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 2.4),
                Trait.mark(Sfx.Kind.SHAKE, Seat.GROUND, 0.16, 14.0));
        add(t, "ember_line",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 1.0, 12.0),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.4));
        add(t, "low_smoke",
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 4.9),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 5.6),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 1.8));
        add(t, "tempering",
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 1.1),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.0));
        add(t, "wildfire",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 8.1),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.6),
                Trait.mark(Sfx.Kind.HAZE, Seat.GROUND, 2.2),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.4));
        add(t, "hephaestus_forge",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.3),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 0.8),
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 0.9));
        add(t, "lantern",
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 1.0),
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.3),
                Trait.body(object(), "lantern", Seat.GROUND));
        // Both screen traits have reach 0.0 and are unsized. The WALL glare in glare has reach
        // 24.0, so the two never match.
        add(t, "nightsight",
                Trait.ring(Orbit.Look.HALO, Seat.CASTER, 0.55),
                Trait.mark(Sfx.Kind.BURST, Seat.CASTER, 0.5),
                Trait.grade(Screen.Grade.SIGHT, Seat.CASTER, 0.0),
                Trait.glare(Screen.Glare.WALL, Seat.CASTER, 0.0));
        add(t, "shuttered_eye",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.CASTER, 0.9),
                Trait.mark(Sfx.Kind.HAZE, Seat.CASTER, 0.25));
        add(t, "cast_shadow",
                Trait.mark(Sfx.Kind.SMOKE, Seat.TARGET, 1.4),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.3));
        add(t, "dark_lantern",
                Trait.mark(Sfx.Kind.SMOKE, Seat.GROUND, 2.0),
                Trait.ring(Orbit.Look.TEETH, Seat.GROUND, 12.0),
                Trait.grade(Screen.Grade.LANTERN, Seat.GROUND, 12.0));
        add(t, "lookback",
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 6.0),
                Trait.mark(Sfx.Kind.GHOST, Seat.TARGET, 1.8));
        add(t, "signal",
                Trait.mark(Sfx.Kind.FLAME, Seat.GROUND, 0.6),
                Trait.mark(Sfx.Kind.BURST, Seat.GROUND, 3.0));
        // The caster glare GLARE/WALL at 24.0 is sized, apart from nightsight's unsized one.
        add(t, "glare",
                Trait.mark(Sfx.Kind.ARC, Seat.LINE, 24.0),
                Trait.mark(Sfx.Kind.FRACTURE, Seat.TARGET, 0.8),
                Trait.glare(Screen.Glare.WALL, Seat.CASTER, 24.0));
        // reading_light_glow splits at its first underscore into family reading and element
        // light_glow, and only reading takes part in likeness.
        add(t, "reading_light", Trait.vfx("reading_light_glow", Seat.CASTER));
        add(t, "silhouette",
                Trait.ring(Orbit.Look.WEAVE, Seat.GROUND, 12.0),
                Trait.mark(Sfx.Kind.BURST, Seat.TARGET, 0.5),
                Trait.outline(Outline.Style.LINE, Seat.TARGET));
        // The ground fracture and the ground shockwave share a size of 1.5 but differ in kind, so
        // both stay beside the EDGE outline.
        add(t, "false_wall",
                Trait.mark(Sfx.Kind.FRACTURE, Seat.GROUND, 1.5),
                Trait.outline(Outline.Style.EDGE, Seat.GROUND),
                Trait.mark(Sfx.Kind.SHOCKWAVE, Seat.GROUND, 1.5));
    }

}
