// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.AbstractSoundInstance: only what Inkwright uses; not the real class.
package net.minecraft.client.resources.sounds;

import javax.annotation.Nullable;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final ResourceLocation location;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;
    protected boolean f_119582_;
    protected RandomSource random;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.m_11660_(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
        this.sound = new Sound(location);
    }

    @Override
    public ResourceLocation m_7904_() {
        return location;
    }

    @Nullable
    @Override
    public WeighedSoundEvents m_6775_(SoundManager soundManager) {
        WeighedSoundEvents events = soundManager.soundEventsFor(location);
        // An unknown location gives a Sound for the location itself here, where Minecraft uses its
        // empty sound.
        sound = events == null ? new Sound(location) : events.pickSound(random);
        return events;
    }

    @Override
    public Sound m_5891_() {
        return sound;
    }

    @Override
    public SoundSource m_8070_() {
        return source;
    }

    @Override
    public boolean m_7775_() {
        return f_119578_;
    }

    @Override
    public boolean m_7796_() {
        return f_119582_;
    }

    @Override
    public int m_7766_() {
        return delay;
    }

    @Override
    public float m_7769_() {
        // Returns the stored volume as is, where Minecraft multiplies it by a value sampled from
        // the resolved Sound, and likewise for pitch.
        return f_119573_;
    }

    @Override
    public float m_7783_() {
        return f_119574_;
    }

    @Override
    public double m_7772_() {
        return f_119575_;
    }

    @Override
    public double m_7780_() {
        return f_119576_;
    }

    @Override
    public double m_7778_() {
        return f_119577_;
    }

    @Override
    public Attenuation m_7438_() {
        return attenuation;
    }

    @Override
    public String toString() {
        return "SoundInstance[" + location + "]";
    }
}
