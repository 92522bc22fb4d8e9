package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.BakedProp;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.prop.PropModel;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Figure looks for the craft spells. Rote, Understudy and Widow's Mark draw
 * baked props and models; Same Hand, Countersign, Millrace, Long Shaft and
 * Wheel Reading are drawn from plain shapes.
 */
public final class CraftLooks {

    private CraftLooks() {}

    /**
     * Each channel takes one byte of the ARGB colour and scales it to 0..1. For 0xFF8040C0, red is
     * 0x80/255 ≈ 0.50 and blue is 0xC0/255 ≈ 0.75. The alpha byte is never read.
     */
    private static float red(Sfx.Effect fx) {
        return ((fx.colorARGB() >> 16) & 0xFF) / 255f;
    }

    private static float green(Sfx.Effect fx) {
        return ((fx.colorARGB() >> 8) & 0xFF) / 255f;
    }

    private static float blue(Sfx.Effect fx) {
        return (fx.colorARGB() & 0xFF) / 255f;
    }

    private static Vec3 at(Sfx.Effect fx) {
        return new Vec3(fx.x(), fx.y(), fx.z());
    }

    /**
     * A book. Until OPENS the closed book lies there and its cover_top motion
     * plays; after that the open book stands with its leaf turning, and lines
     * of ink are traced across both pages from the spine as the read advances.
     */
    public static final class Rote implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        /**
         * This is the fraction of t at which the closed book gives way to the open one. The cover
         * motion runs over t/OPENS (0..1). After that, read = (t - 0.35) / 0.65, so t = 0.675
         * gives read 0.5.
         */
        private static final float OPENS = 0.35f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            // This is called before either early return. Its result is what draw reports when the
            // book prop is absent.
            boolean effect = EffekMarks.figure(fx, "fig_rote_shockwave");
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 0.02, 0);
            Vec3 dir = PropLooks.toEye(c, eye);
            if (t < OPENS) {
                BakedProp closed = Props.get("book_closed");
                if (closed == null) return effect;
                PropModel.Motion cover = closed.motion("cover_top");
                // A prop without a cover_top motion still draws, with the turn angle held at 0.
                Props.draw(closed, pose, buffers, Props.at(c)
                        .facing(dir)
                        .turn(cover, cover == null ? 0f : cover.angle(t / OPENS)));
                return true;
            }
            BakedProp open = Props.get("book_open");
            if (open == null) return effect;
            float read = (t - OPENS) / (1f - OPENS);
            PropModel.Motion leaf = open.motion("leaf");
            Props.draw(open, pose, buffers, Props.at(c)
                    .facing(dir)
                    .turn(leaf, leaf == null ? 0f : leaf.angle(read)));
            // Ink traced per line along the page plane — five lines a side,
            // growing across the paper as the read advances.
            Vec3 side = PropLooks.across(dir);
            Vec3 top = c.m_82520_(0, 0.135, 0);
            // Ten lines share the read, one tenth each. With read 0.37, lit is 3.7: lines 0-2 are
            // full, line 3 is at 0.7, and lines 4-9 are not drawn. Because here falls as k rises,
            // the loop can break at the first unstarted line.
            float lit = read * 10f;
            for (int k = 0; k < 10; k++) {
                float here = lit - k;
                if (here <= 0f) break;
                // Lines 0-4 go on one page and lines 5-9 on the other.
                int page = k < 5 ? -1 : 1;
                // k % 5 gives rows at -3.5, -1.75, 0, 1.75 and 3.5 sixteenths, the same five rows
                // on each page.
                double z = (-3.5 + (k % 5) * 1.75) / 16.0;
                // Each line starts 1.2/16 out from the spine and can grow to 8/16. The sign of
                // page picks the side.
                double x0 = page * 1.2 / 16.0;
                double x1 = page * 8.0 / 16.0;
                Vec3 from = top.m_82549_(side.m_82490_(x0)).m_82549_(dir.m_82490_(-z));
                Vec3 to = top.m_82549_(side.m_82490_(x0 + (x1 - x0) * Math.min(1f, here))).m_82549_(dir.m_82490_(-z));
                // The last flag is true only while this line is still growing (here < 1).
                PropLooks.ink(pose, buffers, eye, from, to, 0.012f, r, g, b, 1f, here < 1f);
            }
            return true;
        }
    }

    /**
     * A jaw trap. On the shockwave the jaws drop and settle at the cast point;
     * on the burst they snap shut; on the arc a bead line runs out along the aim.
     */
    public static final class WidowsMark implements FigureLook {

        private static final float JAWS = 1.6f;

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE || fx.kind() == Sfx.Kind.BURST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // ARC never calls EffekMarks.figure, because && stops first. Locale.ROOT keeps the
            // lower-cased kind name the same under any default locale.
            boolean effect = fx.kind() != Sfx.Kind.ARC
                    && EffekMarks.figure(fx, "fig_widows_mark_" + fx.kind().name().toLowerCase(Locale.ROOT));
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // The jaws drop from above and come to rest — a quick
                    // fall, then the settled trap holds for the spell.
                    Vec3 feet = at(fx).m_82492_(0, 0.1, 0);
                    // settle reaches 1 at t = 1/3. The drop height is 0.35 * (1 - settle)^2, so at
                    // t = 0.1 the jaws sit 0.35 * 0.49 ≈ 0.17 above rest. Alpha stays 1 until t =
                    // 0.6, then falls to 0 at t = 1.
                    float settle = Math.min(1f, t * 3f);
                    Vec3 lay = feet.m_82520_(0, 0.02 + 0.35 * (1f - settle) * (1f - settle), 0);
                    Models.draw(pose, buffers, Models.solid(), "trap_jaws", lay, Models.yawOf(feet), 0f, 0f,
                            new Vec3(JAWS, JAWS, JAWS), 0.6f, r, g, b, Math.min(1f, (1f - t) * 2.5f));
                    return true;
                }
                case BURST -> {
                    // The snap: the jaws narrow and stretch upward as they
                    // shut; sparks stand in when no effect is playing.
                    Vec3 c = at(fx);
                    Vec3 feet = c.m_82492_(0, 0.4, 0);
                    // The snap completes at t = 0.2. Squaring it eases the start. When fully shut,
                    // the width is JAWS * 0.34 and the height is JAWS * 2. Alpha holds at 1 until
                    // t = 0.5.
                    float snap = Math.min(1f, t * 5f);
                    float shut = snap * snap;
                    Models.draw(pose, buffers, Models.solid(), "trap_jaws", feet.m_82520_(0, 0.02, 0),
                            Models.yawOf(feet), 0f, 0f, new Vec3(JAWS * (1f - 0.66f * shut), JAWS * (1f + 1.0f * shut), JAWS),
                            0.6f, r, g, b, Math.min(1f, (1f - t) * 2f));
                    if (!effect) Shapes.sparks(pose, buffers, c, 13, 6, 0.4f, t * 1.5f, 0.07f, r, g, b, 0.8f * (1f - t));
                    return true;
                }
                case ARC -> {
                    Vec3 from = at(fx);
                    // The tip is fx.radius() along the aim. The bead line covers fraction t of it,
                    // so at t = 0.5 it reaches halfway.
                    Vec3 to = from.m_82549_(Shapes.along(fx.yaw(), fx.pitch()).m_82490_(fx.radius()));
                    Shapes.beads(pose, buffers, Shapes.line(from, from.m_82549_(to.m_82546_(from).m_82490_(t)), 7),
                            0.1f, r, g, b, 0.9f);
                    return true;
                }
                default -> { return false; }
            }
        }
    }

    /**
     * A second pair of books. On the shockwave an open book and a closed one
     * float to either side, the open one's leaf looping; on the burst the open
     * book's cover closes in front, then the closed book fades out.
     */
    public static final class Understudy implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE || fx.kind() == Sfx.Kind.BURST;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // This call happens for every kind, including ones draw rejects below.
            boolean effect = EffekMarks.figure(fx, "fig_understudy_" + fx.kind().name().toLowerCase(Locale.ROOT));
            Vec3 c = at(fx).m_82520_(0, 1.15, 0);
            Vec3 dir = PropLooks.toEye(c, eye);
            Vec3 side = PropLooks.across(dir);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    BakedProp open = Props.get("book_open");
                    BakedProp closed = Props.get("book_closed");
                    // Both props are needed. If either is absent, draw reports only the effect
                    // result.
                    if (open == null || closed == null) return effect;
                    // The floor of 1 keeps the leaf loop moving when fx.ticks() is 0 or negative.
                    // For t = 0.5 and 40 ticks, ticks is 20.
                    float ticks = t * Math.max(1, fx.ticks());
                    PropModel.Motion leaf = open.motion("leaf");
                    float fade = PropLooks.fadeFrom(t, 0.75f);
                    // One book to each side: the open one pages, the closed one waits.
                    Props.draw(open, pose, buffers, Props.at(c.m_82549_(side.m_82490_(0.75)).m_82520_(0, -0.1, 0))
                            .facing(dir).pitch(-35f).scale(0.8f).alpha(fade)
                            .turn(leaf, leaf == null ? 0f : leaf.loop(ticks)));
                    Props.draw(closed, pose, buffers, Props.at(c.m_82549_(side.m_82490_(-0.75)).m_82520_(0, -0.1, 0))
                            .facing(dir).pitch(-35f).scale(0.8f).alpha(fade));
                    return true;
                }
                case BURST -> {
                    BakedProp open = Props.get("book_open");
                    BakedProp closed = Props.get("book_closed");
                    if (open == null || closed == null) return effect;
                    Vec3 seat = c.m_82549_(dir.m_82490_(0.4)).m_82520_(0, -0.15, 0);
                    // The cover_left motion closes over the first 0.55 of t. After that the closed
                    // book replaces the open one, shifted 0.3 to the side.
                    if (t < 0.55f) {
                        PropModel.Motion cover = open.motion("cover_left");
                        Props.draw(open, pose, buffers, Props.at(seat).facing(dir).pitch(-35f).scale(0.8f)
                                .turn(cover, cover == null ? 0f : cover.angle(t / 0.55f)));
                    } else {
                        Props.draw(closed, pose, buffers, Props.at(seat.m_82549_(side.m_82490_(0.3))).facing(dir)
                                .pitch(-35f).scale(0.8f).alpha(PropLooks.fadeFrom(t, 0.7f)));
                    }
                    return true;
                }
                default -> { return false; }
            }
        }
    }

    /**
     * Two overlapping hoops on the shockwave, and a swaying plume rising from
     * below the cast point on the arc.
     */
    public static final class SameHand implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    Vec3 c = at(fx);
                    // Two hoops, offset to either side; the second slides
                    // onto the first as the spell runs.
                    float radius = fx.radius() * 0.8f;
                    // Both hoops fade as 0.7 * (1 - t). The second starts 0.25 to +x and arrives
                    // over the first hoop, 0.25 to -x, at t = 1, drawn 0.02 higher.
                    Shapes.hoop(pose, buffers, c.m_82520_(-0.25, 0.02, 0), radius, r, g, b,
                            0.7f * (1f - t));
                    Shapes.hoop(pose, buffers, c.m_82520_(0.25 - 0.5 * t, 0.04, 0), radius, r, g, b,
                            0.7f * (1f - t));
                    return true;
                }
                case ARC -> {
                    // A plume rising one radius up to the cast point, swaying sideways.
                    Vec3 head = at(fx);
                    Shapes.plume(pose, buffers, head.m_82492_(0, fx.radius(), 0), eye, fx.radius(),
                            0.08f, Math.sin(t * 6.0) * 0.2, 0.0, r, g, b, 0.9f * (1f - t));
                    return true;
                }
                default -> { return false; }
            }
        }
    }

    /**
     * A breathing dome on the shockwave, and a tall narrowing column on the burst.
     */
    public static final class Countersign implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // The dome breathes once over the spell.
                    float breath = 1f + 0.12f * (float) Math.sin(t * Math.PI * 2.0);
                    Shapes.dome(pose, buffers, at(fx), fx.radius() * 0.7f * breath, 1.4f,
                            r, g, b, 0.6f * (1f - t));
                    return true;
                }
                case BURST -> {
                    // One tall column that thins as it fades.
                    Shapes.column(pose, buffers, at(fx), eye, 2.2f,
                            0.05f + 0.3f * (1f - t), 1.0f, r, g, b, 0.9f * (1f - t));
                    return true;
                }
                default -> { return false; }
            }
        }
    }

    /**
     * A six-strand web on the ground, turning with the spell's progress.
     */
    public static final class Millrace implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Shapes.web(pose, buffers, at(fx).m_82520_(0, 0.05, 0), eye, 6, fx.radius() * 0.75f,
                    0.04f, t * 2.0f, r, g, b, (1f - t) * 0.8f);
            return true;
        }
    }

    /**
     * The aimed shaft: a shard along the aim with hoops around it.
     */
    public static final class LongShaft implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx);
            Vec3 dir = Shapes.along(fx.yaw(), fx.pitch());
            Vec3 to = from.m_82549_(dir.m_82490_(fx.radius()));
            Shapes.shard(pose, buffers, from, to, eye, 0.08f, r, g, b, 0.8f * (1f - t));
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
            if (side.m_82556_() < 1e-6) side = new Vec3(1, 0, 0);
            // A hoop every four blocks along the shaft, facing along the aim.
            for (int step = 3; step < fx.radius(); step += 4) {
                Shapes.hoop(pose, buffers, from.m_82549_(dir.m_82490_(step)), 0.3f,
                        (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_, r, g, b, 0.7f * (1f - t));
            }
            return true;
        }
    }

    /**
     * A dial: a ring with a needle sweeping round from its centre, and a bead
     * line drawn back from the far end of the aim on the arc.
     */
    public static final class WheelReading implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // The ring, and the needle swinging on the centre pin.
                    Vec3 c = at(fx);
                    Shapes.hoop(pose, buffers, c, fx.radius() * 0.6f, r, g, b, (1f - t) * 0.7f);
                    // The needle swings from 0.2π to 1.6π, which is 252° over the spell. It stays
                    // fully visible while the ring fades.
                    double sweep = Math.PI * 0.2 + t * Math.PI * 1.4;
                    // At 0.55 of the radius, the needle tip stays inside the ring, which sits at
                    // 0.6.
                    Shapes.shard(pose, buffers, c, c.m_82520_(Math.cos(sweep) * fx.radius() * 0.55, 0.02,
                            Math.sin(sweep) * fx.radius() * 0.55), eye, 0.04f, r, g, b, 0.95f);
                    return true;
                }
                case ARC -> {
                    Vec3 from = at(fx);
                    Vec3 to = from.m_82549_(Shapes.along(fx.yaw(), fx.pitch()).m_82490_(fx.radius()));
                    // A bead chain drawn from the far end back toward the cast point.
                    Shapes.beads(pose, buffers, Shapes.line(to, to.m_82549_(from.m_82546_(to).m_82490_(t)), 5),
                            0.08f, r, g, b, 0.8f);
                    return true;
                }
                default -> { return false; }
            }
        }
    }
}
