package dev.evrevik.inkwright.common.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.Locale;

/**
 * One value over a life: a particle's age, or the way along a part, both run 0 to 1.
 *
 * <p>In JSON a track is either a plain number, which holds for the whole life, or an object
 * {@code {"keys": [[t, v], ...], "jitter": j}}: the keys are joined by straight lines and held flat
 * before the first and after the last, and the jitter moves each particle's whole curve by up to
 * {@code j} either way, picked by its seed. A track is immutable and compares by value, so the
 * records holding it do too.
 */
public final class VfxTrack {

	/** Nothing, all life long. */
	public static final VfxTrack ZERO = fixed(0.0F);

	/** One, all life long. */
	public static final VfxTrack ONE = fixed(1.0F);

	/** The key times, rising, each within 0..1. */
	private final float[] times;

	/** The value at each key time. */
	private final float[] values;

	/** How far either way a particle's seed may move the whole curve. */
	private final float jitter;

	private VfxTrack(float[] times, float[] values, float jitter) {
		this.times = times;
		this.values = values;
		this.jitter = jitter;
	}

	/** The same value all life long. */
	public static VfxTrack fixed(float v) {
		return new VfxTrack(new float[] {0.0F}, new float[] {v}, 0.0F);
	}

	/**
	 * The value at {@code t}, for the particle with this {@code seed}.
	 *
	 * @param t the way through the life, 0..1; outside that the ends hold
	 * @param seed 0..1 per particle; 0.5 is the curve itself
	 */
	public float sample(float t, float seed) {
		float v = at(t);
		// Seed 0 gives -jitter, 0.5 none and 1 +jitter.
		return jitter == 0.0F ? v : v + jitter * (2.0F * seed - 1.0F);
	}

	private float at(float t) {
		int n = times.length;
		if (n == 1 || t <= times[0]) return values[0];
		if (t >= times[n - 1]) return values[n - 1];
		for (int i = 1; i < n; i++) {
			if (t <= times[i]) {
				float span = times[i] - times[i - 1];
				// Two keys at one time make a step; the later one wins from there on.
				if (span <= 0.0F) return values[i];
				float f = (t - times[i - 1]) / span;
				return values[i - 1] + (values[i] - values[i - 1]) * f;
			}
		}
		return values[n - 1];
	}

	/** The largest magnitude the track can reach, jitter included. Straight joins peak at a key. */
	public float extent() {
		float most = 0.0F;
		for (float v : values) most = Math.max(most, Math.abs(v));
		return most + Math.abs(jitter);
	}

	/** Whether the track holds one value all life long. */
	private boolean constant() {
		return values.length == 1 && jitter == 0.0F;
	}

	/** A number reads as a fixed track; an object as keys and jitter. */
	public static VfxTrack read(JsonElement e, String path) {
		if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
			return fixed(e.getAsFloat());
		}
		if (e == null || !e.isJsonObject()) {
			throw new VfxFormatException(path, "expected a number or a {\"keys\": [[t, v], ...]} object, got " + e);
		}
		JsonObject o = e.getAsJsonObject();
		JsonArray keys = array(o.get("keys"), path + ".keys", 1);
		float[] times = new float[keys.size()];
		float[] values = new float[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			String at = path + ".keys[" + i + "]";
			JsonArray key = array(keys.get(i), at, 2);
			times[i] = number(key.get(0), at + "[0]");
			values[i] = number(key.get(1), at + "[1]");
			if (times[i] < 0.0F || times[i] > 1.0F) {
				throw new VfxFormatException(at + "[0]", "a key time runs from 0 to 1, got " + times[i]);
			}
			if (i > 0 && times[i] < times[i - 1]) {
				throw new VfxFormatException(at + "[0]", "key times must not fall, got " + times[i]
						+ " after " + times[i - 1]);
			}
		}
		float jitter = o.has("jitter") ? Math.abs(number(o.get("jitter"), path + ".jitter")) : 0.0F;
		return new VfxTrack(times, values, jitter);
	}

	/** A fixed track writes a bare number, anything else its keys; {@link #read} takes both back. */
	public JsonElement write() {
		if (constant()) return new JsonPrimitive(values[0]);
		JsonObject o = new JsonObject();
		JsonArray keys = new JsonArray();
		for (int i = 0; i < times.length; i++) {
			JsonArray key = new JsonArray();
			key.add(times[i]);
			key.add(values[i]);
			keys.add(key);
		}
		o.add("keys", keys);
		if (jitter != 0.0F) o.addProperty("jitter", jitter);
		return o;
	}

	// ── JSON helpers shared with VfxNode and VfxTrack3 ──────────────────────────

	/** A list of at least {@code atLeast} entries. */
	public static JsonArray array(JsonElement e, String path, int atLeast) {
		if (e == null || !e.isJsonArray()) {
			throw new VfxFormatException(path, "expected a list, got " + e);
		}
		JsonArray a = e.getAsJsonArray();
		if (a.size() < atLeast) {
			throw new VfxFormatException(path, "expected at least " + atLeast + " entries, got " + a.size());
		}
		return a;
	}

	/** A number, and only a number: numeric strings, booleans and null are refused. */
	public static float number(JsonElement e, String path) {
		if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
			throw new VfxFormatException(path, "expected a number, got " + e);
		}
		return e.getAsFloat();
	}

	/** A constant of {@code type} by name, in any case, so the lower-case names written back read. */
	public static <E extends Enum<E>> E enumOf(Class<E> type, JsonElement e, String path) {
		if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
			throw new VfxFormatException(path, "expected one of " + names(type) + ", got " + e);
		}
		String name = e.getAsString().trim().toUpperCase(Locale.ROOT);
		for (E constant : type.getEnumConstants()) {
			if (constant.name().equals(name)) return constant;
		}
		throw new VfxFormatException(path, "'" + e.getAsString() + "' is not one of " + names(type));
	}

	private static String names(Class<? extends Enum<?>> type) {
		StringBuilder out = new StringBuilder();
		for (Enum<?> constant : type.getEnumConstants()) {
			out.append(out.length() == 0 ? "" : ", ").append(constant.name().toLowerCase(Locale.ROOT));
		}
		return out.toString();
	}

	/** {@code {min, max}} from a number (both ends) or a {@code [min, max]} list. */
	public static float[] rangeOf(JsonElement e, String path) {
		if (e != null && e.isJsonArray()) {
			JsonArray a = array(e, path, 2);
			float least = number(a.get(0), path + "[0]");
			float most = number(a.get(1), path + "[1]");
			if (most < least) {
				throw new VfxFormatException(path, "the range runs backwards, " + least + " to " + most);
			}
			return new float[] {least, most};
		}
		float v = number(e, path);
		return new float[] {v, v};
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof VfxTrack that && jitter == that.jitter
				&& Arrays.equals(times, that.times) && Arrays.equals(values, that.values);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Arrays.hashCode(times) + Arrays.hashCode(values)) + Float.hashCode(jitter);
	}
}
