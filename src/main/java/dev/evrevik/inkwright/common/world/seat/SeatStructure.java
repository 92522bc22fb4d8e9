package dev.evrevik.inkwright.common.world.seat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A seat: a plan of {@code width x length} chunk-sized tiles, placed as
 * {@link SeatTilePiece}s on a ground surveyed from the generator, or at sea
 * level over deep enough water for a {@code sea} seat.
 */
public final class SeatStructure extends Structure {

    /** The largest width or length of a plan, in chunks. */
    public static final int MAX_CHUNKS = 15;

    /** The land survey's grid samples per axis. */
    public static final int SAMPLES = 5;

    /** The default for {@code max_relief}. */
    public static final int DEFAULT_RELIEF = 12;

    /** The sea survey's grid samples per axis. */
    public static final int SEA_SAMPLES = 9;

    /** The default for {@code min_depth}. */
    public static final int DEFAULT_DEPTH = 8;

    /**
     * Each field's range is checked alone here. The cross-field rules live in checked, since field
     * codecs cannot see each other.
     */
    private static final MapCodec<SeatStructure> RAW = RecordCodecBuilder.mapCodec(i -> i
            .group(
                    Structure.m_226567_(i),
                    ResourceLocation.f_135803_.fieldOf("plan").forGetter(SeatStructure::plan),
                    Codec.intRange(1, MAX_CHUNKS).fieldOf("width").forGetter(SeatStructure::width),
                    Codec.intRange(1, MAX_CHUNKS).fieldOf("length").forGetter(SeatStructure::length),
                    Codec.intRange(1, 384).fieldOf("height").forGetter(SeatStructure::height),
                    Codec.intRange(0, 383).fieldOf("ground").forGetter(SeatStructure::ground),
                    Codec.intRange(0, 64).optionalFieldOf("max_relief", DEFAULT_RELIEF).forGetter(SeatStructure::maxRelief),
                    Codec.BOOL.optionalFieldOf("sea", false).forGetter(SeatStructure::sea),
                    Codec.intRange(1, 64).optionalFieldOf("min_depth", DEFAULT_DEPTH).forGetter(SeatStructure::minDepth)
            )
            .apply(i, SeatStructure::new)
    );

    /** Validated by {@link #checked} on both decode and encode. */
    public static final Codec<SeatStructure> CODEC = SeatStructure.RAW
            .flatXmap(SeatStructure::checked, SeatStructure::checked)
            .codec();

    private final ResourceLocation plan;
    private final int width;
    private final int length;
    private final int height;
    private final int ground;
    private final int maxRelief;
    private final boolean sea;
    private final int minDepth;

    public SeatStructure(StructureSettings settings, ResourceLocation plan,
                         int width, int length, int height, int ground, int maxRelief,
                         boolean sea, int minDepth) {
        super(settings);
        this.plan = plan;
        this.width = width;
        this.length = length;
        this.height = height;
        this.ground = ground;
        this.maxRelief = maxRelief;
        this.sea = sea;
        this.minDepth = minDepth;
    }

    /**
     * Rejects a ground layer outside the plan's height, and a sea seat with
     * any terrain adaptation.
     */
    private static DataResult<SeatStructure> checked(SeatStructure seat) {
        // ground is a layer index inside the plan: height 20 allows 0 to 19.
        if (seat.ground >= seat.height) {
            return DataResult.error(() -> "seat plan " + seat.plan + " puts its ground at layer "
                    + seat.ground + ", which is not inside its height of " + seat.height);
        }
        if (seat.sea && seat.m_226620_() != TerrainAdjustment.NONE) {
            return DataResult.error(() -> "seat plan " + seat.plan
                    + " is a sea seat with terrain_adaptation "
                    + seat.m_226620_().m_7912_()
                    + ". A sea seat must have none: a beard raises the seabed to sea level round it");
        }
        return DataResult.success(seat);
    }

    public ResourceLocation plan() {
        return this.plan;
    }

    public int width() {
        return this.width;
    }

