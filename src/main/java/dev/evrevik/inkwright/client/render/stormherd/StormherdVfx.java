package dev.evrevik.inkwright.client.render.stormherd;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.client.render.Flashing;
import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.entity.stormherd.StormArena;
import dev.evrevik.inkwright.common.entity.stormherd.StormEarthing;
import dev.evrevik.inkwright.common.entity.stormherd.StormStrikes;
import dev.evrevik.inkwright.common.entity.stormherd.StormherdMoves;
import dev.evrevik.inkwright.common.entity.stormherd.StormherdPose;
import dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.internal.EffekFinalizationHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places and ends the Stormherd's Effekseer effects each frame, driven by the
 * dragon's synced clip, clock and fight state.
 */
public final class StormherdVfx {
    private static final Logger LOGGER = LoggerFactory.getLogger("Inkwright");

    public static final String BREW = "storm_brew";
    public static final String CHARGE = "storm_charge";
    public static final String CRACKLE = "storm_crackle";
    public static final String STRIKE = "storm_strike";
    public static final String CLEAR_FX = "storm_clear";
    public static final String GROUNDED_BREATH = "storm_grounded_breath";

    /** Authored length of a limb effect, in blocks. */
    static final double LIMB = 6.0;

    /** Authored height of the strike effect. */
    static final double STORM_HEIGHT = 32.0;

    /** Authored length of the charge column. */
    static final double CHARGE_LENGTH = 14.0;

    static final double BRANCH_MAIN_WIDE = 2.5;

    static final double BRANCH_SIDE_WIDE = 1.25;

    static final double LENGTH = 10.5;

    // Tempest timings, in seconds from the clip's start.
    static final double BREW_FROM = 0.3;

    static final double BREW_TO = 9.4;

    static final double CHARGE_FROM = 3.9;

    static final double CHARGE_TO = 5.7;

    static final double CRACKLE_FROM = 4.4;

    static final double CRACKLE_TO = 9.2;

    static final double DIM_FROM = 4.4;

    static final double DIM_TO = 9.0;

    /** How long before its contact a strike effect starts. */
    static final double STRIKE_LEAD = 0.16666666666666666;

    /** How long before its contact a strike's ground mark appears. */
    static final double MARK_LEAD = 1.0;

    static final int DIM_COLOUR = 0xff5868b8;

    static final double SHADOW_CORE = 22.0;

    /** The shadow core is raised off the ground by this much, in model blocks. */
    static final double SHADOW_CORE_UP = 8.0;

    static final int SHADOW_LOBES = 8;

    /** Turn of the shadow lobes round the dragon, per second. */
    static final double SHADOW_TURN = 0.14;

    /** The core's strength at the dragon's feet and far off. */
    static final float SHADOW_CORE_NEAR = 0.85f;

    static final float SHADOW_CORE_FAR = 0.45f;

    static final float SHADOW_LOBE = 0.32f;

    /** Shadow strength kept while a strike is lit. */
    static final float SHADOW_STRUCK = 0.2f;

    /** Strength of the one lobe that flickers. */
    static final float SHADOW_FLICKER = 0.35f;

    /** How much a lobe fades when the camera is inside it. */
    static final float SHADOW_UNDER = 0.7f;

    static final double SHADOW_STRIKE_BEFORE = 0.05;

    static final double SHADOW_STRIKE_AFTER = 0.15;

    static final double DECK_REACH = 44.0;

    static final int DECK_COLOUR = 0xff4a4468;

    static final double CRASH_AHEAD = 5.7;

    static final double CRASH_SHADOW = 0.8888888888888888;

    /** How far ahead the beam aims when there is no target. */
    static final double BEAM_NO_TARGET_AHEAD = 20.0;

    /** Poses sampled along the beam's sweep. */
    static final int BEAM_SAMPLES = 5;

    static final double CLAW_REACH = 1.6;

    static final double BODY_HEIGHT = 1.8;

    static final double BEAM_STRIKE_HEIGHT = 2.2;

    /** Time per frame spent on starting effect loads. */
    private static final long WARM_BUDGET_NANOS = 2_000_000L;

    /** Window after its start in which a one-shot effect may still begin. */
    private static final double START_GRACE = 0.2;

    /** Lift that keeps a ground decal off the block under it. */
    private static final double LIFT = 0.05;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final String DIM_FIGURE = "stormherd_tempest";

    private static final StormherdPose.Point[][] FORK_CHAIN = {
            {StormherdPose.Point.WING_L_TIP, StormherdPose.Point.WING_L_WRIST},
            {StormherdPose.Point.WING_L_WRIST, StormherdPose.Point.WING_L_ROOT},
            {StormherdPose.Point.WING_R_TIP, StormherdPose.Point.WING_R_WRIST},
            {StormherdPose.Point.WING_R_WRIST, StormherdPose.Point.WING_R_ROOT},
            {StormherdPose.Point.CHEST, StormherdPose.Point.NECK_ROOT},
            {StormherdPose.Point.NECK_ROOT, StormherdPose.Point.SKULL},
            {StormherdPose.Point.SKULL, StormherdPose.Point.MOUTH}};

    private static final StormherdPose.Point[][] CALL_CHAIN = {
            {StormherdPose.Point.CLAW_L, StormherdPose.Point.SHOULDER_L},
            {StormherdPose.Point.CLAW_R, StormherdPose.Point.SHOULDER_R},
            {StormherdPose.Point.CHEST, StormherdPose.Point.NECK_ROOT},
            {StormherdPose.Point.NECK_ROOT, StormherdPose.Point.SKULL},
            {StormherdPose.Point.SKULL, StormherdPose.Point.HORNS}};

    private static final int[] FORK_RANK = {0, 1, 0, 1, 2, 3, 4};

    private static final double FORK_STEP = 0.1;

    private static final int[] CALL_RANK = {0, 0, 1, 2, 3};

    private static final double CALL_STEP = 0.12;

    private static final StormherdPose.Point[][] WINGS = {
            {StormherdPose.Point.WING_L_ROOT, StormherdPose.Point.WING_L_WRIST},
            {StormherdPose.Point.WING_L_WRIST, StormherdPose.Point.WING_L_TIP},
            {StormherdPose.Point.WING_R_ROOT, StormherdPose.Point.WING_R_WRIST},
            {StormherdPose.Point.WING_R_WRIST, StormherdPose.Point.WING_R_TIP}};

    private static final StormherdPose.Point[][] FOREARMS = {
            {StormherdPose.Point.SHOULDER_L, StormherdPose.Point.CLAW_L},
            {StormherdPose.Point.SHOULDER_R, StormherdPose.Point.CLAW_R}};

    private static final StormherdPose.Point[][] TAIL = {
            {StormherdPose.Point.TAIL_ROOT, StormherdPose.Point.TAIL_MID},
            {StormherdPose.Point.TAIL_MID, StormherdPose.Point.TAIL_TIP}};

    private static final int[] TAIL_RANK = {0, 1};

    private static final double TAIL_STEP = 0.2;

    private static final StormherdPose.Point[][] VEINS = {
            {StormherdPose.Point.HIPS, StormherdPose.Point.CHEST},
            {StormherdPose.Point.CHEST, StormherdPose.Point.NECK_ROOT},
            {StormherdPose.Point.NECK_ROOT, StormherdPose.Point.SKULL},
            {StormherdPose.Point.TAIL_ROOT, StormherdPose.Point.TAIL_MID}};

    /**
     * start is 0 for fight-state effects. part tells apart several instances of one effect within
     * the same run.
     */
    private record Key(int entity, long start, String slot, int part) {
    }

