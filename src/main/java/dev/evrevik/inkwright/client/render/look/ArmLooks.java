/*
 * Draws the client-side figure effects for a group of arm items. Each nested look receives an
 * effect and its progress t, then picks a drawing by the effect's kind and by marker values
 * carried in its radius or roll. For most markers it first tries to play a named figure effect and
 * draws by hand only when that play reports failure; a few drawings (the turned or driven spear
 * head) are laid over a played effect as well. The shared static helpers build direction frames,
 * easing and hash-based jitter, and stack layered strips (dark halo, lit core, white edge) on top
 * of Shapes, Billboards, Models and InkCover. Each call works from its arguments and the constants
 * alone, keeping no state between frames.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Figure looks for the arm items, with the shared drawing helpers they use.
 */
public final class ArmLooks {
  /**
   * Only static helpers and nested looks live here, so the constructor is private and never
   * called.
   */
  private ArmLooks() {
  }

  /** A generated vfx texture: "name" names textures/vfx/generated/name.png. */
  private static ResourceLocation generated(String name) {
    // Every generated texture shares the inkwright namespace and folder; generated("fire_lick")
    // gives inkwright:textures/vfx/generated/fire_lick.png.
    return new ResourceLocation("inkwright", "textures/vfx/generated/" + name + ".png");
  }

  /** Flame sheet (8x8 frames) drawn by {@link #lick}. */
  static final ResourceLocation FIRE_LICK = generated("fire_lick");

  /** +Y. */
  private static final Vec3 UP = new Vec3(0, 1, 0);

  /** Plays the figure effect with this id; false when it could not be played. */
  static boolean play(Sfx.Effect fx, String id) {
    // The boolean drives every fallback below: when it is false the caller draws the same moment
    // by hand instead.
    return EffekMarks.figure(fx, id);
  }

  /** Whether the effect's radius carries this marker value. */
  static boolean is(Sfx.Effect fx, double mark) {
    // Radius doubles as a marker. The mark is cast to float first so a double literal such as 0.8
    // and the stored float compare at the same precision; within 0.001 counts as a match, so
    // 0.8005 matches 0.8 but 0.802 does not.
    return Math.abs(fx.radius() - (float) mark) < 0.001f;
  }

  /** Whether the effect's roll carries this marker value. */
  static boolean tagged(Sfx.Effect fx, float tag) {
    // Roll markers use a wider 0.01 tolerance, so tagged(fx, 2) accepts rolls from about 1.99 to
    // 2.01.
    return Math.abs(fx.roll() - tag) < 0.01f;
  }

  /** The effect's facing from its yaw and pitch. */
  static Vec3 dir(Sfx.Effect fx) {
    return Shapes.along(fx.yaw(), fx.pitch());
  }

  /** Effects with a radius below 0.9 are drawn on a body. */
  static boolean onBody(Sfx.Effect fx) {
    // The threshold is strict: a radius of 0.7 is on a body, 0.9 is not. Several looks also use
    // radius as a marker, so this test only means something for kinds that call it.
    return fx.radius() < 0.9f;
  }

  /** Quadratic ease-out, clamped to 0..1. */
  static float ease(float t) {
    // Clamping first keeps the curve inside 0..1 for any input: ease(-0.2) is 0, ease(0.5) is 1 −
    // 0.25 = 0.75, ease(1.3) is 1.
    float c = Math.max(0, Math.min(1, t));
    return 1 - (1 - c) * (1 - c); // ease-out: the strike goes fast, then arrives
  }

  /** Progress of t through the window a..b. */
  static float between(float t, float a, float b) {
    return Deeds.between(t, a, b);
  }

  /** Linear blend at u. */
  static Vec3 lerp(Vec3 a, Vec3 b, double u) {
    // No clamp is applied to u, so callers keep it in 0..1 themselves, as grow does with
    // Math.max(0, s − 0.45f).
    return a.m_82549_(b.m_82546_(a).m_82490_(u));
  }

  /** A unit vector across d, falling back to +X when d runs along the vertical. */
  static Vec3 across(Vec3 d) {
    Vec3 s = d.m_82537_(UP);
    // A squared length under 1.0e-6 (length under 0.001) is the case where d runs along the
    // vertical and the first result collapses; the second attempt uses +X instead.
    if (s.m_82556_() < 1.0e-6) {
      s = d.m_82537_(new Vec3(1, 0, 0));
    }
    return s.m_82541_();
  }

  /** The unit up perpendicular to d and to {@link #across(Vec3)}. */
  static Vec3 upOf(Vec3 d) {
    // Callers use across(d), upOf(d) and d together as sideways, up and forward axes of one frame,
    // so offsets built from them stay perpendicular to the travel direction.
    return across(d).m_82537_(d).m_82541_();
  }

  /** d flattened onto the horizontal plane, +X when it has no horizontal part. */
  static Vec3 level(Vec3 d) {
    Vec3 f = new Vec3(d.f_82479_, 0, d.f_82481_);
    // Straight up or straight down has no horizontal part, and +X is returned rather than a zero
    // vector that would break later normalising.
    return f.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : f.m_82541_();
  }

  /** Deterministic 0..1 from a position and a salt. */
  static float hash(Vec3 at, int i) {
    // The position's three components are weighted by 31, 17 and 13, floored to ints and folded
    // into one seed with XOR, and the salt i picks a different value from that seed. Since the
    // result depends only on position and salt, an effect at a fixed spot scatters its pieces the
    // same way every frame, so jitter never flickers.
    return Shapes.hash((int) Math.floor(at.f_82479_ * 31 + at.f_82481_ * 17) ^ (int) Math.floor(at.f_82480_ * 13), i);
  }

