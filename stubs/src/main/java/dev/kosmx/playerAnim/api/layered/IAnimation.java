// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.IAnimation: only what Inkwright uses; not the real class.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public interface IAnimation {
    default void tick() {
    }

    boolean isActive();

    default void setupAnim(float tickDelta) {
    }

    default Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return value0;
    }
}
