/*
 * A hitbox segment of a MagmaSerpent that holds its index, a resizable size and a weight. Damage
 * is not applied to the part itself but passed to the parent's hurtPart along with this part. The
 * part keeps no synced or saved data, reports its stored size for every pose, and counts its
 * parent as the same entity.
 */
package dev.evrevik.inkwright.common.entity.serpent;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.entity.PartEntity;

/**
 * One hitbox segment of a {@link MagmaSerpent}; damage taken is handed to the parent.
 */
public class SerpentPart extends PartEntity<MagmaSerpent> {

    private final int index;
    private EntityDimensions size;
    private float weight;

    public SerpentPart(MagmaSerpent parent, int index, float width, float height, float weight) {
        super(parent);
        this.index = index;
        this.size = EntityDimensions.m_20395_(width, height);
        this.weight = weight;
        // Runs after size is set because m_6972_ returns this.size; resize keeps the same order.
        this.m_6210_();
    }

    public int index() { return index; }

    public float weight() { return weight; }

    void resize(float width, float height, float weight) {
        this.size = EntityDimensions.m_20395_(width, height);
        this.weight = weight;
        this.m_6210_();
    }

    // Parts keep no synced data and save nothing.
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag nbt) {}
    @Override protected void m_7380_(CompoundTag nbt) {}

    @Override public boolean m_6087_() { return true; }

    @Override
    @Nullable
    public ItemStack m_142340_() {
        return this.getParent().m_142340_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // If m_6673_ holds for the source, the parent is never called and the hit returns false.
        return !this.m_6673_(source) && this.getParent().hurtPart(this, source, amount);
    }

    @Override
    public boolean m_7306_(Entity other) {
        return this == other || this.getParent() == other;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return this.size;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
