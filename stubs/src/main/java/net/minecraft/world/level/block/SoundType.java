// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = named("stone");
    public static final SoundType f_154663_ = named("f_154663_");
    public static final SoundType f_154677_ = named("f_154677_");
    public static final SoundType f_56718_ = named("f_56718_");
    public static final SoundType f_56736_ = named("f_56736_");
    public static final SoundType f_56742_ = named("f_56742_");
    public static final SoundType f_56743_ = named("f_56743_");
    public static final SoundType f_56744_ = named("f_56744_");
    public static final SoundType f_56745_ = named("f_56745_");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /**
     * Gives every constant volume 1, pitch 1 and sound events whose ids are built as
     * block.<name>.<kind> from the passed name, whereas Minecraft's constants reference their own
     * registered sound events.
     */
    private static SoundType named(String name) {
        return new SoundType(1.0F, 1.0F, event(name, "break"), event(name, "step"), event(name, "place"), event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String name, String kind) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + name + "." + kind));
    }

    public SoundEvent m_56777_() {
        return placeSound;
    }

    public SoundEvent m_56778_() {
        return hitSound;
    }
}
