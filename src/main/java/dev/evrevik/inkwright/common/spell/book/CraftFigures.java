/*
 * Registers five crafted figures as spells and gives each one a placement or target effect. What
 * carries over between casts is kept in static maps and sets keyed by UUID. A cast only stores
 * state: a mark, a watch, a kept drawing or an open gap. The Forge event handlers below spend that
 * state: deaths pay off marks, hurts fill a watch, and each server tick looks for a player to
 * finish a waiting work. Logout and server stop drop entries. intoTheGap is public so that
 * whatever places the wright's next figure can turn it into a waiting work.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.CastByDrawing;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.LastDrawn;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.SubArts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Five figures and the state they keep between casts.
 *
 * <p><b>Rote</b> records the wright's last drawn figure into their {@link Mastery}.
 * <b>Widow's Mark</b> marks living targets; when a marked creature kills something before the mark
 * expires, it takes a share of its victim's max health as damage. <b>Understudy</b> sets the wright
 * watching; the first other wright's spell that hurts them is taken, and the next Understudy
 * performs it. <b>Same Hand</b> keeps the last drawn figure, and the next Same Hand raises it again
 * with the kept accuracy. <b>Countersign</b> opens a gap: the next figure the wright places is left
 * waiting at its site, and any player who comes close finishes it.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class CraftFigures {

    private CraftFigures() {}

    /**
     * Each figure registers during class initialisation, so these fields are already set when
     * install() hands them to SpellEffects.
     */
    public static final Spell ROTE = ModSpells.register("rote",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND, List.of(),
            List.of(
                    Stroke.polyline(-0.36f, -0.88f, -0.28f, 0.88f),
                    Stroke.polyline( 0.34f, -0.52f,  0.42f, 0.88f)
            ));

    /**
     * Its effect overrides onTargets, while the other four figures here override onPlace.
     */
    public static final Spell WIDOWS_MARK = ModSpells.register("widows_mark",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_BIND, List.of(),
            List.of(
                    Stroke.polyline(-0.86f, -0.30f,  0.00f, -0.78f,  0.86f, -0.30f),
                    Stroke.polyline(-0.86f,  0.30f,  0.00f,  0.78f,  0.86f,  0.30f),
                    Stroke.polyline(-0.42f, -0.45f, -0.18f,  0.10f),
                    Stroke.polyline( 0.42f, -0.45f,  0.18f,  0.10f),
                    Stroke.polyline(-0.42f,  0.45f, -0.18f, -0.10f),
                    Stroke.polyline( 0.42f,  0.45f,  0.18f, -0.10f)
            ));

    public static final Spell UNDERSTUDY = ModSpells.register("understudy",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL, List.of(),
            List.of(
                    Stroke.polyline(-0.90f, -0.52f, -0.06f, -0.72f),
                    Stroke.polyline(-0.90f, -0.52f, -0.90f,  0.60f),
                    Stroke.polyline(-0.06f, -0.72f, -0.06f,  0.44f),
                    Stroke.polyline(-0.90f,  0.60f, -0.06f,  0.44f),
                    Stroke.polyline( 0.14f, -0.70f,  0.14f,  0.46f),
                    Stroke.polyline( 0.34f, -0.44f,  0.80f, -0.50f),
                    Stroke.polyline( 0.34f, -0.10f,  0.80f, -0.16f),
                    Stroke.polyline( 0.34f,  0.24f,  0.62f,  0.20f)
            ));

    /**
     * The two arcs sit mirrored at x -0.46 and 0.46. Between them, seven equal short strokes step
     * down by 0.2, from 0.62 to -0.58.
     */
    public static final Spell SAME_HAND = ModSpells.register("same_hand",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MEND, List.of(),
            List.of(
                    Stroke.arc(-0.46f, 0, 0.44f, 250, 220),
                    Stroke.arc( 0.46f, 0, 0.44f, 250, 220),
                    Stroke.polyline(-0.12f,  0.62f,  0.12f,  0.62f),
                    Stroke.polyline(-0.12f,  0.42f,  0.12f,  0.42f),
                    Stroke.polyline(-0.12f,  0.22f,  0.12f,  0.22f),
                    Stroke.polyline(-0.12f,  0.02f,  0.12f,  0.02f),
                    Stroke.polyline(-0.12f, -0.18f,  0.12f, -0.18f),
                    Stroke.polyline(-0.12f, -0.38f,  0.12f, -0.38f),
                    Stroke.polyline(-0.12f, -0.58f,  0.12f, -0.58f)
            ));

    public static final Spell COUNTERSIGN = ModSpells.register("countersign",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND, List.of(),
            List.of(
                    // a broken ring of ten short arcs
                    Stroke.arc(0, 0, 0.88f, 40, 30),
                    Stroke.arc(0, 0, 0.88f, 76, 30),
                    Stroke.arc(0, 0, 0.88f, 112, 30),
                    Stroke.arc(0, 0, 0.88f, 148, 30),
                    Stroke.arc(0, 0, 0.88f, 184, 30),
                    Stroke.arc(0, 0, 0.88f, 220, 30),
                    Stroke.arc(0, 0, 0.88f, 256, 30),
                    Stroke.arc(0, 0, 0.88f, 292, 30),
                    Stroke.arc(0, 0, 0.88f, 328, 30),
                    Stroke.arc(0, 0, 0.88f,   4, 30),
                    // one stroke crossing the ring's edge
                    Stroke.polyline(0.42f, -0.62f,  0.92f, 0.10f)
            ));

    /**
     * Nothing from this class takes effect until this runs, because the Spell fields only register
     * the figures and the effects are attached here.
     */
    public static void install() {
        SpellEffects.register(ROTE,        new Rote());
        SpellEffects.register(WIDOWS_MARK, new WidowsMark());
        SpellEffects.register(UNDERSTUDY,  new Understudy());
        SpellEffects.register(SAME_HAND,   new SameHand());
        SpellEffects.register(COUNTERSIGN, new Countersign());

        // The reading texts get their numbers from the constants below, so changing a constant
        // changes what players read. For example, Rote shows Math.round(0.45 * 100) = 45.
        Reading.formatEffect("rote", () -> new Object[] { Math.round(ROTE_CREDIT * 100f) });
        // WIDOW_TICKS / 20 turns 2400 ticks into 120 at twenty ticks a second. MARKED_SHARE
        // becomes 75.
        Reading.formatEffect("widows_mark", () -> new Object[] {
                WIDOW_TICKS / 20, Math.round(MARKED_SHARE * 100f) });
        Reading.formatEffect("understudy", () -> new Object[] { Understudy.WATCHING / 20 });
        // WAITING is 12000 ticks, so the text shows 600. CLOSE is passed through as 1.6.
        Reading.formatEffect("countersign", () -> new Object[] {
                Countersign.WAITING / 20, Countersign.CLOSE });
    }

    private static final int ROTE_CHALK = 0xFFD6D2C4;

    /** Credit Rote records for the last drawn figure. */
    private static final float ROTE_CREDIT = 0.45f;

    /**
     * Banks extra credit for whatever the wright drew last, instead of casting anything itself.
     */
    private static final class Rote implements SpellEffects.Effect {
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // LastDrawn and the message calls need a ServerPlayer, so other Player kinds get no
            // effect at all.
            if (!(caster instanceof ServerPlayer wright)) return;
            LastDrawn.Drawing drawn = LastDrawn.of(wright);

            // Rote refuses to bank itself. Otherwise two Rotes in a row would only feed Rote's own
            // mastery.
            if (drawn == null || drawn.figure() == ROTE) {
                wright.m_5661_(Component.m_237115_("message.inkwright.rote.nothing")
                        .m_130940_(ChatFormatting.GRAY), false);
                return;
            }
            // If the capability is absent, nothing is recorded, but the shockwave, sound and
            // "banked" message below still play.
            wright.getCapability(Mastery.MASTERY).ifPresent(given ->
                    given.record(drawn.figure().id(), drawn.accuracy(), ROTE_CREDIT));

            Sfx.shockwave(level, at, 0.9, ROTE_CHALK);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11713_,
                    SoundSource.PLAYERS, 0.5f, 1.2f);
            wright.m_5661_(Component.m_237110_("message.inkwright.rote.banked",
                    Component.m_237115_(drawn.figure().translationKey())), true);
        }
    }

    private static final int WIDOW_RUST = 0xFF8C4A3A;
    /**
     * 120 seconds in ticks. It is added to the game time when the mark is placed.
     */
    private static final int WIDOW_TICKS = 120 * 20;
    private static final float MARKED_SHARE = 0.75f;

    /**
     * Every living target other than the caster is marked. A second mark on the same creature
     * replaces the first, which resets both the author and the expiry.
     */
    private static final class WidowsMark implements SpellEffects.Effect {
        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            for (Entity target : targets) {
                if (target == caster || !(target instanceof LivingEntity marked)) continue;
                // The expiry is stored as an absolute game time, the current time plus 2400. It is
                // not stored as a countdown, so nothing needs to tick it down.
                MARKED.put(marked.m_20148_(), new Widow(caster.m_20148_(),
                        level.m_46467_() + WIDOW_TICKS));
                Sfx.shockwave(level, marked.m_20182_().m_82520_(0, 0.1, 0), 1.1, WIDOW_RUST);
            }
        }
    }

    /** Who placed the mark, and until which game time it holds. */
    private record Widow(UUID author, long until) {}

    /**
     * Keyed by the marked creature's UUID. Entries leave only when that creature kills something,
     * or when the server stops.
     */
    private static final Map<UUID, Widow> MARKED = new HashMap<>();

    /** Whether {@code creature} bears a Widow's Mark. */
    public static boolean marked(LivingEntity creature) {
        // Only presence is checked here. The until time is compared only in onSomethingDied, so an
        // entry past its expiry still counts as marked.
        return MARKED.containsKey(creature.m_20148_());
    }

    /**
     * When a marked creature kills something before its mark expires, the mark is spent and the
     * killer takes a share of its victim's max health as magic damage.
     */
    @SubscribeEvent
    public static void onSomethingDied(LivingDeathEvent event) {
        // The Sfx.As scope for WIDOWS_MARK wraps the whole handler, and try-with-resources closes
        // it on every early return too.
        try (Sfx.As as = Sfx.as(WIDOWS_MARK)) {
        // Returns at once when no creature is marked, which is the common case for most deaths.
        if (event.getEntity().m_9236_().f_46443_ || MARKED.isEmpty()) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity killer)) return;
        // The mark is removed before the expiry check, so any kill by a marked creature spends its
        // mark, even after the mark's time has passed.
        Widow widow = MARKED.remove(killer.m_20148_());
        if (widow == null || !(killer.m_9236_() instanceof ServerLevel level)) return;
        // The comparison is strict, so a kill on exactly the until tick still pays.
        if (level.m_46467_() > widow.until()) return; // the mark has expired

        // The amount follows the victim, not the killer. A victim with 20 max health costs the
        // killer 20 * 0.75 = 15.
        float owed = event.getEntity().m_21233_() * MARKED_SHARE;
        killer.f_19802_ = 0; // clear the hurt cooldown so the damage lands
        killer.m_6469_(level.m_269111_().m_269425_(), owed);

        Sfx.burst(level, event.getEntity().m_20182_().m_82520_(0, 0.4, 0), 1.6, WIDOW_RUST);
        Sfx.arc(level, event.getEntity().m_20182_().m_82520_(0, 0.2, 0), killer.m_146892_(), WIDOW_RUST);
        level.m_5594_(null, killer.m_20183_(), SoundEvents.f_12557_,
                SoundSource.PLAYERS, 0.7f, 0.6f);
        }
    }

    private static final int STUDY_INK = 0xFF5A76A8;

    /**
     * Works in two steps. The first cast starts a watch; once onStruck has filled STUDIED, the
     * next cast performs the taken spell instead of watching again.
     */
    private static final class Understudy implements SpellEffects.Effect {

        /** How long a wright watches, in ticks. */
        static final int WATCHING = 60 * 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            // Taking the entry with remove means each studied spell is performed only once.
            Spell learned = STUDIED.remove(wright.m_20148_());
            if (learned != null) {
                // A studied spell is performed at once.
                Sfx.burst(level, caster.m_20182_().m_82520_(0, 1.0, 0), 1.2, STUDY_INK);
                wright.m_5661_(Component.m_237110_("message.inkwright.understudy.performs",
                        Component.m_237115_(learned.translationKey())), false);
                // The spell is rebuilt from the figure with an empty list and performed with the
                // understudy as caster, at the site where Understudy was placed.
                Casting.perform(learned.toDiagram(List.of()), level, wright, at, learned);
                return;
            }
            // put overwrites, so casting again while already watching restarts the full 1200-tick
            // watch.
            WATCHING_UNTIL.put(wright.m_20148_(), level.m_46467_() + WATCHING);
            Sfx.shockwave(level, caster.m_20182_(), 1.3, STUDY_INK);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11714_,
                    SoundSource.PLAYERS, 0.7f, 1.4f);
            wright.m_5661_(Component.m_237115_("message.inkwright.understudy.watching"), false);
        }
    }

    /** Game time until which each wright is watching. */
    private static final Map<UUID, Long> WATCHING_UNTIL = new HashMap<>();

    /** The spell a watching wright took from a blow, waiting to be performed. */
    private static final Map<UUID, Spell> STUDIED = new HashMap<>();

    /**
     * Presence only, so a watch whose time has passed still counts until onStruck removes it.
     */
    public static boolean watching(Player wright) {
        return WATCHING_UNTIL.containsKey(wright.m_20148_());
    }

    public static @Nullable Spell studied(Player wright) {
        return STUDIED.get(wright.m_20148_());
    }

    /** A watching wright hurt by another caster's spell takes that spell. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStruck(LivingHurtEvent event) {
        // LOWEST priority lets higher-priority listeners run first and see the hurt before it is
        // taken. Zero or negative amounts never count as a blow.
        if (WATCHING_UNTIL.isEmpty() || event.getAmount() <= 0f) return;
        if (!(event.getEntity() instanceof ServerPlayer wright)) return;
        Long until = WATCHING_UNTIL.get(wright.m_20148_());
        if (until == null) return;
        // Expired watches are only cleared here, when the wright is next hurt, or on logout or
        // server stop.
        if (wright.m_9236_().m_46467_() > until) { // the watch wore off before anything passed
            WATCHING_UNTIL.remove(wright.m_20148_());
            return;
        }
        Spell arriving = SubArts.casting();
        // A blow counts only while SubArts reports a spell being cast. That spell cannot be
        // Understudy itself, and its caster cannot be the watching wright.
        if (arriving == null || arriving == UNDERSTUDY || SubArts.caster() == wright) return;

        // The watch ends with the first spell taken, and a later hit cannot overwrite STUDIED
        // until the wright watches again.
        WATCHING_UNTIL.remove(wright.m_20148_()); // one lesson per vigil
        STUDIED.put(wright.m_20148_(), arriving);
        wright.m_5661_(Component.m_237110_("message.inkwright.understudy.took",
                Component.m_237115_(arriving.translationKey())).m_130940_(ChatFormatting.AQUA), false);
    }

    private static final int COPY_SILVER = 0xFFC8C4B4;

    /**
     * Holds at most one drawing per wright, with its figure and its accuracy at the time it was
     * kept.
     */
    private static final Map<UUID, LastDrawn.Drawing> KEPT = new HashMap<>();

    /** What, if anything, a wright has kept with Same Hand. */
    public static @Nullable LastDrawn.Drawing kept(Player wright) {
        return KEPT.get(wright.m_20148_());
    }

    /**
     * Alternates between two states. A cast with nothing kept stores the last drawing, and the
     * next cast spends it through again().
     */
    private static final class SameHand implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            // remove both reads and clears the entry, so the second cast always empties KEPT for
            // this wright.
            LastDrawn.Drawing kept = KEPT.remove(wright.m_20148_());
            if (kept != null) {
                again(level, wright, at, kept);
                return;
            }
            LastDrawn.Drawing drawn = LastDrawn.of(wright);
            // Keeping Same Hand itself is refused, just as Rote refuses Rote.
            if (drawn == null || drawn.figure() == SAME_HAND) {
                wright.m_5661_(Component.m_237115_("message.inkwright.same_hand.nothing")
                        .m_130940_(ChatFormatting.GRAY), false);
                return;
            }
            KEPT.put(wright.m_20148_(), drawn);

            Sfx.shockwave(level, at, 1.1, COPY_SILVER);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11714_,
                    SoundSource.PLAYERS, 0.8f, 1.1f);
            wright.m_5661_(Component.m_237110_("message.inkwright.same_hand.kept",
                    Component.m_237115_(drawn.figure().translationKey()),
                    percent(drawn.accuracy())), false);
        }

        /**
         * Replays the kept figure through CastByDrawing.raise at the new site. It uses the stored
         * accuracy and the item the wright holds now, and waste is also worked out from that
         * stored accuracy.
         */
        private static void again(ServerLevel level, ServerPlayer wright, Vec3 at,
                                  LastDrawn.Drawing kept) {
            Sfx.arc(level, wright.m_20182_().m_82520_(0, 1.4, 0), wright.m_20182_().m_82520_(0, 0.2, 0), COPY_SILVER);
            Sfx.shockwave(level, at, 1.7, COPY_SILVER);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11713_,
                    SoundSource.PLAYERS, 0.9f, 0.7f);
            wright.m_5661_(Component.m_237110_("message.inkwright.same_hand.again",
                    Component.m_237115_(kept.figure().translationKey()),
                    percent(kept.accuracy())), false);

            // Raised again as if drawn, with the kept accuracy and the held item.
            CastByDrawing.raise(level, wright, kept.figure(), kept.figure().toDiagram(List.of()),
                    at, wright.m_21205_(),
                    CastByDrawing.waste(wright, kept.accuracy()), kept.accuracy(), null);
        }
    }

    /**
     * Locale.ROOT keeps the digits independent of the server's locale. For example, 0.874 becomes
     * "87".
     */
    private static String percent(float accuracy) {
        return String.format(Locale.ROOT, "%.0f", accuracy * 100f);
    }

    private static final int SIGN_GOLD = 0xFFD8B45C;

    private static final class Countersign implements SpellEffects.Effect {

        /**
         * Ten minutes in ticks (12000), which is how long a work waits for a hand after
         * intoTheGap.
         */
        static final int WAITING = 10 * 60 * 20;
        /**
         * Reach in blocks. The tick handler compares squared distances against 1.6 * 1.6 = 2.56.
         */
        static final double CLOSE = 1.6;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            // Only opens the gap. The figure placed next is caught by intoTheGap, which consumes
            // this entry.
            OPEN.add(wright.m_20148_());
            Sfx.shockwave(level, at, 1.5, SIGN_GOLD);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.7f, 0.9f);
            wright.m_5661_(Component.m_237115_("message.inkwright.countersign.open"), false);
        }
    }

    /** Who has left a gap open, and waits for someone's hand to answer it. */
    private static final Set<UUID> OPEN = new HashSet<>();

    /**
     * Holds everything needed to perform the work later. The dimension key lets the tick handler
     * look the level up again from the server.
     */
    private record Unfinished(ResourceKey<Level> dimension,
                              Vec3 at, UUID author, Diagram diagram, Spell figure, long until) {}

    private static final List<Unfinished> WAITING_WORKS = new ArrayList<>();
    /**
     * Waiting works are shown and checked on game ticks that are multiples of 10, not on every
     * tick.
     */
    private static final int LOOK = 10;

    /**
     * If {@code wright} has a gap open, leaves {@code diagram} waiting at {@code at} for any player
     * to finish, and returns true.
     */
    public static boolean intoTheGap(ServerPlayer wright, Diagram diagram, Spell figure, Vec3 at) {
        // OPEN.remove both tests and closes the gap. A null figure returns before the gap is
        // touched, so the gap stays open.
        if (figure == null || !OPEN.remove(wright.m_20148_())) return false;
        if (!(wright.m_9236_() instanceof ServerLevel level)) return false;
        // Expiry is absolute game time plus 12000 ticks, checked strictly in onServerTick.
        WAITING_WORKS.add(new Unfinished(level.m_46472_(), at, wright.m_20148_(), diagram, figure,
                level.m_46467_() + Countersign.WAITING));

        Sfx.shockwave(level, at, 1.9, SIGN_GOLD);
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.8f, 0.6f);
        wright.m_5661_(Component.m_237110_("message.inkwright.countersign.left",
                Component.m_237115_(figure.translationKey())), false);
        return true;
    }

    /** Whether {@code wright} has left a gap open. */
    public static boolean isOpen(Player wright) {
        return OPEN.contains(wright.m_20148_());
    }

    /** Number of works waiting to be finished. */
    public static int standing() {
        return WAITING_WORKS.size();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, and an empty list skips the whole loop.
        if (event.phase != TickEvent.Phase.END || WAITING_WORKS.isEmpty()) return;
        MinecraftServer server = event.getServer();

        Iterator<Unfinished> standing = WAITING_WORKS.iterator();
        while (standing.hasNext()) {
            Unfinished work = standing.next();
            ServerLevel level = server.m_129880_(work.dimension());
            // A work whose dimension can't be found, or whose time has passed, is dropped through
            // the iterator so the list can shrink while it is walked.
            if (level == null || level.m_46467_() > work.until()) { standing.remove(); continue; }
            // Uses absolute game time modulo 10. All works therefore look on the same ticks, and a
            // player must be within reach on one of those ticks.
            if (level.m_46467_() % LOOK != 0) continue;

            // Every LOOK ticks the waiting work shows its site.
            int key = gapKey(work);
            int life = Sfx.standingLife(LOOK, level.m_46467_(), work.until());
            try (Sfx.As as = Sfx.as(COUNTERSIGN, key, life)) {
                Sfx.shockwave(level, work.at(), 1.2, SIGN_GOLD);
            }

            // The first player in the level's list who is within reach becomes the hand. This can
            // be the author.
            ServerPlayer hand = null;
            for (ServerPlayer near : level.m_6907_()) { // any player at all
                if (near.m_20182_().m_82557_(work.at()) <= Countersign.CLOSE * Countersign.CLOSE) { hand = near; break; }
            }
            if (hand == null) continue;

            // The work leaves the list before it is performed, so it can be finished only once.
            standing.remove();
            Sfx.unstand(level, work.at(), COUNTERSIGN, key, 1.2);
            finish(level, server, work, hand);
        }
    }

    /** Key identifying the standing effect of a waiting work. */
    private static int gapKey(Unfinished work) {
        // Built only from the record's fields, which never change after creation.
        return Sfx.standingKey(work.dimension(), work.at(), work.author(), work.until());
    }

    /**
     * Plays the finishing burst and messages, then performs the stored diagram with the finishing
     * player as caster, at the work's site.
     */
    private static void finish(ServerLevel level, MinecraftServer server, Unfinished work, ServerPlayer hand) {
        try (Sfx.As as = Sfx.as(COUNTERSIGN)) {
            Sfx.burst(level, work.at(), 1.6, SIGN_GOLD);
            level.m_5594_(null, BlockPos.m_274446_(work.at()), SoundEvents.f_276532_,
                    SoundSource.PLAYERS, 1.0f, 1.1f);

            // The author is looked up by UUID, so an author who has gone offline is skipped
            // without a message.
            ServerPlayer author = server.m_6846_().m_11259_(work.author());
            // The author is only told when someone else finished the work. The hand always gets
            // its own message below.
            if (author != null && author != hand) {
                author.m_5661_(Component.m_237110_("message.inkwright.countersign.spent",
                        hand.m_7755_(), Component.m_237115_(work.figure().translationKey())), false);
            }
            hand.m_5661_(Component.m_237110_("message.inkwright.countersign.finished",
                    Component.m_237115_(work.figure().translationKey())), false);

            // The finishing player performs the work at its site.
            Casting.perform(work.diagram(), level, hand, work.at(), work.figure());
        }
    }

    /** Forgets a departing player's watch, study, kept drawing and open gap. */
    @SubscribeEvent
    public static void onLeft(PlayerEvent.PlayerLoggedOutEvent event) {
        // MARKED is left alone here because it is keyed by the marked creature, not the departing
        // player.
        UUID who = event.getEntity().m_20148_();
        WATCHING_UNTIL.remove(who);
        STUDIED.remove(who);
        KEPT.remove(who);
        OPEN.remove(who);
        LastDrawn.forget(event.getEntity());
        // A departed author's works are left standing until finished or expired.
    }

    /** All state is dropped when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These collections are static, so they would outlive one server in the same JVM. Clearing
        // them keeps state from one world out of the next.
        MARKED.clear();
        WATCHING_UNTIL.clear();
        STUDIED.clear();
        KEPT.clear();
        OPEN.clear();
        WAITING_WORKS.clear();
        LastDrawn.clear();
    }
}
