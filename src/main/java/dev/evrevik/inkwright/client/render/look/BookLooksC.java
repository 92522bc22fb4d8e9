package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx.Effect;
import dev.evrevik.inkwright.common.spell.Sfx.Kind;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Figures for a further slice of books. Colour and position are read
 * through {@link BookLooksA}.
 */
public final class BookLooksC {
	private BookLooksC() {}

	private static float red(Effect fx) { return BookLooksA.red(fx); }
	private static float green(Effect fx) { return BookLooksA.green(fx); }
	private static float blue(Effect fx) { return BookLooksA.blue(fx); }
	private static Vec3 at(Effect fx) { return BookLooksA.at(fx); }
	private static Vec3 end(Effect fx) { return BookLooksA.end(fx); }

	/**
	 * coursing — a scent trail laid along the arc, and a hound running down it.
	 */
	public static final class Coursing implements FigureLook {
		private static final float LONG = 1.6f;

		@Override
		public boolean ownDrawing(Effect fx) { return fx.kind() == Kind.ARC; }

		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			switch (fx.kind()) {
				case ARC -> {
					Vec3 from = at(fx);
					Vec3 to = end(fx);
					// The figure is asked for first, and only its result decides the trail. The
					// hound is drawn either way.
					boolean played = EffekMarks.figure(fx, "fig_coursing_arc");
					// The trail, drawn only when no effect figure played.
					if (!played) {
						List<Vec3> cord = Shapes.line(
								from.m_82520_(0, 0.06, 0), to.m_82520_(0, 0.06, 0), 9);
						Overlay.path(cord.toArray(new Vec3[0]), 0.035f, r, g, b, (1f - t) * 0.6f);
					}
					// The hound itself, coursing from the caster to the mark.
					double run = Math.min(1f, t * 1.15f);
					Vec3 dog = from.m_82549_(to.m_82546_(from).m_82490_(run));
					// 22 radians over the effect gives about seven bounds, because |sin| repeats
					// every π.
					double beat = t * 22.0;
					double bound = Math.abs(Math.sin(beat));
					Models.pose(pose, buffers, "hound_running",
							dog.m_82520_(0, bound * 0.22, 0),
							Models.yawTo(from, to), (float) (Math.cos(beat) * 11.0), 0f,
							1.6f, r, g, b,
							Math.min(1f, (1f - t) * 2.2f));
					return true;
				}
				case SHOCKWAVE -> {
					// One low fan along the yaw.
					Shapes.fan(pose, buffers, at(fx).m_82520_(0, 0.1, 0),
							Shapes.along(fx.yaw(), 0), eye, 3, 50f,
							fx.radius() * Math.min(1f, t * 2f), 0.04f,
							r, g, b, (1f - t) * 0.8f);
					return true;
				}
				default -> { return false; }
			}
		}
	}

	/**
	 * earthstop — six wall-segments rising about the centre.
	 */
	public static final class Earthstop implements FigureLook {
		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Kind.SHOCKWAVE) return false;
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			// Six segments about the centre, rising together.
			for (int i = 0; i < 6; i++) {
				// Each step is i * 60°, so six segments go all the way round. They rise to 0.5 by
				// t = 0.5.
				double angle = Math.PI * i / 3.0;
				Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
				Shapes.hoop(pose, buffers,
						c.m_82549_(dir.m_82490_(fx.radius() * 0.6)).m_82520_(0,
								0.5 * Math.min(1f, t * 2f), 0),
						0.5f, (float) dir.f_82479_, 0f, (float) dir.f_82481_,
						r, g, b, (1f - t) * 0.8f);
			}
			return true;
		}
	}

	/**
	 * slot — a figure run along the arc, a standing hoop, and a scorch on the floor.
	 */
	public static final class Slot implements FigureLook {
		@Override
		public boolean ownDrawing(Effect fx) { return fx.kind() == Kind.SCORCH; }

		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			switch (fx.kind()) {
				case ARC -> {
					Vec3 from = at(fx);
					Vec3 to = end(fx);
					// Two parallel strings, with a shard running between them.
					Vec3 lift = new Vec3(0, 0.08, 0);
					Shapes.string(pose, buffers, from.m_82549_(lift), to.m_82549_(lift),
							eye, 0.056f, r, g, b, (1f - t) * 0.5f);
					Shapes.string(pose, buffers, from.m_82546_(lift), to.m_82546_(lift),
							eye, 0.056f, r, g, b, (1f - t) * 0.5f);
					Shapes.shard(pose, buffers, from,
							from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1f, t * 2f))),
							eye, 0.056f, r, g, b, 1f - t);
					return true;
				}
				case SHOCKWAVE -> {
					Vec3 dir = Shapes.along(fx.yaw(), 0);
					Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 1, 0),
							fx.radius() * 0.5f, (float) dir.f_82479_, 0f, (float) dir.f_82481_,
							r, g, b, (1f - t) * 0.8f);
					return true;
				}
				case SCORCH -> {
					// The scorch figure, with the ground print drawn as well.
					EffekMarks.figure(fx, "fig_slot_scorch");
					GroundDecals.shownPrint(fx, t, pose, buffers, r, g, b, 0.45f);
					return true;
				}
				default -> { return false; }
			}
		}
	}

	/**
	 * waylay — a wave along the arc, and a dim hoop with sparks on the ground.
	 */
	public static final class Waylay implements FigureLook {
		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			switch (fx.kind()) {
				case ARC -> {
					Shapes.wave(pose, buffers, at(fx), end(fx), eye,
							0.9f, 0.5f, 0f, 0.05f, r, g, b, (1f - t) * 0.8f);
					return true;
				}
				case SHOCKWAVE -> {
					Vec3 c = at(fx);
					Shapes.hoop(pose, buffers, c.m_82520_(0, 0.02, 0),
							fx.radius() * 0.5f, r * 0.5f, g * 0.5f, b * 0.5f,
							(1f - t) * 0.5f);
					Shapes.sparks(pose, buffers, c, 71, 5, fx.radius() * 0.4f,
							0f, 0.05f, r, g, b, (1f - t) * 0.6f);
					return true;
				}
				default -> { return false; }
			}
		}
	}

	/**
	 * counterweight — a weight on a chain of beads, swinging sideways about the mark.
	 */
	public static final class Counterweight implements FigureLook {
		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() == Kind.GHOST) {
				return Ghosts.draw(pose, buffers, fx, Ghosts.at(fx, t), eye,
						Ghosts.Phase.slide(t, 0.55f, 0.5f, 0.8f));
			}
			if (fx.kind() != Kind.ARC) return false;
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 from = at(fx);
			Vec3 to = end(fx);
			// The cross product with straight up gives a horizontal vector square to the arc, so
			// the weight swings to the side.
			Vec3 side = to.m_82546_(from).m_82537_(new Vec3(0, 1, 0)).m_82541_();
			// sin(3πt) makes one and a half swings over the effect, up to 0.5 blocks each way.
			double swing = Math.sin(t * Math.PI * 3.0) * 0.5;
			Vec3 weight = to.m_82549_(side.m_82490_(swing));
			// The chain gets radius + 2 points, with the radius truncated, from the caster to the
			// swung weight.
			Shapes.beads(pose, buffers,
					Shapes.line(from, weight, (int) fx.radius() + 2),
					0.07f, r, g, b, (1f - t) * 0.8f);
			Shapes.bead(pose, buffers, weight, 0.3f, r, g, b, 1f - t);
			return true;
		}
	}

	/**
	 * hard landing — an armed ring on the ground, or a drop followed by a burst.
	 */
	public static final class HardLanding implements FigureLook {
		@Override
		public float standing(Effect fx, float stood) {
			// The shockwave is not held.
			return fx.kind() == Kind.SHOCKWAVE ? 0f : FigureLook.heldAt(fx.kind());
		}
		@Override
		public boolean ownDrawing(Effect fx) {
			// Only an armed shockwave, with standing non-zero, is claimed here. A fired one is
			// left unclaimed.
			return fx.kind() == Kind.SHOCKWAVE && fx.standing() != 0;
		}
		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Kind.SHOCKWAVE) return false;
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx);
			// Armed (standing != 0): a ground hoop with four inward ticks.
			// Fired (standing == 0): a falling column, then a burst.
			if (fx.standing() != 0) {
				if (EffekMarks.figure(fx, "fig_hard_landing_armed")) return true;
				float alpha = FigureLook.held(t, 0f);
				Vec3 flat = c.m_82520_(0, 0.02, 0);
				Shapes.hoop(pose, buffers, flat, fx.radius(), r, g, b, alpha * 0.85f);
				for (int i = 0; i < 4; i++) {
					// The ticks sit at 45°, 135°, 225° and 315°, each running from the rim inward
					// to 0.55 of the radius.
					double angle = Math.PI / 2.0 * i + Math.PI / 4.0;
					Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
					Shapes.string(pose, buffers,
							flat.m_82549_(out.m_82490_(fx.radius())),
							flat.m_82549_(out.m_82490_(fx.radius() * 0.55)),
							eye, 0.035f, r, g, b, alpha * 0.9f);
				}
				return true;
			}
			// Fired: drop phase (lifted column falling) over the first 0.35,
			// then the burst fan over the rest.
			if (t < 0.35f) {
				// drop goes from 1 at t = 0 to 0 at t = 0.35, so the column falls from 3 blocks up
				// to the centre.
				float drop = 1f - t / 0.35f;
				Shapes.column(pose, buffers, c.m_82520_(0, drop * 3.0, 0), eye,
						1.2f, 0.30f, 1.0f, r, g, b, 0.9f);
			} else {
				// f runs from 0 at t = 0.35 to 1 at t = 1, so the fan reaches full radius just as
				// it fades out.
				float f = (t - 0.35f) / 0.65f;
				Shapes.fan(pose, buffers, c.m_82520_(0, 0.05, 0), new Vec3(1, 0, 0),
						eye, 6, 300f, fx.radius() * f, 0.06f, r, g, b, (1f - f) * 0.9f);
			}
			return true;
		}
	}

	/**
	 * put-back — beads returning along the arc, two swapping hoops, and a ghost.
	 */
	public static final class PutBack implements FigureLook {
		/** Share of the effect over which the standing return runs out. */
		private static final float OWED = 0.5f;

		@Override
		public float standing(Effect fx, float stood) {
			// The arc level is half of stood / 10, capped at 0.5. For example, stood 5 gives 0.25,
			// and stood 10 or more gives 0.5.
			return fx.kind() == Kind.ARC ? 0.5f * Math.min(1f, stood / 10f)
					: FigureLook.heldAt(fx.kind());
		}

		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			// Standing, the return runs out over the first half and is then held.
			if (fx.kind() == Kind.ARC && fx.standing() != 0) {
				float r = red(fx), g = green(fx), b = blue(fx);
				Vec3 from = at(fx);
				Vec3 to = end(fx);
				// run reaches 1 at t = OWED, that is 0.5, and is held at 1 from then on.
				float run = Math.min(1f, t / OWED);
				Shapes.beads(pose, buffers,
						Shapes.line(to, to.m_82549_(from.m_82546_(to).m_82490_(run)), 6),
						0.09f, r, g, b, 0.9f * FigureLook.held(t, OWED));
				return true;
			}
			float r = red(fx), g = green(fx), b = blue(fx);
			switch (fx.kind()) {
				case ARC -> {   // beads running back from the end toward the start
					Vec3 from = at(fx);
					Vec3 to = end(fx);
					Shapes.beads(pose, buffers,
							Shapes.line(to, to.m_82549_(from.m_82546_(to).m_82490_(t)), 6),
							0.09f, r, g, b, 0.9f);
					return true;
				}
				case SHOCKWAVE -> {   // two hoops swapping sides
					Vec3 c = at(fx);
					// swap goes from +0.5 to -0.5, so the two hoops cross at t = 0.5 and end on
					// opposite sides.
					double swap = Math.cos(t * Math.PI) * 0.5;
					Shapes.hoop(pose, buffers, c.m_82520_(swap, 0.02, 0),
							fx.radius() * 0.4f, r, g, b, (1f - t) * 0.8f);
					Shapes.hoop(pose, buffers, c.m_82520_(-swap, 0.04, 0),
							fx.radius() * 0.4f, r, g, b, (1f - t) * 0.8f);
					return true;
				}
				case GHOST -> {
					return Ghosts.draw(pose, buffers, fx, Ghosts.at(fx, t), eye,
							Ghosts.Phase.slide(t, 0.6f, 0.5f, 0.8f));
				}
				default -> { return false; }
			}
		}
	}

	/**
	 * counterproof — two counter-turning webs, for shockwaves of radius 3 or more.
	 */
	public static final class Counterproof implements FigureLook {
		@Override
		public boolean ownDrawing(Effect fx) {
			// This covers exactly the small shockwaves that draw below turns away, so the two
			// tests must change together.
			return fx.kind() == Kind.SHOCKWAVE && fx.radius() < 3f;
		}

		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Kind.SHOCKWAVE || fx.radius() < 3f) return false;
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx).m_82520_(0, 0.05, 0);
			// The two webs turn in opposite directions, at 2 and -3 radians-worth of t, so they
			// visibly counter-turn.
			Shapes.web(pose, buffers, c, eye, 5, fx.radius() * 0.5f,
					0.04f, t * 2f, r, g, b, (1f - t) * 0.6f);
			Shapes.web(pose, buffers, c.m_82520_(0, 0.04, 0), eye, 5,
					fx.radius() * 0.35f, 0.04f, -t * 3f, r, g, b, (1f - t) * 0.6f);
			return true;
		}
	}

	/**
	 * first state — a thread of beads along the arc, a shrinking hoop, and a ghost.
	 */

	public static final class FirstState implements FigureLook {

		private static final float THREAD_RUN = 5f;

		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			switch (fx.kind()) {
				case ARC -> {
					Vec3 from = at(fx);
					Vec3 to = end(fx);
					Shapes.beads(pose, buffers,
							Shapes.line(to, to.m_82549_(from.m_82546_(to).m_82490_(t)), 4),
							0.07f, r, g, b, 0.9f);
					return true;
				}
				case SHOCKWAVE -> {
					Vec3 c = at(fx);
					Shapes.hoop(pose, buffers, c,
							fx.radius() * 0.5f * (1f - t), r, g, b, 0.8f);
					return true;
				}
				case GHOST -> {
					return Ghosts.draw(pose, buffers, fx, Ghosts.at(fx, t), eye,
							Ghosts.Phase.slide(t, 0.6f, 0.5f, 0.8f));
				}
				default -> { return false; }
			}
		}

		@Override
		public float standing(Effect fx, float stood) {
			// Reaches 1 at stood = THREAD_RUN, that is 5, and stays there.
			if (fx.kind() == Kind.ARC) return Math.min(1f, stood / THREAD_RUN);
			return FigureLook.heldAt(fx.kind());
		}
	}

	/**
	 * second pull — two knots and two hoops, the second a beat late.
	 */
	public static final class SecondPull implements FigureLook {
		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			switch (fx.kind()) {
				case ARC -> {   // one string, with a second knot following the first
					Vec3 from = at(fx);
					Vec3 to = end(fx);
					Shapes.string(pose, buffers, from, to, eye, 0.035f, r, g, b, (1f - t) * 0.5f);
					Shapes.bead(pose, buffers, from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1f, t * 2f))),
							0.14f, r, g, b, 1f - t);
					// The second knot starts at t = 0.3 and reaches the end at t = 0.8. It is
					// drawn fully transparent while it still waits at the start.
					float second = Math.max(0f, Math.min(1f, t * 2f - 0.6f));
					Shapes.bead(pose, buffers, from.m_82549_(to.m_82546_(from).m_82490_(second)),
							0.11f, r, g, b, second > 0f ? 1f - t : 0f);
					return true;
				}
				case SHOCKWAVE -> {   // two hoops, the second starting later
					Vec3 c = at(fx);
					Shapes.hoop(pose, buffers, c,
							fx.radius() * Math.min(1f, t * 1.6f), r, g, b, (1f - t) * 0.6f);
					// The first hoop is full by t = 0.625. The second starts at t = 0.3 and is
					// full only at t = 0.925.
					float second = Math.max(0f, t - 0.3f);
					Shapes.hoop(pose, buffers, c.m_82520_(0, 0.03, 0),
							fx.radius() * Math.min(1f, second * 1.6f), r, g, b, (1f - t) * 0.6f);
					return true;
				}
				default -> { return false; }
			}
		}
	}

	/**
	 * tally — a tally stick with three notches, cut in turn.
	 */
	public static final class Tally implements FigureLook {
		/** The three notch heights, in blocks from the foot of the model. */
		private static final float[] NOTCH_HEIGHTS = {0.21875f, 0.46875f, 0.71875f};

		@Override
		public float standing(Effect fx, float stood) {
			// A haze always reports a level of 0.5, whatever has stood.
			return fx.kind() == Kind.HAZE ? 0.5f : FigureLook.heldAt(fx.kind());
		}

		@Override
		public boolean ownDrawing(Effect fx) {
			return switch (fx.kind()) {
				case ARC, SHOCKWAVE, HAZE, FRACTURE -> true;
				default -> false;
			};
		}

		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			// A haze that is not standing plays the cutting figure.
			String what = fx.kind() == Kind.HAZE
					&& fx.standing() == 0 ? "cut_" : "";
			// The effect figure is requested only for kinds that ownDrawing lists, because &&
			// stops early otherwise. A non-standing haze asks for "fig_tally_cut_haze", an arc for
			// "fig_tally_arc".
			boolean played = ownDrawing(fx) && EffekMarks.figure(fx,
					"fig_tally_" + what + fx.kind().name().toLowerCase(Locale.ROOT));
			switch (fx.kind()) {
				case ARC -> {    // the stick flying along the arc, tumbling
					Vec3 from = at(fx);
					Vec3 to = end(fx);
					Vec3 here = from.m_82549_(to.m_82546_(from).m_82490_(PropLooks.ease(t)));
					PropLooks.toEye(here, eye);
					Vec3 along = PropLooks.flat(to.m_82546_(from));
					if (!played) {
						Shapes.string(pose, buffers, from, here, eye,
								0.042f, r, g, b, (1f - t) * 0.5f);
					}
					return Props.draw("tally_stick", pose, buffers, stick(here.m_82520_(0, -0.5, 0), along, 3)
							.pitch(t * 540f).alpha(PropLooks.fadeFrom(t, 0.7f)))
							|| played;
				}
				case SHOCKWAVE -> {   // the uncut stick standing beside the centre
					Vec3 c = at(fx);
					Vec3 dir = PropLooks.toEye(c, eye);
					Vec3 foot = c.m_82549_(PropLooks.across(dir).m_82490_(0.55));
					return Props.draw("tally_stick", pose, buffers, stick(foot, dir, 0)
							.alpha(PropLooks.fadeFrom(t, 0.7f))) || played;
				}
				case HAZE -> {
					Vec3 c = at(fx);
					Vec3 dir = PropLooks.toEye(c, eye);
					Vec3 side = PropLooks.across(dir);
					// Standing: the stick shows a cut count stepped by radius.
					if (fx.standing() != 0) {
						// The cut count steps with radius: 0 or less gives none, under 6 gives
						// one, under 12 gives two, and anything larger gives three.
						int cut = fx.radius() <= 0f ? 0
								: fx.radius() < 6f ? 1
										: fx.radius() < 12f ? 2 : 3;
						Vec3 foot = c.m_82549_(side.m_82490_(0.55));
						return Props.draw("tally_stick", pose, buffers,
								stick(foot, dir, cut)
										.alpha(PropLooks.fadeFrom(t, 0.7f))) || played;
					}
					// Otherwise the three cuts are made one after another.
					Vec3 foot = c.m_82549_(dir.m_82490_(0.6)).m_82520_(0, -0.75, 0);
					// Cutting runs from t = 0.15 to t = 0.85 and is clamped to 0..3. For example,
					// t = 0.5 gives (0.35 / 0.7) * 3 = 1.5, so two notches show cut.
					float cuts = Math.min(3f, Math.max(0f, (t - 0.15f) / 0.7f) * 3f);
					// The small epsilon keeps a count that lands a hair above a whole number, such
					// as 1.00001 from float error, at that whole number instead of stepping up to
					// 2. Notch k counts as cut once cuts passes k.
					int cut = (int) Math.ceil(cuts - 1e-4f);
					float fade = PropLooks.fadeFrom(t, 0.85f);
					// If the stick does not draw, no chips or marks are drawn either, and the
					// result is just whether the figure played.
					if (!Props.draw("tally_stick", pose, buffers,
							stick(foot, dir, cut).alpha(fade))) return played;
					// A chip and a short mark at each notch as it is cut.
					for (int k = 0; k < 3 && !played; k++) {
						// since is 0 when notch k starts its cut and 1 when cuts reaches k + 0.6.
						// The chip only shows for since in (0, 1], and the mark for since in (0,
						// 1.2).
						float since = (cuts - k) / 0.6f;
						Vec3 notch = foot.m_82520_(0, NOTCH_HEIGHTS[k], 0)
								.m_82549_(side.m_82490_(0.0625));
						chip(pose, buffers, notch, side, since);
						if (since > 0f && since < 1.2f) {
							Shapes.string(pose, buffers,
									notch.m_82549_(dir.m_82490_(-0.0625)),
									notch.m_82549_(dir.m_82490_(0.0625)),
									eye, 0.042f, r, g, b, fade * Math.max(0f, 1.2f - since));
						}
					}
					return true;
				}
				case FRACTURE -> {   // one notch cut
					Vec3 c = at(fx);
					Vec3 dir = PropLooks.toEye(c, eye);
					Vec3 side = PropLooks.across(dir);
					Vec3 foot = c.m_82549_(side.m_82490_(0.4)).m_82520_(0, -0.5, 0);
					// since reaches 1 at t = 0.25, and the notch shows as cut from since 0.5,
					// which is t = 0.125.
					float since = Math.min(1f, t * 4f);
					float fade = PropLooks.fadeFrom(t, 0.5f);
					if (!Props.draw("tally_stick", pose, buffers, stick(foot, dir, since >= 0.5f ? 1 : 0)
							.alpha(fade))) return played;
					if (!played) {
						Vec3 notch = foot.m_82520_(0, NOTCH_HEIGHTS[0], 0)
								.m_82549_(side.m_82490_(0.0625));
						// The chip flies while (t - 0.12) * 3 is in (0, 1], that is for t between
						// 0.12 and about 0.45.
						chip(pose, buffers, notch, side, Math.max(0f, (t - 0.12f) * 3f));
						Shapes.string(pose, buffers,
								notch.m_82549_(dir.m_82490_(-0.0625)),
								notch.m_82549_(dir.m_82490_(0.0625)),
								eye, 0.042f, r, g, b, fade * (1f - since * 0.6f));
					}
					return true;
				}
				default -> { return false; }
			}
		}

		/** The stick placed at {@code foot} facing {@code dir}, with the first
			{@code cut} uncut parts hidden. */
		private static Props.Placement stick(Vec3 foot, Vec3 dir, int cut) {
			Props.Placement p = Props.at(foot).facing(dir).show("uncut");
			// Part uncut_k stays shown only when k >= cut. So cut 0 shows all three, cut 2 hides
			// uncut_0 and uncut_1, and cut 3 or more hides all of them.
			for (int k = 0; k < 3; k++) p.part("uncut_" + k, k >= cut);
			return p;
		}

		/** A small chip flying out from a notch and falling, while {@code since} is in (0, 1]. */
		private static void chip(PoseStack pose, MultiBufferSource buffers,
				Vec3 notch, Vec3 side, float since) {
			if (since <= 0f || since > 1f) return;
			// Height is 0.18s - 0.25s². It peaks at s = 0.36, about 0.032 above the notch, and
			// ends 0.07 below it at s = 1.
			Vec3 fly = notch.m_82549_(side.m_82490_(0.12 * since)).m_82520_(0, 0.18 * since - 0.25 * since * since, 0);
			Shapes.bead(pose, buffers, fly, 0.045f, 0.55f, 0.40f, 0.22f, 1f - since);
		}
	}

	/**
	 * flinch — a shard along the arc, and a guard of shards curved about the caster.
	 */
	public static final class Flinch implements FigureLook {
		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			float r = red(fx), g = green(fx), b = blue(fx);
			switch (fx.kind()) {
				case ARC -> {
					Shapes.shard(pose, buffers, at(fx), end(fx),
							eye, 0.04f, r, g, b, (1f - t) * 0.8f);
					return true;
				}
				case SLASH -> {   // a crescent of upright shards about the yaw
					List<Vec3> guard = Shapes.crescent(at(fx).m_82520_(0, 1, 0), 0.7f,
							fx.yaw() - 50f, fx.yaw() + 50f, 5);
					for (Vec3 p : guard) {
						Shapes.shard(pose, buffers, p.m_82492_(0, 0.25, 0), p.m_82520_(0, 0.25, 0),
								eye, 0.04f, r, g, b, 1f - t);
					}
					return true;
				}
				default -> { return false; }
			}
		}
	}

	/**
	 * long measure — a line of charges laid out along the arc.
	 */
	public static final class LongMeasure implements FigureLook {
		/** The standing level is capped short of whole. */
		private static final float FORMED = 0.67f;

		@Override
		public float standing(Effect fx, float stood) {
			if (fx.kind() != Kind.ARC) return FigureLook.heldAt(fx.kind());
			// stood / 30 reaches the 0.67 cap at stood = 20.1, and stays there beyond that.
			return Math.min(FORMED, stood / 30f);
		}

		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Kind.ARC) return false;
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 from = at(fx);
			Vec3 to = end(fx);
			// The link count follows the effect's radius.
			int links = (int) fx.radius() + 1;
			List<Vec3> chain = Shapes.line(from, to, links);
			// Laid out from the start, out to the mark.
			int lit = Math.max(1, (int) (links * Math.min(1f, t * 1.5f)));
			float alpha = FigureLook.held(t, FORMED) * 0.9f;
			for (int i = 0; i < lit; i++) {
				// Every fourth bead, at i = 0, 4, 8 and so on, is drawn larger.
				Shapes.bead(pose, buffers, chain.get(i),
						i % 4 == 0 ? 0.13f : 0.07f, r, g, b, alpha);
			}
			return true;
		}
	}

	/**
	 * absent hand — a well set at a socket, and a hand closing.
	 */
	public static final class AbsentHand implements FigureLook {
		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() == Kind.SHOCKWAVE) {   // a well set at the socket
				float sr = red(fx), sg = green(fx), sb = blue(fx);
				Vec3 socket = at(fx);
				Shapes.hoop(pose, buffers, socket,
						Math.max(0.2f, fx.radius()), sr, sg, sb, (1f - t) * 0.7f);
				Shapes.bead(pose, buffers, socket, 0.08f, sr, sg, sb, (1f - t) * 0.8f);
				return true;
			}
			if (fx.kind() != Kind.BURST) return false;
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 palm = at(fx).m_82520_(0.5, 1.1, 0);
			// The hand closing: fingers vanishing one by one as t grows.
			for (int i = 0; i < 5; i++) {
				// Finger i is hidden once t > 1 - i/5. Finger 4 goes first, after t = 0.2. Finger
				// 0 stays up for every t up to 1.
				if (t * 5f > 5 - i) continue;   // each finger folds as t passes it
				double angle = Math.toRadians(-40 + i * 20);
				Vec3 tip = palm.m_82520_(Math.sin(angle) * 0.35, Math.cos(angle) * 0.4, 0);
				Shapes.string(pose, buffers, palm, tip, eye, 0.035f, r, g, b, 0.9f);
			}
			return true;
		}
	}

	/**
	 * making whole — beads converging from around the caster into a flare.
	 */
	public static final class MakingWhole implements FigureLook {
		@Override
		public boolean draw(Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
			if (fx.kind() != Kind.BURST) return false;
			float r = red(fx), g = green(fx), b = blue(fx);
			Vec3 c = at(fx).m_82520_(0, 1, 0);
			// Beads converging from around the caster.
			for (int i = 0; i < 8; i++) {
				// Eight beads sit 45° apart. reach shrinks from 1.2 to 0, and sin(2·angle) raises
				// and lowers them alternately by up to 0.3.
				double angle = Math.PI * i / 4.0;
				double reach = 1.2 * (1f - t);
				Shapes.bead(pose, buffers,
						c.m_82520_(Math.cos(angle) * reach, Math.sin(angle * 2.0) * 0.3, Math.sin(angle) * reach),
						0.09f, r, g, b, 0.9f);
			}
			Shapes.flare(pose, buffers, c, 0.2f + t * 0.4f,
					t * 60f, r, g, b, t);
			return true;
		}
	}
}
