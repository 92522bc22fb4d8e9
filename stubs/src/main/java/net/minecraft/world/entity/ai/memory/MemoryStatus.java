// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.memory.MemoryStatus: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT, VALUE_ABSENT, REGISTERED
}
