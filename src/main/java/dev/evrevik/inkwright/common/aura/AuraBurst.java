package dev.evrevik.inkwright.common.aura;

import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Burst: a coated wright releases a ring of aura around themself that
 * hurts and knocks back every living thing in reach and in line of sight,
 * sparing allies and creative or spectating players.
 */
public final class AuraBurst {

    private AuraBurst() {}

    /** Set while a burst is dealing its hits. */
    private static boolean releasing;

    /** True only while {@link #release} is dealing its hits. */
    public static boolean releasing() {
        return releasing;
    }

    /** The release itself. Cooldown and charge are taken by
     *  {@code tryBurst} before any hit is dealt. */
    public static void release(ServerLevel level, ServerPlayer wright, AuraSelf self) {
        // Read before tryBurst takes the charge, so ended learns the armoured state from before
        // this burst.
        boolean wasBlade = self.armoured();
        if (!self.tryBurst()) {
            // The message depends on whether a cooldown remains. Otherwise the coat is too thin to
            // burst.
            wright.m_5661_(Component.m_237110_(self.burstCooldown() > 0
                    ? "message.inkwright.aura.burst.cooldown" : "message.inkwright.aura.burst.empty",
                    10).m_130940_(ChatFormatting.DARK_AQUA), true);
            return;
        }
        // Reach and damage grow with control: four blocks at full control.
        double range = 2.5 + 1.5 * self.control();
        float damage = 2.0F + 3.0F * self.control();
        Predicate<LivingEntity> spare = other -> other != wright
                && other.m_6084_()
                && !wright.m_7307_(other) && !other.m_7307_(wright)
                && !(other instanceof Player op && (op.m_7500_() || op.m_5833_()));
        releasing = true;
        try {
            for (LivingEntity target : level.m_6443_(LivingEntity.class,
                    wright.m_20191_().m_82400_(range), spare)) {
                Vec3 reach = target.m_20182_().m_82546_(wright.m_20182_());
                // The search box is a cube. This squared-distance test trims it to a sphere around
                // the wright's position.
                if (reach.m_82556_() > range * range) continue;
                if (!wright.m_142582_(target)) continue;
                if (target.m_6469_(level.m_269111_().m_269075_(wright), damage)) {
                    // Runs only when the hit landed. The negated offset pushes the target away
                    // from the wright, harder with more control.
                    target.m_147240_(0.55 + 0.3 * self.control(), -reach.f_82479_, -reach.f_82481_);
                    target.f_19864_ = true;
                }
            }
        } finally {
            // Cleared in finally, so an exception from a hit cannot leave the flag set.
            releasing = false;
        }
        Sfx.vfx(level, "aura_burst", wright.m_20191_().m_82399_(),
                wright.m_20154_(), (float) range);
        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.45F, 1.8F);
        self.learn(1.0F);
        // The burst may have used up the last of the coat.
        if (!self.isCoated()) AuraHooks.ended(wright, self, wasBlade);
        else AuraHooks.sync(wright);
    }
}
