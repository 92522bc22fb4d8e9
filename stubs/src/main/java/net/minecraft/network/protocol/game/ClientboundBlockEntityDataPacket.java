// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: only what Inkwright uses; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A block entity's update tag, for the client. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    /** create(blockEntity): carries its update tag */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        CompoundTag tag = blockEntity.m_5995_();
        return new ClientboundBlockEntityDataPacket(blockEntity.m_58899_(), blockEntity.m_58903_(), tag.m_128456_() ? null : tag);
    }

    public BlockPos pos() {
        return pos;
    }

    public BlockEntityType<?> type() {
        return type;
    }

    /** Host-internal: the update tag (null when empty). */
    public CompoundTag tag() {
        return tag;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130079_(tag);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
