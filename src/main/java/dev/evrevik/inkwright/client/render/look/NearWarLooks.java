/*
 * Draws the close-combat figure looks on the client, with one nested FigureLook per figure. Each
 * look's draw method switches on the effect's kind. It returns false for kinds it does not draw,
 * and true once it has drawn or handed the work to a tracked EffekMarks effect. Shared helpers
 * turn points, the eye position and the effect colour into strips, crescents, strokes and flipbook
 * frames through Shapes, InkCover and Billboards. Worn finds the living body that wears a standing
 * effect in the client level and reads its interpolated feet, facing and height, so worn marks
 * follow that body. Progress arrives as t, and many looks rescale it to ticks by the effect's tick
 * count (at least one), so their timings are counted in ticks.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.BodyShellLayer;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.book.SnareFigures;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Looks for the close-combat figures: cuts, crescents, grips, shackles and
 * the worn marks that follow their wearer.
 */
public final class NearWarLooks {
    /**
     * Holds only static helpers and nested looks, so it is never instantiated.
     */
    private NearWarLooks() {}

    /**
     * World up, shared by the cross products that find sideways axes and by the vertical offsets
     * below.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Colour and position readers shared with BookLooksA.
    private static float red(Sfx.Effect fx) { return BookLooksA.red(fx); }
    private static float green(Sfx.Effect fx) { return BookLooksA.green(fx); }
    private static float blue(Sfx.Effect fx) { return BookLooksA.blue(fx); }
    private static Vec3 at(Sfx.Effect fx) { return BookLooksA.at(fx); }
    private static Vec3 end(Sfx.Effect fx) { return BookLooksA.end(fx); }

    /**
     * A standing effect ages along the shared curve; a passing one holds
     * for its kind's usual time.
     */
    private static float aged(Sfx.Effect fx, float stood) {
        if (fx.standing() == 0) return FigureLook.heldAt(fx.kind());
        return BookLooksA.aged(fx, stood, 0.999f);
    }

