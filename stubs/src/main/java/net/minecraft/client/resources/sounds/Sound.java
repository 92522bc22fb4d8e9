// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.Sound: only what Inkwright uses; not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;

    public Sound(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }
}
