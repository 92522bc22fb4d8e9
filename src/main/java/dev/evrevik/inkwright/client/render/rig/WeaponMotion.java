/*
 * Tracks weapon animation state on the client for each entity and hand, and turns it into rig
 * frames, blend weights, swing velocities and first-person grip transforms. begin and combat store
 * a Motion per hand; frame, blendWeight, progress and swingVelocity read it back through motion(),
 * which also replaces a released guard with its exit clip. Guard and bow draws are timed from the
 * entity's m_21252_() counter rather than a stored start, and a bow release picks up the last draw
 * frame through DRAWS. A preview time set for an entity replaces the world clock in clock and
 * useTime. All state sits in WeakHashMaps keyed by entity and is dropped by clear or
 * forgetPreview.
 */
package dev.evrevik.inkwright.client.render.rig;

import dev.evrevik.inkwright.common.forge.ForgedWeaponItem;
import dev.evrevik.inkwright.common.forge.ForgedWeaponKind;
import dev.evrevik.inkwright.common.forge.WeaponMoves;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-local chained animation state so first and third-person share the primary model pose. */
public final class WeaponMotion {
    /**
     * Hand offset in blocks plus rotation in degrees, as consumed by transform, which mirrors x,
     * yaw and roll by side.
     */
    public record Pose(float x, float y, float z, float pitch, float yaw, float roll) {}

    public static final Pose REST = new Pose(0, 0, 0, 0, 0, 0);

    /**
     * One playing clip for one hand: start is the tick the clip began, origin and originWeight are
     * the frame and blend weight eased out of over the first ticks, and clip is the name used for
     * lengths and the "$cancel" and guard checks.
     */
    private record Motion(ForgedWeaponKind kind, long start, WeaponAnimationRig.Playback animation,
            WeaponAnimationRig.Frame origin, float originWeight, String clip) {}
    /**
     * A bow draw keyed by its start tick; seen is refreshed on every drawing() call so begin() can
     * tell whether the draw was still visible up to two ticks before a release.
     */
    private record Draw(long start, long seen, net.minecraft.world.InteractionHand hand, WeaponAnimationRig.Playback animation) {}
    /**
     * Weak keys let entries for unloaded entities go away with the entity; each entity holds at
     * most one Motion per hand.
     */
    private static final Map<LivingEntity, EnumMap<net.minecraft.world.InteractionHand, Motion>> MOTIONS =
            new WeakHashMap<>();
    /**
     * Per-hand cache for swingVelocity that keeps two Playback instances of one clip, one sampled
     * at the window start and one at its end.
     */
    private static final class Trace {
        final String clip;
        final WeaponAnimationRig.Playback before;
        final WeaponAnimationRig.Playback after;
        /**
         * Starts at -1 so the first swingVelocity call never sees time moving backwards and reuses
         * this trace.
         */
        double time = -1;
        /**
         * Edge signs are 0 until swingVelocity decides them, then stay at +1 or -1 for the life of
         * the trace.
         */
        int worldEdgeSign;
        int firstEdgeSign;

        Trace(String clip) {
            this.clip = clip;
            before = WeaponAnimationRig.play(clip);
            after = WeaponAnimationRig.play(clip);
        }
    }

    private static final Map<LivingEntity, EnumMap<net.minecraft.world.InteractionHand, Trace>> TRACES =
            new WeakHashMap<>();
    /**
     * Holds at most one draw per entity, so switching hands or starting a new draw replaces it.
     */
    private static final Map<LivingEntity, Draw> DRAWS = new WeakHashMap<>();
    /**
     * When present, this value replaces the world clock and the use counter for that entity in
     * clock and useTime.
     */
    private static final Map<LivingEntity, Double> PREVIEW_TIME = new WeakHashMap<>();

