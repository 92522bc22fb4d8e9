// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.Structure: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    /** Host-internal: structure settings read from a structure's JSON (only the terrain adaptation is kept). */
    public static final MapCodec<StructureSettings> SETTINGS_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<StructureSettings> decode(DynamicOps<T> ops, Map<String, T> input) {
            // Ignores the input and always yields NONE; Minecraft reads terrain_adaptation along
            // with biomes, step and spawn overrides. Encoding writes nothing.
            return DataResult.success(new StructureSettings(TerrainAdjustment.NONE));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(StructureSettings input, DynamicOps<T> ops, Map<String, T> into) {
            return DataResult.success(into);
        }
    };

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> m_226567_(RecordCodecBuilder.Instance<S> instance) {
        return SETTINGS_CODEC.forGetter(s -> s.settings);
    }

    public TerrainAdjustment m_226620_() {
        return settings.terrainAdaptation();
    }

    protected abstract Optional<GenerationStub> m_214086_(GenerationContext context);

    public abstract StructureType<?> m_213658_();

    /** Host-internal: where this structure would start in a chunk, if anywhere. */
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // No biome check here, unlike Minecraft's findValidGenerationPoint, which drops starts
        // whose biome fails the context's predicate.
        return m_214086_(context);
    }

    public record StructureSettings(TerrainAdjustment terrainAdaptation) {
    }

    public record GenerationContext(ChunkGenerator f_226622_, BiomeSource f_226623_, RandomState f_226624_,
                                    StructureTemplateManager f_226625_, long seed, ChunkPos f_226628_,
                                    LevelHeightAccessor f_226629_, Predicate<Holder<Biome>> f_226630_) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        /** Host-internal: the pieces this stub lays out. */
        public StructurePiecesBuilder pieces() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
