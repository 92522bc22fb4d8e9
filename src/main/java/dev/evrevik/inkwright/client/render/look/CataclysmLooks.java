package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Figure looks for the cataclysm spells.
 */
public final class CataclysmLooks {
  private CataclysmLooks() {}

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

  /**
   * Most looks return false for kinds outside this set unless an earlier branch handled them. They
   * return true with nothing drawn for ground kinds they do not use.
   */
  private static boolean ground(Sfx.Effect fx) {
     return fx.kind() == Sfx.Kind.FRACTURE
         || fx.kind() == Sfx.Kind.SHAKE
         || fx.kind() == Sfx.Kind.SHOCKWAVE
         || fx.kind() == Sfx.Kind.HAZE
         || fx.kind() == Sfx.Kind.SCORCH
         || fx.kind() == Sfx.Kind.FROST
         || fx.kind() == Sfx.Kind.SMOKE
         || fx.kind() == Sfx.Kind.FLAME
         || fx.kind() == Sfx.Kind.BURST;
  }

  /**
   * StandingMountain — a {@code mountain_shard} that rises out of the ground
   * on the fracture.
   */
  public static final class StandingMountain implements FigureLook {
    private static final float HEIGHT = 17f;

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.FRACTURE;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.FRACTURE) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 foot = at(fx);
      // The ground ring is only drawn when the effect did not play.
      boolean played = dev.evrevik.inkwright.client.vfx.EffekMarks.figure(fx, "fig_standing_mountain_fracture");

      // The shard finishes rising at t = 1 / 1.8 ≈ 0.556 and stands still after that.
      float up = Math.min(1f, t * 1.8f);
      // Starts buried by its full height and eases up out of the ground.
      float sunk = HEIGHT * (1f - (up * up));
      Models.stand(pose, buffers, "mountain_shard", foot.m_82492_(0, sunk, 0), Models.yawOf(foot), HEIGHT, r, g, b, 1f);

