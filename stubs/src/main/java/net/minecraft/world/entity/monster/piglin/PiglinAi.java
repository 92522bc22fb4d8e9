// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.piglin.PiglinAi: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.player.Player;

public class PiglinAi {
    /** angerNearbyPiglins: there are no piglins with brains here, so nothing is angered. */
    public static void m_34873_(Player player, boolean requireLineOfSight) {}
}
