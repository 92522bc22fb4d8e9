// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> type;
    protected final BlockPos f_58858_;
    protected Level f_58857_;
    private BlockState blockState;
    protected boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.type = type;
        this.f_58858_ = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() {
        return type;
    }

    public BlockPos m_58899_() {
        return f_58858_;
    }

    public Level m_58904_() {
        return f_58857_;
    }

    public void setLevel(Level level) {
        this.f_58857_ = level;
    }

    public boolean hasLevel() {
        return f_58857_ != null;
    }

    public BlockState m_58900_() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        this.removed = true;
        invalidateCaps();
    }

    public void clearRemoved() {
        this.removed = false;
        reviveCaps();
    }

    /**
     * Does nothing here, while Minecraft's setChanged marks the chunk as needing a save and
     * updates neighbouring blocks.
     */
    public void m_6596_() {
    }

    /**
     * Reads nothing here, while Forge's load reads ForgeData and ForgeCaps; in this stub only
     * loadWithFullMetadata reads the capabilities.
     */
    public void m_142466_(CompoundTag tag) {
    }

    protected void m_183515_(CompoundTag tag) {
    }

    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** Host-internal: the full save, with id and position, as a chunk would write it. */
    public final CompoundTag saveWithFullMetadata() {
        CompoundTag tag = m_187482_();
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257049_.m_7981_(type);
        if (id != null) tag.m_128359_("id", id.toString());
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        CompoundTag caps = serializeCaps();
        if (caps != null && !caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        return tag;
    }

    /** Host-internal: read a full save back (the subclass's m_142466_ plus Forge capabilities). */
    public final void loadWithFullMetadata(CompoundTag tag) {
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_142466_(tag);
    }

    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    public void onLoad() {
    }

    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_);
    }
}
