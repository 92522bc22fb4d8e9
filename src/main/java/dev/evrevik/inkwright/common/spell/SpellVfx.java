package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModGlyphs;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Impact visuals for spell delivery: particles when an effect lands on an entity, plus an
 * impact sound. Particles are rate-limited per server tick; sounds are not.
 */
public final class SpellVfx {

    private SpellVfx() {
    }

    /** Per-server-tick particle budget handed out by {@link #allow}. */
    public static final int PARTICLES_PER_TICK = 700;
    /** Only the first few targets get the full per-entity treatment; the rest get a small burst. */
    private static final int MAX_DETAILED_TARGETS = 8;

    static final String KINDLE_IMPACT = "impact_embers";
    static final String BIND_RING = "bind_ring";
    static final String MEND_BAND = "mend_band";
    static final String MOVE_STREAK = "move_streak";
    static final String BEADS = "beads";
    static final String FLAKES = "flakes";
    /** Knee and wrist ring heights, as fractions of the target's height. */
    static final double BIND_KNEE = 0.27;
    static final double BIND_WRIST = 0.58;
    private static final int SMOKE_GREY = 0xFF5A5652;

    /**
     * Starts at a value no game tick can have, so the first call always resets the budget.
     */
    private static long tickStamp = Long.MIN_VALUE;
    private static int spent;

    /** Grants up to {@code want} particles from this game tick's remaining budget. */
    static int allow(ServerLevel level, int want) {
        long now = level.m_46467_();
        // The budget is one static counter for every caller. It resets whenever the level reports
        // a different value from m_46467_ than on the last call.
        if (now != tickStamp) {
            tickStamp = now;
            spent = 0;
        }
        // Grants what is left, capped at want. With 650 spent and want 100 it grants 50. A
        // negative want grants 0, so spent never goes down.
        int granted = Math.max(0, Math.min(want, PARTICLES_PER_TICK - spent));
        spent += granted;
        return granted;
    }

