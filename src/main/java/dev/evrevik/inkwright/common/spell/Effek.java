package dev.evrevik.inkwright.common.spell;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.api.common.AAALevel;
import mod.chloeprime.aaaparticles.api.common.DynamicParameter;
import mod.chloeprime.aaaparticles.api.common.ParticleEmitterInfo;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps effect ids onto the Effekseer effects that draw them, as listed in
 * effeks/_index.json. Static only; an id without an entry plays nothing here.
 */
public final class Effek {
    private Effek() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("Inkwright/Effek");

    /** How an effect is turned toward its aim. */
    public enum Orient {
        /** not turned */
        UP,
        /** turned to face the aim */
        FORWARD,
        /** turn to the aim, no pitch */
        YAW;

        static Orient parse(String s) {
            // Any other value, null included, is UP.
            if ("forward".equalsIgnoreCase(s)) return FORWARD;
            if ("yaw".equalsIgnoreCase(s)) return YAW;
            return UP;
        }
    }

    /** One baked effect: where its file lives and how it must be carried. */
    public record Entry(String id, String path, Orient orient, float scale,
                        /** 0xRRGGBB of the base art */
                        int colour,
                        /** it takes the colour of the ink being cast */
                        boolean tint,
                        /** it loops */
                        boolean loop,
                        /** the shake it asks for, if any */
                        @Nullable Shake shake,
                        /** tint is blended with InkShade.own instead of
                         * InkShade.shade, and input 3 is left alone */
                        boolean ink) {
        public Entry(String id, String path, Orient orient, float scale, int colour,
                     boolean tint, boolean loop, @Nullable Shake shake) {
            // Ink defaults to false, so the tint mixes through InkShade.shade and input 3 is set.
            this(id, path, orient, scale, colour, tint, loop, shake, false);
        }

        public ResourceLocation resource() {
            return new ResourceLocation("inkwright", path);
        }
    }

    /** A shake an effect asks for. */
    public record Shake(float magnitude, float carry, int ticks) {
        static Shake read(JsonObject o) {
            // Each field falls back on its own: magnitude 1, carry 6 and 8 ticks.
            return new Shake(
                    o.has("magnitude") ? o.get("magnitude").getAsFloat() : 1f,
                    o.has("carry") ? o.get("carry").getAsFloat() : 6f,
                    o.has("ticks") ? o.get("ticks").getAsInt() : 8);
        }
    }

    private static final Map<String, Entry> COMPILED = new LinkedHashMap<>();
    private static boolean indexed;

    /**
     * Synchronised so that only one caller fills the index.
     */
    private static synchronized void ensureIndexed() {
        if (indexed) return;
        // The flag is set before the read, so a missing, old-format or unreadable index is logged
        // once and never retried. Every id then has no entry. Entries put in before a failing one
        // stay in the map.
        indexed = true;
        try (InputStream in = Effek.class.getResourceAsStream(
                "/assets/inkwright/effeks/_index.json")) {
            if (in == null) {
                LOGGER.info("Inkwright: no effeks/_index.json; no effect plays through Effekseer");
                return;
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonElement root = JsonParser.parseString(json);
            // The old file was a flat list of ids.
            if (root.isJsonArray()) {
                LOGGER.error("Inkwright: effeks/_index.json is the old flat list; "
                        + "run tools/efkfamily.py. Nothing plays through Effekseer until it is a map");
                return;
            }
            // A root that is not an object throws here and ends in the catch below. The map keeps
            // file order, which ids and idsOf follow.
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                String id = e.getKey();
                // A bare string makes an entry with every default: UP, scale 1, colour 0,
                // untinted, not looping and no shake.
                if (e.getValue().isJsonPrimitive()) {
                    // A bare string is just the path.
                    COMPILED.put(id, new Entry(id, e.getValue().getAsString(),
                            Orient.UP, 1f, 0, false, false, null));
                    continue;
                }
                JsonObject o = e.getValue().getAsJsonObject();
                // Without "path", the id itself is the path.
                String path = o.has("path") ? o.get("path").getAsString() : id;
                Orient orient = o.has("orient")
                        ? Orient.parse(o.get("orient").getAsString()) : Orient.UP;
                float scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;
                int colour = o.has("colour")
                        ? Integer.parseInt(o.get("colour").getAsString().replace("#", ""), 16) : 0;
                boolean tint = o.has("tint") && o.get("tint").getAsBoolean();
                boolean loop = o.has("loop") && o.get("loop").getAsBoolean();
                // A shake that is not an object is ignored rather than failing.
                Shake shake = o.has("shake") && o.get("shake").isJsonObject()
                        ? Shake.read(o.getAsJsonObject("shake")) : null;
                boolean ink = o.has("ink") && o.get("ink").getAsBoolean();
                COMPILED.put(id, new Entry(id, path, orient, scale, colour,
                        tint, loop, shake, ink));
            }
            LOGGER.info("Inkwright: {} effects have an Effekseer version", COMPILED.size());
        } catch (IOException | RuntimeException bad) {
            LOGGER.error("Inkwright: effeks/_index.json could not be read: {}", bad.toString());
        }
    }

