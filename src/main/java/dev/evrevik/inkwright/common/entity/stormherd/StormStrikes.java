/*
 * Lays out a seeded plan of bolt strikes around the dragon's feet, one for each time in
 * StormherdTimes.TEMPEST_STRIKES. Successive angles are spread by the golden angle and distances
 * by the golden ratio, with directions near the facing vector turned aside. cloud and ground then
 * give the vertical ends of each bolt.
 */
package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class StormStrikes {

  private StormStrikes() {
  }

  public static final double STORM_HEIGHT = 32.0;
  public static final double NEAR = 10.0;
  public static final double FAR = 30.0;

  /**
   * The golden angle in radians, which keeps successive strikes from bunching.
   */
  private static final double GOLDEN = 2.399963;
  private static final double TAIL_DOT = 0.9;
  private static final double TAIL_TURN = 0.9;

  public record Strike(int index, double x, double z, double spin, float pitch, double seconds, int tick) {
  }

  public static List<Strike> plan(int seed, Vec3 feet, float facing, float scale) {
    double s = scale / 11.0F;
    // The same seed always yields the same plan, and reordering the random draws changes every
    // strike.
    Random places = new Random(seed);
    double f = Math.toRadians(facing);
    double bx = StrictMath.sin(f);
    double bz = -StrictMath.cos(f);
    double turn = places.nextDouble() * Math.PI * 2.0;

    double[] at = StormherdTimes.TEMPEST_STRIKES;
    List<Strike> out = new ArrayList<>(at.length);
    for (int k = 0; k < at.length; k++) {
      double angle = turn + k * GOLDEN + (places.nextDouble() - 0.5) * 0.6;
      // The fraction wraps modulo 1; for k = 1 with no jitter it is 0.618, giving a reach of 22.36
      // at scale 11.
      double reach = NEAR + (FAR - NEAR) * ((k * 0.618034 + places.nextDouble() * 0.25) % 1.0);
      double spin = places.nextDouble() * Math.PI * 2.0;
      float pitch = 0.8F + places.nextFloat() * 0.2F;
      double dx = StrictMath.cos(angle);
      double dz = StrictMath.sin(angle);
      // Directions within about 25.8° of (bx, bz) are rotated a further 0.9 rad.
      if (dx * bx + dz * bz > TAIL_DOT) {
        dx = StrictMath.cos(angle + TAIL_TURN);
        dz = StrictMath.sin(angle + TAIL_TURN);
      }
      out.add(new Strike(k, feet.f_82479_ + dx * reach * s, feet.f_82481_ + dz * reach * s,
          spin, pitch, at[k], StormherdTimes.tick(at[k])));
    }
    return out;
  }

  public static List<Strike> plan(StormherdEntity dragon) {
    return plan(dragon.moveSeed(), dragon.m_20182_(), dragon.facing(), dragon.renderScale());
  }

  /**
   * Scale 11 puts the cloud 32 above the feet, and scale 5.5 puts it 16 above.
   */
  public static double cloud(Vec3 feet, float scale) {
    return feet.f_82480_ + STORM_HEIGHT * scale / 11.0;
  }

  /**
   * Falls back to feetY when the column check fails or the heightmap is at or below the level's
   * lower bound. The result is capped three quarters of the way from feet to cloud: feet 64 and
   * cloud 96 cap a height of 100 at 88.
   */
  public static double ground(Level level, double x, double z, double feetY, double cloudY) {
    int bx = Mth.m_14107_(x);
    int bz = Mth.m_14107_(z);
    if (!level.m_46805_(new BlockPos(bx, Mth.m_14107_(feetY), bz))) {
      return feetY;
    }
    int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
    if (top <= level.m_141937_()) {
      return feetY;
    }
    return Math.min(top, cloudY - (cloudY - feetY) * 0.25);
  }
}
