// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    private final BodyRotationControl bodyRotationControl;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private boolean leftHanded;
    private Entity leashHolder;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.bodyRotationControl = m_7560_();
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) m_8099_();
    }

    @Override
    protected AttributeSupplier.Builder defaultSupplier() { return m_21552_(); }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {}
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }
    protected BodyRotationControl m_7560_() { return new BodyRotationControl(this); }

    public PathNavigation m_21573_() { return f_21344_; }
    public LookControl m_21563_() { return f_21365_; }
    public MoveControl m_21566_() { return f_21342_; }
    public int m_8132_() { return 40; }

    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    public void m_21530_() { this.persistenceRequired = true; }
    public boolean m_8023_() { return false; }
    public boolean m_6785_(double distanceSqr) { return true; }
    protected boolean m_8028_() { return false; }
    public boolean m_21525_() { return noAi; }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public void m_21553_(boolean can) { this.canPickUpLoot = can; }
    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }
    @Override public HumanoidArm m_5737_() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    private final Map<net.minecraft.world.level.pathfinder.BlockPathTypes, Float> pathfindingMalus = new java.util.EnumMap<>(net.minecraft.world.level.pathfinder.BlockPathTypes.class);
    public void m_21441_(net.minecraft.world.level.pathfinder.BlockPathTypes type, float malus) { pathfindingMalus.put(type, malus); }
    /**
     * Returns the base as is; the real Mob adds one to three per droppable equipped item when that
     * base is positive.
     */
    @Override public int m_213860_() { return f_21364_; }
    public boolean m_21523_() { return leashHolder != null; }

    /**
     * Returns data untouched; the real Mob also adds a random follow-range modifier and rolls
     * left-handedness here.
     */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        return data;
    }
    public boolean m_6914_(LevelReader level) { return true; }

    protected SoundEvent m_7515_() { return null; }
    protected void m_8024_() {}

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_6084_()) return InteractionResult.PASS;
        return m_6071_(player, hand);
    }
    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    public boolean m_7327_(Entity target) {
        float damage = (float) (m_21204_().m_22171_(Attributes.f_22281_) ? m_21133_(Attributes.f_22281_) : 0.0);
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hit) m_21335_(target);
        return hit;
    }

    @Override
    public void m_8107_() {
        if (!m_21525_() && m_9236_() != null && !m_9236_().f_46443_) m_8024_();
        super.m_8107_();
    }

    /**
     * Saves only these flags; the real Mob also writes equipment, drop chances, leash and death
     * loot table.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("LeftHanded", leftHanded);
        if (noAi) tag.m_128379_("NoAI", true);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        this.leftHanded = tag.m_128471_("LeftHanded");
        this.noAi = tag.m_128471_("NoAI");
    }
}
