/*
 * Holds eleven FigureLook classes, one per digging spell, each drawing the client-side visuals for
 * a spell effect. Every draw call reads fx.kind(), draws the branch for that kind through Shapes,
 * Overlay, InkCover or Billboards, and returns true; a kind with no branch returns false, so the
 * effect stays unclaimed. Colour and the start and end points come from the private helpers, which
 * read them through BookLooksA. Most alpha values carry a (1 - t) factor, so they reach zero at t
 * = 1; the ones without it are noted where they occur.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/** Looks II — digging letters, all eleven: the mine-spells draw themselves. */
public final class DiggingLooks {

    /**
     * The only constructor is private, so the class is never instantiated and serves only as a
     * holder for the nested looks and static helpers.
     */
    private DiggingLooks() {
    }

    /**
     * These five helpers forward to BookLooksA, so colour and position are read the same way here
     * as in the looks that call BookLooksA directly.
     */
    private static float red(Sfx.Effect fx) {
        return BookLooksA.red(fx);
    }

    private static float green(Sfx.Effect fx) {
        return BookLooksA.green(fx);
    }

    private static float blue(Sfx.Effect fx) {
        return BookLooksA.blue(fx);
    }

    private static Vec3 at(Sfx.Effect fx) {
        return BookLooksA.at(fx);
    }

    private static Vec3 end(Sfx.Effect fx) {
        return BookLooksA.end(fx);
    }

