package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.book.WorldFigures;
import dev.evrevik.inkwright.common.world.PlacedLedger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A traced figure that, after {@link #LEAT_BEAT_TICKS} ticks, rasterises its strokes and clears the
 * topmost solid block of each covered column, {@link #LEAT_PER_TICK} cuts per tick.
 *
 * <p>The cut heights are recorded in walk order.  When every cell has been walked, the owner is told
 * the first step at which the channel climbs (see {@link #dryAt}) and the entity removes itself.
 */
public class LeatEntity extends TracedFigureEntity {

    /** Cell limit for the rasterised figure. */
    public static final int LEAT_CAP = 200;
    /** Columns cut per server tick. */
    public static final int LEAT_PER_TICK = 10;
    /** Ticks before it begins to work. */
    public static final int LEAT_BEAT_TICKS = 20;
    /** How far above and below the figure a column is searched for its top block. */
    public static final int LEAT_FEEL = 2;
    /** Blocks above a cut that must not be player-placed. */
    public static final int LEAT_EAVES = 4;
    /** Most removed block states kept in {@link #spoil}. */
    public static final int LEAT_SPOIL_CAP = 300;

    /** Marks a break in the walk, or a column where nothing was cut. */
    public static final int LEAT_GAP = Integer.MIN_VALUE;

    private UUID owner;
    /** Raster cells in walk order, as {@code {x, y}} offsets from the entity position; null until
     *  the first working tick. */
    private List<int[]> cells;
    private int cursor;
    /** Cut height per walked column, with a {@link #LEAT_GAP} between non-adjacent cells. */
    private List<Integer> heights = new ArrayList<>();

    /** Block states removed so far, newest first. */
    private final ArrayDeque<BlockState> spoil = new ArrayDeque<>();

    public LeatEntity(EntityType<? extends LeatEntity> type, Level level) {
        super(type, level);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public UUID getOwnerId() {
        return owner;
    }

    /** Number of cells walked so far. */
    public int cursor() {
        return cursor;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Nothing happens on the client, after removal, or during the first LEAT_BEAT_TICKS ticks
        // of age.
        if (m_9236_().f_46443_ || m_213877_() || age() < LEAT_BEAT_TICKS) return;
        if (!(m_9236_() instanceof ServerLevel level)) return;
        boolean spoke = false;

        // Only the cursor and heights are saved, so after a reload the raster is rebuilt from the
        // strokes here and the opening effect plays again. The saved cursor only resumes the same
        // walk if the rebuilt raster comes out in the same order.
        if (cells == null) {
            cells = IntaglioEntity.rasterise(strokes(), extent(), LEAT_CAP).cells();
            try (Sfx.As as = Sfx.as(WorldFigures.LEAT_BY_HAND)) {
                Sfx.fracture(level, m_20182_(), new Vec3(0, 1, 0), extent() * 0.6, colorARGB(),
                        Sfx.Voice.SPEAK);
            }
            spoke = true;
        }

        int base = BlockPos.m_274446_(m_20182_()).m_123342_();
        int budget = LEAT_PER_TICK;
        boolean bit = false;
        while (budget > 0 && cursor < cells.size()) {
            int[] cell = cells.get(cursor);
            // Cell x maps to world +x and cell y to world -z. The 0.5 offsets put each cell on a
            // block centre before flooring.
            int x = (int) Math.floor(m_20185_() + cell[0] + 0.5);
            int z = (int) Math.floor(m_20189_() - cell[1] - 0.5);
            // This has to read the previous cell before the cursor moves on.
            boolean adjacent = cursor > 0 && isAdjacent(cells.get(cursor - 1), cell);
            cursor++;
            int cut = cutColumn(level, x, z, base, spoil);
            // The break marker goes before this column's height, so dryAt never compares heights
            // across a jump in the walk.
            if (cursor > 1 && !adjacent) heights.add(LEAT_GAP);
            heights.add(cut);
            // Skipped columns cost nothing from the budget, so a tick can walk many more than
            // LEAT_PER_TICK cells when most of them find nothing to cut.
            if (cut == LEAT_GAP) continue;
            // Only columns that actually lost a block count against the tick's budget.
            budget--;
            bit = true;
        }
        boolean done = cursor >= cells.size();
        // One sound per working tick, skipped on the first tick and the last.
        if (bit && !spoke && !done)
            level.m_5594_(null, m_20183_(), SoundEvents.f_11993_, SoundSource.PLAYERS, 0.8f, 0.9f);
        if (done) finish(level);
    }

    /**
     * Finds the topmost collidable block within {@link #LEAT_FEEL} of {@code base} in column
     * {@code (x, z)} and removes it, together with a non-collidable, fluid-free block without a
     * block entity resting on it.  Returns the removed height, or {@link #LEAT_GAP} when nothing was
     * found, the block is not {@link #workable}, or a placed block lies within {@link #LEAT_EAVES}
     * above it.  The removed state is pushed onto {@code spoil} while it holds fewer than
     * {@link #LEAT_SPOIL_CAP}.
     */
    public static int cutColumn(ServerLevel level, int x, int z, int base,
            Deque<BlockState> spoil) {
        // This scans 2 * LEAT_FEEL + 1 blocks from the top down. Blocks with an empty collision
        // shape, such as plants, are passed over.
        int head = LEAT_GAP;
        for (int y = base + LEAT_FEEL; y >= base - LEAT_FEEL; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_60812_(level, pos).m_83281_()) continue;
            head = y;
            break;
        }
        if (head == LEAT_GAP) return LEAT_GAP;
        BlockPos headPos = new BlockPos(x, head, z);
        BlockState headState = level.m_8055_(headPos);
        if (!workable(level, headPos, headState)) return LEAT_GAP;
        PlacedLedger ledger = PlacedLedger.of(level);
        // Leave columns alone where a player placed a block at or just above the cut.
        for (int y = head; y <= head + LEAT_EAVES; y++)
            if (ledger.isPlaced(new BlockPos(x, y, z))) return LEAT_GAP;
        // Clear a plant or similar non-collidable block standing on the cut block.
        BlockPos lip = headPos.m_7494_();
        BlockState onLip = level.m_8055_(lip);
        if (!onLip.m_60795_() && onLip.m_60812_(level, lip).m_83281_()
                && onLip.m_60819_().m_76178_() && !onLip.m_155947_())
            level.m_7731_(lip, Blocks.f_50016_.m_49966_(), 2); // AIR
        level.m_7731_(headPos, Blocks.f_50016_.m_49966_(), 2); // AIR
        // push adds at the head, which keeps the newest first. Once the cap is reached, further
        // states are dropped, not rotated in.
        if (spoil.size() < LEAT_SPOIL_CAP) spoil.push(headState);
        return head;
    }

    /** A non-air, fluid-free, breakable block without a block entity. */
    public static boolean workable(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && state.m_60800_(level, pos) >= 0.0f
                && !state.m_155947_();
    }

    /** True when two cells are one step apart along an axis. */
    public static boolean isAdjacent(int[] a, int[] b) {
        // Diagonal neighbours are not adjacent, so a diagonal step in the walk starts a new
        // segment.
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) == 1;
    }

    /** Reports the first climbing step to the owner, plays the closing effects and removes the
     *  entity. */
    private void finish(ServerLevel level) {
        spoil.clear();
        int[] walked = new int[heights.size()];
        for (int i = 0; i < walked.length; i++) walked[i] = heights.get(i);
        // climb indexes the heights list, and that count includes the LEAT_GAP entries.
        int climb = dryAt(walked);
        // The message is only sent when the owner is set and is a player in this level.
        if (climb >= 0 && owner != null
                && level.m_46003_(owner) instanceof ServerPlayer keeper) {
            keeper.m_5661_(Component.m_237110_("message.inkwright.leat.dry", climb), true);
        }
        try (Sfx.As as = Sfx.as(WorldFigures.LEAT_BY_HAND)) {
            Sfx.shockwave(level, m_20182_(), new Vec3(0, 1, 0), extent() * 0.8, colorARGB());
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.8f, 0.8f);
        m_146870_();
    }

    /**
     * Rotates every stroke's points by {@code yawDegrees + 180°}.
     */
    public static java.util.List<Stroke> lay(java.util.List<Stroke> strokes, float yawDegrees) {
        // The negated sine and cosine equal the sine and cosine of yaw + 180°. For example, yaw 0
        // gives s = 0 and c = -1, so (e, n) becomes (-e, -n). Lengths are preserved.
        double s = -Math.sin(Math.toRadians(yawDegrees));
        double c = -Math.cos(Math.toRadians(yawDegrees));
        java.util.List<Stroke> out = new java.util.ArrayList<>(strokes.size());
        for (Stroke stroke : strokes) {
            float[] xy = new float[stroke.size() * 2];
            for (int i = 0; i < stroke.size(); i++) {
                double e = stroke.x(i), n = stroke.y(i);
                xy[i * 2] = (float) (c * e - s * n);
                xy[i * 2 + 1] = (float) (s * e + c * n);
            }
            out.add(Stroke.polyline(xy));
        }
        return out;
    }

    /**
     * Index of the first height that lies above the previous height of the same segment, or -1.
     * {@link #LEAT_GAP} entries separate segments.
     */
    public static int dryAt(int[] heights) {
        int mark = LEAT_GAP;
        for (int i = 0; i < heights.length; i++) {
            int h = heights[i];
            // A LEAT_GAP resets the reference, so the first height after a gap is never a climb.
            // It does not matter whether the gap is a break in the walk or an uncut column. For
            // example, {64, 63, GAP, 60, 61} returns 4.
            if (h == LEAT_GAP) { mark = LEAT_GAP; continue; }
            // Only a strictly higher cut counts. Equal heights do not.
            if (mark != LEAT_GAP && h > mark) return i;
            mark = h;
        }
        return -1;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) owner = tag.m_128342_("Owner");
        cursor = tag.m_128451_("Cursor");
        heights = new ArrayList<>();
        // The Heights array holds LEAT_GAP markers as Integer.MIN_VALUE, in the same form they
        // were written.
        for (int height : tag.m_128465_("Heights")) heights.add(height);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("Cursor", cursor);
        int[] walked = new int[heights.size()];
        for (int i = 0; i < walked.length; i++) walked[i] = heights.get(i);
        tag.m_128385_("Heights", walked);
    }
}
