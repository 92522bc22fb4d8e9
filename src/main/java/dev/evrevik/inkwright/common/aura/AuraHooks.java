package dev.evrevik.inkwright.common.aura;

import dev.evrevik.inkwright.common.entity.AuraBladeEntity;
import dev.evrevik.inkwright.common.entity.AuraSpearEntity;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Event wiring for the Aura: carrying its capability across a clone, keeping the client current (its
 * practice, its charge, its burst cooling, its blade), and the damage rules of the coating.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class AuraHooks {

    /**
     * Key under which the Aura capability is attached to each player; it has to stay fixed for the
     * capability to be found again under the same name.
     */
    private static final ResourceLocation ID = new ResourceLocation("inkwright", "aura");

    /** Fraction of incoming damage the coating turns aside at full strength. */
    public static final float RESILIENCE = 0.35F;

    /** Extra damage added to a coated blow at full strength and a full swing. */
    public static final float WEIGHT = 2.5F;

    /** Reach added while the blade is held. */
    private static final double BLADE_REACH_ID_VALUE = 1.0;

    /** Attack-speed change while the blade is held. */
    private static final double BLADE_SPEED = -2.4;

    /**
     * Fixed ids let reconcile find and remove its own modifiers on a later tick; a fresh id each
     * time would stack modifiers instead of replacing them.
     */
    private static final UUID BLADE_REACH_ID = UUID.fromString("9d2f1c74-6a3b-4f52-9a10-2e7b5c8d4411");
    private static final UUID BLADE_SPEED_ID = UUID.fromString("4c1b8e2a-77d0-4a6e-b3f5-0d9a6e21c702");

    /** The stance last told to each wright, to tell only on a change. */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    /** The armour stage last shown to each wright, so its nacre is painted on the change. */
    private static final Map<UUID, Integer> SHOWN = new HashMap<>();

    /** The attack swings of each wright, kept so the hit of the same tick can be matched to its swing. */
    private static final Map<UUID, Swing> SWINGS = new HashMap<>();

    /** Ticks between re-tellings of a held stance, so a client that missed a beat catches up. */
    private static final int STANCE_BEAT = 10;
    /** Ticks between periodic refreshes. */
    private static final int REFRESH = 20;
    /** Struck more fully than this, with the blade out, the blow can teach. */
    private static final float FULL_SWING = 0.9F;

    /** Optional listener told of every award. */
    private static volatile BiConsumer<ServerPlayer, AuraSelf.Rung> awardWatcher;

    /** One held swing: when it was made, what it was at, and how fully it drew — the last of which is its force. */
    private record Swing(long tick, int target, float strength) {}

    private AuraHooks() {}

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        // Only players carry the Aura, and a player that already exposes the capability is left as
        // it is, so no second provider is attached.
        if (event.getObject() instanceof Player && !event.getObject().getCapability(AuraSelf.AURA).isPresent()) {
            event.addCapability(ID, new AuraSelf.Provider());
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // On death the original's capabilities have been invalidated, so they are revived just
        // long enough to be copied from and then invalidated again below.
        if (event.isWasDeath()) {
            event.getOriginal().reviveCaps();
        }
        // If either body lacks the capability, nothing is copied and the new body keeps its fresh
        // state.
        event.getOriginal().getCapability(AuraSelf.AURA).ifPresent(from ->
                event.getEntity().getCapability(AuraSelf.AURA).ifPresent(to -> to.copyFrom(from)));
        if (event.isWasDeath()) {
            event.getOriginal().invalidateCaps();
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login, respawn and a dimension change each give the client the whole state afresh.
        sync(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        sync(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        sync(event.getEntity());
    }

    /** Tell the wright's client everything about itself that it shows: practice, charge, the burst's cooling, and whether the blade is out. */
    public static void sync(Player player) {
        if (!(player instanceof ServerPlayer wright)) return;
        AuraSelf aura = AuraSelf.of(wright);
        if (aura == null) return;
        InkwrightNetwork.syncAura(wright, aura.practice(), aura.selfCharge(), aura.burstCooldown(), bladeState(aura));
        // Award every rung not yet told.
        for (AuraSelf.Rung rung : aura.untold()) award(wright, rung);
    }

    private static int bladeState(AuraSelf aura) {
        // Encoding sent to the client: 2 for a spear out, 1 for the blade held, 0 for neither; the
        // spear wins when both hold.
        return aura.hasSpearOut() ? 2 : aura.hasBlade() ? 1 : 0;
    }

    /** Listen to every award; the hook sits beside {@link #award}, never instead of it. */
    public static void watchAwards(BiConsumer<ServerPlayer, AuraSelf.Rung> listener) {
        // Only one watcher is kept: a later call replaces the earlier one, and null removes it.
        // The field is volatile so a watcher set on another thread is seen by the server thread.
        awardWatcher = listener;
    }

    /**
     * Spoken for a rung that is earned: the advancement, granted if the id names one and it is not
     * already done.
     */
    public static void award(ServerPlayer wright, AuraSelf.Rung rung) {
        if (wright.m_20194_() == null) return;
        Advancement advancement = wright.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("inkwright", "aura/" + rung.key()));
        if (advancement == null) return; // a rung with no advancement.
        // The watcher is told before the already-done early-out.
        BiConsumer<ServerPlayer, AuraSelf.Rung> heard = awardWatcher;
        if (heard != null) heard.accept(wright, rung);
        AdvancementProgress progress = wright.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) return;
        // Every remaining criterion is granted, so the advancement completes whatever criteria it
        // declares.
        for (String criterion : progress.m_8219_()) {
            wright.m_8960_().m_135988_(advancement, criterion);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at its end, and only on the server.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        Player player = event.player;
        AuraSelf aura = AuraSelf.of(player);
        if (aura == null) return;

        boolean riding = player.m_20202_() instanceof AuraBladeEntity;
        // The blade is kept in line before the coating check, so sheathing and modifier removal
        // happen even for an uncoated wright.
        blade(player, aura, riding);

        // Snapshots taken before the tick so its changes can be seen afterwards; armouredBefore
        // lets ended break a shell that was up when the tick began.
        boolean wasCoated = aura.isCoated();
        int chargeBefore = aura.selfCharge();
        float practiceBefore = aura.practice();
        boolean armouredBefore = aura.armoured();
        boolean ended = aura.tick(riding);

        // An uncoated wright gets no effects and no charge or practice re-tell here; a coating
        // that began this tick waits for the next.
        if (!wasCoated) return;
        if (player instanceof ServerPlayer wright && wright.m_9236_() instanceof ServerLevel level) {
            // The tick count on a multiple of 20 gives once a second.
            if (wright.m_6084_() && wright.f_19797_ % 20 == 0) {
                Effek.follow(level, wright, "aura_runic_coating", Vec3.f_82478_, 1.0F); // a faint anchor, redrawn once a second.
                spearCheck(level, wright, aura); // a thrown spear is polled for liveness once a second.
            }
            shell(level, wright, aura, false);
            // ended has already synced, so the charge check below is skipped.
            if (ended) {
                ended(wright, aura, armouredBefore);
                return;
            }
        }

        // Charge is re-told when it has moved onto a multiple of five; practice whenever it has moved.
        int charge = aura.selfCharge();
        // A charge falling from 12 to 10 is told, one falling from 12 to 11 is not; this keeps a
        // steady drain from sending a packet every tick.
        if ((charge != chargeBefore && charge % 5 == 0) || aura.practice() != practiceBefore) {
            sync(player);
        }
    }

    /**
     * The coating has run out: a grey notice, a tap, and if the shell was up, its breaking.
     */
    public static void ended(ServerPlayer wright, AuraSelf aura, boolean wasArmoured) {
        wright.m_5661_(Component.m_237115_("message.inkwright.aura.self_ended")
                .m_130940_(ChatFormatting.GRAY), true);
        if (wright.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                    SoundEvents.f_11937_, SoundSource.PLAYERS, 0.5F, 1.2F);
            if (wasArmoured) {
                Sfx.vfx(level, "aura_armour_break", wright.m_20191_().m_82399_(), wright.m_20154_(), wright.m_20206_());
                level.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                        SoundEvents.f_11983_, SoundSource.PLAYERS, 0.9F, 0.8F);
            }
        }
        SHOWN.remove(wright.m_20148_()); // the shell is gone with it; the next coating paints from the first stage.
        sync(wright);
    }

    /**
     * The shell's nacre is painted: one description per stage, re-triggered when the stage changes and
     * on a slow beat so a shell that holds still still shines. Stage 0 wears no shell at all.
     */
    private static void shell(ServerLevel level, ServerPlayer wright, AuraSelf aura, boolean force) {
        int stage = aura.armourStage();
        Integer shown = SHOWN.get(wright.m_20148_());
        // A missing entry counts as stage 0, so a first sighting is a change only when a shell is
        // up.
        boolean changed = shown == null ? stage != 0 : shown != stage;
        if (stage == 0) {
            SHOWN.remove(wright.m_20148_());
            return;
        }
        // An unchanged stage is repainted only on the one-second beat, unless forced.
        if (!changed && !force && wright.f_19797_ % 20 != 0) return;
        SHOWN.put(wright.m_20148_(), stage);
        String id = switch (stage) {
            case 1 -> "aura_armour_whole";
            case 2 -> "aura_armour_cracked";
            // Stage 3 and anything above show as failing.
            default -> "aura_armour_failing";
        };
        Sfx.vfxFollow(level, wright, id, wright.m_20154_(), 1.0F, 0, false);
    }

    /**
     * The liveness of a thrown spear: one that no longer exists is seen gone rather than trusted.
     */
    private static void spearCheck(ServerLevel level, ServerPlayer wright, AuraSelf aura) {
        UUID id = aura.spearId();
        if (id == null) return;
        // A spear not found in this level, or found already removed, is written off below and the
        // client told.
        Entity found = level.m_8791_(id);
        if (found instanceof AuraSpearEntity spear && !spear.m_213877_()) {
            // A spear that cannot fly home is discarded and caught straight back.
            if (!AuraGesture.canFlyHome(level, spear)) {
                spear.m_146870_();
                AuraGesture.catchSpear(level, wright, aura);
            }
            return;
        }
        aura.loseSpear();
        sync(wright);
    }

    /**
     * Sheathes the blade when the main hand fills, keeps the blade's reach and swing modifiers in line, and
     * tells the client the stance.
     */
    private static void blade(Player player, AuraSelf aura, boolean riding) {
        // The blade cannot be held alongside an item in the main hand, unless riding.
        if (aura.hasBlade() && !riding && !player.m_21205_().m_41619_()) {
            // Sheathed before the sync so the client sees the blade gone.
            aura.sheathe();
            sync(player);
            player.m_5661_(Component.m_237115_("message.inkwright.aura.blade.sheathed")
                    .m_130940_(ChatFormatting.GRAY), true);
        }

        // Riding keeps the blade but suspends its held modifiers.
        boolean held = aura.hasBlade() && !riding;

        // Reach and swing come while the blade is held and fall away the moment it is not.
        reconcile(player.m_21051_(ForgeMod.ENTITY_REACH.get()), BLADE_REACH_ID, "Inkwright aura blade",
                BLADE_REACH_ID_VALUE, held);
        // Added flat, so a base attack speed of 4.0 falls to 1.6 while the blade is held.
        reconcile(player.m_21051_(Attributes.f_22283_), BLADE_SPEED_ID, "Inkwright aura blade swing",
                BLADE_SPEED, held);

        if (!(player instanceof ServerPlayer wright)) return;
        // The stance is re-told on change, and periodically while held so a client that missed a beat
        // catches up.
        int stance = riding ? 4
                : aura.hasBlade() ? 3 : 0;
        Integer told = TOLD.get(wright.m_20148_());
        boolean changed = told == null ? stance != 0 : told != stance;
        // A non-zero stance is resent every STANCE_BEAT ticks; stance 0 is sent once, on the
        // change, and its entry dropped so it is not resent.
        if (changed || (stance != 0 && wright.f_19797_ % STANCE_BEAT == 0)) {
            if (stance == 0) {
                TOLD.remove(wright.m_20148_());
            } else {
                TOLD.put(wright.m_20148_(), stance);
            }
            InkwrightNetwork.syncStance(wright, stance, wright.m_146908_(), wright.m_146909_());
        }
    }

    /**
     * Put the modifier in line with whether it should be present, touching it only when that changes.
     */
    private static void reconcile(AttributeInstance attribute, UUID id, String name, double amount, boolean wanted) {
        if (attribute == null) return; // no such attribute: nothing to adjust.
        AttributeModifier had = attribute.m_22111_(id);
        // Checking first means the same id is never added twice, and the attribute is touched only
        // when the wanted state flips.
        if (wanted && had == null) {
            attribute.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
        } else if (!wanted && had != null) {
            attribute.m_22120_(id);
        }
    }

    /** What leaves with the wright when they leave the server: the held swing, and what was last told. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // These maps are keyed by UUID and would otherwise outlive the session; a rejoining wright
        // starts with no told stance, so it is sent again.
        UUID id = event.getEntity().m_20148_();
        TOLD.remove(id);
        SHOWN.remove(id);
        SWINGS.remove(id);
    }

    /**
     * Notes the attack strength of each swing, so the hit reported in the same tick can be matched to it.
     */
    @SubscribeEvent
    public static void noteSwing(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        // Only the latest swing per wright is kept, stamped with the game time and the target's
        // id.
        SWINGS.put(player.m_20148_(), new Swing(player.m_9236_().m_46467_(), event.getTarget().m_19879_(), player.m_36403_(0.5F)));
    }

    /** What this swing was measured to be when it was made at this body, or nothing if no swing at it was just made. */
    @Nullable
    private static Float swingAt(Player striker, Entity struck) {
        Swing swing = SWINGS.get(striker.m_20148_());
        // A swing from an earlier tick or at another body does not count, and a matched swing is
        // removed, so a second hurt in the same tick gets no bonus.
        if (swing == null || swing.tick() != striker.m_9236_().m_46467_() || swing.target() != struck.m_19879_()) return null;
        SWINGS.remove(striker.m_20148_());
        return swing.strength();
    }

    /**
     * The shell takes any damage outside the two bypass tags.
     */
    public static boolean shellTakes(DamageSource source) {
        // Damage carrying either tag passes the shell by.
        return !source.m_269533_(DamageTypeTags.f_268490_)
                && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    /**
     * Refuses an off-hand item use on the tick the wright threw.
     */
    @SubscribeEvent
    public static void refuseOffHandOnThrow(PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() != InteractionHand.OFF_HAND || event.getLevel().f_46443_) return;
        AuraSelf aura = AuraSelf.of(event.getEntity());
        if (aura != null && aura.threwAt(event.getLevel().m_46467_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * A coated wright's direct blow is reshaped: with the blade out and an empty main hand, the art's blade
     * damage ({@link AuraSelf#bladeDamageOf}) scaled by the swing is the floor; a coated held item swells the
     * blow; and weight is added by strength and swing.
     *
     * <p>A coated wright who is hurt takes less, unless the shell is up and takes the blow itself.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // Runs at LOW so most other handlers have set the amount first; onShellHurt at LOWEST runs
        // after this.
        DamageSource source = event.getSource();
        // Only direct blows match: the player must be both cause and direct source, so projectiles
        // never find a swing.
        Float held = source.m_7639_() instanceof Player wright && source.m_7640_() == wright
                ? swingAt(wright, event.getEntity()) : null;
        if (held != null) {
            Player struck = (Player) source.m_7639_();
            // Not while a burst is releasing, and not while riding the blade.
            if (event.getAmount() > 0 && !AuraBurst.releasing() && !(struck.m_20202_() instanceof AuraBladeEntity)) {
                AuraSelf aura = AuraSelf.of(struck);
            if (aura != null && aura.isCoated()) {
                float amount = event.getAmount();
                boolean bladeBlow = aura.hasBlade() && struck.m_21205_().m_41619_();
                if (bladeBlow) {
                    // Taking the larger value makes the scaled blade damage a floor, never a cut.
                    amount = Math.max(amount, AuraSelf.bladeDamageOf(aura.control(), aura.selfStrength())
                            * AuraSelf.swingScaleOf(held));
                }
                if (Aura.isCoated(struck.m_21205_())) amount *= aura.amplification();
                // Added after the swelling, never scaled by it.
                amount += WEIGHT * aura.selfStrength() * Math.max(0F, Math.min(1F, held));
                event.setAmount(amount);
                if (bladeBlow) bladeBlow(struck, aura, event.getEntity(), held);
            }
            }
        }
        // Checked whether or not a blow was reshaped above, so a coated wright striking a coated
        // wright meets both rules.
        if (event.getEntity() instanceof Player wright) {
            AuraSelf aura = AuraSelf.of(wright);
            if (aura != null && aura.isCoated() && !(aura.armoured() && shellTakes(event.getSource()))) {
                // At strength 1 the blow is multiplied by 0.65, so 10 becomes 6.5; a blow the
                // raised shell takes is left for onShellHurt instead.
                event.setAmount(event.getAmount() * (1F - RESILIENCE * aura.selfStrength()));
            }
        }
    }

    /**
     * The strike effect is drawn at the struck body, and a blow drawn more fully than {@link #FULL_SWING}
     * teaches the wright.
     */
    private static void bladeBlow(Player striker, AuraSelf aura, LivingEntity struck, float drawn) {
        // Only a server level draws effects or teaches.
        if (!(striker.m_9236_() instanceof ServerLevel level)) return;
        Vec3 at = struck.m_20191_().m_82399_();
        // The stroke is aimed from the striker's eye at the body that took it, rather than along the look.
        Vec3 toward = at.m_82546_(striker.m_146892_());
        Sfx.vfx(level, "aura_strike", at,
                toward.m_82556_() < 1.0E-6 ? striker.m_20154_() : toward.m_82541_(), 1.0F);
        // Strictly greater: a swing of exactly 0.9 does not teach.
        if (drawn > FULL_SWING) {
            aura.learnFromBlow(1.0F, level.m_46467_());
            sync(striker);
        }
    }

    /**
     * The charge a blow of {@code amount} is paid from, so the wearer keeps whatever the wards and armour left.
     * Five points to a single damage point; rounded up, so no blow is soaked for nothing, and capped at what
     * the pool holds. Zero for nothing landed.
     */
    public static int shellPointsFor(float amount, int charge) {
        if (amount <= 0F || charge <= 0) return 0;
        // Amount 2.3 gives 11.5, rounded up to 12 points; with only 8 charge, 8. The small
        // subtraction keeps float noise on an exact product such as 10.00001 from rounding up to
        // 11; the floor of 1 covers tiny amounts.
        return Math.max(1, Math.min(charge, (int) Math.ceil(amount * 5F - 1.0E-4F)));
    }

    /**
     * The shell soaks what is left of a blow after every other reduction, paid from the charge; run last so
     * nothing is charged twice.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShellHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer wright)) return;
        AuraSelf aura = AuraSelf.of(wright);
        if (aura == null || !aura.armoured()) return;
        // A blow the shell does not take is left untouched, its charge unspent.
        if (!shellTakes(event.getSource())) return;
        float amount = event.getAmount();
        if (amount <= 0F) return;
        int points = shellPointsFor(amount, aura.selfCharge());
        // Points convert back at five to one, capped at the blow: 12 points would cover 2.4 but
        // take only 2.3; 8 points take 1.6 and let 0.7 through.
        float taken = Math.min(amount, points / 5.0F);
        event.setAmount(Math.max(0F, amount - taken));
        // The charge is spent even when there is no server level to draw in.
        boolean emptied = aura.spendSelf(points);
        if (wright.m_9236_() instanceof ServerLevel level) {
            // The impact is marked at the struck face, not the centre of the body.
            Vec3 centre = wright.m_20191_().m_82399_();
            Vec3 from = event.getSource().m_7270_();
            // The source position is flattened to the horizontal; a source with no position uses
            // the look direction.
            Vec3 toward = from == null
                    ? wright.m_20154_()
                    : new Vec3(from.f_82479_ - centre.f_82479_, 0, from.f_82481_ - centre.f_82481_);
            toward = toward.m_82556_() < 1.0E-6 ? wright.m_20154_() : toward.m_82541_();
            // Half the body width plus 0.05 from the centre puts the mark just outside the face:
            // width 0.6 gives 0.35.
            Vec3 struck = centre.m_82549_(toward.m_82490_(wright.m_20205_() * 0.5 + 0.05));
            Sfx.vfx(level, "aura_armour_hit", struck, toward, 1.0F);
            level.m_6263_(null, struck.f_82479_, struck.f_82480_, struck.f_82481_, SoundEvents.f_144245_,
                    SoundSource.PLAYERS, 0.9F, 0.7F + 0.6F * aura.selfStrength());
            if (emptied) {
                // ended syncs itself, so the return skips the second sync.
                ended(wright, aura, true);
                return;
            }
            shell(level, wright, aura, false); // the shell steps down to the next stage if this blow scored it.
        }
        sync(wright); // the charge moved whether the shell stepped or not.
    }
}
