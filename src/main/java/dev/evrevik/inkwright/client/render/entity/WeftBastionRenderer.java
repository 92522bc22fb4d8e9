package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.Volume;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.entity.WeftBastionEntity;
import dev.evrevik.inkwright.common.spell.Effek;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * {@link dev.evrevik.inkwright.common.entity.WeftBastionEntity}'s look. The cap is drawn twice: a dark
 * body shell under a thin vivid lining, each with its ribs, crown bloom, ground skirt and impact flares.
 *
 * <p>Every facet is shaded by how grazing the camera sees it, by its height, and by a horizontal band
 * sweeping up the cap over time.
 *
 * <p>The cap is split into latitude bands whose facet count follows the band's circumference, so the
 * facets stay roughly square from the waist up to the crown.
 */
public class WeftBastionRenderer extends EntityRenderer<WeftBastionEntity> {
	private static final ResourceLocation CELL = new ResourceLocation("inkwright", "textures/entity/bastion_cell.png");
	private static final ResourceLocation FLARE = new ResourceLocation("inkwright", "textures/entity/bastion_flare.png");
	/** Texture stretched along each rib segment. */
	private static final ResourceLocation RIBBON = new ResourceLocation("inkwright", "textures/entity/lance_core.png");
	/** Full block and sky light; latitude band count. */
	private static final int FULLBRIGHT = 0x00F000F0, LAT = 6;
	/** Height of the cap's top ring, in degrees of latitude. */
	private static final float CROWN = 84.0F;
	/** Facets per band, set by that band's circumference so every facet spans roughly one band height. */
	private static final int[] LON = new int[LAT], BASE = new int[LAT];
	private static final int VERTS;
	/** Opacity and scale of the dark body relative to the lining. */
	private static final float DARK_ALPHA = 0.62F, DARK_SWELL = 1.022F;
	/** Ticks for the light band to sweep once up the cap. */
	private static final float SWEEP_PERIOD = 70F;

	/** Eight ribs from the waist to the crown; they stay fixed while the cap's facets drift beneath them. */
	private static final int RIBS = 8, RIB_STEPS = 4, RIB_TWINNED = 2;
	private static final float RIB_HALF = 0.042F, RIB_LIFT = 1.006F, RIBBON_TWIN = 1.55F;
	private static final int SEED_KIND = 0x6B44;

	static {
		// CROWN degrees in radians.
		float crownRad = 1.4660766F;
		float cellHigh = crownRad / LAT;
		int at = 0;
		for (int i = 0; i < LAT; i++) {
			BASE[i] = at;
			float mid = (i + 0.5F) / LAT * crownRad;
			// Facets come from the circumference at the band's middle latitude over one band
			// height: band 0 gets 26, the top band 6, for 224 vertices in all.
			int wide = Math.round(6.2831855F * Mth.m_14089_(mid) / cellHigh);
			// Never below 4 facets per band; with the current constants the smallest band already
			// has 6.
			LON[i] = Math.max(4, wide);
			// Each band stores its own bottom and top ring, each with one extra column closing the
			// seam, so a band's top ring repeats the next band's bottom ring.
			at += 2 * (LON[i] + 1);
		}
		VERTS = at;
	}

	/**
	 * Per-instance scratch, indexed as BASE[band] + row * (LON[band] + 1) + column and rebuilt on
	 * every frame.
	 */
	private final float[] dirX = new float[VERTS], dirY = new float[VERTS],
		dirZ = new float[VERTS], shade = new float[VERTS];
	/** Scratch output for {@link Volume#disc}; only the x and z components are read. */
	private final double[] spoke = new double[6];

