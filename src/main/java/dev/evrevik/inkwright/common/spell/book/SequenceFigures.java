package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.Hands;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Four Sequencer figures that work from what already happened: Second Pull,
 * Tally, Counterproof and First State.
 *
 * <p>Every figure draws on memory: the plates recently laid by casts, and the
 * blocks recently lost to explosions and mobs. Both are kept only for a short
 * while and in bounded lists.</p>
 */
public final class SequenceFigures {
    private SequenceFigures() {}

    /**
     * Each effect is bound to the spell it belongs to. The spells themselves are registered when
     * this class initialises.
     */
    public static void install() {
        SpellEffects.register(SECOND_PULL, new SecondPull());
        SpellEffects.register(TALLY, new Tally());
        SpellEffects.register(COUNTERPROOF, new Counterproof());
        SpellEffects.register(FIRST_STATE, new FirstState());
    }

    // -------------------------------------------------------------------
    //  Recent plates, newest last.
    // -------------------------------------------------------------------

    private record Plate(ResourceKey<Level> dimension, Vec3 at, ResourceLocation spell, long when) {}

    /**
     * Newest last. Plates from all dimensions share this list and are filtered by dimension when
     * read.
     */
    private static final List<Plate> plates = new ArrayList<>();

    /** How long a plate stays readable, in ticks. */
    private static final long PULL_MEMORY = 1200L;
    /**
     * Most plates kept at once.
     */
    private static final int PLATE_CAP = 64;

    /** A cast of the same figure this close to a known plate refreshes it (blocks). */
    private static final double PLATE_MERGE = 3.0;
    /** The spin a cast's own plate is laid with. */
    private static final float PLATE_SPIN = 1.0F;

    // -------------------------------------------------------------------
    //  Second Pull — read the newest plate nearby and cast it again
    // -------------------------------------------------------------------

