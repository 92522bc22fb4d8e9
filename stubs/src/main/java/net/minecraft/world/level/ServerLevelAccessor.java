// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ServerLevelAccessor: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
    net.minecraft.server.level.ServerLevel m_6018_();
}
