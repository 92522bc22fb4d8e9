/*
 * Registers the /inkwright structure command tree and runs at most one structure placement at a
 * time, spread across server ticks. place and beginCampus check the target, build a Work (a
 * Placement for a template, a SeatPlacement for a seat) and wrap it in a Job. hold() tickets the
 * Job's chunks and stores the Job in the static running field. At each server tick end,
 * onServerTick first waits for the held chunks to load, then calls Work.step once per tick until
 * done() is true or a step returns false. finish and onServerStopping release the tickets and
 * clear running, which lets the next placement start.
 */
package dev.evrevik.inkwright.common.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.student.StudentCampus;
import dev.evrevik.inkwright.common.world.seat.SeatStructure;
import dev.evrevik.inkwright.common.world.seat.SeatTilePiece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.ResourceLocationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.TemplateRotationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;

/**
 * /inkwright structure place {@code <id>} [{@code <rotation>}] places a template
 * or a seat where the command is run, one course of sixteen layers at a time.
 * /inkwright structure list lists which ones there are, and /inkwright structure
 * size {@code <id>} prints the template's measurements.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class StructureCommand {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Block layers in one course. */
    public static final int COURSE = 16;

    /** Block update flags: send the change to clients, no neighbour shape updates. */
    public static final int QUIET = 18;

    /** Cells one step may clear to air, spread over the build's columns. */
    public static final int CLEAR_BUDGET = 1_000_000;

    /** Ticks to wait for the held chunks to load before placing anyway. */
    public static final int WAIT_LIMIT = 20 * 120;

    /** Obfuscated name of {@code StructureTemplate.palettes}. */
    private static final String PALETTES = "f_74482_";

    /** Ticket holding the chunks of the running placement until it is released. */
    private static final TicketType<ChunkPos> HOLD = TicketType.m_9462_(
            "inkwright_structure", Comparator.comparingLong(ChunkPos::m_45588_));

    /** The placement running now, if one is. */
    private static Job running;

    private StructureCommand() {}

    /** Whether a placement is running right now. */
    public static boolean isPlacing() {
        // running is set by hold or beginCampus and cleared only by finish or onServerStopping.
        // place and beginCampus both refuse while it is set, which is what limits the server to
        // one job.
        return running != null;
    }

    @SubscribeEvent
    public static void registerStructureCommand(RegisterCommandsEvent event) {
        // Forge calls this through the class-level event subscription; register itself can also be
        // called with any dispatcher.
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the structure node carries the permission check (2 passed to the source), so it
        // covers place, size and list. place has two executes: without the rotation argument it
        // places unrotated, and with it the parsed rotation is passed on. place and size share
        // suggest, so both offer seats, though size only resolves templates through find.
        dispatcher.register(Commands.m_82127_("inkwright")
                .then(Commands.m_82127_("structure")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("place")
                                .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                        .suggests(StructureCommand::suggest)
                                        .executes(c -> place(c, Rotation.NONE))
                                        .then(Commands.m_82129_("rotation", TemplateRotationArgument.m_234414_())
                                                .executes(c -> place(c,
                                                        TemplateRotationArgument.m_234415_(c, "rotation"))))))
                        .then(Commands.m_82127_("size")
                                .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                        .suggests(StructureCommand::suggest)
                                        .executes(StructureCommand::size)))
                        .then(Commands.m_82127_("list")
                                .executes(StructureCommand::list))));
    }

    /**
     * The vertical courses a build goes down in, sixteen layers each, the
     * last one shorter if the height asks for it.
     *
     * @return {first, last} block layer of each course, above the build's
     * lowest.
     */
    public static List<int[]> courses(int height) {
        // Courses are listed bottom to top, so placement rises layer by layer. Worked example:
        // height 40 gives {0,15}, {16,31}, {32,39}; height 16 gives the single {0,15}; height 0 or
        // less gives an empty list.
        List<int[]> out = new ArrayList<>();
        for (int low = 0; low < height; low += COURSE) {
            out.add(new int[] {low, Math.min(low + COURSE, height) - 1});
        }
        return out;
    }

    /**
     * How many layers one step clears when one layer of the build has
     * {@code columns} columns, so a step touches about {@code budget}
     * cells: never more than a course, never less than one.
     */
    public static int clearLayers(int columns, int budget) {
        // Integer division rounds down, and the inner max keeps zero columns from dividing by
        // zero. With the default budget of 1,000,000: 200,000 columns give 5 layers; 3,000,000
        // columns give 0, raised to 1; 0 or 1,000 columns give 1,000,000 or 1,000, both capped at
        // 16.
        return Math.max(1, Math.min(COURSE, budget / Math.max(1, columns)));
    }

    /**
     * The world box a template of {@code size} fills when placed at
     * {@code origin} rotated by {@code rotation}.
     */
    public static BoundingBox footprint(BlockPos origin, Vec3i size, Rotation rotation) {
        // Rotating about the zero pivot keeps the template's first corner (0,0,0) in place and
        // moves the far corner (size minus one on each axis) to wherever the turn puts it. Y is
        // untouched because the turns are about the vertical axis. For a 5 x 3 x 7 template turned
        // 180 degrees, the far corner (4,2,6) lands at (-4,2,-6).
        BlockPos first = StructureTemplate.m_74593_(BlockPos.f_121853_, Mirror.NONE, rotation, BlockPos.f_121853_);
        BlockPos last = StructureTemplate.m_74593_(
                BlockPos.f_121853_.m_7918_(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1),
                Mirror.NONE, rotation, BlockPos.f_121853_);
        // The box spans both rotated corners, so it covers the template at any rotation, and is
        // then moved to origin. The 180 example becomes x from origin minus 4 to origin and z from
        // origin minus 6 to origin.
        return BoundingBox.m_162375_(first, last).m_162373_(origin);
    }

    /** The chunks a box covers, as inclusive chunk coordinates. */
    public record ChunkSpan(int minX, int minZ, int maxX, int maxZ) {

        public static ChunkSpan of(BoundingBox box) {
            // Each of the box's minimum and maximum X and Z block coordinates becomes a chunk
            // coordinate, so a chunk counts as soon as the box touches any block of it.
            return new ChunkSpan(
                    SectionPos.m_123171_(box.m_162395_()), SectionPos.m_123171_(box.m_162398_()),
                    SectionPos.m_123171_(box.m_162399_()), SectionPos.m_123171_(box.m_162401_()));
        }

        public int count() {
            // Both ranges are inclusive, hence the plus one: chunks -1 to 2 by 0 to 0 count 4 x 1
            // = 4. This is the number of tickets a job adds and the figure size reports per
            // rotation.
            return (maxX - minX + 1) * (maxZ - minZ + 1);
        }

        public boolean contains(int chunkX, int chunkZ) {
            // Inclusive on both ends, matching count and chunks.
            return chunkX >= minX && chunkX <= maxX && chunkZ >= minZ && chunkZ <= maxZ;
        }

        /** Every chunk of the span. */
        public List<ChunkPos> chunks() {
            // Sized to count up front, with X outer and Z inner. Job builds this list once and
            // reuses it for ticketing, load polling and release.
            List<ChunkPos> out = new ArrayList<>(count());
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    out.add(new ChunkPos(x, z));
                }
            }
            return out;
        }
    }

    private static StructurePlaceSettings settings(Rotation rotation) {
        // Columns.of and placeCourse both start from these settings, so the column positions
        // worked out for clearing are the ones the template's blocks are written to.
        return new StructurePlaceSettings().m_74379_(rotation).m_74402_(true);
    }

    /** Places layers {@code low} through {@code high} of the template, relative to its bottom. */
    public static boolean placeCourse(ServerLevel level, StructureTemplate template, BlockPos origin,
            Rotation rotation, int low, int high) {
        // The full footprint is recomputed for each course and only its Y range is narrowed.
        // Worked example: a whole box from y=60 and course {16,31} limit placement to y=76 through
        // y=91 across the full X and Z extent.
        BoundingBox whole = footprint(origin, template.m_163801_(), rotation);
        StructurePlaceSettings settings = settings(rotation)
                .m_74381_(new BoundingBox(whole.m_162395_(), whole.m_162396_() + low, whole.m_162398_(),
                        whole.m_162399_(), whole.m_162396_() + high, whole.m_162401_()));
        // The template writes only inside the bounding box set on the settings, so each call adds
        // just one course. Its boolean result becomes the result of Placement.step for that
        // course's last step.
        return template.m_230328_(level, origin, origin, settings, level.m_213780_(), QUIET);
    }

    /**
     * Records each (x, z) column in which the template has at least one block: its world X and Z
     * after rotation, and which of its layers the template itself fills. Placement uses this to
     * clear the rest of those columns to air before each course goes down.
     */
    public static final class Columns {

        /**
         * Template height in layers, and also the stride of held: layer y of column c is bit c *
         * height + y.
         */
        private final int height;
        /**
         * World Y of layer 0, taken from origin; rotation leaves Y unchanged, so this matches the
         * footprint's bottom.
         */
        private final int baseY;
        /**
         * xs and zs are parallel arrays indexed by column number, in the order columns are first
         * met in the block list.
         */
        private final int[] xs;
        private final int[] zs;
        private final BitSet held;

        private Columns(int height, int baseY, int[] xs, int[] zs, BitSet held) {
            this.height = height;
            this.baseY = baseY;
            this.xs = xs;
            this.zs = zs;
            this.held = held;
        }

        /**
         * Reads the template once. An empty build comes back with no
         * columns.
         */
        public static Columns of(StructureTemplate template, BlockPos origin, Rotation rotation) {
            Vec3i size = template.m_163801_();
            // Negative sizes are treated as zero, which the check below turns into the empty
            // result.
            int sizeX = Math.max(0, size.m_123341_());
            int sizeY = Math.max(0, size.m_123342_());
            int sizeZ = Math.max(0, size.m_123343_());
            // The template's private palettes field is read reflectively; a null or empty result
            // leads to the empty return below.
            List<StructureTemplate.Palette> palettes = ObfuscationReflectionHelper.getPrivateValue(
                    StructureTemplate.class, template, PALETTES);
            if (palettes == null || palettes.isEmpty() || sizeX == 0 || sizeY == 0 || sizeZ == 0) {
                // The empty result keeps height and baseY, so clear still runs but, with no
                // columns, changes nothing; count() is 0.
                return new Columns(sizeY, origin.m_123342_(), new int[0], new int[0], new BitSet());
            }
            StructurePlaceSettings settings = settings(rotation);
            // The block list comes from the palettes through the same settings that placement
            // uses; only each block's local position is read below.
            List<StructureTemplate.StructureBlockInfo> blocks = settings
                    .m_74387_(palettes, origin).m_74652_();
            // Indexed by x * sizeZ + z; storing column + 1 lets the array's initial zeros mean
            // unseen. Example with sizeZ 7: local (2, y, 3) uses slot 17.
            int[] numbered = new int[sizeX * sizeZ]; // column number + 1 per (x, z), 0 for none yet
            // Every column holds at least one block, so there cannot be more columns than blocks
            // or than (x, z) cells; the arrays are trimmed to count at the end.
            int[] xs = new int[Math.min(blocks.size(), numbered.length)];
            int[] zs = new int[xs.length];
            BitSet held = new BitSet();
            int count = 0;
            for (StructureTemplate.StructureBlockInfo block : blocks) {
                BlockPos local = block.f_74675_();
                int x = local.m_123341_();
                int y = local.m_123342_();
                int z = local.m_123343_();
                if (x < 0 || x >= sizeX || y < 0 || y >= sizeY || z < 0 || z >= sizeZ) {
                    continue; // outside the template's size
                }
                // Minus one turns the stored value back into a column number, or -1 for a column
                // not seen yet.
                int column = numbered[x * sizeZ + z] - 1;
                if (column < 0) {
                    column = count++;
                    numbered[x * sizeZ + z] = column + 1;
                    // Only X and Z are kept: (x, 0, z) is turned the way placement turns it and
                    // shifted by origin, so xs and zs hold world coordinates.
                    BlockPos turned = StructureTemplate.m_74563_(settings, new BlockPos(x, 0, z)).m_121955_(origin);
                    xs[column] = turned.m_123341_();
                    zs[column] = turned.m_123343_();
                }
                // Several blocks in the same cell set the same bit, so duplicates do no harm.
                held.set(column * sizeY + y);
            }
            return new Columns(sizeY, origin.m_123342_(), Arrays.copyOf(xs, count), Arrays.copyOf(zs, count), held);
        }

        public int count() {
            // The number of distinct columns found, which clearLayers divides the budget by.
            return xs.length;
        }

        /**
         * Layers {@code low} through {@code high}, relative to the build's
         * own bottom, turn to air in every column the build stands in,
         * except the cells the template itself has a block for. Block
         * entities are emptied before they go.
         *
         * @return the number of blocks changed.
         */
        public int clear(ServerLevel level, int low, int high) {
            // Layers outside 0 to height - 1 are cut off; if low ends up past high after clamping,
            // nothing is touched and 0 comes back.
            int from = Math.max(0, low);
            int to = Math.min(height - 1, high);
            BlockState air = Blocks.f_50016_.m_49966_();
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            int written = 0;
            for (int column = 0; column < xs.length; column++) {
                // Start of this column's layer bits in held.
                int first = column * height;
                for (int layer = from; layer <= to; layer++) {
                    // Cells the template fills are left for placeCourse to overwrite, so they are
                    // never cleared first.
                    if (held.get(first + layer)) {
                        continue;
                    }
                    at.m_122178_(xs[column], baseY + layer, zs[column]);
                    BlockState state = level.m_8055_(at);
                    // Cells that are already air are skipped and not counted, so the return value
                    // counts only real changes.
                    if (state.m_60795_()) {
                        continue;
                    }
                    // A block entity is emptied through Clearable before its block is replaced.
                    if (state.m_155947_()) {
                        Clearable.m_18908_(level.m_7702_(at));
                    }
                    // Written with the QUIET flags, the same ones placeCourse uses.
                    level.m_7731_(at, air, QUIET);
                    written++;
                }
            }
            return written;
        }
    }

    /** A placement stepped once per tick until it is done. */
    public interface Work {

        /**
         * Does the next part of the placement.
         *
         * @return false when there turned out to be nothing to place.
         */
        boolean step();

        /**
         * True once nothing is left to step; the tick loop then finishes the job and never calls
         * step again.
         */
        boolean done();

        /** "2 of 4 courses placed", for the player and the log line. */
        String progress();

        /** The end of the completion line. */
        String outcome();
    }

    /**
     * A template placed course by course. Before each course, the columns
     * the build stands in are cleared to air over the course's layers, a few
     * layers a step, then the course itself is placed.
     */
    public static final class Placement implements Work {

        private final ServerLevel level;
        private final StructureTemplate template;
        private final BlockPos origin;
        private final Rotation rotation;
        private final Columns columns;
        private final List<int[]> courses;
        private final int layers;
        /**
         * Index of the course being worked on, which is also the number of courses already placed.
         */
        private int course;
        /**
         * Layers of the current course already cleared; reset to 0 when the course is placed.
         */
        private int cleared;
        /**
         * A long, because the total across all courses can grow far past what one step reports.
         */
        private long clearedCells;

        /** With the default clear budget. */
        public Placement(ServerLevel level, StructureTemplate template, BlockPos origin, Rotation rotation) {
            this(level, template, origin, rotation, CLEAR_BUDGET);
        }

        public Placement(ServerLevel level, StructureTemplate template, BlockPos origin, Rotation rotation, int budget) {
            this.level = level;
            this.template = template;
            this.origin = origin;
            this.rotation = rotation;
            // Columns.of reads the whole template here, when place or beginCampus builds the
            // placement and before any chunk is held.
            this.columns = Columns.of(template, origin, rotation);
            this.courses = StructureCommand.courses(template.m_163801_().m_123342_());
            // The budget is spread over every column, so wider builds clear fewer layers per step.
            this.layers = clearLayers(this.columns.count(), budget);
        }

        @Override
        public boolean done() {
            // A template with no height has no courses and counts as done from the start; place
            // and beginCampus refuse such sizes before getting here.
            return course >= courses.size();
        }

        /** The courses placed so far. */
        public int placed() {
            return course;
        }

        public int courseCount() {
            return courses.size();
        }

        public int columnCount() {
            return columns.count();
        }

        /** How many layers a step clears at most. */
        public int layersPerStep() {
            return layers;
        }

        /** How many steps the whole placement takes. */
        public int steps() {
            int steps = 0;
            for (int[] each : courses) {
                // Ceiling of course length over layers per step. Course {0,15} with 5 layers a
                // step gives (15 + 5) / 5 = 4 steps, clearing 0-4, 5-9, 10-14 and 15; the last
                // step also places the course. This equals the ticks step takes once the chunks
                // load.
                steps += (each[1] - each[0] + layers) / layers;
            }
            return steps;
        }

        /** Blocks cleared to air over every step so far. */
        public long clearedCells() {
            return clearedCells;
        }

        /** Clears the next layers of the current course, then places the course once it is clear. */
        @Override
        public boolean step() {
            // A step past the end would index beyond courses, so it throws instead; the tick loop
            // stops calling once done is true.
            if (done()) {
                throw new IllegalStateException("this placement has already placed every course");
            }
            int[] current = courses.get(course);
            // Clearing resumes where the previous step left off within this course.
            int low = current[0] + cleared;
            // Worked example with 5 layers a step in course {16,31}: steps clear 16-20, 21-25,
            // 26-30 and then 31, because high is capped at the course's top.
            int high = Math.min(low + layers - 1, current[1]);
            clearedCells += columns.clear(level, low, high);
            cleared += high - low + 1;
            // While the course still has uncleared layers, the step ends here and reports true so
            // the job keeps going.
            if (high < current[1]) {
                return true;
            }
            // The counters move on before placeCourse, so the course counts as placed whatever
            // placeCourse reports; a false result then ends the job with the nothing-placed
            // notice.
            course++;
            cleared = 0;
            return StructureCommand.placeCourse(level, template, origin, rotation, current[0], current[1]);
        }

        @Override
        public String progress() {
            return placed() + " of " + courseCount() + " courses placed";
        }

        @Override
        public String outcome() {
            return "with " + clearedCells + " cells cleared to air";
        }
    }

    /**
     * Lays a seat's tiles a few per tick, in the order SeatStructure.pieces returns them. It takes
     * no rotation; placeSeat refuses any.
     */
    public static final class SeatPlacement implements Work {

        /** Tiles laid per tick. */
        public static final int TILES_PER_TICK = 3;

        private final ServerLevel level;
        private final List<SeatTilePiece> tiles;
        private int next;

        public SeatPlacement(ServerLevel level, SeatStructure seat, BlockPos origin) {
            this.level = level;
            // The tile list is built once here; step only walks it.
            this.tiles = seat.pieces(level.m_215082_(), origin);
        }

        @Override
        public boolean step() {
            // Up to three tiles a tick; the second condition stops mid-batch at the end of the
            // list. For example, 7 tiles take three ticks laying 3, 3 and 1.
            for (int k = 0; k < TILES_PER_TICK && next < tiles.size(); k++) {
                tiles.get(next++).lay(level);
            }
            // Only an empty seat reports false, which makes the tick loop end the job with the
            // nothing-placed notice.
            return !tiles.isEmpty();
        }

        @Override
        public boolean done() {
            // An empty list is done at once, but step still runs first and reports the empty seat.
            return next >= tiles.size();
        }

        @Override
        public String progress() {
            return next + " of " + tiles.size() + " tiles laid";
        }

        @Override
        public String outcome() {
            return "in " + tiles.size() + " tiles";
        }

        /** The chunk-aligned corner that centres the seat on {@code at}, its ground at {@code at}'s height. */
        public static BlockPos origin(SeatStructure seat, BlockPos at) {
            // width * 8 is half the seat's width in blocks, a seat being width chunks of 16. The
            // +8 aims at a chunk's middle before the position is brought back to that chunk's
            // corner. Worked example: width 3 at x=100 gives 100 - 24 + 8 = 84, in chunk 5, corner
            // x=80, so the seat covers x=80 to 127 with 100 in its middle chunk.
            int x = SectionPos.m_123223_(SectionPos.m_123171_(at.m_123341_() - seat.width() * 8 + 8));
            int z = SectionPos.m_123223_(SectionPos.m_123171_(at.m_123343_() - seat.length() * 8 + 8));
            // ground counts the seat's layers below its ground level, so subtracting it puts the
            // ground layer at at's Y.
            return new BlockPos(x, at.m_123342_() - seat.ground(), z);
        }

        /** The world box a seat fills. */
        public static BoundingBox box(SeatStructure seat, BlockPos origin) {
            // Inclusive box: width and length are in chunks of 16 blocks and height is in blocks,
            // so width 3 from x=80 ends at x=127.
            return new BoundingBox(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                    origin.m_123341_() + seat.width() * 16 - 1, origin.m_123342_() + seat.height() - 1,
                    origin.m_123343_() + seat.length() * 16 - 1);
        }
    }

    /**
     * A template together with the id it was actually found under, which can differ from the typed
     * one.
     */
    private record Found(ResourceLocation id, StructureTemplate template) {}

    /** A placement that runs across ticks: the chunks it holds while it runs,
     * the work to step, and who to tell when it is done. */
    private static final class Job {

        final ResourceLocation id;
        final ServerLevel level;
        final Work work;
        final BoundingBox box;
        /**
         * Every chunk the box touches, computed once; this same list is ticketed, polled while
         * loading and released.
         */
        final List<ChunkPos> chunks;
        final CommandSourceStack source;
        /**
         * May be null; tell and finish check it before messaging.
         */
        final ServerPlayer player;
        /**
         * Null for command placements; only beginCampus sets it.
         */
        final Consumer<Boolean> onComplete;
        /**
         * Set once the load wait is over, whether every chunk loaded or WAIT_LIMIT ran out, and
         * never reset.
         */
        boolean loaded;
        /**
         * Ticks spent waiting for chunks, compared against WAIT_LIMIT.
         */
        int waited;

        Job(ResourceLocation id, ServerLevel level, Work work, BoundingBox box, CommandSourceStack source) {
            this(id, level, work, box, source, null);
        }

        Job(ResourceLocation id, ServerLevel level, Work work, BoundingBox box,
                CommandSourceStack source, Consumer<Boolean> onComplete) {
            this.onComplete = onComplete;
            this.id = id;
            this.level = level;
            this.work = work;
            this.box = box;
            this.chunks = ChunkSpan.of(box).chunks();
            this.source = source;
            this.player = source.m_230896_();
        }

        String progress() {
            // Used in the busy message, the failure log and the stopping warning, so it has to
            // make sense before the work has started.
            return loaded ? work.progress() : "waiting for chunks to load, " + waited + " ticks so far";
        }
    }

    /** Every template in the inkwright namespace outside {@code seat/}, sorted by path. */
    private static List<ResourceLocation> ours(StructureTemplateManager manager) {
        // Only the inkwright namespace is listed, and paths under seat/ are left out; seats are
        // offered from the structure registry by seats instead.
        return manager.m_230355_()
                .filter(id -> "inkwright".equals(id.m_135827_()) && !id.m_135815_().startsWith("seat/"))
                .sorted(Comparator.comparing(ResourceLocation::m_135815_))
                .toList();
    }

    /** Every registered seat structure, sorted by path. */
    private static List<ResourceLocation> seats(CommandSourceStack source) {
        Registry<Structure> registry = source.m_81377_()
                .m_206579_().m_175515_(Registries.f_256944_);
        // Only entries whose value is a SeatStructure are kept, so other registered structures
        // never show up.
        return registry.m_6579_().stream()
                .filter(entry -> entry.getValue() instanceof SeatStructure)
                .map(entry -> entry.getKey().m_135782_())
                .sorted(Comparator.comparing(ResourceLocation::m_135815_))
                .toList();
    }

    private static CompletableFuture<Suggestions> suggest(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Copied into a new list, since the list that toList returns cannot take addAll. Templates
        // come first, then seats, each sorted by path.
        List<ResourceLocation> ids = new ArrayList<>(ours(context.getSource().m_81377_().m_236738_()));
        ids.addAll(seats(context.getSource()));
        return SharedSuggestionProvider.m_82926_(ids, builder);
    }

    /**
     * A seat for a typed id: its full id as typed, or, for an id in the
     * minecraft namespace, the same path in inkwright.
     */
    private static Optional<SeatStructure> findSeat(CommandSourceStack source, ResourceLocation typed) {
        Registry<Structure> registry = source.m_81377_()
                .m_206579_().m_175515_(Registries.f_256944_);
        // An exact registry hit wins; the fallback runs only when nothing is registered under the
        // typed id.
        Structure exact = registry.m_7745_(typed);
        // An id typed without a namespace parses into minecraft, so a player can type a bare path
        // and still reach the inkwright entry.
        if (exact == null && "minecraft".equals(typed.m_135827_())) {
            exact = registry.m_7745_(new ResourceLocation("inkwright", typed.m_135815_()));
        }
        // Anything registered under the id that is not a SeatStructure counts as not found, and
        // place then tries the id as a template.
        return exact instanceof SeatStructure seat ? Optional.of(seat) : Optional.empty();
    }

    /**
     * A template for a typed id: its full id as typed, or, for an id in the
     * minecraft namespace, the same path in inkwright.
     */
    private static Optional<Found> find(CommandSourceStack source, ResourceLocation typed) {
        StructureTemplateManager manager = source.m_81377_().m_236738_();
        try {
            // An exact match is returned under the typed id.
            Optional<StructureTemplate> exact = manager.m_230407_(typed);
            if (exact.isPresent()) {
                return Optional.of(new Found(typed, exact.get()));
            }
            if ("minecraft".equals(typed.m_135827_())) {
                ResourceLocation inkwright = new ResourceLocation("inkwright", typed.m_135815_());
                // The Found keeps the inkwright id, so messages name the template actually placed.
                return manager.m_230407_(inkwright).map(template -> new Found(inkwright, template));
            }
        } catch (ResourceLocationException bad) {
            // An id that cannot name a template.
            return Optional.empty();
        }
        // Reached when an id outside the minecraft namespace has no template.
        return Optional.empty();
    }

    private static int place(CommandContext<CommandSourceStack> context, Rotation rotation) {
        CommandSourceStack source = context.getSource();
        // Read once, so the check and the message use the same job.
        Job busy = running;
        if (busy != null) {
            source.m_81352_(Component.m_237113_(busy.id + " is still being placed ("
                    + busy.progress() + "). One placement at a time."));
            return 0;
        }
        ResourceLocation typed = ResourceLocationArgument.m_107011_(context, "id");
        // Seats are looked up first, so an id that names both a seat and a template places the
        // seat.
        Optional<SeatStructure> seat = findSeat(source, typed);
        if (seat.isPresent()) {
            // The registry's own key for the seat is used, so a minecraft-namespaced id typed by
            // the player is reported as the inkwright one.
            ResourceLocation id = source.m_81377_().m_206579_().m_175515_(Registries.f_256944_).m_7981_(seat.get());
            return placeSeat(source, id, seat.get(), rotation);
        }
        Optional<Found> found = find(source, typed);
        if (found.isEmpty()) {
            source.m_81352_(Component.m_237113_("No structure template called " + typed
                    + ". /inkwright structure list shows the ones there are."));
            return 0;
        }
        ResourceLocation id = found.get().id();
        Vec3i size = found.get().template().m_163801_();
        // A template with a zero dimension has nothing to place; this also keeps Columns and
        // courses away from empty sizes.
        if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) {
            source.m_81352_(Component.m_237113_(id + " has a size of " + size.m_123341_() + " x "
                    + size.m_123342_() + " x " + size.m_123343_() + " and holds nothing to place."));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        // The build's origin is the block containing the source's position; depending on rotation,
        // the footprint may extend in negative X or Z from it.
        BlockPos origin = BlockPos.m_274446_(source.m_81371_());
        BoundingBox box = footprint(origin, size, rotation);
        int floor = level.m_141937_();
        int ceiling = level.m_151558_() - 1;
        // The whole footprint must lie within the world's buildable heights, from the level's
        // minimum Y up to one below its height limit.
        if (box.m_162396_() < floor || box.m_162400_() > ceiling) {
            // Tell the range of heights the build could be placed from, if any.
            int highest = ceiling - size.m_123342_() + 1;
            source.m_81352_(Component.m_237113_(highest < floor
                    ? id + " is " + size.m_123342_() + " tall and this world only holds blocks from y="
                            + floor + " to y=" + ceiling + "."
                    : id + " is " + size.m_123342_() + " tall. From y=" + origin.m_123342_()
                            + " it would fill y=" + box.m_162396_() + " to y=" + box.m_162400_()
                            + ", and this world holds blocks from y=" + floor + " to y=" + ceiling
                            + ". Stand between y=" + floor + " and y=" + highest + "."));
            return 0;
        }
        // Columns.of runs inside this constructor, reading the whole template before any chunk is
        // held.
        Placement placement = new Placement(level, found.get().template(), origin, rotation);
        Job job = new Job(id, level, placement, box, source);
        // From here the job is running; the tick handler takes over and the command only reports
        // the plan.
        hold(job);
        // steps() counts only the ticks of stepping; the chunk wait comes on top of it.
        source.m_288197_(() -> Component.m_237113_("Placing " + id + ", " + size.m_123341_() + " x "
                + size.m_123342_() + " x " + size.m_123343_() + ", rotation " + rotation.m_7912_()
                + ", filling " + corners(box) + ". Holding " + job.chunks.size() + " chunks. "
                + placement.courseCount() + " courses over " + placement.steps()
                + " ticks once the chunks have loaded, clearing the " + placement.columnCount()
                + " columns it stands in to air where it has no block, "
                + placement.layersPerStep() + " layers a tick."), true);
        // The placement itself completes on later ticks; this return only ends the command.
        return 1;
    }

    /**
     * Places every tile of the seat, centred on the chunks around the
     * player, unrotated.
     */
    private static int placeSeat(CommandSourceStack source, ResourceLocation id,
            SeatStructure seat, Rotation rotation) {
        // Tiles line up with chunks, so any rotation other than NONE is refused up front.
        if (rotation != Rotation.NONE) {
            source.m_81352_(Component.m_237113_(id + " is a school's seat, whose tiles line up"
                    + " with chunks, and a seat takes no rotation. Leave the rotation off."));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        BlockPos feet = BlockPos.m_274446_(source.m_81371_());
        // A sea seat has its ground at the sea level; any other at the player's feet.
        BlockPos at = seat.sea() ? new BlockPos(feet.m_123341_(), level.m_5736_(), feet.m_123343_()) : feet;
        BlockPos origin = SeatPlacement.origin(seat, at);
        BoundingBox box = SeatPlacement.box(seat, origin);
        int floor = level.m_141937_();
        int ceiling = level.m_151558_() - 1;
        if (box.m_162396_() < floor || box.m_162400_() > ceiling) {
            // The two reaches come from ground: ground layers lie below the ground level and
            // height - ground - 1 above it. For example, height 30 with ground 10 reaches 10 below
            // and 19 above.
            source.m_81352_(Component.m_237113_(id + " reaches " + seat.ground() + " below its ground and "
                    + (seat.height() - seat.ground() - 1) + " above it. From here it would fill y="
                    + box.m_162396_() + " to y=" + box.m_162400_() + ", and this world holds blocks from y="
                    + floor + " to y=" + ceiling + "."));
            return 0;
        }
        SeatPlacement placement = new SeatPlacement(level, seat, origin);
        Job job = new Job(id, level, placement, box, source);
        hold(job);
        String ground = seat.sea()
                ? ", its ground at the sea level, y=" + at.m_123342_() + ", under you (a sea seat stands in"
                        + " the sea wherever you are)."
                : ", its ground at your feet.";
        source.m_288197_(() -> Component.m_237113_("Laying " + id + ", " + seat.width() + " by "
                + seat.length() + " chunks and " + seat.height() + " tall, filling " + corners(box)
                + ground + " Holding " + job.chunks.size() + " chunks, then "
                + SeatPlacement.TILES_PER_TICK + " tiles a tick."), true);
        return 1;
    }

    /**
     * Adds one HOLD ticket per chunk, passing 0 and the chunk itself as key. release removes them
     * with the same arguments, so the two must stay in step.
     */
    private static void hold(Job job) {
        for (ChunkPos chunk : job.chunks) {
            job.level.m_7726_().m_8387_(HOLD, chunk, 0, chunk);
        }
        // Setting running here is what hands the job to the tick handler.
        running = job;
    }

    /**
     * Starts placing a campus template at {@code origin}, unrotated.
     * {@code complete} hears whether it was placed.
     *
     * @return whether the placement started.
     */
    public static boolean beginCampus(ServerPlayer caller, ServerLevel level, ResourceLocation id,
                                      BlockPos origin, Consumer<Boolean> complete) {
        // Returns false with no message if another placement is running, the template is missing
        // or empty, or the footprint leaves the world's heights; the caller decides what to tell
        // the player.
        if (running != null) {
            return false;
        }
        // Unlike find, the id is looked up exactly, with no minecraft-to-inkwright fallback and no
        // catch around it.
        Optional<StructureTemplate> template = caller.f_8924_.m_236738_().m_230407_(id);
        if (template.isEmpty()) {
            return false;
        }
        Vec3i size = template.get().m_163801_();
        if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) {
            return false;
        }
        BoundingBox box = footprint(origin, size, Rotation.NONE);
        // The >= test against the level's height limit is the same as the > ceiling test in place.
        if (box.m_162396_() < level.m_141937_() || box.m_162400_() >= level.m_151558_()) {
            return false;
        }
        Placement placement = new Placement(level, template.get(), origin, Rotation.NONE);
        // The source from caller.m_20203_() receives the final notices, and complete is stored on
        // the job for finish.
        Job job = new Job(id, level, placement, box, caller.m_20203_(), complete);
        // The same ticket loop as hold, then running is set, so the tick handler picks this job up
        // on the next tick.
        for (ChunkPos chunk : job.chunks) {
            level.m_7726_().m_8387_(HOLD, chunk, 0, chunk);
        }
        running = job;
        caller.m_5661_(Component.m_237113_("Preparing " + id.m_135815_()
                + " in its own dimension. You will enter when its "
                + placement.courseCount() + " construction courses finish."), false);
        return true;
    }

    private static int size(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ResourceLocation typed = ResourceLocationArgument.m_107011_(context, "id");
        Optional<Found> found = find(source, typed);
        if (found.isEmpty()) {
            source.m_81352_(Component.m_237113_("No structure template called " + typed
                    + ". /inkwright structure list shows the ones there are."));
            return 0;
        }
        ResourceLocation id = found.get().id();
        Vec3i size = found.get().template().m_163801_();
        BlockPos origin = BlockPos.m_274446_(source.m_81371_());
        // One entry per rotation value, the rotation's name followed by its chunk count. Turned
        // builds extend from the player's block in different directions, so the counts can differ.
        String held = Arrays.stream(Rotation.values())
                .map(turn -> turn.m_7912_() + " " + ChunkSpan.of(footprint(origin, size, turn)).count())
                .collect(Collectors.joining(", "));
        // Same course rule as placement; for example, a 40-tall template gives 3.
        int courses = courses(size.m_123342_()).size();
        source.m_288197_(() -> Component.m_237113_(id + " is " + size.m_123341_()
                + " x " + size.m_123342_() + " x " + size.m_123343_() + " (x, y, z). It goes down in "
                + courses + " courses of 16. Placed from where you stand it holds this many chunks: "
                + held + "."), false);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<ResourceLocation> ids = ours(source.m_81377_().m_236738_());
        // With no templates the command reports failure and returns 0 without naming any seats.
        if (ids.isEmpty()) {
            source.m_81352_(Component.m_237113_("There are no structure templates in the inkwright namespace."));
            return 0;
        }
        String names = ids.stream().map(ResourceLocation::m_135815_).collect(Collectors.joining(", "));
        List<ResourceLocation> seats = seats(source);
        String seatNames = seats.stream().map(ResourceLocation::m_135815_).collect(Collectors.joining(", "));
        source.m_288197_(() -> Component.m_237113_(ids.size() + " structure templates in inkwright: " + names
                + (seats.isEmpty() ? "" : ". Seats, placed whole: " + seatNames)), false);
        // The command's result is the number of templates; seats are not counted.
        return ids.size();
    }

    /** The box as "minX minY minZ to maxX maxY maxZ". */
    private static String corners(BoundingBox box) {
        return box.m_162395_() + " " + box.m_162396_() + " " + box.m_162398_()
                + " to " + box.m_162399_() + " " + box.m_162400_() + " " + box.m_162401_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in two phases; acting only on END steps the job once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Job job = running;
        if (job == null) {
            return;
        }
        try {
            // Any runtime failure from load polling, stepping or notices ends the job through
            // finish, which releases the tickets and clears running.
            step(job);
        } catch (RuntimeException failure) {
            // A failed step ends the job, so its chunks are released and the next placement can run.
            LOGGER.error("Placing {} failed ({})", job.id, job.progress(), failure);
            finish(job, Component.m_237113_("Placing " + job.id + " failed (" + job.progress()
                    + "): " + failure + ". The chunks have been released. The server log has the detail."), false);
        }
    }

    private static void step(Job job) {
        if (!job.loaded) {
            // A chunk counts as ready when the chunk source returns a chunk for its coordinates.
            int ready = 0;
            for (ChunkPos chunk : job.chunks) {
                if (job.level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null) {
                    ready++;
                }
            }
            // While some chunks are missing and the wait is still under WAIT_LIMIT (2400 ticks,
            // two minutes at twenty ticks a second), one more tick is counted and nothing is
            // placed.
            if (ready < job.chunks.size() && job.waited < WAIT_LIMIT) {
                job.waited++;
                tell(job, "Loading chunks for " + job.id + ": " + ready + " of " + job.chunks.size());
                return;
            }
            // After the limit the job goes ahead anyway and logs how far loading got.
            if (ready < job.chunks.size()) {
                LOGGER.warn("Placing {}: {} of {} chunks loaded after {} ticks. Placing anyway; the rest load as the courses reach them.",
                        job.id, ready, job.chunks.size(), job.waited);
            }
            // Once loaded, the first work step runs in this same tick.
            job.loaded = true;
        }
        // A false step ends the job at once as a failure, without checking done.
        boolean placed = job.work.step();
        if (!placed) {
            finish(job, Component.m_237113_(job.id + " holds no blocks and no entities. Nothing was placed."), false);
            return;
        }
        // While work remains, the player sees progress and the job waits for the next tick.
        if (!job.work.done()) {
            tell(job, job.id + ": " + job.work.progress());
            return;
        }
        // Reached on the tick the last course or tile goes down.
        finish(job, Component.m_237113_(job.id + " is placed, filling " + corners(job.box)
                + ", " + job.work.outcome() + ". " + job.chunks.size() + " chunks released."), true);
    }

    private static void tell(Job job, String progress) {
        // Only a present player that passes the m_9232_ check gets the progress line; a source
        // without a player gets none.
        if (job.player != null && !job.player.m_9232_()) {
            job.player.m_5661_(Component.m_237113_(progress), true);
        }
    }

    /**
     * Ends a job in a fixed order: the campus hook, then releasing tickets and clearing running,
     * then the completion callback, then the log line and notices.
     */
    private static void finish(Job job, Component outcome, boolean success) {
        boolean completed = success;
        try {
            // StudentCampus.afterPlacement runs after every successful template Placement, whether
            // the command or beginCampus started it; seats never reach it.
            if (success && job.work instanceof Placement placed) {
                StudentCampus.afterPlacement(
                        job.level, job.id, placed.origin, placed.rotation);
            }
        } catch (RuntimeException actorFailure) {
            // A failure here passes false to the callback; the outcome notice the caller built is
            // still sent as it was.
            completed = false;
            LOGGER.error("Campus {} placed, but its student or professor could not spawn",
                    job.id, actorFailure);
            if (job.player != null && !job.player.m_9232_()) {
                job.player.m_5661_(Component.m_237113_(
                        "The campus placed, but its college actors could not spawn. See the server log."),
                        false);
            }
        } finally {
            // Kept in finally, so tickets are released and running is cleared even when the hook
            // throws something other than a RuntimeException, which then propagates.
            release(job);
            running = null;
        }

        // The completion callback runs after the chunks are released and before the notices.
        if (job.onComplete != null) {
            // Because running is already null, the callback may start another placement. Its
            // failures are logged and do not stop the notices.
            try {
                job.onComplete.accept(completed);
            } catch (RuntimeException callbackFailure) {
                LOGGER.error("Campus {} completion callback failed", job.id, callbackFailure);
            }
        }
        LOGGER.info("{}", outcome.getString());
        // A player that fails the m_9232_ check gets nothing, and neither does the source.
        if (job.player != null && job.player.m_9232_()) {
            return;
        }
        if (job.player != null) {
            job.player.m_5661_(outcome, true);
        }
        // Success goes through the same source call the commands use for success feedback, and
        // failure through the one they use for errors.
        if (success) {
            job.source.m_288197_(() -> outcome, true);
        } else {
            job.source.m_81352_(outcome);
        }
    }

    private static void release(Job job) {
        for (ChunkPos chunk : job.chunks) {
            // Mirror of hold: the same ticket type, 0 and chunk key per chunk.
            job.level.m_7726_().m_8438_(HOLD, chunk, 0, chunk);
        }
    }

    /** Releases the held chunks when the server stops mid-placement; the
     * courses already placed stay. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Only the tickets and running are handled here; onComplete is not called, so a campus
        // caller gets no answer.
        Job job = running;
        if (job == null) {
            return;
        }
        release(job);
        running = null;
        LOGGER.warn("The server stopped while {} was being placed ({}). "
                + "The courses already placed stay; the rest were not written.", job.id, job.progress());
    }
}
