// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager: only what Inkwright uses; not the real class. Nothing is heard: played sounds are recorded, tickable ones are ticked until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    private static final int KEPT = 256;
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public SoundManager() {
    }

    /** Plays a sound: PlaySoundEvent may swap or drop it; what is left is recorded (and kept while looping or tickable). Nothing is heard. */
    public void m_120367_(SoundInstance sound) {
        if (sound == null || !sound.m_7784_()) return;
        sound.m_6775_(this);
        PlaySoundEvent event = new PlaySoundEvent(sound.m_7904_().m_135815_(), sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance chosen = event.getSound();
        if (chosen == null) return;
        if (chosen != sound) chosen.m_6775_(this);
        played.add(chosen);
        if (played.size() > KEPT) played.remove(0);
        if (chosen instanceof TickableSoundInstance || chosen.m_7775_()) playing.add(chosen);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stopAll() {
        playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    @Nullable
    public WeighedSoundEvents soundEventsFor(ResourceLocation location) {
        return registry.computeIfAbsent(location, id -> new WeighedSoundEvents(id));
    }

    // ---- host-internal ----

    /** Host-internal: ticks the playing tickable sounds and drops the stopped ones. */
    public void tickSounds() {
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) tickable.m_7788_();
                if (tickable.m_7801_()) playing.remove(sound);
            }
        }
    }

    /** Host-internal: the sounds still playing (looping or tickable and not stopped). */
    public List<SoundInstance> playingSounds() {
        return List.copyOf(playing);
    }

    /** Host-internal: the latest sounds played (up to 256). */
    public List<SoundInstance> playedSounds() {
        return List.copyOf(played);
    }
}