  /**
   * One blade from heel to point: a dark halo, a lit body that tapers to the point, and a
   * white seam down the middle, all floored to a minimum on-screen width.
   */
  static void blade(PoseStack pose, MultiBufferSource buffers, Vec3 heel, Vec3 point, float broad,
      Vec3 eye, float red, float green, float blue, float alpha) {
    // Nothing is drawn when the blade is all but transparent or heel and point sit within 0.001 of
    // each other, since no direction can be taken from them.
    if (alpha <= 0.003f || heel.m_82557_(point) < 1.0e-6) {
      return;
    }
    // Seven samples run from heel (u = 0) to point (u = 1) in steps of 1/6.
    int n = 7;
    Vec3[] p = new Vec3[n];
    float[] half = new float[n];
    float[] wide = new float[n];
    float[] spine = new float[n];
    for (int i = 0; i < n; i++) {
      float u = i / (float) (n - 1);
      p[i] = lerp(heel, point, u);
      // Width profile: it widens from 0.6 at the heel to 1.0 at u = 0.25, then falls as ((1 −
      // u)/0.75)^0.8 to 0 at the point. The samples land at u = 1/6 (about 0.87), 1/3 (about
      // 0.91), 1/2 (about 0.72) and 1 (0), so the point's width is the floor alone.
      float shape = u < 0.25f
          ? 0.6f + 0.4f * (u / 0.25f) // widening from the heel
          : (float) Math.pow((1 - u) / 0.75f, 0.8); // tapering to the point
      float floor = Shapes.minWidth(eye, p[i]);
      // With broad 0.075, the u = 1/6 sample gets half ≈ 0.065 unless the on-screen floor is
      // larger; wide then adds 45% plus 0.3 of the floor as the halo margin.
      half[i] = Math.max(floor, broad * shape);
      wide[i] = half[i] * 1.45f + floor * 0.3f;
      // The white spine is about a third of the body width but never thinner than the floor, so it
      // stays visible on distant blades.
      spine[i] = Math.max(Shapes.minWidth(eye, p[i]), half[i] * 0.3f);
    }
    // The halo colour squares each channel and scales it by deep, which darkens mid-range colours
    // more than bright ones: a 0.5 channel becomes 0.25 × deep.
    float deep = Shapes.deep(red, green, blue);
    // The three strips are issued halo first at 0.75 alpha, then the lit body at full alpha, then
    // the white spine at 0.85, all along the same seven samples.
    Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), p, wide, n,
        eye, null, true, red * red * deep, green * green * deep, blue * blue * deep,
        alpha * 0.75f, alpha * 0.75f);
    Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, red, green, blue), p, half, n,
        eye, null, true, red, green, blue, alpha, alpha);
    Shapes.strip(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD), p, spine, n,
        eye, null, true, 1, 1, 1, alpha * 0.85f, alpha * 0.85f);
  }

  /**
   * A path of even width: dark halo, lit core and white edge, with alpha running from
   * tail to head.
   */
  static void sweep(PoseStack pose, MultiBufferSource buffers, Vec3[] p, float half, Vec3 eye,
      float red, float green, float blue, float tail, float head) {
    int n = p.length;
    // A strip needs at least two points, and a path whose both ends are at or below 0.003 alpha
    // would not show.
    if (n < 2 || (tail <= 0.003f && head <= 0.003f)) {
      return;
    }
    float[] core = new float[n];
    float[] wide = new float[n];
    float[] edge = new float[n];
    // Unlike blade, the width is even along the whole path: every point gets the same half, raised
    // to the floor where the eye is far away.
    for (int i = 0; i < n; i++) {
      float floor = Shapes.minWidth(eye, p[i]);
      core[i] = Math.max(half, floor);
      wide[i] = core[i] * 1.5f;
      edge[i] = Math.max(core[i] * 0.3f, floor);
    }
    float deep = Shapes.deep(red, green, blue);
    // Alpha runs from tail to head on each layer: the halo at 0.55 of each end, the core at full
    // value, the white edge at 0.8 of the tail and 0.9 of the head.
    Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), p, wide, n,
        eye, null, true, red * red * deep, green * green * deep, blue * blue * deep,
        tail * 0.55f, head * 0.55f);
    Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, red, green, blue), p, core, n,
        eye, null, true, red, green, blue, tail, head);
    Shapes.strip(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD), p, edge, n,
        eye, null, true, 1, 1, 1, tail * 0.8f, head * 0.9f);
  }

  /**
   * How much of the line's width the eye sees: 1 when looking across it, down to 0.25
   * when looking along its width.
   */
  static float grazing(Vec3 eye, Vec3 at, Vec3 from, Vec3 to, Vec3 normal) {
    // Without an eye position there is no view to compare, so the full width is assumed.
    if (eye == null) {
      return 1;
    }
    Vec3 view = eye.m_82546_(at);
    if (view.m_82556_() < 1.0e-8) {
      return 1;
    }
    // side is the line's width direction on the surface, built from the line and the surface
    // normal; a degenerate line or a normal along it leaves nothing to compare.
    Vec3 side = to.m_82546_(from).m_82537_(normal);
    if (side.m_82556_() < 1.0e-10) {
      return 1;
    }
    Vec3 v = view.m_82541_();
    Vec3 w = side.m_82541_();
    // kept is sqrt(1 − c²), where c measures how closely the view lines up with the width
    // direction: c = 0.8 gives 0.6, c = 0.99 gives about 0.14.
    double kept = Math.sqrt(Math.max(0, 1 - v.m_82526_(w) * v.m_82526_(w)));
    // The 0.25 floor caps the widening in laid at four times the on-screen minimum.
    return (float) Math.max(0.25, kept);
  }

  /**
   * A line laid flat on a surface with the given normal, lifted slightly off it. A dark
   * line draws one decal strip; a lit one draws a dark halo under a lit core.
   */
  static void laid(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to, Vec3 normal,
      float half, Vec3 eye, float red, float green, float blue, float alpha, boolean dark) {
    // Skips near-transparent lines and lines whose ends lie within 0.0001 of each other.
    if (alpha <= 0.003f || from.m_82557_(to) < 1.0e-8) {
      return;
    }
    // Both ends are lifted 0.02 along the normal so the strip sits just off the surface.
    Vec3 lift = normal.m_82490_(0.02);
    Vec3[] p = {from.m_82549_(lift), to.m_82549_(lift)};
    // widen the floor when seen at a grazing angle so the line never vanishes
    float h0 = Math.max(half, Shapes.minWidth(eye, p[0]) / grazing(eye, p[0], from, to, normal));
    float h1 = Math.max(half, Shapes.minWidth(eye, p[1]) / grazing(eye, p[1], from, to, normal));
    if (dark) {
      // A dark line is one decal strip 1.3 times the width in the given colour; unlike the other
      // strips here it is passed the normal, not null, as the surface strips in this file do.
      Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), p,
          new float[] { h0 * 1.3f, h1 * 1.3f }, 2, eye, normal, true, red, green, blue,
          alpha, alpha);
    } else {
      float deep = Shapes.deep(red, green, blue);
      // A lit line puts a 1.5-times-wide halo in the squared, deepened colour at 0.85 alpha under
      // a core at the computed width.
      Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), p,
          new float[] { h0 * 1.5f, h1 * 1.5f }, 2, eye, normal, true,
          red * red * deep, green * green * deep, blue * blue * deep, alpha * 0.85f,
          alpha * 0.85f);
      Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, red, green, blue), p,
          new float[] { h0, h1 }, 2, eye, normal, true, red, green, blue, alpha, alpha);
    }
  }

  /** A ring around centre in the plane of normal, drawn as one ribbon. */
  static void loop(PoseStack pose, MultiBufferSource buffers, Vec3 centre, Vec3 normal,
      float radius, float half, Vec3 eye, float red, float green, float blue, float alpha) {
    // A zero or negative radius has no ring to draw.
    if (alpha <= 0.003f || radius <= 0) {
      return;
    }
    Vec3 n = normal.m_82541_();
    // t1 and t2 span the plane of the ring; the ring points are centre plus radius times cos and
    // sin of the angle along them.
    Vec3 t1 = across(n);
    Vec3 t2 = n.m_82537_(t1).m_82541_();
    // The segment count grows with the radius and is clamped to 16..48: radius 0.3 gives
    // round(17.6) = 18, radius 0.665 gives 22, radius 3 would give 50 and is cut to 48.
    int count = Math.max(16, Math.min(48, Math.round(14 + radius * 12)));
    // two extra points overlap the start so the ribbon closes
    Vec3[] ring = new Vec3[count + 2];
    for (int i = 0; i < count + 2; i++) {
      // Indices count and count + 1 give angles 2π and 2π plus one step, landing on the first two
      // points again, so the ribbon's joint is covered.
      double a = Math.PI * 2.0 * i / count;
      ring[i] = centre.m_82549_(t1.m_82490_(Math.cos(a) * radius)).m_82549_(t2.m_82490_(Math.sin(a) * radius));
    }
    Shapes.ribbon(pose, buffers, List.of(ring), eye, half, red, green, blue, alpha);
  }

  /** A dark disc on a surface: 18 triangles around the centre, facing along normal. */
  static void hole(PoseStack pose, MultiBufferSource buffers, Vec3 at, Vec3 normal, float radius,
      float alpha) {
    // Skips a transparent disc and a zero or negative radius.
    if (alpha <= 0.003f || radius <= 0) {
      return;
    }
    Vec3 n = normal.m_82541_();
    Vec3 t1 = across(n);
    Vec3 t2 = n.m_82537_(t1).m_82541_();
    // The disc is lifted 0.025, a little more than the 0.02 lift laid uses, so cracks drawn with
    // laid at the same spot stay at a different height from it.
    Vec3 middle = at.m_82549_(n.m_82490_(0.025)); // lifted off the surface
    int segments = 18;
    // Each of the 18 wedges spans 20 degrees; passing middle twice makes each quad a triangle from
    // the centre to two rim points.
    for (int i = 0; i < segments; i++) {
      double a0 = 2 * Math.PI * i / segments;
      double a1 = 2 * Math.PI * (i + 1) / segments;
      Vec3 o0 = middle.m_82549_(t1.m_82490_(Math.cos(a0) * radius)).m_82549_(t2.m_82490_(Math.sin(a0) * radius));
      Vec3 o1 = middle.m_82549_(t1.m_82490_(Math.cos(a1) * radius)).m_82549_(t2.m_82490_(Math.sin(a1) * radius));
      // The colour is a fixed near-black blue, so the disc looks the same whatever the effect's
      // tint.
      Billboards.quad(pose, buffers, InkwrightRenderTypes.decal(Billboards.HEAD), middle, middle,
          o1, o0, 0.5f, 0.75f, 0.5f, 0.5f,
          0.02f, 0.025f, 0.04f, alpha, 0.02f, 0.025f, 0.04f, alpha);
    }
  }

  /** One named model at centre, turned to face dir and rolled by roll. */
  static void model(PoseStack pose, MultiBufferSource buffers, RenderType surface, String name,
      Vec3 centre, Vec3 dir, float roll, float size, float red, float green, float blue,
      float alpha) {
    // Models under 0.01 alpha are skipped, a higher cut than the strips use.
    if (alpha <= 0.01f) {
      return;
    }
    Vec3 d = dir.m_82541_();
    // The unit direction is turned into degrees: yaw by atan2 of two of its components and pitch
    // by asin of the third.
    float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
    // The asin argument is clamped to −1..1 so a component a hair past 1 from rounding cannot give
    // NaN.
    float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, d.f_82480_))));
    Models.draw(pose, buffers, surface, name, centre, yaw, pitch, roll, new Vec3(size, size, size),
        0.6f, red, green, blue, alpha);
  }

  /** A flame billboard standing on foot: a dark backing under the tinted frame. */
  static void lick(PoseStack pose, MultiBufferSource buffers, Vec3 foot, float half, int frame,
      float roll, float red, float green, float blue, float alpha) {
    // A flame with no alpha or no size is skipped.
    if (alpha <= 0.003f || half <= 0) {
      return;
    }
    // The centre is lifted by 0.78 × half on +Y so the flame stands on the foot; with half 0.17
    // the lift is about 0.13.
    Vec3 c = foot.m_82520_(0, half * 0.78, 0);
    // The backing is 4% larger, in a fixed dark ember colour at 0.45 of the alpha, and uses the
    // same frame and roll as the tinted flame so the two stay matched; the sheet is read as an 8
    // by 8 grid, frames 0 to 63.
    Billboards.facing(pose, buffers, InkwrightRenderTypes.decal(FIRE_LICK), c.f_82479_, c.f_82480_, c.f_82481_,
        half * 1.04f, half * 1.04f, roll, frame, 8, 8, 0.16f, 0.07f, 0.03f, alpha * 0.45f);
    Billboards.facing(pose, buffers, InkwrightRenderTypes.trail(FIRE_LICK), c.f_82479_, c.f_82480_, c.f_82481_,
        half, half, roll, frame, 8, 8, red, green, blue, alpha);
  }

  /**
   * A rising flame tongue from base: it sways along sway with phase, tapers to its tip,
   * and fades from root to tip.
   */
  static void tongue(PoseStack pose, MultiBufferSource buffers, Vec3 base, Vec3 sway, float height,
      float phase, float half, Vec3 eye, float red, float green, float blue, float alpha) {
    // A tongue at or below 0.01 high is skipped; kindle and edge rely on this when their growth
    // factor is still zero.
    if (alpha <= 0.003f || height <= 0.01f) {
      return;
    }
    int n = 7;
    Vec3[] p = new Vec3[n];
    float[] w = new float[n];
    float[] core = new float[n];
    for (int i = 0; i < n; i++) {
      float u = i / (float) (n - 1);
      // The sideways sway is scaled by u, so the root stays fixed and only the upper part waves;
      // phase shifts the whole wave in time.
      double off = Math.sin(phase + u * 3.4) * 0.07 * u;
      p[i] = base.m_82520_(0, height * u, 0).m_82549_(sway.m_82490_(off));
      float floor = Shapes.minWidth(eye, p[i]);
      // Body width grows from 0.75 at the root to 1 at u = 0.2, then falls as ((1 − u)/0.8)^0.9 to
      // 0 at the tip; at u = 0.5 that is about 0.66.
      float body = u < 0.2f ? 0.75f + 0.25f * u / 0.2f
          : (float) Math.pow((1 - u) / 0.8f, 0.9);
      w[i] = Math.max(floor, half * body);
      core[i] = Math.max(floor, w[i] * 0.35f);
    }
    float deep = Shapes.deep(red, green, blue);
    // Every layer fades from root to tip: the halo from 0.7 to 0.15 of alpha, the body from full
    // to 0.2, the white core from 0.8 to nothing.
    Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), p, scaled(w, 1.4f), n,
        eye, null, true, red * red * deep, green * green * deep, blue * blue * deep,
        alpha * 0.7f, alpha * 0.15f);
    Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, red, green, blue), p, w, n,
        eye, null, true, red, green, blue, alpha, alpha * 0.2f);
    Shapes.strip(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD), p, core, n,
        eye, null, true, 1, 1, 1, alpha * 0.8f, 0);
  }

  /**
   * Returns a new array so w itself stays at its original widths for the lit strip drawn after the
   * halo.
   */
  private static float[] scaled(float[] w, float k) {
    float[] out = new float[w.length];
    for (int i = 0; i < w.length; i++) {
      out[i] = w[i] * k;
    }
    return out;
  }

  /**
   * Ink drops flung along d from from: each scatters sideways by a hash of from and
   * falls as fly climbs; nothing is drawn outside 0 &lt; fly &lt; 1.
   */
  static void drops(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 d, int count,
      float fly, float reach, float size, float alpha) {
    // Outside the open window no drop is drawn, which also hides them before the caller's progress
    // window starts.
    if (fly <= 0 || fly >= 1) {
      return;
    }
    Vec3 s = across(d);
    Vec3 u = upOf(d);
    for (int i = 0; i < count; i++) {
      // Each drop uses salts 3i, 3i + 1 and 3i + 2, so no two drops share a hash and each scatters
      // differently.
      float h1 = hash(from, i * 3 + 1);
      float h2 = hash(from, i * 3 + 2);
      // Forward run is 55% to 100% of reach × fly; with reach 1.1 and fly 0.5 a drop lands between
      // 0.30 and 0.55 along d.
      double run = reach * fly * (0.55 + 0.45 * hash(from, i * 3));
      // Sideways scatter spans ±0.35 × fly; the upward scatter is biased (−0.15 to 0.35 × fly),
      // and the drop then falls by 1.4 × fly², 0.35 at fly 0.5.
      Vec3 p = from.m_82549_(d.m_82490_(run))
          .m_82549_(s.m_82490_((h1 - 0.5) * 0.7 * fly))
          .m_82549_(u.m_82490_((h2 - 0.3) * 0.5 * fly))
          .m_82520_(0, -1.4 * fly * fly, 0);
      // Drops shrink to 60% of size and fade to nothing as fly nears 1, in a fixed near-black ink
      // colour.
      InkCover.drop(pose, buffers, p, size * (1 - 0.4f * fly), 0.06f, 0.07f, 0.1f,
          alpha * (1 - fly));
    }
  }

  // ---- WRACKSPEAR ----

  /** Wrackspear: a barbed spear that is thrown, turned, seated and driven through. */
  public static final class Wrackspear implements FigureLook {
    /** Model name of the spear head. */
    static final String HEAD = "barbed_spear_head";

    /**
     * The roll test accepts 999.5 and up, so a roll of 1000 that arrived as 999.9 still counts as
     * the flying head.
     */
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.SHOCKWAVE || fx.kind() == Sfx.Kind.BURST
          || (fx.kind() == Sfx.Kind.ARC && fx.roll() >= 999.5f); // a roll of 1000+ marks the flying head
    }

    /**
     * Colour and position come from the effect through BookLooksA for every branch below.
     */
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
      Vec3 at = BookLooksA.at(fx);
      Sfx.Kind kind = fx.kind();
      // Scorch effects return true without drawing anything.
      if (kind == Sfx.Kind.SCORCH) {
        return true;
      }
      if (kind == Sfx.Kind.ARC) {
        if (fx.roll() >= 999.5f) {
          head(fx, t, pose, buffers, r, g, b);
        } else {
          // A roll tagged 2 draws the line dimmer; any other roll draws it at full strength.
          line(at, BookLooksA.end(fx), !tagged(fx, 2), t, pose, buffers, eye, r, g, b);
        }
        return true;
      }
      if (kind == Sfx.Kind.SHOCKWAVE) {
        // Shockwave radius picks the move: 0.8 the throw, 1.1 the turn, 0.7 the seat. Any other
        // radius draws nothing but still returns true.
        if (is(fx, 0.8)) {
          if (!play(fx, "fig_arm_wrackspear_shockwave")) {
            throwOut(at, dir(fx), t, pose, buffers, eye, r, g, b);
          }
        } else if (is(fx, 1.1)) {
          // The turn is the one shockwave that draws even after its effect plays: turnHead adds
          // the head model over it.
          if (play(fx, "fig_arm_wrackspear_turn_shockwave")) {
            turnHead(at, dir(fx), t, pose, buffers, r, g, b);
          } else {
            turn(at, dir(fx), t, pose, buffers, eye, r, g, b);
          }
        } else if (is(fx, 0.7)) {
          if (!play(fx, "fig_arm_wrackspear_seat_shockwave")) {
            seat(at, t, pose, buffers, eye, r, g, b);
          }
        }
        return true;
      }
      if (kind == Sfx.Kind.SLASH) {
        // Slash is never handed to a played effect; the tear is always drawn by hand.
        tear(at, dir(fx), t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.BURST) {
        // the played effect still needs the spear head model drawn over it
        if (play(fx, "fig_arm_wrackspear_burst")) {
          impaleHead(fx, at, t, pose, buffers, r, g, b);
        } else {
          impale(fx, at, t, pose, buffers, eye, r, g, b);
        }
        return true;
      }
      if (kind == Sfx.Kind.FRACTURE) {
        puncture(at, dir(fx), t, pose, buffers, eye, r, g, b);
        return true;
      }
      return false;
    }

    /** The head model alone through the half-turn, for when the turn effect played. */
    static void turnHead(Vec3 at, Vec3 home, float t, PoseStack pose, MultiBufferSource buffers,
        float r, float g, float b) {
      // The head only shows during the first tenth of the effect, while the swing is moving.
      if (t >= 0.1f) {
        return;
      }
      // u is the vertical with its part along home removed; when home is vertical nothing is left
      // and upOf stands in.
      Vec3 u = UP.m_82546_(home.m_82490_(UP.m_82526_(home)));
      u = u.m_82556_() < 1.0e-6 ? upOf(home) : u.m_82541_();
      // th runs from 0 to π over t 0..0.1; at t = 0.05 the window is half done, ease gives 0.75
      // and th is 135 degrees.
      double th = Math.PI * ease(between(t, 0f, 0.1f));
      // At th = 0 the head points against home, at π/2 along u, at π along home, tracing the
      // half-turn over the top.
      Vec3 point = home.m_82490_(-Math.cos(th)).m_82549_(u.m_82490_(Math.sin(th)));
      model(pose, buffers, Models.solid(), HEAD, at, point, 0f, 1.15f, r, g, b, 1f);
      model(pose, buffers, Models.glow(), HEAD, at, point, 0f, 1.3f, r, g, b, 0.45f);
    }

    /** The head model alone pushing out of the body, for when the burst effect played. */
    static void impaleHead(Sfx.Effect fx, Vec3 at, float t, PoseStack pose,
        MultiBufferSource buffers, float r, float g, float b) {
      // The head only pushes out of a body, and only until t = 0.2.
      if (!onBody(fx) || t >= 0.2f) {
        return;
      }
      // f is the reversed facing, the way out of the far side of the body.
      Vec3 f = dir(fx).m_82548_();
      // The head starts 0.55 out on the far side and reaches 1.35 at t = 0.2.
      Vec3 head = at.m_82549_(f.m_82490_(0.35))
          .m_82549_(f.m_82490_(0.2 + 0.8 * ease(between(t, 0f, 0.2f))));
      model(pose, buffers, Models.solid(), HEAD, head, f, 0f, 1f, r, g, b, 1f);
      // The glow fades as 0.45 × (1 − 5t), reaching zero exactly at t = 0.2 when the head stops
      // being drawn.
      model(pose, buffers, Models.glow(), HEAD, head, f, 0f, 1.15f, r, g, b, 0.45f * (1 - t * 5f));
    }

    /** The half-turn: a swept arc from behind over the top, with the head model and a flash. */
    static void turn(Vec3 at, Vec3 home, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      // up perpendicular to home, falling back when home is vertical
      Vec3 u = UP.m_82546_(home.m_82490_(UP.m_82526_(home)));
      u = u.m_82556_() < 1.0e-6 ? upOf(home) : u.m_82541_();
      // The swing completes within t 0..0.1, the same window turnHead uses, so the hand-drawn and
      // played paths put the head in the same place.
      float swing = ease(between(t, 0f, 0.1f));
      int n = 16;
      Vec3[] p = new Vec3[n];
      double reach = 0.8;
      for (int i = 0; i < n; i++) {
        // Each of the 16 points covers a fraction i/15 of the current swing, so the arc grows from
        // behind as swing rises, at a reach of 0.8.
        double th = Math.PI * swing * i / (n - 1);
        p[i] = at.m_82549_(home.m_82490_(-Math.cos(th) * reach))
            .m_82549_(u.m_82490_(Math.sin(th) * reach));
      }
      float fade = 1 - between(t, 0.15f, 1f);
      // Below 3% of the swing the arc points nearly coincide, so the sweep is held back.
      if (swing > 0.03f) {
        // The arc's tail runs at 0.15 of the head's alpha, so the newest part of the swing is
        // brightest.
        sweep(pose, buffers, p, 0.045f, eye, r, g, b, fade * 0.15f, fade);
      }
      if (t < 0.1f) {
        double th = Math.PI * swing;
        Vec3 point = home.m_82490_(-Math.cos(th)).m_82549_(u.m_82490_(Math.sin(th)));
        model(pose, buffers, Models.solid(), HEAD, at, point, 0f, 1.15f, r, g, b, 1f);
        model(pose, buffers, Models.glow(), HEAD, at, point, 0f, 1.3f, r, g, b, 0.45f);
      }
      float flash = 1 - between(t, 0f, 0.3f);
      // The flash shrinks from 0.6 to 0.15 in size while fading over t 0..0.3.
      Shapes.flare(pose, buffers, at, 0.15f + 0.45f * flash, 45, 1, 1, 1, flash);
    }

    /** The throw: a braided ray shooting out along aim, a flash at the grip and three barbs kicking off. */
    static void throwOut(Vec3 grip, Vec3 aim, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      // The front races out over 0..0.3 while the back starts chasing at 0.2, so the ray first
      // lengthens and then is eaten from behind.
      float run = ease(between(t, 0f, 0.3f));
      float tail = between(t, 0.2f, 1f);
      // The front goes from 0.3 to 6.3 ahead of the grip; the back follows tail², reaching 5.9 at
      // t = 1. At t = 0.6, tail is 0.5 and the back sits at 1.7.
      Vec3 front = grip.m_82549_(aim.m_82490_(0.3 + 6.0 * run));
      Vec3 back = grip.m_82549_(aim.m_82490_(0.3 + 5.6 * tail * tail));
      // A ray shorter than 0.01 is skipped.
      if (front.m_82557_(back) > 1.0e-4) {
        // Dividing the back's position along aim by the 1.3 tile length ties the braid texture to
        // the world, as in line.
        Shapes.glowPath(pose, buffers, Shapes.RAY_BRAID, List.of(back, front),
            eye, 0.085f, 1.3f, (float) (back.m_82526_(aim) / 1.3),
            0f, r, g, b, 1f - between(t, 0.4f, 1f));
      }
      float flash = 1 - between(t, 0f, 0.35f);
      Shapes.flare(pose, buffers, grip, 0.12f + 0.3f * flash, 20, 1, 1, 1, flash);
      Vec3 s = across(aim);
      Vec3 u = upOf(aim);
      float kick = ease(between(t, 0f, 0.4f));
      float gone = 1 - between(t, 0.25f, 0.6f);
      for (int k = 0; k < 3; k++) {
        // Three barbs sit at 30, 150 and 270 degrees around the aim in the across/up plane.
        double a = Math.toRadians(30 + k * 120);
        Vec3 o = s.m_82490_(Math.cos(a)).m_82549_(u.m_82490_(Math.sin(a)));
        // Each barb leans forward: 0.9 of its outward direction plus 0.45 of aim, made unit
        // length.
        Vec3 barb = o.m_82490_(0.9).m_82549_(aim.m_82490_(0.45)).m_82541_();
        // Barbs start 0.4 ahead of the grip and kick out from 0.08 to 0.38 along their own
        // direction while fading over t 0.25..0.6.
        Vec3 from = grip.m_82549_(aim.m_82490_(0.4)).m_82549_(barb.m_82490_(0.08 + 0.3 * kick));
        Shapes.shard(pose, buffers, from, from.m_82549_(barb.m_82490_(0.13)), eye, 0.012f, r, g, b, gone);
      }
    }

    /** A braided line from one point to another; a line that does not go out is dimmer. */
    static void line(Vec3 from, Vec3 to, boolean out, float t, PoseStack pose,
        MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
      Vec3 d = to.m_82546_(from);
      double length = d.m_82553_();
      // A line under 0.0001 long has no direction to draw along.
      if (length < 1.0e-4) {
        return;
      }
      d = d.m_82490_(1 / length);
      // Fade falls as (1 − t)²: a quarter at t = 0.5; a line that is not out is held to 85% of
      // that.
      float fade = (1 - t) * (1 - t) * (out ? 1f : 0.85f);
      float tile = 1.3f;
      // anchoring the texture offset to the world keeps the braid steady along the line
      float offset = (float) (from.m_82526_(d) / tile);
      Shapes.glowPath(pose, buffers, Shapes.RAY_BRAID, List.of(from, to), eye,
          0.075f, tile, offset, 0f, r, g, b, fade);
    }

    /** The flying head model, spun by the roll above 1000, with a glint at its tip. */
    static void head(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers,
        float r, float g, float b) {
      // Here the radius is treated as a length: the model sits halfway along it from the effect
      // position.
      Vec3 d = dir(fx);
      Vec3 mid = BookLooksA.at(fx).m_82549_(d.m_82490_(fx.radius() * 0.5));
      // The amount above 1000 is the spin, passed to the model and the flare as their roll; a roll
      // of 1045 spins 45.
      float spin = fx.roll() - 1000f;
      // Until t = 0.2 the solid head, its glow and a tip glint 0.6 ahead show; after that only a
      // glow remains, fading as (1 − t) × 0.4.
      if (t < 0.2f) {
        model(pose, buffers, Models.solid(), HEAD, mid, d, spin, 1.15f, r, g, b, 1f);
        model(pose, buffers, Models.glow(), HEAD, mid, d, spin, 1.3f, r, g, b, 0.45f);
        Vec3 tip = mid.m_82549_(d.m_82490_(0.6));
        Shapes.flare(pose, buffers, tip, 0.22f, spin, 1, 1, 1, 0.7f);
      } else {
        model(pose, buffers, Models.glow(), HEAD, mid, d, spin, 1.15f, r, g, b, (1 - t) * 0.4f);
      }
    }

    /** The seat: four shards closing in on the point, then a flash once they meet. */
    static void seat(Vec3 at, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye,
        float r, float g, float b) {
      float close = ease(between(t, 0f, 0.3f));
      float fade = 1 - between(t, 0.35f, 1f);
      for (int k = 0; k < 4; k++) {
        // The four shards come from 45, 135, 225 and 315 degrees, each direction tilted upward by
        // the 0.35 component before normalising.
        double a = Math.toRadians(45 + k * 90);
        Vec3 o = new Vec3(Math.cos(a), 0.35, Math.sin(a)).m_82541_();
        // As close goes 0 to 1, the outer end moves from 0.65 to 0.2 and the inner from 0.44 to
        // 0.04, so each shard closes on the point.
        Vec3 outer = at.m_82549_(o.m_82490_(0.2 + 0.45 * (1 - close)));
        Vec3 inner = at.m_82549_(o.m_82490_(0.04 + 0.4 * (1 - close)));
        Shapes.shard(pose, buffers, outer, inner, eye, 0.012f, r, g, b, fade);
      }
      // ease reaches 0.99 when its window is 90% done, which is t = 0.27 here; from then the flash
      // shows, fading after 0.35.
      if (close >= 0.99f) {
        Shapes.flare(pose, buffers, at, 0.3f * fade, 0, 1, 1, 1, fade);
      }
    }

    /**
     * The tear: a jagged dark seam opening along d with lit lips either side, shards
     * chipping off along it and ink drops flung from its end.
     */
    static void tear(Vec3 at, Vec3 d, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye,
        float r, float g, float b) {
      Vec3 u = upOf(d);
      float pass = ease(between(t, 0f, 0.3f));
      float fade = 1 - between(t, 0.3f, 1f);
      // The tear is 1.7 long and centred on at, so entry starts 0.85 back along d.
      double length = 1.7;
      Vec3 entry = at.m_82546_(d.m_82490_(length * 0.5));
      int n = 10;
      // Until the seam has travelled 2% of its length there is nothing to draw.
      if (pass > 0.02f) {
        Vec3[] mid = new Vec3[n];
        Vec3[] upper = new Vec3[n];
        Vec3[] lower = new Vec3[n];
        for (int i = 0; i < n; i++) {
          double along = length * pass * i / (n - 1);
          // Each of the 10 seam points is jittered up to ±0.045 along u by a position hash, giving
          // the jagged line.
          double jag = (hash(at, i) - 0.5) * 0.09;
          double open = 0.03 + 0.06 * Math.sin(Math.PI * i / (n - 1)); // widest in the middle
          mid[i] = entry.m_82549_(d.m_82490_(along)).m_82549_(u.m_82490_(jag));
          // The lips sit open ± a further 0.015 of jitter either side of the seam, with the salts
          // offset by 11 and 23 so they don't mirror the seam jitter.
          upper[i] = mid[i].m_82549_(u.m_82490_(open + (hash(at, i + 11) - 0.5) * 0.03));
          lower[i] = mid[i].m_82546_(u.m_82490_(open + (hash(at, i + 23) - 0.5) * 0.03));
        }
        for (int i = 0; i + 1 < n; i++) {
          // The dark seam is drawn segment by segment as ink strokes between neighbouring points.
          InkCover.stroke(pose, buffers, mid[i], mid[i + 1], eye, 0.05f, 0.04f, 0.05f, 0.08f, fade * 0.9f);
        }
        sweep(pose, buffers, upper, 0.02f, eye, r, g, b, fade * 0.5f, fade);
        sweep(pose, buffers, lower, 0.02f, eye, r, g, b, fade * 0.5f, fade);
      }
      // shards appear once the seam has passed them
      for (int k = 1; k <= 3; k++) {
        // Shards sit at 0.42, 0.84 and 1.26 along the seam; the third needs pass × 1.7 ≥ 1.26,
        // that is pass ≥ 0.74.
        if (pass * length < k * 0.42) {
          continue;
        }
        // Odd shards (first and third) go to the −u side, the second to +u, and each leans back
        // against d.
        double sign = k % 2 == 0 ? 1 : -1;
        Vec3 base = entry.m_82549_(d.m_82490_(k * 0.42)).m_82549_(u.m_82490_(0.1 * sign));
        Vec3 shard = base.m_82546_(d.m_82490_(0.17)).m_82549_(u.m_82490_(0.12 * sign));
        Shapes.shard(pose, buffers, base, shard, eye, 0.011f, r, g, b, fade);
      }
      // Five drops fly from the far end of the tear once t passes 0.2.
      drops(pose, buffers, at.m_82549_(d.m_82490_(length * 0.5)), d, 5,
          between(t, 0.2f, 1f), 1.1f, 0.08f, 0.9f);
    }

    /**
     * The impale: on a body, a shard driven through with the head model coming out the
     * far side and ink drops; elsewhere, six shards bursting out and falling.
     */
    static void impale(Sfx.Effect fx, Vec3 at, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      Vec3 n = dir(fx);
      Vec3 f = n.m_82548_();
      // The flash is over by t = 0.1; the shards fade over 0.08..0.45.
      float flash = 1 - between(t, 0f, 0.1f);
      float fade = 1 - between(t, 0.08f, 0.45f);
      Shapes.flare(pose, buffers, at, 0.15f + 0.5f * flash, 10, 1, 1, 1, flash);
      if (onBody(fx)) {
        // On a body the shard starts 0.7 out on the near side and its tip runs to 1.3 on the far
        // side within t 0..0.1, passing through at.
        Vec3 in = at.m_82549_(n.m_82490_(0.7));
        Vec3 out = at.m_82549_(f.m_82490_(1.3));
        Shapes.shard(pose, buffers, in, lerp(in, out, ease(between(t, 0f, 0.1f))), eye, 0.02f, r, g, b, fade);
        Vec3 exit = at.m_82549_(f.m_82490_(0.35));
        // This head drawing matches impaleHead, so played and unplayed bursts show the same head.
        if (t < 0.2f) {
          Vec3 head = exit.m_82549_(f.m_82490_(0.2 + 0.8 * ease(between(t, 0f, 0.2f))));
          model(pose, buffers, Models.solid(), HEAD, head, f, 0f, 1f, r, g, b, 1f);
          model(pose, buffers, Models.glow(), HEAD, head, f, 0f, 1.15f, r, g, b, 0.45f * (1 - t * 5f));
        }
        // Six drops fly from the exit point along the far side, over t 0.05..0.5.
        drops(pose, buffers, exit, f, 6, between(t, 0.05f, 0.5f), 1.6f, 0.09f, 0.9f);
      } else {
        Vec3 s = across(n);
        Vec3 u = upOf(n);
        float fly = ease(between(t, 0f, 0.3f));
        for (int k = 0; k < 6; k++) {
          // Off a body, six shards are spread one sixth of a turn apart, each pushed up to one
          // more sixth by the hash.
          double a = Math.PI * 2 * (k + hash(at, k)) / 6.0;
          // Each shard direction is mostly along n (0.9) with 0.6 of its ring direction, then made
          // unit length.
          Vec3 o = n.m_82490_(0.9).m_82549_(s.m_82490_(Math.cos(a) * 0.6)).m_82549_(u.m_82490_(Math.sin(a) * 0.6)).m_82541_();
          // They fly from 0.1 to 0.8 out while dropping by 0.5 × fly².
          Vec3 p = at.m_82549_(o.m_82490_(0.1 + 0.7 * fly)).m_82520_(0, -0.5 * fly * fly, 0);
          Shapes.shard(pose, buffers, p, p.m_82549_(o.m_82490_(0.12)), eye, 0.01f, r, g, b, fade);
        }
      }
    }

    /** The puncture: a dark hole in the surface with three cracks running out, lit briefly. */
    static void puncture(Vec3 at, Vec3 n, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float fade = 1 - between(t, 0.75f, 1f);
      // The hole has radius 0.13 and stays at 0.85 alpha until the fade over t 0.75..1.
      hole(pose, buffers, at, n, 0.13f, 0.85f * fade);
      Vec3 t1 = across(n);
      Vec3 t2 = n.m_82537_(t1).m_82541_();
      float run = ease(between(t, 0f, 0.05f));
      float hot = 1 - between(t, 0.03f, 0.2f);
      for (int k = 0; k < 3; k++) {
        // The three cracks sit 120 degrees apart, rotated as a group by a hash of the position and
        // each jittered up to ±20 degrees.
        double a = Math.toRadians(hash(at, 9) * 360.0 + k * 120.0
            + (hash(at, k) - 0.5) * 40.0);
        Vec3 o = t1.m_82490_(Math.cos(a)).m_82549_(t2.m_82490_(Math.sin(a)));
        Vec3 from = at.m_82549_(o.m_82490_(0.1));
        // Cracks start 0.1 from the centre and grow to between 0.42 and 0.58 out within t 0..0.05.
        Vec3 to = at.m_82549_(o.m_82490_(0.1 + (0.32 + 0.16 * hash(at, k + 4)) * run));
        // a dark crack with a thinner lit line inside it
        laid(pose, buffers, from, to, n, 0.018f, eye, 0.03f, 0.035f, 0.05f, 0.8f * fade, true);
        laid(pose, buffers, from, to, n, 0.012f, eye, r, g, b, hot, false);
      }
    }
  }

  // ---- BLADECROWN ----

  /** Bladecrown: a ring of blades grown around the wearer, launched and sunk. */
  public static final class Bladecrown implements FigureLook {
    /**
     * Arc, burst and fracture are drawn in draw but are not listed here.
     */
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.SHOCKWAVE || fx.kind() == Sfx.Kind.SLASH;
    }

    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
      Vec3 at = BookLooksA.at(fx);
      Sfx.Kind kind = fx.kind();
      if (kind == Sfx.Kind.SCORCH) {
        return true;
      }
      if (kind == Sfx.Kind.ARC) {
        // Arc runs from the band to the slot given by the effect's end point.
        grow(at, BookLooksA.end(fx), t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.SHOCKWAVE) {
        // Shockwave radius 1.52 raises the crown and 0.95 breaks a blade; other radii draw
        // nothing.
        if (is(fx, 1.52)) {
          if (!play(fx, "fig_arm_bladecrown_shockwave")) {
            crown(at, t, pose, buffers, eye, r, g, b);
          }
        } else if (is(fx, 0.95f)) {
          if (!play(fx, "fig_arm_bladecrown_lower_shockwave")) {
            breakUp(at, dir(fx), t, pose, buffers, eye, r, g, b);
          }
        }
        return true;
      }
      if (kind == Sfx.Kind.SLASH) {
        // A slash with radius 1 leaves the slot; any other radius launches.
        if (is(fx, 1)) {
          if (!play(fx, "fig_arm_bladecrown_leave_slash")) {
            leave(at, dir(fx), t, pose, buffers, eye, r, g, b);
          }
        } else if (!play(fx, "fig_arm_bladecrown_slash")) {
          launch(at, dir(fx), t, pose, buffers, eye, r, g, b);
        }
        return true;
      }
      if (kind == Sfx.Kind.BURST) {
        sink(fx, at, t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.FRACTURE) {
        star(at, dir(fx), t, pose, buffers, eye, r, g, b);
        return true;
      }
      return false;
    }

    /** The way a blade in a slot points: outward from the band and tilted up. */
    static Vec3 heading(Vec3 band, Vec3 slot) {
      // The outward direction is levelled, then 0.42 is added on +Y before normalising, so the
      // blade rises about 23 degrees above level.
      return level(slot.m_82546_(band)).m_82520_(0, 0.42, 0).m_82541_();
    }

    /** A sliver running from the band to its slot, then a blade rising out of the slot. */
    static void grow(Vec3 band, Vec3 slot, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      // The sliver's head runs from band to slot over t 0..0.45, and its tail trails 0.45 behind,
      // clamped at the band.
      float s = ease(between(t, 0f, 0.45f));
      Vec3 head = lerp(band, slot, s);
      Vec3 tail = lerp(band, slot, Math.max(0, s - 0.45f));
      // The sliver fades over t 0.45..0.7, overlapping the blade which starts rising at 0.3.
      float sliver = 1 - between(t, 0.45f, 0.7f);
      if (head.m_82557_(tail) > 1.0e-5) {
        Shapes.shard(pose, buffers, tail, head, eye, 0.012f, r, g, b, sliver);
      }
      // up is zero until t = 0.3, so the blade is skipped until then.
      float up = ease(between(t, 0.3f, 1f));
      if (up > 0) {
        Vec3 heading = heading(band, slot);
        Vec3 point = slot.m_82549_(heading.m_82490_(0.95f * up));
        // The blade holds 0.85 alpha and dims to 0.34 over the last 15%, rather than vanishing.
        float fade = 0.85f * (1 - between(t, 0.85f, 1f) * 0.6f);
        blade(pose, buffers, slot, point, 0.075f, eye, r, g, b, fade);
      }
      // The glint rises over 0.35..0.5 and fades over 0.5..0.9, peaking at t = 0.5; the 0.05 base
      // size keeps a small flare whose alpha still follows the glint.
      float glint = between(t, 0.35f, 0.5f) * (1 - between(t, 0.5f, 0.9f));
      Shapes.flare(pose, buffers, slot, 0.25f * glint + 0.05f, 30, 1, 1, 1, glint);
    }

    /** The crown rising up to the band: a turning ring with six peaks that light as it rises. */
    static void crown(Vec3 band, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye,
        float r, float g, float b) {
      float rise = ease(between(t, 0f, 0.4f));
      float fade = 1 - between(t, 0.45f, 1f);
      // The ring starts 0.75 below the band and rises to it as rise goes to 1.
      Vec3 c = band.m_82492_(0, 0.75 * (1 - rise), 0);
      // The radius opens from 0.665 to 0.95 as the crown rises.
      float radius = 0.95f * (0.7f + 0.3f * rise);
      loop(pose, buffers, c, UP, radius, 0.035f, eye, r, g, b, fade * 0.9f);
      // The peaks turn by 0.4 radians over the whole effect.
      double turn = t * 0.4;
      for (int k = 0; k < 6; k++) {
        double a = turn + k * Math.PI * 2 / 6;
        // Each peak's feet sit 0.2 radians either side of its angle on the ring.
        Vec3 left = c.m_82520_(Math.cos(a - 0.2) * radius, 0, Math.sin(a - 0.2) * radius);
        Vec3 right = c.m_82520_(Math.cos(a + 0.2) * radius, 0, Math.sin(a + 0.2) * radius);
        // The apex is pushed 4% outside the ring and lifted 0.05 plus 0.3 × rise.
        Vec3 apex = c.m_82520_(Math.cos(a) * radius * 1.04, 0.3 * rise + 0.05, Math.sin(a) * radius * 1.04);
        Shapes.string(pose, buffers, left, apex, eye, 0.03f, r, g, b, fade);
        Shapes.string(pose, buffers, apex, right, eye, 0.03f, r, g, b, fade);
        // The apex flare's alpha is fade × rise, so peaks light as the crown rises.
        Shapes.flare(pose, buffers, apex, 0.12f * fade, 0, 1, 1, 1, fade * rise);
      }
    }

    /** A blade breaking into four pieces that drift apart and fall. */
    static void breakUp(Vec3 heel, Vec3 heading, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float fade = 1 - between(t, 0.2f, 1f);
      double length = 0.95f;
      Vec3 s = across(heading);
      for (int k = 0; k < 4; k++) {
        // Each of the four pieces covers 80% of its quarter of the 0.95 length, leaving gaps:
        // piece 0 runs from 0 to about 0.19.
        double u0 = k / 4.0;
        double u1 = (k + 0.8) / 4.0;
        double drift = (hash(heel, k) - 0.5) * 0.5 * t;
        // Pieces fall as 1.6t², plus 0.1t per piece index, so pieces nearer the point fall faster;
        // the hash drifts each sideways by up to ±0.25t.
        Vec3 fall = new Vec3(0, -1.6 * t * t - 0.1 * t * k, 0).m_82549_(s.m_82490_(drift));
        Vec3 a = heel.m_82549_(heading.m_82490_(length * u0)).m_82549_(fall);
        // The far end of each piece is also tipped up or down by up to ±0.15t, so the pieces
        // tumble.
        Vec3 z = heel.m_82549_(heading.m_82490_(length * u1)).m_82549_(fall)
            .m_82520_(0, (hash(heel, k + 5) - 0.5) * 0.3 * t, 0);
        blade(pose, buffers, a, z, 0.05f, eye, r, g, b, fade);
      }
      float flash = 1 - between(t, 0f, 0.2f);
      // A flash at the blade's middle is over by t = 0.2.
      Shapes.flare(pose, buffers, heel.m_82549_(heading.m_82490_(length * 0.5)), 0.3f * flash, 0, 1, 1, 1, flash);
    }

    /** A blade leaving its slot along away, with two prongs left at the slot and a glint. */
    static void leave(Vec3 slot, Vec3 away, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float out = ease(between(t, 0f, 0.55f));
      float fade = 1 - between(t, 0.45f, 1f);
      // The heel travels 0.9 along away over t 0..0.55 and the blade is always 0.95 long.
      Vec3 heel = slot.m_82549_(away.m_82490_(0.9 * out));
      Vec3 point = heel.m_82549_(away.m_82490_(0.95f));
      blade(pose, buffers, heel, point, 0.075f, eye, r, g, b, fade);
      Vec3 u = upOf(away);
      float prong = 1 - between(t, 0.3f, 1f);
      // Two prongs go from the slot 0.14 out along away and ±0.1 along up, fading over 0.3..1.
      for (int sign = -1; sign <= 1; sign += 2) {
        Shapes.string(pose, buffers, slot, slot.m_82549_(away.m_82490_(0.14)).m_82549_(u.m_82490_(0.1 * sign)),
            eye, 0.02f, r, g, b, prong);
      }
      float glint = 1 - between(t, 0f, 0.35f);
      Shapes.flare(pose, buffers, slot, 0.28f * glint, 45, 1, 1, 1, glint);
    }

    /** A blade launched from its slot along aim: a fast shard and a star at the slot. */
    static void launch(Vec3 slot, Vec3 aim, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float head = ease(between(t, 0f, 0.35f));
      float tail = between(t, 0.15f, 1f);
      // The shard's front reaches 3.8 from the slot by t = 0.35; the back follows tail² to 3.6 at
      // t = 1.
      Vec3 front = slot.m_82549_(aim.m_82490_(0.2 + 3.6 * head));
      Vec3 back = slot.m_82549_(aim.m_82490_(0.2 + 3.4 * tail * tail));
      float fade = 1 - between(t, 0.5f, 1f);
      // A shard under 0.01 long is skipped.
      if (front.m_82557_(back) > 1.0e-4) {
        Shapes.shard(pose, buffers, back, front, eye, 0.028f, r, g, b, fade);
      }

      float star = 1 - between(t, 0f, 0.4f);
      // A white flare and a smaller tinted one turned 45 degrees share the slot, both fading over
      // 0..0.4.
      Shapes.flare(pose, buffers, slot, 0.45f * star, 0, 1, 1, 1, star);
      Shapes.flare(pose, buffers, slot, 0.3f * star, 45, r, g, b, star);
    }

    /** A blade sinking point-first into a surface, with three white glints spreading out. */
    static void sink(Sfx.Effect fx, Vec3 at, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      Vec3 n = dir(fx);
      // The bite is over by t = 0.06.
      float bite = ease(between(t, 0f, 0.06f));
      float fade = 1 - between(t, 0.25f, 0.6f);
      // The heel moves from 0.75 to 0.55 out along n while the point moves from at to 0.2 behind
      // it, so the blade keeps its 0.75 length and sinks 0.2.
      Vec3 heel = at.m_82549_(n.m_82490_(0.75 - 0.2 * bite));
      Vec3 point = at.m_82546_(n.m_82490_(0.2 * bite));
      blade(pose, buffers, heel, point, 0.07f, eye, r, g, b, fade);
      Vec3 t1 = across(n);
      Vec3 t2 = n.m_82537_(t1).m_82541_();
      float glint = 1 - between(t, 0f, 0.3f);
      float reach = 0.15f + 0.45f * ease(between(t, 0f, 0.2f));
      for (int k = 0; k < 3; k++) {
        // Three glints sit at 90, 210 and 330 degrees in the surface plane.
        double a = Math.toRadians(90 + k * 120);
        Vec3 o = t1.m_82490_(Math.cos(a)).m_82549_(t2.m_82490_(Math.sin(a)));
        // Each glint line runs from 0.08 out to reach, which grows from 0.15 to 0.6 over t 0..0.2.
        Shapes.string(pose, buffers, at.m_82549_(o.m_82490_(0.08)), at.m_82549_(o.m_82490_(reach)),
            eye, 0.014f, 1, 1, 1, glint);
      }
      Shapes.flare(pose, buffers, at, 0.35f * glint, 0, r, g, b, glint);
    }

    /** A six-pointed star of cracks laid on a surface, lit only briefly. */
    static void star(Vec3 at, Vec3 n, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float fade = 1 - between(t, 0.7f, 1f);
      float hot = 1 - between(t, 0.03f, 0.18f);
      float run = ease(between(t, 0f, 0.05f));
      Vec3 t1 = across(n);
      Vec3 t2 = n.m_82537_(t1).m_82541_();
      for (int k = 0; k < 6; k++) {
        // Six cracks every 60 degrees, rotated as a group by up to 60 degrees by the hash.
        double a = Math.toRadians(k * 60.0 + hash(at, 3) * 60.0);
        Vec3 o = t1.m_82490_(Math.cos(a)).m_82549_(t2.m_82490_(Math.sin(a)));
        // Cracks alternate 0.34 and 0.2 long and reach full length within t 0..0.05.
        Vec3 to = at.m_82549_(o.m_82490_((k % 2 == 0 ? 0.34 : 0.2) * run));
        // Each crack is a dark line with a thinner lit one over it, the lit one fading over t
        // 0.03..0.18.
        laid(pose, buffers, at, to, n, 0.014f, eye, 0.04f, 0.045f, 0.06f, 0.75f * fade, true);
        laid(pose, buffers, at, to, n, 0.01f, eye, r, g, b, hot, false);
      }
    }
  }

  // ---- STARVELING GREATSWORD ----

  /** Starveling greatsword: notches fed along the blade, and a falling overhead strike. */
  public static final class StarvelingGreatsword implements FigureLook {
    public boolean ownDrawing(Sfx.Effect fx) {
      // Arc and slash are drawn in draw but are not listed here.
      return fx.kind() == Sfx.Kind.SHOCKWAVE;
    }

    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
      Vec3 at = BookLooksA.at(fx);
      Sfx.Kind kind = fx.kind();
      if (kind == Sfx.Kind.ARC) {
        feed(at, BookLooksA.end(fx), t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.SHOCKWAVE) {
        // Shockwave radius 2.4 draws the ground ring; any other radius draws notches.
        if (is(fx, 2.4)) {
          if (!play(fx, "fig_arm_starveling_greatsword_ground_shockwave")) {
            ground(at, t, pose, buffers, r, g, b);
          }
        } else if (!play(fx, "fig_arm_starveling_greatsword_shockwave")) {
          // the radius encodes the notch count: 0.5 + 0.25 per notch
          notches(at, dir(fx), Math.round((fx.radius() - 0.5f) / 0.25f), t, pose, buffers, eye, r, g, b);
        }
        return true;
      }
      if (kind == Sfx.Kind.SLASH) {
        // The slash radius is passed on as the strike's reach.
        fall(at, dir(fx), fx.radius(), t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.SMOKE) {
        leak(at, t, pose, buffers, eye, r, g, b);
        return true;
      }
      return false;
    }

    /** Beads running from the source to the tip, then a bar growing at the tip. */
    static void feed(Vec3 from, Vec3 tip, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float fade = 1 - between(t, 0.8f, 1f);
      for (int k = 0; k < 6; k++) {
        // Bead k enters when 1.7t passes 0.13k and leaves when u reaches 1: bead 5 shows from
        // about t = 0.38 to 0.97.
        float u = t * 1.7f - k * 0.13f;
        if (u <= 0 || u >= 1) {
          continue;
        }
        // Beads brighten from half to full alpha as they near the tip.
        Shapes.bead(pose, buffers, lerp(from, tip, u), 0.07f, r, g, b, fade * (0.5f + 0.5f * u));
      }
      Vec3 d = tip.m_82546_(from).m_82541_();
      // The bar grows from 0.45 behind the tip towards the tip over t 0.25..0.8.
      float grow = ease(between(t, 0.25f, 0.8f));
      if (grow > 0) {
        Vec3 base = tip.m_82546_(d.m_82490_(0.45));
        Shapes.bar(pose, buffers, base, base.m_82549_(d.m_82490_(0.45 * grow)), eye, 0.04f, r, g, b, fade);
      }
    }

    /** One to three notch bars across the blade; at three, shards burst from the tip. */
    static void notches(Vec3 tip, Vec3 aim, int grown, float t, PoseStack pose,
        MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
      int spans = Math.max(1, Math.min(3, grown));
      float fade = 1 - between(t, 0.4f, 1f);
      Vec3 s = across(aim);
      for (int k = 0; k < spans; k++) {
        // Only notch 0, the one at the tip, snaps: it starts 1.8 times wide and settles to normal
        // width by t = 0.2.
        float snap = k == 0 ? 1 + 0.8f * (1 - ease(between(t, 0f, 0.2f))) : 1; // the newest notch snaps in
        // Older notches are narrower: with three notches the half-widths are 0.22, 0.19 and 0.16
        // before the snap factor.
        double half = (0.13 + 0.03 * (spans - k)) * snap;
        // Notches are spaced 0.45 back along aim from the tip.
        Vec3 c = tip.m_82546_(aim.m_82490_(0.45 * k));
        // The newest notch is full brightness, the older ones 70%.
        float bright = k == 0 ? 1 : 0.7f;
        Shapes.bar(pose, buffers, c.m_82546_(s.m_82490_(half)), c.m_82549_(s.m_82490_(half)), eye,
            0.035f, r, g, b, fade * bright);
      }
      float flash = 1 - between(t, 0f, 0.35f);
      // The flare grows with the notch count: 0.56 at its start with three notches, shrinking to
      // the 0.05 base as it fades.
      Shapes.flare(pose, buffers, tip, (0.2f + 0.12f * spans) * flash + 0.05f, 0, 1, 1, 1, flash);
      if (spans >= 3) {
        Vec3 u = upOf(aim);
        float fly = ease(between(t, 0f, 0.6f));
        for (int k = 0; k < 8; k++) {
          // At three notches eight shards leave the tip in 45-degree steps, offset by 0.2 radians.
          double a = Math.PI * 2.0 * k / 8.0 + 0.2;
          Vec3 o = s.m_82490_(Math.cos(a)).m_82549_(u.m_82490_(Math.sin(a)));
          // Shards fly from 0.15 to 1.05 out over t 0..0.6, fading as they go.
          Vec3 p = tip.m_82549_(o.m_82490_(0.15 + 0.9 * fly));
          Shapes.shard(pose, buffers, p, p.m_82549_(o.m_82490_(0.14)), eye, 0.01f, r, g, b, 1 - fly);
        }
      }
    }

    /**
     * The falling strike: a blade swinging down over a pivot behind and above the target,
     * a filled fan behind it, and on landing a flash with dust thrown to both sides.
     */
    static void fall(Vec3 at, Vec3 facing, float reach, float t, PoseStack pose,
        MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
      // Reach picks the strike size: 2.1 gives 1, 2.8 gives 2, 3.5 gives 3; anything smaller still
      // gives 1.
      int spans = Math.max(1, Math.round((reach - 1.4f) / 0.7f));
      Vec3 f = level(facing);
      Vec3 s = across(f);
      // The landing point drops half the reach below at, but never more than 1.
      double below = Math.min(reach * 0.5, 1.0);
      Vec3 bottom = at.m_82492_(0, below, 0);
      double radius = reach;

      // The pivot sits 0.6R behind the landing point and 0.8R above it.
      Vec3 pivot = bottom.m_82546_(f.m_82490_(radius * 0.6)).m_82520_(0, radius * 0.8, 0);
      // swing angles measured from +Y towards the facing
      double from = -0.25;
      // to is atan2(0.6, −0.8), about 143 degrees; there the direction is −0.8 of +Y plus 0.6 of
      // f, and pivot plus R times it lands exactly on bottom, so the blade tip meets the ground.
      double to = Math.atan2(0.6, -0.8);

      float drop = between(t, 0f, 0.3f);
      // The drop curve drop^1.7 starts slow and speeds up, so the blade accelerates into the
      // ground by t = 0.3.
      double head = (from + (to - from) * Math.pow(drop, 1.7));
      // During the fall the tail lags up to 1.2 radians, never behind from; after t = 0.3 it
      // closes on the head by t = 0.8.
      double tail = t <= 0.3f ? Math.max(from, head - 1.2)
          : head - 1.2 * (1 - between(t, 0.3f, 0.8f));
      float fade = 1 - between(t, 0.35f, 1f);

      // A fan under 0.02 radians wide is not drawn.
      if (head - tail > 0.02) {
        int n = 14;
        Vec3[] band = new Vec3[n];
        Vec3[] rim = new Vec3[n];
        float[] half = new float[n];
        float[] wide = new float[n];
        for (int i = 0; i < n; i++) {
          double a = tail + (head - tail) * i / (n - 1);
          Vec3 d = UP.m_82490_(Math.cos(a)).m_82549_(f.m_82490_(Math.sin(a)));
          band[i] = pivot.m_82549_(d.m_82490_(radius * 0.68));
          rim[i] = pivot.m_82549_(d.m_82490_(radius));
          half[i] = (float) (radius * 0.3);
          wide[i] = half[i] * 1.1f;
        }
        float deep = Shapes.deep(r, g, b);
        // the fan between the inner and outer radius, brightening towards the blade
        for (int i = 0; i + 1 < n; i++) {
          double a0 = tail + (head - tail) * i / (n - 1);
          double a1 = tail + (head - tail) * (i + 1) / (n - 1);
          Vec3 d0 = UP.m_82490_(Math.cos(a0)).m_82549_(f.m_82490_(Math.sin(a0)));
          Vec3 d1 = UP.m_82490_(Math.cos(a1)).m_82549_(f.m_82490_(Math.sin(a1)));
          float k0 = 0.42f * fade * i / (n - 1);
          float k1 = 0.42f * fade * (i + 1) / (n - 1);
          Vec3 in0 = pivot.m_82549_(d0.m_82490_(radius * 0.35)), out0 = pivot.m_82549_(d0.m_82490_(radius));
          Vec3 in1 = pivot.m_82549_(d1.m_82490_(radius * 0.35)), out1 = pivot.m_82549_(d1.m_82490_(radius));
          // Each quad is drawn twice, a dark decal at 0.6 of the ramp and a lit copy at the full
          // ramp.
          Billboards.quad(pose, buffers, InkwrightRenderTypes.decal(Billboards.HEAD), in0, out0, out1, in1,
              0.5f, 0.5f, 0.15f, 0.5f, r * r * deep, g * g * deep, b * b * deep, k0 * 0.6f,
              r * r * deep, g * g * deep, b * b * deep, k1 * 0.6f);
          Billboards.quad(pose, buffers, Shapes.lit(Billboards.HEAD, r, g, b), in0, out0, out1, in1,
              0.5f, 0.5f, 0.15f, 0.5f, r, g, b, k0, r, g, b, k1);
        }
        // The rim sweep thickens with the strike size and starts fully transparent at the tail.
        sweep(pose, buffers, rim, 0.035f + 0.01f * spans, eye, r, g, b, 0f, fade);
      }

      Vec3 d = UP.m_82490_(Math.cos(head)).m_82549_(f.m_82490_(Math.sin(head)));
      // The blade runs from 0.3R to R along the head angle, wider for larger strikes.
      blade(pose, buffers, pivot.m_82549_(d.m_82490_(radius * 0.3)), pivot.m_82549_(d.m_82490_(radius)),
          0.08f + 0.03f * spans, eye, r, g, b, fade);

      // Landing begins at t = 0.28, just before the head arrives at 0.3.
      if (t >= 0.28f) {
        float land = between(t, 0.28f, 1f);
        float flash = 1 - between(t, 0.28f, 0.5f);
        Shapes.flare(pose, buffers, bottom.m_82520_(0, 0.15, 0), (0.4f + 0.15f * spans) * flash,
            0, 1, 1, 1, flash);
        for (int sign = -1; sign <= 1; sign += 2) {
          // One dust puff each side slides from 0.25 to 0.95 out along across, 0.2 above the
          // ground.
          Vec3 puff = bottom.m_82549_(s.m_82490_(sign * (0.25 + 0.7 * ease(land)))).m_82520_(0, 0.2, 0);
          Deeds.dust(pose, buffers, puff, 0.45f + 0.15f * spans, land, sign * 40, r, g, b, 1);
        }
      }
    }

    /** A ring of dust spreading over the ground, with rock chips thrown up and falling. */
    static void ground(Vec3 at, float tick, PoseStack pose, MultiBufferSource buffers,
        float r, float g, float b) {
      // The effect's own time starts at 0.16 of the incoming progress, so nothing is drawn before
      // then.
      float t = between(tick, 0.16f, 1f);
      if (t <= 0) {
        return;
      }
      float roll = ease(t);
      for (int k = 0; k < 9; k++) {
        // Nine puffs sit one ninth of a turn apart, each shifted up to half a slot by the hash.
        double a = Math.PI * 2 * (k + hash(at, k) * 0.5) / 9.0;
        // The ring spreads from 0.4 to 2.3 as roll goes to 1.
        double reach = 0.4 + 1.9 * roll;
        Vec3 p = at.m_82520_(Math.cos(a) * reach, 0.2, Math.sin(a) * reach);
        // Dust progress is held under 0.99 and each puff gets its own roll of 40 degrees per
        // index.
        Deeds.dust(pose, buffers, p, 0.55f, Math.min(0.99f, t * 0.95f), k * 40, r, g, b, 0.9f);
      }
      float fly = ease(between(t, 0f, 0.7f));
      for (int k = 0; k < 5; k++) {
        double a = Math.PI * 2 * k / 5.0 + 0.4;
        // Chips rise and fall as 0.15 + 0.9fly − 1.1fly², peaking near 0.33 at fly ≈ 0.41 and
        // ending just below the start.
        Vec3 p = at.m_82520_(Math.cos(a) * (0.3 + 0.8 * fly), 0.15 + 0.9 * fly - 1.1 * fly * fly,
            Math.sin(a) * (0.3 + 0.8 * fly));
        // Chip frames step from 0 to 63 with fly; they fade over t 0.6..1.
        InkCover.puff(pose, buffers, InkCover.ROCK_CHIPS, p, 0.18f, (int) (fly * 63),
            k * 70, 0.55f, 0.52f, 0.5f, 1 - between(t, 0.6f, 1f));
      }
    }

    /** A flickering glow with beads rising from it and a pale wisp above. */
    static void leak(Vec3 at, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye,
        float r, float g, float b) {
      // sin(60t) makes the glow flicker between 0.2 and 1 of its strength, while the whole flicker
      // fades out by t = 0.5.
      float flicker = (1 - between(t, 0f, 0.5f)) * (0.6f + 0.4f * (float) Math.sin(t * 60.0));
      Shapes.flare(pose, buffers, at, 0.22f * flicker, t * 90, r, g, b, flicker);
      for (int k = 0; k < 7; k++) {
        // Each of the seven beads starts 0.05 later, rising 0.7 as u goes to 1.
        float u = Math.max(0, Math.min(1, t * 1.3f - k * 0.05f));
        double sway = Math.sin(u * 7.0 + k) * 0.06;
        // Beads are scattered ±0.2 in the horizontal by the hash and sway ±0.06 as they rise.
        Vec3 p = at.m_82520_((hash(at, k) - 0.5) * 0.4 + sway, 0.7 * u, (hash(at, k + 7) - 0.5) * 0.4);
        Shapes.bead(pose, buffers, p, 0.045f, r, g, b, (1 - u) * 0.8f);
      }
      // The pale wisp rises from 0.25 to 0.65 and grows while fading.
      InkCover.wisp(pose, buffers, at.m_82520_(0, 0.25 + 0.4 * t, 0), 0.25f + 0.2f * t,
          t * 50, 0.55f, 0.6f, 0.65f, 0.25f * (1 - t));
    }
  }

  // ---- QUARRY HELM ----

  /** Quarry helm: a gaze that marks its quarry with targeting brackets. */
  public static final class QuarryHelm implements FigureLook {
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.ARC || fx.kind() == Sfx.Kind.SLASH;
    }

    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
      Vec3 at = BookLooksA.at(fx);
      Sfx.Kind kind = fx.kind();
      if (kind == Sfx.Kind.ARC) {
        // A roll tagged 1 draws the gaze; any other roll draws the plain line.
        if (tagged(fx, 1)) {
          if (!play(fx, "fig_arm_quarry_helm_gaze_arc")) {
            gaze(at, BookLooksA.end(fx), t, pose, buffers, eye, r, g, b);
          }
        } else if (!play(fx, "fig_arm_quarry_helm_arc")) {
          line(at, BookLooksA.end(fx), t, pose, buffers, eye, r, g, b);
        }
        return true;
      }
      if (kind == Sfx.Kind.SHOCKWAVE) {
        // The shockwave radius becomes the bracket size around the feet.
        lock(at, fx.radius(), t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.SLASH) {
        // Slash radius 0.9 draws the bite; any other radius draws the brand, with the radius as
        // its width.
        if (is(fx, 0.9)) {
          if (!play(fx, "fig_arm_quarry_helm_bite_slash")) {
            bite(at, dir(fx), t, pose, buffers, eye, r, g, b);
          }
        } else if (!play(fx, "fig_arm_quarry_helm_slash")) {
          brand(at, dir(fx), fx.radius(), t, pose, buffers, eye, r, g, b);
        }
        return true;
      }
      return false;
    }

    /**
     * Four L-shaped corner brackets around centre in the a/c plane; laid on the surface
     * when a normal is given, free-standing otherwise.
     */
    static void brackets(PoseStack pose, MultiBufferSource buffers, Vec3 centre, Vec3 a, Vec3 c,
        double half, double arm, Vec3 normal, Vec3 eye, float r, float g, float b, float alpha) {
      for (int i = 0; i < 4; i++) {
        // Bit 0 of i picks the sign along a and bit 1 the sign along c, so the four corners are
        // (+,+), (−,+), (+,−) and (−,−).
        double sa = (i & 1) == 0 ? 1 : -1;
        double sc = (i & 2) == 0 ? 1 : -1;
        Vec3 corner = centre.m_82549_(a.m_82490_(sa * half)).m_82549_(c.m_82490_(sc * half));
        // Both arms run from the corner back towards the centre, forming an L.
        Vec3 alongA = corner.m_82546_(a.m_82490_(sa * arm));
        Vec3 alongC = corner.m_82546_(c.m_82490_(sc * arm));
        // A surface normal lays the brackets flat with laid; without one they are free-standing
        // strings.
        if (normal != null) {
          laid(pose, buffers, alongA, corner, normal, 0.035f, eye, r, g, b, alpha, false);
          laid(pose, buffers, corner, alongC, normal, 0.035f, eye, r, g, b, alpha, false);
        } else {
          Shapes.string(pose, buffers, alongA, corner, eye, 0.03f, r, g, b, alpha);
          Shapes.string(pose, buffers, corner, alongC, eye, 0.03f, r, g, b, alpha);
        }
      }
    }

    /** The gaze: a short line running out to the target, then brackets closing around it. */
    static void gaze(Vec3 from, Vec3 to, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      // The line's head reaches the target over t 0..0.55 while its tail lags 0.3 behind.
      float s = ease(between(t, 0f, 0.55f));
      Vec3 head = lerp(from, to, s);
      Vec3 tail = lerp(from, to, Math.max(0, s - 0.3f));
      float fade = 1 - between(t, 0.6f, 1f);
      if (head.m_82557_(tail) > 1.0e-4) {
        Shapes.string(pose, buffers, tail, head, eye, 0.016f, r, g, b, 0.8f * fade);
      }
      // ease passes 0.95 when its window is about 78% done, near t = 0.43; from then the brackets
      // show.
      if (s > 0.95f) {
        Vec3 d = to.m_82546_(from).m_82541_();
        float close = ease(between(t, 0.5f, 0.8f));
        // The brackets close from 0.45 to 0.25 half-size over t 0.5..0.8, set across the line of
        // sight.
        brackets(pose, buffers, to, across(d), upOf(d), 0.45 - 0.2 * close, 0.12, null, eye, r, g, b,
            fade * 0.9f);
      }
    }

    /** Two parallel lines to the target, with a white bead running along them. */
    static void line(Vec3 from, Vec3 to, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      Vec3 d = to.m_82546_(from).m_82541_();
      Vec3 u = upOf(d);
      float fade = (1 - t) * (1 - t);
      for (int sign = -1; sign <= 1; sign += 2) {
        Vec3 off = u.m_82490_(0.035 * sign);
        // Two lines sit ±0.035 along up, both starting 0.6 out from the source.
        Shapes.string(pose, buffers, from.m_82549_(d.m_82490_(0.6)).m_82549_(off), to.m_82549_(off), eye, 0.014f, r, g, b, fade);
      }
      float run = ease(between(t, 0f, 0.5f));
      // The white bead runs the same span over t 0..0.5 and fades over 0.4..0.6.
      Shapes.bead(pose, buffers, lerp(from.m_82549_(d.m_82490_(0.6)), to, run), 0.12f, 1, 1, 1, 1 - between(t, 0.4f, 0.6f));
    }

    /** Brackets laid on the ground around the feet, tightening and brightening as they snap. */
    static void lock(Vec3 feet, float radius, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float close = ease(between(t, 0f, 0.3f));
      float fade = 1 - between(t, 0.6f, 1f);
      // With radius 1 the half-size closes from 0.95 to 0.65; the arms are 0.35 of the radius.
      double half = radius * (0.95 - 0.3 * close);
      Vec3 centre = feet.m_82520_(0, 0.02, 0);
      // snap rises over 0.28..0.4 and falls over 0.4..0.7, lifting the alpha multiplier from 0.8
      // to at most 1.4.
      float snap = between(t, 0.28f, 0.4f) * (1 - between(t, 0.4f, 0.7f));
      // Fixed X and Z axes with UP as the normal lay the brackets flat on the ground.
      brackets(pose, buffers, centre, new Vec3(1, 0, 0), new Vec3(0, 0, 1), half, radius * 0.35,
          UP, eye, r, g, b, fade * (0.8f + 0.6f * snap));
    }

    /** Brackets snapping shut in front of the target, with a flash as they close. */
    static void bite(Vec3 at, Vec3 look, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float close = ease(between(t, 0f, 0.25f));
      float fade = 1 - between(t, 0.35f, 1f);
      // The brackets sit 0.35 back along look from the target.
      Vec3 face = at.m_82546_(look.m_82490_(0.35));
      brackets(pose, buffers, face, across(look), upOf(look), 0.55 - 0.3 * close, 0.14, null,
          eye, r, g, b, fade);
      // The flash peaks at t = 0.3, as the brackets finish closing.
      float flash = between(t, 0.2f, 0.3f) * (1 - between(t, 0.3f, 0.6f));
      Shapes.flare(pose, buffers, face, 0.4f * flash, 45, 1, 1, 1, flash);
    }

    /** A bar opening sideways across the target, with upright end caps once fully open. */
    static void brand(Vec3 at, Vec3 look, float reach, float t, PoseStack pose,
        MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
      Vec3 s = across(look);
      float open = ease(between(t, 0f, 0.25f));
      float fade = 1 - between(t, 0.5f, 1f);
      // The bar's full width equals reach once open, spreading from the middle.
      double half = reach * 0.5 * open;
      Vec3 face = at.m_82546_(look.m_82490_(0.35));
      Shapes.bar(pose, buffers, face.m_82546_(s.m_82490_(half)), face.m_82549_(s.m_82490_(half)),
          eye, 0.045f, r, g, b, fade);
      // A thin white line runs over the bar and fades over t 0.2..0.6.
      Shapes.string(pose, buffers, face.m_82546_(s.m_82490_(half)), face.m_82549_(s.m_82490_(half)),
          eye, 0.012f, 1, 1, 1, fade * (1 - between(t, 0.2f, 0.6f)));
      // The end caps appear once open reaches 0.99, from t = 0.225, and stand 0.14 above and below
      // each end.
      if (open >= 0.99f) {
        for (int sign = -1; sign <= 1; sign += 2) {
          Vec3 end = face.m_82549_(s.m_82490_(half * sign));
          Shapes.bar(pose, buffers, end.m_82492_(0, 0.14, 0), end.m_82520_(0, 0.14, 0), eye, 0.035f,
              r, g, b, fade);
        }
      }
    }
  }

  // ---- HURLFANG ----

  /** Hurlfang: a thrown fang that bites, cartwheels back and is caught or lost. */
  public static final class Hurlfang implements FigureLook {
    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.SLASH || fx.kind() == Sfx.Kind.SMOKE;
    }

    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
      Vec3 at = BookLooksA.at(fx);
      Sfx.Kind kind = fx.kind();
      if (kind == Sfx.Kind.SLASH) {
        // Slash radius 2.0 throws, 1.7 cartwheels; any other radius bites with the jaws.
        if (is(fx, 2.0)) {
          if (!play(fx, "fig_arm_hurlfang_throw_slash")) {
            throwOut(at, dir(fx), t, pose, buffers, eye, r, g, b);
          }
        } else if (is(fx, 1.7)) {
          if (!play(fx, "fig_arm_hurlfang_turn_slash")) {
            cartwheel(at, dir(fx), t, pose, buffers, eye, r, g, b);
          }
        } else if (!play(fx, "fig_arm_hurlfang_slash")) {
          jaws(at, dir(fx), t, pose, buffers, eye, r, g, b);
        }
        return true;
      }
      if (kind == Sfx.Kind.SMOKE) {
        // Smoke radius 0.4 is the catch; any other radius is the lost fang.
        if (is(fx, 0.4)) {
          if (!play(fx, "fig_arm_hurlfang_smoke")) {
            caught(at, t, pose, buffers, eye, r, g, b);
          }
        } else if (!play(fx, "fig_arm_hurlfang_lost_smoke")) {
          lost(at, t, pose, buffers, r, g, b);
        }
        return true;
      }
      return false;
    }

    /** The throw: a curling sweep at the hand, then three lines streaking out along aim. */
    static void throwOut(Vec3 hand, Vec3 aim, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      Vec3 s = across(aim);
      Vec3 u = upOf(aim);
      float fade = 1 - between(t, 0.35f, 1f);
      float curl = ease(between(t, 0f, 0.3f));
      int n = 14;
      Vec3[] p = new Vec3[n];
      for (int i = 0; i < n; i++) {
        // The curl sweeps up to 250 degrees from −90 on a circle of radius 0.24 centred 0.45 ahead
        // of the hand, climbing 0.05 along up.
        double a = Math.toRadians(-90.0 + 250.0 * curl * i / (n - 1));
        p[i] = hand.m_82549_(s.m_82490_(Math.cos(a) * 0.24)).m_82549_(aim.m_82490_(Math.sin(a) * 0.24 + 0.45))
            .m_82549_(u.m_82490_(0.05 * i / (n - 1)));
      }
      if (curl > 0.03f) {
        sweep(pose, buffers, p, 0.035f, eye, r, g, b, 0.1f * fade, fade);
      }
      // per lane: sideways offset, upward offset, length
      double[][] lanes = {{0.14, 0.08, 2.4}, {-0.12, 0.02, 1.8}, {0.0, -0.12, 1.5}};
      float head = ease(between(t, 0f, 0.3f));
      float tail = between(t, 0.2f, 1f);
      for (double[] lane : lanes) {
        Vec3 base = hand.m_82549_(s.m_82490_(lane[0])).m_82549_(u.m_82490_(lane[1]))
            .m_82549_(aim.m_82490_(0.75));
        Vec3 front = base.m_82549_(aim.m_82490_(lane[2] * head));
        // The back follows linearly over 0.2..1, reaching the front at t = 1.
        Vec3 back = base.m_82549_(aim.m_82490_(lane[2] * tail));
        if (front.m_82557_(back) > 1.0e-4) {
          Shapes.string(pose, buffers, back, front, eye, 0.014f, r, g, b, fade * 0.85f);
        }
      }
    }

    /** The fang cartwheeling: a spinning blade with a trailing arc behind it. */
    static void cartwheel(Vec3 at, Vec3 d, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      // u is the vertical with its part along d removed, falling back to upOf when d is vertical,
      // as in turn.
      Vec3 u = UP.m_82546_(d.m_82490_(UP.m_82526_(d)));
      u = u.m_82556_() < 1.0e-6 ? upOf(d) : u.m_82541_();
      float fade = 1 - between(t, 0.3f, 1f);
      double half = 1.0;
      // The spin runs from 40 to 560 degrees, about one and a half turns.
      double spin = Math.toRadians(40.0 + 520.0 * t);
      int n = 20;
      Vec3[] wheel = new Vec3[n];
      for (int i = 0; i < n; i++) {
        // The trail covers 230 degrees behind the current spin angle and is fully transparent at
        // its oldest end.
        double a = spin - Math.toRadians(230.0) * (1.0 - (double) i / (n - 1));
        wheel[i] = at.m_82549_(d.m_82490_(Math.cos(a) * half)).m_82549_(u.m_82490_(Math.sin(a) * half));
      }
      sweep(pose, buffers, wheel, 0.04f, eye, r, g, b, 0f, fade * 0.85f);
      Vec3 axis = d.m_82490_(Math.cos(spin)).m_82549_(u.m_82490_(Math.sin(spin)));
      // The blade runs from 0.3 behind at to 1.0 ahead along the spin axis, so it turns near its
      // heel.
      blade(pose, buffers, at.m_82546_(axis.m_82490_(half * 0.3)), at.m_82549_(axis.m_82490_(half)),
          0.1f, eye, r, g, b, fade * 0.8f);
      float flash = 1 - between(t, 0f, 0.3f);
      Shapes.flare(pose, buffers, at, 0.4f * flash, 0, 1, 1, 1, flash);
    }

    /** Two toothed jaws closing on the target, a flash as they meet, and ink drops flung. */
    static void jaws(Vec3 at, Vec3 d, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      Vec3 s = across(d);
      Vec3 u = upOf(d);
      float close = ease(between(t, 0f, 0.3f));
      float fade = 1 - between(t, 0.4f, 1f);
      // The gap between jaws closes from 0.48 to 0.06 over t 0..0.3.
      double gap = 0.06 + 0.42 * (1 - close);
      for (int jaw = -1; jaw <= 1; jaw += 2) {
        int n = 9;
        Vec3[] p = new Vec3[n];
        for (int i = 0; i < n; i++) {
          double x = ((double) i / (n - 1) - 0.5) * 0.9;
          // bow is 0.16 in the middle and about 0.018 at the ends (x = ±0.45), so each jaw curves
          // away from the other in its middle.
          double bow = 0.16 * (1.0 - 4.0 * x * x * 1.1);
          p[i] = at.m_82549_(s.m_82490_(x)).m_82549_(u.m_82490_(jaw * (gap + bow)));
        }
        sweep(pose, buffers, p, 0.03f, eye, r, g, b, fade, fade);
        // teeth pointing in towards the other jaw
        for (int k = 0; k < 4; k++) {
          // Four tooth roots are spread between the second and second-to-last jaw points.
          Vec3 root = lerp(p[1], p[n - 2], k / 3.0);
          // Each tooth is a V from 0.06 either side of its root to a tip 0.16 towards the other
          // jaw.
          Vec3 tip = root.m_82546_(u.m_82490_(jaw * 0.16));
          Shapes.string(pose, buffers, root.m_82546_(s.m_82490_(0.06)), tip, eye, 0.016f, r, g, b, fade);
          Shapes.string(pose, buffers, tip, root.m_82549_(s.m_82490_(0.06)), eye, 0.016f, r, g, b, fade);
        }
      }
      // The flash peaks at t = 0.32, as the jaws meet.
      float flash = between(t, 0.25f, 0.32f) * (1 - between(t, 0.32f, 0.6f));
      Shapes.flare(pose, buffers, at, 0.45f * flash, 0, 1, 1, 1, flash);
      drops(pose, buffers, at, d, 6, between(t, 0.3f, 1f), 1.3f, 0.08f, 0.9f);
    }

    /** The catch: six lines drawing in to the hand, then a flash. */
    static void caught(Vec3 hand, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye,
        float r, float g, float b) {
      float in = ease(between(t, 0f, 0.45f));
      float fade = 1 - between(t, 0.4f, 0.6f);
      for (int k = 0; k < 6; k++) {
        // Six lines circle the hand, alternately tilted up (0.35) and down (−0.25) before
        // normalising.
        double a = Math.PI * 2 * k / 6.0 + 0.3;
        double y = k % 2 == 0 ? 0.35 : -0.25;
        Vec3 o = new Vec3(Math.cos(a), y, Math.sin(a)).m_82541_();
        // The far end closes from 0.95 to 0.25 and the near end from 0.53 to 0.08 over t 0..0.45.
        Vec3 far = hand.m_82549_(o.m_82490_(0.25 + 0.7 * (1 - in)));
        Vec3 near = hand.m_82549_(o.m_82490_(0.08 + 0.45 * (1 - in)));
        Shapes.string(pose, buffers, far, near, eye, 0.012f, r, g, b, fade);
      }
      // The snap flash peaks at t = 0.5, after the lines have faded.
      float snap = between(t, 0.4f, 0.5f) * (1 - between(t, 0.5f, 0.85f));
      Shapes.flare(pose, buffers, hand, 0.35f * snap, 0, 1, 1, 1, snap);
    }

    /** The fang lost: sparks scattered around the point, sinking as they fade. */
    static void lost(Vec3 at, float t, PoseStack pose, MultiBufferSource buffers,
        float r, float g, float b) {
      for (int k = 0; k < 9; k++) {
        // Each of nine sparks gets a hashed angle and a reach of 0.3 to 0.8.
        double a = Math.PI * 2 * hash(at, k);
        double reach = 0.3 + 0.5 * hash(at, k + 9);
        // Sparks start 0.2 below the point and sink a further 0.7t, scaled by 0.6 to 1 per spark.
        Vec3 p = at.m_82520_(Math.cos(a) * reach, -0.2 - 0.7 * t * (0.6 + 0.4 * hash(at, k + 18)),
            Math.sin(a) * reach);
        Shapes.spark(pose, buffers, p, 0.06f, 90, r, g, b, (1 - t) * 0.8f);
      }
    }
  }

  // ---- RIPOSTE MANTLE ----

  /** Riposte mantle: hanging blades that parry and answer with a thrust. */
  public static final class RiposteMantle implements FigureLook {
    /** Length of one mantle blade. */
    static final float BLADE = 0.55f;

    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.SHOCKWAVE;
    }

    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
      Vec3 at = BookLooksA.at(fx);
      Sfx.Kind kind = fx.kind();
      if (kind == Sfx.Kind.SCORCH) {
        return true;
      }
      if (kind == Sfx.Kind.SHOCKWAVE) {
        // Only shockwave radius 1.44 draws, and only when the played effect fails; other radii
        // draw nothing.
        if (is(fx, 1.44) && !play(fx, "fig_arm_riposte_mantle_shockwave")) {
          hang(at, t, pose, buffers, eye, r, g, b);
        }
        return true;
      }
      if (kind == Sfx.Kind.SLASH) {
        answer(at, dir(fx), t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.SMOKE) {
        fold(at, t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.BURST) {
        // The quill's fade is worked out here and fades over t 0.35..0.7.
        quill(at, dir(fx), 1 - between(t, 0.35f, 0.7f), t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.FRACTURE) {
        slot(at, dir(fx), t, pose, buffers, eye, r, g, b);
        return true;
      }
      return false;
    }

    /** Six blades swinging from hanging down to level around the centre, with a ring flash. */
    static void hang(Vec3 centre, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye,
        float r, float g, float b) {
      float open = ease(between(t, 0f, 0.45f));
      float fade = 1 - between(t, 0.55f, 1f);
      // th goes from 0 to 90 degrees over t 0..0.45.
      double th = Math.toRadians(90.0 * open);
      for (int k = 0; k < 6; k++) {
        // The six blades are spaced 60 degrees apart and turn by 0.5 radians over the effect.
        double a = Math.PI * 2 * k / 6.0 + t * 0.5;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        Vec3 heel = centre.m_82549_(out.m_82490_(0.28));
        // At th = 0 the blade points straight down; at 90 degrees it points level outward from its
        // heel 0.28 from the centre.
        Vec3 d = out.m_82490_(Math.sin(th)).m_82520_(0, -Math.cos(th), 0);
        blade(pose, buffers, heel, heel.m_82549_(d.m_82490_(BLADE)), 0.085f, eye, r, g, b, fade);
      }
      // The ring flash peaks at t = 0.45, when the blades finish opening.
      float flash = between(t, 0.35f, 0.45f) * (1 - between(t, 0.45f, 0.8f));
      loop(pose, buffers, centre, UP, 0.3f, 0.02f, eye, r, g, b, flash * 0.8f);
    }

    /** The parry across aim, a clash flash, then the blade turning and thrusting out. */
    static void answer(Vec3 from, Vec3 aim, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      Vec3 u = upOf(aim);
      // turn runs over 0.3..0.5 and thrust over 0.42..0.75, so the thrust starts before the turn
      // ends.
      float turn = ease(between(t, 0.3f, 0.5f));
      float thrust = ease(between(t, 0.42f, 0.75f));
      float fade = 1 - between(t, 0.7f, 1f);
      double th = Math.toRadians(90.0 * turn);
      // The blade axis turns from across (along u) to along aim, so the parry becomes a thrust.
      Vec3 axis = u.m_82490_(Math.cos(th)).m_82549_(aim.m_82490_(Math.sin(th)));
      Vec3 mid = from.m_82549_(aim.m_82490_(0.3 + 2.0 * thrust));
      double half = 0.5;
      // The parry grows the blade from nothing to its full 1.0 length over t 0..0.12.
      float parry = ease(between(t, 0f, 0.12f));
      blade(pose, buffers, mid.m_82546_(axis.m_82490_(half * parry)),
          mid.m_82549_(axis.m_82490_(half * parry)), 0.085f, eye, r, g, b, fade);
      // The clash flash peaks at t = 0.14, as the parry completes.
      float clash = between(t, 0.08f, 0.14f) * (1 - between(t, 0.14f, 0.35f));
      Shapes.flare(pose, buffers, from.m_82549_(aim.m_82490_(0.3)), 0.5f * clash, 45, 1, 1, 1, clash);
      Shapes.flare(pose, buffers, from.m_82549_(aim.m_82490_(0.3)), 0.3f * clash, 0, r, g, b, clash);
      // A shard trails from the parry point to the blade's middle once the thrust has moved,
      // dimming to half as it finishes.
      if (thrust > 0.02f) {
        Vec3 back = from.m_82549_(aim.m_82490_(0.3));
        Shapes.shard(pose, buffers, back, mid, eye, 0.016f, r, g, b, fade * (1 - thrust * 0.5f));
      }
    }

    /** Three blades drooping and sinking, with a wisp beneath. */
    static void fold(Vec3 at, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye,
        float r, float g, float b) {
      float fade = 1 - between(t, 0.2f, 1f);
      for (int k = 0; k < 3; k++) {
        // The three blades fan at −35, 0 and 35 degrees.
        double a = Math.toRadians(-35.0 + 35.0 * k);
        // Droop goes from 20 to 90 degrees below level over t 0..0.5, ending straight down.
        double droop = Math.toRadians(20.0 + 70.0 * ease(between(t, 0f, 0.5f)));
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        Vec3 d = out.m_82490_(Math.cos(droop)).m_82520_(0, -Math.sin(droop), 0);
        // Heels are spaced 0.08 per blade along their own direction and sink 0.9t².
        Vec3 heel = at.m_82549_(out.m_82490_(0.08 * k)).m_82492_(0, 0.9 * t * t, 0);
        blade(pose, buffers, heel, heel.m_82549_(d.m_82490_(BLADE)), 0.075f, eye, r, g, b, fade * 0.8f);
      }
      InkCover.wisp(pose, buffers, at.m_82492_(0, 0.2, 0), 0.35f + 0.25f * t, t * 40, 0.5f, 0.52f, 0.56f,
          0.3f * (1 - t));
    }

    /** A quill stuck into a surface, three fletching lines at its tail and a flash. */
    static void quill(Vec3 at, Vec3 n, float fade, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      // The fade comes from the caller; at zero or below nothing is drawn, including the flash.
      if (fade <= 0) {
        return;
      }
      // The bite is over by t = 0.05.
      float bite = ease(between(t, 0f, 0.05f));
      // The point sinks 0.15 behind at and the tail moves from 0.8 to 0.65 out, so the quill keeps
      // its 0.8 length.
      Vec3 point = at.m_82546_(n.m_82490_(0.15 * bite));
      Vec3 tail = at.m_82549_(n.m_82490_(0.8 - 0.15 * bite));
      Shapes.shard(pose, buffers, point, tail, eye, 0.018f, r, g, b, fade);
      Vec3 s = across(n);
      Vec3 u = upOf(n);
      for (int k = 0; k < 3; k++) {
        // Fletching lines sit at 90, 210 and 330 degrees around the shaft.
        double a = Math.toRadians(90.0 + k * 120.0);
        Vec3 o = s.m_82490_(Math.cos(a)).m_82549_(u.m_82490_(Math.sin(a)));
        Vec3 root = tail.m_82546_(n.m_82490_(0.05));
        // Each line starts 0.05 inside the tail and runs 0.26 towards the point and 0.1 outward.
        Shapes.string(pose, buffers, root, root.m_82546_(n.m_82490_(0.26)).m_82549_(o.m_82490_(0.1)), eye,
            0.014f, r, g, b, fade * 0.9f);
      }
      float flash = 1 - between(t, 0f, 0.12f);
      Shapes.flare(pose, buffers, at, 0.4f * flash, 0, 1, 1, 1, flash);
    }

    /** A single slot cut into a surface: a dark groove with a briefly lit line inside. */
    static void slot(Vec3 at, Vec3 n, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float fade = 1 - between(t, 0.7f, 1f);
      Vec3 t1 = across(n);
      Vec3 t2 = n.m_82537_(t1).m_82541_();
      // A half turn is enough for the angle because a line through the centre looks the same
      // flipped.
      double a = hash(at, 2) * Math.PI;
      Vec3 o = t1.m_82490_(Math.cos(a)).m_82549_(t2.m_82490_(Math.sin(a)));
      // The dark groove is 0.2 long and 0.03 wide.
      laid(pose, buffers, at.m_82546_(o.m_82490_(0.1)), at.m_82549_(o.m_82490_(0.1)), n, 0.03f, eye,
          0.03f, 0.035f, 0.05f, 0.85f * fade, true);
      // The lit line is longer (0.28) and thinner than the groove and is gone by t = 0.15.
      laid(pose, buffers, at.m_82546_(o.m_82490_(0.14)), at.m_82549_(o.m_82490_(0.14)), n, 0.012f, eye,
          r, g, b, 1 - between(t, 0.02f, 0.15f), false);
    }
  }

  // ---- CULLING GLAIVE ----

  /** Culling glaive: a wide reaping arc, with beads thrown off its edge. */
  public static final class CullingGlaive implements FigureLook {
    /** Tilt of the reaping plane above the horizontal. */
    static final double TILT = Math.toRadians(18.0);

    public boolean ownDrawing(Sfx.Effect fx) {
      return fx.kind() == Sfx.Kind.SLASH;
    }

    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
      Vec3 at = BookLooksA.at(fx);
      Sfx.Kind kind = fx.kind();
      if (kind == Sfx.Kind.SLASH) {
        // Slash radius 2.6 opens; otherwise reap, with radius 3.0 marking a carried swing.
        if (is(fx, 2.6)) {
          if (!play(fx, "fig_arm_culling_glaive_open_slash")) {
            open(at, dir(fx), t, pose, buffers, eye, r, g, b);
          }
        } else if (!play(fx, "fig_arm_culling_glaive_slash")) {
          reap(at, dir(fx), fx.radius(), is(fx, 3.0), t, pose, buffers, eye, r, g, b);
        }
        return true;
      }
      if (kind == Sfx.Kind.SHOCKWAVE) {
        horn(at, dir(fx), t, pose, buffers, r, g, b);
        return true;
      }
      return false;
    }

    /** A crescent opening beneath the head, widest in the middle. */
    static void open(Vec3 head, Vec3 aim, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      Vec3 s = across(aim);
      Vec3 u = upOf(aim);
      float fill = ease(between(t, 0f, 0.4f));
      float fade = 1 - between(t, 0.55f, 1f);
      double radius = 0.75;
      // The arc's centre is 0.4125 along up from the head, so its lowest point is 0.3375 below the
      // head.
      Vec3 centre = head.m_82549_(u.m_82490_(radius * 0.55));
      int n = 15;
      Vec3[] p = new Vec3[n];
      float[] half = new float[n];
      float[] wide = new float[n];
      float[] edge = new float[n];
      Vec3[] rim = new Vec3[n];
      // span widens to ±80 degrees about straight down as fill goes to 1.
      double span = Math.toRadians(80.0) * fill;
      for (int i = 0; i < n; i++) {
        double f = (double) i / (n - 1) * 2.0 - 1.0;
        double a = 4.71238898038469 + span * f; // centred on 3π/2, straight down
        Vec3 o = s.m_82490_(Math.cos(a)).m_82549_(u.m_82490_(Math.sin(a)));
        p[i] = centre.m_82549_(o.m_82490_(radius));
        float floor = Shapes.minWidth(eye, p[i]);
        // body is 1 in the middle and 0 at both ends (f = ±1), so the crescent tapers to points.
        float body = (float) Math.pow(1.0 - Math.abs(f), 0.7);
        half[i] = Math.max(floor, 0.13f * body * fill);
        wide[i] = half[i] * 1.5f + floor * 0.3f;
        // The white rim sits outward of the body by 0.6 of its half-width.
        rim[i] = p[i].m_82549_(o.m_82490_(half[i] * 0.6));
        edge[i] = Math.max(floor, half[i] * 0.28f);
      }
      float deep = Shapes.deep(r, g, b);
      Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), p, wide, n, eye, null, true,
          r * r * deep, g * g * deep, b * b * deep, fade * 0.55f, fade * 0.55f);
      Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, r, g, b), p, half, n, eye, null, true, r, g, b,
          fade, fade);
      Shapes.strip(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD), rim, edge, n, eye, null, true,
          1, 1, 1, fade * 0.9f, fade * 0.9f);
    }

    /** A flash at the head and a ring of beads drifting out and up. */
    static void horn(Vec3 head, Vec3 aim, float t, PoseStack pose, MultiBufferSource buffers,
        float r, float g, float b) {
      float flash = 1 - between(t, 0f, 0.4f);
      Shapes.flare(pose, buffers, head, 0.1f + 0.35f * flash, 15, 1, 1, 1, flash);
      Vec3 s = across(aim);
      Vec3 u = upOf(aim);
      // Seven beads spread from 0.15 to 0.65 out and rise 0.2 as drift goes to 1.
      float drift = ease(t);
      for (int k = 0; k < 7; k++) {
        double a = Math.PI * 2 * k / 7.0;
        Vec3 p = head.m_82549_(s.m_82490_(Math.cos(a) * (0.15 + 0.5 * drift)))
            .m_82549_(u.m_82490_(Math.sin(a) * (0.15 + 0.5 * drift) + 0.2 * drift));
        Shapes.bead(pose, buffers, p, 0.05f, r, g, b, (1 - t) * 0.85f);
      }
    }

    /**
     * The reap: a filled arc swept in a tilted plane around a pivot behind the centre,
     * with a lit leading edge, rim and crescent, and beads flung off the rim. A carried
     * swing spans wider and throws more beads.
     */
    static void reap(Vec3 centre, Vec3 facing, float reach, boolean carried, float t, PoseStack pose,
        MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
      Vec3 f = level(facing);
      // s is across tilted 18 degrees towards +Y, so the reaping plane leans up off the
      // horizontal.
      Vec3 s = across(f).m_82490_(Math.cos(TILT)).m_82549_(UP.m_82490_(Math.sin(TILT)));
      double radius = reach * 1.15;
      // The radius is 1.15 × reach and the pivot sits 0.8 of it behind the centre; reach 2 gives
      // radius 2.3 and a pivot 1.84 behind.
      Vec3 pivot = centre.m_82546_(f.m_82490_(radius * 0.8));
      // A carried swing covers ±110 degrees, a normal one ±70.
      double span = Math.toRadians(carried ? 110.0 : 70.0);
      float swing = ease(between(t, 0f, 0.35f));
      float fade = 1 - between(t, 0.35f, 1f);
      // The lead angle sweeps from −span to +span over t 0..0.35; for a normal swing at t = 0.175,
      // ease gives 0.75 and the lead sits at 35 degrees.
      double lead = -span + 2.0 * span * swing;
      // The trailing side stays at most 95 degrees behind the lead and never before −span.
      double trailFrom = Math.max(-span, lead - Math.toRadians(95.0));
      int n = 12;
      double inner = radius * 0.35;
      float deep = Shapes.deep(r, g, b);
      for (int i = 0; i < n; i++) {
        double a0 = trailFrom + (lead - trailFrom) * i / n;
        double a1 = trailFrom + (lead - trailFrom) * (i + 1) / n;
        float w0 = (float) i / n;
        float w1 = (float) (i + 1) / n;
        Vec3 d0 = f.m_82490_(Math.cos(a0)).m_82549_(s.m_82490_(Math.sin(a0)));
        Vec3 d1 = f.m_82490_(Math.cos(a1)).m_82549_(s.m_82490_(Math.sin(a1)));
        Vec3 i0 = pivot.m_82549_(d0.m_82490_(inner));
        Vec3 o0 = pivot.m_82549_(d0.m_82490_(radius));
        Vec3 i1 = pivot.m_82549_(d1.m_82490_(inner));
        Vec3 o1 = pivot.m_82549_(d1.m_82490_(radius));
        // Fan alpha grows as 0.5w² from the trail to the lead, so the newest part of the swing is
        // brightest.
        float k0 = 0.5f * w0 * w0 * fade;
        float k1 = 0.5f * w1 * w1 * fade;
        Billboards.quad(pose, buffers, InkwrightRenderTypes.decal(Billboards.HEAD), i0, o0, o1, i1, 0.5f, 0.5f,
            0.3f, 0.5f, r * r * deep, g * g * deep, b * b * deep, k0, r * r * deep, g * g * deep,
            b * b * deep, k1);
        Billboards.quad(pose, buffers, Shapes.lit(Billboards.HEAD, r, g, b), i0, o0, o1, i1, 0.5f, 0.5f, 0.3f,
            0.5f, r, g, b, k0, r, g, b, k1);
      }
      Vec3 edgeDir = f.m_82490_(Math.cos(lead)).m_82549_(s.m_82490_(Math.sin(lead)));
      // Before 1% of the swing, the edge, rim and crescent are held back.
      if (swing > 0.01f) {
        // The leading edge runs from the inner radius (0.35R) to the rim.
        Vec3[] edge = {pivot.m_82549_(edgeDir.m_82490_(inner)), pivot.m_82549_(edgeDir.m_82490_(radius * 0.7)),
            pivot.m_82549_(edgeDir.m_82490_(radius))};
        sweep(pose, buffers, edge, 0.035f, eye, r, g, b, fade * 0.5f, fade);
        int arcN = 14;
        Vec3[] arc = new Vec3[arcN];
        for (int i = 0; i < arcN; i++) {
          double a = trailFrom + (lead - trailFrom) * i / (arcN - 1);
          arc[i] = pivot.m_82549_(f.m_82490_(Math.cos(a) * radius)).m_82549_(s.m_82490_(Math.sin(a) * radius));
        }
        sweep(pose, buffers, arc, 0.03f, eye, r, g, b, 0f, fade * 0.9f);
        // a crescent blade at the tip of the leading edge
        Vec3 tangent = f.m_82490_(-Math.sin(lead)).m_82549_(s.m_82490_(Math.cos(lead)));
        // The crescent's hub sits 0.22 inside the rim, and its ±75-degree arc of radius 0.3
        // reaches 0.08 past the rim.
        Vec3 hub = pivot.m_82549_(edgeDir.m_82490_(radius - 0.22));
        Vec3[] moon = new Vec3[9];
        for (int i = 0; i < 9; i++) {
          double a = Math.toRadians(-75.0 + 150.0 * i / 8.0);
          moon[i] = hub.m_82549_(edgeDir.m_82490_(Math.cos(a) * 0.3))
              .m_82549_(tangent.m_82490_(Math.sin(a) * 0.3));
        }
        sweep(pose, buffers, moon, 0.05f, eye, r, g, b, fade, fade);
      }
      int beads = carried ? 14 : 7;
      for (int k = 0; k < beads; k++) {
        // Beads are born in order between t 0.03 and 0.33; a carried swing throws 14, a normal one
        // 7.
        float born = 0.03f + 0.3f * k / beads;
        if (t < born) {
          continue;
        }
        float age = between(t, born, 1f);
        // thrown from where the leading edge was when the bead was born
        double a = -span + 2.0 * span * ease(between(born, 0f, 0.35f));
        Vec3 d = f.m_82490_(Math.cos(a)).m_82549_(s.m_82490_(Math.sin(a)));
        Vec3 tangent = f.m_82490_(-Math.sin(a)).m_82549_(s.m_82490_(Math.cos(a)));
        // Each bead starts between 0.75R and 1.05R from the pivot.
        double out = radius * (0.75 + 0.3 * hash(centre, k));
        // Beads move 0.8 × age outward and 1.2 × age along the swing, rising then falling as
        // 0.2age − 0.9age², topping out near age 0.11.
        Vec3 p = pivot.m_82549_(d.m_82490_(out + 0.8 * age)).m_82549_(tangent.m_82490_(1.2 * age))
            .m_82520_(0, 0.2 * age - 0.9 * age * age, 0);
        Shapes.bead(pose, buffers, p, 0.055f, r, g, b, (1 - age) * 0.95f);
      }
    }
  }

  // ---- KINDLED HILT ----

  /** Kindled hilt: a blade kindled from the collar, and a burning edge. */
  public static final class KindledHilt implements FigureLook {
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
      Vec3 at = BookLooksA.at(fx);
      Sfx.Kind kind = fx.kind();
      // Shockwave kindles the blade along the facing; slash draws the burning edge.
      if (kind == Sfx.Kind.SHOCKWAVE) {
        kindle(at, dir(fx), t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.SLASH) {
        // The slash passes its roll to edge to orient the cut and its radius as the length.
        edge(at, dir(fx), fx.roll(), fx.radius(), t, pose, buffers, eye, r, g, b);
        return true;
      }
      return false;
    }

    /** A shard growing out of the collar along aim, with flame tongues lighting along it. */
    static void kindle(Vec3 collar, Vec3 aim, float t, PoseStack pose, MultiBufferSource buffers,
        Vec3 eye, float r, float g, float b) {
      float run = ease(between(t, 0f, 0.35f));
      float fade = 1 - between(t, 0.6f, 1f);
      double length = 1.3;
      // The shard grows to 1.3 along aim over t 0..0.35.
      Vec3 tip = collar.m_82549_(aim.m_82490_(length * run));
      if (run > 0.02f) {
        Shapes.shard(pose, buffers, collar, tip, eye, 0.018f, r, g, b, fade);
      }
      Vec3 s = across(aim);
      for (int k = 0; k < 6; k++) {
        // Six tongues sit at 1/12, 3/12 … 11/12 of the length; each appears once the shard has
        // passed it.
        float u = (k + 0.5f) / 6f;
        if (run < u) {
          continue;
        }
        // Each tongue lights over a 0.15 window starting at 0.35u; until then its height is zero
        // and tongue itself skips it.
        float lit = between(t, u * 0.35f, u * 0.35f + 0.15f);
        Vec3 base = collar.m_82549_(aim.m_82490_(length * u));
        // Heights range 0.18 to 0.32 by hash, and the per-tongue phase offset of 1.7 keeps them
        // from swaying together.
        tongue(pose, buffers, base, s, (0.18f + 0.14f * hash(collar, k)) * lit,
            t * 14f + k * 1.7f, 0.065f, eye, r, g, b, fade * lit);
      }
      float flash = 1 - between(t, 0f, 0.35f);
      Shapes.flare(pose, buffers, collar, 0.1f + 0.3f * flash, 0, 1, 1, 1, flash);
    }

    /**
     * A burning cut drawn across the plane given by facing and roll: a bowed line, flame
     * tongues rising along it and embers drifting up.
     */
    static void edge(Vec3 at, Vec3 facing, float roll, float reach, float t, PoseStack pose,
        MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
      // The first vector from Deeds.plane sets the line's direction and the second the way it
      // bows.
      Vec3[] ab = Deeds.plane(facing, roll);
      Vec3 along = ab[0];
      // The cut is 0.9 × reach long, centred on at.
      double half = reach * 0.45;
      Vec3 from = at.m_82546_(along.m_82490_(half));
      Vec3 to = at.m_82549_(along.m_82490_(half));
      float drawn = ease(between(t, 0f, 0.15f));
      float burn = 1 - between(t, 0.25f, 1f);
      int n = 9;
      Vec3[] p = new Vec3[n];
      for (int i = 0; i < n; i++) {
        // Points cover only the drawn fraction of the line, and the bow uses that same u, so a
        // half-drawn line follows the finished curve.
        double u = (double) (drawn * i) / (n - 1);
        // The bow is 0.06 at the middle of the full line and zero at its ends.
        p[i] = lerp(from, to, u).m_82549_(ab[1].m_82490_(0.06 * Math.sin(Math.PI * u)));
      }
      if (drawn > 0.02f) {
        sweep(pose, buffers, p, 0.035f, eye, r, g, b, burn, burn);
        // A thin straight shard spans from the first to the last drawn point.
        Shapes.shard(pose, buffers, p[0], p[n - 1], eye, 0.012f, r, g, b, burn);
      }
      Vec3 s = across(facing);
      for (int k = 0; k < 7; k++) {
        // Seven tongues sit at (k + 0.5)/7 along the line, each shown once the line is drawn past
        // it.
        float u = (k + 0.5f) / 7f;
        if (drawn < u) {
          continue;
        }
        // Each tongue grows over a window starting at 0.05 and shifted later by 0.12u.
        float grow = between(t, 0.05f + u * 0.12f, 0.3f + u * 0.12f);
        // Tongues start to die at 0.55, 0.6 or 0.65 depending on k % 3, so they do not fade
        // together.
        float die = 1 - between(t, 0.55f + 0.05f * (k % 3), 1f);
        Vec3 base = lerp(from, to, u);
        // Height is 0.22 to 0.42 by hash, scaled by growth, and shrinks to 60% as the tongue dies.
        float height = (0.22f + 0.2f * hash(at, k)) * grow * (0.6f + 0.4f * die);
        tongue(pose, buffers, base, s, height, t * 16f + k * 2.1f, 0.075f, eye, r, g, b,
            die * grow);
      }
      float rise = between(t, 0.15f, 1f);
      for (int k = 0; k < 6; k++) {
        // Six embers start at hashed points along the line and rise from 0.1 to 0.9 while drifting
        // up to ±0.1.
        float u = hash(at, k + 20);
        Vec3 ember = lerp(from, to, u)
            .m_82520_((hash(at, k + 30) - 0.5) * 0.2 * rise, 0.1 + 0.8 * rise,
                (hash(at, k + 40) - 0.5) * 0.2 * rise);
        Shapes.spark(pose, buffers, ember, 0.07f, -90, r, g, b, (1 - rise) * 0.9f);
      }
    }
  }

  // ---- CINDERSTRIDE GREAVES ----

  /** Cinderstride greaves: small fires left in the wearer's footsteps. */
  public static final class CinderstrideGreaves implements FigureLook {
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      // Only flame effects draw; every other kind returns false.
      if (fx.kind() != Sfx.Kind.FLAME) {
        return false;
      }
      // age is the effect's age in ticks; Math.max(1, …) keeps it scaling with t when the tick
      // count is zero.
      embers(BookLooksA.at(fx), t, t * Math.max(1, fx.ticks()), pose, buffers, eye);
      return true;
    }

    /**
     * Three flame licks at the foot, glowing embers around them and sparks rising; age is
     * the effect's age in ticks.
     */
    static void embers(Vec3 at, float t, float age, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      Vec3 foot = at.m_82492_(0, 0.04, 0);
      float strength = 1 - between(t, 0.8f, 1f);
      // Licks shrink to half size over t 0.4..1.
      float size = 0.17f * (1 - 0.5f * between(t, 0.4f, 1f));
      // catchUp eases over the first four ticks, growing each lick from 40% to full size.
      float catchUp = ease(between(age, 0f, 4f));
      for (int k = 0; k < 3; k++) {
        // Three licks sit a third of a turn apart on a 0.08 circle, rotated by a hash of the
        // position.
        double a = Math.PI * 2 * k / 3.0 + hash(at, 1) * 3.0;
        Vec3 p = foot.m_82520_(Math.cos(a) * 0.08, 0, Math.sin(a) * 0.08);
        // frames 0-15 ignite, 16-43 loop, 44-63 die out
        int frame;
        if (t < 0.7f) {
          // While looping, lick k repeats every 14 + 3k ticks (14, 17 and 20), offset by 6.3k, so
          // the three never sync.
          float cycle = (age + k * 6.3f) / (14f + 3f * k);
          cycle -= (float) Math.floor(cycle);
          // The loop frame is 16 plus up to 27, staying in frames 16..43.
          frame = 16 + (int) (cycle * 28f);
        } else {
          // After t = 0.7 the die-out frames run from 44 to 63.
          frame = 44 + (int) (between(t, 0.7f, 1f) * 19f);
        }
        if (age < 4f) {
          // During the first four ticks the ignite frames 0..15 override both branches; age 2
          // shows frame 8.
          frame = (int) (age * 4f);
        }
        // Lick sizes step 0.8, 1.05 and 1.3 times the base, each rolled up to ±10 degrees.
        lick(pose, buffers, p, size * (0.8f + 0.25f * k) * (0.4f + 0.6f * catchUp), frame,
            (hash(at, k + 3) - 0.5f) * 20f, 1f, 0.92f, 0.85f, strength);
      }
      float glow = 1 - between(t, 0.5f, 1f);
      for (int k = 0; k < 5; k++) {
        // Five orange glow beads lie at hashed spots 0.05 to 0.19 from the foot.
        double a = Math.PI * 2 * hash(at, k + 10);
        double reach = 0.05 + 0.14 * hash(at, k + 15);
        Vec3 p = foot.m_82520_(Math.cos(a) * reach, 0.02, Math.sin(a) * reach);
        // The pulse swings between 0.4 and 1.0 over the ticks, phase-shifted by bead.
        float pulse = 0.7f + 0.3f * (float) Math.sin(age * 0.45f + k * 1.3f);
        Shapes.bead(pose, buffers, p, 0.045f, 1f, 0.38f, 0.1f, glow * pulse * 0.9f);
      }
      for (int k = 0; k < 4; k++) {
        // Each of four sparks loops every 18 ticks, offset by 5 ticks per spark.
        float cycle = (age + k * 5f) / 18f;
        cycle -= (float) Math.floor(cycle);
        // After t = 0.85 no spark is drawn; the break on the first pass skips them all.
        if (t > 0.85f) {
          break;
        }
        // A spark rises from 0.1 to 0.65 over its cycle, swaying ±0.04 and fading as it climbs.
        Vec3 p = foot.m_82520_((hash(at, k + 20) - 0.5) * 0.2 + Math.sin(cycle * 6.0 + k) * 0.04,
            0.1 + 0.55 * cycle, (hash(at, k + 25) - 0.5) * 0.2);
        Shapes.spark(pose, buffers, p, 0.05f, -90, 1f, 0.62f, 0.25f, (1 - cycle) * strength);
      }
    }
  }

  // ---- HOLLOWBOW ----

  /** Hollowbow: a drawn string loosing a shot that leaves a closing hole where it lands. */
  public static final class Hollowbow implements FigureLook {
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = BookLooksA.red(fx), g = BookLooksA.green(fx), b = BookLooksA.blue(fx);
      Vec3 at = BookLooksA.at(fx);
      Sfx.Kind kind = fx.kind();
      if (kind == Sfx.Kind.SCORCH) {
        return true;
      }
      if (kind == Sfx.Kind.SLASH) {
        // the radius carries the draw strength: 0.4 empty to 1.1 full
        float draw = (float) ((fx.radius() - 0.4) / 0.7);
        loose(at, dir(fx), Math.max(0, Math.min(1, draw)), t, pose, buffers, eye, r, g, b);
        return true;
      }
      // Shockwave is claimed but draws nothing.
      if (kind == Sfx.Kind.SHOCKWAVE) {
        return true;
      }
      if (kind == Sfx.Kind.BURST) {
        hollow(at, dir(fx), onBody(fx), t, pose, buffers, eye, r, g, b);
        return true;
      }
      if (kind == Sfx.Kind.FRACTURE) {
        Vec3 n = dir(fx);
        float fade = 1 - between(t, 0.7f, 1f);
        hole(pose, buffers, at, n, 0.16f, 0.9f * fade);
        // The iris sits 0.03 above the hole and starts bright, settling to a quarter of the fade
        // by t = 0.2.
        iris(pose, buffers, at.m_82549_(n.m_82490_(0.03)), n, 0.18f, 0f, eye, r, g, b,
            fade * (0.25f + 0.75f * (1 - between(t, 0f, 0.2f))));
        return true;
      }
      return false;
    }

    /**
     * The loose: a bowstring pulled back by the draw, snapping flat and quivering, and an
     * ink stroke flying out along aim.
     */
    static void loose(Vec3 nock, Vec3 aim, float draw, float t, PoseStack pose,
        MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
      // The string's direction comes from Deeds.plane with a roll of 90, across aim.
      Vec3 up = Deeds.plane(aim, 90f)[0];
      // The string runs 1.1 long, from 0.55 above the nock to 0.55 below.
      Vec3 top = nock.m_82549_(up.m_82490_(0.55));
      Vec3 foot = nock.m_82546_(up.m_82490_(0.55));
      float snap = ease(between(t, 0f, 0.15f));
      // the string quivers after the snap
      float ring = t < 0.15f ? 0 : (float) Math.sin((t - 0.15f) * 45.0) * (1 - t) * 0.1f * draw;
      // At full draw the middle is pulled 0.35 back along aim and released within t 0..0.15.
      double pull = -0.35 * draw * (1 - snap) + ring;
      int n = 9;
      Vec3[] p = new Vec3[n];
      for (int i = 0; i < n; i++) {
        double u = i / (double) (n - 1);
        // bend is 0 at the ends and 1 at the middle, giving the tented shape of a drawn string.
        double bend = 1 - Math.abs(u * 2 - 1);
        p[i] = lerp(top, foot, u).m_82549_(aim.m_82490_(pull * bend));
      }
      float fade = 1 - between(t, 0.6f, 1f);
      Shapes.ribbon(pose, buffers, List.of(p), eye, 0.012f, 0.9f, 0.97f, 1, fade);
      float run = ease(between(t, 0f, 0.35f));
      float tail = between(t, 0.25f, 1f);
      // The shot's stroke reaches 2.5 at no draw and 6.0 at full draw.
      double length = 2.5 + 3.5 * draw;
      Vec3 front = nock.m_82549_(aim.m_82490_(0.2 + length * run));
      // The back follows tail² over 0.25..1, chasing the front as in throwOut.
      Vec3 back = nock.m_82549_(aim.m_82490_(0.2 + length * tail * tail));
      float wake = 1 - between(t, 0.5f, 1f);
      if (front.m_82557_(back) > 1.0e-4) {
        // A dark ink stroke, wider at higher draw, carries a faint tinted string inside it.
        InkCover.stroke(pose, buffers, back, front, eye, 0.06f + 0.03f * draw, 0.04f, 0.05f, 0.08f, wake * 0.9f);
        Shapes.string(pose, buffers, back, front, eye, 0.008f, r, g, b, wake * 0.5f);
      }
    }

    /**
     * The hit: a dark hole opening and shrinking with a turning iris, smoke puffing out,
     * the shot's wake behind it and a flash. A hole in a body is larger and sits further out.
     */
    static void hollow(Vec3 at, Vec3 n, boolean body, float t, PoseStack pose,
        MultiBufferSource buffers, Vec3 eye, float r, float g, float b) {
      float open = ease(between(t, 0f, 0.08f));
      // A hole in a body fades over t 0.3..0.7, elsewhere over 0.4..0.9.
      float fade = 1 - between(t, body ? 0.3f : 0.4f, body ? 0.7f : 0.9f);
      float close = ease(between(t, 0.1f, 0.7f));
      // Radius opens from 40% to full by t = 0.08 and halves over 0.1..0.7. A body hole at t =
      // 0.4: open 1, close 0.75, radius 0.24 × 0.625 = 0.15.
      float radius = (body ? 0.24f : 0.2f) * (0.4f + 0.6f * open) * (1 - 0.5f * close);
      // On a body the hole sits 0.3 out along n.
      Vec3 face = at.m_82549_(n.m_82490_(body ? 0.3 : 0));
      hole(pose, buffers, face, n, radius, 0.95f * fade);
      // The iris turns by up to 0.8π as the hole closes.
      iris(pose, buffers, face.m_82549_(n.m_82490_(0.03)), n, radius * 1.1f, (float) (close * Math.PI * 0.8),
          eye, r, g, b, fade);
      float smoke = between(t, 0.03f, 0.8f);
      // Smoke shows only strictly inside its window 0.03..0.8, rising 0.15 to 0.55 out, with
      // frames 0..63.
      if (smoke > 0 && smoke < 1) {
        InkCover.puff(pose, buffers, InkCover.INK_SMOKE, face.m_82549_(n.m_82490_(0.15 + 0.4 * smoke)),
            0.25f + 0.3f * smoke, (int) (smoke * 63), hash(at, 4) * 360, 0.12f, 0.13f, 0.18f,
            0.8f * (1 - smoke));
      }
      float wake = 1 - between(t, 0f, 0.35f);
      if (wake > 0) {
        // The wake stroke starts 1.4 out and shrinks to 0.1 by t = 0.35.
        Vec3 back = face.m_82549_(n.m_82490_(0.1 + 1.3 * wake));
        InkCover.stroke(pose, buffers, face.m_82549_(n.m_82490_(0.08)), back, eye, 0.05f, 0.04f, 0.05f, 0.08f, wake * 0.8f);
      }
      float flash = 1 - between(t, 0f, 0.1f);
      Shapes.flare(pose, buffers, face, 0.35f * flash, 0, r, g, b, flash);
    }

    /** Three spiralling arcs around centre, rotated by turn. */
    static void iris(PoseStack pose, MultiBufferSource buffers, Vec3 centre,
        Vec3 n, float radius, float turn, Vec3 eye, float r, float g, float b, float alpha) {
      Vec3 t1 = across(n);
      Vec3 t2 = n.m_82537_(t1).m_82541_();
      // Three arcs sit 120 degrees apart around the centre.
      for (int k = 0; k < 3; k++) {
        int m = 8;
        Vec3[] p = new Vec3[m];
        for (int i = 0; i < m; i++) {
          double u = i / (double) (m - 1);
          // Each arc sweeps 0.55π (99 degrees) while its radius shrinks to 55%, making a spiral
          // inward.
          double a = turn + k * Math.PI * 2 / 3 + u * Math.PI * 0.55;
          double rad = radius * (1 - 0.45 * u);
          p[i] = centre.m_82549_(t1.m_82490_(Math.cos(a) * rad)).m_82549_(t2.m_82490_(Math.sin(a) * rad));
        }
        // Each arc is full alpha at its outer end and 0.4 of it at the inner end.
        sweep(pose, buffers, p, 0.018f, eye, r, g, b, alpha, alpha * 0.4f);
      }
    }
  }
}