    public int length() {
        return this.length;
    }

    public int height() {
        return this.height;
    }

    public int ground() {
        return this.ground;
    }

    public int maxRelief() {
        return this.maxRelief;
    }

    public boolean sea() {
        return this.sea;
    }

    public int minDepth() {
        return this.minDepth;
    }

    /**
     * The footprint's minimum corner, centred on the start chunk, placed so
     * the plan's ground layer sits at {@code groundY}.
     */
    public BlockPos origin(ChunkPos start, int groundY) {
        return new BlockPos(
                SectionPos.m_123223_(start.f_45578_ - this.width / 2),
                groundY - this.ground,
                SectionPos.m_123223_(start.f_45579_ - this.length / 2));
    }

    /** The template id of tile {@code (i, j)}: the plan's path plus {@code /i_j}. */
    public ResourceLocation tile(int i, int j) {
        // Plan ns:seats/hall with tile (2, 3) gives ns:seats/hall/2_3.
        return new ResourceLocation(this.plan.m_135827_(), this.plan.m_135815_() + "/" + i + "_" + j);
    }

    /** Every tile id of the footprint, width outer, length inner. */
    public List<ResourceLocation> tiles() {
        List<ResourceLocation> out = new ArrayList<>(this.width * this.length);
        for (int i = 0; i < this.width; i++) {
            for (int j = 0; j < this.length; j++) {
                out.add(this.tile(i, j));
            }
        }
        return out;
    }

    /**
     * The footprint as pieces, anchored at {@code origin} with the plan's
     * ground layer at {@code origin}'s y plus {@code ground}.
     */
    public List<SeatTilePiece> pieces(StructureTemplateManager manager, BlockPos origin) {
        // Every piece gets the same absolute groundY, so clearing and beards start at the plan's
        // ground layer, not at origin.
        int groundY = origin.m_123342_() + this.ground;
        List<SeatTilePiece> out = new ArrayList<>(this.width * this.length);
        for (int i = 0; i < this.width; i++) {
            for (int j = 0; j < this.length; j++) {
                out.add(new SeatTilePiece(manager, this.tile(i, j),
                        origin.m_7918_(i * 16, 0, j * 16), groundY));
            }
        }
        return out;
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        ChunkPos start = context.f_226628_();
        /* Same corner as origin(), so the survey samples the actual footprint. */
        int x0 = SectionPos.m_123223_(start.f_45578_ - this.width / 2);
        int z0 = SectionPos.m_123223_(start.f_45579_ - this.length / 2);
        int groundY = this.sea
                ? this.seaSurvey(context, x0, z0)
                : this.survey(context.f_226622_(), context.f_226629_(), context.f_226624_(), x0, z0);
        // MIN_VALUE from either survey means the site is rejected.
        if (groundY == Integer.MIN_VALUE) {
            return Optional.empty();
        }
        LevelHeightAccessor world = context.f_226629_();
        BlockPos origin = this.origin(start, groundY);
        /* The whole plan height must fit inside the level's build range. */
        if (origin.m_123342_() < world.m_141937_() || origin.m_123342_() + this.height > world.m_151558_()) {
            return Optional.empty();
        }
        // width * 8 is half of width * 16 blocks, which puts the stub at the footprint's centre at
        // ground height.
        BlockPos middle = new BlockPos(
                x0 + this.width * 8,
                groundY,
                z0 + this.length * 8);
        StructureTemplateManager manager = context.f_226625_();
        return Optional.of(new GenerationStub(middle,
                builder -> this.pieces(manager, origin).forEach(builder::m_142679_)));
    }

