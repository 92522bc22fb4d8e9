// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.Villager: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.npc;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    /**
     * Only these three memory types are registered in this stub, where Minecraft's villager brain
     * has many more.
     */
    private final Brain<Villager> brain = new Brain<>(List.of(MemoryModuleType.f_26359_, MemoryModuleType.f_26370_, MemoryModuleType.f_26325_));
    private final GossipContainer gossips = new GossipContainer();
    private int unhappyCounter;

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    @Override public Brain<Villager> m_6274_() { return brain; }
    public GossipContainer m_35517_() { return gossips; }
    public void m_35319_(int ticks) { this.unhappyCounter = ticks; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (unhappyCounter > 0) unhappyCounter--;
    }
}
