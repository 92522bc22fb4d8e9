package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.mob.MobDefinition;
import dev.evrevik.inkwright.common.mob.MobLibrary;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.spell.Sfx;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The single living-mob entity type behind every json-forged enemy.
 *
 * <p>One [ForgedMobEntity] serves them all. What kind of mob it is is read from a
 * [MobDefinition] named in the entity's synched data, so adding a foe is a JSON
 * file and never a new class. The brain comes from the definition's [behaviour]
 * and [locomotion]; the body from its [attributes]; the look from its [vfx].</p>
 *
 * <p>The definition's effects play when the mob arrives, attacks, is hurt and
 * dies, and its ambient effect repeats while it lives.</p>
 */
public class ForgedMobEntity extends PathfinderMob {

    /** The id of the definition this entity is dressed as. */
    private static final EntityDataAccessor<String> DEFINITION =
            SynchedEntityData.m_135353_(ForgedMobEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Still drawing out. True from spawn and false once the show is done, so the
     * arrival clock knows when to start and only begins then.
     */
    private static final EntityDataAccessor<Boolean> ARRIVING =
            SynchedEntityData.m_135353_(ForgedMobEntity.class, EntityDataSerializers.f_135035_);

    /** Entity event sent when this mob lands a hit; starts the client attack flourish. */
    public static final byte EVENT_ATTACK = 60;

    /** Length of the arrival, in ticks. */
    public static final int ARRIVAL_TICKS = 15;

    /** Tick on which the arrival effect plays. */
    public static final int ARRIVAL_EFFECT_TICK = 2;

    /** Length of the death fall, in ticks. */
    public static final int DEATH_TICKS = 20;

    /**
     * Cached result of the library lookup for the id held in definitionOf; the two are always
     * written together in definition().
     */
    private MobDefinition definition;
    private String definitionOf = "";

    /** Client-side counter for the small attack flourish. */
    public int attackTicks;

    /**
     * Sets no definition. Goal setup bails out while none is found, so a bare instance has no
     * goals until setDefinition or a load runs apply().
     */
    public ForgedMobEntity(EntityType<? extends ForgedMobEntity> type, Level level) {
        super(type, level);
    }

    /** Wear a definition; the type draws the body, this draws the behaviour. */
    public static ForgedMobEntity wearing(String definitionId, EntityType<ForgedMobEntity> type, Level level) {
        ForgedMobEntity mob = new ForgedMobEntity(type, level);
        // Set before the mob joins a level, so stats, size and goals are in place from its first
        // tick.
        mob.setDefinition(definitionId);
        return mob;
    }

    /** Base attributes; each definition then replaces them in full. */
    public static AttributeSupplier.Builder attributes() {
        // Only placeholders: apply() overwrites damage and follow range, and the other listed
        // attributes, from the definition.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22281_, 0.0)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22280_, 0.6);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Empty until a definition is set. ARRIVING starts false and is not written to the save
        // tag, so a mob loaded from disk never replays its arrival.
        f_19804_.m_135372_(DEFINITION, "");
        f_19804_.m_135372_(ARRIVING, false);
    }

    /** True while the mob is still drawing out of the world. */
    public boolean arriving() {
        return f_19804_.m_135370_(ARRIVING);
    }

    /** The id of the definition in force, possibly empty before one is set. */
    public String definitionId() {
        return f_19804_.m_135370_(DEFINITION);
    }

    /**
     * The definition in force, looked up again from the library whenever its id
     * changes.
     */
    @Nullable
    public MobDefinition definition() {
        String id = definitionId();
        // Compares with the id the cache was filled for, so the library is asked again only after
        // the id changes or the cache is cleared.
        if (!id.equals(definitionOf)) {
            definition = MobLibrary.get(id);
            definitionOf = id;
        }
        return definition;
    }

    /** Put on a definition: set its id, then read its stats onto the body. */
    public void setDefinition(String id) {
        f_19804_.m_135381_(DEFINITION, id);
        // Cleared so the following apply() reads the library again.
        definitionOf = "";
        apply();
    }

    /** A new definition id arriving through synched data forces a fresh lookup and resize. */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // The definition id is the only key that changes the hitbox, so only it triggers the
        // resize.
        if (DEFINITION.equals(key)) {
            definitionOf = "";
            m_6210_();
        }
    }

