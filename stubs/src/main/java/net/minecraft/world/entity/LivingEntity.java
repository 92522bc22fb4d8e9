// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (with Forge 47's event hooks): only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * Health is a plain field here, not synched data as in Minecraft, so a client does not see it
     * change.
     */
    private float health;
    private float absorption;
    private int airSupply = 300;
    private int arrowCount;
    private int stingerCount;
    protected boolean f_20890_;          // dead
    public float f_20883_, f_20884_;     // body rotation, old
    public float f_20885_, f_20886_;     // head rotation, old
    public boolean f_20911_;             // swinging
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;                 // swing time
    public int f_20916_;                 // hurt time
    public int f_20917_;                 // hurt duration
    public int f_20919_;                 // death time
    public float f_20920_, f_20921_;     // attack anim, old and current
    public float f_20900_, f_20901_, f_20902_;  // strafe, up, forward input
    protected int f_20889_;              // ticks since last hurt by a player
    protected Player f_20888_;           // last hurting player
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean fallFlying;
    protected float f_20903_;            // last hurt amount
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;
    private int lerpSteps;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.m_22297_(type);
        if (supplier == null) supplier = defaultSupplier().m_22265_();
        this.attributes = new AttributeMap(supplier);
        this.health = m_21233_();
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.f_41583_);
        this.f_20885_ = m_146908_();
    }

    @Override protected void m_8097_() {}
    protected boolean f_20899_;          // jumping
    public void m_6862_(boolean jumping) { this.f_20899_ = jumping; }

    /** Host-internal: attributes for a type nobody registered a supplier for. */
    protected AttributeSupplier.Builder defaultSupplier() { return m_21183_(); }

    public static AttributeSupplier.Builder m_21183_() {
        AttributeSupplier.Builder b = AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
        // Forge's own list also has nametag distance and step height; here only these two are
        // added, and only when registered.
        if (ForgeMod.SWIM_SPEED.isPresent()) b.m_22266_(ForgeMod.SWIM_SPEED.get());
        if (ForgeMod.ENTITY_GRAVITY.isPresent()) b.m_22266_(ForgeMod.ENTITY_GRAVITY.get());
        return b;
    }

    // --- attributes and health ---
    public AttributeMap m_21204_() { return attributes; }
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }
    public float m_21223_() { return health; }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0) return;
        float h = m_21223_();
        if (h > 0.0F) m_21153_(h + amount);
    }
    public int m_21230_() { return (int) Math.floor(attributes.m_22171_(Attributes.f_22284_) ? m_21133_(Attributes.f_22284_) : 0.0); }
    public float m_6103_() { return absorption; }
    public void m_7911_(float amount) { this.absorption = Math.max(0.0F, amount); }
    public boolean m_21224_() { return m_21223_() <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }
    public int m_6062_() { return 300; }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { this.airSupply = air; }
    public int m_21234_() { return arrowCount; }
    public void m_21317_(int count) { this.arrowCount = count; }
    public int m_21235_() { return stingerCount; }
    public void m_21321_(int count) { this.stingerCount = count; }
    public boolean m_6162_() { return false; }
    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_6094_() { return m_6084_() && !m_5833_() && !m_6147_(); }
    private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();
    public net.minecraft.world.entity.ai.Brain<?> m_6274_() { return brain; }
    public MobType m_6336_() { return MobType.f_21640_; }
    public boolean m_6040_() { return false; }
    public boolean m_5789_() { return m_6084_(); }
    public boolean m_6126_() { return false; }
    public boolean m_6147_() { return false; }
    public boolean m_21255_() { return fallFlying; }
    /** Host-internal: sets what m_21255_ reports. */
    public void setFallFlying(boolean flying) { this.fallFlying = flying; }
    public boolean m_5803_() { return false; }
    /**
     * Fixed here; in Minecraft LivingEntity leaves this abstract for each kind of entity to
     * decide.
     */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public float m_21324_(float partial) {
        float d = f_20921_ - f_20920_;
        if (d < 0.0F) d++;
        return f_20920_ + d * partial;
    }
    protected float m_6121_() { return 1.0F; }
    @Override public float m_6100_() { return m_6162_() ? 1.5F : 1.0F; }
    /**
     * Both sounds are null here, where Minecraft gives the generic hurt and death sounds.
     */
    protected SoundEvent m_7975_(DamageSource source) { return null; }
    protected SoundEvent m_5592_() { return null; }
    @Override public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }
    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }
    /** lerpTo: the place the server sent is reached over that many ticks, in aiStep, after the old place is kept. */
    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        lerpX = x; lerpY = y; lerpZ = z; lerpYRot = yRot; lerpXRot = xRot; lerpSteps = steps;
    }

    /** stopRiding: a living rider is set down where the vehicle says (getDismountLocationForPassenger). */
    @Override
    public void m_8127_() {
        Entity vehicle = m_20202_();
        super.m_8127_();
        if (vehicle != null && vehicle != m_20202_() && !m_213877_() && m_9236_() != null && !m_9236_().f_46443_) {
            Vec3 at = vehicle.m_7688_(this);
            if (at != null) m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }

    // --- combat memory ---
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    public void m_6703_(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = f_19797_;
    }
    public LivingEntity m_21214_() { return lastHurtMob; }
    public int m_21215_() { return lastHurtMobTimestamp; }
    public void m_21335_(Entity target) {
        this.lastHurtMob = target instanceof LivingEntity living ? living : null;
        this.lastHurtMobTimestamp = f_19797_;
    }
    public boolean m_7327_(Entity target) {
        m_21335_(target);
        return false;
    }

    // --- effects ---
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }
    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }
    /**
     * Only the event decides here; Minecraft also turns regeneration and poison away from undead.
     */
    public boolean m_7301_(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DENY;
    }
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            effect.m_19544_().m_6385_(this, attributes, effect.m_19564_());
            return true;
        }
        if (old.m_19558_(effect)) {
            effect.m_19544_().m_6385_(this, attributes, old.m_19564_());
            return true;
        }
        return false;
    }
    public MobEffectInstance m_6234_(MobEffect effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) effect.m_6386_(this, attributes, removed.m_19564_());
        return removed;
    }
    public boolean m_21195_(MobEffect effect) {
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect))) return false;
        return m_6234_(effect) != null;
    }
    public boolean m_21219_() {
        if (level() == null || level().f_46443_) return false;
        boolean any = false;
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) any |= m_21195_(effect);
        return any;
    }
    private Level level() { return m_9236_(); }
    protected void m_21217_() {
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance == null) continue;
            // The update callback is empty here, so when a hidden weaker effect takes over,
            // attributes are not refreshed as Minecraft does, and no effect particles are made
            // either.
            if (!instance.m_19552_(this, () -> {})) {
                if (!MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance))) {
                    activeEffects.remove(effect);
                    effect.m_6386_(this, attributes, instance.m_19564_());
                }
            }
        }
    }

    // --- equipment and hands ---
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_6844_(EquipmentSlot.MAINHAND) : m_6844_(EquipmentSlot.OFFHAND);
    }
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    /**
     * Empty here; in Minecraft these tell watching clients that the item in that slot broke.
     */
    public void m_21166_(EquipmentSlot slot) {}
    public void m_21190_(InteractionHand hand) {}

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // Minecraft restarts the swing only when none is under way or half of it is done, and
        // tells watchers; here every call restarts it.
        this.f_20911_ = true;
        this.f_20913_ = 0;
        this.f_20912_ = hand;
    }
    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }

    public boolean m_6117_() { return !useItem.m_41619_(); }
    public ItemStack m_21211_() { return useItem; }
    public InteractionHand m_7655_() { return usedHand; }
    public int m_21212_() { return useItemRemaining; }
    public int m_21252_() { return m_6117_() ? useItem.m_41720_().m_8105_(useItem) - useItemRemaining : 0; }
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        // No Forge item-use-start event is posted, so nothing can change the duration or cancel
        // the use, and a zero duration is not turned away as in Minecraft.
        if (stack.m_41619_() || m_6117_()) return;
        this.useItem = stack;
        this.usedHand = hand;
        this.useItemRemaining = stack.m_41720_().m_8105_(stack);
    }
    public void m_5810_() {
        // Minecraft first posts Forge's cancelable use-stop event; here the item always gets its
        // release call.
        if (!useItem.m_41619_()) useItem.m_41720_().m_5551_(useItem, m_9236_(), this, useItemRemaining);
        m_21253_();
    }
    public void m_21253_() {
        this.useItem = ItemStack.f_41583_;
        this.useItemRemaining = 0;
    }

    // --- damage ---
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // No armor, shield, helmet or fire-resistance handling and no hurt sound here: the amount
        // reaches m_6475_ as given.
        if (m_6673_(source)) return false;
        if (m_9236_() != null && m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        boolean cooled = true;
        if ((float) f_19802_ > 10.0F) {
            if (amount <= f_20903_) return false;
            m_6475_(source, amount - f_20903_);
            f_20903_ = amount;
            cooled = false;
        } else {
            f_20903_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (attacker instanceof Player player) {
            f_20889_ = 100;
            f_20888_ = player;
        }
        if (cooled) {
            f_19864_ = true;
            if (attacker != null && attacker != this) {
                double dx = attacker.m_20185_() - m_20185_(), dz = attacker.m_20189_() - m_20189_();
                m_147240_(0.4, dx, dz);
            }
        }
        // No totem check comes first, unlike Minecraft, so nothing can save the entity here.
        if (m_21224_()) m_6667_(source);
        return true;
    }
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0) return;
        // Minecraft lowers the amount by armor and protection enchantments before absorption takes
        // its share; here absorption is the only cut.
        float afterAbsorb = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - afterAbsorb));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorb);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        afterAbsorb = damage.getAmount();
        if (afterAbsorb != 0.0F) m_21153_(m_21223_() - afterAbsorb);
    }
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        this.f_20890_ = true;
        Entity killer = source.m_7639_();
        if (killer instanceof LivingEntity living) living.m_21335_(this);
        // Kill score, the wither rose and the death entity event of Minecraft are left out.
        if (m_9236_() != null && !m_9236_().f_46443_) m_6668_(source);
        m_20124_(Pose.DYING);
    }
    protected void m_6668_(DamageSource source) {
        captureDrops(new ArrayList<>());
        boolean recent = f_20889_ > 0;
        if (m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46135_)) {
            // Looting is always zero and equipment is never dropped here, both unlike Minecraft.
            m_7625_(source, recent);
            m_7472_(source, 0, recent);
        }
        m_21226_();
        Collection<ItemEntity> drops = captureDrops(null);
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, 0, recent);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            for (ItemEntity drop : event.getDrops()) m_9236_().m_7967_(drop);
        }
    }
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {}
    /** dropFromLootTable: a plain read of data/<ns>/loot_tables/entities/<path>.json; each pool's rolls pick item entries by weight, with a set_count's constant count. */
    protected void m_7625_(DamageSource source, boolean recentlyHit) {
        // Unlike a real loot table, conditions, other functions, non-item and nested entries,
        // looting and luck are ignored, and rolls or counts given as ranges fall back to 1; a pick
        // that lands on a non-item entry drops nothing, yet its weight still counts.
        ResourceLocation type = EntityType.m_20613_(m_6095_());
        if (type == null) return;
        java.io.InputStream in = LivingEntity.class.getClassLoader().getResourceAsStream("data/" + type.m_135827_() + "/loot_tables/entities/" + type.m_135815_() + ".json");
        if (in == null) return;
        com.google.gson.JsonObject table;
        try (java.io.Reader reader = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
            table = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException | RuntimeException e) {
            return;
        }
        if (!table.has("pools")) return;
        for (com.google.gson.JsonElement p : table.getAsJsonArray("pools")) {
            com.google.gson.JsonObject pool = p.getAsJsonObject();
            com.google.gson.JsonArray entries = pool.has("entries") ? pool.getAsJsonArray("entries") : new com.google.gson.JsonArray();
            int total = 0;
            for (com.google.gson.JsonElement e : entries) total += e.getAsJsonObject().has("weight") ? e.getAsJsonObject().get("weight").getAsInt() : 1;
            int rolls = pool.has("rolls") && pool.get("rolls").isJsonPrimitive() ? pool.get("rolls").getAsInt() : 1;
            for (int r = 0; r < rolls && total > 0; r++) {
                int pick = f_19796_.m_188503_(total);
                for (com.google.gson.JsonElement e : entries) {
                    com.google.gson.JsonObject entry = e.getAsJsonObject();
                    pick -= entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                    if (pick >= 0) continue;
                    if ("minecraft:item".equals(entry.get("type").getAsString())) {
                        int count = 1;
                        if (entry.has("functions")) for (com.google.gson.JsonElement f : entry.getAsJsonArray("functions")) {
                            com.google.gson.JsonObject fn = f.getAsJsonObject();
                            if ("minecraft:set_count".equals(fn.get("function").getAsString()) && fn.get("count").isJsonPrimitive()) count = fn.get("count").getAsInt();
                        }
                        net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.get("name").getAsString()));
                        if (item != null && count > 0) m_19983_(new ItemStack(item, count));
                    }
                    break;
                }
            }
        }
    }
    private boolean experienceConsumed;
    protected void m_21226_() {
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level && !m_217046_() && (m_6124_()
                || f_20889_ > 0 && m_6149_() && level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46135_))) {
            int reward = net.minecraftforge.event.ForgeEventFactory.getExperienceDrop(this, f_20888_, m_213860_());
            if (reward > 0) ExperienceOrb.m_147082_(level, m_20182_(), reward);
        }
    }
    public boolean m_217046_() { return experienceConsumed; }
    protected boolean m_6124_() { return false; }
    public int m_213860_() { return 0; }
    public boolean m_6149_() { return true; }
    @Override
    public void m_6074_() { m_6469_(m_269291_().genericKill(), Float.MAX_VALUE); }
    protected void m_6153_() {
        ++f_20919_;
        // Minecraft also sends the poof-particle event before removal; here the entity just goes.
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }
    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - (attributes.m_22171_(Attributes.f_22278_) ? m_21133_(Attributes.f_22278_) : 0.0);
        if (strength <= 0.0) return;
        this.f_19812_ = true;
        Vec3 v = m_20184_();
        double len = Math.sqrt(x * x + z * z);
        Vec3 push = len < 1.0E-7 ? Vec3.f_82478_ : new Vec3(x / len * strength, 0.0, z / len * strength);
        m_20334_(v.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_, v.f_82481_ / 2.0 - push.f_82481_);
    }
    /**
     * Falls never hurt here; Minecraft deals damage for the distance beyond the safe fall height.
     */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    // --- tick ---
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        this.f_20884_ = f_20883_;
        this.f_20886_ = f_20885_;
        this.f_20920_ = f_20921_;
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        if (f_20889_ > 0) f_20889_--; else f_20888_ = null;
        // Fixed at 6 ticks here; Minecraft shortens it with haste and lengthens it with mining
        // fatigue.
        if (f_20911_ && ++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        if (m_6117_()) useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useItemRemaining);   // the item's use tick while held
        // This runs on both sides with no Forge use-tick or use-finish event; in Minecraft only
        // the server finishes a use.
        if (m_6117_() && --useItemRemaining <= 0) {
            ItemStack done = useItem.m_41720_().m_5922_(useItem, m_9236_(), this);
            if (done != useItem) m_21008_(usedHand, done);
            m_21253_();
        }
        if (!m_9236_().f_46443_ && m_6060_() && m_20094_() % 20 == 0 && !m_21023_(net.minecraft.world.effect.MobEffects.f_19607_)) {
            m_6469_(m_269291_().m_269387_(), 1.0F);   // burning hurts once a second
        }
        if (m_21224_()) m_6153_();
        if (!m_9236_().f_46443_) m_21217_();
        m_8107_();
    }
    public void m_8107_() {
        if (lerpSteps > 0) {
            m_6034_(m_20185_() + (lerpX - m_20185_()) / lerpSteps, m_20186_() + (lerpY - m_20186_()) / lerpSteps, m_20189_() + (lerpZ - m_20189_()) / lerpSteps);
            m_146922_(m_146908_() + net.minecraft.util.Mth.m_14177_(lerpYRot - m_146908_()) / lerpSteps);
            m_146926_(m_146909_() + (lerpXRot - m_146909_()) / lerpSteps);
            lerpSteps--;
        }
        // The input is handed on, but m_7023_ never reads it, so strafe, up and forward values
        // move nothing here.
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    }
    /** travel: no physics here; the entity moves by its motion, which then dies away (no gravity, no collisions). */
    public void m_7023_(Vec3 input) {
        Vec3 motion = m_20184_();
        if (motion.m_82556_() < 1.0E-6) {
            if (motion.m_82556_() > 0.0) m_20256_(Vec3.f_82478_);
            return;
        }
        m_6478_(MoverType.SELF, motion);
        m_20256_(motion.m_82490_(0.8));
    }

    // --- save and load ---
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128350_("AbsorptionAmount", m_6103_());
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) effects.add(e.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", effects);
        }
        tag.m_128379_("FallFlying", fallFlying);
        if (this instanceof Player) return;   // a player's equipment lives in its inventory
        // Minecraft's LivingEntity saves no equipment; Mob writes ArmorItems and HandItems lists
        // instead of this Equipment list keyed by slot name.
        ListTag items = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (stack.m_41619_()) continue;
            CompoundTag item = stack.m_41739_(new CompoundTag());
            item.m_128359_("Slot", slot.name());
            items.add(item);
        }
        if (!items.isEmpty()) tag.m_128365_("Equipment", items);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9)) attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance e = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (e != null) activeEffects.put(e.m_19544_(), e);
            }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        this.f_20916_ = tag.m_128448_("HurtTime");
        this.f_20919_ = tag.m_128448_("DeathTime");
        this.fallFlying = tag.m_128471_("FallFlying");
        if (tag.m_128425_("Equipment", 9)) {
            ListTag items = tag.m_128437_("Equipment", 10);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag item = items.m_128728_(i);
                try {
                    EquipmentSlot slot = EquipmentSlot.valueOf(item.m_128461_("Slot"));
                    m_8061_(slot, ItemStack.m_41712_(item));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }
}
