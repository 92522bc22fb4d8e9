package dev.evrevik.inkwright.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.render.ImpactFrames;
import dev.evrevik.inkwright.client.render.light.EffekLights;
import dev.evrevik.inkwright.client.vfx.EffectDetail;
import dev.evrevik.inkwright.common.spell.HitStop;
import dev.evrevik.inkwright.common.spell.Screen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Client-side hit-stop: for a few ticks, effect plays near the hit are paused,
 * the struck bodies are drawn in the pose they had when the stop began, and
 * the camera dips.
 *
 * <p>A stop arrives in one of two ways: from the server as a {@link HitStop.Stop}
 * ({@link #arrive}), or from a local impact ({@link #impact}), which finds the
 * bodies near the hit itself. Both go through the same {@code begin}.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class HitStops {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** One Minecraft tick, in nanoseconds. */
    private static final long TICK = 50_000_000L;

    /** After a stop ends, a new one is refused for this long. */
    static final long REST = 500_000_000L;

    /** How long a held body takes to ease back to its live place after the stop. */
    static final long CATCH_UP = 100_000_000L;

    /** A play younger than this is left running. */
    static final long SHOWN = 40_000_000L;

    /** For a fresh-only stop, plays born more than this before the start are not held. */
    static final long FRESH = 1_500_000_000L;

    /** Reach of an impact, for the bodies it holds and the plays it pauses. */
    static final double IMPACT_BODIES = 2.5;

    /** Past this distance from the hit, the camera does not dip. */
    static final double FELT = 16.0;

    /** Camera pitch dip, in degrees, for the shortest and the longest stop. */
    static final float DIP_LEAST = 0.6f;
    /**
     * Interpolated by stop length: 2 ticks gives 0.6, 3 gives 1.0, and 4 gives 1.4.
     */
    static final float DIP_MOST = 1.4f;

    /** How long the camera dip takes to ease out after the stop ends. */
    static final long LET_GO = 160_000_000L;

    /** How many bodies a stop will hold. */
    static final int MOST_BODIES = 8;

    /**
     * Set only when a new stop begins. Bodies that join a running stop do not move it.
     */
    private static long start;
    /** When the stop runs out, in {@code nanoTime}. */
    private static long end = Long.MIN_VALUE / 2;
    /**
     * The current stop's point, reach, fresh-only flag and length in ticks.
     */
    private static Vec3 at = Vec3.f_82478_;
    private static double hold;
    private static boolean fresh;
    private static int ticks;
    /** True once an impact has capped the stop's end; a later server stop may no longer stretch it. */
    private static boolean capped;

    /**
     * The bodies the stop holds, by entity id, with the pose they are drawn in
     * &mdash; or null while the body has not been drawn during this stop yet.
     */
    private static final Map<Integer, Pose> BODIES = new HashMap<>();
    /** Handles of the effect plays this stop paused. */
    private static final Set<Integer> HELD = new HashSet<>();

    /** Set while a held body is being redrawn, so the redraw is not caught again. */
    private static boolean inside;
    /**
     * The dip is in degrees. The side is the roll direction, from -1 to 1.
     */
    private static float dip;
    private static float side;

    /** Diagnostic counters. */
    public static int begun;
    public static int refused;
    public static int bodiesDrawn;
    public static int playsHeld;
    public static int lastTicks;

    private HitStops() {}

    /** The server sent a stop: hold the bodies it names around its point. */
    public static void arrive(HitStop.Stop stop) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        List<Integer> bodies = new ArrayList<>();
        for (int id : stop.bodies()) bodies.add(id);
        begin(mc, new Vec3(stop.x(), stop.y(), stop.z()),
                stop.ticks(), stop.hold(), stop.fresh(), bodies, false);
    }

    /**
     * A blow landed at {@code hit}: hold the living bodies close to it (other than
     * the local player). A heavier style holds a tick longer. Unless
     * {@code lightOnly}, the impact caps the end of a stop already running.
     */
    public static void impact(Vec3 hit, Screen.Impact style, boolean lightOnly) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        List<Integer> bodies = new ArrayList<>();
        for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class,
                new AABB(hit, hit).m_82400_(IMPACT_BODIES), other -> other != mc.f_91074_ && other.m_6084_())) {
            // The hit must lie within IMPACT_BODIES plus half of m_20206_() of the point measured
            // from, so taller bodies are caught further out. For example, 1.8 gives a reach of
            // 3.4.
            if (e.m_20191_().m_82399_().m_82554_(hit) <= IMPACT_BODIES + e.m_20206_() * 0.5) {
                bodies.add(e.m_19879_());
            }
        }
        // Rank 2 and above holds 3 ticks, anything lower holds 2. Impacts are never fresh-only.
        begin(mc, hit, style.rank >= 2 ? 3 : 2, IMPACT_BODIES, false, bodies, !lightOnly);
    }

    private static void begin(Minecraft mc, Vec3 point, int length, double reach,
                       boolean onlyFresh, List<Integer> bodies, boolean fromImpact) {
        // With hit-stops turned off, nothing changes, not even the refused count.
        if (!EffectDetail.hitStop()) return;
        // Clamped to 2..4 ticks, which is 100..200 ms. camera() relies on this range for its 0..1
        // weight.
        length = Math.max(2, Math.min(4, length));
        long now = System.nanoTime();
        // We are already held: the new bodies join this stop.
        if (now < end) {
            for (int id : bodies) {
                if (BODIES.size() >= MOST_BODIES) break;
                if (mc.f_91074_ == null || id == mc.f_91074_.m_19879_()) continue;
                BODIES.putIfAbsent(id, null);
            }
            if (fromImpact) {
                // An impact can only shorten the stop.
                end = Math.min(end, now + length * TICK);
                capped = true;
            } else if (!capped) {
                // A server stop may stretch it, counted from the original start.
                end = Math.max(end, start + length * TICK);
            }
            // Keep the deeper of the two camera dips; the stop's point and length stay.
            float hadDip = dip;
            float hadSide = side;
            Vec3 hadAt = at;
            int hadTicks = ticks;
            at = point;
            ticks = Math.max(ticks, length);
            camera(mc, bodies);
            if (dip < hadDip) { dip = hadDip; side = hadSide; }
            at = hadAt;
            ticks = hadTicks;
            return;
        }
        // Too soon after the last stop.
        if (now < end + REST) {
            refused++;
            return;
        }
        // Plays still paused from the previous stop are let go, and its held bodies are dropped
        // even mid catch-up.
        release();
        BODIES.clear();
        start = now;
        end = now + length * TICK;
        at = point;
        hold = reach;
        fresh = onlyFresh;
        ticks = length;
        // A stop begun by an impact can never be stretched by a server stop.
        capped = fromImpact;
        for (int id : bodies) {
            if (BODIES.size() >= MOST_BODIES) break;
            if (mc.f_91074_ == null || id == mc.f_91074_.m_19879_()) continue;
            BODIES.put(id, null);
        }
        begun++;
        lastTicks = length;
        camera(mc, bodies);
        LOGGER.debug("Inkwright hit-stop: {} ticks at {}, {} bodies", length, point, BODIES.size());
    }

    /**
     * Works out the camera dip for the current stop: full depth if the local
     * player is among the bodies, otherwise fading with distance from the hit,
     * with a roll toward the side the hit is on.
     */
    private static void camera(Minecraft mc, List<Integer> bodies) {
        dip = 0f;
        side = 0f;
        
        if (mc.f_91074_ == null) return;
        // The weight is 0, 0.5 or 1 for 2, 3 or 4 ticks.
        float weight = (ticks - 2) / 2.0f;
        float full = DIP_LEAST + (DIP_MOST - DIP_LEAST) * weight;
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // This checks the raw list, not BODIES, because begin never puts the local player in
        // BODIES. Impacts exclude the local player, so they always take the distance path.
        if (bodies.contains(mc.f_91074_.m_19879_())) {
            // The local player was struck: full depth, no roll.
            dip = full;
        } else {
            double away = eye.m_82554_(at);
            if (away >= FELT) return;
            // The dip falls off linearly, to half depth at 8 blocks.
            dip = full * (float) (1.0 - away / FELT);
            // Roll away from the side the hit is on.
            Vec3 toward = at.m_82546_(eye);
            Vec3 left = new Vec3(mc.f_91063_.m_109153_().m_252775_());
            // This avoids normalizing a near-zero vector when the eye is at the hit. The roll then
            // stays 0.
            if (toward.m_82556_() > 1.0e-4) {
                // The result is doubled and clamped. A dot product of 0.25 gives a side of -0.5,
                // and 0.5 or more gives -1.
                side = (float) -Mth.m_14008_(toward.m_82541_().m_82526_(left) * 2.0, -1.0, 1.0);
            }
        }
        if (dip > 0f && !ImpactFrames.stills() && mc.f_91073_ != null) {
            // The shake is held for the stop's length in game ticks, but only when there is a dip
            // to show.
            ClientShake.holdUntil(mc.f_91073_.m_46467_() + ticks, 1L);
        }
    }

    /** When the current stop began, in {@code nanoTime}. */
    public static long startedAt() {
        return start;
    }

    /** Are we inside a stop right now? */
    public static boolean stopping() {
        return System.nanoTime() < end;
    }

    /**
     * During a stop, pause the effect plays within reach of the hit; once it is
     * over, let them go, and drop the held bodies after they have caught up.
     */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Runs once per frame, before it is drawn.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // When mc.f_91073_ is null, the state is dropped, and end is reset so the next stop is not
        // refused.
        if (mc.f_91073_ == null) {
            HELD.clear();
            BODIES.clear();
            // The value is halved so that end + REST and end + CATCH_UP cannot overflow.
            end = Long.MIN_VALUE / 2;
            return;
        }
        long now = System.nanoTime();
        if (now < end) {
            EffekLights.eachNear(at.f_82479_, at.f_82480_, at.f_82481_, hold, (handle, born) -> {
                // A play is paused only if it is at least 40 ms old. For a fresh-only stop it must
                // also be born no more than 1.5 s before start.
                if (!HELD.contains(handle) && now - born >= SHOWN && (!fresh || born >= start - FRESH)) {
                    // Only plays that were actually paused are recorded. A failed pause is tried
                    // again next frame.
                    if (EffekLights.setPaused(handle, true)) {
                        HELD.add(handle);
                        playsHeld++;
                    }
                }
            });
        } else {
            release();
            // Bodies are kept through CATCH_UP so the eased draw still has their held pose.
            if (now >= end + CATCH_UP && !BODIES.isEmpty()) BODIES.clear();
        }
    }

    private static void release() {
        for (int handle : HELD) {
            EffekLights.setPaused(handle, false);
        }
        HELD.clear();
    }

    /**
     * Draws a held body in its held pose instead of its live one. After the stop
     * the drawn position eases back to the live one over {@link #CATCH_UP}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void body(RenderLivingEvent.Pre<?, ?> event) {
        if (inside || BODIES.isEmpty()) return;
        LivingEntity body = event.getEntity();
        if (!BODIES.containsKey(body.m_19879_())) return;
        long now = System.nanoTime();
        if (now >= end + CATCH_UP) return;
        float partial = event.getPartialTick();
        Pose held = BODIES.get(body.m_19879_());
        if (held == null) {
            // First draw during the stop: this is the pose it is held in.
            if (now >= end) return;
            held = Pose.of(body, partial);
            BODIES.put(body.m_19879_(), held);
            bodiesDrawn++;
        }
        double liveX = Mth.m_14139_(partial, body.f_19790_, body.m_20185_());
        double liveY = Mth.m_14139_(partial, body.f_19791_, body.m_20186_());
        double liveZ = Mth.m_14139_(partial, body.f_19792_, body.m_20189_());
        boolean frozen = now < end;
        double share = 1.0;
        if (!frozen) {
            double t = (now - end) / (double) CATCH_UP;
            // The offset eases out quadratically. Halfway through CATCH_UP, a quarter of it is
            // left.
            share = (1.0 - t) * (1.0 - t);
        }
        PoseStack pose = event.getPoseStack();
        // While frozen the held pose is written onto the entity for the draw, and the live one put back after.
        Pose live = frozen ? Pose.of(body, partial) : null;
        inside = true;
        pose.m_85836_();
        try {
            // Positions are not written back by put(); this translation alone moves the drawn
            // body. While frozen the share is 1, so the body sits exactly at the held place.
            pose.m_85837_((held.x - liveX) * share, (held.y - liveY) * share, (held.z - liveZ) * share);
            if (frozen) {
                held.put(body);
            }
            // While frozen, the partial tick captured with the snapshot is used, so the
            // interpolation matches the held pose.
            float draw = frozen ? held.partial : partial;
            float yaw = Mth.m_14179_(draw, body.f_19859_, body.m_146908_());
            ((LivingEntityRenderer) event.getRenderer()).m_7392_(body, yaw, draw, pose,
                    event.getMultiBufferSource(), event.getPackedLight());
        } finally {
            // The live state and the pose stack are restored even if the draw throws.
            if (live != null) {
                live.put(body);
            }
            pose.m_85849_();
            inside = false;
        }
        // The normal draw is cancelled so the body is not drawn twice.
        event.setCanceled(true);
    }

    /** A snapshot of the animation state of a living entity. */
    private static final class Pose {
        /** The walk animation's float fields, read by reflection. */
        private static final Field[] WALK = walkFields();
        final float partial;
        final double x;
        final double y;
        final double z;
        final int tickCount;
        final float yRotO;
        final float yRot;
        final float xRotO;
        final float xRot;
        final float yBodyRotO;
        final float yBodyRot;
        final float yHeadRotO;
        final float yHeadRot;
        final float oAttackAnim;
        final float attackAnim;
        final int hurtTime;
        final int deathTime;
        final int swingTime;
        final float[] walk;

        private Pose(LivingEntity e, float partial) {
            this.partial = partial;
            x = Mth.m_14139_(partial, e.f_19790_, e.m_20185_());
            y = Mth.m_14139_(partial, e.f_19791_, e.m_20186_());
            z = Mth.m_14139_(partial, e.f_19792_, e.m_20189_());
            tickCount = e.f_19797_;
            yRotO = e.f_19859_;
            yRot = e.m_146908_();
            xRotO = e.f_19860_;
            xRot = e.m_146909_();
            yBodyRotO = e.f_20884_;
            yBodyRot = e.f_20883_;
            yHeadRotO = e.f_20886_;
            yHeadRot = e.f_20885_;
            oAttackAnim = e.f_20920_;
            attackAnim = e.f_20921_;
            hurtTime = e.f_20916_;
            deathTime = e.f_20919_;
            swingTime = e.f_20913_;
            walk = new float[WALK.length];
            for (int i = 0; i < WALK.length; i++) {
                try {
                    walk[i] = WALK[i].getFloat(e.f_267362_);
                } catch (IllegalAccessException ignored) {
                    // The fields were made accessible; a miss leaves the value at zero.
                }
            }
        }

        static Pose of(LivingEntity e, float partial) {
            return new Pose(e, partial);
        }

        /** Writes this snapshot back onto the entity. */
        void put(LivingEntity e) {
            e.f_19797_ = tickCount;
            e.f_19859_ = yRotO;
            e.m_146922_(yRot);
            e.f_19860_ = xRotO;
            e.m_146926_(xRot);
            e.f_20884_ = yBodyRotO;
            e.f_20883_ = yBodyRot;
            e.f_20886_ = yHeadRotO;
            e.f_20885_ = yHeadRot;
            e.f_20920_ = oAttackAnim;
            e.f_20921_ = attackAnim;
            e.f_20916_ = hurtTime;
            e.f_20919_ = deathTime;
            e.f_20913_ = swingTime;
            for (int i = 0; i < WALK.length; i++) {
                try {
                    WALK[i].setFloat(e.f_267362_, walk[i]);
                } catch (IllegalAccessException ignored) {
                    // The fields were made accessible; a miss leaves the live value.
                }
            }
        }

        private static Field[] walkFields() {
            List<Field> out = new ArrayList<>();
            try {
                for (Field f : WalkAnimationState.class.getDeclaredFields()) {
                    // Every non-static float field is read and written through the same array, so
                    // the order matches between snapshot and restore. If reflection fails, the
                    // array is empty and the limb swing is not held.
                    if (!Modifier.isStatic(f.getModifiers()) && f.getType() == float.class) {
                        f.setAccessible(true);
                        out.add(f);
                    }
                }
            } catch (RuntimeException bad) {
                HitStops.LOGGER.warn("Inkwright: hit-stop cannot hold a body's limb swing ({}); the rest still holds",
                        bad.toString());
                out.clear();
            }
            return out.toArray(new Field[0]);
        }
    }

    /** Applies the camera dip: eases in at the start, holds, and eases out over {@link #LET_GO}. */
    @SubscribeEvent
    public static void view(ViewportEvent.ComputeCameraAngles event) {
        if (dip <= 0f || ImpactFrames.stills()) return;
        long now = System.nanoTime();
        if (now < start) return;
        float share;
        if (now < end) {
            // Full depth is reached about 16.7 ms after start.
            share = Math.min(1.0f, (now - start) / 1.6666667e7f);
        } else {
            if (now >= end + LET_GO) {
                dip = 0f;
                return;
            }
            // t runs from 0 to 1 over LET_GO.
            float t = (now - end) / 1.6e8f;
            share = (1.0f - t) * (1.0f - t);
        }
        event.setPitch(event.getPitch() + dip * share);
        // The roll is 0.45 of the dip, signed by side. For example, a dip of 1.0 with a side of -1
        // rolls -0.45 degrees.
        event.setRoll(event.getRoll() + dip * 0.45f * side * share);
    }

    public static float dipNow() {
        return dip;
    }

    /**
     * end is reset so the next stop is not refused. start and capped are left alone.
     */
    public static void forget() {
        release();
        BODIES.clear();
        end = Long.MIN_VALUE / 2;
        dip = 0f;
    }
}
