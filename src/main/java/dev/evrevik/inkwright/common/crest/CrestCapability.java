/*
 * Declares the capability that carries a player's Crests and the provider that attaches one Crests
 * instance to its holder. The provider hands out that instance only for this capability and passes
 * saving and loading straight through to it.
 */
package dev.evrevik.inkwright.common.crest;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

/**
 * The capability holding a player's crests.
 */
public final class CrestCapability
{
  public static final Capability<Crests> CRESTS = CapabilityManager.get(new CapabilityToken<>() {});

  private CrestCapability()
  {
  }

  public static void register(RegisterCapabilitiesEvent event)
  {
    event.register(Crests.class);
  }

  /** Serializable provider of a player's crests. */
  public static class Provider implements ICapabilitySerializable<CompoundTag>
  {
    private final Crests crests = new Crests();
    /**
     * One handle shared by all callers, wrapping the provider's single Crests.
     */
    private final LazyOptional<Crests> handle = LazyOptional.of(() -> crests);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side)
    {
      // The side is ignored; any other capability gets an empty optional.
      return capability == CRESTS ? handle.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT()
    {
      return crests.save();
    }

    @Override
    public void deserializeNBT(CompoundTag tag)
    {
      crests.load(tag);
    }

    public void invalidate()
    {
      // After this, handles already handed out report no value.
      handle.invalidate();
    }
  }
}
