// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity (with Forge 47's lifespan): only what Inkwright uses; not the real class.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    private UUID owner;
    public final float f_31983_;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.f_31983_ = f_19796_.m_188501_() * (float) Math.PI * 2.0F;
        m_146922_(f_19796_.m_188501_() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        // Starts at rest in this stub; Minecraft's five-argument constructor gives a small random
        // sideways push and 0.2 upward.
        this(level, x, y, z, stack, 0.0, 0.0, 0.0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        // Lifespan stays 6000 whatever the stack, where Forge takes it from the item's entity
        // lifespan.
        m_32045_(stack);
    }

    @Override protected void m_8097_() {}

    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { this.item = stack == null ? ItemStack.f_41583_ : stack; }
    public int m_32059_() { return age; }
    public void m_32010_(int delay) { this.pickupDelay = delay; }
    public void m_32060_() { this.pickupDelay = 10; }
    public void m_32061_() { this.pickupDelay = 0; }
    public void m_149678_() { this.age = -32768; }
    public void m_32052_(UUID thrower) { this.thrower = thrower; }
    public float m_32008_(float partial) { return (age + partial) / 20.0F + f_31983_; }
    @Override public boolean m_6097_() { return false; }

    /** playerTouch: the player picks the stack up once the pickup delay has run out. */
    @Override
    public void m_6123_(net.minecraft.world.entity.player.Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0 || m_213877_()) return;
        if (owner != null && !owner.equals(player.m_20148_())) return;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.EntityItemPickupEvent(player, this))) return;
        int before = item.m_41613_();
        player.m_150109_().m_36054_(item);
        if (item.m_41613_() < before) player.m_7938_(this, before - item.m_41613_());
        if (item.m_41619_()) m_146870_();
    }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) { m_146870_(); return; }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (age != -32768) age++;
        // Expires without posting Forge's item-expire event, so nothing can extend the lifespan.
        if (!m_9236_().f_46443_ && age >= lifespan) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // No Health is saved or read here, unlike Minecraft.
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (owner != null) tag.m_128362_("Owner", owner);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) this.pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Lifespan")) this.lifespan = tag.m_128451_("Lifespan");
        if (tag.m_128403_("Thrower")) this.thrower = tag.m_128342_("Thrower");
        if (tag.m_128403_("Owner")) this.owner = tag.m_128342_("Owner");
        m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (item.m_41619_()) m_146870_();
    }
}
