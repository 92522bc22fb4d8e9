package dev.evrevik.inkwright.client.render.mark;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The <em>dry point</em>: a tilted rod cut along each flank of the creature,
 * with short hatches scored across it one after another while the mark is
 * mined. Near the end of the mark the rod flares wider and, when mined,
 * brighter. When not mined the rod is drawn faint and without hatches.
 */
public final class DryPointMark implements CreatureMark {
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			new ResourceLocation("inkwright", "mark_dry_point"), "main");

	/**
	 * Must match the hatch parts built in createLayer and read in the constructor. draw indexes
	 * hatches only below this count.
	 */
	private static final int HATCHES = 5;
	/** Rod length along the flank, in texels. */
	private static final float CUT_TEXELS = 16.0F;
	/** Rod cross-section along X, in texels. */
	private static final float CUT_WIDTH = 2.0F;
	/**
	 * Length of the hatch cube along Z. draw divides by it to turn a wanted hatch length into a
	 * stretch factor.
	 */
	private static final float HATCH_TEXELS = 6.0F;
	/** Tilt from vertical, degrees. */
	private static final float LEAN = 42.0F;
	/** Edge weight per block of stature. */
	private static final float WEIGHT = 0.045F;
	/**
	 * Weight is clamped to 0.022 through 0.075 blocks. Stature 1.8 gives 0.081, which is held to
	 * 0.075.
	 */
	private static final float MIN_WEIGHT = 0.022F;
	private static final float MAX_WEIGHT = 0.075F;
	/** Rod and hatch length along the flank, stature coefficient. */
	private static final float SPAN = 0.85F;
	/** Height fraction of the plate's centre. */
	private static final float MIDDLE = 0.52F;
	/** Brightness when the mark is not mined. */
	private static final float WITNESS = 0.1F;
	/** Ticks between consecutive hatches appearing. */
	private static final float HATCH_TICKS = 20.0F;
	/**
	 * The flare runs over the last 8 ticks before until(), rising from 0 to 1.
	 */
	private static final float FLARE_TICKS = 8.0F;
	private static final float FLARE_WIDTH = 2.6F;
	/**
	 * Ticks to reach full strength after from(). Before from(), arrival is 0 and nothing shows.
	 */
	private static final float FADE_IN = 3.0F;

	private final ModelPart cut;
	private final ModelPart[] hatches;

	/**
	 * root must hold "cut" and "hatch0" through "hatch4", as createLayer builds them.
	 */
	public DryPointMark(ModelPart root) {
		this.cut = root.m_171324_("cut");
		this.hatches = new ModelPart[HATCHES];
		for (int i = 0; i < HATCHES; i++) {
			this.hatches[i] = root.m_171324_("hatch" + i);
		}
	}

	/**
	 * Both cubes are centred on their origin, so the lean pivots the rod about its middle. Hatches
	 * run along Z, across the rod's Y length.
	 */
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.m_171576_();
		root.m_171599_("cut", CubeListBuilder.m_171558_()
				.m_171514_(0, 0).m_171481_(-CUT_WIDTH / 2, -CUT_TEXELS / 2, -1.0F,
						CUT_WIDTH, CUT_TEXELS, 2.0F), PartPose.f_171404_);
		for (int i = 0; i < HATCHES; i++) {
			root.m_171599_("hatch" + i, CubeListBuilder.m_171558_()
					.m_171514_(8, 8).m_171481_(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 6.0F),
					PartPose.f_171404_);
		}
		return LayerDefinition.m_171565_(mesh, 64, 64);
	}

	@Override
	public void draw(LivingEntity creature, ClientMarks.Marks marks,
			PoseStack pose, MultiBufferSource buffers,
			float partialTick, float ageInTicks) {
		ClientMarks.DryPoint held = marks.dryPoint();
		if (held == null) {
			return;
		}
		float now = creature.m_9236_().m_46467_() + partialTick;
		float elapsed = now - held.from();
		float left = held.until() - now;
		// At or after until() the mark has run out and nothing is drawn.
		if (left <= 0.0F) {
			return;
		}
		float arrival = Mth.m_14036_(elapsed / FADE_IN, 0.0F, 1.0F);
		float flare = left < FLARE_TICKS ? 1.0F - left / FLARE_TICKS : 0.0F;
		// When mined, strength reaches 2.8 at the very end (flare 1), and flare 0.75 gives 2.35.
		// When not mined it stays at 0.1 of arrival and never flares.
		float strength = arrival * (held.mine() ? 1.0F + flare * 1.8F : WITNESS);
		float weight = Mth.m_14036_(MarkFrames.stature(creature) * WEIGHT,
				MIN_WEIGHT, MAX_WEIGHT);
		// A 2-texel cube under this scale is 2/16 × 8 × weight = weight blocks wide, so the rod's
		// cross-section equals the edge weight. Stature 1.0 gives weight 0.045, unit 0.36 and
		// about 44.4 texels per block.
		float unit = weight * 8.0F;
		float length = MarkFrames.stature(creature) * SPAN;
		float texelsPerBlock = 16.0F / unit;
		// Alpha is ignored. Strength is multiplied into each channel, so a channel can exceed 1.
		float red = ((held.colorARGB() >> 16) & 0xFF) / 255.0F * strength;
		float green = ((held.colorARGB() >> 8) & 0xFF) / 255.0F * strength;
		float blue = (held.colorARGB() & 0xFF) / 255.0F * strength;
		VertexConsumer buffer = buffers.m_6299_(
				InkwrightRenderTypes.shards(CreatureMarks.SHEET_TEXTURE));
		// One hatch appears every 20 ticks, the first at once. Elapsed 45 gives 3, and from 80 on
		// all 5 show.
		int worked = held.mine() ? Math.min(HATCHES,
				(int) (elapsed / HATCH_TICKS) + 1) : 0;

		pose.m_85836_();
		MarkFrames.faceBody(pose, creature, partialTick);
		for (int side = 0; side < 2; side++) {
			float sign = side == 0 ? 1.0F : -1.0F;
			pose.m_85836_();
			// Set girth plus one weight out from each flank, at 52% of stature.
			pose.m_252880_(sign * (MarkFrames.girth(creature) + weight),
					MarkFrames.stature(creature) * MIDDLE, 0.0F);
			pose.m_85841_(unit, unit, unit);
			pose.m_252781_(Axis.f_252403_.m_252977_(LEAN));
			// Stretched by length/unit so the 16-texel rod spans exactly length blocks after the
			// unit scale.
			this.cut.f_233554_ = length / unit;
			// Width grows from 1 to 2.6 over the flare. Flare 0.75 gives 2.2.
			this.cut.f_233553_ = 1.0F + flare * (FLARE_WIDTH - 1.0F);
			this.cut.f_233555_ = this.cut.f_233553_;
			this.cut.m_104306_(pose, buffer, 15728880,
					OverlayTexture.f_118083_, red, green, blue, 1.0F);
			for (int i = 0; i < worked; i++) {
				ModelPart hatch = this.hatches[i];
				// spaced evenly along the rod
				float along = (-0.34F + 0.17F * i) * length;
				// Offsets for i = 0..4 land at -0.34, -0.17, 0, 0.17 and 0.34 of length.
				// texelsPerBlock undoes the unit scale.
				hatch.f_104201_ = along * texelsPerBlock;
				// Each hatch spans 13% of the rod length, expressed as a stretch of the 6-texel
				// cube.
				hatch.f_233555_ = length * 0.13F * texelsPerBlock / HATCH_TEXELS;
				// Hatch i appears at i × 20 ticks and dims from 1.6 to 1.0 over the next 6 ticks.
				float fresh = Mth.m_14036_((elapsed - i * HATCH_TICKS)
						/ 6.0F, 0.0F, 1.0F);
				float lit = 1.6F - 0.6F * fresh; // freshly scored is brighter
				hatch.m_104306_(pose, buffer, 15728880,
						OverlayTexture.f_118083_, red * lit, green * lit,
						blue * lit, 1.0F);
			}
			pose.m_85849_();
		}
		pose.m_85849_();
		// The rod part is shared by every creature drawn with this mark, so its per-draw values go
		// back to 1.
		this.cut.f_233553_ = 1.0F;
		this.cut.f_233554_ = 1.0F;
		this.cut.f_233555_ = 1.0F;
	}
}
