// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Lighting: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

/** Light directions for the shaders; no GL here, so these are no-ops. */
public class Lighting {
    public static void m_84931_() {
    }

    public static void m_166384_() {
    }

    public static void m_252756_(Matrix4f rotation) {
    }
}
