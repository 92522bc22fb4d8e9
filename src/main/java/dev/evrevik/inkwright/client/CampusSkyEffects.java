package dev.evrevik.inkwright.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.evrevik.inkwright.Inkwright;
import dev.evrevik.inkwright.client.render.BulkEntity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The skies of the four college dimensions.
 *
 * <p>{@link #register} installs a {@link DimensionSpecialEffects.SkyType#NORMAL NORMAL} sky effect
 * per school that paints a textured dome over the whole celestial sphere, sampled by direction
 * rather than by screen position. The fog colour is scaled by daylight.
 *
 * <p>Client-only: the dimension effects are a client registration.
 */
@Mod.EventBusSubscriber(modid = Inkwright.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CampusSkyEffects {
	private CampusSkyEffects() {}

	@SubscribeEvent
	public static void register(RegisterDimensionSpecialEffectsEvent event) {
		// Each school registers effects "inkwright:college_<school>" and reads the texture at
		// "textures/environment/campus/<school>.png".
		for (String school : new String[] {"ashfall", "verdant", "quiet", "ninefold"}) {
			event.register(new ResourceLocation(Inkwright.MODID, "college_" + school),
				new Panorama(school));
		}
	}

	/** A textured dome painted around the camera. */
	private static final class Panorama extends DimensionSpecialEffects {
		private final ResourceLocation texture;

		Panorama(String school) {
			// Clouds sit at height 192, with ground, a normal sky type, no forced bright lightmap
			// and no constant ambient light.
			super(192.0F, true, SkyType.NORMAL, false, false);
			this.texture = new ResourceLocation(Inkwright.MODID,
				"textures/environment/campus/" + school + ".png");
		}

		@Override
		public boolean m_5781_(int x, int z) { return false; }

		/**
		 * Returning true tells the renderer the sky has been drawn here.
		 */
		@Override
		public boolean renderSky(net.minecraft.client.multiplayer.ClientLevel level, int ticks, float partialTick,
			com.mojang.blaze3d.vertex.PoseStack poses, net.minecraft.client.Camera camera, Matrix4f projection,
			boolean foggy, Runnable setupFog) {
			// Depth is off so the radius-100 dome never hides world geometry or is hidden by it.
			// Culling is off because the camera sits inside the sphere.
			setupFog.run();
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableCull();

			RenderSystem.setShader(GameRenderer::m_172817_);
			RenderSystem.setShaderTexture(0, texture);
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

			poses.m_85836_();
			Matrix4f pose = poses.m_85850_().m_252922_();
			BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
			buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
			float[] v = sphere();
			// Fast path: transform the rows into a direct buffer and hand them over in one go.
			if (BulkEntity.format(buffer) == DefaultVertexFormat.f_85817_) {
				// Sized once to the dome's vertex data (five floats per vertex).
				int bytes = v.length / 5 * 20;
				// Allocated once, because the dome size never changes: 48*24 quads * 4 corners =
				// 4608 vertices * 20 = 92160 bytes.
				if (staging == null) staging = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
				// clear() rewinds for writing, and flip() limits the read to the bytes just
				// written.
				staging.clear();
				org.joml.Vector4f scratch = new org.joml.Vector4f();
				for (int i = 0; i < v.length; i += 5) {
					// Bulk data skips the builder's per-vertex transform, so positions are
					// multiplied by the pose here with w = 1. UVs pass through unchanged.
					pose.transform(scratch.set(v[i], v[i + 1], v[i + 2], 1.0F));
					staging.putFloat(scratch.x()).putFloat(scratch.y()).putFloat(scratch.z())
						.putFloat(v[i + 3]).putFloat(v[i + 4]);
				}
				staging.flip();
				buffer.putBulkData(staging);
			} else {
				for (int i = 0; i < v.length; i += 5) {
					buffer.m_252986_(pose, v[i], v[i + 1], v[i + 2]).m_7421_(v[i + 3], v[i + 4]).m_5752_();
				}
			}
			com.mojang.blaze3d.vertex.BufferUploader.m_231202_(buffer.m_231175_());
			poses.m_85849_();

			// Restores the state changed above, in reverse.
			RenderSystem.enableCull();
			RenderSystem.disableBlend();
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			return true;
		}

		// One dome shared by every school, built once.
		private static float[] sphere;
		private static java.nio.ByteBuffer staging;

		/** The dome as {@code x,y,z,u,v} rows, four corners per quad. */
		private static float[] sphere() {
			if (sphere != null) return sphere;
			int lon = 48, lat = 24;
			float r = 100.0F;
			float[] v = new float[lon * lat * 4 * 5];
			int i = 0;
			for (int y = 0; y < lat; y++) {
				double phi0 = -Math.PI / 2 + Math.PI * y / lat;
				double phi1 = -Math.PI / 2 + Math.PI * (y + 1) / lat;
				float v0 = 1.0F - (float) y / lat, v1 = 1.0F - (float) (y + 1) / lat;
				for (int x = 0; x < lon; x++) {
					double t0 = Math.PI * 2 * x / lon, t1 = Math.PI * 2 * (x + 1) / lon;
					float u0 = (float) x / lon, u1 = (float) (x + 1) / lon;
					// Each quad's corners go phi0/t0, phi1/t0, phi1/t1, phi0/t1, matching QUADS
					// mode.
					i = corner(v, i, r, phi0, t0, u0, v0);
					i = corner(v, i, r, phi1, t0, u0, v1);
					i = corner(v, i, r, phi1, t1, u1, v1);
					i = corner(v, i, r, phi0, t1, u1, v0);
				}
			}
			return sphere = v;
		}

		/** Writes one Y-up {@code x,y,z,u,v} row at {@code i} and returns the next free index. */
		private static int corner(float[] v, int i, float r, double phi, double theta, float u, float vv) {
			// theta = 0 points along +Z. phi = pi/2 gives (0, r, 0), the top.
			float cp = (float) Math.cos(phi);
			v[i++] = r * cp * (float) Math.sin(theta);
			v[i++] = r * (float) Math.sin(phi);
			v[i++] = r * cp * (float) Math.cos(theta);
			v[i++] = u;
			v[i++] = vv;
			return i;
		}

		// Scales the fog colour per channel by the daylight level.
		@Override
		public Vec3 m_5927_(Vec3 move, float sun) {
			// Each factor runs from sun 0 to sun 1: 0.34->0.62, 0.36->0.66, 0.42->0.76, so the fog
			// stays bluish and dims at night.
			return move.m_82542_(0.34D + sun * 0.28D, 0.36D + sun * 0.30D, 0.42D + sun * 0.34D);
		}
	}

	/**
	 * Ambient particles drifting down around the player in the college dimensions, one kind per
	 * school. Client-side only.
	 */
	@Mod.EventBusSubscriber(modid = Inkwright.MODID, value = Dist.CLIENT)
	public static final class Atmosphere {
		private Atmosphere() {}

		@SubscribeEvent
		public static void tick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
			// Only the END phase spawns, so particles come once per client tick.
			if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
			var mc = net.minecraft.client.Minecraft.m_91087_();
			var level = mc.f_91073_;
			if (level == null || mc.f_91074_ == null || mc.m_91104_()) return;
			String path = level.m_46472_().m_135782_().m_135815_();
			if (!path.startsWith("college_")) return;
			// Drops the "college_" prefix and any trailing "_v<digits>", so "college_quiet_v2"
			// gives "quiet".
			String id = path.substring("college_".length()).replaceFirst("_v\\d+$", "");
			var rng = level.f_46441_;
			// Rates are per client tick; particles spawn in a box above and around the player.
			int n = id.equals("ashfall") ? 2 : (rng.m_188503_(3) == 0 ? 1 : 0);
			var particle = switch (id) {
				case "ashfall" -> net.minecraft.core.particles.ParticleTypes.f_123783_;
				case "verdant" -> net.minecraft.core.particles.ParticleTypes.f_175833_;
				case "quiet" -> net.minecraft.core.particles.ParticleTypes.f_175827_;
				case "ninefold" -> net.minecraft.core.particles.ParticleTypes.f_123809_;
				default -> null;
			};
			// A college path with an unknown school spawns nothing.
			if (particle == null) return;
			var pos = mc.f_91074_.m_146892_();
			for (int i = 0; i < n; i++) {
				// With draws in [0,1), particles land within 18 of pos horizontally and 5 to 23
				// above it.
				double x = pos.f_82479_ + (rng.m_188500_() - 0.5D) * 36.0D;
				double y = pos.f_82480_ + 5.0D + rng.m_188500_() * 18.0D;
				double z = pos.f_82481_ + (rng.m_188500_() - 0.5D) * 36.0D;
				level.m_7106_(particle, x, y, z,
					0.0D, id.equals("ashfall") ? -0.035D : -0.008D, 0.0D);
			}
		}
	}

}
