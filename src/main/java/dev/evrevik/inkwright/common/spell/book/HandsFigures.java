package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.SubArts;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hands and figures -- magic between people: Loan, Named Hand and Stand-In. The spells are
 * registered through {@link ModSpells}; their behaviours are attached in {@link #install()}.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class HandsFigures {

    private HandsFigures() {}

    /**
     * Loan: weft moving between two Wrights. The lender spends the full amount, and the
     * borrower receives only the weakened share given by {@link #arrives(float)}.
     */
    public static final Spell LOAN = ModSpells.register("loan",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // two rings joined by a bar -- two people, one being passed between
                    Stroke.circle(-0.62f, 0f, 0.26f),
                    Stroke.circle(0.62f, 0f, 0.26f),
                    Stroke.polyline(-0.36f, 0f, 0.36f, 0f),
                    // ... borne across, laden
                    Stroke.polyline(-0.24f, -0.16f, -0.24f, 0.16f),
                    Stroke.polyline(-0.12f, -0.16f, -0.12f, 0.16f),
                    Stroke.polyline(0f, -0.16f, 0f, 0.16f),
                    Stroke.polyline(0.12f, -0.16f, 0.12f, 0.16f),
                    Stroke.polyline(0.24f, -0.16f, 0.24f, 0.16f),
                    // the arrowhead at the far ring
                    Stroke.polyline(0.20f, -0.16f, 0.36f, 0f),
                    Stroke.polyline(0.20f, 0.16f, 0.36f, 0f),
                    // the debt itself, stepping down to the bottom edge
                    Stroke.polyline(-0.18f, 0.32f, -0.26f, 0.56f),
                    Stroke.polyline(-0.02f, 0.32f, -0.10f, 0.56f),
                    Stroke.polyline(0.14f, 0.32f, 0.06f, 0.56f),
                    Stroke.polyline(0.30f, 0.32f, 0.22f, 0.56f)));

    /**
     * Named Hand: for a minute after it's cast, the caster hears the name of every other
     * Wright who casts within earshot, and what was heard is kept for {@link #heard(Player)}.
     */
    public static final Spell NAMED_HAND = ModSpells.register("named_hand",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // a hand on a turning wheel -- listening, always
                    Stroke.arc(0f, 0f, 0.62f, 200f, 140f),
                    Stroke.arc(0f, 0f, 0.62f, 20f, 140f),
                    Stroke.circle(0f, 0f, 0.18f),
                    // the calling card -- a hand raised, palm forward
                    Stroke.polyline(0.68f, 0f, 0.86f, 0f),
                    Stroke.polyline(0.86f, -0.10f, 0.86f, 0.10f),
                    Stroke.polyline(0.34f, 0.59f, 0.43f, 0.75f),
                    Stroke.polyline(0.34f, 0.80f, 0.52f, 0.70f),
                    // and a second, listening hand on the far side -- the same grammar, mirrored
                    Stroke.polyline(-0.34f, 0.59f, -0.43f, 0.75f),
                    Stroke.polyline(-0.52f, 0.70f, -0.34f, 0.80f),
                    Stroke.polyline(-0.68f, 0f, -0.86f, 0f),
                    Stroke.polyline(-0.86f, -0.10f, -0.86f, 0.10f),
                    Stroke.polyline(-0.34f, -0.59f, -0.43f, -0.75f),
                    Stroke.polyline(-0.34f, -0.80f, -0.52f, -0.70f),
                    Stroke.polyline(0.34f, -0.59f, 0.43f, -0.75f),
                    Stroke.polyline(0.52f, -0.70f, 0.34f, -0.80f)));

    /**
     * Stand-In: carry a wound for a friend. For five minutes, the next damaging blow meant
     * for the nearest other Wright is taken by the caster instead. One pact at a time per
     * friend; a second offer is refused.
     */
    public static final Spell STAND_IN = ModSpells.register("stand_in",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the friend -- head and body
                    Stroke.polyline(0.56f, -0.50f, 0.56f, 0.40f),
                    Stroke.polyline(0.36f, -0.24f, 0.76f, -0.24f),
                    Stroke.circle(0.56f, -0.62f, 0.14f),
                    // the Wright -- the same grammar
                    Stroke.polyline(-0.56f, -0.50f, -0.56f, 0.40f),
                    Stroke.polyline(-0.76f, -0.24f, -0.36f, -0.24f),
                    Stroke.circle(-0.56f, -0.62f, 0.14f),
                    // the line between them
                    Stroke.polyline(-0.42f, -0.24f, -0.14f, 0.02f),
                    Stroke.polyline(-0.14f, 0.02f, 0.14f, 0.02f),
                    Stroke.polyline(0.14f, 0.02f, 0.42f, -0.24f),
                    // the blow, aimed at the friend
                    Stroke.polyline(0.94f, -0.86f, 0.62f, -0.46f),
                    Stroke.polyline(0.62f, -0.46f, 0.62f, -0.66f),
                    Stroke.polyline(0.62f, -0.46f, 0.82f, -0.46f),
                    // around the Wright, away, not through
                    Stroke.polyline(-0.56f, -0.24f, -0.86f, -0.44f),
                    Stroke.polyline(-0.56f, -0.24f, -0.86f, -0.04f),
                    Stroke.polyline(-0.56f, -0.24f, -0.30f, -0.50f),
                    Stroke.polyline(-0.56f, -0.24f, -0.30f, 0.02f)));

    // Effect colours.
    private static final int LENT_WHITE = 0xFFF2F6FF;
    private static final int MARGIN_GREY = 0xFFB8C0CC;
    private static final int TAUT_RED = 0xFFD8604A;

    /** Reach, in blocks, out from where the figure is traced. */
    static final int REACH = 6;

    /** Registers every behaviour above. */
    public static void install() {
        SpellEffects.register(LOAN, new Loan());
        SpellEffects.register(NAMED_HAND, new NamedHand());
        SpellEffects.register(STAND_IN, new StandIn());
        // Every cast is passed to Named Hand's listeners.
        SubArts.watch(HandsFigures::onNamedCast);
        // With GIVEN = 30 and KEPT = 0.6, the reading shows "30" spent and "18" arriving.
        Reading.formatEffect("loan", () -> new Object[]{
                whole(Loan.GIVEN), whole(arrives(Loan.GIVEN))});
        // Ticks are divided by 20 for display, so 1200 reads as 60.
        Reading.formatEffect("named_hand", () -> new Object[]{NamedHand.LISTENING / 20, NamedHand.HEARING});
        // 6000 ticks divided by 20 reads as 300.
        Reading.formatEffect("stand_in", () -> new Object[]{REACH, StandIn.STANDING / 20});
    }

    /** The nearest other living Wright within the figure's reach of {@code at}, if any. */
    @Nullable
    public static ServerPlayer nearestOther(ServerLevel level, Player caster, Vec3 at) {
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        // Only strictly closer players replace the best, so on a tie the first one found is kept;
        // the caster is never returned.
        for (ServerPlayer other : level.m_45976_(ServerPlayer.class,
                new AABB(at, at).m_82400_(REACH))) {
            if (other == caster || !other.m_6084_()) continue;
            double d = other.m_20238_(at);
            if (d < bestDist) {
                bestDist = d;
                best = other;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ Loan

    private static final class Loan implements SpellEffects.Effect {
        /** Weft spent on the casting. */
        static final float GIVEN = 30f;
        /** The share of the lent weft that arrives. */
        static final float KEPT = 0.6f;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer lender)) return;
            ServerPlayer borrower = nearestOther(level, caster, at);
            if (borrower == null) {
                say(lender, "message.inkwright.hands.nobody");
                return;
            }
            Weft giving = lender.getCapability(WeftCapability.WEFT).orElse(null);
            Weft taking = borrower.getCapability(WeftCapability.WEFT).orElse(null);
            // If either side has no weft capability, nothing is spent and nothing is said.
            if (giving == null || taking == null) return; // either side may carry no weft

            // Affordability is checked before anything moves, so a refused loan leaves both pools
            // untouched.
            if (!giving.canAfford(GIVEN)) {
                say(lender, "message.inkwright.loan.short");
                return;
            }
            // The borrower's share comes from the same arrives() the reading uses, so the shown
            // amount and the paid amount cannot drift apart.
            float arrived = arrives(GIVEN);
            giving.spend(GIVEN);
            // The maximum is passed through unchanged; only the current value grows by the arrived
            // share.
            taking.set(taking.current() + arrived, taking.max());
            // Both ends are synced, since each pool changed on the server.
            InkwrightNetwork.syncTo(lender, giving);
            InkwrightNetwork.syncTo(borrower, taking);

            Vec3 from = lender.m_20182_().m_82520_(0, 1.2, 0);
            Vec3 to = borrower.m_20182_().m_82520_(0, 1.2, 0);
            Sfx.arc(level, from, to, LENT_WHITE);
            Sfx.burst(level, from, 1.0, LENT_WHITE);
            Sfx.burst(level, to, 1.0, LENT_WHITE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11739_,
                    SoundSource.PLAYERS, 0.6f, 1.6f);
            lender.m_5661_(Component.m_237110_("message.inkwright.loan.given",
                    whole(GIVEN), borrower.m_7755_()), false);
            borrower.m_5661_(Component.m_237110_("message.inkwright.loan.received",
                    whole(arrived), lender.m_7755_()), false);
        }
    }

    /** The share of {@link Loan#GIVEN} that actually arrives -- the spell's reading uses it too. */
    public static float arrives(float sent) {
        return sent * Loan.KEPT;
    }

    // ----------------------------------------------------------- Named Hand

    private static final class NamedHand implements SpellEffects.Effect {
        /** How long this Wright is listening for, measured in ticks. */
        static final int LISTENING = 1200;
        /** The distance, in blocks, within which a cast is heard. */
        static final int HEARING = 32;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            // The deadline is absolute: cast at tick 500 and the Wright hears through tick 1700,
            // since a cast only expires a listener once now is strictly past it.
            LISTENING_UNTIL.put(wright.m_20148_(), level.m_46467_() + LISTENING);
            // Recasting also clears the heard list, so heard() only reports what came after the
            // latest cast.
            HEARD.remove(wright.m_20148_()); // a fresh calling card starts a fresh silence

            Vec3 chest = wright.m_20182_().m_82520_(0, 1.2, 0);
            Sfx.shockwave(level, wright.m_20182_(), 1.5, MARGIN_GREY);
            Sfx.haze(level, chest, 0.8, MARGIN_GREY, 30);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11713_,
                    SoundSource.PLAYERS, 0.8f, 1.1f);
            say(wright, "message.inkwright.named_hand.listening");
        }
    }

    /** One heard signature -- its name, and which figure it traced. */
    public record Heard(String hand, Spell figure) {}

    /** Listening-until tick per Wright; the value is a deadline, checked against the current tick. */
    private static final Map<UUID, Long> LISTENING_UNTIL = new HashMap<>();
    /** What each listening Wright has heard, newest last. */
    private static final Map<UUID, List<Heard>> HEARD = new HashMap<>();

    /** Is this Wright currently listening for calling cards? */
    public static boolean listening(Player wright) {
        Long until = LISTENING_UNTIL.get(wright.m_20148_());
        return until != null && wright.m_9236_().m_46467_() <= until;
    }

    /** The signatures {@code wright} has heard since they became listening -- empty if none. */
    public static List<Heard> heard(Player wright) {
        return List.copyOf(HEARD.getOrDefault(wright.m_20148_(), List.of()));
    }

    /**
     * The hearing: every cast watched through {@link SubArts#watch}, passed on to the listening
     * Wrights within {@link NamedHand#HEARING} of the caster. Expired listeners are dropped on
     * the way; nothing is done while nobody is listening.
     */
    private static void onNamedCast(ServerPlayer hand, @Nullable Spell figure) {
        // Nothing is walked while nobody listens, and a cast with no known figure is never
        // reported.
        if (LISTENING_UNTIL.isEmpty() || figure == null) return;
        ServerLevel level = hand.m_284548_();
        long now = level.m_46467_();
        // Only players returned by the caster's level are visited. Expired listeners are dropped
        // here, lazily, when someone casts near them.
        for (ServerPlayer listener : level.m_6907_()) {
            Long until = LISTENING_UNTIL.get(listener.m_20148_());
            if (until == null) continue;
            if (now > until) {
                LISTENING_UNTIL.remove(listener.m_20148_());
                continue;
            }
            // The value is compared with HEARING squared, 32 * 32 = 1024, done in double. A
            // listener never hears their own cast.
            if (listener == hand || listener.m_20280_(hand) > (double) NamedHand.HEARING * NamedHand.HEARING) continue;

            // The list has no cap; it is emptied only by a recast, logging out or the server
            // stopping.
            HEARD.computeIfAbsent(listener.m_20148_(), k -> new ArrayList<>())
                    .add(new Heard(hand.m_36316_().getName(), figure));
            // A short-lived thread from the listener to the caster, keyed to this pair and moment.
            int stable = Sfx.standingKey(level.m_46472_(), listener.m_20148_(), hand.m_20148_(), now);
            // The arc is drawn inside a scope keyed to this listener, caster and tick, and the
            // scope closes as soon as the arc is drawn.
            try (var ignored = Sfx.as(NAMED_HAND, stable, StandIn.STEP)) {
                Sfx.arc(level, listener.m_20182_().m_82520_(0, 1.2, 0),
                        hand.m_20182_().m_82520_(0, 1.2, 0), MARGIN_GREY);
            }
            listener.m_5661_(Component.m_237110_("message.inkwright.named_hand.heard",
                    hand.m_7755_(), Component.m_237115_(figure.translationKey()))
                    .m_130940_(ChatFormatting.GRAY), false);
        }
    }

    // ------------------------------------------------------------- Stand-In

    private static final class StandIn implements SpellEffects.Effect {
        /** How long the pact holds -- five minutes. */
        static final int STANDING = 6000;
        /** The cadence, in ticks, at which a still thread is repainted. */
        static final int BEAT = 20;
        /** The cadence, in ticks, at which a living pact's thread is checked. */
        static final int STEP = 5;
        static final double SLIP = 0.5;
        /** How far apart, in blocks, the two may stand while the thread is kept; also the watched radius. */
        static final double THREAD = 48.0D;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer standIn)) return;
            ServerPlayer friend = nearestOther(level, caster, at);
            if (friend == null) {
                say(standIn, "message.inkwright.hands.nobody");
                return;
            }
            // One pact per friend: a second offer, from anyone, is refused and the existing pact
            // is left as it is.
            if (PACTS.containsKey(friend.m_20148_())) {
                say(standIn, "message.inkwright.stand_in.already");
                return;
            }
            long now = level.m_46467_();
            // The pact ends at an absolute tick: cast at 1000, it holds through 7000.
            Pact pact = new Pact(standIn.m_20148_(), now + STANDING);
            PACTS.put(friend.m_20148_(), pact);

            Sfx.shockwave(level, friend.m_20182_(), 1.3, TAUT_RED);
            threadPact(level, friend, standIn, pact, now);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11745_, SoundSource.PLAYERS, 0.7f, 0.8f);
            standIn.m_5661_(Component.m_237110_("message.inkwright.stand_in.standing",
                    friend.m_7755_()), false);
            friend.m_5661_(Component.m_237110_("message.inkwright.stand_in.protected",
                    standIn.m_7755_()), false);
        }
    }

    /** One standing bond: who answers for the friend, and until which game tick. */
    private record Pact(UUID standIn, long until) {}

    /** friend → pact. */
    private static final Map<UUID, Pact> PACTS = new HashMap<>();

    /** friend → the thread currently painted, so it can be taken down again. */
    private static final Map<UUID, Strung> THREADED = new HashMap<>();

    /** Re-entry guard while a blow is being passed on to the stand-in. */
    private static boolean passing;

    /** One painted thread -- its dimension and the endpoints it was laid between. */
    private record Strung(ResourceKey<Level> dimension, Vec3 from, Vec3 to) {}

    /**
     * The last blow passed to a stand-in: whom it was meant for, who took it, how much,
     * and the damage source's id.
     */
    public record Taken(UUID friend, UUID standIn, float amount, String source) {}

    @Nullable
    private static Taken lastTaken;

    /** The most recent intercept, until the next one -- {@code null} before any. */
    @Nullable
    public static Taken lastTaken() {
        return lastTaken;
    }

    /** Who stands for {@code friend} right now, if anyone. */
    @Nullable
    public static UUID standingFor(Player friend) {
        Pact pact = PACTS.get(friend.m_20148_());
        return pact == null ? null : pact.standIn();
    }

    /**
     * The intercept proper. At {@link EventPriority#LOWEST}, a positive blow on a Wright with a
     * living pact is cancelled and the same blow is dealt to the stand-in instead, guarded by
     * {@link #passing}. One blow spends the pact.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlowMeantForAFriend(LivingHurtEvent event) {
        // The whole handler runs inside this scope, so it is closed on every early return as well.
        try (var figure = Sfx.as(STAND_IN)) {
        // Zero or negative blows are ignored and do not spend the pact. The passing flag stops the
        // redirected blow from being caught again here.
        if (passing || PACTS.isEmpty() || event.getAmount() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer victim)) return;

        Pact pact = PACTS.get(victim.m_20148_());
        if (pact == null) return;
        ServerLevel level = victim.m_284548_();
        // An expired pact found at hurt time is cleared on the spot, and the blow lands on the
        // friend as normal.
        if (level.m_46467_() > pact.until()) {
            PACTS.remove(victim.m_20148_());
            unthread(level.m_7654_(), victim.m_20148_(), pact);
            return;
        }
        ServerPlayer standIn = level.m_7654_().m_6846_().m_11259_(pact.standIn());
        if (standIn == null || !standIn.m_6084_()) return;

        PACTS.remove(victim.m_20148_()); // one blow, one answering -- then the bond is spent
        unthread(level.m_7654_(), victim.m_20148_(), pact); // ...and its thread comes down with it
        float amount = event.getAmount();
        event.setCanceled(true);
        lastTaken = new Taken(victim.m_20148_(), standIn.m_20148_(), amount, event.getSource().m_19385_());

        passing = true;
        try {
            standIn.m_6469_(event.getSource(), amount);
        } finally {
            passing = false;
        }

        Vec3 strike = victim.m_20182_().m_82520_(0, 1.2, 0);
        Vec3 take = standIn.m_20182_().m_82520_(0, 1.2, 0);
        if (standIn.m_9236_() == level) Sfx.arc(level, strike, take, TAUT_RED);
        Sfx.burst(standIn.m_284548_(), take, 1.4, TAUT_RED);
        standIn.m_5661_(Component.m_237110_("message.inkwright.stand_in.took",
                victim.m_7755_()).m_130940_(ChatFormatting.RED), false);
        victim.m_5661_(Component.m_237110_("message.inkwright.stand_in.spared",
                standIn.m_7755_()), false);
        }
    }

    // ---------------------------------------------------------- the pact, after the blow

    /** The key the pact's thread is painted under: the two Wrights and the pact's end. */
    private static int pactKey(UUID friend, Pact pact) {
        // The key includes the end tick, so a later pact between the same two Wrights gets a
        // distinct key.
        return Sfx.standingKey(friend, pact.standIn(), pact.until());
    }

    /** Paints the thread between the two chests for the pact's remaining life, and records it. */
    private static void threadPact(ServerLevel level, ServerPlayer friend, ServerPlayer standIn, Pact pact, long now) {
        Vec3 a = chest(friend);
        Vec3 b = chest(standIn);
        int key = pactKey(friend.m_20148_(), pact);
        // The thread's life is derived from BEAT and the ticks left before the pact's end.
        int life = Sfx.standingLife(StandIn.BEAT, now, pact.until());
        try (var nested = Sfx.as(STAND_IN, key, life)) {
            Sfx.arc(level, a, b, TAUT_RED);
        }
        // The endpoints and dimension are recorded so unthread can find the painted thread later;
        // each repaint overwrites the record.
        THREADED.put(friend.m_20148_(), new Strung(level.m_46472_(), a, b));
    }

    private static Vec3 chest(ServerPlayer body) {
        return body.m_20182_().m_82520_(0, 1.2, 0);
    }

    private static void unthread(@Nullable MinecraftServer server, UUID friend, Pact pact) {
        Strung strung = THREADED.remove(friend);
        // The record is removed before the null checks, so it never lingers even when nothing can
        // be taken down.
        if (strung == null || server == null) return;
        ServerLevel level = server.m_129880_(strung.dimension());
        // The search radius is the thread's length plus a 16-block margin, so endpoints 10 apart
        // are cleared within 26.
        if (level != null) Sfx.unstand(level, strung.from(), STAND_IN,
                pactKey(friend, pact), strung.from().m_82554_(strung.to()) + 16.0);
    }

    /**
     * Every living pact, kept: expired pacts are removed and their thread taken down; a pair
     * that is not together (gone, dead, in different dimensions or too far apart) loses its
     * thread; otherwise the thread is repainted on the beat, or as soon as either end moves.
     */
    public static void keepPacts(MinecraftServer server, long now) {
        // An explicit iterator lets expired entries be removed mid-loop. unthread only touches
        // THREADED, so walking PACTS stays valid.
        Iterator<Map.Entry<UUID, Pact>> pacts = PACTS.entrySet().iterator();
        while (pacts.hasNext()) {
            Map.Entry<UUID, Pact> entry = pacts.next();
            UUID friendId = entry.getKey();
            Pact pact = entry.getValue();

            if (now > pact.until()) {
                pacts.remove();
                unthread(server, friendId, pact);
                continue;
            }
            ServerPlayer friend = server.m_6846_().m_11259_(friendId);
            ServerPlayer standIn = server.m_6846_().m_11259_(pact.standIn());
            boolean together = friend != null && standIn != null && friend.m_6084_() && standIn.m_6084_()
                    && friend.m_9236_() == standIn.m_9236_()
                    && friend.m_20280_(standIn) <= StandIn.THREAD * StandIn.THREAD;
            // A pair that is apart loses only its thread; the pact still stands and still
            // redirects blows. Once they are together again the record is gone, so the thread is
            // painted afresh.
            if (!together) {
                unthread(server, friendId, pact);
                continue;
            }

            int key = pactKey(friendId, pact);
            // until - STANDING is the casting tick: with until 7000, tick 1000 is skipped because
            // onPlace already painted it.
            if (now == pact.until() - StandIn.STANDING) continue; // the cast already painted this tick
            // Pacts are only checked on STEP beats for their own key; between beats nothing is
            // repainted.
            if (!Sfx.onBeat(now, StandIn.STEP, key)) continue;
            Strung strung = THREADED.get(friendId);
            // A thread left in another dimension comes down and is laid again here.
            if (strung != null && !strung.dimension().equals(friend.m_9236_().m_46472_())) {
                unthread(server, friendId, pact);
                strung = null;
            }
            Vec3 a = chest(friend);
            Vec3 b = chest(standIn);
            // An end counts as moved once its measure from the recorded endpoint exceeds 0.25.
            // Movement forces a repaint whatever the beat.
            boolean moved = strung != null && (strung.from().m_82557_(a) > 0.25
                    || strung.to().m_82557_(b) > 0.25);
            if (strung == null || Sfx.onBeat(now, StandIn.BEAT, key) || moved) {
                // Only repainted where somebody can see it.
                if (Sfx.watched(friend.m_284548_(), a, StandIn.THREAD)) {
                    threadPact(friend.m_284548_(), friend, standIn, pact, now);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at END, and not at all while no pact exists.
        if (event.phase != TickEvent.Phase.END || PACTS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        keepPacts(server, server.m_129783_().m_46467_());
    }

    // ------------------------------------------------------------- lifecycle

    @SubscribeEvent
    public static void onLeft(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID who = event.getEntity().m_20148_();
        LISTENING_UNTIL.remove(who);
        HEARD.remove(who);
        MinecraftServer server = event.getEntity().m_20194_();
        // A pact ends the instant EITHER side leaves -- the thread must not outlive it.
        Pact spared = PACTS.remove(who);
        if (spared != null) unthread(server, who, spared);
        // One Wright may stand in for several friends, so every pact naming the one who left is
        // removed.
        Iterator<Map.Entry<UUID, Pact>> it = PACTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pact> entry = it.next();
            if (entry.getValue().standIn().equals(who)) {
                it.remove();
                unthread(server, entry.getKey(), entry.getValue());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These maps are static and outlive a single server, so they are emptied for the next
        // world to start with no listeners, pacts or threads.
        LISTENING_UNTIL.clear();
        HEARD.clear();
        PACTS.clear();
        THREADED.clear();
        lastTaken = null;
    }

    // ------------------------------------------------------------- helpers

    private static void say(ServerPlayer wright, String key) {
        wright.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.GOLD), false);
    }

    private static String whole(float amount) {
        // "%.0f" rounds to a whole number, with halves rounding up (17.6 reads "18"). Locale.ROOT
        // keeps digits and separators the same in every locale.
        return String.format(Locale.ROOT, "%.0f", amount);
    }
}
