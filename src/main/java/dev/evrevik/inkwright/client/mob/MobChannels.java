/*
 * Evaluates authored animation channels against live creature inputs and writes the results into a
 * pose array with six slots. apply walks each channel named by an axis, index maps that name to a
 * slot, and evaluate adds up the channel's terms on top of its rest value. Inputs supplies the
 * gate weights and drivers.
 */
package dev.evrevik.inkwright.client.mob;

import dev.evrevik.inkwright.common.mob.MobDefinition;

import java.util.Map;

import net.minecraft.util.Mth;

// turns a channel recipe into live pose values a sample at a time.

public final class MobChannels {

    private MobChannels() {}

    // the values a channel can read
    public record Inputs(float limbSwing, float speed, float age,
                         float headYaw, float headPitch, boolean onGround) {
        /**
         * An unknown gate name weighs 1, which leaves the term ungated; swim runs from 0.35 at
         * speed 0 to 1.0 at speed 1.
         */
        float gate(String gate) {
            return switch (gate) {
                case "speed" -> speed;
                case "idle" -> 1.0F - speed;
                case "air" -> onGround ? 0 : 1;
                case "ground" -> onGround ? 1 : 0;
                case "swim" -> 0.35F + speed * 0.65F;
                default -> 1;
            };
        }

        /**
         * Only "walk" reads limbSwing, scaled by 0.6662; every other driver name, unknown ones
         * included, runs on age.
         */
        float driver(String name) {
            return switch (name) {
                case "walk" -> limbSwing * 0.6662F;
                default -> age;
            };
        }
    }

    // write each authored channel's value into the pose array
    public static void apply(MobDefinition.Channels channels, Inputs in, float[] pose) {
        // Axes with no authored channel keep whatever the array already held, and unknown axis
        // names are skipped.
        for (Map.Entry<String, MobDefinition.Channel> entry : channels.axes().entrySet()) {
            int i = index(entry.getKey());
            if (i < 0) continue;
            pose[i] = evaluate(entry.getValue(), in);
        }
    }

    public static float evaluate(MobDefinition.Channel channel, Inputs in) {
        float v = channel.rest();
        for (MobDefinition.Term term : channel.terms()) {
            switch (term.kind()) {
                case "wave" -> {
                    float angle = in.driver(term.driver()) * term.freq() + term.phase();
                    // Any trig value other than "cos" falls through to the other function.
                    float trig = term.trig().equals("cos") ? Mth.m_14089_(angle) : Mth.m_14031_(angle);
                    v += trig * term.amp() * in.gate(term.gate());
                }
                // lift adds a constant offset. For example, amp 0.2 gated by "air" adds 0.2 only
                // while the creature is off the ground.
                case "lift" -> v += term.amp() * in.gate(term.gate());
                case "spin" -> v += in.driver(term.driver()) * term.amp() * in.gate(term.gate());
                // Head angles are converted from degrees to radians before scaling, so amp 1
                // follows the head one to one.
                case "yaw" -> v += in.headYaw * 0.017453292F * term.amp();
                case "pitch" -> v += in.headPitch * 0.017453292F * term.amp();
                // Unknown term kinds add nothing.
                default -> { }
            }
        }
        return v;
    }

    public static int index(String axis) {
        // Slots 0 to 2 hold x, y and z, and slots 3 to 5 hold px, py and pz, so the pose array
        // needs at least six entries.
        return switch (axis) {
            case "x" -> 0;
            case "y" -> 1;
            case "z" -> 2;
            case "px" -> 3;
            case "py" -> 4;
            case "pz" -> 5;
            default -> -1;
        };
    }
}
