/*
 * Registers four mob effects under the "inkwright" namespace through a Forge DeferredRegister,
 * each built by its class's no-argument constructor when the effect registry fires.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.effect.BleedingEffect;
import dev.evrevik.inkwright.common.effect.ReelingEffect;
import dev.evrevik.inkwright.common.effect.StiffenedEffect;
import dev.evrevik.inkwright.common.effect.WastingEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEffects {
    private ModEffects() {}

    /**
     * Must be attached to the mod event bus before registration. Until then the RegistryObject
     * fields below hold no effect, and calling .get() on them fails.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "inkwright");

    public static final RegistryObject<MobEffect> BLEEDING = EFFECTS.register("bleeding", BleedingEffect::new);
    public static final RegistryObject<MobEffect> STIFFENED = EFFECTS.register("stiffened", StiffenedEffect::new);
    public static final RegistryObject<MobEffect> WASTING = EFFECTS.register("wasting", WastingEffect::new);
    public static final RegistryObject<MobEffect> REELING = EFFECTS.register("reeling", ReelingEffect::new);
}
