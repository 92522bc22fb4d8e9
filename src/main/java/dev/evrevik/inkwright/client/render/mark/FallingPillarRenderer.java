/*
 * Draws falling pillar entities by passing rendering straight to the base entity renderer. The
 * constructor zeroes the shadow radius, and the texture lookup reports one fixed sheet for every
 * pillar.
 */
package dev.evrevik.inkwright.client.render.mark;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.entity.mark.FallingPillarEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders {@link FallingPillarEntity}.
 */
public class FallingPillarRenderer extends EntityRenderer<FallingPillarEntity> {

	// ── Texture ───────────────────────────────────────────────────────────────
	private static final ResourceLocation TEXTURE = new ResourceLocation(
			"inkwright", "textures/entity/circle/rim/falling_pillar.png");

	public FallingPillarRenderer(EntityRendererProvider.Context context) {
		super(context);
		// no shadow
		this.f_114477_ = 0f;
	}

	@Override
	public void m_7392_(FallingPillarEntity pillar, float yaw, float partialTick,
						PoseStack pose, MultiBufferSource buffer, int packedLight) {
		// No pillar geometry is drawn here; only the base renderer's own work runs.
		super.m_7392_(pillar, yaw, partialTick, pose, buffer, packedLight);
	}

	// ── EntityRenderer boilerplate ──────────────────────────────────────────

	@Override
	public ResourceLocation m_5478_(FallingPillarEntity pillar) {
		// The same texture comes back for every pillar, whatever its state.
		return TEXTURE;
	}

}
