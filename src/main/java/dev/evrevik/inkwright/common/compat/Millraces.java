/*
 * Keeps a per-level list of block positions, each paired with the game tick at which it falls due,
 * and saves that list with the level's data. Callers record entries with lay, test with holds,
 * drop them with forget and collect the ripe ones with due, which takes them out of the list. Each
 * of those methods that changes the list marks the data dirty, so the next save writes it.
 */
package dev.evrevik.inkwright.common.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Positions with a due time, saved with the level.
 */
public class Millraces extends SavedData
{
  private static final String FILE = "inkwright_millraces";

  public record Standing(BlockPos at, long until) {}

  private final List<Standing> standing = new ArrayList<>();

  public static Millraces of(ServerLevel level)
  {
    // Loads the saved file through read when it exists, otherwise starts from an empty instance.
    return level.m_8895_().m_164861_(Millraces::read, Millraces::new, FILE);
  }

  public List<Standing> all()
  {
    // Returns the live backing list, not a copy.
    return standing;
  }

  public void lay(BlockPos at, long until)
  {
    // Duplicate positions are allowed; forget removes every entry at a given position.
    standing.add(new Standing(at.m_7949_(), until));
    m_77762_();
  }

  public void forget(BlockPos at)
  {
    if (standing.removeIf(one -> one.at().equals(at)))
    {
      m_77762_();
    }
  }

  public boolean holds(BlockPos at)
  {
    for (Standing one : standing)
    {
      if (one.at().equals(at)) return true;
    }
    return false;
  }

  /** Every entry due by {@code now}, removed from standing so it is returned only once. */
  public List<Standing> due(long now)
  {
    List<Standing> ready = new ArrayList<>();
    Iterator<Standing> walking = standing.iterator();

    while (walking.hasNext())
    {
      Standing one = walking.next();
      // An entry is due once now reaches until: with until 100, now 100 returns it and now 99
      // keeps it.
      if (now < one.until()) continue;

      ready.add(one);
      walking.remove();
    }

    if (!ready.isEmpty()) m_77762_();
    return ready;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag tag)
  {
    // Each entry is written as its three coordinates plus the due tick.
    ListTag list = new ListTag();
    for (Standing one : standing)
    {
      CompoundTag entry = new CompoundTag();
      entry.m_128405_("X", one.at().m_123341_());
      entry.m_128405_("Y", one.at().m_123342_());
      entry.m_128405_("Z", one.at().m_123343_());
      entry.m_128356_("Until", one.until());
      list.add(entry);
    }
    tag.m_128365_("Standing", list);
    return tag;
  }

  public static Millraces read(CompoundTag tag)
  {
    Millraces races = new Millraces();
    // Type 10 asks for compound entries, the form m_7176_ writes.
    ListTag list = tag.m_128437_("Standing", 10);

    for (int i = 0; i < list.size(); i++)
    {
      CompoundTag entry = list.m_128728_(i);
      races.standing.add(new Standing(
        new BlockPos(entry.m_128451_("X"), entry.m_128451_("Y"), entry.m_128451_("Z")),
        entry.m_128454_("Until")
      ));
    }
    return races;
  }
}
