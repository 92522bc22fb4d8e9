package dev.evrevik.inkwright.common.spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Picks the visual families a figure uses: the cast family, the scar, the landing impact and the
 * recoil. Each choice is scored from the figure's declared marks, its ink form, its sheet and its
 * reach, and a step lets callers walk through the ranked alternatives.
 */
public final class FigureLook {

    /**
     * The families each bearing may use. {@code none} is the fallback pool for unknown bearings,
     * and {@code scar} is the pool the scar draws from.
     */
    private static final Map<String, String[]> POOLS = new LinkedHashMap<>();
    static {
        POOLS.put("bolt",   new String[]{"bolt", "spear", "orb", "shards", "comet", "lance"});
        POOLS.put("ray",    new String[]{"beam", "lance", "spear", "shards"});
        POOLS.put("touch",  new String[]{"blade", "burst", "crown", "flare", "lance", "pillar", "spiral", "strike", "geyser", "nova", "shards", "column", "serpent"});
        POOLS.put("zone",   new String[]{"nova", "pillar", "sigil", "crown", "portal", "crack", "column", "circle", "runes", "rain", "geyser", "spiral", "flare", "burst", "strike", "serpent"});
        POOLS.put("sigil",  new String[]{"circle", "runes", "sigil", "crack", "portal", "column", "spiral", "nova", "crown"});
        POOLS.put("self",   new String[]{"aura", "ward", "wisp", "crown", "spiral", "circle", "runes", "sigil", "flare", "column", "pillar", "nova", "serpent"});
        POOLS.put("none",   new String[]{"burst", "nova", "flare", "shards", "spiral", "pillar", "serpent"});
        POOLS.put("scar",   new String[]{"nova", "pillar", "sigil", "crown", "column", "rain", "geyser", "spiral", "flare", "burst", "strike"});
    }

    /** The families each mark leans toward, most telling first. */
    private static final Map<String, String[]> MARK_LEAN = new LinkedHashMap<>();
    static {
        MARK_LEAN.put("FLAME",     new String[]{"column", "geyser", "spiral", "pillar", "burst", "comet"});
        MARK_LEAN.put("SCORCH",    new String[]{"crack", "nova", "burst", "blade", "rain", "beam"});
        MARK_LEAN.put("FROST",     new String[]{"shards", "crown", "spiral", "sigil", "lance", "circle"});
        MARK_LEAN.put("FRACTURE",  new String[]{"crack", "shards", "strike", "spear", "blade", "burst"});
        MARK_LEAN.put("SLASH",     new String[]{"blade", "lance", "spear", "shards", "beam", "crown"});
        MARK_LEAN.put("ARC",       new String[]{"strike", "bolt", "beam", "flare", "spiral", "wisp"});
        MARK_LEAN.put("SHOCKWAVE", new String[]{"nova", "portal", "circle", "crown", "pillar", "burst"});
        MARK_LEAN.put("BURST",     new String[]{"burst", "flare", "nova", "shards", "orb", "geyser"});
        MARK_LEAN.put("HAZE",      new String[]{"wisp", "aura", "rain", "portal", "sigil", "orb"});
        MARK_LEAN.put("SMOKE",     new String[]{"wisp", "rain", "aura", "crack", "portal", "ward"});
        MARK_LEAN.put("SHAKE",     new String[]{"strike", "pillar", "column", "crack", "geyser", "burst"});
    }

    /** The families each ink form leans toward, most telling first. */
    private static final Map<FigureInk.Form, String[]> FORM_LEAN = new LinkedHashMap<>();
    static {
        FORM_LEAN.put(FigureInk.Form.RING,    new String[]{"nova", "circle", "portal", "crown", "ward", "aura", "sigil", "orb"});
        FORM_LEAN.put(FigureInk.Form.SPIRAL,  new String[]{"spiral", "column", "geyser", "comet", "wisp", "flare"});
        FORM_LEAN.put(FigureInk.Form.LATTICE, new String[]{"crack", "runes", "shards", "sigil", "circle", "ward"});
        FORM_LEAN.put(FigureInk.Form.CHEVRONS, new String[]{"blade", "lance", "spear", "bolt", "shards", "strike"});
        FORM_LEAN.put(FigureInk.Form.SCATTER, new String[]{"rain", "wisp", "burst", "shards", "aura", "comet"});
        FORM_LEAN.put(FigureInk.Form.CROSS,   new String[]{"strike", "pillar", "crack", "beam", "burst", "lance"});
        FORM_LEAN.put(FigureInk.Form.COLUMNS, new String[]{"pillar", "column", "crown", "spiral", "beam", "geyser"});
        FORM_LEAN.put(FigureInk.Form.PETALS,  new String[]{"crown", "flare", "nova", "orb", "circle", "portal"});
    }

