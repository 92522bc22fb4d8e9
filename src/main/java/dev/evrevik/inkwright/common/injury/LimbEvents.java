package dev.evrevik.inkwright.common.injury;

import dev.evrevik.inkwright.common.entity.SeveredLimbEntity;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModEffects;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.SpellInjuries;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps a wright's limbs, and what their loss costs, in step over his lifetime.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class LimbEvents {

    private static final ResourceLocation ID = new ResourceLocation("inkwright", "limbs");

    // Fixed UUIDs, not ones derived at runtime: they must be the same on every launch, so a modifier carried over
    // from a previous run can be found and taken off rather than stacking with its replacement.
    private static final UUID ARM_MODIFIER = UUID.fromString("2f4c8d61-7a35-49b2-8e0c-5d1b6a93f7e4");
    /** Share of attack damage lost per missing arm. */
    private static final double ARM_ATTACK_SHARE = 0.35;

    private static final UUID LEG_MODIFIER = UUID.fromString("9b6e2a05-3c48-4d17-8f2a-70c94be1d6a3");
    /** Share of movement speed lost per missing leg. */
    public static final double LEG_SPEED_SHARE = 0.35;
    /** Share of movement speed lost per wrought leg. */
    public static final double WROUGHT_LEG_SPEED_SHARE = 0.10;

    /** Jump-boost amplifier used to keep a wright missing a leg from jumping. */
    private static final int HOBBLE_AMPLIFIER = 128;
    /** Duration of the hobbling effect in ticks; it is re-applied on every policing tick. */
    private static final int HOBBLE_REFRESH = 60;

    /** How long a freshly severed limb counts as fresh, in ticks. */
    public static final int FRESH_TICKS = 200;
    /** How often, in ticks, the limb state is policed. */
    private static final int TICK_INTERVAL = 10;
    /** Ticks under Regeneration needed before a lost limb grows back. */
    private static final int REGENERATION_REQUIRED = 6000;

    /** How long the stiffness after a limb comes back lasts, in ticks. */
    private static final int MENDED_STIFFNESS = 1200;

    /** How far a mending reaches from its point. */
    private static final double MEND_RADIUS = 6.0;

    private LimbEvents() {}

    @SubscribeEvent
    public static void attachCapability(AttachCapabilitiesEvent<Entity> event) {
        // Only players carry limbs.
        if (event.getObject() instanceof Player && !event.getObject().getCapability(Limbs.LIMBS).isPresent()) {
            event.addCapability(ID, new Limbs.Provider());
        }
    }

    // --- the physical cost -----------------------------------------------------------------------

    /** Re-derives the attack-damage and speed modifiers from what the wright has lost. Removes them when nothing is lost. */
    public static void applyLimbCost(Player player) {
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);

        // Always clear first, so the modifiers never stack.
        if (attack != null) attack.m_22120_(ARM_MODIFIER);
        if (speed != null) speed.m_22120_(LEG_MODIFIER);

        Limbs limbs = player.getCapability(Limbs.LIMBS).orElse(null);

        // A lost limb that an active aura stands in for costs nothing.
        long now = player.m_9236_().m_46467_();
        int auraArms = limbs == null ? 0 : limbs.auraArmsNow(now);
        int auraLegs = limbs == null ? 0 : limbs.auraLegsNow(now);
        // Wrought arms are not subtracted here, unlike in AbsentHand.maimed. So a wrought arm
        // still lowers attack damage.
        int arms = limbs == null ? 0 : limbs.countArms() - auraArms;
        int legs = limbs == null ? 0 : limbs.countLegs() - auraLegs;
        int wroughtLegs = limbs == null ? 0 : limbs.countWroughtLegs();

        if (attack != null && arms > 0) {
            // MULTIPLY_TOTAL scales the value by 1 plus the amount. One lost arm gives -0.35, so
            // attack is multiplied by 0.65. Two lost arms give -0.70, so it is multiplied by 0.30.
            attack.m_22118_(new AttributeModifier(ARM_MODIFIER, "Inkwright lost arms",
                    -ARM_ATTACK_SHARE * arms, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }

        // Lost legs slow the wright, and wrought legs still slow him a little.
        double legShare = LEG_SPEED_SHARE * legs + WROUGHT_LEG_SPEED_SHARE * wroughtLegs;
        // For example, one lost leg plus one wrought leg gives a share of 0.45, so speed is
        // multiplied by 0.55. Two wrought legs alone still give 0.20.
        if (speed != null && legShare > 0) {
            speed.m_22118_(new AttributeModifier(LEG_MODIFIER, "Inkwright lost legs",
                    -legShare,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }

        // With both legs lost the wright is forced to crawl.
        player.setForcedPose(legs >= 2 ? Pose.SWIMMING : null);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // A dead player's capabilities are invalidated, so revive them long enough to copy from.
        if (event.isWasDeath()) event.getOriginal().reviveCaps();

        // Nothing is copied unless both the old entity and the new one carry the capability.
        event.getOriginal().getCapability(Limbs.LIMBS).ifPresent(source ->
                event.getEntity().getCapability(Limbs.LIMBS).ifPresent(target -> target.copyFrom(source)));

        // Invalidate them again once the copy has been taken.
        if (event.isWasDeath()) event.getOriginal().invalidateCaps();
    }

    // --- keeping the client in step --------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The modifiers use fixed UUIDs, so any copies already on the entity are found and
        // replaced here rather than stacked.
        applyLimbCost(event.getEntity());
        sync(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A fresh entity is built whole, so the modifiers must be re-derived and the client told.
        applyLimbCost(event.getEntity());
        sync(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        applyLimbCost(event.getEntity());
        sync(event.getEntity());
    }

    /** A player who starts tracking a wright is sent that wright's limbs. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only players carry limbs, so tracking any other kind of entity sends nothing.
        if (event.getTarget() instanceof ServerPlayer watched && event.getEntity() instanceof ServerPlayer watcher) {
            InkwrightNetwork.syncLimbsTo(watcher, watched);
        }
    }

    // --- ticking ---------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The policing runs on the server only, and once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        // Each player is policed every TICK_INTERVAL ticks of their own tick count, so players are
        // not all policed on the same tick.
        if (event.player.f_19797_ % TICK_INTERVAL != 0) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        Limbs limbs = player.getCapability(Limbs.LIMBS).orElse(null);
        // When any() is false, the method returns before aura expiry, the hobble and regeneration
        // are reached.
        if (limbs == null || !limbs.any()) return;

        long now = player.m_9236_().m_46467_();

        // An aura ends when it runs down.
        expireAura(player, limbs, now);

        // A hand with no arm behind it cannot hold anything.
        emptyDeadHand(player, limbs, now);

        // A wright missing a leg that no aura covers cannot jump.
        if (limbs.countLegs() - limbs.auraLegsNow(now) > 0) {
            // HOBBLE_REFRESH (60) is longer than TICK_INTERVAL (10), so the hobble never lapses
            // while a leg stays uncovered. Once the legs are covered it runs out within 60 ticks
            // unless settleAura clears it first.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, HOBBLE_REFRESH, HOBBLE_AMPLIFIER, true, false, false));
        }

        // Enough time under Regeneration grows a limb back.
        if (limbs.noteRegeneration(player.m_21023_(MobEffects.f_19605_), TICK_INTERVAL, REGENERATION_REQUIRED)) {
            Limb regrown = limbs.restoreOne();
            // restoreOne can return null, and then nothing is settled.
            if (regrown != null) settle(player, regrown, "message.inkwright.injury.regrown");
        }
    }

    /** Puts away whatever is held in a hand whose arm is lost and not covered by an active aura. */
    private static void emptyDeadHand(ServerPlayer player, Limbs limbs, long now) {
        Limb mainSide = Limb.of(player.m_5737_());
        boolean mainDead = limbs.has(mainSide) && !limbs.auraActive(mainSide, now);
        for (Limb lost : Limb.values()) {
            if (!lost.isArm() || !limbs.has(lost) || limbs.auraActive(lost, now)) continue;

            // Only the arm on the main side maps to MAIN_HAND; the other arm maps to OFF_HAND.
            InteractionHand deadHand = lost == mainSide ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack held = player.m_21120_(deadHand);
            if (held.m_41619_()) continue;

            // A free slot is sought while the dead hand still holds the stack, so it is never the
            // dead hand's own; the selected slot is skipped while the main hand is dead.
            int free = -1;
            for (int slot = 0; slot < player.m_150109_().f_35974_.size() && free < 0; slot++) {
                if (mainDead && slot == player.m_150109_().f_35977_) continue;
                if (player.m_150109_().f_35974_.get(slot).m_41619_()) free = slot;
            }
            // The slot is emptied before the stack goes to the inventory, so the stack is never in
            // both places at once.
            player.m_21008_(deadHand, ItemStack.f_41583_);
            // Into a free slot if there is one, dropped if not.
            if (free >= 0) player.m_150109_().m_6836_(free, held);
            else player.m_36176_(held, false);
            // The action bar is used, and the message comes only on a policing tick that actually
            // emptied a hand.
            player.m_5661_(
                    Component.m_237110_("message.inkwright.injury.dead_hand", Component.m_237115_(lost.translationKey()))
                            .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    // --- losing and recovering a limb ------------------------------------------------------------

    /**
     * Severs a limb from a wright. Returns whether a limb was actually lost.
     */
    public static boolean sever(ServerPlayer wounded, Limb limb, @Nullable Player by) {
        Limbs limbs = wounded.getCapability(Limbs.LIMBS).orElse(null);
        // If lose returns false, there is no cost, sync, effect or message.
        if (limbs == null || !limbs.lose(limb)) return false;

        // The freshness window runs until FRESH_TICKS (200) ticks after now.
        limbs.markFresh(wounded.m_9236_().m_46467_() + FRESH_TICKS);
        applyLimbCost(wounded);

        InkwrightNetwork.syncLimbs(wounded);

        SeveredLimbEntity.fallFrom(wounded.m_284548_(), wounded, limb);
        wounded.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(), 600, 1, false, false, true));
        // The wound is marked for as long as it bleeds.
        Outline.mark(wounded.m_284548_(), SpellInjuries.stainName(ModEffects.BLEEDING.get()), wounded, Outline.Style.STAIN,
                0xFF000000 | ModEffects.BLEEDING.get().m_19484_(), 600);

        wounded.m_5661_(Component.m_237110_("message.inkwright.injury.severed",
                Component.m_237115_(limb.translationKey())).m_130940_(ChatFormatting.DARK_RED), false);
        // The author is told only when they are a different server player. Someone severing their
        // own limb gets just the first message.
        if (by instanceof ServerPlayer author && author != wounded) {
            author.m_5661_(Component.m_237110_("message.inkwright.injury.severed.author",
                    wounded.m_5446_(), Component.m_237115_(limb.translationKey()))
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        return true;
    }

    /**
     * Returns one limb to every wright within {@link #MEND_RADIUS} of the given point. A wright with nothing to
     * restore is left untouched.
     *
     * @return how many wrights had a limb restored
     */
    public static int mendAt(ServerLevel level, Player performer, Vec3 at) {
        int mended = 0;
        // The area is an axis-aligned box, not a sphere.
        AABB area = new AABB(at, at).m_82400_(MEND_RADIUS);
        for (ServerPlayer patient : level.m_45976_(ServerPlayer.class, area)) {
            Limbs limbs = patient.getCapability(Limbs.LIMBS).orElse(null);
            if (limbs == null || !limbs.any()) continue;

            // Gate on a restore actually happening, not on any limb being missing, so the performer is only told
            // about mendings that took place.
            Limb regrown = limbs.restoreOne();
            // A null here means nothing was restored for this patient, so they are not counted.
            if (regrown == null) continue;
            settle(patient, regrown, "message.inkwright.injury.mended");
            mended++;

            // The performer gets one message for each patient mended, but none for mending
            // themselves.
            if (performer instanceof ServerPlayer healer && healer != patient) {
                healer.m_5661_(Component.m_237110_("message.inkwright.injury.mended.author",
                        patient.m_5446_(), Component.m_237115_(regrown.translationKey())).m_130940_(ChatFormatting.GRAY), false);
            }
        }
        return mended;
    }

    /** Re-attaches a severed limb. */
    public static boolean reattach(ServerPlayer wright, Limb limb) {
        Limbs limbs = wright.getCapability(Limbs.LIMBS).orElse(null);
        // If restore returns false, nothing changes and no stiffness is applied.
        if (limbs == null || !limbs.restore(limb)) return false;

        settle(wright, limb, "message.inkwright.injury.reattached");
        return true;
    }

    /** Restores a lost limb and marks it as regrowing. */
    public static boolean regrow(ServerPlayer owner, Limb limb) {
        Limbs limbs = owner.getCapability(Limbs.LIMBS).orElse(null);
        if (limbs == null || !limbs.restore(limb)) return false;

        // Marked as regrowing for the next 160 ticks.
        long now = owner.m_9236_().m_46467_();
        limbs.markRegrowing(limb, now + 160, now);

        settle(owner, limb, "message.inkwright.injury.made_whole");
        return true;
    }

    /** Fits a wrought limb in place of a lost one. */
    public static boolean fitWrought(ServerPlayer wright, Limb limb) {
        Limbs limbs = wright.getCapability(Limbs.LIMBS).orElse(null);
        if (limbs == null || !limbs.fit(limb)) return false;

        settle(wright, limb, "message.inkwright.wrought.fitted");
        return true;
    }

    /** Re-applies the limb costs after an aura changes, lifts the hobble when no uncovered leg is missing, and syncs. */
    public static void settleAura(ServerPlayer wright) {
        applyLimbCost(wright);

        // The tick no longer re-applies the hobble once the legs are covered, but the one it set would still run out;
        // clear it at once.
        Limbs limbs = wright.getCapability(Limbs.LIMBS).orElse(null);
        if (limbs != null) {
            long now = wright.m_9236_().m_46467_();
            if (limbs.countLegs() - limbs.auraLegsNow(now) == 0) {
                MobEffectInstance jump = wright.m_21124_(MobEffects.f_19603_);
                // Only a jump effect at HOBBLE_AMPLIFIER or higher is removed, so a weaker one
                // from elsewhere is kept.
                if (jump != null && jump.m_19564_() >= HOBBLE_AMPLIFIER) {
                    wright.m_21195_(MobEffects.f_19603_);
                }
            }
        }

        InkwrightNetwork.syncLimbs(wright);
    }

    /** Lets an expired aura down now rather than at the next policing tick. */
    public static void expireAura(ServerPlayer player) {
        Limbs limbs = player.getCapability(Limbs.LIMBS).orElse(null);
        if (limbs != null) expireAura(player, limbs, player.m_9236_().m_46467_());
    }

    /** Lets an expired aura down: the limbs it covered count as lost again. */
    private static void expireAura(ServerPlayer player, Limbs limbs, long now) {
        int held = limbs.auraMask();
        // This returns when no limb is covered, or when the aura is still running at now.
        if (held == 0 || limbs.auraNow(now) != 0) return;

        // held was read before clearAura, so the messages below still know which limbs the aura
        // covered. Clearing before applyLimbCost and the sync means both see the limbs as lost.
        limbs.clearAura();
        applyLimbCost(player);
        InkwrightNetwork.syncLimbs(player);

        Vec3 at = player.m_20182_().m_82520_(0, 1.2, 0);
        Sfx.smoke(player.m_284548_(), at, 0.9, -6366209, 24);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11937_, SoundSource.PLAYERS, 0.4F, 1.6F);

        // Shown on the action bar rather than in chat.
        for (Limb limb : Limb.values()) {
            if ((held & limb.bit()) != 0) {
                player.m_5661_(Component.m_237110_("message.inkwright.aura.limb.dissipated",
                        Component.m_237115_(limb.translationKey())).m_130940_(ChatFormatting.GRAY), true);
            }
        }
    }

    /** What every restored limb has in common: costs re-derived, clients told, stiffness applied and the wright told. */
    private static void settle(ServerPlayer patient, Limb regrown, String messageKey) {
        applyLimbCost(patient);
        Limbs limbsAfter = patient.getCapability(Limbs.LIMBS).orElse(null);
        // Passing 0 ends the freshness window at once, because sever marks a window ending at now
        // plus FRESH_TICKS.
        if (limbsAfter != null) limbsAfter.markFresh(0);
        InkwrightNetwork.syncLimbs(patient);
        patient.m_7292_(new MobEffectInstance(ModEffects.STIFFENED.get(), MENDED_STIFFNESS, 0, false, false, true));
        // The stiffness is marked with bands for as long as it lasts.
        Outline.mark(patient.m_284548_(), SpellInjuries.stainName(ModEffects.STIFFENED.get()), patient, Outline.Style.BANDS,
                0xFF000000 | ModEffects.STIFFENED.get().m_19484_(), MENDED_STIFFNESS);
        patient.m_5661_(Component.m_237110_(messageKey, Component.m_237115_(regrown.translationKey()))
                .m_130940_(ChatFormatting.GRAY), false);
    }

    private static void sync(Player player) {
        // Only a server player can be synced, so a client-side player is skipped.
        if (player instanceof ServerPlayer serverPlayer) InkwrightNetwork.syncLimbs(serverPlayer);
    }
}
