package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.registry.StormherdRegistration;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Charged: once a second the bearer takes a point of damage, and every other player within
 *  {@link #SHARE} blocks takes the same, with an arc drawn between them. */
public class ChargedEffect extends MobEffect {
    /** Radius, in blocks, within which nearby players share the charge. */
    public static final double SHARE = 3.0;
    /** Seconds between discharges. */
    public static final float TICK = 1.0f;

    public ChargedEffect() { super(MobEffectCategory.HARMFUL, 0x5FB8FF); }

    /** Applies or refreshes the charge; the riding effect starts only when the body was not already charged. */
    public static void give(ServerLevel level, LivingEntity body) {
        // This must be read before applying, because afterwards the body always has the effect and
        // the riding effect would never start.
        boolean fresh = !body.m_21023_(StormherdRegistration.CHARGED.get());
        body.m_7292_(new MobEffectInstance(StormherdRegistration.CHARGED.get(), 40, 0, false, true, true));
        if (fresh) Sfx.vfxRide(level, body, "storm_charged", Vec3.f_82478_, body.m_20154_(), 1.0f, handle(body));
    }

    /** The handle of the charged riding effect on this body. */
    public static int handle(LivingEntity body) { return Sfx.handleFor(body, "storm_charged"); }

    /**
     * Acts only when the remaining duration is a multiple of 20. give() sets 40 ticks each time,
     * so a charge that is not refreshed lasts only 40 ticks.
     */
    @Override public boolean m_6584_(int duration, int amplifier) { return duration % 20 == 0; }

    @Override public void m_6742_(LivingEntity bearer, int amplifier) {
        if (!(bearer.m_9236_() instanceof ServerLevel level)) return;

        // Damage the bearer.
        bearer.f_19802_ = 0;
        bearer.m_6469_(StormherdDamage.charged(level), 1.0f);
        level.m_6263_(null, bearer.m_20185_(), bearer.m_20186_(), bearer.m_20189_(), SoundEvents.f_144212_, SoundSource.HOSTILE, 0.6f, 2.0f);

        // Nearby players take damage too, with an arc drawn to each.
        Vec3 chest = bearer.m_20182_().m_82520_(0, bearer.m_20206_() * 0.6, 0);
        for (var other : level.m_6443_(Player.class,
                new AABB(chest, chest).m_82400_(SHARE), p -> p != bearer && p.m_6084_() && !p.m_7500_() && !p.m_5833_())) {
            // The query box is a cube, so its corners reach about 5.2 blocks (3 × √3). This check
            // trims it to SHARE, measured between the two entities.
            if (other.m_20270_(bearer) > SHARE) continue;
            other.f_19802_ = 0;
            other.m_6469_(StormherdDamage.charged(level), 1.0f);
            // Arcs join points at 60% of each body's height, e.g. 1.08 up for a body 1.8 tall.
            Vec3 theirs = other.m_20182_().m_82520_(0, other.m_20206_() * 0.6, 0);
            Sfx.vfxSegmentY(level, "storm_arc", chest, theirs);
            level.m_6263_(null, other.m_20185_(), other.m_20186_(), other.m_20189_(), SoundEvents.f_12374_, SoundSource.HOSTILE, 0.5f, 1.8f);
        }
    }
}
