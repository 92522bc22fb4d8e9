// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.TransformType: only what Inkwright uses; not the real class.
package dev.kosmx.playerAnim.api;

public enum TransformType {
    POSITION,
    ROTATION,
    SCALE,
    BEND
}
