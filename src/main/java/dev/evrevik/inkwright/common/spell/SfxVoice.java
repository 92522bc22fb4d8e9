package dev.evrevik.inkwright.common.spell;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Layered vanilla sounds for spell effects, played server side.
 *
 * <p>Each kind plays a body sound and some delayed followers, with volume and pitch scaled by
 * the size of the effect. Marker kinds and silent voices play nothing.
 */
public final class SfxVoice {

    /** The size at which each kind's layers play at their base volume and pitch. */
    private static final double SHOCKWAVE_AT = 3.0;
    private static final double FRACTURE_AT = 2.0;
    private static final double BURST_AT = 3.0;
    private static final double SCORCH_AT = 2.5;
    private static final double FROST_AT = 2.5;
    private static final double SLASH_AT = 2.5;
    private static final double ARC_AT = 6.0;
    private static final double FLAME_AT = 1.5;
    private static final double SMOKE_AT = 1.5;
    private static final double HAZE_AT = 3.0;

    /** Sound sites closer than this to one already voiced in the same tick stay quiet; an arc
     *  of at least this size adds its thunder. */
    private static final double BEAT_REACH = 8.0;

    /** At most this many sound sites are voiced per server tick. */
    private static final int MAX_BEATS_PER_TICK = 16;

    private SfxVoice() {}

    /**
     * Volume grows with the square root of the size against the reference, clamped to
     * 35%-160% of the base, scaled by the voice's gain and capped at 1.
     */
    private static float loud(double size, double at, float base, Sfx.Voice voice) {
        // The 0.05 floor keeps a zero or negative size from reaching the square root. At 3 a size
        // of 12 gives ratio 2, clamped to 1.6, so a base of 0.62 becomes 0.992 times the gain.
        double ratio = Math.sqrt(Math.max(size, 0.05) / at);
        double gain = base * clamp(ratio, 0.35, 1.6) * voice.gain;
        // The result never exceeds 1, whatever the gain.
        return (float) Math.min(gain, 1.0);
    }

    /**
     * Pitch falls with the fourth root of the size against the reference, clamped to
     * 70%-145% of the base.
     */
    private static float low(double size, double at, float base) {
        // The 0.05 floor keeps the division finite. At 3 a size of 48 gives a fourth root of 0.5,
        // clamped to 0.7. A size of 0.05 gives about 2.78, clamped to 1.45.
        double lean = Math.pow(at / Math.max(size, 0.05), 0.25);
        return (float) (base * clamp(lean, 0.7, 1.45));
    }

    private static double clamp(double value, double lo, double hi) {
        return value < lo ? lo : Math.min(value, hi);
    }

    // -- the storyboard -------------------------------------------------------

