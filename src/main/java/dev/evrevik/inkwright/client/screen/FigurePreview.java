package dev.evrevik.inkwright.client.screen;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.render.Flashing;
import dev.evrevik.inkwright.client.render.light.Glow;
import dev.evrevik.inkwright.client.vfx.EffectDetail;
import dev.evrevik.inkwright.client.vfx.EffekKeep;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.FigureVfx;
import dev.evrevik.inkwright.common.spell.InkShade;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.Ultimates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.render.RenderUtil;
import mod.chloeprime.aaaparticles.client.render.SamplerRestorer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30C;
import org.slf4j.Logger;

/**
 * Plays a figure's effects on a small stage beside the player's model and
 * draws the result into the grimoire.
 *
 * <p>The Effekseer manager is static and kept once made; the render target
 * and the live emitters belong to the instance and are freed by
 * {@link #close}.
 */
public final class FigurePreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Where things stand, as offsets from the player's feet.
     */
    private static final Vec3 FEET = Vec3.f_82478_;
    private static final Vec3 HAND = new Vec3(0.45, 1.2, 0.35);
    private static final Vec3 TOUCH = new Vec3(1.1, 0.0, 0.0);
    private static final Vec3 AHEAD = new Vec3(2.6, 0.0, 0.0);
    private static final Vec3 TARGET = new Vec3(4.2, 1.0, 0.0);
    private static final Vec3 RAY_END = new Vec3(4.8, 0.0, 0.0);
    private static final Vec3 FORWARD = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Chest height: what the camera looks at.
     */
    private static final float LOOK_Y = 0.95f;
    /**
     * The camera's direction from the point it looks at: behind, a little
     * above and to one side (the world's +z).
     */
    private static final Vector3f BACK =
            new Vector3f(0.18f, 0.22f, 1.0f).normalize();
    /**
     * The vertical field of view.
     */
    private static final float FOV = (float) Math.toRadians(36.0);
    /**
     * The least world height the camera frames.
     */
    private static final float SPAN_H = 3.0f;
    /**
     * Scale multipliers for ultimates and for costly figures.
     */
    static final float ULTIMATE_FIT = 0.30f;
    static final float CEREMONY_FIT = 0.55f;
    /**
     * Figures whose own non-act effects play at the feet at a fixed size.
     */
    static final Set<String> UNIT_SIZED =
            Set.of("kiln_of_the_world", "lantern_sea", "restoration_sigil");
    static final float UNIT_SIZE = 2.4f;
    /**
     * The shortest cycle.
     */
    private static final float CYCLE_MIN = 3.2f;
    /**
     * The quiet after the last beat, before the cycle begins again.
     */
    private static final float TAIL = 2.2f;
    /**
     * What a cycle gains while flashing is reduced.
     */
    private static final float CALM_REST = 1.6f;
    /**
     * How long a figure must be hovered before the preview takes notice.
     */
    static final long HOVER_NANOS = 140_000_000L;
    /**
     * Figures kept out of the preview.
     */
    static final Set<String> DRAWING_ONLY = Set.of();
    /**
     * The stage's clear colour.
     */
    private static final float[] GROUND = {
            20 / 255.0f, 29 / 255.0f, 32 / 255.0f};
    /**
     * The manager and the broken flag are static. Once broken, nothing in the shown code clears
     * the flag, and every preview stays off.
     */
    private static @Nullable EffekseerManager manager;
    private static boolean broken;
    /**
     * Counters and the last drawn bounds, for probes.
     */
    public static @Nullable Spell probeHover;
    public static boolean probeNoHover;
    public static int targetsMade;
    public static int targetsFreed;
    public static long drawNanos;
    public static int drawFrames;
    public static int lastX, lastY, lastW, lastH;
    /**
     * The offscreen target the stage is drawn into.
     */
    private @Nullable TextureTarget target;
    /**
     * The figure shown and the script built for it.
     */
    private @Nullable Spell spell;
    private @Nullable Script script;
    /**
     * The figure and its script as last asked for.
     */
    private @Nullable Spell askedFor;
    private @Nullable Script askedScript;
    /**
     * When the preview began, and the last frame's time.
     */
    private long started;
    private long last;
    /**
     * -1 means no cycle yet, so the first advance() always counts as a new cycle and clears
     * fired[].
     */
    private int cycle = -1;
    /**
     * Which beats of this cycle have been started, and what is alive.
     */
    private boolean[] fired = new boolean[0];
    private final List<Live> live = new ArrayList<>();

    /**
     * One beat: the effect, when it begins, and where it travels from and to.
     */
    private record Beat(String id, Effek.Entry entry, float at, Vec3 from,
            Vec3 to, float flight, Vec3 forward, float scale) {}

    /**
     * The whole script: beats, cycle length, and where the camera holds
     * the action.
     *
     * @param cycle  the cycle's length in seconds.
     * @param centre where along x the camera looks.
     * @param span   the world height the camera frames.
     */
    private record Script(List<Beat> beats, float cycle, float centre,
            float span) {}

    private record Live(Beat beat, EffectHolder holder, ParticleEmitter emitter,
            int cycle, float born) {}

    /**
     * Whether the preview can show this figure.
     */
    public boolean readable(@Nullable Spell spell) {
        if (spell == null || broken || DRAWING_ONLY.contains(spell.id().m_135815_())) {
            return false;
        }
        // The shown figure's script is reused. Any other figure goes through the one-entry cache
        // in asked().
        Script script = (spell == this.spell && this.script != null)
                ? this.script : asked(spell);
        return !script.beats().isEmpty();
    }

    private Script asked(Spell spell) {
        // The cache is keyed by identity and holds one figure. Hovering back and forth between two
        // figures rebuilds each script every time.
        if (spell != askedFor || askedScript == null) {
            askedFor = spell;
            askedScript = scriptOf(spell);
        }
        return askedScript;
    }

    /**
     * The scale multiplier of a figure's script: smaller for ultimates and
     * for figures priced at 60 or more.
     */
    static float fitOf(Spell spell) {
        if (Ultimates.is(spell)) {
            return ULTIMATE_FIT;
        }
        // Only ultimates and prices of 60 or more are shrunk. Everything else keeps a fit of 1.
        return Reading.price(spell) >= 60F ? CEREMONY_FIT : 1f;
    }

    /**
     * The beats of one figure: its wiring's effects first, then the
     * figure's own effects.
     */
    private static Script scriptOf(Spell spell) {
        List<Beat> beats = new ArrayList<>();
        float fit = fitOf(spell);
        FigureVfx.Wiring wiring = null;
        // If the wiring cannot be resolved, the figure is treated as having none. Its own fig_
        // effects are still collected below.
        try {
            wiring = FigureVfx.resolve(spell);
        } catch (RuntimeException ignored) {
        }
        String bearing = FigureVfx.bearingName(spell.bearing());
        // Beats that use the wiring's scale directly get the clamped value. The per-bearing
        // formulas below start from the raw value and clamp it themselves.
        float scale = wiring == null ? 1.0f : clamp(wiring.scale(), 0.5f, 2.5f);
        float cast = wiring == null ? 1F : wiring.scale();
        Vec3 targetAt;
        float spellStart;
        switch (bearing) {
            case "bolt" -> {
                targetAt = TARGET;
                spellStart = 0.85f;
                if (wiring != null) {
                    add(beats, wiring.recoil(), 0.15f, HAND, HAND, 0f, FORWARD.m_82490_(-1), scale, fit);
                    add(beats, wiring.travel(), 0.15f, HAND, TARGET, 0.7f, FORWARD, scale, fit);
                    add(beats, wiring.impact(), spellStart, TARGET, TARGET, 0f, FORWARD.m_82490_(-1), scale, fit);
                }
            }
            case "touch" -> {
                targetAt = TOUCH;
                spellStart = 0.25f;
                if (wiring != null) {
                    add(beats, wiring.cast(), spellStart, TOUCH, TOUCH, 0f, FORWARD, scale, fit);
                    add(beats, wiring.impact(), spellStart, TOUCH, TOUCH, 0f, UP, clamp(scale * 0.8f, 0.4f, 2f), fit);
                }
            }
            case "zone", "sigil" -> {
                targetAt = AHEAD;
                spellStart = 0.3f;
                if (wiring != null) {
                    add(beats, wiring.linger(), spellStart, AHEAD, AHEAD, 0f, FORWARD, clamp(1.5f * cast, 0.5f, 3f), fit);
                    add(beats, wiring.impact(), spellStart, AHEAD, AHEAD, 0f, UP, clamp(0.90000004f, 0.4f, 2f), fit);
                }
            }
            case "ray" -> {
                targetAt = RAY_END;
                spellStart = 0.2f;
                if (wiring != null) {
                    // the cast effect points along the beam, scaled to its length
                    Vec3 aim = RAY_END.m_82546_(HAND).m_82541_();
                    // HAND to RAY_END is about 4.53 blocks. At a cast scale of 1 that gives 4.53 /
                    // 12 ≈ 0.38, which is clamped up to 0.5.
                    float range = (float) RAY_END.m_82554_(HAND);
                    add(beats, wiring.cast(), 0.05f, HAND, HAND, 0f, aim,
                            clamp(range / 12f * cast, 0.5f, 2.0f), fit);
                    add(beats, wiring.linger(), spellStart, RAY_END, RAY_END, 0f, FORWARD, clamp(0.7f * cast, 0.4f, 1.6f), fit);
                }
            }
            case "self" -> {
                targetAt = FEET;
                spellStart = 0f;
                if (wiring != null) {
                    add(beats, wiring.linger(), 0f, FEET, FEET, 0f, FORWARD, scale, fit);
                    add(beats, wiring.impact(), 0f, FEET, FEET, 0f, UP, clamp(scale * 0.8f, 0.4f, 2f), fit);
                }
            }
            default -> {
                targetAt = FEET;
                spellStart = 0f;
                if (wiring != null) {
                    add(beats, wiring.cast(), 0f, FEET, FEET, 0f, FORWARD, scale, fit);
                }
            }
        }
        // the figure's own effects: resources named after the figure,
        // ordered gathering, act, closing
        String own = "fig_" + spell.id().m_135815_() + "_";
        List<String> rest = new ArrayList<>();
        for (String id : Effek.ids()) {
            // Effects the wiring already added are not added twice.
            if (id.startsWith(own) && !has(beats, id)) {
                rest.add(id);
            }
        }
        // Objects are sorted stably, so effects in the same group keep the order Effek.ids() gave
        // them.
        rest.sort(Comparator.comparingInt(id -> order(id.substring(own.length()))));
        // an ultimate's effects play in sequence, half a second apart
        boolean ultimate = Ultimates.is(spell);
        float stride = ultimate ? 0.50f : 0.05f;
        int built = 0;
        for (String id : rest) {
            // At most 6 own effects for an ultimate and 4 for others. A slot is used even when
            // add() drops the id, and that also moves the stride on.
            if (built >= (ultimate ? 6 : 4)) {
                break;
            }
            String suffix = id.substring(own.length());
            // For these figures only the gathering and closing effects are aimless. Their act
            // effects take the usual paths below.
            boolean aimless = UNIT_SIZED.contains(spell.id().m_135815_())
                    && order(suffix) != 1;
            if (suffix.equals("travel") && bearing.equals("bolt")) {
                add(beats, id, 0.15f, HAND, TARGET, 0.7f, FORWARD, 1f, fit);
            } else if (aimless) {
                // The fit is 1 here, so these effects always play at exactly UNIT_SIZE, even for
                // ultimates.
                add(beats, id, order(suffix) == 0 ? 0f : spellStart + stride * built, FEET, FEET, 0f, FORWARD, UNIT_SIZE, 1f);
            } else if (order(suffix) == 0) {
                // gathering effects start at the hand
                add(beats, id, 0f, HAND, HAND, 0f, FORWARD, 1f, fit);
            } else {
                // For example, an ultimate bolt's third own effect (built = 2) starts at 0.85 + 2
                // × 0.5 = 1.85 seconds.
                add(beats, id, spellStart + stride * built, targetAt, targetAt, 0f, FORWARD, 1f, fit);
            }
            built++;
        }
        float end = 0f;
        for (Beat beat : beats) {
            // The end is the last moment a beat starts or lands. A bolt whose travel starts at
            // 0.15 and flies for 0.7 ends at 0.85, and 0.85 + 2.2 = 3.05 is then raised to
            // CYCLE_MIN.
            end = Math.max(end, beat.at() + beat.flight());
        }
        // where along x the action sits, for the camera to hold
        float centre = switch (bearing) {
            case "self" -> 0.4f;
            case "touch" -> 0.8f;
            default -> 2.15f;
        };
        // the world height the camera frames
        float span = switch (bearing) {
            case "self" -> 4.2f;
            case "touch" -> 4.8f;
            default -> 6.2f;
        };
        // The beat list is made unmodifiable, because fired[] is indexed by its positions.
        return new Script(List.copyOf(beats), Math.max(CYCLE_MIN, end + TAIL), centre, span);
    }

    /**
     * Suffix ordering: gathering first, act second, closing last.
     */
    private static int order(String suffix) {
        return switch (suffix) {
            case "release", "hold", "cast" -> 0;
            case "end", "close" -> 2;
            default -> 1;
        };
    }

    private static boolean has(List<Beat> beats, String id) {
        for (Beat beat : beats) {
            if (beat.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static void add(List<Beat> beats, @Nullable String id, float at,
            Vec3 from, Vec3 to, float flight, Vec3 forward, float scale, float fit) {
        // Null, empty and duplicate ids are ignored, so the first beat added for an id wins. Ids
        // with no Effek entry are dropped as well.
        if (id == null || id.isEmpty() || has(beats, id)) {
            return;
        }
        Effek.Entry entry = Effek.entry(id);
        if (entry != null) {
            // The stored scale already includes the fit. start() then multiplies in the entry's
            // own scale.
            beats.add(new Beat(id, entry, at, from, to, flight, forward, scale * fit));
        }
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Draws the preview of a figure into the given bounds.
     *
     * @return whether the preview drew; else the caller keeps its still image.
     */
    public boolean draw(GuiGraphics gfx, Spell spell, int sx, int sy, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        // A missing player or bounds under 24 pixels stop any playing effects and forget the
        // figure.
        if (broken || mc.f_91074_ == null || w < 24 || h < 24) {
            idle();
            return false;
        }
        long start = System.nanoTime();
        if (spell != this.spell) {
            restart(spell);
        }
        // Nothing is stopped here, so the caller shows its still image.
        if (script == null || script.beats().isEmpty() || !ensureManager()) {
            return false;
        }
        lastX = sx;
        lastY = sy;
        lastW = w;
        lastH = h;
        long now = System.nanoTime();
        // the frame step, capped at a tenth of a second, in 60ths
        float frames = last == 0L ? 0f : Math.min(0.1f, (now - last) / 1e9f) * 60f;
        last = now;
        float time = (now - started) / 1e9f;
        advance(time);
        // the target is sized in physical pixels, halved on Minimal detail
        double scale = mc.m_91268_().m_85449_();
        int lod = EffectDetail.level() == EffectDetail.Level.MINIMAL ? 2 : 1;
        // For example, 200 GUI pixels at a scale of 2 give 400, or 200 on Minimal detail. The size
        // never goes below 8.
        int pw = Math.max(8, (int) Math.round(w * scale) / lod);
        int ph = Math.max(8, (int) Math.round(h * scale) / lod);
        gfx.m_280262_();
        try {
            renderStage(mc, pw, ph, frames);
        } catch (RuntimeException t) {
            // The flag is static, so every preview stays off for the rest of the session. The main
            // target is bound again because the stage had bound its own.
            broken = true;
            LOGGER.error("Inkwright: the grimoire's preview failed and is off for this session: {}", t.toString());
            stopAll();
            mc.m_91385_().m_83947_(true);
            return false;
        }
        blit(gfx, sx, sy, w, h);
        drawNanos += System.nanoTime() - start;
        drawFrames++;
        return true;
    }

    /**
     * Stops whatever plays and forgets the figure shown.
     */
    public void idle() {
        if (spell != null || !live.isEmpty()) {
            stopAll();
            spell = null;
            script = null;
        }
    }

    /**
     * Idles and frees the render target; the manager is kept.
     */
    public void close() {
        idle();
        if (target != null) {
            target.m_83930_();
            target = null;
            targetsFreed++;
        }
    }

    private void restart(Spell spell) {
        stopAll();
        this.spell = spell;
        this.script = asked(spell);
        started = System.nanoTime();
        last = 0L;
        cycle = -1;
        // fired[] must match the script's beat count, because advance() indexes both with the same
        // index.
        fired = new boolean[this.script.beats().size()];
    }

    private void stopAll() {
        for (Live item : live) {
            // Emitters that have already ended are not stopped again.
            if (item.emitter().exists()) {
                item.emitter().stop();
            }
        }
        live.clear();
    }

    /**
     * The cycle's length, longer while flashing is reduced.
     */
    private float cycleLength() {
        return script.cycle()
                + (Flashing.reduced() ? CALM_REST : 0f);
    }

    private void advance(float time) {
        float length = cycleLength();
        int c = (int) (time / length);
        // Which cycle this is and how far into it. For example, at 7.5 seconds with a 3.2 second
        // cycle, c is 2 and local is 1.1.
        float local = time - (float) c * length;
        // a new cycle: beats fire again; looping effects and those older
        // than the previous cycle stop
        if (c != cycle) {
            cycle = c;
            Arrays.fill(fired, false);
            for (Live item : live) {
                if (item.emitter().exists()
                        && (item.beat().entry().loop() || item.cycle() < c - 1)) {
                    item.emitter().stop();
                }
            }
        }
        List<Beat> beats = script.beats();
        boolean full = EffectDetail.full();
        for (int index = 0; index < beats.size(); index++) {
            Beat beat = beats.get(index);
            if (fired[index] || local < beat.at()) {
                continue;
            }
            // The beat is marked as fired even when it is skipped below, so it is not checked
            // again this cycle. It can fire again only after the cycle wraps.
            fired[index] = true;
            // below full detail, secondary effects are skipped
            if (!full && EffectDetail.secondary(beat.id())) {
                continue;
            }
            start(beat, time);
        }
        // drop dead emitters and move the flying ones along their path
        live.removeIf(item -> {
            if (!item.emitter().exists()) {
                return true;
            }
            // An emitter whose holder has gone is stopped and dropped along with it.
            if (!item.holder().isPresent()) {
                item.emitter().stop();
                return true;
            }
            EffekKeep.touch(item.holder());
            Beat beat = item.beat();
            if (beat.flight() > 0f) {
                // p stays at 1 once the flight is over, so the effect rests at `to`. With a 0.7
                // second flight, 0.35 seconds after birth puts it halfway.
                float p = Mth.m_14036_((time - item.born()) / beat.flight(), 0f, 1f);
                Vec3 at = beat.from().m_82549_(beat.to().m_82546_(beat.from()).m_82490_(p));
                place(item.emitter(), beat, at);
            }
            return false;
        });
    }

    private void start(Beat beat, float time) {
        try {
            EffectHolder holder = EffectRegistry.get(beat.entry().resource());
            if (holder == null) {
                return;
            }
            Optional<EffectDefinition> definition = holder.lazyGet();
            if (definition.isEmpty()) {
                holder.load();
                definition = holder.lazyGet();
                if (definition.isEmpty()) {
                    return;
                }
            }
            // The manager is set at this point: draw() calls ensureManager() before advance(), and
            // advance() is the only caller.
            ParticleEmitter emitter = manager.createParticle(
                    definition.get().getEffect(), ParticleEmitter.Type.WORLD);
            place(emitter, beat, beat.from());
            float s = beat.scale() * beat.entry().scale();
            emitter.setScale(s, s, s);
            // tint the effect to the figure's ink
            float[] inputs = Effek.inkInputs(beat.entry(),
                    InkShade.inkOf(spell.id().m_135815_()));
            if (inputs != null) {
                // with flashing reduced, flash and arc effects get half their colour inputs
                boolean shade = Flashing.reduced();
                if (shade) {
                    Glow glow = Glow.ofEffect(beat.id());
                    shade = glow == Glow.FLASH || glow == Glow.ARC;
                }
                for (int i = 0; i < inputs.length; i++) {
                    emitter.setDynamicInput(i,
                            shade && i < 3 ? inputs[i] * 0.5f : inputs[i]);
                }
            }
            EffekKeep.touch(holder);
            live.add(new Live(beat, holder, emitter, cycle, time));
        } catch (RuntimeException t) {
            LOGGER.warn("Inkwright: the grimoire could not play {}: {}", beat.id(), t.toString());
        }
    }

    /**
     * Puts an emitter at a point and turns it to the beat's forward, as its
     * entry's orientation asks.
     */
    private static void place(ParticleEmitter emitter, Beat beat, Vec3 at) {
        Effek.Orient orient = beat.entry().orient();
        // everything but forward-oriented effects is lifted slightly off the ground
        double lift = orient == Effek.Orient.FORWARD ? 0.0 : 0.05;
        emitter.setPosition((float) at.f_82479_, (float) (at.f_82480_ + lift), (float) at.f_82481_);
        Vec3 dir = beat.forward();
        if (orient == Effek.Orient.FORWARD) {
            double pitch = -wrap(Mth.m_14136_(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)) - Math.PI / 2.0);
            double yaw = -wrap(Mth.m_14136_(dir.f_82481_, dir.f_82479_) - Math.PI / 2.0);
            emitter.setRotation(
                    (float) wrap(-Math.PI / 2 - pitch),
                    (float) wrap(yaw + Math.PI),
                    0f);
        } else if (orient == Effek.Orient.YAW
                && dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_ > 1.0e-6) {
            emitter.setRotation(0f, (float) Math.atan2(dir.f_82479_, dir.f_82481_), 0f);
        }
    }

    /**
     * Wraps an angle in radians into [-π, π).
     */
    private static double wrap(double angle) {
        return Math.toRadians(Mth.m_14175_(Math.toDegrees(angle)));
    }

    private static boolean ensureManager() {
        if (manager != null) {
            return true;
        }
        try {
            EffekseerManager fresh = new EffekseerManager();
            // A false result from init is treated the same as a thrown error: the preview is
            // turned off.
            if (!fresh.init(4000)) {
                throw new IllegalStateException("the manager would not initialise");
            }
            manager = fresh;
            LOGGER.info("Inkwright: the grimoire's preview manager is up");
            return true;
        } catch (RuntimeException | LinkageError t) {
            broken = true;
            LOGGER.error("Inkwright: the grimoire's preview has no Effekseer manager: {}", t.toString());
            return false;
        }
    }

    /**
     * Draws the player and the effects into the offscreen target, saving
     * and restoring the render state around it.
     */
    private void renderStage(Minecraft mc, int pw, int ph, float frames) {
        if (script == null) {
            return;
        }
        if (target == null) {
            // The target is made once and then resized in place when the pixel size changes. Only
            // close() frees it.
            target = new TextureTarget(pw, ph, true, Minecraft.f_91002_);
            targetsMade++;
        } else if (target.f_83915_ != pw || target.f_83916_ != ph) {
            target.m_83941_(pw, ph, Minecraft.f_91002_);
        }
        RenderTarget main = mc.m_91385_();
        target.m_83931_(GROUND[0], GROUND[1], GROUND[2], 1.0f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        Matrix4f projection = new Matrix4f().perspective(
                FOV, (float) pw / ph, 0.05f, 256f);
        Vector3f look = new Vector3f(script.centre(), LOOK_Y, 0.0f);
        Vector3f eye = eyeFor((float) pw / ph, look, script.span());
        Matrix4f view = new Matrix4f().lookAt(eye, look, new Vector3f(0.0f, 1.0f, 0.0f));
        // A copy is kept, along with the sorting, so the finally block can put back the GUI's
        // projection.
        Matrix4f saveProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting saveSorting = RenderSystem.getVertexSorting();
        float saveFogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        PoseStack modelView = RenderSystem.getModelViewStack();
        // The model-view stack is changed here and undone in the finally block. The view goes into
        // each pose instead.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // no fog on the stage
        float fogStart = Float.MAX_VALUE;
        RenderSystem.setShaderFogStart(fogStart);
        try {
            wright(mc, view);
            effects(view, projection, eye, look, pw, ph, frames);
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(saveProjection, saveSorting);
            RenderSystem.setShaderFogStart(saveFogStart);
            // The stage lighting is replaced, so the lighting is reset here for the rest of the
            // frame.
            Lighting.m_84931_();
            // Rendering continues into the main target after this.
            main.m_83947_(true);
        }
    }

    /**
     * The camera's position: far enough back to frame the figure's span
     * at the target's aspect, and never less than {@link #SPAN_H}.
     *
     * @param span the world height the figure needs.
     */
    private static Vector3f eyeFor(float aspect, Vector3f look, float span) {
        // A narrow target needs more height to fit the span across. For example, a span of 6.2 at
        // aspect 2 gives 3.1, and 3.1 / 2 / tan(18°) ≈ 4.77 blocks back.
        float height = Math.max(SPAN_H, span / Math.max(0.2f, aspect));
        float distance = height / 2F / (float) Math.tan(FOV / 2F);
        return new Vector3f(BACK).mul(distance).add(look);
    }

    /**
     * Draws the local player facing along the stage, without hitboxes,
     * then restores its rotations.
     */
    private static void wright(Minecraft mc, Matrix4f view) {
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        float body = player.f_20883_;
        float yaw = player.m_146908_();
        float pitch = player.m_146909_();
        float headO = player.f_20886_;
        float head = player.f_20885_;
        // A yaw of -90 faces +x, the direction the stage runs. The real values are saved above and
        // put back in the finally block.
        player.f_20883_ = -90f;
        player.m_146922_(-90f);
        player.m_146926_(0f);
        player.f_20885_ = -90f;
        player.f_20886_ = -90f;
        // light the model in view space, from the view's rotation alone
        Matrix4f poseRot = new Matrix4f(view).setTranslation(0.0f, 0.0f, 0.0f);
        Lighting.m_252756_(poseRot);
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(view);
        pose.m_85850_().m_252943_().set(new Matrix3f(view));
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        dispatcher.m_114468_(false);
        try {
            RenderSystem.runAsFancy(() -> dispatcher.m_114384_(
                    player, 0.0, 0.0, 0.0, 0.0f, 1.0f, pose, buffers, 0x00F000F0));
            buffers.m_109911_();
        } finally {
            dispatcher.m_114468_(true);
            player.f_20883_ = body;
            player.m_146922_(yaw);
            player.m_146926_(pitch);
            player.f_20886_ = headO;
            player.f_20885_ = head;
        }
    }

    /**
     * Updates and draws the Effekseer manager, keeping the active texture
     * unit and the samplers as they were.
     */
    private static void effects(Matrix4f view, Matrix4f projection,
                                Vector3f eye, Vector3f look, int pw, int ph, float frames) {
        float[] camera = rowMajor(view);
        float[] proj = rowMajor(projection);
        Vector3f front = new Vector3f(look).sub(eye).normalize();
        RenderUtil.runPixelStoreCodeSafely(() -> {
            // The Effekseer draw may change the active texture unit and the samplers, so both are
            // saved here and put back afterwards.
            int activeUnit = GL30C.glGetInteger(GL30C.GL_ACTIVE_TEXTURE);
            SamplerRestorer.recordSamplers();
            try {
                manager.startUpdate();
                manager.setViewport(pw, ph);
                manager.setCameraMatrix(camera);
                manager.setProjectionMatrix(proj);
                manager.setCameraParameter(front.x, front.y, front.z, eye.x, eye.y, eye.z);
                manager.getImpl().SetLayerParameter(1, eye.x, eye.y, eye.z, 0f);
                manager.update(frames);
                manager.draw();
                manager.endUpdate();
            } finally {
                SamplerRestorer.recoverSamplers();
                GL30C.glActiveTexture(activeUnit);
            }
        });
    }

    /**
     * The engine takes its matrices row-major and JOML hands columns.
     */
    private static float[] rowMajor(Matrix4f m) {
        float[] source = m.get(new float[16]);
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                // This is a transpose. For example, result[1] takes source[4], the first entry of
                // the second column.
                result[row * 4 + column] = source[column * 4 + row];
            }
        }
        return result;
    }

    private void blit(GuiGraphics gfx, int sx, int sy, int w, int h) {
        if (target == null) {
            return;
        }
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, target.m_83975_());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        Matrix4f pose = gfx.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // v is flipped because OpenGL textures start at the bottom row. Without the flip the stage
        // would appear upside down.
        b.m_252986_(pose, sx, sy, 0).m_7421_(0, 1).m_5752_();
        b.m_252986_(pose, sx, sy + h, 0).m_7421_(0, 0).m_5752_();
        b.m_252986_(pose, sx + w, sy + h, 0).m_7421_(1, 0).m_5752_();
        b.m_252986_(pose, sx + w, sy, 0).m_7421_(1, 1).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        // a one-pixel frame around the preview
        gfx.m_280509_(sx - 1, sy - 1, sx + w + 1, sy, 0xFF66502F);
        gfx.m_280509_(sx - 1, sy + h, sx + w + 1, sy + h + 1, 0xFF66502F);
        gfx.m_280509_(sx - 1, sy, sx, sy + h, 0xFF66502F);
        gfx.m_280509_(sx + w, sy, sx + w + 1, sy + h, 0xFF66502F);
    }
}
