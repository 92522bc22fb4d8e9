package dev.evrevik.inkwright.client.strain;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Deadens the world's noise while Strain dulls the senses.
 *
 * <p>Music, the master output, records and tickable sounds keep their own level.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class DulledSounds {

    // The deepest the volume is pulled down at full muffle.
    private static final float DEEPEST = 0.45F;

    private DulledSounds() {
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        float muffle = StrainVision.muffle();
        // With no muffle the event is left untouched, so no wrapper is made while the senses are
        // clear.
        if (muffle <= 0.0F) return;

        SoundInstance sound = event.getSound();
        // There is nothing to wrap when the event carries no sound.
        if (sound == null) return;
        // Tickable sounds are left as they are.
        if (sound instanceof TickableSoundInstance) return;

        SoundSource source = sound.m_8070_();
        if (source == SoundSource.MASTER || source == SoundSource.MUSIC
                || source == SoundSource.RECORDS) {
            return;
        }

        // Plays the same sound through a quieter wrapper.
        event.setSound(new Dulled(sound, 1.0F - DEEPEST * muffle));
    }

    /** Delegates everything to the sound it would have played, but plays it quiet. */
    private record Dulled(SoundInstance delegate, float scale) implements SoundInstance {

        /**
         * Dulled implements only SoundInstance, so wrapping a tickable sound would lose its
         * ticking; that is why those are skipped above. Every member except the scaled one passes
         * straight through, so the sound keeps its identity, source and position.
         */
        @Override public ResourceLocation m_7904_() { return delegate.m_7904_(); }
        @Nullable @Override public WeighedSoundEvents m_6775_(SoundManager soundManager) {
            return delegate.m_6775_(soundManager);
        }
        @Override public Sound m_5891_() { return delegate.m_5891_(); }
        @Override public SoundSource m_8070_() { return delegate.m_8070_(); }
        @Override public boolean m_7775_() { return delegate.m_7775_(); }
        @Override public boolean m_7796_() { return delegate.m_7796_(); }
        @Override public int m_7766_() { return delegate.m_7766_(); }
        /**
         * The scale is 1 - 0.45 * muffle: full muffle plays at 0.55 of the volume, half muffle at
         * 0.775. It is fixed when the sound starts, so later changes in muffle leave a playing
         * sound alone.
         */
        @Override public float m_7769_() { return delegate.m_7769_() * scale; }
        @Override public float m_7783_() { return delegate.m_7783_(); }
        @Override public double m_7772_() { return delegate.m_7772_(); }
        @Override public double m_7780_() { return delegate.m_7780_(); }
        @Override public double m_7778_() { return delegate.m_7778_(); }
        @Override public Attenuation m_7438_() { return delegate.m_7438_(); }
        @Override public boolean m_7767_() { return delegate.m_7767_(); }
        @Override public boolean m_7784_() { return delegate.m_7784_(); }
    }
}