    /**
     * Read the attributes onto the body, and keep the brain in step with the
     * behaviour. Re-run whenever the definition changes under living mob.
     */
    private void apply() {
        MobDefinition def = definition();
        if (def == null) return;

        // Every listed attribute is set outright, so values from an earlier definition do not
        // carry over.
        MobDefinition.Attributes a = def.attributes();
        set(Attributes.f_22276_, a.health());
        set(Attributes.f_22279_, a.speed());
        set(Attributes.f_22281_, a.damage());
        set(Attributes.f_22284_, a.armour());
        set(Attributes.f_22278_, a.knockback());
        set(Attributes.f_22277_, a.follow());

        m_21153_(m_21233_());
        // Resize after the attributes, since m_6972_ reads the same definition.
        m_6210_();

        // Goals are kept on the server only; the client has nothing to rebuild.
        if (!m_9236_().f_46443_) {
            // Every goal and target goal is dropped first (the predicate matches all), so a second
            // apply() does not stack goals from the old definition.
            f_21345_.m_262460_(g -> true);
            f_21346_.m_262460_(g -> true);
            m_8099_();
        }
    }

    private void set(Attribute attribute, double value) {
        // An attribute the body lacks is skipped rather than failing.
        AttributeInstance instance = m_21051_(attribute);
        if (instance != null) instance.m_22100_(value);
    }

