package dev.evrevik.inkwright.common.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * One layer of a {@link VfxEffect}: what is spawned, how long it lives, where it spawns, how
 * it moves, what it looks like, and what it takes with it into the world.
 */
public record VfxNode(
        String name,
        Spawn spawn,
        Life life,
        Emitter emitter,
        Motion motion,
        Scale scale,
        Rotation rotation,
        Colour colour,
        Render render,
        Sound sound,
        List<Child> children
) {

    /**
     * How often the node fires and for how long. {@code count} is particles per spawn.
     *
     * <p>When {@code follow} is set the real particle count is derived rather than fixed: the
     * count is authored for {@code of} spokes (or sides) and scaled to the host's.
     */
    public record Spawn(int count, float rate, int delay, int duration, boolean loop, @Nullable String follow, float of) {
        public static final Spawn ONCE = new Spawn(1, 0F, 0, 0, false, null, 0F);

        static Spawn read(@Nullable JsonObject o, String path) {
            if (o == null) return ONCE;
            // An absent key and an explicit JSON null both mean no follow.
            final String follow = o.has("follow") && !o.get("follow").isJsonNull() ? o.get("follow").getAsString() : null;
            if (follow != null && !follow.equals("spokes") && !follow.equals("sides"))
                throw new VfxFormatException(path + ".follow", "'" + follow + "' is not 'spokes' or 'sides'");
            return new Spawn(intOf(o, "count", 1, path), floatOf(o, "rate", 0F, path),
                    intOf(o, "delay", 0, path), intOf(o, "duration", 0, path), boolOf(o, "loop", false, path),
                    follow, floatOf(o, "of", 0F, path));
        }

        public JsonObject write() {
            final JsonObject o = new JsonObject();
            o.addProperty("count", count);
            o.addProperty("rate", rate);
            o.addProperty("delay", delay);
            o.addProperty("duration", duration);
            o.addProperty("loop", loop);
            if (follow != null) {
                o.addProperty("follow", follow);
                // of is written only alongside follow and only when positive, because countFor
                // ignores it otherwise.
                if (of > 0F) o.addProperty("of", of);
            }
            return o;
        }

        /**
         * Particles this spawn emits for a host with {@code spokes} and {@code sides}. Without
         * {@code follow} that is just {@code count}.
         *
         * <p>Otherwise the count scales by the host's spoke/side count over {@code of} (8 spokes
         * or 6 sides when {@code of} is unset). Returns at least 1, so a tiny host still gets its
         * effect.
         */
        public int countFor(int spokes, int sides) {
            if (follow == null) return count;
            final float value = follow.equals("sides") ? sides : spokes;
            // An unset or non-positive of falls back to 6 for sides and 8 for spokes.
            final float reference = of > 0F ? of : (follow.equals("sides") ? 6F : 8F);
            // Example: count 4 following spokes, with of unset, is authored for 8 spokes. A
            // 12-spoke host gets round(4 * 12 / 8) = 6, and a host with 0 or 1 spokes still gets
            // 1.
            return Math.max(1, Math.round(count * value / reference));
        }
    }

    /** How long each particle lives, in ticks, rolled between {@code min} and {@code max}. */
    public record Life(int min, int max) {
        public static final Life SECOND = new Life(20, 20);

        public int roll(float seed) {
            // seed runs from 0 to 1. With min 10, max 30 and seed 0.25, the life is 10 + round(5)
            // = 15 ticks.
            return min + Math.round((max - min) * seed);
        }

        static Life read(@Nullable JsonElement e, String path) {
            if (e == null) return SECOND;
            final float[] r = VfxTrack.rangeOf(e, path);
            // Both ends are rounded and held at 1 or more, so a particle always lives at least a
            // tick.
            return new Life(Math.max(1, Math.round(r[0])), Math.max(1, Math.round(r[1])));
        }

        public JsonElement write() {
            // A fixed life writes back as a plain number and a spread one as [min, max], both of
            // which read accepts.
            if (min == max) return new JsonPrimitive(min);
            final JsonArray a = new JsonArray();
            a.add(min);
            a.add(max);
            return a;
        }
    }

    /**
     * Where particles appear, relative to the anchor's origin. {@code angle} is a cone's half
     * angle, the funnel's taper, the helix's total turn or the arc's half width, in degrees.
     */
    public record Emitter(Shape shape, float radius, float height, float angle, boolean surface) {
        public enum Shape { POINT, SPHERE, RING, BOX, LINE, CONE, CYLINDER, DISC, DOME, FUNNEL, HELIX, ARC }
        public static final Emitter POINT = new Emitter(Shape.POINT, 0, 0, 0, false);

        public static Emitter read(@Nullable JsonObject o, String path) {
            if (o == null) return POINT;
            return new Emitter(
                    o.has("shape") ? VfxTrack.enumOf(Shape.class, o.get("shape"), path + ".shape") : Shape.POINT,
                    floatOf(o, "radius", 0F, path), floatOf(o, "height", 0F, path),
                    floatOf(o, "angle", 0F, path), boolOf(o, "surface", false, path)
            );
        }

        /**
         * A fresh spawn offset, with y as the shape's height axis.
         *
         * <p>{@code surface} keeps every sample on the shape's boundary rather than filling its
         * volume - a ring becomes a hoop, a sphere a shell, a cone a shell with a rim.
         */
        public Vec3 sample(Random rnd) {
            final double r = radius;
            switch (shape) {
                case POINT -> {
                    return Vec3.f_82478_;
                }
                case SPHERE -> {
                    // Uniform direction, not uniform radius, or most particles pile up at the core.
                    Vec3 dir = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian());
                    if (dir.m_82556_() < 1e-9) dir = new Vec3(0, 1, 0);
                    // The cube root keeps density even through the ball. surface puts every point
                    // at exactly r.
                    final double d = surface ? r : r * Math.cbrt(rnd.nextDouble());
                    return dir.m_82541_().m_82490_(d);
                }
                case RING -> {
                    final double a = rnd.nextDouble() * Math.PI * 2.0;
                    // height is the band's thickness inward from r: radius 2 with height 0.5 fills
                    // between 1.5 and 2.
                    final double d = surface ? r : r - rnd.nextDouble() * height;
                    return new Vec3(Math.cos(a) * d, 0, Math.sin(a) * d);
                }
                case BOX -> {
                    // x and z run from -r to r and y from 0 to height, so the box stands on the
                    // anchor rather than around it.
                    return new Vec3((rnd.nextDouble() * 2 - 1) * r, rnd.nextDouble() * height,
                            (rnd.nextDouble() * 2 - 1) * r);
                }
                case LINE -> {
                    return new Vec3(0, 0, (rnd.nextDouble() * 2 - 1) * r);
                }
                case CONE -> {
                    // A zero height is raised to 0.01 so the cone keeps an axis to sample along.
                    // The apex is at the origin and the cone widens upward.
                    final double h = rnd.nextDouble() * Math.max(0.01, height);
                    final double spread = Math.tan(Math.toRadians(angle)) * h;
                    final double a = rnd.nextDouble() * Math.PI * 2.0;
                    // The square root keeps density even across each circular slice instead of
                    // crowding the axis.
                    final double d = surface ? spread : spread * Math.sqrt(rnd.nextDouble());
                    return new Vec3(Math.cos(a) * d, h, Math.sin(a) * d);
                }
                case DISC -> {
                    final double a = rnd.nextDouble() * Math.PI * 2.0;
                    final double d = surface ? r : r * Math.sqrt(rnd.nextDouble());
                    return new Vec3(Math.cos(a) * d, 0, Math.sin(a) * d);
                }
                case CYLINDER -> {
                    final double a = rnd.nextDouble() * Math.PI * 2.0;
                    final double d = surface ? r : r * Math.sqrt(rnd.nextDouble());
                    return new Vec3(Math.cos(a) * d, rnd.nextDouble() * height, Math.sin(a) * d);
                }
                case DOME -> {
                    // Upper hemisphere: the shell, or the ball inside it.
                    Vec3 dir = new Vec3(rnd.nextGaussian(), Math.abs(rnd.nextGaussian()), rnd.nextGaussian());
                    if (dir.m_82556_() < 1e-9) dir = new Vec3(0, 1, 0);
                    final double d = surface ? r : r * Math.cbrt(rnd.nextDouble());
                    return dir.m_82541_().m_82490_(d);
                }
                case FUNNEL -> {
                    // Wall radius r - (height - h) * tan(angle), widening with height, never below r / 10.
                    final double h = rnd.nextDouble() * Math.max(0.01, height);
                    // Example: radius 1, height 2 and angle 20 give a wall of about 0.27 at the
                    // bottom and 1 at the top.
                    final double closed = Math.tan(Math.toRadians(angle)) * (height - h);
                    final double wall = Math.max(r * 0.1, r - closed);
                    final double a = rnd.nextDouble() * Math.PI * 2.0;
                    // A filled funnel draws from 55% to 100% of the wall, leaving its middle
                    // hollow.
                    final double d = surface ? wall : wall * (0.55 + 0.45 * rnd.nextDouble());
                    return new Vec3(Math.cos(a) * d, h, Math.sin(a) * d);
                }
                case HELIX -> {
                    // `angle` degrees of turn over `height`, two full turns when unset.
                    final double t = rnd.nextDouble();
                    final double turn = Math.toRadians(angle == 0 ? 720.0 : angle) * t;
                    // Example: angle 360 and height 3 make one full turn over three blocks.
                    return new Vec3(Math.cos(turn) * r, t * height, Math.sin(turn) * r);
                }
                case ARC -> {
                    // An unset angle gives a half width of 90 degrees, which is a half circle.
                    final double half = Math.toRadians(angle == 0 ? 90.0 : angle);
                    final double a = (rnd.nextDouble() * 2 - 1) * half;
                    final double d = surface ? r : r - rnd.nextDouble() * height;
                    // sin on x and cos on z centre the arc on +z.
                    return new Vec3(Math.sin(a) * d, 0, Math.cos(a) * d);
                }
                default -> {
                    return Vec3.f_82478_;
                }
            }
        }

        public JsonObject write() {
            final JsonObject o = new JsonObject();
            o.addProperty("shape", lower(shape));
            o.addProperty("radius", radius);
            o.addProperty("height", height);
            o.addProperty("angle", angle);
            o.addProperty("surface", surface);
            return o;
        }
    }

    /**
     * Where a particle sits over its life: {@code position} offsets it off the spawn point,
     * {@code velocity} travels it, {@code acceleration} grows that travel, and
     * {@code drag}/{@code gravity}/{@code orbit} act on it afterwards.
     */
    public record Motion(VfxTrack3 position, VfxTrack3 velocity, VfxTrack3 acceleration, float drag, float gravity, float orbit) {
        public static final Motion STILL = new Motion(VfxTrack3.ZERO, VfxTrack3.ZERO, VfxTrack3.ZERO, 0, 0, 0);

        static Motion read(@Nullable JsonObject o, String path) {
            if (o == null) return STILL;
            return new Motion(
                    VfxTrack3.read(o.get("position"), path + ".position", VfxTrack3.ZERO),
                    VfxTrack3.read(o.get("velocity"), path + ".velocity", VfxTrack3.ZERO),
                    VfxTrack3.read(o.get("acceleration"), path + ".acceleration", VfxTrack3.ZERO),
                    floatOf(o, "drag", 0F, path), floatOf(o, "gravity", 0F, path), floatOf(o, "orbit", 0F, path)
            );
        }

        public JsonObject write() {
            final JsonObject o = new JsonObject();
            o.add("position", position.write());
            o.add("velocity", velocity.write());
            o.add("acceleration", acceleration.write());
            o.addProperty("drag", drag);
            o.addProperty("gravity", gravity);
            o.addProperty("orbit", orbit);
            return o;
        }
    }

    public record Scale(VfxTrack3 size) {
        public static final Scale UNIT = new Scale(VfxTrack3.ONE);

        static Scale read(@Nullable JsonElement e, String path) {
            return e == null ? UNIT : new Scale(VfxTrack3.read(e, path, VfxTrack3.ONE));
        }

        public JsonElement write() {
            return size.write();
        }
    }

    /**
     * Card orientation. {@code roll} and {@code spin} are in degrees, applied about the face's
     * normal.
     */
    public record Rotation(VfxTrack roll, VfxTrack spin, Face face) {

        public enum Face {
            CAMERA,
            GROUND, VELOCITY, FIXED
        }

        public static final Rotation NONE = new Rotation(VfxTrack.ZERO, VfxTrack.ZERO, Face.CAMERA);

        static Rotation read(@Nullable JsonObject o, String path) {
            if (o == null) return NONE;
            return new Rotation(
                    o.has("roll") ? VfxTrack.read(o.get("roll"), path + ".roll") : VfxTrack.ZERO,
                    o.has("spin") ? VfxTrack.read(o.get("spin"), path + ".spin") : VfxTrack.ZERO,
                    o.has("face") ? VfxTrack.enumOf(Face.class, o.get("face"), path + ".face") : Face.CAMERA
            );
        }

        public JsonObject write() {
            final JsonObject o = new JsonObject();
            o.add("roll", roll.write());
            o.add("spin", spin.write());
            o.addProperty("face", lower(face));
            return o;
        }

        /**
         * The two in-plane axes of a card facing the way {@code face} asks, for a particle with a
         * {@code forward} and a {@code velocity}, rolled by {@code rollDeg}. Returns null for
         * {@code CAMERA}.
         */
        @Nullable
        public static Vec3[] cardAxes(Face face, Vec3 forward, Vec3 velocity, Vec3 toEye, float rollDeg) {
            Vec3 x; // the card's width edge
            Vec3 y; // the card's length edge
            Vec3 n; // the axis the roll turns about
            switch (face) {
                case CAMERA -> { return null; }
                case GROUND -> {
                    x = new Vec3(1, 0, 0);
                    y = new Vec3(0, 0, -1);
                    n = new Vec3(0, 1, 0);
                }
                case VELOCITY -> {
                    // A particle that is barely moving falls back to forward.
                    final Vec3 axis = velocity.m_82556_() > 1.0e-6 ? velocity.m_82541_() : forward;
                    Vec3 across = toEye.m_82537_(axis);
                    // Two fallbacks are tried in turn, so y is never built from a near-zero
                    // vector.
                    if (across.m_82556_() < 1e-8) {
                        across = new Vec3(0, 1, 0).m_82537_(axis);
                        if (across.m_82556_() < 1e-8) across = new Vec3(-1, 0, 0);
                    }
                    x = axis;
                    y = across.m_82541_();
                    n = axis;
                }
                default -> {
                    Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
                    if (right.m_82556_() < 1e-6) right = new Vec3(1, 0, 0);
                    right = right.m_82541_();
                    x = right;
                    y = right.m_82537_(forward).m_82541_();
                    n = forward;
                }
            }
            if (rollDeg != 0F) {
                final double a = Math.toRadians(rollDeg);
                final double c = Math.cos(a), s = Math.sin(a);
                // Each edge is turned about n. For VELOCITY, n is the width edge itself, so the
                // roll leaves x where it is and only turns y.
                if (face != Face.VELOCITY) x = x.m_82490_(c).m_82549_(n.m_82537_(x).m_82490_(s));
                y = y.m_82490_(c).m_82549_(n.m_82537_(y).m_82490_(s));
            }
            return new Vec3[]{x, y};
        }

        /** Which way a flat ring faces for the given face. */
        public static Vec3 ringNormal(Face face, Vec3 forward, Vec3 velocity, Vec3 toEye) {
            return switch (face) {
                case CAMERA -> toEye.m_82541_();
                case GROUND -> new Vec3(0, 1, 0);
                // Unlike cardAxes, a particle that is barely moving lies flat here rather than
                // following forward.
                case VELOCITY -> velocity.m_82556_() > 1.0e-6 ? velocity.m_82541_() : new Vec3(0, 1, 0);
                case FIXED -> forward;
            };
        }

        private static final Vec3 WORLD_UP = new Vec3(0, 1, 0);

        /**
         * A model's own axes for a face: right (model X), up (model Y) and out (model Z), squared
         * up against the world's up and rolled by {@code rollDeg}.
         */
        public static Vec3[] modelAxes(Face face, Vec3 forward, Vec3 velocity, Vec3 toEye, float rollDeg) {
            Vec3 fwd;        // model Z
            final Vec3 up;   // model Y
            switch (face) {
                case CAMERA -> {
                    // An eye at the particle itself falls back to +z.
                    fwd = toEye.m_82556_() > 1e-8 ? toEye.m_82541_() : new Vec3(0, 0, 1);
                    up = WORLD_UP;
                }
                case VELOCITY -> {
                    fwd = velocity.m_82556_() > 1.0e-6 ? velocity.m_82541_() : forward.m_82541_();
                    up = WORLD_UP;
                }
                case GROUND -> {
                    up = WORLD_UP;
                    final Vec3 along = velocity.m_82556_() > 1.0e-6 ? velocity : forward;
                    // GROUND keeps only the horizontal part. Travel straight up or down falls back
                    // to +z.
                    fwd = new Vec3(along.f_82479_, 0, along.f_82481_);
                    fwd = fwd.m_82556_() < 1e-8 ? new Vec3(0, 0, 1) : fwd.m_82541_();
                }
                default -> {
                    fwd = forward.m_82556_() > 1e-8 ? forward.m_82541_() : new Vec3(0, 0, 1);
                    up = WORLD_UP;
                }
            }
            Vec3 right = up.m_82537_(fwd);
            if (right.m_82556_() < 1e-8) right = new Vec3(1, 0, 0);
            right = right.m_82541_();
            Vec3 trueUp = fwd.m_82537_(right).m_82541_();
            if (rollDeg != 0F) {
                final double a = Math.toRadians(rollDeg);
                final double c = Math.cos(a), s = Math.sin(a);
                // The old right is kept in r because the next line still needs it. Both vectors
                // turn by the same angle within the plane they span.
                final Vec3 r = right.m_82490_(c).m_82549_(trueUp.m_82490_(s));
                trueUp = trueUp.m_82490_(c).m_82546_(right.m_82490_(s));
                right = r;
            }
            return new Vec3[]{right, trueUp, fwd};
        }
    }

    /** Tint, sampled by the particle's age over its life, with its own transparency curve. */
    public record Colour(List<Stop> stops, VfxTrack alpha, Blend blend) {

        public enum Blend { ADDITIVE, ALPHA, DECAL }

        public record Stop(float at, int rgb) {}

        public static final Colour WHITE = new Colour(List.of(new Stop(0, 0xFFFFFF)), VfxTrack.ONE, Blend.ADDITIVE);

        public int rgbAt(float t) {
            return rgbAt(stops, t);
        }

        /** Stops are already ordered by {@code at}. */
        public static int rgbAt(List<Stop> s, float t) {
            // A single stop, or a t at or before the first stop, returns the first colour.
            if (s.size() == 1 || t <= s.get(0).at()) return s.get(0).rgb();
            final int last = s.size() - 1;
            if (t >= s.get(last).at()) return s.get(last).rgb();
            int i = 0;
            while (i < last - 1 && s.get(i + 1).at() <= t) i++;
            final Stop a = s.get(i);
            final Stop b = s.get(i + 1);
            final float span = b.at() - a.at();
            final float f = span <= 0F ? 1F : (t - a.at()) / span;
            return lerp(a.rgb(), b.rgb(), f);
        }

        private static int lerp(int a, int b, float f) {
            // Each channel is interpolated and rounded on its own. 0xff0000 to 0x0000ff at 0.5
            // gives 0x800080.
            final int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
            final int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
            final int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
            return (r << 16) | (g << 8) | bl;
        }

        static Colour read(@Nullable JsonObject o, String path) {
            if (o == null) return WHITE;
            final List<Stop> stops = new ArrayList<>();
            if (o.has("rgb")) {
                // rgb wins when both rgb and gradient are given.
                stops.add(new Stop(0F, rgbOf(o.get("rgb"), path + ".rgb")));
            } else if (o.has("gradient")) {
                final JsonArray g = VfxTrack.array(o.get("gradient"), path + ".gradient", 1);
                for (int i = 0; i < g.size(); i++) {
                    final JsonArray stop = VfxTrack.array(g.get(i), path + ".gradient[" + i + "]", 2);
                    stops.add(new Stop(VfxTrack.number(stop.get(0), path + ".gradient[" + i + "][0]"),
                            rgbOf(stop.get(1), path + ".gradient[" + i + "][1]")));
                }
                // Sorted here because rgbAt walks the stops in order.
                stops.sort((a, b) -> Float.compare(a.at(), b.at()));
            } else {
                stops.add(new Stop(0F, 0xFFFFFF));
            }
            return new Colour(List.copyOf(stops),
                    o.has("alpha") ? VfxTrack.read(o.get("alpha"), path + ".alpha") : VfxTrack.ONE,
                    o.has("blend") ? VfxTrack.enumOf(Blend.class, o.get("blend"), path + ".blend") : Blend.ADDITIVE
            );
        }

        public JsonObject write() {
            final JsonObject o = new JsonObject();
            // A single stop is written as rgb and loses its at. Reading it back places it at 0,
            // which rgbAt ignores when there is only one stop.
            if (stops.size() == 1) {
                o.addProperty("rgb", hex(stops.get(0).rgb()));
            } else {
                final JsonArray g = new JsonArray();
                for (Stop stop : stops) {
                    final JsonArray s = new JsonArray();
                    s.add(stop.at());
                    s.add(hex(stop.rgb()));
                    g.add(s);
                }
                o.add("gradient", g);
            }
            o.add("alpha", alpha.write());
            o.addProperty("blend", lower(blend));
            return o;
        }

        /** Authors tint as {@code "#ff8800"} or a plain number of 0xRRGGBB. */
        static int rgbOf(JsonElement e, String path) {
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String s = e.getAsString().trim();
                if (s.startsWith("#")) s = s.substring(1);
                try {
                    // Masked to 24 bits, so "7f112233" reads as 0x112233.
                    return Integer.parseInt(s, 16) & 0xFFFFFF;
                } catch (NumberFormatException bad) {
                    throw new VfxFormatException(path, "'" + e.getAsString() + "' is not a colour like #ff8800");
                }
            }
            // A number is rounded, then masked: 16746496 reads as #ff8800.
            return Math.round(VfxTrack.number(e, path)) & 0xFFFFFF;
        }

        static String hex(int rgb) {
            // Zero-padded to six digits, so 0xff writes as #0000ff.
            return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
        }
    }

    /**
     * What is drawn for each particle: a card, geometry laid along a path, parts or a body, or a
     * named model.
     */
    public record Render(Kind kind, String texture, int across, int down, float fps,
                         float width, float length, float thickness, List<Part> parts,
                         @Nullable Body body, float light, Flip flip, Scroll scroll, String model,
                         float rim) {

        public enum Kind {
            SPRITE,
            RIBBON,
            RING,
            BEAM,
            COLUMN,
            HOOP,
            MESH,
            /** A model file under assets/inkwright/models/vfx, named by {@code model}. */
            MODEL,
            NONE,
            TICKS,
            BOLT,
            GLYPHS,
            DISTORT
        }

        public static final Render SPRITE = new Render(Kind.SPRITE, "core", 1, 1, 0,
                0.1F, 10F, 0.15F, List.of(), null, 0.6F, Flip.ALL, Scroll.NONE, "", 0F);

        /** The {@code light} a render gets when none is given. */
        public static final float MESH_LIGHT = 0.6F;

        /**
         * Each shorter constructor fills the last missing field with its default: model "", rim 0,
         * Scroll.NONE, then Flip.ALL.
         */
        public Render(Kind kind, String texture, int across, int down, float fps,
                      float width, float length, float thickness, List<Part> parts,
                      @Nullable Body body, float light, Flip flip, Scroll scroll, String model) {
            this(kind, texture, across, down, fps, width, length, thickness, parts, body, light, flip, scroll, model, 0F);
        }

        public Render(Kind kind, String texture, int across, int down, float fps,
                      float width, float length, float thickness, List<Part> parts,
                      @Nullable Body body, float light, Flip flip, Scroll scroll) {
            this(kind, texture, across, down, fps, width, length, thickness, parts, body, light, flip, scroll, "");
        }

        public Render(Kind kind, String texture, int across, int down, float fps,
                      float width, float length, float thickness, List<Part> parts,
                      @Nullable Body body, float light, Flip flip) {
            this(kind, texture, across, down, fps, width, length, thickness, parts, body, light, flip, Scroll.NONE);
        }

        public Render(Kind kind, String texture, int across, int down, float fps,
                      float width, float length, float thickness, List<Part> parts,
                      @Nullable Body body, float light) {
            this(kind, texture, across, down, fps, width, length, thickness, parts, body, light, Flip.ALL, Scroll.NONE);
        }

        /**
         * Rim brightening for a face: {@code rim} times the square of how far it is turned from
         * facing the viewer. Nothing for no rim or an unreadable facing.
         */
        public static float rimOf(double facing, float rim) {
            // facing returns -1 for a degenerate quad, and that gets no rim.
            if (rim <= 0F || facing < 0D) return 0F;
            // facing is held to 0..1 first. Example: rim 0.8 at facing 0.5 brightens by 0.8 * 0.25
            // = 0.2.
            final double away = 1D - Math.max(0D, Math.min(1D, facing));
            return (float) (rim * away * away);
        }

        static Render read(JsonObject o, String path) {
            if (o == null) return SPRITE;
            // A flipbook that is not an object is ignored.
            final JsonObject flip = o.has("flipbook") && o.get("flipbook").isJsonObject() ? o.getAsJsonObject("flipbook") : null;
            final List<Part> parts = new ArrayList<>();
            if (o.has("parts")) {
                final JsonArray p = VfxTrack.array(o.get("parts"), path + ".parts", 0);
                for (int i = 0; i < p.size(); i++) {
                    if (!p.get(i).isJsonObject())
                        throw new VfxFormatException(path + ".parts[" + i + "]", "expected a part object");
                    parts.add(Part.read(p.get(i).getAsJsonObject(), path + ".parts[" + i + "]"));
                }
            }
            final Kind kind = o.has("kind") ? VfxTrack.enumOf(Kind.class, o.get("kind"), path + ".kind") : Kind.SPRITE;
            final Body body;
            if (o.has("body")) {
                if (!o.get("body").isJsonObject())
                    throw new VfxFormatException(path + ".body", "expected a body object");
                if (kind != Kind.SPRITE)
                    throw new VfxFormatException(path + ".body", "a body turns a card into geometry; a " + lower(kind) + " cannot carry one");
                body = Body.read(o.getAsJsonObject("body"), path + ".body");
            } else {
                body = null;
            }
            final String model = o.has("model") && !o.get("model").isJsonNull() ? o.get("model").getAsString() : "";
            // A named model is checked against VfxModels for every kind, not only MODEL.
            if (!model.isEmpty() && !VfxModels.has(model))
                throw new VfxFormatException(path + ".model", "'" + model + "' is not a model in assets/inkwright/models/vfx; VfxModels has " + VfxModels.names());
            if (kind == Kind.MODEL && model.isEmpty())
                throw new VfxFormatException(path + ".model", "a model node must name a model");
            return new Render(kind, o.has("texture") ? o.get("texture").getAsString() : "core",
                    flip != null ? intOf(flip, "across", 1, path + ".flipbook") : intOf(o, "across", 1, path),
                    flip == null ? 1 : intOf(flip, "down", 1, path + ".flipbook"),
                    flip == null ? 0F : floatOf(flip, "fps", 0F, path + ".flipbook"),
                    floatOf(o, "width", 0.1F, path), floatOf(o, "length", 10F, path),
                    floatOf(o, "thickness", 0.15F, path), List.copyOf(parts), body,
                    Math.max(0F, Math.min(1F, floatOf(o, "light", MESH_LIGHT, path))),
                    Flip.read(flip, path + ".flipbook"),
                    Scroll.read(o.has("scroll") && o.get("scroll").isJsonObject() ? o.getAsJsonObject("scroll") : null, path + ".scroll"),
                    model, Math.max(0F, Math.min(1F, floatOf(o, "rim", 0F, path)))
            );
        }

        /**
         * {@code light} is written only for MESH and MODEL, and only when it differs from
         * {@link #MESH_LIGHT}; {@code rim} only for MESH.
         */
        public JsonObject write() {
            final JsonObject o = new JsonObject();
            o.addProperty("kind", lower(kind));
            o.addProperty("texture", texture);
            // A plain across with nothing else set is written flat, matching how it is read.
            if (down > 1 || fps != 0F || !flip.isAll()) {
                final JsonObject flip = new JsonObject();
                flip.addProperty("across", across);
                flip.addProperty("down", down);
                flip.addProperty("fps", fps);
                this.flip.write(flip);
                o.add("flipbook", flip);
            } else if (across > 1) {
                o.addProperty("across", across);
            }
            o.addProperty("width", width);
            o.addProperty("length", length);
            o.addProperty("thickness", thickness);
            if (!model.isEmpty()) o.addProperty("model", model);
            if ((kind == Kind.MESH || kind == Kind.MODEL) && light != MESH_LIGHT) o.addProperty("light", light);
            if (kind == Kind.MESH && rim != 0F) o.addProperty("rim", rim);
            if (scroll.on()) {
                final JsonObject s = new JsonObject();
                scroll.write(s);
                o.add("scroll", s);
            }
            if (!parts.isEmpty()) {
                final JsonArray p = new JsonArray();
                for (Part part : parts) p.add(part.write());
                o.add("parts", p);
            }
            if (body != null) o.add("body", body.write());
            return o;
        }

        /**
         * Scrolls a texture along its length. Off unless {@code tile} is positive; {@code tile}
         * is blocks per pass of the texture and {@code speed} passes per second.
         */
        public record Scroll(float tile, float speed) {
            public static final Scroll NONE = new Scroll(0F, 0F);

            static Scroll read(@Nullable JsonObject o, String path) {
                if (o == null) return NONE;
                return new Scroll(Math.max(0F, floatOf(o, "tile", 0F, path)), floatOf(o, "speed", 0F, path));
            }

            public boolean on() {
                return tile > 0F;
            }

            void write(JsonObject scroll) {
                scroll.addProperty("tile", tile);
                if (speed != 0F) scroll.addProperty("speed", speed);
            }

            /** {@code u} at {@code along} blocks, {@code age} ticks in. */
            public float u(double along, float age) {
                if (tile <= 0F) return 0F;
                // age over 20 is seconds. Example: tile 2, speed 1, along 3 and age 20 give 1.5 -
                // 1 = 0.5.
                return (float) (along / tile) - speed * age / 20F;
            }
        }

        /**
         * How a quad steps through a flipbook: {@code start} skips a fixed lead-in, {@code frames}
         * clips the sequence after it, {@code random} lets each particle begin up to that many
         * frames in, and {@code loop} wraps playback instead of holding the last frame.
         */
        public record Flip(int start, int frames, int random, boolean loop) {
            public static final Flip ALL = new Flip(0, 0, 0, true);
            /** Spreads a particle's seed before its frame offset is taken from it. */
            public static final float MIX = 7919F;

            static Flip read(@Nullable JsonObject o, String path) {
                if (o == null) return ALL;
                return new Flip(Math.max(0, intOf(o, "start", 0, path)),
                        Math.max(0, intOf(o, "frames", 0, path)),
                        Math.max(0, intOf(o, "random", 0, path)),
                        boolOf(o, "loop", true, path));
            }

            boolean isAll() {
                return equals(ALL);
            }

            void write(JsonObject flip) {
                if (start != 0) flip.addProperty("start", start);
                if (frames != 0) flip.addProperty("frames", frames);
                if (random != 0) flip.addProperty("random", random);
                if (!loop) flip.addProperty("loop", false);
            }

            /**
             * Frames in the sequence after {@code start}. {@code frames} can only tighten what is
             * there, so it is clamped to the grid.
             */
            public int span(int cells) {
                // start is clamped to the final cell so the span is never empty. With 16 cells,
                // start 4 and frames 20, rest is 12 and the span is 12.
                final int first = Math.min(start, cells - 1);
                final int rest = cells - first;
                return frames <= 0 ? rest : Math.min(frames, rest);
            }

            /** Where within the span a particle of this {@code seed} enters it. */
            public int offset(float seed, int span) {
                if (random <= 0 || span <= 1) return 0;
                // The fractional part of seed times MIX picks the entry frame. A negative seed
                // leaves h at or below zero, so it always enters at frame 0.
                final float h = (seed * MIX) % 1F;
                // h stays below 1, so k runs from 0 to random inclusive. With random 3 and h 0.6,
                // k is 2.
                final int k = (int) (h * (random + 1));
                return Math.max(0, Math.min(span - 1, Math.min(random, k)));
            }

            /**
             * The cell a quad shows: spread over its life by {@code t} without {@code fps}, else
             * stepped by {@code age}, looping or held on the last frame.
             */
            public int cell(int across, int down, float fps, float t, float age, float seed) {
                final int cells = Math.max(1, across) * Math.max(1, down);
                if (cells <= 1) return 0;
                final int first = Math.min(start, cells - 1);
                final int span = span(cells);
                final int off = offset(seed, span);
                final int idx;
                if (fps <= 0F) {
                    final int left = span - off;
                    // A t of 1 would land one past the span, so the index is held at left - 1.
                    // With span 8, off 2 and t 0.5, left is 6 and idx is 2 + 3 = 5.
                    idx = off + Math.min(left - 1, (int) (t * left));
                } else {
                    // age over 20 is seconds, so fps 10 at age 30 steps 15 frames. Looping wraps
                    // that modulo the span; otherwise it holds on the last frame.
                    final int step = (int) (age * fps / 20F);
                    idx = loop ? (off + step) % span : Math.min(span - 1, off + step);
                }
                return first + Math.max(0, idx);
            }
        }
    }

    /**
     * A card turned into geometry: a shape and a handful of parameters expanded into
     * {@link Part} records.
     */
    public record Body(Shape shape, Axis axis, float reach, float soft, float width,
                       float stretch, float core, int rays, int segments, int steps, float light, float head,
                       List<Part> parts) {

        public enum Shape { ORB, SHELL, SPINDLE, STAR, DOME }

        public enum Axis {
            RANDOM,
            VELOCITY,
            EFFECT,
            UP
        }

        public static final float CLOSED = 0.5F;

        /** Most rays a star may have. */
        public static final int MOST_RAYS = 32;

        /** The fixed key direction a body is lit from. */
        public static final Vec3 KEY = new Vec3(0.3, 1.0, 0.2).m_82541_();

        /** Profile keys along a dome's curve. */
        public static final int DOME_KEYS = 16;

        /**
         * Spindles and stars default to fewer segments and steps than orbs, shells and domes.
         */
        static Body read(JsonObject o, String path) {
            final Shape shape = o.has("shape") ? VfxTrack.enumOf(Shape.class, o.get("shape"), path + ".shape") : Shape.ORB;
            final boolean thin = shape == Shape.SPINDLE || shape == Shape.STAR;
            // Spindles default to 8 segments, stars to 6, and other shapes to 12. Three is the
            // floor for any authored value.
            final int segments = Math.max(3, intOf(o, "segments",
                    shape == Shape.SPINDLE ? 8 : (thin ? 6 : 12), path));
            final int steps = Math.max(1, intOf(o, "steps", thin ? 6 : 8, path));
            final float width = floatOf(o, "width", 0.25F, path);
            final float core = floatOf(o, "core", 0F, path);
            final int rays = Math.min(MOST_RAYS, Math.max(1, intOf(o, "rays", 3, path)));
            final float reach = Math.max(0, floatOf(o, "reach", 1.0F, path));
            final Axis axis = o.has("axis") ? VfxTrack.enumOf(Axis.class, o.get("axis"), path + ".axis") : Axis.RANDOM;
            final float soft = Math.max(0, floatOf(o, "soft", 1.0F, path));
            final float stretch = floatOf(o, "stretch", 0F, path);
            final float light = Math.max(0F, Math.min(1F, floatOf(o, "light", 0F, path)));
            // head is kept away from both tips, so the widest point never falls on an end.
            final float head = Math.max(0.05F, Math.min(0.95F, floatOf(o, "head", 0.5F, path)));
            // expand runs after every parameter has been clamped, so the generated parts only ever
            // see clamped values.
            return new Body(shape, axis, reach, soft, width, stretch, core, rays, segments, steps, light, head, expand(shape, reach, width, core, rays, segments, steps, head, path));
        }

        /**
         * Parts are not written. read rebuilds them through expand from these parameters, so they
         * always follow the shape.
         */
        public JsonObject write() {
            final JsonObject o = new JsonObject();
            o.addProperty("shape", lower(shape));
            o.addProperty("axis", lower(axis));
            o.addProperty("reach", reach);
            o.addProperty("soft", soft);
            o.addProperty("width", width);
            o.addProperty("stretch", stretch);
            o.addProperty("core", core);
            o.addProperty("rays", rays);
            o.addProperty("segments", segments);
            o.addProperty("steps", steps);
            o.addProperty("light", light);
            o.addProperty("head", head);
            return o;
        }

        /** A shape is sugar over the parts: this writes the lathe/orb records that ARE the shape. */
        static List<Part> expand(Shape shape, float reach, float width, float core, int rays, int segments, int steps,
                                 float head, String path) {
            final List<Part> out = new ArrayList<>();
            switch (shape) {
                case SPINDLE -> {
                    // One spindle along the local axis, offset back by half its reach.
                    out.add(Part.read(spindle("spindle", reach, width, head, segments, steps, 0F, 0F, 0F, 0F, -0.5F * reach),
                            path + ".parts[0]"));
                }
                case STAR -> {
                    /*
                     * Rays spread evenly over the upper hemisphere by the golden angle; each is a
                     * spindle yawed and pitched onto its direction and offset back by half its
                     * reach. A core orb is added when {@code core} is positive.
                     */
                    final double golden = Math.PI * (3.0 - Math.sqrt(5.0));
                    // Ray i sits at height 1 - (i + 0.5) / rays, so three rays sit at about 0.83,
                    // 0.5 and 0.17: all above the equator and none exactly at the pole. The golden
                    // angle turns each ray round from the one before.
                    for (int i = 0; i < rays; i++) {
                        final double y = 1.0 - (i + 0.5) / rays;
                        final double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
                        final double dx = Math.cos(golden * i) * r;
                        final double dz = Math.sin(golden * i) * r;
                        // Yaw comes from the ray's horizontal direction and pitch from its height.
                        // Pulling back by half the reach along the ray matches a lathe's centreZ
                        // of half its length, so each ray is centred on the origin.
                        out.add(Part.read(spindle("ray" + i, reach, width, 0.5F, segments, steps,
                                (float) Math.toDegrees(Math.atan2(dx, dz)), (float) -Math.toDegrees(Math.asin(y)),
                                (float) (-0.5 * reach * dx), (float) (-0.5 * reach * y), (float) (-0.5 * reach * dz)),
                                path + ".parts[" + i + "]"));
                    }
                    if (core > 0F) {
                        // The core is added after the rays, so its path index is rays.
                        out.add(Part.read(orb("core", core, 12, 8), path + ".parts[" + rays + "]"));
                    }
                }
                case ORB, SHELL -> {
                    // reach is the orb's diameter, so its radius is half of it.
                    out.add(Part.read(orb(lower(shape), 0.5F * reach, segments, steps), path + ".parts[0]"));
                }
                case DOME -> out.add(Part.read(dome(0.5F * reach, segments, steps), path + ".parts[0]"));
            }
            return List.copyOf(out);
        }

        /*
         * These build JSON part records, which expand re-reads through Part.read.
         */

        private static JsonObject orb(String name, float radius, int segments, int steps) {
            final JsonObject o = new JsonObject();
            o.addProperty("shape", "orb");
            o.addProperty("name", name);
            o.addProperty("radius", radius);
            o.addProperty("segments", segments);
            o.addProperty("steps", steps);
            // The orb is pulled back by its radius, the same amount centreZ gives for an ORB, so
            // it sits centred on the origin.
            o.add("offset", floats(0, 0, -radius));
            return o;
        }

        private static JsonObject dome(float radius, int segments, int steps) {
            final JsonArray curve = new JsonArray();
            // Takes DOME_KEYS + 1 keys with u running from 0 to 1 inclusive. They trace a quarter
            // circle from the full radius at the base down to zero at the top.
            for (int k = 0; k <= DOME_KEYS; k++) {
                final double u = k / (double) DOME_KEYS;
                curve.add(floats((float) u, (float) (radius * Math.sqrt(Math.max(0.0, 1.0 - u * u)))));
            }
            final JsonObject profile = new JsonObject();
            profile.add("curve", curve);
            profile.addProperty("interp", "linear");
            final JsonObject o = new JsonObject();
            o.addProperty("shape", "lathe");
            o.addProperty("name", "dome");
            o.addProperty("length", radius);
            o.add("profile", profile);
            o.addProperty("segments", segments);
            o.addProperty("steps", steps);
            o.add("offset", floats(0, 0, 0));
            return o;
        }

        private static JsonObject spindle(String name, float length, float width, float head,
                                          int segments, int steps, float yaw, float pitch, float ox, float oy, float oz) {
            final JsonObject profile = new JsonObject();
            // Five keys, zero at both tips and widest at head. With head 0.5 the widths are 0,
            // 0.75w, w, 0.75w and 0, at 0, 0.25, 0.5, 0.75 and 1.
            profile.add("curve", pairs(
                    0.0F, 0.0F,
                    0.5F * head, 0.75F * width,
                    head, width,
                    head + 0.5F * (1F - head), 0.75F * width,
                    1.0F, 0.0F));
            final JsonObject o = new JsonObject();
            o.addProperty("shape", "lathe");
            o.addProperty("name", name);
            o.addProperty("length", length);
            o.add("profile", profile);
            o.addProperty("segments", segments);
            o.addProperty("steps", steps);
            o.add("rotate", floats(yaw, pitch, 0));
            o.add("offset", floats(ox, oy, oz));
            return o;
        }

        private static JsonArray floats(float... values) {
            final JsonArray a = new JsonArray();
            for (float v : values) a.add(v);
            return a;
        }

        private static JsonArray pairs(float... flat) {
            final JsonArray a = new JsonArray();
            for (int i = 0; i + 1 < flat.length; i += 2) a.add(floats(flat[i], flat[i + 1]));
            return a;
        }

        /** A unit direction over the full sphere, fixed by {@code seed}. */
        public static Vec3 seededAxis(float seed) {
            // Seeds closer than a millionth apart truncate to the same long and so give the same
            // axis.
            final Random rnd = new Random((long) (seed * 1_000_000F));
            // A uniform z with a uniform angle spreads directions evenly over the sphere instead
            // of bunching them at the poles.
            final double z = rnd.nextDouble() * 2.0 - 1.0;
            final double a = rnd.nextDouble() * Math.PI * 2.0;
            final double s = Math.sqrt(Math.max(0.0, 1.0 - z * z));
            return new Vec3(s * Math.cos(a), z, s * Math.sin(a));
        }

        /** How squarely a quad faces the eye, 0 edge-on to 1 dead on, or -1 when degenerate. */
        public static double facing(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 eye) {
            final Vec3 n = c.m_82546_(a).m_82537_(d.m_82546_(b));
            final Vec3 view = eye.m_82546_(a.m_82549_(b).m_82549_(c).m_82549_(d).m_82490_(0.25));
            final double ln = n.m_82553_();
            final double vl = view.m_82553_();
            if (ln < 1.0e-12 || vl < 1.0e-9) return -1.0; // degenerate reads invisible, not either way
            // The absolute value makes a quad seen from its back read the same as one seen from
            // its front.
            return Math.abs(n.m_82526_(view)) / (ln * vl);
        }

        /** The {@link #KEY} light's answer for a normal, on the same curve as {@link #lighting}. */
        public static float lightOf(Vec3 normal, float light) {
            final double ln = normal.m_82553_();
            // A zero-length normal reads fully lit instead of dividing by zero.
            if (ln < 1.0e-9) return 1F;
            // Maps the key's cosine from -1..1 onto 0..1 and squares it. light blends between a
            // flat 1 and that curve: with light 0.6, a face turned fully away reads 0.4 and one
            // facing the key reads 1.
            final double w = 0.5 + 0.5 * (normal.m_82526_(KEY) / ln);
            return (float) (1.0 - light + light * w * w);
        }

        /** How squarely a quad turns to the {@link #KEY}, with its outward side taken from {@code centre}. */
        public static double lighting(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 centre, float light) {
            final Vec3 n = c.m_82546_(a).m_82537_(d.m_82546_(b));
            final double ln = n.m_82553_();
            if (ln < 1.0e-12) return -1.0; // degenerate reads invisible, like facing
            // The winding doesn't say which side is outward, so take it from the direction to the centre.
            final Vec3 mid = a.m_82549_(b).m_82549_(c).m_82549_(d).m_82490_(0.25);
            final double side = n.m_82526_(mid.m_82546_(centre)) < 0 ? -1.0 : 1.0;
            final double w = 0.5 + 0.5 * (side * (n.m_82526_(KEY) / ln));
            return 1.0 - light + light * w * w;
        }

        /**
         * Per-vertex facings from per-quad ones: each vertex averages the non-negative facings of
         * the quads around it, or reads -1 when none has one.
         *
         * <p>{@code quads} is {@code steps * segments}, indexed {@code row * segments + column}.
         */
        public static double[] vertexFacings(double[] quads, int segments, int steps) {
            final double[] out = new double[(steps + 1) * (segments + 1)];
            for (int i = 0; i <= steps; i++) {
                for (int k = 0; k <= segments; k++) {
                    // Columns wrap, so the last vertex in a row shares the seam with the first.
                    // With 10 segments, k 0 and k 10 both average columns 9 and 0.
                    final int column = k % segments;
                    final int before = (column + segments - 1) % segments;
                    double sum = 0;
                    int n = 0;
                    // Rows do not wrap, so the first and last vertex rows see only one row of
                    // quads.
                    for (int row = i - 1; row <= i; row++) {
                        if (row < 0 || row >= steps) continue;
                        final double left = quads[row * segments + before];
                        final double right = quads[row * segments + column];
                        if (left >= 0) {
                            sum += left;
                            n++;
                        }
                        if (right >= 0) {
                            sum += right;
                            n++;
                        }
                    }
                    // Quads reading -1 are left out of the average rather than pulling it down.
                    out[i * (segments + 1) + k] = n == 0 ? -1 : sum / n;
                }
            }
            return out;
        }

        /** A body's alpha for a facing; halved when blended additively. */
        public float alphaAt(float alpha, double facing, boolean additive) {
            final double f = Math.max(0, Math.min(1, facing));
            // Shells and domes peak between face-on and edge-on; other shapes brighten face-on.
            final boolean banded = shape == Shape.SHELL || shape == Shape.DOME;
            // 4f(1 - f) is 0 at both ends and 1 at f = 0.5. soft is an exponent: values above 1
            // narrow the peak and values below 1 widen it.
            final double k = banded ? Math.pow(4.0 * f * (1.0 - f), soft) : Math.pow(f, soft);
            final double a = alpha * k;
            // Additive blending halves the alpha. Otherwise 1 - sqrt(1 - a) eases it down: a of
            // 0.75 gives 0.5, a of 1 gives 1, and anything above 1 is held at 1 by the max.
            return (float) (additive ? a * 0.5 : 1.0 - Math.sqrt(Math.max(0.0, 1.0 - a)));
        }
    }

    /** A single primitive of a mesh: a lathe, orb, blade, arc, helix or disc. */
    public record Part(Shape shape, String name, float length, VfxTrack profile, VfxTrack thickness,
                       float radius, float width, float start, float sweep, float turns,
                       int segments, int steps, float[] offset, float[] rotate,
                       String texture,
                       @Nullable Colour colour, @Nullable Colour.Blend blend,
                       float[] tile,
                       float scroll) {

        public enum Shape {
            LATHE,
            ORB,
            BLADE,
            ARC,
            HELIX,
            DISC;
        }

        /** The whole texture once. */
        public static final float[] ONCE = {1F, 1F};

        /** A part without tiling or scroll. */
        public Part(Shape shape, String name, float length, VfxTrack profile, VfxTrack thickness,
                    float radius, float width, float start, float sweep, float turns,
                    int segments, int steps, float[] offset, float[] rotate, String texture,
                    @Nullable Colour colour, @Nullable Colour.Blend blend) {
            this(shape, name, length, profile, thickness, radius, width, start, sweep, turns,
                    segments, steps, offset, rotate, texture, colour, blend, ONCE, 0F);
        }

        /** {@code u} along the strip and {@code v} across it, past tiling and past scroll. */
        public float u(float u, float clock) {
            // Same form as Scroll.u: tile 2 and scroll 0.5 at clock 40 give u * 2 - 1.
            return u * tile[0] - scroll * clock / 20F;
        }

        public float v(float v) {
            return v * tile[1];
        }

        public boolean tiles() {
            // Scroll on its own makes a part count as tiling, even at ONCE.
            return tile[0] != 1F || tile[1] != 1F || scroll != 0F;
        }

        private static float[] tileOf(JsonObject o, String path) {
            if (!o.has("tile")) return ONCE;
            final JsonElement e = o.get("tile");
            if (e.isJsonPrimitive()) {
                // A single number tiles both ways. Every factor is held at 0.01 or more.
                final float both = Math.max(0.01F, VfxTrack.number(e, path + ".tile"));
                return new float[]{both, both};
            }
            final JsonArray a = VfxTrack.array(e, path + ".tile", 2);
            return new float[]{
                    Math.max(0.01F, VfxTrack.number(a.get(0), path + ".tile[0]")),
                    Math.max(0.01F, VfxTrack.number(a.get(1), path + ".tile[1]"))
            };
        }

        public static Part read(JsonObject o, String path) {
            return new Part(
                    o.has("shape") ? VfxTrack.enumOf(Shape.class, o.get("shape"), path + ".shape") : Shape.LATHE,
                    o.has("name") ? o.get("name").getAsString() : "part",
                    floatOf(o, "length", 1F, path),
                    o.has("profile") ? VfxTrack.read(o.get("profile"), path + ".profile") : VfxTrack.fixed(0.1F),
                    o.has("thickness") ? VfxTrack.read(o.get("thickness"), path + ".thickness") : VfxTrack.ZERO,
                    floatOf(o, "radius", 0.5F, path),
                    floatOf(o, "width", 0.1F, path),
                    floatOf(o, "start", 0F, path),
                    floatOf(o, "sweep", 360F, path),
                    floatOf(o, "turns", 3F, path),
                    Math.max(3, intOf(o, "segments", 10, path)),
                    Math.max(1, intOf(o, "steps", 12, path)),
                    triple(o, "offset", path),
                    triple(o, "rotate", path),
                    o.has("texture") ? o.get("texture").getAsString() : "",
                    o.has("colour") && o.get("colour").isJsonObject()
                            ? Colour.read(o.getAsJsonObject("colour"), path + ".colour") : null,
                    o.has("blend") ? VfxTrack.enumOf(Colour.Blend.class, o.get("blend"), path + ".blend") : null,
                    tileOf(o, path),
                    floatOf(o, "scroll", 0F, path)
            );
        }

        /**
         * The part's centre along its axis: the radius for an ORB, half the length for a lathe,
         * blade or helix, and 0 for an arc or disc.
         */
        public float centreZ() {
            // The switch covers every Shape, so a new Shape will not compile until it is given a
            // centre.
            return switch (shape) {
                case ORB -> radius;
                case ARC, DISC -> 0;
                case LATHE, BLADE, HELIX -> 0.5F * length;
            };
        }

        private static float[] triple(JsonObject o, String key, String path) {
            if (!o.has(key)) return new float[]{0, 0, 0};
            final JsonArray a = VfxTrack.array(o.get(key), path + "." + key, 3);
            return new float[]{
                    VfxTrack.number(a.get(0), path + "." + key + "[0]"),
                    VfxTrack.number(a.get(1), path + "." + key + "[1]"),
                    VfxTrack.number(a.get(2), path + "." + key + "[2]")
            };
        }

        public JsonObject write() {
            final JsonObject o = new JsonObject();
            o.addProperty("shape", lower(shape));
            o.addProperty("name", name);
            o.addProperty("length", length);
            o.add("profile", profile.write());
            o.add("thickness", thickness.write());
            o.addProperty("radius", radius);
            o.addProperty("width", width);
            o.addProperty("start", start);
            o.addProperty("sweep", sweep);
            o.addProperty("turns", turns);
            o.addProperty("segments", segments);
            o.addProperty("steps", steps);
            o.add("offset", list(offset));
            o.add("rotate", list(rotate));
            if (!texture.isEmpty()) o.addProperty("texture", texture);
            if (colour != null) o.add("colour", colour.write());
            if (blend != null) o.addProperty("blend", lower(blend));
            if (tile[0] != 1F || tile[1] != 1F) {
                final JsonArray t = new JsonArray();
                t.add(tile[0]);
                t.add(tile[1]);
                o.add("tile", t);
            }
            if (scroll != 0F) o.addProperty("scroll", scroll);
            return o;
        }

        private static JsonArray list(float[] v) {
            final JsonArray a = new JsonArray();
            for (float f : v) a.add(f);
            return a;
        }
    }

    /** A sound event played with the node; an empty event means no sound. */
    public record Sound(String event, float volume, float pitch) {
        public static final Sound NONE = new Sound("", 1F, 1F);

        public boolean present() {
            return !event.isEmpty();
        }

        static Sound read(@Nullable JsonObject o, String path) {
            if (o == null) return NONE;
            return new Sound(o.has("event") ? o.get("event").getAsString() : "",
                    floatOf(o, "volume", 1F, path),
                    floatOf(o, "pitch", 1F, path));
        }

        public JsonObject write() {
            final JsonObject o = new JsonObject();
            o.addProperty("event", event);
            o.addProperty("volume", volume);
            o.addProperty("pitch", pitch);
            return o;
        }
    }

    /**
     * A node that spawns another node, or - for an {@code effect:} child - a whole
     * {@link VfxEffect}. {@code when} says where in the parent's life it fires and {@code every}
     * how often.
     */
    public record Child(VfxNode node, When when, int every, String effect, Orient orient) {

        public enum When { BIRTH, DEATH, ALWAYS }

        public enum Orient { EFFECT, VELOCITY, REVERSE, UP, DOWN }

        /** Either a node spawned into the same anchor, or an effect spawned from it. */
        public boolean isEffect() {
            return effect != null;
        }

        static Child read(JsonObject o, String path) {
            // A primitive effect makes an effect child with no node. Any other child object is
            // read as a whole node, with when, every and orient sitting beside its node keys.
            final String effect = o.has("effect") && o.get("effect").isJsonPrimitive() ? o.get("effect").getAsString() : null;
            return new Child(effect == null ? VfxNode.read(o, path) : null,
                    o.has("when") ? VfxTrack.enumOf(When.class, o.get("when"), path + ".when") : When.BIRTH,
                    intOf(o, "every", 4, path), effect,
                    o.has("orient") ? VfxTrack.enumOf(Orient.class, o.get("orient"), path + ".orient") : Orient.EFFECT);
        }

        public JsonObject write() {
            // A node child writes the node's own keys, and the child keys are added into the same
            // object.
            final JsonObject o = effect != null ? new JsonObject() : node.write();
            if (effect != null) o.addProperty("effect", effect);
            o.addProperty("when", lower(when));
            o.addProperty("every", every);
            if (orient != Orient.EFFECT) o.addProperty("orient", lower(orient));
            return o;
        }
    }

    public static VfxNode read(JsonObject o, String path) {
        // The node object itself must be present, unlike its sections.
        if (o == null) throw new VfxFormatException(path, "expected a node object");
        final List<Child> children = new ArrayList<>();
        if (o.has("children")) {
            final JsonArray c = VfxTrack.array(o.get("children"), path + ".children", 0);
            for (int i = 0; i < c.size(); i++) {
                if (!c.get(i).isJsonObject())
                    throw new VfxFormatException(path + ".children[" + i + "]", "expected a node object");
                children.add(Child.read(c.get(i).getAsJsonObject(), path + ".children[" + i + "]"));
            }
        }
        return new VfxNode(
                o.has("name") ? o.get("name").getAsString() : "node",
                Spawn.read(object(o, "spawn"), path + ".spawn"),
                Life.read(o.get("life"), path + ".life"),
                Emitter.read(object(o, "emitter"), path + ".emitter"),
                Motion.read(object(o, "motion"), path + ".motion"),
                Scale.read(o.get("scale"), path + ".scale"),
                Rotation.read(object(o, "rotation"), path + ".rotation"),
                Colour.read(object(o, "colour"), path + ".colour"),
                Render.read(object(o, "render"), path + ".render"),
                Sound.read(object(o, "sound"), path + ".sound"),
                List.copyOf(children)
        );
    }

    public JsonObject write() {
        final JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.add("spawn", spawn.write());
        o.add("life", life.write());
        o.add("emitter", emitter.write());
        o.add("motion", motion.write());
        o.add("scale", scale.write());
        o.add("rotation", rotation.write());
        o.add("colour", colour.write());
        o.add("render", render.write());
        // Sound is written only when present and children only when there are any, so a plain node
        // stays short.
        if (sound.present()) o.add("sound", sound.write());
        if (!children.isEmpty()) {
            final JsonArray c = new JsonArray();
            for (Child child : children) c.add(child.write());
            o.add("children", c);
        }
        return o;
    }

    /** How long this node and its children can stay alive, in ticks. */
    public int longestLife() {
        // Non-positive durations add nothing. Example: delay 10, duration 40, life max 30 and a
        // longest child of 25 give 105.
        int mine = spawn.delay() + (spawn.duration() > 0 ? spawn.duration() : 0) + life.max();
        int under = 0;
        // Effect children are counted as 40 ticks.
        for (Child child : children) under = Math.max(under, child.node() == null ? 40 : child.node().longestLife());
        return mine + under;
    }

    private static JsonObject object(JsonObject o, String key) {
        final JsonElement e = o.get(key);
        // A section that is present but not an object reads as absent, so it takes its default
        // instead of failing.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static int intOf(JsonObject o, String key, int fallback, String path) {
        // Rounded, so 2.6 reads as 3.
        return o.has(key) ? Math.round(VfxTrack.number(o.get(key), path + "." + key)) : fallback;
    }

    static float floatOf(JsonObject o, String key, float fallback, String path) {
        return o.has(key) ? VfxTrack.number(o.get(key), path + "." + key) : fallback;
    }

    /** A flag is a JSON boolean, never a number or a string. */
    static boolean boolOf(JsonObject o, String key, boolean fallback, String path) {
        if (!o.has(key)) return fallback;
        final JsonElement e = o.get(key);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        throw new VfxFormatException(path + "." + key, "expected true or false, got " + e);
    }

    static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }
}
