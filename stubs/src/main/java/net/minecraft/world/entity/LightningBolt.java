// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LightningBolt: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }
    public boolean visualOnly() { return visualOnly; }
    public ServerPlayer m_147158_() { return cause; }
    public void m_20879_(ServerPlayer cause) { this.cause = cause; }

    @Override protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Minecraft's bolt also thunders, lights fire and strikes nearby entities; this one only
        // counts down, then vanishes.
        if (--life < 0) m_146870_();
    }
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
}
