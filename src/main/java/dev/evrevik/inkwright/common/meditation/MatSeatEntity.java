package dev.evrevik.inkwright.common.meditation;

import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A seat that holds a player on the Meditation Mat while they meditate.
 *
 * <p>The seat removes itself on the server once it has no passenger or the block beneath it is no longer a
 * Meditation Mat (see {@link #m_8119_}). It saves nothing and cannot be pushed, collided with or picked.
 */
public class MatSeatEntity extends Entity {

    /** Height at which the passenger rides above the seat. */
    private static final double RIDING_OFFSET = 0.05;

    public MatSeatEntity(EntityType<?> type, Level level) {
        super(type, level);
        // With this set, the seat ignores block collision.
        this.f_19794_ = true; // no block collision
    }

    /**
     * Spawns a seat over {@code mat} and seats {@code player} on it, or returns {@code null} (discarding the seat)
     * if the player will not mount.
     */
    @Nullable
    public static MatSeatEntity seat(ServerLevel level, Player player, BlockPos mat) {
        MatSeatEntity seat = new MatSeatEntity(ModEntities.MAT_SEAT.get(), level);
        // Centred on the mat block at its base height, facing the player's current yaw.
        seat.m_7678_(mat.m_123341_() + 0.5, mat.m_123342_(), mat.m_123343_() + 0.5, player.m_146908_(), 0);
        // The seat is added to the level before mounting. If mounting fails, it is discarded so
        // that no empty seat is left behind.
        level.m_7967_(seat);
        if (!player.m_7998_(seat, true)) {
            seat.m_146870_();
            return null;
        }
        return seat;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        // Also runs after a player stands up, since the seat then has no passengers; a seat
        // therefore never outlives its rider.
        if (m_20197_().isEmpty() || !m_9236_().m_8055_(m_20183_()).m_60713_(ModBlocks.MEDITATION_MAT.get())) {
            // Nobody is seated, or the mat block is gone: discard the seat, which also dismounts any passenger.
            m_146870_();
        }
    }

    @Override
    public double m_6048_() {
        return RIDING_OFFSET;
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // A passenger leaving the seat is placed at the seat's own position, on the mat.
        return new Vec3(m_20185_(), m_20186_(), m_20189_());
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false; // cannot be pushed
    }

    /**
     * The seat keeps no synced data and saves nothing, so a reloaded seat has no rider and removes
     * itself on its first server tick.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return (Packet) new ClientboundAddEntityPacket(this);
    }
}
