// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.BodyRotationControl: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }

    public void m_8121_() {}
}