    /** Plays a delivery sound at {@code at}; quiet casts stay silent. */
    private static void sound(ServerLevel level, Ink ink, Vec3 at, net.minecraft.sounds.SoundEvent s, float vol, float pitch) {
        // The check sits here so that delayed sounds queued through later also stay silent on
        // quiet casts.
        if (ink.quiet) return;
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, s, SoundSource.PLAYERS, vol, pitch);
    }

    // ---------------------------------------------------------------------------------------
    // -- the delayed beat ---------------------------------------------------------------
    // Reactions that should trail their impact (the smoke rising after the flame, the bind
    // rings letting go) run a few server ticks later from a tick queue, so nothing in the
    // delivery pipeline waits.

    private static final int MAX_PENDING = 256; // cap on queued delayed draws

    private static final class Beat {
        private final ServerLevel level;
        private final Runnable draw;
        private int remaining;

        private Beat(ServerLevel level, int remaining, Runnable draw) {
            this.level = level;
            this.remaining = remaining;
            this.draw = draw;
        }
    }

    private static final java.util.ArrayDeque<Beat> PENDING = new java.util.ArrayDeque<>();

    /** Runs {@code draw} after {@code delay} server ticks; a non-positive delay draws now. */
    static void later(net.minecraft.server.level.ServerLevel level, int delay, Runnable draw) {
        if (delay <= 0) {
            draw.run();
            return;
        }
        // A dropped draw never runs. Removal draws such as the bind rings' kill are queued
        // directly instead, so the cap never drops them.
        if (PENDING.size() >= MAX_PENDING) return; // drop rather than queue past the cap
        PENDING.add(new Beat(level, delay, draw));
    }

    /**
     * Registered on the Forge event bus through the annotation, so both handlers must stay static.
     */
    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Ticker {
        private Ticker() {
        }

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
            // Counts down only in the END phase, so each beat loses one tick per server tick, not
            // two.
            if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || PENDING.isEmpty()) return;
            // Loops over the size taken before the pass. Beats put back, and beats a draw queues
            // through later, wait until the next tick instead of being handled again now.
            for (int i = PENDING.size(); i > 0; i--) {
                Beat beat = PENDING.poll();
                if (beat == null) break;
                // Decrements before testing. A delay of n runs on the nth END phase after it was
                // queued.
                if (--beat.remaining <= 0) beat.draw.run();
                else PENDING.add(beat); // still waiting -- back of the line
            }
        }

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
            PENDING.clear(); // beats captured for a stopped server must not run in the next one
        }
    }

    // the impact profile -- what a verb's presence looks like
    public enum Profile {
        FLAME, CUT, BINDING, MENDING, WIND, LIGHT, GUARD, DISSOLVE
    }

    /**
     * A spell rendered as particle/sound INK: a base colour, a bright {@link #glow}, a
     * {@link #profile} and a scalar {@link #magnitude} (at most 2) that scales particle counts.
     */
    public static final class Ink {
        public final int color;
        /** The colour warmed toward white. */
        public final int glow;
        public final Profile profile;
        public final int sheet;
        public final float magnitude;
        /** Multiplier for how long lingering effects last (at most 2.5). */
        public final float duration;
        /** Scales the reach of radius-dependent effects. */
        public final double radius;

        // tempers
        public final boolean amplify; // lowers the impact sound pitch
        public final boolean extend;
        public final boolean split;
        public final boolean chain;   // arcs hop from each mark to the next
        public final boolean quiet;   // fewer particles, no figures, no sounds

        // the figure look of the casting sub-art, from FigureInk
        public final int spokes;
        public final int sides;
        public final FigureInk.Form form;

        private Ink(int color, Profile profile, int sheet, float magnitude, float duration, double radius,
                    boolean amplify, boolean extend, boolean split, boolean chain, boolean quiet, int spokes, int sides,
                    FigureInk.Form form) {
            this.spokes = spokes;
            this.sides = sides;
            this.form = form;
            this.color = color;
            // Each channel moves 45% of the way to 255, truncated, and alpha is forced opaque. A
            // channel of 100 becomes 169; a channel of 0 becomes 114.
            this.glow = brighten(color, 0.45f);
            this.profile = profile;
            this.sheet = sheet;
            // Only an upper cap; there is no lower bound on magnitude.
            this.magnitude = Math.min(2f, magnitude);
            this.duration = Math.min(2.5f, duration);
            this.radius = radius;
            this.amplify = amplify;
            this.extend = extend;
            this.split = split;
            this.chain = chain;
            this.quiet = quiet;
        }

        /** A particle count scaled by magnitude; quiet casts get half, never below one. */
        int many(int base) {
            // For base 10: magnitude 0 gives 7, magnitude 1 gives 10, magnitude 2 gives 13, and
            // quiet at magnitude 2 gives 6.
            int n = Math.max(1, Math.round(base * (0.7f + magnitude * 0.3f)));
            return quiet ? Math.max(1, n / 2) : n;
        }

        /** A lingering effect's age in ticks scaled by {@code duration}, never below four. */
        int lasting(int baseTicks) {
            // For base 100: duration 2.5 gives 250, and duration 0 gives 4.
            return Math.max(4, Math.round(baseTicks * duration));
        }
    }

    /** Reads the ink off a diagram without a caster (sigils). */
    public static Ink ink(Diagram diagram, float magnitude, float duration, double radius) {
        // The two-argument and caster forms produce the same ink, because the caster is not read
        // there.
        return ink(diagram, null, magnitude, duration, radius);
    }

    /**
     * Reads the ink off a cast: profile from the diagram's verb (else a LIGHT default), the
     * tempers, and the look (colour, sheet, figure) of the casting sub-art via {@link FigureInk}.
     */
    public static Ink ink(Diagram diagram, net.minecraft.world.entity.player.Player caster, float magnitude, float duration, double radius) {
        Verb verb = diagram.verb();
        int color = diagram.verb().colour();
        Profile profile = Profile.LIGHT;
        int sheet = 3;
        // Verbs are compared by identity against the registered objects. A verb matching none of
        // these keeps the LIGHT profile.
        if (verb == ModGlyphs.VERB_KINDLE.get()) { profile = Profile.FLAME; sheet = 0; }
        else if (verb == ModGlyphs.VERB_SEVER.get()) { profile = Profile.CUT; sheet = 1; }
        else if (verb == ModGlyphs.VERB_BIND.get()) { profile = Profile.BINDING; sheet = 0; }
        else if (verb == ModGlyphs.VERB_MEND.get()) { profile = Profile.MENDING; sheet = 0; }
        else if (verb == ModGlyphs.VERB_MOVE.get()) { profile = Profile.WIND; sheet = 0; }
        else if (verb == ModGlyphs.VERB_REVEAL.get()) { profile = Profile.LIGHT; sheet = 3; }
        else if (verb == ModGlyphs.VERB_WARD.get()) { profile = Profile.GUARD; sheet = 3; }
        else if (verb == ModGlyphs.VERB_UNMAKE.get()) { profile = Profile.DISSOLVE; sheet = 2; }

        boolean amplify = false, extend = false, split = false, chain = false, quiet = false;
        // Repeated tempers just set the same flag again, and tempers not listed here are ignored.
        for (dev.evrevik.inkwright.common.glyph.Temper t : diagram.tempers()) {
            if (t == ModGlyphs.TEMPER_AMPLIFY.get()) amplify = true;
            else if (t == ModGlyphs.TEMPER_EXTEND.get()) extend = true;
            else if (t == ModGlyphs.TEMPER_SPLIT.get()) split = true;
            else if (t == ModGlyphs.TEMPER_CHAIN.get()) chain = true;
            else if (t == ModGlyphs.TEMPER_QUIET.get()) quiet = true;
        }
        FigureInk.Look own = FigureInk.of(SubArts.casting(), color);
        // The ink's colour and sheet come from FigureInk's look, not from the locals above.
        return new Ink(own.color(), profile, own.sheet(), magnitude, duration, radius, amplify, extend, split, chain, quiet, own.spokes(), own.sides(), own.form());
    }

    /** A colour nudged toward white by {@code amount}. */
    private static int brighten(int argb, float amount) {
        // The input alpha is discarded; the result is always fully opaque.
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        r = (int) (r + (255 - r) * amount);
        g = (int) (g + (255 - g) * amount);
        b = (int) (b + (255 - b) * amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** {@code v} flattened onto the ground plane, normalised (a +X fallback when it was vertical). */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        // The threshold is on squared length, so any horizontal part shorter than 0.001 counts as
        // vertical.
        return f.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : f.m_82541_();
    }

    /** {@code v} clamped into [lo, hi], as a float. */
    private static float clamp(double v, double lo, double hi) {
        return (float) Math.max(lo, Math.min(hi, v));
    }

    public static void deliverSelf(ServerLevel level, Player caster, Ink ink) {
        sound(level, ink, caster.m_20182_(), net.minecraft.sounds.SoundEvents.f_276532_, 0.55f, 1.05f);
    }

    public static void deliverTouch(ServerLevel level, Player caster, Vec3 point, Ink ink) {
        sound(level, ink, point, net.minecraft.sounds.SoundEvents.f_144245_, 0.5f, 1.35f);
    }

    public static void deliverBoltMuzzle(ServerLevel level, Vec3 from, Vec3 direction, Ink ink) {
        sound(level, ink, from, net.minecraft.sounds.SoundEvents.f_144242_, 0.5f, 1.45f);
    }

    public static void deliverBoltArrival(ServerLevel level, Vec3 at, Ink ink) {
        sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_144243_, 0.55f, 1.25f);
    }

    /** Ray: a sound where the line fires, and a second where it lands three ticks later. */
    public static void deliverRay(ServerLevel level, Vec3 from, Vec3 to, Ink ink) {
        sound(level, ink, from, net.minecraft.sounds.SoundEvents.f_11739_, 0.55f, 0.7f);
        later(level, 3, () -> sound(level, ink, to, net.minecraft.sounds.SoundEvents.f_144243_, 0.4f, 0.8f));
    }

    public static void deliverZone(net.minecraft.server.level.ServerLevel level, Vec3 centre, double radius, Ink ink) {
        sound(level, ink, centre, net.minecraft.sounds.SoundEvents.f_12376_, 0.5f, 1.2f);
    }

    public static void deliverSigil(net.minecraft.server.level.ServerLevel level, Vec3 centre, double radius, Ink ink) {
        sound(level, ink, centre, net.minecraft.sounds.SoundEvents.f_12377_.m_203334_(), 0.55f, 0.95f);
    }

    /** A spell's appearance: its verb's colour. */
    public static int tintOf(Diagram diagram) {
        return tintOf(diagram, null);
    }

    /** Always the verb's colour; the caster is not consulted. */
    public static int tintOf(Diagram diagram, net.minecraft.world.entity.player.Player caster) {
        return diagram.verb().colour();
    }

    public static void impacts(ServerLevel level, Player caster, Verb verb, List<Entity> targets, Ink ink) {
        if (targets.isEmpty()) return;
        Vec3 toward = caster.m_20154_().m_82541_();
        Vec3 casterEye = caster.m_20182_();
        // Only the first MAX_DETAILED_TARGETS entries get rings, figures and chain marks, in list
        // order.
        int detailed = Math.min(MAX_DETAILED_TARGETS, targets.size());
        List<Vec3> beads = new java.util.ArrayList<>(detailed); // one mark per target, for chain arcs
        for (int i = 0; i < detailed; i++) {
            Entity target = targets.get(i);
            Vec3 feet = target.m_20182_();
            // Floors of 0.6 keep tiny hitboxes from shrinking figures to nothing. Every size
            // derived below can rely on width and height being at least 0.6.
            double height = Math.max(0.6, target.m_20206_());
            double width = Math.max(0.6, target.m_20205_());
            AABB box = target.m_20191_();
            Vec3 centre = feet.m_82520_(0, height * 0.5, 0);
            beads.add(centre);
            if (verb == ModGlyphs.VERB_BIND.get() && !ink.quiet) bindRings(level, target, height, width, ink);
            figure(level, verb, feet, height, width, box, casterEye, ink, toward);
        }

        // Past the detail cap: one small burst apiece, tinted to the spell.
        if (!ink.quiet) {
            for (int i = detailed; i < targets.size(); i++) {
                Entity e = targets.get(i);
                Sfx.vfx(level, "burst_" + Effek.nearestElement(ink.color),
                        e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0), UP, 0.3f);
            }
        }

        // Safe because targets is non-empty, so at least one bead exists. The impact sound plays
        // once, at the first target's centre.
        impactSound(level, ink, verb, beads.get(0));
        // Chain needs two marks, and only detailed targets take part.
        if (ink.chain && beads.size() > 1) chainArcs(level, ink, beads);
    }

    /**
     * CHAIN: an arc from each mark to the next, in order, each one tick later than the last.
     */
    private static void chainArcs(ServerLevel level, Ink ink, List<Vec3> beads) {
        for (int i = 0; i + 1 < beads.size(); i++) {
            Vec3 a = beads.get(i), b = beads.get(i + 1);
            // A per-iteration copy, because the lambda cannot capture the loop variable. Pitch
            // rises 0.12 per hop and caps at 1.6 from hop 5 on.
            int hop = i;
            // The first arc draws one tick later, and each following hop one tick after that.
            later(level, 1 + i, () -> {
                // A squared distance below 1e-4 means the marks are less than 0.01 blocks apart.
                if (b.m_82546_(a).m_82556_() < 1.0e-4) return; // stacked marks: nothing to leap
                if (!ink.quiet) Sfx.arc(level, a, b, ink.glow);
                sound(level, ink, b, net.minecraft.sounds.SoundEvents.f_144245_, 0.35f,
                        1.0f + Math.min(0.6f, hop * 0.12f));
            });
        }
    }

    /**
     * BIND's restraint: a ring riding the target at knee height and one at wrist height,
     * scaled to its width, both removed once the lingering duration runs out.
     */
    private static void bindRings(ServerLevel level, Entity target, double height, double width, Ink ink) {
        // Scales against a 0.6-wide target: width 1.2 gives 2.0, and anything from 1.5 up gives
        // 2.5. Since callers pass width of at least 0.6, widen is never below 1.
        float widen = clamp(width / 0.6, 0.6, 2.5);
        Vec3 knee = new Vec3(0, height * BIND_KNEE, 0);
        Vec3 wrist = new Vec3(0, height * BIND_WRIST, 0);
        // The kill below must use these same handles, or the rings stay.
        int kneeRide = Sfx.handleFor(target, "bind:knee");
        int wristRide = Sfx.handleFor(target, "bind:wrist");
        Sfx.vfxRide(level, target, BIND_RING, knee, UP, widen, kneeRide);
        Sfx.vfxRide(level, target, BIND_RING, wrist, UP, widen, wristRide);
        // The position is taken now. The kill is sent to where the target stood at the cast, even
        // if it has moved since.
        Vec3 foot = target.m_20182_();
        // Duration 1 keeps the rings 100 ticks; duration 2.5 keeps them 250.
        // Queued past the cap, because a dropped kill would leave the rings riding forever.
        PENDING.add(new Beat(level, ink.lasting(100), () -> {
            Sfx.vfxKill(level, foot, BIND_RING, kneeRide);
            Sfx.vfxKill(level, foot, BIND_RING, wristRide);
        }));
    }

    /** The verb's figure on one target, scaled by target size, followed by its aftermath. */
    private static void figure(ServerLevel level, Verb verb, Vec3 feet, double height, double width, AABB box, Vec3 casterEye, Ink ink, Vec3 toward) {
        Vec3 centre = feet.m_82520_(0, height * 0.5, 0);
        Vec3 chest = feet.m_82520_(0, height * 0.6, 0);
        // direction from the mark toward the caster; when they coincide, the reverse of the aim
        Vec3 wardFromCaster = casterEye.m_82546_(feet);
        wardFromCaster = wardFromCaster.m_82556_() < 1.0e-4
                ? flat(toward).m_82490_(-1)
                : flat(wardFromCaster);
        // Returning here also skips aftermath, so a quiet cast leaves nothing lingering.
        if (ink.quiet) {
            // a quiet cast shows no figures and no aftermath
            return;
        } else if (verb == ModGlyphs.VERB_KINDLE.get()) {
            Sfx.vfx(level, KINDLE_IMPACT, chest, wardFromCaster, clamp(width * 1.4, 0.6, 2.0));
            double size = Math.max(0.5, width * 0.9);
            int life = ink.lasting(24);
            // Size and life are computed before the lambda so the delayed draw uses values fixed
            // at impact.
            later(level, 10, () -> Sfx.smoke(level, chest.m_82520_(0, height * 0.25, 0), size, SMOKE_GREY, life)); // rises a beat after the flame
        } else if (verb == ModGlyphs.VERB_SEVER.get()) {
            // The SLICE sub-art gets no beads, but aftermath still draws its slash.
            if (SubArts.casting() != ModSpells.SLICE) {
                beads(level, ink, centre, width, height, toward);
            }
        } else if (verb == ModGlyphs.VERB_MEND.get()) {
            Sfx.vfx(level, MEND_BAND, feet, flat(toward), clamp(height / 1.8, 0.5, 2.0));
        } else if (verb == ModGlyphs.VERB_MOVE.get()) {
            // the streak trails the mark along the push away from the caster
            Vec3 dir = feet.m_82546_(casterEye);
            dir = dir.m_82556_() < 1.0e-4 ? flat(toward) : flat(dir);
            // The streak is centred 0.6 widths behind the target's centre, on the side facing away
            // from the push.
            Sfx.vfx(level, MOVE_STREAK, centre.m_82546_(dir.m_82490_(width * 0.6)), dir, clamp(width / 0.6, 0.6, 2.0));
        } else if (verb == ModGlyphs.VERB_UNMAKE.get()) {
            grain(level, ink, box);
        }
        aftermath(level, verb, feet, centre, width, height, ink, toward);
    }

    /** Sever's beads around the target's centre, sized by its width and height. */
    private static void beads(ServerLevel level, Ink ink, Vec3 centre, double width, double height, Vec3 toward) {
        // A width of 0.6 and height of 1.8 give max(0.6, 0.9) × 1.25 = 1.125.
        double half = Math.max(width, height * 0.5) * 1.25;
        Sfx.vfx(level, "beads_" + Effek.nearestElement(ink.color), centre, flat(toward), clamp(half, 0.5, 2.5));
    }

    /** Unmake's flakes rising from the centre of the hitbox's footprint, sized by its height. */
    private static void grain(ServerLevel level, Ink ink, AABB box) {
        // The footprint centre at the hitbox's lowest y, not the entity's reported position.
        Vec3 feet = new Vec3((box.f_82288_ + box.f_82291_) * 0.5, box.f_82289_, (box.f_82290_ + box.f_82293_) * 0.5);
        // Half the hitbox height, clamped; a 1.8-tall box gives 0.9.
        Sfx.vfx(level, "flakes_" + Effek.nearestElement(ink.color), feet, UP, clamp((box.f_82292_ - box.f_82289_) * 0.5, 0.3, 2.5));
    }

    /** Length multiplier for the sever slash, by the casting sub-art. */
    private static double cutLength() {
        Spell cast = SubArts.casting();
        if (cast == null) return 1.0;
        if (cast == ModSpells.CLEAVE) return 1.85;
        if (cast == ModSpells.BLINDSIDE) return 0.7;
        return 1.0;
    }

    /** The lingering effect each verb leaves after the instant impact. */
    private static void aftermath(ServerLevel level, Verb verb, Vec3 feet, Vec3 centre, double width, double height, Ink ink, Vec3 toward) {
        if (verb == ModGlyphs.VERB_SEVER.get()) {
            // roll picked from the position: one of -72, -36, 0, 36, 72 degrees
            float roll = (Math.abs(Long.hashCode(Double.doubleToLongBits(centre.f_82479_)
                    ^ Double.doubleToLongBits(centre.f_82481_))) % 5) * 36 - 72;
            // A width of 0.6 at radius 1 gives max(0.9, 0.96) = 0.96. Under CLEAVE this becomes
            // about 1.78.
            Sfx.slash(level, centre, toward, roll, Math.max(0.9, width * 1.6 * ink.radius) * cutLength(), ink.glow, Sfx.Voice.SPEAK);
        } else if (verb == ModGlyphs.VERB_KINDLE.get()) {
            Sfx.flame(level, centre, Math.max(0.4, width * 0.8), ink.color, ink.lasting(18));
        } else if (verb == ModGlyphs.VERB_UNMAKE.get()) {
            Sfx.fracture(level, feet, Math.max(1.0, width * 2.0), ink.glow);
            Sfx.burst(level, feet, Math.max(1.0, width * 1.8), ink.glow);
        } else if (verb == ModGlyphs.VERB_MOVE.get()) {
            Sfx.shockwave(level, feet, Math.max(1.0, width * 1.8), ink.glow);
        } else if (verb == ModGlyphs.VERB_BIND.get()) {
            Sfx.haze(level, centre, Math.max(0.5, width * 0.9), ink.color, ink.lasting(30));
        }
    }

    /** The verb's impact sound, pitched down when amplified. */
    private static void impactSound(ServerLevel level, Ink ink, Verb verb, Vec3 at) {
        float vol = 0.6f;
        // Amplify scales every pitch below; 1.3 becomes about 1.07.
        float pitch = ink.amplify ? 0.82f : 1.0f;
        if (verb == ModGlyphs.VERB_KINDLE.get()) {
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_11874_, 0.5f, 1.3f * pitch);
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_11936_, 0.4f, 1.1f * pitch);
        } else if (verb == ModGlyphs.VERB_SEVER.get()) {
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_12317_, vol, 1.2f * pitch);
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_144050_, 0.35f, 1.6f * pitch);
        } else if (verb == ModGlyphs.VERB_BIND.get()) {
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_11745_, 0.55f, 0.8f * pitch);
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_11744_, 0.4f, 0.7f * pitch);
        } else if (verb == ModGlyphs.VERB_MEND.get()) {
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_144243_, 0.5f, 1.5f * pitch);
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_276532_, 0.3f, 1.7f * pitch);
        } else if (verb == ModGlyphs.VERB_MOVE.get()) {
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_12314_, 0.5f, 1.1f * pitch);
        } else if (verb == ModGlyphs.VERB_REVEAL.get()) {
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_144231_, 0.5f, 1.2f * pitch);
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_12107_, 0.35f, 1.4f * pitch);
        } else if (verb == ModGlyphs.VERB_WARD.get()) {
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_12346_, 0.5f, 0.85f * pitch);
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_11668_, 0.18f, 1.5f * pitch);
        } else if (verb == ModGlyphs.VERB_UNMAKE.get()) {
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_11983_, 0.5f, 0.6f * pitch);
            sound(level, ink, at, net.minecraft.sounds.SoundEvents.f_12331_, 0.5f, 0.7f * pitch);
        }
    }
}
