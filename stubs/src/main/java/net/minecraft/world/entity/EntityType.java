// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Every type built here gets the same flags and numbers: serializable, summonable, not
     * fire-immune, tracking range 8 and update interval 3. Each is registered as minecraft:<field
     * name>. Minecraft instead registers entity names and sets these per type.
     */
    public static final EntityType<LightningBolt> f_20465_ = vanilla("f_20465_", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Villager> f_20492_ = vanilla("f_20492_", Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<Skeleton> f_20524_ = vanilla("f_20524_", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<Interaction> f_271243_ = vanilla("f_271243_", Interaction::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Marker> f_147036_ = vanilla("f_147036_", Marker::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<ItemEntity> f_20461_ = vanilla("f_20461_", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<FallingBlockEntity> f_20450_ = vanilla("f_20450_", FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F);
    public static final EntityType<ArmorStand> f_20529_ = vanilla("f_20529_", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<ExperienceOrb> f_20570_ = vanilla("f_20570_", ExperienceOrb::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<Arrow> f_20548_ = vanilla("f_20548_", Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = register("f_20532_",
            new EntityType<>((type, level) -> null, MobCategory.MISC, false, false, false, EntityDimensions.m_20395_(0.6F, 1.8F), 32, 2));
    public static final EntityType<SkeletonHorse> f_20525_ = vanilla("f_20525_", SkeletonHorse::new, MobCategory.CREATURE, 1.3964844F, 1.6F);

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean serialize;
    private final boolean summon;
    private final int clientTrackingRange;
    private final int updateInterval;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float w, float h) {
        return register(name, new EntityType<>(factory, category, true, true, false, EntityDimensions.m_20395_(w, h), 8, 3));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        ((MappedRegistry<EntityType<?>>) (Object) BuiltInRegistries.f_256780_).registerValue(new ResourceLocation("minecraft", name), type);
        return type;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.m_7981_(type);
    }

    public static Optional<EntityType<?>> m_20632_(String id) {
        return BuiltInRegistries.f_256780_.m_6612_(ResourceLocation.m_135820_(id));
    }

    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).map(type -> type.m_20615_(level)).map(e -> {
            e.m_20258_(tag);
            return e;
        });
    }

    /** loadEntityRecursive: makes the entity named by tag's "id" (and its passengers) and hands each to the function. */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        // Exceptions thrown while an entity loads propagate from here. Minecraft catches them,
        // logs them and treats that entity as missing.
        Optional<Entity> made = m_20642_(tag, level);
        if (made.isEmpty()) return null;
        Entity entity = onLoad.apply(made.get());
        if (entity == null) return null;
        if (tag.m_128425_("Passengers", 9)) {
            net.minecraft.nbt.ListTag riders = tag.m_128437_("Passengers", 10);
            for (int i = 0; i < riders.size(); i++) {
                Entity rider = m_20645_(riders.m_128728_(i), level, onLoad);
                if (rider != null) rider.m_7998_(entity, true);
            }
        }
        return entity;
    }

    /**
     * There is no feature-flag check here; Minecraft returns null when the type is not enabled for
     * the level.
     */
    public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = m_20615_(level);
        if (entity == null) return null;
        // The yaw is fixed at 0, where Minecraft picks a random yaw, and the entity is then added
        // alone rather than with its passengers.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        if (entity instanceof Mob mob) mob.m_6518_(level, level.m_6436_(pos), reason, null, null);
        level.m_7967_(entity);
        return entity;
    }

    public MobCategory m_20674_() { return category; }
    public EntityDimensions m_20680_() { return dimensions; }
    public boolean m_20672_() { return fireImmune; }
    public boolean m_20584_() { return serialize; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return ((MappedRegistry) BuiltInRegistries.f_256780_).m_263177_(this).m_203656_(tag);
    }
    public String m_20675_() {
        ResourceLocation id = m_20613_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    public Component m_20676_() { return Component.m_237115_(m_20675_()); }
    /**
     * Minecraft's toString gives the description id, not the registry id.
     */
    @Override public String toString() { ResourceLocation id = m_20613_(this); return id == null ? "unregistered" : id.toString(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }
        public Builder<T> m_20699_(float width, float height) { this.dimensions = EntityDimensions.m_20395_(width, height); return this; }
        public Builder<T> m_20698_() { this.serialize = false; return this; }
        public Builder<T> m_20716_() { this.summon = false; return this; }
        public Builder<T> m_20719_() { this.fireImmune = true; return this; }
        public Builder<T> m_20702_(int range) { this.clientTrackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { this.updateInterval = interval; return this; }
        public Builder<T> setTrackingRange(int range) { return m_20702_(range); }
        public Builder<T> setUpdateInterval(int interval) { return m_20717_(interval); }
        /**
         * The value is dropped here, whereas Forge stores it on the builder.
         */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) { return this; }
        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions, clientTrackingRange, updateInterval);
        }
    }
}
