/*
 * Holds one carved spell as an unchanging value: its diagram, carving accuracy, max-health cost in
 * points and whether oak gall was used. save and load turn it into a compound tag and back under
 * four fixed keys, with the diagram nested as its own compound.
 */
package dev.evrevik.inkwright.common.crest;

import dev.evrevik.inkwright.common.spell.Diagram;

import net.minecraft.nbt.CompoundTag;

/**
 * A carved spell: its diagram, the accuracy it was carved with and the max health it costs.
 */
public final class Crest
{
  private static final String TAG_DIAGRAM = "Diagram";
  private static final String TAG_ACCURACY = "Accuracy";
  private static final String TAG_COST = "Cost";
  private static final String TAG_GALL = "Gall";
  private final Diagram diagram;
  private final float accuracy;
  private final int healthCost;

  /** Whether it was carved with oak gall. */
  private final boolean gall;

  /**
   * Crests made through this constructor are never gall crests.
   */
  public Crest(Diagram diagram, float accuracy, int healthCost)
  {
    this(diagram, accuracy, healthCost, false);
  }

  public Crest(Diagram diagram, float accuracy, int healthCost, boolean gall)
  {
    this.diagram = diagram;
    this.accuracy = accuracy;
    this.healthCost = healthCost;
    this.gall = gall;
  }

  public Diagram diagram() { return diagram; }
  public float accuracy() { return accuracy; }
  public int healthCost() { return healthCost; }

  public boolean gall() { return gall; }

  public CompoundTag save()
  {
    CompoundTag tag = new CompoundTag();

    tag.m_128365_(TAG_DIAGRAM, diagram.save());
    tag.m_128350_(TAG_ACCURACY, accuracy);
    tag.m_128405_(TAG_COST, healthCost);
    tag.m_128379_(TAG_GALL, gall);

    return tag;
  }

  /**
   * Missing keys read back as zero or false, and the diagram then loads from an empty compound.
   */
  public static Crest load(CompoundTag tag)
  {
    return new Crest(
      Diagram.load(tag.m_128469_(TAG_DIAGRAM)),
      tag.m_128457_(TAG_ACCURACY),
      tag.m_128451_(TAG_COST),
      tag.m_128471_(TAG_GALL)
    );
  }
}
