package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Traced casts: a spell is put on hold until the wright draws the strokes for it. The drawn
 * strokes are normalised into a profile, armed for the cast to consume, and the cast is then
 * completed through {@code CastAttempt}.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class TracedCasts {
    /** The most points a profile keeps across all of its strokes. */
    public static final int MAX_PROFILE_POINTS = 64;

    /** How long a pending trace waits for its strokes before it lapses (≈ two minutes). */
    public static final int PENDING_TICKS = 2400;

    /** How long an armed profile stays available before it lapses (≈ a minute). */
    public static final int ARMED_TICKS = 1200;

    private TracedCasts() {}

    /** A trace still awaiting its strokes, with the wright's facing and eye position when it began. */
    private record Pending(Spell spell, Diagram diagram, Vec3 at, ItemStack implement,
                           float fidelity, float yaw, float pitch, Vec3 eye, long since) {}

    /**
     * A normalised stroke profile waiting to be consumed by the cast. {@code until} is the game tick
     * after which it lapses.
     */
    public record Profile(List<Stroke> strokes, float yaw, float pitch, Vec3 eye, long until) {}

    /**
     * Each wright has at most one pending trace; beginning another replaces the earlier one.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** Profiles armed and not yet consumed, oldest first. */
    private static final Map<UUID, Deque<Profile>> ARMED = new HashMap<>();

    @SubscribeEvent
    public static void onServerStopped(final net.minecraftforge.event.server.ServerStoppedEvent event) {
        PENDING.clear();
        ARMED.clear();
    }

    public static void begin(final ServerPlayer wright, final Spell spell, final Diagram diagram, final Vec3 at,
                             final ItemStack implement, final float fidelity) {
        // Facing and eye position are captured here, so the profile carries the pose from when the
        // trace began, not when it was drawn.
        PENDING.put(wright.m_20148_(),
                new Pending(spell, diagram, at, implement, fidelity, wright.m_146908_(), wright.m_146909_(),
                        wright.m_146892_(), wright.m_9236_().m_46467_()));
    }

    /** Is this wright waiting to draw the strokes for a traced cast? */
    public static boolean isAwaiting(final ServerPlayer wright) {
        return PENDING.containsKey(wright.m_20148_());
    }

    /** The wright has drawn their strokes: arm them as a profile and complete the pending cast. */
    public static void complete(final ServerPlayer wright, final List<Stroke> strokes) {
        // The pending trace is removed first, so it is used only once, even if it has faded, its
        // strokes are empty, or the level check fails.
        final Pending pending = PENDING.remove(wright.m_20148_());
        if (pending == null || !(wright.m_9236_() instanceof final ServerLevel level)) {return;}
        final long now = level.m_46467_();
        // A trace begun at tick 1000 still completes at tick 3400 but fades at tick 3401.
        if (now - pending.since() > PENDING_TICKS) {
            say(wright, "message.inkwright.traced.faded", ChatFormatting.GRAY);
            return;
        }
        final List<Stroke> profile = clampProfile(strokes);
        if (profile.isEmpty()) {
            say(wright, "message.inkwright.traced.cancelled", ChatFormatting.GRAY);
            return;
        }
        final Profile armed = new Profile(profile, pending.yaw(), pending.pitch(), pending.eye(), now + ARMED_TICKS);
        // The profile is armed before the cast runs, so the cast can consume it.
        final Deque<Profile> queue = ARMED.computeIfAbsent(wright.m_20148_(), id -> new ArrayDeque<>());
        queue.addLast(armed);
        // The cast is bracketed for SubArts, and end runs in finally so a throwing cast never
        // leaves the bracket open.
        SubArts.begin(wright, pending.spell());
        final CastAttempt.Result result;
        try {
            result = CastAttempt.completeTraced(level, wright, pending.spell(), pending.diagram(),
                    pending.at(), pending.implement(), pending.fidelity());
        } finally {
            SubArts.end();
        }
        // unless the cast went through or a ceremony began, the profile is withdrawn again
        if (result != CastAttempt.Result.CAST && result != CastAttempt.Result.CAST_OVERDRAWN
                && result != CastAttempt.Result.CEREMONY_BEGUN) {
            // If the cast already consumed the profile, nothing is removed. Removal matches by
            // record equality on the last equal entry.
            queue.removeLastOccurrence(armed);
            // Keeps empty queues out of the map.
            if (queue.isEmpty()) {ARMED.remove(wright.m_20148_());}
        }
        // A ceremony keeps its profile armed but gets neither afterCast nor the resolved message.
        if (result == CastAttempt.Result.CAST || result == CastAttempt.Result.CAST_OVERDRAWN) {
            SubArts.afterCast(wright, pending.spell());
            wright.m_5661_(Component.m_237110_("message.inkwright.traced.resolved",
                            Component.m_237115_(pending.spell().translationKey()).m_130940_(ChatFormatting.GOLD))
                    .m_130940_(ChatFormatting.AQUA), true);
        }
        // Asked for every result; null means there is nothing to say.
        final String failure = CastAttempt.message(result);
        if (failure != null) {say(wright, failure, ChatFormatting.GRAY);}
    }

    /** Drops the pending trace without casting. */
    public static void cancel(final ServerPlayer wright) {
        if (PENDING.remove(wright.m_20148_()) != null) {
            say(wright, "message.inkwright.traced.cancelled", ChatFormatting.GRAY);
        }
    }

    /** Takes the oldest unexpired armed profile for this caster, discarding expired ones, or {@code null}. */
    public static Profile consume(final Player caster) {
        final Deque<Profile> queue = ARMED.get(caster.m_20148_());
        if (queue == null) {return null;}
        final long now = caster.m_9236_().m_46467_();
        while (!queue.isEmpty()) {
            final Profile head = queue.pollFirst();
            // Expiry is inclusive: a profile armed at tick 5000 is usable through tick 6200.
            if (head.until() >= now) {
                if (queue.isEmpty()) {ARMED.remove(caster.m_20148_());}
                return head;
            }
        }
        // Every queued profile had expired.
        ARMED.remove(caster.m_20148_());
        return null;
    }

    /**
     * Keeps the usable strokes within {@link #MAX_PROFILE_POINTS} points in total and normalises them
     * into a square of half-size 1 around their centre. Returns an empty list if nothing usable is left.
     */
    public static List<Stroke> clampProfile(final List<Stroke> strokes) {
        final List<Stroke> kept = new ArrayList<>();
        int total = 0;
        for (final Stroke stroke : strokes) {
            // Drops strokes with fewer than 2 points or no real length. The negated test also
            // drops a NaN length.
            if (stroke.size() < 2 || !(stroke.length() > 1.0e-4f)) {continue;}
            final int room = MAX_PROFILE_POINTS - total;
            // Every kept stroke needs at least 2 points, so scanning stops once fewer than 2
            // remain.
            if (room < 2) {break;}
            // With 40 points used, a 30-point stroke is resampled to 24, filling the 64-point
            // budget.
            final Stroke fitted = stroke.size() > room ? stroke.resample(room) : stroke;
            kept.add(fitted);
            total += fitted.size();
        }
        if (kept.isEmpty()) {return List.of();}

        // Centre on the bounding box and scale the longer side to span -1..1.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (final Stroke stroke : kept) {
            for (int i = 0; i < stroke.size(); i++) {
                minX = Math.min(minX, stroke.x(i));
                maxX = Math.max(maxX, stroke.x(i));
                minY = Math.min(minY, stroke.y(i));
                maxY = Math.max(maxY, stroke.y(i));
            }
        }
        // For a box 10 wide and 4 tall, extent is 5: x maps to -1..1 and y to -0.4..0.4, keeping
        // the aspect ratio.
        final float extent = Math.max(maxX - minX, maxY - minY) * 0.5f;
        // The negated test also rejects NaN.
        if (!(extent > 1.0e-4f) || !Float.isFinite(extent)) {return List.of();}
        final float cx = (minX + maxX) * 0.5f;
        final float cy = (minY + maxY) * 0.5f;
        final float scale = 1f / extent;
        final List<Stroke> normalised = new ArrayList<>(kept.size());
        for (final Stroke stroke : kept) {
            final float[] xy = new float[stroke.size() * 2];
            for (int i = 0; i < stroke.size(); i++) {
                xy[i * 2] = (stroke.x(i) - cx) * scale;
                xy[i * 2 + 1] = (stroke.y(i) - cy) * scale;
            }
            normalised.add(Stroke.polyline(xy));
        }
        return normalised;
    }

    private static void say(final ServerPlayer wright, final String key, final ChatFormatting style) {
        wright.m_5661_(Component.m_237115_(key).m_130940_(style), true);
    }
}