    /** {@code adit} — a tunnel of ink frames along the descent. */
    public static final class Adit implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                // a tunnel drawn as four ink frames along the descent, each narrower
                // and fainter than the last
                var from = at(fx);
                var to = end(fx);
                // The loop uses the factor i / 5.0, which runs 0.2, 0.4, 0.6, 0.8, so no frame is
                // placed with factor 0 or 1.
                for (int i = 1; i <= 4; i++) {
                    var c = from.m_82549_(to.m_82546_(from).m_82490_(i / 5.0));
                    // For i = 1 to 4, side is 0.88, 0.76, 0.64 and 0.52.
                    float side = 1f - i * 0.12f;
                    var right = to.m_82546_(from).m_82541_().m_82537_(new Vec3(0, 1, 0)).m_82541_();
                    // The y offsets -0.9 and 1.1 put the two corner heights 2.0 apart.
                    var a = c.m_82549_(right.m_82490_(side)).m_82520_(0, -0.9, 0);
                    var d = c.m_82549_(right.m_82490_(side)).m_82520_(0, 1.1, 0);
                    var e = c.m_82549_(right.m_82490_(-side)).m_82520_(0, 1.1, 0);
                    var f = c.m_82549_(right.m_82490_(-side)).m_82520_(0, -0.9, 0);
                    // At t = 0 the frames' alphas are 0.66, 0.52, 0.38 and 0.24; at t = 0.5 each
                    // is halved, to 0.33, 0.26, 0.19 and 0.12.
                    float fade = (1f - t) * (0.8f - i * 0.14f);
                    // Only three strings are drawn, a to d, d to e and e to f, with none from f
                    // back to a, so each frame stays open on that side.
                    Shapes.string(pose, buffers, a, d, eye, 0.056f, r, g, b, fade);
                    Shapes.string(pose, buffers, d, e, eye, 0.056f, r, g, b, fade);
                    Shapes.string(pose, buffers, e, f, eye, 0.056f, r, g, b, fade);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SMOKE) {
                Shapes.sparks(pose, buffers, at(fx), 501, 9, fx.radius(),
                        0.6f, 0.09f, r, g, b, 0.6f * (1f - t));
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // a dusty bar across the blast point
                var c = at(fx);
                Shapes.string(pose, buffers, c.m_82520_(-0.8, 0, 0), c.m_82520_(0.8, 0, 0),
                        eye, 0.07f, r, g, b, (1f - t) * 0.95f);
                return true;
            }
            // Kinds other than ARC, SMOKE and BURST are left to the caller by returning false.
            return false;
        }
    }

    /** {@code ore-sense} — a bloom over the find, ripples widening outward. */
    public static final class OreSense implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.BURST) {
                // The bead's alpha falls with t squared, so it stays bright longer than the linear
                // hoop: at t = 0.5 the bead is at 0.6375 while the hoop is at 0.25.
                Shapes.bead(pose, buffers, at(fx), fx.radius() * 1.4f, r, g, b, (1f - t * t) * 0.85f);
                Shapes.hoop(pose, buffers, at(fx), fx.radius(), r, g, b, (1f - t) * 0.5f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // The radius factor min(1, 1.5t) reaches full size at t ≈ 0.667 and holds there;
                // at t = 0.4 it is 0.6.
                Shapes.hoop(pose, buffers, at(fx), fx.radius() * Math.min(1f, t * 1.5f),
                        r, g, b, (1f - t) * 0.45f);
                return true;
            }
            return false;
        }
    }

    /** {@code sump-pump} — beads of ink run along the pipe, then a droplet lifts. */
    public static final class SumpPump implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                var from = at(fx);
                var to = end(fx);
                for (int i = 0; i < 7; i++) {
                    // The seven beads start 1/7 apart, shifted by t, and wrap modulo 1: with i = 1
                    // and t = 0.9 the sum is about 1.043, which wraps to about 0.043 near the
                    // start.
                    double f = (i / 7.0 + t) % 1.0;   // the column rises end over end
                    Shapes.bead(pose, buffers,
                            from.m_82549_(to.m_82546_(from).m_82490_(f)), 0.11f, r, g, b, (float) (1 - f) * 0.85f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // a ring of wet floor where the water lies
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.02, 0),
                        fx.radius() * (0.8f + t * 0.2f), r, g, b, (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // The bead lifts 0.7 over the effect while its size shrinks to 0.6 times
                // fx.radius() at t = 1.
                Shapes.bead(pose, buffers, at(fx).m_82520_(0, t * 0.7, 0),
                        fx.radius() * (1f - t * 0.4f), r, g, b, (1f - t) * 0.8f);
                return true;
            }
            return false;
        }
    }

    /** {@code backfill} — a ring closes in and grains settle over the fill. */
    public static final class Backfill implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            var c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // The ring closes from the full radius down to 0.2 times the radius at t = 1.
                Shapes.hoop(pose, buffers, c, fx.radius() * (1f - t * 0.8f),
                        r, g, b, (1f - t) * 0.7f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.SMOKE) {
                // The sparks' spread argument shrinks to half the radius by t = 1.
                Shapes.sparks(pose, buffers, c, 531, 14, fx.radius() * (1f - t * 0.5f),
                        0.5f, 0.1f, r, g, b, (1f - t) * 0.55f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                Shapes.bead(pose, buffers, at(fx), fx.radius() * 1.5f, r, g, b, (1f - t) * 0.8f);
                return true;
            }
            return false;
        }
    }

    /** {@code cage} — a square of bars on the ground, crossed corner to corner. */
    public static final class Cage implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            var c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // The square's half-side is 0.6 times the radius, so a radius of 2 gives corners
                // 1.2 out and a square 2.4 across.
                float side = fx.radius() * 0.6f;
                var a = c.m_82520_(-side, 0.05, -side);
                var d = c.m_82520_(side, 0.05, -side);
                var e = c.m_82520_(side, 0.05, side);
                var f = c.m_82520_(-side, 0.05, side);
                float alpha = (1f - t) * 0.8f;
                Shapes.string(pose, buffers, a, d, eye, 0.08f, r, g, b, alpha);
                Shapes.string(pose, buffers, d, e, eye, 0.08f, r, g, b, alpha);
                Shapes.string(pose, buffers, e, f, eye, 0.08f, r, g, b, alpha);
                Shapes.string(pose, buffers, f, a, eye, 0.08f, r, g, b, alpha);
                // Both diagonals use 0.6 of the edges' alpha.
                Shapes.string(pose, buffers, a, e, eye, 0.08f, r, g, b, alpha * 0.6f);
                Shapes.string(pose, buffers, d, f, eye, 0.08f, r, g, b, alpha * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.ARC) {
                Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.08f, r, g, b, (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.FLAME) {
                // This alpha has no (1 - t) factor: it goes from 0.8 down to 0.5 at t = 1, never
                // reaching zero.
                Shapes.bead(pose, buffers, at(fx), fx.radius() * 1.2f, r, g, b, 0.8f - t * 0.3f);
                return true;
            }
            return false;
        }
    }

    /** {@code prop} — a beam between two rings at the prop's ends. */
    public static final class Prop implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                var from = at(fx);
                var to = end(fx);
                Shapes.string(pose, buffers, from, to, eye, 0.09f, r, g, b, (1f - t) * 0.75f);
                // a ring at each end of the beam
                Shapes.hoop(pose, buffers, to, 0.45f, r, g, b, (1f - t) * 0.8f);
                Shapes.hoop(pose, buffers, from, 0.45f, r, g, b, (1f - t) * 0.8f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.FLAME) {
                // Like Cage's FLAME, this alpha never reaches zero: it ends at 0.45 when t = 1.
                Shapes.bead(pose, buffers, at(fx), fx.radius() * 1.3f, r, g, b, 0.85f - t * 0.4f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                Shapes.flare(pose, buffers, at(fx), fx.radius(), 30f, r, g, b, (1f - t) * 0.8f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // The ring widens from 0.7 to 1.0 times the radius.
                Shapes.hoop(pose, buffers, at(fx), fx.radius() * (0.7f + t * 0.3f),
                        r, g, b, (1f - t) * 0.5f);
                return true;
            }
            return false;
        }
    }

    /** {@code dowser} — a forked divining wand, droops toward the water, soaks at last. */
    public static final class Dowser implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                var from = at(fx);
                var to = end(fx);
                // Each segment runs from the previous point to the next, so the six strings form
                // one connected polyline starting at from.
                var last = from;
                for (int i = 1; i <= 6; i++) {
                    double f = i / 6.0;
                    // The downward sag is sin(f·π)·0.35: zero at both ends, 0.175 at i = 1 and at
                    // its largest, 0.35, at i = 3.
                    var p = from.m_82549_(to.m_82546_(from).m_82490_(f)).m_82520_(0, -Math.sin(f * Math.PI) * 0.35, 0);
                    Shapes.string(pose, buffers, last, p, eye, 0.08f, r, g, b, (1f - t) * 0.85f);
                    last = p;
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // The flare grows from 0.8 to 1.4 times the radius.
                Shapes.flare(pose, buffers, at(fx), fx.radius() * (0.8f + t * 0.6f),
                        0f, r, g, b, (1f - t) * 0.9f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // the fork settles as a notch
                var c = at(fx);
                // The two strings both start at c and go to x offsets of -0.35 and +0.35, each 0.3
                // up, forming a V.
                Shapes.string(pose, buffers, c, c.m_82520_(-0.35, 0.3, 0), eye, 0.08f, r, g, b, (1f - t) * 0.8f);
                Shapes.string(pose, buffers, c, c.m_82520_(0.35, 0.3, 0), eye, 0.08f, r, g, b, (1f - t) * 0.8f);
                return true;
            }
            return false;
        }
    }

    /** {@code assay} — a sheet of light through the earth, then three verdict needles. */
    public static final class Assay implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            var c = at(fx);
            if (fx.kind() == Sfx.Kind.BURST) {
                // The first size argument grows from 0.5 to 1.5 times the radius, while the second
                // stays at 0.7 times.
                Shapes.sheet(pose, buffers, c, new Vec3(1, 0, 0), fx.radius() * (0.5f + t),
                        fx.radius() * 0.7f, r, g, b, (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // three needles, each longer than the last
                for (int i = 0; i < 3; i++) {
                    // The needle heights are 0.3, 0.05 and -0.2, and their lengths 0.35, 0.47 and
                    // 0.59, all starting 0.6 out along x.
                    var a = c.m_82520_(0.6, 0.3 - i * 0.25, 0);
                    Shapes.string(pose, buffers, a, a.m_82520_(0.35 + i * 0.12, 0, 0),
                            eye, 0.03f, r, g, b, (1f - t) * 0.85f);
                }
                return true;
            }
            return false;
        }
    }

    /** {@code winze} — a ladder let down the shaft, rungs set as it goes. */
    public static final class Winze implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                var from = at(fx);
                var to = end(fx);
                var down = to.m_82546_(from);
                // horizontal offset across the shaft; a straight-down shaft falls back to a fixed one
                var flat = new Vec3(down.f_82481_, 0, -down.f_82479_);
                // The fallback has length 0.3, the same scale applied on the other branch.
                var across = flat.m_82556_() < 1e-6 ? new Vec3(0.3, 0, 0) : flat.m_82541_().m_82490_(0.3);
                // The rails reach full length at t = 0.625; at t = 0.25 they cover 0.4 of the
                // shaft.
                double gone = Math.min(1.0, t * 1.6);
                var reached = from.m_82549_(down.m_82490_(gone));
                // The top crossbar goes through Shapes.string, but the rails and rungs use
                // Overlay.line, which is passed no pose, buffers or eye.
                Shapes.string(pose, buffers, from.m_82546_(across), from.m_82549_(across), eye, 0.05f,
                        r, g, b, (1f - t) * 0.7f);
                // stile takes only -1 and +1, giving one rail on each side of the shaft.
                for (int stile = -1; stile <= 1; stile += 2) {
                    Overlay.line(from.m_82549_(across.m_82490_(stile)), reached.m_82549_(across.m_82490_(stile)),
                            0.05f, r, g, b, (1f - t) * 0.85f);
                }
                // The rung count is 12t capped at 8: at t = 0.25 it is 3, and it reaches 8 from t
                // ≈ 0.667.
                int rungs = Math.min((int) (t * 12f), 8);
                for (int i = 0; i < rungs; i++) {
                    // The rungs are centred in eighths of the shaft, at 0.0625, 0.1875 and so on
                    // up to 0.9375.
                    var seat = from.m_82549_(down.m_82490_((i + 0.5) / 8.0));
                    // no rung past where the rails have reached
                    if (seat.m_82546_(from).m_82556_() > reached.m_82546_(from).m_82556_()) {
                        break;
                    }
                    Overlay.line(seat.m_82546_(across), seat.m_82549_(across), 0.045f, r, g, b, (1f - t) * 0.9f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SCORCH) {
                // The colour is scaled to 0.7 of the spell colour, giving a darker hoop.
                Shapes.hoop(pose, buffers, at(fx), fx.radius(), r * 0.7f, g * 0.7f, b * 0.7f,
                        (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.SMOKE) {
                // The puff rises 0.4 and doubles in size by t = 1.
                Shapes.bead(pose, buffers, at(fx).m_82520_(0, t * 0.4, 0), fx.radius() * (1f + t),
                        r, g, b, (1f - t) * 0.55f);
                return true;
            }
            return false;
        }
    }

    /** {@code dead-fall-watch} — a rising ring and hanging threads around it. */
    public static final class DeadfallWatch implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            var c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // the watch ring rises as it fades
                Shapes.hoop(pose, buffers, c.m_82520_(0, 1.0 + t * 3.0, 0), fx.radius() * 0.7f,
                        r, g, b, (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                // threads hanging down, scattered around the watch
                for (int i = 0; i < 10; i++) {
                    // Each thread's angle and distance come from Shapes.hash, with seeds 511 and
                    // 512 and the thread index.
                    double ang = Shapes.hash(511, i) * Math.PI * 2;
                    double rd = Shapes.hash(512, i) * fx.radius();
                    var p = c.m_82520_(Math.cos(ang) * rd, 2.4, Math.sin(ang) * rd);
                    // The threads hang from 2.4 up, and their length grows from 0.5 to 1.1.
                    Shapes.string(pose, buffers, p, p.m_82520_(0, -0.5 - t * 0.6, 0),
                            eye, 0.028f, r, g, b, (1f - t) * 0.7f);
                }
                return true;
            }
            return false;
        }
    }

    /** {@code chokedamp} — a low, drifting cloud of dark air. */
    public static final class Chokedamp implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // The colour is passed through InkCover.press first, so this look, unlike the others
            // here, does not draw with the raw spell colour.
            float[] pr = InkCover.press(red(fx), green(fx), blue(fx), 0.42f);
            float r = pr[0], g = pr[1], b = pr[2];
            var c = at(fx);
            // The fade multiplies a ramp over 0 to 0.15 by the complement of a ramp over 0.7 to 1.
            // The HAZE and SMOKE branches use it; BURST uses (1 - t) instead.
            float fade = InkCover.ramp(t, 0f, 0.15f) * (1f - InkCover.ramp(t, 0.7f, 1f));
            if (fx.kind() == Sfx.Kind.HAZE) {
                // a layered fog floor drifting along, with ground-hugging puffs over it
                double drift = t * fx.radius() * 0.5;
                for (int layer = 0; layer < 3; layer++) {
                    // The three layers take 1, 0.75 and 0.5 of the drift, sit at heights 0.12,
                    // 0.32 and 0.52, and are offset 0, 0.3 and 0.6 sideways.
                    var at = c.m_82520_(drift * (1.0 - layer * 0.25), 0.12 + layer * 0.2, layer * 0.3);
                    pose.m_85836_();
                    pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
                    // The layers shrink to 1.05, 0.90 and 0.75 times the radius, with alphas of
                    // 0.55, 0.43 and 0.31 times the fade. The layer * 70 argument differs per
                    // layer.
                    Billboards.ground(pose, buffers, InkwrightRenderTypes.dark(Billboards.HAZE),
                            fx.radius() * (1.05f - layer * 0.15f), layer * 70f, r, g, b,
                            (0.55f - layer * 0.12f) * fade);
                    pose.m_85849_();
                }
                for (int i = 0; i < 10; i++) {
                    double ang = Shapes.hash(521, i) * Math.PI * 2;
                    double rd = Math.sqrt(Shapes.hash(522, i)) * fx.radius() * 0.85;
                    // Each puff scales the drift by its own 0.6 + 0.4·hash factor, so the puffs
                    // move at differing rates.
                    var p = c.m_82520_(Math.cos(ang) * rd + drift * (0.6 + 0.4 * Shapes.hash(523, i)),
                            0.18 + Shapes.hash(524, i) * 0.12, Math.sin(ang) * rd);
                    InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, p,
                            0.45f + 0.3f * Shapes.hash(525, i),
                            InkCover.played(t, Shapes.hash(526, i), 16, 48), i * 61f,
                            1f, 1f, 0.3f, 0.55f * fade);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SMOKE) {
                // a slowly turning ring of puffs at alternating heights
                for (int i = 0; i < 6; i++) {
                    // The six puffs are π/3 apart, and the whole ring turns by t radians over the
                    // effect.
                    double ang = i * Math.PI / 3 + t;
                    // Even indices sit at -0.25 and odd ones at -0.05, on a ring 0.3 times the
                    // radius.
                    var p = c.m_82520_(Math.cos(ang) * fx.radius() * 0.3, -0.25 + (i % 2) * 0.2,
                            Math.sin(ang) * fx.radius() * 0.3);
                    InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, p, 0.7f,
                            InkCover.played(t, Shapes.hash(527, i), 14, 48), i * 45f,
                            1f, 1f, 0.3f, 0.7f * fade);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // one large puff at the center, its frame picked from the roll
                InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, at(fx),
                        fx.radius() * 1.8f, InkCover.played(t, (fx.roll() % 360f + 360f) % 360f / 360f, 4),
                        fx.roll(), 1f, 1f, 0.3f, 0.75f * (1f - t));
                return true;
            }
            // Kinds other than HAZE, SMOKE and BURST are not claimed.
            return false;
        }
    }
}
