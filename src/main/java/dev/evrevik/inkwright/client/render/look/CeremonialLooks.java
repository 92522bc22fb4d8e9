package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.client.render.prop.BakedProp;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.prop.PropModel;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/** The ceremonial looks. */
public final class CeremonialLooks {

  private CeremonialLooks() {
  }

  /**
   * Colour and positions are read through BookLooksA, so these looks read an effect the same way
   * it does.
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

  /** The Raising — courses climb one above another as the walls rise. */
  public static final class Raising implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye) {
      if (fx.kind() != Sfx.Kind.FRACTURE && fx.kind() != Sfx.Kind.SHOCKWAVE) {
        return false;
      }
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      Vec3 at = at(fx);
      // SHOCKWAVE draws half-widths of 3 blocks, and FRACTURE draws them at 0.8.
      float span = fx.kind() == Sfx.Kind.SHOCKWAVE ? 3f : 0.8f;
      for (int level = 0; level < 4; level++) {
        // Level n starts at t = n × 0.22 and reaches its full width 0.2 later. Later levels always
        // start later, so the first one not yet due ends the loop.
        float start = level * 0.22f;
        if (t < start) {
          break;
        }
        float grow = Math.min(1f, (t - start) * 5f);
        Vec3 y = at.m_82520_(0, level * 0.55, 0);
        Shapes.string(pose, buffers, y.m_82520_(-span * grow, 0, 0), y.m_82520_(span * grow, 0, 0), eye, 0.14f,
            red, green, blue, (1 - t) * 0.9f);
      }
      return true;
    }
  }

  /** The Long Reading — the scroll's lines come up as the reading goes on. */
  public static final class LongReading implements FigureLook {

    /** The scroll's drawn size. */
    private static final float SCALE = 4f;
    /** The text block's line count; each appears as the reading reaches its row. */
    private static final int LINES = 9;

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // The scroll stands, and the lines come up on it.
      return fx.kind() == Sfx.Kind.HAZE;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      if (fx.kind() == Sfx.Kind.HAZE) {
        // The scroll stands where the casting is laid out, its lines coming up as the reading goes on.
        Vec3 at = at(fx).m_82520_(0, 0.02, 0);
        Vec3 toward = PropLooks.toEye(at, eye);
        BakedProp prop = Props.get("scroll");
        // Without the scroll prop, HAZE reports that it drew nothing.
        if (prop == null) {
          return false;
        }
        // The max keeps the roll animations turning as t advances even when fx.ticks() is 0.
        float clock = t * Math.max(1, fx.ticks());
        PropModel.Motion a = prop.motion("roll_a");
        PropModel.Motion b = prop.motion("roll_b");
        float a2 = PropLooks.fadeFrom(t, 0.85f);
        Props.draw(prop, pose, buffers,
            Props.at(at).facing(toward).scale(SCALE).alpha(a2)
                .turn(a, a == null ? 0f : a.loop(clock))
                .turn(b, b == null ? 0f : b.loop(clock)));
        // The lines come up across the face as the reading reaches their row.
        if (EffekMarks.figure(fx, "fig_long_reading_haze")) {
          return true;
        }
        Vec3 across = PropLooks.across(toward);
        Vec3 start = at.m_82520_(0, 0.395, 0); // the face's top
        double drawn = 3.0;
        // The cursor moves from −1.5 to +1.5 along toward, eased over the first 85% of the
        // effect's life, and then holds at +1.5.
        double progress = -drawn / 2 + drawn * PropLooks.ease(Math.min(1f, t / 0.85f));
        double length = 0.875;
        Vec3 cursor = start.m_82549_(toward.m_82490_(progress));
        Shapes.string(pose, buffers, cursor.m_82549_(across.m_82490_(-length)),
            cursor.m_82549_(across.m_82490_(length)), eye, 0.05f, red, green, blue, a2 * 0.95f);
        for (int line = 0; line < LINES; line++) {
          // rowZ runs from −5 to +5 in 16ths, so after scaling the rows sit between −1.25 and
          // +1.25, inside the cursor's −1.5 to +1.5 sweep. Example: line 4 gives row 0 and appears
          // once the eased cursor passes the middle.
          double rowZ = -5.0 + line * 1.25;
          double row = rowZ / 16.0 * SCALE;
          // Rows are in ascending order, so the first row the cursor hasn't reached ends the loop.
          if (row > progress) {
            break;
          }
          Vec3 row2 = start.m_82549_(toward.m_82490_(row));
          double width = length * 0.85;
          Shapes.string(pose, buffers, row2.m_82549_(across.m_82490_(-width)),
              row2.m_82549_(across.m_82490_(width)), eye, 0.021f, red, green, blue, a2 * 0.45f);
        }
        return true;
      }
      if (fx.kind() != Sfx.Kind.ARC) {
        return false;
      }
      // The pen gliding along the scroll.
      Vec3 tip = at(fx);
      Vec3 line = end(fx);
      float grow = Math.min(1f, t * 1.5f);
      Shapes.string(pose, buffers, tip, tip.m_82549_(line.m_82546_(tip).m_82490_(grow)), eye, 0.02f, red,
          green, blue, (1 - t) * 0.8f);
      return true;
    }
  }

  /** The Great Waking — a spark at the middle and crescents spreading out. */
  public static final class GreatWaking implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      if (fx.kind() == Sfx.Kind.FRACTURE) {
        Shapes.spark(pose, buffers, at(fx).m_82520_(0, 1, 0), 0.5f * (1 - t), t * 200f, red, green, blue,
            1 - t);
        return true;
      }
      if (fx.kind() == Sfx.Kind.SHOCKWAVE || fx.kind() == Sfx.Kind.HAZE) {
        for (int ring = 0; ring < 5; ring++) {
          // Ring n starts spreading at t = n × 0.1375; ring 4 starts at t = 0.55. travel is the
          // ring's radius.
          float travel = t * 8f - ring * 1.1f;
          if (travel <= 0) {
            continue;
          }
          float start = ring * 61f;
          float sweep = 120f + ring * 24f;
          Shapes.beads(pose, buffers,
              Shapes.crescent(at(fx), travel, start, start + sweep, 10 + ring * 2), 0.34f, red, green,
              blue, Math.max(0, (1 - t) * 0.8f));
        }
        return true;
      }
      return false;
    }
  }

  /** The Ossuary Oath — posts standing around the middle, each capped with a bead. */
  public static final class Ossuary implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.FROST && fx.kind() != Sfx.Kind.SHOCKWAVE) {
        return false;
      }
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      Vec3 at = at(fx);
      for (int i = 0; i < 9; i++) {
        double a = i * 2.4;
        // The posts stand at four radii, 1.2 to 4.5, and their heights cycle through five steps.
        // All reach full height at t ≈ 0.45.
        double r = 1.2 + (i % 4) * 1.1;
        Vec3 base = at.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
        float up = (0.6f + (i % 5) * 0.28f) * Math.min(1f, t * 2.2f);
        Shapes.post(pose, buffers, base, eye, up, 0.07f, red, green, blue, (1 - t) * 0.9f);
        Shapes.bead(pose, buffers, base.m_82520_(0, up, 0), 0.16f, red, green, blue, (1 - t) * 0.9f);
      }
      return true;
    }
  }

  /** The Day That Was Named — the sun's path and the sun held high on it. */
  public static final class NamedDay implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.BURST && fx.kind() != Sfx.Kind.HAZE) {
        return false;
      }
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      Vec3 at = at(fx);
      // The sun's path arcs overhead.
      Shapes.beads(pose, buffers, Shapes.crescent(at.m_82520_(0, 1, 0), 7f, 200f, 340f, 16), 0.22f,
          red, green, blue, (1 - t) * 0.5f);
      for (Vec3 sun : Shapes.crescent(at.m_82520_(0, 1, 0), 7f, 262f, 264f, 1)) {
        // The alpha only falls to 0.6 at t = 1, so the sun stays bright while the path fades out.
        Shapes.flare(pose, buffers, sun, 1.5f, 0f, red, green, blue, 1 - t * 0.4f);
        Shapes.hoop(pose, buffers, sun, 2.2f, 0, 0, 1, red, green, blue, (1 - t) * 0.6f);
      }
      return true;
    }
  }

  /** The Great Binding — a chain of links hanging down from above. */
  public static final class GreatBinding implements FigureLook {

    /** The share of the effect's life at which the chain is fully formed. */
    private static final float FORMED = 0.7f;

    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // For ARC, the standing share grows by 1/28 per unit of stood and stops at FORMED, which it
      // reaches at 19.6. Other kinds use FigureLook.heldAt.
      return fx.kind() == Sfx.Kind.ARC ? Math.min(FORMED, stood / 28f) : FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      if (fx.kind() == Sfx.Kind.FRACTURE) {
        Shapes.hoop(pose, buffers, at(fx), 1.4f, red, green, blue, (1 - t) * 0.8f);
        return true;
      }
      if (fx.kind() != Sfx.Kind.ARC) {
        return false;
      }
      // The links appear one below another, alternating their tilt.
      Vec3 at = at(fx);
      for (int h = 0; h < 8; h++) {
        // Link h appears at t = h × 0.07 and is fully opaque 0.2 later.
        float climb = t * 5f - h * 0.35f;
        if (climb <= 0) {
          continue;
        }
        Vec3 y = at.m_82520_(0, -h * 0.42, 0);
        // The 1/0 pair alternates between consecutive links, and the next two arguments take the
        // complement.
        float dark = (h % 2 == 0) ? 1f : 0f;
        Shapes.hoop(pose, buffers, y, 0.28f, dark, 0, 1 - dark, red, green, blue,
            Math.min(1f, climb) * FigureLook.held(t, FORMED) * 0.95f);
      }
      return true;
    }
  }

  /** The Reckoning of Ground — lines written one under another. */
  public static final class ReckoningOfGround implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.HAZE && fx.kind() != Sfx.Kind.SHOCKWAVE) {
        return false;
      }
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      Vec3 at = at(fx).m_82520_(0, 1.4, 0);
      // One slab shows at t = 0. A new one is added every sixth of the effect's life, and the
      // Math.min below caps the count at six from t = 5/6.
      int slabs = 1 + (int) (t * 6f);
      for (int i = 0; i < Math.min(6, slabs); i++) {
        Vec3 y = at.m_82520_(0, 1.6 - i * 0.34, 0);
        float half = 1.2f + (i % 3) * 0.7f;
        Shapes.sheet(pose, buffers, y, new Vec3(1, 0, 0), half, 0.035f, red, green, blue, (1 - t) * 0.9f);
      }
      // The two size arguments are swapped compared with the slabs, so this sheet is tall and
      // narrow.
      Shapes.sheet(pose, buffers, at.m_82520_(-2.6, 0.8, 0), new Vec3(1, 0, 0), 0.035f, 1.1f, red, green,
          blue, (1 - t) * 0.8f);
      return true;
    }
  }

  /** The Anchoring — posts rise at the four corners. */
  public static final class Anchoring implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      if (fx.kind() == Sfx.Kind.FRACTURE) {
        Shapes.hoop(pose, buffers, at(fx), 2.4f * (0.5f + t * 0.5f), red, green, blue, (1 - t) * 0.7f);
        return true;
      }
      if (fx.kind() != Sfx.Kind.ARC) {
        return false;
      }
      Vec3 at = at(fx);
      // The posts reach their full 14 blocks at t = 0.5.
      float rise = 14f * Math.min(1f, t * 2f);
      for (int corner = 0; corner < 4; corner++) {
        // Corners 0 to 3 go round the square in order: (−8, −8), (8, −8), (8, 8), (−8, 8).
        double x = corner == 0 || corner == 3 ? -8 : 8;
        double z = corner < 2 ? -8 : 8;
        Shapes.string(pose, buffers, at.m_82520_(x, 0, z), at.m_82520_(x, rise, z), eye, 0.12f, red, green,
            blue, (1 - t) * 0.9f);
      }
      return true;
    }
  }

  /** The Second Sun — a small bright mark with rays cast out from it. */
  public static final class SecondSun implements FigureLook {

    /** The share of the effect's life at which the sun is fully formed. */
    private static final float FORMED = 0.25f;

    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // For FLAME, the standing share reaches FORMED at stood = 15 and then stays there.
      return fx.kind() == Sfx.Kind.FLAME ? Math.min(FORMED, stood / 60f) : FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.FLAME && fx.kind() != Sfx.Kind.BURST) {
        return false;
      }
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      Vec3 at = at(fx);
      // The flare's base alpha only dims from 1 to 0.925 by FORMED, so FigureLook.held drives most
      // of the fade.
      Shapes.flare(pose, buffers, at, 2.4f, t * 8f, red, green, blue,
          (1 - Math.min(t, FORMED) * 0.3f) * FigureLook.held(t, FORMED));
      for (int r = 0; r < 5; r++) {
        double angle = (Math.PI * 2) * r / 5 + 0.4;
        // The rays lie in a vertical plane at a fixed z, 72° apart and rotated 0.4 rad.
        Vec3 ray = at.m_82520_(Math.cos(angle) * 3.4, Math.sin(angle) * 3.4, 0);
        Shapes.string(pose, buffers, at, ray, eye, 0.1f, red, green, blue, FigureLook.held(t, FORMED) * 0.75f);
      }
      return true;
    }
  }

  /** The Deep Delving — the shaft cut down ring by ring. */
  public static final class DeepDelving implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.FRACTURE && fx.kind() != Sfx.Kind.SHAKE) {
        return false;
      }
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      Vec3 mouth = at(fx);
      // The shaft's rings come down in time, as the stone is cut out from the top.
      int progress = -1;
      for (int ring = 0; ring < 7; ring++) {
        // Ring n appears at t = n × 0.1, so all seven are showing by t = 0.6.
        float due = t * 6f - ring * 0.6f;
        if (due <= 0) {
          continue;
        }
        // progress keeps the deepest ring shown so far; it stays −1 until ring 0 appears.
        progress = ring;
        float alpha = Math.max(0f, (1 - t) * (1f - ring * 0.11f));
        if (ring == 0) {
          Shapes.hoop(pose, buffers, mouth, 5f, red, green, blue, alpha);
        } else {
          // The rings below the mouth are 2.4 apart, the same step the side lines use for their
          // depth.
          Overlay.ring(mouth.m_82520_(0, -ring * 2.4, 0), 5.0, 0.075f, 22, red, green, blue, alpha);
        }
      }
      // Two sides of the shaft, dropping as deep as the rings have come.
      for (int side = 0; side < 2; side++) {
        double dx = Math.cos(side * Math.PI) * 5;
        double dz = Math.sin(side * Math.PI) * 5;
        Vec3 edge = new Vec3(dx, 0, dz);
        // There is no side until at least ring 1 has appeared, because the depth would be 0.
        if (progress <= 0) {
          continue;
        }
        Overlay.line(mouth.m_82549_(edge), mouth.m_82549_(edge).m_82520_(0, -progress * 2.4, 0), 0.06f, red,
            green, blue, (1 - t) * 0.75f);
      }
      return true;
    }
  }

  /** The Mending of the Land — furrows drawn in from the rim as the ground turns over. */
  public static final class MendingOfTheLand implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.HAZE && fx.kind() != Sfx.Kind.SHOCKWAVE
          && fx.kind() != Sfx.Kind.FROST) {
        return false;
      }
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      Vec3 at = at(fx);
      // Eight furrows run in from the rim toward the middle.
      for (int i = 0; i < 8; i++) {
        double a = (Math.PI * 2) * i / 8.0;
        Vec3 rim = at.m_82520_(Math.cos(a) * 7.4, 0.3, Math.sin(a) * 7.4);
        List<Vec3> furrow = new ArrayList<>();
        for (int f = 0; f < 5; f++) {
          // Bead f sits at fraction u of the way out to the rim. Each bead is 0.09 ahead of the
          // previous one, so bead 4 reaches the middle at t = 0.64 and bead 0 only at t = 1.
          double u = 1.0 - Math.min(1.0, t + f * 0.09);
          // The rim point is already 0.3 up, so a bead's height drops from 0.6 at the rim to 0.3
          // at the middle.
          furrow.add(at.m_82549_(rim.m_82546_(at).m_82490_(u)).m_82520_(0, 0.3, 0));
        }
        Shapes.beads(pose, buffers, furrow, 0.26f, red, green, blue, (1 - t) * 0.85f);
      }
      Shapes.hoop(pose, buffers, at, 7.4f * (1 - t), red, green, blue, (1 - t) * 0.5f);
      return true;
    }
  }

  /** The Calling Down — warning rings on the ground, then the rock falls from the sky. */
  public static final class CallingDown implements FigureLook {

    /** The share of the effect's life at which the warning rings are fully formed. */
    private static final float FORMED = 0.87f;
    /** Ticks the warning takes to reach full strength. */
    private static final float WARNING_TICKS = 1800f;
    /** The size of the falling rock model. */
    private static final float SIZE = 3.2f;

    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // The warning's share rises linearly and reaches FORMED after 1800 ticks. Example: stood =
      // 900 gives 0.435.
      return fx.kind() == Sfx.Kind.SCORCH
          ? Math.min(FORMED, FORMED * stood / WARNING_TICKS) : FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.ARC; // the falling rock is drawn as a model
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float red = red(fx);
      float green = green(fx);
      float blue = blue(fx);
      if (fx.kind() == Sfx.Kind.SCORCH || fx.kind() == Sfx.Kind.SHOCKWAVE) {
        // The warning: rings growing on the ground.
        for (int r = 0; r < 3; r++) {
          // The three rings have radii 2.2, 3.8 and 5.4, each scaled from 0.35× up to 1.1× over
          // the effect's life. Their alpha steps down from 0.7 to 0.36 outward.
          Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.05 + r * 0.02, 0),
              (2.2f + r * 1.6f) * (0.35f + t * 0.75f), red, green, blue,
              FigureLook.held(t, FORMED) * (0.7f - r * 0.17f));
        }
        return true;
      }
      if (fx.kind() == Sfx.Kind.ARC) {
        // The rock tumbles down from the sky toward the ground.
        Vec3 top = at(fx);
        Vec3 bottom = end(fx);
        float fade = 1 - t;
        Models.pose(pose, buffers, "meteor_rock", top, Models.yawOf(bottom), 0f, t * 40f, SIZE,
            red, green, blue, Math.min(1f, fade * 1.5f));
        // A flare on the rock and its trail, unless an effect marker draws them.
        if (!EffekMarks.figure(fx, "fig_calling_down_arc")) {
          Vec3 toward = eye.m_82546_(top);
          // If the eye sits almost exactly at the rock, the vector is too short to normalise and
          // is used unscaled. Otherwise the flare is pushed 1.44 blocks (SIZE × 0.45) toward the
          // viewer.
          if (toward.m_82556_() > 1e-6) {
            toward = toward.m_82541_().m_82490_(SIZE * 0.45);
          }
          Shapes.flare(pose, buffers, top.m_82549_(toward), SIZE * 1.15f, t * 60f, red, green, blue,
              0.7f * fade);
          Shapes.string(pose, buffers, top, bottom, eye, 0.12f, red, green, blue, fade * 0.5f);
        }
        return true;
      }
      return false;
    }
  }

  /** The Court — a ring on the ground, and a column of light at the core. */
  public static final class Court implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float red = red(fx), green = green(fx), blue = blue(fx);
      if (fx.kind() == Sfx.Kind.HAZE) {
        Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.1, 0), 5.0f, red, green, blue, (1 - t) * 0.4f);
        return true;
      }
      if (fx.kind() == Sfx.Kind.ARC) {
        // The column of light at the core.
        Shapes.column(pose, buffers, at(fx), eye, 12.0f, 0.34f, Math.min(1f, t * 3f),
            red, green, blue, (1 - t) * 0.95f);
        // ...and a small ring at its foot.
        Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.1, 0), 1.1f, red, green, blue, (1 - t) * 0.8f);
        return true;
      }
      return false;
    }
  }

  /** The Winter — a frost front spreading out with icicles hanging from it. */
  public static final class Winter implements FigureLook {

    /** The share of the effect's life at which the frost front is fully formed. */
    private static final float FORMED = 0.85f;

    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // For FROST, the standing share reaches FORMED at stood = 221.
      return fx.kind() == Sfx.Kind.FROST
          ? Math.min(FORMED, stood / 260f) : FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye) {
      if (fx.kind() != Sfx.Kind.FROST && fx.kind() != Sfx.Kind.HAZE
          && fx.kind() != Sfx.Kind.SMOKE) {
        return false;
      }
      // The frost front spreading outward, with icicles hanging along it.
      float radius = 1.5f + t * 7f;
      Vec3 at = at(fx);
      float red = red(fx), green = green(fx), blue = blue(fx);
      Shapes.beads(pose, buffers, Shapes.crescent(at, radius, 0, 360, 26), 0.32f, red,
          green, blue, FigureLook.held(t, FORMED) * 0.9f);
      for (int s = 0; s < 13; s++) {
        double a = Math.PI * 2 * s / 13.0;
        Vec3 tip = at.m_82520_(Math.cos(a) * radius, 0.4, Math.sin(a) * radius);
        float len = 0.5f + (s % 5) * 0.34f;
        Shapes.string(pose, buffers, tip, tip.m_82520_(0, -len, 0), eye, 0.06f, red, green, blue,
            FigureLook.held(t, FORMED) * 0.8f);
      }
      return true;
    }
  }

  /** The Great Ward — the dome gathered, struck, and faded. */
  public static final class GreatWard implements FigureLook, Shield.Wearer {

    /** The dome's height as a share of its reach. */
    static final float RISE = 0.66f;

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // The standing dome is drawn here.
      return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0;
    }

    @Override
    public boolean isHit(Sfx.Effect fx) {
      // A standing arc counts as a hit on the ward.
      return fx.kind() == Sfx.Kind.ARC && fx.standing() != 0;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      // A standing ARC is treated as a hit (see isHit) and appears only through the ripples on the
      // standing dome. It is claimed here so no line is drawn for it.
      if (fx.kind() == Sfx.Kind.ARC && fx.standing() != 0) {
        return true;
      }
      // BURST is claimed without drawing anything.
      if (fx.kind() == Sfx.Kind.BURST) {
        return true;
      }
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) {
        return false;
      }
      float red = red(fx), green = green(fx), blue = blue(fx);
      Vec3 at = at(fx);
      // The reach is never below 2, even when fx.radius() is 0 or negative.
      float radius = Math.max(2f, fx.radius());
      if (fx.standing() == 0) {
        // The gathering: a ring spreading out to the ward's reach.
        float ease = 1 - (1 - t) * (1 - t);
        Shapes.hoop(pose, buffers, at.m_82520_(0, 0.05, 0), radius * (0.15f + 0.85f * ease),
            red, green, blue, (1 - t) * 0.8f);
        return true;
      }
      float alpha = 1 - t;
      // The dome.
      float dome = radius * RISE;
      Shells.dome(fx, "dome", "fig_great_ward_dome_haze", at, Sfx.UP, radius, dome);
      // Ripples where the ward is struck.
      Shells.ripples(Shield.hits(fx.figure(), fx.standing(), at, radius * 1.3), at, null,
          fx.colorARGB(), 1.1f);
      // The strands below are drawn only when no effect marker covers the shell.
      if (EffekMarks.figure(fx, "fig_great_ward_shell")) {
        return true;
      }
      // Short strands sliding down the dome.
      float clock = Shield.clock();
      for (int p = 0; p < 12; p++) {
        double yaw = Math.PI * 2 * (p + Shapes.hash(517, p)) / 12.0;
        // Each strand loops its slide once every 1/0.011 ≈ 91 units of Shield.clock(). The hash
        // offsets keep the twelve strands out of step in both yaw and phase.
        double rise = (clock * 0.011 + Shapes.hash(518, p)) % 1.0;
        double lat = Math.toRadians(74.0 * (1 - rise));
        double next = lat - Math.toRadians(9.0);
        // The 1.01 factor puts the strands just outside the dome surface that Shells.dome draws
        // with the same radius and height.
        Vec3 first = at.m_82520_(Math.cos(yaw) * Math.cos(lat) * radius * 1.01,
            Math.sin(lat) * dome * 1.01, Math.sin(yaw) * Math.cos(lat) * radius * 1.01);
        Vec3 second = at.m_82520_(Math.cos(yaw) * Math.cos(next) * radius * 1.01,
            Math.max(0, Math.sin(next)) * dome * 1.01, Math.sin(yaw) * Math.cos(next) * radius * 1.01);
        // The alpha uses sin(rise·π), which is 0 at both ends of the slide, so a strand fades in
        // at 74° and out at the base rather than jumping back to the top.
        Shapes.string(pose, buffers, first, second, eye, 0.09f, red, green, blue,
            alpha * 0.65f * (float) Math.sin(rise * Math.PI));
      }
      return true;
    }
  }

  /** The Reforging — three shards spread apart and close back together around the middle. */
  public static final class Reforging implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.FLAME && fx.kind() != Sfx.Kind.FRACTURE
          && fx.kind() != Sfx.Kind.BURST) {
        return false;
      }
      float red = red(fx), green = green(fx), blue = blue(fx);
      Vec3 at = at(fx).m_82520_(0, 1.1, 0);
      // The three shards spread out, then draw back together while turning.
      float in = t < 0.35f ? t / 0.35f : 1 - (t - 0.35f) / 0.65f;
      for (int i = 0; i < 3; i++) {
        double ang = Math.PI * 2 * i / 3 + t * 3;
        Vec3 seat = at.m_82520_(Math.cos(ang) * 0.85 * in, 0, Math.sin(ang) * 0.85 * in);
        Shapes.bead(pose, buffers, seat, 0.34f, red, green, blue, 1 - t * 0.5f);
      }
      // This stroke fades in as the shards close, the reverse of the shards' own fade.
      Shapes.string(pose, buffers, at.m_82520_(-0.4, 0.3, 0), at.m_82520_(0.2, -0.4, 0), eye, 0.05f, red,
          green, blue, t * 0.9f);
      return true;
    }
  }

  /** The Homecoming — two ends meet in the middle, and a column of light. */
  public static final class Homecoming implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye) {
      float red = red(fx), green = green(fx), blue = blue(fx);
      if (fx.kind() == Sfx.Kind.SHOCKWAVE || fx.kind() == Sfx.Kind.BURST) {
        Shapes.column(pose, buffers, at(fx), eye, 6f, 0.42f, Math.min(1f, t * 4f), red, green,
            blue, (1 - t) * 0.95f);
        return true;
      }
      if (fx.kind() != Sfx.Kind.ARC) {
        return false;
      }
      // Two strands closing in on the pair's middle.
      Vec3 a = at(fx), b = end(fx), mid = a.m_82549_(b.m_82546_(a).m_82490_(0.5));
      // Each end slides to the midpoint, so both strands shrink to zero length at t = 1.
      Shapes.string(pose, buffers, a.m_82549_(mid.m_82546_(a).m_82490_(t)), mid, eye, 0.13f, red, green,
          blue, (1 - t) * 0.9f);
      Shapes.string(pose, buffers, b.m_82549_(mid.m_82546_(b).m_82490_(t)), mid, eye, 0.13f, red, green,
          blue, (1 - t) * 0.9f);
      return true;
    }
  }

  /** The Long Night — darkness closing in, with lamps lit inside it. */
  public static final class LongNight implements FigureLook {

    /** The share of the effect's life at which the darkness has closed in. */
    private static final float FORMED = 0.9f;

    @Override
    public float standing(Sfx.Effect fx, float stood) {
      return fx.kind() == Sfx.Kind.SMOKE ? Math.min(FORMED, stood / 60f) : FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      // HAZE is claimed without drawing anything.
      if (fx.kind() == Sfx.Kind.HAZE) {
        return true;
      }
      if (fx.kind() != Sfx.Kind.SMOKE) {
        return false;
      }
      float red = red(fx), green = green(fx), blue = blue(fx);
      Vec3 at = at(fx);
      float radius = 9.4f;
      // The dark closes inward from the rim.
      float mouth = radius * (1 - Math.min(t, FORMED) * 0.85f);
      float alpha = FigureLook.held(t, FORMED);
      InkCover.ring(pose, buffers, at, mouth, mouth + 1.5f, 0, 360, red, green, blue, 0.92f * alpha);
      // This is false only when mouth equals radius, at t = 0. The outer band starts 0.2 inside
      // the inner band's edge, so no gap shows between them.
      if (mouth + 1.5f < radius + 1.5f) {
        InkCover.ring(pose, buffers, at, mouth + 1.3f, radius + 1.5f, 0, 360, red, green, blue,
            0.45f * alpha);
      }
      // Lamps light up as the dark reaches them.
      for (int i = 0; i < 9; i++) {
        double a = i * 2.1, r = 1.6 + (i % 4) * 2.1;
        // Wake is 1 while mouth ≥ r and 0 once mouth ≤ r − 0.5, with a linear fade over that half
        // block. Example: r = 7.9 and mouth = 7.65 gives wake 0.5.
        float wake = Math.max(0f, Math.min(1f, (float) ((mouth - r) / 0.5 + 1)));
        if (wake <= 0) {
          continue;
        }
        Vec3 lamp = at.m_82520_(Math.cos(a) * r, 1.6, Math.sin(a) * r);
        Shapes.spark(pose, buffers, lamp, 0.3f, i * 40f, 1.0f, 0.78f, 0.42f, wake * alpha);
        Shapes.bead(pose, buffers, lamp, 0.55f, 1.0f, 0.7f, 0.35f, 0.35f * wake * alpha);
      }
      return true;
    }
  }

  /** The Settling — a mark at the hand, then two rings over the field. */
  public static final class Settling implements FigureLook {

    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // FROST has no standing share here; other kinds use FigureLook.heldAt.
      return fx.kind() == Sfx.Kind.FROST ? 0f : FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float red = red(fx), green = green(fx), blue = blue(fx);
      if (fx.kind() == Sfx.Kind.BURST) {
        // A short stroke down to the hand and a small sheet there.
        Vec3 hand = at(fx);
        Shapes.string(pose, buffers, hand.m_82520_(0, 0.9, 0), hand, eye, 0.06f, red, green, blue,
            (1 - t) * 0.9f);
        Shapes.sheet(pose, buffers, hand, new Vec3(1, 0, 0), 0.34f, 0.04f, red, green, blue,
            (1 - t) * 0.95f);
        return true;
      }
      if (fx.kind() != Sfx.Kind.FROST && fx.kind() != Sfx.Kind.SHOCKWAVE) {
        return false;
      }
      float radius = 7.2f;
      Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.1, 0), radius, red, green, blue, (1 - t) * 0.7f);
      Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 2.2, 0), radius, red, green, blue, (1 - t) * 0.4f);
      return true;
    }
  }

  /** The Answer of the Ground — stacked rings with tally marks. */
  public static final class AnswerOfTheGround implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float red = red(fx), green = green(fx), blue = blue(fx);
      if (fx.kind() == Sfx.Kind.HAZE || fx.kind() == Sfx.Kind.FRACTURE) {
        Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.1, 0), 4.0f, red, green, blue, (1 - t) * 0.6f);
        return true;
      }
      if (fx.kind() != Sfx.Kind.ARC) {
        return false;
      }
      // Rings stacked below the top, the lowest drawn first, narrowing as they go down.
      Vec3 origin = at(fx);
      for (int i = 4; i >= 0; i--) {
        // The lowest ring (i = 4) shows at t = 0 and the top ring at t = 0.64. Radius shrinks by
        // 0.24 per step down, so the lowest ring is 1.24 across and the top one 2.2.
        float due = (4 - i) * 0.16f;
        if (t < due) {
          continue;
        }
        Vec3 level = origin.m_82520_(0, -i * 1.1, 0);
        double r = 2.2 - i * 0.24;
        float fade = (1 - t) * (0.9f - i * 0.13f);
        if (i == 0) {
          Shapes.hoop(pose, buffers, level, (float) r, red, green, blue, fade);
          Shapes.tally(pose, buffers, level.m_82520_(-0.9, 0, 0), new Vec3(1, 0, 0), eye,
              2 + (i % 3), 0.6f, 0.22f, 0.05f, red, green, blue, (1 - t) * 0.8f);
        } else {
          Overlay.ring(level, r, 0.06f, 18, red, green, blue, fade);
          // Lower rings get 3, 4, 2 and 3 strokes for i = 1 to 4. The strokes stand 0.35 outside
          // each ring's edge.
          int strokes = 2 + (i % 3);
          for (int s = 0; s < strokes; s++) {
            Vec3 stroke = level.m_82520_(-0.9 + s * 0.6, 0, r + 0.35);
            Overlay.line(stroke, stroke.m_82520_(0, 0.55, 0), 0.05f, red, green, blue, (1 - t) * 0.8f);
          }
        }
      }
      return true;
    }
  }
}
