// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.Brain: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/** Memories only; no behaviours run here. Only registered memory types hold values, as in the real brain. */
public class Brain<E extends LivingEntity> {
    private final Set<MemoryModuleType<?>> registered = new HashSet<>();
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public Brain() {}

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes) {
        registered.addAll(memoryTypes);
    }

    public boolean m_21874_(MemoryModuleType<?> type) { return memories.get(type) != null; }
    public <U> void m_21936_(MemoryModuleType<U> type) { if (registered.contains(type)) memories.put(type, null); }
    /**
     * An empty collection is stored here as a value; the real Brain erases the memory instead.
     */
    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        if (registered.contains(type)) memories.put(type, value);
    }
    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) {
        if (!registered.contains(type)) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return Optional.ofNullable((U) memories.get(type));
    }
    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        if (!registered.contains(type)) return false;
        Object value = memories.get(type);
        return switch (status) {
            case REGISTERED -> true;
            case VALUE_PRESENT -> value != null;
            case VALUE_ABSENT -> value == null;
        };
    }
}