    /** The families each ink sheet leans toward, indexed by sheet (wrapped). */
    private static final String[][] SHEET_LEAN = {
            {"orb", "nova", "circle", "aura", "pillar", "ward"},
            {"blade", "shards", "spear", "lance", "crack", "bolt"},
            {"crack", "shards", "rain", "sigil", "geyser", "runes"},
            {"runes", "sigil", "circle", "crown", "portal", "flare"},
            {"runes", "circle", "sigil", "portal", "flare", "column"},
            {"orb", "flare", "crown", "wisp", "nova", "comet"},
            {"strike", "pillar", "crack", "burst", "beam", "lance"},
            {"column", "geyser", "burst", "comet", "flare", "spiral"},
            {"wisp", "rain", "aura", "portal", "nova", "ward"},
    };

    /** Upper bounds of the reach bands that index {@link #REACH_LEAN}. */
    private static final double[] REACH_EDGE = {1.5, 4.0, 10.0, Double.MAX_VALUE};

    private static final String[][] REACH_LEAN = {
            {"flare", "orb", "wisp", "blade", "lance", "burst"},      // close
            {"crown", "spiral", "pillar", "sigil", "shards", "geyser"}, // near
            {"nova", "portal", "circle", "runes", "column", "rain"},  // far
            {"crack", "beam", "strike", "column", "portal", "nova"},  // farthest
    };

    /** Weight of the form's lean in a family's score. */
    private static final double FORM_W = 1.55;

    /** Weight of the sheet's lean in a family's score. */
    private static final double SHEET_W = 1.15;

    /** Weight of the reach's lean in a family's score. */
    private static final double REACH_W = 0.85;

    /** Share of a pool kept as the figure's kindred families. */
    private static final double KINDRED = 0.45;

    /** Scores closer than this count as a tie; ties keep the pool's own order. */
    private static final double TIE = 1e-9;

    /**
     * Cached weight of each mark: the log of how rare it is among all declared figures, so a
     * mark carried by every figure weighs nothing.
     */
    private static volatile Map<String, Double> WEIGHTS;