    /** What this frame wants shown: a loop to follow, or a one-shot. */
    private record Want(String id, float[] matrix, boolean loop, boolean mayStart) {
    }

    private record Playing(EffectDefinition definition, ParticleEmitter emitter, boolean loop, float size) {
    }

    /** One run of one clip on one dragon. */
    private record Run(int entity, long start) {
    }

    /**
     * Insertion order, so effects start in the order they were asked for this frame.
     */
    private static final Map<Key, Want> WANTED = new LinkedHashMap<>();

    private static final Map<Key, Playing> LIVE = new HashMap<>();

    private static final Set<Key> SPENT = new HashSet<>();

    private static final Set<Run> RUNS = new HashSet<>();

    // The game time each tempest run last sent its dimming, so it is sent once per tick.
    private static final Map<Run, Long> DIMMED = new HashMap<>();

    /** The earthing pattern of each run, built once. */
    private static final Map<Run, StormEarthing.Pattern> FIGURES = new HashMap<>();

    /** The rake's claw marks of each run, built once. */
    private static final Map<Run, double[]> RAKES = new HashMap<>();

    /** Where the hips stand at the tail lash's hit, built once per run. */
    private static final Map<Run, double[]> HIPS = new HashMap<>();

    private static final Map<Run, BeamPlan> BEAMS = new HashMap<>();

    /** Effects that failed to load or play; not retried. */
    private static final Set<String> FAILED = new HashSet<>();

    private static final Map<String, CompletableFuture<Optional<EffectDefinition>>> PENDING = new HashMap<>();

    private static final Deque<String> URGENT = new ArrayDeque<>();
    private static final Set<String> SAID = new HashSet<>();
    private static Iterator<String> warming;
    private static volatile boolean prewarmAsked;
    private static long nextPaced;
    private static final long WARM_PACE_NANOS = 120_000_000L;

    private static ClientLevel seen;

    private static boolean complained;

    private StormherdVfx() {
    }

