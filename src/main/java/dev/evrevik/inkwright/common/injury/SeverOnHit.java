package dev.evrevik.inkwright.common.injury;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * A hard hit on a badly hurt player may take the struck limb.
 *
 * <p>Triggered when a player is hit for at least {@value SEVER_THRESHOLD} damage in one hit while at
 * or below half health, with a {@value SEVER_CHANCE} chance to actually sever. The limb is the one the
 * hit's geometry points to ({@link #hitLimb}), and the sever itself goes through
 * {@link LimbEvents#sever}.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class SeverOnHit {

    private SeverOnHit() {}

    /** Minimum damage of a single hit that can sever a limb. */
    public static final float SEVER_THRESHOLD = 5.0f;

    /** Chance that a qualifying hit actually severs. */
    public static final float SEVER_CHANCE = 0.25f;

    /** Only a player at or below this share of maximum health can lose a limb to a hit. */
    public static final float LOW_HEALTH_SHARE = 0.5f;

    /** Duration and amplifier of the bleed that goes with a sever. */
    public static final int SEVER_BLEED_TICKS = 600;      // ~30 seconds
    public static final int SEVER_BLEED_AMPLIFIER = 1;

    /** Share of the body's height at and above which a hit takes an arm rather than a leg. */
    public static final double WAIST = 0.5;

    /** How far the attacker's look is traced to find where it enters the victim. */
    private static final double LOOK_REACH = 8.0;

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;   // creative and spectator players are exempt
        // At 20 maximum health, only a player at 10 or below can be severed.
        if (player.m_21223_() > player.m_21233_() * LOW_HEALTH_SHARE) return;
        if (event.getAmount() < SEVER_THRESHOLD) return;
        Vec3 source = sourceOf(event.getSource());
        if (source == null) return;   // damage without a source position has no limb to hit

        // A direct hit by a living attacker traces its look into the victim's box; other hits use the
        // source position.
        Limb limb;
        Entity direct = event.getSource().m_7640_();
        // A source whose direct and causing entities are the same living entity counts as a direct
        // strike. A projectile has a different direct entity, so it falls back to the source
        // position.
        if (direct != null && direct == event.getSource().m_7639_()
                && direct instanceof LivingEntity armed) {
            limb = hitLimb(armed.m_146892_(), armed.m_20154_(), player.m_20191_(), player.f_20883_);
        } else {
            limb = hitLimb(source, player.m_20191_(), player.f_20883_);
        }

        // The limb is chosen before the roll. nextFloat() is in [0, 1), so values below 0.25
        // sever, a 25% chance.
        if (player.m_217043_().m_188501_() >= SEVER_CHANCE) return;

        // Credit goes only to a player who caused the damage. Any other cause passes null.
        Player signatory = event.getSource().m_7639_() instanceof Player p ? p : null;
        LimbEvents.sever(player, limb, signatory);
    }

    /**
     * The point a hit came from: the attacker's eye when the attacker struck directly, the source's
     * position otherwise. Null when there is none.
     */
    @Nullable
    public static Vec3 sourceOf(DamageSource source) {
        Entity direct = source.m_7640_();
        Entity causing = source.m_7639_();
        // For a direct strike, the attacker's eye stands in for the point of contact. Otherwise
        // the source's own position is used, which may be null.
        if (direct != null && direct == causing) return causing.m_146892_();
        return source.m_7270_();
    }

    /**
     * Trace the attacker's look from its eye and read the limb where it enters the victim's box; when
     * the look misses the box, read it from the eye instead.
     */
    public static Limb hitLimb(Vec3 eye, Vec3 look, AABB victim, double bodyYaw) {
        // The look is normalised and traced 8 blocks, and the entry point on the victim's box
        // decides the limb.
        var enter = victim.m_82371_(eye, eye.m_82549_(look.m_82541_().m_82490_(LOOK_REACH)));
        return enter.isPresent() ? hitLimb(enter.get(), victim, bodyYaw) : hitLimb(eye, victim, bodyYaw);
    }

    /**
     * Read the hit's position on the body: at or above {@link #WAIST} of the height takes an arm, below
     * takes a leg; the side is read against the body's yaw.
     */
    public static Limb hitLimb(Vec3 source, AABB victim, double bodyYaw) {
        double lowest = victim.f_82289_;
        double highest = victim.f_82292_;
        // The floor on height prevents division by zero for a flat box.
        double height = Math.max(highest - lowest, 1.0E-6);
        // Example: a box from y 0 to 1.8 hit at y 0.9 gives 0.5, which takes an arm.
        boolean arm = (source.f_82480_ - lowest) / height >= WAIST;

        double theta = Math.toRadians(bodyYaw);
        // (cos, sin) of the body yaw is the direction counted as left, and a positive projection
        // onto it means a hit from the left.
        double leftX = Math.cos(theta);
        double leftZ = Math.sin(theta);
        Vec3 center = victim.m_82399_();
        double side = (source.f_82479_ - center.f_82479_) * leftX + (source.f_82481_ - center.f_82481_) * leftZ;
        // A hit exactly on the centre line gives side 0 and counts as right.
        boolean left = side > 0;

        return arm ? (left ? Limb.LEFT_ARM : Limb.RIGHT_ARM) : (left ? Limb.LEFT_LEG : Limb.RIGHT_LEG);
    }
}
