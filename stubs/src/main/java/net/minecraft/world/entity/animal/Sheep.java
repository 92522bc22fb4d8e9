// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Sheep: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    /**
     * Color and the sheared flag are plain fields here, while Minecraft keeps both in one synced
     * entity-data byte.
     */
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(net.minecraft.world.entity.EntityType<? extends Sheep> type, Level level) { super(type, level); }

    public DyeColor m_29874_() { return color; }
    public void m_29878_(boolean sheared) { this.sheared = sheared; }
    public boolean m_6220_() { return m_6084_() && !sheared && !m_6162_(); }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Sheared", sheared);
        tag.m_128344_("Color", (byte) color.ordinal());
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.sheared = tag.m_128471_("Sheared");
        int c = tag.m_128445_("Color");
        DyeColor[] all = DyeColor.values();
        this.color = c >= 0 && c < all.length ? all[c] : DyeColor.WHITE;
    }
}
