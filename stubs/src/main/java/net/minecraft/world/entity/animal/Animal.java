// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Animal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public boolean m_27593_() { return inLove > 0; }
    public void m_27594_() { this.inLove = 0; }
    public void m_27595_(Player player) {
        // Sets only the timer and the cause in this stub; Minecraft also broadcasts the entity
        // event that makes hearts appear.
        this.inLove = 600;
        if (player != null) this.loveCause = player.m_20148_();
    }

    @Override
    public void m_8107_() {
        if (m_146764_() != 0) inLove = 0;
        if (inLove > 0) inLove--;
        super.m_8107_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("InLove", inLove);
        if (loveCause != null) tag.m_128362_("LoveCause", loveCause);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.inLove = tag.m_128451_("InLove");
        this.loveCause = tag.m_128403_("LoveCause") ? tag.m_128342_("LoveCause") : null;
    }
}
