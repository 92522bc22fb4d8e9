package dev.evrevik.inkwright.client.vfx;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.InkShade;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.internal.EffekFinalizationHandler;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws spell effects, figures and shapes as Effekseer emitters, keeping track of what is playing
 * so it can be moved, ended or finalised.
 */
public final class EffekMarks {

    private static final Logger LOGGER = LoggerFactory.getLogger("Inkwright");

    /** Most marks that may be playing at once. */
    private static final int MAX_LIVE = 40;

    /** Sizes of the authored effects at scale 1.0, in world units. */
    private static final float BURST_SIZE    = 4.5f;
    private static final float RING_SIZE     = 0.8f;
    private static final float FRACTURE_SIZE = 3.0f;
    private static final float FROST_SIZE    = 5.0f;
    /** Scorch patch size at scale 1.0. */
    private static final float SCORCH_SIZE = 0.8f;
    /** Haze sheet size at scale 1.0. */
    private static final float HAZE_SIZE     = 1.5f;
    /** Flame scale per unit of radius. */
    private static final float FLAME_PER_RADIUS = 1.8f;

    /** Blade reach at scale 1.0; the blade is pulled back along its facing by this much. */
    private static final float SLASH_R = 2.25f;
    /** How far the blade is lowered along its up axis at scale 1.0. */
    private static final float SLASH_Y = 1.15f;

    /** Arc length at scale 1.0. */
    private static final float BEAM_LEN = 10f;
    /** How far the arc is lowered along its up axis, per unit of thickness. */
    private static final float BEAM_Y = 1.2f;

    /** Identity of a mark: standing marks key on their standing slot, others on the effect and its birth. */
    private record Key(Sfx.Effect effect, long born, int standing, Sfx.Kind kind) {
        /**
         * Standing effects get the same key here as from ofFigure, so a drawn mark and a figure in
         * the same slot replace each other in LIVE.
         */
        static Key of(ClientEffects.Live l) {
            Sfx.Effect fx = l.effect();
            return fx.standing() != 0
                ? new Key(null, 0L, fx.standing(), fx.kind())
                : new Key(fx, l.born(), 0, fx.kind());
        }

        /** Key for a figure: the standing slot, or the effect itself with no birth time. */
        static Key ofFigure(Sfx.Effect fx) {
            return fx.standing() != 0
                ? new Key(null, 0L, fx.standing(), fx.kind())
                : new Key(fx, -1L, 0, fx.kind());
        }
    }

    /** What is on screen for one entry, kept beside it so it can be ended. */
    private record Playing(EffectDefinition definition, ParticleEmitter emitter, boolean loop,
                           String id) {}

    private static final Map<Key, Playing> LIVE = new HashMap<>();
    /** One-shots that were playing when resources reloaded; they are not started again while their effect lives. */
    private static final Map<Key, String> RELOADED_ONESHOTS = new HashMap<>();
    /**
     * Existing emitters counted at the last sweep, plus marks started since.
     */
    private static int playingNow;
    private static boolean complained;

    public static int liveCount() { return LIVE.size(); }

    private EffekMarks() {}

    /** Draws a live effect in its kind's family, tinted by the nearest element; false if the kind has no effect. */
    public static boolean draw(ClientEffects.Live l) {
        Sfx.Effect fx = l.effect();
        String family = familyOf(fx);
        if (family == null) return false;
        boolean stain = fx.kind() == Sfx.Kind.SCORCH;
        // The effect name is the family joined to the element whose colour is nearest the
        // effect's.
        return start(Key.of(l), fx, family + "_" + nearest(fx.colorARGB()), transform(fx), stain);
    }

    // ---- character figures ----

    /** Plays the figure {@code id} at the effect's own position and orientation. */
    public static boolean figure(Sfx.Effect fx, String id) {
        return Effek.entry(id) != null && start(Key.ofFigure(fx), fx, id, unit(fx), false);
    }

    /** The same figure with the given roll in place of the effect's own. */
    public static boolean figure(Sfx.Effect fx, String id, float roll) {
        Sfx.Effect turned = new Sfx.Effect(fx.kind(), fx.x(), fx.y(), fx.z(),
            fx.yaw(), fx.pitch(), roll, fx.radius(), fx.colorARGB(), fx.ticks(), fx.figure(),
            fx.standing(), fx.actor());
        return Effek.entry(id) != null && start(Key.ofFigure(fx), fx, id, unit(turned), false);
    }

