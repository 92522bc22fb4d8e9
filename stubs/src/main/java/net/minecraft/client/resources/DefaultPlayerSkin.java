// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.DefaultPlayerSkin: only what Inkwright uses; not the real class.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    public static ResourceLocation m_118626_() {
        return STEVE;
    }

    public static ResourceLocation m_118627_(UUID id) {
        // Picks only Steve or Alex, where Minecraft chooses among more default skins.
        return (id.hashCode() & 1) == 0 ? STEVE : ALEX;
    }

    public static String modelName(UUID id) {
        return (id.hashCode() & 1) == 0 ? "default" : "slim";
    }
}
