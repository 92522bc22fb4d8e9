// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectInstance: only what Inkwright uses; not the real class.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int f_267444_ = -1;
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }
    public boolean m_267633_() { return duration == f_267444_; }
    public String m_19576_() { return effect.m_19481_(); }

    /** Merges a newly applied instance into this one; true when something changed. */
    public boolean m_19558_(MobEffectInstance other) {
        // No hidden instance is kept here, so a weaker but longer application is dropped, whereas
        // the real class stores it and resumes it when the stronger one runs out.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.m_267633_() || !m_267633_() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    /** One tick: applies the effect on its ticks and counts down; false once it has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onChanged) {
        if (m_267633_() || duration > 0) {
            // An infinite effect is asked with -1 here rather than with the entity's tick count as
            // in the real tick, and onChanged is never run.
            if (effect.m_6584_(duration, amplifier)) effect.m_6742_(entity, amplifier);
            if (!m_267633_()) duration--;
        }
        return m_267633_() || duration > 0;
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        tag.m_128359_("forge:id", id == null ? "" : id.toString());
        tag.m_128405_("Amplifier", amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(new ResourceLocation(tag.m_128461_("forge:id")));
        if (effect == null) return null;
        boolean visible = !tag.m_128441_("ShowParticles") || tag.m_128471_("ShowParticles");
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), Math.max(0, tag.m_128451_("Amplifier")), tag.m_128471_("Ambient"), visible,
                tag.m_128441_("ShowIcon") ? tag.m_128471_("ShowIcon") : visible);
    }

    @Override
    public int compareTo(MobEffectInstance o) {
        // This orders longer durations first by duration alone, whereas the real ordering also
        // weighs ambient, infinite and colour.
        return Integer.compare(o.duration, duration);
    }
    @Override public String toString() { return m_19576_() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + duration; }
    @Override public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.effect == effect && m.duration == duration && m.amplifier == amplifier && m.ambient == ambient;
    }
    @Override public int hashCode() { return 31 * (31 * effect.hashCode() + duration) + amplifier; }
}
