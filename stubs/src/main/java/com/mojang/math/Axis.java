// Stand-in for Minecraft 1.20.1's com.mojang.math.Axis: only what Inkwright uses; not the real class.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** +X. */
    Axis f_252529_ = angle -> new Quaternionf().rotationX(angle);
    /** +Y. */
    Axis f_252436_ = angle -> new Quaternionf().rotationY(angle);
    /** +Z. */
    Axis f_252403_ = angle -> new Quaternionf().rotationZ(angle);

    /** Rotation by an angle in radians. */
    Quaternionf m_252961_(float radians);

    /** Rotation by an angle in degrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180.0F));
    }
}
