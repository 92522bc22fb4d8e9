// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.NeutralMob: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int m_6784_();
    void m_7870_(int ticks);
    UUID m_6120_();
    void m_6925_(UUID target);
    void m_6825_();
}
