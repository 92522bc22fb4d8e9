package dev.evrevik.inkwright.client.render.serpent;

import dev.evrevik.inkwright.common.entity.serpent.MagmaGlob;
import dev.evrevik.inkwright.common.entity.serpent.MagmaSerpent;
import dev.evrevik.inkwright.common.entity.serpent.MagmaVent;
import dev.evrevik.inkwright.common.entity.serpent.MagmaWave;
import dev.evrevik.inkwright.common.entity.serpent.MoltenPool;
import dev.evrevik.inkwright.common.entity.serpent.SerpentFx;
import dev.evrevik.inkwright.common.entity.serpent.SerpentSpine;
import dev.evrevik.inkwright.common.spell.Effek;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.internal.EffekFinalizationHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the Magma Serpent's Effekseer effects from the client-side entity state each frame: every
 * effect wanted this frame is started or moved into place, and any playing one that is no longer
 * wanted is ended.
 */
public final class SerpentVfx {
    private SerpentVfx() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("Inkwright");

    /** Per client frame, how long the warmer may spend on loading effects before yielding again. */
    private static final long WARM_BUDGET_NANOS = 2_000_000L;

    /** Minimum gap between two loads of the background sweep. */
    private static final long WARM_PACE_NANOS = 120_000_000L;

    /** The spine pieces that each carry one {@code magma_body} emitter. */
    private static final int[] BODY_PIECES = {96, 101, 106, 110, 113, 116};

    /** Heat above which the enraged effect plays. */
    private static final float ENRAGED_HEAT = 1.15f;

    /** How far floor effects are raised above the position they are given. */
    private static final double LIFT = 0.05;

    /** Ticks after a vent phase begins during which its one-shot may still start. */
    private static final int START_GRACE = 4;

    /** Slots that count as covered as soon as their effect is ready, before they first play. */
    private static final Set<String> AHEAD = Set.of("magma_charge_bite", "magma_charge_spit", "magma_charge_breath",
            "magma_down", "magma_glob", "magma_pool", "magma_aim_follow");

    /** One wanted effect: the entity, the slot and the part within the slot. */
    private record Key(int entity, String slot, int part) {}

    /**
     * @param speed playback speed; 1.0 leaves the emitter's speed untouched
     * @param mayStart whether the effect may be started this frame if it is not already playing
     */
    private record Want(String id, float[] matrix, boolean loop, float speed, boolean mayStart) {}

    /**
     * @param size the scale the emitter's matrix is multiplied by
     */
    private record Playing(EffectDefinition definition, ParticleEmitter emitter, boolean loop, float size) {}

    /** Every effect wanted this frame, rebuilt on each frame. */
    private static final Map<Key, Want> WANTED = new LinkedHashMap<>();

    /** Emitters currently playing, by key. */
    private static final Map<Key, Playing> LIVE = new HashMap<>();
    /** Slots drawn on the last frame, keyed with part 0. */
    private static final Set<Key> COVERED = new HashSet<>();
    /** One-shots already played, never started again. */
    private static final Set<Key> SPENT = new HashSet<>();
    /** Effects whose load or play failed once: never retried. */
    private static final Set<String> FAILED = new HashSet<>();
    /** Effects whose load is in flight: a slow load must not count as a missing file. */
    private static final Map<String, CompletableFuture<Optional<EffectDefinition>>> PENDING = new HashMap<>();
    /** Effects asked for but not loaded yet, loaded ahead of the background sweep in order of asking. */
    private static final Deque<String> URGENT = new ArrayDeque<>();
    /**
     * Ids whose first successful play has been logged.
     */
    private static final Set<String> SAID = new HashSet<>();
    private static Iterator<String> warming;

    /** Set by {@link #prewarm}, consumed on the render thread in {@link #frame}. */
    private static volatile boolean prewarmAsked;
    /** The earliest the next background load may start; see {@link #WARM_PACE_NANOS}. */
    private static long nextPaced;
    private static ClientLevel seen;
    /**
     * Set after the first play failure is logged; later failures go unlogged.
     */
    private static boolean complained;

    /**
     * Whether the effect for {@code slot} is drawn for this entity: it was shown on the last frame,
     * or it is a slot drawn ahead and its definition is ready.
     */
    public static boolean covers(int entityId, String slot) {
        // Multi-part slots are recorded under part 0, so any drawn part covers the whole slot.
        if (COVERED.contains(new Key(entityId, slot, 0))) {
            return true;
        }
        return AHEAD.contains(slot) && ready(slot) != null;
    }

