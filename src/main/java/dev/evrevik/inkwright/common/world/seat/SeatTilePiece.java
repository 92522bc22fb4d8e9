/*
 * Places one chunk-sized seat tile from its structure template, and keeps its ground height so
 * that the height survives a save and reload. Placement runs in a fixed order: clear non-air
 * blocks from the ground up, lay the template's rock markers through SeatRock, then place the
 * template itself, which passes each data marker back through the marker hook. lay runs the same
 * steps straight into a live level for a single chunk. The piece also asks for a box beard that
 * reaches from the ground to the piece's top.
 */
package dev.evrevik.inkwright.common.world.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.common.world.PieceBeardifierModifier;

/**
 * One tile of a seat, placed from its template: the column above the seat's
 * ground is cleared and the tile's rock markers laid before the template
 * itself.
 */
public class SeatTilePiece extends TemplateStructurePiece implements PieceBeardifierModifier {

    private static final int QUIET = 2;

    private final int groundY;

    /**
     * Builds a fresh piece; the template name is the tile id's string form, and groundY is kept
     * for clearing and for the beard box.
     */
    public SeatTilePiece(StructureTemplateManager manager, ResourceLocation tile,
                         BlockPos origin, int groundY) {
        super(Seats.TILE.get(), 0, manager, tile, tile.toString(),
                SeatTilePiece.settings(), origin);
        this.groundY = groundY;
    }

    /**
     * Rebuilds a saved piece; groundY comes back from the Ground entry that the serialiser writes.
     */
    public SeatTilePiece(StructureTemplateManager manager, CompoundTag tag) {
        super(Seats.TILE.get(), tag, manager, id -> SeatTilePiece.settings());
        this.groundY = tag.m_128451_("Ground");
    }

    /**
     * Both constructors use these same settings, so a reloaded piece places like a fresh one.
     */
    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings()
                .m_74402_(true)
                .m_163782_(false);
    }

    public int groundY() {
        return this.groundY;
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        // Ground must be written here, or the tag constructor cannot restore groundY.
        tag.m_128405_("Ground", this.groundY);
    }

    /** Clears above the ground and lays rock markers, then places the template. */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // Clearing comes first so the rock is laid into emptied space above the ground, and the
        // template goes in last, over both.
        this.clearAboveGround(level, chunkBox);
        this.layRockFirst(level, chunkBox);
        super.m_213694_(level, structures, generator, random, chunkBox, chunkPos, pivot);
    }

    /** Lays every DATA marker of the template that is a rock marker, within {@code chunkBox}. */
    private void layRockFirst(WorldGenLevel level, BoundingBox chunkBox) {
        // The placement settings get chunkBox before the filter below reads them.
        this.f_73657_.m_74381_(chunkBox);
        for (StructureTemplate.StructureBlockInfo info : this.f_73656_.m_74603_(
                this.f_73658_, this.f_73657_, Blocks.f_50677_)) {
            // Entries without a tag or outside DATA mode are skipped; lay's result is ignored
            // here, so markers that are not rock are left for the template step.
            if (info.f_74677_() == null || !"DATA".equals(info.f_74677_().m_128461_("mode"))) {
                continue;
            }
            SeatRock.lay(info.f_74677_().m_128461_("metadata"), this.f_73658_, level, chunkBox);
        }
    }

    /**
     * Places this piece directly into a live level, within the chunk that
     * holds its box's minimum corner.
     */
    public void lay(ServerLevel level) {
        // The chunk comes from the box's minimum corner shifted by 4 bits, which floors negative
        // values: a minimum x of -5 gives chunk x -1.
        BoundingBox box = m_73547_();
        ChunkPos chunk = new ChunkPos(box.m_162395_() >> 4, box.m_162398_() >> 4);
        // Spans the level's full build height, one less at the top because box bounds are
        // inclusive.
        BoundingBox chunkBox = new BoundingBox(
                chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                chunk.m_45608_(), level.m_151558_() - 1, chunk.m_45609_());
        this.m_213694_(level, level.m_215010_(), level.m_7726_().m_8481_(),
                level.m_213780_(), chunkBox, chunk, box.m_162394_());
    }

    /**
     * Sets every non-air block inside both this piece's box and {@code within},
     * from {@code groundY} up, to air, emptying block entities first.
     */
    void clearAboveGround(WorldGenLevel level, BoundingBox within) {
        BoundingBox box = m_73547_();
        int x0 = Math.max(box.m_162395_(), within.m_162395_());
        int x1 = Math.min(box.m_162399_(), within.m_162399_());
        int z0 = Math.max(box.m_162398_(), within.m_162398_());
        int z1 = Math.min(box.m_162401_(), within.m_162401_());
        // y starts at the highest of groundY and both boxes' bottoms; when the boxes do not
        // overlap, a lower bound passes its upper bound and nothing is cleared.
        int y0 = Math.max(this.groundY, Math.max(box.m_162396_(), within.m_162396_()));
        int y1 = Math.min(box.m_162400_(), within.m_162400_());
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    at.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(at);
                    // Air is skipped, so only blocks that are present get written.
                    if (state.m_60795_()) {
                        continue;
                    }
                    if (state.m_155947_()) {
                        Clearable.m_18908_(level.m_7702_(at));
                    }
                    level.m_7731_(at, air, QUIET);
                }
            }
        }
    }

    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level,
                             RandomSource random, BoundingBox box) {
        // A marker that lay reads as rock is laid into box and its own block is not touched here;
        // any other marker, or one that fails to read, is set to air when pos lies inside box.
        if (SeatRock.lay(marker, this.f_73658_, level, box) < 0 && box.m_71051_(pos)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), QUIET);
        }
    }

    /* The beard covers the piece's columns from groundY up through its top. */
    public BoundingBox getBeardifierBox() {
        BoundingBox box = this.m_73547_();
        // The max keeps the box valid when groundY is above the piece's top: a groundY of 70 and a
        // top of 65 give one layer at 70.
        return new BoundingBox(
                box.m_162395_(),
                this.groundY,
                box.m_162398_(),
                box.m_162399_(),
                Math.max(this.groundY, box.m_162400_()),
                box.m_162401_());
    }

    /**
     * Each tile asks for a box-shaped beard with no ground offset.
     */
    public TerrainAdjustment getTerrainAdjustment() {
        return TerrainAdjustment.BEARD_BOX;
    }

    public int getGroundLevelDelta() {
        return 0;
    }
}
