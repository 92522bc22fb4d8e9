package dev.evrevik.inkwright.common.tally;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.TallyRegistry;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level record of the hung Tally Boards and the ledger kept on each.
 *
 * <p>Drawing Weft near a board scores that wright a line; mending ground near it
 * credits the line. Debts that have stood long enough are collected from the
 * wright's own Weft.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class TallyBoards extends SavedData {
    private static final String FILE = "inkwright_tallies";
    private static final String TAG_HUNG = "Hung";
    private static final String TAG_LEDGERS = "Ledgers";
    private static final String TAG_BOARD = "Board";
    private static final String TAG_ROWS = "Rows";

    /** How many chunks on either side of its own chunk a board watches. */
    public static final int WATCH_RADIUS_CHUNKS = 1;

    /** Weft scored per share drawn. */
    public static final float WEFT_PER_SHARE = 6.0f;

    /** The amount owed at which a line becomes standing. */
    public static final float ERRAND_THRESHOLD = 60.0f;

    /** Ticks a debt must have been standing for before it is collected. Three days. */
    public static final long SEASON_TICKS = 24000L * 3;

    /** Ticks between one collection and the next. */
    private static final long COLLECT_INTERVAL = 24000L;

    /** The most boards a level keeps hung. */
    public static final int MAX_BOARDS = 64;

    /** The most wrights ledgered on one board. */
    private static final int MAX_ROWS = 32;

    /** Boards hung: a {@code BlockPos} packed to a {@code long}. */
    private final Set<Long> hung = new HashSet<>();

    /** Each board's ledger, keyed by the packed board position. */
    private final Map<Long, List<TallyDebt>> rows = new HashMap<>();

    public static TallyBoards of(ServerLevel level) {
        return level.m_8895_().m_164861_(
                TallyBoards::load, TallyBoards::new, FILE);
    }

    // --- Hanging -----------------------------------------------------------------

    /** Hangs a board here. Returns false if the board limit has been reached. */
    public boolean hang(BlockPos pos) {
        // At the cap, hanging a board that is already hung still returns true, since it adds
        // nothing to the set.
        if (hung.size() >= MAX_BOARDS && !hung.contains(pos.m_121878_())) {
            return false;
        }
        // Only a real addition marks the data changed, so re-hanging the same spot costs no save.
        if (hung.add(pos.m_121878_())) {
            m_77762_();
        }
        return true;
    }

    /** Takes a board down. */
    public void strike(BlockPos pos) {
        if (hung.remove(pos.m_121878_())) {
            m_77762_();
        }
    }

    public boolean isHung(BlockPos pos) {
        return hung.contains(pos.m_121878_());
    }

    // --- Scoring a line -----------------------------------------------------------

    /** A wright has just drawn Weft, so their share is scored on the nearest board
     *  watching them. A non-positive share scores nothing. A new line is only
     *  started while the board has room for it. */
    public static void score(ServerPlayer wright, float share) {
        // The board list lives on the server level, so anything else scores nothing.
        if (share <= 0.0f || !(wright.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        TallyBoards boards = of(level);
        if (boards.hung.isEmpty()) {
            return;
        }
        BlockPos board = boards.watching(level, wright.m_20183_());
        if (board == null) {
            return;
        }
        // The ledger is created on first score at this board, keyed by the packed board position.
        List<TallyDebt> ledger = boards.rows.computeIfAbsent(board.m_121878_(), k -> new ArrayList<>());
        TallyDebt debt = find(ledger, wright.m_20148_());
        if (debt == null) {
            // A full ledger refuses only newcomers. Wrights already on it go on scoring.
            if (ledger.size() >= MAX_ROWS) {
                return;
            }
            debt = new TallyDebt(wright.m_20148_(), wright.m_36316_().getName());
            ledger.add(debt);

            wright.m_5661_(Component.m_237115_(
                    "message.inkwright.tally_board.scored").m_130940_(ChatFormatting.GRAY), true);
            level.m_5594_(null, board, SoundEvents.f_12634_,
                    SoundSource.BLOCKS, 0.8f, 1.5f);
        } else {
            // The name may have changed since they were last here, and the board
            // should not go on printing the old one.
            debt.rename(wright.m_36316_().getName());
        }

        // For example, a share of 2.5 scores 15 Weft. The debt's start tick is only set if the
        // line stood square before this draw.
        debt.score(share * WEFT_PER_SHARE, level.m_46467_());
        boards.m_77762_();
    }

    /** The nearest hung board within {@link #WATCH_RADIUS_CHUNKS} of {@code pos}, or
     *  null. A board whose block has since been broken is struck from the list. */
    @Nullable
    private BlockPos watching(ServerLevel level, BlockPos pos) {
        ChunkPos centre = new ChunkPos(pos);
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        Iterator<Long> it = hung.iterator();
        while (it.hasNext()) {
            BlockPos board = BlockPos.m_122022_(it.next());
            ChunkPos at = new ChunkPos(board);
            // The test is per axis on chunk coordinates, so with a radius of 1 a board watches a 3
            // by 3 block of chunks around its own.
            if (Math.abs(at.f_45578_ - centre.f_45578_) > WATCH_RADIUS_CHUNKS
                    || Math.abs(at.f_45579_ - centre.f_45579_) > WATCH_RADIUS_CHUNKS) {
                continue;
            }
            // Removal goes through the iterator so the set can shrink mid-loop. The board's ledger
            // stays in rows until sweep finds nothing owed on it.
            if (level.m_46749_(board) && !level.m_8055_(board).m_60713_(TallyRegistry.TALLY_BOARD.get())) {
                // Only once the chunk is loaded, so the block there is actually known.
                it.remove();
                m_77762_();
                continue;
            }
            // Among boards in range, the closest by block distance wins, so each position scores
            // at most one board.
            double distance = board.m_123331_(pos);
            if (distance < nearest) {
                nearest = distance;
                best = board;
            }
        }
        return best;
    }

    // --- Paying down --------------------------------------------------------------

    /** Restores ground at {@code pos}. If the mender is a player with a line on the
     *  board watching this spot, the density that actually came back is credited
     *  to that line. A chunk without a {@link ChunkWeft} credits nothing. */
    public static void mend(ServerLevel level, @Nullable Player wright, BlockPos pos, float weft) {
        ChunkWeft ledger = ChunkWeftCapability.at(level, pos);
        long now = level.m_46467_();
        // Density must be read before restoring, or the difference below would always be zero.
        float wornBefore = ledger == null ? 0.0f : ledger.density(now);
        // Ground is restored whoever mends and whether or not a board is near. Only the crediting
        // depends on them.
        ChunkWeftCapability.restore(level, pos, weft);
        if (ledger == null || !(wright instanceof ServerPlayer mender)) {
            return;
        }
        // Only density that actually came back counts. For example, 0.4 before and 0.7 after
        // credits 0.3, whatever weft was asked for.
        float paidBack = ledger.density(now) - wornBefore;
        if (paidBack <= 0.0f) {
            return;
        }
        TallyBoards boards = of(level);
        if (boards.hung.isEmpty()) {
            return;
        }
        BlockPos board = boards.watching(level, pos);
        if (board == null) {
            return;
        }
        List<TallyDebt> ledgers = boards.rows.get(board.m_121878_());
        TallyDebt debt = ledgers == null ? null : find(ledgers, mender.m_20148_());
        // Mending never opens a line. A wright with no line on this board, or owing nothing, is
        // credited nothing.
        if (debt == null || debt.credit(paidBack, now) <= 0.0f) {
            return;
        }
        boards.m_77762_();
        // The settled message is sent only on the repayment that brings the debt to zero.
        if (debt.owed() <= 0.0f) {
            mender.m_5661_(Component.m_237115_(
                            "message.inkwright.tally_board.settled").m_130940_(ChatFormatting.GREEN), false);
        }
    }

    // --- Reading -----------------------------------------------------------------

    /** Shows the board's ledger to {@code reader}: every drawer, what they've drawn
     *  and what they've put back, the most indebted first. */
    public void read(ServerPlayer reader, BlockPos board) {
        List<TallyDebt> ledger = rows.get(board.m_121878_());
        if (ledger == null || ledger.isEmpty()) {
            reader.m_5661_(Component.m_237115_(
                    "message.inkwright.tally_board.blank").m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        // A copy is sorted so the stored ledger keeps its insertion order.
        List<TallyDebt> ranked = new ArrayList<>(ledger);
        // The arguments are reversed so the sort runs descending: the largest debt comes first.
        ranked.sort((left, right) -> Float.compare(right.owed(), left.owed()));

        reader.m_5661_(Component.m_237115_(
                "message.inkwright.tally_board.header").m_130940_(ChatFormatting.GOLD), false);
        long now = reader.m_9236_().m_46467_();
        for (TallyDebt debt : ranked) {
            // Lines past the threshold and season show in red with the standing wording.
            boolean called = debt.standing(ERRAND_THRESHOLD, SEASON_TICKS, now);
            reader.m_5661_(Component.m_237110_(
                    called ? "message.inkwright.tally_board.line.standing"
                            : "message.inkwright.tally_board.line",
                    Component.m_237113_(debt.name()).m_130940_(ChatFormatting.GOLD),
                    Math.round(debt.drawn()), Math.round(debt.returned()))
                            .m_130940_(called ? ChatFormatting.RED : ChatFormatting.GRAY), false);
        }
    }

    @Nullable
    public TallyDebt lineOn(BlockPos board, UUID who) {
        List<TallyDebt> ledger = rows.get(board.m_121878_());
        return ledger == null ? null : find(ledger, who);
    }

    // --- The collection -----------------------------------------------------------

    /** Each server level runs its collection at the end of every tick. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
            of(level).sweep(level);
        }
    }

    /** Runs the collection. A debt is collected from an online debtor once it is
     *  standing and its next collection tick has come. Ledgers with nothing owed
     *  on boards no longer hung are dropped. */
    public void sweep(ServerLevel level) {
        if (rows.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        boolean changed = false;
        Iterator<Map.Entry<Long, List<TallyDebt>>> it = rows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, List<TallyDebt>> ledger = it.next();
            boolean anyOwed = false;
            // Settled lines are skipped but kept, so a board's history survives repayment.
            for (TallyDebt debt : ledger.getValue()) {
                if (debt.owed() <= 0.0f) {
                    continue;
                }
                // This is set before the online check, so a ledger whose debtors are all away is
                // never dropped.
                anyOwed = true;
                if (!(level.m_46003_(debt.who()) instanceof ServerPlayer wright)) {
                    // Not in this level; the debt waits.
                    continue;
                }
                // A nextCollection of 0 means a newly standing debt is collected on the first
                // sweep that finds its owner here.
                if (!debt.standing(ERRAND_THRESHOLD, SEASON_TICKS, now) || now < debt.nextCollection()) {
                    continue;
                }
                if (collect(level, wright, debt, now)) {
                    changed = true;
                }
            }
            // A ledger is dropped only when its board is gone and nobody on it owes anything.
            if (!anyOwed && !hung.contains(ledger.getKey())) {
                // Nothing owed at a board that is no longer hung.
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            m_77762_();
        }
    }

    /** Takes what it can of the debt from {@code wright}'s Weft pool. Returns whether
     *  anything was taken. */
    private boolean collect(ServerLevel level, ServerPlayer wright, TallyDebt debt, long now) {
        Weft capacity = wright.getCapability(WeftCapability.WEFT).orElse(null);
        if (capacity == null) {
            return false;
        }
        // The take is capped by both the debt and the pool. For example, owing 80 with 50 in the
        // pool takes 50 and leaves 30 owed.
        float take = Math.min(debt.owed(), capacity.current());
        if (take <= 0.0f) {
            return false;
        }
        capacity.spend(take);
        float cleared = debt.credit(take, now);
        // A settled debt already had its collection tick cleared by credit, so only a part-paid
        // one is pushed a day on.
        if (debt.owed() > 0.0f) {
            // A remainder below ERRAND_THRESHOLD stops the line from standing, so it is not
            // collected again until more is drawn.
            debt.setNextCollection(now + COLLECT_INTERVAL);
        }
        // The pool changed on the server, so the client copy is sent the new value.
        InkwrightNetwork.syncTo(wright, capacity);

        boolean settled = debt.owed() <= 0.0f;
        wright.m_5661_(Component.m_237110_(
                settled ? "message.inkwright.tally_board.settled"
                        : "message.inkwright.tally_board.collected",
                Math.round(cleared), Math.round(debt.owed()))
                .m_130940_(settled ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_144243_,
                SoundSource.NEUTRAL, 0.9f, 0.8f);
        return true;
    }

    @Nullable
    private static TallyDebt find(List<TallyDebt> ledger, UUID who) {
        for (TallyDebt debt : ledger) {
            if (debt.who().equals(who)) {
                return debt;
            }
        }
        return null;
    }

    // --- Persistence --------------------------------------------------------------

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Boards are saved as one array of packed positions.
        long[] boards = new long[hung.size()];
        int i = 0;
        for (Long pos : hung) {
            boards[i++] = pos;
        }
        tag.m_128388_(TAG_HUNG, boards);

        ListTag ledgers = new ListTag();
        for (Map.Entry<Long, List<TallyDebt>> ledger : rows.entrySet()) {
            CompoundTag entry = new CompoundTag();
            // Each ledger is saved as a compound holding its board position and its list of lines.
            entry.m_128356_(TAG_BOARD, ledger.getKey());
            ListTag lines = new ListTag();
            for (TallyDebt debt : ledger.getValue()) {
                lines.add(debt.save());
            }
            entry.m_128365_(TAG_ROWS, lines);
            ledgers.add(entry);
        }
        tag.m_128365_(TAG_LEDGERS, ledgers);
        return tag;
    }

    private static TallyBoards load(CompoundTag tag) {
        TallyBoards loaded = new TallyBoards();
        for (long pos : tag.m_128467_(TAG_HUNG)) {
            // Loading applies the same caps as hanging and scoring, so a saved file can never
            // restore more than they allow.
            if (loaded.hung.size() >= MAX_BOARDS) {
                break;
            }
            loaded.hung.add(pos);
        }
        // 10 is the compound tag type.
        ListTag ledgers = tag.m_128437_(TAG_LEDGERS, 10);
        for (int i = 0; i < ledgers.size(); i++) {
            CompoundTag entry = ledgers.m_128728_(i);
            ListTag lines = entry.m_128437_(TAG_ROWS, 10);
            List<TallyDebt> ledger = new ArrayList<>();
            for (int l = 0; l < lines.size() && ledger.size() < MAX_ROWS; l++) {
                TallyDebt debt = TallyDebt.load(lines.m_128728_(l));
                // Lines that could not be read are skipped, not kept as blanks.
                if (debt != null) {
                    ledger.add(debt);
                }
            }
            // Empty ledgers are not restored. An empty ledger would be dropped by sweep once its
            // board was gone anyway.
            if (!ledger.isEmpty()) {
                loaded.rows.put(entry.m_128454_(TAG_BOARD), ledger);
            }
        }
        return loaded;
    }
}
