// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectCategory: only what Inkwright uses; not the real class.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
