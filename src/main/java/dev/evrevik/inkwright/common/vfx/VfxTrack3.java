package dev.evrevik.inkwright.common.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import net.minecraft.world.phys.Vec3;

/**
 * When uniform is true only x is sampled and written; y and z are ignored, which is why the
 * factories keep all three equal.
 */
public record VfxTrack3(VfxTrack x, VfxTrack y, VfxTrack z, boolean uniform) {

	/** The all-zero triple. */
	public static final VfxTrack3 ZERO = uniform(VfxTrack.ZERO);

	/** The all-one triple. */
	public static final VfxTrack3 ONE = uniform(VfxTrack.ONE);

	/** The same curve driving all three axes - one JSON value in, one out. */
	public static VfxTrack3 uniform(VfxTrack all) {
		return new VfxTrack3(all, all, all, true);
	}

	/** Three independently-keyed axes. */
	public static VfxTrack3 of(VfxTrack x, VfxTrack y, VfxTrack z) {
		return new VfxTrack3(x, y, z, false);
	}

	/** Sample all three axes at {@code t}, each with its own decorrelated jitter. */
	public Vec3 sample(float t, float seed) {
		if (uniform) {

			// All axes share one seed here, so a uniform triple stays equal on every axis.
			final float v = x.sample(t, seed);
			return new Vec3(v, v, v);
		}

		return new Vec3(
				x.sample(t, seed),
				y.sample(t, turn(seed, 0.37f)),
				z.sample(t, turn(seed, 0.71f)));
	}

	/** The fractional part of {@code (seed + by) * 7.31} - shifts the seed per axis. */
	static float turn(float seed, float by) {

		// The result lies in [0, 1) for any seed, negative ones included. Example: seed 0.5, by
		// 0.37 gives 6.3597, so 0.3597.
		final float s = (seed + by) * 7.31f;
		return s - (float) Math.floor(s);
	}

	/** The larger of the three keyed extents. */
	public float extent() {
		return Math.max(x.extent(), Math.max(y.extent(), z.extent()));
	}

	/** A non-array value lifts uniform; an array of three keys each axis; absent keeps {@code fallback}. */
	public static VfxTrack3 read(JsonElement e, String path, VfxTrack3 fallback) {
		if (e == null || e.isJsonNull()) {
			return fallback;
		}

		if (e.isJsonArray()) {

			final com.google.gson.JsonArray a = VfxTrack.array(e, path, 3);
			return of(VfxTrack.read(a.get(0), path + "[0]"),
					VfxTrack.read(a.get(1), path + "[1]"),
					VfxTrack.read(a.get(2), path + "[2]"));
		}
		return uniform(VfxTrack.read(e, path));
	}

	/** A uniform triple writes the single track; otherwise a three-element array. */
	public JsonElement write() {
		// Writing x alone lets read() lift it back to a uniform triple; of(a, a, a) still writes
		// an array.
		if (uniform) {
			return x.write();
		}

		final com.google.gson.JsonArray a = new com.google.gson.JsonArray();
		a.add(x.write());
		a.add(y.write());
		a.add(z.write());
		return a;
	}

}
