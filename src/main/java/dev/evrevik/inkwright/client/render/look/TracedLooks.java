package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Traced looks: engraved and etched figures. An intaglio cut for strikes, etched cartoon blocks
 * for wards, a leat for ground work, a standing plate for plans, an anamorph for rays, a reredos
 * arch for planted shields and an orrery for slipstreams.
 */
public final class TracedLooks {

    private TracedLooks() {}

    // ---- Shared reading the looks need ------------------------------------------------

    private static float r(Sfx.Effect fx) { return BookLooksA.red(fx); }
    private static float g(Sfx.Effect fx) { return BookLooksA.green(fx); }
    private static float b(Sfx.Effect fx) { return BookLooksA.blue(fx); }

    private static Vec3 at(Sfx.Effect fx) { return BookLooksA.at(fx); }

    /** The facing the yaw/pitch fields encode. */
    private static Vec3 normal(Sfx.Effect fx) {
        return Shapes.along(fx.yaw(), fx.pitch());
    }

    /** A right-handed axis pair for the given normal. */
    private static Vec3[] axes(Vec3 n) {
        // When n is within about 25° of vertical, crossing it with world up would come close to
        // zero, so X is used as the helper instead. The 0.9 test assumes n is unit length.
        Vec3 up = Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 a = n.m_82537_(up).m_82541_();
        Vec3 bb = n.m_82537_(a).m_82541_();
        return new Vec3[]{a, bb};
    }

    /**
     * The turn, in degrees, that stands a textured figure upright on its facing: the angle of
     * world up projected into the figure's plane. Falls back to the effect's own roll when the
     * facing is degenerate or points straight up or down.
     */
    static float upright(Sfx.Effect fx) {
        Vec3 n = normal(fx);
        // When the facing is near vertical, up has almost nothing left after projection into the
        // plane, so there is no angle to measure.
        if (n.m_82556_() < 1.0e-6 || Math.abs(n.f_82480_) > 0.99) {
            return fx.roll();
        }
        n = n.m_82541_();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // This is world up with its component along the normal removed, which leaves up as it lies
        // in the figure's plane.
        Vec3 u = up.m_82546_(n.m_82490_(n.m_82526_(up))).m_82541_();
        // The cross product helper switches off +Z when the normal lies nearly along Z, so the
        // cross product below never collapses. Worked numbers: a facing of +Z gives 0°, and a
        // facing of +X gives 180°.
        Vec3 helper = Math.abs(n.f_82481_) < 0.99 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 x = n.m_82537_(helper).m_82541_();
        Vec3 z = x.m_82537_(n).m_82541_();
        return (float) Math.toDegrees(Math.atan2(z.m_82526_(u), x.m_82526_(u)));
    }

    // ---- The intaglio -----------------------------------------------------------------

