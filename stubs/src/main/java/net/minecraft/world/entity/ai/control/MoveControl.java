// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.MoveControl: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Holds where the mob wants to go; no movement is simulated. */
public class MoveControl {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }

    protected final Mob f_24974_;
    protected double f_24975_, f_24976_, f_24977_;
    protected double f_24978_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) this.f_24981_ = Operation.MOVE_TO;
    }
}
