/*
 * Draws the water-themed spell figures. Each nested FigureLook checks the effect's kind and draws
 * that kind from Shapes and Waters primitives. It returns true for a kind it handled and false for
 * any other. The time value t drives growth, fading and motion, and positions come from at and
 * end. Tinted outlines take their colour from the helpers that forward to BookLooksA, while water
 * surfaces take theirs from Waters. Parting and Cistern skip part of their drawing when EffekMarks
 * reports a played mark, and some looks also override ownDrawing or standing.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Water-themed {@link FigureLook}s, one per spell.
 */
public final class WaterLooks {

    /**
     * Private and empty: the class only groups static looks and is never instantiated.
     */
    private WaterLooks() {
    }

    /**
     * These five helpers forward to BookLooksA so every look reads colour and endpoints the same
     * way; water surfaces call Waters.r/g/b directly instead.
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

    /** Two water walls pushed apart to either side of the channel. */
    public static final class Parting implements FigureLook {
        /**
         * Claims the drawing only for ARC effects; FROST and SHOCKWAVE are still drawn below.
         */
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Tint for the FROST bead and SHOCKWAVE hoop; the ARC branch colours its curtains,
            // crests and slabs with the Waters colours instead.
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                // A played mark replaces the curtains; the slabs are drawn either way.
                boolean played = EffekMarks.figure(fx, "fig_parting_arc");
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                // side is the offset direction used to push each curtain and its slabs away from
                // the line from at to end.
                Vec3 side = Waters.flat(from, to).m_82537_(Waters.UP).m_82541_();
                // Gap to each side grows from 0.6 to 1.7: t 0 gives 0.6, t 0.2 gives 1.15, and it
                // holds at 1.7 from t 0.4.
                float apart = 0.6f + 1.1f * Math.min(1f, t * 2.5f);
                // Wall height reaches its full 2.4 by t 0.25, so walls rise faster than they
                // spread.
                float high = 2.4f * Math.min(1f, t * 4f);
                float alpha = Shapes.envelope(t, 0.04f, 0.3f);
                float age = Waters.age(fx, t);
                // s takes only -1 and 1, one wall per side; s also flips the curtain argument and
                // the crest offset so the two walls mirror.
                for (int s = -1; s <= 1; s += 2) {
                    // One curtain per side of the channel, crested along its top.
                    List<Vec3> base = Shapes.line(from.m_82549_(side.m_82490_(s * apart)),
                            to.m_82549_(side.m_82490_(s * apart)), 9);
                    // Waters.same builds the height array from the base point count and high.
                    float[] tall = Waters.same(base.size(), high);
                    if (!played) {
                        Shapes.curtain(pose, buffers, Shapes.WATER, base, tall, 1.6f, s * 0.13f,
                                -age * 0.05f, Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.8f, alpha * 0.5f);
                        Waters.crest(pose, buffers, base, tall, age * 0.03f * s, alpha);
                    }
                    // Water slabs tiled block by block along the wall, one course per block of
                    // height; a block already filled by the previous step is skipped.
                    int courses = (int) Math.ceil(high - 0.01);
                    Vec3 foot = base.get(0);
                    Vec3 head = base.get(base.size() - 1);
                    double run = head.m_82554_(foot);
                    // Sample count follows the wall length, at least 1, so even a zero-length wall
                    // samples both ends; the loop below visits cells + 1 points.
                    int cells = Math.max(1, (int) Math.round(run));
                    // Long.MIN_VALUE as a starting key means the first sample is not skipped for
                    // any ordinary block position.
                    long last = Long.MIN_VALUE;
                    for (int step = 0; step <= cells; step++) {
                        Vec3 cell = foot.m_82549_(head.m_82546_(foot).m_82490_((double) step / cells));
                        double x = Math.floor(cell.f_82479_);
                        double y = Math.floor(cell.f_82480_);
                        double z = Math.floor(cell.f_82481_);
                        // Packs the floored block position into one key; only the previous
                        // sample's key is compared, so only back-to-back samples in the same block
                        // are merged.
                        long seat = ((long) x * 31 + (long) z) * 31 + (long) y;
                        if (seat == last) {
                            continue;
                        }
                        last = seat;
                        for (int course = 0; course < courses; course++) {
                            // Each course is one block tall except the top, which takes the
                            // leftover height: with high 2.4 the lifts are 1, 1 and 0.4.
                            double lift = Math.min(1, high - course);
                            Overlay.slab(new Vec3(x, y + course, z),
                                    new Vec3(x + 1, y + course + lift, z + 1),
                                    Shapes.WATER, 0f, 1f, 0f, 1f,
                                    Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.45f);
                        }
                    }
                }
                // Returns true whether or not the mark played, since the slabs are drawn in both
                // cases.
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // Bead shrinks to 60 percent of the radius and fades from 0.6 alpha to nothing as
                // t goes from 0 to 1.
                Shapes.bead(pose, buffers, at(fx), fx.radius() * (1f - t * 0.4f), r, g, b, (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                Shapes.hoop(pose, buffers, at(fx), fx.radius() * (0.5f + t * 0.5f), r, g, b, (1f - t) * 0.6f);
                return true;
            }
            // Any kind other than ARC, FROST and SHOCKWAVE is left to the caller.
            return false;
        }
    }

