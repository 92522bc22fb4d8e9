/*
 * A harmful effect that cuts f_22281_ by a quarter of its total through a MULTIPLY_TOTAL modifier
 * and, for players only, calls m_36399_ on the ticks m_6584_ selects with an amount scaled by
 * amplifier.
 */
package dev.evrevik.inkwright.common.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class WastingEffect extends MobEffect {

    private static final int INTERVAL = 20;
    private static final float EXHAUSTION = 0.4F;

    private static final String WEAKEN_MODIFIER = "5f0c8a13-4e62-4d9b-b1a7-6c0f2e5d8934";

    public WastingEffect() {
        super(MobEffectCategory.HARMFUL, 0xE8ECF2);
        this.m_19472_(Attributes.f_22281_, WEAKEN_MODIFIER, -0.25D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Amplifier 0 triggers on durations divisible by 20, 1 on those divisible by 10, and 2 or
        // above on those divisible by 5.
        return duration % Math.max(5, INTERVAL >> amplifier) == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        if (entity instanceof Player player) {
            // Amplifier 2 passes 1.2; entities that are not players get only the attribute
            // modifier.
            player.m_36399_(EXHAUSTION * (1 + amplifier));
        }
    }
}