    /**
     * A strike drawn as a cut in the world: glowing edges biting in for {@code FRACTURE}, a
     * flat ring of force with thrown dust for {@code SHOCKWAVE}. Chips fly from the cut and
     * settle as the beat fades.
     */
    public static final class Intaglio implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = r(fx), g = g(fx), b = b(fx);
            Vec3 c = at(fx);
            Vec3 n = normal(fx);
            Vec3[] ax = axes(n);
            float reach = fx.radius();
            switch (fx.kind()) {
                case FRACTURE -> {
                    // Four cutting edges biting in around a split.
                    float open = Math.min(1f, t * 1.4f);
                    // The fade ends at 0.6, not 0, so the cut is still visible when the beat ends.
                    float fade = 1f - t * 0.4f;
                    for (int i = 0; i < 4; i++) {
                        // Each edge runs through the centre to both sides. The four angles are 45°
                        // apart, so together they cut eight evenly spaced spokes, turned 0.35 rad
                        // off the axes.
                        double ang = Math.PI * i / 4.0 + 0.35;
                        Vec3 dir = ax[0].m_82490_(Math.cos(ang)).m_82549_(ax[1].m_82490_(Math.sin(ang)));
                        Vec3 from = c.m_82546_(dir.m_82490_(reach * open));
                        Vec3 to = c.m_82549_(dir.m_82490_(reach * open));
                        // A wider dark string goes under the coloured shard on the same segment,
                        // giving each edge a dark outline.
                        Shapes.string(pose, buffers, from, to, eye, 0.11f, 0.08f, 0.07f, 0.07f, fade * 0.9f);
                        Shapes.shard(pose, buffers, from, to, eye, 0.06f, r, g, b, fade);
                    }
                    // The chips the cut threw, settling and dusting out.
                    chips(pose, buffers, c, n, ax, reach * 0.6f, t, 10, fade);
                }
                case SHOCKWAVE -> {
                    // One flat ring of force spreading out.
                    float fade = 1f - t;
                    // The ring grows from 0.9 to 1.2 of the reach over the beat.
                    Shapes.hoop(pose, buffers, c, reach * (0.9f + 0.3f * t), (float) n.f_82479_, (float) n.f_82480_,
                            (float) n.f_82481_, r, g, b, fade * 0.9f);
                    // A dark inner counter-ring.
                    Shapes.hoop(pose, buffers, c, reach * 0.55f, (float) n.f_82479_, (float) n.f_82480_,
                            (float) n.f_82481_, 0.06f, 0.05f, 0.05f, fade);
                    chips(pose, buffers, c, n, ax, reach, t, 16, 1f);
                    // The dust thrown up, settling as the beat fades.
                    float dust = 0.6f * (1f - InkCover.ramp(t, 0.3f, 1f));
                    // Five dust puffs sit 72° apart at 0.6 of the reach and climb along the normal
                    // from 0.4 to 1.2.
                    for (int i = 0; i < 5; i++) {
                        double ang = i * 2 * Math.PI / 5;
                        Vec3 p = c.m_82549_(n.m_82490_(0.4 + 0.8 * t))
                                .m_82549_(ax[0].m_82490_(Math.cos(ang) * reach * 0.6))
                                .m_82549_(ax[1].m_82490_(Math.sin(ang) * reach * 0.6));
                        InkCover.puff(pose, buffers, WarLooks.DUST, p, 0.5f + 0.4f * t,
                                InkCover.played(t, Shapes.hash(i, 55), 6), i * 60f, 0.9f, 0.88f, 0.84f, dust);
                    }
                }
                // Returning false means this look draws nothing for the kind; true means it has
                // been drawn.
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    /** Splinters dropping from the cut on short ballistic arcs, drawn as sparks and ink drops. */
    static void chips(PoseStack pose, MultiBufferSource buffers, Vec3 c, Vec3 n, Vec3[] ax,
                      float reach, float t, int count, float fade) {
        float arc = InkCover.ramp(t, 0f, 0.5f);
        float gone = (1f - InkCover.ramp(t, 0.45f, 0.6f)) * fade;
        if (gone <= 0.01f) {
            return;
        }
        // Seeded from the position so the same spot always throws the same chips.
        int seed = (int) Math.floor(c.f_82479_ * 5) * 73856093
                ^ (int) Math.floor(c.f_82480_ * 5) * 83492791
                ^ (int) Math.floor(c.f_82481_ * 5) * 19349663;
        for (int i = 0; i < count; i++) {
            // The hash keys i, i+40, i+80 and i+120 keep each chip's angle, spread, throw and size
            // apart only while count stays at 40 or below; the callers here pass 10 and 16.
            double a = Shapes.hash(seed, i) * Math.PI * 2;
            double spread = reach * Shapes.hash(seed, i + 40);
            Vec3 start = c.m_82549_(ax[0].m_82490_(Math.cos(a) * spread)).m_82549_(ax[1].m_82490_(Math.sin(a) * spread));
            double out = (0.4 + 1.4 * Shapes.hash(seed, i + 80)) * arc;
            // The drop is applied in world Y rather than along the normal, so chips fall downward
            // whichever way the cut faces.
            Vec3 p = start.m_82549_(n.m_82490_(out)).m_82520_(0, -1.2 * arc * arc, 0);
            // Every third chip, starting at index 0, is drawn as a spark; the rest are ink drops.
            if (i % 3 == 0) {
                Shapes.spark(pose, buffers, p, 0.06f, i * 40f, 0.92f, 0.9f, 0.85f, gone);
            } else {
                InkCover.drop(pose, buffers, p, 0.06f + 0.04f * Shapes.hash(seed, i + 120),
                        0.42f, 0.4f, 0.37f, gone);
            }
        }
    }

    // ---- Cartoon -------------------------------------------------------------------

    /**
     * A ward drawn as etched blocks. Only {@code FRACTURE} and {@code SHOCKWAVE} are drawn here,
     * first as an authored textured figure and otherwise procedurally; every other kind draws
     * nothing.
     */
    public static final class Cartoon implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.FRACTURE || fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // The authored figure, stood upright on its facing, when one is available.
            if (ownDrawing(fx) && EffekMarks.figure(fx, "fig_cartoon_" + fx.kind().name().toLowerCase(Locale.ROOT),
                    upright(fx))) {
                return true;
            }
            float r = r(fx), g = g(fx), b = b(fx);
            Vec3 c = at(fx);
            Vec3 n = normal(fx);
            Vec3[] ax = axes(n);
            float reach = fx.radius();
            switch (fx.kind()) {
                case FRACTURE -> {
                    // Etched blocks rising one after another out of the facing.
                    float fade = 1f - t * 0.3f;
                    int cell = 0;
                    // The reach is rounded and clamped to 1..3, so the grid is never larger than
                    // 7×7 blocks whatever the radius.
                    int span = Math.max(1, Math.min(3, Math.round(reach)));
                    for (int i = -span; i <= span; i++) {
                        for (int j = -span; j <= span; j++) {
                            // Only cells inside a disc of the reach are kept. For reach 2 that
                            // gives span 2 and keeps the 13 cells with i²+j² ≤ 4.5, so (±2,±1) is
                            // dropped.
                            if (i * i + j * j > reach * reach + 0.5f) {
                                continue;
                            }
                            // Each drawn block starts 0.025 later than the one before, in row
                            // order. With 13 blocks, the last starts at t = 0.3 and is fully
                            // lifted by t = 0.65. cell counts only blocks actually drawn, so
                            // skipped corners leave no gaps in the stagger.
                            float lift = PropLooks.ease(InkCover.ramp(t, cell * 0.025f, cell * 0.025f + 0.35f));
                            cell++;
                            Vec3 centre = c.m_82549_(ax[0].m_82490_(i)).m_82549_(ax[1].m_82490_(j))
                                    .m_82549_(n.m_82490_(0.5 * lift));
                            ghostBlock(pose, buffers, centre, ax, n, eye, r, g, b, fade * (0.35f + 0.65f * lift));
                        }
                    }
                }
                case SHOCKWAVE -> {
                    // The whole field standing at once, flashing bright and fading, with a hoop
                    // for the ward's edge.
                    float flash = 1f - InkCover.ramp(t, 0f, 0.5f);
                    int span = Math.max(1, Math.min(3, Math.round(reach)));
                    for (int i = -span; i <= span; i++) {
                        for (int j = -span; j <= span; j++) {
                            if (i * i + j * j > reach * reach + 0.5f) {
                                continue;
                            }
                            Vec3 centre = c.m_82549_(ax[0].m_82490_(i)).m_82549_(ax[1].m_82490_(j))
                                    .m_82549_(n.m_82490_(0.5));
                            ghostBlock(pose, buffers, centre, ax, n, eye,
                                    Math.min(1f, r + 0.4f * flash), Math.min(1f, g + 0.4f * flash),
                                    Math.min(1f, b + 0.4f * flash), flash);
                        }
                    }
                    // The blocks sit 0.5 out along the normal with a half-size of 0.48, so their
                    // outer faces are at 0.98. The hoop at 1.02 therefore lies just past them.
                    Shapes.hoop(pose, buffers, c.m_82549_(n.m_82490_(1.02)), reach + 0.5f,
                            (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_, r, g, b, flash * 0.6f);
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    /** One etched block: the twelve edges of a near-unit cube drawn as a wireframe. */
    static void ghostBlock(PoseStack pose, MultiBufferSource buffers, Vec3 centre, Vec3[] ax,
                           Vec3 n, Vec3 eye, float r, float g, float b, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        Vec3[] corner = new Vec3[8];
        for (int k = 0; k < 8; k++) {
            // Bits 0, 1 and 2 of k choose the sign along ax[0], ax[1] and the normal. Each edge
            // below joins two corners that differ in exactly one bit. The 0.48 half-size leaves a
            // 0.04 gap between neighbours on the unit grid.
            corner[k] = centre.m_82549_(ax[0].m_82490_((k & 1) == 0 ? -0.48 : 0.48))
                    .m_82549_(ax[1].m_82490_((k & 2) == 0 ? -0.48 : 0.48))
                    .m_82549_(n.m_82490_((k & 4) == 0 ? -0.48 : 0.48));
        }
        int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges) {
            Shapes.string(pose, buffers, corner[e[0]], corner[e[1]], eye, 0.03f, r, g, b, alpha);
        }
    }

    // ---- Leat ----------------------------------------------------------------------

    /**
     * Ground work drawn as a channel: a bed of wet soil with clods thrown out for
     * {@code FRACTURE}, a pool of water with rippling rings for {@code SHOCKWAVE}.
     */
    public static final class Leat implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = r(fx), g = g(fx), b = b(fx);
            Vec3 c = at(fx);
            float reach = fx.radius();
            switch (fx.kind()) {
                case FRACTURE -> {
                    // A soil bed opening, clods kicked loose and falling back.
                    float open = InkCover.ramp(t, 0f, 0.5f);
                    float fade = 1f - InkCover.ramp(t, 0.7f, 1f);
                    GroundDecals.lay(pose, buffers, InkCover.WET_SOIL, c.m_82520_(0, 0.02, 0),
                            reach * (0.4f + 0.5f * open), fx.roll(), 0.6f, 0.55f, 0.5f, 0.95f * fade);
                    float arc = InkCover.ramp(t, 0f, 0.4f);
                    float clods = 1f - InkCover.ramp(t, 0.35f, 0.5f);
                    for (int i = 0; i < 12; i++) {
                        // Twelve clods sit 30° apart, each nudged by a per-index hash so the ring
                        // is not perfectly even.
                        double a = i * Math.PI / 6 + Shapes.hash(i, 17) * 0.4;
                        double out = reach * (0.3 + 0.7 * arc);
                        // Clod height follows 1.4a − 1.6a². It peaks near 0.31 at a ≈ 0.44, and is
                        // held at 0.05 once the curve drops below that height.
                        Vec3 p = c.m_82520_(Math.cos(a) * out, Math.max(0.05, 1.4 * arc - 1.6 * arc * arc), Math.sin(a) * out);
                        InkCover.drop(pose, buffers, p, 0.08f, 0.24f, 0.19f, 0.14f, clods);
                    }
                }
                case SHOCKWAVE -> {
                    // A pool of water welling up, with rings running out across it.
                    float well = PropLooks.ease(InkCover.ramp(t, 0f, 0.4f));
                    float fade = 1f - InkCover.ramp(t, 0.75f, 1f);
                    // Elapsed ticks, so the water scrolls at the same speed however long the beat
                    // is.
                    float age = t * fx.ticks();
                    Vec3 floor = c.m_82520_(0, 0.05, 0);
                    Shapes.pool(pose, buffers, Shapes.WATER, floor, reach * (0.3f + 0.6f * well),
                            2.0f, age * 0.020f, age * 0.013f,
                            0.385f + r * 0.3f, 0.504f + g * 0.3f, 0.644f + b * 0.3f,
                            0.85f * fade, 0.30f * fade);
                    for (int k = 0; k < 2; k++) {
                        // Two rings half a cycle apart repeat 2.2 times over the beat. Their alpha
                        // falls as they widen, and their size is scaled by the welling so they
                        // stay within the pool.
                        float ring = (t * 2.2f + k * 0.5f) % 1f;
                        Shapes.hoop(pose, buffers, floor.m_82520_(0, 0.01, 0),
                                reach * (0.2f + 0.7f * ring) * well, 0.85f, 0.93f, 1f,
                                fade * (1f - ring) * 0.8f);
                    }
                    Shapes.hoop(pose, buffers, floor, reach * (0.3f + 0.6f * well), 0.95f, 0.97f, 1f, 0.5f * fade);
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // ---- Standing Score — plans -------------------------------------------------------

    /**
     * A plan drawn as an engraved plate standing on its facing: a frame, ruled lines and a
     * scale of ticks. The drawing writes itself from the left and fades as the beat ends.
     */
    public static final class StandingScore implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Plans age toward 0.97 over the hold; other kinds keep their held standing.
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? BookLooksA.aged(fx, stood, 0.97f)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return false;
            }
            // The authored plate, stood upright on its facing; falls to the procedural
            // engraving when it is not drawn.
            if (EffekMarks.figure(fx, "fig_standing_score_shockwave", upright(fx))) {
                return true;
            }
            float r = r(fx), g = g(fx), b = b(fx);
            float hr = Math.min(1f, r + 0.35f), hg = Math.min(1f, g + 0.35f), hb = Math.min(1f, b + 0.35f);
            Vec3 c = at(fx);
            Vec3 n = normal(fx);
            // Lay the square plate's plane flat against its facing.
            Vec3 across = new Vec3(-n.f_82481_, 0, n.f_82479_);
            across = across.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : across.m_82541_();
            Vec3 up = n.m_82537_(across).m_82541_();
            // The plate's up is flipped to the world-up side so that the scale and ruling never
            // come out upside down.
            if (up.f_82480_ < 0) {
                up = up.m_82490_(-1);
            }
            float half = fx.radius();
            float write = PropLooks.ease(InkCover.ramp(t, 0f, 0.4f));
            // Full strength until t = 0.75, then a linear fade to 0. For example, t = 0.875 gives
            // 0.5.
            float alpha = t < 0.75f ? 1f : (1f - t) / 0.25f;

            Vec3 left = c.m_82546_(across.m_82490_(half));
            Vec3 tl = left.m_82549_(up.m_82490_(half)), bl = left.m_82546_(up.m_82490_(half));
            Vec3 tr = tl.m_82549_(across.m_82490_(2 * half * write)), br = bl.m_82549_(across.m_82490_(2 * half * write));
            // The frame writes itself from the left.
            Shapes.string(pose, buffers, tl, bl, eye, 0.05f, hr, hg, hb, alpha);
            Shapes.string(pose, buffers, tl, tr, eye, 0.05f, hr, hg, hb, alpha);
            Shapes.string(pose, buffers, bl, br, eye, 0.05f, hr, hg, hb, alpha);
            // The closing right edge appears only once the writing has reached full width; before
            // that, the top and bottom lines stop short of it.
            if (write > 0.99f) {
                Shapes.string(pose, buffers, tr, br, eye, 0.05f, hr, hg, hb, alpha);
            }
            // The ruled lines inside the frame.
            for (int k = 0; k < 5; k++) {
                // The five ruled lines sit at −0.6, −0.3, 0, 0.3 and 0.6 of half.
                double v = (k - 2) * half * 0.3;
                Vec3 a = left.m_82549_(up.m_82490_(v));
                Shapes.string(pose, buffers, a, a.m_82549_(across.m_82490_(2 * half * write)), eye,
                        0.025f, r, g, b, 0.8f * alpha);
            }
            // The scale ticks down the left edge, every fourth one long.
            for (int k = 0; k <= 8; k++) {
                // There are nine ticks from −half to +half. The long ones, at k = 0, 4 and 8, mark
                // both ends and the centre. Ticks point outward, away from the plate.
                double v = (k / 8.0 * 2 - 1) * half;
                double len = (k % 4 == 0) ? 0.45 : 0.22;
                Vec3 a = left.m_82549_(up.m_82490_(v));
                Shapes.string(pose, buffers, a, a.m_82546_(across.m_82490_(len)), eye, 0.03f, hr, hg, hb, alpha);
            }
            // The engraver's head travels as the line writes itself.
            Shapes.bead(pose, buffers, left.m_82549_(across.m_82490_(2 * half * write)),
                    0.10f, 1f, 1f, 1f, alpha * (1f - write * 0.7f));
            return true;
        }
    }

    // ---- Anamorph — rays ---------------------------------------------------------------

    /**
     * A ray drawn as an anamorph: lines from a ring at the far end converging back toward the
     * source, with a small bright ring just in front of it.
     */
    public static final class Anamorph implements FigureLook {

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC ? BookLooksA.aged(fx, stood, 0.97f)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) {
                return false;
            }
            // Each channel is pulled halfway toward white, so 0.2 becomes 0.6.
            float r = Math.min(1f, r(fx) * 0.5f + 0.5f);
            float g = Math.min(1f, g(fx) * 0.5f + 0.5f);
            float b = Math.min(1f, b(fx) * 0.5f + 0.5f);
            Vec3 author = at(fx);
            Vec3 plane = BookLooksA.end(fx);
            Vec3 ray = plane.m_82546_(author);
            double length = ray.m_82553_();
            // When the two ends are closer than 0.5, the figure is reported as drawn but nothing
            // is drawn, so no fallback look takes over.
            if (length < 0.5) {
                return true;
            }
            Vec3 d = ray.m_82490_(1.0 / length);
            Vec3[] ax = axes(d);
            float draw = PropLooks.ease(InkCover.ramp(t, 0f, 0.35f));
            float alpha = t < 0.75f ? 1f : (1f - t) / 0.25f;
            // Rim points on the far ring, each line drawing in toward the source.
            float wide = 1.5f;
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4 + t * 0.6;
                Vec3 rim = plane.m_82549_(ax[0].m_82490_(Math.cos(a) * wide)).m_82549_(ax[1].m_82490_(Math.sin(a) * wide));
                Vec3 toward = rim.m_82549_(author.m_82546_(rim).m_82490_(draw));
                Shapes.string(pose, buffers, rim, toward, eye, 0.02f, r, g, b, 0.55f * alpha);
            }
            Shapes.hoop(pose, buffers, plane, wide, d, r, g, b, 0.8f * alpha);
            Shapes.hoop(pose, buffers, plane, wide * 0.5f, d, r, g, b, 0.5f * alpha);
            // The bright ring just in front of the source.
            Vec3 at = author.m_82549_(d.m_82490_(0.6));
            Shapes.hoop(pose, buffers, at, 0.18f, d, 1f, 1f, 1f, alpha * draw);
            Shapes.bead(pose, buffers, at, 0.08f, r, g, b, alpha * draw);
            return true;
        }
    }

    // ---- Reredos — deployed shields -----------------------------------------------------

    /**
     * A planted shield drawn as an arcaded wall. It rises from its base, spans the width with
     * Gothic lancets, and fades at the end of the beat.
     */
    public static final class Reredos implements FigureLook {

        static final float TALL = 1.1111112f;

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? BookLooksA.aged(fx, stood, 0.97f)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return false;
            }
            // The authored figure, stood upright on its facing; falls to the procedural
            // arcade when it is not drawn.
            if (EffekMarks.figure(fx, "fig_reredos_shockwave", upright(fx))) {
                return true;
            }
            float r = r(fx), g = g(fx), b = b(fx);
            Vec3 n = normal(fx);
            Vec3 along = new Vec3(-n.f_82481_, 0, n.f_82479_);
            along = along.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : along.m_82541_();
            float half = fx.radius();
            float height = half * TALL;
            // The base is dropped by half the height, so the full wall is centred vertically on
            // the effect's position.
            Vec3 base = at(fx).m_82492_(0, height * 0.5, 0);
            float rise = PropLooks.ease(InkCover.ramp(t, 0f, 0.5f));
            // Full strength until t = 0.7, then a linear fade over the last 30%.
            float alpha = t < 0.7f ? 1f : (1f - t) / 0.3f;
            lancets(pose, buffers, base, along, n, half, height * rise, eye, r, g, b, alpha);
            // The bright roofline rising with the wall.
            Vec3 line = base.m_82520_(0, height * rise, 0);
            Shapes.string(pose, buffers, line.m_82546_(along.m_82490_(half)), line.m_82549_(along.m_82490_(half)),
                    eye, 0.08f, Math.min(1f, r + 0.5f), Math.min(1f, g + 0.5f), Math.min(1f, b + 0.5f),
                    alpha * (1f - rise * 0.6f));
            return true;
        }
    }

    /**
     * The reredos drawn in light: five bays of piers with pointed lancet heads, each holding a
     * small ring, between a foot-line and a top line.
     */
    public static void lancets(PoseStack pose, MultiBufferSource buffers, Vec3 base, Vec3 along,
                                Vec3 n, float half, float height, Vec3 eye,
                                float r, float g, float b, float alpha) {
        // Nothing is drawn until the rising wall is taller than 0.05, so the arches never form
        // from a near-zero height.
        if (alpha <= 0.01f || height <= 0.05f) {
            return;
        }
        Vec3 up = new Vec3(0, 1, 0);
        // The width is split into five bays, with 12% of each bay trimmed on both sides. For half
        // = 2.5, each panel is 1, the gap is 0.12 and the bay width w is 0.76.
        float panel = half * 2f / 5f;
        float gap = panel * 0.12f;
        float spring = height * 0.6f; // the piers end and the lancet head starts here
        for (int i = 0; i < 5; i++) {
            double x0 = -half + i * panel + gap;
            double x1 = x0 + panel - 2 * gap;
            double w = x1 - x0;
            Vec3 f0 = base.m_82549_(along.m_82490_(x0)), f1 = base.m_82549_(along.m_82490_(x1));
            Shapes.string(pose, buffers, f0, f0.m_82549_(up.m_82490_(spring)), eye, 0.05f, r, g, b, alpha);
            Shapes.string(pose, buffers, f1, f1.m_82549_(up.m_82490_(spring)), eye, 0.05f, r, g, b, alpha);
            // The lancet head: a two-centred Gothic arch over the bay.
            List<Vec3> arch = new ArrayList<>();
            // The head is an equilateral two-centred arch: the first half sweeps a radius-w arc
            // centred on the right pier from angle π down to 2π/3, and the second half sweeps one
            // centred on the left pier from π/3 down to 0. Both halves meet at mid-bay at height
            // 0.866·w. That height is then rescaled so the apex sits exactly at rise, which is
            // capped at height − spring so the head never crosses the top line.
            double rise = Math.min(w * 0.866, height - spring);
            for (int k = 0; k <= 12; k++) {
                double s = k / 12.0;
                double a, x, y;
                if (s <= 0.5) {
                    a = Math.PI - s * 2 * Math.PI / 3;
                    x = (x1) + Math.cos(a) * w;
                    y = Math.sin(a) * w;
                } else {
                    a = (1 - s) * 2 * Math.PI / 3;
                    x = (x0) + Math.cos(a) * w;
                    y = Math.sin(a) * w;
                }
                arch.add(base.m_82549_(along.m_82490_(x)).m_82549_(up.m_82490_(spring + y * rise / (w * 0.866))));
            }
            Shapes.ribbon(pose, buffers, arch, eye, 0.05f, r, g, b, alpha);
            // The ring the head holds, in a lighter colour.
            Vec3 head = base.m_82549_(along.m_82490_((x0 + x1) * 0.5)).m_82549_(up.m_82490_(spring + rise * 0.42));
            Shapes.hoop(pose, buffers, head, (float) w * 0.22f, n,
                    Math.min(1f, r + 0.3f), Math.min(1f, g + 0.3f), Math.min(1f, b + 0.3f), alpha);
        }
        // The foot-line the wall rests on.
        Shapes.string(pose, buffers, base.m_82546_(along.m_82490_(half)), base.m_82549_(along.m_82490_(half)),
                eye, 0.07f, r, g, b, alpha);
        Vec3 top = base.m_82549_(up.m_82490_(height));
        Shapes.string(pose, buffers, top.m_82546_(along.m_82490_(half)), top.m_82549_(along.m_82490_(half)),
                eye, 0.07f, r, g, b, alpha);
    }

    // ---- Orrery ---------------------------------------------------------------------

    /**
     * A slipstream drawn as an orrery: three inclined rings opening around the centre, each
     * with an orb running it at its own period, and a flare at the middle.
     */
    public static final class Orrery implements FigureLook {

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? BookLooksA.aged(fx, stood, 0.97f)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
                return false;
            }
            float r = r(fx), g = g(fx), b = b(fx);
            Vec3 c = at(fx);
            float open = PropLooks.ease(InkCover.ramp(t, 0f, 0.4f));
            float alpha = t < 0.75f ? 1f : (1f - t) / 0.25f;
            float[] radii = {0.55f, 1.05f, 1.6f};
            float[] tilts = {12f, -22f, 34f};
            for (int k = 0; k < 3; k++) {
                // The radii are scaled so the outer ring matches fx.radius(). For a radius of 3.2,
                // the rings measure 1.1, 2.1 and 3.2.
                float radius = radii[k] * fx.radius() / 1.6f * open;
                double tilt = Math.toRadians(tilts[k]);
                double swing = k * 2.1;
                // Each ring's normal leans off world Y by its tilt and is swung round Y by 2.1 rad
                // per ring, so no two rings share a plane.
                Vec3 normal = new Vec3(Math.sin(tilt) * Math.cos(swing), Math.cos(tilt),
                        Math.sin(tilt) * Math.sin(swing));
                Shapes.hoop(pose, buffers, c, radius, normal, r, g, b, 0.85f * alpha);
                // The orb rides the ring at its own period.
                Vec3[] ax = axes(normal);
                // Over the beat, the orbs make 3, 2.2 and 1.4 full turns, inner to outer, each
                // starting k rad along.
                double a = t * (6.0 - k * 1.6) * Math.PI + k;
                Vec3 body = c.m_82549_(ax[0].m_82490_(Math.cos(a) * radius)).m_82549_(ax[1].m_82490_(Math.sin(a) * radius));
                Shapes.bead(pose, buffers, body, 0.10f + 0.03f * k,
                        Math.min(1f, r + 0.4f), Math.min(1f, g + 0.4f), Math.min(1f, b + 0.4f), alpha);
            }
            // The flare turns 90° over the beat and grows from 0.5 to 0.8 as the rings open.
            Shapes.flare(pose, buffers, c, 0.5f + 0.3f * open, t * 90f, 1f, 0.95f, 0.8f, alpha);
            return true;
        }
    }
}