    /**
     * Lazily built and cached for good; two threads may both build it, and the last write wins.
     * Marks never declared by any figure are absent here, so callers weigh them at 1.0.
     */
    private static Map<String, Double> weights() {
        Map<String, Double> got = WEIGHTS;
        if (got != null) return got;
        Map<String, List<Semblance.Trait>> declared = Semblance.declared();
        Map<String, Integer> carried = new LinkedHashMap<>();
        for (List<Semblance.Trait> row : declared.values()) {
            // A TreeSet, so a mark declared twice on one figure still counts once toward how many
            // figures carry it.
            java.util.Set<String> kinds = new TreeSet<>();
            for (Semblance.Trait trait : row)
                if (trait.sort() == Semblance.Sort.MARK) kinds.add(trait.named());
            for (String kind : kinds) carried.merge(kind, 1, Integer::sum);
        }
        // Example: 20 figures, a mark carried by 5 gives log(20/5) ≈ 1.39, and one carried by all
        // 20 gives log(1) = 0.
        double rows = Math.max(1, declared.size());
        Map<String, Double> built = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> row : carried.entrySet())
            built.put(row.getKey(), Math.log(rows / Math.max(1, row.getValue())));
        WEIGHTS = built;
        return built;
    }

    private FigureLook() {}

    /**
     * What one figure brings to the reading: its path, the marks it declares, its farthest mark
     * reach, and the sheet and form it was inked in.
     */
    record Character(String path, List<String> kinds, double reach, int sheet, FigureInk.Form form) {}

    /** Reads a figure's marks, their farthest reach (-1 if none) and its ink look. */
    static Character characterOf(Spell figure) {
        String path = figure.id().m_135815_();
        java.util.Set<String> kinds = new TreeSet<>();
        // -1 stands for "no marks", which reachLean reads as the near band.
        double reach = -1;
        for (Semblance.Trait trait : Semblance.declared().getOrDefault(path, List.of()))
            if (trait.sort() == Semblance.Sort.MARK) {
                kinds.add(trait.named());
                // The reach is the largest most() over the figure's marks, not a sum.
                reach = Math.max(reach, trait.most());
            }
        FigureInk.Look ink = FigureInk.of(figure, 0);
        return new Character(path, new ArrayList<>(kinds), reach, ink.sheet(), ink.form());
    }

    /** How high a family ranks in a lean: 1 for the first entry, falling linearly, 0 if absent. */
    private static double affinity(String[] lean, String family) {
        // Example with a six-entry lean: first gives 6/6 = 1.0, third 4/6 ≈ 0.67, last 1/6 ≈ 0.17.
        for (int i = 0; i < lean.length; i++)
            if (lean[i].equals(family)) return (double) (lean.length - i) / lean.length;
        return 0;
    }

    /** The lean for a reach's band; a figure without a reach reads as near. */
    private static String[] reachLean(double reach) {
        if (reach < 0) return REACH_LEAN[1];
        // Band edges are inclusive: 4.0 reads as near, 4.01 as far.
        for (int i = 0; i < REACH_EDGE.length; i++) if (reach <= REACH_EDGE[i]) return REACH_LEAN[i];
        // Reached only when no edge compares true, such as for NaN or positive infinity, which
        // then read as farthest.
        return REACH_LEAN[REACH_LEAN.length - 1];
    }

    /**
     * How well a family fits a figure: each mark's lean scaled by the mark's weight, plus the
     * weighted leans of the form, sheet and reach.
     */
    static double score(Character who, String family) {
        double s = 0;
        Map<String, Double> weights = weights();
        for (String kind : who.kinds()) {
            String[] lean = MARK_LEAN.get(kind);
            if (lean != null) s += weights.getOrDefault(kind, 1.0) * affinity(lean, family);
        }
        // Every form must have an entry in FORM_LEAN, because a null lean here fails in affinity.
        s += FORM_W * affinity(FORM_LEAN.get(who.form()), family);
        // floorMod wraps any sheet, including negatives, onto the nine rows: -1 maps to row 8, and
        // 10 to row 1.
        s += SHEET_W * affinity(SHEET_LEAN[Math.floorMod(who.sheet(), SHEET_LEAN.length)], family);
        s += REACH_W * affinity(reachLean(who.reach()), family);
        return s;
    }

    /**
     * The best-scoring share of a pool (between 3 and 6 entries), best first; ties keep the
     * pool's order.
     */
    private static List<String> kindred(Character who, String[] pool) {
        double[] scores = new double[pool.length];
        for (int i = 0; i < pool.length; i++) scores[i] = score(who, pool[i]);
        boolean[] taken = new boolean[pool.length];
        // The share is clamped to 3..6. A 4-entry pool gives round(1.8) = 2, raised to 3. A
        // 9-entry pool gives 4. A 13-entry pool gives round(5.85) = 6, and a 16-entry pool gives
        // 7, cut to 6.
        int k = Math.max(3, Math.min(6, (int) Math.round(pool.length * KINDRED)));
        List<String> out = new ArrayList<>(k);
        // The n < pool.length test keeps pools shorter than three from running out of entries.
        for (int n = 0; n < k && n < pool.length; n++) {
            int best = -1;
            // Scores are never negative, so the first untaken entry is always picked and best is
            // never -1 here.
            double bestScore = -1e9;
            for (int i = 0; i < pool.length; i++)
                if (!taken[i] && scores[i] > bestScore + TIE) { best = i; bestScore = scores[i]; }
            taken[best] = true;
            out.add(pool[best]);
        }
        return out;
    }

    /** The family this casting should take, or {@code null} without a figure. */
    @Nullable
    public static String family(@Nullable Spell figure, String bearing) {
        return family(figure, bearing, 0);
    }

    /**
     * The family at roll {@code step}: the figure's kindred families from the bearing's pool,
     * entered at an offset taken from the figure's spokes and sides.
     */
    @Nullable
    public static String family(@Nullable Spell figure, String bearing, int step) {
        if (figure == null) return null;
        Character who = characterOf(figure);
        // An unknown bearing falls back to the "none" pool.
        List<String> near = kindred(who, POOLS.getOrDefault(bearing, POOLS.get("none")));
        int spokes = FigureInk.spokesOf(who.path());
        int sides = FigureInk.sidesOf(who.path());
        // floorMod lets negative steps wrap. Example: spokes 2, sides 3, step 0 and 5 kindred give
        // 15 mod 5 = 0, the best-scoring family. Steps 0 to familyChoices-1 each visit a different
        // family.
        return near.get(Math.floorMod(spokes * 6 + sides + step, near.size()));
    }

    /** How many families the roll can walk through for this bearing. */
    public static int familyChoices(@Nullable Spell figure, String bearing) {
        if (figure == null) return 0;
        // Matches the list size family() indexes into, so it is the period of the step roll.
        return kindred(characterOf(figure), POOLS.getOrDefault(bearing, POOLS.get("none"))).size();
    }

    /** The scar family, or {@code null} without a figure. */
    @Nullable
    public static String scar(@Nullable Spell figure) {
        return scar(figure, 0);
    }

    /** The scar family at roll {@code step}, drawn from the scar pool. */
    @Nullable
    public static String scar(@Nullable Spell figure, int step) {
        if (figure == null) return null;
        Character who = characterOf(figure);
        List<String> near = kindred(who, POOLS.get("scar"));
        // a different offset from family() so the two do not move in lockstep
        int spokes = FigureInk.spokesOf(who.path());
        int sides = FigureInk.sidesOf(who.path());
        // Example: sides 3, spokes 2 and 5 kindred give 23 mod 5 = 3, where family() would give 0.
        return near.get(Math.floorMod(sides * 7 + spokes + step, near.size()));
    }

    /** The impact ids a landing may take. */
    private static final String[] IMPACTS = {
            "impact_arc", "impact_crack", "impact_dust", "impact_embers", "impact_flash", "impact_frost",
            "impact_landing", "impact_ring", "impact_shards", "impact_sparks", "impact_splash", "impact_void",
            "impact_leaves", "impact_blood", "impact_shade",
    };

    /** Impacts that take the lean of a sibling impact when scored. */
    private static final Map<String, String> STANDS_IN_FOR = Map.of(
            "impact_leaves", "impact_dust", "impact_blood", "impact_splash", "impact_shade", "impact_void");

    /** The impacts each mark leans toward, most telling first. */
    private static final Map<String, String[]> IMPACT_LEAN = new LinkedHashMap<>();
    static {
        IMPACT_LEAN.put("FLAME",     new String[]{"impact_embers", "impact_flash", "impact_dust"});
        IMPACT_LEAN.put("SCORCH",    new String[]{"impact_embers", "impact_dust", "impact_crack"});
        IMPACT_LEAN.put("FROST",     new String[]{"impact_frost", "impact_shards", "impact_crack"});
        IMPACT_LEAN.put("FRACTURE",  new String[]{"impact_crack", "impact_shards", "impact_landing"});
        IMPACT_LEAN.put("SLASH",     new String[]{"impact_shards", "impact_sparks", "impact_splash"});
        IMPACT_LEAN.put("ARC",       new String[]{"impact_arc", "impact_sparks", "impact_flash"});
        IMPACT_LEAN.put("SHOCKWAVE", new String[]{"impact_ring", "impact_dust", "impact_landing"});
        IMPACT_LEAN.put("BURST",     new String[]{"impact_flash", "impact_sparks", "impact_embers"});
        IMPACT_LEAN.put("HAZE",      new String[]{"impact_dust", "impact_void", "impact_splash"});
        IMPACT_LEAN.put("SMOKE",     new String[]{"impact_void", "impact_dust", "impact_splash"});
        IMPACT_LEAN.put("SHAKE",     new String[]{"impact_landing", "impact_crack", "impact_dust"});
    }

    /** The recoil each mark leans toward. */
    private static final Map<String, String> RECOIL_LEAN = new LinkedHashMap<>();
    static {
        RECOIL_LEAN.put("FLAME",     "recoil_flash");
        RECOIL_LEAN.put("SCORCH",    "recoil_flash");
        RECOIL_LEAN.put("ARC",       "recoil_flash");
        RECOIL_LEAN.put("BURST",     "recoil_flash");
        RECOIL_LEAN.put("SHOCKWAVE", "recoil_ring");
        RECOIL_LEAN.put("HAZE",      "recoil_ring");
        RECOIL_LEAN.put("SMOKE",     "recoil_ring");
        RECOIL_LEAN.put("SHAKE",     "recoil_kick");
        RECOIL_LEAN.put("FRACTURE",  "recoil_kick");
        RECOIL_LEAN.put("SLASH",     "recoil_kick");
        RECOIL_LEAN.put("FROST",     "recoil_kick");
    }

    private static final String[] RECOILS =
            {"recoil_flash", "recoil_kick", "recoil_ring"};

    /**
     * The figure's most telling mark: the heaviest by weight, with the mark's reach as a tiny
     * tie-break; {@code null} if the figure declares no marks.
     */
    @Nullable
    private static String telling(Spell figure) {
        Map<String, Double> weights = weights();
        String best = null;
        double bestWeight = -1.0;
        // A mark declared more than once is considered once per declaration, each with its own
        // most().
        for (Semblance.Trait trait : Semblance.declared().getOrDefault(figure.id().m_135815_(), List.of())) {
            if (trait.sort() != Semblance.Sort.MARK) continue;
            // The reach term is 0.0001 per unit, so it only separates marks of near-equal weight.
            // On an exact tie the first declared mark stays.
            double w = weights.getOrDefault(trait.named(), 1.0) + trait.most() * 0.0001;
            if (w > bestWeight) {
                best = trait.named();
                bestWeight = w;
            }
        }
        return best;
    }

    @Nullable
    public static String landing(@Nullable Spell figure, String elementImpact) {
        return landing(figure, elementImpact, 0);
    }

    /**
     * The landing impact at roll {@code step}: every impact ranked by the telling mark's lean
     * plus a per-figure seeded jitter, with a bonus for {@code elementImpact}. Returns
     * {@code null} without a figure or when its telling mark has no lean.
     */
    @Nullable
    public static String landing(@Nullable Spell figure, String elementImpact, int step) {
        if (figure == null) return null;
        // With no marks, telling() gives null, and the get on a LinkedHashMap then yields null
        // rather than throwing.
        String[] lean = IMPACT_LEAN.get(telling(figure));
        if (lean == null) return null;
        String path = figure.id().m_135815_();
        List<String> ranked = new ArrayList<>(List.of(IMPACTS));
        Map<String, Double> score = new HashMap<>();
        // an element impact with a stand-in swaps leans with that stand-in
        String replaced = elementImpact == null ? null : STANDS_IN_FOR.get(elementImpact);
        for (String id : IMPACTS) {
            String as = id;
            // Example: element "impact_leaves" stands in for "impact_dust". Leaves is scored with
            // dust's lean and jitter, and dust with leaves'. The +0.55 bonus still goes to leaves
            // itself.
            if (replaced != null && id.equals(elementImpact)) as = replaced;
            else if (replaced != null && id.equals(replaced)) as = elementImpact;
            // The lean is worth up to 2.0; with a three-entry lean that is 2.0, 1.33 or 0.67. The
            // seeded jitter keyed on path and id adds up to 0.9, so a figure's ranking is stable
            // across calls.
            double v = 2.0 * affinity(lean, as)
                    + 0.9 * (FigureInk.seed(path + "|" + as) % 1024 / 1024.0);
            if (id.equals(elementImpact)) v += 0.55; // the element's own impact is favoured
            score.put(id, v);
        }
        // List.sort is stable, so equal scores keep the IMPACTS order.
        ranked.sort((a, b) -> Double.compare(score.get(b), score.get(a)));
        // Every impact is ranked, so landingChoices() is IMPACTS.length and any step, including a
        // negative one, lands on one of them.
        return ranked.get(Math.floorMod(step, ranked.size()));
    }

    /** How many impacts the landing roll can walk through. */
    public static int landingChoices() {
        return IMPACTS.length;
    }

    /** The figure's own recoil, or {@code null} without a figure or a leaning mark. */
    @Nullable
    public static String recoil(@Nullable Spell figure) {
        return recoil(figure, 0);
    }

    /**
     * The recoil at roll {@code step}: the figure's own recoil first, then the other recoils in
     * their listed order.
     */
    @Nullable
    public static String recoil(@Nullable Spell figure, int step) {
        if (figure == null) return null;
        String own = RECOIL_LEAN.get(telling(figure));
        // Step 0, or a figure without a leaning mark, returns own directly; with no own recoil
        // every step gives null.
        if (own != null && step != 0) {
            List<String> order = new ArrayList<>();
            order.add(own);
            for (String r : RECOILS)
                if (!r.equals(own)) order.add(r);
            // Every RECOIL_LEAN value is in RECOILS, so order always holds three entries. Example:
            // own "recoil_kick" gives [kick, flash, ring], and step 1 gives flash.
            return order.get(Math.floorMod(step, order.size()));
        }
        return own;
    }

    public static int recoilChoices() {
        return RECOILS.length;
    }
}
