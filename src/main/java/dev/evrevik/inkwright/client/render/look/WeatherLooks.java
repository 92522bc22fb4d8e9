/*
 * Draws the client-side looks for a set of weather spell figures, one nested FigureLook class per
 * figure. Each draw method branches on the effect's kind, paints only with shared helpers, returns
 * false for a kind it does not handle and true otherwise. Colour and position come from BookLooksA
 * through the small delegates below. The one shared mutable state is RIMED, a cache of open block
 * faces keyed by seed, which Hoarfrost fills through faces(). The clock, level and forecast
 * helpers fall back to the effect's own ticks when no game is running, so the looks can also be
 * drawn offline.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Looks for the weather figures: frost, tide, squall, weather eye,
 * snowline, levee, fog, broken cloud, spring head, drought, slush and weir.
 */
public final class WeatherLooks {
    /**
     * No instances; everything here is static or nested.
     */
    private WeatherLooks() {}

    /**
     * These five delegates let the figure classes write red(fx) or at(fx) without naming
     * BookLooksA each time; they add no logic of their own.
     */
    private static float red(Sfx.Effect fx) { return BookLooksA.red(fx); }
    private static float green(Sfx.Effect fx) { return BookLooksA.green(fx); }
    private static float blue(Sfx.Effect fx) { return BookLooksA.blue(fx); }
    private static net.minecraft.world.phys.Vec3 at(Sfx.Effect fx) { return BookLooksA.at(fx); }
    private static net.minecraft.world.phys.Vec3 end(Sfx.Effect fx) { return BookLooksA.end(fx); }

    /** Dust and heavier matter — the painted puff. */
    static final ResourceLocation DUST =
            InkCover.generated("dust_puff");

    /** Water that leaves the ground in spray. */
    static final ResourceLocation SPLASH =
            InkCover.generated("water_splash");

    /** A clod of earth. */
    static final ResourceLocation CLOD =
            InkCover.generated("fallow_ground_1");

    /** Stone. */
    static final ResourceLocation STONE =
            InkCover.generated("slate");

    /** Frames run once over the spell's life. */
    static int frameOf(float age, float life) {
        // Maps age over life onto frames 0..63 and clamps both ends. For age 10 and life 20 it
        // gives 0.5 * 63 = 31.5, cast to 31. A life of 0 or less is raised to 1, so it never
        // divides by zero, and any age past life holds at frame 63.
        return Math.max(0, Math.min(63, (int) ((age / Math.max(1f, life)) * 63)));
    }

