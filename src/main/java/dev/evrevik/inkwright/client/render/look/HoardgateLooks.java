/*
 * Draws the figures for the Hoardgate's spells on the client. Each nested look reads an
 * Sfx.Effect's kind, radius, colour, angles and position, plus a progress value t, and rebuilds
 * its picture from Shapes, InkCover, Billboards and Deeds primitives on every call. The static
 * helpers at the top are shared by all the looks: colour and endpoints come from BookLooksA,
 * direction comes from yaw and pitch, and ease and clamp shape the timing, with composite pieces
 * such as sword, thread, wards and groundLine built on top. Many branches first ask effect()
 * whether an EffekMarks figure takes over, and if so return true without drawing. No state is kept
 * between calls.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.render.item.HoardgateRenderer;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Figure looks for the Hoardgate's spells, built from the {@link Shapes} primitives and the
 * {@link InkCover} layer.
 */
public final class HoardgateLooks {

  private HoardgateLooks() {}

  /**
   * Shared fallback axis. It stands in for degenerate normals and directions, gives ground ribbons
   * their facing and serves as the default vertical for hoops and swords.
   */
  private static final Vec3 UP = new Vec3(0, 1, 0);

  /** Colour of a sword's grip. */
  private static final float GRIP_R = 0.30F, GRIP_G = 0.22F, GRIP_B = 0.16F;

  /**
   * The colour channels, start point and end point are all delegated to BookLooksA, so these looks
   * tint and place an effect exactly as that class computes it.
   */
  static float red(Sfx.Effect fx) {
    return BookLooksA.red(fx);
  }

  static float green(Sfx.Effect fx) {
    return BookLooksA.green(fx);
  }

  static float blue(Sfx.Effect fx) {
    return BookLooksA.blue(fx);
  }

  static Vec3 at(Sfx.Effect fx) {
    return BookLooksA.at(fx);
  }

  /**
   * Direction comes from the effect's own yaw and pitch through Shapes.along rather than from the
   * start-to-end line. Shockwaves, slashes and bursts therefore get an orientation even when they
   * have no end point.
   */
  static Vec3 dir(Sfx.Effect fx) {
    return Shapes.along(fx.yaw(), fx.pitch());
  }

  static Vec3 end(Sfx.Effect fx) {
    return BookLooksA.end(fx);
  }

  /**
   * Radius matching uses a tolerance of 0.02 because the radius is a float that only approximates
   * the decimal constants tested against it. For example, 1.41 matches 1.4 (difference 0.01), but
   * 1.43 does not.
   */
  static boolean near(Sfx.Effect fx, double radius) {
    return Math.abs(fx.radius() - radius) < 0.02;
  }

  /**
   * A pitch strictly above 70 counts as flat. 80 qualifies, 70 does not.
   */
  static boolean flat(Sfx.Effect fx) {
    return fx.pitch() > 70;
  }

  /**
   * Smoothstep over [0, 1]. The input is clamped first, so callers can pass t / 0.6 and simply
   * hold at 1 once t passes 0.6. Worked values: 0.25 gives 0.15625, 0.5 gives 0.5, and 0.75 gives
   * 0.84375.
   */
  static float ease(float t) {
    t = Math.max(0, Math.min(1, t));
    return t * t * (3 - 2 * t);
  }

  /**
   * Same bounds as ease but linear. Volley's fracture and Empty's hoops use it where a straight
   * ramp is wanted.
   */
  static float clamp(float t) {
    return Math.max(0, Math.min(1, t));
  }

  /** True when the effect figure for {@code name} takes over the drawing. */
  static boolean effect(Sfx.Effect fx, String name) {
    // The EffekMarks key is this fixed prefix plus the caller's name. For example,
    // "open_door_shockwave" becomes "fig_arm_hoardgate_open_door_shockwave". When this returns
    // true, every caller returns true at once and skips its own drawing.
    return EffekMarks.figure(fx, "fig_arm_hoardgate_" + name);
  }

  /** Two unit axes perpendicular to {@code normal} and to each other. */
  static Vec3[] basis(Vec3 normal) {
    // A near-zero normal falls back to UP, so the cross products below never work on a zero
    // vector.
    Vec3 n = normal.m_82556_() < 1.0E-8 ? UP : normal.m_82541_();
    // The first axis crosses the normal with UP. When the normal is within about 25 degrees of
    // vertical (|y| > 0.9), the x axis is used instead, because a cross product of two
    // near-parallel vectors collapses towards zero.
    Vec3 a =
        n.m_82537_(
                Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : UP)
            .m_82541_();
    // The second axis crosses the normal with the first one, giving a right-handed pair. With an
    // upward normal, both axes lie in the horizontal plane.
    Vec3 b = n.m_82537_(a).m_82541_();
    // Callers read index 0 and index 1 as the cosine and sine directions for round(), so the order
    // of the pair matters.
    return new Vec3[] {a, b};
  }

  /**
   * A point on the circle of the given radius around centre, in the plane of ab. Angle 0 lands at
   * centre + ab[0]·radius, and angle π/2 lands at centre + ab[1]·radius.
   */
  static Vec3 round(Vec3 centre, Vec3[] ab, double radius, double angle) {
    return centre
        .m_82549_(ab[0].m_82490_(Math.cos(angle) * radius))
        .m_82549_(ab[1].m_82490_(Math.sin(angle) * radius));
  }

  /**
   * Draws a sword from {@code hilt} along {@code dir}: a glowing blade with a bright edge, then
   * crossguard, grip and pommel.
   */
  static void sword(
      PoseStack pose,
      MultiBufferSource buffers,
      Vec3 eye,
      Vec3 hilt,
      Vec3 dir,
      float length,
      float red,
      float green,
      float blue,
      float alpha) {
    // Nearly invisible, near-zero-length or directionless swords are skipped before normalising.
    // This keeps the normalisation away from a zero vector.
    if (alpha <= 0.003F || length <= 0.02F || dir.m_82556_() < 1.0E-10) return;
    Vec3 d = dir.m_82541_();
    // Proportions along the blade run from the hilt. The guard sits at 22% of the length, the
    // blade's mid point at 62% and the tip at 100%. For length 1.1, that puts the guard at 0.242,
    // mid at 0.682 and the tip at 1.1.
    Vec3 guard = hilt.m_82549_(d.m_82490_(length * 0.22));
    Vec3 mid = hilt.m_82549_(d.m_82490_(length * 0.62));
    Vec3 tip = hilt.m_82549_(d.m_82490_(length));

    // Crossguard direction, perpendicular to the blade and the view.
    Vec3 look = eye == null ? UP : guard.m_82546_(eye);
    Vec3 across = d.m_82537_(look);
    // Two fallbacks cover a blade pointing straight at the viewer and then a vertical blade, so
    // `across` is never zero when it is normalised.
    if (across.m_82556_() < 1.0E-8) across = d.m_82537_(UP);
    if (across.m_82556_() < 1.0E-8) across = new Vec3(1, 0, 0);
    across = across.m_82541_();

    // Base half-width is 5.2% of the length with a floor of 0.018. Length 1.0 gives 0.052, while
    // length 0.3 would give 0.0156 and is raised to 0.018.
    float w = Math.max(0.018F, length * 0.052F);
    Vec3[] blade = {guard, mid, tip};
    // Each of the three widths is kept at least as wide as Shapes.minWidth at that point. The
    // blade narrows from the guard to 82% at mid and 10% at the tip. Only half the minimum applies
    // at the tip, so it can taper further than the other two points.
    float[] half = {
      Math.max(w, Shapes.minWidth(eye, guard)),
      Math.max(w * 0.82F, Shapes.minWidth(eye, mid)),
      Math.max(w * 0.10F, Shapes.minWidth(eye, tip) * 0.5F),
    };

    // The wider halo strip, 1.55 times the core, is drawn first. It uses squared colour channels
    // scaled by Shapes.deep, which darkens and saturates the tint under the lit core strip drawn
    // after it.
    float deep = Shapes.deep(red, green, blue);
    float[] wide = {half[0] * 1.55F, half[1] * 1.55F, half[2] * 1.55F};
    Shapes.strip(
        pose,
        buffers,
        InkwrightRenderTypes.decal(Billboards.CORE),
        blade,
        wide,
        3,
        eye,
        null,
        true,
        red * red * deep,
        green * green * deep,
        blue * blue * deep,
        alpha * 0.55F,
        alpha * 0.40F);
    // The core strip carries the effect colour through Shapes.lit. Its alpha runs from full at the
    // guard to 85% at the end of the strip.
    Shapes.strip(
        pose,
        buffers,
        Shapes.lit(Billboards.CORE, red, green, blue),
        blade,
        half,
        3,
        eye,
        null,
        true,
        red,
        green,
        blue,
        alpha,
        alpha * 0.85F);

    // White edge along the blade.
    float[] edge = {half[0] * 0.34F, half[1] * 0.34F, half[2] * 0.60F};
    // The edge runs at a third of the core width along most of the blade but 60% at the tip, so
    // the white line stays visible where the blade narrows.
    Shapes.strip(
        pose,
        buffers,
        InkwrightRenderTypes.trail(Billboards.HEAD),
        blade,
        edge,
        3,
        eye,
        null,
        true,
        1.0F,
        1.0F,
        1.0F,
        alpha * 0.9F,
        alpha * 0.7F);

    // Crossguard, grip and pommel.
    double span = length * 0.15;
    Shapes.bar(
        pose,
        buffers,
        guard.m_82546_(across.m_82490_(span)),
        guard.m_82549_(across.m_82490_(span)),
        eye,
        w * 0.42F,
        red,
        green,
        blue,
        alpha);
    // The grip runs from hilt to guard in the fixed grip colour. The pommel bead sits on the hilt
    // itself at 1.3 times the base width.
    Shapes.bar(pose, buffers, hilt, guard, eye, w * 0.34F, GRIP_R, GRIP_G, GRIP_B, alpha * 0.9F);
    Shapes.bead(pose, buffers, hilt, w * 1.30F, red, green, blue, alpha * 0.8F);
  }

