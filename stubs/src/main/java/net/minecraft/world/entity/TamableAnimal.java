// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TamableAnimal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID owner;
    private boolean tame;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override public UUID m_21805_() { return owner; }
    public void m_21816_(UUID owner) { this.owner = owner; }
    public boolean m_21824_() { return tame; }
    public void m_7105_(boolean tame) { this.tame = tame; }
    public boolean m_21827_() { return orderedToSit; }
    public void m_21839_(boolean sit) { this.orderedToSit = sit; }

    /** A tame animal is allied with its owner (and with whoever its owner is allied with). */
    @Override
    public boolean m_7307_(Entity other) {
        if (tame) {
            LivingEntity owner = m_269323_();
            if (other == owner) return true;
            if (owner != null) return owner.m_7307_(other);
        }
        return super.m_7307_(other);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Sitting", orderedToSit);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only a UUID Owner is read; the real class also converts a legacy string owner name.
        if (tag.m_128403_("Owner")) { this.owner = tag.m_128342_("Owner"); this.tame = true; }
        // The real class also sets the sitting pose from this flag.
        this.orderedToSit = tag.m_128471_("Sitting");
    }
}
