package dev.evrevik.inkwright.common.spell.ultimate;

import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresA;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Great Removal. A cast with no anchor (or while sneaking) lays an anchor at the cast
 * point; a later cast away from it carries the living bodies within six blocks of the
 * cast point to the anchor, departing one after another and landing after a short flight.
 *
 * <p>Nothing rides between ticks: a journey records only plain values (dimension key,
 * UUID, Vec3, ticks) and re-resolves its body every tick.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class GreatRemoval {

    /** Ink blue. */
    public static final int INK = 0xFF3A7BD5;
    /** Radius of the circle whose bodies are taken. */
    public static final double REACH = 6.0;
    /** Vertical reach of the search box, above and below the cast point. */
    static final double RISE = 4.0;
    /** The most bodies one cast may carry. */
    public static final int MOST = 24;
    /** Ticks between successive departures, so a flock lifts in a ripple, not a wall. */
    static final int STAGGER = 3;
    /** Ticks a body is away between departing and landing. */
    static final int FLIGHT = 24;
    /** One anchor lasts a day. */
    public static final int KEEPS = 24_000;

    /**
     * Keyed by caster UUID, one anchor each. Expired anchors are not removed here; anchorOf
     * ignores them until they are overwritten or cleared.
     */
    private GreatRemoval() {}

    record Anchor(ResourceKey<Level> dimension, Vec3 at, long until) {}

    record Leg(ResourceKey<Level> dimension, UUID body, Vec3 to,
               long leaves, long lands, float yaw) {}

    private static final Map<UUID, Anchor> ANCHORS = new HashMap<>();
    /**
     * Pending legs for every caster and dimension. Only the tick handler and forgetAll remove
     * them.
     */
    private static final List<Leg> LEGS = new ArrayList<>();
    /** Bodies that have already departed on their leg. */
    private static final Set<UUID> AWAY = new LinkedHashSet<>();
    /**
     * One server-wide value, overwritten by whichever cast ran last on any caster.
     */
    private static int lastCarried;

    /** Server stopped: no anchor survives a world, no body stays half-carried. */
    public static void forgetAll() {
        ANCHORS.clear();
        LEGS.clear();
        AWAY.clear();
        lastCarried = 0;
    }

    /** The laid anchor, or null if the conjurer has none in this dimension or it has expired. */
    public static Vec3 anchorOf(ServerLevel level, Player wright) {
        Anchor anchor = ANCHORS.get(wright.m_20148_());
        // An anchor in another dimension counts as none, so casting there lays a new one that
        // replaces it.
        return anchor != null && anchor.dimension().equals(level.m_46472_()) && level.m_46467_() < anchor.until()
                ? anchor.at() : null;
    }

    /** Bodies the last cast carried, cleared by {@link #forgetAll}. */
    public static int lastCarried() {
        return lastCarried;
    }

    /** Legs still in flight. */
    public static int travelling() {
        return LEGS.size();
    }

    /** With an anchor laid, carry what's near the cast point to it; otherwise, or when sneaking, lay an anchor. */
    public static void release(ServerLevel level, Player caster, Vec3 at) {
        Vec3 anchor = anchorOf(level, caster);
        // Sneaking lays a new anchor even when a live one exists.
        if (anchor == null || caster.m_6144_()) {
            lay(level, caster, at);
            return;
        }
        if (anchor.m_82554_(at) <= REACH) {
            // Too close to the anchor: refund the cast.
            Ultimates.spare(caster);
            Passage.say(caster, "message.inkwright.great_removal.near");
            return;
        }
        // The anchor's chunk isn't loaded: refund and refuse.
        if (!level.m_46749_(BlockPos.m_274446_(anchor))) {
            Ultimates.spare(caster);
            Passage.say(caster, "message.inkwright.great_removal.unloaded");
            return;
        }
        // An empty circle still goes through: no legs, a count of zero, and no refund.
        List<Entity> bodies = gather(level, caster, at);
        // Counted separately from gather, so it does not include bodies dropped by the MOST cap.
        int refused = refusedAt(level, caster, at);
        long now = level.m_46467_();
        int order = 0;
        // Outline the taken bodies and draw the tether to the anchor.
        try (Sfx.As ink = Sfx.as(UltimateFiguresA.GREAT_REMOVAL)) {
            for (Entity body : bodies) {
                Outline.reveal(level, UltimateFiguresA.GREAT_REMOVAL, body, Outline.Style.LINE, -1, 8);
            }
            Sfx.impact(level, at, Screen.Impact.SNAP, 32.0, INK);
            // The tether outlasts the last landing.
            Sfx.arc(level, at.m_82520_(0.0, 1.0, 0.0), anchor.m_82520_(0.0, 1.0, 0.0), INK,
                    STAGGER * Math.max(1, bodies.size()) + FLIGHT + 40, Sfx.Voice.SILENT);
        }
        for (Entity body : bodies) {
            // spread(0) is zero, so the first root in order (the caster's, else the nearest) lands
            // on the anchor itself.
            Vec3 raw = anchor.m_82549_(spread(order));
            Vec3 spot = Passage.standable(level, raw);
            // Face along the direction of travel, from the cast point to the anchor.
            float yaw = (float) Math.toDegrees(Math.atan2(-(anchor.f_82479_ - at.f_82479_), anchor.f_82481_ - at.f_82481_));
            // Example, order 2: leaves at now+6 and lands at now+30. Every leg is FLIGHT ticks
            // long.
            LEGS.add(new Leg(level.m_46472_(), body.m_20148_(), spot,
                    now + (long) order * STAGGER, now + (long) order * STAGGER + FLIGHT, yaw));
            order++;
        }
        lastCarried = bodies.size();
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11897_,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        Passage.tell(caster, "message.inkwright.great_removal.carried", bodies.size());
        if (refused > 0) {
            Passage.say(caster, "message.inkwright.great_removal.refused", refused);
        }
    }

    /** Lay an anchor at the cast point. */
    static void lay(ServerLevel level, Player caster, Vec3 at) {
        // Replaces any earlier anchor of this caster, in any dimension, and restarts its KEEPS
        // ticks.
        ANCHORS.put(caster.m_20148_(), new Anchor(level.m_46472_(), at, level.m_46467_() + KEEPS));
        // Laying the anchor refunds the cast.
        Ultimates.spare(caster);
        try (Sfx.As ink = Sfx.as(UltimateFiguresA.GREAT_REMOVAL)) {
            Sfx.vfx(level, "fig_great_removal_anchor", at, new Vec3(0.0, 0.0, 1.0), 1.0F);
        }
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12326_,
                SoundSource.PLAYERS, 0.9F, 1.2F);
        Passage.tell(caster, "message.inkwright.great_removal.anchored",
                (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82480_), (int) Math.floor(at.f_82481_));
    }

    /** Set the anchor at {@code at} without the cast's effects or refund. */
    public static void anchorAt(ServerLevel level, Player wright, Vec3 at) {
        ANCHORS.put(wright.m_20148_(), new Anchor(level.m_46472_(), at, level.m_46467_() + KEEPS));
    }

    /** Bodies to carry, nearest first, deduped by the root vehicle they share. */
    private static List<Entity> gather(ServerLevel level, Player caster, Vec3 at) {
        List<Entity> roots = new ArrayList<>();
        Set<Entity> held = new LinkedHashSet<>();
        for (LivingEntity body : inCircle(level, caster, at)) {
            // Riders collapse onto their root, so a mount and its riders are queued as one leg.
            Entity root = body.m_20201_();
            if (Passage.boss(body)) {
                held.add(root);
            }
            // Skips a boat or minecart root, a boss root, or a boss body. A root that carries a
            // boss is dropped after the loop.
            if (root instanceof Boat || root instanceof AbstractMinecart || Passage.boss(root)
                    || Passage.boss(body)) {
                continue;
            }
            if (!roots.contains(root)) {
                roots.add(root);
            }
        }
        roots.removeAll(held);
        // The caster's own root (itself or what it rides) goes first.
        roots.sort(Comparator.comparingDouble(e -> e == caster.m_20201_() ? -1.0 : e.m_20238_(at)));
        // Keeps the first MOST. The copy detaches the result from the longer list.
        return roots.size() > MOST ? new ArrayList<>(roots.subList(0, MOST)) : roots;
    }

    /** Bodies in the circle that won't be carried: bosses and riders of boats or minecarts. */
    private static int refusedAt(ServerLevel level, Player caster, Vec3 at) {
        int refused = 0;
        for (LivingEntity body : inCircle(level, caster, at)) {
            Entity root = body.m_20201_();
            if (root instanceof Boat || root instanceof AbstractMinecart || Passage.boss(body)) {
                refused++;
            }
        }
        return refused;
    }

    /** Living entities inside the rite's six-block circle. */
    private static List<LivingEntity> inCircle(ServerLevel level, Player caster, Vec3 at) {
        // Box is 12 by 8 by 12 around the cast point. The filter trims it to a circle in x and z
        // only, so height stays the box's ±RISE.
        AABB box = new AABB(at, at).m_82377_(REACH, RISE, REACH);
        double r2 = REACH * REACH;
        return level.m_6443_(LivingEntity.class, box, body ->
                body.m_6084_() && !body.m_5833_()
                        && (body.m_20185_() - at.f_82479_) * (body.m_20185_() - at.f_82479_)
                        + (body.m_20189_() - at.f_82481_) * (body.m_20189_() - at.f_82481_) <= r2);
    }

    /** A ring offset for the k-th body, so a flock lands as a drifting cloud, not a stack. */
    private static Vec3 spread(int k) {
        if (k == 0) return Vec3.f_82478_;
        // Ring 1 holds k 1-6 (6 slots, r 1.4), ring 2 holds k 7-18 (12 slots, r 2.8), ring 3 holds
        // k 19 and up (r 4.2). With MOST at 24, k stops at 23.
        int ring = k <= 6 ? 1 : k <= 18 ? 2 : 3;
        int first = ring == 1 ? 1 : ring == 2 ? 7 : 19;
        int count = ring == 1 ? 6 : 12;
        // The ring*0.4 radian offset keeps the rings from lining up. Example: k = 7 gives angle
        // 0.8 and r 2.8.
        double angle = (k - first) * (2 * Math.PI / count) + ring * 0.4;
        double r = ring * 1.4;
        return new Vec3(Math.cos(angle) * r, 0, Math.sin(angle) * r);
    }

    // ---- the carries: depart, then land at the anchor ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at END.
        if (event.phase != TickEvent.Phase.END || LEGS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        Iterator<Leg> legs = LEGS.iterator();
        List<Leg> done = new ArrayList<>();
        while (legs.hasNext()) {
            Leg leg = legs.next();
            ServerLevel level = server.m_129880_(leg.dimension());
            if (level == null) {
                legs.remove();
                continue;
            }
            // Legs are compared against their own level's clock, the one their ticks were stamped
            // from.
            long now = level.m_46467_();
            Entity body = level.m_8791_(leg.body());
            // A body that is no longer found, or fails the same m_6084_ check used when gathering,
            // drops its leg without landing.
            if (body == null || !body.m_6084_()) {
                AWAY.remove(leg.body());
                legs.remove();
                continue;
            }
            // AWAY.add is true only the first time, so depart fires once per body even across
            // ticks or duplicate legs.
            if (now >= leg.leaves() && AWAY.add(leg.body())) {
                depart(level, body, leg);
            }
            if (now >= leg.lands()) {
                done.add(leg);
                legs.remove();
            }
        }
        // Landings wait until the loop ends, and each body is looked up again.
        for (Leg leg : done) {
            ServerLevel level = server.m_129880_(leg.dimension());
            Entity body = level == null ? null : level.m_8791_(leg.body());
            // Cleared whether or not the landing happens.
            AWAY.remove(leg.body());
            if (body != null && body.m_6084_()) {
                land(level, body, leg);
            }
        }
    }

    private static void depart(ServerLevel level, Entity body, Leg leg) {
        Vec3 feet = body.m_20182_();
        // Example: height 3.6 gives 2.0. Anything below 0.9 is held at 0.5.
        float scale = (float) Math.max(0.5, body.m_20206_() / 1.8);
        Vec3 toward = leg.to().m_82546_(feet);
        Vec3 flat = new Vec3(toward.f_82479_, 0, toward.f_82481_);
        // The ghost holds the body's pose where it stood while the body itself is away.
        try (Sfx.As ink = Sfx.as(UltimateFiguresA.GREAT_REMOVAL)) {
            if (body instanceof LivingEntity living) {
                Sfx.ghost(level, feet, living.f_20883_, body.m_19879_(), INK, FLIGHT);
            }
            Sfx.vfx(level, "fig_great_removal_depart", feet,
                    flat.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.m_82541_(), scale);
        }
        if (body instanceof LivingEntity living) {
            // Invisible while away.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19609_, FLIGHT + 4, 0, false, false));
        }
    }

    private static void land(ServerLevel level, Entity body, Leg leg) {
        Entity there = Passage.carry(body, level, leg.to(), leg.yaw());
        // A failed carry skips the arrival effects and leaves the invisibility to expire.
        if (there == null) {
            return;
        }
        if (there instanceof LivingEntity living) {
            // Removed from the entity as it exists after the carry, which can be a new object
            // across dimensions.
            living.m_21195_(MobEffects.f_19609_);
        }
        float scale = (float) Math.max(0.5, there.m_20206_() / 1.8);
        try (Sfx.As ink = Sfx.as(UltimateFiguresA.GREAT_REMOVAL)) {
            Sfx.vfx(level, "fig_great_removal_arrive", leg.to(), new Vec3(0, 0, 1), scale);
        }
        level.m_5594_(null, BlockPos.m_274446_(leg.to()), SoundEvents.f_11757_,
                SoundSource.PLAYERS, 0.6F, 0.8F);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        forgetAll();
    }
}
