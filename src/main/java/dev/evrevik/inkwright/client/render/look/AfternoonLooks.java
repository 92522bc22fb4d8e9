package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.LooseItems;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Figure looks for the afternoon books (Upon Quickening, The Whetted Edge,
 * The Second Spring, The Kindling, The Standing Pot, The Turned Table,
 * The Loan, The Named Hand, The Stand-In), one {@link FigureLook} each.
 */
public final class AfternoonLooks {

    private AfternoonLooks() {
    }

    private static float red(Sfx.Effect fx) {
        // The channel is taken from the packed colour and scaled to 0 to 1. For 0xFF336699, red is
        // 0x33 = 51, giving 0.2. The alpha byte is never read.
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

    // ========================================================================
    //  Upon Quickening — a stem rising and branching into leaves
    // ========================================================================

    /** A stem growing up, three branches opening, pale leaves and pollen drifting off the crown. */
    public static final class Quickening implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case ARC -> {
                    Vec3 base = at(fx);
                    // The height is the radius scaled by the f_82480_ component of the aim,
                    // floored at 0.2. Any component below 0.2 still gives a fifth of the radius:
                    // radius 5 gives at least 1.
                    float height = fx.radius() * (float) Math.max(0.2, Shapes.along(fx.yaw(), fx.pitch()).f_82480_);
                    // The age is at least t, even when ticks is 0 or negative.
                    float age = t * Math.max(1, fx.ticks());
                    // The stem reaches full height at t of about 0.45, just as the leaves begin.
                    float grow = Math.min(1f, t * 2.2f);
                    float alpha = Shapes.envelope(t, 0.02f, 0.25f);
                    Vec3 crown = base.m_82520_(0, height * grow, 0);
                    // The stem
                    Shapes.ribbon(pose, buffers, List.of(base, base.m_82520_(0, height * grow * 0.5, 0), crown),
                            eye, 0.09f + 0.13f * grow, r * 0.7f, g * 0.6f, b * 0.45f, alpha * 0.9f);
                    if (t > 0.25f) {
                        // Three branches spreading from the crown
                        float spread = Math.min(1f, (t - 0.25f) * 3f);
                        for (int i = 0; i < 3; i++) {
                            // The three branches are 120 degrees apart, turned 0.4 radians off the
                            // x axis.
                            double ang = i * Math.PI * 2 / 3 + 0.4;
                            Vec3 tip = crown.m_82520_(Math.cos(ang) * height * 0.35 * spread, height * 0.3 * spread,
                                    Math.sin(ang) * height * 0.35 * spread);
                            Shapes.ribbon(pose, buffers,
                                    List.of(crown,
                                            crown.m_82549_(tip.m_82546_(crown).m_82490_(0.5))
                                                    .m_82520_(0, 0.1 * spread, 0), tip),
                                    eye, 0.05f + 0.05f * spread, r * 0.7f, g * 0.6f, b * 0.45f, alpha * 0.85f);
                        }
                    }
                    if (t > 0.45f) {
                        // Leaves burst out and fall; pollen rises through them
                        float k = (t - 0.45f) / 0.55f;
                        float lr = Shapes.wash(r, 0.7f) * 0.9f + 0.1f;
                        float lg = Shapes.wash(g, 0.5f);
                        float lb = Shapes.wash(b, 0.7f) * 0.9f + 0.1f;
                        for (int i = 0; i < 18; i++) {
                            // Each property uses its own seed (881 to 886), so a leaf's angle,
                            // reach and lift don't move together.
                            double ang = Shapes.hash(881, i) * Math.PI * 2;
                            // The reach outward is full by k = 0.5.
                            double out = (0.4 + Shapes.hash(882, i)) * height * 0.5 * Math.min(1.0, k * 2.0);
                            Vec3 leaf = crown.m_82520_(Math.cos(ang) * out,
                                    height * 0.25 + 0.6 * k - 1.4 * k * k + Shapes.hash(883, i) * 0.4,
                                    Math.sin(ang) * out);
                            Shapes.sprite(pose, buffers, Shapes.LEAF_PALE, (int) (age * 0.4f + i) % 7, leaf, 0.26f,
                                    age * 8f + i * 20f, false, lr, lg, lb, (1f - k * 0.6f) * alpha);
                        }
                        for (int i = 0; i < 8; i++) {
                            // % 1 wraps each mote back to the crown once it has climbed its full
                            // 1.2.
                            float up = (k * 1.5f + Shapes.hash(884, i)) % 1f;
                            Vec3 mote = crown.m_82520_((Shapes.hash(885, i) - 0.5) * height * 0.6, up * 1.2,
                                    (Shapes.hash(886, i) - 0.5) * height * 0.6);
                            // Multiplying by 7.99 rather than 8 keeps the frame at 7 or below,
                            // even when up approaches 1.
                            Shapes.sprite(pose, buffers, Shapes.POLLEN, (int) (up * 7.99f), mote, 0.18f, 0f, true,
                                    1f, 1f, 1f, alpha * 0.9f);
                        }
                    }
                }
                case SHOCKWAVE -> // a widening fan around the caster
                        Shapes.fan(pose, buffers, at(fx), new Vec3(1, 0, 0), eye, 4, 360f,
                                fx.radius() * (0.4f + t * 0.6f), 0.04f, r, g, b, (1 - t) * 0.7f);
                default -> {
                    // An unhandled kind reports nothing drawn. Every handled kind returns true.
                    return false;
                }
            }
            return true;
        }
    }

    // ========================================================================
    //  The Whetted Edge — a glass shard run along the slash
    // ========================================================================

    /** A shard travelling along the slash, sparking where it grinds. */
    public static final class WhettedEdge implements FigureLook {

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The slash plays once; other kinds hold
            return fx.kind() == Sfx.Kind.SLASH
                    ? CraftProps.oneShot(stood, 24, 0.8f)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SLASH;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SLASH -> {
                    // Fall back to a drawn shard only when neither the crafted
                    // piece nor the effect shows
                    boolean effect = EffekMarks.figure(fx, "fig_whetted_edge_slash");
                    // The hand-drawn shard appears only when both the crafted piece and the effect
                    // report nothing drawn.
                    if (!CraftProps.whettedEdge(pose, buffers, fx, t, eye, !effect)
                            && !effect) {
                            Vec3 hand = at(fx);
                            Vec3 dir = Shapes.along(fx.yaw(), fx.pitch()).m_82490_(fx.radius());
                            // The shard starts half the reach behind the hand and grows by t. At t
                            // = 1 its tip sits half the reach ahead, so the blade is centred on
                            // the hand.
                            Vec3 start = hand.m_82546_(dir.m_82490_(0.5));
                            Vec3 tip = start.m_82549_(dir.m_82490_(t));
                            Shapes.shard(pose, buffers, start, tip, eye, 0.018f, r, g, b, 0.85f);
                            Shapes.shard(pose, buffers, tip.m_82546_(dir.m_82490_(0.08)),
                                    tip.m_82549_(dir.m_82490_(0.08)), eye, 0.06f, r, g, b, 1f - t * 0.5f);
                            Shapes.sparks(pose, buffers, tip, 7, 5, 0.22f, t, 0.09f, r, g, b, (1 - t) * 0.9f);
                        }
                }
                // Returning true with nothing drawn still counts SHOCKWAVE as handled.
                case SHOCKWAVE -> {
                } // drawn by nothing of our own
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // ========================================================================
    //  The Second Spring — water rising through transparent steel
    // ========================================================================

    /** Pooled rings rising one after another, and a post jetting up. */
    public static final class SecondSpring implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // The pooled water, rising
                    for (int i = 0; i < 4; i++) {
                        // Ring i starts at t = 0.15 * i (0, 0.15, 0.3, 0.45). It reaches the full
                        // radius once rise passes about 0.77, and it fades as rise grows.
                        float rise = t - i * 0.15f;
                        if (rise <= 0) {
                            continue;
                        }
                        Shapes.hoop(pose, buffers, at(fx), fx.radius() * Math.min(1f, rise * 1.3f),
                                r, g, b, (1 - rise) * 0.55f);
                    }
                }
                case BURST -> // the water jets up
                        Shapes.post(pose, buffers, at(fx), eye, 0.15f + 0.45f * t, 0.04f, r, g, b, 1f - t * 0.5f);
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // ========================================================================
    //  The Kindling — deadwood catching in five places
    // ========================================================================

    /** Five lit splinters fanning from the hand, and sparks bursting outward. */
    public static final class Kindling implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case BURST -> // sparks flaring out
                        Shapes.sparks(pose, buffers, at(fx), 11, 8, 0.3f, t * 2f, 0.07f, r, g, b, (1 - t) * 0.8f);
                case FRACTURE -> {
                    // Five lit splinters spreading from the hand, one after another
                    Vec3 hand = at(fx);
                    for (int i = 0; i < 5; i++) {
                        // Splinter i starts at t = 0.16 * i and is fully out at (1 + 0.8 * i) / 5,
                        // which is 0.84 for the last one.
                        float place = Math.max(0, Math.min(1, t * 5f - i * 0.8f));
                        // The five splinters sit at -90, -45, 0, 45 and 90 degrees. Their heights
                        // step by 0.12, from -0.24 to +0.24.
                        double ang = Math.toRadians(-90 + i * 45);
                        Vec3 spot = hand.m_82520_(Math.cos(ang) * place * 0.9, (i - 2) * 0.12, Math.sin(ang) * place * 0.9);
                        Shapes.string(pose, buffers, spot.m_82520_(0, -0.3, 0), spot.m_82520_(0, 0.3, 0),
                                eye, 0.05f, r, g, b, (1 - t) * 0.9f);
                    }
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // ========================================================================
    //  The Standing Pot — steam over water kept simmering
    // ========================================================================

    /** Steam rising over the pot, and a kiln flare. */
    public static final class StandingPot implements FigureLook {

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // SHOCKWAVE loops its phase every 12 units of stood: 6 gives 0.5, and 12 gives 0
            // again.
            return fx.kind() == Sfx.Kind.SHOCKWAVE ? (stood / 12f) % 1f : FigureLook.heldAt(fx.kind());
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case SHOCKWAVE -> {
                    // Steam puffs over the pot when it is loaded, rising rings
                    // otherwise; the heat shimmer stands either way
                    if (Props.get("pot") != null) {
                        float s = CraftProps.clock(fx, t);
                        for (int i = 0; i < 4; i++) {
                            // Each puff loops once every 30 units of the clock. The four puffs are
                            // a quarter of a loop apart.
                            float up = (s / 30f + i / 4f) % 1f;
                            Vec3 puff = at(fx).m_82520_(Math.sin(up * 5 + i) * 0.12, 1.35 + up * 1.3,
                                    Math.cos(up * 4 + i) * 0.12);
                            Shapes.bead(pose, buffers, puff, 0.16f + up * 0.3f, 0.92f, 0.92f, 0.9f,
                                    (1 - up) * 0.3f);
                        }
                        Shapes.shimmer(pose, at(fx).m_82520_(0, 0.7, 0), eye, 2.4f, 0.5f, 0.06f,
                                fx.standing() != 0 ? 1f : Shapes.envelope(t, 0.12f, 0.3f));
                        return true;
                    }
                    // Steam climbing from the still water, over and over
                    for (int i = 0; i < 3; i++) {
                        float up = (t + i / 3f) % 1f;
                        Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.9 + up * 1.2, 0),
                                0.35f + up * 0.5f, r, g, b, (1 - up) * 0.35f);
                    }
                    Shapes.shimmer(pose, at(fx).m_82520_(0, 0.7, 0), eye, 2.4f, 0.5f, 0.06f,
                            fx.standing() != 0 ? 1f : Shapes.envelope(t, 0.12f, 0.3f));
                }
                case FLAME -> // a kiln flare
                        Shapes.flare(pose, buffers, at(fx).m_82520_(0, 0.4, 0), 0.35f + t * 0.2f,
                                t * 90f, r, g, b, (1 - t) * 0.9f);
                case HAZE -> {
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // ========================================================================
    //  The Turned Table — an item flying in an arc, a plate laid flat
    // ========================================================================

    /** A loose item flipping along the arc; the plate laid flat with a spreading ring. */
    public static final class TurnedTable implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case ARC -> {
                    // The nearby item arcing from hand to point, flipping as it goes
                    boolean effect = EffekMarks.figure(fx, "fig_turned_table_arc");
                    Vec3 from = at(fx);
                    Vec3 to = from.m_82549_(Shapes.along(fx.yaw(), fx.pitch()).m_82490_(fx.radius()));
                    float along = PropLooks.ease(t);
                    Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(along))
                            .m_82520_(0, Math.sin(t * Math.PI) * 0.6, 0);
                    ItemStack held = LooseItems.near(from, 0.9);
                    // The item is always offered for drawing. The bead stands in only when no item
                    // was drawn and no effect shows.
                    if (!LooseItems.draw(
                            held, pose, buffers, at.m_82520_(0, 0.1, 0), t * 540f, 0.85f, Props.lightAt(at))
                            && !effect) {
                        Shapes.bead(pose, buffers, at, 0.14f, r, g, b, 1f - t);
                    }
                    // With the effect showing, the trail is skipped but the item still flies.
                    if (effect) {
                        break;
                    }
                    List<Vec3> arc = new ArrayList<>();
                    for (int i = 0; i <= 12; i++) {
                        // The trail samples 13 points from 0 up to t, so it always ends at the
                        // item's current spot. The same lift, sin(rk * pi) * 0.6, peaks at 0.6 at
                        // rk = 0.5.
                        float rk = t * i / 12f;
                        arc.add(from.m_82549_(to.m_82546_(from).m_82490_(PropLooks.ease(rk)))
                                .m_82520_(0, Math.sin(rk * Math.PI) * 0.6, 0));
                    }
                    Shapes.ribbon(pose, buffers, arc, eye, 0.03f, r, g, b, (1 - t) * 0.6f);
                }
                case SHOCKWAVE -> {
                    // The plate laid flat facing the eye; a ring spreads from it
                    // unless the effect shows
                    boolean effect = EffekMarks.figure(fx, "fig_turned_table_shockwave");
                    Vec3 c = at(fx);
                    Vec3 face = PropLooks.toEye(c, eye);
                    if (Props.draw("name_plate", pose, buffers,
                            Props.at(c.m_82520_(0, 0.02, 0)).facing(face).pitch(90f)
                                    .scale(1.6f))
                            && !effect) {
                        float spread = PropLooks.ease(t);
                        // The ring starts at 0.3 and eases out to 0.3 plus the radius.
                        Shapes.hoop(pose, buffers, c.m_82520_(0, 0.03, 0), 0.3f + fx.radius() * spread,
                                r, g, b, (1 - t) * 0.5f);
                        break;
                    }
                    // Props.draw runs before effect is checked, so the plate is drawn whether or
                    // not the effect shows. With the plate drawn and the effect showing, this
                    // returns true and the ring is skipped. With no plate, the result is whatever
                    // the effect reported.
                    return effect;
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // ========================================================================
    //  The Loan — a line thrown tight with beads sliding off it
    // ========================================================================

    /** A taut thread, and beads dropping from it as it fades. */
    public static final class Loan implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case ARC -> {
                    Vec3 from = at(fx);
                    Vec3 to = from.m_82549_(Shapes.along(fx.yaw(), fx.pitch()).m_82490_(fx.radius()));
                    Shapes.string(pose, buffers, from, to, eye, 0.09f, r, g, b, (1 - t) * 0.9f);
                    // Four beads spaced along the line, sinking as it fades
                    for (int i = 0; i < 4; i++) {
                        // The beads sit at 0.2, 0.4, 0.6 and 0.8 of the way along the line, moved
                        // by t * 1.4.
                        Vec3 hand = from.m_82549_(to.m_82546_(from).m_82490_(0.2 + i * 0.2)).m_82492_(0, t * 1.4, 0);
                        Shapes.bead(pose, buffers, hand, 0.1f, r, g, b, (1 - t) * 0.7f);
                    }
                }
                case BURST -> // the write-off flash
                        Shapes.hoop(pose, buffers, at(fx), 0.25f + t * 0.3f, 1f, 0f, 0f, r, g, b, (1 - t) * 0.8f);
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // ========================================================================
    //  The Named Hand — written plates on a circle, a seat assigned
    // ========================================================================

    /** Name plates turning on a circle, the spear run through a written plate. */
    public static final class NamedHand implements FigureLook {

        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SHOCKWAVE
                    || fx.kind() == Sfx.Kind.HAZE;
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            // The effect key is built from the kind's name lowercased with Locale.ROOT, so ARC
            // gives "fig_named_hand_arc" under any default locale. It is queried for every kind,
            // even ones that fall to the default branch.
            boolean mark = EffekMarks.figure(fx, "fig_named_hand_" + fx.kind().name().toLowerCase(Locale.ROOT));
            switch (fx.kind()) {
                case ARC -> {
                    // The plate stands before the caster; the spear runs through the name
                    Vec3 from = at(fx);
                    Vec3 dir = Shapes.along(fx.yaw(), fx.pitch());
                    // The plate stands one block out along the aim, whatever the radius.
                    Vec3 plate = from.m_82549_(dir.m_82490_(1.0));
                    Vec3 face = PropLooks.flat(dir);
                    float hold = PropLooks.fadeFrom(t, 0.7f);
                    if (!Props.draw("name_plate", pose, buffers,
                            Props.at(plate).facing(face).alpha(hold))) {
                        // Without the plate, nothing else is drawn for ARC. The result then
                        // depends only on whether the effect showed.
                        return mark;
                    }
                    // The name burns in before the spear runs through it
                    PropLooks.written(pose, buffers, eye, plate, face, 0.2f,
                            new float[]{0f}, Math.min(1f, t * 2.5f), 0.014f, r, g, b, hold);
                    if (!mark) {
                        Vec3 thrown = from.m_82549_(dir.m_82490_(fx.radius()));
                        // The spear is drawn as six beads from the plate out to the full reach,
                        // and only when no effect shows.
                        Shapes.beads(pose, buffers, Shapes.line(plate, thrown, 6), 0.05f, r, g, b, (1 - t) * 0.5f);
                    }
                }
                case SHOCKWAVE -> {
                    // Plates set on a slow turning circle around the caster
                    Vec3 c = at(fx).m_82520_(0, 1.0, 0);
                    boolean stood = true;
                    for (int i = 0; i < 6; i++) {
                        // The six plates are 60 degrees apart, and the whole circle turns 0.8
                        // radians over the effect.
                        double ang = i * Math.PI / 3 + t * 0.8;
                        Vec3 slot = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                        // Plain &= rather than && keeps every plate drawn even after one fails.
                        // stood ends false if any of the six did not draw.
                        stood &= Props.draw("name_plate", pose, buffers,
                                Props.at(c.m_82549_(slot.m_82490_(0.8))).facing(slot).scale(0.7f));
                    }
                    // Only when a plate is missing and no effect shows does the circle report
                    // nothing drawn.
                    if (!stood && !mark) {
                        return false;
                    }
                }
                case HAZE -> {
                    // The written plate hangs between the caster and the eye
                    Vec3 c = at(fx);
                    Vec3 face = PropLooks.toEye(c, eye);
                    // The plate hangs 0.45 from the caster toward the eye. Its writing completes
                    // at t of about 0.33.
                    Vec3 hung = c.m_82549_(face.m_82490_(0.45));
                    float hold = PropLooks.fadeFrom(t, 0.8f);
                    if (!Props.draw("name_plate", pose, buffers,
                            Props.at(hung).facing(face).scale(0.9f).alpha(hold))) {
                        // Returning true with no plate stops any other drawing for HAZE, even
                        // though nothing shows.
                        return true; // the plate hangs or nothing does
                    }
                    PropLooks.written(pose, buffers, eye, hung, face, 0.18f,
                            new float[]{0f}, Math.min(1f, t * 3f), 0.012f, r, g, b, hold * 0.8f);
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // ========================================================================
    //  The Stand-In — a wave thrown out, a turning ring
    // ========================================================================

    /** A fading wave along the aim, a tilting ring, and a shard with sparks. */
    public static final class StandIn implements FigureLook {

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            float r = red(fx), g = green(fx), b = blue(fx);
            switch (fx.kind()) {
                case ARC -> {
                    // A wave running out from the hand, flattening as it fades
                    Vec3 from = at(fx);
                    Vec3 to = from.m_82549_(Shapes.along(fx.yaw(), fx.pitch()).m_82490_(fx.radius()));
                    // The first size argument shrinks from 0.5 to 0 as t runs out.
                    Shapes.wave(pose, buffers, from, to, eye, 0.5f * (1 - t), 1.5f, 0f, 0.08f, r, g, b, 0.9f);
                }
                case SHOCKWAVE -> // a ring tilting back and forth
                        Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 1.0, 0), fx.radius() * 0.6f,
                                (float) Math.cos(t * 4), 0f, (float) Math.sin(t * 4), r, g, b, (1 - t) * 0.8f);
                case BURST -> { // the shouted tell
                    Vec3 where = at(fx);
                    // The shard runs from 0.8 above the point down to it.
                    Shapes.shard(pose, buffers, where.m_82520_(0, 0.8, 0), where, eye, 0.07f, r, g, b, 1f - t);
                    Shapes.sparks(pose, buffers, where, 5, 10, 0.5f, t * 2f, 0.08f, r, g, b, (1 - t) * 0.9f);
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
    }
}