    /** The same figure placed at {@code at}. */
    public static boolean figureAt(Sfx.Effect fx, String id, Vec3 at) {
        Sfx.Effect here = new Sfx.Effect(fx.kind(), at.f_82479_, at.f_82480_, at.f_82481_,
            fx.yaw(), fx.pitch(), fx.roll(), fx.radius(), fx.colorARGB(), fx.ticks(), fx.figure(),
            fx.standing(), fx.actor());
        return Effek.entry(id) != null && start(Key.ofFigure(fx), fx, id, unit(here), false);
    }

    /**
     * A standing figure put on a combatant's feet, facing its flattened front and scaled to its
     * height. Without feet the figure collapses to a point at the effect's position.
     */
    public static boolean worn(Sfx.Effect fx, String id, Vec3 feet, Vec3 front, float height) {
        if (fx.standing() == 0 || Effek.entry(id) == null) return false;
        switchTo(fx, id);
        float[] m;
        // Zero axes collapse the figure to a point at the effect's position.
        if (feet == null) m = matrix(Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, new Vec3(fx.x(), fx.y(), fx.z()));
        else {
            Vec3 z = new Vec3(front.f_82479_, 0, front.f_82481_);
            // A front with no horizontal part falls back to +Z so the cross product below is not
            // degenerate.
            z = z.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : z.m_82541_();
            Vec3 x = Sfx.UP.m_82537_(z).m_82541_();
            // A height of 0.9 gives s = 0.5, so the figure is drawn at half size.
            float s = height / 1.8f; // scaled against a 1.8-unit tall figure
            m = matrix(x.m_82490_(s), Sfx.UP.m_82490_(s), z.m_82490_(s), feet);
        }
        return start(Key.ofFigure(fx), fx, id, m, false);
    }

    /**
     * A figure that follows its combatant: same transform as {@code worn}, but if the mark is
     * already live its matrix is refreshed in place.
     */
    public static boolean riding(Sfx.Effect fx, String id, Vec3 feet, Vec3 front, float height) {
        if (Effek.entry(id) == null) return false;
        float[] m;
        if (feet == null) m = matrix(Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, new Vec3(fx.x(), fx.y(), fx.z()));
        else {
            Vec3 z = new Vec3(front.f_82479_, 0, front.f_82481_);
            z = z.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : z.m_82541_();
            Vec3 x = Sfx.UP.m_82537_(z).m_82541_();
            float s = height / 1.8f;
            m = matrix(x.m_82490_(s), Sfx.UP.m_82490_(s), z.m_82490_(s), feet);
        }
        Key key = Key.ofFigure(fx);
        Playing p = LIVE.get(key);
        // Moved here as well as in start, because start only moves standing marks; unlike worn, a
        // different id does not end the old figure.
        if (p != null && p.emitter().exists()) p.emitter().setTransformMatrix(m);
        return start(key, fx, id, m, false);
    }

    /**
     * A standing figure stretched from {@code from} to {@code to}: its +Z axis spans the line,
     * the other axes stay unit length.
     */
    public static boolean spanning(Sfx.Effect fx, String id, Vec3 from, Vec3 to) {
        if (fx.standing() == 0 || Effek.entry(id) == null) return false;
        switchTo(fx, id);
        // d stays unnormalised in the Z column, so from (0,0,0) to (0,0,4) gives a Z axis of
        // length 4.
        Vec3 d = from == null ? Vec3.f_82478_ : to.m_82546_(from);
        float[] m;
        if (from == null || d.m_82556_() < 1e-6) {
            m = matrix(Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, new Vec3(fx.x(), fx.y(), fx.z()));
        } else {
            Vec3 z = d.m_82541_();
            // Near-vertical lines take +X as the helper, since crossing UP with an almost parallel
            // axis would give a near-zero vector.
            Vec3 up = Math.abs(z.f_82480_) < 0.99 ? Sfx.UP : new Vec3(1, 0, 0);
            Vec3 x = up.m_82537_(z).m_82541_();
            Vec3 y = z.m_82537_(x).m_82541_();
            m = matrix(x, y, d, from);
        }
        return start(Key.ofFigure(fx), fx, id, m, false);
    }

