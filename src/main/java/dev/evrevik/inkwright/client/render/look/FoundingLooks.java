package dev.evrevik.inkwright.client.render.look;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

public final class FoundingLooks {

    private FoundingLooks() {
    }

    static float red(Sfx.Effect fx)   { return BookLooksA.red(fx); }
    static float green(Sfx.Effect fx) { return BookLooksA.green(fx); }
    static float blue(Sfx.Effect fx)  { return BookLooksA.blue(fx); }
    static net.minecraft.world.phys.Vec3 at(Sfx.Effect fx)  { return BookLooksA.at(fx); }
    static net.minecraft.world.phys.Vec3 end(Sfx.Effect fx) { return BookLooksA.end(fx); }
    static float[] ice(Sfx.Effect fx) {
        // Red and green tint the ice pale while blue stays full. With red and green both at 1,
        // this passes 0.92, 1.0, 1 and 0.85.
        return Models.wash(0.72f + 0.20f * red(fx), 0.9f + 0.10f * green(fx), 1f, 0.85f);
    }

    /**
     * Any failure reaching the client returns null, which every caller here reads as no level.
     */
    private static net.minecraft.client.multiplayer.ClientLevel level() {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            return mc == null ? null : mc.f_91073_;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * On failure this returns 0, so positions are taken at the start of the tick.
     */
    private static float partial() {
        try {
            return net.minecraft.client.Minecraft.m_91087_().getPartialTick();
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /** The living body nearest a point, within reach, other than the one given. */
    static net.minecraft.world.entity.LivingEntity nearestLiving(
            net.minecraft.world.phys.Vec3 at, double reach, net.minecraft.world.entity.Entity not) {
        net.minecraft.client.multiplayer.ClientLevel level = level();
        if (level == null) return null;
        net.minecraft.world.entity.LivingEntity best = null;
        // Only bodies strictly nearer than reach count, and on equal distance the first one found
        // is kept.
        double bestSqr = reach * reach;
        for (net.minecraft.world.entity.LivingEntity body : level.m_45976_(
                net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(at, at).m_82400_(reach))) {
            // The excluded body is skipped by identity; a null exclusion skips none.
            if (body == not || !body.m_6084_()) continue;
            double d = body.m_20182_().m_82557_(at);
            if (d < bestSqr) {
                bestSqr = d;
                best = body;
            }
        }
        return best;
    }

    /** The entity with this id in the client level, if it is loaded here. */
    static net.minecraft.world.entity.Entity byId(int id) {
        net.minecraft.client.multiplayer.ClientLevel level = level();
        // Id 0 stands for no body and is never looked up.
        return level == null || id == 0 ? null : level.m_6815_(id);
    }

    /** True when the local player's eyes are within reach of the point. */
    static boolean mineAt(net.minecraft.world.phys.Vec3 at, double reach) {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            return mc != null && mc.f_91074_ != null
                    && mc.f_91074_.m_146892_().m_82557_(at) < reach * reach;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** A stable seed from a position. */
    static int seedOf(net.minecraft.world.phys.Vec3 c) {
        // Positions within 1/7 block across and 1/3 block in height share a seed. For example,
        // (1.0, 2.0, 0.5) gives 7·31 + 3·17 + 6 = 274. The seed can be negative, so callers take
        // its absolute value before using it as an index.
        return (int) Math.floor(c.f_82479_ * 7) * 31 + (int) Math.floor(c.f_82481_ * 7) * 17 + (int) Math.floor(c.f_82480_ * 3);
    }

    /** Horizontal perpendicular to a heading, for laying marks across a path. */
    static net.minecraft.world.phys.Vec3 across(net.minecraft.world.phys.Vec3 heading) {
        net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(-heading.f_82481_, 0.0, heading.f_82479_);
        // The result is the heading turned 90° in the level plane, so (0, 0, 1) gives (-1, 0, 0).
        // A straight up or down heading has no level part and falls back to (1, 0, 0).
        return side.m_82556_() < 1e-8 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : side.m_82541_();
    }

    /** The same heading with the height cut away. */
    static net.minecraft.world.phys.Vec3 flat(net.minecraft.world.phys.Vec3 v) {
        net.minecraft.world.phys.Vec3 h = new net.minecraft.world.phys.Vec3(v.f_82479_, 0.0, v.f_82481_);
        // A straight up or down vector has no level part and falls back to (0, 0, 1).
        return h.m_82556_() < 1e-8 ? new net.minecraft.world.phys.Vec3(0, 0, 1) : h.m_82541_();
    }

    /**
     * Sets the client mark for the effect's figure on the living body whose
     * id is carried in the roll (its sign flags a finishing blow), the first
     * time the effect's standing id is seen. Returns false when no living
     * body is named.
     */
    static boolean feed(Sfx.Effect fx, float t) {
        // The roll carries a signed whole number. Its magnitude is the body's entity id and a
        // negative sign flags a finishing blow, so a roll of -42.0 names body 42 as a finishing
        // blow. Rounding first keeps a value such as 41.9999 on the right id.
        int tag = Math.round(fx.roll());
        int id = Math.abs(tag);
        if (id == 0) return false;
        net.minecraft.world.entity.Entity body = byId(id);
        if (!(body instanceof net.minecraft.world.entity.LivingEntity)) return false;
        // Marks are set only the first time this standing id is seen.
        if (fx.standing() == 0 || !dev.evrevik.inkwright.client.render.mark.ClientMarks.firstSight(fx.standing())) return true;
        // Life is the share of the effect's ticks still left, never below 1. For example, 40 ticks
        // at t = 0.25 give 30, and any t of 1 or more gives 1.
        int life = Math.max(1, Math.round(fx.ticks() * (1f - Math.min(1f, t))));
        int colour = fx.colorARGB();
        switch (fx.figure()) {
            case "watermark" -> dev.evrevik.inkwright.client.render.mark.ClientMarks
                    .watermark(id, colour, mineAt(at(fx), 1.2), life);
            case "dry_point" -> dev.evrevik.inkwright.client.render.mark.ClientMarks
                    .dryPoint(id, colour, mineAt(at(fx), 1.2), life);
            // The closing hand is the only mark that takes the finishing-blow flag, and it takes
            // no life.
            case "closing_hand" -> dev.evrevik.inkwright.client.render.mark.ClientMarks
                    .closingHand(id, colour, tag < 0);
            case "standing_cold" -> dev.evrevik.inkwright.client.render.mark.ClientMarks
                    .standingCold(id, colour, life);
            case "ligature" -> {
                // Pairs the marked body with the nearest other living body.
                net.minecraft.world.entity.LivingEntity partner = nearestLiving(
                        at(fx).m_82492_(0, 0.5, 0), 2.0, body);
                // Without another living body within 2 blocks of a point half a block below the
                // start, no ligature mark is set, yet feed still returns true.
                if (partner != null) {
                    dev.evrevik.inkwright.client.render.mark.ClientMarks
                            .ligature(id, partner.m_19879_(), colour, life);
                }
            }
            default -> {
            }
        }
        return true;
    }

    static float aged(Sfx.Effect fx, float stood) { return BookLooksA.aged(fx, stood, 0.999f); }

    /**
     * WATERMARK — an ink line runs from the start of the arc to its end and
     * throws drops where it lands. Without a marked body, a ring with four
     * spokes hangs above the end.
     */
    public static final class Watermark implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            // feed must run before the EffekMarks check. That way the client mark is set even on
            // frames where an effect asset draws the figure and the rest of this method is
            // skipped.
            boolean found = FoundingLooks.feed(fx, t);
            if (EffekMarks.figure(fx, "fig_watermark_arc")) return true;
            // A tick count of 0 is taken as 1, so the age in ticks still scales with t.
            float ticks = t * Math.max(1, fx.ticks());
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx), to = end(fx);
            // The line runs to the end over five ticks, then dries.
            float run = Math.min(1f, ticks / 5f);
            // The stroke is whole until tick 8 and gone by tick 20. Since the run reaches the end
            // at tick 5, the full line stands for three ticks before drying.
            float dry = 1f - Deeds.between(ticks, 8f, 20f);
            if (dry > 0f) {
                net.minecraft.world.phys.Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(run));
                // A dark pressed stroke under a brighter, shorter one.
                float[] ink = InkCover.press(r, g, b, 0.1f);
                // The dark stroke trails 0.6 of the path behind the head and the bright one 0.35.
                // Once the run is complete, they cover the last 60% and 35% of the path.
                Shapes.string(pose, buffers,
                        from.m_82549_(to.m_82546_(from).m_82490_(Math.max(0f, run - 0.6f))),
                        head, eye, 0.050f, ink[0], ink[1], ink[2], 0.9f * dry);
                Shapes.string(pose, buffers,
                        from.m_82549_(to.m_82546_(from).m_82490_(Math.max(0f, run - 0.35f))),
                        head, eye, 0.025f, Math.min(1f, r + 0.45f), Math.min(1f, g + 0.45f),
                        Math.min(1f, b + 0.30f), 0.85f * dry);
                // The head bead drops to half alpha once the line has arrived.
                Shapes.bead(pose, buffers, head, 0.100f, Math.min(1f, r + 0.5f),
                        Math.min(1f, g + 0.5f), Math.min(1f, b + 0.3f), dry * (run < 1f ? 1f : 0.5f));
                if (run >= 1f) {
                    // Drops thrown from the end once the line has arrived.
                    for (int i = 0; i < 7; i++) {
                        // The fixed 611 seed with the drop index gives the same seven angles every
                        // frame, so the drops do not jump.
                        double a = Shapes.hash(611, i) * Math.PI * 2;
                        float fly = Deeds.between(ticks, 5f, 14f);
                        net.minecraft.world.phys.Vec3 p = to.m_82520_(
                                Math.cos(a) * 0.5 * fly, 0.3 * fly - 0.6 * fly * fly, Math.sin(a) * 0.5 * fly);
                        InkCover.drop(pose, buffers, p, 0.060f, ink[0], ink[1], ink[2], dry);
                    }
                }
            }
            if (!found) {                 // No marked body: a ring with four spokes above the end.
                float settle = Math.min(1f, ticks / 5f);
                // The ring starts at 0.55 × 1.55 = 0.8525 and settles to 0.55 by tick 5. The
                // spokes reach from 1.05 to 1.8 times that size.
                float size = 0.550f * (1.55f - 0.55f * settle);
                // Unlike the stroke, this fallback fades over the last tenth of t, not on ticks.
                float hold = 1f - Deeds.between(t, 0.9f, 1f);
                net.minecraft.world.phys.Vec3 c = to.m_82520_(0, 1.25, 0);
                Shapes.hoop(pose, buffers, c, size / 0.79f, new net.minecraft.world.phys.Vec3(0, 1, 0),
                        r, g, b, hold);
                for (int k = 0; k < 4; k++) {
                    // The spokes start at 45° and turn 0.008 radians per tick.
                    double a = Math.PI / 4 + k * Math.PI / 2 + ticks * 0.008;
                    net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(Math.cos(a), 0, Math.sin(a));
                    Shapes.string(pose, buffers, c.m_82549_(d.m_82490_(size * 1.05)), c.m_82549_(d.m_82490_(size * 1.8)),
                            eye, 0.030f, r, g, b, hold);
                }
            }
            return true;
        }
    }