    public static void frame(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The check runs before the null test, so leaving a world also stops and drops every
        // effect.
        if (level != seen) { // A new level drops everything tied to the old one.
            forget();
            seen = level;
        }
        if (level == null) {
            return;
        }
        float partial = event.getPartialTick();
        WANTED.clear();
        RUNS.clear();
        boolean any = false;
        for (Entity e : level.m_104735_()) {
            // A failure with one dragon does not stop the others from being drawn. complained is
            // never reset, so only the first failure of the session is logged.
            if (e instanceof StormherdEntity dragon) { any = true; try {
                dragon(level, dragon, partial);
            } catch (RuntimeException bad) { // Logged once rather than every frame.
                if (!complained) { complained = true; LOGGER.error("Inkwright: the Stormherd's effects could not be placed: {}", bad.toString()); }
            } }
        }
        // The request may come from another thread, hence the volatile flag. It is only acted on
        // here on the render thread.
        if (prewarmAsked) { prewarmAsked = false; if (warming == null) warming = Effek.ids().stream().filter(id -> id.startsWith("storm_")).toList().iterator(); }
        // Loading is only paced forward while a dragon is present or a load is still waiting.
        if (any || warming != null || !URGENT.isEmpty()) warm();
        // Every effect must be asked for again each frame. WANTED is rebuilt from scratch, and
        // after show() any LIVE key missing from it is ended below. So a caller that stops asking,
        // or gets a null matrix, ends its effect on this same frame.
        for (Map.Entry<Key, Want> one : WANTED.entrySet()){ show(one.getKey(), one.getValue());
        }
        Iterator<Map.Entry<Key, Playing>> it = LIVE.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<Key, Playing> one = it.next();
            // end() only finalizes loops. A one-shot dropped here is left to finish by itself.
            if(!WANTED.containsKey(one.getKey())) { it.remove(); end(one.getValue()); }
        }
        // State of runs no longer present is forgotten.
        SPENT.removeIf(k -> k.start() != 0L && !RUNS.contains(new Run(k.entity(), k.start())));
        DIMMED.keySet().removeIf(r -> !RUNS.contains(r));
        FIGURES.keySet().removeIf(r -> !RUNS.contains(r));
        RAKES.keySet().removeIf(r -> !RUNS.contains(r));
        HIPS.keySet().removeIf(r -> !RUNS.contains(r));
        BEAMS.keySet().removeIf(r -> !RUNS.contains(r));
    }

    /** One dragon's effects for this frame. */
    private static void dragon(ClientLevel level, StormherdEntity d, float partial) {
        int id = d.m_19879_();
        String clip = d.clip();
        long start = d.animationStart();
        // Ticks since the clip started, plus the partial tick, divided by 20 ticks per second.
        double t = (level.m_46467_() - start + partial) / 20.0;
        RUNS.add(new Run(id, start));
        float sc = d.renderScale();
        // Effect sizes are authored for a render scale of 11. A scale of 11 gives s = 1, and 5.5
        // gives 0.5.
        double s = sc / 11.0f;
        boolean display = d.display();
        StormherdPose.Points pose = StormherdPose.drawn(d, partial);
        Vec3 fwd = StormherdMoves.forward(d.facing(partial));
        StormArena arena = d.arena();
        // With no arena, the floor is taken from the dragon's own height.
        double floor = arena != null ? arena.floor : d.m_20186_();
        switch (clip) {
            case "Bolt" -> {
                if (in(t, 0.0, 1.55)) loop(id, start, "storm_jaws_bolt", 0, jaws(pose, StormherdPose.Point.MOUTH, fwd, s));
                // A display dragon has no target to lead to.
                if (!display && in(t, 0.35, 1.55)) {
                    Entity target = level.m_6815_(d.targetId());
                    if (target != null) {
                        Vec3 eye = target.m_20299_(partial).m_82520_(0.0, 0.3, 0.0);
                        loop(id, start, "storm_leader", 0, line(pose.get(StormherdPose.Point.MOUTH), eye, fwd, s, 24.0));
                    }
                }
            }
            case "Fork" -> {
                if (in(t, 0.3, 0.95)) {
                    chain(id, start, "storm_fork_crawl", FORK_CHAIN, FORK_RANK, FORK_STEP, t - 0.3, pose, fwd, s);
                }
            }
            case "Beam" -> {
                if (in(t, 0.0, 0.9)) loop(id, start, "storm_beam_charge", 0, jaws(pose, StormherdPose.Point.MOUTH, fwd, s));
                if (t < 2.9) {
                    // The plan is built once per run, from the render scale at that run's first
                    // frame.
                    BeamPlan plan = BEAMS.computeIfAbsent(new Run(id, start), r -> beamPlan(sc));
                    zone(id, start, "storm_beam_sweep", 0, beamSweep(level, d, plan, floor, t, sc, display), t, 0.9, 54);
                }
                if (!display && in(t, 0.9, 2.9)) {
                    StormherdMoves.Ray ray = StormherdMoves.beamRay(level, d, pose, d.beamPitch(), sc);
                    loop(id, start, "storm_beam", 0, line(ray.origin(), ray.end(), fwd, s, 40.0));
                    if (ray.blocked()) loop(id, start, "storm_beam_floor", 0, point(ray.end(), fwd, s));
                }
            }
            case "Storm_Call" -> {
                if (in(t, 0.2, 0.8)) {
                    chain(id, start, "storm_call_climb", CALL_CHAIN, CALL_RANK, CALL_STEP, t - 0.2, pose, fwd, s);
                }
                Vec3 mouth = pose.get(StormherdPose.Point.MOUTH);
                once(id, start, "storm_call_up", 0, line(mouth, mouth.m_82520_(0.0, 40.0 * s, 0.0), fwd, s, 40.0), t, 0.8);
            }
            case "Lunge" -> {
                if (in(t, 0.0, 0.75)) loop(id, start, "storm_lunge_charge", 0, jaws(pose, StormherdPose.Point.MOUTH, fwd, s));
                zone(id, start, "storm_lunge_lane", 0, point(onFloor(d.m_20182_(), floor), fwd, s), t, 1.0, 60);
            }
            case "Rake" -> { // The right claw is lit through the windup, the left after it.
                if (in(t, 0.0, 0.85)) loop(id, start, "storm_claw_lit", 0, bone(pose.get(StormherdPose.Point.CLAW_R), fwd, fwd, s));
                if (in(t, 0.85, 1.4)) loop(id, start, "storm_claw_lit", 1, bone(pose.get(StormherdPose.Point.CLAW_L), fwd, fwd, s));
                float yaw = d.facing(partial);
                double[] m = RAKES.computeIfAbsent(new Run(id, start), r -> rakePlan(sc));
                Vec3 r = StormherdMoves.frame(onFloor(d.m_20182_(), floor), yaw, m[0], m[1], 0.0);
                Vec3 l = StormherdMoves.frame(onFloor(d.m_20182_(), floor), yaw, m[2], m[3], 0.0);
                zone(id, start, "storm_rake_zone", 0, point(r, fwd, s), t, 0.75, 45);
                zone(id, start, "storm_rake_zone", 1, point(l, fwd.m_82548_(), s), t, 1.25, 45);
            }
            case "Tail_Lash" -> {
                if (in(t, 0.3, 0.75)) chain(id, start, "storm_tail_lit", TAIL, TAIL_RANK, TAIL_STEP, t - 0.3, pose, fwd, s);
                if (in(t, 0.85, 1.25)) {
                    Vec3 tip = pose.get(StormherdPose.Point.TAIL_TIP);
                    loop(id, start, "storm_tail_trail", 0, bone(tip, tip.m_82546_(pose.get(StormherdPose.Point.TAIL_MID)), fwd, s));
                }
                // The lash zone is centred on where the hips stand at the hit, read once per run.
                if (t < 1.85) {
                    // The hips are read from the pose at 0.85 s, in the dragon's own frame with no
                    // yaw, so they can be turned to her current facing.
                    double[] hips = HIPS.computeIfAbsent(new Run(id, start), r -> StormherdMoves.local(Vec3.f_82478_,
                        0.0f, StormherdPose.world("Tail_Lash", 0.85,
                            false, Vec3.f_82478_, 0.0f, sc).get(StormherdPose.Point.HIPS)));
                    Vec3 at = StormherdMoves.frame(onFloor(d.m_20182_(), floor), d.facing(partial),
                        hips[0], hips[1], 0.0);
                    zone(id, start, "storm_lash_zone", 0, point(at, fwd, s),
                        t, 0.85, 51);
                }
            }
            case "Wing_Buffet" -> {
                if (in(t, 0.2, 0.95)) chain(id, start, "storm_wing_edge", WINGS, null, 0.0, 0.0, pose, fwd, s);
                zone(id, start, "storm_buffet_zone", 0, point(onFloor(d.m_20182_(), floor), fwd, s), t, 0.95, 57);
            }
            case "Wind_Drive" -> {
                if (in(t, 0.2, 0.6)) chain(id, start, "storm_wing_edge", WINGS, null, 0.0, 0.0, pose, fwd, s);
                double[] strokes = StormherdTimes.WIND_STROKES; // One gust at the chest per wing stroke.
                for (int k = 0; k < strokes.length; k++) once(id, start, "storm_gust", k, point(pose.get(StormherdPose.Point.CHEST), fwd, s * StormherdTimes.WIND_STROKE_SCALE[k], false), t, strokes[k]);
            }
            case "Earthing" -> {
                if (in(t, 0.0, 0.8)) chain(id, start, "storm_forearm_lit", FOREARMS, null, 0.0, 0.0, pose, fwd, s);
                if (t < 1.3) zone(id, start, "storm_slam_zone", 0, point(onFloor(slamCentre(d, display), floor), fwd, s), t, 0.8, 48);
                earthing(level, d, id, start, t, display, arena, floor, fwd, s);
            }
            case "Tempest" -> tempest(level, d, id, start, t, pose, fwd, s);
            default -> { }
        }
        gale(d, id, partial, pose, fwd, floor, s);
        if (!display) fight(level, d, id, t, pose, fwd, arena, floor, s);
    }

    /**
     * The standing effects that follow the fight's own state rather than a clip:
     * the sweep's track, the dive's ring, the landing shadows, the phase weather.
     */
    private static void fight(ClientLevel level, StormherdEntity d, int id, double t,
                              StormherdPose.Points pose, Vec3 fwd, StormArena arena, double floor, double s) {
        StormherdEntity.State state = d.fightState();
        switch (state) {
            case SWEEP_IN, SWEEP -> {
                // Fight-state effects use start 0, so they carry on across clip changes.
                loop(id, 0, "storm_sweep_track", 0, track(d.aim(), d.aimTo(), s));
            }
            case DIVE_IN -> loop(id, 0, "storm_dive_ring", 0, point(onFloor(d.aim(), floor), fwd, s));
            case DIVE -> {
                // Here t is the current clip's time, so the ring shows only through the first 1.15
                // s of that clip.
                if (t < 1.15) loop(id, 0, "storm_dive_ring", 0, point(onFloor(d.aim(), floor), fwd, s));
            }
            case DESCEND -> {
                shadow(d, id, fwd, floor, s);
            }
            case FALL -> crashShadow(d, id, fwd, floor, s);
            case CRASH -> { if (t < 0.3) crashShadow(d, id, fwd, floor, s); }
            case LAND -> {
                if (t < 1.35) shadow(d, id, fwd, floor, s);
            }
            case DRINK -> loop(id, 0, "storm_drink", 0, jaws(pose, StormherdPose.Point.HORNS, fwd, s));
            default -> { }
        }
        switch (state) {
            case FALL, CRASH -> {
                loop(id, 0, "storm_grounded", 0, bone(pose.get(StormherdPose.Point.CHEST), fwd, fwd, s));
            }
            case GROUNDED -> {
                loop(id, 0, "storm_grounded", 0, bone(pose.get(StormherdPose.Point.CHEST), fwd, fwd, s));
                loop(id, 0, GROUNDED_BREATH, 0, jaws(pose, StormherdPose.Point.MOUTH, fwd, s));
            }
            default -> { }
        }
        // From the second phase on: glowing veins, and the arena's cloud cap and rain.
        int phase = d.phase();
        if (phase > 0 && state != StormherdEntity.State.DEATH) {
            if (state != StormherdEntity.State.DYING) chain(id, 0, "storm_veins", VEINS, null, 0.0, 0.0, pose, fwd, s);
            // The veins need no arena, but the cap and the rain are placed from it.
            if (arena == null) return;
            double cap = 60.0;
            if (phase >= 2) {
                // The cap sinks over three seconds once the phase begins.
                double f = phase >= 3 ? 1.0 : Mth.m_14008_((level.m_46467_() - d.phaseSince()) / 60.0, 0.0, 1.0);
                cap = Mth.m_14139_(f, 60.0, 22.0);
            }
            double wide = arenaScale(arena);
            Vec3 middle = new Vec3(arena.middle.f_82479_, arena.floor, arena.middle.f_82481_);
            loop(id, 0, "storm_cap", 0, point(middle.m_82520_(0.0, cap, 0.0), arena.u(), wide, false));
            loop(id, 0, phase >= 2 ? "storm_rain_heavy" : "storm_rain", 0, point(middle, arena.u(), wide, false));
            return;
        }
    }

    /** The shadow ahead of a falling dragon, where she will crash. */
    private static void crashShadow(StormherdEntity d, int id, Vec3 fwd, double floor, double s) {
        Vec3 at = d.m_20182_().m_82549_(fwd.m_82490_(CRASH_AHEAD * s));
        loop(id, 0, "storm_land_shadow", 1, point(onFloor(at, floor), fwd, s * CRASH_SHADOW));
    }

    /** The shadow under her as she comes down, growing as she nears the floor. */
    private static void shadow(StormherdEntity d, int id, Vec3 fwd, double floor, double s) {
        double height = Math.max(0.0, d.m_20186_() - floor);
        // The ratio is 1 at the floor and reaches the 0.5 bound at 15·s above it. For example,
        // with s = 1, a height of 6 gives 0.8.
        double near = Mth.m_14008_(1.0 - height / (30.0 * s), 0.5, 1.0);
        loop(id, 0, "storm_land_shadow", 0, point(onFloor(d.aim(), floor), fwd, s * near));
    }

    /**
     * The wind effects, timed from the dragon's wind clock: the gale ring and the
     * wind wedge on the floor under her chest.
     */
    private static void gale(StormherdEntity d, int id, float partial, StormherdPose.Points pose,
                             Vec3 fwd, double floor, double s) {
        double since = d.windSeconds(partial);
        Vec3 chest = pose.get(StormherdPose.Point.CHEST);
        if (since >= 0.95 && since < 3.95) {
            loop(id, 0, "storm_gale", 0, point(new Vec3(chest.f_82479_, floor, chest.f_82481_), fwd, s));
        }
        if (since >= 0.2 && since < 3.95) {
            loop(id, 0, "storm_wind_wedge", 0, point(new Vec3(chest.f_82479_, floor, chest.f_82481_), fwd, 1.0));
        }
    }

    private static void earthing(ClientLevel level, StormherdEntity d, int id, long start, double t,
                                 boolean display, StormArena arena, double floor, Vec3 fwd, double s) {
        // The window is closed at both ends, from 0.8 to 4.0 s.
        if (t < 0.8 || t > 4.0) return;
        Run run = new Run(id, start);
        StormEarthing.Pattern figure = FIGURES.get(run);
        if (figure == null) {
            Vec3 centre = slamCentre(d, display);
            // Without an arena the pattern has no footings to follow.
            figure = StormEarthing.pattern(d.moveSeed(), onFloor(centre, floor),
                24.0 * s, d.facing(), arena != null ? arena.footings : List.of());
            FIGURES.put(run, figure);
        }
        // Each branch lights at the tick its midpoint is reached, and all go out together.
        double off = 2.3;
        List<StormEarthing.Segment> segments = figure.segments;
        for (int k = 0; k < segments.size(); k++) {
            StormEarthing.Segment seg = segments.get(k);
            int tick = figure.litTickAt((seg.ax() + seg.bx()) * 0.5, (seg.az() + seg.bz()) * 0.5);
            // A branch whose midpoint lights at tick 10 shows from 0.8 + 0.5 = 1.3 s until 2.3 s.
            // A negative tick never lights.
            if (tick < 0 || t < 0.8 + tick / 20.0 || t >= off) continue;
            // Main branches are drawn wider than side branches.
            float[] m = branch(seg, figure.y, s, seg.depth() == 0 ? BRANCH_MAIN_WIDE : BRANCH_SIDE_WIDE);
            if (m != null) loop(id, start, "storm_earth_branch", k, m);
        }
        List<Vec3> nodes = figure.nodes;
        for (int k = 0; k < nodes.size(); k++) {
            Vec3 node = nodes.get(k);
            if (figure.litAt(node.f_82479_, node.f_82481_)) {
                // Every node that is lit discharges once at 2.0 s. A node that only becomes lit
                // after 2.2 s misses its window.
                once(id, start, "storm_earth_discharge", k, point(new Vec3(node.f_82479_, figure.y, node.f_82481_), fwd, s), t, 2.0);
            }
        }
    }

    /**
     * Where the slam lands: the synced aim, or, for a display dragon or a missing
     * aim, midway between her claws at the slam.
     */
    private static Vec3 slamCentre(StormherdEntity d, boolean display) {
        Vec3 centre = d.aim();
        if (display || centre.m_82556_() < 1.0E-6) {
            StormherdPose.Points slam = StormherdPose.world("Earthing", 0.8,
                    false, d.m_20182_(), d.facing(), d.renderScale());
            centre = slam.get(StormherdPose.Point.CLAW_L)
                    .m_82549_(slam.get(StormherdPose.Point.CLAW_R))
                    .m_82490_(0.5);
        }
        return centre;
    }

    /**
     * The beam's sweep, measured in the dragon's own frame from sampled poses:
     * the mouth and head direction at each sample, the pivot the sweep turns
     * round, and the sweep's middle heading.
     */
    private record BeamPlan(double[][] mouths, double[][] heads,
                            double pivotFwd, double pivotLeft,
                            double midFwd, double midLeft) {
    }

    private static BeamPlan beamPlan(float sc) {
        int n = BEAM_SAMPLES;
        double[][] mouths = new double[n][];
        double[][] heads = new double[n][];
        for (int k = 0; k < n; k++) {
            // For five samples this gives the times 0.9, 1.4, 1.9, 2.4 and 2.9 s, which span the
            // beam's firing window.
            double seconds = Mth.m_14139_(k / (n - 1.0), 0.9, 2.9);
            StormherdPose.Points pose = StormherdPose.world("Beam", seconds, false, Vec3.f_82478_, 0.0f, sc);
            double[] mouth = StormherdMoves.local(Vec3.f_82478_, 0.0f, pose.get(StormherdPose.Point.MOUTH));
            double[] skull = StormherdMoves.local(Vec3.f_82478_, 0.0f, pose.get(StormherdPose.Point.SKULL));
            double hf = mouth[0] - skull[0];
            double hl = mouth[1] - skull[1];
            double length = Math.hypot(hf, hl);
            mouths[k] = mouth;
            heads[k] = length < 1.0E-4 ? new double[] {1.0, 0.0} : new double[] {hf / length, hl / length};
        }
        double[] a = mouths[0];
        double[] b = mouths[n - 1];
        double[] da = heads[0];
        double[] db = heads[n - 1];
        double pf = a[0];
        double pl = a[1];
        // The heads are unit vectors, so this is the sine of the angle between the first and last
        // heading. A value above 0.05 means they are more than about 2.9 degrees apart. Closer
        // headings are treated as parallel.
        double cross = da[0] * db[1] - da[1] * db[0];
        if (Math.abs(cross) > 0.05) {
            // u is the distance along the first head line, from the first mouth to where the last
            // head line crosses it. A u of zero or more leaves the pivot at the first mouth.
            double u = ((b[0] - a[0]) * db[1] - (b[1] - a[1]) * db[0]) / cross;
            if (u < 0.0) { // The head lines cross behind the first mouth: pivot there.
                pf = a[0] + u * da[0];
                pl = a[1] + u * da[1];
            }
        }
        // This is the bisector of the first and last headings. Opposite headings sum to zero and
        // fall back to straight ahead.
        double mf = da[0] + db[0];
        double ml = da[1] + db[1];
        double m = Math.hypot(mf, ml);
        return m < 1.0E-4 ? new BeamPlan(mouths, heads, pf, pl, 1.0, 0.0)
            : new BeamPlan(mouths, heads, pf, pl, mf / m, ml / m);
    }

    private static float[] beamSweep(ClientLevel level, StormherdEntity d, BeamPlan plan,
                                     double floor, double t, float sc, boolean display) {
        double s = sc / 11.0f;
        float yaw = d.facing();
        Vec3 base = d.m_20182_();
        double[] on = plan.mouths()[0];
        Vec3 mouth = StormherdMoves.frame(base, yaw, on[0], on[1], on[2]);
        // Once the beam fires the synced pitch is used; before that, the aim is rebuilt from the target or a point ahead.
        float pitch;
        if (!display && t >= 0.9) {
            pitch = d.beamPitch();
        } else {
            Entity target = display ? null : level.m_6815_(d.targetId());
            Vec3 chest = target != null ? target.m_20182_().m_82520_(0.0, 1.0, 0.0)
                    : StormherdMoves.frame(base, yaw, BEAM_NO_TARGET_AHEAD * s, 0.0, 1.0);
            pitch = StormherdMoves.beamPitch(mouth, chest);
        }
        // Limiting the pitch to 3 to 25 degrees keeps tan between about 0.052 and 0.466, so the
        // divisions below never blow up.
        double tan = Math.tan(Math.toRadians(Mth.m_14036_(pitch, 3.0f, 25.0f)));
        double reach = 40.0 * s;
        double sum = 0.0;
        int n = plan.mouths().length;
        for (int k = 0; k < n; k++) {
            double[] m = plan.mouths()[k];
            double[] h = plan.heads()[k];
            double high = Math.max(0.5, base.f_82480_ + m[2] - floor);
            // The stretch of the ray below strike height, measured along the ground.
            double near = Math.min(reach, Math.max(0.0, (high - BEAM_STRIKE_HEIGHT) / tan));
            double far = Math.min(reach, high / tan);
            double middle = Math.max(3.0, (near + far) * 0.5);
            sum += Math.hypot(m[0] + h[0] * middle - plan.pivotFwd(), m[1] + h[1] * middle - plan.pivotLeft());
        }
        // This is the mean distance from the pivot to each sample's strike middle, at least 3
        // blocks.
        double radius = Math.max(3.0, sum / n);
        Vec3 pivot = StormherdMoves.frame(onFloor(base, floor), yaw, plan.pivotFwd(), plan.pivotLeft(), 0.0);
        Vec3 heading = StormherdMoves.frame(Vec3.f_82478_, yaw, plan.midFwd(), plan.midLeft(), 0.0);
        // The scale is radius / 20, so a 20-block radius draws at scale 1.
        return point(pivot, heading, radius / 20.0);
    }

    /** Where each claw's rake touches down, in her own frame: right first, then left. */
    private static double[] rakePlan(float sc) {
        double[] out = new double[4];
        clawMiddle(StormherdPose.Point.CLAW_R, 15, 18, sc, out, 0);
        clawMiddle(StormherdPose.Point.CLAW_L, 25, 28, sc, out, 2);
        return out;
    }

    /**
     * The middle of the ground one claw sweeps below striking height between two
     * ticks of the rake, written to out at the given index.
     */
    private static void clawMiddle(StormherdPose.Point claw, int from, int to, float sc, double[] out, int at) {
        double s = sc / 11.0f;
        // With s = 1 the claw counts as low enough below 1.8 + 1.6 = 3.4 blocks.
        double low = BODY_HEIGHT + CLAW_REACH * s;
        double f0 = Double.MAX_VALUE;
        double f1 = -Double.MAX_VALUE;
        double l0 = Double.MAX_VALUE;
        double l1 = -Double.MAX_VALUE;
        double[] was = null;
        double[] contact = null;
        // The loop starts one tick early so that the first interval ends at tick from. Each
        // interval is sampled at 9 evenly spaced points.
        for (int tick = from - 1; tick <= to; tick++) {
            double[] now = StormherdMoves.local(Vec3.f_82478_, 0.0f,
                    StormherdPose.world("Rake", tick / 20.0, false, Vec3.f_82478_, 0.0f, sc).get(claw));
            if (tick == from) contact = now;
            if (was != null) {
                for (int k = 0; k <= 8; k++) {
                    double f = k / 8.0;
                    if (Mth.m_14139_(f, was[2], now[2]) > low) continue; // Too high to reach the ground.
                    double fwd = Mth.m_14139_(f, was[0], now[0]);
                    double left = Mth.m_14139_(f, was[1], now[1]);
                    f0 = Math.min(f0, fwd);
                    f1 = Math.max(f1, fwd);
                    l0 = Math.min(l0, left);
                    l1 = Math.max(l1, left);
                }
            }
            was = now;
        }
        if (f0 > f1) { // No sample was low enough: use where the claw stood at the first tick.
            out[at] = contact != null ? contact[0] : 0.0;
            out[at + 1] = contact != null ? contact[1] : 0.0;
        } else {
            out[at] = (f0 + f1) * 0.5;
            out[at + 1] = (l0 + l1) * 0.5;
        }
    }

    /** The horizontal part of a vector, normalised; zero when there is none. */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0.0, v.f_82481_);
        return f.m_82556_() < 1.0E-8 ? f : f.m_82541_();
    }

    /**
     * The tempest from start to end: the brewing cloud, the charge column, the
     * crackle at her feet, each planned strike with its mark and sounds, the
     * clearing, and the dimming of the sky.
     */
    private static void tempest(ClientLevel level, StormherdEntity d, int id, long start, double t,
                 StormherdPose.Points pose, Vec3 drawnForward, double s) {
        if (t < 0.0 || t > 16.5) return;
        Vec3 feet = d.m_20182_();
        Vec3 forward = StormherdMoves.forward(d.facing());
        double cloud = StormStrikes.cloud(feet, d.renderScale());
        Vec3 eye = new Vec3(feet.f_82479_, cloud, feet.f_82481_);
        if (t >= BREW_FROM && t < BREW_TO) loop(id, start, BREW, 0, point(eye, forward, s));
        // The charge rises from her mouth to the cloud.
        if (t >= CHARGE_FROM && t < CHARGE_TO) loop(id, start, CHARGE, 0,
                column(pose.get(StormherdPose.Point.MOUTH), eye, forward, s));
        if (t >= CRACKLE_FROM && t < CRACKLE_TO) loop(id, start, CRACKLE, 0, point(feet, forward, s));
        // Thunder from the cloud once, as the crackle begins.
        if (t >= CRACKLE_FROM && once(id, start, "call_sound", 0, t, CRACKLE_FROM)) {
            level.m_7785_(eye.f_82479_, eye.f_82480_, eye.f_82481_, SoundEvents.f_12090_,
                    SoundSource.WEATHER, 24.0f, 0.55f, true);
        }
        for (StormStrikes.Strike strike : StormStrikes.plan(d)) {
            double at = strike.seconds();
            // Each strike is handled from 1 s before its contact to 5 s after. The mark appears at
            // 1 s before, the bolt at 1/6 s (about 3.3 ticks) before, and the sounds at contact.
            if (t < at - MARK_LEAD || t > at + 5.0) continue;
            double ground = StormStrikes.ground(level, strike.x(), strike.z(), feet.f_82480_, cloud);
            Vec3 in = new Vec3(strike.x(), ground, strike.z());
            once(id, start, "storm_strike_mark", strike.index(), point(in, forward, s), t, at - MARK_LEAD);
            once(id, start, STRIKE, strike.index(), strike(in, cloud - ground, strike.spin(), s), t, at - STRIKE_LEAD);
            if (t >= at && once(id, start, "strike_sound", strike.index(), t, at)) {
                level.m_7785_(in.f_82479_, in.f_82480_, in.f_82481_, SoundEvents.f_12089_,
                        SoundSource.WEATHER, 2.5f, 0.5f + (strike.pitch() - 0.8f), false);
                level.m_7785_(in.f_82479_, in.f_82480_, in.f_82481_, SoundEvents.f_12090_,
                        SoundSource.WEATHER, 40.0f, strike.pitch(), true);
                // No sky flash when flashing is reduced.
                if (!Flashing.reduced()) level.m_6580_(2);
            }
        }
        once(id, start, CLEAR_FX, 0, point(eye, forward, s), t, 9.0);
        dim(level, d, id, start, t, feet, cloud, s);
    }

    private static void dim(ClientLevel level, StormherdEntity d, int id, long start, double t,
                            Vec3 feet, double cloud, double s) {
        Run run = new Run(id, start);
        // Each dragon owns a block of 16 screen-effect keys. The deck uses key, the core key + 1,
        // and the lobes key + 2 to key + 9. For example, entity 5 uses keys 80 to 89.
        int key = id << 4;
        long now = level.m_46467_();
        boolean deck = t >= BREW_FROM && t < DIM_TO;
        boolean shade = t >= DIM_FROM && t < DIM_TO;
        if (!deck && !shade) {
            if (t >= DIM_TO) {
                // Long.MIN_VALUE marks the run as cleared. The lift below is therefore sent at
                // most once, and only if some dimming was sent before.
                Long last = DIMMED.put(run, Long.MIN_VALUE);
                // Once, after the dimming ends: lift the cloud deck and every shadow mark.
                if (last != null && last != Long.MIN_VALUE) {
                    ClientEffects.accept(new Sfx.Effect(Sfx.Kind.SCREEN,
                            feet.f_82479_, feet.f_82480_, feet.f_82481_,
                            0, 0, Screen.Grade.CLOUD.ordinal(), 0, DECK_COLOUR, 0, DIM_FIGURE, key));
                    // The inclusive bound clears key + 1 through key + 9, that is the core and all
                    // eight lobes.
                    for (int k = 0; k <= SHADOW_LOBES; k++) {
                        ClientEffects.accept(new Sfx.Effect(Sfx.Kind.SCREEN,
                            feet.f_82479_, feet.f_82480_, feet.f_82481_,
                            0, 0, Screen.Grade.DIM.ordinal(), 0, DIM_COLOUR, 0, DIM_FIGURE, key + 1 + k));
                    }
                }
            }
            return;
        }
        // Sent at most once per game tick.
        Long last = DIMMED.put(run, now);
        // Render frames that fall within the same game tick send nothing.
        if (last != null && last == now) return;
        ClientEffects.accept(new Sfx.Effect(Sfx.Kind.SCREEN, feet.f_82479_, feet.f_82480_, feet.f_82481_,
                0, (float) (cloud - feet.f_82480_), Screen.Grade.CLOUD.ordinal(), (float) (DECK_REACH * s), DECK_COLOUR, 10, DIM_FIGURE, key));
        if (shade) shadow(level, d, key, t, now, feet, s);
    }

    /**
     * The storm's shadow: a core over the dragon and lobes turning round her,
     * lightened while a strike is lit.
     */
    private static void shadow(ClientLevel level, StormherdEntity d, int key, double t, long now, Vec3 feet, double s) {
        float lit = 1.0f;
        for (double at : StormherdTimes.TEMPEST_STRIKES) {
            // Any strike whose window from 0.05 s before to 0.15 s after contains t lightens the
            // whole shadow.
            if (t >= at - SHADOW_STRIKE_BEFORE
                && t < at + SHADOW_STRIKE_AFTER) lit = SHADOW_STRUCK;
        }
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The core fades from near to far strength as the camera leaves it.
        double away = Math.hypot(camera.f_82479_ - feet.f_82479_, camera.f_82481_ - feet.f_82481_)
                / (SHADOW_CORE * s);
        // away is measured in core radii. The fade starts at one radius and ends at two. For
        // example, with s = 1, a camera 33 blocks off gives away = 1.5 and a strength of 0.65.
        float s0 = (float) Mth.m_14139_(Mth.m_14008_(away - 1.0, 0.0, 1.0), SHADOW_CORE_NEAR, SHADOW_CORE_FAR);
        ClientEffects.accept(dimMark(feet.m_82520_(0.0, SHADOW_CORE_UP * s, 0.0), SHADOW_CORE * s, s0 * lit, key + 1));
        // The lobes are seeded per move, so they keep their layout for the whole run; one flickers at a time.
        Random seeded = new Random(d.moveSeed() * 31L + 7L);
        // The index runs from 0 to 39 and changes with the game tick. Only values 0 to 7 match a
        // lobe, so on the other 32 values no lobe flickers.
        int flicker = Math.floorMod((int) (now * 2654435761L >>> 7), 40);
        for (int k = 0; k < SHADOW_LOBES; k++) {
            // The lobes are 45 degrees apart, each jittered by up to ±0.3 of that spacing. Even
            // lobes turn 0.14 rad per second and odd lobes 0.7 times that, so the ring slowly
            // shears.
            double angle = (k + (seeded.nextDouble() - 0.5) * 0.6) * Math.PI * 2.0 / SHADOW_LOBES
                        + t * SHADOW_TURN * (k % 2 == 0 ? 1.0 : 0.7);
            // The lobe centre lies 10 to 22 blocks out times s. Its reach is 10 to 16 and its
            // height 3 to 7.
            double out = (10.0 + seeded.nextDouble() * 12.0) * s;
            double reach = (10.0 + seeded.nextDouble() * 6.0) * s;
            double up = (3.0 + seeded.nextDouble() * 4.0) * s;
            Vec3 at = feet.m_82520_(Math.cos(angle) * out, up, Math.sin(angle) * out);
            // in is 1 within 80% of the lobe's reach and 0 beyond its reach, so a lobe around the
            // camera keeps only 30% of its strength.
            double in = 1.0 - smooth(reach * 0.8, reach, camera.m_82554_(at));
            float share = SHADOW_LOBE * lit * (k == flicker ? SHADOW_FLICKER : 1.0f) * (float) (1.0 - SHADOW_UNDER * in);
            ClientEffects.accept(dimMark(at, reach, share, key + 2 + k));
        }
    }

    /**
     * This is 3f² - 2f³. It is 0 at from or below and 1 at to or above, for example 0.5 at the
     * midpoint.
     */
    private static double smooth(double from, double to, double x) {
        double f = Mth.m_14008_((x - from) / (to - from), 0.0, 1.0);
        return f * f * (3.0 - 2.0 * f);
    }

    /** One dimming mark of the storm's shadow. */
    private static Sfx.Effect dimMark(Vec3 at, double reach, float share, int key) {
        return new Sfx.Effect(Sfx.Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_,
                Math.max(0.01f, share), 0, Screen.Grade.DIM.ordinal(), (float) reach, DIM_COLOUR, 10, DIM_FIGURE, key);
    }

    /**
     * The range is half-open: from is included and to is not.
     */
    private static boolean in(double t, double from, double to) {
        return t >= from && t < to;
    }

    private static void loop(int entity, long start, String id, int part, float[] m) {
        if (m != null) WANTED.put(new Key(entity, start, id, part), new Want(id, m, true, true));
    }

    /**
     * One looping effect along each pair of pose points. With a rank, each pair
     * starts rank times step seconds after the chain begins.
     */
    private static void chain(int entity, long start, String id, StormherdPose.Point[][] pairs,
                              int[] rank, double step, double since, StormherdPose.Points pose, Vec3 fwd, double s) {
        for (int k = 0; k < pairs.length; k++) {
            // Pair k shows once since reaches rank[k] * step. For the fork's last pair, that is 4
            // × 0.1 = 0.4 s after the chain begins.
            if (rank == null || !(since < rank[k] * step)) {
                loop(entity, start, id, k, line(pose.get(pairs[k][0]), pose.get(pairs[k][1]), fwd, s, LIMB));
            }
        }
    }

    private static void once(int entity, long start, String id, int part, float[] m, double t, double at) {
        if (m == null) return;
        Key key = new Key(entity, start, id, part);
        // A one-shot may start only within the grace window; after it, one already playing is still followed.
        if (t >= at && (t < at + START_GRACE || LIVE.containsKey(key))) {
            WANTED.put(key, new Want(id, m, false, t < at + START_GRACE));
        }
    }

    private static void zone(int entity, long start, String id, int part, float[] m, double t, double contact, int builtT) {
        // builtT counts sixtieths of a second before contact, and the start is never earlier than
        // the clip's start. For example, the lunge lane with contact 1.0 and builtT 60 starts at
        // 0.0. The rake's second zone starts at 1.25 - 0.75 = 0.5.
        once(entity, start, id, part, m, t, Math.max(0.0, contact - builtT / 60.0));
    }

    /** Whether a non-effect cue (such as a sound) fires now; true once per key. */
    private static boolean once(int entity, long start, String what, int part, double t, double at) {
        // The cue fires only within [at, at + 0.2). SPENT makes it fire once per key for as long
        // as the run lasts.
        if (t < at || t >= at + START_GRACE) return false;
        return SPENT.add(new Key(entity, start, what, part));
    }

    private static void show(Key key, Want want) {
        Playing playing = LIVE.get(key);
        if (playing != null) {
            // A one-shot is never restarted. Its matrix is only updated while its emitter exists,
            // and it stays in LIVE for as long as it is still wanted.
            if (!playing.loop() || playing.emitter().exists()) {
                if (playing.emitter().exists()) playing.emitter().setTransformMatrix(sized(want.matrix(), playing.size()));
                return;
            }
            LIVE.remove(key); // A loop whose emitter ended on its own is started again.
        }
        // A one-shot already in SPENT never starts again. Without this check, it could replay
        // inside its grace window once its LIVE entry had been dropped.
        if (!want.mayStart() || (!want.loop() && SPENT.contains(key))) return;
        Effek.Entry entry = Effek.entry(want.id());
        // While the definition is still loading this returns null. The request is simply made
        // again next frame. A one-shot that is not loaded within START_GRACE (0.2 s) of its start
        // never plays.
        EffectDefinition definition = entry == null ? null : ready(want.id());
        if (definition == null) return;
        try {
            ParticleEmitter emitter = definition.play(ParticleEmitter.Type.WORLD);
            emitter.setTransformMatrix(sized(want.matrix(), entry.scale()));
            LIVE.put(key, new Playing(definition, emitter, want.loop(), entry.scale()));
            if (!want.loop()) SPENT.add(key);
            if (SAID.add(want.id())) LOGGER.info("Inkwright: the Stormherd's {} drawn through Effekseer", want.id());
        } catch (RuntimeException bad) {
            // A failed id is never tried again until forget() runs on a level change.
            FAILED.add(want.id());
            if (!complained) {
                complained = true;
                LOGGER.error("Inkwright: the Stormherd's {} could not be played through Effekseer: {}",
                        want.id(), bad.toString());
            }
        }
    }

    private static void end(Playing playing) {
        // One-shots are left to run out on their own. Only a loop whose emitter still exists needs
        // finalizing.
        if (!playing.loop() || !playing.emitter().exists()) return;
        try {
            EffekFinalizationHandler.finalize(playing.definition(), playing.emitter());
        } catch (RuntimeException bad) {
            playing.emitter().stop(); // Fallback when finalizing fails.
        }
    }

    public static void prewarm() {
        prewarmAsked = true;
    }

    /**
     * Stops every emitter at once, one-shots included. An error while stopping is ignored so that
     * the rest are still stopped.
     */
    private static void forget() {
        for (Playing playing : LIVE.values()) {
            try {
                if (playing.emitter().exists()) playing.emitter().stop();
            } catch (RuntimeException ignored) {
            }
        }
        LIVE.clear();
        WANTED.clear();
        SPENT.clear();
        RUNS.clear();
        DIMMED.clear();
        FIGURES.clear();
        RAKES.clear();
        HIPS.clear();
        BEAMS.clear();
        FAILED.clear();
        PENDING.clear();
        URGENT.clear();
        warming = null;
    }

    private static EffectDefinition ready(String id) {
        if (FAILED.contains(id)) return null;
        CompletableFuture<Optional<EffectDefinition>> pending = PENDING.get(id);
        // A finished load is dropped from PENDING. If the definition is still absent after that,
        // the line below marks it failed.
        if (pending != null) { if (!pending.isDone()) return null; PENDING.remove(id); }
        Effek.Entry entry = Effek.entry(id);
        if (entry == null) return null;
        try {
            EffectHolder holder = EffectRegistry.get(entry.resource());
            if (holder == null) return null;
            var known = holder.lazyGet();
            if (known.isPresent()) return known.get();
            // With no load under way, the id is queued ahead of the paced warm-up.
            if (pending != null) FAILED.add(id); else if (!URGENT.contains(id)) URGENT.add(id);
            return null;
        } catch (RuntimeException bad) { FAILED.add(id); return null; }
    }

    /** Starts loading effects within a small time budget: requested ones first, then the rest at a steady pace. */
    private static void warm() {
        if (warming == null) warming = Effek.ids().stream().filter(id -> id.startsWith("storm_")).toList().iterator();
        long until = System.nanoTime() + WARM_BUDGET_NANOS;
        while (System.nanoTime() < until) {
            // Requested loads are not paced and take the budget first. Background loads wait
            // WARM_PACE_NANOS (120 ms) between each other.
            if (!URGENT.isEmpty()) { load(URGENT.poll()); continue; }
            long now = System.nanoTime();
            if (now < nextPaced || !warming.hasNext()) return;
            // Only an attempted load restarts the pacing, so ids that are skipped cost no wait.
            if (load(warming.next())) nextPaced = System.nanoTime() + WARM_PACE_NANOS;
        }
    }

    /** Starts loading one effect. Returns whether a load was attempted. */
    private static boolean load(String id) {
        if (FAILED.contains(id)) return false;
        if (PENDING.containsKey(id)) return false;
        Effek.Entry entry = Effek.entry(id);
        if (entry == null) return false;
        try {
            EffectHolder holder = EffectRegistry.get(entry.resource());
            if (holder == null || holder.lazyGet().isPresent()) return false;
            CompletableFuture<Optional<EffectDefinition>> loading = holder.load();
            // A load that finishes at once but leaves the holder empty counts as a failure.
            if (!loading.isDone()) PENDING.put(id, loading);
            else if (holder.lazyGet().isEmpty()) FAILED.add(id);
            return true;
        } catch (RuntimeException bad) {
            FAILED.add(id);
            return true;
        }
    }

    /** The point at the given floor height. */
    private static Vec3 onFloor(Vec3 at, double floor) {
        return new Vec3(at.f_82479_, floor, at.f_82481_);
    }

    /** Scale of the arena-wide effects, from the arena's reach. */
    private static double arenaScale(StormArena arena) {
        // A reach of 48 gives scale 1. The bounds limit it to reaches equal to 24 to 60 blocks.
        return Mth.m_14008_(arena.reach / 48.0, 0.5, 1.25);
    }

    /** A flat decal on the floor: its Z is the facing, its Y straight up. */
    private static float[] point(Vec3 at, Vec3 heading, double scale) {
        return point(at, heading, scale, true);
    }

    private static float[] point(Vec3 at, Vec3 heading, double scale, boolean lift) {
        Vec3 flat = new Vec3(heading.f_82479_, 0.0, heading.f_82481_);
        Vec3 z = flat.m_82556_() < 1e-8 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        Vec3 x = UP.m_82537_(z);
        return matrix(x.m_82490_(scale), UP.m_82490_(scale), z.m_82490_(scale),
                lift ? at.m_82520_(0.0, LIFT, 0.0) : at);
    }

    /** An effect at a pose point, its Z along the head from skull to mouth. */
    private static float[] jaws(StormherdPose.Points pose, StormherdPose.Point at, Vec3 fwd, double s) {
        return bone(pose.get(at), pose.get(StormherdPose.Point.MOUTH).m_82546_(pose.get(StormherdPose.Point.SKULL)),
                fwd, s);
    }

    /** An effect at a point, its Z along the given direction and its Y as near up as possible. */
    private static float[] bone(Vec3 at, Vec3 along, Vec3 fallback, double s) {
        Vec3 z = along.m_82556_() < 1e-8 ? fallback : along.m_82541_();
        // This removes the part of up that lies along z. If z is vertical, the fallback direction
        // is used instead.
        Vec3 y = UP.m_82546_(z.m_82490_(UP.m_82526_(z)));
        if (y.m_82556_() < 1e-6) {
            y = fallback.m_82546_(z.m_82490_(fallback.m_82526_(z)));
        }
        if (y.m_82556_() < 1e-8) {
            return null;
        }
        y = y.m_82541_();
        Vec3 x = y.m_82537_(z);
        return matrix(x.m_82490_(s), y.m_82490_(s), z.m_82490_(s), at);
    }

    /**
     * An effect from one point to another: its Y runs along the line and is
     * stretched from the authored length to the gap, its Z faces as near the
     * given facing as possible.
     */
    private static float[] line(Vec3 a, Vec3 b, Vec3 facing, double s, double canonical) {
        Vec3 d = b.m_82546_(a);
        double length = d.m_82553_();
        // A null matrix is dropped by loop and once, so the effect is not wanted this frame.
        if (length < 1.0e-3 || !Double.isFinite(length)) return null;
        Vec3 y = d.m_82490_(1.0 / length);
        Vec3 z = facing.m_82546_(y.m_82490_(facing.m_82526_(y)));
        if (z.m_82556_() < 1.0e-6) {
            // When the facing runs along the line, a helper axis is used instead: up, unless the
            // line itself is near vertical.
            Vec3 other = Math.abs(y.f_82480_) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
            z = other.m_82546_(y.m_82490_(other.m_82526_(y)));
        }
        z = z.m_82541_();
        Vec3 x = y.m_82537_(z);
        // The line's axis is stretched from the authored length to the gap. For example, a
        // 12-block gap with a canonical length of 6 gives 2.
        return matrix(x.m_82490_(s), y.m_82490_(length / canonical), z.m_82490_(s), a);
    }

    /** A floor decal stretched from one point to another, horizontally. */
    private static float[] track(Vec3 from, Vec3 to, double s) {
        Vec3 d = new Vec3(to.f_82479_ - from.f_82479_, 0.0, to.f_82481_ - from.f_82481_);
        double length = d.m_82553_();
        if (length < 1.0e-3) return null;
        Vec3 z = d.m_82490_(1.0 / length);
        Vec3 x = UP.m_82537_(z);
        // A 40-block track draws at scale 1 along its length.
        return matrix(x.m_82490_(s), UP.m_82490_(s), z.m_82490_(length / 40.0),
                from.m_82520_(0.0, LIFT, 0.0));
    }

    /** One segment of the earthing pattern, laid on the ground and stretched to its length. */
    private static float[] branch(StormEarthing.Segment seg, double y, double s, double wide) {
        Vec3 d = new Vec3(seg.bx() - seg.ax(), 0.0, seg.bz() - seg.az());
        double length = d.m_82553_();
        if (length < 1.0e-3) return null;
        Vec3 z = d.m_82490_(1.0 / length);
        Vec3 x = UP.m_82537_(z);
        // A segment draws at scale 1 along its length when it is 2 blocks long.
        return matrix(x.m_82490_(s * wide), UP.m_82490_(s), z.m_82490_(length / 2.0),
                new Vec3(seg.ax(), y + LIFT, seg.az()));
    }

    /** The charge column from her mouth to the cloud's eye. */
    private static float[] column(Vec3 mouth, Vec3 eye, Vec3 forward, double scale) {
        Vec3 d = eye.m_82546_(mouth);
        // A length of at least 1 keeps the column's scale at 1/14 or more and avoids dividing by
        // zero.
        double length = Math.max(1.0, d.m_82553_());
        Vec3 y = d.m_82490_(1.0 / length);
        Vec3 side = y.m_82537_(forward);
        Vec3 x = side.m_82556_() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        Vec3 z = x.m_82537_(y);
        return matrix(x.m_82490_(scale), y.m_82490_(length / CHARGE_LENGTH), z.m_82490_(scale), mouth);
    }

    /** A strike turned by its spin, its height scaled to the cloud above the ground. */
    private static float[] strike(Vec3 at, double height, double spin, double scale) {
        // spin is in radians and turns the strike about the vertical axis.
        Vec3 x = new Vec3(Math.cos(spin), 0.0, Math.sin(spin)).m_82490_(scale);
        Vec3 z = new Vec3(-Math.sin(spin), 0.0, Math.cos(spin)).m_82490_(scale);
        // The height is divided by the authored 32. The floor of 0.25 keeps a strike at least 8
        // blocks tall.
        Vec3 y = UP.m_82490_(Math.max(0.25, height / 32.0));
        return matrix(x, y, z, at.m_82520_(0.0, LIFT, 0.0));
    }

    /**
     * This is a row-major 3×4 matrix. Its columns are the x, y and z axes, followed by the
     * translation.
     */
    private static float[] matrix(Vec3 x, Vec3 y, Vec3 z, Vec3 t) {
        return new float[] {
                (float) x.f_82479_, (float) y.f_82479_, (float) z.f_82479_, (float) t.f_82479_,
                (float) x.f_82480_, (float) y.f_82480_, (float) z.f_82480_, (float) t.f_82480_,
                (float) x.f_82481_, (float) y.f_82481_, (float) z.f_82481_, (float) t.f_82481_ };
    }

    /** Scales the matrix's rotation part by the effect's own size, leaving the translation. */
    private static float[] sized(float[] m, float size) {
        // At size 1 the same array is returned without copying.
        if (size == 1.0f) return m;
        float[] out = m.clone();
        for (int row = 0; row < 3; row++) {
            // Only the 3×3 rotation and scale part is scaled. Index row * 4 + 3 is the translation
            // and is left alone.
            for (int col = 0; col < 3; col++) out[row * 4 + col] *= size;
        }
        return out;
    }
}
