/*
 * Draws fallback and standalone figures for spell effects, one FigureLook per figure, each picking
 * the Sfx.Kind values it answers to and returning false from draw for the rest. Every draw takes
 * the effect, a progress value t, the pose, buffers and eye, reads colour and points through
 * BookLooksA, and builds its look from Shapes calls whose size, height or alpha are scaled by t.
 * Where a figure has a prop or an effect mark, it first asks EffekMarks and CraftProps (or Props),
 * and draws the flat Shapes version only when neither of them took over. Some figures also
 * override standing, using CraftProps.oneShot for their own kind and FigureLook.heldAt for the
 * rest. The classes hold no state, so draw can be called in any order.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Further effect figures. Craft figures draw a flat fallback here when {@link CraftProps} and
 * the effect marks draw nothing.
 */
public final class WaveLooksB {

  /**
   * Holds only nested figure classes and private helpers, so it is never instantiated.
   */
  private WaveLooksB() {}

  /**
   * Colour channels and points are all read through BookLooksA, so these figures derive them the
   * same way that class does.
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

  /** Cold Larder (FROST only, radius 2 and up): frost sparks over the field. */
  public static final class ColdLarder implements FigureLook {
    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.FROST;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      // Frost with a radius under 2 is declined here even though ownDrawing answers true for every
      // FROST effect.
      if (fx.kind() != Sfx.Kind.FROST || fx.radius() < 2.0f) return false;
      // stamped records whether the effect mark was placed; it is passed on so the prop can take
      // it into account.
      boolean stamped = EffekMarks.figure(fx, "fig_cold_larder_frost");
      // The prop is asked even when a mark was placed; the flat sparks run only when both the prop
      // returned false and no mark was placed.
      if (!CraftProps.coldLarder(pose, buffers, fx, t, eye, stamped) && !stamped) {
        // Alpha holds at 0.6 until t reaches 0.9, then falls linearly: at t = 0.95 it is 0.6 *
        // 0.05 * 10 = 0.3, and at t = 1 it is 0. The spread is 0.4 of the effect radius.
        Shapes.sparks(pose, buffers, at(fx).m_82520_(0, 0.5, 0), 101, 24, fx.radius() * 0.4f, 0, 0.05f,
            0.9f, 0.95f, 1.0f, t < 0.9f ? 0.6f : 0.6f * (1 - t) * 10);
      }
      return true;
    }
  }

  /** Salt (BURST only): a star of prisms flung from the hand. */
  public static final class Salt implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.BURST) return false;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 hand = at(fx).m_82520_(0, 1.0, 0);
      // Five tips spaced 2π/5 apart; their offset terms scale with t, so every offset is zero at t
      // = 0 and the star opens linearly to a reach of 0.35 and a rise of 0.25 at t = 1.
      for (int i = 0; i < 5; i++) {
        double ang = i * Math.PI * 2 / 5;
        Vec3 tip = hand.m_82520_(Math.cos(ang) * 0.35 * t, 0.25 * t, Math.sin(ang) * 0.35 * t);
        Shapes.shard(pose, buffers, hand, tip, eye, 0.03f, 1.0f, 1.0f, 1.0f, 0.9f);
      }
      // The centre bead fades from 0.6 at t = 0 to 0 at t = 1 while the white shards keep alpha
      // 0.9.
      Shapes.bead(pose, buffers, hand, 0.12f, r, g, b, (1 - t) * 0.6f);
      return true;
    }
  }

  /** Baker's Hour: a moving front on the shockwave, a flare on the flame. */
  public static final class BakersHour implements FigureLook {
    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // FLAME plays once through CraftProps.oneShot with 40 and 0.8; every other kind uses the
      // shared held value for its kind.
      if (fx.kind() == Sfx.Kind.FLAME) return CraftProps.oneShot(stood, 40, 0.8f);
      return FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.FLAME || fx.kind() == Sfx.Kind.SHOCKWAVE;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      // Looked up once per call and used by both branches: a registered oven_door prop changes how
      // the shockwave is drawn and whether the flame prop is tried.
      boolean ovenDoor = Props.get("oven_door") != null;
      switch (fx.kind()) {
        case SHOCKWAVE -> {
          // the front moves along x across the radius; the sheet only shows without prop or mark
          Vec3 c = at(fx);
          // The front sweeps across the radius: with radius 4, t = 0 gives -2, t = 0.5 gives 0 and
          // t = 1 gives +2.
          double rd = (t - 0.5) * fx.radius();
          boolean dough = EffekMarks.figure(fx, "fig_bakers_hour_shockwave");
          // The shimmer is drawn in both branches with the same arguments; the else branch adds
          // only the fading sheet in front of it.
          if (ovenDoor || dough) {
            Shapes.shimmerBetween(pose, c.m_82520_(rd, 0.2, 0), c.m_82520_(rd + 0.7, 2.4, 0), eye,
                fx.radius() * 0.22f, 0.07f, Shapes.envelope(t, 0.1f, 0.3f));
          } else {
            Shapes.sheet(pose, buffers, c.m_82520_(rd, 0.8, 0), new Vec3(1, 0, 0),
                fx.radius() * 0.5f, 0.8f, r, g, b, (1 - t) * 0.5f);
            Shapes.shimmerBetween(pose, c.m_82520_(rd, 0.2, 0), c.m_82520_(rd + 0.7, 2.4, 0), eye,
                fx.radius() * 0.22f, 0.07f, Shapes.envelope(t, 0.1f, 0.3f));
          }
          return true;
        }
        case FLAME -> {
          // the oven door prop or the effect mark replaces the flat flare
          boolean crust = EffekMarks.figure(fx, "fig_bakers_hour_flame");
          // CraftProps.ovenDoor is only called when the prop is registered; a placed mark alone
          // also skips the flare.
          if ((ovenDoor && CraftProps.ovenDoor(pose, buffers, fx, t, eye, crust)) || crust) {
            return true;
          }
          // The flare shrinks from 0.5 at t = 0 to 0.25 at t = 1, turns by t * 120 and fades to 0.
          Shapes.flare(pose, buffers, at(fx).m_82520_(0, 0.5, 0), 0.5f * (1 - t * 0.5f),
              t * 120f, r, g, b, 1 - t);
          return true;
        }
        default -> { }
      }
      // Kinds other than SHOCKWAVE and FLAME reach here and report nothing drawn.
      return false;
    }
  }

  /** Draught: beads tracing an arc between the two points. */
  public static final class Draught implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      switch (fx.kind()) {
        case ARC -> {
          Vec3 from = at(fx);
          Vec3 to = end(fx);
          // Eleven beads at f = 0, 0.1 … 1.0; the break hides those past 1.5 * t, so at t = 0.4
          // only f up to 0.6 (seven beads) show, and the whole arc is out from t = 2/3.
          for (int i = 0; i <= 10; i++) {
            double f = i / 10.0;
            if (f > t * 1.5) break;
            // The lift term 1.2 * sin(f * π) is 0 at both ends and peaks at 1.2 at f = 0.5.
            Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(f))
                .m_82520_(0, Math.sin(f * Math.PI) * 1.2, 0);
            Shapes.bead(pose, buffers, p, 0.1f, r, g, b, 0.9f);
          }
          return true;
        }
        case BURST -> {
          // Sparks use t * 2.0 where the other figures pass t, and fade from 0.9 to 0.
          Shapes.sparks(pose, buffers, at(fx).m_82520_(0, 0.8, 0), 17, 7, 0.3f, t * 2.0f, 0.06f,
              r, g, b, (1 - t) * 0.9f);
          return true;
        }
        default -> { }
      }
      return false;
    }
  }

  /** Stocktaking: the ledger prop with tally marks written onto its page. */
  public static final class Stocktaking implements FigureLook {
    /**
     * Eight rows of four columns give 32 tally marks in all.
     */
    private static final int ROWS = 8;

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // Only HAZE is claimed; BURST is still drawn by draw below.
      return fx.kind() == Sfx.Kind.HAZE;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      if (fx.kind() == Sfx.Kind.BURST) {
        // a small bead rising off the ground
        Vec3 c = at(fx);
        // The rise finishes at t = 0.625, when t * 1.6 reaches 1, and then holds while the bead
        // fades.
        float up = PropLooks.ease(Math.min(1f, t * 1.6f));
        Shapes.bead(pose, buffers, c.m_82520_(0, 0.15 + up * 0.5, 0), 0.07f, r, g, b, (1 - t) * 0.9f);
        return true;
      }
      if (fx.kind() != Sfx.Kind.HAZE) return false;
      boolean marked = EffekMarks.figure(fx, "fig_stocktaking_haze");
      Vec3 c = at(fx).m_82520_(0, 0.62, 0);
      Vec3 toward = PropLooks.toEye(c, eye);
      // One fade value is shared by the ledger and every mark so they vanish together.
      float life = PropLooks.fadeFrom(t, 0.85f);
      // Without a drawn ledger no marks are written; the result is then just whether the effect
      // mark was placed.
      if (!Props.draw("ledger", pose, buffers, Props.at(c).facing(toward).alpha(life))) {
        return marked;
      }
      // marks are written row by row in grid order (ROWS rows by 4 columns), each growing
      // upward as it is written
      Vec3 side = PropLooks.across(toward);
      Vec3 page = c.m_82520_(0, 0.13, 0);
      // Count of marks started so far: it climbs from 0 to 32 by t = 0.8; at t = 0.4 it is 16, so
      // the first four rows are complete.
      float rungs = Math.min(1f, t / 0.8f) * ROWS * 4;
      for (int row = 0; row < ROWS; row++) {
        // Row offsets step by 1.3 / 16 = 0.08125, from -0.2875 on row 0 to 0.28125 on row 7.
        double v = -0.2875 + row * 1.3 / (ROWS * 2);
        for (int col = 0; col < 4; col++) {
          // at is how far mark number row * 4 + col has progressed; indices only grow, so once one
          // is at or below zero every later mark is too and the loop ends early.
          float at = rungs - (row * 4 + col);
          if (at <= 0) return true;
          // Column offsets run 0.075, 0.15625, 0.2375 and 0.31875 with the same 0.08125 step as
          // the rows.
          double u = 0.075 + col * 1.3 / 16.0;
          Vec3 start = page.m_82549_(side.m_82490_(u)).m_82549_(toward.m_82490_(-v));
          // A mark halfway written (at = 0.5) stands 0.03 tall; full marks cap at 0.06.
          Vec3 end = start.m_82520_(0, 0.06f * Math.min(1f, at), 0);
          // The final flag is true only for the mark currently being written.
          PropLooks.ink(pose, buffers, eye, start, end, 0.008f, r, g, b, life, at < 1);
        }
      }
      return true;
    }
  }

  /** Carry (SHOCKWAVE only): two small rings that quickly fade. */
  public static final class Carry implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 c = at(fx).m_82520_(0, 0.02, 0);
      // Both rings are gone by t = 0.25, when 1 - 4t reaches 0; the max keeps alpha from going
      // negative after that.
      float gone = Math.max(0, 1f - t * 4);
      Shapes.hoop(pose, buffers, c.m_82520_(-0.2, 0, 0), 0.18f, r, g, b, gone * 0.6f);
      Shapes.hoop(pose, buffers, c.m_82520_(0.2, 0, 0), 0.18f, r, g, b, gone * 0.6f);
      return true;
    }
  }

  /** Handcart: a rocking wheel. */
  public static final class Handcart implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.SMOKE) return false;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      // Rocks between -0.35 and +0.35, completing one full swing as t runs from 0 to 1.
      float spin = (float) Math.sin(t * Math.PI * 2) * 0.35f;
      Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.5, 0), 0.5f, spin, 1.0f, 0.0f, r, g, b, 0.8f);
      return true;
    }
  }

  /** Housekeeping: a dimmed bead shrinking near the ground. */
  public static final class Housekeeping implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.SMOKE) return false;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      // The bead shrinks from 0.25 to 0 as t reaches 1, in 70% of the effect colour.
      Shapes.bead(pose, buffers, at(fx).m_82520_(0, 0.2, 0), 0.25f * (1 - t), r * 0.7f, g * 0.7f,
          b * 0.7f, (1 - t) * 0.8f);
      return true;
    }
  }

  /** Plumb: a bead hanging on the line, a tally beside the spot. */
  public static final class Plumb implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      switch (fx.kind()) {
        case ARC -> {
          // hi and lo are chosen by comparing the f_82480_ components; on a tie hi is end and lo
          // is at, so both points are still used.
          Vec3 hi = at(fx).f_82480_ > end(fx).f_82480_ ? at(fx) : end(fx);
          Vec3 lo = at(fx).f_82480_ > end(fx).f_82480_ ? end(fx) : at(fx);
          Shapes.string(pose, buffers, hi, lo, eye, 0.02f, r, g, b, (1 - t) * 0.9f);
          // The bead hangs at lo and fades from 1 while the line fades from 0.9.
          Shapes.bead(pose, buffers, lo, 0.14f, r, g, b, 1 - t);
          return true;
        }
        case BURST -> {
          Shapes.tally(pose, buffers, at(fx).m_82520_(0.2, 0, 0), new Vec3(0, 0, 1), eye,
              3, 0.12f, 0.15f, 0.02f, r, g, b, (1 - t) * 0.9f);
          return true;
        }
        default -> { }
      }
      return false;
    }
  }

  /** Sitting Fire: a hearth plume and sparks. */
  public static final class SittingFire implements FigureLook {
    @Override
    public float standing(Sfx.Effect fx, float stood) {
      if (fx.kind() == Sfx.Kind.FLAME) {
        // Triangle wave with period 10 in stood: stood = 7 gives 1.4, reflected to 0.6, so the
        // value climbs 0 to 1 and back.
        float f = (stood / 5.0f) % 2.0f;
        return f <= 1.0f ? f : 2.0f - f;
      }
      return FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      switch (fx.kind()) {
        case FLAME -> {
          // The sideways sway uses sin(5t) and cos(4t) at 0.08 each, so the plume drifts along a
          // curve rather than a line.
          double drift = Math.sin(t * 5.0) * 0.08;
          Shapes.plume(pose, buffers, at(fx), eye, 0.7f, 0.1f, drift, Math.cos(t * 4.0) * 0.08,
              r, g, b, 0.9f);
          return true;
        }
        case BURST -> {
          // The sparks' height rises from 0.4 to 0.9 as t goes from 0 to 1.
          Shapes.sparks(pose, buffers, at(fx).m_82520_(0, 0.4 + t * 0.5, 0), 23, 5, 0.25f, t, 0.05f,
              r, g, b, (1 - t) * 0.8f);
          return true;
        }
        default -> { }
      }
      return false;
    }
  }

  /** Water Clock: a column between the two heights, a set of widening rings. */
  public static final class WaterClock implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      switch (fx.kind()) {
        case ARC -> {
          // lo is the point with the smaller f_82480_; height is their absolute difference,
          // floored at 0.2 so a level arc still gets a visible column.
          Vec3 lo = at(fx).f_82480_ < end(fx).f_82480_ ? at(fx) : end(fx);
          float height = (float) Math.abs(end(fx).f_82480_ - at(fx).f_82480_);
          Shapes.column(pose, buffers, lo, eye, Math.max(0.2f, height), 0.22f, 1.0f, r, g, b, 0.85f);
          return true;
        }
        case BURST -> {
          for (int i = 0; i < 3; i++) {
            // Three rings offset by 0.2 in phase: at t = 0.9 they sit at f = 0.9, 0.1 and 0.3,
            // each widening to the full radius and fading as f nears 1 before wrapping to 0.
            float f = (t + i * 0.2f) % 1.0f;
            Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 1.0, 0), fx.radius() * f, 1, 0, 0, r, g, b,
                (1 - f) * 0.7f);
          }
          return true;
        }
        default -> { }
      }
      return false;
    }
  }

  /** Threadbare: a ring of beads that drops away. */
  public static final class Threadbare implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.BURST) return false;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 hand = at(fx).m_82520_(0, 1.0, 0);
      for (int i = 0; i < 6; i++) {
        // Six beads spaced π/3 apart on a ring of radius 0.4.
        double ang = i * Math.PI / 3;
        // Beads hold still until t = 0.4, then drop by 2 * (t - 0.4), reaching 1.2 at t = 1.
        double drop = t < 0.4f ? 0 : (t - 0.4) * 2.0;
        Vec3 p = hand.m_82520_(Math.cos(ang) * 0.4, -drop, Math.sin(ang) * 0.4);
        Shapes.bead(pose, buffers, p, 0.09f, r, g, b, (1 - t) * 0.9f);
      }
      return true;
    }
  }

  /** Fetch: a bead pulled along a taut line. */
  public static final class Fetch implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.ARC) return false;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 hand = at(fx);
      Vec3 floor = end(fx);
      // The line is thick (0.07) and fades from 0.6, while the bead stays fully opaque and moves
      // with t from floor toward hand.
      Shapes.string(pose, buffers, hand, floor, eye, 0.07f, r, g, b, (1 - t) * 0.6f);
      Shapes.bead(pose, buffers, floor.m_82549_(hand.m_82546_(floor).m_82490_(t)), 0.16f, r, g, b, 1);
      return true;
    }
  }

  /** Nightwatch: a faint ring on the ground, a lit column. */
  public static final class Nightwatch implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      switch (fx.kind()) {
        case SHOCKWAVE ->
            Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.02, 0), fx.radius() * 0.5f, r, g, b, 0.25f);
        case BURST ->
            Shapes.column(pose, buffers, at(fx), eye, 2.5f, 0.3f, 1.0f, r, g, b, 0.9f);
        // Only SHOCKWAVE and BURST fall through to the true below.
        default -> { return false; }
      }
      return true;
    }
  }

  /** Even Cut: a shard along the arc, two sheets parting across the swing. */
  public static final class EvenCut implements FigureLook {
    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // SLASH plays once with 30 and 0.8, shorter than the 40 used by the other one-shot figures
      // here.
      if (fx.kind() == Sfx.Kind.SLASH) return CraftProps.oneShot(stood, 30, 0.8f);
      return FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.SLASH;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      switch (fx.kind()) {
        case ARC ->
            Shapes.shard(pose, buffers, at(fx), end(fx), eye, 0.056f, r, g, b, (1 - t) * 0.8f);
        case SLASH -> {
          boolean cut = EffekMarks.figure(fx, "fig_even_cut_slash");
          // The prop is always tried; either the prop or a placed mark suppresses the flat sheets.
          if (CraftProps.evenCut(pose, buffers, fx, t, eye, cut) || cut) {
            return true;
          }
          Vec3 c = at(fx).m_82520_(0, 0.5, 0);
          Vec3 fwd = Shapes.along(fx.yaw(), 0f);
          Vec3 side = fwd.m_82537_(new Vec3(0, 1, 0)).m_82541_();
          // Each sheet sits 0.25 + 0.2t to one side of the centre, so the gap between them widens
          // from 0.5 to 0.9.
          Shapes.sheet(pose, buffers, c.m_82546_(side.m_82490_(0.25 + t * 0.2)), side,
              0.5f, 0.5f, r, g, b, (1 - t) * 0.6f);
          Shapes.sheet(pose, buffers, c.m_82549_(side.m_82490_(0.25 + t * 0.2)), side,
              0.5f, 0.5f, r, g, b, (1 - t) * 0.6f);
          return true;
        }
        default -> { return false; }
      }
      return true;
    }
  }

  /** Steeping: a bead whose colour clouds and clears. */
  public static final class Steeping implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.SMOKE) return false;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      // cloud goes 0, 1, 0 over t, peaking at t = 0.5.
      float cloud = (float) Math.sin(t * Math.PI);
      Vec3 c = at(fx).m_82520_(0, 0.4, 0);
      // Each channel is pulled toward 0.5 by cloud: at the peak a red of 1.0 becomes 0.9 and a red
      // of 0 becomes 0.5, then both return to the effect colour.
      Shapes.bead(pose, buffers, c, 0.3f, r * (1 - cloud * 0.6f) + cloud * 0.5f,
          g * (1 - cloud * 0.6f) + cloud * 0.5f, b * (1 - cloud * 0.6f) + cloud * 0.5f,
          0.8f);
      return true;
    }
  }

  /** Pack Rat: a tightening coil of beads. */
  public static final class PackRat implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.BURST) return false;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 ctr = at(fx).m_82520_(0, 0.4, 0);
      // The coil tightens from 0.6 at t = 0 to 0.12 at t = 1, while t * 8 advances the helix.
      float pull = 0.6f * (1 - t * 0.8f);
      Shapes.beads(pose, buffers, Shapes.helix(ctr, pull, 0.9f, 3.0f, t * 8.0f, 20),
          0.07f, r, g, b, 0.9f);
      return true;
    }
  }

  /** Handwash: drops falling from the hands of the washer. */
  public static final class Handwash implements FigureLook {
    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // SMOKE plays once with 40 and 0.8; other kinds use the held value.
      if (fx.kind() == Sfx.Kind.SMOKE) return CraftProps.oneShot(stood, 40, 0.8f);
      return FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.SMOKE;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.SMOKE) return false;
      // The two points from the washer are handed to the worn mark together with 1.8.
      Vec3[] side = CraftProps.washer(fx);
      boolean laid = EffekMarks.worn(fx, "fig_handwash_smoke", side[0], side[1], 1.8f);
      // Same order as the other craft figures: prop always tried, and prop or mark skips the flat
      // drops.
      if (CraftProps.handwash(pose, buffers, fx, t, eye, laid) || laid) {
        return true;
      }
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 hand = at(fx).m_82520_(0, 1.0, 0);
      for (int i = 0; i < 8; i++) {
        // Each drop has its own hashed phase, so the eight fall out of step; the 1.5 factor makes
        // each restart its fall more than once over the effect.
        double phase = (t * 1.5 + Shapes.hash(71, i)) % 1.0;
        // Seeds 72 and 73 give each drop its own sideways offset, centred on zero by subtracting
        // 0.5; the drop falls up to 0.8 per cycle.
        Vec3 p = hand.m_82520_((Shapes.hash(72, i) - 0.5) * 0.5,
            -phase * 0.8,
            (Shapes.hash(73, i) - 0.5) * 0.5);
        // Drops are 60% of the effect colour and fade as their phase nears 1.
        Shapes.bead(pose, buffers, p, 0.06f, r * 0.6f, g * 0.6f, b * 0.6f,
            (float) (1 - phase) * 0.9f);
      }
      return true;
    }
  }

  /** Reckoned Load (SLASH only): a tipping balance beam with a pan at each end. */
  public static final class ReckonedLoad implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.SLASH) return false;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 ctr = at(fx).m_82520_(0, 1.3, 0);
      Vec3 fwd = Shapes.along(fx.yaw(), 0f);
      // side is built from the forward direction and the vertical (0, 1, 0), so the beam lies
      // across the swing.
      Vec3 side = fwd.m_82537_(new Vec3(0, 1, 0)).m_82541_();
      // the two pans seesaw on the beam
      double tilt = Math.sin(t * Math.PI) * 0.35;
      Vec3 left = ctr.m_82546_(side.m_82490_(0.7)).m_82520_(0, tilt, 0);
      // The right end takes the tilt through m_82492_ where the left uses m_82520_, so the ends
      // move opposite ways.
      Vec3 right = ctr.m_82549_(side.m_82490_(0.7)).m_82492_(0, tilt, 0);
      Shapes.string(pose, buffers, left, right, eye, 0.03f, r, g, b, (1 - t) * 0.9f);
      // Each pan hangs 0.25 below its end of the beam and fades with the beam.
      Shapes.hoop(pose, buffers, left.m_82492_(0, 0.25, 0), 0.15f, r, g, b, (1 - t) * 0.8f);
      Shapes.hoop(pose, buffers, right.m_82492_(0, 0.25, 0), 0.15f, r, g, b, (1 - t) * 0.8f);
      return true;
    }
  }

}