    /**
     * Sandbox-only entry point for previewing a clip on a detached player. The player must not be
     * registered in its level; the supplied tick replaces the world clock for that player.
     */
    public static void preview(net.minecraft.client.player.RemotePlayer e, String clip,
            double cumulativeTick) {
        // Looking the player up by its own id in its level must not return it; a registered player
        // would mix the preview clock with live ticks.
        if (e.m_9236_().m_6815_(e.m_19879_()) == e) {
            throw new IllegalArgumentException("Preview player must be detached");
        }
        // Without a forged weapon in the main hand there is nothing to preview and no state is
        // written.
        if (!(e.m_21205_().m_41720_() instanceof ForgedWeaponItem item)) return;
        double duration = WeaponAnimationRig.duration(clip);
        if (!Double.isFinite(cumulativeTick)) {
            throw new IllegalArgumentException("Non-finite preview time");
        }
        // Clamps the scrub to the clip: with a duration of 12, a tick of 15 becomes 12 and -3
        // becomes 0.
        double time = Math.max(0, Math.min(duration, cumulativeTick));
        // The previous time is read before the new one is stored so a backward scrub can be
        // detected below.
        var previous = PREVIEW_TIME.put(e, time);
        var hands = MOTIONS.computeIfAbsent(e, ignored -> new EnumMap<>(net.minecraft.world.InteractionHand.class));
        var old = hands.get(net.minecraft.world.InteractionHand.MAIN_HAND);
        // Restart the preview motion only when the clip changes or the scrub moves backwards.
        if (old == null || !old.clip.equals(clip) || (previous != null && cumulativeTick < previous)) {
            // Exit clips start from the guard clip sampled at tick 6 and bow releases from
            // bow_draw at tick 20, both with full origin weight; any other clip starts from REST
            // with weight 0.
            boolean guardExit = clip.endsWith("_guard_exit");
            boolean bowRelease = clip.equals("bow");
            var origin = guardExit
                    ? WeaponAnimationRig.sample(item.kind.id() + "_guard", 6)
                    : bowRelease ? WeaponAnimationRig.sample("bow_draw", 20)
                    : WeaponAnimationRig.Frame.REST;
            // The motion starts at tick 0 because clock() returns the preview time directly for
            // this player.
            hands.put(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new Motion(item.kind, 0, WeaponAnimationRig.play(clip), origin,
                            guardExit || bowRelease ? 1 : 0, clip));
        }
    }

    /** Removes all client-local state held for a detached preview player. */
    public static void forgetPreview(net.minecraft.client.player.RemotePlayer e) {
        // Clears every map so the detached player leaves no entry behind even before it becomes
        // unreachable.
        PREVIEW_TIME.remove(e);
        MOTIONS.remove(e);
        DRAWS.remove(e);
        TRACES.remove(e);
    }

    /**
     * Preview time, when set, is returned as is without partial; otherwise the world clock plus
     * the partial tick.
     */
    private static double clock(LivingEntity e, float partial) {
        return PREVIEW_TIME.getOrDefault(e, (double) e.m_9236_().m_46467_() + partial);
    }

    /**
     * Same override as clock(), but falls back to the entity's m_21252_() count, which drives
     * guard and bow timing.
     */
    private static float useTime(LivingEntity e, float partial) {
        return PREVIEW_TIME.containsKey(e) ? PREVIEW_TIME.get(e).floatValue()
                : e.m_21252_() + partial;
    }

    private WeaponMotion() {}

    /**
     * Drops state for every entity, including previews.
     */
    public static void clear() {
        MOTIONS.clear();
        DRAWS.clear();
        PREVIEW_TIME.clear();
        TRACES.clear();
    }

