/*
 * A harmful effect that pushes an entity sideways in a random direction while m_20096_ holds, on
 * the ticks m_6584_ selects, leaving vertical motion unchanged.
 */
package dev.evrevik.inkwright.common.effect;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ReelingEffect extends MobEffect {

    private static final int INTERVAL = 10;
    private static final double STAGGER = 0.28D;

    public ReelingEffect() {
        super(MobEffectCategory.HARMFUL, 0xA8D8C0);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // The interval halves per amplifier with a floor of 4: amplifier 0 gives 10, 1 gives 5,
        // and 2 or above gives 4.
        return duration % Math.max(4, INTERVAL >> amplifier) == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().f_46443_ || !entity.m_20096_()) {
            return;
        }

        double angle = entity.m_9236_().f_46441_.m_188500_() * Math.PI * 2.0D;
        // Amplifier 0 pushes 0.28 and amplifier 2 pushes 0.56; the push is added to current motion
        // rather than replacing it.
        double push = STAGGER * (1.0D + 0.5D * amplifier);

        Vec3 motion = entity.m_20184_();
        entity.m_20334_(motion.f_82479_ + Math.cos(angle) * push,
                motion.f_82480_,
                motion.f_82481_ + Math.sin(angle) * push);

        // Players need their motion synced to the client explicitly
        if (entity instanceof ServerPlayer staggered) {
            staggered.f_19864_ = true;
        }
    }
}
