// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.OwnableEntity: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public interface OwnableEntity {
    UUID m_21805_();

    Level m_9236_();

    default LivingEntity m_269323_() {
        UUID id = m_21805_();
        if (id == null || m_9236_() == null) return null;
        return m_9236_().m_46003_(id);
    }
}
