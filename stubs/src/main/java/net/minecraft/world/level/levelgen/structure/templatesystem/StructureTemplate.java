// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final List<Palette> f_74482_ = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public Vec3i m_163801_() {
        return size;
    }

    /** Host-internal: read a template from its NBT (size, palette(s), blocks). */
    public void load(HolderGetter<Block> blocks, CompoundTag tag) {
        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(); // the vanilla blocks are registered before names are read
        // Entities in the tag are never read, while Minecraft's load also fills the template's
        // entity list.
        f_74482_.clear();
        ListTag sizeTag = tag.m_128437_("size", 3);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2)) : new Vec3i(0, 0, 0);
        ListTag blockList = tag.m_128437_("blocks", 10);
        if (tag.m_128425_("palettes", 9)) {
            ListTag palettes = tag.m_128437_("palettes", 9);
            for (int i = 0; i < palettes.size(); i++) f_74482_.add(readPalette(blocks, palettes.m_128744_(i), blockList));
        } else {
            f_74482_.add(readPalette(blocks, tag.m_128437_("palette", 10), blockList));
        }
    }

    private static Palette readPalette(HolderGetter<Block> blocks, ListTag paletteTag, ListTag blockList) {
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) states.add(NbtUtils.m_247651_(blocks, paletteTag.m_128728_(i)));
        List<StructureBlockInfo> infos = new ArrayList<>();
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.m_128728_(i);
            ListTag p = b.m_128437_("pos", 3);
            BlockPos pos = new BlockPos(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2));
            int index = b.m_128451_("state");
            BlockState state = index >= 0 && index < states.size() ? states.get(index) : null;
            if (state == null) continue;
            infos.add(new StructureBlockInfo(pos, state, b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
        }
        return new Palette(infos);
    }

    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        int dx = x - px;
        int dz = z - pz;
        return switch (rotation) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(px - dz, y, pz + dx);
            case CLOCKWISE_180 -> new BlockPos(px - dx, y, pz - dz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px + dz, y, pz - dx);
        };
    }

    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) {
        return m_74593_(pos, settings.mirror(), settings.rotation(), settings.rotationPivot());
    }

    /** Host-internal: the world box this template covers when placed at origin. */
    public BoundingBox boundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos a = m_74563_(settings, BlockPos.f_121853_);
        BlockPos b = m_74563_(settings, new BlockPos(Math.max(0, size.m_123341_() - 1), Math.max(0, size.m_123342_() - 1), Math.max(0, size.m_123343_() - 1)));
        return BoundingBox.m_162375_(a, b).m_162373_(origin);
    }

    /**
     * Returned states are not rotated; Minecraft's filterBlocks rotates each state by the
     * settings' rotation.
     */
    public List<StructureBlockInfo> m_74603_(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        if (f_74482_.isEmpty()) return out;
        for (StructureBlockInfo info : settings.m_74387_(f_74482_, origin).m_74652_()) {
            if (!info.state().m_60713_(block)) continue;
            BlockPos at = m_74563_(settings, info.f_74675_()).m_121955_(origin);
            if (settings.boundingBox() != null && !settings.boundingBox().m_71051_(at)) continue;
            out.add(new StructureBlockInfo(at, info.state(), info.f_74677_()));
        }
        return out;
    }

    /**
     * States are rotated but never mirrored, with no processors, entities, liquid or neighbour
     * handling, and any palette yields true; Minecraft mirrors then rotates, runs processors, and
     * returns false for an empty block list or zero size.
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (f_74482_.isEmpty()) return false;
        for (StructureBlockInfo info : settings.m_74387_(f_74482_, origin).m_74652_()) {
            BlockPos at = m_74593_(info.f_74675_(), settings.mirror(), settings.rotation(), settings.rotationPivot()).m_121955_(origin);
            if (settings.boundingBox() != null && !settings.boundingBox().m_71051_(at)) continue;
            BlockState state = info.state().m_60717_(settings.rotation());
            level.m_7731_(at, state, flags);
            if (info.f_74677_() != null) {
                BlockEntity be = level.m_7702_(at);
                if (be != null) {
                    CompoundTag nbt = info.f_74677_().m_6426_();
                    nbt.m_128405_("x", at.m_123341_());
                    nbt.m_128405_("y", at.m_123342_());
                    nbt.m_128405_("z", at.m_123343_());
                    be.m_142466_(nbt);
                }
            }
        }
        return true;
    }

    public record StructureBlockInfo(BlockPos f_74675_, BlockState state, CompoundTag f_74677_) {
    }

    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        Palette(List<StructureBlockInfo> blocks) {
            this.blocks = blocks;
        }

        public List<StructureBlockInfo> m_74652_() {
            return blocks;
        }
    }
}
