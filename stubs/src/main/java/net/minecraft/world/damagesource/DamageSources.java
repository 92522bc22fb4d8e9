// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources: only what Inkwright uses; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess access) {
        // This fills in any missing vanilla damage types first, whereas the real DamageSources
        // only reads the damage_type registry and never adds to it.
        DamageTypes.bootstrap(access);
        this.damageTypes = access.m_175515_(Registries.f_268580_);
    }

    public DamageSource m_268998_(ResourceKey<DamageType> key) { return new DamageSource(damageTypes.m_246971_(key)); }
    public DamageSource m_268996_(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(damageTypes.m_246971_(key), entity); }
    public DamageSource m_269079_(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(damageTypes.m_246971_(key), direct, causing); }

    /**
     * Each call here builds a new DamageSource, whereas the real class hands back one instance per
     * fixed type, made in its constructor, so identity checks can differ.
     */
    public DamageSource m_269233_() { return m_268998_(DamageTypes.f_268612_); }      // in fire
    public DamageSource m_269387_() { return m_268998_(DamageTypes.f_268671_); }      // on fire
    public DamageSource m_269548_() { return m_268998_(DamageTypes.f_268722_); }      // lightning bolt
    public DamageSource m_269047_() { return m_268998_(DamageTypes.HOT_FLOOR); }
    public DamageSource m_269318_() { return m_268998_(DamageTypes.CACTUS); }
    public DamageSource m_269341_() { return m_268998_(DamageTypes.f_268724_); }      // fell out of world
    public DamageSource m_269264_() { return m_268998_(DamageTypes.GENERIC); }
    public DamageSource m_269549_() { return m_268998_(DamageTypes.GENERIC); }
    public DamageSource m_269425_() { return m_268998_(DamageTypes.f_268515_); }      // magic
    public DamageSource m_269109_() { return m_268998_(DamageTypes.f_268444_); }      // freeze
    public DamageSource m_269555_() { return m_268998_(DamageTypes.SWEET_BERRY_BUSH); }
    /** Host-internal: the source Entity.kill uses. */
    public DamageSource genericKill() { return m_268998_(DamageTypes.GENERIC_KILL); }
    public DamageSource m_269333_(LivingEntity mob) { return m_268996_(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource m_269075_(Player player) { return m_268996_(DamageTypes.f_268464_, player); }
    public DamageSource m_269374_(Entity entity) { return m_268996_(DamageTypes.f_268440_, entity); }  // thorns
    public DamageSource m_269285_(Entity entity) { return m_268996_(DamageTypes.SONIC_BOOM, entity); }
    public DamageSource m_269104_(Entity direct, Entity causing) { return m_269079_(DamageTypes.f_268530_, direct, causing); }  // indirect magic
    public DamageSource m_269299_(Entity projectile, LivingEntity owner) { return m_269079_(DamageTypes.f_268566_, projectile, owner); }  // mob projectile
    public DamageSource m_269525_(Entity arrow, Entity owner) { return m_269079_(DamageTypes.ARROW, arrow, owner); }
}
