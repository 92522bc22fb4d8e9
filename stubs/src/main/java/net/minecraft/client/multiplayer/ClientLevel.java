// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel: only what Inkwright uses; not the real class. The client's level (isClientSide true); particles go to the client's particle engine, sounds do nothing.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private int skyFlashTime;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    /** Host-internal: a client level for the given dimension. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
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

    public void m_7106_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().f_91061_.spawn(options, this, x, y, z, dx, dy, dz);
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }
}