    /** @param stack the stack being equipped; the off-hand stack selects the off hand */
    public static void begin(LivingEntity entity, ItemStack stack, ForgedWeaponKind kind) {
        // Compared by reference: only the exact off-hand stack instance selects OFF_HAND, so an
        // equal copy still maps to MAIN_HAND.
        var hand = stack == entity.m_21206_()
                ? net.minecraft.world.InteractionHand.OFF_HAND : net.minecraft.world.InteractionHand.MAIN_HAND;
        var hands = MOTIONS.computeIfAbsent(entity,
                ignored -> new EnumMap<>(net.minecraft.world.InteractionHand.class));
        var old = hands.get(hand);
        long now = entity.m_9236_().m_46467_();
        // Repeat calls for the same kind within two ticks of the stored start are ignored, so one
        // equip does not restart its own clip.
        if (old == null || old.kind != kind || now - old.start >= 2) {
            // Origin and weight are taken from the current frame before the new motion is stored,
            // so the new clip eases out of whatever was showing.
            var origin = frame(entity, hand, kind, 0);
            float weight = blendWeight(entity, hand, kind, 0);
            var recentDraw = DRAWS.get(entity);
            // A bow equipped within two ticks of the last seen draw on the same hand starts from
            // that draw's pose instead, and the draw entry is consumed.
            if (kind == ForgedWeaponKind.BOW && recentDraw != null && recentDraw.hand == hand
                    && now - recentDraw.seen <= 2) {
                // Samples the draw at its elapsed ticks clamped to [0, 20]; a draw started at 100
                // and released at 108 gives tick 8.
                origin = recentDraw.animation.at(Math.min(20, Math.max(0, now - recentDraw.start)));
                weight = 1;
                DRAWS.remove(entity);
            }
            hands.put(hand,
                    new Motion(kind, now, WeaponAnimationRig.play(kind.id()), origin, weight, kind.id()));
        }
    }

    /** Begins a server-authorized swing, never later than the local clock. */
    public static void combat(LivingEntity entity, String clip, long serverStart) {
        // "cancel" is handled apart from clips: it stores a "$cancel" motion that length() fixes
        // at six ticks.
        if (clip.equals("cancel")) {
            // Capture the visible joint angles so the cancel recovery starts from the current pose.
            if (entity.m_21205_().m_41720_() instanceof ForgedWeaponItem item) {
                var origin = frame(entity, net.minecraft.world.InteractionHand.MAIN_HAND, item.kind, 0);
                float weight = blendWeight(entity, net.minecraft.world.InteractionHand.MAIN_HAND, item.kind, 0);
                MOTIONS.computeIfAbsent(entity,
                                e -> new EnumMap<>(net.minecraft.world.InteractionHand.class))
                        .put(net.minecraft.world.InteractionHand.MAIN_HAND,
                                new Motion(item.kind, entity.m_9236_().m_46467_(),
                                        WeaponAnimationRig.play(item.kind.id()), origin, weight, "$cancel"));
            } else MOTIONS.remove(entity);
            return;
        }
        // Only clips prefixed with the held kind's id and an underscore are accepted, so a sword
        // clip is ignored while an axe is held.
        if (!(entity.m_21205_().m_41720_() instanceof ForgedWeaponItem item)
                || !clip.startsWith(item.kind.id() + "_")) return;
        var origin = frame(entity, net.minecraft.world.InteractionHand.MAIN_HAND, item.kind, 0);
        float weight = blendWeight(entity, net.minecraft.world.InteractionHand.MAIN_HAND, item.kind, 0);
        // A server start ahead of the local clock is pulled back to now; one behind it is kept, so
        // with now 1000 and serverStart 997 the swing shows as already three ticks in.
        long localStart = Math.min(entity.m_9236_().m_46467_(), serverStart);
        MOTIONS.computeIfAbsent(entity,
                        e -> new EnumMap<>(net.minecraft.world.InteractionHand.class))
                .put(net.minecraft.world.InteractionHand.MAIN_HAND,
                        new Motion(item.kind, localStart,
                                WeaponAnimationRig.play(clip), origin, weight, clip));
    }

    private static int length(Motion m) {
        // Each clip's duration is rounded to whole ticks here, so 7.5 becomes 8; "$cancel" has no
        // rig duration and uses a fixed 6.
        return m.clip.equals("$cancel") ? 6
                // Clip durations are rounded to whole ticks.
                : (int) Math.round(WeaponAnimationRig.duration(m.clip));
    }

    private static boolean guard(LivingEntity entity, net.minecraft.world.InteractionHand hand) {
        // True only while an item use is running in this hand with a forged non-bow weapon; a bow
        // use is handled as a draw instead.
        return entity.m_6117_() && entity.m_7655_() == hand
                && entity.m_21211_().m_41720_() instanceof ForgedWeaponItem w
                && w.kind != ForgedWeaponKind.BOW;
    }

    /** @return the timed length of a kind's animation in client ticks */
    public static int duration(ForgedWeaponKind kind) {
        return (int) Math.round(WeaponAnimationRig.duration(kind.id()));
    }

