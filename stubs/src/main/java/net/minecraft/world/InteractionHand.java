// Stand-in for Minecraft 1.20.1's net.minecraft.world.InteractionHand: only what Inkwright uses; not the real class.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