    /**
     * Answers from the index alone. A muted id still counts here, although entry returns null for
     * it.
     */
    public static boolean has(String spriteId) {
        ensureIndexed();
        return COMPILED.containsKey(spriteId);
    }

    public static Entry entry(String spriteId) {
        ensureIndexed();
        // ProbeMute sees every lookup before it decides whether to mute one.
        ProbeMute.asked(spriteId);
        // A muted id reads as having no entry everywhere that goes through here, while has and ids
        // still list it.
        if (ProbeMute.muted(spriteId)) return null;
        return COMPILED.get(spriteId);
    }

    /**
     * Effect ids a spell can use: its resolved beats that have an entry, then
     * every id named after the spell ("fig_" + its path + "_").
     */
    public static List<String> idsOf(Spell spell) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        try {
            FigureVfx.Wiring w = FigureVfx.resolve(spell);
            for (String pick : new String[]{w.cast(), w.travel(), w.impact(),
                    w.linger(), w.recoil()}) {
                // Going through entry leaves out muted beats and reports each one to ProbeMute.
                // The set keeps first-seen order and drops a beat that is named twice.
                if (pick != null && !pick.isEmpty() && entry(pick) != null) out.add(pick);
            }
        } catch (RuntimeException ignored) {
            // a spell with no resolvable beats simply offers nothing yet
        }
        // For a spell whose path is "ember", this matches "fig_ember_trail" but not "fig_embers".
        String own = "fig_" + spell.id().m_135815_() + "_";
        // Ids named after the spell come straight from the index and are not checked against the
        // mute.
        for (String id : ids()) {
            if (id.startsWith(own)) out.add(id);
        }
        return List.copyOf(out);
    }

    public static Set<String> ids() {
        ensureIndexed();
        // A read-only view over the live map, not a copy.
        return Collections.unmodifiableSet(COMPILED.keySet());
    }

    public static int count() {
        ensureIndexed();
        return COMPILED.size();
    }

    /**
     * An effect's own name without the element tail, lower-cased: "flame_fire"
     * is "flame", "hit_holy" is "hit", "flame" is itself.
     */
    public static String familyOf(String spriteId) {
        // Only the last underscore counts: "fig_ember_fire" has the family "fig_ember". The id is
        // lower-cased only when its tail is an element, so "Flame" stays "Flame".
        int cut = spriteId.lastIndexOf('_');
        if (cut < 0) return spriteId;
        String tail = spriteId.substring(cut + 1).toLowerCase(Locale.ROOT);
        return FigureVfx.ELEMENTS.contains(tail)
                ? spriteId.substring(0, cut).toLowerCase(Locale.ROOT) : spriteId;
    }

    /** Whether the id ends in an element tail. */
    public static boolean isElemental(String spriteId) {
        // True for "flame_fire", false for "flame" and "flame_big".
        return !familyOf(spriteId).equals(spriteId);
    }

    /** Range that reaches every player. */
    private static final double EVERYWHERE = 1_000_000_000.0;

    /**
     * Play the effect once at a place, aimed along a direction.
     *
     * @return whether there was an effect to play
     */
    public static boolean play(ServerLevel level, String spriteId, Vec3 where, Vec3 aim,
                               float strength) {
        Entry e = entry(spriteId);
        if (e == null) return false;
        // Every effect takes its look from the move being cast.
        FigureInk.Look look = InkShade.lookOf(Sfx.casting());
        // Strength 1.5 with an entry scale of 2 and an eight-sided look gives 1.5 × 2 × 1.08 =
        // 3.24.
        float scale = strength * e.scale() * sizeOf(look);
        // Effects not oriented forward sit 0.05 above the spot.
        var info = ParticleEmitterInfo.create(level, e.resource())
                .position(e.orient() == Orient.FORWARD ? where : where.m_82520_(0, 0.05, 0))
                .scale(scale, scale, scale)
                .speed(paceOf(look));
        aim(info, e, aim);
        inkInto(info, e, look); // the move's colour only when the effect asks for it
        // Placed emitters use the reach from Ultimates, while ride and stand use EVERYWHERE.
        AAALevel.addParticle(level, Ultimates.reach(), info);
        return true;
    }

    /**
     * Stretch one effect from one point to another instead of repeating it
     * along the way. Only for forward-oriented effects at scale 1.
     */
    public static boolean segment(ServerLevel level, String spriteId, Vec3 from, Vec3 to) {
        Entry e = entry(spriteId);
        double length = from.m_82554_(to);
        // The stretch stands in for the entry's scale, so any scale other than 1 is refused.
        // Distances under 0.001 or that are not finite are refused too; nothing plays and false is
        // returned.
        if (e == null || e.orient() != Orient.FORWARD || e.scale() != 1f
                || length < 1e-3 || !Double.isFinite(length)) return false;
        FigureInk.Look look = InkShade.lookOf(Sfx.casting());
        // From (0, 0, 0) to (0, 0, 4) gives scale (1, 4, 1). No lift, strength, size or pace is
        // applied.
        var info = ParticleEmitterInfo.create(level, e.resource())
                .position(from)
                .scale(1f, (float) length, 1f)
                .rotationFromForward(to.m_82546_(from));
        inkInto(info, e, look);
        AAALevel.addParticle(level, Ultimates.reach(), info);
        return true;
    }

    // --- the Y-up variants: the effect's local +Y is turned onto the
    // direction instead of a yaw-only rotation. ---

    /** The y/x rotation for a direction, local +Y taken onto it. */
    public static Vec3 localYRotation(Vec3 dir) {
        double len = dir.m_82553_();
        // A zero or non-finite direction gives no rotation rather than NaN angles.
        if (!Double.isFinite(len) || len < 1e-8) return Vec3.f_82478_;
        // x is the angle from +Y, clamped so rounding past ±1 cannot give NaN, and y is the
        // heading about Y. Straight up gives (0, 0, 0), +Z gives (π/2, 0, 0) and +X gives (π/2,
        // π/2, 0).
        return new Vec3(
                Math.acos(Math.max(-1.0, Math.min(1.0, dir.f_82480_ / len))),
                Math.atan2(dir.f_82479_, dir.f_82481_), 0);
    }

    private static void aimY(ParticleEmitterInfo info, Vec3 forward) {
        Vec3 r = localYRotation(forward);
        info.rotation((float) r.f_82479_, (float) r.f_82480_, (float) r.f_82481_);
    }

    /** {@link #play} for a Y-up-relative effect: carried at a place, turned
     * to the forward by the full local+Y mapping. UP effects go to {@link #play}. */
    public static boolean playY(ServerLevel level, String id, Vec3 where,
                                Vec3 forward, float strength) {
        Entry e = entry(id);
        if (e == null) return false;
        // Only UP goes through play, which lifts it and leaves it unturned. YAW is turned here by
        // the full mapping just like FORWARD, and nothing is lifted.
        if (e.orient() == Orient.UP) return play(level, id, where, forward, strength);
        FigureInk.Look look = InkShade.lookOf(Sfx.casting());
        float scale = strength * e.scale() * sizeOf(look);
        var info = ParticleEmitterInfo.create(level, e.resource())
                .position(where).scale(scale, scale, scale).speed(paceOf(look));
        aimY(info, forward);
        inkInto(info, e, look);
        AAALevel.addParticle(level, Ultimates.reach(), info);
        return true;
    }

    /** {@link #segment} for a Y-up-relative effect: the length goes along
     * local +Y, turned from->toward by the mapping. */
    public static boolean segmentY(ServerLevel level, String id, Vec3 from, Vec3 toward) {
        Entry e = entry(id);
        double len = from.m_82554_(toward);
        if (e == null || e.orient() != Orient.FORWARD || e.scale() != 1f
                || len < 1e-3 || !Double.isFinite(len)) return false;
        var info = ParticleEmitterInfo.create(level, e.resource())
                .position(from).scale(1f, (float) len, 1f);
        aimY(info, toward.m_82546_(from));
        inkInto(info, e, InkShade.lookOf(Sfx.casting()));
        AAALevel.addParticle(level, Ultimates.reach(), info);
        return true;
    }

    /** {@link #follow} for a Y-up-relative effect: carried by the entity,
     * turned to the heading by the full local+Y mapping. */
    public static boolean followY(ServerLevel level, Entity anchor, String id,
                                  Vec3 forward, float strength) {
        Entry e = entry(id);
        if (e == null) return false;
        FigureInk.Look look = InkShade.lookOf(Sfx.casting());
        float scale = strength * e.scale() * sizeOf(look);
        var info = ParticleEmitterInfo.create(level, e.resource())
                .scale(scale, scale, scale).speed(paceOf(look)).bindOnEntity(anchor);
        // UP and YAW effects are not turned at all here.
        if (e.orient() == Orient.FORWARD) aimY(info, forward);
        inkInto(info, e, look);
        // Bound emitters here use the overload without a range.
        AAALevel.addParticle(level, info);
        return true;
    }

    /** Play the effect bound to an entity, aimed like {@link #play}. */
    public static boolean follow(ServerLevel level, Entity anchor, String spriteId, Vec3 aim,
                                 float strength) {
        Entry e = entry(spriteId);
        if (e == null) return false;
        FigureInk.Look look = InkShade.lookOf(Sfx.casting());
        float scale = strength * e.scale() * sizeOf(look);
        var info = ParticleEmitterInfo.create(level, e.resource())
                .scale(scale, scale, scale).speed(paceOf(look)).bindOnEntity(anchor);
        aim(info, e, aim);
        inkInto(info, e, look);
        AAALevel.addParticle(level, info);
        return true;
    }

    /** The emitter name for one instance, so it can be addressed later. */
    public static ResourceLocation loopName(int handle) {
        // The handle is written in hex: 255 names "inkwright:loop/ff" and -1 names
        // "inkwright:loop/ffffffff". input and hit reach the instance only when given the same id
        // and handle.
        return new ResourceLocation("inkwright", "loop/" + Integer.toHexString(handle));
    }

    /** Loop the effect on an entity without aiming it; handle names the instance. */
    public static boolean loop(ServerLevel level, Entity anchor, String spriteId,
                               float strength, int handle) {
        Entry e = entry(spriteId);
        if (e == null) return false;
        FigureInk.Look look = InkShade.lookOf(Sfx.casting());
        float scale = strength * e.scale() * sizeOf(look);
        var emitter = ParticleEmitterInfo.create(level, e.resource(), loopName(handle))
                .scale(scale, scale, scale).speed(paceOf(look)).bindOnEntity(anchor);
        inkInto(emitter, e, look);
        AAALevel.addParticle(level, emitter);
        return true;
    }

    /** Loop carried on the anchor, tilted by {@code tiltRad} about X. */
    public static boolean loop(ServerLevel level, Entity anchor, String spriteId,
                               float strength, int handle, float tiltRad) {
        Entry e = entry(spriteId);
        if (e == null) return false;
        FigureInk.Look look = InkShade.lookOf(Sfx.casting());
        float scale = strength * e.scale() * sizeOf(look);
        var emitter = ParticleEmitterInfo.create(level, e.resource(), loopName(handle))
                .scale(scale, scale, scale).speed(paceOf(look)).rotation(tiltRad, 0, 0)
                .bindOnEntity(anchor);
        inkInto(emitter, e, look);
        AAALevel.addParticle(level, emitter);
        return true;
    }

    /** Loop pinned at a fixed place. */
    public static boolean loopAt(ServerLevel level, net.minecraft.world.phys.Vec3 where,
                                 String spriteId, float strength, int handle) {
        Entry e = entry(spriteId);
        if (e == null) return false;
        FigureInk.Look look = InkShade.lookOf(Sfx.casting());
        float scale = strength * e.scale() * sizeOf(look);
        var emitter = ParticleEmitterInfo.create(level, e.resource(), loopName(handle))
                .position(where).scale(scale, scale, scale).speed(paceOf(look));
        inkInto(emitter, e, look);
        AAALevel.addParticle(level, Ultimates.reach(), emitter);
        return true;
    }

    /** Play a named instance, inked at creation and with no spawn inputs. */
    public static boolean playNamed(ServerLevel level, String id, Vec3 at,
                                    Vec3 forward, float strength, int handle) {
        return playNamed(level, id, at, forward, strength, handle, null, false);
    }

    /**
     * Play a named instance. The extra inputs set parameters 0-3 at creation
     * (NaN leaves one alone); with inkOnlyTintedAliases the ink is sent as
     * inputs after the emitter is added instead of at creation.
     */
    public static boolean playNamed(ServerLevel level, String id, Vec3 at,
                                    Vec3 forward, float strength, int handle,
                                    @Nullable float[] extraInputs,
                                    boolean inkOnlyTintedAliases) {
        Entry e = entry(id);
        if (e == null) return false;
        FigureInk.Look look = InkShade.lookOf(Sfx.casting());
        float scale = strength * e.scale() * sizeOf(look);
        var emitter = ParticleEmitterInfo.create(level, e.resource(), loopName(handle))
                .position(e.orient() == Orient.FORWARD ? at : at.m_82520_(0, 0.05, 0))
                .scale(scale, scale, scale)
                .speed(paceOf(look));
        aim(emitter, e, forward);
        if (!inkOnlyTintedAliases) inkInto(emitter, e, look);
        // Extra inputs are set after the ink, so a non-NaN value in slots 0-2 replaces that ink
        // channel and slot 3 replaces the default 1. Slots past 3 are ignored.
        if (extraInputs != null) for (int i = 0; i < 4 && i < extraInputs.length; i++) {
            if (!Float.isNaN(extraInputs[i])) emitter.parameter(i, extraInputs[i]);
        }
        AAALevel.addParticle(level, Ultimates.reach(), emitter);
        // These updates address the instance by its handle, so they are sent only after it has
        // been added. At most inputs 0-2 are sent, so input 3 is never touched on this path.
        if (inkOnlyTintedAliases && e.tint()) {
            float[] ink = inkInputs(e, look == null ? 0 : look.color() & 0xffffff);
            for (int i = 0; ink != null && i < 3; i++) input(level, id, handle, i, ink[i]);
        }
        return true;
    }

    /**
     * Play a named instance bound to an entity, coloured by the given
     * figure's ink and seen from any distance.
     */
    public static boolean ride(Level level, Entity anchor, String spriteId,
                               Vec3 eye, Vec3 forward, float strength, int handle,
                               String ink) {
        Entry e = entry(spriteId);
        if (e == null) return false;
        // Colour and size come from the given ink, not from the move being cast.
        FigureInk.Look look = InkShade.lookOf(ink);
        float scale = strength * e.scale() * sizeOf(look);
        var emitter = ParticleEmitterInfo.create(level, e.resource(), loopName(handle))
                .position(eye)
                .scale(scale, scale, scale)
                .speed(paceOf(look))
                .bindOnEntity(anchor);
        aim(emitter, e, forward);
        inkInto(emitter, e, look);
        AAALevel.addParticle(level, EVERYWHERE, emitter);
        return true;
    }

    /**
     * Play a named instance, bound to a carrier if there is one, seen from
     * any distance.
     *
     * @param carrier what the steady effect follows; null pins it where it stands
     */
    public static boolean stand(Level level, @Nullable Entity carrier, String spriteId,
                                Vec3 at, Vec3 forward, float strength, int handle,
                                String ink, @Nullable float[] fixed) {
        Entry e = entry(spriteId);
        if (e == null) return false;
        FigureInk.Look look = InkShade.lookOf(ink);
        float scale = strength * e.scale() * sizeOf(look);
        var emitter = ParticleEmitterInfo.create(level, e.resource(), loopName(handle))
                .scale(scale, scale, scale)
                .speed(paceOf(look));
        // With a carrier, the effect stands exactly at the spot and follows the carrier. Pinned,
        // it gets the usual 0.05 lift unless it is forward-oriented.
        if (carrier != null) emitter.position(at).bindOnEntity(carrier); else emitter.position(e.orient() == Orient.FORWARD ? at : at.m_82520_(0, 0.05, 0));
        aim(emitter, e, forward);
        // The ink goes in first, so the fixed inputs below can override any of the four channels.
        inkInto(emitter, e, look);
        // fixed inputs are set at creation; NaN leaves one alone
        if (fixed != null) for (int i = 0; i < 4 && i < fixed.length; i++) {
            if (!Float.isNaN(fixed[i])) emitter.parameter(i, fixed[i]);
        }
        AAALevel.addParticle(level, EVERYWHERE, emitter);
        return true;
    }

    /**
     * The tint inputs for an ink colour: red, green and blue in 0..1, plus 1
     * for input 3 unless the effect is ink-masked. Null where the effect does
     * not ask to be coloured.
     */
    @Nullable
    public static float[] inkInputs(Entry entry, int ink) {
        if (entry == null || !entry.tint()) return null;
        int rgb = colourFor(entry, ink);
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        // Ink-masked effects get three values and the others get four, so callers must check the
        // length before reading a fourth.
        return entry.ink() ? new float[]{r, g, b} : new float[]{r, g, b, 1f};
    }

    /** The effect's base colour mixed with the ink: InkShade.own for
     * ink-masked effects, InkShade.shade otherwise. */
    static int colourFor(Entry entry, int ink) {
        int base = entry.colour() & 0xffffff;
        // Both colours are cut to 24 bits first, so any alpha byte in the ink is dropped.
        return entry.ink() ? InkShade.own(base, ink & 0xffffff) : InkShade.shade(base, ink & 0xffffff);
    }

    /** Elements tried by {@link #nearestElement}; on a tie the earlier one wins. */
    private static final String[] ELEMENT_ORDER = {
            "fire", "frost", "storm", "arcane", "holy", "nature", "water",
            "blood", "wind", "stone", "void", "shadow", "iron"
    };

    /** How far an effect not oriented forward is raised off its spot. */
    static final double LIFT = 0.05;

    /**
     * The element whose flame_ effect colour sits nearest an RGB colour;
     * fire when none is listed.
     */
    public static String nearestElement(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        String best = "fire";
        long bestD = Long.MAX_VALUE;
        for (String el : ELEMENT_ORDER) {
            // Looked up through entry, so a muted flame_ effect takes no part and each lookup is
            // reported to ProbeMute.
            Entry e = entry("flame_" + el);
            if (e == null) continue;
            int c = e.colour();
            long dr = ((c >> 16) & 0xff) - r, dg = ((c >> 8) & 0xff) - g, db = (c & 0xff) - b;
            // This is the squared RGB distance. Ties keep the earlier element, because only a
            // strictly smaller distance replaces the best. For 0xff0000 against a flame_fire
            // colour of 0xff2000 the distance is 32² = 1024.
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) {
                bestD = d;
                best = el;
            }
        }
        return best;
    }

    /**
     * Change one input of a running named instance, sent to every player in
     * the level.
     *
     * @return whether the effect is registered
     */
    public static boolean input(ServerLevel level, String spriteId, int handle,
                                int parameter, float value) {
        Entry e = entry(spriteId);
        if (e == null) return false;
        DynamicParameter[] update = {new DynamicParameter(parameter, value)};
        // Each player in the level is sent the update on its own. With no players, nothing is sent
        // and true is still returned.
        for (ServerPlayer p : level.m_6907_()) {
            AAALevel.setParameterFor(p, ParticleEmitter.Type.WORLD,
                    e.resource(), loopName(handle), update);
        }
        return true;
    }

    /** Set input 3 of a named instance: 0 when struck, 1 otherwise. */
    public static boolean hit(ServerLevel level, String spriteId, int handle, boolean struck) {
        return input(level, spriteId, handle, 3, struck ? 0f : 1f);
    }

    /** The declared RGBA, dripping the move's colour only when this effect asks. */
    private static void inkInto(ParticleEmitterInfo info, Entry e, @Nullable FigureInk.Look look) {
        // Untinted effects get no inputs at all.
        if (!e.tint()) return;
        // Without a look, the ink is 0 before it is mixed with the base colour.
        int rgb = colourFor(e, look == null ? 0 : look.color() & 0xffffff);
        info.parameter(0, ((rgb >> 16) & 0xff) / 255f)
                .parameter(1, ((rgb >> 8) & 0xff) / 255f)
                .parameter(2, (rgb & 0xff) / 255f);
        // Ink-masked effects keep their own input 3. The others get 1, the same value hit uses for
        // not struck.
        if (!e.ink()) info.parameter(3, 1f);
    }

    /** Every move plays at one pace. */
    static float paceOf(@Nullable FigureInk.Look look) {
        // The look is ignored and every emitter gets pace 1.
        return 1f;
    }

    /** The size factor for the move being cast. */
    public static float sizeNow() {
        return sizeOf(InkShade.lookOf(Sfx.casting()));
    }

    /** Size factor from the look's side count: 0.92 at three sides, growing
     * 0.032 a side; 1 without a look. */
    static float sizeOf(@Nullable FigureInk.Look look) {
        // Three sides give 0.92 and eight give 1.08. Fewer than three sides go below 0.92.
        return look == null ? 1f : 0.92f + 0.16f * (look.sides() - 3) / 5f;
    }

    /**
     * Turn the emitter toward forward as its Orient asks; UP effects and
     * unusable directions are left alone.
     */
    private static void aim(ParticleEmitterInfo info, Entry e, Vec3 forward) {
        // A direction of length 0.001 or less leaves the emitter as it was.
        if (!usable(forward)) return;
        // A YAW effect aimed nearly straight up or down has no heading and stays unturned. +Z
        // heads 0 and +X heads π/2.
        if (e.orient() == Orient.FORWARD) {
            info.rotationFromForward(forward);
        } else if (e.orient() == Orient.YAW && forward.f_82479_ * forward.f_82479_
                + forward.f_82481_ * forward.f_82481_ > 1e-6) {
            // turned about Y toward the heading; pitch is left alone
            info.rotation(0f, (float) Math.atan2(forward.f_82479_, forward.f_82481_), 0f);
        }
    }

    /** A real direction: non-null and not the zero that cannot be normalised. */
    private static boolean usable(Vec3 forward) {
        // This compares the squared length, so the cut-off is a length of about 0.001.
        return forward != null && forward.m_82556_() > 1e-6;
    }
}