    private static Motion motion(LivingEntity entity, net.minecraft.world.InteractionHand hand,
            ForgedWeaponKind kind) {
        // Returns null when the hand holds no forged weapon of the requested kind, so callers fall
        // back to rest.
        if (!(entity.m_21120_(hand).m_41720_() instanceof ForgedWeaponItem item)
                || item.kind != kind) return null;
        var hands = MOTIONS.get(entity);
        var m = hands == null ? null : hands.get(hand);
        if (m != null && m.clip.endsWith("_guard") && !guard(entity, hand)) {
            // Guard released: play the exit clip starting from the held guard pose.
            m = new Motion(kind, entity.m_9236_().m_46467_(),
                    WeaponAnimationRig.play(kind.id() + "_guard_exit"),
                    m.animation.at(6), 1, kind.id() + "_guard_exit");
            // This getter writes to MOTIONS, so the first read after release starts the exit clip
            // and later reads see it already stored.
            hands.put(hand, m);
        }
        // The kind check also drops a stored motion left over from a different weapon kind in this
        // hand.
        return m != null && m.kind == kind ? m : null;
    }

    public static float progress(LivingEntity entity, net.minecraft.world.InteractionHand hand,
            ForgedWeaponKind kind, float partial) {
        var m = motion(entity, hand, kind);
        // Without a motion the swing counts as finished; for example start 100, clock 105.5 and
        // length 10 give 0.55.
        return m == null ? 1
                : (float) Math.min(1, Math.max(0, (clock(entity, partial) - m.start) / length(m)));
    }

    /** The animated arm is the one whose swing clock is currently running. */
    public static net.minecraft.world.InteractionHand activeHand(LivingEntity entity, float partial) {
        // While a forged item is in use, the use owns the animated hand regardless of any stored
        // swing.
        if (entity.m_6117_() && entity.m_21211_().m_41720_() instanceof ForgedWeaponItem) {
            // A bow has no swing clock; guard always belongs to the hand that owns the item use.
            return entity.m_7655_();
        }
        // Pick the hand whose still-running motion began most recently.
        net.minecraft.world.InteractionHand newest = null;
        long latest = Long.MIN_VALUE;
        for (var hand : net.minecraft.world.InteractionHand.values()) {
            var stack = entity.m_21120_(hand);
            if (!(stack.m_41720_() instanceof ForgedWeaponItem item)) continue;
            var m = motion(entity, hand, item.kind);
            // Only motions still running count; ties keep the earlier hand in
            // InteractionHand.values() order.
            if (m != null && progress(entity, hand, item.kind, partial) < 1
                    && m.start > latest) {
                newest = hand;
                latest = m.start;
            }
        }
        // Null when no hand has a running forged-weapon motion.
        return newest;
    }

    /** @return the full rig frame for this hand at the current clock */
    public static WeaponAnimationRig.Frame frame(
            LivingEntity entity, net.minecraft.world.InteractionHand hand, ForgedWeaponKind kind,
            float partial) {
        if (guard(entity, hand)) {
            var hands = MOTIONS.computeIfAbsent(entity,
                    e -> new EnumMap<>(net.minecraft.world.InteractionHand.class));
            var held = hands.get(hand);
            // Start a guard motion dated back to when the item use began.
            if (held == null || !held.clip.equals(kind.id() + "_guard")) {
                // Backdating the start by m_21252_() makes the guard motion line up with a use
                // that began before this frame.
                long start = entity.m_9236_().m_46467_() - entity.m_21252_();
                held = new Motion(kind, start, WeaponAnimationRig.play(kind.id() + "_guard"),
                        WeaponAnimationRig.Frame.REST, 0, kind.id() + "_guard");
                hands.put(hand, held);
            }
            // The guard pose holds once the clamp reaches tick 6 for as long as the guard lasts.
            return held.animation.at(Math.min(6, useTime(entity, partial)));
        }
        // An active bow draw takes precedence over any stored motion for this hand.
        if (kind == ForgedWeaponKind.BOW && entity.m_6117_()
                && entity.m_7655_() == hand
                && entity.m_21211_().m_41720_() instanceof ForgedWeaponItem) {
            return drawing(entity, partial);
        }
        var m = motion(entity, hand, kind);
        if (m == null) return WeaponAnimationRig.Frame.REST;
        // A start ahead of the clock, as combat can leave with the local clock, is held at tick 0.
        double tick = Math.max(0, clock(entity, partial) - m.start);
        // At or past the rounded length the hand returns to rest even if the clip has frames left.
        if (tick >= length(m)) return WeaponAnimationRig.Frame.REST;
        if (m.clip.equals("$cancel")) {
            // Soft cancel: ease from the captured pose back to rest.
            return mix(m.origin, WeaponAnimationRig.Frame.REST, (float) tick / 6);
        }
        var clip = m.animation.at(tick);
        // For the first two ticks the clip is blended from origin with t = tick / 2, so tick 1
        // sits halfway along the smoothstep.
        return tick < 2 ? mix(m.origin, clip, (float) tick / 2) : clip;
    }

