// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.memory.MemoryModuleType: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> f_26359_ = new MemoryModuleType<>("home");
    public static final MemoryModuleType<WalkTarget> f_26370_ = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<Long> f_26325_ = new MemoryModuleType<>("heard_bell_time");

    private final String name;

    /**
     * Types are not registered here; Minecraft registers each one, and its toString reads the
     * registry key.
     */
    public MemoryModuleType(String name) { this.name = name; }

    @Override public String toString() { return "minecraft:" + name; }
}
