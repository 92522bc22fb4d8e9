// Stand-in for Forge 47's net.minecraftforge.client.event.sound.PlaySoundEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

/** Fired before the client plays a sound; a listener may replace it or set it to null to silence it. */
public class PlaySoundEvent extends Event {
    private final String name;
    private final SoundInstance originalSound;
    @Nullable
    private SoundInstance sound;

    public PlaySoundEvent(String name, SoundInstance sound) {
        this.name = name;
        this.originalSound = sound;
        this.sound = sound;
    }

    public String getName() {
        return name;
    }

    public SoundInstance getOriginalSound() {
        return originalSound;
    }

    @Nullable
    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(@Nullable SoundInstance newSound) {
        this.sound = newSound;
    }
}
