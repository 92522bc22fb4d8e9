package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ground marks left by spells: burns, cracks, frost, soil stains, blood, scrapes, salt and
 * footprints. Each mark picks a texture by seed, lays it flat on its face and, on floors, fits it
 * to the terrain under it ({@link Surface}) and shades it by the light where it lies.
 *
 * <p>Footprint sheets are 2x2: the column is the foot (left/right), the row is one of two
 * variants. The mark's shape is carried in {@code roll} (see {@link Ground}).
 */
public final class GroundDecals {
  private GroundDecals() {}

  private static ResourceLocation generated(String name) {
    return new ResourceLocation("inkwright", "textures/vfx/generated/" + name + ".png");
  }

  private static ResourceLocation[] pair(String stem) {
    return new ResourceLocation[] {generated(stem + "_1"), generated(stem + "_2")};
  }

  // ===== scorched earth: rim scorch, bare char =====
  public static final ResourceLocation[] SCORCH_RIM = pair("scorch_ember_rim");
  // Bare char only - the ember glow is drawn in code, so it can dim and die.
  public static final ResourceLocation[] CHAR = pair("char");

  // ===== strike cracks =====
  public static final ResourceLocation[] CRACK_RADIAL = pair("crack_radial");
  public static final ResourceLocation[] CRACK_SPIDER = pair("crack_spider");
  public static final ResourceLocation[] CRACK_LINEAR = pair("crack_linear");

  // ===== frost =====
  public static final ResourceLocation[] FROST = pair("frost_spread");

  // ===== soil stains =====
  public static final ResourceLocation[] WET = pair("wet_soil");
  public static final ResourceLocation[] PARCHED = pair("cracked_soil");
  public static final ResourceLocation[] MUD = pair("cracked_mud");
  public static final ResourceLocation[] FALLOW = pair("fallow_ground");
  public static final ResourceLocation[] MOSS = pair("moss");
  // ===== blood =====
  public static final ResourceLocation[] BLOOD = pair("blood_pool");

  // ===== scrape =====
  public static final ResourceLocation[] SCRAPE = pair("ground_scrape");

  // ===== salt =====
  /** Scattered grains, not a carpet: each piece is one small textured quad at a seeded place
   * inside the circle. */
  public static final ResourceLocation[] SALT = pair("salt_grain");

  // ===== footprints: one 2x2 sheet per foot kind =====
  public static final ResourceLocation FEET_BIPED = generated("footprints_biped");
  public static final ResourceLocation FEET_QUADRUPED = generated("footprints_quadruped");
  public static final ResourceLocation FEET_BIRD = generated("footprints_bird");
  public static final ResourceLocation FEET_HOOF = generated("footprints_hoof");
  public static final ResourceLocation FEET_PAW = generated("footprints_paw");

  // ===== behaviour tuning =====
  /** Lift off the surface, against z-fighting. */
  static final double LIFT = 0.012;
  /** Char stays fully hot for this many ticks after it lands. */
  static final float EMBER_HOT = 60f;
  /** Heat cools to nothing over these. */
  static final float EMBER_OUT = 140f;
  /** A burn bigger than this also gets a second detail pass so charring doesn't read as one look. */
  static final float DETAIL_OVER = 4.5f;

