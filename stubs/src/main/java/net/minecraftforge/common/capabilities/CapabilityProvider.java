// Stand-in for Forge 47's net.minecraftforge.common.capabilities.CapabilityProvider: only what Inkwright uses; not the real class.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the objects that carry capabilities (Entity, ItemStack, BlockEntity, LevelChunk). On first use it posts
 * AttachCapabilitiesEvent&lt;B&gt; on the Forge bus and keeps the providers the listeners attached.
 */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private Map<ResourceLocation, ICapabilityProvider> providers;
    private List<Runnable> invalidationListeners = List.of();
    private boolean gathering;
    private boolean valid = true;
    private CompoundTag pendingNbt;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /** The base class is read from the subclass's {@code extends CapabilityProvider<B>}. */
    protected CapabilityProvider() {
        this.baseClass = findBaseClass(getClass());
    }

    @SuppressWarnings("unchecked")
    private static <B> Class<B> findBaseClass(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType pt && pt.getRawType() == CapabilityProvider.class) {
                Type arg = pt.getActualTypeArguments()[0];
                if (arg instanceof ParameterizedType inner) arg = inner.getRawType();
                if (arg instanceof Class<?> k) return (Class<B>) k;
            }
        }
        return (Class<B>) cls;
    }

    /** Posts AttachCapabilitiesEvent once; called by getCapability on first use (subclasses may call it early). */
    @SuppressWarnings("unchecked")
    public final void gatherCapabilities() {
        if (providers != null || gathering) return;
        gathering = true;
        try {
            AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
            MinecraftForge.EVENT_BUS.post(event);
            providers = new LinkedHashMap<>(event.getCapabilities());
            invalidationListeners = new ArrayList<>(event.getListeners());
        } finally {
            gathering = false;
        }
        if (pendingNbt != null) {
            CompoundTag tag = pendingNbt;
            pendingNbt = null;
            deserializeCaps(tag);
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        gatherCapabilities();
        if (!valid || providers == null) return LazyOptional.empty();
        for (ICapabilityProvider p : providers.values()) {
            LazyOptional<T> found = p.getCapability(cap, side);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    public boolean areCapsCompatible(CapabilityProvider<B> other) {
        return serializeCaps().equals(other.serializeCaps());
    }

    /** Host-internal (Forge: protected): the attached providers' NBT, keyed by their ids. */
    @SuppressWarnings("unchecked")
    public CompoundTag serializeCaps() {
        gatherCapabilities();
        CompoundTag out = new CompoundTag();
        if (providers == null) return out;
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            if (e.getValue() instanceof INBTSerializable<?> s) {
                Tag tag = ((INBTSerializable<Tag>) s).serializeNBT();
                if (tag != null) out.m_128365_(e.getKey().toString(), tag);
            }
        }
        return out;
    }

    /** Host-internal (Forge: protected): hands each provider its NBT from a tag written by serializeCaps. */
    @SuppressWarnings("unchecked")
    public void deserializeCaps(CompoundTag tag) {
        if (tag == null) return;
        if (providers == null) {
            if (gathering) {
                pendingNbt = tag;
                return;
            }
            gatherCapabilities();
        }
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            String key = e.getKey().toString();
            if (e.getValue() instanceof INBTSerializable<?> s && tag.m_128441_(key)) {
                ((INBTSerializable<Tag>) s).deserializeNBT(tag.m_128423_(key));
            }
        }
    }

    public void invalidateCaps() {
        valid = false;
        for (Runnable r : invalidationListeners) r.run();
    }

    public void reviveCaps() {
        valid = true;
    }

    /** Host-internal: whether capabilities answer (false between invalidateCaps and reviveCaps). */
    public boolean capsValid() {
        return valid;
    }
}