    /** @return the hand pose of the current frame */
    public static Pose pose(LivingEntity entity, net.minecraft.world.InteractionHand hand,
            ForgedWeaponKind kind, float partial) {
        return frame(entity, hand, kind, partial).hand();
    }

    /** @return how much of the animated frame drives this hand instead of the fallback pose */
    public static float blendWeight(LivingEntity entity, net.minecraft.world.InteractionHand hand,
            ForgedWeaponKind kind, float partial) {
        if (guard(entity, hand)) {
            // Guard fades in over three use ticks: after 1.5 ticks the weight is 0.5.
            return Math.min(1, useTime(entity, partial) / 3);
        }
        if (kind == ForgedWeaponKind.BOW && entity.m_6117_()
                && entity.m_7655_() == hand) {
            // A bow draw in this hand fades in the same way, whatever is stored in MOTIONS.
            return Math.min(1, useTime(entity, partial) / 3);
        }
        var m = motion(entity, hand, kind);
        if (m == null) return 0;
        float tick = (float) Math.max(0, clock(entity, partial) - m.start);
        // A cancel fades from the captured weight to zero over six ticks: weight 0.8 at tick 3
        // gives 0.4.
        if (m.clip.equals("$cancel")) return m.originWeight * Math.max(0, 1 - tick / 6);
        float remaining = length(m) - tick;
        // The target ramps up over two ticks and down over the last three: with length 10, tick 8
        // gives min(4, 2/3) = 0.67.
        float target = Math.max(0, Math.min(1, Math.min(tick / 2, remaining / 3)));
        // Ease from the previous motion's blend weight over the first two ticks.
        return tick < 2 ? m.originWeight + (target - m.originWeight) * tick / 2 : target;
    }

    public static Pose sample(ForgedWeaponKind kind, float progress) {
        // Progress is clamped to [0, 1] and scaled by the rounded duration: progress 0.5 of a
        // 12-tick clip samples tick 6.
        return WeaponAnimationRig.sample(kind.id(),
                Math.max(0, Math.min(1, progress)) * duration(kind)).hand();
    }

    private static WeaponAnimationRig.Frame drawing(LivingEntity entity, float partial) {
        // The draw start is rebuilt from the use counter each call, so a new draw gets a new start
        // and a new entry.
        long began = entity.m_9236_().m_46467_() - entity.m_21252_();
        var draw = DRAWS.get(entity);
        if (draw == null || draw.start != began || draw.hand != entity.m_7655_()) {
            draw = new Draw(began, entity.m_9236_().m_46467_(), entity.m_7655_(),
                    WeaponAnimationRig.play("bow_draw"));
            DRAWS.put(entity, draw);
        }
        // Keep the recently drawn instance reachable for begin() after the release.
        DRAWS.put(entity, new Draw(began, entity.m_9236_().m_46467_(), draw.hand, draw.animation));
        // The draw pose stops changing once the use count reaches 20.
        return draw.animation.at(Math.min(20, useTime(entity, partial)));
    }

    /** @return the bow flex of the current draw frame, or 0 when not drawing */
    public static float draw(LivingEntity entity, ForgedWeaponKind kind, float partial) {
        // Returns 0 unless the entity is using a forged bow and the requested kind is BOW.
        if (kind != ForgedWeaponKind.BOW || !entity.m_6117_()
                || !(entity.m_21211_().m_41720_() instanceof ForgedWeaponItem item)
                || item.kind != kind) return 0;
        return drawing(entity, partial).bowFlex();
    }