    // ---- shapes held by an owner, refreshed every frame ----

    private record Held(Playing playing, int frame) {}
    private static final Map<Object, Held> HELD = new HashMap<>();
    private static int frame;
    /** Instant shapes already drawn, trimmed oldest-first. */
    private static final java.util.LinkedHashSet<Object> STRUCK = new java.util.LinkedHashSet<>();

    public static boolean shaped(Object owner, String id, Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
        return shaped(owner, id, origin, x, y, z, 0);
    }

    /** {@code ink} overrides the tint for this play; 0 keeps the authored one. */
    public static boolean shaped(Object owner, String id, Vec3 origin, Vec3 x, Vec3 y, Vec3 z,
                                 int ink) {
        float[] m = matrix(x, y, z, origin);
        Held h = HELD.get(owner);
        // The same id with a live emitter is moved in place; a new id, or an emitter that has
        // ended, replaces the shape.
        if (h != null && h.playing().id().equals(id) && h.playing().emitter().exists()) {
            h.playing().emitter().setTransformMatrix(m);
            HELD.put(owner, new Held(h.playing(), frame));
            return true;
        }
        if (h != null) { HELD.remove(owner); end(h.playing()); }
        Playing p = play(id, m, ink);
        if (p == null) return false;
        HELD.put(owner, new Held(p, frame));
        return true;
    }

    /** A shape owned by one part of an effect; standing effects are keyed by figure, slot and kind. */
    public static boolean shaped(Sfx.Effect fx, String part, String id,
                                 Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
        // Standing effects key on figure, slot and kind, so a new Effect for the same slot keeps
        // the same held shape.
        Object mark = fx.standing() != 0 ? Arrays.asList(fx.figure(), fx.standing(), fx.kind()) : fx;
        return shaped(List.of(mark, part), id, origin, x, y, z, inkOf(fx));
    }

    /** Plays a one-shot shape once per {@code once} key, its Y axis pointing along {@code out}. */
    public static void struck(Object once, String id, Vec3 at, Vec3 out, float size) {
        // A null key never plays; once a key is dropped from STRUCK it may play again.
        if (once == null || STRUCK.contains(once)) return;
        STRUCK.add(once);
        // Keep the remembered keys bounded by dropping the oldest.
        if (STRUCK.size() > 256) {
            var it = STRUCK.iterator();
            it.next();
            it.remove();
        }
        Vec3 n = out.m_82556_() < 1e-6 ? Sfx.UP : out.m_82541_();
        Vec3 side = Math.abs(n.f_82480_) < 0.99 ? Sfx.UP.m_82537_(n).m_82541_() : new Vec3(1, 0, 0);
        Vec3 z = side.m_82537_(n).m_82541_();
        // Struck shapes are not tracked in LIVE or HELD and do not count toward MAX_LIVE or the
        // detail budget.
        play(id, matrix(side.m_82490_(size), n.m_82490_(size), z.m_82490_(size), at), 0);
    }

    /** Starts an emitter for {@code id}, loading its definition if needed; null if it cannot be played. */
    private static Playing play(String id, float[] m, int ink) {
        Effek.Entry e = Effek.entry(id);
        if (e == null) return null;
        try {
            EffectHolder h = EffectRegistry.get(e.resource());
            if (h == null) return null;
            Optional<EffectDefinition> d = h.lazyGet();
            if (d.isEmpty()) { h.load(); d = h.lazyGet(); if (d.isEmpty()) return null; }
            ParticleEmitter e2 = d.get().play(ParticleEmitter.Type.WORLD);
            e2.setTransformMatrix(m);
            inkInto(e2, e, ink);
            EffekKeep.touch(h);
            return new Playing(d.get(), e2, e.loop(), id);
        } catch (RuntimeException bad) {
            // One flag is shared with start, so only the first Effekseer failure of either kind is
            // logged.
            if (!complained) {
                complained = true;
                LOGGER.error("Inkwright: a shape could not be played through Effekseer: {}", bad.toString());
            }
            return null;
        }
    }

