// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.AbstractHorse: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private boolean tamed;
    private UUID owner;

    protected AbstractHorse(net.minecraft.world.entity.EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    public boolean m_30614_() { return tamed; }
    @Override public UUID m_21805_() { return owner; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tame", tamed);
        if (owner != null) tag.m_128362_("Owner", owner);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.tamed = tag.m_128471_("Tame");
        // An Owner saved as a name string is dropped in this stub, where Minecraft converts it to
        // a UUID.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
