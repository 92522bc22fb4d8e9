/*
 * Places forged-weapon effects in the world and calls Effek to draw sized effects or beams.
 * Effects start at a held-weapon point beside the eye, and raycasts that stop at blocks set how
 * far they reach. swing and castBeam both start from muzzle, and castBeam also walks back toward
 * the eye until the target is in view. clip is the shared block-only raycast that cuts short every
 * segment. Any effect id that Effek reports as not played is logged as an error, not thrown.
 */
package dev.evrevik.inkwright.common.forge;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.spell.Effek;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Swing, beam and impact effects for forged weapons. */
public final class WeaponVfx {
    private WeaponVfx() {}

    public static void swing(ServerLevel level, Player player, ForgedWeaponKind kind, InteractionHand hand) {
        Vec3 direction = player.m_20154_();
        Vec3 origin = muzzle(level, player, kind, hand);
        // Longest swing for each kind before blocks cut it short; the clipped length then sets the
        // effect's size.
        double max = switch (kind) { case DAGGER -> 1.1; case SPEAR, STAFF -> 1.9; case WAND, ORB, TOME -> 0.85; default -> 1.45; };
        Vec3 end = clip(level, player, origin, origin.m_82549_(direction.m_82490_(max)));
        double reach = origin.m_82554_(end);
        // A swing that starts against a wall has almost no length, so nothing is drawn.
        if (reach < 0.06) return;
        switch (kind) {
            case DAGGER, SWORD, AXE -> {
                float cap = kind == ForgedWeaponKind.DAGGER ? 0.85f : 1.15f;
                // Size follows the clipped length, capped per kind: an open SWORD swing of 1.45
                // gives 1.45/1.18 ≈ 1.23, cut to 1.15, and a DAGGER's 1.1 gives ≈ 0.93, cut to
                // 0.85.
                play(level, "forge_" + kind.name().toLowerCase(Locale.ROOT) + "_slash", origin, direction, (float) Math.min(cap, reach / 1.18));
            }
            case SPEAR -> beam(level, "forge_spear_thrust", origin, end);
            case STAFF -> play(level, "forge_staff_swing", origin, direction, (float) Math.min(1.0, reach / 1.25));
            case WAND -> play(level, "forge_wand_swing", origin, direction, (float) Math.min(1.0, reach / 0.8));
            // ORB and TOME effects sit partway along the swing at a fixed size, not at the muzzle.
            case ORB -> play(level, "forge_orb_swing", origin.m_82549_(direction.m_82490_(reach * 0.55)), direction, 0.8f);
            case TOME -> play(level, "forge_tome_swing", origin.m_82549_(direction.m_82490_(reach * 0.5)), direction, 0.8f);
            case HAMMER -> play(level, "forge_hammer_swing", origin, direction, (float) Math.min(1.1, reach));
            case BOW -> play(level, "forge_bow_swing", origin, direction, (float) Math.min(0.9, reach));
            default -> {}
        }
    }

    /** Approximate held-weapon position beside and below the eye on the hand's side, pulled back if a block is in the way. */
    public static Vec3 muzzle(ServerLevel level, Player player, ForgedWeaponKind kind, InteractionHand hand) {
        double yaw = Math.toRadians(player.m_146908_());
        // The side vector comes from yaw alone, so it stays level when looking up or down; up is
        // then derived from it and the aim.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 aim = player.m_20154_();
        Vec3 up = right.m_82537_(aim).m_82541_();
        // The off hand uses the opposite arm, so a right-handed player's off-hand point sits on
        // the left.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.m_5737_() : player.m_5737_().m_20828_();
        double side = arm == HumanoidArm.RIGHT ? 1 : -1;
        double forward = switch (kind) { case SPEAR, STAFF -> 0.62; case BOW -> 0.43; default -> 0.45; };
        Vec3 eye = player.m_146892_();
        Vec3 desired = eye.m_82549_(right.m_82490_(0.27 * side)).m_82549_(up.m_82490_(-0.25)).m_82549_(aim.m_82490_(forward));
        Vec3 stopped = clip(level, player, eye, desired);
        // If a block stops the eye-to-point ray, the point is pulled 0.025 back toward the eye so
        // it does not sit in the surface; otherwise the desired point is used unchanged.
        return stopped.m_82557_(desired) < 1.0e-6 ? desired : stopped.m_82549_(eye.m_82546_(stopped).m_82541_().m_82490_(0.025));
    }

