package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.aura.AuraVfx;
import dev.evrevik.inkwright.client.render.AuraSwordMesh;
import dev.evrevik.inkwright.common.entity.AuraSpearEntity;

import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Draws the thrown aura spear pointing along its flight, spinning while it homes, and keeps
 * its flight effect attached to it.
 *
 * <p>Everything turns on {@link #flightOf}: the mesh is oriented along that direction and
 * the flight effect faces it.</p>
 */
public class AuraSpearRenderer extends EntityRenderer<AuraSpearEntity> {

    /** How far the mesh is shifted back along its length so its middle sits on the entity. */
    static final float MIDDLE = 0.603F;

    public AuraSpearRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(AuraSpearEntity spear, float yaw, float partial, PoseStack pose,
                      MultiBufferSource buffers, int light) {
        // Worked out once so the mesh and the flight effect face the same way.
        Vec3 flight = flightOf(spear, partial);
        boolean home = spear.returning();

        // Point the spear along its flight, and spin it about that line while it homes.
        pose.m_85836_();
        // The flight alignment comes first, so the spin below turns about local Y, which now lies
        // along the flight. Example: 25 ticks is 1.25 s, times 720 gives 900, mod 360 leaves 180
        // degrees.
        pose.m_252781_(flatToTheSide(flight));
        if (home) {
            pose.m_252781_(Axis.f_252436_.m_252977_((spear.f_19797_ + partial) / 20.0F * HOMING_SPIN % 360.0F));
        }
        // Applied after the rotations, so the shift runs back along the spear's own length.
        pose.m_252880_(0.0F, -MIDDLE, 0.0F);
        // Uses a fixed light value rather than the light passed in.
        AuraSwordMesh.renderHeld(pose, buffers, 15728880);
        pose.m_85849_();

        // Keep the flight effect keyed to the spear's UUID; a homing spear uses its own effect.
        if (AuraVfx.inLevel()) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Only true when a local player exists and owns the spear. The null check keeps an
            // ownerless spear from matching when there is no player.
            boolean mine = minecraft.f_91074_ != null && spear.m_19749_() == minecraft.f_91074_;
            // The key stays the spear's UUID, so switching to homing changes the effect name under
            // the same key.
            AuraVfx.hold(spear.m_20148_(), home ? "aura_spear_homing" : "aura_spear_flight",
                    ParticleEmitter.Type.WORLD,
                    AuraVfx.facing(spear.m_20318_(partial), flight, 0.0, false, lightOf(spear)), mine);
        }

        super.m_7392_(spear, yaw, partial, pose, buffers, light);
    }

    /**
     * The effect's brightness: a base, raised by strength and control, each clamped to 0..1.
     *
     * @param spear the spear in flight
     * @return its brightness for the flight effect
     */
    static double lightOf(AuraSpearEntity spear) {
        // The result runs from 0.7 to 1.15. Strength 2 and control -1 clamp to 1 and 0, giving
        // 1.0.
        float strength = Mth.m_14036_(spear.strength(), 0.0F, 1.0F);
        float control = Mth.m_14036_(spear.control(), 0.0F, 1.0F);
        return 0.7 + 0.3 * strength + 0.15 * control;
    }

    /**
     * Builds a rotation whose Y axis follows the flight, with the side axis kept level where
     * the flight allows it.
     *
     * @param flight the direction the spear is going
     * @return the rotation for the mesh
     */
    static Quaternionf flatToTheSide(Vec3 flight) {
        Vec3 y = flight.m_82541_();
        // The level axis across the flight.
        Vec3 z = y.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (z.m_82556_() < 1.0E-6) {
            // Flying straight up or down: fall back to the X axis.
            z = new Vec3(1.0, 0.0, 0.0);
        }
        // Normalising z makes y, z and their cross product an orthonormal basis, which
        // setFromNormalized requires.
        z = z.m_82541_();
        // Completes a right-handed basis.
        Vec3 x = y.m_82537_(z);
        // JOML takes these arguments column by column, so x, y and z become columns and the mesh's
        // own Y axis is carried onto the flight.
        Matrix3f turn = new Matrix3f(
                (float) x.f_82479_, (float) x.f_82480_, (float) x.f_82481_,
                (float) y.f_82479_, (float) y.f_82480_, (float) y.f_82481_,
                (float) z.f_82479_, (float) z.f_82480_, (float) z.f_82481_);
        return new Quaternionf().setFromNormalized(turn);
    }

    /**
     * Culls against the spear's box grown by {@link #CULL_REACH}.
     */
    @Override
    public boolean m_5523_(AuraSpearEntity spear, Frustum frustum, double x, double y, double z) {
        // The entity's own render check runs first. After that, an entity flagged to skip culling
        // is always drawn.
        if (!spear.m_6000_(x, y, z)) {
            return false;
        }
        // The box grows by CULL_REACH on every side before it is tested against the frustum.
        return spear.f_19811_ || frustum.m_113029_(spear.m_6921_().m_82400_(CULL_REACH));
    }

    /**
     * The direction the spear is flying: its motion while it moves, otherwise its
     * interpolated facing.
     */
    public static Vec3 flightOf(AuraSpearEntity spear, float partial) {
        Vec3 motion = spear.m_20184_();
        // A squared speed above 1e-10 (about 1e-5 blocks per tick) counts as moving. Slower than
        // that, the direction comes from the facing.
        if (motion.m_82556_() > 1.0E-10) {
            return motion.m_82541_();
        }
        // Interpolated angles, converted from degrees to radians.
        float yRot = Mth.m_14179_(partial, spear.f_19859_, spear.m_146908_()) * 0.017453292F;
        float xRot = Mth.m_14179_(partial, spear.f_19860_, spear.m_146909_()) * 0.017453292F;
        // This is always unit length. Yaw 0 and pitch 0 give (0, 0, 1), and yaw 90 gives (1, 0,
        // 0).
        return new Vec3(
                Mth.m_14031_(yRot) * Mth.m_14089_(xRot),
                Mth.m_14031_(xRot),
                Mth.m_14089_(yRot) * Mth.m_14089_(xRot));
    }

    /** Degrees per second the spear spins while homing. */
    static final float HOMING_SPIN = 720.0F;

    /** How far the culling box is grown around the spear. */
    static final double CULL_REACH = 1.2;

    @Override
    public ResourceLocation m_5478_(AuraSpearEntity spear) {
        return AuraSwordMesh.TEXTURE;
    }
}
