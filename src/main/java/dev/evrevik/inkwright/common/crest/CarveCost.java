package dev.evrevik.inkwright.common.crest;

import dev.evrevik.inkwright.common.spell.Diagram;

import net.minecraft.util.Mth;

/**
 * The max-health price of carving a crest, read from the diagram and the accuracy it was carved
 * with.
 */
public final class CarveCost
{
  /** Below this accuracy a figure does not carve. */
  public static final float MIN_ACCURACY = 0.6f;

  /** Price at full accuracy, before tempers. */
  public static final int BEST_COST = 2;

  /** Price at the minimum accuracy, before tempers. */
  public static final int WORST_COST = 6;

  /** Price multiplier added per temper. */
  private static final float PER_TEMPER = 0.35f;

  /** The max health a carving must leave behind after its cost is paid. */
  public static final int MINIMUM_MAX_HEALTH = 6;

  private CarveCost()
  {
  }

  /**
   * The price, in max-health points, of this work at this accuracy.
   *
   * @return {@code 0} below {@link #MIN_ACCURACY}
   */
  public static int price(Diagram diagram, float accuracy)
  {
    // Zero means "does not carve", not "free". Callers must reject low accuracy themselves.
    if (accuracy < MIN_ACCURACY) return 0;

    // At accuracy 0.8, step is 0.5 and base is 4. With two tempers, scaled is 4 × 1.7 = 6.8, which
    // rounds to 7.
    float step = (1.0f - accuracy) / (1.0f - MIN_ACCURACY);
    float base = BEST_COST + (WORST_COST - BEST_COST) * Mth.m_14036_(step, 0f, 1f);

    int tempers = diagram == null || !diagram.isValid() ? 0 : diagram.tempers().size();
    float scaled = base * (1f + PER_TEMPER * tempers);

    // The result never drops below BEST_COST.
    return Math.max(BEST_COST, Math.round(scaled));
  }

  /** The price at full accuracy. */
  public static int bestCase(Diagram diagram)
  {
    return price(diagram, 1.0f);
  }

  /** Whether this body can afford this crest without sinking below {@link #MINIMUM_MAX_HEALTH}. */
  public static boolean canAfford(float currentMaxHealth, int cost)
  {
    // At max health 20, a cost of 14 leaves 6 and is allowed. A cost of 15 is not.
    return currentMaxHealth - cost >= MINIMUM_MAX_HEALTH;
  }
}
