package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.injury.LimbEvents;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.registry.ModEffects;
import dev.evrevik.inkwright.common.registry.ModGlyphs;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Injuries a severing spell leaves on the living body it hits, and the healing penalty of
 * wasting.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class SpellInjuries {

    /** How directly the victim must face the source of the blow for it to count. */
    private static final double FRONT_DOT = 0.45;

    /** Bleeding length at magnitude 1; the magnitude scales it up to twice this. */
    private static final int INJURY_TICKS = 200;

    private static final float STRONG_FORM = 0.75f;

    /**
     * A severance needs at least this magnitude, a victim at or below this share of its max
     * health, and then succeeds with this chance.
     */
    private static final float SEVERANCE_MAGNITUDE = 1.5f;
    private static final float SEVERANCE_HEALTH = 0.30f;
    private static final float SEVERANCE_CHANCE = 0.25f;

    /** The share of healing that wasting lets through. */
    private static final float WASTING_HEAL_SHARE = 0.5f;

    /** Travel direction of the impact being resolved, or null outside one. */
    @Nullable
    private static Vec3 travel;

    private SpellInjuries() { }

    /**
     * Brackets an impact so the heading is known while it is resolved.
     */
    public static void beginImpact(Vec3 direction) {
        // Every beginImpact needs a matching endImpact. Otherwise a stale heading steers the
        // facing check of later hits.
        travel = direction;
    }

    public static void endImpact() {
        travel = null;
    }

    /**
     * Turns a sever hit on a living target that faces the blow into bleeding, and possibly a
     * lost arm.
     *
     * @param magnitude how hard the verb hit; scales how long the bleeding lasts and decides
     *                  its strength and whether an arm can come off.
     */
    public static void onVerbHit(ServerLevel level, Player caster, Entity target, Diagram cast,
                                 float magnitude) {
        if (cast.verb() != ModGlyphs.VERB_SEVER.get()) return;
        // Dead or non-living targets take no injury.
        if (!(target instanceof LivingEntity victim) || !victim.m_6084_()) return;
        if (!headOn(victim, caster)) return;
        // The length is 200 ticks times the magnitude, capped at 400. A magnitude of 0.6 gives 120
        // and 3 gives 400. The amplifier is 1 from magnitude 1.5 up, else 0.
        apply(victim, ModEffects.BLEEDING.get(),
                Math.round(INJURY_TICKS * Math.min(2f, magnitude)), magnitude >= SEVERANCE_MAGNITUDE ? 1 : 0);
        // Bleeding is applied before the severance check, so a victim whose arm comes off still
        // bleeds.
        severance(level, caster, victim, magnitude);
    }

    /**
     * The blow that takes a player's off arm. Below the chance, the player only hears that
     * the cut went deep.
     */
    private static void severance(ServerLevel level, Player caster, LivingEntity victim, float magnitude) {
        if (magnitude < SEVERANCE_MAGNITUDE) return;
        // With a max health of 20, the victim must be at 6 or below.
        if (victim.m_21223_() > victim.m_21233_() * SEVERANCE_HEALTH) return;
        // Non-player victims can bleed but never lose an arm.
        if (!(victim instanceof ServerPlayer wounded)) return;
        Limb limb = Limb.offArm(wounded);
        Limbs limbs = wounded.getCapability(Limbs.LIMBS).orElse(null);
        // When the capability is absent or has(limb) holds, nothing happens, not even the message.
        if (limbs == null || limbs.has(limb)) return;
        // A roll under 0.25 severs. Any other roll only sends the message.
        if (level.m_213780_().m_188501_() < SEVERANCE_CHANCE) {
            LimbEvents.sever(wounded, limb, caster);
            return;
        }
        wounded.m_5661_(Component.m_237110_("message.inkwright.injury.deep",
                Component.m_237115_(limb.translationKey()))
                        .m_130940_(ChatFormatting.DARK_RED), false);
    }

    /**
     * Whether the victim faces where the blow came from: back along the impact's travel if
     * known, else toward the caster.
     */
    private static boolean headOn(LivingEntity victim, Player caster) {
        Vec3 heading = travel;
        Vec3 away;
        // Only the horizontal part counts. A heading that is nearly straight up or down falls back
        // to the caster.
        if (heading != null && heading.f_82479_ * heading.f_82479_
                + heading.f_82481_ * heading.f_82481_ > 1e-4) {
            away = new Vec3(-heading.f_82479_, 0, -heading.f_82481_).m_82541_();
        } else {
            // Without a heading, use the direction to the caster.
            away = new Vec3(caster.m_20185_() - victim.m_20185_(), 0,
                    caster.m_20189_() - victim.m_20189_());
            // A caster in the same column gives no direction, so the blow does not count as
            // head-on.
            if (away.m_82556_() < 1e-4) return false;
            away = away.m_82541_();
        }
        // Only the victim's yaw is used, so looking up or down does not change the result.
        Vec3 facing = Vec3.m_82498_(0, victim.m_146908_()).m_82541_();
        // The bound is strict. A dot above 0.45 means within about 63 degrees either side of the
        // source.
        return facing.m_82526_(away) > FRONT_DOT;
    }

    /** Wasting cuts the healing a body receives, server side only. */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getEntity().m_21023_(ModEffects.WASTING.get())) {
            // A heal of 4 becomes 2.
            event.setAmount(event.getAmount() * WASTING_HEAL_SHARE);
        }
    }

    /** Applies the injury and outlines the victim in its colour for as long as it lasts. */
    private static void apply(LivingEntity victim, MobEffect injury, int ticks, int amplifier) {
        victim.m_7292_(new MobEffectInstance(injury, ticks, amplifier, false, false, true));
        if (victim.m_9236_() instanceof ServerLevel level) {
            // The top byte is always 0xFF, whatever the effect's value holds there.
            Outline.mark(level, stainName(injury), victim, Outline.Style.STAIN,
                    0xFF000000 | injury.m_19484_(), ticks);
        }
    }

    /** The outline name used for an injury's stain. */
    public static String stainName(MobEffect injury) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(injury);
        // Every unregistered effect shares the name "injury_unknown".
        return "injury_" + (id == null ? "unknown" : id.m_135815_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // This drops any heading left over, so the next server does not start with one.
        endImpact();
    }
}
