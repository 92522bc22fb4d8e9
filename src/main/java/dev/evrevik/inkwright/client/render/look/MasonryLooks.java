/*
 * Gathers the masonry-themed figure looks. Each one is a FigureLook whose draw method switches on
 * the effect's kind, draws that kind's shapes at time t and returns true when it handled the kind,
 * or false when it did not. Colour, start point and end point all come from BookLooksA through the
 * private helpers. Some looks also answer ownDrawing, standing or isHit. Several play a named
 * EffekMarks figure; where that result is checked, a true result ends the draw before any shapes
 * are laid.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

public final class MasonryLooks {
	private MasonryLooks() {
	}

	/**
	 * These helpers forward to BookLooksA, so every look here reads colour and endpoints the same
	 * way that class does.
	 */
	private static float red(Sfx.Effect fx) {
		return BookLooksA.red(fx);
	}

	private static float green(Sfx.Effect fx) {
		return BookLooksA.green(fx);
	}

	private static float blue(Sfx.Effect fx) {
		return BookLooksA.blue(fx);
	}

	private static Vec3 at(Sfx.Effect fx) {
		return BookLooksA.at(fx);
	}

	private static Vec3 end(Sfx.Effect fx) {
		return BookLooksA.end(fx);
	}

	/** Course, a bond laid in rising courses. */
	public static final class Course implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			// For ARC the stone count is (int)(t * 8) + 1, capped at 8 by the loop bound: t = 0.3
			// gives 3 stones, and t = 1 gives 9, clipped to 8.
			float r = red(fx), g = green(fx), b = blue(fx);
			if (fx.kind() == Sfx.Kind.ARC) {
				Vec3 from = at(fx);
				Vec3 to = end(fx);
				Shapes.string(pose, buffers, from, to, eye, 0.056f, r, g, b, (1f - t) * 0.8f);
				int stones = (int) (t * 8f) + 1;
				for (int i = 0; i < Math.min(stones, 8); i++) {
					// The fraction (i + 0.5) / 8 runs 1/16, 3/16 up to 15/16, centring each stone
					// in one of eight equal slots between from and to; the -0.35 y offset drops it
					// below the line.
					Vec3 seat = from.m_82549_(to.m_82546_(from).m_82490_((i + 0.5) / 8.0)).m_82520_(0, -0.35, 0);
					Shapes.bead(pose, buffers, seat, 0.16f, r, g, b, (1f - t) * 0.9f);
				}
				return true;
			}
			if (fx.kind() == Sfx.Kind.BURST) {
				// The size runs from the full radius at t = 0 down to 60% at t = 1.
				Shapes.bead(pose, buffers, at(fx), fx.radius() * (1f - t * 0.4f), r, g, b, (1f - t) * 0.9f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
				// The hoop widens from 0.4 to 1.0 of the radius as t goes from 0 to 1.
				Shapes.hoop(pose, buffers, at(fx), fx.radius() * (0.4f + t * 0.6f), r, g, b, (1f - t) * 0.7f);
				return true;
			}
			return false;
		}
	}

	/** SetSquare, a grid laid square to the ground. */
	public static final class SetSquare implements FigureLook {
		/**
		 * Spacing between grid lines; it is an int, so the offsets in lattice are whole multiples
		 * of 2.
		 */
		private static final int PITCH = 2;
		/**
		 * Grid radius used for a FROST whose standing is 0.
		 */
		private static final float REACH = 6f;

		/**
		 * Claims ownership only for a standing FROST, the same case that draw first hands to
		 * EffekMarks.
		 */
		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			return fx.kind() == Sfx.Kind.FROST && fx.standing() != 0; // the ward draws itself
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			// the ward idle — the grid set on the floor
			if (fx.kind() == Sfx.Kind.FROST && fx.standing() != 0
					&& EffekMarks.figure(new Sfx.Effect(fx.kind(), fx.x(), fx.y(), fx.z(), fx.yaw(), fx.pitch(),
							0f, fx.radius(), fx.colorARGB(), fx.ticks(), fx.figure(), fx.standing(), fx.actor()),
							"fig_set_square_frost")) {
				// Reached only when EffekMarks reports the figure drawn; the effect it receives is
				// rebuilt from fx with the argument after pitch set to 0f and every other value
				// copied across.
				return true;
			}
			if (fx.kind() == Sfx.Kind.FROST) {
				// A standing ward sizes the grid to its radius, at least 1; otherwise the fixed
				// REACH of 6 is used.
				float reach = fx.standing() != 0 ? Math.max(1f, fx.radius()) : REACH;
				// A standing ward fades as 1 - t. Otherwise alpha ramps in over the first eighth
				// and then fades out: t = 0.0625 gives 0.5 * 0.9375 ≈ 0.47, and t = 0.5 gives 0.5.
				float alpha = fx.standing() != 0 ? 1f - t : Math.min(1f, t * 8f) * (1f - t);
				lattice(pose, buffers, c, reach, eye, r, g, b, alpha);
				return true;
			}
			if (fx.kind() == Sfx.Kind.ARC) {
				Vec3 to = end(fx);
				List<Vec3> hop = new ArrayList<>();
				// Builds nine points from k = 0 to 8, each lifted by sin(f * pi) * 0.6, which is 0
				// at both ends and 0.6 at f = 0.5.
				for (int k = 0; k <= 8; k++) {
					double f = k / 8.0;
					hop.add(c.m_82549_(to.m_82546_(c).m_82490_(f)).m_82520_(0, Math.sin(f * Math.PI) * 0.6, 0));
				}
				// go reaches 1 at t = 0.25. The ribbon takes 1 + round(go * 8) of the nine points,
				// so t = 0.1 gives go = 0.4 and 4 points, and the count never exceeds nine.
				float go = Math.min(1f, t * 4f);
				Shapes.ribbon(pose, buffers, hop.subList(0, 1 + Math.round(go * 8f)), eye,
						0.04f, r, g, b, 1f - t);
				return true;
			}
			if (fx.kind() == Sfx.Kind.BURST) {
				// The size shrinks from 1.4 times the radius at t = 0 to 0.4 times at t = 1.
				Shapes.bead(pose, buffers, c, fx.radius() * (1.4f - t), r, g, b, (1f - t) * 0.9f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
				// The hoop widens from half the radius to the full radius.
				Shapes.hoop(pose, buffers, c, fx.radius() * (0.5f + t * 0.5f), r, g, b, (1f - t) * 0.5f);
				return true;
			}
			return false;
		}

		/** Fading grid of lines laid on the floor. */
		private static void lattice(PoseStack pose, MultiBufferSource buffers, Vec3 c, float reach, Vec3 eye,
				float r, float g, float b, float alpha) {
			// Below this alpha, nothing is drawn at all, neither the grid nor the corner mark.
			if (alpha <= 0.003f) {
				return;
			}
			// lines counts the grid offsets on each side of the centre. With reach 6 and PITCH 2
			// it is 3, giving offsets -6, -4 and so on up to 6.
			int lines = (int) Math.floor(reach / PITCH);
			for (int i = -lines; i <= lines; i++) {
				double off = i * PITCH;
				// the circular field the set square sweeps
				double half = Math.sqrt(Math.max(0, reach * reach - off * off));
				// half is the half-chord of a circle of radius reach at this offset. At off = ±6
				// with reach 6 it is 0, so the outermost lines fall under the 0.5 cutoff, while
				// off = 4 gives about 4.47.
				if (half < 0.5) {
					continue;
				}
				// Fade drops linearly to half alpha at the rim: off = 4 with reach 6 gives alpha *
				// 0.667.
				float fade = alpha * (1f - 0.5f * (float) (Math.abs(off) / reach));
				// side takes only -1 and 1, so each offset gets segments running both ways from
				// the centre line, once with off on x and once on z, keeping the grid symmetric
				// about both axes.
				for (int side = -1; side <= 1; side += 2) {
					LineWorks.fading(pose, buffers, c.m_82520_(off, 0, 0), c.m_82520_(off, 0, side * half), eye,
							0.05f, r, g, b, fade, fade * 0.2f);
					LineWorks.fading(pose, buffers, c.m_82520_(0, 0, off), c.m_82520_(side * half, 0, off), eye,
							0.05f, r, g, b, fade, fade * 0.2f);
				}
			}
			// the set square itself — two legs and a flare at the corner
			Vec3 lift = c.m_82520_(0, 0.03, 0);
			// lift sits 0.03 above c, and the two legs end at offsets (1.2, 0, 0) and (0, 0, 1.2)
			// from it.
			Shapes.shard(pose, buffers, lift, lift.m_82520_(1.2, 0, 0), eye, 0.05f, r, g, b, alpha);
			Shapes.shard(pose, buffers, lift, lift.m_82520_(0, 0, 1.2), eye, 0.05f, r, g, b, alpha);
			Shapes.flare(pose, buffers, lift, 0.5f, 0f, r, g, b, alpha * 0.7f);
		}
	}

	/** Falsework, scaffold timbers propped around the site. */
	public static final class Falsework implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
				// Eight timbers at 45-degree steps, each running from a foot at 0.8 of the radius
				// to a head at 0.25 of the radius and 2.4 up, so every timber leans inward.
				for (int i = 0; i < 8; i++) {
					double angle = i * Math.PI / 4.0;
					Vec3 foot = c.m_82520_(Math.cos(angle) * fx.radius() * 0.8, 0, Math.sin(angle) * fx.radius() * 0.8);
					Vec3 head = c.m_82520_(Math.cos(angle) * fx.radius() * 0.25, 2.4, Math.sin(angle) * fx.radius() * 0.25);
					Shapes.string(pose, buffers, foot, head, eye, 0.045f, r, g, b, (1f - t) * 0.75f);
				}
				return true;
			}
			if (fx.kind() == Sfx.Kind.HAZE) {
				Shapes.sparks(pose, buffers, c.m_82520_(0, 1, 0), 401, 10, fx.radius(), 0.5f, 0.06f, r, g, b, (1f - t) * 0.5f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.BURST) {
				Shapes.bead(pose, buffers, at(fx), fx.radius() * 0.9f, r, g, b, (1f - t) * 0.85f);
				// The bead keeps a fixed size while the hoop widens from 0.6 to 1.1 of the radius.
				Shapes.hoop(pose, buffers, at(fx), fx.radius() * (0.6f + t * 0.5f), r, g, b, (1f - t) * 0.6f);
				return true;
			}
			return false;
		}
	}

	/** Keystone, the wedge that locks the arch. */
	public static final class Keystone implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			if (fx.kind() == Sfx.Kind.BURST) {
				// The flare grows to twice the radius by t = 1 as it fades.
				Shapes.flare(pose, buffers, at(fx), fx.radius() * (1f + t), 0f, r, g, b, (1f - t) * 0.9f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.ARC) {
				Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.05f, r, g, b, (1f - t) * 0.8f);
				Shapes.hoop(pose, buffers, end(fx), 0.35f, r, g, b, (1f - t) * 0.6f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.FLAME) {
				// pulses twice over the effect's life
				float pulse = 0.8f + 0.2f * (float) Math.sin(t * Math.PI * 4.0);
				// pulse ranges from 0.6 to 1.0 and peaks at t = 0.125 and t = 0.625; alpha falls
				// from 0.9 to 0.6.
				Shapes.bead(pose, buffers, at(fx), fx.radius() * pulse, r, g, b, 0.9f - t * 0.3f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.FRACTURE) {
				// The web spreads from half the radius to 1.5 times the radius.
				Shapes.web(pose, buffers, at(fx), eye, 5, fx.radius() * (0.5f + t), 0.03f, 0.4f, r, g, b,
						(1f - t) * 0.85f);
				return true;
			}
			return false;
		}
	}

	/** Dressing, faced stone squared in the yard. */
	public static final class Dressing implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			if (fx.kind() == Sfx.Kind.SLASH) {
				// along is the unit vector at roll degrees in the x-y plane; roll 90 gives about
				// (0, 1, 0), a vertical cut.
				Vec3 along = new Vec3(Math.cos(Math.toRadians(fx.roll())), Math.sin(Math.toRadians(fx.roll())), 0);
				// reach reaches the full radius at t = 1/3 and then holds. The shard is centred on
				// c, with half the reach on each side.
				float reach = fx.radius() * Math.min(1f, t * 3f);
				Shapes.shard(pose, buffers, c.m_82546_(along.m_82490_(reach * 0.5)), c.m_82549_(along.m_82490_(reach * 0.5)),
						eye, 0.03f, r, g, b, (1f - t) * 0.9f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.BURST) {
				for (int i = 0; i < 3; i++) {
					// Each chip's scatter comes from hash seeds 441 and 442. Chips drift t * 0.5
					// on x and rise by t times 0.4, 0.3 and 0.2 for i = 0, 1 and 2, and each spark
					// is turned 30 degrees more than the last.
					Vec3 p = c.m_82520_((Shapes.hash(441, i) - 0.5) * 0.6 + t * 0.5, 0.2 + t * (0.4 - i * 0.1),
							(Shapes.hash(442, i) - 0.5) * 0.6);
					Shapes.spark(pose, buffers, p, 0.09f, 30f * i, r, g, b, (1f - t) * 0.9f);
				}
				return true;
			}
			if (fx.kind() == Sfx.Kind.FROST) {
				// The hoop widens from 0.6 to 1.0 of the radius.
				Shapes.hoop(pose, buffers, c, fx.radius() * (0.6f + t * 0.4f), r, g, b, (1f - t) * 0.5f);
				return true;
			}
			return false;
		}
	}

	/** SoundRoof, a sound-boarded roof dropped over the works. */
	public static final class SoundRoof implements FigureLook, Shield.Wearer {
		@Override
		public boolean isHit(Sfx.Effect fx) {
			// Counts as a hit only for SMOKE with standing 0, a kind the SMOKE branch of draw also
			// handles.
			return fx.kind() == Sfx.Kind.SMOKE && fx.standing() == 0;
		}

		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			// Matches the SHOCKWAVE branch below, which plays an EffekMarks figure and hands the
			// roof to Shells.
			return fx.kind() == Sfx.Kind.SHOCKWAVE;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
				// The EffekMarks result is not checked; the panel and ripples below are issued
				// either way.
				EffekMarks.figure(fx, "fig_sound_roof_shockwave");
				// half is the roof's half-size, at least 1, and hits are gathered out to 1.5 times
				// that: a radius of 4 gives a search reach of 6.
				float half = Math.max(1f, fx.radius());
				// the caught hits are flattened onto the roof's height and ripple along it
				List<Shield.Hit> leaks = new ArrayList<>();
				for (Shield.Hit leak : Shield.hits(fx.figure(), fx.standing(), c, half * 1.5)) {
					leaks.add(leak.at(new Vec3(leak.at().f_82479_, c.f_82480_, leak.at().f_82481_)));
				}
				Shells.panel(fx, "roof", "fig_sound_roof_roof_shockwave",
						c, Sfx.UP, null, half, half);
				Shells.ripples(leaks, c, Sfx.UP, fx.colorARGB(), 0.45f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.HAZE) {
				// Twelve drips at 30-degree steps round a ring of the effect's radius. f wraps
				// twice as t runs from 0 to 1, each drip is offset by hash seed 431 so they don't
				// fall together, and each fades while falling 1.8.
				for (int i = 0; i < 12; i++) {
					double angle = i * Math.PI / 6.0;
					double f = (t * 2.0 + Shapes.hash(431, i)) % 1.0;
					Vec3 lip = c.m_82520_(Math.cos(angle) * fx.radius(), 0, Math.sin(angle) * fx.radius());
					Shapes.bead(pose, buffers, lip.m_82520_(0, -f * 1.8, 0), 0.06f, r, g, b, (float) (1.0 - f) * 0.7f);
				}
				return true;
			}
			if (fx.kind() == Sfx.Kind.FROST) {
				return true; // handled, nothing drawn
			}
			if (fx.kind() == Sfx.Kind.SMOKE) {
				Shapes.bead(pose, buffers, at(fx), fx.radius(), r, g, b, (1f - t) * 0.6f);
				return true;
			}
			return false;
		}
	}

	/** Underpinning, shoring driven under a sagging wall. */
	public static final class Underpinning implements FigureLook {
		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			// Matches the SHOCKWAVE branch below, which plays an EffekMarks figure and then draws
			// through Overlay.
			return fx.kind() == Sfx.Kind.SHOCKWAVE;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
				// The EffekMarks result is ignored; the Overlay shore is drawn regardless.
				EffekMarks.figure(fx, "fig_underpinning_shockwave");
				// a shore rises plumb from below the ground
				double foot = -3.0;
				// The head climbs from -3.0 to 0.6 and stops at t = 1/1.4 ≈ 0.71; at t = 0.5 it
				// sits at -3.0 + 2.52 = -0.48.
				double head = foot + 3.6 * Math.min(1.0, t * 1.4); // rises over the first part, then stands
				float alpha = (1f - t) * 0.75f;
				Overlay.ring(c.m_82520_(0, foot, 0), fx.radius() * 0.8, 0.06f, 20,
						r, g, b, alpha); // the plate it bears against
				Overlay.line(c.m_82520_(0, foot, 0), c.m_82520_(0, head, 0), 0.14f, r, g, b, alpha);
				Overlay.ring(c.m_82520_(0, head, 0), fx.radius() * 0.45, 0.05f, 16,
						r, g, b, alpha * 0.9f); // the head cradling the works
				return true;
			}
			if (fx.kind() == Sfx.Kind.SMOKE) {
				for (int i = 0; i < 8; i++) {
					// Eight beads at 45-degree steps. Adding t to the angle turns the ring by one
					// radian over t from 0 to 1, while the beads rise from -0.4 to 0.2.
					double angle = i * Math.PI / 4.0 + t;
					Vec3 p = c.m_82520_(Math.cos(angle) * fx.radius(), -0.4 + t * 0.6, Math.sin(angle) * fx.radius());
					Shapes.bead(pose, buffers, p, 0.12f, r, g, b, (1f - t) * 0.55f);
				}
				return true;
			}
			if (fx.kind() == Sfx.Kind.BURST) {
				Shapes.column(pose, buffers, at(fx).m_82520_(0, -0.5, 0), eye, 0.5f + t * 0.5f,
						fx.radius(), 1f, r, g, b, (1f - t) * 0.8f);
				return true;
			}
			return false;
		}
	}

	/** StraightWall, a string laid true before the stones. */
	public static final class StraightWall implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			if (fx.kind() == Sfx.Kind.ARC) {
				Vec3 from = at(fx);
				Vec3 to = end(fx);
				Shapes.string(pose, buffers, from, to, eye, 0.04f, r, g, b, (1f - t) * 0.8f);
				// tally gets 8 divisions spaced an eighth of the span apart, so a 4-long arc gives
				// 0.5. The value after the spacing grows from 0 to 0.9 by t = 0.5.
				Shapes.tally(pose, buffers, from, to.m_82546_(from), eye, 8, (float) (to.m_82554_(from) / 8.0),
						0.9f * Math.min(1f, t * 2f), 0.03f, r, g, b, (1f - t) * 0.7f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.BURST) {
				// The bead starts 0.4 below the start point and settles onto it as t reaches 1.
				Shapes.bead(pose, buffers, at(fx).m_82520_(0, (1.0 - t) * -0.4, 0), fx.radius() * 1.2f, r, g, b, (1f - t) * 0.9f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.SMOKE) {
				// The bead sinks 0.4 and shrinks to half the radius over the effect's life.
				Shapes.bead(pose, buffers, at(fx).m_82520_(0, -t * 0.4, 0), fx.radius() * (1f - t * 0.5f), r, g, b, (1f - t) * 0.7f);
				return true;
			}
			return false;
		}
	}

	/** RoughOut, blanks shaped for the joiner. */
	public static final class RoughOut implements FigureLook {
		@Override
		public float standing(Sfx.Effect fx, float stood) {
			// SMOKE gets CraftProps.oneShot timing with 20 and 0.8; every other kind falls back to
			// FigureLook.heldAt.
			return fx.kind() == Sfx.Kind.SMOKE
					? CraftProps.oneShot(stood, 20, 0.8f)
					: FigureLook.heldAt(fx.kind());
		}

		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			return fx.kind() == Sfx.Kind.SMOKE;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			if (fx.kind() == Sfx.Kind.SMOKE) {
				// If either the figure played or the prop reports drawn, draw stops here.
				// Otherwise control falls through, and the later SMOKE branch draws a plain bead
				// instead.
				boolean played = EffekMarks.figure(fx, "fig_rough_out_smoke");
				if (CraftProps.roughOut(pose, buffers, fx, t, eye, played) || played) {
					return true;
				}
			}
			if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
				// stepped square outlines rising in tiers
				for (int step = 0; step < 4; step++) {
					// Four tiers, each 20% narrower, 1.2 higher and 0.12 fainter than the one
					// below: radius 5 gives half-sides of 5, 4, 3 and 2.
					float side = fx.radius() * (1f - step * 0.2f);
					float lift = step * 1.2f;
					float fade = (1f - t) * (0.7f - step * 0.12f);
					Vec3 base = c.m_82520_(0, lift, 0);
					// The corners a, d, e and f go in order round the square, so the four strings
					// close the outline.
					Vec3 a = base.m_82520_(-side, 0, -side);
					Vec3 d = base.m_82520_(side, 0, -side);
					Vec3 e = base.m_82520_(side, 0, side);
					Vec3 f = base.m_82520_(-side, 0, side);
					Shapes.string(pose, buffers, a, d, eye, 0.03f, r, g, b, fade);
					Shapes.string(pose, buffers, d, e, eye, 0.03f, r, g, b, fade);
					Shapes.string(pose, buffers, e, f, eye, 0.03f, r, g, b, fade);
					Shapes.string(pose, buffers, f, a, eye, 0.03f, r, g, b, fade);
				}
				return true;
			}
			if (fx.kind() == Sfx.Kind.HAZE) {
				Shapes.sparks(pose, buffers, c.m_82520_(0, 1.2, 0), 411, 16, fx.radius(), 0.9f, 0.1f, r, g, b, (1f - t) * 0.55f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.SMOKE) {
				// The bead rises 0.5 and doubles in size as it fades.
				Shapes.bead(pose, buffers, at(fx).m_82520_(0, t * 0.5, 0), fx.radius() * (1f + t), r, g, b, (1f - t) * 0.6f);
				return true;
			}
			return false;
		}
	}

	/** Render, the work shown raw to the eye. */
	public static final class Render implements FigureLook {
		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			return fx.kind() == Sfx.Kind.FROST;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			if (fx.kind() == Sfx.Kind.FROST) {
				// As in RoughOut, a false from both the figure and the prop falls through to the
				// second FROST branch, which draws the sheet.
				boolean played = EffekMarks.figure(fx, "fig_render_frost");
				if (CraftProps.render(pose, buffers, fx, t, eye, played) || played) {
					return true;
				}
			}
			if (fx.kind() == Sfx.Kind.FROST) {
				// a sheet pushed forward along the facing
				Vec3 face = Shapes.along(fx.yaw(), 0f);
				// The sheet moves forward along the facing by up to twice the radius at t = 1,
				// raised 1 above c.
				Shapes.sheet(pose, buffers, c.m_82549_(face.m_82490_(t * fx.radius() * 2.0)).m_82520_(0, 1, 0),
						face, fx.radius(), 0.9f, r, g, b, (1f - t) * 0.55f);
				// shimmers spread across the run
				Vec3 across = new Vec3(-face.f_82481_, 0, face.f_82479_);
				// across is face with its horizontal components swapped and one negated, a quarter
				// turn, so the shimmers at i = -1, 0 and 1 sit half a radius apart side by side.
				for (int i = -1; i <= 1; i++) {
					Shapes.shimmer(pose, c.m_82549_(across.m_82490_(i * fx.radius() * 0.5)), eye,
							1.4f, fx.radius() * 0.3f, 0.055f, Shapes.envelope(t, 0.1f, 0.3f));
				}
				return true;
			}
			if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
				for (int i = 0; i < 2; i++) {
					// Two rings half a cycle apart: at t = 0.7 they sit at 0.7 and 0.2 of the
					// radius, each fading as it widens.
					float f = (t + i * 0.5f) % 1f;
					Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), fx.radius() * f, r, g, b, (1f - f) * 0.6f);
				}
				return true;
			}
			if (fx.kind() == Sfx.Kind.BURST) {
				// The size shrinks from 1.6 to 0.6 times the radius.
				Shapes.bead(pose, buffers, at(fx), fx.radius() * (1.6f - t), r, g, b, (1f - t) * 0.8f);
				return true;
			}
			return false;
		}
	}

	/** Weathering, wear aged in hot, cold, and smoke. */
	public static final class Weathering implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			if (fx.kind() == Sfx.Kind.HAZE) {
				// Fourteen motes, each phased by hash seed 421 and spread by seeds 422 and 423
				// over a square twice the radius wide. Each falls from 2.2 to -0.2 once per cycle
				// of t and fades as it falls.
				for (int i = 0; i < 14; i++) {
					double f = (t + Shapes.hash(421, i)) % 1.0;
					Vec3 p = c.m_82520_((Shapes.hash(422, i) - 0.5) * fx.radius() * 2.0, 2.2 - f * 2.4,
							(Shapes.hash(423, i) - 0.5) * fx.radius() * 2.0);
					Shapes.bead(pose, buffers, p, 0.09f, r, g, b, (float) (1.0 - f) * 0.5f);
				}
				return true;
			}
			if (fx.kind() == Sfx.Kind.SCORCH) {
				// The scorch ring uses the colour darkened to 70%, set 0.02 above c.
				Shapes.hoop(pose, buffers, c.m_82520_(0, 0.02, 0), fx.radius(), r * 0.7f, g * 0.7f, b * 0.7f, (1f - t) * 0.45f);
				return true;
			}
			if (fx.kind() == Sfx.Kind.SMOKE) {
				// A single spark turned 45 degrees, sized at 1.4 times the radius.
				Shapes.spark(pose, buffers, at(fx), fx.radius() * 1.4f, 45f, r, g, b, (1f - t) * 0.7f);
				return true;
			}
			return false;
		}
	}
}
