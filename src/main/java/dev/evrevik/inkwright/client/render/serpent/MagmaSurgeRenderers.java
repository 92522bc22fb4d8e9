/*
 * Renders two ground hazards as additive flame through SerpentFire, each with its own model and no
 * shadow. Wave draws one ring at the wave's interpolated radius and dims it over the last 3 blocks
 * of its reach. Vent is driven by its age. For the first 30 ticks it draws a warning ring that
 * rises and brightens. After that it draws an erupting column and a base ring, and both fade out.
 * Either renderer draws nothing when the flame mesh is missing or when SerpentVfx reports that it
 * covers the effect for this entity.
 */
package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.mob.ForgedMobModel;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.common.entity.serpent.MagmaVent;
import dev.evrevik.inkwright.common.entity.serpent.MagmaWave;
import dev.evrevik.inkwright.common.mob.MobDefinition;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Magma hazards drawn with {@link SerpentFire}: the spreading wave and the
 *  erupting vent. */
final class MagmaSurgeRenderers {

    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");

    private MagmaSurgeRenderers() {}

    /** A lava wave: an additive flame ring at the wave's current radius, fading
     *  out as it nears its reach. */
    static final class Wave extends EntityRenderer<MagmaWave> {
        private final ForgedMobModel model = new ForgedMobModel();

        Wave(EntityRendererProvider.Context context) {
            super(context);
            this.f_114477_ = 0.0F;
        }

        @Override
        public ResourceLocation m_5478_(MagmaWave wave) {
            return WHITE;
        }

        @Override
        public void m_7392_(MagmaWave wave, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            MobDefinition flame = SerpentFire.flame();
            if (flame == null || SerpentVfx.covers(wave.m_19879_(), "magma_wave")) {
                return;
            }
            float r = wave.radius(partial);
            // Fade stays at 1 until the radius comes within 3 blocks of reach, then falls to 0.
            // For reach 12 and radius 10.5 it is 0.5, which gives the ring an alpha of 0.4.
            float fade = Mth.m_14036_((wave.reach() - r) / 3f, 0.0F, 1.0F);
            VertexConsumer additive = buffers.m_6299_(InkwrightRenderTypes.additiveEntity(WHITE));
            SerpentFire.ring(model, flame, pose, additive, Vec3.f_82478_,
                    r, 0.55f, 1.4f, 0.8f * fade, wave.f_19797_ + partial);
            super.m_7392_(wave, yaw, partial, pose, buffers, light);
        }
    }

    /** The vent: a warning ring while it builds, then a flame column with a ring
     *  around its base once it erupts. */
    static final class Vent extends EntityRenderer<MagmaVent> {
        private final ForgedMobModel model = new ForgedMobModel();

        Vent(EntityRendererProvider.Context context) {
            super(context);
            this.f_114477_ = 0.0F;
        }

        @Override
        public ResourceLocation m_5478_(MagmaVent vent) {
            return WHITE;
        }

        @Override
        public void m_7392_(MagmaVent vent, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            MobDefinition flame = SerpentFire.flame();
            if (flame == null) {
                return;
            }
            float age = vent.age() + partial;
            float time = age;
            // Each phase has its own key, so SerpentVfx can take over the warning and the eruption
            // separately.
            String reveal = age < 30.0F ? "magma_vent_warn" : "magma_vent_erupt";
            if (SerpentVfx.covers(vent.m_19879_(), reveal)) {
                return;
            }
            VertexConsumer additive = buffers.m_6299_(InkwrightRenderTypes.additiveEntity(WHITE));
            if (age < 30.0F) {
                // Warning: a flickering ring that grows taller, brighter and
                // flickers faster as the eruption nears.
                float t = age / 30.0F;
                // The flicker rate rises with t, from 0.3 at the start to 1.5 at the eruption.
                // Over the same 30 ticks, ring height climbs from 0.4 to 1.0 and base alpha from
                // 0.2 to 0.8.
                float flick = 0.5f + 0.5f * Mth.m_14031_(age * (0.3f + 1.2f * t));
                SerpentFire.ring(model, flame, pose, additive, Vec3.f_82478_,
                        2.0, 0.3f, 0.4f + 0.6f * t, (0.2f + 0.6f * t) * (0.6f + 0.4f * flick), time);
            } else {
                // Eruption: a rising column and a ring, both fading out at the end.
                float up = age - 30.0F;
                // The column reaches its full 9 blocks 4 ticks after the eruption. Fade holds at 1
                // until 19 ticks after the eruption and reaches 0 at 24, so at 21.5 ticks the
                // column and the ring are both at half strength.
                float grow = Mth.m_14036_(up / 4f, 0.0F, 1.0F);
                float fade = Mth.m_14036_((24.0F - up) / 5f, 0.0F, 1.0F);
                SerpentFire.column(model, flame, pose, additive, Vec3.f_82478_,
                        1.8, 9.0 * grow, 0.85f * fade, time);
                SerpentFire.ring(model, flame, pose, additive, Vec3.f_82478_,
                        2.0, 0.45f, 1.2f, 0.7f * fade, time);
            }
            super.m_7392_(vent, yaw, partial, pose, buffers, light);
        }
    }
}