      // The ring widens from 7 to 10 and fades from 0.8 to nothing as the shard rises.
      if (!played) Shapes.hoop(pose, buffers, foot.m_82520_(0, 0.08, 0), 7f + 3f * up, r, g, b, (1f - up) * 0.8f);
      return true;
    }
  }

  /**
   * AnsweringGround — a row of posts struck one after another on the scorch.
   */
  public static final class AnsweringGround implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SCORCH && fx.kind() != Sfx.Kind.FLAME) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 base = at(fx);
      if (fx.kind() == Sfx.Kind.FLAME) {
        Shapes.plume(pose, buffers, base, eye, 5f * Math.min(1f, t * 3f), 0.5f, Math.sin(t * 9.0) * 0.6, 0, r, g, b, 1f - (t * 0.5f));
        return true;
      }
      // Each post arrives a beat later and further on.
      for (int i = 0; i < 7; i++) {
        if (t < (i * 0.12f)) break; // not yet struck
        // Offsets (i - 3) * 4.6 centre the row on the base, spanning -13.8 to 13.8. Depth runs
        // from 6 to 9.
        Vec3 there = base.m_82520_((i - 3) * 4.6, 0.2, 6 + (i * 0.5));
        // Post heights cycle through 1.4, 2.5 and 3.6.
        Shapes.post(pose, buffers, there, eye, 1.4f + ((i % 3) * 1.1f), 0.18f, r, g, b, (1f - t) * 0.9f);
      }
      return true;
    }
  }

  /**
   * SunderingOfTheSky — an aimed seam on the arc, and an opening rift in the
   * ground on the fracture.
   */
  public static final class SunderingOfTheSky implements FigureLook {
    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.FRACTURE;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      if (fx.kind() == Sfx.Kind.ARC) {
        // Drawn from the start point toward the end point.
        Vec3 from = at(fx);
        Vec3 to = end(fx);
        Vec3 along = to.m_82546_(from);
        Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_).m_82541_().m_82490_(0.5);
        // The seam reaches the end point at t ≈ 0.714.
        float reach = Math.min(1f, t * 1.4f);
        Vec3 far = from.m_82549_(along.m_82490_(reach));
        // Two parallel lips either side of the line.
        Shapes.string(pose, buffers, from.m_82549_(side), far.m_82549_(side), eye, 0.08f, r, g, b, 0.95f);
        Shapes.string(pose, buffers, from.m_82546_(side), far.m_82546_(side), eye, 0.08f, r, g, b, 0.95f);
        return true;
      }
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.FRACTURE) return true;
      dev.evrevik.inkwright.client.vfx.EffekMarks.figure(fx, "fig_sundering_of_the_sky_fracture");
      Vec3 middle = at(fx);
      // The seam runs along the cast heading.
      Vec3 along = Shapes.along(fx.yaw(), 0);
      Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_);
      // The half-length is at least 4. A radius of 20 gives 10.
      double half = Math.max(4, fx.radius() * 0.5);
      // The opening grows from 0.5 to 2.1 and stops widening at t = 0.625.
      double open = 0.5 + (1.6 * Math.min(1.0, t * 1.6)); // the seam widens
      float alpha = (1f - t) * 0.95f;
      // Outlined blocks along both walls, two deep, the lower one fainter.
      int stations = (int) Math.min(9, half / 1.75);
      for (int i = -stations; i <= stations; i++) {
        // Spacing is half / stations, so the outermost stations land exactly at ±half along the
        // seam.
        Vec3 on = middle.m_82549_(along.m_82490_(i * (half / Math.max(1, stations))));
        for (int s = -1; s <= 1; s += 2) {
          for (int deep = 0; deep < 2; deep++) {
            Vec3 cell = on.m_82549_(side.m_82490_(s * open)).m_82520_(0, -deep, 0);
            Overlay.box(cell.m_82520_(-0.5, -1.0, -0.5), cell.m_82520_(0.5, 0, 0.5),
                          0.04f, r, g, b, alpha * (deep == 0 ? 1f : 0.6f));
          }
        }
      }
      return true;
    }
  }

  /**
   * Silence — seven opening ink crescents in a ring, each breathing wisps out
   * of its gap.
   */
  public static final class Silence implements FigureLook {
    /** How far the crescents open while the effect is held. */
    private static final float OPENED = 0.4f;

    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // For the shockwave, the held opening climbs to OPENED over 60 units of stood. For example,
      // stood 30 gives 0.2.
      return fx.kind() == Sfx.Kind.SHOCKWAVE ? OPENED * Math.min(1f, stood / 60f) : FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return true;
      float[] ink = InkCover.press(red(fx), green(fx), blue(fx), 0.16f);
      Vec3 middle = at(fx).m_82520_(0, 0.6, 0);
      for (int i = 0; i < 7; i++) {
        double a = (Math.PI * 2 * i) / 7;
        Vec3 there = middle.m_82520_(Math.cos(a) * 7, 0, Math.sin(a) * 7);
        // While held, the opening stops at OPENED.
        float open = fx.standing() != 0 ? Math.min(t, OPENED) : t;
        // The gap is 20 degrees when closed. It reaches 100 degrees while held at OPENED, and 220
        // degrees at t = 1 when not held.
        float gap = 20f + open * 200f;
        // Each crescent starts 51 degrees past the previous one, and the whole ring turns a
        // further 40 degrees per unit of opening.
        float start = i * 51f + open * 40f;
        InkCover.strokes(pose, buffers, Shapes.crescent(there, 1.6f, start + gap, start + 360f, 18), eye, 0.075f, ink[0], ink[1], ink[2],
            fx.standing() != 0 ? FigureLook.held(t, OPENED) : (1f - t));
        // Wisps rise out of the middle of the gap.
        double mouth = Math.toRadians(start + gap * 0.5f);
        Vec3 at = there.m_82520_(Math.cos(mouth) * 1.6, 0, Math.sin(mouth) * 1.6);
        Vec3 out = new Vec3(Math.cos(mouth), 0, Math.sin(mouth));
        for (int s = 0; s < 3; s++) {
          // Each wisp starts higher and climbs faster than the one before. Wisp 0 lifts by open *
          // 0.9, wisp 1 by open * 1.7 + 0.25, and wisp 2 by open * 2.5 + 0.5.
          float lift = open * (0.9f + (s * 0.8f)) + (s * 0.25f);
          InkCover.wisp(pose, buffers, at.m_82549_(out.m_82490_(lift * 0.8)).m_82520_(0, lift, 0), 0.35f + (lift * 0.3f), (i * 40f) + (s * 90f), 1f, 1f, 1.04f, (fx.standing() != 0 ? FigureLook.held(t, OPENED) : (1f - t)) * 0.55f * (1f - (s * 0.25f)));
        }
      }
      return true;
    }
  }

  /**
   * RainOfIron — falling streaks on the arc, sparks on the burst and two rings
   * on the haze.
   */
  public static final class RainOfIron implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      if (fx.kind() == Sfx.Kind.BURST) {
          Shapes.spark(pose, buffers, at(fx), 0.5f * (1f - t), t * 90f, r, g, b, 1f - t);
        return true;
      }
      if (fx.kind() == Sfx.Kind.ARC) {
        // A short streak travelling from start to end.
        Vec3 from = at(fx);
        Vec3 to = end(fx);
        Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(t));
        Shapes.string(pose, buffers, head.m_82520_(0, 1.6, 0), head, eye, 0.067f, r, g, b, 0.9f);
        return true;
      }
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.HAZE) return true;
      Vec3 base = at(fx).m_82492_(0, 12, 0);
      // Two rings twelve blocks apart.
      Shapes.hoop(pose, buffers, base.m_82520_(0, 0.1, 0), 19f, r, g, b, (1f - t) * 0.9f);
      Shapes.hoop(pose, buffers, base.m_82520_(0, 12, 0), 19f, r, g, b, (1f - t) * 0.5f);
      return true;
    }
  }

  /**
   * Furnace — a stack of narrowing rings down into the ground, with drips,
   * a plume and heat shimmer.
   */
  public static final class Furnace implements FigureLook {
    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.SCORCH;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SCORCH) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 base = at(fx);
      // The top hoop and the plume are only drawn when the effect did not play.
      boolean played = dev.evrevik.inkwright.client.vfx.EffekMarks.figure(fx, "fig_furnace_scorch");
      // Layer i appears once t reaches 0.15 * i. The break relies on those times increasing, and
      // the last layer shows at t = 0.75.
      for (int i = 0; i < 6; i++) {
        if (t < i * 0.15f) break; // not yet burnt this deep
        double sag = i * 0.18;
        // Radius shrinks from 8 at the top to 6 at layer 5.
        double radius = 8 - (i * 0.4); // narrower further down
        // Depth adds a growing sag. Layer 5 sits 8 + 0.9 = 8.9 down.
        Vec3 plate = base.m_82520_(0, -(i * 1.6) - sag, 0);
        // The per-layer opacity factor drops from 0.9 to 0.4 with depth.
        float alpha = (1f - t) * (0.9f - (i * 0.1f));
        if (i == 0) {
          if (!played) Shapes.hoop(pose, buffers, plate, (float) radius, r, g, b, alpha);
        } else {
          Overlay.ring(plate, radius, 0.07f, 26, r, g, b, alpha);
          for (int k = 0; k < 3; k++) {
            // Three drips sit about 120 degrees apart, and each layer turns them by a further 0.7
            // radians.
            double a = k * 2.09 + i * 0.7;
            Vec3 rim = plate.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            double hang = 0.35 + (Shapes.hash(611, i * 3 + k) * 0.75);
            Overlay.line(rim, rim.m_82520_(0, -hang, 0), 0.05f, r, g, b, alpha * 0.8f);
          }
        }
      }
      if (!played) Shapes.plume(pose, buffers, base, eye, 4f, 0.6f, Math.sin(t * 6.0) * 0.8, 0, r, g, b, (1f - t) * 0.7f);
      if (fx.kind() == Sfx.Kind.SCORCH) {
        float heat = Shapes.envelope(t, 0.05f, 0.35f);
        Shapes.shimmer(pose, base, eye, 3.2f, 1.4f, 0.1f, heat);
        for (int i = 0; i < 5; i++) {
          // Five smaller shimmers ring the centre at radius 4.8, offset by 0.3 radians.
          double a = i * Math.PI * 2 / 5 + 0.3;
          Shapes.shimmer(pose, base.m_82520_(Math.cos(a) * 4.8, 0, Math.sin(a) * 4.8), eye, 2.6f, 1.3f, 0.085f, heat);
        }
      }
      return true;
    }
  }

  /**
   * LastWord — a spreading front ring with sparks at fixed marks.
   */
  public static final class LastWord implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 middle = at(fx);
      float front = t * 16f;
      Shapes.hoop(pose, buffers, middle.m_82520_(0, 0.2, 0), front, r, g, b, 0.9f - t * 0.5f);
      // Only marks the front has not yet passed are drawn.
      for (int i = 0; i < 6; i++) {
        // A step of 1.05 radians spaces the six marks roughly 60 degrees apart.
        double a = i * 1.05;
        // Mark distances cycle through 3, 7.5 and 12. With the front moving 16 per unit t, they
        // vanish after t = 0.1875, 0.46875 and 0.75.
        double out = 3 + ((i % 3) * 4.5);
        if (!(front > out)) {
          Vec3 there = middle.m_82520_(Math.cos(a) * out, 1.2, Math.sin(a) * out);
          Shapes.spark(pose, buffers, there, 0.5f, i * 30f, r, g, b, 0.9f);
        }
      }
      return true;
    }
  }

  /**
   * SecondHand — {@code earth_hand_open_v2} rising out of the ground on the
   * shockwave.
   */
  public static final class SecondHand implements FigureLook {
    /** The share of the effect's life the rise takes while held. */
    private static final float RISEN = 0.5f;
    /** How much of the span stays below ground once fully risen. */
    private static final double BURIED = 0.16;
    /** The hand's span. */
    private static final float SPAN = 34f;

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.SHOCKWAVE;
    }

    @Override
    public float standing(Sfx.Effect fx, float stood) {
      // For both the arc and the shockwave, the held value ramps to RISEN over 20 units of stood.
      return (fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SHOCKWAVE)
          ? RISEN * Math.min(1f, stood / 20f)
          : FigureLook.heldAt(fx.kind());
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      if (fx.kind() == Sfx.Kind.BURST) {
          Shapes.hoop(pose, buffers, at(fx), 0.9f * (1f - t * 0.5f), 0f, 0f, 1f, r, g, b, (1f - t) * 0.9f);
        return true;
      }
      if (fx.kind() == Sfx.Kind.ARC) {
        // Nothing is drawn for the arc.
        return true;
      }
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return true;
      Vec3 palm = at(fx);
      // The ground ring is only drawn when the effect did not play.
      boolean played = dev.evrevik.inkwright.client.vfx.EffekMarks.figure(fx, "fig_second_hand_shockwave");
      double ground = palm.f_82480_ + 1;
      // Both paths finish rising at t = 0.5. The held path uses RISEN and the free path uses t *
      // 2, so RISEN and the factor 2 must change together.
      float up = fx.standing() != 0 ? Math.min(1f, t / RISEN) : Math.min(1f, t * 2f);
      // When not held, the opacity falls from 1 to 0.6 over the effect's life.
      float held = fx.standing() != 0 ? FigureLook.held(t, RISEN) : 1f - (t * 0.4f);
      double eased = 1 - ((1 - up) * (1 - up));
      // Starts fully below the ground and rises until only BURIED of it is sunk.
      double base = ground - (SPAN * (BURIED + ((1 - BURIED) * (1 - eased))));
      Models.stand(pose, buffers, "earth_hand_open_v2", new Vec3(palm.f_82479_, base, palm.f_82481_),
          Models.yawOf(palm), SPAN, r, g, b,
          held);
      // The ring radius is SPAN * 0.24 = 8.16, and it sits just above ground.
      if (!played) Shapes.hoop(pose, buffers, new Vec3(palm.f_82479_, ground + 0.06, palm.f_82481_), SPAN * 0.24f, r, g, b, held * 0.45f);
      return true;
    }
  }

  /**
   * SeaCalled — a painted water run on the arc and a rising water wall on the
   * shockwave.
   */
  public static final class SeaCalled implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float age = Waters.age(fx, t);
      if (fx.kind() == Sfx.Kind.ARC) {
        Vec3 from = at(fx);
        Vec3 to = end(fx);
        // The run starts at 10% length so it is never zero-length at t = 0. It reaches full length
        // at t = 0.5625.
        float grow = Math.min(1f, 0.1f + (t * 1.6f));
        Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(grow));
        List<Vec3> run = Shapes.line(from.m_82520_(0, 0.05, 0), head.m_82520_(0, 0.05, 0), 8);
        // Water first, foam on top of it.
        float alpha = Shapes.envelope(t, 0.05f, 0.25f);
        Shapes.painted(pose, buffers, Shapes.WATER, run, eye, Waters.UP, 0.7f, 2f, -age * 0.12f, 0, 1, 0.4f,
            Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.85f, alpha * 0.3f);
        Shapes.painted(pose, buffers, Shapes.FOAM, run, eye, Waters.UP, 0.18f, 1.4f, -age * 0.2f, 0, 1, 0.4f,
            1f, 1f, 1f, alpha * 0.7f, alpha * 0.35f);
        return true;
      }
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return true;
      // A ring of water columns that climbs and then stands.
      float rise = Math.min(1f, t * 2f);
      float alpha = Shapes.envelope(t, 0.03f, 0.3f);
      List<Vec3> ring = Shapes.loop(at(fx), Waters.UP, 3.0f, 24, 0.04f, 5, age * 0.05f);
      float[] tall = new float[ring.size()];
      for (int i = 0; i < tall.length; i++) {
        // The sine term keeps every column between 80% and 100% of 10 * rise.
        tall[i] = 10f * rise * (0.9f + (0.1f * (float) Math.sin((i * 1.7) + (age * 0.2))));
      }
      // This circumference must use the same 3.0 radius passed to the loop above. With it, each
      // sixth is about 3.14.
      float circumference = (float) (Math.PI * 2 * 3.0);
      Shapes.curtain(pose, buffers, Shapes.WATER_RIBBON, ring, tall, circumference / 6f, age * 0.01f, age * 0.08f,
          Waters.r(fx), Waters.g(fx), Waters.b(fx), alpha * 0.85f, alpha * 0.45f);
      Waters.crest(pose, buffers, ring, tall, age * 0.03f, alpha);
      return true;
    }
  }

  /**
   * GreatLevelling — two rings closing in on one height from above and below.
   */
  public static final class GreatLevelling implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 middle = at(fx);
      // The two rings meet at this height while a third fades in there.
      double meet = 1.0;
      // The upper ring descends from meet + 5 and the lower climbs from meet - 4. Both reach meet
      // at t = 1.
      Shapes.hoop(pose, buffers, middle.m_82520_(0, meet + (5.0 * (1 - t)), 0), 14f, r, g, b, (1f - t) * 0.8f);
      Shapes.hoop(pose, buffers, middle.m_82520_(0, meet - (4.0 * (1 - t)), 0), 14f, r, g, b, (1f - t) * 0.8f);
      Shapes.hoop(pose, buffers, middle.m_82520_(0, meet, 0), 14.5f, r, g, b, t * 0.9f);
      return true;
    }
  }

  /**
   * WanderingWaste — a drifting stack of narrowing rings with small rings left
   * behind it.
   */
  public static final class WanderingWaste implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 base = at(fx);
      for (int i = 0; i < 8; i++) {
        // The stack drifts 1.5 along x over the effect's life. Rings are 2.8 apart, and their
        // radius shrinks from 12 to 5.7.
        Shapes.hoop(pose, buffers, base.m_82520_(t * 1.5, i * 2.8, 0), 12f - (i * 0.9f), r, g, b, (1f - t) * 0.7f);
      }
      for (int i = 1; i <= 4; i++) {
        // The trailing rings sit at x -4 to -16, each fainter: 0.48, 0.36, 0.24 and 0.12 of the
        // remaining life.
        Shapes.hoop(pose, buffers, base.m_82520_(-i * 4.0, 0.1, 0), 2f, r, g, b, (1f - t) * (0.6f - (i * 0.12f)));
      }
      return true;
    }
  }

  /**
   * HandOfTheWell — a streak on the arc and {@code earth_hand_open_v2}, laid
   * back, settling down into the ground on the fracture.
   */
  public static final class HandOfTheWell implements FigureLook {
    /** How far the hand is pitched back. */
    private static final float LAID_BACK = 20f;
    /** Its resting depth as a fraction of the span. */
    private static final double SUNK = 0.05;
    /** The hand's span. */
    private static final float SPAN = 28f;

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.FRACTURE;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      if (fx.kind() == Sfx.Kind.ARC) {
        // A line that shrinks toward the end point.
        Vec3 from = at(fx);
        Vec3 to = end(fx);
        Shapes.string(pose, buffers, from.m_82549_(to.m_82546_(from).m_82490_(t)), to, eye,
            0.1f, r, g, b, (1f - t) * 0.9f);
        return true;
      }
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.FRACTURE) return true;
      Vec3 middle = at(fx);
      dev.evrevik.inkwright.client.vfx.EffekMarks.figure(fx, "fig_hand_of_the_well_fracture");
      // The hand settles over the first part of the effect's life.
      float up = Math.min(1f, t * 2.5f);
      double eased = 1 - ((1 - up) * (1 - up));
      float yaw = Models.yawOf(middle);
      Vec3[] axes = Models.axes(yaw, -LAID_BACK, 0f);
      // The depth starts at 28 * 0.35 = 9.8 and settles at 28 * 0.05 = 1.4.
      Vec3 palm = middle.m_82492_(0, SPAN * (SUNK + (0.3 * (1 - eased))), 0);
      // The offset of 14 is half of SPAN. Keep the two in step if SPAN changes.
      Vec3 origin = palm.m_82546_(axes[1].m_82490_(14.0));
      Models.draw(pose, buffers, Models.solid(), "earth_hand_open_v2", origin, yaw,
          -LAID_BACK, 0f,
          new Vec3(SPAN, SPAN, SPAN), 0.6f, r, g, b, 1f);
      return true;
    }
  }

  /**
   * MarchingWall — a faint sheet crossed by courses on the fracture.
   */
  public static final class MarchingWall implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.FRACTURE) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 front = at(fx);
      Shapes.sheet(pose, buffers, front.m_82520_(0, 4, 0), new Vec3(0, 0, 1), 6.5f, 4.2f, r, g, b, (1f - t) * 0.45f);
      // One thin line per block of height.
      for (int course = 0; course < 8; course++) {
        Shapes.sheet(pose, buffers, front.m_82520_(0, 0.5 + course, 0), new Vec3(0, 0, 1), 6.5f, 0.04f, r, g, b, (1f - t) * 0.9f);
      }
      return true;
    }
  }

  /**
   * CalledStorm — a bolt from the higher end to the lower on the arc, and rings
   * overhead on the shockwave.
   */
  public static final class CalledStorm implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      if (fx.kind() == Sfx.Kind.ARC) {
        Vec3 from = at(fx);
        Vec3 to = end(fx);
        // The higher end is always the top. When both ends are at equal height, top is the end
        // point and foot is the start point.
        Vec3 top = from.f_82480_ > to.f_82480_ ? from : to;
        Vec3 foot = from.f_82480_ > to.f_82480_ ? to : from;
        Strikes.bolt(pose, buffers, top, foot, eye, 1.3f, t, 0.15f, r, g, b);
        return true;
      }
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return true;
      Vec3 over = at(fx).m_82520_(0, 20, 0);
      Shapes.hoop(pose, buffers, over, 32f, r, g, b, 0.7f);
      Shapes.hoop(pose, buffers, over, 24f, r, g, b, 0.6f);
      Shapes.hoop(pose, buffers, over, 5f, 1f, 1f, 1f, 0.9f);
      return true;
    }
  }

  /**
   * OpenedGround — a descending ladder along the arc and a smoke plume.
   */
  public static final class OpenedGround implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      if (fx.kind() == Sfx.Kind.ARC) {
        Vec3 from = at(fx);
        Vec3 to = end(fx);
        Vec3 along = to.m_82546_(from);
        // The rails are 2.5 either side of the line, so they run 5 apart.
        Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_).m_82541_().m_82490_(2.5);
        float reach = Math.min(1f, t * 1.3f);
        Vec3 far = from.m_82549_(along.m_82490_(reach));
        Shapes.string(pose, buffers, from.m_82549_(side), far.m_82549_(side), eye, 0.16f, r, g, b, 0.9f);
        Shapes.string(pose, buffers, from.m_82546_(side), far.m_82546_(side), eye, 0.16f, r, g, b, 0.9f);
        // Rungs appear as the rails reach them, each one lower than the last.
        for (int rung = 1; rung <= 10; rung++) {
          double at = rung / 10.0;
          // Rung k sits at fraction k / 10 of the line. The break works because those fractions
          // increase.
          if (at > reach) break;
          // Each rung drops 1.5 below the last, so rung 10 is 15 below the rails' line.
          Vec3 across = from.m_82549_(along.m_82490_(at)).m_82520_(0, -1.5 * rung, 0);
          Shapes.string(pose, buffers, across.m_82549_(side), across.m_82546_(side), eye, 0.08f, r, g, b, 0.7f);
        }
        return true;
      }
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SMOKE) return true;
      Shapes.plume(pose, buffers, at(fx), eye, 6f, 1.2f, 0, Math.sin(t * 5.0) * 1.5, r, g, b, (1f - t) * 0.6f);
      return true;
    }
  }

  /**
   * TheFall — a line on the arc and a shrinking ring on the burst.
   */
  public static final class TheFall implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      if (fx.kind() == Sfx.Kind.ARC) {
        Vec3 from = at(fx);
        Vec3 to = end(fx);
        // Fully visible until the last fifth, then fades out.
        Shapes.string(pose, buffers, from, to, eye, 0.1f, r, g, b, t < 0.8f ? 1f : (1f - t) * 5f);
        return true;
      }
      if (fx.kind() == Sfx.Kind.BURST) {
        Shapes.hoop(pose, buffers, at(fx), 2f * (1f - t), 0f, 0f, 1f, r, g, b, 1f - t);
        return true;
      }
      // Every other kind returns false here, including ground kinds, which the other looks answer
      // with true.
      return false;
    }
  }

  /**
   * LongWintersHand — a thick growing line on the arc and scattered crystals on
   * the frost.
   */
  public static final class LongWintersHand implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      if (fx.kind() == Sfx.Kind.ARC) {
        Vec3 from = at(fx);
        Vec3 to = end(fx);
        // The line reaches the end point at t = 0.5.
        Shapes.string(pose, buffers, from, from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1f, t * 2f))),
            eye, 0.55f, r, g, b, 0.8f);
        return true;
      }
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.FROST) return true;
      Vec3 base = at(fx);
      for (int crystal = 0; crystal < 12; crystal++) {
        double a = crystal * 2.3;
        // Crystal distances cycle through 3, 7.4, 11.8, 16.2 and 20.6. A step of 2.3 radians
        // scatters their angles.
        double out = 3 + ((crystal % 5) * 4.4);
        Vec3 there = base.m_82520_(Math.cos(a) * out, 0.4, Math.sin(a) * out);
        Shapes.spark(pose, buffers, there, 0.7f, crystal * 15f, r, g, b, (1f - t) * 0.8f);
      }
      return true;
    }
  }

  /**
   * Unwriting — a dashed ink circle that shrinks away, and rising pages whose
   * lines are erased.
   */
  public static final class Unwriting implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.HAZE) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 middle = at(fx);
      float circle = fx.radius() * 0.9895833f;
      float gone = 1f - InkCover.ramp(t, 0.85f, 1f);
      Vec3 up = new Vec3(0, 1, 0);
      // Sixteen dashes, each shrinking to nothing a little after the last.
      for (int dash = 0; dash < 16; dash++) {
        // Dash centres are 22.5 degrees apart. A full dash is 14 degrees wide, leaving 8.5-degree
        // gaps.
        float centre = dash * 22.5f + 7f;
        // Each dash's shrink window starts 0.03 later than the one before. Dash 0 uses 0.1 to 0.45
        // and dash 15 uses 0.55 to 0.9.
        float left = 1f - InkCover.ramp(t, 0.1f + dash * 0.03f, 0.45f + dash * 0.03f);
        // A dash with nothing left is skipped rather than drawn as a zero-width arc.
        if (left <= 0f) continue;
        float half = 7f * left;
        List<Vec3> arc = new ArrayList<>(6);
        for (int k = 0; k <= 5; k++) {
          double a = Math.toRadians(centre - half + 2f * half * k / 5f);
          arc.add(middle.m_82520_(Math.cos(a) * circle, 0.03, Math.sin(a) * circle));
        }
        InkCover.wetTrail(pose, buffers, arc, up, 0.3f, 0.3f, r, g, b, 0.95f * gone);
      }
      // Pages face the eye horizontally.
      Vec3 look = middle.m_82546_(eye);
      Vec3 across = new Vec3(-look.f_82481_, 0, look.f_82479_);
      // This falls back to the x axis when the eye is straight above or below the middle, where
      // the horizontal part vanishes.
      across = across.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : across.m_82541_();
      for (int rise = 0; rise < 5; rise++) {
        float s = InkCover.ramp(t, rise * 0.06f, 0.7f + rise * 0.05f);
        // Pages spread from -10 to 10 across, alternate depth between 4 and -3, and rise from 1.8
        // to 10.8 with s.
        Vec3 page = middle.m_82520_((rise - 2) * 5.0, 1.8 + s * 9.0, 4.0 - (rise % 2) * 7.0);
        // The paper fades in over a 0.08 window starting at rise * 0.06, and fades out between 0.7
        // and 1.
        float paper = InkCover.ramp(t, rise * 0.06f, rise * 0.06f + 0.08f)
            * (1f - InkCover.ramp(t, 0.7f, 1f));
        page(pose, buffers, eye, page, across, s, r, g, b, paper);
      }
      return true;
    }

    private static void page(PoseStack pose, MultiBufferSource buffers, Vec3 eye, Vec3 at, Vec3 across, float s,
        float r, float g, float b, float alpha) {
      // Pages that are all but invisible are skipped without drawing.
      if (alpha <= 0.003f) return;
      // The page is a 3.6 by 4.8 quad, because w and h are half-extents.
      double w = 1.8;
      double h = 2.4;
      Vec3 x = across.m_82490_(w);
      Vec3 y = new Vec3(0, h, 0);
      Billboards.quad(pose, buffers, InkwrightRenderTypes.dark(InkCover.CARD), at.m_82546_(x).m_82546_(y),
          at.m_82546_(x).m_82549_(y), at.m_82549_(x).m_82549_(y), at.m_82549_(x).m_82546_(y), 0f, 1f,
          1f, 0f, 0.96f, 0.93f, 0.86f, alpha, 0.96f, 0.93f, 0.86f, alpha);
      // Lines sit slightly in front of the paper, toward the eye.
      Vec3 toEye = eye.m_82546_(at);
      // This offsets by zero when the eye sits at the page centre, where the direction has no
      // length.
      Vec3 proud = toEye.m_82556_() < 1e-6 ? Vec3.f_82478_ : toEye.m_82541_().m_82490_(0.03);
      for (int line = 0; line < 5; line++) {
        // Lines are erased top first by s. Line 0 goes over 0.1 to 0.2, and line 4 over 0.58 to
        // 0.68.
        float kept = 1f - InkCover.ramp(s, 0.1f + line * 0.12f, 0.2f + line * 0.12f);
        if (kept <= 0f) continue;
        // Lines start 1.35 left of centre and step down by 0.8 from +1.6 to -1.6. Each is 2.7
        // long, except the last, which is 60% of that.
        Vec3 from = at.m_82549_(proud).m_82549_(across.m_82490_(-1.35)).m_82520_(0, 1.6 - line * 0.8, 0);
        InkCover.stroke(pose, buffers, from,
            from.m_82549_(across.m_82490_(2.7 * kept * (line == 4 ? 0.6 : 1.0))), eye, 0.1f, r, g, b,
            alpha);
      }
    }
  }

  /**
   * GreatUnpicking — a ring of bead circles that come apart into pieces.
   */
  public static final class GreatUnpicking implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SHOCKWAVE && fx.kind() != Sfx.Kind.BURST) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 middle = at(fx);
      if (fx.kind() == Sfx.Kind.BURST) {
        Shapes.flare(pose, buffers, middle, 3f * (1f - t), t * 120f, r, g, b, 1f - t);
        return true;
      }
      for (int ring = 0; ring < 8; ring++) {
        // Eight circles are evenly spaced at radius 12.
        double a = (Math.PI * 2 * ring) / 8;
        Vec3 there = middle.m_82520_(Math.cos(a) * 12, 0.5, Math.sin(a) * 12);
        // Later circles split into more pieces, up to four.
        int pieces = 1 + (int) Math.min(3f, ring * t * 0.6f);
        // Each piece loses 18 degrees at both ends. With two pieces, each one spans 180 - 36 = 144
        // degrees.
        float gap = pieces == 1 ? 0f : 18f;
        for (int piece = 0; piece < pieces; piece++) {
          float from = piece * (360f / pieces);
          Shapes.beads(pose, buffers,
              Shapes.crescent(there, 1.5f, from + gap, from + 360f / pieces - gap, 8), 0.18f, r, g, b,
              (1f - t) * 0.9f);
        }
      }
      return true;
    }
  }

  /**
   * Hollowing — a ring on the surface and narrowing rings sinking below it,
   * joined by ribs.
   */
  public static final class Hollowing implements FigureLook {
    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.FRACTURE;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.FRACTURE) return true;
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      Vec3 middle = at(fx);
      if (!dev.evrevik.inkwright.client.vfx.EffekMarks.figure(fx, "fig_hollowing_fracture")) {
        Shapes.hoop(pose, buffers, middle.m_82520_(0, 0.2, 0), 16f, r, g, b, 0.9f);
      }
      int reached = 0;
      // Layer L appears at t = 0.12 * L, 3 deeper per layer. Layer 6 sits 18 down with radius 5.4.
      for (int layer = 1; layer <= 6; layer++) {
        if (t < layer * 0.12f) break; // not yet dug this deep
        reached = layer;
        Overlay.ring(middle.m_82520_(0, -layer * 3.0, 0), 15.0 - layer * 1.6, 0.07f, 28, r, g, b, (1f - t) * 0.8f);
      }
      // Ribs from the rim down to the deepest ring reached.
      for (int rib = 0; rib < 8 && reached > 0; rib++) {
        double a = (Math.PI * 2 * rib) / 8;
        double out = 15.0 - reached * 1.6;
        // Ribs leave from 15.6, just outside the surface hoop of 16 only in reach, and end on the
        // deepest ring reached.
        Overlay.line(middle.m_82520_(Math.cos(a) * 15.6, 0, Math.sin(a) * 15.6),
            middle.m_82520_(Math.cos(a) * out, -reached * 3.0, Math.sin(a) * out), 0.055f, r, g, b,
            (1f - t) * 0.55f);
      }
      return true;
    }
  }

  /**
   * RootsOfTheHill — a growing trunk with roots on the arc and a spreading ring
   * on the shockwave.
   */
  public static final class RootsOfTheHill implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx);
      float g = green(fx);
      float b = blue(fx);
      if (fx.kind() == Sfx.Kind.ARC) {
        Vec3 foot = at(fx);
        Vec3 crown = end(fx);
        // The trunk and roots finish growing at t = 0.5. The roots are 2.1 radians apart, reaching
        // 1.5 out and 2 down.
        float up = Math.min(1f, t * 2f);
        Shapes.string(pose, buffers, foot, foot.m_82549_(crown.m_82546_(foot).m_82490_(up)), eye, 0.3f, r, g, b, 0.9f);
        for (int root = 0; root < 3; root++) {
          double a = root * 2.1;
          Shapes.string(pose, buffers, foot,
              foot.m_82520_(Math.cos(a) * 1.5 * up, -2.0 * up, Math.sin(a) * 1.5 * up), eye, 0.1f,
              r, g, b, 0.7f);
        }
        return true;
      }
      if (!ground(fx)) return false;
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return true;
      // The ring reaches its full radius of 19 at t ≈ 0.667.
      Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.2, 0), 19f * Math.min(1f, t * 1.5f),
          r, g, b, (1f - t) * 0.6f);
      return true;
    }
  }
}