  /** Paint one mark for its age. {@code t} is 0.0 at landing -> 1.0 at removal. */
  public static void mark(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers) {
    Ground ground = Ground.of(fx.roll());
    float spin = Ground.spinOf(fx.roll());
    Vec3 n = normalOf(fx);
    Vec3 at = new Vec3(fx.x(), fx.y(), fx.z());
    float half = fx.radius();
    // Strength arrives in the colour's alpha byte.
    float strength = ((fx.colorARGB() >>> 24) & 0xFF) / 255f;

    // A ticks value of 0 is treated as 1, so age is then just t.
    float age = t * Math.max(1, fx.ticks());
    boolean standing = fx.standing() != 0;
    long seed = seedOf(fx.x(), fx.y(), fx.z());

    // Age-out alpha: hold, then die over the last fifth.
    float fade = t < 0.8f ? 1f : Math.max(0f, (1f - t) / 0.2f);

    switch (ground) {
      // --- soil stains: one art set per ground kind ---
      case WET:
      case PARCHED:
      case MUD:
      case FALLOW:
      case MOSS:
        {
          var set =
              switch (ground) {
                case WET -> WET;
                case PARCHED -> PARCHED;
                case MUD -> MUD;
                case FALLOW -> FALLOW;
                // Only MOSS reaches this default, given the outer cases.
                default -> MOSS;
              };
          // Spreads in over 20 ticks; a standing mark is there at once.
          float spread = standing ? 1f : Math.min(1f, age / 20f);
          // Size goes from 40% to 100% over the 20 ticks. The alpha factor reaches 1 at spread
          // 0.7, which is 14 ticks.
          laid(
              pose,
              buffers,
              pick(set, seed),
              at,
              n,
              half * (0.4f + 0.6f * spread),
              spin,
              1f,
              1f,
              1f,
              fade * strength * Math.min(1f, 0.3f + spread),
              seed);
          break;
        }

      // --- ink: a dark scorch billboard ---
      case INK:
        {
          // Held, then fades over the last four fifths.
          float hold = t < 0.2f ? 1f : (1f - (t - 0.2f) / 0.8f);
          // hold is 1 until t = 0.2, then falls linearly to 0; at t = 0.6 it is 0.5.
          pose.m_85836_();
          pose.m_85837_(
              fx.x() + n.f_82479_ * 0.02, fx.y() + n.f_82480_ * 0.02, fx.z() + n.f_82481_ * 0.02);
          Billboards.ground(
              pose,
              buffers,
              InkwrightRenderTypes.decal(Billboards.SCORCH),
              half,
              spin,
              (float) n.f_82479_,
              (float) n.f_82480_,
              (float) n.f_82481_,
              0.05f,
              0.042f,
              0.038f,
              hold * 0.82f);
          pose.m_85849_();
          break;
        }

      // --- burn: char or scorch rim, with a cooling ember glow ---
      case BURN:
      case EMBER:
      case CHAR:
        burn(pose, buffers, ground, at, n, half, spin, seed, age, standing, fade * strength);
        break;

      // --- strike cracks: radial shock, spider-web, or a linear fissure ---
      case CRACK:
      case SHATTER:
      case FISSURE:
        {
          var set =
              ground == Ground.CRACK
                  ? CRACK_RADIAL
                  : ground == Ground.SHATTER ? CRACK_SPIDER : CRACK_LINEAR;
          // A crack starts 55% open and is fully open after 3.6 ticks.
          float open = standing ? 1f : Math.min(1f, 0.55f + age / 8f); // a crack opens as it forms
          laid(pose, buffers, pick(set, seed), at, n, half * open, spin, 1f, 1f, 1f, fade * strength, seed);
          break;
        }

      // --- frost: ice spreading outward ---
      case FROST:
        {
          float spread = standing ? 1f : Math.min(1f, age / 14f);
          laid(
              pose,
              buffers,
              pick(FROST, seed),
              at,
              n,
              half * (0.3f + 0.7f * spread),
              spin,
              1f,
              1f,
              1f,
              fade * strength,
              seed);
          break;
        }

      // --- blood: spreads, then dries darker ---
      case BLOOD:
        {
          // Blood spreads (fast out), then dries and darkens as it ages.
          float spread =
              standing ? 1f : 1f - (float) Math.pow(1f - Math.min(1f, age / 30f), 2);
          // The shade falls from 1 to 0.65 by t = 2/3 and stays there. The spread eases out: at
          // age 15 it is 1 - 0.5² = 0.75.
          float dry = 1f - 0.35f * Math.min(1f, t * 1.5f);
          laid(
              pose,
              buffers,
              pick(BLOOD, seed),
              at,
              n,
              half * (0.25f + 0.75f * spread),
              spin,
              dry,
              dry,
              dry,
              fade * strength,
              seed);
          break;
        }

      // --- scrape: lands complete, no growth ---
      case SCRAPE:
        laid(pose, buffers, pick(SCRAPE, seed), at, n, half, spin, 1f, 1f, 1f, fade * strength, seed);
        break;

      // --- salt: scattered grains, not a carpet ---
      case SALT:
        salt(
            pose,
            buffers,
            at,
            n,
            half,
            seed,
            fade * strength * Math.min(1f, standing ? 1f : age / 4f));
        break;

      // Any ground kind without its own case lands here and is drawn from a footprint sheet,
      // FEET_PAW when sheetOf has no match for it.
      default:
        // Tracks: one footfall, turned by its spin.
        print(pose, buffers, ground, at, n, half, spin, seed, age, fade * strength);
        break;
    }
  }

  /** A frost patch in the plain art, with a tinted glow over it. */
  public static void frost(
      Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, float red, float green, float blue) {
    Vec3 n = normalOf(fx);
    Vec3 at = new Vec3(fx.x(), fx.y(), fx.z());
    long seed = seedOf(fx.x(), fx.y(), fx.z());
    float spread = Math.min(1f, t / 0.06f); // full size within the first 6% of its life
    float hold = t < 0.35f ? 1f : 1f - (t - 0.35f) / 0.65f; // holds, then fades after 35%
    float half = fx.radius() * (0.25f + 0.75f * spread);
    ResourceLocation art = pick(FROST, seed);
    laid(pose, buffers, art, at, n, half, fx.roll(), 1f, 1f, 1f, hold * 0.95f, seed);
    glow(pose, buffers, art, 0, 1, 0, 1, at, n, half, fx.roll(), red, green, blue, hold * 0.22f);
  }

  /** A crack with a tinted glow that flashes bright as it opens, then settles. */
  public static void crack(
      Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, float red, float green, float blue) {
    Vec3 n = normalOf(fx);
    Vec3 at = new Vec3(fx.x(), fx.y(), fx.z());
    long seed = seedOf(fx.x(), fx.y(), fx.z());
    float age = t * Math.max(1, fx.ticks());
    boolean standing = fx.standing() != 0;
    float open = standing ? 1f : Math.min(1f, 0.5f + age / 8f);
    float hold = t < 0.3f ? 1f : 1f - (t - 0.3f) / 0.7f;
    // Radial versus spider is decided by bit 9 of the seed, and the texture within the set by bit
    // 11 in pick.
    ResourceLocation art = ((seed >>> 9) & 1L) == 0L ? pick(CRACK_RADIAL, seed) : pick(CRACK_SPIDER, seed);
    float half = fx.radius() * open;
    laid(pose, buffers, art, at, n, half, fx.roll(), 1f, 1f, 1f, hold * 0.95f, seed);
    // flash starts at 1 and is gone after 6 ticks, so the glow opens at 0.8 alpha and settles to
    // 0.1 times hold.
    float flash = standing ? 0f : Math.max(0f, 1f - age / 6f); // bright the instant it cracks
    glow(pose, buffers, art, 0, 1, 0, 1, at, n, half, fx.roll(), red, green, blue,
        hold * 0.10f + flash * 0.7f);
  }

