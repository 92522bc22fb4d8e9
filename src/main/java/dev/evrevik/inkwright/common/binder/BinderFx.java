package dev.evrevik.inkwright.common.binder;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Presentation for the binder. The laying / closing / lifting / blotting / burnt-out effects are fired
 * via {@link Sfx}; the sounds go as plain positional events. This class owns the <em>frame</em>: it maps
 * a sigil's stroke space onto a surface — the page, or the held binder — and emits one VFX call per
 * stroke segment.
 */
public final class BinderFx {
    /** Half-extent of the stroke space on the surface. */
    static final double RACE_HALF = 0.24;
    /** How far off the surface the strokes sit. */
    static final double RACE_LIFT = 0.04;
    /** Effect scale for a single leaf. */
    static final float LEAF_WIDTH = 0.34F;
    /** Segments per stroke when the strokes are replayed on close. */
    static final int PIECES = 4;
    /** Number of distinct close effects, picked by progress along the strokes. */
    static final int BUCKETS = 6;

    /** Where the held binder sits relative to the player: up, ahead and to the side. */
    static final double HELD_HEIGHT = 0.78;
    static final double HELD_AHEAD = 0.72;
    /** Sideways offset toward the off hand. */
    static final double HELD_SIDE = 0.1;

    private BinderFx() {}

    /** A leaf laid on {@code page}. */
    public static void laid(ServerLevel level, ServerPlayer wright, Vec3 page, Leaf leaf) {
        sound(level, page, SoundEvents.f_11713_, 0.6F, 1.1F);
        sound(level, page, SoundEvents.f_12493_, 0.35F, 1.6F);
    }

    /**
     * Replays the strokes over the binder as it closes: the sigil's final stroke first, then the leaf's
     * strokes. Each stroke is split into {@link #PIECES} segments, and each segment's effect is chosen by
     * how far along the whole drawing it lies. Ends with a flash over the surface.
     */
    public static void close(ServerLevel level, Vec3 page, Vec3 facing, Leaf leaf, Spell spell) {
        // The frame is the held binder when the nearest player holds it open at this page, and the
        // page itself otherwise.
        Frame f = held(level, page, facing);
        List<Stroke> order = raceOrder(leaf, spell);
        // The Sfx scope covers only the VFX calls and closes even if one of them throws. The two
        // sounds below play outside it.
        try (Sfx.As as = Sfx.as(spell)) {
            float total = 0F;
            // Each stroke counts for at least 0.0001, so total is never zero and the division
            // below cannot give NaN, even when every stroke is a single point.
            for (Stroke s : order) total += Math.max(0.0001F, s.length());
            float walked = 0F;
            for (Stroke s : order) {
                int n = s.size();
                for (int p = 0; p < PIECES; p++) {
                    // Integer division keeps both ends on sample points, and the last piece always
                    // ends at n - 1. For n = 10 the pieces run 0-2, 2-4, 4-6 and 6-9.
                    int i0 = p * (n - 1) / PIECES, i1 = (p + 1) * (n - 1) / PIECES;
                    // Short strokes give empty pieces. For n = 3 only 0-1 and 1-2 are drawn, and a
                    // stroke of one point draws nothing and adds nothing to walked.
                    if (i1 <= i0) continue;
                    float along = 0F; // length of this piece
                    for (int i = i0 + 1; i <= i1; i++) along += (float) Math.hypot(s.x(i) - s.x(i - 1), s.y(i) - s.y(i - 1));
                    // The bucket comes from the length walked before this piece, so the first
                    // piece is always bucket 0. The clamp keeps k at BUCKETS - 1 should walked
                    // reach total; for example, walked / total = 0.5 gives k = 3.
                    int k = Math.min(BUCKETS - 1, (int) (walked / total * BUCKETS)); // later pieces use later buckets
                    walked += along;
                    Vec3 a = f.at(s.x(i0), s.y(i0), RACE_HALF, RACE_LIFT);
                    Vec3 b = f.at(s.x(i1), s.y(i1), RACE_HALF, RACE_LIFT);
                    if (a.m_82557_(b) > 1.0e-6) Sfx.vfxSegmentY(level, "leaf_close_" + k, a, b);
                }
            }
            // The flash sits at the frame's centre, lifted by the same RACE_LIFT as the strokes.
            Sfx.vfx(level, "leaf_flash", f.origin.m_82549_(f.normal.m_82490_(RACE_LIFT)), f.normal, 0.528F);
        }
        sound(level, page, SoundEvents.f_12493_, 0.5F, 1.3F);
        sound(level, page, SoundEvents.f_144243_, 0.9F, 0.6F);
    }

