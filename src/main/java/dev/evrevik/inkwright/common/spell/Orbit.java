package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.particle.MoteOptions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A ring of motes that turns about a fixed point or a carried entity, stepped every server tick,
 * optionally with a lit effect body under it.
 */
public final class Orbit {

    /**
     * Each look fixes the curve shape its ring is built from.
     */
    public enum Look {
        HALO(RingShape.CIRCLE), PETALS(RingShape.LOBED), WEAVE(RingShape.WOVEN), SWELL(RingShape.LEANING), TEETH(RingShape.PINCHED);

        private final RingShape shape;
        Look(RingShape shape) { this.shape = shape; }
        RingShape shape() { return shape; }
    }

    // Segments of the curve the ring is built from.
    private static final int SEGMENTS = 6;
    private static final double DISPLACEMENT = 1.0;

    // Target metres between motes; the count is clamped to MIN_MOTES..MAX_MOTES.
    private static final double MOTE_SPACING = 0.35;
    private static final int MIN_MOTES = 8;
    private static final int MAX_MOTES = 28;

    // How far the ring turns each tick, in metres along it; also the motes' drift speed.
    private static final double SPEED = 0.22;
    // How far apart the two samples are for the tangent.
    private static final double TANGENT_STEP = 0.05;

    // Motes are laid every BEAT ticks.
    private static final int BEAT = 2;
    private static final int MOTE_LIFE = 3;
    private static final float MOTE_SCALE = 0.85f;

    /** The most orbits alive at once; further ones are dropped. */
    private static final int MAX_LIVE = 8;
    /** The longest any orbit runs, in ticks. */
    private static final int MAX_TICKS = 20 * 20;

    /**
     * A plain list with no locking. It holds at most MAX_LIVE orbits and is emptied when the
     * server stops.
     */
    private final static List<Orbit> LIVE = new ArrayList<>();

    private final ServerLevel level;
    private final Entity carrier;
    /**
     * Exactly one of carrier and pinned is set: around passes a point and no carrier, and
     * following passes a carrier and no point.
     */
    private final Vec3 pinned;
    private final CurveRing ring;
    private final Vec3 normal;

    // A fixed basis for the ring's own plane.
    private final Vec3 across;
    private final Vec3 through;

    private final MoteOptions mote;
    private final int motes;
    private final double spacing;

    /**
     * Distance along the ring in metres. It grows by SPEED each tick, is never reduced, and is
     * handed to pointAtDistance as it stands.
     */
    private double phase;
    private int remaining;
    /**
     * Starts at 0, so the first tick already lays motes.
     */
    private int untilBeat;

    // Kept to light the body in startEffek.
    private final Look look;
    private final double radius;
    private final int colorARGB;

    // The lit effect this orbit holds; handle 0 when there is none.
    private String effekId;
    /**
     * 0 is kept for "no body", so a lit handle is never 0.
     */
    private int effekHandle;

    private Orbit(ServerLevel level, Entity carrier, Vec3 pinned, Vec3 normal, Look look,
            double radius, int colorARGB, int ticks) {
        this.level = level;
        this.carrier = carrier;
        this.pinned = pinned;
        this.normal = unit(normal);
        this.across = CurveRing.across(normal);
        this.through = CurveRing.through(normal);

        // The ring is built about the origin and moved onto centre() each time motes are laid. A
        // negative radius is clamped to 0.
        this.ring = CurveRing.of(Vec3.f_82478_, normal, Math.max(0, radius), SEGMENTS, look.shape(), DISPLACEMENT);
        double length = ring.length();
        // For example, a ring 6.3 m long wants round(6.3 / 0.35) = 18 motes, and spacing becomes
        // 6.3 / 18 = 0.35.
        int wanted = (int) Math.round(length / MOTE_SPACING);
        this.motes = Math.max(MIN_MOTES, Math.min(MAX_MOTES, wanted));
        this.spacing = length / motes;

        this.mote = new MoteOptions(colorARGB, MOTE_SCALE, BEAT, MOTE_LIFE, 0);
        // Ticks are clamped to 1..400, so even 0 or a negative count runs one tick.
        this.remaining = Math.max(1, Math.min(MAX_TICKS, ticks));
        this.untilBeat = 0;
        this.look = look;
        this.radius = radius;
        this.colorARGB = colorARGB;
    }

    /** The effect family for a look, without its element. */
    private static String familyOf(Look look) {
        return switch (look) {
            case HALO -> "orbhalo";
            case PETALS -> "orbpetals";
            case WEAVE -> "orbweave";
            case SWELL -> "orbswell";
            case TEETH -> "orbteeth";
        };
    }

    /** The painted size of each look's effect, for fitting it to the ring radius. */
    private static double sizeOf(Look look) {
        return switch (look) {
            case HALO, SWELL -> 1.2;
            case PETALS -> 1.0;
            case WEAVE -> 0.8;
            case TEETH -> 2.6;
        };
    }

