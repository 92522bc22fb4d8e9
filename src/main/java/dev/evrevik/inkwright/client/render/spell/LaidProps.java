package dev.evrevik.inkwright.client.render.spell;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.look.Shapes;
import dev.evrevik.inkwright.client.render.prop.BakedProp;
import dev.evrevik.inkwright.client.render.prop.Chains;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.common.entity.spell.SpellObjectKind;
import dev.evrevik.inkwright.common.prop.PropModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The client renderers for the laid-out spell objects, each drawn with its prop: the snare
 * (a peg whose noose tilts up while setting and before springing), the deadfall (a slab that
 * drops as its stick kicks over), the shieldwall (two ranks of shields rising out of the
 * ground), the standing pot (a pot whose lid rattles, with flickering flares), and the
 * lantern (a hanging lantern with a chain and a swaying flame). {@link #draw} returns whether
 * it drew, so a missing prop leaves the caller free to draw something else.
 */
public final class LaidProps {

    static final float SNARE_SCALE = 3.0f;
    static final float DEADFALL_SCALE = 3.0f;
    static final float SHIELD_SCALE = 1.9f;
    static final float SET_TICKS = 8.0f;      // the noose settles down over this many ticks
    static final float SPRING_TICKS = 3.0f;   // the noose lifts over this many ticks
    static final float SPRING_BEFORE = 18.0f; // ticks left when the noose starts lifting
    static final float KICK_AT = 5.0f;        // ticks before the slab starts to drop
    static final float FALL_TICKS = 4.0f;     // the drop takes this long, then the trigger hides
    static final float POT_SCALE = 1.9f;
    static final float LID_EVERY = 40.0f;     // the lid-rattle period
    static final float LID_TICKS = 12.0f;     // how long each rattle lasts
    static final float LANTERN_SCALE = 1.1f;
    static final double LANTERN_HANG = 1.6;   // height of the chain's top end

    private LaidProps() {
    }

    /**
     * True for the kinds drawn by a prop here — the snare, the deadfall, the shieldwall,
     * the standing pot and the lantern.
     */
    public static boolean owns(SpellObjectKind kind) {
        // Keep this in step with the cases in draw, which returns false for any other kind.
        return kind == SpellObjectKind.SNARE || kind == SpellObjectKind.DEADFALL
                || kind == SpellObjectKind.SHIELDWALL || kind == SpellObjectKind.STANDING_POT
                || kind == SpellObjectKind.LANTERN;
    }

    /** Draws with white flares. */
    public static boolean draw(SpellObjectKind kind, PoseStack pose, MultiBufferSource buffers,
                               float age, int life, float fade, int light) {
        return draw(kind, pose, buffers, age, life, fade, light, 0xFFFFFFFF);
    }

    /** Draw the kind's prop at its emitter frame; false for non-prop kinds or a missing prop. {@code
     * argb} tints the flares of the pot and lantern. */
    public static boolean draw(SpellObjectKind kind, PoseStack pose, MultiBufferSource buffers,
                               float age, int life, float fade, int light, int argb) {
        return switch (kind) {
            case SNARE -> snare(pose, buffers, age, life, fade, light);
            case DEADFALL -> deadfall(pose, buffers, age, fade, light);
            case SHIELDWALL -> shieldwall(pose, buffers, age, fade, light);
            case STANDING_POT -> standingPot(pose, buffers, age, fade, light, argb);
            case LANTERN -> lantern(pose, buffers, age, fade, light, argb);
            default -> false;
        };
    }

    /**
     * The alpha byte is ignored; transparency comes from fade alone.
     */
    private static float red(int argb) {
        return ((argb >> 16) & 0xFF) / 255f;
    }

    private static float green(int argb) {
        return ((argb >> 8) & 0xFF) / 255f;
    }

    private static float blue(int argb) {
        return (argb & 0xFF) / 255f;
    }

    /**
     * The pot on the ground: its lid rattles for a while every forty ticks, and two
     * tinted flares flicker at its mouth.
     */
    static boolean standingPot(PoseStack pose, MultiBufferSource buffers, float age,
                               float fade, int light, int argb) {
        BakedProp pot = Props.get("pot");
        if (pot == null) {
            return false;
        }
        // The lid rattles during the first 12 ticks of each 40-tick period. At age 45, lift is 5
        // and the lid is 5/12 through its motion.
        float lift = age % LID_EVERY;  // the rattle follows the object's age
        Props.Placement p = Props.at(0, 0, 0)
                .facing(new Vec3(0, 0, 1))
                .scale(POT_SCALE)
                .light(light)
                .alpha(fade);
        PropModel.Motion lid = pot.motion("lid");
        // Without a lid motion the pot is still drawn, just with no rattle.
        if (lid != null && lift < LID_TICKS) {
            p.turn(lid, lid.angle(lift / LID_TICKS));
        }
        Props.draw(pot, pose, buffers, p);
        // Both sines lie in -1..1, so flicker stays between 0.6 and 1.0.
        float flicker = 0.8f + 0.2f * Mth.m_14031_(age * 0.7f) * Mth.m_14031_(age * 0.23f + 1.0f);
        Shapes.localFlare(pose, buffers, new Vec3(0, 0.08, 0), 0.55f * flicker, age * 1.5f,
                red(argb), green(argb), blue(argb), 0.8f * fade);
        Shapes.localFlare(pose, buffers, new Vec3(0, 0.12, 0), 0.35f, 0.0f,
                red(argb), green(argb), blue(argb), 0.45f * fade * flicker);
        return true;
    }

    /**
     * The lantern: the body, a chain from its bail up to the hanging point, and a swaying
     * flame made of a tinted flare, a pale core and a wide tinted glow.
     */
    static boolean lantern(PoseStack pose, MultiBufferSource buffers, float age,
                           float fade, int light, int argb) {
        BakedProp lamp = Props.get("lantern");
        if (lamp == null) {
            return false;
        }
        Props.draw(lamp, pose, buffers, Props.at(0, 0, 0).facing(new Vec3(0, 0, 1))
                .scale(LANTERN_SCALE).light(light).alpha(fade));
        // The bail height scales with the prop. At 1.1 the chain runs from 1.045 up to
        // LANTERN_HANG.
        double bail = 0.95 * LANTERN_SCALE;
        Chains.links(pose, buffers, new Vec3(0, bail, 0), new Vec3(0, LANTERN_HANG, 0),
                0.0, 0.9f, light, fade, 0);
        // Two sine waves give the flame an irregular sway.
        float sway = Mth.m_14031_(age * 0.9f) * 0.5f + Mth.m_14031_(age * 2.3f) * 0.3f;
        Vec3 flame = new Vec3(sway * 0.01, 0.30625 * LANTERN_SCALE, 0);
        float size = 0.22f + 0.03f * sway;
        Shapes.localFlare(pose, buffers, flame.m_82520_(0, 0.03, 0), size, sway * 8.0f,
                red(argb), green(argb), blue(argb), 0.95f * fade);
        Shapes.localFlare(pose, buffers, flame, 0.08f, 0.0f, 1f, 0.97f, 0.85f, 0.95f * fade);
        Shapes.localFlare(pose, buffers, flame, 0.5f, 0.0f,
                red(argb), green(argb), blue(argb), 0.28f * fade);
        return true;
    }

    static boolean snare(PoseStack pose, MultiBufferSource buffers, float age, int life,
                         float fade, int light) {
        BakedProp noose = Props.get("noose_peg");
        if (noose == null) {
            return false;
        }
        // A life of zero or less means no set end, so the time left stays far above SPRING_BEFORE
        // and the noose never lifts.
        float left = life > 0 ? life - age : Float.MAX_VALUE;
        float tilt;
        if (age < SET_TICKS) {
            float f = age / SET_TICKS;
            // The noose eases down from 80 degrees at age 0 to flat at age 8. At age 4, f is 0.5
            // and the tilt is 60 degrees.
            tilt = 80.0f * (1.0f - f * f);
        } else if (left < SPRING_BEFORE) {
            // The noose lifts from 0 to 80 degrees while the time left falls from 18 to 15 ticks,
            // then stays up. At 16.5 ticks left it is at 40 degrees.
            tilt = 80.0f * Mth.m_14036_((SPRING_BEFORE - left) / SPRING_TICKS, 0.0f, 1.0f);
        } else {
            tilt = 0.0f;
        }
        Props.draw(noose, pose, buffers, Props.at(0, 0, 0).facing(new Vec3(0, 0, 1))
                .turn("noose", tilt, 0.0f, 0.0f).scale(SNARE_SCALE).light(light).alpha(fade));
        return true;
    }

    static boolean deadfall(PoseStack pose, MultiBufferSource buffers, float age,
                            float fade, int light) {
        BakedProp slab = Props.get("deadfall");
        if (slab == null) {
            return false;
        }
        // The stick kicks over in 2 ticks, from age 5 to 7, and the slab falls over 4, from age 5
        // to 9. At age 7, fall is 0.5, so down is 0.25 and the slab is at -7 degrees.
        float kicked = Mth.m_14036_((age - KICK_AT) / 2.0f, 0.0f, 1.0f);
        float fall = Mth.m_14036_((age - KICK_AT) / FALL_TICKS, 0.0f, 1.0f);
        float down = fall * fall; // eases in, speeding up as it falls
        Props.Placement p = Props.at(0, 0, 0).facing(new Vec3(0, 0, 1))
                .turn("slab", -28.0f * down, 0.0f, 0.0f)
                .turn("stick", 0.0f, 0.0f, 79.0f * kicked)
                .scale(DEADFALL_SCALE).light(light).alpha(fade);
        if (fall >= 1.0f) {
            p.hide("trigger"); // gone once the slab has landed
        }
        Props.draw(slab, pose, buffers, p);
        return true;
    }

    static boolean shieldwall(PoseStack pose, MultiBufferSource buffers, float age,
                              float fade, int light) {
        BakedProp shield = Props.get("shield");
        if (shield == null) {
            return false;
        }
        double width = 0.875 * SHIELD_SCALE;
        double step = width * 0.86; // neighbouring shields overlap a little
        for (int row = 0; row < 2; row++) {
            int count = row == 0 ? 5 : 4;
            for (int i = 0; i < count; i++) {
                // Positions are centred on the line. Five shields sit at -2..2 steps and four at
                // -1.5..1.5, so the back rank sits in the gaps of the front rank.
                double x = (i - (count - 1) / 2.0) * step;
                // Centre outwards along the line, and the second rank a beat behind the first.
                int order = Math.abs(i * 2 - (count - 1));
                float rise = Mth.m_14036_((age - order * 1.5f - row * 4.0f) / 6.0f, 0.0f, 1.0f);
                // Ease out of the ground.
                float up = 1.0f - (1.0f - rise) * (1.0f - rise);
                double y = row == 0 ? 0.05 : width * 0.78;
                double z = row == 0 ? (i & 1) * 0.07 : -0.28 - (i & 1) * 0.07;
                float lean = (i & 1) == 0 ? 3.0f : -3.0f;
                // Shields fan outward by 2 degrees per unit of x, on top of the alternating
                // 3-degree lean.
                float yaw = lean + (float) (x * 2.0);
                Props.Placement p = Props.at(x, y - (1.0 - up) * width, z)
                        .facing(new Vec3(Math.sin(Math.toRadians(yaw)), 0,
                                Math.cos(Math.toRadians(yaw))))
                        .pitch(row == 0 ? 4.0f : 14.0f)
                        .scale(SHIELD_SCALE).light(light)
                        .alpha(fade * (rise > 0.0f ? 1.0f : 0.0f));
                Props.draw(shield, pose, buffers, p);
            }
        }
        return true;
    }
}