  private static void burn(
      PoseStack pose,
      MultiBufferSource buffers,
      Ground ground,
      Vec3 at,
      Vec3 n,
      float half,
      float spin,
      long seed,
      float age,
      boolean standing,
      float alpha) {
    // Variant selection from the seed.
    int cut = (int) ((seed >>> 3) & 3);
    ResourceLocation art;
    boolean embers;
    // && binds tighter than ||, so EMBER always takes the scorch rim, BURN takes it only when cut
    // is 0 or 1, and every other burn, CHAR included, falls to bare char.
    if (ground == Ground.EMBER || ground == Ground.BURN && cut < 2) {
      art = SCORCH_RIM[cut & 1];
      embers = true;
    } else {
      art = CHAR[cut & 1];
      // Only odd cuts of the char art glow: cut 3 gives CHAR[1] with embers, cut 2 gives CHAR[0]
      // cold.
      embers = (cut & 1) == 1;
    }
    // A burn spreads in, starting from 60% of its size.
    float spread = standing ? 1f : Math.min(1f, 0.6f + age / 10f);
    laid(pose, buffers, art, at, n, half * spread, spin, 1f, 1f, 1f, alpha, seed);
    // The heat in the char, cooling over EMBER_OUT ticks.
    if (embers && !standing) {
      float heat = ember(age, seed);
      if (heat > 0f) {
        // Plain char glows weaker than scorch and ember.
        glow(pose, buffers, art, 0, 1, 0, 1, at, n, half * spread, spin, 1.0f, 0.42f, 0.12f,
            heat * alpha * (ground == Ground.CHAR ? 0.5f : 0.85f));
      }
    }
    // Big burns get a second pass at a different scale so charring doesn't read as one pattern.
    if (half > DETAIL_OVER) {
      detail(
          pose,
          buffers,
          art == SCORCH_RIM[cut & 1] ? SCORCH_RIM : CHAR,
          at,
          n,
          half * spread,
          seed,
          alpha * 0.8f);
    }
  }

  /** How hot the char still is, 1.0 at the moment it lands -> 0.0 cold. */
  public static float ember(float age, long seed) {
    // Heat holds full for 60 ticks, then falls linearly to 0 at age 200. Squaring makes it drop
    // fast early: at age 130 out is 0.5 and the heat is 0.25.
    float out =
        age <= EMBER_HOT ? 1f : Math.max(0f, 1f - (age - EMBER_HOT) / EMBER_OUT);
    // Never a perfectly steady glow.
    float flicker = 0.85f + 0.15f * (float) Math.sin(age * 0.9f + (seed & 63));
    return out * out * flicker; // vanishes slowly, into nothing
  }

  // ===== Footprints =====

  /** Which sheet holds this foot's mark. */
  static ResourceLocation sheetOf(Ground ground) {
    return switch (ground) {
      case BIPED_LEFT, BIPED_RIGHT, BURNT_LEFT, BURNT_RIGHT -> FEET_BIPED;
      case QUADRUPED -> FEET_QUADRUPED;
      case BIRD -> FEET_BIRD;
      case HOOF -> FEET_HOOF;
      default -> FEET_PAW;
    };
  }

  /**
   * The UV origin of this print's cell in its 2x2 sheet: the row is a seeded variant, the column
   * is the foot (left = column 0, right = column 1). Returns {u0, v0}.
   */
  static float[] cellOf(Ground ground, long seed) {
    // The row comes from bit 5 of the seed; feet without a side take their column from bit 7.
    int row = (int) ((seed >>> 5) & 1L);
    int col =
        switch (ground) {
          case BIPED_LEFT, BURNT_LEFT -> 0;
          case BIPED_RIGHT, BURNT_RIGHT -> 1;
          // Other feet pick their column from the seed.
          default -> (int) ((seed >>> 7) & 1L);
        };
    // The cell's top-left corner in UV: column 1, row 0 gives {0.5, 0}.
    return new float[] {col * 0.5f, row * 0.5f};
  }