    /** How far below a pinned ring's centre the body is placed, per unit of scale. */
    private static double liftOf(Look look) {
        return switch (look) {
            case HALO, PETALS, SWELL -> 1.0;
            case WEAVE -> 0.9;
            case TEETH -> 0.0;
        };
    }

    /** How much larger than the ring the body is drawn when it follows a carrier. */
    static final double BODY_GROW = 1.35;

    /** Whether motes are laid at all; off until switched on. */
    private static volatile boolean measuring;

    /** Squared distance under which two pinned orbits count as the same place and normal. */
    private static final double SAME_PLACE = 0.0001;

    public static void measure(boolean on) { measuring = on; }

    /**
     * Starts a body for this orbit unless one is up. The id is the look's family crossed with the
     * element nearest its colour, and the scale is the ring against the body's painted size. A
     * carried orbit loops on its carrier; a pinned one loops at its point.
     */
    private void startEffek() {
        if (effekHandle != 0) return;
        String id = familyOf(look) + "_" + Effek.nearestElement(colorARGB);
        // A carried body is drawn larger than its ring, except for TEETH.
        double bodyRadius = carrier != null && look != Look.TEETH ? radius * BODY_GROW : radius;
        // Worked example: a carried HALO of radius 2 gives 2 * 1.35 / 1.2 = 2.25. The size never
        // drops below 0.2.
        float size = (float) Math.max(0.2, bodyRadius / sizeOf(look));
        int owner;
        boolean lit;
        if (carrier != null) {
            owner = Sfx.handleFor(carrier, "orbit");
            lit = Effek.loop(level, carrier, id, size, owner);
        } else {
            // A pinned body's handle is derived from where it sits.
            owner = 0x0B17_0000 ^ Long.hashCode(Double.doubleToLongBits(pinned.f_82479_) * 31
                    ^ Double.doubleToLongBits(pinned.f_82480_) * 17 ^ Double.doubleToLongBits(pinned.f_82481_));
            // 0 would read as "no body", so it is moved to 1.
            if (owner == 0) owner = 1;
            // The body is lowered by liftOf times size, so a HALO of size 1.5 sits 1.5 below.
            // TEETH is not lowered.
            Vec3 at = pinned.m_82492_(0, liftOf(look) * size, 0);
            lit = Effek.loopAt(level, at, id, size, owner);
        }
        // If lighting fails, the handle stays 0 and stopEffek does nothing for this orbit.
        if (lit) {
            effekId = id;
            effekHandle = owner;
        }
    }

    /** Ends the body, if one is lit. */
    private void stopEffek() {
        if (effekHandle == 0) return;
        // A carried orbit has no pinned point, so its carrier's position is used.
        Vec3 near = pinned != null ? pinned : carrier.m_20182_();
        Sfx.vfxStop(level, near, effekId, effekHandle);
        effekHandle = 0;
    }

    /** Adopts a replaced orbit's body instead of ending it. */
    private void inherit(Orbit old) {
        effekId = old.effekId;
        effekHandle = old.effekHandle;
        // The old orbit leaves LIVE without stopEffek. Zeroing its handle keeps any later stop on
        // it from ending the body it handed over.
        old.effekHandle = 0;
    }

    /**
     * Starts an orbit about a fixed point. One already going about the same point and normal is
     * replaced, and its phase and body carry over.
     */
    static void around(ServerLevel level, Vec3 at, Vec3 normal, Look look,
            double radius, int colorARGB, int ticks) {
        Orbit fresh = new Orbit(level, null, at, normal, look, radius, colorARGB, ticks);
        // A match is replaced in its own slot, so the count is unchanged. No new body is started,
        // because the old one carries over.
        for (int i = 0; i < LIVE.size(); i++) {
            Orbit old = LIVE.get(i);
            if (old.carrier != null) continue;
            if (old.level != level || old.pinned == null) continue;
            // Both the point and the normal must lie within 0.01 of the old ones (0.0001 squared).
            if (old.pinned.m_82557_(at) < SAME_PLACE) {
                if (old.normal.m_82557_(fresh.normal) < SAME_PLACE) {
                    fresh.phase = old.phase;
                    fresh.untilBeat = old.untilBeat;
                    fresh.inherit(old);
                    LIVE.set(i, fresh);
                    return;
                }
            }
        }
        add(fresh);
    }

