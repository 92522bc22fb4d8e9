// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel: only what Inkwright uses; not the real class. The client's level (isClientSide true); particles go to the client's particle engine, sounds do nothing.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

public class ClientLevel extends Level {
    private int skyFlashTime;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    /** The copies of the server's entities, by the server's entity. */
    private final Map<Entity, Entity> copies = new HashMap<>();

    /** Host-internal: a client level for the given dimension. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Host-internal: what the join or respawn packets bring: the server level's clocks, its blocks, and a copy of each block entity given its update tag. */
    public void loadChunks(Level server) {
        setGameTime(server.m_46467_());
        setDayTime(server.m_46468_());
        server.takeChangedBlocks();
        blockStates().putAll(server.blockStates());
        for (BlockEntity be : server.blockEntities()) copyBlockEntity(be);
    }

    private void copyBlockEntity(BlockEntity be) {
        BlockEntity copy = be.m_58903_().create(be.m_58899_(), be.m_58900_());
        if (copy == null) return;
        copy.m_142466_(be.m_5995_());
        setBlockEntity(copy);
    }

    /**
     * Host-internal: what the block-update packets bring each tick: each block of the server level changed since the last
     * tick takes its new state here (air where it went); a block entity that came with a changed block is copied given its
     * update tag, one that went is removed.
     */
    public void takeBlockChanges(Level server) {
        for (BlockPos pos : server.takeChangedBlocks()) {
            BlockState state = server.m_8055_(pos);
            Block before = m_8055_(pos).m_60734_();
            if (state.m_60795_()) blockStates().remove(pos);
            else blockStates().put(pos, state);
            BlockEntity be = server.m_7702_(pos), mine = m_7702_(pos);
            if (be == null) removeBlockEntity(pos);
            else if (mine == null || before != state.m_60734_()) copyBlockEntity(be);
            else mine.setBlockState(state);
        }
    }

    /**
     * Host-internal: what the server's entity packets do each tick: each entity of the server level within range of the
     * player (but the player) has a copy here under its id and UUID, given its spawn data, its synced values and its
     * place; a copy whose entity is gone or out of range is removed. Entities the client made itself stay.
     */
    public void trackEntities(Level server, Entity player, double range) {
        Map<Entity, Entity> tracked = new HashMap<>();
        for (Entity e : server.allEntities()) {
            if (e == player || e.m_213877_() || e.m_20280_(player) > range * range) continue;
            Entity copy = copies.remove(e);
            if (copy == null) {
                copy = e.m_6095_().m_20615_(this);
                if (copy == null) continue;
                copy.m_20084_(e.m_20148_());
                copy.m_7678_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_());
                if (e instanceof IEntityAdditionalSpawnData data) {
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                    data.writeSpawnData(buf);
                    ((IEntityAdditionalSpawnData) copy).readSpawnData(buf);
                }
                if (e instanceof Projectile projectile && projectile.m_19749_() != null) ((Projectile) copy).m_5602_(m_6815_(projectile.m_19749_().m_19879_()));
                m_104627_(e.m_19879_(), copy);
            }
            copy.m_20088_().assignValues(e.m_20088_());
            // The values this stand-in's Entity keeps as fields, where Minecraft syncs them.
            copy.m_6593_(e.m_8077_() ? e.m_7755_() : null);
            copy.m_20340_(e.m_20151_());
            copy.m_6842_(e.m_20145_());
            if (copy instanceof LivingEntity living) living.m_21153_(((LivingEntity) e).m_21223_());
            if (copy instanceof ItemEntity item) item.m_32045_(((ItemEntity) e).m_32055_().m_41777_());
            copy.m_6453_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_(), 3, false);
            copy.m_5616_(e.m_6080_());
            tracked.put(e, copy);
        }
        for (Entity gone : copies.values()) {
            gone.m_142467_(Entity.RemovalReason.DISCARDED);
            removeEntity(gone);
        }
        copies.clear();
        copies.putAll(tracked);
    }

    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    public Iterable<Entity> m_104735_() {
        return allEntities();
    }

    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    public void m_104627_(int id, Entity entity) {
        Entity old = m_6815_(id);
        if (old != null) removeEntity(old);
        entity.m_20234_(id);
        m_7967_(entity);
    }

    /** How dark the sky is by time of day: 1 at noon, 0 through the night (plain cosine, no weather). */
    public float m_104805_(float partialTick) {
        double dayFraction = ((m_46468_() % 24000L) + partialTick) / 24000.0;
        double light = Math.cos((dayFraction - 0.25) * 2.0 * Math.PI) * 2.0 + 0.5;
        return (float) Math.max(0.0, Math.min(1.0, light));
    }

    public int m_104819_() {
        return skyFlashTime;
    }

    public void m_6580_(int ticks) {
        this.skyFlashTime = ticks;
    }

    /** Host-internal: a client tick: the sky flash dies down, then the level ticks. */
    @Override
    public void tick() {
        if (skyFlashTime > 0) skyFlashTime--;
        super.tick();
    }

    public void m_7106_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().f_91061_.spawn(options, this, x, y, z, dx, dy, dz);
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }
}
