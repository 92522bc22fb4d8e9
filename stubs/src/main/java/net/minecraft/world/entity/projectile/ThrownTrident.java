// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrownTrident: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    /**
     * Empty here; the real class starts with a trident stack.
     */
    private ItemStack f_37555_ = ItemStack.f_41583_;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }

    @Override
    protected ItemStack m_7941_() { return f_37555_.m_41777_(); }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Trident", f_37555_.m_41739_(new CompoundTag()));
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("Trident", 10)) this.f_37555_ = ItemStack.m_41712_(tag.m_128469_("Trident"));
    }
}