    public static final Spell SECOND_PULL = ModSpells.register("second_pull",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // two plates...
                    Stroke.circle(-0.34F, -0.28F, 0.40F),
                    Stroke.arc(0.32F, 0.24F, 0.40F, 30, 300),
                    // ...and, behind them, the slab the second one is read against.
                    Stroke.polyline(-0.94F, 0.88F, 0.94F, 0.88F),
                    Stroke.polyline(-0.94F, 0.88F, -0.94F, -0.06F),
                    Stroke.polyline(0.94F, 0.88F, 0.94F, -0.06F),
                    Stroke.polyline(-0.88F, -0.80F, 0.88F, -0.80F),
                    Stroke.polyline(0.0F, -0.80F, 0.0F, -0.22F)));

    /**
     * How far from the cast a plate may lie, in blocks.
     */
    private static final double PULL_REACH = 12.0;
    /** Ticks between taking a plate and casting it again. */
    private static final int PULL_BEAT = 20;

    // -------------------------------------------------------------------
    //  Tally — bank the hits now; the total comes due later
    // -------------------------------------------------------------------

    public static final Spell TALLY = ModSpells.register("tally",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    // the two pages, and the clasp between them
                    Stroke.polyline(-0.58F, -0.28F, -0.58F, 0.32F),
                    Stroke.polyline(0.58F, -0.28F, 0.58F, 0.32F),
                    Stroke.arc(0.0F, 0.32F, 0.58F, 0, 180),
                    Stroke.polyline(-0.88F, -0.28F, 0.88F, -0.28F),
                    // the tally cuts left to right across both columns
                    Stroke.polyline(-0.94F, -0.94F, -0.30F, -0.36F),
                    Stroke.polyline(0.26F, -0.34F, 0.96F, -0.96F),
                    Stroke.polyline(-0.54F, 0.96F, 0.54F, 0.96F)));

    /** How long the ledger stays open after casting, in ticks (12 s). */
    private static final int TALLY_OPEN = 240;
    /** Most damage one ledger can hold. */
    private static final float TALLY_CAP = 18.0F;
    /** Ticks between the ledger closing and the held total being dealt. */
    private static final int TALLY_SPEND = 200;
    private static final int TALLY_RING_BEAT = 20;
    private static final int TALLY_RING_LIFE = 30;
    private static final double TALLY_RING_BASE = 0.85;
    private static final double TALLY_RING_GAIN = 0.05;

    /**
     * held never exceeds TALLY_CAP. dueAt is zero while the ledger is open, and the tick it is
     * dealt once the window has shut.
     */
    private record Debt(ResourceKey<Level> dimension, float held, long openUntil, long dueAt) {}

    /**
     * One ledger per wright, keyed by UUID.
     */
    private static final Map<UUID, Debt> tallies = new HashMap<>();
    /** Set while a ledger is being settled, so that hurt passes the Tally hooks. */
    private static boolean settling;

    // -------------------------------------------------------------------
    //  Counterproof — put back what was recently destroyed
    // -------------------------------------------------------------------

    public static final Spell COUNTERPROOF = ModSpells.register("counterproof",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND,
            List.of(ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    // the slab coming down...
                    Stroke.polyline(-0.94F, 0.90F, 0.94F, 0.90F),
                    Stroke.polyline(-0.94F, 0.62F, 0.94F, 0.62F),
                    // ...the columns falling with it...
                    Stroke.polyline(-0.76F, 0.62F, -0.76F, -0.06F),
                    Stroke.polyline(-0.52F, 0.62F, -0.52F, -0.44F),
                    Stroke.polyline(-0.28F, 0.62F, -0.28F, 0.12F),
                    Stroke.polyline(-0.04F, 0.62F, -0.04F, -0.60F),
                    Stroke.polyline(0.20F, 0.62F, 0.20F, -0.16F),
                    Stroke.polyline(0.44F, 0.62F, 0.44F, -0.50F),
                    Stroke.polyline(0.68F, 0.62F, 0.68F, 0.06F),
                    // ...and the two of them standing it up again.
                    Stroke.polyline(-0.88F, -0.20F, -0.88F, -0.88F),
                    Stroke.polyline(0.88F, -0.20F, 0.88F, -0.88F),
                    Stroke.polyline(-0.88F, -0.88F, 0.88F, -0.88F)));

    /** Only blocks lost within this reach (blocks) and this many ticks are put back. */
    private static final double PROOF_REACH = 12.0;
    /**
     * How long a lost block stays on record, in ticks (45 s).
     */
    private static final long PROOF_MEMORY = 900L;

    /** Blocks one Counterproof may restore, newest first. */
    private static final int PROOF_CAP = 512;

    /** How many queued restores one tick may spend. */
    private static final int PROOF_PACE = 12;

    /** Most lost blocks remembered at once; the oldest go first. */
    private static final int TAKEN_CAP = 2048;

    /** Restores still being worked through. */
    private static final List<Closing> closings = new ArrayList<>();

    /**
     * Blocks recently blown up or torn out by mobs, as they were, oldest first.
     * Kept for Counterproof and forgotten after {@link #PROOF_MEMORY} ticks.
     */
    private static final List<Taken> taken = new ArrayList<>();

    /** One lost block: where it was, what it was, and when it went. */
    private record Taken(ResourceKey<Level> dimension, BlockPos pos, BlockState state, long when) {}

    // -------------------------------------------------------------------
    //  First State — mark where everyone stands, then put them back there
    // -------------------------------------------------------------------

    public static final Spell FIRST_STATE = ModSpells.register("first_state",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT),
            List.of(
                    // the round of the roll, open across the plate
                    Stroke.circle(0.0F, 0.0F, 0.94F),
                    Stroke.circle(0.0F, 0.0F, 0.24F),
                    Stroke.arc(0.0F, 0.0F, 0.60F, 200, 140),
                    // the letter the roll turns on: eight spokes
                    Stroke.polyline(0.0F, -0.92F, 0.0F, -0.26F),
                    Stroke.polyline(0.66F, -0.66F, 0.18F, -0.18F),
                    Stroke.polyline(0.92F, 0.0F, 0.26F, 0.0F),
                    Stroke.polyline(0.66F, 0.66F, 0.18F, 0.18F),
                    Stroke.polyline(0.0F, 0.92F, 0.0F, 0.26F),
                    Stroke.polyline(-0.66F, 0.66F, -0.18F, 0.18F),
                    Stroke.polyline(-0.92F, 0.0F, -0.26F, 0.0F),
                    Stroke.polyline(-0.66F, -0.66F, -0.18F, -0.18F),
                    // and the mark where the record is put back at the end
                    Stroke.arc(0.0F, 0.0F, 0.78F, 20, 140)));

    /**
     * Radius of the zone in blocks, checked as a sphere around the plate.
     */
    private static final double STATE_RADIUS = 8.0;

    /** How long the window stands before the rewind, in ticks. */
    private static final int STATE_TICKS = 200;

    /** Length of the rewind screen effect, in ticks. */
    private static final int REWIND_TICKS = 4;

    /**
     * Most bodies one window can hold.
     */
    private static final int STATE_ROLL = 64;
    /**
     * Ticks between redraws of the standing threads.
     */
    private static final int STATE_MARK = 20;

    // -------------------------------------------------------------------
    //  Service
    // -------------------------------------------------------------------

    private record Pull(ResourceKey<Level> dimension, UUID wright, Vec3 at, ResourceLocation spell, long due) {}

    /**
     * Recasts waiting for their beat, each with its wright and the place the plate was taken.
     */
    private static final List<Pull> pulls = new ArrayList<>();

    /** A Counterproof's queue of restores and how far it has got. */
    private record Closing(ResourceKey<Level> dimension, List<Taken> queue, int done) {}

    /**
     * A living body First State holds, and where it was held:
     * the body is carried back here when the rewind comes around.
     */
    private record Held(UUID who, Vec3 where, float yaw) {}

    /**
     * A First State zone: who laid it, when it closes, and where each body
     * inside it was first held.
     */
    private record Window(ResourceKey<Level> dimension, Vec3 at, UUID wright, long until, List<Held> roll) {}

    /**
     * Open First State zones. The roll inside each window is filled while the window stands.
     */
    private static final List<Window> windows = new ArrayList<>();

    // -------------------------------------------------------------------
    //  Effects
    // -------------------------------------------------------------------

    private static final class SecondPull implements SpellEffects.Effect {
        /** Takes the newest plate nearby and casts its spell there again after a short beat. */
        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Only a server player can hold a pull, since the recast later looks the wright up by
            // UUID.
            if (!(caster instanceof ServerPlayer wright)) return;
            int colour = tint(SECOND_PULL);

            Plate plate = newest(level, at);
            if (plate == null) {
                // Nothing to read: fizzle audibly.
                Sfx.haze(level, at.m_82520_(0, 0.6, 0), 1.6, colour, 40);
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11713_,
                        SoundSource.PLAYERS, 1.2F, 0.6F);
                return;
            }

            // Removed at once, so the same plate cannot be pulled twice.
            plates.remove(plate);
            // Example: a plate taken at tick 500 is cast again at tick 520.
            pulls.add(new Pull(level.m_46472_(), wright.m_20148_(), plate.at(), plate.spell(),
                    level.m_46467_() + PULL_BEAT));

            Sfx.arc(level, wright.m_146892_(), plate.at().m_82520_(0, 0.5, 0), colour);
            Sfx.shockwave(level, plate.at(), 2.2, colour);
            level.m_5594_(null, BlockPos.m_274446_(plate.at()), SoundEvents.f_276532_,
                    SoundSource.PLAYERS, 1.0F, 0.8F);
        }
    }

    private static final class Tally implements SpellEffects.Effect {
        /**
         * Opens the ledger: for {@link #TALLY_OPEN} ticks hits on the wright
         * are banked instead of taken. Once it closes, the held total comes
         * due after {@link #TALLY_SPEND} ticks, unless the wright hands it
         * over to someone they strike first.
         */
        @Override public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            if (!(caster instanceof ServerPlayer wright)) return;

            // Recasting keeps what is already held and reopens the window.
            Debt standing = tallies.get(wright.m_20148_());
            // A recast also writes dueAt as zero. A ledger already counting down goes back to
            // open, and its settlement waits for the new window to shut.
            float carried = standing == null ? 0F : standing.held();
            tallies.put(wright.m_20148_(), new Debt(level.m_46472_(), carried,
                    level.m_46467_() + TALLY_OPEN, 0));

            int colour = tint(TALLY);
            Sfx.shockwave(level, wright.m_20182_(), 1.8, colour);
            Sfx.haze(level, Hands.of(wright), 0.8, colour, 40);
            if (carried > 0) ring(level, wright, tallies.get(wright.m_20148_()), colour);
            level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12376_,
                    SoundSource.PLAYERS, 0.9F, 1.4F);
        }
    }

    private static final class Counterproof implements SpellEffects.Effect {
        /**
         * Restores recently destroyed blocks around the plate, a few per tick.
         *
         * <p>Only what was recorded as lost (see {@link Taken}), and only the
         * newest {@value PROOF_CAP} of that.</p>
         */
        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;

            List<Taken> queue = gather(level, at);
            int colour = tint(COUNTERPROOF);

            // The circle lasts at least as long as the restores take to walk out.
            lay(level, wright, COUNTERPROOF, at, 8.4F,
                    Math.max(60, queue.size() / PROOF_PACE + 20), 0.35F);

            if (queue.isEmpty()) {
                Sfx.haze(level, at.m_82520_(0, 0.6, 0), 2.4, colour, 50);
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11713_,
                        SoundSource.PLAYERS, 1.2F, 0.6F);
                return;
            }

            closings.add(new Closing(level.m_46472_(), queue, 0));
            Sfx.shockwave(level, at, PROOF_REACH * 0.6, colour);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 1.3F, 0.7F);
        }
    }

    private static final class FirstState implements SpellEffects.Effect {
        /**
         * Marks where every living thing in the zone stands, keeps adding
         * newcomers while the window is up ({@link SequenceHooks#keepWindows}),
         * and when it closes puts each one still nearby back where it was held.
         */
        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;

            Window window = new Window(level.m_46472_(), at, wright.m_20148_(),
                    level.m_46467_() + STATE_TICKS, new ArrayList<>());
            // The first sweep is silent. Later sweeps from keepWindows speak each newcomer's arc.
            sweep(level, window, Sfx.Voice.SILENT);
            windows.add(window);

            int colour = tint(FIRST_STATE);
            lay(level, wright, FIRST_STATE, at, 6.4F, STATE_TICKS, 0.45F);
            Sfx.shockwave(level, at, STATE_RADIUS, colour);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12326_,
                    SoundSource.PLAYERS, 1.2F, 0.8F);
        }
    }

    // -------------------------------------------------------------------
    //  Plates
    // -------------------------------------------------------------------

    /**
     * Note a cast's plate: a cast of the same figure close to a known plate
     * refreshes that plate instead of adding another.
     */
    private static void remember(ServerLevel level, ResourceLocation spell, Vec3 at) {
        long now = level.m_46467_();
        // Searches newest first and moves a match to the end with the new position and time.
        // newest() compares times instead of taking the last entry, and forget() filters the
        // whole list.
        for (int i = plates.size() - 1; i >= 0; i--) {
            Plate plate = plates.get(i);
            if (plate.spell().equals(spell) && plate.dimension().equals(level.m_46472_())
                    && plate.at().m_82557_(at) <= PLATE_MERGE * PLATE_MERGE) {
                plates.remove(i);
                plates.add(new Plate(level.m_46472_(), at, spell, now));
                return;
            }
        }
        plates.add(new Plate(level.m_46472_(), at, spell, now));
        // Never an unbounded collection; the oldest go first.
        while (plates.size() > PLATE_CAP) plates.remove(0);
    }

    /** The most recent plate in this dimension, within reach and still remembered. */
    private static Plate newest(ServerLevel level, Vec3 at) {
        long now = level.m_46467_();
        Plate best = null;
        for (Plate plate : plates) {
            if (!plate.dimension().equals(level.m_46472_())) continue;
            // Plates older than PULL_MEMORY are skipped here even before forget() removes them.
            if (now - plate.when() > PULL_MEMORY) continue;
            // Compared with the squared reach, so no square root is taken.
            if (plate.at().m_82557_(at) > PULL_REACH * PULL_REACH) continue;
            // On equal times the earlier entry in the list is kept.
            if (best == null || plate.when() > best.when()) best = plate;
        }
        return best;
    }

    // -------------------------------------------------------------------
    //  Figure helpers
    // -------------------------------------------------------------------

    /**
     * Bank a hit against the ledger, up to {@link #TALLY_CAP}.
     *
     * @return The amount actually banked (the rest had nowhere to go).
     */
    private static float bank(ServerLevel level, ServerPlayer wright, Debt debt, float amount) {
        float room = TALLY_CAP - debt.held();
        if (room <= 0) return 0;
        float kept = Math.min(room, amount);
        long now = level.m_46467_();
        // A ledger that fills up closes its window at once.
        boolean full = kept >= room;
        tallies.put(wright.m_20148_(),
                new Debt(level.m_46472_(), debt.held() + kept, full ? now : debt.openUntil(), 0));

        int colour = tint(TALLY);
        try (var as = Sfx.as(TALLY)) {
            Sfx.fractureInAir(level, wright.m_146892_(), 0.8 + kept * 0.06, colour);
        }
        ring(level, wright, tallies.get(wright.m_20148_()), colour);
        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_144245_,
                SoundSource.PLAYERS, 0.8F, 0.7F);
        return kept;
    }

    /** Add the held total to the wright's blow on the struck and clear the ledger. */
    private static void handOver(ServerLevel level, ServerPlayer wright, LivingEntity struck,
            LivingHurtEvent event, Debt debt) {
        tallies.remove(wright.m_20148_());
        // The ledger's standing ring goes with the hand-over.
        Sfx.unstand(level, wright.m_20182_(), TALLY, tallyKey(level, wright), 2.0);
        // The held total rides on the blow. Example: a blow of 6 with 18 held lands as 24.
        event.setAmount(event.getAmount() + debt.held());

        int colour = tint(TALLY);
        try (var as = Sfx.as(TALLY)) {
            Sfx.arc(level, wright.m_146892_(), struck.m_146892_(), colour);
            Sfx.fractureInAir(level, struck.m_146892_(), 1.0 + debt.held() * 0.08, colour);
            Sfx.shockwave(level, struck.m_20182_(), 1.8, colour);
        }
        level.m_5594_(null, struck.m_20183_(), SoundEvents.f_11668_,
                SoundSource.PLAYERS, 0.9F, 1.5F);
    }

    /**
     * The account comes due: the held total is dealt to the wright.
     *
     * <p>The {@code settling} guard lets this hurt past the Tally hooks in
     * {@link SequenceHooks}, and the invulnerability timer is cleared first
     * so the damage lands.</p>
     */
    private static void settle(ServerLevel level, ServerPlayer wright, Debt debt) {
        // The ledger is cleared before the damage is dealt, so the hurt below finds no ledger to
        // bank it in.
        tallies.remove(wright.m_20148_());
        Sfx.unstand(level, wright.m_20182_(), TALLY, tallyKey(level, wright), 2.0);
        // An empty ledger closes without any damage.
        if (debt.held() <= 0) return;

        int colour = tint(TALLY);
        // Reset in finally, so a throw from the hurt cannot leave every later hit passing the
        // Tally hooks.
        settling = true;
        try {
            wright.f_19802_ = 0;
            wright.m_6469_(level.m_269111_().m_269104_(wright, wright), debt.held());
        } finally {
            settling = false;
        }

        try (var as = Sfx.as(TALLY)) {
            Sfx.fractureInAir(level, wright.m_146892_(), 1.4, colour);
            Sfx.shockwave(level, wright.m_20182_(), 2.4, colour);
        }
        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11665_,
                SoundSource.PLAYERS, 1.1F, 0.8F);
    }

    /**
     * The lost blocks within reach of this place, newest first, capped —
     * and taken out of memory, since a block is put back only once.
     */
    private static List<Taken> gather(ServerLevel level, Vec3 at) {
        long now = level.m_46467_();
        // Iterating from the newest record puts positions into the map in the order they were most
        // recently lost, so the queue restores the latest losses first. Every matching record is
        // taken out of memory, including repeats of a position already chosen.
        Map<BlockPos, BlockState> chosen = new LinkedHashMap<>(); // newest state per position wins
        List<Taken> spent = new ArrayList<>();
        // Stops once PROOF_CAP distinct positions are chosen. Older matching records past that
        // point stay in memory for a later cast.
        for (int i = taken.size() - 1; i >= 0 && chosen.size() < PROOF_CAP; i--) {
            Taken record = taken.get(i);
            if (!record.dimension().equals(level.m_46472_())) continue;
            if (now - record.when() > PROOF_MEMORY) continue;
            if (Vec3.m_82512_(record.pos()).m_82557_(at) > PROOF_REACH * PROOF_REACH) continue;
            chosen.putIfAbsent(record.pos(), record.state());
            spent.add(record);
        }
        taken.removeAll(spent);

        List<Taken> queue = new ArrayList<>(chosen.size());
        for (var entry : chosen.entrySet()) {
            // Each queued entry is stamped with the gathering time; the original loss time is not
            // carried over.
            queue.add(new Taken(level.m_46472_(), entry.getKey(), entry.getValue(), now));
        }
        return queue;
    }

    /**
     * Put a block back, unless what stands there now cannot be replaced.
     *
     * @return Whether the block was placed.
     */
    private static boolean restore(ServerLevel level, Taken block) {
        BlockState there = level.m_8055_(block.pos());
        // A block that cannot be replaced stands here now; it is left as it is and nothing is
        // placed.
        if (!there.m_247087_()) return false;
        // Flag 3 notifies neighbours and sends the change to clients.
        level.m_7731_(block.pos(), block.state(), 3);
        return true;
    }

    /**
     * Remember a block that was destroyed, as it was, for Counterproof.
     * Air and blocks with block entities are not recorded.
     */
    private static void record(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60795_() || state.m_155947_()) return;
        // Appended in time order, which lets forget() stop at the first record still young enough.
        taken.add(new Taken(level.m_46472_(), pos.m_7949_(), state, level.m_46467_()));
        while (taken.size() > TAKEN_CAP) taken.remove(0);
    }

    /**
     * Fold whoever is standing here into the roll: a one-time entry, held
     * where they stood when they came under it.
     *
     * @param voice {@link Sfx.Voice#SILENT} while the window is being laid.
     */
    private static void sweep(ServerLevel level, Window window, Sfx.Voice voice) {
        if (window.roll().size() >= STATE_ROLL) return;
        Vec3 at = window.at();
        // The box is a cube around the centre; the distance check below trims it to a sphere of
        // STATE_RADIUS.
        for (LivingEntity body : level.m_45976_(LivingEntity.class,
                new AABB(at, at).m_82400_(STATE_RADIUS))) {
            if (body.m_20238_(at) > STATE_RADIUS * STATE_RADIUS) continue;
            // A body is added only while alive and only once, held at the spot where it was first
            // seen.
            if (!body.m_6084_() || onRoll(window, body.m_20148_())) continue;
            window.roll().add(new Held(body.m_20148_(), body.m_20182_(), body.m_146908_()));

            try (var as = Sfx.as(FIRST_STATE)) {
                Sfx.arc(level, body.m_146892_(), body.m_20182_().m_82520_(0, 0.2, 0),
                        tint(FIRST_STATE), voice);
            }
            // Stops mid-scan once the roll reaches STATE_ROLL; later newcomers are never held.
            if (window.roll().size() >= STATE_ROLL) return;
        }
    }

    private static boolean onRoll(Window window, UUID who) {
        for (Held held : window.roll()) if (held.who().equals(who)) return true;
        return false;
    }

    /** Put one living thing back where it was held, stopped and with its fall forgiven. */
    private static void returnBody(ServerLevel level, LivingEntity body, Held held) {
        Vec3 from = body.m_20182_();
        int colour = tint(FIRST_STATE);

        // Players are teleported within their level with the held yaw and their current pitch.
        // Other living things are only repositioned.
        if (body instanceof ServerPlayer player) {
            player.m_8999_(level, held.where().f_82479_, held.where().f_82480_, held.where().f_82481_,
                    held.yaw(), player.m_146909_());
        } else {
            body.m_6021_(held.where().f_82479_, held.where().f_82480_, held.where().f_82481_);
        }
        // Motion is cleared so the body does not carry its old velocity past the move.
        body.m_20256_(Vec3.f_82478_);
        // Fall distance is zeroed, so a return from a height is not counted as a fall.
        body.f_19789_ = 0F;
        body.f_19812_ = true;

        try (var as = Sfx.as(FIRST_STATE)) {
            Sfx.arc(level, from.m_82520_(0, 1.0, 0), held.where().m_82520_(0, 1.0, 0), colour);
            Sfx.ghostSliding(level, from, held.where(), body.f_20883_, body.m_19879_(), colour,
                    REWIND_TICKS * 3);
            Sfx.shockwave(level, from, 1.4, colour);
            Sfx.shockwave(level, held.where(), 1.4, colour);
        }
    }

    /** Lay a magic circle showing the figure at this place. */
    private static void lay(ServerLevel level, Player wright, Spell spell, Vec3 at,
            float scale, int ticks, float spin) {
        MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        // Raised slightly so the circle sits just above the given point.
        circle.m_7678_(at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, wright.m_146908_(), 0.0F);
        // Drawn without tempers.
        circle.setDiagram(spell.toDiagram(List.of()));
        circle.setSpellId(spell.id().toString());
        circle.setScale(scale);
        circle.setColorARGB(tint(spell));
        circle.setLifetime(ticks);
        circle.setSpin(spin);
        level.m_7967_(circle);
    }

    /** Show the ledger as a standing petal ring and haze sized by the held total. */
    private static void ring(ServerLevel level, ServerPlayer wright, Debt debt, int colour) {
        int key = tallyKey(level, wright);
        int life = Sfx.standingLife(20, level.m_46467_(), Long.MAX_VALUE);
        try (var as = Sfx.as(TALLY, key, life)) {
            // The ring's radius grows 0.05 per point held. Example: 18 held gives 0.85 + 0.9 =
            // 1.75.
            Sfx.orbit(level, wright, Orbit.Look.PETALS, 0.85 + debt.held() * 0.05, colour, 30);
        }
        try (var as = Sfx.as(TALLY, key, life)) {
            // The haze is sized directly by the held total.
            Sfx.haze(level, wright.m_20182_(), debt.held(), colour, life);
        }
    }

    private static int tallyKey(ServerLevel level, ServerPlayer wright) {
        return Sfx.standingKey(level.m_46472_(), wright.m_20148_());
    }

    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    // -------------------------------------------------------------------
    //  Events
    // -------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class SequenceHooks {
        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            // The server tick event fires at both phases; working only at END runs each job once a
            // tick.
            if (event.phase != TickEvent.Phase.END) return;
            firePulls(event);
            keepAccounts(event);
            closeGround(event);
            keepWindows(event);
            forget(event);
        }

        /**
         * Notes every cast's plate (spin {@link #PLATE_SPIN}, lifetime 60) so
         * Second Pull can read it back; Second Pull's own plates are skipped.
         */
        @SubscribeEvent
        public static void onCircle(EntityJoinLevelEvent event) {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            if (!(event.getEntity() instanceof MagicCircleEntity circle)) return;
            String id = circle.getSpellId();
            // Only circles with spin PLATE_SPIN and a lifetime of 60 count as cast plates. The
            // circles lay() draws here use other spins, so Counterproof and First State leave
            // nothing to pull.
            if (id.isEmpty() || circle.getSpin() != PLATE_SPIN
                    || circle.getLifetime() != 60) {
                return;
            }
            ResourceLocation spell = ResourceLocation.m_135820_(id);
            // Skipping Second Pull keeps one pull from being read back by another.
            if (spell == null || spell.equals(SECOND_PULL.id())) return;
            remember(level, spell, circle.m_20182_());
        }

        private static void firePulls(TickEvent.ServerTickEvent event) {
            if (pulls.isEmpty()) return;
            // Backwards for the same reason: entries are removed by index as they fire.
            for (int i = pulls.size() - 1; i >= 0; i--) {
                Pull pull = pulls.get(i);
                ServerLevel level = event.getServer().m_129880_(pull.dimension());
                if (level == null) {
                    pulls.remove(i);
                    continue;
                }
                // A pull that is not yet due is left alone.
                if (level.m_46467_() < pull.due()) continue;
                pulls.remove(i);

                // The caster is gone, dead or elsewhere: nothing is cast.
                ServerPlayer wright = event.getServer().m_6846_().m_11259_(pull.wright());
                // Checked again when the pull fires, since the wright may have died, left or
                // changed dimension during the beat.
                if (wright == null || !wright.m_6084_() || wright.m_284548_() != level) {
                    if (wright != null) wright.m_5661_(
                            Component.m_264568_("message.inkwright.second_pull.lost",
                                    "The impression was taken where you left it. Nothing came off."), false);
                    continue;
                }

                Spell spell = ModSpells.byId(pull.spell());
                if (spell == null) {
                    // The plate's spell is unknown here: say so and cast nothing.
                    wright.m_5661_(
                            Component.m_264568_("message.inkwright.second_pull.unreadable",
                                    "The plate will not read. Nothing came off it."), true);
                    continue;
                }

                try (var as = Sfx.as(SECOND_PULL)) {
                    Sfx.shockwave(level, pull.at(), 2.8, tint(SECOND_PULL));
                }
                level.m_5594_(null, BlockPos.m_274446_(pull.at()),
                        SoundEvents.f_144243_, SoundSource.PLAYERS, 1.2F, 0.9F);

                // Cast by the wright, at the place the plate was taken.
                Casting.perform(spell.toDiagram(List.of()), level, wright, pull.at(), spell);
            }
        }

        /**
         * Tally's hold on damage: a wright whose account is due hands it to
         * whoever they strike next, and an open account banks the hits the
         * wright takes.
         */
        @SubscribeEvent
        public static void onHurt(LivingHurtEvent event) {
            if (settling || tallies.isEmpty()) return;

            // A due account goes out with the wright's next blow on someone else.
            if (event.getSource().m_7639_() instanceof ServerPlayer striker
                    && event.getEntity() != striker) {
                Debt debt = tallies.get(striker.m_20148_());
                if (debt != null && debt.dueAt() != 0 && debt.held() > 0) {
                    handOver(striker.m_284548_(), striker, event.getEntity(), event, debt);
                    return;
                }
            }

            // While the account is open, hits on the wright are banked instead of taken.
            if (!(event.getEntity() instanceof ServerPlayer wright)) return;
            Debt debt = tallies.get(wright.m_20148_());
            ServerLevel level = wright.m_284548_();
            // A dueAt of zero marks a ledger that is still open. Banking stops at openUntil even
            // before keepAccounts sees that the window has shut.
            if (debt == null || debt.dueAt() != 0 || level.m_46467_() >= debt.openUntil()) return;

            // Whatever did not fit stays in the hit. Example: holding 15 of 18, a hit of 5 banks
            // 3, closes the window, and 2 gets through.
            float kept = bank(level, wright, debt, event.getAmount());
            if (kept >= event.getAmount()) event.setCanceled(true);
            else event.setAmount(event.getAmount() - kept);
        }

        private static void keepAccounts(TickEvent.ServerTickEvent event) {
            if (tallies.isEmpty()) return;
            // Iterates over a copy because the loop removes and replaces entries.
            for (UUID who : List.copyOf(tallies.keySet())) {
                Debt debt = tallies.get(who);
                ServerPlayer wright = event.getServer().m_6846_().m_11259_(who);
                // A wright who has left or died loses the ledger without it being dealt.
                if (wright == null || !wright.m_6084_()) {
                    tallies.remove(who);
                    if (wright != null) Sfx.unstand(wright.m_284548_(), wright.m_20182_(), TALLY,
                            tallyKey(wright.m_284548_(), wright), 2.0);
                    continue;
                }
                ServerLevel level = wright.m_284548_();
                long now = level.m_46467_();

                // The ring is refreshed once a second while anything is held.
                if (debt.held() > 0 && now % 20 == 0) {
                    ring(level, wright, debt, tint(TALLY));
                }

                if (debt.dueAt() == 0) {
                    // Still open: nothing changes. Once it shuts, an empty ledger
                    // just closes and a held one comes due after TALLY_SPEND ticks.
                    if (now < debt.openUntil()) continue;
                    if (debt.held() <= 0) {
                        tallies.remove(who);
                        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11738_,
                                SoundSource.PLAYERS, 0.5F, 1.7F);
                    } else {
                        // Example: a window shutting at tick 1000 with a held total comes due at
                        // tick 1200.
                        tallies.put(who, new Debt(level.m_46472_(), debt.held(), debt.openUntil(),
                                now + TALLY_SPEND));
                        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11669_,
                                SoundSource.PLAYERS, 0.8F, 1.3F);
                    }
                } else if (now >= debt.dueAt()) {
                    settle(level, wright, debt);
                }
            }
        }

        @SubscribeEvent
        public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
            // Logging out drops the ledger unpaid. The ring is cleared only when a ledger was
            // actually removed.
            if (tallies.remove(event.getEntity().m_20148_()) != null
                    && event.getEntity() instanceof ServerPlayer gone) {
                Sfx.unstand(gone.m_284548_(), gone.m_20182_(), TALLY,
                        tallyKey(gone.m_284548_(), gone), 2.0);
            }
        }

        /** Every block an explosion takes is recorded for Counterproof. */
        @SubscribeEvent
        public static void onDetonate(ExplosionEvent.Detonate event) {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            // The states are read here because this event comes before the explosion clears the
            // blocks.
            for (BlockPos pos : event.getAffectedBlocks()) record(level, pos, level.m_8055_(pos));
        }

        /** A block broken by a mob is recorded for Counterproof too. */
        @SubscribeEvent
        public static void onTornOut(LivingDestroyBlockEvent event) {
            if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
            record(level, event.getPos(), event.getState());
        }

        /**
         * Work through the queued restores, {@link #PROOF_PACE} a tick, with
         * an effect and a sound at the first block placed each tick.
         */
        private static void closeGround(TickEvent.ServerTickEvent event) {
            if (closings.isEmpty()) return;
            // Walks backwards so that removing by index does not skip an entry.
            for (int i = closings.size() - 1; i >= 0; i--) {
                Closing closing = closings.get(i);
                ServerLevel level = event.getServer().m_129880_(closing.dimension());
                // A finished closing is removed on the tick after its last restore. A closing
                // whose dimension is missing is dropped.
                if (level == null || closing.done() >= closing.queue().size()) {
                    closings.remove(i);
                    continue;
                }

                int done = closing.done();
                Taken sounded = null;
                for (int n = 0; n < PROOF_PACE && done < closing.queue().size(); n++, done++) {
                    Taken block = closing.queue().get(done);
                    // Only a block actually placed is sounded, so a tick whose restores were all
                    // refused stays silent.
                    if (restore(level, block) && sounded == null) sounded = block;
                }
                if (sounded != null) {
                    Vec3 face = Vec3.m_82512_(sounded.pos());
                    try (var as = Sfx.as(COUNTERPROOF)) {
                        Sfx.shockwave(level, face, 1.2, tint(COUNTERPROOF));
                    }
                    level.m_5594_(null, sounded.pos(), sounded.state().m_60827_().m_56777_(),
                            SoundSource.BLOCKS, 0.7F, 0.9F);
                }
                // Records cannot be changed, so progress is kept by replacing the entry.
                closings.set(i, new Closing(closing.dimension(), closing.queue(), done));
            }
        }

        /** Keep adding newcomers to each open window, and rewind the ones whose time is up. */
        private static void keepWindows(TickEvent.ServerTickEvent event) {
            if (windows.isEmpty()) return;
            for (int i = windows.size() - 1; i >= 0; i--) {
                Window window = windows.get(i);
                ServerLevel level = event.getServer().m_129880_(window.dimension());
                if (level == null) {
                    windows.remove(i);
                    continue;
                }
                long now = level.m_46467_();

                if (now < window.until()) {
                    sweep(level, window, Sfx.Voice.SPEAK);
                    // Threads are redrawn every STATE_MARK ticks, once a second.
                    if (now % STATE_MARK == 0) threads(level, window);
                } else {
                    close(level, window);
                    windows.remove(i);
                }
            }
        }

        /**
         * Draw a standing thread from each held body still in the zone back
         * to the place it was held; bodies that are gone or out of reach lose
         * their thread.
         */
        private static void threads(ServerLevel level, Window window) {
            long now = level.m_46467_();
            for (Held held : window.roll()) {
                // Keyed per window and per body.
                int key = Sfx.standingKey(window.dimension(), window.at(), window.wright(),
                        window.until(), held.who());

                // Gone or dead: the thread goes with the body. The hold itself
                // stays on the roll.
                Entity raw = level.m_8791_(held.who());
                if (!(raw instanceof LivingEntity body) || !body.m_6084_()) {
                    Sfx.unstand(level, held.where(), FIRST_STATE, key, 8.0);
                    continue;
                }

                if (body.m_20238_(window.at()) > STATE_RADIUS * STATE_RADIUS) {
                    Sfx.unstand(level, held.where(), FIRST_STATE, key, 8.0);
                    continue;
                }

                int life = Sfx.standingLife(STATE_MARK, now, window.until());
                Vec3 from = body.m_146892_();
                Vec3 to = held.where().m_82520_(0, 1.0, 0);
                // The wright's thread runs from the body's middle, and is
                // dropped while they stand on their mark.
                if (body.m_20148_().equals(window.wright())) {
                    from = body.m_20182_().m_82520_(0, 1.0, 0);
                    // The squared distance is under 1, so the wright is within one block of the
                    // mark.
                    if (from.m_82557_(to) < 1.0) {
                        Sfx.unstand(level, held.where(), FIRST_STATE, key, 8.0);
                        continue;
                    }
                }
                try (var as = Sfx.as(FIRST_STATE, key, life)) {
                    Sfx.arc(level, from, to, tint(FIRST_STATE));
                }
            }
        }

        /** The rewind: every held body still alive and in reach goes back where it was held. */
        private static void close(ServerLevel level, Window window) {
            int colour = tint(FIRST_STATE);

            try (var as = Sfx.as(FIRST_STATE)) {
                Sfx.shockwave(level, window.at(), STATE_RADIUS, colour);
            }
            // The rewind screen, keyed from the window that closed.
            int rewind = Sfx.standingKey(window.dimension(), window.at(), window.wright(), window.until());
            try (var as = Sfx.as(FIRST_STATE, rewind, REWIND_TICKS)) {
                Sfx.screen(level, window.at(), Screen.Grade.REWIND, STATE_RADIUS, colour, REWIND_TICKS);
            }
            level.m_5594_(null, BlockPos.m_274446_(window.at()),
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 1.4F, 0.6F);

            for (Held held : window.roll()) {
                Entity raw = level.m_8791_(held.who());
                // A body that died or moved past STATE_RADIUS is left where it is, though it stays
                // on the roll.
                if (!(raw instanceof LivingEntity body) || !body.m_6084_()) continue;
                if (body.m_20238_(window.at()) > STATE_RADIUS * STATE_RADIUS) continue;
                returnBody(level, body, held);
            }
        }

        private static void forget(TickEvent.ServerTickEvent event) {
            if (plates.isEmpty() && taken.isEmpty()) return;
            long now = event.getServer().m_129783_().m_46467_();
            // Plates are filtered over the whole list.
            plates.removeIf(plate -> now - plate.when() > PULL_MEMORY);
            // Oldest-first list: stop at the first memory still young enough.
            while (!taken.isEmpty() && now - taken.get(0).when() > PROOF_MEMORY) taken.remove(0);
        }

        /** Nothing is kept across server restarts. */
        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // This state is static and lives as long as the class, so it is cleared when a server
            // stops and the next one starts empty.
            plates.clear();
            pulls.clear();
            tallies.clear();
            taken.clear();
            closings.clear();
            windows.clear();
            settling = false;
        }
    }
}
