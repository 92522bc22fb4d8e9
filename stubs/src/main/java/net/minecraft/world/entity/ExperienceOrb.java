// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ExperienceOrb: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    /** award: one orb carrying the whole amount. */
    public static void m_147082_(ServerLevel level, Vec3 pos, int amount) {
        if (amount > 0) level.m_7967_(new ExperienceOrb(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, amount));
    }

    @Override protected void m_8097_() {}
    @Override public boolean m_6097_() { return false; }

    /** playerTouch: the orb's experience is added to the player's total. */
    @Override
    public void m_6123_(net.minecraft.world.entity.player.Player player) {
        if (m_9236_().f_46443_ || m_213877_()) return;
        // Unlike Minecraft, there is no pickup delay, no repair of mending gear and no level-up:
        // the value is only added to this one field.
        player.f_36079_ += value;
        m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (++age >= 6000) m_146870_();
    }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128376_("Age", (short) age); tag.m_128376_("Value", (short) value); }
    @Override protected void m_7378_(CompoundTag tag) { age = tag.m_128448_("Age"); value = tag.m_128448_("Value"); }
}
