// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (with Forge 47's additions): only what Inkwright uses; not the real class.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData f_36097_ = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public AbstractContainerMenu f_36096_;
    public int f_36078_;        // experience level
    public int f_36079_;        // total experience
    public float f_36080_;      // progress to next level
    protected int f_36081_;     // attack strength ticker
    private Pose forcedPose;
    private int partsShown = 0x7F;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        if (pos != null) this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
        this.m_20084_(profile != null && profile.getId() != null ? profile.getId() : m_20148_());
    }

    @Override
    protected AttributeSupplier.Builder defaultSupplier() { return m_36340_(); }

    public static AttributeSupplier.Builder m_36340_() {
        AttributeSupplier.Builder b = LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
        if (ForgeMod.BLOCK_REACH.isPresent()) b.m_22266_(ForgeMod.BLOCK_REACH.get());
        if (ForgeMod.ENTITY_REACH.isPresent()) b.m_22266_(ForgeMod.ENTITY_REACH.get());
        return b;
    }

    public GameProfile m_36316_() { return gameProfile; }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile == null ? "Player" : gameProfile.getName()); }
    @Override public String m_6302_() { return gameProfile == null ? "Player" : gameProfile.getName(); }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return f_36097_; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    public boolean m_7500_() { return abilities.f_35937_; }
    @Override public boolean m_5833_() { return false; }
    public boolean m_7578_() { return false; }
    @Override public boolean m_5789_() { return !m_5833_() && !m_7500_() && super.m_5789_(); }
    public boolean m_150108_() { return false; }
    public boolean m_36341_() { return m_6144_(); }
    /**
     * Always true here, while the real class refuses when both players share a team that has
     * friendly fire turned off.
     */
    public boolean m_7099_(Player other) { return true; }
    /**
     * Every part counts as shown and partsShown has no setter, unlike the real class, which reads
     * the shown parts from synced entity data set by the client's skin options.
     */
    public boolean m_36170_(PlayerModelPart part) { return (partsShown & (1 << part.ordinal())) != 0; }
    public void m_6885_() {}
    @Override public void m_213846_(Component message) {}
    /**
     * Unlike the real class, which leaves the invulnerable ability to hurt and here checks only
     * the drowning, fall, fire and freeze damage game rules, this stub tests the ability here and
     * consults no game rules.
     */
    @Override
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        if (super.m_6673_(source)) return true;
        return abilities.f_35934_ && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_)
                && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }
    public void m_5661_(Component message, boolean overlay) {}
    /**
     * Only the build ability decides here; the real class also lets an item with matching
     * adventure-mode place tags be used when building is not allowed.
     */
    public boolean m_36204_(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        return abilities.f_35938_;
    }
    public void m_36246_(Stat<?> stat) {}
    public void m_7938_(Entity entity, int count) {}

    // --- Forge ---
    public void setForcedPose(Pose pose) { this.forcedPose = pose; if (pose != null) m_20124_(pose); }
    public Pose getForcedPose() { return forcedPose; }
    public double getBlockReach() {
        if (ForgeMod.BLOCK_REACH.isPresent() && m_21204_().m_22171_(ForgeMod.BLOCK_REACH.get())) {
            double range = m_21133_(ForgeMod.BLOCK_REACH.get());
            return range == 0 ? 0 : range + (m_7500_() ? 0.5 : 0);
        }
        return 4.5;
    }
    public double getEntityReach() {
        if (ForgeMod.ENTITY_REACH.isPresent() && m_21204_().m_22171_(ForgeMod.ENTITY_REACH.get())) {
            double range = m_21133_(ForgeMod.ENTITY_REACH.get());
            return range == 0 ? 0 : range + (m_7500_() ? 3 : 0);
        }
        return 3.0;
    }

    // --- experience, food, attack ---
    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_ && !m_9236_().f_46443_) f_36097_.m_38703_(exhaustion);
    }
    /** Ticks for a full swing: the attack speed attribute is swings per second. */
    public float m_36333_() { return (float) (20.0 / (m_21204_().m_22171_(Attributes.f_22283_) ? m_21133_(Attributes.f_22283_) : 4.0)); }
    public float m_36403_(float partial) { return Math.max(0.0F, Math.min(1.0F, (f_36081_ + partial) / m_36333_())); }
    public void m_36334_() { this.f_36081_ = 0; }

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        if (m_9236_().f_46443_) { m_6674_(InteractionHand.MAIN_HAND); return null; }
        ItemEntity drop = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        drop.m_32010_(40);
        if (includeThrower) drop.m_32052_(m_20148_());
        drop.m_20256_(m_20154_().m_82490_(0.3));
        m_9236_().m_7967_(drop);
        return drop;
    }

    // --- equipment lives in the inventory ---
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, s);
            case OFFHAND -> inventory.f_35976_.set(0, s);
            default -> inventory.f_35975_.set(slot.m_20749_(), s);
        }
    }
    @Override
    public Iterable<ItemStack> m_6168_() { return inventory.f_35975_; }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6F, 0.6F);
            case SLEEPING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            case CROUCHING -> EntityDimensions.m_20395_(0.6F, 1.5F);
            case DYING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            default -> EntityDimensions.m_20395_(0.6F, 1.8F);
        };
    }

    @Override
    public void m_8119_() {
        // Forge posts the player tick events around the player's own tick, on both sides.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        inventory.tick();
        f_36081_++;
        if (!m_9236_().f_46443_) {
            f_36097_.tick();
            if (m_6084_() && !m_5833_()) {
                for (Entity touched : m_9236_().m_45933_(this, m_20191_().m_82377_(1.0, 0.5, 1.0))) touched.m_6123_(this);
            }
        }
        cooldowns.m_41518_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        f_36097_.m_38719_(tag);
        abilities.m_35945_(tag);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36080_ = tag.m_128457_("XpP");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        f_36097_.m_38715_(tag);
        abilities.m_35950_(tag);
    }
}