    /** True if the emitter belongs to a held shape. */
    static boolean held(ParticleEmitter e) {
        // Linear scan over all held shapes, compared by identity.
        for (Held h : HELD.values()) if (h.playing().emitter() == e) return true;
        return false;
    }

    /** Advances the frame and ends held shapes that were not refreshed in the last two frames. */
    private static void sweepHeld() {
        frame++;
        if (HELD.isEmpty()) return;
        var it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Held h = it.next().getValue();
            // A shape last refreshed at frame 10 survives the sweeps that bring frame to 11 and 12
            // and is ended at 13, because 10 < 11.
            if (h.frame() < frame - 2) { it.remove(); end(h.playing()); }
        }
    }

    /** Ends every held shape and forgets the instant shapes already drawn. */
    public static void endHeld() {
        for (Held h : HELD.values()) end(h.playing());
        HELD.clear();
        STRUCK.clear();
    }

    /**
     * Drops all tracked emitters after a resource reload, remembering the one-shots so they are
     * not started again while their effect is still live.
     */
    static void resourceReloaded() {
        // Emitters are forgotten, not ended; playingNow keeps its old value until the next sweep,
        // and STRUCK is kept.
        LIVE.forEach((key, live) -> {
            if (!live.loop()) RELOADED_ONESHOTS.put(key, live.id());
        });
        LIVE.clear();
        HELD.clear();
    }

    /** Ends the figure in this slot if it is a different effect than {@code id}. */
    private static void switchTo(Sfx.Effect fx, String id) {
        Key key = Key.ofFigure(fx);
        Playing was = LIVE.get(key);
        if (was != null && !id.equals(was.id())) {
            LIVE.remove(key);
            end(was);
        }
    }

    /** Stops one-shots; loops are finalised so they can fade, falling back to a stop. */
    private static void end(Playing l) {
        if (!l.emitter().exists()) return;
        // One-shots stop at once; loops are finalised so they can fade, with a plain stop if
        // finalising throws.
        if (!l.loop()) { l.emitter().stop(); return; }
        try {
            EffekFinalizationHandler.finalize(l.definition(), l.emitter());
        } catch (RuntimeException bad) {
            l.emitter().stop();
        }
    }

    private static boolean start(Key key, Sfx.Effect fx, String id, float[] m, boolean stain) {
        String family = Effek.familyOf(id);
        // A one-shot interrupted by a reload is not played again.
        String reloaded = RELOADED_ONESHOTS.get(key);
        // A one-shot cut off by a reload is skipped only while the same id is asked for again
        // under the same key; a different id drops the record on the next line and plays normally.
        if (id.equals(reloaded)) return !stain;
        RELOADED_ONESHOTS.remove(key);
        Playing live = LIVE.get(key);
        if (live != null) {
            // Standing marks follow their new position.
            if (fx.standing() != 0 && live.emitter().exists()) {
                live.emitter().setTransformMatrix(m);
            }
            if (live.emitter().exists()) return !stain;
            // A finished one-shot that is not standing stays in LIVE, so it is not replayed while
            // its effect lives; finished loops and standing marks fall through and are started
            // again.
            if (!live.loop() && fx.standing() == 0) return !stain;
            LIVE.remove(key);
        }
        // playingNow is recounted from existing emitters on each sweep and raised by each start in
        // between, so the cap may lag emitters that ended since the last sweep.
        if (playingNow >= MAX_LIVE) return false;
        // Below full detail, marks over the budget, stains and secondary marks are skipped.
        boolean full = EffectDetail.full();
        // Skipped marks still report true, so callers treat them as drawn; only a full MAX_LIVE or
        // an unplayable entry reports false.
        if (!full && (playingNow >= EffectDetail.maxMarks() || stain
                || EffectDetail.secondary(id))) return true;

        Effek.Entry e = Effek.entry(id);
        if (e == null) return false;

        try {
            EffectHolder h = EffectRegistry.get(e.resource());
            if (h == null) return false;
            Optional<EffectDefinition> d = h.lazyGet();
            if (d.isEmpty()) { h.load(); d = h.lazyGet(); if (d.isEmpty()) return false; }
            EffectDefinition def = d.get();

            ParticleEmitter emitter = def.play(ParticleEmitter.Type.WORLD);
            emitter.setTransformMatrix(m);
            inkInto(emitter, e, inkOf(fx));
            EffekKeep.touch(h);
            // Logged once per family.
            if (SAID.add(family)) {
                LOGGER.info("Inkwright: {} drawn as {} at ({}, {}, {}), scale {}",
                    fx.kind(), e.id(), m[3], m[7], m[11],
                    (float)Math.sqrt(m[0]*m[0] + m[4]*m[4] + m[8]*m[8]));
            }
            LIVE.put(key, new Playing(def, emitter, e.loop(), id));
            playingNow++;
            // Stains (SCORCH) always report false, even when they were drawn or already live.
            return !stain;
        } catch (RuntimeException bad) {
            if (!complained) {
                complained = true;
                LOGGER.error("Inkwright: a mark could not be played through Effekseer: {}", bad.toString());
            }
            return false;
        }
    }

    public static boolean warmed() { return EffekWarm.sharedWarmed(); }

    /**
     * Ends held shapes that went unrefreshed, recounts the playing marks and finalises looping
     * marks whose effect is no longer live.
     */
    public static void sweep(java.util.List<ClientEffects.Live> live) {
        sweepHeld();
        playingNow = 0;
        // With nothing tracked the count stays at zero, which is correct because LIVE is empty.
        if (LIVE.isEmpty() && RELOADED_ONESHOTS.isEmpty()) return;
        for (Playing l : LIVE.values()) if (l.emitter().exists()) playingNow++;

        java.util.Set<Key> alive = new java.util.HashSet<>();
        for (ClientEffects.Live l : live) {
            alive.add(Key.of(l));
            // Both keys are kept, so a live effect holds on to its drawn mark and its figure
            // alike.
            alive.add(Key.ofFigure(l.effect()));
        }
        // Records of interrupted one-shots are forgotten once their effect is no longer live.
        RELOADED_ONESHOTS.keySet().removeIf(key -> !alive.contains(key));
        var it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Playing l = e.getValue();
            if (alive.contains(e.getKey())) continue;
            it.remove();
            // One-shots whose effect ended are only dropped from tracking; their emitters are left
            // to finish on their own.
            if (l.loop() && l.emitter().exists()) {
                // Finalise rather than stop, so the loop can fade out.
                try {
                    EffekFinalizationHandler.finalize(l.definition(), l.emitter());
                } catch (RuntimeException bad) {
                    l.emitter().stop();
                }
            }
        }
    }

    private static final java.util.Set<String> SAID = new java.util.HashSet<>();

    /** The effect family a kind is drawn with, or {@code null} for kinds without one. */
    static String familyOf(Sfx.Effect fx) {
        return switch (fx.kind()) {
            case FLAME -> "flame";
            case BURST -> "mburst";
            case SHOCKWAVE -> "mring";
            case FRACTURE -> "mfracture";
            case FROST -> "nova";
            case SLASH -> "blade";
            case SMOKE -> "msmoke";
            case ARC -> "marc";
            case HAZE -> "mhaze";
            // Only burn, ember and char grounds get a scorch effect; other grounds are not drawn.
            case SCORCH -> switch (Ground.of(fx.roll())) {
                case BURN, EMBER, CHAR -> "mscorch";
                default -> null;
            };
            default -> null;
        };
    }

    /** The world matrix for one effect; the radius sets the size. */
    static float[] transform(Sfx.Effect fx) {
        Vec3 pos = new Vec3(fx.x(), fx.y(), fx.z());
        Vec3 dir = direction(fx.yaw(), fx.pitch());
        // The 0.05 floor keeps the matrix from collapsing when the radius is zero or negative.
        float r = Math.max(0.05f, fx.radius());
        return switch (fx.kind()) {
            // Column starts one radius below the effect's position.
            case FLAME -> upright(pos.m_82520_(0, -r, 0), Sfx.UP, 0, r * FLAME_PER_RADIUS);
            // A radius of 9 gives scale 2, twice the authored 4.5-unit burst.
            case BURST -> upright(pos, dir, fx.roll(), r / BURST_SIZE);
            case SHOCKWAVE -> upright(pos, dir, fx.roll(), r / RING_SIZE);
            case FRACTURE -> upright(pos, dir, fx.roll(), r / FRACTURE_SIZE);
            case FROST -> upright(pos, dir, fx.roll(), r / FROST_SIZE);
            case SLASH -> slash(pos, dir, fx.roll(), r);
            case SMOKE -> upright(pos, Sfx.UP, 0, r);
            // Arc lies along the facing; the radius is its length.
            case ARC -> arc(pos, dir, r);
            case HAZE -> upright(pos, Sfx.UP, 0, r / HAZE_SIZE);
            case SCORCH -> upright(pos, dir, Ground.spinOf(fx.roll()), r / SCORCH_SIZE);
            default -> upright(pos, Sfx.UP, 0, r);
        };
    }

    /** The world matrix for a figure: scaled by the radius with no per-kind size. */
    static float[] unit(Sfx.Effect fx) {
        Vec3 pos = new Vec3(fx.x(), fx.y(), fx.z());
        Vec3 dir = direction(fx.yaw(), fx.pitch());
        float r = Math.max(0.05f, fx.radius());
        return switch (fx.kind()) {
            // +Z along the facing, scaled by the radius; the cross axes stay unit length.
            case ARC -> {
                // A facing with zero length falls back to +Z.
                Vec3 f = dir.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
                Vec3 u0 = Math.abs(f.f_82480_) < 0.99 ? Sfx.UP : new Vec3(1, 0, 0);
                Vec3 w = u0.m_82537_(f).m_82541_();
                Vec3 u = f.m_82537_(w).m_82541_();
                yield matrix(w, u, f.m_82490_(r), pos);
            }
            // +Z along the facing, rolled about it, scaled evenly by the radius.
            case SLASH -> {
                Vec3 f = dir.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
                Vec3 u0 = Math.abs(f.f_82480_) < 0.99 ? Sfx.UP : new Vec3(1, 0, 0);
                Vec3 w0 = u0.m_82537_(f).m_82541_();
                Vec3 h0 = f.m_82537_(w0).m_82541_();
                double roll = Math.toRadians(fx.roll());
                Vec3 h = h0.m_82490_(Math.cos(roll)).m_82549_(w0.m_82490_(Math.sin(roll)));
                Vec3 w = h.m_82537_(f).m_82541_();
                yield matrix(w.m_82490_(r), h.m_82490_(r), f.m_82490_(r), pos);
            }
            case FLAME, SCREEN, HAZE, SMOKE, GHOST, OUTLINE ->
                upright(pos, Sfx.UP, 0, r);
            case SCORCH -> upright(pos, dir, Ground.spinOf(fx.roll()), r);
            default -> upright(pos, dir, fx.roll(), r);
        };
    }

    // Y along the normal, spun about it by spinDeg, all axes scaled evenly.
    private static float[] upright(Vec3 pos, Vec3 normal, float spinDeg, float scale) {
        Vec3 yAxis = normal.m_82556_() < 1e-6 ? Sfx.UP : normal.m_82541_();
        // The helper is +Z unless the normal lies almost along Z, where +X is used instead, so b1
        // never degenerates.
        Vec3 xHelp = Math.abs(yAxis.f_82481_) < 0.99 ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
        Vec3 b1 = yAxis.m_82537_(xHelp).m_82541_();
        Vec3 b2 = b1.m_82537_(yAxis).m_82541_();
        double spin = Math.toRadians(spinDeg);
        // x and z are b1 and b2 turned by spin in their plane, so both stay perpendicular to the
        // normal.
        Vec3 x = b1.m_82490_(Math.cos(spin)).m_82549_(b2.m_82490_(Math.sin(spin)));
        Vec3 z = b2.m_82490_(Math.cos(spin)).m_82546_(b1.m_82490_(Math.sin(spin)));
        x = x.m_82490_(scale); yAxis = yAxis.m_82490_(scale); z = z.m_82490_(scale);
        return matrix(x, yAxis, z, pos);
    }

    /**
     * A blade facing {@code dir}, rolled about it, scaled so its reach matches {@code reach} and
     * shifted back and down so it lands on the position.
     */
    private static float[] slash(Vec3 pos, Vec3 dir, float roll, float reach) {
        Vec3 f = dir.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
        Vec3 up = Math.abs(f.f_82480_) < 0.99 ? Sfx.UP : new Vec3(1, 0, 0);
        Vec3 w0 = up.m_82537_(f).m_82541_();
        Vec3 h0 = f.m_82537_(w0).m_82541_();
        double r = Math.toRadians(roll);
        Vec3 h = h0.m_82490_(Math.cos(r)).m_82549_(w0.m_82490_(Math.sin(r)));
        Vec3 w = h.m_82537_(f).m_82541_();
        // A reach of 4.5 gives s = 2: the blade is pulled back 4.5 along the facing and lowered
        // 2.3 along h.
        float s = reach / SLASH_R;
        Vec3 pos2 = pos.m_82546_(f.m_82490_(SLASH_R * s)).m_82546_(h.m_82490_(SLASH_Y * s));
        return matrix(w.m_82490_(s), h.m_82490_(s), f.m_82490_(s), pos2);
    }

    // +Z along the heading with up kept as close to world-up as possible; the length scales Z
    // and the thickness is clamped between 0.35 and 1.
    private static float[] arc(Vec3 pos, Vec3 dir, float radius) {
        Vec3 z = dir.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
        Vec3 up = Math.abs(z.f_82480_) < 0.99 ? Sfx.UP : new Vec3(1, 0, 0);
        Vec3 x = up.m_82537_(z).m_82541_();
        Vec3 y = z.m_82537_(x).m_82541_();
        // A radius of 2 gives span 0.5, a Z scale of 0.2 and a drop of 0.6; from a radius of 4 up,
        // span stays at 1.
        float span = Math.max(0.35f, Math.min(1.0f, radius / 4f));
        Vec3 pos2 = pos.m_82546_(y.m_82490_(BEAM_Y * span));
        return matrix(x.m_82490_(span), y.m_82490_(span), z.m_82490_(radius / BEAM_LEN), pos2);
    }

    // Row-major 3x4 matrix with x, y, z as columns and t as translation.
    private static float[] matrix(Vec3 x, Vec3 y, Vec3 z, Vec3 t) {
        // Rows hold the x, y and z parts of each axis, with the translation last, so indexes 3, 7
        // and 11 are the position.
        return new float[]{
            (float)x.f_82479_, (float)y.f_82479_, (float)z.f_82479_, (float)t.f_82479_,
            (float)x.f_82480_, (float)y.f_82480_, (float)z.f_82480_, (float)t.f_82480_,
            (float)x.f_82481_, (float)y.f_82481_, (float)z.f_82481_, (float)t.f_82481_,
        };
    }

    // Unit vector from (yaw, pitch) degrees: x=cos(yaw)cos(pitch), y=sin(pitch).
    private static Vec3 direction(float yawDeg, float pitchDeg) {
        // Yaw 0 with pitch 0 gives +X; yaw 90 gives +Z.
        double yaw = Math.toRadians(yawDeg), pitch = Math.toRadians(pitchDeg);
        double horiz = Math.cos(pitch);
        return new Vec3(Math.cos(yaw) * horiz, Math.sin(pitch), Math.sin(yaw) * horiz);
    }

    /** The figure's ink if it has one, otherwise the effect's RGB colour. */
    static int inkOf(Sfx.Effect fx) {
        int paint = fx.figure() != null && !fx.figure().isEmpty()
            ? InkShade.inkOf(fx.figure()) : 0;
        // Alpha is dropped; a pure black colour gives 0, which inkInto reads as keeping the
        // authored tint.
        return paint != 0 ? paint : (fx.colorARGB() & 0xFFFFFF);
    }

    /** Writes the entry's ink inputs into the emitter's dynamic inputs; ink 0 leaves them alone. */
    private static void inkInto(ParticleEmitter em, Effek.Entry e, int ink) {
        // Entries that return no ink inputs leave the emitter untouched.
        float[] in = ink == 0 ? null : Effek.inkInputs(e, ink);
        if (in != null) for (int i = 0; i < in.length; i++) em.setDynamicInput(i, in[i]);
    }

    /** The element whose colour is nearest to {@code argb}. */
    static String nearest(int argb) {
        return Effek.nearestElement(argb);
    }
}
