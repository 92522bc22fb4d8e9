// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.WeighedSoundEvents: only what Inkwright uses; not the real class.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location) {
        this.location = location;
        // Only one Sound for this location is held, unlike Minecraft's weighted list filled from
        // sound definitions.
        this.sounds.add(new Sound(location));
    }

    public Sound pickSound(RandomSource random) {
        return sounds.get(random.m_188503_(sounds.size()));
    }

    public ResourceLocation location() {
        return location;
    }
}