    /**
     * LIGATURE — a cord sags out from the start of the arc towards its end,
     * reaching halfway, where a ring and a bead form the knot.
     */
    public static final class Ligature implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            // As with the watermark, feed runs before the EffekMarks check so the mark is set
            // whichever way the figure is drawn.
            boolean found = FoundingLooks.feed(fx, t);
            if (EffekMarks.figure(fx, "fig_ligature_arc")) return true;
            float ticks = t * Math.max(1, fx.ticks());
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 from = at(fx), to = end(fx);
            // Reach grows to 0.5 by tick 5 and holds there. The knot below is drawn only from then
            // on.
            float reach = Math.min(1f, ticks / 5f) * 0.5f;       // the cord reaches at most halfway
            // With a marked body the cord fades between ticks 10 and 18; without one it stands
            // until the last tenth of t.
            float hold = found ? 1f - Deeds.between(ticks, 10f, 18f)
                                : 1f - Deeds.between(t, 0.9f, 1f);
            if (hold <= 0f) return true;
            net.minecraft.world.phys.Vec3 mid = from.m_82549_(to.m_82546_(from).m_82490_(0.5));
            // Sag starts at 12% of the span and falls linearly to zero at tick 6. A 4-block span
            // sags 0.48 at tick 0 and 0.24 at tick 3.
            double span = from.m_82554_(to), sag = ticks < 6f ? span * 0.12 * (1.0 - ticks / 6.0) : 0.0;
            java.util.List<net.minecraft.world.phys.Vec3> cord = new java.util.ArrayList<>();
            // Eleven points run from s = 0 to s = reach, so the cord always leaves the arc's start
            // and only its tip moves outward.
            for (int i = 0; i <= 10; i++) {
                double s = reach * i / 10.0;
                cord.add(dev.evrevik.inkwright.client.render.prop.Chains.hang(from, to, sag, s));
            }
            Shapes.ribbon(pose, buffers, cord, eye, 0.045f, 0.55f * r + 0.35f, 0.12f * g, 0.12f * b, 0.9f * hold);
            Shapes.ribbon(pose, buffers, cord, eye, 0.018f, 1f, 0.55f, 0.50f, 0.8f * hold);
            if (reach >= 0.5f) {                     // The knot: a ring and a red bead.
                // 0.17721519 equals 0.14 / 0.79, the same division by 0.79 applied to every other
                // hoop radius in this file.
                Shapes.hoop(pose, buffers, mid, 0.17721519f, to.m_82546_(from), 0.90f, 0.20f, 0.18f, hold);
                Shapes.bead(pose, buffers, mid, 0.090f, 1.0f, 0.50f, 0.45f, hold);
            }
            return true;
        }
    }

    /**
     * CLOSING-HAND — two clawed arcs close in on the end of the arc from
     * either side. A finishing blow adds a red flare and ring at the end and
     * fades the hand quickly; otherwise the hand opens as it fades.
     */
    public static final class ClosingHand implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            // feed runs before the EffekMarks check so the mark is set even when the asset takes
            // over the drawing.
            boolean found = FoundingLooks.feed(fx, t);
            if (EffekMarks.figure(fx, "fig_closing_hand_arc")) return true;
            boolean finish = fx.roll() < 0f;     // a negative roll marks a finishing blow
            float ticks = t * Math.max(1, fx.ticks());
            net.minecraft.world.phys.Vec3 c = end(fx);
            // The flare runs from tick 11 to 20, with k falling from 1 towards 0. It is drawn
            // before the found check, so it shows even when the client mark draws the hand.
            if (finish && ticks >= 11f && ticks < 20f) {
                // A finishing blow: a red flare and a shrinking ring at the end.
                float k = 1f - (ticks - 11f) / 9f;
                Shapes.flare(pose, buffers, c, 0.90f * k + 0.20f, ticks * 20f, 1f, 0.2f, 0.22f, k);
                Shapes.hoop(pose, buffers, c, (0.3f + 0.9f * k) / 0.79f,
                        new net.minecraft.world.phys.Vec3(0, 1, 0), 0.90f, 0.1f, 0.15f, k);
            }
            if (found) return true;              // the client mark draws the rest
            float close = InkCover.ramp(ticks, 0f, 9f);
            // A finishing blow fades the hand quickly; otherwise it opens out as it fades.
            float gone = finish ? Deeds.between(ticks, 12f, 14f) : Deeds.between(ticks, 12f, 26f);
            float alpha = 1f - gone;
            // Only a non-finishing blow opens out; its reach grows up to 1.8 times between ticks
            // 12 and 26.
            float open = finish ? 1f : 1f + 0.8f * Deeds.between(ticks, 12f, 26f);
            net.minecraft.world.phys.Vec3 heart = c.m_82520_(0, 0.10, 0);
            for (int side = -1; side <= 1; side += 2) {
                java.util.List<net.minecraft.world.phys.Vec3> arc = new java.util.ArrayList<>();
                // The claws' reach shrinks from 1.2 to 0.58 as the hand closes over ticks 0 to 9.
                double reach = (1.20 - 0.62 * close) * open;
                for (int i = 0; i <= 12; i++) {
                    // Thirteen points fan ±66° about side·90°, narrowing to ±46.2° once closed.
                    // Side -1 and +1 put the two claws on opposite sides of the heart.
                    double a = Math.toRadians(side * 90.0 + (i - 6) * 11.0 * (1.0 - 0.3 * close));
                    arc.add(heart.m_82520_(Math.cos(a) * reach, (i - 6) * 0.06, Math.sin(a) * reach));
                }
                Shapes.ribbon(pose, buffers, arc, eye, 0.060f, 0.85f, 0.12f, 0.16f, alpha);
                // The nails, three to a side, pointing in to the centre.
                for (int f = 0; f < 3; f++) {
                    // Indices 3, 6 and 9 lie inside the 0 to 12 arc, so the nails sit along its
                    // middle rather than at the tips.
                    net.minecraft.world.phys.Vec3 base = arc.get(3 + f * 3);
                    net.minecraft.world.phys.Vec3 in = heart.m_82546_(base).m_82541_().m_82490_(0.25 + 0.10 * close);
                    Shapes.shard(pose, buffers, base, base.m_82549_(in).m_82520_(0, -0.08, 0),
                            eye, 0.035f, 0.95f, 0.20f, 0.22f, alpha);
                }
            }
            return true;
        }
    }

    /**
     * DRY-POINT — on an ARC, a scored line with cross-hatches at the end; on
     * a SLASH, a pair of gaping cuts with a flash and flung drops.
     */
    public static final class DryPoint implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            // Only ARC is claimed as this figure's own drawing, although standing ages SLASH
            // effects as well.
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SLASH
                    ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() == Sfx.Kind.ARC) {
                // feed runs first so the mark is set even when the asset draws the figure.
                boolean found = FoundingLooks.feed(fx, t);
                if (EffekMarks.figure(fx, "fig_dry_point_arc")) return true;
                if (!found) {
                    net.minecraft.world.phys.Vec3 c = end(fx);
                    // Side is level and crosses the flattened arc direction, so the scored line
                    // leans from high on one side of the end to low on the other.
                    net.minecraft.world.phys.Vec3 side = across(flat(end(fx).m_82546_(at(fx))));
                    net.minecraft.world.phys.Vec3 a = c.m_82549_(side.m_82490_(-0.35)).m_82520_(0, 0.45, 0),
                            z = c.m_82549_(side.m_82490_(0.35)).m_82520_(0, -0.45, 0);
                    float r = red(fx), g = green(fx), b = blue(fx);
                    Shapes.string(pose, buffers, a, z, eye, 0.020f, r, g, b, 0.9f);
                    // Up to five cross-hatches are worked in over the effect's life.
                    int worked = Math.min(5, 1 + (int) (t * 5));
                    for (int i = 0; i < worked; i++) {
                        net.minecraft.world.phys.Vec3 p = a.m_82549_(z.m_82546_(a).m_82490_(0.15 + 0.175 * i));
                        Shapes.string(pose, buffers, p.m_82549_(side.m_82490_(-0.10)).m_82520_(0, -0.07, 0),
                                p.m_82549_(side.m_82490_(0.10)).m_82520_(0, 0.07, 0), eye, 0.012f, r, g, b, 0.85f);
                    }
                }
                return true;
            }
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            float ticks = t * Math.max(1, fx.ticks());
            float r = red(fx), g = green(fx), b = blue(fx);
            net.minecraft.world.phys.Vec3 c = at(fx);
            net.minecraft.world.phys.Vec3[] ab = Deeds.plane(
                    Shapes.along(fx.yaw(), fx.pitch()), fx.roll());
            net.minecraft.world.phys.Vec3 face = Shapes.along(fx.yaw(), fx.pitch());
            double half = fx.radius() * 0.6;
            // The lips part over ticks 0 to 3, then between ticks 10 and 26 close back to a fifth
            // of their full gap.
            float part = InkCover.ramp(ticks, 0f, 3f);
            float close = Deeds.between(ticks, 10f, 26f);
            float open = part * (1f - 0.8f * close);
            float fade = 1f - Deeds.between(t, 0.85f, 1f);
            // Two cuts, each a pair of lips parting and closing again.
            for (int s = -1; s <= 1; s += 2) {
                // The two cuts sit 0.32 to either side of the centre along the second axis of the
                // plane.
                net.minecraft.world.phys.Vec3 on = c.m_82549_(ab[1].m_82490_(s * 0.32));
                int n = 12;
                java.util.List<net.minecraft.world.phys.Vec3> upper = new java.util.ArrayList<>();
                java.util.List<net.minecraft.world.phys.Vec3> lower = new java.util.ArrayList<>();
                for (int i = 0; i < n; i++) {
                    // u runs from -1 to 1 across the n points, so 1 - u² is 0 at both ends and 1
                    // in the middle. The cut gapes most at its centre while its tips stay shut.
                    double u = (double) i / (n - 1) * 2 - 1;
                    double gape = 0.18 * open * (1 - u * u);
                    net.minecraft.world.phys.Vec3 p = on.m_82549_(ab[0].m_82490_(u * half));
                    upper.add(p.m_82549_(face.m_82490_(gape)));
                    lower.add(p.m_82546_(face.m_82490_(gape)));
                }
                // A dark strip filling the gap between the lips.
                net.minecraft.world.phys.Vec3[] lens = new net.minecraft.world.phys.Vec3[n];
                float[] wide = new float[n];
                for (int i = 0; i < n; i++) {
                    double u = (double) i / (n - 1) * 2 - 1;
                    lens[i] = upper.get(i).m_82549_(lower.get(i)).m_82490_(0.5);
                    // The 0.01 floor keeps the strip from collapsing to zero width at the tips and
                    // before the cut opens.
                    wide[i] = (float) Math.max(0.01, 0.20 * open * (1 - u * u));
                }
                Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE),
                        lens, wide, n, eye, null, true, 0.32f, 0.02f, 0.03f, 0.95f * fade, 0.95f * fade);
                Shapes.ribbon(pose, buffers, upper, eye, 0.030f, Math.min(1f, r + 0.40f),
                        Math.min(1f, g + 0.20f), Math.min(1f, b + 0.20f), (1f - close) * fade);
                Shapes.ribbon(pose, buffers, lower, eye, 0.030f, Math.min(1f, r + 0.40f),
                        Math.min(1f, g + 0.20f), Math.min(1f, b + 0.20f), (1f - close) * fade);
            }
            // A flash at the moment of the cut.
            if (ticks < 3f) {
                Shapes.flare(pose, buffers, c, 0.70f * (1f - ticks / 3f) + 0.2f,
                        30f, 1f, 0.9f, 0.85f, 1f);
            }
            // Drops flung from the cut, one after another.
            for (int i = 0; i < 10; i++) {
                // Drop i starts 0.4 ticks after the previous one and flies for 15 ticks. It is
                // skipped outside that flight, so no drop rests at its start or end point.
                float go = Deeds.between(ticks, 1f + i * 0.4f, 16f + i * 0.4f);
                if (go <= 0f || go >= 1f) continue;
                double u = Shapes.hash(621, i) * 2 - 1;
                double out = (Shapes.hash(622, i) - 0.5) * 1.2;
                net.minecraft.world.phys.Vec3 p = c.m_82549_(ab[0].m_82490_(u * half * 0.8))
                        .m_82549_(face.m_82490_(out * go)).m_82520_(0, 0.25 * go - 1.1 * go * go, 0);
                InkCover.drop(pose, buffers, p, 0.090f, 0.45f, 0.03f, 0.05f, 1f - go * 0.6f);
            }
            return true;
        }
    }

    /**
     * HOBBLE — icy cuffs close round the ankles of the nearest body, with
     * frost on the ground, ice shards at each cuff and a bar between paired
     * cuffs once closed.
     */
    public static final class Hobble implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.FROST;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.FROST ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        /** Ticks for the cuffs to close. */
        static final float CLOSE_TICKS = 8f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FROST) return false;
            float ticks = t * Math.max(1, fx.ticks());
            boolean effect = EffekMarks.figure(fx, "fig_hobble_frost");
            net.minecraft.world.phys.Vec3 feet = at(fx);
            // These defaults are used when no body is near. Since 1.9 > 0.6 × 1.4, the fallback is
            // laid out as an upright body with two ankles.
            double width = 0.6, height = 1.9;
            float yaw = 0f;
            // Fit the cuffs to the nearest living body, if there is one.
            net.minecraft.world.entity.LivingEntity body = nearestLiving(feet, 1.6, null);
            if (body != null) {
                feet = body.m_20318_(partial());
                width = body.m_20205_();
                height = body.m_20206_();
                yaw = body.f_20883_;
            }
            float[] c = ice(fx);
            float close = InkCover.ramp(ticks, 0f, CLOSE_TICKS);
            float fall = Deeds.between(t, 0.9f, 1f);
            float alpha = 1f - fall;
            // Frost spreading on the ground under the feet.
            float rime = (float) Math.max(1.0, width * 1.6) * (0.4f + 0.6f * InkCover.ramp(ticks, 0f, 14f));
            if (!effect) {
                GroundDecals.lay(pose, buffers, GroundDecals.FROST[Math.abs(seedOf(at(fx))) % 2],
                        feet.m_82520_(0, 0.01, 0), rime, Shapes.hash(631, seedOf(at(fx))) * 360f,
                        0.9f, 0.97f, 1f, 0.95f * alpha);
            }
            // The ankles, laid out by the body's facing.
            double yr = Math.toRadians(yaw);
            net.minecraft.world.phys.Vec3 fwd = new net.minecraft.world.phys.Vec3(-Math.sin(yr), 0, Math.cos(yr));
            net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(Math.cos(yr), 0, Math.sin(yr));
            java.util.List<net.minecraft.world.phys.Vec3> ankles = new java.util.ArrayList<>();
            // The test is height over 1.4 × width. A body 0.6 wide and 1.8 tall is upright (1.8 >
            // 0.84); one 0.9 wide and 1.2 tall gets four legs.
            if (height > width * 1.4) {           // upright: two ankles side by side
                ankles.add(feet.m_82549_(right.m_82490_(-width * 0.22)));
                ankles.add(feet.m_82549_(right.m_82490_(width * 0.22)));
            } else {                              // otherwise four legs
                // e stays fixed while s changes, so ankles 0 and 1 share one end of the body and
                // ankles 2 and 3 the other. The bar further down joins each odd ankle to the one
                // before it, pairing them side to side. The upright branch adds its two ankles as
                // such a pair too.
                for (int e = -1; e <= 1; e += 2) {
                    for (int s = -1; s <= 1; s += 2) {
                        ankles.add(feet.m_82549_(fwd.m_82490_(e * width * 0.34))
                                .m_82549_(right.m_82490_(s * width * 0.28)));
                    }
                }
            }
            double cuff = Math.max(0.15, width * 0.24);
            for (int k = 0; k < ankles.size(); k++) {
                net.minecraft.world.phys.Vec3 ankle = ankles.get(k);
                // Each ring shrinks from 0.6 to the cuff size as the cuffs close. Cuff is at least
                // 0.15, so a narrow body still gets a visible cuff.
                float ring = (float) (cuff + (0.6 - cuff) * (1.0 - close));
                // When the effect asset draws the figure, the loop bound drops to zero. The ice
                // shards below are then the only part still drawn here.
                for (int band = 0; band < (effect ? 0 : 3); band++) {       // three rings per ankle
                    net.minecraft.world.phys.Vec3 at = ankle.m_82520_(0, 0.06 + band * 0.16 - fall * 0.1, 0);
                    Shapes.hoop(pose, buffers, at, ring * (1f - 0.1f * band) / 0.79f,
                            new net.minecraft.world.phys.Vec3(0, 1, 0), c[0], c[1], c[2], 0.95f * alpha);
                }
                // A cold flare at each ankle.
                if (!effect) Shapes.flare(pose, buffers, ankle.m_82520_(0, 0.2, 0), 0.45f * close + 0.10f,
                        ticks * 3f, c[0], c[1], c[2], 0.55f * alpha);
                // Ice shards round the rim of each cuff.
                if (close > 0.3f) {
                    for (int i = 0; i < 3; i++) {
                        double a = Math.PI * 2 / 3 * i + k * 0.7;
                        net.minecraft.world.phys.Vec3 base = ankle.m_82520_(
                                Math.cos(a) * cuff * 1.1, -0.02 - fall * 0.2, Math.sin(a) * cuff * 1.1);
                        // Shards start growing only once close passes 0.3 and reach full size when
                        // closed. The hash keeps each shard's size fixed from frame to frame.
                        float size = (float) (0.30 + 0.10 * Shapes.hash(632, k * 5 + i)) * InkCover.ramp(close, 0.3f, 1f);
                        Models.draw(pose, buffers, Models.solid(), "ice_shard_cluster",
                                base, (float) Math.toDegrees(-a) + 90f, 0f, 0f,
                                new net.minecraft.world.phys.Vec3(size, size, size), 0.6f, c[0], c[1], c[2], alpha);
                    }
                }
                // A bar between paired cuffs, once both are closed.
                if (!effect && k % 2 == 1 && close >= 1f) {
                    net.minecraft.world.phys.Vec3 a = ankles.get(k - 1).m_82520_(0, 0.14, 0),
                            z = ankle.m_82520_(0, 0.14, 0);
                    Shapes.bar(pose, buffers, a, z, eye, 0.035f, c[0], c[1], c[2], alpha);
                }
            }
            // Sparks rising from the ankles.
            for (int i = 0; i < (effect ? 0 : 6); i++) {
                // Each spark climbs once every 20 ticks (0.05 per tick), offset by its own hash.
                float rise = (ticks * 0.05f + Shapes.hash(633, i)) % 1f;
                // Sparks cycle round the ankles by index. The list is never empty, since both
                // branches add at least two ankles.
                net.minecraft.world.phys.Vec3 p = ankles.get(i % ankles.size()).m_82520_(
                        (Shapes.hash(634, i) - 0.5) * 0.4, 0.10 + rise * 0.6,
                        (Shapes.hash(635, i) - 0.5) * 0.4);
                Shapes.spark(pose, buffers, p, 0.05f, i * 60f, c[0], c[1], c[2], (1f - rise) * 0.8f * alpha);
            }
            return true;
        }
    }

    /**
     * THRESHOLD — a door rises facing along the cast: first the sill, then
     * the posts, then the lintel with a crossbar and a veil, over an
     * expanding ring at the foot.
     */
    public static final class Threshold implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        /** The door's half-width and height, in blocks. */
        static final float WIDE = 0.95f, TALL = 2.3f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            net.minecraft.world.phys.Vec3 heading = flat(Shapes.along(fx.yaw(), fx.pitch()));
            // Spin is the heading's angle about the vertical, in degrees. Heading (0, 0, 1) gives
            // 0 and (1, 0, 0) gives -90.
            float spin = (float) Math.toDegrees(Math.atan2(-heading.f_82479_, heading.f_82481_));
            // The copy keeps position, size, colour, life, figure, standing id and actor, but
            // three values are replaced with 0, 90 and spin. Only the copy goes to EffekMarks; the
            // hand-drawn door below still reads fx.
            Sfx.Effect upright = new Sfx.Effect(fx.kind(), fx.x(), fx.y(), fx.z(),
                    0f, 90f, spin, fx.radius(), fx.colorARGB(), fx.ticks(), fx.figure(), fx.standing(), fx.actor());
            if (EffekMarks.figure(upright, "fig_threshold_shockwave")) return true;
            float ticks = t * Math.max(1, fx.ticks());
            float r = red(fx), g = green(fx), b = blue(fx);
            float lr = Math.min(1f, r * 0.6f + 0.45f), lg = Math.min(1f, g * 0.6f + 0.40f),
                    lb = Math.min(1f, b * 0.6f + 0.50f);
            net.minecraft.world.phys.Vec3 foot = at(fx).m_82520_(0, 0.02, 0);
            // The door faces along the cast direction.
            net.minecraft.world.phys.Vec3 through = flat(Shapes.along(fx.yaw(), fx.pitch()));
            net.minecraft.world.phys.Vec3 side = across(through);
            float fade = 1f - Deeds.between(t, 0.9f, 1f);
            // The sill, then the posts, then the lintel rise in turn.
            float sill = InkCover.ramp(ticks, 0f, 4f);
            float posts = InkCover.ramp(ticks, 3f, 9f);
            float lintel = InkCover.ramp(ticks, 8f, 12f);
            net.minecraft.world.phys.Vec3 left = foot.m_82549_(side.m_82490_(-WIDE)),
                    rightFoot = foot.m_82549_(side.m_82490_(WIDE));
            // The sill reaches 1.25 × WIDE to each side, a quarter beyond the posts; the lintel
            // reaches 0.3 beyond them.
            Shapes.bar(pose, buffers, foot.m_82549_(side.m_82490_(-WIDE * 1.25 * sill)),
                    foot.m_82549_(side.m_82490_(WIDE * 1.25 * sill)), eye, 0.060f, lr, lg, lb, fade);
            // A flare slides back and forth along the sill.
            double run = Math.sin(ticks * 0.12);
            Shapes.flare(pose, buffers, foot.m_82549_(side.m_82490_(WIDE * run)).m_82520_(0, 0.06, 0),
                    0.35f, ticks * 4f, r, g, b, 0.8f * fade * sill);
            // The posts.
            if (posts > 0f) {
                double up = TALL * posts;
                Shapes.bar(pose, buffers, left, left.m_82520_(0, up, 0), eye, 0.070f, lr, lg, lb, fade);
                Shapes.bar(pose, buffers, rightFoot, rightFoot.m_82520_(0, up, 0), eye, 0.070f, lr, lg, lb, fade);
            }
            if (lintel > 0f) {
                net.minecraft.world.phys.Vec3 top = foot.m_82520_(0, TALL, 0);
                Shapes.bar(pose, buffers, top.m_82549_(side.m_82490_(-(WIDE + 0.3) * lintel)),
                        top.m_82549_(side.m_82490_((WIDE + 0.3) * lintel)), eye, 0.080f, lr, lg, lb, fade);
                // The crossbar, and beneath the lintel a thin breathing veil.
                net.minecraft.world.phys.Vec3 bar = foot.m_82520_(0, TALL * 0.36, 0);
                Shapes.bar(pose, buffers, bar.m_82549_(side.m_82490_(-WIDE * lintel)),
                        bar.m_82549_(side.m_82490_(WIDE * lintel)), eye, 0.050f, Math.min(1f, lr + 0.2f),
                        Math.min(1f, lg + 0.2f), Math.min(1f, lb + 0.2f), fade);
                // The veil's alpha breathes between 0.16 and 0.28.
                float breathe = 0.22f + 0.06f * (float) Math.sin(ticks * 0.2);
                Shapes.sheet(pose, buffers, foot.m_82520_(0, TALL * 0.50, 0), through,
                        WIDE, TALL * 0.50f, r, g, b, breathe * lintel * fade);
            }
            // An expanding ring at the foot over the first twelve ticks.
            if (ticks < 12f) {
                float k = 1f - ticks / 12f;
                // The ring grows from 0.4 to 0.4 plus the effect radius over twelve ticks while
                // fading.
                Shapes.hoop(pose, buffers, foot, (0.4f + fx.radius() * (1f - k))
                        / 0.79f, new net.minecraft.world.phys.Vec3(0, 1, 0), r, g, b, 0.7f * k);
            }
            return true;
        }
    }

    /**
     * STILL-WATER — a pool spreads on the ground over wet soil, with ripple
     * rings, a ring of small spikes tipped with beads at the centre and drops
     * hanging above, shrinking as it drains at the end.
     */
    public static final class StillWater implements FigureLook {
        /** The pool's radius at full spread, in blocks. */
        static final float POOL = 1.9f;

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float ticks = t * Math.max(1, fx.ticks());
            net.minecraft.world.phys.Vec3 c = at(fx).m_82520_(0, 0.03, 0);
            float spread = InkCover.ramp(ticks, 0f, 10f);
            float drain = Deeds.between(t, 0.88f, 1f);      // the pool shrinks as it drains
            // At full spread the radius is POOL = 1.9. Draining takes off up to 30%, down to 1.33
            // at the end.
            float radius = POOL * spread * (1f - 0.3f * drain);
            float alpha = 1f - drain;
            Shapes.pool(pose, buffers, Shapes.WATER, c, radius, 1.6f,
                    0.13f, 0.41f, 0.55f, 0.8f, 1f, 0.95f * alpha, 0.40f * alpha);
            // Wet soil under the pool.
            InkCover.stamp(pose, buffers, InkCover.WET_SOIL, c.m_82492_(0, 0.01, 0), radius * 1.06f,
                    Shapes.hash(641, seedOf(c)) * 360f, 0.85f, 0.85f, 0.9f, 0.45f * alpha);
            if (spread > 0.5f) {
                // Ripple rings, appearing one after another.
                float[] at = {0.30f, 0.58f, 0.84f};
                for (int i = 0; i < at.length; i++) {
                    // The ripples come in over ticks 4 to 9, 6 to 11 and 8 to 13, with peak alphas
                    // of 0.55, 0.41 and 0.27.
                    float k = InkCover.ramp(ticks, 4f + i * 2f, 9f + i * 2f);
                    Shapes.hoop(pose, buffers, c.m_82520_(0, 0.01, 0), radius * at[i] / 0.79f,
                            new net.minecraft.world.phys.Vec3(0, 1, 0), 0.78f, 0.90f, 1f,
                            (0.55f - i * 0.14f) * k * alpha);
                }
                float stood = InkCover.ramp(ticks, 6f, 10f) * alpha;
                // A ring of small spikes at the centre, each tipped with a bead.
                for (int i = 0; i < 9; i++) {
                    double a = Math.PI * 2 * i / 9;
                    net.minecraft.world.phys.Vec3 base = c.m_82520_(Math.cos(a) * 0.22, 0.02, Math.sin(a) * 0.22);
                    net.minecraft.world.phys.Vec3 lip = c.m_82520_(Math.cos(a) * 0.34,
                            0.30 + 0.08 * Shapes.hash(642, i), Math.sin(a) * 0.34);
                    Shapes.shard(pose, buffers, base, lip, eye, 0.035f, 0.75f, 0.9f, 1f, 0.9f * stood);
                    Shapes.bead(pose, buffers, lip.m_82520_(Math.cos(a) * 0.06, 0.08, Math.sin(a) * 0.06),
                            0.050f, 0.85f, 0.95f, 1f, stood);
                }
                // Drops hanging above the pool, placed by seed.
                for (int i = 0; i < 14; i++) {
                    // Angle and distance are offset by the position's seed, so pools in different
                    // spots scatter their drops differently. Height and size use the index alone
                    // and repeat from pool to pool.
                    double a = Shapes.hash(643, i + seedOf(c)) * Math.PI * 2;
                    double d = (0.3 + 0.65 * Shapes.hash(644, i + seedOf(c))) * radius;
                    net.minecraft.world.phys.Vec3 hang = c.m_82520_(Math.cos(a) * d,
                            0.35 + 0.9 * Shapes.hash(645, i), Math.sin(a) * d);
                    Shapes.bead(pose, buffers, hang, 0.045f + 0.030f * Shapes.hash(646, i),
                            0.80f, 0.93f, 1f, 0.9f * stood);
                }
            }
            // A bead of light at the centre.
            Shapes.bead(pose, buffers, c.m_82520_(0, 0.05, 0), 0.14f,
                    Math.min(1f, red(fx) * 0.5f + 0.5f), Math.min(1f, green(fx) * 0.5f + 0.5f),
                    Math.min(1f, blue(fx) * 0.5f + 0.6f), alpha);
            // A glint across the surface.
            Shapes.string(pose, buffers, c.m_82520_(-radius * 0.35, 0.02, radius * 0.25),
                    c.m_82520_(radius * 0.05, 0.02, radius * 0.40), eye, 0.030f, 0.95f, 0.98f, 1f,
                    0.6f * alpha * spread);
            return true;
        }
    }

    /**
     * HELD-SKY — a ring is lifted over the cast on four corner shafts, with
     * a haze dome under it, flares at the shaft tops and dust at their feet.
     */
    public static final class HeldSky implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        /** Height of the lifted ring at full lift, in blocks. */
        static final double HANG = 3.5;

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            float lr = Math.min(1f, r * 0.5f + 0.55f), lg = Math.min(1f, g * 0.5f + 0.50f),
                    lb = Math.min(1f, b * 0.5f + 0.55f);
            net.minecraft.world.phys.Vec3 c = at(fx);
            // Lift completes at t = 0.6; the ring also widens by up to 12% as it rises.
            float lift = InkCover.ramp(t, 0.05f, 0.6f);
            float fade = 1f - Deeds.between(t, 0.75f, 1f);
            double reach = fx.radius();
            double ring = reach * (1.0 + 0.12 * lift);
            // At full lift the ring stands 0.10 + 3.4 = 3.5 blocks up, which equals HANG. The
            // strings from the shaft tops aim at HANG + 0.2, so keep the two in step.
            net.minecraft.world.phys.Vec3 lifted = c.m_82520_(0, 0.10 + 3.4 * lift, 0);
            // A haze dome under the lifted ring.
            if (t < 0.8f) {
                // The dome is placed before the EffekMarks check, so it appears whether or not the
                // asset draws the rest.
                Shells.dome(fx, "lid", "fig_held_sky_lid_haze",
                        lifted, Sfx.UP, (float) ring, 0.35f);
            }
            if (EffekMarks.figure(fx, "fig_held_sky_shockwave")) return true;
            // The lifted ring and four corner shafts.
            Shapes.hoop(pose, buffers, lifted, (float) ring / 0.79f,
                    new net.minecraft.world.phys.Vec3(0, 1, 0), lr, lg, lb, 0.8f * fade);
            for (int i = 0; i < 4; i++) {
                double a = Math.PI / 2 * i + Math.PI / 4;
                net.minecraft.world.phys.Vec3 foot = c.m_82520_(Math.cos(a) * reach, 0.02, Math.sin(a) * reach);
                net.minecraft.world.phys.Vec3 top = c.m_82520_(Math.cos(a) * reach, 0.10 + 3.4 * lift, Math.sin(a) * reach);
                Shapes.bar(pose, buffers, foot, top, eye, 0.100f, lr, lg, lb, fade);
                // A flare at each shaft top.
                Shapes.flare(pose, buffers, top, 0.60f, t * 90f + i * 30f, r, g, b, fade);
                // Dust kicked up at the shaft feet early on.
                float kick = (t * 2.4f) % 1f;
                if (t < 0.5f) Deeds
                        .dust(pose, buffers, foot.m_82520_(0, 0.2, 0), 0.8f, kick, i * 90f, r * 0.3f, g * 0.3f, b * 0.3f, 0.8f);
                if (lift >= 1f) Shapes.string(pose, buffers, top, c.m_82520_(0, HANG + 0.2, 0), eye, 0.030f, r, g, b, 0.6f * fade);
            }
            return true;
        }
    }

    /**
     * SNARE — a cord ring with six tendrils is laid on the ground. Near the
     * end it springs: the ring tightens on the nearest living body in range
     * and the tendrils wind round it.
     */
    public static final class Snare implements FigureLook {
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        /** The snare springs this many ticks before the effect ends. */
        static final float SPRING_BEFORE = 18f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float life = Math.max(1, fx.ticks());
            float ticks = t * life;
            float r = red(fx), g = green(fx), b = blue(fx);
            float[] shade = InkCover.press(r * 0.5f + 0.2f, g * 0.3f, b * 0.5f + 0.25f, 0.12f);
            net.minecraft.world.phys.Vec3 c = at(fx).m_82520_(0, 0.03, 0);
            float laid = InkCover.ramp(ticks, 0f, 8f);
            // Spring rises from 0 to 1 over four ticks, starting SPRING_BEFORE ticks before the
            // end. With a 60-tick life, that is ticks 42 to 46.
            float spring = Deeds.between(ticks, life - SPRING_BEFORE, life - SPRING_BEFORE + 4f);
            float fade = 1f - Deeds.between(t, 0.96f, 1f);
            // Once sprung, the ring closes on the nearest living body in range.
            net.minecraft.world.entity.LivingEntity caught = spring > 0f
                    ? nearestLiving(c, fx.radius() + 0.6, null) : null;
            net.minecraft.world.phys.Vec3 centre = caught != null
                    ? caught.m_20318_(partial()) : c;
            double loop = fx.radius() * (0.35 + 0.65 * laid);
            double tight = caught != null ? Math.max(0.2, caught.m_20205_() * 0.45) : 0.25;
            // The radius blends from the laid loop to the tight size as spring goes from 0 to 1.
            // Tight is at least 0.2, and 0.25 when nothing was caught.
            double radius = loop + (tight - loop) * spring;
            double lift = 0.03 + 0.20 * spring;
            // The cord ring, drawn dark with a brighter core; it wobbles while it waits.
            int n = 30;
            java.util.List<net.minecraft.world.phys.Vec3> cord = new java.util.ArrayList<>();
            // Taking n + 1 points, with the first at angle 0 and the last at 2π, closes the loop.
            for (int i = 0; i <= n; i++) {
                double a = Math.PI * 2 * i / n;
                double wob = spring < 1f ? 0.06 * Math.sin(a * 5 + ticks * 0.1) * (1.0 - spring) : 0.0;
                // As it springs, the ring's centre slides from the laid spot to the caught body's
                // position.
                net.minecraft.world.phys.Vec3 mid = c.m_82549_(centre.m_82546_(c).m_82490_(spring));
                cord.add(mid.m_82520_(Math.cos(a) * (radius + wob),
                        lift + 0.02 * Math.sin(a * 3), Math.sin(a) * (radius + wob)));
            }
            Shapes.ribbon(pose, buffers, cord, eye, 0.050f, shade[0], shade[1], shade[2], 0.95f * fade);
            Shapes.ribbon(pose, buffers, cord, eye, 0.030f, Math.min(1f, r * 0.6f + 0.5f),
                    Math.min(1f, g * 0.5f + 0.3f), Math.min(1f, b * 0.6f + 0.55f), 0.9f * fade);
            // Six tendrils: swaying while laid, winding round the centre once sprung.
            for (int i = 0; i < 6; i++) {
                double a = Math.PI * 2 * i / 6 + 0.3;
                // Roots sit at cord indices 0, 5, 10, 15, 20 and 25, one every sixth of the loop.
                // The knot bead later sits on index 0, the first root.
                net.minecraft.world.phys.Vec3 root = cord.get(i * n / 6);
                java.util.List<net.minecraft.world.phys.Vec3> tendril = new java.util.ArrayList<>();
                for (int k = 0; k <= 8; k++) {
                    double s = k / 8.0;
                    net.minecraft.world.phys.Vec3 tip;
                    if (spring > 0f) {
                        // A wound tendril turns 1.6π (288°) around the centre while rising from
                        // 0.05 to 0.8.
                        double turn = a + s * Math.PI * 1.6;
                        double wrap = tight * (1.1 - 0.2 * s);
                        net.minecraft.world.phys.Vec3 wound = centre.m_82520_(Math.cos(turn) * wrap,
                                0.05 + s * 0.75, Math.sin(turn) * wrap);
                        net.minecraft.world.phys.Vec3 slack = root.m_82520_(Math.cos(a) * 0.12 * s,
                                s * 0.3 * laid, Math.sin(a) * 0.12 * s);
                        tip = slack.m_82549_(wound.m_82546_(slack).m_82490_(spring));
                    } else {
                        double sway = Math.sin(ticks * 0.15 + i + s * 3) * 0.3;
                        tip = root.m_82520_(Math.cos(a + sway) * 0.18 * s, s * 0.3 * laid,
                                Math.sin(a + sway) * 0.18 * s);
                    }
                    tendril.add(tip);
                }
                Shapes.ribbon(pose, buffers, tendril, eye, 0.030f, shade[0], shade[1], shade[2],
                        0.85f * fade * laid);
                if (spring > 0f) {
                    Shapes.ribbon(pose, buffers, tendril, eye, 0.012f, Math.min(1f, r * 0.6f + 0.5f),
                            Math.min(1f, g * 0.5f + 0.3f), Math.min(1f, b * 0.6f + 0.55f), 0.8f * fade * spring);
                }
            }
            // A knot bead once fully sprung.
            if (spring >= 1f) {
                net.minecraft.world.phys.Vec3 knot = cord.get(0);
                Shapes.bead(pose, buffers, knot, 0.100f, Math.min(1f, r * 0.6f + 0.4f),
                        g * 0.5f + 0.2f, b * 0.6f + 0.45f, fade);
            }
            return true;
        }
    }

    /** DEADFALL — a shadow darkens and widens while something falls, then on impact a crack, a dust ring and
     *  thrown rubble. */
    public static final class Deadfall implements FigureLook {
        /** Ticks before impact. */
        static final float LANDS = 9f;

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.FRACTURE) return false;
            float ticks = t * Math.max(1, fx.ticks());
            net.minecraft.world.phys.Vec3 c = at(fx).m_82520_(0, 0.02, 0);
            float r = red(fx), g = green(fx), b = blue(fx);
            float fade = 1f - Deeds.between(t, 0.8f, 1f);
            float landed = ticks - LANDS;
            if (landed < 0f) {                    // the fall: the shadow darkens and widens under it
                // Before LANDS only the shadow is drawn and the method returns early. The shadow
                // widens from 0.7 to 1.0 while its alpha rises from 0 to 0.55.
                float k = Math.max(0f, ticks / LANDS);
                InkCover.disc(pose, buffers, c, 0.7f + 0.3f * k, 0.05f, 0.05f, 0.06f, 0.55f * k);
                return true;
            }
            // Struck: the crack lays itself and the dust is thrown.
            float open = Math.min(1f, 0.5f + landed / 4f);
            // The seed picks one of the two crack decals and its turn, so a given spot always gets
            // the same crack.
            GroundDecals.lay(pose, buffers, GroundDecals.CRACK_RADIAL[Math.abs(seedOf(c)) % 2], c,
                    1.6f * open, Shapes.hash(651, seedOf(c)) * 360f, 1f, 1f, 1f, fade);
            if (landed < 14f) {                   // the dust ring heaving out, then settling
                float k = landed / 14f;
                Shapes.hoop(pose, buffers, c.m_82520_(0, 0.03, 0), (0.8f + 2.2f * k) / 0.79f,
                        new net.minecraft.world.phys.Vec3(0, 1, 0),
                        Math.min(1f, r * 0.4f + 0.6f), Math.min(1f, g * 0.4f + 0.55f), Math.min(1f, b * 0.4f + 0.5f), 1f - k);
                for (int i = 0; i < 14; i++) {
                    double a = Math.PI * 2 * i / 14 + Shapes.hash(652, i) * 0.4;
                    // The square root of k throws the dust out fast at first and then slows it.
                    double d = 0.7 + 1.8 * Math.sqrt(k) * (0.8 + 0.3 * Shapes.hash(653, i));
                    Deeds
                            .dust(pose, buffers, c.m_82520_(Math.cos(a) * d, 0.25, Math.sin(a) * d),
                                    0.9f, Math.min(0.99f, k * 0.9f), Shapes.hash(654, i) * 360f,
                                    0.25f, 0.22f, 0.20f, 0.95f);
                }
                // Rubble thrown outward.
                for (int i = 0; i < 12; i++) {
                    double a = Shapes.hash(655, i) * Math.PI * 2;
                    double go = 1.5 * k * (0.6 + 0.6 * Shapes.hash(656, i));
                    net.minecraft.world.phys.Vec3 p = c.m_82520_(Math.cos(a) * go,
                            0.10 + 1.4 * k * (1 - k) * (0.8 + Shapes.hash(657, i)), Math.sin(a) * go);
                    Shapes.bar(pose, buffers, p, p.m_82520_(0.06, 0.05, 0.04), eye, 0.035f, 0.36f, 0.34f, 0.33f, 1f - k * 0.5f);
                }
            }
            if (landed < 3f) Shapes.flare(pose, buffers, c.m_82520_(0, 0.2, 0), 1.2f * (1f - landed / 3f) + 0.2f, 0f, r, g, b, 1f - landed / 3f);
            return true;
        }
    }

    /** TURNING-SHELL — a curved water shell meets the strike, flashes and turns the blade aside with a spray
     *  of drops. */
    public static final class TurningShell implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SLASH;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SLASH) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            float[] water = Models.wash(0.45f + 0.3f * r, 0.72f + 0.2f * g, 1f, 0.80f);
            net.minecraft.world.phys.Vec3 c = at(fx);
            net.minecraft.world.phys.Vec3 toward = Shapes.along(fx.yaw(), fx.pitch());
            net.minecraft.world.phys.Vec3 side = across(toward);
            // Up is the cross product of side and toward, giving a third axis square to both for
            // throwing the blade aside.
            net.minecraft.world.phys.Vec3 up = side.m_82537_(toward).m_82541_();
            float stand = 1f - Deeds.between(t, 0.5f, 1f);
            float flash = 1f - Deeds.between(t, 0f, 0.35f);
            // The shell dome, set just behind the point of the strike.
            if (t < 0.9f) {
                Shells.dome(fx, "shell",
                        "fig_turning_shell_slash", c.m_82546_(toward.m_82490_(0.25)), toward, 0.95f, 0.3f);
            }
            if (EffekMarks.figure(fx, "fig_turning_slash")) return true;
            for (int ring = 1; ring <= 3; ring++) {
                double rad = 0.28 * ring;
                // Each ring sits on a sphere of radius 0.9. Rings of radius 0.28, 0.56 and 0.84
                // bow back 0.045, 0.195 and 0.577. The zero floor stops a radius above 0.9 from
                // taking the root of a negative number.
                double bow = 0.9 - Math.sqrt(Math.max(0, 0.9 * 0.9 - rad * rad));   // curved to the shell
                Shapes.hoop(pose, buffers, c.m_82546_(toward.m_82490_(bow)), (float) rad / 0.79f,
                        toward, water[0], water[1], water[2], stand * (0.9f - ring * 0.18f));
            }
            // The throw: where the blade struck, a pale flash and the blade turned aside.
            Shapes.flare(pose, buffers, c, 0.5f * flash + 0.15f, t * 120f, 1f, 1f, 1f, flash);
            float go = InkCover.ramp(t, 0f, 0.45f);
            net.minecraft.world.phys.Vec3 in = c.m_82549_(toward.m_82490_(1.2 * (1 - go)));
            net.minecraft.world.phys.Vec3 off = c.m_82549_(side.m_82490_(1.4 * go)).m_82549_(up.m_82490_(0.5 * go))
                    .m_82549_(toward.m_82490_(0.3 * go));
            Shapes.shard(pose, buffers, in, c, eye, 0.060f, 1f, 1f, 1f, 0.9f * (1 - go)); // the bright entry
            Shapes.shard(pose, buffers, c, off, eye, 0.080f, water[0], water[1], water[2],
                    0.95f * (1 - Deeds.between(t, 0.4f, 0.8f)));                            // the water, thrown back
            for (int i = 0; i < 9; i++) {
                // All nine drops share one k, so they leave together and differ only in their
                // hashed directions.
                float k = Deeds.between(t, 0.05f + 0.0f, 0.7f);
                net.minecraft.world.phys.Vec3 d = side.m_82490_(0.6 + Shapes.hash(661, i))
                        .m_82549_(up.m_82490_((Shapes.hash(662, i) - 0.3) * 1.2)).m_82549_(toward.m_82490_(Shapes.hash(663, i) * 0.4));
                net.minecraft.world.phys.Vec3 p = c.m_82549_(d.m_82490_(k * 1.1)).m_82520_(0, -0.8 * k * k, 0);
                Shapes.bead(pose, buffers, p, 0.050f, water[0], water[1], water[2], (1 - k) * 0.9f);
            }
            return true;
        }
    }

    /** LIGHT-OF-THE-BLADE — claims SLASH and ARC effects but draws nothing of its own. */
    public static final class LightOfTheBlade implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            // Returns true for SLASH and ARC without drawing anything, and false for every other
            // kind.
            return fx.kind() == Sfx.Kind.SLASH || fx.kind() == Sfx.Kind.ARC;
        }
    }

    /**
     * STANDING-COLD — on an ARC, a cold line runs level from the start to
     * below the end. On FROST, frost patches spread, a ring of ice spikes
     * rises around the centre and mist drifts round it.
     */
    public static final class StandingCold implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.FROST;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return fx.kind() == Sfx.Kind.ARC ? aged(fx, stood) : FigureLook.heldAt(fx.kind());
        }

        static final int TEETH = 12;

        /** Radius of the ring of ice spikes, in blocks. */
        static final double HOLD = 4.0;

        @Override
        public boolean draw(Sfx.Effect fx, float t, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.phys.Vec3 eye) {
            float[] c = ice(fx);
            float ticks = t * Math.max(1, fx.ticks());
            if (fx.kind() == Sfx.Kind.ARC) {
                // The result of feed is not used here: the cold line is drawn whether or not a
                // body was marked.
                FoundingLooks.feed(fx, t);
                if (EffekMarks.figure(fx, "fig_standing_cold_arc")) return true;
                net.minecraft.world.phys.Vec3 from = at(fx), to = end(fx);
                // The cold line runs level to below the end over eight ticks, gone by tick thirty.
                net.minecraft.world.phys.Vec3 foot = new net.minecraft.world.phys.Vec3(to.f_82479_, from.f_82480_, to.f_82481_);
                float run = Math.min(1f, ticks / 8f);
                float fade = 1f - Deeds.between(ticks, 12f, 30f);
                if (fade > 0f) {
                    net.minecraft.world.phys.Vec3 head = from.m_82549_(foot.m_82546_(from).m_82490_(run));
                    Shapes.string(pose, buffers, from, head, eye, 0.050f, c[0], c[1], c[2], 0.8f * fade);
                    Shapes.flare(pose, buffers, head, 0.25f, ticks * 20f, c[0], c[1], c[2], fade);
                }
                return true;
            }
            if (fx.kind() != Sfx.Kind.FROST) return false;
            net.minecraft.world.phys.Vec3 centre = at(fx).m_82520_(0, 0.01, 0);
            float reach = fx.radius();
            float spread = InkCover.ramp(ticks, 0f, 16f);
            float fade = 1f - Deeds.between(t, 0.85f, 1f);
            int seed = seedOf(centre);
            boolean effect = EffekMarks.figure(fx, "fig_standing_cold_frost");
            if (!effect) GroundDecals.lay(pose, buffers, GroundDecals.FROST[Math.abs(seed) % 2], centre,
                    reach * 0.6f * spread, Shapes.hash(671, seed) * 360f, 0.9f, 0.97f, 1f, fade);
            // Frost patches scattered around the centre.
            for (int i = 0; i < (effect ? 0 : TEETH); i++) {
                // Patches are spread by index with a hashed jitter of up to half a step. TEETH
                // sets both the patch count and the spike count.
                double a = Math.PI * 2 * (i + Shapes.hash(672, i + seed) * 0.5) / TEETH;
                double d = reach * (0.45 + 0.4 * Shapes.hash(673, i + seed)) * spread;
                GroundDecals.lay(pose, buffers, GroundDecals.FROST[i % 2],
                        centre.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d),
                        reach * 0.32f * spread, Shapes.hash(674, i + seed) * 360f, 0.9f, 0.97f, 1f, 0.9f * fade);
            }
            // A ring of ice spikes rises around the centre.
            float grow = InkCover.ramp(ticks, 6f, 18f);
            if (grow > 0f) {
                for (int i = 0; i < TEETH; i++) {
                    double a = Math.PI * 2 * i / TEETH;
                    net.minecraft.world.phys.Vec3 base = centre.m_82520_(Math.cos(a) * HOLD, 0, Math.sin(a) * HOLD);
                    float size = (float) (1.1 + 0.5 * Shapes.hash(675, i)) * grow;
                    // The yaw turns each spike to face the centre, and the -68° tilt below leans
                    // it inward.
                    float yaw = (float) Math.toDegrees(Math.atan2(-Math.sin(a), -Math.cos(a))) - 90f;
                    // Offset the model inward and up so its base meets the ground.
                    net.minecraft.world.phys.Vec3 mid = base.m_82520_(-Math.cos(a) * size * 0.18, size * 0.45, -Math.sin(a) * size * 0.18);
                    Models.draw(pose, buffers, Models.solid(), "ice_spike", mid,
                            -yaw, -68f, 0f, new net.minecraft.world.phys.Vec3(size, size, size),
                            0.6f, c[0], c[1], c[2], fade);
                }
                // A ring on the ground under the spikes.
                if (!effect) Shapes.hoop(pose, buffers, centre.m_82520_(0, 0.03, 0), 5.063291f,
                        new net.minecraft.world.phys.Vec3(0, 1, 0), c[0], c[1], c[2], 0.6f * grow * fade);
            }
            // Mist drifting slowly round the centre.
            for (int i = 0; i < (effect ? 0 : 8); i++) {
                // The mist circles at a fixed 2.2 blocks whatever the radius, turning 0.004
                // radians per tick.
                double a = Math.PI * 2 * i / 8 + ticks * 0.004;
                double d = 2.2;
                InkCover.wisp(pose, buffers,
                        centre.m_82520_(Math.cos(a) * d, 0.35, Math.sin(a) * d), 1.1f, i * 45f,
                        0.85f, 0.92f, 0.98f, 0.35f * spread * fade);
            }
            return true;
        }
    }
}