    /**
     * Plays the layers for one effect of the given kind and size at {@code at}, unless the
     * site has already been claimed this tick.
     */
    static void speak(ServerLevel level, Sfx.Kind kind, Vec3 at, double size, Sfx.Voice voice) {
        // A null or silent voice returns before claiming, so it never takes a site from a later
        // sound in the same tick.
        if (voice == null || voice == Sfx.Voice.SILENT) return;
        // Marker kinds carry no sound.
        if (kind == Sfx.Kind.SHAKE || kind == Sfx.Kind.GHOST || kind == Sfx.Kind.OUTLINE
                || kind == Sfx.Kind.SCREEN) return;
        // One claim covers every layer of the effect, including the delayed ones. Kinds without a
        // case below still claim here, so they quiet nearby sounds this tick while playing
        // nothing.
        if (!claim(level, at)) return;

        switch (kind) {
            case SHOCKWAVE -> {
                // The third argument is the delay in server ticks. A delay of 0 plays at once.
                layer(level, at, 0, SoundEvents.f_11993_,
                        loud(size, SHOCKWAVE_AT, 0.62f, voice), low(size, SHOCKWAVE_AT, 0.80f));
                layer(level, at, 1, SoundEvents.f_276532_,
                        loud(size, SHOCKWAVE_AT, 0.26f, voice), low(size, SHOCKWAVE_AT, 1.25f));
            }
            case FRACTURE -> {
                layer(level, at, 0, SoundEvents.f_144108_,
                        loud(size, FRACTURE_AT, 0.58f, voice), low(size, FRACTURE_AT, 0.78f));
                layer(level, at, 2, SoundEvents.f_144242_,
                        loud(size, FRACTURE_AT, 0.30f, voice), low(size, FRACTURE_AT, 1.30f));
                if (size >= 3.0) {
                    layer(level, at, 5, SoundEvents.f_12442_,
                            loud(size, FRACTURE_AT, 0.22f, voice), low(size, FRACTURE_AT, 0.72f));
                }
            }
            case BURST -> {
                layer(level, at, 0, SoundEvents.f_144242_,
                        loud(size, BURST_AT, 0.75f, voice), low(size, BURST_AT, 0.74f));
                layer(level, at, 1, SoundEvents.f_11993_,
                        loud(size, BURST_AT, 0.55f, voice), low(size, BURST_AT, 0.80f));
                layer(level, at, 4, SoundEvents.f_11937_,
                        loud(size, BURST_AT, 0.34f, voice), low(size, BURST_AT, 0.72f));
            }
            case SCORCH -> {
                layer(level, at, 0, SoundEvents.f_11937_,
                        loud(size, SCORCH_AT, 0.50f, voice), low(size, SCORCH_AT, 0.74f));
                layer(level, at, 2, SoundEvents.f_11936_,
                        loud(size, SCORCH_AT, 0.30f, voice), low(size, SCORCH_AT, 0.85f));
            }
            case FROST -> {
                layer(level, at, 0, SoundEvents.f_11983_,
                        loud(size, FROST_AT, 0.42f, voice), low(size, FROST_AT, 1.20f));
                layer(level, at, 2, SoundEvents.f_12012_,
                        loud(size, FROST_AT, 0.26f, voice), low(size, FROST_AT, 0.72f));
            }
            case SLASH -> {
                layer(level, at, 0, SoundEvents.f_12520_,
                        loud(size, SLASH_AT, 0.48f, voice), low(size, SLASH_AT, 0.95f));
                layer(level, at, 1, SoundEvents.f_144242_,
                        loud(size, SLASH_AT, 0.24f, voice), low(size, SLASH_AT, 1.36f));
            }
            case ARC -> {
                layer(level, at, 0, SoundEvents.f_144245_,
                        loud(size, ARC_AT, 0.46f, voice), low(size, ARC_AT, 1.15f));
                layer(level, at, 1, SoundEvents.f_11794_,
                        loud(size, ARC_AT, 0.26f, voice), low(size, ARC_AT, 1.36f));
                // This reuses the spacing constant, so changing BEAT_REACH also moves the size at
                // which an arc adds this layer.
                if (size >= BEAT_REACH) {
                    layer(level, at, 3, SoundEvents.f_12521_,
                            loud(size, ARC_AT, 0.30f, voice), low(size, ARC_AT, 0.85f));
                }
            }
            case FLAME -> {
                layer(level, at, 0, SoundEvents.f_11942_,
                        loud(size, FLAME_AT, 0.44f, voice), low(size, FLAME_AT, 1.05f));
                layer(level, at, 2, SoundEvents.f_11936_,
                        loud(size, FLAME_AT, 0.34f, voice), low(size, FLAME_AT, 0.90f));
                if (size >= 2.0) {
                    layer(level, at, 5, SoundEvents.f_11705_,
                            loud(size, FLAME_AT, 0.24f, voice), low(size, FLAME_AT, 0.75f));
                }
            }
            case SMOKE -> {
                layer(level, at, 0, SoundEvents.f_12331_,
                        loud(size, SMOKE_AT, 0.40f, voice), low(size, SMOKE_AT, 0.74f));
                layer(level, at, 2, SoundEvents.f_11937_,
                        loud(size, SMOKE_AT, 0.22f, voice), low(size, SMOKE_AT, 0.95f));
            }
            case HAZE -> {
                layer(level, at, 0, SoundEvents.f_11738_,
                        loud(size, HAZE_AT, 0.38f, voice), low(size, HAZE_AT, 0.72f));
                layer(level, at, 3, SoundEvents.f_12404_,
                        loud(size, HAZE_AT, 0.24f, voice), low(size, HAZE_AT, 0.85f));
            }
            default -> { }
        }
    }

    // -- the beat -------------------------------------------------------------

    /** The game time the claimed sites belong to. */
    private static long beatStamp = Long.MIN_VALUE;

    /** The sites voiced during the current tick. */
    private static final List<Spoken> BEATS = new ArrayList<>();

    /**
     * Coordinates are held as plain doubles, and the dimension key keeps sites in other dimensions
     * apart.
     */
    private record Spoken(ResourceKey<Level> where, double x, double y, double z) { }

