package dev.evrevik.inkwright.client.mob;

import dev.evrevik.inkwright.common.mob.MobDefinition;

import net.minecraft.util.Mth;

/**
 * The baseline animation, for mobs with no authored channels. Two clocks
 * feed it. The locomotion clock {@link MobChannels.Inputs#limbSwing()} drives
 * limbs while the mob moves. The idle clock {@link MobChannels.Inputs#age()}
 * drives the small motions of a standing mob.
 *
 * <p>The two are blended by nothing more than {@code speed} and {@code
 * 1 - speed}. That is the whole gait: walking and idling are the same function
 * with different amplitudes, so there is no frame where the pose exists in one
 * state but not the other.
 */
public final class DefaultGait {

    /**
     * No instances; the gait is a pure function of its inputs and the pose array it adds to.
     */
    private DefaultGait() {}

    /** Adjust one bone on top of its rest pose, driven by motion alone. */
    public static void apply(MobDefinition definition, MobDefinition.Bone bone,
            MobChannels.Inputs in, float[] pose) {
        String role = bone.role();
        String name = bone.name();

        // 0.6662 scales the locomotion clock; overrides in ForgedMobModel uses the same factor, so
        // a baked walk stays in step with this gait.
        float walk = in.limbSwing() * 0.6662F;
        float speed = in.speed();
        float idle = 1.0F - speed;

        // Side and end come from the sign of the pivot. An x of exactly 0 counts as left, and a z
        // of exactly 0 counts as back.
        boolean right = bone.pivot()[0] > 0.0F;
        boolean front = bone.pivot()[2] < 0.0F;

        // Roots return here, so a root bone named "leg" or "arm" never takes a limb swing.
        if (bone.parent().isEmpty()) {
            // The root carries the body's own life: a small sway, a settling bob.
            pose[2] += Mth.m_14031_(walk) * 0.03F * speed; // roll into the step
            pose[4] += Mth.m_14031_(in.age() * 0.12F) * 0.15F * idle; // weight shift
            return;
        }

        if (role.equals("head")) {
            pose[1] += in.headYaw() * 0.017453292F;
            pose[0] += in.headPitch() * 0.017453292F;
            pose[0] += Mth.m_14031_(in.age() * 0.043F) * 0.02F * idle; // idle glance
            return;
        }

        // This test runs before the arm test, so a "limb" bone named "arm…" falls through to the
        // arm branch instead.
        if (name.startsWith("leg") || (role.equals("limb") && !name.startsWith("arm"))) {
            // Diagonal gait: opposite corners swing together.
            float phase = (right ^ front) ? 3.1415927F : 0.0F;
            pose[0] += Mth.m_14089_(walk + phase) * 0.65F * speed;
            return;
        }

        if (name.startsWith("arm")) {
            float phase = right ? 0.0F : 3.1415927F; // arms swing opposite each other
            pose[0] += Mth.m_14089_(walk + phase) * 0.35F * speed;
            pose[2] += (right ? -1 : 1) * Mth.m_14031_(in.age() * 0.067F) * 0.03F * idle;
            return;
        }

        if (role.equals("wing") || name.startsWith("wing")) {
            // Airborne beats fast and wide; on the ground only a slow flutter.
            float rate = in.onGround() ? 0.3F : 0.9F;
            float beat = Mth.m_14031_(in.age() * rate) * (in.onGround() ? 0.08F : 0.7F);
            pose[2] += right ? -beat : beat;
            return;
        }

        if (role.equals("tail") || name.startsWith("tail")) {
            // The tail sways with the stride, then adds its own waggle.
            pose[1] += Mth.m_14031_(walk) * 0.25F * speed + Mth.m_14031_(in.age() * 0.09F) * 0.08F * idle;
            return;
        }

        if (name.startsWith("ear")) {
            pose[2] += (right ? -1 : 1) * Mth.m_14031_(in.age() * 0.11F) * 0.05F * idle;
        }
    }
}
