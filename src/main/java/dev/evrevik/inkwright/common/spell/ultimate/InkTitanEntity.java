package dev.evrevik.inkwright.common.spell.ultimate;

import dev.evrevik.inkwright.common.entity.ForgedMobEntity;
import dev.evrevik.inkwright.common.mob.MobDefinition;
import dev.evrevik.inkwright.common.mob.MobLibrary;

import javax.annotation.Nullable;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The ink titan: a large forged mob with a fixed hitbox that shrugs off a few damage
 * types, can't be pushed and never despawns by distance.
 */
public class InkTitanEntity extends ForgedMobEntity {

    /** Id of the titan's body in the mob library and the registry. */
    public static final String BODY = "ink_titan";
    /** Hitbox width. */
    public static final float WIDE = 3.0F;
    /** Hitbox height. */
    public static final float TALL = 12.0F;

    public InkTitanEntity(EntityType<? extends InkTitanEntity> type, Level level) {
        super(type, level);
        m_274367_(2.1F);
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder titanAttributes() {
        // Starts from the shared forged-mob attributes and overrides four of them.
        return ForgedMobEntity.attributes()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22284_, 6.0);
    }

    @Nullable
    @Override public MobDefinition definition() { return MobLibrary.object(BODY); }

    /** A fixed hitbox, the same for every pose. */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Same WIDE and TALL as the size given at registration, so the type and every pose agree.
        return EntityDimensions.m_20395_(WIDE, TALL);
    }

    /** Immune to a few damage types and the tagged ones, on top of the usual. */
    @Override
    public boolean m_6673_(DamageSource source) {
        // The super call keeps whatever the parent class already blocks.
        return source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268722_) || source.m_269533_(DamageTypeTags.f_268549_)
                || super.m_6673_(source);
    }

    public boolean m_6094_() { return false; }
    protected void m_7324_(Entity other) {}
    /** Never despawns by distance. */
    @Override public boolean m_6785_(double dist2) { return false; }
    public boolean m_142391_() { return false; }
    protected boolean m_6125_() { return false; }
    /** Can't be leashed. */
    public boolean m_6573_(Player player) { return false; }
}