    /**
     * Claims a sound site for this tick. Refused when another site in the same dimension lies
     * within {@link #BEAT_REACH}, or once {@link #MAX_BEATS_PER_TICK} sites have spoken.
     */
    private static boolean claim(ServerLevel level, Vec3 at) {
        long now = level.m_46467_();
        // A new game time starts a fresh list. The MIN_VALUE start makes the first call always
        // reset.
        if (now != beatStamp) {
            beatStamp = now;
            BEATS.clear();
        }
        ResourceKey<Level> where = level.m_46472_();
        for (Spoken beat : BEATS) {
            // Sites in another dimension never block this one.
            if (!beat.where().equals(where)) continue;
            double dx = beat.x() - at.f_82479_;
            double dy = beat.y() - at.f_82480_;
            double dz = beat.z() - at.f_82481_;
            // Squared distances are compared, and the bound is inclusive. An offset of (5, 0, 6)
            // gives 61, which is within 64, so it is refused. An offset of (6, 0, 6) gives 72 and
            // passes.
            if (dx * dx + dy * dy + dz * dz <= BEAT_REACH * BEAT_REACH) return false;
        }
        // The cap is checked after the distance test, so only accepted sites count toward the 16.
        if (BEATS.size() >= MAX_BEATS_PER_TICK) return false;
        BEATS.add(new Spoken(where, at.f_82479_, at.f_82480_, at.f_82481_));
        return true;
    }

    // -- the aftersound -------------------------------------------------------

    /** A layer waiting for its delay to run out. */
    private static final class Peal {
        private final ServerLevel level;
        /**
         * Mutable; the countdown in Metronome lowers it once per tick.
         */
        private int remaining;
        private final double x, y, z;
        private final SoundEvent event;
        private final float volume;
        private final float pitch;

        private Peal(ServerLevel level, int remaining, double x, double y, double z,
                SoundEvent event, float volume, float pitch) {
            this.level = level;
            this.remaining = remaining;
            this.x = x;
            this.y = y;
            this.z = z;
            this.event = event;
            this.volume = volume;
            this.pitch = pitch;
        }
    }

    /** Delayed layers; new ones are dropped while the queue is full. */
    private static final int MAX_PENDING = 128;
    private static final Deque<Peal> PENDING = new ArrayDeque<>();

    private static void layer(ServerLevel level, Vec3 at, int delay, SoundEvent event,
            float volume, float pitch) {
        // Layers this quiet are neither played nor queued, so they never take a queue slot.
        if (volume <= 0.002f) return; // inaudible
        if (delay <= 0) {
            play(level, at.f_82479_, at.f_82480_, at.f_82481_, event, volume, pitch);
            return;
        }
        // When the queue is full, the new layer is dropped and the older waiting ones are kept.
        if (PENDING.size() >= MAX_PENDING) return;
        // When a layer is queued during a tick, that tick's END pass already counts once. The
        // extra count makes a delay of 2 play two passes after that one.
        PENDING.add(new Peal(level, delay + 1, at.f_82479_, at.f_82480_, at.f_82481_,
                event, volume, pitch));
    }

    /**
     * With the current bases, low() stays within 0.504 to 1.972. The clamp only bites if a base
     * drops below about 0.71 or rises above about 1.38.
     */
    private static void play(ServerLevel level, double x, double y, double z, SoundEvent event,
            float volume, float pitch) {
        // Pitch is kept within 0.5-2.
        level.m_6263_(null, x, y, z, event, SoundSource.PLAYERS,
                volume, (float) clamp(pitch, 0.5, 2.0));
    }

    /** Counts the pending layers down once per server tick. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Metronome {
        private Metronome() { }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Counting only at END gives exactly one countdown per tick.
            if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
            // The size is taken first, so layers put back below are not polled again in the same
            // pass. Each waiting layer is polled once per tick.
            int waiting = PENDING.size();
            for (int i = 0; i < waiting; i++) {
                Peal peal = PENDING.poll();
                if (peal == null) break;
                if (--peal.remaining <= 0) {
                    play(peal.level, peal.x, peal.y, peal.z, peal.event, peal.volume, peal.pitch);
                } else {
                    // Putting it back at the tail keeps the waiting layers in their queued order.
                    PENDING.add(peal); // not due yet
                }
            }
        }

        /** Pending layers hold their level, so they must not outlive the server. */
        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            PENDING.clear();
            // The next world's tick counter starts over, so the old stamp and sites are dropped.
            BEATS.clear();
            beatStamp = Long.MIN_VALUE;
        }
    }
}