    /**
     * Whether the aim telegraph is locked: always in LUNGE and SLAM, otherwise once the state's age
     * reaches its lock time (16 for RAISE, 10 otherwise).
     */
    static boolean locked(MagmaSerpent.State state, float age) {
        // RAISE locks at age 16 and WINDUP at 10. SLAM and LUNGE return true regardless of age.
        boolean slam = state == MagmaSerpent.State.RAISE || state == MagmaSerpent.State.SLAM;
        int lock = slam ? 16 : 10;
        return state == MagmaSerpent.State.LUNGE || state == MagmaSerpent.State.SLAM || age >= lock;
    }

    public static void frame(RenderLevelStageEvent event) {
        if (SerpentFx.OFF) {
            return;
        }
        // The event fires once per render stage; filtering to one stage makes this run once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A null level also differs from the last one seen, so a disconnect clears all state once.
        if (level != seen) {
            forget();
            seen = level;
        }
        if (level == null) {
            return;
        }
        float partial = event.getPartialTick();

        WANTED.clear();
        boolean serpent = false;
        for (Entity e : level.m_104735_()) {
            if (e instanceof MagmaSerpent magmaSerpent) {
                serpent = true;
                serpent(magmaSerpent, partial);
            } else if (e instanceof MagmaGlob magmaGlob) {
                glob(magmaGlob, partial);
            } else if (e instanceof MoltenPool moltenPool) {
                pool(moltenPool);
            } else if (e instanceof MagmaWave magmaWave) {
                wave(magmaWave);
            } else if (e instanceof MagmaVent magmaVent) {
                vent(magmaVent);
            }
        }
        // A prewarm request starts the sweep over the magma effects; warming then continues while
        // a serpent is present, a sweep is running or urgent loads are queued.
        if (prewarmAsked) {
            prewarmAsked = false;
            if (warming == null) {
                warming = Effek.ids().stream().filter(id -> id.startsWith("magma_")).toList().iterator();
            }
        }
        // warm() starts the sweep itself when none exists, so a serpent or an urgent load alone
        // also begins it.
        if (serpent || warming != null || !URGENT.isEmpty()) {
            warm();
        }

        // Rebuilt every frame from what show() reports as drawn.
        COVERED.clear();
        for (var entry : WANTED.entrySet()) {
            Key key = entry.getKey();
            if (show(key, entry.getValue())) {
                COVERED.add(key.part() == 0 ? key : new Key(key.entity(), key.slot(), 0));
            }
        }
        // Runs after every wanted effect has been shown, so only emitters missing from this
        // frame's WANTED are ended. Removal goes through the iterator while looping.
        Iterator<Map.Entry<Key, Playing>> it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (!WANTED.containsKey(entry.getKey())) {
                it.remove();
                end(entry.getValue());
            }
        }
    }

    /** Effects for a serpent, placed from its interpolated pose. */
    private static void serpent(MagmaSerpent magmaSerpent, float partial) {
        SerpentSpine.Spire spire = magmaSerpent.spire();
        SerpentSpine.Layout layout = magmaSerpent.layout();
        MagmaSerpent.State state = magmaSerpent.clientState;
        // A dying serpent plays its death effects instead.
        if (spire != null && (magmaSerpent.f_20919_ > 0 || magmaSerpent.m_21224_())) {
            dying(magmaSerpent, partial);
            return;
        }
        if (spire == null || layout == null || state == null) {
            return;
        }
        int id = magmaSerpent.m_19879_();
        // The render-partial position and heading.
        Vec3 origin = new Vec3(
            Mth.m_14139_(partial, magmaSerpent.f_19854_, magmaSerpent.m_20185_()),
            Mth.m_14139_(partial, magmaSerpent.f_19855_, magmaSerpent.m_20186_()),
            Mth.m_14139_(partial, magmaSerpent.f_19856_, magmaSerpent.m_20189_()));
        Vec3 forward = Vec3.m_82498_(
            Mth.m_14179_(partial, magmaSerpent.f_19860_, magmaSerpent.m_146909_()),
            Mth.m_14189_(partial, magmaSerpent.f_19859_, magmaSerpent.m_146908_()));
        Vec3 mouth = SerpentSpine.mouth(origin, forward);
        float[] head = aimed(mouth, forward, 1.0);

        // Ticks spent in the current state, plus the partial tick.
        float age = magmaSerpent.f_19797_ - magmaSerpent.stateSince + partial;
        String slot = switch (state) {
            case WINDUP -> "magma_charge_bite";
            case REAR -> "magma_charge_spit";
            case RISE, SCORCH -> "magma_charge_breath";
            case RAISE -> "magma_charge_slam";
            case LUNGE, SLAM -> "magma_lunge";
            case SLEEP -> "magma_sleep";
            // INTRO draws sleep for ages below 34 and the breath charge for 114 up to 160; between
            // and after those windows, nothing is drawn.
            case INTRO -> age < 34 ? "magma_sleep" : age >= 114 && age < 160 ? "magma_charge_breath" : null;
            case STUCK -> "magma_down";
            default -> null;
        };
        if (slot != null) {
            loop(id, slot, 0, head);
        }
        if (state == MagmaSerpent.State.BREATH) {
            // breath length scales with the arena radius
            loop(id, "magma_breath", 0, aimed(mouth, forward, spire.arenaRadius() * 1.6 / 26.4));
        } else if (state == MagmaSerpent.State.SPEW) {
            // For example, a foot radius of 13 gives 16 / 26.4, about 0.61.
            loop(id, "magma_breath", 0, aimed(mouth, forward, 16.0 * spire.footRadius() / 13.0 / 26.4));
        }

        // Aim telegraph while winding up or striking: it follows the aim until it locks.
        boolean aiming = state == MagmaSerpent.State.WINDUP
            || state == MagmaSerpent.State.LUNGE
            || state == MagmaSerpent.State.RAISE
            || state == MagmaSerpent.State.SLAM;
        // WINDUP and RAISE show no telegraph during their first tick. LUNGE and SLAM are always
        // locked, so they show it from the start.
        if (aiming && (age >= 1 || locked(state, age))) {
            boolean slam = state == MagmaSerpent.State.RAISE || state == MagmaSerpent.State.SLAM;
            double radius = slam ? 3.2 : 2.8;
            // Switching from follow to locked changes the key, so the follow emitter is ended and
            // the locked one is started. The scale is 1.0 at radius 2.8 and about 1.14 at 3.2.
            loop(id, locked(state, age) ? "magma_aim_locked" : "magma_aim_follow", 0, floor(magmaSerpent.aim(), forward, radius / 2.8));
        }

        if (state != MagmaSerpent.State.SLEEP) {
            SerpentSpine.Piece[] pieces = layout.pieces(magmaSerpent.turn(partial), origin, forward);
            for (int k = 0; k < BODY_PIECES.length; k++) {
                // Each index must be below the length of the piece array, so the layout must hold
                // at least 117 pieces. The part k gives each of the six emitters its own key under
                // the one slot.
                SerpentSpine.Piece piece = pieces[BODY_PIECES[k]];
                loop(id, "magma_body", k, point(piece.pos(), piece.forward(), piece.radius() / 2.5));
            }
        }
        if (magmaSerpent.heat() > ENRAGED_HEAT) {
            loop(id, "magma_enraged", 0, head);
        }
    }

    /** The death effects, timed on the fall clock. */
    private static void dying(MagmaSerpent magmaSerpent, float partial) {
        double t = magmaSerpent.fallTime(partial);
        // Fall-time windows: breath charge below 25, lunge from 25 to 70, nothing from 70 to 80,
        // down from 80 to 176, nothing after.
        String slot = t < 25 ? "magma_charge_breath"
            : t < 70 ? "magma_lunge"
            : t >= 80 && t < 176 ? "magma_down" : null;
        if (slot == null) {
            return;
        }
        Vec3 origin = new Vec3(
            Mth.m_14139_(partial, magmaSerpent.f_19854_, magmaSerpent.m_20185_()),
            Mth.m_14139_(partial, magmaSerpent.f_19855_, magmaSerpent.m_20186_()),
            Mth.m_14139_(partial, magmaSerpent.f_19856_, magmaSerpent.m_20189_()));
        Vec3 forward = Vec3.m_82498_(
            Mth.m_14179_(partial, magmaSerpent.f_19860_, magmaSerpent.m_146909_()),
            Mth.m_14189_(partial, magmaSerpent.f_19859_, magmaSerpent.m_146908_()));
        loop(magmaSerpent.m_19879_(), slot, 0,
            aimed(SerpentSpine.mouth(origin, forward), forward, 1.0));
    }

    /** A flying glob, and the marker where it will land. */
    private static void glob(MagmaGlob magmaGlob, float partial) {
        // the orb follows the glob's interpolated position, headed along its velocity
        Vec3 at = new Vec3(
            Mth.m_14139_(partial, magmaGlob.f_19854_, magmaGlob.m_20185_()),
            Mth.m_14139_(partial, magmaGlob.f_19855_, magmaGlob.m_20186_()) + 0.45,
            Mth.m_14139_(partial, magmaGlob.f_19856_, magmaGlob.m_20189_()));
        Vec3 velocity = magmaGlob.m_20184_();
        // A zero velocity falls back to facing +Z in aimed().
        loop(magmaGlob.m_19879_(), "magma_glob", 0, aimed(at, velocity, 1.0));
        loop(magmaGlob.m_19879_(), "magma_glob_target", 0, floor(magmaGlob.landing(), velocity, 1.0));
    }

    /** The molten pool, scaled to its radius. */
    private static void pool(MoltenPool moltenPool) {
        loop(moltenPool.m_19879_(), "magma_pool", 0,
            floor(moltenPool.m_20182_(), heading(moltenPool.m_19879_()), moltenPool.radius() / 2.5));
    }

    private static void wave(MagmaWave magmaWave) {
        // scaled to the wave's reach, played faster the smaller it is
        float reach = Math.max(0.5f, magmaWave.reach());
        // Only a wave first seen with radius 2.5 or less may start its one-shot, so a wave that
        // comes into view later, already grown, stays undrawn instead of starting its effect part
        // way.
        boolean fresh = magmaWave.radius() <= 2.5f;
        once(magmaWave.m_19879_(), "magma_wave", floor(magmaWave.m_20182_(), heading(magmaWave.m_19879_()), reach / 17.5), (float) (17.5 / reach), fresh);
    }

    private static void vent(MagmaVent magmaVent) {
        // warn, then erupt, by the vent's age
        int age = magmaVent.age();
        float[] matrix = floor(magmaVent.m_20182_(), heading(magmaVent.m_19879_()), 1.0);
        // Warn plays over ages 0 to 29 and erupt over 30 to 53. Each may start only in its first 4
        // ticks (0 to 3, then 30 to 33), so a vent seen late shows nothing rather than a partial
        // effect.
        if (age < 30) {
            once(magmaVent.m_19879_(), "magma_vent_warn", matrix, 1f, age < START_GRACE);
        } else if (age < 54) {
            once(magmaVent.m_19879_(), "magma_vent_erupt", matrix, 1f, age < 34);
        }
    }

    private static void loop(int entity, String id, int part, float[] matrix) {
        // Loops may always start.
        WANTED.put(new Key(entity, id, part), new Want(id, matrix, true, 1f, true));
    }

    private static void once(int entity, String id, float[] matrix, float speed, boolean mayStart) {
        // One-shots always use part 0.
        WANTED.put(new Key(entity, id, 0), new Want(id, matrix, false, speed, mayStart));
    }

    /** Starts or moves the emitter for {@code key}; returns whether the effect is drawn this frame. */
    private static boolean show(Key key, Want want) {
        Playing playing = LIVE.get(key);
        if (playing != null) {
            // a one-shot counts as drawn while it is wanted; a loop only while its emitter exists
            if (!playing.loop() || playing.emitter().exists()) {
                if (playing.emitter().exists()) {
                    // This uses the scale stored when the effect started, so a later change to the
                    // entry's scale does not reach an emitter already playing.
                    playing.emitter().setTransformMatrix(sized(want.matrix(), playing.size()));
                }
                return true;
            }
            LIVE.remove(key);
        }
        // SPENT is cleared only by forget(), so a one-shot key plays at most once per level, even
        // if it stops being wanted and is wanted again.
        if (!want.mayStart() || SPENT.contains(key)) {
            return false;
        }
        var entry = Effek.entry(want.id());
        EffectDefinition definition = entry == null ? null : ready(want.id());
        if (definition == null) {
            return false;
        }
        try {
            ParticleEmitter emitter = definition.play(ParticleEmitter.Type.WORLD);
            float[] placement = sized(want.matrix(), entry.scale());
            emitter.setTransformMatrix(placement);
            // A speed of 1 leaves the emitter's own speed untouched.
            if (want.speed() != 1f) {
                emitter.setSpeed(want.speed());
            }
            LIVE.put(key, new Playing(definition, emitter, want.loop(), entry.scale()));
            if (!want.loop()) {
                SPENT.add(key);
            }
            if (SAID.add(want.id())) {
                // Indices 3, 7 and 11 are the translation column of the row-major 3x4 matrix.
                LOGGER.info("Inkwright: the magma serpent's {} drawn through Effekseer at ({}, {}, {})",
                    want.id(), placement[3], placement[7], placement[11]);
            }
            return true;
        } catch (RuntimeException bad) {
            // Recording the failure makes ready() return null for this id from now on, so it is
            // never played again in this level.
            FAILED.add(want.id());
            if (!complained) {
                complained = true;
                LOGGER.error("Inkwright: the magma serpent's {} could not be played through Effekseer: {}", want.id(), bad.toString());
            }
            return false;
        }
    }

    private static void end(Playing playing) {
        // One-shots, and loops whose emitter is already gone, are left alone.
        if (!playing.loop() || !playing.emitter().exists()) {
            return; // one-shots end on their own
        }
        // Finish looping emitters through the library's finalization, falling back to stop().
        try {
            EffekFinalizationHandler.finalize(playing.definition(), playing.emitter());
        } catch (RuntimeException bad) {
            playing.emitter().stop();
        }
    }

    /** Asks the next frame to start loading the magma effects; may be called from any thread. */
    public static void prewarm() {
        prewarmAsked = true;
    }

    /** World change or disconnect: the emitters belong to the level they were played in. */
    private static void forget() {
        for (Playing playing : LIVE.values()) {
            try {
                if (playing.emitter().exists()) {
                    playing.emitter().stop();
                }
            } catch (RuntimeException ignored) {
                // the emitter is going away with the level anyway
            }
        }
        LIVE.clear();
        WANTED.clear();
        COVERED.clear();
        SPENT.clear();
        // Clearing FAILED lets a new level retry effects that failed before. SAID, complained and
        // nextPaced are kept, so each message is logged once per session.
        FAILED.clear();
        PENDING.clear();
        URGENT.clear();
        warming = null;
    }

    /**
     * The loaded definition for {@code id}, or null if it failed, is still loading or has not been
     * loaded yet; in the last case it is queued as urgent.
     */
    private static EffectDefinition ready(String id) {
        if (FAILED.contains(id)) {
            return null;
        }
        var pending = PENDING.get(id);
        if (pending != null) {
            if (!pending.isDone()) {
                return null; // still loading, not missing
            }
            PENDING.remove(id);
        }
        var entry = Effek.entry(id);
        if (entry == null) {
            return null;
        }
        try {
            EffectHolder holder = EffectRegistry.get(entry.resource());
            if (holder == null) {
                return null;
            }
            var resolved = holder.lazyGet();
            if (resolved.isPresent()) {
                return resolved.get();
            }
            // A PENDING entry means a load ran and has finished, so an empty result now is a real
            // miss; without one, the id was never loaded and is queued instead.
            if (pending != null) {
                // the load finished and still gave nothing back: a real miss
                FAILED.add(id);
            } else if (!URGENT.contains(id)) {
                // never loaded: queue it ahead of the background sweep
                URGENT.add(id);
            }
            return null;
        } catch (RuntimeException bad) {
            FAILED.add(id);
            return null;
        }
    }

    /**
     * Loads effects within {@link #WARM_BUDGET_NANOS} per frame: urgent ones first, then the sweep
     * over the magma effects, one load per {@link #WARM_PACE_NANOS}.
     */
    private static void warm() {
        if (warming == null) {
            warming = Effek.ids().stream().filter(id -> id.startsWith("magma_")).toList().iterator();
        }
        // Every frame may spend at most 2 ms loading, measured against System.nanoTime().
        long until = System.nanoTime() + WARM_BUDGET_NANOS;
        while (System.nanoTime() < until) {
            if (!URGENT.isEmpty()) {
                // Urgent loads ignore the pace and run until the queue or the 2 ms budget runs
                // out.
                load(URGENT.poll());
                continue;
            }
            // Only the sweep is paced.
            long now = System.nanoTime();
            if (now < nextPaced) {
                return;
            }
            if (!warming.hasNext()) {
                return;
            }
            // The pace only advances when a load was actually started, so ids already loaded,
            // failed or pending are skipped without spending the 120 ms gap.
            if (load(warming.next())) {
                nextPaced = System.nanoTime() + WARM_PACE_NANOS;
            }
        }
    }

    /** Starts loading {@code id} unless it failed, is loading or is loaded; returns whether a load was attempted. */
    private static boolean load(String id) {
        if (FAILED.contains(id) || PENDING.containsKey(id)) {
            return false;
        }
        var entry = Effek.entry(id);
        if (entry == null) {
            return false;
        }
        try {
            EffectHolder holder = EffectRegistry.get(entry.resource());
            if (holder == null || holder.lazyGet().isPresent()) {
                return false;
            }
            var future = holder.load();
            // A future that is already complete is settled here: an empty result marks the id
            // failed rather than leaving it pending.
            if (!future.isDone()) {
                PENDING.put(id, future);
            } else if (holder.lazyGet().isEmpty()) {
                FAILED.add(id);
            }
            return true;
        } catch (RuntimeException bad) {
            FAILED.add(id);
            return true;
        }
    }

    // --- transforms: row-major 3x4 matrices, scaled rotation axes then translation ---------------

    /** Oriented along {@code forward} with the head's up vector, scaled uniformly. */
    private static float[] aimed(Vec3 at, Vec3 forward, double scale) {
        // A zero forward vector falls back to +Z instead of normalising to NaN.
        Vec3 z = forward.m_82556_() < 1e-8 ? new Vec3(0, 0, 1) : forward.m_82541_();
        Vec3 y = SerpentSpine.headUp(z);
        Vec3 x = y.m_82537_(z);
        return matrix(x.m_82490_(scale), y.m_82490_(scale), z.m_82490_(scale), at);
    }

    /** Flat on the floor: raised by {@link #LIFT} and turned to the horizontal part of {@code heading}. */
    private static float[] floor(Vec3 at, Vec3 heading, double scale) {
        return point(at.m_82520_(0, LIFT, 0), heading, scale);
    }

    /** Upright at {@code at}, facing the horizontal part of {@code heading}, scaled uniformly. */
    private static float[] point(Vec3 at, Vec3 heading, double scale) {
        // The vertical part of the heading is dropped so the effect stays upright. A purely
        // vertical or zero heading falls back to +Z.
        Vec3 flat = new Vec3(heading.f_82479_, 0, heading.f_82481_);
        Vec3 z = flat.m_82556_() < 1e-8 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 x = UP.m_82537_(z);
        return matrix(x.m_82490_(scale), UP.m_82490_(scale), z.m_82490_(scale), at);
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A fixed heading per entity: ids turn through the golden angle. */
    private static Vec3 heading(int id) {
        // For example, id 0 faces +Z and id 1 is turned about 2.4 rad from it; successive ids
        // never line up exactly.
        double angle = id * 2.399963d;
        return new Vec3(Math.sin(angle), 0, Math.cos(angle));
    }

    private static float[] matrix(Vec3 x, Vec3 y, Vec3 z, Vec3 translation) {
        return new float[]{
            (float) x.f_82479_, (float) y.f_82479_, (float) z.f_82479_, (float) translation.f_82479_,
            (float) x.f_82480_, (float) y.f_82480_, (float) z.f_82480_, (float) translation.f_82480_,
            (float) x.f_82481_, (float) y.f_82481_, (float) z.f_82481_, (float) translation.f_82481_,
        };
    }

    /** Scales the rotation part of {@code matrix} by {@code size}; a size of 1 returns it unchanged. */
    private static float[] sized(float[] matrix, float size) {
        // The same array is returned when the size is 1, so callers must not modify the result.
        if (size == 1f) {
            return matrix;
        }
        var copy = matrix.clone();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Only the 3x3 rotation part is scaled; the translation column stays as it is.
                copy[row * 4 + col] *= size;
            }
        }
        return copy;
    }
}