    /** Starts an orbit about a body, replacing any that is already going about that body. */
    static void following(ServerLevel level, Entity carrier, Vec3 normal, Look look,
            double radius, int colorARGB, int ticks) {
        if (carrier == null || carrier.m_213877_()) return;
        Orbit fresh = new Orbit(level, carrier, null, normal, look, radius, colorARGB, ticks);
        // Walked backwards so removals skip nothing. Every orbit on this carrier goes; when
        // several match, the one earliest in the list passes its state last.
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            if (LIVE.get(i).carrier == carrier) {
                fresh.phase = LIVE.get(i).phase;
                fresh.untilBeat = LIVE.get(i).untilBeat;
                fresh.inherit(LIVE.get(i));
                LIVE.remove(i);
            }
        }
        add(fresh);
    }

    private static void add(Orbit orbit) {
        // When full, the new orbit is dropped and no body is lit for it.
        if (LIVE.size() >= MAX_LIVE) return;
        LIVE.add(orbit);
        orbit.startEffek();
    }

    /** Advances one tick; false once the orbit should end. */
    private boolean tick() {
        if (carrier != null) {
            // A carried orbit ends once its carrier is removed, dies or leaves this level.
            // Returning false lets the tick handler end its body.
            if (carrier.m_213877_() || !carrier.m_6084_() || carrier.m_9236_() != level) return false;
        }
        phase += SPEED;
        untilBeat--;
        if (untilBeat <= 0) {
            untilBeat = BEAT;
            lay();
        }
        // With remaining at 1 this returns false, so ticks=1 runs exactly one tick.
        return --remaining > 0;
    }

    private void lay() {
        // With measuring off, the orbit still turns, counts down and keeps its body; only the
        // motes are skipped.
        if (!measuring) return;
        // Recomputed each time, so a carried ring follows its carrier.
        Vec3 centre = centre();
        if (centre == null) return;

        // Turn the ring to the carrier's facing when that facing has a part in the ring's plane.
        double c = 1;
        double s = 0;
        if (carrier != null) {
            Vec3 facing = facing(carrier);
            double inPlaneA = facing.m_82526_(across);
            double inPlaneB = facing.m_82526_(through);
            double length = Math.sqrt(inPlaneA * inPlaneA + inPlaneB * inPlaneB);
            // The facing is horizontal, so it has no part in the plane when it lies along the
            // normal. The ring is then left unturned.
            if (length > 1e-6) {
                c = inPlaneA / length;
                s = inPlaneB / length;
            }
        }

        for (int i = 0; i < motes; i++) {
            // Once the budget reports 0, the rest of this beat's motes are skipped.
            if (SpellVfx.allow(level, 1) == 0) return;
            Vec3 point = ring.pointAtDistance(phase + spacing * i);
            Vec3 at = centre.m_82549_(turn(point, c, s));
            Vec3 along = turn(tangentAt(ring, phase + spacing * i), c, s);
            // Motes carry the carrier's own velocity on top of their drift.
            Vec3 drift = along.m_82490_(SPEED);
            Vec3 carried = carrier == null ? Vec3.f_82478_ : carrier.m_20184_();
            Vec3 velocity = drift.m_82549_(carried);
            // A count of 0 makes the three offsets the mote's velocity, scaled by the last
            // argument.
            level.m_8767_(mote, at.f_82479_, at.f_82480_, at.f_82481_, 0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1);
        }
    }

    /** The unit tangent at distance {@code s}, by a step to either side; zero when degenerate. */
    public static Vec3 tangentAt(CurveRing ring, double s) {
        Vec3 ahead = ring.pointAtDistance(s + TANGENT_STEP);
        Vec3 behind = ring.pointAtDistance(s - TANGENT_STEP);
        Vec3 along = ahead.m_82546_(behind);
        double reach = along.m_82553_();
        // A ring of zero radius samples the same point twice and lands here.
        if (reach < 1e-6) return Vec3.f_82478_;
        return along.m_82490_(1 / reach);
    }

    /** The ring's centre now: the pinned point, or the carrier's midpoint. */
    private Vec3 centre() {
        if (carrier == null) return pinned;
        return carrier.m_20182_().m_82520_(0, carrier.m_20206_() * 0.5, 0);
    }

    /**
     * Rotates a point within the ring's plane by the angle whose cosine and sine are given; the
     * part along the normal is kept.
     */
    private Vec3 turn(Vec3 point, double c, double s) {
        // No turn is needed, so the point is returned unchanged.
        if (s == 0 && c == 1) return point;
        double inPlaneA = point.m_82526_(across);
        double inPlaneB = point.m_82526_(through);
        double up = point.m_82526_(normal);
        Vec3 horizontal = across.m_82490_(inPlaneA * c - inPlaneB * s)
                .m_82549_(through.m_82490_(inPlaneA * s + inPlaneB * c));
        return horizontal.m_82549_(normal.m_82490_(up));
    }

    private static Vec3 facing(Entity e) {
        double yaw = Math.toRadians(e.m_146908_());
        // Yaw 0 faces +Z, and yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    private static Vec3 unit(Vec3 v) {
        double length = v.m_82553_();
        // A zero normal falls back to straight up.
        if (length < 1e-6) return Sfx.UP;
        return v.m_82490_(1 / length);
    }

    /** Steps live orbits at the end of each server tick and drops them all when the server stops. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Spin {

        private Spin() {}

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Only the END phase is handled, so each orbit steps once per server tick.
            if (event.phase != TickEvent.Phase.END) return;
            if (LIVE.isEmpty()) return;
            // Walked backwards so removing while stepping skips nothing.
            for (int i = LIVE.size() - 1; i >= 0; i--) {
                if (!LIVE.get(i).tick()) LIVE.remove(i).stopEffek();
            }
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // Orbits are dropped without stopEffek, so their bodies are not ended here.
            LIVE.clear();
        }
    }
}