    /** Weight contact orientation by blend weight and attack timing. */
    public static float orientationWeight(LivingEntity entity, net.minecraft.world.InteractionHand hand,
            ForgedWeaponKind kind, float partial) {
        float bodyWeight = blendWeight(entity, hand, kind, partial);
        var m = motion(entity, hand, kind);
        // Without a motion, or while guarding, the plain blend weight is returned.
        if (m == null || m.clip.contains("guard")) return bodyWeight;
        boolean heavy = m.clip.endsWith("_heavy");
        // The combo step comes from the clip suffix: "_3" is 2, "_2" is 1, anything else 0.
        int step = m.clip.endsWith("_3") ? 2 : m.clip.endsWith("_2") ? 1 : 0;
        boolean attack = m.clip.contains("_light_") || heavy;
        // Attack clips wind up until 0.55 of their contact tick, so contact 10 gives 5.5; other
        // clips use 3.
        double windup = attack
                ? WeaponMoves.attack(kind, step, heavy).contact() * 0.55 : 3;
        return WeaponOrientation.weight(
                Math.max(0, clock(entity, partial) - m.start), windup, bodyWeight);
    }

    /**
     * Per-tick velocity of the sword tip between two frames. A mirrored first-person basis
     * also yields a mirrored tangent.
     */
    public static Vector3f swordContactTangent(
            WeaponAnimationRig.Frame before, WeaponAnimationRig.Frame after, float side,
            boolean firstPerson, float elapsedTicks) {
        // Zero or negative elapsed time yields a zero vector instead of dividing by it.
        if (elapsedTicks <= 0) return new Vector3f();
        var start = firstPerson
                ? WeaponOrientation.swordFirstPersonTipPosition(before, side)
                : WeaponOrientation.swordTipPosition(before, side);
        var end = firstPerson
                ? WeaponOrientation.swordFirstPersonTipPosition(after, side)
                : WeaponOrientation.swordTipPosition(after, side);
        // Tip displacement divided by ticks: moving 0.3 blocks over 1.5 ticks gives 0.2 per tick.
        return end.sub(start).div(elapsedTicks);
    }

