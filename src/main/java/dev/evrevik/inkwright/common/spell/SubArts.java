package dev.evrevik.inkwright.common.spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Side effects of particular spells that act on the damage a cast deals: Blindside hits harder from
 * behind, Foulweather rolls a random damage factor, and the Returning Stream shoves attackers away
 * for a short while after it is cast.
 *
 * <p>{@link #begin} and {@link #end} bracket a cast so that {@link #onHurt} knows which spell and
 * caster the current damage belongs to.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class SubArts {
    /**
     * Only static members; not meant to be instantiated.
     */
    private SubArts() {}

    /** Damage multiplier for a Blindside blow struck from behind the victim. */
    private static final float BLINDSIDE_FROM_BEHIND = 1.75f;
    /** Dot product below which the caster counts as behind the victim's facing. */
    private static final double BEHIND_DOT = -0.25;

    /** Size of the shockwave shown where a Blindside blow lands. */
    private static final double BLINDSIDE_MARK = 1.0;

    /** How far back toward the caster, in blocks, the Blindside shockwave is drawn from the victim's middle. */
    private static final double BLINDSIDE_MARK_BACK = 0.6;

    /** Foulweather's damage factor on its best roll. */
    private static final float FOULWEATHER_SURGE = 2.6f;

    /**
     * Set by begin and cleared by end. onHurt only adjusts damage while both this and castingSpell
     * are non-null, so damage outside a bracketed cast is left alone.
     */
    private static ServerPlayer castingPlayer;
    private static Spell castingSpell;

    /** A cast has begun: remembers caster and spell for {@link #onHurt}, and tells every watcher. */
    public static void begin(final ServerPlayer caster, final Spell spell) {
        castingPlayer = caster;
        castingSpell = spell;
        // Reset per cast, so the "nothing happened" message can show once in each new Foulweather
        // cast.
        foulSaid = false;
        // Watchers run after caster and spell are stored, so caster() and casting() already return
        // this cast. They run before foulFactor is rolled.
        for (final BiConsumer<ServerPlayer, Spell> listener : WATCHERS) {
            listener.accept(caster, spell);
        }
        // Foulweather rolls its factor once per cast: 0 does nothing, 3 surges, anything else is normal
        if (spell == ModSpells.FOULWEATHER) {
            // One roll per cast decides the factor for every hit of that cast, not each hit
            // separately.
            final int roll = caster.m_284548_().m_213780_().m_188503_(4);
            foulFactor = roll == 0 ? 0f : roll == 3 ? FOULWEATHER_SURGE : 1f;
            // the haze above the caster shows the roll: small for nothing, large for a surge
            final Vec3 above = caster.m_20182_().m_82520_(0, 2.2, 0);
            Sfx.haze(caster.m_284548_(), above, roll == 0 ? 0.4 : roll == 3 ? 1.6 : 0.8, -9471348, 30);
        } else {
            // Any other spell puts the factor back to 1, so a Foulweather roll never carries over
            // into the next cast.
            foulFactor = 1f;
        }
    }

    /**
     * Closes the bracket opened by begin. It must run even when a cast fails (TracedCasts calls it
     * in a finally); otherwise onHurt keeps treating later damage as part of this cast.
     */
    public static void end() {
        castingPlayer = null;
        castingSpell = null;
        foulFactor = 1f;
    }

    /** The spell of the cast currently in progress, or {@code null}. */
    public static Spell casting() {return castingSpell;}

    /**
     * 0 cancels the damage, 1 leaves it unchanged, 2.6 surges it. It is only read while
     * castingSpell is Foulweather.
     */
    private static float foulFactor = 1f;

    /** Whether the "nothing happened" message was already shown during this Foulweather cast. */
    private static boolean foulSaid;

    /**
     * Nothing here removes a listener, so every registered one stays for the life of the class.
     */
    private static final List<BiConsumer<ServerPlayer, Spell>> WATCHERS = new ArrayList<>();

    /** Registers a listener told about every cast as it begins. */
    public static void watch(final BiConsumer<ServerPlayer, Spell> listener) {
        WATCHERS.add(listener);
    }

    /** The caster of the cast currently in progress, or {@code null}. */
    public static ServerPlayer caster() {return castingPlayer;}

    /**
     * A cast has resolved successfully. A Returning Stream cast opens its shove window for the
     * caster and shows a puff of smoke at their feet.
     */
    public static void afterCast(final ServerPlayer caster, final Spell spell) {
        if (spell == ModSpells.RETURNING_STREAM) {
            // The window runs through cast tick + 100, inclusive: a cast at tick 1000 shoves
            // through tick 1100. A recast overwrites the deadline rather than extending it.
            RETURNED.put(caster.m_20148_(), caster.m_284548_().m_46467_() + 100L);
            // The smoke wears the Returning Stream figure only inside this block; closing it ends
            // that.
            try (Sfx.As wash = Sfx.as(ModSpells.RETURNING_STREAM)) {
                Sfx.smoke(caster.m_284548_(), caster.m_20182_(), 1.4, -8406876, 30);
            }
        }
    }

    // ─── Blindside ──────────────────────────────────────────────────────────────────────────────────

    /**
     * Adjusts magic damage dealt during a cast (Blindside, Foulweather), and shoves attackers of a
     * wright whose Returning Stream window is still open.
     */
    @SubscribeEvent
    public static void onHurt(final LivingHurtEvent event) {
        final LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {return;}
        if (castingSpell != null && castingPlayer != null && event.getSource().m_276093_(
                net.minecraft.world.damagesource.DamageTypes.f_268515_)) {
            // A caster hurting itself never gets the Blindside bonus.
            if (castingSpell == ModSpells.BLINDSIDE && victim != castingPlayer && isBehind(castingPlayer, victim)) {
                // For example, 8 damage from behind becomes 14.
                event.setAmount(event.getAmount() * BLINDSIDE_FROM_BEHIND);
                blindsideMark(castingPlayer, victim);
            }
            if (castingSpell == ModSpells.FOULWEATHER) {
                if (foulFactor <= 0f) {
                    // a zero roll cancels the damage and tells the caster once per cast
                    event.setCanceled(true);
                    if (!foulSaid) {foulSaid = true;
                        castingPlayer.m_5661_(Component.m_237115_("message.inkwright.foulweather.nothing"), true);}
                } else {
                    // On a surge, 6 damage becomes 15.6.
                    event.setAmount(event.getAmount() * foulFactor);
                }
            }
        }
        // Returning Stream: while the window is open and the wright has resistance, attackers are shoved away
        if (victim instanceof final ServerPlayer wright && event.getSource().m_7639_() instanceof final LivingEntity presumed
                && presumed != wright) {
            final Long until = RETURNED.get(wright.m_20148_());
            if (until != null && wright.m_284548_().m_46467_() <= until && wright.m_21023_(MobEffects.f_19606_)) {
                shove(wright, presumed);
            } else if (until != null && wright.m_284548_().m_46467_() > until) {
                // Expired entries are dropped lazily, only when the wright is hurt by a living
                // attacker after the deadline. Other entries stay until the server stops.
                RETURNED.remove(wright.m_20148_());
            }
        }
    }

    /**
     * Shows a shockwave at the victim's middle, set back a little toward the wright and pointing
     * along the line from the wright's eyes to the victim.
     */
    private static void blindsideMark(final ServerPlayer wright, final LivingEntity victim) {
        if (victim.m_9236_() instanceof final ServerLevel level) {
            final Vec3 mark = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0);
            Vec3 back = mark.m_82546_(wright.m_146892_());
            // If the victim's middle sits at the caster's eyes there is no direction to draw
            // along, so no mark is shown.
            if (back.m_82556_() < 1.0e-4) {return;}
            back = back.m_82541_();
            Sfx.shockwave(level, mark.m_82546_(back.m_82490_(BLINDSIDE_MARK_BACK)),
                    back, BLINDSIDE_MARK, ModSpells.BLINDSIDE.verb().colour());
        }
    }

    /** Does {@code attacker} stand in {@code victim}'s blind spot — the hemisphere it is not looking into. */
    private static boolean isBehind(final ServerPlayer attacker, final LivingEntity victim) {
        // Only the victim's yaw counts; its pitch is ignored.
        final Vec3 ahead = Vec3.m_82498_(0, victim.m_146908_()).m_82541_();
        Vec3 toThem = attacker.m_20182_().m_82546_(victim.m_20182_());
        toThem = new Vec3(toThem.f_82479_, 0, toThem.f_82481_); // judged horizontally only
        if (toThem.m_82556_() < 1.0e-4) {return false;}
        // A dot below -0.25 means the caster is more than about 104.5° off the victim's facing.
        // That is a cone of roughly 151° behind, narrower than a full hemisphere.
        return ahead.m_82526_(toThem.m_82541_()) < BEHIND_DOT;
    }

    // ─── The Returning Stream ───────────────────────────────────────────────────────────────────────

    /** Player id → game tick until which their Returning Stream shove stays active. */
    private static final Map<UUID, Long> RETURNED = new HashMap<>();

    /** Horizontal strength of the shove given to an attacker during the Returning Stream window. */
    private static final double RETURNING_SHOVE = 0.8;

    /** How long, in ticks, the Returning Stream window lasts after the cast. */
    private static final int RETURNING_WINDOW = 100;

    private static void shove(final ServerPlayer wright, final LivingEntity answered) {
        // Away from the wright; if both stand on the same spot, along the wright's look.
        Vec3 out = answered.m_20182_().m_82546_(wright.m_20182_());
        // Used when attacker and wright stand on the same spot, so the shove still has a
        // direction.
        if (out.m_82556_() < 1.0e-4) {out = wright.m_20154_();}
        out = out.m_82541_().m_82490_(RETURNING_SHOVE);
        // The upward push is always 0.35. The horizontal push is a full 0.8 only when out is
        // level; a steep look vector used as the fallback gives less.
        answered.m_5997_(out.f_82479_, 0.35, out.f_82481_);
        if (answered instanceof final ServerPlayer player) {player.f_19864_ = true;} // sync the new velocity to the client
    }

    @SubscribeEvent
    public static void onServerStopped(final net.minecraftforge.event.server.ServerStoppedEvent event) {
        // Clears the shove windows and any unfinished cast bracket, so the next server start
        // begins with no leftover state.
        RETURNED.clear();
        end();
    }
}
