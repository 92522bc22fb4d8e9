package dev.evrevik.inkwright.client.render.rig;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.common.forge.ForgedWeaponKind;

/** Item-local presentation transforms for forged weapon models. */
public final class WeaponPresentation {
    private WeaponPresentation() {}

    /** World length in blocks for a unit model, measuring from the weapon bottom to its primary tip. */
    public static float length(ForgedWeaponKind kind) {
        // Switch without default: a new weapon kind fails to compile until each table gets a case.
        return switch (kind) {
            case DAGGER -> 0.65f;
            case WAND -> 0.7f;
            case ORB -> 0.62f;
            case TOME -> 0.55f;
            case SPEAR -> 2.25f;
            case STAFF -> 1.95f;
            case BOW -> 1.45f;
            case AXE -> 1.3f;
            case HAMMER -> 1.45f;
            case SWORD -> 1.2f;
        };
    }

    /** Vertical model-space offset that places the authored grip point at the current origin. */
    public static float grip(ForgedWeaponKind kind) {
        return switch (kind) {
            case DAGGER -> 0.57f;
            case SWORD -> 0.7f;
            case SPEAR, STAFF -> -0.18f;
            case AXE, HAMMER -> -0.6f;
            case BOW -> 0.0f;
            case ORB -> -0.56f;
            case WAND -> -0.67f;
            case TOME -> -0.38f;
        };
    }

    /** Resting pitch in degrees while the weapon is inactive. */
    public static float restingPitch(ForgedWeaponKind kind) {
        return switch (kind) {
            case DAGGER, WAND -> 125.0f;
            case ORB -> 100.0f;
            case TOME -> 90.0f;
            case SWORD, AXE, HAMMER -> 135.0f;
            case SPEAR, STAFF -> 160.0f;
            case BOW -> 165.0f;
        };
    }

    /** Rest-only turn in degrees around the weapon's long axis, applied after pitch. */
    public static float restingEdgeTurn(ForgedWeaponKind kind) {
        return switch (kind) {
            case DAGGER, SPEAR -> -90.0f;
            case SWORD, AXE, HAMMER -> -90.0f;
            default -> 0.0f;
        };
    }

    /** Blends the resting pitch and edge turn toward identity as activity rises. */
    public static void restingHold(PoseStack poses, ForgedWeaponKind kind, float activity) {
        // Smoothstepped: activity 0 gives the full resting pose, 0.5 gives half, and 1 gives none.
        float t = Math.max(0.0f, Math.min(1.0f, activity));
        float rest = 1.0f - t * t * (3.0f - 2.0f * t);
        // Pitch is applied before the edge turn, so the turn runs about the already-pitched axis.
        // Swapping them changes the pose.
        poses.m_252781_(Axis.f_252529_.m_252977_(restingPitch(kind) * rest));
        poses.m_252781_(Axis.f_252436_.m_252977_(restingEdgeTurn(kind) * rest));
    }

    /** Scales the model to the given length; when held, shifts it so the grip sits at the origin. */
    public static void model(PoseStack poses, ForgedWeaponKind kind, float sourceHeight, float length,
                             boolean heldPresentation) {
        // Uniform scale. sourceHeight must be non-zero.
        poses.m_85841_(length / sourceHeight, length / sourceHeight, length / sourceHeight);
        if (kind == ForgedWeaponKind.SWORD || kind == ForgedWeaponKind.DAGGER) {
            poses.m_252781_(Axis.f_252403_.m_252977_(180f));
        }
        // Applied after the scale, so grip() is measured in the scaled model's units.
        if (heldPresentation) poses.m_252880_(0.0f, -grip(kind), 0.0f);
    }
}