    public static Vector3f swingVelocity(LivingEntity entity, net.minecraft.world.InteractionHand hand,
            ForgedWeaponKind kind, float partial, boolean firstPerson) {
        var m = motion(entity, hand, kind);
        // Cancel recoveries and guard clips produce no swing velocity.
        if (m == null || m.clip.startsWith("$") || m.clip.contains("guard")) return new Vector3f();
        var traces = TRACES.computeIfAbsent(entity,
                e -> new EnumMap<>(net.minecraft.world.InteractionHand.class));
        var trace = traces.get(hand);
        double t = Math.max(0, clock(entity, partial) - m.start);
        // A new trace starts when the clip changes or the clock moves backwards, which also resets
        // both edge signs.
        if (trace == null || !trace.clip.equals(m.clip) || t < trace.time) {
            trace = new Trace(m.clip);
            traces.put(hand, trace);
        }
        trace.time = t;
        // Sword attacks measure their tangent at the attack's contact tick.
        double tangentTime = t;
        // Sword attacks take their window around the attack's contact tick instead of the current
        // tick, so the tangent stays the same through the swing.
        if (kind == ForgedWeaponKind.SWORD
                && (m.clip.contains("_light_") || m.clip.endsWith("_heavy"))) {
            int step = m.clip.endsWith("_3") ? 2 : m.clip.endsWith("_2") ? 1 : 0;
            tangentTime = WeaponMoves.attack(kind, step, m.clip.endsWith("_heavy")).contact();
        }
        // A window of 0.75 ticks on each side, clamped to the clip: at t = 0.3 it runs from 0 to
        // 1.05.
        double a = Math.max(0, tangentTime - .75), b = Math.min(length(m), tangentTime + .75);
        // An empty window, such as a clip whose rounded length is 0, gives zero velocity.
        if (b <= a) return new Vector3f();
        var before = trace.before.at(a);
        var after = trace.after.at(b);
        // mirror is 1 when being the main hand agrees with m_5737_() being RIGHT, otherwise -1.
        float mirror = (hand == net.minecraft.world.InteractionHand.MAIN_HAND)
                == (entity.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT)
                ? 1 : -1;
        // Swords measure the tip while other kinds measure the hand position, both per tick over
        // the window.
        var worldVelocity = kind == ForgedWeaponKind.SWORD
                ? swordContactTangent(before, after, mirror, false, (float) (b - a))
                : WeaponOrientation.handPosition(after, mirror)
                        .sub(WeaponOrientation.handPosition(before, mirror))
                        .div((float) (b - a));
        if (kind == ForgedWeaponKind.SWORD && !firstPerson) {
            if (trace.worldEdgeSign == 0) {
                var contactFrame = WeaponAnimationRig.sample(m.clip, tangentTime);
                var basis = WeaponOrientation.swordPreRoll(contactFrame, mirror);
                // The sign is +1 unless the velocity points against the pre-roll basis x axis at
                // the contact frame.
                trace.worldEdgeSign = basis.transform(new Vector3f(1, 0, 0)).dot(worldVelocity) < 0 ? -1 : 1;
            }
            // The edge sign is decided once per trace from the contact frame.
            worldVelocity.mul(trace.worldEdgeSign);
        }
        if (!firstPerson) return worldVelocity;

        // Outside swords the first-person velocity is the raw hand delta with only x mirrored, not
        // a world hand position.
        var firstVelocity = kind == ForgedWeaponKind.SWORD
                ? swordContactTangent(before, after, mirror, true, (float) (b - a))
                : new Vector3f(mirror * (after.hand().x() - before.hand().x()),
                        after.hand().y() - before.hand().y(),
                        after.hand().z() - before.hand().z()).div((float) (b - a));
        if (kind == ForgedWeaponKind.SWORD) {
            if (trace.firstEdgeSign == 0) {
                // Decide the first-person edge sign once from the clip's contact frame so it
                // stays fixed for the rest of the trace.
                var contactHand = WeaponAnimationRig.sample(m.clip, tangentTime).hand();
                var firstPersonBasis = WeaponOrientation.swordFirstPersonPreRoll(
                        contactHand, mirror);
                trace.firstEdgeSign = firstPersonBasis.transform(new Vector3f(1, 0, 0))
                        .dot(firstVelocity) < 0 ? -1 : 1;
            }
            firstVelocity.mul(trace.firstEdgeSign);
        }
        return firstVelocity;
    }

    /** @return whether this stack should replace vanilla's first-person item transform */
    public static boolean firstPerson(com.mojang.blaze3d.vertex.PoseStack poses, LocalPlayer player,
            HumanoidArm arm, ItemStack stack, float partial, float equip,
            float vanillaSwing) {
        if (!(stack.m_41720_() instanceof ForgedWeaponItem item)) return false;
        // side mirrors the model for the left arm, while hand depends on which arm is the main
        // one.
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        var hand = arm == player.m_5737_()
                ? net.minecraft.world.InteractionHand.MAIN_HAND
                : net.minecraft.world.InteractionHand.OFF_HAND;
        // Every input is read at the same partial tick, so the pose, draw, velocity and weight
        // describe one frame.
        transform(poses, item.kind, side, pose(player, hand, item.kind, partial),
                draw(player, item.kind, partial), equip,
                swingVelocity(player, hand, item.kind, partial, true),
                orientationWeight(player, hand, item.kind, partial));
        // True tells the caller the vanilla transform was replaced.
        return true;
    }

    /**
     * The camera-relative grip transform without swing orientation. Coordinates are in blocks;
     * pitch, yaw, and roll are degrees.
     */
    public static void transform(com.mojang.blaze3d.vertex.PoseStack poses,
            ForgedWeaponKind kind, int side, Pose motion, float draw, float equip) {
        transform(poses, kind, side, motion, draw, equip, new Vector3f(), 0);
    }

