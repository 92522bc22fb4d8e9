// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.TemplateStructurePiece: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected StructureTemplate f_73656_;
    protected StructurePlaceSettings f_73657_;
    protected BlockPos f_73658_;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, ResourceLocation id,
                                  String name, StructurePlaceSettings settings, BlockPos origin) {
        super(type, genDepth, null);
        this.templateName = name;
        this.f_73658_ = origin;
        this.f_73656_ = manager.getOrCreate(id);
        this.f_73657_ = settings;
        this.boundingBox = f_73656_.boundingBox(settings, origin);
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager,
                                  Function<ResourceLocation, StructurePlaceSettings> settings) {
        super(type, tag);
        this.templateName = tag.m_128461_("Template");
        this.f_73658_ = new BlockPos(tag.m_128451_("TPX"), tag.m_128451_("TPY"), tag.m_128451_("TPZ"));
        ResourceLocation id = new ResourceLocation(templateName);
        this.f_73656_ = manager.getOrCreate(id);
        this.f_73657_ = settings.apply(id);
        this.boundingBox = f_73656_.boundingBox(f_73657_, f_73658_);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("TPX", f_73658_.m_123341_());
        tag.m_128405_("TPY", f_73658_.m_123342_());
        tag.m_128405_("TPZ", f_73658_.m_123343_());
        tag.m_128359_("Template", templateName);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        f_73657_.m_74381_(chunkBox);
        boundingBox = f_73656_.boundingBox(f_73657_, f_73658_);
        // Minecraft then also turns placed jigsaw blocks into their final_state; this stub handles
        // only the data markers.
        if (f_73656_.m_230328_(level, f_73658_, pivot, f_73657_, random, 2)) {
            for (StructureTemplate.StructureBlockInfo info : f_73656_.m_74603_(f_73658_, f_73657_, Blocks.f_50677_)) {
                // Compares the mode string directly, so an unknown mode is skipped where
                // Minecraft's StructureMode.valueOf would throw.
                if (info.f_74677_() != null && "DATA".equals(info.f_74677_().m_128461_("mode"))) {
                    m_213704_(info.f_74677_().m_128461_("metadata"), info.f_74675_(), level, random, chunkBox);
                }
            }
        }
    }

    protected abstract void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box);
}
