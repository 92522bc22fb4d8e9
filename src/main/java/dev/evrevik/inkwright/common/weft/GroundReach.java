/*
 * Turns a player's mastery depth into a reach factor below 0.85 and scales a slice by it.
 */
package dev.evrevik.inkwright.common.weft;

import dev.evrevik.inkwright.common.spell.Mastery;

import net.minecraft.world.entity.player.Player;

public final class GroundReach {

	private GroundReach() {}

	private static final float DEPTH_SATURATION = 180f;

	private static final float MAXIMUM_REACH = 0.85f;

	/** Rises with mastery depth and levels off towards {@link #MAXIMUM_REACH}. */
	public static float of(Player player) {
		final float depth = Mastery.depthOf(player);

		if (depth <= 0f) {
			return 0f;
		}

		// Depth 180 gives 0.85 × 180 / 360 = 0.425; the value approaches 0.85 but never reaches
		// it.
		return MAXIMUM_REACH * depth / (depth + DEPTH_SATURATION);
	}

	public static float allowance(Player player, float slice) {
		// A slice of zero or less returns 0 without reading mastery.
		return slice <= 0f ? 0f : slice * of(player);
	}

}
