// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Bee: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class Bee extends Animal implements NeutralMob {
    private int remainingAngerTime;
    private UUID angerTarget;

    public Bee(net.minecraft.world.entity.EntityType<? extends Bee> type, Level level) { super(type, level); }

    @Override public int m_6784_() { return remainingAngerTime; }
    @Override public void m_7870_(int ticks) { this.remainingAngerTime = ticks; }
    @Override public UUID m_6120_() { return angerTarget; }
    @Override public void m_6925_(UUID target) { this.angerTarget = target; }
    /**
     * Starting the anger timer sets it to zero in this stub, whereas Minecraft's bee sets a random
     * span of 20 to 39 seconds.
     */
    @Override public void m_6825_() { this.remainingAngerTime = 0; }
}