    /** Concentric rings for the frost, a single ring for the shockwave. */
    public static final class StandingWater implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.FROST) {
                // Four rings at a quarter, half, three quarters and the full radius; alpha 0.7 -
                // 0.1i makes inner rings brighter, 0.6 down to 0.3 at t 0.
                for (int i = 1; i <= 4; i++) {
                    // The 0.03 lift sets the rings just above the effect point.
                    Shapes.hoop(pose, buffers, c.m_82520_(0, 0.03, 0), fx.radius() * (i / 4f),
                            r, g, b, (1f - t) * (0.7f - i * 0.1f));
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A single small ring, capped at a third of the radius.
                Shapes.hoop(pose, buffers, c, fx.radius() * Math.min(0.34f, t),
                        r, g, b, (1f - t) * 0.55f);
                return true;
            }
            return false;
        }
    }

    /** A water wave fanning out in the caster's facing. */
    public static final class Freshet implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A curved curtain widening outward, tallest at its middle.
                Vec3 along = Shapes.along(fx.yaw(), 0f);
                // Reach starts at 8 percent of the radius and reaches it at about t 0.61, holding
                // there afterwards.
                float out = fx.radius() * Math.min(1f, 0.08f + t * 1.5f);
                // Crest height sinks from 1.1 to 0.385 as t goes from 0 to 1.
                float high = 1.1f * (1f - 0.65f * t);
                float alpha = Shapes.envelope(t, 0.04f, 0.35f);
                float age = Waters.age(fx, t);
                // The 17 base points drive the per-point height profile below; the 0.02 lift sets
                // the arc just above the effect point.
                List<Vec3> base = Waters.arc(c.m_82520_(0, 0.02, 0), along, out, 150f, 17);
                float[] tall = new float[base.size()];
                for (int i = 0; i < tall.length; i++) {
                    // k runs 0 to 1 across the 17 points, so the sine gives ends at 0.55 of high
                    // and the middle point, i 8, at full high.
                    double k = (double) i / (tall.length - 1);
                    tall[i] = high * (float) (0.55 + 0.45 * Math.sin(k * Math.PI));
                }
                Shapes.curtain(pose, buffers, Shapes.WATER, base, tall, 1.4f, 0f, age * 0.06f,
                        Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.85f, alpha * 0.5f);
                Waters.crest(pose, buffers, base, tall, -age * 0.02f, alpha);
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), fx.radius() * (0.6f + t * 0.6f),
                        r, g, b, (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.SMOKE) {
                // A white puff of steam rising and spreading.
                Shapes.bead(pose, buffers, at(fx).m_82520_(0, t * 0.9, 0), fx.radius() * (1f + t),
                        1f, 1f, 1f, (1f - t) * 0.5f);
                return true;
            }
            return false;
        }
    }

    /** Six frost spokes with forking shards. */
    public static final class Rime implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.FROST) {
                // Spokes reach the full radius at about t 0.56 and hold there.
                float out = fx.radius() * Math.min(1f, t * 1.8f);
                for (int i = 0; i < 6; i++) {
                    // Six spokes at 60 degree steps.
                    double angle = i * Math.PI / 3;
                    Vec3 tip = c.m_82520_(Math.cos(angle) * out, 0.04, Math.sin(angle) * out);
                    Shapes.string(pose, buffers, c, tip, eye, 0.03f, r, g, b, (1f - t) * 0.8f);
                    // Two shards forking out of each spoke.
                    Vec3 mid = c.m_82520_(Math.cos(angle) * out * 0.6, 0.04, Math.sin(angle) * out * 0.6);
                    // Shards turn 0.6 radians either side of the spoke and are a quarter of the
                    // spoke's reach long.
                    double off = angle + 0.6;
                    Shapes.string(pose, buffers, mid,
                            mid.m_82520_(Math.cos(off) * out * 0.25, 0, Math.sin(off) * out * 0.25),
                            eye, 0.02f, r, g, b, (1f - t) * 0.6f);
                    double back = angle - 0.6;
                    Shapes.string(pose, buffers, mid,
                            mid.m_82520_(Math.cos(back) * out * 0.25, 0, Math.sin(back) * out * 0.25),
                            eye, 0.02f, r, g, b, (1f - t) * 0.6f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // Spark size 1.8 times the radius with 30f as its angle argument, fading from 0.9
                // alpha.
                Shapes.spark(pose, buffers, at(fx), fx.radius() * 1.8f, 30f, r, g, b, (1f - t) * 0.9f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                Shapes.bead(pose, buffers, at(fx), fx.radius() * (1f - t * 0.3f), r, g, b, (1f - t) * 0.4f);
                return true;
            }
            return false;
        }
    }

    /** Melting drips, spreading puddles and mist. */
    public static final class Thaw implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            float age = Waters.age(fx, t);
            if (fx.kind() == Sfx.Kind.FLAME) {
                // Drops falling from a widening, turning ring.
                for (int i = 0; i < 4; i++) {
                    // Four drops at quarter turns, the ring turning by t radians and widening from
                    // 0.3 to 1.3.
                    double angle = i * Math.PI / 2 + t;
                    Vec3 top = c.m_82520_(Math.cos(angle) * (0.3 + t), 0.75, Math.sin(angle) * (0.3 + t));
                    // Phases offset by a quarter per drop so they land in turn; each drop falls
                    // twice over the effect.
                    float f = (t * 2f + i * 0.25f) % 1f;
                    // Falls 0.73 from a start 0.75 up, ending 0.02 above the effect point.
                    Waters.drop(pose, buffers, top, top.m_82520_(0, -0.73, 0), f, 0.28f,
                            Waters.r(fx), Waters.g(fx), Waters.b(fx), (1f - t) * 0.95f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A puddle spreading as the ice lets go.
                float grown = fx.radius() * Math.min(1f, 0.1f + t * 1.2f);
                Shapes.pool(pose, buffers, Shapes.WATER, c.m_82520_(0, 0.02, 0), grown, 1.5f,
                        age * 0.004f, age * 0.003f, Waters.r(fx), Waters.g(fx), Waters.b(fx),
                        Shapes.envelope(t, 0.05f, 0.35f) * 0.75f,
                        Shapes.envelope(t, 0.05f, 0.35f) * 0.2f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                // Fixed seed 701 with count 10, lifted 0.4 above the effect point.
                Shapes.sparks(pose, buffers, c.m_82520_(0, 0.4, 0), 701, 10, fx.radius(), 0.3f, 0.07f,
                        r, g, b, (1f - t) * 0.45f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // The integer argument steps from 2 up to 6: t 0 gives 2, t 0.5 gives 4, and from
                // t 0.8 it stays at 6. Size is at least 0.5.
                Shapes.sprite(pose, buffers, Shapes.RAIN, 2 + Math.min(4, (int) (t * 5f)), at(fx),
                        Math.max(0.5f, fx.radius() * 3f), 0,
                        false, Waters.r(fx), Waters.g(fx), Waters.b(fx), (1f - t) * 0.9f);
                return true;
            }
            return false;
        }
    }

    /** A rain cistern: tank prop, falling cascades and a filling pool. */
    public static final class Cistern implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The ARC figure ramps up to 0.8 over a stood of 1200.
            if (fx.kind() == Sfx.Kind.ARC) {
                // stood 600 gives 0.4; from 1200 on it stays at 0.8.
                return 0.8f * Math.min(1f, stood / 1200f);
            }
            // Other kinds use the shared default from FigureLook.
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Same test as the prop branch in draw, so the look owns exactly the standing arcs it
            // builds a tank for.
            return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            float age = Waters.age(fx, t);
            if (fx.kind() == Sfx.Kind.ARC && fx.standing() != 0) {
                // The tank prop; a played mark ends the drawing here.
                boolean built = EffekMarks.figure(fx, "fig_cistern_arc");
                // Prop progress reaches 1 at t 0.8.
                CraftProps.cistern(pose, buffers, fx, t, eye, Math.min(1f, t / 0.8f), built);
                // If the mark did not play, control falls through to the ARC branch below and the
                // drops are drawn as well as the prop.
                if (built) {
                    return true;
                }
            }
            if (fx.kind() == Sfx.Kind.BURST && Props.get("cistern_tank") != null) {
                // A ring at the tank's mouth while the tank prop exists; the burst is drawn below too.
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.3, 0), 0.1f + t * 0.5f,
                        r, g, b, (1f - t) * 0.8f);
            }
            // Reached for every ARC, standing or not, unless a played mark already returned.
            if (fx.kind() == Sfx.Kind.ARC) {
                // Five columns of drops falling onto the target point.
                Vec3 to = end(fx);
                for (int i = 0; i < 5; i++) {
                    // Five columns spaced 72 degrees apart on a ring of 1.6 around the target,
                    // each starting 5 above it.
                    double angle = i * Math.PI * 2 / 5;
                    Vec3 top = to.m_82520_(Math.cos(angle) * 1.6, 5, Math.sin(angle) * 1.6);
                    for (int k = 0; k < 3; k++) {
                        // Three drops per column offset by a third of a cycle, plus a fifth per
                        // column, so the columns do not fall in step.
                        float f = (t * 1.5f + i * 0.2f + k * 0.33f) % 1f;
                        Waters.drop(pose, buffers, top, to, f, 0.36f, Waters.r(fx), Waters.g(fx), Waters.b(fx),
                                Shapes.envelope(t, 0.05f, 0.2f) * 0.95f);
                    }
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // Pool starts at a quarter of the radius and fills it by about t 0.54.
                float filled = fx.radius() * Math.min(1f, 0.25f + t * 1.4f);
                Shapes.pool(pose, buffers, Shapes.WATER, at(fx).m_82520_(0, 0.02, 0), filled, 1.2f,
                        age * 0.006f, -age * 0.004f, Waters.r(fx), Waters.g(fx), Waters.b(fx), (1f - t) * 0.85f,
                        (1f - t) * 0.25f);
                Shapes.hoop(pose, buffers, at(fx), fx.radius(), r, g, b, (1f - t) * 0.4f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // Also reached after the tank-mouth ring above, since that branch does not return.
                // Size is at least 0.6.
                Shapes.sprite(pose, buffers, Shapes.RAIN, 2 + Math.min(4, (int) (t * 5f)), at(fx),
                        Math.max(0.6f, fx.radius() * 3f), 0,
                        false, Waters.r(fx), Waters.g(fx), Waters.b(fx), (1f - t) * 0.9f);
                return true;
            }
            return false;
        }
    }

    /** A two-rank water wall along the arc. */
    public static final class SeaWall implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                // A front curtain and a lower spray curtain set behind it, both crested.
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                Vec3 side = Waters.flat(from, to).m_82537_(Waters.UP).m_82541_();
                // Both ranks reach full height at t 1/3.
                float rise = Math.min(1f, t * 3f);
                float alpha = Shapes.envelope(t, 0.04f, 0.3f);
                float age = Waters.age(fx, t);
                List<Vec3> base = Shapes.line(from, to, 11);
                float[] tall = new float[base.size()];
                for (int i = 0; i < tall.length; i++) {
                    // At full rise the 11 points run from 3.28 at the ends to 4.0 at the middle
                    // point.
                    tall[i] = 4.0f * rise * (0.82f + 0.18f * (float) Math.sin(Math.PI * i / (tall.length - 1)));
                }
                List<Vec3> behind = new ArrayList<>();
                for (Vec3 p : base) {
                    // The back rank is shifted 0.45 along side and stands at 0.88 of the front
                    // heights.
                    behind.add(p.m_82549_(side.m_82490_(0.45)));
                }
                float[] lower = new float[tall.length];
                for (int i = 0; i < tall.length; i++) {
                    lower[i] = tall[i] * 0.88f;
                }
                // The spray rank behind: fainter than the front one.
                Shapes.curtain(pose, buffers, Shapes.WATER, behind, lower, 2f, 0.31f,
                        age * 0.05f, Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.55f, alpha * 0.2f);
                // The front curtain is drawn after the back one, and both crests after both
                // curtains.
                Shapes.curtain(pose, buffers, Shapes.WATER, base, tall, 2f, 0f,
                        age * 0.07f, Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.8f, alpha * 0.5f);
                Waters.crest(pose, buffers, base, tall, age * 0.02f, alpha);
                // The back crest moves against the front one, with 0.7 of its alpha.
                Waters.crest(pose, buffers, behind, lower, -age * 0.015f, alpha * 0.7f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                Shapes.hoop(pose, buffers, at(fx), fx.radius(), r, g, b, (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                // Droplets thrown up and falling back.
                Vec3 c = at(fx);
                for (int i = 0; i < 5; i++) {
                    // Direction and height jitter come from Shapes.hash with fixed keys and the
                    // index, not from t.
                    double angle = Shapes.hash(861, i) * Math.PI * 2;
                    // Flight ends at t about 0.77, after which droplets stay put and fade.
                    float k = Math.min(1f, t * 1.3f);
                    // Height 1.2k - 0.9k² peaks at 0.4 when k is 2/3 and settles at 0.3 at k 1,
                    // plus up to the hash jitter.
                    Vec3 p = c.m_82520_(Math.cos(angle) * 0.4 * k,
                            1.2 * k - 0.9 * k * k + Shapes.hash(862, i) * 0.4,
                            Math.sin(angle) * 0.4 * k);
                    Shapes.sprite(pose, buffers, Shapes.RAIN, 2 + Math.min(4, (int) (t * 5f)), p,
                            Math.max(0.35f, fx.radius() * 2f), 0,
                            false, Waters.r(fx), Waters.g(fx), Waters.b(fx), (1f - t) * 0.85f);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Rain falling from a cloud ring five blocks up.
     */
    public static final class Downpour implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The haze loops every 60; the shockwave does not stand.
            if (fx.kind() == Sfx.Kind.HAZE) {
                // Loops the haze phase: stood 90 gives 0.5, stood 120 gives 0.
                return (stood % 60f) / 60f;
            }
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // The shockwave is pinned to phase 0.
                return 0f;
            }
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A ring on the ground and one at the cloud's height.
                Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), fx.radius(), r, g, b, (1f - t) * 0.8f);
                // The upper ring sits 5 above, matching the height the haze drops fall from.
                Shapes.hoop(pose, buffers, c.m_82520_(0, 5, 0), fx.radius(), r, g, b, (1f - t) * 0.6f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                for (int i = 0; i < 18; i++) {
                    double angle = Shapes.hash(711, i) * Math.PI * 2;
                    // Square root of the hash value for radial distance; for values between 0 and
                    // 1 it pushes drops outward.
                    double out = Math.sqrt(Shapes.hash(712, i)) * fx.radius();
                    // Each drop falls three times per unit of t, the hash staggering its start.
                    double f = (t * 3 + Shapes.hash(713, i)) % 1;
                    // Height runs from 5 at f 0 down to the effect point at f 1.
                    Vec3 p = c.m_82520_(Math.cos(angle) * out, 5 - f * 5, Math.sin(angle) * out);
                    Shapes.bead(pose, buffers, p, 0.05f, r, g, b, 0.7f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.SMOKE) {
                Shapes.bead(pose, buffers, at(fx), fx.radius() * (1f + t * 0.5f), r, g, b, (1f - t) * 0.4f);
                return true;
            }
            return false;
        }
    }

    /**
     * A dry canopy: a worn mark while held, falling mist otherwise.
     */
    public static final class DrySpot implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Owns only the standing haze, the one drawn as an EffekMarks mark.
            return fx.kind() == Sfx.Kind.HAZE && fx.standing() != 0;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.HAZE && fx.standing() != 0) {
                // The canopy mark, anchored at the wearer's feet unless worn by the viewer.
                Vec3 feet = Shield.wornByTheEye(fx, c) ? null : Shield.wornFeet(fx, c);
                EffekMarks.worn(fx, "fig_dry_spot_canopy_haze", feet, new Vec3(0, 0, 1), 1.8f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                // Eight streams of droplets falling in a ring around the caster.
                for (int i = 0; i < 8; i++) {
                    // Eight streams at 45 degree steps.
                    double angle = i * Math.PI / 4;
                    // Each stream cycles 1.5 times per unit of t, hash-staggered.
                    double f = (t * 1.5 + Shapes.hash(721, i)) % 1;
                    // Drops fall from 2.2 to the effect point.
                    double lift = 2.2 - f * 2.2;
                    // Distance bulges from 0.85 to 0.95 mid-fall and back.
                    double out = 0.85 + Math.sin(f * Math.PI) * 0.1;
                    Shapes.bead(pose, buffers, c.m_82520_(Math.cos(angle) * out, lift, Math.sin(angle) * out),
                            0.05f, r, g, b, (float) (1 - f * 0.5) * 0.7f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                Shapes.hoop(pose, buffers, c.m_82520_(0, 1, 0), fx.radius(), r, g, b, (1f - t) * 0.5f);
                return true;
            }
            return false;
        }
    }

    /** A swirl drawn inward and a sinking ring. */
    public static final class Undertow implements FigureLook {
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The shockwave is pinned to phase 0.
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                return 0;
            }
            return FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
                // A spiral of beads, tighter toward its end.
                for (int i = 0; i < 24; i++) {
                    // Each bead adds half a radian of turn, and the spiral rotates 1.2 radians per
                    // unit of t.
                    double turn = i * 0.5 + t * 1.2;
                    // Bead 0 sits at the full radius, bead 23 at 1/24 of it, and the whole spiral
                    // shrinks by up to 30 percent over t.
                    double out = fx.radius() * (1 - i / 24.0) * (1 - t * 0.3);
                    Shapes.bead(pose, buffers, c.m_82520_(Math.cos(turn) * out, 0.05, Math.sin(turn) * out),
                            0.07f, r, g, b, (1f - t) * 0.6f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.HAZE) {
                // Ring sinks 0.2 below the effect point and shrinks to half its radius as t runs
                // to 1.
                Shapes.hoop(pose, buffers, c.m_82520_(0, -0.2 * t, 0), fx.radius() * (1f - t * 0.5f),
                        r, g, b, (1f - t) * 0.5f);
                return true;
            }
            return false;
        }
    }

    /** A spinning column of beads along the arc. */
    public static final class Waterspout implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            if (fx.kind() == Sfx.Kind.ARC) {
                Vec3 from = at(fx);
                Vec3 to = end(fx);
                for (int i = 0; i < 16; i++) {
                    // f runs from 0 to 15/16, so the last bead stops short of end.
                    double f = i / 16.0;
                    // Two full turns from bottom to top, spinning 6 radians per unit of t.
                    double turn = f * Math.PI * 4 + t * 6;
                    // Column narrows from 0.7 at the start to about 0.44 at the last bead.
                    double out = 0.7 * (1 - f * 0.4);
                    Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(f))
                            .m_82520_(Math.cos(turn) * out, 0, Math.sin(turn) * out);
                    Shapes.bead(pose, buffers, p, 0.13f, r, g, b, (1f - t) * 0.85f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                Shapes.hoop(pose, buffers, at(fx), fx.radius() * (1f + t * 0.4f), r, g, b, (1f - t) * 0.5f);
                return true;
            }
            if (fx.kind() == Sfx.Kind.BURST) {
                Shapes.bead(pose, buffers, at(fx).m_82520_(0, t * 1.2, 0), fx.radius() * (1f - t * 0.3f),
                        r, g, b, (1f - t) * 0.8f);
                return true;
            }
            return false;
        }
    }

    /** Settling sheets of calm air. */
    public static final class Still implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            if (fx.kind() == Sfx.Kind.SMOKE) {
                // Four stacked sheets fading out one after another, lowest first.
                for (int i = 0; i < 4; i++) {
                    // Bands 0, 0.25, 0.5 and 0.75, stacked from 0.15 to 0.525 above the effect
                    // point.
                    float band = i / 4f;
                    // Each sheet fades over a third of t, starting 0.6 × band later: the lowest is
                    // gone by t 1/3, the highest starts at 0.45 and is gone near 0.78.
                    float gone = Math.max(0f, Math.min(1f, (t - band * 0.6f) * 3f));
                    Shapes.sheet(pose, buffers, c.m_82520_(0, 0.15 + band * 0.5, 0),
                            new Vec3(0, 0, 1), fx.radius(), 0.08f, r, g, b, (1f - gone) * 0.6f);
                }
                return true;
            }
            if (fx.kind() == Sfx.Kind.FROST) {
                // Ring lifted 0.7 above the effect point.
                Shapes.hoop(pose, buffers, c.m_82520_(0, 0.7, 0), fx.radius(), r, g, b, (1f - t) * 0.6f);
                return true;
            }
            return false;
        }
    }
}
