/*
 * A harmful effect that lowers two attributes through MULTIPLY_TOTAL modifiers and, on every tick,
 * raises the m_146888_ value of entities for which m_142079_ holds, up to 90% of m_146891_.
 */
package dev.evrevik.inkwright.common.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class StiffenedEffect extends MobEffect {

    private static final int FROST_GAIN = 5;
    private static final float FROST_CEILING = 0.9F;

    private static final String SLOW_MODIFIER = "3c7b41a2-58d9-4c07-9f14-2b6a5d0e77c1";
    private static final String SWING_MODIFIER = "9d2e6540-1c8b-46a7-8f52-71d3a4c9b06e";

    public StiffenedEffect() {
        super(MobEffectCategory.HARMFUL, 0x7FC7D9);
        // While the effect lasts, f_22279_ loses 15% and f_22283_ loses 20% of its total value,
        // each modifier keyed by its own fixed identifier string.
        this.m_19472_(Attributes.f_22279_, SLOW_MODIFIER, -0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.m_19472_(Attributes.f_22283_, SWING_MODIFIER, -0.2D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().f_46443_ || !entity.m_142079_()) {
            return;
        }
        // Amplifier 1 adds 10 per tick.
        int gain = FROST_GAIN * (1 + amplifier);
        // Frost builds up but stays short of fully frozen
        int ceiling = (int) (entity.m_146891_() * FROST_CEILING);
        entity.m_146917_(Math.min(ceiling, entity.m_146888_() + gain));
    }
}
