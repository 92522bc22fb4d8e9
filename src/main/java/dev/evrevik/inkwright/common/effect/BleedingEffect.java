/*
 * A harmful effect that deals damage through m_6469_ on the ticks m_6584_ selects; the amount
 * scales with amplifier, doubles while m_20142_ or m_6069_ holds, and is capped at m_21223_ minus
 * one.
 */
package dev.evrevik.inkwright.common.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class BleedingEffect extends MobEffect {

    private static final int INTERVAL = 40;
    private static final int MINIMUM_INTERVAL = 10;

    private static final float LOSS = 1.0F;
    private static final float EXERTION = 2.0F;

    public BleedingEffect() {
        super(MobEffectCategory.HARMFUL, 0x8C1C13);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Higher amplifiers halve the interval, down to a floor
        int interval = Math.max(MINIMUM_INTERVAL, INTERVAL >> amplifier);
        return duration % interval == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        if (entity.m_21223_() <= 1.0F) {
            return;
        }
        // Amplifier 1 gives 2.0, doubled to 4.0 when either exertion check holds; with m_21223_ at
        // 3.0 the cap below cuts it to 2.0.
        float loss = LOSS * (amplifier + 1);
        if (entity.m_20142_() || entity.m_6069_()) {
            loss *= EXERTION;
        }
        // Never drops the entity below one health point
        loss = Math.min(loss, entity.m_21223_() - 1.0F);
        if (loss <= 0.0F) {
            return;
        }
        entity.f_19802_ = 0;
        entity.m_6469_(entity.m_269291_().m_269425_(), loss);
    }
}
