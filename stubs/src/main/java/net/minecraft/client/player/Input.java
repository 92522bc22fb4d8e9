// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.Input: only what Inkwright uses; not the real class. The movement input of the local player.
package net.minecraft.client.player;

public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean up;
    public boolean down;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    public void tick(boolean slow, float slowFactor) {
    }
}