    /** Draws each sigil stroke's midpoint from the binder out to {@code at}, laid out at {@code scale}. */
    public static void lift(ServerLevel level, Vec3 page, Vec3 at, Spell spell, float scale) {
        Vec3 toward = at.m_82546_(page);
        // The horizontal direction from the binder to the target. It falls back to +z when the
        // target is straight above or below.
        Vec3 ahead = new Vec3(toward.f_82479_, 0, toward.f_82481_);
        ahead = ahead.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : ahead.m_82541_();
        // This is ahead turned a quarter in the horizontal plane: ahead (0,0,1) gives right
        // (-1,0,0), the same convention as in held().
        Vec3 right = new Vec3(-ahead.f_82481_, 0, ahead.f_82479_);
        // The frame faces the target in full 3D. It faces up when the target coincides with the
        // page.
        Frame f = held(level, page, toward.m_82556_() < 1.0e-6 ? new Vec3(0, 1, 0) : toward.m_82541_());
        // The spread never drops below 0.6, so a small scale still separates the strokes.
        double radius = Math.max(0.6, scale);
        try (Sfx.As as = Sfx.as(spell)) {
            for (Stroke s : spell.sigil()) {
                float mx = s.x(s.size() / 2), my = s.y(s.size() / 2);
                Vec3 from = f.at(mx, my, RACE_HALF, RACE_LIFT);
                // Sigil +x maps along right and sigil +y back along -ahead, toward the binder.
                // Each end sits 0.05 above the target.
                Vec3 to = at.m_82549_(right.m_82490_(mx * radius)).m_82549_(ahead.m_82490_(-my * radius)).m_82520_(0, 0.05, 0);
                if (from.m_82557_(to) > 1.0e-4) Sfx.vfxSegmentY(level, "leaf_lift", from, to);
            }
        }
    }

    /** A leaf spent. */
    public static void spent(ServerLevel level, Vec3 page, Vec3 facing, Spell spell) {
        Sfx.vfx(level, "leaf_spent", page, facing, LEAF_WIDTH);
        sound(level, page, SoundEvents.f_11937_, 0.3F, 1.5F);
        sound(level, page, SoundEvents.f_11714_, 0.6F, 1.0F);
    }

    /** A leaf blotted out. */
    public static void blot(ServerLevel level, Vec3 page, Vec3 facing, Spell spell) {
        Sfx.vfx(level, "leaf_blot", page, facing, LEAF_WIDTH);
        sound(level, page, SoundEvents.f_11968_, 0.8F, 0.8F);
    }

    /** A leaf burnt empty. */
    public static void burnt(ServerLevel level, Vec3 at, Vec3 facing) {
        Sfx.vfx(level, "leaf_burnt", at, facing, LEAF_WIDTH);
        sound(level, at, SoundEvents.f_11937_, 0.4F, 1.2F);
    }

    // --- ordering -----------------------------------------------------------------------------------

    /** The sigil's last stroke first (when there is one), then the leaf's own strokes in index order. */
    static List<Stroke> raceOrder(Leaf leaf, @Nullable Spell spell) {
        List<Stroke> order = new ArrayList<>();
        // Only the sigil's last stroke is used. A null spell or an empty sigil leaves just the
        // leaf's strokes.
        if (spell != null && !spell.sigil().isEmpty()) order.add(spell.sigil().get(spell.sigil().size() - 1));
        order.addAll(leaf.strokes());
        return order;
    }

    // --- the surface ----------------------------------------------------------------------------------

    /**
     * The surface the strokes are drawn on. If the nearest player within reach has their binder page at
     * {@code page}, the frame sits where that player holds the binder; otherwise it is the page itself,
     * facing {@code facing}.
     */
    static Frame held(ServerLevel level, Vec3 page, Vec3 facing) {
        Player p = level.m_45924_(page.f_82479_, page.f_82480_, page.f_82481_, 1.5, false);
        // Written as a negated comparison, so a NaN distance also counts as a match.
        if (p != null && !(Binders.pageAt(p).m_82557_(page) > 1.0e-4)) {
            // Degrees to radians (pi / 180).
            float yaw = p.m_146908_() * 0.017453292F;
            // At yaw 0, forward is (0,0,1) and right is (-1,0,0).
            Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            double side = p.m_5737_() == HumanoidArm.RIGHT ? -HELD_SIDE : HELD_SIDE;
            Vec3 at = p.m_20182_().m_82520_(0, p.m_20206_() * HELD_HEIGHT, 0)
                    .m_82549_(forward.m_82490_(HELD_AHEAD)).m_82549_(right.m_82490_(side));
            return Frame.of(at, forward);
        }
        return Frame.of(page, facing);
    }

    /**
     * An orthonormal page-plane basis: {@code origin} is the surface, {@code normal} its outward face,
     * {@code right}/{@code down} the stroke axes (the sigil's +y is <em>down</em> the page). Derived from
     * the surface normal with a fixed world reference, never a look direction.
     */
    record Frame(Vec3 origin, Vec3 normal, Vec3 right, Vec3 down) {
        static Frame of(Vec3 page, Vec3 facing) {
            Vec3 n = facing.m_82556_() < 1.0e-6 ? new Vec3(0, 1, 0) : facing.m_82541_();
            // Within about 18 degrees of vertical the world-up reference would be nearly parallel
            // to the normal, so -z is used instead.
            Vec3 up = Math.abs(n.f_82480_) > 0.95 ? new Vec3(0, 0, -1) : new Vec3(0, 1, 0);
            // For a normal of (0,0,1) this gives right (1,0,0) and down (0,-1,0), so sigil +y goes
            // down the world.
            Vec3 right = up.m_82537_(n).m_82541_();
            Vec3 down = right.m_82537_(n).m_82541_();
            return new Frame(page, n, right, down);
        }

        /** Map a sigil point sitting {@code lift} off the surface. */
        Vec3 at(float x, float y, double half, double lift) {
            // The point is scaled by half, so a sigil coordinate of 1 lands 0.24 from the origin.
            // It is then lifted off along the normal.
            return origin.m_82549_(right.m_82490_(x * half)).m_82549_(down.m_82490_(y * half)).m_82549_(normal.m_82490_(lift));
        }
    }

    /** A positional sound with no source player. */
    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // With no source player the sound is sent to every nearby player, the wright included.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
