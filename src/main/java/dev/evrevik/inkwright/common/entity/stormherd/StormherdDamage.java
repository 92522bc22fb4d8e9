/*
 * Builds damage sources for the storm's two damage types, looking each key up in the level's
 * damage type registry.
 */
package dev.evrevik.inkwright.common.entity.stormherd;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class StormherdDamage {

  private StormherdDamage() {
  }

  /**
   * These keys must match damage type entries present in the level's registry.
   */
  public static final ResourceKey<DamageType> BOLT = ResourceKey.m_135785_(Registries.f_268580_,
      new ResourceLocation("inkwright", "storm_bolt"));

  public static final ResourceKey<DamageType> CHARGED = ResourceKey.m_135785_(Registries.f_268580_,
      new ResourceLocation("inkwright", "storm_charged"));

  /** The bolt itself; the dragon is both the direct and the causing entity. */
  public static DamageSource bolt(ServerLevel level, @Nullable Entity dragon, Vec3 from) {
    // from is passed as the source position, so a bolt hit has a location even when dragon is
    // null.
    return new DamageSource(level.m_9598_()
        .m_175515_(Registries.f_268580_)
        .m_246971_(BOLT), dragon, dragon, from);
  }

  /** Charged damage with no attacker and no source position. */
  public static DamageSource charged(ServerLevel level) {
    return new DamageSource(level.m_9598_()
        .m_175515_(Registries.f_268580_)
        .m_246971_(CHARGED));
  }
}
