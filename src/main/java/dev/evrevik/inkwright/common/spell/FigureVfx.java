/*
 * Maps each spell figure to the named visual effects it plays when cast, in flight, on landing,
 * while lingering and as recoil, and spawns them in the world. load reads authored rows from a
 * shipped JSON resource and then an optional config file, records every problem in a fault map and
 * validates the rows against the spell registry and the effect table. resolve combines a figure's
 * authored row with defaults derived from its bearing and verb, caches the result, and on first
 * use with effects present varies duplicate looks so figures stay distinct. The onCast, onLoose
 * and onImpact hooks resolve a wiring and hand ids, positions, directions and clamped scales to
 * Sfx.
 */
package dev.evrevik.inkwright.common.spell;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.glyph.Bearing;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModGlyphs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class FigureVfx {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Classpath resource read first by load; a missing resource is recorded as a fault rather than
     * thrown.
     */
    private static final String SHIPPED = "/assets/inkwright/wiring.json";

    /**
     * Accepted element names; check rejects any authored element outside this list, and its order
     * appears in that fault message.
     */
    public static final List<String> ELEMENTS = List.of(
            "fire", "frost", "storm", "void", "holy", "nature", "blood",
            "stone", "water", "wind", "arcane", "shadow", "iron");

    /**
     * Default landing effect per element, used when FigureLook supplies none; derive falls back to
     * impact_flash for an element missing here.
     */
    private static final Map<String, String> IMPACT_OF = Map.ofEntries(
            Map.entry("fire", "impact_embers"),
            Map.entry("frost", "impact_frost"),
            Map.entry("storm", "impact_arc"),
            Map.entry("void", "impact_void"),
            Map.entry("holy", "impact_ring"),
            Map.entry("nature", "impact_leaves"),
            Map.entry("blood", "impact_blood"),
            Map.entry("stone", "impact_crack"),
            Map.entry("water", "impact_splash"),
            Map.entry("wind", "impact_dust"),
            Map.entry("arcane", "impact_flash"),
            Map.entry("shadow", "impact_shade"),
            Map.entry("iron", "impact_sparks"));

    /**
     * Default recoil per element for bolt figures, used when FigureLook.recoil returns null; an
     * element missing here falls back to recoil_kick.
     */
    private static final Map<String, String> RECOIL_OF = Map.ofEntries(
            Map.entry("fire", "recoil_flash"),
            Map.entry("frost", "recoil_kick"),
            Map.entry("storm", "recoil_flash"),
            Map.entry("void", "recoil_ring"),
            Map.entry("holy", "recoil_ring"),
            Map.entry("nature", "recoil_kick"),
            Map.entry("blood", "recoil_kick"),
            Map.entry("stone", "recoil_ring"),
            Map.entry("water", "recoil_kick"),
            Map.entry("wind", "recoil_kick"),
            Map.entry("arcane", "recoil_flash"),
            Map.entry("shadow", "recoil_kick"),
            Map.entry("iron", "recoil_flash"));

    /**
     * One authored row: null means the moment was not authored and keeps its derived effect, an
     * empty string silences it, and scale multiplies every spawn size.
     */
    public record Entry(String element, @Nullable String cast, @Nullable String travel,
             @Nullable String impact, @Nullable String linger, @Nullable String recoil, float scale) {
        static final Entry NONE = new Entry("", null, null, null, null, null, 1f);
    }

    /**
     * Resolved effect ids, with null meaning nothing plays at that moment, plus the row they came
     * from so callers can tell authored from derived choices.
     */
    public record Wiring(String element, @Nullable String cast, @Nullable String travel,
             @Nullable String impact, @Nullable String linger, @Nullable String recoil,
             float scale, int loopTicks, Entry explicit) {

        /**
         * Only authored empties count: derive turns an empty name into null, so the resolved
         * fields cannot show a silenced moment.
         */
        public boolean silenced() {
            final Entry e = explicit;
            for (final String id : new String[]{e.cast(), e.travel(), e.impact(), e.linger(), e.recoil()}) {
                if (id != null && id.isEmpty()) return true;
            }
            return false;
        }

        /**
         * Ids in the fixed order cast, travel, impact, linger, recoil; lookKey sorts them, so this
         * order does not affect the distinctness check.
         */
        public List<String> effects() {
            final List<String> ids = new ArrayList<>();
            for (final String id : new String[]{cast, travel, impact, linger, recoil}) {
                if (id != null && !id.isEmpty()) ids.add(id);
            }
            return ids;
        }
    }

    /**
     * Authored rows keyed by figure path in read order; a config row with the same path replaces
     * the shipped one because both reads put into this map.
     */
    private static final Map<String, Entry> BOOK = new LinkedHashMap<>();

    /**
     * Resolved wirings by figure path; cleared by load and filled by ensureDistinct and resolve.
     */
    private static final Map<String, Wiring> CACHE = new LinkedHashMap<>();

    /**
     * Problems keyed by figure path or a _wiring key; a later put for the same key replaces the
     * earlier message, so each figure reports only its last fault.
     */
    private static final Map<String, String> FAULTS = new LinkedHashMap<>();
    private static boolean loaded;

    /**
     * Set once ensureDistinct has run with effects present; only load resets it, so distinct looks
     * are assigned once per load.
     */
    private static boolean distinct;

    private FigureVfx() {}

    /**
     * Everything is reset before reading so a reload never mixes old rows, cached wirings or
     * faults with new ones.
     */
    public static synchronized void load() {
        BOOK.clear();
        CACHE.clear();
        distinct = false;
        FAULTS.clear();

        try (InputStream in = FigureVfx.class.getResourceAsStream(SHIPPED)) {
            if (in == null) {
                FAULTS.put("_wiring", "assets/inkwright/wiring.json is not on the classpath; run tools/vfx_wire.py");
            } else {
                read(new InputStreamReader(in, StandardCharsets.UTF_8), "shipped");
            }
        } catch (IOException | RuntimeException bad) {
            // A parse or read failure partway through keeps any rows already put into BOOK; only
            // the failure message is recorded.
            FAULTS.put("_wiring", bad.getMessage() == null ? bad.toString() : bad.getMessage());
        }

        // The config file is read after the shipped resource so its rows override shipped ones
        // path by path; a missing config file is not a fault.
        final Path config = configFile();
        if (Files.isRegularFile(config)) {
            try (Reader r = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
                read(r, "config");
            } catch (IOException | RuntimeException bad) {
                FAULTS.put("_wiring(config)", bad.getMessage() == null ? bad.toString() : bad.getMessage());
            }
        }

        // Validation runs after both sources so a config row is checked against the same rules as
        // a shipped one.
        check();
        loaded = true;
        LOGGER.info("Inkwright: {} figures wired to effects, {} at fault",
                BOOK.size(), FAULTS.size());
        for (final var fault : FAULTS.entrySet()) {
            LOGGER.warn("  wiring {}: {}", fault.getKey(), fault.getValue());
        }
    }

    /**
     * Keys starting with an underscore are skipped, so the file can carry notes beside figure
     * rows; a non-object row is recorded as a fault and the rest still load.
     */
    private static void read(Reader reader, String source) {
        final JsonElement root = JsonParser.parseReader(reader);
        if (!root.isJsonObject()) {
            FAULTS.put("_wiring(" + source + ")", "the file must be one object of figure rows");
            return;
        }
        for (final var row : root.getAsJsonObject().entrySet()) {
            final String path = row.getKey();
            if (path.startsWith("_")) continue;
            if (!row.getValue().isJsonObject()) {
                FAULTS.put(path, "a row must be an object");
                continue;
            }
            final JsonObject o = row.getValue().getAsJsonObject();
            final String element = string(o, "element", "");
            // The element is lowercased, so "Fire" in the file matches "fire" in ELEMENTS.
            BOOK.put(path, new Entry(
                    element.toLowerCase(Locale.ROOT),
                    string(o, "cast", null),
                    string(o, "travel", null),
                    string(o, "impact", null),
                    string(o, "linger", null),
                    string(o, "recoil", null),
                    o.has("scale") ? o.get("scale").getAsFloat() : 1f));
        }
    }

    /**
     * A missing key and an explicit JSON null both give the fallback, so either leaves that moment
     * to be derived; a non-string value such as an object makes getAsString throw, which load
     * records as a _wiring fault.
     */
    private static @Nullable String string(JsonObject o, String key, @Nullable String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /**
     * Checks run on authored rows only; derived defaults are not validated here.
     */
    private static void check() {
        for (final var row : BOOK.entrySet()) {
            final String path = row.getKey();
            final Entry e = row.getValue();
            if (ModSpells.byId(new ResourceLocation("inkwright", path)) == null) {
                FAULTS.put(path, "names a figure that is not in the book");
                continue;
            }
            // An empty element is allowed because derive then takes the element from the verb.
            if (!e.element().isEmpty() && !ELEMENTS.contains(e.element())) {
                FAULTS.put(path, "'" + e.element() + "' is not an element; one of " + ELEMENTS);
            }
            // The spell lookup cannot be null here because unknown paths were skipped above, so
            // bearing is a real bearing name.
            final Spell spell = ModSpells.byId(new ResourceLocation("inkwright", path));
            final String bearing = spell == null ? "none" : bearingName(spell.bearing());
            final String[] moments = {"cast", "travel", "impact", "linger", "recoil"};
            final String[] ids = {e.cast(), e.travel(), e.impact(), e.linger(), e.recoil()};
            for (int i = 0; i < ids.length; i++) {
                final String id = ids[i];
                if (id == null || id.isEmpty()) continue;
                // A loop is accepted only as the linger of a self figure; for example a looping id
                // as a bolt's travel is recorded as a fault.
                final Effek.Entry effect = Effek.entry(id);
                if (effect == null) {
                    FAULTS.put(path, "is wired to an effect that does not exist: '" + id + "'");
                } else if (effect.loop() && (!"linger".equals(moments[i]) || !"self".equals(bearing))) {
                    // Only a self figure's linger is ever stopped, so a loop anywhere else would never end.
                    FAULTS.put(path, "plays the looping effect '" + id + "' as its " + moments[i]
                            + " at bearing " + bearing + "; only a Self linger is ever stopped");
                }
            }
        }
    }

    /**
     * Loads on first use and throws with every recorded fault in the message when any exist.
     */
    public static synchronized void enforce() {
        if (!loaded) load();
        if (!FAULTS.isEmpty()) {
            throw new IllegalStateException("FigureVfx: " + FAULTS.size()
                    + " wiring fault(s); a figure is wired to nothing: " + FAULTS);
        }
    }

    /**
     * Returns a snapshot copy, so later reloads do not change a map the caller already holds.
     */
    public static synchronized Map<String, String> faults() {
        if (!loaded) load();
        return Collections.unmodifiableMap(new LinkedHashMap<>(FAULTS));
    }

    public static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("inkwright").resolve("wiring.json");
    }

    /**
     * The cache is checked only after ensureDistinct, so the distinct pass, when it runs, fills
     * every figure's entry before any single figure is cached on its own.
     */
    public static synchronized Wiring resolve(Spell spell) {
        if (!loaded) load();
        ensureDistinct();
        final String path = spell.id().m_135815_();
        final Wiring cached = CACHE.get(path);
        if (cached != null) return cached;

        final Entry entry = BOOK.getOrDefault(path, Entry.NONE);
        final Wiring wiring = derive(spell, spell.bearing(), spell.verb(), entry);
        // Only cache once effects are known.
        if (Effek.count() > 0) {
            CACHE.put(path, wiring);
        }
        return wiring;
    }

    /**
     * Runs at most once per load, and not at all while Effek has no effects.
     */
    private static synchronized void ensureDistinct() {
        if (distinct || Effek.count() == 0) return;
        distinct = true;

        // Figures are walked in path order, so which of two clashing figures keeps its plain look
        // depends only on their paths.
        List<Spell> figures = new ArrayList<>(ModSpells.all().values());
        figures.sort(Comparator.comparing(s -> s.id().m_135815_()));
        final Set<String> worn = new HashSet<>();
        for (Spell figure : figures) {
            final String path = figure.id().m_135815_();
            final Entry entry = BOOK.getOrDefault(path, Entry.NONE);
            Wiring chosen = derive(figure, figure.bearing(), figure.verb(), entry, Variation.NONE);
            // The key is the sorted set of effect ids, so two figures whose wirings use the same
            // ids count as the same look regardless of moment.
            String key = lookKey(chosen);
            // An empty key (a fully silenced figure) never clashes; a non-empty key already in
            // worn sends the figure up the ladder.
            if (!key.isEmpty() && !worn.add(key)) {
                // Variations outward until the outline is new; colour is left untouched.
                outer: {
                    // The first ladder step whose key is unused is taken and its key recorded; if
                    // every step clashes, the figure keeps its plain wiring, duplicate or not.
                    for (Variation step : ladder(figure, bearingName(figure.bearing()))) {
                        Wiring candidate = derive(figure, figure.bearing(), figure.verb(), entry, step);
                        String k = lookKey(candidate);
                        if (!k.isEmpty() && worn.add(k)) {
                            chosen = candidate;
                            break outer;
                        }
                    }
                }
            }
            CACHE.put(path, chosen);
        }
    }

     /**
      * For example cast burst_fire and impact_embers give the key burst_fire+impact_embers.
      */
     static String lookKey(Wiring wiring) {
        return String.join("+", new TreeSet<>(wiring.effects()));
    }

    /**
     * Index 0 is each choice's default, so every loop starts at 1; the family count is raised to
     * at least 1 so a figure with no families still gets the other steps.
     */
    private static List<Variation> ladder(Spell figure, String bearing) {
        int families = Math.max(1, FigureLook.familyChoices(figure, bearing));
        int landings = FigureLook.landingChoices();
        int recoils = FigureLook.recoilChoices();
        List<Variation> out = new ArrayList<>();
        // Family first (the outline), single variations before any joint one.
        for (int f = 1; f < families; f++) out.add(new Variation(f, 0, 0, 0, 0));
        // With 3 families, 2 landings and 2 recoils the ladder holds 2 family, 1 landing, 1
        // recoil, 5 scar, 2 joint and 2 mark steps, 13 in all.
        for (int l = 1; l < landings; l++) out.add(new Variation(0, l, 0, 0, 0));
        for (int r = 1; r < recoils; r++) out.add(new Variation(0, 0, r, 0, 0));
        for (int s = 1; s < 6; s++) out.add(new Variation(0, 0, 0, s, 0));
        for (int f = 1; f < families; f++)
            for (int l = 1; l < landings; l++) out.add(new Variation(f, l, 0, 0, 0));
        // Mark runs from 1 to landings inclusive because derive uses mark minus one as the landing
        // index.
        for (int m = 1; m <= landings; m++) out.add(new Variation(0, 0, 0, 0, m));
        return out;
    }

    /**
     * Without a spell the wiring comes from the diagram alone with no authored row and no cache,
     * so it is rebuilt on every call.
     */
    public static Wiring resolve(Diagram diagram, @Nullable Spell spell) {
        if (spell != null) return resolve(spell);
        return derive(null, diagram.bearing(), diagram.verb(), Entry.NONE);
    }

     static Wiring derive(Bearing bearing, Verb verb, Entry entry) {
        return derive(null, bearing, verb, entry);
    }

     static Wiring derive(@Nullable Spell figure, Bearing bearing, Verb verb, Entry entry) {
        return derive(figure, bearing, verb, entry, Variation.NONE);
    }

     /**
      * Indexes into FigureLook's alternatives for each choice; 0 keeps the default, and mark above
      * 0 adds a landing where none was derived.
      */
     record Variation(int family, int landing, int recoil, int scar, int mark) {
        static final Variation NONE = new Variation(0, 0, 0, 0, 0);
    }

     /**
      * Builds the derived effects from bearing and verb, then applies authored overrides, then
      * adds ray scars and marks, and applies the authored impact last so it beats any derived
      * landing.
      */
     static Wiring derive(@Nullable Spell figure, Bearing bearing, Verb verb, Entry entry,
            Variation vary) {
        final String b = bearingName(bearing);
        final String v = verbName(verb);

        // An authored element wins; otherwise the verb picks one, for example kindle gives fire.
        final String element = entry.element().isEmpty() ? elementOfVerb(v) : entry.element();

        // FigureLook may supply the figure's own family for this bearing; when it returns null the
        // verb-based family below is used.
        final String own = FigureLook.family(figure, b, vary.family());
        String cast = null, travel = null, impact = null, linger = null, recoil = null;

        switch (b) {
            // For a bolt cast with kindle, no authored row and no FigureLook choices: element
            // fire, travel bolt_fire, impact impact_embers, recoil recoil_flash.
            case "bolt" -> {
                final String body = own != null ? own : travelFamily(v);
                // A spear travels as its spearbody.
                travel = ("spear".equals(body) ? "spearbody" : body) + "_" + element;
                final String landing = FigureLook.landing(figure, IMPACT_OF.get(element), vary.landing());
                impact = landing != null ? landing : IMPACT_OF.getOrDefault(element, "impact_flash");
                final String kick = FigureLook.recoil(figure, vary.recoil());
                recoil = kick != null ? kick : RECOIL_OF.getOrDefault(element, "recoil_kick");
            }
            case "touch" -> cast = (own != null ? own : touchFamily(v)) + "_" + element;
            case "zone" -> linger = (own != null ? own : zoneFamily(v)) + "_" + element;
            case "sigil" -> linger = (own != null ? own : sigilFamily(v)) + "_" + element;
            // A self figure lingers as ward_element for the ward verb and aura_element for any
            // other verb, unless it has its own family.
            case "self" -> linger = (own != null ? own : v.equals("ward") ? "ward" : "aura") + "_" + element;
            case "ray" -> cast = (own != null ? own : "beam") + "_" + element;
            default -> cast = (own != null ? own : "burst") + "_" + element;
        }

        // An authored name replaces, an empty name silences.
        if (entry.cast() != null) cast = blank(entry.cast());
        // The authored impact is not applied here but at the end, so derived landing rules cannot
        // overwrite it.
        if (entry.travel() != null) travel = blank(entry.travel());
        if (entry.linger() != null) linger = blank(entry.linger());
        if (entry.recoil() != null) recoil = blank(entry.recoil());

        // A ray leaves a scar at its end unless a linger is authored.
        if (b.equals("ray") && cast != null && entry.linger() == null) {
            final String scar = FigureLook.scar(figure, vary.scar());
            if (scar != null) linger = scar + "_" + element;
        }

        // Touch and field figures land with a mark unless their principal effect already carries one.
        if (impact == null) {
            final String principal = b.equals("touch") ? cast
                    : b.equals("self") || b.equals("zone") || b.equals("sigil") ? linger : null;
            // A principal effect whose family is in CARRY_A_MARK already shows its own landing, so
            // a second one would double it.
            if (principal != null && !carriesAMark(principal)) {
                impact = FigureLook.landing(figure, IMPACT_OF.get(element), vary.landing());
            }
        }
        // Reached only when no landing was derived above, which is how the ladder's mark steps
        // give a figure a new look.
        if (impact == null && vary.mark() > 0) {
            // A mark variation adds a landing where none was derived.
            impact = FigureLook.landing(figure, IMPACT_OF.get(element), vary.mark() - 1);
        }
        if (entry.impact() != null) impact = blank(entry.impact());

        // Scale comes only from the authored row (1 by default), and every wiring uses a loop
        // length of 100 ticks.
        return new Wiring(element, cast, travel, impact, linger, recoil,
                entry.scale(), 100, entry);
    }

    /**
     * Families whose effects are treated as already showing a landing; membership is by family as
     * reported by Effek.familyOf, not by the full id.
     */
    private static final Set<String> CARRY_A_MARK = Set.of(
            "beam", "bolt", "comet", "lance", "orb", "shards", "spear", "spearbody",
            "strike", "grapple_bite", "grapple_miss");

    private static boolean carriesAMark(String id) {
        return CARRY_A_MARK.contains(Effek.familyOf(id));
    }

    /**
     * Turns an authored empty name into null so the moment plays nothing.
     */
    private static @Nullable String blank(String id) {
        return id.isEmpty() ? null : id;
    }

    static String travelFamily(String verb) {
        return switch (verb) {
            case "kindle", "reveal", "none" -> "bolt";
            case "move" -> "comet";
            // Sever travels as spearbody directly, the same result the bolt case produces for a
            // figure whose own family is spear.
            case "sever" -> "spearbody";
            case "bind", "mend", "ward" -> "orb";
            case "unmake" -> "shards";
            default -> "bolt";
        };
    }

    static String touchFamily(String verb) {
        return switch (verb) {
            case "kindle", "none" -> "burst";
            case "sever" -> "blade";
            case "bind" -> "crown";
            case "reveal" -> "flare";
            case "mend", "ward" -> "pillar";
            case "move" -> "lance";
            default -> "burst";
        };
    }

    static String zoneFamily(String verb) {
        return switch (verb) {
            case "kindle" -> "column";
            case "unmake" -> "crack";
            case "bind", "reveal" -> "sigil";
            case "mend" -> "pillar";
            case "ward" -> "crown";
            case "move" -> "portal";
            default -> "nova";
        };
    }

    static String sigilFamily(String verb) {
        return switch (verb) {
            case "bind", "ward" -> "circle";
            case "reveal" -> "runes";
            default -> "sigil";
        };
    }

    /**
     * Used only when no element is authored; the none verb and any unlisted verb give arcane.
     */
    static String elementOfVerb(String verb) {
        return switch (verb) {
            case "kindle" -> "fire";
            case "sever" -> "iron";
            case "move" -> "wind";
            case "bind" -> "void";
            case "mend" -> "nature";
            case "reveal", "none" -> "arcane";
            case "ward" -> "holy";
            case "unmake" -> "shadow";
            default -> "arcane";
        };
    }

    /**
     * Compares by identity with the registered bearing objects; a null or unregistered bearing
     * gives none, which derive treats like the default burst case.
     */
    public static String bearingName(@Nullable Bearing bearing) {
        if (bearing == null) return "none";
        if (bearing == ModGlyphs.BEARING_SELF.get()) return "self";
        if (bearing == ModGlyphs.BEARING_TOUCH.get()) return "touch";
        if (bearing == ModGlyphs.BEARING_BOLT.get()) return "bolt";
        if (bearing == ModGlyphs.BEARING_RAY.get()) return "ray";
        if (bearing == ModGlyphs.BEARING_ZONE.get()) return "zone";
        if (bearing == ModGlyphs.BEARING_SIGIL.get()) return "sigil";
        return "none";
    }

    /**
     * Same identity matching for verbs; a null or unregistered verb gives none.
     */
    public static String verbName(@Nullable Verb verb) {
        if (verb == null) return "none";
        if (verb == ModGlyphs.VERB_KINDLE.get()) return "kindle";
        if (verb == ModGlyphs.VERB_SEVER.get()) return "sever";
        if (verb == ModGlyphs.VERB_BIND.get()) return "bind";
        if (verb == ModGlyphs.VERB_MEND.get()) return "mend";
        if (verb == ModGlyphs.VERB_MOVE.get()) return "move";
        if (verb == ModGlyphs.VERB_REVEAL.get()) return "reveal";
        if (verb == ModGlyphs.VERB_WARD.get()) return "ward";
        if (verb == ModGlyphs.VERB_UNMAKE.get()) return "unmake";
        return "none";
    }

    /**
     * Builds traits only from the authored row, so derived defaults never appear; each authored,
     * non-empty moment gives one trait seated by where it plays.
     */
    public static List<Semblance.Trait> traits(Spell spell) {
        final Wiring w = resolve(spell);
        final Entry e = w.explicit();
        final List<Semblance.Trait> traits = new ArrayList<>();
        final String bearing = bearingName(spell.bearing());

        if (e.cast() != null && !e.cast().isEmpty()) {
            final String id = e.cast();
            // The cast's seat follows the bearing.
            final Semblance.Seat seat = switch (bearing) {
                case "self" -> Semblance.Seat.CASTER;
                case "touch" -> Semblance.Seat.TARGET;
                case "ray" -> Semblance.Seat.LINE;
                default -> Semblance.Seat.GROUND;
            };
            traits.add(Semblance.Trait.vfx(id, seat));
        }
        if (e.travel() != null && !e.travel().isEmpty()) {
            traits.add(Semblance.Trait.vfx(e.travel(), Semblance.Seat.LINE));
        }
        if (e.impact() != null && !e.impact().isEmpty()) {
            traits.add(Semblance.Trait.vfx(e.impact(), Semblance.Seat.TARGET));
        }
        if (e.linger() != null && !e.linger().isEmpty()) {
            // A linger sits on the caster for self figures and on the ground for every other
            // bearing.
            traits.add(Semblance.Trait.vfx(e.linger(), bearing.equals("self") ? Semblance.Seat.CASTER : Semblance.Seat.GROUND));
        }
        if (e.recoil() != null && !e.recoil().isEmpty()) {
            traits.add(Semblance.Trait.vfx(e.recoil(), Semblance.Seat.CASTER));
        }
        return traits;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final Vec3 NORTH = new Vec3(0, 0, 1);

    /**
     * Gives the caster's facing flattened onto the horizontal and normalised; with no caster, or
     * when the horizontal part is near zero as when looking straight up or down, it falls back to
     * NORTH.
     */
    private static Vec3 laidOn(@Nullable Player caster) {
        if (caster == null) return NORTH;
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        return flat.m_82556_() < 1.0E-6 ? NORTH : flat.m_82541_();
    }

    /**
     * Each listed temper sets its own bit and others are ignored; for example amplify with split
     * gives 0x20 | 0x80 = 0xA0, and a repeated temper changes nothing.
     */
    public static int temperFlags(Diagram diagram) {
        int flags = 0;
        for (Temper temper : diagram.tempers()) {
            if (temper == ModGlyphs.TEMPER_AMPLIFY.get()) {
                flags |= 0x20;
            } else if (temper == ModGlyphs.TEMPER_EXTEND.get()) {
                flags |= 0x40;
            } else if (temper == ModGlyphs.TEMPER_SPLIT.get()) {
                flags |= 0x80;
            }
        }
        return flags;
    }

    public static void onCast(ServerLevel level, Player caster, Diagram diagram, Vec3 at,
            double radius, float magnitude, float duration, boolean quiet, boolean backfired) {
        // A quiet cast spawns nothing at all, including on backfire.
        if (quiet) return;
        final Wiring w = resolve(diagram, SubArts.casting());
        // For example magnitude 3 with scale 1 gives 3, clamped to 2.5.
        final float scale = clamp(magnitude * w.scale(), 0.5f, 2.5f);
        final String bearing = bearingName(diagram.bearing());

        // A backfire plays only one effect at the caster, preferring the linger over the cast, and
        // skips the bearing-specific placement.
        if (backfired) {
            final String id = w.linger() != null ? w.linger() : w.cast();
            if (id != null) Sfx.vfx(level, id, caster.m_20182_(), laidOn(caster), scale);
            return;
        }

        switch (bearing) {
            case "self" -> {
                if (w.linger() != null) {
                    // Loop length scales with duration: with the fixed 100 ticks, duration 2 gives
                    // 200 and duration 0.2 gives 20, raised to 40.
                    int ticks = (int) clamp(w.loopTicks() * duration, 40, 400);
                    Sfx.vfxLoop(level, caster, w.linger(), scale,
                            Sfx.handleFor(caster, "self:" + w.linger()), ticks);
                }
                if (w.impact() != null) {
                    Sfx.vfx(level, w.impact(), caster.m_20182_(), UP, clamp(scale * 0.8f, 0.4f, 2.0f));
                }
            }
            case "touch" -> {
                // A touch lands on the hit block face, or on a miss at full reach along the
                // caster's look from the eyes, with the normal pointing back at the caster.
                BlockHitResult hit = Casting.rayHit(level, caster, Casting.touchReach());
                final boolean onBlock = hit.m_6662_() == HitResult.Type.BLOCK;
                final Vec3 touch = onBlock ? hit.m_82450_()
                        : caster.m_146892_().m_82549_(caster.m_20154_().m_82541_().m_82490_(Casting.touchReach()));
                final Vec3 normal = onBlock ? Vec3.m_82528_(hit.m_82434_().m_122436_())
                        : caster.m_20154_().m_82490_(-1.0);
                // On a floor or ceiling the cast lies along the caster's facing; otherwise it faces out of the surface.
                final Vec3 stance = Math.abs(normal.f_82480_) > 0.5 ? laidOn(caster) : normal;
                if (w.cast() != null) {
                    Sfx.vfx(level, w.cast(), touch, stance, scale);
                }
                if (w.impact() != null) {
                    Sfx.vfx(level, w.impact(), touch, normal, clamp(scale * 0.8f, 0.4f, 2.0f));
                }
            }
            case "zone", "sigil" -> {
                if (w.linger() != null) {
                    // Size follows the area radius: radius 4 with scale 1 gives 4, clamped to 3.0;
                    // the landing uses radius times 0.6 within 0.4 to 2.0, so radius 4 gives 2.0.
                    Sfx.vfx(level, w.linger(), at, laidOn(caster), clamp((float) radius * w.scale(), 0.5f, 3.0f));
                }
                if (w.impact() != null) {
                    Sfx.vfx(level, w.impact(), at, UP, clamp((float) radius * 0.6f, 0.4f, 2.0f));
                }
            }
            case "ray" -> {
                if (w.cast() != null) {
                    Vec3 aim = caster.m_20154_();
                    // The ray reaches 12 blocks per unit of radius, and the beam's scale is its
                    // length over 12, so an 18 block beam with scale 1 plays at 1.5.
                    Vec3 end = Casting.rayEnd(level, caster, 12.0 * radius);
                    Vec3 held = Hands.launch(caster);
                    Vec3 from = held != null ? held : Hands.casting(caster).m_82549_(aim.m_82490_(0.5));
                    // With a launch point the beam is aimed from it at the end point; without one,
                    // or when the two nearly coincide, the caster's look is used.
                    Vec3 along = (held != null && end.m_82557_(held) > 1.0E-4) ? end.m_82546_(held).m_82541_()
                            : aim;
                    float length = (float) end.m_82554_(from);
                    Sfx.vfx(level, w.cast(), from, along, clamp((length / 12.0f) * w.scale(), 0.5f, 2.0f));
                    // The scar only plays when the beam does, at the beam's end.
                    if (w.linger() != null) {
                        Sfx.vfx(level, w.linger(), end, laidOn(caster), clamp(0.7f * w.scale(), 0.4f, 1.6f));
                    }
                }
            }
            default -> {
                if (w.cast() != null) Sfx.vfx(level, w.cast(), at, laidOn(caster), scale);
            }
        }
    }

    /**
     * The travel effect follows the bolt even on a quiet cast; quiet only suppresses the recoil at
     * the muzzle, which faces back along the aim.
     */
    public static void onLoose(ServerLevel level, Player caster, Entity bolt, Diagram diagram,
            Vec3 muzzle, Vec3 aim, float magnitude, boolean quiet) {
        final Wiring w = resolve(diagram, SubArts.casting());
        final float scale = clamp(magnitude * w.scale(), 0.5f, 2.5f);
        if (w.travel() != null) {
            Sfx.vfxFollow(level, bolt, w.travel(), aim, scale, Sfx.handleFor(bolt, "travel"), true);
        }
        if (!quiet && w.recoil() != null) {
            Sfx.vfx(level, w.recoil(), muzzle, aim.m_82490_(-1.0), scale);
        }
    }

    /**
     * Without a surface normal the landing faces straight up; its size follows the radius, for
     * example radius 2 with scale 1 gives 2.
     */
    public static void onImpact(ServerLevel level, Player caster, Diagram diagram, Vec3 where,
            @Nullable Vec3 normal, double radius, boolean quiet) {
        if (quiet) return;
        final Wiring w = resolve(diagram, SubArts.casting());
        if (w.impact() != null) {
            Sfx.vfx(level, w.impact(), where, normal == null ? UP : normal,
                    clamp((float) radius * w.scale(), 0.5f, 2.5f));
        }
    }

    /**
     * Bounds v to the range lo to hi, assuming lo is not above hi.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Produces a tab-separated table, one row per figure in path order; resolving each figure here
     * also triggers loading and the distinct pass.
     */
    public static String census() {
        List<Spell> figures = new ArrayList<>(ModSpells.all().values());
        figures.sort(Comparator.comparing(s -> s.id().m_135815_()));
        StringBuilder out = new StringBuilder(
                "id\tbearing\telement\tink\tspokes\tsides\tcast\ttravel\timpact\tlinger\trecoil\n");
        for (Spell figure : figures) {
            Wiring w = resolve(figure);
            FigureInk.Look look = InkShade.lookOf(figure.id().m_135815_());
            // The ink is written as six hex digits, a missing look gives 0 spokes and sides, and a
            // moment with no effect is an empty cell so every row keeps eleven columns.
            out.append(figure.id().m_135815_()).append('\t')
                    .append(bearingName(figure.bearing())).append('\t')
                    .append(w.element()).append('\t')
                    .append(String.format("#%06x", InkShade.inkOf(figure.id().m_135815_()))).append('\t')
                    .append(look == null ? 0 : look.spokes()).append('\t')
                    .append(look == null ? 0 : look.sides()).append('\t')
                    .append(w.cast() == null ? "" : w.cast()).append('\t')
                    .append(w.travel() == null ? "" : w.travel()).append('\t')
                    .append(w.impact() == null ? "" : w.impact()).append('\t')
                    .append(w.linger() == null ? "" : w.linger()).append('\t')
                    .append(w.recoil() == null ? "" : w.recoil()).append('\n');
        }
        return out.toString();
    }
}
