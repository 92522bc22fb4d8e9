package dev.evrevik.inkwright.client.render.look;

import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Shell shapes drawn through the mark baker: a dome, a panel and a box.
 */
public final class Shells {

    /** Divisor that turns a ripple radius into the mark's scale. */
    private static final float RING = 0.8f;

    private Shells() {}

    /** A dome around {@code axis}: radius across, height along the axis. */
    public static boolean dome(Sfx.Effect fx, String part, String id, Vec3 centre, Vec3 axis,
                               float radius, float height) {
        // A near-zero axis falls back to Sfx.UP.
        Vec3 u = axis.m_82556_() < 1e-6 ? Sfx.UP : axis.m_82541_();
        // The test switches reference vector when u is close to the first one, so the seed is
        // never built from near-parallel vectors.
        Vec3 seed = Math.abs(u.f_82480_) < 0.9 ? u.m_82537_(Sfx.UP) : u.m_82537_(new Vec3(1, 0, 0));
        Vec3 a = seed.m_82541_();
        Vec3 b = u.m_82537_(a).m_82541_();
        return EffekMarks.shaped(fx, part, id, centre, a.m_82490_(radius), u.m_82490_(height), b.m_82490_(radius));
    }

    /** A panel: width along {@code across}, height perpendicular to it, facing along {@code normal}. */
    public static boolean panel(Sfx.Effect fx, String part, String id, Vec3 centre, Vec3 normal,
                                Vec3 across, float halfWidth, float halfHeight) {
        Vec3 f = normal.m_82556_() < 1e-6 ? Sfx.UP : normal.m_82541_();
        Vec3 a;
        // A null or near-zero across gets a default width direction.
        if (across == null || across.m_82556_() <= 1e-6) {
            a = Math.abs(f.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : f.m_82537_(Sfx.UP);
        } else {
            a = across.m_82546_(f.m_82490_(across.m_82526_(f)));
        }
        // Guards the case where nothing of across is left.
        a = a.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : a.m_82541_();
        Vec3 up = a.m_82537_(f).m_82541_();
        return EffekMarks.shaped(fx, part, id, centre, a.m_82490_(halfWidth), up.m_82490_(halfHeight), f);
    }

    /** An axis-aligned box with the given half extents. */
    public static boolean box(Sfx.Effect fx, String part, String id, Vec3 centre,
                              float hx, float hy, float hz) {
        return EffekMarks.shaped(fx, part, id, centre,
                new Vec3(hx, 0, 0), new Vec3(0, hy, 0), new Vec3(0, 0, hz));
    }

    /** Bakes a ripple mark for each hit at most two ticks old, in the colour's nearest element. */
    public static void ripples(List<Shield.Hit> hits, Vec3 centre, Vec3 out,
                               int colorARGB, float radius) {
        String id = "mring_" + Effek.nearestElement(colorARGB);
        for (Shield.Hit h : hits) {
            // Unmarked hits and those older than two ticks are skipped, so a ripple is baked only
            // while the hit is fresh.
            if (h.fx() == null || h.age() > 2f) continue;
            EffekMarks.struck(h.fx(), id, h.at(),
                    out != null ? out : h.at().m_82546_(centre), radius / RING);
        }
    }
}
