/*
 * Draws a thrown magma glob in three parts from one shared model: the rock mesh, turned along its
 * velocity and spinning; a larger glow-only copy drawn additively as a halo; and a flame ring at
 * the spot where it will land, which brightens as the glob drops toward it. Each part is skipped
 * when its mesh is absent or when SerpentVfx reports that it covers that effect for this entity
 * id, under the keys "magma_glob" and "magma_glob_target".
 */
package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.mob.ForgedMobModel;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.common.entity.serpent.MagmaGlob;
import dev.evrevik.inkwright.common.mob.MobDefinition;
import dev.evrevik.inkwright.common.mob.MobLibrary;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The thrown piece of molten rock: the glob mesh turned along its flight and
 * spinning, with a flickering additive halo around it, and a flame ring on the
 * ground where it will land.
 */
public class MagmaGlobRenderer extends EntityRenderer<MagmaGlob> {

    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/misc/white.png");
    private static final float SIZE = 1.5f;

    /**
     * One model serves the rock, the halo and the landing ring, so each draw sets the mesh with
     * wear, and the halo puts glowOnly back before the ring uses the model.
     */
    private final ForgedMobModel model = new ForgedMobModel();

    public MagmaGlobRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F; // no shadow
    }

    @Override
    public ResourceLocation m_5478_(MagmaGlob entity) {
        return WHITE;
    }

    @Override
    public void m_7392_(MagmaGlob glob, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        MobDefinition rock = MobLibrary.object("magma_serpent_glob");
        if (rock == null) {
            return; // glob mesh not present — render nothing rather than crash
        }
        Vec3 velocity = glob.m_20184_();
        pose.m_85836_();
        pose.m_85837_(0.0, 0.45, 0.0);
        // A velocity under the 1.0e-6 threshold gives no usable heading, so the glob then keeps
        // its unturned pose and only spins.
        if (velocity.m_82556_() > 1.0e-6) {
            Vec3 forward = velocity.m_82541_();
            // When the heading is within the 0.95 threshold of vertical, a vertical reference
            // could not fix the roll, so the reference switches to (1,0,0).
            Vec3 axisUp = Math.abs(forward.f_82480_) > 0.95
                    ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            pose.m_252781_(MagmaSerpentRenderer.turnTo(forward, axisUp));
        }
        // The spin angle grows by 23 per tick of age, and partial smooths it between ticks.
        pose.m_252781_(Axis.f_252403_.m_252977_((glob.f_19797_ + partial) * 23f));
        pose.m_85841_(SIZE, SIZE, SIZE);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_85837_(0.0, -1.501, 0.0);
        model.wear(rock, null);
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(WHITE)),
                15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        if (!SerpentVfx.covers(glob.m_19879_(), "magma_glob")) {
            // The halo: the same mesh, slightly larger, drawn glow-only and additive.
            pose.m_85837_(0.0, 1.501, 0.0);
            pose.m_85841_(1.35f, 1.35f, 1.35f);
            pose.m_85837_(0.0, -1.501, 0.0);
            model.glowOnly = true;
            // Alpha swings about 0.4 by 0.12 times the wave term, so the halo pulses over time.
            float glow = 0.4f + 0.12f * Mth.m_14031_((glob.f_19797_ + partial) * 1.7f);
            model.m_7695_(pose,
                    buffers.m_6299_(InkwrightRenderTypes.additiveEntity(WHITE)),
                    15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, glow);
            model.glowOnly = false;
        }
        pose.m_85849_();

        MobDefinition flame = SerpentFire.flame();
        if (flame != null && !SerpentVfx.covers(glob.m_19879_(), "magma_glob_target")) {
            // The glob's position is blended between its previous and current tick by partial, so
            // the ring offset stays smooth between ticks.
            Vec3 at = new Vec3(
                    Mth.m_14139_(partial, glob.f_19854_, glob.m_20185_()),
                    Mth.m_14139_(partial, glob.f_19855_, glob.m_20186_()),
                    Mth.m_14139_(partial, glob.f_19856_, glob.m_20189_()));
            Vec3 land = glob.landing();
            double fall = Math.max(0.0, at.f_82480_ - land.f_82480_);
            // The fade follows the height above the landing point. At a fall of 15 blocks, alpha
            // is 0.85 - 0.5 = 0.35. Past 18 blocks it stays at the 0.25 floor, and at landing
            // height it reaches 0.85.
            float alpha = (float) Mth.m_14008_(0.85 - fall / 30.0, 0.25, 0.85);
            // land minus at gives the landing spot relative to the glob, and the 2.5-block ring is
            // centred there.
            SerpentFire.ring(model, flame, pose,
                    buffers.m_6299_(InkwrightRenderTypes.additiveEntity(WHITE)),
                    land.m_82546_(at), 2.5, 0.35f, .7f, alpha,
                    glob.f_19797_ + partial);
        }
        super.m_7392_(glob, yaw, partial, pose, buffers, light);
    }
}