  /**
   * Draws a bowed thread from {@code from} towards {@code to}, reaching the fraction {@code head}
   * of the way, with a white knot at its moving end.
   */
  static void thread(
      PoseStack pose,
      MultiBufferSource buffers,
      Vec3 eye,
      Vec3 from,
      Vec3 to,
      float head,
      float bow,
      float half,
      float red,
      float green,
      float blue,
      float alpha) {
    // Fully transparent threads are skipped, and so are threads whose head has barely left `from`.
    if (alpha <= 0.003F || head <= 0.01F) return;
    int n = 10;
    Vec3[] p = new Vec3[n];
    float[] w = new float[n];
    // The ten samples spread only over the drawn fraction. u = head·i/9, so with head 0.5 the last
    // point sits halfway to `to`. The bow lifts each point by bow·sin(πu) on the y axis, peaking
    // at u = 0.5. A partial thread therefore follows the same curve the full one will trace. A
    // negative bow makes it sag.
    for (int i = 0; i < n; i++) {
      double u = (double) (head * i) / (n - 1);
      p[i] =
          from.m_82549_(to.m_82546_(from).m_82490_(u))
              .m_82520_(0, bow * Math.sin(Math.PI * u), 0);
      // Per-point widths keep the thread at least as wide as Shapes.minWidth, so distant segments
      // do not thin out.
      w[i] = Math.max(half, Shapes.minWidth(eye, p[i]));
    }
    float deep = Shapes.deep(red, green, blue);
    float[] wide = new float[n];
    for (int i = 0; i < n; i++) wide[i] = w[i] * 1.5F;
    // The dark halo fades in from 20% alpha at the start to 50% at the head. The lit strip goes
    // from 25% to full, so the moving end is the brightest part.
    Shapes.strip(
        pose,
        buffers,
        InkwrightRenderTypes.decal(Billboards.CORE),
        p,
        wide,
        n,
        eye,
        null,
        true,
        red * red * deep,
        green * green * deep,
        blue * blue * deep,
        alpha * 0.20F,
        alpha * 0.5F);
    Shapes.strip(
        pose,
        buffers,
        Shapes.lit(Billboards.CORE, red, green, blue),
        p,
        w,
        n,
        eye,
        null,
        true,
        red,
        green,
        blue,
        alpha * 0.25F,
        alpha);
    // The knot sits on the last sample, the moving end, with a radius of five half-widths. A
    // half-width of 0.014 gives 0.07.
    Shapes.bead(pose, buffers, p[n - 1], half * 5.0F, 1, 1, 1, alpha);
  }

  /**
   * Draws eight radial bars round {@code at} in the plane of {@code normal}, running from
   * {@code inner} to {@code outer} times the radius and turned by {@code turn}.
   */
  static void wards(
      PoseStack pose,
      MultiBufferSource buffers,
      Vec3 eye,
      Vec3 at,
      Vec3 normal,
      float radius,
      double turn,
      float inner,
      float outer,
      float red,
      float green,
      float blue,
      float alpha) {
    // The plane axes are computed once, and the eight bars sit 45 degrees apart starting from
    // `turn`. Each bar's thickness is 4.5% of the radius, so larger rings draw proportionally
    // thicker bars.
    if (alpha <= 0.003F) return;
    Vec3[] ab = basis(normal);
    for (int i = 0; i < 8; i++) {
      double a = turn + i * Math.PI * 2 / 8;
      Shapes.bar(
          pose,
          buffers,
          round(at, ab, radius * inner, a),
          round(at, ab, radius * outer, a),
          eye,
          radius * 0.045F,
          red,
          green,
          blue,
          alpha);
    }
  }

  /** Draws the portal texture as a dark underlay and a tinted, counter-spinning top layer. */
  static void door(
      PoseStack pose,
      MultiBufferSource buffers,
      Vec3 at,
      Vec3 normal,
      float half,
      float spin,
      float red,
      float green,
      float blue,
      float lit,
      float dark) {
    // A zero-length normal falls back to UP, so the billboards are always given a unit facing.
    Vec3 n = normal.m_82556_() < 1.0E-8 ? UP : normal.m_82541_();
    // The push and pop bracket a translation to `at`, so both billboards are drawn relative to the
    // portal centre. The two pose calls must stay paired, or later drawing would inherit the
    // offset.
    pose.m_85836_();
    pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
    // The underlay is 6% larger, turns in the opposite direction and uses a fixed dark colour
    // whose opacity is `dark`. The tinted top layer, drawn second, goes on top.
    Billboards.ground(
        pose,
        buffers,
        InkwrightRenderTypes.decal(HoardgateRenderer.PORTAL),
        half * 1.06F,
        -spin,
        (float) n.f_82479_,
        (float) n.f_82480_,
        (float) n.f_82481_,
        0.020F,
        0.050F,
        0.100F,
        dark);
    Billboards.ground(
        pose,
        buffers,
        InkwrightRenderTypes.trail(HoardgateRenderer.PORTAL),
        half,
        spin,
        (float) n.f_82479_,
        (float) n.f_82480_,
        (float) n.f_82481_,
        red,
        green,
        blue,
        lit);
    pose.m_85849_();
  }

  /** A flat ribbon from {@code from} to {@code to} lying just above the ground. */
  static void groundLine(
      PoseStack pose,
      MultiBufferSource buffers,
      Vec3 eye,
      Vec3 from,
      Vec3 to,
      float half,
      float red,
      float green,
      float blue,
      float alpha) {
    // Ribbons that are invisible or have both ends at the same point are skipped.
    if (alpha <= 0.003F || from.m_82557_(to) < 1.0E-8) return;
    // Both ends are lifted 0.03 above the given points so the ribbon clears the ground surface it
    // lies on.
    Vec3[] p = {from.m_82520_(0, 0.03, 0), to.m_82520_(0, 0.03, 0)};
    // Widths use grazed rather than Shapes.minWidth, so a ribbon seen at a shallow angle is
    // widened to stay readable.
    float[] w = {
      Math.max(half, grazed(eye, p[0])),
      Math.max(half, grazed(eye, p[1])),
    };
    float[] wide = {w[0] * 1.6F, w[1] * 1.6F};
    float deep = Shapes.deep(red, green, blue);
    // Like the sword and thread strips, this draws a darker, 1.6-times-wider halo and then the lit
    // line. Here both use constant alpha along the length, and UP is passed to Shapes.strip where
    // those calls pass null.
    Shapes.strip(
        pose,
        buffers,
        InkwrightRenderTypes.decal(Billboards.CORE),
        p,
        wide,
        2,
        eye,
        UP,
        true,
        red * red * deep,
        green * green * deep,
        blue * blue * deep,
        alpha * 0.60F,
        alpha * 0.60F);
    Shapes.strip(
        pose,
        buffers,
        Shapes.lit(Billboards.CORE, red, green, blue),
        p,
        w,
        2,
        eye,
        UP,
        true,
        red,
        green,
        blue,
        alpha,
        alpha);
  }

  /**
   * Minimum width for a ground-lying ribbon at {@code at}, widened as the view grazes the ground
   * (up to five times).
   */
  static float grazed(Vec3 eye, Vec3 at) {
    // Without an eye, the result is the plain minimum width for the point.
    if (eye == null) return Shapes.minWidth(null, at);
    Vec3 to = eye.m_82546_(at);
    double length = to.m_82553_();
    // rise is the sine of the angle between the view line and the ground. A coincident eye counts
    // as straight overhead. The minimum width is divided by rise, clamped at 0.2. Eye 1 above and
    // 10 across gives rise ≈ 0.0995, clamped to 0.2, so the width is 5 times larger. Looking
    // straight down keeps 1 times.
    double rise = length < 1.0E-6 ? 1 : Math.abs(to.f_82480_) / length;
    return (float) (Shapes.minWidth(eye, at) / Math.max(0.20, rise));
  }

  /** A shrinking hoop, a few sparks and a dark wisp where an effect ends. */
  static void emptied(
      PoseStack pose,
      MultiBufferSource buffers,
      Vec3 eye,
      Sfx.Effect fx,
      float t,
      float red,
      float green,
      float blue) {
    // The size has a floor of 0.30, so tiny effects still leave a visible ending.
    Vec3 c = at(fx);
    float size = Math.max(0.30F, fx.radius());
    float fade = 1.0F - t;

    // The hoop shrinks to 20% of its size at t = 1 (1 − 0.8·ease(1)) and faces the viewer, since
    // its normal runs from the eye to the centre.
    Shapes.hoop(
        pose,
        buffers,
        c,
        size * (1.0F - 0.8F * ease(t)),
        c.m_82546_(eye),
        red,
        green,
        blue,
        fade * 0.8F);
    Shapes.sparks(
        pose,
        buffers,
        c,
        (int) (fx.x() * 31 + fx.z() * 17),
        5,
        size * 0.5F,
        t * 2.0F,
        0.08F,
        red,
        green,
        blue,
        fade);

    // A dark wisp rises 0.15 and grows from 0.6 to 1.6 times its base size while turning 90 units
    // over the effect.
    InkCover.wisp(
        pose,
        buffers,
        c.m_82520_(0, 0.15 * t, 0),
        size * 0.45F * (0.6F + t),
        t * 90.0F,
        0.10F,
        0.10F,
        0.12F,
        fade * 0.45F);
  }

