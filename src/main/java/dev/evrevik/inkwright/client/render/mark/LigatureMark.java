package dev.evrevik.inkwright.client.render.mark;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.look.Shapes;
import dev.evrevik.inkwright.client.render.prop.Chains;
import dev.evrevik.inkwright.client.render.prop.Props;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The <em>ligature</em>: a slowly turning collar around the creature's waist
 * and, toward a living partner, a two-strand cord between the two waists.
 * When the chain prop is available the tie is drawn as chain instead.
 */
public final class LigatureMark implements CreatureMark {
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			new ResourceLocation("inkwright", "mark_ligature"), "main");

	/**
	 * Ten 10-texel segments sit on a 16-texel radius. The circumference is about 100.5 texels, so
	 * the segments close into a ring with almost no gap.
	 */
	private static final int SEGMENTS = 10;
	/**
	 * 16 texels is one block, so after the pose scale by collarRadius the ring radius is
	 * collarRadius blocks.
	 */
	private static final int COLLAR_RADIUS = 16;
	/**
	 * The link cube is 3×3×6 texels, which is 0.1875 by 0.375 blocks. cord scales against these
	 * sizes.
	 */
	private static final float LINK_LENGTH = 6.0F;
	private static final float LINK_THICKNESS = 3.0F;
	/** Collar radius as a multiple of the creature's girth. */
	private static final float COLLAR_WIDTH = 1.15F;
	/** Collar radius floor, block-units. */
	private static final float MIN_COLLAR = 0.24F;
	/** Links per block of cord length. */
	private static final float LINKS_PER_BLOCK = 5.0F;
	private static final int MIN_LINKS = 6;
	private static final int MAX_LINKS = 48;
	/**
	 * The cord's midpoint dip as a fraction of span. Span 3 dips 0.39 blocks.
	 */
	private static final float SAG = 0.13F;
	/** Strand turns per block of cord length. */
	private static final float TWIST_PER_BLOCK = 0.55F;
	private static final float TAU = (float) (Math.PI * 2);
	private static final float FADE_IN = 4.0F;
	private static final float FADE_OUT = 20.0F;

	private final ModelPart collar;
	private final ModelPart link;

	/**
	 * root must hold "collar", with its segments, and "link", as createLayer builds them.
	 */
	public LigatureMark(ModelPart root) {
		this.collar = root.m_171324_("collar");
		this.link = root.m_171324_("link");
	}

	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.m_171576_();
		PartDefinition collar = root.m_171599_("collar", CubeListBuilder.m_171558_(), PartPose.f_171404_);
		for (int i = 0; i < SEGMENTS; i++) {
			// segments placed around the ring, each turned to the ring's tangent
			float theta = (float) (2 * Math.PI * i / SEGMENTS);
			collar.m_171599_("seg" + i, CubeListBuilder.m_171558_()
							.m_171514_(0, 0).m_171481_(-5.0F, -1.0F, -1.0F, 10.0F, 2.0F, 2.0F),
					PartPose.m_171423_(Mth.m_14089_(theta) * COLLAR_RADIUS, 0.0F,
							Mth.m_14031_(theta) * COLLAR_RADIUS, 0.0F,
							WatermarkMark.tangent(theta), 0.0F));
		}
		root.m_171599_("link", CubeListBuilder.m_171558_()
						.m_171514_(0, 8).m_171481_(-LINK_THICKNESS / 2, -LINK_THICKNESS / 2, 0.0F,
								LINK_THICKNESS, LINK_THICKNESS, LINK_LENGTH),
				PartPose.f_171404_);
		return LayerDefinition.m_171565_(mesh, 64, 64);
	}

	@Override
	public void draw(LivingEntity creature, ClientMarks.Marks marks,
			PoseStack pose, MultiBufferSource buffers,
			float partialTick, float ageInTicks) {
		ClientMarks.Ligature tie = marks.ligature();
		if (tie == null) {
			return;
		}
		float now = creature.m_9236_().m_46467_() + partialTick;
		float strength = MarkFrames.envelope(now - tie.from(), tie.until() - tie.from(),
				FADE_IN, FADE_OUT);
		// A strength of zero or below means the mark is outside its lifetime or fully faded.
		if (strength <= 0.0F) {
			return;
		}
		float red = ((tie.colorARGB() >> 16) & 0xFF) / 255.0F * strength;
		float green = ((tie.colorARGB() >> 8) & 0xFF) / 255.0F * strength;
		float blue = (tie.colorARGB() & 0xFF) / 255.0F * strength;
		float waist = MarkFrames.stature(creature) * 0.5F;
		// Girth 0.3 gives 0.345. Thin creatures get at least 0.24.
		float collarRadius = Math.max(MIN_COLLAR, MarkFrames.girth(creature) * COLLAR_WIDTH);
		// The partner may be absent on this client. Then only the collar is drawn.
		Entity partner = creature.m_9236_().m_6815_(tie.partnerId());
		// Whenever the chain prop exists, the chain form replaces the collar and cord entirely.
		if (Props.get("chain_link") != null) {
			Vec3 here = MarkFrames.renderPosition(creature, partialTick);
			Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(here);
			// only the lower entity id draws the shared chain; a partner
			// that is not living gets none
			LivingEntity other = partner instanceof LivingEntity o
					&& creature.m_19879_() < partner.m_19879_() ? o : null;
			Vec3 there = other == null ? null
					: MarkFrames.renderPosition(other, partialTick).m_82546_(here)
							// the partner's waist, relative to this creature
							.m_82520_(0, MarkFrames.stature(other) * 0.5, 0);
			// light sampled at this creature's waist
			int light = Props.lightAt(here.m_82520_(0, waist, 0));
			// All points passed here are relative to this creature's render position.
			chained(pose, buffers, eye, new Vec3(0, waist, 0),
					collarRadius, there, ageInTicks, strength, tie.colorARGB(), light);
			return;
		}
		VertexConsumer buffer = buffers.m_6299_(
				InkwrightRenderTypes.shards(CreatureMarks.SHEET_TEXTURE));
		// the collar, turning slowly
		pose.m_85836_();
		// The inner level holds the collar's scale and turn, so the cord starts from an unscaled,
		// unrotated frame.
		pose.m_85836_();
		pose.m_252880_(0, waist, 0);
		pose.m_85841_(collarRadius, collarRadius, collarRadius);
		// 0.6 per tick, in the same degrees as LEAN, makes one turn every 600 ticks.
		pose.m_252781_(Axis.f_252436_.m_252977_(ageInTicks * 0.6F));
		this.collar.m_104306_(pose, buffer, 15728880,
				OverlayTexture.f_118083_, red, green, blue, 1.0F);
		pose.m_85849_();
		// Same rule as the chain form: only the lower id of a pair draws the cord, so it is never
		// drawn twice.
		if (partner instanceof LivingEntity other && creature.m_19879_() < partner.m_19879_()) {
			cord(creature, other, pose, buffer, partialTick, ageInTicks,
					waist, red, green, blue);
		}
		pose.m_85849_();
	}

	/**
	 * The tie's chain form: a loop of links around the collar and, when there
	 * is a partner, a sagging chain to it with a trace of the tie's colour and
	 * a highlight travelling along it. The caller owns the pose stack.
	 */
	public static void chained(PoseStack pose, MultiBufferSource buffers, Vec3 eye,
			Vec3 waist, float collarRadius, Vec3 there, float ageInTicks,
			float strength, int colorARGB, int light) {
		// Collar radius 0.345 gives 0.759. The result stays within 0.7 to 1.2.
		float scale = Mth.m_14036_(collarRadius * 2.2F, 0.7F, 1.2F);
		// Full opacity once strength reaches about 0.71.
		float alpha = Math.min(1.0F, strength * 1.4F);
		Chains.loop(pose, buffers, waist, new Vec3(0, 1, 0),
				collarRadius, scale, ageInTicks * 0.6F, light, alpha);
		if (there == null) {
			return;
		}
		double span = there.m_82546_(waist).m_82553_();
		// A partner at the same waist point gets only the loop.
		if (span < 0.001) {
			return;
		}
		// a partner straight above or below falls back to the X axis
		Vec3 flat = new Vec3(there.f_82479_ - waist.f_82479_, 0,
				there.f_82481_ - waist.f_82481_);
		Vec3 out = flat.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : flat.m_82541_();
		// Both ends are pushed out by collarRadius along the horizontal direction, so the chain
		// runs between the collar rims rather than their centres.
		Vec3 from = waist.m_82549_(out.m_82490_(collarRadius));
		Vec3 to = there.m_82546_(out.m_82490_(collarRadius));
		double sag = span * 0.13F;
		Chains.links(pose, buffers, from, to, sag, scale, light, alpha, 0);
		// a trace of the tie's colour running the line
		float red = ((colorARGB >> 16) & 0xFF) / 255.0F;
		float green = ((colorARGB >> 8) & 0xFF) / 255.0F;
		float blue = (colorARGB & 0xFF) / 255.0F;
		List<Vec3> line = new ArrayList<>();
		// Nine samples make eight segments along the same curve as the links.
		for (int i = 0; i <= 8; i++) {
			line.add(Chains.hang(from, to, sag, i / 8.0));
		}
		Shapes.ribbon(pose, buffers, line, eye,
				0.05F, red, green, blue, 0.75F * strength);
		// one highlight travels the run
		double at = (ageInTicks * 0.035F) % 1.0F;
		Vec3 a = Chains.hang(from, to, sag, Math.max(0, at - 0.06));
		Vec3 b = Chains.hang(from, to, sag, Math.min(1, at + 0.06));
		Shapes.string(pose, buffers, a, b, eye,
				0.06F, red, green, blue, 0.8F * strength);
	}

	/**
	 * Draws in the pose frame of from, running from its waist to the waist of to.
	 */
	private void cord(LivingEntity from, LivingEntity to, PoseStack pose, VertexConsumer buffer,
			float partialTick, float ageInTicks, float waist, float red, float green, float blue) {
		// endpoints relative to this creature's position
		Vec3 here = MarkFrames.renderPosition(from, partialTick);
		Vec3 there = MarkFrames.renderPosition(to, partialTick);
		float farWaist = MarkFrames.stature(to) * 0.5F;
		double dx = there.f_82479_ - here.f_82479_;
		double dy = (there.f_82480_ + farWaist) - (here.f_82480_ + waist);
		double dz = there.f_82481_ - here.f_82481_;
		double span = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Coincident waists give no direction to aim links along.
		if (span < 1.0e-4) {
			return;
		}
		// link count grows with the cord's length, within bounds
		int links = Mth.m_14045_(Math.round((float) span * LINKS_PER_BLOCK),
				MIN_LINKS, MAX_LINKS);
		float sag = (float) span * SAG;
		// Span 3 winds each strand 1.65 turns.
		float twist = (float) span * TWIST_PER_BLOCK;
		// thickness follows the thinner creature's girth, clamped
		float thickness = Mth.m_14036_(Math.min(MarkFrames.girth(from),
				MarkFrames.girth(to)) * 0.34F, 0.03F, 0.085F);
		// Stretch of the 3-texel (0.1875 block) cube. Thickness 0.068 gives about 0.36.
		float thickScale = thickness / (LINK_THICKNESS / 16.0F);
		// two strands twisted about the cord's axis
		float separation = thickness * 1.7F;
		for (int strand = 0; strand < 2; strand++) {
			// A half turn apart, so the two strands sit on opposite sides of the axis.
			float phase = strand * (float) Math.PI;
			for (int i = 0; i < links; i++) {
				// each link runs from its point on the sagging curve to the
				// next, aimed along the chord between them
				float t0 = (float) i / links;
				float t1 = (float) (i + 1) / links;
				// The parabola term is zero at both ends and -sag at t = 0.5. Adding waist puts t
				// = 0 at this waist, and with dy, t = 1 at the partner's.
				float ax = (float) (dx * t0); float ay = (float) (dy * t0)
						- sag * 4.0F * t0 * (1.0F - t0) + waist;
				float az = (float) (dz * t0);
				float bx = (float) (dx * t1); float by = (float) (dy * t1)
						- sag * 4.0F * t1 * (1.0F - t1) + waist;
				float bz = (float) (dz * t1);
				float ex = bx - ax; float ey = by - ay; float ez = bz - az;
				float length = Mth.m_14116_(ex * ex + ey * ey + ez * ez);
				if (length < 1.0e-5F) {
					continue;
				}
				// a pulse travelling along the cord
				float pulse = 0.75F + 0.55F * Math.max(0.0F,
						Mth.m_14089_((t0 - (ageInTicks * 0.035F) % 1.0F) * TAU));
				pose.m_85836_();
				pose.m_252880_(ax, ay, az);
				// Yaw then pitch turn the link's Z axis onto the chord. The ratio is clamped
				// because rounding can push it past ±1, where asin gives NaN.
				pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(ex, ez)));
				pose.m_252781_(Axis.f_252529_.m_252961_(
						(float) -Math.asin(Mth.m_14036_(ey / length, -1.0F, 1.0F))));
				// offset the strand around the cord's axis
				float wind = phase + twist * TAU * t0;
				pose.m_252880_(Mth.m_14089_(wind) * separation,
						Mth.m_14031_(wind) * separation, 0.0F);
				this.link.f_233553_ = thickScale;
				this.link.f_233554_ = thickScale;
				// Stretches the 6-texel (0.375 block) link to exactly the chord length.
				this.link.f_233555_ = length / (LINK_LENGTH / 16.0F);
				this.link.m_104306_(pose, buffer, 15728880,
						OverlayTexture.f_118083_, red * pulse, green * pulse,
						blue * pulse, 1.0F);
				pose.m_85849_();
			}
		}
		// The link part is shared across draws, so its values go back to 1.
		this.link.f_233553_ = 1.0F;
		this.link.f_233554_ = 1.0F;
		this.link.f_233555_ = 1.0F;
	}
}
