package dev.evrevik.inkwright.common.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Create, read without importing it.
 *
 * <p>Nothing here names a Create class; blocks are looked up by id, and only when
 * {@link ModList#isLoaded} reports Create as present.
 */
public final class CreateCompat
{
  /**
   * This id is both the mod checked by present() and the namespace of MOTOR and SHAFT, so changing
   * it moves all three.
   */
  public static final String MODID = "create";

  public static final ResourceLocation MOTOR = new ResourceLocation(MODID, "creative_motor");
  public static final ResourceLocation SHAFT = new ResourceLocation(MODID, "shaft");

  /**
   * FACING and AXIS are set only when the block's state has them; a block without the property
   * comes back in its default state.
   */
  private static final DirectionProperty FACING = BlockStateProperties.f_61372_;
  private static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61365_;

  // Keys read from a kinetic block entity's saved NBT.
  public static final String KEY_SPEED = "Speed";
  public static final String KEY_STRESS = "Stress";
  public static final String KEY_CAPACITY = "Capacity";

  private CreateCompat()
  {
  }

  public static boolean present()
  {
    // ModList.get() is checked for null first, so present() answers false rather than throwing
    // while it is null.
    return ModList.get() != null && ModList.get().isLoaded(MODID);
  }

  /** A creative motor facing {@code facing}, or {@code null} without Create. */
  @Nullable
  public static BlockState motor(Direction facing)
  {
    // The lookup runs only when Create is loaded, and null from either the check or blockOrNull
    // ends here.
    Block block = present() ? blockOrNull(MOTOR) : null;
    if (block == null) return null;

    BlockState state = block.m_49966_();
    return state.m_61138_(FACING) ? state.m_61124_(FACING, facing) : state;
  }

  /** A shaft along {@code axis}, or {@code null} without Create. */
  @Nullable
  public static BlockState shaft(Direction.Axis axis)
  {
    Block block = present() ? blockOrNull(SHAFT) : null;
    if (block == null) return null;

    BlockState state = block.m_49966_();
    return state.m_61138_(AXIS) ? state.m_61124_(AXIS, axis) : state;
  }

  /**
   * Whether {@code at} holds the block {@code id} names. An id that resolves to air never counts.
   */
  public static boolean isOurs(LevelReader level, BlockPos at, ResourceLocation id)
  {
    Block block = BuiltInRegistries.f_256975_.m_7745_(id);
    // The air check comes first because an unknown id resolves to air, which would otherwise match
    // every empty position.
    return block != Blocks.f_50016_ && level.m_8055_(at).m_60713_(block);
  }

  @Nullable
  public static Block blockOrNull(ResourceLocation id)
  {
    Block block = BuiltInRegistries.f_256975_.m_7745_(id);
    // Air stands for an id the registry does not know, so it is turned into null.
    return block == Blocks.f_50016_ ? null : block;
  }

  /**
   * What a kinetic block is turning, and how hard.
   */
  public record Reading(float speed, float stress, float capacity)
  {
    /** Stress above a positive capacity. */
    public boolean overstressed()
    {
      // Without a positive capacity, no amount of stress counts as overstressed.
      return capacity > 0 && stress > capacity;
    }

    /** Speed close enough to zero to count as not turning. */
    public boolean still()
    {
      // The sign is ignored: both 0.005 and -0.005 count as still.
      return Math.abs(speed) < 0.01f;
    }
  }

  /**
   * The motion at {@code at}, read from the block entity's saved NBT.
   *
   * <p>Returns {@code null} when there is no block entity, when saving it throws, or when it has
   * no speed key.
   */
  @Nullable
  public static Reading read(Level level, BlockPos at)
  {
    BlockEntity be = level.m_7702_(at);
    if (be == null) return null;

    CompoundTag tag;
    try
    {
      // Saving runs the block entity's own code, so any RuntimeException from it becomes a null
      // reading instead of reaching the caller.
      tag = be.m_187482_();
    }
    catch (RuntimeException failed)
    {
      return null;
    }

    // Only the speed key is required. Stress and capacity are read without a check.
    if (!tag.m_128441_(KEY_SPEED)) return null;
    return new Reading(
      tag.m_128457_(KEY_SPEED),
      tag.m_128457_(KEY_STRESS),
      tag.m_128457_(KEY_CAPACITY)
    );
  }
}
