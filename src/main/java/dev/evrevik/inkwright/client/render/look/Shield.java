package dev.evrevik.inkwright.client.render.look;

import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side memory of struck points on worn figures, kept so a shield can ripple where it
 * was hit.
 */
public final class Shield {
    /** The most hits returned for a figure at once. */
    public static final int HITS = 4;

    /** Ticks a struck point is remembered. */
    private static final int HIT_MEMORY = 60;

    /** Hard cap on the number of stored hits. */
    private static final int HIT_LIMIT = 256;

    private Shield() {}

    /**
     * A struck point: where it stands, its age in ticks, and the effect that struck it, or
     * null for an unmarked point.
     */
    public record Hit(Vec3 at, float age, @Nullable Sfx.Effect fx) {
        public Hit at(Vec3 where) { return new Hit(where, age, fx); }
    }

    /** A figure's own test of whether an effect counts as a hit on it. */
    public interface Wearer {
        boolean isHit(Sfx.Effect fx);
    }

    private record Stored(String figure, int key, Vec3 at, long tick, Sfx.Effect fx) {}

    /** Chronological, oldest first. */
    private static final ArrayDeque<Stored> STORED = new ArrayDeque<>();

    /** The client's now (game tick + partial), fed each frame. */
    private static long now;
    private static float partial;

    /** Fed each frame so the ages keep up. */
    public static void tick(long gameTime, float partialTick) {
        now = gameTime;
        partial = partialTick;
        // expire hits older than the memory
        while (!STORED.isEmpty() && gameTime - STORED.peekFirst().tick() > HIT_MEMORY) {
            STORED.pollFirst();
        }
    }

    /** Stores a struck point if its figure is a wearer that counts it as a hit. */
    public static void accept(Sfx.Effect fx, long gameTime) {
        // Effects with no ticks are never stored.
        if (fx.ticks() <= 0) return;
        if (FigureLooks.of(fx.figure()) instanceof Wearer wearer && wearer.isHit(fx)) {
            // The effect's standing is kept as the key that hits() matches on.
            STORED.addLast(new Stored(fx.figure(), fx.standing(), new Vec3(fx.x(), fx.y(), fx.z()),
                    gameTime, fx));
            while (STORED.size() > HIT_LIMIT) STORED.pollFirst();
        }
    }

    /** Struck points of a figure, newest first: those with the same key, or unkeyed ones
     *  within {@code reach} of the centre. */
    public static List<Hit> hits(String figure, int key, Vec3 centre, double reach) {
        List<Hit> out = new ArrayList<>(HITS);
        double reachSqr = reach * reach;
        Iterator<Stored> it = STORED.descendingIterator(); // newest first
        while (it.hasNext() && out.size() < HITS) {
            Stored s = it.next();
            if (!s.figure().equals(figure)) continue;
            // Key 0 never matches by key. A stored hit that has a key never falls back to reach.
            boolean mine = key != 0 && s.key() == key;
            if (!mine && (s.key() != 0 || s.at().m_82557_(centre) > reachSqr)) continue;
            // Age uses the last fed now and partial: stored at 100, now 103 with partial 0.5 gives
            // 3.5.
            out.add(new Hit(s.at(), now - s.tick() + partial, s.fx()));
        }
        return out;
    }

    /** Forgets every stored hit. */
    public static void forgetAll() {
        STORED.clear();
    }

    /** Time of day in ticks, with the partial tick. */
    public static float clock() {
        // A day is 24000 ticks: now 30500 gives 6500 plus the partial.
        return now % 24000 + partial;
    }

    /** The offset an arc points at: its direction scaled by its radius. */
    static Vec3 offsetOf(Sfx.Effect arc) {
        return Shapes.along(arc.yaw(), arc.pitch()).m_82490_(arc.radius());
    }

    /** Hits for a worn figure; arc hits are moved to the centre plus the arc's offset. */
    static List<Hit> wornHits(String figure, int key, Vec3 centre) {
        // With zero reach, unkeyed hits count only when they sit at the centre itself.
        List<Hit> raw = hits(figure, key, centre, 0); // zero reach
        List<Hit> out = new ArrayList<>(raw.size());
        for (Hit h : raw) {
            out.add(h.fx() != null && h.fx().kind() == Sfx.Kind.ARC
                    ? h.at(centre.m_82549_(offsetOf(h.fx()))) : h);
        }
        return out;
    }

    /** Where the worn figure's wearer stands, or {@code anchor} when there is no wearer or world. */
    static Vec3 wornFeet(Sfx.Effect fx, Vec3 anchor) {
        // Unworn figures (standing 0), or a missing client or world, return anchor without asking
        // SnareLooks.
        return fx.standing() != 0 && Minecraft.m_91087_() != null
                && Minecraft.m_91087_().f_91073_ != null
                ? SnareLooks.feetOfWearer(fx, anchor) : anchor;
    }

    /** The player wearing the figure, if any. */
    @Nullable
    static Player wornBy(Sfx.Effect fx, Vec3 anchor) {
        return fx.standing() == 0 || Minecraft.m_91087_() == null
                || Minecraft.m_91087_().f_91073_ == null ? null
                : SnareLooks.wearer(fx, anchor);
    }

    /** Whether the figure is worn by the camera entity while in first person. */
    static boolean wornByTheEye(Sfx.Effect fx, Vec3 anchor) {
        if (fx.standing() == 0) return false;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null
                || !mc.f_91066_.m_92176_().m_90612_()) return false;

        return SnareLooks.wearer(fx, anchor) == mc.m_91288_();
    }
}