    /**
     * @param side     +1 for the right hand and -1 for the mirrored left hand
     * @param equip    0 ready, 1 fully lowered for the vanilla equip animation
     * @param velocity swing velocity used to orient the weapon
     * @param weight   how strongly the swing velocity orients the weapon
     */
    public static void transform(com.mojang.blaze3d.vertex.PoseStack poses,
            ForgedWeaponKind kind, int side, Pose motion, float draw, float equip,
            Vector3f velocity, float weight) {
        // Per-kind grip defaults; kinds without an entry keep the base values.
        double x = .34, y = -.43, z = -.84;
        // DAGGER, WAND and ORB override position and angles but keep this base scale of 0.88.
        float pitch = -16, yaw = -14, roll = -9, scale = .88F;
        switch (kind) {
            case SPEAR -> { x = .35; y = -.47; z = -.96; pitch = -38; yaw = -9; roll = -5; scale = .76F; }
            case STAFF -> { x = .42; y = -.48; z = -.97; pitch = -14; yaw = -8; roll = -7; scale = .77F; }
            case BOW -> { x = .30; y = -.30; z = -.98; pitch = 0; yaw = -68; roll = -5; scale = .85F; }
            case HAMMER -> { x = .37; y = -.50; z = -1.02; pitch = -17; yaw = -13; roll = -8; scale = .84F; }
            case AXE -> { x = .39; y = -.48; z = -.97; pitch = -19; yaw = -12; roll = -10; scale = .86F; }
            case DAGGER -> { x = .32; y = -.35; z = -.75; pitch = -22; yaw = -13; roll = -12; }
            case WAND -> { x = .30; y = -.32; z = -.79; pitch = -27; yaw = -6; roll = -5; }
            case ORB -> { x = .32; y = -.36; z = -.82; pitch = -7; yaw = 0; roll = 0; }
            case TOME -> { x = .31; y = -.38; z = -.90; pitch = -50; yaw = -12; roll = -5; scale = .90F; }
            default -> { }
        }

        // Equip lowers the grip by up to 0.55 blocks: fully lowered (equip 1) moves y from -0.43
        // to -0.98 before the motion offset.
        poses.m_85837_(side * (x + motion.x), y - equip * .55 + motion.y, z + motion.z);
        // Pitch is not mirrored, while yaw and roll flip sign for the left hand.
        var rotation = new Quaternionf().rotationXYZ(
                (float) Math.toRadians(pitch + motion.pitch),
                (float) Math.toRadians(side * (yaw + motion.yaw)),
                (float) Math.toRadians(side * (roll + motion.roll)));
        // Swing orientation is applied after the grip rotation, so weight 0 leaves the grip as set
        // above.
        poses.m_252781_(WeaponOrientation.orient(
                kind, rotation, velocity, weight, true, 0, motion.pitch));
        // Only a left-hand bow is flipped on x; other kinds keep a positive scale on both sides.
        poses.m_85841_(kind == ForgedWeaponKind.BOW && side < 0 ? -scale : scale, scale, scale);
    }

    /** Smoothstep blend between two poses; t is clamped to [0, 1]. */
    public static Pose mix(Pose a, Pose b, float t) {
        float u = Math.max(0, Math.min(1, t));
        // Smoothstep after clamping: t = 0.5 stays 0.5, t = 0.25 becomes 0.15625.
        u = u * u * (3 - 2 * u);
        return new Pose(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u, a.z + (b.z - a.z) * u,
                a.pitch + (b.pitch - a.pitch) * u, a.yaw + (b.yaw - a.yaw) * u,
                a.roll + (b.roll - a.roll) * u);
    }

    private static WeaponAnimationRig.Frame mix(
            WeaponAnimationRig.Frame a, WeaponAnimationRig.Frame b, float t) {
        // Every pose is smoothstepped through mix, but bowFlex is interpolated linearly with t as
        // given.
        return new WeaponAnimationRig.Frame(mix(a.hand(), b.hand(), t),
                mix(a.mainArm(), b.mainArm(), t), mix(a.supportArm(), b.supportArm(), t),
                mix(a.torso(), b.torso(), t), a.bowFlex() + (b.bowFlex() - a.bowFlex()) * t,
                mix(a.mainLeg(), b.mainLeg(), t), mix(a.supportLeg(), b.supportLeg(), t),
                mix(a.head(), b.head(), t));
    }
}
