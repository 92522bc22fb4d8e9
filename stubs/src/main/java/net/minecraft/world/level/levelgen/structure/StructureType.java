// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureType: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.structure;

public interface StructureType<S extends Structure> {
    com.mojang.serialization.Codec<S> m_226884_();
}
