// Stand-in for Minecraft 1.20.1's net.minecraft.tags.DamageTypeTags: only what Inkwright uses; not the real class.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Tag keys only: what the tags hold comes from data (MappedRegistry.bindTag). */
public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268419_ = create(new ResourceLocation("minecraft", "is_fire"));
    public static final TagKey<DamageType> f_268490_ = create(new ResourceLocation("minecraft", "bypasses_armor"));
    public static final TagKey<DamageType> f_268524_ = create(new ResourceLocation("minecraft", "is_lightning"));
    public static final TagKey<DamageType> f_268549_ = create(new ResourceLocation("minecraft", "is_fall"));
    public static final TagKey<DamageType> f_268581_ = create(new ResourceLocation("minecraft", "is_explosion"));
    /**
     * This key and the last one have unnamed_ ids, unlike the game's named vanilla damage type
     * tags, so vanilla tag files never fill them.
     */
    public static final TagKey<DamageType> f_268725_ = create(new ResourceLocation("minecraft", "unnamed_f_268725"));
    public static final TagKey<DamageType> f_268738_ = create(new ResourceLocation("minecraft", "bypasses_invulnerability"));
    public static final TagKey<DamageType> f_268745_ = create(new ResourceLocation("minecraft", "is_projectile"));
    public static final TagKey<DamageType> f_276146_ = create(new ResourceLocation("minecraft", "unnamed_f_276146"));

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_268580_, id);
    }
}