	public WeftBastionRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0F;
	}

	@Override
	public void m_7392_(WeftBastionEntity dome, float yaw, float partialTick, PoseStack pose,
						MultiBufferSource buffers, int light) {
		float fade = dome.fade(partialTick);
		// Nearly invisible domes skip all their own geometry but still reach the base renderer.
		if (fade <= 0.02F) {
			super.m_7392_(dome, yaw, partialTick, pose, buffers, light);
			return;
		}
		int argb = dome.tint();
		float red = ((argb >> 16) & 0xFF) / 255F, green = ((argb >> 8) & 0xFF) / 255F,
			blue = (argb & 0xFF) / 255F;
		// The body takes a squared, darkened copy of the colour, scaled against its brightest channel.
		float deep = 0.38F / Math.max(0.25F, Math.max(red, Math.max(green, blue)));
		// For a tint of red 1, green 0.5, blue 0, deep is 0.38, giving 0.38, 0.095 and 0. The 0.25
		// floor caps deep at 1.52 for near-black tints.
		float darkRed = red * red * deep, darkGreen = green * green * deep, darkBlue = blue * blue * deep;
		float radius = dome.getDomeRadius();
		float time = dome.age() + partialTick;

		Vec3 camera = f_114476_.f_114358_.m_90583_();
		// The camera relative to the dome's interpolated position, matching the dome-centred
		// coordinates the vertices are built in.
		float eyeX = (float) (camera.f_82479_ - Mth.m_14139_(partialTick, dome.f_19790_, dome.m_20185_()));
		float eyeY = (float) (camera.f_82480_ - Mth.m_14139_(partialTick, dome.f_19791_, dome.m_20186_()));
		float eyeZ = (float) (camera.f_82481_ - Mth.m_14139_(partialTick, dome.f_19792_, dome.m_20189_()));
		// Must run before any pass that calls decal, since darkShell reads the dir and shade
		// arrays this fills, and those hold only the current frame's positions.
		build(dome, radius, eyeX, eyeY, eyeZ, time);

		float breath = radius * (1F + 0.012F * Mth.m_14031_(time * 0.19F));
		// Runs from -0.15 to 1.15 over one period, past both ends of the cap's heights of 0 to
		// about 0.99, so the band enters below the waist and leaves above the crown before
		// restarting.
		float sweep = ((time % SWEEP_PERIOD) / SWEEP_PERIOD) * 1.3F - 0.15F;
		// The seed has no time term, so rib directions stay put from frame to frame.
		long seed = Volume.seed(dome.m_19879_(), 0.0, 0.0, argb, SEED_KIND);
		// The dark body, slightly larger than the lining.
		darkShell(pose, buffers, breath * DARK_SWELL, darkRed, darkGreen, darkBlue, fade, DARK_ALPHA);
		// Dark pass: two wider rib segments from the waist.
		ribs(pose, buffers, InkwrightRenderTypes.decal(RIBBON), breath, seed, sweep,
			eyeX, eyeY, eyeZ, RIB_TWINNED, RIBBON_TWIN, darkRed, darkGreen, darkBlue, fade, 0.28F);

		crown(pose, buffers, InkwrightRenderTypes.decal(Billboards.HAZE), breath, time, 1.35F, darkRed,
			darkGreen, darkBlue, fade, 0.45F);
		// The skirt takes the unpulsed radius, so it does not breathe with the cap.
		skirt(pose, buffers, InkwrightRenderTypes.decal(Billboards.HAZE), radius, time, 1.12F, darkRed,
			darkGreen, darkBlue, fade, 0.44F, false);
		strikes(pose, buffers, dome.impacts(), partialTick, radius, InkwrightRenderTypes.decal(FLARE),
			1.16F, darkRed, darkGreen, darkBlue, fade, 0.5F, false);
		// Called between the dark and bright passes; argbOf rebuilds the tint from its channels
		// with alpha forced opaque.
		shell(dome, partialTick, breath, argbOf(red, green, blue));
		// Bright pass: full-length ribs in the element colour.
		ribs(pose, buffers, InkwrightRenderTypes.trail(RIBBON), breath, seed, sweep,
			eyeX, eyeY, eyeZ, RIB_STEPS, 1F, red, green, blue, fade, 0.62F);

		crown(pose, buffers, InkwrightRenderTypes.trail(Billboards.CORE), breath, time, 1F, red, green, blue,
			fade, 0.5F);
		skirt(pose, buffers, InkwrightRenderTypes.trail(Billboards.SHOCKWAVE), radius, time, 1F, red, green,
			blue, fade, 0.42F, true);
		strikes(pose, buffers, dome.impacts(), partialTick, radius, InkwrightRenderTypes.trail(FLARE),
			1F, red, green, blue, fade, 0.55F, true);

		super.m_7392_(dome, yaw, partialTick, pose, buffers, light);
	}

	private void build(WeftBastionEntity dome, float radius, float eyeX, float eyeY, float eyeZ, float time) {
		float drift = time * 0.0035F;
		// Must match the sweep in m_7392_, since the ribs are lit with that value and should show
		// the same band as the facets.
		float sweep = ((time % SWEEP_PERIOD) / SWEEP_PERIOD) * 1.3F - 0.15F;
		float crownRad = 1.4660766F;
		for (int band = 0; band < LAT; band++) {
			int wide = LON[band];
			// Two rings per band, each closed by repeating its first column.
			for (int row = 0; row < 2; row++) {
				float up = ((band + row) / (float) LAT) * crownRad;
				float ring = Mth.m_14089_(up), high = Mth.m_14031_(up);
				for (int j = 0; j <= wide; j++) {
					// Column wide lands on the same angle as column 0, closing the ring; drift
					// turns the facets slowly while the ribs, which ignore it, stay fixed.
					float around = (float) (j / (double) wide * 6.283185307179586) + drift;
					int k = BASE[band] + row * (wide + 1) + j;
					float dx = ring * Mth.m_14089_(around), dy = high, dz = ring * Mth.m_14031_(around);
					dirX[k] = dx;
					dirY[k] = dy;
					dirZ[k] = dz;
					shade[k] = lit(dx, dy, dz, radius, eyeX, eyeY, eyeZ, sweep);
				}
			}
		}
	}

	/** Brightness of a point on the cap: a rim term that grows where the camera sees it edge-on,
	 *  scaled by height, plus a narrow band around the current sweep height. */
	private static float lit(float dx, float dy, float dz, float radius, float eyeX, float eyeY,
							 float eyeZ, float sweep) {
		float vx = eyeX - dx * radius, vy = eyeY - dy * radius, vz = eyeZ - dz * radius;
		float span = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
		// The absolute value lights far-side facets like near ones; the distance guard avoids
		// dividing by zero when the camera sits on the surface.
		float facing = span < 1e-4F ? 1F : Math.abs((dx * vx + dy * vy + dz * vz) / span);
		float rim = 1F - facing;
		// Head-on gives 0.22 and fully edge-on 1.42; the height factor then runs from 0.62 at the
		// waist to about 1.14 at the crown.
		float out = 0.22F + 1.2F * rim * rim;
		out *= 0.62F + 0.52F * dy;
		float offset = dy - sweep;
		// The band adds up to 0.4, falling to about 0.08 at 0.1 away from the sweep height.
		return out + 0.4F * (float) Math.exp(-(offset * offset) / 0.006);
	}

	private void darkShell(PoseStack pose, MultiBufferSource buffers, float radius, float red, float green,
						   float blue, float strength, float alpha) {
		VertexConsumer buffer = buffers.m_6299_(InkwrightRenderTypes.decal(CELL));
		Matrix4f matrix = pose.m_85850_().m_252922_();
		for (int band = 0; band < LAT; band++) {
			// high is the second ring of the same band, offset past the closing column.
			int wide = LON[band], low = BASE[band], high = low + wide + 1;
			for (int j = 0; j < wide; j++) {
				decal(buffer, matrix, low + j, radius, 0F, 0F, red, green, blue, strength, alpha);
				decal(buffer, matrix, high + j, radius, 0F, 1F, red, green, blue, strength, alpha);
				decal(buffer, matrix, high + j + 1, radius, 1F, 1F, red, green, blue, strength, alpha);
				decal(buffer, matrix, low + j + 1, radius, 1F, 0F, red, green, blue, strength, alpha);
			}
		}
	}

	private void decal(VertexConsumer buffer, Matrix4f matrix, int k, float radius, float u, float v,
					   float red, float green, float blue, float strength, float alpha) {
		// A head-on facet at shade 0.22 gets 0.538 of strength; any shade above 1.375 saturates at
		// full.
		float weight = Mth.m_14036_(0.45F + 0.4F * shade[k], 0F, 1F) * strength;
		buffer.m_252986_(matrix, dirX[k] * radius, dirY[k] * radius, dirZ[k] * radius)
			.m_85950_(red, green, blue, alpha * weight)
			.m_7421_(u, v).m_85969_(FULLBRIGHT).m_5752_();
	}

	/**
	 * Ribs running from the waist up towards the crown along seeded directions around the dome. Each rib
	 * is drawn as up to {@code steps} oriented segments lying on the surface, lit by the shell's rule.
	 */
	private void ribs(PoseStack pose, MultiBufferSource buffers, RenderType surface, float radius,
					  long seed, float sweep, float eyeX, float eyeY, float eyeZ, int steps, float twin,
					  float red, float green, float blue, float fade, float strength) {
		float crownRad = 1.4660766F;
		// Ribs sit 0.6% outside the given radius so they draw over the shell; the half width is
		// 4.2% of radius, widened 1.55 times in the dark pass.
		float out = radius * RIB_LIFT, half = radius * RIB_HALF * twin;
		for (int i = 0; i < RIBS; i++) {
			Volume.disc(seed, i, RIBS, 0.0, 1.0, 0.0, 0.45F, spoke);
			double ax = spoke[0], az = spoke[2];
			double flat = Math.sqrt(ax * ax + az * az);
			// A direction with no horizontal part cannot be normalised; that rib is skipped, so
			// fewer than RIBS may be drawn.
			if (flat < 1e-6) {
				continue;
			}
			ax /= flat;
			az /= flat;
			float own = 0.62F + 0.38F * Volume.unit(seed, i, 71);
			// The dark pass asks for 2 steps and draws only the lower two segments; spacing uses
			// RIB_STEPS, not steps, so each segment still spans a quarter of CROWN, 21 degrees.
			for (int s = 0; s < Math.min(RIB_STEPS, steps); s++) {
				float t0 = s / (float) RIB_STEPS * crownRad;
				float t1 = (s + 1) / (float) RIB_STEPS * crownRad;
				float tm = (t0 + t1) * 0.5F;
				double x0 = ax * Mth.m_14089_(t0) * out, y0 = Mth.m_14031_(t0) * out, z0 = az * Mth.m_14089_(t0) * out;
				double x1 = ax * Mth.m_14089_(t1) * out, y1 = Mth.m_14031_(t1) * out, z1 = az * Mth.m_14089_(t1) * out;
				float nx = (float) (ax * Mth.m_14089_(tm)), ny = Mth.m_14031_(tm), nz = (float) (az * Mth.m_14089_(tm));
				// Lit by the shell's own rule at the segment's middle.
				float bright = lit(nx, ny, nz, radius, eyeX, eyeY, eyeZ, sweep) * own * fade;
				bright = Mth.m_14036_(bright, 0F, 1F);
				// Axis along the segment and normal out of the dome, so the quad lies on the surface.
				double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
				Billboards.oriented(pose, buffers, surface, x0, y0, z0, dx, dy, dz, nx, ny, nz, 0F,
					(float) Math.sqrt(dx * dx + dy * dy + dz * dz), half,
					red, green, blue, strength * bright);
			}
		}
	}

	/**
	 * Bloom on the crest: a flat spinning quad at the top ring's height and a camera-facing one at the
	 * same point.
	 */
	private void crown(PoseStack pose, MultiBufferSource buffers, RenderType surface, float radius,
					   float time, float scale, float red, float green, float blue, float fade, float strength) {
		// The top ring's height, about 0.995 of radius, matching the highest ring of the shell.
		float top = radius * Mth.m_14031_(1.4660766F);
		float wide = radius * 0.18F * scale;
		pose.m_85836_();
		pose.m_85837_(0, top, 0);
		Billboards.ground(pose, buffers, surface, wide, time * 0.9F, red, green, blue, fade * strength);
		pose.m_85849_();
		Billboards.facing(pose, buffers, surface, 0, top, 0, wide * 0.8F, wide * 0.8F, -time * 1.3F,
			0, 1, 1, red, green, blue, 0.8F * fade * strength);
	}

	/** Ground bloom around the dome's footprint. */
	private void skirt(PoseStack pose, MultiBufferSource buffers, RenderType surface, float radius,
					   float time, float scale, float red, float green, float blue, float fade, float strength,
					   boolean corridor) {
		float spin = time * 0.55F;
		pose.m_85836_();
		pose.m_85837_(0, 0.04, 0);
		if (corridor) {
			// A dimmed outer ring, the coloured ring, and a grey inner ring.
			Billboards.ground(pose, buffers, surface, radius * 1.07F, spin, red * 0.45F, green * 0.45F,
				blue * 0.45F, 0.28F * fade);
			Billboards.ground(pose, buffers, surface, radius, -spin * 0.4F, red, green, blue,
				strength * fade);
			Billboards.ground(pose, buffers, surface, radius * 0.985F, spin * 0.15F, 0.75F, 0.75F, 0.75F,
				0.3F * fade);
		} else {
			Billboards.ground(pose, buffers, surface, radius * scale, -spin * 0.4F, red, green, blue,
				strength * fade);
		}
		pose.m_85849_();
	}

	/**
	 * Each impact is a flare laid on the surface where it landed, growing and fading over 12 ticks.
	 */
	private void strikes(PoseStack pose, MultiBufferSource buffers, List<WeftBastionEntity.Impact> impacts,
						 float partialTick, float radius, RenderType surface, float scale, float red, float green, float blue, float fade, float strength, boolean corridor) {
		for (int i = 0; i < impacts.size(); i++) {
			WeftBastionEntity.Impact hit = impacts.get(i);
			// t runs from 0 to 1 over 12 ticks; at t = 0.5 the flare is 0.22 of radius wide before
			// scale, and dim is 0.25 of fade.
			float t = (hit.age() + partialTick) / 12.0F;
			if (t >= 1F) {
				continue;
			}
			Vec3 point = hit.point();
			double length = point.m_82553_();
			// A point at the dome's origin has no outward direction, so it is skipped.
			if (length < 1e-4) {
				continue;
			}
			double nx = point.f_82479_ / length, ny = point.f_82480_ / length, nz = point.f_82481_ / length;
			float grow = radius * (0.06F + 0.32F * t) * scale;
			float dim = (1F - t) * (1F - t) * fade;
			// Taken from the impact position so each flare keeps the same roll every frame; Java's
			// remainder keeps the sign, so the value lies between -360 and 360.
			float roll = (float) ((point.f_82479_ * 137 + point.f_82481_ * 61) % 360);
			pose.m_85836_();
			// Lifted slightly off the cap so the shell does not cover it.
			pose.m_85837_(nx * 0.03, ny * 0.03, nz * 0.03);
			// Impact points are relative to the dome; shell adds them to the interpolated position
			// to place its ring in world space.
			pose.m_85837_(point.f_82479_, point.f_82480_, point.f_82481_);
			Billboards.ground(pose, buffers, surface, grow, roll, (float) nx, (float) ny, (float) nz,
				red, green, blue, strength * dim);
			pose.m_85849_();
			if (corridor) {
				// A white camera-facing flash just off the impact point.
				Billboards.facing(pose, buffers, surface,
					point.f_82479_ + nx * 0.06, point.f_82480_ + ny * 0.06, point.f_82481_ + nz * 0.06,
					grow * 0.34F, grow * 0.34F, -roll * 1.7F, 0, 1, 1, 1.0F, 1.0F, 1.0F, 0.5F * dim);
			}
		}
	}

	/**
	 * The shell haze and fresh impact rings, through Effek marks.
	 */
	private static void shell(WeftBastionEntity dome, float partialTick, float breath, int argb) {
		Vec3 at = dome.m_20318_(partialTick);
		// The haze is scaled to the current radius along all three axes.
		EffekMarks.shaped(java.util.List.of(dome.m_20148_(), "shell"), "fig_bastion_shell_haze",
			at, new Vec3(breath, 0, 0), new Vec3(0, breath, 0), new Vec3(0, 0, breath));
		// Ring effect picked by the element nearest to the tint.
		String ring = "mring_" + Effek.nearestElement(argb);
		for (WeftBastionEntity.Impact hit : dome.impacts()) {
			// Every frame while the impact is 0 or 1 ticks old passes the same key, this dome's id
			// plus the point.
			if (hit.age() < 2) {
				// Keyed by this dome and the impact point, placed at the impact in world space.
				EffekMarks.struck(
					java.util.List.of(dome.m_20148_(), hit.point()), ring,
					at.m_82549_(hit.point()), hit.point(), 0.9F);
			}
		}
	}

	private static int argbOf(float red, float green, float blue) {
		return (0xFF << 24) | (Math.round(red * 255F) & 0xFF) << 16
			| (Math.round(green * 255F) & 0xFF) << 8 | (Math.round(blue * 255F) & 0xFF);
	}

	@Override
	public ResourceLocation m_5478_(WeftBastionEntity dome) {
		return CELL;
	}
}
