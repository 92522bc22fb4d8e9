package dev.evrevik.inkwright.common.aura.objects;

import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraKind;
import dev.evrevik.inkwright.common.aura.AuraObjects;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The coated shield's answer: a block with an aura-coated shield spends aura and kicks back —
 * melee attackers are knocked away from the blocker, arrows turn to fly back at their shooter.
 *
 * <p>Answers are recorded when the block happens and carried out at the end of the next server tick.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class ObjectGuard {
    private ObjectGuard() {
    }

    /**
     * When arrow is true, attacker holds the arrow itself; speed is used only for arrows and is 0
     * otherwise.
     */
    private record Answer(LivingEntity blocker, Entity attacker, float strength, double speed,
                          boolean arrow) {
    }

    /**
     * Filled by onBlock and emptied by onTick at the end of each server tick.
     */
    private static final List<Answer> OWED = new ArrayList<>();

    /** Knockback strength a block throws its attacker back with, by clamped coat strength. */
    public static float throwOf(float strength) {
        // For example, strength 0 gives 0.6, 0.5 gives 1.3, and 1 or more gives 2.0.
        return 0.6F + 1.4F * Math.max(0.0F, Math.min(1.0F, strength));
    }

    /**
     * Answer a block with a coated shield, spending aura per rebound.
     *
     * <p>LOWEST so that a block cancelled by another listener never reaches this handler and spends nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlock(ShieldBlockEvent event) {
        LivingEntity blocker = event.getEntity();
        if (blocker.m_9236_().f_46443_) {
            return;
        }
        ItemStack shield = blocker.m_21211_();
        if (AuraKind.of(shield) != AuraKind.SHIELD || !Aura.isCoated(shield)) {
            return;
        }
        DamageSource source = event.getDamageSource();
        Entity direct = source.m_7640_();
        float strength = Aura.strength(shield);
        Answer answer;
        if (direct instanceof AbstractArrow arrow
                && !(arrow instanceof ThrownTrident) && !ownProjectile(arrow)) {
            Entity shooter = arrow.m_19749_();
            if (shooter == null || shooter == blocker) {
                return; // no shooter to turn it back at, or the blocker's own arrow
            }
            answer = new Answer(blocker, arrow, strength, arrow.m_20184_().m_82553_(), true);
        } else {
            // Sources with this tag, non-living direct entities and hits by the blocker on itself
            // get no answer and spend nothing.
            if (source.m_269533_(DamageTypeTags.f_268524_)
                    || !(direct instanceof LivingEntity attacker) || attacker == blocker) {
                return;
            }
            answer = new Answer(blocker, attacker, strength, 0.0, false);
        }
        // This is reached only after every early return, so aura is spent only when an answer is
        // queued.
        OWED.add(answer);
        AuraObjects.spend(blocker, shield, 5);
        AuraObjects.teachShieldBlock(blocker);
        if (blocker.m_9236_() instanceof ServerLevel level) {
            Vec3 back = answer.attacker().m_20182_().m_82546_(blocker.m_20182_());
            // Effect at the shield face: a little in front of the blocker's eyes, slightly lowered.
            Vec3 face = blocker.m_146892_().m_82549_(blocker.m_20154_().m_82490_(0.6)).m_82520_(0.0, -0.4, 0.0);
            Sfx.vfx(level, "aura_shield_rebound", face,
                    back.m_82556_() < 1.0E-6 ? blocker.m_20154_() : back, 1.0F);
            level.m_6263_(null, blocker.m_20185_(), blocker.m_20186_(), blocker.m_20189_(),
                    SoundEvents.f_12346_, SoundSource.PLAYERS, 0.8F, 1.6F);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || OWED.isEmpty()) {
            return;
        }
        List<Answer> owed = List.copyOf(OWED);
        OWED.clear();
        for (Answer answer : owed) {
            if (answer.attacker().m_213877_() || answer.blocker().m_213877_()) {
                continue;
            }
            if (answer.arrow()) {
                // The arrow flag is set only when attacker was stored as an AbstractArrow.
                turn((AbstractArrow) answer.attacker(), answer.blocker(), answer.speed());
            } else if (answer.attacker() instanceof LivingEntity attacker) {
                // The direction given runs from attacker to blocker, which throws the attacker
                // away from the blocker.
                attacker.m_147240_(throwOf(answer.strength()),
                        answer.blocker().m_20185_() - attacker.m_20185_(),
                        answer.blocker().m_20189_() - attacker.m_20189_());
                attacker.f_19864_ = true;
            }
        }
    }

    /**
     * Whether the shot is an entity type registered by this mod; those are never turned.
     */
    private static boolean ownProjectile(Entity shot) {
        ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(shot.m_6095_());
        return type != null && "inkwright".equals(type.m_135827_());
    }

    /** Point the arrow at its shooter and send it back, now owned by the blocker. */
    private static void turn(AbstractArrow arrow, LivingEntity blocker, double speed) {
        Entity shooter = arrow.m_19749_();
        // Checked again because a tick has passed since the block.
        if (shooter == null || shooter.m_213877_() || shooter.m_9236_() != arrow.m_9236_()) {
            return; // shooter gone or in another level
        }
        Vec3 aim = shooter.m_20191_().m_82399_().m_82546_(arrow.m_20182_());
        if (aim.m_82556_() < 1.0E-6) {
            return;
        }
        Vec3 heading = aim.m_82541_();
        ObjectShots.unmark(arrow);
        arrow.m_5602_(blocker); // the blocker now owns the returning arrow
        // Moved 0.3 along the new heading before launch.
        arrow.m_146884_(arrow.m_20182_().m_82549_(heading.m_82490_(0.3)));
        // The incoming speed is kept, but never below 1.6, so slow arrows still come back.
        arrow.m_20256_(heading.m_82490_(Math.max(speed, 1.6)));
        arrow.f_19812_ = true; // push the new motion to clients
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /** Drops every pending answer. */
    public static void forgetAll() {
        OWED.clear();
    }
}