    /**
     * The hitbox the definition asks for, in place of the shell's own size.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        MobDefinition def = definition();
        return def == null ? super.m_6972_(pose) : EntityDimensions.m_20395_(def.width(), def.height());
    }

    /**
     * Assemble this mob's brain from its definition. The goals are rebuilt to
     * match whichever definition was just read.
     */
    @SuppressWarnings("unchecked")
    protected void m_8099_() {
        MobDefinition def = definition();
        if (def == null) return;

        // Locomotion runs first because it swaps the move control and navigation the goals below
        // drive.
        applyLocomotion(def);

        // Swimmers look at players from 6 blocks, all others from 8.
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class,
                def.locomotion() == MobDefinition.Locomotion.SWIMMING ? 6.0F : 8.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        switch (def.behaviour()) {
            // PASSIVE only flees. NEUTRAL fights back once hurt. HOSTILE also seeks out players,
            // with retaliation ranked above the player search.
            case PASSIVE -> f_21345_.m_25352_(1, new PanicGoal(this, 1.35));
            case NEUTRAL -> {
                f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, true));
                f_21346_.m_25352_(1, new HurtByTargetGoal(this));
            }
            case HOSTILE -> {
                f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, false));
                f_21346_.m_25352_(1, new HurtByTargetGoal(this));
                f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
            }
            case STILL -> { /* no motive, no hunger: it only stands */ }
        }
    }

    /** Move control, path node and wander goal, as the locomotion mode asks. */
    private void applyLocomotion(MobDefinition def) {
        switch (def.locomotion()) {
            case GROUND -> {
                // Move control and navigation are replaced on every call, so a definition change
                // also changes how the mob moves.
                this.f_21342_ = new MoveControl(this);
                this.f_21344_ = new GroundPathNavigation(this, m_9236_());
                m_20242_(false);
                // STILL mobs get no wandering goal and, on the ground, no float goal either.
                if (def.behaviour() != MobDefinition.Behaviour.STILL) {
                    f_21345_.m_25352_(0, new FloatGoal(this));
                    f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, wander(def)));
                }
            }
            case FLYING -> {
                this.f_21342_ = new FlyingMoveControl(this, 20, true);
                this.f_21344_ = new FlyingPathNavigation(this, m_9236_());
                // The flag passed here is true only for flyers; GROUND sets it back to false.
                m_20242_(true);
                if (def.behaviour() != MobDefinition.Behaviour.STILL) {
                    f_21345_.m_25352_(6, new WaterAvoidingRandomFlyingGoal(this, wander(def)));
                }
            }
            case SWIMMING -> {
                this.f_21342_ = new MoveControl(this);
                this.f_21344_ = new WaterBoundPathNavigation(this, m_9236_());
                // Swimmers weight WATER at 0.
                m_21441_(BlockPathTypes.WATER, 0.0F);
                if (def.behaviour() != MobDefinition.Behaviour.STILL) {
                    f_21345_.m_25352_(6, new RandomSwimmingGoal(this, wander(def), 10));
                }
            }
        }
    }

    /** How fast an unprovoked wanderer moves: slower if it is a hunter by nature. */
    private static double wander(MobDefinition def) {
        // Hostile mobs wander at 0.8 and all others at 1.0.
        return def.behaviour() == MobDefinition.Behaviour.HOSTILE ? 0.8 : 1.0;
    }

    @Override
    public boolean m_6040_() {
        MobDefinition def = definition();
        // With no definition this answers false; the method below answers true.
        return def != null && def.locomotion() == MobDefinition.Locomotion.SWIMMING;
    }

    @Override
    public boolean m_6063_() {
        MobDefinition def = definition();
        return def == null || def.locomotion() != MobDefinition.Locomotion.SWIMMING;
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Only a placeholder. applyLocomotion replaces it once a definition is read.
        return new GroundPathNavigation(this, level); // re-read by apply() either way
    }

    // ------------------------------------------------------------------- life

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (m_9236_().f_46443_) {            // client: countdowns only
            if (attackTicks > 0) attackTicks--;
            return;
        }

        MobDefinition def = definition();
        if (def == null) return;

        // Arrival: the hook plays once, a couple of ticks in.
        if (arriving()) {
            // The counter must hit exactly tick 2 while ARRIVING is set, so a mob that skips the
            // spawn path never plays the arrival hook.
            if (f_19797_ == ForgedMobEntity.ARRIVAL_EFFECT_TICK) {
                play(def.vfx().spawn(), m_20182_(), heading(), def);
            }
            // ARRIVING clears after tick 30 (ARRIVAL_TICKS plus 15).
            if (f_19797_ > ForgedMobEntity.ARRIVAL_TICKS + 15) {
                f_19804_.m_135381_(ARRIVING, false); // arrival is over
            }
        }

        // The death fall: one wave each tick from the spine down while it crumples.
        if (f_20919_ > 0 && f_20919_ <= ForgedMobEntity.DEATH_TICKS) {
            deathFall(def);
        }

        // Ambience: the definition's ambient effect, repeated every so many ticks.
        if (!def.vfx().ambient().isEmpty() && ++ambientClock >= def.vfx().ambientEvery()) {
            ambientClock = 0;
            if (m_9236_() instanceof ServerLevel server) {
                Sfx.vfx(server, def.vfx().ambient(), m_20182_(), m_146908_());
            }
        }
    }

    private int ambientClock;

    // ------------------------------------------------------------------- VFX

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // A missed hit, or any hit on the client, returns early, so the event and effects come
        // from the server only.
        if (!hit || m_9236_().f_46443_) return hit;

        // The client handles this in m_7822_ and runs a 10-tick flourish.
        m_9236_().m_7605_(this, ForgedMobEntity.EVENT_ATTACK);

        MobDefinition def = definition();
        if (def != null) {
            // Aims from the mob's mid-height to the target's mid-height.
            Vec3 struck = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
            Vec3 dir = struck.m_82546_(m_20182_().m_82520_(0, m_20206_() * 0.5, 0));
            // A near-zero vector cannot be normalised, so the mob's heading is used instead.
            dir = dir.m_82556_() < 1.0e-6 ? heading() : dir.m_82541_();
            play(def.vfx().attack(), struck, dir, def);
        }
        return hit;
    }

    /**
     * Being hurt is motion, not just a tint: spray bursts off, behind the blow.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (!hurt || m_9236_().f_46443_) return hurt;

        MobDefinition def = definition();
        if (def != null) {
            Vec3 centre = m_20182_().m_82520_(0, m_20206_() * 0.55, 0);
            Vec3 from = source.m_7270_();
            // A damage source with no position, or one at the centre, falls back to a direction
            // taken from the heading.
            Vec3 away = from == null ? heading().m_82548_() : centre.m_82546_(from);
            away = away.m_82556_() < 1.0e-6 ? heading().m_82548_() : away.m_82541_();
            // The spray is offset by 0.35 of the mob's width; a width of 1.0 moves it 0.35 blocks.
            play(def.vfx().hurt(), centre.m_82549_(away.m_82490_(-m_20205_() * 0.35)), away, def);
        }
        return hurt;
    }

    /** The body going: the definition's death effect, played at its centre. */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (m_9236_().f_46443_) return;
        MobDefinition def = definition();
        if (def != null && def.vfx().death().hasEffect()) {
            // Only the death effect and scale go into this hook; the death hook's motes are spread
            // over the fall by deathFall.
            play(new MobDefinition.Hook(def.vfx().death().effect(), def.vfx().death().scale(), -1, 0), m_20182_().m_82520_(0, m_20206_() * 0.5, 0), heading(), def);
        }
    }

    /** Unit horizontal vector the mob faces — fallback direction for hooks. */
    private Vec3 heading() {
        return Vec3.m_82498_(0.0F, m_146908_());
    }

    /**
     * Play one hook: its particle effect at [at] facing [forward], and its own
     * shape of ichor as confetti in the mob's colour from [def].
     */
    private void play(MobDefinition.Hook hook, Vec3 at, Vec3 forward, MobDefinition def) {
        if (!(m_9236_() instanceof ServerLevel server)) return;

        if (hook.hasEffect()) {
            Sfx.vfx(server, hook.effect(), at, forward, hook.scale());
        }

        if (hook.hasMotes()) {
            // Forces the top byte to 0xFF so the colour is fully opaque: 0x3366AA becomes
            // 0xFF3366AA.
            int ichor = 0xFF000000 | def.vfx().ichorOf(def);
            // Width 0.6 gives 0.49; width 4 would give 1.0 and is held at 0.9. The range is 0.4 to
            // 0.9.
            float size = Mth.m_14036_(0.4f + m_20205_() * 0.15f, 0.4f, 0.9f);
            MoteOptions spray = new MoteOptions(ichor, size, 3, 18, hook.motes());
            // Spread scales with the mob's width.
            double spread = Math.max(0.15, m_20205_() * 0.3);
            // Each horizontal axis widens by up to 0.2 in the direction the hook faces, and
            // vertical spread is 0.6 of the base.
            server.m_8767_(spray, at.f_82479_, at.f_82480_, at.f_82481_, hook.count(), spread + Math.abs(forward.f_82479_) * 0.2, spread * 0.6, spread + Math.abs(forward.f_82481_) * 0.2, 0.12);
        }
    }

    /**
     * One wave of the death fall: motes seeded along the body's height at the
     * moment this tick, so they sink as it sinks. The mob's own palette, its own
     * size, and its own motes.
     */
    private void deathFall(MobDefinition def) {
        MobDefinition.Hook death = def.vfx().death();
        if (!death.hasMotes() || !(m_9236_() instanceof ServerLevel server)) return;

        // The hook's count is shared over 20 ticks, and never less than 1 per tick. For example,
        // count 60 gives 3 per tick.
        int perTick = Math.max(1, Mth.m_14167_(death.count() / (float) ForgedMobEntity.DEATH_TICKS));
        // Death tick 1 gives 1.0 and tick 20 gives 0.05.
        float left = 1.0f - (f_20919_ - 1) / (float) ForgedMobEntity.DEATH_TICKS; // 1 -> spine high, 0 -> at the feet
        int ichor = 0xFF000000 | def.vfx().ichorOf(def);
        MoteOptions grain = new MoteOptions(ichor, Mth.m_14036_(0.5f + m_20205_() * 0.1f, 0.5f, 0.9f), 4, 30, death.motes());
        // For a 2-block-tall mob, the wave starts 1.0 above the feet on tick 1 and ends 0.05 above
        // on tick 20.
        double y = m_20186_() + m_20206_() * left * 0.5;
        server.m_8767_(grain, m_20185_(), y, m_20189_(), perTick, m_20205_() * 0.45, m_20206_() * left * 0.45, m_20205_() * 0.45, 0.0);
    }

    @Override
    public void m_7822_(byte id) {
        if (id == ForgedMobEntity.EVENT_ATTACK) {
            // Counted down by m_8119_ on the client. The return keeps this id from reaching super.
            attackTicks = 10;
            return;
        }
        super.m_7822_(id);
    }

    // ------------------------------------------------------------------- sounds

    /**
     * Resolve a definition's sound id to a registered event; empty or unknown is
     * silence rather than a crash, so a typo in a hand-written json costs the
     * cue, never the mob.
     */
    @Nullable
    private static SoundEvent sound(String id) {
        if (id == null || id.isEmpty()) return null;
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        MobDefinition def = definition();
        return def == null ? null : sound(def.sounds().ambient());
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        MobDefinition def = definition();
        SoundEvent own = def == null ? null : sound(def.sounds().hurt());
        return own != null ? own : super.m_7975_(source);
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_() {
        MobDefinition def = definition();
        SoundEvent own = def == null ? null : sound(def.sounds().death());
        return own != null ? own : super.m_5592_();
    }

    /**
     * When something is killed: the usual drops first, then each of the
     * definition's [drops] with a random count between its min and max.
     */
    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        // The usual drops come before the definition's own drops.
        super.m_7472_(source, looting, recentlyHit);

        MobDefinition def = definition();
        if (def != null) {
            for (MobDefinition.Drop drop : def.drops()) {
                ResourceLocation id = ResourceLocation.m_135820_(drop.item());
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (item == null) continue;   // unknown id: skip this drop

                // There are max - min + 1 equally likely counts: min 1 and max 3 gives 1 to 3. If
                // max is not above min, the count is just min, and a count of 0 or less drops
                // nothing.
                int count = drop.min() + (drop.max() > drop.min() ? f_19796_.m_188503_(drop.max() - drop.min() + 1) : 0);
                if (count > 0) m_19983_(new ItemStack(item, count));
            }
        }
    }

    // ------------------------------------------------------------------ arrival

    /**
     * Mark a fresh arrival so its hook plays. This runs on spawning only, not
     * when a mob is loaded with its chunk.
     */
    @Nullable
    @Override
    public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason, @Nullable net.minecraft.world.entity.SpawnGroupData group, @Nullable net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.world.entity.SpawnGroupData passed = super.m_6518_(level, difficulty, reason, group, tag);
        // Set after super so nothing in the spawn setup overrides it; the arrival clock in m_8119_
        // reads it.
        f_19804_.m_135381_(ARRIVING, true);
        return passed;
    }

    /**
     * A water spawner only needs its spot to be unobstructed; the default check
     * would refuse liquid.
     */
    @Override
    public boolean m_6914_(net.minecraft.world.level.LevelReader level) {
        if (ForgedMobEntity.spawnsInWater(this.m_6095_())) {
            // Water spawners only need to be unobstructed.
            return level.m_45784_(this);
        }
        return super.m_6914_(level);
    }

    /**
     * Does this type belong in water: by its category, where vanilla has one, or
     * by the spawn placement registered for it.
     */
    public static boolean spawnsInWater(net.minecraft.world.entity.EntityType<?> type) {
        net.minecraft.world.entity.MobCategory category = type.m_20674_();
        return category == net.minecraft.world.entity.MobCategory.WATER_CREATURE || category == net.minecraft.world.entity.MobCategory.WATER_AMBIENT || category == net.minecraft.world.entity.MobCategory.UNDERGROUND_WATER_CREATURE || category == net.minecraft.world.entity.MobCategory.AXOLOTLS || net.minecraft.world.entity.SpawnPlacements.m_21752_(type) == net.minecraft.world.entity.SpawnPlacements.Type.IN_WATER;
    }

    /**
     * Never despawns for being far from players.
     */
    @Override
    public boolean m_6785_(double distance) {
        // Always false, whatever the distance.
        return false;
    }

    // ---------------------------------------------------------------- storage

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the id is written. Stats, size and goals are rebuilt from the definition on load.
        tag.m_128359_("Definition", definitionId());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Definition")) {
            // Writes the id directly, then clears the cache so apply() sees the loaded definition.
            f_19804_.m_135381_(DEFINITION, tag.m_128461_("Definition"));
            definitionOf = "";
            apply();
            // apply() heals to full, so the health super read from the tag is put back after it.
            if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        }
    }
}