    /**
     * Walks from the held position towards the eye and returns the first point with a clear line to the
     * hit; falls back to the eye.
     */
    public static Vec3 clearMuzzle(ServerLevel level, Player player, ForgedWeaponKind kind, InteractionHand hand, Vec3 hit) {
        Vec3 eye = player.m_146892_();
        Vec3 held = muzzle(level, player, kind, hand);
        // Fraction 1.0 is the held point and 0.0 is the eye itself; the first candidate whose ray
        // reaches the hit within a small tolerance wins.
        for (double fraction : new double[] {1.0, 0.75, 0.5, 0.25, 0.0}) {
            Vec3 candidate = eye.m_165921_(held, fraction);
            Vec3 reached = clip(level, player, candidate, hit);
            if (reached.m_82557_(hit) < 0.0025) return candidate;
        }
        return eye;
    }

    public static void castBeam(ServerLevel level, String effect, Player player, ForgedWeaponKind kind,
            InteractionHand hand, Vec3 confirmedHit) {
        Vec3 origin = clearMuzzle(level, player, kind, hand, confirmedHit);
        // The beam end is clipped again, so a block between the origin and the hit shortens it.
        beam(level, effect, origin, clip(level, player, origin, confirmedHit));
    }

    private static Vec3 clip(ServerLevel level, Player player, Vec3 from, Vec3 to) {
        // Collides with block collision shapes only and ignores fluids; the result is where the
        // segment is stopped, or its end when nothing is hit.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
    }

    /**
     * Casts down from a point pulled slightly back along the look direction; lands just above the top
     * face of a floor block within three blocks, otherwise at a shorter downward clip.
     */
    public static Vec3 groundCageAnchor(ServerLevel level, Player player, Vec3 confirmedPoint) {
        Vec3 start = confirmedPoint.m_82546_(player.m_20154_().m_82490_(0.04));
        BlockHitResult down = level.m_45547_(new ClipContext(start, start.m_82520_(0, -3.0, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Only a hit on an upward face from outside a block counts as floor; the 0.015 lift keeps
        // the anchor off the surface.
        if (down.m_6662_() == HitResult.Type.BLOCK && down.m_82434_() == Direction.UP && !down.m_82436_()) {
            return down.m_82450_().m_82520_(0, 0.015, 0);
        }
        return clip(level, player, start, start.m_82520_(0, -1.1, 0));
    }

    /** Where the look ray enters the target's box, else where the eye-to-centre line does, else the box centre. */
    public static Vec3 contact(Player player, Entity target) {
        Vec3 eye = player.m_146892_();
        // The look ray is 8 blocks long, so a box it does not meet within that range falls back to
        // the eye-to-centre line.
        return target.m_20191_().m_82371_(eye, eye.m_82549_(player.m_20154_().m_82490_(8.0)))
                .orElseGet(() -> target.m_20191_().m_82371_(eye, target.m_20191_().m_82399_())
                .orElse(target.m_20191_().m_82399_()));
    }

    public static void play(ServerLevel level, String id, Vec3 at, Vec3 lookDir, float size) {
        if (!Effek.playY(level, id, at, lookDir, size)) missing(id);
    }

    public static void beam(ServerLevel level, String id, Vec3 from, Vec3 to) {
        // Segments of almost zero length are skipped before Effek is asked to draw them.
        if (from.m_82557_(to) < 1.0e-6) return;
        if (!Effek.segmentY(level, id, from, to)) missing(id);
    }

    /** Plays the kind's hit burst nudged 0.025 blocks along the given direction. */
    public static void impact(ServerLevel level, ForgedWeaponKind kind, Vec3 point, Vec3 normal) {
        play(level, "forge_" + kind.name().toLowerCase(Locale.ROOT) + "_hit", point.m_82549_(normal.m_82541_().m_82490_(0.025)), normal, 0.85f);
    }

    public static void impact(ServerLevel level, Vec3 point, Vec3 normal) { play(level, "forge_hit", point, normal, 0.85f); }

    private static void missing(String id) {
        LogUtils.getLogger().error("Required forged weapon Effekseer asset is missing: {}", id);
    }
}