  private static void print(
      PoseStack pose,
      MultiBufferSource buffers,
      Ground ground,
      Vec3 at,
      Vec3 n,
      float half,
      float spin,
      long seed,
      float age,
      float alpha) {
    ResourceLocation sheet = sheetOf(ground);
    float[] cell = cellOf(ground, seed);
    boolean burnt = ground == Ground.BURNT_LEFT || ground == Ground.BURNT_RIGHT;
    // Burnt prints are drawn at about a quarter brightness, slightly warm.
    float r = burnt ? 0.30f : 1f;
    float g = burnt ? 0.24f : 1f;
    float b = burnt ? 0.21f : 1f;
    quad(
        pose,
        buffers,
        InkwrightRenderTypes.groundDecal(sheet),
        cell[0],
        cell[0] + 0.5f,
        cell[1],
        cell[1] + 0.5f,
        at,
        n,
        half,
        spin,
        r,
        g,
        b,
        alpha,
        true,
        seed);
    // Only burnt prints carry heat.
    if (burnt) {
      float heat = ember(age, seed);
      if (heat > 0f) {
        glow(pose, buffers, sheet, cell[0], cell[0] + 0.5f, cell[1], cell[1] + 0.5f, at, n, half,
            spin, 1.0f, 0.45f, 0.14f, heat * alpha);
      }
    }
  }

  /**
   * Paints the mark as usual and, if it is a print, adds a tinted glow over the same cell.
   */
  public static void shownPrint(
      Sfx.Effect fx,
      float t,
      PoseStack pose,
      MultiBufferSource buffers,
      float red,
      float green,
      float blue,
      float alpha) {
    mark(fx, t, pose, buffers);
    Ground ground = Ground.of(fx.roll());
    // Non-prints get only the ordinary mark.
    if (!ground.print()) return;
    long seed = seedOf(fx.x(), fx.y(), fx.z());
    float[] cell = cellOf(ground, seed);
    // strength and fade repeat mark()'s formulas so the glow fades with the print under it. Change
    // them together.
    float strength = ((fx.colorARGB() >>> 24) & 0xFF) / 255f;
    float fade = t < 0.8f ? 1f : Math.max(0f, (1f - t) / 0.2f);
    glow(pose, buffers, sheetOf(ground), cell[0], cell[0] + 0.5f, cell[1], cell[1] + 0.5f,
        new Vec3(fx.x(), fx.y(), fx.z()), normalOf(fx), fx.radius(), Ground.spinOf(fx.roll()),
        red, green, blue, alpha * strength * fade);
  }

  /** Salt grains on flat ground around {@code at}, seeded by its position. */
  public static void saltGrains(
      PoseStack pose, MultiBufferSource buffers, Vec3 at, float half, float alpha) {
    // Grains from here always face up.
    salt(pose, buffers, at, UP, half, seedOf(at.f_82479_, at.f_82480_, at.f_82481_), alpha);
  }

