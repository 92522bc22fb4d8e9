// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.Boat: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    /**
     * Riders may board underwater here, unlike in the real boat.
     */
    @Override protected boolean m_7310_(Entity passenger) { return m_20197_().size() < 2; }
    @Override public boolean m_6087_() { return !m_213877_(); }
}
