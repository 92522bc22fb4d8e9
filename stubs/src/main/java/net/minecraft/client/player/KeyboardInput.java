// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.KeyboardInput: only what Inkwright uses; not the real class. Reads the movement key mappings.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void tick(boolean slow, float slowFactor) {
        up = options.f_92085_.m_90857_();
        down = options.f_92087_.m_90857_();
        f_108570_ = options.f_92086_.m_90857_();
        f_108571_ = options.f_92088_.m_90857_();
        f_108567_ = up == down ? 0.0F : (up ? 1.0F : -1.0F);
        f_108566_ = f_108570_ == f_108571_ ? 0.0F : (f_108570_ ? 1.0F : -1.0F);
        f_108572_ = options.keyJump.m_90857_();
        f_108573_ = options.f_92090_.m_90857_();
        if (slow) {
            f_108566_ *= slowFactor;
            f_108567_ *= slowFactor;
        }
    }
}