  /** Threads, a ring of wards and a ground star of spokes. */
  public static final class Open implements FigureLook {

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // Only small shockwaves, radius under 1, are reported here. These are the ones routed to the
      // door wards below.
      return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.radius() < 1;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      if (fx.kind() == Sfx.Kind.ARC) {
        // The thread reaches its full length at t = 0.6 and holds full alpha until then. It then
        // fades linearly to zero, so t = 0.8 gives 0.5.
        float head = ease(t / 0.60F);
        float fade = t < 0.60F ? 1 : (1 - t) / 0.40F;
        thread(pose, buffers, eye, at(fx), end(fx), head, 0.22F, 0.014F, r, g, b, fade);
        return true;
      }
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
      // Shockwaves split on radius. Under 1 they draw rotating wards with a hoop, and otherwise a
      // ground star.
      if (fx.radius() < 1) {
        if (effect(fx, "open_door_shockwave")) return true;
        // The wards turn a quarter-turn-of-45-degrees (π/4) during the first half and then hold.
        // They sit at 1.15 times the radius, from 62% to the full ring, fading as t grows.
        float turn = ease(t / 0.5F);
        wards(
            pose,
            buffers,
            eye,
            at(fx),
            dir(fx),
            fx.radius() * 1.15F,
            Math.PI / 4 * turn,
            0.62F,
            1.00F,
            r,
            g,
            b,
            (1 - t) * 0.95F);
        Shapes.hoop(pose, buffers, at(fx), fx.radius() * 1.2F, dir(fx), r, g, b, (1 - t) * 0.35F);
        return true;
      }
      // Eight spokes on the ground, each with a branch off its end.
      Vec3 c = at(fx);
      // Spokes reach from 35% of the radius out to the full radius by t = 0.45, then hold while
      // alpha decays from 0.9 to zero at t = 1.
      float reach = fx.radius() * (0.35F + 0.65F * ease(t / 0.45F));
      float alpha = t < 0.45F ? 0.90F : 0.90F * (1 - t) / 0.55F;
      for (int i = 0; i < 8; i++) {
        // Spokes are offset by π/8, so none lies on an axis. Each starts at 18% of the radius,
        // leaving the centre open.
        double a = i * Math.PI * 2 / 8 + Math.PI / 8;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        groundLine(
            pose,
            buffers,
            eye,
            c.m_82549_(out.m_82490_(fx.radius() * 0.18)),
            c.m_82549_(out.m_82490_(reach)),
            0.035F,
            r,
            g,
            b,
            alpha);
        // The branch leaves the spoke's tip angled a further π/8 and is 42% of the spoke's reach.
        // It is thinner and dimmer than the spoke.
        double s = a + Math.PI / 8;
        groundLine(
            pose,
            buffers,
            eye,
            c.m_82549_(out.m_82490_(reach)),
            c.m_82549_(out.m_82490_(reach))
                .m_82549_(new Vec3(Math.cos(s), 0, Math.sin(s)).m_82490_(reach * 0.42)),
            0.020F,
            r,
            g,
            b,
            alpha * 0.6F);
      }
      return true;
    }
  }

  /** Twin shards with a white flash, and three arcs widening along the cast. */
  public static final class Stream implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx), d = dir(fx);
      if (fx.kind() == Sfx.Kind.SLASH) {
        // The two shards sit on either side of the centre line at ±gap along the second
        // Deeds.plane axis. The gap is 5.5% of the radius with a floor of 0.05, so radius 2 gives
        // 0.11.
        Vec3[] ab = Deeds.plane(d, fx.roll());
        double gap = Math.max(0.05, fx.radius() * 0.055);
        // Shard length grows from 0.4 to 1.3 times the radius by t = 0.35. Alpha holds until then
        // and falls linearly afterwards.
        float run = fx.radius() * (0.4F + 0.9F * ease(t / 0.35F));
        float fade = t < 0.35F ? 1 : (1 - t) / 0.65F;
        for (int s = -1; s <= 1; s += 2) {
          Vec3 off = ab[1].m_82490_(gap * s);
          Shapes.shard(
              pose, buffers, c.m_82549_(off), c.m_82549_(off).m_82549_(d.m_82490_(run)), eye, 0.020F, r, g, b, fade);
        }
        Shapes.flare(
            pose, buffers, c, 0.35F * (1 - t), fx.roll() * 3, 1, 1, 1,
            1 - t);
        Shapes.sparks(
            pose,
            buffers,
            c,
            (int) (fx.x() * 13 + fx.y() * 7 + fx.z() * 3),
            6,
            0.30F,
            t * 2.5F,
            0.13F,
            1,
            1,
            1,
            1 - t);
        return true;
      }
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
      // The arcs sit on a lip that moves 0.35 forward along the cast and widens from 1.6 to 2.8
      // times the radius as t eases to 1.
      Vec3[] ab = basis(d);
      Vec3 lip = c.m_82549_(d.m_82490_(0.35 * ease(t)));
      float radius = fx.radius() * (1.6F + 1.2F * ease(t));
      float fade = (1 - t) * 0.9F;
      // Three arcs, each a third of the turn less a gap.
      for (int arc = 0; arc < 3; arc++) {
        // The three arcs start 120 degrees apart, shifted by the roll scaled by 0.017. Each arc is
        // seven points over six equal steps of the given span, so gaps remain between them.
        double from = arc * Math.PI * 2 / 3 + fx.roll() * 0.017;
        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i <= 6; i++)
          points.add(round(lip, ab, radius, from + i * 1.5443951023931952 / 6));
        Shapes.ribbon(pose, buffers, points, eye, radius * 0.060F, r, g, b, fade);
      }
      return true;
    }
  }

  /** A sighting line, a lens-shaped opening, and a closing reticle or ring of arrows. */
  public static final class Named implements FigureLook {

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // Reported for pure white arcs, where every channel is above 0.97, and for small shockwaves
      // under radius 1. These match the sight-line and reticle branches of draw.
      return fx.kind() == Sfx.Kind.ARC && red(fx) > 0.97F && green(fx) > 0.97F && blue(fx) > 0.97F
          || fx.kind() == Sfx.Kind.SHOCKWAVE && fx.radius() < 1;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case ARC -> {
          Vec3 to = end(fx);
          // A white arc is the sighting line.
          boolean sight = r > 0.97F && g > 0.97F && b > 0.97F;
          if (sight) {
            if (effect(fx, "named_sight_arc")) return true;
            // The sight line reaches `to` by t = 0.5. Its fade holds at 1 until then and falls to
            // zero at t = 1.
            float head = ease(t / 0.5F);
            Vec3 tip = c.m_82549_(to.m_82546_(c).m_82490_(head));
            float fade = t < 0.5F ? 1 : (1 - t) / 0.5F;
            Shapes.string(pose, buffers, c, tip, eye, 0.012F, 1, 1, 1, fade);
            Vec3 run = to.m_82546_(c);
            double length = run.m_82553_();
            Vec3[] ab = basis(run);
            // A tick mark every block along the drawn part.
            for (int i = 1; i < length * head; i++) {
              Vec3 p = c.m_82549_(run.m_82541_().m_82490_(i));
              Shapes.string(
                  pose,
                  buffers,
                  p.m_82546_(ab[0].m_82490_(0.10)),
                  p.m_82549_(ab[0].m_82490_(0.10)),
                  eye,
                  0.010F,
                  1,
                  0.95F,
                  0.8F,
                  fade * 0.8F);
            }
            Shapes.flare(pose, buffers, tip, 0.30F, 45, 1, 1, 1, fade);
            return true;
          }
          // Non-white arcs draw a full-length bar with a white bead that travels from c to `to` as
          // t eases. Alpha only falls to 30% by t = 1.
          float fade = 1 - t * 0.7F;
          Shapes.bar(pose, buffers, c, to, eye, 0.025F, r, g, b, fade * 0.8F);
          Shapes.bead(
              pose,
              buffers,
              c.m_82549_(to.m_82546_(c).m_82490_(ease(t))),
              0.16F,
              1,
              1,
              1,
              fade);
          return true;
        }
        case SLASH -> {
          Vec3 d = dir(fx);
          Vec3[] ab = Deeds.plane(d, fx.roll());
          // open follows sin(π·min(1, 1.15t)). It peaks at 1 around t ≈ 0.43 and is back to zero
          // from t ≈ 0.87 on, so the lens opens and shuts before the effect ends.
          float open = (float) Math.sin(Math.PI * Math.min(1, t * 1.15F));
          double height = fx.radius() * 0.55;
          // The half-width goes from 0.02 when shut to 0.18 when fully open. The height is 55% of
          // the radius on each side of the centre.
          double width = 0.16 * open + 0.02;
          int n = 9;
          for (int s = -1; s <= 1; s += 2) {
            Vec3[] p = new Vec3[n];
            for (int i = 0; i < n; i++) {
              // u spans −1 to 1 over nine points, and sqrt(1 − u²) shapes each side as a
              // half-ellipse. The width is zero at both tips and full at the middle. Side s = −1
              // and s = 1 mirror each other.
              double u = -1 + 2.0 * i / (n - 1);
              double lens = Math.sqrt(Math.max(0, 1 - u * u));
              p[i] = c.m_82549_(ab[0].m_82490_(u * height)).m_82549_(ab[1].m_82490_(s * width * lens));
            }
            Shapes.ribbon(pose, buffers, Arrays.asList(p), eye, 0.018F, r, g, b, open);
          }
          // The dark ink stroke runs along the lens's long axis over 85% of its half-height each
          // way. It is slightly narrower than the opening.
          InkCover.stroke(
              pose,
              buffers,
              c.m_82546_(ab[0].m_82490_(height * 0.85)),
              c.m_82549_(ab[0].m_82490_(height * 0.85)),
              eye,
              (float) width * 0.8F,
              0.05F,
              0.03F,
              0.02F,
              open * 0.9F);
          return true;
        }
        case SHOCKWAVE -> {
          if (fx.radius() < 1) {
            // A reticle locking on: outer hoop narrowing, four bars turning square.
            if (effect(fx, "named_reticle_shockwave")) return true;
            Vec3 d = dir(fx);
            // lock completes by t = 0.5. The outer hoop narrows from 1.6 to 1.1 times the radius,
            // while the inner hoop stays at 0.6.
            float lock = ease(t / 0.5F);
            float fade = (1 - t) * 0.95F;
            Shapes.hoop(pose, buffers, c, fx.radius() * (1.6F - 0.5F * lock), d, r, g, b, fade);
            Shapes.hoop(pose, buffers, c, fx.radius() * 0.6F, d, r, g, b, fade * 0.7F);
            Vec3[] ab = basis(d);
            for (int i = 0; i < 4; i++) {
              // The four bars start 45 degrees off and turn to 0, 90, 180 and 270 degrees as lock
              // reaches 1. Each runs from 0.75 to 1.45 times the radius.
              double a = Math.PI / 4 * (1 - lock) + i * Math.PI * 0.5;
              Shapes.bar(
                  pose,
                  buffers,
                  round(c, ab, fx.radius() * 0.75, a),
                  round(c, ab, fx.radius() * 1.45, a),
                  eye,
                  0.020F,
                  r,
                  g,
                  b,
                  fade);
            }
            return true;
          }
          // Eight ground arrowheads closing in on the centre.
          float close = ease(t / 0.6F);
          float alpha = t < 0.6F ? 0.95F : 0.95F * (1 - t) / 0.4F;
          double radius = fx.radius() * (1.10 - 0.55 * close);
          for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            // in points towards the centre, so `point` lies at `radius` outward along each of the
            // eight directions. back sits 0.45 further out. The two ground lines run from back ±
            // 0.32 sideways to `point`, forming a chevron aimed at the centre.
            Vec3 in = new Vec3(-Math.cos(a), 0, -Math.sin(a));
            Vec3 side = new Vec3(-in.f_82481_, 0, in.f_82479_);
            Vec3 point = c.m_82549_(in.m_82490_(-radius));
            Vec3 back = point.m_82546_(in.m_82490_(0.45));
            groundLine(
                pose,
                buffers,
                eye,
                back.m_82549_(side.m_82490_(0.32)),
                point,
                0.050F,
                r,
                g,
                b,
                alpha);
            groundLine(
                pose,
                buffers,
                eye,
                back.m_82546_(side.m_82490_(0.32)),
                point,
                0.050F,
                r,
                g,
                b,
                alpha);
          }
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** Door flashes, a shrinking ring, a dashed disc, a ground cross and rising streaks. */
  public static final class Volley implements FigureLook {

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // Reported for the two radius bands that have effect hooks in draw: under 0.6 and 3 or more.
      // The middle band is not included.
      return fx.kind() == Sfx.Kind.SHOCKWAVE && (fx.radius() < 0.6F || fx.radius() >= 3.0F);
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case SHOCKWAVE -> {
          // Shockwave radius picks the figure. Under 0.6 it is a door flash, from 0.6 up to 3 a
          // shrinking ring, and from 3 a dashed disc.
          if (fx.radius() < 0.6F) {
            if (effect(fx, "volley_door_shockwave")) return true;
            Vec3 d = dir(fx);
            float fade = 1 - t;
            // The hoop grows from 1.2 to 2.0 times the radius while the shard stretches from 0.4
            // to 2.2 along the cast, reaching full length at t = 0.5.
            Shapes.hoop(pose, buffers, c, fx.radius() * (1.2F + 0.8F * t), d, r, g, b, fade * 0.8F);
            Shapes.shard(
                pose, buffers, c, c.m_82549_(d.m_82490_(0.4 + 1.8 * ease(t / 0.5F))), eye, 0.012F, r, g, b, fade);
            return true;
          }
          if (fx.radius() < 3.0F) {
            // The ring shrinks to 25% of the radius. Alpha is (0.35 + 0.65t)(1 − t)·2: 0.7 at t =
            // 0, 0.675 at t = 0.5 and 0 at t = 1.
            float radius = fx.radius() * (1 - 0.75F * ease(t));
            Shapes.hoop(pose, buffers, c, radius, UP, r, g, b, (0.35F + 0.65F * t) * (1 - t) * 2.0F);
            return true;
          }
          if (effect(fx, "volley_disc_shockwave")) return true;
          // A slowly turning dashed ring on the ground.
          float fade = t < 0.3F ? t / 0.3F : (1 - t) / 0.7F;
          int dashes = 20;
          for (int i = 0; i < dashes; i++) {
            // Each of the 20 dashes fills 55% of its 18-degree slot. The whole ring turns 0.4
            // radians over the effect.
            double a = i * Math.PI * 2 / dashes + t * 0.4;
            double a2 = a + Math.PI * 2 / dashes * 0.55;
            groundLine(
                pose,
                buffers,
                eye,
                c.m_82520_(Math.cos(a) * fx.radius(), 0, Math.sin(a) * fx.radius()),
                c.m_82520_(Math.cos(a2) * fx.radius(), 0, Math.sin(a2) * fx.radius()),
                0.04F,
                r,
                g,
                b,
                fade * 0.8F);
          }
          return true;
        }
        case FRACTURE -> {
          // come ramps linearly to 1 by t = 0.4. fade holds at 1 until then and is clamped at
          // zero.
          float come = clamp(t / 0.4F);
          float fade = t < 0.4F ? 1 : Math.max(0, (1 - t) / 0.6F);
          // The cross is turned to Models.yawOf of the centre, converted from degrees to radians.
          // The same place always gives the same angle.
          double spin = Models.yawOf(c) * Math.PI / 180;
          Vec3 along = new Vec3(Math.cos(spin), 0, Math.sin(spin));
          Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_);
          // The long arm runs from −0.35 to +0.65 of len, so it is off-centre. The short arm runs
          // ±0.2. len is 1.7 times the radius.
          double len = fx.radius() * 1.7;
          Vec3 lift = c.m_82520_(0, 0.03, 0);
          // Dark ink cross under a lit one.
          InkCover.bar(
              pose,
              buffers,
              lift.m_82546_(along.m_82490_(len * 0.35)),
              lift.m_82549_(along.m_82490_(len * 0.65)),
              0.06F,
              r * 0.25F,
              g * 0.2F,
              b * 0.3F,
              fade * 0.8F);
          InkCover.bar(
              pose,
              buffers,
              lift.m_82546_(side.m_82490_(len * 0.2)),
              lift.m_82549_(side.m_82490_(len * 0.2)),
              0.05F,
              r * 0.25F,
              g * 0.2F,
              b * 0.3F,
              fade * 0.8F);
          // Lit lines are drawn over the ink bars. Their brightness starts at 35% and reaches full
          // by t = 0.4, while fade takes it out after.
          float lit = fade * (0.35F + 0.65F * come);
          groundLine(
              pose,
              buffers,
              eye,
              c.m_82546_(along.m_82490_(len * 0.35)),
              c.m_82549_(along.m_82490_(len * 0.65)),
              0.04F,
              r,
              g,
              b,
              lit);
          groundLine(
              pose,
              buffers,
              eye,
              c.m_82546_(side.m_82490_(len * 0.2)),
              c.m_82549_(side.m_82490_(len * 0.2)),
              0.04F,
              r,
              g,
              b,
              lit);
          return true;
        }
        case HAZE -> {
          float fade = 1 - t;
          for (int i = 0; i < 8; i++) {
            double a = i * Math.PI * 2 / 8;
            // The eight streak feet sit on a fixed ring of radius 1.52 that does not depend on the
            // effect radius.
            Vec3 foot = c.m_82520_(Math.cos(a) * 1.9 * 0.8, 0, Math.sin(a) * 1.9 * 0.8);
            // Each streak climbs from 0.6 to 4.0 by t = 0.7, leaning outward by 0.4 per unit
            // climbed.
            double climb = 0.6 + 3.4 * ease(t / 0.7F);
            Vec3 top = foot.m_82520_(Math.cos(a) * 0.4 * climb, climb, Math.sin(a) * 0.4 * climb);
            // The tail trails at fraction max(0, t − 0.15) of the way from foot to top. Before t =
            // 0.15 the streak spans the whole height, and by t = 1 only the top 15% remains.
            Vec3 tail = foot.m_82549_(top.m_82546_(foot).m_82490_(Math.max(0, t - 0.15)));
            Shapes.shard(pose, buffers, tail, top, eye, 0.012F, r, g, b, fade * 0.9F);
          }
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** A dashed line, an outward sword, ink strokes under a hoop, and hazes of beads or rings. */
  public static final class Vault implements FigureLook {

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // Reported only for hazes under radius 1.55, the ring-stack branch that has an effect hook.
      return fx.kind() == Sfx.Kind.HAZE && fx.radius() < 1.55F;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case ARC -> {
          // Dashes lighting in sequence along the line.
          Vec3 to = end(fx);
          float head = ease(t / 0.6F);
          float fade = t < 0.6F ? 1 : (1 - t) / 0.4F;
          int dashes = 7;
          for (int i = 0; i < dashes; i++) {
            // Each of the seven dashes covers 15% to 75% of its slot. The loop stops at the first
            // dash starting past head, and the last drawn dash is clipped at head. For head 0.5,
            // dash 3 (0.45 to 0.536) is clipped to 0.5 and dash 4 (0.593) ends the loop.
            float u0 = (i + 0.15F) / dashes, u1 = (i + 0.75F) / dashes;
            if (u0 > head) break;
            Shapes.string(
                pose,
                buffers,
                c.m_82549_(to.m_82546_(c).m_82490_(u0)),
                c.m_82549_(to.m_82546_(c).m_82490_(Math.min(u1, head))),
                eye,
                0.014F,
                r,
                g,
                b,
                fade);
          }
          return true;
        }
        case SLASH -> {
          Vec3 d = dir(fx);
          Vec3[] ab = Deeds.plane(d, fx.roll());
          // The blade is tilted 0.35 towards the first Deeds.plane axis and renormalised.
          Vec3 along = d.m_82549_(ab[0].m_82490_(0.35)).m_82541_();
          float out = ease(t / 0.6F);
          // The sword length is the radius with a floor of 1. The hilt starts one full length
          // behind c and slides to c by t = 0.6, so the blade ends up projecting forward from the
          // centre.
          float length = Math.max(1, fx.radius());
          Vec3 hilt = c.m_82546_(along.m_82490_(length * (1 - out)));
          float fade = t < 0.7F ? 1 : (1 - t) / 0.3F;
          sword(pose, buffers, eye, hilt, along, length, r, g, b, fade);
          return true;
        }
        case SHOCKWAVE -> {
          Vec3 d = dir(fx);
          // open peaks at t = 0.5 and returns to zero at t = 1, so the strokes and hoop open and
          // close once.
          float open = (float) Math.sin(Math.PI * Math.min(1, t));
          Vec3[] ab = basis(d);
          for (int i = 0; i < 3; i++) {
            // Three strokes at 0, 60 and 120 degrees cross at c, forming a six-pointed dark-ink
            // star whose arms and width scale with open.
            double a = i * Math.PI / 3;
            Vec3 across = ab[0].m_82490_(Math.cos(a)).m_82549_(ab[1].m_82490_(Math.sin(a)));
            InkCover.stroke(
                pose,
                buffers,
                c.m_82546_(across.m_82490_(fx.radius() * 0.75 * open)),
                c.m_82549_(across.m_82490_(fx.radius() * 0.75 * open)),
                eye,
                fx.radius() * 0.4F * open,
                0.02F,
                0.05F,
                0.04F,
                open * 0.8F);
          }
          Shapes.hoop(pose, buffers, c, fx.radius() * 1.1F * open, d, r, g, b, open);
          return true;
        }
        case HAZE -> {
          // The hazes orient away from the viewer. If the eye is at the centre, there is no
          // direction to use, and the method returns true without drawing.
          Vec3 away = c.m_82546_(eye);
          if (away.m_82556_() < 1.0E-6) return true;
          away = away.m_82541_();
          if (fx.radius() >= 1.55F) {
            // Large faint beads sinking.
            float fade = Shapes.envelope(t, 0.1F, 0.6F);
            for (int i = 0; i < 5; i++) {
              // The five beads start 1.26 radians apart, offset by the effect's z. They spread out
              // from 0.2 to 0.6 and sink 0.7, each starting 0.1 lower than the last.
              double a = i * 1.26 + fx.z();
              Vec3 p =
                  c.m_82520_(
                      Math.cos(a) * 0.40 * (0.5 + t),
                      -0.70 * t - 0.10 * i,
                      Math.sin(a) * 0.40 * (0.5 + t));
              Shapes.bead(pose, buffers, p, 0.45F + 0.40F * t, r, g, b, fade * 0.35F);
            }
            return true;
          }
          // A stack of narrowing rings leading away from the viewer; more rings for a larger radius.
          if (effect(fx, "vault_deepen_haze")) return true;
          // The ring count grows by one for every 0.25 of radius above 0.6. Radius 0.6 gives 1 and
          // radius 1.1 gives 3. The loop is inclusive, so one more hoop than `rings` is drawn.
          int rings = 1 + Math.round((fx.radius() - 0.6F) / 0.25F);
          float fade = Shapes.envelope(t, 0.2F, 0.4F);
          for (int i = 0; i <= rings; i++) {
            // Hoop i sits 0.25·i further from the viewer and shrinks and dims with f = i/(rings +
            // 1). The last hoop never reaches f = 1.
            float f = (float) i / (rings + 1);
            Vec3 p = c.m_82549_(away.m_82490_(0.25 * i));
            Shapes.hoop(pose, buffers, p, 0.45F * (1 - 0.7F * f), away, r, g, b, fade * (1 - 0.6F * f));
          }
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** A thrusting sword, a white star burst, and the spent ring. */
  public static final class Fist implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case SLASH -> {
          Vec3 d = dir(fx);
          // The tip thrusts from 0.9 behind c to 0.35 in front by t = 0.3. The hilt is placed 1.1
          // behind the tip, so a sword of length 1.1 ends exactly there.
          float in = ease(t / 0.30F);
          float fade = t < 0.5F ? 1 : (1 - t) / 0.5F;
          Vec3 tip = c.m_82549_(d.m_82490_(0.35 * in - 0.9 * (1 - in)));
          sword(pose, buffers, eye, tip.m_82546_(d.m_82490_(1.1)), d, 1.1F, r, g, b, fade);
          return true;
        }
        case SHOCKWAVE -> {
          Vec3 d = dir(fx);
          Vec3[] ab = basis(d);
          float burst = ease(t / 0.35F);
          float fade = 1 - t;
          for (int i = 0; i < 6; i++) {
            // Six white shards sit 60 degrees apart, offset by 0.3 radians. They extend from 0.1
            // out to 0.4–1.3 times the radius, reaching full length at t = 0.35.
            double a = i * Math.PI / 3 + 0.3;
            Shapes.shard(
                pose,
                buffers,
                round(c, ab, 0.10, a),
                round(c, ab, fx.radius() * (0.4 + 0.9 * burst), a),
                eye,
                0.012F,
                1,
                1,
                1,
                fade);
          }
          Shapes.flare(pose, buffers, c, 0.45F * fade, 20, r, g, b, fade);
          return true;
        }
        case SMOKE -> {
          emptied(pose, buffers, eye, fx, t, r, g, b);
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** A sagging thread, loosening wards or retreating spokes, and a sword shrinking away. */
  public static final class Lapse implements FigureLook {

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // Reported only for small shockwaves under radius 1, the loosening-wards branch that has an
      // effect hook.
      return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.radius() < 1;
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case ARC -> {
          float head = ease(t / 0.7F);
          float fade = t < 0.7F ? 0.8F : 0.8F * (1 - t) / 0.3F;
          // A negative bow bends the thread downward so it sags. Alpha tops out at 0.8 and fades
          // from t = 0.7.
          thread(pose, buffers, eye, c, end(fx), head, -0.15F, 0.012F, r, g, b, fade);
          return true;
        }
        case SHOCKWAVE -> {
          if (fx.radius() < 1) {
            if (effect(fx, "lapse_door_shockwave")) return true;
            // The wards turn backwards by up to π/4 and drift outward. The inner end moves from
            // 0.62 to 0.92 and the outer end from 1.0 to 1.5 times the ring radius.
            float loose = ease(t);
            wards(
                pose,
                buffers,
                eye,
                c,
                dir(fx),
                fx.radius() * 1.3F,
                -Math.PI / 4 * loose,
                0.62F + 0.3F * loose,
                1.0F + 0.5F * loose,
                r,
                g,
                b,
                (1 - t) * 0.8F);
            return true;
          }
          // Ground spokes pulling back toward the centre.
          float back = ease(t);
          float fade = (1 - t) * 0.8F;
          for (int i = 0; i < 8; i++) {
            double a = i * Math.PI * 2 / 8 + Math.PI / 8;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // The outer end pulls in from the full radius to 15% by t = 1. This stays just beyond
            // the fixed inner end at 10%, so each spoke never inverts.
            groundLine(
                pose,
                buffers,
                eye,
                c.m_82549_(out.m_82490_(fx.radius() * 0.1)),
                c.m_82549_(out.m_82490_(fx.radius() * (1.0 - 0.85 * back))),
                0.03F,
                r,
                g,
                b,
                fade);
          }
          return true;
        }
        case SMOKE -> {
          // An upright sword shrinking, shedding falling sparks.
          Vec3 hilt = c.m_82492_(0, 0.5, 0);
          float left = 1 - ease(t / 0.8F);
          sword(
              pose,
              buffers,
              eye,
              hilt,
              UP,
              0.25F + 0.9F * left,
              r,
              g,
              b,
              0.3F + 0.7F * left);
          for (int i = 0; i < 5; i++) {
            double a = i * 1.3 + fx.x();
            // Each fleck starts near the current blade top, which moves down as the sword shrinks.
            // It then falls by 0.8t², accelerating as t grows. Their angles are offset by the
            // effect's x.
            Vec3 fleck = hilt.m_82520_(Math.cos(a) * 0.12, 0.25 + 0.9 * left + 0.2 * i / 5 - 0.8 * t * t, Math.sin(a) * 0.12);
            Shapes.spark(pose, buffers, fleck, 0.10F, (float) (a * 57.0), r, g, b, 1 - t);
          }
          InkCover.wisp(pose, buffers, c.m_82520_(0, 0.2 * t, 0), 0.40F * (0.5F + t), t * 80, 0.1F, 0.1F, 0.12F, (1 - t) * 0.45F);
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** A thin line with a travelling flare, and a sword growing out along the cast. */
  public static final class Regrow implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      if (fx.kind() == Sfx.Kind.ARC) {
        Vec3 to = end(fx);
        // The line is faint, at 60% alpha fading out. The white flare reaches `to` once 1.3t
        // clamps at t ≈ 0.77, and it only fades to half alpha.
        float fade = 0.6F * (1 - t);
        Shapes.string(pose, buffers, c, to, eye, 0.008F, r, g, b, fade);
        Shapes.flare(
            pose, buffers, c.m_82549_(to.m_82546_(c).m_82490_(ease(t * 1.3F))), 0.22F, t * 180, 1, 1, 1, 1 - t * 0.5F);
        return true;
      }
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
      Vec3 out = dir(fx);
      // The hilt sits 0.3 behind the centre along the cast. The blade grows from 0.3 to 1.1 by t =
      // 0.5.
      float grow = ease(t / 0.5F);
      float fade = t < 0.6F ? 0.9F : 0.9F * (1 - t) / 0.4F;
      sword(pose, buffers, eye, c.m_82546_(out.m_82490_(0.3)), out, 0.3F + 0.8F * grow, r, g, b, fade);
      return true;
    }
  }

  /** Eight ground ticks lit in turn by a bead running twice round the circle. */
  public static final class Cadence implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      double radius = fx.radius();
      // head = 4πt, so the bead runs twice round the circle over the effect.
      double head = t * Math.PI * 4;
      float fade = 1 - t;
      for (int i = 0; i < 8; i++) {
        double a = i * Math.PI * 2 / 8;
        // Angle since the bead last passed this tick.
        double since = (head - a) % (Math.PI * 2);
        if (since < 0) since += Math.PI * 2;
        // Ticks the bead has not reached yet stay at 0.25. A passed tick lights to 1 and dims
        // linearly to 0.25 over the next three-quarters turn. For the tick at π/2 with t = 0.25,
        // head = π and since = π/2, giving 0.5.
        float lit = head >= a ? (float) Math.max(0.25, 1 - since / Math.PI) : 0.25F;
        Vec3 in = c.m_82520_(Math.cos(a) * radius * 0.88, 0, Math.sin(a) * radius * 0.88);
        Vec3 outer = c.m_82520_(Math.cos(a) * radius * 1.12, 0, Math.sin(a) * radius * 1.12);
        Shapes.bar(pose, buffers, in, outer, eye, 0.025F, r, g, b, fade * lit);
      }
      Shapes.bead(
          pose, buffers, c.m_82520_(Math.cos(head) * radius, 0, Math.sin(head) * radius), 0.18F, 1, 1, 1, fade);
      return true;
    }
  }

  /** A ring of grey hoops fading out one by one, and a sinking puff of smoke. */
  public static final class Empty implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      Vec3 c = at(fx);
      if (fx.kind() == Sfx.Kind.SHOCKWAVE) {
        double radius = 1.9;
        for (int i = 0; i < 8; i++) {
          double a = i * Math.PI * 2 / 8;
          // Hoop i starts fading 0.07·i later and is gone 0.3 after its start. The first hoop
          // vanishes at t = 0.3 and the last at t = 0.79.
          float out = clamp((t - i * 0.07F) / 0.3F);
          Vec3 p = c.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius);
          // Each hoop faces outward along its own spoke from the centre, at the fixed radius 1.9
          // and in a fixed grey.
          Shapes.hoop(pose, buffers, p, 0.22F, p.m_82546_(c), 0.55F, 0.62F, 0.72F, (1 - out) * 0.8F);
        }
        return true;
      }
      if (fx.kind() != Sfx.Kind.HAZE) return false;
      InkCover.puff(
          pose,
          buffers,
          InkCover.SMOKE_PUFF,
          c.m_82492_(0, 0.6 * t, 0),
          fx.radius() * 0.5F * (0.7F + t),
          Math.min(63, (int) (t * 64)),
          t * 40,
          0.2F,
          0.22F,
          0.26F,
          (1 - t) * 0.3F);
      return true;
    }
  }

  /** Three grey wisps rising. */
  public static final class Unheld implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      if (fx.kind() != Sfx.Kind.SMOKE) return false;
      Vec3 c = at(fx);
      for (int i = 0; i < 3; i++) {
        // The three wisps are staggered by 0.15 in x, 0.1 upward and −0.1 in z. Their rotations
        // are 60 units apart, and all rise 0.3 over the effect.
        InkCover.wisp(
            pose,
            buffers,
            c.m_82520_(0.15 * i, 0.3 * t + 0.1 * i, -0.1 * i),
            fx.radius() * 0.25F * (0.6F + t),
            t * 120 + i * 60,
            0.55F,
            0.62F,
            0.72F,
            (1 - t) * 0.35F);
      }
      return true;
    }
  }

  /** Figures for the many round effects, told apart by kind, radius, roll and pitch. */
  public static final class Round implements FigureLook {

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // Arcs are reported when their roll is about 1 (the chain), along with every shockwave and
      // bursts that are large (2 or more), about 1.1, or small (under 0.6). These match the
      // effect-hooked branches of draw.
      return switch (fx.kind()) {
        case ARC -> Math.abs(fx.roll() - 1) < 0.01F;
        case SHOCKWAVE -> true;
        case BURST -> fx.radius() >= 2 || near(fx, 1.1) || fx.radius() < 0.6F;
        default -> false;
      };
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case ARC -> {
          Vec3 to = end(fx);
          float fade = 1 - t;
          // A roll of 1 marks a chain of alternating links.
          if (Math.abs(fx.roll() - 1) < 0.01F) {
            if (effect(fx, "round_harrow_arc")) return true;
            // One link per 0.35 of distance, at least three. An arc of 2 gives 5 links. Each link
            // sits at the middle of its share, (i + 0.5)/links.
            int links = Math.max(3, (int) (to.m_82554_(c) / 0.35));
            for (int i = 0; i < links; i++) {
              Vec3 p = c.m_82549_(to.m_82546_(c).m_82490_((i + 0.5) / links));
              // Even links face sideways across the run (its cross product with UP) and odd links
              // face UP, so neighbours alternate at right angles.
              Shapes.hoop(
                  pose,
                  buffers,
                  p,
                  0.1F,
                  (i & 1) == 0 ? to.m_82546_(c).m_82537_(UP) : UP,
                  r,
                  g,
                  b,
                  fade);
            }
            return true;
          }
          // Other arcs draw a warm fixed-colour thread that reaches `to` by t = 2/3 and bows
          // upward by 0.3.
          thread(pose, buffers, eye, c, to, ease(t * 1.5F), 0.3F, 0.014F, 1, 0.75F, 0.55F, fade);
          return true;
        }
        case SLASH -> {
          return true;
        }
        case SHOCKWAVE -> {
          // Branches go by approximate radius, and order matters. The flat 1.4 test must come
          // before the general 1.4 test, or flat shockwaves would draw the oval.
          if (near(fx, 1)) {
            if (effect(fx, "round_unwritten_shockwave")) return true;
            Vec3 d = dir(fx);
            Vec3[] ab = basis(d);
            // The hoop shrinks from 0.7 to 0.4 as close reaches 1 at t = 0.4. The bar across it
            // grows to a full length of 1.0.
            float close = ease(t / 0.4F);
            float fade = 1 - t;
            Shapes.hoop(pose, buffers, c, 0.7F - 0.3F * close, d, r, g, b, fade);
            Shapes.bar(
                pose,
                buffers,
                c.m_82546_(ab[0].m_82490_(0.5 * close)),
                c.m_82549_(ab[0].m_82490_(0.5 * close)),
                eye,
                0.03F,
                r,
                g,
                b,
                fade);
            return true;
          }
          if (near(fx, 1.4) && flat(fx)) {
            if (effect(fx, "round_standard_shockwave")) return true;
            float fade = 1 - t;
            // A flat 1.4 shockwave draws a horizontal hoop that rises from 0.2 to 1.6 above the
            // centre and widens from 0.5 to 0.8.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.2 + 1.4 * t, 0), 0.5F + 0.3F * t, UP, r, g, b, fade);
            return true;
          }
          // An oval outline with a white line sweeping across it.
          if (near(fx, 1.4)) {
            if (effect(fx, "round_shockwave")) return true;
            Vec3 d = dir(fx);
            Vec3[] ab = basis(d);
            float fade = 1 - t;
            List<Vec3> oval = new ArrayList<>();
            // 25 points from 0 to 2π in steps of π/12 close the oval on its first point. The
            // semi-axes are 0.45 and 0.70.
            for (int i = 0; i <= 24; i++) {
              double a = i * Math.PI / 12;
              oval.add(
                  c.m_82549_(ab[0].m_82490_(0.45 * Math.cos(a)))
                      .m_82549_(ab[1].m_82490_(0.70 * Math.sin(a))));
            }
            Shapes.ribbon(pose, buffers, oval, eye, 0.04F, r, g, b, fade);
            // The white line sweeps from −0.6 to +0.6 of the short semi-axis and is 1.1 long.
            double sweep = -0.6 + 1.2 * ease(t);
            Shapes.string(
                pose,
                buffers,
                c.m_82549_(ab[0].m_82490_(sweep * 0.45)).m_82546_(ab[1].m_82490_(0.55)),
                c.m_82549_(ab[0].m_82490_(sweep * 0.45)).m_82549_(ab[1].m_82490_(0.55)),
                eye,
                0.02F,
                1,
                1,
                1,
                fade * 0.8F);
            Shapes.flare(pose, buffers, c, 0.5F * fade, 45, 1, 1, 1, fade);
            return true;
          }
          // Three shards fanning out along the cast.
          if (near(fx, 0.7)) {
            if (effect(fx, "round_splitter_shockwave")) return true;
            Vec3 d = dir(fx);
            Vec3[] ab = basis(d);
            float fade = 1 - t;
            for (int i = -1; i <= 1; i++) {
              // The three shards spread ±0.4 along the first basis axis and are renormalised. They
              // grow from 0.4 to 1.6 along those directions.
              Vec3 v = d.m_82549_(ab[0].m_82490_(0.4 * i)).m_82541_();
              Shapes.shard(
                  pose,
                  buffers,
                  c,
                  c.m_82549_(v.m_82490_(0.4 + 1.2 * ease(t))),
                  eye,
                  0.015F,
                  r,
                  g,
                  b,
                  fade);
            }
            return true;
          }
          return true;
        }
        case FRACTURE -> {
          Vec3 n = dir(fx);
          // Full alpha until t = 0.15, then zero by t = 0.4, a short sharp flash.
          float fade = t < 0.15F ? 1 : Math.max(0, 1 - (t - 0.15F) / 0.25F);
          // The hilt is 0.9 along the direction and the blade points back, so the tip of the 1.1
          // sword lands 0.2 behind the centre.
          sword(pose, buffers, eye, c.m_82549_(n.m_82490_(0.9)), n.m_82548_(), 1.1F, r, g, b, fade);
          return true;
        }
        case HAZE -> {
          InkCover.wisp(pose, buffers, c, fx.radius() * 0.4F * (0.6F + t), t * 90, 0.1F, 0.1F, 0.12F, (1 - t) * 0.4F);
          return true;
        }
        case SMOKE -> {
          float fade = 1 - t;
          // A downward-pointing sword starts with its hilt 0.6 above the centre and drops 0.9 over
          // the effect.
          sword(pose, buffers, eye, c.m_82520_(0, 0.6 - 0.9 * t, 0), UP.m_82548_(), 1.2F, r, g, b, fade * 0.7F);
          return true;
        }
        case BURST -> {
          Vec3 back = dir(fx);
          if (fx.radius() >= 2) {
            if (effect(fx, "round_first_burst")) return true;
            float fade = Shapes.envelope(t, 0.05F, 0.7F);
            // The flare is warm white and shrinks to half size. The eight rays wobble vertically
            // by 0.3·sin(3a) and grow from 0.6 to 2.8 out.
            Shapes.flare(pose, buffers, c, 1.8F * (1 - 0.5F * t), t * 30, 1, 0.95F, 0.8F, fade);
            for (int i = 0; i < 8; i++) {
              double a = i * Math.PI / 4;
              Vec3 ray = new Vec3(Math.cos(a), 0.3 * Math.sin(a * 3), Math.sin(a));
              Shapes.shard(
                  pose,
                  buffers,
                  c.m_82549_(ray.m_82490_(0.3)),
                  c.m_82549_(ray.m_82490_(0.6 + 2.2 * ease(t))),
                  eye,
                  0.020F,
                  r,
                  g,
                  b,
                  fade);
            }
            return true;
          }
          // A widening square of bars.
          if (near(fx, 1.1)) {
            if (effect(fx, "round_quarrel_burst")) return true;
            float fade = 1 - t;
            Vec3[] ab = basis(back);
            for (int i = 0; i < 4; i++) {
              // Four bars each join two points 90 degrees apart on the same circle, so together
              // they outline a square with corners at 45, 135, 225 and 315 degrees. The circle
              // widens from 0.4 to 1.2.
              double a = i * Math.PI / 2 + Math.PI / 4;
              double z = a + Math.PI / 2;
              double rad = 0.4 + 0.8 * ease(t);
              Shapes.bar(
                  pose,
                  buffers,
                  round(c, ab, rad, a),
                  round(c, ab, rad, z),
                  eye,
                  0.03F,
                  r,
                  g,
                  b,
                  fade);
            }
            return true;
          }
          if (fx.radius() < 0.6F) {
            if (effect(fx, "round_chain_burst")) return true;
            float fade = 1 - t;
            Shapes.flare(pose, buffers, c, 0.5F * fade, 60, r, g, b, fade);
            Shapes.hoop(pose, buffers, c, 0.3F + 0.4F * t, UP, r, g, b, fade * 0.8F);
            return true;
          }
          // A cross at the point of impact and a spray thrown back against the cast.
          Vec3[] ab = basis(back);
          // The cross opens fully by t = 0.2. Alpha holds until t = 0.3 and falls to zero at t =
          // 1.
          float cut = ease(t / 0.2F);
          float fade = t < 0.3F ? 1 : (1 - t) / 0.7F;
          Shapes.shard(
              pose,
              buffers,
              c.m_82546_(ab[0].m_82490_(0.35 * cut)),
              c.m_82549_(ab[0].m_82490_(0.35 * cut)),
              eye,
              0.020F,
              r,
              g,
              b,
              fade);
          Shapes.shard(
              pose,
              buffers,
              c.m_82546_(ab[1].m_82490_(0.20 * cut)),
              c.m_82549_(ab[1].m_82490_(0.20 * cut)),
              eye,
              0.015F,
              r,
              g,
              b,
              fade * 0.7F);
          for (int i = 0; i < 6; i++) {
            // Spray directions start against the cast direction and are pushed sideways by fixed
            // sine and cosine offsets per index. The six flecks therefore keep the same pattern
            // every frame.
            Vec3 spray =
                back.m_82548_()
                    .m_82549_(ab[0].m_82490_(Math.sin(i * 1.9) * 0.6))
                    .m_82549_(ab[1].m_82490_(Math.cos(i * 2.3) * 0.6))
                    .m_82541_();
            Vec3 p = c.m_82549_(spray.m_82490_(0.1 + 1.1 * ease(t / 0.6F)));
            Shapes.shard(pose, buffers, p, p.m_82549_(spray.m_82490_(0.15)), eye, 0.008F, 1, 1, 1, fade * 0.9F);
          }
          return true;
        }
        case FLAME -> {
          // Five flickering flame tongues.
          float fade = Shapes.envelope(t, 0.1F, 0.3F);
          for (int i = 0; i < 5; i++) {
            // Tongue feet sit 1.25 radians apart on a 0.25 circle. Five of them cover 6.25
            // radians, slightly under a full turn. Each flickers in height between 0.15 and 0.85
            // at a rate of 40 per unit of t.
            double a = i * 1.25, lick = 0.5 + 0.35 * Math.sin(t * 40 + i * 1.7);
            Vec3 foot = c.m_82520_(Math.cos(a) * 0.25, 0, Math.sin(a) * 0.25);
            Shapes.shard(pose, buffers, foot, foot.m_82520_(Math.cos(a) * 0.1, lick, Math.sin(a) * 0.1), eye, 0.030F, r, g, b, fade);
          }
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** Falling and planted swords, dust and a ring of blades. */
  public static final class Drop implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case ARC -> {
          // A blade falling along the arc.
          Vec3 to = end(fx);
          // go clamps at 1 from t ≈ 0.71. The sword is placed 1.3 behind `tip` along the fall, so
          // its blade tip lands on `tip`. If the two ends coincide, it points straight down.
          Vec3 fall = to.m_82546_(c);
          float go = ease(t * 1.4F);
          Vec3 tip = c.m_82549_(fall.m_82490_(go));
          Vec3 down = fall.m_82556_() < 1.0E-6 ? UP.m_82548_() : fall.m_82541_();
          sword(pose, buffers, eye, tip.m_82546_(down.m_82490_(1.3)), down, 1.3F, r, g, b, 1 - t * 0.4F);
          Shapes.string(pose, buffers, c, tip.m_82546_(down.m_82490_(1.3)), eye, 0.02F, r, g, b, (1 - t) * 0.5F);
          return true;
        }
        case SLASH -> {
          // Reach has a floor of 1.6. The hilt sits 55% of the reach above the centre, pointing
          // down, so the tip ends 45% of the reach below it.
          float reach = Math.max(1.6F, fx.radius() * 1.4F);
          Vec3 hilt = c.m_82520_(0, reach * 0.55, 0);
          float fade = t < 0.6F ? 1 : (1 - t) / 0.4F;
          sword(pose, buffers, eye, hilt, UP.m_82548_(), reach, r, g, b, fade);
          Shapes.flare(pose, buffers, c, 0.5F * (1 - t), 30, 1, 1, 1, 1 - t);
          return true;
        }
        case SHOCKWAVE -> {
          float go = ease(t);
          for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6 + 0.1;
            // Twelve dust puffs, 30 degrees apart, spread from 30% to the full radius as t eases.
            Vec3 p = c.m_82520_(Math.cos(a) * fx.radius() * (0.3 + 0.7 * go), 0.05, Math.sin(a) * fx.radius() * (0.3 + 0.7 * go));
            Deeds.dust(pose, buffers, p, 0.6F + 0.4F * t, t, (float) (a * 57.0), r, g, b, 0.8F);
          }
          return true;
        }
        case FRACTURE -> {
          // A cracked ground stamp and eight blades rising out of it.
          float fade = t < 0.55F ? 1 : Math.max(0, (1 - t) / 0.45F);
          // The blades rise almost immediately, within t = 0.08. Alpha holds until t = 0.55.
          float rise = ease(t / 0.08F);
          double ring = fx.radius() * 0.55;
          InkCover.stamp(pose, buffers, InkCover.CRACK_SPIDER, c, fx.radius() * 0.8F, Models.yawOf(c), 0.1F, 0.08F, 0.06F, fade * 0.8F);
          for (int i = 0; i < 8; i++) {
            double a = i * Math.PI * 2 / 8 + 0.2;
            Vec3 foot = c.m_82520_(Math.cos(a) * ring, 0, Math.sin(a) * ring);
            Vec3 lean = new Vec3(Math.cos(a) * 0.18, 1, Math.sin(a) * 0.18).m_82541_();
            // The hilt is lifted 0.95·rise along the outward lean, less 0.2, and the 1.25 blade
            // points down the lean. At full rise the tip is 0.5 below the foot, so part of each
            // blade is sunk in the ground.
            Vec3 hilt = foot.m_82549_(lean.m_82490_(0.95 * rise)).m_82546_(lean.m_82490_(0.2));
            sword(pose, buffers, eye, hilt, lean.m_82548_(), 1.25F, r, g, b, fade);
          }
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** A sword flying back home on a thread, a snapping hoop, and beads spiralling in. */
  public static final class Recall implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case ARC -> {
          Vec3 to = end(fx);
          Vec3 home = to.m_82546_(c);
          // When the start and home coincide, there is no direction to fly in, and nothing is
          // drawn.
          if (home.m_82556_() < 1.0E-6) return true;
          // The hilt travels from c to home, arriving by t = 0.8. The blade points back towards c,
          // trailing behind, and the string ties the hilt to home.
          float go = ease(t * 1.25F);
          Vec3 hilt = c.m_82549_(home.m_82490_(go));
          Vec3 d = home.m_82541_();
          sword(pose, buffers, eye, hilt, d.m_82548_(), 1.3F, r, g, b, 1 - t * 0.3F);
          Shapes.string(pose, buffers, hilt, to, eye, 0.012F, r, g, b, 0.6F * (1 - t));
          return true;
        }
        case SHOCKWAVE -> {
          Vec3 d = dir(fx);
          float snap = ease(t / 0.4F);
          float fade = 1 - t;
          // The hoop snaps in from 2.2 to 1.0 times the radius by t = 0.4.
          Shapes.hoop(pose, buffers, c, fx.radius() * (2.2F - 1.2F * snap), d, r, g, b, fade);
          Shapes.flare(pose, buffers, c, 0.55F * (1 - t), 45, 1, 1, 1, fade);
          return true;
        }
        case SMOKE -> {
          float fade = 1 - t;
          for (int i = 0; i < 6; i++) {
            // Six beads spiral in as their radius shrinks from 0.5 to zero, turning 2 radians and
            // bobbing vertically with sin(1.5a).
            double a = i * Math.PI / 3 + t * 2;
            double rad = 0.5 * (1 - ease(t));
            Vec3 p = c.m_82520_(Math.cos(a) * rad, Math.sin(a * 1.5) * rad * 0.6, Math.sin(a) * rad);
            Shapes.bead(pose, buffers, p, 0.1F, r, g, b, fade);
          }
          Shapes.flare(pose, buffers, c, 0.4F * fade, t * 200, r, g, b, fade * 0.8F);
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** A thrown sword, a ground square, and a planted mark with spokes. */
  public static final class Planting implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case ARC -> {
          // A sword lobbed along the arc, tipping downward as it goes.
          Vec3 to = end(fx);
          Vec3 run = to.m_82546_(c);
          float go = ease(t * 1.3F);
          // The tip follows the run and is lifted by up to 0.6 at the midpoint through sin(π·go).
          // go reaches 1 at t ≈ 0.77.
          Vec3 tip = c.m_82549_(run.m_82490_(go)).m_82520_(0, Math.sin(Math.PI * go) * 0.6, 0);
          // The blade tips downward by subtracting 0.8·go from the unit run's y before
          // renormalising. With no run, it points straight down.
          Vec3 d = run.m_82556_() < 1.0E-6 ? UP.m_82548_() : run.m_82541_().m_82520_(0, -0.8 * go, 0).m_82541_();
          sword(pose, buffers, eye, tip.m_82546_(d.m_82490_(1.2)), d, 1.2F, r, g, b, 1 - t * 0.5F);
          return true;
        }
        case SHOCKWAVE -> {
          // A square drawn on the ground, side by side.
          float draw = ease(t / 0.4F);
          float fade = t < 0.4F ? 1 : (1 - t) / 0.6F;
          double reach = 1.3;
          // The corners sit 1.3 along ±x and ±z, making a square turned 45 degrees. Each side
          // grows from its corner towards the next, and all four reach the next corner together at
          // t = 0.4.
          Vec3[] corner = {
            c.m_82520_(reach, 0, 0), c.m_82520_(0, 0, reach), c.m_82520_(-reach, 0, 0), c.m_82520_(0, 0, -reach),
          };
          for (int i = 0; i < 4; i++) {
            Vec3 a = corner[i];
            Vec3 z = corner[(i + 1) % 4];
            groundLine(pose, buffers, eye, a, a.m_82549_(z.m_82546_(a).m_82490_(draw)), 0.030F, r, g, b, fade * 0.9F);
          }
          return true;
        }
        case FRACTURE -> {
          float fade = t < 0.6F ? 1 : Math.max(0, (1 - t) / 0.4F);
          InkCover.disc(pose, buffers, c.m_82520_(0, 0.02, 0), 0.20F, 0.06F, 0.05F, 0.05F, fade);
          for (int i = 0; i < 4; i++) {
            // The four spokes are turned by the yaw at the centre, scaled by 0.017. Dark ink bars
            // reach 1.2 times the radius, with dimmer lit lines drawn over them to 0.9.
            double a = i * Math.PI / 2 + Models.yawOf(c) * 0.017;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            InkCover.bar(pose, buffers, c.m_82549_(out.m_82490_(0.15)), c.m_82549_(out.m_82490_(fx.radius() * 1.2)), 0.040F, 0.10F, 0.08F, 0.07F, fade * 0.85F);
            groundLine(pose, buffers, eye, c.m_82549_(out.m_82490_(0.2)), c.m_82549_(out.m_82490_(fx.radius() * 0.9)), 0.020F, r, g, b, fade * 0.5F);
          }
          Shapes.hoop(pose, buffers, c.m_82520_(0, 0.04, 0), 0.4F, UP, r, g, b, fade * 0.7F);
          return true;
        }
        case SMOKE -> {
          emptied(pose, buffers, eye, fx, t, r, g, b);
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** A muzzle of shards, a dust blowout, claw rings, and gathering or rising hazes. */
  public static final class Ea implements FigureLook {

    @Override
    public boolean ownDrawing(Sfx.Effect fx) {
      // Reported for hazes younger than 24 ticks and for shockwaves near radius 4.2 or 5. These
      // are the effect-hooked branches.
      return (fx.kind() == Sfx.Kind.HAZE && fx.ticks() < 24)
          || (fx.kind() == Sfx.Kind.SHOCKWAVE
              && (near(fx, 4.2) || near(fx, 5)));
    }

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case HAZE -> {
          if (fx.ticks() >= 24) {
            // Heat shimmer with rising embers and smoke.
            float fade = Shapes.envelope(t, 0.1F, 0.6F);
            // The shimmer is centred one block below the effect.
            Shapes.shimmer(pose, c.m_82492_(0, 1, 0), eye, 3.2F, 1.1F, 0.08F, fade);
            for (int i = 0; i < 6; i++) {
              // Each ember's height cycles through 0 to 2.4 with its own 0.37 phase, giving
              // heights from −0.6 to 1.8. Its alpha drops linearly as it climbs.
              double a = i * 1.7 + fx.x(), rise = (t * 2.6 + i * 0.37) % 2.4;
              Vec3 p = c.m_82520_(Math.cos(a) * 0.5, rise - 0.6, Math.sin(a) * 0.5);
              Shapes.bead(pose, buffers, p, 0.14F, 1, 0.7F, 0.3F, fade * (1 - (float) (rise / 2.4)));
            }
            InkCover.puff(pose, buffers, InkCover.SMOKE_PUFF, c.m_82520_(0, 0.8 * t, 0), fx.radius() * (0.5F + 0.5F * t), Math.min(63, (int) (t * 64)), t * 60, 0.16F, 0.12F, 0.10F, fade * 0.18F);
            return true;
          }
          if (effect(fx, "ea_gather_haze")) return true;
          // Sparks spiralling into the centre.
          float fade = Shapes.envelope(t, 0.15F, 0.3F);
          for (int i = 0; i < 8; i++) {
            // The eight sparks turn 3 radians while their radius shrinks to zero. Each streak
            // starts 0.5 radians behind at 1.15 times the radius, so it trails into the centre.
            double a = i * Math.PI / 4 + t * 3, rad = fx.radius() * (1 - ease(t));
            Vec3 p = c.m_82520_(Math.cos(a) * rad, Math.sin(a * 2) * 0.2, Math.sin(a) * rad);
            Vec3 back = c.m_82520_(Math.cos(a - 0.5) * rad * 1.15, 0, Math.sin(a - 0.5) * rad * 1.15);
            Shapes.shard(pose, buffers, back, p, eye, 0.015F, r, g, b, fade);
            Shapes.bead(pose, buffers, p, 0.1F, 1, 0.85F, 0.5F, fade);
          }
          // The central flare grows and brightens with t (alpha fade·t), so it is brightest as the
          // sparks arrive.
          Shapes.flare(pose, buffers, c, 0.4F + 0.6F * t, t * 90, r, g, b, fade * t);
          return true;
        }
        case SHOCKWAVE -> {
          if (near(fx, 4.2)) {
            if (effect(fx, "ea_muzzle_shockwave")) return true;
            Vec3 d = dir(fx);
            Vec3[] ab = basis(d);
            float grow = ease(t / 0.4F);
            float fade = t < 0.4F ? 1 : (1 - t) / 0.6F;
            for (int i = 0; i < 12; i++) {
              // The twelve shards are 30 degrees apart, shifted by the roll scaled by 0.017. Each
              // leans by a fixed 0.25·sin(2.3i), so the muzzle looks ragged but stable from frame
              // to frame.
              double a = i * Math.PI / 6 + fx.roll() * 0.017;
              double lean = 0.25 * Math.sin(i * 2.3);
              Vec3 from = round(c, ab, fx.radius() * 0.25, a);
              // Shard ends grow from 0.4 to 1.0 times the radius by t = 0.4 and push 0.4 forward
              // along the cast.
              Vec3 to =
                  round(c, ab, fx.radius() * (0.4 + 0.6 * grow), a + lean)
                      .m_82549_(d.m_82490_(0.4 * grow));
              Shapes.shard(pose, buffers, from, to, eye, 0.050F, r, g, b, fade);
            }
            Shapes.refractRing(pose, c, d, fx.radius() * (0.5F + 0.6F * grow), 0.25F, fade);
            return true;
          }
          if (near(fx, 5)) {
            if (effect(fx, "ea_blowout_shockwave")) return true;
            float go = ease(t);
            for (int i = 0; i < 10; i++) {
              double a = i * Math.PI / 5;
              // Ten dust puffs, 36 degrees apart, sit 0.1 above the ground and spread from 25% to
              // the full radius.
              Vec3 p = c.m_82520_(Math.cos(a) * fx.radius() * (0.25 + 0.75 * go), 0.1, Math.sin(a) * fx.radius() * (0.25 + 0.75 * go));
              Deeds.dust(pose, buffers, p, 0.8F + 0.6F * t, t, (float) (a * 57.0), r, g, b, 0.85F);
            }
            return true;
          }
          // Eight curved claws turning round the rim.
          float fade = 1 - t;
          // The whole set of claws turns a quarter turn over the effect.
          double turn = t * Math.PI * 0.5;
          for (int i = 0; i < 8; i++) {
            double a = turn + i * Math.PI / 4;
            List<Vec3> claw = new ArrayList<>();
            // Each claw is six points spanning 0.45 radians. Its radius drops 5% per step, to 75%
            // at the tip, so it curls inward.
            for (int k = 0; k <= 5; k++) {
              double s = a + k * 0.09, rad = fx.radius() * (1 - k * 0.05);
              claw.add(c.m_82520_(Math.cos(s) * rad, 0.04, Math.sin(s) * rad));
            }
            Shapes.ribbon(pose, buffers, claw, eye, 0.040F, r, g, b, fade);
          }
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** A sword sliding across, swords sweeping a circle, and the spent ring. */
  public static final class Turning implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case SLASH -> {
          // The sword slides sideways across the cast direction.
          Vec3 across = dir(fx);
          // The slide runs across the cast, perpendicular to it and to UP. A vertical cast falls
          // back to the x axis.
          Vec3 tangent = across.m_82537_(UP);
          if (tangent.m_82556_() < 1.0E-6) tangent = new Vec3(1, 0, 0);
          tangent = tangent.m_82541_();
          float reach = Math.max(1.2F, fx.radius() * 1.3F);
          // slide moves from −0.9 to +0.7 times the reach. The hilt is set half a reach behind, so
          // the sword's middle sits at slide along the tangent. fade = 1 − t² keeps it bright
          // until late.
          double slide = (-0.9 + 1.6 * ease(t)) * reach;
          Vec3 hilt = c.m_82549_(tangent.m_82490_(slide - reach * 0.5));
          float fade = 1 - t * t;
          sword(pose, buffers, eye, hilt, tangent, reach, r, g, b, fade);
          Shapes.string(pose, buffers, c.m_82549_(tangent.m_82490_(-reach)), hilt, eye, 0.030F, r, g, b, fade * 0.35F);
          return true;
        }
        case SHOCKWAVE -> {
          // The head goes 1.1 turns. The trailing ribbon holds 19 points stepping 0.12 radians
          // back, about 2.16 radians of arc.
          double head = t * Math.PI * 2.2;
          double radius = fx.radius();
          float fade = t < 0.8F ? 1 : (1 - t) / 0.2F;
          // A trailing arc behind three swords running round the circle.
          List<Vec3> sweep = new ArrayList<>();
          for (int i = 0; i <= 18; i++) {
            double a = head - i * 0.12;
            sweep.add(c.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius));
          }
          Shapes.ribbon(pose, buffers, sweep, eye, 0.050F, r, g, b, fade * 0.8F);
          for (int k = 0; k < 3; k++) {
            // The three swords trail the head by 0.35 radians each and dim by a quarter each. Each
            // lies along the circle's tangent and is centred 0.15 past its point, since the 1.5
            // blade starts 0.9 behind it.
            double a = head - k * 0.35;
            Vec3 p = c.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
            sword(pose, buffers, eye, p.m_82546_(tangent.m_82490_(0.9)), tangent, 1.5F, r, g, b, fade * (1 - k * 0.25F));
          }
          return true;
        }
        case SMOKE -> {
          emptied(pose, buffers, eye, fx, t, r, g, b);
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }

  /** A crosswise sword with a flash and spray, and tumbling shards with a wisp. */
  public static final class Guard implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
      float r = red(fx), g = green(fx), b = blue(fx);
      Vec3 c = at(fx);
      switch (fx.kind()) {
        case SHOCKWAVE -> {
          Vec3 travel = dir(fx);
          Vec3 across = travel.m_82537_(UP);
          if (across.m_82556_() < 1.0E-6) across = new Vec3(1, 0, 0);
          across = across.m_82541_();
          float fade = t < 0.5F ? 1 : (1 - t) / 0.5F;
          // A sword held across the direction of travel.
          sword(pose, buffers, eye, c.m_82546_(across.m_82490_(0.75)), across, 1.5F, r, g, b, fade);
          Shapes.flare(pose, buffers, c, 0.6F * (1 - t), t * 40, 1, 1, 1, 1 - t);
          // Sparks sprayed back against the travel.
          Vec3 back = travel.m_82548_();
          for (int i = 0; i < 7; i++) {
            // The spray offsets come from the effect's x and z, so the seven flecks keep one
            // pattern for the life of the effect.
            double s = Math.sin(i * 2.1 + fx.x()) * 0.5, u = Math.cos(i * 1.3 + fx.z()) * 0.5;
            Vec3 spray = back.m_82549_(across.m_82490_(s)).m_82520_(0, u, 0).m_82541_();
            Vec3 p = c.m_82549_(spray.m_82490_(0.2 + 0.9 * t));
            Shapes.shard(pose, buffers, p, p.m_82549_(spray.m_82490_(0.18)), eye, 0.008F, 1, 0.95F, 0.8F, 1 - t);
          }
          return true;
        }
        case SMOKE -> {
          float fade = 1 - t;
          // Three tumbling shards falling outward.
          for (int i = 0; i < 3; i++) {
            // The three shard angles are spaced 2.1 radians apart and offset by three times x.
            // Each drifts 0.35 outward.
            double a = i * 2.1 + fx.x() * 3;
            Vec3 out = new Vec3(Math.cos(a) * 0.35, 0, Math.sin(a) * 0.35);
            // The drop −1.4t² + 0.2t rises slightly at first, peaking near t ≈ 0.07, and ends 1.2
            // below at t = 1. The spin vector gives each 0.44-long shard a changing tilt.
            Vec3 p = c.m_82549_(out.m_82490_(t)).m_82520_(0, -1.4 * t * t + 0.2 * t, 0);
            Vec3 spin = new Vec3(Math.cos(a + t * 9), Math.sin(t * 7 + i), Math.sin(a + t * 9));
            Shapes.shard(pose, buffers, p.m_82546_(spin.m_82490_(0.22)), p.m_82549_(spin.m_82490_(0.22)), eye, 0.030F, r, g, b, fade);
          }
          InkCover.wisp(pose, buffers, c, 0.35F * (0.6F + t), t * 70, 0.1F, 0.1F, 0.12F, fade * 0.4F);
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }
}