  /**
   * Many grains, each one textured quad, scattered from {@code seed} - deterministic, so every
   * frame sees the same grains.
   */
  private static void salt(
      PoseStack pose,
      MultiBufferSource buffers,
      Vec3 at,
      Vec3 n,
      float half,
      long seed,
      float alpha) {
    // Density tracks the area.
    int count = Math.max(6, Math.min(40, Math.round(half * half * 60f)));
    // Between 6 and 40 grains: half 0.5 gives 15, and half 1 gives 60, capped at 40.
    for (int i = 0; i < count; i++) {
      // Each grain's s differs by the prime 7919, so every grain draws its own hash values.
      long s = seed * 31L + i * 7919L;
      double a = hash(s, 1) * Math.PI * 2;
      double d = Math.sqrt(hash(s, 2)) * half; // sqrt: uniform over the disc, not clotted at hub
      int cell = ((int) (hash(s, 3) * 16f)) & 15; // one of 16 cells in a 4x4 sheet
      ResourceLocation sheet = SALT[((int) (hash(s, 4) * 2f)) & 1];
      // The column comes from the low two bits of cell and the row from the next two; cell 6 gives
      // u0 0.5 and v0 0.25.
      float u0 = (cell & 3) * 0.25f;
      float v0 = (cell >> 2) * 0.25f;
      float size = 0.05f + 0.06f * hash(s, 5); // a grain, not a slab
      Vec3 p = at.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);
      quad(
          pose,
          buffers,
          InkwrightRenderTypes.groundDecal(sheet),
          u0,
          u0 + 0.25f,
          v0,
          v0 + 0.25f,
          p,
          n,
          size,
          hash(s, 6) * 360f,
          1f,
          1f,
          1f,
          alpha,
          true,
          s);
    }
  }

  /**
   * Scatter a field of pieces from {@code set} over a disc of {@code reach} around {@code c}. The
   * {@code seed} fixes every piece; {@code progress} (0..1) decides how far the field has grown,
   * outward from the centre or, if {@code inward}, from the rim.
   */
  public static void field(
      PoseStack pose,
      MultiBufferSource buffers,
      ResourceLocation[] set,
      Vec3 c,
      float reach,
      long seed,
      float progress,
      boolean inward,
      float alpha) {
    // Density over area; each piece is born as the advancing edge passes its radius.
    int pieces = Math.max(5, Math.min(72, Math.round(reach * reach / 1.1f)));
    // i runs up to pieces inclusive, so pieces + 1 are drawn, with piece 0 at the centre. Reach 4
    // gives round(14.5) = 15 pieces.
    for (int i = 0; i <= pieces; i++) {
      long s = seed * 7331L + i * 15485863L;
      double a = hash(s, 1) * Math.PI * 2;
      // Piece 0 sits at the centre.
      double d = i == 0 ? 0 : Math.sqrt(hash(s, 2)) * reach * 0.9;
      // due runs 0..0.9, so birth points run 0..0.765 outward, or 0.085..0.85 inward. Each piece
      // then takes 0.15 of progress to grow in. Inward, the centre piece is born at 0.85 and full
      // at 1.0.
      float due = (float) (d / reach);
      float at = (inward ? 1f - due : due) * 0.85f;
      float grow = Math.max(0f, Math.min(1f, (progress - at) / 0.15f));
      if (grow <= 0f) continue;
      float half = (1.3f + 0.9f * hash(s, 3)) * (0.5f + 0.5f * grow);
      // A piece's alpha reaches full at grow 2/3.
      laid(
          pose,
          buffers,
          set[((int) (hash(s, 4) * 2f)) & 1],
          c.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d),
          UP,
          half,
          hash(s, 5) * 360f,
          1f,
          1f,
          1f,
          alpha * Math.min(1f, grow * 1.5f),
          s);
    }
  }

  /**
   * A second scatter of the same artwork for big marks, smaller and differently rotated - so a
   * large char doesn't read as one pattern tiled.
   */
  private static void detail(
      PoseStack pose,
      MultiBufferSource buffers,
      ResourceLocation[] set,
      Vec3 at,
      Vec3 n,
      float half,
      long seed,
      float alpha) {
    // Density over area.
    int pieces = Math.min(24, java.lang.Math.round(half * half / 6f));
    // No lower bound: below about half 1.73 the count rounds to 0. burn only calls this above
    // DETAIL_OVER.
    for (int i = 0; i < pieces; i++) {
      long s = seed * 131L + i * 104729L;
      double a = hash(s, 1) * Math.PI * 2;
      double d = Math.sqrt(hash(s, 2)) * half * 0.8;
      float r = 1.4f + 1.4f * hash(s, 3);
      laid(
          pose,
          buffers,
          set[((int) (hash(s, 4) * 2f)) & 1],
          at.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d),
          n,
          r,
          hash(s, 5) * 360f,
          1f,
          1f,
          1f,
          alpha * 0.8f,
          s);
    }
  }

  // ===== LIT =====

  /** A mark on the ground, lit by where it lies. */
  public static void laid(
      PoseStack pose,
      MultiBufferSource buffers,
      ResourceLocation art,
      Vec3 at,
      Vec3 n,
      float half,
      float spin,
      float red,
      float green,
      float blue,
      float alpha,
      long seed) {
    quad(
        pose,
        buffers,
        InkwrightRenderTypes.groundDecal(art),
        0f,
        1f,
        0f,
        1f,
        at,
        n,
        half,
        spin,
        red,
        green,
        blue,
        alpha,
        true,
        seed);
  }

  /**
   * Terrain sampling step in blocks for {@link Surface}; {@link #laidCoarse} raises it to 1 for a
   * single call.
   */
  private static float grid = 0.5f;

  /**
   * Lays an up-facing mark with terrain sampled every block instead of every half block. Half 4
   * gets 8 cells a side instead of 16.
   */
  public static void laidCoarse(
      PoseStack pose, MultiBufferSource buffers, ResourceLocation art, Vec3 at, float half,
      float spin, float alpha, long seed) {
    // grid is static and read deep inside Surface.read. It must be set back even if drawing
    // throws, hence the finally.
    grid = 1f;
    try {
      laid(pose, buffers, art, at, UP, half, spin, 1f, 1f, 1f, alpha, seed);
    } finally {
      grid = 0.5f;
    }
  }

  /** A mark laid flat facing up, seeded by its position. */
  public static void lay(
      PoseStack pose,
      MultiBufferSource buffers,
      ResourceLocation art,
      Vec3 at,
      float half,
      float spin,
      float red,
      float green,
      float blue,
      float alpha) {
    laid(
        pose,
        buffers,
        art,
        at,
        UP,
        half,
        spin,
        red,
        green,
        blue,
        alpha,
        seedOf(at.f_82479_, at.f_82480_, at.f_82481_));
  }

  // ===== GLOW =====

  /** The same quad in the trail render type, unlit. */
  public static void glow(
      PoseStack pose,
      MultiBufferSource buffers,
      ResourceLocation art,
      float u0,
      float u1,
      float v0,
      float v1,
      Vec3 at,
      Vec3 n,
      float half,
      float spin,
      float red,
      float green,
      float blue,
      float alpha) {
    quad(
        pose,
        buffers,
        InkwrightRenderTypes.trail(art),
        u0,
        u1,
        v0,
        v1,
        at,
        n,
        half,
        spin,
        red,
        green,
        blue,
        alpha,
        false,
        seedOf(at.f_82479_, at.f_82480_, at.f_82481_));
  }

  // ===== DRAW =====

  static final Vec3 UP = new Vec3(0, 1, 0);

  /**
   * One flat quad with a UV window [u0,u1]x[v0,v1], turned by {@code spin} degrees in its plane
   * and laid on the face with normal {@code n}. On floors it is split into cells that follow the
   * terrain height; {@code lit} shades it by the light where it lies.
   */
  private static void quad(
      PoseStack pose,
      MultiBufferSource buffers,
      RenderType surface,
      float u0,
      float u1,
      float v0,
      float v1,
      Vec3 at,
      Vec3 n,
      float half,
      float spin,
      float red,
      float green,
      float blue,
      float alpha,
      boolean lit,
      long seed) {
    // Marks that are invisible or have no size return before any light or terrain is read.
    if (alpha <= 0.003f || half <= 0f) return;
    double s = Math.toRadians(spin);
    // Only a normal within about 2.6 degrees of straight up counts as floor and gets fitted to the
    // terrain. Anything steeper is drawn as one flat quad.
    boolean floor = n.f_82480_ > 0.999;
    Vec3 fwd;
    Vec3 right;
    if (floor) {
      fwd = new Vec3(Math.cos(s), 0, Math.sin(s));
      // right is fwd turned a quarter turn in the xz plane.
      right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
    } else {
      // Walls: build the in-plane axes from the normal, then turn them by spin.
      Vec3 radial = n.m_82537_(Math.abs(n.f_82480_) < 0.9 ? UP : new Vec3(1, 0, 0)).m_82541_();
      Vec3 orth = n.m_82537_(radial).m_82541_();
      fwd = radial.m_82490_(Math.cos(s)).m_82549_(orth.m_82490_(Math.sin(s)));
      right = fwd.m_82537_(n).m_82541_();
    }
    ClientLevel level = level();
    // Light is sampled once at the centre and applied to every sub-quad, so a mark is shaded
    // evenly even across steps.
    float light = lit ? lightAt(level, at, n) : 1f;
    red *= light;
    green *= light;
    blue *= light;
    Vec3 lift = n.m_82490_(LIFT);
    if (floor && level != null) {
      Surface ground = Surface.of(level, at, half, spin);
      // The flat path draws one quad at the measured height, not at at's y.
      if (ground.flat) { // flat ground: one plane at the measured height
        Vec3 on = new Vec3(at.f_82479_, ground.flatY, at.f_82481_).m_82549_(lift);
        corners(pose, buffers, surface, on, fwd, right, half, u0, u1, v0, v1, red, green, blue,
            alpha);
      } else { // uneven ground: one sub-quad per cell, each corner at its sampled height
        int cells = ground.cells;
        float[] h = ground.heights;
        for (int i = 0; i < cells; i++)
          for (int j = 0; j < cells; j++) {
            // heights is row-major with cells + 1 samples per row, so h[i * (cells + 1) + j] is
            // grid corner (i, j).
            float h00 = h[i * (cells + 1) + j];
            float h10 = h[(i + 1) * (cells + 1) + j];
            float h11 = h[(i + 1) * (cells + 1) + j + 1];
            float h01 = h[i * (cells + 1) + j + 1];
            // A NaN corner means no ground was found in that column, and the cell is dropped.
            if (Float.isNaN(h00) || Float.isNaN(h10) || Float.isNaN(h11) || Float.isNaN(h01))
              continue;
            // Skip cells that straddle too big a height step.
            float lo = Math.min(Math.min(h00, h10), Math.min(h11, h01));
            float hi = Math.max(Math.max(h00, h10), Math.max(h11, h01));
            // A cell is left out when its corners differ by more than the larger of 0.55 blocks
            // and its scaled width. That leaves a gap at a ledge rather than a sheet stretched
            // down it. With half 2 and grid 0.5 there are 8 cells, 2 * 1.6 / 8 = 0.4, so 0.55
            // applies.
            if (hi - lo > Math.max(0.55f, half * 1.6f / cells)) continue;
            float ua = u0 + (u1 - u0) * i / cells;
            float ub = u0 + (u1 - u0) * (i + 1) / cells;
            float va = v0 + (v1 - v0) * j / cells;
            float vb = v0 + (v1 - v0) * (j + 1) / cells;
            Vec3 p00 = point(at, fwd, right, half, i, j, cells, h00).m_82549_(lift);
            Vec3 p10 = point(at, fwd, right, half, i + 1, j, cells, h10).m_82549_(lift);
            Vec3 p11 = point(at, fwd, right, half, i + 1, j + 1, cells, h11).m_82549_(lift);
            Vec3 p01 = point(at, fwd, right, half, i, j + 1, cells, h01).m_82549_(lift);
            // Corners go p00, p01, p11, p10, which point() places at top-left, bottom-left,
            // bottom-right, top-right. That is the order corners() passes, so the split quads face
            // the same way as the single one.
            Billboards.quad(
                pose,
                buffers,
                surface,
                p00,
                p01,
                p11,
                p10,
                ua,
                ub,
                va,
                vb,
                red,
                green,
                blue,
                alpha,
                red,
                green,
                blue,
                alpha);
          }
      }
    } else
      corners(
          pose, buffers, surface, at.m_82549_(lift), fwd, right, half, u0, u1, v0, v1, red, green, blue,
          alpha);
  }

  /** A grid corner's place: (i, j) over the quad's extent, at height {@code y}. */
  private static Vec3 point(
      Vec3 at, Vec3 fwd, Vec3 right, float half, int i, int j, int cells, float y) {
    // i = 0 maps to -half along right and i = cells to +half. j = 0 maps to +half along fwd, and
    // larger j moves toward -fwd.
    double x = (2.0 * i / cells - 1) * half;
    double z = (1 - 2.0 * j / cells) * half;
    return new Vec3(at.f_82479_ + right.f_82479_ * x + fwd.f_82479_ * z, y,
        at.f_82481_ + right.f_82481_ * x + fwd.f_82481_ * z);
  }

  /** One quad centred on {@code c}, spanning {@code half} along fwd and right. */
  private static void corners(
      PoseStack pose,
      MultiBufferSource buffers,
      RenderType surface,
      Vec3 c,
      Vec3 fwd,
      Vec3 right,
      float half,
      float u0,
      float u1,
      float v0,
      float v1,
      float r,
      float g,
      float b,
      float a) {
    Vec3 f = fwd.m_82490_(half);
    Vec3 x = right.m_82490_(half);
    Vec3 tl = c.m_82549_(f).m_82546_(x);
    Vec3 bl = c.m_82546_(f).m_82546_(x);
    Vec3 br = c.m_82546_(f).m_82549_(x);
    Vec3 tr = c.m_82549_(f).m_82549_(x);
    Billboards.quad(
        pose, buffers, surface, tl, bl, br, tr, u0, u1, v0, v1, r, g, b, a, r, g, b, a);
  }

  // ===== SHADE =====

  /**
   * The top of the nearest solid shape in the column under {@code at}, searched from 1.5 above
   * down {@code down} blocks. Returns {@code at}'s own y when there is no level or nothing is
   * found.
   */
  public static double groundY(Vec3 at, double down) {
    ClientLevel level = level();
    if (level == null) return at.f_82480_;
    float top = Surface.top(level, at.f_82479_, at.f_82481_, at.f_82480_, down, new BlockPos.MutableBlockPos());
    return Float.isNaN(top) ? at.f_82480_ : top;
  }

  /** The client level, or null when there is none (or no game at all). */
  private static ClientLevel level() {
    // Anything thrown yields null, and then marks are drawn unlit and unfitted.
    try {
      Minecraft m = Minecraft.m_91087_();
      return m == null ? null : m.f_91073_;
    } catch (Throwable e) { return null; }
  }

  /** How lit the ground is where a mark lands, 0.03..1, from sky and block light and gamma. */
  public static float lightAt(ClientLevel level, Vec3 at, Vec3 n) {
    if (level == null) return 1f;
    // Sample the air half a block off the face.
    BlockPos air = BlockPos.m_274561_(at.f_82479_ + n.f_82479_ * 0.5, at.f_82480_ + n.f_82480_ * 0.5,
        at.f_82481_ + n.f_82481_ * 0.5);
    // Sky light is scaled by the sky darkening.
    float sky = curve(level.m_45517_(LightLayer.SKY, air) / 15f)
        * (level.m_104805_(1f) * 0.95f + 0.05f);
    // curve maps 0.5 to 0.2 and leaves 0 and 1 fixed. Sky light keeps 5% even at full darkening.
    // Block light is raised by 1.2 before the sum is capped at 1.
    float block = curve(level.m_45517_(LightLayer.BLOCK, air) / 15f) * 1.2f;
    float x = Math.min(1f, sky + block);
    // Brighten by the player's gamma setting, as the world does.
    float gamma = 0.5f;
    try { gamma = Minecraft.m_91087_().f_91066_.m_231927_().m_231551_().floatValue(); }
    catch (Throwable ignored) {}
    float lifted = 1f - (float) Math.pow(1f - x, 4);
    // With x at 0.2 and gamma at 0.5, lifted is 0.59 and x becomes 0.40. Gamma stays 0.5 when it
    // can't be read.
    x += (lifted - x) * gamma;
    // Never 0, so a mark never vanishes fully in the dark.
    return 0.03f + 0.97f * Math.max(0f, Math.min(1f, x));
  }

  private static float curve(float f) {
    return f / (4.0F - 3.0F * f);
  }

  /**
   * Terrain heights under a mark, sampled on a grid and cached per position, size, spin and grid
   * step. Entries are re-read after 40 ticks and dropped when unused for 100.
   */
  static final class Surface {
    private static final Map<Long, Surface> KEPT = new HashMap<>();
    private static long swept;
    final int cells;
    final float[] heights;
    final boolean flat;
    final float flatY;
    final long made;
    /**
     * The last tick this reading was served; the sweep drops it 100 ticks after that.
     */
    long used;

    private Surface(int cells, float[] heights, boolean flat, float flatY, long made) {
      this.cells = cells;
      this.heights = heights;
      this.flat = flat;
      this.flatY = flatY;
      this.made = made;
    }

    static Surface of(ClientLevel level, Vec3 at, float half, float spin) {
      long now = level.m_46467_();
      if (now - swept > 40 || now < swept) { // periodic sweep, or the clock went back
        swept = now;
        Iterator<Surface> it = KEPT.values().iterator();
        while (it.hasNext()) if (now - it.next().used > 100) it.remove();
      }
      // The key mixes the position seed, the bit patterns of half and spin, and grid, so coarse
      // and fine readings of the same mark are cached apart.
      long key = GroundDecals.seedOf(at.f_82479_, at.f_82480_, at.f_82481_) * 31L
          + java.lang.Float.floatToIntBits(half) * 17L
          + java.lang.Float.floatToIntBits(spin) + java.lang.Float.floatToIntBits(grid) * 13L;
      Surface kept = KEPT.get(key);
      // A reading is reused only while it is 0 to 40 ticks old. One stamped after now, as when the
      // clock goes back, is read again.
      if (kept != null && now - kept.made <= 40 && now >= kept.made) {
        kept.used = now;
        return kept;
      }
      Surface read = read(level, at, half, spin, now);
      read.used = now;
      KEPT.put(key, read);
      return read;
    }

    private static Surface read(ClientLevel level, Vec3 at, float half, float spin, long now) {
      // Cells is ceil(2 * half / grid), clamped to 1..32. Half 2 at grid 0.5 gives 8 cells and 81
      // samples; half 10 would give 40 and is capped at 32.
      int cells = Math.max(1, Math.min(32, (int) Math.ceil(half * 2 / grid)));
      double s = Math.toRadians(spin);
      Vec3 fwd = new Vec3(Math.cos(s), 0, Math.sin(s));
      Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
      float[] h = new float[(cells + 1) * (cells + 1)];
      float first = Float.NaN;
      boolean flat = true;
      BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
      for (int i = 0; i <= cells; i++)
        for (int j = 0; j <= cells; j++) {
          Vec3 p = point(at, fwd, right, half, i, j, cells, (float) at.f_82480_);
          // The search depth grows with size: 2.5 blocks plus 0.3 per block of half, at most 8.5
          // in all.
          float top = top(level, p.f_82479_, p.f_82481_, at.f_82480_, 2.5 + Math.min(6.0, half * 0.3), probe);
          h[i * (cells + 1) + j] = top;
          if (i == 0 && j == 0) first = top;
          // The patch is flat only when every sample found ground within 0.01 of the first. One
          // empty column makes the whole patch uneven.
          if (Float.isNaN(top) || Float.isNaN(first) || Math.abs(top - first) > 0.01f) flat = false;
        }
      // flatY only matters when flat; otherwise it falls back to the mark's own y.
      return new Surface(cells, h, flat, flat ? first : (float) at.f_82480_, now);
    }

    /**
     * The top of the highest non-empty shape in the column at (x, z), walking down from 1.5 above
     * {@code y} to {@code down} below it. Snow layers use their outline shape, everything else its
     * collision shape. Returns {@code NaN} when nothing is found.
     */
    private static float top(
        ClientLevel level, double x, double z, double y, double down, BlockPos.MutableBlockPos probe) {
      int bx = (int) Math.floor(x);
      int bz = (int) Math.floor(z);
      // The scan runs from the block holding y + 1.5 down to the block holding y - down, both
      // included.
      int from = (int) Math.floor(y + 1.5);
      int to = (int) Math.floor(y - down);
      for (int by = from; by >= to; by--) {
        probe.m_122178_(bx, by, bz);
        BlockState state = level.m_8055_(probe);
        if (state.m_60795_()) continue;
        VoxelShape shape =
            state.m_60734_() instanceof SnowLayerBlock
                ? state.m_60808_(level, probe)
                : state.m_60812_(level, probe);
        if (shape.m_83281_()) continue;
        double top = by + shape.m_83297_(Direction.Axis.Y);
        // A shape whose top rises above y + 1.5 is passed over, and the walk goes on below it.
        if (top <= y + 1.5) return (float) top;
      }
      return Float.NaN;
    }
  }

  static Vec3 normalOf(Sfx.Effect fx) {
    double yaw = Math.toRadians(fx.yaw());
    double pitch = Math.toRadians(fx.pitch());
    // Pitch 90 gives (0, 1, 0), the floor case in quad. Yaw 0 at pitch 0 faces +x.
    double flat = Math.cos(pitch);
    return new Vec3(Math.cos(yaw) * flat, Math.sin(pitch), Math.sin(yaw) * flat);
  }

  /** Stable per-mark seed. Quantised so wire jitter can't change it - same mark, same pattern. */
  public static long seedOf(double x, double y, double z) {
    // Coordinates are rounded to 1/64 block. x 10.001 and 10.006 both give 640/64, while 10.004
    // and 10.01 land on 640 and 641.
    long h = java.lang.Double.doubleToLongBits(Math.round(x * 64) / 64.0) * 0x9E3779B97F4A7C15L;
    h ^= java.lang.Double.doubleToLongBits(Math.round(y * 64) / 64.0) * 0xC2B2AE3D27D4EB4FL;
    h ^= java.lang.Double.doubleToLongBits(Math.round(z * 64) / 64.0) * 0x165667B19E3779F9L;
    h ^= h >>> 29;
    h *= 0xBF58476D1CE4E5B9L;
    return h ^ (h >>> 32);
  }

  /** A stable pseudo-random value in [0, 1) from a seed and a salt. */
  public static float hash(long seed, int salt) {
    long h = seed + salt * 0x9E3779B97F4A7C15L;
    h ^= h >>> 30;
    h *= 0xBF58476D1CE4E5B9L;
    h ^= h >>> 27;
    h *= 0x94D049BB133111EBL;
    h ^= h >>> 31;
    // The top 24 bits over 2^24 are exact in a float, so the result stays below 1.
    return (h >>> 40) / (float) (1 << 24);
  }

  /** One of the two textures of a set (e.g. {@link #WET}), chosen by seed. */
  public static ResourceLocation pick(ResourceLocation[] set, long seed) {
    // The texture is chosen by bit 11 of the seed.
    return set[((int) (seed >>> 11)) & 1];
  }
}