    /**
     * The median ocean floor over a grid across the footprint, or
     * {@code MIN_VALUE} when any sample has water over its floor or the floors
     * spread more than {@code max_relief}.
     */
    int survey(ChunkGenerator generator, LevelHeightAccessor world, RandomState random, int x0, int z0) {
        int[] heights = new int[SAMPLES * SAMPLES];
        // The minus one lands the last sample on the footprint's last column. Width 2 gives spanX
        // 31 and offsets 0, 7, 15, 23 and 31.
        int spanX = this.width * 16 - 1;
        int spanZ = this.length * 16 - 1;
        int n = 0;
        for (int a = 0; a < SAMPLES; a++) {
            for (int b = 0; b < SAMPLES; b++) {
                int x = x0 + a * spanX / (SAMPLES - 1);
                int z = z0 + b * spanZ / (SAMPLES - 1);
                int surface = generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, world, random);
                int floor = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, world, random);
                // A surface above the floor means something covers the floor, so a land seat is
                // rejected.
                if (surface > floor) {
                    return Integer.MIN_VALUE;
                }
                heights[n++] = floor;
            }
        }
        return SeatStructure.ground(heights, this.maxRelief);
    }

    /**
     * {@link #survey}'s counterpart for sea seats: every sampled biome at sea
     * level must pass the structure's biome filter, and every floor must lie
     * at least {@code min_depth} under sea level. Returns sea level, or
     * {@code MIN_VALUE}.
     */
    int seaSurvey(Structure.GenerationContext context, int x0, int z0) {
        ChunkGenerator generator = context.f_226622_();
        LevelHeightAccessor world = context.f_226629_();
        RandomState random = context.f_226624_();
        int seaLevel = generator.m_6337_();
        int spanX = this.width * 16 - 1;
        int spanZ = this.length * 16 - 1;
        // All biomes are checked before any floor, so floors are only sampled once every biome has
        // passed.
        for (int a = 0; a < SEA_SAMPLES; a++) {
            for (int b = 0; b < SEA_SAMPLES; b++) {
                int x = x0 + a * spanX / (SEA_SAMPLES - 1);
                int z = z0 + b * spanZ / (SEA_SAMPLES - 1);
                Holder<Biome> biome = context.f_226623_().m_203407_(
                        QuartPos.m_175400_(x), QuartPos.m_175400_(seaLevel), QuartPos.m_175400_(z), random.m_224579_());
                if (!context.f_226630_().test(biome)) {
                    return Integer.MIN_VALUE;
                }
            }
        }
        int[] floors = new int[SEA_SAMPLES * SEA_SAMPLES];
        int n = 0;
        for (int a = 0; a < SEA_SAMPLES; a++) {
            for (int b = 0; b < SEA_SAMPLES; b++) {
                int x = x0 + a * spanX / (SEA_SAMPLES - 1);
                int z = z0 + b * spanZ / (SEA_SAMPLES - 1);
                floors[n++] = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, world, random);
            }
        }
        return SeatStructure.seaGround(floors, seaLevel, this.minDepth);
    }

    /**
     * {@code seaLevel} when there are floors and each lies at least
     * {@code minDepth} below it, else {@code MIN_VALUE}.
     */
    public static int seaGround(int[] floors, int seaLevel, int minDepth) {
        // No floors means rejection, not vacuous acceptance.
        if (floors.length == 0) {
            return Integer.MIN_VALUE;
        }
        for (int floor : floors) {
            // Sea level 63 with minDepth 8 needs every floor at 55 or lower.
            if (floor > seaLevel - minDepth) {
                return Integer.MIN_VALUE;
            }
        }
        return seaLevel;
    }

    /**
     * The median of {@code heights}, or {@code MIN_VALUE} when there are none
     * or they spread more than {@code maxRelief}.
     */
    public static int ground(int[] heights, int maxRelief) {
        // The clone keeps the caller's array unsorted.
        int[] sorted = heights.clone();
        Arrays.sort(sorted);
        if (sorted.length == 0 || sorted[sorted.length - 1] - sorted[0] > maxRelief) {
            return Integer.MIN_VALUE;
        }
        // An even count takes the upper middle: {60, 62, 64, 66} gives 64. {60, 61, 73} with
        // maxRelief 12 spreads 13 and is rejected.
        return sorted[sorted.length / 2];
    }

    public StructureType<?> m_213658_() {
        return Seats.SEAT.get();
    }
}
