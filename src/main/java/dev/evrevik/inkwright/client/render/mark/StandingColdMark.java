package dev.evrevik.inkwright.client.render.mark;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.look.Models;
import dev.evrevik.inkwright.client.vfx.VfxMesh;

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
import net.minecraft.world.phys.Vec3;

/**
 * Standing Cold: an ice shard cluster rising over the creature and a ring of rime crystals on the ground around
 * it. It grows in from the moment the mark is set and shrinks away over its last ticks.
 */
public final class StandingColdMark implements CreatureMark {

	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			new ResourceLocation("inkwright", "mark_standing_cold"), "main");

	private static final int NEEDLES = 6;
	private static final int RIME_SEGMENTS = 14;

	/** Where the rime's crystals stand around the spot, in texels out from it. */
	private static final int RIME_RADIUS = 20;
	private static final float NEEDLE_TEXELS = 24;

	/** Tilt of alternate needles up and down, in degrees. */
	private static final float TILT = 19;

	/** Ticks the mark takes to grow to full size. */
	private static final float GROW_TICKS = 14;

	/** Ticks over which the mark fades before it ends. */
	private static final float FADE_OUT = 10;

	/** How far the mark has grown before the barbs start to grow. */
	private static final float BARB_AT = 0.42F;

	/** Scale on the creature's reach. */
	private static final float SPREAD = 1.0F;
	private static final float MIDDLE = 0.5F;

	/** Degrees per tick the mark turns. */
	private static final float SPIN = 0.22F;

	private final ModelPart star;
	private final ModelPart rime;
	private final ModelPart[] needles;
	private final ModelPart[] barbs;

	public StandingColdMark(ModelPart root) {
		star = root.m_171324_("star");
		rime = root.m_171324_("rime");
		needles = new ModelPart[NEEDLES];
		// Four barbs per needle, stored flat at i * 4 + b. The names read here must match those
		// built in createLayer.
		barbs = new ModelPart[NEEDLES * 4];
		for (int i = 0; i < NEEDLES; i++) {
			needles[i] = star.m_171324_("needle" + i);
			for (int b = 0; b < 4; b++) barbs[i * 4 + b] = needles[i].m_171324_("barb" + i + "_" + b);
		}
	}

	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.m_171576_();

		PartDefinition star = root.m_171599_("star", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		// Each needle is three narrowing boxes laid along +Z, yawed around the star and tilted alternately.
		for (int i = 0; i < NEEDLES; i++) {
			// Six needles spaced evenly around the circle, one every 60 degrees.
			float theta = (float) (Math.PI * 2 * i / NEEDLES);
			float tilt = (float) Math.toRadians(i % 2 == 0 ? TILT : -TILT);
			PartDefinition needle = star.m_171599_("needle" + i,
					CubeListBuilder.m_171558_()
							.m_171514_(0, 32).m_171481_(-2, -2, 0, 4, 4, 8)
							.m_171514_(0, 44).m_171481_(-1.5F, -1.5F, 8, 3, 3, 7)
							.m_171514_(0, 53).m_171481_(-1, -1, 15, 2, 2, 9),
					PartPose.m_171423_(0, 0, 0, tilt, -theta, 0));

			// Two barbs at the first joint splay sideways, two at the second splay up and down.
			for (int b = 0; b < 4; b++) {
				boolean inner = b < 2;
				float side = b % 2 == 0 ? 1 : -1;
				float along = inner ? 8 : 15;
				// Inner barbs are yawed and outer barbs pitched, both by ±1.05 radians.
				float yaw = inner ? side * 1.05F : 0;
				float pitch = inner ? 0 : side * 1.05F;
				needle.m_171599_("barb" + i + "_" + b,
						CubeListBuilder.m_171558_().m_171514_(16, 44).m_171481_(-1, -1, 0, 2, 2, 6),
						PartPose.m_171423_(0, 0, along, pitch, yaw, 0));
			}
		}

		// A ring of small crystals laid along the circle, every third one set a texel higher.
		PartDefinition rime = root.m_171599_("rime", CubeListBuilder.m_171558_(), PartPose.f_171404_);
		for (int i = 0; i < RIME_SEGMENTS; i++) {
			// Fourteen crystals, roughly 25.7 degrees apart.
			float theta = (float) (Math.PI * 2 * i / RIME_SEGMENTS);
			rime.m_171599_("rime" + i,
					CubeListBuilder.m_171558_().m_171514_(22, 32).m_171481_(-1.5F, -1, -1, 3, 2, 2),
					PartPose.m_171423_(
							Mth.m_14089_(theta) * RIME_RADIUS, i % 3 == 0 ? -1 : 0,
							Mth.m_14031_(theta) * RIME_RADIUS, 0, WatermarkMark.tangent(theta), 0));
		}

		return LayerDefinition.m_171565_(mesh, 64, 64);
	}

	@Override
	public void draw(LivingEntity creature, ClientMarks.Marks marks, PoseStack pose, MultiBufferSource buffers,
					 float partialTick, float ageInTicks) {
		ClientMarks.StandingCold cold = marks.standingCold();
		if (cold == null) return;

		// Timed on the level's game time, not the creature's age, so from and until must be in
		// that same clock.
		float now = (float) creature.m_9236_().m_46467_() + partialTick;
		float elapsed = now - cold.from();
		float left = cold.until() - now;
		// Nothing is drawn once until has passed.
		if (left <= 0) return;

		// Cubed ease-out, so the growth arrives quickly and then settles.
		float raw = Mth.m_14036_(elapsed / GROW_TICKS, 0, 1);
		// Example: raw 0.5 gives 1 - 0.125 = 0.875.
		float grow = 1 - (1 - raw) * (1 - raw) * (1 - raw);
		// Falls from 1 to 0 over the last FADE_OUT ticks.
		float release = Mth.m_14036_(left / FADE_OUT, 0, 1);
		// As release falls, the needles shrink toward 15% of their grown size rather than to
		// nothing.
		float extent = grow * (0.15F + 0.85F * release);

		// Example: fully grown with release 0.5 gives 1 × (0.35 + 0.325) = 0.675.
		float strength = 0.45F + 0.55F * grow;
		strength *= 0.35F + 0.65F * release;
		float spread = MarkFrames.reach(creature) * SPREAD;
		// Only the RGB bytes are used. The alpha byte of colorARGB is ignored.
		float spotR = (cold.colorARGB() >> 16 & 0xFF) / 255F * strength;
		float spotG = (cold.colorARGB() >> 8 & 0xFF) / 255F * strength;
		float spotB = (cold.colorARGB() & 0xFF) / 255F * strength;

		// Barbs only start once the mark is partly grown, and the outer pair later still.
		float barbGrowth = Mth.m_14036_((grow - BARB_AT) / (1 - BARB_AT), 0, 1);
		for (int i = 0; i < NEEDLES; i++) {
			needles[i].f_233555_ = Math.max(0.02F, extent);
			for (int b = 0; b < 4; b++) {
				float when = b < 2 ? 0 : 0.35F;
				float out = Mth.m_14036_((barbGrowth - when) / (1 - when), 0, 1);
				barbs[i * 4 + b].f_233555_ = Math.max(0.02F, out * release);
			}
		}

		VertexConsumer buffer = buffers.m_6299_(
				InkwrightRenderTypes.additiveEntity(CreatureMarks.SHEET_TEXTURE));

		// Pairs with the final pop. The inner push and pop keep the rime's lift, squash and turn
		// away from anything drawn after it.
		pose.m_85836_();

		// An ice shard cluster around the creature's middle, turning slowly.
		float height = spread * 2.2F * extent;
		Models.frame(pose, buffers, Models.solid(), "ice_shard_cluster",
				new VfxMesh.Frame(
						new Vec3(0, MarkFrames.stature(creature) * MIDDLE - height * 0.35, 0),
						spun(ageInTicks * SPIN, true), new Vec3(0, 1, 0), spun(ageInTicks * SPIN, false),
						new Vec3(height, height, height)),
				0.6F, (cold.colorARGB() >> 16 & 0xFF) / 255F, (cold.colorARGB() >> 8 & 0xFF) / 255F,
				(cold.colorARGB() & 0xFF) / 255F, 1);

		// Example: girth 0.3, fully grown, release 1 gives 0.3 × 1.45 = 0.435.
		float rimeScale = MarkFrames.girth(creature) * 1.45F * (0.35F + 0.65F * grow) * release;
		pose.m_85836_();
		// Lifted just off the ground and turning the other way at half speed.
		pose.m_252880_(0, 0.02F, 0);
		// Flattened to 60% on Y so the ring lies low on the ground.
		pose.m_85841_(rimeScale, rimeScale * 0.6F, rimeScale);
		pose.m_252781_(Axis.f_252436_.m_252977_(-ageInTicks * SPIN * 0.5F));
		rime.m_104306_(pose, buffer, 15728880, OverlayTexture.f_118083_,
				spotR * 0.8F, spotG * 0.8F, spotB * 0.8F, 1);
		pose.m_85849_();

		pose.m_85849_();
	}

	/**
	 * Returns two perpendicular unit vectors on the XZ plane. At 0 degrees right is (1, 0, 0) and
	 * the other is (0, 0, 1); their dot product is always zero.
	 */
	private static Vec3 spun(float degrees, boolean right) {
		double radians = Math.toRadians(degrees);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		return right ? new Vec3(cos, 0, -sin) : new Vec3(sin, 0, cos);
	}
}
