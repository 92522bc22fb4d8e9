/*
 * Reads a creature description from JSON into a tree of immutable records and writes it back out.
 * Reading enters at read(Reader), which parses the text and hands the root to read(JsonElement).
 * That method fills in defaults, checks that every bone parent and every channel's bone exists,
 * and calls each nested record's static read with a dotted path such as "bones[2].cubes[0]", so a
 * MobFormatException names where the fault lies. Writing goes the other way: write() gathers each
 * record's own JsonObject, and toJson pretty-prints the result. The nested Json class holds the
 * parsing helpers every reader shares, and colourOf, bone and boneOrder answer lookups over a
 * finished definition.
 */
package dev.evrevik.inkwright.common.mob;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import dev.evrevik.inkwright.common.vfx.VfxNode;
import dev.evrevik.inkwright.common.vfx.VfxTrack3;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One creature, read from and written to a JSON file: its size, attributes and
 * palette, the bones that carry its cubes and parts, the channels and animations
 * that move them, and its vfx, sounds, drops and spawning.
 */
public record MobDefinition(String id, String name, Category category, float width, float height,
		Gait gait, Attributes attributes, Behaviour behaviour, Locomotion locomotion, boolean lore,
		Map<String, Integer> palette, List<Bone> bones,
		Map<String, Channels> channels, String focal, List<String> detached,
		Map<String, Animation> animations, Vfx vfx, Sounds sounds, List<Drop> drops,
		Spawn spawn) {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/**
	 * Read through enumOf, so "monster", "Monster" and " MONSTER " all match; write stores the
	 * lowercase name.
	 */
	public enum Category { CREATURE, MONSTER, AMBIENT, WATER, MISC }

	/** What kind of body it has. */
	public enum Gait {
		QUADRUPED, BIPED, BIRD, FISH, SERPENT, INSECT,
		HOVER,
		STILL
	}

	/** What it does when something comes to harm it. */
	public enum Behaviour { PASSIVE, NEUTRAL, HOSTILE,
		STILL }

	/** How it gets about. */
	public enum Locomotion { GROUND, FLYING, SWIMMING }

	private static Behaviour behaviourOf(JsonObject o) {
		// "flying" and "swimming" under behaviour are read as locomotion by
		// locomotionOf; as a behaviour they count as passive.
		if (!o.has("behaviour")) return Behaviour.PASSIVE;
		// The value is trimmed and lowercased before the comparison, so " Flying " also counts;
		// any other value goes to enumOf, which throws on a name outside the enum.
		String value = o.get("behaviour").getAsString().trim().toLowerCase(Locale.ROOT);
		return value.equals("flying") || value.equals("swimming")
				? Behaviour.PASSIVE
				: Json.enumOf(Behaviour.class, o.get("behaviour"), "behaviour");
	}

	private static Locomotion locomotionOf(JsonObject o) {
		// An explicit "locomotion" wins over the behaviour shorthand, so
		// {"behaviour":"flying","locomotion":"ground"} gives GROUND movement with PASSIVE
		// behaviour.
		if (o.has("locomotion"))
			return Json.enumOf(Locomotion.class, o.get("locomotion"), "locomotion");
		if (o.has("behaviour")) {
			String value = o.get("behaviour").getAsString().trim().toLowerCase(Locale.ROOT);
			if (value.equals("flying")) return Locomotion.FLYING;
			if (value.equals("swimming")) return Locomotion.SWIMMING;
		}
		// Reached when neither key says otherwise, including when behaviour holds a real behaviour
		// such as "hostile".
		return Locomotion.GROUND;
	}

	/** What a mob is, as numbers. */
	public record Attributes(float health, float speed, float damage, float armour,
			float knockback, float follow) {

		/** The values used where a file gives no attributes. */
		public static final Attributes PLAIN = new Attributes(10f, 0.25f, 0f, 0f, 0f, 16f);

		static Attributes read(JsonObject o, String path) {
			// A null object means the block was absent or not an object (see objectOrNull).
			// Otherwise each missing key takes the same default PLAIN holds, so {"health":20}
			// gives health 20 and speed 0.25. A non-number throws with a path such as
			// "attributes.health".
			if (o == null) return PLAIN;
			return new Attributes(
					Json.floatOf(o, "health", 10f, path),
					Json.floatOf(o, "speed", 0.25f, path),
					Json.floatOf(o, "damage", 0f, path),
					Json.floatOf(o, "armour", 0f, path),
					Json.floatOf(o, "knockback", 0f, path),
					Json.floatOf(o, "follow", 16f, path));
		}

		JsonObject write() {
			// All six values are written every time, so a round trip writes the defaults into the
			// file.
			JsonObject o = new JsonObject();
			o.addProperty("health", health);
			o.addProperty("speed", speed);
			o.addProperty("damage", damage);
			o.addProperty("armour", armour);
			o.addProperty("knockback", knockback);
			o.addProperty("follow", follow);
			return o;
		}
	}

	/**
	 * Narrows a cube toward one end: {@code axis} and {@code sign} pick the end,
	 * {@code first} and {@code second} are the two scales, each in 0..1.
	 */
	public record Taper(int axis, int sign, float first, float second) {

		static Taper read(JsonObject o, String path) {
			// A missing "end" becomes the empty string, which fails the axis switch and throws.
			// With "-y", sign is -1 and stripping the signs leaves "y", so axis is 1.
			String end = o.has("end") ? o.get("end").getAsString() : "";
			int sign = end.startsWith("-") ? -1 : 1;
			String axis = end.replace("+", "").replace("-", "");
			int a = switch (axis) { case "x" -> 0; case "y" -> 1; case "z" -> 2; default -> -1; };
			if (a < 0) throw new MobFormatException(path + ".end",
					"'" + end + "' is not an end; one of +x -x +y -y +z -z");
			// Defaults to 1,1. Each scale must lie in 0..1 inclusive, and the first value outside
			// that range is the one named in the error.
			float[] scale = Json.pair(o, "scale", path + ".scale", new float[]{1f, 1f});
			for (float s : scale) if (s < 0 || s > 1)
				throw new MobFormatException(path + ".scale",
						"must be two numbers in 0..1, found " + s);
			return new Taper(a, sign, scale[0], scale[1]);
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			// The sign is always written, so axis 1 with sign -1 comes out as "-y", and axis 0
			// with sign 1 as "+x".
			o.addProperty("end", (sign < 0 ? "-" : "+") + "xyz".charAt(axis));
			o.add("scale", Json.list(new float[]{first, second}));
			return o;
		}
	}

	/**
	 * One solid box of the mass, turned through any angle about its pivot and
	 * optionally tapered, shaded or glowing.
	 */
	public record Cube(String name, float[] from, float[] to, String role, float inflate,
			boolean eyes, float[] pivot, float[] rotation, Taper taper, float shade,
			boolean glow) {

		static Cube read(JsonObject o, String path) {
			// Both checks run before the Cube is built. The default box runs from (-1,0,-1) to
			// (1,2,1): two units on each side, standing on the origin.
			float[] rotation = Json.triple(o, "rotation", path, new float[]{0, 0, 0});
			for (float a : rotation)
				if (!Float.isFinite(a) || Math.abs(a) > 180f)
					throw new MobFormatException(path + ".rotation",
							"each angle must be finite and within 180, found " + a);
			float shade = Json.floatOf(o, "shade", 1f, path);
			if (shade < 0.5f || shade > 1.5f)
				throw new MobFormatException(path + ".shade",
						"must be between 0.5 and 1.5, found " + shade);
			return new Cube(
					o.has("name") ? o.get("name").getAsString() : "cube",
					Json.triple(o, "from", path, new float[]{-1, 0, -1}),
					Json.triple(o, "to", path, new float[]{1, 2, 1}),
					o.has("role") ? o.get("role").getAsString() : "",
					Json.floatOf(o, "inflate", 0f, path),
					Json.boolOf(o, "eyes", false, path),
					o.has("pivot") ? Json.triple(o, "pivot", path, new float[]{0, 0, 0}) : null,
					rotation,
					o.has("taper") ? Taper.read(Json.object(o.get("taper"), path + ".taper"),
							path + ".taper") : null,
					shade,
					Json.boolOf(o, "glow", false, path));
		}

		/** The point it turns about when it turns: given, else its own centre. */
		public float[] turnsAbout() {
			if (pivot != null) return pivot;
			// A fresh array on each call. For the default box from (-1,0,-1) to (1,2,1) this gives
			// (0,1,0).
			return new float[]{
					(from[0] + to[0]) * 0.5f, (from[1] + to[1]) * 0.5f, (from[2] + to[2]) * 0.5f
			};
		}

		/** True where it turns at all. */
		public boolean turns() {
			// An exact comparison with zero; -0.0 also equals 0 here, so it counts as no turn.
			return rotation[0] != 0 || rotation[1] != 0 || rotation[2] != 0;
		}

		JsonObject write() {
			// Only values that differ from the read defaults are written, so a plain cube writes
			// just name, from and to.
			JsonObject o = new JsonObject();
			o.addProperty("name", name);
			o.add("from", Json.list(from));
			o.add("to", Json.list(to));
			if (!role.isEmpty()) o.addProperty("role", role);
			if (inflate != 0) o.addProperty("inflate", inflate);
			if (eyes) o.addProperty("eyes", true);
			// A pivot is written only together with a rotation, so a cube with a pivot but zero
			// rotation reads back with a null pivot.
			if (pivot != null && turns()) o.add("pivot", Json.list(pivot));
			if (turns()) o.add("rotation", Json.list(rotation));
			if (taper != null) o.add("taper", taper.write());
			if (shade != 1f) o.addProperty("shade", shade);
			if (glow) o.addProperty("glow", true);
			return o;
		}
	}

	/**
	 * A piece that moves: it hangs from its parent (none for the root), turns about
	 * its pivot and carries its cubes and parts with it.
	 */
	public record Bone(String name, String parent, float[] pivot, float[] rotation,
			String role, List<Cube> cubes, List<VfxNode.Part> parts) {

		static Bone read(JsonObject o, String path) {
			// Cubes and parts are both optional and may be empty. Each entry's path carries its
			// index, so a fault names the cube or part that caused it.
			List<Cube> cubes = new ArrayList<>();
			if (o.has("cubes")) {
				JsonArray a = Json.array(o.get("cubes"), path + ".cubes", 0);
				for (int i = 0; i < a.size(); i++)
					cubes.add(Cube.read(Json.object(a.get(i), path + ".cubes[" + i + "]"),
							path + ".cubes[" + i + "]"));
			}
			List<VfxNode.Part> parts = new ArrayList<>();
			if (o.has("parts")) {
				JsonArray a = Json.array(o.get("parts"), path + ".parts", 0);
				for (int i = 0; i < a.size(); i++)
					parts.add(VfxNode.Part.read(
							Json.object(a.get(i), path + ".parts[" + i + "]"),
							path + ".parts[" + i + "]"));
			}
			// A missing or null parent makes a root bone.
			String parent = o.has("parent") && !o.get("parent").isJsonNull()
					? o.get("parent").getAsString() : "";
			// The name defaults to "bone". Both lists are copied into unmodifiable lists before
			// the record is built.
			return new Bone(
					o.has("name") ? o.get("name").getAsString() : "bone",
					parent,
					Json.triple(o, "pivot", path, new float[]{0, 0, 0}),
					Json.triple(o, "rotation", path, new float[]{0, 0, 0}),
					o.has("role") ? o.get("role").getAsString() : "",
					List.copyOf(cubes),
					List.copyOf(parts));
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			o.addProperty("name", name);
			// A root bone is written with an explicit "parent": null; read treats null and a
			// missing key alike.
			if (parent.isEmpty()) o.add("parent", JsonNull.INSTANCE);
			else o.addProperty("parent", parent);
			o.add("pivot", Json.list(pivot));
			if (rotation[0] != 0 || rotation[1] != 0 || rotation[2] != 0)
				o.add("rotation", Json.list(rotation));
			if (!role.isEmpty()) o.addProperty("role", role);
			JsonArray cubes = new JsonArray();
			for (Cube cube : this.cubes) cubes.add(cube.write());
			// Cubes are always written, even when empty, while parts are written only when there
			// are any.
			o.add("cubes", cubes);
			if (!parts.isEmpty()) {
				JsonArray parts = new JsonArray();
				for (VfxNode.Part part : this.parts) parts.add(part.write());
				o.add("parts", parts);
			}
			return o;
		}
	}

	/** What each bone does while a state lasts, each track null where it is absent. */
	public record BoneAnimation(VfxTrack3 rotate, VfxTrack3 position, VfxTrack3 scale) {

		static BoneAnimation read(JsonObject o, String path) {
			// A track is read only when its key is present and otherwise stays null. Write skips
			// null tracks, so an absent track stays absent across a round trip. Scale passes
			// VfxTrack3.ONE where the other two pass ZERO.
			return new BoneAnimation(
					o.has("rotate") ? VfxTrack3.read(o.get("rotate"), path + ".rotate", VfxTrack3.ZERO) : null,
					o.has("position") ? VfxTrack3.read(o.get("position"), path + ".position", VfxTrack3.ZERO) : null,
					o.has("scale") ? VfxTrack3.read(o.get("scale"), path + ".scale", VfxTrack3.ONE) : null);
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			if (rotate != null) o.add("rotate", rotate.write());
			if (position != null) o.add("position", position.write());
			if (scale != null) o.add("scale", scale.write());
			return o;
		}
	}

	/** One motion for one state, cycling over {@code cycle} ticks. */
	public record Animation(int cycle, Map<String, BoneAnimation> bones) {

		static Animation read(JsonObject o, String path) {
			Map<String, BoneAnimation> bones = new LinkedHashMap<>();
			// A missing "bones", or one that is not an object, gives an animation with no bone
			// entries rather than an error.
			JsonObject b = o.has("bones") && o.get("bones").isJsonObject()
					? o.getAsJsonObject("bones") : new JsonObject();
			for (String name : b.keySet())
				bones.put(name, BoneAnimation.read(Json.object(b.get(name),
						path + ".bones." + name), path + ".bones." + name));
			// The cycle is rounded and then kept at 1 or more: 0 and -5 both become 1, and 12.6
			// becomes 13.
			return new Animation(Math.max(1, Json.intOf(o, "cycle", 20, path)), bones);
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			o.addProperty("cycle", cycle);
			JsonObject b = new JsonObject();
			for (Map.Entry<String, BoneAnimation> e : bones.entrySet())
				b.add(e.getKey(), e.getValue().write());
			o.add("bones", b);
			return o;
		}
	}

	/**
	 * The effects played at spawn, hurt, attack and death, an ambient effect every
	 * {@code ambientEvery} ticks, and an optional colour for its insides.
	 */
	public record Vfx(Hook spawn, Hook hurt, Hook attack, Hook death, String ambient,
			int ambientEvery, int ichor) {

		/** The value meaning "take it from the mob's dark". */
		public static final int NO_ICHOR = -1;

		public static final Vfx NONE = new Vfx(Hook.NONE, Hook.NONE, Hook.NONE,
				Hook.NONE, "", 80, NO_ICHOR);

		static Vfx read(JsonObject o, String path) {
			// An absent or non-object "vfx" block gives NONE, with no hooks, no ambient effect,
			// every 80 ticks and NO_ICHOR.
			if (o == null) return NONE;
			String ambient = "";
			int every = 80;
			// Ambient comes in two forms: an object {"effect":..,"every":..}, or a bare string
			// such as "drip" that keeps every at 80. Any other JSON type leaves ambient empty.
			if (o.has("ambient")) {
				if (o.get("ambient").isJsonObject()) {
					JsonObject a = o.getAsJsonObject("ambient");
					ambient = a.has("effect") ? a.get("effect").getAsString() : "";
					every = Json.intOf(a, "every", 80, path + ".ambient");
				} else if (o.get("ambient").isJsonPrimitive()) ambient = o.get("ambient").getAsString();
			}
			int ichor = NO_ICHOR;
			// Read with the strict colour helper, which needs exactly six hex digits, unlike the
			// palette's rgb.
			if (o.has("ichor")) ichor = Json.colour(o.get("ichor"), path + ".ichor");
			return new Vfx(
					Hook.read(o.get("spawn"), path + ".spawn"),
					Hook.read(o.get("hurt"), path + ".hurt"),
					Hook.read(o.get("attack"), path + ".attack"),
					Hook.read(o.get("death"), path + ".death"),
					ambient, Math.max(1, every), ichor);
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			// Ichor is written only when set, masked to 24 bits and formatted as lowercase
			// #rrggbb. Ambient is always written in its object form.
			if (ichor != NO_ICHOR) o.addProperty("ichor",
					String.format(Locale.ROOT, "#%06x", ichor & 0xFFFFFF));
			o.add("spawn", spawn.write());
			o.add("hurt", hurt.write());
			o.add("attack", attack.write());
			o.add("death", death.write());
			JsonObject a = new JsonObject();
			a.addProperty("effect", ambient);
			a.addProperty("every", ambientEvery);
			o.add("ambient", a);
			return o;
		}

		/** What to print its insides with: the override, else its dark. */
		public int ichorOf(MobDefinition d) { return ichor != NO_ICHOR ? ichor : d.colourOf("dark"); }
	}

	/**
	 * One event's effect and its scale, and optionally a mote sheet ({@code motes},
	 * an index into the sheet names) with how many motes to emit.
	 */
	public record Hook(String effect, float scale, int motes, int count) {

		public static final int NO_MOTES = -1;
		public static final Hook NONE = new Hook("", 1f, NO_MOTES, 0);

		/** The sheets, in the same order every time so a number means one thing. */
		private static final List<String> SHEETS = List.of("soft", "shard", "grain",
				"mark", "script", "bead", "filing", "ember", "veil");

		static Hook read(JsonElement e, String path) {
			// A hook comes in three forms. Absent or null gives NONE. A string gives that effect
			// at scale 1 with no motes, while an empty string gives NONE. An object is read below.
			if (e == null || e.isJsonNull()) return NONE;
			if (e.isJsonPrimitive()) {
				String id = e.getAsString();
				return id.isEmpty() ? NONE : new Hook(id, 1f, NO_MOTES, 0);
			}
			JsonObject o = Json.object(e, path);
			String effect = Json.stringOf(o, "effect");
			float scale = Json.floatOf(o, "scale", 1f, path);
			int motes = NO_MOTES;
			int count = 0;
			// The sheet name is lowercased and stored as its position in SHEETS, so
			// {"motes":"Ember"} gives motes 7 and a count that defaults to 8. The count is read
			// only when a sheet is named, and it is kept at 1 or more.
			String sheet = Json.stringOf(o, "motes").toLowerCase(Locale.ROOT);
			if (!sheet.isEmpty()) {
				motes = SHEETS.indexOf(sheet);
				if (motes < 0) throw new MobFormatException(path + ".motes",
						"no mote sheet is called " + sheet + "; one of " + SHEETS);
				count = Math.max(1, Json.intOf(o, "count", 8, path));
			}
			// Checked after the motes, so an unknown sheet is reported before a bad scale.
			if (scale <= 0) throw new MobFormatException(path + ".scale",
					"a hook's scale must be above 0, got " + scale);
			return new Hook(effect, scale, motes, count);
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			// Effect and scale are written together, and only when there is an effect. An empty
			// hook writes {}, which reads back to a Hook equal to NONE.
			if (!effect.isEmpty()) {
				o.addProperty("effect", effect);
				o.addProperty("scale", scale);
			}
			if (motes >= 0 && motes < SHEETS.size()) {
				o.addProperty("motes", SHEETS.get(motes));
				o.addProperty("count", count);
			}
			return o;
		}

		public boolean hasEffect() { return !effect.isEmpty(); }
		/**
		 * Needs both a sheet and a positive count; a count of 0 means no motes even when a sheet
		 * is set.
		 */
		public boolean hasMotes() { return motes != NO_MOTES && count > 0; }
		public boolean isEmpty() { return !hasEffect() && !hasMotes(); }
	}

	public record Sounds(String ambient, String hurt, String death) {

		public static final Sounds NONE = new Sounds("", "", "");

		static Sounds read(JsonObject o, String path) {
			// Each missing or non-primitive key gives an empty string, and a missing block gives
			// NONE.
			if (o == null) return NONE;
			return new Sounds(Json.stringOf(o, "ambient"), Json.stringOf(o, "hurt"),
					Json.stringOf(o, "death"));
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			o.addProperty("ambient", ambient);
			o.addProperty("hurt", hurt);
			o.addProperty("death", death);
			return o;
		}
	}

	public record Drop(String item, int min, int max) {

		static Drop read(JsonObject o, String path) {
			// Item defaults to the empty string. Min and max each default to 1 and are rounded to
			// whole numbers.
			return new Drop(Json.stringOf(o, "item"),
					Json.intOf(o, "min", 1, path), Json.intOf(o, "max", 1, path));
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			o.addProperty("item", item);
			o.addProperty("min", min);
			o.addProperty("max", max);
			return o;
		}
	}

	// ---- things that move themselves ----

	/** One bone's channels, keyed by axis: x, y, z, px, py or pz. */
	public record Channels(Map<String, Channel> axes) {

		static Channels read(JsonObject o, String path) {
			Map<String, Channel> axes = new LinkedHashMap<>();
			for (String axis : o.keySet()) {
				// The whole key must be one of the six names; "X" or "rx" throws with the key in
				// the path.
				if (!axis.matches("x|y|z|px|py|pz"))
					throw new MobFormatException(path + "." + axis, "not an axis; one of x y z px py pz");
				axes.put(axis, Channel.read(Json.object(o.get(axis), path + "." + axis),
						path + "." + axis));
			}
			// Map.copyOf does not keep the file's key order, so write may emit the axes in a
			// different order.
			return new Channels(Map.copyOf(axes));
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, Channel> e : axes.entrySet()) o.add(e.getKey(), e.getValue().write());
			return o;
		}
	}

	public record Channel(float rest, List<Term> terms) {

		static Channel read(JsonObject o, String path) {
			// Rest defaults to 0 and terms to an empty list.
			float rest = o.has("rest") ? o.get("rest").getAsFloat() : 0f;
			List<Term> terms = new ArrayList<>();
			if (o.has("terms")) {
				JsonArray t = Json.array(o.get("terms"), path + ".terms", 0);
				for (int i = 0; i < t.size(); i++)
					terms.add(Term.read(Json.object(t.get(i), path + ".terms[" + i + "]"),
							path + ".terms[" + i + "]"));
			}
			return new Channel(rest, List.copyOf(terms));
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			o.addProperty("rest", rest);
			JsonArray t = new JsonArray();
			for (Term term : terms) t.add(term.write());
			o.add("terms", t);
			return o;
		}
	}

	/**
	 * One term of a channel: its kind, what drives it, its wave shape and the gate
	 * that decides when it applies.
	 */
	public record Term(String kind, String driver, float freq, float phase, float amp,
			String gate, String trig) {

		static Term read(JsonObject o, String path) {
			// Kind, driver and gate must each match one allowed name exactly, or the read throws
			// with that field's path. Defaults are wave, time and one.
			String kind = o.has("kind") ? o.get("kind").getAsString() : "wave";
			if (!kind.matches("wave|lift|spin|yaw|pitch"))
				throw new MobFormatException(path + ".kind",
						"'" + kind + "' is not a term; wave, lift, spin, yaw or pitch");
			String driver = o.has("driver") ? o.get("driver").getAsString() : "time";
			if (!driver.matches("walk|time"))
				throw new MobFormatException(path + ".driver", "'" + driver + "' is not a driver; walk or time");
			String gate = o.has("gate") ? o.get("gate").getAsString() : "one";
			if (!gate.matches("one|speed|idle|air|ground|swim"))
				throw new MobFormatException(path + ".gate", "'" + gate + "' is not a gate");
			String trig = o.has("trig") ? o.get("trig").getAsString() : "sin";
			return new Term(kind, driver,
					o.has("freq") ? o.get("freq").getAsFloat() : 1f,
					o.has("phase") ? o.get("phase").getAsFloat() : 0f,
					o.has("amp") ? o.get("amp").getAsFloat() : 0f,
					gate, trig.equals("cos") ? "cos" : "sin");
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			o.addProperty("kind", kind);
			o.addProperty("amp", amp);
			// Only the fields a kind uses are written: driver for wave and spin, freq, phase and
			// trig for wave only, and gate for all but yaw and pitch. Omitted fields take their
			// defaults on read, so a lift term with driver walk comes back with driver time.
			if (kind.equals("wave") || kind.equals("spin")) o.addProperty("driver", driver);
			if (kind.equals("wave")) {
				o.addProperty("freq", freq);
				o.addProperty("phase", phase);
				o.addProperty("trig", trig);
			}
			if (!kind.equals("yaw") && !kind.equals("pitch")) o.addProperty("gate", gate);
			return o;
		}
	}

	/** Where and how often it spawns, and in groups of how many. */
	public record Spawn(String biomes, int weight, int min, int max) {

		public static final Spawn NONE = new Spawn("", 0, 1, 1);

		static Spawn read(JsonObject o, String path) {
			// An absent block gives NONE, whose weight is 0. A present block also defaults weight
			// to 0, with min and max at 1.
			if (o == null) return NONE;
			return new Spawn(Json.stringOf(o, "biomes"), Json.intOf(o, "weight", 0, path),
					Json.intOf(o, "min", 1, path), Json.intOf(o, "max", 1, path));
		}

		JsonObject write() {
			JsonObject o = new JsonObject();
			o.addProperty("biomes", biomes);
			o.addProperty("weight", weight);
			o.addProperty("min", min);
			o.addProperty("max", max);
			return o;
		}
	}

	// ---- reading ----

	public static MobDefinition read(Reader reader, String fallbackId) {
		JsonElement root;
		// A syntax error is rethrown as a MobFormatException with an empty path, the same path
		// read(JsonElement) uses for faults in the file as a whole.
		try {
			root = JsonParser.parseReader(reader);
		} catch (JsonSyntaxException bad) {
			throw new MobFormatException("", "not valid JSON: " + bad.getMessage());
		}
		return read(root, fallbackId);
	}

	private static List<String> readStrings(JsonObject o, String key) {
		List<String> out = new ArrayList<>();
		// A missing key, or one that is not an array, gives an empty list; each element is read as
		// a string.
		if (o.has(key) && o.get(key).isJsonArray())
			for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
		return List.copyOf(out);
	}

	/**
	 * Reads the parts in an order the checks need: bones first, so that parent and channel names
	 * can be looked up, then channels, animations and drops; the rest are read inline in the
	 * constructor call. The id falls back to fallbackId, and the name falls back to the id.
	 */
	public static MobDefinition read(JsonElement root, String fallbackId) {
		if (root == null || !root.isJsonObject())
			throw new MobFormatException("", "the file must be one object with \"bones\"");
		JsonObject o = root.getAsJsonObject();
		String id = o.has("id") ? o.get("id").getAsString() : fallbackId;
		// Defaults to 0.6 by 0.6; each side is later raised to at least 0.05. The path is passed
		// as "size" because pair does not append the key.
		float[] size = Json.pair(o, "size", "size", new float[]{0.6f, 0.6f});

		Map<String, Integer> palette = new LinkedHashMap<>();
		if (o.has("palette") && o.get("palette").isJsonObject()) {
			JsonObject p = o.getAsJsonObject("palette");
			for (String role : p.keySet())
				palette.put(role, Json.rgb(p.get(role), "palette." + role));
		}
		// After this, every definition built by read has a "mid" colour, and write puts it into
		// the file on the next save.
		if (!palette.containsKey("mid")) palette.put("mid", 0xB0B0B0);

		List<Bone> bones = new ArrayList<>();
		if (!o.has("bones"))
			throw new MobFormatException("bones", "missing; a creature is a list of bones");
		// The 1 requires at least one bone; an empty list throws.
		JsonArray b = Json.array(o.get("bones"), "bones", 1);
		for (int i = 0; i < b.size(); i++)
			bones.add(Bone.read(Json.object(b.get(i), "bones[" + i + "]"), "bones[" + i + "]"));
		// Every parent must name a bone in this file.
		for (Bone bone : bones)
			if (!bone.parent().isEmpty()
					&& bones.stream().noneMatch(other -> other.name().equals(bone.parent())))
				throw new MobFormatException("bones", "'" + bone.name()
						+ "' has parent '" + bone.parent() + "', which is not a bone here");

		Map<String, Channels> channels = new LinkedHashMap<>();
		if (o.has("channels") && o.get("channels").isJsonObject()) {
			JsonObject c = o.getAsJsonObject("channels");
			for (String boneName : c.keySet()) {
				// Every channel key must name a bone read above.
				if (bones.stream().noneMatch(bone -> bone.name().equals(boneName)))
					throw new MobFormatException("channels." + boneName, "names a bone that is not here");
				channels.put(boneName, Channels.read(Json.object(c.get(boneName),
						"channels." + boneName), "channels." + boneName));
			}
		}

		Map<String, Animation> animations = new LinkedHashMap<>();
		if (o.has("animations") && o.get("animations").isJsonObject()) {
			JsonObject a = o.getAsJsonObject("animations");
			for (String state : a.keySet())
				animations.put(state.toLowerCase(Locale.ROOT), Animation.read(
						Json.object(a.get(state), "animations." + state), "animations." + state));
		}

		List<Drop> drops = new ArrayList<>();
		if (o.has("drops")) {
			JsonArray d = Json.array(o.get("drops"), "drops", 0);
			for (int i = 0; i < d.size(); i++)
				drops.add(Drop.read(Json.object(d.get(i), "drops[" + i + "]"), "drops[" + i + "]"));
		}

		// Every collection is copied into an unmodifiable one; Map.copyOf does not keep key order,
		// so palette, channels and animations may be written in a different order.
		return new MobDefinition(id,
				o.has("name") ? o.get("name").getAsString() : id,
				o.has("category") ? Json.enumOf(Category.class, o.get("category"), "category") : Category.CREATURE,
				Math.max(0.05f, size[0]), Math.max(0.05f, size[1]),
				o.has("gait") ? Json.enumOf(Gait.class, o.get("gait"), "gait") : Gait.QUADRUPED,
				Attributes.read(Json.objectOrNull(o, "attributes"), "attributes"),
				behaviourOf(o), locomotionOf(o),
				o.has("lore") && o.get("lore").getAsBoolean(),
				Map.copyOf(palette), List.copyOf(bones), Map.copyOf(channels),
				o.has("focal") ? o.get("focal").getAsString() : "",
				readStrings(o, "detached"),
				Map.copyOf(animations),
				Vfx.read(Json.objectOrNull(o, "vfx"), "vfx"),
				Sounds.read(Json.objectOrNull(o, "sounds"), "sounds"),
				List.copyOf(drops),
				Spawn.read(Json.objectOrNull(o, "spawn"), "spawn"));
	}

	// ---- writing: one file, whole ----

	public JsonObject write() {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("name", name);
		// Enums are written by their lowercase name, which enumOf uppercases back on read.
		o.addProperty("category", Json.lower(category));
		o.add("size", Json.list(new float[]{width, height}));
		o.addProperty("gait", Json.lower(gait));
		o.add("attributes", attributes.write());
		o.addProperty("behaviour", Json.lower(behaviour));
		o.addProperty("locomotion", Json.lower(locomotion));
		if (lore) o.addProperty("lore", true);

		JsonObject palette = new JsonObject();
		for (Map.Entry<String, Integer> e : this.palette.entrySet())
			palette.addProperty(e.getKey(), String.format(Locale.ROOT, "#%06x", e.getValue() & 0xFFFFFF));
		o.add("palette", palette);

		JsonArray bones = new JsonArray();
		for (Bone bone : this.bones) bones.add(bone.write());
		o.add("bones", bones);
		// Focal and detached are written only when set; reading gives "" and an empty list when
		// they are absent.
		if (!focal.isEmpty()) o.addProperty("focal", focal);
		if (!detached.isEmpty()) {
			JsonArray det = new JsonArray();
			for (String k : detached) det.add(k);
			o.add("detached", det);
		}

		// Channels and animations are skipped when empty, while vfx, sounds, drops and spawn are
		// always written.
		if (!channels.isEmpty()) {
			JsonObject c = new JsonObject();
			for (Map.Entry<String, Channels> e : channels.entrySet()) c.add(e.getKey(), e.getValue().write());
			o.add("channels", c);
		}

		if (!animations.isEmpty()) {
			JsonObject a = new JsonObject();
			for (Map.Entry<String, Animation> e : animations.entrySet()) a.add(e.getKey(), e.getValue().write());
			o.add("animations", a);
		}

		o.add("vfx", vfx.write());
		o.add("sounds", sounds.write());

		JsonArray drops = new JsonArray();
		for (Drop drop : this.drops) drops.add(drop.write());
		o.add("drops", drops);
		o.add("spawn", spawn.write());
		return o;
	}

	/** The file as text, pretty-printed and ending in a newline. */
	public String toJson() {
		// GSON pretty-prints the tree, and a newline is appended to end the text.
		return GSON.toJson(write()) + "\n";
	}

	public int colourOf(String role) {
		// A null or empty role goes straight to "mid", as does a role missing from the palette.
		// Without a "mid" the result is 0xB0B0B0, the same grey read puts in by default.
		Integer c = role == null || role.isEmpty() ? null : palette.get(role);
		if (c == null) c = palette.get("mid");
		return c == null ? 0xB0B0B0 : c;
	}

	/** The colour a cube is printed with: its own paint where it wears any, else its bone's. */
	public int colourOf(Bone bone, Cube cube) {
		// The cube's role counts only when the palette has it. For a cube with role "eye" that is
		// not in the palette, on a bone with role "dark" that is, the result is the dark colour.
		return !cube.role().isEmpty() && palette.containsKey(cube.role())
				? palette.get(cube.role()) : colourOf(bone.role());
	}

	public Bone bone(String name) {
		// Returns the first bone with that name in file order, or null when there is none.
		for (Bone b : bones) if (b.name().equals(name)) return b;
		return null;
	}

	/**
	 * The bones in an order a body can be built in: every bone after the one it
	 * hangs from. The pass count is capped so a parent loop cannot spin forever.
	 */
	public List<Bone> boneOrder() {
		List<Bone> out = new ArrayList<>();
		List<Bone> left = new ArrayList<>(bones);
		int guard = 0;
		// Each pass moves, in file order, every bone whose parent is already placed. For
		// [leg→body, body→root, root], pass 1 places root, pass 2 places body and pass 3 places
		// leg. A chain listed child-first therefore needs one pass per level, so past 64 levels
		// the remaining bones are appended unsorted.
		while (!left.isEmpty() && guard++ < 64) {
			for (int i = 0; i < left.size(); ) {
				Bone bone = left.get(i);
				if (bone.parent().isEmpty() || out.stream().anyMatch(b -> b.name().equals(bone.parent()))) {
					out.add(bone);
					left.remove(i);
				} else i++;
			}
		}
		// Bones in a parent loop are never placed and end up here in their file order.
		out.addAll(left);  // whatever could not be placed goes last
		return out;
	}

	// ---- the codec ----

	/**
	 * Small helpers that read and write these files, each naming the path of
	 * whatever is wrong. Colours are {@code #rrggbb}; enums are matched by name.
	 */
	static final class Json {

		private Json() {}

		static JsonObject object(JsonElement e, String path) {
			// The message shows the element's JSON text, or null when the key was absent.
			if (e == null || !e.isJsonObject())
				throw new MobFormatException(path, "expected an object, got " + e);
			return e.getAsJsonObject();
		}

		static JsonObject objectOrNull(JsonObject o, String key) {
			// Absent, null or non-object values all give null, so a block such as "vfx": "x" falls
			// back to its defaults rather than throwing.
			JsonElement e = o.get(key);
			return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
		}

		static float number(JsonElement e, String path) {
			// Only a JSON number is accepted; the string "3" throws even though getAsFloat would
			// convert it.
			if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber())
				throw new MobFormatException(path, "expected a number, got " + e);
			return e.getAsFloat();
		}

		static JsonArray array(JsonElement e, String path, int atLeast) {
			if (e == null || !e.isJsonArray())
				throw new MobFormatException(path, "expected a list, got " + e);
			JsonArray a = e.getAsJsonArray();
			// Only a minimum is enforced; a longer list is accepted, and triple reads just its
			// first three entries.
			if (a.size() < atLeast)
				throw new MobFormatException(path, "expected at least " + atLeast + " entries, got " + a.size());
			return a;
		}

		static float floatOf(JsonObject o, String key, float fallback, String path) {
			return o.has(key) ? number(o.get(key), path + "." + key) : fallback;
		}

		static int intOf(JsonObject o, String key, int fallback, String path) {
			// Rounds with Math.round, so 2.5 gives 3 and -2.5 gives -2.
			return o.has(key) ? Math.round(number(o.get(key), path + "." + key)) : fallback;
		}

		static boolean boolOf(JsonObject o, String key, boolean fallback, String path) {
			if (!o.has(key)) return fallback;
			JsonElement e = o.get(key);
			// Strict: the string "true" or the number 1 throws rather than being read as a
			// boolean.
			if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean())
				throw new MobFormatException(path + "." + key, "expected true or false, got " + e);
			return e.getAsBoolean();
		}

		/** An {@code #rrggbb} string, exactly six hex digits after an optional {@code #}. */
		static int colour(JsonElement e, String path) {
			if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString())
				throw new MobFormatException(path, "expected a colour like #rrggbb, got " + e);
			String hex = e.getAsString().trim();
			// Whitespace and one leading # are removed before the length check, so "#ff8800" gives
			// 0xFF8800 and "fff" throws.
			if (hex.startsWith("#")) hex = hex.substring(1);
			if (hex.length() != 6)
				throw new MobFormatException(path, "expected six hex digits, got " + e.getAsString());
			try {
				return Integer.parseInt(hex, 16);
			} catch (NumberFormatException bad) {
				throw new MobFormatException(path, "expected a colour like #rrggbb, got " + e.getAsString());
			}
		}

		static String stringOf(JsonObject o, String key) {
			// Never throws: a missing key or a non-primitive value gives "", while a number or
			// boolean comes back as its text.
			return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
		}

		static float[] triple(JsonObject o, String key, String path, float[] fallback) {
			// The fallback is cloned, so the returned array is never the caller's own. The path
			// gets the key appended here, while pair uses its path as given.
			if (!o.has(key)) return fallback.clone();
			JsonArray a = array(o.get(key), path + "." + key, 3);
			return new float[]{number(a.get(0), path + "." + key + "[0]"),
					number(a.get(1), path + "." + key + "[1]"),
					number(a.get(2), path + "." + key + "[2]")};
		}

		static float[] pair(JsonObject o, String key, String path, float[] fallback) {
			if (!o.has(key)) return fallback.clone();
			JsonArray a = array(o.get(key), path, 2);
			return new float[]{number(a.get(0), path + "[0]"), number(a.get(1), path + "[1]")};
		}

		static int rgb(JsonElement e, String path) {
			// More lenient than colour. A hex string of any length is masked to 24 bits. A list
			// reads its first three numbers as red, green and blue, each rounded and masked to
			// 0..255, so [255,136,0] gives 0xFF8800 and a 300 becomes 44.
			if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
				String s = e.getAsString().trim();
				if (s.startsWith("#")) s = s.substring(1);
				try { return Integer.parseInt(s, 16) & 0xFFFFFF; }
				catch (NumberFormatException bad) {
					throw new MobFormatException(path, "'" + e.getAsString() + "' is not a colour like #ff8800");
				}
			}
			if (e != null && e.isJsonArray() && e.getAsJsonArray().size() >= 3) {
				JsonArray a = e.getAsJsonArray();
				int r = Math.round(number(a.get(0), path + "[0]")) & 0xFF;
				int g = Math.round(number(a.get(1), path + "[1]")) & 0xFF;
				int bCh = Math.round(number(a.get(2), path + "[2]")) & 0xFF;
				return (r << 16) | (g << 8) | bCh;
			}
			// Anything else must be a plain number, masked to 24 bits; a non-number throws from
			// number.
			return Math.round(number(e, path)) & 0xFFFFFF;
		}

		static <E extends Enum<E>> E enumOf(Class<E> type, JsonElement e, String path) {
			if (e == null || !e.isJsonPrimitive())
				throw new MobFormatException(path, "expected one of " + Arrays.toString(type.getEnumConstants()));
			// The text is trimmed, uppercased, and has hyphens and spaces turned into underscores
			// before an exact match, so " Hostile " matches HOSTILE.
			String name = e.getAsString().trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
			for (E constant : type.getEnumConstants()) if (constant.name().equals(name)) return constant;
			// The error lists the allowed names in lowercase, the form write uses.
			throw new MobFormatException(path, "'" + e.getAsString() + "' is not one of "
					+ Arrays.toString(type.getEnumConstants()).toLowerCase(Locale.ROOT));
		}

		static JsonArray list(float[] v) {
			JsonArray a = new JsonArray();
			// Each float becomes its own JSON number, in array order.
			for (float f : v) a.add(new JsonPrimitive(f));
			return a;
		}

		/**
		 * The inverse of enumOf's matching for these constants: HOVER is written as "hover" and
		 * reads back as HOVER.
		 */
		static String lower(Enum<?> e) { return e.name().toLowerCase(Locale.ROOT); }
	}
}