    /**
     * World time with the partial tick carried over, so falling things
     * move smoothly; offline it falls back to the effect's own age.
     */
    static float clock(Sfx.Effect fx, float t) {
        // Any Throwable, not only a missing level, drops through to the age-based fallback, so a
        // caller without a running client still gets a value.
        try {
            var mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91073_ != null) {
                // The long reading is taken modulo 72000 before it becomes a float. Below 72000 a
                // float still resolves steps of about 0.008, so the fractional part added next
                // still moves things smoothly. A raw large value cast to float would swallow that
                // fraction.
                return (mc.f_91073_.m_46467_() % 72000L)
                        + mc.m_91296_();
            }
        } catch (Throwable ignored) {
            // No game — an offline caller; age is all there is
        }
        // The offline fallback scales progress by the effect's tick count. For t = 0.5 and 40
        // ticks it returns 20. A count of 0 is raised to 1.
        return t * Math.max(1, fx.ticks());
    }

    /** The world, when there is one (null for an offline caller). */
    private static ClientLevel level() {
        // Returns null both when no client instance exists and when calling into it throws.
        // faces() and forecast() test for that null before they read anything.
        try {
            var mc = Minecraft.m_91087_();
            return mc == null ? null : mc.f_91073_;
        } catch (Throwable noGame) {
            return null;
        }
    }

    /**
     * The screen roll that lines a sprite up with {@code trail} as seen
     * from the eye.
     */
    static float rollAlong(net.minecraft.world.phys.Vec3 at,
                           net.minecraft.world.phys.Vec3 eye,
                           net.minecraft.world.phys.Vec3 trail) {
        // With no eye there is no view direction, so the roll is 0 and the sprite keeps its
        // default orientation.
        if (eye == null) return 0f;
        net.minecraft.world.phys.Vec3 fwd = at.m_82546_(eye);
        // Degenerate cases, where the sprite sits on the eye or the view lines up with Waters.UP,
        // return 0. This keeps the normalisations below from working on a near-zero vector.
        if (fwd.m_82556_() < 1e-6) return 0f;
        fwd = fwd.m_82541_();
        net.minecraft.world.phys.Vec3 right = fwd.m_82537_(Waters.UP);
        if (right.m_82556_() < 1e-6) return 0f;
        right = right.m_82541_();
        net.minecraft.world.phys.Vec3 up = right.m_82537_(fwd).m_82541_();
        // atan2 of the trail's components along the screen's right and up gives the angle in
        // screen space. A trail lying wholly along up gives 0 degrees, and one lying wholly along
        // right gives 90.
        return (float) Math.toDegrees(Math.atan2(trail.m_82526_(right), trail.m_82526_(up)));
    }

    /** A painted puff of matter, its tint scaled by the light where it stands. */
    static void matter(PoseStack pose, MultiBufferSource buffers, ResourceLocation sheet,
                              net.minecraft.world.phys.Vec3 at, float half, int frame,
                              float roll, float r, float g, float b, float alpha) {
        // The three colour channels are multiplied by the same light factor and alpha is left
        // alone, so dark spots dim the puff without making it more see-through.
        float k = Shapes.lightAt(at);
        InkCover.puff(pose, buffers, sheet, at, half, frame, roll,
                r * k, g * k, b * k, alpha);
    }

    /** Steam and mist: a near-white wisp, lit by its spot but never darker than 0.35. */
    static void steam(PoseStack pose, MultiBufferSource buffers,
                              net.minecraft.world.phys.Vec3 at, float half, float roll, float alpha) {
        // The 0.35 floor keeps mist visible in darkness. A spot whose light factor is 0.1 still
        // draws at 0.35 of the near-white tint.
        float k = Math.max(0.35f, Shapes.lightAt(at));
        InkCover.wisp(pose, buffers, at, half, roll,
                0.93f * k, 0.94f * k, 0.96f * k, alpha);
    }

    /**
     * One clod of earth: an upright quad standing on {@code foot},
     * {@code wide} along {@code along}, leaning toward {@code in}, lit
     * at its middle.
     */
    static void clod(PoseStack pose, MultiBufferSource buffers,
                            ResourceLocation art, net.minecraft.world.phys.Vec3 foot,
                            net.minecraft.world.phys.Vec3 along, net.minecraft.world.phys.Vec3 in,
                            float wide, float high, float lean, float alpha) {
        // Nearly invisible or barely risen clods are skipped before any vectors are built. Levee
        // relies on this for clods in their first instant of rising.
        if (alpha <= 0.003f || high <= 0.02f) return;
        net.minecraft.world.phys.Vec3 a = along.m_82541_().m_82490_(wide * 0.5);
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0, high, 0)
                .m_82549_(in.m_82541_().m_82490_(lean));
        // The base is sunk a little below the foot so it meets the ground.
        net.minecraft.world.phys.Vec3 f0 = foot.m_82546_(a).m_82520_(0, -0.15, 0);
        // The four corners are the two sunk base points, each raised by the height-plus-lean
        // vector, so the quad's top edge is shifted toward in by lean while the base stays on the
        // ground line.
        net.minecraft.world.phys.Vec3 f1 = foot.m_82549_(a).m_82520_(0, -0.15, 0);
        // Light is sampled half way up the clod rather than at its foot, which sits just below
        // ground and could read as darker than the visible face.
        float k = Shapes.lightAt(foot.m_82520_(0, high * 0.5, 0));
        Billboards.quad(pose, buffers, InkwrightRenderTypes.groundDecal(art),
                f0.m_82549_(up), f0, f1, f1.m_82549_(up),
                // A cell of the texture; more of it shows as the clod rises.
                0.28f, 0.72f, 0.30f, 0.30f + 0.44f * Math.min(1f, high / 1.9f),
                k, k, k, alpha, k, k, k, alpha);
    }

    /** A solid block face open to the air, its outward normal, and its
     *  distance from the middle. */
    private record Face(net.minecraft.world.phys.Vec3 at,
                        net.minecraft.world.phys.Vec3 normal, double out) {}

    /** The faces found around a seed, and the game time they were read. */
    private record Rimed(long read, List<Face> faces) {}

    /**
     * Face lists keyed by seed, so every Hoarfrost draw of the same spot reuses one scan. Entries
     * are replaced after 40 ticks and the whole map is emptied once it grows past 32 entries.
     */
    private static final Map<Long, Rimed> RIMED =
            new HashMap<>();

    /** The most faces kept, nearest first. */
    private static final int MOST_FACES = 160;

    /** How far the tide reaches. */
    static final float TIDE_REACH = 10f;

    /** How far a levee lays its clods. */
    static final float LEVEE_LAID = 13.0f;

    /** How far the long drought's heat reaches. */
    static final float DROUGHT_REACH = 10.0f;

    /** How far a slush field reaches. */
    static final float SLUSH_REACH = 8.0f;

    /**
     * The open block faces within {@code reach} of {@code c}, nearest
     * first; cached per seed and read again after 40 ticks.
     */
    private static List<Face> faces(net.minecraft.world.phys.Vec3 c, float reach, long seed) {
        // Offline there is no world to scan, so the result is empty and Hoarfrost draws only its
        // ground field and free twinkles.
        var level = level();
        if (level == null) return List.of();
        long now = level.m_46467_();
        Rimed known = RIMED.get(seed);
        // A cached list is reused only while now lies from its read time up to 39 ticks later.
        // Read at 100, it serves ticks 100 to 139 and is rebuilt at 140. If the time reads lower
        // than the stored time, the list is rebuilt at once.
        if (known != null && now >= known.read() && now - known.read() < 40) {
            return known.faces();
        }
        // Clearing everything, rather than evicting one entry, caps the map at 33 entries after
        // the put below.
        if (RIMED.size() > 32) RIMED.clear();
        BlockPos middle = BlockPos.m_274446_(c);
        // The scan covers a cube of side 2r + 1 around middle, and the sphere test trims it. A
        // reach of 3.5 gives r = 4, so 729 cells are tested.
        int r = (int) Math.ceil(reach);
        List<Face> found = new ArrayList<>();
        BlockPos.MutableBlockPos seat = new BlockPos.MutableBlockPos();
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    // Compares squared offsets with the squared float reach, so fractional reaches
                    // trim the cube's corners exactly, with no square root per cell.
                    if (x * x + y * y + z * z > reach * reach) continue;
                    seat.m_122178_(middle.m_123341_() + x,
                            middle.m_123342_() + y,
                            middle.m_123343_() + z);
                    if (!level.m_8055_(seat)
                            .m_60804_(level, seat)) {
                        continue;
                    }
                    for (Direction side : Direction.values()) {
                        // Undersides are never collected, so frost forms only on tops and walls.
                        if (side == Direction.DOWN) continue;
                        // The top of the floor just under the middle is skipped.
                        if (side == Direction.UP && y == -1) {
                            // The layer one block below middle is taken as the floor the spell
                            // stands on. Its tops are left to the ground field that Hoarfrost
                            // draws separately, so that frost is not doubled.
                            continue;
                        }
                        // A face counts only if the neighbouring block on that side fails the same
                        // test the seat passed. Faces between two such blocks are skipped.
                        BlockPos open = seat.m_121945_(side);
                        if (level.m_8055_(open)
                                .m_60804_(level, open)) {
                            continue;
                        }
                        net.minecraft.world.phys.Vec3 n =
                                new net.minecraft.world.phys.Vec3(side.m_122429_(),
                                        side.m_122430_(), side.m_122431_());
                        // The decal point is the block's centre pushed half a block along the
                        // side's normal, which lands it on the middle of that face.
                        net.minecraft.world.phys.Vec3 on = net.minecraft.world.phys.Vec3
                                .m_82512_(seat)
                                .m_82549_(n.m_82490_(0.5));
                        // out is the distance from the spell's centre to this face point. The sort
                        // and Hoarfrost's growth timing both use it.
                        found.add(new Face(on, n, on.m_82554_(c)));
                    }
                }
            }
        }
        // Sorting by distance makes list order equal spreading order, so index i in Hoarfrost's
        // loops also ranks how early a face frosts.
        found.sort(Comparator.comparingDouble(Face::out));
        // Only the 160 nearest faces are kept. The kept sublist is copied into its own ArrayList,
        // so the cache does not hold a view onto the larger list.
        List<Face> kept = found.size() > MOST_FACES
                ? new ArrayList<>(found.subList(0, MOST_FACES)) : found;
        RIMED.put(seed, new Rimed(now, kept));
        return kept;
    }

    /**
     * Hoarfrost: frost spreads over the ground and up the nearby walls,
     * with twinkling points; the burst is a puff of steam, the haze a
     * pale rolling bank.
     */
    public static final class Hoarfrost implements FigureLook {

        /**
         * For frost the standing value climbs with stood at one twentieth per unit and stops at
         * 0.50, so stood 6 gives 0.30 and anything from 10 up gives 0.50. Other kinds use the
         * figure default for their kind.
         */
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.FROST
                    ? Math.min(0.50f, stood / 20f) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Only the frost kind is claimed as drawn by this look itself; the other kinds keep
            // the default handling.
            return fx.kind() == Sfx.Kind.FROST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.FROST) {
                // played records whether the authored figure took over. The ground and wall frost
                // below are still drawn either way, and only the twinkles are skipped.
                boolean played = EffekMarks.figure(fx, "fig_hoarfrost_frost");
                float strength = FigureLook.held(t, 0.5f);
                // progress reaches 1 at t = 0.5, so all spreading happens in the first half of the
                // effect.
                float progress = Math.min(1f, t * 2);
                long seed = GroundDecals.seedOf(fx.x(), fx.y(), fx.z());
                float reach = fx.radius();
                // Frost over the ground.
                GroundDecals.field(pose, buffers, GroundDecals.FROST, c,
                        reach, seed, progress, false, strength * 0.95f);
                // Frost on the walls, nearest faces first.
                List<Face> faces = faces(c, reach, seed);
                // Faces come back nearest first, so drawing in index order also lays the nearer
                // frost first.
                for (int i = 0; i < faces.size(); i++) {
                    Face face = faces.get(i);
                    // due is when a face starts to frost, 0.85 of the way through progress for a
                    // face at the full reach. A face 2 out with reach 4 is due at 0.425, and at
                    // progress 0.5 its grow is (0.5 - 0.425) / 0.15 = 0.5, giving a decal size of
                    // 0.30 + 0.24 * 0.5 = 0.42.
                    float due = (float) (face.out() / reach) * 0.85f;
                    float grow = Math.max(0f,
                            Math.min(1f, (progress - due) / 0.15f));
                    if (grow <= 0) continue;
                    // Per-face seed, so each face keeps a stable spin from hash(s, 1) across
                    // frames. Long multiplication wraps silently on overflow, which still yields a
                    // usable seed.
                    long s = seed * 31L + i;
                    // i & 1 alternates between the first two frost textures along the
                    // distance-sorted list.
                    GroundDecals.laid(pose, buffers,
                            GroundDecals.FROST[i & 1], face.at(),
                            face.normal(), 0.30f + 0.24f * grow,
                            GroundDecals.hash(s, 1) * 360f,
                            1f, 1f, 1f, strength * 0.9f * grow, s);
                }
                // When the authored figure played, it is left to show the sparkle, and the
                // hand-drawn twinkles are not added.
                if (played) return true;
                // Twinkling points, the first ones on the walls.
                float clock = WeatherLooks.clock(fx, t);
                // Ten of the 28 points sit on walls when faces are known, and the rest scatter
                // over the ground within 0.9 of the current spread.
                for (int i = 0; i < 28; i++) {
                    double angle = Shapes.hash(801, i) * Math.PI * 2;
                    double out = Math.sqrt(Shapes.hash(802, i)) * reach * progress * 0.9;
                    // i * 7 % size spreads the ten wall points across the list instead of bunching
                    // them at the nearest faces. With 5 faces, i = 0..9 picks faces 0, 2, 4, 1, 3,
                    // 0, 2, 4, 1, 3.
                    net.minecraft.world.phys.Vec3 p = i < 10 && i < faces.size()
                            ? faces.get(i * 7 % faces.size()).at()
                            : c.m_82520_(Math.cos(angle) * out, 0.08,
                                    Math.sin(angle) * out);
                    // Raising the clipped sine to the 10th power turns a smooth wave into brief
                    // peaks. A sine of 0.9 gives only about 0.35, so each point is dark most of
                    // the time and flashes near the crest.
                    float twinkle = (float) Math.pow(Math.max(0.0,
                            Math.sin(clock * 0.21 + Shapes.hash(803, i) * 6.283)), 10);
                    Shapes.flare(pose, buffers, p, 0.2f, 45f,
                            0.86f, 0.94f, 1f, strength * twinkle * 0.9f);
                }
            } else if (fx.kind() == Sfx.Kind.BURST) {
                float age = Waters.age(fx, t);
                // Chill at the point of cast — a puff, not a halo.
                for (int i = 0; i < 3; i++) {
                    // Three puffs rise at speeds of 1.2, 1.5 and 1.8 times t, so they pull apart
                    // vertically as they grow and fade.
                    net.minecraft.world.phys.Vec3 p = at(fx).m_82520_(
                            (Shapes.hash(804, i) - 0.5) * 0.4,
                            0.2 + t * (1.2 + i * 0.3),
                            (Shapes.hash(805, i) - 0.5) * 0.4);
                    steam(pose, buffers, p, 0.45f + t * 0.5f, i * 110f + age * 3f,
                            (1f - t) * 0.8f);
                }
            } else if (fx.kind() == Sfx.Kind.HAZE) {
                // A pale bank rolling outward.
                for (int i = 0; i < 6; i++) {
                    // Six wisps sit at 60-degree steps, each nudged by its own hash, so the bank
                    // is not a perfect hexagon.
                    double angle = i * Math.PI / 3 + Shapes.hash(806, i);
                    // The bank starts at 0.4 of the radius and widens to 2.6 times it by t = 1.
                    double out = fx.radius() * (0.4 + t * 2.2);
                    net.minecraft.world.phys.Vec3 p =
                            c.m_82520_(Math.cos(angle) * out, 0.35,
                                    Math.sin(angle) * out);
                    InkCover.wisp(pose, buffers, p,
                            0.9f + t, i * 60f, r * 0.82f, g * 0.88f, b * 0.95f,
                            Shapes.envelope(t, 0.1f, 0.6f) * 0.35f);
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /** Where the tide's front stands: rising until 0.4, held, then ebbing past its start. */
    static float tideShift(float t) {
        // The ebb term is weighted 1.6 against the rise term's 1, so once both have run fully the
        // front stands 0.6 past its starting point on the inward side.
        return InkCover.ramp(t, 0f, 0.4f) - 1.6f * InkCover.ramp(t, 0.55f, 1f);
    }

    /**
     * Turning Tide: a ring of swell and foam rolls out and back; the
     * haze is high water with foam spokes and floating leaves.
     */
    public static final class TurningTide implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // The front: out, held, then back in.
                float out = t < 0.4f ? t / 0.4f
                        : t < 0.55f ? 1f : (1f - t) / 0.45f;
                // The front's scale is t / 0.4 while rising, holds at 1 from 0.4 to 0.55, then (1
                // - t) / 0.45, which gives 0.5 at t = 0.775 and 0 at t = 1. The 0.5 floor on rad
                // keeps the ring from collapsing to a point.
                float rad = Math.max(0.5f, fx.radius() * out);
                float alpha = 1f - t * 0.5f;
                List<net.minecraft.world.phys.Vec3> swell = Shapes.loop(
                        c.m_82520_(0, 0.10, 0), Waters.UP, rad,
                        56, 0.03f, 7, t * 4f);
                Shapes.painted(pose, buffers, Shapes.WATER_RIBBON, swell,
                        eye, Waters.UP, 0.45f, 1.5f, t * 2f, 0f, 1f, 0f,
                        Waters.r(fx), Waters.g(fx), Waters.b(fx),
                        alpha * 0.8f, alpha * 0.3f);
                // The foam crest uses the same loop settings as the swell, 0.25 wider and slightly
                // higher, so it rides the swell's outer edge.
                List<net.minecraft.world.phys.Vec3> crest = Shapes.loop(
                        c.m_82520_(0, 0.12, 0), Waters.UP, rad + 0.25f,
                        56, 0.03f, 7, t * 4f);
                Shapes.painted(pose, buffers, Shapes.FOAM, crest, eye,
                        Waters.UP, 0.16f, 1.2f, -t * 3f, 0f, 0.4f, 0f,
                        1f, 1f, 1f, alpha * 0.85f, alpha * 0.3f);
            } else if (fx.kind() == Sfx.Kind.HAZE) {
                float s = tideShift(t);
                float fade = Shapes.envelope(t, 0.06f, 0.18f);
                // still is only non-zero between 0.32 and 0.62 in t, the window around where
                // tideShift holds. It deepens the pool's alpha there.
                float still = InkCover.ramp(t, 0.32f, 0.45f)
                        * (1f - InkCover.ramp(t, 0.52f, 0.62f));
                net.minecraft.world.phys.Vec3 on = c.m_82520_(0, 0.09, 0);
                // High water over the ground, deepest while the tide stands still.
                Shapes.pool(pose, buffers, Shapes.WATER,
                        on.m_82520_(0, -0.02, 0), TIDE_REACH, 2.5f,
                        0f, 0f, Waters.r(fx), Waters.g(fx), Waters.b(fx),
                        fade * (0.18f + 0.25f * still), fade * 0.12f * still);
                // Leaf colours are washed from the spell tint once here, so the loop below reuses
                // them.
                float wr = Shapes.wash(r, 0.25f), wg = Shapes.wash(g, 0.25f),
                        wb = Shapes.wash(b, 0.25f);
                // Foam spokes running with the tide.
                for (int i = 0; i < 18; i++) {
                    // Eighteen spokes sit at 20-degree steps with a small hash jitter. Each runs
                    // from between 1 and 2.4 out to 0.7 to 1.0 of TIDE_REACH, going by the hash
                    // terms.
                    double angle = i * Math.PI / 9 + Shapes.hash(811, i) * 0.3;
                    net.minecraft.world.phys.Vec3 dir =
                            new net.minecraft.world.phys.Vec3(Math.cos(angle), 0, Math.sin(angle));
                    float from = 1f + Shapes.hash(812, i) * 1.4f;
                    float to = TIDE_REACH * (0.7f + 0.3f * Shapes.hash(813, i));
                    List<net.minecraft.world.phys.Vec3> spoke = Shapes.line(
                            on.m_82549_(dir.m_82490_(from)),
                            on.m_82549_(dir.m_82490_(to)), 6);
                    Shapes.painted(pose, buffers, Shapes.FOAM, spoke, eye,
                            Waters.UP, 0.10f, 2.2f,
                            -s * 2.6f + Shapes.hash(814, i),
                            Shapes.hash(817, i) * 0.6f,
                            Shapes.hash(817, i) * 0.6f + 0.12f, 2f, 0.9f, 0.95f, 1f,
                            fade * 0.42f, fade * 0.14f);
                }
                // Leaves floating in and out with the water.
                for (int i = 0; i < 14; i++) {
                    double angle = Shapes.hash(815, i) * Math.PI * 2;
                    // Leaf distance follows the tide: s * 2.6 adds to the base distance, so leaves
                    // drift out as the tide rises and are pulled inward, below 2.0, while s is
                    // negative.
                    double out = 2.0 + Shapes.hash(816, i) * 5.5 + s * 2.6;
                    net.minecraft.world.phys.Vec3 p = on.m_82520_(Math.cos(angle) * out,
                            0.05 + Math.sin(t * 20.0 + i) * 0.03,
                            Math.sin(angle) * out);
                    Shapes.sprite(pose, buffers, Shapes.LEAF,
                            i % 3, p, 0.32f, i * 47f + s * 70f,
                            false, wr, wg, wb, fade * 0.95f);
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Squall: a line of rain, dust, low cloud and blown leaves running
     * along the arc; the haze is leaves and dust whirling, the smoke a
     * dust cloud.
     */
    public static final class Squall implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            float age = Waters.age(fx, t);
            float lr = Shapes.wash(r, 0.2f), lg = Shapes.wash(g, 0.2f),
                    lb = Shapes.wash(b, 0.2f);
            if (fx.kind() == Sfx.Kind.ARC) {
                net.minecraft.world.phys.Vec3 from = at(fx), to = end(fx);
                net.minecraft.world.phys.Vec3 wind = Waters.flat(from, to);
                net.minecraft.world.phys.Vec3 side = wind.m_82537_(Waters.UP).m_82541_();
                double length = from.m_82554_(to);
                net.minecraft.world.phys.Vec3 ground = new net.minecraft.world.phys.Vec3(0, -1, 0);
                // front moves the storm line from start to end and reaches the far end at t of
                // about 0.455. Every along below is clamped to it, so nothing is drawn past the
                // moving front.
                float front = Math.min(1f, t * 2.2f);
                float fade = Shapes.envelope(t, 0.04f, 0.3f);
                // The rain's screen roll follows this vector, backward along the wind and tilted
                // up, so streaks slant against the wind.
                net.minecraft.world.phys.Vec3 trail = wind.m_82490_(-0.55).m_82520_(0, 0.4, 0);
                // Rain: each drop falls as a streak, then splashes through
                // the splash frames over the last part of its cycle.
                int drops = 90;
                // Each drop runs its own cycle: fall scrolls with age from a hashed offset, and
                // along drifts more slowly down the line, so drops appear to move along with the
                // squall.
                for (int i = 0; i < drops; i++) {
                    float fall = (Shapes.hash(861, i) + age * 0.09f) % 1f;
                    float along = Math.min(front,
                            (Shapes.hash(862, i) * 0.9f + age * 0.035f) % 1f);
                    double where = (Shapes.hash(863, i) - 0.5) * 3.6;
                    net.minecraft.world.phys.Vec3 base = from
                            .m_82549_(to.m_82546_(from).m_82490_(along))
                            .m_82549_(ground).m_82549_(side.m_82490_(where));
                    if (fall < 0.82f) {
                        // The falling streak, blown back against the wind.
                        double h = 3.3 * (1.0 - fall / 0.82);
                        // A streak's height falls from 3.3 at fall 0 to 0 at fall 0.82, 1.65 at
                        // fall 0.41. It is also pushed back 0.8 times that height against the
                        // wind, so high drops lag behind their landing spot.
                        net.minecraft.world.phys.Vec3 p = base
                                .m_82549_(wind.m_82490_(-h * 0.8))
                                .m_82520_(0, h, 0);
                        Shapes.sprite(pose, buffers, Shapes.RAIN,
                                1, p, 0.50f,
                                rollAlong(p, eye, trail), false,
                                0.72f, 0.78f, 0.86f, fade * 0.9f);
                    } else {
                        // The splash: 5 frames over the rest of the cycle.
                        int frame = 2 + (int) ((fall - 0.82f) / 0.18f * 4.99f);
                        // The splash frame is 2 plus (fall - 0.82) / 0.18 * 4.99, giving frames 2
                        // to 6. Using 4.99 instead of 5 keeps the frame at 6 even if the fraction
                        // reaches 1.
                        Shapes.sprite(pose, buffers, Shapes.RAIN,
                                frame, base.m_82520_(0, 0.12, 0), 0.36f,
                                0f, false, 0.8f, 0.85f, 0.92f, fade * 0.85f);
                    }
                }
                // Dust kicked up along the line.
                for (int i = 0; i < 12; i++) {
                    // Dust spots cycle along the line more slowly than the rain, at age * 0.05,
                    // and are still held behind the front.
                    float along = Math.min(front,
                            (Shapes.hash(864, i) + age * 0.05f) % 1f);
                    double where = (Shapes.hash(865, i) - 0.5) * 3.0;
                    net.minecraft.world.phys.Vec3 p = from
                            .m_82549_(to.m_82546_(from).m_82490_(along))
                            .m_82549_(ground).m_82549_(side.m_82490_(where))
                            .m_82520_(0, 0.35 + Shapes.hash(866, i) * 0.6, 0);
                    // The cast applies to age * 0.9 + i * 3 before the modulo, so the frame is 20
                    // plus a value in 0..29 whenever that sum is not negative, cycling through
                    // frames 20 to 49.
                    matter(pose, buffers, DUST,
                            p, 0.3f + Shapes.hash(867, i) * 0.25f,
                            20 + (int) (age * 0.9f + i * 3) % 30,
                            age * 11f + i * 50f,
                            0.72f, 0.66f, 0.58f, fade * 0.4f);
                }
                // Low dark cloud riding the front.
                for (int i = 0; i < 7; i++) {
                    // Rows of cloud trail the front by 0, 0.08 and 0.16 by i % 3. max(0, ...)
                    // holds the rear rows at the start point until the front has moved far enough.
                    double along = Math.max(0.0, front - 0.08 * (i % 3));
                    net.minecraft.world.phys.Vec3 p = from
                            .m_82549_(to.m_82546_(from).m_82490_(along))
                            .m_82549_(side.m_82490_((i - 3) * 0.9))
                            .m_82520_(0, 0.6 + (i % 2) * 0.6, 0);
                    // Cloud opacity grows with how much line is covered, length * front / 3,
                    // capped at 1. A 6-long squall at front 0.25 draws its cloud at half strength.
                    InkCover.wisp(pose, buffers, p, 1.6f, i * 51f + age * 4f,
                            0.34f, 0.37f, 0.42f,
                            fade * 0.4f * Math.min(1f, (float) length * front / 3f));
                }
                // Leaves blown along the gust.
                for (int i = 0; i < 16; i++) {
                    // Leaves scroll with t rather than age, so they cross the line at the same
                    // pace whatever the effect's length.
                    float along = Math.min(front,
                            (Shapes.hash(871, i) * 0.8f + t * 1.3f) % 1f);
                    net.minecraft.world.phys.Vec3 p = from
                            .m_82549_(to.m_82546_(from).m_82490_(along))
                            .m_82549_(side.m_82490_((Shapes.hash(872, i) - 0.5) * 2.6))
                            .m_82520_(0, -0.7 + Shapes.hash(873, i) * 1.8 + Math.sin(age * 0.4 + i) * 0.15, 0);
                    // Seven leaf frames; each leaf starts at a different frame because i is added
                    // before the modulo.
                    int frame = (int) (age * 0.6f + i) % 7;
                    Shapes.sprite(pose, buffers, Shapes.LEAF, frame, p,
                            0.30f, age * 9f + i * 40f, false, lr, lg, lb, fade * 0.95f);
                }
            } else if (fx.kind() == Sfx.Kind.HAZE) {
                net.minecraft.world.phys.Vec3 c = at(fx);
                // Turning leaves blown wide, dust low beneath them.
                for (int i = 0; i < 12; i++) {
                    // Twelve leaves orbit the centre as age grows, between 0.3 and 1.0 of the
                    // radius by their hash, with heights shifted so more sit above the centre than
                    // below.
                    double a = Shapes.hash(874, i) * Math.PI * 2 + age * 0.25;
                    double out = fx.radius() * (0.3 + 0.7 * Shapes.hash(875, i));
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(Math.cos(a) * out,
                            (Shapes.hash(876, i) - 0.3) * 1.2, Math.sin(a) * out);
                    Shapes.sprite(pose, buffers, Shapes.LEAF, (int) (age * 0.5f + i) % 7, p,
                            0.28f, age * 12f + i * 30f, false, lr, lg, lb, (1f - t) * 0.9f);
                }
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2 + age * 0.2;
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(Math.cos(a) * fx.radius() * 0.6,
                            -0.6, Math.sin(a) * fx.radius() * 0.6);
                    // Each of the four dust puffs is offset by i * 5 in age, so their frames are
                    // out of step, and frameOf clamps them all at 63 near the end.
                    matter(pose, buffers, DUST,
                            p, 0.45f,
                            frameOf(age + i * 5, fx.ticks()), i * 90f,
                            0.72f, 0.66f, 0.58f, (1f - t) * 0.35f);
                }
            } else if (fx.kind() == Sfx.Kind.SMOKE) {
                net.minecraft.world.phys.Vec3 c = at(fx);
                // Three puffs start together and spread outward at 120-degree steps as t grows,
                // while each swells from 0.8 to 1.8 times the radius.
                for (int i = 0; i < 3; i++) {
                    double a = i * Math.PI * 2 / 3;
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(Math.cos(a) * t * 0.9,
                            0.3 + t * 0.5, Math.sin(a) * t * 0.9);
                    matter(pose, buffers, DUST,
                            p, fx.radius() * (0.8f + t),
                            frameOf(age, fx.ticks()), i * 120f,
                            0.72f, 0.66f, 0.58f, (1f - t) * 0.6f);
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /** Today's weather: 0 clear, 1 rain, 2 thunder; offline it follows the effect's ticks. */
    static int forecast(Sfx.Effect fx) {
        ClientLevel level = level();
        // floorMod keeps the offline reading in 0..2 even for a negative tick count. 7 ticks give
        // 1, and -1 gives 2.
        if (level == null) return Math.floorMod(fx.ticks(), 3);
        // The first test wins, so a level for which both tests hold reads 2.
        return level.m_46470_() ? 2 : level.m_46471_() ? 1 : 0;
    }

    /**
     * Weather Eye: a glowing disc showing the current weather — a sun
     * when clear, a cloud with rain, and lightning in a storm.
     */
    public static final class WeatherEye implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Like Hoarfrost, only the frost kind is claimed as this look's own drawing.
            return fx.kind() == Sfx.Kind.FROST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.FROST) {
                Vec3 sent = c;
                c = beforeTheWright(c, eye);
                // beforeTheWright returns its own argument unless it moved the eye figure, so c ==
                // sent is a reference test for not moved. The authored figure is only asked to
                // play when the figure stays where the effect was sent, and its name is chosen by
                // the reading.
                int reading = forecast(fx);
                // The authored figure only plays where the effect was sent.
                boolean rimmed = c == sent && EffekMarks.figure(fx,
                        reading == 0 ? "fig_weather_eye_frost"
                                : reading == 1 ? "fig_weather_eye_rain_frost" : "fig_weather_eye_storm_frost");
                // The readings map to sky colours: 0 gives a light blue, 1 a muted grey-blue and 2
                // a dark slate. Each channel is multiplied by the light factor with a 0.55 floor.
                float fade = Shapes.envelope(t, 0.02f, 0.25f);
                float age = Waters.age(fx, t);
                float half = fx.radius() * 1.25f;
                // The sky's colour for the reading.
                float sr = reading == 0 ? 0.55f : reading == 1 ? 0.52f : 0.2f;
                float sg = reading == 0 ? 0.72f : reading == 1 ? 0.56f : 0.22f;
                float sb = reading == 0 ? 0.95f : reading == 1 ? 0.62f : 0.28f;
                float k = Shapes.lightAt(c);
                // The sky disc is drawn whether or not the authored figure played. Everything
                // after the early return below is hand-drawn detail that only shows when it did
                // not.
                Billboards.facing(pose, buffers, InkwrightRenderTypes.groundDecal(Billboards.CORE),
                        c.f_82479_, c.f_82480_, c.f_82481_, half * 1.6f, half * 1.6f, 0f, 0, 1, 1,
                        sr * Math.max(0.55f, k), sg * Math.max(0.55f, k), sb * Math.max(0.55f, k),
                        fade * 0.95f);
                if (rimmed) return true;
                Billboards.facing(pose, buffers, InkwrightRenderTypes.trail(Billboards.SHOCKWAVE),
                        c.f_82479_, c.f_82480_, c.f_82481_, half * 1.05f, half * 1.05f, 0f, 0, 1, 1,
                        r, g, b, fade * 0.8f);
                if (reading == 0) {
                    // Clear: a sun.
                    Shapes.flare(pose, buffers, c, half * 0.9f, age * 1.5f, 1f, 0.9f, 0.55f, fade);
                    // Clear weather ends here with a spinning flare and a bright bead, and skips
                    // the cloud and rain.
                    Shapes.bead(pose, buffers, c, half * 0.35f, 1f, 0.95f, 0.7f, fade);
                    return true;
                }
                // Rain or storm: a grey cloud with drops falling from it.
                float grey = (reading == 1 ? 0.62f : 0.28f) * Math.max(0.55f, k);
                // The cloud sits 0.3 of half above the centre, and three wisps are spread sideways
                // across the screen by rightOf so the cloud stays wide from any view angle.
                Vec3 cloud = c.m_82520_(0, half * 0.3, 0);
                for (int i = -1; i <= 1; i++) {
                    InkCover.wisp(pose, buffers, cloud.m_82549_(rightOf(c, eye).m_82490_(i * half * 0.35)),
                            half * 0.45f, i * 40f, grey, grey, grey + 0.05f, fade * 0.95f);
                }
                for (int i = 0; i < 6; i++) {
                    // Drops loop at age * 0.06 from hashed offsets. Each falls from 0.15 half
                    // above the centre to 0.65 half below it, fading as (1 - f), so a drop half
                    // way down is half as bright.
                    float f = (Shapes.hash(881, i) + age * 0.06f) % 1f;
                    Vec3 p = c.m_82549_(rightOf(c, eye).m_82490_((Shapes.hash(882, i) - 0.5) * half * 1.1))
                            .m_82520_(0, half * (0.15 - f * 0.8), 0);
                    Shapes.sprite(pose, buffers, Shapes.RAIN, 1, p, half * 0.35f, 0f, true,
                            0.7f, 0.8f, 0.95f, fade * 0.9f * (1f - f));
                }
                // Storm: a bolt now and then.
                if (reading == 2 && (int) (age / 9f) % 3 == 0) {
                    // The bolt shows while (int)(age / 9) % 3 is 0, that is 9 of every 27 age
                    // units. Its sixth argument, (int)(age / 27), changes once per such cycle, so
                    // one bolt keeps a fixed value while it is lit.
                    Shapes.lightning(pose, buffers, cloud, c.m_82520_(0, -half * 0.8, 0), eye, half * 0.35f,
                            (int) (age / 27f), 1f, 0f, 1f, 1f, 1f, fade);
                }
            } else if (fx.kind() == Sfx.Kind.BURST) {
                Shapes.flare(pose, buffers, c, fx.radius() * (1.6f - t), t * 90f, r, g, b, (1f - t) * 0.85f);
            } else {
                return false;
            }
            return true;
        }

        /** Close to the viewer the eye is drawn just in front of the camera instead. */
        private static Vec3 beforeTheWright(Vec3 sent, Vec3 eye) {
            // The negation also lets a NaN measure through, so in that case the figure is placed
            // in front of the camera as well.
            if (eye != null && !(eye.m_82557_(sent) > 4.0)) {
                try {
                    Vector3f look = Minecraft.m_91087_().f_91063_.m_109153_().m_253058_();
                    // Puts the figure 1.5 along the look vector from the eye and 0.25 higher, so
                    // it floats in view. Any failure reading the camera keeps the sent position.
                    return eye.m_82520_(look.x() * 1.5, look.y() * 1.5 + 0.25, look.z() * 1.5);
                } catch (Throwable noGame) {
                    return sent;
                }
            }
            return sent;
        }

        /** The screen's right as seen from the eye, level with the ground. */
        private static Vec3 rightOf(Vec3 at, Vec3 eye) {
            // With no eye, a fixed forward of +z is assumed, so the right is still defined.
            Vec3 fwd = eye == null ? new Vec3(0, 0, 1) : at.m_82546_(eye);
            Vec3 right = fwd.m_82537_(Waters.UP);
            // When the forward and up vectors line up and the cross product vanishes, +x is used
            // as right.
            return right.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        }
    }

    /**
     * Snowline: snow falling over the field; the burst a spreading foam
     * pool, the frost a snowfield that spreads and melts away.
     */
    public static final class Snowline implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            float age = Waters.age(fx, t);
            if (fx.kind() == Sfx.Kind.HAZE) {
                float fr = Shapes.wash(r, 0.15f), fg = Shapes.wash(g, 0.15f),
                        fb = Shapes.wash(b, 0.15f);
                for (int i = 0; i < 26; i++) {
                    double angle = Shapes.hash(821, i) * Math.PI * 2;
                    double out = Math.sqrt(Shapes.hash(822, i)) * fx.radius();
                    // Each flake loops its fall with t * 1.2 from a hashed phase, going from
                    // height 3 at f = 0 to the ground at f = 1, and swaying sideways by up to 0.2.
                    double f = (t * 1.2 + Shapes.hash(823, i)) % 1.0;
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(
                            Math.cos(angle) * out + Math.sin(f * 6 + i) * 0.2, 3.0 - f * 3.0,
                            Math.sin(angle) * out);
                    // Falling flake frames, then the last two as it lands.
                    int frame = f < 0.9 ? (int) (age * 0.2f + i) % 5 : 5 + (int) ((f - 0.9) / 0.1 * 1.99);
                    // Frames 0 to 4 while falling; in the last tenth of the cycle the frame is 5 +
                    // (f - 0.9) / 0.1 * 1.99, so 5 then 6 as the flake lands. Alpha is min(1, f *
                    // 4), so each flake fades in over the first quarter of its drop.
                    Shapes.sprite(pose, buffers, Shapes.SNOW, frame, p, 0.20f, age * 3f + i * 25f,
                            false, fr, fg, fb, (float) Math.min(1, f * 4) * 0.95f);
                }
            } else if (fx.kind() == Sfx.Kind.BURST) {
                // A foam pool spreading low over the ground.
                Shapes.pool(pose, buffers, Shapes.FOAM,
                        at(fx).m_82520_(0, 0.02, 0), fx.radius() * (1f + t * 2f), 0.8f,
                        0f, 0f, 1f, 1f, 1f, (1f - t) * 0.75f, 0f);
            } else if (fx.kind() == Sfx.Kind.FROST) {
                // A snowfield that spreads quickly and melts away at the end.
                float spread = InkCover.ramp(t, 0f, 0.15f);
                // hold dims the field during the last part of t while spread has already finished
                // early. The radius grows from 0.5 to 1.7 times the effect radius as spread goes
                // from 0 to 1.
                float hold = 1f - InkCover.ramp(t, 0.6f, 1f);
                Shapes.pool(pose, buffers, Shapes.FOAM,
                        c.m_82520_(0, 0.03, 0), fx.radius() * (0.5f + 1.2f * spread), 0.7f,
                        0f, 0f, 0.94f, 0.97f, 1f, hold * 0.85f, hold * 0.08f);
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Levee: banks of clods rise one by one along both sides of a water
     * channel; the burst and smoke throw rock chips and dust.
     */
    public static final class Levee implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                net.minecraft.world.phys.Vec3 from = at(fx), to = end(fx);
                net.minecraft.world.phys.Vec3 along = Waters.flat(from, to);
                net.minecraft.world.phys.Vec3 side = along.m_82537_(Waters.UP).m_82541_();
                net.minecraft.world.phys.Vec3 floor = new net.minecraft.world.phys.Vec3(0, -1, 0);
                double length = from.m_82554_(to);
                float alpha = Shapes.envelope(t, 0.05f, 0.3f);
                float age = Waters.age(fx, t);
                // At least 2 steps, so a very short arc still raises a few clods. Each bank has
                // steps + 1 positions because k runs from 0 to steps inclusive.
                int steps = Math.max(2, (int) Math.round(length));
                // Clods rise one by one down the line, each over three steps.
                float reached = (age / 13f) * steps;
                // reached runs from 0 to steps as age goes to 13, and clod k rises over reached
                // from k to k + 3. With 10 steps at age 6.5, reached is 5: clods 0 to 2 are up,
                // clod 3 is two thirds up, clod 4 one third, and clods 5 and on have not started.
                for (int s = -1; s <= 1; s += 2) {
                    for (int k = 0; k <= steps; k++) {
                        float rise = Math.max(0f, Math.min(1f, (reached - k) / 3f));
                        if (rise <= 0f) continue;
                        net.minecraft.world.phys.Vec3 foot = from
                                .m_82549_(along.m_82490_(k)).m_82549_(floor)
                                .m_82549_(side.m_82490_(s * 2.0));
                        // Two clods per bank, leaning toward each other.
                        float high = 1.9f
                                * (1f - (1f - rise) * (1f - rise));
                        // The rise eases out: high = 1.9 * (1 - (1 - rise) squared), so half way
                        // through rise the clod is already 1.425 tall. The outer clod of each bank
                        // leans inward and the inner one outward, so each pair leans toward the
                        // other.
                        clod(pose, buffers, CLOD,
                                foot.m_82549_(side.m_82490_(s * 0.42)), along,
                                side.m_82490_(-s), 1.1f, high, 0.30f, alpha);
                        clod(pose, buffers, CLOD,
                                foot.m_82549_(side.m_82490_(-s * 0.42)), along,
                                side.m_82490_(s), 1.1f, high, 0.30f, alpha);
                        // Dust shows only while the clod is moving, its frame stepping from 20 to
                        // 49 as rise goes from 0 to 1 and its alpha fading with 1 - rise.
                        if (rise < 1f) {
                            // Dust while the clod is still rising.
                            matter(pose, buffers, DUST,
                                    foot.m_82520_(0, high + 0.2, 0), 0.7f,
                                    20 + (int) (rise * 30), k * 70f,
                                    0.66f, 0.56f, 0.42f, alpha * (1f - rise) * 0.8f);
                        }
                    }
                }
                // Water running down the channel.
                List<net.minecraft.world.phys.Vec3> channel = Shapes.line(
                        from.m_82520_(0, 0.06, 0), to.m_82520_(0, 0.06, 0), 8);
                Shapes.painted(pose, buffers, Shapes.WATER, channel, eye,
                        Waters.UP, 1.75f, 2.0f, -age * 0.06f, 0f, 1.75f, 0.5f,
                        Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.8f, alpha * 0.25f);
                // Foam lapping at the banks.
                float lap = 0.22f * (float) Math.sin(age * 0.25);
                // Both foam edges move in and out together by 0.22 with sin(age * 0.25), so they
                // sit between 1.33 and 1.77 from the centre line, within the banks at 2.0.
                for (int s = -1; s <= 1; s += 2) {
                    net.minecraft.world.phys.Vec3 off = side.m_82490_(s * (1.55 - lap));
                    List<net.minecraft.world.phys.Vec3> edge = Shapes.line(
                            from.m_82549_(off).m_82520_(0, 0.08, 0),
                            to.m_82549_(off).m_82520_(0, 0.08, 0), 8);
                    Shapes.painted(pose, buffers, Shapes.FOAM, edge, eye,
                            Waters.UP, 0.22f, 1.3f, age * 0.03f * s, 0f, 0.5f, 0.5f,
                            1f, 1f, 1f, alpha * 0.8f, alpha * 0.3f);
                }
            } else if (fx.kind() == Sfx.Kind.BURST) {
                float age = Waters.age(fx, t);
                net.minecraft.world.phys.Vec3 c = at(fx);
                // The chips run their frames at twice the dust's rate, so they finish (frame 63)
                // earlier in the burst.
                matter(pose, buffers, InkCover.ROCK_CHIPS,
                        c.m_82520_(0, 0.3, 0), 0.8f, frameOf(age * 2f, fx.ticks()), 0f,
                        0.70f, 0.60f, 0.46f, (1f - t) * 0.9f);
                matter(pose, buffers, DUST,
                        c.m_82520_(0, 0.5 + t * 0.5, 0), 0.7f + t * 0.5f,
                        frameOf(age, fx.ticks()), 40f, 0.66f, 0.56f, 0.42f, (1f - t) * 0.6f);
            } else if (fx.kind() == Sfx.Kind.SMOKE) {
                float age = Waters.age(fx, t);
                net.minecraft.world.phys.Vec3 c = at(fx);
                // Four puffs at quarter turns, offset by 0.4 radians, drift out to the full radius
                // by t = 1.
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2 + 0.4;
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(Math.cos(a) * fx.radius() * t,
                            0.4 + t * 0.4, Math.sin(a) * fx.radius() * t);
                    matter(pose, buffers, DUST,
                            p, 0.9f + t * 0.8f, frameOf(age + i * 3, fx.ticks()), i * 90f,
                            0.66f, 0.56f, 0.42f, (1f - t) * 0.55f);
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Fog: a turning ring of mist columns with low banks inside; the
     * smoke is a few lumps of fog, the frost fog gathering outward.
     */
    public static final class Fog implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.HAZE) {
                // The wall: a slowly turning ring of mist columns.
                float fade = 1f - t;
                // drift is in degrees: the 12 columns sit 30 degrees apart and turn 26 degrees
                // over the whole effect.
                double drift = t * 26.0;
                // The spell's tint, paled toward grey.
                float fr = r * 0.85f;
                // Each channel is scaled down by a different amount, with blue reduced least,
                // which gives the paling the comment above describes.
                float fg = g * 0.88f;
                float fb = b * 0.95f;
                for (int i = 0; i < 12; i++) {
                    double angle = Math.toRadians(i * 30 + drift);
                    net.minecraft.world.phys.Vec3 post = c.m_82520_(Math.cos(angle) * fx.radius(),
                            1.1 + Shapes.hash(731, i) * 0.6,
                            Math.sin(angle) * fx.radius());
                    InkCover.wisp(pose, buffers, post,
                            2.0f,
                            (float) (i * 61.0),
                            fr, fg, fb, fade * 0.30f);
                }
                // Low banks inside the wall, turning the other way.
                for (int i = 0; i < 7; i++) {
                    // 51.4 degrees is close to 360 / 7, so the seven inner banks spread evenly
                    // round, turning backward at 0.6 of the wall's rate.
                    double angle = Math.toRadians(i * 51.4 - drift * 0.6);
                    double out = fx.radius() * (0.2 + 0.45 * Shapes.hash(732, i));
                    net.minecraft.world.phys.Vec3 low = c.m_82520_(Math.cos(angle) * out,
                            0.7 + Shapes.hash(733, i) * 0.3,
                            Math.sin(angle) * out);
                    InkCover.wisp(pose, buffers, low, 2.4f, (float) (i * 37.0),
                            fr, fg, fb, fade * 0.11f);
                }
            } else if (fx.kind() == Sfx.Kind.SMOKE) {
                // A few lumps of fog swelling and fading.
                float fade = 1f - t;
                // The three lumps sit 120 degrees apart, rotate 40 degrees over the effect and
                // grow 30 percent in both distance and size.
                float fr = r * 0.85f, fg = g * 0.88f, fb = b * 0.95f;
                for (int i = 0; i < 3; i++) {
                    double angle = Math.toRadians(i * 120 + t * 40.0);
                    double out = fx.radius() * 0.35 * (1f + t * 0.3f);
                    net.minecraft.world.phys.Vec3 lump = c.m_82520_(Math.cos(angle) * out,
                            0.9 + i * 0.35, Math.sin(angle) * out);
                    InkCover.wisp(pose, buffers, lump, fx.radius() * 0.55f * (1f + t * 0.3f),
                            (float) (i * 83.0), fr, fg, fb, fade * 0.30f);
                }
            } else if (fx.kind() == Sfx.Kind.FROST) {
                // Low puffs spreading outward.
                float fr = r * 0.85f, fg = g * 0.88f, fb = b * 0.95f;
                // Eight puffs at 45-degree steps with up to 0.4 radians of jitter; their distance
                // grows from 0.3 to 1.9 times the radius as the ramp over t from 0 to 0.5 runs.
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4 + Shapes.hash(734, i) * 0.4;
                    double out = fx.radius() * (0.30 + 1.6 * InkCover.ramp(t, 0f, 0.5f));
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(Math.cos(angle) * out, 0.25, Math.sin(angle) * out);
                    InkCover.wisp(pose, buffers, p, 1.3f, i * 45f, fr, fg, fb, Shapes.envelope(t, 0.05f, 0.5f) * 0.30f);
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Broken Cloud: cloud scattering high overhead, then slanted shafts
     * of sunlight down to a warm pool of light on the ground.
     */
    public static final class BrokenCloud implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            net.minecraft.world.phys.Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // The cloud breaking apart overhead.
                float out = InkCover.ramp(t, 0f, 0.9f);
                // Cloud pieces sit 6 to 10 above the centre by their hash. Their distance grows
                // with out from 0.25 to 1.65 times the radius, then is scaled by 0.8 plus 0.4
                // times a hash.
                for (int i = 0; i < 16; i++) {
                    double angle = i * Math.PI / 8 + Shapes.hash(891, i) * 0.3;
                    double rad = fx.radius() * (0.25 + 1.4 * out) * (0.8 + 0.4 * Shapes.hash(892, i));
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(Math.cos(angle) * rad,
                            6.0 + Shapes.hash(893, i) * 4.0, Math.sin(angle) * rad);
                    float k = Shapes.lightAt(p);
                    // The +0.10 to +0.12 terms keep the cloud from going black where the light
                    // factor is low. Alpha falls from 0.42 to 0.42 * 0.2 as out reaches 1.
                    InkCover.wisp(pose, buffers, p, 3.2f + 1.5f * out, i * 23f,
                            0.52f * k + 0.10f, 0.55f * k + 0.10f, 0.60f * k + 0.12f,
                            (1f - out * 0.8f) * 0.42f);
                }
            } else if (fx.kind() == Sfx.Kind.HAZE) {
                // Shafts of sunlight leaning down through the gap.
                float fade = Shapes.envelope(t, 0.15f, 0.35f);
                // Shaft feet are spread within 5 of a point 6 below the centre, where the light
                // pool is also drawn.
                Vec3 ground = c.m_82520_(0, -6, 0);
                Vec3 lean = new Vec3(0.35, 0, 0.2);
                for (int i = 0; i < 7; i++) {
                    double angle = Shapes.hash(894, i) * Math.PI * 2;
                    double out = Math.sqrt(Shapes.hash(895, i)) * 5.0;
                    Vec3 foot = ground.m_82520_(Math.cos(angle) * out, 0, Math.sin(angle) * out);
                    // Each shaft rises 22 and is offset by lean * 11, that is 3.85 in x and 2.2 in
                    // z, so all shafts slant the same way like sunlight.
                    Vec3 top = foot.m_82520_(0, 22, 0).m_82549_(lean.m_82490_(11.0));
                    // Shimmer wavers between 0.5 and 1.0 at a phase set per shaft by i * 1.7, so
                    // neighbouring shafts do not pulse together.
                    float shimmer = 0.75f + 0.25f * (float) Math.sin(t * 9.0 + i * 1.7);
                    Billboards.beam(pose, buffers, InkwrightRenderTypes.trail(Billboards.CORE), foot, top, eye,
                            0.6f + Shapes.hash(896, i) * 0.8f, 1f, 0.95f, 0.78f, fade * 0.28f * shimmer);
                }
                // The light pooling on the ground.
                GroundDecals.glow(pose, buffers, Billboards.CORE, 0f, 1f, 0f, 1f,
                        ground.m_82520_(0, 0.05, 0), Waters.UP, 6f, 0f, 1f, 0.93f, 0.72f, fade * 0.35f);
            } else if (fx.kind() == Sfx.Kind.FROST) {
                Vec3 ground = c.m_82520_(0, 0.05, 0);
                GroundDecals.glow(pose, buffers, Billboards.CORE, 0f, 1f, 0f, 1f, ground, Waters.UP,
                        fx.radius() * 2f, 0f, 1f, 0.93f, 0.72f, (1f - t) * 0.3f);
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Spring Head: the ground wets, drops well up, and a small stream
     * runs off; the frost is a shrinking pool with a ring.
     */
    public static final class SpringHead implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            float age = Waters.age(fx, t);
            if (fx.kind() == Sfx.Kind.BURST) {
                // The wet patch spreading, fading out over the last 15%.
                float wet = Math.min(1f, t / 0.3f);
                // The patch reaches full size at t = 0.3. Its alpha is 0.55 until t = 0.85, then
                // falls linearly: 0.275 at t = 0.925 and 0 at t = 1.
                Shapes.pool(pose, buffers, Shapes.WATER, c.m_82520_(0, 0.02, 0), fx.radius() * (0.8f + wet), 1f,
                        0f, 0f, Waters.r(fx) * 0.8f, Waters.g(fx) * 0.8f, Waters.b(fx) * 0.8f,
                        0.55f * (1f - Math.max(0f, t - 0.85f) / 0.15f), 0.08f);
                if (t >= 0.3f) {
                    // Drops welling up.
                    for (int i = 0; i < 3; i++) {
                        // Drops begin at t = 0.3 and each loops 2.5 times per unit of t, staggered
                        // a third of a cycle apart. Each falls 0.78 from a point 0.8 above the
                        // ground near the centre.
                        float f = ((t - 0.3f) * 2.5f + i * 0.33f) % 1f;
                        Vec3 top = c.m_82520_((Shapes.hash(841, i) - 0.5) * 0.4, 0.8,
                                (Shapes.hash(842, i) - 0.5) * 0.4);
                        Waters.drop(pose, buffers, top, top.m_82520_(0, -0.78, 0), f, 0.24f, Waters.r(fx),
                                Waters.g(fx), Waters.b(fx), (1f - t) * 0.95f);
                    }
                }
                if (t >= 0.5f) {
                    // A small winding stream running off in a direction fixed by the spot.
                    double angle = Shapes.hash(843, (int) (c.f_82479_ * 7.0 + c.f_82481_ * 13.0)) * Math.PI * 2;
                    // The hash input is built from the spot's x and z, so the stream always leaves
                    // a given spot in the same direction.
                    Vec3 away = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    // The stream grows from 0.4 to 2.6 long between t = 0.5 and t = 0.9.
                    float reach = 0.4f + 2.2f * Math.min(1f, (t - 0.5f) * 2.5f);
                    Vec3 start = c.m_82520_(0, 0.03, 0);
                    List<Vec3> run = new ArrayList<>();
                    for (int i = 0; i <= 6; i++) {
                        // Seven points along the stream, each pushed sideways by sin(k * 2.3) *
                        // 0.18, give its gentle winding. The sideways axis is the cross product of
                        // away with up.
                        double k = i / 6.0 * reach;
                        run.add(start.m_82549_(away.m_82490_(k))
                                .m_82549_(away.m_82537_(Waters.UP).m_82490_(Math.sin(k * 2.3) * 0.18)));
                    }
                    Shapes.painted(pose, buffers, Shapes.WATER, run, eye, Waters.UP, 0.2f, 0.8f, -age * 0.15f, 0f,
                            1f, 0.25f, Waters.r(fx), Waters.g(fx), Waters.b(fx), (1f - t) * 1.6f, (1f - t) * 0.6f);
                }
            } else if (fx.kind() == Sfx.Kind.FROST) {
                // Pool and ring share the radius, 0.5 to 1.0 times the effect radius, so the ring
                // tracks the pool's edge as both fade.
                Shapes.pool(pose, buffers, Shapes.WATER, c.m_82520_(0, 0.02, 0), fx.radius() * (0.5f + t * 0.5f),
                        1f, 0f, 0f, Waters.r(fx), Waters.g(fx), Waters.b(fx), (1f - t) * 0.6f,
                        (1f - t) * 0.2f);
                Shapes.hoop(pose, buffers, c, fx.radius() * (0.5f + t * 0.5f), r, g, b, (1f - t) * 0.35f);
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Long Drought: a field of cracked mud; the shockwave a ring of dust
     * and heat shimmer, the haze shimmer, rising steam and a dust devil.
     */
    public static final class LongDrought implements FigureLook {

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The scorch kind hands its standing value to BookLooksA.aged with 0.89; other kinds
            // use the figure default.
            return fx.kind() == Sfx.Kind.SCORCH
                    ? BookLooksA.aged(fx, stood, 0.89f)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            net.minecraft.world.phys.Vec3 c = at(fx);
            float age = Waters.age(fx, t);
            if (fx.kind() == Sfx.Kind.SCORCH) {
                // The mud field holds full strength until t = 0.9, then fades to 0 over the last
                // tenth. Its growth argument reaches 1 at age 60.
                float fade = t < 0.9f ? 1f : (1f - t) / 0.1f;
                GroundDecals.field(pose, buffers, GroundDecals.MUD, c,
                        fx.radius(),
                        GroundDecals.seedOf(fx.x(), fx.y(), fx.z()),
                        Math.min(1f, age / 60f), false, fade);
            } else if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A ring of dust rolling out, heat shimmer at its edge.
                float out = InkCover.ramp(t, 0f, 0.85f);
                float rad = Math.max(0.6f, fx.radius() * out);
                // Twenty dust puffs at 18-degree steps with a small jitter. The frame starts at 18
                // and climbs toward 48 as out grows, and rad never drops below 0.6.
                for (int i = 0; i < 20; i++) {
                    double angle = i * Math.PI / 10 + Shapes.hash(851, i) * 0.2;
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(Math.cos(angle) * rad, 0.4 + Shapes.hash(852, i) * 0.3,
                            Math.sin(angle) * rad);
                    matter(pose, buffers, DUST,
                            p, 0.9f + out * 0.6f, 18 + (int) (out * 30), i * 37f,
                            0.80f, 0.68f, 0.46f, (1f - t) * 0.42f);
                }
                for (int i = 0; i < 6; i++) {
                    double angle = i * Math.PI / 3;
                    // Six shimmer patches sit at 60-degree steps on the same radius as the dust,
                    // fading with 1 - t.
                    Shapes.shimmer(pose, c.m_82520_(Math.cos(angle) * rad, 0.1,
                            Math.sin(angle) * rad), eye, 2f, 1.2f, 0.06f, 1f - t);
                }
            } else if (fx.kind() == Sfx.Kind.HAZE) {
                float fade = Shapes.envelope(t, 0.1f, 0.3f);
                // Heat shimmer over the field.
                for (int i = 0; i < 6; i++) {
                    double angle = Shapes.hash(853, i) * Math.PI * 2;
                    double out = Math.sqrt(Shapes.hash(854, i)) * DROUGHT_REACH * 0.8;
                    Shapes.shimmer(pose, c.m_82520_(Math.cos(angle) * out, 0.1,
                            Math.sin(angle) * out), eye, 2.6f, 0.8f, 0.07f, fade);
                }
                // Steam rising early on.
                float rising = 1f - InkCover.ramp(t, 0.1f, 0.45f);
                // rising falls as t passes from 0.1 to 0.45, so steam shows early. Each puff
                // climbs 3.0 over the effect and grows from 0.8 to 2.0.
                for (int i = 0; i < 5; i++) {
                    double angle = Shapes.hash(855, i) * Math.PI * 2;
                    double out = Math.sqrt(Shapes.hash(856, i)) * DROUGHT_REACH * 0.6;
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(Math.cos(angle) * out, 0.4 + t * 3.0,
                            Math.sin(angle) * out);
                    steam(pose, buffers, p, 0.8f + t * 1.2f, i * 72f + age * 2f, rising * 0.45f);
                }
                // A dust devil wandering around the middle.
                net.minecraft.world.phys.Vec3 devil = c.m_82520_(Math.cos(t * 3.0) * 3.0, 0,
                        Math.sin(t * 3.0) * 3.0);
                // The devil circles 3 out from the centre at t * 3 radians. Its six puffs form a
                // column that widens from 0.25 to 0.85 and rises from 0.3 to 2.05, spinning with
                // age.
                for (int i = 0; i < 6; i++) {
                    double spin = age * 0.5 + i * 1.1;
                    double w = 0.25 + i * 0.12;
                    net.minecraft.world.phys.Vec3 p = devil.m_82520_(Math.cos(spin) * w, 0.3 + i * 0.35,
                            Math.sin(spin) * w);
                    // spin * 57.3 turns the radians into roughly degrees for the roll. Frames run
                    // 20 to 44, each puff offset by i * 5.
                    matter(pose, buffers, DUST,
                            p, 0.4f + i * 0.1f, 20 + (int) (age + i * 5) % 25, (float) (spin * 57.3),
                            0.8f, 0.68f, 0.46f, fade * 0.5f);
                }
            } else if (fx.kind() == Sfx.Kind.BURST) {
                // A wisp of steam off the target.
                for (int i = 0; i < 2; i++) {
                    // Two puffs, 0.3 apart sideways, rise 1.4 over the effect.
                    net.minecraft.world.phys.Vec3 p = c.m_82520_((i - 0.5) * 0.3, 0.2 + t * 1.4, 0);
                    steam(pose, buffers, p, 0.4f + t * 0.5f,
                            i * 150f + age * 3f, (1f - t) * 0.5f);
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Slush: grey foam and water pools over the ground; the smoke a splash.
     */
    public static final class Slush implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, Vec3 eye) {
            Vec3 c = at(fx);
            float age = Waters.age(fx, t);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // The shockwave pool grows to the full radius as its ramp over t from 0 to 0.8
                // runs, with 0.6 as its floor, and fades as the ramp from 0.7 to 1 runs.
                float rad = Math.max(0.6f, fx.radius() * InkCover.ramp(t, 0f, 0.8f));
                float alpha = 1f - InkCover.ramp(t, 0.7f, 1f);
                Shapes.pool(pose, buffers, Shapes.FOAM, c.m_82520_(0, 0.03, 0), rad, 0.9f, 0f, 0f,
                        0.6f, 0.64f, 0.68f, alpha * 0.75f, 0f);
                Shapes.pool(pose, buffers, Shapes.WATER, c.m_82520_(0, 0.04, 0), rad * 0.9f, 1.6f, t * 0.3f, 0f,
                        0.7f, 0.76f, 0.8f, alpha * 0.3f, alpha * 0.06f);
            } else if (fx.kind() == Sfx.Kind.HAZE) {
                // The standing slush, slowly drifting.
                float alpha = Shapes.envelope(t, 0.1f, 0.4f);
                // The standing slush uses fixed radii of 8 and 7.2. Foam and water scroll at
                // different rates and the water's second offset runs the opposite way, so the two
                // layers slide against each other.
                Shapes.pool(pose, buffers, Shapes.FOAM, c.m_82520_(0, 0.03, 0), 8f, 0.9f, age * 0.004f,
                        age * 0.002f, 0.58f, 0.62f, 0.66f, alpha * 0.6f, 0f);
                Shapes.pool(pose, buffers, Shapes.WATER, c.m_82520_(0, 0.04, 0), 7.2f, 1.6f, age * 0.01f,
                        -age * 0.006f, 0.7f, 0.76f, 0.8f, alpha * 0.28f, alpha * 0.06f);
            } else if (fx.kind() == Sfx.Kind.SMOKE) {
                matter(pose, buffers, SPLASH, c.m_82520_(0, 0.1, 0), 0.7f,
                        frameOf(age, fx.ticks()), 0f, 0.7f, 0.74f, 0.78f, (1f - t) * 0.9f);
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Weir: water running slowly down to a stone sill, then faster
     * below it, with foam at the lip and chevrons downstream.
     */
    public static final class Weir implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.ARC) {
                // Both ends are lowered by 0.5, so the channel, the sill and the foam lie half a
                // block below the arc.
                Vec3 from = at(fx).m_82520_(0, -0.5, 0);
                Vec3 to = end(fx).m_82520_(0, -0.5, 0);
                Vec3 way = Waters.flat(from, to);
                Vec3 side = way.m_82537_(Waters.UP).m_82541_();
                double length = from.m_82554_(to);
                // The sill sits half way between the ends. The lower stretch starts 0.2 past it,
                // leaving room for the slab drawn just downstream.
                Vec3 sill = from.m_82549_(to.m_82546_(from).m_82490_(0.5));
                float alpha = 1f - t;
                float clock = WeatherLooks.clock(fx, t);
                // Slow water above the sill, fast water below it.
                List<Vec3> upper = Shapes.line(from, sill, 6);
                List<Vec3> lower = Shapes.line(sill.m_82549_(way.m_82490_(0.2)), to, 6);
                // The upper water scrolls at 0.03 per clock unit and the lower at 0.08, so the
                // water below the sill runs about 2.7 times faster.
                Shapes.painted(pose, buffers, Shapes.WATER, upper, eye, Waters.UP, 1.1f, 2.2f, -clock * 0.03f, 0f,
                        1f, 0.6f, Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.75f, alpha * 0.38f);
                Shapes.painted(pose, buffers, Shapes.WATER, lower, eye, Waters.UP, 1.1f, 2.2f, -clock * 0.08f, 0f,
                        1f, 0.6f, Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.75f, alpha * 0.38f);
                // The stone sill: its upstream face and the slab past it.
                Shapes.panel(pose, buffers, STONE, sill.m_82520_(0, -0.1, 0), side, way.m_82490_(-1.0),
                        2.4f, 0.42f, 0f, 1f, 0f, 0f, 0.85f, 0.85f, 0.88f, alpha, 0f);
                // The second slab faces downstream and sits 0.18 past the sill. Its colour is
                // darker than the upstream face so the two read as separate faces.
                Shapes.panel(pose, buffers, STONE,
                        sill.m_82549_(way.m_82490_(0.18)).m_82520_(0, -0.1, 0), side, way, 2.4f, 0.3f, 0f, 1f,
                        0.3f, 0f, 0.7f, 0.7f, 0.74f, alpha, 0f);
                // Foam lines across the lip, fading downstream.
                for (int k = 0; k < 3; k++) {
                    // Three foam lines at 0.3, 0.58 and 0.86 past the sill, getting thinner (0.16,
                    // 0.13, 0.10) and fainter (0.9, 0.65, 0.4 of alpha) downstream.
                    Vec3 lip = sill.m_82549_(way.m_82490_(0.3 + k * 0.28)).m_82520_(0, 0.06, 0);
                    Shapes.painted(pose, buffers, Shapes.FOAM,
                            List.of(lip.m_82546_(side.m_82490_(1.05)), lip, lip.m_82549_(side.m_82490_(1.05))), eye,
                            Waters.UP, 0.16f - k * 0.03f, 1f, -clock * 0.05f + k * 0.3f, 0f, 0.5f, 0.4f, 1f, 1f,
                            1f, alpha * (0.9f - k * 0.25f), alpha * 0.35f);
                }
                // Foam chevrons travelling downstream.
                for (int i = 0; i < 4; i++) {
                    // The four chevrons are spaced a quarter cycle apart and advance with clock *
                    // 0.012, wrapping back to the sill end.
                    double f = ((i + 0.5) / 4.0 + clock * 0.012) % 1.0;
                    // Each tip travels from 0.9 past the sill over length * 0.5 - 1.2. With a
                    // length of 8 that is 2.8, so tips move from 0.9 to 3.7 past the sill.
                    Vec3 tip = sill.m_82549_(way.m_82490_(0.9 + f * (length * 0.5 - 1.2))).m_82520_(0, 0.07, 0);
                    // A tent-shaped fade, min(1, 4f, 4(1 - f)), so each chevron fades in over its
                    // first quarter and out over its last, with no pop when it wraps.
                    float fade = (float) Math.min(1.0, Math.min(f * 4.0, (1.0 - f) * 4.0));
                    Shapes.painted(pose, buffers, Shapes.FOAM,
                            List.of(tip.m_82546_(way.m_82490_(0.5)).m_82549_(side.m_82490_(0.6)), tip,
                                    tip.m_82546_(way.m_82490_(0.5)).m_82546_(side.m_82490_(0.6))),
                            eye, Waters.UP, 0.08f, 0.8f,
                            0f, 0f, 0.3f, 0.1f, 1f, 1f, 1f, alpha * fade * 0.8f, alpha * fade * 0.3f);
                }
            } else if (fx.kind() == Sfx.Kind.FROST) {
                float age = Waters.age(fx, t);
                // The splash runs its frames six times faster than age, so frameOf reaches its
                // last frame, 63, early and holds it while the alpha fades.
                matter(pose, buffers, SPLASH, at(fx).m_82520_(0, 0.2, 0),
                        fx.radius() * 0.8f, frameOf(age * 6f, fx.ticks()), 0f, Waters.r(fx),
                        Waters.g(fx), Waters.b(fx), (1f - t) * 0.9f);
            } else {
                return false;
            }
            return true;
        }
    }
}
