package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.BakedProp;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.prop.PropModel;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * How the Scrivener's figures are drawn: pages, slates, quills, the ink pot and the
 * ink strokes, threads and rings laid around them.
 */
public final class ScrivenerLooks {
	private ScrivenerLooks() {}

	/**
	 * A <strong>practised eye</strong>: a slate held up at the spot, facing along the z axis
	 * toward the eye's side, and a fine thread drawn for the arc.
	 */
	public static final class PractisedEye implements FigureLook {
		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			return fx.kind() == Sfx.Kind.HAZE;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			if (fx.kind() == Sfx.Kind.HAZE) {
				boolean played = EffekMarks.figure(fx, "fig_practised_eye_haze");
				// the slate faces +z or -z, whichever side the eye is on
				Vec3 board = BookLooksA.at(fx);
				// An eye level with the slate in z picks +z.
				Vec3 dir = new Vec3(0, 0, eye.f_82481_ >= board.f_82481_ ? 1 : -1);
				float scale = 2.4F;
				// The offset along dir is scale / 16 + 0.035 = 2.4 / 16 + 0.035 = 0.185.
				Vec3 slate = board.m_82546_(dir.m_82490_(scale / 16.0 + 0.035F));
				float fade = PropLooks.fadeFrom(t, 0.85F);
				return Props.draw("slate", pose, buffers,
						Props.at(slate).facing(dir).pitch(-90F).scale(scale).alpha(fade)) || played;
			}
			if (fx.kind() != Sfx.Kind.ARC) {
				return false;
			}
			// a fine thread from the start of the arc to its end
			Shapes.string(pose, buffers, BookLooksA.at(fx), BookLooksA.end(fx), eye,
					0.014F, r, g, b, 0.85F);
			return true;
		}
	}

	/**
	 * A <strong>fair copy</strong>: a pair of pages spreading apart, the right one written
	 * row by row while a quill follows the line being written.
	 */
	public static final class FairCopy implements FigureLook {
		private static final float[] ROWS = PropLooks.rows(6, 0.20F, -0.20F);

		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			return fx.kind() == Sfx.Kind.BURST;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			if (fx.kind() == Sfx.Kind.FRACTURE) {
				// a short upright seam that fades out quickly
				float seam = Math.max(0F, 1F - t * 3F);
				if (seam > 0F) {
					Shapes.string(pose, buffers, c.m_82520_(0, -0.30, 0), c.m_82520_(0, 0.30, 0),
							eye, 0.020F, r, g, b, seam * 0.9F);
				}
				return true;
			}
			if (fx.kind() != Sfx.Kind.BURST) {
				return false;
			}
			boolean played = EffekMarks.figure(fx, "fig_fair_copy_burst");
			// two pages facing the eye, easing apart sideways
			Vec3 dir = PropLooks.toEye(c, eye);
			Vec3 side = PropLooks.across(dir);
			double apart = 0.05 + PropLooks.ease(t * 1.4F) * 0.34;
			float fade = PropLooks.fadeFrom(t, 0.8F);
			Vec3 left = c.m_82549_(side.m_82490_(-apart));
			Vec3 right = c.m_82549_(side.m_82490_(apart));
			boolean drawn = Props.draw("page", pose, buffers,
					Props.at(left).facing(dir).pitch(-90F).alpha(fade));
			// Both pages are always drawn. If either fails, the rows and quill are skipped.
			drawn &= Props.draw("page", pose, buffers,
					Props.at(right).facing(dir).pitch(-90F).alpha(fade));
			if (!drawn) {
				return played;
			}
			// the rows written on the right page, with the quill at the current row
			float reveal = Math.max(0F, (t - 0.12F) / 0.7F) * ROWS.length;
			PropLooks.written(pose, buffers, eye, right, dir, 0.16F, ROWS, reveal,
					0.012F, r, g, b, fade * 0.95F);
			if (reveal < ROWS.length) {
				// reveal - k is the part of row k already written, from 0 to 1, and places the nib
				// along that row.
				int k = Math.min(ROWS.length - 1, (int) reveal);
				Vec3 nib = PropLooks.along(right, dir, 0.16F, ROWS[k], reveal - k);
				BakedProp quill = Props.get("quill");
				if (quill != null) {
					PropModel.Motion nod = quill.motion("quill");
					// A quill model without a "quill" motion is drawn unturned. Its draw result
					// does not affect the return value.
					Props.draw(quill, pose, buffers,
							Props.at(nib.m_82549_(dir.m_82490_(0.01)))
									.facing(PropLooks.quillLean(dir)).alpha(fade)
									.turn(nod, nod == null ? 0F : nod.swing(t * fx.ticks())));
				}
			}
			return true;
		}
	}

	/**
	 * A <strong>ruled page</strong>: a page facing the eye, ruled with four lines one after
	 * another, and three small strokes at its foot that rise and fall.
	 */
	public static final class RuledPage implements FigureLook {
		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			return fx.kind() == Sfx.Kind.HAZE;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.HAZE) {
				return false;
			}
			boolean played = EffekMarks.figure(fx, "fig_ruled_page_haze");
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			Vec3 dir = PropLooks.toEye(c, eye);
			float fade = PropLooks.fadeFrom(t, 0.85F);
			// If the page cannot be drawn, no ink is laid, and the result depends only on whether
			// the effect played.
			if (!Props.draw("page", pose, buffers,
					Props.at(c).facing(dir).pitch(-90F).scale(1.3F).alpha(fade))) {
				return played;
			}
			Vec3 side = PropLooks.across(dir);
			Vec3 face = c.m_82549_(dir.m_82490_(0.035F));
			// four rows ruled on the page one after another
			float ruled = Math.min(1F, t * 4F) * 4F;
			for (int i = 0; i < 4; i++) {
				float share = Math.max(0F, Math.min(1F, ruled - i));
				if (share <= 0F) {
					// Later rows always have a smaller share, so the first empty row ends the
					// loop.
					break;
				}
				double y = 0.24 - i * 0.16;
				PropLooks.ink(pose, buffers, eye, face.m_82549_(side.m_82490_(-0.22))
								.m_82520_(0, y, 0), face.m_82549_(side.m_82490_(-0.22 + 0.44 * share))
								.m_82520_(0, y, 0), 0.014F, r, g, b, fade, share < 1F);
			}
			// three short strokes at the foot that rise and fade in a repeating cycle
			float cycle = (t * 3F) % 1F;
			float rise = (float) Math.sin(cycle * Math.PI) * 0.09F;
			for (int i = 0; i < 3; i++) {
				double x = -0.14 + i * 0.14;
				// Odd-numbered strokes sit 0.16 higher than even ones.
				Vec3 foot = face.m_82549_(side.m_82490_(x)).m_82520_(0, -0.24 + 0.16 * (i % 2), 0);
				PropLooks.ink(pose, buffers, eye, foot, foot.m_82549_(side.m_82490_(0.06))
								.m_82520_(0, rise, 0), 0.012F, r, g, b,
						fade * (0.4F + 0.6F * (1F - cycle)), true);
			}
			return true;
		}
	}

	/**
	 * A <strong>slow hand</strong>: three ink strokes drawn across in turn, each with a wet
	 * drop at its tip while it is still being drawn.
	 */
	public static final class SlowHand implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.HAZE) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx).m_82520_(0, -0.2, 0);
			Vec3 look = c.m_82546_(eye);
			// These are horizontal axes built from look. When the eye is straight above or below
			// the spot, the horizontal part is near zero and fixed axes are used instead of
			// normalising it.
			Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
			side = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
			Vec3 toward = new Vec3(-look.f_82479_, 0, -look.f_82481_);
			toward = toward.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : toward.m_82541_();
			float fade = 1F - InkCover.ramp(t, 0.8F, 1F);
			// three strokes drawn across in turn
			for (int pass = 0; pass < 3; pass++) {
				// Each pass starts 0.12 later than the one before it.
				float along = InkCover.ramp(t, 0.05F + pass * 0.12F, 0.5F + pass * 0.12F);
				if (along <= 0F) {
					continue;
				}
				Vec3 from = c.m_82549_(side.m_82490_(-0.55)).m_82520_(0, (pass - 1) * 0.13, 0)
						.m_82549_(toward.m_82490_(0.35));
				Vec3 to = from.m_82549_(side.m_82490_(1.1 * along));
				InkCover.stroke(pose, buffers, from, to, eye, 0.045F, r, g, b, fade);
				// The wet drop shows only while the stroke is still growing.
				if (along < 1F) {
					InkCover.drop(pose, buffers, to, 0.07F, r, g, b, fade);
				}
			}
			return true;
		}
	}

	/**
	 * A <strong>second ink</strong>: a spiral of beads circling inward and sinking.
	 */
	public static final class SecondInk implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.SMOKE) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			// beads on a turning spiral, narrowing and dropping bead by bead
			for (int i = 0; i < 18; i++) {
				double a = i * 0.55 + t * 5.0;
				// Dividing by 20 with 18 beads keeps the last bead off the centre, at radius 0.42
				// * 0.15 = 0.063.
				double radius = 0.42 * (1 - i / 20.0);
				Vec3 p = c.m_82520_(Math.cos(a) * radius, -i * 0.028, Math.sin(a) * radius);
				Shapes.bead(pose, buffers, p, 0.055F, r, g, b, (1F - t) * 0.8F);
			}
			return true;
		}
	}

	/**
	 * A <strong>wasted draw</strong>: a small sheet rising and fading for the smoke, and for
	 * the shockwave three threads lifted from their pinned ends, each with a widening hoop.
	 */
	public static final class WastedDraw implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() == Sfx.Kind.SMOKE) {
				float sr = BookLooksA.red(fx), sg = BookLooksA.green(fx), sb2 = BookLooksA.blue(fx);
				Shapes.sheet(pose, buffers, BookLooksA.at(fx).m_82520_(0, t * 0.9, 0),
						new Vec3(0, 0, 1), 0.26F, 0.10F, sr, sg, sb2, (1F - t) * 0.7F);
				return true;
			}
			if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			// three threads pinned at one end, their other ends lifted up and across
			for (int i = 0; i < 3; i++) {
				double z = -0.34 + i * 0.34;
				Vec3 pinned = c.m_82520_(0.6, 0.05, z);
				// The lifted end moves 1.2 across in x and 0.55 up, so at t = 1 it mirrors the
				// pinned end at x = -0.6.
				Vec3 lifted = c.m_82520_(0.6 - 1.2 * t, 0.05 + t * 0.55, z);
				Shapes.string(pose, buffers, pinned, lifted, eye, 0.03F, r, g, b, 0.85F);
				// The hoop fades in as its thread lifts.
				Shapes.hoop(pose, buffers, lifted, 0.1F + t * 0.14F, 0F, 0F, 1F, r, g, b, t * 0.8F);
			}
			return true;
		}
	}

	/**
	 * A <strong>learner's circle</strong>: a thread laid out along the arc with a white bead
	 * at its tip.
	 */
	public static final class LearnersCircle implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.ARC) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 from = BookLooksA.at(fx), to = BookLooksA.end(fx);
			// one thread growing toward the end of the arc
			Vec3 tip = from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1F, t * 3F)));
			Shapes.string(pose, buffers, from, tip, eye, 0.030F, r, g, b, 0.85F);
			Shapes.bead(pose, buffers, tip, 0.05F, 1F, 1F, 1F, (1F - t) * 0.7F);
			return true;
		}
	}

	/**
	 * An <strong>overdrawn line</strong>: a ring drawn twice, the second one widening and
	 * fading, with four strokes struck downward around it.
	 */
	public static final class OverdrawnLine implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.SCORCH) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			float reach = Math.max(0.6F, fx.radius());
			// the first ring
			Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), reach * 0.62F, r, g, b, 0.7F);
			// the second ring, widening and fading
			Shapes.hoop(pose, buffers, c.m_82520_(0, 0.06, 0), reach * (0.72F + t * 0.30F), r, g, b, (1F - t) * 0.85F);
			// four strokes struck downward around the rings
			for (int i = 0; i < 4; i++) {
				double angle = Math.PI / 2 * i + 0.4;
				Vec3 p = c.m_82520_(Math.cos(angle) * reach * 0.9, 0.3, Math.sin(angle) * reach * 0.9);
				Shapes.string(pose, buffers, p, p.m_82520_(0, -0.3 - t * 0.6, 0), eye,
						0.040F, r, g, b, (1F - t) * 0.7F);
			}
			return true;
		}
	}

	/**
	 * A <strong>dry pen</strong>: a thread laid slowly along the arc, and for the burst three
	 * strokes rising with a bead at each tip.
	 */
	public static final class DryPen implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() == Sfx.Kind.ARC) {
				float ar = BookLooksA.red(fx), ag = BookLooksA.green(fx), ab = BookLooksA.blue(fx);
				Vec3 from = BookLooksA.at(fx);
				// The thread reaches the end of the arc at t = 2/3.
				Vec3 to = from.m_82549_(BookLooksA.end(fx).m_82546_(from).m_82490_(Math.min(1F, t * 1.5F)));
				Shapes.string(pose, buffers, from, to, eye, 0.028F, ar, ag, ab, 0.8F);
				return true;
			}
			if (fx.kind() != Sfx.Kind.BURST) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			// three strokes rising from below, each tipped with a bead
			for (int i = 0; i < 3; i++) {
				double angle = Math.PI * 2 * i / 3.0;
				Vec3 base = c.m_82520_(Math.cos(angle) * 0.16, -0.4, Math.sin(angle) * 0.16);
				Shapes.string(pose, buffers, base, base.m_82520_(0, 0.5 + t * 0.9, 0), eye,
						0.032F, r, g, b, (1F - t) * 0.85F);
				Shapes.bead(pose, buffers, base.m_82520_(0, 0.5 + t * 0.9, 0), 0.06F, r, g, b, (1F - t) * 0.9F);
			}
			return true;
		}
	}

	/**
	 * A <strong>long ink</strong>: the ink pot without its lid, with the ink pooled inside.
	 */
	public static final class LongInk implements FigureLook {
		/** The pot's ink level above its foot. */
		private static final double LEVEL = 0.4375;

		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			return fx.kind() == Sfx.Kind.HAZE;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.HAZE) {
				return false;
			}
			boolean played = EffekMarks.figure(fx, "fig_long_ink_haze");
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			Vec3 dir = PropLooks.toEye(c, eye);
			Vec3 foot = c.m_82549_(dir.m_82490_(0.3)).m_82520_(0, -0.36, 0);
			float fade = PropLooks.fadeFrom(t, 0.85F);
			Props.draw("pot", pose, buffers, Props.at(foot).facing(dir).hide("lid").alpha(fade));
			// the rim hoop only when the effect did not play; the dark ink surface always
			if (!played) {
				Shapes.hoop(pose, buffers, foot.m_82520_(0, LEVEL, 0), 0.42F, r, g, b, fade * 0.9F);
			}
			Vec3 surface = foot.m_82520_(0, LEVEL - 0.03, 0);
			// The surface colour is the figure colour darkened to 45%.
			InkCover.disc(pose, buffers, surface, 0.19F, r * 0.45F, g * 0.45F, b * 0.45F, fade);
			if (played) {
				return true;
			}
			// a short dark stroke across the near side of the rim
			Vec3 near = foot.m_82549_(dir.m_82490_(0.27)).m_82520_(0, LEVEL, 0);
			Vec3 across = PropLooks.across(dir);
			InkCover.stroke(pose, buffers, near.m_82549_(across.m_82490_(-0.12)),
					near.m_82549_(across.m_82490_(0.12)), eye, 0.022F,
					r * 0.45F, g * 0.45F, b * 0.45F, fade);
			return true;
		}
	}

	/**
	 * A <strong>deliberate botch</strong>: six strokes in a ring closing inward and shrinking,
	 * while a bead at the centre grows.
	 */
	public static final class DeliberateBotch implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.FRACTURE) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			// strokes tangent to a ring, collapsing inward
			float ring = Math.max(0.6F, fx.radius());
			for (int i = 0; i < 6; i++) {
				double angle = Math.PI * 2 * i / 6.0;
				// At t = 1 the ring has closed to 15% of its radius and each stroke has shrunk to
				// zero length.
				double out = ring * (1 - t * 0.85);
				Vec3 p = c.m_82520_(Math.cos(angle) * out, 0.2, Math.sin(angle) * out);
				Vec3 span = new Vec3(-Math.sin(angle), 0, Math.cos(angle)).m_82490_(ring * 0.3 * (1 - t));
				Shapes.string(pose, buffers, p.m_82546_(span), p.m_82549_(span), eye,
						0.045F, r, g, b, 0.85F);
			}
			// and the bead growing at the centre
			Shapes.bead(pose, buffers, c.m_82520_(0, 0.2, 0), 0.06F + t * 0.16F, r, g, b, t * 0.9F);
			return true;
		}
	}

	/**
	 * A <strong>standing draft</strong>: three lines of written strokes in the air above the
	 * spot, with an upright rule at their left.
	 */
	public static final class StandingDraft implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.HAZE) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx).m_82520_(0, 1.0, 0);
			float[][] rows = {{-0.86F, -0.50F, -0.30F, 0.06F, 0.26F, 0.62F},
					{-0.86F, -0.50F, -0.20F, 0.16F, 0F, 0F}, {-0.86F, -0.44F, -0.16F, 0.20F, 0.40F, 0.62F}};
			for (int row = 0; row < 3; row++) {
				double y = 0.34 - row * 0.34;
				// each pair of values is one stroke's start and end; empty pairs are skipped
				for (int seg = 0; seg + 1 < rows[row].length; seg += 2) {
					// Equal ends, such as the 0, 0 pair in the middle row, mark a gap in the line.
					if (rows[row][seg] == rows[row][seg + 1]) {
						continue;
					}
					Shapes.string(pose, buffers, c.m_82520_(rows[row][seg], y, 0),
							c.m_82520_(rows[row][seg + 1], y, 0), eye, 0.026F, r, g, b, 0.75F);
				}
			}
			// the upright rule at the left edge
			Shapes.string(pose, buffers, c.m_82520_(-0.86, 0.34, 0), c.m_82520_(-0.86, -0.34, 0),
					eye, 0.032F, r, g, b, 0.9F);
			return true;
		}
	}

	/**
	 * A <strong>cold start</strong>: two bare rings with a web laid over the inner one.
	 */
	public static final class ColdStart implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.FROST) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			float ring = Math.max(0.6F, fx.radius());
			// two bare rings
			Shapes.hoop(pose, buffers, c.m_82520_(0, 0.05, 0), ring, r, g, b, 0.85F);
			Shapes.hoop(pose, buffers, c.m_82520_(0, 0.06, 0), ring * 0.62F, r, g, b, 0.7F);
			// a web of eight spokes over the inner ring
			Shapes.web(pose, buffers, c.m_82520_(0, 0.07, 0), eye, 8, ring * 0.62F, 0.02F, 0, r, g, b, 0.6F);
			return true;
		}
	}

	/**
	 * A <strong>cheap line</strong>: a slash drawn as a growing shard, and for the haze five
	 * short threads laid one after another across the view.
	 */
	public static final class CheapLine implements FigureLook {
		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() == Sfx.Kind.SLASH) {
				float sr = BookLooksA.red(fx), sg = BookLooksA.green(fx), sb2 = BookLooksA.blue(fx);
				Vec3 s = BookLooksA.at(fx);
				Vec3 side = PropLooks.across(PropLooks.toEye(s, eye));
				// The reach is floored at 0.4, so a zero radius still gives a visible slash.
				float reach = Math.max(0.4F, fx.radius());
				Vec3 start = s.m_82549_(side.m_82490_(-reach)).m_82520_(0, 0.35, 0);
				Vec3 whole = s.m_82549_(side.m_82490_(reach)).m_82520_(0, -0.35, 0).m_82546_(start);
				// The shard starts at 10% of its length and is full by t = 0.225.
				Shapes.shard(pose, buffers, start,
						start.m_82549_(whole.m_82490_(Math.min(1F, 0.10F + t * 4F))), eye,
						0.025F, sr, sg, sb2, 1F - t);
				return true;
			}
			if (fx.kind() != Sfx.Kind.HAZE) {
				return false;
			}
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			Vec3 side = PropLooks.across(PropLooks.toEye(c, eye));
			// short threads laid one after another, fading in and out
			float fade = Math.min(1F, t * 8F) * (t < 0.75F ? 1F : (1F - t) / 0.25F);
			for (int i = 0; i < 5; i++) {
				// Each thread is laid in 1/12 of t, so all five are done by t = 5/12.
				float laid = Math.max(0F, Math.min(1F, t * 12F - i));
				if (laid <= 0F) {
					break;
				}
				double from = -1.0 + i * 0.42;
				Shapes.string(pose, buffers, c.m_82549_(side.m_82490_(from)),
						c.m_82549_(side.m_82490_(from + 0.3 * laid)), eye, 0.03F, r, g, b, 0.8F * fade);
			}
			return true;
		}
	}

	/**
	 * A <strong>ledger line</strong>: a page held upright with ruled entries, one per counted
	 * item, the newest one written in as it appears; a flare for the burst, and a drawn
	 * column of rules when the page cannot be drawn.
	 */
	public static final class LedgerLine implements FigureLook {
		private static final int SHOWN = 8;
		private static final float WRITING = 20F;  // clock time taken to write a new entry
		private static final float PAGE = 2.2F;

		/** Remembered per standing id: {count, time the newest entry appeared}. */
		private static final Map<Integer, float[]> SEEN = new HashMap<>();

		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			return fx.kind() == Sfx.Kind.ARC;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			// the arc is done once the page is drawn or the effect played
			boolean played = fx.kind() == Sfx.Kind.ARC && EffekMarks.figure(fx, "fig_ledger_line_arc");
			// page is evaluated before played, so an ARC always tries to draw the page even when
			// the effect mark played.
			if (fx.kind() == Sfx.Kind.ARC && (page(fx, t, pose, buffers, eye, r, g, b) || played)) {
				return true;
			}
			if (fx.kind() == Sfx.Kind.BURST) {
				Shapes.flare(pose, buffers, BookLooksA.at(fx), 0.5F * (1F - t * 0.5F),
						t * 90F, r, g, b, (1F - t) * 0.9F);
				return true;
			}
			// A SHOCKWAVE is reported as drawn, with nothing drawn.
			if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
				return true;
			}
			// Only an ARC whose page could not be drawn and whose effect did not play reaches the
			// fixed column below.
			if (fx.kind() != Sfx.Kind.ARC) {
				return false;
			}
			Vec3 c = BookLooksA.at(fx).m_82520_(0, 1.4, 0);
			Shapes.string(pose, buffers, c.m_82520_(0, 0.62, 0), c.m_82520_(0, -0.62, 0),
					eye, 0.022F, r, g, b, 0.85F);
			// a ruled column of fixed entries
			float[] amounts = {0.34F, 0.62F, 0.24F, 0.50F, 0.40F};
			for (int i = 0; i < amounts.length; i++) {
				double y = 0.48 - i * 0.24;
				Shapes.string(pose, buffers, c.m_82520_(-0.40, y, 0), c.m_82520_(-0.08, y, 0),
						eye, 0.018F, r, g, b, 0.7F);
				Shapes.string(pose, buffers, c.m_82520_(0.08, y, 0),
						c.m_82520_(0.08 + amounts[i], y, 0), eye, 0.018F, r, g, b, 0.7F);
			}
			return true;
		}

		/**
		 * Draws the held page with its rules and up to {@link #SHOWN} entries, the count taken
		 * from the effect's roll; returns false when the page prop cannot be drawn.
		 */
		private static boolean page(Sfx.Effect fx, float t, PoseStack pose,
				MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
			Vec3 c = BookLooksA.at(fx).m_82520_(0, 1.3, 0);
			Vec3 dir = PropLooks.toEye(c, eye);
			// a standing page fades linearly, otherwise it fades out near the end
			float fade = fx.standing() != 0 ? 1F - t : PropLooks.fadeFrom(t, 0.8F);
			if (!Props.draw("page", pose, buffers, Props.at(c).facing(dir).pitch(-90F)
					.scale(PAGE).alpha(Math.min(1F, fade)))) {
				return false;
			}
			// A roll is rounded and floored at zero. A count of 0 draws only the ruling.
			int count = Math.max(0, Math.round(fx.roll()));
			float now = RoadLooks.Ferry.Clock.now();
			// track when the count last grew, keyed by standing id
			float[] seen = SEEN.get(fx.standing());
			if (seen == null) {
				// SEEN is shared by every ledger page and never pruned per id. Once it holds more
				// than 64 ids it is emptied whole, and every page seen again after that counts as
				// first sight.
				if (SEEN.size() > 64) {
					SEEN.clear();
				}
				// first sight: entries already there are shown fully written
				seen = new float[]{count, now - WRITING};
				SEEN.put(fx.standing(), seen);
			} else if (count != (int) seen[0]) {
				// A grown count restarts the clock so the newest entry is written in. A shrunk
				// count backdates it by WRITING, so nothing shows half-written.
				seen[1] = count > seen[0] ? now : now - WRITING;
				seen[0] = count;
			}
			// The newest entry is written over WRITING clock units. For example, 5 units after the
			// count grew this is 5 / 20 = 0.25.
			float writing = Math.min(1F, (now - seen[1]) / WRITING);
			Vec3 side = PropLooks.across(dir);
			Vec3 face = c.m_82549_(dir.m_82490_(0.085));
			// the ruling: an upright rule and a bottom rule
			float ink = fade * 0.95F;
			PropLooks.ink(pose, buffers, eye, face.m_82549_(side.m_82490_(-0.08)).m_82520_(0, 0.52, 0),
					face.m_82549_(side.m_82490_(-0.08)).m_82520_(0, -0.46, 0), 0.014F, r, g, b, ink, false);
			PropLooks.ink(pose, buffers, eye, face.m_82549_(side.m_82490_(-0.40)).m_82520_(0, -0.46, 0),
					face.m_82549_(side.m_82490_(0.40)).m_82520_(0, -0.46, 0), 0.014F, r, g, b, ink, false);
			// Only the last SHOWN entries appear. A count of 11 shows entries 3 to 10, and the
			// newest sits in row k = 7 at y = 0.44 - 0.77 = -0.33, above the bottom rule at -0.46.
			int shown = Math.min(SHOWN, count);
			int first = count - shown;
			for (int k = 0; k < shown; k++) {
				int entry = first + k;
				boolean newest = entry == count - 1 && writing < 1F;
				float share = newest ? writing : 1F;
				double y = 0.44 - k * 0.11;
				// name rule and amount rule, lengths stable per entry
				double name = 0.10 + 0.18 * Shapes.hash(entry, 311);
				double amount = 0.08 + 0.30 * Shapes.hash(entry, 313);
				// the name is written first, the amount only after it
				float nameShare = Math.min(1F, share * 2F);
				float amountShare = Math.max(0F, share * 2F - 1F);
				if (nameShare <= 0F) {
					continue;
				}
				Vec3 nameAt = face.m_82549_(side.m_82490_(-0.38)).m_82520_(0, y, 0);
				PropLooks.ink(pose, buffers, eye, nameAt, nameAt.m_82549_(side.m_82490_(name * nameShare)),
						0.012F, r, g, b, ink, newest && nameShare < 1F);
				if (amountShare > 0F) {
					Vec3 amountAt = face.m_82549_(side.m_82490_(-0.02)).m_82520_(0, y, 0);
					PropLooks.ink(pose, buffers, eye, amountAt,
							amountAt.m_82549_(side.m_82490_(amount * amountShare)), 0.012F, r, g, b, ink, newest && amountShare < 1F);
				}
			}
			return true;
		}
	}

	/**
	 * A <strong>forgotten figure</strong>: a page held before the caster, greying and sinking
	 * away as it goes to ash, while the ash rises off it.
	 */
	public static final class ForgottenFigure implements FigureLook {
		@Override
		public boolean ownDrawing(Sfx.Effect fx) {
			return fx.kind() == Sfx.Kind.SMOKE;
		}

		@Override
		public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Sfx.Kind.SMOKE) {
				return false;
			}
			// The Effekseer smoke, where it ships, plays under the page rather than instead of it.
			EffekMarks.figure(fx, "fig_forgotten_figure_smoke");
			float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
			Vec3 c = BookLooksA.at(fx);
			Vec3 dir = PropLooks.toEye(c, eye);
			// The page sinks a hand's breadth as it goes, and is gone by three quarters through.
			Vec3 page = c.m_82520_(0, -0.25 * PropLooks.ease(t), 0);
			float fade = PropLooks.fadeFrom(t, 0.35F) * Math.max(0F, 1F - t * 1.35F);
			if (fade > 0.01F) {
				Props.draw("page", pose, buffers, Props.at(page).facing(dir).pitch(-90F).alpha(fade));
			}
			// the ash lifting off it, each flake on its own slow spiral
			for (int i = 0; i < 6; i++) {
				double angle = Math.PI * 2 * i / 6.0 + t * 2.2;
				double out = 0.12 + 0.22 * t;
				Vec3 flake = c.m_82520_(Math.cos(angle) * out, -0.2 + t * (0.8 + 0.1 * i), Math.sin(angle) * out);
				Shapes.bead(pose, buffers, flake, 0.035F, r, g, b, (1F - t) * 0.8F);
			}
			return true;
		}
	}
}