    /**
     * The horizontal part of {@code v} at unit length; +z when {@code v}
     * is vertical.
     */
    static Vec3 flat(Vec3 v) {
        // The y part is dropped before normalising: v = (3, 5, 4) becomes (3, 0, 4) and then (0.6,
        // 0, 0.8).
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        // The squared-length test keeps a zero or straight-up vector from being normalised, so a
        // zero run between equal end points still yields a usable direction.
        return f.m_82556_() < 1.0e-8 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    /**
     * A smoothstep raise of {@code x}, clamped to unit.
     */
    private static float ease(float x) {
        float c = Math.max(0, Math.min(1, x));
        // Smoothstep 3c² − 2c³: x = 0.25 gives 0.0625 × 2.5 ≈ 0.156, and x = 0.5 gives 0.5. Any x
        // at or below 0 gives 0, so callers can pass (t − delay) / length before the delay has
        // passed and get nothing.
        return c * c * (3 - 2 * c);
    }

    /**
     * The camera's right and up at {@code at}, for laying shapes flat
     * to the screen.
     */
    private static Vec3[] screen(Vec3 at, Vec3 eye) {
        // The view direction runs from the eye to the point. An eye sitting on the point falls
        // back to +z, so the normalise below has a length to divide by.
        Vec3 view = at.m_82546_(eye);
        if (view.m_82556_() < 1.0e-8) view = new Vec3(0, 0, 1);
        view = view.m_82541_();
        // Right is the view crossed with world up. Looking straight up or down makes that cross
        // vanish, so +x is used instead.
        Vec3 right = view.m_82537_(UP);
        if (right.m_82556_() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        // Up is right crossed with the view, so the pair is perpendicular to the view and to each
        // other; callers offset along them to lay shapes flat to the screen.
        return new Vec3[]{right, right.m_82537_(view).m_82541_()};
    }

    /**
     * A plane frame: {@code a} along the given direction and {@code b}
     * across it in the plane turned most toward the eye, flipped to lean
     * toward {@code bulge}.
     */
    static Vec3[] facingPlane(Vec3 along, Vec3 centre, Vec3 eye, Vec3 bulge) {
        // A zero direction falls back to +x.
        Vec3 a = along.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : along.m_82541_();
        Vec3 n = eye.m_82546_(centre);
        // Removing the part of the eye offset that lies along a leaves the component perpendicular
        // to a that points at the eye. That component becomes the plane's normal, so the plane
        // holding a turns its face to the viewer.
        n = n.m_82546_(a.m_82490_(n.m_82526_(a)));
        // When the eye lies on the line of a, that component vanishes and a crossed with up is
        // used instead; if a is also vertical, +x is the last fallback.
        if (n.m_82556_() < 1.0e-6) n = a.m_82537_(UP);
        if (n.m_82556_() < 1.0e-6) n = new Vec3(1, 0, 0);
        // b is the normal crossed with a, so it lies in the plane, perpendicular to a.
        Vec3 b = n.m_82541_().m_82537_(a).m_82541_();
        // The sign of b is chosen so that b points into bulge's half-space. Crescents bulge along
        // +b, so this decides which way they curve.
        if (b.m_82526_(bulge) < 0) b = b.m_82490_(-1);
        return new Vec3[]{a, b};
    }

    /**
     * One curved blade on an arc of ±62 degrees in the {@code ab} plane,
     * with chord {@code reach}, drawn from {@code tail} to {@code head}
     * (both 0..1): a dark halo, a lit body and a white rim scaled by
     * {@code edge}.
     */
    static void crescent(PoseStack pose, MultiBufferSource buffers, Vec3 centre,
                         Vec3[] ab, float reach, float thick, float tail, float head,
                         Vec3 eye, float red, float green, float blue, float alpha, float edge) {
        // Very faint blades, spans shorter than 0.02 of the arc, reversed spans and a non-positive
        // reach all return early. Callers can therefore pass a head below the tail without a
        // guard.
        if (alpha <= 0.003f || head - tail < 0.02f || reach <= 0) return;
        // With the arc spanning ±62 degrees, a chord of length reach needs a radius of reach / 2 /
        // sin 62°. For reach 1.2 that is about 0.680.
        double span = Math.toRadians(62.0);
        double radius = reach * 0.5 / Math.sin(span);
        // bow is cos 62° ≈ 0.469. Subtracting radius × bow along b moves the circle so the chord's
        // midpoint sits exactly at centre and the blade bulges along +b. Its peak lies radius × (1
        // − bow) out, about 0.361 for reach 1.2.
        double bow = Math.cos(span);
        // Eighteen samples along the drawn part of the arc; all four per-point arrays share this
        // length.
        int n = 18;
        Vec3[] p = new Vec3[n];
        Vec3[] rimAt = new Vec3[n];
        float[] half = new float[n];
        float[] wide = new float[n];
        float[] rim = new float[n];
        for (int i = 0; i < n; i++) {
            // u walks evenly from tail to head, and th maps u 0..1 onto −62..+62 degrees. So tail
            // 0 and head 0.5 draw only the first half of the blade.
            float u = tail + (head - tail) * i / (n - 1);
            double th = -span + 2 * span * u;
            // out is the unit radial direction at angle th, measured from b toward a.
            Vec3 out = ab[0].m_82490_(Math.sin(th)).m_82549_(ab[1].m_82490_(Math.cos(th)));
            // Each point is centre plus the radius along out, less the bow shift, so the end
            // points of a full arc lie at centre ± reach / 2 along a.
            p[i] = centre.m_82549_(out.m_82490_(radius)).m_82546_(ab[1].m_82490_(radius * bow));
            // Thickest in the middle of the blade, tapering to the tips.
            float body = (float) Math.pow(Math.max(0.0, Math.sin(Math.PI * u)), 0.8);
            // The body half width is reach × thick × sin(πu)^0.8, never below 1.25 times the
            // Shapes.minWidth floor at that point. Reach 1.2 and thick 0.11 give 0.132 at the
            // middle, and at u 0.1 give 0.132 × 0.309^0.8 ≈ 0.052.
            half[i] = Math.max(Shapes.minWidth(eye, p[i]) * 1.25f, reach * thick * body);
            // The halo is one and a half times the body plus half the floor, so it stays wider
            // than the body even where the body sits at its floor.
            wide[i] = half[i] * 1.5f + Shapes.minWidth(eye, p[i]) * 0.5f;
            // The rim path sits 0.55 of a half width outward along the radius, on the outer edge
            // of the curve.
            rimAt[i] = p[i].m_82549_(out.m_82490_(half[i] * 0.55));
            // The rim's width is at least 0.28 of the body's half width, and at least 0.8 of the
            // floor at the rim point.
            rim[i] = Math.max(half[i] * 0.28f, Shapes.minWidth(eye, rimAt[i]) * 0.8f);
        }
        // The halo uses the squared colour times Shapes.deep, so red 0.5 becomes 0.25 × deep,
        // darker than the body.
        float deep = Shapes.deep(red, green, blue);
        // Three strips in a fixed order: the wide dark decal halo, then the lit body, then the
        // white rim. Each takes a tail alpha and a head alpha, here 0.25 and 0.6 of alpha for the
        // halo.
        Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), p, wide, n, eye,
                null, true, red * red * deep, green * green * deep, blue * blue * deep,
                alpha * 0.25f, alpha * 0.6f);
        // The lit body's alpha runs from 0.4 of alpha at the tail to full alpha at the head.
        Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, red, green, blue), p, half, n, eye,
                null, true, red, green, blue, alpha * 0.4f, alpha);
        // The bright edge riding along the outer curve.
        Shapes.strip(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD), rimAt, rim, n, eye,
                null, true, 1, 1, 1, alpha * edge * 0.4f, alpha * edge * 0.95f);
    }

    /**
     * A lit strip through {@code p} with a dark halo and, when
     * {@code core} is positive, a white core.
     */
    static void band(PoseStack pose, MultiBufferSource buffers, Vec3[] p, float[] half, int n,
                     Vec3 eye, float red, float green, float blue,
                     float alphaTail, float alphaHead, float core) {
        // Fewer than two points cannot form a strip, and near-zero alpha at both ends draws
        // nothing.
        if (n < 2 || (alphaTail <= 0.003f && alphaHead <= 0.003f)) return;
        float[] h = new float[n];
        float[] wide = new float[n];
        float[] hot = new float[n];
        for (int i = 0; i < n; i++) {
            // Every width is held above the Shapes.minWidth floor at its point. The body is at
            // least 1.1 floors, the halo is 1.5 bodies plus half a floor, and the core is the
            // larger of 0.35 of the body and 0.8 floors.
            float floor = Shapes.minWidth(eye, p[i]);
            h[i] = Math.max(half[i], floor * 1.1f);
            wide[i] = h[i] * 1.5f + floor * 0.5f;
            hot[i] = Math.max(h[i] * 0.35f, floor * 0.8f);
        }
        float deep = Shapes.deep(red, green, blue);
        // The dark halo goes first, at 0.6 of both alphas; then the lit body at the given alphas.
        Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), p, wide, n, eye,
                null, true, red * red * deep, green * green * deep, blue * blue * deep,
                alphaTail * 0.6f, alphaHead * 0.6f);
        Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, red, green, blue), p, h, n, eye,
                null, true, red, green, blue, alphaTail, alphaHead);
        // core scales the white core's alpha: 0 leaves the core out, and 0.9 gives a strong centre
        // line.
        if (core > 0) {
            Shapes.strip(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD), p, hot, n, eye,
                    null, true, 1, 1, 1, alphaTail * core, alphaHead * core);
        }
    }

    /**
     * One streak between two points, thin and clear at the tail.
     */
    static void streak(PoseStack pose, MultiBufferSource buffers, Vec3 tail, Vec3 head, Vec3 eye,
                       float half, float red, float green, float blue, float alpha) {
        // The tail is a quarter of the head's width and has zero alpha, with a white core at 0.8,
        // so each streak reads as a comet pointing at head.
        band(pose, buffers, new Vec3[]{tail, head},
                new float[]{half * 0.25f, half}, 2, eye, red, green, blue, 0, alpha, 0.8f);
    }

    /**
     * A V with its point at {@code tip}, its arms trailing below for
     * {@code up} = 1 and above for -1, laid across the screen.
     */
    static void chevron(PoseStack pose, MultiBufferSource buffers, Vec3 tip, float size, int up,
                        Vec3 eye, float red, float green, float blue, float alpha) {
        // Only the screen's right axis is used for the arms, and they drop along world up, so the
        // V stays upright while facing the camera.
        Vec3 side = screen(tip, eye)[0];
        // With up = 1 and size 0.34, the arms end 0.272 below the tip and 0.34 to either side of
        // it.
        Vec3 back = UP.m_82490_(-up * size * 0.8);
        Vec3 left = tip.m_82549_(back).m_82546_(side.m_82490_(size));
        Vec3 right = tip.m_82549_(back).m_82549_(side.m_82490_(size));
        // Three points make one bent band, thicker at the tip (0.16 of size) than at the arm ends
        // (0.12).
        band(pose, buffers, new Vec3[]{left, tip, right},
                new float[]{size * 0.12f, size * 0.16f, size * 0.12f}, 3, eye,
                red, green, blue, alpha, alpha, 0.9f);
    }

    /**
     * Two diagonal strokes in the screen plane, the first drawn over the
     * first half of {@code drawn} and the second over the rest.
     */
    static void cross(PoseStack pose, MultiBufferSource buffers, Vec3 at, float size,
                      float drawn, Vec3 eye, float red, float green, float blue, float alpha) {
        Vec3[] s = screen(at, eye);
        // d1 and d2 are the two screen diagonals, each size long along both axes, so the strokes
        // form an X centred on at.
        Vec3 d1 = s[0].m_82549_(s[1]).m_82490_(size);
        Vec3 d2 = s[0].m_82546_(s[1]).m_82490_(size);
        // drawn 0.25 gives first 0.5 and second 0; drawn 0.75 gives first 1 and second 0.5; drawn
        // at or above 1 shows both strokes whole.
        float first = Math.min(1, drawn * 2);
        float second = Math.min(1, Math.max(0, drawn * 2 - 1));
        // The first stroke starts at the lower-left corner and grows by 2 × first × d1, reaching
        // the opposite corner when first is 1.
        if (first > 0) InkCover.stroke(pose, buffers,
                at.m_82546_(d1), at.m_82546_(d1).m_82549_(d1.m_82490_(2 * first)), eye,
                size * 0.22f, red, green, blue, alpha);
        // The second stroke starts at the lower-right corner, at + d2, and grows back along −d2.
        if (second > 0) InkCover.stroke(pose, buffers,
                at.m_82549_(d2), at.m_82549_(d2).m_82546_(d2.m_82490_(2 * second)), eye,
                size * 0.22f, red, green, blue, alpha);
    }

    /**
     * A dark screen-facing square at {@code at}.
     */
    static void blot(PoseStack pose, MultiBufferSource buffers, Vec3 at, float size,
                     float red, float green, float blue, float alpha) {
        // Alpha is capped at 1 and the whole 0..1 texture square is used, so callers may pass
        // products above 1.
        Billboards.facing(pose, buffers, InkwrightRenderTypes.dark(Billboards.HEAD),
                at.f_82479_, at.f_82480_, at.f_82481_, size, size,
                0, 0, 1, 1, red, green, blue, Math.min(1, alpha));
    }

    /**
     * One frame of the 64-frame flipbook {@code sheet} for {@code life}
     * in [0, 1); nothing outside it.
     */
    static void flip(PoseStack pose, MultiBufferSource buffers, ResourceLocation sheet,
                     Vec3 at, float half, float life, float roll, float red, float green,
                     float blue, float alpha) {
        // Life outside [0, 1) draws nothing. Callers can therefore pass scaled times such as t ×
        // 1.3, and the sheet stops once it has played.
        if (life < 0 || life >= 1) return;
        // The frame is life × 64 truncated: life 0.5 picks frame 32, and life 0.999 picks frame
        // 63. The cap keeps a value just below 1 from rounding to 64.
        InkCover.puff(pose, buffers, sheet, at, half,
                Math.min(63, (int) (life * 64)), roll, red, green, blue, alpha);
    }

    /**
     * The ice shard burst flipbook.
     */
    static final ResourceLocation ICE_BURST =
            InkCover.generated("ice_shard_burst");

    /**
     * Finds the living body that wears a standing effect and reads its
     * pose for marks that follow it.
     */
    static final class Worn {
        /**
         * FOLLOW is both the half size of the search box and the largest distance a wearer may be
         * from the sent point.
         */
        static final double FOLLOW = 24.0;

        private Worn() {
        }

        @Nullable
        static ClientLevel level() {
            // Any throwable while reaching the client yields null, so the looks can run where no
            // client or level is present.
            try {
                Minecraft mc = Minecraft.m_91087_();
                return mc == null ? null : mc.f_91073_;
            } catch (Throwable none) {
                return null;
            }
        }

        @Nullable
        static LivingEntity wearer(Sfx.Effect fx, Vec3 sent) {
            ClientLevel level = level();
            // Passing effects have no wearer.
            if (level == null || fx.standing() == 0) return null;
            LivingEntity found = null;
            // Starting the best distance at FOLLOW squared limits matches to a sphere of radius
            // 24, even though the box reaches farther at its corners.
            double nearest = FOLLOW * FOLLOW;
            for (LivingEntity body : level.m_45976_(LivingEntity.class,
                    new AABB(sent, sent).m_82400_(FOLLOW))) {
                // Only bodies that pass m_6084_ and for which SnareFigures.wornBy accepts the
                // effect's standing value and the body's m_20148_ are kept.
                if (!body.m_6084_()
                        || !SnareFigures.wornBy(fx.standing(), body.m_20148_())) continue;
                double away = body.m_20182_().m_82557_(sent);
                // Only a strictly nearer body replaces the best, so among equal distances the
                // first one in the level's list wins.
                if (away < nearest) {
                    nearest = away;
                    found = body;
                }
            }
            // Returns null when no body qualifies; callers then treat the wearer as unknown.
            return found;
        }

        /**
         * The living body nearest {@code at} within {@code reach}, other
         * than {@code except}.
         */
        @Nullable
        static LivingEntity nearest(Vec3 at, double reach, @Nullable LivingEntity except) {
            ClientLevel level = level();
            if (level == null) return null;
            LivingEntity found = null;
            // The squared reach bounds the match as in wearer. except is skipped by identity, so a
            // null except skips nothing.
            double best = reach * reach;
            for (LivingEntity body : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(reach))) {
                if (body == except || !body.m_6084_()) continue;
                double away = body.m_20182_().m_82557_(at);
                if (away < best) {
                    best = away;
                    found = body;
                }
            }
            return found;
        }

        static float partial() {
            try {
                // Any failure gives 0 rather than throwing, so callers still get a usable blend
                // factor.
                return Minecraft.m_91087_().getPartialTick();
            } catch (Throwable none) {
                return 0;
            }
        }

        @Nullable
        static Vec3 feet(@Nullable LivingEntity who, Vec3 sentFeet) {
            // A known wearer gives its interpolated feet at the current partial tick.
            if (who != null) return who.m_20318_(partial());
            // With no wearer, the sent fallback is used only when there is no level at all. In a
            // live level a missing wearer yields null, and the callers below then skip their own
            // drawing.
            return level() == null ? sentFeet : null;
        }

        static Vec3 front(@Nullable LivingEntity who, Vec3 feet, Vec3 eye) {
            // Without a wearer, front is the level direction from the feet toward the eye, so
            // unattached marks face the viewer.
            if (who == null) return flat(eye.m_82546_(feet));
            // The yaw is blended at the partial tick between f_20884_ and f_20883_ through
            // Mth.m_14189_, then turned into radians.
            float yaw = (float) Math.toRadians(
                    Mth.m_14189_(partial(), who.f_20884_, who.f_20883_));
            // Yaw 0 gives (0, 0, 1), and 90 degrees gives (−1, 0, 0).
            return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }

        static float height(@Nullable LivingEntity who) {
            // Without a wearer a height of 1.8 is assumed, the same figure forearm and the
            // shoulder offsets scale from.
            return who == null ? 1.8f : who.m_20206_();
        }

        static boolean effect(Sfx.Effect fx, String id, @Nullable LivingEntity who,
                              @Nullable Vec3 feet, @Nullable Vec3 front) {
            // A missing placement, or a wearer seen through its own eyes, hands EffekMarks.worn no
            // feet, no front and a height of 1.8. Callers stop drawing whenever this returns true.
            if (feet == null || front == null || ownEye(who)) return EffekMarks.worn(fx, id, null, null, 1.8f);
            return EffekMarks.worn(fx, id, feet, front, height(who));
        }

        /**
         * Whether {@code who} is the camera entity seen in first person.
         */
        static boolean ownEye(@Nullable LivingEntity who) {
            if (who == null) return false;
            try {
                Minecraft mc = Minecraft.m_91087_();
                return who == mc.m_91288_()
                        && mc.f_91066_.m_92176_().m_90612_();
            } catch (Throwable none) {
                // A failure reading the client counts as not the own eye, so marks are then drawn
                // normally.
                return false;
            }
        }

        /**
         * The forearm on the right side ({@code [hand, elbow]}), scaled to
         * the body's height.
         */
        static Vec3[] forearm(Vec3 feet, Vec3 front, float height) {
            // right is front crossed with up: front (0, 0, 1) gives (−1, 0, 0).
            Vec3 right = front.m_82537_(UP).m_82541_();
            // The side offset scales with height: 0.37 for a 1.8 body, 0.185 for a 0.9 body.
            Vec3 out = feet.m_82549_(right.m_82490_(0.37 * height / 1.8));
            // The hand sits at 0.36 and the elbow at 0.54 of the height, which is 0.648 and 0.972
            // for a 1.8 body.
            return new Vec3[]{out.m_82520_(0, height * 0.36, 0), out.m_82520_(0, height * 0.54, 0)};
        }
    }

    /**
     * A fan of streaks from the start to the landing, with dust at both
     * ends; the ghost fades as it moves.
     */
    public static final class HalfStep implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Only the arc ages on the shared curve; the ghost and other kinds hold for their
            // kind's usual time.
            return fx.kind() == Sfx.Kind.ARC ? NearWarLooks.aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.ARC) {
                float r = red(fx), g = green(fx), b = blue(fx);
                Vec3 from = at(fx), to = end(fx);
                Vec3 run = to.m_82546_(from);
                // A start and landing at the same point draw nothing but still count as handled.
                if (run.m_82556_() < 1.0e-6) return true;
                Vec3 on = run.m_82541_();
                // fade is 1 minus Deeds.between over t 0.45..1.
                float fade = 1 - Deeds.between(t, 0.45f, 1);
                // The tail moves from the start to the landing, eased over t 0..0.8. The head
                // stays 0.12 past the landing, so the streaks shorten toward the landing.
                Vec3 tail = from.m_82549_(run.m_82490_(ease(t / 0.8f)));
                Vec3 head = to.m_82549_(on.m_82490_(0.12));
                // Seven streaks are stacked from 0.85 below to 0.89 above the points, 0.29 apart.
                // Numbers 2 and 4 are full strength and the rest 0.7; the middle one is 0.02
                // wider.
                for (int k = 0; k < 7; k++) {
                    double y = -0.85 + k * 0.29;
                    float strong = (k == 2 || k == 4) ? 1.0f : 0.7f;
                    // Each streak's tail starts 0.25 behind the moving tail.
                    streak(pose, buffers, tail.m_82520_(0, y, 0).m_82546_(on.m_82490_(0.25)),
                            head.m_82520_(0, y, 0), eye, 0.05f + (k == 3 ? 0.02f : 0), r, g, b,
                            fade * strong);
                }
                // The roll comes from a hash of the start's x × 7, truncated, so it stays fixed
                // across the frames of one effect.
                float roll = Shapes.hash(501, (int) (from.f_82479_ * 7)) * 360;
                // The start dust plays over t / 0.85. The landing dust starts 0.1 later, is
                // smaller and weaker, and is turned a further 90 degrees.
                Deeds.dust(pose, buffers, from.m_82520_(0, -0.85, 0), 0.9f, t / 0.85f, roll, r, g, b, 0.95f);
                Deeds.dust(pose, buffers, to.m_82520_(0, -0.9, 0), 0.55f, (t - 0.1f) / 0.8f,
                        roll + 90, r, g, b, 0.8f);
                return true;
            }
            // Kinds other than the arc and the ghost are not drawn here.
            if (fx.kind() != Sfx.Kind.GHOST) return false;
            // The ghost fades out as it moves.
            return Ghosts.draw(pose, buffers, fx, Ghosts.at(fx, t), eye,
                    new Ghosts.Phase(0.6f * (1 - t), t, 0, 0.9f, 0));
        }
    }

    /**
     * Twin cuts on the slash, a curved thrust on the arc, crescents held
     * over the wearer and two crescents on the shockwave.
     */
    public static final class Riposte implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Every kind goes through aged, so standing effects age and passing ones hold for
            // their kind's time.
            return NearWarLooks.aged(fx, stood);
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // A roll above 0.5 marks the held arc, the one kind Riposte draws as its own.
            return fx.kind() == Sfx.Kind.ARC && fx.roll() > 0.5f;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.SLASH) {
                Vec3 c = at(fx);
                Vec3 facing = Shapes.along(fx.yaw(), fx.pitch());
                // Two stacked cuts, the lower one a beat later.
                Deeds.cut(pose, buffers, c.m_82520_(0, 0.16, 0), facing, 18, 1.3f, 0.12f, 0.35f, t,
                        eye, r, g, b, 1);
                // The lower cut is longer and plays over (t − 0.2) / 0.8, clamped at 0. At t 0.6
                // it is half way while the upper cut is at 0.6.
                Deeds.cut(pose, buffers, c.m_82520_(0, -0.16, 0), facing, 18, 1.55f, 0.13f, 0.35f,
                        Math.max(0, (t - 0.2f) / 0.8f), eye, r, g, b, 1);
                // flash is 1 minus Deeds.between over t 0..0.35; the flare keeps a size of 0.05
                // once it has faded.
                float flash = 1 - Deeds.between(t, 0, 0.35f);
                Shapes.flare(pose, buffers, c, 0.55f * flash + 0.05f, t * 120, 1, 1, 1, flash);
                // Twelve white sparks seeded 311, with alpha 0.9 × (1 − t).
                Shapes.sparks(pose, buffers, c, 311, 12, 0.35f, t * 2.5f, 0.1f, 1, 1, 1, (1 - t) * 0.9f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC && fx.roll() > 0.5f) {
                Vec3 sent = at(fx);
                // The held arc follows its wearer. sent less 1.2 stands in for the feet only when
                // no level exists.
                LivingEntity who = Worn.wearer(fx, sent);
                Vec3 feet = Worn.feet(who, sent.m_82492_(0, 1.2, 0));
                // toward is the level direction from the sent point to the arc's end; it decides
                // which way the crescents hang.
                Vec3 toward = flat(end(fx).m_82546_(sent));
                // A playing tracked effect replaces the drawn crescents.
                if (Worn.effect(fx, "fig_riposte_held_arc", who, feet, toward)) return true;
                // No wearer in a live level means nothing is drawn.
                if (feet == null) return true;
                // Two shivering crescents held behind the wearer's shoulders.
                Vec3 c = feet.m_82520_(0, 1.5, 0).m_82546_(toward.m_82490_(0.55));
                // ticks scales t by the effect's tick count, at least 1, so the fade-ins below are
                // counted in ticks.
                float ticks = t * Math.max(1, fx.ticks());
                // A vertical shiver of at most 0.012 is added to the first crescent and subtracted
                // from the second, so the two move against each other.
                Vec3 shiver = UP.m_82490_(Math.sin(ticks * 2.1) * 0.012);
                // across is the body's side axis times 0.82 plus up times 0.57. That is nearly
                // unit length (0.82² + 0.57² ≈ 0.997) and tilts the blades about 35 degrees above
                // level.
                Vec3 across = toward.m_82537_(UP).m_82541_().m_82490_(0.82)
                        .m_82549_(UP.m_82490_(0.57));
                // The bulge direction is up, leaning a little away from toward.
                Vec3[] ab = facingPlane(across, c, eye, UP.m_82546_(toward.m_82490_(0.3)));
                // alpha is full after 3 ticks and is taken out by the window t 0.93..1.
                float alpha = ease(ticks / 3) * (1 - Deeds.between(t, 0.93f, 1));
                crescent(pose, buffers, c.m_82549_(shiver), ab, 1.2f, 0.11f, 0, 1, eye, r, g, b,
                        alpha, 1);
                // The second crescent sits 0.24 further along b and 0.1 back, and is a little
                // longer and thinner. It draws its head in as ease((t − 0.05) / 0.8) instead of
                // appearing at once.
                crescent(pose, buffers, c.m_82549_(ab[1].m_82490_(0.24)).m_82546_(toward.m_82490_(0.1))
                                .m_82546_(shiver), ab, 1.3f, 0.1f, 0,
                        ease((t - 0.05f) / 0.8f), eye, r, g, b, alpha * 0.9f, 1);
                // The flare between the crescents breathes between sizes 0.10 and 0.26 at 0.9
                // radians per tick.
                Shapes.flare(pose, buffers, c.m_82549_(ab[1].m_82490_(0.12)),
                        0.18f + 0.08f * (float) Math.sin(ticks * 0.9), ticks * 9, 1, 1, 1, alpha * 0.7f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC) {
                Vec3 from = at(fx), to = end(fx);
                // run is level, and side is run crossed with up.
                Vec3 run = flat(to.m_82546_(from));
                Vec3 side = run.m_82537_(UP).m_82541_();
                // The curve starts 0.6 behind and 0.3 above the start point. It is pulled by a
                // control point 1.3 to the side, so it hooks round to the end.
                Vec3 p0 = from.m_82520_(0, 0.3, 0).m_82546_(run.m_82490_(0.6));
                Vec3 p1 = from.m_82549_(side.m_82490_(1.3)).m_82520_(0, 0.4, 0);
                // s is the head's place on the curve, eased over t 0..0.5, and the drawn window
                // covers the 0.4 behind it. At t 0.25, s is 0.5 and s0 is 0.1.
                float s = ease(t / 0.5f);
                float s0 = Math.max(0, s - 0.4f);
                int n = 12;
                Vec3[] p = new Vec3[n];
                float[] half = new float[n];
                for (int i = 0; i < n; i++) {
                    float u = s0 + (s - s0) * i / (n - 1);
                    p[i] = bezier(p0, p1, to, u);
                    // Half widths grow from 0.015 at the tail to 0.095 at the head.
                    half[i] = 0.015f + 0.08f * i / (n - 1);
                }
                // The band runs from zero alpha at its tail to fade at its head, with a 0.9 core.
                float fade = 1 - Deeds.between(t, 0.55f, 0.9f);
                band(pose, buffers, p, half, n, eye, r, g, b, 0, fade, 0.9f);
                // The head bends with the curve.
                Vec3 tangent = bezier(p0, p1, to, Math.min(1, s + 0.02f))
                        .m_82546_(bezier(p0, p1, to, Math.max(0, s - 0.02f)));
                // The head crescent spans across the tangent (the tangent crossed with up) and
                // bulges along the tangent, so it leads the curve with a reach of 0.7.
                crescent(pose, buffers, p[n - 1], facingPlane(tangent.m_82537_(UP), p[n - 1], eye, tangent), 0.7f,
                        0.12f, 0, 1, eye, r, g, b, fade, 1);
                return true;
            }
            // Only the shockwave remains; other kinds are not drawn.
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            // Two crescents above and behind the feet, drawn across the screen.
            Vec3 feet = at(fx);
            // back points level from the eye toward the feet, so c sits 0.35 behind the body as
            // seen, and 1.4 up.
            Vec3 back = flat(feet.m_82546_(eye));
            Vec3 c = feet.m_82520_(0, 1.4, 0).m_82549_(back.m_82490_(0.35));
            Vec3 side = screen(c, eye)[0];
            // The same diagonal as the held crescents, but built on the screen's right instead of
            // the body's side, and bulging up.
            Vec3[] ab = facingPlane(side.m_82490_(0.82).m_82549_(UP.m_82490_(0.57)), c, eye, UP);
            float fade = 1 - Deeds.between(t, 0.6f, 1f);
            // The first crescent draws in over t 0..0.35. The second starts 0.12 later and sits
            // 0.24 further along b.
            crescent(pose, buffers, c, ab, 1.1f, 0.1f, 0, ease(t / 0.35f), eye, r, g, b, fade, 1);
            crescent(pose, buffers, c.m_82549_(ab[1].m_82490_(0.24)), ab, 1.2f, 0.1f, 0,
                    ease((t - 0.12f) / 0.35f), eye, r, g, b, fade * 0.9f, 1);
            return true;
        }

        private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, float u) {
            double v = 1 - u;
            // Quadratic Bézier: u 0.5 gives 0.25a + 0.5b + 0.25c, and u 0 and 1 give the end
            // points.
            return a.m_82490_(v * v).m_82549_(b.m_82490_(2 * v * u)).m_82549_(c.m_82490_(u * u));
        }
    }

    /**
     * Hoops clamping onto the forearm, a worn guard on the wearer's arm,
     * and on the arc a punch breaking through a three-piece guard.
     */
    public static final class Bracer implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Only the worn haze is this look's own drawing.
            return fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return NearWarLooks.aged(fx, stood);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // The shockwave counts as handled, with nothing drawn.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) return true;
            if (fx.kind() == Sfx.Kind.BURST) {
                // Hoops closing on an arm assumed below the cast point.
                Vec3 c = at(fx);
                // With no wearer in play, the arm is placed for a 1.8 body whose feet are 1.2
                // below the cast point, facing the eye.
                Vec3[] arm = Worn.forearm(c.m_82492_(0, 1.2, 0), flat(eye.m_82546_(c)), 1.8f);
                float ticks = t * Math.max(1, fx.ticks());
                // As close eases in over 5 ticks, the hoop radius goes from 0.7 to 0.16. fade is 1
                // minus Deeds.between over ticks 8..18.
                float close = ease(ticks / 5);
                float fade = 1 - Deeds.between(ticks, 8, 18);
                for (int k = 0; k < 3; k++) {
                    // Three hoops at 0.15, 0.5 and 0.85 of the way from hand to elbow.
                    Vec3 on = arm[0].m_82549_(arm[1].m_82546_(arm[0]).m_82490_(0.15 + 0.35 * k));
                    Shapes.hoop(pose, buffers, on, 0.7f - 0.54f * close, UP, r, g, b, fade);
                }
                // The flash is the product of a window over ticks 3..5 and 1 minus one over ticks
                // 5..12, so it lights as the hoops clamp.
                float flash = Deeds.between(ticks, 3, 5) * (1 - Deeds.between(ticks, 5, 12));
                Shapes.flare(pose, buffers, arm[0].m_82549_(arm[1]).m_82490_(0.5), 0.6f, 30,
                        1, 0.95f, 0.8f, flash);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                Vec3 sent = at(fx);
                LivingEntity who = Worn.wearer(fx, sent);
                // The sent point stands in for the feet only when no level exists.
                Vec3 feet = Worn.feet(who, sent);
                // With an unknown placement or a first-person view, only the tracked effect is
                // asked to play, with no placement.
                if (feet == null || Worn.ownEye(who)) {
                    Worn.effect(fx, "fig_bracer_haze", who, null, null);
                    return true;
                }
                Vec3 front = Worn.front(who, feet, eye);
                if (Worn.effect(fx, "fig_bracer_haze", who, feet, front)) return true;
                Vec3[] arm = Worn.forearm(feet, front, Worn.height(who));
                Vec3 right = front.m_82537_(UP).m_82541_();
                float ticks = t * Math.max(1, fx.ticks());
                // alpha is full after 6 ticks and is taken out over t 0.97..1.
                float alpha = ease(ticks / 6) * (1 - Deeds.between(t, 0.97f, 1));
                // pulse swings between 0.7 and 1.0 at 0.3 radians per tick.
                float pulse = 0.85f + 0.15f * (float) Math.sin(ticks * 0.3);
                Vec3 mid = arm[0].m_82549_(arm[1]).m_82490_(0.5);
                Shapes.bead(pose, buffers, mid, 0.34f * pulse, r, g, b, alpha * 0.4f);
                // Two rails run from hand to elbow, 0.15 in front of and 0.15 to the right of the
                // arm line.
                for (Vec3 rail : new Vec3[]{front.m_82490_(0.15), right.m_82490_(0.15)}) {
                    Shapes.bar(pose, buffers, arm[0].m_82549_(rail), arm[1].m_82549_(rail), eye,
                            0.028f, r, g, b, alpha);
                }
                for (int k = 0; k < 3; k++) {
                    // Three fixed hoops at 0.1, 0.5 and 0.9 of the forearm.
                    Vec3 on = arm[0].m_82549_(arm[1].m_82546_(arm[0]).m_82490_(0.1 + 0.4 * k));
                    Shapes.hoop(pose, buffers, on, 0.16f, UP, r, g, b, alpha);
                }
                // A glint running up the forearm every thirty ticks.
                float run = (ticks % 30) / 30;
                // run is the fraction through each 30-tick cycle. At ticks 45 it is 0.5, so the
                // glint is half way from hand to elbow, 0.16 in front.
                Shapes.flare(pose, buffers, arm[0].m_82549_(front.m_82490_(0.16))
                        .m_82549_(arm[1].m_82546_(arm[0]).m_82490_(run)),
                        0.14f, ticks * 6, 1, 1, 0.9f, alpha * 0.8f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            Vec3 from = at(fx), to = end(fx);
            Vec3 dir = to.m_82546_(from);
            // A zero-length arc draws nothing but counts as handled.
            if (dir.m_82556_() < 1.0e-6) return true;
            dir = dir.m_82541_();
            // The guard sits 0.45 short of the end.
            Vec3 guard = to.m_82546_(dir.m_82490_(0.45));
            // across is level and perpendicular to dir. upOn is across crossed with dir,
            // perpendicular to both, so the guard pieces lie across the punch.
            Vec3 across = flat(dir).m_82537_(UP).m_82541_();
            Vec3 upOn = across.m_82537_(dir).m_82541_();
            float ticks = t * Math.max(1, fx.ticks());
            float fade = 1 - Deeds.between(t, 0.55f, 1);
            // The punch eases over 5 ticks. The pieces start moving apart 1.5 ticks in and finish
            // 7 ticks after that.
            float punch = ease(ticks / 5);
            float apart = ease((ticks - 1.5f) / 7);
            // Three arcs of the guard pushed apart by the punch.
            for (int k = 0; k < 3; k++) {
                // The three pieces are centred at 90, 210 and 330 degrees around dir.
                double angle = Math.PI / 2 + k * Math.PI * 2 / 3;
                Vec3 out = upOn.m_82490_(Math.sin(angle)).m_82549_(across.m_82490_(Math.cos(angle)));
                // Each piece moves out by 0.03 + 0.5 × apart and forward by 0.3 × apart.
                Vec3 piece = guard.m_82549_(out.m_82490_(0.03 + 0.5 * apart)).m_82549_(dir.m_82490_(0.3 * apart));
                int m = 7;
                Vec3[] rim = new Vec3[m];
                float[] half = new float[m];
                for (int i = 0; i < m; i++) {
                    // Seven points span 1.780 radians centred on the piece's angle (0.890 either
                    // side) at radius 0.42. Since 1.780 is under a third of a turn (2.094), gaps
                    // stay between the pieces.
                    double a = angle - 0.890117918517108 + 1.780235837034216 * i / (m - 1);
                    rim[i] = piece.m_82549_(upOn.m_82490_(Math.sin(a) * 0.42))
                            .m_82549_(across.m_82490_(Math.cos(a) * 0.42));
                    half[i] = 0.045f;
                }
                band(pose, buffers, rim, half, m, eye, r, g, b, fade, fade, 0.7f);
            }
            // The fist travels from 0.9 behind the guard to 1.0 past it as punch goes from 0 to 1.
            Vec3 head = guard.m_82549_(dir.m_82490_(-0.9 + 1.9 * punch));
            Shapes.bar(pose, buffers, head.m_82546_(dir.m_82490_(0.75)), head, eye,
                    0.075f, r, g, b, fade);
            Shapes.flare(pose, buffers, head, 0.35f, ticks * 20, 1, 0.95f, 0.75f, fade);
            // The guard flash is 1 minus Deeds.between over ticks 1.5..7, keeping a size of 0.05.
            float flash = 1 - Deeds.between(ticks, 1.5f, 7);
            Shapes.flare(pose, buffers, guard, 0.8f * flash + 0.05f, 45, 1, 0.9f, 0.6f, flash);
            for (int k = 0; k < 4; k++) {
                // Four streak offsets at −0.18, −0.06, 0.06 and 0.18 across, alternately 0.05
                // below and above, each trailing from 1.5 to 0.5 behind the fist.
                Vec3 off = across.m_82490_((k - 1.5) * 0.12).m_82549_(upOn.m_82490_((k % 2 - 0.5) * 0.1));
                streak(pose, buffers, head.m_82546_(dir.m_82490_(1.5)).m_82549_(off),
                        head.m_82546_(dir.m_82490_(0.5)).m_82549_(off), eye, 0.035f, r, g, b, fade * 0.7f);
            }
            return true;
        }
    }

    /**
     * Two arms meeting at a pair of grips over a ground ring; broken, the
     * grips fly apart in dust.
     */
    public static final class Wrestler implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The broken hold ages on the shared curve. A plain arc stands at stood / 60, capped
            // at 0.3, so stood 12 gives 0.2. Other kinds hold for their kind's time.
            return fx.kind() == Sfx.Kind.ARC && fx.roll() > 0.5f
                    ? NearWarLooks.aged(fx, stood)
                    : fx.kind() == Sfx.Kind.ARC
                    ? Math.min(0.3f, stood / 60f)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // A roll above 0.5 marks the broken hold.
            return fx.kind() == Sfx.Kind.ARC && fx.roll() > 0.5f;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Fracture, like every kind other than the arc, returns false.
            if (fx.kind() == Sfx.Kind.FRACTURE) return false;
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            Vec3 dir = to.m_82546_(from);
            double d = dir.m_82553_();
            // Ends closer than 1e-4 draw nothing.
            if (d < 1.0e-4) return true;
            dir = dir.m_82541_();
            Vec3 middle = from.m_82549_(to).m_82490_(0.5);
            // side is level and across the hold. Grip A's hoop is turned by side and grip B's by
            // up, so the two grips read as crossed.
            Vec3 side = flat(dir).m_82537_(UP).m_82541_();
            if (fx.roll() > 0.5f) {
                // When the tracked effect plays, it replaces the break drawing.
                if (EffekMarks.figure(fx, "fig_wrestler_break_arc")) return true;
                // fly eases over t 0..0.45, and each grip moves 0.1 + 0.4 × d × fly from the
                // middle. With ends 3 apart they finish 1.3 out, and grip B also rises 0.1.
                float fly = ease(t / 0.45f);
                float fade = 1 - Deeds.between(t, 0.3f, 1);
                Shapes.hoop(pose, buffers, middle.m_82546_(dir.m_82490_(0.1 + d * 0.4 * fly)),
                        0.22f, side, r, g, b, fade);
                Shapes.hoop(pose, buffers, middle.m_82549_(dir.m_82490_(0.1 + d * 0.4 * fly))
                        .m_82520_(0, 0.1 * fly, 0), 0.22f, UP, r, g, b, fade);
                // flash is 1 minus Deeds.between over t 0..0.3.
                float flash = 1 - Deeds.between(t, 0, 0.3f);
                Shapes.flare(pose, buffers, middle, 0.6f * flash + 0.05f, 30, 1, 1, 1, flash);
                for (int k = 0; k < 4; k++) {
                    // Four dust puffs at 0.4 radians plus quarter turns, on an ellipse 0.3 wide
                    // and 0.2 tall around the middle.
                    double a = Math.PI / 2 * k + 0.4;
                    Vec3 p = middle.m_82549_(side.m_82490_(Math.cos(a) * 0.3))
                            .m_82520_(0, Math.sin(a) * 0.2, 0);
                    Deeds.dust(pose, buffers, p, 0.35f, t / 0.8f, k * 90, r, g, b, 0.8f);
                }
                return true;
            }
            // A standing hold forms over t 0..0.3; a passing one is formed at once.
            float form = fx.standing() != 0 ? Math.min(1, t / 0.3f) : 1;
            // ease(form × 3) is full once form reaches one third, which is t 0.1 for a standing
            // hold.
            float alpha = ease(form * 3);
            // Two arms reaching in to a pair of grips, a bead where they meet.
            Vec3 gripA = middle.m_82546_(dir.m_82490_(0.1));
            // The grips sit 0.1 either side of the middle.
            Vec3 gripB = middle.m_82549_(dir.m_82490_(0.1));
            // Each arm runs from 0.2 inside its end to 0.16 short of its grip, tapering from 0.1
            // to 0.075.
            band(pose, buffers, new Vec3[]{from.m_82549_(dir.m_82490_(0.2)), gripA.m_82546_(dir.m_82490_(0.16))},
                    new float[]{0.1f, 0.075f}, 2, eye, r, g, b, alpha * 0.9f, alpha, 0.6f);
            band(pose, buffers, new Vec3[]{to.m_82546_(dir.m_82490_(0.2)), gripB.m_82549_(dir.m_82490_(0.16))},
                    new float[]{0.1f, 0.075f}, 2, eye, r, g, b, alpha * 0.9f, alpha, 0.6f);
            Shapes.hoop(pose, buffers, gripA, 0.22f, side, r, g, b, alpha);
            Shapes.hoop(pose, buffers, gripB, 0.22f, UP, r, g, b, alpha);
            Shapes.bead(pose, buffers, middle, 0.2f, 1, 0.95f, 0.85f, alpha * 0.7f);
            // The scuffed ring on the ground under the hold.
            Vec3 ground = middle.m_82492_(0, 1.0, 0).m_82520_(0, 0.04, 0);
            // The ring radius is half the span plus 0.75, shrinking by 12% as the hold forms. Ends
            // 2 apart give 1.96 at form 0 and 1.75 at form 1.
            float ring = (float) (d * 0.5 + 0.75) * (1.12f - 0.12f * form);
            // A dim filled band 0.24 wide in dulled colour, with a brighter hoop 0.02 above it.
            InkCover.ring(pose, buffers, ground, ring - 0.12f, ring + 0.12f, 0, 360,
                    r * 0.35f, g * 0.3f, b * 0.25f, 0.4f * alpha);
            Shapes.hoop(pose, buffers, ground.m_82520_(0, 0.02, 0), ring, UP,
                    r, g, b, 0.55f * alpha);
            return true;
        }
    }

    /**
     * A bruise on the shoulder joint: a dark blot crossed out, a ring
     * drawn round it, dripping while worn, and a sickly cut on the slash.
     */
    public static final class FoulBlow implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return NearWarLooks.aged(fx, stood);
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // A dark bruise tint and a sickly bright tint from the effect colour.
            float dr = 0.16f + r * 0.1f, dg = 0.13f + g * 0.1f, db = 0.08f + b * 0.06f;
            // For effect colour white (1, 1, 1), the dark tint is (0.26, 0.23, 0.14) and the
            // sickly one (0.95, 1.05, 0.42), so green can pass 1.
            float sr = 0.45f + r * 0.5f, sg = 0.55f + g * 0.5f, sb = 0.12f + b * 0.3f;
            // The shockwave is handled with nothing drawn.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) return true;
            if (fx.kind() == Sfx.Kind.BURST) {
                Vec3 c = at(fx);
                Vec3 front = flat(eye.m_82546_(c));
                // With no wearer, the joint is 0.36 to one side of the cast point and 0.12 toward
                // the eye; with front (0, 0, 1) that side is −x.
                Vec3 joint = c.m_82549_(front.m_82537_(UP).m_82541_().m_82490_(0.36))
                        .m_82549_(front.m_82490_(0.12));
                float ticks = t * Math.max(1, fx.ticks());
                // on eases in over 2 ticks, and fade is 1 minus Deeds.between over ticks 18..40.
                float on = ease(ticks / 2);
                float fade = 1 - Deeds.between(ticks, 18, 40);
                // The sickly glow grows from 0.48 to 0.8 as on rises.
                Shapes.bead(pose, buffers, joint, 0.8f * (0.6f + 0.4f * on), sr, sg, sb, 0.75f * fade);
                blot(pose, buffers, joint, 0.34f * on, dr, dg, db, 0.85f * fade);
                // cross gets ticks / 5, so its first stroke is whole at 2.5 ticks and its second
                // at 5.
                cross(pose, buffers, joint, 0.22f, ticks / 5, eye, dr * 0.6f, dg * 0.6f, db * 0.6f, fade);
                // The ring draws in over ticks 3..8.
                ringOf(pose, buffers, joint, 0.36f, Deeds.between(ticks, 3, 8), eye, dr, dg, db, fade);
                for (int k = 0; k < 5; k++) {
                    // Five dust puffs spaced evenly around the joint at 0.3 in the screen plane,
                    // starting 1 tick in and playing over 24.
                    double a = 2 * Math.PI * k / 5;
                    Vec3[] s = screen(joint, eye);
                    Vec3 p = joint.m_82549_(s[0].m_82490_(Math.cos(a) * 0.3))
                            .m_82549_(s[1].m_82490_(Math.sin(a) * 0.3));
                    Deeds.dust(pose, buffers, p, 0.45f, (ticks - 1) / 24, k * 72,
                            r * 0.6f, g * 0.6f, b * 0.5f, 0.8f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                Vec3 sent = at(fx);
                LivingEntity who = Worn.wearer(fx, sent);
                // When no level exists, the sent point stands in for a standing effect's feet, and
                // the point 1.0 below it for a passing one.
                Vec3 feet = Worn.feet(who, fx.standing() != 0 ? sent : sent.m_82492_(0, 1.0, 0));
                if (feet == null || Worn.ownEye(who)) {
                    Worn.effect(fx, "fig_foul_blow_haze", who, null, null);
                    return true;
                }
                Vec3 front = Worn.front(who, feet, eye);
                if (Worn.effect(fx, "fig_foul_blow_haze", who, feet, front)) return true;
                float h = Worn.height(who);
                // The shoulder joint is 0.38 × h / 1.8 to the right, 0.56 of the height up (1.008
                // for a 1.8 body) and 0.08 forward.
                Vec3 joint = feet.m_82549_(front.m_82537_(UP).m_82541_().m_82490_(0.38 * h / 1.8))
                        .m_82520_(0, h * 0.56, 0).m_82549_(front.m_82490_(0.08));
                float ticks = t * Math.max(1, fx.ticks());
                // alpha is full after 4 ticks and is taken out over t 0.94..1.
                float alpha = ease(ticks / 4) * (1 - Deeds.between(t, 0.94f, 1));
                // throb swings between 0.6 and 1.0 at 0.35 radians per tick.
                float throb = 0.8f + 0.2f * (float) Math.sin(ticks * 0.35);
                Shapes.bead(pose, buffers, joint, 0.7f * throb, sr, sg, sb, 0.9f * alpha);
                blot(pose, buffers, joint, 0.26f, dr, dg, db, 0.8f * alpha);
                // The worn cross is always drawn whole.
                cross(pose, buffers, joint, 0.17f, 1, eye, dr * 0.6f, dg * 0.6f, db * 0.6f, alpha);
                // Two drops falling from the bruise in turn.
                for (int k = 0; k < 2; k++) {
                    // Each drop loops every 26 ticks, the second 13 ticks behind the first. At
                    // ticks 20 the phases are 0.769 and 0.269.
                    float phase = (ticks + k * 13) / 26 % 1;
                    // The fall is 0.55 × phase^1.6, slow at first and then faster, starting 0.06
                    // below the joint; alpha drops as the phase grows.
                    Vec3 drop = joint.m_82520_(0, -0.06 - 0.55 * Math.pow(phase, 1.6), 0);
                    InkCover.drop(pose, buffers, drop, 0.1f, dr, dg, db, alpha * (1 - phase));
                }
                return true;
            }
            // Only the slash remains.
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            Vec3 c = at(fx);
            Vec3 facing = Shapes.along(fx.yaw(), fx.pitch());
            Vec3 across = flat(facing).m_82537_(UP).m_82541_();
            // The cut sags downward as it plays out.
            double sag = Math.toRadians(15.0 + 55.0 * t);
            // sag tilts the cut from 15 degrees below level at t 0 to 70 degrees at t 1, running
            // sideways and down.
            Vec3 along = across.m_82490_(Math.cos(sag)).m_82549_(UP.m_82490_(-Math.sin(sag)));
            Vec3[] ab = facingPlane(along, c, eye, UP);
            // The head draws to 0.62 of the arc by t 0.4. The tail, 0.62 × Deeds.between over t
            // 0.4..1, follows behind it; once it comes within 0.02 of the head, crescent draws
            // nothing.
            float head = 0.62f * ease(t / 0.4f);
            float tail = 0.62f * Deeds.between(t, 0.4f, 1);
            // Drawn in the sickly tint with alpha 1 − 0.4t and a rim at 0.45.
            crescent(pose, buffers, c, ab, 1.1f, 0.11f, tail, head, eye, sr, sg, sb, 1 - 0.4f * t, 0.45f);
            // Dust shed along the drawn part of the cut, sinking as it fades.
            for (int k = 0; k < 5; k++) {
                // Dust at u 0.1, 0.22, 0.34, 0.46 and 0.58, each shown only once the head has
                // passed it.
                float u = 0.1f + 0.12f * k;
                if (u > head) continue;
                double th = Math.toRadians(-62.0 + 124.0 * u);
                // The dust lies on a ±62-degree arc of chord 1.0, in the same plane and with the
                // same bow shift as crescent's points, and sinks by 0.5 × t².
                double radius = 0.5 / Math.sin(Math.toRadians(62.0));
                Vec3 p = c.m_82549_(ab[0].m_82490_(Math.sin(th) * radius))
                        .m_82549_(ab[1].m_82490_((Math.cos(th) - Math.cos(Math.toRadians(62.0))) * radius));
                Deeds.dust(pose, buffers, p.m_82492_(0, 0.5 * t * t, 0), 0.22f, (t - u * 0.5f) / 0.7f,
                        k * 70, r * 0.6f, g * 0.6f, b * 0.5f, 0.7f);
            }
            return true;
        }

        /**
         * An open ring of short strokes in the screen plane, from 40 to
         * 340 degrees, drawn in as {@code drawn} rises.
         */
        private static void ringOf(PoseStack pose, MultiBufferSource buffers, Vec3 at, float radius,
                                   float drawn, Vec3 eye, float red, float green, float blue, float alpha) {
            Vec3[] s = screen(at, eye);
            int n = 14;
            // Fourteen segments across 300 degrees, about 21.4 degrees each. drawn 0.5 rounds to 7
            // segments, ending at 190 degrees.
            int shown = Math.round(n * drawn);
            for (int i = 0; i < shown; i++) {
                double a0 = Math.toRadians(40.0 + 300.0 * i / n);
                double a1 = Math.toRadians(40.0 + 300.0 * (i + 1) / n);
                Vec3 p0 = at.m_82549_(s[0].m_82490_(Math.cos(a0) * radius))
                        .m_82549_(s[1].m_82490_(Math.sin(a0) * radius));
                Vec3 p1 = at.m_82549_(s[0].m_82490_(Math.cos(a1) * radius))
                        .m_82549_(s[1].m_82490_(Math.sin(a1) * radius));
                // Each segment is its own stroke, so the ring is a chain of short marks with a
                // 60-degree gap at the start.
                InkCover.stroke(pose, buffers, p0, p1, eye, 0.035f, red, green, blue, alpha);
            }
        }
    }

    /**
     * A shield held before the target, cracking and bursting into its
     * pieces; the haze leaves an outline and drifting splinters.
     */
    public static final class ShieldBreak implements FigureLook {
        /**
         * Four groups that fly as units after the break. Index i here also picks MIDDLE[i] and the
         * hash seeds used below.
         */
        private static final String[][] PIECES = {
                {"board_0", "board_1", "board_2"},
                {"board_3"},
                {"board_4", "board_5", "board_6"},
                {"boss", "boss_cap", "grip"},
        };
        /**
         * Every part name of the shield prop; prop sets a visibility flag for each one.
         */
        private static final String[] ALL = {"board_0", "board_1", "board_2", "board_3", "board_4", "board_5",
                "board_6", "boss", "boss_cap", "grip"};
        // Each piece group's model height of its middle, used as its spin pivot.
        private static final double[] MIDDLE = {0.78125, 0.4375, 0.15625, 0.4375};
        /**
         * When the shield breaks, in cast ticks.
         */
        private static final float BREAK = 4;

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // The burst is this look's own drawing.
            return fx.kind() == Sfx.Kind.BURST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // Fracture and shockwave are handled with nothing drawn.
            if (fx.kind() == Sfx.Kind.FRACTURE || fx.kind() == Sfx.Kind.SHOCKWAVE) return true;
            // When the tracked effect plays it replaces the cracks and flashes.
            boolean played = fx.kind() == Sfx.Kind.BURST
                    && EffekMarks.figure(fx, "fig_shield_break_burst");
            // No wearer is looked up: the shield is placed from the cast point toward the eye.
            Vec3 c = at(fx);
            Vec3 front = flat(eye.m_82546_(c));
            // side is up crossed with front: front (0, 0, 1) gives (1, 0, 0).
            Vec3 side = UP.m_82537_(front).m_82541_();
            // Held 0.42 toward the eye, 0.15 to the side and 0.1 up.
            Vec3 held = c.m_82549_(front.m_82490_(0.42)).m_82549_(side.m_82490_(0.15)).m_82520_(0, 0.1, 0);
            if (fx.kind() == Sfx.Kind.HAZE) {
                // The shield's outline with splinters drifting down round it.
                float fade = (1 - t) * ease(t / 0.1f);
                // fade rises over t 0..0.1 and falls as 1 − t.
                outline(pose, buffers, held, front, side, eye, r, g, b, 0.55f * fade);
                for (int k = 0; k < 8; k++) {
                    // Eight splinters around a 0.35 circle in the side-up plane, their angles
                    // jittered by a hash seeded 611.
                    double a = 2 * Math.PI * k / 8 + Shapes.hash(611, k);
                    // They sink by 0.5 × t² and sit 0, 0.05 or 0.1 toward the eye, by k mod 3.
                    Vec3 p = held.m_82549_(side.m_82490_(Math.cos(a) * 0.35))
                            .m_82520_(0, Math.sin(a) * 0.35 - 0.5 * t * t, 0)
                            .m_82549_(front.m_82490_(0.05 * (k % 3)));
                    // Splinter k turns at 2 + k radians per unit of t, and its length is 0.16,
                    // 0.22 or 0.28.
                    double spin = a + t * (2 + k);
                    Vec3 along = side.m_82490_(Math.cos(spin)).m_82549_(UP.m_82490_(Math.sin(spin)))
                            .m_82490_(0.08 + 0.03 * (k % 3));
                    Shapes.shard(pose, buffers, p.m_82546_(along), p.m_82549_(along), eye,
                            0.03f, r, g, b, fade);
                }
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float ticks = t * Math.max(1, fx.ticks());
            // yaw is atan2(−x, −z) of front. prop turns it back into (−sin, 0, −cos), which is
            // front again, so the shield faces the eye.
            float yaw = (float) Math.atan2(-front.f_82479_, -front.f_82481_);
            // Before BREAK ticks the whole shield stands.
            if (ticks < BREAK) {
                prop(pose, buffers, held, yaw, 0, 0, ALL, 1);
                // A playing tracked effect replaces the cracks and flash.
                if (played) return true;
                // crack uses Deeds.between over ticks 1..4. Three cracks start 0.3 up at −0.35,
                // −0.05 and 0.25 to the side, and run 0.6 × crack down and 0.12 aside.
                float crack = Deeds.between(ticks, 1, BREAK);
                for (int k = 0; k < 3; k++) {
                    Vec3 a = held.m_82549_(front.m_82490_(0.1)).m_82549_(side.m_82490_(-0.35 + 0.3 * k))
                            .m_82520_(0, 0.3, 0);
                    Vec3 z = a.m_82549_(side.m_82490_(0.12)).m_82520_(0, -0.6 * crack, 0);
                    Shapes.shard(pose, buffers, a, z, eye, 0.03f, 1, 1, 1, crack);
                }
                Shapes.flare(pose, buffers, held.m_82549_(front.m_82490_(0.12)),
                        0.3f + 0.5f * crack, 20, 1, 0.95f, 0.85f, crack);
                return true;
            }
            float since = ticks - BREAK;
            // alpha is 1 minus Deeds.between over ticks 24..40.
            float alpha = 1 - Deeds.between(ticks, 24, 40);
            if (!played) {
                // The break flash covers the first 6 ticks after BREAK, and the sparks the first
                // 16.
                float flash = 1 - Deeds.between(since, 0, 6);
                Shapes.flare(pose, buffers, held.m_82549_(front.m_82490_(0.12)),
                        1.2f * flash + 0.05f, 45, 1, 0.95f, 0.85f, flash);
                Shapes.sparks(pose, buffers, held, 613, 20, 0.3f, since * 0.15f, 0.14f, 1, 0.9f, 0.7f,
                        1 - Deeds.between(since, 0, 16));
            }
            // Each piece group flies out, falls and tumbles on its own pivot.
            for (int i = 0; i < PIECES.length; i++) {
                // The groups spread at −1.35, −0.45, 0.45 and 1.35 across, each jittered by up to
                // ±0.3.
                double spread = (i - 1.5) * 0.9 + (Shapes.hash(614, i) - 0.5) * 0.6;
                Vec3 out = front.m_82490_(0.7).m_82549_(side.m_82490_(spread))
                        .m_82520_(0, 0.5 + 0.4 * Shapes.hash(615, i), 0).m_82541_();
                // Speeds run 0.07 to 0.11 per tick along out. out leans 0.7 toward the eye, plus
                // 0.5 to 0.9 up, before normalising.
                double speed = 0.07 + Shapes.hash(616, i) * 0.04;
                // Each group starts at its own middle relative to the whole shield: group 0 starts
                // 0.34375 above the centre.
                Vec3 mid = held.m_82520_(0, MIDDLE[i] - 0.4375, 0);
                // The flight is speed × since along out, and 0.005 × since² down.
                Vec3 p = mid.m_82549_(out.m_82490_(speed * since)).m_82520_(0, -0.005 * since * since, 0);
                // Pitch spins at 9 to 17 degrees per tick, alternating direction by group; roll
                // spins at 6 to 16.
                float pitch = since * (9 + 8 * Shapes.hash(617, i)) * (i % 2 == 0 ? 1 : -1);
                float roll = since * (6 + 10 * Shapes.hash(618, i));
                // Each group turns a little with its spread and draws only its own parts.
                prop(pose, buffers, p, yaw + (float) spread * 0.3f, pitch, roll, PIECES[i], alpha, MIDDLE[i]);
            }
            return true;
        }

        /**
         * The shield prop at {@code middle}, showing only the parts in
         * {@code shown}.
         */
        private static void prop(PoseStack pose, MultiBufferSource buffers,
                                 Vec3 middle, float yaw, float pitch, float roll,
                                 String[] shown, float alpha) {
            // The default pivot of 0.4375 is the whole shield's middle, which group 1 also uses.
            prop(pose, buffers, middle, yaw, pitch, roll, shown, alpha, 0.4375);
        }

        private static void prop(PoseStack pose, MultiBufferSource buffers,
                                 Vec3 middle, float yaw, float pitch, float roll,
                                 String[] shown, float alpha, double pieceMiddle) {
            // Shift the prop so it turns about the piece's own middle.
            Vector3f lift = new Vector3f(0, (float) pieceMiddle, 0);
            // The pivot offset is turned by the same yaw, pitch and roll as the prop.
            new Quaternionf().rotateY(yaw)
                    .rotateX((float) Math.toRadians(pitch))
                    .rotateZ((float) Math.toRadians(roll))
                    .transform(lift);
            // Moving the origin back by the turned offset keeps the piece's middle at middle
            // whatever the spin.
            Props.Placement place = Props.at(middle.m_82492_(lift.x(), lift.y(), lift.z()))
                    .facing(new Vec3(-Math.sin(yaw), 0, -Math.cos(yaw)))
                    .pitch(pitch).roll(roll).alpha(alpha);
            // Every part is given a flag on each call, so parts not in shown are hidden.
            Set<String> on = Set.of(shown);
            for (String part : ALL) place.part(part, on.contains(part));
            Props.draw("shield", pose, buffers, place);
        }

        private static void outline(PoseStack pose, MultiBufferSource buffers, Vec3 middle,
                                    Vec3 front, Vec3 side, Vec3 eye, float r, float g, float b, float alpha) {
            // Outline half widths and heights, in sixteenths, from bottom to top.
            double[] half = {3, 5, 6, 7, 7, 6, 5, 3};
            double[] y = {0, 1, 2, 4, 10, 12, 13, 14};
            int n = half.length;
            List<Vec3> ring = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // The right side, from bottom to top, centred on middle so heights run from 7/16
                // below to 7/16 above.
                ring.add(middle.m_82549_(side.m_82490_(half[i] / 16)).m_82520_(0, (y[i] - 7) / 16, 0));
            }
            for (int i = n - 1; i >= 0; i--) {
                // The left side comes back down, and the first point is repeated to close the
                // loop, giving 17 points.
                ring.add(middle.m_82546_(side.m_82490_(half[i] / 16)).m_82520_(0, (y[i] - 7) / 16, 0));
            }
            ring.add(ring.get(0));
            // Every other segment, for a dashed outline.
            for (int i = 0; i + 1 < ring.size(); i += 2) {
                // Steps of two over 17 points draw 8 dashes.
                Shapes.string(pose, buffers, ring.get(i), ring.get(i + 1), eye, 0.025f, r, g, b, alpha);
            }
        }
    }

    /**
     * A sword spinning away along a high arc and clinking down at the
     * end, with a flash at the disarm.
     */
    public static final class Disarm implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return NearWarLooks.aged(fx, stood);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // The shockwave is handled with nothing drawn.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) return true;
            if (fx.kind() == Sfx.Kind.BURST) {
                Vec3 c = at(fx);
                float ticks = t * Math.max(1, fx.ticks());
                // The flash is 1 minus Deeds.between over ticks 0..7; the sparks use ticks 4..16.
                float flash = 1 - Deeds.between(ticks, 0, 7);
                Shapes.flare(pose, buffers, c, 0.8f * flash + 0.05f, 30, 1, 1, 1, flash);
                Shapes.sparks(pose, buffers, c, 711, 14, 0.35f, ticks * 0.06f, 0.12f,
                        r, g, b, 1 - Deeds.between(ticks, 4, 16));
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            Vec3 from = at(fx), to = end(fx);
            float flight = 0.75f;
            // The sword flies for t 0..0.75. After that it rests at the end while land counts up
            // over t 0.75..1.
            float a = Math.min(1, t / flight);
            Vec3 pos = arcAt(from, to, a);
            // The tangent is a central difference of ±0.02 along the arc, clamped at the ends.
            Vec3 tangent = arcAt(from, to, Math.min(1, a + 0.02f)).m_82546_(arcAt(from, to, Math.max(0, a - 0.02f)));
            float land = Deeds.between(t, flight, 1);
            float alpha = 1 - land;
            int n = 10;
            Vec3[] p = new Vec3[n];
            float[] half = new float[n];
            for (int i = 0; i < n; i++) {
                // The trail covers the last 0.3 of the path behind the sword, tapering from 0.06
                // down to 0.01.
                float u = Math.max(0, a - 0.3f) + (a - Math.max(0, a - 0.3f)) * i / (n - 1);
                p[i] = arcAt(from, to, u);
                half[i] = 0.01f + 0.05f * i / (n - 1);
            }
            band(pose, buffers, p, half, n, eye, r, g, b, 0, 0.6f * alpha, 0.6f);
            // The spin plane contains the tangent and faces the eye.
            Vec3[] ab = facingPlane(tangent, pos, eye, UP);
            // a × 900 degrees gives two and a half turns over the flight.
            double spin = Math.toRadians(a * 900);
            // blade and across are a and b turned by spin, so they stay perpendicular within that
            // plane.
            Vec3 blade = ab[0].m_82490_(Math.cos(spin)).m_82549_(ab[1].m_82490_(Math.sin(spin)));
            Vec3 across = ab[0].m_82490_(-Math.sin(spin)).m_82549_(ab[1].m_82490_(Math.cos(spin)));
            // The blade runs 0.5 ahead of pos and the hilt sits 0.14 behind. A white edge runs
            // from 0.25 to 0.56, and a crossguard 0.3 wide sits at the hilt.
            Vec3 hilt = pos.m_82546_(blade.m_82490_(0.14));
            Shapes.bar(pose, buffers, hilt, pos.m_82549_(blade.m_82490_(0.5)), eye, 0.035f, r, g, b, alpha);
            Shapes.shard(pose, buffers, pos.m_82549_(blade.m_82490_(0.25)), pos.m_82549_(blade.m_82490_(0.56)), eye, 0.02f, 1, 1, 1, alpha);
            Shapes.bar(pose, buffers, hilt.m_82546_(across.m_82490_(0.15)), hilt.m_82549_(across.m_82490_(0.15)), eye, 0.03f, 0.85f, 0.75f, 0.5f, alpha);
            // The grip and pommel behind the crossguard.
            InkCover.stroke(pose, buffers, hilt, hilt.m_82546_(blade.m_82490_(0.18)),
                    eye, 0.04f, 0.28f, 0.18f, 0.1f, alpha);
            // The pommel bead sits 0.21 behind the hilt, just past the end of the 0.18 grip.
            Shapes.bead(pose, buffers, hilt.m_82546_(blade.m_82490_(0.21)), 0.08f, 0.9f, 0.8f, 0.5f, alpha);
            // On landing, clink is 1 minus Deeds.between over land 0..0.5, and the dust plays over
            // land, 0.7 below the end.
            if (land > 0) {
                float clink = 1 - Deeds.between(land, 0, 0.5f);
                Shapes.flare(pose, buffers, to, 0.45f * clink + 0.05f, 45, 1, 1, 1, clink);
                Shapes.sparks(pose, buffers, to, 713, 8, 0.2f, land * 1.2f, 0.08f, 1, 1, 1, clink);
                Deeds.dust(pose, buffers, to.m_82492_(0, 0.7, 0), 0.7f, land, 40, 0.6f, 0.55f, 0.5f, 0.9f);
            }
            return true;
        }

        private static Vec3 arcAt(Vec3 from, Vec3 to, float a) {
            // A straight line plus a sine hump: at a 0.5 the point is 1.3 above the midpoint, and
            // at 0 and 1 it is at from and to.
            return from.m_82549_(to.m_82546_(from).m_82490_(a)).m_82520_(0, Math.sin(a * Math.PI) * 1.3, 0);
        }
    }

    /**
     * A cracked, glowing crater under the slam, with rising streaks and
     * thrown rock on the launch.
     */
    public static final class HeavyHand implements FigureLook {
        /**
         * Small shockwaves are this look's own drawing.
         */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.radius() < 1.7f;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.SCORCH) {
                Vec3 c = at(fx);
                float ticks = t * Math.max(1, fx.ticks());
                // The crater grows to 1.1 over 3 ticks; fade is 1 minus Deeds.between over t
                // 0.55..1.
                float on = ease(ticks / 3);
                float fade = 1 - Deeds.between(t, 0.55f, 1);
                // The rotation is hashed from (int)(x × 13 + z × 7), so it is the same in every
                // frame at one place.
                float spin = Shapes.hash(801, (int) (c.f_82479_ * 13 + c.f_82481_ * 7)) * 360;
                GroundDecals.lay(pose, buffers, GroundDecals.CRACK_RADIAL[0], c, 1.1f * on,
                        spin, 0.35f, 0.3f, 0.28f, 0.9f * fade);
                // The glow uses the same decal, rotation and size, 0.03 up, pulsing between 0.6
                // and 0.9 of fade at 0.4 radians per tick.
                GroundDecals.glow(pose, buffers, GroundDecals.CRACK_RADIAL[0], 0, 1, 0, 1,
                        c.m_82520_(0, 0.03, 0), UP, 1.1f * on, spin, r, g, b,
                        fade * (0.6f + 0.3f * (float) Math.sin(ticks * 0.4)));
                for (int k = 0; k < 6; k++) {
                    // Six dust puffs on a ring that grows from 0.4 to 1.0 as on rises.
                    double a = 2 * Math.PI * k / 6 + 0.3;
                    Vec3 p = c.m_82520_(Math.cos(a) * (0.4 + 0.6 * on), 0.08,
                            Math.sin(a) * (0.4 + 0.6 * on));
                    Deeds.dust(pose, buffers, p, 0.6f, ticks / 22, k * 60, r * 0.5f, g * 0.45f, b * 0.4f, 0.85f);
                }
                // Sparks from the centre and glowing seams running outward.
                Shapes.sparks(pose, buffers, c.m_82520_(0, 0.15, 0), 803, 8, 0.7f, t, 0.08f,
                        r, g, b, fade * 0.8f);
                for (int k = 0; k < 6; k++) {
                    // Six seams, each direction jittered by up to 0.6 radians by hash 804; each
                    // point then bends by up to ±0.25 by its own hash.
                    double a = 2 * Math.PI * k / 6 + Shapes.hash(804, k) * 0.6;
                    int m = 5;
                    Vec3[] seam = new Vec3[m];
                    float[] half = new float[m];
                    for (int i = 0; i < m; i++) {
                        // Each seam reaches 1.05 × on and tapers from 0.045 to 0.018.
                        double out = 1.05 * on * i / (m - 1);
                        double bend = a + (Shapes.hash(805 + k, i) - 0.5) * 0.5;
                        seam[i] = c.m_82520_(Math.cos(bend) * out, 0.04, Math.sin(bend) * out);
                        half[i] = 0.045f * (1 - 0.6f * i / (m - 1));
                    }
                    // Each seam is at full fade at the centre and half of it at the tip.
                    band(pose, buffers, seam, half, m, eye, r, g, b, fade, fade * 0.5f, 0.8f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // Shockwaves under 1.7 return true with nothing drawn here.
                if (fx.radius() < 1.7f) return true;
                // Larger shockwaves launch at full size.
                launch(pose, buffers, at(fx), 1, t, eye, r, g, b);
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // The burst launches 0.4 lower, at 0.8 size and three times as fast, so it has
                // played through by t 1/3.
                launch(pose, buffers, at(fx).m_82492_(0, 0.4, 0), 0.8f, Math.min(1, t * 3), eye, r, g, b);
                return true;
            }
            return false;
        }

        private static void launch(PoseStack pose, MultiBufferSource buffers, Vec3 feet,
                                   float size, float t, Vec3 eye, float r, float g, float b) {
            // fade is 1 minus Deeds.between over t 0.45..1. The decal uses the window 0.7..1 and
            // the glow 0..0.6.
            float fade = 1 - Deeds.between(t, 0.45f, 1);
            float spin = Shapes.hash(811, (int) (feet.f_82479_ * 11 + feet.f_82481_ * 5)) * 360;
            GroundDecals.lay(pose, buffers, GroundDecals.CRACK_RADIAL[1], feet, 0.9f * size,
                    spin, 0.35f, 0.3f, 0.28f, 0.9f * (1 - Deeds.between(t, 0.7f, 1)));
            GroundDecals.glow(pose, buffers, GroundDecals.CRACK_RADIAL[1], 0, 1, 0, 1,
                    feet.m_82520_(0, 0.03, 0), UP, 0.9f * size, spin, r, g, b,
                    1 - Deeds.between(t, 0, 0.6f));
            // Rock chips thrown up from the impact.
            flip(pose, buffers, InkCover.ROCK_CHIPS, feet.m_82520_(0, 0.4 * size, 0),
                    0.8f * size, t * 1.3f, spin, 0.9f, 0.85f, 0.8f, 1);
            // Eight dust puffs on a ring that grows from 0.3 to 1.7 × size, eased over t 0..0.6.
            for (int k = 0; k < 8; k++) {
                double a = 2 * Math.PI * k / 8;
                double out = (0.3 + 1.4 * ease(t / 0.6f)) * size;
                Deeds.dust(pose, buffers, feet.m_82520_(Math.cos(a) * out, 0.1, Math.sin(a) * out),
                        0.7f * size, t / 0.8f, k * 45, r * 0.5f, g * 0.45f, b * 0.4f, 0.9f);
            }
            // Rising streaks, each lagging by its own hash.
            Vec3[] s = screen(feet.m_82520_(0, 1, 0), eye);
            // Six streaks sit across −0.425..0.425 for size 1. Each is 1.1 long, and its bottom
            // rises from 0.1 to 2.9 × size.
            float rise = ease(t / 0.7f);
            for (int k = 0; k < 6; k++) {
                double across = (k - 2.5) * 0.17 * size;
                // A hash-seeded lag of up to 0.4 lowers each streak, so they rise out of step.
                double lag = Shapes.hash(812, k) * 0.4;
                double y0 = (0.1 + 2.8 * rise - lag) * size;
                Vec3 base = feet.m_82549_(s[0].m_82490_(across));
                streak(pose, buffers, base.m_82520_(0, y0, 0), base.m_82520_(0, y0 + 1.1 * size, 0),
                        eye, 0.06f, r, g, b, fade);
            }
            // An upward chevron tops the column.
            chevron(pose, buffers, feet.m_82520_(0, (2.2 + 1.4 * rise) * size, 0),
                    0.34f * size, 1, eye, r, g, b, fade);
        }
    }

    /**
     * A sweeping arc round the caster trailing dust, or on a small
     * shockwave a downward strike onto the feet.
     */
    public static final class Sweep implements FigureLook {
        /**
         * Small shockwaves are this look's own drawing.
         */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.radius() < 1.5f;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.HAZE) {
                // A ring of dust at the sweep's reach.
                Vec3 ground = at(fx).m_82492_(0, 0.3, 0);
                // The reach is at least 0.6.
                float reach = Math.max(0.6f, fx.radius());
                for (int k = 0; k < 9; k++) {
                    double a = Math.PI * 2 * k / 9;
                    // Nine puffs sit at 0.95 of the reach, 0.12 above ground that lies 0.3 below
                    // the point; their life starts 0.3 along.
                    Vec3 p = ground.m_82520_(Math.cos(a) * reach * 0.95, 0.12,
                            Math.sin(a) * reach * 0.95);
                    Deeds.dust(pose, buffers, p, 0.8f, 0.3f + t * 0.7f, k * 40, r * 0.55f, g * 0.5f, b * 0.45f, 0.75f);
                }
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            Vec3 c = at(fx);
            if (fx.radius() < 1.5f) {
                // The downward strike, unless the tracked effect plays.
                if (!EffekMarks.figure(fx, "fig_sweep_down_shockwave")) {
                    // The strike is drawn only when the tracked effect did not play.
                    down(pose, buffers, c, t, eye, r, g, b);
                }
                return true;
            }
            // The arc runs at 0.85 of the radius, 0.28 up.
            float reach = fx.radius() * 0.85f;
            Vec3 toEye = flat(eye.m_82546_(c));
            // The sweep starts a quarter turn round from the side facing the eye.
            double start = Math.atan2(toEye.f_82481_, toEye.f_82479_) + Math.PI / 2;
            // The head eases over t 0..0.55.
            float headF = ease(t / 0.55f);
            // The head sweeps 340 degrees by t 0.55. The tail trails a third behind, then closes
            // the remaining 0.33 over t 0.55..1, so head and tail meet at t 1.
            float tailF = Math.max(0, headF - 0.33f) + 0.33f * Deeds.between(t, 0.55f, 1);
            // 340 degrees leaves a 20-degree gap in the ring.
            double sweep = Math.toRadians(340);
            int n = 16;
            Vec3[] p = new Vec3[n];
            float[] half = new float[n];
            for (int i = 0; i < n; i++) {
                // u walks from the tail to the head, so the band covers only the swept stretch
                // between them.
                float u = tailF + (headF - tailF) * i / (n - 1);
                double a = start + sweep * u;
                p[i] = c.m_82520_(Math.cos(a) * reach, 0.28, Math.sin(a) * reach);
                // Half widths run from 0.02 at the tail to 0.12 at the head.
                half[i] = 0.02f + 0.1f * i / (n - 1);
            }
            // Alpha is 0.1 at the tail, and the head is 1 minus Deeds.between over t 0.75..1.
            band(pose, buffers, p, half, n, eye, r, g, b, 0.1f, 1 - Deeds.between(t, 0.75f, 1), 0.9f);
            for (int k = 0; k < 10; k++) {
                float u = k / 10f;
                // Dust k is born at u × 0.55, the time a linear sweep would reach it, and lives
                // 0.45. Puff 5, at u 0.5, is born at t 0.275.
                float born = u * 0.55f;
                double a = start + sweep * u;
                Deeds.dust(pose, buffers, c.m_82520_(Math.cos(a) * reach, 0.15, Math.sin(a) * reach),
                        0.7f, (t - born) / 0.45f, k * 36, r * 0.55f, g * 0.5f, b * 0.45f, 0.9f);
            }
            return true;
        }

        /**
         * Streaks and a chevron falling onto the feet, then dust spreading
         * from the impact.
         */
        private static void down(PoseStack pose, MultiBufferSource buffers, Vec3 feet,
                                 float t, Vec3 eye, float r, float g, float b) {
            // fade is 1 minus Deeds.between over t 0.5..1, and fall eases over t 0..0.6.
            float fade = 1 - Deeds.between(t, 0.5f, 1);
            float fall = ease(t / 0.6f);
            Vec3[] s = screen(feet.m_82520_(0, 1, 0), eye);
            for (int k = 0; k < 5; k++) {
                double across = (k - 2.0) * 0.2;
                double lag = Shapes.hash(821, k) * 0.3;
                // Streak bottoms fall from 2.4 to 0.3, plus a hash lag of up to 0.3, each streak
                // 0.9 tall. A bottom never drops below 0.15 above the feet.
                double y0 = 2.4 - 2.1 * fall + lag;
                Vec3 base = feet.m_82549_(s[0].m_82490_(across));
                streak(pose, buffers, base.m_82520_(0, y0 + 0.9, 0), base.m_82520_(0, Math.max(0.15, y0), 0),
                        eye, 0.06f, r, g, b, fade);
            }
            // −1 puts the arms above the tip, so the V points down as it falls from 2.3 to 1.6.
            chevron(pose, buffers, feet.m_82520_(0, 2.3 - 0.7 * fall, 0), 0.32f, -1, eye, r, g, b, fade);
            for (int k = 0; k < 6; k++) {
                double a = 2 * Math.PI * k / 6;
                // The dust spreads from 0.25 to 0.8 over t 0..0.5, starting 0.1 in.
                double out = 0.25 + 0.55 * ease(t / 0.5f);
                Deeds.dust(pose, buffers, feet.m_82520_(Math.cos(a) * out, 0.06, Math.sin(a) * out),
                        0.6f, (t - 0.1f) / 0.9f, k * 60, r * 0.55f, g * 0.5f, b * 0.45f, 0.9f);
            }
        }
    }

    /**
     * Frost on the wearer's hand, a blade frozen mid-swing that cracks
     * before it fades, and ice bursts where the frost bites.
     */
    public static final class StoppedBlade implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return NearWarLooks.aged(fx, stood);
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // && binds tighter than ||, so this is standing frost, or the held arc.
            return fx.kind() == Sfx.Kind.FROST && fx.standing() != 0 || fx.kind() == Sfx.Kind.ARC && fx.roll() > 0.5f;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.FROST && fx.standing() != 0) {
                Vec3 sent = at(fx);
                LivingEntity who = Worn.wearer(fx, sent);
                Vec3 feet = Worn.feet(who, sent);
                // An unknown placement or a first-person view plays only the tracked effect, with
                // no placement.
                if (feet == null || Worn.ownEye(who)) {
                    Worn.effect(fx, "fig_stopped_blade_rime_frost", who, null, null);
                    return true;
                }
                Vec3 front = Worn.front(who, feet, eye);
                Vec3[] arm = Worn.forearm(feet, front, Worn.height(who));
                float ticks = t * Math.max(1, fx.ticks());
                float alpha = ease(ticks / 6) * (1 - Deeds.between(t, 0.97f, 1));
                // The hand point sits 0.06 below the forearm's hand end.
                Vec3 hand = arm[0].m_82492_(0, 0.06, 0);
                // While the tracked effect plays, the shard cluster is still added 0.18 below the
                // hand once alpha passes 0.5.
                if (Worn.effect(fx, "fig_stopped_blade_rime_frost", who, feet, front)) {
                    if (alpha > 0.5f) {
                        Models.pose(pose, buffers, "ice_shard_cluster", hand.m_82492_(0, 0.18, 0),
                                Models.yawOf(feet), 0, 0, 0.45f, r, g, b, 1);
                    }
                    return true;
                }
                Shapes.bead(pose, buffers, hand, 0.55f, r, g, b, 0.55f * alpha);
                // A single fixed frame, 9, of the burst sheet.
                InkCover.puff(pose, buffers, ICE_BURST, hand, 0.32f, 9, 20, 1, 1, 1, alpha);
                if (alpha > 0.5f) {
                    Models.pose(pose, buffers, "ice_shard_cluster", hand.m_82492_(0, 0.18, 0),
                            Models.yawOf(feet), 0, 0, 0.45f, r, g, b, 1);
                }
                // Hoops at mid-forearm and at the elbow, the second one fainter.
                Shapes.hoop(pose, buffers, arm[0].m_82549_(arm[1]).m_82490_(0.5), 0.16f, UP, r, g, b, alpha);
                Shapes.hoop(pose, buffers, arm[1], 0.15f, UP, r, g, b, alpha * 0.7f);
                // Three glints circling the hand.
                for (int k = 0; k < 3; k++) {
                    // Three glints 120 degrees apart circle at radius 0.2, turning 0.08 radians
                    // per tick and bobbing by 0.1.
                    double a = ticks * 0.08 + k * Math.PI * 2 / 3;
                    Shapes.spark(pose, buffers,
                            hand.m_82520_(Math.cos(a) * 0.2, 0.1 * Math.sin(ticks * 0.1 + k), Math.sin(a) * 0.2),
                            0.08f, ticks * 8, 1, 1, 1, alpha * 0.8f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                float ticks = t * Math.max(1, fx.ticks());
                // Passing frost plays the burst sheet over 16 ticks; after that, flip draws
                // nothing.
                flip(pose, buffers, ICE_BURST, at(fx), 0.6f, ticks / 16, 30, 1, 1, 1, 1);
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC && fx.roll() > 0.5f) {
                Vec3 sent = at(fx);
                LivingEntity who = Worn.wearer(fx, sent);
                // sent less 1.2 stands in for the feet only when no level exists.
                Vec3 feet = Worn.feet(who, sent.m_82492_(0, 1.2, 0));
                if (feet == null) {
                    // With the wearer unknown, the tracked effect is asked for directly, with no
                    // placement.
                    EffekMarks.worn(fx, "fig_stopped_blade_held_arc", null, null, 1.8f);
                    return true;
                }
                Vec3 chest = feet.m_82520_(0, 1.2, 0);
                Vec3 to = end(fx);
                // The tracked effect faces level from the chest toward the end.
                if (EffekMarks.worn(fx, "fig_stopped_blade_held_arc", feet, flat(to.m_82546_(chest)),
                        Worn.height(who))) {
                    return true;
                }
                // The blade frozen partway through its swing from the shoulder.
                Vec3 run = to.m_82546_(chest);
                // side is run crossed with up: the body's right when facing along run.
                Vec3 side = flat(run).m_82537_(UP).m_82541_();
                // The blade starts 0.35 to that side and 0.55 above the chest, which is 1.75 above
                // the feet.
                Vec3 start = chest.m_82549_(side.m_82490_(0.35)).m_82520_(0, 0.55, 0);
                Vec3 span = to.m_82546_(start);
                // Crescent centres are chord midpoints, so putting centre halfway along span makes
                // the full chord run from start to to. Frozen at 0.62, the blade draws just past
                // its middle.
                Vec3 centre = start.m_82549_(span.m_82490_(0.5));
                float ticks = t * Math.max(1, fx.ticks());
                // The shiver is 0.01 wide at 2.7 radians per tick, and grows up to four times as
                // wide with Deeds.between over t 0.7..1.
                Vec3 shiver = side.m_82490_(Math.sin(ticks * 2.7) * 0.01 * (1 + 3 * Deeds.between(t, 0.7f, 1)));
                Vec3[] ab = facingPlane(span, centre, eye, UP);
                // alpha is full after 2 ticks and is taken out over t 0.96..1.
                float alpha = ease(ticks / 2) * (1 - Deeds.between(t, 0.96f, 1));
                float frozen = 0.62f;
                crescent(pose, buffers, centre.m_82549_(shiver), ab, (float) span.m_82553_(), 0.11f, 0,
                        frozen, eye, r, g, b, alpha, 1);
                // Ice along the frozen blade, cracking near the end.
                double spanAngle = Math.toRadians(62.0);
                // The same radius crescent derives for this chord.
                double radius = span.m_82553_() * 0.5 / Math.sin(spanAngle);
                for (int k = 0; k < 6; k++) {
                    // Ice points run from u 0.08 to 0.638 in five equal steps, on the same arc and
                    // shiver as the crescent.
                    float u = 0.08f + frozen * 0.9f * k / 5;
                    double th = -spanAngle + 2 * spanAngle * u;
                    Vec3 p = centre.m_82549_(shiver).m_82549_(ab[0].m_82490_(Math.sin(th) * radius))
                            .m_82549_(ab[1].m_82490_((Math.cos(th) - Math.cos(spanAngle)) * radius));
                    // Point 5, the tip, gets a bead and the largest burst; the odd points get
                    // small bursts, and the even points sparks.
                    if (k == 5) {
                        Shapes.bead(pose, buffers, p, 0.4f, r, g, b, alpha * 0.6f);
                        InkCover.puff(pose, buffers, ICE_BURST, p, 0.42f, 12, 10, 1, 1, 1, alpha);
                    } else if (k % 2 == 1) {
                        InkCover.puff(pose, buffers, ICE_BURST, p, 0.24f, 6 + k, 60 * k, 1, 1, 1, alpha * 0.9f);
                    } else {
                        Shapes.spark(pose, buffers, p, 0.1f, 45 * k, 1, 1, 1, alpha * 0.85f);
                    }
                    // Each crack's window starts 0.03 later per point, from t 0.75, and ends at
                    // 0.9.
                    float crack = Deeds.between(t, 0.75f + 0.03f * k, 0.9f);
                    if (crack > 0) {
                        // Each crack is a short zigzag across the blade, 0.12 along b each way of
                        // the point and leaning 0.05 along a, alternating by point.
                        Vec3 zig = ab[1].m_82490_(0.12).m_82549_(ab[0].m_82490_(0.05 * (k % 2 == 0 ? 1 : -1)));
                        Shapes.shard(pose, buffers, p.m_82546_(zig),
                                p.m_82546_(zig).m_82549_(zig.m_82490_(2 * crack)), eye, 0.015f, 1, 1, 1, alpha);
                    }
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC) {
                Vec3 from = at(fx), to = end(fx);
                // For a plain arc, the burst sits 0.55 of the way along and 0.25 up, and plays
                // over the whole of t.
                Vec3 where = from.m_82549_(to.m_82546_(from).m_82490_(0.55)).m_82520_(0, 0.25, 0);
                flip(pose, buffers, ICE_BURST, where, 0.8f, t, 90, 1, 1, 1, 1);
                float flash = 1 - Deeds.between(t, 0, 0.35f);
                Shapes.flare(pose, buffers, where, 0.6f * flash + 0.05f, 20, 1, 1, 1, flash);
                return true;
            }
            if (fx.kind() == Sfx.Kind.SLASH) {
                Vec3 c = at(fx);
                // The colour is lifted toward white, with blue at full.
                Deeds.cut(pose, buffers, c, Shapes.along(fx.yaw(), fx.pitch()), 25, 1.3f, 0.12f, 0.35f, t, eye,
                        0.85f + r * 0.15f, 0.9f + g * 0.1f, 1, 1);
                Shapes.sparks(pose, buffers, c, 931, 10, 0.3f, t * 2, 0.09f, 1, 1, 1, 1 - t);
                return true;
            }
            return false;
        }
    }

    /**
     * An upward cut from low on the side, an eye opening on the haze and
     * a starburst at the head on the burst.
     */
    public static final class Underhand implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return NearWarLooks.aged(fx, stood);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // A pale violet lift of the effect colour.
            float lr = 0.62f + r * 0.35f, lg = 0.5f + g * 0.35f, lb = 0.85f + b * 0.15f;
            // The shockwave is handled with nothing drawn.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) return true;
            if (fx.kind() == Sfx.Kind.HAZE) {
                // An eye opening and closing across the screen.
                Vec3 c = at(fx).m_82520_(0, 0.1, 0);
                // s holds the screen's right and up, so the eye stays flat to the viewer.
                Vec3[] s = screen(c, eye);
                // open eases in over t 0..0.2 and closes with Deeds.between over t 0.82..0.95.
                float open = ease(t / 0.2f) * (1 - Deeds.between(t, 0.82f, 0.95f));
                float alpha = 1 - Deeds.between(t, 0.9f, 1);
                Shapes.bead(pose, buffers, c, 0.6f, lr, lg, lb, 0.35f * alpha);
                float w = 0.44f;
                int n = 9;
                Vec3[] top = new Vec3[n];
                Vec3[] low = new Vec3[n];
                float[] half = new float[n];
                for (int i = 0; i < n; i++) {
                    double x = -w + 2.0 * w * i / (n - 1);
                    // bow is 1 − (x/w)²: 1 at the centre and 0 at the corners, so the lids meet at
                    // the ends.
                    double bow = 1 - x / w * (x / w);
                    // The upper lid rises 0.2 × bow and the lower drops 0.15 × bow, both scaled by
                    // open but never by less than 0.08, so a closed eye is a thin slit.
                    top[i] = c.m_82549_(s[0].m_82490_(x)).m_82549_(s[1].m_82490_(0.2 * bow * Math.max(0.08f, open)));
                    low[i] = c.m_82549_(s[0].m_82490_(x)).m_82549_(s[1].m_82490_(-0.15 * bow * Math.max(0.08f, open)));
                    half[i] = 0.04f;
                }
                band(pose, buffers, top, half, n, eye, lr, lg, lb, alpha, alpha, 0.8f);
                band(pose, buffers, low, half, n, eye, lr, lg, lb, alpha, alpha, 0.8f);
                // The pupil and highlight show only once open passes 0.2.
                if (open > 0.2f) {
                    blot(pose, buffers, c, 0.14f * open, r * 0.5f, g * 0.5f, b * 0.5f, alpha);
                    Shapes.bead(pose, buffers, c, 0.08f, 1, 1, 1, alpha * open);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SLASH) {
                Vec3 c = at(fx);
                Vec3 look = flat(Shapes.along(fx.yaw(), fx.pitch()));
                Vec3 side = look.m_82537_(UP).m_82541_();
                // The low point is 0.85 below, 0.3 to the side and 0.1 back; the high point is
                // 0.45 above and 0.22 forward.
                Vec3 low = c.m_82520_(0, -0.85, 0).m_82549_(side.m_82490_(0.3)).m_82546_(look.m_82490_(0.1));
                Vec3 high = c.m_82520_(0, 0.45, 0).m_82549_(look.m_82490_(0.22));
                Vec3 mid = low.m_82549_(high).m_82490_(0.5);
                // The blade runs from low to high and bulges away from the side.
                Vec3[] ab = facingPlane(high.m_82546_(low), mid, eye, side.m_82490_(-1));
                // The head draws over t 0..0.35 and the tail follows over t 0.35..1.
                float head = ease(t / 0.35f);
                float tail = Deeds.between(t, 0.35f, 1);
                float reach = (float) high.m_82554_(low);
                crescent(pose, buffers, mid, ab, reach, 0.12f, tail, head, eye, r, g, b, 1, 1);
                // A thin pale core with no rim, laid over the wide blade.
                crescent(pose, buffers, mid, ab, reach, 0.035f, tail, head, eye, lr, lg, lb, 0.8f, 0);
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST) return false;
            Vec3 head = at(fx).m_82520_(0, 0.45, 0);
            float ticks = t * Math.max(1, fx.ticks());
            // out eases over 5 ticks; fade is 1 minus Deeds.between over ticks 8..22.
            float out = ease(ticks / 5);
            float fade = 1 - Deeds.between(ticks, 8, 22);
            Vec3[] s = screen(head, eye);
            for (int k = 0; k < 6; k++) {
                // Six rays 60 degrees apart, offset by 0.25 radians in the screen plane. Each
                // starts 0.08 out and ends 0.12 to 0.52 out.
                double a = 2 * Math.PI * k / 6 + 0.25;
                Vec3 dir = s[0].m_82490_(Math.cos(a)).m_82549_(s[1].m_82490_(Math.sin(a)));
                InkCover.stroke(pose, buffers, head.m_82549_(dir.m_82490_(0.08)),
                        head.m_82549_(dir.m_82490_(0.12 + 0.4 * out)), eye, 0.05f, r * 0.6f, g * 0.6f, b * 0.6f, fade);
            }
            float flash = 1 - Deeds.between(ticks, 0, 10);
            // The flare's alpha never drops below half of fade.
            Shapes.flare(pose, buffers, head, 0.7f * flash + 0.12f, ticks * 12, lr, lg, lb,
                    Math.max(flash, fade * 0.5f));
            // The hoop's normal points at the eye, and its radius grows from 0.15 to 0.5.
            Shapes.hoop(pose, buffers, head, 0.15f + 0.35f * out, eye.m_82546_(head), lr, lg, lb, fade * 0.7f);
            Shapes.sparks(pose, buffers, head, 951, 10, 0.3f, ticks * 0.05f, 0.1f, lr, lg, lb, fade);
            return true;
        }
    }

    /**
     * A charge along the ground: scrape marks, dust and thrown rock
     * behind speed lines, with a ring where it stops.
     */
    public static final class BullRush implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The arc ages on the shared curve whether standing or passing; other kinds hold for
            // their kind's time.
            return fx.kind() == Sfx.Kind.ARC ? BookLooksA.aged(fx, stood, 0.999f) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Scorch is handled with nothing drawn.
            if (fx.kind() == Sfx.Kind.SCORCH) return true;
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // Both ends are lowered 0.4.
            Vec3 from = at(fx).m_82492_(0, 0.4, 0);
            Vec3 to = end(fx).m_82492_(0, 0.4, 0);
            Vec3 run = to.m_82546_(from);
            float fade = 1 - Deeds.between(t, 0.6f, 1);
            // The decal rotation, in degrees, is atan2(z, x) of the run.
            float spin = (float) Math.toDegrees(Math.atan2(run.f_82481_, run.f_82479_));
            // Scrape marks laid down along the charge in turn.
            for (int i = 0; i < 6; i++) {
                // Six decals centred at 1/12, 3/12 … 11/12 of the run. Each is sized run / 3,
                // twice its slot, so they overlap, and each fades in through InkCover.ramp over a
                // window starting 0.05 × i.
                Vec3 p = from.m_82549_(run.m_82490_((i + 0.5) / 6.0));
                GroundDecals.lay(pose, buffers, GroundDecals.SCRAPE[i % 2], p, (float) run.m_82553_() / 6 * 2,
                        spin, 0.85f, 0.8f, 0.75f, 0.85f * fade * InkCover.ramp(t, i * 0.05f, i * 0.05f + 0.08f));
            }
            for (int i = 0; i < 6; i++) {
                float born = i * 0.05f;
                // The dust sits at i / 5, so it covers both ends; puffs are born 0.05 apart and
                // play over 0.45.
                Vec3 p = from.m_82549_(run.m_82490_(i / 5.0)).m_82520_(0, 0.15, 0);
                Deeds.dust(pose, buffers, p, 0.8f, (t - born) / 0.45f, Shapes.hash(401, i) * 360,
                        r * 0.3f, g * 0.2f, b * 0.2f, 0.95f);
            }
            Vec3 side = flat(run).m_82537_(UP).m_82541_();
            // Rock chips kicked up to alternating sides.
            for (int i = 0; i < 6; i++) {
                // Chips are born 0.02 after each scrape and fly over 0.4; s outside (0, 1) skips
                // the chip.
                float born = i * 0.05f + 0.02f;
                float s = (t - born) / 0.4f;
                if (s <= 0 || s >= 1) continue;
                // The height is 0.15 + 1.1s − 1.2s², peaking near s 0.46 at about 0.40. The chips
                // drift 0.35s sideways, alternating sides.
                Vec3 p = from.m_82549_(run.m_82490_((i + 0.5) / 6.0))
                        .m_82549_(side.m_82490_((i % 2 == 0 ? 1 : -1) * 0.35 * s))
                        .m_82520_(0, 0.15 + 1.1 * s - 1.2 * s * s, 0);
                // Only 0.8 of the sheet's frames play.
                flip(pose, buffers, InkCover.ROCK_CHIPS, p, 0.45f, s * 0.8f, i * 60, 0.95f, 0.85f, 0.8f, 1);
            }
            // k eases over t 0..0.3; the lines are 1 minus Deeds.between over t 0.3..0.6.
            float k = ease(t / 0.3f);
            float lines = 1 - Deeds.between(t, 0.3f, 0.6f);
            for (int j = 0; j < 3; j++) {
                // Three lines at 0.5, 0.95 and 1.4 up, and −0.25, 0 and 0.25 to the side, their
                // tails 0.55 of the run behind the head.
                Vec3 up = new Vec3(0, 0.5 + 0.45 * j, 0).m_82549_(side.m_82490_((j - 1) * 0.25));
                streak(pose, buffers, from.m_82549_(run.m_82490_(Math.max(0, k - 0.55f))).m_82549_(up),
                        from.m_82549_(run.m_82490_(k)).m_82549_(up), eye, 0.07f, r, g, b, lines);
            }
            float ring = Deeds.between(t, 0.3f, 0.7f);
            // The ring is drawn only while strictly between 0 and 1.
            if (ring > 0 && ring < 1) {
                // An ease-out: ring 0.5 gives 0.75, for a radius of 0.4 + 2.2 × 0.75 = 2.05.
                float out = 1 - (1 - ring) * (1 - ring);
                Vec3 at = to.m_82520_(0, 0.06, 0);
                Shapes.hoop(pose, buffers, at, 0.4f + 2.2f * out, UP, r, g, b, 1 - ring);
                Shapes.refractRing(pose, at, UP, 0.4f + 2.2f * out, 0.09f, 1 - ring);
            }
            return true;
        }
    }

    /**
     * Two crossed blades bound at a knot, tied back to both hands; worn,
     * coils bind the wearer's hand.
     */
    public static final class BindWeapon implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return NearWarLooks.aged(fx, stood);
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // The held arc (roll above 0.5), or any frost.
            return fx.kind() == Sfx.Kind.ARC && fx.roll() > 0.5f || fx.kind() == Sfx.Kind.FROST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.FROST) {
                Vec3 sent = at(fx);
                LivingEntity who = Worn.wearer(fx, sent);
                // When no level exists, standing frost falls back to the sent point and passing
                // frost to 1.2 below it.
                Vec3 feet = Worn.feet(who, fx.standing() != 0 ? sent : sent.m_82492_(0, 1.2, 0));
                if (feet == null || Worn.ownEye(who)) {
                    // Only standing frost asks for the tracked effect.
                    if (fx.standing() != 0) Worn.effect(fx, "fig_bind_weapon_frost", who, null, null);
                    return true;
                }
                Vec3 front = Worn.front(who, feet, eye);
                if (fx.standing() != 0 && Worn.effect(fx, "fig_bind_weapon_frost", who, feet, front)) return true;
                Vec3[] arm = Worn.forearm(feet, front, Worn.height(who));
                float ticks = t * Math.max(1, fx.ticks());
                // alpha is full after 4 ticks and is taken out over t 0.9..1.
                float alpha = ease(ticks / 4) * (1 - Deeds.between(t, 0.9f, 1));
                Vec3 hand = arm[0];
                // Coils round the hand with a knot and a hanging tail.
                for (int k = 0; k < 4; k++) {
                    // Four coils from 0.05 below to 0.175 above the hand, narrowing from 0.17 to
                    // 0.14.
                    Shapes.hoop(pose, buffers, hand.m_82520_(0, k * 0.075 - 0.05, 0), 0.17f - 0.01f * k,
                            UP, r, g, b, alpha);
                }
                Shapes.bead(pose, buffers, hand, 0.4f, r, g, b, alpha * 0.4f);
                // The knot bead sits 0.17 in front; the tail hangs from 0.14 forward down to 0.3
                // below the hand.
                Shapes.bead(pose, buffers, hand.m_82549_(front.m_82490_(0.17)), 0.16f, 1, 0.8f, 0.6f, alpha);
                Vec3 tail = hand.m_82549_(front.m_82490_(0.16)).m_82520_(0, -0.3, 0);
                Shapes.ribbon(pose, buffers,
                        List.of(hand.m_82549_(front.m_82490_(0.14)),
                                hand.m_82549_(front.m_82490_(0.2)).m_82520_(0, -0.15, 0), tail),
                        eye, 0.02f, r, g, b, alpha);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            Vec3 from = at(fx), to = end(fx);
            Vec3 dir = to.m_82546_(from);
            // A zero-length arc counts as handled.
            if (dir.m_82556_() < 1.0e-6) return true;
            dir = dir.m_82541_();
            Vec3 knot = from.m_82549_(to).m_82490_(0.5);
            // A roll above 0.5 marks a caught blade.
            boolean caught = fx.roll() > 0.5f;
            // The tracked effect, when it plays, replaces the caught drawing.
            if (caught && EffekMarks.figure(fx, "fig_bind_weapon_caught_arc")) return true;
            float ticks = t * Math.max(1, fx.ticks());
            // A caught blade jolts back once as the bind takes it.
            if (caught) {
                // The knot moves back 0.15 × sin(π × min(1, ticks / 4)): the most at tick 2, and
                // back in place from tick 4.
                knot = knot.m_82546_(dir.m_82490_(0.15 * Math.sin(Math.PI * Math.min(1, ticks / 4))));
            }
            float fade = 1 - Deeds.between(t, 0.7f, 1);
            // tight eases over 5 ticks.
            float tight = ease(ticks / 5);
            Vec3[] ab = facingPlane(dir, knot, eye, UP);
            double lean = Math.toRadians(38.0);
            // The blades sit at ±38 degrees from the arc's direction, leaning toward b in the
            // eye-facing plane, and cross at the knot.
            Vec3 bladeA = ab[0].m_82490_(Math.cos(lean)).m_82549_(ab[1].m_82490_(Math.sin(lean)));
            Vec3 bladeB = ab[0].m_82490_(-Math.cos(lean)).m_82549_(ab[1].m_82490_(Math.sin(lean)));
            for (Vec3 blade : new Vec3[]{bladeA, bladeB}) {
                // Each blade runs 0.6 behind and 0.4 ahead of the knot, with a white edge from
                // 0.05 to 0.42.
                Shapes.bar(pose, buffers, knot.m_82546_(blade.m_82490_(0.6)), knot.m_82549_(blade.m_82490_(0.4)),
                        eye, 0.04f, 0.8f, 0.82f, 0.86f, fade);
                Shapes.shard(pose, buffers, knot.m_82549_(blade.m_82490_(0.05)), knot.m_82549_(blade.m_82490_(0.42)),
                        eye, 0.02f, 1, 1, 1, fade);
            }
            // The binding coils tighten round the crossing.
            for (int k = 0; k < 5; k++) {
                // Five coils along b, from −0.11 to 0.11, with a radius of 0.216 shrinking to 0.16
                // as tight rises.
                Shapes.hoop(pose, buffers, knot.m_82549_(ab[1].m_82490_((k - 2) * 0.055)),
                        0.16f * (1.35f - 0.35f * tight), ab[1], r, g, b, fade);
            }
            Shapes.bead(pose, buffers, knot, 0.18f, 1, 0.8f, 0.6f, fade);
            // The hands sit 0.5 below and 0.3 inside each end; the strings fade in with tight.
            Vec3 handA = from.m_82520_(0, -0.5, 0).m_82549_(dir.m_82490_(0.3));
            Vec3 handB = to.m_82520_(0, -0.5, 0).m_82546_(dir.m_82490_(0.3));
            Shapes.string(pose, buffers, knot, handA, eye, 0.022f, r, g, b, fade * tight);
            Shapes.string(pose, buffers, knot, handB, eye, 0.022f, r, g, b, fade * tight);
            if (caught) {
                // flash is 1 minus Deeds.between over ticks 0..6.
                float flash = 1 - Deeds.between(ticks, 0, 6);
                Shapes.flare(pose, buffers, knot, 0.55f * flash + 0.05f, 30, 1, 0.85f, 0.6f, flash);
                Shapes.sparks(pose, buffers, knot, 971, 10, 0.25f, ticks * 0.05f, 0.09f, r, g, b, flash);
            }
            return true;
        }
    }

    /**
     * A crack running across a band of armour at the struck height, then
     * shedding sparks.
     */
    public static final class CrackedGuard implements FigureLook {
        /**
         * Indexed by order: 0 for the top band down to 3 for the feet.
         */
        private static final String[] PLATE = {"fig_cracked_guard_haze", "fig_cracked_guard_chest_haze",
                "fig_cracked_guard_legs_haze", "fig_cracked_guard_feet_haze"};

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return NearWarLooks.aged(fx, stood);
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.FRACTURE) return false;
            // Only the haze is drawn.
            if (fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 sent = at(fx);
            LivingEntity who = Worn.wearer(fx, sent);
            Vec3 feet = Worn.feet(who, sent);
            // The radius carries the struck height; its share of the body picks the piece.
            float height = fx.radius();
            // The share is taken of the body's height, or of 1.8 when there is no wearer.
            float share = height / Worn.height(who);
            // A share above 0.75 gives 0, above 0.5 gives 1, above 0.25 gives 2, and anything else
            // 3. Height 1.5 on a 1.8 body gives 0.83, so 0; height 0.6 gives 0.33, so 2.
            int order = share > 0.75f ? 0 : share > 0.5f ? 1 : share > 0.25f ? 2 : 3;
            // The tracked effect gets a front toward the eye, or null when the feet are unknown.
            // If it plays, or the feet are unknown, nothing more is drawn.
            if (Worn.effect(fx, PLATE[order], who, feet, feet == null ? null : flat(eye.m_82546_(feet)))
                    || feet == null) {
                return true;
            }
            Vec3 front = flat(eye.m_82546_(feet));
            Vec3 side = UP.m_82537_(front).m_82541_();
            Vec3 axis = feet.m_82520_(0, height, 0);
            // The ring radius is 0.3 for the top and feet and 0.34 between; the half band is 0.15,
            // 0.19, 0.16 or 0.09 by order.
            double radius = order == 0 ? 0.3 : order == 3 ? 0.3 : 0.34;
            double band = order == 0 ? 0.15 : order == 1 ? 0.19 : order == 2 ? 0.16 : 0.09;
            // Lower pieces crack later, 0.14 per order. The run takes 0.16, and the band appears
            // from 0.05 before due.
            float due = order * 0.14f;
            float run = ease((t - due) / 0.16f);
            float appear = ease((t - due + 0.05f) / 0.05f);
            float fade = 1 - Deeds.between(t, 0.8f, 1);
            // Before the band appears, nothing is drawn.
            if (appear <= 0) return true;
            // The crack's direction alternates with the piece.
            int dirSign = order % 2 == 0 ? 1 : -1;
            // The armour band wrapped round the front of the body.
            int n = 9;
            // Nine points across ±80 degrees around the front at radius, with top and bottom edges
            // band above and below.
            Vec3[] sheet = new Vec3[n];
            List<Vec3> top = new ArrayList<>();
            List<Vec3> bottom = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                double th = Math.toRadians(-80.0 + 160.0 * i / (n - 1));
                Vec3 out = front.m_82490_(Math.cos(th)).m_82549_(side.m_82490_(Math.sin(th)));
                sheet[i] = axis.m_82549_(out.m_82490_(radius));
                top.add(sheet[i].m_82520_(0, band, 0));
                bottom.add(sheet[i].m_82520_(0, -band, 0));
            }
            // A filled sheet of half height band, in dimmed colour.
            Deeds.wound(pose, buffers, Billboards.HEAD, false, axis, sheet, n, (float) band, 0, 1,
                    r * 0.7f, g * 0.7f, b * 0.75f, 0.5f * appear * fade);
            Shapes.ribbon(pose, buffers, top, eye, 0.022f, r, g, b, 0.8f * appear * fade);
            Shapes.ribbon(pose, buffers, bottom, eye, 0.022f, r, g, b, 0.8f * appear * fade);
            // The crack runs across the band, its head easing between points.
            int m = 11;
            // The crack's points are collected here, and headAt tracks the last one added.
            List<Vec3> crack = new ArrayList<>();
            // reach is counted in segments: run 0.45 gives 4.5.
            float reach = run * (m - 1);
            Vec3 headAt = null;
            // Points up to reach + 1 are taken. The first point past reach is pulled back toward
            // the previous one by the fraction reach − (i − 1): at reach 4.5, point 5 lands
            // halfway between 4 and 5, and the loop stops at 6.
            for (int i = 0; i < m && !(i > reach + 1); i++) {
                // The crack spans ±72 degrees, inside the band's ±80, mirrored by dirSign and 0.02
                // outside the band.
                double th = Math.toRadians(dirSign * (-72.0 + 144.0 * i / (m - 1)));
                // The vertical jitter is up to ±0.6 × band, by a hash seeded with the order.
                double jitter = (Shapes.hash(1101 + order, i) - 0.5) * band * 1.2;
                Vec3 out = front.m_82490_(Math.cos(th)).m_82549_(side.m_82490_(Math.sin(th)));
                Vec3 p = axis.m_82549_(out.m_82490_(radius + 0.02)).m_82520_(0, jitter, 0);
                if (i > reach) {
                    Vec3 last = crack.get(crack.size() - 1);
                    p = last.m_82549_(p.m_82546_(last).m_82490_(reach - (i - 1)));
                }
                crack.add(p);
                headAt = p;
            }
            if (crack.size() >= 2) {
                Shapes.ribbon(pose, buffers, crack, eye, 0.07f, r, g, b, 0.8f * fade);
                Shapes.ribbon(pose, buffers, crack, eye, 0.032f, 1, 1, 1, fade);
                // Side shards at points 3 and 7: up at 3 and down at 7, each 0.8 × band long.
                for (int j = 3; j < crack.size(); j += 4) {
                    Vec3 from = crack.get(j);
                    Vec3 off = new Vec3(0, (j % 8 == 3 ? 1 : -1) * band * 0.8, 0)
                            .m_82549_(side.m_82490_(0.04 * dirSign));
                    Shapes.shard(pose, buffers, from, from.m_82549_(off), eye, 0.015f, 1, 1, 1, fade);
                }
            }
            // The head flare follows the crack until the run completes.
            if (headAt != null && run < 1) {
                Shapes.flare(pose, buffers, headAt, 0.34f, t * 400, 1, 1, 1, 1);
            }
            // done counts from the moment the run finished, at due + 0.16.
            float done = t - (due + 0.16f);
            if (done > 0 && headAt != null) {
                // The end flash is 1 minus Deeds.between over done 0..0.12.
                float flash = 1 - Deeds.between(done, 0, 0.12f);
                Shapes.flare(pose, buffers, headAt, 0.4f * flash + 0.05f, 30, 1, 1, 1, flash);
                // Five sparks leave points 1, 3, 5, 7 and 9 (capped at the last point), thrown
                // 0.3s forward and 0.3s up, less 2.5s², with a hash spread sideways.
                float s = done * 2;
                for (int k = 0; k < 5; k++) {
                    Vec3 p = crack.get(Math.min(crack.size() - 1, 1 + k * 2)).m_82549_(front.m_82490_(0.3 * s))
                            .m_82549_(side.m_82490_((Shapes.hash(1111, k) - 0.5) * 0.4 * s))
                            .m_82520_(0, 0.3 * s - 2.5 * s * s, 0);
                    Shapes.spark(pose, buffers, p, 0.09f, k * 70 + done * 900, r, g, b, fade);
                }
                // Every band but the feet gets a drip from the crack's end, growing to 0.2 at 1.5
                // per unit of done.
                if (order < 3) {
                    Vec3 endAt = crack.get(crack.size() - 1);
                    Shapes.shard(pose, buffers, endAt, endAt.m_82520_(0, -Math.min(0.2, done * 1.5), 0), eye,
                            0.015f, 1, 1, 1, fade);
                }
            }
            return true;
        }
    }

    /**
     * A flat half circle sweeping from in front of the caster round to
     * the side of the end point, with barbs at its head.
     */
    public static final class Backhand implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return NearWarLooks.aged(fx, stood);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // A paler lift of the effect colour.
            float lr = 0.55f + r * 0.45f, lg = 0.45f + g * 0.45f, lb = 0.50f + b * 0.45f;
            if (fx.kind() == Sfx.Kind.SLASH) {
                Vec3 c = at(fx);
                Deeds.cut(pose, buffers, c, Shapes.along(fx.yaw(), fx.pitch()), 200, 1.2f, 0.13f, 0.35f,
                        t, eye, lr, lg, lb, 1);
                // flash is 1 minus Deeds.between over t 0..0.35.
                float flash = 1 - Deeds.between(t, 0, 0.35f);
                Shapes.flare(pose, buffers, c, 0.45f * flash + 0.05f, 60, 1, 0.95f, 1, flash);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            Vec3 c = at(fx);
            // back points level toward the end, and front is its opposite. The sweep runs from the
            // front (u 0), past the right, to the back (u 1).
            Vec3 back = flat(end(fx).m_82546_(c));
            Vec3 front = back.m_82490_(-1);
            Vec3 right = front.m_82537_(UP).m_82541_();
            double radius = 1.3;
            float headF = ease(t / 0.45f);
            // The head arrives by t 0.45. The tail lags 0.6 behind it, then gains 0.4 ×
            // Deeds.between over t 0.45..1; with that at 1 the tail is at 0.8, so a fifth of the
            // half circle stays as it fades.
            float tailF = Math.max(0, headF - 0.6f) + 0.4f * Deeds.between(t, 0.45f, 1);
            int n = 14;
            Vec3[] p = new Vec3[n];
            float[] half = new float[n];
            for (int i = 0; i < n; i++) {
                float u = tailF + (headF - tailF) * i / (n - 1);
                double th = Math.PI * u;
                // At radius 1.3, the height is −0.45 at the front, +0.45 at the side and +0.25 at
                // the back.
                p[i] = c.m_82549_(front.m_82490_(Math.cos(th) * radius)).m_82549_(right.m_82490_(Math.sin(th) * radius))
                        .m_82520_(0, 0.55 * Math.sin(th) - 0.35 * Math.cos(th) - 0.1, 0);
                // Half widths run from 0.025 at the tail to 0.175 at the head.
                half[i] = 0.025f + 0.15f * i / (n - 1);
            }
            float fade = 1 - Deeds.between(t, 0.7f, 1);
            band(pose, buffers, p, half, n, eye, lr, lg, lb, 0, fade, 0.9f);
            // Two barbs trailing back from the head.
            double th = Math.PI * headF;
            // The tangent is the derivative direction of the level circle, and outward is its
            // radial direction.
            Vec3 tangent = front.m_82490_(-Math.sin(th)).m_82549_(right.m_82490_(Math.cos(th)));
            Vec3 outward = front.m_82490_(Math.cos(th)).m_82549_(right.m_82490_(Math.sin(th)));
            Vec3 head = p[n - 1];
            // Two barbs run 0.24 back along the curve, one 0.14 outward and 0.06 up, the other
            // 0.14 inward and 0.06 down.
            for (int s = -1; s <= 1; s += 2) {
                Shapes.string(pose, buffers, head,
                        head.m_82546_(tangent.m_82490_(0.24)).m_82549_(outward.m_82490_(0.14 * s)).m_82520_(0, 0.06 * s, 0),
                        eye, 0.04f, lr, lg, lb, fade);
            }
            return true;
        }
    }

    /**
     * An iron shackle between two bodies' waists; the shockwave closes
     * iron hoops round the waist.
     */
    public static final class LockedStep implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The arc stands at stood / 20, capped at 0.25; other kinds hold for their kind's
            // time.
            return fx.kind() == Sfx.Kind.ARC
                    ? Math.min(0.25f, stood / 20f)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Every arc is this look's own drawing.
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // The iron tint: effect white gives (0.95, 0.98, 1.02).
            float ir = 0.55f + r * 0.4f, ig = 0.58f + g * 0.4f, ib = 0.62f + b * 0.4f;
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // Iron hoops closing on the waist, clanking as they meet.
                Vec3 waist = at(fx).m_82520_(0, 0.95, 0);
                float close = ease(t / 0.35f);
                // The radius goes from 1 to 0.38 over t 0..0.35.
                float radius = 1 - 0.62f * close;
                float fade = 1 - Deeds.between(t, 0.7f, 1);
                Shapes.hoop(pose, buffers, waist, radius, UP, ir, ig, ib, fade);
                Shapes.hoop(pose, buffers, waist.m_82520_(0, 0.1, 0), radius, UP, ir, ig, ib, fade * 0.8f);
                // clank is the product of a window over t 0.3..0.36 and 1 minus one over
                // 0.36..0.6, lighting as the hoops meet.
                float clank = Deeds.between(t, 0.3f, 0.36f) * (1 - Deeds.between(t, 0.36f, 0.6f));
                Shapes.flare(pose, buffers, waist, 0.5f, 45, 1, 1, 1, clank);
                // The sparks start at t 0.33 and run three times as fast.
                Shapes.sparks(pose, buffers, waist, 1201, 10, 0.4f, Math.max(0, t - 0.33f) * 3, 0.09f,
                        1, 0.9f, 0.7f, clank);
                return true;
            }
            if (fx.kind() != Sfx.Kind.ARC) return false;
            Vec3 aSent = at(fx), bSent = end(fx);
            LivingEntity who = Worn.wearer(fx, aSent);
            // sent less 1.0 stands in for the feet only when no level exists.
            Vec3 aFeet = Worn.feet(who, aSent.m_82492_(0, 1.0, 0));
            if (aFeet == null) {
                // A standing shackle with no wearer asks for the spanning effect with no start.
                if (fx.standing() != 0) EffekMarks.spanning(fx, "fig_locked_step_arc", null, bSent);
                return true;
            }
            // The far end follows the nearest other body at the sent end.
            LivingEntity other = Worn.nearest(bSent.m_82492_(0, 1.0, 0), 3.0, who);
            // The far end follows the nearest living body within 3 of the sent end lowered by 1.0,
            // never the wearer; with none nearby, it stays at that point.
            Vec3 bFeet = other == null ? bSent.m_82492_(0, 1.0, 0) : other.m_20318_(Worn.partial());
            // The waists are 1.0 above each set of feet.
            Vec3 a = aFeet.m_82520_(0, 1.0, 0), bEnd = bFeet.m_82520_(0, 1.0, 0);
            Vec3 dir = bEnd.m_82546_(a);
            double d = dir.m_82553_();
            // Ends under 0.5 apart give the spanning effect no start; a playing effect ends the
            // drawing.
            if (fx.standing() != 0 && EffekMarks.spanning(fx, "fig_locked_step_arc", d < 0.5 ? null : a, bEnd)) {
                return true;
            }
            // Ends under 0.5 apart draw nothing themselves.
            if (d < 0.5) return true;
            dir = dir.m_82541_();
            // A standing shackle forms over t 0..0.25; a passing one is 1 minus Deeds.between over
            // t 0.6..1.
            float form = fx.standing() != 0
                    ? ease(t / 0.25f)
                    : 1 - Deeds.between(t, 0.6f, 1);
            // An iron bar between the two waists.
            Vec3 ja = a.m_82549_(dir.m_82490_(0.36));
            // The joints sit 0.36 inside each waist, the hoop radius, so the bar runs from hoop to
            // hoop.
            Vec3 jb = bEnd.m_82546_(dir.m_82490_(0.36));
            Shapes.bar(pose, buffers, ja, jb, eye, 0.06f, ir, ig, ib, form);
            Shapes.shard(pose, buffers, ja.m_82520_(0, 0.05, 0), jb.m_82520_(0, 0.05, 0),
                    eye, 0.012f, 1, 1, 1, form * 0.6f);
            // Ringed iron at either end.
            for (Vec3[] foe : new Vec3[][]{{a, ja}, {bEnd, jb}}) {
                // Two hoops per waist, 0.05 below and 0.05 above it.
                Vec3 waist = foe[0].m_82492_(0, 0.05, 0);
                Shapes.hoop(pose, buffers, waist, 0.36f, UP, ir, ig, ib, form);
                Shapes.hoop(pose, buffers, waist.m_82520_(0, 0.1, 0), 0.36f, UP, ir, ig, ib, form * 0.8f);
                Shapes.bead(pose, buffers, foe[1], 0.12f, 1, 1, 1, form * 0.9f);
            }
            // Sparks at the joints once the bar stretches past 3.4 blocks.
            if (d > 3.4) {
                // strain is 0.5 at 3.7 apart, and 1 at 4.0 and beyond.
                float strain = (float) Math.min(1, (d - 3.4) / 0.6);
                Shapes.sparks(pose, buffers, ja, 1211, 6, 0.15f, 0.3f, 0.08f, 1, 0.9f, 0.7f, strain * form);
                Shapes.sparks(pose, buffers, jb, 1212, 6, 0.15f, 0.3f, 0.08f, 1, 0.9f, 0.7f, strain * form);
            }
            return true;
        }
    }

    /**
     * A shrinking ring on the shockwave.
     */
    public static final class Grapple implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // The radius is at least 0.3 and halves by t 1; the ring sits 0.1 up.
            Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.1, 0),
                    Math.max(0.3f, fx.radius()) * (1 - t * 0.5f), r, g, b, 0.8f);
            return true;
        }
    }

    /**
     * Two crossed cuts with a flash where they meet.
     */
    public static final class TwoCuts implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The reach is at least 0.5.
            float reach = Math.max(0.5f, fx.radius());
            // The cuts lie in the world x–y plane with slopes of ±0.7, not turned toward the eye.
            Shapes.shard(pose, buffers, c.m_82520_(-reach, -reach * 0.7, 0), c.m_82520_(reach, reach * 0.7, 0), eye,
                    0.04f, r, g, b, 1 - t);
            Shapes.shard(pose, buffers, c.m_82520_(-reach, reach * 0.7, 0), c.m_82520_(reach, -reach * 0.7, 0), eye,
                    0.04f, r, g, b, 1 - t);
            Shapes.flare(pose, buffers, c, 0.3f, t * 60, 1, 1, 1, (1 - t) * 0.9f);
            return true;
        }
    }

    /**
     * A shell over the wearer's body that brightens when struck, with
     * rings on the shockwave and a flare on the burst.
     */
    public static final class InsideGuard implements FigureLook, Shield.Wearer {
        @Override
        public boolean isHit(Sfx.Effect fx) {
            // Standing arcs count as hits for Shield.Wearer.
            return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.HAZE && fx.standing() != 0;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Standing arcs are handled with nothing drawn.
            if (fx.kind() == Sfx.Kind.ARC && fx.standing() != 0) return true;
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.HAZE && fx.standing() != 0) {
                Vec3 sent = at(fx);
                // A wearer seen through its own eyes gets the tracked effect with no placement.
                if (Shield.wornByTheEye(fx, sent)) {
                    EffekMarks.worn(fx, "fig_inside_guard_haze", null, null, 1.8f);
                    return true;
                }
                Vec3 feet = Shield.wornFeet(fx, sent);
                LivingEntity who = Shield.wornBy(fx, sent);
                // The tracked effect is asked for on every frame, and the shell is drawn afterward
                // whatever it returns.
                EffekMarks.worn(fx, "fig_inside_guard_haze", feet, Worn.front(who, feet, eye), Worn.height(who));
                Vec3 centre = feet.m_82520_(0, 0.95, 0);
                // Hits are read around a centre 0.95 above the feet.
                List<Shield.Hit> hits = Shield.wornHits(fx.figure(), fx.standing(), centre);
                // The body shell glows brighter while it is being struck.
                if (who != null) {
                    // While struck, the shell is 1.6 times as strong, so its alpha reaches up to
                    // (1 − t) × 1.12.
                    float flare = PhysicLooks.struck(hits) ? 1.6f : 1;
                    // The shell is keyed by the wearer's m_19879_ value.
                    BodyShellLayer.wear(who.m_19879_(), BodyShellLayer.HEX, r, g, b, (1 - t) * 0.7f * flare, 0.004f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // The burst flare grows from 0.3 to 0.9 as it fades.
                Shapes.flare(pose, buffers, at(fx), 0.3f + t * 0.6f, t * 90, r, g, b, (1 - t) * 0.9f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            Vec3 c = at(fx);
            // The inner ring is at least 1; the outer ring grows from 1.4 to 1.9 times it and is
            // fainter.
            float ring = Math.max(1, fx.radius());
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), ring, r, g, b, (1 - t) * 0.8f);
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), ring * (1.4f + t * 0.5f), r, g, b,
                    (1 - t) * 0.25f);
            return true;
        }
    }

    /**
     * Nested rings on the ground, darker and stronger toward the centre.
     */
    public static final class KillingGround implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SCORCH && fx.kind() != Sfx.Kind.HAZE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The reach is at least 1.
            float reach = Math.max(1, fx.radius());
            for (int i = 0; i < 5; i++) {
                // The radii are 1, 0.82, 0.64, 0.46 and 0.28 of the reach. Alpha rises from 0.35
                // to 0.79 inward, the colour scale falls from 1 to 0.52, and each ring sits 0.01
                // higher.
                float in = 1 - i * 0.18f;
                float dark = 0.35f + i * 0.11f;
                Shapes.hoop(pose, buffers, c.m_82520_(0, 0.04 + i * 0.01, 0), reach * in,
                        r * (1 - i * 0.12f), g * (1 - i * 0.12f), b * (1 - i * 0.12f), dark);
            }
            return true;
        }
    }

    /**
     * A shrinking ring at chest height, a sinking ring on the haze, and a
     * cut with a falling drop.
     */
    public static final class OpenedVein implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                float sr = red(fx), sg = green(fx), sb = blue(fx);
                // The ring sits 1.0 up, and its radius shrinks to 0 by t 1.
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 1.0, 0),
                        Math.max(0.3f, fx.radius()) * (1 - t), sr, sg, sb, 0.9f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                float hr = red(fx), hg = green(fx), hb = blue(fx);
                // The haze ring sinks 0.5 while growing from 0.5 to 1.1 of the radius, with alpha
                // 0.4 × (1 − t).
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, -t * 0.5, 0),
                        Math.max(0.3f, fx.radius()) * (0.5f + t * 0.6f), hr, hg, hb, (1 - t) * 0.4f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SLASH && fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Shapes.string(pose, buffers, c.m_82520_(-0.24, 0.05, 0), c.m_82520_(0.24, 0.05, 0), eye, 0.025f,
                    r, g, b, 0.9f);
            Shapes.string(pose, buffers, c.m_82520_(-0.24, -0.05, 0), c.m_82520_(0.24, -0.05, 0), eye, 0.025f,
                    r, g, b, 0.9f);
            // The drop falls 0.9 over t.
            Shapes.bead(pose, buffers, c.m_82520_(0, -t * 0.9, 0), 0.07f, r, g, b, 0.85f);
            return true;
        }
    }

    /**
     * A blade knocked back with a flash and sparks; the shockwave and
     * burst raise a sheet before the body.
     */
    public static final class Parry implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.SLASH) {
                Vec3 facing = Shapes.along(fx.yaw(), fx.pitch());
                // The blade's plane comes from the facing and the effect's roll.
                Vec3[] ab = Deeds.plane(facing, fx.roll());
                // knock ramps over t 0..0.25, pushing the blade back 0.12 along the facing.
                float knock = InkCover.ramp(t, 0, 0.25f);
                Vec3 c = at(fx).m_82546_(facing.m_82490_(0.12 * knock));
                // The bar's half length is 0.8 of the radius, along the plane's first axis.
                Vec3 half = ab[0].m_82490_(fx.radius() * 0.8);
                float fade = 1 - Deeds.between(t, 0.3f, 1);
                Shapes.bar(pose, buffers, c.m_82546_(half), c.m_82549_(half), eye, 0.035f, r, g, b, fade);
                Shapes.shard(pose, buffers, c.m_82546_(half.m_82490_(0.9)), c.m_82549_(half.m_82490_(0.9)), eye, 0.012f,
                        1, 1, 1, fade);
                float flash = 1 - Deeds.between(t, 0, 0.35f);
                Shapes.flare(pose, buffers, at(fx), 0.5f * flash + 0.05f, 45, 1, 1, 1, flash);
                // Sixteen sparks, seeded 61, start 0.1 ahead of the point.
                Shapes.sparks(pose, buffers, at(fx).m_82549_(facing.m_82490_(0.1)), 61, 16, 0.3f, t * 3,
                        0.12f, 1, 0.95f, 0.8f, (1 - t) * 0.95f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.SHOCKWAVE && fx.kind() != Sfx.Kind.BURST) return false;
            // The sheet's normal is fixed at +z, and it sits 1.1 up.
            Shapes.sheet(pose, buffers, at(fx).m_82520_(0, 1.1, 0), new Vec3(0, 0, 1), 0.52f,
                    0.62f, r, g, b, (1 - t) * 0.8f);
            return true;
        }
    }
}
